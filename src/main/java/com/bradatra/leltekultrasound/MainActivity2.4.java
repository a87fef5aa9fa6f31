package com.bradatra.leltekultrasound;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MovableEditText;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PWScaleValueView;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    private Bitmap CineBitmapBuffer = null;
    private Boolean exportCineRawOn = false;
    private final String UP_IMG = "UP_IMG";
    private final String RIGHT_IMG = "RIGHT_IMG";
    private final String LEFT_IMG = "LEFT_IMG";
    private int mFloatPanel_StateId = 0;

    private int miUpdateNewSizeBmp = 0;
    private boolean BtoPD = false;
    private boolean fullscreenOn = false;
    private String annotateImgType;

    private UsImageView mImageView;
    private MImageView imgPWMode;
    private SeekBar seekBarLoops;
    private LinearLayout seekBarLoopsGroup;
    private MovableEditText edtAnnotate;
    private LinearLayout capturedArea1;

    private View mPanel_seekbar;
    private Button mPWMode;
    private Button mPWMode_exit;

    private TextView mtv_func;
    private TextView mtv_value;
    private SeekBar mP_seekbar;

    private PopupMenu mPopupMenu;
    private TextView txvAnchor;
    private int mAnnotateIndex = -1;
    private int mAnnotateIndexToDelete;

    private ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback;
    private int resultCodeQ;
    private Intent mIntentQ;

    private Handler mHandler = new Handler();

    private TextView mTextViewVoltageCurrentPower;
    private TextView textViewFPS;
    private ScreenRecordUtils recordUtils;
    private String frameRate;
    private LinearLayout lytMenu;
    private LinearLayout lytMenuPortrait;
    private RelativeLayout relativeInfo;
    private Button mToggleScan;
    private ImageView imgFull;
    private ImageView imgScreenRecord;
    private ImageView imgScreenRecordPortrait;
    private String videoSaveFile;
    private int videoIndex;

    /**
     * A touch-down outside the focused edit text ends editing as if Done were pressed. The event
     * is still passed on, so the touched view gets it too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A touch outside the focused edit text finishes editing
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * getExternalFilesDir can return null when shared storage is unavailable; string concatenation
     * then gives a path starting with "null/".
     */
    public String getModelPath(String strTips) {
        return getExternalFilesDir(null) + "/" + strTips;
    }

    /**
     * Always throws; the message text is what gets logged.
     */
    private void NavigateToHomePageException() throws RuntimeException {
        throw new RuntimeException("This will log user Info catch: NavigateToHomePage");
    }

    protected Probe.EnumMode mode;
    private Probe.EnumMode fakeMode = Probe.EnumMode.MODE_B;

    /**
     * Shows the float panel for the given state, or hides it if it is already shown for that state.
     */
    private void callFloatPanel(int stateId, String fun_text, String value_text, int max, int progress) {
        // Calling again with the shown state hides the panel. A different state keeps it visible
        // and swaps in the new text and range.
        if (mPanel_seekbar.getVisibility() == View.VISIBLE && mFloatPanel_StateId == stateId) {
            mPanel_seekbar.setVisibility(View.INVISIBLE);
        } else {
            mFloatPanel_StateId = stateId;
            mPanel_seekbar.setVisibility(View.VISIBLE);

            mtv_func.setText(fun_text);
            mtv_value.setText(value_text);
            // Max is set before progress because SeekBar clamps progress to [0, max]. In the other
            // order, a progress above the old max would be cut down.
            mP_seekbar.setMax(max);
            mP_seekbar.setProgress(progress);
        }
    }

    private boolean firstEnterPWmode = true;
    private boolean checkEnterPWmode = false;

    private int Temperature = 0;
    private int BatteryLevel = 0;
    private boolean alertBatteryLevel15 = false;
    private boolean alertBatteryLevel10 = false;
    private boolean alertBatteryLevel3 = false;

    private int gSensor = 1;
    long[] mbHits = new long[5];
    long[] mcHits = new long[5];
    private boolean b_eng_open = false;
    private boolean c_eng_open = false;
    private MotionSensorData cMotionSensorData = new MotionSensorData(16);
    private Bitmap MotionDataBitmapBuffer = null;
    private final int MOTIONDATA_CAPACITY = 1024;
    private int mCounter = 0;
    private int mCounter_pre = 0;
    private final int COUNT_PER_G = 16000;
    private final int BASELINE_Y_POINT = 1024;
    private final int SCALE_HALF_SCREEN_DELTA_Y = 32000;
    private int Acc_x_plot_y = BASELINE_Y_POINT;
    private int Acc_x_plot_y_pre = BASELINE_Y_POINT;
    private int Acc_y_plot_y = BASELINE_Y_POINT;
    private int Acc_y_plot_y_pre = BASELINE_Y_POINT;
    private int Acc_z_plot_y = BASELINE_Y_POINT;
    private int Acc_z_plot_y_pre = BASELINE_Y_POINT;
    private int Gyro_wx_plot_y = BASELINE_Y_POINT;
    private int Gyro_wx_plot_y_pre = BASELINE_Y_POINT;
    private int Gyro_wy_plot_y = BASELINE_Y_POINT;
    private int Gyro_wy_plot_y_pre = BASELINE_Y_POINT;
    private int Gyro_wz_plot_y = BASELINE_Y_POINT;
    private int Gyro_wz_plot_y_pre = BASELINE_Y_POINT;
    private boolean LowBattery = false;
    private boolean OverHeat = false;
    private boolean applyPresetIfBmodeSwitched = false;
    private boolean forceRunning = false;
    private float txFreq = 0;
    private float rxFreq = 0;
    private boolean showBladderMeasureStep = false;
    private boolean isTHIOn = false;
    private String SelectedPresetTitle = "";
    private int SelectedPresetPos = 0;
    private int CurrentPresetId = 0;
    private boolean isEndExam = false;
    private boolean isDisconnect = false;
    private boolean isPresetFirstLoaded = false;
    private Dialog progressDialog = null;
    private Dialog progressDialogMsg = null;

    private String saveImageFileTime = "";

    private int videoFrames = 0;
    private int minFrames = 0;
    private double videoSeconds = 0;

    /**
     * mVideoAnimate counts this down to 0, one tick per 350 ms; recording starts or stops when it
     * reaches 4.
     */
    private int videoCntDown = 4;

    private String createFolderTime = "";

    private boolean autoEnvelope = true;
    private boolean autoMeasure = false;

    private final boolean LAB_TEST_ON = false;
    private boolean labStartStatus = false;
    private boolean firstSetProbe = false;
    private boolean reConnect_On = false;
    private boolean doSetParaAfterPreset = false;
    private int frameCountAfterPreset = -1;

    private int frameCount = 0;
    private int UI_frmaeRate = 0;

    public boolean isRecording = false;
    private int countDown = 3;
    private boolean isScreenShot = false;

    private boolean isMultiFrameRecording = false;

    private boolean cancelScreenRecord = false;

    private int DicomRecordingFrame = 0;
    private int multiFrameTotalRecordMaxNum = 0;
    private int multiFrameCurrRecordNum = 0;

    private int lastScreenRecordSelected = 0;

    private boolean prePw = false;
    private int decimationPW = 0;
    private int samplenumPW = 0;
    private float depthPW = 0;
    private int bladderStatus = 0;
    private final int BLADDER_NONE_CAPTURE = 0;
    private final int BLADDER_ONE_CAPTURE = 1;
    private final int BLADDER_TWO_CAPTURE = 2;
    private int preset_partid = 0;
    private boolean[] preset_allow = {true, true, true, true, true};

    private UsImageView usBladderImage1 = null;

    private boolean getFirstBladder = false;
    private boolean getSecondBladder = false;
    private boolean getImportImg = false;

    private double bladderR = 1.0;
    private double bladderConstant = 0.52;
    private double bladderL = 1.0;

    private boolean canShowBladder = false;

    private int reConnectType = 0;

    private String defaultPresetName = "";

    private boolean switchDualProbeType = false;

    /**
     * Most fields set here are not declared in this class, so they come from BaseActivity; this
     * constructor resets them for each new activity instance.
     */
    public MainActivity2() {
        stopSetBitmap = false;
        exportImage = false;
        isHideDual = false;
        usImageWidth = 0;
        closeCenterLine = false;
        LEL_FREEZE_TIMER_SEC = "LEL_FREEZE_TIMER_SEC";
        miFreezeSeconds = 0;
        gainTxtUpdate = "";
        OBTableOn = false;
        ageArrayList = new ArrayList<>();
        OBValueArrayList = new ArrayList<>();
        // specialCombination is kept apart from these six combinations.
        OBValueCombArrayList = new String[]{"ABFH", "ABF", "AFH", "AB", "AF", "AH"};
        specialCombination = "ABH";
        VentricleTableOn = true;
        getConnectionError = false;
        switchReconnection = false;
        wouldReconnection = false;
        modeRecovery = true;
        presetPosition = 0;
        scanOnUI = true;
        switchChangeChannel = false;
        allowChangeWiFiChannel = false;
        IsTrueMmode = false;
        enableSpatialCompounding = 0;
        enableViewExtension = 0;
        enableNeedleEnhancement = 0;
        enableMultiFocus = 0;
        notifyImageWidthChanged = false;
        isGeneral = true;
        mMeasureScreenIsLeft = false;
        dualStatus = false;
        mIsNormalDualScreen = false;
        normalDualScreen_Step = 0;
        normalDualScreen_Ready = 0;
        // Ready, Live and Freeze are the values 0, 1 and 2 that normalDualScreen_Step takes.
        normalDualScreen_Live = 1;
        normalDualScreen_Freeze = 2;
        clickBodyMark = true;
        keepBodyMarkStatus = false;
        bodyMarkIcon = "N";
        bodyMarkDegree = 0;
        bodyMarkStart_x = 0;
        bodyMarkStart_y = 0;
        bodyMarkEnd_x = 0;
        bodyMarkEnd_y = 0;
        bodyMarkCir_x = 0;
        bodyMarkCir_y = 0;
        bodyMarkR = 0;
        bodyMarkPath = new ArrayList<>();
        engineerViewComponents = new ArrayList<>();
        // Selectable DICOM record levels run from 5 to 10; the current level starts at the lowest
        // one.
        nDICOMRecordSettingLevel = new Integer[]{5, 6, 7, 8, 9, 10};
        nDICOMRecordSettingCurrLevel = 5;
        nDICOMRecordSettingProgress = 0;
        nDICOMRecordImageSize = 800;
        fRecoveryFPS4MultiFrame = 0;
        fSetFPS4MultiFrame = 0;
        mbUpdateBatterylevel = false;
        // Eight gain entries, all starting at 20.
        currentIqGainArrayIndex = new float[]{20, 20, 20, 20, 20, 20, 20, 20};
        mirrorUpDownStatus = false;
        shareActivityDisplay = false;
        shouldShareFile = false;
        clickedMenuChangeChannel = false;
        currCineIndex = 0;
        AI_status = false;
        AI_MSK_status = false;
        AI_MSK_L_status = false;
        EXE_AI_MSK_L = false;
        EXE_AI_MSK_R = false;
        AI_IMT_status = false;
        AI_Bladder_status = false;
        AI_EF_status = false;
        bladderTNotDetected = false;
        AI_IVC_status = false;
        AI_IVC_isVentilated = false;
        voiceStatus = false;
        ASRAvailable = false;
        annotatePopupWindowExpanded = false;
        measurePopupWindowExpanded = false;
        measureAIPopupWindowExpanded = false;
        previousOrientation = Configuration.ORIENTATION_UNDEFINED;
        enableTD = false;
        enableElastography = false;

        mAnnotateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.bradatra.intent.action.SHOW_EDIT")) {
                    // Any annotation still being edited is committed with its own type before the
                    // new broadcast's type and index replace it.
                    onAnnotateEditExit(annotateImgType);
                    annotateImgType = intent.getStringExtra("type");
                    // Missing extras default to -1, which puts the edit box just off the top-left
                    // edge.
                    int x = intent.getIntExtra("x", -1);
                    int y = intent.getIntExtra("y", -1);
                    mAnnotateIndex = intent.getIntExtra("index", -1);
                    String text = intent.getStringExtra("text");

                    // The edit box is placed by its FrameLayout margins, so the x and y extras are
                    // in the parent frame's coordinates.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)edtAnnotate.getLayoutParams();
                    lp.leftMargin = x;
                    lp.topMargin = y;
                    edtAnnotate.requestLayout();

                    edtAnnotate.setText(text);
                    edtAnnotate.setBackgroundResource(R.color.transparent);
                    edtAnnotate.setVisibility(View.VISIBLE);

                    // The listener is replaced on every SHOW_EDIT, so only the current annotation
                    // type is committed on Done.
                    edtAnnotate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                onAnnotateEditExit(annotateImgType);
                                edtAnnotate.clearFocus();
                            }
                            // Returning false keeps TextView's default Done handling, which also
                            // hides the soft keyboard.
                            return false;
                        }
                    });

                    edtAnnotate.setFocusable(true);
                    edtAnnotate.setFocusableInTouchMode(true);
                    edtAnnotate.requestFocus();

                    // The keyboard is shown on a later pass of the main loop, after the focus
                    // request and relayout above have been handled.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mImageView.keyboardOn = true;
                            //Show soft keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edtAnnotate, 0);

                            // Full screen is switched off while the keyboard is up.
                            if(fullscreenOn) {
                                Utils.setFullScreen(MainActivity2.this, false);
                            }
                        }
                    }, 100);
                } else if (intent.getAction().equals("com.bradatra.intent.action.SHOW_POPMENU")) {
                    int x = intent.getIntExtra("x", -1);
                    int y = intent.getIntExtra("y", -1);
                    // Stored in a field so the menu click deletes the annotation chosen when this
                    // menu was opened. A later SHOW_POPMENU overwrites it.
                    mAnnotateIndexToDelete= intent.getIntExtra("index", -1);

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)txvAnchor.getLayoutParams();
                    lp.leftMargin = x;
                    lp.topMargin = y;
                    txvAnchor.requestLayout();

                    // The menu is built 10 ms later so the anchor is already at its new margins
                    // when PopupMenu measures it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPopupMenu = new PopupMenu(MainActivity2.this, txvAnchor);
                            mPopupMenu.getMenuInflater()
                                    .inflate(R.menu.annotation, mPopupMenu.getMenu());

                            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.delete) {
                                        mImageView.removeAnnotate(mAnnotateIndexToDelete);
                                    }
                                    mPopupMenu.dismiss();
                                    return true;
                                }
                            });

                            // Dismissal by any path, including the delete click, puts full screen
                            // back if it was on.
                            mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                @Override
                                public void onDismiss(PopupMenu menu) {
                                    if (fullscreenOn) {
                                        Utils.setFullScreen(MainActivity2.this, true);
                                    }
                                }
                            });

                            mPopupMenu.show();
                        }
                    }, 10);
                } else if (intent.getAction().equals("com.bradatra.intent.action.TOUCH")) {
                    // TOUCH and TOUCH_M both commit the annotation text through the same Done path
                    // as the keyboard.
                    edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);
                } else if (intent.getAction().equals("com.bradatra.intent.action.TOUCH_M")) {
                    edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            }
        };

        mScreenServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(CaptureScreenService.ACTION_CaptureScreenService)) {
                    // The stored result code and intent are passed on only when a callback has
                    // been set. Otherwise the broadcast is ignored.
                    if (mediaProjectionCallback != null) {
                        mediaProjectionCallback.resultQ(resultCodeQ, mIntentQ);
                    }
                }
            }
        };

        // Polls the battery info once per second
        updateBatteryLevel = new Runnable() {
            @Override
            public void run() {
                try {
                    LelJNI.LelUpdateBatteryInfo();
                    // The next poll is scheduled only after a successful call. An exception ends
                    // the polling until it is posted again.
                    mHandler.postDelayed(updateBatteryLevel, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        runnableSwitchPrePWMode = new Runnable() {
            public void run() {
                mPWMode_exit.performClick();
            }
        };

        runnableAutoBaseline = new Runnable() {
            @Override
            public void run() {
                // The baseline is fixed at 30, then every PW scale view is redrawn with the new
                // baseline, the reverse flag and the angle-corrected maximum speed.
                Probe.setBaselinePWmode(30);
                for(int i = 0;i<imgPWMode.pwScaleValueViewArrayList.size();i++){
                    PWScaleValueView pwScaleValueView = imgPWMode.pwScaleValueViewArrayList.get(i);
                    pwScaleValueView.setScaleValue(DeviceConnActivity.uniqueProbe.getPWReverse(), DeviceConnActivity.uniqueProbe.getBaselinePWmode(), Probe.getColorMaxFlowSpeedWithAngle());
                }
            }
        };

        runnableSwitchPMode = new Runnable() {
            public void run() {
                mPWMode.performClick();
            }
        };

        isLabTestFPSRunning = false;
        // Refreshes the lab test FPS / throughput / power readout once per second
        mLabTestFPS = new Runnable() {
            @Override
            public void run() {
                // frameCount counts UI frames since the previous tick. It is copied to
                // UI_frmaeRate and cleared, so UI_frmaeRate is the last one-second count.
                isLabTestFPSRunning = true;
                textViewFPS.setText("FPS(Ker): " + Probe.getFPS() + "  \nFPS(UI): " + frameCount + "  \nThroughput: "
                        + String.format("%.2f KB/s\nRegW: %.2f ms",
                        Probe.GetParam(CommonId.ParamId.SYS_WIFI_IMAGE_THROUGHPUT),
                        Probe.GetParam(CommonId.ParamId.SYS_WIFI_WRITE_REG_DELAY)));
                mTextViewVoltageCurrentPower.setText("V: " + LelJNI.LelGetBurninigGaugeValue(2)
                        + "mV C: " + LelJNI.LelGetBurninigGaugeValue(3) + "mA P:" + LelJNI.LelGetBurninigGaugeValue(6)
                        + "W ");
                UI_frmaeRate = frameCount;
                frameCount = 0;
                mHandler.postDelayed(mLabTestFPS, 1000);
            }
        };

        runnableSwitchMode = new Runnable() {
            @Override
            public void run() {
                TraceInfo4Debug.addMode(mode);
                // The image view is created on first use, because a mode switch can run before it
                // exists.
                if (mImageView == null) {
                    init_UsImageView();
                }
                // In every branch the view is updated on this thread and the probe switch runs on
                // a new thread, so UI flags change before the probe has switched.
                if (mode == Probe.EnumMode.MODE_B) {
                    mImageView.stopRoi();
                    checkEnterPWmode = false;
                    updateViewOfScanMode(mode);
                    // Leaving for B mode resets the PW entry flags, so the next PW entry is
                    // treated as a first entry again.
                    firstEnterPWmode = true;
                    miUpdateNewSizeBmp = 0;
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToBMode();
                            Probe.resetBProbe();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_M) {
                    mImageView.stopRoi();
                    updateViewOfScanMode(mode);
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToMMode();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_C) {
                    checkEnterPWmode = false;
                    firstEnterPWmode = true;
                    // When prePw is set, the C-mode view update is skipped.
                    if (!prePw) {
                        updateViewOfScanMode(mode);
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToCMode();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_PW) {
                    updateViewOfScanMode(mode);
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToPwMode(Probe.PwDuplex_B);
                            // The sweep speed stored at index 2 of the parameter array is written
                            // back as the current value after the switch.
                            float sweepSpeed = Probe.GetParamArray(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED)[2];
                            Probe.SetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED, sweepSpeed);
                            setPWImageBuffer();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_PD) {
                    updateViewOfScanMode(mode);
                    // Reconnect is disabled while switching to PD mode
                    Probe.LelSetParam(mode.getValue(), CommonId.ParamId.PARAM_ENABLE_RECONNECT.getValue(), 0.0f);
                    new Thread() {
                        @Override
                        public void run() {
                            // With BtoPD set, the probe goes through C mode before PD mode.
                            if (!BtoPD) {
                                Probe.switchToPdMode();
                            } else {
                                Probe.switchToCMode();
                                Probe.switchToPdMode();
                            }
                        }
                    }.start();
                    Probe.LelSetParam(mode.getValue(), CommonId.ParamId.PARAM_ENABLE_RECONNECT.getValue(), 1.0f);
                }
            }
        };

        // Record button countdown animation; at step 4 recording starts or stops, at step 0 the buttons are restored
        mVideoAnimate = new Runnable() {
            @Override
            public void run() {
                // On the first tick of a stop sequence (count 11) the stop icon is swapped for its
                // pressed look. The tag is checked first because the cast needs a non-null Integer
                // tag.
                if (imgScreenRecordPortrait.getTag() != null && videoCntDown == 11
                        && (Integer) imgScreenRecordPortrait.getTag() == R.drawable.icon_stop_making_video_icon_btn) {
                    imgScreenRecordPortrait.setImageResource(R.drawable.icon_stop_making_video_icon_btn_press);
                    imgScreenRecordPortrait.setTag(R.drawable.icon_stop_making_video_icon_btn_press);
                }
                // Example from 11: ticks at 10, 8 and 6 shrink the buttons and ticks at 9, 7 and 5
                // grow them. Tick 4 comes 6 × 350 = 2100 ms after the first tick, and tick 0 comes
                // 3500 ms after it.
                videoCntDown--;
                if (videoCntDown == 9 || videoCntDown == 7 || videoCntDown == 5) {
                    imgVideoSpringAnimate(imgScreenRecord, 0.8f, 1.0f);
                    imgVideoSpringAnimate(imgScreenRecordPortrait, 0.8f, 1.0f);
                    // Just before capture starts, the progress dialog is hidden and full screen is
                    // entered, so the first recorded frame already shows the full-screen layout.
                    if (videoCntDown == 5 && (isRecording || isMultiFrameRecording)) {
                        setProgressDlgVisibility(false);
                        if (!fullscreenOn) {
                            imgFull.performClick();
                        }
                    }
                } else if (videoCntDown == 10 || videoCntDown == 8 || videoCntDown == 6) {
                    imgVideoSpringAnimate(imgScreenRecord, 1.0f, 0.8f);
                    imgVideoSpringAnimate(imgScreenRecordPortrait, 1.0f, 0.8f);
                } else if (videoCntDown == 4) {
                    // With neither flag set, this tick is the stop path.
                    if (isRecording) {
                        showToast(getString(R.string.record_start));
                        recordUtils.startRecordScreen("");
                    } else if (isMultiFrameRecording) {
                        // Colour-flow modes (PW, C, PD) use the C-mode frame rate, and the others
                        // use the B-mode rate. The value is saved so it can be restored after
                        // capture.
                        if (Probe.getMode() == Probe.EnumMode.MODE_PW
                                || Probe.getMode() == Probe.EnumMode.MODE_C
                                || Probe.getMode() == Probe.EnumMode.MODE_PD) {
                            fRecoveryFPS4MultiFrame = Probe.getFrameRateCmode();
                        } else {
                            fRecoveryFPS4MultiFrame = Probe.getFrameRateBmode();
                        }
                        fSetFPS4MultiFrame = fRecoveryFPS4MultiFrame;
                        // In portrait the capture height includes the portrait menu strip below
                        // the image area.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            recordUtils.setWidthAndHeight(capturedArea1.getWidth(), capturedArea1.getHeight());
                        } else {
                            recordUtils.setWidthAndHeight(capturedArea1.getWidth(),
                                    capturedArea1.getHeight() + lytMenuPortrait.getHeight());
                        }
                        Log.d("LesonoDEBUG", "DCM Record Start");
                        // The frame rate is truncated, for example 17.8 becomes 17 fps.
                        recordUtils.startImageCapturing("", (int) fSetFPS4MultiFrame, nDICOMRecordSettingCurrLevel);
                    } else {
                        if (mHandler != null) {
                            // A pending freeze callback is dropped so it cannot press record again
                            // after this stop.
                            mHandler.removeCallbacks(runnableFreezeRecorder);
                        }
                        if (recordUtils != null) {
                            recordUtils.stopRecordAndSave();
                        }
                        if (fullscreenOn) {
                            imgFull.performClick();
                        }
                        restoreScreenOrientation(false);
                    }
                } else if (videoCntDown == 0) {
                    imgScreenRecord.setClickable(true);
                    imgScreenRecordPortrait.setClickable(true);
                    // Icons follow whichever recording kind is active. After a stop both flags are
                    // false, so the normal record icons come back.
                    if (!isMultiFrameRecording) {
                        imgScreenRecord.setImageResource(isRecording ? R.drawable.record_stop : R.drawable.record_normal);
                        imgScreenRecordPortrait.setImageResource(isRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                        imgScreenRecordPortrait.setTag(isRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                    } else {
                        imgScreenRecord.setImageResource(isMultiFrameRecording ? R.drawable.record_stop : R.drawable.record_normal);
                        imgScreenRecordPortrait.setImageResource(isMultiFrameRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                        imgScreenRecordPortrait.setTag(isMultiFrameRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                    }
                    setProgressDlgVisibility(false);
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mVideoAnimate);
                    }
                }
                // The countdown reschedules itself until it reaches 0. At 0 it stops, and the
                // buttons became clickable again on that tick.
                if (videoCntDown > 0 && mVideoAnimate != null) {
                    mHandler.postDelayed(mVideoAnimate, 350);
                }
            }
        };

        handler = new Handler();

        // Steps through the cine buffer frame by frame; after the last frame the video is encoded and added to the patient
        updatesb = new Runnable() {
            @Override
            public void run() {
                int cineBufferSize = DeviceConnActivity.uniqueProbe.getCineBufferSize();
                // Once every cine frame has been captured, the video is encoded and saved once.
                // videoIndex is then at or past the buffer size, so the capture block below is
                // skipped and the loop ends.
                if (videoIndex >= cineBufferSize) {
                    if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
                        seekBarLoopsGroup.setVisibility(View.GONE);
                    } else if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                        seekBarLoopsGroup.setVisibility(View.GONE);
                    }
                    new PatientInfo(getApplicationContext());
                    long patientId = CurrentPatientInfo.getPatientId();
                    PatientModel patientModel = PatientInfo.getPatientInfo(patientId);
                    File videoDir = new File(getFilesDir(), "video");
                    videoDir.mkdir();
                    String fullName = patientModel.get_lastName(false) + "_" + patientModel.get_firstName(false) + "_"
                            + patientModel.get_middleName(false);
                    String name = fullName.length() <= 1 ? getString(R.string.full_name) : fullName;
                    Date time = Calendar.getInstance().getTime();
                    String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(time);
                    // The file name is MRN_name_yyyyMMdd_HHmmss.mp4 with spaces turned into
                    // underscores.
                    String fileName = patientModel.get_MRN(false) + "_" + name + "_" + dateTime;
                    Log.d("2024xxxx", "pm.get_MRN(false) in Runnable updatesb =new Runnable()");
                    videoSaveFile = videoDir.getPath() + "/" + fileName.replace(" ", "_") + ".mp4";
                    if (Probe.getMode() == Probe.EnumMode.MODE_PW
                            || Probe.getMode() == Probe.EnumMode.MODE_C
                            || Probe.getMode() == Probe.EnumMode.MODE_PD) {
                        // The rate is rounded to a whole number, for example 17.6 becomes "18".
                        frameRate = String.valueOf(Math.round(Probe.getFrameRateCmode()));
                    } else {
                        frameRate = String.valueOf(Math.round(Probe.getFrameRateBmode()));
                    }
                    mediaCodecVideo();
                    // Each add call below appends one value for this video to the patient, with
                    // the placeholder "N" (or "0_0" for pixel spacing) where a video has no such
                    // data.
                    PrefrenceData.getInstance().saveImage(videoSaveFile);
                    patientModel.addImage(PrefrenceData.getInstance().getNewImage());
                    Utils.saveImageTimeDate(System.currentTimeMillis());
                    String newTime = PrefrenceData.getInstance().getNewTime();
                    String newDate = PrefrenceData.getInstance().getNewDate();
                    patientModel.addImageTime(newTime);
                    patientModel.addImageDate(newDate);
                    Utils.saveReportData("N", "N", "N", "N", "N", "N", "N");
                    String newMeasureData = PrefrenceData.getInstance().getNewMeasureData();
                    String newEllipseData = PrefrenceData.getInstance().getNewEllipseData();
                    String newPolygonData = PrefrenceData.getInstance().getNewPolygonData();
                    String newBladderLeftData = PrefrenceData.getInstance().getNewBladderLeftData();
                    String newBladderRightData = PrefrenceData.getInstance().getNewBladderRightData();
                    String newBladderVolumeData = PrefrenceData.getInstance().getNewBladderVolumeData();
                    String newMVerticalMeasureData = PrefrenceData.getInstance().getNewMVerticalMeasureData();
                    patientModel.addMeasureData(newMeasureData);
                    patientModel.addEllipseData(newEllipseData);
                    patientModel.addPolygonData(newPolygonData);
                    patientModel.addBladderLeftData(newBladderLeftData);
                    patientModel.addBladderRightData(newBladderRightData);
                    patientModel.addBladderVolumeData(newBladderVolumeData);
                    patientModel.addMVerticalMeasureData(newMVerticalMeasureData);
                    Utils.savePixelSpacing("0_0");
                    patientModel.addPixelSpacing(PrefrenceData.getInstance().getNewPixelSpacing());
                    Utils.saveRowAndColumn("N", "N");
                    String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
                    String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();
                    patientModel.addRowsNum(newRowsNum);
                    patientModel.addColumnsNum(newColumnsNum);
                    Utils.saveSSID("N");
                    Utils.saveFrameTime("N");
                    String newSSID = PrefrenceData.getInstance().getNewSSID();
                    String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
                    patientModel.addSSID(newSSID);
                    patientModel.addFrameTime(newFrameTime);
                    Utils.saveSeries("N");
                    patientModel.addSeries(PrefrenceData.getInstance().getNewSeries());
                    PrefrenceData.getInstance().savePWInfo("N");
                    patientModel.addPWInfo(PrefrenceData.getInstance().getNewPWInfo());
                    PrefrenceData.getInstance().saveReviewReEditImage("N");
                    patientModel.addReviewReEditImage(PrefrenceData.getInstance().getNewReviewReEditImage());
                    PrefrenceData.getInstance().saveReviewReEditInfo("N");
                    patientModel.addReviewReEditInfo(PrefrenceData.getInstance().getNewReviewReEditInfo());
                    // The updated patient is written only after all entries for this video have
                    // been added.
                    PatientInfo.updatePatientInfo(patientId, patientModel);
                }
                if (videoIndex < cineBufferSize) {
                    seekBarLoops.setProgress(videoIndex);
                    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    // In landscape the side menu and info panel widths are handed to the image
                    // view for the capture, then cleared back to 0.
                    int menuWidth = landscape ? lytMenu.getWidth() : 0;
                    int infoWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? relativeInfo.getWidth() : 0;
                    mImageView.menuWidth = menuWidth + infoWidth;
                    saveCineImageWithInfo(capturedArea1);
                    if (exportCineRawOn) {
                        Log.d("LesonoDEBUG", "Raw Export videoIndex:" + videoIndex);
                        exportRawImages(CineBitmapBuffer, createFolderTime);
                    }
                    mImageView.menuWidth = 0;
                    videoIndex++;
                    // Frames are captured one per 5 ms post. Each frame is saved, and exported raw
                    // if enabled, before the index moves on.
                    handler.postDelayed(updatesb, 5);
                }
            }
        };

        MI_TI_Mode = 0;
        unitMM = false;

        runnableFreezeRecorder = new Runnable() {
            @Override
            public void run() {
                // Presses record only when screen recording or frame capture is running, so on
                // freeze this acts as a stop and never as a start.
                if (recordUtils != null && (recordUtils.isRecording || recordUtils.mCapturedCount > 0)) {
                    imgScreenRecord.performClick();
                }
            }
        };

        runnableFreezeProbe = new Runnable() {
            @Override
            public void run() {
                // Toggles the scan only while the probe is live, so this can freeze the probe but
                // never unfreeze it.
                if (DeviceConnActivity.uniqueProbe != null && DeviceConnActivity.uniqueProbe.isLive()) {
                    mToggleScan.performClick();
                }
            }
        };

        optionNum = 0;
        CardiacTableOn = false;
        autoCardiacTableOn = true;
        displayAIEFTable = false;
        hideOtherUI_seekBarLoopsGroup = false;
        hideOtherUI_seekBarDualScreenR = false;
        hideOtherUI_seekBarDualScreenL = false;
        pageIdx = 1;
        FT = 0;
        tag = "";
        newGestureParamFloat = 0;
        lastEnlargeState = false;
    }
}
