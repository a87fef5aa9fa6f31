/*
 * Gathers the app's shared literals in one holder: byte thresholds for storage checks, integer ids
 * for drawing, measurement and OB tools, string keys for preferences, settings, reports and
 * patient transfer, connection status codes, and small enums whose getValue is just the ordinal.
 * Its static final primitives and Strings with constant initialisers are compile-time constants,
 * which Java copies into each caller, so changing one means rebuilding every user. DBEncryptMsg,
 * DBDecryptMsg, Re_SSID, popupMeasureLastScrollX, glideAPPSignatureValue and gestureHParameterType
 * are plain mutable statics. They act as process-wide state that any code may overwrite, with no
 * synchronization in this class.
 */
package com.bradatra.leltekultrasound.constants;

/**
 * No constructor is declared, so Java supplies a public default one; the class has no instance
 * members and serves only as a namespace for its statics.
 */
public class AppConstant {
    /**
     * Computed in int arithmetic: 50 × 1024 × 1024 = 52,428,800 bytes, well below
     * Integer.MAX_VALUE, then widened to long.
     */
    public static final long SAFETY_MARGIN_SPACE_BYTES = 50 * 1024 * 1024;
    /**
     * The cast binds to the leading 2, so the whole product is computed in long: 2 × 1024³ =
     * 2,147,483,648 bytes, one more than Integer.MAX_VALUE; without the cast the int product would
     * wrap to −2,147,483,648.
     */
    public static final long MIN_FREE_SPACE_BYTES = (long) 2 * 1024 * 1024 * 1024;

    public static final String EMPTY_STRING = "";

    public static final String GLIDE_APP_SIGNATURE_KEY = "GLIDE_APP_SIGNATURE_KEY";

    public static final String PREFS_NAME = "_preferences";

    /**
     * Values in this group do not all match their names: IS_PERMISSION_GRANTED holds "permission"
     * and IMPORT_KEY_URI holds "import_persisted_document_uri", while LAST_SW_VERSION and
     * APP_GUIDANCE equal their names, so search by the string value.
     */
    public static final String IS_PERMISSION_GRANTED = "permission";

    public static final String IMPORT_KEY_URI = "import_persisted_document_uri";

    public static final String LAST_SW_VERSION = "LAST_SW_VERSION";

    public static final String APP_GUIDANCE = "APP_GUIDANCE";


    /**
     * Three non-final statics declared on one line, each starting blank; any code can reassign
     * them, and every reader then sees the last write.
     */
    public static String DBEncryptMsg = "", DBDecryptMsg = "", Re_SSID = "";
    /**
     * String.equals is case-sensitive, so a value must match these capitalised spellings exactly;
     * "male" matches none of them.
     */
    public static final String MALE = "Male";
    public static final String FEMALE = "Female";
    public static final String OTHER = "Other";
    /**
     * The drawing, measurement and OB ids that follow are not numbered in declaration order. Taken
     * together they cover 2 through 87 with only 47 unused and no number repeated, so treat each
     * as an opaque id.
     */
    public static final int ELLIPSE = 2;
    public static final int MARK = 4;
    public static final int ARROW = 5;
    public static final int ANNOTATE_UP = 6;
    public static final int ANNOTATE_DOWN = 7;
    public static final int DISTANCE = 3;
    public static final int AngleMeasure = 13;

    /**
     * Left and right annotation sit at 18 and 19, not next to ANNOTATE_UP and ANNOTATE_DOWN at 6
     * and 7, so no direction can be derived by adding an offset to one base code.
     */
    public static final int ANNOTATE_LEFT = 18;
    public static final int ANNOTATE_RIGHT = 19;

