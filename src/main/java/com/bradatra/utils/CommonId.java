/*
 * Gathers shared identifiers in one place: DICOM tag constants written as eight hex digits, a
 * name-to-tag map that repeats them, and several enums whose getValue results are the integers
 * used for parameters, features, charge modes, UI events and licences. ParamId packs four groups
 * of members into one enum, and its getValue turns each member's ordinal into a number inside its
 * group's block, starting at 0, 200, 400 or 600. IdSum combines the four group end markers into
 * one figure. Every other enum returns its ordinal directly, so in every enum the declared order
 * fixes the numbers. The only contents that can change at run time are those of the public map.
 */
package com.bradatra.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static constants, enums and one static method, so every member is reached through the
 * class name.
 */
public class CommonId {

    /**
     * Each tag string is the DICOM group followed by the element, four hex digits each with no
     * separator, so 00020002 is group 0002, element 0002.
     */
    public static final String STR_ID_MediaStorageSOPClassUID = "00020002";
    public static final String STR_ID_MediaStorageSOPInstanceUID = "00020003";
    public static final String STR_ID_TransferSyntaxUID = "00020010";
    public static final String STR_ID_SamplesPerPixel = "00280002";
    public static final String STR_ID_NumberOfFrames = "00280008";
    public static final String STR_ID_Rows = "00280010";
    public static final String STR_ID_Columns = "00280011";
    /**
     * Bits allocated, bits stored and high bit together describe how many bits each sample
     * occupies in storage and which of those bits carry data.
     */
    public static final String STR_ID_BitsAllocated = "00280100";
    public static final String STR_ID_BitsStored = "00280101";
    public static final String STR_ID_HighBit = "00280102";
    public static final String STR_ID_PhotometricInterpretation = "00280004";

    public static final String STR_ID_PlanarConfiguration = "00280006";
    /**
     * In DICOM, pixel representation tells whether samples are unsigned or two's-complement
     * signed.
     */
    public static final String STR_ID_PixelRepresentation = "00280103";
    public static final String STR_ID_SOPClassUID = "00080016";
    public static final String STR_ID_SOPInstanceUID = "00080018";
    public static final String STR_ID_AccessionNumber = "00080050";

    public static final String STR_ID_PatientName = "00100010";
    public static final String STR_ID_PatientID = "00100020";
    public static final String STR_ID_PatientBirthDate = "00100030";
    public static final String STR_ID_PatientSex = "00100040";

    public static final String STR_ID_StudyDate = "00080020";
    public static final String STR_ID_StudyTime = "00080030";
    public static final String STR_ID_Modality = "00080060";
    public static final String STR_ID_Manufacturer = "00080070";
    /**
     * Hex letters are upper case here and in the series UID tag, so a plain string comparison
     * against a lower-case form such as 0020000d would not match.
     */
    public static final String STR_ID_StudyInstanceUID = "0020000D";
    public static final String STR_ID_StudyID = "00200010";
    public static final String STR_ID_SeriesDate = "00080021";
    public static final String STR_ID_SeriesTime = "00080031";
    public static final String STR_ID_SeriesInstanceUID = "0020000E";
    public static final String STR_ID_SeriesNumber = "00200011";
    public static final String STR_ID_ImageType = "00080008";
    public static final String STR_ID_ContentDate = "00080023";
    public static final String STR_ID_ContentTime = "00080033";
    public static final String STR_ID_InstanceNumber = "00200013";
    public static final String STR_ID_PixelSpacing = "00280030";
    public static final String STR_ID_FrameTime = "00181063";

    //簡化版DICOM
    public static final String STR_ID_StationName = "00081010";
    public static final String STR_ID_ReferringPhysicianName = "00080090";
    public static final String STR_ID_PhysiciansOfRecord = "00081048";
    public static final String STR_ID_IndicationDescription = "00142018";
    public static final String STR_ID_ScheduledStationName = "00400010";
    public static final String STR_ID_StudyDescription = "00081030";
    public static final String STR_ID_ScheduledPerformingPhysicianName = "00400006";

    /**
     * Specific character set names the text encoding that DICOM readers apply to string values
     * such as the patient name.
     */
    public static final String STR_ID_SpecificCharacterSet = "00080005";
    public static final String STR_ID_InstitutionName = "00080080";
    public static final String STR_ID_ScheduledProcedureStepDescription = "00400007";


