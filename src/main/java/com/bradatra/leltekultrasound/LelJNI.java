/*
 * Connects Java code to a native imaging library: it loads the library, declares its entry points
 * as native methods, and turns numeric event callbacks into calls on three listener interfaces.
 * getJniInstance builds one shared instance and hands it out only when the library reports the
 * expected version string, event total and parameter-id count. Events arrive as an integer id plus
 * a float auxiliary value. The four onCallback*JNI methods switch on that id, convert the float
 * where a handler needs an int, and call this class's own listener overrides. Each override then
 * forwards to whichever ScanListener, InfoListener or SystemListener was last set, and drops the
 * event when that field is null.
 */
package com.bradatra.leltekultrasound;

import android.graphics.Bitmap;

import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class implements all three Probe listener interfaces itself, so each dispatch switch below
 * can call its own overrides. Those overrides are the single place where a registered listener is
 * looked up and invoked.
 */
public class LelJNI implements com.bradatra.viewer.model.Probe.ScanListener, com.bradatra.viewer.model.Probe.InfoListener, com.bradatra.viewer.model.Probe.SystemListener {

    /**
     * Public, static and not final, so any code can replace the tag that onCallbackSysJNI logs
     * under.
     */
    public static String DEBUG_TAG = "LesonoDEBUG";

    // Event JNI
    public static final int ON_INITIALIZED = 100;
    /**
     * System-group codes run consecutively from 100 to 110; ON_SYSTEM_MAX below is one more than
     * the last of them.
     */
    public static final int ON_INITIALIZED_ERROR = 101;
    public static final int ON_INITIALIZED_ALREADY_DONE = 102;
    public static final int ON_INITIALIZED_FPGA_SPI_TRIGGER = 103;
    public static final int ON_INITIALIZED_FPGA_SPI_TRIGGER_ERROR = 104;
    public static final int ON_INITIALIZED_PROBE_SET = 105;
    public static final int ON_INITIALIZING_LOW_VOLTAGE_ERROR = 106;
    public static final int ON_INITIALIZING_HI_TEMPERATURE_ERROR = 107;
    public static final int ON_SYSTEM_ERROR = 108;

    /**
     * onCallbackSysJNI has no case for these two codes or for ON_INITIALIZED_ALREADY_DONE, so none
     * of them reaches a SystemListener through that switch.
     */
    public static final int ON_INITIALIZED_CONNECTION_SUCCESS = 109;
    public static final int ON_INITIALIZED_CONNECTION_ERROR = 110;

    /**
     * Equals the highest system code, 110, plus one. Keep it that way if a code is added to this
     * group.
     */
    public static final int ON_SYSTEM_MAX = 111;

    // Event JNI - Info
    public static final int ON_BATTERY_LEVEL_TOO_LOW_ERROR = 200;
    public static final int ON_TEMPERATURE_OVERHEAT_ERROR = 201;
    public static final int ON_TEMPERATURE_RECOVERY_ERROR = 202;
    public static final int ON_BUTTON_PRESSED = 203;
    public static final int ON_BUTTON_RELEASED = 204;
    public static final int ON_GSENSOR_RECEIVE = 205;
    public static final int ON_KEY_PRESSED = 206;
    public static final int ON_KEY_RELEASED = 207;
    public static final int ON_COMMON_ASYN_DONE = 208;

    /**
     * Equals the highest info code, 208, plus one, matching the pattern of the other group bounds.
     */
    public static final int ON_INFO_MAX = 209;

    // Event JNI - SCAN
    public static final int ON_CONNECTION_ERROR = 400;
    /**
     * Carries the connection state in the float value, which onCallbackScanJNI truncates to an int
     * before forwarding.
     */
    public static final int ON_CONNECTION_SUCCESS = 401;
    public static final int ON_SCAN_STARTED = 402;
    public static final int ON_SCAN_STARTED_ERROR = 403;
    public static final int ON_SCAN_STOPPED = 404;
    public static final int ON_NEW_RAW_IMAGE_READY = 405;
    public static final int ON_NEW_PW_READY = 406;
    public static final int ON_MODE_SWITCHED = 407;
    public static final int ON_MODE_SWITCHING_ERROR = 408;
    public static final int ON_FREQ_SET = 409;
    public static final int ON_FREQ_SET_ERROR = 410;
    public static final int ON_DEPTH_SET = 411;
    public static final int ON_DEPTH_SET_ERROR = 412;
    public static final int ON_COLORPRF_SET = 413;
    public static final int ON_COLORPRF_SET_ERROR = 414;
    public static final int ON_COLORSENSITIVITY_SET = 415;
    public static final int ON_COLORSENSITIVITY_SET_ERROR = 416;
    public static final int ON_COLORWALLFILTER_SET = 417;
    public static final int ON_COLORWALLFILTER_SET_ERROR = 418;
    public static final int ON_COLORNOISE_SET = 419;
    public static final int ON_COLORNOISE_SET_ERROR = 420;
    public static final int ON_COLORANGLE_SET = 421;
    public static final int ON_COLORANGLE_SET_ERROR = 422;
    public static final int ON_COMPOUNDNUMBMODE_SET = 423;
    public static final int ON_COMPOUNDNUMBMODE_SET_ERROR = 424;
    public static final int ON_TGCTABLEBMODE_SET = 425;
    public static final int ON_TGCTABLEBMODE_SET_ERROR = 426;
    public static final int ON_TGCTABLECMODE_SET = 427;
    public static final int ON_TGCTABLECMODE_SET_ERROR = 428;
    public static final int ON_CYCLENUMBMODE_SET = 429;
    public static final int ON_CYCLENUMBMODE_SET_ERROR = 430;
    public static final int ON_CYCLENUMCMODE_SET = 431;
    public static final int ON_CYCLENUMCMODE_SET_ERROR = 432;
    public static final int ON_CYCLENUMPWMODE_SET = 433;
    public static final int ON_CYCLENUMPWMODE_SET_ERROR = 434;
    public static final int ON_FREEZETIMER_SET = 435;
    public static final int ON_FREEZETIMER_SET_ERROR = 436;
    public static final int ON_FRAMERATEBMODE_SET = 437;
    public static final int ON_FRAMERATEBMODE_SET_ERROR = 438;
    public static final int ON_FRAMERATECMODE_SET = 439;
    public static final int ON_FRAMERATECMODE_SET_ERROR = 440;
    public static final int ON_SCANLINEMMODE_SET = 441;
    public static final int ON_SCANLINEMMODE_SET_ERROR = 442;
    public static final int ON_SCANLINEPWMODE_SET = 443;
    public static final int ON_SCANLINEPWMODE_SET_ERROR = 444;
    public static final int ON_DECIMATION_PW_SET = 445;
    public static final int ON_DECIMATION_PW_SET_ERROR = 446;
    public static final int ON_GATE_PW_SET = 447;
    public static final int ON_GATE_PW_SET_ERROR = 448;
    public static final int ON_ENSEMBLE_PW_SET = 449;
    public static final int ON_ENSEMBLE_PW_SET_ERROR = 450;
    public static final int ON_SCANLINESBMODE_SET = 451;
    public static final int ON_SCANLINESBMODE_SET_ERROR = 452;
    public static final int ON_VOLTAGE_SET = 453;
    public static final int ON_VOLTAGE_SET_ERROR = 454;
    public static final int ON_PRESET_APPLY = 455;
    /**
     * Forwarded through onUiEventDone with the float value truncated to an int, for example 3.0f
     * becomes 3.
     */
    public static final int ON_UI_EVENT_DONE = 456;
    public static final int ON_RECONNECT_END = 457;
    public static final int ON_IQ_SCAN = 458;
    public static final int ON_PW_DUPLEX_UPDATE = 459;
    public static final int ON_VIEW_EXT_STATUS_CHANGE = 460;
    public static final int ON_COLOR_MAP_CHANGE = 461;
    /**
     * This code comes with a text message. Only onCallbackScanMsgJNI handles it; onCallbackScanJNI
     * has no case for it.
     */
    public static final int ON_KERNEL_BUG = 462;
    public static final int ON_DUAL_HEAD_PROBE_SWITCH = 463;
    public static final int ON_PW_GATE_LOCATION_SET = 464;
    public static final int ON_SCI_STATUS_CHANGE = 465;

