/*
 * Robolectric tests that drive the user, language, voice command and engineering settings screens
 * through their views and check the results in the default SharedPreferences, in dialogs, in
 * started intents and in static Probe fields. Each test opens its screen with openFromHome, which
 * clears the restart flag and adds an optional password extra. It then clicks toggles, selects
 * spinner rows and presses dialog buttons, calling Host.runFor or Host.runUntil between an action
 * and any check that depends on posted work. The language test also boots the Flutter side and
 * reads what was pushed to Dart through DartSide. The engineering tests set the static Probe
 * fields before opening a screen, so a value read afterwards can only come from that screen.
 */
package com.bradatra.leltekultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.DartSide;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.scan.LiveScan;
import com.bradatra.viewer.model.Probe;
import com.google.zxing.client.android.Intents;
import com.symetec.us.plugins.Usdawei;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The settings screens: user settings, language, voice commands, engineering settings (H1–H4). */
public class SettingsTest extends AppTest {

    // ---- H1 ----

    @Test
    public void eachUserSettingIsStoredUnderTheKeyItsReaderUses() {
        // A null password puts no extra on the intent; the user settings screen is opened that way
        // in every test here.
        UserSettingsActivity screen = openFromHome(UserSettingsActivity.class, null);
        // Each toggle gets one click. The asserts below take the keys in the same order as these
        // ids, ending with FAST_DICOM for the plain toggle_button, and expect export and portrait
        // to end false and the rest true.
        for (int id : new int[]{R.id.toggle_button_export, R.id.toggle_button_needle, R.id.toggle_button_freeze_share,
                R.id.toggle_button_pw_waveform, R.id.toggle_button_depth, R.id.toggle_button_ventricle_measure,
                R.id.toggle_button_horizontal_ruler, R.id.toggle_button_custom_patient_info_processing,
                R.id.toggle_button_dicom_tag_processing, R.id.toggle_button_portrait, R.id.toggle_button}) {
            // performClick goes through the view's click listener, so whatever is stored comes
            // from the screen's own handler.
            screen.findViewById(id).performClick();
        }
        ((Spinner) screen.findViewById(R.id.sp_distance_line)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.sp_single_dicom_image_resolution)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.sp_fast_dicom_worklist)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.sp_default_preset)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.sp_volume_coef)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.sp_freeze_timer)).setSelection(1);

        // The keys as the export, scan, patient, worklist and DICOM code read them.
        SharedPreferences prefs = prefs();
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the assert instead of passing by default.
        assertFalse(prefs.getBoolean("SETTINGS_EXPORT", true));
        assertTrue(prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false));
        assertTrue(prefs.getBoolean("SETTINGS_FREEZE_SHARE", false));
        assertTrue(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false));
        assertTrue(prefs.getBoolean("SETTINGS_DEPTH_ADJUSTMENT", false));
        assertTrue(prefs.getBoolean("SETTINGS_VENTRICLE_MEASURE", false));
        assertTrue(prefs.getBoolean("SETTINGS_HORIZONTAL_RULER", false));
        assertTrue(prefs.getBoolean("SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING", false));
        assertTrue(prefs.getBoolean("SETTINGS_DICOM_TAG_PROCESSING_FLAVOR", false));
        assertFalse(prefs.getBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", true));
        assertTrue(prefs.getBoolean("FAST_DICOM", false));
        // The int defaults likewise differ from the expected values. Each spinner's position is
        // stored as a plain index, here 0, 2, 1 and 3.
        assertEquals(0, prefs.getInt("SETTINGS_DISTANCE_LINE", 1));
        assertEquals(2, prefs.getInt("SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION", 1));
        assertEquals(1, prefs.getInt("FAST_DICOM_DOWNLOAD", 0));
        assertEquals(3, prefs.getInt("SETTINGS_DEFAULT_PRESET_DEPRECATED", 0));
        // The volume spinner is the exception: position 1 is stored as the float 0.7 under the
        // _VALUE key. The zero delta requires an exact float match.
        assertEquals(0.7f, prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", 0.52f), 0f);
        // Portrait off locks this screen to landscape at once (DeviceSteeringHelper).
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

        // Opened again, the screen shows what was stored.
        UserSettingsActivity again = openFromHome(UserSettingsActivity.class, null);
        // shownRes compares drawable resource ids, which shows the reopened screen drew its
        // toggles from the stored booleans rather than from layout defaults.
        assertEquals(R.drawable.toggle_button_off, shownRes(again, R.id.toggle_button_export));
        assertEquals(R.drawable.toggle_button_on, shownRes(again, R.id.toggle_button_needle));
        assertEquals(R.drawable.toggle_button_off, shownRes(again, R.id.toggle_button_portrait));
        // The fast DICOM row is visible once FAST_DICOM is stored true.
        assertEquals(View.VISIBLE, again.findViewById(R.id.lytFastDicom).getVisibility());
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_single_dicom_image_resolution)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_volume_coef)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_freeze_timer)).getSelectedItemPosition());
    }

    @Test
    public void userSettingDialogsStoreOnlyConfirmedValidValues() {
        // A separate test, so the preferences start without the values written above.
        UserSettingsActivity screen = openFromHome(UserSettingsActivity.class, null);
        SharedPreferences prefs = prefs();

        // Custom export path: OK only counts with the disclaimer ticked.
        screen.findViewById(R.id.toggle_button_export_custom_path).performClick();
        // The click is followed by a runFor(50) so that a dialog shown from posted work is the
        // latest one by the time it is read.
        Host.runFor(50);
        AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Before the disclaimer box is ticked, the positive button is disabled.
        assertFalse(disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) disclaimer.findViewById(R.id.read_checkbox)).setChecked(true);
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
        // The custom path flag is stored only after OK is pressed with the box ticked.
        assertTrue(prefs.getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false));

        // Volume coefficient picked as "Custom" by the user: out of range is refused, 0.6 kept.
        Spinner volume = screen.findViewById(R.id.sp_volume_coef);
        // The ACTION_DOWN touch comes before setSelection so the change counts as the user's pick,
        // as the comment above says. Row 2 is then the "Custom" entry.
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        volume.setSelection(2);
        Host.runFor(50);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Comparing against the disclaimer proves that a new dialog opened, not the old one still
        // being found.
        assertTrue(edit != disclaimer && edit.isShowing());
        EditText value = edit.findViewById(R.id.edtVolumeCoef);
        // 1.2 is refused: after OK the dialog is still showing.
        value.setText("1.2");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
        assertTrue(edit.isShowing());
        // The stored index is still 0 and the value still 0.52, so the refused entry wrote neither
        // key. The -1 default makes sure the key exists.
        assertEquals(0, prefs.getInt("SETTINGS_VOLUME_COEFFICIENT", -1));
        assertEquals(0.52f, prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", 0f), 0f);
        value.setText("0.6");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
        // 0.6 is accepted: the dialog closes, the index becomes 2 (Custom) and the value becomes
        // 0.6.
        assertFalse(edit.isShowing());
        assertEquals(2, prefs.getInt("SETTINGS_VOLUME_COEFFICIENT", 0));
        assertEquals(0.6f, prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", 0f), 0f);
        // A second runFor gives the spinner time to relabel its selected row before the text is
        // read.
        Host.runFor(50);
        assertEquals("0.6 (Custom)", ((TextView) volume.getSelectedView()).getText().toString());

        // Freeze conference: back is refused until both ID and password are given, then all are saved.
        screen.findViewById(R.id.toggle_button_freeze_intent_conference).performClick();
        // Back with the conference toggle on and no ID is refused: the screen stays open and the
        // flag is not saved yet.
        screen.findViewById(R.id.user_setting_imgBack).performClick();
        assertFalse(screen.isFinishing());
        assertFalse(prefs.getBoolean("SETTINGS_FREEZE_CONFERENCE", false));
        ((EditText) screen.findViewById(R.id.edtConferenceID)).setText(" 8812 ");
        // An ID without a password is still refused.
        screen.findViewById(R.id.user_setting_imgBack).performClick();
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.edtConferencePassword)).setText("pw1");
        // The system back path leads to the same check. With both fields filled the screen
        // finishes and saves the flag. The ID is stored trimmed, " 8812 " becoming "8812".
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getBoolean("SETTINGS_FREEZE_CONFERENCE", false));
        assertEquals("8812", prefs.getString("SETTINGS_FREEZE_CONFERENCE_ID", ""));
        assertEquals("pw1", prefs.getString("SETTINGS_FREEZE_CONFERENCE_PASSWORD", ""));
    }

    // ---- H2 ----

    @Test
    public void languageChangeIsSavedAppliedAndToldToFlutter() throws Exception {
        // The splash boots the engine with the plugin, then the Flutter home comes up.
        LiveScan.connectionScreen(app);
        // The handler given to DartSide drops each line. The test reads Dart only through
        // awaitPush and call below.
        DartSide dart = new DartSide(line -> { });

        UserSettingsActivity settings = openFromHome(UserSettingsActivity.class, null);
        settings.findViewById(R.id.rly_language).performClick();
        // The settings screen starts the language screen for a result. Its recorded intent is used
        // to build the real activity and, later, to route the result back.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(UserSettingsLanguageActivity.class.getName(), pick.intent.getComponent().getClassName());
        ActivityController<UserSettingsLanguageActivity> language =
                Robolectric.buildActivity(UserSettingsLanguageActivity.class, pick.intent).setup();

        // indexOf turns the language id into its list row, using the pairs in languageOption.
        int deutsch = indexOf("de_DE");
        ListView list = language.get().findViewById(R.id.lstLanguage);
        // The row view comes from the adapter so that performItemClick reaches the list's item
        // click listener with a real view.
        list.performItemClick(list.getAdapter().getView(deutsch, null, list), deutsch, deutsch);
        // runFor(100) lets the save, the push to Dart and the reload run before anything is
        // checked.
        Host.runFor(100);

        assertEquals("de_DE", prefs().getString("SETTINGS_LANGUAGE", ""));
        // Waits up to 5_000 for the push that the language change sends to Dart; its args carry
        // the chosen id.
        Usdawei.RespondedArgs pushed = dart.awaitPush(9999999996L, null, 5_000);
        assertEquals("de_DE", pushed.getArgs());
        // Asking Dart's getLang() afterwards returns code 1 and the same id.
        Usdawei.RespondedArgs lang = dart.call("ultrasound.system", "getLang()", null);
        assertEquals(1L, (long) lang.getCode());
        assertEquals("de_DE", lang.getArgs());
        // The screen reloads in the new locale, and each screen opened later takes it.
        Activity reloaded = language.get();
        // language.get() is the activity as reloaded, which now reports Locale.GERMANY as its
        // first locale.
        assertEquals(Locale.GERMANY, reloaded.getResources().getConfiguration().getLocales().get(0));
        // A screen built after the change also takes the German locale, so the setting reaches
        // more than the screen that chose it.
        Activity later = Robolectric.buildActivity(UserSettingsVoiceCommandActivity.class).setup().get();
        assertEquals(Locale.GERMANY, later.getResources().getConfiguration().getLocales().get(0));

        // Back returns the choice; the settings screen shows its name.
        reloaded.findViewById(R.id.user_setting_language_imgBack).performClick();
        assertTrue(reloaded.isFinishing());
        // Hands the finished language screen's result code and intent back to settings, as the
        // framework would.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(reloaded).getResultCode(), shadowOf(reloaded).getResultIntent());
        // Settings then shows "Deutsch" as the name for de_DE.
        assertEquals("Deutsch", ((TextView) settings.findViewById(R.id.txv_language)).getText().toString());
    }

    // ---- H3 ----

    @Test
    public void voiceCommandListOpensFromUserSettings() {
        UserSettingsActivity settings = openFromHome(UserSettingsActivity.class, null);
        settings.findViewById(R.id.rly_voice_command).performClick();
        // The intent recorded from the click is reused, so the voice screen gets exactly what
        // settings sent.
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(UserSettingsVoiceCommandActivity.class.getName(), open.getComponent().getClassName());
        Activity voice = Robolectric.buildActivity(UserSettingsVoiceCommandActivity.class, open).setup().get();
        String shown = ((TextView) voice.findViewById(R.id.txv_voice_command)).getText().toString();
        // The text is lowercased with Locale.ENGLISH before contains, so "Freeze" still matches.
        // shown is passed as the failure message.
        for (String command : new String[]{"freeze", "live", "capture image"}) {
            assertTrue(shown, shown.toLowerCase(Locale.ENGLISH).contains(command));
        }
        voice.findViewById(R.id.user_setting_voice_command_imgBack).performClick();
        assertTrue(voice.isFinishing());
    }

    // ---- H4 ----

    @Test
    public void engineeringSettingsAreStoredAndReadBack() {
        // The Probe fields are static and outlive a single test, so they are set to 0 before the
        // clicks step them.
        Probe.forceChannelStatus = 0;
        Probe.force5GChannelStatus = 0;
        Probe.screenRecordStatus = 0;
        // The "general" password opens the engineering screen with its PDF format entry shown; the
        // "other" password below hides it.
        SystemSettingActivity screen = openFromHome(SystemSettingActivity.class, "general");
        // The click counts become the stored values: the channel steps to 2, the 5G channel to 1
        // and screen record to 3. A single click turns auto good channel and FPGA update to false.
        click(screen, R.id.system_setting_channel, 2);
        click(screen, R.id.system_setting_5g_channel, 1);
        click(screen, R.id.system_setting_auto_good_channel, 1);
        click(screen, R.id.system_setting_screen_record, 3);
        click(screen, R.id.system_setting_fpga_update, 1);

        SharedPreferences prefs = prefs();
        assertEquals(2, prefs.getInt("LEL_SYS_SETTING_CHANNEL", 0));
        assertEquals(1, prefs.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0));
        assertFalse(prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true));
        assertEquals(3, prefs.getInt("LEL_SYS_SETTING_SCREEN_RECORD", 0));
        assertFalse(prefs.getBoolean("LEL_SYS_SETTING_FPGA_UPDATE", true));
        // After two clicks the channel label ends in " 6", and screen record at 3 reads "120
        // seconds".
        assertTrue(text(screen, R.id.system_setting_channel).endsWith(" 6"));
        assertTrue(text(screen, R.id.system_setting_screen_record).contains("120 seconds"));

        // PDF format: the "general" password shows the choice; the custom report is what review opens.
        screen.findViewById(R.id.system_setting_pdf_select).performClick();
        ListView formats = screen.findViewById(R.id.lstPDFFormat);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ltyPDFFormat).getVisibility());
        // A null view is enough for performItemClick; position 2 is stored under
        // LEL_SYS_SETTING_PDF_FORMAT.
        formats.performItemClick(null, 2, 2);
        assertEquals(2, prefs.getInt(SystemSettingActivity.LEL_SYS_SETTING_PDF_FORMAT, 1));
        // Back while the PDF list is open returns to the main scroll view instead of finishing the
        // screen.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scrSystemSetting).getVisibility());
        assertFalse(screen.isFinishing());

        // A new screen reads the stored values back into the probe's settings.
        Probe.forceChannelStatus = 0;
        // These fields are set away from the stored values, so that the checks below can only pass
        // if the new screen reads preferences into Probe.
        Probe.sysFPGAUpdate = true;
        SystemSettingActivity again = openFromHome(SystemSettingActivity.class, "other");
        assertEquals(2, Probe.forceChannelStatus);
        assertEquals(1, Probe.force5GChannelStatus);
        assertEquals(3, Probe.screenRecordStatus);
        assertFalse(Probe.sysFPGAUpdate);
        // autoSetGoodChannelMaster follows the stored false of LEL_SYS_SETTING_AUTO_GOOD_CHANNEL.
        assertFalse(Probe.autoSetGoodChannelMaster);
        assertEquals(View.GONE, again.findViewById(R.id.system_setting_pdf_select).getVisibility());
    }

    @Test
    public void ssidPasswordIsLookedUpFromTheScannedQrCode() {
        SystemSettingActivity screen = openFromHome(SystemSettingActivity.class, "general");
        screen.findViewById(R.id.imgSSIDQRcodeScan).performClick();
        // The QR icon starts QRScanActivity for a result, and that intent is reused to deliver the
        // results below.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        // A cancelled scan looks nothing up.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan shows no dialog: the latest dialog is still null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        screen.findViewById(R.id.imgSSIDQRcodeScan).performClick();
        scan = shadowOf(screen).getNextStartedActivityForResult();
        // The scanned text has spaces around it; the screen trims it into the inquiry field.
        Intent scanned = new Intent().putExtra(Intents.Scan.RESULT, " AB-49CD-01 ");
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
        assertEquals("AB-49CD-01", text(screen, R.id.edtSSIDPasswordInquiry));
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The expected password comes from the same LelJNI.getPassword call, so the test fixes no
        // value of its own.
        String password = LelJNI.getPassword("AB-49CD-01");
        assertEquals(password, shadowOf(shown).getMessage().toString());
        // The dialog's positive button puts the shown password on the clipboard.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void appFilesWhoseNamesContainTheTextAreExported() throws IOException {
        File files = app.getFilesDir();
        // Two of the three files contain T77, one at the top level and one in the video subfolder;
        // exam_other.jpg is the non-match.
        File video = new File(files, "video");
        video.mkdirs();
        Files.write(new File(files, "exam_T77_1.jpg").toPath(), "image".getBytes());
        Files.write(new File(files, "exam_other.jpg").toPath(), "other".getBytes());
        Files.write(new File(video, "clip_T77.mp4").toPath(), "video".getBytes());

        SystemSettingActivity screen = openFromHome(SystemSettingActivity.class, "general");
        EditText search = screen.findViewById(R.id.edtFilesSearch);
        search.setText("T77");
        // The search runs on the IME done action. "2 files" counts the matches across both
        // folders.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("2 files", text(screen, R.id.txvFilesCounts));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgFilesExport).getVisibility());

        // The copy (with the exam database and the preferences) goes to the app's own external
        // folder, which the user reaches over USB and other apps can't read; none in public Documents.
        File root = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), screen.getString(R.string.folder_name));
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                screen.getString(R.string.folder_name));
        screen.findViewById(R.id.imgFilesExport).performClick();
        File[] out = new File[1];
        // Polls for up to 10_000 until a SystemExport folder holds FilesList.txt and the full
        // 5-byte clip ("video" is 5 bytes long).
        assertTrue(Host.runUntil(() -> {
            File[] dirs = root.listFiles((d, n) -> n.startsWith("SystemExport"));
            // The one-element array lets the lambda hand the folder it found back to the asserts.
            out[0] = dirs == null || dirs.length == 0 ? null : dirs[0];
            return out[0] != null && new File(out[0], "FilesList.txt").exists()
                    && new File(out[0], "clip_T77.mp4").length() == 5;
        }, 10_000));
        assertEquals("image", new String(Files.readAllBytes(new File(out[0], "exam_T77_1.jpg").toPath())));
        // A file that does not match is not copied, yet FilesList.txt still names it, along with
        // the matches.
        assertFalse(new File(out[0], "exam_other.jpg").exists());
        String[] inShared = shared.list((d, n) -> n.startsWith("SystemExport"));
        assertTrue(inShared == null || inShared.length == 0);
        String listed = new String(Files.readAllBytes(new File(out[0], "FilesList.txt").toPath()));
        assertTrue(listed, listed.contains("exam_other.jpg") && listed.contains("clip_T77.mp4"));
        List<String> scanned = new ArrayList<>();
        // Collects the paths sent to the media scanner; the copied clip must be among them.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) scanned.add(i.getData().getPath());
        }
        assertTrue(scanned.toString(), scanned.contains(new File(out[0], "clip_T77.mp4").getAbsolutePath()));
    }

    // ---- helpers ----

    /** Starts a screen with the intent home uses, in a process where home has come up. */
    private <T extends Activity> T openFromHome(Class<T> cls, String password) {
        // Clears the restart flag before the build. assertFalse(isFinishing) then fails the test
        // if the screen closed itself during setup.
        ApplicationInitializer.isAppRestarted = false;
        Intent intent = new Intent(app, cls);
        if (password != null) intent.putExtra("password", password);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        assertFalse(activity.isFinishing());
        return activity;
    }

    private SharedPreferences prefs() {
        // These are the same default preferences the screens are checked against in every test.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static int shownRes(Activity a, int id) {
        // The Robolectric shadow reports the resource id the drawable was created from, which the
        // tests compare against the on and off drawables.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id, int times) {
        // Each click steps the control once; a times of 0 clicks nothing.
        for (int i = 0; i < times; i++) a.findViewById(id).performClick();
    }

    private static int indexOf(String langId) {
        // languageOption is a flat array of pairs with the id at each odd index. The pair number i
        // is returned as the list row, so an id at index 5 gives row 2.
        for (int i = 0; i < UserSettingsActivity.languageOption.length / 2; i++) {
            if (UserSettingsActivity.languageOption[2 * i + 1].equals(langId)) return i;
        }
        // An id that appears in no pair fails the test with that id as the message.
        throw new AssertionError(langId);
    }
}