    /**
     * Rescale slope and intercept are the linear pair DICOM uses to map stored pixel values to
     * output values: output = stored × slope + intercept.
     */
    public static final String STR_ID_RescaleIntercept = "00281052";
    public static final String STR_ID_ImplementationClassUID = "00020012";
    public static final String STR_ID_RescaleSlope = "00281053";

    /**
     * These are the base numbers for the four ParamId groups, and a group's members count up from
     * its base. The parameter, system and RD groups must each stay below 200 values, or their
     * numbers would run into the next block.
     */
    private static final int StartId_STR = 600;
    private static final int StartId_RD = 400;
    private static final int StartId_Sys = 200;
    private static final int StartId_Param = 0;
    /**
     * Members are declared in four runs, each closed by a _MAX marker. The markers must stay in
     * place and in this order because getValue uses their ordinals as the group boundaries.
     * Inserting a member changes the value of later members in its own group only, since later
     * groups subtract the previous marker's ordinal.
     */
    public enum ParamId {
        PARAM_FREQ,
        PARAM_FREQ_THI,
        PARAM_FREQ_RX,
        PARAM_DEPTH,
        PARAM_ENHANCEMENT,
        PARAM_DR,
        PARAM_GRAY_MAP,
        PARAM_GAIN,
        PARAM_GAIN_FOR_SHOW,
        PARAM_TGC_ARRAY,
        PARAM_PRF,
        PARAM_CYCLE_NUM,
        PARAM_COMPOUND_NUM,
        PARAM_FRAME_RATE,
        PARAM_TRUE_FRAME_RATE,
        PARAM_PERSISTENCE,
        PARAM_COLOR_ANGLE,
        PARAM_COLOR_SENSITIVITY,
        PARAM_COLOR_NOISE,
        PARAM_COLOR_VELOCITY_THRESHOLD,
        PARAM_COLOR_VELOCITY_THRESHOLD_APPLY_STAGE,
        PARAM_COLOR_MASK_APPLY_STAGE,
        PARAM_COLOR_VARIANCE_THRESHOLD,
        PARAM_SCAN_LINES,
        PARAM_FOCUS_BMODE,
        PARAM_VOLTAGE,
        PARAM_OHM,
        PARAM_WALL_FILTER,
        PARAM_WALL_FILTER_FREQ,
        PARAM_GATE_NUM_PW,
        PARAM_GATE_MM_PW,
        PARAM_GATE_ANGLE_PW,
        PARAM_DECIMATION,
        PARAM_ENSEMBLE_PW,
        PARAM_QUERY_SYS_FOCUS,
        PARAM_PW_MEASURE_VTI_ENV,
        PARAM_PW_MEASURE_VTI_POINT,
        PARAM_PW_WIDTH,
        PARAM_PW_SWEEP_SPEED,
        PARAM_SPATIAL_COMPOUNDING,
        PARAM_ENABLE_RECONNECT,
        PARAM_NEEDLE_ENHANCE,
        PARAM_NEEDLE_ANGLE,
        PARAM_NEEDLE_GAIN,
        PARAM_NEEDLE_ENHANCEMENT_ADJUST_PARAM_INDEX,
        PARAM_NEEDLE_ENHANCEMENT_PARAM_ADJUST_RATIO,
        PARAM_NEEDLE_ENHANCEMENT_PARAM_VALUE,
        PARAM_NEEDLE_ENHANCEMENT_FREQUENCY,
        PARAM_OUTPUT_NEEDLE_ENHANCE_RAW_IMAGE,
        PARAM_MULTI_FOCUS,
        PARAM_MULTI_FOCUS_POINT,
        PARAM_AUTO_ADJUST_IQ,
        PARAM_PW_DUPLEX_LOCATION,
        PARAM_VIEW_EXTENSION,
        PARAM_VIEW_EXTENSION_ANGLE,
        PARAM_VIEW_EXTENSION_MAX_DEPTH,
        PARAM_ATGC_START_GAIN,
        PARAM_ATGC_SLOPE,
        PARAM_IQ_GAIN_ADJUST,
        PARAM_LOG_MIDDLE,
        PARAM_LOG_GAMMA,
        PARAM_WIDTH_HEIGHT_AT_DEPTH,
        PARAM_ARBITRARY_RX_FREQ,
        PARAM_ARBITRARY_RX_FREQ_VALUE,
        PARAM_IIR_LPF,
        PARAM_IIR_LPF_VALUE,
        PARAM_C_MODE_PERSISTENCE_COEF,
        PARAM_C_MODE_ENHANCE_KERNEL_SIZE,
        PARAM_TX_APERTURE,
        PARAM_TX_APERTURE_VALUE,
        PARAM_RX_SPARSE,
        PARAM_RX_APERTURE,
        PARAM_RX_APERTURE_VALUE,
        PARAM_PLANEWAVE_USE_ANGLE,
        PARAM_PLANEWAVE_BLINDZONE,
        PARAM_RX_ELEMENT,
        PARAM_RX_ELEMENT_VALUE,
        PRARM_FPGA_C_PERSISTENCE,
        PARAM_B_REJ_ENABLE,
        PARAM_SCI_ANGLE,
        PARAM_SCI_ANGLE_VALUE,
        PARAM_CONVEX_POWERSAVE,
        PARAM_LOG_SIGMOID_K,
        PARAM_M_SCANLINE_POSITION,
        PARAM_SCI_MAX_DEPTH,
        PARAM_ELASTOGRAPHY_SENSITIVITY,
        PARAM_ELASTOGRAPHY_OPACITY,
        PARAM_C_IIR_LPF,
        PARAM_C_IIR_LPF_VALUE,
        /**
         * End marker of the parameter run, with ordinal 89, so getValue gives 89, which is the
         * count of parameter members before it.
         */
        ParamId_MAX,