    /**
     * Equals the highest scan code, 465, plus one.
     */
    public static final int ON_SCAN_MAX = 466;

    // Event JNI - Report
    public static final int ON_BATTERY_LEVEL_UPDATE = 40001;
    /**
     * Report codes sit far outside the 1xx, 2xx and 4xx groups. onCallbackInfoJNI handles
     * ON_BATTERY_LEVEL_UPDATE and ON_TEMPERATURE_UPDATE from this group next to the 2xx info
     * codes; the other two report codes have no case there.
     */
    public static final int ON_BATTERY_LEVEL_TOO_LOW = 40002;
    public static final int ON_TEMPERATURE_UPDATE = 40003;
    public static final int ON_TEMPERATURE_OVERHEAT = 40004;

    /**
     * These are instance fields, not static ones, so reading them needs an LelJNI object. The
     * values run 0 to 7 without gaps.
     */
    public final int JNI_FEATURE_PROP_pitch = 0, JNI_FEATURE_PROP_element = 1, JNI_FEATURE_PROP_r = 2, JNI_FEATURE_PROP_txFs = 3,
            JNI_FEATURE_PROP_rxFs = 4, JNI_FEATURE_PROP_shiftRxFreq = 5, JNI_FEATURE_PROP_soundSpeed = 6, JNI_FEATURE_PROP_zNum = 7;

    /**
     * Also instance fields. The values are 0 to 3 and then 8 for persistance; nothing in this
     * class uses 4 to 7.
     */
    public final int IMG_PROCESS_PARAM_ENHANCE = 0, IMG_PROCESS_PARAM_GAIN = 1, IMG_PROCESS_PARAM_GRAYMAP = 2,
            IMG_PROCESS_PARAM_DR = 3, IMG_PROCESS_PARAM_PERSISTANCE = 8;

    /**
     * Created on the first getJniInstance call and never cleared, even when the version check
     * fails. Later calls therefore reuse this object and run the check again.
     */
    private static LelJNI lelJni;

    /**
     * Each listener field stays null until its setter is called. While a field is null, every
     * event of that kind is dropped without notice.
     */
    private Probe.ScanListener scanListener;
    private Probe.InfoListener infoListener;
    private Probe.SystemListener systemListener;

    /**
     * Returns the shared instance only when the loaded library matches this build. Otherwise it
     * logs the values on both sides and returns null, so callers must check for null. The check
     * runs again on every call, even once it has passed.
     */
    public static LelJNI getJniInstance(){

        // The object is built before the check runs, so it already exists when null is returned.
        if(lelJni==null){
            lelJni = new LelJNI();
        }

        // These static natives can be called here because the static initializer loaded the
        // library when the class was first initialized.
        String C_Version_name = LelGetCVersion();
        int iEventSum = LelGetEventSum();

        // the native kernel must report the event sum, version and param count this app was built against
        if(!(C_Version_name!= null
                && C_Version_name.equals(DeviceConnActivity.versionName)
                && iEventSum == 786
                && LelGetParamIdMAX() == CommonId.IdSum())){

            // On a mismatch, each native figure is logged next to the value this app expects, so
            // the differing item can be read from the log. LelGetParamIdMAX is called again for
            // the second message.
            Log.e("ProbeSdk", "C kernel is not matched !" +
                    "\n C kernel = " + C_Version_name +
                    "\n App = " + DeviceConnActivity.versionName );

            Log.e("ProbeSdk", "C kernel is not matched ! eventSum_C = " + iEventSum +
                    ", eventSum_J = 786"
                    + ", ParamIdMAX_C = " + LelGetParamIdMAX()
                    + ", ParamIdMAX_J = " + CommonId.ParamId.ParamId_MAX.getValue() );

            // An early return skips setJniRef, so a failed check never passes the object to the
            // native side.
            return null;
        }

        // Runs on every successful call and passes the same object each time.
        setJniRef(lelJni);
        return lelJni;
    }

    /**
     * A public constructor, so building an instance directly skips both the compatibility check
     * and setJniRef.
     */
    public LelJNI() {
    }

