package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback,
        Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private View mPanel_seekbar;

    private Button mBtnBP;
    private ImageView mToggleScanPortrait;
    private Button mToggleScan;
    private ImageView imgScreenShot;
    private ImageView imgScreenRecord;

    private LinearLayout seekBarLoopsGroup;
    private SeekBar seekBarLoops;
    private SeekBar seekBarDualScreenR;
    private LinearLayout lytFreeze;
    private PopupWindow popupWindowPortrait;

    private UsImageView mImageView;
    private MImageView imgPWMode;
    private TextView txvMainImageViewLabel;
    private TextView txvSubImageViewLabel;

    private SharedPreferences prefs;
    private LinearLayout ltyModePanel;
    private ScrollView nestedScrollView;

    private LinearLayout lytFreezeLeftPortrait;
    private LinearLayout lytFreezeRightPortrait;
    private ImageView imgIQScan, imgSharePortrait, imgScreenRecordPortrait;
    private ImageView imgIQScanPortrait;
    private LinearLayout lytLiveLeftPortrait;
    private LinearLayout lytLiveRightPortrait;
    private ImageView imgSetBPPortrait;
    private ImageView imgAIMeasurePortrait;
    private ImageView imgFreezeRightSpacePortrait;
    private ImageView imgFull;
    private TextView txvAIMeasure, txvAIMeasure_Space;
    private TextView  txvShare, txvShareSpace;
    private TextView txvConference, txvConferenceSpace;
    private TextView txvVideo, txvVideoSpace;
    private ImageView imgRightExport;
    private ImageView imgBladderCapture;
    private SeekBar mDepthseekbar;
    private SeekBar mDepthseekbar_half;
    private AlertDialog recordVideoPanelAlert;

    private ScreenRecordUtils recordUtils;

    private Bitmap PwBitmapBuffer = null, srcBitmap;
    private Canvas c, canvasPW;
    private int PwBufferIndexNow = 0;
    private int PwBufferIndexMax = 0;
    private Bitmap exportBitmap;
    private Bitmap PwBitmapBuffer_half = null;
    private boolean fullscreenOn = false;

    private Handler mHandler = new Handler();

    private boolean checkEnterPWmode, autoMeasure, autoEnvelope;
    public boolean isRecording;
    private boolean isMultiFrameRecording;
    private int bladderStatus;
    private boolean stopSetBitmap;
    private boolean getConnectionError;
    private boolean dualStatus;
    private boolean mIsNormalDualScreen;
    private boolean clickBodyMark;
    private boolean keepBodyMarkStatus;
    private int currCineIndex;
    private Runnable runnableFreezeRecorder;
    private Rect mSrcRect, mDestRect;

    /**
     * Switches the screen from live scanning to the frozen review state. Any recording in progress
     * is stopped and saved first, then controls are swapped to their freeze versions.
     */
    public void onScanStopped_UI() {
        if (null != popupWindowPortrait) {
            popupWindowPortrait.dismiss();
        }
        if (null != recordVideoPanelAlert && recordVideoPanelAlert.isShowing()) {
            setBtnRecordCancel();
        }
        // A recording that is running or has captured frames is saved on freeze. The pending
        // freeze-recorder callback is removed first so it cannot run after the save.
        if (null != recordUtils && (recordUtils.isRecording || recordUtils.mCapturedCount > 0)) {
            if (null != mHandler) {
                mHandler.removeCallbacks(runnableFreezeRecorder);
            }
            recordUtils.stopRecordAndSave();
            isRecording = isMultiFrameRecording = false;
            imgScreenRecord.setImageResource(R.drawable.record_normal);
            // isRecording was just cleared, so the icon and tag always end up as the make-video
            // button.
            imgScreenRecordPortrait.setImageResource(isRecording ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
            imgScreenRecordPortrait.setTag(!isRecording ? R.drawable.icon_make_video_btn : R.drawable.icon_stop_making_video_icon_btn);
            // Leaves fullscreen through the button's own click handler before the orientation is
            // restored.
            if (fullscreenOn) {
                imgFull.performClick();
            }

            restoreScreenOrientation(false);
        }
        imgBladderCapture.setVisibility(View.GONE);

        if (Probe.mUIFeature.isSplitScreen()) {
            imgRightExport.setVisibility(View.VISIBLE);
        } else {
            // Outside split screen, the right export button shows only in normal dual screen while
            // the right cine slider is visible.
            if (mIsNormalDualScreen && seekBarDualScreenR.getVisibility() == View.VISIBLE) {
                imgRightExport.setVisibility(View.VISIBLE);
            } else {
                imgRightExport.setVisibility(View.GONE);
            }
        }

        mPanel_seekbar.setVisibility(View.GONE);
        imgScreenShot.setVisibility(View.GONE);
        imgScreenRecord.setVisibility(View.GONE);
        mToggleScan.setText(R.string.live);
        mToggleScanPortrait.setImageResource(R.drawable.icon_live_btn);

        // refresh loop data
        int frameIndex = DeviceConnActivity.uniqueProbe.getCineBufferSize() - 1;
        // Index of the newest cine frame, e.g. 100 buffered frames give 99. An empty buffer gives
        // -1.
        seekBarLoops.setMax(frameIndex);
        seekBarDualScreenR.setMax(frameIndex);
        Log.d("LesonoDEBUG", "Raw Export frameIndex:" + frameIndex);

        // When the newest index matches the stored one, the frame is loaded directly here.
        if (currCineIndex != frameIndex) {
            // display freeze image
            currCineIndex = frameIndex;
        } else getCineBitmapBuffer(frameIndex);
        seekBarLoops.setProgress(frameIndex);
        seekBarDualScreenR.setProgress(frameIndex);

        if (bladderStatus == 2 && !getConnectionError) {
            txvMainImageViewLabel.setVisibility(View.VISIBLE);
            txvSubImageViewLabel.setVisibility(View.VISIBLE);
            txvMainImageViewLabel.setText(getString(R.string.bladder_longitudinal));
        } else {
            txvMainImageViewLabel.setVisibility(View.GONE);
            txvSubImageViewLabel.setVisibility(View.GONE);
        }
        stopSetBitmap = true;
        if (!Probe.mUIFeature.isSplitScreen()) {
            // The cine loop slider is offered only for non-split B-type views, never in PW, M or
            // BB mode.
            if ((Probe.getMode() != Probe.EnumMode.MODE_PW) && (Probe.getMode() != Probe.EnumMode.MODE_M) && !isBBmode()) {
                seekBarLoopsGroup.setVisibility(View.VISIBLE);
            } else {
                seekBarLoopsGroup.setVisibility(View.GONE);
            }
        } else {
            seekBarLoopsGroup.setVisibility(View.GONE);
        }
        lytFreeze.setVisibility(View.VISIBLE);

        // Show Video button only outside bladder, split screen, BB, PW and M modes
        if (bladderStatus != 2 && !Probe.mUIFeature.isSplitScreen() && !isBBmode() && !checkEnterPWmode && (Probe.getMode() != Probe.EnumMode.MODE_M)) {
            txvVideo.setVisibility(View.VISIBLE);
            txvVideoSpace.setVisibility(View.VISIBLE);
        } else {
            txvVideo.setVisibility(View.GONE);
            txvVideoSpace.setVisibility(View.GONE);
        }
        ltyModePanel.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.GONE);

        lytFreezeLeftPortrait.setVisibility(View.VISIBLE);
        lytFreezeRightPortrait.setVisibility(View.VISIBLE);
        lytLiveLeftPortrait.setVisibility(View.GONE);
        lytLiveRightPortrait.setVisibility(View.GONE);

        showToast(getString(R.string.scan_stop));

        mDepthseekbar.setVisibility(View.GONE);
        mDepthseekbar_half.setVisibility(View.INVISIBLE);
        hidemultiTGC(false);
        mBtnBP.setVisibility(View.GONE);
        imgSetBPPortrait.setVisibility(View.GONE);

        txvAIMeasure.setVisibility(View.GONE);
        txvAIMeasure_Space.setVisibility(View.GONE);
        imgAIMeasurePortrait.setVisibility(View.GONE);

        // The PW envelope is rebuilt only when PW mode was actually entered. PwBitmapBuffer must
        // be non-null here.
        if (Probe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode) {
            if (autoMeasure) {
                imgPWMode.startPWAutoMeasureVolume();
                mImageView.startMeasurePWDiam();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UISetPWVolumeMeasureData();
                    }
                }, 100);
            }
            // Start of the newest window that fills the whole bitmap, e.g. 1500 buffered columns
            // and a 1000-wide bitmap give 499. It is negative when the buffer is shorter than the
            // bitmap.
            PwBufferIndexMax = DeviceConnActivity.uniqueProbe.LelgetPWbufferSize() - PwBitmapBuffer.getWidth() - 1;
            // A short buffer is read from column 0.
            PwBufferIndexNow = Math.max(PwBufferIndexMax, 0);
            DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, PwBufferIndexNow, autoEnvelope);
            // Drawing runs once, 200 ms later, after the envelope image has been fetched above.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Offset of the data inside the bitmap, clamped to no less than minus half the
                    // width. For example, 600 columns and width 1000 give -401, and 300 columns
                    // give -500 rather than -701.
                    int tmp = Math.max(Math.min(DeviceConnActivity.uniqueProbe.LelgetPWbufferSize() - PwBitmapBuffer.getWidth(), PwBufferIndexMax), (-PwBitmapBuffer.getWidth() / 2));
                    // Positive only when the buffer holds more than one bitmap width, so the
                    // fetched image fills the view.
                    if (PwBufferIndexNow > 0) {
                        Log.d(getString(R.string.log_tag) + " PW PwBitmapBuffer width", PwBitmapBuffer.getWidth() + ", PwBufferIndexNow:" + PwBufferIndexNow);
                        SetPWImage(PwBitmapBuffer);
                        canvasPW = new Canvas(PwBitmapBuffer);
                        drawTimeInfo(PwBufferIndexNow, canvasPW, PwBitmapBuffer);
                    } else {
                        // tmp is never positive in this branch, so realWidth lies between half and
                        // all of the width. For example, width 1000 and tmp -401 give 599.
                        int realWidth = PwBitmapBuffer.getWidth() - Math.abs(tmp);
                        Log.d(getString(R.string.log_tag) + " UIStatusChanged null", "PwBitmapBuffer.getWidth():" + PwBitmapBuffer.getWidth() + ",w:" + realWidth);

                        // A new ARGB_8888 bitmap starts fully transparent, so the columns left of
                        // the shifted data stay blank.
                        exportBitmap = Bitmap.createBitmap(PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                        srcBitmap = Bitmap.createBitmap(PwBitmapBuffer, 0, 0, realWidth, PwBitmapBuffer.getHeight());
                        mSrcRect = new Rect(0, 0, PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight());
                        // Draws the filled columns shifted right by |tmp|. Anything past the
                        // bitmap edge is clipped.
                        mDestRect = new Rect(Math.abs(tmp), 0, PwBitmapBuffer.getWidth() + Math.abs(tmp), PwBitmapBuffer.getHeight());
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setAntiAlias(true);
                        p.setFilterBitmap(true);
                        p.setDither(true);
                        c = new Canvas(exportBitmap);
                        c.drawBitmap(srcBitmap, mSrcRect, mDestRect, p);

                        Log.d(getString(R.string.log_tag) + " UIStatusChanged null", "srcBitmap.getWidth():" + srcBitmap.getWidth() + ",exportBitmap.getWidth():" + exportBitmap.getWidth() +
                                ",imgPWMode:" + imgPWMode.getWidth() + ", tmp:" + tmp);

                        SetPWImage(exportBitmap);
                        canvasPW = new Canvas(exportBitmap);
                        // The time axis gets the negative offset so its labels line up with the
                        // shifted data.
                        drawTimeInfo(tmp, canvasPW, exportBitmap);
                    }
                    // The half-size PW buffer is released once the full-size image is shown.
                    if (PwBitmapBuffer_half != null) {
                        PwBitmapBuffer_half.recycle();
                        PwBitmapBuffer_half = null;
                    }
                }
            }, 200);
        }

        if (Probe.getMode() == Probe.EnumMode.MODE_B) {
            if (Probe.mUIFeature.isFatMeasureAI()) {
                displayAIMeasure();
            }
            // Fat measurement is offered in any B view, but IMT, EF and IVC measurement only
            // outside dual view. With both enabled, displayAIMeasure runs twice.
            if (!dualStatus && (Probe.mUIFeature.isIMTMeasureAI() || Probe.mUIFeature.isEFMeasureAI() || Probe.mUIFeature.isIVCMeasureAI())) {
                displayAIMeasure();
            }
        }

        clickBodyMark = true;
        if (keepBodyMarkStatus) {
            displayBodyMarkFrame();
        }

        imgIQScan.setVisibility(View.GONE);
        imgIQScanPortrait.setVisibility(View.GONE);
        // Without the share setting, a spacer takes the portrait share button's place so the
        // freeze bar keeps its layout.
        if (prefs.getBoolean("SETTINGS_FREEZE_SHARE", Boolean.FALSE)) {
            txvShare.setVisibility(View.VISIBLE);
            txvShareSpace.setVisibility(View.VISIBLE);
            imgSharePortrait.setVisibility(View.VISIBLE);
            imgFreezeRightSpacePortrait.setVisibility(View.GONE);
        } else {
            txvShare.setVisibility(View.GONE);
            txvShareSpace.setVisibility(View.GONE);
            imgSharePortrait.setVisibility(View.GONE);
            imgFreezeRightSpacePortrait.setVisibility(View.VISIBLE);
        }

        if (prefs.getBoolean("SETTINGS_FREEZE_CONFERENCE", Boolean.FALSE)) {
            txvConference.setVisibility(View.VISIBLE);
            txvConferenceSpace.setVisibility(View.VISIBLE);
        } else {
            txvConference.setVisibility(View.GONE);
            txvConferenceSpace.setVisibility(View.GONE);
        }
    }

}
