/*
 * Shows and edits a set of stored preferences, reading each one from the default SharedPreferences
 * into a field in onCreate before loadLayout builds the controls from those fields. Most on/off
 * image toggles flip their field, swap the on/off image and write the new value at once. The
 * dropdowns store the chosen position index, and the volume coefficient dropdown also stores a
 * float, with a third entry whose value the user types into a validated dialog. The language and
 * voice command rows open other screens through one result launcher, whose OK result updates the
 * language label. Both the top-bar back arrow and the system back key pass through onClick, which
 * requires a conference ID and password before leaving while the conference toggle is on.
 */
package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.CustomSpinner;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;

/**
 * Listens for clicks on the back arrow and receives popup open and close events from each
 * CustomSpinner, which reports the key string it was registered with so one handler can tell the
 * spinners apart.
 */
public class UserSettingsActivity extends BaseActivity implements View.OnClickListener, CustomSpinner.OnSpinnerEventsListener {

    /**
     * Flat list of pairs: the display name sits at an even index and its locale id at the next odd
     * index. loadLayout splits it so that, for example, entries 2 and 3 become opt_s[1] and
     * lanId_s[1]. The length must stay even, since integer division by two would silently drop a
     * trailing unpaired name.
     */
    public static String[] languageOption = {
            "English", "en_US",
            "日本語", "ja_JP",
            "ประเทศไทย", "th_TH",
            "українська", "uk_UA",
            "简体中文", "zh_CN",
            "繁體中文", "zh_TW",
            "Español", "es_ES",
            "Português", "pt_PT",
            "Français", "fr_FR",
            "Deutsch", "de_DE",
            "Русский", "ru_RU",
            "한국어", "ko_KP",
            "Italiano", "it_IT",
            "Norsk", "no_NO"};
    private Toast mToast = null;
    /**
     * opt_s and lanId_s are parallel arrays of opt_len entries built from languageOption, so one
     * position selects both the label and the locale id.
     */
    private String[] opt_s;
    private String[] lanId_s;
    private int opt_len;

    /**
     * Default shared preferences, assigned in onCreate before loadLayout runs; every listener in
     * this class reads or writes through it.
     */
    private SharedPreferences prefs;

//    fast dicom
    public boolean toggleFastDICOM = false;
    public boolean toggleExport = true;
    public boolean toggleExportCustomPath = false;
    public boolean toggleNeedleEnhancement = false;
    public boolean toggleFreezeShare = false;
    public boolean togglePWWaveform = true;
    public boolean toggleDepthAdjustment = false;
    public boolean toggleVentricleMeasureAdjustment = false;
    public boolean toggleHorizontalRulerAdjustment = false;
    public boolean toggleCustomPatientInfoProcessing = false;
    public boolean toggleDICOMTagProcessing = false;
    public boolean togglePortraitMode = true;
    public boolean toggleFreezeConference = false;

    /**
     * Stored position of the worklist dropdown, kept up to date by that dropdown's getDropDownView
     * so the open list highlights the current row.
     */
    public int selectedItem_Fast_Dicom_Download;
    private ImageView imgToggleFastDICOM, imgToggleExport, imgToggleExportCustomPath, imgToggleNeedleEnhancement, imgToggleFreezeShare,
            imgTogglePWWaveform, imgToggleDepthAdjustment, imgToggleVentricleMeasureAdjustment, imgToggleHorizontalRulerAdjustment, imgToggleCustomPatientInfoProcessing, imgToggleDICOMTagProcessing, imgTogglePortraitMode, imgToggleFreezeConference;
    private CustomSpinner spfastdicom;
    private LinearLayout lytFastDicom;
    private LinearLayout lytStorage;
    /**
     * Labels of the default preset dropdown and its stored position; both the default preset and
     * freeze timer dropdowns are built on these labels.
     */
    String[] default_preset;
    int selectedItem;

    //    user settings.
    private View mSettingsImgBack;

    /**
     * Each spinner is registered with a preference key string, which onPopupWindowOpened and
     * onPopupWindowClosed compare to choose whose background to change.
     */
    private CustomSpinner spDefaultPreset, spDistanceLine, spSingleDICOMImageResolution, spVolumeCoefficient,spLanguage, spFreezeTime;
    /**
     * Kept as a field so the item listener and the custom value dialog can call
     * notifyDataSetChanged and make getView redraw the closed label with the newly stored value.
     */
    private ArrayAdapter<CharSequence> arrAdapSpnVolumeCoefficient;
    String[] distance_line, single_DICOMImageResolution, volume_coefficient;
    /**
     * Stored positions used by each adapter's getDropDownView to pick the highlighted row; each is
     * reassigned from its spinner while the list is drawn.
     */
    int selectedItem_distance, selectedItem_singleDICOMImageResolution, selectedItem_volumeCoefficient;
    int selectedItem_Lan;
    /**
     * The conference ID and password are written to preferences only when the user leaves the
     * screen with both fields filled in.
     */
    private EditText edtConferenceID, edtConferencePassword;
    /**
     * Kept as fields so onConfigurationChanged can resize the dialog while it is still showing.
     */
    private AlertDialog.Builder VolumeCoefficientEditBuilder;
    private AlertDialog VolumeCoefficientEditAlert;
    /**
     * Set on a touch-down on the volume spinner and cleared after every selection event, so a
     * position 2 selection made by setSelection in code, such as restoring the stored value or
     * confirming the dialog, never opens the custom value dialog.
     */
    private boolean isUserAction = false; // 用户操作標誌，防止程序自動觸發事件

