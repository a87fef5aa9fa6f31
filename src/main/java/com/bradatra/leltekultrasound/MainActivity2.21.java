package com.bradatra.leltekultrasound;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.model.Burning;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * Screen that receives probe callbacks (scan, info, USB), drives the depth and cine seek bars, and
 * starts AI inference on frozen cine frames. Several callbacks arrive off the UI thread and post
 * their UI work with runOnUiThread.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback,
        Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    public static boolean isBreakProbeWiFiConnectforSendDICOM;
    private boolean switchDualProbeType;
    private boolean b_eng_open;
    private boolean isEndExam;
    private boolean doSetParaAfterPreset;

    private int frameCountAfterPreset;
    private View mPanel_seekbar;
    private SeekBar mDepthseekbar;
    private SeekBar mDepthseekbar_half;
    private int depProgress = 0;

    private TextView txvXdc;
    private TextView txvXDepth;
    private TextView txvEndExam;

    private UsImageView mImageView;
    private MImageView imgPWMode;
    private Probe.EnumMode scanMode;

    private UsImageView usBladderImage1;
    private Bitmap captureBladderImage1;
    private Bitmap captureBladderImage2;
    private LinearLayout mFrmVideoMaking;
    private TextView mTxvVideoTag;
    private ImageView seekBarLoopsLeft;
    private SeekBar seekBarLoops;
    private LinearLayout seekBarLoopsGroup;
    private SeekBar seekBarDualScreenL;
    private SeekBar seekBarDualScreenR;
    private String frameRate;
    private int videoFrames;
    private double videoSeconds;
    private Rect thumbRect;
    private int tag_x;
    private int tag_y;

    private boolean switchReconnection;
    private boolean wouldReconnection;
    private boolean modeRecovery;
    public boolean scanOnUI;
    private boolean switchChangeChannel;
    private float enableViewExtension;
    String tag;

    private boolean notifyImageWidthChanged;

    /**
     * AI
     */
    private boolean AI_MSK_status;
    private boolean EXE_AI_MSK_R;
    private boolean AI_IMT_status;
    private boolean AI_EF_status;
    private boolean AI_IVC_status;

    private Bitmap CineBitmapBuffer = null;

    /**
     * Binds the probe name and both depth bars to the probe's depth list, then installs the
     * cine-loop and dual-screen listeners. It ends by calling onScanStarted_UI, so it is re-run
     * after a probe reload.
     */
    private void initLelUI() {
        String strProbeName = Probe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME.getValue(), 0)[0];
        txvXdc.setText(strProbeName);

        mDepthseekbar = (SeekBar) findViewById(R.id.depth_seekBar);
        // The max is length - 1, so every progress value is a valid index into getAllDepth(). If
        // the current depth is not in the list, indexOf gives -1 for the initial progress.
        mDepthseekbar.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar.setProgress(Arrays.asList(DeviceConnActivity.uniqueProbe.getAllDepth()).indexOf(Probe.getDepth()));
        txvXDepth.setText(getDepthDisplayValue(Probe.getDepth().floatValue()) + " " + getString(R.string.cm));
        mDepthseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The two depth bars mirror each other. The fromUser guard stops the mirrored
                // setProgress from echoing back, because a call from code reports fromUser as
                // false.
                if (fromUser) {
                    depProgress = progress;
                    mDepthseekbar_half.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPanel_seekbar.getVisibility() == View.VISIBLE) {
                    mPanel_seekbar.setVisibility(View.GONE);
                }

                // depProgress is shared by both bars. The depth applied is whichever bar the user
                // moved last.
                mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]);
                updateLeftHandSideButtonsUI();

                // A depth change alters the image width once the view extension is on, so the
                // width listeners are told to refresh.
                if (enableViewExtension >= 1) {
                    notifyImageWidthChanged = true;
                }

                txvXDepth.setText(getDepthDisplayValue(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress].floatValue()) + " " + getString(R.string.cm));
            }
        });

        mDepthseekbar_half = (SeekBar) findViewById(R.id.depth_seekBar2);
        mDepthseekbar_half.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar_half.setProgress(Arrays.asList(DeviceConnActivity.uniqueProbe.getAllDepth()).indexOf(Probe.getDepth()));

        mDepthseekbar_half.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    depProgress = progress;
                    mDepthseekbar.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPanel_seekbar.getVisibility() == View.VISIBLE) {
                    mPanel_seekbar.setVisibility(View.GONE);
                }

                mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]);
                updateLeftHandSideButtonsUI();

                if (enableViewExtension >= 1) {
                    notifyImageWidthChanged = true;
                }

                txvXDepth.setText(getDepthDisplayValue(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress].floatValue()) + " " + getString(R.string.cm));
            }
        });

        seekBarLoops.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The frame is redrawn on every progress change, user-driven or not. The video tag
                // below is repositioned only when the video-making frame exists.
                getCineBitmapBuffer(progress);

                Log.d("LesonoDEBUG", "01 Raw Export progress:" + progress);
                if (mFrmVideoMaking != null) {
                    // The clip runs from the thumb to the last frame. For example, max 99 and
                    // progress 20 give 80 frames, and at a frameRate of "20" that is 4.0 seconds.
                    // frameRate must hold a numeric string.
                    videoFrames = seekBarLoops.getMax() + 1 - progress;
                    videoSeconds = videoFrames / Float.valueOf(frameRate);
                    // Locale.ENGLISH keeps '.' as the decimal separator so that Double.parseDouble
                    // can read the formatted value back. The double then prints without trailing
                    // zeros, for example "4.0".
                    DecimalFormat df = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    thumbRect = seekBar.getThumb().getBounds();

                    // Places the duration tag above the thumb. x is the group origin plus the left
                    // icon width plus the thumb offset. y is the tag height plus half the thumb
                    // height above the group.
                    tag_x = (int) seekBarLoopsGroup.getX() + seekBarLoopsLeft.getWidth() + thumbRect.left;
                    mTxvVideoTag.setText(Double.parseDouble(df.format(videoSeconds)) + " " + getString(R.string.make_video_unit));
                    tag_y = (int) seekBarLoopsGroup.getY() - mTxvVideoTag.getMeasuredHeight() - (int) (0.5f * thumbRect.bottom);
                    mTxvVideoTag.setX(tag_x);
                    mTxvVideoTag.setY(tag_y);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mFrmVideoMaking != null)
                    mFrmVideoMaking.setVisibility(View.INVISIBLE);

                // Annotations from an earlier AI result are cleared once scrubbing starts, so they
                // do not sit over a different frame.
                if (AI_MSK_status || AI_IMT_status) {
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mFrmVideoMaking != null)
                    mFrmVideoMaking.setVisibility(View.VISIBLE);

                // AI MSK image inference
                if (AI_MSK_status) {
                    // The AI flags are one-shot: each one is cleared before its inference starts,
                    // so the next release of the bar does not run it again.
                    Probe.LelGetCinebufferImage(seekBarLoops.getProgress(), CineBitmapBuffer, false);
                    AI_MSK_status = false;
                    EXE_AI_MSK_R = true;
                    clickAIInference_Fat(CineBitmapBuffer);
                }
                // AI IMT image inference
                if (AI_IMT_status) {
                    Probe.LelGetCinebufferImage(seekBarLoops.getProgress(), CineBitmapBuffer, false);
                    AI_IMT_status = false;
                    clickAIInference_IMT(CineBitmapBuffer);
                }
            }
        });


        // The right dual-screen bar fills CineBitmapBuffer, and the left bar fills
        // captureBladderImage1. EF and IVC inference always takes both images, left first.
        seekBarDualScreenR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getCineBitmapBuffer(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (AI_MSK_status)
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                if (AI_EF_status) {
                    // Stops both cardiac overlays on this view before scrubbing, because their
                    // results belong to the frame being left.
                    DualFreezeUIStatus(false, -1);
                    mImageView.stopCardiac(31);
                    mImageView.stopCardiac(30);
                }

                if (AI_IMT_status) {
                    mImageView.stopIMTLine();
                }

                if (AI_IVC_status) {
                    mImageView.stopIVC();
                    usBladderImage1.startTrackingIVCIndexSeekbar(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // AI MSK image inference
                if (AI_MSK_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenR.getProgress(), CineBitmapBuffer, false);
                    AI_MSK_status = false;
                    EXE_AI_MSK_R = true;
                    clickAIInference_Fat(CineBitmapBuffer);
                }
                // AI EF image inference
                if (AI_EF_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenR.getProgress(), CineBitmapBuffer, false);
                    AI_EF_status = false;
                    // "EFS" is sent when the right image was re-picked, and "EFD" when the left
                    // one was re-picked.
                    clickAIInference_EF("EFS", captureBladderImage1, CineBitmapBuffer);
                }

                // AI IVC image inference
                if (AI_IVC_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenR.getProgress(), CineBitmapBuffer, false);
                    usBladderImage1.startTrackingIVCIndexSeekbar(false);
                    AI_IVC_status = false;
                    clickAIInference_IVC("IVCS", captureBladderImage1, CineBitmapBuffer);
                }
            }
        });

        seekBarDualScreenL.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int CineWidth = Probe.LelGetCineWidth(progress);
                int BufferH = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();

                // A width of 0 or less means no cine frame is available, so nothing is drawn.
                if (CineWidth <= 0)
                    return;

                // The bitmap is reused across frames and is recreated only when the cine width or
                // the zoomed buffer height changes.
                if (captureBladderImage1 != null && captureBladderImage1.getWidth() != CineWidth) {
                    captureBladderImage1 = null;
                }
                if (captureBladderImage1 != null && captureBladderImage1.getHeight() != BufferH) {
                    captureBladderImage1 = null;
                }
                if (captureBladderImage1 == null) {
                    captureBladderImage1 = Bitmap.createBitmap(CineWidth, BufferH, Bitmap.Config.ARGB_8888);
                }

                Probe.LelGetCinebufferImage(progress, captureBladderImage1, false);
                usBladderImage1.setImageBitmap(captureBladderImage1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (AI_EF_status) {
                    DualFreezeUIStatus(false, -1);
                    usBladderImage1.stopCardiac(29);
                    usBladderImage1.stopCardiac(28);
                }
                if (AI_IVC_status) {
                    usBladderImage1.stopIVC();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // AI EF image inference
                if (AI_EF_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenL.getProgress(), captureBladderImage1, false);
                    AI_EF_status = false;
                    clickAIInference_EF("EFD", captureBladderImage1, CineBitmapBuffer);
                }
                // AI IVC image inference
                if (AI_IVC_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenL.getProgress(), captureBladderImage1, false);
                    AI_IVC_status = false;
                    clickAIInference_IVC("IVCD", captureBladderImage1, CineBitmapBuffer);
                }
            }
        });

        onScanStarted_UI();
    }

    /**
     * Renders one cine frame into the shared CineBitmapBuffer and shows it on the main image view.
     */
    private void getCineBitmapBuffer(int progress) {
        int CineWidth = Probe.LelGetCineWidth(progress);
        int BufferH = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();

        if (CineWidth <= 0)
            return;

        if (CineBitmapBuffer != null && CineBitmapBuffer.getWidth() != CineWidth) {
            CineBitmapBuffer = null;
        }
        if (CineBitmapBuffer != null && CineBitmapBuffer.getHeight() != BufferH) {
            CineBitmapBuffer = null;
        }
        if (CineBitmapBuffer == null) {
            CineBitmapBuffer = Bitmap.createBitmap(CineWidth, BufferH, Bitmap.Config.ARGB_8888);
        }

        Probe.LelGetCinebufferImage(progress, CineBitmapBuffer, false);

        mImageView.setImageBitmap(CineBitmapBuffer);

        // captureBladderImage2 only follows the buffer once it has been set. It then refers to the
        // same bitmap object, so later frames overwrite it.
        if (captureBladderImage2 != null)
            captureBladderImage2 = CineBitmapBuffer;

        Log.d("LesonoDEBUG", "00 Raw Export progress:" + progress);
    }

    /**
     * M mode shows only the half-height depth bar, and PW shows none. Other modes show the full
     * bar unless split-screen or BB mode is active.
     */
    private void updateDepthseekbar() {
        if (scanMode == Probe.EnumMode.MODE_M) {
            mDepthseekbar.setVisibility(View.GONE);
            mDepthseekbar_half.setVisibility(View.VISIBLE);
        } else if (scanMode == Probe.EnumMode.MODE_PW) {
            mDepthseekbar.setVisibility(View.GONE);
            mDepthseekbar_half.setVisibility(View.GONE);
        } else {
            if(!Probe.mUIFeature.isSplitScreen() && !isBBmode())
                depthSeekBarVisible();

            mDepthseekbar_half.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectionStateChange(int state) {

        // Both states end the exam and leave the screen. 3200 also asks the next connection to
        // reuse the same SSID. The two checks are independent.
        if (state == -1) {
            isEndExam = true;
            onBackPressed();
        }
        if (state == 3200) {
            Probe.reConnectSameSSID = true;
            isEndExam = true;
            onBackPressed();
        }
    }

    @Override
    public void onModeSwitchingError() {
        setProgressDlgVisibility(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.mode_sw_err));

                showToast(getString(R.string.mode_sw_err));
            }
        });
    }

    @Override
    public void onConnectionError() {
        Log.d(getString(R.string.log_tag), "onConnectionError");
        // Errors are ignored while the Wi-Fi link is deliberately broken for DICOM sending, or
        // while the channel is being changed.
        if (!isBreakProbeWiFiConnectforSendDICOM && !switchChangeChannel) {
            Log.d(getString(R.string.log_tag), "onConnectionError: 2131952769");
            Log.d(getString(R.string.log_tag), "onConnectionError switchReconnection:" + switchReconnection);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check and the set run on the UI thread, so repeated errors start at most
                    // one reconnection until switchReconnection is cleared again.
                    if (!switchReconnection) {
                        switchReconnection = true;
                        modeRecovery = true;
                        if (Burning.startBurning) {
                            tag = tag + "---Disconnection End---";
                            BurningTest(false);
                        }
                        // Reconnection starts immediately only while scanning is on the UI and
                        // loop mode is off. When not scanning, it is only recorded in
                        // wouldReconnection.
                        if (scanOnUI) {
                            if (!Probe.loopModeOn) {
                                setProgressDlgVisibility(true);
                                if (b_eng_open) {
                                    txvEndExam.setTextColor(Color.parseColor("#ff8000"));
                                }
                                Probe.reConnectKernel(modeRecovery);
                            }
                        } else {
                            wouldReconnection = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onScanStarted() {
        Log.d(getString(R.string.log_tag), "onScanStarted");
        // After a preset is applied, setup waits for frameCountAfterPreset to reach zero in
        // onNewFrameReady instead of running here.
        if (doSetParaAfterPreset) {
            Log.d(getString(R.string.log_tag), "intent to MainActivity2 -> ON_PRESET_APPLY -> onScanStarted: call SetParamAfterPreset");
        } else {
            // The image view is created off the UI thread, and only once.
            new Thread() {
                @Override
                public void run() {
                    if (mImageView == null) {
                        init_UsImageView();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onNewFrameReady() {
        if (mImageView != null) {
            ShowUltraSoundImage_V();
        }

        // The counter reaches zero only once per reset, so the post-preset work runs once. After
        // that the value keeps going negative.
        frameCountAfterPreset--;
        if (frameCountAfterPreset == 0) {
            if (switchDualProbeType) {
                switchDualProbeType = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If loading the probe properties fails, the error is only printed and the
                        // views and depth bars are still re-initialised.
                        try {
                            Probe.loadProbeProperties_V();
                            Probe.setProbe();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        mImageView.resetInitLocalParasFromProbe();
                        usBladderImage1.resetInitLocalParasFromProbe();
                        initLelUI();
                    }
                });
            }
            // This runs on the callback thread, so it can run before the posted probe reload above
            // has finished.
            SetParamAfterPreset();
        }
    }

    @Override
    public void onNewPWmodeReady() {
        if (imgPWMode != null) {
            ShowPWImage();
        }
    }


}
