/*
 * Tests the DICOM worklist screen against a dcmtk wlmscpfs server that is started on a free local
 * port before each test and killed after it. Setup writes one worklist entry as dcmdump-style text
 * and converts it with dump2dcm into the server's AE folder. It then waits until the port accepts
 * connections, runs the splash and creates the probe whose SCU the app uses. One test walks the
 * server dialog: add, validation, a failed connect, an edit to the live port, echo, an end-date
 * search and delete. The other searches by patient ID and checks that picking the found row fills
 * and saves the patient form.
 */
package com.bradatra.leltekultrasound.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.PatientActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.WorklistActivity;
import com.bradatra.leltekultrasound.flutter.activities.DwSplashActivity;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.saved.Exams;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The DICOM worklist, reached from the patient form. The server is Debian's dcmtk
 * wlmscpfs on 127.0.0.1, fed one worklist entry; the app reaches it through the probe kernel's
 * SCU (the stand-in hands on to dcmtk) on the probe the app creates.
 */
public class WorklistTest extends AppTest {
    /**
     * wlmscpfs serves the worklist files in a subfolder of its data folder named after the called
     * AE title, so the app must call this title.
     */
    private static final String CALLED_AE = "WLSCP";
    /**
     * dcmdump-style text that dump2dcm turns into the single worklist file. The MRN WL-4711, the
     * name, birth date, accession number, performer, sex and study instance UID checked in the
     * second test all come from here. The trailing empty string ends the text with a newline.
     */
    private static final String ENTRY = String.join("\n",
            "(0008,0005) CS [ISO_IR 100]",
            "(0008,0050) SH [ACC-77]",
            "(0008,0090) PN [House^Greg]",
            "(0010,0010) PN [Doe^Jane^Q]",
            "(0010,0020) LO [WL-4711]",
            "(0010,0030) DA [19800315]",
            "(0010,0040) CS [F]",
            "(0020,000d) UI [1.2.826.0.1.3680043.2.1143.4711]",
            "(0032,1060) LO [Abdomen]",
            "(0040,0100) SQ",
            "(fffe,e000) -",
            "(0008,0060) CS [US]",
            "(0040,0001) AE [PROBE]",
            "(0040,0002) DA [20240101]",
            "(0040,0003) TM [090000]",
            "(0040,0006) PN [Grey^Meredith]",
            "(0040,0007) LO [Liver scan]",
            "(0040,0009) SH [SPS1]",
            "(0040,0010) SH [STN1]",
            "(fffe,e00d) -",
            "(fffe,e0dd) -",
            "(0040,1001) SH [RP1]", "");

    /**
     * The wlmscpfs child process, stopped in stopServer.
     */
    private Process server;
    /**
     * Temporary data folder that holds the AE subfolder and the dump text; removed after each
     * test.
     */
    private File dir;
    /**
     * Port wlmscpfs listens on, also saved as the server port in the tests.
     */
    private int port;

