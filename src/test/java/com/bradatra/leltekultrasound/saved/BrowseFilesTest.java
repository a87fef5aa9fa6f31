package com.bradatra.leltekultrasound.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatra.leltekultrasound.ApplicationInitializer;
import com.bradatra.leltekultrasound.BrowseFileActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The exported files in the app's folder, reached through the folder picker, one opened in a viewer. */
public class BrowseFilesTest extends AppTest {

    private static List<String> names(BrowseFileActivity screen) {
        ListView lv = screen.findViewById(R.id.lvBrowseList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.ItemName)).getText().toString());
        }
        return out;
    }

    private static void tapRow(BrowseFileActivity screen, String name) {
        ListView lv = screen.findViewById(R.id.lvBrowseList);
        int i = names(screen).indexOf(name);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        Host.runFor(300);
    }

    /** The showing dialog of this kind: its positive button is tapped. */
    private static void ok(Class<? extends android.app.Dialog> kind) {
        android.app.Dialog shown = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (kind.isInstance(d) && d.isShowing()) shown = d;
        assertTrue("no " + kind.getSimpleName() + " showing", shown != null);
        if (shown instanceof AlertDialog) ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
    }

    private static long permissionDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    /** A hardware key pressed and released on the screen; whether the screen took the press. */
    private static boolean key(BrowseFileActivity screen, int code) {
        boolean taken = screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return taken;
    }

    /** The folder-permission dialog is showing; "next" opens the system folder picker. */
    private static void next() {
        ok(AlertDialog.class);
    }

    @Test
    public void listExportedFilesAndOpenOneInAViewer() throws Exception {
        ApplicationInitializer.isAppRestarted = false;
        // The storage permission the screen asks for was allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // What the scan screen's export (ScreenSplitHelper.exportBrowsePic) leaves in shared storage.
        File exam = new File(CommonUtils.getLelStoragePath(), app.getString(R.string.folder_name) + "/B1_Brown_Bo_");
        File images = new File(exam, "ImportImage");
        images.mkdirs();
        Exams.writeJpeg(new File(images, "B1_Brown_Bo__20250101_100000.jpg"), Color.GRAY);
        new File(exam, "ImportImageData").mkdirs();

        File storage = Environment.getExternalStorageDirectory();
        Uri wholeStorage = FolderPicker.install(storage);
        Uri appFolder = DocumentsContract.buildTreeDocumentUri(FolderPicker.AUTHORITY,
                "primary:" + Environment.DIRECTORY_DOCUMENTS + "/" + app.getString(R.string.folder_name));

        BrowseFileActivity screen = Robolectric.buildActivity(BrowseFileActivity.class).setup().get();
        // The notice of where exported files are kept, over the permission dialog.
        ok(androidx.appcompat.app.AlertDialog.class);
        // A folder other than the app's is refused: the permission dialog comes back.
        next();
        FolderPicker.answer(screen, wholeStorage);
        Host.runFor(100);
        next();
        FolderPicker.answer(screen, appFolder);
        Host.runFor(200);
        assertEquals(List.of("B1_Brown_Bo_"), names(screen));

        // The exam's folder opens on its images; a tap previews one, a tap on the preview opens it.
        tapRow(screen, "B1_Brown_Bo_");
        assertEquals(List.of("B1_Brown_Bo__20250101_100000.jpg"), names(screen));
        tapRow(screen, "B1_Brown_Bo__20250101_100000.jpg");
        View preview = screen.findViewById(R.id.browse_fl_photoframe);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.browse_fl_cover).getVisibility());
        preview.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertTrue(view.getData().toString(), view.getData().toString().endsWith(
                Uri.encode("ImportImage/B1_Brown_Bo__20250101_100000.jpg")));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // The volume keys are left to the system; back closes the preview (a tap on it as it
        // closes opens nothing), then goes up to the root folder.
        assertFalse(key(screen, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(screen).clearNextStartedActivities();
        key(screen, KeyEvent.KEYCODE_BACK);
        preview.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        Host.runFor(300);
        assertEquals(View.GONE, screen.findViewById(R.id.browse_fl_cover).getVisibility());
        key(screen, KeyEvent.KEYCODE_BACK);
        assertEquals(List.of("B1_Brown_Bo_"), names(screen));
        assertFalse(screen.isFinishing());

        // The next time, the kept grant opens the folder with no dialog.
        long asked = permissionDialogs();
        BrowseFileActivity again = Robolectric.buildActivity(BrowseFileActivity.class).setup().get();
        assertEquals(List.of("B1_Brown_Bo_"), names(again));
        assertEquals(asked, permissionDialogs());

        // Once the folder is moved away, the screen says it can't be reached; last page then does
        // nothing and back leaves.
        File folder = exam.getParentFile();
        assertTrue(folder.renameTo(new File(folder.getPath() + "-moved")));
        BrowseFileActivity gone = Robolectric.buildActivity(BrowseFileActivity.class).setup().get();
        ok(AlertDialog.class);
        gone.findViewById(R.id.imageBrowseLastPage).performClick();
        key(gone, KeyEvent.KEYCODE_BACK);
        assertTrue(gone.isFinishing());
    }
}