    public static final int MMeasure = 12;
    public static final int IMT = 14;
    public static final int Polygon = 15;
    public static final int VolumeL = 16;
    public static final int VolumeR = 17;
    public static final int MVentricleMeasure = 26;
    public static final int HipJoint = 27;
    public static final int EDArea = 28;
    public static final int EDLength = 29;
    public static final int ESArea = 30;
    public static final int ESLength = 31;
    public static final int PWDiam = 32;
    public static final int PWMeasureEARatio = 33;
    /**
     * The four PWMeasure ids take 8 to 11 but not in listing order (PI 10, RPE 9, STHR 8, VTI 11),
     * and PWVmax jumps to 46, so switches must use the names, not assumed neighbours.
     */
    public static final int PWMeasurePI = 10;
    public static final int PWMeasureRPE = 9;
    public static final int PWMeasureSTHR = 8;
    public static final int PWMeasureVTI = 11;
    public static final int PWVmax = 46;
    public static final int CCAStenosis = 38;
    public static final int FatAI = 39;
    public static final int IMTAI = 40;
    public static final int BladderAI = 41;
    public static final int EFAI = 42;
    public static final int MMeasureTHR = 43;
    public static final int LVOT = 44;
    public static final int LAAORatio = 45;
    public static final int IMTLineOne = 48;
    public static final int IMTLineTwo = 49;
    /**
     * FatAIL and FatAIR at 50 and 51 are separate ids from FatAI at 39, not offsets of it.
     */
    public static final int FatAIL = 50;
    public static final int FatAIR = 51;
    public static final int IVCAI = 52;
    public static final int IVCdAI = 53;
    public static final int IVCsAI = 54;
    public static final int IVCVentilatedAI = 55;
    public static final int AdjPolygon = 56;
    public static final int FOL = 64;
    /**
     * Tab ids start at 100, above every tool and OB id, so they cannot collide with those.
     */
    public static final int Tab_General = 100;
    public static final int Tab_PresetName = 101;

    /**
     * These reuse 1 and 2, and 2 also equals ELLIPSE, so an int holding 2 only means HP_Settings
     * where the caller knows it came from this pair.
     */
    public static final int HP_Tutorial = 1;
    public static final int HP_Settings = 2;

    /**
     * OB ids fill 20–25, 34–37, 57–63 and 65–87; the gaps between them are taken by the
     * measurement ids above, such as HipJoint at 27 and FOL at 64.
     */
    public static final int OB_AC = 20;
    public static final int OB_HC = 21;
    public static final int OB_FL = 22;
    public static final int OB_BPD = 23;
    public static final int OB_CRL = 24;
    public static final int OB_GS = 25;
    public static final int OB_Q1 = 34;
    public static final int OB_Q2 = 35;
    public static final int OB_Q3 = 36;
    public static final int OB_Q4 = 37;
    public static final int OB_CANINE_GS = 57;
    public static final int OB_CANINE_CRL = 58;
    public static final int OB_CANINE_HD = 59;
    public static final int OB_CANINE_BD = 60;
    public static final int OB_CANINE_HD_BD = 61;
    public static final int OB_FELINE_HD = 62;
    public static final int OB_FELINE_BD = 63;
    public static final int OB_TCD = 65;
    public static final int OB_IOD = 66;
    public static final int OB_OOD = 67;
    public static final int OB_CM = 68;
    public static final int OB_TL = 69;
    public static final int OB_FIB = 70;
    public static final int OB_HL = 71;
    public static final int OB_RAD = 72;
    public static final int OB_UL = 73;
    public static final int OB_LVD = 74;
    public static final int OB_NF = 75;
    public static final int OB_AF_SDP = 76;
    public static final int OB_CxL = 77;
    public static final int OB_NT = 78;
    public static final int OB_IT = 79;
    public static final int OB_BOVINE_BPD = 80;
    public static final int OB_BOVINE_CRL = 81;
    public static final int OB_OVINE_BPD = 82;
    public static final int OB_OVINE_CRL = 83;
    public static final int OB_PORCINE_BPD = 84;
    public static final int OB_PORCINE_CRL = 85;
    public static final int OB_EQUINE_CD = 86;
    public static final int OB_EQUINE_EOD = 87;

    /**
     * Non-final and uninitialised, so it starts at 0 and then holds whatever any code last
     * assigned.
     */
    public static int popupMeasureLastScrollX;

    /**
     * These constants carry no explicit numbers; their ordinals follow declaration order, so
     * inserting or reordering shifts any ordinal in use.
     */
    public enum ClickId {
        End_Exam_User_Click,
        Back_Press_User_Click,
        Back_Press_Prog_Click,

