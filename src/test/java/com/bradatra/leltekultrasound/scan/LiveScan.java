package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.bradatra.leltekultrasound.DeviceConnActivity;
import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.flutter.activities.ConnectionActivity;
import com.bradatra.leltekultrasound.flutter.activities.DwSplashActivity;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.host.DartSide;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.viewer.model.Probe;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Brings the live scan screen up the way the app does: the splash opens the connection screen,
 * the Dart side connects a probe, and at 100 % the app starts MainActivity2, which is brought up
 * and runs until the probe is live and a frame has been drawn.
 */
public final class LiveScan {
    static final String PROBE = "{\"ssid\":\"AB-49CD-01\",\"model\":\"L1\",\"remark\":\"\",\"userId\":0}";

    public final ActivityController<MainActivity2> controller;
    public final MainActivity2 screen;
    /** The Dart side that connected the probe. */
    public final DartSide dart;

    private LiveScan(ActivityController<MainActivity2> controller, DartSide dart) {
        this.controller = controller;
        this.screen = controller.get();
        this.dart = dart;
    }

    /** Opens the screen live with the guidance already seen. */
    public static LiveScan open(Application app) {
        return open(app, true);
    }

    public static LiveScan open(Application app, boolean guidanceSeen) {
        // What an earlier test's screen left in Probe's statics; a new process starts without it.
        Probe.isPresetApplyGoing = false;
        Probe.restorePreset = false;
        Probe.restoreSSID = "";
        Probe.AlertTempAndBattery = 0;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(AppConstant.APP_GUIDANCE, guidanceSeen).commit();
        Host.answerNetworkRequests(app);
        return connect(app, connectionScreen(app));
    }

    /** The start: the splash boots the engine and opens the connection screen, which is brought up. */
    public static ActivityController<ConnectionActivity> connectionScreen(Application app) {
        ActivityController<DwSplashActivity> splash = Robolectric.buildActivity(DwSplashActivity.class).setup();
        Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 20_000));
        assertEquals(ConnectionActivity.class.getName(), next[0].getComponent().getClassName());
        splash.pause();
        ActivityController<ConnectionActivity> connection = Robolectric.buildActivity(ConnectionActivity.class, next[0]).setup();
        // Android's part: the splash has finished itself, so it is stopped and destroyed.
        assertTrue(splash.get().isFinishing());
        splash.stop().destroy();
        return connection;
    }

    /** On the connection screen, the Dart side connects the probe; the scan screen it opens is brought up live. */
    public static LiveScan connect(Application app, ActivityController<ConnectionActivity> connection) {
        Intent[] next = new Intent[1];
        DartSide dart = new DartSide(line -> { });
        dart.call("ultrasound.ProbeConnection", "initProbe()", null);
        dart.call("ultrasound.ProbeConnection", "updateProbeModel(String)", PROBE);
        dart.call("ultrasound.ProbeConnection", "connectProbe(String)", PROBE);
        Intent scan = null;
        long end = System.currentTimeMillis() + 30_000;
        while (scan == null && System.currentTimeMillis() < end) {
            assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 30_000));
            if (next[0].getComponent() != null && next[0].getComponent().getClassName().equals(MainActivity2.class.getName())) {
                scan = next[0];
            }
        }
        assertNotNull("the app did not open the scan screen", scan);
        // As Android does: the connection screen pauses, the scan screen comes up, then it stops.
        connection.pause();
        LiveScan live = new LiveScan(Robolectric.buildActivity(MainActivity2.class, scan).setup(), dart);
        connection.stop();
        assertTrue("not live", Host.runUntil(() -> DeviceConnActivity.uniqueProbe.isLive()
                && live.<Object>field("mImageView") != null && live.screen.getCurrBitmapBuffer() != null, 20_000));
        live.awaitReady();
        return live;
    }

    /** Waits, as a user would, until the screen's progress spinner is gone. */
    public void awaitReady() {
        assertTrue("progress still shown", Host.runUntil(() -> {
            Dialog progress = field("progressDialog");
            return progress == null || !progress.isShowing();
        }, 20_000));
    }

    /** The probe reports an info event (battery, temperature, its button) as the kernel does. */
    public static void probeInfo(int event, float aux) {
        try {
            Field f = Probe.class.getDeclaredField("jni");
            f.setAccessible(true);
            Method m = LelJNI.class.getDeclaredMethod("onCallbackInfoJNI", int.class, float.class);
            m.setAccessible(true);
            m.invoke(f.get(null), event, aux);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of the screen (its views are private). */
    @SuppressWarnings("unchecked")
    public <T> T field(String name) {
        try {
            Field f = MainActivity2.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends android.view.View> T view(int id) {
        T v = screen.findViewById(id);
        assertNotNull(v);
        return v;
    }

    public void click(int id) {
        assertTrue(view(id).performClick());
        Host.advance(200);
    }

    /** A finger moves the float panel's seek bar to the given step. */
    public void slidePanel(int progress) {
        android.widget.SeekBar bar = view(R.id.mP_seekbar);
        assertTrue("no float panel", bar.isShown());
        bar.setProgress(progress);
        org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** BODY MARK: the sheet opens and the user taps its first mark. */
    public void pickBodyMark() {
        click(R.id.txvBodyMark);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        androidx.recyclerview.widget.RecyclerView icons = dialog.findViewById(R.id.dialog_bodymark_recyclerview);
        assertTrue(icons.getAdapter().getItemCount() > 0);
        icons.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        icons.layout(0, 0, 800, 600);
        icons.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_dialog_bodymark_iv).performClick();
        Host.runFor(300);
    }

    /** FREEZE: the probe stops. */
    public void freeze() {
        click(R.id.mToggleScan);
        assertTrue("frozen", Host.runUntil(() -> !DeviceConnActivity.uniqueProbe.isLive(), 5_000));
    }

    /** The overflow menu's item. */
    public android.view.View menuItem(int id) {
        click(R.id.imgMenu);
        android.widget.PopupWindow popup = field("popupWindow");
        assertNotNull(popup);
        return popup.getContentView().findViewById(id);
    }

    /** A drag of the depth bar to its other end; returns the depth the probe is then set to. */
    public float dragDepthBar() {
        android.widget.SeekBar depth = view(R.id.depth_seekBar);
        int target = depth.getProgress() == depth.getMax() ? 0 : depth.getMax();
        android.widget.SeekBar.OnSeekBarChangeListener user = org.robolectric.Shadows.shadowOf(depth).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(depth);
        depth.setProgress(target);
        user.onProgressChanged(depth, target, true);
        user.onStopTrackingTouch(depth);
        float wanted = DeviceConnActivity.uniqueProbe.getAllDepth()[target].floatValue();
        assertTrue(Host.runUntil(() -> Probe.getDepth().floatValue() == wanted, 5_000));
        return wanted;
    }

    /** The preset button opens the preset panel, after the notice it may show first; its grid. */
    public static GridView openPresets(MainActivity2 screen) {
        assertTrue(screen.findViewById(R.id.btnSetBP).performClick());
        Host.advance(300);
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert instanceof AlertDialog && alert.isShowing()) {
            ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.advance(200);
        }
        GridView grid = org.robolectric.util.ReflectionHelpers.getField(screen, "gridViewPreset");
        assertNotNull("preset grid not shown", grid);
        return grid;
    }
}
