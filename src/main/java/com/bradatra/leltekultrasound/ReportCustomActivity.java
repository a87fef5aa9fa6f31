/*
 * Builds an editable ultrasound exam report from one stored exam record, then renders the report's
 * scroll view to a PDF through PDFHelper, either to the default location, to a folder the user
 * picks, or for sharing. onCreate loads the record named by the intent's ID, fills the header
 * fields and restores ten code/item rows from SharedPreferences, and images come back from
 * ReportSelectImgActivity as a comma-separated list. Both export buttons lock the screen
 * orientation, show a progress dialog and, after a 500 ms delay, call arrangementAndSavePDF. That
 * method pushes image rows onto A4 page boundaries with top margins before saving. PDFHelper then
 * calls onPDFDoneCallback, which undoes the margins and sizing, hides the progress dialog, shares
 * the file if requested and restores the orientation. The shared state behind this sequence is
 * shouldShareFile, exportDir, topMarginImageIdx and img_add.
 */
package com.bradatra.leltekultrasound;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.leltekultrasound.adapter.BaseAdapter;
import com.bradatra.leltekultrasound.adapter.BaseViewHolder;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.helper.PDFHelper;
import com.bradatra.leltekultrasound.model.GlobalParamInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements PDFHelper.PDFCallback so that the PDFHelper.initCallback(this) call in onCreate can
 * route the end of each render to onPDFDoneCallback.
 */
public class ReportCustomActivity extends BaseActivity implements PDFHelper.PDFCallback {
    /**
     * Request code for the ReportSelectImgActivity launch from the footer button, matched again in
     * onActivityResult.
     */
    private static int REQUEST_CODE_CUSTOM_PDF = 1002;
    private static String USER_KEY_CUSTOM_PDF = "user_key_custom_pdf";
    /**
     * Intent extra holding the exam record ID, written by getReportIntent and read by initData
     * with 0 as the default.
     */
    private static String USER_KEY_CUSTOM_PDF_ID = "user_key_custom_pdf_id";


    private ImageButton backBtn;
    private NestedScrollView mNestScrPDF;
    private EditText mEditTitle, mEditName, mEditMRN, mEditSex, mEditPerformedBy, mEditIDCard, mEditBirthday, mEditDate, mEditExamDate;
    private SharedPreferences prefs;
    /**
     * Preference key for the report title; it is written when the title's IME Done action fires
     * and on every back press.
     */
    public static final String LEL_SYS_SETTING_PDF_TITLE = "LEL_SYS_SETTING_PDF_TITLE";
    private PatientModel pm;
    /**
     * ID taken from the intent and used to look up the record; patientID below is the record's own
     * patient ID, which is passed to the image picker.
     */
    private long intentPatientExamID;
    private long patientID;
    /**
     * img_add is reassigned on every adapter bind, so it points at the image view of the most
     * recently bound holder; it is hidden while a PDF renders and shown again afterwards.
     */
    private ImageView mImgOutput,img_add;
    LinearLayout mLytShare;
    private RecyclerView mRecycImage;
    private ReportCustomActivity.ImageAdapter adapter;
    /**
     * Selected image paths, kept with the "footer" sentinel as the last entry; the adapter draws
     * that entry as the add button instead of an image.
     */
    private ArrayList<String> imgPaths = new ArrayList<>();
    /**
     * Null whenever no dialog is showing: setProgressDlgVisibility creates the dialog lazily and
     * sets this back to null on dismiss.
     */
    private Dialog progressDialog = null;

    private DatePickerDialog datepicker;
    /**
     * Set when the share chooser is started, so that onResume dismisses the progress dialog when
     * the user comes back.
     */
    private boolean shareActivityDisplay = false;
    /**
     * Set only by the share button and consumed in onPDFDoneCallback, which then shares the file
     * that was just written.
     */
    private boolean shouldShareFile = false;
    private Handler mHandler;
    /**
     * exportDir is rebuilt as MRN plus patient name before each render and passed to savePdfFile;
     * shareFilePath holds the path that the callback returns.
     */
    private String shareFilePath,exportDir;

    /**
     * Ten report rows: column 0 is the code and column 1 is the item, and row i maps to preference
     * keys with the suffix i+1.
     */
    EditText[][] editTextPairs = new EditText[10][2];
    /**
     * One checkbox per row, hidden whenever both fields of its row are blank.
     */
    CheckBox[] checkBoxes = new CheckBox[10];
    /**
     * Running total of the top margins already given to earlier pushed rows in a pagination pass,
     * because screen positions read in the same pass do not yet include those margins.
     */
    int cumulativeTopMargin = 0;
    /**
     * Child indices that received a top margin, kept so that onPDFDoneCallback can reset each of
     * them to 0.
     */
    ArrayList<Integer> topMarginImageIdx = new ArrayList<>();

