package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.bradatra.leltekultrasound.adapter.ProbeListAdapter;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.util.List;
import java.util.Map;

public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback,
        Probe.ScanListener,
        Probe.InfoListener,
        Probe.UsbListener,
        MImageView.IPeakCallback,
        MImageView.CommonCallback,
        UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback,
        GestureParamCallback {

    /**
     * 0 selects the first probe head tab and 1 selects the second.
     */
    int optionNum;
    private View mPanel_Preset;
    private GridView gridViewPreset;
    private SeekBar mDepthseekbar;
    private ImageView mEnd_preset;
    private boolean doSetParaAfterPreset;
    private LinearLayout lytMainView;
    private ImageView imgLeftImport;
    private ImageView imgRightExport;
    private FrameLayout frmBladderImage1;
    private FrameLayout capturedArea;
    private UsImageView usBladderImage1;
    private Bitmap captureBladderImage1;
    private UsImageView mImageView;
    private ImageView imgSetBPPortrait;

    private Button mBtnBP;
    private Button mBMode;
    private Button mMMode;
    private Button  mPDMode;
    private Button mCMode;
    private Button mPWMode;
    private Button mBtnB_NeedleEnhance;
    private Button mBtnB_freeze_timer;
    private Button mBtnB_mirror_up_down;
    private ImageView imgHideDual;
    private int previousOrientation;
    private int bladderStatus;
    private ImageView imgBladderCancel1;
    private TextView txvXdc;
    private boolean isHideDual;
    private TextView txvMainImageViewLabel;
    private ImageView imgBladderCapture;
    private ImageView imgScreenShot;
    private ImageView imgScreenShotPortrait;
    private ImageView imgScreenRecord;
    private ImageView imgScreenRecordPortrait;
    private ImageView imgRightImportUpdate;
    private boolean mirrorUpDownStatus;

    private ImageView imgPresetAdd;
    private View mPanel_VideoLoading;
    private int preset_partid;
    private TextView txv_load;
    private ImageView imgPresetProbeType;
    private LinearLayout lytPresetProbeTypeTab;
    private ImageView imgPresetProbeType2;
    private TextView txvPresetProbeType;
    private LinearLayout lytPresetProbeTypeTab2;
    private TextView txvPresetProbeType2;
    private PopupWindow presetPanelWindow;

    private int usImageWidth;
    private SharedPreferences prefs;
    private CheckBox preset_alert_checkbox;
    private boolean preset_alert_checkbox_status;
    private AlertDialog.Builder lelAlertDlg;

    List<Map<String, Object>> presetItems;

    private void isSpecificUI(boolean restCapture){
        boolean isSpecialBPMode = Probe.mUIFeature.isBladderMeasure() || Probe.mUIFeature.isSplitScreen();

        // The layout is rebuilt only when no parameter update follows the preset, a preset is
        // being restored, or bladder or split mode is active. In every other case this method does
        // nothing.
        if(!doSetParaAfterPreset || Probe.restorePreset || isSpecialBPMode)
        {
            Log.d(getString(R.string.log_tag),"isSpecificUI: BP Button Only");
            mImageView.fitScreen();
            usBladderImage1.fitScreen();
            // Every mode button is made visible before the checks below hide some of them, so a
            // button hidden on an earlier call comes back when the feature set allows it.
            mBMode.setVisibility(View.VISIBLE);
            mMMode.setVisibility(View.VISIBLE);
            mPWMode.setVisibility(View.VISIBLE);
            mCMode.setVisibility(View.VISIBLE);
            mPDMode.setVisibility(View.VISIBLE);
            Log.d(getString(R.string.log_tag),"isSpecificUI getFeatureType: "+DeviceConnActivity.uniqueProbe.getFeatureType());
            // In bladder or split mode only the B button stays. In BB mode M, PW and PD are always
            // hidden and C follows its feature flag. Otherwise each mode follows its own flag.
            if(Probe.mUIFeature.isBladderMeasure() || Probe.mUIFeature.isSplitScreen()){
                mMMode.setVisibility(View.GONE);
                mPWMode.setVisibility(View.GONE);
                mCMode.setVisibility(View.GONE);
                mPDMode.setVisibility(View.GONE);
            }
            else if(isBBmode()){
                mMMode.setVisibility(View.GONE);
                mPWMode.setVisibility(View.GONE);
                mPDMode.setVisibility(View.GONE);
                // featureEnable is indexed by the FeatureId value.
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_C.getValue()]){
                    mCMode.setVisibility(View.GONE);
                }
            }else{
                DeviceConnActivity.uniqueProbe.getFeatureType();
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PW.getValue()]){
                    mPWMode.setVisibility(View.GONE);
                }
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_C.getValue()]){
                    mCMode.setVisibility(View.GONE);
                }
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PD.getValue()]){
                    mPDMode.setVisibility(View.GONE);
                }
            }
            // Bladder mode forces landscape and records it in previousOrientation.
            if(Probe.mUIFeature.isBladderMeasure()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
                imgBladderCapture.setImageResource(R.drawable.ic_icon_dual_l);
                imgScreenRecord.setVisibility(View.GONE);
                imgScreenShot.setVisibility(View.GONE);
                imgRightImportUpdate.setVisibility(View.GONE);
                imgBladderCapture.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setText(getString((R.string.bladder_transverse)));
                lytMainView.setOrientation(LinearLayout.HORIZONTAL);
                imgLeftImport.setVisibility(View.GONE);
                depthSeekBarVisible();
                mBtnBP.setVisibility(View.VISIBLE);
                imgSetBPPortrait.setVisibility(View.VISIBLE);
                frmBladderImage1.setVisibility(View.GONE);
                imgHideDual.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                mBtnB_mirror_up_down.setVisibility(View.GONE);
                // The mirror button is hidden in bladder mode, so an active up/down flip is
                // cleared on the probe and in the UI here instead of being left with no control.
                if(mirrorUpDownStatus){
                    DeviceConnActivity.uniqueProbe.LelSetParam(Probe.EnumMode.MODE_B.getValue(),CommonId.ParamId.SYS_UPSIDE_DOWN.getValue(),0.0f);
                    updateMirrorUpDownUI(0.0f);
                }
            }
            else if(Probe.mUIFeature.isSplitScreen()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
                // restCapture empties the left split view: volume, annotations and measurements
                // are cleared before its capture bitmap is replaced.
                if(restCapture){
                    usBladderImage1.stopVolumeRight();
                    usBladderImage1.clearAnnotate();
                    clearDualLeftMeasure();
                    // This is a fresh ARGB_8888 bitmap at 4 bytes per pixel, sized from the left
                    // view's image type. A 640x480 image takes 1,228,800 bytes.
                    captureBladderImage1 = Bitmap.createBitmap(
                            Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType()),
                            Probe.presentOrPastValueHelper.getImageHeightPxValue(usBladderImage1.getUsImgType()),
                            Bitmap.Config.ARGB_8888);
                }
                // getWidth returns 0 until capturedArea has been laid out.
                usImageWidth = capturedArea.getWidth();
                imgScreenRecord.setVisibility(View.GONE);
                imgScreenShot.setVisibility(View.GONE);
                imgBladderCapture.setVisibility(View.GONE);
                txvMainImageViewLabel.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                lytMainView.setOrientation(LinearLayout.HORIZONTAL);
                frmBladderImage1.setVisibility(View.VISIBLE);
                imgLeftImport.setVisibility(View.VISIBLE);
                depthSeekBarVisible();
                mBtnBP.setVisibility(View.VISIBLE);
                imgSetBPPortrait.setVisibility(View.VISIBLE);
                imgHideDual.setVisibility(View.VISIBLE);
                mBtnB_NeedleEnhance.setVisibility(View.GONE);
                isHideDual = true;
                // performClick runs imgHideDual's click listener at once, so isHideDual has to be
                // set to true before this call for the listener to see it.
                imgHideDual.performClick();
                // The left view takes the main view's centre-line setting before it is redrawn.
                if(mImageView.centerLineOn)
                    usBladderImage1.centerLineOn = true;
                else
                    usBladderImage1.centerLineOn = false;
                usBladderImage1.reDraw();
            }
            else{
                restoreScreenOrientation(false);
                imgScreenRecord.setVisibility(View.VISIBLE);
                imgScreenShot.setVisibility(View.VISIBLE);
                imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                imgScreenShotPortrait.setVisibility(View.VISIBLE);
                imgBladderCapture.setVisibility(View.GONE);
                txvMainImageViewLabel.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                lytMainView.setOrientation(LinearLayout.VERTICAL);
                frmBladderImage1.setVisibility(View.GONE);
                imgLeftImport.setVisibility(View.GONE);
                depthSeekBarVisible();
                mBtnBP.setVisibility(View.VISIBLE);
                imgSetBPPortrait.setVisibility(View.VISIBLE);
                imgHideDual.setVisibility(View.GONE);
                if(isBBmode()){
                    isHideDual = true;
                    imgHideDual.performClick();
                    // In BB mode with the probe not live, the BP button, preset icon and depth bar
                    // shown a few lines above are hidden again, so these lines must stay after
                    // those.
                    if(!DeviceConnActivity.uniqueProbe.isLive()){
                        mBtnBP.setVisibility(View.GONE);
                        imgSetBPPortrait.setVisibility(View.GONE);
                        mDepthseekbar.setVisibility(View.GONE);
                    }
                }
                // The mirror control is shown only while the freeze timer button is visible.
                if(mBtnB_freeze_timer.getVisibility()==View.VISIBLE){
                    setMirrorUpDownVisible();
                }
            }
            // Every branch leaves dual state the same way: the dual flag is off, bladderStatus is
            // 0 and the cancel icon is hidden.
            mImageView.isDualStatus = false;
            bladderStatus = 0;
            imgBladderCancel1.setVisibility(View.GONE);
        }
    }

    /**
     * A new preset panel is inflated on every call. A one-time alert may come before the grid.
     */
    private void showPanel_Preset(){
        Log.d(getString(R.string.log_tag),"showPanel_Preset");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;

        // The pressed icon shows while the panel is open. The close handler puts the normal icon
        // back.
        imgSetBPPortrait.setImageResource(getPortraitPresetIconPressID(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));

        mPanel_Preset = getLayoutInflater().inflate(R.layout.grid_preset, null);
        gridViewPreset = mPanel_Preset.findViewById(R.id.preset_gridview);
        mEnd_preset = mPanel_Preset.findViewById(R.id.end_preset);
        mEnd_preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.log_tag),"showPanel_Preset: remove preset grid view");
                imgSetBPPortrait.setImageResource(getPortraitPresetIconID(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                mPanel_Preset.setVisibility(View.GONE);
            }
        });

        imgPresetAdd = mPanel_Preset.findViewById(R.id.imgPresetAdd);
        if(Probe.mUIFeature.isBladderMeasure() || Probe.mUIFeature.isSplitScreen()){
            imgPresetAdd.setVisibility(View.GONE);
        }
        else{
            imgPresetAdd.setVisibility(View.VISIBLE);
            imgPresetAdd.setImageResource(R.drawable.icon_preset_add_default);
            imgPresetAdd.setEnabled(true);
        }
        imgPresetAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.log_tag),"showPanel_Preset -> imgPresetAdd Click: add a new preset");
                // The last index of presetItems is passed. An empty list gives -1.
                showAlertDlg_RenamePreset(presetItems.size() - 1, optionNum);
            }
        });

        lytPresetProbeTypeTab = mPanel_Preset.findViewById(R.id.lytPresetProbeTypeTab);
        imgPresetProbeType = mPanel_Preset.findViewById(R.id.imgPresetProbeType);
        // Only element 0 of the returned array is used. The name is trimmed for the icon lookup
        // but shown untrimmed in the tab text.
        imgPresetProbeType.setImageResource(ProbeListAdapter.getProbeTypeICONByName(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_1.getValue(), 0)[0].trim()));
        txvPresetProbeType = mPanel_Preset.findViewById(R.id.txvPresetProbeType);
        txvPresetProbeType.setText(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_1.getValue(), 0)[0]);

        lytPresetProbeTypeTab2 = mPanel_Preset.findViewById(R.id.lytPresetProbeTypeTab2);
        imgPresetProbeType2 = mPanel_Preset.findViewById(R.id.imgPresetProbeType2);
        imgPresetProbeType2.setImageResource(ProbeListAdapter.getProbeTypeICONByName(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(), 0)[0].trim()));
        txvPresetProbeType2 = mPanel_Preset.findViewById(R.id.txvPresetProbeType2);
        txvPresetProbeType2.setText(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(),0)[0]);
        // The second head tab appears only when SYS_IS_DUAL_PROBE is 1 or more. The tab whose head
        // name equals the connected transducer text starts selected, and optionNum records it.
        if(DeviceConnActivity.uniqueProbe.LelGetParam(0,CommonId.ParamId.SYS_IS_DUAL_PROBE.getValue())>=1) {
            lytPresetProbeTypeTab2.setVisibility(View.VISIBLE);
            lytPresetProbeTypeTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_menu_popup25));
            lytPresetProbeTypeTab2.setBackgroundResource(R.color.transparent);
            txvPresetProbeType.setTextColor(ContextCompat.getColor(this, R.color.black));
            txvPresetProbeType2.setTextColor(ContextCompat.getColor(this, R.color.white_smoke));
            optionNum = 0;
            if(txvXdc.getText().toString().equals(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(), 0)[0])){
                lytPresetProbeTypeTab2.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_menu_popup25));
                lytPresetProbeTypeTab.setBackgroundResource(R.color.transparent);
                txvPresetProbeType2.setTextColor(ContextCompat.getColor(this, R.color.black));
                txvPresetProbeType.setTextColor(ContextCompat.getColor(this, R.color.white_smoke));
                optionNum = 1;
            }
        }
        else {
            // INVISIBLE keeps the second tab's space in the layout, so the first tab does not
            // move.
            lytPresetProbeTypeTab2.setVisibility(View.INVISIBLE);
            lytPresetProbeTypeTab.setBackgroundResource(R.color.transparent);
        }

        lytPresetProbeTypeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytPresetProbeTypeTab.setBackgroundResource(R.drawable.shape_menu_popup25);
                lytPresetProbeTypeTab2.setBackgroundResource(R.color.transparent);
                txvPresetProbeType.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.black));
                txvPresetProbeType2.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.white_smoke));
                // Adding a preset is enabled only when the selected tab's head is the one named in
                // txvXdc.
                if(txvXdc.getText().toString().equals(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_1.getValue(), 0)[0])){
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_default);
                    imgPresetAdd.setEnabled(true);
                } else {
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_disable);
                    imgPresetAdd.setEnabled(false);
                }
                optionNum = 0;
                updatePreSettingUI();
            }
        });

        lytPresetProbeTypeTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytPresetProbeTypeTab2.setBackgroundResource(R.drawable.shape_menu_popup25);
                lytPresetProbeTypeTab.setBackgroundResource(R.color.transparent);
                txvPresetProbeType2.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.black));
                txvPresetProbeType.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.white_smoke));
                if(txvXdc.getText().toString().equals(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(), 0)[0])){
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_default);
                    imgPresetAdd.setEnabled(true);
                } else {
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_disable);
                    imgPresetAdd.setEnabled(false);
                }
                optionNum = 1;
                updatePreSettingUI();
            }
        });

        // The alert below is shown only when this update reports true.
        boolean result = updatePreSettingUI();
        Log.d(getString(R.string.log_tag),"showPanel_Preset: updatePreSettingUI status: "+result);
        // The panel stays hidden until setPresetPanelLocation makes it visible, so it does not
        // appear behind the alert.
        mPanel_Preset.setVisibility(View.GONE);
        // A stored 0 means the skip box was never ticked, so one less than the current version is
        // used and the alert still shows. With versionCode 120 and nothing stored, 120 > 119 shows
        // it. After ticking skip, 120 is stored and the alert stays hidden until versionCode
        // rises.
        int savePresetAlertStatus = prefs.getInt("savePresetAlertStatus", 0);
        if(savePresetAlertStatus == 0){
            savePresetAlertStatus = DeviceConnActivity.versionCode-1;
        }
        if(DeviceConnActivity.versionCode>savePresetAlertStatus && result){
            lelAlertDlg = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View checkboxLayout = inflater.inflate(R.layout.lel_alert_1, null);
            preset_alert_checkbox = checkboxLayout.findViewById(R.id.skip);
            lelAlertDlg.setView(checkboxLayout);
            lelAlertDlg.setTitle(R.string.preset_alert_title);
            lelAlertDlg.setIcon(android.R.drawable.ic_dialog_alert);
            lelAlertDlg.setMessage(R.string.preset_alert_text);
            // The dialog cannot be dismissed with back or an outside tap, so the grid opens only
            // through the OK button below.
            lelAlertDlg.setCancelable(false);
            lelAlertDlg.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preset_alert_checkbox_status = preset_alert_checkbox.isChecked();
                    if(preset_alert_checkbox_status){
                        // commit writes the version at once, so a later open in the same run
                        // already skips the alert.
                        prefs.edit().putInt("savePresetAlertStatus", DeviceConnActivity.versionCode).commit();
                    }
                    // These are the screen sizes measured when the panel was opened, not measured
                    // again when OK is pressed.
                    setPresetPanelLocation(widthPixels, heightPixels);
                }
            });
            lelAlertDlg.show();
            Log.d(getString(R.string.log_tag),"showPanel_Preset: show preset change message dialog");
        }
        else{
            Log.d(getString(R.string.log_tag),"showPanel_Preset: show preset grid view");
            setPresetPanelLocation(widthPixels, heightPixels);
        }

    }

    private void setPresetPanelLocation(int widthPixels, int heightPixels){
        mPanel_Preset.setVisibility(View.VISIBLE);
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Integer division happens before the multiply. On a 1920x1080 landscape screen this
            // gives 960x648 (1080/5=216, times 3) at (480, 216), centred horizontally with h/5
            // above and below.
            presetPanelWindow = new PopupWindow(mPanel_Preset, widthPixels/2, heightPixels/5*3, true);
            presetPanelWindow.showAtLocation(capturedArea, Gravity.NO_GRAVITY, widthPixels/4, heightPixels/5);
        }
        else{ //ORIENTATION_PORTRAIT
            // On a 1080x1920 portrait screen this gives 810x822 (1920/7=274, times 3) at (135,
            // 548): 3/4 of the width centred with w/8 on each side, and the top edge at 2/7 of the
            // height.
            presetPanelWindow = new PopupWindow(mPanel_Preset, widthPixels/4*3, heightPixels/7*3, true);
            presetPanelWindow.showAtLocation(capturedArea, Gravity.NO_GRAVITY, widthPixels/8, heightPixels/7*2);
        }
        // Closing the popup any way runs the close button's handler once, which restores the
        // normal preset icon and hides the panel. Clearing mEnd_preset stops a second run, and the
        // next showPanel_Preset assigns it again.
        presetPanelWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(mEnd_preset!=null){
                    mEnd_preset.performClick();
                    mEnd_preset = null;
                }
            }
        });
    }

    private void showPanel_VideoLoading(boolean isShow){
        if(isShow){
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int heightPixels = dm.heightPixels;
            int widthPixels = dm.widthPixels;
            // Each show inflates a new full-screen overlay on top of the content view.
            mPanel_VideoLoading = getLayoutInflater().inflate(R.layout.video_loading, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            addContentView(mPanel_VideoLoading, layoutParams);
            // The lookup goes through the activity's whole view tree, which now contains the
            // overlay.
            txv_load = findViewById(R.id.txv_load);
            txv_load.setText(getString(R.string.make_video_loading_two));
        }
        else {
            // Hiding when no overlay is shown, or hiding twice, does nothing beyond clearing the
            // fields.
            if(mPanel_VideoLoading != null && mPanel_VideoLoading.getParent() != null)
                ((ViewGroup)mPanel_VideoLoading.getParent()).removeView(mPanel_VideoLoading);
            mPanel_VideoLoading = null;
            txv_load = null;
        }

    }
}
