package com.bradatra.leltekultrasound;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

/**
 * Main scanning screen. It reacts to probe callbacks and keeps the mode-specific parameter
 * buttons, labels and overlays in step with the probe's current mode.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {


    //region > Member variable >>
    private SharedPreferences prefs;
    private UsImageView mImageView;
    /**
     * Set id taken from the third comma-separated field of applyLelDefaultSetting's result when
     * the first preset is loaded.
     */
    private int defaultPresetSetID;
    private TextView txvPresetPortrait;

    private ImageView imgModePortrait;

    private Button engBtnB_SetChannel;
    private Button engBtnB_reconnection;

    private Button mPWMode_enter, mPWMode_exit;
    private Button mBtnC_colorFocus;

    private Button mBtnC_advanced_setting;

    private Button mBtnB_ATgcStartGain;
    private Button mBtnB_ATgcSlope;

    private Button mBtnB_VoltageLevel;

    private Button mBtnC_freeze_timer;
    private Button mBtnPD_DPDSwitch;

    private CheckBox mChkC_GainCtrl;
    private CheckBox mChkC_ByPwr;

    private ImageView imgSetBPPortrait, imgScreenRecordPortrait, imgScreenShotPortrait, imgBtnDual_B, imgCenterLine,
            imgFull, imgScreenRecord, imgScreenShot, mPWMode_enter_Portrait, mPWMode_exit_Portrait;

    private TextView txvCurrentSciStatus, txvCurrentAdjustParam, txvCurrentAdjustValue;
    private Button engBtnB_SetLoopMode;
    private Button engBtnB_SetThermalThrottle;
    private Button engBtnB_LogMiddle;
    private Button engBtnB_Gamma;
    private Button mBtnC_colorMaskBit;
    private Button mBtnC_ColorFocusDepth;
    private Button engBtnB_LogSigmoidK;
    private Button mBtnB_mirror_up_down;

    private Button engRegRW;
    private Button engRxFreq;

    private Button mBtnB_mirror;
    private Button mBtnB_frame_rate;

    private Button engSaveCurrentFrame;
    private Button engLoadCurrentFrame;
    private TextView txvGainPortrait, txvMIPortrait, txvGrayMapPortrait;
    private Button mBtnB_enhancement;


    private Button engBtnB_SaveParamImg, engBtnB_MotionData, engBtnB_ThrottleHalfTemperature, engBtnB_DumpTable, engBtnB_RxAperture, engBtnB_RxApo, engBtnB_RxSparse, engBtnB_TxAperture, engBtnB_IirLpf, engBtnB_Beamform, engBtnB_JpegQuality, engBtnB_Jpeg, engBtnC_cycle, engBtnB_cycle, engBtnB_compound, engBtnB_ScanLine, engBtnB_Burning, engBtnB_fan, engBtnB_exportCineRaw, engBtnC_frame_rate;
    private Button engBtnC_mirror;
    private Button engBtnC_JpegQuality, engBtnC_Jpeg;

    private LinearLayout mLL_ByPwr, mLL_GainCtrl;


    private Button engBtnC_PersistCoef, engBtnC_Kernel2Size;
    private Button mBtnPW_angle;
    private Button mBtnPW_baseline, mBtnPW_sweep_speed, mBtnPW_reverse, mBtnPW_gate;
    private Button mBtnPW_autoEnvelope, mBtnPW_autoMeasure;


    private Button mBtnB_dynamic_range;
    private LinearLayout ltyCapturedAreaToolsPortrait;

    /**
     * Two-slot buffer that getMiTi fills. Slot 0 goes to the MI labels and slot 1 to the TI
     * labels. It is created on first use in onModeSwitched.
     */
    private String[] txt_MiTi;

    private Button mBtnB_Elastography;
    private Button mBtnB_ElastographySensitivity, mBtnB_ElastographyOpacity, mBtnB_ElastographyInverse;
    private Button mBtnB_NeedleEnhance;
    private Button mBtnB_TD;

    private Button mBtnB_SpCompounding;
    private Button mBtnB_ViewExtension;
    private Button mBtnB_MultiFocus;
    private Button mBtnB_harmonicFocus;
    private Button mBtnPW_WallFilter;
    private Button mBtnB_gain, mBtnPW_gain, mBtnC_colorPrf, mBtnPW_prf, mBtnM_prf, mBtnC_colorAngle, mBtnC_colorInvert, mBtnC_dynamic_range, mBtnC_WallFilter, mBtnC_colorSensitivity;
    private Button mBtnC_noise, mBtnC_persistence;


    private Button mBtnPW_freq, mBtnC_freq;

    private Button mBtnB_freq;
    private Button mBtnB_advanced_setting;
    private Button mBtnB_freeze_timer;

    private View mPanel_seekbar;

    private Button mBtnB_gray_map;

    //endregion Member variable

    @Override
    public void onModeSwitched(final Probe.EnumMode mode) {
        // The B-mode preset path below writes mImageView.presetId and the C/PD paths call
        // startRoi/openRoi on it, so the view must exist before any of them run.
        if (mImageView == null) {
            init_UsImageView();
        }
        // The probe mode is set before the PRF parameter list is refreshed, because the refresh is
        // asked for with this same mode value.
        DeviceConnActivity.uniqueProbe.setMode(mode);
        DeviceConnActivity.uniqueProbe.refreshParamList(mode.getValue(), CommonId.ParamId.PARAM_PRF.getValue());
        Log.d(getString(R.string.log_tag), "onModeSwitched");

        // The first-preset load runs only once per activity. isPresetFirstLoaded is set right
        // after both branches, so later B-mode callbacks skip this block even if the posted UI
        // runnables have not run yet.
        if (!isPresetFirstLoaded && mode.getValue() == Probe.EnumMode.MODE_B.getValue()) {
            Log.d(getString(R.string.log_tag), "onModeSwitched: first time in b mode");

            setProgressDlgVisibility(true);
            Log.d(getString(R.string.log_tag), "onModeSwitched: first time in b mode -> stop Scan");
            // Scanning is stopped before a preset is restored or applied. The progress dialog is
            // shown first so the pause is visible to the user.
            Probe.stopScan();

            // Restore path: the part, part id and allow flag come from the values Probe kept, not
            // from the default-setting string.
            if (Probe.restorePreset == true) {

                mDefpart_idx = Probe.restoreDefpart;

                preset_partid = Probe.restoreDBPartID;
                Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);
                preset_allow = Probe.restorePresetAllow;
                // Part ids strictly between 10000 and 12000 use mDefpart_idx as the image preset
                // id, and all other ids use preset_partid. For example, 10500 takes mDefpart_idx,
                // while 10000 and 12000 take preset_partid.
                if (preset_partid > 10000 && preset_partid < 12000) {
                    mImageView.presetId = usBladderImage1.presetId = mDefpart_idx;
                } else {
                    mImageView.presetId = usBladderImage1.presetId = preset_partid;
                }

                // The result is split on commas and read as [0] part id, [1] preset name, [2] set
                // id. Fewer than three fields throws ArrayIndexOutOfBoundsException, and a
                // non-numeric [2] throws NumberFormatException. This path reads only [1] and [2].
                final String[] defaultPresetStr = DeviceConnActivity.uniqueProbe.applyLelDefaultSetting(false).split(",");
                defaultPresetName = defaultPresetStr[1];
                defaultPresetSetID = Integer.parseInt(defaultPresetStr[2]);

                Log.d(getString(R.string.log_tag), "Restore last preset");
                // The label and icon updates are posted to the UI thread, so this part of the
                // callback does not touch views directly.
                runOnUiThread(new Runnable() {
                    public void run() {
                        txvXPreset.setText(getResPresetName(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                        txvPresetPortrait.setText(getResPresetName(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                        imgSetBPPortrait.setImageResource(getPortraitPresetIconID(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                        initNormalDualScreen();
                        resetMeasureTable(preset_partid);
                    }
                });
            } else {
                Log.d(getString(R.string.log_tag), "Apply default preset starts");
                // Default path: the argument comes from useNOTGeneralWiFiSSID(), while the restore
                // path above always passes false.
                final String[] defaultPresetStr = DeviceConnActivity.uniqueProbe.applyLelDefaultSetting(useNOTGeneralWiFiSSID()).split(",");
                Log.d(getString(R.string.log_tag), "Apply default preset");

                defaultPresetName = defaultPresetStr[1];
                defaultPresetSetID = Integer.parseInt(defaultPresetStr[2]);
                // The name is copied into a final local so the anonymous Runnable can capture it.
                final String title = defaultPresetName;

                // mDefpart_idx, preset_partid and CurrentPresetId are assigned only inside this
                // runnable. Code that reads them before it runs still sees the earlier values.
                runOnUiThread(new Runnable() {
                    public void run() {
                        txvXPreset.setText(getResPresetName(title));
                        txvPresetPortrait.setText(getResPresetName(title));
                        imgSetBPPortrait.setImageResource(getPortraitPresetIconID(title));
                        mDefpart_idx = preset_partid = Integer.parseInt(defaultPresetStr[0]);

                        // Ids strictly between 10000 and 12000 are mapped through
                        // SharedPreferences. The key is the id in decimal, for example "10500". If
                        // no entry exists, both fields become -1.
                        if (Integer.parseInt(defaultPresetStr[0]) > 10000 && Integer.parseInt(defaultPresetStr[0]) < 12000) {
                            mDefpart_idx = preset_partid = prefs.getInt(Integer.parseInt(defaultPresetStr[0]) + "", -1);

                            // The long-press default is stored per probe type, with the key suffix
                            // taken from getRealProbeTypeHex. In this branch the value is the set
                            // id written twice around an underscore.
                            prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(DeviceConnActivity.uniqueProbe.getRealProbeType()), defaultPresetStr[2] + "_" + defaultPresetStr[2]).apply();
                        } else {
                            mDefpart_idx = preset_partid = Integer.parseInt(defaultPresetStr[0]);
                            // Value format is "<partId>_<setId>". For example, part 7 and set 3
                            // give "7_3". apply() writes the value asynchronously.
                            prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(DeviceConnActivity.uniqueProbe.getRealProbeType()), preset_partid + "_" + defaultPresetStr[2]).apply();
                        }

                        CurrentPresetId = Integer.parseInt(defaultPresetStr[2]);

                        Log.d("LesonoDEBUG", "prefs_02");

                        // setFeature runs after both ids are final, so feature checks such as
                        // isBladderMeasure and isCarotid see the resolved part.
                        Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);
                        initNormalDualScreen();
                        resetMeasureTable(preset_partid);
                    }
                });
            }

            isPresetFirstLoaded = true;
        } else if (mode.getValue() != Probe.EnumMode.MODE_B.getValue()) {
            // In a non-B mode the progress dialog is hidden, except while prePw is set. In that
            // case the PW switch still has to follow.
            if (!prePw)
                setProgressDlgVisibility(false);
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // The dual-screen button is shown only when normal dual screen is on, up/down
                // mirroring is off, and the mode is B or C.
                if (!mIsNormalDualScreen || mirrorUpDownStatus) {
                    imgBtnDual_B.setVisibility(View.GONE);
                } else {
                    if (mode.getValue() != Probe.EnumMode.MODE_B.getValue() && mode.getValue() != Probe.EnumMode.MODE_C.getValue()) {
                        imgBtnDual_B.setVisibility(View.GONE);
                    } else {
                        imgBtnDual_B.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        updateLeftHandSideButtonsUI();

        if (mode.getValue() == Probe.EnumMode.MODE_B.getValue()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mBtnB_gain.setText(getString(R.string.gain));

                    // The toast and icon follow fakeMode, not the probe mode. fakeMode is reset to
                    // MODE_B just after, so a PW or PD label appears only on the first B callback
                    // after fakeMode was set.
                    if (fakeMode.getValue() == Probe.EnumMode.MODE_PW.getValue()) {
                        if (!enableTD) {
                            showToast(getString(R.string.sw_to_pw));
                        }
                        imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tvd_mode_btn : R.drawable.icon_pw_mode_btn);
                    } else if (fakeMode.getValue() == Probe.EnumMode.MODE_PD.getValue()) {
                        showToast(getString(R.string.sw_to_pd));
                        imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tei_mode_btn : R.drawable.icon_pd_mode_btn);
                    } else {
                        showToast(getString(R.string.sw_to_b));
                        imgModePortrait.setImageResource(R.drawable.icon_b_mode_btn);
                    }
                    fakeMode = Probe.EnumMode.MODE_B;

                    // The float-panel state is reset together with hiding the seek-bar panel, so
                    // both say "no panel open".
                    mFloatPanel_StateId = 0;
                    mPanel_seekbar.setVisibility(View.GONE);

                    // A tap is simulated only when the flag is set. The button's own click handler
                    // decides what follows. The same pattern is repeated on every mode branch.
                    if (autoEnvelope)
                        mBtnPW_autoEnvelope.performClick();

                    if (autoMeasure)
                        mBtnPW_autoMeasure.performClick();

                    //Turn on some function
                    mBtnB_freq.setVisibility(View.VISIBLE);

                    mBtnB_gain.setVisibility(View.VISIBLE);
                    mBtnB_gain.setText(getString(R.string.gain));
                    mBtnM_prf.setVisibility(View.GONE);
                    mBtnB_enhancement.setVisibility(View.VISIBLE);
                    mBtnB_frame_rate.setVisibility(View.VISIBLE);
                    mBtnB_dynamic_range.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_gray_map.setVisibility(View.GONE);
                    mBtnB_freeze_timer.setVisibility(View.GONE);

                    engBtnB_ScanLine.setVisibility(View.GONE);
                    mBtnB_ElastographySensitivity.setVisibility(View.GONE);


                    mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                    mBtnB_ElastographyInverse.setVisibility(View.GONE);
                    engBtnB_fan.setVisibility(View.GONE);
                    engBtnB_exportCineRaw.setVisibility(View.GONE);

                    mBtnB_mirror.setVisibility(View.GONE);

                    mBtnB_mirror_up_down.setVisibility(View.GONE);

                    engBtnB_compound.setVisibility(View.GONE);
                    engBtnB_cycle.setVisibility(View.GONE);
                    engRxFreq.setVisibility(View.GONE);

                    engSaveCurrentFrame.setVisibility(View.GONE);
                    engLoadCurrentFrame.setVisibility(View.GONE);
                    engRegRW.setVisibility(View.GONE);

                    engBtnB_Jpeg.setVisibility(View.GONE);
                    engBtnB_JpegQuality.setVisibility(View.GONE);
                    engBtnB_Beamform.setVisibility(View.GONE);
                    engBtnB_IirLpf.setVisibility(View.GONE);
                    engBtnB_TxAperture.setVisibility(View.GONE);
                    engBtnB_RxSparse.setVisibility(View.GONE);
                    engBtnB_RxApo.setVisibility(View.GONE);
                    engBtnB_RxAperture.setVisibility(View.GONE);


                    //Display SCI status text
                    txvCurrentSciStatus.setVisibility(View.GONE);
                    txvCurrentAdjustParam.setVisibility(View.GONE);
                    txvCurrentAdjustValue.setVisibility(View.GONE);


                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    engBtnB_SaveParamImg.setVisibility(View.GONE);
                    engBtnB_MotionData.setVisibility(View.GONE);
                    engBtnB_ThrottleHalfTemperature.setVisibility(View.GONE);
                    engBtnB_DumpTable.setVisibility(View.GONE);
                    engBtnB_Burning.setVisibility(View.GONE);

                    txv_Ker_Version.setVisibility(View.GONE);
                    txv_FPGA_Version.setVisibility(View.GONE);

                    engBtnB_SetChannel.setVisibility(View.GONE);

                    engBtnB_SetLoopMode.setVisibility(View.GONE);
                    engBtnB_SetThermalThrottle.setVisibility(View.GONE);

                    mBtnB_ATgcStartGain.setVisibility(View.GONE);
                    mBtnB_ATgcSlope.setVisibility(View.GONE);

                    engBtnB_LogMiddle.setVisibility(View.GONE);


                    mBtnC_colorFocus.setVisibility(View.GONE);

                    mBtnC_colorMaskBit.setVisibility(View.GONE);
                    mBtnC_ColorFocusDepth.setVisibility(View.GONE);

                    engBtnB_Gamma.setVisibility(View.GONE);

                    engBtnB_LogSigmoidK.setVisibility(View.GONE);

                    engBtnB_reconnection.setVisibility(View.GONE);

                    // hide all engineer UI at once
                    engineerViewComponents.forEach(v -> v.setVisibility(View.GONE));

                    mBtnPW_angle.setVisibility(View.GONE);
                    mBtnPW_baseline.setVisibility(View.GONE);
                    mBtnPW_sweep_speed.setVisibility(View.GONE);
                    mBtnPW_reverse.setVisibility(View.GONE);
                    mPWMode_enter.setVisibility(View.GONE);
                    mPWMode_enter_Portrait.setVisibility(View.GONE);
                    mPWMode_exit.setVisibility(View.GONE);
                    mPWMode_exit_Portrait.setVisibility(View.GONE);

                    mBtnPW_prf.setVisibility(View.GONE);
                    mBtnPW_gain.setVisibility(View.GONE);
                    mBtnPW_freq.setVisibility(View.GONE);
                    mBtnPW_WallFilter.setVisibility(View.GONE);
                    mBtnPW_autoMeasure.setVisibility(View.GONE);
                    mBtnPW_autoEnvelope.setVisibility(View.GONE);
                    mBtnPW_gate.setVisibility(View.GONE);

                    mBtnC_colorPrf.setVisibility(View.GONE);
                    mBtnC_colorSensitivity.setVisibility(View.GONE);
                    mBtnC_colorAngle.setVisibility(View.GONE);
                    mBtnC_colorInvert.setVisibility(View.GONE);

                    mBtnPD_DPDSwitch.setVisibility(View.GONE);

                    mBtnC_WallFilter.setVisibility(View.GONE);


                    mBtnC_noise.setVisibility(View.GONE);
                    engBtnC_PersistCoef.setVisibility(View.GONE);
                    engBtnC_Kernel2Size.setVisibility(View.GONE);

                    mBtnC_dynamic_range.setVisibility(View.GONE);
                    mBtnC_advanced_setting.setVisibility(View.GONE);


                    mBtnC_persistence.setVisibility(View.GONE);
                    mBtnC_freeze_timer.setVisibility(View.GONE);

                    engBtnC_mirror.setVisibility(View.GONE);
                    mBtnC_freq.setVisibility(View.GONE);
                    engBtnC_frame_rate.setVisibility(View.GONE);
                    engBtnC_cycle.setVisibility(View.GONE);
                    mLL_GainCtrl.setVisibility(View.GONE);
                    mLL_ByPwr.setVisibility(View.GONE);
                    engBtnC_Jpeg.setVisibility(View.GONE);
                    engBtnC_JpegQuality.setVisibility(View.GONE);


                    //Orientation Change
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                    }

                    imgCenterLine.setVisibility(View.VISIBLE);
                    imgFull.setVisibility(View.VISIBLE);

                    // Bladder-measure parts hide the landscape record and screenshot icons. The
                    // portrait ones are left unchanged in that case, and are shown otherwise.
                    if (Probe.mUIFeature.isBladderMeasure()) {
                        imgScreenRecord.setVisibility(View.GONE);
                        imgScreenShot.setVisibility(View.GONE);
                    } else {
                        imgScreenRecord.setVisibility(View.VISIBLE);
                        imgScreenShot.setVisibility(View.VISIBLE);

                        imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                        imgScreenShotPortrait.setVisibility(View.VISIBLE);
                    }

                    // Harmonic focus selects MI/TI table index 5 instead of the plain B-mode
                    // value. The final runnable passes MI_TI_Mode to getMiTi.
                    if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                        MI_TI_Mode = 5;
                    } else {
                        MI_TI_Mode = Probe.EnumMode.MODE_B.getValue();
                    }

                    Probe.prePW_applyBCPara = false;
                    // The horizontal gesture adjusts B gain in B, M and full PW. C, PD and the
                    // pre-PW duplex state switch it to ColorGain.
                    AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.Gain;
                }
            });

            // for manual change to B mode
            if (applyPresetIfBmodeSwitched) {
                applyPresetIfBmodeSwitched = false;
                Log.d(getString(R.string.log_tag),
                        "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: NON B mode -> switch to B mode -> apply a existing preset in B mode");
                applyPreset(SelectedPresetPos, SelectedPresetTitle);
                // C-mode focus is turned off after the preset is applied, so the B preset is not
                // followed by a C focus pass.
                DeviceConnActivity.uniqueProbe.setDoCmodeFocus(false);
            }

        } else if (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PW) {
            if (mode == Probe.EnumMode.MODE_C) {

                // resetCProbe runs on its own thread. The frequency labels read getFreq when their
                // runnable runs, so they are not ordered against the reset.
                new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                txvXRx.setText("" + DeviceConnActivity.uniqueProbe.getFreq());
                                txvRxPortrait.setText(DeviceConnActivity.uniqueProbe.getFreq() + " " + getString(R.string.mhz));
                            }
                        });
                        DeviceConnActivity.uniqueProbe.resetCProbe();
                    }
                }.start();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    // The C-mode controls are set up only when C is not a stop on the way to PW.
                    // When prePw is set, the final runnable schedules the PW switch instead.
                    if (mode.getValue() == Probe.EnumMode.MODE_C.getValue() && !prePw) {
                        // BtoPD is a one-shot skip. It is cleared here, and ROI opening, the toast
                        // and the auto-feature taps are skipped for this one entry.
                        if (BtoPD) {
                            BtoPD = false;
                        } else {
                            // After an image-width change, the ROI is restarted once before it is
                            // opened. The flag is cleared first so the restart happens only once.
                            if (notifyImageWidthChanged) {
                                notifyImageWidthChanged = false;
                                mImageView.startRoi();
                            }
                            mImageView.openRoi();

                            if (!enableTD && !enableElastography) {
                                showToast(getString(R.string.sw_to_c));
                            }
                            imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tvi_mode_btn : R.drawable.icon_cf_mode_btn);

                            if (autoEnvelope)
                                mBtnPW_autoEnvelope.performClick();

                            if (autoMeasure)
                                mBtnPW_autoMeasure.performClick();
                        }

                        //Turn on some function
                        mBtnB_gain.setVisibility(View.VISIBLE);
                        mBtnM_prf.setVisibility(View.GONE);

                        mBtnC_colorPrf.setVisibility(View.VISIBLE);
                        mBtnC_colorSensitivity.setVisibility(View.VISIBLE);
                        // Colour angle is offered only when getRPx() is exactly 0.0F. Invert is
                        // offered only for carotid or peripheral-vessel parts on top of that.
                        if (DeviceConnActivity.uniqueProbe.getRPx() == 0.0F) {
                            mBtnC_colorAngle.setVisibility(View.VISIBLE);

                            if (Probe.mUIFeature.isCarotid() || Probe.mUIFeature.isPeripheralVessels()) {
                                mBtnC_colorInvert.setVisibility(View.VISIBLE);

                                updateColorInvertUI();
                            }
                        }
                        mBtnPD_DPDSwitch.setVisibility(View.GONE);

                        if (enableElastography) {
                            mBtnB_ElastographySensitivity.setVisibility(View.VISIBLE);
                            mBtnB_ElastographyOpacity.setVisibility(View.VISIBLE);
                            mBtnB_ElastographyInverse.setVisibility(View.VISIBLE);
                        }

                        mBtnC_WallFilter.setVisibility(View.VISIBLE);

                        mBtnC_noise.setVisibility(View.VISIBLE);

                        mBtnC_dynamic_range.setVisibility(View.GONE);
                        mBtnPW_angle.setVisibility(View.GONE);
                        mBtnPW_baseline.setVisibility(View.GONE);
                        mBtnPW_sweep_speed.setVisibility(View.GONE);
                        mBtnPW_reverse.setVisibility(View.GONE);
                        mPWMode_enter.setVisibility(View.GONE);
                        mPWMode_enter_Portrait.setVisibility(View.GONE);
                        mPWMode_exit.setVisibility(View.GONE);
                        mPWMode_exit_Portrait.setVisibility(View.GONE);

                        mBtnPW_prf.setVisibility(View.GONE);
                        mBtnPW_gain.setVisibility(View.GONE);
                        mBtnPW_freq.setVisibility(View.GONE);
                        mBtnPW_WallFilter.setVisibility(View.GONE);
                        mBtnPW_autoMeasure.setVisibility(View.GONE);
                        mBtnPW_autoEnvelope.setVisibility(View.GONE);
                        mBtnPW_gate.setVisibility(View.GONE);
                        mBtnB_advanced_setting.setVisibility(View.GONE);
                        mBtnC_advanced_setting.setVisibility(View.VISIBLE);

                        MI_TI_Mode = Probe.EnumMode.MODE_C.getValue();
                        //Orientation Change
                        if (getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_PORTRAIT) {
                            ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                        }
                        imgCenterLine.setVisibility(View.VISIBLE);
                        imgFull.setVisibility(View.VISIBLE);
                        imgScreenRecord.setVisibility(View.VISIBLE);
                        imgScreenShot.setVisibility(View.VISIBLE);
                        imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                        imgScreenShotPortrait.setVisibility(View.VISIBLE);

                        Probe.prePW_applyBCPara = false;
                        AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.ColorGain;

                    } else if (mode.getValue() == Probe.EnumMode.MODE_PW.getValue()) {
                        if (!enableTD) {
                            showToast(getString(R.string.sw_to_pw));
                        }
                        imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tvd_mode_btn : R.drawable.icon_pw_mode_btn);
                        //Orientation Change
                        if (getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_PORTRAIT) {
                            ltyCapturedAreaToolsPortrait.setVisibility(View.GONE);
                        }

                        imgCenterLine.setVisibility(View.GONE);
                        imgFull.setVisibility(View.GONE);
                        // Reaching PW ends the prePw hand-off that started from C mode.
                        if (prePw) {
                            prePw = false;
                        }
                        // When checkEnterPWmode is set, the full PW control set is shown. When it
                        // is clear, the C image with the gate stays up and only the enter-PW
                        // button is offered.
                        if (checkEnterPWmode) {
                            if (autoEnvelope)
                                mBtnPW_autoEnvelope.performClick();

                            if (autoMeasure)
                                mBtnPW_autoMeasure.performClick();

                            //Turn off some function
                            mBtnB_gain.setVisibility(View.GONE);
                            mBtnM_prf.setVisibility(View.GONE);
                            mBtnC_colorPrf.setVisibility(View.GONE);
                            mBtnC_colorSensitivity.setVisibility(View.GONE);
                            mBtnC_colorInvert.setVisibility(View.GONE);
                            mBtnPD_DPDSwitch.setVisibility(View.GONE);
                            mBtnC_WallFilter.setVisibility(View.GONE);
                            mBtnC_dynamic_range.setVisibility(View.GONE);

                            mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                            mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                            mBtnB_ElastographyInverse.setVisibility(View.GONE);

                            mBtnC_noise.setVisibility(View.GONE);
                            engBtnC_PersistCoef.setVisibility(View.GONE);
                            engBtnC_Kernel2Size.setVisibility(View.GONE);

                            mBtnPW_angle.setVisibility(View.VISIBLE);
                            mBtnPW_baseline.setVisibility(View.VISIBLE);
                            mBtnPW_sweep_speed.setVisibility(View.VISIBLE);
                            mBtnPW_reverse.setVisibility(View.VISIBLE);
                            mPWMode_enter.setVisibility(View.GONE);
                            mPWMode_enter_Portrait.setVisibility(View.GONE);
                            mPWMode_exit.setVisibility(View.VISIBLE);
                            // The exit icon is chosen each time because enableTD switches between
                            // the TVD and PW images.
                            mPWMode_exit_Portrait.setImageResource(enableTD ? R.drawable.press_tvd_exit : R.drawable.press_pw_exit);
                            mPWMode_exit_Portrait.setVisibility(View.VISIBLE);

                            mBtnPW_prf.setVisibility(View.VISIBLE);
                            mBtnPW_gain.setVisibility(View.VISIBLE);
                            mBtnPW_freq.setVisibility(View.GONE);
                            mBtnPW_WallFilter.setVisibility(View.VISIBLE);
                            mBtnPW_autoMeasure.setVisibility(View.VISIBLE);
                            mBtnPW_autoEnvelope.setVisibility(View.VISIBLE);

                            mBtnPW_gate.setVisibility(View.VISIBLE);
                            mBtnC_advanced_setting.setVisibility(View.VISIBLE);
                            mBtnB_advanced_setting.setVisibility(View.GONE);


                            MI_TI_Mode = Probe.EnumMode.MODE_PW.getValue();

                            imgScreenRecord.setVisibility(View.VISIBLE);
                            imgScreenShot.setVisibility(View.VISIBLE);
                            imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                            imgScreenShotPortrait.setVisibility(View.VISIBLE);

                            Probe.prePW_applyBCPara = false;
                            AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.Gain;

                        } else { // BC divided change to C and PW separately

                            //Turn off some function
                            mBtnB_gain.setVisibility(View.GONE);
                            mBtnM_prf.setVisibility(View.GONE);
                            mBtnC_colorPrf.setVisibility(View.GONE);
                            mBtnC_colorSensitivity.setVisibility(View.GONE);
                            mBtnC_colorInvert.setVisibility(View.GONE);
                            mBtnPD_DPDSwitch.setVisibility(View.GONE);
                            mBtnC_WallFilter.setVisibility(View.GONE);
                            mBtnC_advanced_setting.setVisibility(View.GONE);
                            mBtnB_advanced_setting.setVisibility(View.GONE);
                            mBtnC_dynamic_range.setVisibility(View.GONE);

                            mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                            mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                            mBtnB_ElastographyInverse.setVisibility(View.GONE);

                            mBtnC_noise.setVisibility(View.GONE);
                            engBtnC_PersistCoef.setVisibility(View.GONE);
                            engBtnC_Kernel2Size.setVisibility(View.GONE);

                            mBtnPW_angle.setVisibility(View.VISIBLE);
                            mBtnPW_baseline.setVisibility(View.GONE);
                            mBtnPW_sweep_speed.setVisibility(View.GONE);
                            mBtnPW_reverse.setVisibility(View.GONE);
                            mPWMode_enter.setVisibility(View.VISIBLE);
                            mPWMode_enter_Portrait.setImageResource(enableTD ? R.drawable.press_tvd_enter : R.drawable.press_pw_enter);
                            mPWMode_enter_Portrait.setVisibility(View.VISIBLE);
                            mPWMode_exit.setVisibility(View.GONE);
                            mPWMode_exit_Portrait.setVisibility(View.GONE);

                            mBtnPW_prf.setVisibility(View.GONE);
                            mBtnPW_gain.setVisibility(View.GONE);
                            mBtnPW_freq.setVisibility(View.GONE);
                            mBtnPW_WallFilter.setVisibility(View.GONE);
                            mBtnPW_autoMeasure.setVisibility(View.GONE);
                            mBtnPW_autoEnvelope.setVisibility(View.GONE);
                            mBtnPW_gate.setVisibility(View.VISIBLE);


                            imgScreenRecord.setVisibility(View.VISIBLE);
                            imgScreenShot.setVisibility(View.VISIBLE);
                            imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                            imgScreenShotPortrait.setVisibility(View.VISIBLE);


                            // This flag is true only in the duplex pre-PW state. Every other
                            // branch here resets it to false.
                            Probe.prePW_applyBCPara = true;


                            if (autoEnvelope)
                                mBtnPW_autoEnvelope.performClick();

                            if (autoMeasure)
                                mBtnPW_autoMeasure.performClick();


                            // In this state colour angle needs both PwDuplex_B and an RPx of
                            // exactly 0.0F.
                            if (DeviceConnActivity.uniqueProbe.PwDuplex_B) {
                                if (DeviceConnActivity.uniqueProbe.getRPx() == 0.0F) {
                                    mBtnC_colorAngle.setVisibility(View.VISIBLE);
                                } else {
                                    mBtnC_colorAngle.setVisibility(View.GONE);
                                }
                            } else {
                                mBtnC_colorAngle.setVisibility(View.GONE);
                            }

                            setProgressDlgVisibility(false);

                            // Before PW is entered, MI/TI and the frequency labels use the C-mode
                            // values, read through LelGetParam with MODE_C.
                            MI_TI_Mode = Probe.EnumMode.MODE_C.getValue();
                            txvXRx.setText("" + DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FREQ.getValue()));
                            txvRxPortrait.setText(DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FREQ.getValue()) + " " + getString(R.string.mhz));
                            AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.ColorGain;
                        }
                    } else {
                        //Turn off some function
                        mBtnPW_angle.setVisibility(View.GONE);
                        mBtnPW_baseline.setVisibility(View.GONE);
                        mBtnPW_sweep_speed.setVisibility(View.GONE);
                        mBtnPW_reverse.setVisibility(View.GONE);
                        mPWMode_enter.setVisibility(View.GONE);
                        mPWMode_enter_Portrait.setVisibility(View.GONE);
                        mPWMode_exit.setVisibility(View.GONE);
                        mPWMode_exit_Portrait.setVisibility(View.GONE);

                        mBtnPW_prf.setVisibility(View.GONE);
                        mBtnPW_gain.setVisibility(View.GONE);
                        mBtnPW_freq.setVisibility(View.GONE);
                        mBtnPW_WallFilter.setVisibility(View.GONE);
                        mBtnPW_autoMeasure.setVisibility(View.GONE);
                        mBtnPW_autoEnvelope.setVisibility(View.GONE);
                        mBtnPW_gate.setVisibility(View.GONE);

                        Probe.prePW_applyBCPara = false;
                    }
                    // Both C checkboxes are reset to checked on every C or PW entry.
                    mChkC_GainCtrl.setChecked(true);
                    mChkC_ByPwr.setChecked(true);
                    mFloatPanel_StateId = 0;
                    mPanel_seekbar.setVisibility(View.GONE);

                    //Turn off some function
                    mBtnB_NeedleEnhance.setVisibility(View.GONE);
                    mBtnB_harmonicFocus.setVisibility(View.GONE);
                    mBtnB_TD.setVisibility(View.GONE);
                    mBtnB_Elastography.setVisibility(View.GONE);
                    mBtnB_SpCompounding.setVisibility(View.GONE);
                    mBtnB_ViewExtension.setVisibility(View.GONE);

                    mBtnB_MultiFocus.setVisibility(View.GONE);

                    mBtnB_freq.setVisibility(View.GONE);

                    mBtnM_prf.setVisibility(View.GONE);
                    mBtnB_enhancement.setVisibility(View.GONE);
                    mBtnB_frame_rate.setVisibility(View.GONE);
                    mBtnB_dynamic_range.setVisibility(View.GONE);
                    mBtnB_advanced_setting.setVisibility(View.GONE);
                    mBtnC_advanced_setting.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_gray_map.setVisibility(View.GONE);
                    mBtnB_freeze_timer.setVisibility(View.GONE);

                    engBtnB_ScanLine.setVisibility(View.GONE);
                    engBtnB_fan.setVisibility(View.GONE);
                    engBtnB_exportCineRaw.setVisibility(View.GONE);

                    mBtnB_mirror.setVisibility(View.GONE);

                    mBtnB_mirror_up_down.setVisibility(View.GONE);

                    engBtnB_compound.setVisibility(View.GONE);
                    engBtnB_cycle.setVisibility(View.GONE);
                    engRxFreq.setVisibility(View.GONE);
                    engSaveCurrentFrame.setVisibility(View.GONE);
                    engLoadCurrentFrame.setVisibility(View.GONE);
                    engRegRW.setVisibility(View.GONE);
                    engBtnB_Jpeg.setVisibility(View.GONE);
                    engBtnB_JpegQuality.setVisibility(View.GONE);
                    engBtnB_Beamform.setVisibility(View.GONE);
                    engBtnB_IirLpf.setVisibility(View.GONE);
                    engBtnB_TxAperture.setVisibility(View.GONE);
                    engBtnB_RxSparse.setVisibility(View.GONE);
                    engBtnB_RxApo.setVisibility(View.GONE);
                    engBtnB_RxAperture.setVisibility(View.GONE);

                    //Display SCI status text
                    txvCurrentSciStatus.setVisibility(View.GONE);
                    txvCurrentAdjustParam.setVisibility(View.GONE);
                    txvCurrentAdjustValue.setVisibility(View.GONE);
                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    engBtnB_SaveParamImg.setVisibility(View.GONE);
                    engBtnB_MotionData.setVisibility(View.GONE);
                    engBtnB_ThrottleHalfTemperature.setVisibility(View.GONE);
                    engBtnB_DumpTable.setVisibility(View.GONE);
                    engBtnB_Burning.setVisibility(View.GONE);

                    txv_Ker_Version.setVisibility(View.GONE);
                    txv_FPGA_Version.setVisibility(View.GONE);

                    mBtnC_persistence.setVisibility(View.GONE);
                    engBtnC_PersistCoef.setVisibility(View.GONE);
                    engBtnC_Kernel2Size.setVisibility(View.GONE);
                    mBtnC_freeze_timer.setVisibility(View.GONE);
                    engBtnC_mirror.setVisibility(View.GONE);
                    mBtnC_freq.setVisibility(View.GONE);
                    engBtnC_frame_rate.setVisibility(View.GONE);
                    engBtnC_cycle.setVisibility(View.GONE);
                    mLL_GainCtrl.setVisibility(View.GONE);
                    mLL_ByPwr.setVisibility(View.GONE);
                    engBtnC_Jpeg.setVisibility(View.GONE);
                    engBtnC_JpegQuality.setVisibility(View.GONE);
                }
            });
        } else if (mode.getValue() == Probe.EnumMode.MODE_M.getValue()) {
            // In M mode the auto-feature taps run on the calling thread before the UI runnable is
            // posted. In B mode they run inside the runnable.
            if (autoEnvelope)
                mBtnPW_autoEnvelope.performClick();

            if (autoMeasure)
                mBtnPW_autoMeasure.performClick();

            runOnUiThread(new Runnable() {
                public void run() {
                    showToast(getString(R.string.sw_to_m));
                    imgModePortrait.setImageResource(R.drawable.icon_m_mode_btn);
                    //Turn off some function
                    mFloatPanel_StateId = 0;
                    mPanel_seekbar.setVisibility(View.GONE);
                    mBtnB_NeedleEnhance.setVisibility(View.GONE);
                    mBtnB_harmonicFocus.setVisibility(View.GONE);
                    mBtnB_TD.setVisibility(View.GONE);
                    mBtnB_Elastography.setVisibility(View.GONE);
                    mBtnB_SpCompounding.setVisibility(View.GONE);
                    mBtnB_ViewExtension.setVisibility(View.GONE);
                    mBtnB_MultiFocus.setVisibility(View.GONE);
                    mBtnB_freq.setVisibility(View.GONE);

                    //Turn on some function
                    mBtnB_gain.setVisibility(View.VISIBLE);
                    mBtnB_gain.setText(getString(R.string.m_gain));
                    // The M-mode PRF button appears only for true M mode. It is never hidden in
                    // this block, but every other mode branch hides it.
                    if (IsTrueMmode) {
                        mBtnM_prf.setVisibility(View.VISIBLE);
                    }
                    mBtnB_enhancement.setVisibility(View.VISIBLE);
                    mBtnB_frame_rate.setVisibility(View.VISIBLE);
                    mBtnB_dynamic_range.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_gray_map.setVisibility(View.GONE);

                    mBtnB_freeze_timer.setVisibility(View.GONE);

                    engBtnB_fan.setVisibility(View.GONE);
                    engBtnB_exportCineRaw.setVisibility(View.GONE);

                    mBtnB_mirror.setVisibility(View.GONE);

                    mBtnB_mirror_up_down.setVisibility(View.GONE);

                    engBtnB_compound.setVisibility(View.GONE);
                    engBtnB_cycle.setVisibility(View.GONE);
                    engBtnB_ScanLine.setVisibility(View.GONE);
                    engRxFreq.setVisibility(View.GONE);

                    engSaveCurrentFrame.setVisibility(View.GONE);
                    engLoadCurrentFrame.setVisibility(View.GONE);
                    engRegRW.setVisibility(View.GONE);

                    engBtnB_Jpeg.setVisibility(View.GONE);
                    engBtnB_JpegQuality.setVisibility(View.GONE);
                    engBtnB_Beamform.setVisibility(View.GONE);
                    engBtnB_IirLpf.setVisibility(View.GONE);
                    engBtnB_TxAperture.setVisibility(View.GONE);
                    engBtnB_RxSparse.setVisibility(View.GONE);
                    engBtnB_RxApo.setVisibility(View.GONE);
                    engBtnB_RxAperture.setVisibility(View.GONE);

                    //Display SCI status text
                    txvCurrentSciStatus.setVisibility(View.GONE);
                    txvCurrentAdjustParam.setVisibility(View.GONE);
                    txvCurrentAdjustValue.setVisibility(View.GONE);
                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    engBtnB_SaveParamImg.setVisibility(View.GONE);
                    engBtnB_MotionData.setVisibility(View.GONE);
                    engBtnB_ThrottleHalfTemperature.setVisibility(View.GONE);
                    engBtnB_DumpTable.setVisibility(View.GONE);
                    engBtnB_Burning.setVisibility(View.GONE);

                    txv_Ker_Version.setVisibility(View.GONE);
                    txv_FPGA_Version.setVisibility(View.GONE);

                    engBtnB_SetChannel.setVisibility(View.GONE);
                    engBtnB_SetLoopMode.setVisibility(View.GONE);
                    engBtnB_SetThermalThrottle.setVisibility(View.GONE);

                    mBtnB_ATgcStartGain.setVisibility(View.GONE);
                    mBtnB_ATgcSlope.setVisibility(View.GONE);
                    engBtnB_LogMiddle.setVisibility(View.GONE);

                    mBtnC_colorFocus.setVisibility(View.GONE);

                    mBtnC_colorMaskBit.setVisibility(View.GONE);
                    mBtnC_ColorFocusDepth.setVisibility(View.GONE);

                    engBtnB_Gamma.setVisibility(View.GONE);
                    engBtnB_LogSigmoidK.setVisibility(View.GONE);
                    engBtnB_reconnection.setVisibility(View.GONE);

                    // hide all engineer UI at once
                    engineerViewComponents.forEach(v -> v.setVisibility(View.GONE));

                    mBtnPW_angle.setVisibility(View.GONE);
                    mBtnPW_baseline.setVisibility(View.GONE);
                    mBtnPW_sweep_speed.setVisibility(View.GONE);
                    mBtnPW_reverse.setVisibility(View.GONE);
                    mPWMode_enter.setVisibility(View.GONE);
                    mPWMode_enter_Portrait.setVisibility(View.GONE);
                    mPWMode_exit.setVisibility(View.GONE);
                    mPWMode_exit_Portrait.setVisibility(View.GONE);

                    mBtnPW_prf.setVisibility(View.GONE);
                    mBtnPW_gain.setVisibility(View.GONE);
                    mBtnPW_freq.setVisibility(View.GONE);
                    mBtnPW_WallFilter.setVisibility(View.GONE);
                    mBtnPW_autoMeasure.setVisibility(View.GONE);
                    mBtnPW_autoEnvelope.setVisibility(View.GONE);
                    mBtnPW_gate.setVisibility(View.GONE);

                    mBtnC_colorPrf.setVisibility(View.GONE);
                    mBtnC_colorSensitivity.setVisibility(View.GONE);
                    mBtnC_colorAngle.setVisibility(View.GONE);
                    mBtnC_colorInvert.setVisibility(View.GONE);

                    mBtnPD_DPDSwitch.setVisibility(View.GONE);

                    mBtnC_WallFilter.setVisibility(View.GONE);
                    mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                    mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                    mBtnB_ElastographyInverse.setVisibility(View.GONE);

                    mBtnC_noise.setVisibility(View.GONE);
                    engBtnC_PersistCoef.setVisibility(View.GONE);
                    engBtnC_Kernel2Size.setVisibility(View.GONE);

                    mBtnC_dynamic_range.setVisibility(View.GONE);
                    mBtnC_advanced_setting.setVisibility(View.GONE);

                    mBtnC_persistence.setVisibility(View.GONE);
                    mBtnC_freeze_timer.setVisibility(View.GONE);

                    engBtnC_mirror.setVisibility(View.GONE);
                    mBtnC_freq.setVisibility(View.GONE);
                    engBtnC_frame_rate.setVisibility(View.GONE);
                    engBtnC_cycle.setVisibility(View.GONE);
                    mLL_GainCtrl.setVisibility(View.GONE);
                    mLL_ByPwr.setVisibility(View.GONE);
                    engBtnC_Jpeg.setVisibility(View.GONE);
                    engBtnC_JpegQuality.setVisibility(View.GONE);
                    MI_TI_Mode = Probe.EnumMode.MODE_M.getValue();
                    //Orientation Change
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.GONE);
                    }
                    imgCenterLine.setVisibility(View.GONE);
                    imgFull.setVisibility(View.GONE);

                    Probe.prePW_applyBCPara = false;
                    AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.Gain;
                }
            });
        } else if (mode.getValue() == Probe.EnumMode.MODE_PD.getValue()) {
            if (autoEnvelope)
                mBtnPW_autoEnvelope.performClick();

            if (autoMeasure)
                mBtnPW_autoMeasure.performClick();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // PD uses the same one-shot ROI restart and ROI open as C mode.
                    if (notifyImageWidthChanged) {
                        notifyImageWidthChanged = false;
                        mImageView.startRoi();
                    }
                    mImageView.openRoi();

                    if (!enableTD) {
                        showToast(getString(R.string.sw_to_pd));
                    }
                    imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tei_mode_btn : R.drawable.icon_pd_mode_btn);

                    //Turn off some function
                    mPanel_seekbar.setVisibility(View.GONE);


                    MI_TI_Mode = Probe.EnumMode.MODE_PD.getValue();
                    //Orientation Change
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                    }
                    imgCenterLine.setVisibility(View.VISIBLE);
                    imgFull.setVisibility(View.VISIBLE);

                    mBtnC_WallFilter.setVisibility(View.GONE);
                    mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                    mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                    mBtnB_ElastographyInverse.setVisibility(View.GONE);

                    // The DPD switch appears only when c_eng_open is set. Otherwise colour invert
                    // is hidden along with it.
                    if (c_eng_open) {
                        mBtnPD_DPDSwitch.setVisibility(View.VISIBLE);
                        updateDPDUI();
                    } else {
                        mBtnPD_DPDSwitch.setVisibility(View.GONE);
                        mBtnC_colorInvert.setVisibility(View.GONE);
                    }

                    Probe.prePW_applyBCPara = false;
                    AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.ColorGain;
                }

            });
        }

        // This runnable is posted after the mode-specific ones, so it sees the MI_TI_Mode they
        // set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Entered PW shows the raw gain without a unit. Otherwise, with sysGainRange0_100,
                // the gain is doubled and shown unitless (35 becomes "70"). Without it, the gain
                // is shown as "35 dB".
                if (mode.getValue() == Probe.EnumMode.MODE_PW.getValue() && checkEnterPWmode) {
                    gainTxtUpdate = Integer.toString(DeviceConnActivity.uniqueProbe.getGain());
                    txvXGain.setText(gainTxtUpdate);
                    txvGainPortrait.setText(gainTxtUpdate);
                } else {
                    if (Probe.sysGainRange0_100) {
                        gainTxtUpdate = Integer.toString(DeviceConnActivity.uniqueProbe.getGain() * 2);
                        txvXGain.setText("" + gainTxtUpdate);
                        txvGainPortrait.setText("" + gainTxtUpdate);
                    } else {
                        gainTxtUpdate = Integer.toString(DeviceConnActivity.uniqueProbe.getGain());
                        txvXGain.setText(gainTxtUpdate + " " + "dB");
                        txvGainPortrait.setText(gainTxtUpdate + " " + "dB");
                    }
                }


                txvXGrayMap.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
                txvGrayMapPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());

                txvXCompound.setText("" + DeviceConnActivity.uniqueProbe.getCompoundNumBmode());

                txvXBeamform.setText("" + DeviceConnActivity.uniqueProbe.getFocusBmode());

                txvXVoltage.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));
                txvVoltagePortrait.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));


                // C with prePw schedules the PW switch on mHandler 1000 ms later.
                if (mode.getValue() == Probe.EnumMode.MODE_C.getValue() && prePw) {
                    mHandler.postDelayed(runnableSwitchPMode, 1000);
                }

                if (txt_MiTi == null)
                    txt_MiTi = new String[2];

                // getMiTi fills the buffer in place for the current MI/TI table index. Landscape
                // and portrait labels get the same two strings.
                Probe.mUIFeature.getMiTi(MI_TI_Mode, txt_MiTi);
                txvXMI.setText(txt_MiTi[0]);
                txvXTI.setText(txt_MiTi[1]);

                txvMIPortrait.setText(txt_MiTi[0]);
                txvTIPortrait.setText(txt_MiTi[1]);

            }
        });
    }

}
