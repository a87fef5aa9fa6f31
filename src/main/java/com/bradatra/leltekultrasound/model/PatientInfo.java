package com.bradatra.leltekultrasound.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.bradatra.leltekultrasound.ApplicationInitializer;
import com.bradatra.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes exams (PatientModel) in SqliteHelper's patientInfo table, and keeps the exam in
 * progress in its patientIndex table: one index row whose patientId is that exam's _id (see
 * CurrentPatientInfo). The constructor only records the context, so callers build an instance and
 * then use the static methods.
 */
public class PatientInfo {
    private static final String TAG = "PatientInfo";
    /**
     * Default-preference flag, set when a new exam is started and cleared by the scan screen once
     * it has written the exam's start date and time.
     */
    private static final String PREF_CREATE_EXAM_START_DATE_TIME = "CREATE_EXAM_START_DATE_TIME";
    private static Context mContext;

    public PatientInfo(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Falls back to the application when no instance has been built yet.
     */
    static SqliteHelper getSqliteHelper() {
        return SqliteHelper.getInstance(getContext());
    }

    private static Context getContext() {
        return mContext != null ? mContext : ApplicationInitializer.getInstance();
    }

    /**
     * Makes sure an exam is in progress: keeps the current one while its row exists, otherwise
     * starts a new exam row, points the index at it and sets the start-date flag. False only when
     * a row cannot be written.
     */
    public boolean updateCurrentPatientIndex() {
        SqliteHelper helper = getSqliteHelper();
        long patientId = CurrentPatientInfo.getPatientId();
        if (patientId >= 0) {
            Cursor c = helper.selectData(patientId);
            boolean exists = c.getCount() > 0;
            c.close();
            if (exists) {
                return true;
            }
            // the exam it points at has been removed
            helper.deleteIndexByParentId(patientId);
        }

        long newId = helper.insertInto(toContentValues(newExam()));
        if (newId < 0) {
            Log.e(TAG, "updateCurrentPatientIndex: cannot add an exam");
            return false;
        }
        setSharedPrefCreateExamStartDateTime(true);
        ContentValues index = new ContentValues();
        index.put("patientId", newId);
        return helper.insertIntoIndex(index) >= 0;
    }

    /**
     * Ends the exam in progress as far as the index goes; its row stays. False when no exam is in
     * progress or no index row was removed.
     */
    public static boolean deletePatientIndex() {
        long patientId = CurrentPatientInfo.getPatientId();
        return patientId >= 0 && getSqliteHelper().deleteIndexByParentId(patientId);
    }

    /**
     * Returns the exam with this _id, its MRN and names as stored (see PatientModel), or null when
     * there is no such row.
     */
    public static PatientModel getPatientInfo(long patientId) {
        return readPatientInfo(patientId, true);
    }

    /**
     * Like getPatientInfo, but the stored MRN and names are taken as plain text and encrypted
     * under this exam's id, for when the Keystore holds no key yet; writing the model back with
     * updatePatientInfo then stores them encrypted.
     */
    public static PatientModel getPatientInfoWithNoEncryptedKey(long patientId) {
        return readPatientInfo(patientId, false);
    }

    /**
     * Writes every field of the model to the row with this _id. True only when a row changed.
     */
    public static boolean updatePatientInfo(long patientId, PatientModel pm) {
        return getSqliteHelper().updateData(toContentValues(pm), patientId);
    }

    public static boolean getSharedPrefCreateExamStartDateTime() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(PREF_CREATE_EXAM_START_DATE_TIME, false);
    }

