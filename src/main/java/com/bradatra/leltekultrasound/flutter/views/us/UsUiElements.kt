/*
 * Holds the state behind an ultrasound scanning screen: a root view, a long set of nullable widget
 * and listener references, mode and measurement flags, counters, bitmaps and fixed tables, plus a
 * few helpers created at construction. Construction first runs every field initializer in
 * declaration order, then the single init block. That block resolves the context, activity and
 * probe and builds one UsProperties object, which it both stores and hands to the UsbHelper's
 * listener, so the USB side and this class share that object. Most fields keep their null, false,
 * zero or -1 start values through construction. Construct it on a thread with a Looper, use it,
 * and call destroy to unregister the USB helper.
 */
package com.bradatra.leltekultrasound.flutter.views.us

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu

import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.DeviceConnActivity
import com.bradatra.leltekultrasound.MImageView
import com.bradatra.leltekultrasound.MotionSensorData
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils
import com.bradatra.leltekultrasound.UsImageView
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView
import com.bradatra.leltekultrasound.customview.MovableEditText
import com.bradatra.leltekultrasound.customview.MultiSeekBar
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure
import com.bradatra.leltekultrasound.flutter.views.us.listeners.UsUsbListener
import com.bradatra.leltekultrasound.flutter.views.us.properties.UsProperties
import com.bradatra.leltekultrasound.helper.UsbHelper
import com.bradatra.leltekultrasound.model.MultiFrameData
import com.bradatra.leltekultrasound.pw_auto_measure.PwMeasureStatistics
import com.bradatra.viewer.model.Probe
import com.bradatra.viewer.model.SetInfo

import java.util.ArrayList

/**
 * Silences the naming inspections this class would otherwise trigger: names such as UP_IMG,
 * LAB_TEST_ON and SelectedPresetPos belong to plain private val or var properties, not const val
 * declarations, and do not follow the lower-camel-case property rule.
 */
@Suppress("ConstPropertyName", "PropertyName")
class UsUiElements constructor(rootView: View) {

    /**
     * Nullable and still unset after construction. scanMode and fakeMode are separate fields, so
     * assigning this one changes neither of them. The class is not open, so in practice this
     * protected member can be reached only from inside this class.
     */
    protected var mode: Probe.EnumMode? = null

    /**
     * Public and fixed for the object's life. Inside init, the constructor parameter of the same
     * name shadows this property, but both hold the same View, so the single findViewById there
     * searches this tree.
     */
    val rootView: View = rootView
    var saveImageResult: String = ""

    /**
     * Click-listener slots for the B-mode controls start null. Construction assigns none of them,
     * and each is an independent field, so setting one leaves every other slot unchanged.
     */
    private var bDynamicRangeClickListener: View.OnClickListener? = null
    private var bFPSClickListener: View.OnClickListener? = null

    private var bGainClickListener: View.OnClickListener? = null
    private var bTHIClickListener: View.OnClickListener? = null
    private var bSpCompoundingClickListener: View.OnClickListener? = null
    private var bMirrorUDClickListener: View.OnClickListener? = null
    private var bMirrorLRClickListener: View.OnClickListener? = null
    private var bEnhancementClickListener: View.OnClickListener? = null
    private var bViewExtensionClickListener: View.OnClickListener? = null
    private var bVoltageClickListener: View.OnClickListener? = null
    /**
     * A var that starts at 11.9f, so it can be changed after construction. It is stored apart from
     * currentDepth, which starts null, and depthPW, which starts at 0f.
     */
    private var depthLimitByViewExtension = 11.9f
    private var bFreqClickListener: View.OnClickListener? = null
    /**
     * The list reference is fixed for the object's life, but its contents are mutable. It starts
     * empty, so code that reads the first entry before anything is added finds none.
     */
    private val freqList: MutableList<Float> = ArrayList()
    private var bFreezeTimerClickListener: View.OnClickListener? = null
    private var bGrayMapClickListener: View.OnClickListener? = null
    private var bModeClickListener: View.OnClickListener? = null
    private var bMultiFocusDepthRatioClickListener: View.OnClickListener? = null
    private var bMultiFocusClickListener: View.OnClickListener? = null
    private var bNeedleAngleClickListener: View.OnClickListener? = null
    private var bNeedleEnhanceClickListener: View.OnClickListener? = null
    private var bNeedleGainClickListener: View.OnClickListener? = null
    /**
     * C-mode listener slots, like the B-mode ones above, start null and are not touched during
     * construction.
     */
    private var cFreezeTimerClickListener: View.OnClickListener? = null
    private var cGainClickListener: View.OnClickListener? = null
    private var cWallFilterClickListener: View.OnClickListener? = null
    private var cKernel2SizeClickListener: View.OnClickListener? = null
    private var cPersistenceClickListener: View.OnClickListener? = null
    private var cPersistCoefClickListener: View.OnClickListener? = null
    private var cThresholdClickListener: View.OnClickListener? = null
    private var cInvertClickListener: View.OnClickListener? = null

    private var cModeClickListener: View.OnClickListener? = null
    private var cPRFClickListener: View.OnClickListener? = null
    private var cSteeringAngleClickListener: View.OnClickListener? = null
    /**
     * modeRecovery starts true, unlike most Boolean flags in this class, which start false. Code
     * that tests it right after construction takes the true branch.
     */
    private var modeRecovery: Boolean = true
    /**
     * Public and writable from outside this class; starts true.
     */
    var scanOnUI: Boolean = true
    private var imgFreezeRightSpacePortrait: ImageView? = null

    private var frmHipJoint: FrameLayout? = null
    private var txvAnchor: TextView? = null
    private var mHipJointPanel: View? = null
    private var txvHipJointLeft: TextView? = null
    private var txvHipJointRight: TextView? = null
    /**
     * Each index field in this block starts at -1, which is below any zero-based position. A check
     * such as index >= 0 can therefore tell a chosen item from the start value.
     */
    private var hipJointIndex = -1
    private var ellipseIndex: Int = -1
    private var measureIndex: Int = -1
    private var markIndex: Int = -1
    private var arrowIndex: Int = -1
    private var polygonIndex: Int = -1
    private var adjPolygonIndex: Int = -1
    private var CCAStenosisIndex: Int = -1
    private var angleIndex: Int = -1
    private var volumeLeftIndex: Int = -1
    private var volumeRightIndex: Int = -1
    private var mDistanceIndex: Int = -1
    /**
     * These two start out opposite: keepBodyMarkStatus is false and clearBodyMark is true.
     */
    private var keepBodyMarkStatus: Boolean = false
    private var clearBodyMark: Boolean = true
    private var imgTemperature: ImageView? = null
    private var mtv_func: TextView? = null
    private var mtv_value: TextView? = null
    /**
     * Public and writable from outside this class; starts false.
     */
    var bladderTNotDetected: Boolean = false

    private var mContainerRightTGC: FrameLayout? = null
    private var gridViewPreset: GridView? = null
    private var checkEnterPWmode: Boolean = false

    private var lytInfoPortrait: LinearLayout? = null
    private var imgScanBatteryLevel: ImageView? = null
    private var imgScanWifiSignal: ImageView? = null
    private var txvMeasureSpace: TextView? = null
    private var imgScreenShotPortrait: ImageView? = null
    private var imgScreenRecordPortrait: ImageView? = null
    private var imgVoice: ImageView? = null
    private var txvShareSpace: TextView? = null
    private var txvConferenceSpace: TextView? = null
    /**
     * imgMMode and imgPWMode are declared as MImageView, not as ImageView, so any value assigned
     * here must be of that type.
     */
    private var imgMMode: MImageView? = null
    private var imgPWMode: MImageView? = null
    /**
     * Public and writable from outside this class; starts false.
     */
    var ASRAvailable = false

