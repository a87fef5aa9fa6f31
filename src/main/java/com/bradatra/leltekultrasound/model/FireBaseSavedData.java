/*
 * Gathers status values for one probe session through setters: versions, retry error codes and
 * percentages, device ids, battery and temperature readings, and reconnect failure flags.
 * RecordFireBaseInfo then reports them to Firebase Crashlytics in one go. It stamps the end time
 * and attaches each value as a custom key, together with a user id, to a non-fatal
 * RuntimeException that is thrown and caught on purpose. Afterwards it resets every field to its
 * default so the same object can collect the next session. The report is skipped for builds whose
 * application id lacks "bradatra", but the reset still runs. The SSID sent comes from Probe, not
 * from setSSID.
 */
package com.bradatra.leltekultrasound.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bradatra.leltekultrasound.BuildConfig;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.util.Date;
import java.util.Locale;

public class FireBaseSavedData {

    /**
     * Text fields start as "" and go back to "" after each report, so any value whose setter
     * wasn't called is sent as an empty string.
     */
    private String mSSID = "";
    private String mStartTime = "";
    private String mEndTime = "";
    private String mCurrFPGAVer = "";
    private String mUpdateFPGAVer = "";
    private String mRetry1ErrorCode = "";
    private String mRetry1Percentage = "";
    private String mRetry2ErrorCode = "";
    private String mRetry2Percentage = "";
    private String mErrorCode = "";
    private String mSHA256 = "";
    private String mProbeType = "";

    private String mSWVersion = "";
    private String mWiFiCurrentVersion = "";
    private String mWiFiUpgradeVersion = "";
    private String mWiFiUpgradeCode = "";
    private String mWiFiGeneration = "";
    private String mFPGAID = "";
    /**
     * Boolean fields start false and are sent as boolean custom keys, so an unset flag reports
     * false.
     */
    private boolean mUpgradeSuccess = false;
    private String mSPIProgressPercentage = "";
    private String mBatteryLife = "";
    private String mTemperature = "";
    private String mVendorID = "";
    private String mProductID = "";
    private String mSpeciesID = "";
    private String mBoardID = "";

    /**
     * These failure flags and error codes are reported under the keys that begin with "Reconnect".
     */
    private boolean mInitTemperatureFail = false;
    private boolean mInitBatteryFail = false;
    private boolean mUsedByOtherFail = false;
    private boolean mSystem1Fail = false;
    private String mSystem1FailErrorCode = "";
    private boolean mSystem2Fail = false;
    private String mSystem2FailErrorCode = "";
    private String mSystem3FailErrorCode = "";

    /**
     * Plain setters with no checks. Each value is kept until the next RecordFireBaseInfo call
     * clears it, and a later call with the same setter overwrites the earlier value.
     */
    public void setSSID(String ssid) {mSSID = ssid;}

    public void setStartTime(String startTime) {mStartTime = startTime;}

    public void setEndTime(String endTime) {mEndTime = endTime;}

    public void setCurrFPGAVer(String currFPGAVer) {mCurrFPGAVer = currFPGAVer;}

    public void setUpdateFPGAVer(String updateFPGAVer) {mUpdateFPGAVer = updateFPGAVer;}

    public void setRetry1ErrorCode(String retry1ErrorCode) {mRetry1ErrorCode = retry1ErrorCode;}

    public void setRetry1Percentage(String retry1Percentage) {mRetry1Percentage = retry1Percentage;}

    public void setRetry2ErrorCode(String retry2ErrorCode) {mRetry2ErrorCode = retry2ErrorCode;}

    public void setRetry2Percentage(String retry2Percentage) {mRetry2Percentage = retry2Percentage;}

    public void setErrorCode(String errorCode) {mErrorCode = errorCode;}

    public void setSHA256(String SHA256) {mSHA256 = SHA256;}

    public void setProbeType(String probeType) {mProbeType = probeType;}

