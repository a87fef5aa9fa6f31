package com.bradatra.leltekultrasound;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback,
       Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback,
        GestureParamCallback {

    private Float depthLimitByViewExtension = 11.9F;
    private Float depthLimitBySCI = 11.9F;
    private boolean b_eng_open;
    private boolean mirrorUpDownStatus;
    private float enableNeedleEnhancement;
    private float enableMultiFocus;
    private float enableSpatialCompounding;
    private float enableViewExtension;
    private Float currentDepth;
    private SharedPreferences prefs;
    private boolean mIsNormalDualScreen;
    private boolean isTHIOn;

    private String[] txt_MiTi;
    private TextView txvCurrentSciStatus;
    private TextView txvXRx;
    private TextView txvXDR;
    private TextView txvXMI;
    private TextView txvXTI;
    private TextView txvMIPortrait;
    private TextView txvTIPortrait;
    private TextView txvRxPortrait;
    private Button mBtnB_freeze_timer;
    private Button mBtnB_VoltageLevel;
    private MultiSeekBar mIQGainSeekBar;
    private ImageView imgBtnDual_B;
    private Button mBtnB_NeedleEnhance;
    private Button mBtnB_NeedleAngle;
    private Button mBtnB_NeedleGain;
    private Button mBtnB_MultiFocus;
    private Button mBtnB_harmonicFocus;
    private Button mBtnB_ViewExtension;
    private Button mBtnB_needleEnhancementParam;
    private Button mBtnB_SpCompounding;
    private Button mBtnB_needleEnhancementParamAdjust;
    private Button mBtnB_MultiFocusDepthRatio;
    private Button mBtnB_TD;
    private Button mBtnB_Elastography;
    private Button mBtnB_needleFrequency;
    private Button mBtnB_needleEnhanceOutputRawImage;
    private float rxFreq;

    /**
     * Refreshes the B-mode side-panel buttons from the probe's current parameters. Spatial
     * compounding, multi focus, view extension and needle enhancement exclude each other: while
     * one is on, the other three are made unclickable. Each block below can overwrite the
     * clickability set by an earlier one, so the order of the blocks decides the final state.
     */
    private void updateLeftHandSideButtonsUI() {
        // The parameters are floats read on the calling thread. A value below 1 counts as off, and
        // 1 or above counts as on. They are stored in fields, so if this runs twice before the
        // first Runnable executes, both runs show the latest values. Only focus is captured per
        // call.
        enableSpatialCompounding = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_SPATIAL_COMPOUNDING.getValue());
        enableNeedleEnhancement = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue());
        enableViewExtension = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VIEW_EXTENSION.getValue());
        enableMultiFocus = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue());
        currentDepth = Probe.getDepth();
        final int focus = DeviceConnActivity.uniqueProbe.getFocusBmode();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //SCI
                if (enableSpatialCompounding < 1) {
                    mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_off) + ")");
                    mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    txvCurrentSciStatus.setText("SCI (off)");
                    // With spatial compounding off, multi focus unlocks only if needle enhancement
                    // and view extension are also off.
                    if (enableNeedleEnhancement < 1 && enableViewExtension < 1) {
                        mBtnB_MultiFocus.setClickable(true);
                    }

                    if (enableNeedleEnhancement < 1 && enableMultiFocus < 1) {
                        // View extension is offered only while the depth stays below
                        // depthLimitByViewExtension (11.9) and is locked at 11.9 or deeper. The
                        // same check repeats in the multi-focus and needle blocks because
                        // whichever block runs last decides.
                        if (currentDepth < depthLimitByViewExtension) {
                            mBtnB_ViewExtension.setClickable(true);
                        } else {
                            mBtnB_ViewExtension.setClickable(false);
                        }
                    }

                } else {
                    mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_on) + ")");
                    mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    txvCurrentSciStatus.setText("SCI (on)");
                    // With spatial compounding on, multi focus and view extension stay locked. The
                    // later blocks re-enable them only when spatial compounding is below 1.
                    mBtnB_MultiFocus.setClickable(false);
                    mBtnB_ViewExtension.setClickable(false);

                }

                if (enableMultiFocus >= 1) {
                    mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_on));
                    mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    mBtnB_MultiFocusDepthRatio.setVisibility(View.VISIBLE);
                    // While multi focus is on, the depth-ratio button is shown and every other
                    // exclusive mode is locked.
                    mBtnB_NeedleEnhance.setClickable(false);
                    mBtnB_SpCompounding.setClickable(false);
                    mBtnB_ViewExtension.setClickable(false);
                } else {
                    mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_off));
                    mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_MultiFocusDepthRatio.setVisibility(View.GONE);
                    // Needle enhancement is offered here only when harmonic imaging and view
                    // extension are both off.
                    if (focus != Probe.EnumMethod.HarmonicFocus.getValue() && enableViewExtension < 1)
                        mBtnB_NeedleEnhance.setClickable(true);
                    if (enableNeedleEnhancement < 1 && enableViewExtension < 1) {
                        mBtnB_SpCompounding.setClickable(true);
                    }
                    if (enableNeedleEnhancement < 1 && enableSpatialCompounding < 1) {
                        if (currentDepth < depthLimitByViewExtension) {
                            mBtnB_ViewExtension.setClickable(true);
                        } else {
                            mBtnB_ViewExtension.setClickable(false);
                        }
                    }

                }


                //View Extension
                if (enableViewExtension < 1) {
                    mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_off) + ")");
                    mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    if (focus != Probe.EnumMethod.HarmonicFocus.getValue() && enableMultiFocus < 1)
                        mBtnB_NeedleEnhance.setClickable(true);
                    if (enableNeedleEnhancement < 1 && enableMultiFocus < 1) {
                        mBtnB_SpCompounding.setClickable(true);
                    }
                    if (enableNeedleEnhancement < 1 && enableSpatialCompounding < 1) {
                        mBtnB_MultiFocus.setClickable(true);
                    }

                } else {
                    mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_on) + ")");
                    mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    // While view extension is on, multi focus, spatial compounding and needle
                    // enhancement are locked.
                    mBtnB_MultiFocus.setClickable(false);
                    mBtnB_SpCompounding.setClickable(false);
                    mBtnB_NeedleEnhance.setClickable(false);

                }

                //Needle Enhance
                if (enableNeedleEnhancement >= 1) {
                    mBtnB_NeedleEnhance.setText(getString(R.string.b_needle_enhance_on));
                    mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    mBtnB_NeedleAngle.setVisibility(View.VISIBLE);
                    mBtnB_NeedleGain.setVisibility(View.VISIBLE);
                    imgBtnDual_B.setVisibility(View.GONE);
                    // Engineering-only needle controls appear only when b_eng_open is set. They
                    // are hidden whenever needle enhancement is off, whatever b_eng_open is.
                    if (b_eng_open) {
                        mBtnB_needleEnhancementParam.setVisibility(View.VISIBLE);
                        mBtnB_needleEnhancementParamAdjust.setVisibility(View.VISIBLE);
                        mBtnB_needleEnhanceOutputRawImage.setVisibility(View.VISIBLE);
                        mBtnB_needleFrequency.setVisibility(View.VISIBLE);
                    }
                    // While needle enhancement is on, harmonic imaging is locked along with the
                    // other exclusive modes.
                    mBtnB_MultiFocus.setClickable(false);
                    mBtnB_SpCompounding.setClickable(false);
                    mBtnB_harmonicFocus.setClickable(false);
                    mBtnB_ViewExtension.setClickable(false);

                } else {
                    mBtnB_NeedleEnhance.setText(getString(R.string.b_needle_enhance_off));
                    mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_NeedleAngle.setVisibility(View.GONE);
                    mBtnB_NeedleGain.setVisibility(View.GONE);
                    mBtnB_needleEnhancementParam.setVisibility(View.GONE);
                    mBtnB_needleEnhancementParamAdjust.setVisibility(View.GONE);
                    mBtnB_needleEnhanceOutputRawImage.setVisibility(View.GONE);
                    mBtnB_needleFrequency.setVisibility(View.GONE);
                    if (enableSpatialCompounding < 1 && enableViewExtension < 1) {
                        mBtnB_MultiFocus.setClickable(true);
                    }
                    if (enableMultiFocus < 1 && enableSpatialCompounding < 1) {
                        if (currentDepth < depthLimitByViewExtension) {
                            mBtnB_ViewExtension.setClickable(true);
                        } else {
                            mBtnB_ViewExtension.setClickable(false);
                        }
                    }
                    if (enableViewExtension < 1 && enableMultiFocus < 1) {
                        mBtnB_SpCompounding.setClickable(true);
                    }
                    // Harmonic imaging is locked only while needle enhancement is on.
                    mBtnB_harmonicFocus.setClickable(true);

                }


                // This runs after the mode blocks, so it overrides any earlier enabling. At or
                // beyond depthLimitBySCI, spatial compounding cannot be toggled even with every
                // other mode off.
                if (currentDepth >= depthLimitBySCI) {
                    mBtnB_SpCompounding.setClickable(false);
                }
                // Feature visibility is updated only in B mode. In other modes the buttons keep
                // whatever visibility they already had.
                if (Probe.getMode() == Probe.EnumMode.MODE_B) {
                    // Harmonic imaging on linear probes, spatial compounding, multi focus and view
                    // extension all require FPGA revision 34256 or later. The same minimum
                    // revision gates all four checks.
                    if ((Probe.mUIFeature.isConvexTHI() || Probe.mUIFeature.isPhaseArray() || Probe.mUIFeature.isMicroConvex() ||
                            Probe.mUIFeature.isMicroConvexTHISL() || Probe.mUIFeature.isEndo()) ||
                            (Probe.mUIFeature.isLinear() && LelJNI.LelGetFpgaRev() >= 34256)) {
                        mBtnB_harmonicFocus.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_harmonicFocus.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isLinear() && LelJNI.LelGetFpgaRev() >= 34256) {
                        mBtnB_SpCompounding.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_SpCompounding.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isMultiFocus() && LelJNI.LelGetFpgaRev() >= 34256) {
                        mBtnB_MultiFocus.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_MultiFocus.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isViewExtension() && LelJNI.LelGetFpgaRev() >= 34256) {
                        mBtnB_ViewExtension.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_ViewExtension.setVisibility(View.GONE);
                    }

                    // The needle enhancement button needs both the user setting (false when never
                    // stored) and probe support.
                    if (prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false) && Probe.mUIFeature.isNeedleEnhanceUse()) {
                        mBtnB_NeedleEnhance.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_NeedleEnhance.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isTDI()) {
                        mBtnB_TD.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_TD.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isElastography()) {
                        mBtnB_Elastography.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_Elastography.setVisibility(View.GONE);
                    }
                    // The dual-screen B button is shown only in normal dual-screen, outside BB
                    // mode, without up/down mirroring and with needle enhancement off. Otherwise
                    // it keeps its earlier visibility, and the needle block hides it while needle
                    // enhancement is on.
                    if (mIsNormalDualScreen && !isBBmode() && !mirrorUpDownStatus) {
                        if (enableNeedleEnhancement < 1) {
                            imgBtnDual_B.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (Probe.sysGainRange0_100) {
                    // Maps dynamic range onto a 0-100 scale: DR 10 shows 0, DR 53 shows 50 and DR
                    // 96 shows 100.
                    txvXDR.setText("" + (DeviceConnActivity.uniqueProbe.getDr() - 10) * 100 / 86);
                } else {
                    txvXDR.setText(DeviceConnActivity.uniqueProbe.getDr()+ " dB");
                }

                if (focus == Probe.EnumMethod.HarmonicFocus.getValue()) {
                    isTHIOn = true;
                    mBtnB_harmonicFocus.setText(getString(R.string.b_thi_status_on));
                    mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    // Harmonic imaging displays twice the probe frequency, so 3.25 shows "H 6.5".
                    // "#.#" drops a trailing zero, so 2.5 shows "H 5". English symbols keep the
                    // decimal separator a dot in every locale.
                    float THIFreq = Probe.getFreq() * 2;
                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    String dStr = df.format(THIFreq);
                    txvXRx.setText("H " + dStr);
                    txvRxPortrait.setText("H " + dStr + " " + getString(R.string.mhz));
                    // Voltage level is hidden during harmonic imaging. In the other branch it is
                    // shown only for micro-convex probes while the freeze timer button is visible.
                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    // txt_MiTi is allocated once and reused. Slot 0 feeds the MI views and slot 1
                    // the TI views.
                    if (txt_MiTi == null) {
                        txt_MiTi = new String[2];
                    }
                    Probe.mUIFeature.getMiTi(5, txt_MiTi);
                    txvXMI.setText(txt_MiTi[0]);
                    txvXTI.setText(txt_MiTi[1]);
                    txvMIPortrait.setText(txt_MiTi[0]);
                    txvTIPortrait.setText(txt_MiTi[1]);


                    // Needle enhancement cannot be toggled while harmonic imaging is on. This
                    // comes after the needle block, so it overrides any enabling made there.
                    mBtnB_NeedleEnhance.setClickable(false);

                } else {
                    isTHIOn = false;
                    mBtnB_harmonicFocus.setText(getString(R.string.b_thi_status_off));
                    mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    float rxFreq = Probe.getRxFreq();
                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    String dStr = df.format(rxFreq);
                    /**normal mode */
                    txvXRx.setText(Probe.getFreq() + "");
                    /** small portrait */
                    txvRxPortrait.setText(Probe.getFreq() + " " + getString(R.string.mhz));
                    if (Probe.mUIFeature.isMicroConvex() && mBtnB_freeze_timer.getVisibility() == View.VISIBLE) {
                        mBtnB_VoltageLevel.setVisibility(View.VISIBLE);
                    }
                    if (txt_MiTi == null) {
                        txt_MiTi = new String[2];
                    }
                    Probe.mUIFeature.getMiTi(Probe.EnumMode.MODE_B.getValue(), txt_MiTi);
                    txvXMI.setText(txt_MiTi[0]);
                    txvXTI.setText(txt_MiTi[1]);
                    txvMIPortrait.setText(txt_MiTi[0]);
                    txvTIPortrait.setText(txt_MiTi[1]);

                    //Needle Enhance
                    if (enableMultiFocus < 1 && enableViewExtension < 1)
                        mBtnB_NeedleEnhance.setClickable(true);

                }


                float[] para = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_IQ_GAIN_ADJUST.getValue());
                // Expects at least eight IQ gain values, one for each slider index 0-7. A shorter
                // array throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 8; i++) {
                    mIQGainSeekBar.setProgress(i, para[i]);
                }

                // Colouring must stay after every clickability change above. An unclickable button
                // is greyed whatever its on/off state, and a clickable one gets the on or off
                // colour.
                if (mBtnB_SpCompounding.isClickable()) {
                    if (enableSpatialCompounding >= 1) {
                        mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_SpCompounding.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_MultiFocus.isClickable()) {
                    if (enableMultiFocus >= 1) {
                        mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }

                } else {
                    mBtnB_MultiFocus.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_ViewExtension.isClickable()) {
                    if (enableViewExtension >= 1) {
                        mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_ViewExtension.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_NeedleEnhance.isClickable()) {
                    if (enableNeedleEnhancement >= 1) {
                        mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_NeedleEnhance.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_harmonicFocus.isClickable()) {
                    if (focus == Probe.EnumMethod.HarmonicFocus.getValue()){
                        mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_harmonicFocus.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }

            }
        });
    }

}