        Eng_B_MODE_Click,
        Eng_C_MODE_Click,
    }

    /**
     * Many keys come in pairs whose _LAST variant has the base value plus "_last", e.g. IP "ip"
     * and IP_LAST "ip_last". No two constants here share a value, so each names a distinct entry.
     */
    public static final class PrefrenceKey {

        public static final String ID = "id";
        public static final String ID_LAST = "id_last";
        public static final String SSID = "ssid";
        public static final String PATIENT_NAME = "patient_name";
        public static final String PATIENT_SEX = "patient_sex";
        public static final String PATIENT_BIRTH_DATE = "patient_birth_date";
        public static final String PATIENT_ID = "patient_id";
        public static final String REFERRING_PHYSICIAN_NAME = "referring_physician_name";
        public static final String INSTITUTION_NAME = "institution_name";
        /**
         * Inside PrefrenceKey the simple name Date resolves to this String field ahead of any type
         * of that name, so a date class used in this class must be written fully qualified.
         */
        public static final String Date = "date";
        public static final String Time = "time";
        public static final String ELLIPSEDATA = "ellipsedata";
        public static final String BLADDERLEFTDATA = "bladderleftdata";
        public static final String BLADDERRIGHTDATA = "bladderrightdata";

        public static final String BLADDERVOLUMEDATA = "bladdervolumedata";
        public static final String MEASUREDATA = "measuredata";
        public static final String MVERTICALMEASUREDATA = "mverticalmeasuredata";
        public static final String POLYGONDATA = "polygondata";
        public static final String PIXELSPACING = "pixelspacing";
        public static final String COLUMNSNUM = "columnsnum";
        public static final String ROWSNUM = "rowsnum";
        public static final String IMAGE = "image";
        public static final String FRAMETIME = "frametime";
        public static final String PWINFO = "pwinfo";
        public static final String INDICATION = "indication";
        public static final String INDICATION_LAST = "indication_last";
        public static final String STUDY_INSTANCE_UID = "study_instance_uid";
        public static final String SERIES = "series";
        public static final String STUDY_ID = "study_id";
        /**
         * ACCESSIONNUMBER ("accessionnumber") and ACCESSION_NUMBER ("accession_number") further
         * down are different keys, so a value stored under one is not found through the other.
         */
        public static final String ACCESSIONNUMBER = "accessionnumber";
        /**
         * This value has no underscores, so it differs from SCHEDULED_PROCEDURE_STEP_DESCRIPTION
         * further down, and the two keys address separate entries.
         */
        public static final String SCHEDULEDPROCEDURESTEPDESCRIPTION = "scheduledprocedurestepdescription";
        public static final String STATION_NAME = "station_name";
        public static final String STUDY_DESCRIPTION = "study_description";
        public static final String SPECIFIC_CHARACTER_SET = "specific_character_set";
        public static final String IP = "ip";
        public static final String PORT = "port";
        public static final String SERVER_NAME = "server_name";
        public static final String STATION_NAME_STATUS = "station_name_status";
        public static final String INSTITUTION_NAME_STATUS = "institution_name_status";
        public static final String LOCAL_AE_TITLE = "local_ae_title";
        public static final String REMOTE_AE_TITLE = "remote_ae_title";

        public static final String IP_LAST = "ip_last";
        public static final String PORT_LAST = "port_last";
        public static final String SERVER_NAME_LAST = "server_name_last";
        public static final String LOCAL_AE_TITLE_LAST = "local_ae_title_last";
        public static final String REMOTE_AE_TITLE_LAST = "remote_ae_title_last";