    public void setSWVersion(String SWVersion) {mSWVersion = SWVersion;}

    public void setWiFiCurrentVersion(String WiFiCurrentVersion) {mWiFiCurrentVersion = WiFiCurrentVersion;}

    public void setWiFiUpgradeVersion(String WiFiUpgradeVersion) {mWiFiUpgradeVersion = WiFiUpgradeVersion;}

    public void setWiFiUpgradeCode(String WiFiUpgradeCode) {mWiFiUpgradeCode = WiFiUpgradeCode;}

    public void setWiFiGeneration(String WiFiGeneration) {mWiFiGeneration = WiFiGeneration;}

    public void setFPGAID(String FPGAID) {mFPGAID = FPGAID;}

    public void setUpgradeSuccess(boolean upgradeSuccess) {mUpgradeSuccess = upgradeSuccess;}

    public void setSPIProgressPercentage(String SPIProgressPercentage) {mSPIProgressPercentage = SPIProgressPercentage;}

    public void setBatteryLife(String batteryLife) {mBatteryLife = batteryLife;}

    public void setTemperature(String temperature) {mTemperature = temperature;}

    public void setVendorID(String vendorID) {mVendorID = vendorID;}

    public void setProductID(String productID) {mProductID = productID;}

    public void setSpeciesID(String speciesID) {mSpeciesID = speciesID;}

    public void setBoardID(String boardID) {mBoardID = boardID;}

    public void setInitTemperatureFail(boolean initTemperatureFail) {mInitTemperatureFail = initTemperatureFail;}

    public void setInitBatteryFail(boolean initBatteryFail) {mInitBatteryFail = initBatteryFail;}

    public void setUsedByOtherFail(boolean usedByOtherFail) {mUsedByOtherFail = usedByOtherFail;}

    public void setSystem1Fail(boolean system1Fail) {mSystem1Fail = system1Fail;}

    public void setSystem1FailErrorCode(String system1FailErrorCode) {mSystem1FailErrorCode = system1FailErrorCode;}

    public void setSystem2Fail(boolean system2Fail) {mSystem2Fail = system2Fail;}

    public void setSystem2FailErrorCode(String system2FailErrorCode) {mSystem2FailErrorCode = system2FailErrorCode;}

    public void setSystem3FailErrorCode(String system3FailErrorCode) {mSystem3FailErrorCode = system3FailErrorCode;}


    /**
     * ExecuteFireBaseExample reads the values back through these getters; it calls every getter
     * except getSSID.
     */
    public String getSSID() {return mSSID;}

    public String getStartTime() {return mStartTime;}

    public String getEndTime() {return mEndTime;}

    public String getCurrFPGAVer() {return mCurrFPGAVer;}

    public String getUpdateFPGAVer() {return mUpdateFPGAVer;}

    public String getRetry1ErrorCode() {return mRetry1ErrorCode;}

    public String getRetry1Percentage() {return mRetry1Percentage;}

    public String getRetry2ErrorCode() {return mRetry2ErrorCode;}

    public String getRetry2Percentage() {return mRetry2Percentage;}

    public String getErrorCode() {return mErrorCode;}

    public String getSHA256() {return mSHA256;}

    public String getProbeType() {return mProbeType;}

    public String getSWVersion() {return mSWVersion;}

    public String getWiFiCurrentVersion() {return mWiFiCurrentVersion;}

    public String getWiFiUpgradeVersion() {return mWiFiUpgradeVersion;}

    public String getWiFiUpgradeCode() {return mWiFiUpgradeCode;}

    public String getWiFiGeneration() {return mWiFiGeneration;}

    public String getFPGAID() {return mFPGAID;}

    public boolean getUpgradeSuccess() {return mUpgradeSuccess;}

    public String getSPIProgressPercentage() {return mSPIProgressPercentage;}

    public String getBatteryLife() {return mBatteryLife;}

    public String getTemperature() {return mTemperature;}