    private TextView txvLanguage, txvFreezeShareInfo, txvFreezeConferenceInfo;
    private LinearLayout ltyFreezeShareInfo;
    private RelativeLayout rlyLanguage,rlyVoiceCommand;
    private LinearLayout ltyPWWaveform;
    private LinearLayout ltyVentricleMeasure;
    private LinearLayout ltyButtonPortrait;
    private LinearLayout ltyFreezeIntentConference, ltyConferenceID, ltyConferencePassword;
    private LinearLayout ltyToggleCustomPatientInfoProcessing, ltyGetDICOMTag;
    private LinearLayout ltyVoiceCommand;
    private LinearLayout ltySingleDicomImageResolution;

    /**
     * Values must be read from preferences before loadLayout, because its adapters, listeners and
     * initial selections all use the fields filled in here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Position index of the default preset dropdown; 0 when the key has never been written.
        selectedItem = prefs.getInt("SETTINGS_DEFAULT_PRESET_DEPRECATED", 0);
        default_preset = getResources().getStringArray(R.array.spnSettingsPreset);
        //add distance Line
        selectedItem_distance = prefs.getInt("SETTINGS_DISTANCE_LINE", AppConstant.SysDistanceLine.Do_Not_show.getValue());
        distance_line = getResources().getStringArray(R.array.spnSettingsDistanceLine);
        //add single DICOM Image Resolution
        selectedItem_singleDICOMImageResolution = prefs.getInt("SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION", AppConstant.SysSingleDICOMImageResolution.ImageResolution_900.getValue());
        single_DICOMImageResolution = getResources().getStringArray(R.array.spnSingleDICOMImageResolution);
        //add Volume Coefficient
        selectedItem_volumeCoefficient = prefs.getInt("SETTINGS_VOLUME_COEFFICIENT", AppConstant.SysVolumeCoefficient.Coefficient_0_52.getValue());
        volume_coefficient = getResources().getStringArray(R.array.spnSettingsVolumeCoefficient);
//      more toggle
        toggleExport = prefs.getBoolean("SETTINGS_EXPORT", true);
        toggleExportCustomPath = prefs.getBoolean("SETTINGS_EXPORT_CUSTOM_PATH", false);
        toggleNeedleEnhancement = prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false);
        toggleFreezeShare = prefs.getBoolean("SETTINGS_FREEZE_SHARE", false);
        // Missing key means off, even though the field initializer is true.
        togglePWWaveform = prefs.getBoolean("SETTINGS_PW_WAVEFORM", false);
        toggleDepthAdjustment = prefs.getBoolean("SETTINGS_DEPTH_ADJUSTMENT", false);
        toggleVentricleMeasureAdjustment = prefs.getBoolean("SETTINGS_VENTRICLE_MEASURE", false);
        toggleHorizontalRulerAdjustment = prefs.getBoolean("SETTINGS_HORIZONTAL_RULER", false);
        toggleCustomPatientInfoProcessing = prefs.getBoolean("SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING", false);
        toggleDICOMTagProcessing = prefs.getBoolean("SETTINGS_DICOM_TAG_PROCESSING_FLAVOR", false);
        togglePortraitMode = prefs.getBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", true);
        toggleFreezeConference = prefs.getBoolean("SETTINGS_FREEZE_CONFERENCE", false);
        toggleFastDICOM = prefs.getBoolean("FAST_DICOM",false);
        // Worklist position and its labels are read here because loadLayout builds the worklist
        // adapter from fast_dicom_download.
        selectedItem_Fast_Dicom_Download = prefs.getInt("FAST_DICOM_DOWNLOAD",0);
        fast_dicom_download = getResources().getStringArray(R.array.spnWorklist);

        // Wires every control; it runs after all preference values are in fields and after
        // setContentView, since it looks up views by id.
        loadLayout();
        ltyFreezeShareInfo = findViewById(R.id.ltyFreezeShareInfo);
        ltyPWWaveform = findViewById(R.id.ltyPWWaveform);
        ltyVentricleMeasure = findViewById(R.id.ltyVentricleMeasure);
        ltyButtonPortrait = findViewById(R.id.ltyButtonPortrait);
        ltyVoiceCommand = findViewById(R.id.ltyVoiceCommand);
        ltyFreezeIntentConference = findViewById(R.id.ltyFreezeIntentConference);
        ltySingleDicomImageResolution  = findViewById(R.id.ltySingleDicomImageResolution);

        Brightness.setLelBrightnessMax(this);
    }


    /**
     * Short-duration toast through CommonUtils, used for the validation messages in the back
     * handler and the volume coefficient dialog.
     */
    private void showToast(String msg) {
        CommonUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Worklist dropdown labels, assigned in onCreate from R.array.spnWorklist before loadLayout
     * reads them.
     */
    String[] fast_dicom_download ;


    /**
     * Each control follows one pattern: look up the view, show the stored state, then attach a
     * listener that updates the field and the preferences. Spinners get their listener before
     * setAdapter and setSelection, so the initial selection also passes through the listener.
     */
    private void loadLayout() {

//        Back Button
        mSettingsImgBack = findViewById(R.id.user_setting_imgBack);
        UiHelper.Companion.adaptTopbar(mSettingsImgBack);
        // Routes the back arrow to this activity's onClick, where leaving the screen is validated.
        mSettingsImgBack.setOnClickListener(this);

        spDefaultPreset = (CustomSpinner) findViewById(R.id.sp_default_preset);
        // The key string is passed back unchanged in the popup events and is compared there by
        // equals, so it must match one of the strings tested in onPopupWindowOpened and
        // onPopupWindowClosed.
        spDefaultPreset.setSpinnerEventsListener(this, "SETTINGS_DEFAULT_PRESET_DEPRECATED");
        spDefaultPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selItem = parent.getItemAtPosition(position).toString();

                Log.d("Lesonodebug", "position:" + selItem);
                // Stores the position index, not the label: picking the third entry writes 2. The
                // check compares the adapter's item with the resource array at the same position,
                // which holds since the adapter is built from default_preset.
                if (selItem.equals(default_preset[position])) {

                    prefs.edit().putInt("SETTINGS_DEFAULT_PRESET_DEPRECATED", position).apply();

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("Lesonodebug", "pos");
            }
        });

