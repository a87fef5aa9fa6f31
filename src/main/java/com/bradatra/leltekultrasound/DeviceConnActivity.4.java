package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.bradatra.leltekultrasound.customview.FPGAUdatingDialog;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.IUpdate;
import com.bradatra.utils.LelPDFListener;
import com.bradatra.utils.BradatraUpdateFPGA;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen that connects to the probe over WiFi or USB, tracks initialization progress, and runs the
 * FPGA update with a bounded retry count. Probe state is shared through the static uniqueProbe and
 * usbMode fields.
 */
public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener, Probe.UsbListener, PopupwindowHomePageUserMenu.PopupUserMenICallback, QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {

    private static final int INIT_PERCENTAGE = 0;
    /**
     * Only a progress report equal to this value builds the UI feature set and starts
     * progressLoop. Other values are only stored.
     */
    private static final int READY = 5;

    private Runnable QRLoadingTimeOut;
    private boolean startQRcode = false;

    /**
     * retryFPGAUpdate never rises above this value. Reaching it shows the retry-failed alert and
     * resets the counter to 0.
     */
    private static final int FPGA_RETRY = 3;
    /**
     * A retry counter at or above this value is reset to 0 in onInitializedFpgaUpdate, so the next
     * update starts fresh with a new updater.
     */
    private static final int PROBE_STATE_FPGA_JUMP = 1000;
    private int percentage_Initialized = INIT_PERCENTAGE;
    private int percentage_ui = 0;
    private int batteryLevel;


    private TextView textProbeStatus;
    private TextView textProbeStatusPortrait;
    private ProgressBar mProgressBarInitializing;
    private ProgressBar mProgressBarInitializingPortrait;

    private TextView update_testCnt, update_success, update_fail;

    private int retryFPGAUpdate = 0;
    private boolean FPGAUpdateSuccess = false;
    public String successProbeName;

    private boolean FPGAUpdateReboot = false;
    public String rebootProbeName;
    public String rebootProbeFPFAVersion;

    public static Probe uniqueProbe;
    private Handler mHandler;
    private IUpdate updateFPGA;

    private Button usbButton;
    private boolean skipFPGAUpdate = false;

    public static boolean usbMode = false;
    private Dialog progressDialog;

    ImageButton mImageButtonDisconnectProbe;

    // for android Q
    public boolean isAndroidQ;

    private LelPDFListener pdfListener;

    private boolean enable5GHzSwitchPrompt;
    private boolean switchTo5GHz;

    public void setPDFViewProperty(PDFView.Configurator configurator) {
        configurator.defaultPage(0).onTap(pdfListener).onPageChange(pdfListener).enableSwipe(true).enableAnnotationRendering(true).onLoad(pdfListener)
                .scrollHandle(new DefaultScrollHandle(this)).spacing(10).onPageError(pdfListener).enableDoubletap(true).load();
    }

    /**
     * Creates the dialog lazily, only when showing it. Hiding when none exists does nothing.
     * Hiding also drops the instance, so the next show builds a new one.
     */
    private void setProgressDlgVisibility(boolean visible) {

        if (progressDialog == null) {
            if (!visible)
                return;
            progressDialog = new Dialog(DeviceConnActivity.this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            progressDialog.setCancelable(true);
        }


        if (visible) {

            // While shown, the dialog is never cancelable, whatever was set when it was created.
            progressDialog.setCancelable(false);

            progressDialog.show();
        } else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Called with initialization progress. At READY the UIFeature is rebuilt for the real probe
     * type before presets are exited and the audio buffer is set.
     */
    @Override
    public void onInitializing(Integer progress) {
        percentage_Initialized = progress;
        if (percentage_Initialized == READY) {

            Probe.mUIFeature = null;
            Probe.mUIFeature = new UIFeature(Probe.getRealProbeType());

            uniqueProbe.Exit_preSetOptions();
            Probe.setAudioBuffer();

            // progressLoop runs on this worker thread, not the UI thread. View changes are posted
            // with runOnUiThread first.
            new Thread() {
                @Override
                public void run() {
                    DeviceConnActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBarInitializing.setVisibility(View.VISIBLE);
                            mProgressBarInitializingPortrait.setVisibility(View.VISIBLE);
                            textProbeStatus.setText(getString(R.string.title_click_to_setting_wifi));
                            textProbeStatusPortrait.setText(getString(R.string.title_click_to_setting_wifi));
                            textProbeStatusPortrait.setVisibility(View.GONE);
                        }
                    });
                    progressLoop();
                }
            }.start();
        }
    }

    /**
     * Called once the probe is initialized. In WiFi mode it picks channels and connects; in USB
     * mode it calls usbConnect. Both run off the UI thread.
     */
    @Override
    public void onInitialized() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.show_connected));
                mProgressBarInitializing.setAlpha(0.8f);
                mProgressBarInitializingPortrait.setAlpha(0.8f);
                if (usbMode)
                    usbConnectUi();
            }
        });
        new Thread() {
            @Override
            public void run() {
                if (!usbMode) {
                    // The auto good-channel preference is reread only when the connected SSID
                    // differs from the last remembered one. Reconnecting to the same SSID keeps
                    // the earlier value.
                    if (!Probe.goodChannelSSID.equals(WifiControl.getConnectedSSID().trim())) {
                        Probe.goodChannelSSID = WifiControl.getConnectedSSID().trim();
                        Probe.autoSetGoodChannel = prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);
                    }

                    Probe.force5GChannelStatus = prefs.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0);
                    Probe.forceChannelStatus = prefs.getInt("LEL_SYS_SETTING_CHANNEL", 0);

                    int connectTo5GChannel = 0;

                    // With auto mode on and no forced index, master mode sends -1 and otherwise 0.
                    // Any other case uses the stored preference as an index. For example, index 2
                    // sends sysSetting5GChannelList[2], so the stored index must be within that
                    // list.
                    if ((Probe.autoSetGoodChannel) && (Probe.force5GChannelStatus == 0)) {
                        if (Probe.autoSetGoodChannelMaster)
                            connectTo5GChannel = -1;
                        else
                            connectTo5GChannel = 0;
                    } else {
                        connectTo5GChannel = Probe.sysSetting5GChannelList[Probe.force5GChannelStatus];
                    }
                    // A pending 5 GHz switch overrides every choice above with channel 40.
                    if (switchTo5GHz) connectTo5GChannel = 40;

                    int connectChannel = 0;

                    if ((Probe.autoSetGoodChannel) && (Probe.forceChannelStatus == 0)) {
                        if (Probe.autoSetGoodChannelMaster)
                            connectChannel = -1;
                        else
                            connectChannel = 0;
                    } else {
                        connectChannel = Probe.sysSettingChannelList[Probe.forceChannelStatus];
                    }

                    // HUAWEI / HONOR devices connect with flag -1
                    int ConnectProbeFlag = 0;
                    if (Build.BRAND.equalsIgnoreCase("HUAWEI") || Build.BRAND.equalsIgnoreCase("HONOR")) {
                        ConnectProbeFlag = -1;
                    }

                    // The gauge flag is passed to the probe as a float, 1.0 for disabled and 0.0
                    // for enabled.
                    Probe.sysDisableGauge = prefs.getBoolean("LEL_SYS_SETTING_DISABLE_GAUGE", false);
                    if (Probe.sysDisableGauge)
                        Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 1.0f);
                    else
                        Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 0.0f);


                    setLelDefaultIDBeforeConnect(WifiControl.getConnectedSSID().trim());



                    Probe.LelSetStr(CommonId.ParamId.STR_BUILD_FLAVOR.getValue(), "SYMETEC", 0);


                    // The SSID is trimmed everywhere it is read, so it matches goodChannelSSID
                    // compared above.
                    Probe.ConnectProbe(0, (byte) 1, false, 0, connectChannel, connectTo5GChannel,
                            WifiControl.getConnectedSSID().trim(), ConnectProbeFlag, enable5GHzSwitchPrompt);
                } else {
                    usbConnect();
                }
            }
        }.start();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }, 100L);
    }

    /**
     * Resets the QR flag, the dialog, the battery level and both progress bars after a failed
     * initialization.
     */
    @Override
    public void onInitializationError() {
        new Thread() {
            @Override
            public void run() {
                DeviceConnActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startQRcode = false;

                        setProgressDlgVisibility(false);
                        showToast(getString(R.string.conn_fail));
                        batteryLevel = 0;
                        mProgressBarInitializing.setProgress(0);
                        mProgressBarInitializingPortrait.setProgress(0);
                    }
                });
            }
        }.start();
    }

    /**
     * Resets probe and UI state after an update or connection attempt. JNI resources are released
     * only when a probe exists. With isWiFiScan set, WiFi is disconnected before the rescan,
     * except on Android Q; on Android Q the update callbacks disconnect on their own.
     */
    public void FPGAfinishReset(boolean isWiFiScan) {
        setProgressDlgVisibility(false);
        if (uniqueProbe != null) {
            Probe.ResetTableLoad();

            Probe.LelReleaseJniRes();
        }

        mProgressBarInitializing.setProgress(0);
        mProgressBarInitializingPortrait.setProgress(0);

        Log.d(getString(R.string.log_tag), "FPGAfinishReset  Probe.retrySSID:"+ Probe.retrySSID);
        connectStatus(getString(R.string.not_connected),Probe.retrySSID,-1);

        if (!isAndroidQ) {
            if (isWiFiScan) {
                WifiControl.wifiDisconnect(this);
            }
        }


        percentage_ui = 0;
        percentage_Initialized = INIT_PERCENTAGE;
        if (isWiFiScan) {
            wifiScan();
        }
        mProgressBarInitializing.setProgress(percentage_ui);
        mProgressBarInitializingPortrait.setProgress(percentage_ui);

        mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);

    }

    /**
     * Same as FPGAfinishReset(true): always disconnects (below Android Q) and rescans.
     */
    public void FPGAfinishReset() {
        FPGAfinishReset(true);
    }

    /**
     * Dereferences uniqueProbe at once, so it must be set before this callback arrives.
     */
    @Override
    public void onInitializedFpgaUpdate() {

        Log.d(getString(R.string.log_tag)+" FPGA_battery", uniqueProbe.checkBatteryCurrentLevel()+ ","+retryFPGAUpdate);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // counter at or beyond the jump value starts a fresh update
                if(retryFPGAUpdate >= PROBE_STATE_FPGA_JUMP)
                    retryFPGAUpdate = 0;

                // A counter of 0 means a first attempt: a new updater and callbacks are built. A
                // nonzero counter reuses the existing updater through retryUpdate.
                if (retryFPGAUpdate == 0) {

                    // Clearing master mode makes the next auto-channel connection send 0 instead
                    // of -1.
                    Probe.autoSetGoodChannelMaster = false;
                    // Locale.ENGLISH keeps the day/month/year 24-hour stamp in ASCII digits
                    // regardless of device locale.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

                    Date currentTime_1 = new Date();


                    Probe.rUpdateStart_Time = formatter.format(currentTime_1);

                    updateFPGA = new BradatraUpdateFPGA(DeviceConnActivity.this, uniqueProbe);
                    updateFPGA.setUpdateCallback(new IUpdate.Callback() {
                        @Override
                        public void upgradeSuccess(final FPGAUdatingDialog dialogUpdating) {

                            runOnUiThread(() -> {

                                FPGAUpdateSuccess = true;

                                successProbeName = Probe.retrySSID;

                                Log.d(getString(R.string.log_tag), "onInitializedFpgaUpdate  successProbeName:"+ successProbeName);

                                // A status of 1.0 or more means the probe reloaded the new FPGA
                                // itself. In that case the WiFi scan is skipped, and retry
                                // reconnects after the dialog is acknowledged. Otherwise the user
                                // is asked to reboot the probe.
                                boolean reloadSuccess = Probe.GetParam(CommonId.ParamId.SYS_FPGA_SPI_RELOAD_STATUS) >= 1.0f;

                                FPGAfinishReset(!reloadSuccess);

                                showToast(reloadSuccess ? getString(R.string.fpga_update_success) : getString(R.string.fpga_update_success) + getString(R.string.fpga_reboot_probe));

                                retryFPGAUpdate = 0;
                                // On Android Q, FPGAfinishReset does not disconnect, so it is done
                                // here. Loop-update mode skips it to keep the test cycle
                                // connected.
                                if(isAndroidQ && !Probe.loopFPGAUpdateOn){
                                    if(!reloadSuccess) {
                                        WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                    }
                                }
                                dialogUpdating.updateSuccess(reloadSuccess);
                                dialogUpdating.setOnUpdateSuccessListener(() -> {
                                    Log.d(getString(R.string.log_tag), "setOnUpdateSuccessListener upgradeSuccess");
                                    if (reloadSuccess) {
                                        retry();
                                    }
                                });
                                // In loop-update mode the dialog is advanced automatically to
                                // start the next cycle.
                                if(Probe.loopFPGAUpdateOn){
                                    updateFPGA.autoClick();

                                }
                            });
                        }

                        @Override
                        public void upgradeFailed(int error, final FPGAUdatingDialog dialogUpdating) {
                            runOnUiThread(() -> {
                                // Error -3000 means a reboot is needed. The SSID and current FPGA
                                // revision are saved so the next connection can tell whether the
                                // probe was actually rebooted.
                                if (error == -3000) {
                                    FPGAUpdateReboot = true;
                                    rebootProbeName = Probe.retrySSID;
                                    rebootProbeFPFAVersion = Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev());
                                    retryFPGAUpdate = 0;
                                    FPGAfinishReset();

                                    Log.d(getString(R.string.log_tag), "upgradeReboot  errorCode:"+ error+","+ rebootProbeFPFAVersion);
                                    dialogUpdating.updateFailed(error, true);
                                    if (isAndroidQ  && !Probe.loopFPGAUpdateOn) {
                                        WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                    }
                                } else {

                                    // The counter is capped at FPGA_RETRY, so the check below sees
                                    // it reach the limit exactly once.
                                    if (retryFPGAUpdate < FPGA_RETRY)
                                        retryFPGAUpdate++;

                                    Log.d(getString(R.string.log_tag), "upgradeFailed  errorCode:"+ error+","+retryFPGAUpdate+","+ usbMode);

                                    FPGAfinishReset();
                                    showToast(getString(R.string.fpga_upgrade_fail_with_errorcode) + error);

                                    // Below the limit, WiFi retries at once. USB waits 3 s and
                                    // retries only if still in USB mode; otherwise it shows the
                                    // retry-failed alert.
                                    if (retryFPGAUpdate < FPGA_RETRY) {
                                        dialogUpdating.updateRetry(error, retryFPGAUpdate);
                                        if (!usbMode) {
                                            showToast(getString(R.string.fpga_upgrade_failed_retry));
                                            retry();
                                        } else {
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d(getString(R.string.log_tag)+" retryUSB",""+ usbMode);
                                                    if (usbMode) {
                                                        showToast(getString(R.string.fpga_upgrade_failed_retry));
                                                        usbButton.performClick();
                                                    }
                                                    else {
                                                        showAllertFPGARetryFail(dialogUpdating, error, getString(R.string.fpga_upgrade_retry_failed_title),getString(R.string.fpga_upgrade_retry_failed_msg));
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    } else if (retryFPGAUpdate >= FPGA_RETRY) {
                                        retryFPGAUpdate = 0;
                                        showAllertFPGARetryFail(dialogUpdating, error, getString(R.string.fpga_upgrade_retry_failed_title),getString(R.string.fpga_upgrade_retry_failed_msg));
                                        if(Probe.loopFPGAUpdateOn)
                                            updateFPGA.autoClick();
                                    }
                                }
                            });
                        }

                        @Override
                        public void upgradeFailedChargeOrTrigger() {
                            runOnUiThread(() -> {
                                FPGAfinishReset();
                                if (isAndroidQ  && !Probe.loopFPGAUpdateOn) {
                                    WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                }

                            });

                        }

                        @Override
                        public void doNotUpgrade() {
                            runOnUiThread(() -> {
                                // Marks the probe to skip the upgrade, then reconnects over the
                                // current transport.
                                Probe.setDoNotFPGAUpgrade(true);

                                FPGAfinishReset();
                                skipFPGAUpdate = true;
                                if (!usbMode)
                                    retry();
                                else
                                    retryUSB();
                            });
                        }

                        @Override
                        public void upgradeFin() {
                            runOnUiThread(() -> {
                                update_testCnt.setText("Upgrade Count: " + Probe.updateCount);
                                update_success.setText("Upgrade Success: " + Probe.updateSuccessCount);
                                update_fail.setText("Upgrade Fail: " + Probe.updateFailCount);
                                if (!usbMode) {
                                    retry();
                                }
                                else {
                                    retryUSB();
                                }
                                // Runs after the reconnect is requested, once the counters are
                                // shown.
                                cleanFPGAUpgradeRecordItem();
                            });
                        }
                    });

                    Log.d(getString(R.string.log_tag), "onInitializedFpgaUpdate " + uniqueProbe.LelFpgaSpiCheckGoldenLoaded());

                    // Cancels the pending QR loading timeout so it cannot fire while the update
                    // runs.
                    if(QRLoadingTimeOut != null)
                        mHandler.removeCallbacks(QRLoadingTimeOut);

                    setProgressDlgVisibility(false);

                    // After a -3000 error: if it is the same probe with an unchanged FPGA
                    // revision, it was not rebooted, so only the alert is shown. Any other probe
                    // or revision clears the flag and starts the update again.
                    if (FPGAUpdateReboot) {
                        if (rebootProbeName.equals(Probe.retrySSID)) {
                            if (Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev()).equals(rebootProbeFPFAVersion)) {
                                new AlertDialog.Builder(DeviceConnActivity.this).setCancelable(false)
                                        .setMessage(getString(R.string.fpga_upgrade_alert_reboot_only))
                                        .setPositiveButton(getString(R.string.alert_ok),null)
                                        .create().show();
                                FPGAfinishReset();
                                return;
                            }
                        }
                        FPGAUpdateReboot = false;
                        updateFPGA.update(true);
                        return;
                    }

                    // After a success on the same probe, a running revision that differs from the
                    // update revision means a reboot is still pending. Matching revisions start no
                    // new update. A different probe clears the flag and updates. Loop-update mode
                    // always updates.
                    if (FPGAUpdateSuccess && !Probe.loopFPGAUpdateOn) {
                        if (successProbeName.equals(Probe.retrySSID)) {
                            if (!Integer.toHexString(uniqueProbe.LelFpgaSpiCurrentFPGARev()).equals(Integer.toHexString(uniqueProbe.LelFpgaSpiUpdateFPGARev()))) {
                                new AlertDialog.Builder(DeviceConnActivity.this).setCancelable(false)
                                        .setMessage(getString(R.string.fpga_upgrade_alert_reboot))
                                        .setPositiveButton(getString(R.string.alert_ok),null)
                                        .create().show();
                                FPGAfinishReset();
                                return;
                            }
                        } else {
                            FPGAUpdateSuccess = false;
                            updateFPGA.update(true);
                            return;
                        }
                    } else {
                        updateFPGA.update(true);
                    }

                } else {
                    // Retries reuse the updater and callbacks from the first attempt and start
                    // nothing once the limit is reached.
                    if (retryFPGAUpdate < FPGA_RETRY) {
                        setProgressDlgVisibility(false);
                        updateFPGA.retryUpdate();
                    }
                }
            }
        });
    }
}
