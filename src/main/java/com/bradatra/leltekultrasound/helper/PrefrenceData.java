/*
 * Keeps ultrasound session values and DICOM networking settings, using the application's default
 * SharedPreferences and a set of in-memory fields. One lazily created instance from getInstance
 * owns both stores. The save* setters for image data mostly fill the in-memory new* fields that
 * getNew* return, while the worklist, send-DICOM, search, worklist-member, export and multiframe
 * methods go straight to preference keys. Several keys hold growing lists: their save method reads
 * the old string, appends the new value after a "," or ",," separator and writes the result back,
 * and the matching clean method resets the key to "" so the next save starts a fresh list. Every
 * write uses apply(), so later reads in the process see it at once while the disk write happens in
 * the background.
 */
package com.bradatra.leltekultrasound.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bradatra.leltekultrasound.ApplicationInitializer;
import com.bradatra.utils.Log;

/**
 * Persisted values live in the default preference file of the application context rather than in
 * this object. Any code that reads or writes the same keys through PreferenceManager therefore
 * shares that data with this class.
 */
public class PrefrenceData {
    /**
     * The single shared instance, created on the first call to getInstance and kept for the life
     * of the process.
     */
    private static PrefrenceData prefrenceData;
    /**
     * In-memory copies of the latest values handed to the save* setters. They start as null and
     * are lost when the process ends. Apart from saveImage, the setters that fill them do not
     * touch the preference store.
     */
    String newImage, newTime, newDate, newMeasureData, newEllipseData, newPolygonData, newPixelSpacing, newRowsNum, newColumnsNum, newSSID, newFrameTime, newSeries, newAccessionNumber, newScheduledProcedureStepDescription;
    String newBladderLeftData, newBladderRightData, newBladderVolumeData, newMVerticalMeasureData, newPWInfo;
    /**
     * The review re-edit values follow the same pattern. They are set by saveReviewReEditImage and
     * saveReviewReEditInfo and read back by their getNew* getters, independent of the
     * review_re_edit_* preference keys used by getSaved* and cleanSaved*.
     */
    String newReviewReEditImage, newReviewReEditInfo;

    /**
     * Private so that getInstance is the only way to obtain an object, which keeps the in-memory
     * fields shared by every caller.
     */
    private PrefrenceData() {
    }

    /**
     * Returns the shared instance, building it on the first call; later calls return the same
     * object. Values placed in the new* fields by one caller are therefore visible to every other
     * caller in the process.
     */
    public static PrefrenceData getInstance() {
        // Creation reads no preferences and needs no context, so the instance can be obtained
        // before any persisted value is touched.
        if (prefrenceData == null) {
            prefrenceData = new PrefrenceData();
        }
        return prefrenceData;
    }

    /**
     * Opens a new editor on every call, so each save or clean method commits exactly one key with
     * its own apply(). Related keys written by separate calls are applied one after another, not
     * as one batch.
     */
    private SharedPreferences.Editor getSharePrefrenceEditor() {
        SharedPreferences.Editor editor = getSharedPrefrence().edit();
        return editor;
    }

