package com.bradatra.leltekultrasound.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * The program's start under Robolectric (README: mvn test -Dtest=AppStart). Android's part:
 * create the Application, launch the activity the manifest names as launcher and bring up each
 * activity the app starts. The host's part only: Play counts the module as installed, the device
 * answers Wi-Fi requests, and the Dart side of the Flutter UI makes the calls it would to connect
 * a probe. Each screen shown goes to target/start/NN-Name.png, with start.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String PROBE = "{\"ssid\":\"AB-49CD-01\",\"model\":\"L1\",\"remark\":\"\",\"userId\":0}";

    private final File out = new File("target/start");
    private PrintWriter log;
    private int shots;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        log = new PrintWriter(new FileWriter(new File(out, "start.log")), true);
        Application app = RuntimeEnvironment.getApplication();
        log("Application created: " + app.getClass().getName());
        Host.prepareDevice(app);
        Host.answerNetworkRequests(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        log("launcher: " + launch.getComponent().getClassName());
        Activity screen = show(launch);

        // The splash installs the module, boots the engine and opens the connection screen.
        screen = follow(screen, 30_000);
        DartSide dart = new DartSide(this::log);
        log("platform view: " + dart.embed(0, "view_da_wei_us").getClass().getName());
        dart.call("ultrasound.system", "getLang()", null);
        dart.call("ultrasound.ProbeConnection", "initProbe()", null);
        dart.call("ultrasound.ProbeConnection", "updateProbeModel(String)", PROBE);
        dart.call("ultrasound.ProbeConnection", "connectProbe(String)", PROBE);
        dart.awaitPush(100001L, 10L, 30_000);
        log("connected");

        // At 100 % the app opens the scan screen.
        follow(screen, 30_000);
        Host.runFor(1_000);
        log("done: " + shots + " screens");
        log.close();
    }

    /** Brings up the activities the app starts until none is started for the given time. */
    private Activity follow(Activity current, long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        while (Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, timeoutMs)) {
            current = show(next[0]);
            timeoutMs = 2_000;
        }
        return current;
    }

    private Activity show(Intent intent) throws Exception {
        log("start activity: " + intent.getComponent().getClassName());
        Activity activity = Host.bringUp(intent);
        Host.runFor(500);
        File png = new File(out, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        Host.screenshot(activity, png);
        log("screen: " + png.getPath());
        return activity;
    }

    private void log(String line) {
        System.out.println("[start] " + line);
        log.println(line);
    }
}