    @Before
    public void worklistServerAndProbe() throws Exception {
        dir = Files.createTempDirectory("worklist").toFile();
        File ae = new File(dir, CALLED_AE);
        assertTrue(ae.mkdir());
        // wlmscpfs reads an AE folder only when it holds a lockfile, so one is created next to the
        // entry.
        assertTrue(new File(ae, "lockfile").createNewFile());
        File dump = new File(dir, "entry.dump");
        Files.write(dump.toPath(), ENTRY.getBytes(StandardCharsets.US_ASCII));
        // dump2dcm must exit with 0 before the server starts; otherwise no entry file would exist.
        Process p = new ProcessBuilder("dump2dcm", dump.getPath(), new File(ae, "entry.wl").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        // The OS hands out a port that is unused at that moment, and it is given to wlmscpfs at
        // once.
        port = Exams.freePort();
        // -dfp points wlmscpfs at the data folder that contains the WLSCP subfolder.
        server = new ProcessBuilder("wlmscpfs", "-dfp", dir.getPath(), String.valueOf(port)).inheritIO().start();
        // Polls every 50 ms for up to 10 seconds and fails the test if the server never accepts a
        // connection.
        long end = System.currentTimeMillis() + 10_000;
        while (!listening(port)) {
            assertTrue("wlmscpfs did not start", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // the launcher's splash pairs the app with its kernel; the probe is created as the Flutter path creates it
        Robolectric.buildActivity(DwSplashActivity.class).setup();
        assertTrue(Host.runUntil(() -> Host.nextStarted(app) != null, 20_000));
        // The probe must exist, with DeviceConnActivity.uniqueProbe set, because the worklist SCU
        // runs on it.
        AppHelper.initProbe(app);
        assertNotNull(DeviceConnActivity.uniqueProbe);
        // This flag is static, so it is reset in case an earlier test left it true.
        GlobalParamInfo.isUpdatedWorklistfromWroklistActivity = false;
    }

    @After
    public void stopServer() throws InterruptedException {
        // Setup may fail before the server or the folder exists, so each cleanup step checks for
        // null.
        if (server != null) {
            server.destroy();
            // Waits up to 5 s for the process to exit so it no longer holds the port.
            server.waitFor(5, TimeUnit.SECONDS);
        }
        // Deletes two levels: the files inside each subfolder, then each subfolder, then the temp
        // folder itself. This matches the layout setup creates.
        File[] files = dir == null ? null : dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            File[] inner = f.listFiles();
            for (File g : inner == null ? new File[0] : inner) g.delete();
            f.delete();
        }
        if (dir != null) dir.delete();
    }

    @Test
    public void serversAreAddedEditedEchoTestedAndDeletedThroughTheServerDialog() throws Exception {
        PatientFormTest.currentExam("", "");
        ActivityController<PatientActivity> form = PatientFormTest.open(new Intent().putExtra("Download_Worklist", true));
        WorklistActivity wl = openWorklist(form);
        // No server is saved yet, so the screen's connect on open reports failure first.
        assertTrue(Host.runUntil(() -> toast().startsWith(wl.getString(R.string.scu_init_server_fail)), 5_000));

        // add a server whose port nobody listens on
        int dead = Exams.freePort();
        wl.findViewById(R.id.DicomWorklistSetting).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);          // add new
        AlertDialog edit = dialog();
        fill(edit, "Ward", "PROBE", CALLED_AE, "127.0.0.1", String.valueOf(dead));
        // Clearing the port checks that the save is refused with a toast and the dialog stays
        // open.
        setText(edit, R.id.edtPort, "");
        press(edit, DialogInterface.BUTTON_POSITIVE);               // an empty port is refused
        assertEquals(wl.getString(R.string.scu_no_empty_port), toast());
        assertTrue(edit.isShowing());
        setText(edit, R.id.edtPort, String.valueOf(dead));
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // Saving stores the server in preferences as the chosen one.
        assertEquals("Ward", PrefrenceData.getInstance().getServerName());

        // choose it: connecting fails, and its echo test says so
        AlertDialog list = dialog();
        pick(list, 0);
        edit = dialog();
        assertEquals(String.valueOf(dead), text(edit, R.id.edtPort));
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // Choosing the server with the dead port starts a connect, which fails within 15 s; the
        // title then ends with the not-connected text.
        assertTrue(Host.runUntil(() -> toast().startsWith(wl.getString(R.string.scu_init_server_fail)), 15_000));
        assertTrue(text(wl, R.id.txvWrklistTableTitleContent).endsWith(wl.getString(R.string.dicom_server_not_connected)));
        wl.findViewById(R.id.DicomWorklistSetting).performClick();
        pick(dialog(), 0);
        edit = dialog();
        // The neutral button runs the echo test; with no connection the screen asks to connect
        // first.
        press(edit, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Host.runUntil(() -> toast().startsWith(wl.getString(R.string.scu_pls_connect_server)), 5_000));

        // edit it to the server's port: it connects and answers the echo
        setText(edit, R.id.edtPort, String.valueOf(port));
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(() -> wl.getString(R.string.scu_init_server_success).equals(toast()), 15_000));
        assertEquals("Ward", text(wl, R.id.txvWrklistTableTitleContent));
        // The last-used port follows the edit; the second test seeds these last-used values
        // directly.
        assertEquals(String.valueOf(port), PrefrenceData.getInstance().getPortLast());
        wl.findViewById(R.id.DicomWorklistSetting).performClick();
        pick(dialog(), 0);
        edit = dialog();
        press(edit, DialogInterface.BUTTON_NEUTRAL);
        // With the connection up, the echo now gets the success toast.
        assertTrue(Host.runUntil(() -> wl.getString(R.string.scu_response_success).equals(toast()), 15_000));

        // a search by end date alone: refused while it is empty, run once it is filled
        wl.findViewById(R.id.lytWrklistServer).performClick();
        AlertDialog panel = dialog();
        ((CheckBox) panel.findViewById(R.id.cbEndDate)).setChecked(true);
        ((CheckBox) panel.findViewById(R.id.cbPatientID)).setChecked(false);
        // With only the end-date box checked and its field empty, the search is refused with a
        // toast.
        press(panel, DialogInterface.BUTTON_POSITIVE);
        assertEquals(wl.getString(R.string.scu_no_empty_end_date), toast());
        setText(panel, R.id.edtEndDate, "20240101");
        press(panel, DialogInterface.BUTTON_POSITIVE);
        // The success text is two strings around the count; here exactly one entry is found.
        String found = wl.getString(R.string.scu_get_worklist_data_success1) + " 1 " + wl.getString(R.string.scu_get_worklist_data_success2);
        assertTrue(toast(), Host.runUntil(() -> found.equals(toast()), 15_000));

        // delete it: the list and the chosen server are gone
        edit.findViewById(R.id.imgBtnDelete).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", PrefrenceData.getInstance().getServerName());
        assertEquals("", PrefrenceData.getInstance().getIPLast());
        assertEquals("", text(wl, R.id.txvWrklistTableIPContent));
        wl.findViewById(R.id.lytWrklistServer).performClick();
        // With no server left, the search panel does not open and a toast asks to add one.
        assertEquals(wl.getString(R.string.scu_pls_add_server), toast());
    }

