/*
 * Lets the user pick a DICOM worklist server, connect to it through the shared probe's SCU, query
 * scheduled patients and choose one row to hand back to the caller. Server settings are kept in
 * preferences as comma-separated lists with one entry per server. RefreshServerList loads them
 * into cWorklistServer and the edit dialog writes them back, while a separate set of "last" values
 * names the server the connection actually uses. InitDICOMSCU connects on a worker thread and
 * records the outcome in Init_Server_Result, which the header and the search panel read.
 * DownloadWorklist turns the checked search fields into queryCondition, sends the query and copies
 * each result row into cWorklistPatientMemberList. MemberAdapter shows a copy of that list,
 * filtered by the local search box; tapping a row stores it as the last worklist patient and
 * leaves through the back path, which also saves the whole list so the next opening can restore
 * it.
 */
package com.bradatra.leltekultrasound;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import com.journeyapps.barcodescanner.ScanOptions;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.leltekultrasound.model.WorklistPatientMemberList;
import com.bradatra.leltekultrasound.model.WorklistServer;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.model.Probe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the header buttons and the three server rows, all routed through
 * onClick by view id, and as the QR scan listener so scan results arrive in onQRScanResult.
 */
public class WorklistActivity extends BaseActivity implements View.OnClickListener, QRScannerUtil.QRScanResultListener {

    private View DicomWorklistBack;
    private ImageView DicomWorklistSetting, DicomWorklistSync;
    private TextView txvWrklistTableTitleContent, txvWrklistTableAETitleContent, txvWrklistTableIPContent;
    private EditText edtServerName, edtLocalAETitle, edtRemoteAETitle, edtIP, edtPort;
    private EditText edtStationNameInput;
    private EditText edtInstitutionNameInput;
    private CheckBox cbStationNameInput;
    private CheckBox cbInstitutionNameInput;
    private ImageButton imgBtnDelete;
    private EditText edtPatientID, edtPatientName, edtPatientBirthDate, edtAccessionNumber, edtStartDate, edtEndDate;
    private AlertDialog.Builder builder_server_list, builder_server_setting, builder_search;
    private CheckBox cbPatientID, cbPatientName, cbPatientBirthDate, cbAccessionNumber, cbStartDate, cbEndDate, cbModality;
    private boolean isSearchDialogueDismiss = true;
    /**
     * In-memory server table, indexed by position in the saved server list. RefreshServerList
     * rebuilds it from preferences and sets its count; the edit dialog reads and writes it at
     * currentSelecIndex.
     */
    private WorklistServer cWorklistServer;
    private LinearLayout lytWrklistServer, lytWrklistServer2, lytWrklistServer3, lytWrklistSearch;
    private ImageView imgWrklistSearchAll;
    private ImageView btn_barcode;
    private ActivityResultLauncher<ScanOptions> QRScannerLauncher;

    /**
     * Index of the server last tapped in the server list dialog. The edit dialog, the delete
     * action and UpdateLastServerTableData all act on this slot, so it must be set before any of
     * them runs.
     */
    private int currentSelecIndex;
    private SharedPreferences prefs;

    /**
     * Lazily created by setProgressDlgVisibility and set back to null whenever it is hidden, so
     * each show after a hide builds a fresh dialog.
     */
    private Dialog progressDialog = null;
    /**
     * Used to post each piece of network work with a 10 ms delay before a worker thread is started
     * for it.
     */
    private Handler mHandler = new Handler();
    private EditText edtWrklistSearch;
    /**
     * Query arguments for sendFINDRequest: slot 0 patient ID, 1 patient name, 2 birth date, 3
     * accession number, 4 start date, 5 end date, 6 modality. getCheckedBoxContentforQuery fills
     * the slots, and the two-day fast query overwrites slot 4 with yesterday's date.
     */
    private String[] queryCondition = new String[7];
    /**
     * Read from the launching intent. When true, onCreate connects at once and skips restoring the
     * saved list; when false, the list saved on the last exit is shown instead.
     */
    private boolean isNewWrklistdata = false;

    /**
     * Result of the last resetDICOMSCU call. It is 0 before any attempt, after CloseDICOMSCU, or
     * when no last IP is stored. Most readers treat any value above 0 as connected, while
     * InitDICOMSCU reports success only for exactly 1.
     */
    private int Init_Server_Result = 0;
    /**
     * Row count (or a negative error code) returned by the most recent sendFINDRequest. The total
     * field adds today's and yesterday's rows in the two-day fast query.
     */
    private int worklistDownLoadResultNum = 0;
    private int worklistDownLoadResultNumTotal = 0;

    /**
     * Staging copies of the edit dialog's fields. They are filled from the form before saving,
     * with empty station and institution names replaced by "null".
     */
    private String Server_Name;
    private String Local_AE_Title;
    private String Remote_AE_Title;
    private String IP;
    private String Port;
    private String Station_Name_Input;
    private String Institution_Name_Input;
    private String Station_Name_Input_Status;
    private String Institution_Name_Input_Status;

    private ListView lvWorklistTable;
    /**
     * Full downloaded worklist owned by the activity. The adapter starts out sharing this same
     * list object, but after the first refreshView it holds its own copy.
     */
    private List<WorklistPatientMemberList> cWorklistPatientMemberList;

    private MemberAdapter mMemberAdapter;

    /**
     * Field selectors passed to uniqueProbe.getWorkList together with a row index;
     * AddWorklistDataToWorklistPatientMemberList asks for each one in turn to build a row.
     */
    private final int ID_PatientID = 1;
    private final int ID_PatientSex = 2;
    private final int ID_PatientName = 3;
    private final int ID_PatientBirthDate = 4;
    private final int ID_ScheduledPerformingPhysicianName = 5;
    private final int ID_ReferringPhysicianName = 6;
    private final int ID_ReferringRecord = 7;
    private final int ID_AccessionNumber = 8;
    private final int ID_Indication = 9;
    private final int ID_StudyDescription = 10;
    private final int ID_ScheduledStationName = 11;
    private final int ID_ScheduledProcedureStepStartDate = 12;
    private final int ID_ScheduledProcedureStepEndDate = 13;
    private final int ID_ScheduledProcedureStepStartTime = 14;
    private final int ID_ScheduledProcedureStepEndTime = 15;
    private final int ID_StudyInstanceUID = 16;
    private final int ID_StudyID = 17;
    private final int ID_SpecificCharacterSet = 18;
    private final int ID_ScheduledProcedureStepDescription = 19;
    /**
     * Set when a scan returns no result and cleared by the search dialog's download or cancel
     * buttons; while set, a later scan result does not start the fast-mode download on its own.
     */
    private boolean qrCodeBack = false;
    /**
     * Fast download mode read from the FAST_DICOM_DOWNLOAD preference. 0 scans into patient ID, 1
     * scans into accession number, and any other value queries by start date.
     */
    private int selectedItem_Fast_Dicom_Download = 0;
    /**
     * Selects the fast search path in showPanelSearch, DownloadWorklist, UpdateSearchLastData and
     * onQRScanResult. onCreate sets it to false.
     */
    private boolean toggleFastDICOM;

