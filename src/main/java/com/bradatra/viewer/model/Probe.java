/*
 * Wraps a native ultrasound engine, reached through LelJNI, behind one mostly static class:
 * getters read a parameter from native by mode and parameter id and keep it in a static cache
 * field, while setters clamp or compare, push the value to native and update that cache. Because
 * these fields are static, all Probe instances share them. The constructor unpacks bundled assets
 * into the external files directory, obtains the JNI instance and prepares the working database;
 * setSystemListener later passes that directory to native initialization. loadProbeProperties_V
 * fills the option lists from native arrays, and setProbe derives image geometry from values that
 * method loaded. Preset code rebuilds a PreSettings list from native preset options and picks
 * default ids from stored preferences, and defineWiFiChannelOrder2 fills wifi_channels with a
 * channel order to try.
 */
package com.bradatra.viewer.model;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.bradatra.leltekultrasound.ApplicationInitializer;
import com.bradatra.leltekultrasound.CallbackSk;
import com.bradatra.leltekultrasound.ExitActivity;
import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UIFeature;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.PresentOrPastValueHelper;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonId.ParamId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.LogLel;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The suppressed warnings cover fields and methods that nothing in this class reads, fields that
 * are never reassigned, and conditions the IDE flags as constant.
 */
@SuppressWarnings({"unused", "CanBeFinal", "ConstantConditions"})
public class Probe {

	// These two values index the two halves of a stored "partID_settingID" string, which
	// getDefaultID splits on "_", and they tell getPresetIsExist whether to match partId or
	// settingId.
	private static final int PRESET_ID = 0;
	private static final int SETTING_ID = 1;

	public enum VoltageLevel {
		VoltageExLow(-1),
		VoltageNone(0),
		VoltageLow(1),
		VoltageHigh(2);

		private final int value;

		VoltageLevel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps a raw level back to its constant and returns null for anything outside -1..2. It is
		 * an instance method, so the caller needs some existing constant to call it on, for
		 * example VoltageNone.getNewMethodByIdx(2) gives VoltageHigh.
		 */
		public VoltageLevel getNewMethodByIdx(int idx) {
			VoltageLevel newLevel = null;
			switch (idx) {
				case -1:
					newLevel = VoltageLevel.VoltageExLow;
					break;
				case 0:
					newLevel = VoltageLevel.VoltageNone;
					break;
				case 1:
					newLevel = VoltageLevel.VoltageLow;
					break;
				case 2:
					newLevel = VoltageLevel.VoltageHigh;
					break;
			}
			return newLevel;
		}
	}

	// Callback contract for USB attach, detach and permission results; no code in this class
	// implements or calls it.
	public interface UsbListener {
		void onUsbDeviceAttached();

		void onUsbDeviceDetached();

		void onUsbDeviceGranted(int value);
	}

	// The int values identify PW buffer-index events raised while the user drags and when the
	// finger lifts.
	public enum UIStatusCallBack {
		Pw_NewBufferIndex_touchMove(0),
		Pw_NewBufferIndex_touchUp(1);

		private final int value;

