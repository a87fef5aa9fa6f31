package com.bradatra.leltekultrasound.model;

import android.database.Cursor;

/**
 * The exam in progress, as kept in SqliteHelper's patientIndex table by
 * PatientInfo.updateCurrentPatientIndex and cleared by PatientInfo.deletePatientIndex.
 */
public class CurrentPatientInfo {
    /**
     * The patientInfo _id of the exam in progress, from the latest index row, or -1 when no exam
     * is in progress.
     */
    public static long getPatientId() {
        long patientId = -1;
        Cursor c = PatientInfo.getSqliteHelper().selectAllIndex();
        if (c.moveToLast()) {
            patientId = c.getLong(c.getColumnIndexOrThrow("patientId"));
        }
        c.close();
        return patientId;
    }
}