        public static final String PATIENT_ID_LAST = "patient_id_last";
        public static final String PATIENT_NAME_LAST = "patient_name_last";
        public static final String PATIENT_SEX_LAST = "patient_sex_last";
        public static final String PATIENT_BIRTH_DATE_LAST = "patient_birth_date_last";
        public static final String REFERRING_PHYSICIAN_NAME_LAST = "referring_physician_name_last";
        public static final String INSTITUTION_NAME_LAST = "institution_name_last";
        public static final String ACCESSION_NUMBER = "accession_number";
        public static final String ACCESSION_NUMBER_LAST = "accession_number_last";
        public static final String STUDY_INSTANCE_UID_LAST = "study_instance_uid_last";
        public static final String STUDY_ID_LAST = "study_id_last";
        public static final String STATION_NAME_LAST = "station_name_last";
        public static final String STUDY_DESCRIPTION_LAST = "study_description_last";
        public static final String SPECIFIC_CHARACTER_SET_LAST = "specific_character_set_last";
        public static final String SEARCH_PATIENT_ID_LAST = "search_patient_id_last";
        public static final String SEARCH_PATIENT_NAME_LAST = "search_patient_name_last";
        public static final String SEARCH_PATIENT_BIRTH_DATE_LAST = "search_patient_birth_date_last";
        public static final String SEARCH_MODALITY_LAST = "search_modality_last";
        public static final String SEARCH_START_DATE_LAST = "search_start_date_last";
        public static final String SEARCH_END_DATE_LAST = "search_end_date_last";
        public static final String SEARCH_ACCESSION_NUMBER_LAST = "search_accession_number_last";
        public static final String SERVER_NAME_SEND_DICOM_LAST = "server_name_send_dicom_last";
        public static final String IP_SEND_DICOM_LAST = "ip_send_dicom_last";
        public static final String PORT_SEND_DICOM_LAST = "port_send_dicom_last";
        public static final String LOCAL_AE_TITLE_SEND_DICOM_LAST = "local_ae_title_send_dicom_last";
        public static final String REMOTE_AE_TITLE_SEND_DICOM_LAST = "remote_ae_title_send_dicom_last";
        public static final String STATION_NAME_SEND_DICOM_LAST = "station_name_send_dicom_last";
        public static final String INSTITUTION_NAME_SEND_DICOM_LAST = "institution_name_send_dicom_last";
        /**
         * The value puts "status" before "send_dicom" while the constant's name puts it after, so
         * searching by the name's word order will not find the string.
         */
        public static final String INSTITUTION_NAME_SEND_DICOM_STATUS_LAST = "institution_name_status_send_dicom_last";
        public static final String INSTITUTION_NAME_STATUS_LAST = "institution_name_status_last";
        public static final String STATION_NAME_STATUS_LAST = "station_name_status_last";
        /**
         * Same word-order swap as INSTITUTION_NAME_SEND_DICOM_STATUS_LAST.
         */
        public static final String STATION_NAME_SEND_DICOM_STATUS_LAST = "station_name_status_send_dicom_last";
        public static final String REFERRING_RECORD = "referring_record";
        public static final String REFERRING_RECORD_LAST = "referring_record_last";
        public static final String TOTAL_WORKLIST_DOWNLOADED_MEMBER_NUMBER = "total_worklist_downloaded_member_number";
        public static final String REVIEW_RE_EDIT_INFO = "review_re_edit_info";
        public static final String REVIEW_RE_EDIT_IMAGE = "review_re_edit_image";
        public static final String CURR_SERVER_NAME = "curr_server_name";
        public static final String SCHEDULED_PROCEDURE_STEP_START_DATE = "scheduled_procedure_step_start_date";
        public static final String SCHEDULED_PROCEDURE_STEP_END_DATE = "scheduled_procedure_step_end_date";
        public static final String SCHEDULED_PROCEDURE_STEP_START_TIME = "scheduled_procedure_step_start_time";
        public static final String SCHEDULED_PROCEDURE_STEP_END_TIME = "scheduled_procedure_step_end_time";
        public static final String SCHEDULED_PERFORMING_PHYSICIAN_NAME = "scheduled_performing_physician_name";
        public static final String SCHEDULED_STATION_NAME = "scheduled_station_name";
        public static final String SCHEDULED_PROCEDURE_STEP_DESCRIPTION = "scheduled_procedure_step_description";