    public String getVendorID() {return mVendorID;}

    public String getProductID() {return mProductID;}

    public String getSpeciesID() {return mSpeciesID;}

    public String getBoardID() {return mBoardID;}

    public boolean getInitTemperatureFail() {return mInitTemperatureFail;}

    public boolean getInitBatteryFail() {return mInitBatteryFail;}

    public boolean getUsedByOtherFail() {return mUsedByOtherFail;}

    public boolean getSystem1Fail() {return mSystem1Fail;}

    public String getSystem1FailErrorCode() {return mSystem1FailErrorCode;}

    public boolean getSystem2Fail() {return mSystem2Fail;}

    public String getSystem2FailErrorCode() {return mSystem2FailErrorCode;}

    public String getSystem3FailErrorCode() {return mSystem3FailErrorCode;}


    /**
     * Call this once the setters for a session are done. It sends the values and then clears them,
     * so a second call without new setters reports only defaults plus a fresh end time.
     */
    public void RecordFireBaseInfo() {
        // The end time is written day first with hours, minutes and seconds, and uses the English
        // locale whatever the device locale is.
        java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        long time = System.currentTimeMillis();
        Date curDate = new Date(time);
        String endTime = simpleDateFormat.format(curDate);
        // Set just before reporting, so the "End Time" key always carries this call's time and
        // replaces any value given to setEndTime earlier.
        setEndTime(endTime);

        ExecuteFireBaseExample();
        // Runs after the report, and also when the report was skipped by the application id check,
        // so values never carry over to the next session.
        ResetFirebaseInfo();
    }

