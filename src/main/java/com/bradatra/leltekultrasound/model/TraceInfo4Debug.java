/*
 * Keeps short, newest-first histories of app events in static string arrays: scan modes, UI
 * activities, configuration changes, database decrypt and encrypt failures, clicks and kernel
 * errors. Each record method builds a label in a shared static current-string field, and then
 * calls its matching CombineTimeInfo helper, which appends the time to whole seconds. It then
 * shifts the array right by one and stores the label at index 0, so the oldest entry falls off the
 * end. After each update the whole list goes to the debug log and, behind a literal-string check,
 * to Crashlytics custom keys. All state is static and shared by every caller.
 */
package com.bradatra.leltekultrasound.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TraceInfo4Debug {
    /**
     * Capacity of every history except the kernel error list; with 15 slots, the 16th record
     * pushes the oldest one out.
     */
    private static final int N = 15;
    /**
     * Capacity of the kernel error history, and also the number of per-slot Crashlytics keys that
     * printKernelBugMessage writes.
     */
    private static final int N2 = 10;
    /**
     * Histories are newest-first: index 0 holds the latest entry, and slots not yet filled hold
     * "None".
     */
    private static String OperationUIActivityList[] = new String[N];
    private static String OperationUIActivityChangeConfigList[] = new String[N];
    private static String OperationDBDecryptFailList[] = new String[N];
    private static String OperationDBEncryptFailList[] = new String[N];
    private static String OperationModeList[] = new String[N];
    private static String OperationClickList[] = new String[N];
    private static String OperationKernelBugList[] = new String[N2];
    /**
     * Scratch fields: a record method writes its label here, then the matching CombineTimeInfo
     * helper appends the time, so the label must be set before the helper runs. The activity and
     * kernel fields also hold the last recorded entry, which their duplicate checks compare
     * against.
     */
    private static String _currentModeString               = "";
    private static String _currentUIActivityString         = "";
    private static String _currentUIActivityChangeConfigString         = "";
    private static String _currentDBDecryptFailString      = "";
    private static String _currentDBEncryptFailString      = "";
    private static String _currentClickString      = "";
    private static String _currentKernelBugString    	    		= "";

    private static final SimpleDateFormat formatter = new SimpleDateFormat("(MM/dd HH:mm:ss)");

    static{
        // Seeding every slot with "None" keeps Arrays.toString from printing null for slots that
        // have not been used yet.
        for(int i=0; i<N; i++) {
            OperationUIActivityList[i] = "None";
            OperationUIActivityChangeConfigList[i] = "None";
            OperationModeList[i] = "None";
            OperationClickList[i] = "None";
            OperationDBDecryptFailList[i] = "None";
            OperationDBEncryptFailList[i] = "None";
        }
        // The kernel list needs its own loop because it has N2 slots rather than N.
        for(int i=0; i<N2; i++) {
            OperationKernelBugList[i] = "None";
        }

    }

    /**
     * Clears both the mode and the click histories back to "None" and leaves the other lists
     * alone; the current-string fields keep their last values.
     */
    public static void modeListReset(){
        for(int i=0; i<N; i++) {
            OperationModeList[i] = "None";
            OperationClickList[i] = "None";
        }
    }

    public static void addMode(final Probe.EnumMode mMode){

        _currentModeString = "";

        // Maps each known mode to a fixed label, and any other enum value records MODE_Unknow; a
        // null mode throws here, before any label is set.
        switch (mMode){
            case MODE_B : {
                _currentModeString = "MODE_B";
                break;
            }
            case MODE_M : {
                _currentModeString = "MODE_M";
                break;
            }
            case MODE_C : {
                _currentModeString = "MODE_C";
                break;
            }
            case MODE_PW : {
                _currentModeString = "MODE_PW";
                break;
            }
            case MODE_PD : {
                _currentModeString = "MODE_PD";
                break;
            }
            default:
                _currentModeString = "MODE_Unknow";
        }

        // Appends a dash and the time, so MODE_PW becomes MODE_PW-(MM/dd HH:mm:ss) with the
        // current values filled in; only mode entries get the dash.
        modeCombineTimeInfo();

        // Push the newest entry to the front and drop the oldest one
        List list = new ArrayList<String>(Arrays.asList(OperationModeList));
        list.add(0, _currentModeString);
        list.remove(list.size()-1);
        // The list still has exactly N elements, so toArray writes back into OperationModeList
        // itself rather than allocating a new array.
        list.toArray(OperationModeList);

        // The literal-string check gates the Crashlytics key; when it is reached, one key is
        // overwritten with the whole list rendered as a single string.
        if("com.symetec.handheldultrasound".contains("bradatra")){
            FirebaseCrashlytics.getInstance().setCustomKey("Mode Tracking Order = ", Arrays.toString(OperationModeList));
        }
        Log.d("LesonoDEBUG", "TraceInfo4Debug addMode:"+Arrays.toString(OperationModeList));
    }

    /**
     * Public, so each extra call appends another timestamp to the current mode label; addMode
     * calls it exactly once, right after setting the label.
     */
    public static void modeCombineTimeInfo() {
        // Dividing the millisecond clock by 1000 and multiplying back drops the milliseconds,
        // leaving whole seconds to format.
        int ts_second = (int) ((new Date()).getTime() / 1000L);
        Date d = new Date(ts_second*1000L);
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat f = new SimpleDateFormat("(MM/dd HH:mm:ss)");
        _currentModeString += "-"+f.format(d);
    }

    /**
     * Records a UI activity name unless the most recently recorded entry already contains it.
     */
    public static void printCurrentActivityAndLine(final String cus_CurrentActivity){

        // The stored entry includes its timestamp, so this is a substring test. Calling twice with
        // MainActivity records it once, and while MainActivity is current a later Main is skipped
        // too. Every string contains the empty string, so an empty name always returns here; a
        // null name throws.
        if(_currentUIActivityString.contains(cus_CurrentActivity)){
            return;
        }

        if(!cus_CurrentActivity.equals("")){
            _currentUIActivityString = cus_CurrentActivity;
            ActivityCombineTimeInfo();
            // arraycopy handles the overlapping range as if through a temporary copy, so slots 0
            // to 13 move into 1 to 14 intact and the old slot 14 is discarded.
            System.arraycopy(OperationUIActivityList, 0, OperationUIActivityList, 1, OperationUIActivityList.length - 1);
            OperationUIActivityList[0] = _currentUIActivityString;
        }
        else{
            System.arraycopy(OperationUIActivityList, 0, OperationUIActivityList, 1, OperationUIActivityList.length - 1);
            OperationUIActivityList[0] = "nil";
        }

        if("com.symetec.handheldultrasound".contains("bradatra")){
            FirebaseCrashlytics.getInstance().setCustomKey("UIActivity Tracking Order = ", Arrays.toString(OperationUIActivityList));
        }
        Log.d("LesonoDEBUG", "TraceInfo4Debug printCurrentActivityAndLine:"+Arrays.toString(OperationUIActivityList));
    }

    /**
     * Unlike the activity history, this one records repeated values every time; an empty string
     * records "nil" with no timestamp, and a null argument throws at equals.
     */
    public static void printCurrentActivityChangeConfig(final String cus_CurrentActivityChangeConfig){

        if(!cus_CurrentActivityChangeConfig.equals("")){
            _currentUIActivityChangeConfigString = cus_CurrentActivityChangeConfig;
            ActivityChangeConfigCombineTimeInfo();
            System.arraycopy(OperationUIActivityChangeConfigList, 0, OperationUIActivityChangeConfigList, 1, OperationUIActivityChangeConfigList.length - 1);
            OperationUIActivityChangeConfigList[0] = _currentUIActivityChangeConfigString;
        }
        else{
            System.arraycopy(OperationUIActivityChangeConfigList, 0, OperationUIActivityChangeConfigList, 1, OperationUIActivityChangeConfigList.length - 1);
            OperationUIActivityChangeConfigList[0] = "nil";
        }

        if("com.symetec.handheldultrasound".contains("bradatra")){
            FirebaseCrashlytics.getInstance().setCustomKey("UIActivity Change Config Tracking Order = ", Arrays.toString(OperationUIActivityChangeConfigList));
        }
        Log.d("LesonoDEBUG", "TraceInfo4Debug printCurrentActivityChangeConfig:"+Arrays.toString(OperationUIActivityChangeConfigList));
    }

    /**
     * Uses the same shift-and-insert pattern for decryption failure messages; empty input records
     * "nil", and null throws at equals.
     */
    public static void printCurrentDBDecryptFail(final String cus_CurrentDBDecryptFail){

        if(!cus_CurrentDBDecryptFail.equals("")){
            _currentDBDecryptFailString = cus_CurrentDBDecryptFail;
            DBDecryptFailCombineTimeInfo();
            System.arraycopy(OperationDBDecryptFailList, 0, OperationDBDecryptFailList, 1, OperationDBDecryptFailList.length - 1);
            OperationDBDecryptFailList[0] = _currentDBDecryptFailString;
        }
        else{
            System.arraycopy(OperationDBDecryptFailList, 0, OperationDBDecryptFailList, 1, OperationDBDecryptFailList.length - 1);
            OperationDBDecryptFailList[0] = "nil";
        }

        if("com.symetec.handheldultrasound".contains("bradatra")){
            FirebaseCrashlytics.getInstance().setCustomKey("DB Decrypt Fail = ", Arrays.toString(OperationDBDecryptFailList));
        }
        Log.d("LesonoDEBUG", "TraceInfo4Debug printCurrentDBDecryptFail:"+Arrays.toString(OperationDBDecryptFailList));
    }

    /**
     * Mirrors printCurrentDBDecryptFail for encryption failure messages, with its own list and
     * Crashlytics key.
     */
    public static void printCurrentDBEncryptFail(final String cus_CurrentDBEncryptFail){

        if(!cus_CurrentDBEncryptFail.equals("")){
            _currentDBEncryptFailString = cus_CurrentDBEncryptFail;
            DBEncryptFailCombineTimeInfo();
            System.arraycopy(OperationDBEncryptFailList, 0, OperationDBEncryptFailList, 1, OperationDBEncryptFailList.length - 1);
            OperationDBEncryptFailList[0] = _currentDBEncryptFailString;
        }
        else{
            System.arraycopy(OperationDBEncryptFailList, 0, OperationDBEncryptFailList, 1, OperationDBEncryptFailList.length - 1);
            OperationDBEncryptFailList[0] = "nil";
        }
        if("com.symetec.handheldultrasound".contains("bradatra")){
            FirebaseCrashlytics.getInstance().setCustomKey("DB Encrypt Fail = ", Arrays.toString(OperationDBEncryptFailList));
        }
        Log.d("LesonoDEBUG", "TraceInfo4Debug printCurrentDBEncryptFail:"+Arrays.toString(OperationDBEncryptFailList));
    }

    /**
     * Appends the time with no separator, so MainActivity becomes MainActivity(MM/dd HH:mm:ss);
     * each extra call adds another suffix.
     */
    public static void ActivityCombineTimeInfo(){

        int ts_second = (int) ((new Date()).getTime() / 1000L);
        Date d = new Date(ts_second*1000L);
        SimpleDateFormat f = new SimpleDateFormat("(MM/dd HH:mm:ss)");
        _currentUIActivityString += f.format(d);

    }

    /**
     * Appends the time with no separator to the configuration-change label; it must run after that
     * label is assigned.
     */
    public static void ActivityChangeConfigCombineTimeInfo(){

        int ts_second = (int) ((new Date()).getTime() / 1000L);
        Date d = new Date(ts_second*1000L);
        SimpleDateFormat f = new SimpleDateFormat("(MM/dd HH:mm:ss)");
        _currentUIActivityChangeConfigString += f.format(d);

    }

    /**
     * Appends the time with no separator to the decryption failure label.
     */
    public static void DBDecryptFailCombineTimeInfo(){

        int ts_second = (int) ((new Date()).getTime() / 1000L);
        Date d = new Date(ts_second*1000L);
        SimpleDateFormat f = new SimpleDateFormat("(MM/dd HH:mm:ss)");
        _currentDBDecryptFailString += f.format(d);

    }

    /**
     * Appends the time with no separator to the encryption failure label.
     */
    public static void DBEncryptFailCombineTimeInfo(){

        int ts_second = (int) ((new Date()).getTime() / 1000L);
        Date d = new Date(ts_second*1000L);
        SimpleDateFormat f = new SimpleDateFormat("(MM/dd HH:mm:ss)");
        _currentDBEncryptFailString += f.format(d);

    }

    /**
     * Keeps a 10-slot kernel error history with the same substring duplicate check as the activity
     * history.
     */
    public static void printKernelBugMessage(final String cus_CurrentistError){

        // A message contained in the last recorded entry returns here without any logging; an
        // empty message always returns, and a null message throws.
        if(_currentKernelBugString.contains(cus_CurrentistError)){
            return;
        }

        if(!cus_CurrentistError.equals("")){
            _currentKernelBugString = cus_CurrentistError;
            KernelBugCombineTimeInfo();
            System.arraycopy(OperationKernelBugList, 0, OperationKernelBugList, 1, OperationKernelBugList.length - 1);
            OperationKernelBugList[0] = _currentKernelBugString;
        }
        else{
            System.arraycopy(OperationKernelBugList, 0, OperationKernelBugList, 1, OperationKernelBugList.length - 1);
            OperationKernelBugList[0] = "nil";
        }

        if("com.symetec.handheldultrasound".contains("bradatra")){
            // Writes one key per slot, numbered 0 to 9, instead of one joined string, so each
            // entry becomes its own value.
            for(int i=0; i<N2; i++){
                String custom_log_key = "KernelBug Tracking Order "+i+" = ";
                FirebaseCrashlytics.getInstance().setCustomKey(custom_log_key, OperationKernelBugList[i]);
            }
        }
        Log.d("LesonoDEBUG", "TraceInfo4Debug printKernelBugMessage:"+Arrays.toString(OperationKernelBugList));
    }


    /**
     * Appends the time with no separator to the kernel error label.
     */
    public static void KernelBugCombineTimeInfo(){

        int ts_second = (int) ((new Date()).getTime() / 1000L);
        Date d = new Date(ts_second*1000L);
        SimpleDateFormat f = new SimpleDateFormat("(MM/dd HH:mm:ss)");
        _currentKernelBugString += f.format(d);

    }

    /**
     * Maps a click id to a label, timestamps it and pushes it onto the click history; a null id
     * throws at the switch.
     */
    public static void clickEvent(AppConstant.ClickId id) {
        switch(id) {
            case End_Exam_User_Click:
                _currentClickString = "End_Exam_User_Click";
                clickEventCombineTimeInfo();
                break;
            case Back_Press_User_Click:
                _currentClickString = "Back_Press_User_Click";
                clickEventCombineTimeInfo();
                break;
            case Back_Press_Prog_Click:
                _currentClickString = "Back_Press_Prog_Click";
                clickEventCombineTimeInfo();
                break;
            case Eng_B_MODE_Click:
                _currentClickString = "Eng_B_MODE_Click";
                clickEventCombineTimeInfo();
                break;
            case Eng_C_MODE_Click:
                _currentClickString = "Eng_C_MODE_Click";
                clickEventCombineTimeInfo();
                break;
            // Ids without their own case record Unknown_Click, which still gets a timestamp.
            default:
                _currentClickString = "Unknown_Click";
                clickEventCombineTimeInfo();
        }

        // Every branch has set and timestamped the label before this shift, so each click adds
        // exactly one entry.
        System.arraycopy(OperationClickList, 0, OperationClickList, 1, OperationClickList.length - 1);
        OperationClickList[0] = _currentClickString;

        if("com.symetec.handheldultrasound".contains("bradatra")){
            FirebaseCrashlytics.getInstance().setCustomKey("ClickEvent Tracking Order = ", Arrays.toString(OperationClickList));
        }
        Log.d("LesonoDEBUG", "TraceInfo4Debug clickEvent:"+Arrays.toString(OperationClickList));
    }

    /**
     * Appends the time with no separator to the click label; each branch of clickEvent calls it
     * once.
     */
    public static void clickEventCombineTimeInfo(){

        int ts_second = (int) ((new Date()).getTime() / 1000L);
        Date d = new Date(ts_second*1000L);
        SimpleDateFormat f = new SimpleDateFormat("(MM/dd HH:mm:ss)");
        _currentClickString += f.format(d);
    }
}