        /**
         * First system member, with ordinal 90; getValue gives 200 + 90 - 89 - 1 = 200.
         */
        SYS_MENU_ADV_ON,
        SYS_PROBE_ANGLE,
        SYS_COLOR_MAP_ARRAY,
        SYS_FREEZE_TIMER,
        SYS_JPEG_ENCODE_BMODE,
        SYS_JPEG_ENCODE_QUALITY,
        SYS_CHARGE_CONTROL,
        SYS_AP_MAX_STATIONS,
        SYS_WIFI_ENABLE_5G,
        SYS_PROBEDB_WIFI_BAND,
        SYS_WIFI_PASSWORD,
        SYS_WIFI_PASSWORD_RESTART_AP,
        SYS_WIFI_PASSWORD_AHEAD,
        SYS_WIFI_TCP_INIT_RESTART_AP_EXIT,
        SYS_FEATURE_TYPE_ARRAY,
        SYS_THROTTLE_HALF_TEMPERATURE,
        SYS_APP_STATUS_RECONNECT,
        SYS_APP_STATUS_RECONNECT_IS_SUCCESS,
        SYS_UPSIDE_DOWN,
        SYS_COLOR_NEG_INV,
        SYS_COLOR_POLARITY,
        SYS_NEEDLE_ENHANCE_VERTEX_LOCATION,
        SYS_2_4G_AVAILABLE_CHANNEL,
        SYS_5G_AVAILABLE_CHANNEL,
        SYS_INVALID_WIFI_CHANNEL,
        SYS_AUTH_FAIL,
        SYS_PROBE_MI,
        SYS_PROBE_TI,
        SYS_BUFFER_REG,
        SYS_C_MODE_BEAMSPACING_1P5,
        SYS_DIRECTIONAL_PD_MODE,
        SYS_TRUE_PD_MODE,
        SYS_ENABLE_HPF4,
        SYS_GOLDEN_IMAGE_MISMATCH,
        SYS_DO_OUTPUT_RAW_IMAGE,
        SYS_SPECIES_ID,
        SYS_PROBE_LED,
        SYS_CLEAR_PROBE_DB,
        SYS_DUAL_PROBE_ID1,
        SYS_DUAL_PROBE_ID2,
        SYS_IS_DUAL_PROBE,
        SYS_PROBE_DEFAULT_SETTING_ID,
        SYS_PROBE_DEFAULT_PRESET_ID,
        SYS_CUSTOM_FUNCTION_ENABLE,
        SYS_CUSTOM_FUNCTION_PARAM,
        SYS_DISABLE_GAUGE_SOC,
        SYS_DISABLE_OVERHEAT_ALARM,
        SYS_DISABLE_OVERHEAT_FREEZE,
        SYS_MAX_CUSTOM_PRESET_ID,
        SYS_FPGA_SPI_RELOAD_STATUS,
        SYS_TDI_ENABLE,
        SYS_ELASTOGRAPHY_ENABLE,
        SYS_ENABLE_ALTERNATIVE_PROBE_ID_FOR_711,
        SYS_713_PRODUCTTEST_USE_5000MAH,
        SYS_ELASTOGRAPHY_INVERT,
        SYS_ELASTOGRTAPHY_COMPRESS_BAR_ARRAY,
        SYS_WIFI_STATUS_ENABLE,
        SYS_WIFI_WRITE_TABLE_DELAY,
        SYS_WIFI_WRITE_REG_DELAY,
        SYS_WIFI_READ_REG_DELAY,
        SYS_WIFI_IMAGE_THROUGHPUT,
        SYS_PROBE_FIFO_FULL_MEAN_TIME,
        SYS_FRAME_TIME_HW_STD,
        SYS_FRAME_TIME_SW_STD,
        SYS_PROBE_IS_LINEAR,
        SYS_PROBE_IS_CONVEX,
        SYS_PROBE_IS_PHASED_ARRAY,
        SYS_PROBE_IS_MICRO_CONVEX,
        SYS_PROBE_IS_ENDO,
        SYS_PROBE_DO_SUPPORT_THI,
        SYS_PROBE_DO_SUPPORT_MULTI_FOCUS,
        SYS_PROBE_DO_SUPPORT_VIEW_EXTENSION,
        SYS_PROBE_DO_SUPPORT_NEEDLE_ENHANCEMENT,
        SYS_PROBE_IS_VET_USE,
        SYS_USING_PRESET_ID,
        SYS_TRANSFER_INHERIT_PRESET_ID_MAPPING,
        SYS_TX_RX_DEVICE_CODE,
        SYS_SELFTEST_START,
        SYS_SELFTEST_PROGRESS,
        SYS_SELFTEST_STATUS,
        SYS_SELFTEST_BADELEMENT_NUMBER_THRESHOLD,
        SYS_NO_BATTERY,
        SYS_GAIN_RANGE_0_100 ,
        SYS_ENABLE_PW_DUPLEX_TRIPLEX,
        /**
         * Ordinal 174, so the value is 200 + 174 - 89 - 1 = 284, which is the system base plus the
         * 84 system members above it.
         */
        SysOptId_MAX,