    /**
     * Both start at 0, which is also a valid first position. Unlike the -1 index fields above, a
     * zero here does not by itself mean that nothing was chosen.
     */
    private var SelectedPresetPos: Int = 0
    private var defaultPresetSetID: Int = 0
    private var tmpVideo: String? = null
    private var srcBitmap: Bitmap? = null
    private var videoSaveFile: String? = null
    private var txvScreenRecordCntDown: TextView? = null
    private var shouldShareFile: Boolean = false

    /**
     * videoDefaultSeconds is fixed at 3. videoIndex and videoFrames are Int counters starting at
     * 0, while videoSeconds is a Double starting at 0.0.
     */
    private val videoDefaultSeconds: Int = 3
    private var videoIndex: Int = 0;
    private var videoFrames: Int = 0;
    private var videoSeconds = 0.0
    private var imgBodyMarkPortrait: ImageView? = null
    private var imgLiveLeftSpacePortrait: ImageView? = null

    private var imgEndThermalThrottle: ImageView? = null
    private var rlyThermalThrottle: RelativeLayout? = null

    private var dlgHGestureAdjustParam: TextView? = null
    private var dlgVGestureAdjustParam: TextView? = null

    private var mBodyMarkWrapperView: BodyMarkWrapperView? = null
    private var mBodymarkDiaplayView: BodyMarkDiaplayView? = null

    private var mBodyMarkWrapperPanel: View? = null
    private var tgcBack: TextView? = null
    private var engRxFreq: Button? = null
    /**
     * txFreq and rxFreq are separate Float values, both 0f at start; setting one does not change
     * the other.
     */
    private var txFreq: Float = 0f
    private var rxFreq: Float = 0f
    /**
     * Stays null until an array is assigned, so any read of it must handle null.
     */
    private var txt_MiTi: Array<String>? = null
    private var txvMIPortrait: TextView? = null
    private var txvTIPortrait: TextView? = null

    /**
     * bladderR and bladderL are mutable and start at 1.0, while bladderConstant is a fixed 0.52.
     * All three are Double, so any expression built from them is evaluated in Double.
     */
    private var bladderR = 1.0
    private val bladderConstant = 0.52
    private var bladderL = 1.0
    private var edtVentricleHeight: EditText? = null
    private var edtVentricleHR: EditText? = null
    private var edtVentricleWeight: EditText? = null

    private var txvVentricleHeight: TextView? = null
    private var txvVentricleHR: TextView? = null
    private var txvVentricleWeight: TextView? = null
    private var txvVentricleIVSd: TextView? = null
    private var txvVentricleLVIDd: TextView? = null
    private var txvVentricleLVPWd: TextView? = null
    private var txvVentricleIVSs: TextView? = null
    private var txvVentricleLVIDs: TextView? = null
    private var txvVentricleLVPWs: TextView? = null
    private var txvVentricleEDV: TextView? = null
    private var txvVentricleESV: TextView? = null
    private var txvVentricleEDVIndex: TextView? = null
    private var txvVentricleESVIndex: TextView? = null
    private var txvVentricleEF: TextView? = null
    private var txvVentricleSV: TextView? = null
    private var txvVentricleCO: TextView? = null
    private var txvVentricleFS: TextView? = null
    private var txvVentricleConfirm: TextView? = null

    private var frmVentricleDrawerEdit: FrameLayout? = null

    private var mMVentriclePanel: View? = null
    private var mMVentricleEditPanel: View? = null
    private var txvLVOTEditConfirm: TextView? = null
    private var txvLVOTEditCancel: TextView? = null
    private var edtLVOTDiam: EditText? = null
    private var edtOBYear: EditText? = null
    private var edtOBMonth: EditText? = null
    private var edtOBDay: EditText? = null
    private var frmLVOTEditDialog: FrameLayout? = null
    private var imgMeasurePortrait: ImageView? = null
    private var ltyCapturedAreaToolsPortrait: LinearLayout? = null
    private var cbSelect_All: CheckBox? = null
    private var lytVentricleDrawer: LinearLayout? = null
    private var lytVentricleDrawerWindow: LinearLayout? = null
    private var frmCapturedAreaTools: FrameLayout? = null
    private var tgcReset: ImageView? = null
    private var tgcResetPortrait: ImageView? = null

    /**
     * The peak-line state starts cleared. iPeakChange and iPeakLineFirstDraw are false;
     * iPeakLineY, tag_x, tag_y and count are 0; peakLineValue is 0.0f; thumbRect stays null until
     * a Rect is assigned.
     */
    private var iPeakChange: Boolean = false
    private var iPeakLineY: Int = 0
    private var tag_x: Int = 0
    private var tag_y: Int = 0
    private var thumbRect: Rect? = null
    private var iPeakLineFirstDraw: Boolean = false
    private var count = 0
    private var peakLineValue = 0.0f
    private var frmViewImage: FrameLayout? = null
    private var imgIQScanPortrait: ImageView? = null

    /**
     * Declared lateinit, but init assigns it before construction returns. Reads after construction
     * therefore do not throw UninitializedPropertyAccessException.
     */
    private lateinit var properties: UsProperties
    /**
     * Non-null and declared without an initializer, so Kotlin requires init to assign it. init
     * stores the reference held by DeviceConnActivity.uniqueProbe at that moment. If that field is
     * later pointed at another Probe, this one still refers to the first.
     */
    private var uniqueProbe: Probe
    /**
     * The type is nullable, but init always assigns a new UsbHelper. Once construction has
     * finished, the ?. call in destroy therefore reaches unregister.
     */
    private var usbHelper: UsbHelper? = null
    /**
     * Both buttons are public vars, start null, and can be replaced from outside this class.
     */
    var mBtnVideoConfirm: Button? = null
    var mBtnVideoCancel: Button? = null
    private var mTxvVideoTag: TextView? = null
    private var mMMode: Button? = null
    private var mMModePortrait: TextView? = null
    private var mCModePortrait: TextView? = null
    private var mPWModePortrait: TextView? = null
    private var mPDModePortrait: TextView? = null
    private var lytLiveRightPortrait: LinearLayout? = null
    private var lytLiveLeftPortrait: LinearLayout? = null
    private var lytFreezeLeftPortrait: LinearLayout? = null
    private var lytFreezeRightPortrait: LinearLayout? = null

    private var txvTitleRegRW: TextView? = null
    private var engRegRW: Button? = null

    private var txvRxPortrait: TextView? = null
    private var txvXCompound: TextView? = null
    private var txvGainPortrait: TextView? = null
    private var imgFullPortrait: ImageView? = null
    private var txvGrayMapPortrait: TextView? = null
    private var txvDRPortrait: TextView? = null
    private var txvVoltagePortrait: TextView? = null
    private var txvPresetPortrait: TextView? = null
    private var lytMenuPortrait: LinearLayout? = null

    /**
     * Screen-recording state. isRecoeding is public and starts false. mediaProjectionCallback,
     * mediaProjectionIntent and recordUtils start null, and resultCodeQ starts at 0.
     */
    private var mediaProjectionCallback: ScreenRecordUtils.RequestMediaProjectionCallback? = null
    var isRecoeding: Boolean = false
    private var mediaProjectionIntent: Intent? = null

    private var recordUtils: ScreenRecordUtils? = null

    private var resultCodeQ: Int = 0
    private var recordVideoPanelAlert: AlertDialog? = null
    private var mPanel_VideoLoading: View? = null

    /**
     * Popup flags all start false. mAnnotateIndex starts at -1, like the index fields above, while
     * mAnnotateIndexToDelete starts at 0 and annotateOrientation at 0.
     */
    private var measurePopupWindowExpanded: Boolean = false
    private var measureAIPopupWindowExpanded: Boolean = false
    private var mMeasureScreenIsLeft: Boolean = false
    private var annotatePopupWindowExpanded: Boolean = false
    private var mAnnotateIndex: Int = -1
    private var annotateOrientation: Int = 0
    private var mAnnotateIndexToDelete = 0
    private var lytOBSummaryTable: LinearLayout? = null
    private var lytOBSummaryTableContent: LinearLayout? = null