    // 選擇自訂匯出資料夾後產生 PDF
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // RESULT_OK means a document tree was chosen: its URI is stored and handed to
                // PDFHelper, and the progress dialog (hidden while the picker was open) is shown
                // again before rendering.
                if (result.getResultCode() == RESULT_OK) {
                    setProgressDlgVisibility(true);
                    Probe.usbUri = result.getData().getData();
                    PDFHelper.setExportCustomPermission(Probe.usbUri, this);
                    Log.d("LesonoDEBUG", "設定路徑:" + Probe.usbUri.getPath());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrangementAndSavePDF();
                        }
                    }, 500); // 500ms delay
                } else {
                    // Picker cancelled, so nothing is rendered; this undoes what the output click
                    // did by restoring the add button and the orientation lock.
                    PDFHelper.toggleExportCustomPathPDF = false;
                    img_add.setVisibility(View.VISIBLE);
                    restoreScreenOrientation();
                }
            });


    /**
     * The ID stored here is later used as the key for PatientInfo.getPatientInfo.
     */
    public static Intent getReportIntent(Activity activity, long patientID) {
        Intent intent = new Intent(activity, ReportCustomActivity.class);
        intent.putExtra(USER_KEY_CUSTOM_PDF_ID, patientID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_report);
        // Reads the package's "_preferences" file, where settings such as
        // SETTINGS_EXPORT_CUSTOM_PATH and SETTINGS_PORTRAIT_MODE_DEFAULT_ON are looked up.
        prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // initData must run before initView, because initView reads every header field from pm.
        initData();
        initView();
        // 創建 Handler
        mHandler = new Handler();
        // Registers this activity so that PDFHelper reports each finished render back through
        // onPDFDoneCallback.
        PDFHelper.initCallback(this);
        Brightness.setLelBrightnessMax(this);
        CommonUtils.IsApiLevel30AlertChecked(ReportCustomActivity.this);
    }

    private void initData() {
        Intent intent = getIntent();
        intentPatientExamID = intent.getLongExtra(USER_KEY_CUSTOM_PDF_ID, 0);
        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        pm = patientInfo.getPatientInfo(intentPatientExamID);
        // The record's patient ID is kept apart from the exam ID, because the image picker is
        // given the patient ID.
        patientID = pm.get_patientId();
    }

    private void initView() {
        mEditTitle = findViewById(R.id.edtTitle_custReport);
        // Restores the last saved title; the field stays empty when no title was ever saved.
        mEditTitle.setText(prefs.getString(LEL_SYS_SETTING_PDF_TITLE, ""));
        mEditTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning false leaves the Done action unconsumed, so the keyboard's default
                    // Done handling still runs after the title is saved.
                    prefs.edit().putString(LEL_SYS_SETTING_PDF_TITLE, mEditTitle.getText().toString()).apply();
                }
                return false;
            }
        });

        mNestScrPDF = findViewById(R.id.nScroll_custReport);
        mEditName = findViewById(R.id.edtName_custReport);
        // The name is joined as last, first, middle with spaces; when all three parts are blank,
        // the trimmed result is empty and the full_name string is shown instead.
        String userName = this.pm.get_lastName(false)+" "+this.pm.get_firstName(false)+" "+this.pm.get_middleName(false);
        if (TextUtils.isEmpty(userName.trim())) {
            userName = getString(R.string.full_name);
        }
        mEditName.setText(userName);

        mEditMRN = findViewById(R.id.edtMrn_custReport);

        String MRN = this.pm.get_MRN(false);
        mEditMRN.setText(MRN);
        
        mEditSex = findViewById(R.id.edtSex_custReport);
        
        String sex = this.pm.get_sex();

        // Maps the stored English values to Chinese labels; for any other value the field keeps
        // whatever text the layout gives it.
        if (sex.equals("Male")) {
            mEditSex.setText("男");
        } else if (sex.equals("Female")) {
            mEditSex.setText("女");
        } else if (sex.equals("Other")) {
            mEditSex.setText("其他");
        }


        mRecycImage = findViewById(R.id.image_custReport);
        mEditPerformedBy = findViewById(R.id.edtPerformedBy_custReport);
        String opt = this.pm.get_performedBy();
        // When no operator is recorded, the default_doctor string is used.
        String doc_operator = TextUtils.isEmpty(opt) ? getString(R.string.default_doctor) : this.pm.get_performedBy();
        mEditPerformedBy.setText(doc_operator);

        mEditDate = findViewById(R.id.edtDate_custReport);
        mEditDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //日曆
                datePicker(mEditDate);
            }
        });

        mEditExamDate = findViewById(R.id.edtExamDate_custReport);
        mEditExamDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //日曆
                datePicker(mEditExamDate);
            }
        });

        mEditIDCard = findViewById(R.id.edtIDCard_custReport);
        
        mEditBirthday = findViewById(R.id.edtBirthday_custReport);
        mEditBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //日曆
                datePicker(mEditBirthday);
            }
        });

        // The report date defaults to today, written as yyyy年MM月dd日 in the device's default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");          //日期格式
        Date date = new Date();
        mEditDate.setText(sdf.format(date));

        // The record date is split on commas and only the first part is parsed, as MM/dd/yyyy; if
        // that part does not parse, the exam date field is left empty.
        ArrayList<String> parts = new ArrayList<String>(Arrays.asList(this.pm.get_date().split(",")));

        sdf = new SimpleDateFormat("MM/dd/yyyy");  //只取當天的
        String dateTime = "";
        try {
            date = sdf.parse(parts.get(0));
            SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy年MM月dd日");
            dateTime = formattedDate.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mEditExamDate.setText(dateTime);

        // An 8-character birthday is read as MMddyyyy (characters 0–1 month, 2–3 day, 4–7 year)
        // and reordered to year年month月day日; any other length is shown unchanged.
        if (this.pm.get_birthday(false).length()!=8) {
            mEditBirthday.setText(this.pm.get_birthday(false));
        } else {
            String month = this.pm.get_birthday(false).substring(0,2);
            String day = this.pm.get_birthday(false).substring(2,4);
            String year = this.pm.get_birthday(false).substring(4,8);
            String birthday = year+"年"+month+"月"+day+"日";
            mEditBirthday.setText(birthday);
        }

        mImgOutput = findViewById(R.id.imgOutput_custReport);
        mImgOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fixedScreenOrientation();  // lock the current orientation while the PDF is generated
                setProgressDlgVisibility(true);
                // The folder name is MRN, then "_", then the last, first and middle names joined
                // by "_".
                String tempDir = pm.get_lastName(false)+"_"+pm.get_firstName(false)+"_"+pm.get_middleName(false);
                if (tempDir.length() <= 1) {
                    tempDir = getString(R.string.full_name);
                }
                exportDir = pm.get_MRN(false)+"_"+tempDir;
                // The add button is hidden for the length of the render and shown again in
                // onPDFDoneCallback, or on picker cancel.
                img_add.setVisibility(View.GONE);
                // 判斷開關是否需要自訂匯出資料夾
                if (prefs.getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false)) {
                    // The progress dialog is hidden while the system folder picker is open;
                    // exportLauncher shows it again after a folder is chosen.
                    setProgressDlgVisibility(false);
                    exportLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
                } else {
                    // Default export location: the custom-path flag is cleared before rendering.
                    PDFHelper.toggleExportCustomPathPDF = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrangementAndSavePDF();
                        }
                    }, 500); // 500ms delay

                }
            }
        });

        backBtn = findViewById(R.id.imgBack_custReport);

        UiHelper.Companion.adaptTopbar(backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so that the title and any focused row field are saved
                // before the activity finishes.
                onBackPressed();
            }
        });

        mLytShare = findViewById(R.id.lytShare_custReport);
        mLytShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fixedScreenOrientation();  // lock the current orientation while the PDF is generated
                // Same preparation as the output button, but it never asks for a custom folder,
                // and it flags the callback to share the result.
                shouldShareFile = true;
                setProgressDlgVisibility(true);
                String tempDir = pm.get_lastName(false)+"_"+pm.get_firstName(false)+"_"+pm.get_middleName(false);
                if (tempDir.length() <= 1) {
                    tempDir = getString(R.string.full_name);
                }
                exportDir = pm.get_MRN(false)+"_"+tempDir;
                img_add.setVisibility(View.GONE);
                PDFHelper.toggleExportCustomPathPDF = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrangementAndSavePDF();
                    }
                }, 500); // 500ms delay
            }
        });

        // EditText pairs for custom reports
        editTextPairs[0][0] = findViewById(R.id.edtReportCode1);
        editTextPairs[0][1] = findViewById(R.id.edtReportItem1);
        checkBoxes[0] = findViewById(R.id.chxReport1);

        editTextPairs[1][0] = findViewById(R.id.edtReportCode2);
        editTextPairs[1][1] = findViewById(R.id.edtReportItem2);
        checkBoxes[1] = findViewById(R.id.chxReport2);

        editTextPairs[2][0] = findViewById(R.id.edtReportCode3);
        editTextPairs[2][1] = findViewById(R.id.edtReportItem3);
        checkBoxes[2] = findViewById(R.id.chxReport3);

        editTextPairs[3][0] = findViewById(R.id.edtReportCode4);
        editTextPairs[3][1] = findViewById(R.id.edtReportItem4);
        checkBoxes[3] = findViewById(R.id.chxReport4);

        editTextPairs[4][0] = findViewById(R.id.edtReportCode5);
        editTextPairs[4][1] = findViewById(R.id.edtReportItem5);
        checkBoxes[4] = findViewById(R.id.chxReport5);

        editTextPairs[5][0] = findViewById(R.id.edtReportCode6);
        editTextPairs[5][1] = findViewById(R.id.edtReportItem6);
        checkBoxes[5] = findViewById(R.id.chxReport6);

        editTextPairs[6][0] = findViewById(R.id.edtReportCode7);
        editTextPairs[6][1] = findViewById(R.id.edtReportItem7);
        checkBoxes[6] = findViewById(R.id.chxReport7);

        editTextPairs[7][0] = findViewById(R.id.edtReportCode8);
        editTextPairs[7][1] = findViewById(R.id.edtReportItem8);
        checkBoxes[7] = findViewById(R.id.chxReport8);

        editTextPairs[8][0] = findViewById(R.id.edtReportCode9);
        editTextPairs[8][1] = findViewById(R.id.edtReportItem9);
        checkBoxes[8] = findViewById(R.id.chxReport9);

        editTextPairs[9][0] = findViewById(R.id.edtReportCode10);
        editTextPairs[9][1] = findViewById(R.id.edtReportItem10);
        checkBoxes[9] = findViewById(R.id.chxReport10);

        // 預設資料
        initMedicalOrderCode();
        // Sets each checkbox's visibility from the restored or default row text.
        for (int i = 0; i < 10; i++) {
            checkAndToggleCheckbox(i);
        }

        for (int i = 0; i < 10; i++) {
            // Copies the loop index into an effectively final local so that the focus lambdas can
            // capture it.
            int index = i;

            // Done hides the keyboard and clears focus, and clearing focus fires the focus
            // listener below, which saves the row.
            editTextPairs[i][0].setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardAndClearFocus((EditText) v);
                    return true;
                }
                return false;
            });

            editTextPairs[i][1].setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardAndClearFocus((EditText) v);
                    return true;
                }
                return false;
            });

            // Losing focus saves both fields of the row, trimmed, and updates that row's checkbox.
            editTextPairs[i][0].setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    saveToPrefs(index);
                }
            });

            editTextPairs[i][1].setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    saveToPrefs(index);
                }
            });
        }

        // Two-column grid; arrangementAndSavePDF reads this span count to work out how many images
        // sit in one row.
        mRecycImage.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new ImageAdapter(this, imgPaths, R.layout.item_report);
        mRecycImage.setAdapter(adapter);
        // Scrolling is left to the outer NestedScrollView that holds the whole report.
        mRecycImage.setNestedScrollingEnabled(false);
        // Adds the footer sentinel, so that the add button shows before any image has been chosen.
        imgPaths.add("footer");
        adapter.notifyDataSetChanged();
    }

    private void hideKeyboardAndClearFocus(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.clearFocus();
    }

    /**
     * Each default applies only when a key has never been saved, so a row that was cleared and
     * saved stays blank; rows 8 and 10 default to an empty code.
     */
    private void initMedicalOrderCode() {
        editTextPairs[0][0].setText(prefs.getString("REPORT_CUSTOM_CODE_1", "19005"));
        editTextPairs[0][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_1", "如指：甲狀腺、乳房、肺部、腎臟…等支付標準未列之超音波"));
        editTextPairs[1][0].setText(prefs.getString("REPORT_CUSTOM_CODE_2", "19001"));
        editTextPairs[1][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_2", "腹部（包括：肝、膽囊、胰脾、IVC、AROTA、腎臟及其他腹部超音波在內"));
        editTextPairs[2][0].setText(prefs.getString("REPORT_CUSTOM_CODE_3", "19009"));
        editTextPairs[2][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_3", "腹部超音波、追蹤性"));
        editTextPairs[3][0].setText(prefs.getString("REPORT_CUSTOM_CODE_4", "19007"));
        editTextPairs[3][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_4", "Echo guided bipsy, Aspiration"));
        editTextPairs[4][0].setText(prefs.getString("REPORT_CUSTOM_CODE_5", "19003"));
        editTextPairs[4][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_5", "婦科超音波"));
        editTextPairs[5][0].setText(prefs.getString("REPORT_CUSTOM_CODE_6", "19002"));
        editTextPairs[5][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_6", "術中超音波 Intra-operative echo"));
        editTextPairs[6][0].setText(prefs.getString("REPORT_CUSTOM_CODE_7", "19010"));
        editTextPairs[6][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_7", "產科超音波"));
        editTextPairs[7][0].setText(prefs.getString("REPORT_CUSTOM_CODE_8", ""));
        editTextPairs[7][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_8", "其他"));
        editTextPairs[8][0].setText(prefs.getString("REPORT_CUSTOM_CODE_9", "19015"));
        editTextPairs[8][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_9", "男性外生殖器官超音波"));
        editTextPairs[9][0].setText(prefs.getString("REPORT_CUSTOM_CODE_10", ""));
        editTextPairs[9][1].setText(prefs.getString("REPORT_CUSTOM_ITEM_10", ""));
    }

    /**
     * Preference keys are 1-based (row index 0 uses suffix 1), and apply writes them
     * asynchronously.
     */
    private void saveToPrefs(int index) {
        SharedPreferences.Editor editor = prefs.edit();
        String codeKey = "REPORT_CUSTOM_CODE_" + (index + 1);
        String itemKey = "REPORT_CUSTOM_ITEM_" + (index + 1);

        editor.putString(codeKey, editTextPairs[index][0].getText().toString().trim());
        editor.putString(itemKey, editTextPairs[index][1].getText().toString().trim());
        editor.apply();
        checkAndToggleCheckbox(index);
    }

    private void checkAndToggleCheckbox(int index) {
        String code = editTextPairs[index][0].getText().toString().trim();
        String item = editTextPairs[index][1].getText().toString().trim();

        // 如果 code 和 item 都是空字串，將對應的 checkbox 設為不可見
        if (code.isEmpty() && item.isEmpty()) {
            // GONE rather than INVISIBLE, so a blank row's checkbox takes up no space.
            checkBoxes[index].setVisibility(View.GONE);
        } else {
            checkBoxes[index].setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog always opens on today's date, not on the field's current text; month is 0-based,
     * so monthOfYear 0 with dayOfMonth 7 gives "…年01月07日".
     */
    private void datePicker(EditText dateTime) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        // date picker dialog
        datepicker = new DatePickerDialog(this, R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year2, int monthOfYear, int dayOfMonth) {
                String month = String.format(Locale.ENGLISH, "%02d月", monthOfYear + 1);
                String day = String.format(Locale.ENGLISH, "%02d日", dayOfMonth);
                String year = String.format(Locale.ENGLISH, "%04d年", year2);

                dateTime.setText(year + month + day);
            }
        }, year, month, day);

        // Spinner-only picker; setCancelable(false) stops back presses and outside touches from
        // dismissing it.
        datepicker.getDatePicker().setCalendarViewShown(false);
        datepicker.setCancelable(false);
        datepicker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns an "imgs" extra of comma-separated paths; for example "a.jpg,b.jpg"
        // becomes [a.jpg, b.jpg, footer], and a missing or empty extra leaves only the footer.
        if (requestCode == REQUEST_CODE_CUSTOM_PDF) {
            if (resultCode == RESULT_OK && data != null) {
                String intentImages = data.getStringExtra("imgs");
                if (intentImages == null || intentImages.length() == 0) {
                    imgPaths.clear();  //未選圖片時 清空
                    imgPaths.add("footer");
                } else {
                    imgPaths.clear();
                    String[] parts = intentImages.split(",");
                    imgPaths.addAll(Arrays.asList(parts));
                    imgPaths.add("footer");
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A call with false while no dialog exists returns without doing anything; dismissing sets the
     * field to null, so the next show builds a new dialog.
     */
    private void setProgressDlgVisibility(boolean visible) {
        // Init progress dlg.
        if (progressDialog == null) {
            if (!visible) {
                return;
            }
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            progressDialog.setCancelable(true);
        }

        // Show/dismiss progress dlg.
        if (visible) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Dismisses only if a dialog exists, unlike setProgressDlgVisibility(false), which expects one
     * to be there.
     */
    private void dismissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The title is saved on every back press, not only on Done; the row field that currently
        // has focus is saved here because its focus-loss save has not run yet.
        prefs.edit().putString(LEL_SYS_SETTING_PDF_TITLE, mEditTitle.getText().toString()).apply();
        View currentFocusView = getCurrentFocus();
        if (currentFocusView instanceof EditText) {
            EditText editText = (EditText) currentFocusView;
            int index = getEditTextIndex(editText);
            if (index != -1) {
                SharedPreferences.Editor editor = prefs.edit();
                // Chooses the CODE or ITEM key by checking which column of the row the focused
                // field is in.
                String key = editText == editTextPairs[index][0] ? "REPORT_CUSTOM_CODE_" + (index + 1) : "REPORT_CUSTOM_ITEM_" + (index + 1);
                editor.putString(key, editText.getText().toString().trim());
                editor.apply();
            }
            editText.clearFocus();
        }
        finish();
    }

    /**
     * Linear search over the ten rows; returns -1 for any field outside them, such as the title.
     */
    private int getEditTextIndex(EditText editText) {
        for (int i = 0; i < editTextPairs.length; i++) {
            if (editTextPairs[i][0] == editText || editTextPairs[i][1] == editText) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the progress dialog whenever the activity stops, for example when the share
        // chooser covers it.
        dismissProgressDlg();
    }

    @Override
    public void onResume() {
        super.onResume();

        DeviceSteeringHelper.updateScreenOrientation(this);  //更新螢幕
        // Only true when coming back from the share chooser, whose progress dialog is then closed.
        if (shareActivityDisplay) {
            shareActivityDisplay = false;
            dismissProgressDlg();
        }
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName());
    }

    @Override
    public void onPDFDoneCallback(String errorType,String errorMessage, String filePath) {
        // View work is posted to the UI thread whatever thread PDFHelper calls this from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A blank errorMessage means errorType's text is shown to the user instead.
                if (errorMessage.trim().length() == 0) {
                    CommonUtils.showDialogOnly(mNestScrPDF.getContext(), errorType);
                }else{
                    CommonUtils.showDialogOnly(mNestScrPDF.getContext(), errorMessage);
                }
                // Undoes the pagination margins using the child indices recorded in
                // arrangementAndSavePDF, then clears the list for the next render.
                for (int i = 0; i < topMarginImageIdx.size(); i++) {
                    View childView = mRecycImage.getChildAt(topMarginImageIdx.get(i));
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
                    params.topMargin = 0;
                    childView.setLayoutParams(params);
                }
                topMarginImageIdx.clear();
                // Returns the scroll view to its on-screen size after the fixed-width render.
                mNestScrPDF.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mNestScrPDF.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                mNestScrPDF.requestLayout();
                setProgressDlgVisibility(false);

                adapter.notifyDataSetChanged();
                img_add.setVisibility(View.VISIBLE);
                // Sharing waits until here so that the file at filePath already exists.
                if (shouldShareFile) {
                    shouldShareFile = false;
                    shareFilePath = filePath;
                    intentShare();
                }
                // 在操作完成後恢复屏幕方向
                restoreScreenOrientation();
            }
        });
    }

    /**
     * Pages the report for A4 output: one page height is the fixed render width times 297/210,
     * with the multiplication done first in integer arithmetic, so a width of 840 gives
     * 840*297/210 = 1188.
     */
    public void arrangementAndSavePDF() {
        // A4 size
        int A4_WIDTH = 210; // in mm
        int A4_HEIGHT = 297; // in mm
        // Height of one A4 page in layout pixels
        int onePageHeight;
        mNestScrPDF.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The width comes from a dimension resource, and page height is computed from this layout
        // parameter rather than from a measured width.
        mNestScrPDF.getLayoutParams().width = (int) getResources().getDimension(R.dimen.imageview_width);
        mNestScrPDF.requestLayout();
        onePageHeight = mNestScrPDF.getLayoutParams().width * A4_HEIGHT / A4_WIDTH;

        // 等待 mNestScrPDF 的佈局完成
        mNestScrPDF.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after the resized scroll view has been laid out, so the positions read here
                // match the render width.
                int[] scrlocation = new int[2];
                mNestScrPDF.getLocationOnScreen(scrlocation);
                int[] recyclocation = new int[2];
                mRecycImage.getLocationOnScreen(recyclocation);
                // Offset of the image grid from the top of the scroll content; scrollY turns a
                // screen position into a content position.
                int recyOffset = recyclocation[1] - scrlocation[1] + mNestScrPDF.getScrollY();
                // pageNo is the ceiling of offset divided by page height, and pageBottom is the
                // grid space left on that page; for an offset of 1500 and page height 1188, pageNo
                // is 2 and pageBottom is 2376-1500 = 876.
                int pageNo = recyOffset % onePageHeight == 0 ? recyOffset / onePageHeight : (recyOffset / onePageHeight) + 1;
                int pageBottom = ((pageNo) * onePageHeight) - recyOffset;
                int getRowOfPageBottom;
                // Counts laid-out child views minus the footer.
                int TotalChild = mRecycImage.getChildCount() -1;  // exclude "footer"
                if (TotalChild > 0) {
                    // Rows that fit above the page break, from the first child's height and capped
                    // at 4; for example 876/300 gives 2 rows.
                    getRowOfPageBottom = pageBottom / mRecycImage.getChildAt(0).getHeight();
                    getRowOfPageBottom = getRowOfPageBottom > 4 ?  4 : getRowOfPageBottom ;  // at most 4 rows
                }else {
                    getRowOfPageBottom = 1;  //不能設為0 -> 圖片空白時會超出範圍 且計算itemview會出錯
                }
                cumulativeTopMargin = 0;
                // 取得GridLayoutManager 判断垂直和水平时每行显示item 的个数
                GridLayoutManager gridLayoutManager = (GridLayoutManager) mRecycImage.getLayoutManager();
                int ColumnNum = gridLayoutManager.getSpanCount();
                // With 2 rows and 2 columns, 4 images stay on the current page, and every later
                // page holds 4 rows, which is 8 images.
                int FirstPageImagecnt = getRowOfPageBottom * ColumnNum;
                int ColumnSpace = ColumnNum * 4;  // images per full page (4 rows)

                if (TotalChild > FirstPageImagecnt) {
                    // Ceiling division of the remaining images by images per page; for example 13
                    // images give (13-4+7)/8 = 2 more pages.
                    int finishedPageNo = ((TotalChild - (FirstPageImagecnt)) + (ColumnSpace - 1)) / ColumnSpace;
                    finishedPageNo = finishedPageNo + pageNo; //統計總頁數
                    for (int i = 0; i < (finishedPageNo - pageNo); i++) {
                        int lastTopMargin = 0;
                        for (int ii = 0; ii < ColumnNum; ii++) {  //固定控制X軸圖片數
                            // The first row of extra page i starts at child index
                            // FirstPageImagecnt + i*ColumnSpace; for example, page 1 uses children
                            // 12 and 13.
                            View childView = mRecycImage.getChildAt((FirstPageImagecnt) + (i * ColumnSpace) + ii);
                            topMarginImageIdx.add((FirstPageImagecnt) + (i * ColumnSpace) + ii);  //紀錄有設置 topmargin的ImageIdx
                            if (childView != null) {
                                int[] childLocation = new int[2];
                                childView.getLocationOnScreen(childLocation);
                                // cumulativeTopMargin is added because positions read in this pass
                                // do not yet include the margins set for earlier pages.
                                int childTop = childLocation[1] - scrlocation[1] + mNestScrPDF.getScrollY() + cumulativeTopMargin;  //imageview 位置+偏移的值
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
                                // The margin moves the row down so that its top lands exactly on
                                // the page boundary; for example, a boundary at 2376 with childTop
                                // 2200 gives 176.
                                int newtmpTopMargin = onePageHeight * (i+pageNo)  - childTop;  //去除前面已經設置的高度再計算
                                params.topMargin = newtmpTopMargin;
                                lastTopMargin = newtmpTopMargin;
                                childView.setLayoutParams(params);
                            }
                        }
                        // All columns of a row share one top, so the last column's margin is added
                        // to the running total.
                        cumulativeTopMargin = cumulativeTopMargin+lastTopMargin;
                    }
                }

                // Renders with the margins in place; completion returns through onPDFDoneCallback.
                PDFHelper.savePdfFile(ReportCustomActivity.this, mNestScrPDF, exportDir);
                // Remove the listener to avoid repeated calls
                mNestScrPDF.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Shares the PDF through the FileProvider authority "<package>.fileprovider"; if the file is
     * missing, no chooser is shown.
     */
    private void txvShareFile() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        Uri fileUri = null;
        File imageFile = new File(shareFilePath);
        Log.d("LesonoDEBUG","shareLauncher imageFile.exists:"+imageFile.getAbsolutePath());
        if (imageFile.exists()) {
            fileUri = FileProvider.getUriForFile(ReportCustomActivity.this, this.getPackageName()+".fileprovider", imageFile);
        }
        if (fileUri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Marks the chooser as shown so that onResume closes the progress dialog when the user
            // returns.
            shareActivityDisplay = true;
            startActivity(Intent.createChooser(intent, "Share to..."));
        }
    }

    /**
     * When the connected SSID contains any of four probe SSID names, the app remembers it,
     * releases the probe, disconnects, and shares after 5 seconds; otherwise, or when wifiManager
     * is null, it shares at once.
     */
    private void intentShare() {
        GlobalParamInfo.isBreakProbeWiFiConnectforSendDICOM = true;
        MainActivity2.isBreakProbeWiFiConnectforSendDICOM = true;
        if (WifiControl.wifiManager != null) {
            if (!WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name1)) && !WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name2)) && !WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name3)) && !WifiControl.getConnectedSSID().contains(getString(R.string.ssid_name4))) {
                txvShareFile();
            } else {
                // Connected to the probe's WiFi: remember it and disconnect before sharing
                AppConstant.Re_SSID = WifiControl.getConnectedSSID();
                if (DeviceConnActivity.uniqueProbe != null) {
                    Probe.LelReleaseJniRes();
                }
                WifiControl.wifiDisconnect(this);
                setProgressDlgVisibility(true);  //延遲跳轉
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setProgressDlgVisibility(false);
                            }
                        });
                        txvShareFile();
                    }
                }, 5000); // 5000ms delay
            }
        } else {
            txvShareFile();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 無需在這裡添加額外的代碼，只需有這個方法即可
    }

    // 固定屏幕方向為当前屏幕方向
    private void fixedScreenOrientation() {
        // Only the portrait and landscape values are locked; any other orientation value leaves
        // the requested orientation unchanged.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    // 恢复屏幕方向（允许方向随着旋转变化）
    private void restoreScreenOrientation() {
        // The preference defaults to true, which lets the orientation follow the device; otherwise
        // landscape is forced.
        if (prefs.getBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Binds imgPaths into the grid: the "footer" entry becomes the add button, and every other
     * entry is loaded as an image file path with Glide.
     */
    class ImageAdapter extends BaseAdapter<String> {
        public ImageAdapter(Context context, List<String> data, int layoutId) {
            super(context, data, layoutId);
        }

        @Override
        public void doOnBindViewHolder(BaseViewHolder holder, int position) {
            String path = imgPaths.get(position);

            // Reassigned on every bind, which is what makes img_add refer to the last bound view.
            img_add = (ImageView) holder.findView(R.id.iv_report);

            if (path.equals("footer")) {
                img_add.setImageResource(R.drawable.ic_add_circle_black_24dp);
                img_add.setScaleType(ImageView.ScaleType.CENTER);
                // The record's image list is comma-separated, and an empty string splits into
                // [""], which counts as having no images and shows a toast.
                img_add.setOnClickListener(v -> {
                    String tempPath = pm.get_imagePath();
                    List<String> tempParts = Arrays.asList(tempPath.split(","));
                    List<String> intentImages = new ArrayList<>(tempParts);
                    if (intentImages.size() == 0 || (intentImages.size() == 1 && intentImages.get(0).equals(""))) {
                        CommonUtils.showToast(ReportCustomActivity.this, getString(R.string.exam_no_image), Toast.LENGTH_SHORT);
                    } else {
                        Intent intent = new Intent(ReportCustomActivity.this, ReportSelectImgActivity.class);
                        // Passes the adapter position and the patient ID; the chosen paths come
                        // back in onActivityResult.
                        intent.putExtra("Position", position);
                        intent.putExtra("Patient_Exam_ID", patientID);
                        startActivityForResult(intent, REQUEST_CODE_CUSTOM_PDF);
                    }
                });
            } else {
                img_add.setScaleType(ImageView.ScaleType.FIT_CENTER);
                GlideApp.with(ReportCustomActivity.this).load(path).into(img_add);
                // Holders are recycled, so this clears any add-button listener left on a view that
                // now shows an image.
                img_add.setOnClickListener(null);
            }
        }
    }

}
