/*
 * Drives the home screen DeviceConnActivity under Robolectric the way a user and the phone would,
 * checking what it shows, stores, requests and starts. Every test first runs splashThenDevice,
 * which resets process-wide static state, runs the splash activity, turns location on and grants
 * permissions. It then calls openHome and acts through views, dialog buttons, broadcasts and the
 * Wi-Fi and connectivity shadows. The private helpers play the phone's part: a Wi-Fi scan, a QR
 * camera result decoded with zxing, joining the requested network, and a system error reported on
 * a separate thread. Some helpers need a set order: camera needs a click that started the scanner
 * for a result, and joinProbeNetwork needs the callback that lastRequest found.
 */
package com.bradatra.leltekultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradatra.leltekultrasound.flutter.activities.DwSplashActivity;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.SqliteHelper;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import com.bradatra.leltekultrasound.helper.UsbHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Decoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The home screen DeviceConnActivity, driven as a user drives it, after the
 * launcher's splash has run as it always does first on the device.
 */
public class DeviceConnActivityTest extends AppTest {
    /**
     * Serves as the scanned SSID, the QR content and the expected probe-list name; the passphrase
     * checked in the Wi-Fi test is built from it.
     */
    private static final String PROBE = "LU700L-0017-A1";
    /**
     * One id is given to both the WifiInfo and the Network handed to onAvailable, so the
     * connection info and the answered request name the same network.
     */
    private static final int PROBE_NET_ID = 7;

    private WifiManager wifi;
    /**
     * Its shadow's registered callbacks are what cmRequests, lastRequest and the disconnect check
     * read.
     */
    private ConnectivityManager cm;

