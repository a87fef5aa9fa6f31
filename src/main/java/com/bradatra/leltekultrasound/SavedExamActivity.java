/*
 * Lists saved exams loaded from the SQLite helper, newest first, and lets the user search,
 * multi-select, delete, re-edit or export them. patientModels mirrors the database, while
 * searchPatientModels holds the rows shown on screen. List positions, selection flags and delete
 * indices all refer to searchPatientModels, so after any change both lists must be rebuilt
 * together. Selection changes from row taps, the select-all button and back all reach the
 * adapter's selection listener, which swaps the toolbars and the count text. Export filters the
 * selected exams, may ask for a document tree, asks for a format, then exports one exam at a time
 * through CommonUtils, counting completions in onDoneMessage to drive a progress dialog.
 */
package com.bradatra.leltekultrasound;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.bradatra.leltekultrasound.adapter.SavedExamAdapter;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.SqliteHelper;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.StorageCapacityUtils;
import com.bradatra.viewer.model.Probe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own click, item-click and long-click listener. It is also the CommonUtils
 * multi-selection callback, whose onDoneMessage advances the export progress dialog.
 */
public class SavedExamActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CommonUtils.MultiSelectionCallback {

    /**
     * Static so a return from another screen can be detected. It is set before opening the re-edit
     * screen, then read and cleared in onResume, which reloads the list only when it is true.
     */
    public static boolean isBackFromPatientActivityPage;
    /**
     * Set true when a row opens the detail screen, and false when the back action closes this
     * screen.
     */
    public static boolean isFromSavedExamActivityPage;
    private ListView lstSavedExam;
    private LinearLayout ltyCheckToolList;
    private ImageView imgMenu, imgBack;
    /**
     * Full list as read from the database, sorted by start time, newest first. The adapter is
     * first created over this list.
     */
    ArrayList<PatientModel> patientModels = new ArrayList<>();
    /**
     * Rows currently displayed: either all of patientModels or the search matches. Every ListView
     * position, every selection count and each delete index reads this list, so it must keep the
     * adapter's row order.
     */
    ArrayList<PatientModel> searchPatientModels = new ArrayList<>();
    private LinearLayout lytSavedExamSearch, lytSavedExamSearchToolList;
    private TextView txvSavedExamSelect, txvDelete;
    private EditText edtSavedExamSearch;
    private TextView txvExamNumber;
    private ImageView imgSavedExamSearchAll, imgSavedExamCheckBox, imgSavedExamDelete, imgSavedExamExportFile;
    private int nSelected = 0;
    private SavedExamAdapter adapter;
    private String Re_SSID = "";
    private boolean bForce_Connect_SSID = false;
    private Dialog progressDialog = null;
    /**
     * True while at least one shown row is selected. While true, row taps toggle selection instead
     * of opening the detail screen, and long presses are ignored.
     */
    private boolean isAnySelected = false;
    /**
     * Mirrors search box focus; while true, row taps and long presses do nothing.
     */
    private boolean isEditingSearch = false;
    /**
     * Set by the bulk delete when any selected exam has zero duration, so the cannot-delete toast
     * can follow the removal of the others.
     */
    private boolean hasInProgressExam = false;
    private SharedPreferences prefs;
    List<String> examTimeForStudyIDList = new ArrayList<>();  // 檢查時間 for StudyID
    /**
     * Separates several file paths packed into one comma-separated entry of a path field.
     */
    private final String delimiter = ";";
    private int imageFormat = 0; // 0:JPG, 1:PNG, 2:BMP, 3:DCM
    /**
     * Whether any exportable exam has an .mp4 path. Computed in exportMultipleExams and passed to
     * the format dialog and to every export call.
     */
    private boolean hasVideo = false;
    /**
     * Read from preferences at each export. When true, the storage check in exportWithDelay uses
     * the picked tree Uri instead of null.
     */
    private boolean toggleExportCustomPath = false;
    /**
     * Totals for one export run: entries passing the DICOM feature check, .mp4 files, and all
     * pixel spacing entries. All three are reset each time the format dialog is confirmed.
     */
    private int totalPixelSpacingNum = 0;
    private int totalVideoNum = 0;
    private int totalFileNum = 0;
    /**
     * Per-exam counterparts of the totals, reset for each exam and then copied into the lists
     * below.
     */
    private int pixelSpacingNum = 0;
    private int videoNum = 0;
    private boolean hasMultiFrame = false;
    /**
     * Indexed like the exportable list, one entry per exam. exportWithDelay reads them to choose
     * the last export argument.
     */
    private ArrayList<Boolean> examHasMultiFrame = new ArrayList<>();
    private ArrayList<Integer> examVideoNum = new ArrayList<>();
    private ArrayList<Integer> examPixelSpacingNum = new ArrayList<>();
    private String exportableNextDirName = "";  // 下一個要輸出的病患資料夾明稱
    private String multiExportFolder = "";  // Export多個資料夾
    /**
     * Counts onDoneMessage calls while the progress dialog is open; the count runs from 0 up to
     * totalExportCount + 1.
     */
    private int exportDoneCount = 0;
    private int totalExportCount = 0;
    private Dialog multiExportProgressDialog;
    private TextView txvExportExamName;
    private TextView txvProgressPercentage;
    private ProgressBar progressExport;
    /**
     * Selected exams that have at least one .jpg or .mp4 path. Kept as a field so the document
     * tree result callback can continue the export.
     */
    private List<PatientModel> exportableList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_exam);
        // This is the file name Android's default shared preferences use; exportMultipleExams
        // reads SETTINGS_EXPORT_CUSTOM_PATH from it.
        prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // Finds the views, wires the listeners, loads the exams and builds the adapter, so
        // everything is ready before onResume runs.
        loadLayout();
        Brightness.setLelBrightnessMax(this);
    }

    private void showToast(String message) {
        CommonUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    /**
     * Finds views and attaches listeners first, then loads data. The adapter is created last,
     * after updatePatientModels has filled patientModels. Listeners that use adapter can only fire
     * after this method returns, so the late creation is not a problem for them.
     */
    private void loadLayout() {
        lytSavedExamSearchToolList = findViewById(R.id.lytSavedExamSearchToolList);
        ltyCheckToolList = findViewById(R.id.ltyCheckToolList);
        // List View
        lstSavedExam = findViewById(R.id.lstSavedExam);
        lstSavedExam.setOnItemClickListener(this);
        lstSavedExam.setOnItemLongClickListener(this);
        // Menu
        imgMenu = findViewById(R.id.saved_imgMenu);
        imgMenu.setOnClickListener(this);
        txvDelete = findViewById(R.id.txvDelete);
        txvDelete.setOnClickListener(this);
        imgBack = findViewById(R.id.saved_imgBack);
        imgBack.setOnClickListener(this);
        txvExamNumber = findViewById(R.id.txvExamNumber);
        // Search
        lytSavedExamSearch = findViewById(R.id.lytSavedExamSearch);
        txvSavedExamSelect = findViewById(R.id.txvSavedExamSelect);
        imgSavedExamSearchAll = findViewById(R.id.imgSavedExamSearchAll);
        imgSavedExamSearchAll.setOnClickListener(this);
        imgSavedExamCheckBox = findViewById(R.id.imgSavedExamCheckBox);
        // Toggles between selecting every shown row and clearing them all. If any row is
        // unselected, all become selected; if every row is already selected, or the list is empty,
        // all are cleared. Example: 3 rows with 1 selected end with 3 selected, and 3 of 3
        // selected end with 0.
        imgSavedExamCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Despite its name, this holds the target state: true means an unselected row was
                // found, so everything will be selected.
                boolean isAllSelected = false;
                for (PatientModel pm : searchPatientModels) {
                    if (!pm.isSelected()) { // 1. 先找出所有 isSelected 的狀態是否一致
                        isAllSelected = true;                    // 會是一開始沒被選就是 true 被選就是false
                        break;
                    }
                }

                for (PatientModel pm : searchPatientModels) { // 2. 根據 boolean 設定所有項目
                    pm.setSelected(isAllSelected);   // true ; false
                }

                if (isAllSelected) {    // 3. 根據結果決定按鈕的 icon
                    imgSavedExamCheckBox.setImageResource(R.drawable.icon_select_all_btn);
                    ltyCheckToolList.setVisibility(View.VISIBLE);
                    lytSavedExamSearchToolList.setVisibility(View.GONE);
                } else {
                    imgSavedExamCheckBox.setImageResource(R.drawable.icon_check_box_btn);
                    ltyCheckToolList.setVisibility(View.GONE);
                    lytSavedExamSearchToolList.setVisibility(View.VISIBLE);
                }

                // The selection flags live in the models, so the adapter must be told to redraw
                // its rows.
                adapter.notifyDataSetChanged();
                isAnySelected = isAllSelected;    // 4. callback 自訂則必需自己更新 Activity 的值
                // Passes the same value for both flags, because after this toggle the rows are
                // either all selected or none. The listener then refreshes the count text.
                if (adapter.getSelectionChangedListener() != null) {
                    adapter.getSelectionChangedListener().onSelectionChanged(isAnySelected, isAllSelected);
                }
            }
        });
        imgSavedExamDelete = findViewById(R.id.imgSavedExamDelete);
        imgSavedExamDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every selected exam except in-progress ones, which have zero duration
                // and are left in place. Example: with 3 selected, one of them at duration 0, two
                // are deleted after confirmation and the cannot-delete toast follows.
                List<PatientModel> deletePatientModel = new ArrayList<>();
                hasInProgressExam = false;  // reset
                for (PatientModel pm : searchPatientModels) {
                    if (pm.isSelected()) {
                        // A duration of zero marks an exam that is still running.
                        if (pm.get_duration() == 0) {
                            hasInProgressExam = true;
                        } else {
                            deletePatientModel.add(pm);
                        }
                    }
                }
                // Nothing deletable, so no dialog is shown. The toast distinguishes "only
                // in-progress exams were selected" from "nothing was selected".
                if (deletePatientModel.isEmpty()) {
                    if (hasInProgressExam) {
                        showToast(getString(R.string.cannot_delete));
                    } else {
                        showToast(getString(R.string.saved_exam_no_seleted));
                    }
                    return;
                }
                (new AlertDialog.Builder(SavedExamActivity.this)).setTitle(getString(R.string.warning)).setMessage(getString(R.string.saved_exam_delete))
                    .setPositiveButton(getString(R.string.delete), (dialog, id) -> {
                        // Each exam's index is looked up again by patient id. removeFromDB takes a
                        // position in searchPatientModels, and earlier removals in this loop shift
                        // the positions.
                        for(PatientModel pmFromSelected : deletePatientModel) {
                            long patientIdFromSelected = pmFromSelected.get_patientId();
                            int indexOfPatientModels = -1;

                            for (int i = 0; i < searchPatientModels.size(); i++) {
                                long currentPatientId = searchPatientModels.get(i).get_patientId();
                                if (currentPatientId == patientIdFromSelected) {
                                    indexOfPatientModels = i;
                                    break; // 找到後可以提前跳出循環
                                }
                            }

                            // If the id is no longer shown, files and database rows are left
                            // alone, but the object removal below still runs.
                            if (indexOfPatientModels >= 0) {
                                removeFromDB(indexOfPatientModels);
                            }
                            // Removed only after removeFromDB, because that method reads the entry
                            // at the index.
                            searchPatientModels.remove(pmFromSelected);
                        }
                        // Reloads patientModels from the database so the deleted exams drop out of
                        // the full list.
                        updatePatientModels();
                        // With no search text, the shown list is rebuilt from the full list. With
                        // a search active, the filtered list is kept; the deleted exams were
                        // already removed from it, so the current filter stays applied.
                        if (edtSavedExamSearch.getText().toString().length() == 0) {
                            searchPatientModels.clear();
                            searchPatientModels.addAll(patientModels);
                            adapter.refreshView(patientModels);
                        } else {
                            adapter.refreshView(searchPatientModels);
                        }
                        setExamNumber(searchPatientModels.size());
                        if (hasInProgressExam) {
                            showToast(getString(R.string.cannot_delete));
                        }
                        // Clears any selection that is left, including skipped in-progress exams,
                        // and ends selection mode.
                        for (PatientModel pm : searchPatientModels) {
                            pm.setSelected(false);
                        }
                        adapter.notifyDataSetChanged();
                        isAnySelected = false;
                        if (adapter.getSelectionChangedListener() != null) {
                            adapter.getSelectionChangedListener().onSelectionChanged(false, false);
                        }
                        // Written after the listener's own text update, so this wording is the one
                        // left on screen.
                        txvSavedExamSelect.setText(getString(R.string.saved_exam_select) + " 0 " + getString(R.string.saved_exam_select_cases));
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();

            }
        });

        imgSavedExamExportFile = findViewById(R.id.imgSavedExamExportFile);
        // Collects the selected exams together with one time value per exam for the StudyID, then
        // hands both lists to exportMultipleExams.
        imgSavedExamExportFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so the time list is rebuilt in the same order as the exam list
                // below.
                examTimeForStudyIDList.clear();
                List<PatientModel> exportPatientModel = new ArrayList<>();
                for (PatientModel pm : searchPatientModels) {
                    if (pm.isSelected()) {
                        String get_time = pm.get_time();    // create the StudyID

                        // Only the part of the time field before the first comma is used; for
                        // example "t1,t2" gives "t1".
                        String result = getFirstValue(get_time);

                        // A single space is stored when the time is empty or null. This keeps one
                        // entry per exam, so its indices match exportPatientModel.
                        if (!result.isEmpty()) {
                            examTimeForStudyIDList.add(result);
                        } else {
                            examTimeForStudyIDList.add(" ");
                        }
                        exportPatientModel.add(pm.copyPM());
                    }
                }
                exportMultipleExams(exportPatientModel);
            }
        });

        edtSavedExamSearch = findViewById(R.id.edtSavedExamSearch);
        // Tells the adapter whether the search box is being edited. The same flag makes item
        // clicks and long clicks do nothing.
        edtSavedExamSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isEditingSearch = hasFocus;
                adapter.setEditingSearch(isEditingSearch);
            }
        });
        edtSavedExamSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Shows the clear button only while the search box holds text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    imgSavedExamSearchAll.setVisibility(View.INVISIBLE);
                } else {
                    imgSavedExamSearchAll.setVisibility(View.VISIBLE);
                }
            }

        });

        // The Done key runs the search with a result-count toast, then drops focus and leaves
        // search-editing mode. Returning false leaves the action unconsumed, so default handling
        // still runs.
        edtSavedExamSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    resetSavedExamWithSearch(true);
                    edtSavedExamSearch.clearFocus();
                    isEditingSearch = false;
                    adapter.setEditingSearch(isEditingSearch);
                }
                return false;
            }
        });

        // Must run before the adapter is built, because it fills patientModels, which both the
        // adapter and searchPatientModels start from.
        updatePatientModels();
        adapter = new SavedExamAdapter(this, patientModels);
        // Each new adapter needs this listener, which is why onResume calls this again after
        // replacing the adapter.
        setAdapterOnSelectionChangedListener(adapter);
        lstSavedExam.setAdapter(adapter);
        searchPatientModels.addAll(patientModels);  // 正確添加到 searchPatientModels
        setExamNumber(searchPatientModels.size());
    }

    /**
     * Installs the listener that keeps the toolbars and count text in step with selection. All
     * selected shows the select-all icon with the selection toolbar. Some selected shows the
     * checkbox icon with the selection toolbar. None selected shows the checkbox icon with the
     * search toolbar.
     */
    private void setAdapterOnSelectionChangedListener(SavedExamAdapter adapter) {
        adapter.setOnSelectionChangedListener(new SavedExamAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(boolean anySelected, boolean allSelected) {
                // The activity flag is updated here as well, so callers that only notify the
                // listener still switch row tap behaviour.
                isAnySelected = anySelected;
                if (allSelected) {
                    imgSavedExamCheckBox.setImageResource(R.drawable.icon_select_all_btn);
                    ltyCheckToolList.setVisibility(View.VISIBLE);
                    lytSavedExamSearchToolList.setVisibility(View.GONE);
                } else {
                    if (!anySelected) {
                        imgSavedExamCheckBox.setImageResource(R.drawable.icon_check_box_btn);
                        ltyCheckToolList.setVisibility(View.GONE);
                        lytSavedExamSearchToolList.setVisibility(View.VISIBLE);
                    } else {
                        imgSavedExamCheckBox.setImageResource(R.drawable.icon_check_box_btn);
                        ltyCheckToolList.setVisibility(View.VISIBLE);
                        lytSavedExamSearchToolList.setVisibility(View.GONE);
                    }
                }
                updateSelectedTextView();
            }
        });
    }

    /**
     * Returns the text before the first comma, the whole string when there is no comma, and an
     * empty string for null or empty input. Example: "a,b,c" gives "a" and "abc" gives "abc".
     */
    private String getFirstValue(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        int splitIndex = input.indexOf(',');
        return (splitIndex != -1) ? input.substring(0, splitIndex) : input;
    }

    @SuppressLint("SetTextI18n")
    private void updateSelectedTextView() {
        int selectedCount = getSelectedCount();
        if (selectedCount == 0) {
            txvSavedExamSelect.setText(" 0 " + getString(R.string.saved_exam_select_cases) + " " + getString(R.string.saved_exam_select));
        } else if (selectedCount == searchPatientModels.size()) {
            txvSavedExamSelect.setText(getString(R.string.saved_exam_select_all));
        } else if (selectedCount == 1) {
            txvSavedExamSelect.setText(" 1 " + getString(R.string.saved_exam_select_case) + " " + getString(R.string.saved_exam_select_singular));
        } else {
            txvSavedExamSelect.setText(" " + selectedCount + " " + getString(R.string.saved_exam_select_cases) + " " + getString(R.string.saved_exam_select));
        }
    }

    /**
     * Counts selected rows in the shown list only; rows hidden by the search filter are not
     * counted.
     */
    private int getSelectedCount() {
        int counter = 0;
        for (PatientModel pm : searchPatientModels) {
            if (pm.isSelected()) {
                counter++;
            }
        }
        return counter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saved_imgMenu:
                // The popup is placed from the menu icon's screen coordinates; showPopup then
                // shifts it 30 pixels right and down.
                int[] location = new int[2];
                imgMenu.getLocationOnScreen(location);
                Point p = new Point();
                p.x = location[0];
                p.y = location[1];
                showPopup(p);
                break;
            case R.id.saved_imgBack:
                handleBackAction();
                break;
            case R.id.imgSavedExamSearchAll:
                // Clearing the text hides this button through the TextWatcher. The full list is
                // then restored with a count toast.
                edtSavedExamSearch.setText("");
                resetSavedExamWithSearch(true);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a menu popup at screen point p plus a 30 pixel offset. The patient info item opens
     * PatientActivity and the saved exam item opens a new instance of this activity; both close
     * the popup. The other three items only show a toast and leave the popup open.
     */
    private void showPopup(Point p) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(SavedExamActivity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup, null);

        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setContentView(popupView);

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes key input and the back key can dismiss it.
        popupWindow.setFocusable(true);

        Drawable background = new BitmapDrawable();
        popupWindow.setBackgroundDrawable(background);

        int OFFSET_X = 30;
        int OFFSET_Y = 30;
        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);

        TextView txvEditParentInfo = popupView.findViewById(R.id.txvEditParentInfo);
        TextView txvSavedExam = popupView.findViewById(R.id.txvSavedExam);
        TextView txvCurrentExam = popupView.findViewById(R.id.txvCurrentExam);
        TextView txvSetting = popupView.findViewById(R.id.txvSetting);
        TextView txvAbout = popupView.findViewById(R.id.txvAbout);

        txvEditParentInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentSendMsg2Activity = new Intent(SavedExamActivity.this, PatientActivity.class);
                startActivity(intentSendMsg2Activity);
                popupWindow.dismiss();
            }
        });

        txvSavedExam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentSendMsg2Activity = new Intent(SavedExamActivity.this, SavedExamActivity.class);
                startActivity(intentSendMsg2Activity);
                popupWindow.dismiss();

            }
        });

        txvCurrentExam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToast(getString(R.string.cur_exam));
            }
        });

        txvSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToast(getString(R.string.setting));
            }
        });

        txvAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToast(getString(R.string.about));
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isEditingSearch) {
            return;
        }
        if (!isAnySelected) {
            Intent intentDetail = new Intent(this, SavedExamDetailActivity.class);
            // position indexes searchPatientModels, because the adapter's rows come from that
            // list.
            intentDetail.putExtra("patientId", searchPatientModels.get(position).get_patientId());
            Bundle bundle = new Bundle();
            bundle.putString("LAST_ACTIVITY_FROM", "SavedExamActivity");
            intentDetail.putExtras(bundle);
            isFromSavedExamActivityPage = true;
            // Resets the CommonUtils multi-selection callback to null before another screen opens;
            // export sets it again when needed.
            CommonUtils.initMultiSelectionCallback(null);
            startActivity(intentDetail);
        } else {
            PatientModel checkedPatientModel = searchPatientModels.get(position);
            checkedPatientModel.setSelected(!checkedPatientModel.isSelected());
            adapter.notifyDataSetChanged();
            // Recomputed over every shown row: anySelected turns true at the first selected row,
            // and allSelected turns false at the first unselected one. Example: 2 of 3 selected
            // gives true and false.
            boolean anySelected = false;
            boolean allSelected = true;
            for (PatientModel pm : searchPatientModels) {
                if (pm.isSelected()) {
                    anySelected = true;
                } else {
                    allSelected = false;
                }
            }
            isAnySelected = anySelected;
            if (adapter.getSelectionChangedListener() != null) {
                adapter.getSelectionChangedListener().onSelectionChanged(anySelected, allSelected);
            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (isAnySelected || isEditingSearch) {
            return true;
        }

        final PatientModel selectedPatientModel = searchPatientModels.get(position);
        String[] menus = {getResources().getString(R.string.delete), getResources().getString(R.string.re_edit_pi)};

        AlertDialog alertDialog = (new AlertDialog.Builder(this)).setItems(menus, (dialog, which) -> {
            // Zero duration marks an exam still in progress; neither delete nor re-edit is allowed
            // for it.
            if (selectedPatientModel.get_duration() == 0) {
                if (which == 0) {
                    showToast(getString(R.string.cannot_delete));
                } else if (which == 1) {
                    showToast(getString(R.string.re_edit_pi_cannot_edit));
                }
                return;
            }

            if (which == 0) {
                AlertDialog alert = new AlertDialog.Builder(this).
                	setTitle(getString(R.string.warning))
                	.setMessage(getString(R.string.confirmDelete) + " " + getString(R.string.mrn) + ":" + selectedPatientModel.get_MRN(false) + " ? ")
                        .setPositiveButton(getString(R.string.confirm), (dialog1, which1) -> {
                            Log.d("2024xxxx", "delete 1_1 with position = " + position);
                            // Files and database rows go first because removeFromDB reads the
                            // model at this index; the list entry is removed right after.
                            removeFromDB(position);
                            searchPatientModels.remove(position);
                            updatePatientModels();
                            // Same refresh rule as the bulk delete: no search text rebuilds the
                            // shown list from the full one; otherwise the filtered list, minus
                            // this exam, is kept.
                            if (edtSavedExamSearch.getText().toString().length() == 0) {
                                searchPatientModels.clear();
                                adapter.refreshView(patientModels);
                                searchPatientModels.addAll(patientModels);
                            } else {
                                adapter.refreshView(searchPatientModels);
                            }
                            setExamNumber(searchPatientModels.size());
                        }).setNegativeButton(getString(R.string.cancel), (dialog1, which1) -> {
                        dialog1.dismiss();
                    }).show();
                // Closes the menu while the confirmation dialog stays open.
                dialog.dismiss();
            } else if (which == 1) {
                Intent intentPreview = new Intent(this, PatientActivity.class);
                Bundle bundle;
                bundle = new Bundle();
                bundle.putLong("REEDIT_PATIENT_ID", selectedPatientModel.get_patientId());
                bundle.putBoolean("FROM_RE_EDIT", true);
                intentPreview.putExtras(bundle);
                CommonUtils.initMultiSelectionCallback(null);
                startActivity(intentPreview);
                // Set so that onResume reloads the list and adapter when this screen comes back,
                // picking up the edited data.
                isBackFromPatientActivityPage = true;
            }
        }).create();

        alertDialog.show();
        return true;
    }

    /**
     * Deletes an exam's files, its database data and its name fields, given a position in
     * searchPatientModels. Each of the four path fields is a comma list, and an entry may pack
     * several paths separated by ';'. Example: "a.jpg,b1.png;b2.png" deletes a.jpg, b1.png and
     * b2.png. Missing files and failed deletions are only logged and never stop the database
     * deletion.
     */
    private void removeFromDB(int pos) {
        PatientModel selectedPatientModel = searchPatientModels.get(pos);
        SqliteHelper sqlite = SqliteHelper.getInstance(getApplicationContext());
        // An empty field splits into one empty entry, which names no existing file and only
        // produces a log line.
        String[] imagePaths = selectedPatientModel.get_imagePath().split(",");
        for (int i = 0; i < imagePaths.length; i++) {
            if (imagePaths[i].contains(delimiter)) {
                String[] multiImagePaths = imagePaths[i].split(delimiter);
                for (int j = 0; j < multiImagePaths.length; j++) {
                    File file = new File(multiImagePaths[j]);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(getString(R.string.log_tag), "successful to delete " + j + " multiImages");
                        } else {
                            Log.d(getString(R.string.log_tag), "failed to delete");
                        }
                    } else {
                        Log.d(getString(R.string.log_tag), "file not exists");
                    }
                }
            } else {
                File file = new File(imagePaths[i]);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(getString(R.string.log_tag), "successful to delete");
                    } else {
                        Log.d("debug", "failed to delete");
                    }
                } else {
                    Log.d("debug", "file not exists");
                }
            }
        }
        String[] pwInfoPaths = selectedPatientModel.get_pwInfoPath().split(",");
        for (int i = 0; i < pwInfoPaths.length; i++) {
            if (pwInfoPaths[i].contains(delimiter)) {
                String[] multiPWInfoPaths = pwInfoPaths[i].split(delimiter);
                for (int j = 0; j < multiPWInfoPaths.length; j++) {
                    File file = new File(multiPWInfoPaths[j]);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(getString(R.string.log_tag), "successful to delete " + j + " multiPWInfos");
                        } else {
                            Log.d(getString(R.string.log_tag), "failed to delete");
                        }
                    } else {
                        Log.d(getString(R.string.log_tag), "file not exists");
                    }
                }
            } else {
                File file = new File(pwInfoPaths[i]);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(getString(R.string.log_tag), "successful to delete");
                    } else {
                        Log.d("debug", "failed to delete");
                    }
                } else {
                    Log.d("debug", "file not exists");
                }
            }
        }
        // SaveMode ReEdit
        String[] reReviewImgPaths = selectedPatientModel.get_reviewReEditImagePath().split(",");
        for (int i = 0; i < reReviewImgPaths.length; i++) {
            if (reReviewImgPaths[i].contains(delimiter)) {
                String[] multiImagePaths = reReviewImgPaths[i].split(delimiter);
                for (int j = 0; j < multiImagePaths.length; j++) {
                    File file = new File(multiImagePaths[j]);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(getString(R.string.log_tag), "successful to delete " + j + " multiReviewReEditImages");
                        } else {
                            Log.d(getString(R.string.log_tag), "failed to delete");
                        }
                    } else {
                        Log.d(getString(R.string.log_tag), "file not exists");
                    }
                }
            } else {
                File file = new File(reReviewImgPaths[i]);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(getString(R.string.log_tag), "successful to delete");
                    } else {
                        Log.d("debug", "failed to delete");
                    }
                } else {
                    Log.d("debug", "file not exists");
                }
            }
        }

        String[] reReviewInfoPaths = selectedPatientModel.get_reviewReEditInfoPath().split(",");
        for (int i = 0; i < reReviewInfoPaths.length; i++) {
            if (reReviewInfoPaths[i].contains(delimiter)) {
                String[] multiReEditInfoPaths = reReviewInfoPaths[i].split(delimiter);
                for (int j = 0; j < multiReEditInfoPaths.length; j++) {
                    File file = new File(multiReEditInfoPaths[j]);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(getString(R.string.log_tag), "successful to delete " + j + " multiReviewReEditInfos");
                        } else {
                            Log.d(getString(R.string.log_tag), "failed to delete");
                        }
                    } else {
                        Log.d(getString(R.string.log_tag), "file not exists");
                    }
                }
            } else {
                File file = new File(reReviewInfoPaths[i]);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(getString(R.string.log_tag), "successful to delete");
                    } else {
                        Log.d("debug", "failed to delete");
                    }
                } else {
                    Log.d("debug", "file not exists");
                }
            }
        }


        // Row removal comes after the file loops, so it still runs when some files could not be
        // deleted.
        sqlite.deleteData(selectedPatientModel.get_patientId());
        Log.d("2024xxxx", "sqlite.deleteData with pm.get_patientId() = " + selectedPatientModel.get_patientId());

        // An extra step when this exam is the current patient: its index entry is removed too.
        if (selectedPatientModel.get_patientId() == CurrentPatientInfo.getPatientId()) {
            sqlite.deleteIndex(selectedPatientModel.get_patientId());
        }

        // Removes the stored MRN and name parts kept under this patient id, after the main row is
        // gone.
        selectedPatientModel.delete_MRN(selectedPatientModel.get_patientId());
        selectedPatientModel.delete_lastName(selectedPatientModel.get_patientId());
        selectedPatientModel.delete_firstName(selectedPatientModel.get_patientId());
        selectedPatientModel.delete_middleName(selectedPatientModel.get_patientId());
    }

    /**
     * Rebuilds patientModels from the database, newest start time first, and updates the count
     * label from the full list. It does not touch searchPatientModels, so callers must refresh the
     * shown list themselves.
     */
    private void updatePatientModels() {
        List<Long> idList = new ArrayList<>();
        SqliteHelper sqlite = SqliteHelper.getInstance(getApplicationContext());
        Cursor c = sqlite.selectAllData();
        patientModels.clear();
        // Ids are gathered and the cursor closed before any model is loaded, so no cursor stays
        // open during the per-id lookups.
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                idList.add(id);
            }
        }
        c.close();
        PatientInfo pi = new PatientInfo(getApplicationContext());
        for (long id : idList) {
            Log.d("2024xxxx", "SavedExamActivity updatePatientModels() 1_1 with id = " + id);
            PatientModel pm = PatientInfo.getPatientInfo(id);
            // Ids that return no model are skipped, so the list can be shorter than the cursor's
            // row count.
            if (pm != null) patientModels.add(pm);
        }

        Collections.sort(patientModels, new Comparator<PatientModel>() {
            @Override
            public int compare(PatientModel lhs, PatientModel rhs) {
                // The arguments are reversed to sort in descending order: start times 100 and 200
                // sort as 200, then 100.
                return Long.compare(rhs.get_startTime(), lhs.get_startTime());
            }
        });
        setExamNumber(patientModels.size());
    }

    private boolean CheckDeviceConnActivity() {
        Intent intent = new Intent(this, DeviceConnActivity.class);
        ComponentName mcomp = intent.resolveActivity(getPackageManager());
        if (mcomp != null) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                if (task.baseActivity.equals(mcomp)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showAllertforPatientInfo(String msg) {
        (new android.app.AlertDialog.Builder(this)).setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.scu_yes), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Probe.AlertEndExam = 0;
                        PatientInfo pi = new PatientInfo(getApplicationContext());
                        long nId = CurrentPatientInfo.getPatientId();
                        PatientModel pmUpdate = pi.getPatientInfo(nId);
                        final long duration = System.currentTimeMillis() - pmUpdate.get_startTime();
                        pmUpdate.set_duration(duration);

                        if (pi.updatePatientInfo(nId, pmUpdate)) {
                            boolean ret = pi.deletePatientIndex();
                            if (ret == false) {
                                Log.d("debug", "deletePatientIndex failed");
                            }
                            Log.d("2024xxxx", "showAllertforPatientInfo delete 1_1");
                        } else {
                            Log.d("2024xxxx", "showAllertforPatientInfo delete 1_2");
                        }
                        Intent i = new Intent(SavedExamActivity.this, DeviceConnActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Re_SSID = AppConstant.Re_SSID;
                        Bundle bundle = new Bundle();
                        bundle.putString("Re_SSID", Re_SSID);
                        bForce_Connect_SSID = true;
                        bundle.putBoolean("Force_Connect_SSID", bForce_Connect_SSID);
                        i.putExtras(bundle);
                        startActivity(i);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.scu_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(SavedExamActivity.this, DeviceConnActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        Re_SSID = AppConstant.Re_SSID;
                        Bundle bundle = new Bundle();
                        bundle.putString("Re_SSID", Re_SSID);
                        bForce_Connect_SSID = true;
                        bundle.putBoolean("Force_Connect_SSID", bForce_Connect_SSID);
                        i.putExtras(bundle);
                        startActivity(i);
                        finish();
                    }
                }).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceSteeringHelper.updateScreenOrientation(this);
        if (isBackFromPatientActivityPage == true) {
            isBackFromPatientActivityPage = false;
            if (adapter != null) {
                Log.d(getString(R.string.log_tag), "Re-Edit PI onResume ");
                updatePatientModels();
                // A fresh adapter is built over the reloaded list, so the selection listener must
                // be attached again before the adapter is set.
                adapter = new SavedExamAdapter(this, patientModels);
                setAdapterOnSelectionChangedListener(adapter);
                lstSavedExam.setAdapter(adapter);
                // Reapplies the current search text without a toast, so the shown list matches the
                // new data.
                resetSavedExamWithSearch(false);
            }
        }
        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }

    /**
     * Writes the exam count label. Only counts above 1 use the plural text, so 0 and 1 both use
     * the singular wording. Does nothing if called before the view has been found.
     */
    private void setExamNumber(int number) {
        if(txvExamNumber != null) {
            String examNumberString = "";
            if(number > 1) {
                examNumberString = number + " " + getString(R.string.saved_exam_number_plural);
            } else {
                examNumberString = number + " " + getString(R.string.saved_exam_number_singular);
            }
            txvExamNumber.setText(examNumberString);
        }
    }

    /**
     * Rebuilds the shown list from the current search text. Empty text restores every exam at
     * once; otherwise the filter runs on a background thread. withToast controls only the
     * result-count toast.
     */
    private void resetSavedExamWithSearch(boolean withToast) {
        // 取得目前要搜尋的內容，要除了刪除外任何的操作，都需要清除目前顯示的資料再重新搜尋
        if (edtSavedExamSearch.getText().toString().length() == 0) {
            searchPatientModels.clear();
            adapter.refreshView(patientModels);
            searchPatientModels.addAll(patientModels);
            if(withToast) {
                showToast(patientModels.size() + " " + getString(R.string.worklist_search_result));
            }
            setExamNumber(searchPatientModels.size());
        } else {
            showSavedExamSearch(edtSavedExamSearch.getText().toString(), withToast);
        }
    }

    /**
     * Filters a copy of patientModels on a background thread. searchPatientModels keeps the listed
     * exams until the matches replace it on the UI thread, where the adapter, toast and count are
     * updated too. A match is a case-insensitive substring test on one string joining name, sex
     * label, MRN, first date, birthday, first time, performer, accession number and station name.
     */
    private void showSavedExamSearch(String keyword, boolean withToast) {
        // Both the keyword and the joined text are lower-cased with Locale.ENGLISH, so case
        // folding does not depend on the device language.
        final String strSearch = keyword.toLowerCase(Locale.ENGLISH);

        // The spinner stays up until the UI-thread block after the loop hides it.
        setProgressDlgVisibility(true);
        // The thread reads this snapshot rather than patientModels, which updatePatientModels
        // clears and refills on the UI thread.
        final List<PatientModel> sourceModels = new ArrayList<>(patientModels);

        new Thread() {
            public void run() {
                Boolean bFinalCompare = false;
                final List<PatientModel> found = new ArrayList<>();
                for (int i = 0; i < sourceModels.size(); i++) {
                    PatientModel pm = sourceModels.get(i);
                    String patientLastName = pm.get_lastName(bFinalCompare);
                    String patientFirstName = pm.get_firstName(bFinalCompare);
                    String patientMiddleName = pm.get_middleName(bFinalCompare);
                    // Joined as first, middle and last name with spaces, so a search for a name in
                    // that order can match across the parts.
                    String patientFullName = patientFirstName + " " + patientMiddleName + " " + patientLastName;
                    String patientGender = pm.get_sex();
                    String patientBirthday;
                    String patientMRN = pm.get_MRN(bFinalCompare);

                    String patientLabel = "";
                    // Known gender values add the bracketed localized label, so the text shown to
                    // users can match; any other value adds nothing.
                    if (patientGender.equals("Male")) {
                        patientLabel = "(" + getString(R.string.sex_male) + ")";
                    } else if (patientGender.equals("Female")) {
                        patientLabel = "(" + getString(R.string.sex_female) + ")";
                    } else if (patientGender.equals("Other")) {
                        patientLabel = "(" + getString(R.string.sex_other) + ")";
                    }

                    String checkDate = pm.get_date();
                    // Only the first comma entry of the date, and of the time below, is searched;
                    // a value with no comma is used whole.
                    String[] checkDateArray = checkDate.split(",");

                    // An 8-character birthday is reordered from its first 2, next 2 and last 4
                    // characters into last 4, first 2, next 2. Example: "03142001" becomes
                    // "20010314". Any other length is searched as stored.
                    if (pm.get_birthday(bFinalCompare).length() != 8) {
                        patientBirthday = (pm.get_birthday(bFinalCompare));
                    } else {
                        String patientM = pm.get_birthday(bFinalCompare).substring(0, 2);
                        String patientD = pm.get_birthday(bFinalCompare).substring(2, 4);
                        String patientY = pm.get_birthday(bFinalCompare).substring(4, 8);
                        patientBirthday = patientY + patientM + patientD;
                    }

                    String checkTime = pm.get_time();
                    String[] checkTimeArray = checkTime.split(",");

                    String patientPerformedBy = pm.get_performedBy();
                    String patientAccessionNumber = pm.get_accessionNumber();
                    String patientStationName = pm.get_stationName();

                    StringBuilder infoBuilder = new StringBuilder();
                    infoBuilder.append(patientFullName);
                    infoBuilder.append(" ");
                    infoBuilder.append(patientLabel);
                    infoBuilder.append(" ");
                    infoBuilder.append(patientMRN);
                    infoBuilder.append(" ");
                    infoBuilder.append(checkDateArray[0]);
                    infoBuilder.append(" ");
					infoBuilder.append(patientBirthday);
					infoBuilder.append(" ");
					infoBuilder.append(checkTimeArray[0]);
					infoBuilder.append(" ");
					infoBuilder.append(patientPerformedBy);
					infoBuilder.append(" ");
					infoBuilder.append(patientAccessionNumber);
					infoBuilder.append(" ");
                    infoBuilder.append(patientStationName);
                    String patientInfo = infoBuilder.toString().toLowerCase(Locale.ENGLISH);
                    if (patientInfo.contains(strSearch)) {
                        found.add(pm);
                    }
                }

                // The adapter is refreshed only after searchPatientModels is refilled, so the
                // positions used by click handlers match the rows on screen.
                runOnUiThread(() -> {
                    searchPatientModels.clear();
                    searchPatientModels.addAll(found);
                    adapter.refreshView(searchPatientModels);
                    if(withToast) {
                        showToast(searchPatientModels.size() + " " + getString(R.string.worklist_search_result));
                    }
                    setProgressDlgVisibility(false);
                    setExamNumber(searchPatientModels.size());
                });
            }
        }.start();
    }

    /**
     * Keeps only exams with at least one .jpg or .mp4 path, then either asks for a document tree
     * or goes straight to the format dialog. examTimeForStudyIDList must arrive with one entry per
     * exam, in the same order as exportPatientList. Example: exam A with a .jpg, B with neither
     * and C with an .mp4 become [A, C], with times [tA, tC].
     */
    private void exportMultipleExams(List<PatientModel> exportPatientList) {
        if (exportPatientList == null || exportPatientList.isEmpty()) {
            showToast(getString(R.string.no_img_exporte));
            return;
        }
        exportableList = new ArrayList<>();
        // Reset here, then set when any kept exam has a video. It is kept as a field so the tree
        // picker result can still use it.
        hasVideo = false;

        boolean hasImg = false;
        List<String> exportableTimes = new ArrayList<>();
        int caseIndex = 0;
        for (PatientModel exportCase : exportPatientList) {
            boolean hasExportFile = false;
            String imagePathStr = exportCase.get_imagePath();
            String[] imagePathArray = imagePathStr.split(",");
            for (String path : imagePathArray) {
                if (path.endsWith(".jpg")) {
                    hasImg = true; // set flag
                    hasExportFile = true;
                } else if (path.endsWith(".mp4")) {
                    hasVideo = true; // set flag
                    hasExportFile = true;
                }
            }
            if (hasExportFile) {
                exportableList.add(exportCase);
                // caseIndex follows the input list, so the time taken is the one paired with this
                // exam before filtering.
                exportableTimes.add(examTimeForStudyIDList.get(caseIndex));
            }
            caseIndex++;
        }
        // Replaced by the filtered times, so index i in exportWithDelay matches entry i of
        // exportableList.
        examTimeForStudyIDList = exportableTimes;
        if (!hasImg && !hasVideo) {
            showToast(getString(R.string.no_img_exporte));
            return;
        }
        CommonUtils.saveImage = false;
        // When the custom path setting is on, the user picks a folder first and exportLauncher
        // continues to the format dialog.
        toggleExportCustomPath = prefs.getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false);
        if (toggleExportCustomPath) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            exportLauncher.launch(intent);
        } else {
            // Registers this activity as the CommonUtils callback before exporting; its
            // onDoneMessage drives the progress dialog.
            CommonUtils.initMultiSelectionCallback(this);
            showFormatSelectDialogForMultiple(exportableList, hasVideo);
            CommonUtils.toggleExportCustomPath = false;
        }
    }

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity starts. On success, the picked tree Uri is stored in Probe.usbUri,
     * permission for it is set through CommonUtils, and the format dialog opens. On cancel, the
     * shared custom path flag is cleared.
     */
    private final ActivityResultLauncher<Intent> exportLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                Probe.usbUri = data.getData();
                CommonUtils.setExportCustomPermission(Probe.usbUri, SavedExamActivity.this);
                if (exportableList != null) {
                    CommonUtils.initMultiSelectionCallback(this);
                    showFormatSelectDialogForMultiple(exportableList, hasVideo);
                }
            } else {
                CommonUtils.toggleExportCustomPath = false;
            }
        });

    /**
     * Lets the user choose an output format, counts files per exam on confirm, and starts the
     * sequential export. The choice starts at the last format used in this activity instance;
     * tapping an item only records it until confirm.
     */
    private void showFormatSelectDialogForMultiple(List<PatientModel> exportCases, boolean hasVideo) {
        final CharSequence[] items = {".jpg", ".png", ".bmp", ".dcm"};
        new AlertDialog.Builder(this)
                .setTitle(R.string.export_format_select)
                .setSingleChoiceItems(items, imageFormat, (dialog, which) -> {
                    imageFormat = which;
                }).setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                    dialog.dismiss();
                    // Totals and per-exam lists are rebuilt from scratch on each confirm, so each
                    // list holds exactly one entry per exam, in exportCases order.
                    totalPixelSpacingNum = 0; // reset
                    totalVideoNum = 0;
                    totalFileNum = 0;
                    examHasMultiFrame.clear();
                    examVideoNum.clear();
                    examPixelSpacingNum.clear();
                    for (PatientModel exportPatient : exportCases) {
                        hasMultiFrame = false;
                        pixelSpacingNum = 0;
                        videoNum = 0;
                        String pixelSpacingStr = exportPatient.get_pixelSpacing();
                        String[] pixelSpacingArray = pixelSpacingStr.split(",");
                        String imagePathStr = exportPatient.get_imagePath();
                        String[] imagePathArray = imagePathStr.split(",");
                        // The two comma lists are paired by index, so the image path list needs at
                        // least as many entries as the spacing list.
                        for (int index = 0; index < pixelSpacingArray.length; index++) {
                            if (imagePathArray[index].endsWith(".mp4")) {
                                totalVideoNum++;        // 全部的 videoNum
                                videoNum++;             // 當前 patientCase 的 videoNum
                            }
                            String checkSpacingStr = pixelSpacingArray[index];
                            // A spacing entry containing ';' marks the exam as multi-frame, and
                            // only its first part goes to the DICOM feature check.
                            if (checkSpacingStr.contains(";")) {
                                hasMultiFrame = true;
                                String[] spacingArray = checkSpacingStr.split(";");
                                checkSpacingStr = spacingArray[0];
                            }
                            boolean featureType = DeviceConnActivity.uniqueProbe.getDICOMFeatureType(checkSpacingStr);
                            if (featureType == true) {
                                totalPixelSpacingNum++;   // 全部的 DICOMSpacingNum
                                pixelSpacingNum++;        // 當前 patientCase 的 pixelSpacingNum
                            }
                        }
                        // Every spacing entry counts as a file, whatever its type.
                        totalFileNum += pixelSpacingArray.length;
                        examHasMultiFrame.add(hasMultiFrame);
                        examVideoNum.add(videoNum);
                        examPixelSpacingNum.add(pixelSpacingNum);
                    }
                    // DICOM (index 3) depends on spacing. No passing entries at all stops with a
                    // message, all files passing exports directly, and a mix asks first. Example:
                    // 5 files with 3 passing and 2 videos gives the video tip, since 5 - 3 equals
                    // 2; with 0 videos the image tip is shown; otherwise both tips are shown.
                    if (imageFormat == 3) {
                        if (totalPixelSpacingNum == 0) { // 全部病歷的 DICOM Spacing 都為 0
                            showDialog(getString(R.string.no_dicom_license));
                            return;
                        } else if (totalPixelSpacingNum == totalFileNum) { // 全部的檔案都有 Spacing , 即全部檔案皆可產生 Dicom
                            // Here the delayed action runs exportWithDelay directly on the main
                            // thread.
                            showMultiExportProgressDialog(exportCases.size(), () -> exportWithDelay(exportCases, imageFormat, hasVideo, 0));
                        } else { // 全部的檔案有些有 Spacing 有些沒有 , 即部分檔案可產生 Dicom
                            String alertMessage = getString(R.string.dicom_tip_content) + "\n\n";
                            // True when every file that failed the check is a video.
                            if (totalVideoNum == totalFileNum - totalPixelSpacingNum) {
                                alertMessage += "1. " + getString(R.string.dicom_tip_video) + "\n ";
                            } else if (totalVideoNum == 0) {
                                alertMessage += "1. " + getString(R.string.dicom_tip_image) + "\n ";
                            } else {
                                alertMessage += "1. " + getString(R.string.dicom_tip_image) + "\n 2. " + getString(R.string.dicom_tip_video) + "\n ";
                            }
                            alertMessage += "\n" + getString(R.string.dicom_tip_question);
                            new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.export_tip))
                                    .setMessage(alertMessage)
                                    .setPositiveButton(getString(R.string.confirm), (dialog1, which1) -> {
                                        showMultiExportProgressDialog(exportCases.size(), () -> exportWithDelay(exportCases, imageFormat, hasVideo, 0));
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .show();
                        }
                    } else {
                        // Other formats start the first export on a new thread; exportWithDelay
                        // still posts the later exams to the main looper.
                        showMultiExportProgressDialog(exportCases.size(), () -> new Thread(() -> exportWithDelay(exportCases, imageFormat, hasVideo, 0)).start());
                    }
                }).show();
    }

    /**
     * Exports exams one by one: each call handles exportCases[index] and posts the next index 60
     * ms later on the main looper. Past the end, it calls onDoneMessage with an empty folder as
     * the finishing signal. Storage is checked before each exam; on failure, a message names the
     * exam shown in the dialog, the dialog closes and the chain stops.
     */
    private void exportWithDelay(List<PatientModel> exportCases, int format, boolean hasVideo, int index) {
        if (index >= exportCases.size()) { // as finish export multi exam
            onDoneMessage("");
            return;
        }
        // The thresholds are given in bytes, 2 GiB and 50 MiB. The Uri is the picked tree only
        // when the custom path setting is on.
        boolean isEnough = StorageCapacityUtils.hasEnoughStorage(this, toggleExportCustomPath?Probe.usbUri:null, 2 * 1024L * 1024 * 1024, 50 * 1024 * 1024);
        if (isEnough == false) {
            // The first exam may run on a background thread, so the dialog work is posted to the
            // UI thread.
            runOnUiThread(() -> {
                if (multiExportProgressDialog != null && multiExportProgressDialog.isShowing()) {
                    CommonUtils.showDialogOnly(SavedExamActivity.this, getString(R.string.saved_exam_export) + " " + txvExportExamName.getText().toString() + " " + getString(R.string.saved_exam_export_fail) + "\n" + getString(R.string.export_storage_full));
                    multiExportProgressDialog.dismiss();
                }
            });
            return;
        }
        // The next exam's label is prepared now; onDoneMessage shows it when this exam reports
        // done.
        int nextIndex = index + 1;
        if (nextIndex < exportCases.size()) {
            PatientModel nextPM = exportCases.get(nextIndex);
            final String name = nextPM.get_lastName(false) + "_" + nextPM.get_firstName(false) + "_" + nextPM.get_middleName(false);
            String fullName = name.length() > 1 ? name : getString(R.string.full_name);
            exportableNextDirName = nextPM.get_MRN(false) + "_" + fullName;
        }
        // A static value read by the export code, set for each exam from the time list aligned
        // with exportCases.
        CommonUtils.examTime = examTimeForStudyIDList.get(index); // Set the examTime for StudyID

        PatientModel exportPM = exportCases.get(index);
        // Exams with more than one spacing-checked file, or with multi-frame data, pass 0 as the
        // last argument; the others pass -1.
        if (examPixelSpacingNum.get(index) > 1 || examHasMultiFrame.get(index)) {
            CommonUtils.exportUserFiles(this, DeviceConnActivity.uniqueProbe, exportPM, format, hasVideo, false, 0);
        } else {
            CommonUtils.exportUserFiles(this, DeviceConnActivity.uniqueProbe, exportPM, format, hasVideo, false, -1);
        }
        // Each step schedules the next one instead of looping, so the main thread can handle
        // progress updates between exams.
        new Handler(Looper.getMainLooper()).postDelayed(() -> exportWithDelay(exportCases, format, hasVideo, index + 1), 60);
    }

    /**
     * A plain message dialog whose single confirm button only closes it.
     */
    private void showDialog(String content) {
        new android.app.AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(content)
                .setPositiveButton(getString(R.string.confirm), null)
                .show();
    }

    @Override
    public void onDoneMessage(String currentDir) {
        runOnUiThread(() -> {
            if (multiExportProgressDialog != null && multiExportProgressDialog.isShowing()) {
                exportDoneCount++;
                if (exportDoneCount >= totalExportCount + 1) { // Done
                    multiExportProgressDialog.dismiss();
                    // The summary names multiExportFolder, the folder from the last progress call.
                    // The finishing call passes an empty string and returns before assigning it.
                    if (totalExportCount == 1) {
                        CommonUtils.showDialogOnly(SavedExamActivity.this, getString(R.string.saved_exam_export) + " " + totalExportCount + " " + getString(R.string.saved_exam_export_complete_single) + " " + multiExportFolder);
                    } else {
                        CommonUtils.showDialogOnly(SavedExamActivity.this, getString(R.string.saved_exam_export) + " " + totalExportCount + " " + getString(R.string.saved_exam_export_complete) + " " + multiExportFolder);
                    }
                    // Resets the callback to null once the run is finished.
                    CommonUtils.initMultiSelectionCallback(null);
                    return;
                }
                multiExportFolder = currentDir;
                // Shows the name exportWithDelay prepared for the next exam, and sets both the
                // text and the bar to done over total.
                txvExportExamName.setText(exportableNextDirName);
                txvProgressPercentage.setText(exportDoneCount + "/" + totalExportCount);
                progressExport.setProgress(exportDoneCount);
            }
        });
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    /**
     * Back first leaves selection mode by clearing every shown row's selection; only when nothing
     * is selected does it close the screen. It updates the toolbars directly, then notifies the
     * listener, which also refreshes the count text.
     */
    private void handleBackAction() {
        if (isAnySelected) { // 取消所有選取項目
            for (PatientModel pm : searchPatientModels) {
                pm.setSelected(false);
            }
            imgSavedExamCheckBox.setImageResource(R.drawable.icon_check_box_btn);
            ltyCheckToolList.setVisibility(View.GONE); // 隱藏選取工具列
            lytSavedExamSearchToolList.setVisibility(View.VISIBLE); // 顯示搜尋工具列
            adapter.notifyDataSetChanged(); // 更新 ListView
            isAnySelected = false; // 重置 isAnySelected
            if (adapter.getSelectionChangedListener() != null) { // 通知選取狀態變更
                adapter.getSelectionChangedListener().onSelectionChanged(isAnySelected, false);
            }
        } else { // 直接回到上一頁
            isFromSavedExamActivityPage = false;
            finish();
        }
    }

    /**
     * Creates the spinner dialog lazily when shown and discards it when hidden, so each search
     * gets a new dialog. Hiding when none exists does nothing. The dialog is cancelable, so the
     * user can close it before results arrive.
     */
    private void setProgressDlgVisibility(boolean visible) {
        if (progressDialog == null) {
            if (!visible) {
                return;
            }
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            progressDialog.setCancelable(true);
        }
        if (visible) {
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
     * Resets the counters and shows a non-cancelable progress dialog for allCount exams, labelled
     * with the first exportable exam. It then runs action 150 ms later on the dialog's view, after
     * the dialog has been shown.
     */
    private void showMultiExportProgressDialog(int allCount, Runnable action) {
        exportDoneCount = 0; // reset Count
        totalExportCount = allCount;
        // Cleared so a next-exam name left from an earlier run is never shown.
        exportableNextDirName = "";
        multiExportProgressDialog = new Dialog(this);
        multiExportProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        multiExportProgressDialog.setContentView(R.layout.progress_dialog_for_export);
        multiExportProgressDialog.setCancelable(false);
        if (multiExportProgressDialog.getWindow() != null) {
            multiExportProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        txvExportExamName = multiExportProgressDialog.findViewById(R.id.txvExportExamName);
        txvProgressPercentage = multiExportProgressDialog.findViewById(R.id.txvProgressPercentage);
        progressExport = multiExportProgressDialog.findViewById(R.id.progressExport);

        // The first label is read from exportableList, which both calling paths pass in as
        // exportCases.
        final String name = exportableList.get(0).get_lastName(false) + "_" + exportableList.get(0).get_firstName(false) + "_" + exportableList.get(0).get_middleName(false);
        String fullName = name.length() > 1 ? name : getString(R.string.full_name);
        String exportName = exportableList.get(0).get_MRN(false) + "_" + fullName;
        txvExportExamName.setText(exportName);
        if (txvProgressPercentage != null) {
            txvProgressPercentage.setText("0/" + totalExportCount);
        }
        if (progressExport != null) {
            // The bar's maximum is the exam count; onDoneMessage sets its progress to the done
            // count.
            progressExport.setMax(totalExportCount);
            progressExport.setProgress(0);
        }
        multiExportProgressDialog.show();
        multiExportProgressDialog.getWindow().getDecorView().postDelayed(action, 150);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Clears the CommonUtils callback so it no longer refers to this destroyed activity.
        super.onDestroy();
        CommonUtils.initMultiSelectionCallback(null);
    }

}
