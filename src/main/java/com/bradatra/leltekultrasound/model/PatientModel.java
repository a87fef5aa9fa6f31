package com.bradatra.leltekultrasound.model;

import com.bradatra.utils.EncryptionUtils;
import com.bradatra.utils.Log;

import java.io.Serializable;

/**
 * One exam: a row of SqliteHelper's patientInfo table, read and written by PatientInfo. Each field
 * holds its column's value as stored.
 * <p>
 * The per-image columns (imagePath, measureData, ellipseData, polygonData, bladder*, MVertical,
 * pixelSpacing, rowsNum, columnsNum, ssid, frameTime, series, pwInfoPath, reviewReEdit*) hold one
 * comma-separated entry per image, in the same order; a burst image's frames are joined with ';'
 * inside its entry. date and time hold the exam's own date and time first, then one entry per
 * image, so image i sits at index i + 1 there. The add* methods append one entry.
 * <p>
 * MRN and the three name parts are kept encrypted through EncryptionUtils, whose AES key stays in
 * the Android Keystore: the column holds the cipher text, and EncryptionUtils keeps the same text
 * in the default preferences under the field's key followed by the exam id (for example "MRN_12").
 * Their getters and setters take a flag: true passes the stored text through unchanged, false
 * decrypts on get and encrypts on set. A value with no such preference entry, such as one written
 * before encryption, is returned as stored. The birthday takes the same flag and id but is kept as
 * given, like every other field.
 */
public class PatientModel implements Serializable {
    private static final String TAG = "PatientModel";
    private static final String KEY_MRN = "MRN_";
    private static final String KEY_FIRST_NAME = "firstName_";
    private static final String KEY_LAST_NAME = "lastName_";
    private static final String KEY_MIDDLE_NAME = "middleName_";

    private long patientId = 0;
    private String MRN = "";
    private String firstName = "";
    private String lastName = "";
    private String middleName = "";
    private String birthday = "";
    private String date = "";
    private String time = "";
    /** Milliseconds; 0 while the exam is still in progress. */
    private long duration = 0;
    /** Epoch milliseconds of the exam start. */
    private long startTime = 0;
    private String imagePath = "";
    private String performedBy = "";
    private String measureData = "";
    private String ellipseData = "";
    private String polygonData = "";
    private String pixelSpacing = "";
    private String sex = "";
    private String rowsNum = "";
    private String columnsNum = "";
    private String ssid = "";
    private String frameTime = "";
    private String series = "";
    private String instance = "";
    private String accessionNumber = "";
    private String stationName = "";
    private String referring_physician_name = "";
    private String referring_record = "";
    private String indication = "";
    private String scheduledStationName = "";
    private String study_description = "";
    private String bladderLeftData = "";
    private String bladderRightData = "";
    private String bladderVolumeData = "";
    private String full_name = "";
    private String study_instance_uid = "";
    private String study_id = "";
    private String specific_character_set = "";
    private String pwInfoPath = "";
    private String MVerticalMeasureData = "";
    private String reviewReEditImagePath = "";
    private String reviewReEditInfoPath = "";
    private String institutionName = "";
    private String scheduledProcedureStepDescription = "";
    /** List selection in the saved-exam screen; not stored. */
    private boolean selected = false;

    public PatientModel() {
    }

    /**
     * A field-by-field copy, so the copy can be changed without touching this model.
     */
    public PatientModel copyPM() {
        PatientModel pm = new PatientModel();
        pm.patientId = patientId;
        pm.MRN = MRN;
        pm.firstName = firstName;
        pm.lastName = lastName;
        pm.middleName = middleName;
        pm.birthday = birthday;
        pm.date = date;
        pm.time = time;
        pm.duration = duration;
        pm.startTime = startTime;
        pm.imagePath = imagePath;
        pm.performedBy = performedBy;
        pm.measureData = measureData;
        pm.ellipseData = ellipseData;
        pm.polygonData = polygonData;
        pm.pixelSpacing = pixelSpacing;
        pm.sex = sex;
        pm.rowsNum = rowsNum;
        pm.columnsNum = columnsNum;
        pm.ssid = ssid;
        pm.frameTime = frameTime;
        pm.series = series;
        pm.instance = instance;
        pm.accessionNumber = accessionNumber;
        pm.stationName = stationName;
        pm.referring_physician_name = referring_physician_name;
        pm.referring_record = referring_record;
        pm.indication = indication;
        pm.scheduledStationName = scheduledStationName;
        pm.study_description = study_description;
        pm.bladderLeftData = bladderLeftData;
        pm.bladderRightData = bladderRightData;
        pm.bladderVolumeData = bladderVolumeData;
        pm.full_name = full_name;
        pm.study_instance_uid = study_instance_uid;
        pm.study_id = study_id;
        pm.specific_character_set = specific_character_set;
        pm.pwInfoPath = pwInfoPath;
        pm.MVerticalMeasureData = MVerticalMeasureData;
        pm.reviewReEditImagePath = reviewReEditImagePath;
        pm.reviewReEditInfoPath = reviewReEditInfoPath;
        pm.institutionName = institutionName;
        pm.scheduledProcedureStepDescription = scheduledProcedureStepDescription;
        pm.selected = selected;
        return pm;
    }