    /**
     * OB summary text views are grouped by measurement, each with a Val, Age and EDD view where
     * present. Every one starts null; construction looks up none of them.
     */
    private var txvOBGAVal: TextView? = null
    private var txvOBGAAUA: TextView? = null
    private var txvOBEDDVal: TextView? = null
    private var txvOBCRLVal: TextView? = null
    private var txvOBCRLAge: TextView? = null
    private var txvOBCRLEDD: TextView? = null
    private var txvOBGSVal: TextView? = null
    private var txvOBGSAge: TextView? = null
    private var txvOBGSEDD: TextView? = null
    private var txvOBBPDVal: TextView? = null
    private var txvOBBPDAge: TextView? = null
    private var txvOBBPDEDD: TextView? = null
    private var txvOBHCVal: TextView? = null
    private var txvOBHCAge: TextView? = null
    private var txvOBHCEDD: TextView? = null
    private var txvOBFLVal: TextView? = null
    private var txvOBFLAge: TextView? = null
    private var txvOBFLEDD: TextView? = null
    private var txvOBDOCVal: TextView? = null
    private var txvOBLMPVal: TextView? = null
    private var txvOBWeight: TextView? = null

    private var txvOBACVal: TextView? = null
    private var txvOBACAge: TextView? = null
    private var txvOBACEDD: TextView? = null

    private var txvOBQ1Val: TextView? = null
    private var txvOBQ2Val: TextView? = null
    private var txvOBQ3Val: TextView? = null
    private var txvOBQ4Val: TextView? = null
    private var lytCardiacSummaryTable: LinearLayout? = null
    private var lytCardiacSummaryTitle: LinearLayout? = null
    private var ryttTitle: RelativeLayout? = null
    private var lytCardiacSummaryTableContent: LinearLayout? = null
    private var scrInfo: ScrollView? = null
    private var txvCardiacHRVal: TextView? = null
    private var txvCardiacWeightVal: TextView? = null
    private var txvCardiacHeightVal: TextView? = null
    private var txvCardiacVolumeEDVal: TextView? = null
    private var txvCardiacVolumeESVal: TextView? = null
    private var txvCardiacEFVal: TextView? = null
    private var txvCardiacSVVal: TextView? = null
    private var txvCardiacCOVal: TextView? = null
    private var txvCardiacCIVal: TextView? = null
    private var txvCardiacAreaEDVal: TextView? = null
    private var txvCardiacAreaESVal: TextView? = null
    private var txvCardiacLengthEDVal: TextView? = null
    private var txvCardiacLengthESVal: TextView? = null
    private var txvCardiacSIVal: TextView? = null


    /**
     * The IQ gain slider and AFE radio controls start null; none of them is looked up from
     * rootView during construction.
     */
    private var mIQGainSeekBar: MultiSeekBar? = null
    private var radioButtonAfeRin0: RadioButton? = null
    private var radioButtonAfeRin1: RadioButton? = null
    private var radioButtonAfeRin2: RadioButton? = null
    private var radioButtonAfeRin3: RadioButton? = null
    private var radioGroupAfeLnaGain: RadioGroup? = null
    private var radioGroupAfeOClamp: RadioGroup? = null
    private var radioGroupAfeBw: RadioGroup? = null
    private var radioGroupAfeRin: RadioGroup? = null

    private var pwMeasureData: PwMeasureStatistics? = null

    /**
     * Feature flags in this block all start false, and DicomRecordingFrame starts at 0.
     */
    private var LAB_TEST_ON: Boolean = false
    private var AI_status: Boolean = false
    private var AI_MSK_status: Boolean = false
    private var DicomRecordingFrame = 0
    private var SAVE_PARAMETER_INFO_AND_IMG: Boolean = false

    private var about: String? = null
    /**
     * Public fields: channelList and channel5GList are nullable IntArray values that start null,
     * so readers must handle null before indexing. changeChannel is a public Int starting at 0.
     */
    var channelList: IntArray? = null
    var channel5GList: IntArray? = null
    var changeChannel = 0
    private var switchChangeChannel = false
    private var clickedMenuChangeChannel = false
    private var switchReconnection = false
    private var wouldReconnection = false
    private var tvUpPortrait: TextView? = null
    private var tvDownPortrait: TextView? = null
    private var imgIQScan: ImageView? = null

    private var lytPresetProbeTypeTab: LinearLayout? = null
    private var imgPresetProbeType: ImageView? = null
    private var lytPresetProbeTypeTab2: LinearLayout? = null
    private var imgPresetProbeType2: ImageView? = null
    private var capturedArea: FrameLayout? = null
    private var txvHR: TextView? = null
    private var txvOBCalendar: TextView? = null
    private var mOBCalendarPanel: View? = null
    private var radioGroupOB: RadioGroup? = null
    private var radioGroupBtnLMP: RadioButton? = null
    private var radioGroupBtnEDD: RadioButton? = null
    private var lytOBInput: FrameLayout? = null
    private var mSrcRect: Rect? = null
    private var mDestRect: Rect? = null
    private var lytOBLMP: LinearLayout? = null
    private var lytOBEDD: LinearLayout? = null
    private var lytOBWeight: LinearLayout? = null
    private var lytOBGA: LinearLayout? = null
    private var lytOBCRLAge: LinearLayout? = null
    private var lytOBGSAge: LinearLayout? = null
    private var lytOBBPDAge: LinearLayout? = null
    private var lytOBHCAge: LinearLayout? = null
    private var lytOBFLAge: LinearLayout? = null
    private var lytOBDOC: LinearLayout? = null
    private var lytOBACAge: LinearLayout? = null
    /**
     * OBTableOn starts false, whereas VentricleTableOn further down starts true.
     */
    private var OBTableOn: Boolean = false
    private var choiceOBId: Int = 0
    private var getSecondBladder: Boolean = false
    private var imgBladderCancel1: ImageView? = null
    private var capturedArea1: LinearLayout? = null
    /**
     * Declared as UsImageView, the same type as mImageView below, so either can hold a view of
     * that class.
     */
    private var usBladderImage1: UsImageView? = null
    private var getFirstBladder: Boolean = false
    private var txvBladderVol: TextView? = null
    private var showBladderMeasureStep: Boolean = false
    private var getImportImg: Boolean = false
    private var captureBladderImage1: Bitmap? = null
    private var captureBladderImage2: Bitmap? = null
    private var tgcControl: LinearLayout? = null
    private var BtoPD = false
    private var txv_load: TextView? = null
    private var imgMorePortrait: ImageView? = null

    private var mFloatPanel_StateId: Int = 0

    private var currPresetGroupID: Int = 0

    private var usImageWidth: Int = 0
    private var miFreezeSeconds: Int = 0
    /**
     * Starts at -1, so it differs from frameCount, which starts at 0.
     */
    private var frameCountAfterPreset: Int = -1 // frame count after preset.

    private var frameCount: Int = 0
    private var minFrames: Int = 0
    private var mPanel_seekbar: View? = null
    private var mPanel_Preset: View? = null

    private var mP_seekbar: SeekBar? = null
    private var end_mPanel_seekbar: ImageView? = null
    private var mPWMode: Button? = null
    private var mPWMode_enter: Button? = null
    private var mPWMode_enter_Portrait: ImageView? = null
    private var mPWMode_exit: Button? = null
    private var mPWMode_exit_Portrait: ImageView? = null

    private var mCMode: Button? = null
    private var mBMode: Button? = null
    private var mBModePortrait: TextView? = null
    private var mBtnC_BrejEnable: Button? = null
    private var mBtnC_FpgaPersistence: Button? = null
    private var mBtnC_ColorFocusDepth: Button? = null
    private var mBtnC_VarianceThreshold: Button? = null
    private var mBtnC_HalfBeam: Button? = null
    private var mBtnPD_DPDSwitch: Button? = null
    private var mBtnPD_TruePDSwitch: Button? = null
    private var mPDMode: Button? = null


