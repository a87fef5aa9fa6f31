/*
 * Manages sending exported DICOM files to a remote server. It shows the last-used server in a
 * table, lets the user add, edit, test and delete server entries, opens the SCU connection through
 * the shared probe, and uploads the queued export files once that connection succeeds. Server
 * entries live in preferences as parallel comma-separated lists, one per field, which
 * RefreshServerList splits into cWorklistServer by index. Every edit or delete clears those lists
 * and writes them back in full. A separate set of "SendDICOMLast" preferences holds the active
 * server, which InitDICOMSCU reads.
 */
package com.bradatra.leltekultrasound;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.leltekultrasound.model.WorklistServer;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.io.File;

/**
 * Acts as its own click listener for the top-bar views and table rows; onClick dispatches on the
 * view id, and onBackPressed goes through the same back case so both exits run the same cleanup.
 */
public class SendDicomServerActivity extends BaseActivity implements View.OnClickListener {

    ImageView DicomHome;           //dicom home
    ImageView DicomSendServerSetting; //DICOM 設定按鈕
    ImageView DicomSendServerSync;  //DICOM連線後當下同步按鈕

    View DicomHomeBack;            //dicom 回上一頁
    TextView txvEndExam;//結束操作返回主頁
    TextView txvDicomHomeBack;//回上一頁文字
    /**
     * Working copy of the saved server list, indexed from 0 up to getTotalServerNumber();
     * RefreshServerList reloads it from preferences, and the edit and delete handlers read it back
     * when they rewrite the preference lists.
     */
    private WorklistServer cWorklistServer;

    private LinearLayout lytSendServer;
    private LinearLayout lytSendServer2;
    private LinearLayout lytSendServer3;
    private TextView txvSendServerTableTitleContent;
    private TextView txvSendServerTableAETitleContent;
    private TextView txvSendServerTableIPContent;

    /**
     * Upload status line: it shows the uploading text when the first file starts and "n / total"
     * after each successful file. After the last file it shows the all-done text. A failed send or
     * the sync button hides it.
     */
    private TextView txvSendServerProgress;
    /**
     * Filled with the integer part of the percentage of files sent so far, and hidden again once
     * the last file has been sent.
     */
    private ProgressBar progressBarSendDICOM;

    /**
     * Set when a list item is tapped, then used by the edit dialog to prefill the fields, to
     * overwrite or skip that entry on save or delete, and to pick the entry that becomes the
     * last-used server.
     */
    private int currentSelecIndex; //目前點選資料的Index

    private EditText edtServerName; //server name
    private EditText edtLocalAETitle; //local AE title
    private EditText edtRemoteAETitle; //remote AE title
    private EditText edtIP; //ip
    private EditText edtPort; //port
    private EditText edtStationNameInput; //station name
    private CheckBox cbStationNameInput; //station name 的選項

    private EditText edtInstitutionNameInput; //institution name
    private CheckBox cbInstitutionNameInput; //institution name 的選項
    private ImageButton imgBtnDelete;

    /**
     * Scratch copies of the edit fields. The save handlers fill them from the dialog before
     * writing them to preferences or cWorklistServer. An empty station or institution name becomes
     * the text "null", and each checkbox becomes "true" or "false".
     */
    private String Server_Name; //server name
    private String Local_AE_Title; //local AE title
    private String Remote_AE_Title; //remote AE title
    private String IP; //ip
    private String Port; //port

    private String Station_Name_Input; //station name
    private String Station_Name_Input_Status; //station name 是否勾選要顯示的布林狀態

    private String Institution_Name_Input; //institution name
    private String Institution_Name_Input_Status; //institution name 是否勾選要顯示的布林狀態
    private boolean isDicomServerConnected = false;
    private boolean isSearchDialogueDismiss = true;
    /**
     * One shared progress dialog, created lazily by setProgressDlgVisibility on the first show
     * request; hide keeps the object for reuse, while dissmissProgressDlg dismisses it and sets
     * this back to null so the next show builds a new one.
     */
    private Dialog progressDialog = null;
    /**
     * Created while the activity is constructed on the main thread, so postDelayed runs its tasks
     * on the main looper; each posted task then starts its own worker thread for the probe calls.
     */
    private Handler mHandler = new Handler();
    /**
     * Index of the file the upload loop is currently sending, shared with the UI runnable so it
     * can show the starting text when the first file begins.
     */
    private int currentSendingIndex = 0;
    /**
     * Filled from the launching intent's extras in onCreate and only stored there.
     */
    private String Re_SSID = "";
    private boolean bForce_Connect_SSID = false;
    /**
     * Return code of the last resetDICOMSCU call. It is set to 0 before each attempt and again on
     * close, and 1 means connected. UpdateLastServerTableUI treats any value above 0 as connected
     * when labelling the table.
     */
    private int Init_Server_Result = 0;