    @Before
    public void splashThenDevice() throws Exception {
        // app is inherited, not declared here; the public static overload does the work.
        splashThenDevice(app);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * What a process starts without, then the launcher's splash, which runs first on the device and
     * pairs the app with its kernel; the device's location is on and it grants what the app asks.
     */
    public static void splashThenDevice(Application app) {
        // What a process starts without: WifiControl initialises once per process.
        ReflectionHelpers.setStaticField(WifiControl.class, "initDone", false);
        // A callback left from an earlier test in the same JVM would otherwise still be held here.
        ReflectionHelpers.setStaticField(WifiControl.class, "networkCallback_Q", null);
        WifiControl.connectingSSID = null;
        // These flags and SSIDs get the values a fresh process starts with, so a test that left
        // usbMode true or a retry SSID set cannot steer the next one.
        DeviceConnActivity.usbMode = false;
        DeviceConnActivity.usbMode_detached = true;
        UsbHelper.usbDevice = null;
        Probe.retrySSID = "";
        Probe.restoreSSID = "";
        Probe.goodChannelSSID = "";
        // The launcher's splash runs first on the device and pairs the app with its kernel.
        Robolectric.buildActivity(DwSplashActivity.class).setup();
        // The splash counts as done once it has started a next activity. That intent is taken
        // here, so openHome's drain loop begins from the home screen's own starts.
        assertTrue(Host.runUntil(() -> Host.nextStarted(app) != null, 20_000));
        // The device: location on, the app's permissions granted when asked.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Permissions are granted before home opens. The first test still checks that home asks
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
    }

    /**
     * Plain-text patient data must be rewritten once the keystore no longer holds the app's key,
     * yet still read back as the original values.
     */
    @Test
    public void openingHomeAsksPermissionsOffersBluetoothOffAndReEncryptsPatientsWhenTheKeyChanged() throws Exception {
        // A patient saved in plain text before the keystore held the app's key.
        SqliteHelper db = SqliteHelper.getInstance(app);
        ContentValues row = new ContentValues();
        row.put("MRN", "MRN-4711");
        row.put("firstName", "Ada");
        // The row id is used later both to read the raw column and to load the patient through
        // PatientInfo.
        long id = db.insertInto(row);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Collections.list copies the aliases first, so deleteEntry does not run while the
        // keystore's Enumeration is being walked. An empty keystore is the changed-key case.
        for (String alias : Collections.list(ks.aliases())) ks.deleteEntry(alias);

        DeviceConnActivity home = openHome(new Intent());

        // Only membership is checked, so the order and any extra permissions in the request do not
        // matter.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_CONNECT));

        // The raw MRN column must become non-null and stop equalling the plain text, which shows
        // the row was rewritten, before the wait ends.
        assertTrue(Host.runUntil(() -> stored(db, id, "MRN") != null && !"MRN-4711".equals(stored(db, id, "MRN")), 10_000));
        // An instance is built before the static getPatientInfo lookups below are made.
        new PatientInfo(app);
        // Equality with the original plain text shows the rewritten value decodes back to it.
        assertEquals("MRN-4711", PatientInfo.getPatientInfo(id).get_MRN(false));
        assertEquals("Ada", PatientInfo.getPatientInfo(id).get_firstName(false));

        // The Bluetooth prompt: "always allow" turns the radio off and is remembered.
        press(findDialog(home.getString(R.string.bluetooth_permission)), AlertDialog.BUTTON_POSITIVE);
        // Pressing "always allow" on the Bluetooth prompt must leave the adapter disabled and the
        // choice remembered.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(home.isAllowTurnOffBluetooth());
    }

    @Test
    public void aProbeFoundInTheWifiScanIsJoinedWithItsPassphraseAndItsSessionStarts() throws Exception {
        DeviceConnActivity home = openHome(new Intent());
        // Two networks are reported, but only one entry may appear at 745, so the home network
        // must be left out of the probe list.
        deviceSees(PROBE, "MyHomeWifi-net");
        // The scan list shows once revealed by the hidden gesture.
        tapFiveTimes(home.findViewById(R.id.vesion_button));
        home.findViewById(R.id.password_input_cancel).performClick();
        ListView list = home.findViewById(R.id.connect_listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        // Position 0 is the only row, the probe.
        list.performItemClick(null, 0, 0);
        press(findDialog(home.getString(R.string.probe_list_add_msg)), AlertDialog.BUTTON_POSITIVE);

        // The last callback carrying a WifiNetworkSpecifier is the request made for the chosen
        // probe.
        ConnectivityManager.NetworkCallback request = lastRequest();
        // wifiConfiguration is a private field of the specifier, so it is read by reflection.
        WifiConfiguration asked = ReflectionHelpers.getField(specifierOf(request), "wifiConfiguration");
        // WifiConfiguration stores the SSID and key in double quotes, so both expected values are
        // quoted.
        assertEquals("\"" + PROBE + "\"", asked.SSID);
        // The expected key is the probe name reversed, plus a fixed suffix.
        assertEquals("\"" + new StringBuilder(PROBE).reverse() + "-standin\"", asked.preSharedKey);

        // Answers the request as if the phone had joined the probe's access point.
        joinProbeNetwork(request);
        assertTrue(Host.runUntil(() -> ((TextView) home.findViewById(R.id.textConnectStatus)).getText().toString()
                .startsWith(home.getString(R.string.loading)), 15_000));
        // A probe joined from the scan list is also stored first in the probe list.
        assertEquals(PROBE, home.getProbeListNames().get(0));
    }

    /**
     * When connection info already names the probe, the scan list stays empty and the reconnect
     * button is shown instead.
     */
    @Test
    public void aProbeThePhoneIsAlreadyOnIsOfferedForReconnectRatherThanListed() {
        DeviceConnActivity home = openHome(new Intent());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(PROBE);
        shadowOf(info).setNetworkId(PROBE_NET_ID);
        shadowOf(wifi).setConnectionInfo(info);
        deviceSees(PROBE, "MyHomeWifi-net");
        assertEquals(0, ((ListView) home.findViewById(R.id.connect_listView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.conn_button).getVisibility());
    }

    @Test
    public void scanningAProbesQrCodeConnectsToItAndKeepsItInTheProbeList() throws Exception {
        DeviceConnActivity home = openHome(new Intent());
        loadingProbe(home);
        // Scanning the QR code must have requested the probe's SSID, quoted as WifiConfiguration
        // keeps it.
        assertEquals("\"" + PROBE + "\"", ((WifiConfiguration) ReflectionHelpers.getField(specifierOf(lastRequest()), "wifiConfiguration")).SSID);
        assertEquals(Collections.singletonList(PROBE), home.getProbeListNames());
    }

    @Test
    public void theProbeDrawerAddsByQrRefusesACodeWithNoProbeConnectsOnTapAndDeletesOnLongPress() throws Exception {
        DeviceConnActivity home = openHome(new Intent());
        home.findViewById(R.id.lytProbeListTap).performClick();
        home.findViewById(R.id.imgProbeListAdd).performClick();
        // A code that is not a probe must raise the invalid toast and leave the list empty.
        camera(home, "https://example.com/not-a-probe");
        assertEquals(home.getString(R.string.probe_list_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(home.getProbeListNames().isEmpty());

        home.findViewById(R.id.imgProbeListAdd).performClick();
        camera(home, PROBE);
        assertEquals(Collections.singletonList(PROBE), home.getProbeListNames());
        // Adding from the drawer only stores the probe. No registered callback may carry a Wi-Fi
        // specifier yet.
        for (ConnectivityManager.NetworkCallback cb : cmRequests()) assertEquals(null, specifierOf(cb));

        ListView probes = home.findViewById(R.id.listProbeName);
        // populateItems builds the row views, so getChildAt(0) is not null for the click and the
        // long press.
        shadowOf(probes).populateItems();
        probes.performItemClick(probes.getChildAt(0), 0, 0);
        assertNotNull(lastRequest());

        // The long-click listener is called directly with the first row.
        probes.getOnItemLongClickListener().onItemLongClick(probes, probes.getChildAt(0), 0, 0);
        // findDialog matches the whole message exactly, so the text is built as the dialog builds
        // it: message, space, name, space, question mark.
        press(findDialog(home.getString(R.string.probe_list_delete_msg) + " " + PROBE + " ?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.getProbeListNames().isEmpty());
    }

    @Test
    public void aUsbProbePluggedInIsOfferedGrantedAndConnectedOverUsb() throws Exception {
        DeviceConnActivity home = openHome(new Intent());
        // Once a USB probe is present, the QR button is INVISIBLE (not GONE) while the USB button
        // shows.
        UsbDevice probe = Host.plugUsbProbe(app);
        View usbButton = home.findViewById(R.id.usb_button);
        assertEquals(View.VISIBLE, usbButton.getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.imageButtonQr).getVisibility());

        usbButton.performClick();
        // The permission is granted only after the click, as a user would answer the system
        // prompt.
        Host.allowUsb(app, probe);
        assertTrue(Host.runUntil(() -> DeviceConnActivity.usbMode, 5_000));
        assertEquals(home.getString(R.string.ssid_usb_name), ((TextView) home.findViewById(R.id.textConnectName)).getText().toString());
        assertTrue(Host.runUntil(() -> ((TextView) home.findViewById(R.id.textConnectStatus)).getText().toString()
                .startsWith(home.getString(R.string.loading)), 15_000));

        // The detach broadcast carries the same device. Afterwards USB mode must be off and the QR
        // button visible again.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, probe));
        Host.runFor(100);
        assertFalse(DeviceConnActivity.usbMode);
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageButtonQr).getVisibility());
    }

    @Test
    public void aProbeWithOldFpgaIsUpdatedThenReconnectedAndTheScanScreenOpens() throws Exception {
        // The property holds "261", since String.valueOf prints 0x0105 in decimal. The finally
        // block clears it so later tests do not see it.
        System.setProperty("standin.probe.fpgaRev", String.valueOf(0x0105));
        try {
            DeviceConnActivity home = openHome(new Intent());
            joinByQr(home);

            // The update offer; the user starts it.
            assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 15_000));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.runFor(50);
            assertTrue(Host.runUntil(() -> Probe.updateSuccessCount > 0, 20_000));
            Dialog updating = ShadowDialog.getLatestDialog();
            // Compared by simple name, so the dialog class does not have to be imported.
            assertEquals("FPGAUdatingDialog", updating.getClass().getSimpleName());
            // mUpdateButton is private in the dialog, so it is read by reflection.
            View button = ReflectionHelpers.getField(updating, "mUpdateButton");
            // The press comes only after 2 000 ms of host time have run.
            Host.runFor(2_000);
            button.performClick();

            // A lambda may only capture effectively final locals, so the one-element array carries
            // out the intent it takes.
            Intent[] next = new Intent[1];
            assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 20_000));
            assertEquals(MainActivity2.class.getName(), next[0].getComponent().getClassName());
            // The flag test masks the intent flags, so other flags may also be set.
            assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(home.isFinishing());
        } finally {
            System.clearProperty("standin.probe.fpgaRev");
        }
    }

