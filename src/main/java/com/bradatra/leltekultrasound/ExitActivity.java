package com.bradatra.leltekultrasound;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.bradatra.leltekultrasound.flutter.ProbeInfo;
import com.bradatra.utils.Log;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;

/**
 * Ends the app. Probe's exit timer starts it (NEW_TASK | CLEAR_TASK) after the app has stayed five
 * minutes in the background. It shows nothing: like the exit from the home screen
 * (DeviceConnActivity.onBackPressed) it closes the probe session, gives Bluetooth back if the app
 * had turned it off, leaves the probe's Wi-Fi, then ends the task and the process.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceConnActivity.uniqueProbe != null || ProbeInfo.INSTANCE.getUniqueProbe() != null) {
            Probe.ResetTableLoad();
            Probe.LelReleaseJniRes();
        }
        if (Probe.mBluetoothAdapter != null && isAllowTurnOffBluetooth() && Probe.initBlueTooth) {
            enableBlueTooth();
        }
        WifiControl.wifiDisconnect(this);
        stopService(new Intent(this, CaptureScreenService.class));

        finishAndRemoveTask();
        System.exit(0);
    }

    /**
     * The same user setting DeviceConnActivity reads before turning Bluetooth off.
     */
    private boolean isAllowTurnOffBluetooth() {
        return getSharedPreferences("turnOffBluetooth", MODE_PRIVATE).getBoolean("allowTurnOff", false);
    }

    private void enableBlueTooth() {
        // From SDK 31 on, switching needs BLUETOOTH_CONNECT; without it Bluetooth is left as it is.
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            Probe.mBluetoothAdapter.enable();
        } catch (Exception e) {
            Log.e(LelJNI.DEBUG_TAG, "mBluetoothAdapter: " + e.toString());
        }
    }
}
