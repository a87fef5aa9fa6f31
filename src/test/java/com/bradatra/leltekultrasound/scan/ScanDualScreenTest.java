/*
 * Tests the dual-screen feature of a frozen scan, which reads and writes under
 * Documents/Ultrasound on external storage. The import test lays out a shown image, its raw copy
 * and a JSON parameter file in a patient folder. It opens the file browser from the left pane and
 * grants folder access through FolderPicker. It then picks the image and checks that the left pane
 * shows the raw copy once the scan screen resumes. The export test checks that exporting the right
 * image writes the three matching files, and the cine test checks each raw frame's byte size
 * against its JPEG.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradatra.leltekultrasound.BrowseFileActivity;
import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.saved.FolderPicker;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;

/** The scan screen's dual screen: import into the left pane, export of the right image, raw cine export. */
public class ScanDualScreenTest extends AppTest {
    /**
     * Kept so the import test can pause, stop, restart and resume the scan screen around the
     * browser, in the order the system would.
     */
    private ActivityController<MainActivity2> scanScreen;

    /** LiveScan's start, keeping the scan screen's lifecycle to hand; then a freeze. */
    private MainActivity2 frozenScan() throws Exception {
        LiveScan live = LiveScan.open(app);
        scanScreen = live.controller;
        // Gives the live image time to produce frames before the freeze, then lets the freeze
        // settle.
        Host.runFor(1_500);
        live.freeze();
        Host.runFor(500);
        return live.screen;
    }

