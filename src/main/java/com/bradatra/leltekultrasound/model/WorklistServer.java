package com.bradatra.leltekultrasound.model;

import java.util.Arrays;

/**
 * In-memory table of the DICOM servers, one slot per server index. The screens fill it from the
 * comma-joined lists in PrefrenceData and write it back there; this class reads and stores no
 * preferences itself. A new instance holds MAX_SERVER_NUMBER empty slots and a count of 0.
 */
public class WorklistServer {
    /**
     * The screens clear slots 0 to 99 before each refill, so an index must stay below this.
     */
    private static final int MAX_SERVER_NUMBER = 100;

    private final String[] Server_Name = newSlots();
    private final String[] Local_AE_Title = newSlots();
    private final String[] Remote_AE_Title = newSlots();
    private final String[] IP = newSlots();
    private final String[] Port = newSlots();
    private final String[] Station_Name_Input = newSlots();
    private final String[] Station_Name_Input_Status = newSlots();
    private final String[] Institution_Name_Input = newSlots();
    private final String[] Institution_Name_Input_Status = newSlots();
    private int TotalServerNumber = 0;

    private static String[] newSlots() {
        String[] slots = new String[MAX_SERVER_NUMBER];
        Arrays.fill(slots, "");
        return slots;
    }

    /**
     * Set by the caller from the length of the stored server-name list; slots past it are not
     * cleared.
     */
    public int getTotalServerNumber() {
        return TotalServerNumber;
    }

    public void setTotalServerNumber(int totalServerNumber) {
        TotalServerNumber = totalServerNumber;
    }

    public String getServer_Name(int index) {
        return Server_Name[index];
    }

    public void setServer_Name(int index, String server_Name) {
        Server_Name[index] = server_Name;
    }

    public String getLocal_AE_Title(int index) {
        return Local_AE_Title[index];
    }

    public void setLocal_AE_Title(int index, String local_AE_Title) {
        Local_AE_Title[index] = local_AE_Title;
    }

    public String getRemote_AE_Title(int index) {
        return Remote_AE_Title[index];
    }

    public void setRemote_AE_Title(int index, String remote_AE_Title) {
        Remote_AE_Title[index] = remote_AE_Title;
    }

    public String getIP(int index) {
        return IP[index];
    }

    public void setIP(int index, String ip) {
        IP[index] = ip;
    }

    public String getPORT(int index) {
        return Port[index];
    }

    public void setPort(int index, String port) {
        Port[index] = port;
    }

    public String getStation_Name_Input(int index) {
        return Station_Name_Input[index];
    }

    public void setStation_Name_Input(int index, String station_Name_Input) {
        Station_Name_Input[index] = station_Name_Input;
    }

    /**
     * "true" or "false", as the screens store it in preferences.
     */
    public String getStation_Name_Input_Status(int index) {
        return Station_Name_Input_Status[index];
    }

    public void setStation_Name_Input_Status(int index, String station_Name_Input_Status) {
        Station_Name_Input_Status[index] = station_Name_Input_Status;
    }

    public String getInstitution_Name_Input(int index) {
        return Institution_Name_Input[index];
    }

    public void setInstitution_Name_Input(int index, String institution_Name_Input) {
        Institution_Name_Input[index] = institution_Name_Input;
    }

    public String getInstitution_Name_Input_Status(int index) {
        return Institution_Name_Input_Status[index];
    }

    public void setInstitution_Name_Input_Status(int index, String institution_Name_Input_Status) {
        Institution_Name_Input_Status[index] = institution_Name_Input_Status;
    }
}