    /**
     * The header views must be looked up before loadLayout, which attaches listeners to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worklist_table);

        // Decides whether this opening starts a new query or shows the list saved on the previous
        // exit.
        isNewWrklistdata = getIntent().getBooleanExtra("NewWrklistdata", false);

        DicomWorklistBack = findViewById(R.id.DicomWorklistBack);
        UiHelper.Companion.adaptTopbar(DicomWorklistBack);
        DicomWorklistSetting = (ImageView) findViewById(R.id.DicomWorklistSetting);
        DicomWorklistSync = (ImageView) findViewById(R.id.DicomWorklistSync);
        cWorklistServer = new WorklistServer();

        txvWrklistTableTitleContent = (TextView) findViewById(R.id.txvWrklistTableTitleContent);
        txvWrklistTableAETitleContent = (TextView) findViewById(R.id.txvWrklistTableAETitleContent);
        txvWrklistTableIPContent = (TextView) findViewById(R.id.txvWrklistTableIPContent);
        lytWrklistServer = (LinearLayout) findViewById(R.id.lytWrklistServer);
        lytWrklistServer2 = (LinearLayout) findViewById(R.id.lytWrklistServer2);
        lytWrklistServer3 = (LinearLayout) findViewById(R.id.lytWrklistServer3);
        lytWrklistSearch = (LinearLayout) findViewById(R.id.lytWrklistSearch);
        edtWrklistSearch = (EditText) findViewById(R.id.edtWrklistSearch);
        imgWrklistSearchAll = (ImageView) findViewById(R.id.imgWrklistSearchAll);


        loadLayout();

        // Registered once here; qrScan later launches this launcher, and results come back through
        // onQRScanResult.
        QRScannerLauncher = QRScannerUtil.registerQRScan(WorklistActivity.this, this);

        isSearchDialogueDismiss = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(WorklistActivity.this);
        this.toggleFastDICOM = false;

        // The more-info flag is stored in the static Probe field, so both the local search filter
        // and the adapter's description rows read the same value.
        Probe.sysWorklistMoreInfo = prefs.getBoolean("LEL_SYS_SETTING_WORKLIST_MORE_INFO", false);
        selectedItem_Fast_Dicom_Download = prefs.getInt("FAST_DICOM_DOWNLOAD", 0);
        // InitDICOMSCU only posts its work, so the connection attempt runs after onCreate returns
        // and after the list view and adapter below exist.
        if (isNewWrklistdata) {
            InitDICOMSCU(true);
        }

        lvWorklistTable = (ListView) findViewById(R.id.lvWorklistTable);
        // The adapter gets the same list object the activity fills, so
        // InitAddLastWorklistDataToWorklistPatientMemberList can show restored rows with
        // notifyDataSetChanged alone.
        cWorklistPatientMemberList = initWorklistPatientMemberList();
        mMemberAdapter = new MemberAdapter(WorklistActivity.this, cWorklistPatientMemberList);
        lvWorklistTable.setAdapter(mMemberAdapter);

        lvWorklistTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {

                WorklistPatientMemberList cWorklistPatientMemberListCurrentClick;
                // Taken from the adapter rather than cWorklistPatientMemberList, so the tapped row
                // is correct even when the local search filter shows only part of the list.
                cWorklistPatientMemberListCurrentClick = (WorklistPatientMemberList) parent.getItemAtPosition(position);
                SaveLastWorklistPatientMember(cWorklistPatientMemberListCurrentClick);
                // Marks for other screens that the last worklist patient was just updated from
                // here.
                GlobalParamInfo.isUpdatedWorklistfromWroklistActivity = true;
                // Leaves through the back button path, which saves the downloaded list, closes the
                // SCU connection and finishes the activity.
                DicomWorklistBack.performClick();
            }
        });
        // Restores the list saved by SaveDownloadedWorkListMember only when no new download was
        // requested.
        if (!isNewWrklistdata) {
            InitAddLastWorklistDataToWorklistPatientMemberList();
        }
        // Runs on every opening to pad the institution name lists to the server count before
        // RefreshServerList reads them by index.
        fitInstitutionNamePrefrenceData();
        Brightness.setLelBrightnessMax(WorklistActivity.this);
    }

    /**
     * Wires the header controls to onClick and sets up the local search box: the clear icon shows
     * only while there is text, and the keyboard's done action filters the list.
     */
    private void loadLayout() {
        this.lytWrklistSearch.setVisibility(View.VISIBLE);
        this.DicomWorklistBack.setOnClickListener(this);
        this.DicomWorklistSetting.setOnClickListener(this);
        this.DicomWorklistSync.setOnClickListener(this);
        this.lytWrklistServer.setOnClickListener(this);
        this.lytWrklistServer2.setOnClickListener(this);
        this.lytWrklistServer3.setOnClickListener(this);
        this.imgWrklistSearchAll.setOnClickListener(this);
        this.edtWrklistSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is hidden for empty text because clearing an empty box has
                // nothing to undo.
                if (s.length() == 0) {
                    imgWrklistSearchAll.setVisibility(View.GONE);
                } else {
                    imgWrklistSearchAll.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.edtWrklistSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d("LesonoDEBUG", "EditorInfo.IME_ACTION_DONE:" + edtWrklistSearch.getText().toString().length());

                    // An empty query on done restores the full list instead of running a filter
                    // that would match every row anyway.
                    if (edtWrklistSearch.getText().toString().length() == 0) {
                        mMemberAdapter.refreshView(cWorklistPatientMemberList);
                        showToast(cWorklistPatientMemberList.size() + " " + getString(R.string.worklist_search_result), Toast.LENGTH_SHORT);
                    } else {
                        showWrklistSearch(edtWrklistSearch.getText().toString());
                    }
                }
                // Returning false leaves the action unconsumed, so the framework's default
                // handling of the done key still runs.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Order matters: the list is saved and the connection closed before finish. The
            // progress dialog is dismissed directly because setProgressDlgVisibility would only
            // take effect later.
            case R.id.DicomWorklistBack: {
                SaveDownloadedWorkListMember();
                CloseDICOMSCU();
                dissmissProgressDlg();
                this.finish();
            }

            break;
            case R.id.DicomWorklistSetting: {
                showPanelDICOMServerList();
            }
            break;
            // Sync reconnects from scratch using the stored last-server values; passing false
            // means no search panel opens after success.
            case R.id.DicomWorklistSync: {
                CloseDICOMSCU();
                InitDICOMSCU(false);
            }
            break;
            // Tapping any of the three header rows opens the query form, which first checks that a
            // server is set and connected.
            case R.id.lytWrklistServer:
            case R.id.lytWrklistServer2:
            case R.id.lytWrklistServer3: {
                showPanelSearch(true);
            }
            break;
            // Clears the local filter and shows the whole downloaded list again, with its count in
            // a toast.
            case R.id.imgWrklistSearchAll: {
                edtWrklistSearch.setText("");
                mMemberAdapter.refreshView(cWorklistPatientMemberList);
                showToast(cWorklistPatientMemberList.size() + " " + getString(R.string.worklist_search_result), Toast.LENGTH_SHORT);
            }
            break;

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the header from the stored last-server values each time the activity becomes
        // visible.
        UpdateLastServerTableDataforActivityStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the device's orientation setting each time the screen comes back.
        DeviceSteeringHelper.updateScreenOrientation(this);
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());

    }

    /**
     * Keeps the institution name and status lists in step with the server name list, writing
     * "null" and "false" for missing entries so RefreshServerList can index all three by server
     * position.
     */
    private void fitInstitutionNamePrefrenceData() {
        String tmpServerName[] = PrefrenceData.getInstance().getServerName().split(",");
        String tmpInstitutionName[] = PrefrenceData.getInstance().getInstitutionName().split(",");
        String tmpInstitutionNameStatus[] = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");
        Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData");
        // Single-entry case: when there is one server name but its institution entries are empty,
        // each empty list gets one placeholder entry.
        if (tmpServerName.length == 1 && tmpInstitutionName.length == 1) {
            Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData 1 vs 1");
            // An empty server name string means no servers, so nothing is padded.
            if (!PrefrenceData.getInstance().getServerName().equals("")) {
                if (PrefrenceData.getInstance().getInstitutionName().equals("")) {
                    PrefrenceData.getInstance().cleanInstitutionName();
                    PrefrenceData.getInstance().saveInstitutionName("null");
                }
                if (PrefrenceData.getInstance().getInstitutionNameStatus().equals("")) {
                    PrefrenceData.getInstance().cleanInstitutionNameStatus();
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                }
            }
        } else if (tmpInstitutionName.length < tmpServerName.length) {
            Log.d("LesonoDEBUG", "fitInstitutionNamePrefrenceData < ");
            PrefrenceData.getInstance().cleanInstitutionName();
            PrefrenceData.getInstance().cleanInstitutionNameStatus();
            // Padding count is taken from the name list; the status list is rebuilt to the same
            // length.
            int numOfInstitutionName = tmpServerName.length - tmpInstitutionName.length;
            for (int i = 0; i < numOfInstitutionName; i++) {
                PrefrenceData.getInstance().saveInstitutionName("null");
                PrefrenceData.getInstance().saveInstitutionNameStatus("false");
            }
            // Existing entries are written back, with empty ones turned into "null" and "false" so
            // none of them drops out on the next split.
            for (int i = 0; i < tmpInstitutionName.length; i++) {
                if (tmpInstitutionName[i].equals("")) {
                    PrefrenceData.getInstance().saveInstitutionName("null");
                    PrefrenceData.getInstance().saveInstitutionNameStatus("false");
                } else {
                    PrefrenceData.getInstance().saveInstitutionName(tmpInstitutionName[i]);
                    PrefrenceData.getInstance().saveInstitutionNameStatus(tmpInstitutionNameStatus[i]);
                }
            }
        }
    }

    /**
     * Filters the full downloaded list (not the list currently shown) and passes the matches to
     * the adapter as a new copy; cWorklistPatientMemberList itself is left unchanged.
     */
    private void showWrklistSearch(String searchTarget) {
        List<WorklistPatientMemberList> listFoundtarget = new ArrayList<WorklistPatientMemberList>();
        // Both sides are lower-cased with Locale.ENGLISH, so matching ignores case the same way
        // whatever the device language is.
        String searchString = searchTarget.toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < cWorklistPatientMemberList.size(); i++) {
            WorklistPatientMemberList tmpcWorklistPatientMemberList;
            tmpcWorklistPatientMemberList = cWorklistPatientMemberList.get(i);
            // A row matches when any of these six fields contains the query as a substring; for
            // example, a query of "12" matches a patient ID such as "A1234".
            if ((tmpcWorklistPatientMemberList.getPatientName().toLowerCase(Locale.ENGLISH).contains(searchString)) ||
                    (tmpcWorklistPatientMemberList.getScheduledProcedureStepStartDate().toLowerCase(Locale.ENGLISH).contains(searchString)) ||
                    (tmpcWorklistPatientMemberList.getPatientID().toLowerCase(Locale.ENGLISH).contains(searchString)) ||
                    (tmpcWorklistPatientMemberList.getPatientBirthDate().toLowerCase(Locale.ENGLISH).contains(searchString)) ||
                    (tmpcWorklistPatientMemberList.getScheduledProcedureStepStartTime().toLowerCase(Locale.ENGLISH).contains(searchString)) ||
                    (tmpcWorklistPatientMemberList.getAccessionNumber().toLowerCase(Locale.ENGLISH).contains(searchString))) {
                listFoundtarget.add(tmpcWorklistPatientMemberList);
            } else if (Probe.sysWorklistMoreInfo) {
                if ((tmpcWorklistPatientMemberList.getScheduledProcedureStepDescription().toLowerCase(Locale.ENGLISH).contains(searchString))) {
                    listFoundtarget.add(tmpcWorklistPatientMemberList);
                }
            }
        }
        // The toast reports the match count; zero matches empties the view.
        mMemberAdapter.refreshView(listFoundtarget);
        showToast(listFoundtarget.size() + " " + getString(R.string.worklist_search_result), Toast.LENGTH_SHORT);
    }

    /**
     * Shows saved servers by name with an add button. Tapping a name opens the edit form for that
     * index, and adding opens an empty form.
     */
    private void showPanelDICOMServerList() {
        String tmpServerName[] = PrefrenceData.getInstance().getServerName().split(",");

        // Loads cWorklistServer from preferences first, so the index a user taps lines up with the
        // table the edit dialog reads.
        RefreshServerList();

        builder_server_list = new AlertDialog.Builder(this);
        // The add form is built the same way as the edit form, but with isNewServer true, which
        // hides delete and appends on save.
        builder_server_list.setPositiveButton(getString(R.string.scu_add_new), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPanelDICOMServerEdit(true);
                showToast(getString(R.string.scu_add_new_server), Toast.LENGTH_SHORT);
            }
        });
        builder_server_list.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // With no saved servers the split of an empty string still gives one empty item, so the
        // list shows a single blank row.
        builder_server_list.setItems(tmpServerName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentSelecIndex = which;
                // Ignores taps on that blank row, since an empty table has nothing to edit.
                if (cWorklistServer.getTotalServerNumber() == 0) {
                    return;
                }
                showPanelDICOMServerEdit(false);
            }
        });

        AlertDialog alert_dialog_server_list = builder_server_list.create();
        // Outside taps do not cancel the dialog; it closes only through its buttons or a
        // selection.
        alert_dialog_server_list.setCanceledOnTouchOutside(false);

        TextView dialog_server_list_title = new TextView(this);
        dialog_server_list_title.setText(getString(R.string.scu_choose_dcm_server));
        dialog_server_list_title.setPadding(10, 30, 10, 10);
        dialog_server_list_title.setGravity(Gravity.CENTER);
        dialog_server_list_title.setTextSize(22);
        dialog_server_list_title.setBackgroundColor(Color.BLACK);
        alert_dialog_server_list.setCustomTitle(dialog_server_list_title);

        alert_dialog_server_list.show();
    }

    /**
     * Builds the add/edit server form for cWorklistServer at currentSelecIndex. After show(), the
     * positive and neutral buttons get their own click listeners so validation failures and
     * connection tests keep the dialog open.
     */
    private void showPanelDICOMServerEdit(final boolean isNewServer) {
        final View dialogView = LayoutInflater.from(WorklistActivity.this).inflate(R.layout.dicom_server_setting, null);

        builder_server_setting = new AlertDialog.Builder(this);
        if (!isNewServer) {
            builder_server_setting.setTitle(getString(R.string.scu_config_dcm_server));
        } else {
            builder_server_setting.setTitle(getString(R.string.scu_add_dcm_server));
        }
        builder_server_setting.setView(dialogView);
        // Placeholder positive listeners: the OnClickListener set on the button after show()
        // replaces the dialog's own handler, so these run only if that later step is removed.
        if (!isNewServer) {
            builder_server_setting.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showToast(getString(R.string.scu_ok), Toast.LENGTH_SHORT);
                }
            });
        } else {
            builder_server_setting.setPositiveButton(getString(R.string.scu_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showToast(getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
            });
        }

        // Cancel goes back to the server list instead of just closing the form.
        builder_server_setting.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPanelDICOMServerList();
                dialog.dismiss();
            }

        });

        // The test button is also overridden after show(), so testing does not close the form.
        builder_server_setting.setNeutralButton(getString(R.string.scu_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showToast(getString(R.string.scu_test), Toast.LENGTH_SHORT);
            }
        });

        AlertDialog alert_dialog_server_setting = builder_server_setting.create();
        alert_dialog_server_setting.setCanceledOnTouchOutside(false);

        TextView dialog_server_setting_title = new TextView(this);
        if (!isNewServer) {
            dialog_server_setting_title.setText(getString(R.string.scu_config_dcm_server));
        } else {
            dialog_server_setting_title.setText(getString(R.string.scu_add_dcm_server));
        }
        dialog_server_setting_title.setPadding(10, 30, 10, 10);
        dialog_server_setting_title.setGravity(Gravity.CENTER);
        dialog_server_setting_title.setTextSize(22);
        dialog_server_setting_title.setBackgroundColor(Color.BLACK);
        alert_dialog_server_setting.setCustomTitle(dialog_server_setting_title);

        edtServerName = (EditText) dialogView.findViewById(R.id.edtServerName);
        edtLocalAETitle = (EditText) dialogView.findViewById(R.id.edtLocalAETitle);
        edtRemoteAETitle = (EditText) dialogView.findViewById(R.id.edtRemoteAETitle);
        edtIP = (EditText) dialogView.findViewById(R.id.edtIP);
        edtPort = (EditText) dialogView.findViewById(R.id.edtPort);
        edtStationNameInput = (EditText) dialogView.findViewById(R.id.edtStationNameInput);
        cbStationNameInput = (CheckBox) dialogView.findViewById(R.id.cbStationName);
        edtInstitutionNameInput = (EditText) dialogView.findViewById(R.id.edtInstitutionNameInput);
        cbInstitutionNameInput = (CheckBox) dialogView.findViewById(R.id.cbInstitutionName);

        imgBtnDelete = (ImageButton) dialogView.findViewById(R.id.imgBtnDelete);

        // The box state comes from the status saved at currentSelecIndex; any value other than
        // "true" leaves it unchecked and hides the name field.
        cbStationNameInput.setChecked(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex).equals("true") ? true : false);
        edtStationNameInput.setVisibility(cbStationNameInput.isChecked() ? View.VISIBLE : View.GONE);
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
        cbInstitutionNameInput.setChecked(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex).equals("true") ? true : false);
        edtInstitutionNameInput.setVisibility(cbInstitutionNameInput.isChecked() ? View.VISIBLE : View.GONE);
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
        // Delete asks for confirmation, then rebuilds every stored server list without the
        // selected entry and blanks the form. The edit dialog itself stays open.
        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder deleteAlertdialog = new AlertDialog.Builder(WorklistActivity.this);
                deleteAlertdialog.setTitle(getString(R.string.scu_delete_confrim));
                deleteAlertdialog.setMessage(getString(R.string.scu_confrim_whether_delete));
                deleteAlertdialog.setPositiveButton(getString(R.string.scu_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showToast(getString(R.string.scu_ok_to_delete), Toast.LENGTH_SHORT);
                        // All nine lists are cleared together so they stay the same length when
                        // the remaining servers are written back.
                        PrefrenceData.getInstance().cleanServerName();
                        PrefrenceData.getInstance().cleanLocalAETitle();
                        PrefrenceData.getInstance().cleanRemoteAETitle();
                        PrefrenceData.getInstance().cleanIP();
                        PrefrenceData.getInstance().cleanPORT();
                        PrefrenceData.getInstance().cleanStationName();
                        PrefrenceData.getInstance().cleanStationNameStatus();
                        PrefrenceData.getInstance().cleanInstitutionName();
                        PrefrenceData.getInstance().cleanInstitutionNameStatus();

                        // The server being deleted is compared by name with the active server; on
                        // a match, the last-server values are cleared and the header updated.
                        if (cWorklistServer.getServer_Name(currentSelecIndex).equals(PrefrenceData.getInstance().getServerNameLast())) {
                            ClearLastServerTableData();     //當所選擇要刪除的 Server列表 與 所在的Last Server 一樣時
                        }

                        // cWorklistServer still holds the old table here, so skipping
                        // currentSelecIndex rewrites every other server in order. With 3 servers
                        // and index 1 selected, entries 0 and 2 are saved, and the refresh below
                        // counts 2.
                        for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
                            if (i != currentSelecIndex) {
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


                        // Reloads the table from the rewritten preferences so indices match the
                        // shortened list.
                        RefreshServerList();
                        edtServerName.setText("");
                        edtLocalAETitle.setText("");
                        edtRemoteAETitle.setText("");
                        edtIP.setText("");
                        edtPort.setText("");
                        // The name fields are set to "null" text rather than left empty, matching
                        // the placeholder the stored lists use for an absent name.
                        edtStationNameInput.setText("null");
                        cbStationNameInput.setChecked(false);
                        edtStationNameInput.setVisibility(cbStationNameInput.isChecked() ? View.VISIBLE : View.GONE);
                        edtInstitutionNameInput.setText("null");
                        cbInstitutionNameInput.setChecked(false);
                        edtInstitutionNameInput.setVisibility(cbInstitutionNameInput.isChecked() ? View.VISIBLE : View.GONE);
                        // The staging fields copy the blanked form; empty names become "null" just
                        // as in the save paths.
                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        if (Station_Name_Input.length() == 0) {
                            Station_Name_Input = "null";
                        }
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        if (Institution_Name_Input.length() == 0) {
                            Institution_Name_Input = "null";
                        }
                        Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";
                        dialog.dismiss();
                    }
                });
                deleteAlertdialog.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                deleteAlertdialog.show();
            }
        });

        // Modify mode fills the form from the selected table slot and shows the delete button.
        if (!isNewServer) {      //如果按下modify
            imgBtnDelete.setVisibility(View.VISIBLE);
            edtServerName.setText(cWorklistServer.getServer_Name(currentSelecIndex));
            edtLocalAETitle.setText(cWorklistServer.getLocal_AE_Title(currentSelecIndex));
            edtRemoteAETitle.setText(cWorklistServer.getRemote_AE_Title(currentSelecIndex));
            edtIP.setText(cWorklistServer.getIP(currentSelecIndex));
            edtPort.setText(cWorklistServer.getPORT(currentSelecIndex));
            edtStationNameInput.setText(cWorklistServer.getStation_Name_Input(currentSelecIndex));
            cbStationNameInput.setChecked(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex).equals("true") ? true : false);
            edtStationNameInput.setVisibility(cbStationNameInput.isChecked() ? View.VISIBLE : View.GONE);
            edtInstitutionNameInput.setText(cWorklistServer.getInstitution_Name_Input(currentSelecIndex));
            cbInstitutionNameInput.setChecked(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex).equals("true") ? true : false);
            edtInstitutionNameInput.setVisibility(cbInstitutionNameInput.isChecked() ? View.VISIBLE : View.GONE);
        } else {   //按下new
            imgBtnDelete.setVisibility(View.INVISIBLE);
        }

        // show() must run before getButton, because the dialog's buttons exist only once it has
        // been shown.
        alert_dialog_server_setting.show();

        // Replacing the button's click listener keeps the dialog open when a check fails; it is
        // dismissed explicitly only after a successful save.
        Button btn_ok = alert_dialog_server_setting.getButton(AlertDialog.BUTTON_POSITIVE);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New server: fields are checked in form order and only the first empty one is
                // reported. Station and institution names are required only when their boxes are
                // checked.
                if (isNewServer) {
                    if (edtServerName.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_server_name), Toast.LENGTH_SHORT);     //沒有空的伺服器名稱
                    } else if (edtLocalAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_local_ae_title), Toast.LENGTH_SHORT);    //沒有空的本地AE標題
                    } else if (edtRemoteAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_remote_ae_title), Toast.LENGTH_SHORT);   //沒有空的遠程AE標題
                    } else if (edtIP.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_ip), Toast.LENGTH_SHORT);       //請勿 IP 為空
                    } else if (edtPort.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_port), Toast.LENGTH_SHORT);      //請勿 埠口 為空
                    } else if ((cbInstitutionNameInput.isChecked() == true) && (edtInstitutionNameInput.length() == 0)) {
                        showToast(getString(R.string.scu_no_empty_institution_name), Toast.LENGTH_SHORT);             //請勿 院區名稱 為空
                    } else if ((cbStationNameInput.isChecked() == true) && (edtStationNameInput.length() == 0)) {
                        showToast(getString(R.string.scu_no_empty_station_name), Toast.LENGTH_SHORT);            //請勿 执行站 為空
                    } else {

                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        // Empty names become "null" so every list keeps one entry per server,
                        // since String.split drops trailing empty strings. Any value containing a
                        // comma would split into extra entries.
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        if (Station_Name_Input.length() == 0) {
                            Station_Name_Input = "null";
                        }
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        if (Institution_Name_Input.length() == 0) {
                            Institution_Name_Input = "null";
                        }
                        Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";

                        // Each save call adds this server's value to its list; the active
                        // connection and the last-server values are left unchanged.
                        PrefrenceData.getInstance().saveServerName(Server_Name);
                        PrefrenceData.getInstance().saveLocalAETitle(Local_AE_Title);
                        PrefrenceData.getInstance().saveRemoteAETitle(Remote_AE_Title);
                        PrefrenceData.getInstance().saveIP(IP);
                        PrefrenceData.getInstance().savePort(Port);
                        PrefrenceData.getInstance().saveStationName(Station_Name_Input);
                        PrefrenceData.getInstance().saveStationNameStatus(Station_Name_Input_Status);
                        PrefrenceData.getInstance().saveInstitutionName(Institution_Name_Input);
                        PrefrenceData.getInstance().saveInstitutionNameStatus(Institution_Name_Input_Status);

                        // Reopens the server list so the new entry is visible, then closes the
                        // form.
                        showPanelDICOMServerList();
                        showToast(getString(R.string.scu_save_ok), Toast.LENGTH_SHORT);     //儲存完成
                        alert_dialog_server_setting.dismiss();
                    }
                } else {    //如果按下modify
                    // Modify runs the same checks as add, in the same order.
                    if (edtServerName.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_server_name), Toast.LENGTH_SHORT);     //沒有空的伺服器名稱
                    } else if (edtLocalAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_local_ae_title), Toast.LENGTH_SHORT);    //沒有空的本地AE標題
                    } else if (edtRemoteAETitle.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_remote_ae_title), Toast.LENGTH_SHORT);   //沒有空的遠程AE標題
                    } else if (edtIP.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_ip), Toast.LENGTH_SHORT);       //請勿 IP 為空
                    } else if (edtPort.length() == 0) {
                        showToast(getString(R.string.scu_no_empty_port), Toast.LENGTH_SHORT);      //請勿 埠口 為空
                    } else if ((cbInstitutionNameInput.isChecked() == true) && (edtInstitutionNameInput.length() == 0)) {
                        showToast(getString(R.string.scu_no_empty_institution_name), Toast.LENGTH_SHORT);             //請勿 院區名稱 為空
                    } else if ((cbStationNameInput.isChecked() == true) && (edtStationNameInput.length() == 0)) {
                        showToast(getString(R.string.scu_no_empty_station_name), Toast.LENGTH_SHORT);            //請勿 执行站 為空
                    } else {

                        Server_Name = edtServerName.getText().toString();
                        Local_AE_Title = edtLocalAETitle.getText().toString();
                        Remote_AE_Title = edtRemoteAETitle.getText().toString();
                        IP = edtIP.getText().toString();
                        Port = edtPort.getText().toString();
                        Station_Name_Input = edtStationNameInput.getText().toString();
                        if (Station_Name_Input.length() == 0) {
                            Station_Name_Input = "null";
                        }
                        Station_Name_Input_Status = cbStationNameInput.isChecked() ? "true" : "false";
                        Institution_Name_Input = edtInstitutionNameInput.getText().toString();
                        if (Institution_Name_Input.length() == 0) {
                            Institution_Name_Input = "null";
                        }
                        Institution_Name_Input_Status = cbInstitutionNameInput.isChecked() ? "true" : "false";

                        // The edit is applied to the in-memory table first, because the lists
                        // below are rebuilt entirely from that table.
                        cWorklistServer.setServer_Name(currentSelecIndex, Server_Name);
                        cWorklistServer.setLocal_AE_Title(currentSelecIndex, Local_AE_Title);
                        cWorklistServer.setRemote_AE_Title(currentSelecIndex, Remote_AE_Title);
                        cWorklistServer.setIP(currentSelecIndex, IP);
                        cWorklistServer.setPort(currentSelecIndex, Port);
                        cWorklistServer.setStation_Name_Input(currentSelecIndex, Station_Name_Input);
                        cWorklistServer.setStation_Name_Input_Status(currentSelecIndex, Station_Name_Input_Status);
                        cWorklistServer.setInstitution_Name_Input(currentSelecIndex, Institution_Name_Input);
                        cWorklistServer.setInstitution_Name_Input_Status(currentSelecIndex, Institution_Name_Input_Status);

                        // Every list is cleared and rewritten from the table, so the edited index
                        // keeps its position among the servers.
                        PrefrenceData.getInstance().cleanServerName();
                        PrefrenceData.getInstance().cleanLocalAETitle();
                        PrefrenceData.getInstance().cleanRemoteAETitle();
                        PrefrenceData.getInstance().cleanIP();
                        PrefrenceData.getInstance().cleanPORT();
                        PrefrenceData.getInstance().cleanStationName();
                        PrefrenceData.getInstance().cleanStationNameStatus();
                        PrefrenceData.getInstance().cleanInstitutionName();
                        PrefrenceData.getInstance().cleanInstitutionNameStatus();

                        // Writes servers 0 up to the table count, in order, for all nine lists.
                        for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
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


                        // Reloads the table from the rewritten preferences before the selected
                        // slot is copied into the last-server values.
                        RefreshServerList();
                        // Saving a modified server makes it the active server, whatever server was
                        // active before.
                        UpdateLastServerTableData();
                        UpdateLastServerTableUI();
                        // Drops the old connection and reconnects with the new last-server values;
                        // the header shows "not connected" until the new result arrives.
                        CloseDICOMSCU();
                        InitDICOMSCU(false);

                        alert_dialog_server_setting.dismiss();
                    }

                }

            }
        });


        // The test uses the current connection state and sendECHORequest, not the values typed in
        // the form, so edits take effect only after they are saved.
        Button btn_test = alert_dialog_server_setting.getButton(AlertDialog.BUTTON_NEUTRAL);
        btn_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressDlgVisibility(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                // Without a connection the echo is not sent; the toast shows the
                                // connect prompt with the stored result code and the SCU's last
                                // error text.
                                if (Init_Server_Result > 0) {
                                    int stateResult;
                                    // Runs on the worker thread; a return of 1 counts as success,
                                    // and any other value is shown with the last error text.
                                    stateResult = DeviceConnActivity.uniqueProbe.sendECHORequest();
                                    if (stateResult == 1) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setProgressDlgVisibility(false);
                                                showToast(getString(R.string.scu_response_success), Toast.LENGTH_SHORT);
                                            }
                                        });
                                    } else {
                                        final int finalStateResult = stateResult;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setProgressDlgVisibility(false);
                                                showToast(getString(R.string.scu_response_get_fail) + "(" + finalStateResult + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setProgressDlgVisibility(false);
                                            showToast(getString(R.string.scu_pls_connect_server) + "(" + Init_Server_Result + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }, 10);
            }
        });
    }

    /**
     * Rebuilds cWorklistServer from the nine comma-separated preference lists. Each list must hold
     * at least as many entries as there are server names, because each is read by the same index.
     */
    private void RefreshServerList() {
        String tmpServerName[] = PrefrenceData.getInstance().getServerName().split(",");
        // An empty stored name list splits to a single empty string, which is treated as "no
        // servers": all slots are blanked and the count is set to 0.
        if (tmpServerName[0].equals("")) {
            for (int i = 0; i < 100; i++) {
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
            cWorklistServer.setTotalServerNumber(0);

        } else {

            // The server count comes from the name list alone; the other lists are read assuming
            // they have the same length.
            cWorklistServer.setTotalServerNumber(tmpServerName.length);
            String tmpLocalAETitle[] = PrefrenceData.getInstance().getLocalAETitle().split(",");
            String tmpRemoteAETitle[] = PrefrenceData.getInstance().getRemoteAETitle().split(",");
            String tmpIP[] = PrefrenceData.getInstance().getIP().split(",");
            String tmpPort[] = PrefrenceData.getInstance().getPort().split(",");
            String tmpStationName[] = PrefrenceData.getInstance().getStationName().split(",");
            String tmpStationNameStatus[] = PrefrenceData.getInstance().getStationNameStatus().split(",");
            String tmpInstitutionName[] = PrefrenceData.getInstance().getInstitutionName().split(",");
            String tmpInstitutionNameStatus[] = PrefrenceData.getInstance().getInstitutionNameStatus().split(",");

            // Slots 0 to 99 are blanked first so values from a longer earlier list do not remain
            // past the new count.
            for (int i = 0; i < 100; i++) {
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


            // Fills slots 0 up to the count from the split lists, so table index i is the i-th
            // entry of every list.
            for (int i = 0; i < cWorklistServer.getTotalServerNumber(); i++) {
                cWorklistServer.setServer_Name(i, tmpServerName[i]);
                cWorklistServer.setLocal_AE_Title(i, tmpLocalAETitle[i]);
                cWorklistServer.setRemote_AE_Title(i, tmpRemoteAETitle[i]);
                cWorklistServer.setIP(i, tmpIP[i]);
                cWorklistServer.setPort(i, tmpPort[i]);

                cWorklistServer.setStation_Name_Input(i, tmpStationName[i]);
                cWorklistServer.setStation_Name_Input_Status(i, tmpStationNameStatus[i]);
                cWorklistServer.setInstitution_Name_Input(i, tmpInstitutionName[i]);
                cWorklistServer.setInstitution_Name_Input_Status(i, tmpInstitutionNameStatus[i]);
            }

        }


    }

    /**
     * Copies the selected table slot into the last-server values, which InitDICOMSCU connects with
     * and the header shows.
     */
    private void UpdateLastServerTableData() {
        PrefrenceData.getInstance().saveServerNameLast(cWorklistServer.getServer_Name(currentSelecIndex));
        PrefrenceData.getInstance().saveLocalAETitleLast(cWorklistServer.getLocal_AE_Title(currentSelecIndex));
        PrefrenceData.getInstance().saveRemoteAETitleLast(cWorklistServer.getRemote_AE_Title(currentSelecIndex));
        PrefrenceData.getInstance().saveIPLast(cWorklistServer.getIP(currentSelecIndex));
        PrefrenceData.getInstance().savePortLast(cWorklistServer.getPORT(currentSelecIndex));
        PrefrenceData.getInstance().saveStationNameLast(cWorklistServer.getStation_Name_Input(currentSelecIndex));
        PrefrenceData.getInstance().saveStationNameStatusLast(cWorklistServer.getStation_Name_Input_Status(currentSelecIndex));
        PrefrenceData.getInstance().saveInstitutionNameLast(cWorklistServer.getInstitution_Name_Input(currentSelecIndex));
        PrefrenceData.getInstance().saveInstitutionNameStatusLast(cWorklistServer.getInstitution_Name_Input_Status(currentSelecIndex));
    }

    /**
     * Only refreshes the header; the stored last-server values are not changed on start.
     */
    private void UpdateLastServerTableDataforActivityStart() {
        UpdateLastServerTableUI();
    }

    /**
     * Removes the stored active server, for use when that server is deleted, and refreshes the
     * header to match.
     */
    private void ClearLastServerTableData() {
        PrefrenceData.getInstance().cleanServerNameLast();
        PrefrenceData.getInstance().cleanLocalAETitleLast();
        PrefrenceData.getInstance().cleanRemoteAETitleLast();
        PrefrenceData.getInstance().cleanIPLast();
        PrefrenceData.getInstance().cleanPORTLast();
        PrefrenceData.getInstance().cleanStationNameLast();
        PrefrenceData.getInstance().cleanStationNameStatusLast();
        PrefrenceData.getInstance().cleanInstitutionNameLast();
        PrefrenceData.getInstance().cleanInstitutionNameStatusLast();
        UpdateLastServerTableUI();
    }


    /**
     * Shows the stored last server in the header. When the last connect attempt did not give a
     * positive result, the "not connected" text is added to the name.
     */
    private void UpdateLastServerTableUI() {
        if (Init_Server_Result > 0) {
            txvWrklistTableTitleContent.setText(PrefrenceData.getInstance().getServerNameLast());
            txvWrklistTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleLast());
            txvWrklistTableIPContent.setText(PrefrenceData.getInstance().getIPLast());
        } else {
            // The suffix also appears when no server is stored at all, so the title line is never
            // empty; showPanelSearch also checks the AE title and IP lines.
            txvWrklistTableTitleContent.setText(PrefrenceData.getInstance().getServerNameLast() + " " + getString(R.string.dicom_server_not_connected));
            txvWrklistTableAETitleContent.setText(PrefrenceData.getInstance().getRemoteAETitleLast());
            txvWrklistTableIPContent.setText(PrefrenceData.getInstance().getIPLast());
        }
    }

    /**
     * Kept as a field so the scan result handler and the download button can dismiss the form.
     */
    private AlertDialog alert_dialog_search;

    /**
     * Opens the query form when a server is shown in the header and connected. The parameter only
     * matters in fast start-date mode: false starts the download at once, true leaves the form
     * open.
     */
    private void showPanelSearch(final boolean check) {


        // An empty header line means no active server is stored, so the user is asked to add one.
        if ((txvWrklistTableTitleContent.getText().length() == 0) || (txvWrklistTableAETitleContent.getText().length() == 0) || (txvWrklistTableIPContent.getText().length() == 0)) {
            showToast(getString(R.string.scu_pls_add_server), Toast.LENGTH_SHORT);
        } else if (Init_Server_Result == 0) {
            showToast(getString(R.string.scu_pls_connect_server), Toast.LENGTH_SHORT);
        } else {
            final View dialogView = LayoutInflater.from(WorklistActivity.this).inflate(R.layout.dicom_worklist_search, null);

            builder_search = new AlertDialog.Builder(this);
            builder_search.setTitle(getString(R.string.scu_set_search));
            builder_search.setView(dialogView);
            builder_search.setPositiveButton(getString(R.string.scu_download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("LesonoDEBUG", "dialog_search.setPositiveButton");
                    dialog.dismiss();
                }
            });

            builder_search.setNegativeButton(getString(R.string.scu_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("LesonoDEBUG", "dialog_search.setNegativeButton");
                    qrCodeBack = false;
                    dialog.dismiss();
                }
            });

            alert_dialog_search = builder_search.create();
            alert_dialog_search.setCanceledOnTouchOutside(false);

            TextView dialog_server_title = new TextView(this);
            dialog_server_title.setText(getString(R.string.scu_set_search));
            dialog_server_title.setPadding(10, 30, 10, 10);
            dialog_server_title.setGravity(Gravity.CENTER);
            dialog_server_title.setTextSize(22);
            dialog_server_title.setBackgroundColor(Color.BLACK);
            alert_dialog_search.setCustomTitle(dialog_server_title);

            //search dialog
            cbPatientID = (CheckBox) dialogView.findViewById(R.id.cbPatientID);
            cbPatientName = (CheckBox) dialogView.findViewById(R.id.cbPatientName);
            cbPatientBirthDate = (CheckBox) dialogView.findViewById(R.id.cbPatientBirthDate);
            cbAccessionNumber = (CheckBox) dialogView.findViewById(R.id.cbAccessionNumber);
            cbStartDate = (CheckBox) dialogView.findViewById(R.id.cbStartDate);
            cbEndDate = (CheckBox) dialogView.findViewById(R.id.cbEndDate);
            cbModality = (CheckBox) dialogView.findViewById(R.id.cbModality);
            edtPatientID = (EditText) dialogView.findViewById(R.id.edtPatientID);
            edtPatientName = (EditText) dialogView.findViewById(R.id.edtPatientName);
            edtPatientBirthDate = (EditText) dialogView.findViewById(R.id.edtPatientBirthdate);
            edtAccessionNumber = (EditText) dialogView.findViewById(R.id.edtAccesionNumber);
            edtStartDate = (EditText) dialogView.findViewById(R.id.edtStartDate);
            edtEndDate = (EditText) dialogView.findViewById(R.id.edtEndDate);
            btn_barcode = (ImageView) dialogView.findViewById(R.id.imgBarcode);


            // Fast mode starts from an empty form; otherwise the values from the last normal
            // search are filled in again.
            if (toggleFastDICOM) {
                edtPatientID.setText("");
                edtPatientName.setText("");
                edtPatientBirthDate.setText("");
                edtAccessionNumber.setText("");
                edtStartDate.setText("");
                edtEndDate.setText("");
            } else {
                edtPatientID.setText(PrefrenceData.getInstance().getSearchPatientIDLast());
                edtPatientName.setText(PrefrenceData.getInstance().getSearchPatientNameLast());
                edtPatientBirthDate.setText(PrefrenceData.getInstance().getSearchPatientBirthDateLast());
                edtAccessionNumber.setText(PrefrenceData.getInstance().getSearchAccessionNumberLast());
                edtStartDate.setText(PrefrenceData.getInstance().getSearchStartDateLast());
                edtEndDate.setText(PrefrenceData.getInstance().getSearchEndDateLast());
            }

            // The scan goes into whichever field is checked, so scanning is refused when more than
            // one of the six fields is checked. Modality is not counted.
            btn_barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This counter is local to the listener and separate from the method's check
                    // parameter.
                    int check = 0;
                    if (cbPatientID.isChecked()) {
                        check++;
                    }
                    if (cbPatientName.isChecked()) {
                        check++;
                    }
                    if (cbPatientBirthDate.isChecked()) {
                        check++;
                    }
                    if (cbAccessionNumber.isChecked()) {
                        check++;
                    }
                    if (cbStartDate.isChecked()) {
                        check++;
                    }
                    if (cbEndDate.isChecked()) {
                        check++;
                    }
                    if (check > 1) {
                        showToast(getString(R.string.scu_only_one_checked), Toast.LENGTH_SHORT);
                    } else {
                        qrScan();
                    }
                }
            });
            // Box states are set from the prefilled text before any change listeners are attached,
            // so these calls cannot trigger the listeners' field clearing.
            if (edtPatientID.length() != 0) {
                cbPatientID.setChecked(true);
            } else {
                cbPatientID.setChecked(false);
            }
            if (edtPatientName.length() != 0) {
                cbPatientName.setChecked(true);
            } else {
                cbPatientName.setChecked(false);
            }
            if (edtPatientBirthDate.length() != 0) {
                cbPatientBirthDate.setChecked(true);
            } else {
                cbPatientBirthDate.setChecked(false);
            }

            if (edtAccessionNumber.length() != 0) {
                cbAccessionNumber.setChecked(true);
            } else {
                cbAccessionNumber.setChecked(false);
            }

            // A remembered start date is not reused; the box is checked and the field replaced
            // with today's date.
            if (edtStartDate.length() != 0) {
                cbStartDate.setChecked(true);
                edtStartDate.setText(GetCurrentDate());
            } else {
                cbStartDate.setChecked(false);
            }

            if (edtEndDate.length() != 0) {
                cbEndDate.setChecked(true);
            } else {
                cbEndDate.setChecked(false);
            }

            // Modality defaults to checked when nothing is stored; otherwise it is checked only
            // for the stored value "US", and "ALL" leaves it unchecked.
            if (PrefrenceData.getInstance().getSearchModalityLast().length() != 0) {
                if (PrefrenceData.getInstance().getSearchModalityLast().equals("US")) {
                    cbModality.setChecked(true);
                } else {
                    cbModality.setChecked(false);
                }
            } else {
                cbModality.setChecked(true);
            }

            // With no remembered values, patient ID is checked so the form always starts with at
            // least one condition.
            if ((edtPatientID.length() == 0) && (edtPatientName.length() == 0) && (edtPatientBirthDate.length() == 0) && (edtAccessionNumber.length() == 0) && (edtStartDate.length() == 0) && (edtEndDate.length() == 0)) {
                cbPatientID.setChecked(true);
            }

            // Each of the six boxes keeps at least one condition checked: unchecking the last
            // checked box checks it again, and unchecking any other clears its field. Re-checking
            // inside the listener calls it again with true, which does nothing.
            cbPatientID.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking clears the field so a hidden value is not sent in the next query.
                    if (!isChecked) {
                        if ((cbPatientName.isChecked() == false) && (cbPatientBirthDate.isChecked() == false) && (cbAccessionNumber.isChecked() == false) && (cbStartDate.isChecked() == false) && (cbEndDate.isChecked() == false)) {
                            cbPatientID.setChecked(true);
                        } else {
                            edtPatientID.setText("");
                        }
                    }
                }
            });


            cbPatientName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        if ((cbPatientID.isChecked() == false) && (cbPatientBirthDate.isChecked() == false) && (cbAccessionNumber.isChecked() == false) && (cbStartDate.isChecked() == false) && (cbEndDate.isChecked() == false)) {
                            cbPatientName.setChecked(true);
                        } else {
                            edtPatientName.setText("");
                        }
                    }
                }
            });


            cbPatientBirthDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        if ((cbPatientID.isChecked() == false) && (cbPatientName.isChecked() == false) && (cbAccessionNumber.isChecked() == false) && (cbStartDate.isChecked() == false) && (cbEndDate.isChecked() == false)) {
                            cbPatientBirthDate.setChecked(true);
                        } else {
                            edtPatientBirthDate.setText("");
                        }
                    }
                }
            });

            cbAccessionNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        if ((cbPatientID.isChecked() == false) && (cbPatientName.isChecked() == false) && (cbPatientBirthDate.isChecked() == false) && (cbStartDate.isChecked() == false) && (cbEndDate.isChecked() == false)) {
                            cbAccessionNumber.setChecked(true);
                        } else {
                            edtAccessionNumber.setText("");
                        }
                    }
                }
            });

            // The start date listener also fills today's date when the box is checked.
            cbStartDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        if ((cbPatientID.isChecked() == false) && (cbPatientName.isChecked() == false) && (cbPatientBirthDate.isChecked() == false) && (cbAccessionNumber.isChecked() == false) && (cbEndDate.isChecked() == false)) {
                            cbStartDate.setChecked(true);
                        } else {
                            edtStartDate.setText("");
                        }
                    } else {
                        // Checking start date always replaces the field with today's date,
                        // overwriting any date typed before.
                        edtStartDate.setText(GetCurrentDate());
                    }
                }
            });

            cbEndDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        if ((cbPatientID.isChecked() == false) && (cbPatientName.isChecked() == false) && (cbPatientBirthDate.isChecked() == false) && (cbAccessionNumber.isChecked() == false) && (cbStartDate.isChecked() == false)) {
                            cbEndDate.setChecked(true);
                        } else {
                            edtEndDate.setText("");
                        }
                    }
                }
            });

            // As with the server form, show() comes before getButton so the button exists to
            // override.
            alert_dialog_search.show();

            // Replacing the download button's listener keeps the form open on validation failure.
            // The flag is reset so a scan cancelled earlier no longer blocks the fast download.
            Button btn_search = alert_dialog_search.getButton(AlertDialog.BUTTON_POSITIVE);
            btn_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qrCodeBack = false;
                    Log.d("LesonoDEBUG", "dialogSearch.getButton(AlertDialog.BUTTON_POSITIVE)");
                    // Each checked field must be non-empty; the first empty one shows its toast
                    // and stops the download.
                    if (cbPatientID.isChecked()) {
                        if (edtPatientID.length() == 0) {
                            isSearchDialogueDismiss = false;
                            showToast(getString(R.string.scu_no_empty_patient_id), Toast.LENGTH_SHORT);
                            return;
                        } else {
                            isSearchDialogueDismiss = true;
                        }
                    }

                    if (cbPatientName.isChecked()) {
                        if (edtPatientName.length() == 0) {
                            isSearchDialogueDismiss = false;
                            showToast(getString(R.string.scu_no_empty_patient_name), Toast.LENGTH_SHORT);             //請勿 病患姓名 為空
                            return;
                        } else {
                            isSearchDialogueDismiss = true;
                        }
                    }

                    if (cbPatientBirthDate.isChecked()) {
                        if (edtPatientBirthDate.length() == 0) {
                            isSearchDialogueDismiss = false;
                            showToast(getString(R.string.scu_no_empty_patient_bod), Toast.LENGTH_SHORT);             //請勿 病患出生日期 為空
                            return;
                        } else {
                            isSearchDialogueDismiss = true;
                        }
                    }
                    if (cbAccessionNumber.isChecked()) {
                        if (edtAccessionNumber.length() == 0) {
                            isSearchDialogueDismiss = false;
                            showToast(getString(R.string.scu_no_empty_acc_num), Toast.LENGTH_SHORT);             //請勿 識別號碼 為空
                            return;
                        } else {
                            isSearchDialogueDismiss = true;
                        }
                    }
                    if (cbStartDate.isChecked()) {
                        if (edtStartDate.length() == 0) {
                            isSearchDialogueDismiss = false;
                            showToast(getString(R.string.scu_no_empty_start_date), Toast.LENGTH_SHORT);             //請勿 起始日期 為空
                            return;
                        } else {
                            isSearchDialogueDismiss = true;
                        }
                    }
                    if (cbEndDate.isChecked()) {
                        if (edtEndDate.length() == 0) {
                            isSearchDialogueDismiss = false;
                            showToast(getString(R.string.scu_no_empty_end_date), Toast.LENGTH_SHORT);             //請勿 結束日期 為空
                            return;
                        } else {
                            isSearchDialogueDismiss = true;
                        }
                    }
                    // Only a run that passed every checked field gets here. The form values are
                    // remembered first, then the query starts, and the form closes.
                    if (isSearchDialogueDismiss) {
                        UpdateSearchLastData();
                        DownloadWorklist();

                        if (alert_dialog_search != null) {
                            alert_dialog_search.dismiss();
                        }
                    }
                }
            });


            // Fast mode picks one condition from the stored mode. The wanted box is checked before
            // the others are unchecked, so the keep-one-checked listeners let them go and clear
            // their fields.
            if (toggleFastDICOM) {
                // Modes 0 and 1 start a scan right away; the download begins when the scan result
                // arrives.
                if (selectedItem_Fast_Dicom_Download == 0) {
                    cbPatientID.setChecked(true);
                    cbAccessionNumber.setChecked(false);
                    cbStartDate.setChecked(false);
                    qrScan();
                } else if (selectedItem_Fast_Dicom_Download == 1) {
                    cbAccessionNumber.setChecked(true);
                    cbPatientID.setChecked(false);
                    cbStartDate.setChecked(false);
                    qrScan();
                } else {
                    cbStartDate.setChecked(true);
                    cbPatientID.setChecked(false);
                    cbAccessionNumber.setChecked(false);

                    // Any other mode queries by start date, using today's date when the field is
                    // empty.
                    if (edtStartDate.getText().length() == 0) {
                        edtStartDate.setText(GetCurrentDate());
                    }
                    // When opened with check false, the download starts without user input and the
                    // form is closed.
                    if (!check) {
                        DownloadWorklist();
                        if (alert_dialog_search != null) {
                            alert_dialog_search.dismiss();
                        }
                    }
                }

            }
        }
    }

    /**
     * Stores the checked fields as the next form's defaults. Unchecked fields are cleared so they
     * open empty, and modality is saved as "US" or "ALL" to match the box.
     */
    private void UpdateSearchLastData() {

        // Fast searches leave the remembered form values unchanged.
        if (toggleFastDICOM) {
            return;
        }

        PrefrenceData.getInstance().cleanSearchPatientIDLast();
        PrefrenceData.getInstance().cleanSearchPatientNameLast();
        PrefrenceData.getInstance().cleanSearchPatientBirthDateLast();
        PrefrenceData.getInstance().cleanSearchAccessionNumberLast();
        PrefrenceData.getInstance().cleanSearchStartDateLast();
        PrefrenceData.getInstance().cleanSearchEndDateLast();
        PrefrenceData.getInstance().cleanSearchModalityLast();

        if (cbPatientID.isChecked()) {
            PrefrenceData.getInstance().saveSearchPatientIDLast(edtPatientID.getText().toString());
        }
        if (cbPatientName.isChecked()) {
            PrefrenceData.getInstance().saveSearchPatientNameLast(edtPatientName.getText().toString());
        }
        if (cbPatientBirthDate.isChecked()) {
            PrefrenceData.getInstance().saveSearchPatientBirthDateLast(edtPatientBirthDate.getText().toString());
        }
        if (cbAccessionNumber.isChecked()) {
            PrefrenceData.getInstance().saveSearchAccessionNumberLast(edtAccessionNumber.getText().toString());
        }
        if (cbStartDate.isChecked()) {
            PrefrenceData.getInstance().saveSearchStartDateLast(edtStartDate.getText().toString());
        }
        if (cbEndDate.isChecked()) {
            PrefrenceData.getInstance().saveSearchEndDateLast(edtEndDate.getText().toString());
        }
        // queryCondition reads this stored modality back, so this must run before DownloadWorklist
        // when the modality slot should follow the box.
        if (cbModality.isChecked()) {
            PrefrenceData.getInstance().saveSearchModalityLast("US");
        } else {
            PrefrenceData.getInstance().saveSearchModalityLast("ALL");
        }
    }

    /**
     * Connects the shared probe's SCU to the stored last server on a worker thread and reports the
     * result on the UI thread. initLayout true lets a successful connect open the search form in
     * fast mode.
     */
    private void InitDICOMSCU(final boolean initLayout) {
        // 1. Initiate SCU.
        setProgressDlgVisibility(true);
        // The 10 ms post lets the progress dialog, which is itself shown through a posted call,
        // come up before the worker starts.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        // Reset before the attempt so any reader sees "not connected" until a new
                        // result is stored.
                        Init_Server_Result = 0;

                        // An IP of zero or one character skips the attempt; the result stays 0 and
                        // the failure toast is shown.
                        if (PrefrenceData.getInstance().getIPLast().length() > 1) {
                            // Arguments are IP, port, remote AE title and local AE title, in that
                            // order. Integer.valueOf throws NumberFormatException if the stored
                            // port is not a decimal integer.
                            Init_Server_Result = DeviceConnActivity.uniqueProbe.resetDICOMSCU(PrefrenceData.getInstance().getIPLast(), Integer.valueOf(PrefrenceData.getInstance().getPortLast()), PrefrenceData.getInstance().getRemoteAETitleLast(), PrefrenceData.getInstance().getLocalAETitleLast());
                        }

                        // Only exactly 1 is reported as success; the header still follows the
                        // wider rule that any positive value counts as connected.
                        if (Init_Server_Result == 1) {   //成功
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                    showToast(getString(R.string.scu_init_server_success), Toast.LENGTH_SHORT);
                                    UpdateLastServerTableUI();
                                    // Opens the search form with false so a fast start-date query
                                    // downloads at once.
                                    if (initLayout) {
                                        if (toggleFastDICOM) {
                                            showPanelSearch(false);
                                        }
                                    }
                                }
                            });
                        } else {    //失敗
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                    showToast(getString(R.string.scu_init_server_fail) + "(" + Init_Server_Result + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_LONG);
                                    UpdateLastServerTableUI();
                                }
                            });
                        }
                    }
                }.start();
            }
        }, 10);
    }

    /**
     * Closes the probe's SCU only when the probe exists; the state then reads as not connected and
     * the header is updated.
     */
    private void CloseDICOMSCU() {
        if (DeviceConnActivity.uniqueProbe != null) {
            DeviceConnActivity.uniqueProbe.closeDICOMSCU();
            Init_Server_Result = 0;
            UpdateLastServerTableUI();
        }
    }

    /**
     * Builds queryCondition from the form, sends the query on a worker thread, replaces the
     * activity's list with the rows returned and passes a copy of it to the adapter on the UI
     * thread.
     */
    private void DownloadWorklist() {
        setProgressDlgVisibility(true);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                new Thread() {

                    public void run() {
                        int i;
                        // Reads the form from the worker thread; the checked boxes and fields must
                        // still exist at this point.
                        getCheckedBoxContentforQuery();
                        worklistDownLoadResultNum = 0;
                        worklistDownLoadResultNumTotal = 0;
                        // Two-day path: only in fast mode with start date checked and the date
                        // equal to today. Today's rows are queried, then yesterday's, and the
                        // results are combined.
                        if (toggleFastDICOM && cbStartDate.isChecked()) {
                            // today's query first, then yesterday's
                            if (queryCondition[4].equals(GetCurrentDate())) {
                                int i_result = 0;
                                // Pass 0 queries today and pass 1 queries yesterday. Each pass
                                // copies its rows from the probe right after its own query.
                                for (int i_twodayResult = 0; i_twodayResult < 2; i_twodayResult++) {
                                    if (i_twodayResult == 0) {
                                        // A result below 1 (no rows or an error code) leaves the
                                        // old list in place for now.
                                        worklistDownLoadResultNum = DeviceConnActivity.uniqueProbe.sendFINDRequest(queryCondition);
                                        if (worklistDownLoadResultNum >= 1) {
                                            ClearWorklistPatientMemberList();     //先清除舊表
                                            for (i = 0; i < worklistDownLoadResultNum; i++) {
                                                AddWorklistDataToWorklistPatientMemberList(i, i);
                                            }
                                            // Remembers today's row count so yesterday's rows are
                                            // appended after it.
                                            i_result = worklistDownLoadResultNum;
                                        }
                                    } else if (i_twodayResult == 1) {
                                        // Only the start date slot changes; every other condition
                                        // stays as in today's query.
                                        queryCondition[4] = GetYesterdayDate();
                                        worklistDownLoadResultNum = DeviceConnActivity.uniqueProbe.sendFINDRequest(queryCondition);
                                        if (worklistDownLoadResultNum >= 1) {
                                            // The old list is cleared here only if today returned
                                            // nothing, so today's rows are kept.
                                            if (i_result == 0) {
                                                ClearWorklistPatientMemberList();  //先清除舊表
                                            }
                                            for (i = 0; i < worklistDownLoadResultNum; i++) {
                                                // Yesterday's rows go after today's, but each keeps
                                                // its own query index as id. With 3 rows today and 2
                                                // yesterday, the list holds positions 0 to 4 with
                                                // ids 0, 1, 2, 0, 1.
                                                AddWorklistDataToWorklistPatientMemberList(i + i_result, i);
                                            }
                                            // The toast count is the sum: in the example above 2 +
                                            // 3 = 5.
                                            worklistDownLoadResultNumTotal = worklistDownLoadResultNum + i_result;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mMemberAdapter.refreshView(cWorklistPatientMemberList);
                                                    setProgressDlgVisibility(false);
                                                    String tmpInt = Integer.toString(worklistDownLoadResultNumTotal);
                                                    showToast(getString(R.string.scu_get_worklist_data_success1) + " " + tmpInt + " " + getString(R.string.scu_get_worklist_data_success2), Toast.LENGTH_SHORT);
                                                }
                                            });
                                        } else {
                                            // Yesterday failed but today had rows, so today's
                                            // count is reported as a success.
                                            if (i_result > 0) {
                                                worklistDownLoadResultNumTotal = i_result;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mMemberAdapter.refreshView(cWorklistPatientMemberList);
                                                        setProgressDlgVisibility(false);
                                                        String tmpInt = Integer.toString(worklistDownLoadResultNumTotal);
                                                        showToast(getString(R.string.scu_get_worklist_data_success1) + " " + tmpInt + " " + getString(R.string.scu_get_worklist_data_success2), Toast.LENGTH_SHORT);
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setProgressDlgVisibility(false);
                                                        if (worklistDownLoadResultNum == -7) { // NO_PATIENT_INFO_FOUND
                                                            showToast(getString(R.string.scu_get_worklist_data_fail) + "(" + worklistDownLoadResultNum + " NO_PATIENT_INFO_FOUND)", Toast.LENGTH_SHORT);
                                                        } else {
                                                            showToast(getString(R.string.scu_get_worklist_data_fail) + "(" + worklistDownLoadResultNum + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                                        }

                                                    }
                                                });
                                            }
                                        }


                                    }
                                }


                                // The two-day path ends here so the single query below is not also
                                // sent.
                                return;
                            }
                        }

                        // Single query: the general path, also used in fast mode when the start
                        // date is not today.
                        worklistDownLoadResultNum = DeviceConnActivity.uniqueProbe.sendFINDRequest(queryCondition);
                        if (worklistDownLoadResultNum >= 1) {
                            // Effectively final copy for the loop; the toast reads the field again
                            // on the UI thread.
                            final int finalWorklistDownLoadResultNum = worklistDownLoadResultNum;
                            ClearWorklistPatientMemberList();     //先清除舊表
                            for (i = 0; i < finalWorklistDownLoadResultNum; i++) {
                                AddWorklistDataToWorklistPatientMemberList(i, i);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMemberAdapter.refreshView(cWorklistPatientMemberList);
                                    setProgressDlgVisibility(false);
                                    // On success the count shown is the number of rows just
                                    // copied.
                                    String tmpInt = Integer.toString(worklistDownLoadResultNum);
                                    showToast(getString(R.string.scu_get_worklist_data_success1) + " " + tmpInt + " " + getString(R.string.scu_get_worklist_data_success2), Toast.LENGTH_SHORT);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                    if (worklistDownLoadResultNum == -7) { // NO_PATIENT_INFO_FOUND
                                        showToast(getString(R.string.scu_get_worklist_data_fail) + "(" + worklistDownLoadResultNum + " NO_PATIENT_INFO_FOUND)", Toast.LENGTH_SHORT);
                                    } else {
                                        showToast(getString(R.string.scu_get_worklist_data_fail) + "(" + worklistDownLoadResultNum + DeviceConnActivity.uniqueProbe.getDicomSCULastError() + ")", Toast.LENGTH_SHORT);
                                    }

                                }
                            });
                        }

                    }
                }.start();

            }
        }, 10);
    }

    /**
     * Shows or hides the shared progress dialog on the UI thread. Each call hands the change to a
     * new thread that posts it back, so it takes effect only after the current UI-thread work
     * finishes.
     */
    private void setProgressDlgVisibility(final boolean show) {
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A hide request with no dialog does nothing; only a show creates one.
                        if (progressDialog == null) {
                            if (show == false) {
                                return;
                            }
                            progressDialog = new Dialog(WorklistActivity.this, R.style.CustomProgressDialog);
                            progressDialog.setContentView(R.layout.progress_dialog);
                            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                            progressDialog.setCancelable(false);
                        }
                        if (show) {
                            progressDialog.show();
                        } else {
                            // Dropping the reference after dismiss means the next show builds a
                            // new dialog.
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Dismisses right away on the calling thread, unlike setProgressDlgVisibility; used on exit,
     * where a posted hide could run too late.
     */
    private void dissmissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Copies checked, non-empty fields into queryCondition. An unchecked field is cleared and its
     * slot set to an empty string. A checked but empty field leaves its slot holding whatever an
     * earlier query put there.
     */
    private void getCheckedBoxContentforQuery() {
        // Slot order must match the order sendFINDRequest expects, as listed on queryCondition.
        if (cbPatientID.isChecked()) {
            if (edtPatientID.length() != 0) {
                queryCondition[0] = edtPatientID.getText().toString();
            }
        } else {
            edtPatientID.setText("");
            queryCondition[0] = "";
        }
        if (cbPatientName.isChecked()) {
            if (edtPatientName.length() != 0) {
                queryCondition[1] = edtPatientName.getText().toString();
            }
        } else {
            edtPatientName.setText("");
            queryCondition[1] = "";
        }
        if (cbPatientBirthDate.isChecked()) {
            if (edtPatientBirthDate.length() != 0) {
                queryCondition[2] = edtPatientBirthDate.getText().toString();
            }
        } else {
            edtPatientBirthDate.setText("");
            queryCondition[2] = "";
        }
        if (cbAccessionNumber.isChecked()) {
            if (edtAccessionNumber.length() != 0) {
                queryCondition[3] = edtAccessionNumber.getText().toString();
            }
        } else {
            edtAccessionNumber.setText("");
            queryCondition[3] = "";
        }
        if (cbStartDate.isChecked()) {
            if (edtStartDate.length() != 0) {
                queryCondition[4] = edtStartDate.getText().toString();
            }
        } else {
            edtStartDate.setText("");
            queryCondition[4] = "";
        }
        if (cbEndDate.isChecked()) {
            if (edtEndDate.length() != 0) {
                queryCondition[5] = edtEndDate.getText().toString();
            }
        } else {
            edtEndDate.setText("");
            queryCondition[5] = "";
        }
        // With modality checked the remembered value is used ("US" after a normal search), so this
        // depends on UpdateSearchLastData having run first; in fast mode that step is skipped and
        // the older stored value is used.
        if (cbModality.isChecked()) {
            queryCondition[6] = PrefrenceData.getInstance().getSearchModalityLast();
        } else {
            queryCondition[6] = "";
        }

    }

    /**
     * List adapter for worklist rows. It starts on the activity's own list and switches to a
     * private copy on each refreshView.
     */
    private class MemberAdapter extends BaseAdapter {

        Context context;
        List<WorklistPatientMemberList> memberList;

        /**
         * Keeps the list object it is given, so until refreshView is called, changes to that list
         * show after notifyDataSetChanged.
         */
        MemberAdapter(Context context, List<WorklistPatientMemberList> memberList) {
            this.context = context;
            this.memberList = memberList;
        }

        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public Object getItem(int position) {
            return memberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's index within its query result, so rows from the two-day query
            // can share ids.
            return memberList.get(position).getId();
        }

        /**
         * Fills a row view and chooses the description layout and name width for the current
         * orientation and device size.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            WorklistPatientMemberList cWorklistPatientMemberList;
            // Recycled views keep old text, so every field below is set on both branches.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_worklist_list, parent, false);
            }
            cWorklistPatientMemberList = memberList.get(position);


            TextView cTxv;

            cTxv = (TextView) convertView.findViewById(R.id.txvWrklistName);
            if (cWorklistPatientMemberList.getPatientName().length() > 0) {
                cTxv.setText(cWorklistPatientMemberList.getPatientName());
            } else {
                cTxv.setText("");
            }

            cTxv = (TextView) convertView.findViewById(R.id.txvWrklistStartDate);
            // A value of "0" is shown as blank for start date, patient ID, birth date, accession
            // number and start time; name and description are blank only when empty.
            if (!(cWorklistPatientMemberList.getScheduledProcedureStepStartDate().equals("0"))) {
                cTxv.setText(cWorklistPatientMemberList.getScheduledProcedureStepStartDate());
            } else {
                cTxv.setText("");
            }

            cTxv = (TextView) convertView.findViewById(R.id.edtPatientIDTitle);
            if (!(cWorklistPatientMemberList.getPatientID().equals("0"))) {
                cTxv.setText(cWorklistPatientMemberList.getPatientID());
            } else {
                cTxv.setText("");
            }

            cTxv = (TextView) convertView.findViewById(R.id.edtDOBTitle);
            if (!(cWorklistPatientMemberList.getPatientBirthDate().equals("0"))) {
                cTxv.setText(cWorklistPatientMemberList.getPatientBirthDate());
            } else {
                cTxv.setText("");
            }

            cTxv = (TextView) convertView.findViewById(R.id.edtAccessionNumberTitle);
            if (!(cWorklistPatientMemberList.getAccessionNumber().equals("0"))) {
                cTxv.setText(cWorklistPatientMemberList.getAccessionNumber());
            } else {
                cTxv.setText("");
            }

            cTxv = (TextView) convertView.findViewById(R.id.edtStartTimeTitle);
            if (!(cWorklistPatientMemberList.getScheduledProcedureStepStartTime().equals("0"))) {
                cTxv.setText(cWorklistPatientMemberList.getScheduledProcedureStepStartTime());
            } else {
                cTxv.setText("");
            }

            cTxv = (TextView) convertView.findViewById(R.id.edtSPSDescriptionTitle);
            LinearLayout ltyDescription = (LinearLayout) convertView.findViewById(R.id.ltySPSDescriptionTitle);
            TextView cDescriptionPortrait = (TextView) convertView.findViewById(R.id.edtSPSDescriptionTitlePortrait);
            LinearLayout ltyDescriptionPortrait = (LinearLayout) convertView.findViewById(R.id.ltySPSDescriptionTitlePortrait);

            // With more-info off, the landscape description keeps its space (INVISIBLE) while the
            // portrait one takes none (GONE).
            if (Probe.sysWorklistMoreInfo) {
                ltyDescription.setVisibility(View.VISIBLE);
                ltyDescriptionPortrait.setVisibility(View.VISIBLE);
            } else {
                ltyDescription.setVisibility(View.INVISIBLE);
                ltyDescriptionPortrait.setVisibility(View.GONE);
            }
            if (cWorklistPatientMemberList.getScheduledProcedureStepDescription().length() > 0) {
                cTxv.setText(cWorklistPatientMemberList.getScheduledProcedureStepDescription());
                cDescriptionPortrait.setText(cWorklistPatientMemberList.getScheduledProcedureStepDescription());
            } else {
                cTxv.setText("");
                cDescriptionPortrait.setText("");
            }

            //在橫式顯示
            LinearLayout ltyLandscape = (LinearLayout) convertView.findViewById(R.id.ltySPSDescription);
            LinearLayout ltyPortrait = (LinearLayout) convertView.findViewById(R.id.ltySPSDescriptionPortrait);
            // Orientation is read on every bind, so onConfigurationChanged only has to call
            // notifyDataSetChanged for rows to switch layout.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ltyLandscape.setVisibility(View.VISIBLE);
                ltyPortrait.setVisibility(View.GONE);
                cTxv = (TextView) convertView.findViewById(R.id.txvWrklistName);
                cTxv.setMaxWidth(dpToPx(450));
            } else {
                ltyLandscape.setVisibility(View.GONE);
                ltyPortrait.setVisibility(View.VISIBLE);
                // Tablets keep the 450 dp name width in portrait; other devices are limited to 200
                // dp.
                if (AppHelper.isPad(context)) {
                    cTxv = (TextView) convertView.findViewById(R.id.txvWrklistName);
                    cTxv.setMaxWidth(dpToPx(450));
                } else {
                    cTxv = (TextView) convertView.findViewById(R.id.txvWrklistName);
                    cTxv.setMaxWidth(dpToPx(200));
                }
            }

            return convertView;
        }

        /**
         * Copies the given list, so later changes to the source (clear and add during a download)
         * do not show until the next refresh.
         */
        public void refreshView(List<WorklistPatientMemberList> search_memberList) {
            memberList = new ArrayList<WorklistPatientMemberList>(search_memberList); //建立數值拷貝
            notifyDataSetChanged();
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates; at density 2.0, 450 dp gives
     * 900 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density);
    }

    /**
     * Returns an empty list; rows come later from a download or from the saved list.
     */
    private List<WorklistPatientMemberList> initWorklistPatientMemberList() {
        List<WorklistPatientMemberList> data = new ArrayList<WorklistPatientMemberList>();


        return data;
    }

    /**
     * Appends one empty row and fills it from the probe's result row worklistDataIndex.
     * index_cWorklistPatientMemberList must equal the list size before the add, since get() looks
     * up the row just appended by that index.
     */
    private void AddWorklistDataToWorklistPatientMemberList(int index_cWorklistPatientMemberList, int worklistDataIndex) {
        cWorklistPatientMemberList.add(new WorklistPatientMemberList(0, "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", ""));
        // The id stored is the probe's row index, not the list position.
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setId(worklistDataIndex);
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setPatientID(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientID, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setPatientSex(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientSex, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setPatientName(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientName, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setPatientBirthDate(DeviceConnActivity.uniqueProbe.getWorkList(ID_PatientBirthDate, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setScheduledPerformingPhysicianName(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledPerformingPhysicianName, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setReferringPhysicianName(DeviceConnActivity.uniqueProbe.getWorkList(ID_ReferringPhysicianName, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setReferringRecord(DeviceConnActivity.uniqueProbe.getWorkList(ID_ReferringRecord, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setAccessionNumber(DeviceConnActivity.uniqueProbe.getWorkList(ID_AccessionNumber, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setIndication(DeviceConnActivity.uniqueProbe.getWorkList(ID_Indication, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setStudyDescription(DeviceConnActivity.uniqueProbe.getWorkList(ID_StudyDescription, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setScheduledStationName(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledStationName, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setScheduledProcedureStepStartDate(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepStartDate, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setScheduledProcedureStepEndDate(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepEndDate, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setScheduledProcedureStepStartTime(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepStartTime, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setScheduledProcedureStepEndTime(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepEndTime, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setStudyInstanceUID(DeviceConnActivity.uniqueProbe.getWorkList(ID_StudyInstanceUID, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setStudyID(DeviceConnActivity.uniqueProbe.getWorkList(ID_StudyID, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setSpecificCharacterSet(DeviceConnActivity.uniqueProbe.getWorkList(ID_SpecificCharacterSet, worklistDataIndex));
        cWorklistPatientMemberList.get(index_cWorklistPatientMemberList).setScheduledProcedureStepDescription(DeviceConnActivity.uniqueProbe.getWorkList(ID_ScheduledProcedureStepDescription, worklistDataIndex));
    }

    /**
     * Empties the activity's list only; the adapter shows its old rows until refreshView or
     * notifyDataSetChanged.
     */
    private void ClearWorklistPatientMemberList() {
        cWorklistPatientMemberList.clear();
    }

    /**
     * Saves every row of the full list, field by field, under the twenty keys that
     * InitAddLastWorklistDataToWorklistPatientMemberList reads back. All keys are cleared first so
     * a shorter list leaves no old rows behind.
     */
    private void SaveDownloadedWorkListMember() {
        int idForMember = cWorklistPatientMemberList.size();
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_sex");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_birth_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_performing_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_record");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("accession_number");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("indication");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_description");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_station_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_instance_uid");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("specific_character_set");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_description");
        // An empty list leaves every key cleared, which the restore step treats as nothing saved.
        if (idForMember > 0) {
            for (int i = 0; i < idForMember; i++) {
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(Integer.toString(cWorklistPatientMemberList.get(i).getId()), "id");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientID(), "patient_id");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientSex(), "patient_sex");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientName(), "patient_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getPatientBirthDate(), "patient_birth_date");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledPerformingPhysicianName(), "scheduled_performing_physician_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getReferringPhysicianName(), "referring_physician_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getReferringRecord(), "referring_record");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getAccessionNumber(), "accession_number");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getIndication(), "indication");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getStudyDescription(), "study_description");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledStationName(), "scheduled_station_name");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepStartDate(), "scheduled_procedure_step_start_date");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepEndDate(), "scheduled_procedure_step_end_date");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepStartTime(), "scheduled_procedure_step_start_time");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepEndTime(), "scheduled_procedure_step_end_time");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getStudyInstanceUID(), "study_instance_uid");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getStudyID(), "study_id");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getSpecificCharacterSet(), "specific_character_set");
                PrefrenceData.getInstance().saveWorklistdownloadedMemberFeature(cWorklistPatientMemberList.get(i).getScheduledProcedureStepDescription(), "scheduled_procedure_step_description");

            }
        }
    }

    /**
     * Returns the array unchanged when its length matches the row count. Otherwise it returns a
     * new array of that length filled with single spaces, which the restore turns into empty
     * strings. For 4 rows and 3 saved descriptions, all 4 descriptions come back empty.
     */
    private String[] CheckInitWorklistPatientMemberList(int workListIndex, String[] compareArrayCheck) {
        if (compareArrayCheck.length != workListIndex) {
            String[] checkedWorkListResult = new String[workListIndex];

            Arrays.fill(checkedWorkListResult, " ");
            return checkedWorkListResult;
        } else {
            return compareArrayCheck;
        }
    }

    /**
     * Rebuilds the list saved on the last exit and refreshes the adapter, which still shares the
     * list at this point.
     */
    private void InitAddLastWorklistDataToWorklistPatientMemberList() {
        // An empty id entry or a single space means nothing was saved.
        if ((PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("id").length() <= 0) || (PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("id").equals(" "))) {
            return;
        } else {

            // Each stored field is split on ",,"; the row count comes from the id array, and the
            // other arrays are read by the same index.
            final String[] cWorklist_id = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("id").split(",,");
            final String[] cWorklist_patient_id = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_id").split(",,");
            final String[] cWorklist_patient_sex = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_sex").split(",,");
            final String[] cWorklist_patient_name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_name").split(",,");
            final String[] cWorklist_patient_birth_date = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("patient_birth_date").split(",,");
            final String[] cWorklist_scheduled_performing_physician_name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_performing_physician_name").split(",,");
            final String[] cWorklist_referring_physician_name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("referring_physician_name").split(",,");
            final String[] cWorklist_referring_record = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("referring_record").split(",,");
            final String[] cWorklist_accession_number = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("accession_number").split(",,");
            final String[] cWorklist_indication = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("indication").split(",,");
            final String[] cWorklist_study_description = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("study_description").split(",,");
            final String[] cWorklist_scheduled_station_name = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_station_name").split(",,");
            final String[] cWorklist_scheduled_procedure_step_start_date = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_start_date").split(",,");
            final String[] cWorklist_scheduled_procedure_step_end_date = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_end_date").split(",,");
            final String[] cWorklist_scheduled_procedure_step_start_time = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_start_time").split(",,");
            final String[] cWorklist_scheduled_procedure_step_end_time = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_end_time").split(",,");
            final String[] cWorklist_study_instance_uid = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("study_instance_uid").split(",,");
            final String[] cWorklist_study_id = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("study_id").split(",,");
            final String[] cWorklist_specific_character_set = PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("specific_character_set").split(",,");
            // Only the description array is length-checked, so a mismatch there blanks the
            // descriptions instead of misreading rows.
            final String[] cWorklist_scheduled_procedure_step_description = CheckInitWorklistPatientMemberList(cWorklist_id.length, PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_description").split(",,"));

            Log.d("2021xxxx0", PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("indication"));
            for (int tmp = 0; tmp < cWorklist_indication.length; tmp++)
            {
                Log.d("2023xxxx0", "i:" +tmp + ", INDICATION "+cWorklist_indication[tmp]);
            }
            Log.d("2021xxxx0", PrefrenceData.getInstance().getWorklistdownloadedMemberFeature("scheduled_procedure_step_description"));
            for (int tmp = 0; tmp < cWorklist_scheduled_procedure_step_description.length; tmp++)
            {
                Log.d("2023xxxx0", "i:" +tmp +", SCHEDULED_PROCEDURE_STEP_DESCRIPTION "+cWorklist_scheduled_procedure_step_description[tmp]);
            }
            // Clearing first means restoring twice does not duplicate rows.
            int memberAddNum = cWorklist_id.length;
            ClearWorklistPatientMemberList();     //先清除舊表
            if (memberAddNum > 0) {
                for (int i = 0; i < memberAddNum; i++) {
                    cWorklistPatientMemberList.add(new WorklistPatientMemberList(0, "",
                            "", "", "", "", "",
                            "", "", "", "", "",
                            "", "", "", "", "",
                            "", "", ""));

                    // Integer.valueOf throws NumberFormatException if a saved id is not a decimal
                    // integer.
                    cWorklistPatientMemberList.get(i).setId(Integer.valueOf(cWorklist_id[i]));
                    // A single space marks a field that was empty when saved and is read back as
                    // an empty string.
                    cWorklistPatientMemberList.get(i).setPatientID((cWorklist_patient_id[i].equals(" ")) ? "" : cWorklist_patient_id[i]);
                    cWorklistPatientMemberList.get(i).setPatientSex((cWorklist_patient_sex[i].equals(" ")) ? "" : cWorklist_patient_sex[i]);
                    cWorklistPatientMemberList.get(i).setPatientName((cWorklist_patient_name[i].equals(" ")) ? "" : cWorklist_patient_name[i]);
                    cWorklistPatientMemberList.get(i).setPatientBirthDate((cWorklist_patient_birth_date[i].equals(" ")) ? "" : cWorklist_patient_birth_date[i]);
                    cWorklistPatientMemberList.get(i).setScheduledPerformingPhysicianName((cWorklist_scheduled_performing_physician_name[i].equals(" ")) ? "" : cWorklist_scheduled_performing_physician_name[i]);
                    cWorklistPatientMemberList.get(i).setReferringPhysicianName((cWorklist_referring_physician_name[i].equals(" ")) ? "" : cWorklist_referring_physician_name[i]);
                    cWorklistPatientMemberList.get(i).setReferringRecord((cWorklist_referring_record[i].equals(" ")) ? "" : cWorklist_referring_record[i]);
                    cWorklistPatientMemberList.get(i).setAccessionNumber((cWorklist_accession_number[i].equals(" ")) ? "" : cWorklist_accession_number[i]);
                    cWorklistPatientMemberList.get(i).setIndication((cWorklist_indication[i].equals(" ")) ? "" : cWorklist_indication[i]);
                    cWorklistPatientMemberList.get(i).setStudyDescription((cWorklist_study_description[i].equals(" ")) ? "" : cWorklist_study_description[i]);
                    cWorklistPatientMemberList.get(i).setScheduledStationName((cWorklist_scheduled_station_name[i].equals(" ")) ? "" : cWorklist_scheduled_station_name[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepStartDate((cWorklist_scheduled_procedure_step_start_date[i].equals(" ")) ? "" : cWorklist_scheduled_procedure_step_start_date[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepEndDate((cWorklist_scheduled_procedure_step_end_date[i].equals(" ")) ? "" : cWorklist_scheduled_procedure_step_end_date[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepStartTime((cWorklist_scheduled_procedure_step_start_time[i].equals(" ")) ? "" : cWorklist_scheduled_procedure_step_start_time[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepEndTime((cWorklist_scheduled_procedure_step_end_time[i].equals(" ")) ? "" : cWorklist_scheduled_procedure_step_end_time[i]);
                    cWorklistPatientMemberList.get(i).setStudyInstanceUID((cWorklist_study_instance_uid[i].equals(" ")) ? "" : cWorklist_study_instance_uid[i]);
                    cWorklistPatientMemberList.get(i).setStudyID((cWorklist_study_id[i].equals(" ")) ? "" : cWorklist_study_id[i]);
                    cWorklistPatientMemberList.get(i).setSpecificCharacterSet((cWorklist_specific_character_set[i].equals(" ")) ? "" : cWorklist_specific_character_set[i]);
                    cWorklistPatientMemberList.get(i).setScheduledProcedureStepDescription((cWorklist_scheduled_procedure_step_description[i].equals(" ")) ? "" : cWorklist_scheduled_procedure_step_description[i]);
                }
                // Works because the adapter still holds this same list object; no refreshView has
                // been called yet at this point in onCreate.
                mMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears all twenty saved-list keys, the same set SaveDownloadedWorkListMember writes.
     */
    private void CleanLastWorklistDataToWorklistPatientMemberList() {
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_sex");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("patient_birth_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_performing_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_physician_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("referring_record");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("accession_number");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("indication");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_description");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_station_name");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_date");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_start_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_end_time");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_instance_uid");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("study_id");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("specific_character_set");
        PrefrenceData.getInstance().cleanWorklistdownloadedMemberFeature("scheduled_procedure_step_description");
    }

    /**
     * Replaces the single-row "last" keys with the tapped row, one key per field, plus the id as
     * text.
     */
    private void SaveLastWorklistPatientMember(WorklistPatientMemberList worklistPatientMember) {
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("id_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_id_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_sex_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("patient_birth_date_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_performing_physician_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("referring_physician_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("referring_record_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("accession_number_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("indication_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("study_description_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_station_name_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_start_date_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_end_date_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_start_time_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_end_time_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("study_instance_uid_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("study_id_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("specific_character_set_last");
        PrefrenceData.getInstance().cleanLastWorklistdownloadedMember("scheduled_procedure_step_description_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(Integer.toString(worklistPatientMember.getId()), "id_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getPatientID(), "patient_id_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getPatientSex(), "patient_sex_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getPatientName(), "patient_name_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getPatientBirthDate(), "patient_birth_date_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getScheduledPerformingPhysicianName(), "scheduled_performing_physician_name_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getReferringPhysicianName(), "referring_physician_name_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getReferringRecord(), "referring_record_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getAccessionNumber(), "accession_number_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getIndication(), "indication_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getStudyDescription(), "study_description_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getScheduledStationName(), "scheduled_station_name_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getScheduledProcedureStepStartDate(), "scheduled_procedure_step_start_date_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getScheduledProcedureStepEndDate(), "scheduled_procedure_step_end_date_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getScheduledProcedureStepStartTime(), "scheduled_procedure_step_start_time_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getScheduledProcedureStepEndTime(), "scheduled_procedure_step_end_time_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getStudyInstanceUID(), "study_instance_uid_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getStudyID(), "study_id_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getSpecificCharacterSet(), "specific_character_set_last");
        PrefrenceData.getInstance().saveLastWorklistdownloadedMember(worklistPatientMember.getScheduledProcedureStepDescription(), "scheduled_procedure_step_description_last");
    }

    /**
     * Starts a scan with the launcher registered in onCreate; the result arrives in
     * onQRScanResult.
     */
    void qrScan() {
        QRScannerUtil.initiateBarCodeScan(QRScannerLauncher);
    }

    /**
     * Writes the scanned text into every checked field; the barcode button allows only one to be
     * checked. In fast mode, unless a scan was cancelled, it then downloads and closes the form.
     */
    @Override
    public void onQRScanResult(String qrResult) {
        // A null result is treated as a cancelled scan.
        if (qrResult != null) {
            if (cbPatientID.isChecked()) {
                edtPatientID.setText(qrResult);
            }
            if (cbPatientName.isChecked()) {
                edtPatientName.setText(qrResult);
            }
            if (cbPatientBirthDate.isChecked()) {
                edtPatientBirthDate.setText(qrResult);
            }
            if (cbAccessionNumber.isChecked()) {
                edtAccessionNumber.setText(qrResult);
            }
            if (cbStartDate.isChecked()) {
                edtStartDate.setText(qrResult);
            }
            if (cbEndDate.isChecked()) {
                edtEndDate.setText(qrResult);
            }
            // Fast mode downloads right after a scan without UpdateSearchLastData, so the
            // remembered form values stay as they were.
            if (toggleFastDICOM && !qrCodeBack) {
                DownloadWorklist();
                if (alert_dialog_search != null) {
                    alert_dialog_search.dismiss();
                }
            }
        } else {
            Log.d("LesonoDEBUG", "result == null");
            // Blocks the automatic fast download until the form's download or cancel button clears
            // the flag.
            qrCodeBack = true;
        }
    }

    /**
     * Has Utils store the current time, reads back the stored date string and slices it the same
     * way as GetYesterdayDate. DownloadWorklist compares the start date field with this value, so
     * both must use the same layout.
     */
    private String GetCurrentDate() {
        Utils.saveImageTimeDate(System.currentTimeMillis());
        String Date = PrefrenceData.getInstance().getNewDate();
        // substring(6) takes the year part, substring(0, 2) the month and substring(3, 5) the day,
        // so MM/dd/yyyy becomes yyyyMMdd.
        return Date.substring(6) + Date.substring(0, 2) + Date.substring(3, 5);
    }

    /**
     * Formats the time one day ago as MM/dd/yyyy in English and rearranges it to yyyyMMdd,
     * matching GetCurrentDate.
     */
    private String GetYesterdayDate() {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before being
        // subtracted from the long time.
        long yesterday_timestamp = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
        Date yesterday = new Date(yesterday_timestamp);
        String Date = (new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)).format(yesterday);
        return Date.substring(6) + Date.substring(0, 2) + Date.substring(3, 5);
    }

    /**
     * Central toast helper so every message uses this activity as context.
     */
    private void showToast(String msg, final int toast_mode) {
        CommonUtils.showToast(WorklistActivity.this, msg, toast_mode);
    }

    /**
     * The system back key takes the same exit path as the header back button, so the list is saved
     * and the SCU closed.
     */
    @Override
    public void onBackPressed() {
        DicomWorklistBack.performClick();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-binds visible rows so getView picks the description layout and name width for the new
        // orientation.
        mMemberAdapter.notifyDataSetChanged();

    }
}