    /**
     * The CheckBox and EditText fields come in pairs that share a suffix, for example cbProbe_Geom
     * with edtProbe_Geom. Each field is assigned on its own, so one being non-null says nothing
     * about its partner.
     */
    private var mBtnM_prf: Button? = null
    private var cbProbe_Geom: CheckBox? = null
    private var edtProbe_Geom: EditText? = null
    private var cbGain_Ctrl_B: CheckBox? = null
    private var edtGain_Ctrl_B: EditText? = null
    private var cbIQ_Gain_B: CheckBox? = null
    private var edtIQ_Gain_B: EditText? = null
    private var cbTGC_Table_B: CheckBox? = null
    private var edtTGC_Table_B: EditText? = null
    private var cbTGC_Table_C: CheckBox? = null
    private var edtTGC_Table_C: EditText? = null
    private var cbTz_Table: CheckBox? = null
    private var edtTz_Table: EditText? = null
    private var cbLog_Table: CheckBox? = null
    private var edtLog_Table: EditText? = null
    private var cbLog_Table_P: CheckBox? = null
    private var edtLog_Table_P: EditText? = null
    private var cbR_Table: CheckBox? = null
    private var edtR_Table: EditText? = null
    private var cbR_Table_Odd: CheckBox? = null
    private var edtR_Table_Odd: EditText? = null
    private var cbFIR_63_TAP: CheckBox? = null
    private var edtFIR_63_TAP: EditText? = null
    private var cbPoly_Reg_WallF: CheckBox? = null
    private var edtPoly_Reg_WallF: EditText? = null
    private var cbApo_Profile: CheckBox? = null
    private var edtApo_Profile: EditText? = null
    private var cbTx_pattern: CheckBox? = null
    private var edtTx_pattern: EditText? = null
    private var cbGain_Ctrl_Mag: CheckBox? = null
    private var edtGain_Ctrl_Mag: EditText? = null
    private var cbTx_Tb_Conv60: CheckBox? = null
    private var edtTx_Tb_Conv60: EditText? = null
    private var cbTx_Tb_Tx: CheckBox? = null
    private var edtTx_Tb_Tx: EditText? = null
    private var cbTx_Tb_Linear: CheckBox? = null
    private var edtTx_Tb_Linear: EditText? = null
    private var cbTx_Tb_Conv50: CheckBox? = null
    private var edtTx_Tb_Conv50: EditText? = null
    private var cbTx_Tb_Rx: CheckBox? = null
    private var edtTx_Tb_Rx: EditText? = null
    private var cbTx_Tb_MC: CheckBox? = null
    private var edtTx_Tb_MC: EditText? = null
    private var cbTx_Patt_32_B: CheckBox? = null
    private var edtTx_Patt_32_B: EditText? = null
    private var cbTx_Patt_32_C: CheckBox? = null
    private var edtTx_Patt_32_C: EditText? = null
    private var cbTx_Event_Apo: CheckBox? = null
    private var edtTx_Event_Apo: EditText? = null
    private var edtTx_Apodiztion: EditText? = null
    private var cbTx_Apodiztion: CheckBox? = null
    private var cbSPI_Flash_WD: CheckBox? = null
    private var edtSPI_Flash_WD: EditText? = null
    private var mBtnC_PersistCoef_Portrait: TextView? = null

    private var mToggleScan: Button? = null
    private var mToggleScanPortrait: ImageView? = null

    /**
     * Status text views for battery, temperature and power start null.
     */
    private var textViewBatteryLevel: TextView? = null
    private var mTextViewTemperature: TextView? = null
    private var mTextViewVoltageCurrentPower: TextView? = null

    private var txvLabFPS: TextView? = null
    private var txvLabAvgTime: TextView? = null
    private var txvLabErrTolFrame: TextView? = null
    private var txvLabErrRate: TextView? = null
    private var txvLabSecond: TextView? = null
    private var btnLabStart: Button? = null
    private var btnLabStop: Button? = null
    private var mLabTest: Runnable? = null
    private var btnSetThermalThrottle: Button? = null
    private var imgBtnDual_B: ImageView? = null

    /**
     * labStartStatus starts false. btnLabStart, btnLabStop and mLabTest, declared above, all start
     * null.
     */
    private var labStartStatus = false
    /**
     * The list reference is fixed for the object's life; the list starts empty and its contents
     * can change.
     */
    private val OBValueArrayList = ArrayList<Double>()
    /**
     * Six fixed letter combinations. specialCombination, declared further down as "ABH", is not
     * among them, so a search of this array alone will not match it.
     */
    private val OBValueCombArrayList = arrayOf("ABFH", "ABF", "AFH", "AB", "AF", "AH")
    private var cMultiFrameData: MultiFrameData? = null

    /**
     * Nullable FrameLayout and Intent slots that start null and are not assigned during
     * construction.
     */
    private var frmCapturedAreaPortrait: FrameLayout? = null
    private var mIntentQ: Intent? = null


    private var quick_cache = false
    private var frameNum: Int = 0
    private var exportCineRawOn: Boolean = false
    private var exportImage: Boolean = false
    private var lytRightImg: LinearLayout? = null
    private var txvXVoltage: TextView? = null
    private var txvXGain: TextView? = null
    private var txvXGrayMap: TextView? = null
    private var txvXDR: TextView? = null
    private var txvXRx: TextView? = null
    private var txvXMI: TextView? = null
    private var txvXTI: TextView? = null
    private var txvXDepth: TextView? = null
    private var txvXPreset: TextView? = null
    private var imgSetBPPortrait: ImageView? = null

    /**
     * Starts false, so a first check of it right after construction takes the false branch.
     */
    private var mbUpdateBatterylevel = false

    private var engBtnB_cycle: Button? = null
    private var engBtnC_cycle: Button? = null
    private var engBtnPW_cycle: Button? = null

    private var txvBurningVbat: TextView? = null
    private var txvBurningTime: TextView? = null

    /**
     * Both Runnable fields start null; nothing is posted during construction.
     */
    private var mBurningTest: Runnable? = null
    private var mBurningTime: Runnable? = null

    private var imgSharePortrait: ImageView? = null


    /**
     * Created during field initialization with the no-argument Handler constructor, which binds to
     * the Looper of the constructing thread and throws if that thread has none. Anything posted
     * through it runs on that same thread.
     */
    private val mHandler = Handler()

    /**
     * Cine and export drawing state. c, exportBitmap and mMatrix start null; currCineIndex and
     * miUpdateNewSizeBmp start at 0; stopSetBitmap starts false.
     */
    private var c: Canvas? = null
    private var currCineIndex: Int = 0
    private var stopSetBitmap = false
    private var miUpdateNewSizeBmp = 0
    private var exportBitmap: Bitmap? = null
    private var mMatrix: Matrix? = null
    private var bMotionData_Show = false
    private var engBtnB_MotionData: Button? = null

    private var frmBodyMarkWrapperView: FrameLayout? = null
    private var mBtnB_MultiFocus: Button? = null
    private var mBtnB_MultiFocus_Portrait: TextView? = null
    /**
     * Each of these three string constants holds its own name as its value. annotateImgType,
     * declared after them, starts null rather than at any of them.
     */
    private val UP_IMG = "UP_IMG"
    private val RIGHT_IMG = "RIGHT_IMG"
    private val LEFT_IMG = "LEFT_IMG"
    private var annotateImgType: String? = null

    private var txvCurrentAdjustParam: TextView? = null
    private var txvCurrentAdjustValue: TextView? = null
    private var txvCurrentSciStatus: TextView? = null

    private var mBtnB_MultiFocusDepthRatio: Button? = null
    private var mBtnB_MultiFocusDepthRatio_Portrait: TextView? = null

    private var mBtnB_dynamic_range: Button? = null
    private var mBtnB_dynamic_range_Portrait: TextView? = null
    private var mBtnC_dynamic_range: Button? = null
    private var mBtnB_advanced_setting: Button? = null
    private var mBtnC_advanced_setting: Button? = null
    private var mBtnB_enhancement: Button? = null
    private var mBtnB_enhancement_Portrait: TextView? = null

