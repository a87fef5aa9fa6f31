package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MovableEditText;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.model.MultiFrameData;
import com.bradatra.viewer.model.Probe;

/**
 * The activity itself is the listener for probe scan, info and USB events, the measure popup, both
 * image view types, body mark rotation, zoom, the TGC seek bar and gesture parameters. Any one of
 * these interfaces can call into this instance.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback
        , Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback
        , MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback
        , MultiSeekBar.TGCCallback, GestureParamCallback {
	private ImageView imgTemperature;
	private ImageView imgScreenShot;
	private ImageView imgScreenShotPortrait;
	private ImageView imgScreenRecord;
	private ImageView imgScreenRecordPortrait;
	private ImageView imgVideoPortrait;
	private ImageView imgIQScan;
	private ImageView imgIQScanPortrait;
	private ImageView imgVoice;
	private ImageView imgMenu;
	private ImageView imgHideDual;
	private ImageView imgDualBPortrait;
	private ImageView imgFull;
	private ImageView imgFullPortrait;
	private ImageView imgCenterLine;
	private ImageView imgCenterLinePortrait;
	private ImageView imgScanBatteryLevel;
	private ImageView imgScanWifiSignal;
	private ImageView imgMeasurePortrait;
	private ImageView imgMeasureInfoPortrait;
	private ImageView imgBodyMarkPortrait;
	private ImageView imgMorePortrait;
	private ImageView imgModePortrait;
	private ImageView imgAnnotatePortrait;
	private ImageView imgAIMeasurePortrait;
	private ImageView imgAppGuidance;
	private ImageView imgAppGuidancePopupItem;
	private ImageView imgDisconnectIcon;
	private ImageView imgVentricleTapIcon;
	private ImageView imgLeftImport;
	private ImageView imgRightImportUpdate;
	private ImageView imgRightExport;
	private ImageView imgFreezeRightSpacePortrait;
	private ImageView imgLiveLeftSpacePortrait;
	private ImageView imgEndThermalThrottle;
	/**
	 * Each check box from cbApo_Profile down has an EditText of the same suffix declared further
	 * below, such as edtApo_Profile.
	 */
	private CheckBox cbSelect_All;

	//CheckBox ID
	private CheckBox cbApo_Profile;
	private CheckBox cbLog_Table;
	private CheckBox cbLog_Table_P;
	private CheckBox cbR_Table;
	private CheckBox cbR_Table_Odd;
	private CheckBox cbTGC_Table_B;
	private CheckBox cbTGC_Table_C;
	private CheckBox cbIQ_Gain_B;
	private CheckBox cbGain_Ctrl_Mag;
	private CheckBox cbGain_Ctrl_B;
	private CheckBox cbTx_pattern;
	private CheckBox cbFIR_63_TAP;
	private CheckBox cbProbe_Geom;
	private CheckBox cbPoly_Reg_WallF;
	private CheckBox cbSPI_Flash_WD;
	private CheckBox cbTx_Tb_Tx;
	private CheckBox cbTx_Tb_Rx;
	private CheckBox cbTx_Tb_Linear;
	private CheckBox cbTx_Tb_MC;
	private CheckBox cbTx_Tb_Conv50;
	private CheckBox cbTx_Tb_Conv60;
	private CheckBox cbTx_Apodiztion;
	private CheckBox cbTx_Event_Apo;
	private CheckBox cbTx_Patt_32_C;
	private CheckBox cbTx_Patt_32_B;
	private CheckBox cbTz_Table;
	private FrameLayout depth_seekBar_frame2;

	private FrameLayout frmViewImage;
	private FrameLayout frmVentricleDrawerEdit;
	private FrameLayout frmHipJoint;
	private FrameLayout frmBodyMarkWrapperView;
	private FrameLayout fytRecordVideoModeArea;
	private LinearLayout ltyCapturedAreaToolsPortrait;
	private FrameLayout frmCapturedAreaTools;
	private LinearLayout capturedArea1;
	private FrameLayout capturedArea;
	private FrameLayout frmCapturedAreaPortrait;
	private FrameLayout frmAppGuidance;
	private FrameLayout lytOBInput;
	private FrameLayout frmLVOTEditDialog;
	private ImageView end_mPanel_seekbar;
	private LinearLayout ltyModePanel;
	private LinearLayout lytMenu;
	private LinearLayout lytMenuPortrait;
	private LinearLayout lytDisconnectDlg;
	private LinearLayout lytDisconnectBtn;
	private LinearLayout lytRecordVideoModeDlg;
	private LinearLayout lytLabTest;
	private LinearLayout lytFreeze;
	private LinearLayout lytFreezeLeftPortrait;
	private LinearLayout lytFreezeRightPortrait;
	private LinearLayout lytLiveLeftPortrait;
	private LinearLayout lytLiveRightPortrait;
	private LinearLayout lytInfo;
	private LinearLayout lytInfoPortrait;
	private LinearLayout lytPWInfo;

	private LinearLayout lytVentricleTap;
	private ImageView imgVentricleHeight;
	private ImageView imgVentricleWeight;
	private ImageView imgVentricleHR;
	private EditText edtVentricleHeight;
	private EditText edtVentricleWeight;
	private EditText edtVentricleHR;
	private LinearLayout lytVentricleTapPortrait;
	private LinearLayout lytVentricleDrawer;
	private LinearLayout lytVentricleDrawerWindow;

	private LinearLayout lytRightImg;
	/**
	 * Despite the img prefix, these two are LinearLayout containers. The MImageView fields are
	 * imgMMode and imgPWMode.
	 */
	private LinearLayout imgMModeLyr;
	private LinearLayout imgPWModeLyr;
	private ImageView imgMModeRuler1;
	private ImageView imgMModeRuler2;
	private ImageView imgPWModeRuler1;
	private ImageView imgPWModeRuler2;
	/**
	 * MImageView callbacks come back to this activity through the IPeakCallback and CommonCallback
	 * interfaces it implements.
	 */
	private MImageView imgMMode;
	private MImageView imgPWMode;

	private LinearLayout lytMainView;
	private LinearLayout lytLVOTEditDialog;

	private ImageView imgBladderCapture;
	private ImageView imgBtnDual_B;
	/**
	 * Bitmap fields keep their pixel memory reachable for as long as the activity is. Each is null
	 * until assigned.
	 */
	private Bitmap captureBladderImage1;
	private Bitmap captureBladderImage2;
	private FrameLayout frmBladderImage1;
	private ImageView imgBladderCancel1;
	private RelativeLayout activityBmode;
	private Button btnOBConfirm;
	private Button btnOBCancel;
	private Button btnRecordMP4;
	private Button btnRecordDCM;
	private Button btnRecordCancel;

	/**
	 * The two TGC controls have different types: btnTGC is a TextView and btnTGCPortrait an
	 * ImageView.
	 */
	private TextView btnTGC;
	private ImageView btnTGCPortrait;

	private String annotateImgType;
	private int annotateOrientation;

	private MovableEditText edtAnnotate;
	/**
	 * Three separate fields, each holding text. An empty field gives an empty string, not a
	 * number.
	 */
	private EditText edtOBYear, edtOBMonth, edtOBDay;

	// cardiac
	private LinearLayout lytCardiacEdit;
	private LinearLayout lytCardiacSummaryTable;
	private LinearLayout lytCardiacSummaryTableContent;
	private LinearLayout lytCardiacSummaryTitle;

	private View appGuidanceView;

	// ob
	private LinearLayout lytOBSummaryTableInput;
	private LinearLayout lytOBACAge;
	private LinearLayout lytOBSummaryTable;
	private LinearLayout lytOBSummaryTableContent;
	private LinearLayout lytOBSummaryTableOthers;
	private LinearLayout lytOBDOC;
	private LinearLayout lytOBGA;
	private LinearLayout lytOBWeight;
	private LinearLayout lytOBEDD;
	private LinearLayout lytOBFLAge;
	private LinearLayout lytOBTLAge;
	private LinearLayout lytOBFIBAge;
	private LinearLayout lytOBULAge;
	private LinearLayout lytOBHLAge;
	private LinearLayout lytOBHCAge;
	private LinearLayout lytOBTCDAge;
	private LinearLayout lytOBCRLAge;
	private LinearLayout lytOBBPDAge;
	private LinearLayout lytOBGSAge;
	private LinearLayout lytOBRADAge;
	private LinearLayout lytOBLMP;
	private LinearLayout lytOBCanineBDAge;
	private LinearLayout lytOBCanineHDAge;
	private LinearLayout lytOBCanineCRLAge;
	private LinearLayout lytOBCanineGSAge;
	private LinearLayout lytOBFelineBDAge;
	private LinearLayout lytOBFelineHDAge;
	private LinearLayout lytOBOvineBPDAge;
	private LinearLayout lytOBOvineCRLAge;
	private LinearLayout lytOBPorcineCRLAge;
	private LinearLayout lytOBPorcineBPDAge;
	private LinearLayout lytOBEquineEODAge;
	private LinearLayout lytOBEquineCDAge;
	private LinearLayout lytOBBovineBPDAge;
	private LinearLayout lytOBBovineCRLAge;
	/**
	 * Starts at 0 until assigned.
	 */
	private int afeTermination;
	private Button mBtnB_HPF4;
	private Button mBtnB_advanced_setting;
	private Button mBtnB_needleFrequency;
	private Button mBtnB_needleEnhanceOutputRawImage;
	private Button mBtnB_needleEnhancementParam;
	private Button mBtnB_needleEnhancementParamAdjust;
	private Button engBtnB_cycle;
	private Button engBtnB_SetThermalThrottle;
	private Button engBtnB_compound;
	private Button engBtnB_Jpeg;
	private Button engBtnB_JpegQuality;
	private Button engBtnB_LogMiddle;
	private Button engBtnB_LogSigmoidK;
	private Button engBtnB_ApMaxStations;
	private Button engBtnB_Beamform;
	private Button engBtnB_Burning;
	private Button engBtnB_DumpTable;
	private Button engBtnB_Gamma;
	private Button engBtnB_IirLpf;
	private Button engBtnB_RxSparse;
	private Button engBtnB_SaveParamImg;
	private Button engBtnB_SciAngle;
	private Button engBtnB_ohm_200;
	private Button engBtnB_ohm_300;
	private Button engBtnB_ohm_400;
	private Button engBtnB_ohm_500;
	private Button engBtnB_reconnection;

	private Button engBtnC_cycle;
	private Button engBtnC_Jpeg;
	private Button engBtnC_JpegQuality;
	private Button engBtnC_Kernel2Size;
	private Button engBtnC_PersistCoef;
	private Button engBtnC_frame_rate;
	private Button engBtnC_mirror;

	private Button engBtnPW_cycle;
	private Button engBtnPW_deci;
	private Button engBtnPW_ensemble;

	private Button engBtnB_exportCineRaw;
	/**
	 * The Portrait variants are typed TextView and the others Button. Only TextView methods apply
	 * to both.
	 */
	private TextView mBtnB_ElastographySensitivity_Portrait;
	private TextView mBtnB_ElastographyInverse_Portrait;
	private TextView mBtnB_ElastographyOpacity_Portrait;
	private TextView mBtnB_MultiFocus_Portrait;
	private Button mBtnB_ElastographySensitivity;
	private Button mBtnB_ElastographyInverse;
	private Button mBtnB_ElastographyOpacity;
	private Button mBtnB_Elastography;
	private TextView mBtnB_Elastography_Portrait;

	private Button mBtnB_PlanewaveAngle;

	private Button mBtnB_NeedleGain;
	private Button mBtnB_NeedleAngle;
	private Button mBtnB_NeedleEnhance;
	private TextView mBtnB_NeedleGain_Portrait;
	private TextView mBtnB_NeedleAngle_Portrait;
	private TextView mBtnB_NeedleEnhance_Portrait;

	private Button mBtnB_Blindzone;
	private Button engRxFreq;
	private Button engSaveCurrentFrame;
	private Button engLoadCurrentFrame;
	private Button engRegRW;
	private Button engResetAllTgc;
	private Button engBtnB_fan;
	/**
	 * These EditTexts share suffixes with the cb check boxes above. EditText content is text, and
	 * it may be empty.
	 */
	private EditText edtTx_Tb_Tx;
	private EditText edtTx_Tb_Rx;
	private EditText edtTx_Tb_Linear;
	private EditText edtTx_Tb_MC;
	private EditText edtTx_Tb_Conv50;
	private EditText edtTx_Tb_Conv60;
	private EditText edtTx_Patt_32_C;
	private EditText edtTx_Patt_32_B;
	private EditText edtProbe_Geom;
	private EditText edtFIR_63_TAP;
	private EditText edtGain_Ctrl_Mag;
	private EditText edtGain_Ctrl_B;
	private EditText edtTGC_Table_C;
	private EditText edtTGC_Table_B;
	private EditText edtIQ_Gain_B;
	private EditText edtTx_pattern;
	private EditText edtSPI_Flash_WD;
	private EditText edtPoly_Reg_WallF;
	private EditText edtApo_Profile;
	private EditText edtLog_Table;
	private EditText edtLog_Table_P;
	private EditText edtR_Table;
	private EditText edtR_Table_Odd;
	private EditText edtTz_Table;
	private EditText edtTx_Apodiztion;
	private EditText edtTx_Event_Apo;
	private Button engBtnB_TxAperture;
	private Button engBtnB_RxAperture;
	private Button engBtnB_RxApo;
	private Button engBtnB_ThrottleHalfTemperature;
	private Button engBtnB_ScanLine;

	/**
	 * Runnable fields are null until assigned. Keeping the same instance lets the exact object be
	 * found again later.
	 */
	private Runnable mBurningTest;
	private Runnable mBurningTime;

	/**
	 * Held as a field so the same dialog can be dismissed later. The same window rule as the
	 * dialogs below applies.
	 */
	private AlertDialog OBInputAlert;

	private ImageView clickBody;
	private View mBodyMarkWrapperPanel;
	private BodyMarkWrapperView mBodyMarkWrapperView;
	private BodyMarkDiaplayView mBodymarkDiaplayView;

	/**
	 * An int field starts at 0, which is also a valid list index, so the default alone cannot mean
	 * "nothing chosen".
	 */
	private int mAnnotateIndexToDelete;

	/**
	 * Public and final, so other classes can refer to the same string. Its text matches the field
	 * name exactly.
	 */
	public static final String savePresetAlertStatus = "savePresetAlertStatus";
	/**
	 * Static and not final: one value shared process-wide that any class may overwrite. The
	 * literal is only its starting value.
	 */
	public static String versionName = "1.0.0";

	private int frameNum;
	private String frameRate;
	/**
	 * Boxed Float, not float: it is null until assigned, and unboxing it in arithmetic before then
	 * throws NullPointerException.
	 */
	private Float currentDepth;

	/**
	 * Package-private, so classes in the same package can read and write these. The arrays stay
	 * null and ai_width stays 0 until assigned.
	 */
	int[] channelList;
	int[] channel5GList;
	int ai_width;

	private int count;
	private Runnable countDownRecording;
	/**
	 * Starts at 0 until assigned.
	 */
	private int defaultPresetSetID;
	private Button btnLabStart;
	private Button btnLabStop;
	private Button btnDisconnectKeep;
	private Button btnDisconnectBack;
	/**
	 * Starts at 0 until assigned, the same as any int field.
	 */
	private int choiceOBId;
	/**
	 * Null until assigned. Indexing it earlier throws NullPointerException.
	 */
	private float[] allWallFilterFreq;

	/**
	 * Dialog fields keep the activity context reachable. A dialog still showing when the activity
	 * is destroyed leaks its window, and showing one after the activity finishes fails.
	 */
	private AlertDialog.Builder lelAlertDlg;
	private AlertDialog ad;
	private AlertDialog SysAlert;
	private AlertDialog dialogBodyMark;
	private AlertDialog disconnectPanelAlert;

	/**
	 * The export bitmap stays allocated while this field refers to it.
	 */
	private Bitmap exportBitmap;
	private Canvas c;
	/**
	 * Static and private: one flag per process that survives rotation or recreation of the
	 * activity. It starts false until assigned.
	 */
	private static boolean bSetLoopModeOn;
	/**
	 * Public, static and mutable, so any class can read or change it at any time. It starts false.
	 */
	public static boolean isBreakProbeWiFiConnectforSendDICOM;
	private String about;

	private TextView dlgVGestureAdjustParam;
	private TextView dlgHGestureAdjustParam;

	private ImageView imgPresetProbeType;
	private ImageView imgPresetProbeType2;

	private Button mBMode;
	private TextView mBModePortrait;

	private Button mCMode;
	private TextView mCModePortrait;

	private GridView gridViewPreset;

	private ImageView imgPresetAdd;

	private Button mBtnBP;
	private ImageView imgSaveImagePortrait;
	private ImageView imgSharePortrait;
	private ImageView imgParasTuningPortrait;
	private ImageView imgCalendarPortrait;
	private ImageView imgSetBPPortrait;

	private Button btnSetThermalThrottle;
	private EditText edtBModeThermalThrottle;
	private EditText edtCModeThermalThrottle;
	private Button engBtnB_SetChannel;
	private Button engBtnB_SetLoopMode;

	private EditText edtLVOTDiam;

    private Button mBtnB_iDelay;
    private MultiFrameData cMultiFrameData;
    private LinearLayout lytPresetProbeTypeTab;
    private LinearLayout lytPresetProbeTypeTab2;
    /**
     * Static, so the value is kept across activity recreation and shared by every instance. It
     * starts at 0, not unset.
     */
    private static int regAddr;

	private Button mBtnB_MultiFocus;
	private Button mBtnB_MultiFocusDepthRatio;
	private TextView mBtnB_MultiFocusDepthRatio_Portrait;
	private Button mBtnB_TD;
	private TextView mBtnB_TD_Portrait;
    private Button mBtnB_ViewExtension;
    private Button mBtnB_VoltageLevel;
    private Button mBtnB_enhancement;
    private Button mBtnB_freq;
    private Button mBtnB_gain;
    private Button mBtnB_freeze_timer;
    private Button mBtnB_gray_map;
    private Button mBtnB_dynamic_range;
    private Button mBtnB_frame_rate;
    private Button mBtnB_harmonicFocus;
    private Button mBtnB_ConvexPowerSave;
    private Button mBtnB_SpCompounding;
    private Button mBtnB_ATgcSlope;
    private Button mBtnB_ATgcStartGain;
    /**
     * The _Portrait fields are TextView while most counterparts above are Button. Since Button
     * extends TextView, code written against TextView methods such as setText works for both.
     */
    private TextView mBtnB_ViewExtension_Portrait;
    private TextView mBtnB_VoltageLevel_Portrait;
    private TextView mBtnB_enhancement_Portrait;
    private TextView mBtnB_freq_Portrait;
    private TextView mBtnB_gain_Portrait;
    private TextView mBtnB_freeze_timer_Portrait;
    private TextView mBtnB_gray_map_Portrait;
    private TextView mBtnB_dynamic_range_Portrait;
    private TextView mBtnB_frame_rate_Portrait;
    private TextView mBtnB_harmonicFocus_Portrait;
    private TextView mBtnB_SpCompounding_Portrait;
    private Button mBtnC_advanced_setting;
    private Button mBtnPD_TruePDSwitch;
    /**
     * Starts at 0 like every int field. Code reading it before any click sees 0, not a distinct
     * "none" value.
     */
    private int lastClickedIVCButton;
    private Button mBtnPW_WallFilter;
    private Button mBtnPW_reverse;
    private Button mBtnPW_gain;
    private Button mBtnPW_sweep_speed;
    private Button mBtnPW_angle;
    private Button mBtnPW_prf;
    private Button mBtnPW_baseline;
    private Button mBtnPW_autoEnvelope;
    private Button mBtnPW_freq;
    private Button mBtnPW_gate;
    private Button mBtnPW_autoMeasure;
    private TextView mBtnPW_WallFilter_Portrait;
    private TextView mBtnPW_reverse_Portrait;
    private TextView mBtnPW_gain_Portrait;
    private TextView mBtnPW_sweep_speed_Portrait;
    private TextView mBtnPW_angle_Portrait;
    private TextView mBtnPW_prf_Portrait;
    private TextView mBtnPW_baseline_Portrait;
    private TextView mBtnPW_autoEnvelope_Portrait;
    private TextView mBtnPW_freq_Portrait;
    private TextView mBtnPW_gate_Portrait;
    private TextView mBtnPW_autoMeasure_Portrait;
    private Button mBtnB_mirror_up_down;
    private Button mBtnB_mirror;
    private Button mBtnC_colorAngle;
    private Button mBtnC_colorSensitivity;
    private Button mBtnC_colorInvert;
    private Button mBtnC_colorPrf;
    private Button mBtnC_colorFocus;
    private Button mBtnC_WallFilter;
    private Button mBtnC_noise;
    private Button mBtnC_persistence;
    private Button mBtnC_VarianceThreshold;
    private Button mBtnC_colorMaskBit;
    private Button mBtnC_BrejEnable;
    private Button mBtnC_FpgaPersistence;
    private Button mBtnC_HalfBeam;
    private Button mBtnC_ColorFocusDepth;
    private Button mBtnC_dynamic_range;
    private Button mBtnC_freeze_timer;
    private Button mBtnC_freq;
    private Button mBtnM_prf;
    /**
     * Same pairing as above: each _Portrait field is a TextView, and its counterpart without the
     * suffix is a Button.
     */
    private TextView mBtnB_mirror_up_down_Portrait;
    private TextView mBtnB_mirror_Portrait;
    private TextView mBtnC_colorAngle_Portrait;
    private TextView mBtnC_colorSensitivity_Portrait;
    private TextView mBtnC_colorInvert_Portrait;
    private TextView mBtnC_colorPrf_Portrait;
    private TextView mBtnC_WallFilter_Portrait;
    private TextView mBtnC_noise_Portrait;
    private TextView mBtnC_persistence_Portrait;
    private TextView mBtnC_Kernel2Size_Portrait;
    private TextView mBtnC_PersistCoef_Portrait;
    private TextView mBtnC_freeze_timer_Portrait;
    private TextView mBtnM_prf_Portrait;
    private Button mBtnPD_DPDSwitch;
    private Button engBtnB_MotionData;

    private Canvas canvasPW;
    private Paint PaintMotionData;
    private Canvas CanvasMotionData;

    /**
     * Public, so code outside this class can reach these buttons directly.
     */
    public Button mBtnVideoCancel;
    public Button mBtnVideoConfirm;

    /**
     * Kept as fields rather than written inline so that one instance can be attached to, or
     * re-attached to, views later. View.OnClickListener accepts any View, Button or TextView
     * alike.
     */
    private View.OnClickListener bMultiFocusClickListener;

    private View.OnClickListener bMultiFocusDepthRatioClickListener;

    private View.OnClickListener bElastographyClickListener;

    private View.OnClickListener bElastographySensitivityClickListener;

    private View.OnClickListener bElastographyInverseClickListener;

    private View.OnClickListener bElastographyOpacityClickListener;

    private View.OnClickListener bNeedleAngleClickListener;

    private View.OnClickListener bNeedleEnhanceClickListener;

    private View.OnClickListener bNeedleGainClickListener;

    private View.OnClickListener bSpCompoundingClickListener;

    private View.OnClickListener bTHIClickListener;

    private View.OnClickListener bViewExtensionClickListener;

    private View.OnClickListener bTDClickListener;

    private View.OnClickListener bVoltageClickListener;

    private View.OnClickListener bEnhancementClickListener;

    private View.OnClickListener bFreqClickListener;

    private View.OnClickListener bGainClickListener;

    private View.OnClickListener bMirrorUDClickListener;

    private View.OnClickListener bMirrorLRClickListener;

    private View.OnClickListener bFreezeTimerClickListener;

    private View.OnClickListener bGrayMapClickListener;

    private View.OnClickListener bDynamicRangeClickListener;

    private View.OnClickListener bFPSClickListener;

    private View.OnClickListener bModeClickListener;

    private View.OnClickListener cFreezeTimerClickListener;

    private View.OnClickListener cFreqClickListener;

    private View.OnClickListener cGainClickListener;

    private View.OnClickListener cInvertClickListener;

    private View.OnClickListener cKernel2SizeClickListener;

    private View.OnClickListener cModeClickListener;

    private View.OnClickListener cPRFClickListener;

    private View.OnClickListener cPersistCoefClickListener;

    private View.OnClickListener cPersistenceClickListener;

    private View.OnClickListener cSteeringAngleClickListener;

    private View.OnClickListener cThresholdClickListener;

    private View.OnClickListener cWallFilterClickListener;

	private View.OnClickListener imgFullClickListener;

	private View.OnClickListener imgDualBClickListener;

    private View.OnClickListener imgCenterLineClickListener;

	/**
	 * Request codes are matched back to their results by number alone. Values 1, 1024 and 1025
	 * must stay distinct from every other code this activity starts, and Android requires them to
	 * be non-negative.
	 */
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_MEDIA_PROJECTION = 1025;
	private static final int REQUEST_PERMISSIONS = 1024;
}
