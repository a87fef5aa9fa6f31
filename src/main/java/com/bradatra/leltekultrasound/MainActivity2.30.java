package com.bradatra.leltekultrasound;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private Boolean exportCineRawOn = false;
    private Button btnLabStart, btnLabStop;
    private boolean labStartStatus;
    private Handler mHandler = new Handler();
    private Runnable mLabTest;
    private TextView txvLabSecond, txvLabFPS, txvLabErrTolFrame, txvLabErrRate, txvLabAvgTime;

    private LinearLayout lytLabTest;

    private FrameLayout capturedArea;
    private String frameRate;
    private ImageView imgMeasureInfoPortrait;
    private ImageView imgVideoPortrait;
    private LinearLayout lytInfoPortrait;
    private SeekBar seekBarLoops;
    private LinearLayout seekBarLoopsGroup;
    private ImageView seekBarLoopsLeft;
    private String createFolderTime;
    Handler handler;
    Runnable updatesb;

    /**
     * Builds the lab panel on first show without checking the mode. Later shows reveal it only in
     * B mode with JPEG B-mode encoding. Probe.setLabTest runs on every path except hiding a panel
     * that was never built.
     */
    private void showLabTest(boolean onOff) {
        if (onOff) {
            if (lytLabTest == null) {
                initLabTestView();
            } else {
                if (Probe.getMode() == Probe.EnumMode.MODE_B && DeviceConnActivity.uniqueProbe.getJpegEncodeBmode())
                    lytLabTest.setVisibility(View.VISIBLE);
            }
        } else {
            if (lytLabTest == null)
                return;

            // Stops a running test through the stop button so the flag, button colours and pending
            // refresh reset the same way as a manual stop.
            if (DeviceConnActivity.uniqueProbe.getLabStart())
                btnLabStop.performClick();

            if (lytLabTest != null)
                lytLabTest.setVisibility(View.GONE);
        }
        Probe.setLabTest(onOff);
    }

    /**
     * The panel is half the screen in each direction, offset by a quarter so it sits centred. For
     * example, 1080x1920 gives 540x960 at (270, 480).
     */
    private void initLabTestView() {
        int h, w;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        h = dm.heightPixels;
        w = dm.widthPixels;
        View parentView = getLayoutInflater().inflate(R.layout.lab_set, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w / 2, h / 2);
        parentView.setX(w / 4);
        parentView.setY(h / 4);
        addContentView(parentView, params);
        lytLabTest = findViewById(R.id.lytLabTest);
        txvLabSecond = findViewById(R.id.txvLabSecond);
        txvLabFPS = findViewById(R.id.txvLabFPS);
        txvLabErrTolFrame = findViewById(R.id.txvLabErrTolFrame);
        txvLabErrRate = findViewById(R.id.txvLabErrRate);
        txvLabAvgTime = findViewById(R.id.txvLabAvgTime);

        btnLabStart = findViewById(R.id.btnLabStart);
        btnLabStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.setLabStart(true);
                labStartStatus = true;
                btnLabStart.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                btnLabStop.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
                // Refreshes the lab statistics every two seconds while the test runs
                mLabTest = new Runnable() {
                    @Override
                    public void run() {
                        // Once stop clears this flag, a run already in progress does not
                        // reschedule itself.
                        if (labStartStatus) {
                            // Lab data is comma separated: fields 0 and 1 are integer frame
                            // counts, field 2 is elapsed seconds, and field 3 is shown as is.
                            // Parsing goes from field 2 down to field 0, so a bad number leaves
                            // the fields not yet parsed at zero.
                            String[] arr = DeviceConnActivity.uniqueProbe.getLabData().split(",");
                            float showVideoMStime = 0;
                            long longVideoMStime = 0;
                            int err_total = 0, err = 0;
                            try {
                                showVideoMStime = Float.parseFloat(arr[2]);
                                err_total = Integer.parseInt(arr[1]);
                                err = Integer.parseInt(arr[0]);
                            } catch (NumberFormatException e) {
                                err = 0;
                            }
                            // Seconds become milliseconds and are split into parts. For example,
                            // 3725.5 s is 3725500 ms, which shows as 1 h, 2 min, 5 s and 500 ms.
                            // Hours wrap at 24.
                            longVideoMStime = (long) ((showVideoMStime * 1000) / 1);
                            long millisecond = longVideoMStime % 1000;
                            long second = (longVideoMStime / 1000) % 60;
                            long minute = (longVideoMStime / 60000) % 60;
                            long hour = (longVideoMStime / 3600000) % 24;
                            txvLabSecond.setText("Second: " + hour + "\u6642" + minute + "\u5206" + second + "\u79d2" + millisecond + "\u6beb\u79d2");
                            txvLabFPS.setText("FPS: " + Probe.getFPS() + "Hz");
                            txvLabErrTolFrame.setText("Err/Tot(Frames): " + arr[1] + "/" + arr[0]);
                            txvLabErrRate.setText("Err Rate: " + percnet(err_total, err));
                            txvLabAvgTime.setText("Frame Avg.time: " + arr[3]);
                            // Re-posts itself every 2000 ms. The stop handler cancels the pending
                            // post with removeCallbacks.
                            mHandler.postDelayed(mLabTest, 2000);
                        }
                    }
                };
                // The first refresh runs at once instead of after the first 2 s delay.
                mHandler.post(mLabTest);
            }
        });

        btnLabStop = findViewById(R.id.btnLabStop);
        btnLabStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.setLabStart(false);
                labStartStatus = false;
                btnLabStop.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                btnLabStart.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
                if (mHandler != null)
                    mHandler.removeCallbacks(mLabTest);
            }
        });
    }

    private int tag_x, tag_y;
    private TextView mTxvVideoTag;
    private Rect thumbRect;
    private LinearLayout mFrmVideoMaking;

    public Button mBtnVideoCancel, mBtnVideoConfirm;

    /**
     * Hiding only swaps the icon. The cancel and confirm handlers remove the dialog and null
     * mFrmVideoMaking, so the next show builds it again.
     */
    private void showMakeVideo(boolean onOff) {
        if (onOff) {
            if (mFrmVideoMaking == null) {
                initMakeVideoView();
            } else {
                mFrmVideoMaking.setVisibility(View.VISIBLE);
            }
            imgVideoPortrait.setImageResource(R.drawable.icon_make_video_btn_press);
        } else {
            if (mFrmVideoMaking == null) {
                return;
            } else {
                imgVideoPortrait.setImageResource(R.drawable.icon_make_video_btn);
            }
        }
    }

    private void initMakeVideoView() {
        mTxvVideoTag.setVisibility(View.VISIBLE);
        // With attachToRoot true, inflate returns capturedArea itself, so the later removeView
        // calls on parentView detach the dialog from capturedArea.
        View parentView = getLayoutInflater().inflate(R.layout.video_frame, capturedArea, true);
        mFrmVideoMaking = parentView.findViewById(R.id.make_video_dialog);
        mFrmVideoMaking.getLayoutParams().width = capturedArea.getWidth() / 2;
        mFrmVideoMaking.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mFrmVideoMaking.requestLayout();

        // Duration is frames divided by frame rate, so 60 frames at "30" gives 2.0 s. frameRate
        // must hold a number, or Float.valueOf throws.
        videoSeconds = videoFrames / Float.valueOf(frameRate);
        // English symbols keep '.' as the decimal separator, which Double.parseDouble below
        // requires.
        DecimalFormat decimalFormat = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

        thumbRect = seekBarLoops.getThumb().getBounds();
        // Lines the tag up with the thumb's left edge: the group's x, plus the left icon's width,
        // plus the thumb's left bound.
        tag_x = (int) (seekBarLoopsGroup.getX()) + (seekBarLoopsLeft.getWidth()) + thumbRect.left;

        mTxvVideoTag.setText(Double.parseDouble(decimalFormat.format(videoSeconds)) + " " + getString(R.string.make_video_unit));

        // Position the duration tag above the seek bar once it has been measured
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tag's measured height is only known after layout, hence the 50 ms delay. The
                // tag is raised a further half of the thumb's bottom bound.
                tag_y = (int) (seekBarLoopsGroup.getY()) - mTxvVideoTag.getMeasuredHeight() - (int) (thumbRect.bottom * 0.5f);
                mTxvVideoTag.setX(tag_x);
                mTxvVideoTag.setY(tag_y);
            }
        }, 50);

        mBtnVideoCancel = parentView.findViewById(R.id.video_cancel);
        mBtnVideoConfirm = parentView.findViewById(R.id.video_confirm);

        mBtnVideoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only PW and M modes hide the loop seek bar on cancel.
                if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
                    seekBarLoopsGroup.setVisibility(View.GONE);
                } else if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                    seekBarLoopsGroup.setVisibility(View.GONE);
                }
                showMakeVideo(false);
                ((ViewGroup) parentView).removeView(mFrmVideoMaking);
                mFrmVideoMaking = null;
                mTxvVideoTag.setVisibility(View.GONE);
            }
        });

        mBtnVideoConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A millisecond timestamp for the export folder is made only when raw cine export
                // is on.
                if (exportCineRawOn) {
                    Date c = Calendar.getInstance().getTime();
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
                    createFolderTime = df.format(c);
                }
                mTxvVideoTag.setVisibility(View.GONE);
                DualFreezeUIStatus(false, -1);
                showMakeVideo(false);
                ((ViewGroup) parentView).removeView(mFrmVideoMaking);
                mFrmVideoMaking = null;
                fixedScreenOrientation();
                // If the buffer holds no more than minFrames, playback starts at frame 0.
                // Otherwise it starts videoFrames before the end: a buffer of 200 with 60 frames
                // starts at 140.
                if (DeviceConnActivity.uniqueProbe.getCineBufferSize() <= minFrames) {
                    videoIndex = 0;
                } else {
                    videoIndex = DeviceConnActivity.uniqueProbe.getCineBufferSize() - videoFrames;
                }
                // Counters are reset before the loading panel shows and updatesb starts.
                count = 0;
                frameNum = 0;
                showPanel_VideoLoading(true);
                clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                handler.postDelayed(updatesb, 50);
            }
        });


    }

    private LinearLayout lytOBSummaryTable, lytOBSummaryTableContent;

    /**
     * Built lazily, and the preset is applied only on that first build. Landscape uses two thirds
     * of the width, centred, with no bottom margin. Portrait matches the info panel's width and
     * sits above it. For example, 1200 px in landscape gives width 800 and left 200.
     */
    private void showOBSummaryTable(boolean onOff) {
        if (onOff) {
            if (lytOBSummaryTable == null) {
                initOBSummaryTable();
                initOBSetting(preset_partid);
            }
            lytOBSummaryTable.setVisibility(View.VISIBLE);
            int left, bottom, width;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = capturedArea.getWidth() * 2 / 3;
                bottom = 0;
                left = (capturedArea.getWidth() - width) / 2;
            } else {
                width = lytInfoPortrait.getWidth();
                bottom = lytInfoPortrait.getHeight();
                left = (capturedArea.getWidth() - width) / 2;
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lytOBSummaryTableContent.getLayoutParams();

            layoutParams.width = width;
            layoutParams.bottomMargin = bottom;
            layoutParams.leftMargin = left;
            lytOBSummaryTableContent.setLayoutParams(layoutParams);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn_press);
        } else {
            if (lytOBSummaryTable == null)
                return;
            lytOBSummaryTable.setVisibility(View.GONE);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
        }
    }

    private int videoIndex, count;
    private int videoFrames, frameNum;
    private double videoSeconds;
    private int minFrames = 0;
    private int preset_partid;
}
