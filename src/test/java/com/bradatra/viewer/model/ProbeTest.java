package com.bradatra.viewer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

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

/** The probe through Probe and LelJNI, over the kernel's stand-in (issue 4). */
public class ProbeTest extends AppTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void connectsOverWifiScansFollowsDepthAndSwitchesToMAndBack() {
        // the app's start: the splash pairs the app with the kernel's version, then the probe is made
        Robolectric.buildActivity(DwSplashActivity.class).setup();
        assertTrue(Host.runUntil(() -> Host.nextStarted(app) != null, 20_000));
        AppHelper.initProbe(app);
        Probe.setScanListener(record(Probe.ScanListener.class));
        Probe.setSystemListener(record(Probe.SystemListener.class));
        await("onInitialized");
        // as the app answers onInitialized: Wi-Fi, automatic channels
        Probe.ConnectProbe(0, (byte) 1, false, 0, -1, -1, "AB-49CD-01", 0, false);
        await("onConnectionStateChange[1]");
        await("onInitializing[100]");

        Probe.setDepth(2.0f);
        Probe.startScan();
        await("onScanStarted");
        int shallow = skinRows();
        Probe.setDepth(8.0f);
        await("onDepthSet[8.0]");
        int deep = skinRows();
        assertTrue("skin band " + shallow + " rows at 2 cm, " + deep + " at 8 cm", shallow > 2 * deep && deep > 0);

        Probe.switchToMMode();
        await("onModeSwitched[MODE_M]");
        Probe.switchToBMode();
        await("onModeSwitched[MODE_B]");
        Probe.stopScan();
        await("onScanStopped");
        assertEquals(8.0f, Probe.getDepth(), 0.01f);
    }

    /** Rows at the top of the next frame that are bright across the whole width: the skin. */
    private int skinRows() {
        events.removeIf("onNewFrameReady"::equals);
        await("onNewFrameReady");
        Bitmap frame = Bitmap.createBitmap(128, Probe.getImageHeightPx(), Bitmap.Config.ARGB_8888);
        Probe.LelGetDisplayBufferWithZoomJNI(frame);
        int rows = 0;
        for (int y = 0; y < frame.getHeight(); y++, rows++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((frame.getPixel(x, y) & 0xFF) < 250) return rows;
            }
        }
        return rows;
    }

    private void await(String event) {
        assertTrue("no " + event + " in " + events, Host.runUntil(() -> events.contains(event), 10_000));
    }

    @SuppressWarnings("unchecked")
    private <T> T record(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getName().equals("equals")) return p == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("toString")) return type.getSimpleName();
            events.add(m.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
            return null;
        });
    }
}
