/*
 * Drives the connection screen's host code under Robolectric from a simulated Dart side that
 * speaks over the Pigeon channel. Each test opens the screen through LiveScan.connectionScreen and
 * builds a DartSide on the engine the app cached. It then makes calls on channels such as
 * ultrasound.ProbeConnection and checks the reply codes and args, the type 100001 pushes the host
 * sends back, the static Probe state and the next activity the app starts. openConnectionScreen
 * has to run before any DartSide is built, because DartSide's constructor throws when no engine is
 * cached.
 */
package com.bradatra.leltekultrasound.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UserSettingsVoiceCommandActivity;
import com.bradatra.leltekultrasound.flutter.activities.ConnectionActivity;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.DartSide;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.scan.LiveScan;
import com.bradatra.viewer.model.Probe;
import com.symetec.us.plugins.Usdawei;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The Flutter UI's connection screen: the Dart side's calls over the real Pigeon channel. */
public class ConnectionScreenTest extends AppTest {
    /**
     * The probe JSON that connectProbe receives; its ssid is the value Probe.rSSID is expected to
     * hold after a Wi-Fi connect.
     */
    static final String PROBE = "{\"ssid\":\"AB-49CD-01\",\"model\":\"L1\",\"remark\":\"\",\"userId\":0}";
    static final String CONN = "ultrasound.ProbeConnection";
    /**
     * Kept so that tests can reach the activity and drive its lifecycle (pause, stop, restart).
     */
    private ActivityController<ConnectionActivity> screen;
    private DartSide dart;

    /** The start (LiveScan's); the Dart side talks to the engine the splash cached. */
    private void openConnectionScreen() {
        // Must come first: it caches the Flutter engine that the DartSide constructor looks up.
        screen = LiveScan.connectionScreen(app);
        // Log lines are dropped here, unlike in AppStart, which writes them to a file.
        dart = new DartSide(line -> { });
    }

    /**
     * initProbe has to answer code 1, and connectProbe answers with no RespondedArgs at all. The
     * method then waits up to 20 s for the type 100001 push with action 10, which these tests
     * treat as the end of a connect. Tests that connect over Wi-Fi call Host.answerNetworkRequests
     * before this.
     */
    private void connect() {
        assertEquals(1L, (long) dart.call(CONN, "initProbe()", null).getCode());
        assertNull(dart.call(CONN, "connectProbe(String)", PROBE));
        dart.awaitPush(100001L, 10L, 20_000);
    }

    /**
     * Holds the synchronized list's lock while iterating, because pushes are added from the
     * channel handler. Each entry is action:args; for example action 0 with args 5 gives "0:5",
     * and action 10 with empty args gives "10:".
     */
    private List<String> progress() {
        List<String> out = new ArrayList<>();
        synchronized (dart.pushes) {
            for (Usdawei.RespondedArgs a : dart.pushes) {
                if (a.getType() == 100001L) out.add(a.getAction() + ":" + a.getArgs());
            }
        }
        return out;
    }

    @Test
    public void dartConnectsAWifiProbeThenTheScanScreenOpens() {
        openConnectionScreen();
        assertEquals(1L, (long) dart.call(CONN, "initProbe()", null).getCode());
        assertEquals(0L, (long) dart.call(CONN, "checkIfUsb()", null).getCode());
        Host.answerNetworkRequests(app);
        connect();
        // The progress steps are pushed in order, from 5 to 80, and are followed by action 10.
        assertEquals(List.of("0:5", "0:20", "0:40", "0:60", "0:80", "10:"), progress());
        assertEquals("AB-49CD-01", Probe.rSSID);
        // A successful connect starts the scan activity.
        Intent scan = Host.nextStarted(app);
        assertEquals(MainActivity2.class.getName(), scan.getComponent().getClassName());
    }