    private var mBtnPW_freq: Button? = null
    private var mBtnPW_freq_Portrait: TextView? = null
    private var btnOBCancel: Button? = null
    private var btnOBConfirm: Button? = null
    /**
     * Nullable and null at start, unlike depthPW and depProgress, which start at zero. Reads of it
     * must handle null.
     */
    private var currentDepth: Float? = null

    private var mCounter = 0
    private var mCounter_pre = 0

    /**
     * These switches are stored as Float values starting at 0f, not as Boolean, so they are
     * compared as numbers.
     */
    private var enableSpatialCompounding = 0f
    private var enableViewExtension = 0f

    private var enableNeedleEnhancement = 0f
    /**
     * The only mode field here with a non-null start value, Probe.EnumMode.MODE_B; mode and
     * scanMode both start null.
     */
    private var fakeMode = Probe.EnumMode.MODE_B

    /**
     * isPresetFirstLoaded starts false, while firstEnterPWmode starts true.
     */
    private var isPresetFirstLoaded = false
    private var firstEnterPWmode: Boolean = true

    private var mIsNormalDualScreen = false
    private var mTgcSeekBar: MultiSeekBar? = null

    /**
     * normalDualScreen_Ready and normalDualScreen_Step both start at 0, which matches neither
     * normalDualScreen_Live (1) nor normalDualScreen_Freeze (2), so a fresh object is in neither
     * state.
     */
    private var normalDualScreen_Ready = 0
    private var normalDualScreen_Step = 0

    private val normalDualScreen_Live = 1
    private val normalDualScreen_Freeze = 2
    private var seekBarDualScreenL: SeekBar? = null
    private var seekBarDualScreenR: SeekBar? = null

    private var mLVOTEditPanel: View? = null
    /**
     * Starts at 1, unlike most Int fields in this class, which start at 0.
     */
    private var gSensor = 1

    private var mToast: Toast? = null

    private var imgCenterLine: ImageView? = null
    private var closeCenterLine = false
    private var preset_partid = 0

    /**
     * Motion-sensor text views for time, three acceleration axes and three gyro axes; all start
     * null.
     */
    private var m_txvGlobal_time: TextView? = null
    private var m_txvAcc_x: TextView? = null
    private var m_txvAcc_y: TextView? = null
    private var m_txvAcc_z: TextView? = null
    private var m_txvGyro_wx: TextView? = null
    private var m_txvGyro_wy: TextView? = null
    private var m_txvGyro_wz: TextView? = null

    private var depProgress: Int = 0

    private var nestedScrollView: ScrollView? = null

    /**
     * Holds a builder rather than a dialog, so a dialog exists only once create() is called on it.
     */
    private var lelAlertDlg: AlertDialog.Builder? = null

    /**
     * A val built once with the argument 16, so the same MotionSensorData object serves the whole
     * life of this class.
     */
    private val cMotionSensorData: MotionSensorData = MotionSensorData(16)
    /**
     * A fixed 1024, numerically equal to BASELINE_Y_POINT below but declared separately, so
     * changing one does not change the other.
     */
    private val MOTIONDATA_CAPACITY = 1024

    private val COUNT_PER_G = 16000
    private val BASELINE_Y_POINT = 1024;
    /**
     * Derived from COUNT_PER_G: 16000 * 2 = 32000. BASELINE_Y_POINT is already an Int, so the
     * toInt() calls below return the same 1024.
     */
    private val SCALE_HALF_SCREEN_DELTA_Y = COUNT_PER_G * 2;

    /**
     * Each motion channel keeps a current value and a _pre value. All twelve start at
     * BASELINE_Y_POINT, 1024, so each pair holds equal values until one of the two is updated.
     */
    private var Acc_x_plot_y = BASELINE_Y_POINT.toInt()
    private var Acc_x_plot_y_pre = BASELINE_Y_POINT.toInt()
    private var Acc_y_plot_y = BASELINE_Y_POINT.toInt()
    private var Acc_y_plot_y_pre = BASELINE_Y_POINT.toInt()
    private var Acc_z_plot_y = BASELINE_Y_POINT.toInt()
    private var Acc_z_plot_y_pre = BASELINE_Y_POINT.toInt()
    private var Gyro_wx_plot_y = BASELINE_Y_POINT.toInt()
    private var Gyro_wx_plot_y_pre = BASELINE_Y_POINT.toInt()
    private var Gyro_wy_plot_y = BASELINE_Y_POINT.toInt()
    private var Gyro_wy_plot_y_pre = BASELINE_Y_POINT.toInt()
    private var Gyro_wz_plot_y = BASELINE_Y_POINT.toInt()
    private var Gyro_wz_plot_y_pre = BASELINE_Y_POINT.toInt();

    private var SelectedPresetTitle: String = ""

    private var imgRightExport: ImageView? = null
    private var imgLeftImport: ImageView? = null
    private var imgRightImportUpdate: ImageView? = null

    private var imgVentricleTapIcon: ImageView? = null
    private var lytVentricleTap: LinearLayout? = null
    private var lytVentricleTapPortrait: LinearLayout? = null

    private var saveImageFileTime: String = ""
    private var createFolderTime: String = ""

    private var autoEnvelope: Boolean = true

    /**
     * Two separate countdown counters: countDown starts at 3 and videoCntDown, declared further
     * down, at 4. Changing one does not reset the other.
     */
    private var countDown = 3
    private var mRecordVideoModePanel: View? = null
    private var countDownRecording: Runnable? = null

    private val SCREEN_RECORD_MP4 = 1
    private val SCREEN_RECORD_MULTIFRAME = 1
    private var SCREEN_RECORD_NONE = 0
    /**
     * Starts at SCREEN_RECORD_NONE, which is 0.
     */
    private var screenRecordMode = SCREEN_RECORD_NONE
    // For Multi records -------------------------------
    private var CineBitmapBuffer: Bitmap? = null
    /**
     * Multi-frame recording starts idle: both record counters are 0, both flags are false and the
     * buffer bitmap is null.
     */
    private var multiFrameTotalRecordMaxNum = 0
    private var multiFrameCurrRecordNum = 0
    private var isEndMultiFrameRecording = false; // indicating if recording should end.
    private var isMultiFrameRecording = false; // indicating if we start recording multiImages
    private var lytRecordVideoModeDlg: LinearLayout? = null

    /**
     * Both FPS values start at 0f, and mStartCaptureMultiFrame starts null.
     */
    private var fSetFPS4MultiFrame = 0f
    private var fRecoveryFPS4MultiFrame = 0f
    private var mStartCaptureMultiFrame: Runnable? = null
    private var isEndExam: Boolean = false

    private var videoCntDown = 4
    private var BLADDER_NONE_CAPTURE = 0
    private val BLADDER_ONE_CAPTURE = 1
    private val BLADDER_TWO_CAPTURE = 2
    /**
     * Starts at BLADDER_NONE_CAPTURE, 0; the other two states are 1 and 2.
     */
    private var bladderStatus = BLADDER_NONE_CAPTURE

    /**
     * Five entries, all true at start. booleanArrayOf fixes the length at 5, so entries can be
     * flipped but not added, and an index outside 0..4 throws.
     */
    private var preset_allow = booleanArrayOf(true, true, true, true, true)
    /**
     * context and activity are vals without initializers, so Kotlin requires init to assign each
     * exactly once; neither can be reassigned later.
     */
    private val context: Context;
    private val activity: Activity;

    /**
     * autoMeasure starts false, while autoEnvelope, declared above, starts true.
     */
    private var autoMeasure: Boolean = false

    /**
     * reConnect_On starts false and reConnectType at 0.
     */
    private var reConnect_On: Boolean = false
    private var reConnectType = 0

    /**
     * A fixed string whose value is its own name.
     */
    private val LEL_FREEZE_TIMER_SEC = "LEL_FREEZE_TIMER_SEC"
    private var gainTxtUpdate = ""

