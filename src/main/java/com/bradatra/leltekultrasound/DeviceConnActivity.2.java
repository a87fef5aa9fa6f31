package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.journeyapps.barcodescanner.ScanOptions;
import com.bradatra.leltekultrasound.adapter.ProbeListAdapter;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.PopupwindowHomePageUserMenu;
import com.bradatra.leltekultrasound.helper.UsbHelper;
import com.bradatra.leltekultrasound.model.FireBaseSavedData;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.EncryptionUtils;
import com.bradatra.utils.LelPDFListener;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeviceConnActivity extends AppCompatActivity implements Probe.SystemListener, Probe.UsbListener, PopupwindowHomePageUserMenu.PopupUserMenICallback, QRScannerUtil.QRScanResultListener, WifiControl.WiFiStatusCallback {

    public static boolean usbMode;
    public static Probe uniqueProbe;
    private boolean cancelWifiConnect;
    private String connectedSSID;
    private WifiBroadcastReceiver broadcastReceiver;

    //ArrayList -> ProbeList
    private ArrayList<String> probe_list;
    private ProbeListAdapter probeListAdapter;
    private ListView listProbeName;

    private FrameLayout frmProbeList;
    private FrameLayout frmDialog;
    private ImageView imgCompanyLogo;
    private ImageView imgCompanyLogoPortrait;
    private ImageView imgMainLogo;
    private ImageView imgSubLogo;
    private Button usbButton;
    private Button usbButtonPortrait;
    private ImageView reviewButton;
    private ImageView reviewButtonPortrait;
    private ImageView exitButton;
    private ImageView exitButtonPortrait;
    private TextView txv_version;
    private TextView txv_version_portrait;
    private TextView textViewConnectStatus;
    private TextView textViewConnectStatusPortrait;
    public static FireBaseSavedData fireBaseSavedData;
    private TextView textViewConnectName;
    private TextView textViewConnectNamePortrait;
    private boolean reConnClicked;
    private Button Btn_reConnect;
    private Button Btn_reConnect_Portrait;
    private Button Btn_which713Head;
    private int Which_713_head;
    private TextView textViewConnectFound;
    ImageButton mImageButtonDisconnectProbe;
    private Handler mHandler;
    private ProgressBar mProgressBarWiFiScanLoad;
    private ProgressBar mProgressBarInitializing;
    private ProgressBar mProgressBarInitializingPortrait;
    private TextView textProbeStatus;
    private TextView textProbeStatusPortrait;
    private TextView txt_testCnt;
    private TextView txt_retry1;
    private TextView txt_retry2;
    private TextView txt_success;
    private TextView txt_fail;
    private Button txt_reset;
    private LinearLayout txt_retryConn;
    private String Re_SSID;
    private boolean bForce_Connect_SSID;
    private TextView update_success;
    private TextView update_testCnt;
    private TextView update_fail;
    private Button update_loop;
    private TextView update_status;
    private int update_status_click_count;
    private long[] update_status_click_start;
    private String android_id;
    private int vesion_button_click_count;
    private long[] version_click_start;
    private Button vesion_button;
    private boolean skipFPGAUpdate;
    private PDFView mPDFView;
    private LelPDFListener pdfListener;
    private LinearLayout update_retryConn;
    private ActivityResultLauncher<ScanOptions> QRScannerLauncher;
    private UsbHelper usbHelper;

    private boolean enable5GHzSwitchPrompt;
    private Intent scanViewIntent;
    private List<Map<String, Object>> connect_list;
    private SimpleAdapter connect_listViewAdapter;
    private ListView connect_listView;
    private ListView connect_listView_portrait;

    private ImageButton mImageButtonQr;
    private ImageButton mImageButtonQrPortrait;
    private ImageButton mImageButtonRefresh;
    private ImageButton mImageButtonRefreshPortrait;
    private ImageButton mUserMenu;
    private ImageButton mUserMenuPortrait;
    private FrameLayout frmLogo;
    private PopupwindowHomePageUserMenu popupwindowHomePageUserMenu;
    private ImageButton mImgBtnCreatePatient;
    private ImageButton mImgBtnCreatePatientPortrait;
    public boolean isAndroidQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationInitializer.isAppRestarted = false;

        // Initialize Firebase
        initFireBase();
        // The static field is replaced each time this activity is created.
        fireBaseSavedData = new FireBaseSavedData();

        setContentView(R.layout.activity_device_conn);
        Log.d("2024xxxx", "DeviceConnActivity onStart() 1_1");

        // 檢查並更新病患資料編碼
        new Thread(() -> {
            if (!EncryptionUtils.checkSecretKey()) {  // 如果需要更新
                showEncryptPercentageProgress(true, "0%");
                updatePatientModels();
            }
        }).start();

        // Without extras there is no SSID to reconnect and no forced connection. A missing key
        // inside extras gives a null SSID, which the check further down guards against.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Re_SSID = extras.getString("Re_SSID");
            bForce_Connect_SSID = extras.getBoolean("Force_Connect_SSID");
        } else {
            Re_SSID = "";
            bForce_Connect_SSID = false;
        }

        Is_debug_in_release_vresion();

        // Set before the next log line, which uses it.
        LelJNI.DEBUG_TAG = getString(R.string.log_tag);
        Log.d(LelJNI.DEBUG_TAG, "export folder: " + CommonUtils.getLelStoragePath());
        // One Probe is shared through a static field, so it is created once and reused when this
        // activity is recreated. The application context keeps it from holding this activity.
        if (uniqueProbe == null) uniqueProbe = new Probe(getApplicationContext());
        new Thread() {
            public void run() {
                Log.d(getString(R.string.log_tag), "InitialProbe: setSystemListener and LelInitializeJNI_2");
                Probe.LelSetStr(CommonId.ParamId.STR_WORK_DIR.getValue(), getApplicationContext().getExternalFilesDir(null).toString(), 0);
            }
        }.start();
        usbHelper = new UsbHelper(this, this);

        scanViewIntent = new Intent(this, MainActivity2.class);
        // With CLEAR_TOP, an existing MainActivity2 in the task is brought forward and the
        // activities above it are closed, rather than stacking a second copy.
        scanViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Created on the UI thread, so posted work runs on the main looper.
        if (mHandler == null) mHandler = new Handler();

        usbButton = (Button)findViewById(R.id.usb_button);
        usbButtonPortrait = (Button)findViewById(R.id.usb_button_portrait);
        View.OnClickListener usbListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usbHelper.requestPermission();
            }
        };
        usbButton.setOnClickListener(usbListener);
        usbButtonPortrait.setOnClickListener(usbListener);
        // The USB button is shown only when USB mode was switched on before this activity was
        // created.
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
        View.OnClickListener exitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving USB mode clears both the activity and Probe flags and sets both fan
                // limits to the same value, 70, before going back.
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

        mImageButtonDisconnectProbe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the status is reset so that a connection still in
                // progress can see it and stop.
                cancelWifiConnect = true;
                mProgressBarInitializing.setProgress(0);
                mProgressBarInitializingPortrait.setProgress(0);
                connectStatus(getString(R.string.not_connected), "", -1);

                // textProbeStatus and textProbeStatusPortrait are assigned further down in
                // onCreate but exist before any click can run.
                textProbeStatus.setText(getString(R.string.title_invalid_device));
                textProbeStatusPortrait.setText(getString(R.string.title_invalid_device));
                textProbeStatusPortrait.setVisibility(View.VISIBLE);
                // The preference is re-read on every disconnect with a default of true. The skip
                // flag is cleared only when updates are enabled and is left unchanged otherwise.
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
        View.OnClickListener reConnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reconnect target is whatever name is on screen, trimmed, not a stored value.
                Probe.retrySSID = textViewConnectName.getText().toString().trim();
                ExecuteFireBaseID(Probe.retrySSID);
                ExecuteFireBase("Probe SSID = ", Probe.retrySSID);
                Probe.rSSID = Probe.retrySSID;

                // A different probe than the one last restored drops the restore preset and tells
                // the native side this is a reconnect. The same probe keeps it.
                if (!Probe.restoreSSID.equals(Probe.retrySSID)) {
                    Probe.restorePreset = false;
                    Probe.LelSetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(), 0.0f);
                }

                Log.d(getString(R.string.log_tag)+" Btn_reConnect ","currChannelIndex:"+Probe.currChannelIndex + ",nextChannelIndex:"+Probe.nextChannelIndex );
                Log.d(getString(R.string.log_tag), "Btn_reConnect onClick: retrySSID: " + Probe.retrySSID+","+Probe.restoreSSID );
                Log.d(getString(R.string.log_tag), "Btn_reConnect onClick: retrySSID: " + Probe.goodChannelSSID+","+WifiControl.getConnectedSSID() );
                InitialProbe();
                Btn_reConnect.setVisibility(View.INVISIBLE);
                Btn_reConnect_Portrait.setVisibility(View.GONE);
                reConnClicked = true;
            }
        };

        Btn_reConnect.setOnClickListener(reConnListener);
        Btn_reConnect_Portrait.setOnClickListener(reConnListener);

        Btn_which713Head = (Button)findViewById(R.id.Which_713_head);
        Btn_which713Head.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeviceConnActivity.this);
                Which_713_head++;
                // Cycles the head choice through 0..4 and wraps, so a tap on 4 gives 5 % 5 = 0.
                // The value is stored before the label changes, and apply() writes it in the
                // background.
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
        Probe.activityPrefs = prefs;
        // Only 0..4 have a label. Any other stored value leaves the button text as the layout set
        // it. These labels must stay in step with the ones in the click handler above.
        Which_713_head = prefs.getInt("LEL_WHICH_713_HEAD", 0);
        // A missing key falls back to the current time, and nothing here stores it, so each launch
        // without a saved value gets a new signature.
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
        View.OnClickListener mUserMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on every tap and anchored at the tapped button's position
                // in the window, so portrait and landscape each open at their own button.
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
        View.OnClickListener mImgBtnCreatePatientListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceConnActivity.this, PatientActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("Download_Worklist", true);
                intent.putExtras(bundle);
                startActivity(intent);
                // The activity finishes after starting patient entry, so Back does not return
                // here.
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
            // The flag is only cleared here and has no other effect in this method.
            if (Probe.MainActivityBackBluetooth)
            {
                Probe.MainActivityBackBluetooth = false;
            }

            // Only an enabled adapter is touched. An earlier "always allow" turns it off without
            // asking, and "deny" stores false, so the question comes up again next time.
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

        int sdkversion = Build.VERSION.SDK_INT;
        // API level 29 is Android 10 (Q). The flag goes to WifiControl so it can pick the connect
        // path for the platform.
        isAndroidQ = sdkversion >= 29;
        WifiControl.init(getApplicationContext(), isAndroidQ, this);
        broadcastReceiver = new WifiBroadcastReceiver();
        WifiControl.setWifiEnabled(this);

        connect_listView = findViewById(R.id.connect_listView);
        connect_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// The list only allows one item to be selected at the same time.
        connect_listView_portrait = findViewById(R.id.connect_listView_portrait);
        connect_listView_portrait.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        connect_list = new ArrayList<>();
        // The maps in connect_list must use these three keys. The click handler reads the SSID
        // back through "textViewWifiSSID".
        connect_listViewAdapter = new SimpleAdapter(DeviceConnActivity.this, connect_list, R.layout.listview_layout,
                new String[]{"imageViewWifiSignal", "textViewWifiSignal", "textViewWifiSSID"},
                new int[]{R.id.imageViewWifiSignal, R.id.textViewWifiSignal, R.id.textViewWifiSSID});
        connect_listView.setAdapter(connect_listViewAdapter);
        // Both orientations share one list and adapter, so a single notifyDataSetChanged refreshes
        // both.
        connect_listView_portrait.setAdapter(connect_listViewAdapter);

        AdapterView.OnItemClickListener connect_listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while the status reads "Connecting:" only shows a toast.
                if ("Connecting:".equals(textViewConnectStatus.getText())) {
                    showToast(getString(R.string.connecting) + "...");
                } else if ((mProgressBarInitializing.getProgress() == 0) || (mProgressBarInitializing.getProgress() == 100)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    final String ssid = (String) item.get("textViewWifiSSID");
                    Probe.retrySSID = ssid;
                    ExecuteFireBase("Probe SSID = ", Probe.retrySSID);
                    Log.d(getString(R.string.log_tag), "connect_listView: " + ssid);
                    // Tapping the SSID already connected takes the reconnect path instead of
                    // adding it to the probe list.
                    if (!ssid.equals(WifiControl.getConnectedSSID())) { //add new SSID probe
                        Log.d(getString(R.string.log_tag), "connect_listView: choice a new ssid");
                        // The tapped SSID goes to the front first. The duplicate check below
                        // relies on that, because lastIndexOf then finds the older entry. Example:
                        // [B, A] plus tapped A gives [A, B, A], the set holds 2 of 3, and index 2
                        // is removed, leaving [A, B].
                        probe_list.add(0, ssid);
                        probeListAdapter.setLastTimeProbe(ssid);
                        probeListAdapter.notifyDataSetChanged();
                        listProbeName.smoothScrollToPosition(0);

                        HashSet<String> hashSet = new HashSet<>(probe_list);
                        // A known SSID connects at once. An unknown one asks whether to keep it in
                        // the probe list, and both answers still connect.
                        if (probe_list.size() != hashSet.size()) {
                            int index = probe_list.lastIndexOf(ssid);
                            probe_list.remove(index);
                            probeListAdapter.notifyDataSetChanged();
                            connectProbeWiFi(ssid);
                        } else {
                            new AlertDialog.Builder(DeviceConnActivity.this)
                                    .setTitle(getString(R.string.probe_list_add_title))
                                    .setMessage(getString(R.string.probe_list_add_msg))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancel removes only the entry added at index 0
                                            // above.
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
                        // The dialog does not block, so this runs before it is answered and always
                        // sees the new SSID at the front.
                        setProbeListNames(probe_list);
                    } else { //reconnect old SSID probe
                        Log.d(getString(R.string.log_tag), "connect_listView: reconnect an old ssid");
                        textViewConnectStatus.setText(getString(R.string.connecting) + ":");
                        textViewConnectStatusPortrait.setText(getString(R.string.connecting) + ":");
                        // performClick runs the reconnect handler synchronously. That handler
                        // takes its SSID from textViewConnectName and overwrites the retrySSID set
                        // above.
                        Btn_reConnect.performClick();
                        // The scan results are cleared once a reconnect starts, and a new scan
                        // must fill them again.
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
        // The receiver follows Wi-Fi on/off, new scan results and supplicant state, and is
        // registered after WifiControl is set up.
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
            // The dialog only opens location settings and does not check again when the user comes
            // back.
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
                // Each tap time is stored at the current count and compared with the first tap at
                // index 0. The first tap always passes (difference 0). A tap 3000 ms or more after
                // the first resets the count, and the next tap starts over at index 0. Example:
                // taps at 0, 500, 1000, 1500 and 2000 ms make count reach 5, so the check below
                // runs and passes.
                version_click_start[vesion_button_click_count] = System.currentTimeMillis();
                if ((version_click_start[vesion_button_click_count] - version_click_start[0]) < 3000) {
                    vesion_button_click_count++;
                    // The fifth tap resets the count before checking, so the next sequence starts
                    // fresh whether or not this one passed.
                    if (vesion_button_click_count > 4) {
                        vesion_button_click_count = 0;
                        if (version_click_start[4] - version_click_start[0] < 3000) {
                            txv_version.setVisibility(View.VISIBLE);
                            txv_version.setText(getTimerGlobalCalInfo(false));
                            txv_version_portrait.setVisibility(View.VISIBLE);
                            txv_version_portrait.setText(getTimerGlobalCalInfo(false));

                            // textProbeStatus is assigned later in onCreate. Clicks can only
                            // arrive after onCreate returns, so it is set by then.
                            textProbeStatus.setVisibility(View.GONE);
                            connect_listView.setVisibility(View.VISIBLE);
                            connect_listView_portrait.setVisibility(View.VISIBLE);
                            mImageButtonRefresh.setVisibility(View.VISIBLE);
                            mImageButtonRefreshPortrait.setVisibility(View.VISIBLE);
                            // Besides showing the version, this reveals the scan list and refresh
                            // buttons that the Wi-Fi branch below hides.
                            showPassWordDialog(true);
                        }
                    }
                } else {
                    vesion_button_click_count = 0;
                }
            }
        });



        // A forced reconnect happens only when the passed SSID contains one of the four configured
        // probe name strings. A null SSID skips it.
        if ((Re_SSID != null) && (Re_SSID.contains(getString(R.string.ssid_name1)) || Re_SSID.contains(getString(R.string.ssid_name2)) || Re_SSID.contains(getString(R.string.ssid_name3)) || Re_SSID.contains(getString(R.string.ssid_name4)))) {
            ForceReConnectSSIDfromOtherActivity();
        }

        // In USB mode every Wi-Fi and patient control is hidden. Otherwise the scan list and
        // refresh stay hidden until the logo or version gesture reveals them.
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

        // The loop-test counters live in Probe statics, so they carry over when this activity is
        // recreated.
        txt_success.setText("Connect Success: " + Probe.successCount);
        txt_fail.setText("Connect Fail: " + Probe.failCount );
        txt_testCnt.setText("Test Count: " + Probe.testCount );
        txt_retry1.setText("Retry 1 Count: " + Probe.retry1Count );
        txt_retry2.setText("Retry 2 Count: " + Probe.retry2Count );
        txt_reset.setText("RESET " + Probe.AlertReasonOfStop);

        // Reset zeroes all five counters but leaves the stop reason shown on the button.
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

        // The loop-test panel is shown only while loop mode is on.
        if (Probe.loopModeOn) {
            txt_retryConn.setVisibility(View.VISIBLE);
        } else {
            txt_retryConn.setVisibility(View.GONE);
        }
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
        update_loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loop updating starts only if FPGA update is enabled in settings. Otherwise only
                // the alert toast is shown.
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
        View.OnClickListener imgCompanyLogoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same five-taps-in-3000-ms gesture as the version button, with its own count and
                // timestamps, so taps on the two views do not combine.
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
        // Called after the probe status views are assigned, since the probe list is shown with
        // them.
        showProbeList(true);

        // Activity result launchers must be registered before the activity is started, so this
        // stays in onCreate.
        QRScannerLauncher = QRScannerUtil.registerQRScan(this, this);

        Brightness.setLelBrightnessMax(this);
        enable5GHzSwitchPrompt = false;
        // Runs last so that an intent from another app finds every view and listener already set
        // up.
        handleIntentfromOtherAPP(getIntent());
    }
}