    /**
     * Attaches every collected value to Crashlytics and records one non-fatal exception that
     * carries them. The exception exists only to carry the report.
     */
    private void ExecuteFireBaseExample(){
        // Builds whose application id lacks "bradatra" report nothing to Crashlytics.
        if (!BuildConfig.APPLICATION_ID.contains("bradatra")) {
            return;
        }

        try {
            // TestException always throws, so the catch block below always runs and does all the
            // reporting.
            TestException();
        } catch (RuntimeException e) {
            // In USB mode, the fixed label "USB700" replaces the Wi-Fi SSID taken from
            // Probe.retrySSID.
            if (!Probe.USBMode)
                FirebaseCrashlytics.getInstance().setCustomKey("SSID = ", Probe.retrySSID);
            else
                FirebaseCrashlytics.getInstance().setCustomKey("SSID = ", "USB700");
            // Each key is set on the shared Crashlytics instance. Setting a key again replaces its
            // value, so each report overwrites the previous session's keys of the same name.
            FirebaseCrashlytics.getInstance().setCustomKey("Current FPGA Version = ", getCurrFPGAVer());
            FirebaseCrashlytics.getInstance().setCustomKey("Upgrade FPGA Version = ", getUpdateFPGAVer());
            FirebaseCrashlytics.getInstance().setCustomKey("Start Time = ", getStartTime());
            FirebaseCrashlytics.getInstance().setCustomKey("End Time = ", getEndTime());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 1 Error Code = ", getRetry1ErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 1 Percentage = ", getRetry1Percentage());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 2 Error Code = ", getRetry2ErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Retry 2 Percentage = ", getRetry2Percentage());
            FirebaseCrashlytics.getInstance().setCustomKey("Upgrade Fail Error Code = ", getErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("SHA256 = ", getSHA256());
            FirebaseCrashlytics.getInstance().setCustomKey("Probe Type = ", getProbeType());

            // Software, Wi-Fi and hardware id values follow, sent as strings except "Upgrade
            // Success", which uses the boolean overload.
            FirebaseCrashlytics.getInstance().setCustomKey("SW Version = ", getSWVersion());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Current Version = ", getWiFiCurrentVersion());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Upgrade Version = ", getWiFiUpgradeVersion());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Upgrade Code = ", getWiFiUpgradeCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Wi-Fi Generation = ", getWiFiGeneration());
            FirebaseCrashlytics.getInstance().setCustomKey("FPGA ID = ", getFPGAID());
            FirebaseCrashlytics.getInstance().setCustomKey("Upgrade Success = ", getUpgradeSuccess());
            FirebaseCrashlytics.getInstance().setCustomKey("SPI Progress Percentage = ", getSPIProgressPercentage());
            FirebaseCrashlytics.getInstance().setCustomKey("Battery Life = ", getBatteryLife());
            FirebaseCrashlytics.getInstance().setCustomKey("Temperature = ", getTemperature());
            FirebaseCrashlytics.getInstance().setCustomKey("Vendor ID = ", getVendorID());
            FirebaseCrashlytics.getInstance().setCustomKey("Product ID = ", getProductID());
            FirebaseCrashlytics.getInstance().setCustomKey("Species ID = ", getSpeciesID());
            FirebaseCrashlytics.getInstance().setCustomKey("Board ID = ", getBoardID());

            // The reconnect flags go out as booleans and their error codes as strings, so a code
            // can be empty while its flag is true.
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect Init High Temperature Error = ", getInitTemperatureFail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect Init Low Battery Error = ", getInitBatteryFail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect Probe Used By Other Device = ", getUsedByOtherFail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 1 Error = ", getSystem1Fail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 1 Error Code = ", getSystem1FailErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 2 Error = ", getSystem2Fail());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 2 Error Code = ", getSystem2FailErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("Reconnect System 3 Error Code = ", getSystem3FailErrorCode());

            // The user id is the SSID, or "USB700" in USB mode, followed by the SHA256 value in
            // parentheses.
            if (!Probe.USBMode)
                FirebaseCrashlytics.getInstance().setUserId(Probe.retrySSID + " (" + getSHA256() + ")");
            else
                FirebaseCrashlytics.getInstance().setUserId("USB700" + " (" + getSHA256() + ")");
            // Keys and user id must be set before this call so they are attached to the recorded
            // non-fatal event.
            FirebaseCrashlytics.getInstance().recordException(e);
            // Adds a line to the Crashlytics log kept with the app's reports.
            FirebaseCrashlytics.getInstance().log("Test catch exception");
            Log.d("LesonoDEBUG", "catch(RuntimeException e) is called");
        }
    }
    //An example to cause exception
    private void TestException() throws RuntimeException {
        // Always throws, which is what drives the catch path in ExecuteFireBaseExample.
        throw new RuntimeException("This will log user Info catch");
    }

    /**
     * Returns every field to the value it had at construction, including mSSID, so the next
     * session starts from the same defaults as a new object.
     */
    private void ResetFirebaseInfo() {
        mSSID = "";
        mStartTime = "";
        mEndTime = "";
        mCurrFPGAVer = "";
        mUpdateFPGAVer = "";
        mRetry1ErrorCode = "";
        mRetry1Percentage = "";
        mRetry2ErrorCode = "";
        mRetry2Percentage = "";
        mErrorCode = "";
        mSHA256 = "";
        mProbeType = "";

        mSWVersion = "";
        mWiFiCurrentVersion = "";
        mWiFiUpgradeVersion = "";
        mWiFiUpgradeCode = "";
        mWiFiGeneration = "";
        mFPGAID = "";
        mUpgradeSuccess = false;
        mSPIProgressPercentage = "";
        mBatteryLife = "";
        mTemperature = "";
        mVendorID = "";
        mProductID = "";
        mSpeciesID = "";
        mBoardID = "";

        mInitTemperatureFail = false;
        mInitBatteryFail = false;
        mUsedByOtherFail = false;
        mSystem1Fail = false;
        mSystem1FailErrorCode = "";
        mSystem2Fail = false;
        mSystem2FailErrorCode = "";
        mSystem3FailErrorCode = "";

    }
}
