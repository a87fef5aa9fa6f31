package com.bradatra.leltekultrasound;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;

/**
 * Main ultrasound screen. One set of click listeners drives both the landscape controls and their
 * portrait popup copies, so the same action runs whichever orientation is used.
 */
public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback, Probe.ScanListener,
        Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback,
        MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback
        , MultiSeekBar.TGCCallback, GestureParamCallback {
    /**
     * B-mode listeners are shared with the portrait popup. They are read when a popup page loads,
     * so if one is still null then, the portrait view gets no listener.
     */
    private View.OnClickListener bDynamicRangeClickListener, bElastographyClickListener, bElastographyInverseClickListener,
            bElastographyOpacityClickListener, bElastographySensitivityClickListener, bEnhancementClickListener,
            bFPSClickListener, bFreezeTimerClickListener, bFreqClickListener, bGainClickListener, bGrayMapClickListener,
            bMirrorLRClickListener, bMirrorUDClickListener, bModeClickListener, bMultiFocusClickListener,
            bMultiFocusDepthRatioClickListener, bNeedleAngleClickListener, bNeedleEnhanceClickListener,
            bNeedleGainClickListener, bSpCompoundingClickListener, bTDClickListener, bTHIClickListener,
            bViewExtensionClickListener, bVoltageClickListener;
    /**
     * Color-mode listeners are shared between landscape buttons and their portrait popup twins in
     * the same way.
     */
    private View.OnClickListener cFreezeTimerClickListener, cGainClickListener, cInvertClickListener,
            cKernel2SizeClickListener, cModeClickListener, cPRFClickListener, cPersistCoefClickListener,
            cPersistenceClickListener, cSteeringAngleClickListener, cThresholdClickListener, cWallFilterClickListener;
    /**
     * Image-tool listeners are reused by the portrait More page.
     */
    private View.OnClickListener imgCenterLineClickListener, imgDualBClickListener, imgFullClickListener;

    /**
     * Source of the dual-B visibility copied to the portrait More page.
     */
    private ImageView imgBtnDual_B;

    /**
     * Its visibility is what the portrait B mode entry copies; its text is not copied.
     */
    private Button mBMode;

    private Button mBtnB_dynamic_range, mBtnB_frame_rate, mBtnB_gain, mBtnB_freq, mBtnB_harmonicFocus,
            mBtnB_SpCompounding, mBtnB_MultiFocus, mBtnB_Elastography, mBtnB_ElastographySensitivity,
            mBtnB_ElastographyOpacity, mBtnB_ElastographyInverse, mBtnB_TD,
            mBtnB_enhancement, mBtnB_NeedleAngle, mBtnB_NeedleEnhance, mBtnB_NeedleGain,
            mBtnB_MultiFocusDepthRatio, mBtnB_ViewExtension;
    /**
     * Hold the state that the portrait persist-coef and kernel-size entries take their visibility
     * from.
     */
    private Button engBtnC_Kernel2Size, engBtnC_PersistCoef;
    private Button mBtnC_WallFilter, mBtnC_colorAngle;
    private TextView mBModePortrait;

    /**
     * Portrait fields are reassigned each time a popup page loads, so they always point at the
     * most recently inflated popup's views.
     */
    private TextView mBtnB_gain_Portrait, mBtnB_freq_Portrait, mBtnB_freeze_timer_Portrait;
    private TextView mBtnB_dynamic_range_Portrait, mBtnB_gray_map_Portrait;

    private TextView mBtnC_WallFilter_Portrait, mBtnC_Kernel2Size_Portrait, mBtnC_PersistCoef_Portrait;

    private TextView mBtnB_harmonicFocus_Portrait, mBtnB_TD_Portrait;
    private TextView mBtnB_enhancement_Portrait, mBtnB_frame_rate_Portrait, mBtnB_mirror_Portrait,
            mBtnB_mirror_up_down_Portrait, mBtnB_VoltageLevel_Portrait;
    private TextView mBtnB_Elastography_Portrait, mBtnB_ElastographySensitivity_Portrait, mBtnB_ElastographyOpacity_Portrait,
            mBtnB_ElastographyInverse_Portrait, mBtnB_SpCompounding_Portrait, mBtnB_MultiFocus_Portrait;
    private TextView mBtnB_MultiFocusDepthRatio_Portrait, mBtnB_NeedleAngle_Portrait, mBtnB_NeedleEnhance_Portrait,
            mBtnB_NeedleGain_Portrait, mBtnB_ViewExtension_Portrait;

    //Portrait
    private ImageView imgCenterLinePortrait, imgDualBPortrait, imgFullPortrait;
    /**
     * Targets of the lower annotate action: M-mode image in M mode, PW image in PW mode.
     */
    private MImageView imgPWMode, imgMMode;


    /**
     * Binds the controls of the given portrait popup page to their listeners and
     * mirrors the state of the matching landscape controls.
     */
    private void loadPopupWindowPortraitLayout(View contentView, AppConstant.PopupToolWindowPortrait popupToolWindowPortrait) {
        // Switching on a null page value throws NullPointerException. Each findViewById result is
        // used at once, so contentView must be inflated from the layout for the given page, or a
        // missing id throws. No case exists for other values, so an unhandled page binds nothing.
        switch (popupToolWindowPortrait) {
            case Annotate:
                // Upper annotate always goes to the main image, whatever the current mode.
                tvUpPortrait = contentView.findViewById(R.id.tvUpPortrait);
                tvUpPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mImageView.addAnnotate();
                        // The popup may be null when this fires, so dismiss is guarded rather than
                        // assumed.
                        if (null != popupWindowPortrait) popupWindowPortrait.dismiss();
                    }
                });

                tvDownPortrait = contentView.findViewById(R.id.tvDownPortrait);
                tvDownPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lower-pane annotation targets the M or PW image, chosen by the current
                        // mode. In any other mode nothing is added, but the popup is still
                        // dismissed.
                        if (Probe.getMode() == Probe.EnumMode.MODE_M)
                            imgMMode.addAnnotate();
                        else if (Probe.getMode() == Probe.EnumMode.MODE_PW)
                            imgPWMode.addAnnotate();
                        if (null != popupWindowPortrait) popupWindowPortrait.dismiss();
                    }
                });
                break;
            case Mode:
                mBModePortrait = contentView.findViewById(R.id.bModePortrait);
                mBModePortrait.setOnClickListener(bModeClickListener);
                // The mode page copies visibility from the landscape mode buttons. C, PD and PW
                // also copy their label, because that text carries state; B copies only
                // visibility.
                mBModePortrait.setVisibility(mBMode.getVisibility());

                mCModePortrait = contentView.findViewById(R.id.cModePortrait);
                mCModePortrait.setOnClickListener(cModeClickListener);
                mCModePortrait.setVisibility(mCMode.getVisibility());
                // The C mode label is copied because the landscape button's text can vary; the
                // copy is a one-time snapshot.
                mCModePortrait.setText(mCMode.getText().toString());

                mMModePortrait = contentView.findViewById(R.id.mModePortrait);
                mMModePortrait.setOnClickListener(mModeClickListener);
                mMModePortrait.setVisibility(mMMode.getVisibility());

                mPDModePortrait = contentView.findViewById(R.id.pdModePortrait);
                mPDModePortrait.setOnClickListener(pdModeClickListener);
                mPDModePortrait.setVisibility(mPDMode.getVisibility());
                mPDModePortrait.setText(mPDMode.getText().toString());

                mPWModePortrait = contentView.findViewById(R.id.pwModePortrait);
                mPWModePortrait.setOnClickListener(pwModeClickListener);
                mPWModePortrait.setVisibility(mPWMode.getVisibility());
                mPWModePortrait.setText(mPWMode.getText().toString());

                // Runs only after all five portrait mode views have been assigned for this popup.
                setPortraitPopupModeTextStatus();
                break;
            case Parameter:
                // Toggle-style entries copy visibility, clickability, text and text color, because
                // their on/off state is shown through label and color. Value entries further down
                // copy visibility only.
                mBtnB_NeedleEnhance_Portrait = contentView.findViewById(R.id.bNeedleEnhancePortrait);
                mBtnB_NeedleEnhance_Portrait.setOnClickListener(bNeedleEnhanceClickListener);
                mBtnB_NeedleEnhance_Portrait.setVisibility(mBtnB_NeedleEnhance.getVisibility());
                // setOnClickListener also makes a view clickable, so clickable is copied after the
                // listener is attached. Swapping these two lines would leave a disabled landscape
                // toggle's portrait twin clickable again.
                mBtnB_NeedleEnhance_Portrait.setClickable(mBtnB_NeedleEnhance.isClickable());
                mBtnB_NeedleEnhance_Portrait.setText(mBtnB_NeedleEnhance.getText().toString());
                mBtnB_NeedleEnhance_Portrait.setTextColor(mBtnB_NeedleEnhance.getCurrentTextColor());

                mBtnB_NeedleAngle_Portrait = contentView.findViewById(R.id.bNeedleAnglePortrait);
                mBtnB_NeedleAngle_Portrait.setOnClickListener(bNeedleAngleClickListener);
                mBtnB_NeedleAngle_Portrait.setVisibility(mBtnB_NeedleAngle.getVisibility());

                mBtnB_NeedleGain_Portrait = contentView.findViewById(R.id.bNeedleGainPortrait);
                mBtnB_NeedleGain_Portrait.setOnClickListener(bNeedleGainClickListener);
                mBtnB_NeedleGain_Portrait.setVisibility(mBtnB_NeedleGain.getVisibility());

                mBtnB_MultiFocus_Portrait = contentView.findViewById(R.id.bMultiFocusPortrait);
                mBtnB_MultiFocus_Portrait.setOnClickListener(bMultiFocusClickListener);
                mBtnB_MultiFocus_Portrait.setVisibility(mBtnB_MultiFocus.getVisibility());
                mBtnB_MultiFocus_Portrait.setClickable(mBtnB_MultiFocus.isClickable());
                // Multi-focus is a toggle, so its portrait twin needs the same label and color to
                // show on or off correctly.
                mBtnB_MultiFocus_Portrait.setText(mBtnB_MultiFocus.getText().toString());
                mBtnB_MultiFocus_Portrait.setTextColor(mBtnB_MultiFocus.getCurrentTextColor());

                mBtnB_MultiFocusDepthRatio_Portrait = contentView.findViewById(R.id.bMultiFocusDepthRatioPortrait);
                mBtnB_MultiFocusDepthRatio_Portrait.setOnClickListener(bMultiFocusDepthRatioClickListener);
                mBtnB_MultiFocusDepthRatio_Portrait.setVisibility(mBtnB_MultiFocusDepthRatio.getVisibility());

                mBtnB_harmonicFocus_Portrait = contentView.findViewById(R.id.bTHIPortrait);
                mBtnB_harmonicFocus_Portrait.setOnClickListener(bTHIClickListener);
                mBtnB_harmonicFocus_Portrait.setVisibility(mBtnB_harmonicFocus.getVisibility());
                mBtnB_harmonicFocus_Portrait.setClickable(mBtnB_harmonicFocus.isClickable());
                mBtnB_harmonicFocus_Portrait.setText(mBtnB_harmonicFocus.getText().toString());
                mBtnB_harmonicFocus_Portrait.setTextColor(mBtnB_harmonicFocus.getCurrentTextColor());

                mBtnB_TD_Portrait = contentView.findViewById(R.id.bTDPortrait);
                mBtnB_TD_Portrait.setOnClickListener(bTDClickListener);
                mBtnB_TD_Portrait.setVisibility(mBtnB_TD.getVisibility());
                mBtnB_TD_Portrait.setClickable(mBtnB_TD.isClickable());
                mBtnB_TD_Portrait.setText(mBtnB_TD.getText().toString());
                mBtnB_TD_Portrait.setTextColor(mBtnB_TD.getCurrentTextColor());

                mBtnB_Elastography_Portrait = contentView.findViewById(R.id.bElastographyPortrait);
                mBtnB_Elastography_Portrait.setOnClickListener(bElastographyClickListener);
                mBtnB_Elastography_Portrait.setVisibility(mBtnB_Elastography.getVisibility());
                mBtnB_Elastography_Portrait.setClickable(mBtnB_Elastography.isClickable());
                mBtnB_Elastography_Portrait.setText(mBtnB_Elastography.getText().toString());
                mBtnB_Elastography_Portrait.setTextColor(mBtnB_Elastography.getCurrentTextColor());

                mBtnB_ElastographySensitivity_Portrait = contentView.findViewById(R.id.bElastographySensitivityPortrait);
                mBtnB_ElastographySensitivity_Portrait.setOnClickListener(bElastographySensitivityClickListener);
                mBtnB_ElastographySensitivity_Portrait.setVisibility(mBtnB_ElastographySensitivity.getVisibility());
                mBtnB_ElastographySensitivity_Portrait.setClickable(mBtnB_ElastographySensitivity.isClickable());
                mBtnB_ElastographySensitivity_Portrait.setText(mBtnB_ElastographySensitivity.getText().toString());
                mBtnB_ElastographySensitivity_Portrait.setTextColor(mBtnB_ElastographySensitivity.getCurrentTextColor());

                mBtnB_ElastographyOpacity_Portrait = contentView.findViewById(R.id.bElastographyOpacityPortrait);
                mBtnB_ElastographyOpacity_Portrait.setOnClickListener(bElastographyOpacityClickListener);
                mBtnB_ElastographyOpacity_Portrait.setVisibility(mBtnB_ElastographyOpacity.getVisibility());
                mBtnB_ElastographyOpacity_Portrait.setClickable(mBtnB_ElastographyOpacity.isClickable());
                mBtnB_ElastographyOpacity_Portrait.setText(mBtnB_ElastographyOpacity.getText().toString());
                mBtnB_ElastographyOpacity_Portrait.setTextColor(mBtnB_ElastographyOpacity.getCurrentTextColor());

                mBtnB_ElastographyInverse_Portrait = contentView.findViewById(R.id.bElastographyInversePortrait);
                mBtnB_ElastographyInverse_Portrait.setOnClickListener(bElastographyInverseClickListener);
                mBtnB_ElastographyInverse_Portrait.setVisibility(mBtnB_ElastographyInverse.getVisibility());
                mBtnB_ElastographyInverse_Portrait.setClickable(mBtnB_ElastographyInverse.isClickable());
                mBtnB_ElastographyInverse_Portrait.setText(mBtnB_ElastographyInverse.getText().toString());
                mBtnB_ElastographyInverse_Portrait.setTextColor(mBtnB_ElastographyInverse.getCurrentTextColor());

                mBtnB_SpCompounding_Portrait = contentView.findViewById(R.id.bSpCompoundingPortrait);
                mBtnB_SpCompounding_Portrait.setOnClickListener(bSpCompoundingClickListener);
                mBtnB_SpCompounding_Portrait.setVisibility(mBtnB_SpCompounding.getVisibility());
                mBtnB_SpCompounding_Portrait.setClickable(mBtnB_SpCompounding.isClickable());
                mBtnB_SpCompounding_Portrait.setText(mBtnB_SpCompounding.getText().toString());
                mBtnB_SpCompounding_Portrait.setTextColor(mBtnB_SpCompounding.getCurrentTextColor());

                mBtnB_ViewExtension_Portrait = contentView.findViewById(R.id.bViewExtensionPortrait);
                mBtnB_ViewExtension_Portrait.setOnClickListener(bViewExtensionClickListener);
                mBtnB_ViewExtension_Portrait.setVisibility(mBtnB_ViewExtension.getVisibility());
                mBtnB_ViewExtension_Portrait.setClickable(mBtnB_ViewExtension.isClickable());
                mBtnB_ViewExtension_Portrait.setText(mBtnB_ViewExtension.getText().toString());
                mBtnB_ViewExtension_Portrait.setTextColor(mBtnB_ViewExtension.getCurrentTextColor());

                mBtnB_freq_Portrait = contentView.findViewById(R.id.bFreqPortrait);
                mBtnB_freq_Portrait.setOnClickListener(bFreqClickListener);
                mBtnB_freq_Portrait.setVisibility(mBtnB_freq.getVisibility());

                mBtnB_gain_Portrait = contentView.findViewById(R.id.bGainPortrait);
                mBtnB_gain_Portrait.setOnClickListener(bGainClickListener);
                mBtnB_gain_Portrait.setVisibility(mBtnB_gain.getVisibility());
                // Gain copies its label but not its color, unlike the toggle entries.
                mBtnB_gain_Portrait.setText(mBtnB_gain.getText().toString());

                mBtnM_prf_Portrait = contentView.findViewById(R.id.mPRFPortrait);
                mBtnM_prf_Portrait.setOnClickListener(mPRFClickListener);
                mBtnM_prf_Portrait.setVisibility(mBtnM_prf.getVisibility());

                mBtnB_enhancement_Portrait = contentView.findViewById(R.id.bEnhancementPortrait);
                mBtnB_enhancement_Portrait.setOnClickListener(bEnhancementClickListener);
                mBtnB_enhancement_Portrait.setVisibility(mBtnB_enhancement.getVisibility());

                mBtnB_frame_rate_Portrait = contentView.findViewById(R.id.bFPSPortrait);
                mBtnB_frame_rate_Portrait.setOnClickListener(bFPSClickListener);
                mBtnB_frame_rate_Portrait.setVisibility(mBtnB_frame_rate.getVisibility());

                mBtnB_dynamic_range_Portrait = contentView.findViewById(R.id.bDynamicRangePortrait);
                mBtnB_dynamic_range_Portrait.setOnClickListener(bDynamicRangeClickListener);
                mBtnB_dynamic_range_Portrait.setVisibility(mBtnB_dynamic_range.getVisibility());

                mBtnB_gray_map_Portrait = contentView.findViewById(R.id.bGrayMapPortrait);
                mBtnB_gray_map_Portrait.setOnClickListener(bGrayMapClickListener);
                // No landscape gray-map button is mirrored here; visibility comes straight from
                // the probe mode and shows only in B or M.
                mBtnB_gray_map_Portrait.setVisibility((Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_M) ? View.VISIBLE : View.GONE);

                mBtnB_freeze_timer_Portrait = contentView.findViewById(R.id.bFreezeTimerPortrait);
                mBtnB_freeze_timer_Portrait.setOnClickListener(bFreezeTimerClickListener);
                // The B freeze timer is shown only in B or M mode.
                mBtnB_freeze_timer_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B
                        || Probe.getMode() == Probe.EnumMode.MODE_M ? View.VISIBLE : View.GONE);

                mBtnB_mirror_Portrait = contentView.findViewById(R.id.bMirrorLRPortrait);
                mBtnB_mirror_Portrait.setOnClickListener(bMirrorLRClickListener);
                // Left-right mirror is offered only in B mode, independent of the landscape
                // controls.
                mBtnB_mirror_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B ? View.VISIBLE : View.GONE);

                mBtnB_mirror_up_down_Portrait = contentView.findViewById(R.id.bMirrorUDPortrait);
                mBtnB_mirror_up_down_Portrait.setOnClickListener(bMirrorUDClickListener);
                // Up-down mirror needs B mode and Probe.r above zero. At r == 0.0F it stays hidden
                // even in B mode.
                mBtnB_mirror_up_down_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B && Probe.r > 0.0F ? View.VISIBLE : View.GONE);

                mBtnB_VoltageLevel_Portrait = contentView.findViewById(R.id.bVoltagePortrait);
                mBtnB_VoltageLevel_Portrait.setOnClickListener(bVoltageClickListener);
                // The voltage entry shows only in B mode, on a micro-convex probe, with THI off.
                // The rule is evaluated once when the page loads, so toggling THI while the popup
                // is open does not update it.
                mBtnB_VoltageLevel_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B && Probe.mUIFeature.isMicroConvex() && !isTHIOn
                        ? View.VISIBLE : View.GONE);

                mBtnPW_angle_Portrait = contentView.findViewById(R.id.pwAnglePortrait);
                mBtnPW_angle_Portrait.setOnClickListener(pwAngleClickListener);
                mBtnPW_angle_Portrait.setVisibility(mBtnPW_angle.getVisibility());

                mBtnPW_baseline_Portrait = contentView.findViewById(R.id.pwBaselinePortrait);
                mBtnPW_baseline_Portrait.setOnClickListener(pwBaselineClickListener);
                mBtnPW_baseline_Portrait.setVisibility(mBtnPW_baseline.getVisibility());

                mBtnPW_sweep_speed_Portrait = contentView.findViewById(R.id.pwSweepSpeedPortrait);
                mBtnPW_sweep_speed_Portrait.setOnClickListener(pwSweepSpeedClickListener);
                mBtnPW_sweep_speed_Portrait.setVisibility(mBtnPW_sweep_speed.getVisibility());

                mBtnPW_reverse_Portrait = contentView.findViewById(R.id.pwReversePortrait);
                mBtnPW_reverse_Portrait.setOnClickListener(pwReverseClickListener);
                mBtnPW_reverse_Portrait.setVisibility(mBtnPW_reverse.getVisibility());

                mBtnC_colorPrf_Portrait = contentView.findViewById(R.id.cPRFPortrait);
                mBtnC_colorPrf_Portrait.setOnClickListener(cPRFClickListener);
                mBtnC_colorPrf_Portrait.setVisibility(mBtnC_colorPrf.getVisibility());

                mBtnC_colorSensitivity_Portrait = contentView.findViewById(R.id.cGainPortrait);
                mBtnC_colorSensitivity_Portrait.setOnClickListener(cGainClickListener);
                mBtnC_colorSensitivity_Portrait.setVisibility(mBtnC_colorSensitivity.getVisibility());

                mBtnC_colorAngle_Portrait = contentView.findViewById(R.id.cSteeringAnglePortrait);
                mBtnC_colorAngle_Portrait.setOnClickListener(cSteeringAngleClickListener);
                mBtnC_colorAngle_Portrait.setVisibility(mBtnC_colorAngle.getVisibility());

                mBtnC_colorInvert_Portrait = contentView.findViewById(R.id.cInvertPortrait);
                mBtnC_colorInvert_Portrait.setOnClickListener(cInvertClickListener);
                mBtnC_colorInvert_Portrait.setVisibility(mBtnC_colorInvert.getVisibility());
                // Invert is the one color entry mirrored with text and color, since its label and
                // color show its state.
                mBtnC_colorInvert_Portrait.setText(mBtnC_colorInvert.getText().toString());
                mBtnC_colorInvert_Portrait.setTextColor(mBtnC_colorInvert.getCurrentTextColor());

                mBtnC_WallFilter_Portrait = contentView.findViewById(R.id.cWallFilterPortrait);
                mBtnC_WallFilter_Portrait.setOnClickListener(cWallFilterClickListener);
                mBtnC_WallFilter_Portrait.setVisibility(mBtnC_WallFilter.getVisibility());

                mBtnC_persistence_Portrait = contentView.findViewById(R.id.cPersistencePortrait);
                mBtnC_persistence_Portrait.setOnClickListener(cPersistenceClickListener);
                // Color persistence is shown in B or M mode, the same rule as the B freeze timer.
                mBtnC_persistence_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_M ? View.VISIBLE : View.GONE);

                mBtnC_freeze_timer_Portrait = contentView.findViewById(R.id.cFreezeTimerPortrait);
                mBtnC_freeze_timer_Portrait.setOnClickListener(cFreezeTimerClickListener);
                // This is the exact complement of the B freeze-timer rule, so in any mode only one
                // of the two freeze-timer entries is visible.
                mBtnC_freeze_timer_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_M ? View.GONE : View.VISIBLE);

                mBtnC_noise_Portrait = contentView.findViewById(R.id.cThresholdPortrait);
                mBtnC_noise_Portrait.setOnClickListener(cThresholdClickListener);
                mBtnC_noise_Portrait.setVisibility(mBtnC_noise.getVisibility());

                mBtnPW_gate_Portrait = contentView.findViewById(R.id.pwGatePortrait);
                mBtnPW_gate_Portrait.setOnClickListener(pwGateClickListener);
                mBtnPW_gate_Portrait.setVisibility(mBtnPW_gate.getVisibility());

                mBtnPW_prf_Portrait = contentView.findViewById(R.id.pwPRFPortrait);
                mBtnPW_prf_Portrait.setOnClickListener(pwPRFClickListener);
                mBtnPW_prf_Portrait.setVisibility(mBtnPW_prf.getVisibility());

                mBtnPW_gain_Portrait = contentView.findViewById(R.id.pwGainPortrait);
                mBtnPW_gain_Portrait.setOnClickListener(pwGainClickListener);
                mBtnPW_gain_Portrait.setVisibility(mBtnPW_gain.getVisibility());

                mBtnPW_freq_Portrait = contentView.findViewById(R.id.pwFreqPortrait);
                mBtnPW_freq_Portrait.setOnClickListener(pwFreqClickListener);
                mBtnPW_freq_Portrait.setVisibility(mBtnPW_freq.getVisibility());

                mBtnPW_WallFilter_Portrait = contentView.findViewById(R.id.pwWallFilterPortrait);
                mBtnPW_WallFilter_Portrait.setOnClickListener(pwWallFilterClickListener);
                mBtnPW_WallFilter_Portrait.setVisibility(mBtnPW_WallFilter.getVisibility());

                mBtnPW_autoMeasure_Portrait = contentView.findViewById(R.id.pwAutoMeasurePortrait);
                mBtnPW_autoMeasure_Portrait.setOnClickListener(pwAutoMeasureClickListener);
                mBtnPW_autoMeasure_Portrait.setVisibility(mBtnPW_autoMeasure.getVisibility());
                // Auto-measure and auto-envelope are toggles, so label and color are copied along
                // with visibility.
                mBtnPW_autoMeasure_Portrait.setText(mBtnPW_autoMeasure.getText().toString());
                mBtnPW_autoMeasure_Portrait.setTextColor(mBtnPW_autoMeasure.getCurrentTextColor());

                mBtnPW_autoEnvelope_Portrait = contentView.findViewById(R.id.pwAutoEnvelopePortrait);
                mBtnPW_autoEnvelope_Portrait.setOnClickListener(pwAutoEnvelopeClickListener);
                mBtnPW_autoEnvelope_Portrait.setVisibility(mBtnPW_autoEnvelope.getVisibility());
                mBtnPW_autoEnvelope_Portrait.setText(mBtnPW_autoEnvelope.getText().toString());
                mBtnPW_autoEnvelope_Portrait.setTextColor(mBtnPW_autoEnvelope.getCurrentTextColor());

                mBtnC_PersistCoef_Portrait = contentView.findViewById(R.id.cPersistCoefPortrait);
                mBtnC_PersistCoef_Portrait.setOnClickListener(cPersistCoefClickListener);
                // Persist-coef and kernel-size visibility come from the landscape buttons prefixed
                // eng, not from the probe mode.
                mBtnC_PersistCoef_Portrait.setVisibility(engBtnC_PersistCoef.getVisibility());

                mBtnC_Kernel2Size_Portrait = contentView.findViewById(R.id.cKernel2SizePortrait);
                mBtnC_Kernel2Size_Portrait.setOnClickListener(cKernel2SizeClickListener);
                mBtnC_Kernel2Size_Portrait.setVisibility(engBtnC_Kernel2Size.getVisibility());

                break;
            case More:
                imgDualBPortrait = contentView.findViewById(R.id.imgDualBPortrait);
                imgDualBPortrait.setOnClickListener(imgDualBClickListener);
                // Only dual-B mirrors landscape visibility. Center line and full screen keep
                // whatever visibility the layout gives them.
                imgDualBPortrait.setVisibility(imgBtnDual_B.getVisibility());

                imgCenterLinePortrait = contentView.findViewById(R.id.imgCenterLinePortrait);
                imgCenterLinePortrait.setOnClickListener(imgCenterLineClickListener);

                imgFullPortrait = contentView.findViewById(R.id.imgFullPortrait);
                imgFullPortrait.setOnClickListener(imgFullClickListener);
                break;

        }
    }
}