		UIStatusCallBack(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	// Registered through setSystemListener; a non-null listener also starts native initialization
	// there.
	public interface SystemListener {
		void onInitializationError();

		void onInitialized();

		void onInitializedFpgaUpdate();

		void onInitializedFpgaUpdateError();

		void onInitializing(Integer progress);

		void onInitializingHiTemperatureError();

		void onInitializingLowVoltageError();

		void onSystemError(String message);
	}

	// The setter callbacks come in pairs, a success call and an Error call, both carrying the
	// requested value so a listener can tell which request finished.
	public interface ScanListener {
		void onColorAngleSet(Float value);

		void onColorAngleSetError(Float value);

		void onColorNoiseSet(Float value);

		void onColorNoiseSetError(Float value);

		void onColorPrfSet(Float value);

		void onColorPrfSetError(Float value);

		void onColorSensitivitySet(Float value);

		void onColorSensitivitySetError(Float value);

		void onConnectionError();

		void onConnectionStateChange(int state);

		void onDefineFuncSet(Integer id, Float value, String name);

		void onDefineFuncSetError(Integer id, Float value, String name);

		void onDepthSet(Float value);

		void onDepthSetError(Float value);

		void onFreqSet(Float value);

		void onFreqSetError(Float value);

		void onImageBufferOverflow();

		void onModeSwitched(EnumMode mode);

		void onModeSwitchingError();

		void onNewFrameReady();

		void onNewMmodeReady(byte[] data);

		void onNewPWmodeReady();

		void onScanStarted();

		void onScanStartedError();

		void onScanStopped();

		void onScanlineMmodeSet(Integer value);

		void onScanlineMmodeSetError(Integer value);

		void onTgcTableBmodeSet(Integer value);

		void onTgcTableBmodeSetError(Integer value);

		void onTgcTableCmodeSet(Integer value);

		void onTgcTableCmodeSetError(Integer value);

		void onUiEventDone(int event);
	}

	// Passed to native through setInfoListener; battery, temperature, key and motion-sensor
	// updates arrive through these methods.
	public interface InfoListener {
		void onBatteryLevelChanged(int level);

		void onBatteryLevelTooLow(int level);

		void onButtonPressed(int button);

		void onButtonReleased(int button);

		void onGSensorReceive(int state);

		void onKeyPressed(int key);

		void onKeyReleased(int key);

		void onTemperatureChanged(int temperature);

		void onTemperatureOverHeated(int temperature);

		/**
		 * Wraps the int state delivered to onGSensorReceive as named constants 0, 1 and 2.
		 */
		enum EnumGSensor {
			GSensorNone(0),
			GSensorMotion(1),
			GSensorSleep(2);

			private final int intValue;

			EnumGSensor(int intValue) {
				this.intValue = intValue;
			}

			public int getIntValue() {
				return intValue;
			}
		}
	}

	// The int values are the mode numbers passed to every native getter and setter in this class,
	// so MODE_B.getValue() is 0 and MODE_PW.getValue() is 3.
	public enum EnumMode {
		MODE_B(0), MODE_M(1), MODE_C(2), MODE_PW(3), MODE_PD(4), MODE_BM(5), MODE_FREEZE_IMAGE(6);

		private final int value;

		EnumMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Only indices 0 to 4 are mapped; 5 (MODE_BM), 6 (MODE_FREEZE_IMAGE) and any other value
		 * fall through the switch and return null.
		 */
		public EnumMode getNewModeByIdx(int idx) {
			EnumMode newMode = null;

			switch (idx) {
				case 0:
					newMode = EnumMode.MODE_B;
					break;
				case 1:
					newMode = EnumMode.MODE_M;
					break;
				case 2:
					newMode = EnumMode.MODE_C;
					break;
				case 3:
					newMode = EnumMode.MODE_PW;
					break;
				case 4:
					newMode = EnumMode.MODE_PD;
					break;
			}

			return newMode;
		}
	}

	// Beamforming methods stored in the PARAM_FOCUS_BMODE parameter; getAllFreq and setFreq
	// compare the cached beamform against HarmonicFocus (4) and PlaneWave (1).
	public enum EnumMethod {
		None(0), PlaneWave(1), Focus(2), RetroFocus(3), HarmonicFocus(4);

		private final int value;

		EnumMethod(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for any index outside 0..4; like the other lookups it must be called on an
		 * existing constant.
		 */
		public EnumMethod getNewMethodByIdx(int idx) {
			EnumMethod newMode = null;

			switch (idx) {
				case 0:
					newMode = EnumMethod.None;
					break;
				case 1:
					newMode = EnumMethod.PlaneWave;
					break;
				case 2:
					newMode = EnumMethod.Focus;
					break;
				case 3:
					newMode = EnumMethod.RetroFocus;
					break;
				case 4:
					newMode = EnumMethod.HarmonicFocus;
					break;

			}
			return newMode;
		}
	}

	// toString returns the signed label, so ColorAngle_Minus8 prints as "-8", which lets the
	// constants go straight into UI text.
	public enum EnumColorAngle {
		ColorAngle_Minus8("-8"), ColorAngle_Minus4("-4"), ColorAngle_0("0"), ColorAngle_4("4"), ColorAngle_8("8");

		private final String strValue;

		EnumColorAngle(String value) {
			this.strValue = value;
		}

		@Override
		public String toString() {
			return strValue;
		}
	}

	// Listener references are kept here as well as handed to the JNI object, so they can be
	// cleared in one place by removeListeners or LelReleaseJniRes.
	private static SystemListener systemListener;
	protected static ScanListener scanListener;
	protected static InfoListener infoListener;
	// The single native handle; it stays null until InitJniRef succeeds, and most static methods
	// dereference it without a check.
	private static LelJNI jni;

	// Delay before the exit runnable fires: 300000 ms is five minutes.
	private static final int AppExitCountdownMSeconds = 300000;
	private static       Context mContext             = null;
	private static       Handler mAppHandler          = null;
	// Shared by setExitTimmer, removeListeners and LelReleaseJniRes so each can cancel the same
	// pending callback with removeCallbacks.
	private static       Runnable runnableExitAll     = new Runnable() {
		@Override
		public void run() {
			// close all devices and app
			Intent it = new Intent(mContext, ExitActivity.class);
			// An activity started from an application context must carry FLAG_ACTIVITY_NEW_TASK;
			// CLEAR_TASK also drops any activities already in that task.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mContext.startActivity(it);
		}
	};


	// State codes for setExitTimmer; any other value leaves the timer untouched.
	public static final int TIMMER_ON  = 1;
	public static final int TIMMER_OFF = 2;

	// Arms the five-minute exit only once, and only while the app reports it is in the background;
	// a second ON call while a handler exists does nothing. OFF cancels the pending runnable and
	// drops the handler so a later ON can arm again.
	public static void setExitTimmer(Context context, int timmerState) {
		if (timmerState == TIMMER_ON) {
			if (mAppHandler == null && ApplicationInitializer.getInstance().IsAppInBackground()) {
				mContext = context.getApplicationContext();
				// A Handler built with no arguments binds to the calling thread's Looper, so this
				// must run on a thread that has one, normally the main thread.
				mAppHandler = new Handler();
				mAppHandler.postDelayed(runnableExitAll, AppExitCountdownMSeconds);
			}
		} else if (timmerState == TIMMER_OFF) {
			if (mAppHandler != null) {
				mAppHandler.removeCallbacks(runnableExitAll);
				mAppHandler = null;
			}
		}
	}

	public static boolean Channel_5G_Status;
	public static boolean Channel_Status;
	public static SharedPreferences activityPrefs;
	public static SharedPreferences prefs;
	public static UIFeature mUIFeature;
	static int probeId;
	public static EnumMode restoreMode;
	public static boolean[] restorePresetAllow;

	// B Mode Setting
	protected static EnumMode mode;
	// Boxed option lists that loadProbeProperties_V copies from native arrays; the getAll...
	// methods return these same arrays, so callers share them.
	static           Float[]   allFreqB, allFreqC, allColorPrf_C, allColorPrf_PW, allColorPrf_M, allCycleNumBmode, allCycleNumCmode;
	static           Float[]   allViewExtensionAngle, allColorAngle,
			allATgcStartGainArr, allATgcSlopeArr, allNeedleAngle,
			allFreqB_Harmonic, allFreqPW;
	static           Float freqB, freqB_PlaneWave, freqB_Harmonic, freqC;
	// These stay at -1 until a getter or setter stores a value read from or sent to native.
	static           Float freqPW = -1.0f, PwPrf = -1.0f, MPrf = -1.0f;
	static     int   colorFocusMode;
	public static    float r;
	static           float fps;
	public static    int   baseCount;
	// Cached last values; gain and dr start at 50 and are overwritten by getGain and getDr from
	// native.
	static     int   gain = 50, gainPW = -1, gainM = -1, dr = 50, persistence, enhanceLevel, enhanceLevelCount;
	static     int   elementNum;
	private static float pitch, theta;
	private static int   element;
	// Only imageHeight gets an initializer here, so imageWidth starts at 0; setProbe later sets
	// the height to 512 and getImageHeightPx replaces it with the native display height.
	static         int imageWidth, imageHeight = 360;
	static         int   roiXPx, roiYPx, roiX2Px, roiY2Px, scLineNumBmode;
	static         int   roiStartRPx, roiEndRPx;
	static         float roiStartTheta, roiEndTheta, roiAngleTan;
	static         Float colorAngle;
	static         float colorAngleTan;
	// Last positive width returned by native; since imageWidth starts at 0 this differs on the
	// first call, forcing getImageWidthPx to query native.
	private static int   imageWidthJNI = 1;
	static transient boolean isLive;
	static Integer   beamform;
	static Integer   scanlineMmode;
	static Integer   tgcDelayBmode, tgcDelayCmode;
	static Integer[] allTgcDelayBmode, allTgcDelayCmode, allScLineNumBmode;
	static Float     cycleNumBmode, cycleNumCmode;
	static int       throttleHalfTemperature;
	// PW Mode Setting
	static         int   baselinePW = -1;
	private static float depthPercentagePWmode;
	private static int   scanLinePWmode;
	private static int   decimationPWmode;
	public  static int   ensemblePWmode, gatePWmode;
	static         Integer pwWallFilter = -1;
	private static Float cycleNumPWmode;
	private static int   sampleNum;
	static float rxFs, shiftRxFreq, txFs;
	static         Float colorPrf;
	static         Integer compoundNumBmode;
	// Instance field that mapWallFilter rebuilds on every call, so it only ever holds the table
	// for the last number passed.
	Map<Integer, Integer> map;
	static         int     grayMap;
	private static int     grayMapCount;
	static         Integer jpegQuality;
	static         Integer voltageLevel, voltageLevel_pre, voltageLevelB;

	static   Float[] allDepth;
	static   Float[] allFrameRateBmode;
	static   Float[] allFrameRateCmode;
	static float  frameRateBmode;
	static float  frameRateCmode;
	static Float  depth;
	// C Mode
	static Integer[] allColorSensitivity, allColorNoise, allVelocityThreshold, allVarianceThreshold,
	allFreezeTimer, allNeedleGain, allMultiFocusDepth;
	static Integer   colorSensitivity, colorNoise, colorWallFilter;
	static Integer   velocityThreshold, varianceThreshold, freezeTimer;
	static int       gainCtrl;
	static Integer[] wallfilter, allJpegQuality;
	static Integer[] pw_wallfilter;
	static Integer[] allBeamform;
	static Integer[] allVoltageLevel, allCompoundNumBmode;
	int fpgaRev = 0;

	// Twelve TGC points at 0.5; setTgcArray does not write this cache, and getTgcArray overwrites
	// it from native.
	static float[] tgcArray = {0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f};
	public static Uri usbUri;
	private boolean mbScanLine256_first_on = true;
	private static Float[]   allCycleNumPWmode;
	private static Integer[] allGatePWmode, allEnsemblePWmode, allDecimationPWmode;
	static boolean   autoEnvelopPW = false;
	static float     logMin        = 1.0f;
	static float     logMax        = 7.9f;
	static float     logGamma      = 1.0f;
	// Both raw heights are 256, so setProbe's linear and convex branches give the same
	// cRawImagePixCount of 256 * 128 = 32768.
	protected static final int cLinearRawImageHeight = 256;
	protected static final int cConvexRawImageHeight = 256;
	protected static final int cRawImageWidth        = 128;

	protected static int   cRawImageHeight;
	public static    int   cRawImagePixCount, restoreDefpart, cntChangeChannel = 0;

	static boolean     reversePW;

	public  static int    restoreDBPartID;
	public static boolean isJniReleased = true;
	protected static float cMaxFlowSpeed;

	static int ByPwr;
	public static boolean PwDuplex_B = false;
	// Set by the constructor to the external files directory and reused by setSystemListener as
	// the native working directory.
	private static String workdir      = "";

	protected Integer batteryLevel;
	protected Integer temperature;
	private PreSettings preSetOptions;
	File externalDir;
	AssetManager assetManager;

	public static int         AlertReasonOfStop       = 0;
	public static int         AlertDisConnect         = 0;
	public static int         AlertTempAndBattery     = 0;
	public static int         AlertSqPicDeleted       = 0;
	public static int         AlertSqPicReEdited      = 0;
	// Holds a string resource id, not text, so readers must resolve it through a Context.
	public static int         AlertEndExam            = R.string.in_progress;
	public static String      AlertScanTitle          = null;
	public static boolean     MainActivityBack        = false;
	public static boolean     MainActivityBackBluetooth   = false;
	public static BluetoothAdapter  mBluetoothAdapter   = null;
	public static boolean     initBlueTooth         = false;
	public static boolean     intentBrowseActivity  = false;
	public static boolean     freezeIntentBrowseActivity = false;
	public static Bitmap      screenSplitImportImg  = null;
	public static boolean     USBMode               = false;
	public static ArrayList<String>  screenSplitImportText        = new ArrayList<String>();
	public static ArrayList<JSONObject>  screenSplitImportJsonText        = new ArrayList<JSONObject>();
	public static int     CannotImport = 0;
	public static String timerGlobalCalInfo       = "";

	public static int testCount         = 0;
	public static int retry1Count       = 0;
	public static int retry2Count       = 0;
	public static int successCount      = 0;
	public static int failCount         = 0;
	public static boolean loopModeOn    = false;

	public static String rUpdateStart_Time = "null";
	public static String rSSID             = "null";
	public static String rCurr_FPGA_Ver    = "null";
	public static String rNew_FPGA_Ver     = "null";
	public static String rRetry1           = "null";
	public static String rRetry2           = "null";
	public static String rResult           = "null";
	public static String rUpdateEnd_Time   = "null";
	public static String rPercentage = "null";
	public static int updateCount = 0;
	public static int updateSuccessCount = 0;
	public static int updateFailCount = 0;
	public static boolean loopFPGAUpdateOn = false;

	public static String ssid = "";
	public static boolean reConnectSameSSID = false;

	// Shared helper instance kept in a static field; it is not created anywhere in this class.
	public static PresentOrPastValueHelper presentOrPastValueHelper ;

	public static boolean fanOn;
	// Created only when the constructor finds a JNI instance; setAudioBuffer and PWAudio0211
	// dereference it.
	private static CallbackSk callbackSk = null;

	public static boolean restorePreset = false;
	public static String  restoreSSID = "";
	public static String  retrySSID = "";
	public static boolean logoAnimation = false;
	public static String  goodChannelSSID = "";
	public static boolean multiModeStatus = false;
	public static boolean autoSetGoodChannel = true;
	public static boolean autoSetGoodChannelMaster = true;
	public static boolean setChargeWhileScanning = false;
	public static boolean globalAppiumStatus = false;
	public static boolean sysFPGAUpdate = true;
	public static boolean sysWorklistMoreInfo = false;
	public static boolean sysASR = false;
	public static boolean sysShow713Button = false;
	public static boolean sysGainRange0_100 = false;
	public static boolean sysDisableGauge = false;
	public static int     forceChannelStatus = 0;
	public static int[]   sysSettingChannelList = {0, 1, 6, 11, 2, 3, 4, 5, 7, 8, 9, 10, 12, 13};
	public static int     force5GChannelStatus = 0;
	public static int[]   sysSetting5GChannelList = {0, 36, 40, 44, 48, 149, 153, 157, 161, 165, 184, 188, 192, 196, 1, 6, 11, 2,
			3, 4, 5, 7, 8, 9, 10, 12, 13};
	public static int     screenRecordStatus = 0;
	public static int[]   sysSettingScreenRecordList = {30, 60, 90, 120};
	public static boolean userSettingHorizontalRuler = false;
	public static boolean removeSuperficialMirror = false;
	public static boolean USBPermossion = false;
	public static boolean prePW_applyBCPara = false;


	// Reads the current 12-point TGC curve for B mode from native and refreshes the static cache
	// before returning it.
	public float[] getTgcArray() {
		tgcArray = jni.LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_TGC_ARRAY.getValue());
		return tgcArray;
	}

	public static float getDepthPercentageFocus() {
		return jni.LelGetDepthPercentageFocus();
	}

	public static void setDepthPercentageFocus(float depthPercentage) {
		jni.LelSetDepthPercentageFocus(depthPercentage);
	}

	public static float getColorInitPercentage() {
		return jni.LelGetColorInitPercentage();
	}

	public static void setColorInitPercentage(float colorInitPercentage) {
		jni.LelSetColorInitPercentage(colorInitPercentage);
	}

	public static void setDepthPercentagColorFocus(float depthPercentage) {
		jni.LelsetDepthPercentagColorFocus(depthPercentage);
	}

	// Only lengths 4 and 12 reach native; any other length is ignored without error. With four
	// slider values each is copied into three adjacent points, so [0.2, 0.4, 0.6, 0.8] becomes
	// 0.2,0.2,0.2,0.4,0.4,0.4 and so on for 12 entries.
	public static void setTgcArray(float[] value) {
		if (value.length == 4) {
			float[] _value = new float[12];
			//The UI only has four sliders
			//Each slider corresponds to three points of tgc
			for (int i = 0; i < value.length; i++) {
				_value[i * 3] = value[i];
				_value[i * 3 + 1] = value[i];
				_value[i * 3 + 2] = value[i];
			}

			jni.LelSetTgcArray(_value, _value.length, false);

		} else if (value.length == 12) {
			jni.LelSetTgcArray(value, value.length, false);
		}
	}

	// Order matters here: assets must be unpacked before native is told about the work directory,
	// because the database swap below expects the freshly unpacked FEBE_2.db to already exist.
	public Probe(final Context context) {
		mContext = context.getApplicationContext();
		// getExternalFilesDir can return null when shared storage is unavailable, and the next
		// lines call toString on it directly.
		externalDir = mContext.getExternalFilesDir(null);
		assetManager = mContext.getAssets();

		// unpack assets
		workdir = externalDir.toString();
		// An empty path starts at the asset root; unpackAsset recurses into subfolders itself.
		unpackAsset("");

		// obtain JNI instance
		InitJniRef();
		// Without a JNI instance the native setup is skipped and an alert string is shown instead,
		// but mode is still reset to MODE_B below.
		if (IsJniNull()) {
			AppHelper.callFlutterForDialog(mContext.getString(R.string.alert_non_match), 0);
		} else {
			// Tell C++ layer to use this directory as working storage
			jni.LelSetWorkDir(workdir);
			//check dbfile update
			final boolean bDBversionChange        = jni.LelIsDBNeedUpdate();
			File          databaseFEBE          = new File(workdir, "FEBE.db");
			if (bDBversionChange) {
				if (databaseFEBE.exists()) {
					databaseFEBE.delete();
				}


				final String DB_FILE_NAME_FEBE     = "FEBE_2.db";
				File         fn_FEBE_2             = new File(workdir, DB_FILE_NAME_FEBE);
				File         fn_FEBE               = new File(workdir, "FEBE.db");
				if (fn_FEBE_2.exists()) {
					fn_FEBE_2.renameTo(fn_FEBE);
				}
			}
			// Whatever FEBE_2.db remains is deleted, so the bundled copy only replaces the working
			// database when an update was reported; if the rename above failed, this also discards
			// it.
			databaseFEBE= new File(workdir, "FEBE_2.db");
			if (databaseFEBE.exists()) {
				databaseFEBE.delete();
			}

			// Passes the build flavor string to native at index 0, after the work directory has
			// been set.
			LelSetStr(CommonId.ParamId.STR_BUILD_FLAVOR.getValue(), "Bradatra", 0);

			// Initialize pw audio callback instance
			callbackSk = new CallbackSk();
		}

		// The constructor always resets the shared mode to B, including for a second Probe
		// instance.
		mode = EnumMode.MODE_B;
	}

	/**
	 *  Obtain JNI instance.
	 */

	public static void InitJniRef() {
		// Replaces the static handle with whatever LelJNI returns, which may be null; IsJniNull
		// and checkKernelIsNull test for that.
		jni = LelJNI.getJniInstance();
	}

	public static void setAudioBuffer() {
		// Hands the audio helper's byte buffer to native as a direct buffer; needs callbackSk, so
		// it fails if the constructor found no JNI instance.
		jni.setDirectBuffer(callbackSk.getByteBuffer());
	}

	public static void PWAudio0211(int frameIndex) {
		// Reads the PW PRF and passes it scaled by 1000, so a PRF of 4.0 reaches the audio helper
		// as 4000 for the given frame.
		float prf = getColorPrf(EnumMode.MODE_PW.getValue());
		callbackSk.getPwVoice(frameIndex, prf * 1000);
	}

	//Sound related
	public static void DetachSysThread2() {
		jni.LelDetachSysThread2();
	}

	/*
	 * @ return true if the jni pointer doesn't exist, false if it is valid.
	 */

	public boolean IsJniNull() {
		return jni == null;
	}

	public Float[] getAllColorPrf() {
		// C and PD share the color PRF list, PW and M have their own, and any other mode falls
		// back to the color list.
		return (getMode() == EnumMode.MODE_C || getMode() == EnumMode.MODE_PD) ? allColorPrf_C :
				getMode() == EnumMode.MODE_PW ? allColorPrf_PW : getMode() == EnumMode.MODE_M ? allColorPrf_M : allColorPrf_C;
	}

	public static Float getColorPrf(int mode) {
		// Reads the PRF for the mode passed in, but the cache written below is chosen by the
		// shared mode field, so getColorPrf(MODE_PW) while mode is B stores into colorPrf.
		float result = LelJNI.LelGetParam(mode, ParamId.PARAM_PRF.getValue());
		if (getMode() == EnumMode.MODE_PW) {
			PwPrf = result;
		} else if (getMode() == EnumMode.MODE_M) {
			MPrf = result;
		} else {
			colorPrf = result;
		}
		return (Float) result;
	}


	public static void setColorPrf(int mode, Float value) {
		jni.LelSetParam(mode, ParamId.PARAM_PRF.getValue(), value);
		// The max flow speed is read again after every PRF change so cMaxFlowSpeed matches the
		// value native now holds.
		cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();
		// Only C, PW and M update a cache; a PRF sent for PD or B reaches native but leaves all
		// three fields unchanged.
		if (mode == EnumMode.MODE_C.getValue())
			colorPrf = value;
		else if (mode == EnumMode.MODE_PW.getValue())
			PwPrf = value;
		else if (mode == EnumMode.MODE_M.getValue())
			MPrf = value;
	}

	public Integer[] getAllColorSensitivity() {
		return allColorSensitivity;
	}

	public int getColorSensitivity() {
		// Reads for the shared mode, so the result belongs to whichever mode is cached at the
		// time.
		colorSensitivity = (int) LelJNI.LelGetParam(mode.getValue(), ParamId.PARAM_COLOR_SENSITIVITY.getValue());
		return colorSensitivity;
	}

	public static void setColorSensitivity(Integer value) {
		if (value == colorSensitivity)
			return;

		jni.LelSetParam(mode.getValue(), ParamId.PARAM_COLOR_SENSITIVITY.getValue(), value.intValue());
		colorSensitivity = value;
	}

	public Float[] getAllColorAngle() {
		return allColorAngle;
	}

	public static Float getColorAngle() {
		// Always refreshes the cache from native for the shared mode before returning.
		colorAngle = LelJNI.LelGetParam(mode.getValue(), ParamId.PARAM_COLOR_ANGLE.getValue());

		return colorAngle;
	}

	public static void setColorAngle(Float value) {
		if (colorAngle == value)
			return;

		jni.LelSetParam(mode.getValue(), ParamId.PARAM_COLOR_ANGLE.getValue(), value);
		colorAngle = value;
		// The tangent is reread after the angle changes so colorAngleTan matches the angle native
		// now uses.
		colorAngleTan = jni.LelGetColorAngleTan();
	}

	public static void setColorFocusMode(int value) {
		if (colorFocusMode == value)
			return;

		// The int comparison above skips the native call when the requested focus mode is already
		// cached.
		jni.LelSetColorFocusMode(value);
		colorFocusMode = value;
	}

	public String getColorFocusModeStr() {
		// Refreshes the cached focus mode from native, then maps 0..5 to fixed labels; any other
		// value gives an empty string.
		colorFocusMode = getColorFocusMode();
		if (colorFocusMode == 0) {
			return "planewave 16 Ens";
		} else if (colorFocusMode == 1) {
			return "focus 8 10 Ens";
		} else if (colorFocusMode == 2) {
			return "focus 8 12 Ens";
		} else if (colorFocusMode == 3) {
			return "focus 8 16 Ens";
		} else if (colorFocusMode == 4) {
			return "focus 4 12 Ens";
		} else if (colorFocusMode == 5) {
			return "focus 4 16 Ens";
		}
		return "";
	}

	public String getColorMaskBitStr() {
		// The labels follow a bit pattern: 1 is B env, 2 is Power and 4 is Variance, so 5 reads
		// "V+B" and 7 reads "V+P+B"; values above 7 return an empty string.
		int      maskBit    = (int) LelGetParam(0, ParamId.RD_COLOR_MASK_BIT.getValue());
		if (maskBit == 0) {
			return "None";
		} else if (maskBit == 1) {
			return "B env";
		} else if (maskBit == 2) {
			return "Power";
		} else if (maskBit == 3) {
			return "P+B";
		} else if (maskBit == 4) {
			return "Variance";
		} else if (maskBit == 5) {
			return "V+B";
		} else if (maskBit == 6) {
			return "V+P";
		} else if (maskBit == 7) {
			return "V+P+B";
		}
		return "";
	}

	public String getColorFocusDepthStr(Integer index) {
		// Index 0..2 maps to a label and any other index returns "UNKNOWN"; unboxing a null index
		// throws.
		if (index == 0) {
			return "fix FOV 50%";
		} else if (index == 1) {
			return "ROI 100%";
		} else if (index == 2) {
			return "ROI 200%";
		}
		return "UNKNOWN";
	}

	public String getNeedleEnhanceParamName(int index) {
		// Labels for needle-enhancement indices 0..5; anything else returns an empty string.
		if (index == 0) {
			return "Normal (Needle gain)";
		} else if (index == 1) {
			return "HPF filter (K value)";
		} else if (index == 2) {
			return "HPF image (K value)";
		} else if (index == 3) {
			return "G L area (min G L)";
		} else if (index == 4) {
			return "opened image (min G L)";
		} else if (index == 5) {
			return "original needle image (NA)";
		}
		return "";
	}

	public int getColorFocusMode() {
		colorFocusMode = jni.LelGetColorFocusMode();
		return colorFocusMode;
	}

	public static float getColorAngleTan() {
		colorAngleTan = jni.LelGetColorAngleTan();
		return colorAngleTan;
	}

	public static float getColorMaxFlowSpeed() {
		cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();
		return cMaxFlowSpeed;
	}

	public static float getColorMaxFlowSpeedWithAngle() {
		// For Color doppler or PW doppler
		cMaxFlowSpeed = jni.LelGetColorMaxFlowSpeed();
		// Uses the mode native reports, not the cached mode field, so the result follows native
		// even if the two disagree.
		int   index = jni.LelGetMode();

		// In PW the gate angle is used; every other mode uses the color angle parameter of that
		// mode.
		int angleIndex = index == EnumMode.MODE_PW.getValue() ? ParamId.PARAM_GATE_ANGLE_PW.getValue() : ParamId.PARAM_COLOR_ANGLE.getValue();
		float theta = LelGetParam(index, angleIndex);
		// Divides by the cosine of the angle in degrees, so a max speed of 50 at 60 degrees
		// becomes 50 / 0.5 = 100; as the angle nears 90 the cosine nears zero and the result grows
		// without bound.
		return (float) (cMaxFlowSpeed / Math.cos(Math.PI * theta / 180.0));
	}

	public Integer[] getAllColorNoise() {
		return allColorNoise;
	}

	public Integer[] getAllVelocityThreshold() {
		return allVelocityThreshold;
	}

	public Integer[] getAllVarianceThreshold() {
		return allVarianceThreshold;
	}

	public Integer getColorNoise() {
		colorNoise = (int) LelJNI.LelGetParam(mode.getValue(), ParamId.PARAM_COLOR_NOISE.getValue());
		return colorNoise;
	}

	public Integer getVelocityThreshold() {
		velocityThreshold = jni.LelGetVelocityThreshold();
		return velocityThreshold;
	}

	public Integer getVarianceThreshold() {
		varianceThreshold = jni.LelGetVarianceThreshold();
		return varianceThreshold;
	}

	public Integer getSetColorFocusDepth(Integer colorDepth) {
		return jni.LelGetSetColorFocusDepth(colorDepth);
	}

	public Integer getSetColorTxAperture(Integer colorDepth) {
		return jni.LelGetSetColorTxAperture(colorDepth);
	}

	public static void setColorNoise(Integer value) {
		if (value == colorNoise)
			return;

		jni.LelSetParam(mode.getValue(), ParamId.PARAM_COLOR_NOISE.getValue(), value.intValue());
		colorNoise = value;
	}

	public static void setVelocityThreshold(Integer value) {
		if (value == velocityThreshold)
			return;

		jni.LelSetVelocityThreshold(value);
		velocityThreshold = value;
	}

	public static void setVarianceThreshold(Integer value) {
		if (value == varianceThreshold)
			return;

		jni.LelSetVarianceThreshold(value);
		varianceThreshold = value;
	}

	public Integer[] getAllWallFilter() {
		return wallfilter;
	}

	public Integer getColorWallFilter() {
		// Always reads the C mode wall filter, whatever the shared mode is.
		colorWallFilter = (int) LelJNI.LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_WALL_FILTER.getValue());
		return colorWallFilter;
	}

