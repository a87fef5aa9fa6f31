package com.bradatra.leltekultrasound.model;

/**
 * Flags shared between screens for the life of the process. Each starts false and is lost when
 * the process ends.
 */
public class GlobalParamInfo {
    /**
     * Set by the report screens before they drop the probe's Wi-Fi to reach the DICOM server.
     */
    public static boolean isBreakProbeWiFiConnectforSendDICOM = false;
    /**
     * While false, SendDicomServerActivity picks up the DICOM send queue left from an earlier
     * visit; it sets the flag once that queue has been handed to the sender.
     */
    public static boolean isCompleteSendDICOMQue = false;
    /**
     * Set by WorklistActivity when an entry has been picked. PatientActivity applies the entry on
     * its next start and clears the flag.
     */
    public static boolean isUpdatedWorklistfromWroklistActivity = false;
}
