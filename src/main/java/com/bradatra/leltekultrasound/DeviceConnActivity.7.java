package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.IUpdate;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.io.File;

public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener,
        Probe.UsbListener, PopupwindowHomePageUserMenu.PopupUserMenICallback, QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {
    public static Probe uniqueProbe;
    public static boolean usbMode = false;

    private TextView textViewConnectName;
    private TextView textViewConnectNamePortrait;
    private TextView textViewConnectStatus;
    private TextView textViewConnectStatusPortrait;
    private TextView textViewConnectFound;
    private TextView txvGoodCHPercentage;

    private ProgressBar mProgressBarInitializing;
    private ProgressBar mProgressBarInitializingPortrait;


    private Button Btn_reConnect;
    private Button Btn_reConnect_Portrait;
    ImageButton mImageButtonDisconnectProbe;
    private ImageButton mImageButtonRefresh;
    private ImageButton mImageButtonRefreshPortrait;
    private ImageButton mImageButtonQr;
    private ImageButton mImageButtonQrPortrait;
    private ImageButton mImgBtnCreatePatient;
    private ImageButton mImgBtnCreatePatientPortrait;

    private Intent scanViewIntent;
    private IUpdate updateFPGA;

    AlertDialog alertConnect;
    private AlertDialog goodChannelLoadAlert;
    private AlertDialog SysAlert;

    public static boolean usbMode_detached = true;
    private Button usbButton;
    private Button usbButtonPortrait;
    private TextView textProbeStatus;
    private TextView textProbeStatusPortrait;
    private ListView connect_listView;
    private ListView connect_listView_portrait;

    private int usbDeviceHandle;

    private int[] idImageViewWifiSignal;

    private String Re_SSID;
    private String connectedSSID;

    private Handler mHandler;
    private Runnable ConnListWaiting;
    private Runnable QRLoadingTimeOut;
    private Runnable updateLoop;
    private int percentage_Initialized;		//-1(fpga version error)
    private int percentage_ui;
    private int retryFPGAUpdate;

    private boolean switchTo5GHz;
    private boolean enable5GHzSwitchPrompt;

    private boolean cancelWifiConnect;

    private boolean startQRcode;

    private boolean skipFPGAUpdate;

    private boolean bForce_Connect_SSID;

    /**
     * Handles a completed supplicant state. While connectingSSID is set, the target either matches
     * and is cleared, or is requested again. With no target, a hitSSID match shows the reconnect
     * prompt; otherwise the status shows connected and a scan starts.
     */
    public void EventTrigger_COMPLETED() {
        if(WifiControl.connectingSSID!=null) {
            textViewConnectStatus.setText(R.string.connecting);
            textViewConnectStatusPortrait.setText(R.string.connecting);

            textViewConnectName.setText(WifiControl.connectingSSID);
            textViewConnectNamePortrait.setText(WifiControl.connectingSSID);

            if(WifiControl.getConnectedSSID().equals(WifiControl.connectingSSID))
            {
                Log.d(getString(R.string.log_tag),"WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: WifiControl.getConnectedSSID," + WifiControl.getConnectedSSID() + "," + WifiControl.connectingSSID);
                // Cleared before the click, so a later COMPLETED event takes the no-target branch
                // instead of clicking again.
                WifiControl.connectingSSID =null;

                if (!bForce_Connect_SSID) {
                    Btn_reConnect.performClick();
                    Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: Btn_reConnect.performClick() in Re_SSID is called");
                } else {
                    Btn_reConnect.setVisibility(View.VISIBLE);
                    Btn_reConnect_Portrait.setVisibility(View.VISIBLE);
                    textProbeStatus.setText(CommonUtils.getStringCU(R.string.title_click_to_setting_wifi));
                    textProbeStatusPortrait.setText(CommonUtils.getStringCU(R.string.title_click_to_setting_wifi));
                    textProbeStatusPortrait.setVisibility(View.GONE);
                    Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: Btn_reConnect.performClick() in Re_SSID is not called with SSID = " + Re_SSID);
                }
            } else {
                Log.d(getString(R.string.log_tag),"WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: COMPLETED: WifiControl.connectSSID," + WifiControl.getConnectedSSID() +","+WifiControl.connectingSSID);
                // Each COMPLETED event re-requests the target until the connected SSID equals it.
                WifiControl.connectSSID(this,WifiControl.connectingSSID);
            }

        } else {
            textViewConnectStatus.setText(R.string.connected);
            textViewConnectStatusPortrait.setText(R.string.connected);

            textViewConnectName.setText(WifiControl.getConnectedSSID());
            textViewConnectNamePortrait.setText(WifiControl.getConnectedSSID());

            if(WifiControl.hitSSID(WifiControl.getConnectedSSID())){
                Btn_reConnect.setVisibility(View.VISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.VISIBLE);
                textProbeStatus.setText(CommonUtils.getStringCU(R.string.title_click_to_setting_wifi));
                textProbeStatusPortrait.setText(CommonUtils.getStringCU(R.string.title_click_to_setting_wifi));
                textProbeStatusPortrait.setVisibility(View.GONE);
            } else {
                Btn_reConnect.setVisibility(View.INVISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.GONE);
                connectStatus(CommonUtils.getStringCU(R.string.connected),WifiControl.getConnectedSSID(),-1);
                WifiControl.startScan();
            }
        }
    }

    /**
     * idImageViewWifiSignal must cover every index that wifiSignal0to5 can return.
     */
    private int wifiSignal0to5ImageId(int level){
        return idImageViewWifiSignal[wifiSignal0to5(level)];
    }

    /**
     * Initialize the JNI reference and register the system listener
     *
     */
    private void InitialProbe() {
        Log.d(getString(R.string.log_tag), "InitialProbe: Conn ssid:" + WifiControl.getConnectedSSID());
        Probe.InitJniRef();

        Log.d(getString(R.string.log_tag), "InitialProbe Null: Conn ssid:" + WifiControl.getConnectedSSID());

        textViewConnectStatus.setText(R.string.waiting);
        textViewConnectStatusPortrait.setText(R.string.waiting);

        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);
        Probe.sysFPGAUpdate = mPref.getBoolean("LEL_SYS_SETTING_FPGA_UPDATE", true);
        // uniqueProbe must already be assigned here, since it is dereferenced. The upgrade is
        // suppressed if the preference is off, skipFPGAUpdate is set, or IsJniNull reports true.
        if (!Probe.sysFPGAUpdate || skipFPGAUpdate || uniqueProbe.IsJniNull()) {
            Probe.setDoNotFPGAUpgrade(true);
        } else {
            Probe.setDoNotFPGAUpgrade(false);
        }

        // Registering the listener runs on a worker thread so the UI thread is not held while it
        // runs.
        Thread cs = new Thread() {
            public void run() {
                Log.d(getString(R.string.log_tag), "InitialProbe: setSystemListener and LelInitializeJNI");
                Probe.setSystemListener(DeviceConnActivity.this);
            }
        };
        cs.start();

    }

    @Override
    public void onUsbDeviceGranted(final int deviceHandle) {
        // Kept for usbConnect, which passes it to ConnectProbe.
        usbDeviceHandle = deviceHandle;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Probe.rSSID = getString(R.string.ssid_usb_name);
                textViewConnectName.setText(getString(R.string.ssid_usb_name));
                textViewConnectNamePortrait.setText(getString(R.string.ssid_usb_name));

                usbMode = true;
                Probe.USBMode = usbMode;

                InitialProbe();

                DeviceConnActivity.this.setProgressDlgVisibility(true);
                // mHandler's thread is not assumed; the hide is routed through runOnUiThread
                // either way.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceConnActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceConnActivity.this.setProgressDlgVisibility(false);
                            }
                        });
                    }
                }, 100);
            }
        });
    }

    public void usbConnectUi(){
        usbButton.setVisibility(View.GONE);
        usbButtonPortrait.setVisibility(View.GONE);
    }

    public void usbConnect() {
        int force5GChannelCondition = 0;
        int forceChannelCondition = 0;

        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // autoSetGoodChannel is re-read from preferences only when the connected SSID differs from
        // goodChannelSSID; otherwise the current value stands. getConnectedSSID must not return
        // null here.
        if(!Probe.goodChannelSSID.equals(WifiControl.getConnectedSSID().trim())){
            Probe.autoSetGoodChannel=mPref.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);
        }
        Probe.force5GChannelStatus=mPref.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0);
        Probe.forceChannelStatus=mPref.getInt("LEL_SYS_SETTING_CHANNEL", 0);

        // An auto setting with stored choice 0 gives -1 for master, else 0. Any other stored
        // choice indexes the channel list, so the preference must stay within that list's bounds.
        if(Probe.autoSetGoodChannel && Probe.force5GChannelStatus==0){
            if(Probe.autoSetGoodChannelMaster)
                force5GChannelCondition=-1;
            else
                force5GChannelCondition=0;
        } else {
            force5GChannelCondition=Probe.sysSetting5GChannelList[Probe.force5GChannelStatus];
        }

        // Applied after the table lookup, so the 5 GHz switch overrides any stored or auto choice.
        if (switchTo5GHz)
            force5GChannelCondition = 40;

        // Same rule as the 5 GHz condition, using the other channel list.
        if(Probe.autoSetGoodChannel && Probe.forceChannelStatus==0){
            if(Probe.autoSetGoodChannelMaster)
                forceChannelCondition=-1;
            else
                forceChannelCondition=0;
        } else {
            forceChannelCondition=Probe.sysSettingChannelList[Probe.forceChannelStatus];
        }

        Probe.sysDisableGauge = mPref.getBoolean("LEL_SYS_SETTING_DISABLE_GAUGE", false);
        // 1f disables the gauge, 0f enables it.
        if (Probe.sysDisableGauge)
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 1f);
        else
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 0f);

        // The default IDs and build flavor are set before ConnectProbe so they are in place when
        // the connection starts.
        setLelDefaultIDBeforeConnect(WifiControl.getConnectedSSID().trim());
        Probe.LelSetStr(CommonId.ParamId.STR_BUILD_FLAVOR.getValue(), "SYMETEC", 0);
        // usbDeviceHandle is the value from onUsbDeviceGranted.
        Probe.ConnectProbe(usbDeviceHandle, (byte)2, false, 0, forceChannelCondition, force5GChannelCondition,WifiControl.getConnectedSSID().trim(), 0, enable5GHzSwitchPrompt);
    }

    @Override
    public void onUsbDeviceDetached() {
        // retryFPGAUpdate is changed only when the update dialog is still showing at detach.
        if(updateFPGA!=null && updateFPGA.dialogUpdatingIsShowing()) {
            retryFPGAUpdate = 1000;
            Log.d(getString(R.string.log_tag), "upgradeFailed  onUsbDeviceDetached retryFPGAUpdate:" + retryFPGAUpdate);
        }

        // Detach restores the WiFi controls and shows connectedSSID again. Attach hides them and
        // shows only the USB button.
        usbMode = false;
        Probe.USBMode = usbMode;
        usbMode_detached=true;
        usbButton.setVisibility(View.GONE);
        usbButtonPortrait.setVisibility(View.GONE);
        textViewConnectName.setText(connectedSSID);
        textViewConnectNamePortrait.setText(connectedSSID);
        connect_listView.setVisibility(View.GONE);
        connect_listView_portrait.setVisibility(View.GONE);

        mImageButtonQr.setVisibility(View.VISIBLE);
        mImageButtonQrPortrait.setVisibility(View.VISIBLE);
        mImageButtonRefresh.setVisibility(View.GONE);
        mImageButtonRefreshPortrait.setVisibility(View.GONE);
        textViewConnectFound.setVisibility(View.INVISIBLE);
        mImgBtnCreatePatient.setVisibility(View.VISIBLE);
        mImgBtnCreatePatientPortrait.setVisibility(View.VISIBLE);
        Btn_reConnect.setVisibility(View.INVISIBLE);
        Btn_reConnect_Portrait.setVisibility(View.GONE);
        textProbeStatus.setVisibility(View.VISIBLE);
        textProbeStatusPortrait.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUsbDeviceAttached() {
        usbMode_detached=false;
        usbButton.setVisibility(View.VISIBLE);
        usbButtonPortrait.setVisibility(View.VISIBLE);
        connect_listView.setVisibility(View.INVISIBLE);
        connect_listView_portrait.setVisibility(View.INVISIBLE);
        mImageButtonQr.setVisibility(View.INVISIBLE);
        mImageButtonQrPortrait.setVisibility(View.INVISIBLE);
        mImageButtonRefresh.setVisibility(View.INVISIBLE);
        mImageButtonRefreshPortrait.setVisibility(View.INVISIBLE);
        textViewConnectFound.setVisibility(View.INVISIBLE);
        mImgBtnCreatePatient.setVisibility(View.INVISIBLE);
        mImgBtnCreatePatientPortrait.setVisibility(View.INVISIBLE);
        Btn_reConnect.setVisibility(View.GONE);
        Btn_reConnect_Portrait.setVisibility(View.GONE);
        textProbeStatusPortrait.setVisibility(View.GONE);
    }

    /**
     * If the setting cannot be read, location counts as disabled. Any mode other than OFF counts
     * as enabled.
     */
    private boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Polls the loading progress on mHandler. percentage_ui steps toward percentage_Initialized by
     * 10 per tick, 100 ms apart, and rechecks every 500 ms once it has caught up. With
     * percentage_Initialized at 35 the bar shows 10, 20, 30, 40 and then waits at 40. Since steps
     * start at 0, percentage_ui only lands on multiples of 10, so it meets the exact check for
     * 100.
     */
    private void progressLoop() {
        updateLoop = new Runnable() {
            @Override
            public void run() {
                // Cancel consumes the flag, releases JNI resources only when uniqueProbe is set,
                // drops WiFi and rescans. The loop returns without reposting, so polling stops
                // here.
                if (cancelWifiConnect) {
                    cancelWifiConnect = false;
                    if(uniqueProbe!=null) {
                        Probe.ResetTableLoad();
                        Probe.LelReleaseJniRes();
                    }
                    Log.d(getString(R.string.log_tag), "progressLoop: cancelWifiConnect");
                    WifiControl.wifiDisconnect(DeviceConnActivity.this);

                    percentage_ui = 0;
                    percentage_Initialized = 0;
                    wifiScan();

                    Thread cs = new Thread() {
                        public void run() {
                            DeviceConnActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // our code to run inside UI thread here
                                    textViewConnectStatus.setText("");
                                    textViewConnectStatusPortrait.setText("");
                                    mProgressBarInitializing.setProgress(percentage_ui);
                                    mProgressBarInitializingPortrait.setProgress(percentage_ui);
                                    mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    };
                    cs.start();
                    return;
                }

                // Before the scan view starts, every pending callback is removed, including the QR
                // timeout and list wait. Passing null clears all of them, so none of them runs
                // after finish().
                if (percentage_ui == 100) {
                    Log.d(getString(R.string.log_tag), "progressLoop: 100");

                    Probe.setDoNotFPGAUpgrade(true);
                    Probe.loopFPGAUpdateOn=false;

                    SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this);
                    Probe.autoSetGoodChannelMaster = mPref.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);

                    percentage_ui = 0;
                    percentage_Initialized = 0;
                    if (Probe.loopModeOn)
                        Probe.successCount++;

                    textViewConnectStatus.setText("");
                    textViewConnectStatusPortrait.setText("");
                    Probe.DetachSysThread2();
                    Probe.resetPresetIdx();

                    mHandler.removeCallbacksAndMessages(updateLoop);
                    mHandler.removeCallbacksAndMessages(QRLoadingTimeOut);
                    mHandler.removeCallbacksAndMessages(ConnListWaiting);
                    mHandler.removeCallbacksAndMessages(null);
                    startActivity(scanViewIntent);
                    Log.d(getString(R.string.log_tag), "After startActivity(scanViewIntent);");
                    finish();
                    Log.d(getString(R.string.log_tag), "After DeviceConnActivity.this.finish();");
                } else if (percentage_Initialized == -1) {
                    showAllert(getString(R.string.fpga_version_error));
                    mImageButtonDisconnectProbe.performClick();
                } else {
                    if (percentage_ui < percentage_Initialized) {
                        Log.d(getString(R.string.log_tag), "progressLoop: +10");
                        // percentage_ui is raised on the handler thread before the UI hop. The
                        // next tick is posted from inside the UI runnable, so only one tick is
                        // queued at a time.
                        percentage_ui += 10;
                        Thread cs = new Thread() {
                            public void run() {
                                DeviceConnActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startQRcode = false;
                                        // our code to run inside UI thread here
                                        if (percentage_ui == 10) {
                                            DeviceConnActivity.this.setProgressDlgVisibility(false);
                                            if (alertConnect != null && alertConnect.isShowing()) {
                                                alertConnect.dismiss();
                                            }
                                            mHandler.removeCallbacks(QRLoadingTimeOut);
                                            Log.d(getString(R.string.log_tag), "progressLoop: ==10: mHandler.removeCallbacks(QRLoadingTimeOut); is called");
                                        }
                                        // The good-channel dialog is closed once loading reaches
                                        // 60%. The field is nulled so later ticks skip it.
                                        if (percentage_ui >= 60 && goodChannelLoadAlert != null) {
                                            txvGoodCHPercentage.setText("100%");
                                            goodChannelLoadAlert.dismiss();
                                            goodChannelLoadAlert = null;
                                        }

                                        // The 5 GHz override is cleared once loading advances, so
                                        // only one connect attempt uses channel 40.
                                        switchTo5GHz = false;
                                        textViewConnectStatus.setText(getString(R.string.loading) + ": " + percentage_ui + " %");
                                        textViewConnectStatusPortrait.setText(getString(R.string.loading) + ": " + percentage_ui + " %");
                                        mProgressBarInitializing.setProgress(percentage_ui);
                                        mProgressBarInitializingPortrait.setProgress(percentage_ui);
                                        mHandler.postDelayed(updateLoop, 100);
                                    }
                                });
                            }
                        };
                        cs.start();
                    } else
                        mHandler.postDelayed(updateLoop, 500);
                }
            }
        };
        mHandler.postDelayed(updateLoop, 500);
    }

    /**
     * Returns true if the folder exists or was created. mkdir creates one level only, so the
     * storage path itself must already exist. A toast names the path on failure.
     */
    private boolean creatRawDir() {
        String mcloudFolderName = getString(R.string.folder_raw_name);

        File rawFile = new File(
                CommonUtils.getLelStoragePath(), mcloudFolderName);
        if (!rawFile.exists()
                && !rawFile.mkdir()) {
            showToast(getString(R.string.fail_to_cr_fold) + " - " + rawFile.getAbsolutePath());
            return false;
        }
        return true;
    }

    private void showToast(String strMsg) {
        CommonUtils.showToast(this, strMsg, Toast.LENGTH_SHORT);
    }

    /**
     * AlertScanTitle changes only when the index update succeeds and the patient is found;
     * otherwise it keeps its value.
     */
    private void updatePatientId()
    {
        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        if(patientInfo.updateCurrentPatientIndex()) {
            PatientModel p = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
            if(p!=null)
                Probe.AlertScanTitle = p.get_MRN(false);
        }
    }

    /**
     * Each call replaces the SysAlert reference with a new cancelable dialog.
     */
    AlertDialog showSysAlert(String errmsg)

    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(errmsg)
                .setCancelable(true);
        SysAlert=builder.create();
        SysAlert.show();

        return SysAlert;
    }
    /**
     * Reconnects to the SSID held in Re_SSID.
     */
    private void ForceReConnectSSIDfromOtherActivity(){
        ForceconnectSSID(Re_SSID);
    }


}
