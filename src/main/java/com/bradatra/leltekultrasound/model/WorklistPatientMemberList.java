/*
 * Holds one worklist entry as a mutable bean: an integer id plus nineteen text fields for patient
 * identity, physicians, accession and study identifiers, the scheduled station and the scheduled
 * step's dates, times and description. The constructor sets every field at once, and each field
 * has a plain getter and setter. Nothing is parsed, validated or copied, so dates and times stay
 * in whatever text form the caller supplies.
 */
package com.bradatra.leltekultrasound.model;

public class WorklistPatientMemberList {
    /**
     * Numeric key, read and written through getId and setId, whose names differ in case from the
     * field.
     */
    private int ID;
    private String PatientID;
    private String PatientSex;
    private String PatientName;
    /**
     * Birth date is kept as free text; this class never parses or checks its format.
     */
    private String PatientBirthDate;
    private String ScheduledPerformingPhysicianName;
    private String ReferringPhysicianName;
    private String ReferringRecord;
    private String AccessionNumber;
    private String Indication;
    private String StudyDescription;
    private String ScheduledStationName;
    /**
     * The scheduled step's start and end are split into separate date and time strings, and this
     * class never combines them into a single instant.
     */
    private String ScheduledProcedureStepStartDate;
    private String ScheduledProcedureStepEndDate;
    private String ScheduledProcedureStepStartTime;
    private String ScheduledProcedureStepEndTime;
    private String StudyInstanceUID;
    private String StudyID;
    /**
     * Stored as given; no getter here uses it to decode the name fields.
     */
    private String SpecificCharacterSet;
    private String ScheduledProcedureStepDescription;

    /**
     * Arguments are positional and all but the first are String, so swapping two of them still
     * compiles and silently puts values in the wrong fields. The parameter order matches the field
     * declarations above.
     */
    public WorklistPatientMemberList(int ID, String patientID, String patientSex, String patientName, String patientBirthDate, String scheduledPerformingPhysicianName, String referringPhysicianName, String referringRecord, String accessionNumber, String indication, String studyDescription, String scheduledStationName, String scheduledProcedureStepStartDate, String scheduledProcedureStepEndDate, String scheduledProcedureStepStartTime, String scheduledProcedureStepEndTime, String studyInstanceUID, String studyID, String specificCharacterSet, String scheduledProcedureStepDescription) {
        // Only ID needs this. because its parameter shadows the field; the other parameters start
        // lower-case and so differ from the capitalised fields.
        this.ID = ID;
        PatientID = patientID;
        PatientSex = patientSex;
        PatientName = patientName;
        PatientBirthDate = patientBirthDate;
        ScheduledPerformingPhysicianName = scheduledPerformingPhysicianName;
        ReferringPhysicianName = referringPhysicianName;
        ReferringRecord = referringRecord;
        AccessionNumber = accessionNumber;
        Indication = indication;
        StudyDescription = studyDescription;
        ScheduledStationName = scheduledStationName;
        ScheduledProcedureStepStartDate = scheduledProcedureStepStartDate;
        ScheduledProcedureStepEndDate = scheduledProcedureStepEndDate;
        ScheduledProcedureStepStartTime = scheduledProcedureStepStartTime;
        ScheduledProcedureStepEndTime = scheduledProcedureStepEndTime;
        StudyInstanceUID = studyInstanceUID;
        StudyID = studyID;
        SpecificCharacterSet = specificCharacterSet;
        ScheduledProcedureStepDescription = scheduledProcedureStepDescription;
    }

    /**
     * Returns ID under a differently cased name; callers must use getId, since there is no getID.
     */
    public int getId() {
        return ID;
    }

    public void setId(int ID) {
        this.ID = ID;
    }

    public String getPatientID() {
        return PatientID;
    }

    /**
     * Setters store the value as given, null included, with no check, and nothing else in the
     * class changes as a result.
     */
    public void setPatientID(String patientID) {
        PatientID = patientID;
    }

    public String getPatientSex() {
        return PatientSex;
    }

    public void setPatientSex(String patientSex) {
        PatientSex = patientSex;
    }

    public String getPatientName() {
        return PatientName;
    }

    public void setPatientName(String patientName) {
        PatientName = patientName;
    }

    public String getPatientBirthDate() {
        return PatientBirthDate;
    }

    public void setPatientBirthDate(String patientBirthDate) {
        PatientBirthDate = patientBirthDate;
    }

    public String getScheduledPerformingPhysicianName() {
        return ScheduledPerformingPhysicianName;
    }

    public void setScheduledPerformingPhysicianName(String scheduledPerformingPhysicianName) {
        ScheduledPerformingPhysicianName = scheduledPerformingPhysicianName;
    }

    public String getReferringPhysicianName() {
        return ReferringPhysicianName;
    }

    public void setReferringPhysicianName(String referringPhysicianName) {
        ReferringPhysicianName = referringPhysicianName;
    }

    public String getReferringRecord() {
        return ReferringRecord;
    }

    public void setReferringRecord(String referringRecord) {
        ReferringRecord = referringRecord;
    }

    public String getAccessionNumber() {
        return AccessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        AccessionNumber = accessionNumber;
    }

    public String getIndication() {
        return Indication;
    }

    public void setIndication(String indication) {
        Indication = indication;
    }

    public String getStudyDescription() {
        return StudyDescription;
    }

    public void setStudyDescription(String studyDescription) {
        StudyDescription = studyDescription;
    }

    public String getScheduledStationName() {
        return ScheduledStationName;
    }

    public void setScheduledStationName(String scheduledStationName) {
        ScheduledStationName = scheduledStationName;
    }

    public String getScheduledProcedureStepStartDate() {
        return ScheduledProcedureStepStartDate;
    }

    public void setScheduledProcedureStepStartDate(String scheduledProcedureStepStartDate) {
        ScheduledProcedureStepStartDate = scheduledProcedureStepStartDate;
    }

    public String getScheduledProcedureStepEndDate() {
        return ScheduledProcedureStepEndDate;
    }

    public void setScheduledProcedureStepEndDate(String scheduledProcedureStepEndDate) {
        ScheduledProcedureStepEndDate = scheduledProcedureStepEndDate;
    }

    public String getScheduledProcedureStepStartTime() {
        return ScheduledProcedureStepStartTime;
    }

    public void setScheduledProcedureStepStartTime(String scheduledProcedureStepStartTime) {
        ScheduledProcedureStepStartTime = scheduledProcedureStepStartTime;
    }

    public String getScheduledProcedureStepEndTime() {
        return ScheduledProcedureStepEndTime;
    }

    public void setScheduledProcedureStepEndTime(String scheduledProcedureStepEndTime) {
        ScheduledProcedureStepEndTime = scheduledProcedureStepEndTime;
    }

    public String getStudyInstanceUID() {
        return StudyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        StudyInstanceUID = studyInstanceUID;
    }

    public String getStudyID() {
        return StudyID;
    }

    public void setStudyID(String studyID) {
        StudyID = studyID;
    }

    public String getSpecificCharacterSet() {
        return SpecificCharacterSet;
    }

    public void setSpecificCharacterSet(String specificCharacterSet) {
        SpecificCharacterSet = specificCharacterSet;
    }

    public String getScheduledProcedureStepDescription() {
        return ScheduledProcedureStepDescription;
    }

    public void setScheduledProcedureStepDescription(String scheduledProcedureStepDescription) {
        ScheduledProcedureStepDescription = scheduledProcedureStepDescription;
    }
}