    private var engBtnPW_deci: Button? = null
    private var engBtnPW_ensemble: Button? = null

    /**
     * The list starts empty. specialCombination is a separate constant, not an entry of the list.
     */
    private val ageArrayList = ArrayList<String>()
    private val specialCombination = "ABH"
    private var fullscreenOn = false
    private var imgBladderCapture: ImageView? = null
    /**
     * Typed as the androidx.appcompat AlertDialog, while ad, OBInputAlert, recordVideoPanelAlert
     * and disconnectPanelAlert use android.app.AlertDialog. The two classes are unrelated types,
     * so a value of one cannot be assigned to a field of the other.
     */
    private var SysAlert: androidx.appcompat.app.AlertDialog? = null
    private var nDICOMRecordSettingProgress: Int = 0

    private var engBtnC_frame_rate: Button? = null
    private var engBtnC_mirror: Button? = null
    private var ad: AlertDialog? = null

    private var CurrBitmapNull: Bitmap? = null
    /**
     * Eight entries, each 20f. floatArrayOf fixes the length at 8, so any index outside 0..7
     * throws ArrayIndexOutOfBoundsException.
     */
    private val currentIqGainArrayIndex = floatArrayOf(20f, 20f, 20f, 20f, 20f, 20f, 20f, 20f);

    /**
     * Public arrays of five Long values, all 0 at start. Because they are vals, the array
     * references are fixed, but callers can overwrite single entries.
     */
    var mbHits = LongArray(5)
    var mcHits = LongArray(5)
    private var engBtnB_SetLoopMode: Button? = null
    private var isHideDual = false

    private var engBtnB_compound: Button? = null
    private var engBtnB_ScanLine: Button? = null
    private var engBtnB_exportCineRaw: Button? = null
    private var mDepthseekbar: SeekBar? = null
    private var mDepthseekbar_half: SeekBar? = null
    private var depth_seekBar_frame2: FrameLayout? = null
    /**
     * Two PopupwindowMeasure slots, popupwindowMeasure and popupwindowMeasure_LR, both start null
     * and are independent of each other.
     */
    private var popupwindowMeasure: PopupwindowMeasure? = null
    private var shareActivityDisplay = false
    private var popupwindowMeasure_LR: PopupwindowMeasure? = null
    private var progressDialog: Dialog? = null
    private var pwAutoEnvelopeClickListener: View.OnClickListener? = null
    private var pwAutoMeasureClickListener: View.OnClickListener? = null
    private var pwWallFilterClickListener: View.OnClickListener? = null

    private var lytDisconnectBtn: LinearLayout? = null
    private var lytDisconnectDlg: LinearLayout? = null
    private var isAnnotateEmpty: Boolean = false

    /**
     * Battery alert flags for three levels, all false at start, so none counts as already raised
     * when the object is new.
     */
    private var alertBatteryLevel3 = false
    private var alertBatteryLevel10 = false
    private var alertBatteryLevel15 = false
    private var mEnd_preset: ImageView? = null
    private var imgSaveImagePortrait: ImageView? = null
    private var pwPRFClickListener: View.OnClickListener? = null
    private var OverHeat: Boolean = false
    private var b_eng_open: Boolean = false
    private var c_eng_open: Boolean = false
    private var previousOrientation: Int = 0

    private var pwReverseClickListener: View.OnClickListener? = null
    private var pwGainClickListener: View.OnClickListener? = null
    private var pwBaselineClickListener: View.OnClickListener? = null
    private var pwGateClickListener: View.OnClickListener? = null
    private var pwAngleClickListener: View.OnClickListener? = null

    private var voiceStatus: Boolean = false

    /**
     * BatteryLevel and Temperature are plain Int values starting at 0.
     */
    private var BatteryLevel = 0
    private var Temperature = 0

    /**
     * popupWindow and popupWindowPortrait are android.widget.PopupWindow, whereas mPopupMenu
     * further down is the androidx.appcompat PopupMenu.
     */
    private var popupWindow: PopupWindow? = null
    private var imgModePortrait: ImageView? = null
    private var txvVeterinaryUse: TextView? = null
    private var allowChangeWiFiChannel: Boolean = false

    private var mListPresettings: ArrayList<SetInfo>? = null
    private var preset_alert_checkbox: CheckBox? = null
    /**
     * Starts false, paired by name with preset_alert_checkbox, which starts null.
     */
    private var preset_alert_checkbox_status:Boolean = false

    private var isDisconnect:Boolean = false

    private var defaultPresetName:String = ""
    private var shareFilePath:String? = null
    private var shareName:String? = null
    private var shareBirthday:String? = null
    private var shareMRN:String? = null
    private var isScreenShot: Boolean = false
    private var shareGender:String? = null
    private var edtBModeThermalThrottle: EditText? = null
    private var edtCModeThermalThrottle: EditText? = null

    /**
     * Bitmap, Paint and Canvas buffers for the current image, PW and motion data all start null,
     * so each needs creating before first drawing use.
     */
    private var CurrBitmapBuffer:Bitmap? = null

    private var PwBitmapBuffer:Bitmap? = null
    private var PwBitmapBuffer_half:Bitmap? = null
    private var PaintMotionData: Paint? = null
    private var CanvasMotionData: Canvas? = null
    private var MotionDataBitmapBuffer: Bitmap? = null
    private var imgVentricleHeight: ImageView? = null
    private var imgVentricleHR: ImageView? = null
    private var imgVentricleWeight: ImageView? = null
    /**
     * Body-mark geometry starts at zero: bodyMarkDegree is an Int, and the circle, start, end and
     * radius values are Float 0.0f.
     */
    private var bodyMarkDegree = 0
    private var bodyMarkCir_x = 0.0f
    private var bodyMarkCir_y = 0.0f
    private var bodyMarkStart_x = 0.0f
    private var bodyMarkStart_y = 0.0f
    private var bodyMarkEnd_x = 0.0f
    private var bodyMarkEnd_y = 0.0f
    private var bodyMarkR = 0.0f
    private var isTHIOn = false

    private var txvRecordVideoModeTitle: TextView? = null

    /**
     * PwBufferIndexNow and PwBufferIndexMax both start at 0.
     */
    private var PwBufferIndexNow = 0
    private var PwBufferIndexMax = 0

    private var txv_FPGA_Version: TextView? = null
    private var txv_Ker_Version: TextView? = null

    private var viewTitleLine: View? = null
    private var wholeArea: FrameLayout? = null
    private var prePw = false

    private var frameRate: String? = null
    private var afeTermination: Int = 0
    /**
     * dualStatus starts false, matching isHideDual and mIsNormalDualScreen above.
     */
    private var dualStatus: Boolean = false
    private var forceRunning = false
    private var imgCalendarPortrait: ImageView? = null
    private var getConnectionError = false
    private var samplenumPW = 0

    private var prefs: SharedPreferences? = null
    private var OBInputAlert: AlertDialog? = null

    private var presetPosition: Int = 0
    private var depthPW: Float = 0f

    private var firstSetProbe = false

    private var imgCenterLinePortrait: ImageView? = null
    private var txvvoltitle: TextView? = null

    /**
     * Six levels, 5 through 10. nDICOMRecordSettingCurrLevel starts at 5, the entry at index 0,
     * nDICOMRecordImageSize starts at 800, and nDICOMRecordSettingProgress, declared above, starts
     * at 0.
     */
    private val nDICOMRecordSettingLevel = arrayOf(5, 6, 7, 8, 9, 10)
    private var nDICOMRecordSettingCurrLevel = 5
    private var nDICOMRecordImageSize = 800

    private var mDefpart_idx = -1

    private var mFrmVideoMaking: LinearLayout? = null

    /**
     * bodyMarkIcon starts as "N", and bodyMarkPath is a val list that starts empty.
     */
    private var bodyMarkIcon = "N"
    private val bodyMarkPath = mutableListOf<String>()

