/*
 * Runs the probe API end to end on the host. The splash screen starts first; then the probe is
 * initialised, connected over Wi-Fi, scanned, given a depth, switched to M mode and back, and
 * stopped. Proxy listeners record every callback as a string in a shared list, and each step waits
 * for its event there before the next call.
 */
package com.bradatra.viewer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradatra.leltekultrasound.flutter.activities.DwSplashActivity;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The probe through Probe and LelJNI, over the kernel's stand-in. */
public class ProbeTest extends AppTest {
    /**
     * Synchronized because callbacks may arrive off the test thread while await reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void connectsOverWifiScansSetsDepthAndSwitchesToMAndBack() {
        // the app's start: the splash pairs the app with the kernel's version, then the probe is made
        Robolectric.buildActivity(DwSplashActivity.class).setup();
        // The splash moving on to its next activity marks its pairing as done, so the probe can be
        // made.
        assertTrue(Host.runUntil(() -> Host.nextStarted(app) != null, 20_000));
        AppHelper.initProbe(app);
        Probe.setScanListener(record(Probe.ScanListener.class));
        Probe.setSystemListener(record(Probe.SystemListener.class));
        await("onInitialized");
        // as the app answers onInitialized: Wi-Fi, automatic channels
        Probe.ConnectProbe(0, (byte) 1, false, 0, -1, -1, "AB-49CD-01", 0, false);
        await("onConnectionStateChange[1]");
        await("onInitializing[100]");

        Probe.startScan();
        await("onScanStarted");
        Probe.setDepth(8.0f);
        await("onDepthSet[8.0]");

        Probe.switchToMMode();
        await("onModeSwitched[MODE_M]");
        Probe.switchToBMode();
        await("onModeSwitched[MODE_B]");
        Probe.stopScan();
        await("onScanStopped");
        // The depth set earlier must survive the switch to M, the switch back and the stop.
        assertEquals(8.0f, Probe.getDepth(), 0.01f);
    }

    private void await(String event) {
        assertTrue("no " + event + " in " + events, Host.runUntil(() -> events.contains(event), 10_000));
    }

    @SuppressWarnings("unchecked")
    private <T> T record(Class<T> type) {
        // Each interface method adds its name plus its arguments, so onDepthSet with 8.0f is
        // recorded as onDepthSet[8.0]. Object's equals, hashCode and toString are answered
        // directly, so they never land in the list.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getName().equals("equals")) return p == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("toString")) return type.getSimpleName();
            events.add(m.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
            return null;
        });
    }
}
