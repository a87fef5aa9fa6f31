package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.flutter.activities.DwSplashActivity;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.DartSide;
import com.bradatra.leltekultrasound.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Flutter path's scan screen (DwMainActivity2, which is MainActivity2) and what hangs on it. */
public class ScanScreenTest extends AppTest {
    static final String PROBE = "{\"ssid\":\"AB-49CD-01\",\"model\":\"L1\",\"remark\":\"\",\"userId\":0}";

    /** The start as the README's: splash, connection screen, the Dart side's connectProbe, the scan screen at 100 %. */
    static MainActivity2 openScanScreen(Application app, DartSide[] dartOut) throws Exception {
        Robolectric.buildActivity(DwSplashActivity.class).setup();
        Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 20_000));
        Host.bringUp(next[0]);
        Host.answerNetworkRequests(app);
        DartSide dart = new DartSide(s -> { });
        dart.call("ultrasound.ProbeConnection", "initProbe()", null);
        dart.call("ultrasound.ProbeConnection", "updateProbeModel(String)", PROBE);
        dart.call("ultrasound.ProbeConnection", "connectProbe(String)", PROBE);
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 30_000));
        assertEquals(MainActivity2.class.getName(), next[0].getComponent().getClassName());
        MainActivity2 scan = (MainActivity2) Host.bringUp(next[0]);
        if (dartOut != null) dartOut[0] = dart;
        return scan;
    }

    @Test
    public void connectProbeOpensTheLiveScanScreen() throws Exception {
        MainActivity2 scan = openScanScreen(app, null);
        assertTrue(Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive() && scan.getCurrBitmapBuffer() != null, 10_000));
        assertNotNull(scan.mMainActivityAssistant);
    }

    @Test
    public void theAiSdkRefusesItsLicence() throws Exception {
        DartSide[] dart = new DartSide[1];
        openScanScreen(app, dart);
        com.symetec.us.plugins.Usdawei.RespondedArgs sn = dart[0].awaitPush(9999999997L, 2L, 5_000);
        com.symetec.us.plugins.Usdawei.RespondedArgs init = dart[0].call("ultrasound.UnAi", "initialize(String)",
                "{\"license\":\"licence\",\"ultraSn\":\"" + sn.getArgs() + "\"}");
        assertEquals(0L, (long) init.getCode());
        assertEquals("[]", dart[0].call("ultrasound.UnAi", "getValidModules()", null).getArgs());
    }
}
