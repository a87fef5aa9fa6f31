package com.bradatra.leltekultrasound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.model.FireBaseSavedData;
import com.bradatra.utils.IUpdate;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener, Probe.UsbListener,
        PopupwindowHomePageUserMenu.PopupUserMenICallback, QRScannerUtil.QRScanResultListener,
        WifiControl.WiFiStatusCallback {
    public static FireBaseSavedData fireBaseSavedData;
    private TextView textViewConnectName, textViewConnectNamePortrait, textViewConnectStatus, textViewConnectStatusPortrait, textViewConnectFound, textProbeStatus, textProbeStatusPortrait;
    private Button Btn_reConnect, Btn_reConnect_Portrait;
    private ProgressBar mProgressBarWiFiScanLoad;
    ImageButton mImageButtonDisconnectProbe;
    private String connectedSSID;
    private Handler mHandler;
    private SimpleAdapter connect_listViewAdapter;
    private List<Map<String, Object>> connect_list;
    public boolean isAndroidQ;
    private boolean keepScanProbes;
    private boolean scan;
    private boolean reConnClicked;
    private IUpdate updateFPGA;
    private int retryFPGAUpdate, scanCountout, scanCountinter;
    private boolean FPGAUpdateSuccess;
    private SupplicantState prevSupplicantState;

    /**
     * Handles Wi-Fi scan results (listing the probes found) and supplicant state changes
     * (detecting a failed connection to a probe).
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            intent.getIntExtra("networkType", -1);
            switch (action) {
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    // On Android Q this branch returns before prevSupplicantState is written, so
                    // supplicant states are never tracked there.
                    if (isAndroidQ)
                        return;
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    switch (supplicantState) {
                        case ASSOCIATED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: ASSOCIATED");
                            break;
                        case ASSOCIATING:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: ASSOCIATING");
                            break;
                        case AUTHENTICATING:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: AUTHENTICATING");
                            break;
                        case COMPLETED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED");
                            EventTrigger_COMPLETED();
                            break;
                        case DISCONNECTED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: DISCONNECTED");
                            // A DISCONNECTED that comes straight after ASSOCIATING is taken as a
                            // failed attempt to join a probe; disconnects after any other state
                            // only get logged.
                            if (prevSupplicantState == SupplicantState.ASSOCIATING) {
                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                // The failure is reported only while a probe name is shown. An
                                // empty name means no connection attempt is in progress, so only
                                // the status text is reset.
                                if (textViewConnectName.getText().length() != 0) {
                                    setProgressDlgVisibility(false);
                                    Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: DISCONNECTED: showAllertConnRetryFail on if(textViewConnectName.getText().length()!=0)");
                                    // While an FPGA update object exists, the probe name stays on
                                    // screen. If its dialog is showing and the update has not
                                    // succeeded, the run is marked as failed because another user
                                    // holds the probe, and the retry count is reset.
                                    if (updateFPGA != null) {
                                        if (updateFPGA.dialogUpdatingIsShowing() && !FPGAUpdateSuccess) {
                                            fireBaseSavedData.setUsedByOtherFail(true);
                                            retryFPGAUpdate = 0;
                                            updateFPGA.updateFailed();
                                        }
                                    } else {
                                        textViewConnectName.setText("");
                                        textViewConnectNamePortrait.setText("");
                                    }
                                    Log.d(getString(R.string.log_tag), "DeviceConnActivity: DISCONNECTED showAllertConnRetryFail");
                                    showAllertConnRetryFail();
                                }
                                textViewConnectStatus.setText(R.string.not_connected);
                                textViewConnectStatusPortrait.setText(R.string.not_connected);
                            }
                            break;
                        case DORMANT:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: DORMANT");
                            break;
                        case FOUR_WAY_HANDSHAKE:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: FOUR_WAY_HANDSHAKE");
                            break;
                        case GROUP_HANDSHAKE:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: GROUP_HANDSHAKE");
                            break;
                        case INACTIVE:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: INACTIVE");
                            break;
                        case INTERFACE_DISABLED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: INTERFACE_DISABLED");
                            break;
                        case INVALID:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: INVALID");
                            break;
                        case SCANNING:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: SCANNING");
                            break;
                        case UNINITIALIZED:
                            Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: UNINITIALIZED");
                            break;
                        default:
                            break;
                    }
                    // Recorded after the switch so that the next event is compared with this one.
                    // Moving it above the switch would make the ASSOCIATING check compare a state
                    // with itself.
                    prevSupplicantState = supplicantState;
                    intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // A missing extra counts as updated. When it is false, the broadcast is
                    // counted but the list is left as it was.
                    scan = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
                    // scanCountout counts every results broadcast; scanCountinter counts only the
                    // ones that rebuild the list.
                    scanCountout = scanCountout + 1;
                    if (keepScanProbes && scan) {
                        scanCountinter = scanCountinter + 1;
                        List<ScanResult> scanresults = WifiControl.wifiManager.getScanResults();
                        // strongest signal first
                        Collections.sort(scanresults, new Comparator<ScanResult>() {
                            @Override
                            public int compare(ScanResult arg0, ScanResult arg1) {
                                // Sorts by descending level. Levels are small negative dBm values,
                                // so subtraction cannot overflow. For example, -70 minus -40 gives
                                // -30, which puts the -40 result first.
                                return arg1.level - arg0.level;
                            }
                        });

                        int probesFound = 0;
                        boolean connectedProbe = false;
                        if (connect_list == null)
                            connect_list = new ArrayList<Map<String, Object>>();
                        // The list is rebuilt from scratch on each scan, so probes that disappear
                        // drop out of it.
                        connect_list.clear();
                        for (ScanResult result : scanresults) {
                            // Only SSIDs accepted by hitSSID count as probes. Their capability
                            // strings are stored per SSID before any filtering.
                            if (WifiControl.hitSSID(result.SSID)) {
                                WifiControl.setCapabilities(result.SSID, result.capabilities);

                                // The probe already connected is left out of the list. Instead it
                                // shows the reconnect button, unless reconnect has already been
                                // clicked.
                                if (result.SSID.equals(connectedSSID)) {
                                    connectedProbe = true;
                                    if (!reConnClicked) {
                                        Btn_reConnect.setVisibility(View.VISIBLE);
                                        Btn_reConnect_Portrait.setVisibility(View.VISIBLE);
                                        textProbeStatus.setText(getString(R.string.title_click_to_setting_wifi));
                                        textProbeStatusPortrait.setText(getString(R.string.title_click_to_setting_wifi));
                                        mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
                                        textProbeStatusPortrait.setVisibility(View.GONE);
                                    }
                                } else {
                                    Map<String, Object> map = new HashMap<>();
                                    // The icon comes from the raw level, and the label shows the
                                    // same number with a "dB" suffix.
                                    map.put("imageViewWifiSignal", wifiSignal0to5ImageId(result.level));
                                    map.put("textViewWifiSignal", result.level + "dB");
                                    map.put("textViewWifiSSID", result.SSID);
                                    connect_list.add(map);
                                    probesFound++;
                                }
                            }
                        }
                        String reconnSSID = "";
                        // Because the results are sorted, the first match is the strongest entry
                        // for Probe.ssid. The search runs only while reConnectSameSSID is set.
                        for (ScanResult result : scanresults) {
                            if (Probe.reConnectSameSSID && Probe.ssid.equals(result.SSID)) {
                                reconnSSID = result.SSID;
                                break;
                            }
                        }
                        if (WifiControl.hitSSID(reconnSSID)) {
                            textViewConnectStatus.setText(getString(R.string.connecting) + ":");
                            textViewConnectStatusPortrait.setText(getString(R.string.connecting) + ":");
                            textViewConnectName.setText(reconnSSID);
                            textViewConnectNamePortrait.setText(reconnSSID);
                            // The flag is cleared right away, so a later scan cannot schedule a
                            // second reconnect to the same SSID.
                            Probe.reConnectSameSSID = false;
                            Btn_reConnect.setVisibility(View.INVISIBLE);
                            Btn_reConnect_Portrait.setVisibility(View.GONE);
                            final String targetF = reconnSSID;
                            // The connect runs 2000 ms later. It is skipped if the phone has
                            // joined Probe.ssid by then. The toast is moved onto the UI thread,
                            // and wifiNotScan is called after connectSSID.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String ConnSSID1 = WifiControl.getConnectedSSID();
                                    if (ConnSSID1.equals(Probe.ssid))
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.ssid_string) + " " + targetF + " " + getString(R.string.ssid_selected));
                                        }
                                    });
                                    WifiControl.connectSSID(DeviceConnActivity.this, targetF);
                                    wifiNotScan();
                                }
                            }, 2000);
                        }

                        // The adapter is refreshed only after connect_list has been fully rebuilt.
                        connect_listViewAdapter.notifyDataSetChanged();
                        // Zero probes with connectedProbe set means the only probe in range is the
                        // connected one, hence the "other probe" message. Every branch hides the
                        // scan progress bar.
                        if (probesFound == 0) {
                            if (connectedProbe)
                                textViewConnectFound.setText(R.string.cannot_find_other_probe);
                            else
                                textViewConnectFound.setText(R.string.cannot_find_probe);
                            mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                        } else if (probesFound == 1) {
                            // Locale.ENGLISH keeps the count in ASCII digits whatever the device
                            // locale. The one-probe and many-probe branches produce the same text.
                            textViewConnectFound.setText(String.format(Locale.ENGLISH, getString(R.string.found) + " %d " + getString(R.string.probes), probesFound));
                            mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                        } else {
                            textViewConnectFound.setText(String.format(Locale.ENGLISH, getString(R.string.found) + " %d " + getString(R.string.probes), probesFound));
                            mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }
}