	public int getClosestIndex(float value, float arr[]) {
		// Linear scan for the smallest absolute difference; the strict comparison keeps the first
		// index on ties and an empty array returns 0. For 4.2 in [3, 4, 5] the differences are
		// 1.2, 0.2 and 0.8, so index 1 is returned.
		float cloestDis   = 9999999f;
		int   closestIdex = 0;

		for (int i = 0; i < arr.length; ++i) {
			float diff = Math.abs(value - arr[i]);

			if (diff < cloestDis) {
				cloestDis = diff;
				closestIdex = i;
			}
		}

		return closestIdex;
	}

	public static void setColorWallFilter(Integer value) {
		if (value == colorWallFilter)
			return;

		jni.LelSetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_WALL_FILTER.getValue(), value.intValue());
		colorWallFilter = value;
	}

	// withTap: look up the key for a given value; otherwise look up the value for a given key
	private int mapWallFilter(int inValue, boolean withTap, int number) {
		// A fresh table is built for each call from the number argument; three groups of numbers
		// plus the default share the same eight entries, and only 73 and 8049 use a different
		// table.
		map = new HashMap<Integer, Integer>();
		switch (number) {
			case 70:
			case 32838:
			case 87:
			case 32855:
				map.put(0, 20);
				map.put(1, 20);
				map.put(2, 20);
				map.put(3, 20);
				map.put(4, 25);
				map.put(5, 30);
				map.put(6, 35);
				map.put(7, 40);
				break;

			case 71:
				map.put(0, 20);
				map.put(1, 20);
				map.put(2, 20);
				map.put(3, 20);
				map.put(4, 25);
				map.put(5, 30);
				map.put(6, 35);
				map.put(7, 40);
				break;

			case 73:
			case 8049:
				map.put(0, 15);
				map.put(1, 20);
				map.put(2, 25);
				map.put(3, 25);
				map.put(4, 30);
				map.put(5, 35);
				map.put(6, 40);
				map.put(7, 45);
				break;
			default:
				map.put(0, 20);
				map.put(1, 20);
				map.put(2, 20);
				map.put(3, 20);
				map.put(4, 25);
				map.put(5, 30);
				map.put(6, 35);
				map.put(7, 40);
				break;
		}

		// Forward lookup returns the value for a key, so key 5 gives 30 in the default table. Keys
		// 0 to 3 share the value 20, so a reverse lookup of 20 returns whichever of those keys the
		// HashMap yields first.
		for (int key : map.keySet()) {
			int value = map.get(key);
			if (withTap) {                    // get tap
				if (value == inValue)
					return key;
			} else {                          // get number
				if (key == inValue)
					return value;
			}
		}

		// A key or value not found in the table gives 0.
		return 0;
	}

	public Integer[] getAllTgcDelayBmode() {
		return allTgcDelayBmode;
	}

	public Integer getTgcDelayBmode() {
		return tgcDelayBmode;
	}

	public static void setTgcDelayBmode(Integer tgcDelayBmode) {
		Probe.tgcDelayBmode = tgcDelayBmode;
	}

	public Integer[] getAllTgcDelayCmode() {
		return allTgcDelayCmode;
	}

	public Integer getTgcDelayCmode() {
		return tgcDelayCmode;
	}

	public static void setTgcDelayCmode(Integer tgcDelayCmode) {
		Probe.tgcDelayCmode = tgcDelayCmode;
	}

	public Integer[] getAllFreezeTimer() {
		return allFreezeTimer;
	}