    @Test
    public void aWorklistSearchFindsNothingThenThePatientWhosePickFillsTheForm() throws Exception {
        // a server chosen earlier in the server dialog
        PrefrenceData prefs = PrefrenceData.getInstance();
        // Both the chosen and the last-used server fields are seeded as the server dialog leaves
        // them, so the screen connects on open without the dialog.
        prefs.saveServerName("Ward");
        prefs.saveLocalAETitle("PROBE");
        prefs.saveRemoteAETitle(CALLED_AE);
        prefs.saveIP("127.0.0.1");
        prefs.savePort(String.valueOf(port));
        prefs.saveServerNameLast("Ward");
        prefs.saveLocalAETitleLast("PROBE");
        prefs.saveRemoteAETitleLast(CALLED_AE);
        prefs.saveIPLast("127.0.0.1");
        prefs.savePortLast(String.valueOf(port));
        // The id of the current exam is kept to check what the form's save writes.
        long id = PatientFormTest.currentExam("", "");
        ActivityController<PatientActivity> form = PatientFormTest.open(new Intent().putExtra("Download_Worklist", true));
        WorklistActivity wl = openWorklist(form);
        assertTrue(Host.runUntil(() -> wl.getString(R.string.scu_init_server_success).equals(toast()), 15_000));

        ListView rows = wl.findViewById(R.id.lvWorklistTable);
        // An unknown patient ID makes the search fail; the failure toast carries -7 and the table
        // stays empty.
        search(wl, "NOSUCH");
        assertTrue(Host.runUntil(() -> toast().startsWith(wl.getString(R.string.scu_get_worklist_data_fail)), 15_000));
        assertTrue(toast(), toast().contains("-7"));
        assertEquals(0, rows.getAdapter().getCount());

        search(wl, "WL-4711");
        // Rows arrive asynchronously, so the test waits for the count before checking the toast.
        assertTrue(Host.runUntil(() -> rows.getAdapter().getCount() == 1, 15_000));
        String found = wl.getString(R.string.scu_get_worklist_data_success1) + " 1 " + wl.getString(R.string.scu_get_worklist_data_success2);
        assertTrue(toast(), Host.runUntil(() -> found.equals(toast()), 5_000));
        // getView builds the row as the list would, so its name cell can be read.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Doe^Jane^Q", ((TextView) row.findViewById(R.id.txvWrklistName)).getText().toString());

        // Picking a row finishes the worklist screen. The form is then restarted and resumed, as
        // when returning to it, and shows the picked entry's values.
        rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
        assertTrue(wl.isFinishing());
        form.restart();
        form.resume();
        PatientActivity a = form.get();
        assertEquals("WL-4711", PatientFormTest.text(a, R.id.edtMrn));
        assertEquals("Doe", PatientFormTest.text(a, R.id.edtLastName));
        assertEquals("Jane", PatientFormTest.text(a, R.id.edtFirstName));
        assertEquals("Q", PatientFormTest.text(a, R.id.edtMiddleName));
        assertEquals("19800315", PatientFormTest.text(a, R.id.edtBirthday));
        assertEquals("ACC-77", PatientFormTest.text(a, R.id.edtAccession_no));
        assertEquals("Grey^Meredith", PatientFormTest.text(a, R.id.edtPerform));
        assertTrue(((RadioButton) a.findViewById(R.id.radioFemale)).isChecked());

        // Saving writes the form into the current exam, including the entry's study instance UID.
        a.findViewById(R.id.imgSave).performClick();
        PatientModel pm = PatientInfo.getPatientInfo(id);
        assertEquals("WL-4711", pm.get_MRN(false));
        assertEquals("Female", pm.get_sex());
        assertEquals("1.2.826.0.1.3680043.2.1143.4711", pm.get_study_instance_uid());
    }

