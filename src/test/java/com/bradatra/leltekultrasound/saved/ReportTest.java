/*
 * Runs the report flows from a saved exam's screen end to end and checks their output files with
 * PDFBox. openReport opens the report activity the settings select, and pickImages adds the exam's
 * images through the picker activity. The output or share button then writes the PDF, and
 * awaitSaved waits for the completion dialog before the files are looked for. With the custom path
 * on, export goes through FolderPicker, so the PDF lands in a cache folder the test reads
 * directly; otherwise it lands under CommonUtils.getLelStoragePath(). The statics these flows set
 * are reset after each test.
 */
package com.bradatra.leltekultrasound.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.ReportActivity;
import com.bradatra.leltekultrasound.ReportCustomActivity;
import com.bradatra.leltekultrasound.ReportSelectImgActivity;
import com.bradatra.leltekultrasound.SavedExamDetailActivity;
import com.bradatra.leltekultrasound.SystemSettingActivity;
import com.bradatra.leltekultrasound.helper.PDFHelper;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.utils.CommonUtils;
import com.bradatra.viewer.model.Probe;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF reports opened from the saved exam's screen: images picked for the report, the
 * PDF written (into the picked folder or the app's export folder) and read back with PDFBox, and
 * the share chooser.
 */
public class ReportTest extends AppTest {

    @After
    public void resetStatics() {
        // These statics outlive a test in the same process. Each goes back to its default, so the
        // next test inherits no custom path, picked folder, probe Uri or DICOM flags.
        PDFHelper.toggleExportCustomPathPDF = false;
        PDFHelper.pickedDirPDF = null;
        Probe.usbUri = null;
        GlobalParamInfo.isBreakProbeWiFiConnectforSendDICOM = false;
        MainActivity2.isBreakProbeWiFiConnectforSendDICOM = false;
    }

    /** The images of the PDF, all pages. */
    static List<PDImageXObject> images(PDDocument doc) throws Exception {
        // Collects image XObjects from each page's resources, in page order. Images nested inside
        // form XObjects are not searched.
        List<PDImageXObject> out = new ArrayList<>();
        for (PDPage page : doc.getPages()) {
            for (COSName name : page.getResources().getXObjectNames()) {
                if (page.getResources().getXObject(name) instanceof PDImageXObject) {
                    out.add((PDImageXObject) page.getResources().getXObject(name));
                }
            }
        }
        return out;
    }

    static List<File> pdfs(File dir) {
        List<File> out = new ArrayList<>();
        // Sub-folders are searched recursively. listFiles gives null for a missing folder, which
        // yields an empty list, so the size check fails with a count instead of an exception.
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) {
            if (f.isDirectory()) out.addAll(pdfs(f));
            else if (f.getName().endsWith(".pdf")) out.add(f);
        }
        return out;
    }

    /** The message of the dialog shown last, or "". */
    static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts. A missing dialog or message view gives "", so
        // startsWith checks stay false instead of throwing.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : String.valueOf(t.getText());
    }

    /** Waits for the report's "saved" message, shown once the PDF is written. */
    private void awaitSaved() {
        // Polls for up to 20 s for a showing dialog whose message begins with the report_save
        // string.
        assertTrue("no saved message: " + shownMessage(), Host.runUntil(() -> shownMessage().startsWith(app.getString(R.string.report_save)), 20_000));
    }

    /** The saved exam's screen opens the report chosen in the system settings. */
    private Activity openReport(long id, Class<? extends Activity> expected) throws Exception {
        // The detail screen's report button picks the report class from the settings. The started
        // intent is checked against the expected class and then brought up.
        Intent detail = new Intent(app, SavedExamDetailActivity.class).putExtra(SavedExamDetailActivity.PATIENT_ID, id);
        Activity shown = Host.bringUp(detail);
        shown.findViewById(R.id.saved_exam_detail_txvReport).performClick();
        Intent report = Host.nextStarted(app);
        assertEquals(expected.getName(), report.getComponent().getClassName());
        return Host.bringUp(report);
    }

    /** The add button (the grid's last cell) opens the picker; select all, and confirm. */
    private void pickImages(Activity report, int grid) throws Exception {
        RecyclerView rv = report.findViewById(grid);
        // The add cell is the adapter's last item. It is found through the layout manager, so it
        // must already be laid out.
        View footer = rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1);
        footer.findViewById(R.id.iv_report).performClick();
        // The picker is started for a result; its intent is kept so the result can go back for
        // that same request.
        Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(ReportSelectImgActivity.class.getName(), pick.getComponent().getClassName());
        ReportSelectImgActivity select = (ReportSelectImgActivity) Host.bringUp(pick);
        // Checks all images, then confirms, which finishes the picker with its result set.
        select.findViewById(R.id.report_picedt_ll_checkall).performClick();
        select.findViewById(R.id.report_picedt_ll_confirm).performClick();
        assertTrue(select.isFinishing());
        // The finished picker's result code and intent are handed to the report screen here, for
        // the same request intent.
        shadowOf(report).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        Host.runFor(200);
        // Both callers make exams of two images, so two picked images plus the add cell make three
        // items.
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void standardReportWithTwoImagesExportedToThePickedFolder() throws Exception {
        // An exam with two images. The custom export path is switched on, so output asks for a
        // folder through the picker.
        Exams.makeProbe(app);
        long id = Exams.make(app, "Lovelace", "Ada", "R1", 2, false);
        File picked = new File(app.getCacheDir(), "sdcard-report");
        Uri tree = FolderPicker.install(picked);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTINGS_EXPORT_CUSTOM_PATH", true).commit();
        Activity report = openReport(id, ReportActivity.class);
        pickImages(report, R.id.rv_report);
        ((EditText) report.findViewById(R.id.et_report)).setText("Liver normal");

        // Output starts the open-tree request, and FolderPicker answers it with the tree over the
        // picked folder.
        report.findViewById(R.id.iv_output).performClick();
        FolderPicker.answer(report, tree);
        awaitSaved();
        // The PDF sits in a folder named from the exam's record code and names joined by
        // underscores, under the app's folder name inside the picked folder.
        List<File> written = pdfs(new File(picked, app.getString(R.string.folder_name) + "/R1_Lovelace_Ada_"));
        assertEquals(1, written.size());
        try (PDDocument doc = Loader.loadPDF(written.get(0))) {
            String text = new PDFTextStripper().getText(doc);
            // The text holds the patient's name in last-then-first order, along with the typed
            // findings.
            assertTrue(text, text.contains("Lovelace Ada"));
            assertTrue(text, text.contains("Liver normal"));
            List<PDImageXObject> images = images(doc);
            assertEquals(2, images.size());
            // The two saved images, each in its own colour (Exams.make), not the same one twice.
            int c0 = images.get(0).getImage().getRGB(1, 1), c1 = images.get(1).getImage().getRGB(1, 1);
            assertTrue(c0 != c1);
        }
    }

    @Test
    public void standardReportSharedAsPdfThroughTheChooser() throws Exception {
        // No folder is involved: sharing writes the PDF itself and then starts a chooser.
        Exams.makeProbe(app);
        long id = Exams.make(app, "Hopper", "Grace", "R2", 2, false);
        Activity report = openReport(id, ReportActivity.class);

        report.findViewById(R.id.report_lytShare).performClick();
        // The chooser starts only after the PDF is written, so the wait allows up to 20 s.
        assertTrue(Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20_000));
        Intent chooser = Host.nextStarted(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The receiving app needs the read grant to open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri served under the app's own file provider authority, not a file path.
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        // Another app reads the PDF through the content Uri.
        try (InputStream in = app.getContentResolver().openInputStream(stream);
             PDDocument doc = Loader.loadPDF(in.readAllBytes())) {
            // The bytes read back through the resolver form a valid PDF naming the patient.
            assertTrue(new PDFTextStripper().getText(doc).contains("Hopper Grace"));
        }
    }

    @Test
    public void customReportWithDatesOrderCodesAndTwoImagesExported() throws Exception {
        Exams.makeProbe(app);
        long id = Exams.make(app, "Curie", "Marie", "R3", 2, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // PDF format 2 selects the custom report, which openReport checks.
        prefs.edit().putInt(SystemSettingActivity.LEL_SYS_SETTING_PDF_FORMAT, 2).commit();
        Activity report = openReport(id, ReportCustomActivity.class);

        // The exam date is set with its date picker.
        EditText examDate = report.findViewById(R.id.edtExamDate_custReport);
        examDate.performClick();
        // The click showed a date picker, taken as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 shows as 03 in the field.
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        // The field writes year, month and day, each followed by a CJK unit character.
        assertEquals("2024年03月15日", examDate.getText().toString());

        // The tenth order code, empty at first (its check box hidden), is filled in and kept
        // when the field loses focus.
        View check = report.findViewById(R.id.chxReport10);
        assertEquals(View.GONE, check.getVisibility());
        EditText code = report.findViewById(R.id.edtReportCode10);
        EditText item = report.findViewById(R.id.edtReportItem10);
        // Focus moves from code to item to name, so each field loses focus in turn. Losing focus
        // is what stores a field's text in the preferences.
        code.requestFocus();
        code.setText("19999");
        item.setText("Thyroid echo");
        item.requestFocus();
        report.findViewById(R.id.edtName_custReport).requestFocus();
        // The texts are stored under keys ending in the row number.
        assertEquals("19999", prefs.getString("REPORT_CUSTOM_CODE_10", null));
        assertEquals("Thyroid echo", prefs.getString("REPORT_CUSTOM_ITEM_10", null));
        // With a code present, the row's check box shows.
        assertEquals(View.VISIBLE, check.getVisibility());

        pickImages(report, R.id.image_custReport);
        // No custom path is set, so output writes straight to the app's storage without a picker.
        report.findViewById(R.id.imgOutput_custReport).performClick();
        awaitSaved();
        // Uses the same folder naming as the picked-folder test, under the app's storage path.
        List<File> written = pdfs(new File(CommonUtils.getLelStoragePath(), app.getString(R.string.folder_name) + "/R3_Curie_Marie_"));
        assertEquals(1, written.size());
        try (PDDocument doc = Loader.loadPDF(written.get(0))) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("Curie Marie"));
            assertTrue(text, text.contains("19999"));
            assertTrue(text, text.contains("Thyroid echo"));
            // The test's PDF font has no CJK glyphs: 年, 月 and 日 are written as '?'.
            assertTrue(text, text.contains("2024?03?15?"));
            assertEquals(2, images(doc).size());
        }
    }
}