    /** The phone takes longer than a few tens of milliseconds to hand over the Wi-Fi network. */
    @Test
    public void aWifiNetworkThatComesUpSlowlyStillConnects() {
        openConnectionScreen();
        assertEquals(1L, (long) dart.call(CONN, "initProbe()", null).getCode());
        // The network is answered one second later on another thread, so connectProbe has to wait
        // for the network rather than find it ready.
        CompletableFuture.runAsync(() -> Host.answerNetworkRequests(app), CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
        assertNull(dart.call(CONN, "connectProbe(String)", PROBE));
        dart.awaitPush(100001L, 10L, 20_000);
        assertEquals("AB-49CD-01", Probe.rSSID);
    }

    /** The Dart side embeds the scan view; the app's factory inflates it into the Flutter view. */
    @Test
    public void dartEmbedsTheScanView() {
        openConnectionScreen();
        // View id 0 of the type the app's factory registers.
        View view = dart.embed(0, "view_da_wei_us");
        assertNotNull(view.findViewById(R.id.image_view));
        // The embedded view is attached directly under the activity's flutter_id view.
        assertSame(screen.get().findViewById(R.id.flutter_id), view.getParent());
    }

    @Test
    public void wifiSettingsFromDartReachTheProbe() {
        openConnectionScreen();
        // The password is looked up by the probe's ssid.
        Usdawei.RespondedArgs pw = dart.call("ultrasound.LelJNI", "getPassword(String)", "AB-49CD-01");
        assertEquals("10-DC94-BA-standin", pw.getArgs());

        String wifi = "{\"wifi24G\":3,\"wifi5G\":2,\"autoSetGoodChannel\":false}";
        assertEquals(1L, (long) dart.call("ultrasound.LelJNI", "setLelProbeWifiInfo()", wifi).getCode());
        // The wifi24G value 3 from the JSON ends up in the default shared preferences.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("LEL_SYS_SETTING_CHANNEL", 0));
        // The stored settings come back as the same JSON string that was set.
        assertEquals(wifi, dart.call("ultrasound.LelJNI", "getLelProbeWifiInfo()", null).getArgs());
        String channel = "{\"autoSetGoodChannel\":0,\"switchTo5GHz\":-1,\"enable5GHzSwitchPrompt\":-1}";
        assertEquals(1L, (long) dart.call(CONN, "setWifiChannel()", channel).getCode());

        // The network is answered only after the settings are stored, so the connect below runs
        // with them.
        Host.answerNetworkRequests(app);
        connect();
        // the stored 2.4 GHz choice (index 3 of the channel list) is the channel the probe takes
        assertEquals(Probe.sysSettingChannelList[3], Probe.LelGetWiFiChannel());
    }

    @Test
    public void systemCallsAnswerLanguageCameraFinishAndExit() throws Exception {
        openConnectionScreen();
        Host.answerNetworkRequests(app);
        connect();
        String sys = "ultrasound.system";
        // With no SETTINGS_LANGUAGE stored, getLang answers code 0; once it is stored, getLang
        // answers 1 with the value.
        assertEquals(0L, (long) dart.call(sys, "getLang()", null).getCode());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SETTINGS_LANGUAGE", "zh_TW").commit();
        Usdawei.RespondedArgs lang = dart.call(sys, "getLang()", null);
        assertEquals("zh_TW", lang.getArgs());
        assertEquals(1L, (long) lang.getCode());

        // With neither the camera feature nor any camera registered, hasCamera answers 0; after
        // both are added it answers 1.
        assertEquals(0L, (long) dart.call(sys, "hasCamera()", null).getCode());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(1L, (long) dart.call(sys, "hasCamera()", null).getCode());

        // finish() answers 1 and leaves the connection activity finishing.
        assertEquals(1L, (long) dart.call(sys, "finish()", null).getCode());
        assertTrue(screen.get().isFinishing());

        // exit(): the probe is released, then the process ends
        Host.exitTrapped(() -> {
            // exit() runs inside Host.exitTrapped, and runFor(300) lets the work it posts run so
            // that the probe's kernel is released.
            dart.call(sys, "exit()", null);
            Host.runFor(300);
        });
        assertTrue(Probe.checkKernelIsNull());
    }

    @Test
    public void anOlderProbeFpgaIsUpdatedOnlyWithEnoughBattery() {
        openConnectionScreen();
        Host.answerNetworkRequests(app);
        // System properties are JVM-wide, so the finally block clears them to keep them out of
        // later tests.
        System.setProperty("standin.probe.fpgaRev", "0x0100");
        System.setProperty("standin.probe.battery", "10");
        try {
            assertEquals(1L, (long) dart.call(CONN, "initProbe()", null).getCode());
            assertNull(dart.call(CONN, "connectProbe(String)", PROBE));
            // At battery 10 the connect ends with a push of action 2 carrying "Low Voltage",
            // followed by a type 9999999998 action 0 push.
            assertEquals("Low Voltage", dart.awaitPush(100001L, 2L, 10_000).getArgs());
            dart.awaitPush(9999999998L, 0L, 5_000);

            // The second attempt, at battery 80, is expected to push action 20 with description
            // "100,203" and then action 21, after which the kernel is null.
            System.setProperty("standin.probe.battery", "80");
            assertNull(dart.call(CONN, "connectProbe(String)", PROBE));
            assertEquals("100,203", dart.awaitPush(100001L, 20L, 10_000).getDescription());
            dart.awaitPush(100001L, 21L, 10_000);
            assertTrue(Probe.checkKernelIsNull());
        } finally {
            System.clearProperty("standin.probe.fpgaRev");
            System.clearProperty("standin.probe.battery");
        }
    }

    @Test
    public void comingBackToTheConnectionScreenResetsTheProbe() {
        openConnectionScreen();
        Host.answerNetworkRequests(app);
        connect();
        assertFalse(Probe.checkKernelIsNull());
        // Brings the activity back to resumed, which is expected to push type 9999999998 actions 2
        // and 3 and to release the probe's kernel.
        screen.pause().stop().restart().start().resume();
        dart.awaitPush(9999999998L, 2L, 5_000);
        dart.awaitPush(9999999998L, 3L, 5_000);
        assertTrue(Probe.checkKernelIsNull());
    }

    @Test
    public void aScreenRestoredAfterProcessDeathGoesAway() {
        // a new process restored straight into a legacy screen
        assertTrue(Robolectric.buildActivity(UserSettingsVoiceCommandActivity.class).create().get().isFinishing());
        // Once the connection screen has been opened, the legacy screen is no longer finished on
        // create.
        openConnectionScreen();
        assertFalse(Robolectric.buildActivity(UserSettingsVoiceCommandActivity.class).create().get().isFinishing());
    }

    @Test
    public void aUsbProbePluggedInIsGrantedThenDartConnectsItAndUnpluggingIsReported() {
        openConnectionScreen();
        // Plugging in and granting the device pushes action 11 before Dart makes any call, which
        // is why progress below starts with "11:".
        UsbDevice probe = Host.plugUsbProbe(app);
        Host.allowUsb(app, probe);
        dart.awaitPush(100001L, 11L, 5_000);

        assertEquals(1L, (long) dart.call(CONN, "checkIfUsb()", null).getCode());
        assertNull(dart.call(CONN, "connectProbeUsb(int)", null));
        dart.awaitPush(100001L, 10L, 20_000);
        assertEquals(List.of("11:", "0:5", "0:20", "0:40", "0:60", "0:80", "10:"), progress());
        // A USB connect sets rSSID to "USB Connection" instead of an ssid.
        assertEquals("USB Connection", Probe.rSSID);
        assertEquals(MainActivity2.class.getName(), Host.nextStarted(app).getComponent().getClassName());

        // The detach broadcast carries the same UsbDevice; it leads to an action 2 push, and
        // checkIfUsb goes back to 0.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, probe));
        dart.awaitPush(100001L, 2L, 5_000);
        assertEquals(0L, (long) dart.call(CONN, "checkIfUsb()", null).getCode());
    }
}
