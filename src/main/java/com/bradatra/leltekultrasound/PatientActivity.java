/*
 * Collects and edits the patient and study fields for an exam. On its first start it loads them
 * from the PatientInfo store, and it writes them back when the user saves. Values can also come
 * from intent extras, from the last downloaded worklist entry kept in PrefrenceData, or from a
 * barcode or QR scan; a scan result is stored by the scanner callback and applied in onStart after
 * a one-second delay. Each edit box validates itself when it loses focus, and saving is refused
 * while any error label is visible. Leaving the screen either finishes it or restarts
 * DeviceConnActivity in a fresh task, depending on how it was opened and which Wi-Fi network was
 * connected at creation.
 */
package com.bradatra.leltekultrasound;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanOptions;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.QRScannerUtil;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the toolbar icons and worklist controls, and as the QR scan
 * result listener registered in onCreate.
 */
public class PatientActivity extends BaseActivity implements View.OnClickListener, QRScannerUtil.QRScanResultListener
{
    private ImageView imgBack, imgSave, imgImportInfo, imgBirthday, imgDetailedForm;
    private LinearLayout lytMrn, lytLastName, lytMiddleName, lytFirstName, lytAccession_no, lytPerform;
    private ImageView DicomWorklistDownload;
    private TextView txvWorklistDownload;
    private EditText edtMrn, edtFirstName,edtLastName, edtMiddleName,edtPerformBy, edtBirthday;
    private EditText edtReferringPhysician,edtReferringRecord,edtAccession_no,edtStationName,edtInstitutionName;
    private EditText edtIndication,edtStudyDescription,edtScheduledStationName;
    private TextView txvMrn, txvFirstName,txvLastName, txvMiddleName,txvAccession_no;
    private TextView txvPerform, txvReferringPhysician, txvReferringRecord, txvStationName;
    private TextView txvInstitutionName,txvIndication, txvStudyDescription,txvScheduledStationName,txvDetailedForm;
    private LinearLayout cbDetailedForm,mReferringPhysician,mReferringRecording,mStationName,mIndication,mAccessionNumber;
    private LinearLayout mStudyDescription,lytScheduledStationName,lytReferringPhysician,lytReferringRecord;
    private LinearLayout lytStationName,lytInstitutionName,lytIndication,lytStudyDescription;
    private RadioButton radLastWrklistData,radNewWrklistData;
    private RadioButton radioMale, radioFemale, radioOther;
    private RadioGroup genderRadioGroup;
    private TextView txvMrnErr, txvLastNameErr, txvFirstNameErr, txvMiddleNameErr, txvPerformErr, txvReferringPhysicianErr, txvReferringRecordErr, txvAccession_noErr, txvIndicationErr, txvStudyDescriptionErr, txvScheduledStationNameErr, txvStationNameErr, txvInstitutionNameErr;
    private Toast mToast = null;
    /**
     * Toggled by the more/less row. It is true while the referring physician, referring record,
     * station and indication rows are shown, and it starts false, so the form opens collapsed.
     */
    private boolean isDetailedForm = false;
    /**
     * Sent to WorklistActivity as the "NewWrklistdata" extra. The FAST_DICOM path sets it to true;
     * otherwise the radio button chosen in the source dialog sets it.
     */
    boolean isNewWrklistdata = false;
    /**
     * Built lazily by setProgressDlgVisibility and set back to null on every dismiss there, so a
     * non-null value means a dialog has been built and not yet dismissed.
     */
    private Dialog progressDialog = null;
    /**
     * Created while the activity is built, so its posted runnables run on the UI thread. It is
     * used for the delayed QR apply and for the wait after a Wi-Fi disconnect.
     */
    private Handler mHandler = new Handler();
    private ImageView imgBarcodeMRN, imgBarcodeAccessionNumber;
    /**
     * Read from the "Download_Worklist" extra. It only decides whether the worklist download icon
     * is visible.
     */
    private boolean bDownload_Worklist_Show = false;
    /**
     * SSID captured in onCreate, but only when the connected network's name contains one of the
     * four configured device SSID names; otherwise it stays empty. Leaving the screen uses it to
     * ask DeviceConnActivity to reconnect to that network.
     */
    private String Re_SSID = "";
    /**
     * Set to true just before it is sent as "Force_Connect_SSID", and only on the path where a
     * device SSID was captured.
     */
    private boolean bForce_Connect_SSID = false;
    private boolean bFrom_MainActivity2 = false;
    /**
     * Row id of the record being re-edited. It replaces the current patient id, both when loading
     * and when saving, only while bFrom_ReEdit is true.
     */
    private long reedit_patient_id = 0;
    private boolean bFrom_ReEdit = false;

    /**
     * The curr* strings hold the identity stored in the record and the new* strings hold the
     * edited identity. savePatientInfo compares the two sets to decide whether stored file paths
     * must be renamed.
     */
    private String currFirstName = "";
    private String newFirstName = "";
    private String currMiddleName = "";
    private String newMiddleName = "";
    private String currLastName = "";
    private String newLastName = "";
    private String currMrn = "";
    private String newMrn = "";
    /**
     * Records which scan was started, as one of the constants below. While it is not NONE, the
     * first load in onStart leaves the MRN and accession boxes untouched and then resets it.
     */
    private int edtBarCodeNum = 0;
    private final int MRN = 1;
    private final int ACCESSION_NUM = 2;
    private final int ALL_PATIENT_INFO = 3;
    private final int NONE = 0;

    /**
     * Comma-split copies of the record's four stored path lists. They are filled only when files
     * exist and the patient's identity has changed.
     */
    private ArrayList<String> currPathList;
    private ArrayList<String> currPwInfoList;
    private ArrayList<String> currReviewReEditImageList;
    private ArrayList<String> currReviewReEditInfoList;

    private ActivityResultLauncher<ScanOptions> QRScannerLauncher;
    /**
     * Scan target waiting for a result. -2 means no scan is pending; qrScan sets it to MRN,
     * ACCESSION_NUM or ALL_PATIENT_INFO, and onStart resets it to -2 after applying the result.
     */
    private int qrScanResult_target = -2;
    /**
     * Raw scanner text. It is cleared when a scan starts and set by onQRScanResult, so a scan that
     * returns nothing leaves it empty and setQrResult ignores it.
     */
    private String qrScanResult_str = "";

    private SharedPreferences prefs;
    /**
     * Has no edit box. It is carried unchanged from the loaded record or from the worklist into
     * the saved record.
     */
    private String scheduledProcedureStepDescription = "";

    /**
     * Read from the "Receive_PatientInfo" extra. While it is true, the "patientID" extra overrides
     * the MRN once in onStart, and the flag is then cleared.
     */
    private boolean bReceive_PatientInfo = false;
    private String receiveMRN = "";
    private String receiveName = "";
    private String receiveGender = "";
    private String receiveBirthday = "";
    /**
     * A new dialog is built on every birthday click, and the latest one is kept here.
     */
    DatePickerDialog datepicker;

