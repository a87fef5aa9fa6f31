package com.bradatra.leltekultrasound;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.journeyapps.barcodescanner.ScanOptions;
import com.bradatra.leltekultrasound.adapter.ProbeListAdapter;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.HashSet;

public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener , Probe.UsbListener ,
        PopupwindowHomePageUserMenu.PopupUserMenICallback , QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {

    private Button usbButton, Btn_reConnect, Btn_reConnect_Portrait;
    private TextView textViewConnectStatus, textViewConnectStatusPortrait, textViewConnectName, textViewConnectNamePortrait, textViewConnectFound;
    ImageButton mImageButtonDisconnectProbe;
    private ProgressBar mProgressBarInitializing, mProgressBarInitializingPortrait, mProgressBarWiFiScanLoad;
    /* Layout */
    private ListView listProbeName;
    /**
     * Static, so the mode is shared by all instances of this activity and survives recreation
     * within the process.
     */
    public static boolean usbMode = false;

    private Handler mHandler;
    private Runnable ConnListWaiting;
    private Runnable QRLoadingTimeOut;
    private boolean SSIDfound;

    /*QR*/
    public boolean isAndroidQ;
    private ArrayList<String> probe_list;
    private ProbeListAdapter probeListAdapter;
    private ActivityResultLauncher<ScanOptions> QRScannerLauncher;

    private boolean keepScanProbes, startQRcode;
    /**
     * Any other value makes onQRScanResult skip both branches, though the probe list is still
     * pushed to setProbeListNames.
     */
    private int qrScanType; // 0 = select probes, 1 = create probelist

    /*===================Auto Adjust Channel=====================*/
    private View mGoodCHPanel;
    private AlertDialog goodChannelLoadAlert;
    private LinearLayout lytGoodCHLoadCancel, lytGoodCHCancel;
    private LottieAnimationView imgLoadGoodCH;
    private TextView txvGoodCHPercentage, txvGoodCHMainMsg, txvGoodCHSubMsg, txvGoodCHCancel, txvGoodCHCancelNo,  txvGoodCHCancelYes, txvGoodCHRunNo, txvGoodCHRunYes;
    private int goodCHPercentage;
    private LinearLayout lytRunGoodCH;
    private float goodChannelLoadAlertScale;
    private boolean enable5GHzSwitchPrompt, switchTo5GHz;

    private void initAutoChannelDialogView(View view){
        imgLoadGoodCH = view.findViewById(R.id.imgLoadGoodCH);
        lytRunGoodCH = view.findViewById(R.id.lytRunGoodCH);
        lytGoodCHLoadCancel = view.findViewById(R.id.lytGoodCHLoadCancel);
        lytGoodCHCancel = view.findViewById(R.id.lytGoodCHCancel);
        txvGoodCHPercentage = view.findViewById(R.id.txvGoodCHPercentage);
        txvGoodCHMainMsg = view.findViewById(R.id.txvGoodCHMainMsg);
        txvGoodCHSubMsg = view.findViewById(R.id.txvGoodCHSubMsg);
        txvGoodCHRunNo = view.findViewById(R.id.txvGoodCHRunNo);
        txvGoodCHRunYes = view.findViewById(R.id.txvGoodCHRunYes);
        txvGoodCHCancel = view.findViewById(R.id.txvGoodCHCancel);
        txvGoodCHCancelNo = view.findViewById(R.id.txvGoodCHCancelNo);
        txvGoodCHCancelYes = view.findViewById(R.id.txvGoodCHCancelYes);
    }
    void showAutoChannelAlert(){
        mGoodCHPanel = getLayoutInflater().inflate(R.layout.good_channel_dialog, null);
        initAutoChannelDialogView(mGoodCHPanel);
        txvGoodCHMainMsg.setText(getString(R.string.good_channel_change));
        txvGoodCHSubMsg.setText(getString(R.string.good_channel_change2));
        lytRunGoodCH.setVisibility(View.VISIBLE);
        goodCHPercentage = 0;
        txvGoodCHPercentage.setText("" + goodCHPercentage + "%");
        txvGoodCHRunYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check makes a second tap harmless once the dialog has already been
                // dismissed.
                if (goodChannelLoadAlert != null) {
                    goodChannelLoadAlert.dismiss();
                    goodChannelLoadAlert = null;
                }
                // Yes and No both dismiss and continue through onSystemError("99"). Only No clears
                // Probe.autoSetGoodChannel first.
                onSystemError("99");
            }
        });
        txvGoodCHRunNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.autoSetGoodChannel = false;
                if (goodChannelLoadAlert != null) {
                    goodChannelLoadAlert.dismiss();
                    goodChannelLoadAlert = null;
                }
                onSystemError("99");
            }
        });
        goodChannelLoadAlert = new AlertDialog.Builder(this)
                .setView(mGoodCHPanel)
                .setCancelable(false)
                .create();
        goodChannelLoadAlert.show();
        goodChannelLoadAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        goodChannelLoadAlertScale = 1.2f;
        setGoodChannelLoadAlertSize();
    }
    void showAutoChannelLoadAlert(){
        mGoodCHPanel = getLayoutInflater().inflate(R.layout.good_channel_dialog, null);
        initAutoChannelDialogView(mGoodCHPanel);
        // The loading view opens at 30%.
        goodCHPercentage = 30;
        txvGoodCHPercentage.setText("" + goodCHPercentage + "%");
        txvGoodCHMainMsg.setText(getString(R.string.good_channel_load));
        txvGoodCHSubMsg.setText(getString(R.string.good_channel_load2));
        lytGoodCHLoadCancel.setVisibility(View.VISIBLE);
        imgLoadGoodCH.setVisibility(View.VISIBLE);
        imgLoadGoodCH.playAnimation();
        txvGoodCHPercentage.setVisibility(View.VISIBLE);
        txvGoodCHCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytGoodCHLoadCancel.setVisibility(View.GONE);
                imgLoadGoodCH.setVisibility(View.GONE);
                txvGoodCHPercentage.setVisibility(View.GONE);
                lytGoodCHCancel.setVisibility(View.VISIBLE);
                txvGoodCHMainMsg.setText(getString(R.string.good_channel_interrupt));
                txvGoodCHSubMsg.setText(getString(R.string.good_channel_interrupt2));
                // The cancel-confirm view uses scale 1.2 and the loading view uses 1.4, so the
                // width is recomputed on each switch.
                goodChannelLoadAlertScale = 1.2f;
                setGoodChannelLoadAlertSize();
            }
        });
        txvGoodCHCancelYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming the cancel turns off automatic channel selection before closing.
                Probe.autoSetGoodChannel = false;
                if (goodChannelLoadAlert != null) {
                    goodChannelLoadAlert.dismiss();
                    goodChannelLoadAlert = null;
                }
            }
        });
        txvGoodCHCancelNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the cancel restores the loading view exactly as it was first shown.
                txvGoodCHMainMsg.setText(getString(R.string.good_channel_load));
                txvGoodCHSubMsg.setText(getString(R.string.good_channel_load2));
                lytGoodCHLoadCancel.setVisibility(View.VISIBLE);
                imgLoadGoodCH.setVisibility(View.VISIBLE);
                txvGoodCHPercentage.setVisibility(View.VISIBLE);
                lytGoodCHCancel.setVisibility(View.GONE);
                goodChannelLoadAlertScale = 1.4f;
                setGoodChannelLoadAlertSize();
            }
        });
        goodChannelLoadAlert = new AlertDialog.Builder(this, R.style.WrapContentDialog)
                .setView(mGoodCHPanel)
                .setCancelable(false)
                .create();
        goodChannelLoadAlert.show();
        goodChannelLoadAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        goodChannelLoadAlert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        goodChannelLoadAlertScale = 1.4f;
        setGoodChannelLoadAlertSize();
    }
    private void setGoodChannelLoadAlertSize(){
        // measure(0, 0) uses UNSPECIFIED specs, so the measured width is the message's natural
        // single-line width.
        txvGoodCHMainMsg.measure(0, 0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width =  displayMetrics.widthPixels;
        int width2;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Width is the message width times the current scale, capped at 90% of the screen.
            // Example: 500 px at scale 1.4 gives 700, and on a 720 px screen the cap is 648, so
            // 648 is used.
            width2 = (int) (txvGoodCHMainMsg.getMeasuredWidth() * goodChannelLoadAlertScale);
            width2 = Math.min(width2, (int) (width * 0.9));
        } else {
            width2 = (int) (txvGoodCHMainMsg.getMeasuredWidth() * goodChannelLoadAlertScale);
            width2 = Math.min(width2, (int) (width * 0.9));
        }
        // Applied after show(), so this size overrides the dialog's default window layout.
        goodChannelLoadAlert.getWindow().setLayout(width2, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void recommendChange5GChannelAlert(){
        AlertDialog alert5GRecommend = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.recommend_change_5G_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.recommend_change_5G_switch), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both answers clear enable5GHzSwitchPrompt so the recommendation is asked
                        // only once. switchTo5GHz records the choice before the shared
                        // onSystemError("99") call.
                        enable5GHzSwitchPrompt = false;
                        switchTo5GHz = true;
                        onSystemError("99");
                    }
                }).setNegativeButton(getString(R.string.recommend_change_5G_pass), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enable5GHzSwitchPrompt = false;
                        switchTo5GHz = false;
                        onSystemError("99");
                    }
                }).create();
        alert5GRecommend.show();
    }

    private void retry() {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity: retry");
        ConnListWaiting = new Runnable() {
            @Override
            public void run() {
                SSIDfound = false;
                // removeCallbacksAndMessages treats its argument as a token, so this removes only
                // messages posted with that token.
                mHandler.removeCallbacksAndMessages(ConnListWaiting);
                connectQrSSID(Probe.retrySSID.trim(), true);
                SSIDfound = true;
                if (!SSIDfound) {
                    showAllert(getString(R.string.no_such_probe));
                }
            }
        };
        // The retry runs 1 s after being scheduled, on the retry SSID with surrounding whitespace
        // trimmed.
        mHandler.postDelayed(ConnListWaiting,1000);
    }

    private void retryUSB(){
        // usbMode is checked again when the 3 s delay ends, so switching out of USB mode in the
        // meantime cancels the click.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "retryUSB" + " " + usbMode);
                if(usbMode){
                    usbButton.performClick();
                }
            }
        }, 3000);
    }

    private void QRLoading(){
        // One Runnable instance is kept, so a single removeCallbacks(QRLoadingTimeOut) cancels
        // every pending post of it.
        if(QRLoadingTimeOut==null){
            QRLoadingTimeOut = new Runnable() {
                @Override
                public void run() {
                    setProgressDlgVisibility(Boolean.FALSE);
                    Log.d(getString(R.string.log_tag), "DeviceConnActivity: QRLoadingTimeOut showAllertConnRetryFail");
                    showAllertConnRetryFail();
                }
            };
        }
        // Android Q and later get 35 s before the failure alert instead of 20 s.
        if(isAndroidQ){
            mHandler.postDelayed(QRLoadingTimeOut,35000);
        } else {
            mHandler.postDelayed(QRLoadingTimeOut,20000);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1012 must match the request code used when the permissions were requested.
            case 1012:{
                for (int i = 0; i < grantResults.length; i++) {
                    // 0 is PackageManager.PERMISSION_GRANTED, so any other value means denied.
                    if (grantResults[i] != 0) {
                        // Only a fine-location denial is handled. It either opens this app's
                        // details page in system settings or exits.
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissions[i])) {
                            new AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.location_deny))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.location_goto_setting), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            // The settings screen opens in its own task, is kept
                                            // out of history and recents, and the activity stays
                                            // where it was.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(getString(R.string.exit_bradatra), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).create().show();
                        }
                    }
                }
            }
        }
    }

    /* QR Scanner Listener */
    @Override
    public void onQRScanResult(String result) {
        if (result != null ) {
            if (qrScanType == 0) {
                // Only SSIDs that WifiControl.hitSSID accepts are listed or connected; anything
                // else just shows a toast.
                if (WifiControl.hitSSID(result.trim())) {
                    probe_list.add(0, result.trim());
                    probeListAdapter.setLastTimeProbe(result.trim());
                    probeListAdapter.notifyDataSetChanged();
                    listProbeName.smoothScrollToPosition(0);
                    int lastIndex;
                    // The SSID was already added at index 0, so a size mismatch with a HashSet
                    // means it was listed before. Removing the last occurrence drops the older
                    // entry and moves the SSID to the front. Example: [A, B] scanned B gives [B,
                    // A, B], set size 2 versus 3, lastIndexOf(B) is 2, leaving [B, A].
                    if (probe_list.size() != new HashSet<>(probe_list).size()) {
                        lastIndex = probe_list.lastIndexOf(result.trim());
                        probe_list.remove(lastIndex);
                        probeListAdapter.notifyDataSetChanged();
                        connectQrSSID(result.trim(), true);
                        QRLoading();
                    }
                    else {
                        // Index 0 is where the new SSID was just inserted, so Cancel removes it
                        // again but still connects.
                        int finalLastIndex1 = 0;
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.probe_list_add_title))
                                .setMessage(getString(R.string.probe_list_add_msg))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        probe_list.remove(finalLastIndex1);
                                        probeListAdapter.notifyDataSetChanged();
                                        connectQrSSID(result.trim(), true);
                                        QRLoading();
                                    }
                                })
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirm keeps the new SSID at the top of the list and
                                        // connects to it.
                                        connectQrSSID(result.trim(), true);
                                        QRLoading();
                                    }
                                })
                                .create()
                                .show();
                    }
                } else {
                    showToast(getString(R.string.probe_list_invalid));
                }
            } else if (qrScanType == 1) {
                // Type 1 only edits the list and never connects. A duplicate is reported and its
                // older copy removed, the same way as for type 0.
                if (WifiControl.hitSSID(result.trim())) {
                    probe_list.add(0, result.trim());
                    int lastIndex;
                    if (probe_list.size() != new HashSet<>(probe_list).size()) {
                        showToast(getString(R.string.probe_list_already));
                        lastIndex = probe_list.lastIndexOf(result.trim());
                        probe_list.remove(lastIndex);
                    }
                    else {
                        showToast(result.trim() + " " + getString(R.string.probe_list_add));
                    }
                    probeListAdapter.notifyDataSetChanged();
                    listProbeName.smoothScrollToPosition(0);
                }
                else{
                    showToast(getString(R.string.probe_list_invalid));
                }
            }
            // Runs for every non-null result, including invalid ones, where the list is unchanged.
            setProbeListNames(probe_list);
            Log.d("QR Scan", "Scanned content: " + result.trim());
        }
    }

    void connectQrSSID(String ssid, boolean doProgress) {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity: connectQrSSID: " + ssid);
        // Does nothing at all unless hitSSID accepts the SSID.
        if (WifiControl.hitSSID(ssid)) {
            Log.d(getString(R.string.log_tag), "hitSSID");
            WifiControl.setCapabilities(ssid,"WPA");
            if(!isAndroidQ) {
                String deviceName = getString(R.string.connecting) + ":";
                textViewConnectStatus.setText(deviceName);
                textViewConnectStatusPortrait.setText(deviceName);
                textViewConnectName.setText(ssid);
                textViewConnectNamePortrait.setText(ssid);
            }
            Probe.reConnectSameSSID = false;
            // Already on this network (case-insensitive match): skip the Wi-Fi connect, clear
            // connectingSSID and reconnect through the reconnect button instead. getConnectedSSID
            // must not return null here.
            if (WifiControl.getConnectedSSID().equalsIgnoreCase(ssid)) {
                Log.d(getString(R.string.log_tag), "DeviceConnActivity: WifiControl.getConnectedSSID().equalsIgnoreCase(ssid)");
                WifiControl.connectingSSID = null;
                Btn_reConnect.performClick();
                Btn_reConnect.setVisibility(View.INVISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.INVISIBLE);
            } else {
                WifiControl.connectSSID(this, ssid);
            }
            // Once set, wifiScan stops overwriting the status text with the searching message.
            startQRcode = true;
            if(doProgress){
                setProgressDlgVisibility(Boolean.TRUE);
            }
            textViewConnectFound.setText(" ");
            mProgressBarWiFiScanLoad.setVisibility(View.GONE);
        }
    }

    void qrScan(int type) {
        // The type is stored before launching so that onQRScanResult knows whether to connect or
        // only add to the list.
        qrScanType = type;
        QRScannerUtil.initiateQRScan(QRScannerLauncher);
    }

    void wifiScan() {
        keepScanProbes = true;
        if(!startQRcode) {
            // The text update goes through runOnUiThread so wifiScan can be called from a non-UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewConnectFound.setText(getString(R.string.searching));
                    mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                }
            });
        }
        WifiControl.startScan();
    }

    void wifiNotScan() {
        keepScanProbes = false;
        textViewConnectFound.setText(R.string.refresh);
        mProgressBarWiFiScanLoad.setVisibility(View.GONE);
    }

    void connectStatus(String deviceStatus, String wifiStatus, int loadDownProgress){
        textViewConnectStatus.setText(deviceStatus);
        textViewConnectStatusPortrait.setText(deviceStatus);
        textViewConnectName.setText(wifiStatus);
        textViewConnectNamePortrait.setText(wifiStatus);
        // A negative progress hides the disconnect button and leaves both progress bars untouched.
        // Otherwise the landscape and portrait bars are both set.
        if(loadDownProgress < 0){
            mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
        }else{
            mProgressBarInitializing.setProgress(loadDownProgress);
            mProgressBarInitializing.setVisibility(View.VISIBLE);
            mProgressBarInitializingPortrait.setProgress(loadDownProgress);
            mProgressBarInitializingPortrait.setVisibility(View.VISIBLE);
        }
    }

}
