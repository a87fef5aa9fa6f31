package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.bradatra.leltekultrasound.customview.FPGAUdatingDialog;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.model.FireBaseSavedData;
import com.bradatra.utils.IUpdate;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.io.File;
import java.util.Locale;

/*********************************************************************************
 connect the ultrasound device.
 init it.
 *********************************************************************************/
public class DeviceConnActivity extends AppCompatActivity implements
        Probe.SystemListener,
        Probe.UsbListener,
        PopupwindowHomePageUserMenu.PopupUserMenICallback,
        QRScannerUtil.QRScanResultListener,
        WifiControl.WiFiStatusCallback {

    //
    // LEL filed----------------------------------------
    //

    public static FireBaseSavedData fireBaseSavedData;
    public static Probe uniqueProbe;

    /**
     * When true, onSystemError skips the Wi-Fi retry and channel handling and only tells error 505
     * apart from every other code.
     */
    public static boolean usbMode = false;

    //
    // version----------------------------------------
    //
    public static String versionName = "1.0.0";
    public static int versionCode;

    //
    // dialog
    //
    AlertDialog alertConnect;
    /**
     * While this is non-null, generic system errors go to systemErrorGoodChannel instead of the
     * retry counter.
     */
    private AlertDialog goodChannelLoadAlert;


    //
    // view filed-----------------------------------------

    private ProgressBar mProgressBarInitializing;
    private ProgressBar mProgressBarInitializingPortrait;
    private TextView textViewConnectStatus;
    private TextView textViewConnectStatusPortrait;
    private TextView txv_version;
    private TextView txv_version_portrait;
    private TextView myTitle;
    private TextView txt_fail;
    private TextView txt_retry1;
    private TextView txt_retry2;

    //
    // handler filed--------------------------------------
    //
    private Handler mHandler;
    private IUpdate updateFPGA;

    private Runnable QRLoadingTimeOut;
    private Runnable retryCoontDown;

    private boolean startQRcode = false;

    /**
     * Seconds left in the reconnect dialog. At 0 the next tick retries, and below 0 the next tick
     * gives up.
     */
    private int countdown = 0;
    /**
     * Counts generic Wi-Fi system errors in a row: 1 retries at once, 2 shows the countdown
     * dialog, 3 gives up and resets to 0.
     */
    private int connectingRetryCount = 0;
    private int retryFPGAUpdate = 0;


    private TextView txvGoodCHPercentage;
    private int percentage_ui;
    private int percentage_Initialized;
    private int batteryLevel;
    /**
     * Grows by 30 for each error 300; after three of them the label reads "90%".
     */
    private int goodCHPercentage = 0;

    /**
     * On Android Q, ErrorAlertDisconnection leaves Wi-Fi connected, so the failure paths below
     * disconnect it themselves.
     */
    public boolean isAndroidQ=false;

    private boolean forceUpgrade() {
        // Creates the shared UIFeature on first use so isPhaseArray can be asked before anything
        // else has built it.
        if (Probe.mUIFeature == null) Probe.mUIFeature = new UIFeature(Probe.getRealProbeType());
        return uniqueProbe.LelFpgaSpiCheckGoldenLoaded() || Probe.mUIFeature.isPhaseArray();
    }

    @Override
    public void onInitializingLowVoltageError() {
        // Releasing the JNI resources, disconnecting and scanning run off the UI thread; only the
        // view reset and the alert go back to it.
        new Thread() {
            @Override
            public void run() {
                ErrorAlertDisconnection();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        ErrorAlertDisconnectionUI();

                        // Only an FPGA update in progress records the failure and ends the update;
                        // a plain connect just shows the alert.
                        if(updateFPGA!=null){
                            if(updateFPGA.dialogUpdatingIsShowing()){
                                fireBaseSavedData.setInitBatteryFail(true);
                                retryFPGAUpdate = 0;
                                updateFPGA.updateFailed();
                                // Skipped in FPGA loop mode so the unattended update loop keeps
                                // its connection.
                                if(isAndroidQ && !Probe.loopFPGAUpdateOn) WifiControl.wifiDisconnect(DeviceConnActivity.this);
                            }
                        }

                        showAllert(getString(R.string.status_battery_level_toolow));
                    }
                });
            }
        }.start();
    }

    @Override
    public void onInitializingHiTemperatureError() {
        new Thread() {
            @Override
            public void run() {
                ErrorAlertDisconnection();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        ErrorAlertDisconnectionUI();

                        if(updateFPGA!=null){
                            if(updateFPGA.dialogUpdatingIsShowing()){
                                fireBaseSavedData.setInitTemperatureFail(true);
                                retryFPGAUpdate = 0;
                                updateFPGA.updateFailed();
                                if(isAndroidQ && !Probe.loopFPGAUpdateOn) WifiControl.wifiDisconnect(DeviceConnActivity.this);
                            }
                        }

                        showAllert(getString(R.string.status_probe_over_heat));
                    }
                });
            }
        }.start();
    }


    /**
     * With updateFromSystem true this rebuilds the calibration string from the native side and
     * stores it in Probe.timerGlobalCalInfo. Otherwise it returns that stored string, or else a
     * summary of saved file counts.
     */
    private String getTimerGlobalCalInfo(boolean updateFromSystem) {

        String connect_type= "";
        WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        // The band suffix is appended to both forms of the string.
        if(wifiManager.is5GHzBandSupported())
            connect_type = "  2.4G_5G";
        else
            connect_type = "  2.4G";

        if (updateFromSystem) {
            // Three calibration groups (0 to 2), each holding three values. Value 1 has one
            // decimal and values 2 and 3 have four. Locale.ENGLISH keeps the decimal separator a
            // dot on any device locale, so 3.14159 always prints as "3.1416".
            return Probe.timerGlobalCalInfo = "version: " + versionName + "_" + versionCode +
                    "_(" + String.format(Locale.ENGLISH,"%.1f",LelJNI.LelGetTimerGlobalCalInfo(0, 1)) +
                    "_" + String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(0, 2)) +
                    "_" + String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(0, 3)) +
                    ")_(" + String.format(Locale.ENGLISH,"%.1f",LelJNI.LelGetTimerGlobalCalInfo(1, 1)) +
                    "_" + String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(1, 2)) +
                    "_" + String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(1, 3)) +
                    ")_(" + String.format(Locale.ENGLISH,"%.1f",LelJNI.LelGetTimerGlobalCalInfo(2, 1)) +
                    "_" + String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(2, 2)) +
                    "_" + String.format(Locale.ENGLISH,"%.4f",LelJNI.LelGetTimerGlobalCalInfo(2, 3)) + ")" +
                    connect_type;
        } else {
            // Once a calibration string has been stored, it is returned in place of the file
            // counts.
            if (!Probe.timerGlobalCalInfo.equals("")) return Probe.timerGlobalCalInfo;
            File[] files = getFilesDir().listFiles();
            int cntV = 0 /*mp4*/, cntR = 0 /*jpg*/, cntN = 0 /*png*/, cntT = 0 /*bmp*/;
            // Only one level of subdirectories is read. Videos count only inside subdirectories,
            // and images count only at the top level.
            for (int f = 0; f < files.length; ++f) {
                if (files[f].isDirectory()) {
                    File[] fileStorages = files[f].listFiles();
                    for (int g = 0; g < fileStorages.length; ++g)
                        if (fileStorages[g].getName().contains(".mp4"))
                            ++cntV;
                } else if (files[f].getName().contains(".jpg")) {
                    ++cntR;
                } else if (files[f].getName().contains(".png")) {
                    ++cntN;
                } else if (files[f].getName().contains(".bmp")) {
                    ++cntT;
                }
            }
            // Counts come out in the order mp4, jpg, png, bmp, for example "files= 2, 5, 0, 1".
            return "version: " + versionName + "_" + versionCode +
                    ", files= " + cntV + ", " + cntR + ", " + cntN + ", " + cntT + connect_type;
        }
    }

    /**
     * Handles a failure on the good-channel path: drops the connect timeout, tears down the
     * connection, then reconnects to the same SSID after 6 s.
     */
    private void systemErrorGoodChannel(final float err){

        // Removed first so the pending connect timeout cannot fire while the delayed reconnect is
        // waiting.
        mHandler.removeCallbacks(QRLoadingTimeOut);
        new Thread() {
            @Override
            public void run() {
                ErrorAlertDisconnection();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(err==300) {
                            goodCHPercentage = goodCHPercentage + 30;
                            txvGoodCHPercentage.setText(goodCHPercentage + "%");
                        }

                        // Each call queries the native values again and overwrites the stored
                        // calibration string.
                        txv_version.setText(getTimerGlobalCalInfo(true));
                        txv_version_portrait.setText(getTimerGlobalCalInfo(true));

                        // The load alert is shown at most once, because a non-null
                        // goodChannelLoadAlert routes later errors straight here.
                        if(goodChannelLoadAlert==null && Probe.autoSetGoodChannel){
                            showAutoChannelLoadAlert();
                        }

                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        ErrorAlertDisconnectionUI();

                        // The 6000 ms delay lets the disconnect and the Wi-Fi scan started above
                        // run before the reconnect.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectQrSSID(Probe.retrySSID.trim(),false);
                                    }
                                });
                            }
                        }, 6000);

                    }
                });
            }
        }.start();
    }

    @Override
    public void onSystemError(final String error) {
        // The code may arrive as a decimal string: "300.0" becomes 300. A string that is not a
        // number throws NumberFormatException before any branch runs.
        int err = (int)Float.parseFloat(error);

        if(!usbMode){
            // These codes restart the retry sequence. 301 and 310 then fall through to the generic
            // path at its first retry, and 380 only shows its alert.
            if(err==301 || err==310 || err==380) connectingRetryCount=0;

            if(err==350){
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    showAutoChannelAlert();
                  }
                });
                return;
            }

            if(err ==300){
                systemErrorGoodChannel(err);
                return;
            }

            if(err ==380){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recommendChange5GChannelAlert();
                    }
                });
                return;
            }

            // Error 505 always disconnects Wi-Fi, on Android Q too, unlike the generic failure
            // path.
            if(err == 505){
                new Thread() {
                    @Override
                    public void run() {
                        ErrorAlertDisconnection();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startQRcode = false;
                                setProgressDlgVisibility(false);
                                ErrorAlertDisconnectionUI();

                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                showAllert(getString(R.string.connect_invalid_probe));
                            }
                        });
                    }
                }.start();

                return;
            }

            // Incremented on the calling thread before the worker starts, so the UI step below
            // sees this error's count.
            if(goodChannelLoadAlert==null){
                mHandler.removeCallbacks(QRLoadingTimeOut);
                connectingRetryCount++;
                new Thread() {
                    @Override
                    public void run() {
                        ErrorAlertDisconnection();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startQRcode = false;
                                setProgressDlgVisibility(false);
                                ErrorAlertDisconnectionUI();

                                if(connectingRetryCount == 1){

                                    if(Probe.loopModeOn) {
                                        Probe.retry1Count++;
                                        txt_retry1.setText("Retry 1 Count: " + Probe.retry1Count);
                                    }

                                    if(updateFPGA!=null){
                                        if(updateFPGA.dialogUpdatingIsShowing()){
                                            fireBaseSavedData.setSystem1Fail(true);
                                            fireBaseSavedData.setSystem1FailErrorCode(error);
                                        }
                                    }

                                    retry();
                                    showToast(getString(R.string.toast_first_retry));
                                }else if(connectingRetryCount == 2){


                                    if(updateFPGA!=null){
                                        if(updateFPGA.dialogUpdatingIsShowing()){
                                            fireBaseSavedData.setSystem2Fail(true);
                                            fireBaseSavedData.setSystem2FailErrorCode(error);
                                        }
                                    }

                                    showErrorAllert(getString(R.string.retry_again));
                                }else if(connectingRetryCount == 3){

                                    if(Probe.loopModeOn) {
                                        Probe.failCount++;
                                        txt_fail.setText("Connect Fail: " + Probe.failCount);
                                    }

                                    // Reset so the next error starts again at the first retry.
                                    connectingRetryCount = 0;

                                    if(updateFPGA!=null){
                                        if(updateFPGA.dialogUpdatingIsShowing()){
                                            fireBaseSavedData.setSystem3FailErrorCode(error);
                                            retryFPGAUpdate = 0;
                                            updateFPGA.updateFailed();
                                            if(isAndroidQ && !Probe.loopFPGAUpdateOn) WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                        }
                                    }


                                    Log.d(getString(R.string.log_tag), "DeviceConnActivity: showAllertConnRetryFail: retry time out");

                                    showAllertConnRetryFail();
                                }
                            }
                        });
                    }
                }.start();
            }else{
                // The error code is passed on, but only 300 raises the percentage there.
                systemErrorGoodChannel(err);
            }
        }else{
            if(err == 505){
                new Thread() {
                    @Override
                    public void run() {
                        ErrorAlertDisconnection();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startQRcode = false;
                                setProgressDlgVisibility(false);
                                ErrorAlertDisconnectionUI();

                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                showAllert(getString(R.string.connect_invalid_probe));
                            }
                        });
                    }
                }.start();

                return;
            }

            // In USB mode there is no retry: every code other than 505 shows an alert with the raw
            // code appended.
            new Thread() {
                @Override
                public void run() {
                    ErrorAlertDisconnection();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startQRcode = false;
                            setProgressDlgVisibility(false);
                            ErrorAlertDisconnectionUI();
                            showAllert(getString(R.string.on_sys_err) + error);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Runs on a worker thread. Native resources are released only once a probe exists, and a Wi-Fi
     * scan always follows.
     */
    private void ErrorAlertDisconnection() {
        if (null != uniqueProbe) {
            Probe.ResetTableLoad();
            Probe.LelReleaseJniRes();
        }
        if(!isAndroidQ)WifiControl.wifiDisconnect(this);
        wifiScan();
    }


    /**
     * Must run on the UI thread: it clears progress and status and dims both orientation layouts
     * to 30 % opacity.
     */
    private void ErrorAlertDisconnectionUI() {
        percentage_ui = 0;
        percentage_Initialized = 0;
        batteryLevel = 0;
        mProgressBarInitializing.setAlpha(0.3f);
        mProgressBarInitializing.setProgress(percentage_ui);
        mProgressBarInitializingPortrait.setAlpha(0.3f);
        mProgressBarInitializingPortrait.setProgress(percentage_ui);
        textViewConnectStatus.setText("");
        textViewConnectStatusPortrait.setText("");
    }


    /**
     * <h1>showAlertAndOkAction</h1>
     * Display custom alert, with onOK click listener.
     *
     * @param msg alert message.
     * @param ok  Listener when ok action clicked.
     */
    void showAlertAndOkAction(String msg, DialogInterface.OnClickListener ok) {
        // Cancelable, unlike showAllert, so back or an outside tap closes it without calling ok.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, ok)
                .create().show();
    }

    void showAllert(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    public void showAllertConnRetryFail(){

        String title = getString(R.string.connect_probe_fail_title);
        String msg = getString(R.string.connect_probe_fail_msg);

        // When the failure dialog is already up, its title and message are updated in place rather
        // than stacking a second dialog.
        if(alertConnect!=null && alertConnect.isShowing()){
            myTitle.setText(title);
            alertConnect.setMessage(msg);
        }else {
            myTitle = new TextView(this);
            myTitle.setText(title);
            myTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            myTitle.setTextSize(16);
            myTitle.setTextColor(Color.WHITE);
            alertConnect = new AlertDialog.Builder(this)
                    .setCustomTitle(myTitle)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            alertConnect.show();
        }
    }
     void showAllertFPGARetryFail(final FPGAUdatingDialog dialogUpdating, final int errorCode, String title, String msg){

        TextView myTitle = new TextView(this);
        myTitle.setText(title);
        myTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        myTitle.setTextSize(16);
        myTitle.setTextColor(Color.WHITE);

        // In FPGA loop mode no dialog is shown and the failure is reported at once, so the loop
        // does not wait for a tap.
        if(!Probe.loopFPGAUpdateOn) {
            new AlertDialog.Builder(this)
                    .setCustomTitle(myTitle)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogUpdating.updateFailed(errorCode, true);
                            if(isAndroidQ && !Probe.loopFPGAUpdateOn) WifiControl.wifiDisconnect(DeviceConnActivity.this);
                        }
                    })
                    .create().show();
        }else{
            dialogUpdating.updateFailed(errorCode, true);
            if(isAndroidQ && !Probe.loopFPGAUpdateOn) WifiControl.wifiDisconnect(DeviceConnActivity.this);
        }
    }

    void showErrorAllert(String msg) {
        // Ticks every 1000 ms, showing 4, 3, 2 and 1, then retries on the fifth tick, about 5 s
        // after the dialog opens.
        countdown = 4;
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takes effect on the next tick, up to 1 s later, which takes the give-up
                        // branch.
                        countdown = -1;
                    }
                })
                .setNegativeButton(getString(R.string.reconnection), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Makes the next tick retry at once instead of finishing the count.
                        countdown = 0;
                    }
                })
                .create();

        alert.show();
        retryCoontDown = new Runnable() {
            @Override
            public void run() {
                if (countdown == 0) {
                    mHandler.removeCallbacksAndMessages(retryCoontDown);
                    if(Probe.loopModeOn) {
                        Probe.retry2Count++;
                        txt_retry2.setText("Retry 2 Count: " + Probe.retry2Count);
                    }
                    retry();
                    alert.dismiss();
                } else if (countdown > 0) {
                    alert.setMessage(getString(R.string.retry_again_count) + " " + countdown + " " + getString(R.string.retry_again_second));
                    // Only this branch posts again, so the countdown stops by itself after a retry
                    // or a give-up.
                    mHandler.postDelayed(DeviceConnActivity.this.retryCoontDown, 1000);
                }else{
                    mHandler.removeCallbacksAndMessages(retryCoontDown);
                    // Giving up clears the retry sequence, so the next error retries from the
                    // first step.
                    connectingRetryCount = 0;
                    if(updateFPGA!=null) {
                        if (updateFPGA.dialogUpdatingIsShowing()) {
                            retryFPGAUpdate = 0;
                            updateFPGA.updateFailed();
                            if(isAndroidQ && !Probe.loopFPGAUpdateOn) WifiControl.wifiDisconnect(DeviceConnActivity.this);
                        }
                    }
                    showAllert(getString(R.string.retry_fail_msg));
                    alert.dismiss();
                }
                // Runs after every branch. After a retry or a give-up the value goes negative, but
                // no further tick is pending.
                -- countdown;
            }
        };
        mHandler.postDelayed(retryCoontDown, 1000);
    }

}
