/*
 * Covers the live scan's overflow-menu items and the engineering thermal-throttle panel. The
 * channel test confirms the change dialog and waits for a new Wi-Fi channel and a second dialog.
 * It then goes home and reconnects through ConnectionActivity, expecting the depth set earlier
 * back and the restore and reconnect flags cleared. The reconnection test asks twice and counts
 * progress dialogs. The thermal test writes a throttle setting string and reads it back from the
 * probe and from the reopened panel.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.flutter.activities.ConnectionActivity;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Wi-Fi channel change and reconnection from the overflow menu, the disconnect and thermal-throttle dialogs. */
public class ScanMenuTest extends AppTest {

    @Test
    public void wifiChannelChangeAsksThenMovesTheProbeAndTheReconnectRestoresTheScan() {
        LiveScan scan = LiveScan.open(app);
        // Depth after the drag, so that its return after reconnection shows the settings were
        // restored.
        float depth = scan.dragDepthBar();
        int channel = Probe.LelGetWiFiChannel();
        View item = scan.menuItem(R.id.txvChannelChange);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(app.getString(R.string.disconnect_dlg_title1), ((TextView) ask.findViewById(R.id.disconnect_title)).getText().toString());
        // Opening the ask dialog already stops live imaging.
        assertTrue(Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 5_000));
        ask.findViewById(R.id.disconnect_back).performClick();  // "yes"
        assertTrue(Host.runUntil(() -> Probe.LelGetWiFiChannel() != channel, 5_000));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation is a second, separate dialog with its own title.
        assertNotEquals(ask, done);
        assertTrue(done.isShowing());
        assertEquals(app.getString(R.string.disconnect_dlg_title2), ((TextView) done.findViewById(R.id.disconnect_title)).getText().toString());

        // Back home, then the same probe again: its settings are restored, restore mode ends and the scan is live.
        done.findViewById(R.id.disconnect_back).performClick();
        // One-element array so the polling lambda can keep the intent it finds.
        Intent[] home = new Intent[1];
        assertTrue(Host.runUntil(() -> (home[0] = Host.nextStarted(app)) != null, 5_000));
        assertEquals(DeviceConnActivity.class.getName(), home[0].getComponent().getClassName());
        assertTrue(Host.runUntil(() -> scan.screen.isFinishing(), 5_000));
        // Ends the finished scan screen's lifecycle before the connection screen is built.
        scan.controller.pause().stop().destroy();
        LiveScan.connect(app, Robolectric.buildActivity(ConnectionActivity.class).setup());
        assertTrue(Host.runUntil(() -> !Probe.restorePreset, 5_000));
        // The reconnect status parameter reads 0 once the restore is over.
        assertEquals(0f, Probe.LelGetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue()), 0f);
        assertEquals(depth, Probe.getDepth(), 0.001f);
    }

    @Test
    public void reconnectionReconnectsTheKernelInScanAndCanBeAskedAgain() {
        LiveScan scan = LiveScan.open(app);
        for (int i = 0; i < 2; i++) {
            // Counted before each request, so a rise shows that this request brought up the
            // progress.
            long shown = progressShown();
            assertTrue(scan.menuItem(R.id.txvReconnection).performClick());
            // The progress shows while the probe reconnects and goes when it has.
            assertTrue("no reconnection " + i, Host.runUntil(() -> progressShown() > shown, 5_000));
            scan.awaitReady();
            assertTrue(DeviceConnActivity.uniqueProbe.isLive());
        }
    }

    /**
     * Counts only dialogs of exactly class Dialog, so AlertDialogs and other subclasses are
     * excluded.
     */
    private static long progressShown() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == Dialog.class).count();
    }

    @Test
    public void thermalThrottleDialogSetsTheProbeAndShowsAgain() {
        LiveScan scan = LiveScan.open(app);
        scan.click(R.id.engBtnB_SetThermalThrottle);
        EditText b = scan.screen.findViewById(R.id.edtBModeThermalThrottle);
        assertTrue(b.isShown());
        String setting = Probe.LelGetStrArray(CommonId.ParamId.STR_THERMAL_THROTTLE_SETTING.getValue(), 0)[0];
        assertEquals(setting, b.getText().toString());
        // Picks one of the two strings, whichever differs from the current setting, so the write
        // is visible.
        String wanted = setting.equals("40,43,46") ? "41,44,47" : "40,43,46";
        b.setText(wanted);
        scan.click(R.id.btnSetThermalThrottle);
        assertEquals(wanted, Probe.LelGetStrArray(CommonId.ParamId.STR_THERMAL_THROTTLE_SETTING.getValue(), 0)[0]);
        assertFalse(b.isShown());

        scan.click(R.id.engBtnB_SetThermalThrottle);
        // The panel is read by field name because it is a private member of the screen.
        View panel = scan.field("rlyThermalThrottle");
        assertTrue("the dialog does not show again", panel.isShown());
        assertEquals(wanted, ((EditText) panel.findViewById(R.id.edtBModeThermalThrottle)).getText().toString());
    }
}