    /**
     * Binds the views, then schedules the SCU connection, pads the institution lists and maxes the
     * screen brightness. Because the connection is only scheduled here, the server table is first
     * drawn in onStart with the not-connected label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_dicom_server);
        // getExtras() must be non-null here, so any intent that opens this screen has to carry at
        // least one extra, or this line throws.
        Re_SSID = getIntent().getExtras().getString("Re_SSID");
        //dicom home back
        DicomHomeBack = findViewById(R.id.DicomHomeBack);
        UiHelper.Companion.adaptTopbar(DicomHomeBack);
        DicomHome = (ImageView) findViewById(R.id.DicomHome);
        DicomSendServerSetting = (ImageView) findViewById(R.id.DicomSendServerSetting);
        DicomSendServerSync = (ImageView) findViewById(R.id.DicomSendServerSync);
        txvEndExam = (TextView) findViewById(R.id.txvEndExam);
        txvDicomHomeBack = (TextView) findViewById(R.id.txvDicomHomeBack);

        cWorklistServer = new WorklistServer(); //每次重新建立就清空資訊

        txvSendServerTableTitleContent = (TextView) findViewById(R.id.txvSendServerTableTitleContent);
        txvSendServerTableAETitleContent = (TextView) findViewById(R.id.txvSendServerTableAETitleContent);
        txvSendServerTableIPContent = (TextView) findViewById(R.id.txvSendServerTableIPContent);

        lytSendServer = (LinearLayout) findViewById(R.id.lytSendServer);
        lytSendServer2 = (LinearLayout) findViewById(R.id.lytSendServer2);
        lytSendServer3 = (LinearLayout) findViewById(R.id.lytSendServer3);


        txvSendServerProgress = (TextView) findViewById(R.id.txvSendServerProgress);
        progressBarSendDICOM = (ProgressBar) findViewById(R.id.progressBarSendDICOM);

        // Coming from the saved-exam page, which is signalled by a static flag set elsewhere, the
        // end-exam text is removed. The settings icon's right margin is then set to 10, a raw
        // pixel value rather than dp, to take up the freed space.
        if (SavedExamActivity.isFromSavedExamActivityPage == true) {
            txvEndExam.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) DicomSendServerSetting.getLayoutParams();
            lp.rightMargin = 10;
            DicomSendServerSetting.setLayoutParams(lp);
        } else {
            txvEndExam.setVisibility(View.VISIBLE);
        }

        // The text labels get a 300dp width cap in landscape or on a tablet; a phone in portrait
        // gets 100dp for the end-exam text and 140dp for the back text. onConfigurationChanged
        // applies the same caps when the orientation changes at runtime.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            txvEndExam.setMaxWidth(dpToPx(300)); // 设置最大宽度为300dp
            txvDicomHomeBack.setMaxWidth(dpToPx(300));
        } else {
            if (AppHelper.isPad(this)) {
                txvEndExam.setMaxWidth(dpToPx(300)); // 设置最大宽度为300dp
                txvDicomHomeBack.setMaxWidth(dpToPx(300));
            } else {
                txvEndExam.setMaxWidth(dpToPx(100)); // 设置最大宽度为100dp
                txvDicomHomeBack.setMaxWidth(dpToPx(140));
            }
        }

        // Must run before any tap can arrive, since it is the only place the top-bar views and
        // table rows get this activity as their listener.
        loadLayout();

        // Only schedules the connection: the work is posted 10 ms later on the main looper, so the
        // rest of onCreate finishes first. That includes fitInstitutionNamePrefrenceData, which
        // must have aligned the institution lists before RefreshServerList indexes them by server
        // count.
        InitDICOMSCU();

        //補齊 Institution Name 的 prefrence 資料
        fitInstitutionNamePrefrenceData();
        Brightness.setLelBrightnessMax(this);
    }

    /**
     * Converts dp to whole pixels by truncation, for example 100dp at density 2.625 gives 262.5,
     * which becomes 262 pixels; 300dp at density 2.0 gives 600.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density);
    }


    /**
     * Android calls this only when the activity handles configuration changes itself instead of
     * being recreated. It reapplies the width caps from onCreate and also switches the end-exam
     * text between a fixed size in landscape and auto-sizing in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            txvEndExam.setMaxWidth(dpToPx(300)); // 设置最大宽度为300dp
            txvDicomHomeBack.setMaxWidth(dpToPx(300));

            // 横向
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Auto-size is turned off first because TextView ignores setTextSize while uniform
                // auto-sizing is enabled, so the fixed 18 below would otherwise have no effect.
                txvEndExam.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            // A plain float size is taken in scaled pixels (sp).
            txvEndExam.setTextSize(18);
        } else {
            // 纵向
            if (AppHelper.isPad(this)) {
                txvEndExam.setMaxWidth(dpToPx(300)); // 设置最大宽度为300dp
                txvDicomHomeBack.setMaxWidth(dpToPx(300));
            } else {
                txvEndExam.setMaxWidth(dpToPx(100)); // 设置最大宽度为100dp
                txvDicomHomeBack.setMaxWidth(dpToPx(140));
            }
            // 26 is the same API level as Build.VERSION_CODES.O used in the landscape branch, the
            // first level with these auto-size methods.
            if (Build.VERSION.SDK_INT >= 26) {
                // Candidate sizes in descending order. The platform picks the largest size that
                // fits the width cap set above, so on a 100dp phone cap a long label can shrink to
                // as little as 3dip.
                int[] presetSizes = {18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3};
                txvEndExam.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes,
                        TypedValue.COMPLEX_UNIT_DIP);
            }

        }
    }

    /**
     * Registers every top-bar view and the three table rows with this activity, so all of their
     * taps are handled in onClick below.
     */
    private void loadLayout() {
        DicomHomeBack.setOnClickListener(this);
        DicomHome.setOnClickListener(this);
        DicomSendServerSetting.setOnClickListener(this);
        DicomSendServerSync.setOnClickListener(this);
        txvEndExam.setOnClickListener(this);

        lytSendServer.setOnClickListener(this);
        lytSendServer2.setOnClickListener(this);
        lytSendServer3.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the stored upload queue before closing the connection, so files not yet sent
            // are not picked up by a later visit. The progress dialog is dismissed and nulled so
            // it does not outlive the finishing activity.
            case R.id.DicomHomeBack:
                CleanDICOMExportData();
                CloseDICOMSCU();
                dissmissProgressDlg();

                finish();
                break;
            // The queue is cleared and the SCU closed before the confirmation appears, so even
            // answering No leaves the upload queue empty and the connection shut.
            case R.id.txvEndExam:
                CleanDICOMExportData();
                CloseDICOMSCU();
                dissmissProgressDlg();
                showAllertforPatientInfo(getString(R.string.scu_end_exam_and_record));
                break;
            // Opens the server list, from which the add and edit dialogs are reached.
            case R.id.DicomSendServerSetting:

                showPanelDICOMServerList();
                break;
            // Reconnects to the stored last-used server. Closing first resets Init_Server_Result
            // and relabels the table. InitDICOMSCU then connects again and starts the upload if
            // the global queue flag is still false.
            case R.id.DicomSendServerSync:

                CloseDICOMSCU();
                InitDICOMSCU();
                txvSendServerProgress.setVisibility(View.INVISIBLE);

                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Runs on every return to this screen. It redraws the table from the stored last-used
        // values; on the first start Init_Server_Result is still 0, so the not-connected suffix
        // shows until InitDICOMSCU succeeds.
        super.onStart();
        UpdateLastServerTableDataforActivityStart();
        UpdateLastDICOMExportData();
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceSteeringHelper.updateScreenOrientation(this);
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
    }


    /**
     * Pads the institution name and status lists so they hold at least one entry per server,
     * because RefreshServerList indexes every list up to the server count. Lists that are equal in
     * length or longer are left as they are.
     */
    private void fitInstitutionNamePrefrenceData() {
        //將Prefrence名稱做切割(以逗號為區分)
        String[] Prefrence_ServerName = PrefrenceData.getInstance().getServerName().split(",");
        //將Prefrence名稱做切割(以逗號為區分)
        String[] Prefrence_InstitutionName = PrefrenceData.getInstance().getInstitutionName().split(",");
        //將Prefrence名稱做切割(以逗號為區分)
        String[] Prefrence_InstitutionNameStatus = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");

        Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData");
        //避免server只有一個時
        if ((Prefrence_ServerName.length == 1) && (Prefrence_InstitutionName.length == 1)) {
            Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData 1 vs 1");
            //如果第一回只有預設值的時候 不做任何動作
            if (!PrefrenceData.getInstance().getServerName().equals("")) {
                //以第一組為基準 看另外一個是否也為空
                if (PrefrenceData.getInstance().getInstitutionName().equals("")) {
                    //清除Prefrence 並存入預設值
                    PrefrenceData.getInstance().cleanInstitutionName();
                    // The text "null" is written rather than an empty string so that the
                    // institution list holds exactly one element for the single server.
                    PrefrenceData.getInstance().saveInstitutionName("null");
                }

                //以第一組為基準 看另外一個是否也為空
                if (PrefrenceData.getInstance().getInstitutionNameStatus().equals("")) {
                    //清除Prefrence 並存入預設值
                    PrefrenceData.getInstance().cleanInstitutionNameStatus();
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                }
            }
        } else {
            //組別不同的時候 也會進來這邊
            if (Prefrence_InstitutionName.length < Prefrence_ServerName.length) {
                Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData < ");
                //清空
                PrefrenceData.getInstance().cleanInstitutionName();
                PrefrenceData.getInstance().cleanInstitutionNameStatus();

                //用新的server name 塞多少組
                for (int i = 0; i < Prefrence_ServerName.length - Prefrence_InstitutionName.length; i++) {
                    //若缺少 給定預設值
                    PrefrenceData.getInstance().saveInstitutionName("null");
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                }

                //將多的部分放進去 當然得跟原本名單一樣長
                for (int i = 0; i < Prefrence_InstitutionName.length; i++) {
                    if (Prefrence_InstitutionName[i].equals("")) {
                        //若缺少 給定預設值
                        PrefrenceData.getInstance().saveInstitutionName("null");
                        PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                    } else {
                        //原本內有的保持
                        PrefrenceData.getInstance().saveInstitutionName(Prefrence_InstitutionName[i]);
                        PrefrenceData.getInstance().saveInstitutionNameStatus(Prefrence_InstitutionNameStatus[i]);
                    }
                }
            }
        }
    }

