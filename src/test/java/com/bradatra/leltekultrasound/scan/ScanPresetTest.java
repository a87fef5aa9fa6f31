/*
 * Adds a scan preset through the live screen's preset panel and checks three things. The probe's
 * preset count must rise by one, the new name must appear in the preset grid, and picking it must
 * set the screen's preset label to that name.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A preset added under a new name goes into the probe's preset DB, shows in the list and applies. */
public class ScanPresetTest extends AppTest {

    /**
     * Finds a grid entry by its shown text. Each item view is built fresh from the adapter and its
     * grid_item_text label is compared; the result is -1 when nothing matches, including an empty
     * adapter.
     */
    private static int indexOf(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView t = grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_text);
            if (name.equals(t.getText().toString())) return i;
        }
        return -1;
    }

    @Test
    public void addedPresetIsListedAndApplied() {
        LiveScan scan = LiveScan.open(app);
        int before = DeviceConnActivity.uniqueProbe.getPresetCount();
        // The suffix, 0 to 999 from nanoTime, makes the name unlikely to match an existing preset,
        // so the count check sees a real addition.
        String name = "My abdomen " + System.nanoTime() % 1000;
        GridView grid = LiveScan.openPresets(scan.screen);
        grid.getRootView().findViewById(R.id.imgPresetAdd).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the add finish on the host before the count and the list are read.
        Host.runFor(300);

        assertEquals(before + 1, DeviceConnActivity.uniqueProbe.getPresetCount());
        GridView shown = scan.field("gridViewPreset");
        int at = indexOf(shown, name);
        assertTrue("new preset not in the list", at >= 0);
        // Clicks the entry as a user would, passing its own view, position and id to the grid's
        // item listener.
        shown.performItemClick(shown.getAdapter().getView(at, null, shown), at, shown.getAdapter().getItemId(at));
        assertTrue(Host.runUntil(() -> scan.<TextView>view(R.id.txvXPreset).getText().toString().equals(name), 10_000));
    }
}
