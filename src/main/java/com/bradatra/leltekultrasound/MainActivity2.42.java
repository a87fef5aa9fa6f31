package com.bradatra.leltekultrasound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.MultiFrameData;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.Log;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback,
        Probe.ScanListener,
        Probe.InfoListener, Probe.UsbListener,
        MImageView.IPeakCallback,
        MImageView.CommonCallback,
        UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback,
        GestureParamCallback {

    private SharedPreferences prefs;
    private LinearLayout lytMenuPortrait;
    private FrameLayout frmBladderImage1;
    private RelativeLayout relativeInfo;
    private ScreenRecordUtils recordUtils;
    private Intent mediaProjectionIntent;
    private ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback;
    private boolean fullscreenOn = false;
    private ImageView imgScreenRecord;
    private ImageView imgScreenRecordPortrait;
    private ImageView imgFull;
    public boolean isRecording;
    private boolean isMultiFrameRecording;
    private Handler mHandler = new Handler();
    private long recordStart;
    private UsImageView mImageView,usBladderImage1;
    private MultiFrameData cMultiFrameData;
    private float fSetFPS4MultiFrame;
    private Runnable runnableFreezeRecorder;

    /**
     * This builds the screen recorder on first use and wires its results into the patient record
     * and the multi-frame data.
     */
    private void initRecordUtils(final View v) {
        new PatientInfo(getApplicationContext());
        // The patient model is read once, when the recorder is first built, and the capture
        // callback below keeps using that same model for every multi-frame image while the
        // recorder exists.
        final PatientModel assumeModel = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
        // The recorder and its callbacks are created only once, so later calls with another view
        // reuse the first view and patient model captured here.
        if (recordUtils == null) {
            recordUtils = new ScreenRecordUtils(this, new ScreenRecordUtils.RequestScreenRecordUtilCallback() {
                @Override
                public void requestPermissions(String[] permissions, int requestCode, Intent mediaProjectionIntent, ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback) {
                    MainActivity2.this.mediaProjectionIntent = mediaProjectionIntent;
                    MainActivity2.this.mediaProjectionCallback = mediaProjectionCallback;
                }

                @Override
                public void requestMediaProjection(Intent mediaProjectionIntent, ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback) {
                    MainActivity2.this.mediaProjectionIntent = mediaProjectionIntent;
                    MainActivity2.this.mediaProjectionCallback = mediaProjectionCallback;
                    MainActivity2.this.requestMediaProjection(mediaProjectionIntent,mediaProjectionCallback);
                }

                @Override
                public boolean shouldShowRequestPermissionRationale(String permission) {
                    // A rationale is never shown.
                    return false;
                }

                @Override
                public void screenCaptureStatusChanged(final boolean isRecording, final String path,final boolean isInterrupted) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("LesonoDEBUG", "DCM Record screenCaptureStatusChanged");
                            Log.d("2025xxxx", "End0 = "+cMultiFrameData.getItem(0));
                            Log.d("2025xxxx", "End1 = "+cMultiFrameData.getItem(1));
                            Log.d("2025xxxx", "End2 = "+cMultiFrameData.getItem(2));
                            Log.d("2025xxxx", "End3 = "+cMultiFrameData.getItem(3));
                            Log.d("2025xxxx", "End4 = "+cMultiFrameData.getItem(4));
                            Log.d("2025xxxx", "End5 = "+cMultiFrameData.getItem(5));
                            Log.d("2025xxxx", "End6 = "+cMultiFrameData.getItem(6));
                            Log.d("2025xxxx", "End7 = "+cMultiFrameData.getItem(7));
                            Log.d("2025xxxx", "End8 = "+cMultiFrameData.getItem(8));
                            Log.d("2025xxxx", "End9 = "+cMultiFrameData.getItem(9));

                            // All ten slots go to the database together, and the data is cleared
                            // before the next capture starts so that it begins empty.
                            saveMultiFrameImagesPathToDB(cMultiFrameData.getItem(0), cMultiFrameData.getItem(1), cMultiFrameData.getItem(2), cMultiFrameData.getItem(3), cMultiFrameData.getItem(4), cMultiFrameData.getItem(5), cMultiFrameData.getItem(6), cMultiFrameData.getItem(7),cMultiFrameData.getItem(8), cMultiFrameData.getItem(9));
                            cMultiFrameData.Clear();
                            // A capture that ends normally while multi-frame recording is still on
                            // clicks the record button again to start the next one.
                            if(!isInterrupted && isMultiFrameRecording){ // Auto prepare to capture next Multi-Frame
                                imgScreenRecord.performClick();
                            }
                            showToast(getString(R.string.image_saved));
                        }
                    });
                }

                @Override
                public void screenRecordStatusChanged(boolean isRecording, String path) {
                    setProgressDlgVisibility(false);
                    File result = null;
                    // A finished recording with a file adds one value to every per-image field of
                    // the current patient. The fields it has no data for get "N", "0_0" spacing or
                    // an empty report. The model is then written back once at the end.
                    if (!isRecording && path != null) {
                        result = new File(path);
                        new PatientInfo(v.getContext());
                        long assumeID = CurrentPatientInfo.getPatientId();
                        PatientModel assumeModel = PatientInfo.getPatientInfo(assumeID);
                        PrefrenceData.getInstance().saveImage(path);
                        String newImage = PrefrenceData.getInstance().getNewImage();
                        assumeModel.addImage(newImage);

                        long imageTimeDate = System.currentTimeMillis();
                        Utils.saveImageTimeDate(imageTimeDate);
                        String newTime = PrefrenceData.getInstance().getNewTime();
                        String newDate = PrefrenceData.getInstance().getNewDate();
                        assumeModel.addImageTime(newTime);
                        assumeModel.addImageDate(newDate);

                        Utils.saveReportData("N","N","N","N","N","N","N");
                        String newMeasureData = PrefrenceData.getInstance().getNewMeasureData();
                        String newEllipseData = PrefrenceData.getInstance().getNewEllipseData();
                        String newPolygonData = PrefrenceData.getInstance().getNewPolygonData();
                        String newBladderLeftData = PrefrenceData.getInstance().getNewBladderLeftData();
                        String newBladderRightData = PrefrenceData.getInstance().getNewBladderRightData();
                        String newBladderVolumeData = PrefrenceData.getInstance().getNewBladderVolumeData();
                        String newMVerticalMeasureData = PrefrenceData.getInstance().getNewMVerticalMeasureData();
                        assumeModel.addMeasureData(newMeasureData);
                        assumeModel.addEllipseData(newEllipseData);
                        assumeModel.addPolygonData(newPolygonData);
                        assumeModel.addBladderLeftData(newBladderLeftData);
                        assumeModel.addBladderRightData(newBladderRightData);
                        assumeModel.addBladderVolumeData(newBladderVolumeData);
                        assumeModel.addMVerticalMeasureData(newMVerticalMeasureData);

                        Utils.savePixelSpacing("0_0");
                        String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();
                        assumeModel.addPixelSpacing(newPixelSpacing);

                        Utils.saveRowAndColumn("N","N");
                        String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
                        String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();
                        assumeModel.addRowsNum(newRowsNum);
                        assumeModel.addColumnsNum(newColumnsNum);

                        Utils.saveSSID("N");
                        Utils.saveFrameTime("N");
                        String newSSID = PrefrenceData.getInstance().getNewSSID();
                        String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
                        assumeModel.addSSID(newSSID);
                        assumeModel.addFrameTime(newFrameTime);

                        Utils.saveSeries("N");
                        String newSeries = PrefrenceData.getInstance().getNewSeries();
                        assumeModel.addSeries(newSeries);

                        PrefrenceData.getInstance().savePWInfo("N");
                        String newPWInfo = PrefrenceData.getInstance().getNewPWInfo();
                        assumeModel.addPWInfo(newPWInfo);

                        PrefrenceData.getInstance().saveReviewReEditImage("N");
                        String newReviewReEditImage = PrefrenceData.getInstance().getNewReviewReEditImage();
                        assumeModel.addReviewReEditImage(newReviewReEditImage);

                        PrefrenceData.getInstance().saveReviewReEditInfo("N");
                        String newReviewReEditInfo = PrefrenceData.getInstance().getNewReviewReEditInfo();
                        assumeModel.addReviewReEditInfo(newReviewReEditInfo);

                        PatientInfo.updatePatientInfo(assumeID, assumeModel);
                    } else if (!isRecording && path == null) {
                        if (mHandler != null)mHandler.removeCallbacks(runnableFreezeRecorder);
                        MainActivity2.this.isRecording = false;
                        if (fullscreenOn) imgFull.performClick();
                    } else if (isRecording && path != null) {
                        // The delay comes from the stored setting index (0 when unset) into the
                        // probe's list of durations, in seconds.
                        recordStart = SystemClock.uptimeMillis();
                        Probe.screenRecordStatus = prefs.getInt("LEL_SYS_SETTING_SCREEN_RECORD", 0);
                        mHandler.postDelayed(runnableFreezeRecorder, Probe.sysSettingScreenRecordList[Probe.screenRecordStatus] * 1000);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The icons follow the activity's own recording flag, not the callback
                            // argument. The icon and the tag always name the same drawable.
                            imgScreenRecord.setImageResource(MainActivity2.this.isRecording ? R.drawable.record_stop : R.drawable.record_normal);
                            imgScreenRecordPortrait.setImageResource(MainActivity2.this.isRecording ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                            imgScreenRecordPortrait.setTag(!MainActivity2.this.isRecording ? R.drawable.icon_make_video_btn : R.drawable.icon_stop_making_video_icon_btn);
                        }
                    });

                }

                @Override
                public void recordStop() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.record_stop));
                        }
                    });
                }

                @Override
                public void boundaryMarkerStop() {
                    MainActivity2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both views stop their boundary markers, whether or not the dual view
                            // is shown.
                            mImageView.stopBoundaryMarker();
                            usBladderImage1.stopBoundaryMarker();
                        }
                    });
                }

                @Override
                public void screenCaptureBitmap(Bitmap bitmap, Point videoMargin) {
                    // The capture callback scales and saves one multi-frame image. It then fills
                    // the frame data with the matching date, time, spacing, device, timing, series
                    // and PW values.
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    final int config = getResources().getConfiguration().orientation;
                    int sw = 0, rw = 0;
                    int sh = 0, rh = 0;

                    if (config == Configuration.ORIENTATION_LANDSCAPE) {
                        rw = relativeInfo.getWidth();
                        // In landscape the vertical margin counts on both edges and the horizontal
                        // one on a single edge. Portrait swaps the two.
                        sh = videoMargin.y * 2;
                        sw = videoMargin.x;
                    } else {
                        rh = lytMenuPortrait.getHeight();
                        sh = videoMargin.y;
                        sw = videoMargin.x * 2;
                    }

                    // The size setting is stored as text. A non-numeric value makes
                    // Integer.valueOf throw.
                    int multiFrameSize = Integer.valueOf(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_size"));

                    int scaledWidth = 0, scaledHeight = 0;
                    float ratio = 0f;
                    Bitmap bitmaptoSave = null;
                    if (w > h) { // LandScape
                        // The longer side is scaled to the configured size and the aspect ratio is
                        // kept. With a size of 800, a 1920x1080 frame becomes 800x450.
                        ratio = (multiFrameSize / (float) w);
                        scaledWidth = (int) (w * ratio);
                        scaledHeight = (int) (h * ratio);
                        bitmaptoSave = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    }else { // Portrait
                        ratio = (multiFrameSize / (float) h);
                        scaledWidth = (int) (w * ratio);
                        scaledHeight = (int) (h * ratio);
                        bitmaptoSave = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    }

                    Utils.saveMultiFrameImageWithInfo(assumeModel, cMultiFrameData, bitmaptoSave,MainActivity2.this, 0, 0, w, h);
                    String newImage = PrefrenceData.getInstance().getNewImage();
                    // The scaled copy is recycled only after it has been saved and the new image
                    // name has been read. It must not be touched afterwards.
                    bitmaptoSave.recycle();

                    long imageTimeDate = System.currentTimeMillis();
                    // Each Utils/PrefrenceData save is read straight back with the matching getNew
                    // call, so the save must come before its read.
                    Utils.saveImageTimeDate(imageTimeDate);
                    String newTime = PrefrenceData.getInstance().getNewTime();
                    String newDate = PrefrenceData.getInstance().getNewDate();
                    // Slots filled by this callback: 1 date, 2 time, 3 pixel spacing, 6 SSID, 7
                    // frame time, 8 series, 9 PW info. Slots 0, 4 and 5 are not set here.
                    cMultiFrameData.addItem(1, newDate);
                    cMultiFrameData.addItem(2, newTime);

                    // The saved image above uses the full bitmap size. Only the pixel spacing uses
                    // the image area left after the margins and the panels are taken off.
                    // Landscape example: 1920x1080 with a 320 px info panel and videoMargin (0,
                    // 20) leaves 1600x1040. Dual view then halves this to 800x1040.
                    if (config == Configuration.ORIENTATION_LANDSCAPE) {
                        w = w - rw - sw;
                        h = h - sh;
                    } else {
                        w = w - sw;
                        h = h - rh - sh;
                    }

                    if(frmBladderImage1.getVisibility() == View.VISIBLE) w = (int) (w * 0.5f); // Dual view: the image takes half of the width
                    if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_M || DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW) h = (int) (h * 0.5f); // M and PW modes: the image takes half of the height

                    String strPixelSpacing = DeviceConnActivity.uniqueProbe.LelGetDicomPixelSpacing(DeviceConnActivity.uniqueProbe.getDepth(), DeviceConnActivity.uniqueProbe.getImageWidthPx(),DeviceConnActivity.uniqueProbe.getImageHeightPx(), w, h);
                    String[] strPixelSpacingPieces = strPixelSpacing.split("_");

                    // To maintain Scaling Ratio
                    String pixelSpacingTwoPix = ((Float.parseFloat(strPixelSpacingPieces[0]))/Utils.ratioForMultiFrameDICOMRecordImageSize) + "_" + ((Float.parseFloat(strPixelSpacingPieces[1]))/Utils.ratioForMultiFrameDICOMRecordImageSize);
                    Utils.savePixelSpacing(pixelSpacingTwoPix);

                    String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();
                    cMultiFrameData.addItem(3, newPixelSpacing);

                    String deviceID="";
                    if (DeviceConnActivity.usbMode) deviceID = "12345678";
                    else {
                        // Quotes are stripped before splitting on "-". A retry SSID of "AB-CD-EF"
                        // gives "EF". With fewer than three pieces, the second piece of the
                        // connected SSID is used.
                        if (Probe.retrySSID.replaceAll("\"","").split("-").length < 3) deviceID = WifiControl.getConnectedSSID().replaceAll("\"","").split("-")[1];
                        else deviceID = Probe.retrySSID.replaceAll("\"","").split("-")[2]; // Replace double-quote and get device ID (String)
                    }
                    // The probe type is written in lower-case hex, so type 26 with ID "EF" is
                    // stored as "1a.EF".
                    Utils.saveSSID(String.format("%x",DeviceConnActivity.uniqueProbe.getRealProbeType()) + "." + deviceID);

                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    // This is the frame interval in milliseconds, not a rate. 20 fps gives
                    // "50.00". Locale.ENGLISH keeps the decimal point as "." whatever the device
                    // locale.
                    String fps = df.format(1/fSetFPS4MultiFrame*1000);
                    Utils.saveFrameTime(fps);
                    String newSSID = PrefrenceData.getInstance().getNewSSID();
                    String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
                    cMultiFrameData.addItem(6, newSSID);
                    cMultiFrameData.addItem(7, newFrameTime);

                    // Series codes: B=1, BM=2, M=3, PW=4, frozen image=5. Any other mode stays 0.
                    int neweries = 0;
                    switch (DeviceConnActivity.uniqueProbe.getMode()) {
                        case MODE_B:
                            neweries = 1;
                            break;
                        case MODE_BM:
                            neweries = 2;
                            break;
                        case MODE_M:
                            neweries = 3;
                            break;
                        case MODE_PW:
                            neweries = 4;
                            break;
                        case MODE_FREEZE_IMAGE:
                            neweries = 5;
                            break;
                    }

                    Utils.saveSeries(neweries + "");
                    String newSeries = PrefrenceData.getInstance().getNewSeries();
                    cMultiFrameData.addItem(8, newSeries);

                    Utils.savePWInfo(DeviceConnActivity.uniqueProbe.getMode(), newImage, getPWInfo());
                    String newPWInfo = PrefrenceData.getInstance().getNewPWInfo();
                    cMultiFrameData.addItem(9, newPWInfo);
                }
            });
        }
    }

}