        public static final String SCHEDULED_PROCEDURE_STEP_START_DATE_LAST = "scheduled_procedure_step_start_date_last";
        public static final String SCHEDULED_PROCEDURE_STEP_END_DATE_LAST = "scheduled_procedure_step_end_date_last";
        public static final String SCHEDULED_PROCEDURE_STEP_START_TIME_LAST = "scheduled_procedure_step_start_time_last";
        public static final String SCHEDULED_PROCEDURE_STEP_END_TIME_LAST = "scheduled_procedure_step_end_time_last";
        public static final String SCHEDULED_PERFORMING_PHYSICIAN_NAME_LAST = "scheduled_performing_physician_name_last";
        public static final String SCHEDULED_STATION_NAME_LAST = "scheduled_station_name_last";
        public static final String SCHEDULED_PROCEDURE_STEP_DESCRIPTION_LAST = "scheduled_procedure_step_description_last";

        public static final String MULTIFRAME_RECORD_SIZE = "multiframe_record_size";
        public static final String MULTIFRAME_RECORD_SEC = "multiframe_record_sec";
        public static final String DICOM_EXPORT_FILE_PATH = "dicom_export_file_path";
        public static final String DICOM_EXPORT_FILE_TOTAL_NUM = "dicom_export_file_total_num";
    }

    /**
     * Codes group by number: names containing WARNING take 300–380, and names containing ERROR
     * take 1 and 401–505. A test of 300 ≤ code < 400 therefore selects exactly the warnings listed
     * here.
     */
    public static class ConnectCode {
        public static final int CONNECT_ERROR_INIT_TCP = 1;
        public static final int CONNECT_WARNING_WIFI_AUTO_CHANNEL_SWITCHED = 300;
        public static final int CONNECT_WARNING_RESET_FW = 301;
        public static final int CONNECT_WARNING_WIFI_SWITCHED = 310;
        public static final int CONNECT_WARNING_WIFI_SWITCH_AUTO_CHANNEL = 350;
        public static final int CONNECT_WARNING_SWITCH_TO_5G = 380;
        public static final int CONNECT_ERROR_REG_READ = 401;
        public static final int CONNECT_ERROR_REG_WRITE = 402;
        public static final int CONNECT_ERROR_REG_READ_WRITE = 403;
        public static final int CONNECT_ERROR_TABLE_WRITE = 404;
        public static final int CONNECT_ERROR_TCP_STATUS_READ = 405;
        public static final int CONNECT_ERROR_TCP_CFG_WRITE = 406;
        public static final int CONNECT_ERROR_FPGA_RESET = 410;
        public static final int CONNECT_ERROR_MODIFY_GATEWAY = 500;
        public static final int CONNECT_ERROR_PROBE_ID = 505;
    }

    /**
     * CHECK_STORAGE, PERMISSION_SAVE_IMAGE and CLEAR_ALL all equal 1, so a bare int cannot tell
     * them apart; only the context they are passed in does.
     */
    public static final int CHECK_STORAGE = 1;
    public static final int PERMISSION_SAVE_IMAGE = 1;

    /**
     * This is 2^30; doubling it in int arithmetic gives 2^31, which overflows to
     * Integer.MIN_VALUE.
     */
    public static final int MAX_LENGTH = 1073741824; // 1GB
    public static final int RESULT_CALLBACK = 1000;

    public static final int CLEAR_ALL = 1;

    /**
     * From here, the string keys, including the FAST_DICOM, report and SETTINGS_ ones, hold values
     * identical to their constant names, TRANSFER_ excepted. Renaming a constant in code therefore
     * leaves its key unchanged, while editing the string changes the key.
     */
    public static final String CREATE_EXAM_START_DATE_TIMR = "CREATE_EXAM_START_DATE_TIMR";

    public static final String FAST_DICOM = "FAST_DICOM";

    public static final String FAST_DICOM_DOWNLOAD = "FAST_DICOM_DOWNLOAD";

