/*
 * Exercises the saved-exam list screen. Its tests browse and search exams, open one, and delete
 * single and selected exams while the one still in progress is refused. They also export an exam's
 * images as DICOM, BMP or JPEG into a folder chosen through FolderPicker. Each test makes its
 * exams first, then open builds the screen, and rows are read and clicked through fresh views from
 * the list's adapter. exportEve runs the export flow shared by the three export tests and returns
 * the written files, and fail turns a timeout or a wrong file count into an error listing the
 * folder, the last dialog and the last toast.
 */
package com.bradatra.leltekultrasound.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.SavedExamActivity;
import com.bradatra.leltekultrasound.SavedExamDetailActivity;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.SaveImageNInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavedExamsTest extends AppTest {
    /**
     * Set by open; every helper reads the list from it, so open must run first.
     */
    private SavedExamActivity screen;

    @Before
    public void resetStatics() {
        // Statics left by earlier tests go back to their defaults: the custom export flag and
        // folder, the multi-selection callback and the saved-exam page flag.
        CommonUtils.toggleExportCustomPath = false;
        CommonUtils.pickedDir = null;
        CommonUtils.initMultiSelectionCallback(null);
        SavedExamActivity.isFromSavedExamActivityPage = false;
    }

    private ListView list() {
        return screen.findViewById(R.id.lstSavedExam);
    }

    private List<String> names() {
        ListView lv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh row for each position, so names come
            // from the adapter's data whatever is laid out on screen.
            View row = lv.getAdapter().getView(i, null, lv);
            out.add(((TextView) row.findViewById(R.id.txvSavedExamItemName)).getText().toString());
        }
        return out;
    }

    private int row(String name) {
        // Returns -1 when no row has that name.
        return names().indexOf(name);
    }

    private void check(String name) {
        ListView lv = list();
        // The check image is clicked on a fresh row view from the adapter, not on one the list
        // laid out.
        View r = lv.getAdapter().getView(row(name), null, lv);
        r.findViewById(R.id.imgSavedExamItemCheck).performClick();
    }

    /**
     * Never returns normally. Its boolean type lets it follow || inside assertTrue, so it runs
     * only when the wait failed.
     */
    private static boolean fail(File picked) {
        StringBuilder sb = new StringBuilder();
        // Lists every path under the picked folder with its length, so the failure message shows
        // what was written.
        try (java.util.stream.Stream<java.nio.file.Path> w = java.nio.file.Files.walk(picked.toPath())) {
            w.forEach(p -> sb.append(p).append(' ').append(p.toFile().length()).append('\n'));
        } catch (java.io.IOException e) {
            sb.append(e);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // Adds the latest dialog's message, when that dialog is an AlertDialog, followed by the
        // latest toast.
        if (d instanceof AlertDialog) sb.append("dialog: ").append(((TextView) d.findViewById(android.R.id.message)) == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText());
        sb.append(" toast: ").append(ShadowToast.getTextOfLatestToast());
        throw new AssertionError(sb.toString());
    }

    private void open() {
        // setup runs create, start and resume, so exams must be made before this call.
        screen = Robolectric.buildActivity(SavedExamActivity.class).setup().get();
    }

    @Test
    public void browseAndSearchExamsThenOpenOne() throws Exception {
        // Two exams, the second with two images; its id is kept to check the opened detail.
        Exams.make(app, "Curie", "Marie", "M100", 1, false);
        long hopper = Exams.make(app, "Hopper", "Grace", "M200", 2, false);
        open();
        assertEquals(2, list().getAdapter().getCount());
        // The count label starts with the number of exams.
        assertTrue(((TextView) screen.findViewById(R.id.txvExamNumber)).getText().toString().startsWith("2 "));

        EditText search = screen.findViewById(R.id.edtSavedExamSearch);
        // Lower-case search text still finds the exam whose code is M200.
        search.setText("m200");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The search is applied on the done action and may finish later, so the row count is
        // polled for up to 5 s.
        Host.runUntil(() -> list().getAdapter().getCount() == 1, 5_000);
        assertEquals(Arrays.asList("Hopper Grace"), names());

        ListView lv = list();
        // A row click opens the detail screen with the exam's id under patientId.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
        Intent detail = Host.nextStarted(app);
        assertEquals(SavedExamDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(hopper, detail.getLongExtra("patientId", -1));
        SavedExamDetailActivity shown = (SavedExamDetailActivity) Host.bringUp(detail);
        assertTrue(((TextView) shown.findViewById(R.id.saved_exam_detail_txvTitle)).getText().toString().contains("Hopper Grace"));
        // The detail grid shows both of the exam's images.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) shown.findViewById(R.id.saved_exam_detail_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void deleteOneAndSeveralButNotTheExamInProgress() throws Exception {
        // Three ended exams and one made with true as its last argument, which the test treats as
        // in progress. The first exam's image and basemap paths are kept to check that they are
        // deleted.
        long a = Exams.make(app, "Alpha", "Ann", "D1", 1, false);
        Exams.make(app, "Beta", "Bob", "D2", 1, false);
        Exams.make(app, "Gamma", "Gil", "D3", 1, false);
        long live = Exams.make(app, "Live", "Lou", "D4", 1, true);
        String alphaImage = PatientInfo.getPatientInfo(a).get_imagePath();
        String alphaBasemap = PatientInfo.getPatientInfo(a).get_reviewReEditImagePath();
        open();

        // Long press, delete, confirm.
        ListView lv = list();
        // The position comes from the names, because the list order is the screen's.
        int pos = row("Alpha Ann");
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Menu item 0 is delete, and a confirm dialog follows.
        menu.getListView().performItemClick(null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        assertNull(PatientInfo.getPatientInfo(a));
        assertFalse(new File(alphaImage).exists());
        assertFalse(new File(alphaBasemap).exists());
        // Three exams remain.
        assertEquals(3, list().getAdapter().getCount());

        // The exam in progress is refused from the long press.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row("Live Lou"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.cannot_delete), ShadowToast.getTextOfLatestToast());

        // Select all and delete: the two ended exams go, the one in progress stays.
        screen.findViewById(R.id.imgSavedExamCheckBox).performClick();
        screen.findViewById(R.id.imgSavedExamDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        // Only the exam in progress remains, and the same refusal toast shows.
        assertEquals(Arrays.asList("Live Lou"), names());
        assertNotNull(PatientInfo.getPatientInfo(live));
        assertEquals(app.getString(R.string.cannot_delete), ShadowToast.getTextOfLatestToast());

        // Nothing stays selected: a tap opens the exam left.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent detail = Host.nextStarted(app);
        // A null intent would mean the screen stayed in selection mode.
        assertNotNull("the tap opened no exam", detail);
        assertEquals(live, detail.getLongExtra("patientId", -1));
    }

    /** Eve's exam of that many images, selected and exported in the format (its row) to the picked folder; its files. */
    private File[] exportEve(int images, int format) throws Exception {
        // A probe and an exam with that many images. The picked folder is under the cache and the
        // custom path is on, so export asks for a folder.
        Exams.makeProbe(app);
        Exams.make(app, "Export", "Eve", "E1", images, false);
        File picked = new File(app.getCacheDir(), "sdcard");
        Uri tree = FolderPicker.install(picked);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTINGS_EXPORT_CUSTOM_PATH", true).commit();
        open();
        check("Export Eve");
        // Export with the exam checked starts the open-tree request, which is answered with the
        // picked tree.
        screen.findViewById(R.id.imgSavedExamExportFile).performClick();
        FolderPicker.answer(screen, tree);
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        // format is the row index in the format list; callers use 0 for JPG, 2 for BMP and 3 for
        // DICOM.
        formats.getListView().performItemClick(null, format, 0);
        formats.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once a new AlertDialog other than the format list is showing, within 20 s;
        // otherwise fail reports the folder's contents.
        assertTrue(Host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d != formats && d.isShowing();
        }, 20_000) || fail(picked));
        // The files go to a folder named from the record code and names joined by underscores,
        // under the app's folder name, one file per image.
        File[] files = new File(picked, app.getString(R.string.folder_name) + "/E1_Export_Eve_").listFiles();
        if (files == null || files.length != images) fail(picked);
        return files;
    }

    /** Two images saved a second apart: each DICOM file holds its own image's time (study, series, content). */
    @Test
    public void exportDicomIntoThePickedFolder() throws Exception {
        File[] files = exportEve(2, 3);   // .dcm
        List<String> times = new ArrayList<>();
        // Tags are read through Exams.dump: the patient name (0010,0010) in DICOM's family^given
        // form, rows (0028,0010) equal to H and columns (0028,0011) equal to W.
        for (File dcm : files) {
            assertTrue(Exams.dump(dcm, "0010,0010").contains("Export^Eve"));
            assertTrue(Exams.dump(dcm, "0028,0010").contains(String.valueOf(Exams.H)));
            assertTrue(Exams.dump(dcm, "0028,0011").contains(String.valueOf(Exams.W)));
            // The bracketed digits of the content time (0008,0033) are pulled out. Study time
            // (0008,0030) and series time (0008,0031) must carry the same value.
            String time = Exams.dump(dcm, "0008,0033").replaceAll("(?s).*\\[(\\d+)\\].*", "$1");
            assertTrue(Exams.dump(dcm, "0008,0030").contains("[" + time + "]"));
            assertTrue(Exams.dump(dcm, "0008,0031").contains("[" + time + "]"));
            times.add(time);
        }
        // Sorted because listFiles gives no fixed order. The two times are one second apart, one
        // per image.
        java.util.Collections.sort(times);
        assertEquals(Arrays.asList("100000", "100001"), times);
    }

    /** BMP: the file has its header, so it decodes, as the image under its caption strip. */
    @Test
    public void exportBmpDecodes() throws Exception {
        // Format row 2 writes BMP; one image gives one file.
        File bmp = exportEve(1, 2)[0];
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(bmp);
        assertNotNull(bmp + " is an image", image);
        assertEquals(Exams.W, image.getWidth());
        // The height adds the caption strip, export_margin in pixels truncated to an int.
        assertEquals(Exams.H + (int) app.getResources().getDimension(R.dimen.export_margin), image.getHeight());
    }

    /**
     * Export as JPG: each image of the exam, saved at its own time, becomes a JPEG with the caption
     * strip above it; the caption holds that image's date and time (the lists begin with the
     * exam's own), the name and the MRN, as SaveImageNInfo draws them.
     */
    @Test
    public void exportJpgWithEachImagesCaption() throws Exception {
        // The captions handed to the drawing, read as the image is exported.
        List<String> captions = java.util.Collections.synchronizedList(new ArrayList<>());
        // saveImageInfo is a private static of CommonUtils. It is swapped for a subclass that
        // records each caption and then draws as usual.
        java.lang.reflect.Field drawer = CommonUtils.class.getDeclaredField("saveImageInfo");
        drawer.setAccessible(true);
        Object given = drawer.get(null);
        drawer.set(null, new SaveImageNInfo() {
            @Override
            public Bitmap saveBitmapAndInfo(Context context, String info, int which, int input, Bitmap image) {
                captions.add(info);
                return super.saveBitmapAndInfo(context, info, which, input, image);
            }
        });
        File[] files;
        try {
            files = exportEve(2, 0);   // .jpg
        } finally {
            // Put back even when the export fails, so later tests draw with the original.
            drawer.set(null, given);
        }

        // One caption per image, in export order: the date and time, the name, then the record
        // code. Each image's time is one second after the previous one.
        assertEquals(Arrays.asList("01/01/2025, 10:00:00,Export Eve ,E1", "01/01/2025, 10:00:01,Export Eve ,E1"), captions);
        int strip = (int) app.getResources().getDimension(R.dimen.export_margin);
        // Each JPEG is the image plus the strip, as in the BMP test.
        for (File jpg : files) {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(jpg);
            assertNotNull(jpg + " is an image", image);
            assertEquals(Exams.W, image.getWidth());
            assertEquals(Exams.H + strip, image.getHeight());
        }
    }
}
