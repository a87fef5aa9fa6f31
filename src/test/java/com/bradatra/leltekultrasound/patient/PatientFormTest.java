/*
 * Drives PatientActivity through Robolectric along each way the app reaches it: home's
 * create-patient shortcut, the scan screen's edit intent, a saved exam's re-edit extras, and home
 * after another app has sent a patient ID. Each test seeds or finds the current exam, opens the
 * form with open, fills fields through type or the barcode round trip in scan, presses save, and
 * reads the stored PatientModel back through PatientInfo. Navigation is checked through
 * Host.nextStarted: the target class and extras of the next started intent, and whether the
 * leaving activity is finishing. Probe.AlertScanTitle is static state the tests expect to carry
 * the current exam's MRN.
 */
package com.bradatra.leltekultrasound.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.DeviceConnActivityTest;
import com.bradatra.leltekultrasound.PatientActivity;
import com.bradatra.leltekultrasound.QRScanActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.viewer.model.Probe;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Entering and editing patient data in PatientActivity, reached as the app reaches it. */
public class PatientFormTest extends AppTest {

    // ---- reached from home's shortcut: a new exam, barcode/QR into MRN and accession number ----
    @Test
    public void aNewExamFromHomeIsTypedScannedAndSaved() {
        DeviceConnActivity home = openHome(new Intent());
        // The current exam's id is read before the shortcut is pressed; every later store check
        // expects the save to land in this same record.
        long id = CurrentPatientInfo.getPatientId();
        home.findViewById(R.id.imgBtnCreatePatient).performClick();
        // next fails unless PatientActivity was started, and the form must be asked with
        // Download_Worklist set while home finishes.
        Intent entry = next(PatientActivity.class);
        assertTrue(entry.getBooleanExtra("Download_Worklist", false));
        assertTrue(home.isFinishing());
        ActivityController<PatientActivity> form = open(entry);
        PatientActivity a = form.get();

        type(a, R.id.edtLastName, "Doe");
        type(a, R.id.edtFirstName, "Jane");
        a.findViewById(R.id.radioFemale).performClick();
        a.findViewById(R.id.imgBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero based, so (1980, 2, 15) is 15 March; the field shows it
        // year, month, day as 19800315, while the store keeps it month, day, year as 03151980.
        picker.updateDate(1980, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
        assertEquals("19800315", text(a, R.id.edtBirthday));

        scan(form, R.id.imgBarcodeMRN, "MRN-777");
        assertEquals("MRN-777", text(a, R.id.edtMrn));
        // Scanning the accession number after the MRN checks that each result goes to its own
        // field and that the second scan leaves the MRN as it was.
        scan(form, R.id.imgBarcodeAccessionNumber, "ACC-555");
        assertEquals("ACC-555", text(a, R.id.edtAccession_no));
        assertEquals("MRN-777", text(a, R.id.edtMrn));

        a.findViewById(R.id.imgSave).performClick();
        // The latest toast is read straight after the click, so the save must show save_success
        // before anything else toasts.
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        PatientModel pm = PatientInfo.getPatientInfo(id);
        assertEquals("MRN-777", pm.get_MRN(false));
        assertEquals("Doe", pm.get_lastName(false));
        assertEquals("Jane", pm.get_firstName(false));
        assertEquals("03151980", pm.get_birthday(false));
        assertEquals("Female", pm.get_sex());
        assertEquals("ACC-555", pm.get_accessionNumber());
        // A save of the current exam also sets the scan screen's title to the new MRN.
        assertEquals("MRN-777", Probe.AlertScanTitle);

        // back goes home, the form's task replaced
        a.findViewById(R.id.imgBack).performClick();
        Intent back = Host.nextStarted(app);
        assertEquals(DeviceConnActivity.class.getName(), back.getComponent().getClassName());
        // Home is started without Force_Connect_SSID set.
        assertFalse(back.getBooleanExtra("Force_Connect_SSID", false));
        assertTrue(a.isFinishing());
    }

    // ---- the one mistake the form checks: a character the MRN must not hold ----
    @Test
    public void anMrnWithASlashIsShownAsAnErrorAndNotSaved() {
        long id = currentExam("MRN-1", "Doe");
        // The form is opened as the scan screen opens it, on the exam just seeded with MRN-1.
        PatientActivity a = open(new Intent().putExtra("From_MainActivity2", true)).get();
        EditText mrn = a.findViewById(R.id.edtMrn);
        mrn.requestFocus();
        mrn.setText("AB/12");
        a.findViewById(R.id.imgSave).performClick();

        TextView err = a.findViewById(R.id.mrn_err);
        assertEquals(View.VISIBLE, err.getVisibility());
        // startsWith is used because the error text begins with the special-chars message and may
        // carry more after it.
        assertTrue(err.getText().toString().startsWith(a.getString(R.string.patient_err_special_chars)));
        assertEquals(a.getString(R.string.patient_err_save), ShadowToast.getTextOfLatestToast());
        // The rejected save leaves the stored MRN at MRN-1 and shows patient_err_save instead of
        // the success toast.
        assertEquals("MRN-1", PatientInfo.getPatientInfo(id).get_MRN(false));

        // mended, it saves
        mrn.requestFocus();
        mrn.setText("AB-12");
        a.findViewById(R.id.imgSave).performClick();
        // A valid MRN hides the error again in the same form, without reopening it.
        assertEquals(View.GONE, err.getVisibility());
        assertEquals("AB-12", PatientInfo.getPatientInfo(id).get_MRN(false));
    }

    // ---- the scan screen's "edit patient" ----
    @Test
    public void theScanScreensEditPatientEditsTheCurrentExamAndReturnsToTheScan() {
        long id = currentExam("S-100", "Smith");
        PatientModel pm = PatientInfo.getPatientInfo(id);
        // Sex is stored as Other before the form opens, so the radioOther check shows the form
        // reads the store, and the later save must keep the value.
        pm.set_sex("Other");
        PatientInfo.updatePatientInfo(id, pm);
        // the intent MainActivity2's menu item sends
        Intent edit = new Intent().putExtra("From_MainActivity2", true);
        PatientActivity a = open(edit).get();
        assertEquals("S-100", text(a, R.id.edtMrn));
        assertEquals("Smith", text(a, R.id.edtLastName));
        assertTrue(((RadioButton) a.findViewById(R.id.radioOther)).isChecked());
        // From the scan screen the worklist download control stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.DicomWorklistDownload).getVisibility());

        type(a, R.id.edtLastName, "Smythe");
        type(a, R.id.edtStudyDescription, "Thyroid, left");
        a.findViewById(R.id.imgSave).performClick();
        PatientModel saved = PatientInfo.getPatientInfo(id);
        assertEquals("Smythe", saved.get_lastName(false));
        assertEquals("Thyroid, left", saved.get_study_description());
        assertEquals("Other", saved.get_sex());
        assertEquals("S-100", Probe.AlertScanTitle);

        // Back from this entry only finishes the form; no activity is started, so whatever lies
        // underneath comes back.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(Host.nextStarted(app));
    }

    // ---- saved exams' re-edit: the exam's image files follow its new identity ----
    @Test
    public void reEditingASavedExamRenamesItsImagesAndLeavesTheCurrentExam() throws Exception {
        long saved = currentExam("R-1", "Roe");
        // A small file named from the saved exam's MRN, last name and first name is written so the
        // rename can be checked on disk.
        File image = new File(app.getFilesDir(), "R-1_Roe_Rick__20240101_100000.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        PatientModel pm = PatientInfo.getPatientInfo(saved);
        // The saved exam gets its first name, the image path and an "N" in each per-image list,
        // then is written back to the store.
        pm.set_firstName("Rick", saved, false);
        pm.addImage(image.getAbsolutePath());
        pm.addPWInfo("N");
        pm.addReviewReEditImage("N");
        pm.addReviewReEditInfo("N");
        PatientInfo.updatePatientInfo(saved, pm);
        // The index is dropped before a second exam is started, so current is a different record
        // from saved, as the later checks on both need.
        PatientInfo.deletePatientIndex();
        long current = currentExam("C-1", "Current");
        Probe.AlertScanTitle = "C-1";

        // The re-edit extras name the saved exam by id, so the form loads R-1 rather than the
        // current exam C-1.
        PatientActivity a = open(new Intent().putExtra("REEDIT_PATIENT_ID", saved).putExtra("FROM_RE_EDIT", true)).get();
        assertEquals("R-1", text(a, R.id.edtMrn));
        assertEquals("Rick", text(a, R.id.edtFirstName));
        type(a, R.id.edtMrn, "R-2");
        a.findViewById(R.id.imgSave).performClick();

        // Changing the MRN from R-1 to R-2 must rename the file's MRN prefix and keep the rest of
        // its name; the old file must be gone and the stored path must point at the new one.
        File renamed = new File(app.getFilesDir(), "R-2_Roe_Rick__20240101_100000.jpg");
        assertTrue(renamed.isFile());
        assertFalse(image.exists());
        PatientModel back = PatientInfo.getPatientInfo(saved);
        assertEquals("R-2", back.get_MRN(false));
        assertEquals(renamed.getAbsolutePath(), back.get_imagePath());
        // The exam in progress and the scan title must stay at C-1, so a re-edit touches only the
        // exam it names.
        assertEquals("C-1", PatientInfo.getPatientInfo(current).get_MRN(false));
        assertEquals("C-1", Probe.AlertScanTitle);
        a.findViewById(R.id.imgBack).performClick();
        assertTrue(a.isFinishing());
        assertNull(Host.nextStarted(app));
    }

    // ---- the barcode scanner left as soon as it opens: its camera stays closed ----
    @Test
    public void theScannerLeftAtOnceLeavesTheCameraClosed() {
        currentExam("S-1", "Doe");
        PatientActivity a = open(new Intent().putExtra("From_MainActivity2", true)).get();
        a.findViewById(R.id.imgBarcodeMRN).performClick();
        // The scanner is only requested for a result here; it is built separately below from that
        // same request.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Camera permission and one back-facing camera are registered with Robolectric so
        // QRScanActivity can try to open a camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        ActivityController<QRScanActivity> scanner = Robolectric.buildActivity(QRScanActivity.class, request).setup();
        scanner.get().findViewById(R.id.imgQRScanBack).performClick();
        // After its back button the scanner is driven through pause, stop and destroy, and after a
        // second of running its barcode view must report the camera closed.
        scanner.pause().stop().destroy();
        Host.runFor(1_000);
        assertTrue(((DecoratedBarcodeView) scanner.get().findViewById(R.id.barcodeScanner)).getBarcodeView().isCameraClosed());
    }

    // ---- a patient ID sent by another app, confirmed on home ----
    @Test
    public void aPatientIdFromAnotherAppArrivesInTheFormAndIsSaved() {
        DeviceConnActivity home = openHome(new Intent().putExtra("patientID", "EXT-5"));
        long id = CurrentPatientInfo.getPatientId();
        // Home must show the received ID in txvReceiveIntentData before it is confirmed.
        assertTrue(text(home, R.id.txvReceiveIntentData).contains("patientID: EXT-5"));
        home.findViewById(R.id.txvUpdatePatientInfo).performClick();
        Intent form = next(PatientActivity.class);
        // Confirming starts the form with Receive_PatientInfo set, and the form must fill the MRN
        // from the received ID.
        assertTrue(form.getBooleanExtra("Receive_PatientInfo", false));
        assertTrue(home.isFinishing());
        PatientActivity a = open(form).get();
        assertEquals("EXT-5", text(a, R.id.edtMrn));
        type(a, R.id.edtLastName, "Ext");
        a.findViewById(R.id.imgSave).performClick();
        assertEquals("EXT-5", PatientInfo.getPatientInfo(id).get_MRN(false));
        assertEquals("Ext", PatientInfo.getPatientInfo(id).get_lastName(false));
    }

    // ---- helpers ----

    /** The exam in progress, started as the scan and home screens start it. */
    static long currentExam(String mrn, String lastName) {
        // updateCurrentPatientIndex must succeed and makes the exam whose id CurrentPatientInfo
        // then returns; the MRN and last name are written into that record, and the write must
        // succeed too.
        assertTrue(new PatientInfo(org.robolectric.RuntimeEnvironment.getApplication()).updateCurrentPatientIndex());
        long id = CurrentPatientInfo.getPatientId();
        PatientModel pm = PatientInfo.getPatientInfo(id);
        pm.set_MRN(mrn, id, false);
        pm.set_lastName(lastName, id, false);
        assertTrue(PatientInfo.updatePatientInfo(id, pm));
        return id;
    }

    /** Home, after the launcher's splash has run as it always does first. */
    private DeviceConnActivity openHome(Intent intent) {
        DeviceConnActivityTest.splashThenDevice(app);
        return DeviceConnActivityTest.openHome(app, intent);
    }

    /**
     * Fails unless some activity was started and it is the expected class, and hands back its
     * intent for checks on the extras.
     */
    private Intent next(Class<? extends Activity> expected) {
        Intent intent = Host.nextStarted(app);
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static ActivityController<PatientActivity> open(Intent intent) {
        // The class name makes the intent resolve to PatientActivity; setup takes it through
        // create, start and resume, and the short run follows before any field is read.
        intent.setClassName("com.bradatra.leltekultrasound", PatientActivity.class.getName());
        ActivityController<PatientActivity> c = Robolectric.buildActivity(PatientActivity.class, intent).setup();
        Host.runFor(100);
        return c;
    }

    /** A barcode read by the camera app, handed back through the activity result. */
    private void scan(ActivityController<PatientActivity> form, int button, String code) {
        PatientActivity a = form.get();
        a.findViewById(button).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(QRScanActivity.class.getName(), request.getComponent().getClassName());
        // The form is paused, stopped and restarted as it would be while the scanner covers it,
        // the result arrives before resume as Android delivers it, and the code travels in the
        // zxing Scan.RESULT extra.
        form.pause().stop();
        form.restart();
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        form.resume();
        // The form gets 1.2 s of running after resume before the caller reads the filled field.
        Host.runFor(1_200);
    }

    static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        // Focus is taken before the text is set, as a user would edit the field.
        e.requestFocus();
        e.setText(text);
    }

    static String text(Activity a, int id) {
        // The cast to TextView also covers the EditText fields read here.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
