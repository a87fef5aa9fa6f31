package com.bradatra.leltekultrasound;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import com.bradatra.viewer.model.SetInfo;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @class MainActivity2 - Define the main activity for the App
 *
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener,
        Probe.InfoListener , Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback,UsImageView.CommonCallback
        , BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    // Variables for the user interface
    private Button mToggleScan;

    private GridView gridViewPreset;
    private Button mBMode;

    private View mPanel_Preset;
    private ImageView mEnd_preset;

    SimpleAdapter presetAdapter;

    List<Map<String, Object>> presetItems;

    private PopupWindow presetPanelWindow = null;
    private SharedPreferences prefs;
    private UsImageView mImageView;

    private Button mPDMode, mPWMode, mCMode;

    private TextView txvXDepth, txvXGain, txvXDR, txvXGrayMap, txvXRx, txvXCompound, txvXBeamform, txvXVoltage, txvCurrentSciStatus;
    private int depProgress = 0;

    private SeekBar mDepthseekbar, mDepthseekbar_half;

    private ArrayList<SetInfo> mListPresettings;
    private boolean clearBodyMark = true;

    private int mDefpart_idx = -1;

    private Handler mHandler = new Handler();

    private TextView txvDRPortrait, txvGainPortrait, txvRxPortrait, txvVoltagePortrait, txvGrayMapPortrait;

    private Button mBtnB_SpCompounding;
    private Button mBtnB_MultiFocus;
    private Button mBtnB_ViewExtension;
    private Button mBtnB_TD;
    private Button mBtnB_Elastography;
    private MultiSeekBar mIQGainSeekBar;
    private boolean isTHIOn;

    private boolean modeRecovery;
    private boolean showBladderMeasureStep;
    private String SelectedPresetTitle;
    private int SelectedPresetPos;
    private int CurrentPresetId;
    private boolean applyPresetIfBmodeSwitched;

    private int preset_partid;
    private boolean[] preset_allow;

    private int presetPosition;
    private boolean forceRunning;
    private boolean isGeneral;

    private boolean enableTD, enableElastography;
    private float enableSpatialCompounding;
    private float enableMultiFocus;
    private float enableViewExtension;
    private String defaultPresetName;
    private int defaultPresetSetID;

    private UsImageView usBladderImage1;
    private boolean getConnectionError = false;
    private boolean switchReconnection = false;
    private boolean keepBodyMarkStatus = false;
    int optionNum;

    /**
     * Refreshes every parameter label and button from the probe after a preset has been applied.
     * It must run on the UI thread.
     */
    private void UpdateUIAfterPreset() {
        Log.d(getString(R.string.log_tag), "SetParamAfterPreset -> UpdateUIAfterPreset");
        // fall back to the first depth when the current depth is not in the list
        depProgress = 0;
        for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllDepth().length; i++) {
            float d = DeviceConnActivity.uniqueProbe.getAllDepth()[i];
            // Depths are floats, so they are matched within 0.1 rather than by equality, and the
            // first match wins. The depth list must not be empty, because index 0 is read as the
            // fallback below.
            if (Math.abs(d - Probe.getDepth()) < 0.1) {
                depProgress = i;
                break;
            }
        }
        mDepthseekbar.setProgress(depProgress);
        mDepthseekbar_half.setProgress(depProgress);
        mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]);
        updateLeftHandSideButtonsUI();
        txvXDepth.setText(getDepthDisplayValue(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]) + " " + getString(R.string.cm));
        if (Probe.sysGainRange0_100) {
            // With the 0–100 gain scale, the displayed value is twice the probe gain and has no
            // unit. For example, a gain of 25 shows as 50.
            txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
        } else {
            txvXGain.setText(DeviceConnActivity.uniqueProbe.getGain() + " dB");
            txvGainPortrait.setText(DeviceConnActivity.uniqueProbe.getGain()  + " dB");
        }

        if (Probe.sysGainRange0_100) {
            // With the 0–100 gain scale, dynamic range is mapped linearly from 10..96 dB onto
            // 0..100. For example, a DR of 53 shows (53 - 10) * 100 / 86 = 50, and a DR of 96
            // shows 100.
            txvXDR.setText("" + (DeviceConnActivity.uniqueProbe.getDr() - 10) * 100 / 86);
            txvDRPortrait.setText("" + (DeviceConnActivity.uniqueProbe.getDr() - 10) * 100 / 86);
        } else {
            txvXDR.setText(DeviceConnActivity.uniqueProbe.getDr() +" dB");
            txvDRPortrait.setText(DeviceConnActivity.uniqueProbe.getDr() +" dB");
        }
        txvXGrayMap.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
        txvGrayMapPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
        txvXCompound.setText("" + DeviceConnActivity.uniqueProbe.getCompoundNumBmode());
        txvXBeamform.setText("" + DeviceConnActivity.uniqueProbe.getFocusBmode());
        txvXVoltage.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));
        txvVoltagePortrait.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));

        // The frequency is shown doubled only while THI is on. The English locale keeps '.' as the
        // decimal mark on every device, and "#.#" drops a trailing zero. For example, 2.5 shows
        // "5" and 3.25 shows "6.5".
        float f = Probe.getFreq() * 2;
        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String st = df.format(f);
        if (isTHIOn) {
            // The "H" prefix is added only when the focus method is HarmonicFocus. Otherwise the
            // doubled value is shown without it.
            if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                txvXRx.setText("H " + st);
                txvRxPortrait.setText("H " + st + " "+ getString(R.string.mhz));
            } else {
                txvXRx.setText(st);
                txvRxPortrait.setText(st + " "+ getString(R.string.mhz));
            }
        } else {
            txvXRx.setText("" + Probe.getFreq());
            txvRxPortrait.setText(Probe.getFreq() + " "+ getString(R.string.mhz));
        }

        // Eight IQ gain bands are read, so the returned array must hold at least eight values.
        float[] par = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_IQ_GAIN_ADJUST.getValue());
        for (int i = 0; i < 8; i++) {
            mIQGainSeekBar.setProgress(i, par[i]);
        }

        enableSpatialCompounding = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_SPATIAL_COMPOUNDING.getValue());
        if(mBtnB_SpCompounding.isClickable()) {
            // Spatial compounding counts as on at 1 or more. Buttons that are not clickable only
            // get the grey colour, and their text is left unchanged.
            if (enableSpatialCompounding < 1f) {
                mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_off) + ")");
                mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
                txvCurrentSciStatus.setText("SCI (off)");
            } else {
                mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_on) + ")");
                mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
                txvCurrentSciStatus.setText("SCI (on)");
            }
        }else{
            mBtnB_SpCompounding.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
        }

        enableMultiFocus = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue());
        if(mBtnB_MultiFocus.isClickable()) {
            if (enableMultiFocus >= 1f) {
                mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_on));
                mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
            } else {
                mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_off));
                mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
            }
        }else{
            mBtnB_MultiFocus.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
        }

        enableViewExtension = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VIEW_EXTENSION.getValue());
        if(mBtnB_ViewExtension.isClickable()) {
            if (enableViewExtension >= 1f) {
                mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_on) + ")");
                mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
            } else {
                mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_off) + ")");
                mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
            }
        }else{
            mBtnB_ViewExtension.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
        }

        // When TDI is on, clicking C mode switches to colour mode, and the Doppler buttons are
        // renamed to their tissue labels. When TDI is off, the standard labels and the 18 dip size
        // are restored.
        enableTD = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_TDI_ENABLE.getValue()) >= 1;
        if (enableTD) {
            enableTD = true;
            mCMode.performClick();
            mBtnB_TD.setText(getString(R.string.mode_tdi) + " (" + getString(R.string.parameter_on) + ")");
            mBtnB_TD.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
            mCMode.setText(getString(R.string.mode_tvi));
            mCMode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            mPWMode.setText(getString(R.string.mode_tvd));
            mPDMode.setText(getString(R.string.mode_tei));
        } else {
            enableTD = false;
            mBtnB_TD.setText(getString(R.string.mode_tdi) + " (" + getString(R.string.parameter_off) + ")");
            mBtnB_TD.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
            mCMode.setText(getString(R.string.mode_c));
            mCMode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            mPWMode.setText(getString(R.string.mode_pw));
            mPDMode.setText(getString(R.string.mode_power_doppler));
        }

        // Elastography also switches to C mode when it is on. So with both TDI and elastography
        // on, C mode is clicked twice.
        enableElastography = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_ELASTOGRAPHY_ENABLE.getValue()) >= 1;
        if(enableElastography) {
            enableElastography = true;
            mCMode.performClick();
            mBtnB_Elastography.setText(getString(R.string.b_elastography) + " (" + getString(R.string.parameter_on) + ")");
            mBtnB_Elastography.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
        }else {
            enableElastography = false;
            mBtnB_Elastography.setText(getString(R.string.b_elastography) + " (" + getString(R.string.parameter_off) + ")");
            mBtnB_Elastography.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
        }
    }

    /**
     * Creates a preset with a fresh setting id and stores it in the database. It then rebuilds
     * mListPresettings from the database, so indices follow the database order. The list must be
     * rebuilt before updatePreSettingUI reads it.
     */
    private void ExecSqlInsert (int _position, String _strName, int groupID) {

        int mStrId = DeviceConnActivity.uniqueProbe.getNewSettingId();

        SetInfo m_data = new SetInfo(_strName, "preset_testis");
        m_data.settingId = mStrId;
        m_data.groupId = groupID;

        DeviceConnActivity.uniqueProbe.insertPresetInfoIntoDB(m_data);  // insert database

        mListPresettings.clear();
        int size = DeviceConnActivity.uniqueProbe.getPresetCount();
        for (int i = 0; i < size; i++) {
            SetInfo m_data2 = DeviceConnActivity.uniqueProbe.getPresetInfo(i); //  query database by index
            addNewSettingsOnUI(m_data2);   // Show data on UI
        }

        // Stores the current body part index under the new setting id, where applyPresetOptions
        // reads it back. commit() writes synchronously.
        prefs.edit().putInt("" + m_data.settingId, mDefpart_idx).commit();


        updatePreSettingUI();

        gridViewPreset.setSelection(_position);

    }

    /**
     * The typed text is passed on as entered. The preset is added to the given group at the given
     * grid position.
     */
    private void showAlertDlg_RenamePreset(final int position, int groupID) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.input_peset_name);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String strName = input.getText().toString();

                ExecSqlInsert(position, strName, groupID);

            }
        });
        builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Log.i("QQ,12", "click cancle");
            }
        });
        builder.show();
    }

    // update the interface of preset list
    public boolean updatePreSettingUI() {
        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI");
        presetItems = new ArrayList<Map<String, Object>>();
        int iconPos = 0;
        int resIcon, resIconMark;
        int len = mListPresettings.size();

        for (int i = 0; i < len; i++) {
            SetInfo setinfo = mListPresettings.get(i);
            // Filtering makes grid positions differ from list indices. "original_position" keeps
            // the list index for the click handlers.
            if (setinfo.groupId == optionNum) {
                Map<String, Object> map = new HashMap<String, Object>();
                resIcon = getApplicationContext().getResources().getIdentifier(setinfo.Name_icon_file, "drawable", getPackageName());
                resIconMark = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", getPackageName());
                iconPos = i;
                map.put("it_image", resIcon);
                map.put("it_text", getResPresetName(setinfo.Name_title));
                // A preset is marked as default only when both its title and its setting id match.
                if (setinfo.Name_title.equals(defaultPresetName) && (setinfo.settingId == defaultPresetSetID)) {
                    map.put("it_mark", resIconMark);
                } else map.put("it_mark", 0);
                map.put("original_position", iconPos);
                presetItems.add(map);
            }
        }

        presetAdapter = new SimpleAdapter(this, presetItems,  // list of data source
                R.layout.grid_item,  // item layout
                new String[]{"it_image", "it_text", "it_mark"}, // mapping key and view
                // define corresponding view
                new int[]{R.id.grid_item_image, R.id.grid_item_text, R.id.grid_item_image_mark});
        // set data binder of view; the mark image is shown only when a resource is given
        presetAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view.getId() == R.id.grid_item_image_mark) {      // determine ImageView
                    ImageView iv = (ImageView) view;
                    Integer imgId = (Integer) data;
                    // A mark of 0 means no mark, which is also what getIdentifier returns for a
                    // missing resource.
                    if (imgId == 0) {  // data check
                        iv.setVisibility(View.GONE);   // hide ImageView when there is no mark
                    } else {
                        iv.setVisibility(View.VISIBLE);  //  show ImageView if there is a picture to show
                        iv.setImageResource((Integer) data);    // use resource image to display
                    }
                    return true;
                }
                // Returning false leaves the image and text views to SimpleAdapter's default
                // binding.
                return false;
            }
        });

        gridViewPreset = (GridView) mPanel_Preset.findViewById(R.id.preset_gridview);
        gridViewPreset.setNumColumns(3);
        gridViewPreset.setAdapter(presetAdapter);

        // set a callback to handle click events on the GridView, that is, to click the item for something
        gridViewPreset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick");

                // The panel is dismissed before the body mark, mode state and cine buffer are
                // reset.
                presetPanelWindow.dismiss();

                isGeneral = true;
                keepBodyMarkStatus = false;
                clearBodyMark(true);
                modeRecovery = false;
                showBladderMeasureStep = true;

                // The cine buffer is reset only while the probe connection is good.
                if (!getConnectionError)
                    Probe.LelResetCinebuffer();
                forceRunning = true;
                Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: apply a existing preset");
                int originalPos = (int) presetItems.get(position).get("original_position");
                presetPosition = originalPos;
                // During a reconnection switch, the position is still recorded but the preset is
                // not applied.
                if(!switchReconnection) {
                    applyPresetOptions(originalPos);
                }

                // Scanning is started only if the probe is not live and the connection is good.
                if (!DeviceConnActivity.uniqueProbe.isLive()) {
                    if(!getConnectionError)
                        mToggleScan.performClick();
                }

            }
        });

        // Item long press event
        gridViewPreset.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Long press works on the list index, not on the grid position.
                int originalPos = (int) presetItems.get(position).get("original_position");
                showPresetOptions(originalPos, position);
                presetAdapter.notifyDataSetChanged();
                return true;
            }

        });
        Log.d(getString(R.string.log_tag) + " updatePreSettingUI", "preset_partid:" + preset_partid);
        boolean modifiedPresetStrList = false;

        int size = mListPresettings.size();
        for (int i = 0; i < size; i++) {
            if (mListPresettings.get(i).Name_title.contains("[")) {
                modifiedPresetStrList = true;
                break;
            }
        }
        return modifiedPresetStrList;
    }

    /**
     * Applies the preset at the given index into mListPresettings, not at a grid position. On a
     * connection error it only shows the disconnect dialog and closes the panel.
     */
    private void applyPresetOptions(int position) {
        if (getConnectionError) {
            showDisconnectDialog(true);
            if(mEnd_preset != null) {
                mEnd_preset.performClick();
                mEnd_preset = null;
            }
            return;
        }

        // The panel close button is clicked once and then cleared, so later calls skip it.
        if(mEnd_preset != null) {
            mEnd_preset.performClick();
            mEnd_preset = null;
        }
        String title = mListPresettings.get(position).Name_title;
        boolean[] modeAllow = mListPresettings.get(position).modeAllow;
        int settingID = mListPresettings.get(position).settingId;

        preset_allow = modeAllow;
        preset_partid = mListPresettings.get(position).partId;

        // user-created presets keep their body part index in the preferences
        if (settingID > 10000 && settingID < 12000) {
            mDefpart_idx = prefs.getInt("" + settingID, -1);
            mImageView.presetId = usBladderImage1.presetId = mDefpart_idx;
            CurrentPresetId = mListPresettings.get(position).settingId;
        } else {
            mDefpart_idx = mListPresettings.get(position).partId;
            mImageView.presetId = usBladderImage1.presetId = mDefpart_idx;
            CurrentPresetId = mListPresettings.get(position).settingId;
        }

        // The UI feature set is updated before the measure table is reset for the new part.
        Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);

        resetMeasureTable(preset_partid);

        if (Probe.getMode() == Probe.EnumMode.MODE_B) {
            Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: apply a existing preset in B mode");
            applyPreset(position, title);
        } else {
            // The mode is not B, so the preset cannot be applied directly. After 10 ms a thread
            // posts back to the UI thread. There the mode is checked again, because it may have
            // changed meanwhile. The pending title, position and flag are recorded before B mode
            // is clicked.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread rebackThread = new Thread() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Probe.getMode() != Probe.EnumMode.MODE_B) {
                                        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: apply a existing preset in NON B mode");
                                        applyPresetIfBmodeSwitched = true;
                                        SelectedPresetTitle = title;
                                        SelectedPresetPos = position;
                                        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: NON B mode -> switch to B mode");
                                        mBMode.performClick();
                                    }
                                }
                            });
                        }
                    };
                    rebackThread.start();
                }
            }, 10);

        }
        // These dual-screen resets run in both branches. In the non-B case they run before the
        // deferred preset work starts.
        resetDualLeft();

        initNormalDualScreen();

    }
}