    /**
     * A val list starting empty; views can be added or removed, but the list object stays the
     * same.
     */
    private val engineerViewComponents: MutableList<View> = mutableListOf()

    private var isGeneral = true

    private var imgParasTuningPortrait: ImageView? = null

    /**
     * The AI and mode flags in this block all start false, except VentricleTableOn and
     * clickBodyMark, which start true.
     */
    private var AI_Bladder_status: Boolean = false
    private var AI_EF_status: Boolean = false
    private var AI_IMT_status: Boolean = false
    private var AI_IVC_isVentilated: Boolean = false
    private var AI_IVC_status: Boolean = false
    private var AI_MSK_L_status: Boolean = false
    private var EXE_AI_MSK_L: Boolean = false
    private var EXE_AI_MSK_R: Boolean = false
    private var IsTrueMmode: Boolean = false
    private var LowBattery: Boolean = false
    private var applyPresetIfBmodeSwitched: Boolean = false
    private var canShowBladder: Boolean = false
    private var doSetParaAfterPreset: Boolean = false
    private var mirrorUpDownStatus: Boolean = false
    private var notifyImageWidthChanged: Boolean = false
    private var VentricleTableOn: Boolean = true
    private var clickBodyMark: Boolean = true

    /**
     * These counters start at zero. recordStart is a Long starting at 0L, and enableMultiFocus,
     * like the other enable fields, is a Float 0f.
     */
    private var CurrentPresetId: Int = 0
    private var UI_frmaeRate: Int = 0
    private var decimationPW: Int = 0
    private var recordStart: Long = 0L
    private var enableMultiFocus = 0f
    /**
     * allWallFilterFreq and videoPng start null; reads must handle null before indexing.
     */
    private var allWallFilterFreq: FloatArray? = null
    private var videoPng: Array<Bitmap>? = null
    private var LineBitmapBuffer: Bitmap? = null
    private var canvasPW: Canvas? = null
    private var pwBaseline0Paint: Paint? = null
    private var pwPaint: Paint? = null
    private var timePaint: Paint? = null
    private var scanMode: Probe.EnumMode? = null
    private var disconnectPanelAlert: AlertDialog? = null
    private var activityBmode: RelativeLayout? = null
    private var relativeInfo: RelativeLayout? = null
    private var mPopupMenu: PopupMenu? = null
    private var popupWindowPortrait: PopupWindow? = null
    private var mImageView: UsImageView? = null
    private var edtAnnotate: MovableEditText? = null
    private var mChkC_ByPwr: CheckBox? = null
    private var mChkC_GainCtrl: CheckBox? = null
    private var mDisconnectPanel: View? = null
    private var mThermalThrottlePanel: View? = null

    private var imgCenterLineClickListener: View.OnClickListener? = null
    private var imgDualBClickListener: View.OnClickListener? = null
    private var imgFullClickListener: View.OnClickListener? = null
    private var mModeClickListener: View.OnClickListener? = null
    private var mPRFClickListener: View.OnClickListener? = null
    private var pdModeClickListener: View.OnClickListener? = null
    private var pwFreqClickListener: View.OnClickListener? = null
    private var pwModeClickListener: View.OnClickListener? = null

    private var seekBarLoops: SeekBar? = null
    private var seekBarLoopsGroup: LinearLayout? = null
    private var seekBarLoopsLeft: ImageView? = null
    private var seekBarLoopsRight: ImageView? = null

    private var imgMModeLyr: LinearLayout? = null
    private var imgPWModeLyr: LinearLayout? = null
    private var lytCardiacEdit: LinearLayout? = null
    private var lytFreeze: LinearLayout? = null
    private var lytInfo: LinearLayout? = null
    private var lytLVOTEditDialog: LinearLayout? = null
    private var lytLabTest: LinearLayout? = null
    private var lytMainView: LinearLayout? = null
    private var lytMenu: LinearLayout? = null
    private var lytPWInfo: LinearLayout? = null
    private var mLL_ByPwr: LinearLayout? = null
    private var mLL_GainCtrl: LinearLayout? = null
    private var tgcControlPortrait: LinearLayout? = null
    private var frmBladderImage1: FrameLayout? = null
    private var fytRecordVideoModeArea: FrameLayout? = null

    /**
     * btnTGC is declared as a TextView and btnTGCPortrait as an ImageView, not as Button, so views
     * assigned here must match those types.
     */
    private var btnTGC: TextView? = null
    private var btnTGCPortrait: ImageView? = null
    private var clickBody: ImageView? = null
    private var imgAIMeasurePortrait: ImageView? = null
    private var imgAnnotatePortrait: ImageView? = null
    private var imgDisconnectIcon: ImageView? = null
    private var imgDualBPortrait: ImageView? = null
    private var imgFull: ImageView? = null
    private var imgHideDual: ImageView? = null
    private var imgMModeRuler1: ImageView? = null
    private var imgMModeRuler2: ImageView? = null
    private var imgMeasureInfoPortrait: ImageView? = null
    private var imgMenu: ImageView? = null
    private var imgPWModeRuler1: ImageView? = null
    private var imgPWModeRuler2: ImageView? = null
    private var imgPresetAdd: ImageView? = null
    private var imgScreenRecord: ImageView? = null
    private var imgScreenShot: ImageView? = null
    private var imgVideoPortrait: ImageView? = null

    private var btnDisconnectBack: Button? = null
    private var btnDisconnectKeep: Button? = null
    private var btnRecordCancel: Button? = null
    private var btnRecordDCM: Button? = null
    private var btnRecordMP4: Button? = null

    /**
     * Engineering-panel buttons, all null at start and not looked up during construction.
     */
    private var engBtnB_Beamform: Button? = null
    private var engBtnB_Burning: Button? = null
    private var engBtnB_DumpTable: Button? = null
    private var engBtnB_Gamma: Button? = null
    private var engBtnB_IirLpf: Button? = null
    private var engBtnB_Jpeg: Button? = null
    private var engBtnB_JpegQuality: Button? = null
    private var engBtnB_LogMiddle: Button? = null
    private var engBtnB_RxAperture: Button? = null
    private var engBtnB_RxApo: Button? = null
    private var engBtnB_RxSparse: Button? = null
    private var engBtnB_SaveParamImg: Button? = null
    private var engBtnB_SetChannel: Button? = null
    private var engBtnB_SetThermalThrottle: Button? = null
    private var engBtnB_ThrottleHalfTemperature: Button? = null
    private var engBtnB_TxAperture: Button? = null
    private var engBtnB_fan: Button? = null
    private var engBtnB_ohm_200: Button? = null
    private var engBtnB_ohm_300: Button? = null
    private var engBtnB_ohm_400: Button? = null
    private var engBtnB_ohm_500: Button? = null
    private var engBtnB_reconnection: Button? = null
    private var engBtnC_Jpeg: Button? = null
    private var engBtnC_JpegQuality: Button? = null
    private var engBtnC_Kernel2Size: Button? = null
    private var engBtnC_PersistCoef: Button? = null
    private var engResetAllTgc: Button? = null

