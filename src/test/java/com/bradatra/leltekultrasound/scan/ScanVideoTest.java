package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;

import org.junit.Test;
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

    private MainActivity2 liveScan() throws Exception {
        MainActivity2 scan = LiveScan.open(app).screen;
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive() && scan.getCurrBitmapBuffer() != null, 10_000));
        return scan;
    }

    private static String patientImages() {
        new PatientInfo(org.robolectric.RuntimeEnvironment.getApplication());
        return PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId()).get_imagePath();
    }

    private static void say(ShadowSpeechRecognizer recognizer, String phrase) {
        Bundle results = new Bundle();
        ArrayList<String> matches = new ArrayList<>();
        matches.add(phrase);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, matches);
        recognizer.triggerOnResults(results);
        Host.runFor(300);
    }

    @Test
    public void voiceCommandsPressTheScanControls() throws Exception {
        MainActivity2 scan = liveScan();
        // The button pings a host to check the network: this machine.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppConstant.SETTINGS_VOICE_NET_CHECK_HOST, "127.0.0.1").commit();
        scan.findViewById(R.id.imgVoice).performClick();
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(recognizer.getLastRecognizerIntent());

        // A result with no phrase presses nothing; listening goes on.
        String before = patientImages();
        Intent listening = recognizer.getLastRecognizerIntent();
        Bundle none = new Bundle();
        none.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>());
        recognizer.triggerOnResults(none);
        Host.runFor(300);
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
    public void screenRecordAsksForTheCaptureAndStartsTheCaptureService() throws Exception {
        MainActivity2 scan = liveScan();
        scan.findViewById(R.id.imgScreenRecord).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_record_MP4).performClick();
        Host.runFor(500);
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(1025, request.requestCode);
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CaptureScreenService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));
        // Robolectric gives no MediaProjection, so the recorder has no display: the recording
        // ends without a file and adds nothing to the patient.
        org.robolectric.Robolectric.buildService(CaptureScreenService.class, service).create().startCommand(0, 1);
        Host.runFor(3_000);
        String[] videos = new File(app.getFilesDir(), "video").list();
        assertTrue(videos == null || videos.length == 0);
        assertEquals("", String.valueOf(patientImages()).replace("null", ""));
    }

    @Test
    public void dicomRecordLengthIsKeptAndARefusedCaptureEndsTheDicomRecording() throws Exception {
        MainActivity2 scan = liveScan();
        // The menu's record length: one step up from 5 s, by the keys as a user would.
        scan.findViewById(R.id.imgMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.txvDicomRecordSetting).performClick();
        AlertDialog length = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seconds = length.findViewById(R.id.dicom_recording_setting_seekbar);
        seconds.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("6 Sec", ((TextView) length.findViewById(R.id.txvSecond)).getText().toString());
        length.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        assertEquals("6", PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));

        // DICOM recording: after the countdown the capture is asked for; refusing it ends the
        // recording, puts the record button back and saves nothing.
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
        Host.addEncoder("c2.device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, FRAME_1080P);
        MainActivity2 scan = liveScan();
        Host.runFor(2_000);
        scan.findViewById(R.id.mToggleScan).performClick();
        assertTrue(Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 5_000));
        Host.runFor(500);
        scan.findViewById(R.id.txvVideo).performClick();
        Host.runFor(200);
        assertNotNull(scan.findViewById(R.id.make_video_dialog));
        SeekBar loops = scan.findViewById(R.id.seekBarLoops);
        loops.setProgress(Math.max(0, loops.getMax() - 4));
        scan.findViewById(R.id.video_confirm).performClick();
        // The five frames from the thumb to the end are drawn to files, the MP4 goes on the
        // patient, and once the encoder is through the frame files are removed.
        assertTrue(Host.runUntil(() -> String.valueOf(patientImages()).endsWith(".mp4"), 10_000));
        assertTrue(patientImages().contains("/files/video/"));
        assertTrue(Host.runUntil(() -> new File(app.getFilesDir(), "lu").list().length == 0, 20_000));
        // The device's encoder hands frames on unencoded: the file holds the five frames' samples.
        assertEquals(5L * FRAME_1080P, new File(patientImages()).length());
    }
}
