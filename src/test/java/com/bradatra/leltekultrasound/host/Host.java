package com.bradatra.leltekultrasound.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's and the store's part for the app under Robolectric, and nothing of the
 * app's: the Play module counts as installed, the keystore holds keys, Bluetooth and Wi-Fi are
 * on, a requested Wi-Fi network becomes available, started activities are brought up.
 */
public final class Host {
    private static final Set<ConnectivityManager.NetworkCallback> ANSWERED = new HashSet<>();
    private static Thread radio;

    private Host() {
    }

    public static void prepareDevice(Application app) {
        DeviceKeyStore.install();
        // Play: the dynamicfeature split is installed with the app.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.splitNames = new String[]{"dynamicfeature"};
        info.applicationInfo.splitNames = info.splitNames;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) shadowOf(adapter).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    }

    /** Releases what a process keeps between screens: the probe's kernel session and the database. */
    public static void endProcess() {
        synchronized (Host.class) {
            if (radio != null) radio.interrupt();
            radio = null;
        }
        if (com.bradatra.leltekultrasound.DeviceConnActivity.uniqueProbe != null) {
            com.bradatra.viewer.model.Probe.terminateAll();
        }
        com.bradatra.leltekultrasound.DeviceConnActivity.uniqueProbe = null;
        com.bradatra.leltekultrasound.flutter.ProbeInfo.INSTANCE.setUniqueProbe(null);
        try {
            java.lang.reflect.Field db = com.bradatra.leltekultrasound.model.SqliteHelper.class.getDeclaredField("sInstance");
            db.setAccessible(true);
            db.set(null, null);
            // FileProvider keeps the roots of the first test's storage folders.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            synchronized (roots.get(null)) {
                ((java.util.Map<?, ?>) roots.get(null)).clear();
            }
            // The local broadcasts reach the receivers of the test's screens, and the capture
            // service keeps the test's screen capture.
            java.lang.reflect.Field local = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            local.setAccessible(true);
            local.set(null, null);
            com.bradatra.leltekultrasound.CaptureScreenService.mMediaProjection = null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Wi-Fi network answers each network request the app makes, as the phone's radio would. */
    public static synchronized void answerNetworkRequests(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(101);
        Thread radio = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                    if (ANSWERED.add(cb)) cb.onAvailable(wifi);
                }
                DartSide.sleep(5);
            }
        }, "device-wifi");
        radio.setDaemon(true);
        radio.start();
        Host.radio = radio;
    }

    /**
     * The device has an encoder of this name for mimeType (AVC, High profile, level 4: up to
     * 1920x1080) that takes raw frames in colorFormat, in buffers of bufferSize bytes. Like
     * Robolectric's own codec, it hands each input on as output.
     */
    public static void addEncoder(String name, String mimeType, int colorFormat, int bufferSize) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        format.setInteger(MediaFormat.KEY_WIDTH, 1920);
        format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{colorFormat}).build())
                .build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
    }

    /** Runs the main looper, with real time passing for the app's threads, until done or timeout. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return true;
            DartSide.sleep(10);
        }
        return false;
    }

    public static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, however loaded the machine:
     * the time a tap or a click takes to be handled.
     */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs what ends the process, with System.exit turned into an exception, and expects exit 0. */
    @SuppressWarnings("removal")
    public static void exitTrapped(Runnable run) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            run.run();
            throw new AssertionError("the process did not end");
        } catch (SecurityException e) {
            org.junit.Assert.assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** A finger drag on the view, in view coordinates. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        runFor(50);
    }

    /** A probe plugged into the USB port: the system sees it and tells the app. */
    public static android.hardware.usb.UsbDevice plugUsbProbe(Application app) {
        android.hardware.usb.UsbDevice probe = org.robolectric.shadow.api.Shadow.newInstanceOf(android.hardware.usb.UsbDevice.class);
        org.robolectric.util.ReflectionHelpers.setField(probe, "mName", "/dev/bus/usb/001/002");
        org.robolectric.util.ReflectionHelpers.setField(probe, "mVendorId", 0x2BE5);
        org.robolectric.util.ReflectionHelpers.setField(probe, "mProductId", 0x0302);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(probe, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, probe));
        runFor(100);
        return probe;
    }

    /** The system's permission prompt for the USB probe: the user allows. */
    public static void allowUsb(Application app, android.hardware.usb.UsbDevice probe) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(probe, true);
        app.sendBroadcast(new Intent("com.bradatra.leltekultrasound.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, probe).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Brings up a started activity as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity bringUp(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /** Writes what the activity's window shows to a PNG. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