    public static void setSharedPrefCreateExamStartDateTime(boolean create) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREF_CREATE_EXAM_START_DATE_TIME, create).apply();
    }

    /**
     * A new exam starts now with no images: date and time hold only the exam's own, in the formats
     * the image entries use. sex and instance take the defaults SqliteHelper gives rows that
     * predate those columns.
     */
    private static PatientModel newExam() {
        long startTime = System.currentTimeMillis();
        Date start = new Date(startTime);
        PatientModel pm = new PatientModel();
        pm.set_startTime(startTime);
        pm.set_date(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(start));
        pm.set_time(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(start));
        pm.set_sex("Male");
        pm.set_instance("0,0,0,0,0,0");
        return pm;
    }

    private static PatientModel readPatientInfo(long patientId, boolean bEncrypted) {
        Cursor c = getSqliteHelper().selectData(patientId);
        PatientModel pm = null;
        if (c.moveToFirst()) {
            pm = new PatientModel();
            pm.set_patientId(c.getLong(c.getColumnIndexOrThrow("_id")));
            pm.set_MRN(getString(c, "MRN"), patientId, bEncrypted);
            pm.set_firstName(getString(c, "firstName"), patientId, bEncrypted);
            pm.set_lastName(getString(c, "lastName"), patientId, bEncrypted);
            pm.set_middleName(getString(c, "middleName"), patientId, bEncrypted);
            pm.set_birthday(getString(c, "birthday"), patientId, bEncrypted);
            pm.set_date(getString(c, "date"));
            pm.set_time(getString(c, "time"));
            pm.set_duration(c.getLong(c.getColumnIndexOrThrow("duration")));
            pm.set_startTime(c.getLong(c.getColumnIndexOrThrow("startTime")));
            pm.set_imagePath(getString(c, "imagePath"));
            pm.set_performedBy(getString(c, "performedBy"));
            pm.set_measureData(getString(c, "measureData"));
            pm.set_ellipseData(getString(c, "ellipseData"));
            pm.set_polygonData(getString(c, "polygonData"));
            pm.set_pixelSpacing(getString(c, "pixelSpacing"));
            pm.set_sex(getString(c, "sex"));
            pm.set_rowsNum(getString(c, "rowsNum"));
            pm.set_columnsNum(getString(c, "columnsNum"));
            pm.set_ssid(getString(c, "ssid"));
            pm.set_frameTime(getString(c, "frameTime"));
            pm.set_series(getString(c, "series"));
            pm.set_instance(getString(c, "instance"));
            pm.set_accessionNumber(getString(c, "accessionNumber"));
            pm.set_stationName(getString(c, "stationName"));
            pm.set_referring_physician_name(getString(c, "referringPhysician"));
            pm.set_referring_record(getString(c, "referringRecord"));
            pm.set_indication(getString(c, "indication"));
            pm.set_scheduledStationName(getString(c, "scheduledStationName"));
            pm.set_study_description(getString(c, "studyDescription"));
            pm.set_bladderLeftData(getString(c, "bladderLeftData"));
            pm.set_bladderRightData(getString(c, "bladderRightData"));
            pm.set_bladderVolumeData(getString(c, "bladderVolumeData"));
            pm.set_full_name(getString(c, "fullName"));
            pm.set_study_instance_uid(getString(c, "studyInstanceUID"));
            pm.set_study_id(getString(c, "studyID"));
            pm.set_specific_character_set(getString(c, "specificCharacterSet"));
            pm.set_pwInfoPath(getString(c, "pwInfoPath"));
            pm.set_MVerticalMeasureData(getString(c, "MVerticalMeasureData"));
            pm.set_reviewReEditImagePath(getString(c, "reviewReEditImagePath"));
            pm.set_reviewReEditInfoPath(getString(c, "reviewReEditInfoPath"));
            pm.set_institutionName(getString(c, "institutionName"));
            pm.set_scheduledProcedureStepDescription(getString(c, "scheduledProcedureStepDescription"));
        }
        c.close();
        return pm;
    }

    /**
     * A NULL column reads as "", since callers split and compare the values.
     */
    private static String getString(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    /**
     * Every patientInfo column but _id and operator_user_id, with MRN and names as stored.
     */
    private static ContentValues toContentValues(PatientModel pm) {
        ContentValues values = new ContentValues();
        values.put("MRN", pm.get_MRN(true));
        values.put("firstName", pm.get_firstName(true));
        values.put("lastName", pm.get_lastName(true));
        values.put("middleName", pm.get_middleName(true));
        values.put("birthday", pm.get_birthday(true));
        values.put("date", pm.get_date());
        values.put("time", pm.get_time());
        values.put("duration", pm.get_duration());
        values.put("startTime", pm.get_startTime());
        values.put("imagePath", pm.get_imagePath());
        values.put("performedBy", pm.get_performedBy());
        values.put("measureData", pm.get_measureData());
        values.put("ellipseData", pm.get_ellipseData());
        values.put("polygonData", pm.get_polygonData());
        values.put("pixelSpacing", pm.get_pixelSpacing());
        values.put("sex", pm.get_sex());
        values.put("rowsNum", pm.get_rowsNum());
        values.put("columnsNum", pm.get_columnsNum());
        values.put("ssid", pm.get_ssid());
        values.put("frameTime", pm.get_frameTime());
        values.put("series", pm.get_series());
        values.put("instance", pm.get_instance());
        values.put("accessionNumber", pm.get_accessionNumber());
        values.put("stationName", pm.get_stationName());
        values.put("referringPhysician", pm.get_referring_physician_name());
        values.put("referringRecord", pm.get_referring_record());
        values.put("indication", pm.get_indication());
        values.put("scheduledStationName", pm.get_scheduledStationName());
        values.put("studyDescription", pm.get_study_description());
        values.put("bladderLeftData", pm.get_bladderLeftData());
        values.put("bladderRightData", pm.get_bladderRightData());
        values.put("bladderVolumeData", pm.get_bladderVolumeData());
        values.put("fullName", pm.get_full_name());
        values.put("studyInstanceUID", pm.get_study_instance_uid());
        values.put("studyID", pm.get_study_id());
        values.put("specificCharacterSet", pm.get_specific_character_set());
        values.put("pwInfoPath", pm.get_pwInfoPath());
        values.put("MVerticalMeasureData", pm.get_MVerticalMeasureData());
        values.put("reviewReEditImagePath", pm.get_reviewReEditImagePath());
        values.put("reviewReEditInfoPath", pm.get_reviewReEditInfoPath());
        values.put("institutionName", pm.get_institutionName());
        values.put("scheduledProcedureStepDescription", pm.get_scheduledProcedureStepDescription());
        return values;
    }
}