    static {
        // Runs once, when the class is initialized, before any native method here, static or
        // instance, can be used. If the library cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * The String constructor with a Charset swaps any malformed byte sequence for the replacement
     * character instead of throwing. A null array from the native call would throw
     * NullPointerException here.
     */
    public static String getPassword(String sPassword) {
        return new String(getPasswordByeArray(sPassword), Charset.forName("UTF-8"));
    }

    /**
     * Copies a four-level float array into nested JSONArrays of the same shape. For example,
     * float[1][2][1][3] holding a..f becomes [[[[a,b,c]],[[d,e,f]]]]. Empty sub-arrays become
     * empty JSON arrays, and a null sub-array throws NullPointerException in the for-each.
     */
    public static JSONArray floatArrayToJSONArray(float[][][][] values) throws JSONException {
        JSONArray array = new JSONArray();
        for (float[][][] level1 : values) {
            JSONArray array1 = new JSONArray();
            for (float[][] level2 : level1) {
                JSONArray array2 = new JSONArray();
                for (float[] level3 : level2) {
                    JSONArray array3 = new JSONArray();
                    // The float widens to double for JSONArray.put, so 0.1f is stored as
                    // 0.10000000149011612. put throws JSONException for NaN or infinite values,
                    // which is why the method declares that exception.
                    for (float value : level3) {
                        array3.put(value);
                    }
                    array2.put(array3);
                }
                array1.put(array2);
            }
            array.put(array1);
        }
        return array;
    }

    /**
     * Each native declaration is bound by the JVM to a symbol in the library loaded by the static
     * initializer. Calling one whose symbol the library lacks throws UnsatisfiedLinkError at the
     * first call, not at load time.
     */
    public native void notifyListener(int event,float aux);
    public native void setDirectBuffer(ByteBuffer buffer);
    public native void LelInitializeJNI(String sPath);
    public native boolean LelCheckKernelIsNull();
    public native String LelGetStrFromStr(int ID_GetStrFromStr, String sIn);
    public native String LelGetStr(int stringID);
    /**
     * Static, unlike the neighbouring setters, so it can be called through the class name without
     * an instance.
     */
    public static native void LelSetStr(int ID_SetStr, String s, int inFP);
    public native void LelSetParam(int ID_SetParam, int id ,float value);
    public native void LelSetParamWithIndex(int ID_SetParamWithIndex, int id ,float value ,int index);
    public native void LelSetParamSP(int ID_SetParamWithIndex, int id ,float value ,int index);
    public static native boolean LelSetParamArray(int ID_SetParamArray, int id ,float[] value);
    public static native String LelGetFPGAID();

    public native void LelSetDoCmodeFocus(boolean focus);

    public native boolean LelGetLabStart();
    public native void LelSetLabStart(boolean value);

    public native int LelCheckCurrentTemperature();

    /**
     * These getters are static, so code can read parameters before getJniInstance has ever
     * returned. The static initializer has still run by then.
     */
    public static native float LelGetParam(int ID_GetParam, int id);
    public static native float LelGetParamValue(int ID_GetParamValue, int id);
    public static native float LelGetParamWithIndex(int ID_GetParamWithIndex, int id ,int index);
    public static native int LelGetParamInt(int ID_GetParamInt, int id);
    public native float[] LelGetParamArray(int ID_GetParamArray, int id);
    public native int LelCheckBatteryCurrentLevel();
    public native int LelGetMode();
    public native void LelSwitchToPwModeJNI(boolean autoSet);
    public native void LelSwitchToPdModeJNI();
    public native void LelSwitchToBModeJNI();
    public native void LelSwitchToMModeJNI();
    public native void LelSwitchToCModeJNI();
    public native boolean LelIsModeLiveJNI();
    public native void LelSetScanlinePWmode(float around_beam);
    public native float LelGetScanlinePWmode();
    public native void LelSetDepthPWmode(float pwBoarder);
    public native float LelGetDepthPercentagePWmode();
    public native float LelGetDepthPercentageFocus();
    public native void LelsetDepthPercentagColorFocus(float pctg);
    public native void LelSetDepthPercentageFocus(float pctg);
    public native void LelSetGainCtrl(boolean value);
    public native void LelSetLinearRoiData(float leftTopX_rate,float leftTopY_rate,float rightBottomX_rate,float rightBottomY_rate,float rotateDegree);
    public native void LelSetConvexRoiData(float innerPosL_rate,float innerPosR_rate,float outerPosL_rate,float outerPosR_rate);
    public native float[] LelUpdateConvexRoiLocation(float x,float y,float delt_x,float delt_y ,int index);
    public native float[] LelUpdateLinearRoiLocation(float x,float y,float delt_x,float delt_y,float delt_r ,int index);
    public native void LelStartJNI();
    public native void LelResetTableLoad();
    public native void LelStopJNI();
    public native void LelTest(int testMode);
    public native void LelTerminationJNI();
    public native String LelGetMotionSensorData(int sensorId);
    public native String LelGetProbeUniqueID();
    /**
     * byUsage is a byte, the same type as the usage constants declared further down.
     */
    public native void LelConnectJNI(int type,
                                     byte byUsage,
                                     boolean bCine,
                                     int bufferLength,
                                     int MtuSize,
                                     int retryCount,
                                     String nativeString,
                                     int ierror,
                                     boolean bStartScan);

    public native int LelGetProbeTypeJNI(boolean bCheckItemType);
    public static native void LelUpdateBatteryInfo();
    public native boolean LelSetLicense();
    public native void LelReConnectInScan(boolean bCine);
    public native void LelSetEnhancementType(int type);
    public native void LelSetLogMinMax(float min_rate,float max_rate);
    public native float LelGetLogMin();
    public native float LelGetLogMax();
    public native void LelSetLogGamma(float gamma_rate);
    public native float LelGetLogGamma();

    public native int GetRegData(int reg,int addr);
    public native boolean SetRegData(int reg,int addr,int value);
    public native void openPWRealTimeEnvelopeLine(boolean enable, boolean bDrawData);
    public native void setPWRealTimeDrawLineDetails(int iValue1, int iValue2, short sValue, int iValue3, int iValue4);
    public native void showDebugLog(boolean enable);
    public static native int[] aiInference (String sModelPath, String sFeaturePath,Bitmap combinedImage, Bitmap Bmode,Bitmap Colormode,String[] label);
    public static native byte[] getPasswordByeArray(String sPassword);


    public static native String LelGetBurninigVbat();

    public static native String LelGetBurninigGaugeValue(int GaugeMode);

    public static native void LelSetGaugeCompleteCheck();
    public static native int LelCheckGaugeCanUse();
    public static native boolean LelGaugeItEnable();
    public native int LelGetGaugeSOH();

    public static native boolean LelInstallGaugeImage();
    public static native boolean LelGetMissingGoldenImage();

    public static native boolean LelAllowSetWiFiChannel();
    public native int LelGetWiFiChannel();
    public static native int LelGetWiFiVersion();
    public static native int LelGetWiFiGeneration();
    public native boolean LelSetWiFiChannel(int ichannel);
    public static native int LelGetWiFiFWUpgradeVersion();
    public native int LelGetWiFiFWUpgradeResult();


    public static native short LelGetSpeciesID();
    public static native short LelGetVendorID();
    public static native short LelGetProductID();
    public static native int LelGetBoardID();
    public static native String LelGetSHA256ID();


    public native int LelSendECHORequest();
    public native int LelSendSTORERequest(String SQIUD);
    public native int LelSendFINDRequest(String[] value);
    public native float LelGetSystemInfo(int infoID);
    public static native String LelGetLabData();

    //JNI Fpga SPI
    public native int LelFpgaSpiTrigger();
    public native int LelFpgaSpiProgress();
    public native int LelFpgaSpiCurrentFPGARev();
    public native int LelFpgaSpiUpdateFPGARev();
    public native boolean LelFpgaSpiCheckGoldenLoaded();
    public native boolean LelResetProbeFPGA();
    public native boolean LelGetDoNotFPGAUpgrade();
    public native void LelSetDoNotFPGAUpgrade(boolean bDoNotUpgrade);

    public static native int LelGetFpgaRev();
    public native float[] LelReturnDefaultSettingParams(int iProbeType);
    public native float[] LelSetAndReturnSettingParams(int iProbeType);
    public native void LelCloseFileIO();
    public native void LelSetByPwr(boolean bOn);
    public static native boolean LelSetEraseWrongSoftwareLicence();
    public static native void LelSkipWiFiUpdate();

    public native void LelSetColorFocusMode(int iMode);
    public native int LelGetColorFocusMode();
    public native void LelSetColorInitPercentage(float percentage);
    public native float LelGetColorInitPercentage();
    public native int LelGetSetColorFocusDepth(int iValue);
    public native int LelGetSetColorTxAperture(int iValue);
    public static native boolean  LelGetSoftwareLicenceAvailable(int licenseID);

    public native boolean LelIsDBNeedUpdate();
    public native boolean LelIsDBNeedLogInfo();
    public native void LelCloseDICOMSCU();
    public native void LelResetCinebuffer();
    public native int LelGetMBufferMax();
    public native int LelGetPWBufferMax();
    public native float LelGetColorMaxFlowSpeed();
    public native int LelGetDisplayBufferWidthWithZoomJNI();
    public native int LelGetDisplayBufferHeightWithZoomJNI();
    public native int LelGetDisplayBufferWithZoomJNI(Bitmap btmap );
    public native void LelSetVelocityThreshold(int Threshold);
    public native void LelSetVarianceThreshold(int Threshold);
    public native int LelGetVelocityThreshold();
    public native int LelGetVarianceThreshold();
    public native int LelGetPWFPS();
    public native void LelSetPWReverse(boolean bActive);
    public native void LelSetBMirror2(boolean bActive);
    public native int LelGetCineWidth(int widthPixel);
    public native boolean LelGetCinebufferImage(int x, Bitmap btmap, boolean bDoPlus);
    public native boolean LelSetStrArray(int iCommandID, String[] string, int istringLength);
    public native String[] LelGetStrArray(int iCommandID, int istringLength);
    public native void LelSetWorkDir(String sWorkDir);

    public native boolean LelGetLabTest();
    public native void LelSetLabTest(boolean v);
    public native void LelSetBaselinePWmode(int iBaseline);
    public native int LelGetBaselinePWmode();
    public native int LelGetAutoBaselinePWmode();
    public native int[] LelGetAllBaselinePWmode(int iIdx);
    public native float LelGetPWMaxSpeed();
    public native boolean LelGetDmmReversePWmode();

    public native int LelSetDICOM(Bitmap btmap, String[] sValues, int iWriteImage, int iMaxValue, String sCompressQuality, int iCompressValue);
    public native boolean LelGetDICOMFeatureType(String sFeature);
    public native boolean LelGetBMirror2();
    public native int LelGetPWbufferImage(Bitmap btmap);
    public native boolean LelGetPWEnvImage(int iStartX , int iEndX , int iIndex , Bitmap btmap, boolean bInvert);
    public native float[] LelGetPWMeasureValuesRealTime();
    public native float[] LelGetPWMeasureVolumeValues(float fLineX);
    public native boolean LelGetPWReverse();
    public native float LelGetColorAngleTan();

    public native byte[] LelGetRawImageB();
    public native String  LelGetOutputDICOMTagInfo(String sTag);
    public native String  LelGetDicomPixelSpacing(float fSpacing, int iHeight, int iWidth, int iBitsPerPixel, int iBitsStored);
    public native String LelGetDicomSCULastError();

    public native int LelResetDICOMSCU(String   ip, int       port, String            calledAETitle, String callingAETitle);

    public native void LelResetDICOM(String sStudyInstanceUID);
    public native String[] LelGetPresetOptions(int iProbeType);
    public native boolean LelSQLDeletePreset(int iPresetID);
    public native int LelSQLInsertPreset(int iPresetID, String sPresetName, String sPresetOptions);
    public native float LelGetPropertiesJNI(int iFeature);
    public native void LelDetachSysThread2();
    public native String LelGetWorkList(int iPageIndex, int iPageSize);
    public native int LelGetWorkListTotalPatientNum();


    /**
     * These three natives supply the values that getJniInstance compares against this build.
     */
    public static native String LelGetCVersion();
    public static native int LelGetEventSum();
    public static native int LelGetParamIdMAX();
    /**
     * onCallbackSysJNI calls this with timer index 0 to 2 and info index 1 to 3 to build its
     * diagnostic log line.
     */
    public static native float LelGetTimerGlobalCalInfo(int iTimerIdx, int iInfoIdx);
    public native boolean ResetCC3200(String bReserved);

    public native void LelSetTgcArray(float tgcValue[],int iLen_Nof20,boolean bCmode);

    public native void LelSetScanlineMmode(int iSLine);

    public native void LelSetFanLowerTemperature(int iTemperature);
    public native void LelSetFanUpperTemperature(int iTemperature);
    public native void LelSetThermalThrottle(String sThrottle, int iValue);

    public native float GetRxFs();
    public native float GetSoundSpeed();
    public native int LelGetElement();
    public native int LelGetFeatureType();
    public native int LelGetSampleNum();
    public native int LelGetMaxCinebuffer();

    public native int getDstWidthPx(int iWidth);
    public native int getGrayMapCount();
    public native float getOriginXPx();
    public native float getOriginYPx();
    public native int getPWbufferSize();
    public native float getRPx();
    public native float getRatioPx();


    ////////////////jni enum for c ////////////////
    public static final byte  WIFI_USAGE        = 1;
    /**
     * The usage values are not in declaration order: WIN_USB_USAGE is 3, between LINUX_USB_USAGE 2
     * and LINUX_SIM_USAGE 4. Compare these by value, not by position.
     */
    public static final byte  LINUX_USB_USAGE   = 2;
    public static final byte  LINUX_SIM_USAGE   = 4;
    public static final byte  WIN_USB_USAGE     = 3;
    public static final byte  WIN_SIM_USAGE     = 5;
    ////////////////jni enum for c ////////////////

    enum EnumGSensor{
        GSensorNone(0),
        GSensorMotion(1),
        GSensorSleep(2);

        /**
         * Holds the number written in the constant list, 0 to 2. It matches ordinal() today, but
         * reordering the constants would make the two differ, so use getIntValue when an int is
         * needed.
         */
        private final int intValue;
        EnumGSensor(int value){
            intValue = value;
        }
        public int getIntValue(){
            return intValue;
        }
    }

    /**
     * Every override from here to onSystemError follows one pattern: it tests the relevant
     * listener field and passes the arguments through unchanged. With no listener set, the call
     * has no effect.
     */
    @Override
    public void onConnectionStateChange(int state) {
        if(scanListener != null) {
            scanListener.onConnectionStateChange(state);
        }
    }

    @Override
    public void onModeSwitched(Probe.EnumMode enumMode) {
        if(scanListener != null) {
            scanListener.onModeSwitched(enumMode);
        }
    }

    @Override
    public void onModeSwitchingError() {
        if(scanListener != null) {
            scanListener.onModeSwitchingError();
        }
    }

    @Override
    public void onConnectionError() {
        if(scanListener != null) {
            scanListener.onConnectionError();
        }
    }

    @Override
    public void onScanStarted() {
        if(scanListener != null) {
            scanListener.onScanStarted();
        }
    }

    @Override
    public void onScanStopped() {
        if(scanListener != null) {
            scanListener.onScanStopped();
        }
    }

    @Override
    public void onNewFrameReady() {
        if(scanListener != null) {
            scanListener.onNewFrameReady();
        }
    }

    @Override
    public void onNewMmodeReady(byte[] bytes) {
        if(scanListener != null) {
            scanListener.onNewMmodeReady(bytes);
        }
    }

    @Override
    public void onNewPWmodeReady() {
        if(scanListener != null) {
            scanListener.onNewPWmodeReady();
        }
    }

    /**
     * The dispatch passes a primitive float, which is autoboxed to Float here.
     */
    @Override
    public void onDepthSet(Float depthInMM) {
        if(scanListener != null) {
            scanListener.onDepthSet(depthInMM);
        }
    }

    @Override
    public void onDepthSetError(Float depthInMM) {
        if(scanListener != null) {
            scanListener.onDepthSetError(depthInMM);
        }
    }

    @Override
    public void onFreqSet(Float freq) {
        if(scanListener != null) {
            scanListener.onFreqSet(freq);
        }
    }

    @Override
    public void onFreqSetError(Float freq) {
        if(scanListener != null) {
            scanListener.onFreqSetError(freq);
        }
    }

    /**
     * onCallbackScanJNI passes the float truncated toward zero, so 2.9f arrives as 2.
     */
    @Override
    public void onTgcTableBmodeSet(Integer TgcTable) {
        if(scanListener != null) {
            scanListener.onTgcTableBmodeSet(TgcTable);
        }
    }

    @Override
    public void onTgcTableBmodeSetError(Integer TgcTable) {
        if(scanListener != null) {
            scanListener.onTgcTableBmodeSetError(TgcTable);
        }
    }

    @Override
    public void onTgcTableCmodeSet(Integer TgcTable) {
        if(scanListener != null) {
            scanListener.onTgcTableCmodeSet(TgcTable);
        }
    }

    @Override
    public void onTgcTableCmodeSetError(Integer TgcTable) {
        if(scanListener != null) {
            scanListener.onTgcTableCmodeSetError(TgcTable);
        }
    }

    @Override
    public void onScanlineMmodeSet(Integer iIdx) {
        if(scanListener != null) {
            scanListener.onScanlineMmodeSet(iIdx);
        }

    }

    @Override
    public void onScanlineMmodeSetError(Integer iIdx) {
        if(scanListener != null) {
            scanListener.onScanlineMmodeSetError(iIdx);
        }
    }

    @Override
    public void onColorPrfSet(Float colorPRF) {
        if(scanListener != null) {
            scanListener.onColorPrfSet(colorPRF);
        }
    }

    @Override
    public void onColorPrfSetError(Float colorPRF) {
        if(scanListener != null) {
            scanListener.onColorPrfSetError(colorPRF);
        }
    }

    @Override
    public void onColorSensitivitySet(Float colorSensitivity) {
        if(scanListener != null) {
            scanListener.onColorSensitivitySet(colorSensitivity);
        }
    }

    @Override
    public void onColorSensitivitySetError(Float colorSensitivity) {
        if(scanListener != null) {
            scanListener.onColorSensitivitySetError(colorSensitivity);
        }
    }

    @Override
    public void onColorNoiseSet(Float value) {
        if(scanListener != null) {
            scanListener.onColorNoiseSet(value);
        }
    }

    @Override
    public void onColorNoiseSetError(Float value) {
        if(scanListener != null) {
            scanListener.onColorNoiseSetError(value);
        }
    }

    @Override
    public void onColorAngleSet(Float value) {
        if(scanListener != null) {
            scanListener.onColorAngleSet(value);
        }
    }

    @Override
    public void onColorAngleSetError(Float value) {
        if(scanListener != null) {
            scanListener.onColorAngleSetError(value);
        }
    }

    /**
     * Reached from ON_UI_EVENT_DONE with the integer-truncated float value.
     */
    @Override
    public void onUiEventDone(int aux) {
        if(scanListener != null) {
            scanListener.onUiEventDone(aux);
        }
    }

    /**
     * Like onNewMmodeReady, no dispatch switch here calls this override.
     */
    @Override
    public void onImageBufferOverflow() {
        if(scanListener != null) {
            scanListener.onImageBufferOverflow();
        }
    }

    /**
     * A shared channel for scan events that have no method of their own. iEventID holds the
     * numeric code. For codes from onCallbackScanJNI, sAux holds the constant's name as text; for
     * ON_KERNEL_BUG it holds the native message.
     */
    @Override
    public void onDefineFuncSet(Integer iEventID, Float fAux, String sAux) {
        if(scanListener == null) return;
        scanListener.onDefineFuncSet(iEventID, fAux, sAux);
    }

    @Override
    public void onDefineFuncSetError(Integer iEventID, Float fAux, String sAux) {
        if(scanListener == null) return;
        scanListener.onDefineFuncSetError(iEventID, fAux, sAux);
    }

    @Override
    public void onScanStartedError() {
        if(scanListener != null) {
            scanListener.onScanStartedError();
        }
    }

    /**
     * The InfoListener relays start here. Every value reaching them from onCallbackInfoJNI has
     * already been truncated to an int.
     */
    @Override
    public void onBatteryLevelChanged(int batteryLevel) {
        if(infoListener != null) {
            infoListener.onBatteryLevelChanged(batteryLevel);
        }
    }

    @Override
    public void onBatteryLevelTooLow(int batteryLevel) {
        if(infoListener != null) {
            infoListener.onBatteryLevelTooLow(batteryLevel);
        }
    }

    @Override
    public void onTemperatureChanged(int temperature) {
        if(infoListener != null) {
            infoListener.onTemperatureChanged(temperature);
        }
    }

    @Override
    public void onTemperatureOverHeated(int temperature) {
        if(infoListener != null) {
            infoListener.onTemperatureOverHeated(temperature);
        }
    }

    @Override
    public void onButtonPressed(int userKey) {
        if(infoListener != null) {
            infoListener.onButtonPressed(userKey);
        }
    }

    @Override
    public void onButtonReleased(int userKey) {
        if(infoListener != null) {
            infoListener.onButtonReleased(userKey);
        }
    }

    @Override
    public void onKeyPressed(int userKey) {
        if(infoListener != null) {
            infoListener.onKeyPressed(userKey);
        }
    }

    @Override
    public void onKeyReleased(int userKey) {
        if(infoListener != null) {
            infoListener.onKeyReleased(userKey);
        }
    }

    @Override
    public void onGSensorReceive(int GSensorStatus) {
        if(infoListener != null) {
            infoListener.onGSensorReceive(GSensorStatus);
        }
    }

    /**
     * The SystemListener relays start here. Only onInitializing and onSystemError carry a value
     * from the native event.
     */
    @Override
    public void onInitializing(Integer progressOfInitialization) {
        if(systemListener != null) {
            systemListener.onInitializing(progressOfInitialization);
        }
    }

    @Override
    public void onInitialized() {
        if(systemListener != null) {
            systemListener.onInitialized();
        }
    }

    @Override
    public void onInitializationError() {
        if(systemListener != null) {
            systemListener.onInitializationError();
        }
    }

    @Override
    public void onInitializedFpgaUpdate() {
        if(systemListener != null) {
            systemListener.onInitializedFpgaUpdate();
        }
    }

    @Override
    public void onInitializedFpgaUpdateError() {
        if(systemListener != null) {
            systemListener.onInitializedFpgaUpdateError();
        }
    }

    @Override
    public void onInitializingLowVoltageError() {
        if(systemListener != null) {
            systemListener.onInitializingLowVoltageError();
        }
    }

    @Override
    public void onInitializingHiTemperatureError() {
        if(systemListener != null) {
            systemListener.onInitializingHiTemperatureError();
        }
    }

    @Override
    public void onSystemError(String errorMsg) {
        if(systemListener != null) {
            systemListener.onSystemError(errorMsg);
        }
    }

    /**
     * Each setter replaces the previous listener of its kind; only one of each is kept. Passing
     * null stops forwarding for that kind.
     */
    public void setScanListener(Probe.ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setInfoListener(Probe.InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setSystemListener(Probe.SystemListener systemListener) {
        this.systemListener = systemListener;
    }

    /**
     * Called only from getJniInstance after the compatibility check passes.
     */
    private native static void setJniRef(java.lang.Object obj);

    /**
     * Maps scan-group codes to listener calls. Codes with a dedicated override go there, with the
     * float converted as that override needs. The many parameter-set codes without one go to
     * onDefineFuncSet or onDefineFuncSetError, labelled with their constant name.
     */
    private void onCallbackScanJNI(int iEventID, float fAux) {
        switch (iEventID) {
            case ON_CONNECTION_ERROR:
                onConnectionError();
                break;
            case ON_CONNECTION_SUCCESS: {
                // The state travels as a float and is truncated, so 2.7f becomes state 2.
                int byState = (int) fAux;
                onConnectionStateChange(byState);
                break;
            }
            case ON_SCAN_STARTED:
                onScanStarted();
                break;
            case ON_SCAN_STARTED_ERROR:
                onScanStartedError();
                break;
            case ON_SCAN_STOPPED:
                onScanStopped();
                break;
            case ON_NEW_RAW_IMAGE_READY:
                onNewFrameReady();
                break;
            case ON_NEW_PW_READY:
                onNewPWmodeReady();
                break;
            case ON_MODE_SWITCHED: {
                // The float value is ignored for this event; the current mode is read again from
                // the native side instead.
                int modeIdx = LelGetMode();
                // getNewModeByIdx is reached through the MODE_B constant, so the result depends
                // only on modeIdx, not on MODE_B.
                onModeSwitched(com.bradatra.viewer.model.Probe.EnumMode.MODE_B.getNewModeByIdx(modeIdx));
                break;
            }
            case ON_MODE_SWITCHING_ERROR:
                onModeSwitchingError();
                break;
            case ON_FREQ_SET:
                // Frequency, depth and the colour values keep their full float precision and are
                // only boxed.
                onFreqSet(fAux);
                break;
            case ON_FREQ_SET_ERROR:
                onFreqSetError(fAux);
                break;
            case ON_DEPTH_SET:
                onDepthSet(fAux);
                break;
            case ON_DEPTH_SET_ERROR:
                onDepthSetError(fAux);
                break;
            case ON_COLORPRF_SET:
                onColorPrfSet(fAux);
                break;
            case ON_COLORPRF_SET_ERROR:
                onColorPrfSetError(fAux);
                break;
            case ON_COLORSENSITIVITY_SET:
                onColorSensitivitySet(fAux);
                break;
            case ON_COLORSENSITIVITY_SET_ERROR:
                onColorSensitivitySetError(fAux);
                break;
            case ON_COLORWALLFILTER_SET:
                // The label repeats the constant's name, so a listener can tell generic events
                // apart by text as well as by iEventID.
                onDefineFuncSet(iEventID, fAux, "ON_COLORWALLFILTER_SET");
                break;
            case ON_COLORWALLFILTER_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_COLORWALLFILTER_SET_ERROR");
                break;
            case ON_COLORNOISE_SET:
                onColorNoiseSet(fAux);
                break;
            case ON_COLORNOISE_SET_ERROR:
                onColorNoiseSetError(fAux);
                break;
            case ON_COLORANGLE_SET:
                onColorAngleSet(fAux);
                break;
            case ON_COLORANGLE_SET_ERROR:
                onColorAngleSetError(fAux);
                break;
            case ON_COMPOUNDNUMBMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_COMPOUNDNUMBMODE_SET");
                break;
            case ON_COMPOUNDNUMBMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_COMPOUNDNUMBMODE_SET_ERROR");
                break;
            case ON_TGCTABLEBMODE_SET:
                // Both TGC table events truncate the float to an int table value.
                onTgcTableBmodeSet((int)fAux);
                break;
            case ON_TGCTABLEBMODE_SET_ERROR:
                onTgcTableBmodeSetError((int)fAux);
                break;
            case ON_TGCTABLECMODE_SET:
                onTgcTableCmodeSet((int)fAux);
                break;
            case ON_TGCTABLECMODE_SET_ERROR:
                onTgcTableCmodeSetError((int)fAux);
                break;
            case ON_CYCLENUMBMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_CYCLENUMBMODE_SET");
                break;
            case ON_CYCLENUMBMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_CYCLENUMBMODE_SET_ERROR");
                break;
            case ON_CYCLENUMCMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_CYCLENUMCMODE_SET");
                break;
            case ON_CYCLENUMCMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_CYCLENUMCMODE_SET_ERROR");
                break;
            case ON_CYCLENUMPWMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_CYCLENUMPWMODE_SET");
                break;
            case ON_CYCLENUMPWMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_CYCLENUMPWMODE_SET_ERROR");
                break;
            case ON_FREEZETIMER_SET:
                onDefineFuncSet(iEventID, fAux, "ON_FREEZETIMER_SET");
                break;
            case ON_FREEZETIMER_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_FREEZETIMER_SET_ERROR");
                break;
            case ON_FRAMERATEBMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_FRAMERATEBMODE_SET");
                break;
            case ON_FRAMERATEBMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_FRAMERATEBMODE_SET_ERROR");
                break;
            case ON_FRAMERATECMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_FRAMERATECMODE_SET");
                break;
            case ON_FRAMERATECMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_FRAMERATECMODE_SET_ERROR");
                break;
            case ON_SCANLINEMMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_SCANLINEMMODE_SET");
                break;
            case ON_SCANLINEMMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_SCANLINEMMODE_SET_ERROR");
                break;
            case ON_SCANLINEPWMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_SCANLINEPWMODE_SET");
                break;
            case ON_SCANLINEPWMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_SCANLINEPWMODE_SET_ERROR");
                break;
            case ON_DECIMATION_PW_SET:
                onDefineFuncSet(iEventID, fAux, "ON_DECIMATION_PW_SET");
                break;
            case ON_DECIMATION_PW_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_DECIMATION_PW_SET_ERROR");
                break;
            case ON_GATE_PW_SET:
                onDefineFuncSet(iEventID, fAux, "ON_GATE_PW_SET");
                break;
            case ON_GATE_PW_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_GATE_PW_SET_ERROR");
                break;
            case ON_ENSEMBLE_PW_SET:
                onDefineFuncSet(iEventID, fAux, "ON_ENSEMBLE_PW_SET");
                break;
            case ON_ENSEMBLE_PW_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_ENSEMBLE_PW_SET_ERROR");
                break;
            case ON_SCANLINESBMODE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_SCANLINESBMODE_SET");
                break;
            case ON_SCANLINESBMODE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_SCANLINESBMODE_SET_ERROR");
                break;
            case ON_VOLTAGE_SET:
                onDefineFuncSet(iEventID, fAux, "ON_VOLTAGE_SET");
                break;
            case ON_VOLTAGE_SET_ERROR:
                onDefineFuncSetError(iEventID, fAux, "ON_VOLTAGE_SET_ERROR");
                break;
            case ON_PRESET_APPLY:
                onDefineFuncSet(iEventID, fAux, "ON_PRESET_APPLY");
                break;
            case ON_UI_EVENT_DONE:
                onUiEventDone((int)fAux);
                break;
            case ON_RECONNECT_END:
                onDefineFuncSet(iEventID, fAux, "ON_RECONNECT_END");
                break;
            case ON_IQ_SCAN:
                onDefineFuncSet(iEventID, fAux, "ON_IQ_SCAN");
                break;
            case ON_PW_DUPLEX_UPDATE:
                onDefineFuncSet(iEventID, fAux, "ON_PW_DUPLEX_UPDATE");
                break;
            case ON_VIEW_EXT_STATUS_CHANGE:
                onDefineFuncSet(iEventID, fAux, "ON_VIEW_EXT_STATUS_CHANGE");
                break;
            case ON_COLOR_MAP_CHANGE:
                onDefineFuncSet(iEventID, fAux, "ON_COLOR_MAP_CHANGE");
                break;
            case ON_DUAL_HEAD_PROBE_SWITCH:
                onDefineFuncSet(iEventID, fAux, "ON_DUAL_HEAD_PROBE_SWITCH");
                break;
            case ON_PW_GATE_LOCATION_SET:
                onDefineFuncSet(iEventID, fAux, "ON_PW_GATE_LOCATION_SET");
                break;
            case ON_SCI_STATUS_CHANGE:
                onDefineFuncSet(iEventID, fAux, "ON_SCI_STATUS_CHANGE");
                // Any id with no case, ON_KERNEL_BUG included, leaves the switch with no call and
                // no log.
                break;
        }
    }

    /**
     * Handles events that carry a text message along with the float. Only ON_KERNEL_BUG has a
     * case; any other id is ignored.
     */
    private void onCallbackScanMsgJNI(int iEventID, float fAux ,String sAux) {
        switch (iEventID) {
            case ON_KERNEL_BUG:
                // Sent out as a define-func error, with the native message passed as sAux.
                onDefineFuncSetError(iEventID, fAux, sAux);
                break;
        }
    }


    /**
     * Maps battery, temperature, button, key and G-sensor events to InfoListener calls, truncating
     * each float value to an int. ON_TEMPERATURE_RECOVERY_ERROR, ON_COMMON_ASYN_DONE,
     * ON_BATTERY_LEVEL_TOO_LOW and ON_TEMPERATURE_OVERHEAT have no case here.
     */
    private void onCallbackInfoJNI(int iEventID, float fAux) {

        switch (iEventID) {
            case ON_BATTERY_LEVEL_UPDATE:
                onBatteryLevelChanged((int) fAux);
                break;
            case ON_TEMPERATURE_UPDATE:
                onTemperatureChanged((int) fAux);
                break;
            case ON_BATTERY_LEVEL_TOO_LOW_ERROR:
                onBatteryLevelTooLow((int) fAux);
                break;
            case ON_TEMPERATURE_OVERHEAT_ERROR:
                onTemperatureOverHeated((int) fAux);
                break;
            case ON_BUTTON_PRESSED:
                onButtonPressed((int) fAux);
                break;
            case ON_BUTTON_RELEASED:
                onButtonReleased((int) fAux);
                break;
            // The status is sent as a plain int; EnumGSensor's values 0 to 2 line up with it only
            // through getIntValue.
            case ON_GSENSOR_RECEIVE:
                onGSensorReceive((int) fAux);
                break;
            case ON_KEY_PRESSED:
                onKeyPressed((int) fAux);
                break;
            case ON_KEY_RELEASED:
                onKeyReleased((int) fAux);
                break;
        }
    }

    /**
     * Maps initialization and system events to SystemListener calls. Only ON_INITIALIZED_PROBE_SET
     * and ON_SYSTEM_ERROR use the float value; the other cases drop it.
     */
    private void onCallbackSysJNI(int iEventID, float fAux) {

        switch (iEventID) {
            case ON_INITIALIZED:
                onInitialized();
                break;
            case ON_INITIALIZED_ERROR:
                onInitializationError();
                break;
            case ON_INITIALIZED_FPGA_SPI_TRIGGER:
                onInitializedFpgaUpdate();
                break;
            case ON_INITIALIZED_FPGA_SPI_TRIGGER_ERROR:
                onInitializedFpgaUpdateError();
                break;
            case ON_INITIALIZED_PROBE_SET:
                onInitializing((int) fAux);
                break;
            case ON_INITIALIZING_LOW_VOLTAGE_ERROR:
                onInitializingLowVoltageError();
                break;
            case ON_INITIALIZING_HI_TEMPERATURE_ERROR:
                onInitializingHiTemperatureError();
                break;
            case ON_SYSTEM_ERROR:
                // Every system error is logged with its raw float value before any listener runs.
                Log.d(DEBUG_TAG, "onInitialized ON_SYSTEM_ERROR:"+fAux);
                // An exact float comparison, so only a value of exactly 300.0f adds the extra
                // timer log; 299.9f does not.
                if(fAux == 300) {
                    // Logs nine values as (t0)_(t1)_(t2), each group holding info 1 with one
                    // decimal and infos 2 and 3 with four. Locale.ENGLISH keeps '.' as the decimal
                    // separator on any device; for example 0.12345 prints as 0.1235.
                    Log.d(DEBUG_TAG, "onInitialized ON_SYSTEM_ERROR:("
                            +String.format(Locale.ENGLISH, "%.1f",LelGetTimerGlobalCalInfo(0, 1)) + "_"
                            + String.format(Locale.ENGLISH, "%.4f", LelGetTimerGlobalCalInfo(0, 2)) + "_"
                            + String.format(Locale.ENGLISH, "%.4f", LelGetTimerGlobalCalInfo(0, 3)) + ")_("
                            + String.format(Locale.ENGLISH, "%.1f", LelGetTimerGlobalCalInfo(1, 1)) + "_"
                            + String.format(Locale.ENGLISH, "%.4f", LelGetTimerGlobalCalInfo(1, 2)) + "_"
                            + String.format(Locale.ENGLISH, "%.4f", LelGetTimerGlobalCalInfo(1, 3)) + ")_("
                            + String.format(Locale.ENGLISH, "%.1f", LelGetTimerGlobalCalInfo(2, 1)) + "_"
                            + String.format(Locale.ENGLISH, "%.4f", LelGetTimerGlobalCalInfo(2, 2)) + "_"
                            + String.format(Locale.ENGLISH, "%.4f", LelGetTimerGlobalCalInfo(2, 3)) + ")");
                }
                // Concatenation uses Java's float-to-text conversion, so 300f becomes "300.0" and
                // 1.5E7f becomes "1.5E7".
                onSystemError(fAux+"");
                break;
        }
    }
}