    // ---- helpers ----

    /** The form's worklist button, "new worklist data" in its source dialog, and the screen it opens. */
    private WorklistActivity openWorklist(ActivityController<PatientActivity> form) throws Exception {
        // The "new worklist data" choice makes the form start WorklistActivity. Host.nextStarted
        // yields that intent, and the screen is built from it after the form is paused and
        // stopped, as a real switch of screens would do.
        PatientActivity a = form.get();
        a.findViewById(R.id.txvWorklistDownload).performClick();
        AlertDialog source = dialog();
        ((RadioButton) source.findViewById(R.id.radNewWrklistData)).setChecked(true);
        press(source, DialogInterface.BUTTON_POSITIVE);
        Intent next = Host.nextStarted(app);
        assertEquals(WorklistActivity.class.getName(), next.getComponent().getClassName());
        form.pause().stop();
        return Robolectric.buildActivity(WorklistActivity.class, next).setup().get();
    }

    /** The search panel with one patient ID, downloaded. */
    private void search(WorklistActivity wl, String patientId) {
        // Only the patient ID field is set; the panel's other fields and checkboxes keep their
        // current state.
        wl.findViewById(R.id.lytWrklistServer).performClick();
        AlertDialog panel = dialog();
        setText(panel, R.id.edtPatientID, patientId);
        press(panel, DialogInterface.BUTTON_POSITIVE);
    }

    private static void fill(AlertDialog d, String name, String local, String remote, String ip, String port) {
        setText(d, R.id.edtServerName, name);
        setText(d, R.id.edtLocalAETitle, local);
        setText(d, R.id.edtRemoteAETitle, remote);
        setText(d, R.id.edtIP, ip);
        setText(d, R.id.edtPort, port);
    }

    /**
     * Lets 50 ms of main-looper time pass so a dialog posted by the last click shows, then
     * requires the latest dialog to be a showing AlertDialog.
     */
    private static AlertDialog dialog() {
        Host.runFor(50);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static void press(AlertDialog d, int which) {
        // performClick returns false when the button has no click listener, which fails the test.
        assertTrue(d.getButton(which).performClick());
        Host.runFor(50);
    }

    private static void pick(AlertDialog list, int position) {
        ListView items = list.getListView();
        // The position is passed as the item id as well.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        Host.runFor(50);
    }

    private static void setText(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(WorklistActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Returns "" when no toast has been shown, so callers can use startsWith and equals
        // without null checks.
        String t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t;
    }

    /**
     * Readiness is checked by connecting; try-with-resources closes the socket at once.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