    /**
     * Appends one entry to a per-image list; the first entry goes in without a comma. addImage
     * comes first for each image, so once imagePath holds two images every other list takes a
     * comma too, even when its earlier entries are empty.
     */
    private String addEntry(String list, String entry) {
        return list.length() > 0 || imagePath.contains(",") ? list + "," + entry : entry;
    }

    /**
     * EncryptionUtils also keeps the cipher text under keyPrefix + patientId. If the Keystore
     * cannot encrypt, the text is kept as given so nothing typed is lost.
     */
    private static String encrypt(String keyPrefix, long patientId, String plainText) {
        try {
            return EncryptionUtils.encrypt(keyPrefix + patientId, plainText);
        } catch (Exception e) {
            Log.e(TAG, "encrypt " + keyPrefix + patientId + " failed: " + e);
            return plainText;
        }
    }

    /**
     * The exam id is found from the preference entry holding this cipher text, so a copy that
     * carries no id still decrypts.
     */
    private static String decrypt(String keyPrefix, String stored) {
        long patientId = EncryptionUtils.getKeyFromPersistentStorage(stored);
        if (patientId < 0) {
            return stored;
        }
        try {
            return EncryptionUtils.decrypt(keyPrefix + patientId);
        } catch (Exception e) {
            Log.e(TAG, "decrypt " + keyPrefix + patientId + " failed: " + e);
            return stored;
        }
    }

    public long get_patientId() {
        return patientId;
    }

    /**
     * The row id, set by PatientInfo when it reads the row.
     */
    void set_patientId(long patientId) {
        this.patientId = patientId;
    }

    public String get_MRN(boolean bEncrypted) {
        return bEncrypted ? MRN : decrypt(KEY_MRN, MRN);
    }

    public void set_MRN(String MRN, long patientId, boolean bEncrypted) {
        this.MRN = bEncrypted ? MRN : encrypt(KEY_MRN, patientId, MRN);
    }

    /**
     * Removes the preference entry kept for this exam id.
     */
    public void delete_MRN(long patientId) {
        EncryptionUtils.remove(KEY_MRN + patientId);
    }

    public String get_firstName(boolean bEncrypted) {
        return bEncrypted ? firstName : decrypt(KEY_FIRST_NAME, firstName);
    }

    public void set_firstName(String firstName, long patientId, boolean bEncrypted) {
        this.firstName = bEncrypted ? firstName : encrypt(KEY_FIRST_NAME, patientId, firstName);
    }

    public void delete_firstName(long patientId) {
        EncryptionUtils.remove(KEY_FIRST_NAME + patientId);
    }

    public String get_lastName(boolean bEncrypted) {
        return bEncrypted ? lastName : decrypt(KEY_LAST_NAME, lastName);
    }

    public void set_lastName(String lastName, long patientId, boolean bEncrypted) {
        this.lastName = bEncrypted ? lastName : encrypt(KEY_LAST_NAME, patientId, lastName);
    }

    public void delete_lastName(long patientId) {
        EncryptionUtils.remove(KEY_LAST_NAME + patientId);
    }

    public String get_middleName(boolean bEncrypted) {
        return bEncrypted ? middleName : decrypt(KEY_MIDDLE_NAME, middleName);
    }

    public void set_middleName(String middleName, long patientId, boolean bEncrypted) {
        this.middleName = bEncrypted ? middleName : encrypt(KEY_MIDDLE_NAME, patientId, middleName);
    }

