/*
 * Runs the app's home screen, which finds ultrasound probes, connects to one over Wi-Fi or USB,
 * and hands off to MainActivity2 once the probe has loaded. A probe is chosen from Wi-Fi scan
 * results (WifiBroadcastReceiver), a QR scan, the saved probe drawer, or an extra passed in by
 * another activity. Wi-Fi connects then reach EventTrigger_COMPLETED, which clicks the reconnect
 * button; that button runs InitialProbe, which registers this activity as Probe's SystemListener.
 * The probe then drives the onInitializing, onInitialized, onInitializedFpgaUpdate and
 * onSystemError callbacks, and progressLoop animates the bar to 100%. Most state is shared through
 * static Probe fields, WifiControl, and runnables posted on mHandler, which are cancelled by
 * reference when a flow ends.
 */
package com.bradatra.leltekultrasound;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import com.airbnb.lottie.LottieAnimationView;
import com.bradatra.leltekultrasound.adapter.ProbeListAdapter;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.FPGAUdatingDialog;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.helper.UsbHelper;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.FireBaseSavedData;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.SqliteHelper;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.BradatraUpdateFPGA;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.EncryptionUtils;
import com.bradatra.utils.IUpdate;
import com.bradatra.utils.LelPDFListener;
import com.bradatra.utils.Log;
import com.bradatra.utils.LogLel;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.journeyapps.barcodescanner.ScanOptions;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Besides the probe callbacks, the activity receives USB attach, detach and grant events
 * (UsbListener), user menu picks (onUserMenuClick), decoded QR text (onQRScanResult) and, on API
 * 29 and above, network callbacks from WifiControl (onAvailable, onUnavailable, onLost).
 */
