package com.bradatra.leltekultrasound;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.helper.ScreenSplitHelper;
import com.bradatra.leltekultrasound.helper.UsbHelper;
import com.bradatra.leltekultrasound.model.Burning;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.io.File;

public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener,
        Probe.UsbListener,
        MImageView.IPeakCallback,
        MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {


    private UsbHelper usbHelper;


    private MImageView imgMMode;
    private Button mToggleScan;
    private TextView txvPatientId, txvEndExam;

    private UsImageView mImageView, usBladderImage1;

    private MImageView imgPWMode;
    private ImageView imgVoice;

    private LinearLayout lytFreeze;
    private LinearLayout lytCardiacSummaryTable;

    private Intent mediaProjectionIntent;
    private ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback;
    private Configuration prevConfig;


    private int ellipseIndex = -1;
    private int measureIndex = -1;
    private int markIndex = -1;
    private int arrowIndex = -1;
    private int polygonIndex = -1;
    private int adjPolygonIndex = -1;
    private int hipJointIndex = -1;
    private int CCAStenosisIndex = -1;
    private int obCanineHDBDIndex = -1;
    private int angleIndex = -1;
    private int volumeLeftIndex = -1;
    private int volumeRightIndex = -1;
    private int mDistanceIndex = -1;

    private int FOLIndex = -1;


    private boolean b_eng_open;
    private boolean c_eng_open;

    private boolean quick_cache = false;

    private Handler mHandler = new Handler();


    private Bitmap captureBladderImage1;


    private boolean getConnectionError;


    private boolean mbUpdateBatterylevel; // control update battery level
    private boolean shareActivityDisplay;


    private BroadcastReceiver mAnnotateReceiver;
    private BroadcastReceiver mScreenServiceReceiver;
    private boolean voiceStatus;

    private Runnable updateBatteryLevel;

    private boolean isLabTestFPSRunning;


    private Runnable mLabTestFPS;

    private Runnable runnableSwitchMode;
    private Runnable mVideoAnimate;

    private Runnable mStartCaptureMultiFrame;

    Handler handler;

    private ScreenRecordUtils recordUtils;
    private Runnable runnableFreezeRecorder;
    Runnable updatesb;

    String tag;
    // PW Waveform enlarge
    private boolean lastEnlargeState=false;

    /**
     * Stops every measuring and annotating tool, then resets each tool index to -1 in both this
     * activity and the view, so the next tool starts with no selection. The type only decides what
     * else is cleared afterwards.
     */
    public void clearAnnotateAndMeasure(AppConstant.ClearType type) {
        mImageView.stopMark();
        mImageView.stopArrow();
        mImageView.stopMeasure();
        mImageView.stopEllipse();
        mImageView.stopPolygon();
        mImageView.stopAdjPolygon();
        mImageView.stopHipJoint();
        mImageView.stopCCAStenosis();
        mImageView.stopAngle();
        mImageView.stopMeasureV();
        mImageView.stopOB(20);
        mImageView.stopOB(21);
        mImageView.stopOB(22);
        mImageView.stopOB(23);
        mImageView.stopOB(24);
        mImageView.stopOB(25);
        mImageView.stopOB(58);
        mImageView.stopOB(57);
        mImageView.stopOB(59);
        mImageView.stopOB(61);
        mImageView.stopOB(60);
        mImageView.stopOB(62);
        mImageView.stopOB(63);
        mImageView.stopOB(80);
        mImageView.stopOB(81);
        mImageView.stopOB(82);
        mImageView.stopOB(83);
        mImageView.stopOB(84);
        mImageView.stopOB(85);
        mImageView.stopOB(86);
        mImageView.stopOB(87);
        mImageView.stopOB(65);
        mImageView.stopOB(66);
        mImageView.stopOB(67);
        mImageView.stopOB(68);
        mImageView.stopOB(69);
        mImageView.stopOB(70);
        mImageView.stopOB(71);
        mImageView.stopOB(72);
        mImageView.stopOB(73);
        mImageView.stopOB(74);
        mImageView.stopOB(75);
        mImageView.stopOB(76);
        mImageView.stopOB(77);
        mImageView.stopOB(78);
        mImageView.stopOB(79);
        // Resets the value left over from OB measurements, since stopping the OB tools above does
        // not touch this field.
        mImageView.OBFetalAgeOthers = 0;
        if (lytCardiacSummaryTable != null) {
            initCardiacSetting(false);
        }
        mImageView.stopCardiac(29);
        mImageView.stopCardiac(28);
        mImageView.stopCardiac(31);
        mImageView.stopCardiac(30);
        mImageView.stopCardiac(44);
        mImageView.stopCardiac(45);
        usBladderImage1.stopCardiac(29);
        usBladderImage1.stopCardiac(28);
        usBladderImage1.stopCardiac(31);
        usBladderImage1.stopCardiac(30);

        mImageView.stopIVC();
        usBladderImage1.stopIVC();
        mImageView.stopIMTLine();

        //FOL Measure
        mImageView.stopFOL();

        polygonIndex = -1;
        adjPolygonIndex = -1;
        hipJointIndex = -1;
        mImageView.setPolygonIndex(-1);
        mImageView.setAdjPolygonIndex(adjPolygonIndex);
        mImageView.setHipJointIndex(hipJointIndex);
        ellipseIndex = -1;
        mImageView.setEllipseIndex(-1);
        measureIndex = -1;
        mImageView.setMeasureIndex(-1);
        arrowIndex = -1;
        mImageView.setArrowIndex(-1);


        markIndex = -1;
        mImageView.setMarkIndex(-1);
        angleIndex = -1;
        mImageView.setAngleIndex(-1);
        CCAStenosisIndex = -1;
        mImageView.setCCAStenosisIndex(-1);
        obCanineHDBDIndex = -1;
        mImageView.setOBCanineHDBDIndex(-1);

        // The left volume tool on the dual image is only touched when bladder measuring is
        // enabled, so its index keeps its value otherwise.
        if (Probe.mUIFeature.isBladderMeasure()) {
            usBladderImage1.stopVolumeLeft();
            volumeLeftIndex = -1;
            usBladderImage1.setVolumeLeftIndex(-1);
        }
        mImageView.stopVolumeRight();
        volumeRightIndex = -1;
        mImageView.setVolumeRightIndex(volumeRightIndex);

        FOLIndex = -1;
        mImageView.setFOLIndex(FOLIndex);

        // Going from frozen back to live clears annotations on all three views and every PW and M
        // measurement. OB 34 to 37 are paused here, not stopped as in Other.
        if (type == AppConstant.ClearType.Freeze2Live) {  //从冻结到实时
            mImageView.clearAnnotate();
            imgMMode.clearAnnotate();
            imgPWMode.clearAnnotate();
            mImageView.stopMeasurePWDiam();
            mImageView.pauseOB(34);
            mImageView.pauseOB(35);
            mImageView.pauseOB(36);
            mImageView.pauseOB(37);
            onCanShowBladderVol(false);
            imgPWMode.stopPWMeasure();
            imgPWMode.clearMeasure();
            imgMMode.stopMMeasure(false);
            mDistanceIndex = -1;
            imgMMode.setMDistanceIndex(mDistanceIndex);
            showMVentricleDialog(false);
            imgPWMode.setVisible(false);
            // An enlarged PW waveform is put back to normal size so it does not stay enlarged
            // after the PW view is hidden.
            if (lastEnlargeState){
              handlerPWWaveformEnlarge(false);
            }
        } else if (type == AppConstant.ClearType.ClearAll) { //实时mode的clear all
            mImageView.pauseOB(34);
            mImageView.pauseOB(35);
            mImageView.pauseOB(36);
            mImageView.pauseOB(37);
            onCanShowBladderVol(false);
            imgPWMode.clearMeasure();
            imgMMode.stopMMeasure(false);
            mDistanceIndex = -1;
            imgMMode.setMDistanceIndex(mDistanceIndex);
            showMVentricleDialog(false);
            imgPWMode.setVisible(false);
            DualFreezeUIStatus(false, -1);
            if (lastEnlargeState){
                handlerPWWaveformEnlarge(false);
            }
        } else if (type == AppConstant.ClearType.Other) {
            mImageView.clearAnnotate();
            imgMMode.clearAnnotate();
            imgPWMode.clearAnnotate();
            usBladderImage1.clearAnnotate();
            mImageView.stopOB(34);
            mImageView.stopOB(35);
            mImageView.stopOB(36);
            mImageView.stopOB(37);
        }
    }


    /**
     * The bitmap is kept in the view's tag, so repeated calls for the same view reuse one buffer.
     * Callers must not recycle it, because a same-size call draws into it without checking. At
     * ARGB_8888 it takes 4 bytes per pixel; for example, 1080 x 1920 is about 8.3 MB.
     */
    public Bitmap getMagicDrawingCache(View view) {
        Bitmap cache = (Bitmap) view.getTag(R.id.tag_cacheBitmapKey);

        Boolean cacheReDraw = (Boolean) view.getTag(R.id.tag_cacheBitmapDirtyKey);

        final int width = view.getWidth();
        final int height = view.getHeight();

        // A size change drops the old bitmap, and the new one must be drawn even when quick_cache
        // is set.
        if (cache == null ||
                cache.getWidth() != width ||
                cache.getHeight() != height) {
            // Size has changed, create a new cache
            if (cache != null && !cache.isRecycled()) {
                cache.recycle();
            }
            cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.setTag(R.id.tag_cacheBitmapKey, cache); // Save back in view's tag

            cacheReDraw = true;
        }

        // Redraw the view into the cache bitmap unless a clean cache may be reused
        if (cacheReDraw || !quick_cache) {
            // Areas the view leaves transparent come out black instead of showing the previous
            // frame.
            cache.eraseColor(Color.BLACK);
            Canvas c = new Canvas(cache);
            view.draw(c);
            view.setTag(R.id.tag_cacheBitmapDirtyKey, false);
        }

        return cache;
    }

    /**
     * 删除文件夹下的文件（不含子文件夹）
     *
     * @param folderRoot 文件夹路径名称
     */
    public boolean deleteDirectory(String folderRoot) {
        boolean flag = true;
        String path;
        //如果path不以文件分隔符结尾，自动添加文件分隔符
        if (!folderRoot.endsWith(File.separator)) {
            path = folderRoot + File.separator;
        } else {
            path = folderRoot;
        }
        File targetFileFolder = new File(path);
        if (!targetFileFolder.exists() || !targetFileFolder.isDirectory()) {
            return false;
        }
        File[] files = targetFileFolder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        return flag ? true : false;
    }

    @Override
    public boolean deleteFile(String pathFileName) {
        File file = new File(pathFileName);
        if (file.isFile() && file.exists()) {
            file.delete();
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        Probe.setExitTimmer(MainActivity2.this, 2);
        lytFreeze.getVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName() + "_onStop");

        releaseScreenOn();
        dismissProgressDlg();
        if (DeviceConnActivity.uniqueProbe != null) {
            // The exit timer is set with 1 here and with 2 in onStart, and only while a probe
            // object exists.
            Probe.setExitTimmer(MainActivity2.this, 1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(this, CaptureScreenService.class);
            stopService(intent);
        }

        if (mHandler != null) {
            // Clearing the flag lets onResume post the battery update again. Otherwise the guard
            // there would block it after the callbacks are removed.
            mbUpdateBatterylevel = false;
            mHandler.removeCallbacks(updateBatteryLevel);
            Log.d(LelJNI.DEBUG_TAG, "mbUpdateBatterylevel = false;");
        }
    }

    private void cleanScreenRecord() {
        if (recordUtils != null) {
            if (mHandler != null) {
                mHandler.removeCallbacks(runnableFreezeRecorder);
            }
            recordUtils = null;
        }
    }

    @Override
    public void onDestroy() {
        if (recordUtils != null) {
            Log.d(getString(R.string.log_tag), "onDestroy");
            if (mHandler != null) {
                mHandler.removeCallbacks(runnableFreezeRecorder);
            }
            recordUtils = null;
        }
        // Pending runnables are removed before the native resources are released, so none of them
        // runs against freed state.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableSwitchMode);
            mHandler.removeCallbacks(mVideoAnimate);
            mHandler.removeCallbacks(mStartCaptureMultiFrame);
            if (b_eng_open || c_eng_open || Probe.loopModeOn) {
                mHandler.removeCallbacks(mLabTestFPS);
                isLabTestFPSRunning = false;
            }
            // An active burning test is ended with a marker appended to its log tag.
            if (Burning.startBurning) {
                tag = tag + "---Home Page End---";
                BurningTest(false);
            }
        }
        Probe.LelReleaseJniRes();
        imgMMode.destroy();
        usbHelper.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAnnotateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mScreenServiceReceiver);
        isFinishing();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        releaseScreenOn();
        super.onPause();

        // While scanning, the toggle button is clicked rather than stopping the scan directly, so
        // the button state follows the scan. The browse flow stops the scan without the button.
        if (DeviceConnActivity.uniqueProbe.isLive()) {
            if (Probe.intentBrowseActivity) {
                Probe.stopScan();
            } else {
                mToggleScan.performClick();
            }
        }
        // Voice is turned off through its own button for the same reason.
        if (voiceStatus) {
            imgVoice.performClick();
        }
        if (handler != null) {
            handler.removeCallbacks(updatesb);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A copy is taken because the live Configuration object can change later.
        prevConfig = new Configuration(getResources().getConfiguration());

        restoreScreenOrientation(true);

        // The flag keeps repeated resumes from posting the battery runnable more than once. The
        // first update runs 5 s after resume.
        if (!mbUpdateBatterylevel) {
            mbUpdateBatterylevel = true;
            mHandler.postDelayed(updateBatteryLevel, 5000);
            Log.d(LelJNI.DEBUG_TAG, "mbUpdateBatterylevel = true;");
        }

        if (mImageView == null) {
            init_UsImageView();
        }

        txvPatientId.setText(Probe.AlertScanTitle);

        if (!DeviceConnActivity.uniqueProbe.isLive()) {
            if (Probe.intentBrowseActivity) {
                // CannotImport holds a string resource id; 0 means no error. It is shown once and
                // then reset.
                if (Probe.screenSplitImportImg == null || Probe.CannotImport != 0) {
                    if (Probe.CannotImport != 0) {
                        showToast(getString(Probe.CannotImport));
                        Probe.CannotImport = 0;

                    }
                } else {
                    if (Probe.freezeIntentBrowseActivity) {
                        usBladderImage1.setImageBitmap(Probe.screenSplitImportImg);
                        Probe.intentBrowseActivity = false;
                    }
                    captureBladderImage1 = Probe.screenSplitImportImg;

                    usBladderImage1.stopVolumeRight();

                    usBladderImage1.clearAnnotate();
                    clearDualLeftMeasure();
                    usBladderImage1.stopRoi();
                    usBladderImage1.setUsImgType("SCREEN_SPLIT");

                    //detect folder type for measure
                    if (ScreenSplitHelper.mFolderType == 0) {
                        redrawImportImgElement(Probe.presentOrPastValueHelper.redrawImportImgMeasureAndAnnotate(Probe.screenSplitImportText, usBladderImage1));
                    } else {
                        redrawImportImgElement(Probe.presentOrPastValueHelper.redrawImportImgJsonMeasureAndAnnotate(Probe.screenSplitImportJsonText, usBladderImage1));
                    }
                    usBladderImage1.setPresentOrPastValueHelper(Probe.presentOrPastValueHelper);
                    usBladderImage1.reDraw();


                    // The static import fields are cleared so the same image is not imported again
                    // on the next resume.
                    Probe.screenSplitImportImg = null;
                    Probe.screenSplitImportText.clear();
                    Probe.screenSplitImportJsonText.clear();
                }
                if (!Probe.freezeIntentBrowseActivity) {
                    Probe.startScan();
                }
            } else {
                // The scan is restarted on return, except after a connection error or when coming
                // back from the share screen.
                if (!getConnectionError && !shareActivityDisplay) {
                    Log.d(LelJNI.DEBUG_TAG, "onResume 1");
                    mToggleScan.performClick();
                }
                if (shareActivityDisplay) {
                    shareActivityDisplay = false;
                    dismissProgressDlg();
                }
            }
        }
        Probe.AlertEndExam = R.string.in_progress;

        keepScreenOn();



        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            txvPatientId.setMaxWidth(dpToPx(360));
            txvEndExam.setMaxWidth(dpToPx(300));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Auto-sizing is switched off first because TextView ignores setTextSize while
                // auto-sizing is on.
                txvEndExam.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                txvPatientId.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            txvEndExam.setTextSize(18);
            txvPatientId.setTextSize(18);

        } else {
            if (AppHelper.isPad(this)) {
                txvPatientId.setMaxWidth(dpToPx(360));
                txvEndExam.setMaxWidth(dpToPx(300));
            } else {
                txvPatientId.setMaxWidth(dpToPx(120));
                txvEndExam.setMaxWidth(dpToPx(100));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                txvEndExam.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                txvPatientId.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            txvEndExam.setTextSize(18);
            txvPatientId.setTextSize(18);
            // In portrait the fixed 18 size is applied first. After 500 ms, uniform auto-sizing is
            // turned on, stepping down from 18 to 3 dip so long text fits the narrower width.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int[] preSizeList = {18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3};
                        txvEndExam.setAutoSizeTextTypeUniformWithPresetSizes(preSizeList, TypedValue.COMPLEX_UNIT_DIP);
                        txvPatientId.setAutoSizeTextTypeUniformWithPresetSizes(preSizeList, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }, 500);
        }


        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName() + "_onResume");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1024) {
            boolean flag = true;
            int result = 0;
            // PERMISSION_GRANTED is 0 and a denial is -1, so OR-ing gives 0 only when every
            // permission was granted. An empty array leaves 0 and counts as granted.
            for (int res : grantResults) result |= res;
            if (result == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            } else {
                flag = false;
            }
            if (flag) {
                // mediaProjectionIntent must already be set when permission request 1024 is made,
                // since it is used here.
                requestMediaProjection(mediaProjectionIntent, mediaProjectionCallback);
            }
        }
    }

    public void requestMediaProjection(Intent data, ScreenRecordUtils.RequestMediaProjectionCallback callback) {
        // Only the latest callback is kept; a later call replaces the one waiting on request 1025.
        mediaProjectionCallback = callback;
        startActivityForResult(data, 1025);
    }
}