	public Integer getFreezeTimer() {
		freezeTimer = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_FREEZE_TIMER.getValue());
		return freezeTimer;
	}

	public static void setFreezeTimer(Integer value) {
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_FREEZE_TIMER.getValue(), value.intValue());
		freezeTimer = value;
	}

	public static int getImageHeightPx() {
		// Always replaces the cached height with the native display height including zoom,
		// overriding the 512 set by setProbe.
		imageHeight = jni.LelGetDisplayBufferHeightWithZoomJNI();
		return imageHeight;
	}

	public static int getImageWidthPx() {
		// Native is queried only when imageWidth differs from the last good width. If native
		// returns 640 both fields become 640 and later calls return the cache until setDepth,
		// setProbe or forceGetDstWidthPx changes imageWidth; a width of 0 or less is not
		// remembered, so the next call asks again.
		if (imageWidthJNI != imageWidth) {
			imageWidth = jni.getDstWidthPx(baseCount);
			if (imageWidth > 0) {
				imageWidthJNI = imageWidth;
			}
		}

		return imageWidth;
	}

	public static void resetAllTgc() {
		// Twelve points at 0.5 take the length-12 branch of setTgcArray, matching the default
		// tgcArray contents.
		float[] indexValue12 = new float[12];
		for (int i = 0; i < 12; i++) {
			indexValue12[i] = 0.5f;
		}
		setTgcArray(indexValue12);
	}


	public static void setSystemListener(SystemListener listener) {
		// The listener is stored even when there is no JNI instance, so a later call can still
		// find it.
		systemListener = listener;

		if (jni == null)
			return;

		jni.setSystemListener(listener);

		// A non-null listener starts native initialization with the work directory and marks the
		// JNI as not released; passing null only unregisters, which is what the release paths rely
		// on.
		if (systemListener != null) {
			jni.LelInitializeJNI(workdir);
			isJniReleased = false;
		}
	}

	public static void setScanListener(ScanListener cb) {
		scanListener = cb;
		if (jni == null)
			return;

		// Like the other listener setters, a null argument is forwarded to native to unregister.
		jni.setScanListener(scanListener);
	}

	public static void setInfoListener(InfoListener cb) {
		infoListener = cb;
		if (jni == null)
			return;

		jni.setInfoListener(infoListener);
	}

	public int getEnhanceLevelCount() {
		return enhanceLevelCount;
	}

	public int getEnhanceLevel() {
		enhanceLevel = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_ENHANCEMENT.getValue());
		return enhanceLevel;
	}

	public static void setEnhanceLevel(int level) {
		// Negative levels are clamped to 0; there is no upper bound here, so the count from
		// loadProbeProperties_V is not enforced.
		if (level < 0)
			enhanceLevel = 0;
		else
			enhanceLevel = level;

		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_ENHANCEMENT.getValue(), enhanceLevel);
	}

	public boolean isLive() {
		isLive = jni.LelIsModeLiveJNI();
		return isLive;
	}

	public Float[] getAllDepth() {
		return allDepth;
	}

	public static Float getDepth() {
		depth = LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_DEPTH.getValue());
		return depth;
	}

	public static void updateAllDepthArr() {
		// Rebuilds the depth option list from native, rounding each entry to one decimal: 4.26
		// becomes round(42.6) = 43, then 4.3.
		float[] depthArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_DEPTH.getValue());
		allDepth = new Float[depthArr.length];
		for (int i = 0; i < depthArr.length; i++) {
			// keep one decimal place
			allDepth[i] = Math.round(depthArr[i] * 10.0f) / 10.0f;
			Log.d("LesonoDEBUG", "UI: allDepth[" + i + "] = " + allDepth[i]);
		}
		// The current depth is refreshed together with the list so the two stay consistent.
		depth = LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_DEPTH.getValue());
	}

	public static float getFreq() {
		// Branches on the cached mode; only C and PW have their own frequency, so M, PD and B all
		// read and cache the B mode frequency.
		if (getMode() == EnumMode.MODE_C) {
			freqC = LelJNI.LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_FREQ.getValue());
			return freqC;
		}
		if (getMode() == EnumMode.MODE_PW) {
			freqPW = LelJNI.LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_FREQ.getValue());
			return freqPW;
		}
		freqB = LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FREQ.getValue());
		return freqB;
	}

	public static float getRxFreq() {
		return LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FREQ_RX.getValue());
	}

	public Float[] getAllFreq() {
		if (getMode() == EnumMode.MODE_C)
			return allFreqC;
		if (getMode() == EnumMode.MODE_PW)
			return allFreqPW;
		// The harmonic list is chosen by asking native for the current B focus method on each
		// call, not by reading the cached beamform.
		if (getFocusBmode() == EnumMethod.HarmonicFocus.getValue())
			return allFreqB_Harmonic;
		return allFreqB;
	}

	public Float[] getAllNeedleAngle() {
		return allNeedleAngle;
	}

	public Integer[] getAllNeedleGain() {
		return allNeedleGain;
	}

	public Integer[] getAllMultoFocusDepth() {
		return allMultiFocusDepth;
	}

	public Float[] getAllViewExtensionAngle() {
		return allViewExtensionAngle;
	}

	public Float[] getAllAtgcStartGainArr() {
		return allATgcStartGainArr;
	}

	public Float[] getAllATgcSlopeArr() {
		return allATgcSlopeArr;
	}

	public int getElement() {
		elementNum = jni.LelGetElement();
		return elementNum;
	}

	public int getScanlinesBmode() {
		// Reads scan lines for the cached mode even though the name and the field refer to B mode.
		scLineNumBmode = (int) LelJNI.LelGetParam(getMode().getValue(), ParamId.PARAM_SCAN_LINES.getValue());
		return scLineNumBmode;
	}

	public Integer[] getAllScanlinesBmode() {
		return allScLineNumBmode;
	}

	public static void setScanlinesBmode(int lines) {
		scLineNumBmode = lines;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_SCAN_LINES.getValue(), scLineNumBmode);
	}

	public boolean getJpegEncodeBmode() {
		// Native stores the flag as a float, so any positive value reads as enabled; the setter
		// below writes 1.0 or 0.0.
		return LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_JPEG_ENCODE_BMODE.getValue()) > 0.0f;
	}

	public static void setJpegEncodeBmode(boolean enable) {
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_JPEG_ENCODE_BMODE.getValue(), enable ? 1.0f : 0.0f);
	}

	public Integer[] getAllJpegQuality() {
		return allJpegQuality;
	}

	public int getJpegQuality() {
		jpegQuality = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_JPEG_ENCODE_QUALITY.getValue());
		return jpegQuality;
	}

	public static void setJpegQuality(int quality) {
		// Unboxes the cache, so loadProbeProperties_V must have set jpegQuality before this is
		// called; an equal quality skips the native call.
		if (quality == jpegQuality.intValue())
			return;

		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_JPEG_ENCODE_QUALITY.getValue(), quality);
		jpegQuality = quality;
	}

	public Integer[] getAllFocusBmode() {
		return allBeamform;
	}

	public int getFocusBmode() {
		// Refreshes the cached beamform method from native as a side effect.
		beamform = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FOCUS_BMODE.getValue());
		return beamform;
	}

	public static void setFocusBmode(int method, boolean withOffset) {
		float value = method;
		// With the offset flag the value sent is shifted by 10000, so Focus (2) goes out as 10002,
		// while the cache below stores the plain method.
		if (withOffset)
			value += 10000.0f;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FOCUS_BMODE.getValue(), value);
		beamform = method;
		// The frequency is read back after the focus change and stored as the harmonic frequency,
		// or as the plane-wave frequency only when the cached mode is B.
		float freq = LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FREQ.getValue());
		if (method == EnumMethod.HarmonicFocus.getValue()) {
			freqB_Harmonic = freq;
			Log.d(LelJNI.DEBUG_TAG + " setFocusBmode", "freqB_Harmonic: " + freqB_Harmonic);
		} else if (method == EnumMethod.PlaneWave.getValue() && mode == EnumMode.MODE_B) {
			freqB_PlaneWave = freq;
			Log.d(LelJNI.DEBUG_TAG + " setFocusBmode", "freqB_PlaneWave: " + freqB_PlaneWave);
		}
		Log.d(LelJNI.DEBUG_TAG + " setFocusBmode", "LelGetFreq: " + freq);
	}

	public Integer[] getAllVoltageLevel() {
		return allVoltageLevel;
	}

	public int getVoltageLevel() {
		// Voltage is always read from B mode; the copy into voltageLevelB only happens while the
		// cached mode is B or M.
		voltageLevel = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_VOLTAGE.getValue());
		if (getMode() == EnumMode.MODE_B || getMode() == EnumMode.MODE_M)
			voltageLevelB = voltageLevel;
		return voltageLevel;
	}

	public String getVoltageLevelString(String text40V, String text50V) {
		int level = getVoltageLevel();
		// 40 and 50 are swapped for caller-supplied labels; any other level is formatted, so 60
		// gives "60 V".
		if (level == 40)
			return text40V;
		if (level == 50)
			return text50V;
		return String.format("%d V", level);
	}

	public static void setVoltageLevel(int level) {
		// Unboxes the cache, so voltageLevel must be set first; an equal level skips native, and
		// the literal mode 0 equals MODE_B's value.
		if (level != voltageLevel.intValue()) {
			jni.LelSetParam(0, ParamId.PARAM_VOLTAGE.getValue(), level);
			voltageLevel = level;
			if (getMode() == EnumMode.MODE_B || getMode() == EnumMode.MODE_M)
				voltageLevelB = level;
		}
	}

	public static Float getCycleNumBmode() {
		cycleNumBmode = LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());
		return cycleNumBmode;
	}

	public Float[] getAllCycleNumBmode() {
		return allCycleNumBmode;
	}

	public static void setCycleNumBmode(Float value) {
		cycleNumBmode = value;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_CYCLE_NUM.getValue(), value);
	}

	public static Float getCycleNumCmode() {
		cycleNumCmode = LelJNI.LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());
		return cycleNumCmode;
	}

	public Float[] getAllCycleNumCmode() {
		return allCycleNumCmode;
	}

	public static void setCycleNumCmode(Float value) {
		cycleNumCmode = value;
		jni.LelSetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_CYCLE_NUM.getValue(), value);
	}

	public int getScanlineMmode() {
		return scanlineMmode;
	}

	public static void setScanlineMmode(float ratio) {
		// The ratio is clamped to 0..1 and scaled across element - 1, so with 128 elements a ratio
		// of 0.5 gives (int) (0.5 * 127) = 63; element comes from loadProbeProperties_V and is 0
		// until then.
		if (ratio < 0.0f)
			ratio = 0.0f;
		if (ratio > 1.0f)
			ratio = 1.0f;
		scanlineMmode = (int) (ratio * (element - 1));
		jni.LelSetScanlineMmode(scanlineMmode);
	}

	public int getGain() {
		// In PW mode the prePW_applyBCPara flag redirects gain reads and writes to the B mode gain
		// instead of the PW gain.
		if (getMode() == EnumMode.MODE_PW) {
			if (prePW_applyBCPara) {
				gain = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_GAIN.getValue());
				return gain;
			}
			gainPW = (int) LelJNI.LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GAIN.getValue());
			return gainPW;
		}
		if (getMode() == EnumMode.MODE_M) {
			gainM = (int) LelJNI.LelGetParam(EnumMode.MODE_M.getValue(), ParamId.PARAM_GAIN.getValue());
			return gainM;
		}
		gain = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_GAIN.getValue());
		return gain;
	}

	public static void setGain(int value) {
		if (getMode() == EnumMode.MODE_PW) {
			if (prePW_applyBCPara) {
				// PW and M gains are clamped to 0..100, while the B mode path at the end clamps to
				// 0..50, so setGain(80) in B mode stores and sends 50.
				if (value < 0)
					gain = 0;
				else if (value > 100)
					gain = 100;
				else
					gain = value;
				jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_GAIN.getValue(), gain);
				return;
			}
			if (value < 0)
				gainPW = 0;
			else if (value > 100)
				gainPW = 100;
			else
				gainPW = value;
			jni.LelSetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GAIN.getValue(), gainPW);
			return;
		}
		if (getMode() == EnumMode.MODE_M) {
			if (value < 0)
				gainM = 0;
			else if (value > 100)
				gainM = 100;
			else
				gainM = value;
			jni.LelSetParam(EnumMode.MODE_M.getValue(), ParamId.PARAM_GAIN.getValue(), gainM);
			return;
		}
		if (value < 0)
			gain = 0;
		else if (value > 50)
			gain = 50;
		else
			gain = value;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_GAIN.getValue(), gain);
	}

	public int getDr() {
		dr = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_DR.getValue());
		return dr;
	}

	public static void setDr(int value) {
		// Dynamic range is clamped to 0..100 before it is cached and sent.
		if (value < 0)
			dr = 0;
		else if (value > 100)
			dr = 100;
		else
			dr = value;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_DR.getValue(), dr);
	}

	public static void setLogMinMax(float min, float max) {
		jni.LelSetLogMinMax(min, max);
	}

	public static float getLogMax() {
		logMax = jni.LelGetLogMax();
		return logMax;
	}

	public static float getLogMin() {
		logMin = jni.LelGetLogMin();
		return logMin;
	}

	// From here the generic wrappers pass mode and id straight through; the EnumMode and ParamId
	// overloads call getValue, and the overloads without a mode fix it to MODE_B.
	public static void LelSetParam(int mode, int id, float value) {
		jni.LelSetParam(mode, id, value);
	}

	public static void SetParam(EnumMode mode, ParamId id, float value) {
		jni.LelSetParam(mode.getValue(), id.getValue(), value);
	}

	public static void SetParam(ParamId id, float value) {
		jni.LelSetParam(EnumMode.MODE_B.getValue(), id.getValue(), value);
	}

	public static void LelSetParamSP(int mode, int id, float value, int extra) {
		jni.LelSetParamSP(mode, id, value, extra);
	}

	public static void LelSetParamWithIndex(int mode, int id, float value, int index) {
		jni.LelSetParamWithIndex(mode, id, value, index);
	}

	// Routes through LelGetParamValue rather than LelGetParam; the difference lies in native code.
	public static float LelGetParamValue(int mode, int id) {
		return LelJNI.LelGetParamValue(mode, id);
	}

	public static float LelGetParam(int mode, int id) {
		return LelJNI.LelGetParam(mode, id);
	}

	public static float GetParam(EnumMode mode, ParamId id) {
		return LelJNI.LelGetParam(mode.getValue(), id.getValue());
	}

	public static float GetParam(ParamId id) {
		return LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), id.getValue());
	}

	public static float LelGetParamWithIndex(int mode, int id, int index) {
		return LelJNI.LelGetParamWithIndex(mode, id, index);
	}

	public static float[] LelGetParamArray(int mode, int id) {
		return jni.LelGetParamArray(mode, id);
	}

	public static float[] GetParamArray(EnumMode mode, ParamId id) {
		return jni.LelGetParamArray(mode.getValue(), id.getValue());
	}

	public static void LelSetStr(int id, String value, int index) {
		LelJNI.LelSetStr(id, value, index);
	}

	public static String[] LelGetStrArray(int id, int index) {
		return jni.LelGetStrArray(id, index);
	}

	public static boolean LelSetStrArray(int id, String[] values, int index) {
		return jni.LelSetStrArray(id, values, index);
	}

	public static void setLogGamma(float gamma) {
		jni.LelSetLogGamma(gamma);
	}

	public static float getLogGamma() {
		logGamma = jni.LelGetLogGamma();
		return logGamma;
	}

	public int getGrayMap() {
		grayMap = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_GRAY_MAP.getValue());
		return grayMap;
	}

	public static void setGrayMap(int value) {
		// Clamped against grayMapCount inclusive; that count is 0 until setProbe or
		// getGrayMapMaxValue fills it, so before then any positive value becomes 0.
		if (value < 0)
			grayMap = 0;
		else if (value > grayMapCount)
			grayMap = grayMapCount;
		else
			grayMap = value;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_GRAY_MAP.getValue(), grayMap);
	}

	public int getPersistence() {
		persistence = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_PERSISTENCE.getValue());
		return persistence;
	}

	public static void setPersistence(int value) {
		// Persistence is clamped to 0..4.
		if (value < 0)
			persistence = 0;
		else if (value > 4)
			persistence = 4;
		else
			persistence = value;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_PERSISTENCE.getValue(), persistence);
	}

	public int getGrayMapMaxValue() {
		// Refreshes the upper bound that setGrayMap clamps against.
		grayMapCount = jni.getGrayMapCount();
		return grayMapCount;
	}

	public static void loadProbeProperties_V() throws IOException {
		// Feature flags are loaded first, then probe properties by index: index 0 fills pitch and
		// index 2 fills r, which setProbe uses to choose linear or convex geometry.
		featureEnable = loadProbeFeatures();
		pitch = jni.LelGetPropertiesJNI(0);
		element = jni.LelGetElement();
		r = jni.LelGetPropertiesJNI(2);

		// Each option list follows the same pattern: fetch the native float array, copy it into a
		// boxed array of the same length, then read the current value into its cache.
		float[] freqB_arr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_FREQ.getValue());
		float[] freqThiArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_FREQ_THI.getValue());
		float[] freqC_arr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_FREQ.getValue());
		float[] freqPW_arr = LelGetParamArray(EnumMode.MODE_PW.getValue(), ParamId.PARAM_FREQ.getValue());
		allFreqB = new Float[freqB_arr.length];
		allFreqB_Harmonic = new Float[freqThiArr.length];
		allFreqC = new Float[freqC_arr.length];
		allFreqPW = new Float[freqPW_arr.length];
		for (int i = 0; i < freqB_arr.length; i++)
			allFreqB[i] = freqB_arr[i];
		for (int i = 0; i < freqThiArr.length; i++)
			allFreqB_Harmonic[i] = freqThiArr[i];
		for (int i = 0; i < freqC_arr.length; i++)
			allFreqC[i] = freqC_arr[i];
		for (int i = 0; i < freqPW_arr.length; i++)
			allFreqPW[i] = freqPW_arr[i];

		float[] scanLinesArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_SCAN_LINES.getValue());
		allScLineNumBmode = new Integer[scanLinesArr.length];
		for (int i = 0; i < scanLinesArr.length; i++)
			allScLineNumBmode[i] = (int) scanLinesArr[i];
		// The B mode scan-line cache is set to the element count, not to the PARAM_SCAN_LINES
		// value.
		scLineNumBmode = jni.LelGetElement();

		float[] cycleNumB_arr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());
		allCycleNumBmode = new Float[cycleNumB_arr.length];
		for (int i = 0; i < cycleNumB_arr.length; i++)
			allCycleNumBmode[i] = cycleNumB_arr[i];
		cycleNumBmode = LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());

		float[] cycleNumC_arr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());
		allCycleNumCmode = new Float[cycleNumC_arr.length];
		for (int i = 0; i < cycleNumC_arr.length; i++)
			allCycleNumCmode[i] = cycleNumC_arr[i];
		cycleNumCmode = LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());

		// Each property is truncated to an int before being stored in a float field, so 12.5 would
		// be kept as 12.0.
		txFs = (int) jni.LelGetPropertiesJNI(3);
		rxFs = (int) jni.LelGetPropertiesJNI(4);
		shiftRxFreq = (int) jni.LelGetPropertiesJNI(5);

		float[] colorAngleArr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_ANGLE.getValue());
		allColorAngle = new Float[colorAngleArr.length];
		for (int i = 0; i < colorAngleArr.length; i++)
			allColorAngle[i] = colorAngleArr[i];
		colorAngle = LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_ANGLE.getValue());

		float[] colorNoiseArr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_NOISE.getValue());
		allColorNoise = new Integer[colorNoiseArr.length];
		for (int i = 0; i < colorNoiseArr.length; i++)
			allColorNoise[i] = (int) colorNoiseArr[i];
		colorNoise = (int) LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_NOISE.getValue());

		float[] velocityArr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_VELOCITY_THRESHOLD.getValue());
		allVelocityThreshold = new Integer[velocityArr.length];
		for (int i = 0; i < velocityArr.length; i++)
			allVelocityThreshold[i] = (int) velocityArr[i];
		velocityThreshold = jni.LelGetVelocityThreshold();

		float[] varianceArr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_VARIANCE_THRESHOLD.getValue());
		allVarianceThreshold = new Integer[varianceArr.length];
		for (int i = 0; i < varianceArr.length; i++)
			allVarianceThreshold[i] = (int) varianceArr[i];
		varianceThreshold = jni.LelGetVarianceThreshold();

		float[] wallFilterArr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_WALL_FILTER.getValue());
		wallfilter = new Integer[wallFilterArr.length];
		for (int i = 0; i < wallFilterArr.length; i++)
			wallfilter[i] = (int) wallFilterArr[i];
		colorWallFilter = (int) LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_WALL_FILTER.getValue());

		float[] pwWallFilterArr = LelGetParamArray(EnumMode.MODE_PW.getValue(), ParamId.PARAM_WALL_FILTER.getValue());
		pw_wallfilter = new Integer[pwWallFilterArr.length];
		for (int i = 0; i < pwWallFilterArr.length; i++)
			pw_wallfilter[i] = (int) pwWallFilterArr[i];
		pwWallFilter = (int) LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_WALL_FILTER.getValue());

		float[] jpegQualityArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.SYS_JPEG_ENCODE_QUALITY.getValue());
		allJpegQuality = new Integer[jpegQualityArr.length];
		for (int i = 0; i < jpegQualityArr.length; i++)
			allJpegQuality[i] = (int) jpegQualityArr[i];
		jpegQuality = (int) LelGetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_JPEG_ENCODE_QUALITY.getValue());

		// The beamform choices are fixed here rather than read from native, and EnumMethod.None is
		// left out.
		allBeamform = new Integer[4];
		allBeamform[0] = EnumMethod.PlaneWave.getValue();
		allBeamform[1] = EnumMethod.Focus.getValue();
		allBeamform[2] = EnumMethod.RetroFocus.getValue();
		allBeamform[3] = EnumMethod.HarmonicFocus.getValue();
		beamform = (int) LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FOCUS_BMODE.getValue());

		float[] voltageArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_VOLTAGE.getValue());
		allVoltageLevel = new Integer[voltageArr.length];
		for (int i = 0; i < voltageArr.length; i++)
			allVoltageLevel[i] = (int) voltageArr[i];
		// One native read seeds the current, previous and B-mode voltage caches with the same
		// value, which setVoltageLevel and getVoltageLevel then compare and update.
		Integer voltage = (int) LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_VOLTAGE.getValue());
		voltageLevel = voltage;
		voltageLevel_pre = voltage;
		voltageLevelB = voltage;

		// Only the length of the enhancement array is kept, as the number of levels.
		enhanceLevelCount = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_ENHANCEMENT.getValue()).length;
		enhanceLevel = (int) LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_ENHANCEMENT.getValue());

		// updateAllDepthArr also refreshes the current depth.
		updateAllDepthArr();

		// PRF lists are loaded for C, PW and M through refreshParamList; PD reuses the C list.
		refreshParamList(EnumMode.MODE_C.getValue(), ParamId.PARAM_PRF.getValue());
		refreshParamList(EnumMode.MODE_PW.getValue(), ParamId.PARAM_PRF.getValue());
		refreshParamList(EnumMode.MODE_M.getValue(), ParamId.PARAM_PRF.getValue());
		colorPrf = LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_PRF.getValue());

		refreshAllFrameRateBmode();
		frameRateBmode = LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FRAME_RATE.getValue());

		float[] frameRateC_arr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_FRAME_RATE.getValue());
		allFrameRateCmode = new Float[frameRateC_arr.length];
		for (int i = 0; i < frameRateC_arr.length; i++)
			allFrameRateCmode[i] = frameRateC_arr[i];
		frameRateCmode = LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_FRAME_RATE.getValue());

		float[] compoundArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_COMPOUND_NUM.getValue());
		allCompoundNumBmode = new Integer[compoundArr.length];
		for (int i = 0; i < compoundArr.length; i++)
			allCompoundNumBmode[i] = (int) compoundArr[i];
		compoundNumBmode = (int) LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_COMPOUND_NUM.getValue());

		float[] sensitivityArr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_SENSITIVITY.getValue());
		allColorSensitivity = new Integer[sensitivityArr.length];
		for (int i = 0; i < sensitivityArr.length; i++)
			allColorSensitivity[i] = (int) sensitivityArr[i];
		colorSensitivity = (int) LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_COLOR_SENSITIVITY.getValue());

		float[] freezeTimerArr = LelGetParamArray(EnumMode.MODE_C.getValue(), ParamId.SYS_FREEZE_TIMER.getValue());
		allFreezeTimer = new Integer[freezeTimerArr.length];
		for (int i = 0; i < freezeTimerArr.length; i++)
			allFreezeTimer[i] = (int) freezeTimerArr[i];
		freezeTimer = (int) LelGetParam(EnumMode.MODE_C.getValue(), ParamId.SYS_FREEZE_TIMER.getValue());

		// The fan flag is reset to off whenever probe properties are reloaded.
		fanOn = false;

		float[] cycleNumPW_arr = LelGetParamArray(EnumMode.MODE_PW.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());
		allCycleNumPWmode = new Float[cycleNumPW_arr.length];
		for (int i = 0; i < cycleNumPW_arr.length; i++)
			allCycleNumPWmode[i] = cycleNumPW_arr[i];
		cycleNumPWmode = LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());

		float[] decimationArr = LelGetParamArray(EnumMode.MODE_PW.getValue(), ParamId.PARAM_DECIMATION.getValue());
		allDecimationPWmode = new Integer[decimationArr.length];
		for (int i = 0; i < decimationArr.length; i++)
			allDecimationPWmode[i] = (int) decimationArr[i];
		decimationPWmode = (int) LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_DECIMATION.getValue());

		float[] gateArr = LelGetParamArray(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GATE_NUM_PW.getValue());
		allGatePWmode = new Integer[gateArr.length];
		for (int i = 0; i < gateArr.length; i++)
			allGatePWmode[i] = (int) gateArr[i];
		gatePWmode = (int) LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GATE_NUM_PW.getValue());

		float[] ensembleArr = LelGetParamArray(EnumMode.MODE_PW.getValue(), ParamId.PARAM_ENSEMBLE_PW.getValue());
		allEnsemblePWmode = new Integer[ensembleArr.length];
		for (int i = 0; i < ensembleArr.length; i++)
			allEnsemblePWmode[i] = (int) ensembleArr[i];
		ensemblePWmode = (int) LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_ENSEMBLE_PW.getValue());

		// The needle, multi-focus, view-extension and ATGC lists are filled without reading a
		// current value into a cache.
		float[] needleAngleArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_NEEDLE_ANGLE.getValue());
		allNeedleAngle = new Float[needleAngleArr.length];
		for (int i = 0; i < needleAngleArr.length; i++)
			allNeedleAngle[i] = needleAngleArr[i];

		float[] needleGainArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_NEEDLE_GAIN.getValue());
		allNeedleGain = new Integer[needleGainArr.length];
		for (int i = 0; i < needleGainArr.length; i++)
			allNeedleGain[i] = (int) needleGainArr[i];

		float[] multiFocusArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_MULTI_FOCUS_POINT.getValue());
		allMultiFocusDepth = new Integer[multiFocusArr.length];
		for (int i = 0; i < multiFocusArr.length; i++)
			allMultiFocusDepth[i] = (int) multiFocusArr[i];

		float[] viewExtensionArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_VIEW_EXTENSION_ANGLE.getValue());
		allViewExtensionAngle = new Float[viewExtensionArr.length];
		for (int i = 0; i < viewExtensionArr.length; i++)
			allViewExtensionAngle[i] = viewExtensionArr[i];

		float[] atgcStartGainArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_ATGC_START_GAIN.getValue());
		allATgcStartGainArr = new Float[atgcStartGainArr.length];
		for (int i = 0; i < atgcStartGainArr.length; i++)
			allATgcStartGainArr[i] = atgcStartGainArr[i];

		float[] atgcSlopeArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_ATGC_SLOPE.getValue());
		allATgcSlopeArr = new Float[atgcSlopeArr.length];
		for (int i = 0; i < atgcSlopeArr.length; i++)
			allATgcSlopeArr[i] = atgcSlopeArr[i];
	}

	public static void refreshParamList(int modeValue, int paramId) {
		// B mode returns before any native call; for other modes the array is fetched, but ids
		// other than PARAM_PRF return without storing it.
		if (modeValue == EnumMode.MODE_B.getValue())
			return;

		float[] values = LelGetParamArray(modeValue, paramId);
		if (paramId != ParamId.PARAM_PRF.getValue())
			return;

		// C and PD both write allColorPrf_C, so refreshing either replaces the list the other
		// uses.
		if (modeValue == EnumMode.MODE_C.getValue() || modeValue == EnumMode.MODE_PD.getValue()) {
			allColorPrf_C = new Float[values.length];
			for (int i = 0; i < values.length; i++)
				allColorPrf_C[i] = values[i];
		} else if (modeValue == EnumMode.MODE_PW.getValue()) {
			allColorPrf_PW = new Float[values.length];
			for (int i = 0; i < values.length; i++)
				allColorPrf_PW[i] = values[i];
		} else if (modeValue == EnumMode.MODE_M.getValue()) {
			allColorPrf_M = new Float[values.length];
			for (int i = 0; i < values.length; i++)
				allColorPrf_M[i] = values[i];
		}
	}

	private void reverse(Float[] arr) {
		// Swaps ends toward the middle in place, so [1, 2, 3] becomes [3, 2, 1] with the middle
		// element untouched; a null element throws when unboxed.
		int end = arr.length - 1;
		for (int start = 0; start < end; start++, end--) {
			float temp = arr[end];
			arr[end] = arr[start];
			arr[start] = temp;
		}
	}

	public static void setProbe() throws IOException {
		// Sets the height to 512 before getImageWidthPx runs; the ROI below spans the full image
		// from the origin to width by height.
		imageHeight = 512;
		// The B mode decimation becomes baseCount, which getImageWidthPx and setDepth pass to
		// getDstWidthPx.
		baseCount = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_DECIMATION.getValue());
		// A radius of 0 selects linear geometry; otherwise theta is set to half the probe angle,
		// so a linear probe keeps whatever theta an earlier convex probe left, 0 initially.
		if (r == 0.0f) {
			cRawImageHeight = cLinearRawImageHeight;
		} else {
			cRawImageHeight = cConvexRawImageHeight;
			theta = LelJNI.LelGetParam(0, ParamId.SYS_PROBE_ANGLE.getValue()) / 2.0f;
		}
		cRawImagePixCount = cRawImageHeight * cRawImageWidth;
		imageWidth = getImageWidthPx();
		grayMapCount = jni.getGrayMapCount();
		roiXPx = 0;
		roiYPx = 0;
		roiX2Px = imageWidth;
		roiY2Px = imageHeight;
		// Starts the M-mode line near the centre: with 128 elements it is 128 / 2 - 1 = 63.
		scanlineMmode = element / 2 - 1;
	}

	public static void resetCProbe() {
		// Stores the C mode voltage as the previous voltage level.
		voltageLevel_pre = (int) LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_VOLTAGE.getValue());
	}

	// Copy the bundled assets into the working directory
	private void unpackAsset(String path) {
		String[] assets = null;
		try {
			// An IOException here leaves assets null, and the length check below dereferences it.
			assets = assetManager.list(path);
		} catch (IOException e) {
		}
		// AssetManager.list returns an empty array for a file path, so only folders with entries
		// are created and walked.
		if (assets.length >= 1) {
			if (!path.isEmpty()) {
				new File(workdir + "/" + path).mkdirs();
			}
			for (String asset : assets) {
				InputStream in = null;
				OutputStream out = null;
				try {
					String targetName;
					// Bundled databases are written under _2 names so they never overwrite working
					// copies directly; the constructor decides whether FEBE_2.db replaces FEBE.db.
					// The test is contains, so any asset name containing the text is renamed.
					if (asset.contains("FEBE.db")) {
						targetName = "FEBE_2.db";
					} else if (asset.contains("patientInfo.db")) {
						targetName = "patientInfo_2.db";
					} else {
						targetName = asset;
					}
					File        outFile;
					if (path.isEmpty()) {
						in = assetManager.open(asset);
						outFile = new File(workdir, targetName);
					} else {
						in = assetManager.open(path + "/" + asset);
						outFile = new File(workdir + "/" + path, targetName);
					}
					// An existing file with the target name is overwritten on each start.
					out = new FileOutputStream(outFile);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				} catch (IOException e) {
					// a folder cannot be opened as a file, so descend into it
					if (in == null && !asset.equals("images") && !asset.equals("sounds") && !asset.equals("webkit")) {
						// Recursion only happens when the open itself failed, leaving in null; the
						// images, sounds and webkit folders are never copied.
						if (path.isEmpty()) {
							unpackAsset(asset);
						} else {
							unpackAsset(path + "/" + asset);
						}
					}
				} finally {
					// The streams were already closed on success; closing them again has no
					// effect, and on failure this is what releases whichever stream was opened.
					closeQuietly(in);
					closeQuietly(out);
				}
			}
		}
	}

	private void setiofile() throws IOException {
		// When the file is absent it is created by writing this zero-filled buffer 800 times,
		// 638464 * 800 = 510771200 bytes; an existing file returns at once, and any write error is
		// dropped.
		byte[] buffer = new byte[638464];
		String fileName = CommonUtils.getLelStoragePath() + "/mycc_cine_2.jpg";
		File file = new File(fileName);
		if (file.exists()) {
			file.length();
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			for (int i = 0; i < 800; i++) {
				out.write(buffer);
				out.flush();
			}
			out.close();
		} catch (Exception e) {
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 16 KiB chunks until read returns -1; neither stream is closed here, so the
		// caller owns both.
		byte[] buffer = new byte[16384];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static void closeQuietly(Closeable c) {
		// Null is allowed and close errors are dropped, so this can run in finally blocks without
		// masking the original exception.
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	public Integer getBatteryLevel() {
		return batteryLevel;
	}

	public Integer getTemperature() {
		return temperature;
	}

	public static void setFanLowerTemperature(int temperature) {
		jni.LelSetFanLowerTemperature(temperature);
	}

	public static void setFanUpperTemperature(int temperature) {
		jni.LelSetFanUpperTemperature(temperature);
	}

	public int getCineBufferSize() {
		return jni.LelGetMaxCinebuffer();
	}

	public static float getOriginXPx() {
		return jni.getOriginXPx();
	}

	public static float getOriginYPx() {
		return jni.getOriginYPx();
	}

	public static float getRPx() {
		return jni.getRPx();
	}

	public static float getRatioPx() {
		return jni.getRatioPx();
	}

	public static float getTheta() {
		// Cached by setProbe for convex probes only; it is not read from native here.
		return theta;
	}

	public static void startScan() {
		// Starting is skipped if native already reports live scanning, which prevents a second
		// start.
		isLive = jni.LelIsModeLiveJNI();
		if (isLive)
			return;

		jni.LelStartJNI();
	}

	public static void stopScan() {
		// isLive is reread after stopping instead of being set to false, so it reflects what
		// native reports.
		jni.LelStopJNI();
		isLive = jni.LelIsModeLiveJNI();
	}

	public static void ConnectProbe(int connectType, byte connectFlag, boolean enable, int value1, int value2, int value3,
	                                String name, int value4, boolean option) {
		isLive = jni.LelIsModeLiveJNI();
		// Connecting is refused while scanning is live; the arguments are passed to native
		// unchanged.
		if (!isLive) {
			jni.LelConnectJNI(connectType, connectFlag, enable, value1, value2, value3, name, value4, option);
			if (LogLel.debug_in_release_vresion) {
				jni.showDebugLog(true);
			}
		}
	}

	public static void setThermalThrottle(String name, int level) {
		jni.LelSetThermalThrottle(name, level);
	}

	public static EnumMode getMode() {
		// The cached mode that most getters branch on. setMode changes only this field, while the
		// switchTo methods below change native mode without touching it, so callers must keep the
		// two in step.
		return mode;
	}

	public void setMode(EnumMode newMode) {
		mode = newMode;
	}

	public static float getFPS() {
		// Reads the measured frame rate for the cached mode.
		fps = LelJNI.LelGetParam(mode.getValue(), ParamId.PARAM_TRUE_FRAME_RATE.getValue());
		return fps;
	}

	public int checkBatteryCurrentLevel() {
		return jni.LelCheckBatteryCurrentLevel();
	}

	public int getGaugeSOH() {
		return jni.LelGetGaugeSOH();
	}

	public int checkCurrentTemperature() {
		return jni.LelCheckCurrentTemperature();
	}

	public static float[] LelUpdateLinearRoiLocation(float x, float y, float x2, float y2, float angleTan, int flag) {
		// Coordinates are rounded to whole pixels before native sees them, so 10.5 becomes 11.
		float roundX  = Math.round(x);
		float roundY  = Math.round(y);
		float roundX2 = Math.round(x2);
		float roundY2 = Math.round(y2);
		return jni.LelUpdateLinearRoiLocation(roundX, roundY, roundX2, roundY2, angleTan, flag);
	}

	public static void setLinearRoiData(float x, float y, float x2, float y2, float angleTan) {
		// The rounded ROI is cached here as well as sent, keeping Java and native corner values
		// the same.
		roiXPx = Math.round(x);
		roiYPx = Math.round(y);
		roiX2Px = Math.round(x2);
		roiY2Px = Math.round(y2);
		roiAngleTan = angleTan;
		jni.LelSetLinearRoiData(roiXPx, roiYPx, roiX2Px, roiY2Px, roiAngleTan);
	}

	public static float[] LelUpdateConvexRoiLocation(float startR, float endR, float startTheta, float endTheta, int flag) {
		// The radii are rounded to whole pixels while the angles are passed as given.
		return jni.LelUpdateConvexRoiLocation(Math.round(startR), Math.round(endR), startTheta, endTheta, flag);
	}

	public static void setConvexRoiData(float startR, float endR, float startTheta, float endTheta) {
		roiStartRPx = Math.round(startR);
		roiEndRPx = Math.round(endR);
		roiStartTheta = startTheta;
		roiEndTheta = endTheta;
		jni.LelSetConvexRoiData(roiStartRPx, roiEndRPx, roiStartTheta, roiEndTheta);
	}

	public int mapTempDegreeToReg(int degree) {
		// Shifts Celsius to Kelvin, then scales by 65536 / 503.975 and rounds: 25 degrees gives
		// 298.15 * 65536 / 503.975, about 38770.9, returned as 38771.
		return (int) Math.round((degree + 273.15) * 65536.0 / 503.975);
	}

	public static void switchToDefaultMode() {
		// Changes only the cached mode; native is not told.
		mode = EnumMode.MODE_B;
	}

	public int getThrottleHalfTemperature() {
		return throttleHalfTemperature;
	}

	public static void setThrottleHalfTemperature(int temperature) {
		throttleHalfTemperature = temperature;
	}

	public int getFpgaRev() {
		return fpgaRev;
	}

	public Float[] getAllFrameRateBmode() {
		return allFrameRateBmode;
	}

	public static void refreshAllFrameRateBmode() {
		float[] frameRateArr = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.PARAM_FRAME_RATE.getValue());
		allFrameRateBmode = new Float[frameRateArr.length];
		for (int i = 0; i < frameRateArr.length; i++)
			allFrameRateBmode[i] = frameRateArr[i];
	}

	public static float getFrameRateBmode() {
		frameRateBmode = LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FRAME_RATE.getValue());
		return frameRateBmode;
	}

	public static void setFrameRateBmode(float value) {
		frameRateBmode = value;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FRAME_RATE.getValue(), value);
	}

	public Float[] getAllFrameRateCmode() {
		return allFrameRateCmode;
	}

	public static float getFrameRateCmode() {
		frameRateCmode = LelJNI.LelGetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_FRAME_RATE.getValue());
		return frameRateCmode;
	}

	public static void setFrameRateCmode(float value) {
		frameRateCmode = value;
		jni.LelSetParam(EnumMode.MODE_C.getValue(), ParamId.PARAM_FRAME_RATE.getValue(), value);
	}

	public Integer[] getAllCompoundNumBmode() {
		return allCompoundNumBmode;
	}

	public int getCompoundNumBmode() {
		// Refreshes the cached compound number from native.
		compoundNumBmode = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_COMPOUND_NUM.getValue());
		return compoundNumBmode;
	}

	public static void setCompoundNumBmode(int value) {
		compoundNumBmode = value;
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_COMPOUND_NUM.getValue(), value);
	}

	public static void setDepth(Float value) {
		if (depth == value)
			return;

		// After a depth change the decimation is read again and the image width recomputed,
		// because getDstWidthPx depends on baseCount.
		jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_DEPTH.getValue(), value);
		baseCount = (int) LelJNI.LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_DECIMATION.getValue());
		imageWidth = jni.getDstWidthPx(baseCount);
		depth = value;
	}

	public static void setFreq(int modeValue, Float value) {
		jni.LelSetParam(modeValue, ParamId.PARAM_FREQ.getValue(), value);
		// In B mode the cached beamform picks the cache, so it must be non-null; plane-wave
		// frequency is stored in both freqB and freqB_PlaneWave.
		if (modeValue == EnumMode.MODE_B.getValue()) {
			if (beamform.intValue() == EnumMethod.HarmonicFocus.getValue())
				freqB_Harmonic = value;
			else
				freqB = value;
			if (beamform.intValue() == EnumMethod.PlaneWave.getValue())
				freqB_PlaneWave = value;
		} else if (modeValue == EnumMode.MODE_C.getValue()) {
			freqC = value;
		} else if (modeValue == EnumMode.MODE_PW.getValue()) {
			freqPW = value;
		}
	}

	public static Float getCycleNumPWmode() {
		cycleNumPWmode = LelJNI.LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_CYCLE_NUM.getValue());
		return cycleNumPWmode;
	}

	public static void setCycleNumPWmode(Float value) {
		cycleNumPWmode = value;
		jni.LelSetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_CYCLE_NUM.getValue(), value);
	}

	public Float[] getAllCycleNumPWmode() {
		return allCycleNumPWmode;
	}

	public Integer[] getAllDecimationPWmode() {
		return allDecimationPWmode;
	}

	public int getDecimationPWmode() {
		decimationPWmode = (int) LelJNI.LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_DECIMATION.getValue());
		return decimationPWmode;
	}

	public static void setDecimationPWmode(int value) {
		decimationPWmode = value;
		jni.LelSetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_DECIMATION.getValue(), value);
	}

	public Integer[] getAllGatePWmode() {
		return allGatePWmode;
	}

	public int getGatePWmode() {
		gatePWmode = (int) LelJNI.LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GATE_NUM_PW.getValue());
		return gatePWmode;
	}

	public static void setGatePWmode(int value) {
		gatePWmode = value;
		jni.LelSetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GATE_NUM_PW.getValue(), value);
	}

	public Integer[] getAllEnsemblePWmode() {
		return allEnsemblePWmode;
	}

	public int getEnsemblePWmode() {
		ensemblePWmode = (int) LelJNI.LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_ENSEMBLE_PW.getValue());
		return ensemblePWmode;
	}

	public static void setEnsemblePWmode(int value) {
		ensemblePWmode = value;
		jni.LelSetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_ENSEMBLE_PW.getValue(), value);
	}

	public Integer[] getAllBaselinePWmode() {
		// Converts the native int array to a boxed array of the same length for list adapters.
		int[] baselines = jni.LelGetAllBaselinePWmode(200);
		Integer[] result = new Integer[baselines.length];
		for (int i = 0; i < baselines.length; i++)
			result[i] = baselines[i];
		return result;
	}

	public int getBaselinePWmode() {
		baselinePW = jni.LelGetBaselinePWmode();
		return baselinePW;
	}

	public int getAutoBaselinePWmode() {
		return jni.LelGetAutoBaselinePWmode();
	}

	public boolean getDmmReversePWmode() {
		return jni.LelGetDmmReversePWmode();
	}

	public static void setBaselinePWmode(int value) {
		baselinePW = value;
		jni.LelSetBaselinePWmode(value);
	}

	public static float getScanLinePWmode() {
		// Returns the ratio native holds and caches element * ratio as the PW scan line.
		float ratio = jni.LelGetScanlinePWmode();
		scanLinePWmode = (int) (element * ratio);
		return ratio;
	}

	public static void setScanLinePWmode(float ratio) {
		// The ratio is clamped to 0..1 before use; native receives the ratio while the cache
		// stores (element - 1) * ratio, so 0.5 with 128 elements caches 63.
		if (ratio < 0.0f)
			ratio = 0.0f;
		if (ratio > 1.0f)
			ratio = 1.0f;
		scanLinePWmode = (int) ((element - 1) * ratio);
		jni.LelSetScanlinePWmode(ratio);
	}

	public static void setPWReverse(boolean reverse) {
		reversePW = reverse;
		jni.LelSetPWReverse(reverse);
	}

	public boolean getPWReverse() {
		reversePW = jni.LelGetPWReverse();
		return reversePW;
	}

	public static void setBMirror2(boolean mirror) {
		jni.LelSetBMirror2(mirror);
	}

	public boolean getBMirror2() {
		return jni.LelGetBMirror2();
	}

	public static void setPWGateAngle(int angle) {
		jni.LelSetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GATE_ANGLE_PW.getValue(), angle);
	}

	public int getPWGateAngle() {
		return (int) LelJNI.LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_GATE_ANGLE_PW.getValue());
	}

	public Integer[] getPWAllWallFilter() {
		return pw_wallfilter;
	}

	public static void setPWWallFilter(int value) {
		LelSetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_WALL_FILTER.getValue(), value);
		pwWallFilter = value;
	}

	public int getPWWallFilter() {
		pwWallFilter = (int) LelGetParam(EnumMode.MODE_PW.getValue(), ParamId.PARAM_WALL_FILTER.getValue());
		return pwWallFilter;
	}

	public static void setThrottleHalfTemperature(int mode, int id, float value) {
		LelSetParam(mode, id, value);
	}

	public static float getThrottleHalfTemperature(int mode, int id) {
		return LelGetParam(mode, id);
	}

	// Thirty-two feature flags filled by loadProbeFeatures; the native array must have at most 32
	// entries, and entries past its length keep earlier values.
	public static boolean[] featureEnable = new boolean[32];
	// Feature Type
	public int getFeatureType() {
		// Returns the native feature type without caching it.
		int featureType = jni.LelGetFeatureType();
		return featureType;
	}

	public boolean getDICOMFeatureType(String keyTag) {
		boolean featureType = jni.LelGetDICOMFeatureType(keyTag);
		return featureType;
	}

	public static void setDepthPWmode(float depth) {
		depthPercentagePWmode = depth;
		jni.LelSetDepthPWmode(depth);
	}

	// Running count of DICOM files counted by LelSetDICOM; resetDICOM zeroes it along with its two
	// stored preferences.
	private static int     SendDICOMServerFileCount = 0;

	public static void resetDICOM(String serverType) {
		// Native is reset first, then the Java count and the stored total and path are cleared so
		// they agree.
		jni.LelResetDICOM(serverType);
		SendDICOMServerFileCount = 0;
		PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_total_num");
		PrefrenceData.getInstance().cleanDICOMExportFeature("dicom_export_file_path");
	}

	public int resetDICOMSCU(String applicationEntityTitle, int port, String ipAddress, String connectServerName) {
		return jni.LelResetDICOMSCU(applicationEntityTitle, port, ipAddress, connectServerName);
	}

	public int sendECHORequest() {
		return jni.LelSendECHORequest();
	}

	public int sendSTORERequest(String dicomPath) {
		return jni.LelSendSTORERequest(dicomPath);
	}

	public int sendFINDRequest(String[] params) {
		return jni.LelSendFINDRequest(params);
	}

	public int getWorkListTotalPatientNum() {
		return jni.LelGetWorkListTotalPatientNum();
	}

	public String getWorkList(int max_record_size, int start_offset) {
		return jni.LelGetWorkList(max_record_size, start_offset);
	}

	public String getDicomSCULastError() {
		return jni.LelGetDicomSCULastError();
	}

	public static void closeDICOMSCU() {
		jni.LelCloseDICOMSCU();
	}

	public static void setGainCtrl(boolean on) {
		jni.LelSetGainCtrl(on);
		// The flag is cached as 1 or 0 after native receives it.
		gainCtrl = on == true ? 1 : 0;
	}

	public static void setByPwr(boolean on) {
		jni.LelSetByPwr(on);
		ByPwr = on == true ? 1 : 0;
	}

	public int getSampleNum() {
		sampleNum = jni.LelGetSampleNum();
		return sampleNum;
	}


	public static float getDepthPercentagePWmode() {
		depthPercentagePWmode = jni.LelGetDepthPercentagePWmode();
		return depthPercentagePWmode;
	}

	public static void switchToBMode() {
		jni.LelSwitchToBModeJNI();
	}

	public static void switchToMMode() {
		jni.LelSwitchToMModeJNI();
	}

	public static void switchToCMode() {
		jni.LelSwitchToCModeJNI();
	}

	public static void switchToPwMode(boolean isPWgoing) {
		jni.LelSwitchToPwModeJNI(isPWgoing);
	}

	public static void switchToPdMode() {
		jni.LelSwitchToPdModeJNI();
	}

	public static void LelCloseFileIO() {
		jni.LelCloseFileIO();
	}

	public static void LelTerminationJNI() {
		jni.LelTerminationJNI();
	}

	public static void LelResetCinebuffer() {
		jni.LelResetCinebuffer();
	}

	public static int LelGetMode() {
		return jni.LelGetMode();
	}

	public static void LelSetEnhancementType(int type) {
		jni.LelSetEnhancementType(type);
	}

	public static int getDstWidthPx(int decimation) {
		return jni.getDstWidthPx(decimation);
	}

	public static void forceGetDstWidthPx() {
		imageWidth = jni.getDstWidthPx(baseCount);
	}

	public static int LelGetCineWidth(int index) {
		return jni.LelGetCineWidth(index);
	}

	public int LelGetDisplayBufferWidthWithZoomJNI() {
		return jni.LelGetDisplayBufferWidthWithZoomJNI();
	}

	public String LelGetMotionSensorData(int index) {
		return jni.LelGetMotionSensorData(index);
	}

	public int LelGetDisplayBufferHeightWithZoomJNI() {
		return jni.LelGetDisplayBufferHeightWithZoomJNI();
	}

	public static void LelGetDisplayBufferWithZoomJNI(Bitmap bitmap) {
		jni.LelGetDisplayBufferWithZoomJNI(bitmap);
	}

	public byte[] LelGetRawImageB() {
		return jni.LelGetRawImageB();
	}
	// pw

	public int LelGetPWBufferMax() {
		// PW buffer pass-throughs; LelGetPWEnvImage below uses the current buffer maximum as the
		// end of its range.
		return jni.LelGetPWBufferMax();
	}

	public int LelGetMBufferMax() {
		return jni.LelGetMBufferMax();
	}

	public int LelGetPWbufferImage(Bitmap bitmap) {
		return jni.LelGetPWbufferImage(bitmap);
	}

	public float[] LelGetPWMeasureValuesRealTime() {
		return jni.LelGetPWMeasureValuesRealTime();
	}

	public float[] LelGetPWMeasureVolumeValues(float cursorValue) {
		return jni.LelGetPWMeasureVolumeValues(cursorValue);
	}

	public int LelgetPWbufferSize() {
		return jni.getPWbufferSize();
	}

	public static void LelopenPWRealTimeEnvelopeLine(boolean autoEnvelview) {
		autoEnvelopPW = autoEnvelview;
		jni.openPWRealTimeEnvelopeLine(autoEnvelopPW, true);
	}

	public boolean LelGetPWEnvImage(Bitmap bitmap, int cureesVal, boolean enhance) {
		int curEndIndex   = jni.LelGetPWBufferMax();
		// The envelope image always covers index 0 up to the buffer maximum read just before.
		return jni.LelGetPWEnvImage(cureesVal, 0, curEndIndex, bitmap, enhance);
	}

	public static float LelGetPWMaxSpeed() {
		return jni.LelGetPWMaxSpeed();
	}

	public int LelGetPWFPS() {
		return jni.LelGetPWFPS();
	}

	public static void LelGetCinebufferImage(int cureesVal, Bitmap bitmap, boolean enhance) {
		jni.LelGetCinebufferImage(cureesVal, bitmap, enhance);
	}

	public static float LelGetSystemInfo(int index) {
		return jni.LelGetSystemInfo(index);
	}

	public static void setDoCmodeFocus(boolean bFix) {
		jni.LelSetDoCmodeFocus(bFix);
	}

	public boolean IsScanLine256_first_on() {
		return mbScanLine256_first_on;
	}

	public static void setLabTest(boolean enable) {
		jni.LelSetLabTest(enable);
	}

	public boolean getLabTest() {
		return jni.LelGetLabTest();
	}

	public static void setLabStart(boolean enable) {
		jni.LelSetLabStart(enable);
	}

	public boolean getLabStart() {
		return jni.LelGetLabStart();
	}

	public String getLabData() {
		return LelJNI.LelGetLabData();
	}

	public boolean LelSetLicense() {
		return jni.LelSetLicense();
	}

	// disable FPGA
	public boolean getDoNotFPGAUpgrade() {
		return jni.LelGetDoNotFPGAUpgrade();
	}

	// TableLoad initial
	public static void ResetTableLoad() {
		jni.LelResetTableLoad();
	}

	public boolean LelResetProbeFPGA() {
		return jni.LelResetProbeFPGA();
	}

	public boolean ResetCC3200(String fileName) {
		return jni.ResetCC3200(fileName);
	}

	public static void setDoNotFPGAUpgrade(boolean disableFPGAUpgrade) {
		jni.LelSetDoNotFPGAUpgrade(disableFPGAUpgrade);
	}

	public static int LelGetWiFiChannel() {
		return jni.LelGetWiFiChannel();
	}

	public boolean LelSetWiFiChannel(int wifiChannel) {
		return jni.LelSetWiFiChannel(wifiChannel);
	}


	// DICOM

	public int LelSetDICOM(Bitmap bitmap, String[] values, int deleteFile, int caseIndex, String serverType, int imgSavingType) {
		// Native writes the DICOM output first; the count below is then updated.
		int num = jni.LelSetDICOM(bitmap, values, deleteFile, caseIndex, serverType, imgSavingType);

		// The condition reduces to deleteFile == 0 with caseIndex of 1 or more, so case 0 or a
		// nonzero deleteFile leaves the count unchanged.
		if (caseIndex == 1 && deleteFile == 0 || (caseIndex > 1 && deleteFile == 0)) {
			SendDICOMServerFileCount++;
			// The count is saved as a decimal string, and the server type is saved as the export
			// path.
			PrefrenceData.getInstance().saveDICOMExportFeature(Integer.toString(SendDICOMServerFileCount), "dicom_export_file_total_num");
			PrefrenceData.getInstance().saveDICOMExportFeature(serverType, "dicom_export_file_path");
		}
		return num;
	}

	public String LelGetOutputDICOMTagInfo(String fileName) {
		return jni.LelGetOutputDICOMTagInfo(fileName);
	}

	public String LelGetDicomPixelSpacing(float depth, int caseIndex, int imgX, int imgY, int imgSavingType) {
		return jni.LelGetDicomPixelSpacing(depth, caseIndex, imgX, imgY, imgSavingType);
	}

	public String LelGetProbeUniqueID() {
		return jni.LelGetProbeUniqueID();
	}

	// FPGA firmware upgrade
	public int LelFpgaSpiTrigger() {
		return jni.LelFpgaSpiTrigger();
	}

	public int LelFpgaSpiProgress() {
		return jni.LelFpgaSpiProgress();
	}

	public int LelFpgaSpiCurrentFPGARev() {
		return jni.LelFpgaSpiCurrentFPGARev();
	}

	public int LelFpgaSpiUpdateFPGARev() {
		return jni.LelFpgaSpiUpdateFPGARev();
	}

	public boolean LelFpgaSpiCheckGoldenLoaded() {
		return jni.LelFpgaSpiCheckGoldenLoaded();
	}

	public int LelGetWiFiFWUpgradeResult() {
		return jni.LelGetWiFiFWUpgradeResult();
	}

	public static boolean[] loadProbeFeatures() {
		// Mode -1 is used for this system-wide array; any entry above 0 enables the matching flag.
		float[] featureTypeArr = LelGetParamArray(-1, ParamId.SYS_FEATURE_TYPE_ARRAY.getValue());
		for (int i = 0; i < featureTypeArr.length; ++i)
			featureEnable[i] = featureTypeArr[i] > 0 ? true : false;

		return featureEnable;
	}

	public static void removeListeners() {
		// Runs once per initialization: the flag blocks repeats until setSystemListener is called
		// again with a listener.
		if (!isJniReleased) {
			isJniReleased = true;

			// Passing null unregisters all three listeners; with a null system listener
			// setSystemListener does not re-initialize native.
			setScanListener(null);
			setInfoListener(null);
			setSystemListener(null);

			systemListener = null;

			// The exit timer is cancelled only when a JNI instance exists; native resources are
			// left running.
			if (jni != null) {
				if (mAppHandler != null) {
					mAppHandler.removeCallbacks(runnableExitAll);
					mAppHandler = null;
				}
			}
		}
	}

	public static void LelReleaseJniRes() {
		// Same once-only listener teardown as removeListeners, plus closing native file IO and
		// terminating native.
		if (!isJniReleased) {
			isJniReleased = true;

			setScanListener(null);
			setInfoListener(null);
			setSystemListener(null);

			systemListener = null;
			if (jni != null) {
				jni.LelCloseFileIO();
				jni.LelTerminationJNI();

				if (mAppHandler != null) {
					mAppHandler.removeCallbacks(runnableExitAll);
					mAppHandler = null;
				}
			}
		}
	}

	public static void terminateAll() {
		// Unlike LelReleaseJniRes this ignores isJniReleased, so it can terminate native again
		// after a release.
		if (jni == null)
			return;

		jni.LelCloseFileIO();
		jni.LelTerminationJNI();
	}

	// register accessor

	public int getByte(int address) {
		// Register access sizes are 1, 2 or 4 bytes, passed as the second argument.
		return jni.GetRegData(address, 0x01);
	}

	public int getWord(int address) {
		return jni.GetRegData(address, 0x02);
	}

	public long getDw(int address) {
		return jni.GetRegData(address, 0x04);
	}

	public boolean setByte(int address, int value) {
		return jni.SetRegData(address, 0x01, value);
	}

	public boolean setWord(int address, int value) {
		return jni.SetRegData(address, 0x02, value);
	}

	public boolean setDw(int address, int value) {
		return jni.SetRegData(address, 0x04, value);
	}

	public static void setSSID(String strSsid) {
		ssid =  strSsid;
	}
	// FEBE db access

	public static int getProbeType() {
		// Returns 0 when there is no JNI instance or native reports no kernel, instead of failing.
		if (checkKernelIsNull()) {
			return 0;
		}
		return jni.LelGetProbeTypeJNI(false);
	}

	public static int getRealProbeType() {
		// Same guard, with true passed to native instead of false.
		if (checkKernelIsNull()) {
			return 0;
		}
		return jni.LelGetProbeTypeJNI(true);
	}

	public static boolean checkKernelIsNull() {
		// Short-circuits so LelCheckKernelIsNull is only called on an existing instance.
		return jni == null || jni.LelCheckKernelIsNull();
	}

	// Insert a preset into db, input parameter SetInfo structure
	public int insertPresetInfoIntoDB(SetInfo setinfo) {
		String[] curr_options  = null;
		int[]    new_attach    = null;

		// Native inserts the preset first; the preset list is rebuilt only when it returns a
		// positive value.
		int ret = jni.LelSQLInsertPreset(setinfo.settingId,
		                                 setinfo.Name_title, setinfo.Name_icon_file);
		Log.i("QQ,04", "" + ret);

		if (ret > 0) {

			Log.i("QQ,03", "run");
			// get option file
			if ((int) LelJNI.LelGetParam(0, ParamId.SYS_IS_DUAL_PROBE.getValue()) >= 1) {
				// For a dual probe both option lists are concatenated and tagged 0 for the first
				// list and 1 for the second, so 3 and 2 options give attach [0, 0, 0, 1, 1].
				String[] optionsPA     = jni.LelGetPresetOptions(0);
				String[] optionsL      = jni.LelGetPresetOptions(1);
				int      totalIndexes  = optionsPA.length + optionsL.length;

				// Declare result array, copy both arrays into this
				curr_options = new String[totalIndexes];

				// Create your integer array
				new_attach = new int[totalIndexes];

				// Copy the first array into the first part
				System.arraycopy(optionsPA, 0, curr_options, 0, optionsPA.length);
				Arrays.fill(new_attach, 0, optionsPA.length, 0);

				// Copy the second array into the second part
				System.arraycopy(optionsL, 0, curr_options, optionsPA.length, optionsL.length);
				Arrays.fill(new_attach, optionsPA.length, totalIndexes, 1);
			} else {
				curr_options = jni.LelGetPresetOptions(0);
				new_attach = new int[curr_options.length];
				Arrays.fill(new_attach, 0);
			}

			// Reuses the existing PreSettings, so Init_preSetOptions must have created it before
			// this runs.
			preSetOptions.Init(
					jni.LelGetProbeTypeJNI(true),
					curr_options, prefs, new_attach);            // reload preset
		}

		return ret;
	}

	// delete a preset from FEBE db input parameter partID
	public boolean deletePresetFromDB(int partID) {
		String[] curr_options  = null;
		int[]    new_attach    = null;

		// A failed delete leaves the preset list as it was.
		boolean ret = jni.LelSQLDeletePreset(partID);

		if (ret == true) {
			if ((int) LelJNI.LelGetParam(0, ParamId.SYS_IS_DUAL_PROBE.getValue()) >= 1) {
				String[] optionsPA     = jni.LelGetPresetOptions(0);
				String[] optionsL      = jni.LelGetPresetOptions(1);
				int      totalIndexes  = optionsPA.length + optionsL.length;

				// Declare result array, copy both arrays into this
				curr_options = new String[totalIndexes];

				// Create your integer array
				new_attach = new int[totalIndexes];

				// Copy the first array into the first part
				System.arraycopy(optionsPA, 0, curr_options, 0, optionsPA.length);
				Arrays.fill(new_attach, 0, optionsPA.length, 0);

				// Copy the second array into the second part
				System.arraycopy(optionsL, 0, curr_options, optionsPA.length, optionsL.length);
				Arrays.fill(new_attach, optionsPA.length, totalIndexes, 1);
			} else {
				// get option file
				curr_options = jni.LelGetPresetOptions(0);
				new_attach = new int[curr_options.length];
				Arrays.fill(new_attach, 0);
			}
			// Reloads the existing PreSettings after a delete; it is not created here.
			preSetOptions.Init(
					jni.LelGetProbeTypeJNI(true),
					curr_options, prefs, new_attach);
		}
		return ret;
	}

	// Inner access method to create PreSettings instance if not exist.
	private void Init_preSetOptions() {
		// Built only on first use; Exit_preSetOptions clears it so the next access rebuilds from
		// native.
		if (preSetOptions == null) {
			int      probeType     = jni.LelGetProbeTypeJNI(true);
			String[] curr_options  = null;
			int[]    new_attach    = null;
			// Same dual-probe concatenation and attach tagging as insertPresetInfoIntoDB.
			if ((int) LelJNI.LelGetParam(0, ParamId.SYS_IS_DUAL_PROBE.getValue()) >= 1) {
				String[] optionsPA     = jni.LelGetPresetOptions(0);
				String[] optionsL      = jni.LelGetPresetOptions(1);
				int      totalIndexes  = optionsPA.length + optionsL.length;

				// Declare result array, copy both arrays into this
				curr_options = new String[totalIndexes];

				// Create your integer array
				new_attach = new int[totalIndexes];

				// Copy the first array into the first part
				System.arraycopy(optionsPA, 0, curr_options, 0, optionsPA.length);
				Arrays.fill(new_attach, 0, optionsPA.length, 0);

				// Copy the second array into the second part
				System.arraycopy(optionsL, 0, curr_options, optionsPA.length, optionsL.length);
				Arrays.fill(new_attach, optionsPA.length, totalIndexes, 1);
			} else {
				// get option file
				curr_options = jni.LelGetPresetOptions(0);
				new_attach = new int[curr_options.length];
				Arrays.fill(new_attach, 0);
			}

			preSetOptions = new PreSettings();
			preSetOptions.Init(probeType, curr_options, prefs, new_attach);
		}
	}

	// Inner release method to reset PreSettings instance.
	public void Exit_preSetOptions() {
		// Dropping the reference forces the next preset call to rebuild the list from native.
		preSetOptions = null;
	}

	// Obtain a new setting id of the frequently using probe for the new preset.
	public int getNewSettingId() {
		// Makes sure presets are loaded, then returns the native SYS_MAX_CUSTOM_PRESET_ID value.
		Init_preSetOptions();
		return LelJNI.LelGetParamInt(EnumMode.MODE_B.getValue(), ParamId.SYS_MAX_CUSTOM_PRESET_ID.getValue());
	}

	// Obtain current preset item count.
	public int getPresetCount() {
		Init_preSetOptions();
		// Each preset accessor builds the list first, so these are safe to call before any other
		// preset method.
		return preSetOptions.getInfoCount();
	}

	// Ret content of selected preset item
	public SetInfo getPresetInfo(int idx) {
		Init_preSetOptions();
		return preSetOptions.getSetInfo(idx);
	}

	/*
	 *  apply Bradatra default setting for the more frequently used probe
	 *
	 *  @param isLongPressDefaultPresetStatus true  ; apply the long press default preset id
	 *                                        false ; apply the probe default setting/part id
	 *  @return default partID,title,settingID
	 */
	public String applyLelDefaultSetting(boolean isLongPressDefaultPresetStatus) {
		int partID;
		int settingID;
		// Both probe-type queries run for their effect on native; the values are not stored.
		jni.LelGetProbeTypeJNI(false);
		jni.LelGetProbeTypeJNI(true);

		String title = "";
		// Without the long-press flag the probe defaults from native are used directly; with it,
		// getDefaultID may replace each with the user's stored choice.
		if (!isLongPressDefaultPresetStatus) {
			//is not long press will do, default partID and setID settings
			partID = LelJNI.LelGetParamInt(EnumMode.MODE_B.getValue(), ParamId.SYS_PROBE_DEFAULT_PRESET_ID.getValue());
			settingID = LelJNI.LelGetParamInt(EnumMode.MODE_B.getValue(), ParamId.SYS_PROBE_DEFAULT_SETTING_ID.getValue());
		} else {
			//The long press of the user settings id
			settingID = LelJNI.LelGetParamInt(EnumMode.MODE_B.getValue(), ParamId.SYS_PROBE_DEFAULT_SETTING_ID.getValue());  //setting_default_id
			//get default id
			settingID = getDefaultID(settingID, SETTING_ID);   //setting_default_id

			partID = LelJNI.LelGetParamInt(EnumMode.MODE_B.getValue(), ParamId.SYS_PROBE_DEFAULT_PRESET_ID.getValue()); //part_default_id
			//get default id
			partID = getDefaultID(partID, PRESET_ID);   //part_default_id
		}
		// The chosen setting id is applied before the title lookup.
		setProbeByPresetID(settingID, isLongPressDefaultPresetStatus);
		final int count = getPresetCount();
		// The last preset matching both ids supplies the title; with no match the title stays
		// empty.
		for (int idx = 0; idx < count; idx++) {
			if (getPresetInfo(idx).settingId == settingID) {
				if (getPresetInfo(idx).partId == partID) {
					title = getPresetInfo(idx).Name_title;
				}
			}
		}
		Log.d("LesonoDEBUG", "prefs_03");

		Log.d(LelJNI.DEBUG_TAG + " applyLelDefaultSetting", "settingId:" + settingID + ", presetId:" + partID + ", title:" + title);
		// Result format is partID,title,settingID, so part 3, title X and setting 7 give "3,X,7".
		return partID + "," + title + "," + settingID;
	}

	// Read the long press default "partID_settingID" and pick the part selected by presetType
	private int getDefaultID(int paramId , int presetType) {
		String partID_settingID;
		// Starts from the id native gave, so a missing or malformed preference returns it
		// unchanged.
		int defaultId = paramId;

		Log.d("LesonoDEBUG", "defaultPresetStatus == 1");
		// The preference key ends with the composite probe id, so each probe keeps its own stored
		// "partID_settingID" string.
		partID_settingID = activityPrefs.getString("LongPressDefaultPreset_" + getCompositeProbeId(), "-1");
		Log.d("LesonoDEBUG", "LongPressDefaultPreset_" + getCompositeProbeId());
		if (partID_settingID.equals("-1")) {
			Log.d("LesonoDEBUG", "partID_settingID == -1");
		} else {
			final String[] defaultPreset = partID_settingID.split("_");
			if (defaultPreset.length == 2) {
				Log.d("LesonoDEBUG", "defaultPreset.length == 2");
				//Check if the default id getPartID,getSettingID  exists
				if (getPresetIsExist(Integer.parseInt(defaultPreset[presetType]), presetType)) {
					Log.d("LesonoDEBUG", "getPresetIsExist:" + defaultPreset[presetType]);
					// The stored id is used only when the preset list contains it; otherwise
					// mappingDefaultID may translate it, falling back to the native id.
					defaultId = Integer.parseInt(defaultPreset[presetType]);
				} else {
					Log.d("LesonoDEBUG", "getPresetIsExist NOT:" + defaultPreset[presetType]);
					defaultId = mappingDefaultID(defaultId , Integer.parseInt(defaultPreset[presetType]));
				}
			} else {
				Log.d("LesonoDEBUG", "defaultPreset.length != 2");
			}
		}
		Log.d("LesonoDEBUG", "getDefaultID = " + defaultId);
		return defaultId;
	}

	/*
	 *  Get a unique probe id
	 *
	 *  @return probe id in hexadecimal
	 */
	private String getRealProbeTypeHex(int id) {
		// Upper-case hex without a prefix, so 0x149 becomes "149" and 255 becomes "FF".
		String probeTypeHex = Integer.toHexString(id).toUpperCase();
		return probeTypeHex;
	}

	/*
	 *  Get a unique probe id
	 *
	 *  @return probe id
	 */
	public String getCompositeProbeId() {
		if (checkKernelIsNull()) {
			// Without a kernel the id falls back to the hex probe type, which getRealProbeType
			// reports as 0, giving "0".
			return getRealProbeTypeHex(getRealProbeType());
		}

		try {
			// Dual-probe ids are formatted in hex and then parsed as decimal, so 0x49 becomes 49;
			// a hex form containing letters fails to parse and counts as 0.
			if ((int) LelJNI.LelGetParam(0, ParamId.SYS_IS_DUAL_PROBE.getValue()) >= 1) {
				//dual probe
				int id1 = LelJNI.LelGetParamInt(0, ParamId.SYS_DUAL_PROBE_ID1.getValue());
				int id2 = LelJNI.LelGetParamInt(0, ParamId.SYS_DUAL_PROBE_ID2.getValue());

				int idd1, idd2;
				try {
					idd1 = Integer.parseInt(Integer.toHexString(id1));
				} catch (NumberFormatException nfe) {
					idd1 = 0;
				}
				try {
					idd2 = Integer.parseInt(Integer.toHexString(id2));
				} catch (NumberFormatException nfe) {
					idd2 = 0;
				}
				// When either id is 8000 or more, or the UI feature reports veterinary use, the
				// second id is reduced by 8000 if it reached 8000.
				if ((mUIFeature != null && mUIFeature.isVeterinaryUse()) || idd1 >= 8000 || idd2 >= 8000) {
					if (idd2 >= 8000)
						idd2 = idd2 - 8000;
				}
				// The two ids are packed as first + second * 10000, so 49 and 53 give "530049".
				return String.valueOf(idd1 + (idd2 * 10000));
			} else {
				//single probe  from settingID
				int settingID = LelJNI.LelGetParamInt(EnumMode.MODE_B.getValue(), ParamId.SYS_PROBE_DEFAULT_SETTING_ID.getValue());
				// A single probe uses its default setting id, read through the same hex-to-decimal
				// step; 0 falls back to the hex probe type.
				int settingIDDD;
				try {
					settingIDDD = Integer.parseInt(Integer.toHexString(settingID));
				} catch (NumberFormatException nfe) {
					settingIDDD = 0;
				}
				if (settingIDDD == 0) {
					settingIDDD = getRealProbeType();
					return getRealProbeTypeHex(settingIDDD);
				}
				return String.valueOf(settingIDDD);
			}
		} catch (Exception e) {
			Log.e("LesonoDEBUG", "getCompositeProbeId JNI error: " + e.getMessage());
			// Any exception while reading native values falls back to the hex probe type.
			return getRealProbeTypeHex(getRealProbeType()); // Fallback to hex probe ID on error
		}
	}

	public void setDefaultIDBeforeConnect(String probeId ) {
		Log.d("LesonoDEBUG", "setDefaultIDBeforeConnect:" + probeId);
		String partID_settingID;

		// Reads the same per-probe "partID_settingID" preference that getDefaultID uses, keyed by
		// the id passed in.
		partID_settingID = activityPrefs.getString("LongPressDefaultPreset_" + probeId, "-1");

		if (!partID_settingID.equals("-1")) {
			final String[] defaultPreset = partID_settingID.split("_");
			Log.d("LesonoDEBUG", "setDefaultIDBeforeConnect 0:" + defaultPreset[0]);
			Log.d("LesonoDEBUG", "setDefaultIDBeforeConnect 1:" + defaultPreset[1]);
			if (defaultPreset.length == 2) {
				// Part id goes to the default preset parameter and setting id to the default
				// setting parameter, both as floats, before the probe connects.
				jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_PROBE_DEFAULT_PRESET_ID.getValue(), Float.parseFloat(defaultPreset[0]));
				jni.LelSetParam(EnumMode.MODE_B.getValue(), ParamId.SYS_PROBE_DEFAULT_SETTING_ID.getValue(), Float.parseFloat(defaultPreset[1]));
			}
		}
	}

	private int mappingDefaultID(int paramId , int defaultID) {
		// Every key ends in 84 and maps to the same number ending in 14, 70 lower, so 4884 becomes
		// 4814.
		Map<Integer, Integer> TranslateActualId = new HashMap<>();
		TranslateActualId.put(4884 , 4814);
		TranslateActualId.put(4984 , 4914);
		TranslateActualId.put(5084 , 5014);
		TranslateActualId.put(14984 , 14914);
		TranslateActualId.put(5184 , 5114);
		TranslateActualId.put(5384 , 5314);
		TranslateActualId.put(16984 , 16914);
		TranslateActualId.put(24984 , 24914);
		TranslateActualId.put(25384 , 25314);
		TranslateActualId.put(15584 , 15514);
		TranslateActualId.put(25584 , 25514);
		Integer retId = TranslateActualId.getOrDefault(defaultID, null);
		// An unmapped id returns the caller's fallback; a mapped one also sets
		// removeSuperficialMirror as a side effect.
		if (retId == null) {
			return paramId;
		} else {
			removeSuperficialMirror = true;
		}
		return retId;
	}
	/*
	* Check whether the preset id exists in the preset list
	* @param checkID   PresetID Or SettingID
	* @return boolean  true : exist    false : not exist
	*/
	private boolean getPresetIsExist(int checkID , int PRESET_or_SETTING) {
		int count;
		// Loads presets if needed and scans all of them, matching partId for PRESET_ID and
		// settingId otherwise.
		count = getPresetCount();
		if (PRESET_or_SETTING == PRESET_ID) {
			boolean exist = false;
			for (int idx = 0; idx < count; idx++) {
				if (getPresetInfo(idx).partId == checkID) {
					exist = true;
				}
			}
			return exist;
		} else { //SETTING_ID
			boolean exist2 = false;
			for (int idx = 0; idx < count; idx++) {
				if (getPresetInfo(idx).settingId == checkID) {
					exist2 = true;
				}
			}
			return exist2;
		}
	}

	// Set current probe mode by preset list index
	public boolean setProbeByPresetIdx(int idx) {
		// Uses preSetOptions directly, so the list must already be built; runtime parameters are
		// always applied.
		return setProbeByPresetID(
				preSetOptions.getSetInfo(idx).settingId,
				true);
	}

	public int getPresetId(int idx)
	{
		Init_preSetOptions();
		return preSetOptions.getSetInfo(idx).settingId;
	}

	private boolean isConvexTHI() {
		// Both checks ask native for the probe type on each call and compare it with fixed codes.
		int p = getProbeType();
		return p == 0x43 || p == 0x42 || p == 0x441 || p == 0x45;
	}
	private boolean isLinear() {
		int p = getProbeType();
		return p == 0x48 || p == 0x49 || p == 0x501 || p == 0x149 || p == 0x169 ||
				p == 0x51 || p == 0x53 || p == 0x54 ||
				p == 0x249 || p == 0x253 || p == 0x155 || p == 0x255 || p == 0x154;
	}

	// -1 means no preset applied yet; resetPresetIdx restores it.
	private static int presetIdNow = -1; // Current active preset id

	public static void resetPresetIdx() {
		presetIdNow = -1;
	}

	// Set true when a preset apply starts; it is not cleared in this class.
	public static boolean isPresetApplyGoing = false;

	//  Set current probe mode by preset id
	public boolean setProbeByPresetID(int presetId, boolean setRuntimeParam) {
		String TAG = LelJNI.DEBUG_TAG + " ====20231130====== setProbeByPresetID syncRuntimeParam";

		Log.d(TAG, "getbeamFrom(): " + presetId);
		// The flag is raised before native parameters change, so other code can see an apply is
		// under way.
		isPresetApplyGoing = true;

		float[] value = null;

		presetIdNow = presetId;
		// A nonzero reconnect status means the parameters already in native are read back instead
		// of applying the preset again.
		int rep = (int) LelJNI.LelGetParam(0, ParamId.SYS_APP_STATUS_RECONNECT.getValue());
		if( rep == 0) {
			// false asks LelReturnDefaultSettingParams and true asks LelSetAndReturnSettingParams;
			// either array is passed to PreSettings.
			if (!setRuntimeParam) {
				value = jni.LelReturnDefaultSettingParams(presetIdNow);
				preSetOptions.DB_SettingsParas(value);
			} else {
				value = jni.LelSetAndReturnSettingParams(presetIdNow);
				preSetOptions.DB_SettingsParas(value);
			}
		} else {
			value = jni.LelGetParamArray(0, ParamId.SYS_APP_STATUS_RECONNECT.getValue() );
			// On reconnect a null array leaves the PreSettings values untouched.
			if( value != null )
				preSetOptions.DB_SettingsParas(value);
		}
		// Passes fixed ARGB colors and a width of 2 for the PW real-time lines after every preset
		// apply.
		jni.setPWRealTimeDrawLineDetails(0xFF00FF00, 0xFFFFFF00, (short) 2, 0xFF0000FF, 0xFFFF0000);

		// Always returns true; failures in native calls are not reported here.
		return true;
	}

	// Check if loaded probe is carotid.
	public boolean isCarotid() {
		// True when the last two digits of the last applied preset id are 17, so 4817 matches; the
		// initial -1 gives -1 and does not.
		return presetIdNow % 100 == 17;
	}

	// Check what beamform method currently is.
	public int getBeamformMethod() {
		// Reads native directly rather than the cached beamform.
		return (int) LelGetParam(EnumMode.MODE_B.getValue(), ParamId.PARAM_FOCUS_BMODE.getValue());
	}

	public String getPartName(int presetID) {
		// The last preset with a matching partId wins; no match returns an empty string.
		final int size = getPresetCount();
		String result = "";
		for (int idx = 0; idx < size; idx++) {
			if (getPresetInfo(idx).partId == presetID) {
				result = getPresetInfo(idx).Name_title;
			}
		}
		return result;
	}

	public int getPartSettingID(int presetID) {
		final int size = getPresetCount();
		// Returns 0 when no preset has the given partId.
		int result = 0;
		for (int idx = 0; idx < size; idx++) {
			if (getPresetInfo(idx).partId == presetID) {
				result = getPresetInfo(idx).settingId;
			}
		}
		return result;
	}

	public boolean resetMirrorStatus() {
		Init_preSetOptions();
		// Only reads the mirror flag of the loaded preset parameters; nothing is reset.
		return preSetOptions.paras.mirrorOn;
	}

	public static void reConnectKernel(boolean in_scan) {
		jni.LelReConnectInScan( in_scan );
	}


	public static float GetTimerGlobalCalInfo(int defaultBId, int timerGlobalCalInfoId) {
		return LelJNI.LelGetTimerGlobalCalInfo(defaultBId, timerGlobalCalInfoId);
	}

	// Build the order of WiFi channels to try, ending with the current channel
	public static void defineWiFiChannelOrder2(int WiFiChID) {
		// -1 asks native for the current channel; the list is cleared first, so an unmatched
		// channel leaves it empty.
		if(WiFiChID == -1) WiFiChID = LelGetWiFiChannel();  // -1 : not specified
		wifi_channels.clear();
		// Channels up to 13 use the 2.4 GHz tables, chosen by whether native lists more than 11
		// available channels; higher channels use the 5 GHz tables.
		if (WiFiChID <= 13) {  // 2.4GHz section
			Log.d("LesonoDEBUG", "defineWiFiChannelOrder2 SYS_2_4G_AVAILABLE_CHANNEL.length " + LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue()).length);
			if (LelGetParamArray( EnumMode.MODE_B.getValue() , ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue() ).length > 11) { // more than 11 channels
				// Each case lists every channel 1 to 13 exactly once, starting with 13, 7 and 1 in
				// an order that depends on the current channel, then the rest ascending, with the
				// current channel last.
				switch (WiFiChID) {
					case 1:
						wifi_channels.add(13);
						wifi_channels.add(7);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(1);
						break;

					case 2:
						wifi_channels.add(13);
						wifi_channels.add(7);
						wifi_channels.add(1);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(2);
						break;

					case 3:
						wifi_channels.add(13);
						wifi_channels.add(7);
						wifi_channels.add(1);
						wifi_channels.add(2);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(3);
						break;

					case 4:
						wifi_channels.add(13);
						wifi_channels.add(7);
						wifi_channels.add(1);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(4);
						break;

					case 5:
						wifi_channels.add(13);
						wifi_channels.add(1);
						wifi_channels.add(7);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(5);
						break;

					case 6:
						wifi_channels.add(13);
						wifi_channels.add(1);
						wifi_channels.add(7);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(6);
						break;

					case 7:
						wifi_channels.add(13);
						wifi_channels.add(1);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(7);
						break;

					case 8:
						wifi_channels.add(1);
						wifi_channels.add(13);
						wifi_channels.add(7);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(8);
						break;

					case 9:
						wifi_channels.add(1);
						wifi_channels.add(13);
						wifi_channels.add(7);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(9);
						break;

					case 10:
						wifi_channels.add(1);
						wifi_channels.add(13);
						wifi_channels.add(7);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(10);
						break;

					case 11:
						wifi_channels.add(1);
						wifi_channels.add(7);
						wifi_channels.add(13);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(12);
						wifi_channels.add(11);
						break;

					case 12:
						wifi_channels.add(1);
						wifi_channels.add(7);
						wifi_channels.add(13);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						break;
					case 13:
						wifi_channels.add(1);
						wifi_channels.add(7);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(6);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						wifi_channels.add(12);
						wifi_channels.add(13);
						break;
				}
			} else {  // up to 11 channels
				// Channels 1 to 11 each appear once, with 11, 6 and 1 leading; 12 or 13 in this
				// branch match no case and leave the list empty.
				switch (WiFiChID) {
					case 1:
						wifi_channels.add(11);
						wifi_channels.add(6);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(1);
						break;

					case 2:
						wifi_channels.add(11);
						wifi_channels.add(6);
						wifi_channels.add(1);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(2);
						break;

					case 3:
						wifi_channels.add(11);
						wifi_channels.add(6);
						wifi_channels.add(1);
						wifi_channels.add(2);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(3);
						break;

					case 4:
						wifi_channels.add(11);
						wifi_channels.add(1);
						wifi_channels.add(6);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(4);
						break;

					case 5:
						wifi_channels.add(11);
						wifi_channels.add(1);
						wifi_channels.add(6);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(5);
						break;

					case 6:
						wifi_channels.add(11);
						wifi_channels.add(1);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(6);
						break;

					case 7:
						wifi_channels.add(1);
						wifi_channels.add(11);
						wifi_channels.add(6);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(7);
						break;

					case 8:
						wifi_channels.add(1);
						wifi_channels.add(11);
						wifi_channels.add(6);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(8);
						break;

					case 9:
						wifi_channels.add(1);
						wifi_channels.add(6);
						wifi_channels.add(11);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(10);
						wifi_channels.add(9);
						break;

					case 10:
						wifi_channels.add(1);
						wifi_channels.add(6);
						wifi_channels.add(11);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						break;

					case 11:
						wifi_channels.add(1);
						wifi_channels.add(6);
						wifi_channels.add(2);
						wifi_channels.add(3);
						wifi_channels.add(4);
						wifi_channels.add(5);
						wifi_channels.add(7);
						wifi_channels.add(8);
						wifi_channels.add(9);
						wifi_channels.add(10);
						wifi_channels.add(11);
						break;
				}
			}
		} else {  // 5GHz section

			Log.d("LesonoDEBUG", "defineWiFiChannelOrder2 SYS_5G_AVAILABLE_CHANNEL.length " + LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.SYS_5G_AVAILABLE_CHANNEL.getValue()).length);
			// The number of 5 GHz channels native reports picks the table: 9, 8 and 5 each have
			// their own, and any other count uses the 36 to 48 table.
			int CHANNEL_LIMIT = LelGetParamArray(EnumMode.MODE_B.getValue(), ParamId.SYS_5G_AVAILABLE_CHANNEL.getValue()).length;
			if (CHANNEL_LIMIT == 9) {
				switch (WiFiChID) {
					case 36:
						wifi_channels.add(165);
						wifi_channels.add(149);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(48);
						wifi_channels.add(153);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(36);
						break;

					case 40:
						wifi_channels.add(165);
						wifi_channels.add(149);
						wifi_channels.add(36);
						wifi_channels.add(44);
						wifi_channels.add(48);
						wifi_channels.add(153);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(40);
						break;

					case 44:
						wifi_channels.add(165);
						wifi_channels.add(149);
						wifi_channels.add(36);
						wifi_channels.add(40);
						wifi_channels.add(48);
						wifi_channels.add(153);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(44);
						break;

					case 48:
						wifi_channels.add(165);
						wifi_channels.add(36);
						wifi_channels.add(149);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(153);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(48);
						break;

					case 149:
						wifi_channels.add(165);
						wifi_channels.add(36);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(48);
						wifi_channels.add(153);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(149);
						break;

					case 153:
						wifi_channels.add(36);
						wifi_channels.add(165);
						wifi_channels.add(149);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(48);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(153);
						break;

					case 157:
						wifi_channels.add(36);
						wifi_channels.add(165);
						wifi_channels.add(149);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(48);
						wifi_channels.add(153);
						wifi_channels.add(161);
						wifi_channels.add(157);
						break;

					case 161:
						wifi_channels.add(36);
						wifi_channels.add(149);
						wifi_channels.add(165);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(48);
						wifi_channels.add(153);
						wifi_channels.add(157);
						wifi_channels.add(161);
						break;

					case 165:
						wifi_channels.add(36);
						wifi_channels.add(149);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(48);
						wifi_channels.add(153);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(165);
						break;
				}
			} else if (CHANNEL_LIMIT == 8) {
				// The 8-channel table uses 36, 40, 44, 48 and 184 to 196, again ending with the
				// current channel.
				switch (WiFiChID) {
					case 36:
						wifi_channels.add(196);
						wifi_channels.add(48);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(184);
						wifi_channels.add(188);
						wifi_channels.add(192);
						wifi_channels.add(36);
						break;

					case 40:
						wifi_channels.add(196);
						wifi_channels.add(48);
						wifi_channels.add(36);
						wifi_channels.add(44);
						wifi_channels.add(184);
						wifi_channels.add(188);
						wifi_channels.add(192);
						wifi_channels.add(40);
						break;

					case 44:
						wifi_channels.add(196);
						wifi_channels.add(36);
						wifi_channels.add(48);
						wifi_channels.add(40);
						wifi_channels.add(184);
						wifi_channels.add(188);
						wifi_channels.add(192);
						wifi_channels.add(44);
						break;

					case 48:
						wifi_channels.add(196);
						wifi_channels.add(36);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(184);
						wifi_channels.add(188);
						wifi_channels.add(192);
						wifi_channels.add(48);
						break;

					case 184:
						wifi_channels.add(36);
						wifi_channels.add(196);
						wifi_channels.add(48);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(188);
						wifi_channels.add(192);
						wifi_channels.add(184);
						break;

					case 188:
						wifi_channels.add(36);
						wifi_channels.add(196);
						wifi_channels.add(48);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(184);
						wifi_channels.add(192);
						wifi_channels.add(188);
						break;

					case 192:
						wifi_channels.add(36);
						wifi_channels.add(48);
						wifi_channels.add(196);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(184);
						wifi_channels.add(188);
						wifi_channels.add(192);
						break;

					case 196:
						wifi_channels.add(36);
						wifi_channels.add(48);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(184);
						wifi_channels.add(188);
						wifi_channels.add(192);
						wifi_channels.add(196);
						break;
				}
			} else if (CHANNEL_LIMIT == 5) {
				// Five channels 149 to 165; a channel from another table leaves the list empty.
				switch (WiFiChID) {
					case 149:
						wifi_channels.add(165);
						wifi_channels.add(157);
						wifi_channels.add(153);
						wifi_channels.add(161);
						wifi_channels.add(149);
						break;

					case 153:
						wifi_channels.add(165);
						wifi_channels.add(149);
						wifi_channels.add(157);
						wifi_channels.add(161);
						wifi_channels.add(153);
						break;

					case 157:
						wifi_channels.add(165);
						wifi_channels.add(149);
						wifi_channels.add(153);
						wifi_channels.add(161);
						wifi_channels.add(157);
						break;

					case 161:
						wifi_channels.add(149);
						wifi_channels.add(165);
						wifi_channels.add(157);
						wifi_channels.add(153);
						wifi_channels.add(161);
						break;

					case 165:
						wifi_channels.add(149);
						wifi_channels.add(157);
						wifi_channels.add(153);
						wifi_channels.add(161);
						wifi_channels.add(165);
						break;
				}
			} else {

				// Fallback table for any other available-channel count, covering only 36 to 48.
				switch (WiFiChID) {
					case 36:
						wifi_channels.add(48);
						wifi_channels.add(44);
						wifi_channels.add(40);
						wifi_channels.add(36);
						break;

					case 40:
						wifi_channels.add(48);
						wifi_channels.add(44);
						wifi_channels.add(36);
						wifi_channels.add(40);
						break;

					case 44:
						wifi_channels.add(36);
						wifi_channels.add(40);
						wifi_channels.add(48);
						wifi_channels.add(44);
						break;

					case 48:
						wifi_channels.add(36);
						wifi_channels.add(40);
						wifi_channels.add(44);
						wifi_channels.add(48);
						break;
				}
			}
		}

		// Logs the final order, one line per channel.
		for (int i = 0; i < wifi_channels.size(); i++) {
			Log.d("LesonoDEBUG", "wifi_channels i:" + i + ",wifi_channels v:" + String.valueOf(wifi_channels.get(i)));
		}
	}

	// Shared channel state; wifi_channels is rebuilt by defineWiFiChannelOrder2 and read by code
	// outside this class.
	public static int currChannelIndex = 0;
	public static int nextChannelIndex = 0;
	public static String lastSSID = "";
	public static ArrayList< Integer > channels = new ArrayList<Integer>();
	public static ArrayList< Integer > wifi_channels = new ArrayList<Integer>();

	// Empty body, so calling it changes nothing in Java or native state.
	public static void resetBProbe() {
	}

	public static void setColorGain(int data) {
	}//do nothing

	public static void setColorPersistence(int data) {
	}//do nothing

	public int getColorGain() {
		return 0;
	}//do nothing

	public int getColorPersistence() {
		return 0;
	}//do nothing

}