    public void delete_middleName(long patientId) {
        EncryptionUtils.remove(KEY_MIDDLE_NAME + patientId);
    }

    /**
     * Eight characters are MMDDYYYY; any other text is kept as typed.
     */
    public String get_birthday(boolean bEncrypted) {
        return birthday;
    }

    public void set_birthday(String birthday, long patientId, boolean bEncrypted) {
        this.birthday = birthday;
    }

    /**
     * The exam date (MM/dd/yyyy), then one date per image.
     */
    public String get_date() {
        return date;
    }

    public void set_date(String date) {
        this.date = date;
    }

    /**
     * The exam time (HH:mm:ss), then one time per image.
     */
    public String get_time() {
        return time;
    }

    public void set_time(String time) {
        this.time = time;
    }

    public long get_duration() {
        return duration;
    }

    public void set_duration(long duration) {
        this.duration = duration;
    }

    public long get_startTime() {
        return startTime;
    }

    public void set_startTime(long startTime) {
        this.startTime = startTime;
    }

    public String get_imagePath() {
        return imagePath;
    }

    public void set_imagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String get_performedBy() {
        return performedBy;
    }

    public void set_performedBy(String performedBy) {
        this.performedBy = performedBy;
    }

    public String get_measureData() {
        return measureData;
    }

    public void set_measureData(String measureData) {
        this.measureData = measureData;
    }

    public String get_ellipseData() {
        return ellipseData;
    }

    public void set_ellipseData(String ellipseData) {
        this.ellipseData = ellipseData;
    }

    public String get_polygonData() {
        return polygonData;
    }

    public void set_polygonData(String polygonData) {
        this.polygonData = polygonData;
    }

    public String get_pixelSpacing() {
        return pixelSpacing;
    }

    public void set_pixelSpacing(String pixelSpacing) {
        this.pixelSpacing = pixelSpacing;
    }

    /**
     * "Male", "Female" or "Other".
     */
    public String get_sex() {
        return sex;
    }

    public void set_sex(String sex) {
        this.sex = sex;
    }

    public String get_rowsNum() {
        return rowsNum;
    }

    public void set_rowsNum(String rowsNum) {
        this.rowsNum = rowsNum;
    }

    public String get_columnsNum() {
        return columnsNum;
    }

    public void set_columnsNum(String columnsNum) {
        this.columnsNum = columnsNum;
    }

    public String get_ssid() {
        return ssid;
    }

    public void set_ssid(String ssid) {
        this.ssid = ssid;
    }

    public String get_frameTime() {
        return frameTime;
    }

    public void set_frameTime(String frameTime) {
        this.frameTime = frameTime;
    }

    public String get_series() {
        return series;
    }

    public void set_series(String series) {
        this.series = series;
    }

    public String get_instance() {
        return instance;
    }

    public void set_instance(String instance) {
        this.instance = instance;
    }

    public String get_accessionNumber() {
        return accessionNumber;
    }

    public void set_accessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String get_stationName() {
        return stationName;
    }

    public void set_stationName(String stationName) {
        this.stationName = stationName;
    }

    public String get_referring_physician_name() {
        return referring_physician_name;
    }

    public void set_referring_physician_name(String referring_physician_name) {
        this.referring_physician_name = referring_physician_name;
    }

    public String get_referring_record() {
        return referring_record;
    }

    public void set_referring_record(String referring_record) {
        this.referring_record = referring_record;
    }

    public String get_indication() {
        return indication;
    }

    public void set_indication(String indication) {
        this.indication = indication;
    }

    public String get_scheduledStationName() {
        return scheduledStationName;
    }

    public void set_scheduledStationName(String scheduledStationName) {
        this.scheduledStationName = scheduledStationName;
    }

    public String get_study_description() {
        return study_description;
    }

    public void set_study_description(String study_description) {
        this.study_description = study_description;
    }

    public String get_bladderLeftData() {
        return bladderLeftData;
    }

    public void set_bladderLeftData(String bladderLeftData) {
        this.bladderLeftData = bladderLeftData;
    }

    public String get_bladderRightData() {
        return bladderRightData;
    }

    public void set_bladderRightData(String bladderRightData) {
        this.bladderRightData = bladderRightData;
    }