        /******* add RD *******/
        RD_REGISTERS_LOG,
        RD_TABLE_LOG,
        RD_AFE_REG_ADDR,
        RD_AFE_REG_VALUE,
        RD_AFE_CHIP_SELECT,
        RD_ENABLE_KERNEL_LOG_WIN,
        RD_I_DELAY,
        RD_PROBE155_NOT_FPGA325,
        RD_COLOR_MASK_BIT,
        RD_SAVE_CURRENT_FRAME,
        RD_LOAD_REPLACE_FRAME,
        RD_DUMP_IMAGE,
        RD_OUTPUT_FRAME_TIME_LOG,
        RD_ST200_DEFAULT_POWER_MODE,
        RD_ST200_ENABLE_RESYNC,
        RD_AFE_AAF_FREQ,
        /**
         * Ordinal 191, so the value is 416, which is the RD base plus its 16 members.
         */
        RDId_MAX,

        /******* STRINGS *******/
        STR_WORK_DIR,
        STR_DB_DIR,
        STR_DB_UTF8_DIR,
        STR_PATIENT_INFO_MAX_ID,
        STR_PATIENT_INFO_QUERY,
        STR_PATIENT_INFO_UPDATE,
        STR_PATIENT_INFO_INSERT,
        STR_PATIENT_INFO_DELETE,
        STR_PATIENT_INFO_TOTAL,
        STR_PATIENT_INFO_LIMIT_OFFSET,
        STR_PROBE_NAME,
        STR_WIFI_COUNTRY_CODE,
        STR_PATIENT_FILE_INSERT,
        STR_THERMAL_THROTTLE_SETTING,
        STR_OUTPUT_RAW_IMAGE_PATH,
        STR_BUILD_FLAVOR,
        STR_AI_REAL_TIME_DATA_BLADDER,
        STR_KERNEL_LOG_DIR_WIN,
        STR_KERNEL_LOG_DIR_WIN_ERROR_CODE,
        STR_PROBE_NAME_DUAL_HEAD_1,
        STR_PROBE_NAME_DUAL_HEAD_2,
        STR_PROBE_ICON_DUAL_HEAD,
        STR_GET_PROBE_NAME_BY_ID,
        STR_GET_PROBE_NAME_HOME_BY_ID,
        STR_GET_PROBE_ICON_HOME_BY_ID,
        STR_GET_PROBE_ICON_SCAN_BY_ID,
        STR_FORCE_SET_PROBE_ID_SSID,
        STR_PRODUCT_NAME,
        STR_PRESET_SUPPORTED_MEASUREMENT,
        STR_PRESET_SUPPORTED_AI,
        STR_PRESET_SUPPORTED_SPECIAL_MODE,
        STR_PRESET_BODYMARK_FOLDER,
        STR_PRESET_BODYMARK_FOLDER_FROM_OLDVERSION,
        STR_SELFTEST_LOG,
        /**
         * Last constant of the enum, with ordinal 226 and value 600 + 34 = 634. Because it is the
         * final member, its ordinal is also the bound of the last range test in getValue.
         */
        STR_ID_MAX;