public class DeviceConnActivity extends AppCompatActivity implements
        Probe.SystemListener, Probe.UsbListener, PopupwindowHomePageUserMenu.PopupUserMenICallback,
        QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {


    /**
     * Built lazily by showEncryptPercentageProgress and set back to null when it is dismissed, so
     * null means no encryption progress dialog exists yet.
     */
    private Dialog encryptPercentageProgress = null;

    /**
     * Holds the same request code that requestSysPermission passes and onRequestPermissionsResult
     * switches on as literals; changing only one of the three stops the result from being matched.
     */
    private final int PERMISSION_MAIN = 1012;
    // true if migrate folder done
    private boolean isMigrateDone = false;
    /**
     * Becomes true once the reconnect button has been pressed. While it is true, scan results no
     * longer bring the reconnect button back for the probe that is already connected.
     */
    private boolean reConnClicked = false;
    /**
     * Index 0 to 4 chosen with the 713-head button and persisted under LEL_WHICH_713_HEAD; each
     * index selects one of five fixed button labels.
     */
    private int Which_713_head = 0;

    private final int connectingRetryLimit = 3;

    private LinearLayout update_retryConn, txt_retryConn;


    private Button Btn_which713Head, Btn_reConnect, Btn_reConnect_Portrait, txt_reset;
    private List<Map<String, Object>> connect_list;
    private SimpleAdapter connect_listViewAdapter;
    private ImageButton mImageButtonQr, mImgBtnCreatePatient, mUserMenu;
    private ImageButton mImageButtonQrPortrait, mImgBtnCreatePatientPortrait, mUserMenuPortrait;
    private ImageButton mImageButtonRefresh, mImageButtonRefreshPortrait;
    ImageButton mImageButtonDisconnectProbe;
    /**
     * Gate for scan broadcasts. wifiScan and onResume set it to true; wifiNotScan and onPause
     * clear it. While it is false, SCAN_RESULTS_AVAILABLE_ACTION is ignored and the found-probe
     * list keeps its last contents.
     */
    private boolean keepScanProbes = false;
    /**
     * Only ever reset to 0 here, on initialization errors and in ErrorAlertDisconnectionUI.
     */
    private int batteryLevel = 0;

    /**
     * Set by the disconnect-probe button and consumed by the next progressLoop tick. That tick
     * releases the probe, disconnects Wi-Fi, resets the bars and returns without reposting, which
     * ends the loop.
     */
    private boolean cancelWifiConnect = false;

    /**
     * Value shown on both progress bars. progressLoop raises it in steps of 10 until it reaches
     * percentage_Initialized; reaching 100 opens the scan screen.
     */
    private int percentage_ui = 0;
    private TextView encryptProgressBarPercentage;

    /**
     * Counters for scan broadcasts: scanCountout counts every one received, scanCountinter only
     * those processed while keepScanProbes was set.
     */
    private int scanCountinter = 0, scanCountout = 0;
    private boolean scan;


    /**
     * scanViewIntent is built once in onCreate with FLAG_ACTIVITY_CLEAR_TOP and started by
     * progressLoop when loading reaches 100%.
     */
    private Intent ConnViewIntent, scanViewIntent;

    /**
     * Holds the alert most recently created by onResume's status checks. Each new alert replaces
     * the reference, and the delayed dismiss acts on whatever it holds at that moment.
     */
    private AlertDialog ad, SysAlert;
    //
    // dialog
    //
    AlertDialog alertConnect;
    /**
     * Non-null only while one of the good-channel dialogs is on screen. onSystemError sends errors
     * to systemErrorGoodChannel while it is set, so every dialog button nulls it before calling
     * onSystemError("99").
     */
    private AlertDialog goodChannelLoadAlert;
    /**
     * Multiplier applied to the measured width of the dialog's main message in
     * setGoodChannelLoadAlertSize. The question and interrupt layouts use 1.2; the loading layout
     * uses 1.4.
     */
    private float goodChannelLoadAlertScale;


    private ImageView reviewButton, exitButton, reviewButtonPortrait, exitButtonPortrait;

    private Button usbButton, usbButtonPortrait, update_loop, vesion_button;
    /**
     * Index of the next slot in version_click_start; it stays in 0..4 because it resets to 0 on
     * the fifth tap or on a tap arriving too late.
     */
    private int vesion_button_click_count;
    /**
     * Handle received in onUsbDeviceGranted and passed to Probe.ConnectProbe by usbConnect.
     */
    private int usbDeviceHandle;
    private UsbHelper usbHelper;
    /**
     * Cache that isAllowTurnOffBluetooth fills from the turnOffBluetooth preferences each time it
     * is called.
     */
    private boolean allowTurnOff;
    private final int hideProgress = -1;
    /**
     * Seconds shown by showErrorAllert's countdown. 0 means reconnect on the next tick, and a
     * negative value (hideProgress, set by the cancel button) means give up on the next tick.
     */
    private int countdown = hideProgress;

    private FrameLayout frmLogo, frmReceiveIntentData, frmProbeList, frmProbeListOut, frmProbeListDrawer, frmDialog;
    private RelativeLayout rtyFormatLandscape, rtyFormatPortrait;
    /**
     * The received-data panel is added over the whole content view by handleIntentfromOtherAPP;
     * the probe list panel is inflated into frmProbeList by initProbeList.
     */
    private View mReceivedIntentDataPanel, mProbeListPanel;
    /* Layout */
    private ListView listProbeName;
    private TextView textViewConnectName, textViewConnectStatus, textViewConnectNamePortrait, textViewConnectStatusPortrait, textViewConnectFound;
    private ProgressBar mProgressBarInitializing, mProgressBarInitializingPortrait, mProgressBarWiFiScanLoad;
    private ImageView imgMainLogo, imgSubLogo, imgCompanyLogo, imgProbeListAdd, imgCompanyLogoPortrait;
    private LottieAnimationView imgLoadGoodCH;
    private TextView textProbeStatus, textProbeStatusPortrait, txv_version, txv_version_portrait, myTitle, update_status;
    private int update_status_click_count;
    private LinearLayout lytProbeListTap, lytRunGoodCH, lytGoodCHCancel, lytGoodCHLoadCancel;
    private TextView txvGoodCHMainMsg, txvGoodCHSubMsg, txvGoodCHPercentage, txvGoodCHCancel, txvGoodCHRunNo, txvGoodCHRunYes,
            txvGoodCHCancelNo, txvGoodCHCancelYes, txvUpdatePatientInfo, txvCancelUpdatePatientInfo;
    /*===================Auto Adjust Channel=====================*/
    private View mGoodCHPanel;
    private ListView connect_listView, connect_listView_portrait;
    private TextView txt_retry1, txt_retry2, txt_testCnt, txt_fail, txt_success, update_testCnt, update_fail, update_success;

    LinearLayout lytPasswordDialog;
    EditText edtPassword;
    TextView txvPasswordCancel, txvPasswordConfirm, txvPasswordWrong;

    private PDFView mPDFView;
    private PopupwindowHomePageUserMenu popupwindowHomePageUserMenu;
    /**
     * Registered once in onCreate through QRScannerUtil.registerQRScan; qrScan launches it, and
     * results come back through onQRScanResult.
     */
    private ActivityResultLauncher<ScanOptions> QRScannerLauncher;

    /**
     * Refreshed from WifiControl on every accepted scan broadcast, and shown as the connection
     * name when a USB probe is detached.
     */
    private String connectedSSID;
    private boolean SSIDfound;
    /**
     * Last supplicant state handled by the receiver. A DISCONNECTED state that directly follows
     * ASSOCIATING is treated as a failed attempt to join a probe network.
     */
    private SupplicantState prevSupplicantState;

    private final long spTime = 3 * 1000;
    private int[] CountMigrate;
    /**
     * Runnables are kept in fields so each flow can later cancel them with
     * mHandler.removeCallbacks using the same object: the migration poll, retry's delayed
     * reconnect, the QR connect timeout, the error countdown and the loading progress loop.
     */
    private Runnable apiLevel30_MigrateLoop, ConnListWaiting, QRLoadingTimeOut, retryCoontDown, updateLoop;

    private TextView txvReceiveIntentData;

    /**
     * Makes onBackPressed start its exit sequence only once. It is never cleared, because that
     * sequence ends the process.
     */
    private boolean prepareToFinishApp = false;
    private Dialog progressDialog = null;
    /**
     * Timestamps of up to five taps on the version button, compared against the first one to spot
     * five taps within three seconds.
     */
    private long[] version_click_start = {0, 0, 0, 0, 0};
    /**
     * True from the moment connectQrSSID starts a connection until loading begins or an error
     * resets it. While it is true, wifiScan leaves the found-probe label alone instead of showing
     * "searching".
     */
    private boolean startQRcode = false;
    private final String googleDriveDocURL = "https://drive.google.com/u/0/uc?id=DRIVE_FILE_ID";

    private final String CloudCfgTag_VersionCode = "VersionCode", CloudCfgTag_VersionName = "VersionName", CloudCfgTag_CompanyID = "CompanyID";

    //FPGA UPDATE
    private IUpdate updateFPGA;
    /**
     * Counts failed FPGA update attempts, up to FPGA_RETRY. At 0, onInitializedFpgaUpdate builds a
     * new updater; a value between 1 and 2 means retryUpdate is called instead.
     * onUsbDeviceDetached sets it to 1000, which the update callback treats as "start over".
     */
    private int retryFPGAUpdate = 0;
    private final int FPGA_UPGRADE_RETRY_MAX = 3;
    /**
     * Set after a successful update together with the probe's SSID, so that the next update
     * callback for the same SSID checks whether the new revision is running instead of updating
     * again.
     */
    private boolean FPGAUpdateSuccess = false;
    public String successProbeName = "";
    /**
     * Set when an update fails with error -3000, together with the probe's SSID and its FPGA
     * revision in hex. The next update callback compares these to detect a probe that was not
     * restarted since then.
     */
    private boolean FPGAUpdateReboot = false;
    public String rebootProbeName = "";
    public String rebootProbeFPFAVersion = "";
    /**
     * Set when the user declines an update (doNotUpgrade). InitialProbe then disables upgrading;
     * the disconnect button clears it again while the FPGA-update setting is on.
     */
    private boolean skipFPGAUpdate = false;

    private WifiBroadcastReceiver broadcastReceiver;
    /**
     * SSID handed over in the launching intent's extras. With bForce_Connect_SSID set, a completed
     * Wi-Fi join only shows the reconnect button instead of pressing it.
     */
    private String Re_SSID = "";
    private boolean bForce_Connect_SSID = false;
    private LelPDFListener pdfListener = null;
    private UpdateRecord record = new UpdateRecord();
    /**
     * Tap timestamps for the company logo, which uses the same five-taps-in-three-seconds check as
     * the version button.
     */
    private long[] update_status_click_start = {0, 0, 0, 0, 0};
    /**
     * Read in onCreate; only used in FirebaseProbeInfo, where it is combined with the FPGA ID.
     */
    private String android_id = "";
    private ProbeListAdapter probeListAdapter;
    //ArrayList -> ProbeList
    private ArrayList<String> probe_list;

    /**
     * Whether the probe drawer is currently slid open; toggled by the drawer tab and cleared by a
     * tap on the outside overlay.
     */
    private boolean ProbeListOn = false;
    /**
     * Any other value makes onQRScanResult skip both branches, though the probe list is still
     * pushed to setProbeListNames.
     */
    // 0 = select probes, 1 = create probelist
    private int qrScanType = 0;
    private final int QR_CONNECT_SSID = 0;
    private final int QR_RECORD_SSID = 1;

    /**
     * Filled by updatePatientModels with each record that was read back before it was written
     * again.
     */
    ArrayList<PatientModel> patientModels = new ArrayList<>();

    /**
     * Passed through to Probe.ConnectProbe on both the Wi-Fi and USB paths; it is set to false in
     * onCreate and by both buttons of the 5 GHz recommendation dialog.
     */
    private boolean enable5GHzSwitchPrompt = false;
    /**
     * Set by the 5 GHz recommendation dialog. While it is true, both connect paths force the 5 GHz
     * channel argument to 40; progressLoop clears it once loading progress starts.
     */
    private boolean switchTo5GHz = false;

    /**
     * Width in pixels given to the probe drawer container: a third of the screen width in
     * landscape and four fifths in portrait.
     */
    private float probeListLayoutWidth = 0;

    /**
     * Percentage shown in the good-channel loading dialog. It starts at 30 when that dialog opens
     * and grows by 30 for each error 300 handled by systemErrorGoodChannel.
     */
    private int goodCHPercentage = 0;

    Handler handler = new Handler();
    Runnable scanWiFi = new Runnable() {
        @Override
        public void run() {
            WifiControl.startScan();
        }
    };

    // Wi-Fi signal icons, from no signal to full signal
    private int[] idImageViewWifiSignal;

    /**
     * The icon table must be filled in order, because wifiSignal0to5 returns an index from 0 to 5
     * that is used directly against it.
     */
    public DeviceConnActivity() {
        idImageViewWifiSignal = new int[]{R.drawable.signal0_128x128, R.drawable.signal1_128x128, R.drawable.signal2_128x128, R.drawable.signal3_128x128, R.drawable.signal4_128x128, R.drawable.signal5_128x128};
    }

    //
    // version----------------------------------------
    //
    public static String versionName = "1.0.0";
    /**
     * Filled by UpdateLaunchedCfg from the remote configuration text.
     */
    public static String versionName_PLAY = "1.0.0";
    /**
     * Compared with the remote version code in UpdateLaunchedCfg to decide whether to offer an
     * update.
     */
    public static int versionCode = 0;
    /**
     * Replaced with a fresh instance on every onCreate; failure flags are set on it while an FPGA
     * update dialog is showing.
     */
    public static FireBaseSavedData fireBaseSavedData;
    /**
     * Static, so USB mode survives recreation of the activity. Every change is mirrored into
     * Probe.USBMode, and the exit button and onUsbDeviceDetached clear it.
     */
    public static boolean usbMode = false;
    /**
     * True until onUsbDeviceAttached runs. onResume uses it to hide the USB buttons when no device
     * is attached, or to hide the probe status text when one is.
     */
    public static boolean usbMode_detached = true;


    /**
     * Builds every control twice, once for the landscape layout and once for the portrait layout,
     * with shared listeners. It then requests permissions, starts Wi-Fi control and the scan
     * receiver, and finally acts on any SSID or patient data carried by the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared here because this screen is the app's normal entry point.
        ApplicationInitializer.isAppRestarted = false;

        // Initialize Firebase
        initFireBase();
        fireBaseSavedData = new FireBaseSavedData();

        setContentView(R.layout.activity_device_conn);
        Log.d("2024xxxx", "DeviceConnActivity onStart() 1_1");

        // 檢查並更新病患資料編碼
        new Thread(() -> {
            // The key check and the re-encryption pass walk the whole patient database, so they
            // run on a worker thread. The progress dialog is updated through runOnUiThread inside
            // showEncryptPercentageProgress.
            if (!EncryptionUtils.checkSecretKey()) {  // 如果需要更新
                showEncryptPercentageProgress(true, "0%");
                updatePatientModels();
            }
        }).start();

        // If the extras exist but hold no Re_SSID, Bundle.getString returns null; the SSID check
        // later in onCreate guards against that null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Re_SSID = extras.getString("Re_SSID");
            bForce_Connect_SSID = extras.getBoolean("Force_Connect_SSID");
        } else {
            Re_SSID = "";
            bForce_Connect_SSID = false;
        }

        Is_debug_in_release_vresion();

        LelJNI.DEBUG_TAG = getString(R.string.log_tag);
        Log.d(LelJNI.DEBUG_TAG, "export folder: " + CommonUtils.getLelStoragePath());
        // uniqueProbe is static and is created only once per process; later instances of this
        // activity reuse it.
        if (uniqueProbe == null) uniqueProbe = new Probe(getApplicationContext());
        // The working directory handed to the probe library is the app's external files directory;
        // it is set on a separate thread.
        new Thread() {
            public void run() {
                Log.d(getString(R.string.log_tag), "InitialProbe: setSystemListener and LelInitializeJNI_2");
                Probe.LelSetStr(CommonId.ParamId.STR_WORK_DIR.getValue(), getApplicationContext().getExternalFilesDir(null).toString(), 0);
            }
        }.start();
        usbHelper = new UsbHelper(this, this);

        scanViewIntent = new Intent(this, MainActivity2.class);
        scanViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Created on the main thread, so every runnable that mHandler posts in this class runs on
        // the main thread and may touch views. It must exist before the first postDelayed call
        // below.
        if (mHandler == null) mHandler = new Handler();

        usbButton = (Button)findViewById(R.id.usb_button);
        usbButtonPortrait = (Button)findViewById(R.id.usb_button_portrait);
        // Tapping either USB button only asks for USB permission; the actual connection starts in
        // onUsbDeviceGranted.
        View.OnClickListener usbListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usbHelper.requestPermission();
            }
        };
        usbButton.setOnClickListener(usbListener);
        usbButtonPortrait.setOnClickListener(usbListener);
        // The USB buttons stay visible only when static usbMode is already true from an earlier
        // instance.
        if (!usbMode)
        {
            usbButton.setVisibility(View.GONE);
            usbButtonPortrait.setVisibility(View.GONE);
        }

        frmDialog = (FrameLayout) findViewById(R.id.frmDialog);

        reviewButton = (ImageView)findViewById(R.id.review_button);
        reviewButtonPortrait = (ImageView)findViewById(R.id.review_button_portrait);
        View.OnClickListener reviewListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceConnActivity.this, SavedExamActivity.class);
                DeviceConnActivity.this.startActivity(intent);
            }
        };
        reviewButton.setOnClickListener(reviewListener);
        reviewButtonPortrait.setOnClickListener(reviewListener);

        exitButton = (ImageView)findViewById(R.id.exit_button);
        exitButtonPortrait = (ImageView)findViewById(R.id.exit_button_portrait);
        // Leaving USB mode first passes 70 as both fan temperature limits (only when uniqueProbe
        // exists) and then runs the normal back-press exit.
        View.OnClickListener exitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usbMode) {
                    usbButton.setVisibility(View.GONE);
                    usbButtonPortrait.setVisibility(View.GONE);
                    usbMode = false;
                    Probe.USBMode = false;
                    if (uniqueProbe != null) {
                        Probe.setFanLowerTemperature(70);
                        Probe.setFanUpperTemperature(70);
                    }
                }
                onBackPressed();
            }
        };
        exitButton.setOnClickListener(exitListener);
        exitButtonPortrait.setOnClickListener(exitListener);

        textViewConnectStatus=(TextView)findViewById(R.id.textConnectStatus);
        textViewConnectStatusPortrait=(TextView)findViewById(R.id.textConnectStatusPortrait);
        textViewConnectName=(TextView)findViewById(R.id.textConnectName);
        textViewConnectNamePortrait=(TextView)findViewById(R.id.textConnectNamePortrait);

        mProgressBarInitializing = (ProgressBar) findViewById(R.id.progressBarInitializing);
        mProgressBarInitializing.setProgress(0);
        mProgressBarInitializing.setAlpha(0.3f);
        mProgressBarInitializingPortrait = (ProgressBar) findViewById(R.id.progressBarInitializingPortrait);
        mProgressBarInitializingPortrait.setProgress(0);
        mProgressBarInitializingPortrait.setAlpha(0.3f);

        mImageButtonDisconnectProbe = findViewById(R.id.imageButtonDisconnectProbe);
        mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);

        // Aborts a load in progress: cancelWifiConnect is picked up by the next progressLoop tick,
        // which releases the probe. The FPGA-update preference is read again so that a skipped
        // upgrade is allowed once more after a manual disconnect.
        mImageButtonDisconnectProbe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelWifiConnect = true;
                mProgressBarInitializing.setProgress(0);
                mProgressBarInitializingPortrait.setProgress(0);
                connectStatus(getString(R.string.not_connected), "", -1);

                textProbeStatus.setText(getString(R.string.title_invalid_device));
                textProbeStatusPortrait.setText(getString(R.string.title_invalid_device));
                textProbeStatusPortrait.setVisibility(View.VISIBLE);
                Probe.sysFPGAUpdate = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this).getBoolean("LEL_SYS_SETTING_FPGA_UPDATE", true);
                if (Probe.sysFPGAUpdate) {
                    skipFPGAUpdate = false;
                    Probe.setDoNotFPGAUpgrade(false);
                }
            }
        });

        Btn_reConnect = (Button) findViewById(R.id.conn_button);
        Btn_reConnect_Portrait = (Button) findViewById(R.id.conn_button_portrait);
        reConnClicked = false;
        Btn_reConnect.setVisibility(View.INVISIBLE);
        Btn_reConnect_Portrait.setVisibility(View.GONE);
        // The same listener serves user taps and the performClick calls made by connectQrSSID,
        // EventTrigger_COMPLETED and the scan list. Probe.retrySSID is taken from the displayed
        // connection name, so that text must be set before the click.
        View.OnClickListener reConnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.retrySSID = textViewConnectName.getText().toString().trim();
                ExecuteFireBaseID(Probe.retrySSID);
                ExecuteFireBase("Probe SSID = ", Probe.retrySSID);
                Probe.rSSID = Probe.retrySSID;

                // When the SSID differs from the one whose preset was last restored, preset
                // restoring is switched off and the probe library is told that this is a
                // reconnect.
                if (!Probe.restoreSSID.equals(Probe.retrySSID)) {
                    Probe.restorePreset = false;
                    Probe.LelSetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(), 0.0f);
                }

                Log.d(getString(R.string.log_tag)+" Btn_reConnect ","currChannelIndex:"+Probe.currChannelIndex + ",nextChannelIndex:"+Probe.nextChannelIndex );
                Log.d(getString(R.string.log_tag), "Btn_reConnect onClick: retrySSID: " + Probe.retrySSID+","+Probe.restoreSSID );
                Log.d(getString(R.string.log_tag), "Btn_reConnect onClick: retrySSID: " + Probe.goodChannelSSID+","+WifiControl.getConnectedSSID() );
                // InitialProbe starts initialization; the reconnect button is hidden until scan
                // results or a completed join show it again.
                InitialProbe();
                Btn_reConnect.setVisibility(View.INVISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.GONE);
                reConnClicked = true;
            }
        };

        Btn_reConnect.setOnClickListener(reConnListener);
        Btn_reConnect_Portrait.setOnClickListener(reConnListener);

        Btn_which713Head = (Button)findViewById(R.id.Which_713_head);
        // Cycles the index with a remainder of 5, for example from 4 to 0, saves it right away,
        // and shows the matching label.
        Btn_which713Head.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this);
                Which_713_head++;
                Which_713_head = Which_713_head%5;
                prefs.edit().putInt("LEL_WHICH_713_HEAD", Which_713_head).apply();
                if (Which_713_head == 0) 
                    Btn_which713Head.setText("713 using 192 linear");
                else if (Which_713_head == 1) 
                    Btn_which713Head.setText("713 using 192 convex");
                else if (Which_713_head == 2) 
                    Btn_which713Head.setText("713 using 128 linear");
                else if (Which_713_head == 3) 
                    Btn_which713Head.setText("713 using 128 convex");
                else if (Which_713_head == 4)
                    Btn_which713Head.setText("713 using 64 phased array");
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default preferences are shared with Probe through a static field.
        Probe.activityPrefs = prefs;
        Which_713_head = prefs.getInt("LEL_WHICH_713_HEAD", 0);
        // Falls back to the current time only when no signature key is stored; the fallback is not
        // written back here.
        AppConstant.glideAPPSignatureValue = prefs.getString("GLIDE_APP_SIGNATURE_KEY", String.valueOf(System.currentTimeMillis()));
        if (Which_713_head == 0) {
            Btn_which713Head.setText("713 using 192 linear");
        } else if (Which_713_head == 1) {
            Btn_which713Head.setText("713 using 192 convex");
        } else if (Which_713_head == 2) {
            Btn_which713Head.setText("713 using 128 linear");
        } else if (Which_713_head == 3) {
            Btn_which713Head.setText("713 using 128 convex");
        } else if (Which_713_head == 4) {
            Btn_which713Head.setText("713 using 64 phased array");
        }

        mImageButtonQr = (ImageButton)findViewById(R.id.imageButtonQr);
        mImageButtonQrPortrait = (ImageButton)findViewById(R.id.imageButtonQrPortrait);
        // Type 0 tells onQRScanResult to connect to the scanned probe after adding it to the list.
        View.OnClickListener QrListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getString(R.string.log_tag), "mImageButtonQr onClick");
                qrScan(0);
            }
        };
        mImageButtonQr.setOnClickListener(QrListener);
        mImageButtonQrPortrait.setOnClickListener(QrListener);

        mImageButtonRefresh = (ImageButton)findViewById(R.id.imageButtonRefresh);
        mImageButtonRefreshPortrait = (ImageButton)findViewById(R.id.imageButtonRefreshPortrait);
        View.OnClickListener RefreshListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiScan();
            }
        };
        mImageButtonRefresh.setOnClickListener(RefreshListener);
        mImageButtonRefreshPortrait.setOnClickListener(RefreshListener);

        mUserMenu = (ImageButton)findViewById(R.id.imageUserMenu);
        mUserMenuPortrait = (ImageButton)findViewById(R.id.imageUserMenuPortrait);
        // The popup is anchored at the tapped button's position in the window; menu choices come
        // back through onUserMenuClick.
        View.OnClickListener mUserMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupwindowHomePageUserMenu = new PopupwindowHomePageUserMenu();
                int[] point = new int[2];
                view.getLocationInWindow(point);
                popupwindowHomePageUserMenu.init(DeviceConnActivity.this , point, DeviceConnActivity.this);
                popupwindowHomePageUserMenu.startPopUpWindow(1);
            }
        };
        mUserMenu.setOnClickListener(mUserMenuListener);
        mUserMenuPortrait.setOnClickListener(mUserMenuListener);
        //Open the patient activity and download patients from the worklist
        mImgBtnCreatePatient = findViewById(R.id.imgBtnCreatePatient);
        mImgBtnCreatePatientPortrait = findViewById(R.id.imgBtnCreatePatientPortrait);
        // Opens the patient screen with the worklist-download flag, then finishes this activity.
        View.OnClickListener mImgBtnCreatePatientListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceConnActivity.this, PatientActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("Download_Worklist", true);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        };
        mImgBtnCreatePatient.setOnClickListener(mImgBtnCreatePatientListener);
        mImgBtnCreatePatientPortrait.setOnClickListener(mImgBtnCreatePatientListener);

        //show Progress Bar for Wi-Fi scan load
        mProgressBarWiFiScanLoad = findViewById(R.id.wifi_progress_scnload);
        textViewConnectFound = (TextView)findViewById(R.id.textConnectFound);
        textViewConnectFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiScan();
            }
        });

        //To get permission
        requestSysPermission();

        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ExecuteFireBase("Android ID = ", android_id);
        ExecuteFireBase("Flavor = ", "Symetec");
        ExecuteFireBase("Appium = ", String.valueOf(Probe.globalAppiumStatus));
        if (Probe.mBluetoothAdapter != null) {
            if (Probe.MainActivityBackBluetooth)
            {
                Probe.MainActivityBackBluetooth = false;
            }

            // Bluetooth is turned off only with stored consent. Without it, a dialog asks once:
            // "always allow" turns it off and stores consent, "deny" stores refusal. onBackPressed
            // turns it back on on exit when consent is stored.
            if (Probe.mBluetoothAdapter.isEnabled()) {
                if (!isAllowTurnOffBluetooth()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.bluetooth_permission))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.write_setting_always_allow), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    switchBlueTooth(false);
                                    setAllowTurnOffBluetooth(true);
                                }
                            })
                            .setNegativeButton(getString(R.string.write_setting_deny), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setAllowTurnOffBluetooth(false);
                                }
                            }).create();
                    alertDialog.show();
                } else {
                    switchBlueTooth(false);
                }
            }
        }

        connectedSSID = null;

        // API 29 and above is treated as Android Q or later. That flag decides whether join
        // results arrive through WifiControl's network callbacks (onAvailable, onUnavailable) or
        // through supplicant broadcasts, and whether status text is set before connecting.
        int sdkversion = Build.VERSION.SDK_INT;
        isAndroidQ = sdkversion >= 29;
        WifiControl.init(getApplicationContext(), isAndroidQ, this);
        broadcastReceiver = new WifiBroadcastReceiver();
        WifiControl.setWifiEnabled(this);

        connect_listView = findViewById(R.id.connect_listView);
        connect_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// The list only allows one item to be selected at the same time.
        connect_listView_portrait = findViewById(R.id.connect_listView_portrait);
        connect_listView_portrait.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        connect_list = new ArrayList<>();
        // The three keys map each row's entries to the row's views; the receiver builds its rows
        // with exactly these keys, so renaming one requires changing both places.
        connect_listViewAdapter = new SimpleAdapter(DeviceConnActivity.this, connect_list, R.layout.listview_layout,
                new String[]{"imageViewWifiSignal", "textViewWifiSignal", "textViewWifiSSID"},
                new int[]{R.id.imageViewWifiSignal, R.id.textViewWifiSignal, R.id.textViewWifiSSID});
        connect_listView.setAdapter(connect_listViewAdapter);
        connect_listView_portrait.setAdapter(connect_listViewAdapter);

        // A tap while the status text equals the literal "Connecting:" only shows a toast.
        // Otherwise taps are accepted only when the bar is at 0 (idle) or 100 (finished).
        AdapterView.OnItemClickListener connect_listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ("Connecting:".equals(textViewConnectStatus.getText())) {
                    showToast(getString(R.string.connecting) + "...");
                } else if ((mProgressBarInitializing.getProgress() == 0) || (mProgressBarInitializing.getProgress() == 100)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    final String ssid = (String) item.get("textViewWifiSSID");
                    Probe.retrySSID = ssid;
                    ExecuteFireBase("Probe SSID = ", Probe.retrySSID);
                    Log.d(getString(R.string.log_tag), "connect_listView: " + ssid);
                    // Picking a network other than the current one adds it to the front of the
                    // saved probe list; picking the current one just presses reconnect.
                    if (!ssid.equals(WifiControl.getConnectedSSID())) { //add new SSID probe
                        Log.d(getString(R.string.log_tag), "connect_listView: choice a new ssid");
                        probe_list.add(0, ssid);
                        probeListAdapter.setLastTimeProbe(ssid);
                        probeListAdapter.notifyDataSetChanged();
                        listProbeName.smoothScrollToPosition(0);

                        // A size mismatch between the list and a HashSet built from it means the
                        // SSID was already saved. The later copy, at its old position, is removed,
                        // so the entry moves to the top without asking.
                        HashSet<String> hashSet = new HashSet<>(probe_list);
                        if (probe_list.size() != hashSet.size()) {
                            int index = probe_list.lastIndexOf(ssid);
                            probe_list.remove(index);
                            probeListAdapter.notifyDataSetChanged();
                            connectProbeWiFi(ssid);
                        } else {
                            // A new SSID leads to a dialog. Cancel removes the entry that was just
                            // added at index 0, confirm keeps it, and both connect.
                            new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setTitle(getString(R.string.probe_list_add_title))
                                    .setMessage(getString(R.string.probe_list_add_msg))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            probe_list.remove(0);
                                            probeListAdapter.notifyDataSetChanged();
                                            connectProbeWiFi(ssid);
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            connectProbeWiFi(ssid);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                        // This saves the list as it is now, before the dialog has been answered.
                        setProbeListNames(probe_list);
                    } else { //reconnect old SSID probe
                        Log.d(getString(R.string.log_tag), "connect_listView: reconnect an old ssid");
                        textViewConnectStatus.setText(getString(R.string.connecting) + ":");
                        textViewConnectStatusPortrait.setText(getString(R.string.connecting) + ":");
                        // Reconnecting to the current network goes through the reconnect button;
                        // clearing the list stops a second pick while it runs.
                        Btn_reConnect.performClick();
                        connect_list.clear();
                        connect_listViewAdapter.notifyDataSetChanged();
                    }
                    showToast(getString(R.string.ssid_string) + " " + ssid + " " + getString(R.string.ssid_selected));
                }
            }
        };
        connect_listView.setOnItemClickListener(connect_listViewOnItemClickListener);
        connect_listView_portrait.setOnItemClickListener(connect_listViewOnItemClickListener);

        //Add intentFilter for Wi-Fi SSID observer
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);

        //ask for turn on location for wifi scan result
        if (!isLocationEnabled(this)) {
            String message = "App needs Location service. Please turn it on ! ";
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            };
            showAlertAndOkAction(message, onClickListener);
        }

        update_status =  (TextView) findViewById(R.id.fpga_update_status);
        update_status.setVisibility(View.GONE);
        txv_version = (TextView) findViewById(R.id.txt_version);
        txv_version.setVisibility(View.INVISIBLE);
        txv_version_portrait = (TextView) findViewById(R.id.txt_version_portrait);
        txv_version_portrait.setVisibility(View.INVISIBLE);
        vesion_button = (Button) findViewById(R.id.vesion_button);

        vesion_button_click_count = 0;

        // five clicks within three seconds reveal the version info and the hidden controls
        vesion_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                version_click_start[vesion_button_click_count] = System.currentTimeMillis();
                if ((version_click_start[vesion_button_click_count] - version_click_start[0]) < 3000) {
                    vesion_button_click_count++;
                    if (vesion_button_click_count > 4) {
                        vesion_button_click_count = 0;
                        if (version_click_start[4] - version_click_start[0] < 3000) {
                            txv_version.setVisibility(View.VISIBLE);
                            txv_version.setText(getTimerGlobalCalInfo(false));
                            txv_version_portrait.setVisibility(View.VISIBLE);
                            txv_version_portrait.setText(getTimerGlobalCalInfo(false));

                            textProbeStatus.setVisibility(View.GONE);
                            connect_listView.setVisibility(View.VISIBLE);
                            connect_listView_portrait.setVisibility(View.VISIBLE);
                            mImageButtonRefresh.setVisibility(View.VISIBLE);
                            mImageButtonRefreshPortrait.setVisibility(View.VISIBLE);
                            showPassWordDialog(true);
                        }
                    }
                } else {
                    vesion_button_click_count = 0;
                }
            }
        });


        // The forced connect runs only when the passed SSID contains one of the four probe-name
        // resources.
        if ((Re_SSID != null) && (Re_SSID.contains(getString(R.string.ssid_name1)) || Re_SSID.contains(getString(R.string.ssid_name2)) || Re_SSID.contains(getString(R.string.ssid_name3)) || Re_SSID.contains(getString(R.string.ssid_name4)))) {
            ForceReConnectSSIDfromOtherActivity();
        }

        // USB mode hides all Wi-Fi controls; otherwise the scan list and refresh buttons stay
        // hidden until the hidden five-tap gesture shows them.
        if (usbMode) {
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
        } else {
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
        }

        Log.d(getString(R.string.log_tag), "Connect Loop Test");

        txt_retryConn = (LinearLayout) findViewById(R.id.txt_retryConn);
        txt_testCnt = (TextView) findViewById(R.id.txt_testCnt);
        txt_retry1 = (TextView) findViewById(R.id.txt_retry1);
        txt_retry2 = (TextView) findViewById(R.id.txt_retry2);
        txt_success = (TextView) findViewById(R.id.txt_success);
        txt_fail = (TextView) findViewById(R.id.txt_fail);
        txt_reset = (Button) findViewById(R.id.txt_reset);

        // Counters for the connect loop test are static Probe fields, so the values shown survive
        // recreation of the activity.
        txt_success.setText("Connect Success: " + Probe.successCount);
        txt_fail.setText("Connect Fail: " + Probe.failCount );
        txt_testCnt.setText("Test Count: " + Probe.testCount );
        txt_retry1.setText("Retry 1 Count: " + Probe.retry1Count );
        txt_retry2.setText("Retry 2 Count: " + Probe.retry2Count );
        txt_reset.setText("RESET " + Probe.AlertReasonOfStop);

        // Resets every loop-test counter and its label. AlertReasonOfStop, shown on the button, is
        // left unchanged.
        txt_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.testCount = 0;
                txt_testCnt.setText("Test Count: " + Probe.testCount );
                Probe.retry1Count = 0;
                txt_retry1.setText("Retry 1 Count: " + Probe.retry1Count );
                Probe.retry2Count = 0;
                txt_retry2.setText("Retry 2 Count: " + Probe.retry2Count );
                Probe.successCount = 0;
                txt_success.setText("Connect Success: " + Probe.successCount);
                Probe.failCount = 0;
                txt_fail.setText("Connect Fail: " + Probe.failCount);
            }
        });

        if (Probe.loopModeOn) {
            txt_retryConn.setVisibility(View.VISIBLE);
        } else {
            txt_retryConn.setVisibility(View.GONE);
        }
        // The PDF view shows the user manual; onBackPressed hides it before any exit logic runs.
        mPDFView = (PDFView) findViewById(R.id.pdfView);
        pdfListener = new LelPDFListener(this, mPDFView);

        update_retryConn = (LinearLayout) findViewById(R.id.update_retryConn);
        update_testCnt = (TextView) findViewById(R.id.update_testCnt);
        update_success = (TextView) findViewById(R.id.update_success);
        update_fail = (TextView) findViewById(R.id.update_fail);

        update_success.setText(getString(R.string.fpga_update_loop_success) + " " + Probe.updateSuccessCount);
        update_fail.setText(getString(R.string.fpga_update_loop_fail) + " " + Probe.updateFailCount);
        update_testCnt.setText(getString(R.string.fpga_update_loop_cnt) + " " + Probe.updateCount);

        update_loop = (Button) findViewById(R.id.update_loop);
        // Loop mode for FPGA updates can be turned on only while the FPGA-update setting is
        // enabled.
        update_loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.sysFPGAUpdate = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this).getBoolean("LEL_SYS_SETTING_FPGA_UPDATE", true);
                if (Probe.sysFPGAUpdate) {
                    update_retryConn.setVisibility(View.VISIBLE);
                    Probe.loopFPGAUpdateOn = true;
                    showToast(getString(R.string.fpga_update_loop_on));
                } else {
                    showToast(getString(R.string.fpga_update_loop_alert));
                }
            }
        });

        imgCompanyLogo =(ImageView) findViewById(R.id.company_logo);
        imgCompanyLogoPortrait =(ImageView) findViewById(R.id.company_logo_portrait);
        update_status_click_count = 0;
        // The same five-tap gesture as the version button, using its own tap timestamps and count.
        View.OnClickListener imgCompanyLogoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_status_click_start[update_status_click_count] = System.currentTimeMillis();
                if ((update_status_click_start[update_status_click_count] - update_status_click_start[0]) < 3000) {
                    update_status_click_count++;
                    if (update_status_click_count > 4) {
                        update_status_click_count = 0;
                        if (update_status_click_start[4] - update_status_click_start[0] < 3000) {
                            txv_version.setVisibility(View.VISIBLE);
                            txv_version.setText(getTimerGlobalCalInfo(false));
                            txv_version_portrait.setVisibility(View.VISIBLE);
                            txv_version_portrait.setText(getTimerGlobalCalInfo(false));
                            textProbeStatus.setVisibility(View.GONE);
                            connect_listView.setVisibility(View.VISIBLE);
                            connect_listView_portrait.setVisibility(View.VISIBLE);
                            mImageButtonRefresh.setVisibility(View.VISIBLE);
                            mImageButtonRefreshPortrait.setVisibility(View.VISIBLE);
                            showPassWordDialog(true);
                        }
                    }
                } else {
                    update_status_click_count = 0;
                }
            }
        };
        imgCompanyLogo.setOnClickListener(imgCompanyLogoListener);
        imgCompanyLogoPortrait.setOnClickListener(imgCompanyLogoListener);

        imgMainLogo = (ImageView)findViewById(R.id.imgMainLogo);
        frmLogo = (FrameLayout) findViewById(R.id.frmLogo);
        imgSubLogo = (ImageView)findViewById(R.id.imgSubLogo);
        frmProbeList = (FrameLayout)findViewById(R.id.frmProbeList);
        textProbeStatus = (TextView) findViewById(R.id.textProbeStatus);
        textProbeStatus.setText(getString(R.string.title_invalid_device));
        textProbeStatusPortrait = (TextView) findViewById(R.id.textProbeStatusPortrait);
        textProbeStatusPortrait.setText(getString(R.string.title_invalid_device));
        textProbeStatusPortrait.setVisibility(View.VISIBLE);
        // The probe drawer is built now, so that probe_list and probeListAdapter exist before any
        // scan result or QR result uses them.
        showProbeList(true);

        QRScannerLauncher = QRScannerUtil.registerQRScan(this, this);

        Brightness.setLelBrightnessMax(this);
        enable5GHzSwitchPrompt = false;
        // Intents that carry a patientID show the received-data panel; other intents are ignored.
        handleIntentfromOtherAPP(getIntent());
    }


    //
    // handler filed--------------------------------------
    //
    private Handler mHandler = null;


    /**
     * Each API level asks for a different set: 31 and up adds BLUETOOTH_CONNECT, and 34 and up
     * adds the media-projection foreground service permission. Denied permissions other than fine
     * location get no response in onRequestPermissionsResult.
     */
    private void requestSysPermission() {
        String[] sysPermission;

        if (Build.VERSION.SDK_INT >= 34) {
            sysPermission = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION
            };
        } else if (Build.VERSION.SDK_INT >= 31) {
            sysPermission = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else if (Build.VERSION.SDK_INT >= 29) {
            sysPermission = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            sysPermission = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.MEDIA_CONTENT_CONTROL,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        ActivityCompat.requestPermissions(this, sysPermission, 1012);
    }

    /**
     * Before API 29 the status text is set here; on newer versions the network callbacks update
     * it. Scan intake stops and the list is cleared so the user cannot pick another probe
     * mid-join.
     */
    private void connectProbeWiFi(String probe_name) {

        if (!isAndroidQ) {
            textViewConnectStatus.setText(getString(R.string.connecting) + ":");
            textViewConnectStatusPortrait.setText(getString(R.string.connecting) + ":");
            textViewConnectName.setText(probe_name);
            textViewConnectNamePortrait.setText(probe_name);
        }
        WifiControl.connectSSID(this, probe_name);
        wifiNotScan();
        connect_list.clear();
        connect_listViewAdapter.notifyDataSetChanged();
    }

    /**
     * The drawer is shifted right by its width minus 50 dp, leaving only the tab visible. Example:
     * a 1080 px portrait screen gives a width of 864, and at density 3.0 the shift is 864 − 150 =
     * 714 px.
     */
    private void showProbeList(boolean show) {
        if (show) {
            if (frmProbeListDrawer == null) {
                initProbeList();
            } else {
                frmProbeListDrawer.setVisibility(View.VISIBLE);
            }
            frmProbeListDrawer.setTranslationX((int) probeListLayoutWidth - dip2px(this,50));
        } else {
            if (frmProbeListDrawer != null) {
                if (frmProbeListDrawer != null) {
                    frmProbeListDrawer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opening springs the drawer's X to the container width minus the drawer width; closing
     * springs it to the container width minus the tab width, so only the tab remains. The spring
     * set on each animation replaces the final position given to its constructor.
     */
    private void slideProbeList(boolean open) {
        float width = frmProbeListDrawer.getWidth();
        float width2 = lytProbeListTap.getWidth();
        float width3 = frmProbeList.getWidth();
        if (open) {
            if (frmProbeListDrawer == null) {
                initProbeList();
            } else {
                frmProbeListDrawer.setVisibility(View.VISIBLE);
                frmProbeListDrawer.setAlpha(1.0f);
                frmProbeListDrawer.setTranslationX(width3);
                SpringForce springForce = new SpringForce(width3 - width);
                springForce.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                springForce.setStiffness(500.0f);
                // Create a new spring that will drive the drawer along the X axis.
                SpringAnimation springAnim = new SpringAnimation(frmProbeListDrawer, DynamicAnimation.X, 0f);
                springAnim.setSpring(springForce);
                springAnim.start();
            }
        } else {
            if (frmProbeListDrawer == null) {
                return;
            }
            if (frmProbeListDrawer != null) {
                SpringForce springForce = new SpringForce(width3 - width2);
                springForce.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                springForce.setStiffness(500.0f);

                // Create a new spring that will drive the drawer along the X axis.
                SpringAnimation springAnim = new SpringAnimation(frmProbeListDrawer, DynamicAnimation.X, 0f);
                springAnim.setSpring(springForce);
                springAnim.start();
            }
        }
    }

    /**
     * The widths are fixed here from the current orientation; onConfigurationChanged recomputes
     * them after a rotation.
     */
    private void initProbeList() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            probeListLayoutWidth = (float) dm.widthPixels / 3;
        } else {
            probeListLayoutWidth = (float) dm.widthPixels / 5 * 4;
        }
        frmProbeList.getLayoutParams().width = (int) probeListLayoutWidth;
        frmProbeList.requestLayout();
        mProbeListPanel = getLayoutInflater().inflate(R.layout.probe_list, frmProbeList, true);
        frmProbeListDrawer = mProbeListPanel.findViewById(R.id.frmProbeListDrawer);
        lytProbeListTap = mProbeListPanel.findViewById(R.id.lytProbeListTap);
        frmProbeListOut = findViewById(R.id.frmProbeListOutside);
        // The tab and the transparent overlay outside the drawer both close it; only the tab opens
        // it.
        lytProbeListTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProbeListOn = !ProbeListOn;
                if (ProbeListOn) {
                    frmProbeListOut.setVisibility(View.VISIBLE);
                    slideProbeList(true);
                } else {
                    frmProbeListOut.setVisibility(View.GONE);
                    slideProbeList(false);
                }
            }
        });
        frmProbeListOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ProbeListOn) {
                    slideProbeList(false);
                    ProbeListOn = !ProbeListOn;
                    frmProbeListOut.setVisibility(View.GONE);
                }
            }
        });
        imgProbeListAdd = mProbeListPanel.findViewById(R.id.imgProbeListAdd);
        imgProbeListAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrScan(1);
            }
        });
        // The list is copied from saved preferences, keeping only names that WifiControl.hitSSID
        // accepts.
        probe_list = new ArrayList<>(getProbeListNames());
        probeListAdapter = new ProbeListAdapter(DeviceConnActivity.this, probe_list);
        listProbeName = mProbeListPanel.findViewById(R.id.listProbeName);
        listProbeName.setAdapter(probeListAdapter);
        // Picking a saved probe closes the drawer, starts the connection with the progress dialog,
        // moves that name to the top, saves the list, and arms the QR connect timeout.
        listProbeName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                lytProbeListTap.performClick();
                final String probeName = probe_list.get(position);
                connectQrSSID(probeName, true);
                probe_list.remove(position);
                probe_list.add(0, probeName);
                probeListAdapter.setLastTimeProbe(probeName);
                probeListAdapter.notifyDataSetChanged();
                setProbeListNames(probe_list);
                QRLoading();
            }
        });
        // A long press asks for confirmation before deleting. If the deleted name was marked as
        // the last-used probe, the mark is cleared first.
        listProbeName.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                new AlertDialog.Builder(DeviceConnActivity.this)
                        .setTitle(getString(R.string.probe_list_delete_title))

                        .setMessage(getString(R.string.probe_list_delete_msg) + " " + probe_list.get(position) + " ?")
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (probeListAdapter.getLastTimeProbe().equals(probe_list.get(position))) {
                                    probeListAdapter.setLastTimeProbe("");
                                }
                                probe_list.remove(position);
                                probeListAdapter.notifyDataSetChanged();
                                setProbeListNames(probe_list);
                            }
                        })
                        .create().show();
                return true;
            }
        });
    }

    /**
     * commit() writes synchronously, so a read that follows right away, such as in onBackPressed,
     * sees the new value.
     */
    public void setAllowTurnOffBluetooth(boolean allow) {
        SharedPreferences preferences = this.getSharedPreferences("turnOffBluetooth", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("allowTurnOff", allow);
        edit.commit();
    }

    public boolean isAllowTurnOffBluetooth() {
        SharedPreferences preferences = this.getSharedPreferences("turnOffBluetooth", MODE_PRIVATE);
        allowTurnOff = preferences.getBoolean("allowTurnOff", false);
        return allowTurnOff;
    }

    /** The stored permission to turn Bluetooth off, for callers that have no instance (the Flutter path). */
    public static boolean isStaticAllowTurnOffBluetooth() {
        return ApplicationInitializer.getContext().getSharedPreferences("turnOffBluetooth", MODE_PRIVATE).getBoolean("allowTurnOff", false);
    }

    /**
     * Stored as a count plus keys ProbeName_0, ProbeName_1 and so on. Shrinking the list leaves
     * old higher keys behind, but readers only go up to the count, so they are never read.
     */
    public void setProbeListNames(ArrayList<String> probe_list) {
        SharedPreferences preferences = this.getSharedPreferences("ProbeList", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("ProbeNumbers", probe_list.size());
        for (int i = 0; i < probe_list.size(); i++) {
            edit.putString("ProbeName_" + i, probe_list.get(i));
        }
        edit.commit();
    }

    /**
     * A missing count reads as 0 and yields an empty list. Stored names that hitSSID rejects are
     * dropped silently.
     */
    public ArrayList<String> getProbeListNames() {
        SharedPreferences preferences = this.getSharedPreferences("ProbeList", MODE_PRIVATE);
        ArrayList<String> probeList = new ArrayList<>();
        int count = preferences.getInt("ProbeNumbers", 0);
        for (int i = 0; i < count; i++) {
            String probeName = preferences.getString("ProbeName_" + i, null);
            if (WifiControl.hitSSID(probeName)) {
                probeList.add(probeName);
            }
        }
        return probeList;
    }

    /**
     * Runs on every return to this screen, so the current patient's MRN is loaded into
     * Probe.AlertScanTitle before the next scan screen opens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("2024xxxx", "DeviceConnActivity onStart() is called 1_1");
        updatePatientId();
        Log.d("2024xxxx", "DeviceConnActivity onStart() is called 1_2");
    }

    /**
     * Stopping scan intake and resetting the bars means a return to the screen starts from an idle
     * state; onResume starts scanning again.
     */
    @Override
    protected void onStop() {
        wifiNotScan();
        mProgressBarInitializing.setProgress(0);
        mProgressBarInitializingPortrait.setProgress(0);
        dismissProgressDlg();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Unregisters the receivers registered in onCreate and cancels the pending QR timeout, which
     * would otherwise fire on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // Unregister the receiver
        unregisterReceiver(broadcastReceiver);

        usbHelper.unregister(this);

        if (QRLoadingTimeOut != null) {
            mHandler.removeCallbacks(QRLoadingTimeOut);
        }

        WifiControl.DisableWiFiStatus();

        super.onDestroy();
    }

    /**
     * Static so that callers without an instance can use it. On API 31 and above it returns
     * quietly unless BLUETOOTH_CONNECT is granted; exceptions from the adapter are only logged.
     */
    public static void switchBlueTooth(boolean on) {
        if (Build.VERSION.SDK_INT >= 31) {
            if (ApplicationInitializer.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        try {
            if (on) {
                Probe.mBluetoothAdapter.enable();
            } else {
                Probe.mBluetoothAdapter.disable();
            }
        } catch (Exception e) {
            Log.e(LelJNI.DEBUG_TAG, "mBluetoothAdapter: " + e.toString());
        }
    }

    /**
     * Stops scan intake while another screen is in front.
     */
    @Override
    protected void onPause() {
        keepScanProbes = false;
        super.onPause();
    }

    /**
     * Restores orientation and language, starts a Wi-Fi scan, and catches up on a join that
     * finished while the screen was hidden. After two seconds it shows any alerts left in Probe's
     * static alert fields.
     */
    @Override
    protected void onResume() {
        super.onResume();

        DeviceSteeringHelper.updateScreenOrientation(DeviceConnActivity.this);
        CommonUtils.setLocale_lel(this, null, false);
        // On two device brands matched by Build.BRAND, if the database reports an upgrade, the
        // activity relaunches itself in a new task and the process exits after 500 ms.
        if (android.os.Build.BRAND.equalsIgnoreCase("HUAWEI")
                || android.os.Build.BRAND.equalsIgnoreCase("HONOR")) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SqliteHelper ins = SqliteHelper.getInstance(DeviceConnActivity.this);
                    if (ins.IsUpgraded()) {
                        ins.resetUpgraded();
                        Intent i = new Intent(DeviceConnActivity.this, DeviceConnActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        DeviceConnActivity.this.finish();
                        System.exit(0);
                    }
                }
            }, 500);
        }

        CommonUtils.loadLanguageSetting(DeviceConnActivity.this, true);
        // The 713-head button is shown only when its system setting is on.
        boolean Btn_head_switch_show = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this)
                .getBoolean("LEL_SYS_SETTING_713_SWITCH_HEAD", false);
        if (Btn_head_switch_show) {
            Btn_which713Head.setVisibility(View.VISIBLE);
        } else {
            Btn_which713Head.setVisibility(View.GONE);
        }

        keepScanProbes = true;

        if (usbMode_detached) {
            usbButton.setVisibility(View.GONE);
            usbButtonPortrait.setVisibility(View.GONE);
        } else {
            textProbeStatus.setVisibility(View.GONE);
            textProbeStatusPortrait.setVisibility(View.GONE);
        }


        // On API 29 and above, a connected network with no join pending counts as a finished join,
        // because no supplicant broadcast arrives on that path.
        if (!usbMode) {
            wifiScan();
            if (isAndroidQ) {
                boolean Status = WifiControl.isWifiConnected();
                String connectingSSID = WifiControl.connectingSSID;
                if (Status && connectingSSID == null) {
                    EventTrigger_COMPLETED();
                }
            }
        }
        //------------------ show Error message  ------------------
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceConnActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In loop mode the alert dialog is not shown or closed
                        if (Probe.AlertReasonOfStop != 0) {
                            if (!Probe.loopModeOn) {
                                ad = new AlertDialog.Builder(DeviceConnActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(Probe.AlertReasonOfStop))
                                        .setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ad.dismiss();
                                            }
                                        })
                                        .show();
                            }
                            Probe.AlertReasonOfStop = 0;

                            // Five seconds later, the stop alert is closed and, unless in USB
                            // mode, retry reconnects to the last SSID.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceConnActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!Probe.loopModeOn && ad.isShowing())
                                                ad.dismiss();
                                            // Retry the Wi-Fi connection when not in USB mode
                                            if (!usbMode)
                                                retry();
                                        }
                                    });
                                }
                            }, 5000);
                        }

                        if (Probe.AlertTempAndBattery != 0) {
                            ad = new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(Probe.AlertTempAndBattery))
                                    .setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ad.dismiss();
                                        }
                                    })
                                    .show();
                            Probe.AlertTempAndBattery = 0;
                        }
                        if (Probe.AlertDisConnect != 0) {
                            ad = new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(Probe.AlertDisConnect))
                                    .setNeutralButton(getString(R.string.status_got_it), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ad.dismiss();
                                        }
                                    })
                                    .show();
                            Probe.AlertDisConnect = 0;
                        }
                    }
                });
            }
        }, 2000);

        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());


        // A USB device that is already attached when the screen resumes switches the layout to USB
        // mode.
        if (usbHelper.enumDev() > 0) {
            onUsbDeviceAttached();
        }
    }

    /**
     * Back first closes the manual. Otherwise it shows an exit message, and after one second it
     * releases the probe, restores Bluetooth if that was allowed, disconnects Wi-Fi, goes to the
     * home screen and ends the process.
     */
    @Override
    public void onBackPressed() {
        if (mPDFView.getVisibility() == View.VISIBLE) {

            mPDFView.setVisibility(View.GONE);
        } else {
            if (prepareToFinishApp == true) return;
            prepareToFinishApp = true;
            final AlertDialog dlg = showSysAlert(getString(R.string.exit_bradatra));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (uniqueProbe != null) {
                        Probe.ResetTableLoad();
                        Probe.LelReleaseJniRes();
                    }
                    // Bluetooth is turned back on only when consent is stored and
                    // Probe.initBlueTooth is set.
                    if (Probe.mBluetoothAdapter != null && isAllowTurnOffBluetooth() && Probe.initBlueTooth)
                        switchBlueTooth(true);
                    WifiControl.wifiDisconnect(DeviceConnActivity.this);
                    if (dlg.isShowing())
                        dlg.dismiss();

                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);    //go 手機的Home
                    finish();
                    System.exit(0);
                }
            }, 1000);
        }
    }


    /**
     * Hands the URL to whatever app handles ACTION_VIEW.
     */
    public void openYouTubeByURL(String URL) {
        // open YouTube
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
    }

    /**
     * An ID of -1 from onUserMenuClick makes openRawResource throw; the exception is logged and
     * the PDF view stays empty.
     */
    public void openPDFByID(int id) {
        try {
            InputStream in = getResources().openRawResource(id);

            setPDFViewProperty(mPDFView.fromStream(in));
        } catch (Exception e) {
            Log.e(getString(R.string.log_tag), "openPDFByID: " + e.toString());
        }
    }

    public void openPDFByFile(File file) {
        try {
            setPDFViewProperty(mPDFView.fromFile(file));
        } catch (Exception e) {
            Log.e(getString(R.string.log_tag), "openPDFByFile: " + e.toString());
        }
    }


    /**
     * READY is the progress value at which onInitializing builds the UI feature set and starts
     * progressLoop; INIT_PERCENTAGE is the reset value.
     */
    private static final int INIT_PERCENTAGE = 0;
    private static final int READY = 5;


    /**
     * FPGA_RETRY caps failed update attempts; PROBE_STATE_FPGA_JUMP is the lowest counter value
     * that onInitializedFpgaUpdate treats as a request to start over.
     */
    private static final int FPGA_RETRY = 3;
    private static final int PROBE_STATE_FPGA_JUMP = 1000;
    //-1(fpga version error)
    private int percentage_Initialized = INIT_PERCENTAGE;


    /**
     * The same listener receives taps, page changes, load completion and page errors;
     * onUserMenuClick checks its load state to avoid loading the manual twice.
     */
    public void setPDFViewProperty(PDFView.Configurator configurator) {
        configurator.defaultPage(0).onTap(pdfListener).onPageChange(pdfListener).enableSwipe(true).enableAnnotationRendering(true).onLoad(pdfListener)
                .scrollHandle(new DefaultScrollHandle(this)).spacing(10).onPageError(pdfListener).enableDoubletap(true).load();
    }

    /**
     * The dialog is created only for a show request. A hide dismisses it and drops the instance,
     * so the next show builds a new one. It is non-cancelable whenever it is shown.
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
     * Stores the reported progress for progressLoop. Only the READY value triggers the one-time
     * setup and starts the loop, on a new thread that posts the status text to the UI first.
     */
    @Override
    public void onInitializing(Integer progress) {
        percentage_Initialized = progress;
        if (percentage_Initialized == READY) {

            Probe.mUIFeature = null;
            Probe.mUIFeature = new UIFeature(Probe.getRealProbeType());

            uniqueProbe.Exit_preSetOptions();
            Probe.setAudioBuffer();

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
     * Runs once the library is ready to connect. It shows a toast, works out the channel arguments
     * from the settings, and calls Probe.ConnectProbe on a background thread (Wi-Fi) or usbConnect
     * (USB).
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
                    // A different probe from the last good-channel probe reloads the
                    // auto-good-channel setting, so a choice the user made in the good-channel
                    // dialogs only lasts for the same probe.
                    if (!Probe.goodChannelSSID.equals(WifiControl.getConnectedSSID().trim())) {
                        Probe.goodChannelSSID = WifiControl.getConnectedSSID().trim();
                        Probe.autoSetGoodChannel = prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);
                    }

                    Probe.force5GChannelStatus = prefs.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0);
                    Probe.forceChannelStatus = prefs.getInt("LEL_SYS_SETTING_CHANNEL", 0);

                    int connectTo5GChannel = 0;

                    // Automatic selection with force index 0 gives -1 when the master flag is set
                    // and 0 otherwise; any other case takes the channel from the settings table.
                    // Example: auto off and 5 GHz index 2 gives sysSetting5GChannelList[2].
                    if ((Probe.autoSetGoodChannel) && (Probe.force5GChannelStatus == 0)) {
                        if (Probe.autoSetGoodChannelMaster)
                            connectTo5GChannel = -1;
                        else
                            connectTo5GChannel = 0;
                    } else {
                        connectTo5GChannel = Probe.sysSetting5GChannelList[Probe.force5GChannelStatus];
                    }
                    // Accepting the 5 GHz recommendation overrides every 5 GHz choice with 40.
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

                    // The gauge setting is sent as 1.0 or 0.0 before every connect, so a change in
                    // settings takes effect on the next connection.
                    Probe.sysDisableGauge = prefs.getBoolean("LEL_SYS_SETTING_DISABLE_GAUGE", false);
                    if (Probe.sysDisableGauge)
                        Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 1.0f);
                    else
                        Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 0.0f);


                    // Gives the probe library an ID taken from the SSID before connecting; see
                    // setLelDefaultIDBeforeConnect.
                    setLelDefaultIDBeforeConnect(WifiControl.getConnectedSSID().trim());


                    Probe.LelSetStr(CommonId.ParamId.STR_BUILD_FLAVOR.getValue(), "SYMETEC", 0);


                    // The Wi-Fi path passes handle 0 and mode byte 1; usbConnect passes the
                    // granted USB handle and mode byte 2.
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
     * Resets the connection UI after a failed initialization; the work is posted to the UI thread
     * from a new thread.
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
     * Returns the screen to idle after an FPGA update step. With isWiFiScan false (a successful
     * in-place reload), Wi-Fi stays connected and no rescan is started, so the callback can
     * reconnect directly.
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

        // Before API 29, the Wi-Fi network is dropped only when a rescan follows.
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

    public void FPGAfinishReset() {
        FPGAfinishReset(true);
    }

    /**
     * Called when the probe needs an FPGA update. A counter of 0 builds a new updater with its
     * callbacks and decides whether to update based on the last reboot or success record; a
     * counter between 1 and 2 just calls retryUpdate.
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

                if (retryFPGAUpdate == 0) {

                    // Turning the master flag off makes the next connect use channel 0 instead of
                    // -1; progressLoop reloads it from settings after a successful load.
                    Probe.autoSetGoodChannelMaster = false;
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

                    Date currentTime_1 = new Date();


                    // The start time is kept in a static record field; cleanFPGAUpgradeRecordItem
                    // resets it after each finished update.
                    Probe.rUpdateStart_Time = formatter.format(currentTime_1);

                    updateFPGA = new BradatraUpdateFPGA(DeviceConnActivity.this, uniqueProbe);
                    updateFPGA.setUpdateCallback(new IUpdate.Callback() {
                        @Override
                        public void upgradeSuccess(final FPGAUdatingDialog dialogUpdating) {

                            runOnUiThread(() -> {

                                FPGAUpdateSuccess = true;

                                successProbeName = Probe.retrySSID;

                                Log.d(getString(R.string.log_tag), "onInitializedFpgaUpdate  successProbeName:"+ successProbeName);

                                // A reload status of at least 1.0 means the new image is already
                                // running. FPGAfinishReset then keeps Wi-Fi connected, and the
                                // dialog's success listener reconnects through retry.
                                boolean reloadSuccess = Probe.GetParam(CommonId.ParamId.SYS_FPGA_SPI_RELOAD_STATUS) >= 1.0f;

                                FPGAfinishReset(!reloadSuccess);

                                showToast(reloadSuccess ? getString(R.string.fpga_update_success) : getString(R.string.fpga_update_success) + getString(R.string.fpga_reboot_probe));

                                retryFPGAUpdate = 0;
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
                                // In loop mode the dialog is advanced automatically so the next
                                // update cycle begins without user input.
                                if(Probe.loopFPGAUpdateOn){
                                    updateFPGA.autoClick();

                                }
                            });
                        }

                        @Override
                        public void upgradeFailed(int error, final FPGAUdatingDialog dialogUpdating) {
                            runOnUiThread(() -> {
                                // Error -3000 records the probe and its current FPGA revision, so
                                // that the next update callback can tell whether the probe has
                                // been restarted.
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

                                    // The counter stops at FPGA_RETRY. Example: failures at 0, 1
                                    // and 2 raise it to 1 and 2, which retry; the third reaches 3,
                                    // which resets it to 0 and shows the final failure alert.
                                    if (retryFPGAUpdate < FPGA_RETRY)
                                        retryFPGAUpdate++;

                                    Log.d(getString(R.string.log_tag), "upgradeFailed  errorCode:"+ error+","+retryFPGAUpdate+","+ usbMode);

                                    FPGAfinishReset();
                                    showToast(getString(R.string.fpga_upgrade_fail_with_errorcode) + error);

                                    if (retryFPGAUpdate < FPGA_RETRY) {
                                        dialogUpdating.updateRetry(error, retryFPGAUpdate);
                                        if (!usbMode) {
                                            showToast(getString(R.string.fpga_upgrade_failed_retry));
                                            retry();
                                        } else {
                                            // In USB mode the retry waits three seconds and then
                                            // presses the USB button again to request the device;
                                            // if USB mode ended in the meantime, the failure alert
                                            // is shown instead.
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

                        // Declining marks the probe as not to be upgraded, and the next
                        // initialization skips the update through skipFPGAUpdate.
                        @Override
                        public void doNotUpgrade() {
                            runOnUiThread(() -> {
                                Probe.setDoNotFPGAUpgrade(true);

                                FPGAfinishReset();
                                skipFPGAUpdate = true;
                                if (!usbMode)
                                    retry();
                                else
                                    retryUSB();
                            });
                        }

                        // Refreshes the update-loop counters, reconnects by Wi-Fi or USB, and
                        // clears the static update record.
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
                                cleanFPGAUpgradeRecordItem();
                            });
                        }
                    });

                    Log.d(getString(R.string.log_tag), "onInitializedFpgaUpdate " + uniqueProbe.LelFpgaSpiCheckGoldenLoaded());

                    // The QR timeout is cancelled, since the update dialog replaces the connection
                    // wait.
                    if(QRLoadingTimeOut != null)
                        mHandler.removeCallbacks(QRLoadingTimeOut);

                    setProgressDlgVisibility(false);

                    // Same probe and same revision after a -3000 failure means the probe was not
                    // restarted: the user is told to reboot and nothing is flashed. Any other case
                    // clears the flag and updates again.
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

                    // After a success on the same SSID, a current revision that differs from the
                    // update revision leads to the reboot alert. When the two match, no update is
                    // started. A different SSID clears the flag and updates.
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
                    // A retry is only started while the counter is still below FPGA_RETRY.
                    if (retryFPGAUpdate < FPGA_RETRY) {
                        setProgressDlgVisibility(false);
                        updateFPGA.retryUpdate();
                    }
                }
            }
        });
    }

     /*********************************************************************************
      connect the ultrasound device.
      init it.
      *********************************************************************************/

    //
    // LEL filed----------------------------------------
    //


    //
    // view filed-----------------------------------------


    private int connectingRetryCount = 0;


    // for android Q
    /*QR*/
    public boolean isAndroidQ=false;

    private boolean forceUpgrade() {
        if (Probe.mUIFeature == null) Probe.mUIFeature = new UIFeature(Probe.getRealProbeType());
        return uniqueProbe.LelFpgaSpiCheckGoldenLoaded() || Probe.mUIFeature.isPhaseArray();
    }

    /**
     * Releases the probe and Wi-Fi on a new thread, then resets the UI and explains the low
     * battery. A running FPGA update is ended as failed, and the reason is recorded in
     * fireBaseSavedData.
     */
    @Override
    public void onInitializingLowVoltageError() {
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
                                fireBaseSavedData.setInitBatteryFail(true);
                                retryFPGAUpdate = 0;
                                updateFPGA.updateFailed();
                                if(isAndroidQ && !Probe.loopFPGAUpdateOn) WifiControl.wifiDisconnect(DeviceConnActivity.this);
                            }
                        }

                        showAllert(getString(R.string.status_battery_level_toolow));
                    }
                });
            }
        }.start();
    }

    /**
     * Same flow as the low-voltage error, but it records a temperature failure and shows the
     * overheating message.
     */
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
     * With updateFromSystem true, it builds the version string from nine calibration values (three
     * indices, three fields each) and caches it in Probe.timerGlobalCalInfo. With false, it
     * returns the cached string when it holds text, or else builds a version string with file
     * counts.
     */
    private String getTimerGlobalCalInfo(boolean updateFromSystem) {

        String connect_type= "";
        WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.is5GHzBandSupported())
            connect_type = "  2.4G_5G";
        else
            connect_type = "  2.4G";

        if (updateFromSystem) {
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
            // Files are matched by names that contain an extension. Videos are counted one
            // directory level down; images only at the top of the files directory.
            if (!Probe.timerGlobalCalInfo.equals("")) return Probe.timerGlobalCalInfo;
            File[] files = getFilesDir().listFiles();
            int cntV = 0 /*mp4*/, cntR = 0 /*jpg*/, cntN = 0 /*png*/, cntT = 0 /*bmp*/;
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
            return "version: " + versionName + "_" + versionCode +
                    ", files= " + cntV + ", " + cntR + ", " + cntN + ", " + cntT + connect_type;
        }
    }

    /**
     * Handles errors during automatic good-channel search. It releases the probe, shows or
     * advances the loading dialog, refreshes the version text, and six seconds later reconnects to
     * the same SSID without the progress dialog.
     */
    private void systemErrorGoodChannel(final float err){

        mHandler.removeCallbacks(QRLoadingTimeOut);
        new Thread() {
            @Override
            public void run() {
                ErrorAlertDisconnection();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each error 300 adds 30 to the percentage, so one error after the dialog
                        // opened at 30 shows 60.
                        if(err==300) {
                            goodCHPercentage = goodCHPercentage + 30;
                            txvGoodCHPercentage.setText(goodCHPercentage + "%");
                        }

                        txv_version.setText(getTimerGlobalCalInfo(true));
                        txv_version_portrait.setText(getTimerGlobalCalInfo(true));

                        // The loading dialog is opened only when none is showing and automatic
                        // good-channel search is enabled.
                        if(goodChannelLoadAlert==null && Probe.autoSetGoodChannel){
                            showAutoChannelLoadAlert();
                        }

                        startQRcode = false;
                        setProgressDlgVisibility(false);
                        ErrorAlertDisconnectionUI();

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
        // The error arrives as text and is parsed as a float and then truncated, so "300.0" and
        // "300" both become 300.
        int err = (int)Float.parseFloat(error);

        if(!usbMode){
            // Codes 301, 310 and 380 reset the retry count, so the next generic error starts again
            // at the first automatic retry.
            if(err==301 || err==310 || err==380) connectingRetryCount=0;

            // Codes 350, 300, 380 and 505 each have their own handling and return early; every
            // other code goes to the retry ladder below.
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

            // While no good-channel dialog is showing, errors go through a three-step ladder. The
            // first retries automatically after a toast, the second shows the countdown dialog,
            // and the third gives up and resets the count. The "99" sent by dialog buttons uses
            // this path.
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

                                    // Failure details are recorded only while an FPGA update
                                    // dialog is on screen.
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
     * Runs off the UI thread in its callers. It frees the probe's library resources, drops Wi-Fi
     * before API 29, and starts a new scan.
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
     * Resets the progress values and dims the bars back to the idle alpha of 0.3.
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
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, ok)
                .create().show();
    }

    /**
     * The only way out of this dialog is its OK button.
     */
    void showAllert(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * Reuses the dialog if it is already showing, updating its title and message, so repeated
     * timeouts do not stack dialogs.
     */
    public void showAllertConnRetryFail(){

        String title = getString(R.string.connect_probe_fail_title);
        String msg = getString(R.string.connect_probe_fail_msg);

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
     /**
      * Outside FPGA loop mode, the update dialog is marked failed only after the user confirms. In
      * loop mode it is marked failed right away so the loop can go on.
      */
     void showAllertFPGARetryFail(final FPGAUdatingDialog dialogUpdating, final int errorCode, String title, String msg){

        TextView myTitle = new TextView(this);
        myTitle.setText(title);
        myTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        myTitle.setTextSize(16);
        myTitle.setTextColor(Color.WHITE);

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

    /**
     * Counts down one step per second. Example: from 4 the message shows 4, 3, 2, 1, and on the
     * fifth tick the value is 0, so retry runs. The reconnect button sets 0, which retries on the
     * next tick; cancel sets -1, which gives up on the next tick.
     */
    void showErrorAllert(String msg) {
        countdown = 4;
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        countdown = -1;
                    }
                })
                .setNegativeButton(getString(R.string.reconnection), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                    mHandler.postDelayed(DeviceConnActivity.this.retryCoontDown, 1000);
                }else{
                    mHandler.removeCallbacksAndMessages(retryCoontDown);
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
                // The decrement runs after every branch, including those that end the countdown;
                // nothing is reposted in those branches, so the extra decrement has no effect.
                -- countdown;
            }
        };
        mHandler.postDelayed(retryCoontDown, 1000);
    }


    /**
     * Both good-channel dialogs inflate the same layout and show different parts of it, so these
     * view fields always point at the dialog most recently built.
     */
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
    /**
     * Asks whether to run the automatic channel search. Yes keeps the auto flag and No clears it;
     * both close the dialog and send code "99", which reconnects through onSystemError's retry
     * ladder.
     */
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
                if (goodChannelLoadAlert != null) {
                    goodChannelLoadAlert.dismiss();
                    goodChannelLoadAlert = null;
                }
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
    /**
     * Shows progress of the channel search, starting at 30%. Cancel switches to a confirmation
     * view; confirming turns auto search off and closes the dialog, while declining returns to the
     * progress view.
     */
    void showAutoChannelLoadAlert(){
        mGoodCHPanel = getLayoutInflater().inflate(R.layout.good_channel_dialog, null);
        initAutoChannelDialogView(mGoodCHPanel);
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
                goodChannelLoadAlertScale = 1.2f;
                setGoodChannelLoadAlertSize();
            }
        });
        txvGoodCHCancelYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // This full-width layout is overridden at once by setGoodChannelLoadAlertSize below.
        goodChannelLoadAlert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        goodChannelLoadAlertScale = 1.4f;
        setGoodChannelLoadAlertSize();
    }
    /**
     * Measuring with an unspecified spec (0) gives the message's natural one-line width, which is
     * scaled and capped at 90% of the screen. Example: 600 px × 1.4 = 840, under 972 on a 1080 px
     * screen, so the dialog is 840 px wide.
     */
    private void setGoodChannelLoadAlertSize(){
        txvGoodCHMainMsg.measure(0, 0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width =  displayMetrics.widthPixels;
        int width2;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            width2 = (int) (txvGoodCHMainMsg.getMeasuredWidth() * goodChannelLoadAlertScale);
            width2 = Math.min(width2, (int) (width * 0.9));
        } else {
            width2 = (int) (txvGoodCHMainMsg.getMeasuredWidth() * goodChannelLoadAlertScale);
            width2 = Math.min(width2, (int) (width * 0.9));
        }
        goodChannelLoadAlert.getWindow().setLayout(width2, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Either answer clears the prompt flag and reconnects through code "99"; "switch" also sets
     * switchTo5GHz so the connect forces channel 40.
     */
    private void recommendChange5GChannelAlert(){
        AlertDialog alert5GRecommend = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.recommend_change_5G_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.recommend_change_5G_switch), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Waits one second, then reconnects to Probe.retrySSID with the progress dialog. The "no such
     * probe" alert appears when hitSSID rejects the SSID; connectQrSSID does nothing for such a
     * name.
     */
    private void retry() {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity: retry");
        ConnListWaiting = new Runnable() {
            @Override
            public void run() {
                SSIDfound = false;
                mHandler.removeCallbacksAndMessages(ConnListWaiting);
                connectQrSSID(Probe.retrySSID.trim(), true);
                SSIDfound = WifiControl.hitSSID(Probe.retrySSID.trim());
                if (!SSIDfound) {
                    showAllert(getString(R.string.no_such_probe));
                }
            }
        };
        mHandler.postDelayed(ConnListWaiting,1000);
    }

    /**
     * Waits three seconds, then asks for the USB device again only if USB mode is still on.
     */
    private void retryUSB(){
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

    /**
     * Arms the connect timeout: 35 s on API 29 and above, 20 s below. The runnable is created once
     * and reused, so removeCallbacks with the same field cancels every pending copy.
     */
    private void QRLoading(){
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
        if(isAndroidQ){
            mHandler.postDelayed(QRLoadingTimeOut,35000);
        } else {
            mHandler.postDelayed(QRLoadingTimeOut,20000);
        }
    }
    /**
     * A denied fine-location permission gets a dialog that either opens this app's settings page
     * or finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1012:{
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != 0) {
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
        // Type 0 saves the scanned probe and connects to it; type 1 only saves it. Duplicates are
        // found by comparing the list size with a HashSet built from it. Example: ["A","B"] plus a
        // scanned "B" gives ["B","A","B"]; the set has 2 entries, so the copy at index 2 is
        // removed.
        if (result != null ) {
            if (qrScanType == 0) {
                if (WifiControl.hitSSID(result.trim())) {
                    probe_list.add(0, result.trim());
                    probeListAdapter.setLastTimeProbe(result.trim());
                    probeListAdapter.notifyDataSetChanged();
                    listProbeName.smoothScrollToPosition(0);
                    int lastIndex;
                    if (probe_list.size() != new HashSet<>(probe_list).size()) {
                        lastIndex = probe_list.lastIndexOf(result.trim());
                        probe_list.remove(lastIndex);
                        probeListAdapter.notifyDataSetChanged();
                        connectQrSSID(result.trim(), true);
                        QRLoading();
                    }
                    else {
                        // The entry just added is at index 0, so cancelling removes it from there.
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
            setProbeListNames(probe_list);
            Log.d("QR Scan", "Scanned content: " + result.trim());
        }
    }

    /**
     * Names that hitSSID rejects are ignored. If the phone is already on that network, the
     * reconnect button starts initialization directly; otherwise WifiControl joins it, and the
     * join callback continues the flow.
     */
    void connectQrSSID(String ssid, boolean doProgress) {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity: connectQrSSID: " + ssid);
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
            // The comparison ignores case, so an SSID reported in a different case still counts as
            // connected.
            if (WifiControl.getConnectedSSID().equalsIgnoreCase(ssid)) {
                Log.d(getString(R.string.log_tag), "DeviceConnActivity: WifiControl.getConnectedSSID().equalsIgnoreCase(ssid)");
                WifiControl.connectingSSID = null;
                Btn_reConnect.performClick();
                Btn_reConnect.setVisibility(View.INVISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.INVISIBLE);
            } else {
                WifiControl.connectSSID(this, ssid);
            }
            startQRcode = true;
            if(doProgress){
                setProgressDlgVisibility(Boolean.TRUE);
            }
            textViewConnectFound.setText(" ");
            mProgressBarWiFiScanLoad.setVisibility(View.GONE);
        }
    }

    /**
     * The type is stored before launching the scanner, because the result arrives later through
     * onQRScanResult.
     */
    void qrScan(int type) {
        qrScanType = type;
        QRScannerUtil.initiateQRScan(QRScannerLauncher);
    }

    /**
     * May be called from background threads, so the label change is posted to the UI thread;
     * startQRcode keeps the label unchanged while a connection is pending.
     */
    void wifiScan() {
        keepScanProbes = true;
        if(!startQRcode) {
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

    /**
     * A negative progress only hides the disconnect button; zero or above also sets and shows both
     * bars.
     */
    void connectStatus(String deviceStatus, String wifiStatus, int loadDownProgress){
        textViewConnectStatus.setText(deviceStatus);
        textViewConnectStatusPortrait.setText(deviceStatus);
        textViewConnectName.setText(wifiStatus);
        textViewConnectNamePortrait.setText(wifiStatus);
        if(loadDownProgress < 0){
            mImageButtonDisconnectProbe.setVisibility(View.INVISIBLE);
        }else{
            mProgressBarInitializing.setProgress(loadDownProgress);
            mProgressBarInitializing.setVisibility(View.VISIBLE);
            mProgressBarInitializingPortrait.setProgress(loadDownProgress);
            mProgressBarInitializingPortrait.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Handles a finished Wi-Fi join. If a join is pending and the phone reached that SSID, the
     * pending name is cleared and reconnect is pressed (or only shown when forced from another
     * activity); if it reached another network, the pending SSID is requested again.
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
                WifiControl.connectSSID(this,WifiControl.connectingSSID);
            }

        } else {
            textViewConnectStatus.setText(R.string.connected);
            textViewConnectStatusPortrait.setText(R.string.connected);

            textViewConnectName.setText(WifiControl.getConnectedSSID());
            textViewConnectNamePortrait.setText(WifiControl.getConnectedSSID());

            // On a network that is not a probe, the reconnect button is hidden and a new scan
            // looks for probes.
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
     * Example: a level of -50 dBm maps to 3, which selects the third signal icon.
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

        // Upgrades are disabled when the setting is off, when the user declined an update earlier,
        // or when IsJniNull reports true.
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);
        Probe.sysFPGAUpdate = mPref.getBoolean("LEL_SYS_SETTING_FPGA_UPDATE", true);
        if (!Probe.sysFPGAUpdate || skipFPGAUpdate || uniqueProbe.IsJniNull()) {
            Probe.setDoNotFPGAUpgrade(true);
        } else {
            Probe.setDoNotFPGAUpgrade(false);
        }

        // Registration happens on a separate thread; the probe then reports back through the
        // SystemListener callbacks of this activity.
        Thread cs = new Thread() {
            public void run() {
                Log.d(getString(R.string.log_tag), "InitialProbe: setSystemListener and LelInitializeJNI");
                Probe.setSystemListener(DeviceConnActivity.this);
            }
        };
        cs.start();

    }

    /**
     * Switches to USB mode and starts initialization as soon as permission is granted. The
     * progress dialog only flashes for 100 ms here.
     */
    @Override
    public void onUsbDeviceGranted(final int deviceHandle) {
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

    /**
     * Works out the channel arguments the same way as the Wi-Fi branch of onInitialized, then
     * connects with the granted USB handle. setLelDefaultIDBeforeConnect returns at once in USB
     * mode.
     */
    public void usbConnect() {
        int force5GChannelCondition = 0;
        int forceChannelCondition = 0;

        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);

        if(!Probe.goodChannelSSID.equals(WifiControl.getConnectedSSID().trim())){
            Probe.autoSetGoodChannel=mPref.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true);
        }
        Probe.force5GChannelStatus=mPref.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0);
        Probe.forceChannelStatus=mPref.getInt("LEL_SYS_SETTING_CHANNEL", 0);

        if(Probe.autoSetGoodChannel && Probe.force5GChannelStatus==0){
            if(Probe.autoSetGoodChannelMaster)
                force5GChannelCondition=-1;
            else
                force5GChannelCondition=0;
        } else {
            force5GChannelCondition=Probe.sysSetting5GChannelList[Probe.force5GChannelStatus];
        }

        if (switchTo5GHz)
            force5GChannelCondition = 40;

        if(Probe.autoSetGoodChannel && Probe.forceChannelStatus==0){
            if(Probe.autoSetGoodChannelMaster)
                forceChannelCondition=-1;
            else
                forceChannelCondition=0;
        } else {
            forceChannelCondition=Probe.sysSettingChannelList[Probe.forceChannelStatus];
        }

        Probe.sysDisableGauge = mPref.getBoolean("LEL_SYS_SETTING_DISABLE_GAUGE", false);
        if (Probe.sysDisableGauge)
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 1f);
        else
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.getValue(), 0f);

        setLelDefaultIDBeforeConnect(WifiControl.getConnectedSSID().trim());
        Probe.LelSetStr(CommonId.ParamId.STR_BUILD_FLAVOR.getValue(), "SYMETEC", 0);
        Probe.ConnectProbe(usbDeviceHandle, (byte)2, false, 0, forceChannelCondition, force5GChannelCondition,WifiControl.getConnectedSSID().trim(), 0, enable5GHzSwitchPrompt);
    }

    /**
     * A detach during an FPGA update sets the counter to 1000, which makes the next update
     * callback start a fresh update. The layout returns to Wi-Fi mode.
     */
    @Override
    public void onUsbDeviceDetached() {
        if(updateFPGA!=null && updateFPGA.dialogUpdatingIsShowing()) {
            retryFPGAUpdate = 1000;
            Log.d(getString(R.string.log_tag), "upgradeFailed  onUsbDeviceDetached retryFPGAUpdate:" + retryFPGAUpdate);
        }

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

    /**
     * Only switches the layout to USB mode; connecting waits until the user taps the USB button
     * and permission is granted.
     */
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
     * A missing or unreadable setting counts as off.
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
     * Runs on mHandler, so every tick runs on the main thread. While the shown value is below the
     * library's value it rises by 10 every 100 ms; otherwise it polls every 500 ms. Example: a
     * value of 40 steps through 10, 20, 30 and 40 and then waits.
     */
    private void progressLoop() {
        updateLoop = new Runnable() {
            @Override
            public void run() {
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

                // At 100 the load is complete: upgrades and update loop mode are turned off, every
                // pending callback on mHandler is removed, and the scan screen opens while this
                // one finishes.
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
                    mHandler.postDelayed(updateLoop, 100);
                } else {
                    if (percentage_ui < percentage_Initialized) {
                        Log.d(getString(R.string.log_tag), "progressLoop: +10");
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
                                        // From 60 upward, the good-channel dialog shows 100% and
                                        // closes.
                                        if (percentage_ui >= 60 && goodChannelLoadAlert != null) {
                                            txvGoodCHPercentage.setText("100%");
                                            goodChannelLoadAlert.dismiss();
                                            goodChannelLoadAlert = null;
                                        }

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
     * Creates the raw-data folder under the app's storage path when it is missing; returns false
     * and shows a toast if that fails.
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
     * Loads the current patient and, when one is found, uses its MRN as the scan screen title.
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
     * Cancelable message dialog with no buttons; the caller keeps the returned dialog to dismiss
     * it.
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
    private void ForceReConnectSSIDfromOtherActivity(){
        ForceconnectSSID(Re_SSID);
    }




    /**
     * Shows the name and starts a join without pressing reconnect. If the phone is already on that
     * network it only hides the reconnect button.
     */
    void ForceconnectSSID(String selecdSSID){

        if(WifiControl.hitSSID(selecdSSID)){
            WifiControl.setCapabilities(selecdSSID, "WPA");
            textViewConnectStatus.setText(getString(R.string.connecting) + ":");
            textViewConnectStatusPortrait.setText(getString(R.string.connecting) + ":");
            textViewConnectName.setText(selecdSSID);
            textViewConnectNamePortrait.setText(selecdSSID);
            Probe.reConnectSameSSID = false;
            if (WifiControl.getConnectedSSID().equalsIgnoreCase(selecdSSID)) {
                WifiControl.connectingSSID = null;
                Btn_reConnect.setVisibility(View.INVISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.GONE);
                return;
            }
            WifiControl.connectSSID(this, selecdSSID);
        }
    }

    private void initFireBase(){
        "com.symetec.handheldultrasound".contains("bradatra");
    }


    private void ExecuteFireBase(String ProbeFpgaVersion,String WiFiFwVersion){
        "com.symetec.handheldultrasound".contains("bradatra");
    }

    private void ExecuteFireBaseID(String ProbeID){
        "com.symetec.handheldultrasound".contains("bradatra");
    }

    /**
     * Throws a test exception, catches it at once, and reports it to Crashlytics together with
     * SSID and version keys.
     */
    private void ExecuteFireBaseExample(){
        try {
            //example
            TestException();
        } catch(RuntimeException e){
            //example
            FirebaseCrashlytics.getInstance().setCustomKey("SSID = ", Probe.retrySSID);
            FirebaseCrashlytics.getInstance().setCustomKey("FPGA Version = ", Integer.toHexString(LelJNI.LelGetFpgaRev()));
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Version = ", "12");
            FirebaseCrashlytics.getInstance().setUserId(Probe.retrySSID);
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Test catch exception");
            Log.d(getString(R.string.log_tag), "catch(RuntimeException e) is called");
        }
    }

    /**
     * Each of these helpers only throws a RuntimeException with a fixed message. Most callers
     * catch it at once and pass it to Crashlytics as a non-fatal record.
     */
    private void TestException(){
        throw new RuntimeException("This will log user Info catch");
    }

    private void GoldenMissingException(){
        throw new RuntimeException("This will log user Info catch: GoldenMissing");
    }

    private void WiFiTooOldException(){
        throw new RuntimeException("This will log user Info catch: WiFiTooOld");
    }

    private void Probe155WithFpgaNot325Exception(){
        throw new RuntimeException("This will log user Info catch: Probe155WithFpgaNot325");
    }

    private void TraceAPPUpdateException(){
        throw new RuntimeException("This will log user Info catch: APPUpdate");
    }

    private void AuthenticationFailException(){
        throw new RuntimeException("This will log user Info catch: AuthenticationFail");
    }

    private void EncryptStopException(){
        throw new RuntimeException("This will log user Info catch: EncryptStop");
    }

    /**
     * The ID values are masked to their low 16 bits and written in lowercase hex. Example:
     * 0x1234ABCD becomes "abcd".
     */
    private void RecordProbeInfo(){
        fireBaseSavedData.setProbeType(Integer.toHexString(Probe.getProbeType()));
        fireBaseSavedData.setSWVersion(versionName);
        String vendorId = Integer.toHexString(LelJNI.LelGetVendorID()&0xFFFF);
        fireBaseSavedData.setVendorID(vendorId);
        Log.d(getString(R.string.log_tag) + " VendorID", "" + vendorId);
        String productId = Integer.toHexString(LelJNI.LelGetProductID()&0xFFFF);
        fireBaseSavedData.setProductID(productId);
        Log.d(getString(R.string.log_tag) + " ProductID", "" + productId);
        String speciesID = Integer.toHexString(LelJNI.LelGetSpeciesID()&0xFFFF);
        fireBaseSavedData.setSpeciesID(speciesID);
        Log.d(getString(R.string.log_tag) + " SpeciesID", "" + speciesID);
        String boardId = Integer.toHexString(LelJNI.LelGetBoardID());
        fireBaseSavedData.setBoardID(boardId);
        Log.d(getString(R.string.log_tag) + " BoardID", "" + boardId);
        String wiFiUpgradeCode = "" + uniqueProbe.LelGetWiFiFWUpgradeResult();
        fireBaseSavedData.setWiFiUpgradeCode(wiFiUpgradeCode);
        String WiFiUpgradeVersion = Integer.toHexString(LelJNI.LelGetWiFiFWUpgradeVersion());
        fireBaseSavedData.setWiFiUpgradeVersion(WiFiUpgradeVersion);
        Log.d(getString(R.string.log_tag) + " WiFiUpgradeVersion", "" + WiFiUpgradeVersion);
        String FPGAID = LelJNI.LelGetFPGAID();
        fireBaseSavedData.setFPGAID(FPGAID);
        Log.d(getString(R.string.log_tag) + " FPGAID", "" + FPGAID);
        String SHA256Id= LelJNI.LelGetSHA256ID();
        fireBaseSavedData.setSHA256(SHA256Id);
        Log.d(getString(R.string.log_tag) + " SHA256ID", "" + SHA256Id);
        getWiFiVersion();
        getWiFiGeneration();
    }
    private String getWiFiVersion(){
        String productWiFiVer = Integer.toHexString(LelJNI.LelGetWiFiVersion());
        Log.d(getString(R.string.log_tag)+"_productWiFiVer", productWiFiVer);
        fireBaseSavedData.setWiFiCurrentVersion(productWiFiVer);
        return productWiFiVer;
    }
    private String getWiFiGeneration(){
        String productWiFiGen = Integer.toHexString(LelJNI.LelGetWiFiGeneration());
        Log.d(getString(R.string.log_tag)+"_productWiFiGen", productWiFiGen);
        fireBaseSavedData.setWiFiGeneration(productWiFiGen);
        return productWiFiGen;
    }
    /**
     * Resets the static update record to the literal text "null", not to Java null.
     */
    private void cleanFPGAUpgradeRecordItem(){
        Probe.rUpdateStart_Time = "null";
        Probe.rSSID = "null";
        Probe.rCurr_FPGA_Ver = "null";
        Probe.rNew_FPGA_Ver = "null";
        Probe.rRetry1 = "null";
        Probe.rRetry2 = "null";
        Probe.rResult = "null";
        Probe.rUpdateEnd_Time = "null";
        Probe.rPercentage = "null";
    }


    private void FirebaseProbeInfo(){
        // The literal package string does not contain "bradatra", so as written this check is false
        // and none of the reporting below runs.
        if("com.symetec.handheldultrasound".contains("bradatra")) {
            boolean missingGoldenImage;
            boolean AuthFail;
            String vendorId = Integer.toHexString(LelJNI.LelGetVendorID()&0xFFFF);
            FirebaseCrashlytics.getInstance().setCustomKey("Init Vendor ID = ", vendorId);
            Log.d(getString(R.string.log_tag) + " VendorID", "" + vendorId);
            String productId = Integer.toHexString(LelJNI.LelGetProductID()&0xFFFF);
            FirebaseCrashlytics.getInstance().setCustomKey("Init Product ID = ", productId);
            Log.d(getString(R.string.log_tag) + " ProductID", "" + productId);
            String speciesID = Integer.toHexString(LelJNI.LelGetSpeciesID()&0xFFFF);
            FirebaseCrashlytics.getInstance().setCustomKey("Init Species ID = ", speciesID);
            Log.d(getString(R.string.log_tag) + " SpeciesID", "" + speciesID);
            String boardId = Integer.toHexString(LelJNI.LelGetBoardID());
            FirebaseCrashlytics.getInstance().setCustomKey("Init Board ID = ", boardId);
            Log.d(getString(R.string.log_tag) + " BoardID", "" + boardId);
            FirebaseCrashlytics.getInstance().setCustomKey("Init FPGA Version = ", Integer.toHexString(LelJNI.LelGetFpgaRev()));
            String FPGAID = LelJNI.LelGetFPGAID();
            FirebaseCrashlytics.getInstance().setCustomKey("Init FPGA ID = ", FPGAID);
            Log.d(getString(R.string.log_tag) + " FPGAID", "" + FPGAID);
            String SHA256ID = LelJNI.LelGetSHA256ID();
            FirebaseCrashlytics.getInstance().setCustomKey("Init SHA256 ID = ", SHA256ID);
            Log.d(getString(R.string.log_tag) + " SHA256", "" + SHA256ID);
            int wifiVer = LelJNI.LelGetWiFiVersion();
            int wifiVerLow = wifiVer & 0xFFFF;
            String WiFiVer =  Integer.toHexString(wifiVer);
            FirebaseCrashlytics.getInstance().setCustomKey("Init WiFi Version = ", WiFiVer);
            Log.d(getString(R.string.log_tag) + " WiFiVer", "" + WiFiVer);
            int wifiGen = LelJNI.LelGetWiFiGeneration();
            String WiFiGen =  Integer.toHexString(wifiGen);
            FirebaseCrashlytics.getInstance().setCustomKey("Init WiFi Generation = ", WiFiGen);
            Log.d(getString(R.string.log_tag) + " WiFiGen", "" + WiFiGen);

            // The unique ID is the device's Android ID followed directly by the FPGA ID, with no
            // separator.
            String init_especial_fpga = android_id+FPGAID;
            FirebaseCrashlytics.getInstance().setCustomKey("Unique ID = ", init_especial_fpga);
            Log.d(getString(R.string.log_tag) + " UniqueID", "" + init_especial_fpga);

            missingGoldenImage = LelJNI.LelGetMissingGoldenImage();
            FirebaseCrashlytics.getInstance().setCustomKey("Missing Golden Image = ", missingGoldenImage);
            Log.d(getString(R.string.log_tag) + " missingGoldenImage", "" + missingGoldenImage);
            if (missingGoldenImage) {
                try {
                    GoldenMissingException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "GoldenMissingException catch(RuntimeException e) is called");
                }
            }
            boolean probe155WithFpgaNot325 = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.RD_PROBE155_NOT_FPGA325.getValue()) > 0;
            FirebaseCrashlytics.getInstance().setCustomKey("Probe 155 With FPGA Not 325 = ", probe155WithFpgaNot325);
            Log.d(getString(R.string.log_tag) + " probe155WithFpgaNot325", "" + probe155WithFpgaNot325);
            if (probe155WithFpgaNot325) {
                try {
                    Probe155WithFpgaNot325Exception();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "Probe155WithFpgaNot325Exception catch(RuntimeException e) is called");
                }
            }
            // Wi-Fi generation 0, or generation 1 below version 0x12, is too old
            if (wifiGen == Integer.parseInt("0", 16) || (
                    wifiGen == Integer.parseInt("1", 16) &&
                            wifiVerLow < Integer.parseInt("12", 16))) {
                try {
                    WiFiTooOldException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "WiFiTooOldException catch(RuntimeException e) is called");
                }
            }
            AuthFail = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_AUTH_FAIL.getValue()) >= 1;
            FirebaseCrashlytics.getInstance().setCustomKey("Auth Failed = ", AuthFail);
            Log.d(getString(R.string.log_tag) + " AuthenticationFail", "" + AuthFail);
            if (AuthFail) {
                try {
                    AuthenticationFailException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "AuthenticationFailException catch(RuntimeException e) is called");
                }
            }
            SharedPreferences   prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Comparing the stored version with the library's version detects the first run after
            // an update; the new version is saved afterwards in either case.
            String lastSWVersion = prefs.getString("LAST_SW_VERSION" , "");
            Log.d("LesonoDEBUG", "lastSWVersion:"+lastSWVersion+",LelJNI.LelGetCVersion():"+LelJNI.LelGetCVersion());
            if (!lastSWVersion.equals(LelJNI.LelGetCVersion())) {
                //app is updated
                FirebaseCrashlytics.getInstance().setCustomKey("Last SW Version = ",lastSWVersion);
                try {
                    TraceAPPUpdateException();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.d(getString(R.string.log_tag), "TraceAPPUpdateException catch(RuntimeException e) is called");
                }
            }
            // put new SW version key into sharedPreference
            prefs.edit().putString("LAST_SW_VERSION" , LelJNI.LelGetCVersion()).apply();
        }
    }

    /**
     * The presence of a marker file in the public Downloads folder turns on the release-build
     * debug logging flag.
     */
    private void Is_debug_in_release_vresion(){
        File understandqr;
        String uservpn_Path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ Environment.DIRECTORY_DOWNLOADS;
        understandqr = new File(uservpn_Path, "LT702D.txt");
        if(understandqr.exists()) {
            LogLel.debug_in_release_vresion = true;
        }
    }

    /**
     * Runs once, guarded by a stored flag. It copies the old app folder from external storage into
     * the new storage path on a background thread. If the copy takes longer than one second, a
     * progress dialog and a repeating toast appear until isMigrateDone is set.
     */
    private void Migrate_folder_for_Android_R(){
        SharedPreferences migrate_log_setting = getSharedPreferences("Migrate_folder_for_Android_R", 0);
        boolean result = migrate_log_setting.getBoolean("Migrate_Folder_R", false);
        if(result){
            return;
        }
        String old_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getString(R.string.folder_name);
        File new_folder_path = new File(CommonUtils.getLelStoragePath(), getString(R.string.folder_name));
        if (!new_folder_path.exists()) {
            if (!new_folder_path.mkdir())
                Log.e(getString(R.string.log_tag), "Migrate_folder_for_Android_R, mkdir error:" + new_folder_path.getAbsolutePath());
        }
        File old_folder_path = new File(old_path);
        CountMigrate = new int[2];
        CountMigrate[0]= 0;
        CountMigrate[1]= 0;
        CommonUtils.CountFiles(old_folder_path, CountMigrate);
        if(old_folder_path.exists()){
            isMigrateDone = false;
            //For loop show progress
            apiLevel30_MigrateLoop = new Runnable() {
                @Override
                public void run() {
                    showProgressWhenMigrateFolder();
                }
            };

            //If bigger than 1 sec, show progress
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isMigrateDone){
                                setProgressDlgVisibility(true);
                                showProgressWhenMigrateFolder();
                            }
                        }
                    });
                }
            }, 1*1000);

            //copy files
            new Thread() {
                @Override
                public void run() {
                    CommonUtils.copyFileOrDirectory(old_path, new_folder_path.getAbsolutePath(), CountMigrate);
                    isMigrateDone = true;
                }
            }.start();
        }

        // The done flag is stored as soon as the copy has started, not when it finishes.
        SharedPreferences.Editor editor = migrate_log_setting.edit();
        editor.putBoolean("Migrate_Folder_R", true);
        editor.apply();
    }

    /**
     * Reposts itself every second until the copy thread sets isMigrateDone, then hides the dialog;
     * each pass shows the count in CountMigrate[0].
     */
    private void showProgressWhenMigrateFolder(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isMigrateDone){
                    setProgressDlgVisibility(false);
                } else {
                    mHandler.postDelayed(apiLevel30_MigrateLoop, 1 * 1000);
                }
                CommonUtils.showToast(DeviceConnActivity.this, getString(R.string.migrate_msg)+CountMigrate[0], Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel. Example: 50 dp at density 2.75 gives
     * 137.5 + 0.5 = 138.
     */
    private int dip2px(Context context, float dpValue) {
        //dpValue: the input DIP unit
        final float scale = context.getResources().getDisplayMetrics().density;
        //if 160 dpi device:
        //scale = 1.0f, 1dp = 1px
        //if 240 dpi device:
        //scale = 1.5f, 1dp = 1.5px
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Fetches a remote key=value configuration at most once per process, because versionCode_PLAY
     * is set to 1 before the download. Lines without exactly one "=" are skipped, and a version
     * code above versionCode opens the update dialog.
     */
    private void UpdateLaunchedCfg(){
        new Thread() {
            @Override
            public void run() {
                BufferedReader bufferedReader;
                String inputLine;
                try {
                    if(ApplicationInitializer.versionCode_PLAY>0)
                        return;
                    ApplicationInitializer.versionCode_PLAY = 1;
                    URL googleDriveDocURL;
                    if(LogLel.debug_in_release_vresion)
                        googleDriveDocURL = new URL("https://drive.google.com/u/0/uc?id=YOUR_DRIVE_FILE_ID");
                    else
                        googleDriveDocURL = new URL(getString(R.string.google_drive_url));
                    Log.d(LelJNI.DEBUG_TAG, "googleDriveDocURL= " + getString(R.string.google_drive_url));
                    bufferedReader = new BufferedReader(new InputStreamReader(googleDriveDocURL.openStream()));
                    while ((inputLine = bufferedReader.readLine()) != null)
                    {
                        String[] data;
                        Log.d(LelJNI.DEBUG_TAG, "inputLine= " + inputLine);
                        data = inputLine.split("=");
                        if(data==null||data.length!=2)
                            continue;
                        if(data[0].equalsIgnoreCase("VersionName")){
                            versionName_PLAY = data[1];
                        } else if(data[0].equalsIgnoreCase("VersionCode")) {
                            ApplicationInitializer.versionCode_PLAY = Integer.parseInt(data[1]);
                        } else if (data[0].equalsIgnoreCase("CompanyID")){
                        }
                    }
                    bufferedReader.close();
                } catch(Exception e ){
                    Log.e(LelJNI.DEBUG_TAG, "BufferedReader: "+e.toString());
                }

                Log.d(LelJNI.DEBUG_TAG, "versionCode_PLAY= " + ApplicationInitializer.versionCode_PLAY+", versionCode= "+versionCode);
                if(ApplicationInitializer.versionCode_PLAY>versionCode){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDlg_NewGooglePlayVersion();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The confirm button opens the store page for this package; the cancel button does nothing
     * more.
     */
    private void showDlg_NewGooglePlayVersion() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.app_name) + " " + getString(R.string.app_update_title) + "\n" +
                        getString(R.string.app_update_title2))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.app_update_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                                getApplicationInfo().packageName));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.app_update_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create().show();
    }


    /**
     * The dialog is inflated on first use; later calls only show or hide it and clear the typed
     * text and the error label.
     */
    private void showPassWordDialog(boolean isChecked) {
        if (isChecked) {
            if(lytPasswordDialog == null){
                initPassWordDialog();
            } else {
                lytPasswordDialog.setVisibility(View.VISIBLE);
                txvPasswordWrong.setVisibility(View.GONE);
                edtPassword.setText(null);
            }
        } else{
            if(lytPasswordDialog!=null && lytPasswordDialog != null){
                lytPasswordDialog.setVisibility(View.GONE);
                txvPasswordWrong.setVisibility(View.GONE);
                edtPassword.setText(null);
            }
        }
    }

    /**
     * Static so the probe object outlives this activity; onCreate creates it only when it is null.
     */
    public static Probe uniqueProbe = null;

    /**
     * The panel is inflated into frmDialog and made clickable so that taps do not reach the views
     * behind it. Either of two fixed strings opens system settings, and the typed text is passed
     * on as an extra.
     */
    private void initPassWordDialog() {
        View viewPW = getLayoutInflater().inflate(R.layout.password, frmDialog, true);

        lytPasswordDialog = (LinearLayout) viewPW.findViewById(R.id.password_input_dialog);
        lytPasswordDialog.setClickable(true);

        edtPassword = (EditText) viewPW.findViewById(R.id.edtPassword);
        txvPasswordWrong = (TextView) viewPW.findViewById(R.id.txvPasswordWrong);

        txvPasswordCancel = (TextView) viewPW.findViewById(R.id.password_input_cancel);
        txvPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPassWordDialog(false);
            }
        });

        txvPasswordConfirm = (TextView) viewPW.findViewById(R.id.password_input_confirm);
        txvPasswordConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edtPassword.getText().toString().equals("SETTINGS_PASSWORD_PLACEHOLDER") || edtPassword.getText().toString().equals("general")) {
                    String password = edtPassword.getText().toString();
                    showPassWordDialog(false);
                    Intent intent = new Intent(DeviceConnActivity.this, SystemSettingActivity.class);
                    intent.putExtra("password", password);
                    startActivity(intent);
                } else {
                    txvPasswordWrong.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Item 1 shows the manual PDF, looking up its raw resource ID by name through reflection; a
     * failed lookup gives -1. Item 2 opens the user settings.
     */
    @Override
    public void onUserMenuClick(int keyCode) {
        switch (keyCode) {
            case 1:
                mPDFView.setVisibility(View.VISIBLE);
                if (!pdfListener.IsLoadComplete()) {
                    int pdfID = 0;
                    try {
                        Field idField = R.raw.class.getDeclaredField(getString(R.string.user_manual_filename));
                        pdfID = idField.getInt(idField);
                    } catch (Exception e) {
                        Log.e(getString(R.string.log_tag), "getDeclaredField error: " + e.toString());
                        pdfID = -1;
                    }
                    openPDFByID(pdfID);
                }
                break;
            case 2:
                startActivity(new Intent(this, UserSettingsActivity.class));
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("LesonoDEBUG", "Received: onNewIntent");
        handleIntentfromOtherAPP(intent);
    }

    /**
     * Only intents with a patientID extra are handled. A full-screen panel is added over the
     * content; accepting forwards the ID with the worklist and patient flags to PatientActivity.
     */
    private void handleIntentfromOtherAPP(Intent intent) {
        if (intent != null) {
            Log.d("LesonoDEBUG", "Received: intent");
            StringBuilder receiveInfo;
            String stringExtraToShow = "";
            String patientID = null;
            Bundle receivedBundle = new Bundle();
            if (intent.hasExtra("patientID")) {
                receiveInfo = new StringBuilder(getString(R.string.receive_patient_info_message) + "\n");
                patientID = intent.getStringExtra("patientID");
                if (patientID != null) {
                    stringExtraToShow = "\npatientID: " + patientID;
                    receivedBundle.putString("patientID", patientID);
                }
            } else {
                return;
            }

            receiveInfo.append(stringExtraToShow);
            // Show a full-screen panel asking the user whether to use the received data.

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int dialogHeight = dm.heightPixels;
            int dialogWidth = dm.widthPixels;

            RelativeLayout.LayoutParams lytParam = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);

            LayoutInflater inflater = getLayoutInflater();
            mReceivedIntentDataPanel = inflater.inflate(R.layout.receive_intent_data_alert, null);
            addContentView(mReceivedIntentDataPanel, lytParam);

            frmReceiveIntentData = (FrameLayout) mReceivedIntentDataPanel.findViewById(R.id.frmReceiveIntentData);
            txvReceiveIntentData = (TextView) mReceivedIntentDataPanel.findViewById(R.id.txvReceiveIntentData);
            txvCancelUpdatePatientInfo = (TextView) mReceivedIntentDataPanel.findViewById(R.id.txvCancelUpdatePatientInfo);
            txvUpdatePatientInfo = (TextView) mReceivedIntentDataPanel.findViewById(R.id.txvUpdatePatientInfo);

            txvReceiveIntentData.setText(receiveInfo.toString());

            txvUpdatePatientInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent patientActivity = new Intent(DeviceConnActivity.this, PatientActivity.class);

                    receivedBundle.putBoolean("Download_Worklist", true);
                    receivedBundle.putBoolean("Receive_PatientInfo", true);
                    patientActivity.putExtras(receivedBundle);

                    startActivity(patientActivity);
                    finish();
                    ((ViewGroup) mReceivedIntentDataPanel.getParent()).removeView(mReceivedIntentDataPanel);
                }
            });
            txvCancelUpdatePatientInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) mReceivedIntentDataPanel.getParent()).removeView(mReceivedIntentDataPanel);
                }
            });
        }
    }

    /**
     * Swaps the landscape and portrait containers. It repositions an open user menu after the next
     * layout, resizes an open good-channel dialog, and recomputes the drawer width, hiding a
     * closed drawer back to its tab.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rtyFormatLandscape == null)
            rtyFormatLandscape = (RelativeLayout) findViewById(R.id.rtyFormatLandscape);
        if (rtyFormatPortrait == null)
            rtyFormatPortrait = (RelativeLayout) findViewById(R.id.rtyFormatPortrait);
        rtyFormatLandscape.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
        rtyFormatPortrait.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        if (this.popupwindowHomePageUserMenu != null  && this.popupwindowHomePageUserMenu.isShowing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                updatePopupLocation(mUserMenu, popupwindowHomePageUserMenu);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                updatePopupLocation(mUserMenuPortrait, popupwindowHomePageUserMenu);
            }
        }
        if (this.goodChannelLoadAlert != null && goodChannelLoadAlert.isShowing()) setGoodChannelLoadAlertSize();
        if (frmProbeList != null & frmProbeListDrawer != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            probeListLayoutWidth = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE? (float) dm.widthPixels/3 : (float) dm.widthPixels/5*4;
            frmProbeList.getLayoutParams().width = (int)probeListLayoutWidth;
            frmProbeList.requestLayout();
            if (ProbeListOn == false) frmProbeListDrawer.setTranslationX((int)probeListLayoutWidth-dip2px(this, (float)50));
        }

    }

    /**
     * The anchor's position is read after the next layout pass, because right after rotation it
     * still reports the old layout.
     */
    private void updatePopupLocation(View anchorView, PopupwindowHomePageUserMenu popupwindowHomePageUserMenu) {
        final int[] location = new int[2];
        ViewTreeObserver vto = anchorView.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    anchorView.getLocationInWindow(location);
                    popupwindowHomePageUserMenu.updateLocation(location);
                    // Only needed once, after the next layout pass
                    anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Rewrites every patient record using the new key. It collects all row IDs first and closes
     * the cursor, then reads and writes each record; when nothing is stored, it only hides the
     * progress dialog.
     */
    private void updatePatientModels() {
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_1");
        // List to hold IDs from the database
        List<Long> patientIds = new ArrayList<>();
        SqliteHelper helper = SqliteHelper.getInstance(getApplicationContext());
        Cursor cursor = helper.selectAllData();
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_2");

        patientModels.clear();
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_3");
        if (cursor.getCount() > 0) {
            Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_4");
            while (cursor.moveToNext()) {
                Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_5");
                Long patientId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                patientIds.add(patientId);
            }
        }
        
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_6");
        cursor.close();

        int totalPatients = patientIds.size();
        if (totalPatients == 0) {
            Log.d("2024xxxx", "No data to process.");
            showEncryptPercentageProgress(false, "");
            return;
        }

        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_7");
        // Progress is reported about five times. Example: 23 patients give an interval of 4, so it
        // shows 17, 34, 52, 69, 86 and finally 100 at the last record.
        int updateInterval = Math.max(1, totalPatients / 5);
        new PatientInfo(getApplicationContext());
        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_8");
        int processedCount = 0;

        // Iterate through the collected IDs and query each one
        for (Long id : patientIds) {
            Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_2 with id = " + id);
            PatientModel model = PatientInfo.getPatientInfoWithNoEncryptedKey(id);
            if (model != null) {
                patientModels.add(model);
                updatePatientInfo(id, model);
            }

            processedCount++;
            // Update progress
            if (processedCount % updateInterval == 0 || processedCount == totalPatients) {
                int progress = (int) ((processedCount / (float) totalPatients) * 100);
                showEncryptPercentageProgress(true, progress + "%");

                try {
                    EncryptStopException();
                } catch (RuntimeException ee) {
                }
            }
        }

        Log.d("2024xxxx", "Device Connectivity updatePatientModels() 1_9");
        showEncryptPercentageProgress(false, "");
    }

    private void updatePatientInfo(long patientId, PatientModel patientModel) {
        new PatientInfo(getApplicationContext());
        PatientInfo.updatePatientInfo(patientId, patientModel);
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. It skips a
     * finishing or destroyed activity and creates the dialog only when showing; hiding drops both
     * references.
     */
    private void showEncryptPercentageProgress(boolean bDisplayOrNot, String percentage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ensure the activity is still valid before touching the dialog
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (encryptPercentageProgress == null) {
                    if (!bDisplayOrNot) return;

                    encryptPercentageProgress = new Dialog(DeviceConnActivity.this, R.style.CustomProgressDialog);
                    encryptPercentageProgress.setContentView(R.layout.encrypt_percentage_progress);
                    encryptPercentageProgress.getWindow().getAttributes().gravity = Gravity.CENTER;
                    encryptPercentageProgress.setCancelable(false);

                    encryptProgressBarPercentage = (TextView) encryptPercentageProgress.findViewById(R.id.encryptProgressBarPercentage);
                }

                // Safely update TextView if reference still exists
                if (encryptProgressBarPercentage != null) {
                    encryptProgressBarPercentage.setText(percentage);
                }

                if (bDisplayOrNot && !encryptPercentageProgress.isShowing()) {
                    encryptPercentageProgress.show();
                } else if (!bDisplayOrNot && encryptPercentageProgress.isShowing()) {
                    encryptPercentageProgress.dismiss();
                    // Clean up references to avoid leaks
                    encryptPercentageProgress = null;
                    encryptProgressBarPercentage = null;                    
                }
            }
        });
    }

    /**
     * Quotes are removed and the SSID is split on "-". With three or more parts, the second part
     * in upper case is handed to the probe. Example: "P-a1b2-C" gives "A1B2".
     */
    private void setLelDefaultIDBeforeConnect(String SSID) {
        if (usbMode || SSID == null) return;
        SSID = SSID.replace("\"", "");
        String[] param = SSID.split("-");
        if (param.length >= 3) {
            String MAC = SSID.replaceAll("\"", "").split("-")[1].toUpperCase();
            uniqueProbe.setDefaultIDBeforeConnect(MAC);
        }
    }

    /**
     * On API 29 and above, a network becoming available is the signal that a join has finished.
     */
    @Override
    public void onAvailable(Network network) {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity.onAvailable connectSSID_AndroidQ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventTrigger_COMPLETED();
            }
        });
    }

    /**
     * A failed join cancels the QR timeout, shows the retry-fail alert and resets the screen to
     * not connected.
     */
    @Override
    public void onUnavailable() {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity.onUnavailable connectSSID_AndroidQ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (QRLoadingTimeOut != null) mHandler.removeCallbacks(QRLoadingTimeOut);
                setProgressDlgVisibility(false);
                showAllertConnRetryFail();
                FPGAfinishReset();
                textProbeStatus.setText(getString(R.string.title_invalid_device));
                textProbeStatusPortrait.setText(getString(R.string.title_invalid_device));
                textViewConnectName.setText(WifiControl.getConnectedSSID());
                textViewConnectNamePortrait.setText(WifiControl.getConnectedSSID());
                textViewConnectStatus.setText(R.string.not_connected);
                textViewConnectStatusPortrait.setText(R.string.not_connected);
                Btn_reConnect.setVisibility(View.GONE);
                Btn_reConnect_Portrait.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onLost(Network network) {
        Log.d(getString(R.string.log_tag), "DeviceConnActivity.onLost connectSSID_AndroidQ");

    }

    /**
     * Maps dBm to a 0–5 icon index; each threshold is exclusive. Example: exactly -45 falls
     * through to 3.
     */
    private int wifiSignal0to5(int Signal) {
        if (Signal > -35) return 5;
        if (Signal > -45) return 4;
        if (Signal > -55) return 3;
        if (Signal > -65) return 2;
        if (Signal > -75) return 1;
        return 0;
    }

    public void showUsbMsg() {
    }

    @Override
    public void onInitializedFpgaUpdateError() {
    }


    /**
     * Handles Wi-Fi scan results (listing the probes found) and supplicant state changes
     * (detecting a failed connection to a probe).
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        /**
         * Supplicant changes only matter before API 29. Scan results rebuild the found-probe list,
         * strongest first, and can restart a reconnect to Probe.ssid.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            intent.getIntExtra("networkType", -1);
            switch (action) {
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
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
                            // Only a drop straight after ASSOCIATING counts as a failed join;
                            // other disconnects just update the status text.
                            if (prevSupplicantState == SupplicantState.ASSOCIATING) {
                                WifiControl.wifiDisconnect(DeviceConnActivity.this);
                                if (textViewConnectName.getText().length() != 0) {
                                    setProgressDlgVisibility(false);
                                    Log.d(getString(R.string.log_tag), "WifiBroadcastReceiver: SUPPLICANT_STATE_CHANGED_ACTION: DISCONNECTED: showAllertConnRetryFail on if(textViewConnectName.getText().length()!=0)");
                                    if (updateFPGA != null) {
                                        // A drop during an update that has not yet succeeded fails
                                        // the update and records that the probe was taken by
                                        // another device.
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
                    prevSupplicantState = supplicantState;
                    intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Results marked as not updated are skipped; a missing extra counts as
                    // updated.
                    scan = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
                    scanCountout = scanCountout + 1;
                    if (keepScanProbes && scan) {
                        scanCountinter = scanCountinter + 1;
                        List<ScanResult> scanresults = WifiControl.wifiManager.getScanResults();
                        // strongest signal first
                        Collections.sort(scanresults, new Comparator<ScanResult>() {
                            @Override
                            public int compare(ScanResult arg0, ScanResult arg1) {
                                // Subtracting in reverse order sorts by descending level. Example:
                                // -40 comes before -70, because -70 − (-40) is negative.
                                return arg1.level - arg0.level;
                            }
                        });

                        int probesFound = 0;
                        boolean connectedProbe = false;
                        if (connect_list == null)
                            connect_list = new ArrayList<Map<String, Object>>();
                        connect_list.clear();
                        connectedSSID = WifiControl.getConnectedSSID();
                        for (ScanResult result : scanresults) {
                            if (WifiControl.hitSSID(result.SSID)) {
                                WifiControl.setCapabilities(result.SSID, result.capabilities);

                                // The connected probe is not listed; instead the reconnect button
                                // is offered, unless reconnect was already pressed.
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
                                    map.put("imageViewWifiSignal", wifiSignal0to5ImageId(result.level));
                                    map.put("textViewWifiSignal", result.level + "dB");
                                    map.put("textViewWifiSSID", result.SSID);
                                    connect_list.add(map);
                                    probesFound++;
                                }
                            }
                        }
                        // If Probe asked to reconnect to the same SSID and it appears in the
                        // results, the name is shown and the join is requested two seconds later,
                        // unless the phone is already on it by then.
                        String reconnSSID = "";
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
                            Probe.reConnectSameSSID = false;
                            Btn_reConnect.setVisibility(View.INVISIBLE);
                            Btn_reConnect_Portrait.setVisibility(View.GONE);
                            final String targetF = reconnSSID;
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

                        connect_listViewAdapter.notifyDataSetChanged();
                        // With no other probes, the label tells apart "only the connected probe
                        // was found" from "no probe found".
                        if (probesFound == 0) {
                            if (connectedProbe)
                                textViewConnectFound.setText(R.string.cannot_find_other_probe);
                            else
                                textViewConnectFound.setText(R.string.cannot_find_probe);
                            mProgressBarWiFiScanLoad.setVisibility(View.GONE);
                        } else if (probesFound == 1) {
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