    @Test
    public void theProbesSystemError380BringsThe5GhzPromptAndARetry() throws Exception {
        DeviceConnActivity home = openHome(new Intent());
        TextView status = loadingProbe(home);

        // Code 380 must bring up the 5 GHz prompt. Accepting it leads to the first-retry toast and
        // then loading again.
        kernelReportsSystemError(380);
        press(findDialog(home.getString(R.string.recommend_change_5G_msg)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(() -> home.getString(R.string.toast_first_retry).equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(Host.runUntil(() -> status.getText().toString().startsWith(home.getString(R.string.loading)), 15_000));
    }

    @Test
    public void theProbesSystemError505BringsTheInvalidProbeAlert() throws Exception {
        DeviceConnActivity home = openHome(new Intent());
        TextView status = loadingProbe(home);

        // Code 505 must show the invalid-probe alert. showing turns findDialog's failure into
        // false, so it can be polled.
        kernelReportsSystemError(505);
        assertTrue(Host.runUntil(() -> showing(home.getString(R.string.connect_invalid_probe)), 5_000));
        // The loading status is cleared; a Wi-Fi state report may then show "not connected".
        String loading = home.getString(R.string.loading);
        // The message argument puts the current status text into the failure report.
        assertTrue(status.getText().toString(), Host.runUntil(() -> !status.getText().toString().startsWith(loading), 10_000));
    }

    /** Scans a probe's QR code, confirms it and joins its network. */
    private void joinByQr(DeviceConnActivity home) throws Exception {
        // The QR button starts the scanner for a result, which camera needs in order to answer it.
        home.findViewById(R.id.imageButtonQr).performClick();
        camera(home, PROBE);
        press(findDialog(home.getString(R.string.probe_list_add_msg)), AlertDialog.BUTTON_POSITIVE);
        joinProbeNetwork(lastRequest());
    }

    /** joinByQr; returns the status once it is loading. */
    private TextView loadingProbe(DeviceConnActivity home) throws Exception {
        joinByQr(home);
        TextView status = home.findViewById(R.id.textConnectStatus);
        assertTrue(Host.runUntil(() -> status.getText().toString().startsWith(home.getString(R.string.loading)), 15_000));
        return status;
    }

    @Test
    public void disconnectDuringLoadingReleasesTheProbeDropsItsNetworkAndRescans() throws Exception {
        DeviceConnActivity home = openHome(new Intent());
        TextView status = loadingProbe(home);
        // The request is captured before the disconnect, so its removal can be checked afterwards.
        ConnectivityManager.NetworkCallback request = lastRequest();

        home.findViewById(R.id.imageButtonDisconnectProbe).performClick();
        // The probe's network counts as dropped once its callback is no longer registered with the
        // connectivity shadow.
        assertTrue(Host.runUntil(() -> !cmRequests().contains(request), 5_000));
        // The loading status is cleared; a Wi-Fi state report may then show "not connected".
        assertFalse(status.getText().toString(), status.getText().toString().startsWith(home.getString(R.string.loading)));
        assertEquals(0, ((android.widget.ProgressBar) home.findViewById(R.id.progressBarInitializing)).getProgress());
        // Nothing may be started during the 3 000 ms after a disconnect, so no scan screen opens.
        Host.runFor(3_000);
        assertEquals(null, Host.nextStarted(app));
    }

    @Test
    public void fiveTapsOpenThePasswordPanelAWrongPasswordIsRefusedTheRightOneOpensEngineeringSettings() {
        DeviceConnActivity home = openHome(new Intent());
        // Five taps on the logo must show the password panel.
        tapFiveTimes(home.findViewById(R.id.company_logo));
        View panel = home.findViewById(R.id.password_input_dialog);
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText password = home.findViewById(R.id.edtPassword);
        password.setText("letmein");
        home.findViewById(R.id.password_input_confirm).performClick();
        // A wrong password shows the error text and starts nothing.
        assertEquals(View.VISIBLE, home.findViewById(R.id.txvPasswordWrong).getVisibility());
        assertEquals(null, Host.nextStarted(app));

        // The right password opens SystemSettingActivity, passes the password as an extra and
        // hides the panel.
        password.setText("general");
        home.findViewById(R.id.password_input_confirm).performClick();
        Intent next = Host.nextStarted(app);
        assertEquals(SystemSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("general", next.getStringExtra("password"));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void theShortcutsOpenSavedExamsTheManualAndUserSettings() {
        DeviceConnActivity home = openHome(new Intent());
        home.findViewById(R.id.review_button).performClick();
        assertEquals(SavedExamActivity.class.getName(), Host.nextStarted(app).getComponent().getClassName());

        home.findViewById(R.id.imageUserMenu).performClick();
        // The user menu is a PopupWindow, taken as the latest one the app shows.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.txvMenuUserManual).performClick();
        com.github.barteksc.pdfviewer.PDFView pdf = home.findViewById(R.id.pdfView);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        // A page count above zero shows that the manual was loaded.
        assertTrue(pdf.getPageCount() > 0);
        home.onBackPressed();
        assertEquals(View.GONE, pdf.getVisibility());

        home.findViewById(R.id.imageUserMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.txvMenuUserSettings).performClick();
        assertEquals(UserSettingsActivity.class.getName(), Host.nextStarted(app).getComponent().getClassName());
    }

    @Test
    public void exitReleasesTheProbeRestoresBluetoothAndGoesToThePhonesHomeScreen() {
        DeviceConnActivity home = openHome(new Intent());
        // Bluetooth is first turned off through the prompt, so the exit has something to restore.
        press(findDialog(home.getString(R.string.bluetooth_permission)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Host.exitTrapped(() -> {
            home.findViewById(R.id.exit_button).performClick();
            Host.runFor(1_500);
        });
        // Exit must turn the adapter back on and start the phone's home screen, ACTION_MAIN with
        // CATEGORY_HOME.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent phoneHome = Host.nextStarted(app);
        assertEquals(Intent.ACTION_MAIN, phoneHome.getAction());
        assertTrue(phoneHome.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());
    }

    // ---- the device and the user ----

    private DeviceConnActivity openHome(Intent intent) {
        return openHome(app, intent);
    }

    /** Home, opened after splashThenDevice; the permission requests it makes on opening are taken. */
    public static DeviceConnActivity openHome(Application app, Intent intent) {
        // setup drives the activity through create, start and resume. runFor(100) then lets the
        // work it posted run.
        DeviceConnActivity home = Robolectric.buildActivity(DeviceConnActivity.class, intent).setup().get();
        Host.runFor(100);
        // This loop ends only because each nextStarted call takes the intent it returns. It
        // empties the permission requests home makes on opening.
        while (Host.nextStarted(app) != null) {
            // the permission requests the screen makes on opening
        }
        return home;
    }

    private static String stored(SqliteHelper db, long id, String column) {
        // try-with-resources closes the cursor. The result is null when no row has the id.
        try (Cursor c = db.selectData(id)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private static void tapFiveTimes(View view) {
        for (int i = 0; i < 5; i++) view.performClick();
    }

    /** A dialog button press, handed on through the dialog's handler as on the device. */
    private static void press(AlertDialog dialog, int which) {
        // After the click, 50 ms are run so the dialog's handler delivers the press as it would on
        // the device.
        dialog.getButton(which).performClick();
        Host.runFor(50);
    }

    /** The probe's kernel reports a system error through the callback LelJNI registers with it. */
    private static void kernelReportsSystemError(int code) throws Exception {
        // The callback is private and is called on the static lelJni instance.
        Object jni = ReflectionHelpers.getStaticField(LelJNI.class, "lelJni");
        java.lang.reflect.Method callback = LelJNI.class.getDeclaredMethod("onCallbackSysJNI", int.class, float.class);
        callback.setAccessible(true);
        // The call is made on its own thread, as from the kernel, and joined. runFor then lets the
        // work it posted to the main looper run.
        Thread kernel = new Thread(() -> {
            try {
                callback.invoke(jni, LelJNI.ON_SYSTEM_ERROR, (float) code);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        kernel.start();
        kernel.join();
        Host.runFor(100);
    }

    private static boolean showing(String message) {
        try {
            findDialog(message);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static AlertDialog findDialog(String message) {
        // Dialogs that were shown and later dismissed are skipped by the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView m = d.findViewById(android.R.id.message);
                // contentEquals needs the whole message text to match, not a prefix.
                if (m != null && message.contentEquals(m.getText())) return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog showing: " + message);
    }

    /** The phone's Wi-Fi scan finds these networks and reports it. */
    private void deviceSees(String... ssids) {
        java.util.List<ScanResult> results = new java.util.ArrayList<>();
        // The level drops by 5 before each assignment, so the first network gets -45 and the
        // second -50.
        int level = -40;
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            // The last BSSID octet is 10 plus the index, giving 10 and 11 here.
            r.BSSID = "02:00:00:00:00:" + (10 + results.size());
            r.capabilities = "[WPA2-PSK-CCMP][ESS]";
            r.level = level -= 5;
            results.add(r);
        }
        shadowOf(wifi).setScanResults(results);
        // EXTRA_RESULTS_UPDATED true tells listeners that fresh results are ready.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        Host.runFor(100);
    }

    /** The camera screen sees the code: zxing decodes the frame as the scanner's decoder does. */
    private void camera(DeviceConnActivity home, String content) throws Exception {
        // The scan intent is taken from the for-result list. nextStarted then takes the same start
        // from the app queue, so later checks find nothing pending.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(scan.getComponent(), Host.nextStarted(app).getComponent());
        assertEquals(QRScanActivity.class.getName(), scan.getComponent().getClassName());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The decoder is given QR and three 1D formats, and the frame is decoded with it.
        Decoder decoder = new DefaultDecoderFactory(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128,
                BarcodeFormat.EAN_13, BarcodeFormat.CODE_39)).createDecoder(hints);
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240);
        int[] px = new int[240 * 240];
        // Set modules become opaque black and the rest opaque white. The matrix is read as (x, y)
        // into row-major pixels.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) px[y * 240 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        Result decoded = decoder.decode(new RGBLuminanceSource(240, 240, px));
        assertNotNull(decoded);
        // The decoded text comes back in the SCAN_RESULT extra with RESULT_OK.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", decoded.getText()));
        Host.runFor(100);
    }

    private java.util.Set<ConnectivityManager.NetworkCallback> cmRequests() {
        return shadowOf(cm).getNetworkCallbacks();
    }

    private ConnectivityManager.NetworkCallback lastRequest() {
        ConnectivityManager.NetworkCallback found = null;
        for (ConnectivityManager.NetworkCallback cb : cmRequests()) {
            if (specifierOf(cb) != null) found = cb;
        }
        assertNotNull("no Wi-Fi network requested", found);
        return found;
    }

    /**
     * The request behind a callback is read from the connectivity shadow's static registration
     * map. It returns null for a callback not in that map or one whose specifier is not a Wi-Fi
     * one.
     */
    private static WifiNetworkSpecifier specifierOf(ConnectivityManager.NetworkCallback cb) {
        Map<ConnectivityManager.NetworkCallback, Object> regs =
                ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowConnectivityManager.class, "networkCallbacks");
        Object reg = regs.get(cb);
        if (reg == null) return null;
        NetworkRequest request = ReflectionHelpers.getField(reg, "request");
        return request.getNetworkSpecifier() instanceof WifiNetworkSpecifier ? (WifiNetworkSpecifier) request.getNetworkSpecifier() : null;
    }

    /** The phone joins the probe's access point and the request is answered. */
    private void joinProbeNetwork(ConnectivityManager.NetworkCallback request) {
        WifiConfiguration asked = ReflectionHelpers.getField(specifierOf(request), "wifiConfiguration");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The requested SSID is stored quoted, so the quotes are removed before it is given to the
        // WifiInfo.
        shadowOf(info).setSSID(asked.SSID.replace("\"", ""));
        shadowOf(info).setNetworkId(PROBE_NET_ID);
        shadowOf(wifi).setConnectionInfo(info);
        // The request is answered by calling onAvailable on its callback directly.
        request.onAvailable(ShadowNetwork.newInstance(PROBE_NET_ID));
        Host.runFor(100);
    }
}