        /**
         * Picks the group by comparing the ordinal with each end marker in turn. It then subtracts
         * the ordinal just after the previous marker and adds the group's base. The tests must run
         * lowest marker first, since each one only checks an upper bound.
         */
        public int getValue() {
            // Ordinals 0 to 89 are returned unchanged because the parameter base is 0.
            if(this.ordinal() <= ParamId_MAX.ordinal()) {
                return StartId_Param + this.ordinal();
            }

            // Reached only with an ordinal above 89. Subtracting ParamId_MAX's ordinal plus one
            // makes the first system member land exactly on 200.
            if(this.ordinal() <= SysOptId_MAX.ordinal()) {
                return StartId_Sys + this.ordinal() - ParamId_MAX.ordinal() - 1;
            }

            if(this.ordinal() <= RDId_MAX.ordinal()) {
                return StartId_RD + this.ordinal() - SysOptId_MAX.ordinal() - 1;
            }
            // Every ordinal passes this test at the latest, since STR_ID_MAX is the last constant,
            // so -1 is returned only if a member is declared after it.
            if(this.ordinal() <= STR_ID_MAX.ordinal()) {
                return StartId_STR + this.ordinal() - RDId_MAX.ordinal() - 1;
            }

            return -1;
        }
    }

    /**
     * Values are plain ordinals from 0 to 31. The NONE_ members only hold positions 5 to 30, so
     * that Feature_DICOM lands on 31. Removing or reordering any member would change that number
     * and those of the members after it.
     */
    public enum FeatureId {
        Feature_MODE_B,
        Feature_MODE_M,
        Feature_MODE_C,
        Feature_MODE_PW,
        Feature_MODE_PD,
        NONE_5,
        NONE_6,
        NONE_7,
        NONE_8,
        NONE_9,
        NONE_10,
        NONE_11,
        NONE_12,
        NONE_13,
        NONE_14,
        NONE_15,
        NONE_16,
        NONE_17,
        NONE_18,
        NONE_19,
        NONE_20,
        NONE_21,
        NONE_22,
        NONE_23,
        NONE_24,
        NONE_25,
        NONE_26,
        NONE_27,
        NONE_28,
        NONE_29,
        NONE_30,
        Feature_DICOM;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * getValue gives 0, 1 and 2 in declared order, so reordering the members changes what each
     * mode sends.
     */
    public enum ChargeModeId{
        NO_CHARGE_AT_ALL,
        NO_CHARGE_IN_SCAN,
        CHARGE_IN_SCAN;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * NONE takes value 0, so the real events are numbered 1 through 5.
     */
    public enum UIEventCallbackId {
        NONE,
        UI_EVENT_SPATIAL_COMPOUND,
        UI_EVENT_FOCUS_BMODE,
        UI_EVENT_NEEDLE_ENHANCEMENT,
        UI_EVENT_MULTI_FOCUS,
        UI_EVENT_VIEW_EXTENSION;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * Weights each group's end value by 3, 4, 5 and 6 and adds them. With the current members that
     * is 89×3 + 284×4 + 416×5 + 634×6 = 267 + 1136 + 2080 + 3804 = 7287. Adding or removing a
     * single member in any group changes the result.
     */
    public static final int IdSum() {
        return ParamId.ParamId_MAX.getValue() * 3 +
                ParamId.SysOptId_MAX.getValue() * 4 +
                ParamId.RDId_MAX.getValue() * 5 +
                ParamId.STR_ID_MAX.getValue() * 6;
    }

