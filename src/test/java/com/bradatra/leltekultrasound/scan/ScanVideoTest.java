package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.speech.SpeechRecognizer;
import android.widget.SeekBar;

import com.bradatra.leltekultrasound.CaptureScreenService;
import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.DeviceScreenCapture;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.saved.Exams;
import com.bradatra.utils.CommonUtils;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.util.ArrayList;

/** The scan screen's video jobs: cine to MP4, screen recording, voice commands. */
public class ScanVideoTest extends AppTest {
    /** One 1920x1080 frame in YUV 4:2:0. */
    private static final int FRAME_1080P = 1920 * 1080 * 3 / 2;

    /** The device has an H.264 encoder taking 1080p frames. */
    private static void deviceEncoder() {
        Host.addEncoder("c2.device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, FRAME_1080P);
    }

    private static String patientImages() {
        new PatientInfo(org.robolectric.RuntimeEnvironment.getApplication());
        return PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId()).get_imagePath();
    }

    private static void say(ShadowSpeechRecognizer recognizer, String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.Arrays.asList(phrases)));
        recognizer.triggerOnResults(results);
        Host.runFor(300);
    }

    @Test
    public void voiceCommandsPressTheScanControls() throws Exception {
        MainActivity2 scan = LiveScan.open(app).screen;
        // The button pings a host to check the network: this machine.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppConstant.SETTINGS_VOICE_NET_CHECK_HOST, "127.0.0.1").commit();
        scan.findViewById(R.id.imgVoice).performClick();
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(recognizer.getLastRecognizerIntent());

        // A result with no phrase presses nothing; listening goes on.
        String before = patientImages();
        Intent listening = recognizer.getLastRecognizerIntent();
        say(recognizer);
        assertTrue(DeviceConnActivity.uniqueProbe.isLive());
        assertEquals(before, patientImages());
        assertTrue(listening != recognizer.getLastRecognizerIntent());

        say(recognizer, "freeze");
        assertTrue(Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 5_000));
        say(recognizer, "capture video");
        assertNotNull(scan.findViewById(R.id.make_video_dialog));
        say(recognizer, "live");
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive(), 5_000));
        say(recognizer, "capture image");
        assertTrue(Host.runUntil(() -> !String.valueOf(before).equals(String.valueOf(patientImages())), 10_000));
    }

    @Test
    public void aRefusedCaptureEndsTheDicomRecording() throws Exception {
        MainActivity2 scan = LiveScan.open(app).screen;
        // After the countdown the capture is asked for; refusing it ends the recording, puts the
        // record button back and saves nothing.
        scan.findViewById(R.id.imgScreenRecord).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.btn_record_DCM).performClick();
        Host.runFor(3_000);
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(1025, request.requestCode);
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.runFor(2_000);
        assertEquals(R.drawable.icon_make_video_btn, scan.findViewById(R.id.imgScreenRecordPortrait).getTag());
        assertTrue(scan.findViewById(R.id.imgScreenRecord).isClickable());
        assertEquals("", String.valueOf(patientImages()).replace("null", ""));
    }

    @Test
    public void cineLoopBecomesAnMp4OnThePatient() throws Exception {
        deviceEncoder();
        LiveScan live = LiveScan.open(app);
        Host.runFor(2_000);
        live.freeze();
        Host.runFor(500);
        MainActivity2 scan = live.screen;
        scan.findViewById(R.id.txvVideo).performClick();
        Host.runFor(200);
        assertNotNull(scan.findViewById(R.id.make_video_dialog));
        SeekBar loops = scan.findViewById(R.id.seekBarLoops);
        loops.setProgress(Math.max(0, loops.getMax() - 4));
        scan.findViewById(R.id.video_confirm).performClick();
        // The panel leaves the captured area, so it is not drawn into the clip's frames.
        assertNull(scan.findViewById(R.id.make_video_dialog));
        // The five frames from the thumb to the end are drawn to files, the MP4 goes on the
        // patient, and once the encoder is through the frame files are removed.
        assertTrue(Host.runUntil(() -> String.valueOf(patientImages()).endsWith(".mp4"), 10_000));
        assertTrue(patientImages().contains("/files/video/"));
        assertTrue(Host.runUntil(() -> new File(app.getFilesDir(), "lu").list().length == 0, 20_000));
        // The device's encoder hands frames on unencoded: the file holds the five frames' samples.
        assertEquals(5L * FRAME_1080P, new File(patientImages()).length());
    }

    /** The user allows the screen capture; Android starts the capture service with the result. */
    private void allowScreenCapture(MainActivity2 scan) {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        assertTrue(Host.runUntil(() -> (request[0] = shadowOf(scan).getNextStartedActivityForResult()) != null
                && request[0].requestCode == 1025, 5_000));
        shadowOf(scan).receiveResult(request[0].intent, Activity.RESULT_OK, DeviceScreenCapture.allowed());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CaptureScreenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CaptureScreenService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void screenRecordingAddsAnMp4OfTheScreenToThePatient() throws Exception {
        deviceEncoder();
        MainActivity2 scan = LiveScan.open(app).screen;
        scan.findViewById(R.id.imgScreenRecord).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.btn_record_MP4).performClick();
        allowScreenCapture(scan);
        assertTrue(Host.runUntil(() -> Integer.valueOf(R.drawable.icon_stop_making_video_icon_btn)
                .equals(scan.findViewById(R.id.imgScreenRecordPortrait).getTag()), 10_000));
        scan.findViewById(R.id.imgScreenRecord).performClick();
        assertTrue(Host.runUntil(() -> String.valueOf(patientImages()).endsWith(".mp4"), 20_000));
        // The screen's frames, 1920x1080, as the device's encoder hands them on.
        File mp4 = new File(patientImages());
        assertTrue(mp4.getPath().contains("/files/video/"));
        assertTrue(mp4.length() > 0);
        assertEquals(0, mp4.length() % FRAME_1080P);
    }

    @Test
    public void dicomRecordingOfTheMenuLengthBecomesAMultiFrameDicomOfThePatient() throws Exception {
        LiveScan live = LiveScan.open(app);
        MainActivity2 scan = live.screen;
        // On the frozen image the user picks a body mark and opens its editor.
        live.freeze();
        live.pickBodyMark();
        live.click(R.id.clickBody);
        long id = CurrentPatientInfo.getPatientId();
        PatientModel pm = PatientInfo.getPatientInfo(id);
        pm.set_lastName("Rec", id, false);
        pm.set_firstName("Ray", id, false);
        PatientInfo.updatePatientInfo(id, pm);
        live.menuItem(R.id.txvDicomRecordSetting).performClick();
        AlertDialog length = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seconds = length.findViewById(R.id.dicom_recording_setting_seekbar);
        // The menu's record length: one step up from 5 s, by the keys as a user would.
        seconds.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("6 Sec", ((TextView) length.findViewById(R.id.txvSecond)).getText().toString());
        length.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        assertEquals("6", PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));

        scan.findViewById(R.id.imgScreenRecord).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.btn_record_DCM).performClick();
        allowScreenCapture(scan);
        // 6 s at the B-mode frame rate, each frame a JPEG in one multi-frame entry of the patient.
        int frames = 6 * (int) Probe.getFrameRateBmode();
        assertTrue(Host.runUntil(() -> String.valueOf(patientImages()).contains(";"), 60_000));
        assertEquals(frames, patientImages().split(";").length);
        // The screen's colours in the first frame: the picked mark, which this host's canvas draws
        // at the screen's top left (the frame is the screen at 800 / 1280).
        View window = scan.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int want = screen.getPixel(8, 8), seen = BitmapFactory.decodeFile(patientImages().split(";")[0]).getPixel(5, 5);
        assertNotEquals("a colour", want & 0xff, want >> 16 & 0xff, 20);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(seen), want >> shift & 0xff, seen >> shift & 0xff, 6);
        }

        CommonUtils.exportUserFiles(scan, DeviceConnActivity.uniqueProbe, PatientInfo.getPatientInfo(id), 3, false, false, 0);
        File[] dcm = new File[1];
        try (java.util.stream.Stream<java.nio.file.Path> w = java.nio.file.Files.walk(
                new File(CommonUtils.getLelStoragePath(), app.getString(R.string.folder_name)).toPath())) {
            w.filter(java.nio.file.Files::isRegularFile).forEach(f -> dcm[0] = f.toFile());
        }
        assertNotNull(dcm[0]);
        assertTrue(Exams.dump(dcm[0], "0028,0008").contains("[" + frames + "]"));
        assertTrue(Exams.dump(dcm[0], "0010,0010").contains("Rec^Ray"));
    }
}