        ArrayAdapter<CharSequence> f1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, default_preset) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Passing null instead of convertView makes the superclass inflate a new row, so
                // the background set below never carries over from another position.
                View view = super.getDropDownView(position, null, parent);
                view.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                // The row equal to the stored position gets the highlighted background, and
                // selectedItem is then reset to the spinner's current position so the highlight
                // follows the latest choice. For example, with stored 1 and the spinner still at
                // 1, row 1 is highlighted and selectedItem stays 1.
                if (position == selectedItem) {
                    view.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem = spDefaultPreset.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem:" + selectedItem);
                }
                return view;
            }
        };

        f1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDefaultPreset.setAdapter(f1);
        // setSelection must come after setAdapter, since the spinner has no items before the
        // adapter is set; an index outside the array would not match any row.
        spDefaultPreset.setSelection(selectedItem);

        // language
        opt_len = languageOption.length / 2;

        // With the fourteen pairs in languageOption, opt_len is 28 / 2 = 14.
        opt_s = new String[opt_len];
        lanId_s = new String[opt_len];

        for (int i = 0; i < opt_len; i++) {
            opt_s[i] = languageOption[2 * i];
            lanId_s[i] = languageOption[2 * i + 1];
        }

        // An empty stored language means none was chosen yet, so the locale id is derived from the
        // system through CommonUtils and stored through saveAndApplyLocale.
        String str = prefs.getString("SETTINGS_LANGUAGE", "");
        if (str.length() < 1) {
            str = CommonUtils.mappingLangIdFromSys();
            saveAndApplyLocale(str);
        }

        // Linear, case-insensitive search for the stored id: "JA_jp" matches index 1. An id absent
        // from the table falls back to index 0, the first pair, so the label never indexes outside
        // opt_s.
        this.selectedItem_Lan = -1;
        for (int i = 0; i < opt_len; i++) {
            if (str.equalsIgnoreCase(lanId_s[i])) {
                selectedItem_Lan = i;
                break;
            }
        }
        if (selectedItem_Lan == -1)
            selectedItem_Lan = 0;


        rlyLanguage = (RelativeLayout) findViewById(R.id.rly_language);
        rlyLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(UserSettingsActivity.this, UserSettingsLanguageActivity.class);
                // The same launcher is used for the voice command page; its callback updates the
                // language label from the returned position.
                launcher.launch(intent);
            }
        });

        txvLanguage = (TextView) findViewById(R.id.txv_language);
        txvLanguage.setText(opt_s[selectedItem_Lan]);

        // Export toggle: the image shows the stored state, and each click flips the field, swaps
        // the image and writes the value with apply, which saves without blocking the click.
        imgToggleExport = (ImageView)findViewById(R.id.toggle_button_export);
        if (toggleExport == true) {
            imgToggleExport.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleExport.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleExport == false) {
                    imgToggleExport.setImageResource(R.drawable.toggle_button_on);
                    toggleExport = true;
                }
                else {
                    imgToggleExport.setImageResource(R.drawable.toggle_button_off);
                    toggleExport = false;
                }
                prefs.edit().putBoolean("SETTINGS_EXPORT", toggleExport).apply();
            }
        });

        imgToggleExportCustomPath = (ImageView)findViewById(R.id.toggle_button_export_custom_path);
        if (toggleExportCustomPath) {
            imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_off);
        }
        // Turning custom path on does not change anything here; it opens the disclaimer dialog,
        // whose OK handler flips the field, image and preference. Turning it off takes effect and
        // is stored immediately.
        imgToggleExportCustomPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleExportCustomPath == false) {
                    showDlg_Disclaimer();
                }
                else {
                    imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_off);
                    toggleExportCustomPath = false;
                    prefs.edit().putBoolean("SETTINGS_EXPORT_CUSTOM_PATH", toggleExportCustomPath).apply();
                }
            }
        });

        imgToggleNeedleEnhancement = (ImageView)findViewById(R.id.toggle_button_needle);
        if (toggleNeedleEnhancement) {
            imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleNeedleEnhancement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleNeedleEnhancement == false) {
                    imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_on);
                    toggleNeedleEnhancement = true;
                }
                else {
                    imgToggleNeedleEnhancement.setImageResource(R.drawable.toggle_button_off);
                    toggleNeedleEnhancement = false;
                }
                prefs.edit().putBoolean("SETTINGS_NEEDLE_ENHANCEMENT", toggleNeedleEnhancement).apply();
            }
        });

        txvFreezeShareInfo = (TextView) findViewById(R.id.txv_freeze_share_info);
        // LinkMovementMethod lets the user follow links inside this info text by tapping them.
        txvFreezeShareInfo.setMovementMethod(LinkMovementMethod.getInstance());
        imgToggleFreezeShare = (ImageView)findViewById(R.id.toggle_button_freeze_share);
        if (toggleFreezeShare) {
            imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleFreezeShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleFreezeShare == false) {
                    imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_on);
                    toggleFreezeShare = true;
                }
                else {
                    imgToggleFreezeShare.setImageResource(R.drawable.toggle_button_off);
                    toggleFreezeShare = false;
                }
                prefs.edit().putBoolean("SETTINGS_FREEZE_SHARE", toggleFreezeShare).apply();
            }
        });

        // Same flip-and-store pattern as export, with the key SETTINGS_PW_WAVEFORM.
        imgTogglePWWaveform = (ImageView)findViewById(R.id.toggle_button_pw_waveform);
        if (togglePWWaveform) {
            imgTogglePWWaveform.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgTogglePWWaveform.setImageResource(R.drawable.toggle_button_off);
        }
        imgTogglePWWaveform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (togglePWWaveform == false) {
                    imgTogglePWWaveform.setImageResource(R.drawable.toggle_button_on);
                    togglePWWaveform = true;
                }
                else {
                    imgTogglePWWaveform.setImageResource(R.drawable.toggle_button_off);
                    togglePWWaveform = false;
                }
                prefs.edit().putBoolean("SETTINGS_PW_WAVEFORM", togglePWWaveform).apply();
            }
        });

        imgToggleDepthAdjustment = (ImageView)findViewById(R.id.toggle_button_depth);
        if (toggleDepthAdjustment) {
            imgToggleDepthAdjustment.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleDepthAdjustment.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleDepthAdjustment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleDepthAdjustment == false) {
                    imgToggleDepthAdjustment.setImageResource(R.drawable.toggle_button_on);
                    toggleDepthAdjustment = true;
                }
                else {
                    imgToggleDepthAdjustment.setImageResource(R.drawable.toggle_button_off);
                    toggleDepthAdjustment = false;
                }
                prefs.edit().putBoolean("SETTINGS_DEPTH_ADJUSTMENT", toggleDepthAdjustment).apply();
            }
        });

        imgToggleVentricleMeasureAdjustment = (ImageView)findViewById(R.id.toggle_button_ventricle_measure);
        if (toggleVentricleMeasureAdjustment) {
            imgToggleVentricleMeasureAdjustment.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleVentricleMeasureAdjustment.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleVentricleMeasureAdjustment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleVentricleMeasureAdjustment == false) {
                    imgToggleVentricleMeasureAdjustment.setImageResource(R.drawable.toggle_button_on);
                    toggleVentricleMeasureAdjustment = true;
                }
                else {
                    imgToggleVentricleMeasureAdjustment.setImageResource(R.drawable.toggle_button_off);
                    toggleVentricleMeasureAdjustment = false;
                }
                prefs.edit().putBoolean("SETTINGS_VENTRICLE_MEASURE", toggleVentricleMeasureAdjustment).apply();
            }
        });

        imgToggleHorizontalRulerAdjustment = (ImageView)findViewById(R.id.toggle_button_horizontal_ruler);
        if (toggleHorizontalRulerAdjustment) {
            imgToggleHorizontalRulerAdjustment.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleHorizontalRulerAdjustment.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleHorizontalRulerAdjustment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleHorizontalRulerAdjustment == false) {
                    imgToggleHorizontalRulerAdjustment.setImageResource(R.drawable.toggle_button_on);
                    toggleHorizontalRulerAdjustment = true;
                }
                else {
                    imgToggleHorizontalRulerAdjustment.setImageResource(R.drawable.toggle_button_off);
                    toggleHorizontalRulerAdjustment = false;
                }
                prefs.edit().putBoolean("SETTINGS_HORIZONTAL_RULER", toggleHorizontalRulerAdjustment).apply();
            }
        });

        // The container row is kept in a field alongside the toggle image; only the image gets a
        // click listener.
        ltyToggleCustomPatientInfoProcessing = (LinearLayout)findViewById(R.id.lyt_button_custom_patient_info_processing);
        imgToggleCustomPatientInfoProcessing = findViewById(R.id.toggle_button_custom_patient_info_processing);
        if (toggleCustomPatientInfoProcessing) {
            imgToggleCustomPatientInfoProcessing.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleCustomPatientInfoProcessing.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleCustomPatientInfoProcessing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleCustomPatientInfoProcessing == false) {
                    imgToggleCustomPatientInfoProcessing.setImageResource(R.drawable.toggle_button_on);
                    toggleCustomPatientInfoProcessing = true;
                }
                else {
                    imgToggleCustomPatientInfoProcessing.setImageResource(R.drawable.toggle_button_off);
                    toggleCustomPatientInfoProcessing = false;
                }
                prefs.edit().putBoolean("SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING", toggleCustomPatientInfoProcessing).apply();

            }
        });

        ltyGetDICOMTag = (LinearLayout)findViewById(R.id.ltyGetDICOMTag);
        imgToggleDICOMTagProcessing = findViewById(R.id.toggle_button_dicom_tag_processing);
        if (toggleDICOMTagProcessing) {
            imgToggleDICOMTagProcessing.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgToggleDICOMTagProcessing.setImageResource(R.drawable.toggle_button_off);
        }
        imgToggleDICOMTagProcessing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleDICOMTagProcessing == false) {
                    imgToggleDICOMTagProcessing.setImageResource(R.drawable.toggle_button_on);
                    toggleDICOMTagProcessing = true;
                }
                else {
                    imgToggleDICOMTagProcessing.setImageResource(R.drawable.toggle_button_off);
                    toggleDICOMTagProcessing = false;
                }
                prefs.edit().putBoolean("SETTINGS_DICOM_TAG_PROCESSING_FLAVOR", toggleDICOMTagProcessing).apply();

            }
        });

        imgTogglePortraitMode= (ImageView)findViewById(R.id.toggle_button_portrait);
        if (togglePortraitMode) {
            imgTogglePortraitMode.setImageResource(R.drawable.toggle_button_on);
        }
        else {
            imgTogglePortraitMode.setImageResource(R.drawable.toggle_button_off);
        }
        // Besides flipping and storing the value, this toggle calls DeviceSteeringHelper right
        // after the preference write so the screen orientation is updated from the new setting.
        imgTogglePortraitMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (togglePortraitMode == false) {
                    imgTogglePortraitMode.setImageResource(R.drawable.toggle_button_on);
                    togglePortraitMode = true;
                }
                else {
                    imgTogglePortraitMode.setImageResource(R.drawable.toggle_button_off);
                    togglePortraitMode = false;
                }
                prefs.edit().putBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", togglePortraitMode).apply();
                DeviceSteeringHelper.updateScreenOrientation(UserSettingsActivity.this);// 要即時通知Sytem更換Orientation
            }
        });

        rlyVoiceCommand = (RelativeLayout) findViewById(R.id.rly_voice_command);
        rlyVoiceCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  to voice command page.
                Intent intent= new Intent(UserSettingsActivity.this, UserSettingsVoiceCommandActivity.class);
                launcher.launch(intent);
            }
        });

        txvFreezeConferenceInfo = (TextView) findViewById(R.id.txv_freeze_conference_info);
        txvFreezeConferenceInfo.setMovementMethod(LinkMovementMethod.getInstance());
        ltyConferenceID = (LinearLayout) findViewById(R.id.ltyConferenceID);
        ltyConferencePassword = (LinearLayout) findViewById(R.id.ltyConferencePassword);
        edtConferenceID = (EditText) findViewById(R.id.edtConferenceID);
        edtConferencePassword = (EditText) findViewById(R.id.edtConferencePassword);
        imgToggleFreezeConference = (ImageView)findViewById(R.id.toggle_button_freeze_intent_conference);
        // When conference mode is stored as on, the ID and password rows are shown and filled from
        // preferences; otherwise they are GONE and take no space.
        if (toggleFreezeConference) {
            imgToggleFreezeConference.setImageResource(R.drawable.toggle_button_on);
            ltyConferenceID.setVisibility(View.VISIBLE);
            ltyConferencePassword.setVisibility(View.VISIBLE);
            edtConferenceID.setText(prefs.getString("SETTINGS_FREEZE_CONFERENCE_ID", ""));
            edtConferencePassword.setText(prefs.getString("SETTINGS_FREEZE_CONFERENCE_PASSWORD", ""));
        }
        else {
            imgToggleFreezeConference.setImageResource(R.drawable.toggle_button_off);
            ltyConferenceID.setVisibility(View.GONE);
            ltyConferencePassword.setVisibility(View.GONE);
        }
        imgToggleFreezeConference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the conference toggle on only reveals and refills the fields; true is
                // stored later by onClick on the back path, once both fields are non-empty.
                if (toggleFreezeConference == false) {
                    imgToggleFreezeConference.setImageResource(R.drawable.toggle_button_on);
                    ltyConferenceID.setVisibility(View.VISIBLE);
                    ltyConferencePassword.setVisibility(View.VISIBLE);
                    edtConferenceID.setText(prefs.getString("SETTINGS_FREEZE_CONFERENCE_ID", ""));
                    edtConferencePassword.setText(prefs.getString("SETTINGS_FREEZE_CONFERENCE_PASSWORD", ""));
                    toggleFreezeConference = true;
                }
                else {
                    // Turning it off stores false at once and hides the fields, while the saved ID
                    // and password remain in preferences for the next time it is turned on.
                    imgToggleFreezeConference.setImageResource(R.drawable.toggle_button_off);
                    ltyConferenceID.setVisibility(View.GONE);
                    ltyConferencePassword.setVisibility(View.GONE);
                    toggleFreezeConference = false;
                    prefs.edit().putBoolean("SETTINGS_FREEZE_CONFERENCE", toggleFreezeConference).apply();
                }

            }
        });

        //distance line
        spDistanceLine = (CustomSpinner) findViewById(R.id.sp_distance_line);
        // Distance line dropdown follows the same store-the-position pattern as the default
        // preset, under SETTINGS_DISTANCE_LINE.
        spDistanceLine.setSpinnerEventsListener(this, "SETTINGS_DISTANCE_LINE");
        spDistanceLine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selItem = parent.getItemAtPosition(position).toString();

                Log.d("Lesonodebug", "position:" + selItem);
                if (selItem.equals(distance_line[position])) {
                    prefs.edit().putInt("SETTINGS_DISTANCE_LINE", position).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("Lesonodebug", "pos");
            }
        });

        ArrayAdapter<CharSequence> f2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, distance_line) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, null, parent);
                view.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                if (position == selectedItem_distance) {
                    view.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem_distance = spDistanceLine.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem_distance:" + selectedItem_distance);
                }
                return view;
            }
        };

        f2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDistanceLine.setAdapter(f2);
        spDistanceLine.setSelection(selectedItem_distance);

        // Volume Coefficient
        spVolumeCoefficient = findViewById(R.id.sp_volume_coef);

        // Returning false leaves the touch unconsumed, so the spinner still opens its popup; the
        // listener only records that the next selection came from the user.
        spVolumeCoefficient.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isUserAction = true; // 标记用户触摸操作
                }
                return false;
            }
        });
        spVolumeCoefficient.setSpinnerEventsListener(this, "SETTINGS_VOLUME_COEFFICIENT");
        spVolumeCoefficient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 store both the index and a fixed float, 0.52 and 0.7, so
                // readers of the float need not map the index. Position 2 writes nothing here; the
                // dialog stores index 2 and the typed value only on a valid confirm.
                if (position == 0) {
                    prefs.edit().putInt("SETTINGS_VOLUME_COEFFICIENT", position)
                            .putFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", 0.52f).apply();
                } else if (position == 1) {
                    prefs.edit().putInt("SETTINGS_VOLUME_COEFFICIENT", position)
                            .putFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", 0.7f).apply();
                } else if (position == 2 && isUserAction) {
                    // 只有在用户操作时才显示对话框
                    showVolumeCoefficientUserDefinedDialog();
                }
                // Redraws the closed label through getView, and isUserAction is then cleared so
                // later selections made in code are treated as not from the user.
                arrAdapSpnVolumeCoefficient.notifyDataSetChanged();
                isUserAction = false; // 重置标志
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("Lesonodebug", "pos");
            }
        });

    arrAdapSpnVolumeCoefficient = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, volume_coefficient) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, null, parent);
                view.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                if (position == selectedItem_volumeCoefficient) {
                    view.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem_volumeCoefficient = spVolumeCoefficient.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem_volumeCoefficient:" + selectedItem_volumeCoefficient);
                }
                return view;
            }

            // The closed label shows the custom value in front of the entry's label when the
            // stored index is 2, for example "0.6 (label)" for a stored 0.6f. Every other case
            // shows the plain label. The float falls back to 0.52 when no value is stored.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                int savedPosition = prefs.getInt("SETTINGS_VOLUME_COEFFICIENT", 0);
                if (position == savedPosition && savedPosition == 2) {
                    float userCoefficient = prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", 0.52f);
                    view.setText(userCoefficient + " (" + volume_coefficient[position] + ")");
                } else {
                    view.setText(getItem(position));
                }
                return view;
            }
        };
        arrAdapSpnVolumeCoefficient.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVolumeCoefficient.setAdapter(arrAdapSpnVolumeCoefficient);
        // Restoring a stored index of 2 here does not open the dialog, because isUserAction is
        // still false.
        spVolumeCoefficient.setSelection(selectedItem_volumeCoefficient);

        //add single DICOM Image Resolution
        spSingleDICOMImageResolution = (CustomSpinner) findViewById(R.id.sp_single_dicom_image_resolution);
        // Resolution dropdown, same pattern, storing the position under
        // SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION.
        spSingleDICOMImageResolution.setSpinnerEventsListener(this, "SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION");
        spSingleDICOMImageResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selItem = parent.getItemAtPosition(position).toString();

                Log.d("Lesonodebug", "position:" + selItem);
                if (selItem.equals(single_DICOMImageResolution[position])) {
                    prefs.edit().putInt("SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION", position).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("Lesonodebug", "pos");
            }
        });

        ArrayAdapter<CharSequence> f3 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, single_DICOMImageResolution) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, null, parent);
                view.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                if (position == selectedItem_singleDICOMImageResolution) {
                    view.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem_singleDICOMImageResolution = spSingleDICOMImageResolution.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem_singleDICOMImageResolution:" + selectedItem_singleDICOMImageResolution);
                }
                return view;
            }
        };

        f3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSingleDICOMImageResolution.setAdapter(f3);
        spSingleDICOMImageResolution.setSelection(selectedItem_singleDICOMImageResolution);

        // fast DICOM
        imgToggleFastDICOM = findViewById(R.id.toggle_button);
        lytFastDicom= findViewById(R.id.lytFastDicom);
        lytStorage = findViewById(R.id.lytStorage);
        // Fast DICOM hides its dependent rows with INVISIBLE, which keeps their space in the
        // layout, unlike the GONE used for the conference rows.
        if (toggleFastDICOM == true) {
            imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_on);
            lytFastDicom.setVisibility(View.VISIBLE);
            lytStorage.setVisibility(View.VISIBLE);
        }
        else {
            imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_off);
            lytFastDicom.setVisibility(View.INVISIBLE);
            lytStorage.setVisibility(View.INVISIBLE);
        }



        // Flips the fast DICOM field, shows or hides both dependent rows to match, then stores the
        // new value.
        imgToggleFastDICOM.setOnClickListener(v -> {
            if (toggleFastDICOM == false) {
                imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_on);
                toggleFastDICOM = true;
                lytFastDicom.setVisibility(View.VISIBLE);
                lytStorage.setVisibility(View.VISIBLE);
            }
            else {
                imgToggleFastDICOM.setImageResource(R.drawable.toggle_button_off);
                toggleFastDICOM = false;
                lytFastDicom.setVisibility(View.INVISIBLE);
                lytStorage.setVisibility(View.INVISIBLE);
            }
            prefs.edit().putBoolean("FAST_DICOM", toggleFastDICOM).apply();
        });

        spfastdicom = findViewById(R.id.sp_fast_dicom_worklist);
        // Worklist dropdown; its key FAST_DICOM_DOWNLOAD is also one of the strings the popup
        // handlers recognise.
        spfastdicom.setSpinnerEventsListener(this, "FAST_DICOM_DOWNLOAD");
        spfastdicom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selItem = parent.getItemAtPosition(position).toString();

                Log.d("Lesonodebug", "position:" + selItem);
                if (selItem.equals(fast_dicom_download[position])) {
                    prefs.edit().putInt("FAST_DICOM_DOWNLOAD", position).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("Lesonodebug", "pos");
            }
        });

        // Reuses the local variable f2 for a new adapter; the distance line spinner keeps the
        // adapter it was already given.
        f2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, fast_dicom_download) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, null, parent);
                view.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                if (position == selectedItem_Fast_Dicom_Download) {
                    view.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem_Fast_Dicom_Download = spfastdicom.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem_Fast_Dicom_Download:" + selectedItem_Fast_Dicom_Download);
                }
                return view;
            }
        };

        f2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spfastdicom.setAdapter(f2);
        spfastdicom.setSelection(selectedItem_Fast_Dicom_Download);

        //freeze timer
        spFreezeTime = (CustomSpinner) findViewById(R.id.sp_freeze_timer);
        // SETTINGS_FREEZE_TIME is not among the keys the popup handlers test, so this spinner's
        // background is left as it is when its popup opens or closes.
        spFreezeTime.setSpinnerEventsListener(this, "SETTINGS_FREEZE_TIME");
        spFreezeTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selItem = parent.getItemAtPosition(position).toString();

                Log.d("Lesonodebug", "position:" + selItem);
                // The check compares against default_preset, which matches because this spinner is
                // given f1, an adapter built from those same labels.
                if (selItem.equals(default_preset[position])) {

                    prefs.edit().putInt("SETTINGS_FREEZE_TIME", position).apply();

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("Lesonodebug", "pos");
            }
        });

        new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, default_preset) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, null, parent);
                view.setBackgroundResource(R.drawable.press_settings_item);
                Log.d("Lesonodebug", "getDropDownView:" + position);
                if (position == selectedItem) {
                    view.setBackgroundResource(R.drawable.shape_menu_popup15);
                    selectedItem = spFreezeTime.getSelectedItemPosition();
                    Log.d("Lesonodebug", "selectedItem:" + selectedItem);
                }
                return view;
            }
        };

        // the freeze timer shares the default preset adapter
        f1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFreezeTime.setAdapter(f1);
        // Starts at the stored freeze time position, or 0 when none has been stored.
        spFreezeTime.setSelection(prefs.getInt("SETTINGS_FREEZE_TIME", 0));
    }

    /**
     * Builds a non-cancelable dialog for a user-defined coefficient. The buttons get null
     * listeners and are rewired in onShow, because handlers set through the builder always dismiss
     * the dialog, while these must keep it open on invalid input. Being non-cancelable, it closes
     * only through confirm or cancel, and both settle the spinner and the stored value.
     */
    private void showVolumeCoefficientUserDefinedDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.volume_coefficient_edit, null);
        EditText editText = dialogView.findViewById(R.id.edtVolumeCoef);
        VolumeCoefficientEditBuilder = new AlertDialog.Builder(this);
        VolumeCoefficientEditBuilder.setView(dialogView);
        VolumeCoefficientEditBuilder.setCancelable(false);
        VolumeCoefficientEditBuilder.setPositiveButton(getString(R.string.confirm), null);
        VolumeCoefficientEditBuilder.setNegativeButton(getString(R.string.cancel), null);
        VolumeCoefficientEditAlert = VolumeCoefficientEditBuilder.create();
        VolumeCoefficientEditAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                VolumeCoefficientEditAlert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String volumeCoefficientString = editText.getText().toString().trim();
                    // Empty input only shows the hint; the dialog stays open and the spinner stays
                    // on position 2 until a valid value or cancel.
                    if (volumeCoefficientString.isEmpty()) {
                        showToast(getString(R.string.user_settings_volume_coef_hint));
                    } else {
                        try {
                            float volumeCoefficient = Float.parseFloat(volumeCoefficientString);
                            // Accepts 0 to 1 inclusive: "0.6" is stored, while "1.2" or "-0.1"
                            // only shows the hint.
                            if (volumeCoefficient < 0 || volumeCoefficient > 1) {
                                showToast(getString(R.string.user_settings_volume_coef_hint));
                            } else {
                                // Preferences are written before notifyDataSetChanged so getView
                                // reads the new value. setSelection(2) then runs with isUserAction
                                // already false, so it does not reopen the dialog.
                                prefs.edit().putInt("SETTINGS_VOLUME_COEFFICIENT", 2)
                                        .putFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", volumeCoefficient).apply();

                                arrAdapSpnVolumeCoefficient.notifyDataSetChanged();
                                spVolumeCoefficient.setSelection(2);
                                VolumeCoefficientEditAlert.dismiss();
                            }
                        } catch (NumberFormatException e) {
                            showToast(getString(R.string.user_settings_volume_coef_hint));
                            spVolumeCoefficient.setSelection(prefs.getInt("SETTINGS_VOLUME_COEFFICIENT", 0));
                        }
                    }
                });
                // Cancel returns the spinner to the stored position. If that is 0 or 1, the item
                // listener runs again and rewrites the matching fixed float.
                VolumeCoefficientEditAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    spVolumeCoefficient.setSelection(prefs.getInt("SETTINGS_VOLUME_COEFFICIENT", 0));
                    VolumeCoefficientEditAlert.dismiss();
                });
            }
        });
        VolumeCoefficientEditAlert.show();
        // The window size must be set after show. In landscape the width is half the screen, e.g.
        // 1920 px wide gives 960 px; in portrait the dialog wraps its content.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            VolumeCoefficientEditAlert.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            VolumeCoefficientEditAlert.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles; it then
     * reapplies the same sizing rule to an open coefficient dialog using the new display width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (VolumeCoefficientEditAlert != null && VolumeCoefficientEditAlert.isShowing()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                VolumeCoefficientEditAlert.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                VolumeCoefficientEditAlert.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_setting_imgBack:
                // With conference mode on, leaving requires a non-empty trimmed ID and then
                // password; a missing one shows its toast and the screen stays open. Only when
                // both are present are the flag and trimmed values stored and the activity
                // finished.
                if (toggleFreezeConference) {
                    if (edtConferenceID.getText().toString().trim().isEmpty()) {
                        showToast(getString(R.string.user_settings_intent_conference_id_empty));
                    }
                    else if (edtConferencePassword.getText().toString().trim().isEmpty()) {
                        showToast(getString(R.string.user_settings_intent_conference_password_empty));
                    }
                    else {
                        prefs.edit().putBoolean("SETTINGS_FREEZE_CONFERENCE", toggleFreezeConference).apply();
                        prefs.edit().putString("SETTINGS_FREEZE_CONFERENCE_ID", edtConferenceID.getText().toString().trim()).apply();
                        prefs.edit().putString("SETTINGS_FREEZE_CONFERENCE_PASSWORD", edtConferencePassword.getText().toString().trim()).apply();
                        finish();
                    }
                }
                else {
                    // With conference mode off, nothing needs storing on exit, since the off state
                    // was already written when the toggle was switched.
                    finish();
                }
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the back arrow's click, so the conference check in
        // onClick also applies there.
        mSettingsImgBack.performClick();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The key string given to setSpinnerEventsListener decides which spinner gets the open-state
     * background shape_spinner1; a key not listed here changes nothing.
     */
    @Override
    public void onPopupWindowOpened(Spinner spinner, String what) {

        if(what.equals("SETTINGS_DEFAULT_PRESET_DEPRECATED")){
            spDefaultPreset.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_spinner1));
        }else if (what.equals("SETTINGS_LANGUAGE")){
            spLanguage.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_spinner1));
        }
        else if (what.equals("FAST_DICOM_DOWNLOAD")){
            spfastdicom.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_spinner1));
        }
        else if (what.equals("SETTINGS_DISTANCE_LINE")) {
            spDistanceLine.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_spinner1));
        } else if (what.equals("SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION")) {
            spSingleDICOMImageResolution.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_spinner1));
        }else if (what.equals("SETTINGS_VOLUME_COEFFICIENT")) {
            spVolumeCoefficient.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_spinner1));
        }
    }

    /**
     * Mirror of onPopupWindowOpened, restoring the closed-state background shape_spinner2 for the
     * spinner named by the key.
     */
    @Override
    public void onPopupWindowClosed(Spinner spinner, String what) {
        if(what.equals("SETTINGS_DEFAULT_PRESET_DEPRECATED")){
            spDefaultPreset.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_spinner2));
        }else if (what.equals("SETTINGS_LANGUAGE")){
            spLanguage.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_spinner2));
        }
        else if (what.equals("FAST_DICOM_DOWNLOAD")){
            spfastdicom.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_spinner2));
        }
        else if (what.equals("SETTINGS_DISTANCE_LINE")) {
            spDistanceLine.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_spinner2));
        } else if (what.equals("SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION")) {
            spSingleDICOMImageResolution.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_spinner2));
        }else if (what.equals("SETTINGS_VOLUME_COEFFICIENT")) {
            spVolumeCoefficient.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_spinner2));
        }
    }

    /**
     * Does nothing when the id equals the stored one, ignoring case. Otherwise it stores the id
     * and has CommonUtils reload the language settings with false as the second argument.
     */
    private void saveAndApplyLocale(String langItemSelected) {

        String lasLang = prefs.getString("SETTINGS_LANGUAGE", "");

        if (lasLang.equalsIgnoreCase(langItemSelected))
            return;

        prefs.edit().putString("SETTINGS_LANGUAGE", langItemSelected).apply();

        CommonUtils.loadLanguageSetting(this, false);
    }
    // updates the language label when a settings page returns OK
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The launcher is registered as a field initializer, so it exists before the
                // activity starts, as the Activity Result API requires. On RESULT_OK the
                // "parameter_name" extra, 0 when absent, is used as an index into opt_s, so 4
                // shows "简体中文". The language setting is then reloaded.
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    int pos = data.getIntExtra("parameter_name",0);
                    txvLanguage.setText(opt_s[pos]);
                    CommonUtils.loadLanguageSetting(UserSettingsActivity.this, false);
                }
            }
    );

    /**
     * Confirmation dialog for turning on the custom export path. OK starts disabled and is enabled
     * only while the checkbox is ticked; pressing it turns the toggle on and stores true.
     */
    private void showDlg_Disclaimer()
    {
        View layout = getLayoutInflater().inflate(R.layout.alert_read, null);

        TextView tv = (TextView) layout.findViewById(R.id.read_message_text);
        final CheckBox cb = (CheckBox) layout.findViewById(R.id.read_checkbox);
        tv.setText(getString(R.string.user_settings_export_custom_alert));


        AlertDialog alertD = new AlertDialog.Builder(this)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //当前按钮仅仅负责记录勾选状态（因为有子layout有checkbox）
                        if (cb.isChecked()) {
                            imgToggleExportCustomPath.setImageResource(R.drawable.toggle_button_on);
                            toggleExportCustomPath = true;
                            prefs.edit().putBoolean("SETTINGS_EXPORT_CUSTOM_PATH", toggleExportCustomPath).apply();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel leaves the field, image and preference unchanged, so the toggle stays
                    // off.
                    public void onClick(DialogInterface di, int val) {
                        //当前按钮不记录勾选状态，并退出
                    }
                }).create();


        //disable OK button by default,
        alertD.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs once the dialog is shown, the first point at which getButton returns the
                // button, so OK starts disabled.
                alertD.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        //getButton方法要在show之后执行
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking or unticking the box enables or disables OK; this only runs on user
                // interaction, which comes after show.
                alertD.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });


        // Showing the dialog triggers the onShow listener that disables OK.
        alertD.show();


    }



}