    /**
     * The number appears in both name and value, so "REPORT_CUSTOM_ITEM_" + 3 equals
     * REPORT_CUSTOM_ITEM_3; indexes outside 1–10 build keys not defined here.
     */
    public static final String REPORT_CUSTOM_ITEM_1 = "REPORT_CUSTOM_ITEM_1";
    public static final String REPORT_CUSTOM_ITEM_2 = "REPORT_CUSTOM_ITEM_2";
    public static final String REPORT_CUSTOM_ITEM_3 = "REPORT_CUSTOM_ITEM_3";
    public static final String REPORT_CUSTOM_ITEM_4 = "REPORT_CUSTOM_ITEM_4";
    public static final String REPORT_CUSTOM_ITEM_5 = "REPORT_CUSTOM_ITEM_5";
    public static final String REPORT_CUSTOM_ITEM_6 = "REPORT_CUSTOM_ITEM_6";
    public static final String REPORT_CUSTOM_ITEM_7 = "REPORT_CUSTOM_ITEM_7";
    public static final String REPORT_CUSTOM_ITEM_8 = "REPORT_CUSTOM_ITEM_8";
    public static final String REPORT_CUSTOM_ITEM_9 = "REPORT_CUSTOM_ITEM_9";
    public static final String REPORT_CUSTOM_ITEM_10 = "REPORT_CUSTOM_ITEM_10";
    public static final String REPORT_CUSTOM_CODE_1 = "REPORT_CUSTOM_CODE_1";
    public static final String REPORT_CUSTOM_CODE_2 = "REPORT_CUSTOM_CODE_2";
    public static final String REPORT_CUSTOM_CODE_3 = "REPORT_CUSTOM_CODE_3";
    public static final String REPORT_CUSTOM_CODE_4 = "REPORT_CUSTOM_CODE_4";
    public static final String REPORT_CUSTOM_CODE_5 = "REPORT_CUSTOM_CODE_5";
    public static final String REPORT_CUSTOM_CODE_6 = "REPORT_CUSTOM_CODE_6";
    public static final String REPORT_CUSTOM_CODE_7 = "REPORT_CUSTOM_CODE_7";
    public static final String REPORT_CUSTOM_CODE_8 = "REPORT_CUSTOM_CODE_8";
    public static final String REPORT_CUSTOM_CODE_9 = "REPORT_CUSTOM_CODE_9";
    public static final String REPORT_CUSTOM_CODE_10 = "REPORT_CUSTOM_CODE_10";

    public static final String SETTINGS_DEFAULT_PRESET = "SETTINGS_DEFAULT_PRESET";
    public static final String SETTINGS_DEFAULT_PRESET_DEPRECATED = "SETTINGS_DEFAULT_PRESET_DEPRECATED";
    public static final String SETTINGS_LANGUAGE = "SETTINGS_LANGUAGE";
    public static final String SETTINGS_DISTANCE_LINE = "SETTINGS_DISTANCE_LINE";
    public static final String SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION = "SETTINGS_SINGLE_DICOM_IMAGE_RESOLUTION";
    public static final String SETTINGS_VOLUME_COEFFICIENT = "SETTINGS_VOLUME_COEFFICIENT";
    public static final String SETTINGS_VOLUME_COEFFICIENT_VALUE = "SETTINGS_VOLUME_COEFFICIENT_VALUE";
    public static final String SETTINGS_EXPORT = "SETTINGS_EXPORT";
    public static final String SETTINGS_EXPORT_CUSTOM_PATH = "SETTINGS_EXPORT_CUSTOM_PATH";
    public static final String SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING = "SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING";
    /** Where saveImage uploads the image and DICOM tags when custom processing is on. */
    public static final String SETTINGS_CUSTOM_PATIENT_INFO_UPLOAD_URL = "SETTINGS_CUSTOM_PATIENT_INFO_UPLOAD_URL";
    /** The host the voice-command button pings to check the network. */
    public static final String SETTINGS_VOICE_NET_CHECK_HOST = "SETTINGS_VOICE_NET_CHECK_HOST";
    public static final String SETTINGS_DICOM_TAG_PROCESSING = "SETTINGS_DICOM_TAG_PROCESSING";
    public static final String SETTINGS_DICOM_TAG_PROCESSING_FLAVOR = "SETTINGS_DICOM_TAG_PROCESSING_FLAVOR";
    public static final String SETTINGS_FREEZE_CONFERENCE = "SETTINGS_FREEZE_CONFERENCE";
    public static final String SETTINGS_FREEZE_CONFERENCE_ID = "SETTINGS_FREEZE_CONFERENCE_ID";
    public static final String SETTINGS_FREEZE_CONFERENCE_PASSWORD = "SETTINGS_FREEZE_CONFERENCE_PASSWORD";
    public static final String SETTINGS_FREEZE_SHARE = "SETTINGS_FREEZE_SHARE";
    public static final String SETTINGS_FREEZE_TIME = "SETTINGS_FREEZE_TIME";
    public static final String SETTINGS_NEEDLE_ENHANCEMENT = "SETTINGS_NEEDLE_ENHANCEMENT";
    public static final String SETTINGS_VENTRICLE_MEASURE = "SETTINGS_VENTRICLE_MEASURE";
    public static final String SETTINGS_PORTRAIT_MODE = "SETTINGS_PORTRAIT_MODE";
    public static final String SETTINGS_HORIZONTAL_RULER = "SETTINGS_HORIZONTAL_RULER";
    public static final String SETTINGS_PORTRAIT_MODE_DEFAULT_ON = "SETTINGS_PORTRAIT_MODE_DEFAULT_ON";
    public static final String SETTINGS_DEPTH_ADJUSTMENT = "SETTINGS_DEPTH_ADJUSTMENT";
    public static final String SETTINGS_PW_WAVEFORM = "SETTINGS_PW_WAVEFORM";