    private static File appFolder() {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS), "Ultrasound");
    }

    private static void jpeg(Bitmap bitmap, File file) throws Exception {
        // Creates the patient and subfolder directories on demand; quality 100 keeps the JPEG
        // close to the source.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * Several dialogs may be shown at once, so the one wanted is matched by its positive button's
     * text; null if none matches.
     */
    private static AlertDialog shownDialogWithButton(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView b = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null && text.contentEquals(b.getText())) return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Builds each row through the adapter, because the list is never laid out, and fails with the
     * missing name when no row matches.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.ItemName)).getText())) return i;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void dualScreenImportsASavedImageIntoTheLeftPane() throws Exception {
        // A saved dual-screen image as the export writes it: the shown picture, the raw image
        // and its parameters, under the patient's folder.
        Bitmap saved = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.rgb(200, 40, 40));
        File patient = new File(appFolder(), "P7_Doe_Jane_");
        // The shown and raw copies share one file name; the left pane loads the raw one.
        jpeg(saved, new File(patient, "DualScreenImportImage/P7_Doe_Jane__20240102_030405.jpg"));
        jpeg(saved, new File(patient, "DualScreenImportImageRaw/P7_Doe_Jane__20240102_030405.jpg"));
        // Prepares the system folder picker with the storage root, so the later answer can resolve
        // the tree URI.
        FolderPicker.install(Environment.getExternalStorageDirectory());

        MainActivity2 scan = frozenScan();
        // ProbeType must match the connected probe, and width and height match the 96 by 64
        // bitmap.
        JSONArray params = new JSONArray()
                .put(new JSONObject().put("tag", "ProbeType").put("value", Probe.getProbeType() + ""))
                .put(new JSONObject().put("tag", "Depth").put("value", "6.0"))
                .put(new JSONObject().put("tag", "WidthPx").put("value", "96"))
                .put(new JSONObject().put("tag", "HeightPx").put("value", "64"));
        File json = new File(patient, "DualScreenImportImageData/P7_Doe_Jane__20240102_030405.json");
        json.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(json)) {
            w.write(params.toString());
        }

        // Turns on B mode's dual screen, which shows the left pane.
        scan.findViewById(R.id.imgBtnDual_B).performClick();
        Host.runFor(300);
        View left = scan.findViewById(R.id.frmBladderImage1);
        assertEquals(View.VISIBLE, left.getVisibility());
        // The hide button folds the left pane away and back.
        scan.findViewById(R.id.imgHideDual).performClick();
        assertEquals(View.GONE, left.getVisibility());
        scan.findViewById(R.id.imgHideDual).performClick();
        assertEquals(View.VISIBLE, left.getVisibility());

        View importButton = scan.findViewById(R.id.imgLeftImport);
        assertEquals(View.VISIBLE, importButton.getVisibility());
        importButton.performClick();
        Intent browseIntent = Host.nextStarted(app);
        assertEquals(BrowseFileActivity.class.getName(), browseIntent.getComponent().getClassName());
        assertTrue(browseIntent.getBooleanExtra("NormalDualScreen", false));
        // Mirrors the system's order: the scan screen pauses, the browser is created, then the
        // scan screen stops.
        scanScreen.pause();
        ActivityController<BrowseFileActivity> browseScreen = Robolectric.buildActivity(BrowseFileActivity.class, browseIntent).setup();
        BrowseFileActivity browse = browseScreen.get();
        scanScreen.stop();

        // The browser asks for the app's folder; the system picker hands it over.
        AlertDialog ask = shownDialogWithButton(browse.getString(R.string.import_permission_alert_next));
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        // A tree URI for Documents/Ultrasound on primary storage, matching appFolder.
        FolderPicker.answer(browse, DocumentsContract.buildTreeDocumentUri(FolderPicker.AUTHORITY,
                "primary:" + Environment.DIRECTORY_DOCUMENTS + "/Ultrasound"));
        Host.runFor(200);

        ListView list = browse.findViewById(R.id.lvBrowseList);
        // Opens the patient folder, then presses the image row's browse button, which sends the
        // choice back and finishes the browser.
        list.performItemClick(null, row(list, "P7_Doe_Jane_"), 0);
        Host.runFor(200);
        View image = list.getAdapter().getView(row(list, "P7_Doe_Jane__20240102_030405.jpg"), null, list);
        image.findViewById(R.id.ItemBrowse).performClick();
        assertTrue(browse.isFinishing());

        // Returning to the scan follows the system order: browser paused, scan restarted and
        // resumed, browser stopped and destroyed.
        browseScreen.pause();
        scanScreen.restart().resume();
        browseScreen.stop().destroy();
        Host.runFor(500);

        Bitmap shown = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.image_view_bladder1)).getDrawable()).getBitmap();
        // The pane must hold the raw copy, compared pixel by pixel with the file decoded again.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(new File(patient, "DualScreenImportImageRaw/P7_Doe_Jane__20240102_030405.jpg").getPath())));
        assertEquals(View.VISIBLE, left.getVisibility());
        // Importing leaves the scan frozen.
        assertTrue(!DeviceConnActivity.uniqueProbe.isLive());
    }

    @Test
    public void rightExportWritesTheShownImageItsRawImageAndParameters() throws Exception {
        MainActivity2 scan = frozenScan();
        scan.findViewById(R.id.imgBtnDual_B).performClick();
        Host.runFor(300);
        View export = scan.findViewById(R.id.imgRightExport);
        assertEquals(View.VISIBLE, export.getVisibility());
        export.performClick();
        Host.runFor(300);

        // A patient folder is one that holds a DualScreenImportImage subfolder; the export must
        // have made exactly one.
        File[] patients = appFolder().listFiles((d, n) -> new File(d, n + "/DualScreenImportImage").isDirectory());
        assertEquals(1, patients.length);
        String[] shown = new File(patients[0], "DualScreenImportImage").list();
        assertEquals(1, shown.length);
        // The file name without its extension is the id shared by the shown JPEG, the raw JPEG and
        // the JSON file.
        String id = shown[0].replace(".jpg", "");
        Bitmap raw = BitmapFactory.decodeFile(new File(patients[0], "DualScreenImportImageRaw/" + id + ".jpg").getPath());
        // The raw image is as tall as the probe's zoomed display buffer.
        assertEquals(DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(), raw.getHeight());
        JSONArray params = new JSONArray(new String(Files.readAllBytes(
                new File(patients[0], "DualScreenImportImageData/" + id + ".json").toPath())));
        assertEquals("ProbeType", params.getJSONObject(0).get("tag"));
        assertEquals(Probe.getProbeType() + "", params.getJSONObject(0).get("value"));
        // The buttons taken out of the picture come back.
        assertEquals(View.VISIBLE, export.getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.imgHideDual).getVisibility());
    }

    @Test
    public void cineRawExportWritesEachVideoFrameRaw() throws Exception {
        MainActivity2 scan = frozenScan();
        // Turns on raw cine export before the video dialog is opened.
        scan.findViewById(R.id.engBtnB_exportCineRaw).performClick();
        scan.findViewById(R.id.txvVideo).performClick();
        Host.runFor(200);
        SeekBar loops = scan.findViewById(R.id.seekBarLoops);
        // Two below the slider's maximum, but never below 0.
        loops.setProgress(Math.max(0, loops.getMax() - 2));
        scan.findViewById(R.id.video_confirm).performClick();
        // One-element array so the polling lambda can hand out the folder it finds.
        File[] patients = {null};
        assertTrue(Host.runUntil(() -> {
            // Polls until exactly one patient folder holds a RawImagesForResearch_ folder; the
            // assignment stores that folder and yields true.
            File[] p = appFolder().listFiles((d, n) -> new File(d, n).list((f, m) -> m.startsWith("RawImagesForResearch_")).length > 0);
            return p != null && p.length == 1 && (patients[0] = p[0]) != null;
        }, 10_000));
        // Extra time so that frames still being written are finished before they are listed.
        Host.runFor(1_000);
        File[] folders = patients[0].listFiles((d, n) -> n.startsWith("RawImagesForResearch_"));
        assertEquals(1, folders.length);
        File[] frames = folders[0].listFiles((d, n) -> n.endsWith(".jpg"));
        assertTrue(frames.length >= 1);
        for (File frame : frames) {
            Bitmap jpg = BitmapFactory.decodeFile(frame.getPath());
            File raw = new File(frame.getPath().replace(".jpg", ".raw"));
            // Each .raw file holds one byte per pixel, so a 640 by 480 frame must be 307200 bytes
            // long; the long cast keeps the product from overflowing.
            assertEquals((long) jpg.getWidth() * jpg.getHeight(), raw.length());
        }
    }
}