    private AdapterView.OnItemSelectedListener spnRegionOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            parent.getSelectedItem().toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    TextWatcher mMrnWatcher = new TextWatcher() {
        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!temp.toString().replaceAll("\\s", "").isEmpty())
                txvMrnErr.setVisibility(View.GONE);
            else
                txvMrnErr.setVisibility(View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    TextWatcher mLastNameWatcher = new TextWatcher() {
        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!temp.toString().replaceAll("\\s", "").isEmpty())
                txvLastNameErr.setVisibility(View.GONE);
            else
                txvLastNameErr.setVisibility(View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);

        // With no extras at all, every flag falls back to false and the re-edit id to 0.
        // getBoolean and getLong also return false or 0 for keys missing from a bundle that is
        // present.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bDownload_Worklist_Show = bundle.getBoolean("Download_Worklist");
            bFrom_MainActivity2 = bundle.getBoolean("From_MainActivity2");
            reedit_patient_id = bundle.getLong("REEDIT_PATIENT_ID");
            bFrom_ReEdit = bundle.getBoolean("FROM_RE_EDIT");
            bReceive_PatientInfo = bundle.getBoolean("Receive_PatientInfo", false);
            // The MRN extra is read only when the receive flag is set; otherwise receiveMRN stays
            // empty.
            if (bReceive_PatientInfo)
                receiveMRN = bundle.getString("patientID", "");
        } else {
            bDownload_Worklist_Show = false;
            bFrom_MainActivity2 = false;
            bFrom_ReEdit = false;
            reedit_patient_id = 0;
            bReceive_PatientInfo = false;
        }
        Log.d(getString(R.string.log_tag),"Re-Edit PI reedit_patient_id:"+reedit_patient_id);
        Log.d(getString(R.string.log_tag),"Re-Edit PI bFrom_ReEdit:"+bFrom_ReEdit);
        Log.d(getString(R.string.log_tag),"Re-Edit PI bDownload_Worklist_Show:"+bDownload_Worklist_Show);
        Log.d(getString(R.string.log_tag),"Re-Edit PI bFrom_MainActivity2:"+bFrom_MainActivity2);