    /**
     * These values are camelCase, unlike the other keys, so lookups must use exactly this casing.
     */
    public static final String TRANSFER_PATIENT_ID = "patientID";
    public static final String TRANSFER_PATIENT_NAME = "patientName";
    public static final String TRANSFER_PATIENT_BIRTHDAY = "patientBirthday";
    public static final String TRANSFER_PATIENT_GENDER = "patientGender";

    /**
     * Ordinals follow declaration order: Mode 0, Annotate 1, Parameter 2, More 3.
     */
    public enum PopupToolWindowPortrait {
        Mode,
        Annotate,
        Parameter,
        More
    }

    /**
     * Unlike GLIDE_APP_SIGNATURE_KEY this field is not final, so its starting text can be replaced
     * at run time and every reader sees the latest assignment.
     */
    public static String glideAPPSignatureValue = "glideAPPSignatureValue";

    /**
     * Ordinals are Freeze2Live 0, ClearAll 1 and Other 2; there is no getValue here, so callers
     * use the constants or ordinal() directly.
     */
    public enum ClearType {
        Freeze2Live,
        ClearAll,
        Other
    }

    public enum EquivalentClearAllId {
        Close_Table,
        Restore_Dual_Button,
        Default
    }

    /**
     * getValue returns the ordinal, so Gain gives 0 and ColorGain 1; inserting a constant before
     * ColorGain would shift its value.
     */
    public enum GestureHParameterType{
        Gain,
        ColorGain;
        public int getValue() {
            return ordinal();
        }
    }

    /**
     * Shared selection that starts at Gain; any code may reassign it, and every reader sees the
     * last assignment.
     */
    public static GestureHParameterType gestureHParameterType = GestureHParameterType.Gain;

    /**
     * Dotted_Line gives 0 and Do_Not_show 1 through the ordinal. Nothing pins these numbers, so
     * reordering the constants would change what a previously saved int refers to.
     */
    public enum SysDistanceLine {
        Dotted_Line,
        Do_Not_show;

        public int getValue(){
            return ordinal();
        }
    }

    /**
     * getValue yields 0 for ImageResolution_1024, 1 for ImageResolution_900 and 2 for
     * ImageResolution_800; the number in each name is not what is returned.
     */
    public enum SysSingleDICOMImageResolution {
        ImageResolution_1024,
        ImageResolution_900,
        ImageResolution_800;

        public int getValue(){
            return ordinal();
        }
    }

    /**
     * Coefficient_0_52 gives 0, Coefficient_7_0 gives 1 and Coefficient_User_Defined gives 2; the
     * result is the declaration position, not the figure in the name.
     */
    public enum SysVolumeCoefficient {
        Coefficient_0_52,
        Coefficient_7_0,
        Coefficient_User_Defined;

        public int getValue(){
            return ordinal();
        }
    }
}
