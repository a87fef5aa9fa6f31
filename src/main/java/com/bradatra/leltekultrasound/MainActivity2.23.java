package com.bradatra.leltekultrasound;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

/**
 * Screen that receives probe events by name and reflects them in the scan UI. View changes are
 * posted with runOnUiThread so they run on the UI thread whichever thread delivers the event.
 */
public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback, Probe.ScanListener,
        Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback,
        MImageView.CommonCallback, UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private Button mToggleScan;
    private FrameLayout frmViewImage;// echo imageview
    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity. The delayed preset and PW runnables run there.
     */
    private Handler mHandler = new Handler();
    private boolean switchDualProbeType;
    private boolean b_eng_open;

    private UsImageView mImageView;
    private boolean isEndExam;
    private boolean checkEnterPWmode;
    private boolean firstSetProbe;
    private SharedPreferences prefs;
    private boolean reConnect_On;
    private boolean doSetParaAfterPreset;
    private int frameCountAfterPreset;
    private TextView txvXVoltage;
    private TextView txvVoltagePortrait;
    public boolean isRecording;
    private boolean isMultiFrameRecording;
    private int bladderStatus;
    private boolean getConnectionError;
    private int reConnectType;
    private boolean switchReconnection;
    private boolean modeRecovery;
    private ImageView imgIQScan;
    private ImageView imgIQScanPortrait;
    private int presetPosition;
    public boolean scanOnUI;
    /**
     * Both limits start at 11.9 and are replaced by the value carried by the matching
     * status-change event.
     */
    private Float depthLimitByViewExtension = 11.9f;
    private Float depthLimitBySCI = 11.9f;
    private Runnable runnableSwitchPrePWMode;
    private LinearLayout imgPWModeLyr;
    private TextView txvEndExam;
    private ImageView imgBladderCapture;

    @Override
    public void onDefineFuncSet(Integer id, final Float value, String xlse) {
        switch (xlse) {
            case "ON_DUAL_HEAD_PROBE_SWITCH":
                switchDualProbeType = true;

                break;
            case "ON_PW_GATE_LOCATION_SET":
                DeviceConnActivity.uniqueProbe.refreshParamList(Probe.EnumMode.MODE_PW.getValue(),
                        CommonId.ParamId.PARAM_PRF.getValue());

                break;
            case "ON_PW_DUPLEX_UPDATE":
                // 1 dp in pixels, truncated by the cast. At density 2.0 this is 2 px; at 0.75 it
                // is 0 px, so no border is drawn.
                int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                        getResources().getDisplayMetrics());
                // 0 dp is 0 px at any density; used to remove the border.
                int pixel0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
                        getResources().getDisplayMetrics());

                // Value bands: -1 or less closes duplex, 2 or more focuses both panes, [1, 2)
                // focuses the PW pane, and anything else focuses the B pane. The >= 2 test must
                // stay ahead of >= 1, or 2.5 would land in the PW-only branch.
                if (value <= -1.f) {
                    Log.d(getString(R.string.log_tag), "Close PW duplex");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgPWModeLyr.setPadding(pixel0, pixel0, pixel0, pixel0);
                            frmViewImage.setPadding(pixel0, pixel0, pixel0, pixel0);

                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_off);
                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_off);
                        }
                    });
                } else if (value >= 2.f) {

                    Log.d(getString(R.string.log_tag), "PW duplex");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgPWModeLyr.setPadding(pixel, pixel, pixel, pixel);
                            frmViewImage.setPadding(pixel, pixel, pixel, pixel);

                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_on);
                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_on);
                        }
                    });
                } else if (value >= 1.f) {
                    Log.d(getString(R.string.log_tag), "PW mode move");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgPWModeLyr.setPadding(pixel, pixel, pixel, pixel);
                            frmViewImage.setPadding(pixel0, pixel0, pixel0, pixel0);

                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_on);
                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_off);
                        }
                    });
                } else {
                    Log.d(getString(R.string.log_tag), "B mode move");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frmViewImage.setPadding(pixel, pixel, pixel, pixel);
                            imgPWModeLyr.setPadding(pixel0, pixel0, pixel0, pixel0);

                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_on);
                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_off);
                        }
                    });
                }
                break;
            case "ON_IQ_SCAN":
                // 1 or more means on. The landscape and portrait icons are always switched
                // together.
                if (value.floatValue() >= 1) {
                    imgIQScan.setImageResource(R.drawable.icon_autoiq_on);
                    imgIQScanPortrait.setImageResource(R.drawable.icon_auto_iq_press);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.iq_scan_on));
                        }
                    });
                } else {
                    imgIQScan.setImageResource(R.drawable.icon_autoiq_default);
                    imgIQScanPortrait.setImageResource(R.drawable.icon_auto_iq);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.iq_scan_off));
                        }
                    });
                }

                break;
            case "ON_VOLTAGE_SET":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The same string goes to the landscape and portrait labels so both
                        // orientations agree.
                        txvXVoltage.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv),
                                getString(R.string.voltage_high_txv)));
                        txvVoltagePortrait.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv),
                                getString(R.string.voltage_high_txv)));
                    }
                });
                break;
            case "ON_RECONNECT_END":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDlgVisibility(false);
                        if (b_eng_open) {
                            txvEndExam.setTextColor(Color.parseColor("#fefefe"));
                        }

                        // value is unboxed, so 1.0 counts as success. Any other value, including
                        // 0.5, takes the failure path.
                        if (value == 1) {
                            switchReconnection =false;
                            if (!modeRecovery) {
                                applyPresetOptions(presetPosition);
                            }
                            if (checkEnterPWmode && !isRecording && !isMultiFrameRecording) {
                                // Cleared before posting so each set flag schedules the PW switch
                                // once. While recording, the flag stays set for a later reconnect.
                                checkEnterPWmode = false;
                                mHandler.postDelayed(runnableSwitchPrePWMode,500);
                            }
                        } else {
                            getConnectionError = true;
                            reConnectType = 0;

                            // isEndExam is set before any click, so a second failure event returns
                            // here instead of clicking again.
                            if (mImageView == null || isEndExam) return;
                            isEndExam = true;
                            // When bladderStatus is 1 the bladder capture button is clicked;
                            // otherwise the scan toggle is clicked only if scanning is shown. At
                            // most one of them is clicked.
                            if (bladderStatus == 1) {
                                imgBladderCapture.performClick();
                            } else if (scanOnUI) {
                                mToggleScan.performClick();
                            }

                        }

                    }
                });
                break;
            case "ON_SCI_STATUS_CHANGE":
                // Store the new limit, then force the destination width to be recomputed.
                depthLimitBySCI = value;
                DeviceConnActivity.uniqueProbe.forceGetDstWidthPx();
                break;
            case "ON_VIEW_EXT_STATUS_CHANGE":
                // Same as the SCI case, for the view-extension limit.
                depthLimitByViewExtension = value;
                DeviceConnActivity.uniqueProbe.forceGetDstWidthPx();
                break;
            case "ON_PRESET_APPLY":
                Log.d(getString(R.string.log_tag), "ON_PRESET_APPLY");

                reConnect_On = true;
                // The cast binds to the frame rate before the division, so 25.9 fps becomes 25,
                // then 12 by integer division.
                frameCountAfterPreset = (int) DeviceConnActivity.uniqueProbe.getFrameRateBmode() / 2;
                // firstSetProbe is set straight after posting, so a second preset arriving within
                // the 50 ms still does not start a second scan.
                if (!firstSetProbe) {
                    // first preset after entering: start scanning shortly after
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // startScan runs on a new thread rather than the handler's thread.
                            // doSetParaAfterPreset is set before it is called.
                            new Thread() {
                                @Override
                                public void run() {
                                    Log.d(MainActivity2.this.getString(R.string.log_tag),
                                            "intent to MainActivity2 -> ON_PRESET_APPLY: uniqueProbe.startScan() based on firstSetProbe is called");
                                    doSetParaAfterPreset = true;
                                    DeviceConnActivity.uniqueProbe.startScan();
                                }
                            }.start();

                        }
                    }, 50);
                    firstSetProbe = true;
                } else {
                    Log.d(getString(R.string.log_tag),
                            "BP button ->ON_PRESET_APPLY: call SetParamAfterPreset");
                }
                // Re-read on every preset, defaulting to false, and stored in a static field on
                // Probe before the charge mode is sent.
                Probe.setChargeWhileScanning = prefs.
                        getBoolean("LEL_SYS_SETTING_CHARGE_WHILE_SCANNING", false);
                if (Probe.setChargeWhileScanning) {
                    DeviceConnActivity.uniqueProbe.
                            LelSetParam(0,
                                    CommonId.ParamId.SYS_CHARGE_CONTROL.getValue(),
                                    CommonId.ChargeModeId.CHARGE_IN_SCAN.getValue());
                } else {
                    DeviceConnActivity.uniqueProbe.
                            LelSetParam(0,
                                    CommonId.ParamId.SYS_CHARGE_CONTROL.getValue(),
                                    CommonId.ChargeModeId.NO_CHARGE_IN_SCAN.getValue());
                }
                // Reconnect is enabled (1.0) after every preset, the first included.
                DeviceConnActivity.uniqueProbe.
                        LelSetParam(0,
                                CommonId.ParamId.PARAM_ENABLE_RECONNECT.getValue(), 1.0F);
                break;
            case "ON_COLOR_MAP_CHANGE":
                Log.d(getString(R.string.log_tag), "Reload color map from kernel");

                // C and PW both use the C colour array, and PD uses its own. Any other mode keeps
                // the current array.
                if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_C
                        || DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW) {
                    DeviceConnActivity.uniqueProbe.presentOrPastValueHelper.setCurrColorArray(Probe.EnumMode.MODE_C.getValue());
                } else if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PD) {
                    DeviceConnActivity.uniqueProbe.presentOrPastValueHelper.setCurrColorArray(Probe.EnumMode.MODE_PD.getValue());
                }

                break;
        }
    }

    @Override
    public void onDefineFuncSetError(final Integer id, Float value, final String xlse) {
        // 462: kernel bug report
        if (id == 462) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(getString(R.string.log_tag), "Kernel error: " + xlse);
                    TraceInfo4Debug.printKernelBugMessage(xlse);
                }
            });
        } else {
            // Each known error is logged and toasted on the UI thread with the same string
            // resource.
            switch (xlse) {
                case "ON_GATE_PW_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_pw_gate_err));
                            showToast(getString(R.string.set_pw_gate_err));
                        }
                    });
                    break;
                case "ON_SCANLINEPWMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_pwmode_scanline_err));
                            showToast(getString(R.string.set_pwmode_scanline_err));
                        }
                    });
                    break;
                case "ON_FRAMERATEBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_b_frame_rate_err));
                            showToast(getString(R.string.set_b_frame_rate_err));
                        }
                    });
                    break;
                case "ON_COLORWALLFILTER_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_c_wall_fliter_err));
                            showToast(getString(R.string.set_c_wall_fliter_err));
                        }

                    });
                    break;
                case "ON_CYCLENUMCMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_c_cycle_err));
                            showToast(getString(R.string.set_c_cycle_err));
                        }
                    });
                    break;
                case "ON_FRAMERATECMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_c_frame_rate_err));
                            showToast(getString(R.string.set_c_frame_rate_err));
                        }
                    });
                    break;
                case "ON_COMPOUNDNUMBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_b_compound_err));
                            showToast(getString(R.string.set_b_compound_err));
                        }
                    });
                    break;
                case "ON_CYCLENUMBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_b_cycle_err));
                            showToast(getString(R.string.set_b_cycle_err));
                        }
                    });
                    break;
                case "ON_FREEZETIMER_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_freeze_timer_err));
                            showToast(getString(R.string.set_freeze_timer_err));
                        }
                    });
                    break;
                case "ON_SCANLINESBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_bmode_scanlines_err));
                            showToast(getString(R.string.set_bmode_scanlines_err));
                        }
                    });
                    break;
                default:
                    // Names not listed are only logged, on the calling thread, with the id.
                    Log.d(getString(R.string.log_tag), "onCallback JNI lost event from jni, id= " + id);
                    break;
            }
        }
    }

    @Override
    public void onScanStartedError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), getString(R.string.scan_start_err));
                showToast(getString(R.string.scan_start_err));
            }
        });

    }
}