    /**
     * Looks up the default preference file through the context returned by ApplicationInitializer.
     * Every persisted read and write here depends on that call returning a usable context; the
     * in-memory setters and getters do not.
     */
    private SharedPreferences getSharedPrefrence() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance().getAppContext());
        return prefs;
    }

    /**
     * Returns the value last passed to saveImage in this process, or null if none was saved.
     * Unlike getSavedImage, it gives that single value, not the accumulated comma-separated list.
     */
    public String getNewImage() {
        return newImage;
    }

    /**
     * Like the other getNew* getters below, returns only the in-memory value from the matching
     * save* setter. It is null after a process restart even if a value was saved in an earlier
     * run.
     */
    public String getNewTime() {
        return newTime;
    }

    public String getNewDate() {
        return newDate;
    }

    public String getNewMeasureData() {
        return newMeasureData;
    }

    public String getNewEllipseData() {
        return newEllipseData;
    }

    public String getNewPolygonData() {
        return newPolygonData;
    }

    public String getNewPixelSpacing() {
        return newPixelSpacing;
    }

    public String getNewRowsNum() {
        return newRowsNum;
    }

    public String getNewColumnsNum() {
        return newColumnsNum;
    }

    public String getNewSSID() {
        return newSSID;
    }

    public String getNewFrameTime() {
        return newFrameTime;
    }

    public String getNewSeries() {
        return newSeries;
    }

    public String getNewAccessionNumber() {
        return newAccessionNumber;
    }

    public String getNewScheduledProcedureStepDescription() {
        return newScheduledProcedureStepDescription;
    }

    public String getNewBladderLeftData() {
        return newBladderLeftData;
    }

    public String getNewBladderRightData() {
        return newBladderRightData;
    }

    public String getNewBladderVolumeData() {
        return newBladderVolumeData;
    }

    public String getNewMVerticalMeasureData() {
        return newMVerticalMeasureData;
    }

    public String getNewPWInfo() {
        return newPWInfo;
    }

    public String getNewReviewReEditImage() {
        return newReviewReEditImage;
    }

    public String getNewReviewReEditInfo() {
        return newReviewReEditInfo;
    }

    /**
     * Records the value twice. The newImage field keeps just this one value, while the preference
     * key "image" accumulates every value saved since the last cleanSavedImage as a
     * comma-separated list.
     */
    public void saveImage(String image) {
        newImage = image;
        // An absent key reads as "", which is treated the same as a cleared list.
        String oldImage = getSharedPrefrence().getString("image", "");

        // The separator is added only when something is already stored, so the list never starts
        // with a comma. Example: stored "img1" and new "img2" give "img1,img2"; after
        // cleanSavedImage the next save stores "img2" alone. Values are not escaped, so a value
        // containing a comma later reads as two entries when split.
        if (oldImage.length() > 0) {
            image = oldImage.concat(",").concat(image);
        }
        // Writes the combined string back under the same key. apply() updates the in-memory
        // preference map at once, so an immediate getSavedImage already returns the new list.
        getSharePrefrenceEditor().putString("image", image).apply();
    }

    /**
     * The time stays in memory only. The preference key "time" read by getSavedImageTime is
     * separate and is not written here.
     */
    public void saveTime(String imageTime) {
        newTime = imageTime;
    }

    public void saveDate(String imageDate) {
        newDate = imageDate;
    }

    /**
     * Like saveTime, this setter and the ones through saveReviewReEditInfo only replace the
     * in-memory field, with the last call winning. A null argument is stored as null.
     */
    public void saveMeasureData(String measuredata) {
        newMeasureData = measuredata;
    }

    public void savePolygonData(String polygondata) {
        newPolygonData = polygondata;
    }

    public void saveEllipseData(String ellipsedata) {
        newEllipseData = ellipsedata;
    }

    public void savePixelSpacing(String pixelspacing) {
        newPixelSpacing = pixelspacing;
    }

    public void saveRowsNum(String rowsnum) {
        newRowsNum = rowsnum;
    }

    public void saveColumnsNum(String columnsnum) {
        newColumnsNum = columnsnum;
    }

    public void saveSSID(String ssid) {
        newSSID = ssid;
    }

    public void saveFrameTime(String frametime) {
        newFrameTime = frametime;
    }

    public void saveSeries(String series) {
        newSeries = series;

    }

    public void saveAccessionNumber(String accessionnumber) {
        newAccessionNumber = accessionnumber;
    }

    public void saveScheduledProcedureStepDescription(String scheduledprocedurestepdescription) {
        newScheduledProcedureStepDescription = scheduledprocedurestepdescription;
    }

    public void saveBladderLeftData(String bladderleftdata) {
        newBladderLeftData = bladderleftdata;
    }

    public void saveBladderRightData(String bladderrightdata) {
        newBladderRightData = bladderrightdata;
    }

    public void saveBladderVolume(String bladdervolumedata) {
        newBladderVolumeData = bladdervolumedata;
    }

    public void saveMVerticalMeasure(String mverticalmeasuredata) {
        newMVerticalMeasureData = mverticalmeasuredata;
    }

    public void savePWInfo(String pwinfo) {
        newPWInfo = pwinfo;
    }

    /**
     * Stores the re-edit image value in memory only. The review_re_edit_image preference key is
     * read and cleared by separate methods further down.
     */
    public void saveReviewReEditImage(String review_re_edit_image) {
        newReviewReEditImage = review_re_edit_image;
    }
    public void saveReviewReEditInfo(String review_re_edit_info) {
        newReviewReEditInfo = review_re_edit_info;
    }

    // Worklist setting
    public void saveServerName(String server_name) {
        String oldServerName = getSharedPrefrence().getString("server_name", "");
        // A stored empty string means there is no previous entry. An empty first value is stored
        // as "", and the next save overwrites it without a separator, so saving "" then "srvA"
        // leaves "srvA". Saving "" after "srvA" gives "srvA," with an empty last entry.
        if (oldServerName.length() > 0) {
            // concat throws NullPointerException on a null argument, so server_name must be
            // non-null once the list already holds something.
            server_name = oldServerName.concat(",").concat(server_name);
        }
        getSharePrefrenceEditor().putString("server_name", server_name).apply();
    }

    public void saveLocalAETitle(String local_ae_title) {
        String oldLocalAETitle = getSharedPrefrence().getString("local_ae_title", "");
        if (oldLocalAETitle.length() > 0) {
            local_ae_title = oldLocalAETitle.concat(",").concat(local_ae_title);
        }
        getSharePrefrenceEditor().putString("local_ae_title", local_ae_title).apply();
    }

    public void saveRemoteAETitle(String remote_ae_title) {
        String oldRemoteAETitle = getSharedPrefrence().getString("remote_ae_title", "");
        if (oldRemoteAETitle.length() > 0) {
            remote_ae_title = oldRemoteAETitle.concat(",").concat(remote_ae_title);
        }
        getSharePrefrenceEditor().putString("remote_ae_title", remote_ae_title).apply();
    }

    public void saveIP(String ip) {
        String oldIP = getSharedPrefrence().getString("ip", "");
        if (oldIP.length() > 0) {
            ip = oldIP.concat(",").concat(ip);
        }
        getSharePrefrenceEditor().putString("ip", ip).apply();
    }

    /**
     * Appends like the other list keys and logs the result under the "LesonoDEBUG" tag before
     * writing. Example: stored "104" and new "11112" give "104,11112".
     */
    public void savePort(String port) {
        String oldPort = getSharedPrefrence().getString("port", "");
        if (oldPort.length() > 0) {
            port = oldPort.concat(",").concat(port);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence savePort:" + port);
        getSharePrefrenceEditor().putString("port", port).apply();
    }

    public void saveStationName(String station_name) {
        String oldStationName = getSharedPrefrence().getString("station_name", "");
        if (oldStationName.length() > 0) {
            station_name = oldStationName.concat(",").concat(station_name);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence saveStationName:" + station_name);
        getSharePrefrenceEditor().putString("station_name", station_name).apply();
    }

    /**
     * The status lists have their own keys and are appended the same way. This class gives the
     * status strings no meaning and does not check that their entry count matches the station name
     * list.
     */
    public void saveStationNameStatus(String station_name_status) {
        String oldStationNameStatus = getSharedPrefrence().getString("station_name_status", "");
        if (oldStationNameStatus.length() > 0) {
            station_name_status = oldStationNameStatus.concat(",").concat(station_name_status);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence saveStationNameStatus:" + station_name_status);
        getSharePrefrenceEditor().putString("station_name_status", station_name_status).apply();
    }

    public void saveInstitutionName(String institution_name) {
        String oldInstitutionName = getSharedPrefrence().getString("institution_name", "");
        if (oldInstitutionName.length() > 0) {
            institution_name = oldInstitutionName.concat(",").concat(institution_name);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence saveInstitutionName:" + institution_name);
        getSharePrefrenceEditor().putString("institution_name", institution_name).apply();
    }

    public void saveInstitutionNameStatus(String institution_name_status) {
        String oldInstitutionNameStatus = getSharedPrefrence().getString("institution_name_status", "");
        if (oldInstitutionNameStatus.length() > 0) {
            institution_name_status = oldInstitutionNameStatus.concat(",").concat(institution_name_status);
        }
        Log.d("LesonoDEBUG", "SharedPrefrence saveInstitutionNameStatus:" + institution_name_status);
        getSharePrefrenceEditor().putString("institution_name_status", institution_name_status).apply();
    }

    /**
     * Overwrites rather than appends: "curr_server_name" holds a single value, read by
     * getCurrServerName and reset by cleanCurrUsedWorklistServer.
     */
    public void saveCurrServerName(String curr_server_name) {
        getSharePrefrenceEditor().putString("curr_server_name", curr_server_name).apply();
    }

    /**
     * From here down, each *_last setter overwrites one key with the given value, so only the most
     * recent entry per field is kept. This differs from the accumulating lists above.
     */
    public void saveServerNameLast(String server_name_last) {
        getSharePrefrenceEditor().putString("server_name_last", server_name_last).apply();
    }

    public void saveLocalAETitleLast(String local_ae_title_last) {
        getSharePrefrenceEditor().putString("local_ae_title_last", local_ae_title_last).apply();
    }

    public void saveRemoteAETitleLast(String remote_ae_title_last) {
        getSharePrefrenceEditor().putString("remote_ae_title_last", remote_ae_title_last).apply();
    }

    public void saveIPLast(String ip_last) {
        getSharePrefrenceEditor().putString("ip_last", ip_last).apply();
    }

    public void savePortLast(String port_last) {
        getSharePrefrenceEditor().putString("port_last", port_last).apply();
    }

    public void saveStationNameLast(String station_name_last) {
        getSharePrefrenceEditor().putString("station_name_last", station_name_last).apply();
    }

    public void saveStationNameStatusLast(String station_name_status_last) {
        getSharePrefrenceEditor().putString("station_name_status_last", station_name_status_last).apply();
    }

    public void saveInstitutionNameLast(String institution_name_last) {
        getSharePrefrenceEditor().putString("institution_name_last", institution_name_last).apply();
    }

    public void saveInstitutionNameStatusLast(String institution_name_status_last) {
        getSharePrefrenceEditor().putString("institution_name_status_last", institution_name_status_last).apply();
    }

    // Send DICOM setting
    public void saveServerNameSendDICOMLast(String server_name_send_dicom_last) {
        getSharePrefrenceEditor().putString("server_name_send_dicom_last", server_name_send_dicom_last).apply();
    }

    public void saveLocalAETitleSendDICOMLast(String local_ae_title_send_dicom_last) {
        getSharePrefrenceEditor().putString("local_ae_title_send_dicom_last", local_ae_title_send_dicom_last).apply();
    }

    public void saveRemoteAETitleSendDICOMLast(String remote_ae_title_send_dicom_last) {
        getSharePrefrenceEditor().putString("remote_ae_title_send_dicom_last", remote_ae_title_send_dicom_last).apply();
    }

    public void saveIPSendDICOMLast(String ip_send_dicom_last) {
        getSharePrefrenceEditor().putString("ip_send_dicom_last", ip_send_dicom_last).apply();
    }

    public void savePortSendDICOMLast(String port_send_dicom_last) {
        getSharePrefrenceEditor().putString("port_send_dicom_last", port_send_dicom_last).apply();
    }

    public void saveStationNameSendDICOMLast(String station_name_send_dicom_last) {
        getSharePrefrenceEditor().putString("station_name_send_dicom_last", station_name_send_dicom_last).apply();
    }

    public void saveStationNameStatusSendDICOMLast(String station_name_status_send_dicom_last) {
        getSharePrefrenceEditor().putString("station_name_status_send_dicom_last", station_name_status_send_dicom_last).apply();
    }

    public void saveInstitutionNameSendDICOMLast(String institution_name_send_dicom_last) {
        getSharePrefrenceEditor().putString("institution_name_send_dicom_last", institution_name_send_dicom_last).apply();
    }

    public void saveInstitutionNameStatusSendDICOMLast(String institution_name_status_send_dicom_last) {
        getSharePrefrenceEditor().putString("institution_name_status_send_dicom_last", institution_name_status_send_dicom_last).apply();
    }

    // Search setting
    public void saveSearchPatientIDLast(String search_patient_id_last) {
        getSharePrefrenceEditor().putString("search_patient_id_last", search_patient_id_last).apply();
    }

    public void saveSearchPatientNameLast(String search_patient_name_last) {
        getSharePrefrenceEditor().putString("search_patient_name_last", search_patient_name_last).apply();
    }

    public void saveSearchPatientBirthDateLast(String search_patient_birth_date_last) {
        getSharePrefrenceEditor().putString("search_patient_birth_date_last", search_patient_birth_date_last).apply();
    }

    public void saveSearchAccessionNumberLast(String search_accession_number_last) {
        getSharePrefrenceEditor().putString("search_accession_number_last", search_accession_number_last).apply();
    }

    public void saveSearchStartDateLast(String search_start_date_last) {
        getSharePrefrenceEditor().putString("search_start_date_last", search_start_date_last).apply();
    }

    public void saveSearchEndDateLast(String search_end_date_last) {
        getSharePrefrenceEditor().putString("search_end_date_last", search_end_date_last).apply();
    }

    public void saveSearchModalityLast(String search_modality_last) {
        getSharePrefrenceEditor().putString("search_modality_last", search_modality_last).apply();
    }


    /**
     * Returns the whole comma-separated list built by saveImage. It is "" if nothing was saved or
     * after cleanSavedImage, and splitting it is left to the caller.
     */
    public String getSavedImage() {
        String image = getSharedPrefrence().getString("image", "");
        return image;
    }

    /**
     * Reads the persisted "time" key, which is separate from the in-memory value set by saveTime;
     * an absent key returns "". The getSaved* readers below follow the same rule for their own
     * keys.
     */
    public String getSavedImageTime() {
        String imagetime = getSharedPrefrence().getString("time", "");
        return imagetime;
    }

    public String getSavedImageDate() {
        String imagetime = getSharedPrefrence().getString("date", "");
        return imagetime;
    }

    public String getSavedMeasureData() {
        String measuredata = getSharedPrefrence().getString("measuredata", "");
        return measuredata;
    }

    public String getSavedEllipseData() {
        String ellipsedata = getSharedPrefrence().getString("ellipsedata", "");
        return ellipsedata;
    }

    public String getSavedPolygonData() {
        String polygondata = getSharedPrefrence().getString("polygondata", "");
        return polygondata;
    }

    public String getSavedPixelSpacing() {
        String pixelspacing = getSharedPrefrence().getString("pixelspacing", "");
        return pixelspacing;
    }

    public String getSavedRowsNum() {
        String rowsnum = getSharedPrefrence().getString("rowsnum", "");
        return rowsnum;
    }

    public String getSavedColumnsNum() {
        String columnsnum = getSharedPrefrence().getString("columnsnum", "");
        return columnsnum;
    }

    public String getSavedSSID() {
        String ssid = getSharedPrefrence().getString("ssid", "");
        return ssid;
    }

    /**
     * Reads the "frametime" key, the same key that cleanSavedFrameTime resets.
     */
    public String getSavedFrameRate() {
        String frametime = getSharedPrefrence().getString("frametime", "");
        return frametime;
    }

    public String getSavedSeries() {
        String series = getSharedPrefrence().getString("series", "");
        return series;
    }

    /**
     * Reads the persisted "accessionnumber" key, whereas getNewAccessionNumber returns the
     * in-memory value from saveAccessionNumber. The two can differ.
     */
    public String getAccessionNumber() {
        String accessionnumber = getSharedPrefrence().getString("accessionnumber", "");
        return accessionnumber;
    }

    public String getScheduledProcedureStepDescription() {
        String scheduledprocedurestepdescription = getSharedPrefrence().getString("scheduledprocedurestepdescription", "");
        return scheduledprocedurestepdescription;
    }

    public String getSavedBladderLeftData() {
        String bladderleftdata = getSharedPrefrence().getString("bladderleftdata", "");
        return bladderleftdata;
    }

    public String getSavedBladderRightData() {
        String bladderrightdata = getSharedPrefrence().getString("bladderrightdata", "");
        return bladderrightdata;
    }

    public String getSavedBladderVolumeData() {
        String bladdervolumedata = getSharedPrefrence().getString("bladdervolumedata", "");
        return bladdervolumedata;
    }

    public String getSavedMVerticalMeasureData() {
        String mverticalmeasuredata = getSharedPrefrence().getString("mverticalmeasuredata", "");
        return mverticalmeasuredata;
    }

    public String getSavedPWInfo() {
        String pwinfo = getSharedPrefrence().getString("pwinfo", "");
        return pwinfo;
    }

    public String getSavedReviewReEditImage() {
        String review_re_edit_image = getSharedPrefrence().getString("review_re_edit_image", "");
        return review_re_edit_image;
    }

    public String getSavedReviewReEditInfo() {
        String review_re_edit_info = getSharedPrefrence().getString("review_re_edit_info", "");
        return review_re_edit_info;
    }

    // Worklist setting
    public String getServerNameLast() {
        String server_name_last = getSharedPrefrence().getString("server_name_last", "");
        return server_name_last;
    }

    public String getLocalAETitleLast() {
        String local_ae_title_last = getSharedPrefrence().getString("local_ae_title_last", "");
        return local_ae_title_last;
    }

    public String getRemoteAETitleLast() {
        String remote_ae_title_last = getSharedPrefrence().getString("remote_ae_title_last", "");
        return remote_ae_title_last;
    }

    public String getIPLast() {
        String ip_last = getSharedPrefrence().getString("ip_last", "");
        return ip_last;
    }

    public String getPortLast() {
        String port_last = getSharedPrefrence().getString("port_last", "");
        return port_last;
    }

    public String getStationNameLast() {
        String station_name_last = getSharedPrefrence().getString("station_name_last", "");
        return station_name_last;
    }

    public String getStationNameStatusLast() {
        String station_name_status_last = getSharedPrefrence().getString("station_name_status_last", "");
        return station_name_status_last;
    }

    public String getInstitutionNameLast() {
        String institution_name_last = getSharedPrefrence().getString("institution_name_last", "");
        return institution_name_last;
    }

    public String getInstitutionNameStatusLast() {
        String institution_name_status_last = getSharedPrefrence().getString("institution_name_status_last", "");
        return institution_name_status_last;
    }

    // Send DICOM setting
    public String getServerNameSendDICOMLast() {
        String server_name_send_dicom_last = getSharedPrefrence().getString("server_name_send_dicom_last", "");
        return server_name_send_dicom_last;
    }

    public String getLocalAETitleSendDICOMLast() {
        String local_ae_title_send_dicom_last = getSharedPrefrence().getString("local_ae_title_send_dicom_last", "");
        return local_ae_title_send_dicom_last;
    }

    public String getRemoteAETitleSendDICOMLast() {
        String remote_ae_title_send_dicom_last = getSharedPrefrence().getString("remote_ae_title_send_dicom_last", "");
        return remote_ae_title_send_dicom_last;
    }

    public String getIPSendDICOMLast() {
        String ip_send_dicom_last = getSharedPrefrence().getString("ip_send_dicom_last", "");
        return ip_send_dicom_last;
    }

    public String getPortSendDICOMLast() {
        String port_send_dicom_last = getSharedPrefrence().getString("port_send_dicom_last", "");
        return port_send_dicom_last;
    }

    public String getStationNameSendDICOMLast() {
        String station_name_send_dicom_last = getSharedPrefrence().getString("station_name_send_dicom_last", "");
        return station_name_send_dicom_last;
    }

    public String getStationNameStatusSendDICOMLast() {
        String station_name_status_send_dicom_last = getSharedPrefrence().getString("station_name_status_send_dicom_last", "");
        return station_name_status_send_dicom_last;
    }

    public String getInstitutionNameSendDICOMLast() {
        String institution_name_send_dicom_last = getSharedPrefrence().getString("institution_name_send_dicom_last", "");
        return institution_name_send_dicom_last;
    }

    public String getInstitutionNameStatusSendDICOMLast() {
        String institution_name_status_send_dicom_last = getSharedPrefrence().getString("institution_name_status_send_dicom_last", "");
        return institution_name_status_send_dicom_last;
    }

    /**
     * Returns the one value from saveCurrServerName, not an entry of the server_name list.
     */
    public String getCurrServerName() {
        String curr_server_name = getSharedPrefrence().getString("curr_server_name", "");
        return curr_server_name;
    }

    /**
     * Returns the raw comma-separated list built by saveServerName, for example "srvA,srvB", or ""
     * when empty. The other list readers below return their keys in the same form.
     */
    public String getServerName() {
        String server_name = getSharedPrefrence().getString("server_name", "");
        return server_name;
    }

    public String getLocalAETitle() {
        String local_ae_title = getSharedPrefrence().getString("local_ae_title", "");
        return local_ae_title;
    }

    public String getRemoteAETitle() {
        String remote_ae_title = getSharedPrefrence().getString("remote_ae_title", "");
        return remote_ae_title;
    }

    public String getIP() {
        String ip = getSharedPrefrence().getString("ip", "");
        return ip;
    }

    public String getPort() {
        String port = getSharedPrefrence().getString("port", "");
        return port;
    }

    /**
     * Reads the key twice, once for the debug log and once for the return value. Both reads go
     * through the same preference file and give the same string when no write happens in between.
     */
    public String getStationName() {
        Log.d("LesonoDEBUG", "SharedPrefrence getStationName:" + getSharedPrefrence().getString("station_name", ""));
        String station_name = getSharedPrefrence().getString("station_name", "");
        return station_name;
    }

    public String getStationNameStatus() {
        Log.d("LesonoDEBUG", "SharedPrefrence getStationNameStatus:" + getSharedPrefrence().getString("station_name_status", ""));
        String station_name_status = getSharedPrefrence().getString("station_name_status", "");
        return station_name_status;
    }

    public String getInstitutionName() {
        Log.d("LesonoDEBUG", "SharedPrefrence getInstitutionName:" + getSharedPrefrence().getString("institution_name", ""));
        String institution_name = getSharedPrefrence().getString("institution_name", "");
        return institution_name;
    }

    public String getInstitutionNameStatus() {
        Log.d("LesonoDEBUG", "SharedPrefrence getInstitutionNameStatus:" + getSharedPrefrence().getString("institution_name_status", ""));
        String institution_name_status = getSharedPrefrence().getString("institution_name_status", "");
        return institution_name_status;
    }

    // Search setting
    public String getSearchPatientIDLast() {
        String search_patient_id_last = getSharedPrefrence().getString("search_patient_id_last", "");
        return search_patient_id_last;
    }

    public String getSearchPatientNameLast() {
        String search_patient_name_last = getSharedPrefrence().getString("search_patient_name_last", "");
        return search_patient_name_last;
    }

    public String getSearchPatientBirthDateLast() {
        String search_patient_birth_date_last = getSharedPrefrence().getString("search_patient_birth_date_last", "");
        return search_patient_birth_date_last;
    }

    public String getSearchAccessionNumberLast() {
        String search_accession_number_last = getSharedPrefrence().getString("search_accession_number_last", "");
        return search_accession_number_last;
    }

    public String getSearchStartDateLast() {
        String search_start_date_last = getSharedPrefrence().getString("search_start_date_last", "");
        return search_start_date_last;
    }

    public String getSearchEndDateLast() {
        String search_end_date_last = getSharedPrefrence().getString("search_end_date_last", "");
        return search_end_date_last;
    }

    public String getSearchModalityLast() {
        String search_modality_last = getSharedPrefrence().getString("search_modality_last", "");
        return search_modality_last;
    }

    /**
     * Clean methods write "" instead of removing the key. Because every reader here defaults to
     * "", a cleaned key reads exactly like one that was never written.
     */
    public void cleanSavedImage() {
        getSharePrefrenceEditor().putString("image", "").apply();
    }

    public void cleanSavedImageTime() {
        getSharePrefrenceEditor().putString("time", "").apply();
    }

    public void cleanSavedImageDate() {
        getSharePrefrenceEditor().putString("date", "").apply();
    }

    public void cleanSavedMeasureData() {
        getSharePrefrenceEditor().putString("measuredata", "").apply();
    }

    public void cleanSavedEllipseData() {
        getSharePrefrenceEditor().putString("ellipsedata", "").apply();
    }

    public void cleanSavedPolygonData() {
        getSharePrefrenceEditor().putString("polygondata", "").apply();
    }

    public void cleanSavedPixelSpacing() {
        getSharePrefrenceEditor().putString("pixelspacing", "").apply();
    }

    public void cleanSavedRowsNum() {
        getSharePrefrenceEditor().putString("rowsnum", "").apply();
    }

    public void cleanSavedColumnsNum() {
        getSharePrefrenceEditor().putString("columnsnum", "").apply();
    }

    public void cleanSavedSSID() {
        getSharePrefrenceEditor().putString("ssid", "").apply();
    }

    public void cleanSavedFrameTime() {
        getSharePrefrenceEditor().putString("frametime", "").apply();
    }

    public void cleanSavedSeries() {
        getSharePrefrenceEditor().putString("series", "").apply();
    }

    public void cleanSavedAccessionNumber() {
        getSharePrefrenceEditor().putString("accessionnumber", "").apply();
    }

    public void cleanSavedScheduledProcedureStepDescription() {
        getSharePrefrenceEditor().putString("scheduledprocedurestepdescription", "").apply();
    }

    public void cleanSavedBladderLeftData() {
        getSharePrefrenceEditor().putString("bladderleftdata", "").apply();
    }

    public void cleanSavedBladderRightData() {
        getSharePrefrenceEditor().putString("bladderrightdata", "").apply();
    }

    public void cleanSavedBladderVolumeData() {
        getSharePrefrenceEditor().putString("bladdervolumedata", "").apply();
    }

    public void cleanSavedMVerticalMeasureData() {
        getSharePrefrenceEditor().putString("mverticalmeasuredata", "").apply();
    }

    public void cleanSavedPWInfo() {
        getSharePrefrenceEditor().putString("pwinfo", "").apply();
    }

    public void cleanSavedReviewReEditImage() {
        getSharePrefrenceEditor().putString("review_re_edit_image", "").apply();
    }

    public void cleanSavedReviewReEditInfo() {
        getSharePrefrenceEditor().putString("review_re_edit_info", "").apply();
    }

    // Worklist setting
    public void cleanServerName() {
        getSharePrefrenceEditor().putString("server_name", "").apply();
    }

    public void cleanLocalAETitle() {
        getSharePrefrenceEditor().putString("local_ae_title", "").apply();
    }

    public void cleanRemoteAETitle() {
        getSharePrefrenceEditor().putString("remote_ae_title", "").apply();
    }

    public void cleanIP() {
        getSharePrefrenceEditor().putString("ip", "").apply();
    }

    public void cleanPORT() {
        getSharePrefrenceEditor().putString("port", "").apply();
    }

    public void cleanStationName() {
        getSharePrefrenceEditor().putString("station_name", "").apply();
    }

    public void cleanStationNameStatus() {
        getSharePrefrenceEditor().putString("station_name_status", "").apply();
    }

    public void cleanInstitutionName() {
        getSharePrefrenceEditor().putString("institution_name", "").apply();
    }

    public void cleanInstitutionNameStatus() {
        getSharePrefrenceEditor().putString("institution_name_status", "").apply();
    }

    /**
     * Clears the value read by getCurrServerName; saveCurrServerName is its matching setter.
     */
    public void cleanCurrUsedWorklistServer() {
        getSharePrefrenceEditor().putString("curr_server_name", "").apply();
    }

    /**
     * Clears only the single *_last value; the accumulating server_name list is reset by
     * cleanServerName instead.
     */
    public void cleanServerNameLast() {
        getSharePrefrenceEditor().putString("server_name_last", "").apply();
    }

    public void cleanLocalAETitleLast() {
        getSharePrefrenceEditor().putString("local_ae_title_last", "").apply();
    }

    public void cleanRemoteAETitleLast() {
        getSharePrefrenceEditor().putString("remote_ae_title_last", "").apply();
    }

    public void cleanIPLast() {
        getSharePrefrenceEditor().putString("ip_last", "").apply();
    }

    public void cleanPORTLast() {
        getSharePrefrenceEditor().putString("port_last", "").apply();
    }

    public void cleanStationNameLast() {
        getSharePrefrenceEditor().putString("station_name_last", "").apply();
    }

    public void cleanStationNameStatusLast() {
        getSharePrefrenceEditor().putString("station_name_status_last", "").apply();
    }

    public void cleanInstitutionNameLast() {
        getSharePrefrenceEditor().putString("institution_name_last", "").apply();
    }

    public void cleanInstitutionNameStatusLast() {
        getSharePrefrenceEditor().putString("institution_name_status_last", "").apply();
    }

    // Send DICOM setting
    public void cleanServerNameSendDICOMLast() {
        getSharePrefrenceEditor().putString("server_name_send_dicom_last", "").apply();
    }

    public void cleanLocalAETitleSendDICOMLast() {
        getSharePrefrenceEditor().putString("local_ae_title_send_dicom_last", "").apply();
    }

    public void cleanRemoteAETitleSendDICOMLast() {
        getSharePrefrenceEditor().putString("remote_ae_title_send_dicom_last", "").apply();
    }

    public void cleanIPSendDICOMLast() {
        getSharePrefrenceEditor().putString("ip_send_dicom_last", "").apply();
    }

    public void cleanPORTSendDICOMLast() {
        getSharePrefrenceEditor().putString("port_send_dicom_last", "").apply();
    }

    public void cleanStationNameSendDICOMLast() {
        getSharePrefrenceEditor().putString("station_name_send_dicom_last", "").apply();
    }

    public void cleanStationNameStatusSendDICOMLast() {
        getSharePrefrenceEditor().putString("station_name_status_send_dicom_last", "").apply();
    }

    public void cleanInstitutionNameSendDICOMLast() {
        getSharePrefrenceEditor().putString("institution_name_send_dicom_last", "").apply();
    }

    public void cleanInstitutionNameStatusSendDICOMLast() {
        getSharePrefrenceEditor().putString("institution_name_status_send_dicom_last", "").apply();
    }

    // Search setting
    public void cleanSearchPatientIDLast() {
        getSharePrefrenceEditor().putString("search_patient_id_last", "").apply();
    }

    public void cleanSearchPatientNameLast() {
        getSharePrefrenceEditor().putString("search_patient_name_last", "").apply();
    }

    public void cleanSearchPatientBirthDateLast() {
        getSharePrefrenceEditor().putString("search_patient_birth_date_last", "").apply();
    }

    public void cleanSearchAccessionNumberLast() {
        getSharePrefrenceEditor().putString("search_accession_number_last", "").apply();
    }

    public void cleanSearchStartDateLast() {
        getSharePrefrenceEditor().putString("search_start_date_last", "").apply();
    }

    public void cleanSearchEndDateLast() {
        getSharePrefrenceEditor().putString("search_end_date_last", "").apply();
    }

    public void cleanSearchModalityLast() {
        getSharePrefrenceEditor().putString("search_modality_last", "").apply();
    }

    // Appends the value to the stored list, entries separated by ",,"
    public void saveWorklistdownloadedMemberFeature(String feature, String save_feature_name) {
        // Holds the previously stored list for the requested field, or "" when the field name is
        // not one of the known cases.
        String oldFeautre;
        String checkFeature = feature;
        // An empty value is stored as a single space so that every call adds a position to the
        // list. Example: saving "" then "B" gives " " and then " ,,B", two entries. Without the
        // space, the first call would store "" and the second would overwrite it with "B". feature
        // must be non-null, since isEmpty is called on it.
        if (feature.isEmpty()) {
            checkFeature = " ";
        }
        // Switching on a null name throws NullPointerException. Each listed name maps to the
        // preference key of the same spelling, and any other name falls to the default case.
        switch (save_feature_name) {
            case "id":
                oldFeautre = getSharedPrefrence().getString("id", "");
                save_feature_name = "id";
                break;
            case "study_instance_uid":
                oldFeautre = getSharedPrefrence().getString("study_instance_uid", "");
                save_feature_name = "study_instance_uid";
                break;
            case "study_id":
                oldFeautre = getSharedPrefrence().getString("study_id", "");
                save_feature_name = "study_id";
                break;
            case "patient_birth_date":
                oldFeautre = getSharedPrefrence().getString("patient_birth_date", "");
                save_feature_name = "patient_birth_date";
                break;
            case "patient_sex":
                oldFeautre = getSharedPrefrence().getString("patient_sex", "");
                save_feature_name = "patient_sex";
                break;
            case "study_description":
                oldFeautre = getSharedPrefrence().getString("study_description", "");
                save_feature_name = "study_description";
                break;
            case "patient_id":
                oldFeautre = getSharedPrefrence().getString("patient_id", "");
                save_feature_name = "patient_id";
                break;
            case "patient_name":
                oldFeautre = getSharedPrefrence().getString("patient_name", "");
                save_feature_name = "patient_name";
                break;
            case "referring_record":
                oldFeautre = getSharedPrefrence().getString("referring_record", "");
                save_feature_name = "referring_record";
                break;
            case "indication":
                oldFeautre = getSharedPrefrence().getString("indication", "");
                save_feature_name = "indication";
                break;
            case "referring_physician_name":
                oldFeautre = getSharedPrefrence().getString("referring_physician_name", "");
                save_feature_name = "referring_physician_name";
                break;
            case "accession_number":
                oldFeautre = getSharedPrefrence().getString("accession_number", "");
                save_feature_name = "accession_number";
                break;
            case "scheduled_station_name":
                oldFeautre = getSharedPrefrence().getString("scheduled_station_name", "");
                save_feature_name = "scheduled_station_name";
                break;
            case "scheduled_procedure_step_start_date":
                oldFeautre = getSharedPrefrence().getString("scheduled_procedure_step_start_date", "");
                save_feature_name = "scheduled_procedure_step_start_date";
                break;
            case "scheduled_procedure_step_start_time":
                oldFeautre = getSharedPrefrence().getString("scheduled_procedure_step_start_time", "");
                save_feature_name = "scheduled_procedure_step_start_time";
                break;
            case "scheduled_procedure_step_end_date":
                oldFeautre = getSharedPrefrence().getString("scheduled_procedure_step_end_date", "");
                save_feature_name = "scheduled_procedure_step_end_date";
                break;
            case "scheduled_procedure_step_end_time":
                oldFeautre = getSharedPrefrence().getString("scheduled_procedure_step_end_time", "");
                save_feature_name = "scheduled_procedure_step_end_time";
                break;
            case "scheduled_performing_physician_name":
                oldFeautre = getSharedPrefrence().getString("scheduled_performing_physician_name", "");
                save_feature_name = "scheduled_performing_physician_name";
                break;
            case "specific_character_set":
                oldFeautre = getSharedPrefrence().getString("specific_character_set", "");
                save_feature_name = "specific_character_set";
                break;
            case "scheduled_procedure_step_description":
                oldFeautre = getSharedPrefrence().getString("scheduled_procedure_step_description", "");
                save_feature_name = "scheduled_procedure_step_description";
                break;
            // An unrecognised name gets no previous value and the key "", so the value is written
            // under the empty key without appending.
            default:
                oldFeautre = "";
                save_feature_name = "";
        }

        // Using ",," lets a single comma inside a value, such as "Last, First", stay in one entry.
        // A value that itself contains ",," still splits into two.
        if (oldFeautre.length() > 0) {
            checkFeature = oldFeautre.concat(",,").concat(checkFeature);
        }
        // Each call appends to one field only. Lists for different fields stay aligned only when
        // every field is saved once for each member.
        getSharePrefrenceEditor().putString(save_feature_name, checkFeature).apply();
    }

    /**
     * Accepts the same field names as the save method and returns the raw ",,"-separated list, or
     * "" when nothing is stored. Callers splitting it see " " for values that were saved empty.
     */
    public String getWorklistdownloadedMemberFeature(String feature_name) {
        String get_feature_name;
        switch (feature_name) {
            case "id":
                get_feature_name = "id";
                break;
            case "study_instance_uid":
                get_feature_name = "study_instance_uid";
                break;
            case "study_id":
                get_feature_name = "study_id";
                break;
            case "patient_birth_date":
                get_feature_name = "patient_birth_date";
                break;
            case "patient_sex":
                get_feature_name = "patient_sex";
                break;
            case "study_description":
                get_feature_name = "study_description";
                break;
            case "patient_id":
                get_feature_name = "patient_id";
                break;
            case "patient_name":
                get_feature_name = "patient_name";
                break;
            case "referring_record":
                get_feature_name = "referring_record";
                break;
            case "indication":
                get_feature_name = "indication";
                break;
            case "referring_physician_name":
                get_feature_name = "referring_physician_name";
                break;
            case "accession_number":
                get_feature_name = "accession_number";
                break;
            case "scheduled_station_name":
                get_feature_name = "scheduled_station_name";
                break;
            case "scheduled_procedure_step_start_date":
                get_feature_name = "scheduled_procedure_step_start_date";
                break;
            case "scheduled_procedure_step_start_time":
                get_feature_name = "scheduled_procedure_step_start_time";
                break;
            case "scheduled_procedure_step_end_date":
                get_feature_name = "scheduled_procedure_step_end_date";
                break;
            case "scheduled_procedure_step_end_time":
                get_feature_name = "scheduled_procedure_step_end_time";
                break;
            case "scheduled_performing_physician_name":
                get_feature_name = "scheduled_performing_physician_name";
                break;
            case "specific_character_set":
                get_feature_name = "specific_character_set";
                break;
            case "scheduled_procedure_step_description":
                get_feature_name = "scheduled_procedure_step_description";
                break;
            // Any other name reads whatever is stored under the key "", or "" if nothing is.
            default:
                get_feature_name = "";
        }
        return getSharedPrefrence().getString(get_feature_name, "");
    }

    /**
     * Resets one field's list to "", after which the next save starts it again without a
     * separator. Other fields keep their lists, so emptying every field takes one call per name.
     */
    public void cleanWorklistdownloadedMemberFeature(String feature_name) {
        String get_feature_name;
        switch (feature_name) {
            case "id":
                get_feature_name = "id";
                break;
            case "study_instance_uid":
                get_feature_name = "study_instance_uid";
                break;
            case "study_id":
                get_feature_name = "study_id";
                break;
            case "patient_birth_date":
                get_feature_name = "patient_birth_date";
                break;
            case "patient_sex":
                get_feature_name = "patient_sex";
                break;
            case "study_description":
                get_feature_name = "study_description";
                break;
            case "patient_id":
                get_feature_name = "patient_id";
                break;
            case "patient_name":
                get_feature_name = "patient_name";
                break;
            case "referring_record":
                get_feature_name = "referring_record";
                break;
            case "indication":
                get_feature_name = "indication";
                break;
            case "referring_physician_name":
                get_feature_name = "referring_physician_name";
                break;
            case "accession_number":
                get_feature_name = "accession_number";
                break;
            case "scheduled_station_name":
                get_feature_name = "scheduled_station_name";
                break;
            case "scheduled_procedure_step_start_date":
                get_feature_name = "scheduled_procedure_step_start_date";
                break;
            case "scheduled_procedure_step_start_time":
                get_feature_name = "scheduled_procedure_step_start_time";
                break;
            case "scheduled_procedure_step_end_date":
                get_feature_name = "scheduled_procedure_step_end_date";
                break;
            case "scheduled_procedure_step_end_time":
                get_feature_name = "scheduled_procedure_step_end_time";
                break;
            case "scheduled_performing_physician_name":
                get_feature_name = "scheduled_performing_physician_name";
                break;
            case "specific_character_set":
                get_feature_name = "specific_character_set";
                break;
            case "scheduled_procedure_step_description":
                get_feature_name = "scheduled_procedure_step_description";
                break;
            default:
                get_feature_name = "";
        }
        getSharePrefrenceEditor().putString(get_feature_name, "").apply();
    }

    /**
     * Unlike the list method above, this overwrites a single value under whatever key the caller
     * passes, with no check against a set of known names.
     */
    public void saveLastWorklistdownloadedMember(String feature, String save_feature_name) {
        String checkFeature = feature;
        // An empty value becomes " " here as well. This lets a reader tell a saved empty value ("
        // ") from a key that was never written or was cleaned ("").
        if (feature.isEmpty()) {
            checkFeature = " ";
        }

        // The caller's key shares the default preference file with every other key in this class.
        // A name such as "patient_id" therefore replaces the list kept by
        // saveWorklistdownloadedMemberFeature.
        getSharePrefrenceEditor().putString(save_feature_name, checkFeature).apply();
    }

    /**
     * Returns the stored string for the caller's key, or "" if it is absent; " " means an empty
     * value was saved.
     */
    public String getLastWorklistdownloadedMember(String get_feature_name) {
        return getSharedPrefrence().getString(get_feature_name, "");
    }

    /**
     * Writes "" to the caller's key, which also empties any list kept under the same name by the
     * methods above.
     */
    public void cleanLastWorklistdownloadedMember(String feature_name) {
        getSharePrefrenceEditor().putString(feature_name, "").apply();
    }

    // File paths are appended to the stored list; the total number is overwritten
    public void saveDICOMExportFeature(String feature, String save_feature_name) {
        String oldFeautre;
        String checkFeature = feature;
        // Only the two export keys are recognised; any other name maps to the key "" with no
        // previous value.
        switch (save_feature_name) {
            case "dicom_export_file_path":
                oldFeautre = getSharedPrefrence().getString("dicom_export_file_path", "");
                save_feature_name = "dicom_export_file_path";
                break;
            case "dicom_export_file_total_num":
                oldFeautre = getSharedPrefrence().getString("dicom_export_file_total_num", "");
                save_feature_name = "dicom_export_file_total_num";
                break;
            default:
                oldFeautre = "";
                save_feature_name = "";
        }

        // Example: saving "a.dcm" then "b.dcm" as dicom_export_file_path gives "a.dcm,b.dcm",
        // while saving "2" then "3" as dicom_export_file_total_num leaves "3". An empty path
        // appended to "a.dcm" gives "a.dcm," with an empty last entry.
        if (!save_feature_name.equals("dicom_export_file_total_num")) {
            if (oldFeautre.length() > 0) {
                checkFeature = oldFeautre.concat(",").concat(checkFeature);
            }
        }
        // Paths are not escaped, so a path containing a comma reads back as two entries when the
        // list is split on ",".
        getSharePrefrenceEditor().putString(save_feature_name, checkFeature).apply();
    }

    /**
     * Returns the path list or the count as stored text, or "" if absent. The count is a string,
     * so any numeric use needs parsing.
     */
    public String getDICOMExportFeature(String feature_name) {
        String get_feature_name;
        switch (feature_name) {
            case "dicom_export_file_path":
                get_feature_name = "dicom_export_file_path";
                break;
            case "dicom_export_file_total_num":
                get_feature_name = "dicom_export_file_total_num";
                break;
            default:
                get_feature_name = "";
        }
        return getSharedPrefrence().getString(get_feature_name, "");
    }

    /**
     * Resetting dicom_export_file_path to "" makes the next save start a new list; the count is
     * cleared by its own call.
     */
    public void cleanDICOMExportFeature(String feature_name) {
        String get_feature_name;
        switch (feature_name) {
            case "dicom_export_file_path":
                get_feature_name = "dicom_export_file_path";
                break;
            case "dicom_export_file_total_num":
                get_feature_name = "dicom_export_file_total_num";
                break;
            default:
                get_feature_name = "";
        }
        getSharePrefrenceEditor().putString(get_feature_name, "").apply();
    }

    // Multiframe setting
    public void saveMultiFrameSettingFeature(String feature, String save_feature_name) {
        // Unlike the worklist methods, an empty value stays "", so a setting saved empty reads the
        // same as one never saved. feature must be non-null, since isEmpty is called on it.
        String saveFeature = feature;
        if (feature.isEmpty()) {
            saveFeature = "";
        }
        // Only the record seconds and record size names are accepted and kept as the key; any
        // other name becomes the key "".
        switch (save_feature_name) {
            case "multiframe_record_sec":
                getSharedPrefrence().getString("multiframe_record_sec", "");
                save_feature_name = "multiframe_record_sec";
                break;
            case "multiframe_record_size":
                getSharedPrefrence().getString("multiframe_record_size", "");
                save_feature_name = "multiframe_record_size";
                break;
            default:
                save_feature_name = "";
        }

        // Overwrites the single value; saving "" returns the setting to the same state as an unset
        // key.
        getSharePrefrenceEditor().putString(save_feature_name, saveFeature).apply();
    }


    /**
     * Returns the stored seconds or size string, or "" if it was never saved or was saved empty.
     * The value is text, so any numeric use needs parsing.
     */
    public String getMultiFrameSettingFeature(String feature_name) {
        String get_feature_name;
        switch (feature_name) {
            case "multiframe_record_sec":
                get_feature_name = "multiframe_record_sec";
                break;
            case "multiframe_record_size":
                get_feature_name = "multiframe_record_size";
                break;
            default:
                get_feature_name = "";
        }
        return getSharedPrefrence().getString(get_feature_name, "");
    }
}
