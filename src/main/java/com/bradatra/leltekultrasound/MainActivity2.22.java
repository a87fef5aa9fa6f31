package com.bradatra.leltekultrasound;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Receives probe, gesture and view callbacks and reflects them in the scan screen. Any view change
 * is posted through runOnUiThread.
 */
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

    protected Probe.EnumMode mode;
    private boolean isTHIOn;
    private TextView txvXDepth;
    private TextView txvXRx;
    private TextView txvRxPortrait;
    private SeekBar mDepthseekbar;
    private SeekBar mDepthseekbar_half;
    private float enableViewExtension;

    /**
     * Index of the current depth within getAllDepth().
     */
    private int depProgress = 0;

    private UsImageView mImageView;

    private Button mBtnB_MultiFocus;
    private Button mBtnB_NeedleEnhance;
    private Button mBtnB_SpCompounding;
    private Button mBtnB_ViewExtension;
    private Button mBtnB_harmonicFocus;

    private CheckBox mChkC_GainCtrl;
    private CheckBox mChkC_ByPwr;

    @Override
    public void onDepthSet(Float depth) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Probe.EnumMode mode = Probe.getMode();
                if (mImageView != null &&
                        (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PD)) {
                    mImageView.updateRoi();
                }
                // After a depth change, the PRF parameter list is refreshed in C, PD and PW modes.
                // The ROI is redrawn only in C and PD modes.
                if (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PD || mode == Probe.EnumMode.MODE_PW) {
                    Probe.refreshParamList(mode.getValue(), CommonId.ParamId.PARAM_PRF.getValue());
                }
            }
        });
    }

    @Override
    public void onDepthSetError(Float depth) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_depth_err));
                showToast(getString(R.string.set_depth_err));
            }
        });
    }

    @Override
    public void onFreqSet(Float freq) {
        // Under harmonic focus the shown frequency is twice the probe frequency. For example, 2.5
        // becomes "5" because "#.#" drops a trailing zero and keeps at most one decimal.
        float f_tx = 2 * Probe.getFreq();
        final DecimalFormat fmt = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String f_fx = fmt.format(f_tx);
        // The "H " prefix is added only when the B-mode focus method is HarmonicFocus. The text is
        // built here and only written to views on the UI thread.
        final String f_tx2 = (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) ? ("H " + f_fx) : f_fx;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The doubled value is shown only when THI is on and harmonic focus is active. In
                // every other case the raw probe frequency is shown.
                if (isTHIOn) {
                    if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                        txvXRx.setText(f_tx2);
                        txvRxPortrait.setText(f_tx2 + " " + getString(R.string.mhz));
                    } else {
                        txvXRx.setText(Probe.getFreq() + "");
                        txvRxPortrait.setText(Probe.getFreq() + " " + getString(R.string.mhz));
                    }
                } else {
                    txvXRx.setText(Probe.getFreq() + "");
                    txvRxPortrait.setText(Probe.getFreq() + " " + getString(R.string.mhz));
                }
            }
        });
    }

    @Override
    public void onFreqSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_freq_err));
                showToast(getString(R.string.set_freq_err));
            }
        });
    }

    @Override
    public void onTgcTableBmodeSetError(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), R.string.set_bmode_tgctable_err + "");
                showToast(getString(R.string.set_bmode_tgctable_err));
            }
        });
    }

    @Override
    public void onTgcTableCmodeSet(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a successful C-mode TGC table set, both C-mode gain checkboxes are shown
                // as checked.
                mChkC_GainCtrl.setChecked(true);
                mChkC_ByPwr.setChecked(true);
            }
        });
    }

    @Override
    public void onTgcTableCmodeSetError(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_cmode_tgctable_err));
                showToast(getString(R.string.set_cmode_tgctable_err));
            }
        });
    }

    @Override
    public void onScanlineMmodeSetError(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_mmode_scanline_err));
                showToast(getString(R.string.set_mmode_scanline_err));
            }
        });
    }

    @Override
    public void onColorPrfSet(Float freq) {
        Probe.EnumMode mode = Probe.getMode();
        // A redraw is posted only in C or PW mode, and only when the image view exists.
        if (mImageView != null &&
                (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PW)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.invalidate();
                }
            });

        }
    }

    @Override
    public void onColorPrfSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_prf_err));
                showToast(getString(R.string.set_c_prf_err));
            }
        });
    }

    @Override
    public void onColorSensitivitySetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_sensitive_err));
                showToast(getString(R.string.set_c_sensitive_err));
            }
        });
    }

    @Override
    public void onColorNoiseSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_noise_err));
                showToast(getString(R.string.set_c_noise_err));
            }
        });
    }

    @Override
    public void onColorAngleSet(Float freq) {
        if (mImageView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.updateRoi();

                    // The M-line gate ratio is updated only in PW mode. The ROI is updated in
                    // every mode.
                    if (Probe.getMode() == Probe.EnumMode.MODE_PW ) {
                        mImageView.updateMLineGateRatio();
                    }
                }
            });
        }
    }

    @Override
    public void onColorAngleSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_angle_err));
                showToast(getString(R.string.set_c_angle_err));
            }
        });
    }

    @Override
    public void onUiEventDone(int eventId) {
        if (eventId == CommonId.UIEventCallbackId.UI_EVENT_SPATIAL_COMPOUND.getValue()) {
            updateLeftHandSideButtonsUI();
            // The depth array is refreshed before resetDepthUI is posted, so the seek bars and
            // depth text are rebuilt from the new list of depths.
            Probe.updateAllDepthArr();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetDepthUI();
                }
            });

            // The button is made clickable again and the progress dialog is hidden only after its
            // matching event id arrives.
            mBtnB_SpCompounding.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_FOCUS_BMODE.getValue()) {
            updateLeftHandSideButtonsUI();
            mBtnB_harmonicFocus.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_NEEDLE_ENHANCEMENT.getValue()) {
            updateLeftHandSideButtonsUI();
            mBtnB_NeedleEnhance.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_MULTI_FOCUS.getValue()) {
            updateLeftHandSideButtonsUI();
            mBtnB_MultiFocus.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_VIEW_EXTENSION.getValue()) {
            updateLeftHandSideButtonsUI();
            Probe.updateAllDepthArr();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetDepthUI();
                }
            });

            mBtnB_ViewExtension.setClickable(true);
            setProgressDlgVisibility(false);
        } else {
            // An unknown event id is only logged, so no button is re-enabled and the dialog stays
            // as it is.
            Log.d(getString(R.string.log_tag), "onUiEventDone, event id lost !, id= " + eventId);
        }
    }

    private void resetDepthUI() {
        Log.d(getString(R.string.log_tag), "SetParamAfterPreset -> UpdateUIAfterPreset");

        int progress = 0;
        for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllDepth().length; i++) {
            // Depths are floats, so an exact match could fail; a 0.1 tolerance is used instead. If
            // no entry matches, progress stays at index 0.
            if (Math.abs(DeviceConnActivity.uniqueProbe.getAllDepth()[i] - Probe.getDepth()) < 0.1) {
                progress = i;
                break;
            }
        }
        depProgress = progress;
        // Both seek bars use an index into getAllDepth(), so the maximum is the last index and the
        // two bars always share the same range and position.
        mDepthseekbar.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar.setProgress(progress);
        mDepthseekbar_half.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar_half.setProgress(progress);

        mImageView.resetDepthArray();

        txvXDepth.setText(getDepthDisplayValue(Probe.getDepth()) + " " + getString(R.string.cm));
    }

    private String getDepthDisplayValue(float depth) {
        // Any value of 1.0 or more counts as view extension on.
        if (enableViewExtension >= 1.0f) {
            // With view extension on, the shown depth is the vertical part of the slanted depth:
            // depth times the cosine of the view extension angle, read in degrees. For example, 10
            // cm at 30 degrees gives 10 × 0.866, shown as "8.7". Locale.ENGLISH keeps the decimal
            // point a dot.
            return String.format(Locale.ENGLISH, "%.1f", Math.cos(Math.toRadians(Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VIEW_EXTENSION_ANGLE.getValue()))) * depth);
        } else {
            // With view extension off, the depth is shown as the plain float text, without
            // rounding.
            return depth + "";
        }
    }
}