        // A device network is recognised by a substring match against four string resources. Any
        // other network leaves Re_SSID empty, so leaving the screen does not request a reconnect.
        if(WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1))||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2))
                ||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name3))||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name4)))
            Re_SSID = WifiControl.getConnectedSSID();
        else
            Re_SSID = "";

        InputFilter exampleFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern patter = Pattern.compile("[/,;]");
                Matcher matcher = patter.matcher(source.toString());
                if(matcher.find())
                {
                    return "";
                }
                return null;
            }
        };

        // find view
        imgBack = findViewById(R.id.imgBack);
        imgSave = findViewById(R.id.imgSave);
        imgImportInfo = findViewById(R.id.imgImportInfo);
        edtMrn = findViewById(R.id.edtMrn);
        edtLastName =findViewById(R.id.edtLastName);
        edtFirstName = findViewById(R.id.edtFirstName);
        edtMiddleName = findViewById(R.id.edtMiddleName);
        imgBirthday = findViewById(R.id.imgBirthday);
        edtBirthday = findViewById(R.id.edtBirthday);
        // Stops the soft keyboard from typing into the birthday box. The value comes only from the
        // date picker, from a stored record, from the worklist or from a QR import.
        edtBirthday.setInputType(InputType.TYPE_NULL);

        View.OnClickListener imgBirthdayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time, not on the value already in the box.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog

                datepicker = new DatePickerDialog(PatientActivity.this,R.style.MySpinnerDatePickerStyle,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // set year, month and day of month value in the edit text as YYYYMMDD
                        String months = String.format(Locale.ENGLISH, "%02d", monthOfYear + 1);
                        String days = String.format(Locale.ENGLISH, "%02d", dayOfMonth);
                        String years = String.format(Locale.ENGLISH, "%04d", year);
                        edtBirthday.setText(years + months + days);
                    }
                }, year, month,day);
                // Shows a spinner-only picker with no calendar. Because it is not cancelable, it
                // closes only through its own buttons.
                datepicker.getDatePicker().setCalendarViewShown(false);
                datepicker.setCancelable(false);
                datepicker.show();
            }
        };
        edtBirthday.setOnClickListener(imgBirthdayClickListener);
        imgBirthday.setOnClickListener(imgBirthdayClickListener);

        edtPerformBy = findViewById(R.id.edtPerform);
        edtReferringPhysician = findViewById(R.id.edtReferringPhysician);
        edtReferringRecord = findViewById(R.id.edtReferringRecord);
        edtAccession_no = findViewById(R.id.edtAccession_no);
        edtIndication = findViewById(R.id.edtIndication);
        edtStudyDescription = findViewById(R.id.edtStudyDescription);
        edtScheduledStationName = findViewById(R.id.edtScheduledStationName);
        edtStationName = findViewById(R.id.edtStationName);
        edtInstitutionName = findViewById(R.id.edtInstitutionName);

        // These four boxes hold worklist and QR values that are saved with the record. Unlike the
        // other boxes, they get no validation listener in initializeEditTexts.
        edtFullName = findViewById(R.id.edtFullName);
        edtStudyInstanceUID = findViewById(R.id.edtStudyInstanceUID);
        edtStudyID = findViewById(R.id.edtStudyID);
        edtSpecificCharacterSet = findViewById(R.id.edtSpecificCharacterSet);

        txvMrnErr = findViewById(R.id.mrn_err);
        txvLastNameErr = findViewById(R.id.lastName_err);
        txvFirstNameErr=findViewById(R.id.txvFirstNameErr);
        txvMiddleNameErr = findViewById(R.id.txvMiddleNameErr);
        txvPerformErr = findViewById(R.id.txvPerformErr);
        txvReferringPhysicianErr = findViewById(R.id.txvReferringPhysicianErr);
        txvReferringRecordErr = findViewById(R.id.txvReferringRecordErr);
        txvAccession_noErr = findViewById(R.id.txvAccession_noErr);
        txvIndicationErr = findViewById(R.id.txvIndicationErr);
        txvStudyDescriptionErr = findViewById(R.id.txvStudyDescriptionErr);
        txvScheduledStationNameErr = findViewById(R.id.txvScheduledStationNameErr);
        txvStationNameErr = findViewById(R.id.txvStationNameErr);
        txvInstitutionNameErr = findViewById(R.id.txvInstitutionNameErr);

        lytMrn = findViewById(R.id.lytMrn);
        lytLastName= findViewById(R.id.lytLastName);
        lytMiddleName= findViewById(R.id.lytMiddleName);
        lytFirstName = findViewById(R.id.lytFirstName);
        lytAccession_no = findViewById(R.id.lytAccession_no);
        lytPerform = findViewById(R.id.lytPerform);
        lytReferringPhysician = findViewById(R.id.lytReferringPhysician);
        lytReferringRecord = findViewById(R.id.lytReferringRecord);
        lytStationName = findViewById(R.id.lytStationName);
        lytScheduledStationName = findViewById(R.id.lytScheduledStationName);
        lytInstitutionName = findViewById(R.id.lytInstitutionName);
        lytIndication = findViewById(R.id.lytIndication);
        lytStudyDescription = findViewById(R.id.lytStudyDescription);

        txvMrn = findViewById(R.id.txvMrn);
        txvLastName= findViewById(R.id.txvLastName);
        txvMiddleName= findViewById(R.id.txvMiddleName);
        txvFirstName = findViewById(R.id.txvFirstName);
        txvAccession_no = findViewById(R.id.txvAccession_no);
        txvPerform = findViewById(R.id.txvPerform);
        txvReferringPhysician = findViewById(R.id.txvReferringPhysician);
        txvReferringRecord = findViewById(R.id.txvReferringRecord);
        txvStationName = findViewById(R.id.txvStationName);
        txvScheduledStationName = findViewById(R.id.txvScheduledStationName);
        txvInstitutionName = findViewById(R.id.txvInstitutionName);
        txvIndication = findViewById(R.id.txvIndication);
        txvStudyDescription = findViewById(R.id.txvStudyDescription);
        txvWorklistDownload = findViewById(R.id.txvWorklistDownload);
        DicomWorklistDownload = findViewById(R.id.DicomWorklistDownload);
        // The download icon is shown only when the opener asked for it. txvWorklistDownload keeps
        // whatever visibility the layout gives it.
        if(bDownload_Worklist_Show)
            DicomWorklistDownload.setVisibility(View.VISIBLE);
        else
            DicomWorklistDownload.setVisibility(View.GONE);

        genderRadioGroup = findViewById(R.id.genderRadioGroup);
        radioMale = findViewById(R.id.radioMale);
        radioFemale =  findViewById(R.id.radioFemale);
        radioOther = findViewById(R.id.radioOther);

        // Taps on a radio button are routed through setRadioStatus, so the checked state and the
        // label colours stay in step.
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioMale)
                    setRadioStatus("Male");

                else if (checkedId == R.id.radioFemale)
                    setRadioStatus("Female");

                else if (checkedId == R.id.radioOther)
                    setRadioStatus("Other");
            }
        });


        cbDetailedForm = findViewById(R.id.cbDetailedForm);
        imgDetailedForm = findViewById(R.id.imgDetailedForm);
        txvDetailedForm = findViewById(R.id.txvDetailedForm);
        mReferringPhysician = findViewById(R.id.referringPhysician);
        mReferringRecording = findViewById(R.id.referringRecord);
        mStationName = findViewById(R.id.lytStationNameLine);
        mStudyDescription = findViewById(R.id.studyDescription);
        mIndication = findViewById(R.id.lytIndicationLine);
        imgBarcodeMRN = findViewById(R.id.imgBarcodeMRN);
        // Each scan icon records its target twice: in edtBarCodeNum for the first-load check, and
        // through qrScan in qrScanResult_target for applying the result.
        imgBarcodeMRN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtBarCodeNum = MRN;
                qrScan(MRN);
            }
        });
        imgBarcodeAccessionNumber = findViewById(R.id.imgBarcodeAccessionNumber);
        imgBarcodeAccessionNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtBarCodeNum = ACCESSION_NUM;
                qrScan(ACCESSION_NUM);
            }
        });

        // prefs must be assigned before loadLayout runs, because loadLayout reads the custom
        // patient info setting from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(PatientActivity.this);
        loadLayout();
        initializeEditTexts();
        // Registered during onCreate, so the launcher exists before any scan icon can be tapped.
        QRScannerLauncher = QRScannerUtil.registerQRScan(this, this);

        // force the screen brightness to maximum
        Brightness.setLelBrightnessMax(PatientActivity.this);
    }

    private void showToast(String message)
    {
        CommonUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    /**
     * Guards the one-time load from PatientInfo. Without it, coming back from the scanner or the
     * worklist screen would overwrite the user's edits with the stored values.
     */
    private boolean initPatientInfo = false;

    @Override
    protected void onStart()
    {
        super.onStart();
        if (!initPatientInfo)
        {
            initPatientInfo = true;
            // Constructed before the static PatientInfo calls below, in the same way
            // savePatientInfo does; the instance itself is not kept.
            new PatientInfo(getApplicationContext());

            PatientModel patientInfo;
            //获取当前patient_info 里面的所有数据
            if (bFrom_ReEdit)
                patientInfo = PatientInfo.getPatientInfo(reedit_patient_id);
            else
                patientInfo = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());

            {
                // If a scan target was already recorded, the MRN and accession boxes are not
                // overwritten, and the marker is reset to NONE so later loads behave normally.
                if (edtBarCodeNum == NONE) {
                    edtMrn.setText(patientInfo.get_MRN(false));
                    edtAccession_no.setText(patientInfo.get_accessionNumber());
                } else edtBarCodeNum = NONE;
                edtLastName.setText(patientInfo.get_lastName(false));
                edtFirstName.setText(patientInfo.get_firstName(false));
                edtMiddleName.setText(patientInfo.get_middleName(false));
                // An eight-character birthday is stored as MMDDYYYY and shown as YYYYMMDD.
                // Characters 0-2 are the month, 2-4 the day and 4-8 the year, reassembled as year,
                // month, day. Any other length, empty included, is shown unchanged.
                if(patientInfo.get_birthday(false).length() != 8)
                    edtBirthday.setText(patientInfo.get_birthday(false));
                else
                {
                    String months = patientInfo.get_birthday(false).substring(0, 2);
                    String days = patientInfo.get_birthday(false).substring(2, 4);
                    String years = patientInfo.get_birthday(false).substring(4, 8);
                    edtBirthday.setText(years + months + days);
                }
                edtPerformBy.setText(patientInfo.get_performedBy());
                // An empty or unrecognised stored sex leaves the radio buttons as they are.
                if (patientInfo.get_sex().equals("Male"))
                    setRadioStatus("Male");
                else if (patientInfo.get_sex().equals("Female"))
                    setRadioStatus("Female");
                else if (patientInfo.get_sex().equals("Other"))
                    setRadioStatus("Other");

                edtStationName.setText(patientInfo.get_stationName());
                edtInstitutionName.setText(patientInfo.get_institutionName());
                edtScheduledStationName.setText(patientInfo.get_scheduledStationName());
                edtReferringPhysician.setText(patientInfo.get_referring_physician_name());
                edtReferringRecord.setText(patientInfo.get_referring_record());
                edtIndication.setText(patientInfo.get_indication());
                edtStudyDescription.setText(patientInfo.get_study_description());

                edtFullName.setText(patientInfo.get_full_name());
                edtStudyInstanceUID.setText(patientInfo.get_study_instance_uid());
                edtStudyID.setText(patientInfo.get_study_id());
                edtSpecificCharacterSet.setText(patientInfo.get_specific_character_set());
                // Loaded into a field because there is no box for it, so that saving writes it
                // back unchanged.
                scheduledProcedureStepDescription = patientInfo.get_scheduledProcedureStepDescription();
            }


        }

        // Clearing the flag makes the extra MRN apply once, so a later return to this screen does
        // not overwrite what the user typed.
        if (bReceive_PatientInfo)
        {
            edtMrn.setText(receiveMRN);
            bReceive_PatientInfo = false;
        }

        // Set by the worklist screen after a download and cleared here, so the downloaded values
        // are loaded only once. With FAST_DICOM on, they are saved straight away and the screen is
        // left through onBackPressed.
        if(GlobalParamInfo.isUpdatedWorklistfromWroklistActivity)
        {
            LoadLastWorklistPatientMember();            // load member from worklist member
            GlobalParamInfo.isUpdatedWorklistfromWroklistActivity = false;

            prefs = PreferenceManager.getDefaultSharedPreferences(PatientActivity.this);
            if(prefs.getBoolean("FAST_DICOM",false))
            {
                savePatientInfo();
                onBackPressed();
            }
        }

        // A scan is pending when qrScan has set a target. The result is applied after 1000 ms on
        // the UI thread and the target is reset to -2, so a start with no new scan does nothing;
        // an empty result is ignored by setQrResult.
        if (qrScanResult_target > -2)
        {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setQrResult(qrScanResult_target, qrScanResult_str);
                            qrScanResult_target = -2;
                        }
                    });
                }
            }, 1000);
        }
    }

    @Override
    public void onResume() {
        // Screen orientation is reapplied, and the activity is traced, on every resume.
        super.onResume();
        DeviceSteeringHelper.updateScreenOrientation(PatientActivity.this);
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }

    //load layout
    private void loadLayout() {
        // When custom patient info processing is on, the single-field scan icons are hidden and
        // the import icon is shown; that icon reads a JSON code that fills all fields. When it is
        // off, the reverse applies.
        if (prefs.getBoolean("SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING", false)) {
            imgBarcodeMRN.setVisibility(View.GONE);
            imgBarcodeAccessionNumber.setVisibility(View.GONE);
            imgImportInfo.setVisibility(View.VISIBLE);

        } else {
            imgBarcodeMRN.setVisibility(View.VISIBLE);
            imgBarcodeAccessionNumber.setVisibility(View.VISIBLE);
            imgImportInfo.setVisibility(View.GONE);
        }

        // Listener
        imgBack.setOnClickListener(this);
        imgSave.setOnClickListener(this);
        imgImportInfo.setOnClickListener(this);
        txvWorklistDownload.setOnClickListener(this);
        DicomWorklistDownload.setOnClickListener(this);
        // Toggles four detail rows together and swaps the label text and icon between the more and
        // less states.
        cbDetailedForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDetailedForm = !isDetailedForm;
                if (isDetailedForm) {
                    mReferringPhysician.setVisibility(View.VISIBLE);
                    mReferringRecording.setVisibility(View.VISIBLE);
                    mStationName.setVisibility(View.VISIBLE);
                    mIndication.setVisibility(View.VISIBLE);
                    txvDetailedForm.setText(getString(R.string.patient_less));
                    imgDetailedForm.setImageResource(R.drawable.icon_less_info_btn);
                } else {
                    mReferringPhysician.setVisibility(View.GONE);
                    mReferringRecording.setVisibility(View.GONE);
                    mStationName.setVisibility(View.GONE);
                    mIndication.setVisibility(View.GONE);
                    txvDetailedForm.setText(getString(R.string.patient_more));
                    imgDetailedForm.setImageResource(R.drawable.icon_more_info_btn);
                }
            }
        });
    }

    /**
     * Only MRN and last name are required. Each field has its own forbidden set: MRN and accession
     * also forbid the apostrophe and caret, the name, physician, record, station and institution
     * fields allow both, and indication, study description and scheduled station name forbid the
     * caret but allow the comma.
     */
    private void initializeEditTexts() {
        setupEditTextListener(edtMrn, lytMrn, txvMrn, txvMrnErr, true, "`!\"#$%&'()*+,/:;<=>?@[\\]^{}");
        setupEditTextListener(edtLastName, lytLastName, txvLastName, txvLastNameErr, true, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
        setupEditTextListener(edtFirstName, lytFirstName, txvFirstName, txvFirstNameErr, false, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
        setupEditTextListener(edtMiddleName, lytMiddleName, txvMiddleName, txvMiddleNameErr, false, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
        setupEditTextListener(edtPerformBy, lytPerform, txvPerform, txvPerformErr, false, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
        setupEditTextListener(edtReferringPhysician, lytReferringPhysician, txvReferringPhysician, txvReferringPhysicianErr, false, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
        setupEditTextListener(edtReferringRecord, lytReferringRecord, txvReferringRecord, txvReferringRecordErr, false, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
        setupEditTextListener(edtAccession_no, lytAccession_no, txvAccession_no, txvAccession_noErr, false, "`!\"#$%&'()*+,/:;<=>?@[\\]^{}");
        setupEditTextListener(edtIndication, lytIndication, txvIndication, txvIndicationErr, false, "`!\"#$%&()*+/:;<=>?@[\\]^{}");
        setupEditTextListener(edtStudyDescription, lytStudyDescription, txvStudyDescription, txvStudyDescriptionErr, false, "`!\"#$%&()*+/:;<=>?@[\\]^{}");
        setupEditTextListener(edtScheduledStationName, lytScheduledStationName, txvScheduledStationName, txvScheduledStationNameErr, false, "`!\"#$%&()*+/:;<=>?@[\\]^{}");
        setupEditTextListener(edtStationName, lytStationName, txvStationName, txvStationNameErr, false, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
        setupEditTextListener(edtInstitutionName, lytInstitutionName, txvInstitutionName, txvInstitutionNameErr, false, "`!\"#$%&()*+,/:;<=>?@[\\]{}");
    }

    /**
     * Validation runs only when a field loses focus, so a field the user never focused shows no
     * error. The background and title colour mark three states: focused, in error, and normal.
     */
    private void setupEditTextListener(EditText editText, LinearLayout layout, TextView titleText, TextView errorText, boolean isRequired, String specialChars) {
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Gaining focus hides any earlier error while the user types.
                layout.setBackgroundResource(R.drawable.shape_menu_popup23);
                titleText.setTextColor(ContextCompat.getColor(this, R.color.patient_focus_color));
                errorText.setVisibility(View.GONE);
            } else {
                // The text is trimmed, so a field holding only spaces counts as empty for the
                // required check.
                String input = editText.getText().toString().trim();
                if (isRequired && input.isEmpty()) {
                    // The message is the field's own title followed by the empty-field text, so
                    // each required field names itself.
                    errorText.setText(titleText.getText().toString() + " " + getString(R.string.patient_err_text_empty));
                    errorText.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.shape_menu_popup24);
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.patient_error_color));
                } else if (!input.isEmpty() && containsSpecialChars(input, specialChars)) {
                    errorText.setText(getString(R.string.patient_err_special_chars) + specialChars);
                    errorText.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.shape_menu_popup24);
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.patient_error_color));
                } else {
                    errorText.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.shape_menu_popup21);
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.patient_title_color));
                }
            }
        });
    }

    private boolean containsSpecialChars(String input, String specialChars) {
        // Pattern.quote makes every character of the set literal inside the character class, so
        // characters such as [, ], \ and ^ carry no regex meaning. For example, "Smith,J" matches
        // a set that contains ',', while "Smith J" does not.
        Pattern pattern = Pattern.compile(".*[" + Pattern.quote(specialChars) + "].*");
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }

    private boolean hasAnyError() {
        // Hiding the keyboard and clearing focus makes the focused field lose focus, which runs
        // its validation. Its error label is therefore up to date before the labels are read
        // below.
        hideKeyboard();
        clearAllEditTextFocus();
        // The result reflects only the error labels, so it covers just the fields that have been
        // validated on losing focus.
        return txvMrnErr.getVisibility() == View.VISIBLE ||
                txvLastNameErr.getVisibility() == View.VISIBLE ||
                txvFirstNameErr.getVisibility() == View.VISIBLE ||
                txvMiddleNameErr.getVisibility() == View.VISIBLE ||
                txvPerformErr.getVisibility() == View.VISIBLE ||
                txvReferringPhysicianErr.getVisibility() == View.VISIBLE ||
                txvReferringRecordErr.getVisibility() == View.VISIBLE ||
                txvAccession_noErr.getVisibility() == View.VISIBLE ||
                txvIndicationErr.getVisibility() == View.VISIBLE ||
                txvStudyDescriptionErr.getVisibility() == View.VISIBLE ||
                txvScheduledStationNameErr.getVisibility() == View.VISIBLE ||
                txvStationNameErr.getVisibility() == View.VISIBLE ||
                txvInstitutionNameErr.getVisibility() == View.VISIBLE;
    }

    private void clearAllEditTextFocus() {
        edtMrn.clearFocus();
        edtLastName.clearFocus();
        edtFirstName.clearFocus();
        edtMiddleName.clearFocus();
        edtPerformBy.clearFocus();
        edtReferringPhysician.clearFocus();
        edtReferringRecord.clearFocus();
        edtAccession_no.clearFocus();
        edtIndication.clearFocus();
        edtStudyDescription.clearFocus();
        edtScheduledStationName.clearFocus();
        edtStationName.clearFocus();
        edtInstitutionName.clearFocus();
    }

    private void hideKeyboard() {
        // If no view has focus, there is no keyboard to hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // A screen opened for re-edit or from MainActivity2 simply finishes and returns to its
        // caller.
        if(bFrom_ReEdit || bFrom_MainActivity2)
        {
            if(bFrom_ReEdit)
                Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 0");
            else if (bFrom_MainActivity2)
                Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 2");
            finish();
        }
        else
        {
            // Otherwise DeviceConnActivity is started as a new task. setFlags replaces the flags
            // added just before, so the intent carries NEW_TASK and CLEAR_TASK. When a device SSID
            // was captured in onCreate, it is passed along with Force_Connect_SSID set to true.
            if(Re_SSID.contains(getString(R.string.ssid_name1)) || Re_SSID.contains(getString(R.string.ssid_name2))
                    || Re_SSID.contains(getString(R.string.ssid_name3)) || Re_SSID.contains(getString(R.string.ssid_name4))) {
                Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 1");
                Intent intent = new Intent(PatientActivity.this, DeviceConnActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("Re_SSID", Re_SSID);
                bForce_Connect_SSID = true;
                bundle.putBoolean("Force_Connect_SSID", bForce_Connect_SSID);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
            else {
                Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 3");
                Intent intent = new Intent(PatientActivity.this, DeviceConnActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Base(Menu)
            case R.id.imgBack:
                // Repeats the onBackPressed navigation for the back icon.
                if(bFrom_ReEdit || bFrom_MainActivity2)
                {
                    if(bFrom_ReEdit)
                        Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 0");
                    else if (bFrom_MainActivity2)
                        Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 2");
                    finish();
                }
                else
                {
                    if(Re_SSID.contains(getString(R.string.ssid_name1)) || Re_SSID.contains(getString(R.string.ssid_name2))
                            || Re_SSID.contains(getString(R.string.ssid_name3)) || Re_SSID.contains(getString(R.string.ssid_name4))) {
                        Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 1");
                        Intent intent = new Intent(PatientActivity.this, DeviceConnActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putString("Re_SSID", Re_SSID);
                        bForce_Connect_SSID = true;
                        bundle.putBoolean("Force_Connect_SSID", bForce_Connect_SSID);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Log.d(getString(R.string.log_tag),"Re-Edit PI imgBack 3");
                        Intent intent = new Intent(PatientActivity.this, DeviceConnActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
                break;

            case R.id.imgSave:
                // Saving keeps the user on this screen and shows a toast whether it succeeds or is
                // refused.
                savePatientInfo();
                break;

            case R.id.imgImportInfo:
                // Imports all fields from a single JSON QR code; the fields are filled by
                // setQrResult once the scan returns.
                edtBarCodeNum = ALL_PATIENT_INFO;
                qrScan(ALL_PATIENT_INFO);
                break;

            case R.id.DicomWorklistDownload:
            case R.id.txvWorklistDownload:
                prefs = PreferenceManager.getDefaultSharedPreferences(PatientActivity.this);
                // FAST_DICOM skips the source dialog and always asks for new worklist data.
                if(prefs.getBoolean("FAST_DICOM",false))
                {
                    isNewWrklistdata = true;

                    if(WifiControl.wifiManager!=null)
                    {
                        // When the phone is on a device network, Wi-Fi is disconnected, and the
                        // worklist opens 4000 ms later behind a progress dialog. On any other
                        // network, or with no wifiManager, it opens at once.
                        if(WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1))||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2))
                                ||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name3))||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name4))) {
                            WifiControl.wifiDisconnect(PatientActivity.this);
                            setProgressDlgVisibility(true);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressDlgVisibility(false);
                                    intentToWorkList();
                                }
                            }, 4000);
                        }
                        else
                            intentToWorkList();
                    }
                    else
                        intentToWorkList();
                }
                else
                {
                    // Without FAST_DICOM, the user first chooses between the last worklist data
                    // and new worklist data.
                    showWorklistDownloadChoice();
                }
                break;

            default:
                break;
        }
    }

    // save the editbox data
    private void savePatientInfo()
    {
        // While any validated field shows an error, nothing is written and only the error toast
        // appears.
        if (hasAnyError()) {
            showToast(getString(R.string.patient_err_save));// 显示错误提示
            return;
        }

        long patient_id =0;
        new PatientInfo(getApplicationContext());
        PatientModel patientInfo;

        // Uses the same record choice as the first load in onStart, so the record that is saved is
        // the record that was shown.
        if (bFrom_ReEdit) {
            patient_id = reedit_patient_id;
            patientInfo = PatientInfo.getPatientInfo(patient_id);
        } else {
            patient_id = CurrentPatientInfo.getPatientId();
            patientInfo = PatientInfo.getPatientInfo(patient_id);
        }

        // when the patient's identity changes, move the stored data to the new patient's folders
        if (!patientInfo.get_imagePath().equals(""))
        {
            currLastName = patientInfo.get_lastName(false);
            currFirstName = patientInfo.get_firstName(false);
            currMiddleName = patientInfo.get_middleName(false);
            currMrn = patientInfo.get_MRN(false);

            newLastName = edtLastName.getText().toString();
            newFirstName = edtFirstName.getText().toString();
            newMiddleName = edtMiddleName.getText().toString();
            newMrn = edtMrn.getText().toString();

            if ((!currMrn.equals(newMrn)) || (!currFirstName.equals(newFirstName)) || (!currLastName.equals(newLastName)) || (!currMiddleName.equals(newMiddleName)))
            {
                // Each stored path field is a comma-separated list. Each list is passed to
                // Utils.renameDBPath with the old and new MRN and name parts in the same order,
                // and the returned value replaces the stored field.
                currPathList = new ArrayList<>(Arrays.asList(patientInfo.get_imagePath().split(",")));
                currPwInfoList = new ArrayList<>(Arrays.asList(patientInfo.get_pwInfoPath().split(",")));
                currReviewReEditImageList = new ArrayList<>(Arrays.asList(patientInfo.get_reviewReEditImagePath().split(",")));
                currReviewReEditInfoList = new ArrayList<>(Arrays.asList(patientInfo.get_reviewReEditInfoPath().split(",")));

                String[] currFilePathData = {currMrn, currLastName, currFirstName, currMiddleName};
                String[] newFilePathData = {newMrn, newLastName, newFirstName, newMiddleName};

                // 修改影像、PW數據的資料夾名稱
                patientInfo.set_imagePath(Utils.renameDBPath(PatientActivity.this, currPathList, currFilePathData, newFilePathData));
                patientInfo.set_pwInfoPath(Utils.renameDBPath(PatientActivity.this, currPwInfoList, currFilePathData, newFilePathData));
                patientInfo.set_reviewReEditImagePath(Utils.renameDBPath(PatientActivity.this, currReviewReEditImageList, currFilePathData, newFilePathData));
                patientInfo.set_reviewReEditInfoPath(Utils.renameDBPath(PatientActivity.this, currReviewReEditInfoList, currFilePathData, newFilePathData));
            }
        }
        // Box values are written exactly as typed, without trimming.
        patientInfo.set_MRN(edtMrn.getText().toString(), patient_id, false);
        Log.d("2024xxxx", "savePatientInfo()");
        patientInfo.set_firstName(edtFirstName.getText().toString(), patient_id, false);
        patientInfo.set_lastName(edtLastName.getText().toString(), patient_id, false);
        patientInfo.set_middleName(edtMiddleName.getText().toString(), patient_id, false);
        // The box holds YYYYMMDD, and eight-character values are stored as MMDDYYYY.
        // substring(0,4) gives YYYY, (4,6) gives MM and (6,8) gives DD, joined as MM, DD, YYYY,
        // which is the layout onStart reads back. Other lengths are stored unchanged.
        if(edtBirthday.getText().toString().length() != 8)
            patientInfo.set_birthday(edtBirthday.getText().toString(), patient_id, false);
        else
        {
            // stored as MMDDYYYY
            String months = edtBirthday.getText().toString().substring(0, 4);
            String days = edtBirthday.getText().toString().substring(4, 6);
            String years = edtBirthday.getText().toString().substring(6, 8);
            patientInfo.set_birthday(days+years+months, patient_id, false);
        }
        patientInfo.set_performedBy(edtPerformBy.getText().toString());
        // If no radio button is checked, the stored sex is kept.
        int radioSexId = genderRadioGroup.getCheckedRadioButtonId();
        if(radioSexId == R.id.radioMale)
            patientInfo.set_sex("Male");
        else if(radioSexId == R.id.radioFemale)
            patientInfo.set_sex("Female");
        else if(radioSexId == R.id.radioOther)
            patientInfo.set_sex("Other");
        patientInfo.set_referring_physician_name(edtReferringPhysician.getText().toString());
        patientInfo.set_referring_record(edtReferringRecord.getText().toString());
        patientInfo.set_accessionNumber(edtAccession_no.getText().toString());
        patientInfo.set_indication(edtIndication.getText().toString());
        patientInfo.set_study_description(edtStudyDescription.getText().toString());
        patientInfo.set_stationName(edtStationName.getText().toString());
        patientInfo.set_institutionName(edtInstitutionName.getText().toString());
        patientInfo.set_scheduledStationName(edtScheduledStationName.getText().toString());
        patientInfo.set_full_name(edtFullName.getText().toString());
        patientInfo.set_study_instance_uid(edtStudyInstanceUID.getText().toString());
        patientInfo.set_study_id(edtStudyID.getText().toString());
        patientInfo.set_specific_character_set(edtSpecificCharacterSet.getText().toString());

        patientInfo.set_scheduledProcedureStepDescription(scheduledProcedureStepDescription);

        // Every setter above changes the in-memory model; this call persists the whole record
        // under the chosen id.
        PatientInfo.updatePatientInfo(patient_id,patientInfo);
        // For the current patient, the saved MRN also becomes the probe's alert scan title; a
        // re-edit leaves that title alone.
        if (!bFrom_ReEdit)
            Probe.AlertScanTitle = patientInfo.get_MRN(false);
        showToast(getString(R.string.save_success));
    }

    private void showWorklistDownloadChoice()
    {
        // Inflates the dialog layout that holds the radio buttons for last or new worklist data.
        View mDialogOTPView = LayoutInflater.from(PatientActivity.this).inflate(R.layout.dicom_worklist_download_list,null);
        AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(PatientActivity.this);
        alertDialogBuilder.setView(mDialogOTPView);
        alertDialogBuilder.setPositiveButton(getString(R.string.scu_ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.scu_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = alertDialogBuilder.create();
        // Tapping outside does not close the dialog; Cancel only dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        TextView title = new TextView(this);
        title.setPadding(10, 30, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);
        title.setBackgroundColor(Color.BLACK);
        title.setText(getString(R.string.scu_source));
        dialog.setCustomTitle(title);

        radLastWrklistData = mDialogOTPView.findViewById(R.id.radLastWrklistData);
        radNewWrklistData = mDialogOTPView.findViewById(R.id.radNewWrklistData);

        dialog.show();
        // The positive button's listener is replaced after show(), once the button exists, so OK
        // no longer closes the dialog by itself. The dialog is dismissed only after the worklist
        // activity has been started.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither radio button is checked, isNewWrklistdata keeps its previous value.
                if(radLastWrklistData.isChecked()) {
                    isNewWrklistdata = false;
                } else if (radNewWrklistData.isChecked()) {
                    isNewWrklistdata = true;
                }

                // Uses the same device-network check and 4000 ms wait as the FAST_DICOM path; the
                // dialog stays open during the wait.
                if(WifiControl.wifiManager!=null)
                {
                    if(WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1))||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2))
                            ||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name3))||WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name4))) {
                        WifiControl.wifiDisconnect(PatientActivity.this);
                        setProgressDlgVisibility(true);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setProgressDlgVisibility(false);
                                intentToWorkList();
                                dialog.dismiss();
                            }
                        }, 4000);
                    }
                    else
                    {
                        intentToWorkList();
                        dialog.dismiss();
                    }
                }
                else
                {
                    intentToWorkList();
                    dialog.dismiss();
                }
            }
        });
    }

    private void intentToWorkList()
    {
        // This screen is not finished when the worklist starts. When the user returns, onStart
        // picks up the downloaded values through the GlobalParamInfo flag.
        Intent intent = new Intent(PatientActivity.this, WorklistActivity.class);
        intent.putExtra("NewWrklistdata", isNewWrklistdata);
        startActivity(intent);
    }


    // load member from worklist member
    private  void LoadLastWorklistPatientMember()
    {
        //====================MRN=================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_id_last").equals(" "))
        {
            // In PrefrenceData, a single space marks an empty worklist value and clears the box;
            // any other value is copied as it is.
            edtMrn.setText("");
        }
        else
        {
            edtMrn.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_id_last"));
        }
        //======================================================================
        //==============================Sex==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals(" "))
        {
            // Sex codes M, F and O select the matching radio button; a blank or unknown code
            // selects Male.
            setRadioStatus("Male");
        } else if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals("M")) {
            setRadioStatus("Male");
        } else if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals("F")) {
            setRadioStatus("Female");
        }
        else if (PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_sex_last").equals("O")) {
            setRadioStatus("Other");
        }
        else
        {
            setRadioStatus("Male");
        }
        //====================================================================
        //==============================LastName==================================================
        // first check name is aaaa^bb^cc or aaaa or aaaa^bb
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" "))
        {
            edtLastName.setText("");
        }
        else
        {
            // The name is split on '^' into last, first and middle parts. "aaaa^bb^cc" gives last
            // "aaaa", first "bb" and middle "cc"; "aaaa" gives last "aaaa" with first and middle
            // set blank.
            String [] splitString = PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").split("\\^");

            if(splitString==null)
            {
                edtLastName.setText("");
            }
            else if(splitString.length>0)
            {
                edtLastName.setText(splitString[0]);

            }
            else
            {
                edtLastName.setText("");
            }
        }
        //=========================================================================
        //==============================FirstName==================================================
        // first check name is aaaa^bb^cc or aaaa or aaaa^bb
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" "))
        {
            edtFirstName.setText("");
        }
        else
        {
            String [] splitString = PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").split("\\^");

            if(splitString==null)
            {
                edtFirstName.setText("");
            }
            else if(splitString.length>1)
            {
                // Index 1 exists only when the name contains at least one '^'.
                edtFirstName.setText(splitString[1]);

            }
            else
            {
                edtFirstName.setText("");
            }
        }
        //=========================================================================
        //==============================MiddleName==================================================
        // first check name is aaaa^bb^cc or aaaa or aaaa^bb
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" "))
        {
            edtMiddleName.setText("");
        }
        else
        {
            String [] splitString = PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").split("\\^");
            if(splitString==null)
            {
                edtMiddleName.setText("");
            }
            else if(splitString.length>2)
            {
                // A middle name is taken only when there are at least three parts; any parts after
                // the third are ignored.
                edtMiddleName.setText(splitString[2]);

            }
            else
            {
                edtMiddleName.setText("");
            }
        }
        //===========================================================================
        //==============================Birth_day==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_birth_date_last").equals(" "))
        {
            edtBirthday.setText("");
        }
        else
        {
            // The birthday is copied without reformatting; savePatientInfo reorders it only when
            // it is eight characters long.
            edtBirthday.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_birth_date_last"));
        }
        //===========================================================================
        //==============================Scheduled Physician name==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_performing_physician_name_last").equals(" "))
        {
            edtPerformBy.setText("");
        }
        else
        {
            edtPerformBy.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_performing_physician_name_last"));
        }
        //===========================================================================
        //==============================Referring Physician==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_physician_name_last").equals(" "))
        {
            edtReferringPhysician.setText("");
        }
        else
        {
            edtReferringPhysician.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_physician_name_last"));
        }
        //===========================================================================
        //==============================Referring Record==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_record_last").equals(" "))
        {
            edtReferringRecord.setText("");
        }
        else
        {
            edtReferringRecord.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("referring_record_last"));
        }
        //===========================================================================
        //==============================Accession==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("accession_number_last").equals(" "))
        {
            edtAccession_no.setText("");
        }
        else
        {
            edtAccession_no.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("accession_number_last"));
        }
        //===========================================================================
        //==============================Indication==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("indication_last").equals(" "))
        {
            edtIndication.setText("");
        }
        else
        {
            edtIndication.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("indication_last"));
        }
        //===========================================================================
        //==============================Station==================================================
        if(PrefrenceData.getInstance().getStationNameStatusLast().equals("true"))
        {
            // Station and institution names change only when their status string is "true";
            // otherwise the boxes keep their current text.
            edtStationName.setText(PrefrenceData.getInstance().getStationNameLast());
        }
        //===========================================================================
        //==============================InstitutionName==================================================
        if(PrefrenceData.getInstance().getInstitutionNameStatusLast().equals("true"))
        {
            edtInstitutionName.setText(PrefrenceData.getInstance().getInstitutionNameLast());
        }
        //===========================================================================
        //==============================STUDY DESCRIPTION==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_description_last").equals(" "))
        {
            edtStudyDescription.setText("");
        }
        else
        {
            edtStudyDescription.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_description_last"));
        }
        //===========================================================================
        //==============================SCHEDULED STATION==================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_station_name_last").equals(" "))
        {
            edtScheduledStationName.setText("");
        }
        else
        {
            edtScheduledStationName.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_station_name_last"));
        }
        //===========================================================================
        //==============================FULL NAME=================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last").equals(" "))
        {
            edtFullName.setText("");
        }
        else
        {
            // The full name keeps the unsplit form, with '^' between the parts.
            edtFullName.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("patient_name_last"));
        }
        //===========================================================================
        //==============================STUDY INSTANCE UID=================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_instance_uid_last").equals(" "))
        {
            edtStudyInstanceUID.setText("");
        }
        else
        {
            edtStudyInstanceUID.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_instance_uid_last"));
        }
        //===========================================================================
        //==============================STUDY ID=================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_id_last").equals(" "))
        {
            edtStudyID.setText("");
        }
        else
        {
            edtStudyID.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("study_id_last"));
        }
        //===========================================================================
        //==============================SPECIFIC CHARACTER SET=================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("specific_character_set_last").equals(" "))
        {
            edtSpecificCharacterSet.setText("");
        }
        else
        {
            edtSpecificCharacterSet.setText(PrefrenceData.getInstance().getLastWorklistdownloadedMember("specific_character_set_last"));
        }
        //===========================================================================

        //==============================SCHEDULED PROCEDURE STEP DESCRIPTION=================================================
        if(PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_procedure_step_description_last").equals(" "))
        {
            // Kept in a field rather than a box, and written to the record by savePatientInfo.
            scheduledProcedureStepDescription = "";
        }
        else
        {
            scheduledProcedureStepDescription = PrefrenceData.getInstance().getLastWorklistdownloadedMember("scheduled_procedure_step_description_last");

        }
        //===========================================================================

    }

    //Show progress dialog
    private void setProgressDlgVisibility(boolean visibility){
        // Copied into a final variable so the inner runnable can read it.
        final boolean bVisibility=visibility;

        // The background thread only posts the work back to the UI thread, where the dialog is
        // built and then shown or dismissed.
        new Thread(){
            public void run() {

                PatientActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        // A hide request with no dialog does nothing. A show request builds the
                        // dialog once, non-cancelable and centred.
                        if(progressDialog == null){
                            if(bVisibility)
                                progressDialog = new Dialog(PatientActivity.this,R.style.CustomProgressDialog);
                            else
                                return;
                            progressDialog.setContentView(R.layout.progress_dialog);
                            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                            progressDialog.setCancelable(false);
                        }
                        if(bVisibility)
                        {
                            progressDialog.show();
                        }
                        else
                        {
                            progressDialog.dismiss();
                            // Cleared so that the next show request builds a fresh dialog.
                            progressDialog = null;
                        }

                    }
                });
            }
        }.start();
    }

    private void dismissProgressDlg()
    {
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void qrScan(int target)
    {
        // Marks the pending target for onStart and clears any earlier result, so a scan that
        // returns nothing applies nothing.
        qrScanResult_target=target;
        qrScanResult_str = "";

        QRScannerUtil.initiateBarCodeScan(QRScannerLauncher);
    }

    private void setQrResult(int target, String str)
    {
        // Empty results, from a cancelled scan or a blank code, change nothing.
        if (str.isEmpty())
            return;

        switch (target) {
            case MRN:
                edtMrn.setText(str);
                break;

            case ACCESSION_NUM:
                edtAccession_no.setText(str);
                break;

            case ALL_PATIENT_INFO: // QR code holds the patient info as JSON
                try {
                    // A malformed string throws here, before any box has changed, so only the
                    // toast appears. Keys that are missing give empty strings, which then clear
                    // the matching boxes.
                    JSONObject jsonObject = new JSONObject(str);

                    String PatientId = jsonObject.optString("PatientID", "");
                    String PatientName = jsonObject.optString("PatientName", "");
                    String PatientSex = jsonObject.optString("PatientSex", "");
                    String PatientBirthDate = jsonObject.optString("PatientBirthDate", "");
                    String AccessionNumber = jsonObject.optString("AccessionNumber", "");

                    edtMrn.setText(PatientId);

                    // Name parts fill last, first and middle name in that order, and parts that
                    // are absent leave their boxes unchanged. For example, "aaaa^bb" sets last and
                    // first name and keeps the old middle name; a fourth or later part sets the
                    // middle name to the third part again.
                    String [] splitString = PatientName.split("\\^");
                    for(int i=0;i<splitString.length;i++)
                    {
                        if(i==0)
                            edtLastName.setText(splitString[0]);
                        else if(i==1)
                            edtFirstName.setText(splitString[1]);
                        else
                            edtMiddleName.setText(splitString[2]);
                    }

                    // Uses the same sex mapping as the worklist load: M, F, O, with anything else
                    // selecting Male.
                    if (PatientSex.equals("M"))
                        setRadioStatus("Male");
                    else if (PatientSex.equals("F"))
                        setRadioStatus("Female");
                    else if (PatientSex.equals("O"))
                        setRadioStatus("Other");
                    else
                        setRadioStatus("Male");

                    // The birth date and accession number are copied as given.
                    edtBirthday.setText(PatientBirthDate);
                    edtAccession_no.setText(AccessionNumber);
                } catch (JSONException e) {
                    showToast("Json QR code read failed");
                    e.printStackTrace();
                }

                break;

            default:
                // Any other target is only logged.
                Log.e(LelJNI.DEBUG_TAG, "setQrResult error: id= " + target + ", result= " + str);
                break;
        }
    }

    /**
     * Bound in onCreate and filled from stored, worklist or scan values. They have no validation
     * listeners, and savePatientInfo writes their text to the record.
     */
    private EditText edtFullName, edtStudyInstanceUID, edtStudyID, edtSpecificCharacterSet;

    @Override
    public void onQRScanResult(String strResult) {
        // Only stores the text; onStart applies it when the activity returns to the foreground,
        // because that is where the pending target is checked. A null result leaves the string as
        // qrScan cleared it.
        if (strResult != null) {
            qrScanResult_str = strResult;
            Log.d(LelJNI.DEBUG_TAG, "onActivityResult, qrScanResult_str= " + qrScanResult_str);
        }
    }

    //根据传进来的选择设置 redio
    private void setRadioStatus(String sex) {
        // All three buttons are cleared first so that exactly one ends up checked. The checked
        // label gets black text and the other two the hint colour; any unrecognised string falls
        // back to Male.
        radioMale.setChecked(false);
        radioFemale.setChecked(false);
        radioOther.setChecked(false);

        // 定义颜色
        int selectedColor = ContextCompat.getColor(this, R.color.black);
        int unselectedColor = ContextCompat.getColor(this, R.color.patient_hint_color);

        switch (sex) {
            case "Male":
                radioMale.setChecked(true);
                radioMale.setTextColor(selectedColor);
                radioFemale.setTextColor(unselectedColor);
                radioOther.setTextColor(unselectedColor);
                break;

            case "Female":
                radioFemale.setChecked(true);
                radioMale.setTextColor(unselectedColor);
                radioFemale.setTextColor(selectedColor);
                radioOther.setTextColor(unselectedColor);
                break;

            case "Other":
                radioOther.setChecked(true);
                radioMale.setTextColor(unselectedColor);
                radioFemale.setTextColor(unselectedColor);
                radioOther.setTextColor(selectedColor);
                break;

            default:
                radioMale.setChecked(true);
                radioMale.setTextColor(selectedColor);
                radioFemale.setTextColor(unselectedColor);
                radioOther.setTextColor(unselectedColor);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // In landscape the paired rows sit side by side; in portrait they are stacked.
        int orientation = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
        setLinearLayoutOrientation(R.id.ltyMRNLastName, orientation);
        setLinearLayoutOrientation(R.id.ltyGenderBirth, orientation);
        setLinearLayoutOrientation(R.id.ltyAccessionPerformed, orientation);
        setLinearLayoutOrientation(R.id.referringPhysician, orientation);
        setLinearLayoutOrientation(R.id.lytStationNameLine, orientation);
    }

    private void setLinearLayoutOrientation(int layoutId, int orientation)
    {
        LinearLayout layout = findViewById(layoutId);
        // A layout that is not found is skipped instead of failing.
        if (layout != null)
            layout.setOrientation(orientation);
    }
}
