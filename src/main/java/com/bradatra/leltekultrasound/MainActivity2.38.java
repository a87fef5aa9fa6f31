package com.bradatra.leltekultrasound;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.model.Burning;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity2 extends BaseActivity
        implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener
        , MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback
        , UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {
    // General
    private Handler mHandler = new Handler();
    private int normalDualScreen_Step;

    // Burning test
    private TextView txvBurningTime, txvBurningVbat;
    private Runnable mBurningTime, mBurningTest;
    int FT;
    private int Temperature, BatteryLevel;
    private boolean LowBattery, OverHeat;
    private int UI_frmaeRate;
    String tag;


    /**
     * Starts or stops a burn-in run. A start saves the freeze timer, disables it and begins two
     * repeating loops. A stop restores the timer, closes the run with its end tags and cancels
     * both loops. Each start should be matched by one stop.
     */
    private void BurningTest(boolean isStart) {
        if (isStart) {
            float fr = Probe.getFrameRateBmode();
            int scanNum = DeviceConnActivity.uniqueProbe.getScanlinesBmode();
            // This must be read before setFreezeTimer(0) below, so that a stop can restore it. A
            // second start without a stop would save the 0 instead.
            FT =  DeviceConnActivity.uniqueProbe.getFreezeTimer();

            // Gauge value indexes: 1 SOC, 2 voltage, 3 current, 4 capacity, 5 temperature, 6 power
            mBurningTime = new Runnable() {
                @Override
                public void run() {
                    txvBurningTime.setText("Time(ms): " + Burning.burningDurationInfo());
                    txvBurningVbat.setText("vbat: " + LelJNI.LelGetBurninigVbat() +
                            ", gSOC: " + LelJNI.LelGetBurninigGaugeValue(1) +
                            ", gVol: " + LelJNI.LelGetBurninigGaugeValue(2) +
                            ", gCur: " + LelJNI.LelGetBurninigGaugeValue(3) +
                            ", gPower: " + LelJNI.LelGetBurninigGaugeValue(6)+" W"+
                            ", gTemp: " + LelJNI.LelGetBurninigGaugeValue(5));
                    // The runnable reposts itself, so the on-screen readout refreshes every second
                    // until the stop branch removes it.
                    mHandler.postDelayed(mBurningTime, 1 * 1000);
                }
            };

            mBurningTest = new Runnable() {
                @Override
                public void run() {
                    // One comma-separated record per call. Column order is fixed by this
                    // concatenation, so new fields should be appended at the end to keep earlier
                    // columns in place.
                    Burning.burningRecord(Probe.retrySSID + "," +
                            Probe.getFPS() + "," +
                            DeviceConnActivity.uniqueProbe.getScanlinesBmode() + "," +
                            Burning.startBurningTime + "," +
                            Integer.toHexString(LelJNI.LelGetFpgaRev()) + "," +
                            Temperature + "," +
                            BatteryLevel  + "," +
                            LelJNI.LelGetBurninigVbat() + "," +
                            LelJNI.LelGetBurninigGaugeValue(1) + "," +
                            LelJNI.LelGetBurninigGaugeValue(2) + "," +
                            LelJNI.LelGetBurninigGaugeValue(3) + "," +
                            LelJNI.LelGetBurninigGaugeValue(4) + "," +
                            LelJNI.LelGetBurninigGaugeValue(5)+ "," +
                            LelJNI.LelGetBurninigGaugeValue(6)+ "," +
                            UI_frmaeRate + "," +
                            DeviceConnActivity.uniqueProbe.checkBatteryCurrentLevel()
                    );
                    // Reposts itself, giving one record every 10 s while the run is active.
                    mHandler.postDelayed(mBurningTest, 10 * 1000);
                }
            };

            txvBurningTime.setVisibility(View.VISIBLE);
            txvBurningVbat.setVisibility(View.VISIBLE);
            // Setting the timer to 0 applies for the whole run. The stop branch puts back the
            // value saved in FT.
            DeviceConnActivity.uniqueProbe.setFreezeTimer(0);
            Burning.startBurningTest(Probe.retrySSID + "_" + String.valueOf(fr) + "_" + String.valueOf(scanNum));
            mHandler.postDelayed(mBurningTime, 1 * 1000);
            // The first readout comes after 1 s and the first record after 10 s, not immediately.
            mHandler.postDelayed(mBurningTest, 10 * 1000);
        }else{
            DeviceConnActivity.uniqueProbe.setFreezeTimer(FT);
            txvBurningTime.setVisibility(View.GONE);
            txvBurningVbat.setVisibility(View.GONE);
            if(LowBattery) {
                tag = tag+"---Low Battery End---";
            }
            if(OverHeat){
                tag = tag+"---Over Heat End---";
            }

            Log.d("Burning", "tag:"+tag);
            Burning.finBurningTest(tag);
            // Reset so the next run's end markers do not carry over from this one.
            tag = "";
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(mBurningTest);
                mHandler.removeCallbacksAndMessages(mBurningTime);
                // Once the pending posts are removed, neither loop can repost itself, so both
                // stop.
                mHandler.removeCallbacks(mBurningTest);
                mHandler.removeCallbacks(mBurningTime);
            }
        }
    }


    /**
     * Appends one multi-frame capture to the current patient's record. Each field is first saved
     * to preferences and then read back through the matching getNew* call, so every save must come
     * before its get.
     */
    private void saveMultiFrameImagesPathToDB(String concatImagesPaths, String Date, String Time,
                                              String concatPS, String concatImageRows, String concatImageColumns,
                                              String concatSSID, String concatFrameTime, String concatSeries, String concatPWInfo) {
        // Get patient id and patient info. based on it
        PatientInfo dbDataSource = new PatientInfo(getApplicationContext());
        long patientId = CurrentPatientInfo.getPatientId();
        PatientModel patientModel = dbDataSource.getPatientInfo(patientId);

        // Change image path "string" to actual image paths
        List<String> imagePathsList = new ArrayList<>(Arrays.asList(concatImagesPaths.split(";")));

        // Setup new PatientInfo data
        PrefrenceData preferenceData = PrefrenceData.getInstance();
        preferenceData.saveImage(concatImagesPaths);
        patientModel.addImage(preferenceData.getNewImage());

        preferenceData.saveDate(Date);
        preferenceData.saveTime(Time);
        String newTime = preferenceData.getNewTime();
        String newDate = preferenceData.getNewDate();
        patientModel.addImageTime(newTime);
        patientModel.addImageDate(newDate);

        Utils.savePixelSpacing(concatPS);
        String newConcatPS = preferenceData.getNewPixelSpacing();
        patientModel.addPixelSpacing(newConcatPS);

        Utils.saveRowAndColumn(concatImageRows, concatImageColumns);
        String newImageRows = preferenceData.getNewRowsNum();
        String newImageColumns = preferenceData.getNewColumnsNum();
        patientModel.addRowsNum(newImageRows);
        patientModel.addColumnsNum(newImageColumns);

        Utils.saveSSID(concatSSID);
        Utils.saveFrameTime(concatFrameTime);
        String newConcatSSID = preferenceData.getNewSSID();
        String newConcatFrameTime = preferenceData.getNewFrameTime();
        patientModel.addSSID(newConcatSSID);
        patientModel.addFrameTime(newConcatFrameTime);

        Utils.saveSeries(concatSeries);
        String newSeries = preferenceData.getNewSeries();
        patientModel.addSeries(newSeries);

        // One "N" per image, separated by ";"
        String DoReload = "";
        // Builds one "N" per image, e.g. 3 paths give "N;N;N". This keeps the report and re-edit
        // fields aligned entry-by-entry with the image list.
        for (int i = 0; i < imagePathsList.size(); i++) {
            if (i == imagePathsList.size() - 1)
                DoReload += "N";
            else
                DoReload += "N" + ";";
        }
        //Clear the Report data
        Utils.saveReportData(DoReload, DoReload, DoReload, DoReload, DoReload, DoReload, DoReload);
        // All seven report fields were saved with the same "N" string, so each gets one cleared
        // entry per new image.
        String newreportMeasureData = preferenceData.getNewMeasureData();
        String newreportEllipseData = preferenceData.getNewEllipseData();
        String newreportPolygonData = preferenceData.getNewPolygonData();
        String newreportBladderLeftData = preferenceData.getNewBladderLeftData();
        String newreportBladderRightData = preferenceData.getNewBladderRightData();
        String newreportBladderVolumeData = preferenceData.getNewBladderVolumeData();
        String newreportMVerticalMeasureData = preferenceData.getNewMVerticalMeasureData();
        patientModel.addMeasureData(newreportMeasureData);
        patientModel.addEllipseData(newreportEllipseData);
        patientModel.addPolygonData(newreportPolygonData);
        patientModel.addBladderLeftData(newreportBladderLeftData);
        patientModel.addBladderRightData(newreportBladderRightData);
        patientModel.addBladderVolumeData(newreportBladderVolumeData);
        patientModel.addMVerticalMeasureData(newreportMVerticalMeasureData);

        //Clear the ReEdit data
        preferenceData.saveReviewReEditImage(DoReload);
        String newReviewReEditImage = preferenceData.getNewReviewReEditImage();
        patientModel.addReviewReEditImage(newReviewReEditImage);
        preferenceData.saveReviewReEditInfo(DoReload);
        String newReviewReEditInfo = preferenceData.getNewReviewReEditInfo();
        patientModel.addReviewReEditInfo(newReviewReEditInfo);

        // PW Info.
        preferenceData.savePWInfo(concatPWInfo);
        String newPWInfo = preferenceData.getNewPWInfo();
        patientModel.addPWInfo(newPWInfo);

        // Update patient info. data
        PatientInfo.updatePatientInfo(patientId, patientModel);
    }

    /**
     * Runs only while the shared-preference flag is set. The flag is cleared first, so the start
     * date and time are written once per exam.
     */
    private void createExamStartDateTime() {
        PatientInfo dbDataSource = new PatientInfo(getApplicationContext());
        if (dbDataSource.getSharedPrefCreateExamStartDateTime()) {
            // Set the shared pref. flag as false
            PatientInfo.setSharedPrefCreateExamStartDateTime(false);

            // Get patient id and patient info. based on it
            long patientId = CurrentPatientInfo.getPatientId();
            PatientModel patientModel = dbDataSource.getPatientInfo(patientId);

            // Create "formatter" for converting current time to current exam start date and time
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            // HH gives a 24-hour clock. Locale.ENGLISH keeps the output the same whatever the
            // device locale is.
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

            // Generate exam start time
            long initCurrentStartTime = System.currentTimeMillis();
            patientModel.set_startTime(initCurrentStartTime);

            // Generate exam start date
            Date date = new Date(initCurrentStartTime);
            String initCurrentStartDate = dateFormatter.format(date);
            patientModel.set_date(initCurrentStartDate);

            // Generate exam start time
            String initCurrentStartTime2 = timeFormatter.format(date);
            patientModel.set_time(initCurrentStartTime2);

            // Update patient info. data
            dbDataSource.updatePatientInfo(patientId, patientModel);
        }
    }


    /**
     * True only when normalDualScreen_Step is 1 or 2.
     */
    private boolean isBBmode() {
        return normalDualScreen_Step == 2 || normalDualScreen_Step == 1;
    }
}