    public String get_bladderVolumeData() {
        return bladderVolumeData;
    }

    public void set_bladderVolumeData(String bladderVolumeData) {
        this.bladderVolumeData = bladderVolumeData;
    }

    public String get_full_name() {
        return full_name;
    }

    public void set_full_name(String full_name) {
        this.full_name = full_name;
    }

    public String get_study_instance_uid() {
        return study_instance_uid;
    }

    public void set_study_instance_uid(String study_instance_uid) {
        this.study_instance_uid = study_instance_uid;
    }

    public String get_study_id() {
        return study_id;
    }

    public void set_study_id(String study_id) {
        this.study_id = study_id;
    }

    public String get_specific_character_set() {
        return specific_character_set;
    }

    public void set_specific_character_set(String specific_character_set) {
        this.specific_character_set = specific_character_set;
    }

    public String get_pwInfoPath() {
        return pwInfoPath;
    }

    public void set_pwInfoPath(String pwInfoPath) {
        this.pwInfoPath = pwInfoPath;
    }

    public String get_MVerticalMeasureData() {
        return MVerticalMeasureData;
    }

    public void set_MVerticalMeasureData(String MVerticalMeasureData) {
        this.MVerticalMeasureData = MVerticalMeasureData;
    }

    public String get_reviewReEditImagePath() {
        return reviewReEditImagePath;
    }

    public void set_reviewReEditImagePath(String reviewReEditImagePath) {
        this.reviewReEditImagePath = reviewReEditImagePath;
    }

    public String get_reviewReEditInfoPath() {
        return reviewReEditInfoPath;
    }

    public void set_reviewReEditInfoPath(String reviewReEditInfoPath) {
        this.reviewReEditInfoPath = reviewReEditInfoPath;
    }

    public String get_institutionName() {
        return institutionName;
    }

    public void set_institutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public String get_scheduledProcedureStepDescription() {
        return scheduledProcedureStepDescription;
    }

    public void set_scheduledProcedureStepDescription(String scheduledProcedureStepDescription) {
        this.scheduledProcedureStepDescription = scheduledProcedureStepDescription;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void addImage(String entry) {
        imagePath = addEntry(imagePath, entry);
    }

    /**
     * Always joined with a comma, since the exam's own date comes first, even when it is empty.
     */
    public void addImageDate(String entry) {
        date = date + "," + entry;
    }

    /**
     * Always joined with a comma, since the exam's own time comes first, even when it is empty.
     */
    public void addImageTime(String entry) {
        time = time + "," + entry;
    }

    public void addMeasureData(String entry) {
        measureData = addEntry(measureData, entry);
    }

    public void addEllipseData(String entry) {
        ellipseData = addEntry(ellipseData, entry);
    }

    public void addPolygonData(String entry) {
        polygonData = addEntry(polygonData, entry);
    }

    public void addBladderLeftData(String entry) {
        bladderLeftData = addEntry(bladderLeftData, entry);
    }

    public void addBladderRightData(String entry) {
        bladderRightData = addEntry(bladderRightData, entry);
    }

    public void addBladderVolumeData(String entry) {
        bladderVolumeData = addEntry(bladderVolumeData, entry);
    }

    public void addMVerticalMeasureData(String entry) {
        MVerticalMeasureData = addEntry(MVerticalMeasureData, entry);
    }

    public void addPixelSpacing(String entry) {
        pixelSpacing = addEntry(pixelSpacing, entry);
    }

    public void addRowsNum(String entry) {
        rowsNum = addEntry(rowsNum, entry);
    }

    public void addColumnsNum(String entry) {
        columnsNum = addEntry(columnsNum, entry);
    }

    public void addSSID(String entry) {
        ssid = addEntry(ssid, entry);
    }

    public void addFrameTime(String entry) {
        frameTime = addEntry(frameTime, entry);
    }

    public void addSeries(String entry) {
        series = addEntry(series, entry);
    }

    public void addPWInfo(String entry) {
        pwInfoPath = addEntry(pwInfoPath, entry);
    }

    public void addReviewReEditImage(String entry) {
        reviewReEditImagePath = addEntry(reviewReEditImagePath, entry);
    }

    public void addReviewReEditInfo(String entry) {
        reviewReEditInfoPath = addEntry(reviewReEditInfoPath, entry);
    }
}
