package com.bradatra.leltekultrasound;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.viewer.model.Probe;

public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener,
        Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback,
        UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback, GestureParamCallback {

    private View mRecordVideoModePanel;
    private LinearLayout lytRecordVideoModeDlg;

    // Text View for showing the countdown
    private TextView txvScreenRecordCntDown;
    private ScreenRecordUtils recordUtils;
    private TextView txvRecordVideoModeTitle;

    private Button btnRecordCancel;
    private Button btnRecordMP4;


    private Button btnRecordDCM;

    // flags
    public boolean isRecording;
    private int countDown;

    // handles the screen-record countdown
    private Handler mHandler = new Handler();

    private int videoCntDown = 4;
    private boolean isMultiFrameRecording;
    private int multiFrameTotalRecordMaxNum = 0;
    private int multiFrameCurrRecordNum = 0;
    /**
     * Records the last format chosen: 0 means none yet, 1 is DICOM multi-frame and 2 is MP4.
     */
    private int lastScreenRecordSelected;

    private UsImageView mImageView;
    private UsImageView usBladderImage1;
    private ImageView imgScreenRecord, imgScreenRecordPortrait;
    private int nDICOMRecordSettingCurrLevel;

    // Runnable
    private Runnable countDownRecording;
    private Runnable mVideoAnimate;



    /**
     * initial the screen-record pop-up window dialog
     */
    private void initRecordVideoModeDialog() {
        mRecordVideoModePanel = getLayoutInflater().inflate(R.layout.dialog_record_video_type, null);
        lytRecordVideoModeDlg = (LinearLayout) mRecordVideoModePanel.findViewById(R.id.record_video_mode_dialog);
        txvRecordVideoModeTitle = (TextView) mRecordVideoModePanel.findViewById(R.id.record_video_mode_title);
        btnRecordDCM = (Button) mRecordVideoModePanel.findViewById(R.id.btn_record_DCM);
        btnRecordDCM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching from MP4 to DICOM releases the media projection held by the recorder.
                // Choosing DICOM again, or choosing for the first time, keeps it.
                if (lastScreenRecordSelected != 0 && lastScreenRecordSelected != 1) {
                    if (recordUtils != null) {
                        recordUtils.releaseMediaProjection();
                    }
                }


                mImageView.startBoundaryMarker();
                usBladderImage1.startBoundaryMarker();

                lastScreenRecordSelected = 1;
                showRecordVideoModeDialog(false);
                ((ViewGroup) mRecordVideoModePanel).removeView(lytRecordVideoModeDlg);
                lytRecordVideoModeDlg = null;

                // Multi-frame Capture setting level for DICOM
                if (!PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec").isEmpty())
                    nDICOMRecordSettingCurrLevel = Integer.parseInt(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));

                Probe uniqueProbe = DeviceConnActivity.uniqueProbe;
                // Doppler and colour modes use the colour frame rate, all other modes the B-mode
                // rate. For example, a 5 second level at 20 fps gives a limit of 100 frames. A
                // fractional rate is truncated by the int cast.
                if (Probe.getMode() == Probe.EnumMode.MODE_PW || Probe.getMode() == Probe.EnumMode.MODE_C || Probe.getMode() == Probe.EnumMode.MODE_PD) {
                    multiFrameTotalRecordMaxNum = nDICOMRecordSettingCurrLevel * (int) Probe.getFrameRateCmode();
                } else {
                    multiFrameTotalRecordMaxNum = nDICOMRecordSettingCurrLevel * (int) Probe.getFrameRateBmode();
                }

                // The frame counter must restart at 0 for every new capture.
                multiFrameCurrRecordNum = 0;

                runImgScreenRecord4MultiFrame(v);
            }
        });

        btnRecordMP4 = (Button) mRecordVideoModePanel.findViewById(R.id.btn_record_MP4);
        btnRecordMP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching from DICOM to MP4 releases the projection. Repeating MP4 reuses it.
                if (lastScreenRecordSelected != 0 && lastScreenRecordSelected != 2) {
                    if (recordUtils != null) {
                        recordUtils.releaseMediaProjection();
                    }
                }
                lastScreenRecordSelected = 2;

                showRecordVideoModeDialog(false);
                ((ViewGroup) mRecordVideoModePanel).removeView(lytRecordVideoModeDlg);
                lytRecordVideoModeDlg = null;

                runImgScreenRecordFunc(v);


            }
        });

        btnRecordCancel = (Button) mRecordVideoModePanel.findViewById(R.id.btn_record_Cancel);
        btnRecordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setBtnRecordCancel();

            }

        });
    }

    /**
     * The tag mirrors the drawable so the button's current icon can be read back.
     */
    private void setBtnRecordCancel() {
        imgScreenRecordPortrait.setImageResource(R.drawable.icon_make_video_btn);
        imgScreenRecordPortrait.setTag(R.drawable.icon_make_video_btn);

        showRecordVideoModeDialog(false);
        ((ViewGroup) mRecordVideoModePanel).removeView(lytRecordVideoModeDlg);
        lytRecordVideoModeDlg = null;
    }


    private void runImgScreenRecordFunc(View view) {
        // Count down for 3 seconds before recording.
        imgScreenRecord.setClickable(false);
        imgScreenRecordPortrait.setClickable(false);

        initRecordUtils(view);
        // The output size must be set before recording starts.
        recordUtils.setWidthAndHeight(1920, 1080);
        videoCntDown = 11;
        countDown = 3;

        setProgressDlgVisibility(true);

        // If the recorder is already running, this call stops it instead of starting a new
        // countdown.
        if (!recordUtils.isRecording) {
            isRecording = true;
            fixedScreenOrientation();                       // lock the screen orientation
            txvScreenRecordCntDown.setVisibility(View.VISIBLE);
            txvScreenRecordCntDown.setText(" ");

            countDownRecording = new Runnable() {
                @Override
                public void run() {
                    // With countDown at 3, the runs at 200, 900 and 1600 ms show 3, 2 and 1. The
                    // run at 2300 ms hides the text. The decrement then leaves -1, so no more runs
                    // are posted.
                    if (countDown == 0) {
                        mHandler.removeCallbacks(countDownRecording);
                        txvScreenRecordCntDown.setVisibility(View.GONE);
                    } else if (countDown > 0) {
                        txvScreenRecordCntDown.setText(countDown + "");
                        mHandler.postDelayed(countDownRecording, 700); //0.7second
                    }
                    countDown--;
                }
            };


            mHandler.postDelayed(countDownRecording, 200);

            // The animation runnable starts at the same time as the first countdown tick.
            mHandler.postDelayed(mVideoAnimate, 200);
        } else {
            isRecording = false;
            mHandler.postDelayed(mVideoAnimate, 200);
        }
    }

    private void runImgScreenRecord4MultiFrame(View view) {
        // Count down for 3 seconds before recording.
        imgScreenRecord.setClickable(false);
        imgScreenRecordPortrait.setClickable(false);

        initRecordUtils(view);
        videoCntDown = 11;
        countDown = 3;

        setProgressDlgVisibility(true);

        // The flag toggles, so a second call while capturing stops the multi-frame recording.
        if (!isMultiFrameRecording) {
            isMultiFrameRecording = true;
            fixedScreenOrientation();                      // lock the screen orientation
            txvScreenRecordCntDown.setVisibility(View.VISIBLE);
            txvScreenRecordCntDown.setText(" ");

            countDownRecording = new Runnable() {
                @Override
                public void run() {
                    // Same timing as the MP4 countdown: 3, 2 and 1 shown 700 ms apart, then
                    // hidden.
                    if (countDown == 0) {
                        mHandler.removeCallbacks(countDownRecording);
                        txvScreenRecordCntDown.setVisibility(View.GONE);
                    } else if (countDown > 0) {
                        txvScreenRecordCntDown.setText(countDown + "");
                        mHandler.postDelayed(countDownRecording, 700); //0.7second
                    }
                    countDown--;
                }
            };

            mHandler.postDelayed(countDownRecording, 200);

            mHandler.postDelayed(mVideoAnimate, 200);
        } else {
            isMultiFrameRecording = false;
            mHandler.postDelayed(mVideoAnimate, 200);
        }
    }


}