    /**
     * Licence numbers are ordinals 0 to 4 in declared order.
     */
    public enum SoftwareLicenceID {
        FatMeasure,
        ImtBladderEf,
        LicenceTdi,
        LicenceElastography,
        TestingLicence;

        public int getValue(){
            return this.ordinal();
        }
    }

    //簡化版DICOM
    public static final Map<String, String> dicomTagDictionary = new HashMap<String, String>() {{
        // The double-brace form builds an anonymous HashMap subclass and fills it in that
        // subclass's instance initializer when CommonId is initialized. Keys are the names of the
        // string constants above and values repeat their tags, so a new tag constant also needs a
        // matching put here. The map reference is final but its contents can still be changed, and
        // iteration follows hash order rather than this listing order.
        put("STR_ID_MediaStorageSOPClassUID", "00020002");
        put("STR_ID_MediaStorageSOPInstanceUID", "00020003");
        put("STR_ID_TransferSyntaxUID", "00020010");
        put("STR_ID_SamplesPerPixel", "00280002");
        put("STR_ID_NumberOfFrames", "00280008");
        put("STR_ID_Rows", "00280010");
        put("STR_ID_Columns", "00280011");
        put("STR_ID_BitsAllocated", "00280100");
        put("STR_ID_BitsStored", "00280101");
        put("STR_ID_HighBit", "00280102");
        put("STR_ID_PhotometricInterpretation", "00280004");
        put("STR_ID_PlanarConfiguration", "00280006");
        put("STR_ID_PixelRepresentation", "00280103");
        put("STR_ID_SOPClassUID", "00080016");
        put("STR_ID_SOPInstanceUID", "00080018");
        put("STR_ID_AccessionNumber", "00080050");
        put("STR_ID_PatientName", "00100010");
        put("STR_ID_PatientID", "00100020");
        put("STR_ID_PatientBirthDate", "00100030");
        put("STR_ID_PatientSex", "00100040");
        put("STR_ID_StudyDate", "00080020");
        put("STR_ID_StudyTime", "00080030");
        put("STR_ID_Modality", "00080060");
        put("STR_ID_Manufacturer", "00080070");
        put("STR_ID_StudyInstanceUID", "0020000D");
        put("STR_ID_StudyID", "00200010");
        put("STR_ID_SeriesDate", "00080021");
        put("STR_ID_SeriesTime", "00080031");
        put("STR_ID_SeriesInstanceUID", "0020000E");
        put("STR_ID_SeriesNumber", "00200011");
        put("STR_ID_ImageType", "00080008");
        put("STR_ID_ContentDate", "00080023");
        put("STR_ID_ContentTime", "00080033");
        put("STR_ID_InstanceNumber", "00200013");
        put("STR_ID_PixelSpacing", "00280030");
        put("STR_ID_FrameTime", "00181063");
        put("STR_ID_StationName", "00081010");
        put("STR_ID_ReferringPhysicianName", "00080090");
        put("STR_ID_PhysiciansOfRecord", "00081048");
        put("STR_ID_IndicationDescription", "00142018");
        put("STR_ID_ScheduledStationName", "00400010");
        put("STR_ID_StudyDescription", "00081030");
        put("STR_ID_ScheduledPerformingPhysicianName", "00400006");
        put("STR_ID_SpecificCharacterSet", "00080005");
        put("STR_ID_InstitutionName", "00080080");
        put("STR_ID_ScheduledProcedureStepDescription", "00400007");
        put("STR_ID_RescaleIntercept", "00281052");
        put("STR_ID_ImplementationClassUID", "00020012");
        put("STR_ID_RescaleSlope", "00281053");
    }};
}
