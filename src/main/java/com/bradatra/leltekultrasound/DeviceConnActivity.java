package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.os.Handler;
import android.view.View;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.github.barteksc.pdfviewer.PDFView;
import com.journeyapps.barcodescanner.ScanOptions;
import com.bradatra.leltekultrasound.adapter.ProbeListAdapter;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.helper.UsbHelper;
import com.bradatra.leltekultrasound.model.FireBaseSavedData;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.IUpdate;
import com.bradatra.utils.LelPDFListener;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for probe system and USB events, user-menu popup callbacks, QR scan results
 * and Wi-Fi status changes.
 */
public class DeviceConnActivity extends AppCompatActivity implements
        Probe.SystemListener, Probe.UsbListener, PopupwindowHomePageUserMenu.PopupUserMenICallback,
        QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {


    /**
     * Null until the dialog is built.
     */
    private Dialog encryptPercentageProgress = null;

    private final int PERMISSION_MAIN = 1012;
    private boolean isMigrateDone = false;
    private boolean reConnClicked = false;
    private int Which_713_head = 0;

    /**
     * Upper bound for connectingRetryCount. Retries beyond 3 are not allowed.
     */
    private final int connectingRetryLimit = 3;
    private int connectingRetryCount;

    private LinearLayout update_retryConn, txt_retryConn;


    private Button Btn_which713Head, Btn_reConnect, Btn_reConnect_Portrait, txt_reset;
    private List<Map<String, Object>> connect_list;
    private SimpleAdapter connect_listViewAdapter;
    private ImageButton mImageButtonQr, mImgBtnCreatePatient, mUserMenu;
    private ImageButton mImageButtonQrPortrait, mImgBtnCreatePatientPortrait, mUserMenuPortrait;
    private ImageButton mImageButtonRefresh, mImageButtonRefreshPortrait;
    ImageButton mImageButtonDisconnectProbe;
    private boolean keepScanProbes = false;
    private int batteryLevel = 0;

    private boolean cancelWifiConnect = false;

    private int percentage_Initialized = 0;
    private int percentage_ui = 0;
    private TextView encryptProgressBarPercentage;

    private int scanCountinter = 0, scanCountout = 0;
    private boolean scan;


    private Intent ConnViewIntent, scanViewIntent;

    private AlertDialog ad, SysAlert;
    AlertDialog alertConnect;
    private AlertDialog goodChannelLoadAlert;
    private float goodChannelLoadAlertScale;


    private ImageView reviewButton, exitButton, reviewButtonPortrait, exitButtonPortrait;

    private Button usbButton, usbButtonPortrait, update_loop, vesion_button;
    private int vesion_button_click_count;
    private int usbDeviceHandle;
    private UsbHelper usbHelper;
    private boolean allowTurnOff;
    /**
     * Sentinel value. Because countdown starts equal to it, -1 marks that no countdown is running.
     */
    private final int hideProgress = -1;
    private int countdown = hideProgress;

    private FrameLayout frmLogo, frmReceiveIntentData, frmProbeList, frmProbeListOut, frmProbeListDrawer, frmDialog;
    private RelativeLayout rtyFormatLandscape, rtyFormatPortrait;
    private View mReceivedIntentDataPanel, mProbeListPanel;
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
    private View mGoodCHPanel;
    private ListView connect_listView, connect_listView_portrait;
    private TextView txt_retry1, txt_retry2, txt_testCnt, txt_fail, txt_success, update_testCnt, update_fail, update_success;

    LinearLayout lytPasswordDialog;
    EditText edtPassword;
    TextView txvPasswordCancel, txvPasswordConfirm, txvPasswordWrong;

    private Handler mHandler;
    private PDFView mPDFView;
    private PopupwindowHomePageUserMenu popupwindowHomePageUserMenu;
    private ActivityResultLauncher<ScanOptions> QRScannerLauncher;

    private String connectedSSID;
    private boolean SSIDfound;
    private SupplicantState prevSupplicantState;
    public boolean isAndroidQ;

    /**
     * 3 * 1000 = 3000, which is three seconds when read as milliseconds.
     */
    private final long spTime = 3 * 1000;
    private int[] CountMigrate;
    private Runnable apiLevel30_MigrateLoop, ConnListWaiting, QRLoadingTimeOut, retryCoontDown, updateLoop;

    private TextView txvReceiveIntentData;

    private boolean prepareToFinishApp = false;
    private Dialog progressDialog = null;
    /**
     * Five timestamps, all starting at 0. The array length fixes how many click times can be held.
     */
    private long[] version_click_start = {0, 0, 0, 0, 0};
    private boolean startQRcode = false;
    private final String googleDriveDocURL = "https://drive.google.com/u/0/uc?id=DRIVE_FILE_ID";

    private final String CloudCfgTag_VersionCode = "VersionCode", CloudCfgTag_VersionName = "VersionName", CloudCfgTag_CompanyID = "CompanyID";

    //FPGA UPDATE
    private IUpdate updateFPGA;
    private int retryFPGAUpdate = 0;
    /**
     * Upper bound for retryFPGAUpdate, which starts at 0, so at most 3 retries are counted.
     */
    private final int FPGA_UPGRADE_RETRY_MAX = 3;
    private boolean FPGAUpdateSuccess = false;
    public String successProbeName = "";
    private boolean FPGAUpdateReboot = false;
    public String rebootProbeName = "";
    public String rebootProbeFPFAVersion = "";
    private boolean skipFPGAUpdate = false;

    private WifiBroadcastReceiver broadcastReceiver;
    private String Re_SSID = "";
    private boolean bForce_Connect_SSID = false;
    private LelPDFListener pdfListener = null;
    /**
     * Built eagerly, so record is never null when the activity starts.
     */
    private UpdateRecord record = new UpdateRecord();
    /**
     * Same five-slot, zero-initialised layout as version_click_start.
     */
    private long[] update_status_click_start = {0, 0, 0, 0, 0};
    private String android_id = "";
    private ProbeListAdapter probeListAdapter;
    private ArrayList<String> probe_list;

    private boolean ProbeListOn = false;
    private int qrScanType = 0;
    /**
     * qrScanType defaults to 0, which equals QR_CONNECT_SSID, so a scan started without setting it
     * is treated as a connect scan.
     */
    private final int QR_CONNECT_SSID = 0;
    private final int QR_RECORD_SSID = 1;

    ArrayList<PatientModel> patientModels = new ArrayList<>();

    private boolean enable5GHzSwitchPrompt = false;
    private boolean switchTo5GHz = false;

    private float probeListLayoutWidth = 0;

    private int goodCHPercentage = 0;

    /**
     * Created during construction, so this handler is bound to the looper of the thread that
     * instantiates the activity.
     */
    Handler handler = new Handler();
    /**
     * Each post runs one Wi-Fi scan. The runnable does not reschedule itself, so repeated scans
     * need repeated posts.
     */
    Runnable scanWiFi = new Runnable() {
        @Override
        public void run() {
            WifiControl.startScan();
        }
    };

    // Wi-Fi signal icons, from no signal to full signal
    private int[] idImageViewWifiSignal;

    public DeviceConnActivity() {
        // Six icons: index 0 is no signal and 5 is full signal, so any level used to index this
        // array must stay within 0 to 5.
        idImageViewWifiSignal = new int[]{R.drawable.signal0_128x128, R.drawable.signal1_128x128, R.drawable.signal2_128x128, R.drawable.signal3_128x128, R.drawable.signal4_128x128, R.drawable.signal5_128x128};
    }

    /**
     * These statics are shared by every instance of this activity and outlive any single instance
     * while the process lives.
     */
    public static String versionName = "1.0.0";
    public static String versionName_PLAY = "1.0.0";
    public static int versionCode = 0;
    public static FireBaseSavedData fireBaseSavedData;
    public static Probe uniqueProbe;
    public static boolean usbMode = false;
    /**
     * Starts true while usbMode starts false, so the initial state reads as not in USB mode and
     * detached.
     */
    public static boolean usbMode_detached = true;

}