    /**
     * ServerName and RefreshServerList both come from the same stored server-name string, so the
     * positions in the on-screen list match the cWorklistServer indexes that the edit dialog uses.
     */
    private void showPanelDICOMServerList() {

        String[] ServerName = PrefrenceData.getInstance().getServerName().split(",");//將server name 存到 ServerName

        RefreshServerList(); //將Prefrence填入cWorklistServer

        //DICOM Server選單 視窗
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Dialog 內建按鈕設定
        //新增按鈕
        builder.setPositiveButton(getString(R.string.scu_add_new), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showPanelDICOMServerEdit(true);
                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_add_new_server), Toast.LENGTH_SHORT);
            }
        });
        //取消按鈕
        builder.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        //DICOM Server清單選單內容
        builder.setItems(ServerName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int idx) {
                currentSelecIndex = idx;//取得目前點選的目標索引值
                if (cWorklistServer.getTotalServerNumber() == 0) {
                    return;
                }
                showPanelDICOMServerEdit(false);
            }
        });

        //建立AlertDialog物件
        AlertDialog dialogSever = builder.create();
        // Outside taps are ignored, so the list closes only through its buttons or by choosing an
        // item.
        dialogSever.setCanceledOnTouchOutside(false);
        //控制Dialog上方的Title區塊
        TextView title = new TextView(this);
        title.setText(getString(R.string.scu_choose_dcm_server));
        title.setPadding(10, 30, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);
        title.setBackgroundColor(Color.BLACK);
        dialogSever.setCustomTitle(title);

        //顯示AlertDialog
        dialogSever.show();
    }

    /**
     * Builds the add or edit dialog. isNewServer picks the title, the delete button's visibility,
     * whether fields are prefilled from currentSelecIndex, and whether OK appends an entry or
     * rewrites the selected one. OK and Test get new click listeners after show(), which replace
     * the dialog's auto-dismissing handlers. A failed check therefore leaves the dialog open, and
     * the builder listeners for those two buttons do not run.
     */
    private void showPanelDICOMServerEdit(boolean isNewServer) {

        View DicomServerSettingView = LayoutInflater.from(this).inflate(R.layout.dicom_server_setting, null);

        //DICOM Server編輯選單 視窗
        AlertDialog.Builder dedit = new AlertDialog.Builder(this);

        if (!isNewServer) { //Edit Server
            dedit.setTitle(getString(R.string.scu_config_dcm_server));
        } else { //New server
            dedit.setTitle(getString(R.string.scu_add_dcm_server));
        }

        //顯示模組設計內容
        dedit.setView(DicomServerSettingView);

        //設定OK按鈕(右)
        if (!isNewServer) { //非 new
            dedit.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_ok), Toast.LENGTH_SHORT);
                }
            });
        } else { //new
            dedit.setPositiveButton(getString(R.string.scu_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
            });
        }


        //設定取消按鈕(左)
        dedit.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            // Cancel keeps the builder handler, so it reopens the server list before closing the
            // editor and the user lands back on the list.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPanelDICOMServerList();
                dialog.dismiss();
            }
        });


        //設定測試Test按鈕(中)
        dedit.setNeutralButton(getString(R.string.scu_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_test), Toast.LENGTH_SHORT);
            }
        });

        // Created here but shown only after the fields and listeners below are set up, because
        // getButton returns the buttons only once the dialog is shown.
        AlertDialog dialogEdit = dedit.create();
        dialogEdit.setCanceledOnTouchOutside(false);

        //控制Dialog上方的Title區塊
        TextView title = new TextView(this);
        if (!isNewServer) { //非 new
            title.setText(getString(R.string.scu_config_dcm_server));
        } else { //new
            title.setText(getString(R.string.scu_add_dcm_server));
        }


        title.setPadding(10, 30, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);
        title.setBackgroundColor(Color.BLACK);
        dialogEdit.setCustomTitle(title);


        // The field views go into activity fields so the OK, delete and checkbox listeners can
        // read them; each new editor overwrites them with its own views.
        edtServerName = (EditText) DicomServerSettingView.findViewById(R.id.edtServerName);
        edtLocalAETitle = (EditText) DicomServerSettingView.findViewById(R.id.edtLocalAETitle);
        edtRemoteAETitle = (EditText) DicomServerSettingView.findViewById(R.id.edtRemoteAETitle);
        edtIP = (EditText) DicomServerSettingView.findViewById(R.id.edtIP);
        edtPort = (EditText) DicomServerSettingView.findViewById(R.id.edtPort);

        edtStationNameInput = (EditText) DicomServerSettingView.findViewById(R.id.edtStationNameInput);
        cbStationNameInput = (CheckBox) DicomServerSettingView.findViewById(R.id.cbStationName);

        edtInstitutionNameInput = (EditText) DicomServerSettingView.findViewById(R.id.edtInstitutionNameInput);
        cbInstitutionNameInput = (CheckBox) DicomServerSettingView.findViewById(R.id.cbInstitutionName);

        imgBtnDelete = (ImageButton) DicomServerSettingView.findViewById(R.id.imgBtnDelete);

        //station name
        edtStationNameInput.setVisibility(View.GONE);
        cbStationNameInput.setVisibility(View.GONE);
        cbStationNameInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtStationNameInput.setVisibility(View.VISIBLE);
                } else {
                    edtStationNameInput.setVisibility(View.GONE);
                }
            }
        });


        //institution name
        edtInstitutionNameInput.setVisibility(View.GONE);
        cbInstitutionNameInput.setVisibility(View.GONE);
        cbInstitutionNameInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtInstitutionNameInput.setVisibility(View.VISIBLE);
                } else {
                    edtInstitutionNameInput.setVisibility(View.GONE);
                }
            }
        });

        // Deleting opens a second confirmation dialog; only its OK button changes stored data, and
        // the editor stays open behind it.
        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog_list = new AlertDialog.Builder(SendDicomServerActivity.this);
                dialog_list.setTitle(getString(R.string.scu_delete_confrim));
                dialog_list.setMessage(getString(R.string.scu_confrim_whether_delete));
                dialog_list.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_ok_to_delete), Toast.LENGTH_SHORT);
                        // All nine preference lists are cleared first and then refilled from
                        // cWorklistServer, which still holds the list as it was before the delete.
                        PrefrenceData.getInstance().cleanServerName(); //先將Prefrence資料洗掉
                        PrefrenceData.getInstance().cleanLocalAETitle();
                        PrefrenceData.getInstance().cleanRemoteAETitle();
                        PrefrenceData.getInstance().cleanIP();
                        PrefrenceData.getInstance().cleanPORT();
                        PrefrenceData.getInstance().cleanStationName();
                        PrefrenceData.getInstance().cleanStationNameStatus();

                        PrefrenceData.getInstance().cleanInstitutionName();
                        PrefrenceData.getInstance().cleanInstitutionNameStatus();


                        //刪除的對象與目前快取的Server name相同時
                        if (cWorklistServer.getServer_Name(currentSelecIndex).equals(PrefrenceData.getInstance().getServerNameSendDICOMLast())) {
                            ClearLastServerTableData();
                        }

                        // Writes back every entry except the selected one, keeping their order.
                        // For example, with 3 servers and index 1 selected, entries 0 and 2 are
                        // saved and become indexes 0 and 1.
                        for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) { //將要刪除的那一筆資料排除
                            if (i != currentSelecIndex) { //當i非目前索引值
                                PrefrenceData.getInstance().saveServerName(cWorklistServer.getServer_Name(i));
                                PrefrenceData.getInstance().saveLocalAETitle(cWorklistServer.getLocal_AE_Title(i));
                                PrefrenceData.getInstance().saveRemoteAETitle(cWorklistServer.getRemote_AE_Title(i));
                                PrefrenceData.getInstance().saveIP(cWorklistServer.getIP(i));
                                PrefrenceData.getInstance().savePort(cWorklistServer.getPORT(i));
                                PrefrenceData.getInstance().saveStationName(cWorklistServer.getStation_Name_Input(i));
                                PrefrenceData.getInstance().saveStationNameStatus(cWorklistServer.getStation_Name_Input_Status(i));
                                PrefrenceData.getInstance().saveInstitutionName(cWorklistServer.getInstitution_Name_Input(i));
                                PrefrenceData.getInstance().saveInstitutionNameStatus(cWorklistServer.getInstitution_Name_Input_Status(i));
                            }
                        }

                        // Must run after the loop: it reloads cWorklistServer from the rebuilt
                        // preferences, and running it before the loop would load the just-cleared
                        // lists and lose every entry.
                        RefreshServerList(); //將資料重新讀取到表單內(UI此時還並非最新 所以下一行要更新)

                        // The editor stays open after a delete, with its fields blanked and both
                        // optional name fields set to the placeholder text.
                        edtServerName.setText("");
                        edtLocalAETitle.setText("");
                        edtRemoteAETitle.setText("");
                        edtIP.setText("");
                        edtPort.setText("");

                        edtStationNameInput.setText("null");
                        edtInstitutionNameInput.setText("null");

                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();

                        //如果沒輸入東西 給定預設值
                        if (Station_Name_Input.length() == 0) {
                            Station_Name_Input = "null";
                        }
                        Station_Name_Input_Status = ((cbStationNameInput.isChecked()) ? "true" : "false");

                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        //如果沒輸入東西 給定預設值
                        if (Institution_Name_Input.length() == 0) {
                            Institution_Name_Input = "null";
                        }
                        Institution_Name_Input_Status = ((cbInstitutionNameInput.isChecked()) ? "true" : "false");

                        dialog.dismiss();
                    }
                });
                dialog_list.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog_list.show();
            }
        });


        //更新某個選項資料的時候
        if (!isNewServer) {
            imgBtnDelete.setVisibility(View.VISIBLE);
            edtServerName.setText(cWorklistServer.getServer_Name(currentSelecIndex));
            edtLocalAETitle.setText(cWorklistServer.getLocal_AE_Title(currentSelecIndex));
            edtRemoteAETitle.setText(cWorklistServer.getRemote_AE_Title(currentSelecIndex));
            edtIP.setText(cWorklistServer.getIP(currentSelecIndex));
            edtPort.setText(cWorklistServer.getPORT(currentSelecIndex));
            edtStationNameInput.setText(cWorklistServer.getStation_Name_Input(currentSelecIndex));
            edtInstitutionNameInput.setText(cWorklistServer.getInstitution_Name_Input(currentSelecIndex));
        } else {
            imgBtnDelete.setVisibility(View.INVISIBLE);
        }

        //顯示
        dialogEdit.show();

        //OK
        dialogEdit.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //新的server編輯
                if (isNewServer) {
                    //允許重複 不用checked有無是否同名, 以下為防呆機制
                    if (edtServerName.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_server_name), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (edtLocalAETitle.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_local_ae_title), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (edtRemoteAETitle.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_remote_ae_title), Toast.LENGTH_SHORT);
                        return;
                    }

                    if (edtIP.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_ip), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (edtPort.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_port), Toast.LENGTH_SHORT);
                        return;
                    }

                    //如果許可 Institution Name
                    if (cbInstitutionNameInput.isChecked()) {
                        if (edtInstitutionNameInput.length() == 0) {
                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_institution_name), Toast.LENGTH_SHORT);
                            return;
                        }
                    }

                    //如果許可 Station Name
                    if (cbStationNameInput.isChecked()) {
                        if (edtStationNameInput.length() == 0) {
                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_station_name), Toast.LENGTH_SHORT);
                            return;
                        } else {
                            //通過防呆後
                            Server_Name = edtServerName.getText().toString();
                            Local_AE_Title = edtLocalAETitle.getText().toString();
                            Remote_AE_Title = edtRemoteAETitle.getText().toString();
                            IP = edtIP.getText().toString();
                            Port = edtPort.getText().toString();
                            Station_Name_Input = edtStationNameInput.getText().toString();

                            //如果沒輸入東西 給定預設值
                            if (Station_Name_Input.length() == 0) {
                                Station_Name_Input = "null";
                            }
                            Station_Name_Input_Status = ((cbStationNameInput.isChecked()) ? "true" : "false");

                            Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                            //如果沒輸入東西 給定預設值
                            if (Institution_Name_Input.length() == 0) {
                                Institution_Name_Input = "null";
                            }
                            Institution_Name_Input_Status = ((cbInstitutionNameInput.isChecked()) ? "true" : "false");


                            // The nine saves must stay together so every list gains exactly one
                            // value; a skipped save would shift all later indexes of that list
                            // against the server names.
                            PrefrenceData.getInstance().saveServerName(Server_Name);
                            PrefrenceData.getInstance().saveLocalAETitle(Local_AE_Title);
                            PrefrenceData.getInstance().saveRemoteAETitle(Remote_AE_Title);
                            PrefrenceData.getInstance().saveIP(IP);
                            PrefrenceData.getInstance().savePort(Port);
                            PrefrenceData.getInstance().saveStationName(Station_Name_Input);
                            PrefrenceData.getInstance().saveStationNameStatus(Station_Name_Input_Status);
                            PrefrenceData.getInstance().saveInstitutionName(Institution_Name_Input);
                            PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Input_Status);

                            //刷新
                            showPanelDICOMServerList();

                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);
                            dialogEdit.dismiss();
                            return;
                        }
                    }

                    //通過防呆後
                    Server_Name = edtServerName.getText().toString();
                    Local_AE_Title = edtLocalAETitle.getText().toString();
                    Remote_AE_Title = edtRemoteAETitle.getText().toString();
                    IP = edtIP.getText().toString();
                    Port = edtPort.getText().toString();
                    Station_Name_Input = edtStationNameInput.getText().toString();

                    //如果沒輸入東西 給定預設值
                    if (Station_Name_Input.length() == 0) {
                        Station_Name_Input = "null";
                    }
                    Station_Name_Input_Status = ((cbStationNameInput.isChecked()) ? "true" : "false");

                    Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                    //如果沒輸入東西 給定預設值
                    if (Institution_Name_Input.length() == 0) {
                        Institution_Name_Input = "null";
                    }
                    Institution_Name_Input_Status = ((cbInstitutionNameInput.isChecked()) ? "true" : "false");


                    //資料存入到Prefrences
                    PrefrenceData.getInstance().saveServerName(Server_Name);
                    PrefrenceData.getInstance().saveLocalAETitle(Local_AE_Title);
                    PrefrenceData.getInstance().saveRemoteAETitle(Remote_AE_Title);
                    PrefrenceData.getInstance().saveIP(IP);
                    PrefrenceData.getInstance().savePort(Port);
                    PrefrenceData.getInstance().saveStationName(Station_Name_Input);
                    PrefrenceData.getInstance().saveStationNameStatus(Station_Name_Input_Status);
                    PrefrenceData.getInstance().saveInstitutionName(Institution_Name_Input);
                    PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Input_Status);

                    //刷新
                    showPanelDICOMServerList();

                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);
                    dialogEdit.dismiss();
                } else { //編輯舊資料
                    //允許重複 不用checked有無是否同名, 以下為防呆機制
                    if (edtServerName.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_server_name), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (edtLocalAETitle.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_local_ae_title), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (edtRemoteAETitle.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_remote_ae_title), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (edtIP.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_ip), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (edtPort.length() == 0) {
                        CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_port), Toast.LENGTH_SHORT);
                        return;
                    }


                    //如果許可 Institution Name
                    if (cbInstitutionNameInput.isChecked()) {
                        if (edtInstitutionNameInput.length() == 0) {
                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_institution_name), Toast.LENGTH_SHORT);
                            return;
                        }
                    }

                    //如果許可 Station Name
                    if (cbStationNameInput.isChecked()) {
                        if (edtStationNameInput.length() == 0) {
                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_no_empty_station_name), Toast.LENGTH_SHORT);
                            return;
                        } else {
                            //通過防呆後
                            if (edtServerName.length() == 0) {
                                dialogEdit.dismiss(); //放棄編輯
                                return;
                            } else {
                                //通過防呆後
                                Server_Name = edtServerName.getText().toString();
                                Local_AE_Title = edtLocalAETitle.getText().toString();
                                Remote_AE_Title = edtRemoteAETitle.getText().toString();
                                IP = edtIP.getText().toString();
                                Port = edtPort.getText().toString();
                                Station_Name_Input = edtStationNameInput.getText().toString();

                                //如果沒輸入東西 給定預設值
                                if (Station_Name_Input.length() == 0) {
                                    Station_Name_Input = "null";
                                }
                                Station_Name_Input_Status = ((cbStationNameInput.isChecked()) ? "true" : "false");

                                Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                                //如果沒輸入東西 給定預設值
                                if (Institution_Name_Input.length() == 0) {
                                    Institution_Name_Input = "null";
                                }
                                Institution_Name_Input_Status = ((cbInstitutionNameInput.isChecked()) ? "true" : "false");


                                // Updates only the selected slot of the in-memory copy; the other
                                // entries keep the values RefreshServerList loaded when the list
                                // was opened.
                                cWorklistServer.setServer_Name(currentSelecIndex, Server_Name); //存index值內容
                                cWorklistServer.setLocal_AE_Title(currentSelecIndex, Local_AE_Title);
                                cWorklistServer.setRemote_AE_Title(currentSelecIndex, Remote_AE_Title);
                                cWorklistServer.setIP(currentSelecIndex, IP);
                                cWorklistServer.setPort(currentSelecIndex, Port);
                                cWorklistServer.setStation_Name_Input(currentSelecIndex, Station_Name_Input);
                                cWorklistServer.setStation_Name_Input_Status(currentSelecIndex, Station_Name_Input_Status);
                                cWorklistServer.setInstitution_Name_Input(currentSelecIndex, Institution_Name_Input);
                                cWorklistServer.setInstitution_Name_Input_Status(currentSelecIndex, Institution_Name_Input_Status);


                                // All lists are cleared and rewritten from cWorklistServer in
                                // index order, so the edited entry keeps its position.
                                PrefrenceData.getInstance().cleanServerName(); //先將Prefrence資料洗掉
                                PrefrenceData.getInstance().cleanLocalAETitle();
                                PrefrenceData.getInstance().cleanRemoteAETitle();
                                PrefrenceData.getInstance().cleanIP();
                                PrefrenceData.getInstance().cleanPORT();
                                PrefrenceData.getInstance().cleanStationName();
                                PrefrenceData.getInstance().cleanStationNameStatus();
                                PrefrenceData.getInstance().cleanInstitutionName();
                                PrefrenceData.getInstance().cleanInstitutionNameStatus();

                                // The bound is the current server count, so slots beyond it, which
                                // RefreshServerList blanked, are not written.
                                for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) { //按照總資料數量重新存入
                                    PrefrenceData.getInstance().saveServerName(cWorklistServer.getServer_Name(i));
                                    PrefrenceData.getInstance().saveLocalAETitle(cWorklistServer.getLocal_AE_Title(i));
                                    PrefrenceData.getInstance().saveRemoteAETitle(cWorklistServer.getRemote_AE_Title(i));
                                    PrefrenceData.getInstance().saveIP(cWorklistServer.getIP(i));
                                    PrefrenceData.getInstance().savePort(cWorklistServer.getPORT(i));
                                    PrefrenceData.getInstance().saveStationName(cWorklistServer.getStation_Name_Input(i));
                                    PrefrenceData.getInstance().saveStationNameStatus(cWorklistServer.getStation_Name_Input_Status(i));
                                    PrefrenceData.getInstance().saveInstitutionName(cWorklistServer.getInstitution_Name_Input(i));
                                    PrefrenceData.getInstance().saveInstitutionNameStatus(cWorklistServer.getInstitution_Name_Input_Status(i));

                                }

                                //刷新
                                RefreshServerList();
                                //刷新上方server table
                                UpdateLastServerTableData();
                                // The table-data call just before this copies the edited entry
                                // into the last-used values, so saving any entry also makes it the
                                // active server; this line then redraws the table from those
                                // values.
                                UpdateLastServerTableUI();

                                //重新啟動DICOM Server登入動作
                                CloseDICOMSCU();
                                // Reconnects with the edited values. The queued upload runs again
                                // only if the global queue flag is still false.
                                InitDICOMSCU();

                                dialogEdit.dismiss();
                                return;
                            }
                        }
                    }

                    //通過防呆後
                    Server_Name = edtServerName.getText().toString();
                    Local_AE_Title = edtLocalAETitle.getText().toString();
                    Remote_AE_Title = edtRemoteAETitle.getText().toString();
                    IP = edtIP.getText().toString();
                    Port = edtPort.getText().toString();
                    Station_Name_Input = edtStationNameInput.getText().toString();

                    //如果沒輸入東西 給定預設值
                    if (Station_Name_Input.length() == 0) {
                        Station_Name_Input = "null";
                    }
                    Station_Name_Input_Status = ((cbStationNameInput.isChecked()) ? "true" : "false");

                    Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                    //如果沒輸入東西 給定預設值
                    if (Institution_Name_Input.length() == 0) {
                        Institution_Name_Input = "null";
                    }
                    Institution_Name_Input_Status = ((cbInstitutionNameInput.isChecked()) ? "true" : "false");


                    // Same update of the selected slot as in the station branch, reached when the
                    // station box is unchecked.
                    cWorklistServer.setServer_Name(currentSelecIndex, Server_Name); //存index值內容
                    cWorklistServer.setLocal_AE_Title(currentSelecIndex, Local_AE_Title);
                    cWorklistServer.setRemote_AE_Title(currentSelecIndex, Remote_AE_Title);
                    cWorklistServer.setIP(currentSelecIndex, IP);
                    cWorklistServer.setPort(currentSelecIndex, Port);
                    cWorklistServer.setStation_Name_Input(currentSelecIndex, Station_Name_Input);
                    cWorklistServer.setStation_Name_Input_Status(currentSelecIndex, Station_Name_Input_Status);
                    cWorklistServer.setInstitution_Name_Input(currentSelecIndex, Institution_Name_Input);
                    cWorklistServer.setInstitution_Name_Input_Status(currentSelecIndex, Institution_Name_Input_Status);


                    // Clears every list before the rewrite so the saves below rebuild them from
                    // empty.
                    PrefrenceData.getInstance().cleanServerName(); //先將Prefrence資料洗掉
                    PrefrenceData.getInstance().cleanLocalAETitle();
                    PrefrenceData.getInstance().cleanRemoteAETitle();
                    PrefrenceData.getInstance().cleanIP();
                    PrefrenceData.getInstance().cleanPORT();
                    PrefrenceData.getInstance().cleanStationName();
                    PrefrenceData.getInstance().cleanStationNameStatus();
                    PrefrenceData.getInstance().cleanInstitutionName();
                    PrefrenceData.getInstance().cleanInstitutionNameStatus();

                    // Rewrites every list in index order from the in-memory copy.
                    for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) { //按照總資料數量重新存入
                        PrefrenceData.getInstance().saveServerName(cWorklistServer.getServer_Name(i));
                        PrefrenceData.getInstance().saveLocalAETitle(cWorklistServer.getLocal_AE_Title(i));
                        PrefrenceData.getInstance().saveRemoteAETitle(cWorklistServer.getRemote_AE_Title(i));
                        PrefrenceData.getInstance().saveIP(cWorklistServer.getIP(i));
                        PrefrenceData.getInstance().savePort(cWorklistServer.getPORT(i));
                        PrefrenceData.getInstance().saveStationName(cWorklistServer.getStation_Name_Input(i));
                        PrefrenceData.getInstance().saveStationNameStatus(cWorklistServer.getStation_Name_Input_Status(i));
                        PrefrenceData.getInstance().saveInstitutionName(cWorklistServer.getInstitution_Name_Input(i));
                        PrefrenceData.getInstance().saveInstitutionNameStatus(cWorklistServer.getInstitution_Name_Input_Status(i));

                    }

                    //刷新
                    RefreshServerList();
                    //刷新上方server table
                    UpdateLastServerTableData();
                    // As in the station branch, the preceding call makes the edited entry the
                    // last-used server before the table is redrawn.
                    UpdateLastServerTableUI();

                    //重新啟動DICOM Server登入動作
                    CloseDICOMSCU();
                    // Closing first resets Init_Server_Result, so the table shows not connected
                    // until the new attempt succeeds.
                    InitDICOMSCU();


                    dialogEdit.dismiss();
                }
            }
        });

        //test按鈕
        dialogEdit.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressDlgVisibility(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {

                                //SCU Echo Request
                                int Send_Result = DeviceConnActivity.uniqueProbe.sendECHORequest();

                                // Either way the progress dialog is hidden and dismissed, and the
                                // result toast is posted to the UI thread; a failure appends the
                                // probe's last SCU error text in parentheses.
                                if (Send_Result == 1) {

                                    setProgressDlgVisibility(false);
                                    progressDialog.dismiss();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_response_success), Toast.LENGTH_SHORT);
                                        }
                                    });

                                } else {
                                    setProgressDlgVisibility(false);
                                    progressDialog.dismiss();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_response_get_fail) + "(" + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }, 10);
                return;
            }
        });
    }

    /**
     * Rebuilds cWorklistServer from the stored comma-separated lists. The server count is the
     * number of names after splitting, and every other list is read at the same indexes, so each
     * must hold at least that many elements.
     */
    private void RefreshServerList() {
        //重新建立
        String[] ServerName = PrefrenceData.getInstance().getServerName().split(",");//將server name 存到 ServerName


        // An empty first name means no servers are saved: every slot is blanked and the count is
        // set to 0, which the list's item handler checks before opening the editor.
        if (ServerName[0].equals("")) { //當沒有取得到任何資料時，直接塞空字串，並設定ServerNum=0
            // The in-memory copy is treated as a fixed set of 100 slots, all blanked so values
            // from an earlier, longer list do not remain.
            for (int i = 0; i < 100; i++) { //初始化全部100組，避免上一次狀態影響這次的UI
                cWorklistServer.setServer_Name(i, "");
                cWorklistServer.setLocal_AE_Title(i, "");
                cWorklistServer.setRemote_AE_Title(i, "");
                cWorklistServer.setIP(i, "");
                cWorklistServer.setPort(i, "");
                cWorklistServer.setStation_Name_Input(i, "");
                cWorklistServer.setStation_Name_Input_Status(i, "");
                cWorklistServer.setInstitution_Name_Input(i, "");
                cWorklistServer.setInstitution_Name_Input_Status(i, "");
            }
            cWorklistServer.setTotalServerNumber(0); //無資料狀態
        } else {
            //確定有資料到有上限位置
            cWorklistServer.setTotalServerNumber(ServerName.length); //取得Server name切割後的長度

            //將Prefrence名稱做切割(以逗號為區分)
            String[] LocalAETitle = PrefrenceData.getInstance().getLocalAETitle().split(",");
            //將Prefrence名稱做切割(以逗號為區分)
            String[] RemoteAETitle = PrefrenceData.getInstance().getRemoteAETitle().split(",");
            //將Prefrence名稱做切割(以逗號為區分)
            String[] IP = PrefrenceData.getInstance().getIP().split(",");
            //將Prefrence名稱做切割(以逗號為區分)
            String[] Port = PrefrenceData.getInstance().getPort().split(",");
            //將Prefrence名稱做切割(以逗號為區分)
            String[] StationNameInput = PrefrenceData.getInstance().getStationName().split(",");
            //將Prefrence名稱做切割(以逗號為區分)
            String[] StationNameInputStatus = PrefrenceData.getInstance().getStationNameStatus().split(",");
            //將Prefrence名稱做切割(以逗號為區分)
            String[] InstitutionNameInput = PrefrenceData.getInstance().getInstitutionName().split(",");
            //將Prefrence名稱做切割(以逗號為區分)
            String[] InstitutionNameInputStatus = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");

            //因為之前有進行刪除的關係，所以這邊將陣列全部洗掉
            for (int i = 0; i < 100; i++) { //初始化全部100組，避免上一次狀態影響這次的UI
                // Slots are blanked before filling so entries beyond the new count, left from a
                // longer list before a delete, do not linger.
                cWorklistServer.setServer_Name(i, "");
                cWorklistServer.setLocal_AE_Title(i, "");
                cWorklistServer.setRemote_AE_Title(i, "");
                cWorklistServer.setIP(i, "");
                cWorklistServer.setPort(i, "");
                cWorklistServer.setStation_Name_Input(i, "");
                cWorklistServer.setStation_Name_Input_Status(i, "");
                cWorklistServer.setInstitution_Name_Input(i, "");
                cWorklistServer.setInstitution_Name_Input_Status(i, "");
            }

            //將資料都存進去陣列裡面
            for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
                // For example, stored names "PACS1,PACS2" give a count of 2 and fill slots 0 and
                // 1. fitInstitutionNamePrefrenceData and the "null" placeholders keep the other
                // lists at least that long.
                cWorklistServer.setServer_Name(i, ServerName[i]);
                cWorklistServer.setLocal_AE_Title(i, LocalAETitle[i]);
                cWorklistServer.setRemote_AE_Title(i, RemoteAETitle[i]);
                cWorklistServer.setIP(i, IP[i]);
                cWorklistServer.setPort(i, Port[i]);
                cWorklistServer.setStation_Name_Input(i, StationNameInput[i]);
                cWorklistServer.setStation_Name_Input_Status(i, StationNameInputStatus[i]);
                cWorklistServer.setInstitution_Name_Input(i, InstitutionNameInput[i]);
                cWorklistServer.setInstitution_Name_Input_Status(i, InstitutionNameInputStatus[i]);
            }
        }
    }

    /**
     * Copies the selected entry into the last-used preference values. InitDICOMSCU connects with
     * these, and the table shows them.
     */
    private void UpdateLastServerTableData() {

        PrefrenceData.getInstance().saveServerNameSendDICOMLast(cWorklistServer.getServer_Name(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().saveLocalAETitleSendDICOMLast(cWorklistServer.getLocal_AE_Title(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().saveRemoteAETitleSendDICOMLast(cWorklistServer.getRemote_AE_Title(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().saveIPSendDICOMLast(cWorklistServer.getIP(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().savePortSendDICOMLast(cWorklistServer.getPORT(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().saveStationNameSendDICOMLast(cWorklistServer.getStation_Name_Input(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().saveStationNameStatusSendDICOMLast(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().saveInstitutionNameSendDICOMLast(cWorklistServer.getInstitution_Name_Input(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
        PrefrenceData.getInstance().saveInstitutionNameStatusSendDICOMLast(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex)); //改變最後一次使用成功項目紀錄名稱
    }

    /**
     * Called from onStart; it only redraws the table from the stored last-used values.
     */
    private void UpdateLastServerTableDataforActivityStart() {
        UpdateLastServerTableUI();
    }

    /**
     * Blanks every last-used value and redraws the table; afterwards InitDICOMSCU finds an empty
     * IP and does not attempt a connection.
     */
    private void ClearLastServerTableData() {

        PrefrenceData.getInstance().cleanServerNameSendDICOMLast();
        PrefrenceData.getInstance().cleanLocalAETitleSendDICOMLast();
        PrefrenceData.getInstance().cleanRemoteAETitleSendDICOMLast();
        PrefrenceData.getInstance().cleanIPSendDICOMLast();
        PrefrenceData.getInstance().cleanPORTSendDICOMLast();
        PrefrenceData.getInstance().cleanStationNameSendDICOMLast();
        PrefrenceData.getInstance().cleanStationNameStatusSendDICOMLast();
        PrefrenceData.getInstance().cleanInstitutionNameSendDICOMLast();
        PrefrenceData.getInstance().cleanInstitutionNameStatusSendDICOMLast();

        UpdateLastServerTableUI();
    }

    /**
     * Shows the last-used name, remote AE title and IP; while Init_Server_Result is 0 or below,
     * the name gets the not-connected suffix.
     */
    private void UpdateLastServerTableUI() {
        if (Init_Server_Result > 0) {
            txvSendServerTableTitleContent.setText(PrefrenceData.getInstance().getServerNameSendDICOMLast());
            txvSendServerTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleSendDICOMLast());
            txvSendServerTableIPContent.setText(PrefrenceData.getInstance().getIPSendDICOMLast());
        } else {
            txvSendServerTableTitleContent.setText(PrefrenceData.getInstance().getServerNameSendDICOMLast() + " " + getString(R.string.dicom_server_not_connected));
            txvSendServerTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleSendDICOMLast());
            txvSendServerTableIPContent.setText(PrefrenceData.getInstance().getIPSendDICOMLast());
        }
    }

    /**
     * Shows the progress dialog, then after 10 ms starts a worker thread that resets the SCU with
     * the last-used values. Success marks the server connected, redraws the table and may start
     * the queued upload. Failure toasts the probe's last SCU error. Both outcomes hide the
     * progress dialog.
     */
    private void InitDICOMSCU() {

        setProgressDlgVisibility(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {

                        // New SCU Service
                        Init_Server_Result = 0;

                        // An IP of one character or none skips the reset, leaving the result at 0
                        // and taking the failure branch. The stored port must parse as an integer,
                        // since Integer.valueOf throws otherwise.
                        if (PrefrenceData.getInstance().getIPSendDICOMLast().length() > 1) {
                            Init_Server_Result = DeviceConnActivity.uniqueProbe.resetDICOMSCU(PrefrenceData.getInstance().getIPSendDICOMLast(),
                                    Integer.valueOf(PrefrenceData.getInstance().getPortSendDICOMLast()), PrefrenceData.getInstance().getRemoteAETitleSendDICOMLast(),
                                    PrefrenceData.getInstance().getLocalAETitleSendDICOMLast());
                        }

                        if (Init_Server_Result == 1) {
                            isDicomServerConnected = true;
                            setProgressDlgVisibility(false);
                            progressDialog.dismiss();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_init_server_success), Toast.LENGTH_SHORT);
                                    UpdateLastServerTableUI();
                                }
                            });

                            //SCU Client發送
                            if (GlobalParamInfo.isCompleteSendDICOMQue == false) {
                                // The global flag is set as soon as the upload is scheduled, not
                                // when it finishes. A reconnect during the 1-second delay or the
                                // transfer therefore does not schedule a second run.
                                TransmitDICOMFile();
                                GlobalParamInfo.isCompleteSendDICOMQue = true; //已經完成佇列檔案
                            }

                        } else {
                            // The table redraw runs on the UI thread after Init_Server_Result is
                            // final, so the not-connected label matches this attempt.
                            isDicomServerConnected = false;
                            setProgressDlgVisibility(false);
                            progressDialog.dismiss();

                            runOnUiThread(() -> {
                                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_init_server_fail) + "(" + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_LONG);
                                UpdateLastServerTableUI();
                            });
                        }
                    }
                }.start();
            }
        }, 10);
        return;
    }

    /**
     * Does nothing while no probe is connected. Otherwise it closes the session through the static
     * close call and relabels the table as not connected.
     */
    private void CloseDICOMSCU() {

        if (DeviceConnActivity.uniqueProbe != null) {
            Probe uniqueProbe = DeviceConnActivity.uniqueProbe;
            Probe.closeDICOMSCU();

            Init_Server_Result = 0; //一關閉 直接上方狀態列ui回復

            runOnUiThread(new Runnable() {
                public void run() {
                    UpdateLastServerTableUI();
                }
            });
        }
    }

    /**
     * A hide request with no dialog yet returns at once; a show request creates a non-cancelable
     * centered dialog first. The show or hide itself is posted to the UI thread, so it takes
     * effect after this call returns.
     */
    private void setProgressDlgVisibility(final boolean show) {
        if (progressDialog == null) {
            if (show == false) {
                return;
            } else {
                progressDialog = new Dialog(this, R.style.CustomProgressDialog);
                progressDialog.setContentView(R.layout.progress_dialog);
                progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                progressDialog.setCancelable(false);
            }
        }

        // The extra thread only hands the change to runOnUiThread, so callers on either the UI
        // thread or a worker thread get the same deferred behaviour.
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (show) {
                            progressDialog.show();
                        } else {
                            // hide keeps the dialog for reuse, unlike dissmissProgressDlg, which
                            // drops it.
                            progressDialog.hide();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Safe to call with no dialog. Nulling the field makes the next show request build a fresh
     * dialog.
     */
    private void dissmissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void UpdateLastDICOMExportData() {
        if (GlobalParamInfo.isCompleteSendDICOMQue == false) {
            //讀取上次離開還未傳送的 queue
            PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"); //取得要傳遞檔案數量
            PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path");
        }
    }


    /**
     * After a 1-second delay, a worker thread sends each queued file with a STORE request, in
     * queue order. It updates the status line and progress bar after each success and deletes the
     * sent file. After the last file it closes the SCU.
     */
    private void TransmitDICOMFile() {
        //SCU 傳送DICOM檔案
        //新增延遲執行功能
        mHandler.postDelayed(new Runnable() {
            public void run() {

                new Thread() {
                    @Override
                    public void run() {

                        // 讀取所有佇列檔案
                        String DICOM_export_file_path = "";
                        // The queue is one comma-separated path string; the matching count is
                        // stored separately under its own key and bounds the loop below.
                        DICOM_export_file_path = PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_path");
                        String[] DICOM_export_file_path_data = DICOM_export_file_path.split(",");

                        for (int i = 0; i < DICOM_export_file_path_data.length; i++) {
                            Log.d(getString(R.string.log_tag), "DICOM_export_file_path = " + DICOM_export_file_path_data[i]); //顯示出debug的訊息
                        }

                        // The stored count is re-read and parsed on every pass; an empty or
                        // non-numeric value makes parseInt throw on this worker thread.
                        for (int i = 0; i < Integer.parseInt(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num")); i++) {

                            currentSendingIndex = i;

                            // Each file is sent only while a probe is connected; with none, the
                            // pass does nothing and the loop moves on.
                            if (DeviceConnActivity.uniqueProbe != null) {
                                setProgressDlgVisibility(true);

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        txvSendServerProgress.setVisibility(View.VISIBLE);
                                        if (currentSendingIndex == 0) {
                                            txvSendServerProgress.setText(getString(R.string.scu_uploading));
                                        }
                                    }
                                });

                                // A result of 1 counts as sent; any other value takes the failure
                                // branch, which shows the numeric result code.
                                int Send_Result = DeviceConnActivity.uniqueProbe.sendSTORERequest(DICOM_export_file_path_data[i]);

                                if (Send_Result == 1) {
                                    String Sent_File_Path = DICOM_export_file_path_data[i];
                                    String Send_count = Integer.toString(i + 1);

                                    // For example, after the second of 3 files this is 2 × 100 / 3
                                    // ≈ 66.7, which the bar receives as 66; the last file gives
                                    // exactly 100.
                                    float Loading_percent = (float) (i + 1) * 100 / Float.parseFloat(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"));

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            txvSendServerProgress.setVisibility(View.VISIBLE);
                                            txvSendServerProgress.setText(getString(R.string.scu_uploading_status) + " " + Send_count + " / " + PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"));

                                            progressBarSendDICOM.setVisibility(View.VISIBLE);
                                            progressBarSendDICOM.setProgress(((int) Loading_percent));

                                            // Compares the 1-based count as text with the stored
                                            // total, so after file 3 of 3, "3" equals "3" and the
                                            // completion toast replaces the per-file one.
                                            if (Send_count.equals(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"))) {
                                                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_send_dcm_complete), Toast.LENGTH_SHORT);
                                                setProgressDlgVisibility(false);
                                                progressDialog.dismiss();
                                            } else {
                                                CommonUtils.showToast(SendDicomServerActivity.this, getString(R.string.scu_send_dcm_success), Toast.LENGTH_SHORT);
                                            }

                                            //傳完之後刪除已傳送的檔案
                                            int lastSlashIndex = DICOM_export_file_path_data[0].lastIndexOf("/");
                                            String retrunForder = DICOM_export_file_path_data[0].substring(0, lastSlashIndex);
                                            CommonUtils.deleteIndividualFileOnly(new File(retrunForder), Sent_File_Path);
                                        }
                                    });

                                    // After the last file the session is closed here on the worker
                                    // thread, and the status line shows the all-done text with the
                                    // bar hidden.
                                    if (Send_count.equals(PrefrenceData.getInstance().getDICOMExportFeature("dicom_export_file_total_num"))) {
                                        CloseDICOMSCU();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                txvSendServerProgress.setVisibility(View.VISIBLE);
                                                txvSendServerProgress.setText(getString(R.string.scu_send_all_dcm_complete));

                                                progressBarSendDICOM.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                } else {
                                    // A failed file hides the dialog and toasts the result code,
                                    // and the loop continues with the next file. The failed file
                                    // stays on disk, since the delete runs only after a successful
                                    // send.
                                    setProgressDlgVisibility(false);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            txvSendServerProgress.setVisibility(View.INVISIBLE);
                                            CommonUtils.showToast(getApplicationContext(), getString(R.string.scu_send_dcm_fail) + Integer.toString(Send_Result) + "(" + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }.start();
            }

        }, 1 * 1000);
    }

    /**
     * Clears both queue keys, the count and the paths, so a later TransmitDICOMFile run finds
     * nothing stored under them.
     */
    private void CleanDICOMExportData() {
        //清空 dicom_export_file_total_num 檔案queue 的儲存狀態
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_total_num");
        PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_path");

    }

    /**
     * Asks whether to end the exam. Yes records the exam duration for the current patient, then
     * removes the patient index only if that update succeeded, and closes the screen; No just
     * closes the dialog.
     */
    private void showAllertforPatientInfo(String msg) {

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(msg).setCancelable(true).setPositiveButton(getString(R.string.scu_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Probe.AlertEndExam = 0; //停止按鈕狀態改變
                new PatientInfo(getApplicationContext()); //生成Patient Info物件
                long returnPatientId = CurrentPatientInfo.getPatientId();
                PatientModel newPatientModel = PatientInfo.getPatientInfo(returnPatientId);

                // Duration is the current time minus the stored start, both in milliseconds; a
                // start of 1,000,000 and a current time of 1,600,000 give 600,000, ten minutes.
                newPatientModel.set_duration(System.currentTimeMillis() - newPatientModel.get_startTime());
                if (PatientInfo.updatePatientInfo(returnPatientId, newPatientModel)) {
                    if (!PatientInfo.deletePatientIndex()) {
                        Log.d("debug", "deletePatientIndex failed");
                    }
                }

                // The activity finishes whether or not the update and index removal succeeded; a
                // failed removal is only logged.
                finish();
            }
        }).setNegativeButton(getString(R.string.scu_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        android.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {

        // Back goes through the back button's case in onClick, so it clears the queue, closes the
        // SCU and dismisses the progress dialog before finishing, without calling the default back
        // handling.
        DicomHomeBack.performClick();

    }

}
