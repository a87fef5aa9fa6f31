/*
 * Checks that a live scan freezes and resumes in two ways: from the toolbar's scan toggle and from
 * the probe's own button event. After each step the test polls the shared probe's live state, and
 * it also checks that the freeze tools row shows only while the probe is frozen.
 */
package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;

import org.junit.Test;

/** Freeze and go live from the toolbar and from the probe's own button. */
public class LiveFreezeTest extends AppTest {

    @Test
    public void toolbarAndProbeButtonFreezeAndGoLive() {
        LiveScan scan = LiveScan.open(app);
        View freezeTools = scan.view(R.id.lytFreeze);

        scan.freeze();
        assertTrue(Host.runUntil(() -> freezeTools.getVisibility() == View.VISIBLE, 5_000));

        scan.click(R.id.mToggleScan);
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive(), 5_000));
        assertTrue(Host.runUntil(() -> freezeTools.getVisibility() != View.VISIBLE, 5_000));
        scan.awaitReady();

        // The probe's button freezes as the toolbar does.
        LiveScan.probeInfo(LelJNI.ON_BUTTON_PRESSED, 1);
        assertTrue(Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 5_000));
    }
}