    /**
     * Several B-mode controls come as a Button plus a _Portrait TextView. The two are distinct
     * fields of different widget types, so updating one leaves the other as it was.
     */
    private var mBtnBP: Button? = null
    private var mBtnB_ATgcSlope: Button? = null
    private var mBtnB_ATgcStartGain: Button? = null
    private var mBtnB_Blindzone: Button? = null
    private var mBtnB_HPF4: Button? = null
    private var mBtnB_NeedleAngle: Button? = null
    private var mBtnB_NeedleAngle_Portrait: TextView? = null
    private var mBtnB_NeedleEnhance: Button? = null
    private var mBtnB_NeedleEnhance_Portrait: TextView? = null
    private var mBtnB_NeedleGain: Button? = null
    private var mBtnB_NeedleGain_Portrait: TextView? = null
    private var mBtnB_PlanewaveAngle: Button? = null
    private var mBtnB_SpCompounding: Button? = null
    private var mBtnB_SpCompounding_Portrait: TextView? = null
    private var mBtnB_ViewExtension: Button? = null
    private var mBtnB_ViewExtension_Portrait: TextView? = null
    private var mBtnB_VoltageLevel: Button? = null
    private var mBtnB_VoltageLevel_Portrait: TextView? = null
    private var mBtnB_frame_rate: Button? = null
    private var mBtnB_frame_rate_Portrait: TextView? = null
    private var mBtnB_freeze_timer: Button? = null
    private var mBtnB_freeze_timer_Portrait: TextView? = null
    private var mBtnB_freq: Button? = null
    private var mBtnB_freq_Portrait: TextView? = null
    private var mBtnB_gain: Button? = null
    private var mBtnB_gain_Portrait: TextView? = null
    private var mBtnB_gray_map: Button? = null
    private var mBtnB_gray_map_Portrait: TextView? = null
    private var mBtnB_harmonicFocus: Button? = null
    private var mBtnB_harmonicFocus_Portrait: TextView? = null
    private var mBtnB_iDelay: Button? = null
    private var mBtnB_mirror: Button? = null
    private var mBtnB_mirror_Portrait: TextView? = null
    private var mBtnB_mirror_up_down: Button? = null
    private var mBtnB_mirror_up_down_Portrait: TextView? = null
    private var mBtnB_needleEnhanceOutputRawImage: Button? = null
    private var mBtnB_needleEnhancementParam: Button? = null
    private var mBtnB_needleEnhancementParamAdjust: Button? = null
    private var mBtnB_needleFrequency: Button? = null

    private var mBtnC_Kernel2Size_Portrait: TextView? = null
    private var mBtnC_WallFilter: Button? = null
    private var mBtnC_WallFilter_Portrait: TextView? = null
    private var mBtnC_colorAngle: Button? = null
    private var mBtnC_colorAngle_Portrait: TextView? = null
    private var mBtnC_colorFocus: Button? = null
    private var mBtnC_colorInvert: Button? = null
    private var mBtnC_colorInvert_Portrait: TextView? = null
    private var mBtnC_colorPrf: Button? = null
    private var mBtnC_colorPrf_Portrait: TextView? = null
    private var mBtnC_colorSensitivity: Button? = null
    private var mBtnC_colorSensitivity_Portrait: TextView? = null
    private var mBtnC_freeze_timer: Button? = null
    private var mBtnC_freeze_timer_Portrait: TextView? = null
    private var mBtnC_noise: Button? = null
    private var mBtnC_noise_Portrait: TextView? = null
    private var mBtnC_persistence: Button? = null
    private var mBtnC_persistence_Portrait: TextView? = null
    private var mBtnM_prf_Portrait: TextView? = null

    /**
     * PW controls follow the same Button and _Portrait TextView pairing as the B and C controls
     * above.
     */
    private var mBtnPW_WallFilter: Button? = null
    private var mBtnPW_WallFilter_Portrait: TextView? = null
    private var mBtnPW_angle: Button? = null
    private var mBtnPW_angle_Portrait: TextView? = null
    private var mBtnPW_autoEnvelope: Button? = null
    private var mBtnPW_autoEnvelope_Portrait: TextView? = null
    private var mBtnPW_autoMeasure: Button? = null
    private var mBtnPW_autoMeasure_Portrait: TextView? = null
    private var mBtnPW_baseline: Button? = null
    private var mBtnPW_baseline_Portrait: TextView? = null
    private var mBtnPW_gain: Button? = null
    private var mBtnPW_gain_Portrait: TextView? = null
    private var mBtnPW_gate: Button? = null
    private var mBtnPW_gate_Portrait: TextView? = null
    private var mBtnPW_prf: Button? = null
    private var mBtnPW_prf_Portrait: TextView? = null
    private var mBtnPW_reverse: Button? = null
    private var mBtnPW_reverse_Portrait: TextView? = null

    private var mTextViewScanWifiSignal: TextView? = null
    private var textViewAfe: TextView? = null
    private var textViewChannel: TextView? = null
    private var textViewFPS: TextView? = null

    /**
     * Measurement and label text views, all null at start.
     */
    private var txvACCL: TextView? = null
    private var txvACCT: TextView? = null
    private var txvAIMeasure: TextView? = null
    private var txvAIMeasure_Space: TextView? = null
    private var txvAnnotate: TextView? = null
    private var txvBodyMark: TextView? = null
    private var txvConference: TextView? = null
    private var txvDisconnectNote: TextView? = null
    private var txvDisconnectTitle: TextView? = null
    private var txvEDV: TextView? = null
    private var txvEndExam: TextView? = null
    private var txvMainImageViewLabel: TextView? = null
    private var txvMeasure: TextView? = null
    private var txvMeasure_L: TextView? = null
    private var txvMeasure_LSpace: TextView? = null
    private var txvMeasure_R: TextView? = null
    private var txvMeasure_RSpace: TextView? = null
    private var txvPI: TextView? = null
    private var txvPSV: TextView? = null
    private var txvPatientId: TextView? = null
    private var txvPresetProbeType: TextView? = null
    private var txvPresetProbeType2: TextView? = null
    private var txvRI: TextView? = null
    private var txvSB: TextView? = null
    private var txvSD: TextView? = null
    private var txvSaveImage: TextView? = null
    private var txvShare: TextView? = null
    private var txvSubImageViewLabel: TextView? = null
    private var txvTAV: TextView? = null
    private var txvTAVMax: TextView? = null
    private var txvVFC: TextView? = null
    private var txvVFCMax: TextView? = null
    private var txvVFD: TextView? = null
    private var txvVFM: TextView? = null
    private var txvVTI: TextView? = null
    private var txvVideo: TextView? = null
    private var txvVideoSpace: TextView? = null
    private var txvXBeamform: TextView? = null
    private var txvXdc: TextView? = null
    private var txv_recordTime: TextView? = null

    /**
     * Runs after every field initializer above, because it is the last member in declaration
     * order, so fields such as mHandler and cMotionSensorData already exist when it starts.
     */
    init {
        // context and activity come first because the UsbHelper and the dialog built below both
        // need them. Both are declared non-null, so construction cannot finish holding null in
        // either.
        context = ApplicationInitializer.getContext()
        activity = ApplicationInitializer.getInstance().getActivity()
        uniqueProbe = DeviceConnActivity.uniqueProbe
        // Only the three model paths are passed, by name, so every other UsProperties constructor
        // parameter must have a default value. This object must exist before the next line, which
        // wraps this same instance in the USB listener.
        properties = UsProperties(
            modelPath_MSK = UsHelper.getModelPath("msk.onnx"),
            modelPath_BCI = UsHelper.getModelPath("bci.onnx"),
            modelPath_IVC = UsHelper.getModelPath("vbc.onnx")
        )
        // The listener gets the very properties object this class stores, so a change to that
        // object's state from either side is visible to the other.
        usbHelper = UsbHelper(context, UsUsbListener(properties))
        // Replaces the null start value with a new MultiFrameData, so cMultiFrameData is non-null
        // once construction returns.
        cMultiFrameData = MultiFrameData()
        // Built with the activity rather than context, created here but not shown. Because the OK
        // button's listener is null, pressing it just dismisses the dialog, and
        // setCancelable(true) lets the back action dismiss it too.
        SysAlert = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setMessage(context.getString(R.string.alert_bradatra)).setCancelable(true)
            .setPositiveButton(android.R.string.ok, null).create()
        // The only view looked up during construction. findViewById returns null when rootView's
        // tree has no view with this id, and the nullable field can hold that.
        imgParasTuningPortrait = rootView.findViewById(R.id.imgParasTuningPortrait)
    }

    /**
     * Unregisters the helper using the same context it was created with. The helper reference is
     * not cleared afterward, so every further call to destroy reaches unregister again.
     */
    fun destroy() {
        usbHelper?.unregister(context)
    }
}
