package com.bradatra.leltekultrasound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bradatra.leltekultrasound.ScreenRecorder.ImageSequenceToMp4Encoder;
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils;
import com.bradatra.leltekultrasound.adapter.ProbeListAdapter;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.constants.CardiacEntity;
import com.bradatra.leltekultrasound.constants.IVCEntity;
import com.bradatra.leltekultrasound.customview.BodyMarkDiaplayView;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MVentricleMeasure;
import com.bradatra.leltekultrasound.customview.MovableEditText;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.OBQ1ToQ4View;
import com.bradatra.leltekultrasound.customview.PWScaleValueView;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.leltekultrasound.flutter.ProbeInfo;
import com.bradatra.leltekultrasound.flutter.assistants.MainActivityAssistant;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.flutter.unai.UnAiWrapper;
import com.bradatra.leltekultrasound.helper.PresentOrPastValueHelper;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.leltekultrasound.helper.PrefrenceData;
import com.bradatra.leltekultrasound.helper.ScreenSplitHelper;
import com.bradatra.leltekultrasound.helper.UsbHelper;
import com.bradatra.leltekultrasound.helper.Utils;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.leltekultrasound.model.Burning;
import com.bradatra.leltekultrasound.model.CurrentPatientInfo;
import com.bradatra.leltekultrasound.model.MultiFrameData;
import com.bradatra.leltekultrasound.model.PatientInfo;
import com.bradatra.leltekultrasound.model.PatientModel;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.leltekultrasound.pw_auto_measure.PwMeasureStatistics;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.utils.NetworkUtils;
import com.bradatra.viewer.WifiControl;
import com.bradatra.viewer.model.Probe;
import com.bradatra.viewer.model.SetInfo;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
	//Portrait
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
	// buttons: annotation, measure, measureAI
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

	/**
	 * Each cb field pairs with the edt field of the same suffix. The checkbox decides whether the
	 * row is sent and the text field holds its value. Both stay null until showDumpTable first
	 * runs, and each call points them at the newly inflated views.
	 */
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

	// echo imageview
	private FrameLayout frmViewImage;
	private FrameLayout frmVentricleDrawerEdit;
	private FrameLayout frmHipJoint;
	private FrameLayout frmBodyMarkWrapperView;
	private FrameLayout fytRecordVideoModeArea;
	private LinearLayout ltyCapturedAreaToolsPortrait;
	private FrameLayout frmCapturedAreaTools;
	private LinearLayout capturedArea1;
	/**
	 * Parent view that the summary table is inflated into. It must be set before
	 * initOBSummaryTable runs.
	 */
	private FrameLayout capturedArea;
	private FrameLayout frmCapturedAreaPortrait;
	private FrameLayout frmAppGuidance;
	private FrameLayout lytOBInput;
	private FrameLayout frmLVOTEditDialog;
	private ImageView end_mPanel_seekbar;
	private LinearLayout ltyModePanel;
	// 功能按鈕區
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

	/**
	 * Drawer views stay null until initMVentricleDialog runs, so a null lytVentricleDrawer means
	 * "not inflated yet" throughout.
	 */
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
	//for m Ruler
	/**
	 * Despite the img prefix, these two are LinearLayout containers. The MImageView fields are
	 * imgMMode and imgPWMode.
	 */
	private LinearLayout imgMModeLyr;
	//for PW Ruler
	private LinearLayout imgPWModeLyr;
	private ImageView imgMModeRuler1;
	private ImageView imgMModeRuler2;
	private ImageView imgPWModeRuler1;
	private ImageView imgPWModeRuler2;
	/**
	 * Targets of the lower annotate action: M-mode image in M mode, PW image in PW mode.
	 */
	/**
	 * MImageView callbacks come back to this activity through the IPeakCallback and CommonCallback
	 * interfaces it implements.
	 */
	private MImageView imgMMode;
	/** PW and M images */
	// PWMode(US)
	private MImageView imgPWMode;

	private LinearLayout lytMainView;
	private LinearLayout lytLVOTEditDialog;

	private ImageView imgBladderCapture;
	/**
	 * Source of the dual-B visibility copied to the portrait More page.
	 */
	private ImageView imgBtnDual_B;
	/**
	 * Bitmap fields keep their pixel memory reachable for as long as the activity is. Each is null
	 * until assigned.
	 */
	private Bitmap captureBladderImage1;
	private Bitmap captureBladderImage2;
	private FrameLayout frmBladderImage1;
	private ImageView imgBladderCancel1;
	//BMODE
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

	//Annotate Edit
	private MovableEditText edtAnnotate;
	/**
	 * Three separate fields, each holding text. An empty field gives an empty string, not a
	 * number.
	 */
	private EditText edtOBYear, edtOBMonth, edtOBDay;

	// cardiac
	private LinearLayout lytCardiacEdit;
	// Portrait cardiac table
	private LinearLayout lytCardiacSummaryTable;
	private LinearLayout lytCardiacSummaryTableContent;
	private LinearLayout lytCardiacSummaryTitle;

	private View appGuidanceView;

	// ob
	private LinearLayout lytOBSummaryTableInput;
	/**
	 * Each measurement has a row layout that can be shown or hidden as a whole, plus Val, Age and
	 * EDD cells in the matching TextView groups below. The weight row is the exception and has a
	 * single txvOBWeight cell.
	 */
	private LinearLayout lytOBACAge;
	private LinearLayout lytOBSummaryTable;
	private LinearLayout lytOBSummaryTableContent;
	private LinearLayout lytOBSummaryTableOthers;
	private LinearLayout lytOBDOC;
	private LinearLayout lytOBGA;
	private LinearLayout lytOBWeight;
	private LinearLayout lytOBEDD;
	private LinearLayout lytOBFLAge;
	/**
	 * Rows for the second group of measurements. Some of these rows have their Val, Age or EDD
	 * cells in fields listed outside this block, and all of them are bound in initOBSummaryTable.
	 */
	private LinearLayout lytOBTLAge;
	private LinearLayout lytOBFIBAge;
	private LinearLayout lytOBULAge;
	private LinearLayout lytOBHLAge;
	private LinearLayout lytOBHCAge;
	private LinearLayout lytOBTCDAge;
	//OB table---start---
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
	// [ UI Control : General Mode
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
	/**
	 * Hold the state that the portrait persist-coef and kernel-size entries take their visibility
	 * from.
	 */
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
	/**
	 * These hold hex text that Save parses. An empty field means the row is left out.
	 */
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
	/**************** BodyMark ******************/
	//BodyMark Diaplay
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

	/**
	 * Next frame number. It rises only after a frame is written, so files 0 to count-1 stay
	 * gapless even when a save fails.
	 */
	private int count;
	// Runnable
	private Runnable countDownRecording;
	/**
	 * Set id taken from the third comma-separated field of applyLelDefaultSetting's result when
	 * the first preset is loaded.
	 */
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
	// bodymark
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
	private String about;

	private TextView dlgVGestureAdjustParam;
	private TextView dlgHGestureAdjustParam;

	private ImageView imgPresetProbeType;
	private ImageView imgPresetProbeType2;

	/**
	 * Its visibility is what the portrait B mode entry copies; its text is not copied.
	 */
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
    /**
     * Portrait fields are reassigned each time a popup page loads, so they always point at the
     * most recently inflated popup's views.
     */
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
     * Holds 52 or 55, the IVC button clicked last. It starts at 0, which matches neither, so the
     * first IVC click is decided by AI_IVC_status alone.
     */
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

    // Video Control
    /** Record video panel */
    /**
     * Public, so code outside this class can reach these buttons directly.
     */
    public Button mBtnVideoCancel;
    public Button mBtnVideoConfirm;

    /**
     * B-mode listeners are shared with the portrait popup. They are read when a popup page loads,
     * so if one is still null then, the portrait view gets no listener.
     */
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

    /**
     * Color-mode listeners are shared between landscape buttons and their portrait popup twins in
     * the same way.
     */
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

	/**
	 * Image-tool listeners are reused by the portrait More page.
	 */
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

    /**
     * One activity listens for the probe's scan, info and USB events, the measure popup, both image
     * views, the body-mark wrapper, the TGC seek bar and gesture changes. Every method of those
     * interfaces must be implemented here, and the state they share lives in the fields below.
     */
    private final String LEL_FREEZE_TIMER_SEC;
    private final String specialCombination;
    protected Probe.EnumMode mode;
    private TextView txvMainImageViewLabel;
    private TextView txvSubImageViewLabel;
    private TextView mtv_func;
    private TextView mtv_value;
    private Probe.EnumMode scanMode;
    /**
     * Starts as an empty list rather than null, so it can be read or appended to before any
     * frequencies are added.
     */
    private ArrayList<Float> freqList = new ArrayList<>();
    private TextView mTextViewTemperature;
    private TextView mTextViewVoltageCurrentPower;
    private TextView textViewBatteryLevel;
    private TextView mTextViewScanWifiSignal;
    private TextView textViewChannel;
    private Bitmap PwBitmapBuffer_half = null;
    private TextView txvAnchor;
    private TextView txvMeasure;
    private TextView txvTitleRegRW;
    private TextView txvAnnotate;
    private ScrollView scrInfo;
    private RelativeLayout ryttTitle;
    private RelativeLayout relativeInfo;
    private TextView textViewFPS;
    private TextView textViewAfe;
    private TextView m_txvAcc_x;
    private TextView m_txvAcc_y;
    private TextView m_txvAcc_z;
    private TextView m_txvGyro_wx;
    private TextView m_txvGyro_wy;
    private TextView m_txvGyro_wz;
    private TextView m_txvGlobal_time;
    private MultiSeekBar mIQGainSeekBar;
    private TextView tvUpPortrait;
    private TextView txvGrayMapPortrait;
    private TextView txvMIPortrait;
    private TextView txvVoltagePortrait;
    private TextView txvGainPortrait;
    private TextView txvRxPortrait;
    private TextView txvPresetPortrait;
    private TextView tvDownPortrait;
    private TextView txvDRPortrait;
    private TextView txvTIPortrait;
    private TextView txvVideo;
    private TextView txvVideoSpace;
    private TextView txvMeasure_L;
    private TextView txvMeasure_LSpace;
    private TextView txvMeasure_R;
    private TextView txvMeasure_RSpace;
    private TextView txvEndExam;
    private TextView txvShare;
    private TextView txvShareSpace;
    private TextView txvOBCalendar;
    private TextView txvMeasureSpace;
    private TextView txvConference;
    private TextView txvConferenceSpace;
    // For thread
    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity. The delayed preset and PW runnables run there.
     */
    // General
    // handles the screen-record countdown
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it. Field
     * initializers run while the activity object is being built, which for an activity is the main
     * thread, so anything posted through mHandler runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Paint pwPaint;
    private Paint pwBaseline0Paint;
    private Paint timePaint;
    private boolean clearBodyMark = true;
    private Matrix mMatrix = null;
    /**
     * When true, rotation leaves lytMenu's visibility unchanged.
     */
    private boolean fullscreenOn = false;
    private boolean isAnnotateEmpty = false;
    /**
     * Letter combinations of AC/BPD/FL/HC for which a weight estimate is computed.
     */
    private final String[] OBValueCombArrayList;
    private ScrollView nestedScrollView;
    int newGestureParamInt;
    int newGestureParamIdx;
    List<Map<String, Object>> presetItems;
    private ImageView mPWMode_enter_Portrait;
    private ImageView mPWMode_exit_Portrait;
    /** BN ,Bitmap date. **/
    /**
     * These bitmap buffers start as null, and each one must be created before anything draws into
     * it or reads from it. PwBitmapBuffer_half and MotionDataBitmapBuffer follow the same rule.
     */
    private Bitmap CurrBitmapBuffer = null;
    //for live/freeze display
    private Bitmap CineBitmapBuffer = null;
    /** Draw date for M BN. **/
    private Bitmap LineBitmapBuffer = null;
    /** PW objects. */
    private Bitmap PwBitmapBuffer = null;
    /**
     * Blank frame shown while new frames are held back. It is created with the B-mode frame's size
     * and ARGB_8888 pixels.
     */
    private Bitmap CurrBitmapNull = null;
    private int PwBufferIndexNow = 0;
    private int PwBufferIndexMax = 0;
    private float peakLineValue;
    private PopupWindow popupWindow;
    private PopupWindow popupWindowPortrait;
    private PopupwindowMeasure popupwindowMeasure;
    private RadioGroup radioGroupOB;
    private RadioButton radioGroupBtnEDD;
    // OB date input
    private RadioButton radioGroupBtnLMP;
    private View mMVentriclePanel;
    // ROI, Ball
    /** BN Image */
    // Bmode(US)
    // image view
    private UsImageView mImageView;
    private FrameLayout mContainerRightTGC;
    private MultiSeekBar mTgcSeekBar;
    private long recordStart;
    private TextView txv_FPGA_Version;
    private TextView txv_Ker_Version;
    private TextView txvSaveImage;
    private TextView txvXMI;
    private TextView txvXVoltage;
    private TextView txvXDR;
    private TextView txvXGrayMap;
    private TextView txvXDepth;
    private TextView txvXTI;
    private TextView txvXGain;
    private TextView txvXBeamform;
    private TextView txvXRx;
    private TextView txvXPreset;
    private TextView txvXdc;
    private TextView txvXCompound;
    private TextView txvBodyMark;
    public String saveImageResult = "";
    private TextView txvAppGuidance;
    private TextView txvAppGuidancePrev;
    private TextView txvAppGuidanceNext;
    /**
     * This is a boxed Boolean, not a primitive. It starts as false, but if it is ever set to null,
     * testing it in a condition unboxes it and throws NullPointerException.
     */
    private Boolean exportCineRawOn = false;
    //影片進度條相關元件
    private LinearLayout mFrmVideoMaking;
    private TextView mTxvVideoTag;
    private View mPanel_Preset;
    //影片編輯 video make panel
    private View mPanel_VideoLoading;
    private Bitmap[] videoPng;
    /**
     * Written by updateVideoTagLocation after layout, in the parent's coordinates.
     */
    private int tag_x;
    private int tag_y;
    /**
     * Baseline for diff() in onConfigurationChanged. It is replaced with a copy at the end of each
     * call.
     */
    private Configuration prevConfig;
    private ImageView mEnd_preset;
    // SeekBar:Video loop, PW RUler
    private SeekBar seekBarLoops;
    private ImageView seekBarLoopsLeft;
    private ImageView seekBarLoopsRight;
    private LinearLayout tgcControl;
    private LinearLayout tgcControlPortrait;
    private ImageView tgcReset;
    private ImageView tgcResetPortrait;
    private TextView tgcBack;

    int saveImage_areaW;
    int saveImage_areaH;
    int saveImage_offset;
    int saveImage_rightoffset;
    private TextView txvCurrentSciStatus;
    private TextView txvCurrentAdjustParam;
    private TextView txvCurrentAdjustValue;
    private TextView txv_load;
    private Rect thumbRect;
    // LVOT edit dialog
    private View mLVOTEditPanel;
    private TextView txvLVOTEditCancel;
    private TextView txvLVOTEditConfirm;
    /**
     * Both limits start at 11.9 and are replaced by the value carried by the matching
     * status-change event.
     */
    /**
     * This field has no initializer of its own; the initializer of depthLimitBySCI just below also
     * sets it to 11.9. Field initializers run in textual order, so an initializer added on this
     * line would run first and then be overwritten. The assignment is chained, so both fields
     * start out holding the same boxed Float object. Compare them with equals(), because ==
     * compares references and stops matching once either one is reassigned.
     */
    private Float depthLimitByViewExtension;
    // Both depth limits start out as the same 11.9 value.
    private Float depthLimitBySCI = depthLimitByViewExtension = 11.9F;
    private CheckBox preset_alert_checkbox;
    private boolean preset_alert_checkbox_status;
    SimpleAdapter presetAdapter;
    private SeekBar mDepthseekbar_half;
    private SeekBar mDepthseekbar;
    /**
     * Selects the motion sensor plot and readouts over the plain M-mode ruler update.
     */
    private boolean bMotionData_Show = false;
    private Bitmap srcBitmap;
    private Rect mSrcRect;
    private Rect mDestRect;
    private Intent mediaProjectionIntent;
    private String shareGender;
    private String shareBirthday;
    private String shareMRN;
    private String shareName;
    private String shareFilePath;
    private ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback;
    private int iPeakLineY = 0;
    //勿更改
    private boolean iPeakChange = false;
    private boolean iPeakLineFirstDraw = false;
    private boolean BtoPD = false;
    private TextView txvDisconnectNote;
    private TextView txvDisconnectTitle;
    private boolean SAVE_PARAMETER_INFO_AND_IMG = false;
    /**
     * Null until a toast is assigned, so it must be checked before cancel() or show() is called on
     * it.
     */
    private Toast mToast = null;
    int changeChannel = 0;
    private int mFloatPanel_StateId = 0;
    /**
     * Index of the current depth within getAllDepth().
     */
    private int depProgress = 0;
    private int miUpdateNewSizeBmp = 0;
    // MeasureIndex control
    /**
     * Every index starts at -1, which no 0-based position can hold. That lets code tell "nothing
     * of this kind chosen yet" apart from a real entry at position 0. mDefpart_idx and
     * mAnnotateIndex start the same way.
     */
    private int ellipseIndex = -1;
    /**
     * Each index starts at -1, meaning nothing is placed yet, so the first tool gets slot 0. Every
     * click reloads the value from the view, so these fields only echo the view's count. After a
     * refused click they can equal the maximum.
     */
    private int measureIndex = -1;
    private int markIndex = -1;
    private int arrowIndex = -1;
    private int polygonIndex = -1;
    private int adjPolygonIndex = -1;
    // hip joint image
    private int hipJointIndex = -1;
    private int CCAStenosisIndex = -1;
    private int obCanineHDBDIndex = -1;
    private int angleIndex = -1;
    private int volumeLeftIndex = -1;
    private int volumeRightIndex = -1;
    private int mDistanceIndex = -1;
    private int FOLIndex = -1;
    //region > Member variable >>
    // SharedPreferences
    private SharedPreferences prefs;
    private int videoDefaultSeconds = 3;
    private String videoSaveFile;
    private boolean quick_cache = false;
    private int mDefpart_idx = -1;
    private int videoIndex;
    private int resultCodeQ;
    private Intent mIntentQ;
    /**
     * mVideoAnimate counts this down to 0, one tick per 350 ms; recording starts or stops when it
     * reaches 4.
     */
    private int videoCntDown = 4;
    /**
     * -1 means no annotation is being edited.
     */
    private int mAnnotateIndex = -1;
    private Button mPWMode;
    private Button mPWMode_enter;
    private Button mPWMode_exit;
    private Button mPDMode;
    // Variables for the user interface
    private Button mToggleScan;
    private ImageView mToggleScanPortrait;
    private Button mMMode;
    private LinearLayout mLL_GainCtrl;
    private CheckBox mChkC_GainCtrl;
    private LinearLayout mLL_ByPwr;
    private CheckBox mChkC_ByPwr;
    private TextView mMModePortrait;
    private TextView mPWModePortrait;
    private TextView mPDModePortrait;
    // loop play
    private LinearLayout seekBarLoopsGroup;
    // split screen
    private SeekBar seekBarDualScreenL;
    private SeekBar seekBarDualScreenR;
    private SeekBar mP_seekbar;
    private View viewTitleLine;
    private View.OnClickListener mModeClickListener;
    private View.OnClickListener pdModeClickListener;
    private View.OnClickListener mPRFClickListener;
    private View.OnClickListener pwModeClickListener;
    private View.OnClickListener pwPRFClickListener;
    private View.OnClickListener pwSweepSpeedClickListener;
    private View.OnClickListener pwGainClickListener;
    private View.OnClickListener pwGateClickListener;
    private View.OnClickListener pwAngleClickListener;
    private View.OnClickListener pwReverseClickListener;
    private View.OnClickListener pwWallFilterClickListener;
    private View.OnClickListener pwAutoEnvelopeClickListener;
    private View.OnClickListener pwAutoMeasureClickListener;
    private View.OnClickListener pwBaselineClickListener;
    private View.OnClickListener pwFreqClickListener;
    /**
     * Two-slot buffer that getMiTi fills. Slot 0 goes to the MI labels and slot 1 to the TI
     * labels. It is created on first use in onModeSwitched.
     */
    private String[] txt_MiTi;
    private View mRecordVideoModePanel;
    private TextView txvRecordVideoModeTitle;
    // Text View for showing the countdown
    private TextView txvScreenRecordCntDown;
    // 螢幕錄製utils
    private ScreenRecordUtils recordUtils;
    private AlertDialog recordVideoPanelAlert;
    // Tmp
    private String tmpVideo;
    private int mCounter_pre = 0;
    private Runnable mLabTest;
    private TextView txvLabAvgTime;
    private TextView txvLabErrRate;
    private TextView txvLabErrTolFrame;
    private TextView txvLabFPS;
    private TextView txvLabSecond;
    private Runnable mStartCaptureMultiFrame;
    /**
     * Per-mode slots of age values as strings; "---" marks an empty slot and is skipped when
     * averaging. Each OB mode uses its own slot order.
     */
    private ArrayList<String> ageArrayList;
    /**
     * Mid/late measurement values in the order AC, BPD, FL, HC. Any negative value means there is
     * no usable value for that slot.
     */
    private ArrayList<Double> OBValueArrayList;
    private View mHipJointPanel;
    private TextView txvHipJointLeft;
    private TextView txvHipJointRight;
    private RadioGroup radioGroupAfeRin;
    private RadioGroup radioGroupAfeBw;
    private RadioGroup radioGroupAfeLnaGain;
    private RadioGroup radioGroupAfeOClamp;
    private RadioButton radioButtonAfeRin0;
    private RadioButton radioButtonAfeRin1;
    private RadioButton radioButtonAfeRin2;
    private RadioButton radioButtonAfeRin3;
    private TextView txvTAVMax;
    private TextView txvVFCMax;
    private TextView txvTAV;
    private TextView txvVFC;
    private TextView txvVFD;
    private TextView txvVFM;
    private UsbHelper usbHelper;
    private PopupMenu mPopupMenu;
    // Burning test
    private TextView txvBurningVbat;
    private TextView txvBurningTime;
    private String gainTxtUpdate;
    private boolean OBTableOn = false;
    private TextView txvOBGAVal;
    private TextView txvOBGAAUA;
    private TextView txvOBEDDVal;
    private TextView txvOBGSVal;
    private TextView txvOBGSAge;
    private TextView txvOBGSEDD;
    private TextView txvOBCRLVal;
    private TextView txvOBCRLAge;
    private TextView txvOBCRLEDD;
    private TextView txvOBFLVal;
    private TextView txvOBQ1Val;
    private TextView txvOBQ2Val;
    private TextView txvOBQ3Val;
    private TextView txvOBQ4Val;
    private TextView txvOBOvineCRLVal;
    private TextView txvOBOvineCRLAge;
    private TextView txvOBOvineCRLEDD;
    private TextView txvOBOvineBPDVal;
    private TextView txvOBOvineBPDAge;
    private TextView txvOBOvineBPDEDD;
    private TextView txvOBCanineBDVal;
    private TextView txvOBCanineBDAge;
    private TextView txvOBCanineBDEDD;
    private TextView txvOBCanineCRLAge;
    private TextView txvOBCanineCRLEDD;
    private TextView txvOBCanineGSAge;
    private TextView txvOBCanineGSEDD;
    private TextView txvOBCanineHDVal;
    private TextView txvOBCanineHDAge;
    private TextView txvOBCanineHDEDD;
    private TextView txvOBCanineCRLVal;
    private TextView txvOBCanineGSVal;
    private TextView txvOBFelineBDVal;
    private TextView txvOBFelineBDAge;
    private TextView txvOBFelineBDEDD;
    private TextView txvOBFelineHDVal;
    private TextView txvOBFelineHDAge;
    private TextView txvOBFelineHDEDD;
    private TextView txvOBBovineCRLVal;
    private TextView txvOBBovineCRLAge;
    private TextView txvOBBovineCRLEDD;
    /***************** OB *********************/
    private TextView txvOBBovineBPDVal;
    private TextView txvOBBovineBPDAge;
    private TextView txvOBBovineBPDEDD;
    private TextView txvOBPorcineCRLVal;
    private TextView txvOBPorcineCRLAge;
    private TextView txvOBPorcineCRLEDD;
    private TextView txvOBPorcineBPDVal;
    private TextView txvOBPorcineBPDAge;
    private TextView txvOBPorcineBPDEDD;
    private TextView txvOBFIBVal;
    private TextView txvOBFIBAge;
    private TextView txvOBFIBEDD;
    private TextView txvOBFLAge;
    private TextView txvOBFLEDD;
    private TextView txvOBHCVal;
    private TextView txvOBHCAge;
    private TextView txvOBHCEDD;
    private TextView txvOBBPDVal;
    private TextView txvOBBPDAge;
    private TextView txvOBBPDEDD;
    private TextView txvOBHLVal;
    private TextView txvOBHLAge;
    private TextView txvOBHLEDD;
    private TextView txvOBACVal;
    private TextView txvOBACAge;
    private TextView txvOBACEDD;
    private TextView txvOBTLVal;
    private TextView txvOBTLAge;
    private TextView txvOBTLEDD;
    private TextView txvOBULVal;
    private TextView txvOBULAge;
    private TextView txvOBULEDD;
    private TextView txvOBRADVal;
    private TextView txvOBRADAge;
    private TextView txvOBRADEDD;
    private TextView txvOBDOCVal;
    private TextView txvOBEquineCDVal;
    private TextView txvOBEquineCDAge;
    private TextView txvOBEquineCDEDD;
    private TextView txvOBEquineEODVal;
    private TextView txvOBEquineEODAge;
    private TextView txvOBEquineEODEDD;
    private TextView txvOBTCDVal;
    private TextView txvOBTCDAge;
    private TextView txvOBTCDEDD;
    private TextView txvOBLMPVal;
    private TextView txvVentricleConfirm;
    private TextView txvVentricleCO;
    private TextView txvVentricleEDV;
    private TextView txvVentricleLVIDd;
    private TextView txvVentricleEDVIndex;
    private TextView txvVentricleHR;
    private TextView txvVentricleESV;
    private TextView txvVentricleESVIndex;
    private TextView txvVentricleIVSd;
    private TextView txvVentricleIVSs;
    private TextView txvVentricleWeight;
    private TextView txvVentricleLVIDs;
    private TextView txvVentricleFS;
    private TextView txvVentricleHeight;
    private TextView txvVentricleEF;
    private TextView txvVentricleLVPWd;
    private TextView txvVentricleLVPWs;
    private TextView txvVentricleSV;
    private boolean VentricleTableOn = false;
    private View mMVentricleEditPanel;
    private TextView txvvoltitle;
    private boolean wouldReconnection;
    private TextView txvPatientId;
    private TextView txvHR;
    private TextView txvPSV;
    private TextView txvEDV;
    private TextView txvSB;
    private TextView txvRI;
    private TextView txvSD;
    private TextView txvPI;
    private TextView txvVTI;
    private TextView txvCardiacHRVal;
    private TextView txvCardiacSIVal;
    private TextView txvCardiacSVVal;
    private TextView txvCardiacCOVal;
    private TextView txvCardiacCIVal;
    private TextView txvCardiacLengthESVal;
    private TextView txvCardiacLengthEDVal;
    private TextView txvCardiacAreaESVal;
    private TextView txvCardiacVolumeESVal;
    private TextView txvCardiacAreaEDVal;
    private TextView txvCardiacVolumeEDVal;
    private TextView txvCardiacEFVal;
    private TextView txvCardiacWeightVal;
    private TextView txvCardiacHeightVal;
    // CardiacTable
    private View mCardiacPanel;
    private View mDisconnectPanel;
    private TextView txvVeterinaryUse;
    private TextView txvAIMeasure;
    private TextView txvAIMeasure_Space;
    private TextView txvOBWeight;
    private TextView txvACCL;
    private TextView txvACCT;

    private View mOBCalendarPanel;
    private PopupwindowMeasure popupwindowMeasure_LR;
    private FrameLayout wholeArea;
    private TextView txvBladderVol;
    private View mThermalThrottlePanel;
    private RelativeLayout rlyThermalThrottle;
    private View mPanel_seekbar;
    private PwMeasureStatistics pwMeasureData;
    private TextView txvPresetProbeType;
    private TextView txvPresetProbeType2;
    private TextView txv_recordTime;
    private int mCounter = 0;
    public String modelPath_BCI;
    public String modelPath_IVC;
    public String modelPath_MSK;
    /**
     * When true, incoming B-mode and bladder images are not pushed to the view.
     */
    private boolean stopSetBitmap;
    private boolean exportImage;
    private boolean isHideDual;
    private int usImageWidth;
    private boolean closeCenterLine;
    private int miFreezeSeconds;

	/**
	 * Implements every probe, view, seek bar and gesture callback interface itself, so this one
	 * activity instance can be passed wherever any of these listener types is expected; changing one
	 * of those interface signatures requires a matching change here.
	 */

	private boolean IsTrueMmode;
    public boolean scanOnUI;
	private boolean switchChangeChannel;
	private boolean allowChangeWiFiChannel;
	//remember last orientation
	private int previousOrientation;

    // ===== 模式/功能标志 =====
    private boolean modeRecovery;
	private float enableSpatialCompounding;
	private float enableViewExtension;
	private float enableNeedleEnhancement;
	private float enableMultiFocus;
	private boolean enableTD;
	private boolean enableElastography;

	private boolean isGeneral;

	private boolean notifyImageWidthChanged;

    // ===== 双屏状态 =====
    private boolean mMeasureScreenIsLeft;		// destination of measure
	private boolean dualStatus;

	// NormalDualScreen
	private boolean mIsNormalDualScreen;
	private int normalDualScreen_Step;
	/**
	 * Blank finals: each must be assigned exactly once in every constructor and cannot change
	 * afterwards.
	 */
	private final int normalDualScreen_Ready;
	private final int normalDualScreen_Live;
	private final int normalDualScreen_Freeze;

    // ===== Body Mark 状态 =====
    private boolean clickBodyMark;
	//===== BodyMark =====
	private String bodyMarkIcon;
	private int bodyMarkDegree;
	// anchor start and end point
	private float bodyMarkStart_x;
	private float bodyMarkStart_y;
	private float bodyMarkEnd_x;
	private float bodyMarkEnd_y;
	private float bodyMarkCir_x;
	private float bodyMarkCir_y;
	private float bodyMarkR;
	private List<String> bodyMarkPath;
	private List<View> engineerViewComponents;

    // ===== 录制/显示相关 =====
    private Integer[] nDICOMRecordSettingLevel;
	private int nDICOMRecordSettingCurrLevel;
	private int nDICOMRecordSettingProgress;
	private int nDICOMRecordImageSize;
	private float fRecoveryFPS4MultiFrame;
	private float fSetFPS4MultiFrame;
	private float[] currentIqGainArrayIndex;
	private boolean mirrorUpDownStatus;
	private boolean shareActivityDisplay;
	private boolean shouldShareFile;
    private int currCineIndex;

    // control update battery level
    // ===== 电量相关 =====
    private boolean mbUpdateBatterylevel;

    // ===== AI 相关状态 =====
    private boolean AI_status;
	/**
	 * AI
	 */
	private boolean AI_MSK_status;
	private boolean AI_MSK_L_status;
	private boolean AI_IMT_status;
	private boolean AI_Bladder_status;
	private boolean AI_EF_status;
	private boolean AI_IVC_status;
	private boolean AI_IVC_isVentilated;
	/**
	 * Package-private, unlike its neighbours, so other classes in this package can access it
	 * directly; renaming or narrowing it may break them.
	 */
	boolean bladderTNotDetected;
	private boolean EXE_AI_MSK_L;	// execute MSK AI depending on pre-trained data on top or bottom
	private boolean EXE_AI_MSK_R;

    // ===== 语音识别/标注状态 =====
    private boolean voiceStatus;
    private SpeechRecognizer voiceRecognizer;
	/**
	 * Package-private, so other classes in this package can access it directly.
	 */
	boolean ASRAvailable;

    // for fixing orientation: open popup windows -> rotate -> close -> rotate -> open stays on
    // ===== PopupWindow 状态 =====
    private boolean annotatePopupWindowExpanded;
	private boolean measurePopupWindowExpanded;
	private boolean measureAIPopupWindowExpanded;

    // ===== Runnable 管理 =====
    private Runnable updateBatteryLevel;
	private Runnable runnableSwitchPrePWMode;
	private Runnable runnableAutoBaseline;
	private Runnable runnableSwitchPMode;
	private boolean isLabTestFPSRunning;
	private Runnable mLabTestFPS;
	private Runnable runnableSwitchMode;
	private Runnable mVideoAnimate;
	/**
	 * Package-private together with updatesb, so other classes in this package can reach both
	 * directly.
	 */
	Handler handler;
	Runnable updatesb;
	private Runnable runnableFreezeRecorder;
	private Runnable runnableFreezeProbe;

    // ===== 广播接收器 =====
    private BroadcastReceiver mScreenServiceReceiver, mAnnotateReceiver;

    // ===== TGC Preset =====
    private int presetPosition;

    // display manually
    // ===== 心脏表格 =====
    private boolean CardiacTableOn;
	// display automatically
	private boolean autoCardiacTableOn;
	private boolean displayAIEFTable;

    // ===== 其他临时变量 =====
    int MI_TI_Mode;
	boolean unitMM;
	/**
	 * 0 selects the first probe head tab and 1 selects the second.
	 */
	int optionNum;
	/**
	 * When true, the loops seek bar group is made visible again after rotation while frozen.
	 */
	boolean hideOtherUI_seekBarLoopsGroup;
	boolean hideOtherUI_seekBarDualScreenR;
	boolean hideOtherUI_seekBarDualScreenL;
    int pageIdx, FT;
	String tag;
	float newGestureParamFloat;


    /**
     * These final fields have no initializer, so every constructor must assign each one exactly
     * once. Leaving one unassigned, or assigning it twice, fails to compile. OBValueCombArrayList
     * further down follows the same rule.
     */
    private final String UP_IMG = "UP_IMG";
    private final String RIGHT_IMG = "RIGHT_IMG";
    private final String LEFT_IMG = "LEFT_IMG";


    /**
     * A touch-down outside the focused edit text ends editing as if Done were pressed. The event
     * is still passed on, so the touched view gets it too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A touch outside the focused edit text finishes editing
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * getExternalFilesDir can return null when shared storage is unavailable; string concatenation
     * then gives a path starting with "null/".
     */
    public String getModelPath(String strTips) {
        return getExternalFilesDir(null) + "/" + strTips;
    }

    /**
     * Always throws; the message text is what gets logged.
     */
    private void NavigateToHomePageException() throws RuntimeException {
        throw new RuntimeException("This will log user Info catch: NavigateToHomePage");
    }

    private Probe.EnumMode fakeMode = Probe.EnumMode.MODE_B;

    /**
     * Shows the float panel for the given state, or hides it if it is already shown for that state.
     */
    private void callFloatPanel(int stateId, String fun_text, String value_text, int max, int progress) {
        // Calling again with the shown state hides the panel. A different state keeps it visible
        // and swaps in the new text and range.
        if (mPanel_seekbar.getVisibility() == View.VISIBLE && mFloatPanel_StateId == stateId) {
            mPanel_seekbar.setVisibility(View.INVISIBLE);
        } else {
            mFloatPanel_StateId = stateId;
            mPanel_seekbar.setVisibility(View.VISIBLE);

            mtv_func.setText(fun_text);
            mtv_value.setText(value_text);
            // Max is set before progress because SeekBar clamps progress to [0, max]. In the other
            // order, a progress above the old max would be cut down.
            mP_seekbar.setMax(max);
            mP_seekbar.setProgress(progress);
        }
    }

    private int mFloatPanelMode;
    private int mFloatPanelParam;
    private float[] mFloatPanelValues;

    /**
     * Joins a value button to the float panel: the panel shows the parameter of the given mode (null:
     * the mode being scanned), and its seek bar steps through the values the probe offers for it, or
     * 0..100 where it offers none.
     */
    private View.OnClickListener paramPanel(Button button, Probe.EnumMode mode, CommonId.ParamId param) {
        View.OnClickListener listener = v -> {
            mFloatPanelMode = (mode != null ? mode : Probe.getMode()).getValue();
            mFloatPanelParam = param.getValue();
            mFloatPanelValues = Probe.LelGetParamArray(mFloatPanelMode, mFloatPanelParam);
            float current = Probe.LelGetParam(mFloatPanelMode, mFloatPanelParam);
            int index = Math.round(current);
            if (mFloatPanelValues.length > 0) {
                index = 0;
                for (int i = 1; i < mFloatPanelValues.length; i++)
                    if (Math.abs(mFloatPanelValues[i] - current) < Math.abs(mFloatPanelValues[index] - current)) index = i;
            }
            callFloatPanel(button.getId(), button.getText().toString(), formatParam(current),
                    mFloatPanelValues.length > 0 ? mFloatPanelValues.length - 1 : 100, index);
        };
        button.setOnClickListener(listener);
        return listener;
    }

    /**
     * Joins an on/off button of B mode to its probe parameter: a press locks the button under the
     * progress spinner and sets the other state; onUiEventDone refreshes and unlocks it on the event.
     */
    private View.OnClickListener uiEventToggle(Button button, CommonId.ParamId param, CommonId.UIEventCallbackId event) {
        View.OnClickListener listener = v -> {
            button.setClickable(false);
            setProgressDlgVisibility(true);
            Probe.LelSetParamSP(Probe.EnumMode.MODE_B.getValue(), param.getValue(),
                    otherState(Probe.EnumMode.MODE_B, param), event.getValue());
        };
        button.setOnClickListener(listener);
        return listener;
    }

    /** The other state of an on/off probe parameter: 0 when it is on, 1 when it is off. */
    private static float otherState(Probe.EnumMode mode, CommonId.ParamId param) {
        return Probe.LelGetParam(mode.getValue(), param.getValue()) >= 1.0f ? 0.0f : 1.0f;
    }

    /** Shows the advanced entries with the button's text colour on, or hides them with it off. */
    private void advancedSetting(Button button, View... entries) {
        boolean show = entries[0].getVisibility() != View.VISIBLE;
        for (View entry : entries) entry.setVisibility(show ? View.VISIBLE : View.GONE);
        button.setTextColor(ContextCompat.getColor(this, show ? R.color.parameter_button_text_on : R.color.parameter_button_text_off));
    }

    private static String formatParam(float value) {
        return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }

    private boolean firstEnterPWmode = true;
    //for reset color.
    private boolean checkEnterPWmode = false;

    private int Temperature = 0;
    private int BatteryLevel = 0;
    private boolean alertBatteryLevel15 = false;
    private boolean alertBatteryLevel10 = false;
    private boolean alertBatteryLevel3 = false;

    private int gSensor = 1;
    /**
     * Both arrays stay null until they are assigned, so indexing them or reading their length
     * before that throws NullPointerException.
     */
    long[] mbHits = new long[5];
    long[] mcHits = new long[5];
    //是否進入B模式工程頁面
    private boolean b_eng_open = false;
    public boolean c_eng_open = false;
    /**
     * The Flutter path opens this screen as DwMainActivity2; its mode buttons, measurement sheet
     * and AI overlay reach the screen through these.
     */
    public MainActivityAssistant mMainActivityAssistant;
    public UnAiWrapper mUnAiWrapper;
    private MotionSensorData cMotionSensorData = new MotionSensorData(16);
    private Bitmap MotionDataBitmapBuffer = null;
    private final int MOTIONDATA_CAPACITY = 1024;
    private final int COUNT_PER_G = 16000;
    private final int BASELINE_Y_POINT = 1024;
    private final int SCALE_HALF_SCREEN_DELTA_Y = 32000;
    private int Acc_x_plot_y = BASELINE_Y_POINT;
    private int Acc_x_plot_y_pre = BASELINE_Y_POINT;
    private int Acc_y_plot_y = BASELINE_Y_POINT;
    private int Acc_y_plot_y_pre = BASELINE_Y_POINT;
    private int Acc_z_plot_y = BASELINE_Y_POINT;
    private int Acc_z_plot_y_pre = BASELINE_Y_POINT;
    private int Gyro_wx_plot_y = BASELINE_Y_POINT;
    private int Gyro_wx_plot_y_pre = BASELINE_Y_POINT;
    private int Gyro_wy_plot_y = BASELINE_Y_POINT;
    private int Gyro_wy_plot_y_pre = BASELINE_Y_POINT;
    private int Gyro_wz_plot_y = BASELINE_Y_POINT;
    private int Gyro_wz_plot_y_pre = BASELINE_Y_POINT;
    private boolean LowBattery = false;
    private boolean OverHeat = false;
    private boolean applyPresetIfBmodeSwitched = false;
    private boolean forceRunning = false;
    private float txFreq = 0;
    private float rxFreq = 0;
    private boolean showBladderMeasureStep = false;
    private boolean isTHIOn = false;
    private String SelectedPresetTitle = "";
    private int SelectedPresetPos = 0;
    private int CurrentPresetId = 0;
    private boolean isEndExam = false;
    private boolean isDisconnect = false;
    private boolean isPresetFirstLoaded = false;
    private Dialog progressDialog = null;
    private Dialog progressDialogMsg = null;

    private String saveImageFileTime = "";

    private int videoFrames = 0;
    private int minFrames = 0;
    private double videoSeconds = 0;


    private String createFolderTime = "";

    private boolean autoEnvelope = true;
    private boolean autoMeasure = false;

    private final boolean LAB_TEST_ON = false;
    private boolean labStartStatus = false;
    private boolean firstSetProbe = false;
    private boolean reConnect_On = false;
    private boolean doSetParaAfterPreset = false;
    private int frameCountAfterPreset = -1;

    private int frameCount = 0;
    private int UI_frmaeRate = 0;

    // flags
    public boolean isRecording = false;
    private int countDown = 3;
    private boolean isScreenShot = false;

    private boolean isMultiFrameRecording = false;

    private boolean cancelScreenRecord = false;

    private int DicomRecordingFrame = 0;
    private int multiFrameTotalRecordMaxNum = 0;
    private int multiFrameCurrRecordNum = 0;

    /**
     * Records the last format chosen: 0 means none yet, 1 is DICOM multi-frame and 2 is MP4.
     */
    private int lastScreenRecordSelected = 0;

    private boolean prePw = false;
    private int decimationPW = 0;
    private int samplenumPW = 0;
    private float depthPW = 0;
    private int bladderStatus = 0;
    private final int BLADDER_NONE_CAPTURE = 0;
    private final int BLADDER_ONE_CAPTURE = 1;
    private final int BLADDER_TWO_CAPTURE = 2;
    private int preset_partid = 0;
    private boolean[] preset_allow = {true, true, true, true, true};

    // BladderMode
    private UsImageView usBladderImage1 = null;

    /**
     * One-shot requests consumed by ShowUltraSoundImage_V on the next frame.
     */
    private boolean getFirstBladder = false;
    private boolean getSecondBladder = false;
    private boolean getImportImg = false;

    private double bladderR = 1.0;
    private double bladderConstant = 0.52;
    private double bladderL = 1.0;

    private boolean canShowBladder = false;

    private int reConnectType = 0;

    private String defaultPresetName = "";

    private boolean switchDualProbeType = false;

    /**
     * Most fields set here are not declared in this class, so they come from BaseActivity; this
     * constructor resets them for each new activity instance.
     */
    public MainActivity2() {
        stopSetBitmap = false;
        exportImage = false;
        isHideDual = false;
        usImageWidth = 0;
        closeCenterLine = false;
        LEL_FREEZE_TIMER_SEC = "LEL_FREEZE_TIMER_SEC";
        miFreezeSeconds = 0;
        gainTxtUpdate = "";
        OBTableOn = false;
        ageArrayList = new ArrayList<>();
        OBValueArrayList = new ArrayList<>();
        // specialCombination is kept apart from these six combinations.
        OBValueCombArrayList = new String[]{"ABFH", "ABF", "AFH", "AB", "AF", "AH"};
        specialCombination = "ABH";
        VentricleTableOn = true;
        getConnectionError = false;
        switchReconnection = false;
        wouldReconnection = false;
        modeRecovery = true;
        presetPosition = 0;
        scanOnUI = true;
        switchChangeChannel = false;
        allowChangeWiFiChannel = false;
        IsTrueMmode = false;
        enableSpatialCompounding = 0;
        enableViewExtension = 0;
        enableNeedleEnhancement = 0;
        enableMultiFocus = 0;
        notifyImageWidthChanged = false;
        isGeneral = true;
        mMeasureScreenIsLeft = false;
        dualStatus = false;
        mIsNormalDualScreen = false;
        normalDualScreen_Step = 0;
        normalDualScreen_Ready = 0;
        // Ready, Live and Freeze are the values 0, 1 and 2 that normalDualScreen_Step takes.
        normalDualScreen_Live = 1;
        normalDualScreen_Freeze = 2;
        clickBodyMark = true;
        keepBodyMarkStatus = false;
        bodyMarkIcon = "N";
        bodyMarkDegree = 0;
        bodyMarkStart_x = 0;
        bodyMarkStart_y = 0;
        bodyMarkEnd_x = 0;
        bodyMarkEnd_y = 0;
        bodyMarkCir_x = 0;
        bodyMarkCir_y = 0;
        bodyMarkR = 0;
        bodyMarkPath = new ArrayList<>();
        engineerViewComponents = new ArrayList<>();
        // Selectable DICOM record levels run from 5 to 10; the current level starts at the lowest
        // one.
        nDICOMRecordSettingLevel = new Integer[]{5, 6, 7, 8, 9, 10};
        nDICOMRecordSettingCurrLevel = 5;
        nDICOMRecordSettingProgress = 0;
        nDICOMRecordImageSize = 800;
        fRecoveryFPS4MultiFrame = 0;
        fSetFPS4MultiFrame = 0;
        mbUpdateBatterylevel = false;
        // Eight gain entries, all starting at 20.
        currentIqGainArrayIndex = new float[]{20, 20, 20, 20, 20, 20, 20, 20};
        mirrorUpDownStatus = false;
        shareActivityDisplay = false;
        shouldShareFile = false;
        clickedMenuChangeChannel = false;
        currCineIndex = 0;
        AI_status = false;
        AI_MSK_status = false;
        AI_MSK_L_status = false;
        EXE_AI_MSK_L = false;
        EXE_AI_MSK_R = false;
        AI_IMT_status = false;
        AI_Bladder_status = false;
        AI_EF_status = false;
        bladderTNotDetected = false;
        AI_IVC_status = false;
        AI_IVC_isVentilated = false;
        voiceStatus = false;
        ASRAvailable = false;
        annotatePopupWindowExpanded = false;
        measurePopupWindowExpanded = false;
        measureAIPopupWindowExpanded = false;
        previousOrientation = Configuration.ORIENTATION_UNDEFINED;
        enableTD = false;
        enableElastography = false;

        mAnnotateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.bradatra.intent.action.SHOW_EDIT")) {
                    // Any annotation still being edited is committed with its own type before the
                    // new broadcast's type and index replace it.
                    onAnnotateEditExit(annotateImgType);
                    annotateImgType = intent.getStringExtra("type");
                    // Missing extras default to -1, which puts the edit box just off the top-left
                    // edge.
                    int x = intent.getIntExtra("x", -1);
                    int y = intent.getIntExtra("y", -1);
                    mAnnotateIndex = intent.getIntExtra("index", -1);
                    String text = intent.getStringExtra("text");

                    // The edit box is placed by its FrameLayout margins, so the x and y extras are
                    // in the parent frame's coordinates.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)edtAnnotate.getLayoutParams();
                    lp.leftMargin = x;
                    lp.topMargin = y;
                    edtAnnotate.requestLayout();

                    edtAnnotate.setText(text);
                    edtAnnotate.setBackgroundResource(R.color.transparent);
                    edtAnnotate.setVisibility(View.VISIBLE);

                    // The listener is replaced on every SHOW_EDIT, so only the current annotation
                    // type is committed on Done.
                    edtAnnotate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                onAnnotateEditExit(annotateImgType);
                                edtAnnotate.clearFocus();
                            }
                            // Returning false keeps TextView's default Done handling, which also
                            // hides the soft keyboard.
                            return false;
                        }
                    });

                    edtAnnotate.setFocusable(true);
                    edtAnnotate.setFocusableInTouchMode(true);
                    edtAnnotate.requestFocus();

                    // The keyboard is shown on a later pass of the main loop, after the focus
                    // request and relayout above have been handled.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mImageView.keyboardOn = true;
                            //Show soft keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edtAnnotate, 0);

                            // Full screen is switched off while the keyboard is up.
                            if(fullscreenOn) {
                                Utils.setFullScreen(MainActivity2.this, false);
                            }
                        }
                    }, 100);
                } else if (intent.getAction().equals("com.bradatra.intent.action.SHOW_POPMENU")) {
                    int x = intent.getIntExtra("x", -1);
                    int y = intent.getIntExtra("y", -1);
                    // Stored in a field so the menu click deletes the annotation chosen when this
                    // menu was opened. A later SHOW_POPMENU overwrites it.
                    mAnnotateIndexToDelete= intent.getIntExtra("index", -1);

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)txvAnchor.getLayoutParams();
                    lp.leftMargin = x;
                    lp.topMargin = y;
                    txvAnchor.requestLayout();

                    // The menu is built 10 ms later so the anchor is already at its new margins
                    // when PopupMenu measures it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPopupMenu = new PopupMenu(MainActivity2.this, txvAnchor);
                            mPopupMenu.getMenuInflater()
                                    .inflate(R.menu.annotation, mPopupMenu.getMenu());

                            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.delete) {
                                        mImageView.removeAnnotate(mAnnotateIndexToDelete);
                                    }
                                    mPopupMenu.dismiss();
                                    return true;
                                }
                            });

                            // Dismissal by any path, including the delete click, puts full screen
                            // back if it was on.
                            mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                @Override
                                public void onDismiss(PopupMenu menu) {
                                    if (fullscreenOn) {
                                        Utils.setFullScreen(MainActivity2.this, true);
                                    }
                                }
                            });

                            mPopupMenu.show();
                        }
                    }, 10);
                } else if (intent.getAction().equals("com.bradatra.intent.action.TOUCH")) {
                    // TOUCH and TOUCH_M both commit the annotation text through the same Done path
                    // as the keyboard.
                    edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);
                } else if (intent.getAction().equals("com.bradatra.intent.action.TOUCH_M")) {
                    edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            }
        };

        mScreenServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(CaptureScreenService.ACTION_CaptureScreenService)) {
                    // The stored result code and intent are passed on only when a callback has
                    // been set. Otherwise the broadcast is ignored.
                    if (mediaProjectionCallback != null) {
                        mediaProjectionCallback.resultQ(resultCodeQ, mIntentQ);
                    }
                }
            }
        };

        // Polls the battery info once per second
        updateBatteryLevel = new Runnable() {
            @Override
            public void run() {
                try {
                    LelJNI.LelUpdateBatteryInfo();
                    // The next poll is scheduled only after a successful call. An exception ends
                    // the polling until it is posted again.
                    mHandler.postDelayed(updateBatteryLevel, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        runnableSwitchPrePWMode = new Runnable() {
            public void run() {
                mPWMode_exit.performClick();
            }
        };

        runnableAutoBaseline = new Runnable() {
            @Override
            public void run() {
                // The baseline is fixed at 30, then every PW scale view is redrawn with the new
                // baseline, the reverse flag and the angle-corrected maximum speed.
                Probe.setBaselinePWmode(30);
                for(int i = 0;i<imgPWMode.pwScaleValueViewArrayList.size();i++){
                    PWScaleValueView pwScaleValueView = imgPWMode.pwScaleValueViewArrayList.get(i);
                    pwScaleValueView.setScaleValue(DeviceConnActivity.uniqueProbe.getPWReverse(), DeviceConnActivity.uniqueProbe.getBaselinePWmode(), Probe.getColorMaxFlowSpeedWithAngle());
                }
            }
        };

        runnableSwitchPMode = new Runnable() {
            public void run() {
                mPWMode.performClick();
            }
        };

        isLabTestFPSRunning = false;
        // Refreshes the lab test FPS / throughput / power readout once per second
        mLabTestFPS = new Runnable() {
            @Override
            public void run() {
                // frameCount counts UI frames since the previous tick. It is copied to
                // UI_frmaeRate and cleared, so UI_frmaeRate is the last one-second count.
                isLabTestFPSRunning = true;
                textViewFPS.setText("FPS(Ker): " + Probe.getFPS() + "  \nFPS(UI): " + frameCount + "  \nThroughput: "
                        + String.format("%.2f KB/s\nRegW: %.2f ms",
                        Probe.GetParam(CommonId.ParamId.SYS_WIFI_IMAGE_THROUGHPUT),
                        Probe.GetParam(CommonId.ParamId.SYS_WIFI_WRITE_REG_DELAY)));
                mTextViewVoltageCurrentPower.setText("V: " + LelJNI.LelGetBurninigGaugeValue(2)
                        + "mV C: " + LelJNI.LelGetBurninigGaugeValue(3) + "mA P:" + LelJNI.LelGetBurninigGaugeValue(6)
                        + "W ");
                UI_frmaeRate = frameCount;
                frameCount = 0;
                mHandler.postDelayed(mLabTestFPS, 1000);
            }
        };

        runnableSwitchMode = new Runnable() {
            @Override
            public void run() {
                TraceInfo4Debug.addMode(mode);
                // The image view is created on first use, because a mode switch can run before it
                // exists.
                if (mImageView == null) {
                    init_UsImageView();
                }
                // In every branch the view is updated on this thread and the probe switch runs on
                // a new thread, so UI flags change before the probe has switched.
                if (mode == Probe.EnumMode.MODE_B) {
                    mImageView.stopRoi();
                    checkEnterPWmode = false;
                    updateViewOfScanMode(mode);
                    // Leaving for B mode resets the PW entry flags, so the next PW entry is
                    // treated as a first entry again.
                    firstEnterPWmode = true;
                    miUpdateNewSizeBmp = 0;
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToBMode();
                            Probe.resetBProbe();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_M) {
                    mImageView.stopRoi();
                    updateViewOfScanMode(mode);
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToMMode();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_C) {
                    checkEnterPWmode = false;
                    firstEnterPWmode = true;
                    // When prePw is set, the C-mode view update is skipped.
                    if (!prePw) {
                        updateViewOfScanMode(mode);
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToCMode();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_PW) {
                    updateViewOfScanMode(mode);
                    new Thread() {
                        @Override
                        public void run() {
                            Probe.switchToPwMode(Probe.PwDuplex_B);
                            // The sweep speed stored at index 2 of the parameter array is written
                            // back as the current value after the switch.
                            float sweepSpeed = Probe.GetParamArray(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED)[2];
                            Probe.SetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED, sweepSpeed);
                            setPWImageBuffer();
                        }
                    }.start();
                } else if (mode == Probe.EnumMode.MODE_PD) {
                    updateViewOfScanMode(mode);
                    // Reconnect is disabled while switching to PD mode
                    Probe.LelSetParam(mode.getValue(), CommonId.ParamId.PARAM_ENABLE_RECONNECT.getValue(), 0.0f);
                    new Thread() {
                        @Override
                        public void run() {
                            // With BtoPD set, the probe goes through C mode before PD mode.
                            if (!BtoPD) {
                                Probe.switchToPdMode();
                            } else {
                                Probe.switchToCMode();
                                Probe.switchToPdMode();
                            }
                        }
                    }.start();
                    Probe.LelSetParam(mode.getValue(), CommonId.ParamId.PARAM_ENABLE_RECONNECT.getValue(), 1.0f);
                }
            }
        };

        // Record button countdown animation; at step 4 recording starts or stops, at step 0 the buttons are restored
        mVideoAnimate = new Runnable() {
            @Override
            public void run() {
                // On the first tick of a stop sequence (count 11) the stop icon is swapped for its
                // pressed look. The tag is checked first because the cast needs a non-null Integer
                // tag.
                if (imgScreenRecordPortrait.getTag() != null && videoCntDown == 11
                        && (Integer) imgScreenRecordPortrait.getTag() == R.drawable.icon_stop_making_video_icon_btn) {
                    imgScreenRecordPortrait.setImageResource(R.drawable.icon_stop_making_video_icon_btn_press);
                    imgScreenRecordPortrait.setTag(R.drawable.icon_stop_making_video_icon_btn_press);
                }
                // Example from 11: ticks at 10, 8 and 6 shrink the buttons and ticks at 9, 7 and 5
                // grow them. Tick 4 comes 6 × 350 = 2100 ms after the first tick, and tick 0 comes
                // 3500 ms after it.
                videoCntDown--;
                if (videoCntDown == 9 || videoCntDown == 7 || videoCntDown == 5) {
                    imgVideoSpringAnimate(imgScreenRecord, 0.8f, 1.0f);
                    imgVideoSpringAnimate(imgScreenRecordPortrait, 0.8f, 1.0f);
                    // Just before capture starts, the progress dialog is hidden and full screen is
                    // entered, so the first recorded frame already shows the full-screen layout.
                    if (videoCntDown == 5 && (isRecording || isMultiFrameRecording)) {
                        setProgressDlgVisibility(false);
                        if (!fullscreenOn) {
                            imgFull.performClick();
                        }
                    }
                } else if (videoCntDown == 10 || videoCntDown == 8 || videoCntDown == 6) {
                    imgVideoSpringAnimate(imgScreenRecord, 1.0f, 0.8f);
                    imgVideoSpringAnimate(imgScreenRecordPortrait, 1.0f, 0.8f);
                } else if (videoCntDown == 4) {
                    // With neither flag set, this tick is the stop path.
                    if (isRecording) {
                        showToast(getString(R.string.record_start));
                        recordUtils.startRecordScreen("");
                    } else if (isMultiFrameRecording) {
                        // Colour-flow modes (PW, C, PD) use the C-mode frame rate, and the others
                        // use the B-mode rate. The value is saved so it can be restored after
                        // capture.
                        if (Probe.getMode() == Probe.EnumMode.MODE_PW
                                || Probe.getMode() == Probe.EnumMode.MODE_C
                                || Probe.getMode() == Probe.EnumMode.MODE_PD) {
                            fRecoveryFPS4MultiFrame = Probe.getFrameRateCmode();
                        } else {
                            fRecoveryFPS4MultiFrame = Probe.getFrameRateBmode();
                        }
                        fSetFPS4MultiFrame = fRecoveryFPS4MultiFrame;
                        // In portrait the capture height includes the portrait menu strip below
                        // the image area.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            recordUtils.setWidthAndHeight(capturedArea1.getWidth(), capturedArea1.getHeight());
                        } else {
                            recordUtils.setWidthAndHeight(capturedArea1.getWidth(),
                                    capturedArea1.getHeight() + lytMenuPortrait.getHeight());
                        }
                        Log.d("LesonoDEBUG", "DCM Record Start");
                        // The frame rate is truncated, for example 17.8 becomes 17 fps.
                        recordUtils.startImageCapturing("", (int) fSetFPS4MultiFrame, nDICOMRecordSettingCurrLevel);
                    } else {
                        if (mHandler != null) {
                            // A pending freeze callback is dropped so it cannot press record again
                            // after this stop.
                            mHandler.removeCallbacks(runnableFreezeRecorder);
                        }
                        if (recordUtils != null) {
                            recordUtils.stopRecordAndSave();
                        }
                        if (fullscreenOn) {
                            imgFull.performClick();
                        }
                        restoreScreenOrientation(false);
                    }
                } else if (videoCntDown == 0) {
                    imgScreenRecord.setClickable(true);
                    imgScreenRecordPortrait.setClickable(true);
                    // Icons follow whichever recording kind is active. After a stop both flags are
                    // false, so the normal record icons come back.
                    if (!isMultiFrameRecording) {
                        imgScreenRecord.setImageResource(isRecording ? R.drawable.record_stop : R.drawable.record_normal);
                        imgScreenRecordPortrait.setImageResource(isRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                        imgScreenRecordPortrait.setTag(isRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                    } else {
                        imgScreenRecord.setImageResource(isMultiFrameRecording ? R.drawable.record_stop : R.drawable.record_normal);
                        imgScreenRecordPortrait.setImageResource(isMultiFrameRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                        imgScreenRecordPortrait.setTag(isMultiFrameRecording
                                ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                    }
                    setProgressDlgVisibility(false);
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mVideoAnimate);
                    }
                }
                // The countdown reschedules itself until it reaches 0. At 0 it stops, and the
                // buttons became clickable again on that tick.
                if (videoCntDown > 0 && mVideoAnimate != null) {
                    mHandler.postDelayed(mVideoAnimate, 350);
                }
            }
        };

        handler = new Handler();

        // Steps through the cine buffer frame by frame; after the last frame the video is encoded and added to the patient
        updatesb = new Runnable() {
            @Override
            public void run() {
                int cineBufferSize = DeviceConnActivity.uniqueProbe.getCineBufferSize();
                // Once every cine frame has been captured, the video is encoded and saved once.
                // videoIndex is then at or past the buffer size, so the capture block below is
                // skipped and the loop ends.
                if (videoIndex >= cineBufferSize) {
                    if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
                        seekBarLoopsGroup.setVisibility(View.GONE);
                    } else if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                        seekBarLoopsGroup.setVisibility(View.GONE);
                    }
                    new PatientInfo(getApplicationContext());
                    long patientId = CurrentPatientInfo.getPatientId();
                    PatientModel patientModel = PatientInfo.getPatientInfo(patientId);
                    File videoDir = new File(getFilesDir(), "video");
                    videoDir.mkdir();
                    String fullName = patientModel.get_lastName(false) + "_" + patientModel.get_firstName(false) + "_"
                            + patientModel.get_middleName(false);
                    String name = fullName.length() <= 1 ? getString(R.string.full_name) : fullName;
                    Date time = Calendar.getInstance().getTime();
                    String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(time);
                    // The file name is MRN_name_yyyyMMdd_HHmmss.mp4 with spaces turned into
                    // underscores.
                    String fileName = patientModel.get_MRN(false) + "_" + name + "_" + dateTime;
                    Log.d("2024xxxx", "pm.get_MRN(false) in Runnable updatesb =new Runnable()");
                    videoSaveFile = videoDir.getPath() + "/" + fileName.replace(" ", "_") + ".mp4";
                    if (Probe.getMode() == Probe.EnumMode.MODE_PW
                            || Probe.getMode() == Probe.EnumMode.MODE_C
                            || Probe.getMode() == Probe.EnumMode.MODE_PD) {
                        // The rate is rounded to a whole number, for example 17.6 becomes "18".
                        frameRate = String.valueOf(Math.round(Probe.getFrameRateCmode()));
                    } else {
                        frameRate = String.valueOf(Math.round(Probe.getFrameRateBmode()));
                    }
                    mediaCodecVideo();
                    // Each add call below appends one value for this video to the patient, with
                    // the placeholder "N" (or "0_0" for pixel spacing) where a video has no such
                    // data.
                    PrefrenceData.getInstance().saveImage(videoSaveFile);
                    patientModel.addImage(PrefrenceData.getInstance().getNewImage());
                    Utils.saveImageTimeDate(System.currentTimeMillis());
                    String newTime = PrefrenceData.getInstance().getNewTime();
                    String newDate = PrefrenceData.getInstance().getNewDate();
                    patientModel.addImageTime(newTime);
                    patientModel.addImageDate(newDate);
                    Utils.saveReportData("N", "N", "N", "N", "N", "N", "N");
                    String newMeasureData = PrefrenceData.getInstance().getNewMeasureData();
                    String newEllipseData = PrefrenceData.getInstance().getNewEllipseData();
                    String newPolygonData = PrefrenceData.getInstance().getNewPolygonData();
                    String newBladderLeftData = PrefrenceData.getInstance().getNewBladderLeftData();
                    String newBladderRightData = PrefrenceData.getInstance().getNewBladderRightData();
                    String newBladderVolumeData = PrefrenceData.getInstance().getNewBladderVolumeData();
                    String newMVerticalMeasureData = PrefrenceData.getInstance().getNewMVerticalMeasureData();
                    patientModel.addMeasureData(newMeasureData);
                    patientModel.addEllipseData(newEllipseData);
                    patientModel.addPolygonData(newPolygonData);
                    patientModel.addBladderLeftData(newBladderLeftData);
                    patientModel.addBladderRightData(newBladderRightData);
                    patientModel.addBladderVolumeData(newBladderVolumeData);
                    patientModel.addMVerticalMeasureData(newMVerticalMeasureData);
                    Utils.savePixelSpacing("0_0");
                    patientModel.addPixelSpacing(PrefrenceData.getInstance().getNewPixelSpacing());
                    Utils.saveRowAndColumn("N", "N");
                    String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
                    String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();
                    patientModel.addRowsNum(newRowsNum);
                    patientModel.addColumnsNum(newColumnsNum);
                    Utils.saveSSID("N");
                    Utils.saveFrameTime("N");
                    String newSSID = PrefrenceData.getInstance().getNewSSID();
                    String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
                    patientModel.addSSID(newSSID);
                    patientModel.addFrameTime(newFrameTime);
                    Utils.saveSeries("N");
                    patientModel.addSeries(PrefrenceData.getInstance().getNewSeries());
                    PrefrenceData.getInstance().savePWInfo("N");
                    patientModel.addPWInfo(PrefrenceData.getInstance().getNewPWInfo());
                    PrefrenceData.getInstance().saveReviewReEditImage("N");
                    patientModel.addReviewReEditImage(PrefrenceData.getInstance().getNewReviewReEditImage());
                    PrefrenceData.getInstance().saveReviewReEditInfo("N");
                    patientModel.addReviewReEditInfo(PrefrenceData.getInstance().getNewReviewReEditInfo());
                    // The updated patient is written only after all entries for this video have
                    // been added.
                    PatientInfo.updatePatientInfo(patientId, patientModel);
                }
                if (videoIndex < cineBufferSize) {
                    seekBarLoops.setProgress(videoIndex);
                    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    // In landscape the side menu and info panel widths are handed to the image
                    // view for the capture, then cleared back to 0.
                    int menuWidth = landscape ? lytMenu.getWidth() : 0;
                    int infoWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? relativeInfo.getWidth() : 0;
                    mImageView.menuWidth = menuWidth + infoWidth;
                    saveCineImageWithInfo(capturedArea1);
                    if (exportCineRawOn) {
                        Log.d("LesonoDEBUG", "Raw Export videoIndex:" + videoIndex);
                        exportRawImages(CineBitmapBuffer, createFolderTime);
                    }
                    mImageView.menuWidth = 0;
                    videoIndex++;
                    // Frames are captured one per 5 ms post. Each frame is saved, and exported raw
                    // if enabled, before the index moves on.
                    handler.postDelayed(updatesb, 5);
                }
            }
        };

        MI_TI_Mode = 0;
        unitMM = false;

        runnableFreezeRecorder = new Runnable() {
            @Override
            public void run() {
                // Presses record only when screen recording or frame capture is running, so on
                // freeze this acts as a stop and never as a start.
                if (recordUtils != null && (recordUtils.isRecording || recordUtils.mCapturedCount > 0)) {
                    imgScreenRecord.performClick();
                }
            }
        };

        runnableFreezeProbe = new Runnable() {
            @Override
            public void run() {
                // Toggles the scan only while the probe is live, so this can freeze the probe but
                // never unfreeze it.
                if (DeviceConnActivity.uniqueProbe != null && DeviceConnActivity.uniqueProbe.isLive()) {
                    mToggleScan.performClick();
                }
            }
        };

        optionNum = 0;
        CardiacTableOn = false;
        autoCardiacTableOn = true;
        displayAIEFTable = false;
        hideOtherUI_seekBarLoopsGroup = false;
        hideOtherUI_seekBarDualScreenR = false;
        hideOtherUI_seekBarDualScreenL = false;
        pageIdx = 1;
        FT = 0;
        tag = "";
        newGestureParamFloat = 0;
        lastEnlargeState = false;
    }

    /**
     * Main imaging screen. It receives probe, image and gesture callbacks, and it handles screen
     * recording, TGC panels and bladder volume display.
     */

    /**
     * Both axes spring from "from" to "to" with the same settings. Damping 0.2 lets the scale
     * overshoot and bounce before it settles.
     */
    private void imgVideoSpringAnimate(ImageView view, float from, float to) {
        SpringAnimation animX = new SpringAnimation(view, SpringAnimation.SCALE_X, to);
        SpringAnimation animY = new SpringAnimation(view, SpringAnimation.SCALE_Y, to);
        animX.getSpring().setStiffness(50.0F);
        animX.getSpring().setDampingRatio(0.2F);
        animX.setStartValue(from);
        animY.getSpring().setStiffness(50.0F);
        animY.getSpring().setDampingRatio(0.2F);
        animY.setStartValue(from);
        animX.start();
        animY.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            Log.e("onActivityResult", "media projection onActivityResult fail: " + requestCode);
            // A refused or cancelled 1025 request undoes a recording already started: stop and
            // save, release the projection, clear the flags and restore the icons, fullscreen,
            // progress dialog and orientation.
            if (requestCode == 1025) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recordUtils != null) {
                            if (mHandler != null)
                                mHandler.removeCallbacks(runnableFreezeRecorder);
                            recordUtils.stopRecordAndSave();
                            recordUtils.releaseMediaProjection();

                            mImageView.stopBoundaryMarker();
                            usBladderImage1.stopBoundaryMarker();

                            isRecording = false;
                            isMultiFrameRecording = false;
                            cancelScreenRecord = true;

                            // isRecording was just cleared, so these always pick the idle icons.
                            // The portrait tag mirrors the shown resource so the state can be read
                            // from the view.
                            imgScreenRecord.setImageResource(isRecording ? R.drawable.record_stop : R.drawable.record_normal);
                            imgScreenRecordPortrait.setImageResource(isRecording ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                            imgScreenRecordPortrait.setTag(!isRecording ? R.drawable.icon_make_video_btn : R.drawable.icon_stop_making_video_icon_btn);
                            if (fullscreenOn)
                                imgFull.performClick();
                            dismissProgressDlg();
                            restoreScreenOrientation(false);
                        }
                    }
                });
            }
        } else {
            // Only the 1025 request is handled. From Android 10 the projection result is passed to
            // a foreground service, which must hold the media projection; older versions hand it
            // straight to the stored callback.
            if (requestCode == 1025) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resultCodeQ = resultCode;
                    mIntentQ = data;
                    Intent intent = new Intent(this, CaptureScreenService.class);
                    intent.putExtra("code", resultCode);
                    intent.putExtra("data", data);
                    startForegroundService(intent);
                } else {
                    if (mediaProjectionCallback != null) {
                        mediaProjectionCallback.result(resultCode, data);
                    }
                }
            }
        }
    }

    private void mediaCodecVideo() {
        List<String> fileList = new ArrayList<String>();
        // Reads frames 0.jpg to (count-1).jpg from tmpVideo, matching the names the cine savers
        // write. frameRate must parse as an integer or parseInt throws.
        for (int i = 0; i < count; i++) {
            fileList.add(tmpVideo + i + ".jpg");
        }
        ImageSequenceToMp4Encoder.encode(fileList, videoSaveFile, 1920,
                1080, Integer.parseInt(frameRate), 40000000, new ImageSequenceToMp4Encoder.ProgressCallback() {
                    @Override
                    public void onProgress(int frame, final int total) {
                        // Encoder callbacks reach views only through the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Integer percent. For example, frame 45 of 90 gives 50.
                                int show_progress = frame * 100 / total;
                                txv_load.setText(getString(R.string.video_progress) + show_progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onCompleted() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPanel_VideoLoading(false);
                                // The temp frames are removed only after a successful encode.
                                deleteDirectory(tmpVideo);
                                showToast(getString(R.string.video_saved));
                                restoreScreenOrientation(false);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Error Msg：" + error.getMessage());
                            }
                        });
                    }
                });
    }


    private void saveCineImage(final FrameLayout v) {
        // Skips only when both sides are zero or less; a view with one zero side still reaches the
        // capture.
        if (v == null || (v.getWidth() <= 0 && v.getHeight() <= 0)) {
            return;
        }
        final Bitmap bmp = getMagicDrawingCache(v);
        FileOutputStream out = null;
        String dirName = "lu"; // 資料夾名稱
        try {
            File viewerFolder = new File(getFilesDir(), dirName);
            // The result of mkdir is ignored, so an existing folder is reused.
            viewerFolder.mkdir();
            tmpVideo = viewerFolder.getPath() + "/";
            File tmpFile = new File(viewerFolder, count + ".jpg");
            out = new FileOutputStream(tmpFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            count++;
        } catch (Exception e) {
            Log.e("exp", "" + e);
        } finally {
            // The drawing cache is released whether or not the write succeeded.
            v.destroyDrawingCache();
        }
    }

    private void saveCineImageWithInfo(final LinearLayout v) {
        if (v == null || (v.getWidth() <= 0 && v.getHeight() <= 0)) {
            return;
        }
        final Bitmap bmp = getMagicDrawingCache(v);
        FileOutputStream out = null;

        int compensate;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            compensate = lytMenu.getWidth();
        } else {
            compensate = 0;
        }
        // In landscape the menu strip on the left is cut off. For example, a 1920-wide capture
        // with a 200-wide menu keeps x 200 to 1920, a width of 1720. The cached bitmap must be at
        // least as large as capturedArea1, or createBitmap throws outside the try.
        Bitmap b = Bitmap.createBitmap(bmp, compensate, 0, capturedArea1.getWidth() - compensate, capturedArea1.getHeight());

        String dirName = "lu"; // 資料夾名稱
        try {
            File viewerFolder = new File(getFilesDir(), dirName);
            viewerFolder.mkdir();
            tmpVideo = viewerFolder.getPath() + "/";
            File tmpFile = new File(viewerFolder, count + ".jpg");
            out = new FileOutputStream(tmpFile);
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            count++;
        } catch (Exception e) {
            Log.e("exp", "" + e);
        } finally {
            v.destroyDrawingCache();
        }
    }

    public String percnet(double a, double b) {
        double c = a / b;
        DecimalFormat de = (DecimalFormat) NumberFormat.getPercentInstance();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        de.setDecimalFormatSymbols(dfs);
        // English symbols keep the dot separator in any locale. "00%" pads to two integer digits,
        // and up to two fraction digits follow. For example, 0.05 gives "05%" and 0.1234 gives
        // "12.34%".
        de.applyPattern("00%");
        de.setMaximumFractionDigits(2);
        String result = de.format(c);
        return result;
    }


    /**
     * Toggles between the info panel and the TGC panel, keyed on whether lytInfo is visible.
     */
    private void slideMultiTGC() {
        int containerWidth = mContainerRightTGC.getWidth();
        int tgcControlWidth = tgcControl.getWidth();
        int tgcControlPortraitWidth = tgcControlPortrait.getWidth();
        int ryttTitleWidth = ryttTitle.getWidth();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        if (lytInfo.getVisibility() == View.VISIBLE) {
            btnTGCPortrait.setImageResource(R.drawable.icon_tgc_btn_press);
            btnTGC.setVisibility(View.INVISIBLE);
            lytInfo.setVisibility(View.INVISIBLE);
            lytRightImg.setVisibility(View.INVISIBLE);
            mBtnBP.setVisibility(View.INVISIBLE);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ltyCapturedAreaToolsPortrait.setVisibility(View.INVISIBLE);
            }

            mDepthseekbar.setVisibility(View.INVISIBLE);

            mContainerRightTGC.setVisibility(View.VISIBLE);
            tgcControl.setVisibility(View.VISIBLE);
            tgcControlPortrait.setVisibility(View.VISIBLE);
            mContainerRightTGC.setAlpha((float)1);
            tgcControl.setAlpha((float)1);
            tgcControlPortrait.setAlpha((float)1);
        } else {
            btnTGCPortrait.setImageResource(R.drawable.icon_tgc_btn);
            lytInfo.setVisibility(View.VISIBLE);
            lytRightImg.setVisibility(View.VISIBLE);

            // The BP button, portrait tools and depth bar come back only when bladderStatus is 0.
            if (bladderStatus == 0) {
                mBtnBP.setVisibility(View.VISIBLE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                }

                depthSeekBarVisible();
            }


            lytInfo.setAlpha((float)1);
            lytInfo.animate().alpha((float)1).setDuration(300).start();
            lytRightImg.setAlpha((float)1);
            lytRightImg.animate().alpha((float)1).setDuration(300).start();
            mBtnBP.setAlpha((float)1);
            mBtnBP.animate().alpha((float)1).setDuration(300).start();

            // The text TGC button exists only in landscape; portrait uses the image button.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                btnTGC.setVisibility(View.VISIBLE);

            mContainerRightTGC.setVisibility(View.INVISIBLE);
            tgcControl.setVisibility(View.INVISIBLE);
            tgcControlPortrait.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * With show false, both TGC buttons are hidden: the landscape one keeps its space and the
     * portrait one does not. With show true, they appear only in B mode while scanning. Either
     * way, an open TGC panel is then closed.
     */
    public void hidemultiTGC(boolean show) {

        if (show == false) {
            btnTGC.setVisibility(View.INVISIBLE);

            btnTGCPortrait.setVisibility(View.GONE);
        } else {
            if (mode == Probe.EnumMode.MODE_B && mImageView.scanOn == true) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    btnTGC.setVisibility(View.VISIBLE);

                btnTGCPortrait.setVisibility(View.VISIBLE);

            } else {
                btnTGC.setVisibility(View.GONE);

                btnTGCPortrait.setVisibility(View.GONE);
            }
        }

        if (mContainerRightTGC.getVisibility() == View.VISIBLE) {
            mContainerRightTGC.setVisibility(View.INVISIBLE);
            btnTGCPortrait.setImageResource(R.drawable.icon_tgc_btn);
            // Info views fade from 0 to 1 over 300 ms as the panel closes.
            lytInfo.setAlpha((float)0);
            lytInfo.setVisibility(View.VISIBLE);
            lytInfo.animate().alpha((float)1).setDuration(300).start();
            lytRightImg.setAlpha((float)0);
            lytRightImg.setVisibility(View.VISIBLE);
            lytRightImg.animate().alpha((float)1).setDuration(300).start();
            // The BP button is zeroed even when it stays hidden. Its fade-in runs only when
            // bladderStatus is 0.
            mBtnBP.setAlpha((float)0);
            if (bladderStatus == 0) {
                mBtnBP.setVisibility(View.VISIBLE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                }

                depthSeekBarVisible();
                mBtnBP.animate().alpha((float)1).setDuration(300).start();
            }
        }

        if (tgcControl.getVisibility() == View.VISIBLE) {
            tgcControl.setVisibility(View.INVISIBLE);
            tgcControlPortrait.setVisibility(View.INVISIBLE);
        }
    }

    /*>>>>>>>>
     *
     *
     * [Imaging Callback Methods]
     *
     *
     * <<<<<<<<*/

    @Override
    public void onZoomDone() {
        // After a zoom the TGC buttons are re-evaluated and any open TGC panel is closed.
        hidemultiTGC(true);
    }

    @Override
    public void updateTGCValue(HashMap<Integer, Float> map, String type) {

        // Map keys must run from 0 to size-1. A missing key makes get return null and the unboxing
        // throw.
        float[] tgcs = new float[map.size()];
        for (int i = 0; i < map.size(); i++) {
            tgcs[i] = map.get(i).floatValue();
        }

        // Only the "IQGain" type is sent to the native layer, always as a B-mode parameter.
        if (type.equals("IQGain")) {
            LelJNI.LelSetParamArray(Probe.EnumMode.MODE_B.getValue(),
                    CommonId.ParamId.PARAM_IQ_GAIN_ADJUST.getValue(),
                    tgcs);
        }
    }

    @Override
    public void onGetBladderVolR(double mDistance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The distance is stored even while the volume is hidden, so the next shown volume
                // uses the latest R.
                bladderR = mDistance;

                if (canShowBladder) {
                    bladderConstant = prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", (float) 0.52);
                    // Volume is R × L × coefficient, with 0.52 as the default coefficient. For
                    // example, 5.0 × 4.0 × 0.52 gives "10.40". The English locale keeps the dot
                    // separator.
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant));
                    usBladderImage1.reDraw();
                } else {
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", 0.0));
                    usBladderImage1.reDraw();
                }
            }
        });
    }

    @Override
    public void onGetBladderVolL(double mDistance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                bladderL = mDistance;

                if (canShowBladder) {
                    bladderConstant = prefs.getFloat("SETTINGS_VOLUME_COEFFICIENT_VALUE", (float) 0.52);
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", bladderR * bladderL * bladderConstant));
                } else {
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", 0.0));
                }
            }
        });
    }

    @Override
    public void onCanShowBladderVol(boolean canShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turning display on draws nothing by itself. The value appears with the next
                // distance callback.
                canShowBladder = canShow;
                if (!canShowBladder) {
                    txvBladderVol.setText(getString(R.string.bladder_vol) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0) + "cm³");
                    usBladderImage1.setBladderVol(String.format(Locale.ENGLISH, "%.2f", 0.0));
                    usBladderImage1.reDraw();
                    // Only in BB mode is the bladder image typed as split screen; otherwise the
                    // type is cleared.
                    String mTemp = isBBmode() ? "SCREEN_SPLIT" : "";
                    usBladderImage1.setUsImgType(mTemp);
                    mImageView.toggleBladderVolume(false);
                    usBladderImage1.toggleBladderVolume(false);
                }
            }
        });
    }


    // PW Waveform enlarge
    private boolean lastEnlargeState=false;

    /**
     * Stops every measuring and annotating tool, then resets each tool index to -1 in both this
     * activity and the view, so the next tool starts with no selection. The type only decides what
     * else is cleared afterwards.
     */
    public void clearAnnotateAndMeasure(AppConstant.ClearType type) {
        mImageView.stopMark();
        mImageView.stopArrow();
        mImageView.stopMeasure();
        mImageView.stopEllipse();
        mImageView.stopPolygon();
        mImageView.stopAdjPolygon();
        mImageView.stopHipJoint();
        mImageView.stopCCAStenosis();
        mImageView.stopAngle();
        mImageView.stopMeasureV();
        mImageView.stopOB(AppConstant.OB_AC);
        mImageView.stopOB(AppConstant.OB_HC);
        mImageView.stopOB(AppConstant.OB_FL);
        mImageView.stopOB(AppConstant.OB_BPD);
        mImageView.stopOB(AppConstant.OB_CRL);
        mImageView.stopOB(AppConstant.OB_GS);
        mImageView.stopOB(AppConstant.OB_CANINE_CRL);
        mImageView.stopOB(AppConstant.OB_CANINE_GS);
        mImageView.stopOB(AppConstant.OB_CANINE_HD);
        mImageView.stopOB(AppConstant.OB_CANINE_HD_BD);
        mImageView.stopOB(AppConstant.OB_CANINE_BD);
        mImageView.stopOB(AppConstant.OB_FELINE_HD);
        mImageView.stopOB(AppConstant.OB_FELINE_BD);
        mImageView.stopOB(AppConstant.OB_BOVINE_BPD);
        mImageView.stopOB(AppConstant.OB_BOVINE_CRL);
        mImageView.stopOB(AppConstant.OB_OVINE_BPD);
        mImageView.stopOB(AppConstant.OB_OVINE_CRL);
        mImageView.stopOB(AppConstant.OB_PORCINE_BPD);
        mImageView.stopOB(AppConstant.OB_PORCINE_CRL);
        mImageView.stopOB(AppConstant.OB_EQUINE_CD);
        mImageView.stopOB(AppConstant.OB_EQUINE_EOD);
        mImageView.stopOB(AppConstant.OB_TCD);
        mImageView.stopOB(AppConstant.OB_IOD);
        mImageView.stopOB(AppConstant.OB_OOD);
        mImageView.stopOB(AppConstant.OB_CM);
        mImageView.stopOB(AppConstant.OB_TL);
        mImageView.stopOB(AppConstant.OB_FIB);
        mImageView.stopOB(AppConstant.OB_HL);
        mImageView.stopOB(AppConstant.OB_RAD);
        mImageView.stopOB(AppConstant.OB_UL);
        mImageView.stopOB(AppConstant.OB_LVD);
        mImageView.stopOB(AppConstant.OB_NF);
        mImageView.stopOB(AppConstant.OB_AF_SDP);
        mImageView.stopOB(AppConstant.OB_CxL);
        mImageView.stopOB(AppConstant.OB_NT);
        mImageView.stopOB(AppConstant.OB_IT);
        // Resets the value left over from OB measurements, since stopping the OB tools above does
        // not touch this field.
        mImageView.OBFetalAgeOthers = 0;
        if (lytCardiacSummaryTable != null) {
            initCardiacSetting(false);
        }
        mImageView.stopCardiac(AppConstant.EDLength);
        mImageView.stopCardiac(AppConstant.EDArea);
        mImageView.stopCardiac(AppConstant.ESLength);
        mImageView.stopCardiac(AppConstant.ESArea);
        mImageView.stopCardiac(AppConstant.LVOT);
        mImageView.stopCardiac(AppConstant.LAAORatio);
        usBladderImage1.stopCardiac(AppConstant.EDLength);
        usBladderImage1.stopCardiac(AppConstant.EDArea);
        usBladderImage1.stopCardiac(AppConstant.ESLength);
        usBladderImage1.stopCardiac(AppConstant.ESArea);

        mImageView.stopIVC();
        usBladderImage1.stopIVC();
        mImageView.stopIMTLine();

        //FOL Measure
        mImageView.stopFOL();

        polygonIndex = -1;
        adjPolygonIndex = -1;
        hipJointIndex = -1;
        mImageView.setPolygonIndex(-1);
        mImageView.setAdjPolygonIndex(adjPolygonIndex);
        mImageView.setHipJointIndex(hipJointIndex);
        ellipseIndex = -1;
        mImageView.setEllipseIndex(-1);
        measureIndex = -1;
        mImageView.setMeasureIndex(-1);
        arrowIndex = -1;
        mImageView.setArrowIndex(-1);


        markIndex = -1;
        mImageView.setMarkIndex(-1);
        angleIndex = -1;
        mImageView.setAngleIndex(-1);
        CCAStenosisIndex = -1;
        mImageView.setCCAStenosisIndex(-1);
        obCanineHDBDIndex = -1;
        mImageView.setOBCanineHDBDIndex(-1);

        // The left volume tool on the dual image is only touched when bladder measuring is
        // enabled, so its index keeps its value otherwise.
        if (Probe.mUIFeature.isBladderMeasure()) {
            usBladderImage1.stopVolumeLeft();
            volumeLeftIndex = -1;
            usBladderImage1.setVolumeLeftIndex(-1);
        }
        mImageView.stopVolumeRight();
        volumeRightIndex = -1;
        mImageView.setVolumeRightIndex(volumeRightIndex);

        FOLIndex = -1;
        mImageView.setFOLIndex(FOLIndex);

        // Going from frozen back to live clears annotations on all three views and every PW and M
        // measurement. OB 34 to 37 are paused here, not stopped as in Other.
        if (type == AppConstant.ClearType.Freeze2Live) {  //从冻结到实时
            mImageView.clearAnnotate();
            imgMMode.clearAnnotate();
            imgPWMode.clearAnnotate();
            mImageView.stopMeasurePWDiam();
            mImageView.pauseOB(AppConstant.OB_Q1);
            mImageView.pauseOB(AppConstant.OB_Q2);
            mImageView.pauseOB(AppConstant.OB_Q3);
            mImageView.pauseOB(AppConstant.OB_Q4);
            onCanShowBladderVol(false);
            imgPWMode.stopPWMeasure();
            imgPWMode.clearMeasure();
            imgMMode.stopMMeasure(false);
            mDistanceIndex = -1;
            imgMMode.setMDistanceIndex(mDistanceIndex);
            showMVentricleDialog(false);
            imgPWMode.setVisible(false);
            // An enlarged PW waveform is put back to normal size so it does not stay enlarged
            // after the PW view is hidden.
            if (lastEnlargeState){
              handlerPWWaveformEnlarge(false);
            }
        } else if (type == AppConstant.ClearType.ClearAll) { //实时mode的clear all
            mImageView.pauseOB(AppConstant.OB_Q1);
            mImageView.pauseOB(AppConstant.OB_Q2);
            mImageView.pauseOB(AppConstant.OB_Q3);
            mImageView.pauseOB(AppConstant.OB_Q4);
            onCanShowBladderVol(false);
            imgPWMode.clearMeasure();
            imgMMode.stopMMeasure(false);
            mDistanceIndex = -1;
            imgMMode.setMDistanceIndex(mDistanceIndex);
            showMVentricleDialog(false);
            imgPWMode.setVisible(false);
            DualFreezeUIStatus(false, -1);
            if (lastEnlargeState){
                handlerPWWaveformEnlarge(false);
            }
        } else if (type == AppConstant.ClearType.Other) {
            mImageView.clearAnnotate();
            imgMMode.clearAnnotate();
            imgPWMode.clearAnnotate();
            usBladderImage1.clearAnnotate();
            mImageView.stopOB(AppConstant.OB_Q1);
            mImageView.stopOB(AppConstant.OB_Q2);
            mImageView.stopOB(AppConstant.OB_Q3);
            mImageView.stopOB(AppConstant.OB_Q4);
        }
    }


    /**
     * The bitmap is kept in the view's tag, so repeated calls for the same view reuse one buffer.
     * Callers must not recycle it, because a same-size call draws into it without checking. At
     * ARGB_8888 it takes 4 bytes per pixel; for example, 1080 x 1920 is about 8.3 MB.
     */
    public Bitmap getMagicDrawingCache(View view) {
        Bitmap cache = (Bitmap) view.getTag(R.id.tag_cacheBitmapKey);

        Boolean cacheReDraw = (Boolean) view.getTag(R.id.tag_cacheBitmapDirtyKey);

        final int width = view.getWidth();
        final int height = view.getHeight();

        // A size change drops the old bitmap, and the new one must be drawn even when quick_cache
        // is set.
        if (cache == null ||
                cache.getWidth() != width ||
                cache.getHeight() != height) {
            // Size has changed, create a new cache
            if (cache != null && !cache.isRecycled()) {
                cache.recycle();
            }
            cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.setTag(R.id.tag_cacheBitmapKey, cache); // Save back in view's tag

            cacheReDraw = true;
        }

        // Redraw the view into the cache bitmap unless a clean cache may be reused
        if (cacheReDraw || !quick_cache) {
            // Areas the view leaves transparent come out black instead of showing the previous
            // frame.
            cache.eraseColor(Color.BLACK);
            Canvas c = new Canvas(cache);
            view.draw(c);
            view.setTag(R.id.tag_cacheBitmapDirtyKey, false);
        }

        return cache;
    }

    /**
     * 删除文件夹下的文件（不含子文件夹）
     *
     * @param folderRoot 文件夹路径名称
     */
    public boolean deleteDirectory(String folderRoot) {
        boolean flag = true;
        String path;
        //如果path不以文件分隔符结尾，自动添加文件分隔符
        if (!folderRoot.endsWith(File.separator)) {
            path = folderRoot + File.separator;
        } else {
            path = folderRoot;
        }
        File targetFileFolder = new File(path);
        if (!targetFileFolder.exists() || !targetFileFolder.isDirectory()) {
            return false;
        }
        File[] files = targetFileFolder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        return flag ? true : false;
    }

    @Override
    public boolean deleteFile(String pathFileName) {
        File file = new File(pathFileName);
        if (file.isFile() && file.exists()) {
            file.delete();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Sets the scan layout, looks up its views and joins each control to its handler. The activity
     * is the probe's scan, info and USB listener. The image views are set up later by
     * init_UsImageView, from onResume or onScanStarted, and the panels by their show methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symetec_scan_ce);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Root and title bar
        activityBmode = findViewById(R.id.activityBmode);
        ryttTitle = findViewById(R.id.ryttTitle);
        imgMenu = findViewById(R.id.imgMenu);
        txvPatientId = findViewById(R.id.txvPatientId);
        txvEndExam = findViewById(R.id.txvEndExam);
        mBtnBP = findViewById(R.id.btnSetBP);
        imgVoice = findViewById(R.id.imgVoice);
        imgTemperature = findViewById(R.id.imgTemperature);
        mTextViewTemperature = findViewById(R.id.mTextViewTemperature);
        imgScanBatteryLevel = findViewById(R.id.imgScanBatteryLevel);
        textViewBatteryLevel = findViewById(R.id.textViewBatteryLevel);
        imgScanWifiSignal = findViewById(R.id.imgScanWifiSignal);
        mTextViewScanWifiSignal = findViewById(R.id.mTextViewScanWifiSignal);
        // Landscape menu: live/freeze, modes, parameters, engineering and freeze tools
        capturedArea1 = findViewById(R.id.capturedArea1);
        lytMenu = findViewById(R.id.lytMenu);
        mToggleScan = findViewById(R.id.mToggleScan);
        ltyModePanel = findViewById(R.id.ltyModePanel);
        mBMode = findViewById(R.id.bMode);
        mCMode = findViewById(R.id.cMode);
        mMMode = findViewById(R.id.mMode);
        mPDMode = findViewById(R.id.pd);
        mPWMode = findViewById(R.id.pw);
        mPWMode_enter = findViewById(R.id.mPWMode_enter);
        mPWMode_exit = findViewById(R.id.mPWMode_exit);
        mBtnB_Elastography = findViewById(R.id.bElastography);
        mBtnC_freq = findViewById(R.id.cFreq);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        mBtnB_gain = findViewById(R.id.mBtnB_gain);
        mBtnB_freq = findViewById(R.id.mBtnB_freq);
        mBtnM_prf = findViewById(R.id.mBtnM_prf);
        mBtnB_enhancement = findViewById(R.id.mBtnB_enhancement);
        mBtnB_frame_rate = findViewById(R.id.mBtnB_frame_rate);
        mBtnB_dynamic_range = findViewById(R.id.mBtnB_dynamic_range);
        mBtnB_advanced_setting = findViewById(R.id.mBtnB_advanced_setting);
        mBtnB_gray_map = findViewById(R.id.mBtnB_gray_map);
        mBtnB_freeze_timer = findViewById(R.id.mBtnB_freeze_timer);
        mBtnB_mirror = findViewById(R.id.mBtnB_mirror);
        mBtnB_mirror_up_down = findViewById(R.id.mBtnB_mirror_up_down);
        mBtnB_harmonicFocus = findViewById(R.id.mBtnB_harmonicFocus);
        mBtnB_VoltageLevel = findViewById(R.id.mBtnB_VoltageLevel);
        mBtnB_SpCompounding = findViewById(R.id.mBtnB_SpCompounding);
        mBtnB_ViewExtension = findViewById(R.id.mBtnB_ViewExtension);
        mBtnB_MultiFocus = findViewById(R.id.mBtnB_MultiFocus);
        mBtnB_MultiFocusDepthRatio = findViewById(R.id.mBtnB_MultiFocusDepthRatio);
        mBtnB_TD = findViewById(R.id.mBtnB_TD);
        mBtnB_ElastographySensitivity = findViewById(R.id.mBtnB_ElastographySensitivity);
        mBtnB_ElastographyOpacity = findViewById(R.id.mBtnB_ElastographyOpacity);
        mBtnB_ElastographyInverse = findViewById(R.id.mBtnB_ElastographyInverse);
        mBtnB_NeedleEnhance = findViewById(R.id.mBtnB_NeedleEnhance);
        mBtnB_NeedleAngle = findViewById(R.id.mBtnB_NeedleAngle);
        mBtnB_NeedleGain = findViewById(R.id.mBtnB_NeedleGain);
        mBtnB_needleEnhanceOutputRawImage = findViewById(R.id.mBtnB_needleEnhanceOutputRawImage);
        mBtnB_needleEnhancementParam = findViewById(R.id.mBtnB_needleEnhancementParam);
        mBtnB_needleEnhancementParamAdjust = findViewById(R.id.mBtnB_needleEnhancementParamAdjust);
        mBtnB_needleFrequency = findViewById(R.id.mBtnB_needleFrequency);
        mBtnB_ATgcStartGain = findViewById(R.id.mBtnB_ATgcStartGain);
        mBtnB_ATgcSlope = findViewById(R.id.mBtnB_ATgcSlope);
        mBtnC_colorPrf = findViewById(R.id.mBtnC_colorPrf);
        mBtnC_colorSensitivity = findViewById(R.id.mBtnC_colorSensitivity);
        mBtnC_colorAngle = findViewById(R.id.mBtnC_colorAngle);
        mBtnC_colorInvert = findViewById(R.id.mBtnC_colorInvert);
        mBtnC_WallFilter = findViewById(R.id.mBtnC_WallFilter);
        mBtnC_noise = findViewById(R.id.mBtnC_noise);
        mBtnC_dynamic_range = findViewById(R.id.mBtnC_dynamic_range);
        mBtnC_advanced_setting = findViewById(R.id.mBtnC_advanced_setting);
        mBtnC_persistence = findViewById(R.id.mBtnC_persistence);
        mBtnC_freeze_timer = findViewById(R.id.mBtnC_freeze_timer);
        mBtnC_colorFocus = findViewById(R.id.mBtnC_colorFocus);
        mBtnC_colorMaskBit = findViewById(R.id.mBtnC_colorMaskBit);
        mBtnC_ColorFocusDepth = findViewById(R.id.mBtnC_ColorFocusDepth);
        mBtnPD_DPDSwitch = findViewById(R.id.mBtnPD_DPDSwitch);
        mBtnPD_TruePDSwitch = findViewById(R.id.mBtnPD_TruePDSwitch);
        mBtnPW_gate = findViewById(R.id.mBtnPW_gate);
        mBtnPW_angle = findViewById(R.id.mBtnPW_angle);
        mBtnPW_baseline = findViewById(R.id.mBtnPW_baseline);
        mBtnPW_sweep_speed = findViewById(R.id.mBtnPW_sweep_speed);
        mBtnPW_reverse = findViewById(R.id.mBtnPW_reverse);
        mBtnPW_prf = findViewById(R.id.mBtnPW_prf);
        mBtnPW_gain = findViewById(R.id.mBtnPW_gain);
        mBtnPW_freq = findViewById(R.id.mBtnPW_freq);
        mBtnPW_WallFilter = findViewById(R.id.mBtnPW_WallFilter);
        mBtnPW_autoMeasure = findViewById(R.id.mBtnPW_autoMeasure);
        mBtnPW_autoEnvelope = findViewById(R.id.mBtnPW_autoEnvelope);
        mLL_GainCtrl = findViewById(R.id.mLL_GainCtrl);
        mChkC_GainCtrl = findViewById(R.id.mChkC_GainCtrl);
        mLL_ByPwr = findViewById(R.id.mLL_ByPwr);
        mChkC_ByPwr = findViewById(R.id.mChkC_ByPwr);
        engBtnB_ScanLine = findViewById(R.id.engBtnB_ScanLine);
        engBtnB_fan = findViewById(R.id.engBtnB_fan);
        engBtnB_exportCineRaw = findViewById(R.id.engBtnB_exportCineRaw);
        engBtnB_compound = findViewById(R.id.engBtnB_compound);
        engBtnB_cycle = findViewById(R.id.engBtnB_cycle);
        engRxFreq = findViewById(R.id.engRxFreq);
        engSaveCurrentFrame = findViewById(R.id.engSaveCurrentFrame);
        engLoadCurrentFrame = findViewById(R.id.engLoadCurrentFrame);
        engRegRW = findViewById(R.id.engRegRW);
        engBtnB_Jpeg = findViewById(R.id.engBtnB_Jpeg);
        engBtnB_JpegQuality = findViewById(R.id.engBtnB_JpegQuality);
        engBtnB_Beamform = findViewById(R.id.engBtnB_Beamform);
        engBtnB_IirLpf = findViewById(R.id.engBtnB_IirLpf);
        engBtnB_TxAperture = findViewById(R.id.engBtnB_TxAperture);
        engBtnB_RxSparse = findViewById(R.id.engBtnB_RxSparse);
        engBtnB_RxApo = findViewById(R.id.engBtnB_RxApo);
        engBtnB_RxAperture = findViewById(R.id.engBtnB_RxAperture);
        engBtnB_SaveParamImg = findViewById(R.id.engBtnB_SaveParamImg);
        engBtnB_MotionData = findViewById(R.id.engBtnB_MotionData);
        engBtnB_ThrottleHalfTemperature = findViewById(R.id.engBtnB_ThrottleHalfTemperature);
        engBtnB_DumpTable = findViewById(R.id.engBtnB_DumpTable);
        engBtnB_Burning = findViewById(R.id.engBtnB_Burning);
        engBtnB_SetChannel = findViewById(R.id.engBtnB_SetChannel);
        engBtnB_SetLoopMode = findViewById(R.id.engBtnB_SetLoopMode);
        engBtnB_SetThermalThrottle = findViewById(R.id.engBtnB_SetThermalThrottle);
        engBtnB_LogMiddle = findViewById(R.id.engBtnB_LogMiddle);
        engBtnB_Gamma = findViewById(R.id.engBtnB_Gamma);
        engBtnB_LogSigmoidK = findViewById(R.id.engBtnB_LogSigmoidK);
        engBtnB_reconnection = findViewById(R.id.engBtnB_reconnection);
        engBtnC_PersistCoef = findViewById(R.id.engBtnC_PersistCoef);
        engBtnC_Kernel2Size = findViewById(R.id.engBtnC_Kernel2Size);
        engBtnC_mirror = findViewById(R.id.engBtnC_mirror);
        engBtnC_frame_rate = findViewById(R.id.engBtnC_frame_rate);
        engBtnC_cycle = findViewById(R.id.engBtnC_cycle);
        engBtnC_Jpeg = findViewById(R.id.engBtnC_Jpeg);
        engBtnC_JpegQuality = findViewById(R.id.engBtnC_JpegQuality);
        txvCurrentSciStatus = findViewById(R.id.txvCurrentSciStatus);
        txvCurrentAdjustParam = findViewById(R.id.txvCurrentAdjustParam);
        txvCurrentAdjustValue = findViewById(R.id.txvCurrentAdjustValue);
        txv_Ker_Version = findViewById(R.id.txv_Ker_Version);
        txv_FPGA_Version = findViewById(R.id.txv_FPGA_Version);
        lytFreeze = findViewById(R.id.lytFreeze);
        txvSaveImage = findViewById(R.id.txvSaveImage);
        txvShare = findViewById(R.id.txvShare);
        txvShareSpace = findViewById(R.id.txvShareSpace);
        txvVideo = findViewById(R.id.txvVideo);
        txvVideoSpace = findViewById(R.id.txvVideoSpace);
        txvMeasure = findViewById(R.id.txvMeasure);
        txvMeasureSpace = findViewById(R.id.txvMeasureSpace);
        txvMeasure_L = findViewById(R.id.txvMeasure_L);
        txvMeasure_LSpace = findViewById(R.id.txvMeasure_LSpace);
        txvMeasure_R = findViewById(R.id.txvMeasure_R);
        txvMeasure_RSpace = findViewById(R.id.txvMeasure_RSpace);
        txvAnnotate = findViewById(R.id.txvAnnotate);
        txvBodyMark = findViewById(R.id.txvBodyMark);
        txvAIMeasure = findViewById(R.id.txvAIMeasure);
        txvAIMeasure_Space = findViewById(R.id.txvAIMeasure_Space);
        txvOBCalendar = findViewById(R.id.txvOBCalendar);
        txvConference = findViewById(R.id.txvConference);
        txvConferenceSpace = findViewById(R.id.txvConferenceSpace);
        // Image area: main and left images, M and PW traces, overlays
        capturedArea = findViewById(R.id.capturedArea);
        lytMainView = findViewById(R.id.lytMainView);
        frmBladderImage1 = findViewById(R.id.frmBladderImage1);
        txvSubImageViewLabel = findViewById(R.id.txvSubImageViewLabel);
        imgBladderCancel1 = findViewById(R.id.imgBladderCancel1);
        imgLeftImport = findViewById(R.id.imgLeftImport);
        frmViewImage = findViewById(R.id.frmViewImage);
        txvMainImageViewLabel = findViewById(R.id.txvMainImageViewLabel);
        txvBladderVol = findViewById(R.id.txvBladderVol);
        imgHideDual = findViewById(R.id.imgHideDual);
        imgRightImportUpdate = findViewById(R.id.imgRightImportUpdate);
        imgRightExport = findViewById(R.id.imgRightExport);
        imgBladderCapture = findViewById(R.id.imgBladderCapture);
        imgMModeLyr = findViewById(R.id.imgMModeLyr);
        imgMModeRuler1 = findViewById(R.id.imgMModeRuler1);
        imgMMode = findViewById(R.id.imgMMode);
        imgMModeRuler2 = findViewById(R.id.imgMModeRuler2);
        imgPWModeLyr = findViewById(R.id.imgPWModeLyr);
        // The spectrum panel is laid out once (invisible in the layout), so imgPWMode has its size
        // when the PW gate step sizes the PW buffer from it; then it stays hidden until PW is entered.
        imgPWModeLyr.post(() -> imgPWModeLyr.setVisibility(View.GONE));
        imgPWModeRuler1 = findViewById(R.id.imgPWModeRuler1);
        imgPWMode = findViewById(R.id.imgPWMode);
        imgPWModeRuler2 = findViewById(R.id.imgPWModeRuler2);
        lytPWInfo = findViewById(R.id.lytPWInfo);
        txvPSV = findViewById(R.id.txvPSV);
        txvEDV = findViewById(R.id.txvEDV);
        txvRI = findViewById(R.id.txvRI);
        txvPI = findViewById(R.id.txvPI);
        txvSD = findViewById(R.id.txvSD);
        txvHR = findViewById(R.id.txvHR);
        txvTAV = findViewById(R.id.txvTAV);
        txvTAVMax = findViewById(R.id.txvTAVMax);
        txvVTI = findViewById(R.id.txvVTI);
        txvVFC = findViewById(R.id.txvVFC);
        txvVFCMax = findViewById(R.id.txvVFCMax);
        txvVFD = findViewById(R.id.txvVFD);
        txvVFM = findViewById(R.id.txvVFM);
        txvACCT = findViewById(R.id.txvACCT);
        txvACCL = findViewById(R.id.txvACCL);
        txvSB = findViewById(R.id.txvSB);
        clickBody = findViewById(R.id.clickBody);
        edtAnnotate = findViewById(R.id.edtAnnotate);
        txvAnchor = findViewById(R.id.txvAnchor);
        frmCapturedAreaTools = findViewById(R.id.frmCapturedAreaTools);
        frmCapturedAreaPortrait = findViewById(R.id.frmCapturedAreaPortrait);
        lytInfoPortrait = findViewById(R.id.lytInfoPortrait);
        txvPresetPortrait = findViewById(R.id.txvPresetPortrait);
        txvGainPortrait = findViewById(R.id.txvGainPortrait);
        txvDRPortrait = findViewById(R.id.txvDRPortrait);
        txvRxPortrait = findViewById(R.id.txvRxPortrait);
        txvMIPortrait = findViewById(R.id.txvMIPortrait);
        txvTIPortrait = findViewById(R.id.txvTIPortrait);
        txvVoltagePortrait = findViewById(R.id.txvVoltagePortrait);
        txvGrayMapPortrait = findViewById(R.id.txvGrayMapPortrait);
        ltyCapturedAreaToolsPortrait = findViewById(R.id.ltyCapturedAreaToolsPortrait);
        btnTGCPortrait = findViewById(R.id.btnTGCPortrait);
        imgIQScanPortrait = findViewById(R.id.imgIQScanPortrait);
        imgScreenShotPortrait = findViewById(R.id.imgScreenShotPortrait);
        imgScreenRecordPortrait = findViewById(R.id.imgScreenRecordPortrait);
        depth_seekBar_frame2 = findViewById(R.id.depth_seekBar_frame2);
        seekBarLoopsGroup = findViewById(R.id.seekBarLoopsGroup);
        seekBarLoopsLeft = findViewById(R.id.seekBarLoopsLeft);
        seekBarLoops = findViewById(R.id.seekBarLoops);
        seekBarLoopsRight = findViewById(R.id.seekBarLoopsRight);
        seekBarDualScreenL = findViewById(R.id.seekBarDualScreenL);
        seekBarDualScreenR = findViewById(R.id.seekBarDualScreenR);
        mTxvVideoTag = findViewById(R.id.mTxvVideoTag);
        mPanel_seekbar = findViewById(R.id.mPanel_seekbar);
        mtv_func = findViewById(R.id.mtv_func);
        mtv_value = findViewById(R.id.mtv_value);
        mP_seekbar = findViewById(R.id.mP_seekbar);
        dlgHGestureAdjustParam = findViewById(R.id.dlgHGestureAdjustParam);
        dlgVGestureAdjustParam = findViewById(R.id.dlgVGestureAdjustParam);
        txvScreenRecordCntDown = findViewById(R.id.txvScreenRecordCntDown);
        textViewFPS = findViewById(R.id.textViewFPS);
        mTextViewVoltageCurrentPower = findViewById(R.id.mTextViewVoltageCurrentPower);
        m_txvAcc_x = findViewById(R.id.m_txvAcc_x);
        m_txvAcc_y = findViewById(R.id.m_txvAcc_y);
        m_txvAcc_z = findViewById(R.id.m_txvAcc_z);
        m_txvGyro_wx = findViewById(R.id.m_txvGyro_wx);
        m_txvGyro_wy = findViewById(R.id.m_txvGyro_wy);
        m_txvGyro_wz = findViewById(R.id.m_txvGyro_wz);
        m_txvGlobal_time = findViewById(R.id.m_txvGlobal_time);
        txvBurningTime = findViewById(R.id.txvBurningTime);
        txvBurningVbat = findViewById(R.id.txvBurningVbat);
        // Landscape info panel and image tools
        relativeInfo = findViewById(R.id.relative_info);
        lytInfo = findViewById(R.id.lytInfo);
        txvXdc = findViewById(R.id.txvXdc);
        txvXPreset = findViewById(R.id.txvXPreset);
        txvXDepth = findViewById(R.id.txvXDepth);
        txvXGain = findViewById(R.id.txvXGain);
        txvXDR = findViewById(R.id.txvXDR);
        txvXRx = findViewById(R.id.txvXRx);
        txvXMI = findViewById(R.id.txvXMI);
        txvXTI = findViewById(R.id.txvXTI);
        txvXVoltage = findViewById(R.id.txvXVoltage);
        txvXGrayMap = findViewById(R.id.txvXGrayMap);
        txvXCompound = findViewById(R.id.txvXCompound);
        txvXBeamform = findViewById(R.id.txvXBeamform);
        lytRightImg = findViewById(R.id.lytRightImg);
        btnTGC = findViewById(R.id.btnTGC);
        imgIQScan = findViewById(R.id.imgIQScan);
        imgFull = findViewById(R.id.imgFull);
        imgCenterLine = findViewById(R.id.imgCenterLine);
        imgBtnDual_B = findViewById(R.id.imgBtnDual_B);
        imgScreenShot = findViewById(R.id.imgScreenShot);
        imgScreenRecord = findViewById(R.id.imgScreenRecord);
        // Portrait menu
        lytMenuPortrait = findViewById(R.id.lytMenuPortrait);
        lytLiveLeftPortrait = findViewById(R.id.lytLiveLeftPortrait);
        imgModePortrait = findViewById(R.id.imgModePortrait);
        imgParasTuningPortrait = findViewById(R.id.imgParasTuningPortrait);
        imgSetBPPortrait = findViewById(R.id.imgSetBPPortrait);
        mPWMode_enter_Portrait = findViewById(R.id.mPWMode_enter_Portrait);
        mPWMode_exit_Portrait = findViewById(R.id.mPWMode_exit_Portrait);
        imgLiveLeftSpacePortrait = findViewById(R.id.imgLiveLeftSpacePortrait);
        lytFreezeLeftPortrait = findViewById(R.id.lytFreezeLeftPortrait);
        imgMeasurePortrait = findViewById(R.id.imgMeasurePortrait);
        imgAnnotatePortrait = findViewById(R.id.imgAnnotatePortrait);
        imgBodyMarkPortrait = findViewById(R.id.imgBodyMarkPortrait);
        imgAIMeasurePortrait = findViewById(R.id.imgAIMeasurePortrait);
        imgCalendarPortrait = findViewById(R.id.imgCalendarPortrait);
        imgMeasureInfoPortrait = findViewById(R.id.imgMeasureInfoPortrait);
        mToggleScanPortrait = findViewById(R.id.mToggleScanPortrait);
        lytLiveRightPortrait = findViewById(R.id.lytLiveRightPortrait);
        imgMorePortrait = findViewById(R.id.imgMorePortrait);
        lytFreezeRightPortrait = findViewById(R.id.lytFreezeRightPortrait);
        imgSaveImagePortrait = findViewById(R.id.imgSaveImagePortrait);
        imgSharePortrait = findViewById(R.id.imgSharePortrait);
        imgFreezeRightSpacePortrait = findViewById(R.id.imgFreezeRightSpacePortrait);
        imgVideoPortrait = findViewById(R.id.imgVideoPortrait);
        // TGC
        mContainerRightTGC = findViewById(R.id.right_area_tgc);
        tgcControl = findViewById(R.id.tgc_control);
        tgcBack = findViewById(R.id.tgc_back);
        mIQGainSeekBar = findViewById(R.id.mIQGainSeekBar);
        tgcControlPortrait = findViewById(R.id.tgc_control_portrait);

        // The tool sets of the orientation the screen starts in are shown, as
        // onConfigurationChanged does on a turn.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        relativeInfo.setVisibility(landscape ? View.VISIBLE : View.GONE);
        lytMenu.setVisibility(landscape ? View.VISIBLE : View.GONE);
        frmCapturedAreaTools.setVisibility(landscape ? View.VISIBLE : View.GONE);
        lytMenuPortrait.setVisibility(landscape ? View.GONE : View.VISIBLE);
        frmCapturedAreaPortrait.setVisibility(landscape ? View.GONE : View.VISIBLE);
        ltyCapturedAreaToolsPortrait.setVisibility(landscape ? View.GONE : View.VISIBLE);

        Probe.setScanListener(this);
        Probe.setInfoListener(this);
        usbHelper = new UsbHelper(this, this);
        // A screen restored in a new process has no probe: BaseActivity has finished it, and
        // onDestroy needs only what is set above.
        if (isFinishing()) return;
        // The image-value helper and the preset list come from the connected probe; building the
        // list also creates the probe's preset options that applying a preset needs.
        Probe.presentOrPastValueHelper = new PresentOrPastValueHelper(DeviceConnActivity.uniqueProbe);
        int presetCount = DeviceConnActivity.uniqueProbe.getPresetCount();
        for (int i = 0; i < presetCount; i++) {
            addNewSettingsOnUI(DeviceConnActivity.uniqueProbe.getPresetInfo(i));
        }
        IntentFilter annotateFilter = new IntentFilter("com.bradatra.intent.action.SHOW_EDIT");
        annotateFilter.addAction("com.bradatra.intent.action.SHOW_POPMENU");
        annotateFilter.addAction("com.bradatra.intent.action.TOUCH");
        annotateFilter.addAction("com.bradatra.intent.action.TOUCH_M");
        LocalBroadcastManager.getInstance(this).registerReceiver(mAnnotateReceiver, annotateFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mScreenServiceReceiver,
                new IntentFilter(CaptureScreenService.ACTION_CaptureScreenService));
        edtAnnotate.initializeCallback(view -> onAnnotateEditExit(annotateImgType));

        cMultiFrameData = new MultiFrameData();
        modelPath_MSK = getModelPath("msk.onnx");
        modelPath_BCI = getModelPath("bci.onnx");
        modelPath_IVC = getModelPath("vbc.onnx");

        // Live/freeze. The probe's button, onPause, onResume and the voice command press it. A
        // freeze stops the scan as the disconnect dialog does; going live clears what was drawn
        // on the frozen image.
        mToggleScan.setOnClickListener(v -> {
            if (DeviceConnActivity.uniqueProbe.isLive()) {
                releaseScreenOn();
                Probe.stopScan();
                mHandler.removeCallbacks(runnableFreezeProbe);
                scanOnUI = false;
                if (mImageView != null) {
                    mImageView.scanOn = false;
                    onScanStopped_UI();
                }
            } else {
                keepScreenOn();
                scanOnUI = true;
                stopSetBitmap = false;
                clearAnnotateAndMeasure(AppConstant.ClearType.Freeze2Live);
                Probe.startScan();
                // The first start builds the image views in onScanStarted, which ends in
                // onScanStarted_UI.
                if (mImageView != null) onScanStarted_UI();
            }
        });
        mToggleScanPortrait.setOnClickListener(v -> mToggleScan.performClick());

        // Each mode button sets the mode and queues runnableSwitchMode, as PW_enter does. PW is
        // reached through C with the gate (prePw), and PD from B through C (BtoPD).
        bModeClickListener = v -> switchMode(Probe.EnumMode.MODE_B);
        cModeClickListener = v -> switchMode(Probe.EnumMode.MODE_C);
        mModeClickListener = v -> switchMode(Probe.EnumMode.MODE_M);
        pdModeClickListener = v -> {
            BtoPD = Probe.getMode() == Probe.EnumMode.MODE_B;
            switchMode(Probe.EnumMode.MODE_PD);
        };
        pwModeClickListener = v -> {
            if (prePw || Probe.getMode() == Probe.EnumMode.MODE_C) {
                switchMode(Probe.EnumMode.MODE_PW);
            } else {
                prePw = true;
                switchMode(Probe.EnumMode.MODE_C);
            }
        };
        mBMode.setOnClickListener(bModeClickListener);
        mCMode.setOnClickListener(cModeClickListener);
        mMMode.setOnClickListener(mModeClickListener);
        mPDMode.setOnClickListener(pdModeClickListener);
        mPWMode.setOnClickListener(pwModeClickListener);
        mPWMode_enter.setOnClickListener(v -> PW_enter());
        mPWMode_enter_Portrait.setOnClickListener(v -> PW_enter());
        // Back from the Doppler trace to the gate on the image, the reverse of PW_enter.
        mPWMode_exit.setOnClickListener(v -> {
            checkEnterPWmode = false;
            switchMode(Probe.EnumMode.MODE_PW);
        });
        mPWMode_exit_Portrait.setOnClickListener(v -> mPWMode_exit.performClick());

        // THI is set on the probe; onUiEventDone makes the button clickable again.
        bTHIClickListener = v -> {
            mBtnB_harmonicFocus.setClickable(false);
            setProgressDlgVisibility(true);
            setBmodeTHI_ON(!isTHIOn);
        };
        bMirrorLRClickListener = v -> {
            Probe.setBMirror2(!DeviceConnActivity.uniqueProbe.getBMirror2());
            updateMirrorUI(DeviceConnActivity.uniqueProbe.getBMirror2());
        };
        bMirrorUDClickListener = v -> {
            float upDown = otherState(Probe.EnumMode.MODE_B, CommonId.ParamId.SYS_UPSIDE_DOWN);
            Probe.LelSetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_UPSIDE_DOWN.getValue(), upDown);
            updateMirrorUpDownUI(upDown);
        };
        cInvertClickListener = v -> {
            Probe.LelSetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_NEG_INV.getValue(),
                    otherState(Probe.EnumMode.MODE_C, CommonId.ParamId.SYS_COLOR_NEG_INV));
            updateColorInvertUI();
        };
        mBtnB_harmonicFocus.setOnClickListener(bTHIClickListener);
        mBtnB_mirror.setOnClickListener(bMirrorLRClickListener);
        mBtnB_mirror_up_down.setOnClickListener(bMirrorUDClickListener);
        mBtnC_colorInvert.setOnClickListener(cInvertClickListener);
        // Advanced setting shows the entries its mode branch hides, and the voltage beside the
        // freeze timer as updateLeftHandSideButtonsUI does; a second tap hides them again.
        mBtnB_advanced_setting.setOnClickListener(v -> {
            advancedSetting(mBtnB_advanced_setting, mBtnB_gray_map, mBtnB_freeze_timer, mBtnB_mirror, mBtnB_mirror_up_down);
            mBtnB_VoltageLevel.setVisibility(Probe.mUIFeature.isMicroConvex() && !isTHIOn && mBtnB_freeze_timer.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        });
        mBtnC_advanced_setting.setOnClickListener(v -> advancedSetting(mBtnC_advanced_setting, mBtnC_persistence, mBtnC_freeze_timer));
        mBtnPD_DPDSwitch.setOnClickListener(v -> {
            Probe.LelSetParam(Probe.EnumMode.MODE_PD.getValue(), CommonId.ParamId.SYS_DIRECTIONAL_PD_MODE.getValue(),
                    otherState(Probe.EnumMode.MODE_PD, CommonId.ParamId.SYS_DIRECTIONAL_PD_MODE));
            updateDPDUI();
        });

        // The value buttons open the float panel on their probe parameter (null: the mode being
        // scanned); its seek bar sets the parameter.
        bFreqClickListener = paramPanel(mBtnB_freq, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_FREQ);
        bGainClickListener = paramPanel(mBtnB_gain, null, CommonId.ParamId.PARAM_GAIN);
        mPRFClickListener = paramPanel(mBtnM_prf, Probe.EnumMode.MODE_M, CommonId.ParamId.PARAM_PRF);
        bEnhancementClickListener = paramPanel(mBtnB_enhancement, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_ENHANCEMENT);
        bFPSClickListener = paramPanel(mBtnB_frame_rate, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_FRAME_RATE);
        bDynamicRangeClickListener = paramPanel(mBtnB_dynamic_range, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_DR);
        bGrayMapClickListener = paramPanel(mBtnB_gray_map, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_GRAY_MAP);
        bFreezeTimerClickListener = paramPanel(mBtnB_freeze_timer, Probe.EnumMode.MODE_C, CommonId.ParamId.SYS_FREEZE_TIMER);
        bVoltageClickListener = paramPanel(mBtnB_VoltageLevel, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_VOLTAGE);
        bNeedleAngleClickListener = paramPanel(mBtnB_NeedleAngle, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_NEEDLE_ANGLE);
        bNeedleGainClickListener = paramPanel(mBtnB_NeedleGain, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_NEEDLE_GAIN);
        bMultiFocusDepthRatioClickListener = paramPanel(mBtnB_MultiFocusDepthRatio, Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_MULTI_FOCUS_POINT);
        bElastographySensitivityClickListener = paramPanel(mBtnB_ElastographySensitivity, Probe.EnumMode.MODE_C, CommonId.ParamId.PARAM_ELASTOGRAPHY_SENSITIVITY);
        bElastographyOpacityClickListener = paramPanel(mBtnB_ElastographyOpacity, Probe.EnumMode.MODE_C, CommonId.ParamId.PARAM_ELASTOGRAPHY_OPACITY);
        // The exclusive B-mode toggles wait for the probe's UI event, as THI does.
        bSpCompoundingClickListener = uiEventToggle(mBtnB_SpCompounding, CommonId.ParamId.PARAM_SPATIAL_COMPOUNDING, CommonId.UIEventCallbackId.UI_EVENT_SPATIAL_COMPOUND);
        bNeedleEnhanceClickListener = uiEventToggle(mBtnB_NeedleEnhance, CommonId.ParamId.PARAM_NEEDLE_ENHANCE, CommonId.UIEventCallbackId.UI_EVENT_NEEDLE_ENHANCEMENT);
        bMultiFocusClickListener = uiEventToggle(mBtnB_MultiFocus, CommonId.ParamId.PARAM_MULTI_FOCUS, CommonId.UIEventCallbackId.UI_EVENT_MULTI_FOCUS);
        bViewExtensionClickListener = uiEventToggle(mBtnB_ViewExtension, CommonId.ParamId.PARAM_VIEW_EXTENSION, CommonId.UIEventCallbackId.UI_EVENT_VIEW_EXTENSION);
        // TDI and elastography are set on the probe; UpdateUIAfterPreset relabels their buttons and
        // the mode buttons, and enters C mode (TVI, or elastography with its entries) when one is on.
        bTDClickListener = v -> {
            Probe.LelSetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_TDI_ENABLE.getValue(),
                    otherState(Probe.EnumMode.MODE_B, CommonId.ParamId.SYS_TDI_ENABLE));
            UpdateUIAfterPreset();
        };
        bElastographyClickListener = v -> {
            Probe.LelSetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_ELASTOGRAPHY_ENABLE.getValue(),
                    otherState(Probe.EnumMode.MODE_B, CommonId.ParamId.SYS_ELASTOGRAPHY_ENABLE));
            UpdateUIAfterPreset();
        };
        bElastographyInverseClickListener = v -> {
            float inverse = otherState(Probe.EnumMode.MODE_B, CommonId.ParamId.SYS_ELASTOGRAPHY_INVERT);
            Probe.LelSetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_ELASTOGRAPHY_INVERT.getValue(), inverse);
            mBtnB_ElastographyInverse.setTextColor(ContextCompat.getColor(this, inverse >= 1.0f ? R.color.parameter_button_text_on : R.color.parameter_button_text_off));
        };
        mBtnB_TD.setOnClickListener(bTDClickListener);
        mBtnB_Elastography.setOnClickListener(bElastographyClickListener);
        mBtnB_ElastographyInverse.setOnClickListener(bElastographyInverseClickListener);
        cFreqClickListener = paramPanel(mBtnC_freq, null, CommonId.ParamId.PARAM_FREQ);
        cPRFClickListener = paramPanel(mBtnC_colorPrf, null, CommonId.ParamId.PARAM_PRF);
        cGainClickListener = paramPanel(mBtnC_colorSensitivity, null, CommonId.ParamId.PARAM_COLOR_SENSITIVITY);
        cSteeringAngleClickListener = paramPanel(mBtnC_colorAngle, null, CommonId.ParamId.PARAM_COLOR_ANGLE);
        cWallFilterClickListener = paramPanel(mBtnC_WallFilter, null, CommonId.ParamId.PARAM_WALL_FILTER);
        cPersistenceClickListener = paramPanel(mBtnC_persistence, null, CommonId.ParamId.PARAM_PERSISTENCE);
        cFreezeTimerClickListener = paramPanel(mBtnC_freeze_timer, Probe.EnumMode.MODE_C, CommonId.ParamId.SYS_FREEZE_TIMER);
        cThresholdClickListener = paramPanel(mBtnC_noise, null, CommonId.ParamId.PARAM_COLOR_NOISE);
        pwGateClickListener = paramPanel(mBtnPW_gate, Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_GATE_NUM_PW);
        pwAngleClickListener = paramPanel(mBtnPW_angle, Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_GATE_ANGLE_PW);
        pwSweepSpeedClickListener = paramPanel(mBtnPW_sweep_speed, Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED);
        pwPRFClickListener = paramPanel(mBtnPW_prf, Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PRF);
        pwGainClickListener = paramPanel(mBtnPW_gain, Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_GAIN);
        pwFreqClickListener = paramPanel(mBtnPW_freq, Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_FREQ);
        pwWallFilterClickListener = paramPanel(mBtnPW_WallFilter, Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_WALL_FILTER);
        // The PW baseline is no probe parameter (-1): the float panel moves it over the spectrum's
        // height, 0..100 %.
        pwBaselineClickListener = v -> {
            mFloatPanelParam = -1;
            mFloatPanelValues = new float[0];
            int baseline = DeviceConnActivity.uniqueProbe.getBaselinePWmode();
            callFloatPanel(mBtnPW_baseline.getId(), mBtnPW_baseline.getText().toString(), "" + baseline, 100, baseline);
        };
        pwReverseClickListener = v -> Probe.setPWReverse(!DeviceConnActivity.uniqueProbe.getPWReverse());
        // Auto envelope and auto measure are toggles, their text colour showing the state; each
        // mode switch taps the ones that are on, turning them off.
        pwAutoEnvelopeClickListener = v -> {
            autoEnvelope = !autoEnvelope;
            Probe.LelopenPWRealTimeEnvelopeLine(autoEnvelope);
            mBtnPW_autoEnvelope.setTextColor(ContextCompat.getColor(this, autoEnvelope ? R.color.parameter_button_text_on : R.color.parameter_button_text_off));
        };
        pwAutoMeasureClickListener = v -> {
            autoMeasure = !autoMeasure;
            lytPWInfo.setVisibility(autoMeasure ? View.VISIBLE : View.GONE);
            mBtnPW_autoMeasure.setTextColor(ContextCompat.getColor(this, autoMeasure ? R.color.parameter_button_text_on : R.color.parameter_button_text_off));
        };
        mBtnPW_baseline.setOnClickListener(pwBaselineClickListener);
        mBtnPW_reverse.setOnClickListener(pwReverseClickListener);
        mBtnPW_autoEnvelope.setOnClickListener(pwAutoEnvelopeClickListener);
        mBtnPW_autoMeasure.setOnClickListener(pwAutoMeasureClickListener);
        mP_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || mFloatPanelValues == null) return;
                if (mFloatPanelParam < 0) {
                    Probe.setBaselinePWmode(progress);
                    mtv_value.setText("" + DeviceConnActivity.uniqueProbe.getBaselinePWmode());
                    return;
                }
                float value = mFloatPanelValues.length > 0 ? mFloatPanelValues[progress] : progress;
                // Gain goes through the probe's mode-aware setter, which keeps it in range.
                if (mFloatPanelParam == CommonId.ParamId.PARAM_GAIN.getValue()) Probe.setGain((int) value);
                else Probe.LelSetParam(mFloatPanelMode, mFloatPanelParam, value);
                mtv_value.setText(formatParam(Probe.LelGetParam(mFloatPanelMode, mFloatPanelParam)));
                // The info column shows what the probe now holds, as after a preset: the gain as
                // UpdateUIAfterPreset shows it (plain in the entered PW trace, as onModeSwitched),
                // and the gray map.
                updateLeftHandSideButtonsUI();
                int gain = DeviceConnActivity.uniqueProbe.getGain();
                String gainText = Probe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode ? "" + gain
                        : Probe.sysGainRange0_100 ? "" + gain * 2 : gain + " dB";
                txvXGain.setText(gainText);
                txvGainPortrait.setText(gainText);
                txvXGrayMap.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
                txvGrayMapPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Full screen hides the landscape menu and the title bar, as in the review editor.
        imgFullClickListener = v -> {
            fullscreenOn = !fullscreenOn;
            lytMenu.setVisibility(fullscreenOn || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                    ? View.GONE : View.VISIBLE);
            ryttTitle.setVisibility(fullscreenOn ? View.GONE : View.VISIBLE);
            imgFull.setImageResource(fullscreenOn ? R.drawable.svg_fullscreen_back : R.drawable.ic_svg_fullscreen);
            Utils.setFullScreen(this, fullscreenOn);
        };
        imgCenterLineClickListener = v -> mImageView.toggleCenterLine();
        // Opens the dual screen, or closes it when open (dualStatus).
        imgDualBClickListener = v -> {
            if (dualStatus) closeDualModeUI();
            else normalDualScreenStep(1);
        };
        imgFull.setOnClickListener(imgFullClickListener);
        imgCenterLine.setOnClickListener(imgCenterLineClickListener);
        // IQ scan toggles the probe's auto IQ; the icons and the toast follow its ON_IQ_SCAN answer.
        imgIQScan.setOnClickListener(v -> Probe.LelSetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_AUTO_ADJUST_IQ.getValue(),
                otherState(Probe.EnumMode.MODE_B, CommonId.ParamId.PARAM_AUTO_ADJUST_IQ)));
        imgIQScanPortrait.setOnClickListener(v -> imgIQScan.performClick());
        imgBtnDual_B.setOnClickListener(imgDualBClickListener);
        // The left pane's import opens the file browser on the saved images of the dual-screen
        // folder; the chosen image comes back through Probe and is drawn in onResume. A live scan
        // is stopped for the browse (onPause) and started again on return.
        imgLeftImport.setOnClickListener(v -> {
            Probe.intentBrowseActivity = true;
            Probe.freezeIntentBrowseActivity = !DeviceConnActivity.uniqueProbe.isLive();
            Intent browse = new Intent(this, BrowseFileActivity.class);
            browse.putExtra("IsBrowseFile", true);
            browse.putExtra("NormalDualScreen", mIsNormalDualScreen);
            startActivity(browse);
        });
        // Update: the right image goes to the left pane with the probe values it was scanned with,
        // which the left pane reads as a split-screen image (also for its bladder plane).
        imgRightImportUpdate.setOnClickListener(v -> {
            Bitmap right = mImageView.scanOn ? CurrBitmapBuffer : CineBitmapBuffer;
            captureBladderImage1 = right.copy(Bitmap.Config.ARGB_8888, true);
            usBladderImage1.setImageBitmap(captureBladderImage1);
            clearDualLeftMeasure();
            Probe.presentOrPastValueHelper.importImgProbeValue(new ArrayList<>(Arrays.asList(("ProbeType_" + Probe.getProbeType()
                    + ";Depth_" + Probe.getDepth() + ";" + fArrayToString(DeviceConnActivity.uniqueProbe.getAllDepth(), "AllDepth")
                    + "WidthPx_" + Probe.getImageWidthPx() + ";HeightPx_" + Probe.getImageHeightPx() + ";OriginXPx_" + Probe.getOriginXPx()
                    + ";OriginYPx_" + Probe.getOriginYPx() + ";RPx_" + Probe.getRPx()).split(";"))));
            usBladderImage1.setUsImgType("SCREEN_SPLIT");
        });
        // Hides or shows the left pane of the dual screen.
        imgHideDual.setOnClickListener(v -> {
            isHideDual = !isHideDual;
            frmBladderImage1.setVisibility(isHideDual ? View.GONE : View.VISIBLE);
        });
        // The right image is exported without its buttons and centre line, which exportUltraImage
        // brings back. While live the next frame is exported; frozen, the cine frame shown.
        imgRightExport.setOnClickListener(v -> {
            imgHideDual.setVisibility(View.GONE);
            imgRightExport.setVisibility(View.GONE);
            imgRightImportUpdate.setVisibility(View.GONE);
            if (mImageView.centerLineOn) {
                closeCenterLine = true;
                imgCenterLine.performClick();
            }
            getImportImg = true;
            if (DeviceConnActivity.uniqueProbe.isLive()) exportImage = true;
            else exportUltraImage();
        });

        imgMenu.setOnClickListener(v -> {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            showPopup(new Point(location[0], location[1]));
        });
        txvEndExam.setOnClickListener(v -> onBackPressed());
        mBtnBP.setOnClickListener(v -> showPanel_Preset());
        imgSetBPPortrait.setOnClickListener(v -> mBtnBP.performClick());
        btnTGC.setOnClickListener(v -> slideMultiTGC());
        btnTGCPortrait.setOnClickListener(v -> slideMultiTGC());
        tgcBack.setOnClickListener(v -> slideMultiTGC());

        // Capture while live and save while frozen both go through saveImage, which takes the
        // live frame while scanning; share saves first and then shares the file.
        txvSaveImage.setOnClickListener(v -> saveImage(fullscreenOn));
        imgSaveImagePortrait.setOnClickListener(v -> txvSaveImage.performClick());
        imgScreenShot.setOnClickListener(v -> saveImage(fullscreenOn));
        imgScreenShotPortrait.setOnClickListener(v -> imgScreenShot.performClick());
        txvShare.setOnClickListener(v -> {
            shouldShareFile = true;
            saveImage(fullscreenOn);
        });
        imgSharePortrait.setOnClickListener(v -> txvShare.performClick());
        // A running recording is stopped by the same button; otherwise the MP4/DICOM choice opens.
        imgScreenRecord.setOnClickListener(v -> {
            if (isRecording) runImgScreenRecordFunc(v);
            else if (isMultiFrameRecording) runImgScreenRecord4MultiFrame(v);
            else showRecordVideoModeDialog(true);
        });
        imgScreenRecordPortrait.setOnClickListener(v -> imgScreenRecord.performClick());
        txvVideo.setOnClickListener(v -> showMakeVideo(true));
        imgVideoPortrait.setOnClickListener(v -> txvVideo.performClick());
        // Upright, the tool row's mode, parameter, annotate and more buttons open their page of
        // the portrait popup: above the button and centred on it; the More page is a column of
        // three icons of the button's size that ends at the button's top.
        View.OnClickListener portraitPage = v -> {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            Point above = new Point(location[0], location[1]);
            if (v == imgModePortrait) {
                showPopupMainToolListPortrait(above, R.layout.popup_mode_portrait, AppConstant.PopupToolWindowPortrait.Mode, v.getWidth());
            } else if (v == imgParasTuningPortrait) {
                showPopupMainToolListPortrait(above, R.layout.popup_parameter_portrait, AppConstant.PopupToolWindowPortrait.Parameter, v.getWidth());
            } else if (v == imgAnnotatePortrait) {
                // Kept open across a turn, as the measure popup is (onDismiss reads both).
                annotatePopupWindowExpanded = true;
                annotateOrientation = getResources().getConfiguration().orientation;
                showPopupMainToolListPortrait(above, R.layout.popup_annotate_portrait, AppConstant.PopupToolWindowPortrait.Annotate, v.getWidth());
            } else {
                showPopupMainToolListPortrait(new Point(location[0], location[1] - 3 * v.getHeight()), R.layout.popup_more_portrait,
                        AppConstant.PopupToolWindowPortrait.More, 0);
            }
        };
        imgModePortrait.setOnClickListener(portraitPage);
        imgParasTuningPortrait.setOnClickListener(portraitPage);
        imgAnnotatePortrait.setOnClickListener(portraitPage);
        imgMorePortrait.setOnClickListener(portraitPage);

        txvMeasure.setOnClickListener(this::showSubMenuOfLeftMeasureBtn);
        imgMeasurePortrait.setOnClickListener(this::showSubMenuOfLeftMeasureBtn);
        // Frozen dual screen: the two measure buttons pick the pane that the measure menu's tools
        // draw on (onPositionClick) and the menu's left or right tab.
        txvMeasure_L.setOnClickListener(v -> {
            mMeasureScreenIsLeft = true;
            showSubMenuOfLeftMeasureBtn(v);
        });
        txvMeasure_R.setOnClickListener(v -> {
            mMeasureScreenIsLeft = false;
            showSubMenuOfLeftMeasureBtn(v);
        });
        // The AI button opens the measure popup on the AI tools the preset's AI flags offer (fat,
        // its left/right pair on the dual screen, IMT, EF, IVC); a tool runs its inference
        // (onPositionClick). A turn reopens it while measureAIPopupWindowExpanded.
        View.OnClickListener aiMeasureClickListener = v -> {
            measureAIPopupWindowExpanded = true;
            final int orientation = getResources().getConfiguration().orientation;
            boolean wide = orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] location = new int[2];
            v.getLocationInWindow(location);
            popupwindowMeasure = new PopupwindowMeasure();
            popupwindowMeasure.init(this, location, this, wide ? lytMenu.getWidth() : 0, v.getHeight(),
                    wide ? 0 : (int) lytMenuPortrait.getY(), capturedArea.getWidth());
            popupwindowMeasure.setOnDismissListener(() -> {
                if (orientation == getResources().getConfiguration().orientation) measureAIPopupWindowExpanded = false;
            });
            popupwindowMeasure.startPopUpWindow(Probe.mUIFeature.isFatMeasureAI() ? (dualStatus ? 17 : 13)
                    : Probe.mUIFeature.isIMTMeasureAI() ? 14 : Probe.mUIFeature.isEFMeasureAI() ? 16 : 18, "");
        };
        txvAIMeasure.setOnClickListener(aiMeasureClickListener);
        imgAIMeasurePortrait.setOnClickListener(aiMeasureClickListener);
        txvAnnotate.setOnClickListener(v -> {
            mImageView.setAnnoteType(UP_IMG);
            mImageView.addAnnotate();
        });
        txvOBCalendar.setOnClickListener(v -> showOBInputDialog(true));
        imgCalendarPortrait.setOnClickListener(v -> txvOBCalendar.performClick());
        // The info button opens or closes the summary table of the current part.
        imgMeasureInfoPortrait.setOnClickListener(v -> {
            if (Probe.mUIFeature.isCardiac()) {
                CardiacTableOn = !CardiacTableOn;
                showCardiacSummaryTable(CardiacTableOn);
            } else {
                OBTableOn = !OBTableOn;
                showOBSummaryTable(OBTableOn);
            }
        });

        // Body marks of the current part come from BodyMark_Icon/<folder>/<part>, the folder
        // chosen by the probe's radius as in the review editor. The paths kept are relative to
        // BodyMark_Icon/, as importBodyMark reads them back.
        txvBodyMark.setOnClickListener(v -> {
            String dir = (Probe.r == 0 ? "1" : Probe.r == 60 ? "0" : Probe.r <= 20 ? "2" : "1") + "/" + mDefpart_idx;
            List<Bitmap> icons = new ArrayList<>();
            List<String> iconPaths = new ArrayList<>();
            try {
                for (String name : getAssets().list("BodyMark_Icon/" + dir)) {
                    InputStream is = getAssets().open("BodyMark_Icon/" + dir + "/" + name);
                    icons.add(BitmapFactory.decodeStream(is));
                    is.close();
                    iconPaths.add(dir + "/" + name);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            showBodyMarkPic(icons, iconPaths, txvXPreset.getText().toString());
        });
        imgBodyMarkPortrait.setOnClickListener(v -> txvBodyMark.performClick());
        clickBody.setOnClickListener(v -> showBodyMarkWrapperView(true));

        // Voice commands: the button starts and stops the device's recognizer; while it listens,
        // the phrases press the scan and save controls (iniVoiceControl). The network check tells
        // whether the English voice model can be had.
        imgVoice.setOnClickListener(v -> {
            voiceStatus = !voiceStatus;
            if (voiceStatus) {
                Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                voiceRecognizer = iniVoiceControl(speechIntent);
                voiceRecognizer.startListening(speechIntent);
                checkNETAvailability(getString(R.string.sys_setting_asr_on));
            } else if (voiceRecognizer != null) {
                voiceRecognizer.destroy();
                voiceRecognizer = null;
            }
        });
        engRegRW.setOnClickListener(v -> showRegisterReadWrite());
        engBtnB_Burning.setOnClickListener(v -> BurningTest(!Burning.startBurning));
        engBtnB_SetThermalThrottle.setOnClickListener(v -> showThermalThrottleDialog(true));
        engBtnB_reconnection.setOnClickListener(v -> onConnectionError());
        // Engineering: the frames of a video made from the cine are also exported raw.
        engBtnB_exportCineRaw.setOnClickListener(v -> exportCineRawOn = !exportCineRawOn);

        updatePatientId();
        createExamStartDateTime();
        mMainActivityAssistant = new MainActivityAssistant(this);
        mUnAiWrapper = new UnAiWrapper(this);

        // The guidance is shown once, on the first opening of the scan screen.
        if (!prefs.getBoolean(AppConstant.APP_GUIDANCE, false)) {
            prefs.edit().putBoolean(AppConstant.APP_GUIDANCE, true).apply();
            showAppGuidanceDialog(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Probe.setExitTimmer(MainActivity2.this, 2);
        lytFreeze.getVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName() + "_onStop");

        releaseScreenOn();
        dismissProgressDlg();
        if (DeviceConnActivity.uniqueProbe != null) {
            // The exit timer is set with 1 here and with 2 in onStart, and only while a probe
            // object exists.
            Probe.setExitTimmer(MainActivity2.this, 1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(this, CaptureScreenService.class);
            stopService(intent);
        }

        if (mHandler != null) {
            // Clearing the flag lets onResume post the battery update again. Otherwise the guard
            // there would block it after the callbacks are removed.
            mbUpdateBatterylevel = false;
            mHandler.removeCallbacks(updateBatteryLevel);
            Log.d(LelJNI.DEBUG_TAG, "mbUpdateBatterylevel = false;");
        }
    }

    private void cleanScreenRecord() {
        if (recordUtils != null) {
            if (mHandler != null) {
                mHandler.removeCallbacks(runnableFreezeRecorder);
            }
            recordUtils = null;
        }
    }

    @Override
    public void onDestroy() {
        if (recordUtils != null) {
            Log.d(getString(R.string.log_tag), "onDestroy");
            if (mHandler != null) {
                mHandler.removeCallbacks(runnableFreezeRecorder);
            }
            recordUtils = null;
        }
        // Pending runnables are removed before the native resources are released, so none of them
        // runs against freed state.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableSwitchMode);
            mHandler.removeCallbacks(mVideoAnimate);
            mHandler.removeCallbacks(mStartCaptureMultiFrame);
            if (b_eng_open || c_eng_open || Probe.loopModeOn) {
                mHandler.removeCallbacks(mLabTestFPS);
                isLabTestFPSRunning = false;
            }
            // An active burning test is ended with a marker appended to its log tag.
            if (Burning.startBurning) {
                tag = tag + "---Home Page End---";
                BurningTest(false);
            }
        }
        Probe.LelReleaseJniRes();
        imgMMode.destroy();
        usbHelper.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAnnotateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mScreenServiceReceiver);
        isFinishing();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        releaseScreenOn();
        super.onPause();

        // While scanning, the toggle button is clicked rather than stopping the scan directly, so
        // the button state follows the scan. The browse flow stops the scan without the button.
        if (DeviceConnActivity.uniqueProbe.isLive()) {
            if (Probe.intentBrowseActivity) {
                Probe.stopScan();
            } else {
                mToggleScan.performClick();
            }
        }
        // Voice is turned off through its own button for the same reason.
        if (voiceStatus) {
            imgVoice.performClick();
        }
        if (handler != null) {
            handler.removeCallbacks(updatesb);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A copy is taken because the live Configuration object can change later.
        prevConfig = new Configuration(getResources().getConfiguration());

        restoreScreenOrientation(true);

        // The flag keeps repeated resumes from posting the battery runnable more than once. The
        // first update runs 5 s after resume.
        if (!mbUpdateBatterylevel) {
            mbUpdateBatterylevel = true;
            mHandler.postDelayed(updateBatteryLevel, 5000);
            Log.d(LelJNI.DEBUG_TAG, "mbUpdateBatterylevel = true;");
        }

        if (mImageView == null) {
            init_UsImageView();
        }

        txvPatientId.setText(Probe.AlertScanTitle);

        if (!DeviceConnActivity.uniqueProbe.isLive()) {
            if (Probe.intentBrowseActivity) {
                // CannotImport holds a string resource id; 0 means no error. It is shown once and
                // then reset.
                if (Probe.screenSplitImportImg == null || Probe.CannotImport != 0) {
                    if (Probe.CannotImport != 0) {
                        showToast(getString(Probe.CannotImport));
                        Probe.CannotImport = 0;

                    }
                } else {
                    if (Probe.freezeIntentBrowseActivity) {
                        usBladderImage1.setImageBitmap(Probe.screenSplitImportImg);
                        Probe.intentBrowseActivity = false;
                    }
                    captureBladderImage1 = Probe.screenSplitImportImg;

                    usBladderImage1.stopVolumeRight();

                    usBladderImage1.clearAnnotate();
                    clearDualLeftMeasure();
                    usBladderImage1.stopRoi();
                    usBladderImage1.setUsImgType("SCREEN_SPLIT");

                    //detect folder type for measure
                    if (ScreenSplitHelper.mFolderType == 0) {
                        redrawImportImgElement(Probe.presentOrPastValueHelper.redrawImportImgMeasureAndAnnotate(Probe.screenSplitImportText, usBladderImage1));
                    } else {
                        redrawImportImgElement(Probe.presentOrPastValueHelper.redrawImportImgJsonMeasureAndAnnotate(Probe.screenSplitImportJsonText, usBladderImage1));
                    }
                    usBladderImage1.setPresentOrPastValueHelper(Probe.presentOrPastValueHelper);
                    usBladderImage1.reDraw();


                    // The static import fields are cleared so the same image is not imported again
                    // on the next resume.
                    Probe.screenSplitImportImg = null;
                    Probe.screenSplitImportText.clear();
                    Probe.screenSplitImportJsonText.clear();
                }
                if (!Probe.freezeIntentBrowseActivity) {
                    Probe.startScan();
                }
            } else {
                // The scan is restarted on return, except after a connection error or when coming
                // back from the share screen.
                if (!getConnectionError && !shareActivityDisplay) {
                    Log.d(LelJNI.DEBUG_TAG, "onResume 1");
                    mToggleScan.performClick();
                }
                if (shareActivityDisplay) {
                    shareActivityDisplay = false;
                    dismissProgressDlg();
                }
            }
        }
        Probe.AlertEndExam = R.string.in_progress;

        keepScreenOn();


        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            txvPatientId.setMaxWidth(dpToPx(360));
            txvEndExam.setMaxWidth(dpToPx(300));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Auto-sizing is switched off first because TextView ignores setTextSize while
                // auto-sizing is on.
                txvEndExam.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                txvPatientId.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            txvEndExam.setTextSize(18);
            txvPatientId.setTextSize(18);

        } else {
            if (AppHelper.isPad(this)) {
                txvPatientId.setMaxWidth(dpToPx(360));
                txvEndExam.setMaxWidth(dpToPx(300));
            } else {
                txvPatientId.setMaxWidth(dpToPx(120));
                txvEndExam.setMaxWidth(dpToPx(100));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                txvEndExam.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                txvPatientId.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            txvEndExam.setTextSize(18);
            txvPatientId.setTextSize(18);
            // In portrait the fixed 18 size is applied first. After 500 ms, uniform auto-sizing is
            // turned on, stepping down from 18 to 3 dip so long text fits the narrower width.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int[] preSizeList = {18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3};
                        txvEndExam.setAutoSizeTextTypeUniformWithPresetSizes(preSizeList, TypedValue.COMPLEX_UNIT_DIP);
                        txvPatientId.setAutoSizeTextTypeUniformWithPresetSizes(preSizeList, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }, 500);
        }


        TraceInfo4Debug.printCurrentActivityAndLine(getClass().getSimpleName() + "_onResume");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1024) {
            boolean flag = true;
            int result = 0;
            // PERMISSION_GRANTED is 0 and a denial is -1, so OR-ing gives 0 only when every
            // permission was granted. An empty array leaves 0 and counts as granted.
            for (int res : grantResults) result |= res;
            if (result == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            } else {
                flag = false;
            }
            if (flag) {
                // mediaProjectionIntent must already be set when permission request 1024 is made,
                // since it is used here.
                requestMediaProjection(mediaProjectionIntent, mediaProjectionCallback);
            }
        }
    }

    public void requestMediaProjection(Intent data, ScreenRecordUtils.RequestMediaProjectionCallback callback) {
        // Only the latest callback is kept; a later call replaces the one waiting on request 1025.
        mediaProjectionCallback = callback;
        startActivityForResult(data, 1025);
    }


    /**
     * Public, static and mutable, so any class can read or change it at any time. It starts false.
     */
    /**
     * This is static, so it is shared across instances; onBackPressed reads it and always resets
     * it.
     */
    public static boolean isBreakProbeWiFiConnectforSendDICOM = false;


    private boolean getConnectionError = false;
    // ===== 初始化/状态标志 =====
    private boolean clickedMenuChangeChannel = false;


    /**
     * Back is handled entirely here without calling super, so the activity closes only through the
     * finish() calls below.
     */
    @Override
    public void onBackPressed() {

        // In USB mode, both fan thresholds get the same value before leaving.
        if(Probe.USBMode){
            Log.d(getString(R.string.log_tag)  , "onBackPressed: Probe.USBMode");
            DeviceConnActivity.uniqueProbe.setFanLowerTemperature(70);
            DeviceConnActivity.uniqueProbe.setFanUpperTemperature(70);
        }

        // lastSSID takes retrySSID only when the channel-change menu was used.
        if(clickedMenuChangeChannel){
            Probe.lastSSID = Probe.retrySSID;
        }

        Probe.userSettingHorizontalRuler = false;
        Probe.MainActivityBack = true;
        Probe.MainActivityBackBluetooth = true;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (!getConnectionError) {
                    showLabTest(false);
                }

                // isDisconnect makes the exit path run once; a repeated back press after that does
                // nothing in this runnable.
                if (isEndExam) {
                    if (!isDisconnect) {
                        isDisconnect = true;
                        Log.d(getString(R.string.log_tag)  , "onBackPressed: isEndExam = true" );

                        dismissProgressDlg();

                        TraceInfo4Debug.clickEvent(AppConstant.ClickId.Back_Press_Prog_Click);
                        // When the flag is true, DeviceConnActivity is not launched and this
                        // activity only finishes. The flag is cleared in both branches, so it
                        // affects a single exit.
                        if(!MainActivity2.isBreakProbeWiFiConnectforSendDICOM)
                        {
                            MainActivity2.isBreakProbeWiFiConnectforSendDICOM =false;
                            Intent intent = new Intent(MainActivity2.this, DeviceConnActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            Log.d(getString(R.string.log_tag) , "onBackPressed: isBreakProbeWiFiConnectforSendDICOM = false in MainActivity2.java");
                        }
                        else {
                            MainActivity2.isBreakProbeWiFiConnectforSendDICOM =false;
                            Log.d(getString(R.string.log_tag)  , "onBackPressed: isBreakProbeWiFiConnectforSendDICOM = true in MainActivity2.java" );
                        }
                        finish();
                    } else {
                        return;
                    }
                } else {
                    Log.d(getString(R.string.log_tag)  , "onBackPressed: isEndExam = false (default), show disconnect... dialog" );
                    // When AlertEndExam is 0, the back press is only logged and no dialog opens.
                    // The positive button below sets it to 0, so later presses in that state only
                    // log.
                    if(Probe.AlertEndExam == 0){
                        TraceInfo4Debug.clickEvent(AppConstant.ClickId.End_Exam_User_Click);
                    }else {
                        // The end-exam dialog opens only while lytInfo is visible; otherwise
                        // nothing happens beyond the flag updates above.
                        if (lytInfo.getVisibility() == View.VISIBLE) {
                            TraceInfo4Debug.clickEvent(AppConstant.ClickId.Back_Press_User_Click);
                            SysAlert = new AlertDialog.Builder(MainActivity2.this)
                                    .setMessage(getString(R.string.alert_end_exam_or_not))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.alert_end_exam_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Probe.restorePreset = false;

                                            DeviceConnActivity.uniqueProbe.LelSetParam(0,
                                                    CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(),
                                                    0.0F);

                                            Probe.AlertEndExam = 0;

                                            PatientInfo patientInfo = new PatientInfo(getApplicationContext());
                                            long patientId = CurrentPatientInfo.getPatientId();

                                            PatientModel model = patientInfo.getPatientInfo(patientId);
                                            // Duration is in milliseconds. For example, a start of
                                            // 1,000,000 and a current time of 1,090,000 store
                                            // 90,000 (90 s).
                                            model.set_duration(System.currentTimeMillis() - model.get_startTime());

                                            // Only a successful update ends the exam and leaves
                                            // the screen; on failure the activity stays open.
                                            if (patientInfo.updatePatientInfo(patientId, model)) {
                                                showToast(getString(R.string.end_exam_success));
                                                // A failed index delete is only logged and does not
                                                // stop navigation.
                                                if (!patientInfo.deletePatientIndex()) {
                                                    Log.d(getString(R.string.log_tag), "deletePatientIndex failed");
                                                }
                                                backToDeviceConnectPage();
                                            } else {
                                                showToast(getString(R.string.end_exam_fail));
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.alert_end_exam_not), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            backToDeviceConnectPage();
                                        }
                                    })
                                    .create();
                            SysAlert.show();
                            // Dialog buttons are available only after show(), so these calls must
                            // follow it.
                            SysAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            SysAlert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                        }
                    }
                }
            }
        });
    }

    private void backToDeviceConnectPage() {
        // Navigation runs 500 ms later on mHandler, after the toast has been shown.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDlg();

               Intent intent = new Intent(MainActivity2.this, DeviceConnActivity.class);
                // CLEAR_TOP removes activities above an existing DeviceConnActivity, and finish()
                // closes this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
        }, 500);
    }

    /**
     * Main scanning screen. It reacts to probe callbacks and keeps the mode-specific parameter
     * buttons, labels and overlays in step with the probe's current mode.
     */


    //endregion Member variable

    @Override
    public void onModeSwitched(final Probe.EnumMode mode) {
        // The B-mode preset path below writes mImageView.presetId and the C/PD paths call
        // startRoi/openRoi on it, so the view must exist before any of them run.
        if (mImageView == null) {
            init_UsImageView();
        }
        // The probe mode is set before the PRF parameter list is refreshed, because the refresh is
        // asked for with this same mode value.
        DeviceConnActivity.uniqueProbe.setMode(mode);
        DeviceConnActivity.uniqueProbe.refreshParamList(mode.getValue(), CommonId.ParamId.PARAM_PRF.getValue());
        Log.d(getString(R.string.log_tag), "onModeSwitched");
        // The Flutter path's mode-button cache and AI overlay follow the mode; the views this
        // screen updates below are posted after it, so its own rules for them stay last.
        mMainActivityAssistant.onSwitchMode(mode);

        // The first-preset load runs only once per activity. isPresetFirstLoaded is set right
        // after both branches, so later B-mode callbacks skip this block even if the posted UI
        // runnables have not run yet.
        if (!isPresetFirstLoaded && mode.getValue() == Probe.EnumMode.MODE_B.getValue()) {
            Log.d(getString(R.string.log_tag), "onModeSwitched: first time in b mode");

            setProgressDlgVisibility(true);
            Log.d(getString(R.string.log_tag), "onModeSwitched: first time in b mode -> stop Scan");
            // Scanning is stopped before a preset is restored or applied. The progress dialog is
            // shown first so the pause is visible to the user.
            Probe.stopScan();

            // Restore path: the part, part id and allow flag come from the values Probe kept, not
            // from the default-setting string.
            if (Probe.restorePreset == true) {

                mDefpart_idx = Probe.restoreDefpart;

                preset_partid = Probe.restoreDBPartID;
                Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);
                preset_allow = Probe.restorePresetAllow;
                // Part ids strictly between 10000 and 12000 use mDefpart_idx as the image preset
                // id, and all other ids use preset_partid. For example, 10500 takes mDefpart_idx,
                // while 10000 and 12000 take preset_partid.
                if (preset_partid > 10000 && preset_partid < 12000) {
                    mImageView.presetId = usBladderImage1.presetId = mDefpart_idx;
                } else {
                    mImageView.presetId = usBladderImage1.presetId = preset_partid;
                }

                // The result is split on commas and read as [0] part id, [1] preset name, [2] set
                // id. Fewer than three fields throws ArrayIndexOutOfBoundsException, and a
                // non-numeric [2] throws NumberFormatException. This path reads only [1] and [2].
                final String[] defaultPresetStr = DeviceConnActivity.uniqueProbe.applyLelDefaultSetting(false).split(",");
                defaultPresetName = defaultPresetStr[1];
                defaultPresetSetID = Integer.parseInt(defaultPresetStr[2]);

                Log.d(getString(R.string.log_tag), "Restore last preset");
                // The label and icon updates are posted to the UI thread, so this part of the
                // callback does not touch views directly.
                runOnUiThread(new Runnable() {
                    public void run() {
                        txvXPreset.setText(getResPresetName(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                        txvPresetPortrait.setText(getResPresetName(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                        imgSetBPPortrait.setImageResource(getPortraitPresetIconID(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                        initNormalDualScreen();
                        resetMeasureTable(preset_partid);
                    }
                });
            } else {
                Log.d(getString(R.string.log_tag), "Apply default preset starts");
                // Default path: the argument comes from useNOTGeneralWiFiSSID(), while the restore
                // path above always passes false.
                final String[] defaultPresetStr = DeviceConnActivity.uniqueProbe.applyLelDefaultSetting(useNOTGeneralWiFiSSID()).split(",");
                Log.d(getString(R.string.log_tag), "Apply default preset");

                defaultPresetName = defaultPresetStr[1];
                defaultPresetSetID = Integer.parseInt(defaultPresetStr[2]);
                // The name is copied into a final local so the anonymous Runnable can capture it.
                final String title = defaultPresetName;

                // mDefpart_idx, preset_partid and CurrentPresetId are assigned only inside this
                // runnable. Code that reads them before it runs still sees the earlier values.
                runOnUiThread(new Runnable() {
                    public void run() {
                        txvXPreset.setText(getResPresetName(title));
                        txvPresetPortrait.setText(getResPresetName(title));
                        imgSetBPPortrait.setImageResource(getPortraitPresetIconID(title));
                        mDefpart_idx = preset_partid = Integer.parseInt(defaultPresetStr[0]);

                        // Ids strictly between 10000 and 12000 are mapped through
                        // SharedPreferences. The key is the id in decimal, for example "10500". If
                        // no entry exists, both fields become -1.
                        if (Integer.parseInt(defaultPresetStr[0]) > 10000 && Integer.parseInt(defaultPresetStr[0]) < 12000) {
                            mDefpart_idx = preset_partid = prefs.getInt(Integer.parseInt(defaultPresetStr[0]) + "", -1);

                            // The long-press default is stored per probe type, with the key suffix
                            // taken from getRealProbeTypeHex. In this branch the value is the set
                            // id written twice around an underscore.
                            prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(DeviceConnActivity.uniqueProbe.getRealProbeType()), defaultPresetStr[2] + "_" + defaultPresetStr[2]).apply();
                        } else {
                            mDefpart_idx = preset_partid = Integer.parseInt(defaultPresetStr[0]);
                            // Value format is "<partId>_<setId>". For example, part 7 and set 3
                            // give "7_3". apply() writes the value asynchronously.
                            prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(DeviceConnActivity.uniqueProbe.getRealProbeType()), preset_partid + "_" + defaultPresetStr[2]).apply();
                        }

                        CurrentPresetId = Integer.parseInt(defaultPresetStr[2]);

                        Log.d("LesonoDEBUG", "prefs_02");

                        // setFeature runs after both ids are final, so feature checks such as
                        // isBladderMeasure and isCarotid see the resolved part.
                        Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);
                        initNormalDualScreen();
                        resetMeasureTable(preset_partid);
                    }
                });
            }

            isPresetFirstLoaded = true;
        } else if (mode.getValue() != Probe.EnumMode.MODE_B.getValue()) {
            // In a non-B mode the progress dialog is hidden, except while prePw is set. In that
            // case the PW switch still has to follow.
            if (!prePw)
                setProgressDlgVisibility(false);
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // The dual-screen button is shown only when normal dual screen is on, up/down
                // mirroring is off, and the mode is B or C.
                if (!mIsNormalDualScreen || mirrorUpDownStatus) {
                    imgBtnDual_B.setVisibility(View.GONE);
                } else {
                    if (mode.getValue() != Probe.EnumMode.MODE_B.getValue() && mode.getValue() != Probe.EnumMode.MODE_C.getValue()) {
                        imgBtnDual_B.setVisibility(View.GONE);
                    } else {
                        imgBtnDual_B.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        updateLeftHandSideButtonsUI();

        if (mode.getValue() == Probe.EnumMode.MODE_B.getValue()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mBtnB_gain.setText(getString(R.string.gain));

                    // The toast and icon follow fakeMode, not the probe mode. fakeMode is reset to
                    // MODE_B just after, so a PW or PD label appears only on the first B callback
                    // after fakeMode was set.
                    if (fakeMode.getValue() == Probe.EnumMode.MODE_PW.getValue()) {
                        if (!enableTD) {
                            showToast(getString(R.string.sw_to_pw));
                        }
                        imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tvd_mode_btn : R.drawable.icon_pw_mode_btn);
                    } else if (fakeMode.getValue() == Probe.EnumMode.MODE_PD.getValue()) {
                        showToast(getString(R.string.sw_to_pd));
                        imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tei_mode_btn : R.drawable.icon_pd_mode_btn);
                    } else {
                        showToast(getString(R.string.sw_to_b));
                        imgModePortrait.setImageResource(R.drawable.icon_b_mode_btn);
                    }
                    fakeMode = Probe.EnumMode.MODE_B;

                    // The float-panel state is reset together with hiding the seek-bar panel, so
                    // both say "no panel open".
                    mFloatPanel_StateId = 0;
                    mPanel_seekbar.setVisibility(View.GONE);

                    // A tap is simulated only when the flag is set. The button's own click handler
                    // decides what follows. The same pattern is repeated on every mode branch.
                    if (autoEnvelope)
                        mBtnPW_autoEnvelope.performClick();

                    if (autoMeasure)
                        mBtnPW_autoMeasure.performClick();

                    //Turn on some function
                    mBtnB_freq.setVisibility(View.VISIBLE);

                    mBtnB_gain.setVisibility(View.VISIBLE);
                    mBtnB_gain.setText(getString(R.string.gain));
                    mBtnM_prf.setVisibility(View.GONE);
                    mBtnB_enhancement.setVisibility(View.VISIBLE);
                    mBtnB_frame_rate.setVisibility(View.VISIBLE);
                    mBtnB_dynamic_range.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_gray_map.setVisibility(View.GONE);
                    mBtnB_freeze_timer.setVisibility(View.GONE);

                    engBtnB_ScanLine.setVisibility(View.GONE);
                    mBtnB_ElastographySensitivity.setVisibility(View.GONE);


                    mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                    mBtnB_ElastographyInverse.setVisibility(View.GONE);
                    engBtnB_fan.setVisibility(View.GONE);
                    engBtnB_exportCineRaw.setVisibility(View.GONE);

                    mBtnB_mirror.setVisibility(View.GONE);

                    mBtnB_mirror_up_down.setVisibility(View.GONE);

                    engBtnB_compound.setVisibility(View.GONE);
                    engBtnB_cycle.setVisibility(View.GONE);
                    engRxFreq.setVisibility(View.GONE);

                    engSaveCurrentFrame.setVisibility(View.GONE);
                    engLoadCurrentFrame.setVisibility(View.GONE);
                    engRegRW.setVisibility(View.GONE);

                    engBtnB_Jpeg.setVisibility(View.GONE);
                    engBtnB_JpegQuality.setVisibility(View.GONE);
                    engBtnB_Beamform.setVisibility(View.GONE);
                    engBtnB_IirLpf.setVisibility(View.GONE);
                    engBtnB_TxAperture.setVisibility(View.GONE);
                    engBtnB_RxSparse.setVisibility(View.GONE);
                    engBtnB_RxApo.setVisibility(View.GONE);
                    engBtnB_RxAperture.setVisibility(View.GONE);


                    //Display SCI status text
                    txvCurrentSciStatus.setVisibility(View.GONE);
                    txvCurrentAdjustParam.setVisibility(View.GONE);
                    txvCurrentAdjustValue.setVisibility(View.GONE);


                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    engBtnB_SaveParamImg.setVisibility(View.GONE);
                    engBtnB_MotionData.setVisibility(View.GONE);
                    engBtnB_ThrottleHalfTemperature.setVisibility(View.GONE);
                    engBtnB_DumpTable.setVisibility(View.GONE);
                    engBtnB_Burning.setVisibility(View.GONE);

                    txv_Ker_Version.setVisibility(View.GONE);
                    txv_FPGA_Version.setVisibility(View.GONE);

                    engBtnB_SetChannel.setVisibility(View.GONE);

                    engBtnB_SetLoopMode.setVisibility(View.GONE);
                    engBtnB_SetThermalThrottle.setVisibility(View.GONE);

                    mBtnB_ATgcStartGain.setVisibility(View.GONE);
                    mBtnB_ATgcSlope.setVisibility(View.GONE);

                    engBtnB_LogMiddle.setVisibility(View.GONE);


                    mBtnC_colorFocus.setVisibility(View.GONE);

                    mBtnC_colorMaskBit.setVisibility(View.GONE);
                    mBtnC_ColorFocusDepth.setVisibility(View.GONE);

                    engBtnB_Gamma.setVisibility(View.GONE);

                    engBtnB_LogSigmoidK.setVisibility(View.GONE);

                    engBtnB_reconnection.setVisibility(View.GONE);

                    // hide all engineer UI at once
                    engineerViewComponents.forEach(v -> v.setVisibility(View.GONE));

                    mBtnPW_angle.setVisibility(View.GONE);
                    mBtnPW_baseline.setVisibility(View.GONE);
                    mBtnPW_sweep_speed.setVisibility(View.GONE);
                    mBtnPW_reverse.setVisibility(View.GONE);
                    mPWMode_enter.setVisibility(View.GONE);
                    mPWMode_enter_Portrait.setVisibility(View.GONE);
                    mPWMode_exit.setVisibility(View.GONE);
                    mPWMode_exit_Portrait.setVisibility(View.GONE);

                    mBtnPW_prf.setVisibility(View.GONE);
                    mBtnPW_gain.setVisibility(View.GONE);
                    mBtnPW_freq.setVisibility(View.GONE);
                    mBtnPW_WallFilter.setVisibility(View.GONE);
                    mBtnPW_autoMeasure.setVisibility(View.GONE);
                    mBtnPW_autoEnvelope.setVisibility(View.GONE);
                    mBtnPW_gate.setVisibility(View.GONE);

                    mBtnC_colorPrf.setVisibility(View.GONE);
                    mBtnC_colorSensitivity.setVisibility(View.GONE);
                    mBtnC_colorAngle.setVisibility(View.GONE);
                    mBtnC_colorInvert.setVisibility(View.GONE);

                    mBtnPD_DPDSwitch.setVisibility(View.GONE);

                    mBtnC_WallFilter.setVisibility(View.GONE);


                    mBtnC_noise.setVisibility(View.GONE);
                    engBtnC_PersistCoef.setVisibility(View.GONE);
                    engBtnC_Kernel2Size.setVisibility(View.GONE);

                    mBtnC_dynamic_range.setVisibility(View.GONE);
                    mBtnC_advanced_setting.setVisibility(View.GONE);


                    mBtnC_persistence.setVisibility(View.GONE);
                    mBtnC_freeze_timer.setVisibility(View.GONE);

                    engBtnC_mirror.setVisibility(View.GONE);
                    mBtnC_freq.setVisibility(View.GONE);
                    engBtnC_frame_rate.setVisibility(View.GONE);
                    engBtnC_cycle.setVisibility(View.GONE);
                    mLL_GainCtrl.setVisibility(View.GONE);
                    mLL_ByPwr.setVisibility(View.GONE);
                    engBtnC_Jpeg.setVisibility(View.GONE);
                    engBtnC_JpegQuality.setVisibility(View.GONE);


                    //Orientation Change
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                    }

                    imgCenterLine.setVisibility(View.VISIBLE);
                    imgFull.setVisibility(View.VISIBLE);

                    // Bladder-measure parts hide the landscape record and screenshot icons. The
                    // portrait ones are left unchanged in that case, and are shown otherwise.
                    if (Probe.mUIFeature.isBladderMeasure()) {
                        imgScreenRecord.setVisibility(View.GONE);
                        imgScreenShot.setVisibility(View.GONE);
                    } else {
                        imgScreenRecord.setVisibility(View.VISIBLE);
                        imgScreenShot.setVisibility(View.VISIBLE);

                        imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                        imgScreenShotPortrait.setVisibility(View.VISIBLE);
                    }

                    // Harmonic focus selects MI/TI table index 5 instead of the plain B-mode
                    // value. The final runnable passes MI_TI_Mode to getMiTi.
                    if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                        MI_TI_Mode = 5;
                    } else {
                        MI_TI_Mode = Probe.EnumMode.MODE_B.getValue();
                    }

                    Probe.prePW_applyBCPara = false;
                    // The horizontal gesture adjusts B gain in B, M and full PW. C, PD and the
                    // pre-PW duplex state switch it to ColorGain.
                    AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.Gain;
                }
            });

            // for manual change to B mode
            if (applyPresetIfBmodeSwitched) {
                applyPresetIfBmodeSwitched = false;
                Log.d(getString(R.string.log_tag),
                        "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: NON B mode -> switch to B mode -> apply a existing preset in B mode");
                applyPreset(SelectedPresetPos, SelectedPresetTitle);
                // C-mode focus is turned off after the preset is applied, so the B preset is not
                // followed by a C focus pass.
                DeviceConnActivity.uniqueProbe.setDoCmodeFocus(false);
            }

        } else if (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PW) {
            if (mode == Probe.EnumMode.MODE_C) {

                // resetCProbe runs on its own thread. The frequency labels read getFreq when their
                // runnable runs, so they are not ordered against the reset.
                new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                txvXRx.setText("" + DeviceConnActivity.uniqueProbe.getFreq());
                                txvRxPortrait.setText(DeviceConnActivity.uniqueProbe.getFreq() + " " + getString(R.string.mhz));
                            }
                        });
                        DeviceConnActivity.uniqueProbe.resetCProbe();
                    }
                }.start();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    // The C-mode controls are set up only when C is not a stop on the way to PW.
                    // When prePw is set, the final runnable schedules the PW switch instead.
                    if (mode.getValue() == Probe.EnumMode.MODE_C.getValue() && !prePw) {
                        // BtoPD is a one-shot skip. It is cleared here, and ROI opening, the toast
                        // and the auto-feature taps are skipped for this one entry.
                        if (BtoPD) {
                            BtoPD = false;
                        } else {
                            // After an image-width change, the ROI is restarted once before it is
                            // opened. The flag is cleared first so the restart happens only once.
                            if (notifyImageWidthChanged) {
                                notifyImageWidthChanged = false;
                                mImageView.startRoi();
                            }
                            mImageView.openRoi();

                            if (!enableTD && !enableElastography) {
                                showToast(getString(R.string.sw_to_c));
                            }
                            imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tvi_mode_btn : R.drawable.icon_cf_mode_btn);

                            if (autoEnvelope)
                                mBtnPW_autoEnvelope.performClick();

                            if (autoMeasure)
                                mBtnPW_autoMeasure.performClick();
                        }

                        //Turn on some function
                        mBtnB_gain.setVisibility(View.VISIBLE);
                        mBtnM_prf.setVisibility(View.GONE);

                        mBtnC_colorPrf.setVisibility(View.VISIBLE);
                        mBtnC_colorSensitivity.setVisibility(View.VISIBLE);
                        // Colour angle is offered only when getRPx() is exactly 0.0F. Invert is
                        // offered only for carotid or peripheral-vessel parts on top of that.
                        if (DeviceConnActivity.uniqueProbe.getRPx() == 0.0F) {
                            mBtnC_colorAngle.setVisibility(View.VISIBLE);

                            if (Probe.mUIFeature.isCarotid() || Probe.mUIFeature.isPeripheralVessels()) {
                                mBtnC_colorInvert.setVisibility(View.VISIBLE);

                                updateColorInvertUI();
                            }
                        }
                        mBtnPD_DPDSwitch.setVisibility(View.GONE);

                        if (enableElastography) {
                            mBtnB_ElastographySensitivity.setVisibility(View.VISIBLE);
                            mBtnB_ElastographyOpacity.setVisibility(View.VISIBLE);
                            mBtnB_ElastographyInverse.setVisibility(View.VISIBLE);
                        }

                        mBtnC_WallFilter.setVisibility(View.VISIBLE);

                        mBtnC_noise.setVisibility(View.VISIBLE);

                        mBtnC_dynamic_range.setVisibility(View.GONE);
                        mBtnPW_angle.setVisibility(View.GONE);
                        mBtnPW_baseline.setVisibility(View.GONE);
                        mBtnPW_sweep_speed.setVisibility(View.GONE);
                        mBtnPW_reverse.setVisibility(View.GONE);
                        mPWMode_enter.setVisibility(View.GONE);
                        mPWMode_enter_Portrait.setVisibility(View.GONE);
                        mPWMode_exit.setVisibility(View.GONE);
                        mPWMode_exit_Portrait.setVisibility(View.GONE);

                        mBtnPW_prf.setVisibility(View.GONE);
                        mBtnPW_gain.setVisibility(View.GONE);
                        mBtnPW_freq.setVisibility(View.GONE);
                        mBtnPW_WallFilter.setVisibility(View.GONE);
                        mBtnPW_autoMeasure.setVisibility(View.GONE);
                        mBtnPW_autoEnvelope.setVisibility(View.GONE);
                        mBtnPW_gate.setVisibility(View.GONE);
                        mBtnB_advanced_setting.setVisibility(View.GONE);
                        mBtnC_advanced_setting.setVisibility(View.VISIBLE);

                        MI_TI_Mode = Probe.EnumMode.MODE_C.getValue();
                        //Orientation Change
                        if (getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_PORTRAIT) {
                            ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                        }
                        imgCenterLine.setVisibility(View.VISIBLE);
                        imgFull.setVisibility(View.VISIBLE);
                        imgScreenRecord.setVisibility(View.VISIBLE);
                        imgScreenShot.setVisibility(View.VISIBLE);
                        imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                        imgScreenShotPortrait.setVisibility(View.VISIBLE);

                        Probe.prePW_applyBCPara = false;
                        AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.ColorGain;

                    } else if (mode.getValue() == Probe.EnumMode.MODE_PW.getValue()) {
                        if (!enableTD) {
                            showToast(getString(R.string.sw_to_pw));
                        }
                        imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tvd_mode_btn : R.drawable.icon_pw_mode_btn);
                        //Orientation Change
                        if (getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_PORTRAIT) {
                            ltyCapturedAreaToolsPortrait.setVisibility(View.GONE);
                        }

                        imgCenterLine.setVisibility(View.GONE);
                        imgFull.setVisibility(View.GONE);
                        // Reaching PW ends the prePw hand-off that started from C mode.
                        if (prePw) {
                            prePw = false;
                        }
                        // When checkEnterPWmode is set, the full PW control set is shown. When it
                        // is clear, the C image with the gate stays up and only the enter-PW
                        // button is offered.
                        if (checkEnterPWmode) {
                            if (autoEnvelope)
                                mBtnPW_autoEnvelope.performClick();

                            if (autoMeasure)
                                mBtnPW_autoMeasure.performClick();

                            //Turn off some function
                            mBtnB_gain.setVisibility(View.GONE);
                            mBtnM_prf.setVisibility(View.GONE);
                            mBtnC_colorPrf.setVisibility(View.GONE);
                            mBtnC_colorSensitivity.setVisibility(View.GONE);
                            mBtnC_colorInvert.setVisibility(View.GONE);
                            mBtnPD_DPDSwitch.setVisibility(View.GONE);
                            mBtnC_WallFilter.setVisibility(View.GONE);
                            mBtnC_dynamic_range.setVisibility(View.GONE);

                            mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                            mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                            mBtnB_ElastographyInverse.setVisibility(View.GONE);

                            mBtnC_noise.setVisibility(View.GONE);
                            engBtnC_PersistCoef.setVisibility(View.GONE);
                            engBtnC_Kernel2Size.setVisibility(View.GONE);

                            mBtnPW_angle.setVisibility(View.VISIBLE);
                            mBtnPW_baseline.setVisibility(View.VISIBLE);
                            mBtnPW_sweep_speed.setVisibility(View.VISIBLE);
                            mBtnPW_reverse.setVisibility(View.VISIBLE);
                            mPWMode_enter.setVisibility(View.GONE);
                            mPWMode_enter_Portrait.setVisibility(View.GONE);
                            mPWMode_exit.setVisibility(View.VISIBLE);
                            // The exit icon is chosen each time because enableTD switches between
                            // the TVD and PW images.
                            mPWMode_exit_Portrait.setImageResource(enableTD ? R.drawable.press_tvd_exit : R.drawable.press_pw_exit);
                            mPWMode_exit_Portrait.setVisibility(View.VISIBLE);

                            mBtnPW_prf.setVisibility(View.VISIBLE);
                            mBtnPW_gain.setVisibility(View.VISIBLE);
                            mBtnPW_freq.setVisibility(View.GONE);
                            mBtnPW_WallFilter.setVisibility(View.VISIBLE);
                            mBtnPW_autoMeasure.setVisibility(View.VISIBLE);
                            mBtnPW_autoEnvelope.setVisibility(View.VISIBLE);

                            mBtnPW_gate.setVisibility(View.VISIBLE);
                            mBtnC_advanced_setting.setVisibility(View.VISIBLE);
                            mBtnB_advanced_setting.setVisibility(View.GONE);


                            MI_TI_Mode = Probe.EnumMode.MODE_PW.getValue();

                            imgScreenRecord.setVisibility(View.VISIBLE);
                            imgScreenShot.setVisibility(View.VISIBLE);
                            imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                            imgScreenShotPortrait.setVisibility(View.VISIBLE);

                            Probe.prePW_applyBCPara = false;
                            AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.Gain;

                        } else { // BC divided change to C and PW separately

                            //Turn off some function
                            mBtnB_gain.setVisibility(View.GONE);
                            mBtnM_prf.setVisibility(View.GONE);
                            mBtnC_colorPrf.setVisibility(View.GONE);
                            mBtnC_colorSensitivity.setVisibility(View.GONE);
                            mBtnC_colorInvert.setVisibility(View.GONE);
                            mBtnPD_DPDSwitch.setVisibility(View.GONE);
                            mBtnC_WallFilter.setVisibility(View.GONE);
                            mBtnC_advanced_setting.setVisibility(View.GONE);
                            mBtnB_advanced_setting.setVisibility(View.GONE);
                            mBtnC_dynamic_range.setVisibility(View.GONE);

                            mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                            mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                            mBtnB_ElastographyInverse.setVisibility(View.GONE);

                            mBtnC_noise.setVisibility(View.GONE);
                            engBtnC_PersistCoef.setVisibility(View.GONE);
                            engBtnC_Kernel2Size.setVisibility(View.GONE);

                            mBtnPW_angle.setVisibility(View.VISIBLE);
                            mBtnPW_baseline.setVisibility(View.GONE);
                            mBtnPW_sweep_speed.setVisibility(View.GONE);
                            mBtnPW_reverse.setVisibility(View.GONE);
                            mPWMode_enter.setVisibility(View.VISIBLE);
                            mPWMode_enter_Portrait.setImageResource(enableTD ? R.drawable.press_tvd_enter : R.drawable.press_pw_enter);
                            mPWMode_enter_Portrait.setVisibility(View.VISIBLE);
                            mPWMode_exit.setVisibility(View.GONE);
                            mPWMode_exit_Portrait.setVisibility(View.GONE);

                            mBtnPW_prf.setVisibility(View.GONE);
                            mBtnPW_gain.setVisibility(View.GONE);
                            mBtnPW_freq.setVisibility(View.GONE);
                            mBtnPW_WallFilter.setVisibility(View.GONE);
                            mBtnPW_autoMeasure.setVisibility(View.GONE);
                            mBtnPW_autoEnvelope.setVisibility(View.GONE);
                            mBtnPW_gate.setVisibility(View.VISIBLE);


                            imgScreenRecord.setVisibility(View.VISIBLE);
                            imgScreenShot.setVisibility(View.VISIBLE);
                            imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                            imgScreenShotPortrait.setVisibility(View.VISIBLE);


                            // This flag is true only in the duplex pre-PW state. Every other
                            // branch here resets it to false.
                            Probe.prePW_applyBCPara = true;


                            if (autoEnvelope)
                                mBtnPW_autoEnvelope.performClick();

                            if (autoMeasure)
                                mBtnPW_autoMeasure.performClick();


                            // In this state colour angle needs both PwDuplex_B and an RPx of
                            // exactly 0.0F.
                            if (DeviceConnActivity.uniqueProbe.PwDuplex_B) {
                                if (DeviceConnActivity.uniqueProbe.getRPx() == 0.0F) {
                                    mBtnC_colorAngle.setVisibility(View.VISIBLE);
                                } else {
                                    mBtnC_colorAngle.setVisibility(View.GONE);
                                }
                            } else {
                                mBtnC_colorAngle.setVisibility(View.GONE);
                            }

                            setProgressDlgVisibility(false);

                            // Before PW is entered, MI/TI and the frequency labels use the C-mode
                            // values, read through LelGetParam with MODE_C.
                            MI_TI_Mode = Probe.EnumMode.MODE_C.getValue();
                            txvXRx.setText("" + DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FREQ.getValue()));
                            txvRxPortrait.setText(DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.PARAM_FREQ.getValue()) + " " + getString(R.string.mhz));
                            AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.ColorGain;
                        }
                    } else {
                        //Turn off some function
                        mBtnPW_angle.setVisibility(View.GONE);
                        mBtnPW_baseline.setVisibility(View.GONE);
                        mBtnPW_sweep_speed.setVisibility(View.GONE);
                        mBtnPW_reverse.setVisibility(View.GONE);
                        mPWMode_enter.setVisibility(View.GONE);
                        mPWMode_enter_Portrait.setVisibility(View.GONE);
                        mPWMode_exit.setVisibility(View.GONE);
                        mPWMode_exit_Portrait.setVisibility(View.GONE);

                        mBtnPW_prf.setVisibility(View.GONE);
                        mBtnPW_gain.setVisibility(View.GONE);
                        mBtnPW_freq.setVisibility(View.GONE);
                        mBtnPW_WallFilter.setVisibility(View.GONE);
                        mBtnPW_autoMeasure.setVisibility(View.GONE);
                        mBtnPW_autoEnvelope.setVisibility(View.GONE);
                        mBtnPW_gate.setVisibility(View.GONE);

                        Probe.prePW_applyBCPara = false;
                    }
                    // Both C checkboxes are reset to checked on every C or PW entry.
                    mChkC_GainCtrl.setChecked(true);
                    mChkC_ByPwr.setChecked(true);
                    mFloatPanel_StateId = 0;
                    mPanel_seekbar.setVisibility(View.GONE);

                    //Turn off some function
                    mBtnB_NeedleEnhance.setVisibility(View.GONE);
                    mBtnB_harmonicFocus.setVisibility(View.GONE);
                    mBtnB_TD.setVisibility(View.GONE);
                    mBtnB_Elastography.setVisibility(View.GONE);
                    mBtnB_SpCompounding.setVisibility(View.GONE);
                    mBtnB_ViewExtension.setVisibility(View.GONE);

                    mBtnB_MultiFocus.setVisibility(View.GONE);

                    mBtnB_freq.setVisibility(View.GONE);

                    mBtnM_prf.setVisibility(View.GONE);
                    mBtnB_enhancement.setVisibility(View.GONE);
                    mBtnB_frame_rate.setVisibility(View.GONE);
                    mBtnB_dynamic_range.setVisibility(View.GONE);
                    mBtnB_advanced_setting.setVisibility(View.GONE);
                    mBtnC_advanced_setting.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_gray_map.setVisibility(View.GONE);
                    mBtnB_freeze_timer.setVisibility(View.GONE);

                    engBtnB_ScanLine.setVisibility(View.GONE);
                    engBtnB_fan.setVisibility(View.GONE);
                    engBtnB_exportCineRaw.setVisibility(View.GONE);

                    mBtnB_mirror.setVisibility(View.GONE);

                    mBtnB_mirror_up_down.setVisibility(View.GONE);

                    engBtnB_compound.setVisibility(View.GONE);
                    engBtnB_cycle.setVisibility(View.GONE);
                    engRxFreq.setVisibility(View.GONE);
                    engSaveCurrentFrame.setVisibility(View.GONE);
                    engLoadCurrentFrame.setVisibility(View.GONE);
                    engRegRW.setVisibility(View.GONE);
                    engBtnB_Jpeg.setVisibility(View.GONE);
                    engBtnB_JpegQuality.setVisibility(View.GONE);
                    engBtnB_Beamform.setVisibility(View.GONE);
                    engBtnB_IirLpf.setVisibility(View.GONE);
                    engBtnB_TxAperture.setVisibility(View.GONE);
                    engBtnB_RxSparse.setVisibility(View.GONE);
                    engBtnB_RxApo.setVisibility(View.GONE);
                    engBtnB_RxAperture.setVisibility(View.GONE);

                    //Display SCI status text
                    txvCurrentSciStatus.setVisibility(View.GONE);
                    txvCurrentAdjustParam.setVisibility(View.GONE);
                    txvCurrentAdjustValue.setVisibility(View.GONE);
                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    engBtnB_SaveParamImg.setVisibility(View.GONE);
                    engBtnB_MotionData.setVisibility(View.GONE);
                    engBtnB_ThrottleHalfTemperature.setVisibility(View.GONE);
                    engBtnB_DumpTable.setVisibility(View.GONE);
                    engBtnB_Burning.setVisibility(View.GONE);

                    txv_Ker_Version.setVisibility(View.GONE);
                    txv_FPGA_Version.setVisibility(View.GONE);

                    mBtnC_persistence.setVisibility(View.GONE);
                    engBtnC_PersistCoef.setVisibility(View.GONE);
                    engBtnC_Kernel2Size.setVisibility(View.GONE);
                    mBtnC_freeze_timer.setVisibility(View.GONE);
                    engBtnC_mirror.setVisibility(View.GONE);
                    mBtnC_freq.setVisibility(View.GONE);
                    engBtnC_frame_rate.setVisibility(View.GONE);
                    engBtnC_cycle.setVisibility(View.GONE);
                    mLL_GainCtrl.setVisibility(View.GONE);
                    mLL_ByPwr.setVisibility(View.GONE);
                    engBtnC_Jpeg.setVisibility(View.GONE);
                    engBtnC_JpegQuality.setVisibility(View.GONE);
                }
            });
        } else if (mode.getValue() == Probe.EnumMode.MODE_M.getValue()) {
            // In M mode the auto-feature taps run on the calling thread before the UI runnable is
            // posted. In B mode they run inside the runnable.
            if (autoEnvelope)
                mBtnPW_autoEnvelope.performClick();

            if (autoMeasure)
                mBtnPW_autoMeasure.performClick();

            runOnUiThread(new Runnable() {
                public void run() {
                    showToast(getString(R.string.sw_to_m));
                    imgModePortrait.setImageResource(R.drawable.icon_m_mode_btn);
                    //Turn off some function
                    mFloatPanel_StateId = 0;
                    mPanel_seekbar.setVisibility(View.GONE);
                    mBtnB_NeedleEnhance.setVisibility(View.GONE);
                    mBtnB_harmonicFocus.setVisibility(View.GONE);
                    mBtnB_TD.setVisibility(View.GONE);
                    mBtnB_Elastography.setVisibility(View.GONE);
                    mBtnB_SpCompounding.setVisibility(View.GONE);
                    mBtnB_ViewExtension.setVisibility(View.GONE);
                    mBtnB_MultiFocus.setVisibility(View.GONE);
                    mBtnB_freq.setVisibility(View.GONE);

                    //Turn on some function
                    mBtnB_gain.setVisibility(View.VISIBLE);
                    mBtnB_gain.setText(getString(R.string.m_gain));
                    // The M-mode PRF button appears only for true M mode. It is never hidden in
                    // this block, but every other mode branch hides it.
                    if (IsTrueMmode) {
                        mBtnM_prf.setVisibility(View.VISIBLE);
                    }
                    mBtnB_enhancement.setVisibility(View.VISIBLE);
                    mBtnB_frame_rate.setVisibility(View.VISIBLE);
                    mBtnB_dynamic_range.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setVisibility(View.VISIBLE);
                    mBtnB_advanced_setting.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_gray_map.setVisibility(View.GONE);

                    mBtnB_freeze_timer.setVisibility(View.GONE);

                    engBtnB_fan.setVisibility(View.GONE);
                    engBtnB_exportCineRaw.setVisibility(View.GONE);

                    mBtnB_mirror.setVisibility(View.GONE);

                    mBtnB_mirror_up_down.setVisibility(View.GONE);

                    engBtnB_compound.setVisibility(View.GONE);
                    engBtnB_cycle.setVisibility(View.GONE);
                    engBtnB_ScanLine.setVisibility(View.GONE);
                    engRxFreq.setVisibility(View.GONE);

                    engSaveCurrentFrame.setVisibility(View.GONE);
                    engLoadCurrentFrame.setVisibility(View.GONE);
                    engRegRW.setVisibility(View.GONE);

                    engBtnB_Jpeg.setVisibility(View.GONE);
                    engBtnB_JpegQuality.setVisibility(View.GONE);
                    engBtnB_Beamform.setVisibility(View.GONE);
                    engBtnB_IirLpf.setVisibility(View.GONE);
                    engBtnB_TxAperture.setVisibility(View.GONE);
                    engBtnB_RxSparse.setVisibility(View.GONE);
                    engBtnB_RxApo.setVisibility(View.GONE);
                    engBtnB_RxAperture.setVisibility(View.GONE);

                    //Display SCI status text
                    txvCurrentSciStatus.setVisibility(View.GONE);
                    txvCurrentAdjustParam.setVisibility(View.GONE);
                    txvCurrentAdjustValue.setVisibility(View.GONE);
                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    engBtnB_SaveParamImg.setVisibility(View.GONE);
                    engBtnB_MotionData.setVisibility(View.GONE);
                    engBtnB_ThrottleHalfTemperature.setVisibility(View.GONE);
                    engBtnB_DumpTable.setVisibility(View.GONE);
                    engBtnB_Burning.setVisibility(View.GONE);

                    txv_Ker_Version.setVisibility(View.GONE);
                    txv_FPGA_Version.setVisibility(View.GONE);

                    engBtnB_SetChannel.setVisibility(View.GONE);
                    engBtnB_SetLoopMode.setVisibility(View.GONE);
                    engBtnB_SetThermalThrottle.setVisibility(View.GONE);

                    mBtnB_ATgcStartGain.setVisibility(View.GONE);
                    mBtnB_ATgcSlope.setVisibility(View.GONE);
                    engBtnB_LogMiddle.setVisibility(View.GONE);

                    mBtnC_colorFocus.setVisibility(View.GONE);

                    mBtnC_colorMaskBit.setVisibility(View.GONE);
                    mBtnC_ColorFocusDepth.setVisibility(View.GONE);

                    engBtnB_Gamma.setVisibility(View.GONE);
                    engBtnB_LogSigmoidK.setVisibility(View.GONE);
                    engBtnB_reconnection.setVisibility(View.GONE);

                    // hide all engineer UI at once
                    engineerViewComponents.forEach(v -> v.setVisibility(View.GONE));

                    mBtnPW_angle.setVisibility(View.GONE);
                    mBtnPW_baseline.setVisibility(View.GONE);
                    mBtnPW_sweep_speed.setVisibility(View.GONE);
                    mBtnPW_reverse.setVisibility(View.GONE);
                    mPWMode_enter.setVisibility(View.GONE);
                    mPWMode_enter_Portrait.setVisibility(View.GONE);
                    mPWMode_exit.setVisibility(View.GONE);
                    mPWMode_exit_Portrait.setVisibility(View.GONE);

                    mBtnPW_prf.setVisibility(View.GONE);
                    mBtnPW_gain.setVisibility(View.GONE);
                    mBtnPW_freq.setVisibility(View.GONE);
                    mBtnPW_WallFilter.setVisibility(View.GONE);
                    mBtnPW_autoMeasure.setVisibility(View.GONE);
                    mBtnPW_autoEnvelope.setVisibility(View.GONE);
                    mBtnPW_gate.setVisibility(View.GONE);

                    mBtnC_colorPrf.setVisibility(View.GONE);
                    mBtnC_colorSensitivity.setVisibility(View.GONE);
                    mBtnC_colorAngle.setVisibility(View.GONE);
                    mBtnC_colorInvert.setVisibility(View.GONE);

                    mBtnPD_DPDSwitch.setVisibility(View.GONE);

                    mBtnC_WallFilter.setVisibility(View.GONE);
                    mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                    mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                    mBtnB_ElastographyInverse.setVisibility(View.GONE);

                    mBtnC_noise.setVisibility(View.GONE);
                    engBtnC_PersistCoef.setVisibility(View.GONE);
                    engBtnC_Kernel2Size.setVisibility(View.GONE);

                    mBtnC_dynamic_range.setVisibility(View.GONE);
                    mBtnC_advanced_setting.setVisibility(View.GONE);

                    mBtnC_persistence.setVisibility(View.GONE);
                    mBtnC_freeze_timer.setVisibility(View.GONE);

                    engBtnC_mirror.setVisibility(View.GONE);
                    mBtnC_freq.setVisibility(View.GONE);
                    engBtnC_frame_rate.setVisibility(View.GONE);
                    engBtnC_cycle.setVisibility(View.GONE);
                    mLL_GainCtrl.setVisibility(View.GONE);
                    mLL_ByPwr.setVisibility(View.GONE);
                    engBtnC_Jpeg.setVisibility(View.GONE);
                    engBtnC_JpegQuality.setVisibility(View.GONE);
                    MI_TI_Mode = Probe.EnumMode.MODE_M.getValue();
                    //Orientation Change
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.GONE);
                    }
                    imgCenterLine.setVisibility(View.GONE);
                    imgFull.setVisibility(View.GONE);

                    Probe.prePW_applyBCPara = false;
                    AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.Gain;
                }
            });
        } else if (mode.getValue() == Probe.EnumMode.MODE_PD.getValue()) {
            if (autoEnvelope)
                mBtnPW_autoEnvelope.performClick();

            if (autoMeasure)
                mBtnPW_autoMeasure.performClick();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // PD uses the same one-shot ROI restart and ROI open as C mode.
                    if (notifyImageWidthChanged) {
                        notifyImageWidthChanged = false;
                        mImageView.startRoi();
                    }
                    mImageView.openRoi();

                    if (!enableTD) {
                        showToast(getString(R.string.sw_to_pd));
                    }
                    imgModePortrait.setImageResource(enableTD ? R.drawable.icon_tei_mode_btn : R.drawable.icon_pd_mode_btn);

                    //Turn off some function
                    mPanel_seekbar.setVisibility(View.GONE);


                    MI_TI_Mode = Probe.EnumMode.MODE_PD.getValue();
                    //Orientation Change
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                    }
                    imgCenterLine.setVisibility(View.VISIBLE);
                    imgFull.setVisibility(View.VISIBLE);

                    mBtnC_WallFilter.setVisibility(View.GONE);
                    mBtnB_ElastographySensitivity.setVisibility(View.GONE);
                    mBtnB_ElastographyOpacity.setVisibility(View.GONE);
                    mBtnB_ElastographyInverse.setVisibility(View.GONE);

                    // The DPD switch appears only when c_eng_open is set. Otherwise colour invert
                    // is hidden along with it.
                    if (c_eng_open) {
                        mBtnPD_DPDSwitch.setVisibility(View.VISIBLE);
                        updateDPDUI();
                    } else {
                        mBtnPD_DPDSwitch.setVisibility(View.GONE);
                        mBtnC_colorInvert.setVisibility(View.GONE);
                    }

                    Probe.prePW_applyBCPara = false;
                    AppConstant.gestureHParameterType = AppConstant.GestureHParameterType.ColorGain;
                }

            });
        }

        // This runnable is posted after the mode-specific ones, so it sees the MI_TI_Mode they
        // set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Entered PW shows the raw gain without a unit. Otherwise, with sysGainRange0_100,
                // the gain is doubled and shown unitless (35 becomes "70"). Without it, the gain
                // is shown as "35 dB".
                if (mode.getValue() == Probe.EnumMode.MODE_PW.getValue() && checkEnterPWmode) {
                    gainTxtUpdate = Integer.toString(DeviceConnActivity.uniqueProbe.getGain());
                    txvXGain.setText(gainTxtUpdate);
                    txvGainPortrait.setText(gainTxtUpdate);
                } else {
                    if (Probe.sysGainRange0_100) {
                        gainTxtUpdate = Integer.toString(DeviceConnActivity.uniqueProbe.getGain() * 2);
                        txvXGain.setText("" + gainTxtUpdate);
                        txvGainPortrait.setText("" + gainTxtUpdate);
                    } else {
                        gainTxtUpdate = Integer.toString(DeviceConnActivity.uniqueProbe.getGain());
                        txvXGain.setText(gainTxtUpdate + " " + "dB");
                        txvGainPortrait.setText(gainTxtUpdate + " " + "dB");
                    }
                }


                txvXGrayMap.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
                txvGrayMapPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());

                txvXCompound.setText("" + DeviceConnActivity.uniqueProbe.getCompoundNumBmode());

                txvXBeamform.setText("" + DeviceConnActivity.uniqueProbe.getFocusBmode());

                txvXVoltage.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));
                txvVoltagePortrait.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));


                // C with prePw schedules the PW switch on mHandler 1000 ms later.
                if (mode.getValue() == Probe.EnumMode.MODE_C.getValue() && prePw) {
                    mHandler.postDelayed(runnableSwitchPMode, 1000);
                }

                if (txt_MiTi == null)
                    txt_MiTi = new String[2];

                // getMiTi fills the buffer in place for the current MI/TI table index. Landscape
                // and portrait labels get the same two strings.
                Probe.mUIFeature.getMiTi(MI_TI_Mode, txt_MiTi);
                txvXMI.setText(txt_MiTi[0]);
                txvXTI.setText(txt_MiTi[1]);

                txvMIPortrait.setText(txt_MiTi[0]);
                txvTIPortrait.setText(txt_MiTi[1]);

            }
        });
    }


	/**
	 * Switches the mode buttons, side panels and line overlays from the current scanMode to
	 * scanmode.
	 */
	private void updateViewOfScanMode(Probe.EnumMode scanmode)
	{
		// A running lab test is stopped by clicking its stop button on every mode change. Its
		// panel comes back only in B mode with JPEG B-mode encoding on.
		if (DeviceConnActivity.uniqueProbe.getLabTest()) {
			if(null != lytLabTest) {
				lytLabTest.setVisibility(View.GONE);
			}
			if(null != btnLabStop) {
				btnLabStop.performClick();
			}
		}

		// Teardown of the previous mode: leaving M or PW stops or resets the line overlay and
		// hides that mode's extra image panel before the new mode is set up.
		if (scanMode == Probe.EnumMode.MODE_M) {
			mImageView.saveScale = 1.0f;
			mImageView.stopMLine();
			imgMModeLyr.setVisibility(View.GONE);
		}
		else if (scanMode == Probe.EnumMode.MODE_PW) {
			// On leaving PW, the M line is stopped only when checkEnterPWmode is false; otherwise
			// only the zoom scale goes back to 1.0.
			if (!checkEnterPWmode)
				mImageView.stopMLine();
			else
				mImageView.saveScale = 1.0f;

			imgPWMode.setPwScaleValueIndex(-1);
			imgPWMode.stopPWScaleValue();
			imgPWModeLyr.setVisibility(View.GONE);
		}

		// The IQ scan buttons are hidden for every mode here and shown again only in the B branch.
		imgIQScan.setVisibility(View.GONE);
		imgIQScanPortrait.setVisibility(View.GONE);

		if(scanmode == Probe.EnumMode.MODE_B) {
			if (DeviceConnActivity.uniqueProbe.getJpegEncodeBmode()) {
				if (DeviceConnActivity.uniqueProbe.getLabTest()) {
					if(null != lytLabTest) {
						lytLabTest.setVisibility(View.VISIBLE);
					}
				}
			}

			// In B mode the highlighted button follows fakeMode, so the PW or PD button can stay
			// lit while the probe scans B. fakeMode must be non-null whenever B is entered.
			final int t_fakeMode = fakeMode.getValue();

			if (t_fakeMode == Probe.EnumMode.MODE_PW.getValue()) {
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
			}
			else if (t_fakeMode == Probe.EnumMode.MODE_PD.getValue()) {
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
			}
			else {
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
			}

			// The landscape TGC button is shown only in landscape, while the portrait one is
			// always made visible in B mode.
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
				btnTGC.setVisibility(View.VISIBLE);
			}

			btnTGCPortrait.setVisibility(View.VISIBLE);
			imgLiveLeftSpacePortrait.setVisibility(View.GONE);
			mBtnBP.setVisibility(View.VISIBLE);
			imgSetBPPortrait.setVisibility(View.VISIBLE);

			imgIQScan.setVisibility(View.VISIBLE);
			imgIQScanPortrait.setVisibility(View.VISIBLE);
		}
		else if(scanmode == Probe.EnumMode.MODE_C) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));

				hidemultiTGC(false);

				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgLiveLeftSpacePortrait.setVisibility(View.VISIBLE);
			}
		}
		else if(scanmode == Probe.EnumMode.MODE_M) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));

				hidemultiTGC(false);

				imgMModeLyr.setVisibility(View.VISIBLE);
				mImageView.saveScale = 1.0f;
				mImageView.startMLine(scanmode);

				mBtnBP.setVisibility(View.GONE);
				imgSetBPPortrait.setVisibility(View.GONE);
				imgLiveLeftSpacePortrait.setVisibility(View.VISIBLE);
			}
		}
		else if(scanmode == Probe.EnumMode.MODE_PW) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));

				hidemultiTGC(false);

				mBtnBP.setVisibility(View.GONE);
				imgSetBPPortrait.setVisibility(View.GONE);
				imgLiveLeftSpacePortrait.setVisibility(View.GONE);

				// The PW line view is seeded from the current ROI only on the first entry into PW,
				// and not when prePw is set. Clearing firstEnterPWmode keeps later entries from
				// moving the line back to the ROI centre.
				if(firstEnterPWmode == true && prePw == false)
				{
					// When getRPx() is 0, the line view also gets a bounding box built from the
					// four ROI balls: the minimum of balls 0 and 3 gives the top-left, and the
					// maximum of balls 1 and 2 gives the bottom-right. Otherwise it gets the ROI
					// mid radius instead.
					if (Probe.getRPx() == 0)
					{
						float                Cx          = mImageView.roiView.getRoiCenterX();
						float                Cy          = mImageView.roiView.getRoiCenterY();
						mImageView.mLineView.setFirstMiddleX(Cx);
						mImageView.mLineView.setFirstMiddleY(Cy);
						float mRoiTopLeftX = Math.min(mImageView.roiView.getBallX(0), mImageView.roiView.getBallX(3));
						float mRoiTopLeftY = Math.min(mImageView.roiView.getBallY(0), mImageView.roiView.getBallY(3));
						float mRoiBottomRightX = Math.max(mImageView.roiView.getBallX(1), mImageView.roiView.getBallX(2));
						float mRoiBottomRightY = Math.max(mImageView.roiView.getBallY(1), mImageView.roiView.getBallY(2));
						mImageView.mLineView.setROIBoundary(mRoiTopLeftX, mRoiBottomRightX, mRoiTopLeftY, mRoiBottomRightY);
					}
					else
					{
						float midR = mImageView.roiView.getRoiMidR();
						mImageView.mLineView.setFirstMiddleR(midR);
						float Cx   = mImageView.roiView.getRoiCenterX();
						mImageView.mLineView.setFirstMiddleX(Cx);
						float Cy   = mImageView.roiView.getRoiCenterY();
						mImageView.mLineView.setFirstMiddleY(Cy);
					}
					firstEnterPWmode = false;
				}

				// The PW side panel is shown, and zoom reset, only when checkEnterPWmode is set;
				// startMLine runs in both cases.
				if(checkEnterPWmode) {
					mImageView.saveScale = 1.0f;
					imgPWModeLyr.setVisibility(View.VISIBLE);
				}

				mImageView.startMLine(scanmode);
			}
		}
		else if(scanmode == Probe.EnumMode.MODE_PD) {
			{
				mBMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mMMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mCMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPWMode.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
				mPDMode.setTextColor(getResources().getColor(R.color.btn_lelstate_on));

				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgLiveLeftSpacePortrait.setVisibility(View.VISIBLE);

				hidemultiTGC(false);
			}
		}

		// scanMode is assigned only after every branch has run, because the teardown checks near
		// the top must see the mode being left, not the one being entered.
		scanMode = scanmode;

		// Runs after scanMode is updated, so the depth bar is laid out for the new mode.
		updateDepthseekbar();
	}

	/**
	 * Resets the screen from frozen to live: it closes popups, commits any annotation being typed,
	 * and cancels open video and OB input panels.
	 */
	public void onScanStarted_UI()
	{
		if(popupWindowPortrait != null) popupWindowPortrait.dismiss();
		if(popupwindowMeasure != null) popupwindowMeasure.dismiss();
		if(presetPanelWindow != null) presetPanelWindow.dismiss();

		// Sending IME_ACTION_DONE ends any annotation still being edited before scanning resumes.
		edtAnnotate.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// The BP buttons are made visible only for B, C and PD; in M and PW they keep the hidden
		// state set when the mode was entered.
		if(Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_C) {
			mBtnBP.setVisibility(View.VISIBLE);
			imgSetBPPortrait.setVisibility(View.VISIBLE);
		}
		else if(Probe.getMode() == Probe.EnumMode.MODE_PD) {
			mBtnBP.setVisibility(View.VISIBLE);
			imgSetBPPortrait.setVisibility(View.VISIBLE);
		}

		imgAIMeasurePortrait.setVisibility(View.GONE);
		imgCalendarPortrait.setVisibility(View.GONE);
		imgMeasureInfoPortrait.setVisibility(View.GONE);
		imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
		mToggleScan.setText(R.string.freeze);
		mToggleScanPortrait.setImageResource(R.drawable.icon_freeze_btn);
		seekBarLoopsGroup.setVisibility(View.INVISIBLE);

		showToast(getString(R.string.scan_start));

		if (Probe.mUIFeature.isBladderMeasure()) {
			imgScreenRecord.setVisibility(View.GONE);
			imgScreenShot.setVisibility(View.GONE);
			imgBladderCapture.setVisibility(View.VISIBLE);
			txvMainImageViewLabel.setVisibility(View.VISIBLE);
			txvMainImageViewLabel.setText(getString(R.string.bladder_transverse));

			// Show notice
			if(!showBladderMeasureStep) {
				showToast(getString(R.string.bladder_transverse_cache));
			}

			showBladderMeasureStep = false;
		}
		else {
			imgScreenRecord.setVisibility(View.VISIBLE);
			imgScreenShot.setVisibility(View.VISIBLE);
			imgScreenRecordPortrait.setVisibility(View.VISIBLE);
			imgScreenShotPortrait.setVisibility(View.VISIBLE);
			imgBladderCapture.setVisibility(View.GONE);
			txvMainImageViewLabel.setVisibility(View.GONE);
		}
		imgRightExport.setVisibility(View.GONE);

		lytFreeze.setVisibility(View.GONE);
		ltyModePanel.setVisibility(View.VISIBLE);

		nestedScrollView.setVisibility(View.VISIBLE);
		lytFreezeLeftPortrait.setVisibility(View.GONE);
		lytFreezeRightPortrait.setVisibility(View.GONE);
		lytLiveLeftPortrait.setVisibility(View.VISIBLE);
		lytLiveRightPortrait.setVisibility(View.VISIBLE);

		clearBodyMark(false);

		// If the video panel exists, press its Cancel button
		if(mFrmVideoMaking!= null)
		{
			mBtnVideoCancel.performClick();
		}

		
		// M mode uses the half-height depth bar. PW hides both bars, and the half bar is set
		// INVISIBLE rather than GONE, so it still keeps its layout space.
		if ( Probe.getMode() == Probe.EnumMode.MODE_M)
		{
			mDepthseekbar.setVisibility(View.GONE);
			mDepthseekbar_half.setVisibility(View.VISIBLE);
		}
		else if( Probe.getMode() == Probe.EnumMode.MODE_PW) {
			mDepthseekbar.setVisibility(View.GONE);
			mDepthseekbar_half.setVisibility(View.INVISIBLE);
		}
		else
		{
			depthSeekBarVisible();

			mDepthseekbar_half.setVisibility(View.INVISIBLE);
		}

		if (Probe.getMode() == Probe.EnumMode.MODE_B) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				btnTGC.setVisibility(View.VISIBLE);
			}

			btnTGCPortrait.setVisibility(View.VISIBLE);

			imgIQScan.setVisibility(View.VISIBLE);
			imgIQScanPortrait.setVisibility(View.VISIBLE);
		}

		DualFreezeUIStatus(false, -1);

		// If the OB input panel exists, press its Cancel button
		if (null != lytOBInput) {
			btnOBCancel.performClick();
		}
	}


    /**
     * Switches the screen from live scanning to the frozen review state. Any recording in progress
     * is stopped and saved first, then controls are swapped to their freeze versions.
     */
    public void onScanStopped_UI() {
        if (null != popupWindowPortrait) {
            popupWindowPortrait.dismiss();
        }
        if (null != recordVideoPanelAlert && recordVideoPanelAlert.isShowing()) {
            setBtnRecordCancel();
        }
        // A recording that is running or has captured frames is saved on freeze. The pending
        // freeze-recorder callback is removed first so it cannot run after the save.
        if (null != recordUtils && (recordUtils.isRecording || recordUtils.mCapturedCount > 0)) {
            if (null != mHandler) {
                mHandler.removeCallbacks(runnableFreezeRecorder);
            }
            recordUtils.stopRecordAndSave();
            isRecording = isMultiFrameRecording = false;
            imgScreenRecord.setImageResource(R.drawable.record_normal);
            // isRecording was just cleared, so the icon and tag always end up as the make-video
            // button.
            imgScreenRecordPortrait.setImageResource(isRecording ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
            imgScreenRecordPortrait.setTag(!isRecording ? R.drawable.icon_make_video_btn : R.drawable.icon_stop_making_video_icon_btn);
            // Leaves fullscreen through the button's own click handler before the orientation is
            // restored.
            if (fullscreenOn) {
                imgFull.performClick();
            }

            restoreScreenOrientation(false);
        }
        imgBladderCapture.setVisibility(View.GONE);

        if (Probe.mUIFeature.isSplitScreen()) {
            imgRightExport.setVisibility(View.VISIBLE);
        } else {
            // Outside split screen, the right export button shows only in normal dual screen while
            // the right cine slider is visible.
            if (mIsNormalDualScreen && seekBarDualScreenR.getVisibility() == View.VISIBLE) {
                imgRightExport.setVisibility(View.VISIBLE);
            } else {
                imgRightExport.setVisibility(View.GONE);
            }
        }

        mPanel_seekbar.setVisibility(View.GONE);
        imgScreenShot.setVisibility(View.GONE);
        imgScreenRecord.setVisibility(View.GONE);
        mToggleScan.setText(R.string.live);
        mToggleScanPortrait.setImageResource(R.drawable.icon_live_btn);

        // refresh loop data
        int frameIndex = DeviceConnActivity.uniqueProbe.getCineBufferSize() - 1;
        // Index of the newest cine frame, e.g. 100 buffered frames give 99. An empty buffer gives
        // -1.
        seekBarLoops.setMax(frameIndex);
        seekBarDualScreenR.setMax(frameIndex);
        Log.d("LesonoDEBUG", "Raw Export frameIndex:" + frameIndex);

        // When the newest index matches the stored one, the frame is loaded directly here.
        if (currCineIndex != frameIndex) {
            // display freeze image
            currCineIndex = frameIndex;
        } else getCineBitmapBuffer(frameIndex);
        seekBarLoops.setProgress(frameIndex);
        seekBarDualScreenR.setProgress(frameIndex);

        if (bladderStatus == 2 && !getConnectionError) {
            txvMainImageViewLabel.setVisibility(View.VISIBLE);
            txvSubImageViewLabel.setVisibility(View.VISIBLE);
            txvMainImageViewLabel.setText(getString(R.string.bladder_longitudinal));
        } else {
            txvMainImageViewLabel.setVisibility(View.GONE);
            txvSubImageViewLabel.setVisibility(View.GONE);
        }
        stopSetBitmap = true;
        if (!Probe.mUIFeature.isSplitScreen()) {
            // The cine loop slider is offered only for non-split B-type views, never in PW, M or
            // BB mode.
            if ((Probe.getMode() != Probe.EnumMode.MODE_PW) && (Probe.getMode() != Probe.EnumMode.MODE_M) && !isBBmode()) {
                seekBarLoopsGroup.setVisibility(View.VISIBLE);
            } else {
                seekBarLoopsGroup.setVisibility(View.GONE);
            }
        } else {
            seekBarLoopsGroup.setVisibility(View.GONE);
        }
        lytFreeze.setVisibility(View.VISIBLE);

        // Show Video button only outside bladder, split screen, BB, PW and M modes
        if (bladderStatus != 2 && !Probe.mUIFeature.isSplitScreen() && !isBBmode() && !checkEnterPWmode && (Probe.getMode() != Probe.EnumMode.MODE_M)) {
            txvVideo.setVisibility(View.VISIBLE);
            txvVideoSpace.setVisibility(View.VISIBLE);
        } else {
            txvVideo.setVisibility(View.GONE);
            txvVideoSpace.setVisibility(View.GONE);
        }
        ltyModePanel.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.GONE);

        lytFreezeLeftPortrait.setVisibility(View.VISIBLE);
        lytFreezeRightPortrait.setVisibility(View.VISIBLE);
        lytLiveLeftPortrait.setVisibility(View.GONE);
        lytLiveRightPortrait.setVisibility(View.GONE);

        showToast(getString(R.string.scan_stop));

        mDepthseekbar.setVisibility(View.GONE);
        mDepthseekbar_half.setVisibility(View.INVISIBLE);
        hidemultiTGC(false);
        mBtnBP.setVisibility(View.GONE);
        imgSetBPPortrait.setVisibility(View.GONE);

        txvAIMeasure.setVisibility(View.GONE);
        txvAIMeasure_Space.setVisibility(View.GONE);
        imgAIMeasurePortrait.setVisibility(View.GONE);

        // The PW envelope is rebuilt only when PW mode was actually entered. PwBitmapBuffer must
        // be non-null here.
        if (Probe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode) {
            if (autoMeasure) {
                imgPWMode.startPWAutoMeasureVolume();
                mImageView.startMeasurePWDiam();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UISetPWVolumeMeasureData();
                    }
                }, 100);
            }
            // Start of the newest window that fills the whole bitmap, e.g. 1500 buffered columns
            // and a 1000-wide bitmap give 499. It is negative when the buffer is shorter than the
            // bitmap.
            PwBufferIndexMax = DeviceConnActivity.uniqueProbe.LelgetPWbufferSize() - PwBitmapBuffer.getWidth() - 1;
            // A short buffer is read from column 0.
            PwBufferIndexNow = Math.max(PwBufferIndexMax, 0);
            DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, PwBufferIndexNow, autoEnvelope);
            // Drawing runs once, 200 ms later, after the envelope image has been fetched above.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Offset of the data inside the bitmap, clamped to no less than minus half the
                    // width. For example, 600 columns and width 1000 give -401, and 300 columns
                    // give -500 rather than -701.
                    int tmp = Math.max(Math.min(DeviceConnActivity.uniqueProbe.LelgetPWbufferSize() - PwBitmapBuffer.getWidth(), PwBufferIndexMax), (-PwBitmapBuffer.getWidth() / 2));
                    // Positive only when the buffer holds more than one bitmap width, so the
                    // fetched image fills the view.
                    if (PwBufferIndexNow > 0) {
                        Log.d(getString(R.string.log_tag) + " PW PwBitmapBuffer width", PwBitmapBuffer.getWidth() + ", PwBufferIndexNow:" + PwBufferIndexNow);
                        SetPWImage(PwBitmapBuffer);
                        canvasPW = new Canvas(PwBitmapBuffer);
                        drawTimeInfo(PwBufferIndexNow, canvasPW, PwBitmapBuffer);
                    } else {
                        // tmp is never positive in this branch, so realWidth lies between half and
                        // all of the width. For example, width 1000 and tmp -401 give 599.
                        int realWidth = PwBitmapBuffer.getWidth() - Math.abs(tmp);
                        Log.d(getString(R.string.log_tag) + " UIStatusChanged null", "PwBitmapBuffer.getWidth():" + PwBitmapBuffer.getWidth() + ",w:" + realWidth);

                        // A new ARGB_8888 bitmap starts fully transparent, so the columns left of
                        // the shifted data stay blank.
                        exportBitmap = Bitmap.createBitmap(PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                        srcBitmap = Bitmap.createBitmap(PwBitmapBuffer, 0, 0, realWidth, PwBitmapBuffer.getHeight());
                        mSrcRect = new Rect(0, 0, PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight());
                        // Draws the filled columns shifted right by |tmp|. Anything past the
                        // bitmap edge is clipped.
                        mDestRect = new Rect(Math.abs(tmp), 0, PwBitmapBuffer.getWidth() + Math.abs(tmp), PwBitmapBuffer.getHeight());
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setAntiAlias(true);
                        p.setFilterBitmap(true);
                        p.setDither(true);
                        c = new Canvas(exportBitmap);
                        c.drawBitmap(srcBitmap, mSrcRect, mDestRect, p);

                        Log.d(getString(R.string.log_tag) + " UIStatusChanged null", "srcBitmap.getWidth():" + srcBitmap.getWidth() + ",exportBitmap.getWidth():" + exportBitmap.getWidth() +
                                ",imgPWMode:" + imgPWMode.getWidth() + ", tmp:" + tmp);

                        SetPWImage(exportBitmap);
                        canvasPW = new Canvas(exportBitmap);
                        // The time axis gets the negative offset so its labels line up with the
                        // shifted data.
                        drawTimeInfo(tmp, canvasPW, exportBitmap);
                    }
                    // The half-size PW buffer is released once the full-size image is shown.
                    if (PwBitmapBuffer_half != null) {
                        PwBitmapBuffer_half.recycle();
                        PwBitmapBuffer_half = null;
                    }
                }
            }, 200);
        }

        if (Probe.getMode() == Probe.EnumMode.MODE_B) {
            if (Probe.mUIFeature.isFatMeasureAI()) {
                displayAIMeasure();
            }
            // Fat measurement is offered in any B view, but IMT, EF and IVC measurement only
            // outside dual view. With both enabled, displayAIMeasure runs twice.
            if (!dualStatus && (Probe.mUIFeature.isIMTMeasureAI() || Probe.mUIFeature.isEFMeasureAI() || Probe.mUIFeature.isIVCMeasureAI())) {
                displayAIMeasure();
            }
        }

        clickBodyMark = true;
        if (keepBodyMarkStatus) {
            displayBodyMarkFrame();
        }

        imgIQScan.setVisibility(View.GONE);
        imgIQScanPortrait.setVisibility(View.GONE);
        // Without the share setting, a spacer takes the portrait share button's place so the
        // freeze bar keeps its layout.
        if (prefs.getBoolean("SETTINGS_FREEZE_SHARE", Boolean.FALSE)) {
            txvShare.setVisibility(View.VISIBLE);
            txvShareSpace.setVisibility(View.VISIBLE);
            imgSharePortrait.setVisibility(View.VISIBLE);
            imgFreezeRightSpacePortrait.setVisibility(View.GONE);
        } else {
            txvShare.setVisibility(View.GONE);
            txvShareSpace.setVisibility(View.GONE);
            imgSharePortrait.setVisibility(View.GONE);
            imgFreezeRightSpacePortrait.setVisibility(View.VISIBLE);
        }

        if (prefs.getBoolean("SETTINGS_FREEZE_CONFERENCE", Boolean.FALSE)) {
            txvConference.setVisibility(View.VISIBLE);
            txvConferenceSpace.setVisibility(View.VISIBLE);
        } else {
            txvConference.setVisibility(View.GONE);
            txvConferenceSpace.setVisibility(View.GONE);
        }
    }

    /**
     * Main scanning screen. It receives probe, image view, gesture, TGC and body mark callbacks
     * through the implemented interfaces.
     */


    /**
     * Builds and shows the overflow menu popup and wires each item. Every item except Setting
     * dismisses the popup when chosen.
     */
    private void showPopup(Point p) {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View drop_view = inflater.inflate(R.layout.popup, null);

        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(drop_view);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // A non-null background lets a touch outside the popup, or the back key, dismiss the
        // focusable popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is offset 30 px right and 30 px down from p. For example, p = (100, 200)
        // places it at (130, 230).
        popupWindow.showAtLocation(drop_view, Gravity.NO_GRAVITY, p.x + 30, p.y + 30);

        TextView txvReviewExam = (TextView)drop_view.findViewById(R.id.txvReviewExam);
        TextView txvEditParentInfo = (TextView)drop_view.findViewById(R.id.txvEditParentInfo);
        TextView txvSavedExam = (TextView)drop_view.findViewById(R.id.txvSavedExam);
        TextView txvCurrentExam = (TextView)drop_view.findViewById(R.id.txvCurrentExam);
        TextView txvSetting = (TextView)drop_view.findViewById(R.id.txvSetting);
        TextView txvReconnection = (TextView)drop_view.findViewById(R.id.txvReconnection);
        TextView txvChannelChange = (TextView)drop_view.findViewById(R.id.txvChannelChange);
        TextView txvDicomRecordSetting = (TextView) drop_view.findViewById(R.id.txvDicomRecordSetting);
        TextView txvAbout = (TextView)drop_view.findViewById(R.id.txvAbout);

        txvReviewExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanScreenRecord();
                Intent intent = new Intent();
                intent.setClass(MainActivity2.this, SavedExamDetailActivity.class);

                // The instance is discarded and is created only before the static getPatientInfo
                // lookup on the next line.
                new PatientInfo(getApplicationContext());
                intent.putExtra("patientId", PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId()).get_patientId());
                Bundle b = new Bundle();
                b.putString("LAST_ACTIVITY_FROM","MainActivity2");
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        txvEditParentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanScreenRecord();
                Intent intent = new Intent();
                intent.setClass(MainActivity2.this, PatientActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("From_MainActivity2", true);
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        txvSavedExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanScreenRecord();
                Intent intent = new Intent();
                intent.setClass(MainActivity2.this, SavedExamActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        txvCurrentExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A live scan is toggled off through the scan button's own click handler before
                // the preset panel is considered.
                if(DeviceConnActivity.uniqueProbe.isLive())
                    mToggleScan.performClick();
                popupWindow.dismiss();
                // showPanel_Preset runs only while mEnd_preset is null.
                if(mEnd_preset == null)
                    showPanel_Preset();
            }
        });

        txvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(getString(R.string.setting));
            }
        });

        txvReconnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                onConnectionError();
            }
        });

        // The channel change item is shown only when the probe allows a channel change. Its
        // listener is attached either way.
        allowChangeWiFiChannel = LelJNI.LelAllowSetWiFiChannel();
        if (allowChangeWiFiChannel) {
            txvChannelChange.setVisibility(View.VISIBLE);
        } else {
            txvChannelChange.setVisibility(View.GONE);
        }

        txvChannelChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // While bladderStatus is 1, the channel change is refused and only the
                // cannot-freeze message is shown. Scanning is not stopped and no disconnect dialog
                // appears.
                if (bladderStatus == 1) {
                    SysAlert = new AlertDialog.Builder(MainActivity2.this).
                            setMessage(getString(R.string.bladder_start_cannot_freeze))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    SysAlert.show();
                } else {
                    // During a burning test, the end of the run is tagged with the channel-change
                    // reason before the test is stopped.
                    if(Burning.startBurning){
                        tag = tag + "---Change Channel Disconnection End---";
                        BurningTest(false);
                    }
                    // reConnectType changes only when no channel switch is already under way. It
                    // becomes 1 for a channel change, but 0 if a connection error was already
                    // recorded, so the error case takes precedence.
                    if (!switchChangeChannel) {
                        reConnectType = 1;
                        if (getConnectionError) {
                            reConnectType = 0;
                        }
                    }
                    // The disconnect dialog opens first, and only then is a live scan toggled off
                    // through the button's own click handler.
                    showDisconnectDialog(true);
                    if(DeviceConnActivity.uniqueProbe.isLive())
                        mToggleScan.performClick();
                }
            }
        });

        txvDicomRecordSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.dicom_recording_setting, null);
                final TextView txvSecond = (TextView) view.findViewById(R.id.txvSecond);
                final SeekBar dicom_recording_setting_seekbar = (SeekBar) view.findViewById(R.id.dicom_recording_setting_seekbar);
                // Seekbar positions run from 0 to length - 1, one step per entry in
                // nDICOMRecordSettingLevel.
                dicom_recording_setting_seekbar.setMax(nDICOMRecordSettingLevel.length - 1);
                // A stored value overrides the current level only when it is non-empty.
                // Integer.parseInt throws NumberFormatException if the stored text is not a whole
                // number.
                if (!PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec").isEmpty()) {
                    nDICOMRecordSettingCurrLevel = Integer.parseInt(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));
                }
                // The saved seconds value must be one of the entries in nDICOMRecordSettingLevel.
                // indexOf maps it back to the seekbar position, which also indexes the array on
                // the next lines.
                dicom_recording_setting_seekbar.setProgress(Arrays.asList(nDICOMRecordSettingLevel).indexOf(nDICOMRecordSettingCurrLevel));
                nDICOMRecordSettingProgress = Arrays.asList(nDICOMRecordSettingLevel).indexOf(nDICOMRecordSettingCurrLevel);
                txvSecond.setText(nDICOMRecordSettingLevel[nDICOMRecordSettingProgress] + " Sec");
                dicom_recording_setting_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            nDICOMRecordSettingProgress = progress;
                            txvSecond.setText(nDICOMRecordSettingLevel[nDICOMRecordSettingProgress] + " Sec");
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                builder.setView(view);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The level is stored as a string and then read back, so the in-memory
                        // level always matches what was persisted. Cancel changes neither value,
                        // and the next opening resets the progress from the stored level.
                        PrefrenceData.getInstance().saveMultiFrameSettingFeature(String.valueOf(nDICOMRecordSettingLevel[nDICOMRecordSettingProgress]), "multiframe_record_sec");
                        nDICOMRecordSettingCurrLevel = Integer.parseInt(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                popupWindow.dismiss();
            }
        });

        txvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date currentTime = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy",Locale.ENGLISH);
                View view = getLayoutInflater().inflate(R.layout.about_main, null);
                TextView txvProductName = (TextView) view.findViewById(R.id.txvProductName);
                // Only the first element of the returned string array is shown.
                txvProductName.setText("" + Probe.LelGetStrArray(CommonId.ParamId.STR_PRODUCT_NAME.getValue(), 0)[0]);
                TextView txvAppVer = (TextView) view.findViewById(R.id.txvAppVer);
                txvAppVer.setText("V " + versionName);
                TextView txvKernelVer = (TextView) view.findViewById(R.id.txvKernelVer);
                // The kernel version label shows the same versionName as the app version.
                txvKernelVer.setText("V " + versionName);
                TextView txvFPGAVer = (TextView) view.findViewById(R.id.txvFPGAVer);
                String fpgaVer = Integer.toHexString(LelJNI.LelGetFpgaRev());
                String boardID = Integer.toHexString(LelJNI.LelGetBoardID());
                // The product id is zero-padded two-digit lowercase hex, while the FPGA and board
                // values are unpadded. For example, 0x12, 3 and 5 give "12.3.05".
                String productID = String.format("%02x", (int)Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_SPECIES_ID.getValue()));
                txvFPGAVer.setText(fpgaVer + "." + boardID + "." + productID);
                TextView txvWiFiVer = (TextView) view.findViewById(R.id.txvWiFiVer);
                String wifiVer = Integer.toHexString(LelJNI.LelGetWiFiVersion());
                String country = Probe.LelGetStrArray(CommonId.ParamId.STR_WIFI_COUNTRY_CODE.getValue(), 0)[0];
                txvWiFiVer.setText(wifiVer + "." + country);
                TextView txvWiFiGen = (TextView) view.findViewById(R.id.txvWiFiGen);
                String wifiGen = Integer.toHexString(LelJNI.LelGetWiFiGeneration());
                txvWiFiGen.setText(wifiGen);
                // Battery state of health is only shown in engineering mode
                TextView txvSOHTitle = (TextView)view.findViewById(R.id.txvSOHTitle);
                TextView txvSOH = (TextView) view.findViewById(R.id.txvSOH);
                // -1 means no gauge reading. In that case both SOH views stay hidden even in
                // engineering mode.
                if (DeviceConnActivity.uniqueProbe.getGaugeSOH() == -1) {
                    txvSOHTitle.setVisibility(View.GONE);
                    txvSOH.setVisibility(View.GONE);
                } else {
                    if (b_eng_open) {
                        txvSOHTitle.setVisibility(View.VISIBLE);
                        txvSOH.setVisibility(View.VISIBLE);
                        txvSOH.setText(Integer.toString(DeviceConnActivity.uniqueProbe.getGaugeSOH()) + "%");
                    } else {
                        txvSOHTitle.setVisibility(View.GONE);
                        txvSOH.setVisibility(View.GONE);
                    }
                }

                final ScrollView scrAcknowledgement = (ScrollView) view.findViewById(R.id.scrAcknowledgement);
                final ScrollView scrAbout = (ScrollView) view.findViewById(R.id.scrAbout);
                final TextView textAcknowledgement = (TextView) view.findViewById(R.id.textAcknowledgement);
                final TextView txvAcknowledgement = (TextView) view.findViewById(R.id.txvAcknowledgement);
                final TextView txvWebsiteTitle = (TextView) view.findViewById(R.id.txvWebsiteTitle);
                final TextView txvWebsite = (TextView) view.findViewById(R.id.txvWebsite);

                TextView txvWiFiVerTitle = (TextView) view.findViewById(R.id.txvWiFiVerTitle);
                TextView txvCopyright = (TextView) view.findViewById(R.id.txvCopyright);
                txvCopyright.setText(String.format(Locale.ENGLISH, getString(R.string.about_copyright), df.format(currentTime)));
                txvWebsiteTitle.setVisibility(View.VISIBLE);
                txvWebsite.setVisibility(View.VISIBLE);
                txvAcknowledgement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panes switch before the file is read. If an IOException occurs, the
                        // acknowledgement pane stays visible with whatever text it already held.
                        scrAcknowledgement.setVisibility(View.VISIBLE);
                        scrAbout.setVisibility(View.GONE);
                        try {
                            StringBuilder buf=new StringBuilder();
                            InputStream in = getResources().openRawResource(R.raw.acknowledgements);
                            BufferedReader in2=new BufferedReader(new InputStreamReader(in));
                            String str;
                            // readLine drops the line terminators, so "\n" is appended again. The
                            // resulting text always ends with a newline.
                            while ((str=in2.readLine()) != null) {
                                buf.append(str).append("\n");
                            }
                            textAcknowledgement.setText(buf);
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                new AlertDialog.Builder(MainActivity2.this)
                        .setView(view)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                popupWindow.dismiss();
            }
        });

        // When the DICOM feature flag is off, the recording setting item is hidden after its
        // listener is attached, so it cannot be reached.
        if (!Probe.featureEnable[CommonId.FeatureId.Feature_DICOM.getValue()]) {
            txvDicomRecordSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the value is kept across activity recreation and shared by every instance. It
     * starts at 0, not unset.
     */
    /**
     * Static, so the last address typed survives closing the popup and is restored the next time
     * it opens.
     */
    private static int regAddr = 0;


    private void showRegisterReadWrite() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View vvv = inflater.inflate(R.layout.register_read_write, null);
        final PopupWindow popupWin = new PopupWindow(MainActivity2.this);
        popupWin.setContentView(vvv);
        popupWin.setWidth((int) (getResources().getDimension(R.dimen.reg_weight)));
        popupWin.setHeight((int) (getResources().getDimension(R.dimen.reg_height)));
        popupWin.setFocusable(true);
        popupWin.setBackgroundDrawable(new BitmapDrawable());
        // Places the popup's right edge 30 px in from the screen edge, 50 px below the top.
        final int x = getResources().getDisplayMetrics().widthPixels
                - (int) (getResources().getDimension(R.dimen.reg_weight)) - 30;
        final int y = 50;
        popupWin.showAtLocation(vvv, Gravity.NO_GRAVITY, x, y);
        final NumberPicker npAddr2 = (NumberPicker) vvv.findViewById(R.id.numberPickerAddr2);
        final NumberPicker npAddr1 = (NumberPicker) vvv.findViewById(R.id.numberPickerAddr1);
        final NumberPicker npAddr0 = (NumberPicker) vvv.findViewById(R.id.numberPickerAddr0);
        final NumberPicker npData3 = (NumberPicker) vvv.findViewById(R.id.numberPickerData3);
        final NumberPicker npData2 = (NumberPicker) vvv.findViewById(R.id.numberPickerData2);
        final NumberPicker npData1 = (NumberPicker) vvv.findViewById(R.id.numberPickerData1);
        final NumberPicker npData0 = (NumberPicker) vvv.findViewById(R.id.numberPickerData0);
        final CheckBox ckAFE = (CheckBox) vvv.findViewById(R.id.checkBoxAfe);
        final CheckBox ckAFE1 = (CheckBox) vvv.findViewById(R.id.checkBoxAfe1);
        final Button btnRead16 = vvv.findViewById(R.id.buttonRead16);
        final Button btnWrite8 = vvv.findViewById(R.id.buttonWrite8);
        final Button btnWrite16 = vvv.findViewById(R.id.buttonWrite16);
        final Button btnExportAllRegisters = vvv.findViewById(R.id.buttonExportAllRegisters);
        btnExportAllRegisters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is passed as 0.
                Probe.LelSetParam(Probe.getMode().getValue(),
                        CommonId.ParamId.RD_REGISTERS_LOG.getValue(), 0);
            }
        });
        final Button btnExportAllTables = vvv.findViewById(R.id.buttonExportAllTables);
        btnExportAllTables.setOnClickListener(v -> showDumpTable());

        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return Integer.toHexString(value);
            }
        };

        // Attached only to the address pickers. Changing an address re-reads it at once, while
        // editing data digits never triggers a read.
        NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                btnRead16.performClick();
            }
        };

        View.OnClickListener ocl_read16 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int data;
                if (ckAFE.isChecked() || ckAFE1.isChecked()) {
                    // The chip select works as a bit mask: bit 0 is AFE and bit 1 is AFE1, so both
                    // checked sends 3.
                    if (ckAFE.isChecked() && ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 3);
                    else if (ckAFE.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 1);
                    else if (ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 2);
                    // Three hex digits make the address. For example, digits 1, A and 3 give 1*256
                    // + 10*16 + 3 = 0x1A3 = 419. The highest address is 0x8FF.
                    regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                    // The address has to be set after the chip select and before the value is
                    // fetched, because the value read belongs to the last address sent.
                    Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_ADDR.getValue(), regAddr);
                    data = (int) Probe.LelGetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_VALUE.getValue());
                } else {
                    regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                    data = DeviceConnActivity.uniqueProbe.getWord(regAddr);
                }
                // Only the low 16 bits are shown, one nibble per picker. For example, 0x12AB puts
                // B, A, 2 and 1 into npData0 to npData3.
                npData0.setValue((data & 0x000F));
                npData1.setValue(((data & 0x00F0) >> 4));
                npData2.setValue(((data & 0x0F00) >> 8));
                npData3.setValue(((data & 0xF000) >> 12));
            }
        };
        btnRead16.setOnClickListener(ocl_read16);
        btnWrite8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Byte writes only go through uniqueProbe. While either AFE box is checked the
                // button does nothing.
                if (ckAFE.isChecked() || ckAFE1.isChecked())
                    return;
                regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                // Only the two low data digits are sent. For example, A and B give 0xAB = 171.
                final int data = npData1.getValue() * 16 + npData0.getValue();
                DeviceConnActivity.uniqueProbe.setByte(regAddr, data);
            }
        });
        View.OnClickListener ocl_write16 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, digits 1, 2, A and B give 4096 + 512 + 160 + 11 = 0x12AB = 4779.
                final int data = npData3.getValue() * 4096 + npData2.getValue() * 256 + npData1.getValue() * 16 + npData0.getValue();
                regAddr = npAddr2.getValue() * 256 + npAddr1.getValue() * 16 + npAddr0.getValue();
                if (ckAFE.isChecked() || ckAFE1.isChecked()) {
                    if (ckAFE.isChecked() && ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 3);
                    else if (ckAFE.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 1);
                    else if (ckAFE1.isChecked())
                        Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_CHIP_SELECT.getValue(), 2);
                    Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_ADDR.getValue(), regAddr);
                    Probe.LelSetParam(Probe.getMode().getValue(), CommonId.ParamId.RD_AFE_REG_VALUE.getValue(), data);
                } else
                    DeviceConnActivity.uniqueProbe.setWord(regAddr, data);
            }
        };
        btnWrite16.setOnClickListener(ocl_write16);

        final Button btnClose = (Button) vvv.findViewById(R.id.buttonRegiserClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWin.dismiss();
            }
        });

        // Limits must be set before the values restored below, because NumberPicker clamps
        // setValue to its range. Minimums stay at 0, so each address or data picker holds one hex
        // digit, with the top address digit limited to 0 to 8.
        npAddr2.setMaxValue(0x08);
        npAddr1.setMaxValue(0x0F);
        npAddr0.setMaxValue(0x0F);
        npData3.setMaxValue(0x0F);
        npData2.setMaxValue(0x0F);
        npData1.setMaxValue(0x0F);
        npData0.setMaxValue(0x0F);
        npAddr2.setFormatter(formatter);
        npAddr1.setFormatter(formatter);
        npAddr0.setFormatter(formatter);
        npData3.setFormatter(formatter);
        npData2.setFormatter(formatter);
        npData1.setFormatter(formatter);
        npData0.setFormatter(formatter);
        npAddr2.setOnValueChangedListener(onValueChangeListener);
        npAddr1.setOnValueChangedListener(onValueChangeListener);
        npAddr0.setOnValueChangedListener(onValueChangeListener);
        npAddr2.setValue(regAddr >> 8);
        npAddr1.setValue((regAddr >> 4) & 0x0F);
        npAddr0.setValue(regAddr & 0x0F);
        // setValue from code does not fire OnValueChangeListener, so this explicit read fills the
        // data pickers for the restored address.
        btnRead16.performClick();
    }


    private void updatePatientId() {
        // The title and the patient-ID label keep their previous text unless the current index
        // updates and the patient is found.
        if (new PatientInfo(getApplicationContext()).updateCurrentPatientIndex()) {
            final PatientModel pm = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
            if (pm != null) {
                Probe.AlertScanTitle = pm.get_MRN(false);
                //for debug MRN
                Log.d("2024xxxx", "Probe.AlertScanTitle=pm.get_MRN(false) in updatePatientId");
                txvPatientId.setText(Probe.AlertScanTitle);
            }
        }
    }

    /**
     * Stops every annotation tool on the left image. Each index is set to -1 here and on the view,
     * so no item stays selected.
     */
    private void clearDualLeftMeasure() {
        usBladderImage1.stopMark();
        usBladderImage1.stopArrow();
        usBladderImage1.stopMeasure();
        usBladderImage1.stopEllipse();
        usBladderImage1.stopPolygon();
        usBladderImage1.stopAdjPolygon();
        usBladderImage1.stopAngle();
        ellipseIndex = -1;
        usBladderImage1.setEllipseIndex(ellipseIndex);
        measureIndex = -1;
        usBladderImage1.setMeasureIndex(measureIndex);
        arrowIndex = -1;
        usBladderImage1.setArrowIndex(arrowIndex);
        markIndex = -1;
        usBladderImage1.setMarkIndex(markIndex);
        polygonIndex = -1;
        usBladderImage1.setPolygonIndex(polygonIndex);
        adjPolygonIndex = -1;
        usBladderImage1.setAdjPolygonIndex(adjPolygonIndex);
        angleIndex = -1;
        usBladderImage1.setAngleIndex(angleIndex);
        usBladderImage1.stopVolumeLeft();
        usBladderImage1.stopVolumeRight();
        volumeLeftIndex = -1;
        usBladderImage1.setVolumeLeftIndex(volumeLeftIndex);
        volumeRightIndex = -1;
        // The cardiac settings are reset only when the summary table layout exists.
        if (lytCardiacSummaryTable != null)
            initCardiacSetting(false);
        usBladderImage1.setVolumeRightIndex(volumeRightIndex);
        onCanShowBladderVol(false);
        // All four cardiac ids are stopped, so none is left running on the image.
        usBladderImage1.stopCardiac(AppConstant.EDLength);
        usBladderImage1.stopCardiac(AppConstant.EDArea);
        usBladderImage1.stopCardiac(AppConstant.ESLength);
        usBladderImage1.stopCardiac(AppConstant.ESArea);
        usBladderImage1.stopIVC();
    }

    private void resetDualLeft() {
        final int dstWidth = Probe.getDstWidthPx(Probe.baseCount);
        final int dstHeight = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();
        // Bitmap.createBitmap throws on a non-positive width, so the reset is skipped and the
        // current image stays unchanged.
        if (dstWidth <= 0)
            return;
        // A new blank bitmap replaces the old capture, so none of the earlier pixels remain.
        captureBladderImage1 = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        usBladderImage1.setImageBitmap(captureBladderImage1);

        // Annotations are cleared before the measurement tools and indexes are reset.
        usBladderImage1.clearAnnotate();
        clearDualLeftMeasure();
        usBladderImage1.setUsImgType("");

        usBladderImage1.setPresentOrPastValueHelper(Probe.presentOrPastValueHelper);
        usBladderImage1.reDraw();

        // Drops the split-screen import, image and texts, so none of it is carried into the reset
        // view.
        Probe.screenSplitImportImg = null;
        Probe.screenSplitImportText.clear();
        Probe.screenSplitImportJsonText.clear();
    }


    /**
     * Hosts the measurement menu and its dispatch. onPositionClick maps each numeric position from the
     * measure popup to a tool on the main image (mImageView), the second pane (usBladderImage1), or
     * the M-mode or PW-mode views.
     */


    /* Main Measurement */
    @Override
    public void onPositionClick( int measurePosition) {

        Configuration configuration = getResources().getConfiguration();
        // Read once per click and passed to every M and PW measurement starter below.
        final boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Positions 100 and 101 only open the popup tabs. Every other position resets the portrait
        // measure button to its default icon.
        if (measurePosition != AppConstant.Tab_General && measurePosition != AppConstant.Tab_PresetName) {
            imgMeasurePortrait.setImageResource(R.drawable.icon_measure_btn);
        }

        // While the measure screen is the left one, tools target usBladderImage1. Only the
        // positions listed in that switch work there; all others are ignored.
        if (mMeasureScreenIsLeft) {
            switch (measurePosition){
                case 1: //clear
                    // Clears only the left pane's measurements, then hides the M and PW views and
                    // clears the PW measurement.
                    clearDualLeftMeasure();
                    imgMMode.setVisible(false);
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    break;

                case AppConstant.ELLIPSE: // ellipse
                    // The next slot is current + 1 and a tool starts only while that slot is below
                    // the view's maximum. Once the slots are full, further clicks do nothing. For
                    // example, with a maximum of 4 and index 3, the next slot is 4 and nothing
                    // starts.
                    ellipseIndex = usBladderImage1.getEllipseIndex() + 1;
                    if (ellipseIndex < usBladderImage1.ellipseMaxNum) {
                        usBladderImage1.setEllipseIndex(ellipseIndex);
                        usBladderImage1.startEllipse();
                    }
                    break;
                case AppConstant.DISTANCE:
                    measureIndex = usBladderImage1.getMeasureIndex()+1;
                    if (measureIndex<usBladderImage1.measureMaxNum){
                        usBladderImage1.setMeasureIndex(measureIndex);
                        usBladderImage1.startMeasure();
                    }
                    break;
                case AppConstant.MARK:
                    markIndex = usBladderImage1.getMarkIndex()+1;
                    // Marks are capped by the number of entries in markImage rather than by a
                    // separate maximum.
                    if (markIndex<usBladderImage1.markImage.length){
                        usBladderImage1.setMarkIndex(markIndex);
                        usBladderImage1.startMark();
                    }
                    break;
                case AppConstant.ARROW:
                    arrowIndex = usBladderImage1.getArrowIndex()+1;
                    if (arrowIndex<usBladderImage1.arrowMaxNum){
                        usBladderImage1.setArrowIndex(arrowIndex);
                        usBladderImage1.startArrow();
                    }
                    break;
                case AppConstant.AngleMeasure:
                    angleIndex = usBladderImage1.getAngleIndex() + 1;
                    if (angleIndex < usBladderImage1.angleMaxNum) {
                        usBladderImage1.setAngleIndex(angleIndex);
                        usBladderImage1.startAngle();
                    }
                    break;
                case AppConstant.Polygon: //polygon
                    polygonIndex = usBladderImage1.getPolygonIndex() + 1;
                    if (polygonIndex < usBladderImage1.polygonMaxNum) {
                        usBladderImage1.setPolygonIndex(polygonIndex);
                        usBladderImage1.startPolygon();
                    }
                    break;
                case AppConstant.VolumeL: //volume1
                    volumeLeftIndex = usBladderImage1.getVolumeLeftIndex() + 1;
                    if (volumeLeftIndex < usBladderImage1.volumeLeftMaxNum) {
                        // Each side counts its placed volume planes as its index + 1. When the two
                        // sides together reach 3, the bladder volume is switched on. The sum is
                        // read again after the set so the click that places the third plane also
                        // switches it on. For example, right index 0 and left index 0 give 2 < 3,
                        // so left becomes 1; the re-read gives 1 + 2 = 3.
                        if (mImageView.getVolumeRightIndex() + 1 + usBladderImage1.getVolumeLeftIndex() + 1
                                < 3) {
                            usBladderImage1.setVolumeLeftIndex(volumeLeftIndex);
                            usBladderImage1.startVolumeLeft();
                        }
                        if (mImageView.getVolumeRightIndex() + 1 + usBladderImage1.getVolumeLeftIndex() + 1
                                == 3) {
                            usBladderImage1.setUsImgType("SCREEN_SPLIT_VOLUME");
                            mImageView.toggleBladderVolume(true);
                            usBladderImage1.toggleBladderVolume(true);
                            canShowBladder = true;
                        }
                    }
                    break;
                case AppConstant.AdjPolygon: //adj_polygon
                    adjPolygonIndex = usBladderImage1.getAdjPolygonIndex() + 1;
                    if (adjPolygonIndex < usBladderImage1.adjPolygonMaxNum) {
                        usBladderImage1.setAdjPolygonIndex(adjPolygonIndex);
                        usBladderImage1.startAdjPolygon();
                    }
                    break;
                default:break;
            }

        } else {

            switch (measurePosition){
                case 1:
                    // In the right-hand branch, position 1 clears all annotations and
                    // measurements.
                    clearAnnotateAndMeasure(AppConstant.ClearType.ClearAll);
                    break;
                case AppConstant.ELLIPSE: //ellipse
                    ellipseIndex = mImageView.getEllipseIndex()+1;
                    if (ellipseIndex<mImageView.ellipseMaxNum){
                        mImageView.setEllipseIndex(ellipseIndex);
                        mImageView.startEllipse();
                    }
                    break;
                case AppConstant.DISTANCE:
                    measureIndex = mImageView.getMeasureIndex()+1;
                    if (measureIndex <mImageView.measureMaxNum){
                        mImageView.setMeasureIndex(measureIndex);
                        mImageView.startMeasure();
                    }
                    break;
                case AppConstant.MARK:
                    markIndex = mImageView.getMarkIndex()+1;
                    if (markIndex<mImageView.markImage.length){
                        mImageView.setMarkIndex(markIndex);
                        mImageView.startMark();
                    }
                    break;
                case AppConstant.ARROW:
                    arrowIndex = mImageView.getArrowIndex()+1;
                    if (arrowIndex <mImageView.arrowMaxNum){
                        mImageView.setArrowIndex(arrowIndex);
                        mImageView.startArrow();
                    }
                    break;
                case AppConstant.ANNOTATE_UP:
                    mImageView.addAnnotate();
                    break;
                case AppConstant.ANNOTATE_DOWN:
                    // Adds the annotation to the M or PW view according to the probe mode. In any
                    // other mode the click does nothing.
                    if (Probe.getMode()== Probe.EnumMode.MODE_M){
                        imgMMode.addAnnotate();
                    } else if (Probe.getMode()== Probe.EnumMode.MODE_PW){
                        imgPWMode.addAnnotate();
                    }
                    break;
                case AppConstant.PWMeasureSTHR:
                    // Every PW measurement enlarges the waveform, stops the velocity tool on the
                    // main image, and clears the previous PW result before starting. This keeps
                    // only one PW measurement on screen.
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.clearMeasure();
                    // The scale value index is reset to 0 before startPWScaleValue. This is the
                    // only PW case that leaves the PW view visible.
                    imgPWMode.setPwScaleValueIndex(0);
                    // The waveform preference is false when it was never saved.
                    imgPWMode.startPWMeasure(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    imgPWMode.startPWScaleValue();
                    imgPWMode.setVisible(true);
                    break;
                case AppConstant.PWMeasureRPE:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasureRPE(isPortrait);
                    break;
                case AppConstant.PWMeasurePI:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    // The velocity tool is stopped and then started again. The main image's
                    // current diameter is handed to the PW view for this measurement.
                    mImageView.startMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasurePI(isPortrait);
                    imgPWMode.setDiameter(mImageView.getDiameter());
                    break;
                case AppConstant.PWMeasureVTI:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasureVTI(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    break;
                case AppConstant.MMeasure:
                    // Ends the running M measurement and hides the ventricle dialog before placing
                    // the next M distance.
                    imgMMode.stopMMeasure(true);
                    showMVentricleDialog(false);
                    mDistanceIndex = imgMMode.getMDistanceIndex()+1;
                    if (mDistanceIndex< imgMMode.mDistanceMaxNum){
                        imgMMode.setMDistanceIndex(mDistanceIndex);
                        imgMMode.startMDistance(isPortrait);
                    }
                    break;
                case AppConstant.AngleMeasure: //angle
                    angleIndex = mImageView.getAngleIndex()+1;
                    if (angleIndex<mImageView.angleMaxNum){
                        mImageView.setAngleIndex(angleIndex);
                        mImageView.startAngle();
                    }
                    break;
                case AppConstant.Polygon: //polygon
                    polygonIndex = mImageView.getPolygonIndex()+1;
                    if (polygonIndex<mImageView.polygonMaxNum){
                        mImageView.setPolygonIndex(polygonIndex);
                        mImageView.startPolygon();
                    }
                    break;
                case AppConstant.VolumeL: //volumeLeft
                    // Left volume planes always live on usBladderImage1 and right planes on
                    // mImageView, whichever screen has the menu open.
                    volumeLeftIndex = usBladderImage1.getVolumeLeftIndex()+1;
                    if (volumeLeftIndex<usBladderImage1.volumeLeftMaxNum){
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1<3){
                            usBladderImage1.setVolumeLeftIndex(volumeLeftIndex);
                            usBladderImage1.startVolumeLeft();
                        }
                        // Same three-plane rule as the left-screen branch, but the completed
                        // volume is typed "BLADDER" instead of "SCREEN_SPLIT_VOLUME".
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1==3){
                            usBladderImage1.setUsImgType("BLADDER");
                            mImageView.toggleBladderVolume(true);
                            usBladderImage1.toggleBladderVolume(true);
                            canShowBladder = true;
                        }
                    }
                    break;
                case AppConstant.VolumeR: //volumeRight
                    volumeRightIndex = mImageView.getVolumeRightIndex()+1;
                    if (volumeRightIndex<mImageView.volumeRightMaxNum){
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1<3){
                            mImageView.setVolumeRightIndex(volumeRightIndex);
                            mImageView.startVolumeRight();
                        }
                        if (mImageView.getVolumeRightIndex()+1+usBladderImage1.getVolumeLeftIndex()+1==3){
                            // The right plane can be the one that completes the set. The type then
                            // depends on isBBmode(), so a two-pane layout gets
                            // "SCREEN_SPLIT_VOLUME" and a single pane gets "BLADDER".
                            usBladderImage1.setUsImgType(isBBmode() ? "SCREEN_SPLIT_VOLUME" : "BLADDER");
                            mImageView.toggleBladderVolume(true);
                            usBladderImage1.toggleBladderVolume(true);
                            canShowBladder = true;
                        }
                    }
                    break;
                case AppConstant.ANNOTATE_LEFT:
                    usBladderImage1.addAnnotate();
                    break;
                case AppConstant.ANNOTATE_RIGHT:
                    mImageView.addAnnotate();
                    break;
                case AppConstant.OB_AC:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_AC);
                    // Only one of the tools 20 to 23 may run at a time, so the other three are
                    // stopped. Tools 34 to 37 are paused rather than stopped before this one
                    // starts.
                    mImageView.stopOB(AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_BPD);
                    mImageView.pauseOB(AppConstant.OB_Q1);
                    mImageView.pauseOB(AppConstant.OB_Q2);
                    mImageView.pauseOB(AppConstant.OB_Q3);
                    mImageView.pauseOB(AppConstant.OB_Q4);
                    mImageView.startOB(AppConstant.OB_AC);
                    break;
                case AppConstant.OB_HC:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_AC);
                    mImageView.stopOB(AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_BPD);
                    mImageView.pauseOB(AppConstant.OB_Q1);
                    mImageView.pauseOB(AppConstant.OB_Q2);
                    mImageView.pauseOB(AppConstant.OB_Q3);
                    mImageView.pauseOB(AppConstant.OB_Q4);
                    mImageView.startOB(AppConstant.OB_HC);
                    break;
                case AppConstant.OB_FL:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_BPD);
                    mImageView.stopOB(AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_AC);
                    mImageView.pauseOB(AppConstant.OB_Q1);
                    mImageView.pauseOB(AppConstant.OB_Q2);
                    mImageView.pauseOB(AppConstant.OB_Q3);
                    mImageView.pauseOB(AppConstant.OB_Q4);
                    mImageView.startOB(AppConstant.OB_FL);
                    break;
                case AppConstant.OB_BPD:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_BPD);
                    mImageView.stopOB(AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_AC);
                    mImageView.pauseOB(AppConstant.OB_Q1);
                    mImageView.pauseOB(AppConstant.OB_Q2);
                    mImageView.pauseOB(AppConstant.OB_Q3);
                    mImageView.pauseOB(AppConstant.OB_Q4);
                    mImageView.startOB(AppConstant.OB_BPD);
                    break;
                case AppConstant.OB_CRL:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_CRL);
                    // Tools 24 and 25 form a pair: starting one stops the other. Pairs 62/63,
                    // 80/81, 82/83, 84/85 and 86/87 follow the same rule.
                    mImageView.stopOB(AppConstant.OB_GS);
                    mImageView.startOB(AppConstant.OB_CRL);
                    break;
                case AppConstant.OB_GS:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_GS);
                    mImageView.stopOB(AppConstant.OB_CRL);
                    mImageView.startOB(AppConstant.OB_GS);
                    break;
                case AppConstant.MVentricleMeasure:
                    imgMMode.stopMMeasure(false);
                    // Resets the M distance index so a later distance measurement starts from slot
                    // 0.
                    mDistanceIndex=-1;
                    imgMMode.setMDistanceIndex(mDistanceIndex);
                    //important : m ventricle condition
                    if (prefs.getBoolean("SETTINGS_VENTRICLE_MEASURE", false)) {
                        imgMMode.startMVentricleMeasure(true);
                    } else {
                        imgMMode.startMVentricleMeasure(false);
                    }
                    VentricleTableOn =true;
                    showMVentricleDialog(true);
                    break;
                case AppConstant.HipJoint:
                    DualFreezeUIStatus(true,AppConstant.HipJoint);
                    showHipJointDialog(true);
                    break;
                case AppConstant.EDArea:
                    DualFreezeUIStatus(true,AppConstant.EDArea);
                    mImageView.startCardiac(AppConstant.EDArea);
                    break;
                case AppConstant.EDLength:
                    DualFreezeUIStatus(true,AppConstant.EDLength);
                    mImageView.startCardiac(AppConstant.EDLength);
                    break;
                case AppConstant.ESArea:
                    DualFreezeUIStatus(true,AppConstant.ESArea);
                    mImageView.startCardiac(AppConstant.ESArea);
                    break;
                case AppConstant.ESLength:
                    DualFreezeUIStatus(true,AppConstant.ESLength);
                    mImageView.startCardiac(AppConstant.ESLength);
                    break;
                case AppConstant.PWMeasureEARatio: //PW : EA Ratio
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWMeasureEARatio(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    break;
                case AppConstant.OB_Q1:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_Q1);
                    // Starting one of 34 to 37 stops every tool from 20 to 23 and pauses the other
                    // three of 34 to 37.
                    mImageView.stopOB(AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_AC);
                    mImageView.stopOB(AppConstant.OB_BPD);
                    mImageView.pauseOB(AppConstant.OB_Q2);
                    mImageView.pauseOB(AppConstant.OB_Q3);
                    mImageView.pauseOB(AppConstant.OB_Q4);
                    mImageView.startOB(AppConstant.OB_Q1);
                    break;
                case AppConstant.OB_Q2:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_Q2);
                    mImageView.stopOB(AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_AC);
                    mImageView.stopOB(AppConstant.OB_BPD);
                    mImageView.pauseOB(AppConstant.OB_Q1);
                    mImageView.pauseOB(AppConstant.OB_Q3);
                    mImageView.pauseOB(AppConstant.OB_Q4);
                    mImageView.startOB(AppConstant.OB_Q2);
                    break;
                case AppConstant.OB_Q3:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_Q3);
                    mImageView.stopOB(AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_AC);
                    mImageView.stopOB(AppConstant.OB_BPD);
                    mImageView.pauseOB(AppConstant.OB_Q1);
                    mImageView.pauseOB(AppConstant.OB_Q2);
                    mImageView.pauseOB(AppConstant.OB_Q4);
                    mImageView.startOB(AppConstant.OB_Q3);
                    break;
                case AppConstant.OB_Q4:
                    clearOBMeasure(false);
                    DualFreezeUIStatus(true, AppConstant.OB_Q4);
                    mImageView.stopOB(AppConstant.OB_FL);
                    mImageView.stopOB(AppConstant.OB_HC);
                    mImageView.stopOB(AppConstant.OB_AC);
                    mImageView.stopOB(AppConstant.OB_BPD);
                    mImageView.pauseOB(AppConstant.OB_Q1);
                    mImageView.pauseOB(AppConstant.OB_Q2);
                    mImageView.pauseOB(AppConstant.OB_Q3);
                    mImageView.startOB(AppConstant.OB_Q4);
                    break;
                case AppConstant.CCAStenosis:
                    //CCA stenosis: start two measures
                    DualFreezeUIStatus(true,AppConstant.CCAStenosis);
                    // Starts two stenosis measurements in one click. The index is read again each
                    // pass, so from -1 the slots are 0 and 1. If only one slot is left, only one
                    // starts.
                    for (int i=0; i<2;i++){
                        CCAStenosisIndex = mImageView.getCCAStenosisIndex()+1;
                        if (CCAStenosisIndex<mImageView.CCAStenosisMaxNum){
                            mImageView.setCCAStenosisIndex(CCAStenosisIndex);
                            mImageView.startCCAStenosis();
                        }
                    }
                    break;
                case AppConstant.FatAI: case AppConstant.FatAIR:
                    //AI: fat (MSK)
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    // Inference is skipped when no cine frame is held, meaning the buffer is null
                    // or zero width. Bitmap.copy with true gives a mutable copy, so the inference
                    // works on a bitmap separate from CineBitmapBuffer.
                    if (CineBitmapBuffer!=null&&CineBitmapBuffer.getWidth()>0){
                        Bitmap bitmap = CineBitmapBuffer.copy(CineBitmapBuffer.getConfig(), true);
                        // The right-side MSK flag is set before inference starts. Position 50 sets
                        // the left-side flag instead.
                        EXE_AI_MSK_R = true;
                        clickAIInference_Fat(bitmap);
                    }
                    break;
                case AppConstant.IMTAI:
                    //AI: IMT
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    if (CineBitmapBuffer!=null&&CineBitmapBuffer.getWidth()>0){
                        clickAIInference_IMT(CineBitmapBuffer.copy(CineBitmapBuffer.getConfig(), true));
                    }
                    break;
                case AppConstant.BladderAI:
                    //AI: Bladder
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    // The bladder volume display is switched off before the bladder inference runs
                    // on the two captured images.
                    onCanShowBladderVol(false);
                    clickAIInference_Bladder(captureBladderImage1,captureBladderImage2);
                    break;
                case AppConstant.EFAI:
                    //AI: EF
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                    clickAIInference_EF("EF",captureBladderImage1,CineBitmapBuffer);
                    break;
                case AppConstant.MMeasureTHR:
                    imgMMode.stopMMeasure(false);
                    showMVentricleDialog(false);
                    mDistanceIndex=-1;
                    imgMMode.setMDistanceIndex(mDistanceIndex);
                    // Starts a PW-style measurement on the M-mode view after resetting its
                    // distance index and closing the ventricle dialog.
                    imgMMode.startPWMeasure(prefs.getBoolean("SETTINGS_PW_WAVEFORM", false), isPortrait);
                    imgMMode.setVisible(true);
                    break;
                case AppConstant.LVOT:
                    DualFreezeUIStatus(true,AppConstant.LVOT);
                    mImageView.startCardiac(AppConstant.LVOT);
                    break;
                case AppConstant.LAAORatio:
                    // In M mode this runs the LA/AO ratio on the M view. In any other mode, 45 is
                    // a cardiac tool on the main image.
                    if (Probe.getMode()== Probe.EnumMode.MODE_M){
                        imgMMode.stopMMeasure(false);
                        mDistanceIndex=-1;
                        imgMMode.setMDistanceIndex(mDistanceIndex);
                        showMVentricleDialog(false);
                        imgMMode.startCardiacLAAORatio(isPortrait);
                    } else {
                        DualFreezeUIStatus(true, AppConstant.LAAORatio);
                        mImageView.startCardiac(AppConstant.LAAORatio);
                    }
                    break;
                case AppConstant.PWVmax:
                    handlerPWWaveformEnlarge(true);
                    mImageView.stopMeasureV();
                    imgPWMode.setVisible(false);
                    imgPWMode.clearMeasure();
                    imgPWMode.startPWVMax(isPortrait);
                    break;
                case AppConstant.FatAIL:
                    clearDualLeftMeasure();
                    EXE_AI_MSK_L = true;
                    // Left-side MSK inference uses the captured image, not the cine buffer, and
                    // clears only the left pane first.
                    clickAIInference_Fat_L(captureBladderImage1);
                    break;
                case AppConstant.IVCAI:
                    AI_IVC_isVentilated = false;
                    usBladderImage1.isIVCVentilated(AI_IVC_isVentilated);
                    // Clicking the same IVC button again always reruns inference. Switching
                    // between 52 and 55 reruns it only while AI_IVC_status is false. Otherwise
                    // only the ventilated flag on the view changes and the earlier result stays.
                    if (lastClickedIVCButton == AppConstant.IVCAI) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    } else if (!AI_IVC_status) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    }
                    lastClickedIVCButton = AppConstant.IVCAI;
                    break;
                case AppConstant.IVCVentilatedAI:
                    // Unlike 52, which forces "not ventilated", each click here flips the flag.
                    // Two clicks in a row therefore run inference with opposite settings.
                    AI_IVC_isVentilated = !AI_IVC_isVentilated;
                    usBladderImage1.isIVCVentilated(AI_IVC_isVentilated);
                    if (lastClickedIVCButton == AppConstant.IVCVentilatedAI) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    } else if (!AI_IVC_status) {
                        clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                        clickAIInference_IVC("IVC", captureBladderImage1, CineBitmapBuffer);
                    }
                    lastClickedIVCButton = AppConstant.IVCVentilatedAI;
                    break;
                case AppConstant.AdjPolygon: //adj_polygon
                    adjPolygonIndex = mImageView.getAdjPolygonIndex()+1;
                    if (adjPolygonIndex<mImageView.adjPolygonMaxNum){
                        mImageView.setAdjPolygonIndex(adjPolygonIndex);
                        mImageView.startAdjPolygon();
                    }
                    break;
                case AppConstant.OB_CANINE_GS:
                    DualFreezeUIStatus(true,AppConstant.OB_CANINE_GS);
                    mImageView.stopOB(AppConstant.OB_CANINE_CRL);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD);
                    mImageView.stopOB(AppConstant.OB_CANINE_BD);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD_BD);
                    // Resets the shared canine index so a later 61 starts its pair from slot 0
                    // again.
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(AppConstant.OB_CANINE_GS);
                    break;
                case AppConstant.OB_CANINE_CRL:
                    DualFreezeUIStatus(true,AppConstant.OB_CANINE_CRL);
                    mImageView.stopOB(AppConstant.OB_CANINE_GS);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD);
                    mImageView.stopOB(AppConstant.OB_CANINE_BD);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD_BD);
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(AppConstant.OB_CANINE_CRL);
                    break;
                case AppConstant.OB_CANINE_HD:
                    DualFreezeUIStatus(true,AppConstant.OB_CANINE_HD);
                    mImageView.stopOB(AppConstant.OB_CANINE_CRL);
                    mImageView.stopOB(AppConstant.OB_CANINE_GS);
                    mImageView.stopOB(AppConstant.OB_CANINE_BD);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD_BD);
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(AppConstant.OB_CANINE_HD);
                    break;
                case AppConstant.OB_CANINE_BD:
                    DualFreezeUIStatus(true,AppConstant.OB_CANINE_BD);
                    mImageView.stopOB(AppConstant.OB_CANINE_CRL);
                    mImageView.stopOB(AppConstant.OB_CANINE_GS);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD_BD);
                    obCanineHDBDIndex=-1;
                    mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                    mImageView.startOB(AppConstant.OB_CANINE_BD);
                    break;
                case AppConstant.OB_CANINE_HD_BD:
                    DualFreezeUIStatus(true,AppConstant.OB_CANINE_HD_BD);
                    mImageView.stopOB(AppConstant.OB_CANINE_CRL);
                    mImageView.stopOB(AppConstant.OB_CANINE_GS);
                    mImageView.stopOB(AppConstant.OB_CANINE_HD);
                    mImageView.stopOB(AppConstant.OB_CANINE_BD);
                    // Like 38, this places two calipers per click. The index is not reset here,
                    // unlike 57 to 60, so repeated clicks keep adding until CanineHDBDMaxNum.
                    for (int i = 0; i<2; i++){
                        obCanineHDBDIndex = mImageView.getOBCanineHDBDIndex()+1;
                        if (obCanineHDBDIndex<mImageView.CanineHDBDMaxNum){
                            mImageView.setOBCanineHDBDIndex(obCanineHDBDIndex);
                            mImageView.startOB(AppConstant.OB_CANINE_HD_BD);
                        }
                    }
                    break;
                case AppConstant.OB_FELINE_HD:
                    DualFreezeUIStatus(true,AppConstant.OB_FELINE_HD);
                    mImageView.stopOB(AppConstant.OB_FELINE_BD);
                    mImageView.startOB(AppConstant.OB_FELINE_HD);
                    break;
                case AppConstant.OB_FELINE_BD:
                    DualFreezeUIStatus(true,AppConstant.OB_FELINE_BD);
                    mImageView.stopOB(AppConstant.OB_FELINE_HD);
                    mImageView.startOB(AppConstant.OB_FELINE_BD);
                    break;
                case AppConstant.FOL:
                    FOLIndex = mImageView.getFOLIndex()+1;
                    if (FOLIndex< mImageView.FOLMaxNum){
                        mImageView.setFOLIndex(FOLIndex);
                        mImageView.startFOL();
                    }
                    break;
                case AppConstant.OB_TCD:
                    // Cases 65 to 79 clear with true, where 20 to 37 pass false. They also update
                    // the freeze UI after starting the tool, not before.
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_TCD);
                    DualFreezeUIStatus(true,AppConstant.OB_TCD);
                    break;
                case AppConstant.OB_IOD:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_IOD);
                    DualFreezeUIStatus(true,AppConstant.OB_IOD);
                    break;
                case AppConstant.OB_OOD:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_OOD);
                    DualFreezeUIStatus(true,AppConstant.OB_OOD);
                    break;
                case AppConstant.OB_CM:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_CM);
                    DualFreezeUIStatus(true,AppConstant.OB_CM);
                    break;
                case AppConstant.OB_TL:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_TL);
                    DualFreezeUIStatus(true,AppConstant.OB_TL);
                    break;
                case AppConstant.OB_FIB:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_FIB);
                    DualFreezeUIStatus(true,AppConstant.OB_FIB);
                    break;
                case AppConstant.OB_HL:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_HL);
                    DualFreezeUIStatus(true,AppConstant.OB_HL);
                    break;
                case AppConstant.OB_RAD:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_RAD);
                    DualFreezeUIStatus(true,AppConstant.OB_RAD);
                    break;
                case AppConstant.OB_UL:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_UL);
                    DualFreezeUIStatus(true,AppConstant.OB_UL);
                    break;
                case AppConstant.OB_LVD:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_LVD);
                    DualFreezeUIStatus(true,AppConstant.OB_LVD);
                    break;
                case AppConstant.OB_NF:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_NF);
                    DualFreezeUIStatus(true,AppConstant.OB_NF);
                    break;
                case AppConstant.OB_AF_SDP:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_AF_SDP);
                    DualFreezeUIStatus(true,AppConstant.OB_AF_SDP);
                    break;
                case AppConstant.OB_CxL:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_CxL);
                    DualFreezeUIStatus(true,AppConstant.OB_CxL);
                    break;
                case AppConstant.OB_NT:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_NT);
                    DualFreezeUIStatus(true,AppConstant.OB_NT);
                    break;
                case AppConstant.OB_IT:
                    clearOBMeasure(true);
                    mImageView.startOB(AppConstant.OB_IT);
                    DualFreezeUIStatus(true,AppConstant.OB_IT);
                    break;
                case AppConstant.OB_BOVINE_BPD:
                    DualFreezeUIStatus(true,AppConstant.OB_BOVINE_BPD);
                    mImageView.stopOB(AppConstant.OB_BOVINE_CRL);
                    mImageView.startOB(AppConstant.OB_BOVINE_BPD);
                    break;
                case AppConstant.OB_BOVINE_CRL:
                    DualFreezeUIStatus(true,AppConstant.OB_BOVINE_CRL);
                    mImageView.stopOB(AppConstant.OB_BOVINE_BPD);
                    mImageView.startOB(AppConstant.OB_BOVINE_CRL);
                    break;
                case AppConstant.OB_OVINE_BPD:
                    DualFreezeUIStatus(true,AppConstant.OB_OVINE_BPD);
                    mImageView.stopOB(AppConstant.OB_OVINE_CRL);
                    mImageView.startOB(AppConstant.OB_OVINE_BPD);
                    break;
                case AppConstant.OB_OVINE_CRL:
                    DualFreezeUIStatus(true,AppConstant.OB_OVINE_CRL);
                    mImageView.stopOB(AppConstant.OB_OVINE_BPD);
                    mImageView.startOB(AppConstant.OB_OVINE_CRL);
                    break;
                case AppConstant.OB_PORCINE_BPD:
                    DualFreezeUIStatus(true,AppConstant.OB_PORCINE_BPD);
                    mImageView.stopOB(AppConstant.OB_PORCINE_CRL);
                    mImageView.startOB(AppConstant.OB_PORCINE_BPD);
                    break;
                case AppConstant.OB_PORCINE_CRL:
                    DualFreezeUIStatus(true,AppConstant.OB_PORCINE_CRL);
                    mImageView.stopOB(AppConstant.OB_PORCINE_BPD);
                    mImageView.startOB(AppConstant.OB_PORCINE_CRL);
                    break;
                case AppConstant.OB_EQUINE_CD:
                    DualFreezeUIStatus(true,AppConstant.OB_EQUINE_CD);
                    mImageView.stopOB(AppConstant.OB_EQUINE_EOD);
                    mImageView.startOB(AppConstant.OB_EQUINE_CD);
                    break;
                case AppConstant.OB_EQUINE_EOD:
                    DualFreezeUIStatus(true,AppConstant.OB_EQUINE_EOD);
                    mImageView.stopOB(AppConstant.OB_EQUINE_CD);
                    mImageView.startOB(AppConstant.OB_EQUINE_EOD);
                    break;
                case AppConstant.Tab_General:
                    isGeneral = true;
                    // The popup position is reset before opening. Position 100 always opens the
                    // general tab (window 2).
                    popupwindowMeasure.resetPosition();
                    popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                    popupwindowMeasure.setTabBackground(isGeneral);
                    break;
                case AppConstant.Tab_PresetName:
                    isGeneral = false;
                    popupwindowMeasure.resetPosition();
                    // Picks the preset window from the first feature that matches, in this order.
                    // If none match, no window opens, but the tab background is still set to the
                    // non-general state.
                    if (Probe.mUIFeature.isCardiac()) {
                        popupwindowMeasure.startPopUpWindow(11, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isMSK()) {
                        popupwindowMeasure.startPopUpWindow(10, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBMidLate()) {
                        popupwindowMeasure.startPopUpWindow(8, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBEarly()) {
                        popupwindowMeasure.startPopUpWindow(9, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBCanine()) {
                        popupwindowMeasure.startPopUpWindow(19, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBFeline()) {
                        popupwindowMeasure.startPopUpWindow(20, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBBovine()) {
                        popupwindowMeasure.startPopUpWindow(24, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBOvine()) {
                        popupwindowMeasure.startPopUpWindow(25, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBPorcine()) {
                        popupwindowMeasure.startPopUpWindow(26, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isOBEquine()) {
                        popupwindowMeasure.startPopUpWindow(27, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isCarotid()) {
                        popupwindowMeasure.startPopUpWindow(12, txvXPreset.getText().toString());
                    } else if (Probe.mUIFeature.isPelvisGYN()) {
                        popupwindowMeasure.startPopUpWindow(23, txvXPreset.getText().toString());
                    }
                    popupwindowMeasure.setTabBackground(isGeneral);
                    break;
                default:break;
            }
        }
    }


    /**
     * Right side stops 20 to 25 but only pauses 34 to 37, so those four can resume later. Left
     * side stops 65 to 79 and also zeroes OBFetalAgeOthers.
     */
    private void clearOBMeasure(boolean isRight) {
        if (isRight) {
            mImageView.stopOB(AppConstant.OB_AC);
            mImageView.stopOB(AppConstant.OB_HC);
            mImageView.stopOB(AppConstant.OB_FL);
            mImageView.stopOB(AppConstant.OB_BPD);
            mImageView.pauseOB(AppConstant.OB_Q1);
            mImageView.pauseOB(AppConstant.OB_Q2);
            mImageView.pauseOB(AppConstant.OB_Q3);
            mImageView.pauseOB(AppConstant.OB_Q4);
            mImageView.stopOB(AppConstant.OB_CRL);
            mImageView.stopOB(AppConstant.OB_GS);
        } else {
            // clear Obstetric
            mImageView.stopOB(AppConstant.OB_TCD);
            mImageView.stopOB(AppConstant.OB_IOD);
            mImageView.stopOB(AppConstant.OB_OOD);
            mImageView.stopOB(AppConstant.OB_CM);
            mImageView.stopOB(AppConstant.OB_TL);
            mImageView.stopOB(AppConstant.OB_FIB);
            mImageView.stopOB(AppConstant.OB_HL);
            mImageView.stopOB(AppConstant.OB_RAD);
            mImageView.stopOB(AppConstant.OB_UL);
            mImageView.stopOB(AppConstant.OB_LVD);
            mImageView.stopOB(AppConstant.OB_NF);
            mImageView.stopOB(AppConstant.OB_AF_SDP);
            mImageView.stopOB(AppConstant.OB_CxL);
            mImageView.stopOB(AppConstant.OB_NT);
            mImageView.stopOB(AppConstant.OB_IT);
            mImageView.OBFetalAgeOthers = 0;
        }
    }

    /**
     * Restores the single-screen layout. The view is refitted and its canvas resized to
     * capturedArea's current width.
     */
    private void closeDualModeUI() {
        imgBtnDual_B.setImageResource(R.drawable.ic_icon_dual);
        isSpecificUI(false);
        setNormalDualScreen(mIsNormalDualScreen);
        mImageView.fitScreen();
        mImageView.setCanvasWandHForSizeChange(capturedArea.getWidth());
        // Body marks are cleared only while the probe is live; a frozen image keeps them.
        if (DeviceConnActivity.uniqueProbe.isLive()) {
            clearBodyMark(true);
        }
        resetDualLeft();
        mImageView.setAngleViewTextX(false);
        usBladderImage1.setAngleViewTextX(false);
        // Mirror and up/down controls come back only while the freeze timer button is showing.
        if (mBtnB_freeze_timer.getVisibility() == View.VISIBLE) {
            setMirrorUpDownVisible();
        }
    }

    /**
     * The portrait AI button is shown only while scanning is off.
     */
    private void displayAIMeasure() {
        AIMeasureUI(AI_status);
        txvAIMeasure.setVisibility(View.VISIBLE);
        txvAIMeasure_Space.setVisibility(View.VISIBLE);
        if (!mImageView.scanOn) {
            imgAIMeasurePortrait.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter shadows the AI_status field; only the passed value decides the layout.
     */
    private void AIMeasureUI(boolean AI_status) {
        TextView textView = findViewById(R.id.txvAIMeasure);
        Drawable img;
        if (AI_status) {
            img = ContextCompat.getDrawable(this, R.drawable.ic_baseline_auto_graph_24);
            textView.setText(this.getString(R.string.ai_measure_on));

            //AI measure ON, landscape
            imgAIMeasurePortrait.setImageResource(R.drawable.icon_ai_meaure_btn_press);
            seekBarLoopsLeft.setVisibility(View.INVISIBLE);
            seekBarLoopsRight.setVisibility(View.INVISIBLE);
            //AI measure on, Verticle
            imgRightImportUpdate.setVisibility(View.GONE); // update
            imgLeftImport.setVisibility(View.GONE); // import left
            imgRightExport.setVisibility(View.GONE); // export right
        } else {

            img = ContextCompat.getDrawable(this, R.drawable.ic_baseline_auto_graph_off_24);
            textView.setText(this.getString(R.string.ai_measure_off));

            //AI measure OFF, landscape
            imgAIMeasurePortrait.setImageResource(R.drawable.icon_ai_meaure_btn);
            seekBarLoopsLeft.setVisibility(View.VISIBLE);
            seekBarLoopsRight.setVisibility(View.VISIBLE);
            //AI measure OFF, Verticle
            if (normalDualScreen_Step == 2) {
                imgRightImportUpdate.setVisibility(View.VISIBLE); // update
                imgLeftImport.setVisibility(View.VISIBLE); // import left
                imgRightExport.setVisibility(View.VISIBLE); // export right
            } else if (normalDualScreen_Step == 1) {
                imgLeftImport.setVisibility(View.VISIBLE); // import left
                if (!mImageView.scanOn) {
                    imgRightImportUpdate.setVisibility(View.VISIBLE); // update
                    imgRightExport.setVisibility(View.VISIBLE); // export right
                }
            }
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

        textView.requestLayout();
    }

    /**
     * Each clickAIInference_* call flips its flag, so calling one for every active mode turns it
     * off. Nothing happens when popupwindowMeasure is null. EF and IVC are not covered here.
     */
    private void closeAIMeasure() {
        if (popupwindowMeasure != null) {
            if (AI_MSK_status) {
                clickAIInference_Fat(CineBitmapBuffer);
            }
            if (AI_MSK_L_status) {
                clickAIInference_Fat_L(captureBladderImage1);
            }
            if (AI_IMT_status) {
                clickAIInference_IMT(CineBitmapBuffer);
            }
            if (AI_Bladder_status) {
                clickAIInference_Bladder(captureBladderImage1, captureBladderImage2);
            }
        }
    }

    /**
     * Toggles MSK on the main image. AI_status stays true on switch-off while the left-image MSK
     * (AI_MSK_L_status) is still on.
     */
    private void clickAIInference_Fat(Bitmap CineBitmapBuffer) {

        AI_MSK_status = !AI_MSK_status;
        if (AI_MSK_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "MSK", CineBitmapBuffer);
            AI_status = true;
        } else {    //off
            aiInference(false, "NA", CineBitmapBuffer);

            if (!AI_MSK_L_status) {
                AI_status = false;
            }
        }
        AIMeasureUI(AI_status);
    }

    /**
     * Left-image counterpart of clickAIInference_Fat. AI_status is cleared only when the
     * main-image MSK is also off.
     */
    private void clickAIInference_Fat_L(Bitmap CineBitmapBuffer) {

        AI_MSK_L_status = !AI_MSK_L_status;
        if (AI_MSK_L_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "MSK", CineBitmapBuffer);
            AI_status = true;
        } else {    //off
            aiInference(false, "usBladderImage1", CineBitmapBuffer);

            if (!AI_MSK_status) {
                AI_status = false;
            }
        }
        AIMeasureUI(AI_status);
    }

    /**
     * Unlike the MSK toggles, switching IMT off clears AI_status no matter what else is on.
     */
    private void clickAIInference_IMT(Bitmap CineBitmapBuffer) {

        AI_IMT_status = !AI_IMT_status;
        if (AI_IMT_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "IMT", CineBitmapBuffer);
            AI_status = true;
        } else {    //off
            aiInference(false, "NA", CineBitmapBuffer);
            AI_status = false;
        }
        AIMeasureUI(AI_status);
    }


    private void clickAIInference_Bladder(Bitmap bitmapT, Bitmap bitmapL) {

        AI_Bladder_status = !AI_Bladder_status;
        // Reset on every toggle, both on and off.
        bladderTNotDetected = false;
        // On runs two inferences, one on each captured bladder image.
        if (AI_Bladder_status) {    // on
            setProgressDlgVisibility(true);
            aiInference(true, "BladderT", bitmapT);
            aiInference(true, "BladderL", bitmapL);
            AI_status = true;
        } else {    //off
            aiInference(false, "usBladderImage1", bitmapT);
            aiInference(false, "NA", bitmapL);
            AI_status = false;
        }
        AIMeasureUI(AI_status);
    }

    /**
     * "EFD" and "EFS" infer on a single image. "EF" also opens dual mode and sets its labels and
     * seek bar. Any other mode still sets AI_status when switching on.
     */
    private void clickAIInference_EF(String mode, Bitmap DdImg, Bitmap SdImg) {
        AI_EF_status = !AI_EF_status;
        Log.d("LesonoDEBUG", "clickAIInference_EF AI_EF_status:" + AI_EF_status);
        if (AI_EF_status) {    // on
            setProgressDlgVisibility(true);
            if (mode.equals("EFD")) {
                aiInference(true, "EFD", DdImg);
            } else if (mode.equals("EFS")) {
                aiInference(true, "EFS", SdImg);
            } else if (mode.equals("EF")) {
                // Cleared before the simulated click so the dual button's handler opens dual mode
                // rather than closing it.
                dualStatus = false;
                imgBtnDual_B.performClick();    // open dual mode
                imgRightImportUpdate.performClick();
                imgHideDual.setVisibility(View.GONE);    //adjust button
                imgLeftImport.setVisibility(View.GONE);
                imgRightImportUpdate.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                seekBarDualScreenL.setVisibility(View.VISIBLE);//adjust bar of main btn
                // Seek bar spans 0..size-1 and starts at the newest frame; a buffer of 100 frames
                // gives max 99, progress 99.
                int CineBufferSize = DeviceConnActivity.uniqueProbe.getCineBufferSize();
                seekBarDualScreenL.setMax(CineBufferSize - 1);
                seekBarDualScreenL.setProgress(CineBufferSize - 1);//seekbar to end
                txvMainImageViewLabel.setVisibility(View.VISIBLE);
                txvSubImageViewLabel.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setText("Systole");
                txvSubImageViewLabel.setText("Diastole");
                imgBtnDual_B.setVisibility(View.INVISIBLE);

                aiInference(true, "EF", DdImg);
            }
            AI_status = true;
        } else {    //off

            // "Dual" mode leaves dual mode as it is; every other mode closes it.
            if (!mode.equals("Dual")) {
                dualStatus = false;
                closeDualModeUI();
            }

            imgBtnDual_B.setVisibility(View.VISIBLE);    //adjust button

            seekBarDualScreenL.setVisibility(View.GONE);//adjust bar of main btn

            txvMainImageViewLabel.setVisibility(View.GONE);
            txvSubImageViewLabel.setVisibility(View.GONE);

            aiInference(false, "usBladderImage1", DdImg);
            aiInference(false, "NA", SdImg);

            AI_status = false;
        }

        AIMeasureUI(AI_status);
    }

    /**
     * When all four ED/ES values are zero there is nothing to apply, so the table UI is left
     * untouched.
     */
    private void applyAI_EFD_EFS_CardiacTable() {
        if (CardiacEntity.EDLength == 0 && CardiacEntity.EDArea == 0 && CardiacEntity.ESLength == 0 && CardiacEntity.ESArea == 0) {
            return;
        }
        DualFreezeUIStatus(true, AppConstant.ESLength);
    }

    /**
     * Same flow as clickAIInference_EF, with IVC modes and inspiration/expiration labels.
     * Switching off also resets the ventilation flag and the last clicked IVC button to 0.
     */
    private void clickAIInference_IVC(String mode, Bitmap DdBitmap, Bitmap SdBitmap) {
        AI_IVC_status = !AI_IVC_status;
        Log.d("LesonoDEBUG", "clickAIInference_IVC AI_IVC_status:" + AI_IVC_status);
        if (AI_IVC_status) {    // on
            setProgressDlgVisibility(true);
            if (mode.equals("IVCD")) {
                aiInference(true, "IVCD", DdBitmap);
            } else if (mode.equals("IVCS")) {
                aiInference(true, "IVCS", SdBitmap);
            } else if (mode.equals("IVC")) {
                dualStatus = false;
                imgBtnDual_B.performClick();    // open dual mode
                imgRightImportUpdate.performClick();
                imgHideDual.setVisibility(View.GONE);    //adjust button
                imgLeftImport.setVisibility(View.GONE);
                imgRightImportUpdate.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                seekBarDualScreenL.setVisibility(View.VISIBLE);//adjust bar of main btn
                int CineBufferSize = DeviceConnActivity.uniqueProbe.getCineBufferSize();
                seekBarDualScreenL.setMax(CineBufferSize - 1);
                seekBarDualScreenL.setProgress(CineBufferSize - 1);//seekbar to end
                txvMainImageViewLabel.setVisibility(View.VISIBLE);
                txvSubImageViewLabel.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setText("Inspiration");
                txvSubImageViewLabel.setText("Expiration");
                imgBtnDual_B.setVisibility(View.INVISIBLE);
                aiInference(true, "IVC", DdBitmap);
            }
            AI_status = true;
        } else {    //off

            if (!mode.equals("Dual")) {
                dualStatus = false;
                closeDualModeUI();
            }

            imgBtnDual_B.setVisibility(View.VISIBLE);    //adjust button

            seekBarDualScreenL.setVisibility(View.GONE);//adjust bar of main btn

            txvMainImageViewLabel.setVisibility(View.GONE);
            txvSubImageViewLabel.setVisibility(View.GONE);

            aiInference(false, "usBladderImage1", DdBitmap);
            aiInference(false, "NA", SdBitmap);

            AI_status = false;
            AI_IVC_isVentilated = false;
            lastClickedIVCButton = 0;
        }

        AIMeasureUI(AI_status);
    }

    /**
     * Always resamples to 512x512 first, so the result is [512][512][channelType].
     */
    public float[][][] bitmapToFloatArray(Bitmap bitmap, int channelType) {
        // Read image data
        bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float[][][] floatValues = new float[h][w][channelType];

        // For a channelType other than 1 or 3 no pixels are read, and the returned array stays all
        // zeros.
        int[] values = new int[0];
        if (channelType == 1) {
            values = new int[w * h];
            bitmap.getPixels(values, 0, w, 0, 0, w, h);
        } else if (channelType == 3) {
            values = new int[w * h];
            bitmap.getPixels(values, 0, w, 0, 0, w, h);
        }

        if (channelType == 1) {
            // weighted grayscale, normalized to 0..1
            for (int i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    final int val = values[i * w + j];
                    float r = ((val >> 16) & 0xFF) * 0.21f;
                    float g = ((val >> 8) & 0xFF) * 0.72f;
                    float b = (val & 0xFF) * 0.07f;
                    floatValues[i][j][0] = (r + g + b) / 255.0f;
                }
            }
        } else if (channelType == 3) {
            for (int i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    final int val = values[i * w + j];
                    floatValues[i][j][0] = ((val >> 16) & 0xFF);
                    floatValues[i][j][1] = ((val >> 8) & 0xFF);
                    floatValues[i][j][2] = (val & 0xFF);
                }
            }
        }
        return floatValues;
    }

    /**
     * Converts nested JSON arrays to a 4-level float array. Inner lengths may differ, so the
     * result can be ragged. A non-array element or a non-numeric leaf throws JSONException.
     */
    public float[][][][] jsonArrayToFloatArray(JSONArray jsonArray) throws JSONException {
        int layerCount = jsonArray.length();
        float[][][][] floatArray = new float[layerCount][][][];

        for (int i = 0; i < layerCount; i++) {
            JSONArray rowArray = jsonArray.getJSONArray(i);
            int rowCount = rowArray.length();
            floatArray[i] = new float[rowCount][][];

            for (int j = 0; j < rowCount; j++) {
                JSONArray colArray = rowArray.getJSONArray(j);
                int colCount = colArray.length();
                floatArray[i][j] = new float[colCount][];

                for (int k = 0; k < colCount; k++) {
                    JSONArray channelArray = colArray.getJSONArray(k);
                    int channelCount = channelArray.length();
                    floatArray[i][j][k] = new float[channelCount];

                    for (int l = 0; l < channelCount; l++) {
                        floatArray[i][j][k][l] = (float) channelArray.getDouble(l);
                    }
                }
            }
        }

        return floatArray;
    }

    /**
     * Edit distance keeping only two rows of length m+1. "freese" vs "freeze" gives 1; "live" vs
     * "freeze" gives 4. With an empty str2 the result is m.
     */
    public int levenshteinDistance(CharSequence str1, CharSequence str2) {
        int m = str1.length();
        int n = str2.length();

        int[] costs = new int[m + 1];
        int[] newCosts = new int[m + 1];

        for (int i = 0; i <= m; i++) {
            costs[i] = i;
        }

        for (int j = 1; j <= n; j++) {
            newCosts[0] = j;

            for (int i = 1; i <= m; i++) {
                int a = costs[i - 1] + (str1.charAt(i - 1) == str2.charAt(j - 1) ? 0 : 1);
                int b = costs[i] + 1;
                int c = newCosts[i - 1] + 1;

                newCosts[i] = Math.min(Math.min(a, b), c);
            }

            // Swap the cost arrays
            int[] t = costs;
            costs = newCosts;
            newCosts = t;
        }

        return costs[m];
    }

    /**
     * Maps only by the first character. Any other first letter returns "", and an empty string
     * makes charAt(0) throw.
     */
    public String matchFirst(String result) {
        switch (result.charAt(0)) {
            case 'k':
                return "capture image";
            case 'l':
            case 'r':
                return "live";
            case 'f':
            case 'v':
                return "freeze";
            case 'c':
                return "capture image";
        }
        return "";
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the UI thread.
     */
    public SpeechRecognizer iniVoiceControl(Intent speechRecognizerIntent) {
        SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        Handler handler = new Handler();
        Runnable restartSpeech = new Runnable() {
            @Override
            public void run() {
                // Each restart gets a fresh copy of the caller's intent.
                speechRecognizer.startListening(new Intent(speechRecognizerIntent));
            }
        };
        String[] customResult = {"freeze", "live", "capture image", "capture video"};

        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                // If speech does not begin within 1000 ms of becoming ready, listening restarts.
                handler.postDelayed(restartSpeech, 1000);
            }

            @Override
            public void onBeginningOfSpeech() {
                // Cancels the pending restart once the user starts speaking.
                handler.removeCallbacks(restartSpeech);
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                switch (error) {
                    // Busy does not restart, since a session is already running. No match restarts
                    // at once; other errors end listening until something else starts it.
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        speechRecognizer.startListening(new Intent(speechRecognizerIntent));
                        break;
                    default:
                        break;
                }
            }

            public String getErrorText(int errorCode) {
                return switch (errorCode) {
                    case SpeechRecognizer.ERROR_AUDIO -> "Audio recording error";
                    case SpeechRecognizer.ERROR_CLIENT -> "Client side error";
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions";
                    case SpeechRecognizer.ERROR_NETWORK -> "Network error";
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout";
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy";
                    case SpeechRecognizer.ERROR_SERVER -> "error from server";
                    default -> "Didn't understand, please try again.";
                };
            }

            @Override
            public void onResults(Bundle results) {
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    // Only the top hypothesis is used. Lowercasing with Locale.ENGLISH keeps
                    // matching independent of the device locale.
                    String result = matches.get(0).toLowerCase(Locale.ENGLISH);
                    String closestMatch = "unknown";
                    int minDistance = Integer.MAX_VALUE;

                    // Strict < means a tie goes to the command listed first in customResult. Since
                    // customResult is non-empty, closestMatch always ends up as one of its
                    // entries.
                    for (String command : customResult) {
                        int distance = levenshteinDistance(result, command);
                        if (distance < minDistance) {
                            minDistance = distance;
                            closestMatch = command;
                        }
                    }

                    switch (Objects.requireNonNull(closestMatch)) {
                        case "capture image":
                            // Capturing while live takes a screenshot; while frozen it saves the
                            // image.
                            if (DeviceConnActivity.uniqueProbe.isLive()) {
                                imgScreenShot.performClick();
                            } else {
                                txvSaveImage.performClick();
                            }
                            break;
                        case "live":
                            // Live and freeze both press the scan toggle, so each checks the
                            // current state first to avoid flipping it the wrong way.
                            if (!DeviceConnActivity.uniqueProbe.isLive()) {
                                mToggleScan.performClick();
                            }
                            break;
                        case "freeze":
                            if (DeviceConnActivity.uniqueProbe.isLive()) {
                                mToggleScan.performClick();
                            }
                            break;
                        case "capture video":
                            // Live, it records the screen; frozen, it makes a video of the cine
                            // loop, as "capture image" screenshots or saves.
                            if (DeviceConnActivity.uniqueProbe.isLive()) {
                                imgScreenRecord.performClick();
                            } else {
                                txvVideo.performClick();
                            }
                            break;
                    }
                }
                // Listening restarts after every result, including null or empty ones.
                speechRecognizer.startListening(new Intent(speechRecognizerIntent));
            }


            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        return speechRecognizer;
    }


    /**
     * Runs the native AI model for a mission and draws its measurements. With thread false, no
     * model runs: mission is read as a target view name and CineBitmapBuffer is shown as is.
     */
    private void aiInference(boolean thread, String mission, Bitmap CineBitmapBuffer) {
        if (thread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Bladder missions size the output from the captured bladder image.
                    // Single-screen modes other than EF/IVC use the loop seek bar's cine frame.
                    // Dual-screen, EF* and IVC* use the right dual-screen bar. contains() matches
                    // EFD/EFS and IVCD/IVCS here too.
                    if (mission.contains("Bladder")) {
                        ai_width = captureBladderImage2.getWidth();
                    } else if ((!dualStatus && (!mission.contains("EF") && !mission.contains("IVC")))) {
                        ai_width = Probe.LelGetCineWidth(seekBarLoops.getProgress());
                    } else {
                        ai_width = Probe.LelGetCineWidth(seekBarDualScreenR.getProgress());
                    }
                    // Both output buffers are ai_width x 512 and take the input's config.
                    // outputBitmap2 is only displayed for EF and IVC.
                    Bitmap outputBitmap = Bitmap.createBitmap(ai_width, 512, CineBitmapBuffer.getConfig());
                    Bitmap outputBitmap2 = Bitmap.createBitmap(ai_width, 512, CineBitmapBuffer.getConfig());
                    // Stays empty if the mission matches none of the branches below.
                    String modelPath = "";
                    String[] coordinatesObject = new String[2];
                    // Reset on every run. Only MSK keeps pixel units; every other mission with a
                    // model path reports in mm.
                    unitMM = false;

                    if (mission.equals("MSK")) modelPath = modelPath_MSK;
                    else if (mission.equals("IMT") || mission.contains("Bladder") || mission.contains("EF")) {
                        modelPath = modelPath_BCI;
                        unitMM = true;
                    } else if (mission.contains("IVC")) {
                        modelPath = modelPath_IVC;
                        unitMM = true;
                    }

                    long startTime = System.currentTimeMillis();
                    // Blocking native call, so it runs off the UI thread. The code below reads at
                    // least ten ints: eight line endpoints, then the diastole and systole cine
                    // indices. coordinatesObject[0] and [1] are filled with "x,x,...;y,y,..."
                    // contour strings.
                    final int[] results = LelJNI.aiInference(mission, modelPath, CineBitmapBuffer, outputBitmap, outputBitmap2, coordinatesObject);
                    long endTime = System.currentTimeMillis();
                    long elapsedTime = endTime - startTime;
                    Log.d("aiInference", "Time in AI: " + elapsedTime + " ms    " + mission);
                    Log.d("aiInference", Arrays.toString(results));

                    // View updates and toasts must run on the UI thread. Every exit path below
                    // hides the progress dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean abnormal_return = false;
                            // Any value beyond +/-1000 is treated as a failed inference. Nothing
                            // is drawn and the displayed image is left unchanged.
                            for (int i : results) {
                                if (i > 1000 || i < -1000) {
                                    abnormal_return = true;
                                }
                            }
                            if (abnormal_return) {
                                showToast("AI: abnormal return");

                                setProgressDlgVisibility(false);
                                return;
                            }

                            // Red is the first line (a to b) and blue the second. -1 in any
                            // coordinate means that line was not found.
                            int red_ax = results[0], red_ay = results[1], red_bx = results[2], red_by = results[3],
                                    blue_ax = results[4], blue_ay = results[5], blue_bx = results[6], blue_by = results[7],
                                    diastoleCineIdx = results[8], systoleCineIdx = results[9];
                            // True if any of the eight coordinates is -1. EF, BladderL and IVC use
                            // this check. The single-view missions below only check the red line.
                            boolean error = !(red_ax != -1 && red_ay != -1 && red_bx != -1 && red_by != -1 && blue_ax != -1 && blue_ay != -1 && blue_bx != -1 && blue_by != -1);
                            int measureIndex = 0;

                            // Left
                            if (error && mission.equals("EF")) {
                                showToast(getString(R.string.ai_measure_not_detected));
                                setProgressDlgVisibility(false);
                                return;
                            } else if (mission.equals("EF")) {
                                // Freezes both panes before the contours are imported into them.
                                DualFreezeUIStatus(true, AppConstant.ESLength);

                                // Expects exactly one ';' separating x and y lists. With any other
                                // shape both lists stay "", and parsing "" as a float throws.
                                String[] coordinates = coordinatesObject[0].split(";");
                                String x = "", y = "";

                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];
                                }

                                // Each list must hold at least one value, because get(0) below is
                                // taken as the polygon's start point.
                                String[] getX = x.split(",");
                                ArrayList<Float> xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                String[] getY = y.split(",");
                                ArrayList<Float> yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                PointF leftStart = new PointF(), leftEnd = new PointF();
                                // Diastole goes to the left view (usBladderImage1) with ids 28/29
                                // and color 0. startImportCardiacPolygon fills leftStart/leftEnd,
                                // which then become the endpoints of the linked measure line.
                                usBladderImage1.startImportCardiacPolygon(AppConstant.EDArea, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true, leftStart, leftEnd);
                                usBladderImage1.startImportCardiacMeasure(AppConstant.EDLength, measureIndex, (int) leftStart.x, (int) leftStart.y,
                                        (int) leftEnd.x, (int) leftEnd.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);
                                Log.d("LesonoDEBUG", "seekBarDualScreen: diastoleCineIdx" + diastoleCineIdx);
                                // Moves the left cine slider to the frame the model picked as
                                // diastole.
                                seekBarDualScreenL.setProgress(diastoleCineIdx);
                                Log.d("LesonoDEBUG", "EF diastoleX: " + x + ", diastoleY: " + y);

                                // Right
                                measureIndex = 0;

                                coordinates = coordinatesObject[1].split(";");
                                x = ""; y = "";

                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];

                                }

                                getX = x.split(",");
                                xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                getY = y.split(",");
                                yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                PointF rightStart = new PointF(), rightEnd = new PointF();
                                // Systole goes to the right view (mImageView) with ids 30/31 and
                                // color 1, because measureIndex + 1 = 1.
                                mImageView.startImportCardiacPolygon(AppConstant.ESArea, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true, rightStart, rightEnd);
                                mImageView.startImportCardiacMeasure(AppConstant.ESLength, measureIndex, (int) rightStart.x, (int) rightStart.y,
                                        (int) rightEnd.x, (int) rightEnd.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true);
                                Log.d("LesonoDEBUG", "seekBarDualScreen: systoleCineIdx" + systoleCineIdx);
                                // Moves the right cine slider to the frame picked as systole.
                                seekBarDualScreenR.setProgress(systoleCineIdx);
                                Log.d("LesonoDEBUG", "EF systoleX: " + x + ", systoleY: " + y);
                            }
                            // EFD EFS
                            else if (mission.equals("EFD")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    // The table is refreshed before the toast even when diastole
                                    // is missing.
                                    applyAI_EFD_EFS_CardiacTable();
                                    showToast(getString(R.string.ai_measure_not_detected_diastole));

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    // Both flags are set only when a contour is found.
                                    autoCardiacTableOn=true;
                                    displayAIEFTable=true;
                                    // EFD reads contour [0] (diastole, left view). EFS below reads
                                    // contour [1] (systole, right view), the same split as EF.
                                    String[] coordinates = coordinatesObject[0].split(";");
                                    String x = "", y = "";

                                    if (coordinates.length == 2) {
                                        x = coordinates[0];
                                        y = coordinates[1];
                                    }

                                    String[] getX = x.split(",");
                                    ArrayList<Float> xArray = new ArrayList<>();

                                    for (String xp : getX) {
                                        xArray.add(Float.parseFloat(xp));
                                    }

                                    String[] getY = y.split(",");
                                    ArrayList<Float> yArray = new ArrayList<>();

                                    for (String yp : getY) {
                                        yArray.add(Float.parseFloat(yp));
                                    }
                                    PointF start = new PointF(), end = new PointF();
                                    usBladderImage1.startImportCardiacPolygon(AppConstant.EDArea, measureIndex, xArray, yArray, xArray.get(0),
                                            yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true, start, end);
                                    usBladderImage1.startImportCardiacMeasure(AppConstant.EDLength, measureIndex, (int) start.x, (int) start.y,
                                            (int) end.x, (int) end.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);
                                }
                            } else if (mission.equals("EFS")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    applyAI_EFD_EFS_CardiacTable();
                                    showToast(getString(R.string.ai_measure_not_detected_systole));

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    autoCardiacTableOn=true;
                                    displayAIEFTable=true;
                                    measureIndex = 0;
                                    String[] coordinates = coordinatesObject[1].split(";");
                                    String x = "", y = "";

                                    if (coordinates.length == 2) {
                                        x = coordinates[0];
                                        y = coordinates[1];
                                    }

                                    String[] getX = x.split(",");
                                    ArrayList<Float> xArray = new ArrayList<>();

                                    for (String xp : getX) {
                                        xArray.add(Float.parseFloat(xp));
                                    }

                                    String[] getY = y.split(",");
                                    ArrayList<Float> yArray = new ArrayList<>();

                                    for (String yp : getY) {
                                        yArray.add(Float.parseFloat(yp));
                                    }

                                    PointF start = new PointF(), end = new PointF();
                                    mImageView.startImportCardiacPolygon(AppConstant.ESArea, measureIndex, xArray, yArray, xArray.get(0),
                                            yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true, start, end);
                                    mImageView.startImportCardiacMeasure(AppConstant.ESLength, measureIndex, (int) start.x, (int) start.y,
                                            (int) end.x, (int) end.y, -1, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true, true);
                                }
                            } else if (mission.equals("BladderT")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    // No toast here. The flag is reported later by BladderL, so
                                    // BladderT has to run first for that message to be right.
                                    bladderTNotDetected = true;
                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    measureIndex = 0;
                                    usBladderImage1.setVolumeLeftIndex(measureIndex);
                                    usBladderImage1.startImportVolumeLeft(measureIndex, red_ax, red_ay, red_bx, red_by, null, MeasureColorManager.getInstance().getColorInt(measureIndex), true);
                                }
                            } else if (mission.equals("BladderL")) {
                                // With the flag set, the toast names neither plane. Otherwise it
                                // names only the L plane.
                                if (error) {
                                    if (bladderTNotDetected) {
                                        showToast(getString(R.string.ai_measure_not_detected));
                                    } else {
                                        showToast(getString(R.string.ai_measure_not_detected_bladder_l));
                                    }

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    measureIndex = 0;
                                    // Both lines go to the right view as volume indices 0 and 1,
                                    // using colors 1 and 2.
                                    mImageView.setVolumeRightIndex(measureIndex);
                                    mImageView.startImportVolumeRight(measureIndex, red_ax, red_ay, red_bx, red_by, null, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true);
                                    measureIndex = 1;
                                    mImageView.setVolumeRightIndex(measureIndex);
                                    mImageView.startImportVolumeRight(measureIndex, blue_ax, blue_ay, blue_bx, blue_by, null, MeasureColorManager.getInstance().getColorInt(measureIndex + 1), true);

                                    // Both planes must succeed before bladder volume is enabled on
                                    // the two views.
                                    if (bladderTNotDetected) {
                                        showToast(getString(R.string.ai_measure_not_detected_bladder_t));
                                    } else {
                                        usBladderImage1.setUsImgType("BLADDER");
                                        canShowBladder = true;
                                        mImageView.toggleBladderVolume(true);
                                        usBladderImage1.toggleBladderVolume(true);
                                    }
                                }
                            } else if (mission.equals("IMT")) {
                                // Read while measureIndex is still 0, so the distance line uses
                                // color 1. Both boundary polylines below use color 0.
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex + 1);
                                measureIndex = 0;

                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    showToast(getString(R.string.ai_measure_not_detected));

                                    setProgressDlgVisibility(false);
                                    return;
                                } else {
                                    mImageView.setMeasureIndex(measureIndex);
                                    mImageView.startImportMeasure(measureIndex, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.distance));
                                }

                                String[] coordinates = coordinatesObject[0].split(";");
                                String x = "", y = "";
                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];
                                }

                                String[] getX = x.split(",");
                                ArrayList<Float> xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                String[] getY = y.split(",");
                                ArrayList<Float> yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                // Both boundary contours, ids 48 and 49, go to the right view.
                                // Unlike EF, neither goes to the left pane.
                                mImageView.startImportIMTLinePolygon(48, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);

                                // Right
                                coordinates = coordinatesObject[1].split(";");
                                x = ""; y = "";

                                if (coordinates.length == 2) {
                                    x = coordinates[0];
                                    y = coordinates[1];
                                }

                                getX = x.split(",");
                                xArray = new ArrayList<>();

                                for (String xp : getX) {
                                    xArray.add(Float.parseFloat(xp));
                                }

                                getY = y.split(",");
                                yArray = new ArrayList<>();

                                for (String yp : getY) {
                                    yArray.add(Float.parseFloat(yp));
                                }

                                mImageView.startImportIMTLinePolygon(49, measureIndex, xArray, yArray, xArray.get(0),
                                        yArray.get(0), xArray.get(0), yArray.get(0), 0, MeasureColorManager.getInstance().getColorInt(measureIndex), true, true);
                            } else if (mission.equals("MSK")) {
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex);
                                if (EXE_AI_MSK_R) {
                                    // The meaning is inverted here: error is true when at least
                                    // one coordinate was found. MSK counts as not detected only
                                    // when all eight are -1.
                                    error = !(red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1 && blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1);

                                    if (!error) {
                                        showToast(getString(R.string.ai_measure_not_detected));
                                        setProgressDlgVisibility(false);
                                        return;
                                    } else {
                                        // Partial results are drawn. If only the red (fat) line is
                                        // missing, the blue (muscle) line goes in slot 0, and the
                                        // reverse. If both are found, fat goes in slot 0 and
                                        // muscle in slot 1.
                                        error = red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1;

                                        if (error) {
                                            showToast(getString(R.string.ai_measure_not_detected_fat));
                                            mImageView.setMeasureIndex(0);
                                            mImageView.startImportMeasure(0, blue_ax, blue_ay, blue_bx, blue_by, -1, color, true, unitMM, getString(R.string.ai_measure_muscle));
                                        } else {
                                            error = blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1;

                                            if (error) {
                                                showToast(getString(R.string.ai_measure_not_detected_muscle));
                                                mImageView.setMeasureIndex(0);
                                                mImageView.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                            } else {
                                                mImageView.setMeasureIndex(0);
                                                mImageView.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                                mImageView.setMeasureIndex(1);
                                                mImageView.startImportMeasure(1, blue_ax, blue_ay, blue_bx, blue_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM, getString(R.string.ai_measure_muscle));
                                            }
                                        }
                                    }
                                }

                                // The left pane reads the same results as the right. With both
                                // flags set, both panes get identical lines.
                                if (EXE_AI_MSK_L) {
                                    error = !(red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1 && blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1);
                                    // This early return skips the code below that clears the
                                    // EXE_AI_MSK_* flags.
                                    if (!error) {
                                        showToast(getString(R.string.ai_measure_not_detected));
                                        setProgressDlgVisibility(false);
                                        return;
                                    } else {
                                        error = red_ax == -1 && red_ay == -1 && red_bx == -1 && red_by == -1;
                                        if (error) {
                                            showToast(getString(R.string.ai_measure_not_detected_fat));
                                            usBladderImage1.setMeasureIndex(0);
                                            usBladderImage1.startImportMeasure(0, blue_ax, blue_ay, blue_bx, blue_by, -1, color, true, unitMM, getString(R.string.ai_measure_muscle));
                                        } else {
                                            error = blue_ax == -1 && blue_ay == -1 && blue_bx == -1 && blue_by == -1;
                                            if (error) {
                                                showToast(getString(R.string.ai_measure_not_detected_muscle));
                                                usBladderImage1.setMeasureIndex(0);
                                                usBladderImage1.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                            } else {
                                                usBladderImage1.setMeasureIndex(0);
                                                usBladderImage1.startImportMeasure(0, red_ax, red_ay, red_bx, red_by, -1, color, true, unitMM, getString(R.string.ai_measure_fat));
                                                usBladderImage1.setMeasureIndex(1);
                                                usBladderImage1.startImportMeasure(1, blue_ax, blue_ay, blue_bx, blue_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM, getString(R.string.ai_measure_muscle));
                                            }
                                        }
                                    }
                                }
                            }

                            else if (mission.equals("IVC")) {
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex);

                                // A failed IVC run clears both diameters so no stale value is
                                // shown.
                                if (error) {
                                    showToast(getString(R.string.ai_measure_not_detected));

                                    setProgressDlgVisibility(false);
                                    IVCEntity.Dmax = -1;
                                    IVCEntity.Dmin = -1;

                                    usBladderImage1.stopIVC();
                                    return;
                                } else {

                                    usBladderImage1.setMeasureIndex(0);
                                    // Expiration (red, id 53) goes to the left view. Inspiration
                                    // (blue, id 54, color 1) goes to the right view. Each slider
                                    // jumps to its cine frame.
                                    usBladderImage1.startImportIVCMeasure(53, 0, red_ax,
                                            red_ay, red_bx, red_by, -1, color, true, unitMM);

                                    seekBarDualScreenL.setProgress(diastoleCineIdx);

                                    mImageView.setMeasureIndex(0);
                                    mImageView.startImportIVCMeasure(54, 0, blue_ax,
                                            blue_ay, blue_bx, blue_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM);

                                    seekBarDualScreenR.setProgress(systoleCineIdx);
                                }
                            } else if (mission.equals("IVCD")) {
                                int color = MeasureColorManager.getInstance().getColorInt(measureIndex);

                                // IVCD only clears Dmax and IVCS only clears Dmin.
                                // setDisplayIVCValue then refreshes with the other phase's value
                                // kept.
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    showToast(getString(R.string.ai_measure_not_detected_expiration));

                                    setProgressDlgVisibility(false);
                                    IVCEntity.Dmax = -1;

                                    usBladderImage1.setDisplayIVCValue();
                                    return;
                                } else {

                                    usBladderImage1.setMeasureIndex(0);
                                    usBladderImage1.startImportIVCMeasure(53, 0, red_ax,
                                            red_ay, red_bx, red_by, -1, color, true, unitMM);

                                }
                            } else if (mission.equals("IVCS")) {
                                if (red_ax == -1 || red_ay == -1 || red_bx == -1 || red_by == -1) {
                                    showToast(getString(R.string.ai_measure_not_detected_inspiration));
                                    setProgressDlgVisibility(false);
                                    IVCEntity.Dmin = -1;
                                    usBladderImage1.setDisplayIVCValue();
                                    return;
                                } else {

                                    mImageView.setMeasureIndex(0);
                                    mImageView.startImportIVCMeasure(54, 0, red_ax,
                                            red_ay, red_bx, red_by, -1, MeasureColorManager.getInstance().getColorInt(1), true, unitMM);
                                }
                            }
                            // The scaling keeps the same size, ai_width x 512. The result is
                            // forced to ARGB_8888 so the views get a mutable 32-bit image.
                            Bitmap bitmap = Bitmap.createScaledBitmap(outputBitmap, ai_width, 512, false);

                            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }

                            // Routing follows the import views above. EF/IVC update both panes.
                            // BladderT/EFD/IVCD update only the left pane. IMT, BladderL, EFS and
                            // IVCS fall through to the right pane.
                            if (mission.equals("EF") || mission.equals("IVC")) {
                                Bitmap bitmap2 = Bitmap.createScaledBitmap(outputBitmap2, ai_width, 512, false);

                                if (bitmap2.getConfig() != Bitmap.Config.ARGB_8888) {
                                    bitmap2 = bitmap2.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                usBladderImage1.setImageBitmap(bitmap);
                                mImageView.setImageBitmap(bitmap2);
                            } else if (mission.equals("BladderT") || mission.equals("EFD") || mission.equals("IVCD")) {
                                usBladderImage1.setImageBitmap(bitmap);
                            } else {
                                // Each MSK flag is cleared once its pane is updated, so the next
                                // MSK run needs fresh flags.
                                if (mission.equals("MSK")) {
                                    if (EXE_AI_MSK_R) {
                                        mImageView.setImageBitmap(bitmap);
                                        EXE_AI_MSK_R = false;
                                    }

                                    if (EXE_AI_MSK_L) {
                                        usBladderImage1.setImageBitmap(bitmap);
                                        EXE_AI_MSK_L = false;
                                    }

                                } else {
                                    mImageView.setImageBitmap(bitmap);
                                }
                            }

                            setProgressDlgVisibility(false);
                        }
                    });
                }
            }).start();
        } else {
            // Only the exact name "usBladderImage1" targets the left view. Any other string shows
            // the frame on the right view.
            if ("usBladderImage1".equals(mission)) usBladderImage1.setImageBitmap(CineBitmapBuffer);
            else mImageView.setImageBitmap(CineBitmapBuffer);

            // Clears any pending MSK pane selection when a raw frame is shown.
            EXE_AI_MSK_R = EXE_AI_MSK_L = false;
        }
    }


    private void saveImage(boolean bFullScreen) {

        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String image_date1 = format1.format(currentTime);

        // The file timestamp only has one-second resolution, so a second save within the same
        // second returns here and never overwrites the first file. saveImageFileTime must be
        // non-null before the first call, because equals is called on it.
        if (saveImageFileTime.equals(image_date1)) {
            return;
        }
        saveImageFileTime = image_date1;

        setMidLateFetalAge();
        setEarlyFetalAge();
        setCanineFetalAge();
        setFelineFetalAge();
        setLivestockFetalAge();

        // Runs the video cancel handler whenever the video-making frame exists, before any sizes
        // are read.
        if (mFrmVideoMaking != null) mBtnVideoCancel.performClick();

        saveImage_areaW = capturedArea1.getWidth();
        saveImage_areaH = capturedArea1.getHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape: the left offset is the menu width unless saving full screen, and the
            // right offset is the info panel width. Portrait uses no offsets.
            saveImage_offset = bFullScreen ? 0 : lytMenu.getWidth();
            saveImage_rightoffset = relativeInfo.getWidth();

        } else {
            saveImage_offset = 0;
            saveImage_rightoffset = 0;
        }
        // With the second bladder image visible the screen holds two images side by side. Each
        // view draws at double width scale and takes half of the combined side offsets. Example:
        // offsets 200 and 100 give 150 per view.
        if (frmBladderImage1.getVisibility() == View.VISIBLE) {
            mImageView.canvasWidthScale = 2;
            mImageView.menuWidth = (saveImage_offset + saveImage_rightoffset) / 2;
        } else {
            mImageView.canvasWidthScale = 1;
            mImageView.menuWidth = saveImage_offset + saveImage_rightoffset;
        }

        // The bladder view always uses half scale during capture, whether or not its frame is
        // visible.
        usBladderImage1.canvasWidthScale = 2;
        usBladderImage1.menuWidth = (saveImage_offset + saveImage_rightoffset) / 2;
        PatientInfo mData = new PatientInfo(getApplicationContext());
        long id = CurrentPatientInfo.getPatientId();
        PatientModel pm = PatientInfo.getPatientInfo(id);
        Bitmap cap;
        // The source bitmap is chosen now, at save time, and is used later inside the completion
        // callback.
        if (mImageView.scanOn) {

            cap = CurrBitmapBuffer;
        } else {
            cap = CineBitmapBuffer;
        }

        // The crop starts after the left offset and runs to the right edge of the area, so the
        // right panel is not cut off here. Example: width 2000 with a 200 menu gives an 1800-wide
        // crop.
        Utils.saveImageWithInfo(this, pm, capturedArea1, this, saveImage_offset, 0,
                saveImage_areaW - saveImage_offset, saveImage_areaH, saveImageFileTime, savedImagePath -> {
                        Log.d("LesonoDEBUG", "儲存完成路徑: " + savedImagePath);

                        // Each Utils.saveX call writes a value that the following getNewX call
                        // reads back from PrefrenceData. Every save must therefore stay before its
                        // matching read. The path here comes from PrefrenceData, not from
                        // savedImagePath.
                        String tempPath = PrefrenceData.getInstance().getNewImage();

                        pm.addImage(tempPath);
                        shareFilePath = tempPath;
                        shareMRN = pm.get_MRN(false);
                        shareName = pm.get_firstName(false) + "," + pm.get_middleName(false) + "," + pm.get_lastName(false);
                        shareGender = pm.get_sex();
                        shareBirthday = pm.get_birthday(false);

                        // Scale and menu width were only set up for the capture, so they go back
                        // to their defaults once it is done.
                        mImageView.menuWidth = 0;
                        usBladderImage1.menuWidth = 0;
                        mImageView.canvasWidthScale = 1;
                        usBladderImage1.canvasWidthScale = 1;

                        Utils.saveImageTimeDate(System.currentTimeMillis());

                        String newTime = PrefrenceData.getInstance().getNewTime();
                        String newDate = PrefrenceData.getInstance().getNewDate();

                        pm.addImageTime(newTime);
                        pm.addImageDate(newDate);


                        // In split-screen or BB mode all seven report fields are stored as "N".
                        if (Probe.mUIFeature.isSplitScreen() || isBBmode()) {

                            Utils.saveReportData("N", "N", "N", "N", "N", "N", "N");
                        } else {

                            Utils.saveReportData(mImageView.getReportMeasure(), mImageView.getReportEllipse(),
                                    mImageView.getReportPolygon(), usBladderImage1.getReportVolumeLeft(),
                                    mImageView.getReportVolumeRight(), usBladderImage1.getReportBladderVol(),
                                    imgMMode.getReportMVerticalMeasure());
                        }
                        String newMeasureData = PrefrenceData.getInstance().getNewMeasureData();
                        String newEllipseData = PrefrenceData.getInstance().getNewEllipseData();
                        String newPolygonData = PrefrenceData.getInstance().getNewPolygonData();
                        String newBladderLeftData = PrefrenceData.getInstance().getNewBladderLeftData();
                        String newBladderRightData = PrefrenceData.getInstance().getNewBladderRightData();
                        String newBladderVolumeData = PrefrenceData.getInstance().getNewBladderVolumeData();
                        String newMVerticalMeasureData = PrefrenceData.getInstance().getNewMVerticalMeasureData();

                        pm.addMeasureData(newMeasureData);
                        pm.addEllipseData(newEllipseData);
                        pm.addPolygonData(newPolygonData);
                        pm.addBladderLeftData(newBladderLeftData);
                        pm.addBladderRightData(newBladderRightData);
                        pm.addBladderVolumeData(newBladderVolumeData);
                        pm.addMVerticalMeasureData(newMVerticalMeasureData);

                        int h = saveImage_areaH;
                        int w = saveImage_areaW;

                        // M and PW modes split the screen vertically, so only half of the height is the image
                        if (Probe.getMode() == Probe.EnumMode.MODE_M || Probe.getMode() == Probe.EnumMode.MODE_PW) {
                            h = h / 2;
                            // This overwrites the field with the halved height. The next save
                            // reads it from capturedArea1 again before using it.
                            saveImage_areaH = h;
                        }

                        // Pixel-spacing width leaves out both side offsets and is halved when the
                        // second image is shown. Example: areaW 2000, offsets 200 and 300 gives
                        // 1500; in dual view that becomes 750. The compound assignment truncates
                        // the float result back to int.
                        w = w - saveImage_offset - saveImage_rightoffset;
                        if (frmBladderImage1.getVisibility() == View.VISIBLE) {
                            w *= 0.5f;
                        }


                        Utils.savePixelSpacing(DeviceConnActivity.uniqueProbe.LelGetDicomPixelSpacing(Probe.getDepth(), Probe.getImageWidthPx(), Probe.getImageHeightPx(), w, h));

                        String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();

                        pm.addPixelSpacing(newPixelSpacing);

                        // Columns match the crop width passed to saveImageWithInfo (areaW minus
                        // the left offset), not the w used for pixel spacing. Rows use h, which is
                        // already halved in M and PW modes.
                        Utils.saveRowAndColumn(h+"",saveImage_areaW - saveImage_offset+"");

                        String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
                        String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();

                        pm.addRowsNum(newRowsNum);
                        pm.addColumnsNum(newColumnsNum);

                        // In USB mode this is the probe unique ID. Otherwise quotes are stripped
                        // and the name is split on '-'. If retrySSID has fewer than three parts,
                        // the second part of the connected SSID is used, so that name needs at
                        // least one '-' or indexing throws.
                        String mSSid = DeviceConnActivity.usbMode ?
                                DeviceConnActivity.uniqueProbe.LelGetProbeUniqueID() :
                                Probe.retrySSID.replaceAll("\"", "").split("-").length < 3 ?
                                        WifiControl.getConnectedSSID().replaceAll("\"", "").split("-")[1] :
                                        Probe.retrySSID.replaceAll("\"", "").split("-")[2];

                        // The probe type is written as lowercase hex followed by a dot. Example:
                        // type 26 with ID abc is saved as "1a.abc".
                        String mProbeInfo = String.format("%x", Probe.getRealProbeType()) + ".";

                        Utils.saveSSID(mProbeInfo + mSSid);

                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                        // Stores milliseconds per frame with two decimals and a '.' separator in
                        // every locale. PW, C and PD use the C-mode rate, and all other modes use
                        // the B-mode rate. Example: 25 fps gives 40.00. A zero rate gives an
                        // infinite float, not an exception.
                        Utils.saveFrameTime(df.format(1.0f / (Probe.getMode() == Probe.EnumMode.MODE_PW ||
                                Probe.getMode() == Probe.EnumMode.MODE_C ||
                                Probe.getMode() == Probe.EnumMode.MODE_PD ?
                                Probe.getFrameRateCmode() : Probe.getFrameRateBmode()) * 1000.0f));

                        String newSSID = PrefrenceData.getInstance().getNewSSID();
                        String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();

                        pm.addSSID(newSSID);
                        pm.addFrameTime(newFrameTime);

                        // Series number by mode is B=1, M=2, C=3, PW=4, PD=5. Any other mode stays
                        // 0.
                        int idx = 0;
                        switch (Probe.getMode()) {
                            case MODE_B:
                                idx = 1;
                                break;
                            case MODE_M:
                                idx = 2;
                                break;
                            case MODE_C:
                                idx = 3;
                                break;
                            case MODE_PW:
                                idx = 4;
                                break;
                            case MODE_PD:
                                idx = 5;
                                break;
                        }

                        Utils.saveSeries(idx + "");

                        String newSeries = PrefrenceData.getInstance().getNewSeries();

                        pm.addSeries(newSeries);

                        Utils.savePWInfo(Probe.getMode(), tempPath, getPWInfo());

                        String newPWInfo = PrefrenceData.getInstance().getNewPWInfo();

                        pm.addPWInfo(newPWInfo);


                        // The same condition marks both the re-edit image and the re-edit info as
                        // non-editable, so the two checks must stay identical.
                        if (imgMeasureInfoPortrait.getVisibility() == View.VISIBLE ||
                                frmBladderImage1.getVisibility() == View.VISIBLE ||
                                mImageView.isNonReEditPresetMeasure() || AI_status) {
                            Utils.saveReviewReEditImage(Probe.getMode(), tempPath, cap, true);
                        } else {
                            Utils.saveReviewReEditImage(Probe.getMode(), tempPath, cap, false);
                        }

                        String newReviewReEditImage = PrefrenceData.getInstance().getNewReviewReEditImage();
                        pm.addReviewReEditImage(newReviewReEditImage);

                        if (imgMeasureInfoPortrait.getVisibility() == View.VISIBLE ||
                                frmBladderImage1.getVisibility() == View.VISIBLE ||
                                mImageView.isNonReEditPresetMeasure() || AI_status) {
                            Utils.saveReviewReEditInfo(Probe.getMode(), tempPath, getDualParametersJsonArrayList(), true);
                        } else {
                            Utils.saveReviewReEditInfo(Probe.getMode(), tempPath, getDualParametersJsonArrayList(), false);
                        }

                        String newReviewReEditInfo = PrefrenceData.getInstance().getNewReviewReEditInfo();
                        pm.addReviewReEditInfo(newReviewReEditInfo);


                        // All of pm's additions have to come before this update, or they are not
                        // persisted.
                        PatientInfo.updatePatientInfo(id, pm);

                        // When custom processing is on, a single-image PatientModel is built from
                        // pm plus the values just stored, then exported and uploaded.
                        boolean bCustomPatient = prefs.getBoolean("SETTINGS_CUSTOM_PATIENT_INFO_PROCESSING", false);
                        if (bCustomPatient) {
                            PatientModel editPM = new PatientModel();

                            CommonUtils.loadSelectedImagePatientInfoPM(pm, editPM);
                            editPM.set_imagePath(tempPath);
                            // Like a saved record, the lists begin with the exam's own entry.
                            editPM.set_date(pm.get_date().split(",")[0] + "," + newDate);
                            editPM.set_time(pm.get_time().split(",")[0] + "," + newTime);

                            editPM.set_measureData(newMeasureData);
                            editPM.set_ellipseData(newEllipseData);
                            editPM.set_polygonData(newPolygonData);
                            editPM.set_bladderLeftData(newBladderLeftData);
                            editPM.set_bladderRightData(newBladderRightData);
                            editPM.set_bladderVolumeData(newBladderVolumeData);
                            editPM.set_MVerticalMeasureData(newMVerticalMeasureData);


                            editPM.set_pixelSpacing(newPixelSpacing);
                            editPM.set_rowsNum(newRowsNum);
                            editPM.set_columnsNum(newColumnsNum);


                            editPM.set_ssid(newSSID);
                            editPM.set_frameTime(newFrameTime);
                            editPM.set_series(newSeries);


                            editPM.set_pwInfoPath(newPWInfo);


                            editPM.set_reviewReEditImagePath(newReviewReEditImage);

                            editPM.set_reviewReEditInfoPath(newReviewReEditInfo);
                            // Exam time is the first entry of pm's comma-separated time list.
                            ArrayList<String> alTime = new ArrayList<>(Arrays.asList(pm.get_time().split(",")));
                            CommonUtils.initCallback(null);
                            CommonUtils.examTime = alTime.get(0);
                            CommonUtils.saveImage = true;


                            CommonUtils.exportUserFiles(MainActivity2.this, DeviceConnActivity.uniqueProbe, editPM, 3, false, false, 0);
                            // This switches requests to mobile data. The upload thread's finally
                            // block switches back, even when the upload fails.
                            NetworkUtils.forceUseMobileDataForRequest(MainActivity2.this);
                            String url = prefs.getString(AppConstant.SETTINGS_CUSTOM_PATIENT_INFO_UPLOAD_URL, "https://records.example/prod-api/lan/palmarUltrasound");

// 在子線程中執行上傳操作
                            new Thread(() -> postToHttpServer(url, tempPath)).start();
                        }
                        // The flag is cleared before sharing, so one request shares exactly once.
                        if (shouldShareFile) {
                            shouldShareFile = false;
                            txvShareFile();
                        }
                });


    }
    /**
     * Runs on a worker thread. Sends a multipart POST with a "remark" field, then one text part
     * per DICOM tag dictionary entry (key as field name, value from the probe), then the image
     * file. The result or error is shown in an alert.
     */
    private void postToHttpServer(String url, String imageFile) {
        HttpURLConnection urlConnection = null;
        try {
            URL uploadUrl = new URL(url);
            urlConnection = (HttpURLConnection) uploadUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // Every delimiter written below must use this same boundary string.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

            // 添加一个非文件字段
            outputStream.writeBytes("--" + "*****" + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"remark\"" + "\r\n");
            outputStream.writeBytes("\r\n");
            outputStream.writeBytes("123");
            outputStream.writeBytes("\r\n");

            Set<Map.Entry<String, String>> set = CommonId.dicomTagDictionary.entrySet();
            for (Map.Entry<String, String> entry : set) {
                String name = entry.getKey();
                String id = entry.getValue();
                String outputValue = DeviceConnActivity.uniqueProbe.LelGetOutputDICOMTagInfo(id);

                outputStream.writeBytes("--" + "*****" + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n");
                outputStream.writeBytes("Content-Type: text/plain; charset=" + "UTF-8" + "\r\n");
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes(outputValue);
                outputStream.writeBytes("\r\n");
            }

            // 上传本地文件
            File file = new File(imageFile);
            FileInputStream fileInputStream = new FileInputStream(file);

            // 文件的表头
            outputStream.writeBytes("--" + "*****" + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + file.getName() + "\"" + "\r\n");
            outputStream.writeBytes("Content-Type: " + HttpURLConnection.guessContentTypeFromName(file.getName()) + "\r\n");
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
            outputStream.writeBytes("\r\n");

            // 写文件内容
            int bytesAvailable = fileInputStream.available();
            int maxBufferSize = 1048576; // 1 MB
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes("\r\n");

            // 文件结尾的分隔符
            outputStream.writeBytes("--" + "*****" + "--" + "\r\n");

            // 清理输入输出流
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            // 获取响应
            final InputStream is;
            // Non-200 replies are read from the error stream, which can be null, hence the check
            // below.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
            } else {
                is = urlConnection.getErrorStream();
            }
            final StringBuilder response = new StringBuilder();
            if (is != null) {
                int ch;
                while ((ch = is.read()) != -1) {
                    response.append((char) ch);
                }
                is.close();
            }

            // The alert touches the UI, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAllert("Server Response: " + response);
                    Log.d("LesonoDEBUG", "Server Response: " + response.toString());
                }
            });

        } catch (final IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAllert("e.getMessage(): " + e.getMessage());
                }
            });
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Runs on success and failure alike, to undo the network switch made before the thread
            // started.
            NetworkUtils.revertToDefaultNetwork(MainActivity2.this); // 恢復默認網絡連接
        }
    }

    /**
     * Activity that receives probe, image-view, gesture and TGC callbacks. These methods fill the
     * obstetric tables from the fetal-age arrays the image view returns.
     */

    /**
     * Returns the PW statistics as comma-separated "name:value" pairs, or an empty string when
     * there are none.
     */
    public String getPWInfo() {
        if (pwMeasureData != null)
            return "HR:" + pwMeasureData.getHR() + ",PSV:" + pwMeasureData.getPSV() + ",EDV:" + pwMeasureData.getEDV() + ",PI:" + pwMeasureData.getPI() + ",RI:" + pwMeasureData.getRI() + ",VTI:" + pwMeasureData.getVTI() + ",TAV:" + pwMeasureData.getTAV() + ",S/B:" + pwMeasureData.getSB() + ",SD:" +
                    pwMeasureData.getSD() + ",ACCL:" + pwMeasureData.getACCL() + ",ACCT_s:" + pwMeasureData.getACCT() + ",VFM:" + pwMeasureData.getF_VFM() + ",VFC:" + pwMeasureData.getF_VFC() + ",VFM_Max:" + pwMeasureData.getF_VFCMax() + ",Diam:" + pwMeasureData.getF_VFD();
        else
            return "";
    }

    /**
     * Refreshes the mid/late OB table with the latest measurement, then the average age and
     * weight. It does nothing unless the mid/late feature is on.
     */
    private void setMidLateFetalAge() {
        if (!Probe.mUIFeature.isOBMidLate())
            return;
        String[] tempFetalAge = mImageView.getFetalAge();
        // Layout of the array: [0] measure index or "---", [1] age text, [2] age in weeks, [3]
        // value in cm, [4] EDD.
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            // This parse runs before the switch, so entry 3 must be numeric whenever entry 0 is
            // not "---", even for an index no case handles.
            double tempValue = Double.parseDouble(tempFetalAge[3]);
            // Each index writes its own slot. 20 → AC (slot 0), 21 → HC (slot 3), 22 → FL (slot
            // 2), 23 → BPD (slot 1). The slots match the letter order A, B, F, H.
            switch (measureIndex) {
                case AppConstant.OB_AC:
                    txvOBACAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBACVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBACEDD.setText(tempFetalAge[4]);
                    // A value outside this range is stored as -1.0 so the letter loop below leaves
                    // it out of the weight estimate, while its age still counts toward the
                    // average.
                    if (tempValue >= 4.6 && tempValue <= 38.1) {
                        OBValueArrayList.set(0, tempValue);
                    } else {
                        OBValueArrayList.set(0, -1.0);
                    }
                    break;
                case AppConstant.OB_HC:
                    txvOBHCAge.setText(tempFetalAge[1]);
                    ageArrayList.set(3, tempFetalAge[2]);
                    txvOBHCVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBHCEDD.setText(tempFetalAge[4]);
                    if (tempValue >= 6.8 && tempValue <= 36.0) {
                        OBValueArrayList.set(3, tempValue);
                    } else {
                        OBValueArrayList.set(3, -1.0);
                    }
                    break;
                case AppConstant.OB_FL:
                    txvOBFLAge.setText(tempFetalAge[1]);
                    ageArrayList.set(2, tempFetalAge[2]);
                    txvOBFLVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBFLEDD.setText(tempFetalAge[4]);
                    if (tempValue >= 0.7 && tempValue <= 8.3) {
                        OBValueArrayList.set(2, tempValue);
                    } else {
                        OBValueArrayList.set(2, -1.0);
                    }
                    break;
                case AppConstant.OB_BPD:
                    txvOBBPDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBBPDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBBPDEDD.setText(tempFetalAge[4]);
                    if (tempValue >= 1.7 && tempValue <= 10.2) {
                        OBValueArrayList.set(1, tempValue);
                    } else {
                        OBValueArrayList.set(1, -1.0);
                    }
                    break;
                default:
                    break;
            }
        }
        // This is set when any of the extra bone or cerebellum measurements is present.
        boolean checkMicroSimple = false;
        String[] tempTCDFetalAge = mImageView.getTCDFetalAge();
        if (!tempTCDFetalAge[0].equals("---")) {
            txvOBTCDAge.setText(tempTCDFetalAge[1]);
            txvOBTCDVal.setText(setTableValueColor(tempTCDFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBTCDEDD.setText(tempTCDFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempTLFetalAge = mImageView.getTLFetalAge();
        if (!tempTLFetalAge[0].equals("---")) {
            txvOBTLAge.setText(tempTLFetalAge[1]);
            txvOBTLVal.setText(setTableValueColor(tempTLFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBTLEDD.setText(tempTLFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempFIBFetalAge = mImageView.getFIBFetalAge();
        if (!tempFIBFetalAge[0].equals("---")) {
            txvOBFIBAge.setText(tempFIBFetalAge[1]);
            txvOBFIBVal.setText(setTableValueColor(tempFIBFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBFIBEDD.setText(tempFIBFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempHLFetalAge = mImageView.getHLFetalAge();
        if (!tempHLFetalAge[0].equals("---")) {
            txvOBHLAge.setText(tempHLFetalAge[1]);
            txvOBHLVal.setText(setTableValueColor(tempHLFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBHLEDD.setText(tempHLFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempRADFetalAge = mImageView.getRADFetalAge();
        if (!tempRADFetalAge[0].equals("---")) {
            txvOBRADAge.setText(tempRADFetalAge[1]);
            txvOBRADVal.setText(setTableValueColor(tempRADFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBRADEDD.setText(tempRADFetalAge[4]);
            checkMicroSimple = true;
        }
        String[] tempULFetalAge = mImageView.getULFetalAge();
        if (!tempULFetalAge[0].equals("---")) {
            txvOBULAge.setText(tempULFetalAge[1]);
            txvOBULVal.setText(setTableValueColor(tempULFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
            txvOBULEDD.setText(tempULFetalAge[4]);
            checkMicroSimple = true;
        }
        // When any of TCD, TL, FIB, HL, RAD or UL has a result, the average age and the weight
        // label are not refreshed.
        if (!checkMicroSimple) {
            // Mean of the measured ages, in weeks
            double avgMSS = 0;
            int avgCount = 0;
            for (int i = 0; i < ageArrayList.size(); i++) {
                if (!ageArrayList.get(i).equals("---")) {
                    avgCount++;
                    avgMSS += Double.parseDouble(ageArrayList.get(i));
                }
            }
            // With no age set, avgCount is 0 and this is NaN; floor and ceil keep NaN and the int
            // casts turn it into 0, so the label reads "0W 0D".
            double avgWeek = avgMSS / avgCount;
            int weeks = (int) Math.floor(avgWeek);
            // Part weeks become whole days, rounded up. For example, 20.5 gives 20W and ceil(3.5)
            // = 4D; 20.9 gives ceil(6.3) = 7, which the next check carries into 21W 0D.
            int days = (int) Math.ceil((avgWeek - Math.floor(avgWeek)) * 7.0);
            if (days == 7) {
                weeks++;
                days = 0;
            }
            txvOBGAAUA.setText(weeks + "W " + days + "D");
            // Letters of the measurements with a valid value: A=AC, B=BPD, F=FL, H=HC
            String checkText = "";
            // The letters follow slot order, so the text is always a subsequence of "ABFH", such
            // as "AFH".
            for (int i = 0; i < OBValueArrayList.size(); i++) {
                if (OBValueArrayList.get(i) >= 0.0) {
                    switch (i) {
                        case 0:
                            checkText += "A";
                            break;
                        case 1:
                            checkText += "B";
                            break;
                        case 2:
                            checkText += "F";
                            break;
                        case 3:
                            checkText += "H";
                            break;
                        default:
                            break;
                    }
                }
            }
            // The label shows "---" when no combination fits the measured letters.
            String weightText = "---";
            for (int i = 0; i < OBValueCombArrayList.length; i++) {
                // A combination with more letters than were measured can never match, so it is
                // skipped.
                if (OBValueCombArrayList[i].length() > checkText.length()) {
                    continue;
                }
                // "ABH" is accepted at the first combination no longer than three letters, whether
                // or not it appears in the list.
                if (checkText.equals(OBValueCombArrayList[i]) || checkText.equals("ABH")) {
                    // Locale.ENGLISH keeps a dot as the decimal separator on every device locale.
                    String strDouble = String.format(Locale.ENGLISH, "%.1f", calculateEFW(checkText, OBValueArrayList));
                    weightText = strDouble + "  g";
                    break;
                }
            }
            txvOBWeight.setText(weightText);
        }
    }

    /**
     * Refreshes the early OB table: CRL writes slot 0 and GS writes slot 1. The average age in
     * weeks is recomputed on every call, even when no new measurement arrived.
     */
    private void setEarlyFetalAge() {
        if (!Probe.mUIFeature.isOBEarly())
            return;
        String[] tempFetalAge = mImageView.getEarlyFetalAge();
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            switch (measureIndex) {
                case AppConstant.OB_CRL:
                    txvOBCRLAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBCRLVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCRLEDD.setText(tempFetalAge[4]);
                    break;
                case AppConstant.OB_GS:
                    txvOBGSAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBGSVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBGSEDD.setText(tempFetalAge[4]);
                    break;
                default:
                    break;
            }
        }
        double avgMSS = 0;
        int avgCount = 0;
        for (int i = 0; i < ageArrayList.size(); i++) {
            if (!ageArrayList.get(i).equals("---")) {
                avgCount++;
                avgMSS += Double.parseDouble(ageArrayList.get(i));
            }
        }
        // Same week/day split as mid/late, so 8.3 weeks shows as 8W 3D, since 0.3 × 7 = 2.1 rounds
        // up to 3.
        double avgWeek = avgMSS / avgCount;
        int weeks = (int) Math.floor(avgWeek);
        int days = (int) Math.ceil((avgWeek - Math.floor(avgWeek)) * 7.0);
        if (days == 7) {
            weeks++;
            days = 0;
        }
        txvOBGAAUA.setText(weeks + "W " + days + "D");
    }

    /**
     * Refreshes the canine table. GS writes slot 1, CRL slot 0, HD slot 2, BD slot 3, and 61
     * writes both HD and BD.
     */
    private void setCanineFetalAge() {
        if (!Probe.mUIFeature.isOBCanine())
            return;
        String[] tempFetalAge = mImageView.getCanineFetalAge();
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            switch (measureIndex) {
                case AppConstant.OB_CANINE_GS:
                    txvOBCanineGSAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBCanineGSVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineGSEDD.setText(tempFetalAge[4]);
                    break;
                case AppConstant.OB_CANINE_CRL:
                    txvOBCanineCRLAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBCanineCRLVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineCRLEDD.setText(tempFetalAge[4]);
                    break;
                case AppConstant.OB_CANINE_HD:
                    txvOBCanineHDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(2, tempFetalAge[2]);
                    txvOBCanineHDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineHDEDD.setText(tempFetalAge[4]);
                    break;
                case AppConstant.OB_CANINE_BD:
                    txvOBCanineBDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(3, tempFetalAge[2]);
                    txvOBCanineBDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineBDEDD.setText(tempFetalAge[4]);
                    break;
                case AppConstant.OB_CANINE_HD_BD:
                    // HD and BD measured together: HD in entries 1-4, BD in entries 6-9
                    txvOBCanineHDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(2, tempFetalAge[2]);
                    txvOBCanineHDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineHDEDD.setText(tempFetalAge[4]);
                    txvOBCanineBDAge.setText(tempFetalAge[6]);
                    ageArrayList.set(3, tempFetalAge[7]);
                    txvOBCanineBDVal.setText(setTableValueColor(tempFetalAge[8], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBCanineBDEDD.setText(tempFetalAge[9]);
                    break;
                default:
                    break;
            }
        }
        double avgMSS = 0;
        int avgCount = 0;
        for (int i = 0; i < ageArrayList.size(); i++) {
            if (!ageArrayList.get(i).equals("---")) {
                avgCount++;
                avgMSS += Double.parseDouble(ageArrayList.get(i));
            }
        }
        // Canine ages are averaged in days, not weeks. For example, a mean of 45.6 rounds to 46,
        // which is 6W 4D. With no age set, the mean is NaN, Math.round gives 0, and the label
        // reads "0W 0D".
        int totalDays = (int) Math.round(avgMSS / avgCount);
        int weeks = totalDays / 7;
        int days = totalDays % 7;
        txvOBGAAUA.setText(weeks + "W " + days + "D");
    }

    /**
     * Refreshes the feline table: HD writes slot 0 and BD writes slot 1. Ages here are in days.
     */
    private void setFelineFetalAge() {
        if (!Probe.mUIFeature.isOBFeline())
            return;
        String[] tempFetalAge = mImageView.getFelineFetalAge();
        if (!tempFetalAge[0].equals("---")) {
            int measureIndex = Integer.parseInt(tempFetalAge[0]);
            switch (measureIndex) {
                case AppConstant.OB_FELINE_HD:
                    txvOBFelineHDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(0, tempFetalAge[2]);
                    txvOBFelineHDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBFelineHDEDD.setText(tempFetalAge[4]);
                    break;
                case AppConstant.OB_FELINE_BD:
                    txvOBFelineBDAge.setText(tempFetalAge[1]);
                    ageArrayList.set(1, tempFetalAge[2]);
                    txvOBFelineBDVal.setText(setTableValueColor(tempFetalAge[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBFelineBDEDD.setText(tempFetalAge[4]);
                    break;
                default:
                    break;
            }
        }
        double avgMSS = 0;
        int avgCount = 0;
        for (int i = 0; i < ageArrayList.size(); i++) {
            if (!ageArrayList.get(i).equals("---")) {
                avgCount++;
                avgMSS += Double.parseDouble(ageArrayList.get(i));
            }
        }
        // Feline ages are averaged in days. For example, a mean of 30.4 rounds to 30, which is 4W
        // 2D.
        int totalDays = (int) Math.round(avgMSS / avgCount);
        int weeks = totalDays / 7;
        int days = totalDays % 7;
        txvOBGAAUA.setText(weeks + "W " + days + "D");
    }


    private void setLivestockFetalAge() {
        if(!Probe.mUIFeature.isOBLivestock()) return;

        String[] fetalAgeData = mImageView.getLivestockFetalAge();

        // Expects at least five entries: [0] measurement code, [1] age text, [2] age used for the
        // average, [3] measured value, [4] EDD. A code other than "---" must be an integer.
        // Unknown codes update no label, but the average below is still recomputed.
        if (!fetalAgeData[0].equals("---")) {
            switch (Integer.parseInt(fetalAgeData[0])) {
                case AppConstant.OB_BOVINE_BPD: //bovin bmode BPD
                    txvOBBovineBPDAge.setText(fetalAgeData[1]);
                    // Slot 0 holds the BPD or crown-rump age and slot 1 the CRL or eye-orbit age,
                    // so ageArrayList needs at least two entries or set throws.
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBBovineBPDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBBovineBPDEDD.setText(fetalAgeData[4]);
                    break;
                case AppConstant.OB_BOVINE_CRL: //bovin bmode CRL
                    txvOBBovineCRLAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBBovineCRLVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBBovineCRLEDD.setText(fetalAgeData[4]);
                    break;
                case AppConstant.OB_OVINE_BPD: //ovine bmode BPD
                    txvOBOvineBPDAge.setText(fetalAgeData[1]);
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBOvineBPDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBOvineBPDEDD.setText(fetalAgeData[4]);
                    break;
                case AppConstant.OB_OVINE_CRL: //ovine bmode CRL
                    txvOBOvineCRLAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBOvineCRLVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBOvineCRLEDD.setText(fetalAgeData[4]);
                    break;
                case AppConstant.OB_PORCINE_BPD: //porcine bmode BPD
                    txvOBPorcineBPDAge.setText(fetalAgeData[1]);
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBPorcineBPDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBPorcineBPDEDD.setText(fetalAgeData[4]);
                    break;
                case AppConstant.OB_PORCINE_CRL: //porcine bmode CRL
                    txvOBPorcineCRLAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBPorcineCRLVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBPorcineCRLEDD.setText(fetalAgeData[4]);
                    break;
                case AppConstant.OB_EQUINE_CD: //equine bmode crown dump
                    txvOBEquineCDAge.setText(fetalAgeData[1]);
                    ageArrayList.set(0, fetalAgeData[2]);
                    txvOBEquineCDVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBEquineCDEDD.setText(fetalAgeData[4]);
                    break;
                case AppConstant.OB_EQUINE_EOD: //equine bmode eye outof diameter
                    txvOBEquineEODAge.setText(fetalAgeData[1]);
                    ageArrayList.set(1, fetalAgeData[2]);
                    txvOBEquineEODVal.setText(setTableValueColor(fetalAgeData[3], " cm", MeasureColorManager.getInstance().getColorInt(0)));
                    txvOBEquineEODEDD.setText(fetalAgeData[4]);
                    break;
                default:
                    break;
            }
        }

        // Averages only the slots that hold an age. The same "---" placeholder marks an empty
        // slot, and any other entry must parse as a double.
        int size = 0;
        double sum = 0;
        for (int k = 0; k < ageArrayList.size(); k++)
            if (!ageArrayList.get(k).equals("---")) {
                size++;
                sum = sum + Double.parseDouble(ageArrayList.get(k));
            }

        // With no measured ages, size is 0 and sum / size is NaN, which Math.round turns into 0,
        // so the label reads "0W 0D". Example: ages 100 and 113 days give 106.5, rounded to 107,
        // shown as "15W 2D".
        int gaaua_days = (int) Math.round(sum / size);
        int gaaua_weeks = gaaua_days / 7;
        gaaua_days = gaaua_days % 7;
        txvOBGAAUA.setText(gaaua_weeks + "W " + gaaua_days + "D");
    }

    /**
     * Reads ac, bpd, fl and hc from indices 0 to 3 even when the formula uses fewer, so the list
     * needs four entries. Each result is 10 raised to a polynomial. A type not listed leaves E at
     * -1, and a null type throws from the string switch.
     */
    private double calculateEFW(String type, ArrayList<Double> arrayList) {
        double E = -1;
        double ac = arrayList.get(0);
        double bpd = arrayList.get(1);
        double fl = arrayList.get(2);
        double hc = arrayList.get(3);
        switch (type) {
            case "AF":
                // 0.05281ac + 1.304 + 0.1938fl – ac*0.004*fl
                E = Math.pow(10, (0.05281 * ac + 1.304 + 0.1938 * fl - ac * 0.004 * fl));
                break;
            case "AH":
                // 0.0273hc + 1.182 + 0.07057ac – 0.00063ac2 – hc*0.0002184*ac
                E = Math.pow(10, (0.0273 * hc + 1.182 + 0.07057 * ac - 0.00063 * ac * ac - hc * 0.0002184 * ac));
                break;
            case "AB":
                // 0.05845ac + 1.1134 – 0.000604ac2 – 0.007365bpd2 + 0.000595bpd*ac + bpd*0.1694
                E = Math.pow(10, (0.05845 * ac + 1.1134 - 0.000604 * ac * ac - 0.007365 * bpd * bpd + 0.000595 * bpd * ac + bpd * 0.1694));
                break;
            case "ABH":
                // (0.05845ac + 1.1134 – 0.000604ac2 – 0.007365bpd2 + 0.000595bpd*ac + bpd*0.1694+ 0.0273hc + 1.182 + 0.07057ac – 0.00063ac2 – hc*0.0002184*ac)*0.5
                E = (Math.pow(10, (0.05845 * ac + 1.1134 - 0.000604 * ac * ac - 0.007365 * bpd * bpd + 0.000595 * bpd * ac + bpd * 0.1694)) +
                        Math.pow(10, (0.0273 * hc + 1.182 + 0.07057 * ac - 0.00063 * ac * ac - hc * 0.0002184 * ac))) * 0.5;
                break;
            case "AFH":
                // 1.326 – 0.00326ac*fl + 0.0107hc + 0.0438ac + 0.158fl
                E = Math.pow(10, (1.326 - 0.00326 * ac * fl + hc * 0.0107 + ac * 0.0438 + fl * 0.158));
                break;
            case "ABF":
                // 1.335 – 0.0034ac*fl + 0.0316bpd + 0.0457ac + 0.1623fl
                E = Math.pow(10, (1.335 - 0.0034 * ac * fl + bpd * 0.0316 + ac * 0.0457 + fl * 0.1623));
                break;
            case "ABFH":
                // 1.3596 – 0.00386ac*fl + 0.0064hc + 0.00061bpd*ac + 0.0424ac + 0.174fl
                E = Math.pow(10, (1.3596 - 0.00386 * ac * fl + hc * 0.0064 + bpd * 0.00061 * ac + ac * 0.0424 + fl * 0.174));
                break;
        }
        return E;
    }

    private SpannableString setTableValueColor(String Val, String unit, int color){
        String measureVal = Val + unit;
        SpannableString spannableString = new SpannableString(measureVal);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, Val.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts one character after the value, so the first character of the unit
        // (the space in " cm") stays uncoloured. Example: "3.2" + " cm" colours 0..3 and 4..6. An
        // empty unit puts the start past the end, and setSpan throws.
        spannableString.setSpan(new ForegroundColorSpan(color), Val.length()+1, measureVal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return  spannableString;
    }


    /*************** BodyMark *******************/
    private void showBodyMarkPic(List<Bitmap> drawables, List<String> bodyMarkPicStringList, String bodyPartName) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_body_mark, null, false);
        TextView mTitle = dialogView.findViewById(R.id.dialog_bodymark_tvTitle);
        View mBtnclear = dialogView.findViewById(R.id.dialog_bodymark_btnclear);
        mBtnclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepBodyMarkStatus = false;
                clearBodyMark(true);
            }
        });
        mTitle.setText(String.format(Locale.ENGLISH, "%s%s", getString(R.string.current_bodypart), bodyPartName));
        RecyclerView recyclerView = dialogView.findViewById(R.id.dialog_bodymark_recyclerview);
        // The body-mark pictures are laid out five per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setAdapter(new MyAdapter(drawables, bodyMarkPicStringList));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogBodyMark = builder.setView(dialogView).create();
        // Nulling the field on dismiss lets clearBodyMark tell whether a dialog is still open.
        dialogBodyMark.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                imgBodyMarkPortrait.setImageResource(R.drawable.icon_body_mark_btn);
                dialogBodyMark = null;
            }
        });
        dialogBodyMark.show();
    }

    /**
     * Outside a press of the clear button in BB mode, only clickBodyMark changes: false while the
     * probe is live, true when frozen. The views stay as they are.
     */
    private void clearBodyMark(boolean isPressClear) {
        if (!isPressClear && isBBmode()) {
            if (DeviceConnActivity.uniqueProbe.isLive()) {
                clickBodyMark = false;
            } else {
                clickBodyMark = true;
            }
        } else {
            // The dialog's dismiss listener also resets the icon and nulls dialogBodyMark.
            if (dialogBodyMark != null) {
                dialogBodyMark.dismiss();
                imgBodyMarkPortrait.setImageResource(R.drawable.icon_body_mark_btn);
            }
            clearBodyMark = true;
            // The display views are hidden only once the wrapper has been inflated.
            if (mBodyMarkWrapperView != null) {
                if (mBodymarkDiaplayView.getVisibility() != View.GONE) {
                    mBodymarkDiaplayView.setVisibility(View.GONE);
                }
                if (clickBody.getVisibility() != View.GONE) {
                    clickBody.setVisibility(View.GONE);
                }
            }
        }
    }

    private void displayBodyMarkFrame() {
        // Acts only on GONE, so a view that is INVISIBLE stays hidden.
        if (mBodymarkDiaplayView.getVisibility() == View.GONE) {
            mBodymarkDiaplayView.setVisibility(View.VISIBLE);
            clickBody.setVisibility(View.VISIBLE);
            clickBodyMark = true;
        }
    }


    @Override
    public void onDegressChanged(int degress) {
        // The degree argument is ignored. The value is read from the wrapper view and copied to
        // the display view.
        bodyMarkDegree = mBodyMarkWrapperView.mBodyMarkView.getDegress();
        mBodymarkDiaplayView.mBodyMarkView.setDegress(bodyMarkDegree);
    }

    @Override
    public void onPositionChanged(float startX, float startY, float endX, float endY, float circleX, float circleY, float circleR) {
        // The callback arguments are ignored. Points and radius are read back from the wrapper's
        // own view.
        PointF mPointStart = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
        PointF mPointEnd = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();
        // Maps coordinates from the editing wrapper onto the smaller display view. The float cast
        // keeps the division from truncating. Example: ratio 60 / 240 = 0.25 moves a start point
        // at (100, 200) to (25, 50).
        float ratio = (float) mBodymarkDiaplayView.dp / BodyMarkWrapperView.dp;
        bodyMarkStart_x = mPointStart.x;
        bodyMarkStart_y = mPointStart.y;
        bodyMarkEnd_x = mPointEnd.x;
        bodyMarkEnd_y = mPointEnd.y;
        mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * ratio, bodyMarkStart_y * ratio);
        mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * ratio, bodyMarkEnd_y * ratio);

        PointF mPointCiecle = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
        bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();
        bodyMarkCir_x = mPointCiecle.x;
        bodyMarkCir_y = mPointCiecle.y;
        mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * ratio, bodyMarkCir_y * ratio);
        mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * ratio);
    }

    private void keepScreenOn() {
        // Keeps the display awake while this window is visible, until releaseScreenOn clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * The editor is hidden before the index check, so it closes even when no annotation is being
     * edited.
     */
    private void onAnnotateEditExit(String imageViewId) {
        edtAnnotate.setFocusable(false);
        edtAnnotate.setVisibility(View.GONE);
        // This early return also skips restoring fullscreen and resetting keyboardOn.
        if (mAnnotateIndex < 0) {
            return;
        }
        if (mAnnotateIndex >= 0) {
            // In M and PW modes "DOWN_IMG" picks the lower mode image. In other modes "LEFT_IMG"
            // picks the first bladder image. Any other id goes to the main image.
            if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                if (imageViewId == "DOWN_IMG") {
                    imgMMode.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                }
            } else if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
                if (imageViewId == "DOWN_IMG") {
                    imgPWMode.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                }
            } else{
                if (imageViewId == "LEFT_IMG") {
                    usBladderImage1.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                } else {
                    mImageView.setAnnotate(mAnnotateIndex, edtAnnotate.getText().toString());
                }
            }

            if (edtAnnotate.getText().toString().length() == 0) {
                isAnnotateEmpty = true;
            } else {
                isAnnotateEmpty = false;
            }
        }
        // Resetting to -1 makes a repeated exit call only hide the editor.
        mAnnotateIndex = -1;
        if (fullscreenOn) {
            Utils.setFullScreen(this, true);
        }
        mImageView.keyboardOn = false;
    }

    /**
     * The wrapper is inflated the first time it is shown. Hiding it before that does nothing.
     */
    private void showBodyMarkWrapperView(boolean isVisible) {
        if (isVisible) {
            if (frmBodyMarkWrapperView == null) {
                initBodyMarkWrapperView();
                frmBodyMarkWrapperView.setVisibility(View.VISIBLE);
            } else {
                frmBodyMarkWrapperView.setVisibility(View.VISIBLE);
            }
        } else {
            if (frmBodyMarkWrapperView != null) {
                if (frmBodyMarkWrapperView != null) {
                    frmBodyMarkWrapperView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initBodyMarkWrapperView() {
        // With attachToRoot set to true, inflate returns activityBmode rather than the new layout,
        // so both lookups search the whole activity layout.
        mBodyMarkWrapperPanel = getLayoutInflater().inflate(R.layout.body_mark_wrapper_view, activityBmode, true);
        frmBodyMarkWrapperView = mBodyMarkWrapperPanel.findViewById(R.id.frmBodyMarkWrapperView);
        mBodyMarkWrapperView = mBodyMarkWrapperPanel.findViewById(R.id.layout_centerview_bodymarkview);
        // Tapping the wrapper frame hides it again.
        frmBodyMarkWrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBodyMarkWrapperView(false);
            }
        });
    }


    /**
     * The capture is shown only when bladderStatus is 1, in split screen or in BB mode; otherwise
     * the call does nothing.
     */
    private void setBladderCapture(Bitmap bladderCapture) {
        if(bladderStatus == 1  || Probe.mUIFeature.isSplitScreen() || isBBmode())
            usBladderImage1.setImageBitmap(bladderCapture);
    }


    public void setPWImageBuffer() {
        final float sweepSpeed = Probe.GetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED);
        final float height = imgPWMode.getHeight();
        final float width = imgPWMode.getWidth();
        final float ratio = 1.75f;
        // Buffer width scales with view aspect and sweep speed and is always 512 rows tall. For
        // example, width 1000, height 500 and sweep speed 6 give round(1000 * 1.75 * 512 / 500 * 6
        // / 6) = 1792 columns.
        int bufferSize = Math.round(width * ratio * 512 / height * sweepSpeed / 6.0f);

        // Keeps the existing bitmap, paints and statistics when the probe's PW buffer already has
        // this width. Otherwise everything below is rebuilt and earlier measure data is dropped.
        if(PwBitmapBuffer != null && bufferSize == DeviceConnActivity.uniqueProbe.LelGetPWBufferMax()) {
            return;
        }
        // The probe PW width and the bitmap width are both set from bufferSize, so they stay
        // equal.
        Probe.LelSetParam(Probe.EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_PW_WIDTH.getValue(), bufferSize);
        PwBitmapBuffer = Bitmap.createBitmap(bufferSize, 512, Bitmap.Config.ARGB_8888);
        canvasPW = new Canvas(PwBitmapBuffer);
        imgPWMode.setPWBitmap(PwBitmapBuffer);
        imgPWMode.pwMeasureView.SetBitmapBufferWidth(PwBitmapBuffer.getWidth());
        imgPWMode.pwMeasureView.SetMode(Probe.EnumMode.MODE_PW);

        pwBaseline0Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pwBaseline0Paint.setColor(Color.WHITE);
        pwBaseline0Paint.setStrokeWidth(1);
        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(MeasureColorManager.getInstance().getColorInt(0));
        pwPaint.setTextSize(20);

        // A fresh statistics object replaces the old one on every rebuild.
        pwMeasureData = new PwMeasureStatistics();

    }


    /**
     * Requires setPWImageBuffer to have run first, because PwBitmapBuffer and canvasPW are used
     * without null checks.
     */
    public void ShowPWImage() {
        int retM = DeviceConnActivity.uniqueProbe.LelGetPWbufferImage(PwBitmapBuffer);
        // The measure update touches views, so it is posted to the UI thread. It may run after
        // SetPWImage below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UISetPWMeasureData(pwMeasureData);
            }
        });
        // The audio call receives the return value of the buffer fill.
        Probe.PWAudio0211(retM);

        // Baseline, reverse and speed values are queried here but not used for drawing
        canvasPW.getHeight();
        DeviceConnActivity.uniqueProbe.getBaselinePWmode();
        if (DeviceConnActivity.uniqueProbe.getPWReverse()) {
            canvasPW.getHeight();
            DeviceConnActivity.uniqueProbe.getBaselinePWmode();
        }
        Probe.getColorMaxFlowSpeedWithAngle();
        canvasPW.getHeight();
        DeviceConnActivity.uniqueProbe.getPWReverse();

        /* Update PW image*/
        SetPWImage(PwBitmapBuffer);

    }
    /**
     * With auto measure off, neither the overlay nor the text fields are refreshed.
     */
    private void UISetPWMeasureData(PwMeasureStatistics data) {
        if(!autoMeasure) {
            return;
        }
        // The data array is replaced from the probe's real-time values on every call.
        data.setDataArray(DeviceConnActivity.uniqueProbe.LelGetPWMeasureValuesRealTime());
        imgPWMode.setPWAutoMeasureData(data);
        // The overlay gets data even when the info panel is hidden; only the text fields depend on
        // visibility.
        if(lytPWInfo.getVisibility() == View.VISIBLE) {
            // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
            txvHR.setText(String.format(Locale.ENGLISH, "HR: %d bpm", data.getHR()));
            txvPSV.setText(String.format(Locale.ENGLISH, "PSV: %.2f cm/s", data.getPSV()));
            txvEDV.setText(String.format(Locale.ENGLISH, "EDV: %.2f cm/s", data.getEDV()));
            txvPI.setText(String.format(Locale.ENGLISH, "PI: %.2f", data.getPI()));
            txvRI.setText(String.format(Locale.ENGLISH, "RI: %.2f", data.getRI()));
            txvVTI.setText(String.format(Locale.ENGLISH, "VTI: %.2f", data.getVTI()));
            txvTAV.setText(String.format(Locale.ENGLISH, "TAV: %.2f", data.getTAV()));
            txvTAVMax.setText(String.format(Locale.ENGLISH, "TAV Max: %.2f", data.getTAVMax()));
            txvSD.setText(String.format(Locale.ENGLISH, "SD: %.2f", data.getSD()));
            txvSB.setText(String.format(Locale.ENGLISH, "S/B: %.2f", data.getSB()));
            txvACCL.setText(String.format(Locale.ENGLISH, "ACCL: %d", data.getACCL()));
            txvACCT.setText(String.format(Locale.ENGLISH, "ACCT: %.2f", data.getACCT()));
            txvVFM.setText(String.format(Locale.ENGLISH, "VFM: %.2f", data.getVFM()));
            txvVFC.setText(String.format(Locale.ENGLISH, "VFC: %.2f", data.getVFC()));
            txvVFCMax.setText(String.format(Locale.ENGLISH, "VFM Max: %.2f", data.getVFCMax()));
            txvVFD.setText(String.format(Locale.ENGLISH, "Diam: %.2f mm", data.getVFD()));
        }
    }


    public void ShowUltraSoundImage_V(){
        int width = Probe.getDstWidthPx(Probe.baseCount);
        int height = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();
        // Returns before any bitmap is allocated or filled when the width is not positive.
        if (width <= 0) {
            return;
        }

        // The display bitmap is reused across frames and recreated only when the width or height
        // changes.
        if (CurrBitmapBuffer != null && CurrBitmapBuffer.getWidth() != width) {
            CurrBitmapBuffer = null;
        }
        if (CurrBitmapBuffer != null && CurrBitmapBuffer.getHeight() != height) {
            CurrBitmapBuffer = null;
        }
        if(CurrBitmapBuffer == null) {
            CurrBitmapBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // The first capture bitmap follows the image type's own size. It is only allocated or
        // resized while that width is positive, so it may stay null.
        if(Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType()) > 0){
            if (captureBladderImage1 != null && captureBladderImage1.getWidth() != Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType())) {
                captureBladderImage1 = null;
            }
            if (captureBladderImage1 != null && captureBladderImage1.getHeight() != Probe.presentOrPastValueHelper.getImageHeightPxValue(usBladderImage1.getUsImgType())) {
                captureBladderImage1 = null;
            }
            if (captureBladderImage1 == null) {
                captureBladderImage1 = Bitmap.createBitmap(Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType()), Probe.presentOrPastValueHelper.getImageHeightPxValue(usBladderImage1.getUsImgType()), Bitmap.Config.ARGB_8888);
            }
        }

        // The second capture bitmap follows the display buffer size, not the image type size.
        if (captureBladderImage2 != null && captureBladderImage2.getWidth() != width) {
            captureBladderImage2 = null;
        }
        if (captureBladderImage2 != null && captureBladderImage2.getHeight() != height) {
            captureBladderImage2 = null;
        }
        if (captureBladderImage2 == null) {
            captureBladderImage2 = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        }

        /** M mode, real-time. */
        if (LineBitmapBuffer == null){
            LineBitmapBuffer = Bitmap.createBitmap(DeviceConnActivity.uniqueProbe.LelGetMBufferMax(), 512, Bitmap.Config.ARGB_8888);
            imgMMode.pwMeasureView.SetBitmapBufferWidth(LineBitmapBuffer.getWidth());
            imgMMode.pwMeasureView.SetMode(Probe.EnumMode.MODE_M);
        }
        if(MotionDataBitmapBuffer == null){
            // Fixed 1024 x 2048 buffer, allocated once.
            MotionDataBitmapBuffer = Bitmap.createBitmap(1024,2048,Bitmap.Config.ARGB_8888);
        }
        if (DeviceConnActivity.uniqueProbe.getMode().getValue() == Probe.EnumMode.MODE_M.getValue()) {
            DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(CurrBitmapBuffer);
            DeviceConnActivity.uniqueProbe.LelGetCinebufferImage(8591, LineBitmapBuffer, true);
            // Shows either the M line buffer or the motion data buffer beside the B frame.
            if(!bMotionData_Show){
                setBnCnMmodeImage(CurrBitmapBuffer, LineBitmapBuffer, null);
            } else{
                setBnCnMmodeImage(CurrBitmapBuffer, MotionDataBitmapBuffer, null);
            }
            // M and PW modes return here, so the MODE_C step at the end runs only for the other
            // modes.
            return;
        } else if (DeviceConnActivity.uniqueProbe.getMode().getValue() == Probe.EnumMode.MODE_PW.getValue()){

            // The B frame is refreshed on the first PW frame, or on every frame in duplex;
            // otherwise the last B frame stays on screen.
            if(!checkEnterPWmode || Probe.PwDuplex_B) {
                DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(CurrBitmapBuffer);
                if(!checkEnterPWmode){
                    Probe.presentOrPastValueHelper.setCurrElastographyCompressColorArray();
                }
            }
            setBnCnMmodeImage(CurrBitmapBuffer, null,null);
            return;
        }else{


                if (!getImportImg)//Prevent that input images to cover real-time images.
                    DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(CurrBitmapBuffer);

            // Capture flags are one-shot. They are cleared after one frame so later frames do not
            // overwrite the capture.
            if(getFirstBladder){
                DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(captureBladderImage1);
                getFirstBladder = false;
            }

            if(getSecondBladder){
                DeviceConnActivity.uniqueProbe.LelGetDisplayBufferWithZoomJNI(captureBladderImage2);
                getSecondBladder = false;
            }

            // Export runs once per request. It is posted to the UI thread because it draws views.
            if(getImportImg && exportImage){
                exportImage = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores full opacity before the view tree is drawn into the export
                        // bitmap.
                        mImageView.setAlpha(1.0f);
                        exportUltraImage();
                    }
                });
            }

            setBnCnMmodeImage(CurrBitmapBuffer, null,captureBladderImage1);
        }

        // Reached only from the else branch above.
        if(DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_C) {
            Probe.presentOrPastValueHelper.setCurrElastographyCompressColorArray();
        }

    }


    private void exportRawImages(Bitmap exportBmp,String exportType){
        //*****************************Getting PatientName******************************/
        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        PatientModel pm = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());

        String tempPatient_Name = "";
        tempPatient_Name = pm.get_lastName(false) + "_" + pm.get_firstName(false) + "_" + pm.get_middleName(false);
        if(tempPatient_Name.length() <= 1) {
            tempPatient_Name = getString(R.string.full_name);
        }

        Date currentTime = Calendar.getInstance().getTime();

        //*****************************SimpleDateFormat (Time)******************************/
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
        ScreenSplitHelper.exportRawImage(MainActivity2.this,exportBmp,pm.get_MRN(false) + "_" +tempPatient_Name,simpleDateFormat.format(currentTime),exportType);
    }

    private void exportUltraImage() {

        //******************************Print bitmap****************************************
        Bitmap b = Bitmap.createBitmap(frmViewImage.getWidth(),frmViewImage.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvasView = new Canvas(b);
        frmViewImage.draw(canvasView);
        Bitmap browseImage = CurrBitmapBuffer;
        // While scanning is stopped, the cine frame is exported instead of the live buffer.
        if (!mImageView.scanOn) {
            browseImage = CineBitmapBuffer;
        }

        //*****************************Getting PatientName******************************/
        PatientInfo patientInfo = new PatientInfo(getApplicationContext());
        PatientModel pm = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());

        String tempPatient_Name = "";
        tempPatient_Name = pm.get_lastName(false) + "_" + pm.get_firstName(false) + "_" + pm.get_middleName(false);
        if(tempPatient_Name.length() <= 1) {
            tempPatient_Name = getString(R.string.full_name);
        }

        Date currentTime = Calendar.getInstance().getTime();

        //**********************************************************************************
        //*****************************SimpleDateFormat (Time)******************************/
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

        String snapshotID = pm.get_MRN(false) + "_" +tempPatient_Name + "_" + simpleDateFormat.format(currentTime);
        String importID = pm.get_MRN(false) + "_" +tempPatient_Name + "_" + simpleDateFormat.format(currentTime);

        String exportPath = ScreenSplitHelper.exportBrowsePic(MainActivity2.this,b,
                pm.get_MRN(false) + "_" +tempPatient_Name,snapshotID);
        ScreenSplitHelper.exportImportPic(MainActivity2.this,browseImage,
                pm.get_MRN(false) + "_" +tempPatient_Name,importID);

        // Folder type 0 writes semicolon-terminated "Name_value;" entries; any other type writes
        // JSON.
        if (ScreenSplitHelper.mFolderType == 0) {
            ArrayList<String> keys = new ArrayList<>();
            keys.add("ProbeType_"+ Probe.getProbeType()+";");
            keys.add("Depth_"+ Probe.getDepth()+";");
            keys.add(fArrayToString(DeviceConnActivity.uniqueProbe.getAllDepth(),"AllDepth"));
            keys.add("WidthPx_"+Probe.getImageWidthPx()+";");
            keys.add("HeightPx_"+Probe.getImageHeightPx()+";");
            keys.add("ColorPrf_"+ Probe.getColorPrf(Probe.EnumMode.MODE_C.getValue())+";");
            keys.add(fArrayToString(DeviceConnActivity.uniqueProbe.getAllColorPrf(),"AllColorPrf"));
            keys.add("OriginXPx_"+ Probe.getOriginXPx()+";");
            keys.add("OriginYPx_"+ Probe.getOriginYPx()+";");
            keys.add("RPx_"+ Probe.getRPx()+";");
            keys.add("Theta_"+ Probe.getTheta()+";");
            keys.add("Mode_"+ Probe.getMode().getValue()+";");
            keys.add("Speed_"+ Probe.getColorMaxFlowSpeedWithAngle()+";");
            keys.add("Focus_"+ DeviceConnActivity.uniqueProbe.getFocusBmode()+";");
            keys.add("RatioPx_"+ Probe.getRatioPx()+";");
            keys.add("DepthPercentageFocus_"+ Probe.getDepthPercentageFocus()+";");
            keys.add("PWReverse_"+ DeviceConnActivity.uniqueProbe.getPWReverse()+";");
            keys.add("BaselinePWmode_"+ DeviceConnActivity.uniqueProbe.getBaselinePWmode()+";");
            keys.addAll(mImageView.getAllExportVolumeRight());
            keys.addAll(mImageView.getAllExportAnnotate());
            keys.add("Mirror_"+ DeviceConnActivity.uniqueProbe.getBMirror2()+";");
            if (mBodymarkDiaplayView != null && mBodymarkDiaplayView.getVisibility() == View.VISIBLE){
                keys.add("BodyMark_"+bodyMarkIcon+"_"+bodyMarkDegree+"_"+bodyMarkStart_x+"_"+
                        bodyMarkStart_y+"_"+bodyMarkEnd_x+"_"+bodyMarkEnd_y+"_"+bodyMarkCir_x+"_"+bodyMarkCir_y+"_"+bodyMarkR+";");
            }else{
                // Placeholder with the same field count as the visible form: icon, degree and
                // seven coordinates.
                keys.add("BodyMark_N_0_0.0_0.0_0.0_0.0_0.0_0.0_0.0;");
            }

            ScreenSplitHelper.exportImportText(this, keys, pm.get_MRN(false) + "_" + tempPatient_Name, importID);
        }else{
            ScreenSplitHelper.exportImportJsonText(this, getDualParametersJsonArrayList(),pm.get_MRN(false) + "_" +tempPatient_Name,importID);
        }

        // Restores the dual-screen controls after the export.
        imgHideDual.setVisibility(View.VISIBLE);

        // Export and dual-screen controls are shown only when the probe is not live.
        if (!DeviceConnActivity.uniqueProbe.isLive()){
            imgRightExport.setVisibility(View.VISIBLE);
           if (mIsNormalDualScreen){
               seekBarDualScreenR.setVisibility(View.VISIBLE);
               imgRightImportUpdate.setVisibility(View.VISIBLE);
            }
        }
        // One-shot. The center line is toggled back through its click handler.
        if (closeCenterLine){
            closeCenterLine = false;
            imgCenterLine.performClick();
        }


        // Clearing this lets ShowUltraSoundImage_V copy live frames into the display bitmap again.
        getImportImg = false;
        showToast(getString(R.string.export_image) + ":" + exportPath);
    }

    /**
     * For example, {2.0, 4.5} with "AllDepth" gives "AllDepth_0_2.0;AllDepth_1_4.5;". An empty
     * array gives "" and a null array throws.
     */
    public String fArrayToString(Float[] f,String type){
        String s = "";
        for (int i=0;i<f.length;i++) {
            s += type+"_"+i+"_"+f[i] + ";";
        }
        return  s;
    }


    @Override
    public void onIPeakLineYChanged(int y) {
        // The new line position and the change flag are set before the PW image is redrawn.
        iPeakLineY = y;
        iPeakChange = true;
        this.ShowPWImage();
    }

    @Override
    public void diameterChanged() {
        imgPWMode.setDiameter(mImageView.getDiameter());
    }

    @Override
    public void PWAutoMeasureDiameterChanged() {
        // Diameter changes are ignored unless auto measure is on.
        if (!autoMeasure) return;
        UISetPWVolumeMeasureData();
    }

    private void UISetPWVolumeMeasureData() {
        float[] volumeData= DeviceConnActivity.uniqueProbe.LelGetPWMeasureVolumeValues(mImageView.getAutoMeasureDiameter());
        pwMeasureData.setVolumeDataArray(volumeData);
        imgPWMode.setPWAutoMeasureData(pwMeasureData);
        // The volume data is stored and pushed to the PW view even while the info panel is hidden.
        // Only the text update is skipped.
        if (lytPWInfo.getVisibility() != View.VISIBLE) return;

        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
        txvVFM.setText(String.format(Locale.ENGLISH, "VFM: %.2f", pwMeasureData.getF_VFM()));
        txvVFC.setText(String.format(Locale.ENGLISH, "VFC: %.2f", pwMeasureData.getF_VFC()));
        txvVFCMax.setText(String.format(Locale.ENGLISH, "VFM Max: %.2f", pwMeasureData.getF_VFCMax()));
        txvVFD.setText(String.format(Locale.ENGLISH, "Diam: %.2f mm", pwMeasureData.getF_VFD()));
    }


    @Override
    public void UIStatusChanged(int mode, float[] param) {
        // This is cleared on every status callback, whichever mode it carries.
        lastEnlargeState = false;
        // A move only previews the scroll. PwBufferIndexNow is committed on touch-up, so param[0]
        // is an offset from the position held when the drag began.
        if(mode == Probe.UIStatusCallBack.Pw_NewBufferIndex_touchMove.getValue() ) {
            // The half-width buffer is released on the first move and set to null, so later moves
            // take the else branch. Apart from that release, both branches do the same thing.
            if (PwBitmapBuffer_half != null) {
                PwBitmapBuffer_half.recycle();
                PwBitmapBuffer_half = null;
                // The offset is clamped to the range from minus half the buffer width up to
                // PwBufferIndexMax. For example, with width 800, PwBufferIndexNow 100 and param[0]
                // -600, the raw value -500 becomes -400. If PwBufferIndexMax is below minus half
                // the width, the lower bound wins.
                int tmp = Math.max(Math.min(PwBufferIndexNow + (int) param[0], PwBufferIndexMax), -(PwBitmapBuffer.getWidth() / 2));

                // For a negative offset, the envelope is rendered from index 0 and then shifted
                // right by |tmp| onto a new bitmap, leaving a blank strip on the left. For
                // example, width 800 and tmp -300 copy the leftmost 500 columns to start at x =
                // 300.
                if(tmp < 0 )
                {
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, 0, autoEnvelope);

                    int w = PwBitmapBuffer.getWidth() - Math.abs(tmp);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","PwBitmapBuffer.getWidth():" + PwBitmapBuffer.getWidth() + ",w:" + w);
                    // A new full-size ARGB_8888 bitmap is allocated on every move event that has a
                    // negative offset.
                    exportBitmap = Bitmap.createBitmap(PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                    srcBitmap = Bitmap.createBitmap(PwBitmapBuffer, 0, 0, w, PwBitmapBuffer.getHeight());

                    mSrcRect = new Rect(0, 0, PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight());
                    mDestRect = new Rect(Math.abs(tmp), 0, PwBitmapBuffer.getWidth() + Math.abs(tmp), PwBitmapBuffer.getHeight());

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    c = new Canvas(exportBitmap);
                    c.drawBitmap(srcBitmap, mSrcRect, mDestRect, paint);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","srcBitmap.getWidth():" + srcBitmap.getWidth() + ",exportBitmap.getWidth():" + exportBitmap.getWidth() + ",imgPWMode:" + imgPWMode.getWidth());
                    SetPWImage( exportBitmap);
                    canvasPW = new Canvas(exportBitmap);
                    drawTimeInfo(tmp, canvasPW, exportBitmap);

                }else {
                    // For a zero or positive offset, the probe renders straight into
                    // PwBitmapBuffer at that index, and the time info is drawn onto the same
                    // bitmap.
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, tmp, autoEnvelope);
                    SetPWImage( PwBitmapBuffer);
                    canvasPW = new Canvas(PwBitmapBuffer);
                    drawTimeInfo( tmp, canvasPW, PwBitmapBuffer);
                }
            } else {
                int tmp = Math.max(Math.min(PwBufferIndexNow + (int) param[0], PwBufferIndexMax), -(PwBitmapBuffer.getWidth() / 2));
                if(tmp < 0 )
                {
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, 0, autoEnvelope);
                    int w = PwBitmapBuffer.getWidth() - Math.abs(tmp);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","PwBitmapBuffer.getWidth():" + PwBitmapBuffer.getWidth() + ",w:" + w);
                    exportBitmap = Bitmap.createBitmap(PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                    srcBitmap = Bitmap.createBitmap(PwBitmapBuffer, 0, 0, w, PwBitmapBuffer.getHeight());

                    mSrcRect = new Rect(0, 0, PwBitmapBuffer.getWidth(), PwBitmapBuffer.getHeight());
                    mDestRect = new Rect(Math.abs(tmp), 0, PwBitmapBuffer.getWidth() + Math.abs(tmp), PwBitmapBuffer.getHeight());

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    c = new Canvas(exportBitmap);
                    c.drawBitmap(srcBitmap, mSrcRect, mDestRect, paint);
                    Log.d(getString(R.string.log_tag) + " UIStatusChanged null","srcBitmap.getWidth():" + srcBitmap.getWidth() + ",exportBitmap.getWidth():" + exportBitmap.getWidth() + ",imgPWMode:" + imgPWMode.getWidth() + ", tmp:" + tmp);
                    SetPWImage( exportBitmap);
                    canvasPW = new Canvas(exportBitmap);
                    drawTimeInfo(tmp, canvasPW, exportBitmap);
                }else {
                    DeviceConnActivity.uniqueProbe.LelGetPWEnvImage(PwBitmapBuffer, tmp, autoEnvelope);
                    SetPWImage( PwBitmapBuffer);
                    canvasPW = new Canvas(PwBitmapBuffer);
                    drawTimeInfo( tmp, canvasPW, PwBitmapBuffer);
                }
            }
        }else if(mode == Probe.UIStatusCallBack.Pw_NewBufferIndex_touchUp.getValue() ){
            // This uses the same clamp as the move preview, so the committed index matches the
            // last frame drawn during the drag.
            PwBufferIndexNow = Math.max(Math.min(PwBufferIndexNow + (int) param[0], PwBufferIndexMax), -(PwBitmapBuffer.getWidth() / 2));
        }
    }
//     Menu ---------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
//         Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
//         Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init_UsImageView() {
        // Probe properties load only while the image view does not yet exist. An IOException is
        // printed and initialisation carries on.
        if (mImageView == null) {
            try {
                Probe.loadProbeProperties_V();
                Probe.setProbe();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // This is checked again inside the runnable because it runs later on the UI
                // thread. The view setup below happens only once.
                if (mImageView == null) {
                    initLelUI();
                    //-------UsView 初始化-------------------
                    usBladderImage1 = findViewById(R.id.image_view_bladder1);
                    usBladderImage1.init(MainActivity2.this , DeviceConnActivity.uniqueProbe,"", Probe.presentOrPastValueHelper);

                    mImageView = findViewById(R.id.image_view);
                    mImageView.init(MainActivity2.this , DeviceConnActivity.uniqueProbe, "", Probe.presentOrPastValueHelper);
                    mImageView.setOrientationUIStatus(getResources().getConfiguration().orientation);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                    if (mPanel_seekbar.getVisibility() == View.VISIBLE) mPanel_seekbar.setVisibility(View.GONE);
                }
                    });
                    mImageView.setDepthSide_Touch(false);
                    usBladderImage1.setDepthSide_Touch(false);
                    mImageView.setMeasureLineStyle(prefs.getInt("SETTINGS_DISTANCE_LINE", AppConstant.SysDistanceLine.Do_Not_show.getValue()));
                    usBladderImage1.setMeasureLineStyle(prefs.getInt("SETTINGS_DISTANCE_LINE", AppConstant.SysDistanceLine.Do_Not_show.getValue()));

                    usBladderImage1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        if (mPanel_seekbar.getVisibility() == View.VISIBLE)
                            mPanel_seekbar.setVisibility(View.GONE);
                        }
                    });

                    imgMMode.init(MainActivity2.this, DeviceConnActivity.uniqueProbe);
                    //-------Doppler/MMode View 初始化-------------------
                    imgPWMode.init(MainActivity2.this, DeviceConnActivity.uniqueProbe);

                    imgPWMode.initCallback2(MainActivity2.this);

                    imgMMode.initCallback2(MainActivity2.this);

                    imgPWMode.initGestureParamCallback(MainActivity2.this);
                    imgMMode.initGestureParamCallback(MainActivity2.this);

                    if (Probe.loopModeOn) Probe.AlertReasonOfStop = 0; // Reset the stop alert reason in loop mode.

                    Log.d(getString(R.string.log_tag), "onScanStarted: init mImageView & first B mode performClick (only once)");
                    // This first B-mode click runs before the image view's callbacks are
                    // registered below.
                    mBMode.performClick();
                    mImageView.initCallback(MainActivity2.this);
                    mImageView.initCommonCallback(MainActivity2.this);
                    mImageView.initGestureParamCallback(MainActivity2.this);
                    usBladderImage1.initCallback(MainActivity2.this);
                    usBladderImage1.initCommonCallback(MainActivity2.this);
                    mIQGainSeekBar.initCallBack(MainActivity2.this);

                    // Mode buttons are hidden for features the probe does not enable. Because this
                    // sits inside the one-time block, buttons are never shown again afterwards.
                    if (!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PW.getValue()]) mPWMode.setVisibility(View.GONE);
                    if (!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_C.getValue()]) mCMode.setVisibility(View.GONE);
                    if (!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PD.getValue()]) mPDMode.setVisibility(View.GONE);
                }
                // The panel and depth bar are refreshed on every call, not only the first.
                updatePanelUI();
                updateDepthseekbar();

                // The flag is consumed here so the next call starts with it cleared.
                if (Probe.intentBrowseActivity) {
                    Probe.intentBrowseActivity = false;
                }
            }
        });
    }


    /**
     * Screen that receives probe callbacks (scan, info, USB), drives the depth and cine seek bars, and
     * starts AI inference on frozen cine frames. Several callbacks arrive off the UI thread and post
     * their UI work with runOnUiThread.
     */


    /**
     * Binds the probe name and both depth bars to the probe's depth list, then installs the
     * cine-loop and dual-screen listeners. It ends by calling onScanStarted_UI, so it is re-run
     * after a probe reload.
     */
    private void initLelUI() {
        String strProbeName = Probe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME.getValue(), 0)[0];
        txvXdc.setText(strProbeName);

        mDepthseekbar = (SeekBar) findViewById(R.id.depth_seekBar);
        // The max is length - 1, so every progress value is a valid index into getAllDepth(). If
        // the current depth is not in the list, indexOf gives -1 for the initial progress.
        mDepthseekbar.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar.setProgress(Arrays.asList(DeviceConnActivity.uniqueProbe.getAllDepth()).indexOf(Probe.getDepth()));
        txvXDepth.setText(getDepthDisplayValue(Probe.getDepth().floatValue()) + " " + getString(R.string.cm));
        mDepthseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The two depth bars mirror each other. The fromUser guard stops the mirrored
                // setProgress from echoing back, because a call from code reports fromUser as
                // false.
                if (fromUser) {
                    depProgress = progress;
                    mDepthseekbar_half.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPanel_seekbar.getVisibility() == View.VISIBLE) {
                    mPanel_seekbar.setVisibility(View.GONE);
                }

                // depProgress is shared by both bars. The depth applied is whichever bar the user
                // moved last.
                mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]);
                updateLeftHandSideButtonsUI();

                // A depth change alters the image width once the view extension is on, so the
                // width listeners are told to refresh.
                if (enableViewExtension >= 1) {
                    notifyImageWidthChanged = true;
                }

                txvXDepth.setText(getDepthDisplayValue(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress].floatValue()) + " " + getString(R.string.cm));
            }
        });

        mDepthseekbar_half = (SeekBar) findViewById(R.id.depth_seekBar2);
        mDepthseekbar_half.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar_half.setProgress(Arrays.asList(DeviceConnActivity.uniqueProbe.getAllDepth()).indexOf(Probe.getDepth()));

        mDepthseekbar_half.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    depProgress = progress;
                    mDepthseekbar.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPanel_seekbar.getVisibility() == View.VISIBLE) {
                    mPanel_seekbar.setVisibility(View.GONE);
                }

                mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]);
                updateLeftHandSideButtonsUI();

                if (enableViewExtension >= 1) {
                    notifyImageWidthChanged = true;
                }

                txvXDepth.setText(getDepthDisplayValue(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress].floatValue()) + " " + getString(R.string.cm));
            }
        });

        seekBarLoops.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The frame is redrawn on every progress change, user-driven or not. The video tag
                // below is repositioned only when the video-making frame exists.
                getCineBitmapBuffer(progress);

                Log.d("LesonoDEBUG", "01 Raw Export progress:" + progress);
                if (mFrmVideoMaking != null) {
                    // The clip runs from the thumb to the last frame. For example, max 99 and
                    // progress 20 give 80 frames, and at a frameRate of "20" that is 4.0 seconds.
                    // frameRate must hold a numeric string.
                    videoFrames = seekBarLoops.getMax() + 1 - progress;
                    videoSeconds = videoFrames / Float.valueOf(frameRate);
                    // Locale.ENGLISH keeps '.' as the decimal separator so that Double.parseDouble
                    // can read the formatted value back. The double then prints without trailing
                    // zeros, for example "4.0".
                    DecimalFormat df = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    thumbRect = seekBar.getThumb().getBounds();

                    // Places the duration tag above the thumb. x is the group origin plus the left
                    // icon width plus the thumb offset. y is the tag height plus half the thumb
                    // height above the group.
                    tag_x = (int) seekBarLoopsGroup.getX() + seekBarLoopsLeft.getWidth() + thumbRect.left;
                    mTxvVideoTag.setText(Double.parseDouble(df.format(videoSeconds)) + " " + getString(R.string.make_video_unit));
                    tag_y = (int) seekBarLoopsGroup.getY() - mTxvVideoTag.getMeasuredHeight() - (int) (0.5f * thumbRect.bottom);
                    mTxvVideoTag.setX(tag_x);
                    mTxvVideoTag.setY(tag_y);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mFrmVideoMaking != null)
                    mFrmVideoMaking.setVisibility(View.INVISIBLE);

                // Annotations from an earlier AI result are cleared once scrubbing starts, so they
                // do not sit over a different frame.
                if (AI_MSK_status || AI_IMT_status) {
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mFrmVideoMaking != null)
                    mFrmVideoMaking.setVisibility(View.VISIBLE);

                // AI MSK image inference
                if (AI_MSK_status) {
                    // The AI flags are one-shot: each one is cleared before its inference starts,
                    // so the next release of the bar does not run it again.
                    Probe.LelGetCinebufferImage(seekBarLoops.getProgress(), CineBitmapBuffer, false);
                    AI_MSK_status = false;
                    EXE_AI_MSK_R = true;
                    clickAIInference_Fat(CineBitmapBuffer);
                }
                // AI IMT image inference
                if (AI_IMT_status) {
                    Probe.LelGetCinebufferImage(seekBarLoops.getProgress(), CineBitmapBuffer, false);
                    AI_IMT_status = false;
                    clickAIInference_IMT(CineBitmapBuffer);
                }
            }
        });


        // The right dual-screen bar fills CineBitmapBuffer, and the left bar fills
        // captureBladderImage1. EF and IVC inference always takes both images, left first.
        seekBarDualScreenR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getCineBitmapBuffer(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (AI_MSK_status)
                    clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                if (AI_EF_status) {
                    // Stops both cardiac overlays on this view before scrubbing, because their
                    // results belong to the frame being left.
                    DualFreezeUIStatus(false, -1);
                    mImageView.stopCardiac(AppConstant.ESLength);
                    mImageView.stopCardiac(AppConstant.ESArea);
                }

                if (AI_IMT_status) {
                    mImageView.stopIMTLine();
                }

                if (AI_IVC_status) {
                    mImageView.stopIVC();
                    usBladderImage1.startTrackingIVCIndexSeekbar(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // AI MSK image inference
                if (AI_MSK_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenR.getProgress(), CineBitmapBuffer, false);
                    AI_MSK_status = false;
                    EXE_AI_MSK_R = true;
                    clickAIInference_Fat(CineBitmapBuffer);
                }
                // AI EF image inference
                if (AI_EF_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenR.getProgress(), CineBitmapBuffer, false);
                    AI_EF_status = false;
                    // "EFS" is sent when the right image was re-picked, and "EFD" when the left
                    // one was re-picked.
                    clickAIInference_EF("EFS", captureBladderImage1, CineBitmapBuffer);
                }

                // AI IVC image inference
                if (AI_IVC_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenR.getProgress(), CineBitmapBuffer, false);
                    usBladderImage1.startTrackingIVCIndexSeekbar(false);
                    AI_IVC_status = false;
                    clickAIInference_IVC("IVCS", captureBladderImage1, CineBitmapBuffer);
                }
            }
        });

        seekBarDualScreenL.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int CineWidth = Probe.LelGetCineWidth(progress);
                int BufferH = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();

                // A width of 0 or less means no cine frame is available, so nothing is drawn.
                if (CineWidth <= 0)
                    return;

                // The bitmap is reused across frames and is recreated only when the cine width or
                // the zoomed buffer height changes.
                if (captureBladderImage1 != null && captureBladderImage1.getWidth() != CineWidth) {
                    captureBladderImage1 = null;
                }
                if (captureBladderImage1 != null && captureBladderImage1.getHeight() != BufferH) {
                    captureBladderImage1 = null;
                }
                if (captureBladderImage1 == null) {
                    captureBladderImage1 = Bitmap.createBitmap(CineWidth, BufferH, Bitmap.Config.ARGB_8888);
                }

                Probe.LelGetCinebufferImage(progress, captureBladderImage1, false);
                usBladderImage1.setImageBitmap(captureBladderImage1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (AI_EF_status) {
                    DualFreezeUIStatus(false, -1);
                    usBladderImage1.stopCardiac(AppConstant.EDLength);
                    usBladderImage1.stopCardiac(AppConstant.EDArea);
                }
                if (AI_IVC_status) {
                    usBladderImage1.stopIVC();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // AI EF image inference
                if (AI_EF_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenL.getProgress(), captureBladderImage1, false);
                    AI_EF_status = false;
                    clickAIInference_EF("EFD", captureBladderImage1, CineBitmapBuffer);
                }
                // AI IVC image inference
                if (AI_IVC_status) {
                    Probe.LelGetCinebufferImage(seekBarDualScreenL.getProgress(), captureBladderImage1, false);
                    AI_IVC_status = false;
                    clickAIInference_IVC("IVCD", captureBladderImage1, CineBitmapBuffer);
                }
            }
        });

        onScanStarted_UI();
    }

    /**
     * Renders one cine frame into the shared CineBitmapBuffer and shows it on the main image view.
     */
    private void getCineBitmapBuffer(int progress) {
        int CineWidth = Probe.LelGetCineWidth(progress);
        int BufferH = DeviceConnActivity.uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI();

        if (CineWidth <= 0)
            return;

        if (CineBitmapBuffer != null && CineBitmapBuffer.getWidth() != CineWidth) {
            CineBitmapBuffer = null;
        }
        if (CineBitmapBuffer != null && CineBitmapBuffer.getHeight() != BufferH) {
            CineBitmapBuffer = null;
        }
        if (CineBitmapBuffer == null) {
            CineBitmapBuffer = Bitmap.createBitmap(CineWidth, BufferH, Bitmap.Config.ARGB_8888);
        }

        Probe.LelGetCinebufferImage(progress, CineBitmapBuffer, false);

        mImageView.setImageBitmap(CineBitmapBuffer);

        // captureBladderImage2 only follows the buffer once it has been set. It then refers to the
        // same bitmap object, so later frames overwrite it.
        if (captureBladderImage2 != null)
            captureBladderImage2 = CineBitmapBuffer;

        Log.d("LesonoDEBUG", "00 Raw Export progress:" + progress);
    }

    /**
     * M mode shows only the half-height depth bar, and PW shows none. Other modes show the full
     * bar unless split-screen or BB mode is active.
     */
    private void updateDepthseekbar() {
        if (scanMode == Probe.EnumMode.MODE_M) {
            mDepthseekbar.setVisibility(View.GONE);
            mDepthseekbar_half.setVisibility(View.VISIBLE);
        } else if (scanMode == Probe.EnumMode.MODE_PW) {
            mDepthseekbar.setVisibility(View.GONE);
            mDepthseekbar_half.setVisibility(View.GONE);
        } else {
            if(!Probe.mUIFeature.isSplitScreen() && !isBBmode())
                depthSeekBarVisible();

            mDepthseekbar_half.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectionStateChange(int state) {

        // Both states end the exam and leave the screen. 3200 also asks the next connection to
        // reuse the same SSID. The two checks are independent.
        if (state == -1) {
            isEndExam = true;
            onBackPressed();
        }
        if (state == 3200) {
            Probe.reConnectSameSSID = true;
            isEndExam = true;
            onBackPressed();
        }
    }

    @Override
    public void onModeSwitchingError() {
        setProgressDlgVisibility(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.mode_sw_err));

                showToast(getString(R.string.mode_sw_err));
            }
        });
    }

    @Override
    public void onConnectionError() {
        Log.d(getString(R.string.log_tag), "onConnectionError");
        // Errors are ignored while the Wi-Fi link is deliberately broken for DICOM sending, or
        // while the channel is being changed.
        if (!isBreakProbeWiFiConnectforSendDICOM && !switchChangeChannel) {
            Log.d(getString(R.string.log_tag), "onConnectionError: 2131952769");
            Log.d(getString(R.string.log_tag), "onConnectionError switchReconnection:" + switchReconnection);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check and the set run on the UI thread, so repeated errors start at most
                    // one reconnection until switchReconnection is cleared again.
                    if (!switchReconnection) {
                        switchReconnection = true;
                        modeRecovery = true;
                        if (Burning.startBurning) {
                            tag = tag + "---Disconnection End---";
                            BurningTest(false);
                        }
                        // Reconnection starts immediately only while scanning is on the UI and
                        // loop mode is off. When not scanning, it is only recorded in
                        // wouldReconnection.
                        if (scanOnUI) {
                            if (!Probe.loopModeOn) {
                                setProgressDlgVisibility(true);
                                if (b_eng_open) {
                                    txvEndExam.setTextColor(Color.parseColor("#ff8000"));
                                }
                                Probe.reConnectKernel(modeRecovery);
                            }
                        } else {
                            wouldReconnection = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onScanStarted() {
        Log.d(getString(R.string.log_tag), "onScanStarted");
        // After a preset is applied, setup waits for frameCountAfterPreset to reach zero in
        // onNewFrameReady instead of running here.
        if (doSetParaAfterPreset) {
            Log.d(getString(R.string.log_tag), "intent to MainActivity2 -> ON_PRESET_APPLY -> onScanStarted: call SetParamAfterPreset");
        } else {
            // The image view is created off the UI thread, and only once.
            new Thread() {
                @Override
                public void run() {
                    if (mImageView == null) {
                        init_UsImageView();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onNewFrameReady() {
        if (mImageView != null) {
            ShowUltraSoundImage_V();
            // The AI overlay infers on the frame shown, as far as its toggles and the licensed
            // models let it; it reads the Flutter path's probe.
            if (CurrBitmapBuffer != null && ProbeInfo.INSTANCE.getUniqueProbe() != null) mUnAiWrapper.infer(CurrBitmapBuffer, false);
        }

        // The counter reaches zero only once per reset, so the post-preset work runs once. After
        // that the value keeps going negative.
        frameCountAfterPreset--;
        if (frameCountAfterPreset == 0) {
            if (switchDualProbeType) {
                switchDualProbeType = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If loading the probe properties fails, the error is only printed and the
                        // views and depth bars are still re-initialised.
                        try {
                            Probe.loadProbeProperties_V();
                            Probe.setProbe();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        mImageView.resetInitLocalParasFromProbe();
                        usBladderImage1.resetInitLocalParasFromProbe();
                        initLelUI();
                    }
                });
            }
            // This runs on the callback thread, so it can run before the posted probe reload above
            // has finished.
            SetParamAfterPreset();
        }
    }

    @Override
    public void onNewPWmodeReady() {
        if (imgPWMode != null) {
            ShowPWImage();
        }
    }


    /**
     * Receives probe, gesture and view callbacks and reflects them in the scan screen. Any view change
     * is posted through runOnUiThread.
     */


    @Override
    public void onDepthSet(Float depth) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Probe.EnumMode mode = Probe.getMode();
                if (mImageView != null &&
                        (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PD)) {
                    mImageView.updateRoi();
                }
                // After a depth change, the PRF parameter list is refreshed in C, PD and PW modes.
                // The ROI is redrawn only in C and PD modes.
                if (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PD || mode == Probe.EnumMode.MODE_PW) {
                    Probe.refreshParamList(mode.getValue(), CommonId.ParamId.PARAM_PRF.getValue());
                }
            }
        });
    }

    @Override
    public void onDepthSetError(Float depth) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_depth_err));
                showToast(getString(R.string.set_depth_err));
            }
        });
    }

    @Override
    public void onFreqSet(Float freq) {
        // Under harmonic focus the shown frequency is twice the probe frequency. For example, 2.5
        // becomes "5" because "#.#" drops a trailing zero and keeps at most one decimal.
        float f_tx = 2 * Probe.getFreq();
        final DecimalFormat fmt = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String f_fx = fmt.format(f_tx);
        // The "H " prefix is added only when the B-mode focus method is HarmonicFocus. The text is
        // built here and only written to views on the UI thread.
        final String f_tx2 = (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) ? ("H " + f_fx) : f_fx;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The doubled value is shown only when THI is on and harmonic focus is active. In
                // every other case the raw probe frequency is shown.
                if (isTHIOn) {
                    if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                        txvXRx.setText(f_tx2);
                        txvRxPortrait.setText(f_tx2 + " " + getString(R.string.mhz));
                    } else {
                        txvXRx.setText(Probe.getFreq() + "");
                        txvRxPortrait.setText(Probe.getFreq() + " " + getString(R.string.mhz));
                    }
                } else {
                    txvXRx.setText(Probe.getFreq() + "");
                    txvRxPortrait.setText(Probe.getFreq() + " " + getString(R.string.mhz));
                }
            }
        });
    }

    @Override
    public void onFreqSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_freq_err));
                showToast(getString(R.string.set_freq_err));
            }
        });
    }

    @Override
    public void onTgcTableBmodeSetError(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), R.string.set_bmode_tgctable_err + "");
                showToast(getString(R.string.set_bmode_tgctable_err));
            }
        });
    }

    @Override
    public void onTgcTableCmodeSet(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a successful C-mode TGC table set, both C-mode gain checkboxes are shown
                // as checked.
                mChkC_GainCtrl.setChecked(true);
                mChkC_ByPwr.setChecked(true);
            }
        });
    }

    @Override
    public void onTgcTableCmodeSetError(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_cmode_tgctable_err));
                showToast(getString(R.string.set_cmode_tgctable_err));
            }
        });
    }

    @Override
    public void onScanlineMmodeSetError(Integer freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_mmode_scanline_err));
                showToast(getString(R.string.set_mmode_scanline_err));
            }
        });
    }

    @Override
    public void onColorPrfSet(Float freq) {
        Probe.EnumMode mode = Probe.getMode();
        // A redraw is posted only in C or PW mode, and only when the image view exists.
        if (mImageView != null &&
                (mode == Probe.EnumMode.MODE_C || mode == Probe.EnumMode.MODE_PW)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.invalidate();
                }
            });

        }
    }

    @Override
    public void onColorPrfSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_prf_err));
                showToast(getString(R.string.set_c_prf_err));
            }
        });
    }

    @Override
    public void onColorSensitivitySetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_sensitive_err));
                showToast(getString(R.string.set_c_sensitive_err));
            }
        });
    }

    @Override
    public void onColorNoiseSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_noise_err));
                showToast(getString(R.string.set_c_noise_err));
            }
        });
    }

    @Override
    public void onColorAngleSet(Float freq) {
        if (mImageView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.updateRoi();

                    // The M-line gate ratio is updated only in PW mode. The ROI is updated in
                    // every mode.
                    if (Probe.getMode() == Probe.EnumMode.MODE_PW ) {
                        mImageView.updateMLineGateRatio();
                    }
                }
            });
        }
    }

    @Override
    public void onColorAngleSetError(Float freq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "" + getString(R.string.set_c_angle_err));
                showToast(getString(R.string.set_c_angle_err));
            }
        });
    }

    @Override
    public void onUiEventDone(int eventId) {
        if (eventId == CommonId.UIEventCallbackId.UI_EVENT_SPATIAL_COMPOUND.getValue()) {
            updateLeftHandSideButtonsUI();
            // The depth array is refreshed before resetDepthUI is posted, so the seek bars and
            // depth text are rebuilt from the new list of depths.
            Probe.updateAllDepthArr();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetDepthUI();
                }
            });

            // The button is made clickable again and the progress dialog is hidden only after its
            // matching event id arrives.
            mBtnB_SpCompounding.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_FOCUS_BMODE.getValue()) {
            updateLeftHandSideButtonsUI();
            mBtnB_harmonicFocus.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_NEEDLE_ENHANCEMENT.getValue()) {
            updateLeftHandSideButtonsUI();
            mBtnB_NeedleEnhance.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_MULTI_FOCUS.getValue()) {
            updateLeftHandSideButtonsUI();
            mBtnB_MultiFocus.setClickable(true);
            setProgressDlgVisibility(false);
        }
        else if(eventId == CommonId.UIEventCallbackId.UI_EVENT_VIEW_EXTENSION.getValue()) {
            updateLeftHandSideButtonsUI();
            Probe.updateAllDepthArr();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetDepthUI();
                }
            });

            mBtnB_ViewExtension.setClickable(true);
            setProgressDlgVisibility(false);
        } else {
            // An unknown event id is only logged, so no button is re-enabled and the dialog stays
            // as it is.
            Log.d(getString(R.string.log_tag), "onUiEventDone, event id lost !, id= " + eventId);
        }
    }

    private void resetDepthUI() {
        Log.d(getString(R.string.log_tag), "SetParamAfterPreset -> UpdateUIAfterPreset");

        int progress = 0;
        for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllDepth().length; i++) {
            // Depths are floats, so an exact match could fail; a 0.1 tolerance is used instead. If
            // no entry matches, progress stays at index 0.
            if (Math.abs(DeviceConnActivity.uniqueProbe.getAllDepth()[i] - Probe.getDepth()) < 0.1) {
                progress = i;
                break;
            }
        }
        depProgress = progress;
        // Both seek bars use an index into getAllDepth(), so the maximum is the last index and the
        // two bars always share the same range and position.
        mDepthseekbar.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar.setProgress(progress);
        mDepthseekbar_half.setMax(DeviceConnActivity.uniqueProbe.getAllDepth().length - 1);
        mDepthseekbar_half.setProgress(progress);

        mImageView.resetDepthArray();

        txvXDepth.setText(getDepthDisplayValue(Probe.getDepth()) + " " + getString(R.string.cm));
    }

    private String getDepthDisplayValue(float depth) {
        // Any value of 1.0 or more counts as view extension on.
        if (enableViewExtension >= 1.0f) {
            // With view extension on, the shown depth is the vertical part of the slanted depth:
            // depth times the cosine of the view extension angle, read in degrees. For example, 10
            // cm at 30 degrees gives 10 × 0.866, shown as "8.7". Locale.ENGLISH keeps the decimal
            // point a dot.
            return String.format(Locale.ENGLISH, "%.1f", Math.cos(Math.toRadians(Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VIEW_EXTENSION_ANGLE.getValue()))) * depth);
        } else {
            // With view extension off, the depth is shown as the plain float text, without
            // rounding.
            return depth + "";
        }
    }

    /**
     * Screen that receives probe events by name and reflects them in the scan UI. View changes are
     * posted with runOnUiThread so they run on the UI thread whichever thread delivers the event.
     */


    @Override
    public void onDefineFuncSet(Integer id, final Float value, String xlse) {
        switch (xlse) {
            case "ON_DUAL_HEAD_PROBE_SWITCH":
                switchDualProbeType = true;

                break;
            case "ON_PW_GATE_LOCATION_SET":
                DeviceConnActivity.uniqueProbe.refreshParamList(Probe.EnumMode.MODE_PW.getValue(),
                        CommonId.ParamId.PARAM_PRF.getValue());

                break;
            case "ON_PW_DUPLEX_UPDATE":
                // 1 dp in pixels, truncated by the cast. At density 2.0 this is 2 px; at 0.75 it
                // is 0 px, so no border is drawn.
                int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                        getResources().getDisplayMetrics());
                // 0 dp is 0 px at any density; used to remove the border.
                int pixel0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
                        getResources().getDisplayMetrics());

                // Value bands: -1 or less closes duplex, 2 or more focuses both panes, [1, 2)
                // focuses the PW pane, and anything else focuses the B pane. The >= 2 test must
                // stay ahead of >= 1, or 2.5 would land in the PW-only branch.
                if (value <= -1.f) {
                    Log.d(getString(R.string.log_tag), "Close PW duplex");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgPWModeLyr.setPadding(pixel0, pixel0, pixel0, pixel0);
                            frmViewImage.setPadding(pixel0, pixel0, pixel0, pixel0);

                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_off);
                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_off);
                        }
                    });
                } else if (value >= 2.f) {

                    Log.d(getString(R.string.log_tag), "PW duplex");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgPWModeLyr.setPadding(pixel, pixel, pixel, pixel);
                            frmViewImage.setPadding(pixel, pixel, pixel, pixel);

                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_on);
                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_on);
                        }
                    });
                } else if (value >= 1.f) {
                    Log.d(getString(R.string.log_tag), "PW mode move");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgPWModeLyr.setPadding(pixel, pixel, pixel, pixel);
                            frmViewImage.setPadding(pixel0, pixel0, pixel0, pixel0);

                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_on);
                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_off);
                        }
                    });
                } else {
                    Log.d(getString(R.string.log_tag), "B mode move");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frmViewImage.setPadding(pixel, pixel, pixel, pixel);
                            imgPWModeLyr.setPadding(pixel0, pixel0, pixel0, pixel0);

                            frmViewImage.setBackgroundResource(R.drawable.duplex_focus_on);
                            imgPWModeLyr.setBackgroundResource(R.drawable.duplex_focus_off);
                        }
                    });
                }
                break;
            case "ON_IQ_SCAN":
                // 1 or more means on. The landscape and portrait icons are always switched
                // together.
                if (value.floatValue() >= 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgIQScan.setImageResource(R.drawable.icon_autoiq_on);
                            imgIQScanPortrait.setImageResource(R.drawable.icon_auto_iq_press);
                            showToast(getString(R.string.iq_scan_on));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgIQScan.setImageResource(R.drawable.icon_autoiq_default);
                            imgIQScanPortrait.setImageResource(R.drawable.icon_auto_iq);
                            showToast(getString(R.string.iq_scan_off));
                        }
                    });
                }

                break;
            case "ON_VOLTAGE_SET":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The same string goes to the landscape and portrait labels so both
                        // orientations agree.
                        txvXVoltage.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv),
                                getString(R.string.voltage_high_txv)));
                        txvVoltagePortrait.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv),
                                getString(R.string.voltage_high_txv)));
                    }
                });
                break;
            case "ON_RECONNECT_END":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDlgVisibility(false);
                        if (b_eng_open) {
                            txvEndExam.setTextColor(Color.parseColor("#fefefe"));
                        }

                        // value is unboxed, so 1.0 counts as success. Any other value, including
                        // 0.5, takes the failure path.
                        if (value == 1) {
                            switchReconnection =false;
                            if (!modeRecovery) {
                                applyPresetOptions(presetPosition);
                            }
                            if (checkEnterPWmode && !isRecording && !isMultiFrameRecording) {
                                // Cleared before posting so each set flag schedules the PW switch
                                // once. While recording, the flag stays set for a later reconnect.
                                checkEnterPWmode = false;
                                mHandler.postDelayed(runnableSwitchPrePWMode,500);
                            }
                        } else {
                            getConnectionError = true;
                            reConnectType = 0;

                            // isEndExam is set before any click, so a second failure event returns
                            // here instead of clicking again.
                            if (mImageView == null || isEndExam) return;
                            isEndExam = true;
                            // When bladderStatus is 1 the bladder capture button is clicked;
                            // otherwise the scan toggle is clicked only if scanning is shown. At
                            // most one of them is clicked.
                            if (bladderStatus == 1) {
                                imgBladderCapture.performClick();
                            } else if (scanOnUI) {
                                mToggleScan.performClick();
                            }

                        }

                    }
                });
                break;
            case "ON_SCI_STATUS_CHANGE":
                // Store the new limit, then force the destination width to be recomputed.
                depthLimitBySCI = value;
                DeviceConnActivity.uniqueProbe.forceGetDstWidthPx();
                break;
            case "ON_VIEW_EXT_STATUS_CHANGE":
                // Same as the SCI case, for the view-extension limit.
                depthLimitByViewExtension = value;
                DeviceConnActivity.uniqueProbe.forceGetDstWidthPx();
                break;
            case "ON_PRESET_APPLY":
                Log.d(getString(R.string.log_tag), "ON_PRESET_APPLY");

                reConnect_On = true;
                // The cast binds to the frame rate before the division, so 25.9 fps becomes 25,
                // then 12 by integer division.
                frameCountAfterPreset = (int) DeviceConnActivity.uniqueProbe.getFrameRateBmode() / 2;
                // firstSetProbe is set straight after posting, so a second preset arriving within
                // the 50 ms still does not start a second scan.
                if (!firstSetProbe) {
                    // first preset after entering: start scanning shortly after
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // startScan runs on a new thread rather than the handler's thread.
                            // doSetParaAfterPreset is set before it is called.
                            new Thread() {
                                @Override
                                public void run() {
                                    Log.d(MainActivity2.this.getString(R.string.log_tag),
                                            "intent to MainActivity2 -> ON_PRESET_APPLY: uniqueProbe.startScan() based on firstSetProbe is called");
                                    doSetParaAfterPreset = true;
                                    DeviceConnActivity.uniqueProbe.startScan();
                                }
                            }.start();

                        }
                    }, 50);
                    firstSetProbe = true;
                } else {
                    Log.d(getString(R.string.log_tag),
                            "BP button ->ON_PRESET_APPLY: call SetParamAfterPreset");
                }
                // Re-read on every preset, defaulting to false, and stored in a static field on
                // Probe before the charge mode is sent.
                Probe.setChargeWhileScanning = prefs.
                        getBoolean("LEL_SYS_SETTING_CHARGE_WHILE_SCANNING", false);
                if (Probe.setChargeWhileScanning) {
                    DeviceConnActivity.uniqueProbe.
                            LelSetParam(0,
                                    CommonId.ParamId.SYS_CHARGE_CONTROL.getValue(),
                                    CommonId.ChargeModeId.CHARGE_IN_SCAN.getValue());
                } else {
                    DeviceConnActivity.uniqueProbe.
                            LelSetParam(0,
                                    CommonId.ParamId.SYS_CHARGE_CONTROL.getValue(),
                                    CommonId.ChargeModeId.NO_CHARGE_IN_SCAN.getValue());
                }
                // Reconnect is enabled (1.0) after every preset, the first included.
                DeviceConnActivity.uniqueProbe.
                        LelSetParam(0,
                                CommonId.ParamId.PARAM_ENABLE_RECONNECT.getValue(), 1.0F);
                break;
            case "ON_COLOR_MAP_CHANGE":
                Log.d(getString(R.string.log_tag), "Reload color map from kernel");

                // C and PW both use the C colour array, and PD uses its own. Any other mode keeps
                // the current array.
                if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_C
                        || DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW) {
                    DeviceConnActivity.uniqueProbe.presentOrPastValueHelper.setCurrColorArray(Probe.EnumMode.MODE_C.getValue());
                } else if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PD) {
                    DeviceConnActivity.uniqueProbe.presentOrPastValueHelper.setCurrColorArray(Probe.EnumMode.MODE_PD.getValue());
                }

                break;
        }
    }

    @Override
    public void onDefineFuncSetError(final Integer id, Float value, final String xlse) {
        // 462: kernel bug report
        if (id == 462) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(getString(R.string.log_tag), "Kernel error: " + xlse);
                    TraceInfo4Debug.printKernelBugMessage(xlse);
                }
            });
        } else {
            // Each known error is logged and toasted on the UI thread with the same string
            // resource.
            switch (xlse) {
                case "ON_GATE_PW_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_pw_gate_err));
                            showToast(getString(R.string.set_pw_gate_err));
                        }
                    });
                    break;
                case "ON_SCANLINEPWMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_pwmode_scanline_err));
                            showToast(getString(R.string.set_pwmode_scanline_err));
                        }
                    });
                    break;
                case "ON_FRAMERATEBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_b_frame_rate_err));
                            showToast(getString(R.string.set_b_frame_rate_err));
                        }
                    });
                    break;
                case "ON_COLORWALLFILTER_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_c_wall_fliter_err));
                            showToast(getString(R.string.set_c_wall_fliter_err));
                        }

                    });
                    break;
                case "ON_CYCLENUMCMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_c_cycle_err));
                            showToast(getString(R.string.set_c_cycle_err));
                        }
                    });
                    break;
                case "ON_FRAMERATECMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_c_frame_rate_err));
                            showToast(getString(R.string.set_c_frame_rate_err));
                        }
                    });
                    break;
                case "ON_COMPOUNDNUMBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_b_compound_err));
                            showToast(getString(R.string.set_b_compound_err));
                        }
                    });
                    break;
                case "ON_CYCLENUMBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_b_cycle_err));
                            showToast(getString(R.string.set_b_cycle_err));
                        }
                    });
                    break;
                case "ON_FREEZETIMER_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_freeze_timer_err));
                            showToast(getString(R.string.set_freeze_timer_err));
                        }
                    });
                    break;
                case "ON_SCANLINESBMODE_SET_ERROR":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getString(R.string.log_tag), getString(R.string.set_bmode_scanlines_err));
                            showToast(getString(R.string.set_bmode_scanlines_err));
                        }
                    });
                    break;
                default:
                    // Names not listed are only logged, on the calling thread, with the id.
                    Log.d(getString(R.string.log_tag), "onCallback JNI lost event from jni, id= " + id);
                    break;
            }
        }
    }

    @Override
    public void onScanStartedError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), getString(R.string.scan_start_err));
                showToast(getString(R.string.scan_start_err));
            }
        });

    }

    /**
     * Main screen activity: draws B-mode, M-mode, PW-mode and motion sensor images,
     * the status readouts for temperature, battery and Wi-Fi, and the time axis
     * drawn over PW images.
     */


    public void setBnCnMmodeImage(final Bitmap fbmp , final Bitmap fbmp_M
            ,final Bitmap fbmp_Bladder) {

        // Counts every call, including frames shown as blank.
        this.frameCount++;
        if(CurrBitmapNull==null){
            CurrBitmapNull = Bitmap.createBitmap(fbmp.getWidth(),fbmp.getHeight(), Bitmap.Config.ARGB_8888);
        } else{
            // The blank bitmap is rebuilt whenever the incoming frame size changes, so it always
            // matches the B-mode image it stands in for.
            if (CurrBitmapNull.getWidth() != fbmp.getWidth() || CurrBitmapNull.getHeight() != fbmp.getHeight()) {
                CurrBitmapNull = null;
                CurrBitmapNull = Bitmap.createBitmap(fbmp.getWidth(), fbmp.getHeight(), Bitmap.Config.ARGB_8888);
            }
        }
        // A new thread is started per frame only to post to the UI thread. All view updates below
        // run on the UI thread.
        new Thread() {
            public void run() {
                MainActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgScanWifiSignal.setImageResource(WifiControl.wifiSignal0to5ImageId( WifiControl.getConnectedRssi() ));
                        mTextViewScanWifiSignal.setText(WifiControl.getConnectedRssi()+"");
                        if(MainActivity2.this.mImageView!=null && MainActivity2.this.imgMMode!=null) {
                            if(fbmp!=null && MainActivity2.this.firstSetProbe==true) {
                                // Real frames appear only once more than 8 frames have arrived.
                                // Calls 1 to 9 show the blank bitmap, and call 10 is the first
                                // real image.
                                if(miUpdateNewSizeBmp> 8) {
                                    if (stopSetBitmap == false) {
                                        mImageView.setImageBitmap(fbmp);
                                        setBladderCapture(fbmp_Bladder);
                                    }
                                }else{
                                    // Show a blank frame for the first frames after a size change
                                    mImageView.setImageBitmap(CurrBitmapNull);
                                    if(miUpdateNewSizeBmp<=8)
                                        miUpdateNewSizeBmp++;

                                    // The counter reaches exactly 8 on the eighth blank frame. The
                                    // progress dialog is hidden there only in B mode, one frame
                                    // before real images start.
                                    if((miUpdateNewSizeBmp==8
                                            && mode == Probe.EnumMode.MODE_B)){
                                        setProgressDlgVisibility(false);
                                    }

                                }
                            }
                            if(fbmp_M!= null ) {
                                Bitmap MRulerimage_L = mImageView.getMRulerImg_L(imgMModeRuler1.getWidth(), imgMModeRuler1.getHeight());
                                Bitmap MRulerimage_R = mImageView.getMRulerImg_R(imgMModeRuler2.getWidth(), imgMModeRuler2.getHeight());
                                imgMMode.setImageBitmap(fbmp_M);
                                imgMModeRuler1.setImageBitmap(MRulerimage_L);
                                imgMModeRuler2.setImageBitmap(MRulerimage_R);
                            }

                            if(fbmp_M!= null && bMotionData_Show==false) {
                                Bitmap MRulerimage_L = mImageView.getMRulerImg_L(imgMModeRuler1.getWidth(), imgMModeRuler1.getHeight());
                                Bitmap MRulerimage_R = mImageView.getMRulerImg_R(imgMModeRuler2.getWidth(), imgMModeRuler2.getHeight());
                                imgMMode.setImageBitmap(fbmp_M);
                                imgMModeRuler1.setImageBitmap(MRulerimage_L);
                                imgMModeRuler2.setImageBitmap(MRulerimage_R);
                            }else if(fbmp_M!= null && bMotionData_Show==true){
                                // Plot the motion sensor curves into the motion data buffer
                                CanvasMotionData = new Canvas(MotionDataBitmapBuffer);
                                PaintMotionData = new Paint();
                                PaintMotionData.setColor(Color.WHITE);
                                PaintMotionData.setStyle(Paint.Style.STROKE);
                                PaintMotionData.setStrokeWidth(2);
                                // Row 1024 is the zero axis. Columns 0 and 1023 border the 1024 px
                                // plot width.
                                CanvasMotionData.drawLine(0,1024,1024,1024,PaintMotionData);
                                CanvasMotionData.drawLine(0,0,0,2048,PaintMotionData);
                                CanvasMotionData.drawLine(1023,0,1023,2048,PaintMotionData);
                                for(int index=0;index<(DeviceConnActivity.uniqueProbe.getScanlinesBmode()/16);index++) {
                                    // The previous positions are saved before the new ones are
                                    // computed, so each segment joins the last sample to the
                                    // current one across frames.
                                    mCounter_pre = mCounter;
                                    Acc_x_plot_y_pre = Acc_x_plot_y;
                                    Acc_y_plot_y_pre = Acc_y_plot_y;
                                    Acc_z_plot_y_pre = Acc_z_plot_y;
                                    Gyro_wx_plot_y_pre = Gyro_wx_plot_y;
                                    Gyro_wy_plot_y_pre = Gyro_wy_plot_y;
                                    Gyro_wz_plot_y_pre = Gyro_wz_plot_y;
                                    // With 256 B-mode scanlines there are 16 samples per frame,
                                    // advanced 1 px each; any other count advances 2 px per
                                    // sample.
                                    if(DeviceConnActivity.uniqueProbe.getScanlinesBmode()/16 == 16)
                                        mCounter += 1.0f;
                                    else
                                        mCounter += 2.0f;
                                    // Once past column 1024 the plot wraps. The buffer is cleared
                                    // to black and drawing restarts at column 0, so the first
                                    // segment after a wrap is vertical at x = 0, from the last
                                    // sample's row to the new one.
                                    if(mCounter>1024) {
                                        MotionDataBitmapBuffer.eraseColor(Color.BLACK);
                                        mCounter = 0;
                                        mCounter_pre = 0;
                                    }
                                    PaintMotionData.setColor(getResources().getColor(R.color.theme_red));
                                    // Maps a sample to a row with y = 1024 - v/32000*1024, so 0
                                    // lands on the axis at row 1024, 16000 on row 512, -16000 on
                                    // row 1536. The range ±32000 spans rows 0 to 2048.
                                    Acc_x_plot_y = 1024-(int)((cMotionSensorData.Acc_x[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Acc_x_plot_y_pre,mCounter,Acc_x_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.theme_blue));
                                    Acc_y_plot_y = 1024-(int)((cMotionSensorData.Acc_y[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Acc_y_plot_y_pre,mCounter,Acc_y_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.button_default));
                                    Acc_z_plot_y = 1024-(int)((cMotionSensorData.Acc_z[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Acc_z_plot_y_pre,mCounter,Acc_z_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.main_color_red_light));
                                    Gyro_wx_plot_y = 1024-(int)((cMotionSensorData.Gyro_wx[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Gyro_wx_plot_y_pre,mCounter,Gyro_wx_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.grey_400));
                                    Gyro_wy_plot_y = 1024-(int)((cMotionSensorData.Gyro_wy[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Gyro_wy_plot_y_pre,mCounter,Gyro_wy_plot_y,PaintMotionData);
                                    PaintMotionData.setColor(getResources().getColor(R.color.yellow));
                                    Gyro_wz_plot_y = 1024-(int)((cMotionSensorData.Gyro_wz[index] / 32000.0f) * 1024.0f);
                                    CanvasMotionData.drawLine(mCounter_pre,Gyro_wz_plot_y_pre,mCounter,Gyro_wz_plot_y,PaintMotionData);
                                    imgMMode.setImageBitmap(fbmp_M);
                                }
                            }
                             if(bMotionData_Show == true) {
                                 m_txvGlobal_time.setVisibility(View.VISIBLE);
                                 // Only the first sample of each motion array is shown as text.
                                 m_txvGlobal_time.setText("G.Time:"+Long.toString(cMotionSensorData.Global_time[0]));
                                 m_txvAcc_x.setVisibility(View.VISIBLE);
                                 m_txvAcc_x.setTextColor(getResources().getColor(R.color.theme_red));
                                 m_txvAcc_x.setText("AccX:"+Float.toString(cMotionSensorData.Acc_x[0]));
                                 m_txvAcc_y.setVisibility(View.VISIBLE);
                                 m_txvAcc_y.setTextColor(getResources().getColor(R.color.theme_blue));
                                 m_txvAcc_y.setText("AccY:"+Float.toString(cMotionSensorData.Acc_y[0]));
                                 m_txvAcc_z.setVisibility(View.VISIBLE);
                                 m_txvAcc_z.setTextColor(getResources().getColor(R.color.button_default));
                                 m_txvAcc_z.setText("AccZ:"+Float.toString(cMotionSensorData.Acc_z[0]));
                                 m_txvGyro_wx.setVisibility(View.VISIBLE);
                                 m_txvGyro_wx.setTextColor(getResources().getColor(R.color.main_color_red_light));
                                 m_txvGyro_wx.setText("GyroWx:"+Float.toString(cMotionSensorData.Gyro_wx[0]));
                                 m_txvGyro_wy.setVisibility(View.VISIBLE);
                                 m_txvGyro_wy.setTextColor(getResources().getColor(R.color.grey_400));
                                 m_txvGyro_wy.setText("GyroWy:"+Float.toString(cMotionSensorData.Gyro_wy[0]));
                                 m_txvGyro_wz.setVisibility(View.VISIBLE);
                                 m_txvGyro_wz.setTextColor(getResources().getColor(R.color.yellow));
                                 m_txvGyro_wz.setText("GyroWz:"+Float.toString(cMotionSensorData.Gyro_wz[0]));
                            }else {
                                 m_txvGlobal_time.setVisibility(View.GONE);
                                 m_txvAcc_x.setVisibility(View.GONE);
                                 m_txvAcc_y.setVisibility(View.GONE);
                                 m_txvAcc_z.setVisibility(View.GONE);
                                 m_txvGyro_wx.setVisibility(View.GONE);
                                 m_txvGyro_wy.setVisibility(View.GONE);
                                 m_txvGyro_wz.setVisibility(View.GONE);
                             }

                        }
                    }
                });
            }
        }.start();
    }

    public void SetPWImage(final Bitmap fbmp_PW){
        // Returns until the ruler views have been laid out, since the ruler bitmaps are sized from
        // them.
        if(imgPWModeRuler1.getWidth()<=0 || imgPWModeRuler2.getHeight()<=0) return;
        final Bitmap ImgPWLbitmap = mImageView.getPwRulerImg_L(imgPWModeRuler1.getWidth(), imgPWModeRuler1.getHeight());
        final Bitmap ImgPWRbitmap = mImageView.getPwRulerImg_R(imgPWModeRuler2.getWidth(), imgPWModeRuler2.getHeight());
        // System info index 0 is read as temperature and index 1 as battery. Both are read on the
        // calling thread; only the view updates are posted.
        final int Temperature_tmp = (int) Probe.LelGetSystemInfo(0);
        final int BatteryLevel_tmp = (int) Probe.LelGetSystemInfo(1);
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {

                // The PW scale is started once, on the first PW frame, in slot 0 (a mode switch
                // between the PW buffer's set-up and this frame leaves the index at -1).
                if(!iPeakLineFirstDraw){
                    iPeakLineFirstDraw = true;
                    imgPWMode.setPwScaleValueIndex(0);
                    imgPWMode.startPWScaleValue();
                }

                imgScanWifiSignal.setImageResource(WifiControl.wifiSignal0to5ImageId( WifiControl.getConnectedRssi() ));
                mTextViewScanWifiSignal.setText(WifiControl.getConnectedRssi()+"");

                if (fbmp_PW != null) {
                    imgPWMode.setImageBitmap(fbmp_PW);
                    // The baseline percentage is measured from the bottom of the view. For
                    // example, a height of 400 and a baseline of 25 give row 300. Reversed display
                    // measures it from the top instead, giving row 100.
                    float baseline = imgPWMode.getHeight() * (1.0f - (float)DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100.0f);
                    if(DeviceConnActivity.uniqueProbe.getPWReverse()==true) {
                        float newBaseline;
                        newBaseline = imgPWMode.getHeight() * ((float) DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100.0f);
                        baseline = newBaseline;
                    }
                    imgPWMode.setPWBsaeline((int) baseline);
                }
                // Rulers are not replaced while a peak change is flagged.
                if (ImgPWRbitmap != null && iPeakChange==false) {
                    imgPWModeRuler1.setImageBitmap(ImgPWLbitmap);
                    imgPWModeRuler2.setImageBitmap(ImgPWRbitmap);
                }
                // Views refresh only when a value changes. A first reading equal to the default 0
                // leaves them as laid out.
                if (Temperature != Temperature_tmp) {
                    Temperature = Temperature_tmp;
                    imgTemperature.setImageResource(TemperatureControl.temperatureLevel(Temperature));
                    mTextViewTemperature.setText(Integer.toString(Temperature) + " °C");
                }
                if (BatteryLevel != BatteryLevel_tmp) {
                    BatteryLevel = BatteryLevel_tmp;
                    imgScanBatteryLevel.setImageResource(BatteryControl.batteryLevel(BatteryLevel) );
                    textViewBatteryLevel.setText(BatteryLevel+"%");
                }

            }
        });
        // The peak-change flag is cleared on the calling thread once the UI update has been
        // posted.
        iPeakChange = false;
    }


    /**
     * Draws the PW time scale: second marks, half-second marks and tenth-second ticks.
     * @param cn pw bitmap draw view
     */
    void drawTimeInfo(int progress1, Canvas cn, Bitmap obmp) {
        if (timePaint == null) {
            timePaint = new Paint();
            timePaint.setColor(Color.WHITE);
            timePaint.setAntiAlias(true);
            timePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            timePaint.setTextSize(20);
        }
        for (int i = 0;obmp!=null&&i < obmp.getWidth() ; i++) {
            // With a frame rate of 0 or less, nothing is drawn. A null bitmap also draws nothing.
            if(DeviceConnActivity.uniqueProbe.LelGetPWFPS()>0){
                // n is the column's position within its second, counted in PW frames. For example,
                // with 50 fps and progress1 = 120, column 30 gives n = 0 and is the 3 s mark.
                // Java's % keeps negative positions negative, and the d >= 0 checks skip their
                // labels.
                float n = (i+progress1) % DeviceConnActivity.uniqueProbe.LelGetPWFPS();

                if(n == 0){
                    timePaint.setStrokeWidth(4);
                    cn.drawLine(i, 0, i, 20, timePaint);
                    timePaint.setStrokeWidth(1);
                    // Text size is set per mark because second and half-second labels use 30 and
                    // 15. The initial size of 20 is always overridden before drawing.
                    timePaint.setTextSize(30);

                    // Integer division gives whole seconds. The label sits 10 px left of the mark,
                    // except at absolute column 0 where it would be clipped.
                    int d = (i + progress1) / DeviceConnActivity.uniqueProbe.LelGetPWFPS();
                    if(d>=0){
                        cn.drawText(d + "s", i - ((progress1 + i) == 0 ? 0 : 10), 40, timePaint);
                    }
                }
                // Integer halving. At 25 fps the half mark falls on n = 12, labelled 12/25 = 0.48
                // and printed as "0.5".
                if(n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()/2){
                    timePaint.setStrokeWidth(4);
                    cn.drawLine(i,0,i,14,timePaint);
                    timePaint.setStrokeWidth(1);
                    timePaint.setTextSize(15);

                    float d = (float)(i + progress1) / DeviceConnActivity.uniqueProbe.LelGetPWFPS();
                    if(d>=0){
                        // Locale.ENGLISH keeps a decimal point regardless of the device locale.
                        cn.drawText(String.format(Locale.ENGLISH, "%.1f", d) + "s", i - 10, 28, timePaint);
                    }
                }

                // Tenth ticks for k = 1..4 and 6..9; k = 5 is the half mark. Below 10 fps, fps/10
                // is 0, so a tick also lands on the second mark.
                if(n == DeviceConnActivity.uniqueProbe.LelGetPWFPS()/10 || n == DeviceConnActivity.uniqueProbe.LelGetPWFPS()*2/10
                        || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*3/10 || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*4/10
                        || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*6/10 || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*7/10
                        || n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*8/10 ||n==DeviceConnActivity.uniqueProbe.LelGetPWFPS()*9/10) {
                    timePaint.setStrokeWidth(3);
                    cn.drawLine(i, 0, i, 8, timePaint);
                }
            }
        }
    }


    /**
     * Refreshes the B-mode side-panel buttons from the probe's current parameters. Spatial
     * compounding, multi focus, view extension and needle enhancement exclude each other: while
     * one is on, the other three are made unclickable. Each block below can overwrite the
     * clickability set by an earlier one, so the order of the blocks decides the final state.
     */
    private void updateLeftHandSideButtonsUI() {
        // The parameters are floats read on the calling thread. A value below 1 counts as off, and
        // 1 or above counts as on. They are stored in fields, so if this runs twice before the
        // first Runnable executes, both runs show the latest values. Only focus is captured per
        // call.
        enableSpatialCompounding = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_SPATIAL_COMPOUNDING.getValue());
        enableNeedleEnhancement = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue());
        enableViewExtension = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VIEW_EXTENSION.getValue());
        enableMultiFocus = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue());
        currentDepth = Probe.getDepth();
        final int focus = DeviceConnActivity.uniqueProbe.getFocusBmode();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //SCI
                if (enableSpatialCompounding < 1) {
                    mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_off) + ")");
                    mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    txvCurrentSciStatus.setText("SCI (off)");
                    // With spatial compounding off, multi focus unlocks only if needle enhancement
                    // and view extension are also off.
                    if (enableNeedleEnhancement < 1 && enableViewExtension < 1) {
                        mBtnB_MultiFocus.setClickable(true);
                    }

                    if (enableNeedleEnhancement < 1 && enableMultiFocus < 1) {
                        // View extension is offered only while the depth stays below
                        // depthLimitByViewExtension (11.9) and is locked at 11.9 or deeper. The
                        // same check repeats in the multi-focus and needle blocks because
                        // whichever block runs last decides.
                        if (currentDepth < depthLimitByViewExtension) {
                            mBtnB_ViewExtension.setClickable(true);
                        } else {
                            mBtnB_ViewExtension.setClickable(false);
                        }
                    }

                } else {
                    mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_on) + ")");
                    mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    txvCurrentSciStatus.setText("SCI (on)");
                    // With spatial compounding on, multi focus and view extension stay locked. The
                    // later blocks re-enable them only when spatial compounding is below 1.
                    mBtnB_MultiFocus.setClickable(false);
                    mBtnB_ViewExtension.setClickable(false);

                }

                if (enableMultiFocus >= 1) {
                    mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_on));
                    mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    mBtnB_MultiFocusDepthRatio.setVisibility(View.VISIBLE);
                    // While multi focus is on, the depth-ratio button is shown and every other
                    // exclusive mode is locked.
                    mBtnB_NeedleEnhance.setClickable(false);
                    mBtnB_SpCompounding.setClickable(false);
                    mBtnB_ViewExtension.setClickable(false);
                } else {
                    mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_off));
                    mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_MultiFocusDepthRatio.setVisibility(View.GONE);
                    // Needle enhancement is offered here only when harmonic imaging and view
                    // extension are both off.
                    if (focus != Probe.EnumMethod.HarmonicFocus.getValue() && enableViewExtension < 1)
                        mBtnB_NeedleEnhance.setClickable(true);
                    if (enableNeedleEnhancement < 1 && enableViewExtension < 1) {
                        mBtnB_SpCompounding.setClickable(true);
                    }
                    if (enableNeedleEnhancement < 1 && enableSpatialCompounding < 1) {
                        if (currentDepth < depthLimitByViewExtension) {
                            mBtnB_ViewExtension.setClickable(true);
                        } else {
                            mBtnB_ViewExtension.setClickable(false);
                        }
                    }

                }


                //View Extension
                if (enableViewExtension < 1) {
                    mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_off) + ")");
                    mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    if (focus != Probe.EnumMethod.HarmonicFocus.getValue() && enableMultiFocus < 1)
                        mBtnB_NeedleEnhance.setClickable(true);
                    if (enableNeedleEnhancement < 1 && enableMultiFocus < 1) {
                        mBtnB_SpCompounding.setClickable(true);
                    }
                    if (enableNeedleEnhancement < 1 && enableSpatialCompounding < 1) {
                        mBtnB_MultiFocus.setClickable(true);
                    }

                } else {
                    mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_on) + ")");
                    mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    // While view extension is on, multi focus, spatial compounding and needle
                    // enhancement are locked.
                    mBtnB_MultiFocus.setClickable(false);
                    mBtnB_SpCompounding.setClickable(false);
                    mBtnB_NeedleEnhance.setClickable(false);

                }

                //Needle Enhance
                if (enableNeedleEnhancement >= 1) {
                    mBtnB_NeedleEnhance.setText(getString(R.string.b_needle_enhance_on));
                    mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    mBtnB_NeedleAngle.setVisibility(View.VISIBLE);
                    mBtnB_NeedleGain.setVisibility(View.VISIBLE);
                    imgBtnDual_B.setVisibility(View.GONE);
                    // Engineering-only needle controls appear only when b_eng_open is set. They
                    // are hidden whenever needle enhancement is off, whatever b_eng_open is.
                    if (b_eng_open) {
                        mBtnB_needleEnhancementParam.setVisibility(View.VISIBLE);
                        mBtnB_needleEnhancementParamAdjust.setVisibility(View.VISIBLE);
                        mBtnB_needleEnhanceOutputRawImage.setVisibility(View.VISIBLE);
                        mBtnB_needleFrequency.setVisibility(View.VISIBLE);
                    }
                    // While needle enhancement is on, harmonic imaging is locked along with the
                    // other exclusive modes.
                    mBtnB_MultiFocus.setClickable(false);
                    mBtnB_SpCompounding.setClickable(false);
                    mBtnB_harmonicFocus.setClickable(false);
                    mBtnB_ViewExtension.setClickable(false);

                } else {
                    mBtnB_NeedleEnhance.setText(getString(R.string.b_needle_enhance_off));
                    mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    mBtnB_NeedleAngle.setVisibility(View.GONE);
                    mBtnB_NeedleGain.setVisibility(View.GONE);
                    mBtnB_needleEnhancementParam.setVisibility(View.GONE);
                    mBtnB_needleEnhancementParamAdjust.setVisibility(View.GONE);
                    mBtnB_needleEnhanceOutputRawImage.setVisibility(View.GONE);
                    mBtnB_needleFrequency.setVisibility(View.GONE);
                    if (enableSpatialCompounding < 1 && enableViewExtension < 1) {
                        mBtnB_MultiFocus.setClickable(true);
                    }
                    if (enableMultiFocus < 1 && enableSpatialCompounding < 1) {
                        if (currentDepth < depthLimitByViewExtension) {
                            mBtnB_ViewExtension.setClickable(true);
                        } else {
                            mBtnB_ViewExtension.setClickable(false);
                        }
                    }
                    if (enableViewExtension < 1 && enableMultiFocus < 1) {
                        mBtnB_SpCompounding.setClickable(true);
                    }
                    // Harmonic imaging is locked only while needle enhancement is on.
                    mBtnB_harmonicFocus.setClickable(true);

                }


                // This runs after the mode blocks, so it overrides any earlier enabling. At or
                // beyond depthLimitBySCI, spatial compounding cannot be toggled even with every
                // other mode off.
                if (currentDepth >= depthLimitBySCI) {
                    mBtnB_SpCompounding.setClickable(false);
                }
                // Feature visibility is updated only in B mode. In other modes the buttons keep
                // whatever visibility they already had.
                if (Probe.getMode() == Probe.EnumMode.MODE_B) {
                    // Harmonic imaging on linear probes, spatial compounding, multi focus and view
                    // extension all require FPGA revision 34256 or later. The same minimum
                    // revision gates all four checks.
                    if ((Probe.mUIFeature.isConvexTHI() || Probe.mUIFeature.isPhaseArray() || Probe.mUIFeature.isMicroConvex() ||
                            Probe.mUIFeature.isMicroConvexTHISL() || Probe.mUIFeature.isEndo()) ||
                            (Probe.mUIFeature.isLinear() && LelJNI.LelGetFpgaRev() >= 34256)) {
                        mBtnB_harmonicFocus.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_harmonicFocus.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isLinear() && LelJNI.LelGetFpgaRev() >= 34256) {
                        mBtnB_SpCompounding.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_SpCompounding.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isMultiFocus() && LelJNI.LelGetFpgaRev() >= 34256) {
                        mBtnB_MultiFocus.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_MultiFocus.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isViewExtension() && LelJNI.LelGetFpgaRev() >= 34256) {
                        mBtnB_ViewExtension.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_ViewExtension.setVisibility(View.GONE);
                    }

                    // The needle enhancement button needs both the user setting (false when never
                    // stored) and probe support.
                    if (prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false) && Probe.mUIFeature.isNeedleEnhanceUse()) {
                        mBtnB_NeedleEnhance.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_NeedleEnhance.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isTDI()) {
                        mBtnB_TD.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_TD.setVisibility(View.GONE);
                    }

                    if (Probe.mUIFeature.isElastography()) {
                        mBtnB_Elastography.setVisibility(View.VISIBLE);
                    } else {
                        mBtnB_Elastography.setVisibility(View.GONE);
                    }
                    // The dual-screen B button is shown only in normal dual-screen, outside BB
                    // mode, without up/down mirroring and with needle enhancement off. Otherwise
                    // it keeps its earlier visibility, and the needle block hides it while needle
                    // enhancement is on.
                    if (mIsNormalDualScreen && !isBBmode() && !mirrorUpDownStatus) {
                        if (enableNeedleEnhancement < 1) {
                            imgBtnDual_B.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (Probe.sysGainRange0_100) {
                    // Maps dynamic range onto a 0-100 scale: DR 10 shows 0, DR 53 shows 50 and DR
                    // 96 shows 100.
                    txvXDR.setText("" + (DeviceConnActivity.uniqueProbe.getDr() - 10) * 100 / 86);
                    txvDRPortrait.setText("" + (DeviceConnActivity.uniqueProbe.getDr() - 10) * 100 / 86);
                } else {
                    txvXDR.setText(DeviceConnActivity.uniqueProbe.getDr()+ " dB");
                    txvDRPortrait.setText(DeviceConnActivity.uniqueProbe.getDr()+ " dB");
                }

                if (focus == Probe.EnumMethod.HarmonicFocus.getValue()) {
                    isTHIOn = true;
                    mBtnB_harmonicFocus.setText(getString(R.string.b_thi_status_on));
                    mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    // Harmonic imaging displays twice the probe frequency, so 3.25 shows "H 6.5".
                    // "#.#" drops a trailing zero, so 2.5 shows "H 5". English symbols keep the
                    // decimal separator a dot in every locale.
                    float THIFreq = Probe.getFreq() * 2;
                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    String dStr = df.format(THIFreq);
                    txvXRx.setText("H " + dStr);
                    txvRxPortrait.setText("H " + dStr + " " + getString(R.string.mhz));
                    // Voltage level is hidden during harmonic imaging. In the other branch it is
                    // shown only for micro-convex probes while the freeze timer button is visible.
                    mBtnB_VoltageLevel.setVisibility(View.GONE);
                    // txt_MiTi is allocated once and reused. Slot 0 feeds the MI views and slot 1
                    // the TI views.
                    if (txt_MiTi == null) {
                        txt_MiTi = new String[2];
                    }
                    Probe.mUIFeature.getMiTi(5, txt_MiTi);
                    txvXMI.setText(txt_MiTi[0]);
                    txvXTI.setText(txt_MiTi[1]);
                    txvMIPortrait.setText(txt_MiTi[0]);
                    txvTIPortrait.setText(txt_MiTi[1]);


                    // Needle enhancement cannot be toggled while harmonic imaging is on. This
                    // comes after the needle block, so it overrides any enabling made there.
                    mBtnB_NeedleEnhance.setClickable(false);

                } else {
                    isTHIOn = false;
                    mBtnB_harmonicFocus.setText(getString(R.string.b_thi_status_off));
                    mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    float rxFreq = Probe.getRxFreq();
                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    String dStr = df.format(rxFreq);
                    /**normal mode */
                    txvXRx.setText(Probe.getFreq() + "");
                    /** small portrait */
                    txvRxPortrait.setText(Probe.getFreq() + " " + getString(R.string.mhz));
                    if (Probe.mUIFeature.isMicroConvex() && mBtnB_freeze_timer.getVisibility() == View.VISIBLE) {
                        mBtnB_VoltageLevel.setVisibility(View.VISIBLE);
                    }
                    if (txt_MiTi == null) {
                        txt_MiTi = new String[2];
                    }
                    Probe.mUIFeature.getMiTi(Probe.EnumMode.MODE_B.getValue(), txt_MiTi);
                    txvXMI.setText(txt_MiTi[0]);
                    txvXTI.setText(txt_MiTi[1]);
                    txvMIPortrait.setText(txt_MiTi[0]);
                    txvTIPortrait.setText(txt_MiTi[1]);

                    //Needle Enhance
                    if (enableMultiFocus < 1 && enableViewExtension < 1)
                        mBtnB_NeedleEnhance.setClickable(true);

                }


                float[] para = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_IQ_GAIN_ADJUST.getValue());
                // Expects at least eight IQ gain values, one for each slider index 0-7. A shorter
                // array throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 8; i++) {
                    mIQGainSeekBar.setProgress(i, para[i]);
                }

                // Colouring must stay after every clickability change above. An unclickable button
                // is greyed whatever its on/off state, and a clickable one gets the on or off
                // colour.
                if (mBtnB_SpCompounding.isClickable()) {
                    if (enableSpatialCompounding >= 1) {
                        mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_SpCompounding.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_MultiFocus.isClickable()) {
                    if (enableMultiFocus >= 1) {
                        mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }

                } else {
                    mBtnB_MultiFocus.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_ViewExtension.isClickable()) {
                    if (enableViewExtension >= 1) {
                        mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_ViewExtension.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_NeedleEnhance.isClickable()) {
                    if (enableNeedleEnhancement >= 1) {
                        mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_NeedleEnhance.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_NeedleEnhance.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }
                if (mBtnB_harmonicFocus.isClickable()) {
                    if (focus == Probe.EnumMethod.HarmonicFocus.getValue()){
                        mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_on));
                    } else {
                        mBtnB_harmonicFocus.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.parameter_button_text_off));
                    }
                } else {
                    mBtnB_harmonicFocus.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                }

            }
        });
    }


	private ArrayList<SetInfo> mListPresettings = null;


	private void updateColorInvertUI(){
		Probe probe = DeviceConnActivity.uniqueProbe;
		float nInvert = Probe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_NEG_INV.getValue());

		// Any value of 1.0 or above counts as on.
		if(nInvert >= 1.0f){
			mBtnC_colorInvert.setText(getString(R.string.c_invert_on));
			mBtnC_colorInvert.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));

		}else{
			mBtnC_colorInvert.setText(getString(R.string.c_invert_off));
			mBtnC_colorInvert.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
		}

	}

	private void updateDPDUI(){

		Probe probe = DeviceConnActivity.uniqueProbe;
		Log.d("LesonoDEBUG", "iiiiiiinvert " + Probe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_NEG_INV.getValue()));

		float PL_MODE = Probe.LelGetParam(Probe.EnumMode.MODE_PD.getValue(), CommonId.ParamId.SYS_DIRECTIONAL_PD_MODE.getValue());
		if(PL_MODE >= 1.0f){
			// DPD Mode(AUTO)
			mBtnPD_DPDSwitch.setText(getString(R.string.pd_DPD_on));
			mBtnPD_DPDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
			// Use RPx to judge if current is PL Mode.
			if((Probe.getRPx() == 0)&&((Probe.mUIFeature.isCarotid())||(Probe.mUIFeature.isPeripheralVessels()))) {

				mBtnC_colorInvert.setVisibility(View.VISIBLE);
			}
		}else{
			// DPD Mode(OFF)
			mBtnPD_DPDSwitch.setText(getString(R.string.pd_DPD_off));
			mBtnPD_DPDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
			mBtnC_colorInvert.setVisibility(View.GONE);
		}
	}

	private void updateTPDUI(boolean isTPDActive){
		if(isTPDActive){
			//TPD ON
			mBtnPD_TruePDSwitch.setText(getString(R.string.pd_TruePD_on));
			mBtnPD_TruePDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
		}else{
			//TPD OFF
			mBtnPD_TruePDSwitch.setText(getString(R.string.pd_TruePD_off));
			mBtnPD_TruePDSwitch.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
		}
	}


	private void updateMirrorUI(boolean isMirroringActive){
		// The ruler width comes from the depth seekbar frame before the mirror state changes, so
		// the frame must already be laid out.
		mImageView.setDepthRulerWidth(depth_seekBar_frame2.getWidth());
		if ( isMirroringActive ) {
			//Mirror ON
			mImageView.setMirrorStatus(true);
			showToast(getString(R.string.mirror) + " " + getString(R.string.mirror_on));

		} else {
			//Mirror OFF
			mImageView.setMirrorStatus(false);
			showToast(getString(R.string.mirror) + " " + getString(R.string.mirror_off));
		}
	}

	private void updateMirrorUpDownUI(float upDownMirroring){
		if (upDownMirroring >= 1.0f) {
			mImageView.setMirrorUpDownStatus(true);
			showToast(getString(R.string.mirror_up_down) + " " + getString(R.string.mirror_on));
			mirrorUpDownStatus = true;
			// Dual-B is hidden while up/down mirroring is on. It comes back only in normal
			// dual-screen mode.
			imgBtnDual_B.setVisibility(View.GONE);

		} else {
			mImageView.setMirrorUpDownStatus(false);
			showToast(getString(R.string.mirror_up_down) + " " + getString(R.string.mirror_off));
			mirrorUpDownStatus = false;
			if(mIsNormalDualScreen) {
				imgBtnDual_B.setVisibility(View.VISIBLE);
			}
		}
		// M rulers are flagged for reset and the cine buffer cleared on every call, whether
		// mirroring turned on or off.
		mImageView.resetMRulerL = true;
		mImageView.resetMRulerR = true;
		//reset cinebuffer
		Probe probe = DeviceConnActivity.uniqueProbe;
		probe.LelResetCinebuffer();
	}

	private void setBmodeTHI_ON(boolean isTHION){
		if(isTHION){
			Log.d(getString(R.string.log_tag), "SetParamAfterPreset: forceRunning:" + forceRunning);

			// forceRunning adds 10000 to the focus value
			float forceRunningInt  = (forceRunning == true) ? 10000 : 0;
			Probe probe = DeviceConnActivity.uniqueProbe;
			probe.LelSetParamSP(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FOCUS_BMODE.getValue(),
					forceRunningInt + Probe.EnumMethod.HarmonicFocus.getValue(),
					CommonId.UIEventCallbackId.UI_EVENT_FOCUS_BMODE.getValue()); // Set Focus

			forceRunning = false;

		}else{
			Log.d(getString(R.string.log_tag), "SetParamAfterPreset: set PlaneWaveF");
			Log.d(getString(R.string.log_tag), "SetParamAfterPreset: forceRunning:" + forceRunning);

			Probe probe = DeviceConnActivity.uniqueProbe;
			// With THI off, the current system focus is read back and resent with the offset
			// instead of the harmonic method value.
			int focusOriginal = (int)probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(),
					CommonId.ParamId.PARAM_QUERY_SYS_FOCUS.getValue());
			float forceRunningInt  = (forceRunning == true) ? 10000 : 0;
			probe.LelSetParamSP(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_FOCUS_BMODE.getValue(),
					focusOriginal + forceRunningInt,
					CommonId.UIEventCallbackId.UI_EVENT_FOCUS_BMODE.getValue()); // Set Focus
			forceRunning = false;
		}
	}


	private void SaveImage(Bitmap bm) {

		try {
			// The millisecond timestamp keeps file names distinct. PNG ignores the quality
			// argument, and any failure is dropped without a result.
			FileOutputStream out = new FileOutputStream(CommonUtils.getLelStoragePath() + "/Download" + "/AGImycc_" + System.currentTimeMillis() + ".png");
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception ex) {

		}
	}

	@Override
	public void onBatteryLevelChanged(final int batteryLevel) {

		// Repeated readings are skipped, so the UI and the alert flags change only on a new value.
		if (BatteryLevel != batteryLevel) {
			BatteryLevel = batteryLevel;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imgScanBatteryLevel.setImageResource(BatteryControl.batteryLevel(batteryLevel));

					// Readings of 200 or more reset all three one-shot flags, so each low-battery
					// toast can show again on a later drop.
					if (BatteryLevel >= 200) {
						textViewBatteryLevel.setText(BatteryLevel + " %");
						alertBatteryLevel3 = false;
						alertBatteryLevel10 = false;
						alertBatteryLevel15 = false;
					} else {
						textViewBatteryLevel.setText(BatteryLevel + " %");
						// Each band toasts once until reset. A fall from 15 to 10 to 3 therefore
						// shows three toasts.
						if (BatteryLevel <= 3) {
							if (!alertBatteryLevel3) {
								alertBatteryLevel3 = true;
								showToast(getString(R.string.battery_too_low_alert));
							}
						} else if (BatteryLevel <= 10) {
							if (!alertBatteryLevel10) {
								alertBatteryLevel10 = true;
								showToast(getString(R.string.battery_too_low_alert));
							}
						} else if (BatteryLevel <= 15) {
							if (!alertBatteryLevel15) {
								alertBatteryLevel15 = true;
								showToast(getString(R.string.battery_too_low_alert));
							}
						}
					}
				}
			});
		}
	}


	@Override
	public void onBatteryLevelTooLow(int batteryLevel) {
		if (!LowBattery) {
			LowBattery = true;
		}
		HardwareAlert();
	}

	@Override
	public void onTemperatureChanged(final int temperature) {
		// The icon reads the field while the text uses the captured argument. Both show the value
		// just stored.
		if (Temperature != temperature) {
			Temperature = temperature;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imgTemperature.setImageResource(TemperatureControl.temperatureLevel(Temperature));
					mTextViewTemperature.setText(Integer.toString(temperature) + " \u00b0C");
				}
			});
		}
	}

	@Override
	public void onTemperatureOverHeated(int temperature) {
		if (!OverHeat) {
			OverHeat = true;
		}
		HardwareAlert();
	}

	@Override
	public void onButtonPressed(int buttonId) {
		if (buttonId == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The hardware button toggles scanning unless a progress dialog is showing.
					// Only button 1 is handled.
					if (progressDialog == null) {
						mToggleScan.performClick();
					} else if (!progressDialog.isShowing()) {
						mToggleScan.performClick();
					} else {
						Log.d("LesonoDEBUG", "onButtonPressed progressDialog.isShowing()");
					}
				}
			});
		}
	}

	@Override
	public void onButtonReleased(int buttonId) {
		if (buttonId == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	}

	@Override
	public void onKeyPressed(final int keyId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (keyId) {
					case 0:
						showToast("Key 0 Pressed");
						break;
					case 1:
						showToast("Key 1 Pressed");
						break;
					case 2:
						showToast("Key 2 Pressed");
						break;
					case 3:
						showToast("Key 3 Pressed");
						break;

					default:
						break;
				}
			}
		});
	}

	@Override
	public void onKeyReleased(final int keyId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (keyId) {
					case 0:
						showToast("Key 0 Released");
						break;
					case 1:
						showToast("Key 1 Released");
						break;
					case 2:
						showToast("Key 2 Released");
						break;
					case 3:
						showToast("Key 3 Released");
						break;

					default:
						break;
				}
			}
		});
	}

	@Override
	public void onGSensorReceive(int gSensor) {
		this.gSensor = gSensor;
		// Value 1 cancels any pending auto-freeze. Value 2 arms it only when the freeze timer is
		// nonzero and the probe is live. Other values are only stored.
		if (gSensor == 1) {// in
			if (mHandler != null)
				mHandler.removeCallbacks(runnableFreezeProbe);
		} else if (gSensor == 2) {// out

			int t = DeviceConnActivity.uniqueProbe.getFreezeTimer();

			if (t != 0) {
				if (DeviceConnActivity.uniqueProbe.isLive()) {
					if (t <= 21) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mToggleScan.performClick();
							}
						});
					} else {
						// Freezes after (t - 21) seconds, e.g. t = 30 posts the freeze 9000 ms
						// later; t of 21 or less freezes at once on the UI thread.
						mHandler.postDelayed(runnableFreezeProbe, (t - 21) * 1000);
					}

				}
			}
		}
	}

	private void HardwareAlert() {
		// Only the first alert schedules an exit, because this flag is set here and never cleared
		// in this class. It is set even when neither condition holds.
		if (!Probe.isPresetApplyGoing) {
			Probe.isPresetApplyGoing = true;
			if (LowBattery || OverHeat) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Low battery wins when both conditions are set. The exit runs after a
						// 2000 ms delay.
						if (LowBattery) {
							Probe.AlertTempAndBattery = R.string.status_battery_level_toolow;
						} else {
							Probe.AlertTempAndBattery = R.string.status_probe_over_heat;
						}

						isEndExam = true;
						onBackPressed();
					}
				}, 2000);
			}
		}
	}

	AlertDialog showAllert(String title){
		// The upload's reply can come before any other alert has built SysAlert.
		if (SysAlert == null) {
			SysAlert = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).create();
		}
		SysAlert.setMessage(title);
		SysAlert.show();
		return SysAlert;
	}

	@Override
	public void onUsbDeviceDetached() {
		// Both flags are set before onBackPressed so the exit path runs with them in place.
		DeviceConnActivity.usbMode_detached = true;
		isEndExam = true;
		onBackPressed();
	}

	private void BtnTxtSaveImgNParam(boolean isOn){
		if(isOn){
			engBtnB_SaveParamImg.setText(R.string.b_save_param_img_on);
		} else {
			engBtnB_SaveParamImg.setText(R.string.b_save_param_img_off);
		}
	}
	/***************************************************************************
	 * Preset button Group
	 ***************************************************************************/
	public boolean addNewSettingsOnUI(SetInfo setInfo) {

		if(mListPresettings == null)
			mListPresettings = new ArrayList<SetInfo>();

		// Negative ids are rejected. Duplicate ids are not checked and are added again.
		if (setInfo.settingId > -1 ) {
			mListPresettings.add(setInfo);
			return true;
		} else {
			Log.e("debug", "addNewSettings fail.");
			return false;
		}
	}

	public boolean removeSettingsOnUI(int settingId) {
		// Expects the list to exist already, i.e. addNewSettingsOnUI was called first. Only the
		// first matching id is removed, and the loop returns right away, so the shrinking list is
		// never indexed further.
		int size = mListPresettings.size();
		for (int i = 0; i < size; i++) {
			if( mListPresettings.get(i).settingId == settingId) {
				mListPresettings.remove(i);
				updatePreSettingUI();
				return true;
			}
		}
		return false;
	}


    /**
     * @class MainActivity2 - Define the main activity for the App
     *
     */


    private PopupWindow presetPanelWindow = null;


    private boolean switchReconnection = false;
    private boolean keepBodyMarkStatus = false;

    /**
     * Refreshes every parameter label and button from the probe after a preset has been applied.
     * It must run on the UI thread.
     */
    private void UpdateUIAfterPreset() {
        Log.d(getString(R.string.log_tag), "SetParamAfterPreset -> UpdateUIAfterPreset");
        // fall back to the first depth when the current depth is not in the list
        depProgress = 0;
        for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllDepth().length; i++) {
            float d = DeviceConnActivity.uniqueProbe.getAllDepth()[i];
            // Depths are floats, so they are matched within 0.1 rather than by equality, and the
            // first match wins. The depth list must not be empty, because index 0 is read as the
            // fallback below.
            if (Math.abs(d - Probe.getDepth()) < 0.1) {
                depProgress = i;
                break;
            }
        }
        mDepthseekbar.setProgress(depProgress);
        mDepthseekbar_half.setProgress(depProgress);
        mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]);
        updateLeftHandSideButtonsUI();
        txvXDepth.setText(getDepthDisplayValue(DeviceConnActivity.uniqueProbe.getAllDepth()[depProgress]) + " " + getString(R.string.cm));
        if (Probe.sysGainRange0_100) {
            // With the 0–100 gain scale, the displayed value is twice the probe gain and has no
            // unit. For example, a gain of 25 shows as 50.
            txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
        } else {
            txvXGain.setText(DeviceConnActivity.uniqueProbe.getGain() + " dB");
            txvGainPortrait.setText(DeviceConnActivity.uniqueProbe.getGain()  + " dB");
        }

        if (Probe.sysGainRange0_100) {
            // With the 0–100 gain scale, dynamic range is mapped linearly from 10..96 dB onto
            // 0..100. For example, a DR of 53 shows (53 - 10) * 100 / 86 = 50, and a DR of 96
            // shows 100.
            txvXDR.setText("" + (DeviceConnActivity.uniqueProbe.getDr() - 10) * 100 / 86);
            txvDRPortrait.setText("" + (DeviceConnActivity.uniqueProbe.getDr() - 10) * 100 / 86);
        } else {
            txvXDR.setText(DeviceConnActivity.uniqueProbe.getDr() +" dB");
            txvDRPortrait.setText(DeviceConnActivity.uniqueProbe.getDr() +" dB");
        }
        txvXGrayMap.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
        txvGrayMapPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGrayMap());
        txvXCompound.setText("" + DeviceConnActivity.uniqueProbe.getCompoundNumBmode());
        txvXBeamform.setText("" + DeviceConnActivity.uniqueProbe.getFocusBmode());
        txvXVoltage.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));
        txvVoltagePortrait.setText(DeviceConnActivity.uniqueProbe.getVoltageLevelString(getString(R.string.voltage_low_txv), getString(R.string.voltage_high_txv)));

        // The frequency is shown doubled only while THI is on. The English locale keeps '.' as the
        // decimal mark on every device, and "#.#" drops a trailing zero. For example, 2.5 shows
        // "5" and 3.25 shows "6.5".
        float f = Probe.getFreq() * 2;
        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String st = df.format(f);
        if (isTHIOn) {
            // The "H" prefix is added only when the focus method is HarmonicFocus. Otherwise the
            // doubled value is shown without it.
            if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                txvXRx.setText("H " + st);
                txvRxPortrait.setText("H " + st + " "+ getString(R.string.mhz));
            } else {
                txvXRx.setText(st);
                txvRxPortrait.setText(st + " "+ getString(R.string.mhz));
            }
        } else {
            txvXRx.setText("" + Probe.getFreq());
            txvRxPortrait.setText(Probe.getFreq() + " "+ getString(R.string.mhz));
        }

        // Eight IQ gain bands are read, so the returned array must hold at least eight values.
        float[] par = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_IQ_GAIN_ADJUST.getValue());
        for (int i = 0; i < 8; i++) {
            mIQGainSeekBar.setProgress(i, par[i]);
        }

        enableSpatialCompounding = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_SPATIAL_COMPOUNDING.getValue());
        if(mBtnB_SpCompounding.isClickable()) {
            // Spatial compounding counts as on at 1 or more. Buttons that are not clickable only
            // get the grey colour, and their text is left unchanged.
            if (enableSpatialCompounding < 1f) {
                mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_off) + ")");
                mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
                txvCurrentSciStatus.setText("SCI (off)");
            } else {
                mBtnB_SpCompounding.setText(getString(R.string.sp_compounding) + " (" + getString(R.string.parameter_on) + ")");
                mBtnB_SpCompounding.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
                txvCurrentSciStatus.setText("SCI (on)");
            }
        }else{
            mBtnB_SpCompounding.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
        }

        enableMultiFocus = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue());
        if(mBtnB_MultiFocus.isClickable()) {
            if (enableMultiFocus >= 1f) {
                mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_on));
                mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
            } else {
                mBtnB_MultiFocus.setText(getString(R.string.b_multi_focus_off));
                mBtnB_MultiFocus.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
            }
        }else{
            mBtnB_MultiFocus.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
        }

        enableViewExtension = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_VIEW_EXTENSION.getValue());
        if(mBtnB_ViewExtension.isClickable()) {
            if (enableViewExtension >= 1f) {
                mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_on) + ")");
                mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
            } else {
                mBtnB_ViewExtension.setText(getString(R.string.view_extension) + " (" + getString(R.string.parameter_off) + ")");
                mBtnB_ViewExtension.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
            }
        }else{
            mBtnB_ViewExtension.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
        }

        // When TDI is on, clicking C mode switches to colour mode, and the Doppler buttons are
        // renamed to their tissue labels. When TDI is off, the standard labels and the 18 dip size
        // are restored.
        enableTD = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_TDI_ENABLE.getValue()) >= 1;
        if (enableTD) {
            enableTD = true;
            mCMode.performClick();
            mBtnB_TD.setText(getString(R.string.mode_tdi) + " (" + getString(R.string.parameter_on) + ")");
            mBtnB_TD.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
            mCMode.setText(getString(R.string.mode_tvi));
            mCMode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            mPWMode.setText(getString(R.string.mode_tvd));
            mPDMode.setText(getString(R.string.mode_tei));
        } else {
            enableTD = false;
            mBtnB_TD.setText(getString(R.string.mode_tdi) + " (" + getString(R.string.parameter_off) + ")");
            mBtnB_TD.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
            mCMode.setText(getString(R.string.mode_c));
            mCMode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            mPWMode.setText(getString(R.string.mode_pw));
            mPDMode.setText(getString(R.string.mode_power_doppler));
        }

        // Elastography also switches to C mode when it is on. So with both TDI and elastography
        // on, C mode is clicked twice.
        enableElastography = Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_ELASTOGRAPHY_ENABLE.getValue()) >= 1;
        if(enableElastography) {
            enableElastography = true;
            mCMode.performClick();
            mBtnB_Elastography.setText(getString(R.string.b_elastography) + " (" + getString(R.string.parameter_on) + ")");
            mBtnB_Elastography.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_on));
        }else {
            enableElastography = false;
            mBtnB_Elastography.setText(getString(R.string.b_elastography) + " (" + getString(R.string.parameter_off) + ")");
            mBtnB_Elastography.setTextColor(ContextCompat.getColor(this, R.color.parameter_button_text_off));
        }
    }

    /**
     * Creates a preset with a fresh setting id and stores it in the database. It then rebuilds
     * mListPresettings from the database, so indices follow the database order. The list must be
     * rebuilt before updatePreSettingUI reads it.
     */
    private void ExecSqlInsert (int _position, String _strName, int groupID) {

        int mStrId = DeviceConnActivity.uniqueProbe.getNewSettingId();

        SetInfo m_data = new SetInfo(_strName, "preset_testis");
        m_data.settingId = mStrId;
        m_data.groupId = groupID;

        DeviceConnActivity.uniqueProbe.insertPresetInfoIntoDB(m_data);  // insert database

        mListPresettings.clear();
        int size = DeviceConnActivity.uniqueProbe.getPresetCount();
        for (int i = 0; i < size; i++) {
            SetInfo m_data2 = DeviceConnActivity.uniqueProbe.getPresetInfo(i); //  query database by index
            addNewSettingsOnUI(m_data2);   // Show data on UI
        }

        // Stores the current body part index under the new setting id, where applyPresetOptions
        // reads it back. commit() writes synchronously.
        prefs.edit().putInt("" + m_data.settingId, mDefpart_idx).commit();


        updatePreSettingUI();

        gridViewPreset.setSelection(_position);

    }

    /**
     * The typed text is passed on as entered. The preset is added to the given group at the given
     * grid position.
     */
    private void showAlertDlg_RenamePreset(final int position, int groupID) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.input_peset_name);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String strName = input.getText().toString();

                ExecSqlInsert(position, strName, groupID);

            }
        });
        builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Log.i("QQ,12", "click cancle");
            }
        });
        builder.show();
    }

    // update the interface of preset list
    public boolean updatePreSettingUI() {
        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI");
        presetItems = new ArrayList<Map<String, Object>>();
        int iconPos = 0;
        int resIcon, resIconMark;
        int len = mListPresettings.size();

        for (int i = 0; i < len; i++) {
            SetInfo setinfo = mListPresettings.get(i);
            // Filtering makes grid positions differ from list indices. "original_position" keeps
            // the list index for the click handlers.
            if (setinfo.groupId == optionNum) {
                Map<String, Object> map = new HashMap<String, Object>();
                resIcon = getApplicationContext().getResources().getIdentifier(setinfo.Name_icon_file, "drawable", getPackageName());
                resIconMark = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", getPackageName());
                iconPos = i;
                map.put("it_image", resIcon);
                map.put("it_text", getResPresetName(setinfo.Name_title));
                // A preset is marked as default only when both its title and its setting id match.
                if (setinfo.Name_title.equals(defaultPresetName) && (setinfo.settingId == defaultPresetSetID)) {
                    map.put("it_mark", resIconMark);
                } else map.put("it_mark", 0);
                map.put("original_position", iconPos);
                presetItems.add(map);
            }
        }

        presetAdapter = new SimpleAdapter(this, presetItems,  // list of data source
                R.layout.grid_item,  // item layout
                new String[]{"it_image", "it_text", "it_mark"}, // mapping key and view
                // define corresponding view
                new int[]{R.id.grid_item_image, R.id.grid_item_text, R.id.grid_item_image_mark});
        // set data binder of view; the mark image is shown only when a resource is given
        presetAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view.getId() == R.id.grid_item_image_mark) {      // determine ImageView
                    ImageView iv = (ImageView) view;
                    Integer imgId = (Integer) data;
                    // A mark of 0 means no mark, which is also what getIdentifier returns for a
                    // missing resource.
                    if (imgId == 0) {  // data check
                        iv.setVisibility(View.GONE);   // hide ImageView when there is no mark
                    } else {
                        iv.setVisibility(View.VISIBLE);  //  show ImageView if there is a picture to show
                        iv.setImageResource((Integer) data);    // use resource image to display
                    }
                    return true;
                }
                // Returning false leaves the image and text views to SimpleAdapter's default
                // binding.
                return false;
            }
        });

        gridViewPreset = (GridView) mPanel_Preset.findViewById(R.id.preset_gridview);
        gridViewPreset.setNumColumns(3);
        gridViewPreset.setAdapter(presetAdapter);

        // set a callback to handle click events on the GridView, that is, to click the item for something
        gridViewPreset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick");

                // The panel is dismissed before the body mark, mode state and cine buffer are
                // reset.
                presetPanelWindow.dismiss();

                isGeneral = true;
                keepBodyMarkStatus = false;
                clearBodyMark(true);
                modeRecovery = false;
                showBladderMeasureStep = true;

                // The cine buffer is reset only while the probe connection is good.
                if (!getConnectionError)
                    Probe.LelResetCinebuffer();
                forceRunning = true;
                Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: apply a existing preset");
                int originalPos = (int) presetItems.get(position).get("original_position");
                presetPosition = originalPos;
                // During a reconnection switch, the position is still recorded but the preset is
                // not applied.
                if(!switchReconnection) {
                    applyPresetOptions(originalPos);
                }

                // Scanning is started only if the probe is not live and the connection is good.
                if (!DeviceConnActivity.uniqueProbe.isLive()) {
                    if(!getConnectionError)
                        mToggleScan.performClick();
                }

            }
        });

        // Item long press event
        gridViewPreset.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Long press works on the list index, not on the grid position.
                int originalPos = (int) presetItems.get(position).get("original_position");
                showPresetOptions(originalPos, position);
                presetAdapter.notifyDataSetChanged();
                return true;
            }

        });
        Log.d(getString(R.string.log_tag) + " updatePreSettingUI", "preset_partid:" + preset_partid);
        boolean modifiedPresetStrList = false;

        int size = mListPresettings.size();
        for (int i = 0; i < size; i++) {
            if (mListPresettings.get(i).Name_title.contains("[")) {
                modifiedPresetStrList = true;
                break;
            }
        }
        return modifiedPresetStrList;
    }

    /**
     * Applies the preset at the given index into mListPresettings, not at a grid position. On a
     * connection error it only shows the disconnect dialog and closes the panel.
     */
    private void applyPresetOptions(int position) {
        if (getConnectionError) {
            showDisconnectDialog(true);
            if(mEnd_preset != null) {
                mEnd_preset.performClick();
                mEnd_preset = null;
            }
            return;
        }

        // The panel close button is clicked once and then cleared, so later calls skip it.
        if(mEnd_preset != null) {
            mEnd_preset.performClick();
            mEnd_preset = null;
        }
        String title = mListPresettings.get(position).Name_title;
        boolean[] modeAllow = mListPresettings.get(position).modeAllow;
        int settingID = mListPresettings.get(position).settingId;

        preset_allow = modeAllow;
        preset_partid = mListPresettings.get(position).partId;

        // user-created presets keep their body part index in the preferences
        if (settingID > 10000 && settingID < 12000) {
            mDefpart_idx = prefs.getInt("" + settingID, -1);
            mImageView.presetId = usBladderImage1.presetId = mDefpart_idx;
            CurrentPresetId = mListPresettings.get(position).settingId;
        } else {
            mDefpart_idx = mListPresettings.get(position).partId;
            mImageView.presetId = usBladderImage1.presetId = mDefpart_idx;
            CurrentPresetId = mListPresettings.get(position).settingId;
        }

        // The UI feature set is updated before the measure table is reset for the new part.
        Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);

        resetMeasureTable(preset_partid);

        if (Probe.getMode() == Probe.EnumMode.MODE_B) {
            Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: apply a existing preset in B mode");
            applyPreset(position, title);
        } else {
            // The mode is not B, so the preset cannot be applied directly. After 10 ms a thread
            // posts back to the UI thread. There the mode is checked again, because it may have
            // changed meanwhile. The pending title, position and flag are recorded before B mode
            // is clicked.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread rebackThread = new Thread() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Probe.getMode() != Probe.EnumMode.MODE_B) {
                                        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: apply a existing preset in NON B mode");
                                        applyPresetIfBmodeSwitched = true;
                                        SelectedPresetTitle = title;
                                        SelectedPresetPos = position;
                                        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick: NON B mode -> switch to B mode");
                                        mBMode.performClick();
                                    }
                                }
                            });
                        }
                    };
                    rebackThread.start();
                }
            }, 10);

        }
        // These dual-screen resets run in both branches. In the non-B case they run before the
        // deferred preset work starts.
        resetDualLeft();

        initNormalDualScreen();

    }


    private void showPresetOptions(final int pos, final int presetItemsPos) {
        SetInfo ps = mListPresettings.get(pos);
        // The preset id is read now and captured, so the delete handler acts on this entry even if
        // the list changes while the dialog is open.
        int pid = DeviceConnActivity.uniqueProbe.getPresetId(pos);
        // The current default preset cannot be deleted or re-marked; the user only gets a toast.
        if (ps.Name_title.equals(defaultPresetName) && ps.settingId == defaultPresetSetID) {
            showToast(getString(R.string.delete_preset_alert));
        } else {
            // Custom presets are the ones with settingId in 10001..12000; only these can be
            // deleted, and only when they are not the preset in use.
            if (ps.settingId > 10000 && ps.settingId <= 12000) {
                // The preset in use cannot be deleted, so it skips the dialog and is made the
                // default at once.
                if (CurrentPresetId==DeviceConnActivity.uniqueProbe.getPresetId(pos)) {
                    // the long-pressed custom preset is the one in use: make it the default directly
                    defaultPresetName = ps.Name_title;
                    defaultPresetSetID = ps.settingId;
                    for (Map<String, Object> pms : presetItems) {
                        // Every mark is cleared first so that at most one item carries the default
                        // icon. A value of 0 means no drawable.
                        pms.put("it_mark", 0);
                    }
                    // The drawable is looked up by name. If it is missing, getIdentifier returns 0
                    // and the item shows no mark.
                    int it_val = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", this.getPackageName());
                    presetItems.get(presetItemsPos).put("it_mark", it_val);
                    Log.d(getString(R.string.log_tag), "applyPresetOptions custom->LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()) + ":" + mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId);
                    // For a custom preset the stored value repeats settingId on both sides, e.g.
                    // 10005 gives "10005_10005", under a key built from the connected probe's real
                    // type.
                    prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()), mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId).apply();
                } else {
                    // ask whether to delete the custom preset or make it the default
                    AlertDialog.Builder tempDialog = new AlertDialog.Builder(this);
                    tempDialog.setTitle(ps.Name_title);
                    tempDialog.setMessage(getString(R.string.long_press_preset_msg));
                    tempDialog.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (DeviceConnActivity.uniqueProbe.deletePresetFromDB(pid)) {
                                removeSettingsOnUI(pid);
                            } else {
                                showToast(getString(R.string.delete_fail));
                            }
                        }
                    });
                    tempDialog.setPositiveButton(getString(R.string.long_press_preset_set_default), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            defaultPresetName = ps.Name_title;
                            defaultPresetSetID = ps.settingId;
                            for (Map<String, Object> pms : presetItems) {
                                pms.put("it_mark", 0);
                            }
                            int it_val = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", getPackageName());
                            presetItems.get(presetItemsPos).put("it_mark", it_val);
                            Log.d(getString(R.string.log_tag), "applyPresetOptions custom->LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()) + ":" + mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId);
                            prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(Probe.getRealProbeType()), mListPresettings.get(pos).settingId + "_" + mListPresettings.get(pos).settingId).apply();
                            // Only this path refreshes the adapter after changing the marks.
                            presetAdapter.notifyDataSetChanged();
                        }
                    });
                    tempDialog.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    tempDialog.create().show();
                }
            } else {
                defaultPresetName = ps.Name_title;
                defaultPresetSetID = ps.settingId;
                for (Map<String, Object> pms : presetItems) {
                    pms.put("it_mark", 0);
                }
                int it_val = getApplicationContext().getResources().getIdentifier("icon_default_preset_mark", "drawable", this.getPackageName());
                presetItems.get(presetItemsPos).put("it_mark", it_val);
                Log.d(getString(R.string.log_tag), "applyPresetOptions ->LongPressDefaultPreset_" + getRealProbeTypeHex(mListPresettings.get(pos).probeId) + ":" + mListPresettings.get(pos).partId + "_" + mListPresettings.get(pos).settingId);
                // For a built-in preset the value is partId + "_" + settingId, e.g. part 3 and
                // setting 12 give "3_12", under a key built from the preset's own probeId.
                prefs.edit().putString("LongPressDefaultPreset_" + getRealProbeTypeHex(mListPresettings.get(pos).probeId), mListPresettings.get(pos).partId + "_" + mListPresettings.get(pos).settingId).apply();
            }
        }
    }

    private void applyPreset(final int pos, final String title) {
        Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick -> applyPreset");
        setProgressDlgVisibility(true);
        // The short delay lets the progress dialog draw before work starts. setProbeByPresetIdx
        // then runs on a worker thread and the text views are updated back on the UI thread.
        // SetParamAfterPreset hides the dialog again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        if (DeviceConnActivity.uniqueProbe.setProbeByPresetIdx(pos)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    txvXPreset.setText(getResPresetName(title));
                                    txvPresetPortrait.setText(getResPresetName(title));

                                    imgSetBPPortrait.setImageResource(getPortraitPresetIconID(title));
                                    // The buffer is created once and reused. getMiTi fills slot 0
                                    // with MI and slot 1 with TI.
                                    if (txt_MiTi == null) {
                                        txt_MiTi = new String[2];
                                    }
                                    if (mode.getValue() == Probe.EnumMode.MODE_B.getValue()) {
                                        if (DeviceConnActivity.uniqueProbe.getFocusBmode() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                                            // B mode with harmonic focus asks for MI/TI with index
                                            // 5 instead of the mode value.
                                            Probe.mUIFeature.getMiTi(5, txt_MiTi);
                                        } else {
                                            Probe.mUIFeature.getMiTi(mode.getValue(), txt_MiTi);
                                        }
                                    } else {
                                        Probe.mUIFeature.getMiTi(mode.getValue(), txt_MiTi);
                                    }
                                    txvXMI.setText(txt_MiTi[0]);
                                    txvXTI.setText(txt_MiTi[1]);
                                    txvMIPortrait.setText(txt_MiTi[0]);
                                    txvTIPortrait.setText(txt_MiTi[1]);
                                }
                            });
                        } else {
                            // On failure nothing on screen changes.
                            Log.d(getString(R.string.log_tag), "showPanel_Preset -> updatePreSettingUI gridViewPreset onItemClick -> applyPreset: set preset fail. Is id same ?");
                        }
                    }
                }.start();
            }
        }, 10);
    }

    public void SetParamAfterPreset() {
        // The apply-in-progress flag is cleared before the delayed work, not when it finishes.
        Probe.isPresetApplyGoing = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(getString(R.string.log_tag), "SetParamAfterPreset");
                Probe.mUIFeature.setProbeID(Probe.getRealProbeType());
                Probe.mUIFeature.setFeature(mDefpart_idx, preset_partid);
                if (DeviceConnActivity.uniqueProbe.getBeamformMethod() == Probe.EnumMethod.HarmonicFocus.getValue()) {
                    setBmodeTHI_ON(true);
                    Log.d(getString(R.string.log_tag), "SetParamAfterPreset Probe.restorePreset 1: " + Probe.restorePreset + ",firstSetProbe:" + firstSetProbe);
                } else {
                    setBmodeTHI_ON(false);
                    Log.d(getString(R.string.log_tag), "SetParamAfterPreset Probe.restorePreset 2: " + Probe.restorePreset);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateUIAfterPreset();
                        mUnAiWrapper.updateUIByPresetName(txvXPreset.getText().toString());
                        isSpecificUI(true);
                        setProgressDlgVisibility(false);
                        updateMirrorUI(DeviceConnActivity.uniqueProbe.getBMirror2());
                        updateMirrorUpDownUI(Probe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_UPSIDE_DOWN.getValue()));
                        // The horizontal-ruler setting is re-read from preferences after every
                        // preset apply. It defaults to false.
                        Probe.userSettingHorizontalRuler = prefs.getBoolean("SETTINGS_HORIZONTAL_RULER", false);
                        if (Probe.mUIFeature.isBladderMeasure()) {
                            showToast(getString(R.string.bladder_transverse_cache));
                        }
                        Log.d(getString(R.string.log_tag), "SetParamAfterPreset Probe.restorePreset 3: " + Probe.restorePreset + ",firstSetProbe:" + firstSetProbe);
                        if (Probe.restorePreset) {
                            Log.d(getString(R.string.log_tag) + " SetParamAfterPreset:", "uniqueProbe.resetMirrorStatus():" + DeviceConnActivity.uniqueProbe.resetMirrorStatus() + ",uniqueProbe.getBMirror2():" + DeviceConnActivity.uniqueProbe.getBMirror2());
                            // PW restores through the C mode button, as does C. The 1000 ms delay
                            // applies only to C, PD and PW. M is re-entered at once.
                            if (Probe.restoreMode == Probe.EnumMode.MODE_PW || Probe.restoreMode == Probe.EnumMode.MODE_C || Probe.restoreMode == Probe.EnumMode.MODE_PD) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Probe.restoreMode == Probe.EnumMode.MODE_PD) {
                                            mPDMode.performClick();
                                        } else {
                                            mCMode.performClick();
                                        }
                                    }
                                }, 1000);
                            } else if (Probe.restoreMode == Probe.EnumMode.MODE_M) {
                                mMMode.performClick();
                            }
                        }
                        // Only a run flagged by doSetParaAfterPreset ends the restore and sends
                        // the reconnect status. The flag is cleared afterwards in every case, so
                        // this runs once per request.
                        if (doSetParaAfterPreset) {
                            Probe.restorePreset = false;
                            Probe.LelSetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(), 0.0F);
                            checkSystemSetChannelResult();
                        }
                        doSetParaAfterPreset = false;
                        // The flag is cleared before the alert is shown, so the notice appears
                        // once. The alert cannot be cancelled and has to be confirmed.
                        if (Probe.removeSuperficialMirror) {
                            Probe.removeSuperficialMirror = false;
                            SysAlert = new AlertDialog.Builder(MainActivity2.this).setMessage(getString(R.string.default_preset_superficial_mirror)).setCancelable(false).setPositiveButton(R.string.confirm, null).create();
                            SysAlert.show();
                        }
                        if (Probe.loopModeOn) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Loop mode is checked again after the 12 s wait because it
                                    // may have been turned off meanwhile. If it is still on, the
                                    // run is counted and the exam is ended with a parameter-error
                                    // reason.
                                    if (Probe.loopModeOn) {
                                        Probe.testCount++;
                                        Probe.AlertReasonOfStop = R.string.status_probe_para_set_error;
                                        txvEndExam.performClick();
                                    }
                                }
                            }, 12000);
                        }
                    }
                });
            }
        }, 500);
    }


    private void isSpecificUI(boolean restCapture){
        boolean isSpecialBPMode = Probe.mUIFeature.isBladderMeasure() || Probe.mUIFeature.isSplitScreen();

        // The layout is rebuilt only when no parameter update follows the preset, a preset is
        // being restored, or bladder or split mode is active. In every other case this method does
        // nothing.
        if(!doSetParaAfterPreset || Probe.restorePreset || isSpecialBPMode)
        {
            Log.d(getString(R.string.log_tag),"isSpecificUI: BP Button Only");
            mImageView.fitScreen();
            usBladderImage1.fitScreen();
            // Every mode button is made visible before the checks below hide some of them, so a
            // button hidden on an earlier call comes back when the feature set allows it.
            mBMode.setVisibility(View.VISIBLE);
            mMMode.setVisibility(View.VISIBLE);
            mPWMode.setVisibility(View.VISIBLE);
            mCMode.setVisibility(View.VISIBLE);
            mPDMode.setVisibility(View.VISIBLE);
            Log.d(getString(R.string.log_tag),"isSpecificUI getFeatureType: "+DeviceConnActivity.uniqueProbe.getFeatureType());
            // In bladder or split mode only the B button stays. In BB mode M, PW and PD are always
            // hidden and C follows its feature flag. Otherwise each mode follows its own flag.
            if(Probe.mUIFeature.isBladderMeasure() || Probe.mUIFeature.isSplitScreen()){
                mMMode.setVisibility(View.GONE);
                mPWMode.setVisibility(View.GONE);
                mCMode.setVisibility(View.GONE);
                mPDMode.setVisibility(View.GONE);
            }
            else if(isBBmode()){
                mMMode.setVisibility(View.GONE);
                mPWMode.setVisibility(View.GONE);
                mPDMode.setVisibility(View.GONE);
                // featureEnable is indexed by the FeatureId value.
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_C.getValue()]){
                    mCMode.setVisibility(View.GONE);
                }
            }else{
                DeviceConnActivity.uniqueProbe.getFeatureType();
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PW.getValue()]){
                    mPWMode.setVisibility(View.GONE);
                }
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_C.getValue()]){
                    mCMode.setVisibility(View.GONE);
                }
                if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PD.getValue()]){
                    mPDMode.setVisibility(View.GONE);
                }
            }
            // Bladder mode forces landscape and records it in previousOrientation.
            if(Probe.mUIFeature.isBladderMeasure()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
                imgBladderCapture.setImageResource(R.drawable.ic_icon_dual_l);
                imgScreenRecord.setVisibility(View.GONE);
                imgScreenShot.setVisibility(View.GONE);
                imgRightImportUpdate.setVisibility(View.GONE);
                imgBladderCapture.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setVisibility(View.VISIBLE);
                txvMainImageViewLabel.setText(getString((R.string.bladder_transverse)));
                lytMainView.setOrientation(LinearLayout.HORIZONTAL);
                imgLeftImport.setVisibility(View.GONE);
                depthSeekBarVisible();
                mBtnBP.setVisibility(View.VISIBLE);
                imgSetBPPortrait.setVisibility(View.VISIBLE);
                frmBladderImage1.setVisibility(View.GONE);
                imgHideDual.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                mBtnB_mirror_up_down.setVisibility(View.GONE);
                // The mirror button is hidden in bladder mode, so an active up/down flip is
                // cleared on the probe and in the UI here instead of being left with no control.
                if(mirrorUpDownStatus){
                    DeviceConnActivity.uniqueProbe.LelSetParam(Probe.EnumMode.MODE_B.getValue(),CommonId.ParamId.SYS_UPSIDE_DOWN.getValue(),0.0f);
                    updateMirrorUpDownUI(0.0f);
                }
            }
            else if(Probe.mUIFeature.isSplitScreen()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
                // restCapture empties the left split view: volume, annotations and measurements
                // are cleared before its capture bitmap is replaced.
                if(restCapture){
                    usBladderImage1.stopVolumeRight();
                    usBladderImage1.clearAnnotate();
                    clearDualLeftMeasure();
                    // This is a fresh ARGB_8888 bitmap at 4 bytes per pixel, sized from the left
                    // view's image type. A 640x480 image takes 1,228,800 bytes.
                    captureBladderImage1 = Bitmap.createBitmap(
                            Probe.presentOrPastValueHelper.getImageWidthPxValue(usBladderImage1.getUsImgType()),
                            Probe.presentOrPastValueHelper.getImageHeightPxValue(usBladderImage1.getUsImgType()),
                            Bitmap.Config.ARGB_8888);
                }
                // getWidth returns 0 until capturedArea has been laid out.
                usImageWidth = capturedArea.getWidth();
                imgScreenRecord.setVisibility(View.GONE);
                imgScreenShot.setVisibility(View.GONE);
                imgBladderCapture.setVisibility(View.GONE);
                txvMainImageViewLabel.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                lytMainView.setOrientation(LinearLayout.HORIZONTAL);
                frmBladderImage1.setVisibility(View.VISIBLE);
                imgLeftImport.setVisibility(View.VISIBLE);
                depthSeekBarVisible();
                mBtnBP.setVisibility(View.VISIBLE);
                imgSetBPPortrait.setVisibility(View.VISIBLE);
                imgHideDual.setVisibility(View.VISIBLE);
                mBtnB_NeedleEnhance.setVisibility(View.GONE);
                isHideDual = true;
                // performClick runs imgHideDual's click listener at once, so isHideDual has to be
                // set to true before this call for the listener to see it.
                imgHideDual.performClick();
                // The left view takes the main view's centre-line setting before it is redrawn.
                if(mImageView.centerLineOn)
                    usBladderImage1.centerLineOn = true;
                else
                    usBladderImage1.centerLineOn = false;
                usBladderImage1.reDraw();
            }
            else{
                restoreScreenOrientation(false);
                imgScreenRecord.setVisibility(View.VISIBLE);
                imgScreenShot.setVisibility(View.VISIBLE);
                imgScreenRecordPortrait.setVisibility(View.VISIBLE);
                imgScreenShotPortrait.setVisibility(View.VISIBLE);
                imgBladderCapture.setVisibility(View.GONE);
                txvMainImageViewLabel.setVisibility(View.GONE);
                imgRightExport.setVisibility(View.GONE);
                lytMainView.setOrientation(LinearLayout.VERTICAL);
                frmBladderImage1.setVisibility(View.GONE);
                imgLeftImport.setVisibility(View.GONE);
                depthSeekBarVisible();
                mBtnBP.setVisibility(View.VISIBLE);
                imgSetBPPortrait.setVisibility(View.VISIBLE);
                imgHideDual.setVisibility(View.GONE);
                if(isBBmode()){
                    isHideDual = true;
                    imgHideDual.performClick();
                    // In BB mode with the probe not live, the BP button, preset icon and depth bar
                    // shown a few lines above are hidden again, so these lines must stay after
                    // those.
                    if(!DeviceConnActivity.uniqueProbe.isLive()){
                        mBtnBP.setVisibility(View.GONE);
                        imgSetBPPortrait.setVisibility(View.GONE);
                        mDepthseekbar.setVisibility(View.GONE);
                    }
                }
                // The mirror control is shown only while the freeze timer button is visible.
                if(mBtnB_freeze_timer.getVisibility()==View.VISIBLE){
                    setMirrorUpDownVisible();
                }
            }
            // Every branch leaves dual state the same way: the dual flag is off, bladderStatus is
            // 0 and the cancel icon is hidden.
            mImageView.isDualStatus = false;
            bladderStatus = 0;
            imgBladderCancel1.setVisibility(View.GONE);
        }
    }

    /**
     * A new preset panel is inflated on every call. A one-time alert may come before the grid.
     */
    private void showPanel_Preset(){
        Log.d(getString(R.string.log_tag),"showPanel_Preset");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;

        // The pressed icon shows while the panel is open. The close handler puts the normal icon
        // back.
        imgSetBPPortrait.setImageResource(getPortraitPresetIconPressID(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));

        mPanel_Preset = getLayoutInflater().inflate(R.layout.grid_preset, null);
        gridViewPreset = mPanel_Preset.findViewById(R.id.preset_gridview);
        mEnd_preset = mPanel_Preset.findViewById(R.id.end_preset);
        mEnd_preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.log_tag),"showPanel_Preset: remove preset grid view");
                imgSetBPPortrait.setImageResource(getPortraitPresetIconID(DeviceConnActivity.uniqueProbe.getPartName(preset_partid)));
                mPanel_Preset.setVisibility(View.GONE);
            }
        });

        imgPresetAdd = mPanel_Preset.findViewById(R.id.imgPresetAdd);
        if(Probe.mUIFeature.isBladderMeasure() || Probe.mUIFeature.isSplitScreen()){
            imgPresetAdd.setVisibility(View.GONE);
        }
        else{
            imgPresetAdd.setVisibility(View.VISIBLE);
            imgPresetAdd.setImageResource(R.drawable.icon_preset_add_default);
            imgPresetAdd.setEnabled(true);
        }
        imgPresetAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.log_tag),"showPanel_Preset -> imgPresetAdd Click: add a new preset");
                // The last index of presetItems is passed. An empty list gives -1.
                showAlertDlg_RenamePreset(presetItems.size() - 1, optionNum);
            }
        });

        lytPresetProbeTypeTab = mPanel_Preset.findViewById(R.id.lytPresetProbeTypeTab);
        imgPresetProbeType = mPanel_Preset.findViewById(R.id.imgPresetProbeType);
        // Only element 0 of the returned array is used. The name is trimmed for the icon lookup
        // but shown untrimmed in the tab text.
        imgPresetProbeType.setImageResource(ProbeListAdapter.getProbeTypeICONByName(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_1.getValue(), 0)[0].trim()));
        txvPresetProbeType = mPanel_Preset.findViewById(R.id.txvPresetProbeType);
        txvPresetProbeType.setText(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_1.getValue(), 0)[0]);

        lytPresetProbeTypeTab2 = mPanel_Preset.findViewById(R.id.lytPresetProbeTypeTab2);
        imgPresetProbeType2 = mPanel_Preset.findViewById(R.id.imgPresetProbeType2);
        imgPresetProbeType2.setImageResource(ProbeListAdapter.getProbeTypeICONByName(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(), 0)[0].trim()));
        txvPresetProbeType2 = mPanel_Preset.findViewById(R.id.txvPresetProbeType2);
        txvPresetProbeType2.setText(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(),0)[0]);
        // The second head tab appears only when SYS_IS_DUAL_PROBE is 1 or more. The tab whose head
        // name equals the connected transducer text starts selected, and optionNum records it.
        if(DeviceConnActivity.uniqueProbe.LelGetParam(0,CommonId.ParamId.SYS_IS_DUAL_PROBE.getValue())>=1) {
            lytPresetProbeTypeTab2.setVisibility(View.VISIBLE);
            lytPresetProbeTypeTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_menu_popup25));
            lytPresetProbeTypeTab2.setBackgroundResource(R.color.transparent);
            txvPresetProbeType.setTextColor(ContextCompat.getColor(this, R.color.black));
            txvPresetProbeType2.setTextColor(ContextCompat.getColor(this, R.color.white_smoke));
            optionNum = 0;
            if(txvXdc.getText().toString().equals(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(), 0)[0])){
                lytPresetProbeTypeTab2.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_menu_popup25));
                lytPresetProbeTypeTab.setBackgroundResource(R.color.transparent);
                txvPresetProbeType2.setTextColor(ContextCompat.getColor(this, R.color.black));
                txvPresetProbeType.setTextColor(ContextCompat.getColor(this, R.color.white_smoke));
                optionNum = 1;
            }
        }
        else {
            // INVISIBLE keeps the second tab's space in the layout, so the first tab does not
            // move.
            lytPresetProbeTypeTab2.setVisibility(View.INVISIBLE);
            lytPresetProbeTypeTab.setBackgroundResource(R.color.transparent);
        }

        lytPresetProbeTypeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytPresetProbeTypeTab.setBackgroundResource(R.drawable.shape_menu_popup25);
                lytPresetProbeTypeTab2.setBackgroundResource(R.color.transparent);
                txvPresetProbeType.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.black));
                txvPresetProbeType2.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.white_smoke));
                // Adding a preset is enabled only when the selected tab's head is the one named in
                // txvXdc.
                if(txvXdc.getText().toString().equals(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_1.getValue(), 0)[0])){
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_default);
                    imgPresetAdd.setEnabled(true);
                } else {
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_disable);
                    imgPresetAdd.setEnabled(false);
                }
                optionNum = 0;
                updatePreSettingUI();
            }
        });

        lytPresetProbeTypeTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytPresetProbeTypeTab2.setBackgroundResource(R.drawable.shape_menu_popup25);
                lytPresetProbeTypeTab.setBackgroundResource(R.color.transparent);
                txvPresetProbeType2.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.black));
                txvPresetProbeType.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.white_smoke));
                if(txvXdc.getText().toString().equals(DeviceConnActivity.uniqueProbe.LelGetStrArray(CommonId.ParamId.STR_PROBE_NAME_DUAL_HEAD_2.getValue(), 0)[0])){
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_default);
                    imgPresetAdd.setEnabled(true);
                } else {
                    imgPresetAdd.setImageResource(R.drawable.icon_preset_add_disable);
                    imgPresetAdd.setEnabled(false);
                }
                optionNum = 1;
                updatePreSettingUI();
            }
        });

        // The alert below is shown only when this update reports true.
        boolean result = updatePreSettingUI();
        Log.d(getString(R.string.log_tag),"showPanel_Preset: updatePreSettingUI status: "+result);
        // The panel stays hidden until setPresetPanelLocation makes it visible, so it does not
        // appear behind the alert.
        mPanel_Preset.setVisibility(View.GONE);
        // A stored 0 means the skip box was never ticked, so one less than the current version is
        // used and the alert still shows. With versionCode 120 and nothing stored, 120 > 119 shows
        // it. After ticking skip, 120 is stored and the alert stays hidden until versionCode
        // rises.
        int savePresetAlertStatus = prefs.getInt("savePresetAlertStatus", 0);
        if(savePresetAlertStatus == 0){
            savePresetAlertStatus = DeviceConnActivity.versionCode-1;
        }
        if(DeviceConnActivity.versionCode>savePresetAlertStatus && result){
            lelAlertDlg = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View checkboxLayout = inflater.inflate(R.layout.lel_alert_1, null);
            preset_alert_checkbox = checkboxLayout.findViewById(R.id.skip);
            lelAlertDlg.setView(checkboxLayout);
            lelAlertDlg.setTitle(R.string.preset_alert_title);
            lelAlertDlg.setIcon(android.R.drawable.ic_dialog_alert);
            lelAlertDlg.setMessage(R.string.preset_alert_text);
            // The dialog cannot be dismissed with back or an outside tap, so the grid opens only
            // through the OK button below.
            lelAlertDlg.setCancelable(false);
            lelAlertDlg.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preset_alert_checkbox_status = preset_alert_checkbox.isChecked();
                    if(preset_alert_checkbox_status){
                        // commit writes the version at once, so a later open in the same run
                        // already skips the alert.
                        prefs.edit().putInt("savePresetAlertStatus", DeviceConnActivity.versionCode).commit();
                    }
                    // These are the screen sizes measured when the panel was opened, not measured
                    // again when OK is pressed.
                    setPresetPanelLocation(widthPixels, heightPixels);
                }
            });
            lelAlertDlg.show();
            Log.d(getString(R.string.log_tag),"showPanel_Preset: show preset change message dialog");
        }
        else{
            Log.d(getString(R.string.log_tag),"showPanel_Preset: show preset grid view");
            setPresetPanelLocation(widthPixels, heightPixels);
        }

    }

    private void setPresetPanelLocation(int widthPixels, int heightPixels){
        mPanel_Preset.setVisibility(View.VISIBLE);
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Integer division happens before the multiply. On a 1920x1080 landscape screen this
            // gives 960x648 (1080/5=216, times 3) at (480, 216), centred horizontally with h/5
            // above and below.
            presetPanelWindow = new PopupWindow(mPanel_Preset, widthPixels/2, heightPixels/5*3, true);
            presetPanelWindow.showAtLocation(capturedArea, Gravity.NO_GRAVITY, widthPixels/4, heightPixels/5);
        }
        else{ //ORIENTATION_PORTRAIT
            // On a 1080x1920 portrait screen this gives 810x822 (1920/7=274, times 3) at (135,
            // 548): 3/4 of the width centred with w/8 on each side, and the top edge at 2/7 of the
            // height.
            presetPanelWindow = new PopupWindow(mPanel_Preset, widthPixels/4*3, heightPixels/7*3, true);
            presetPanelWindow.showAtLocation(capturedArea, Gravity.NO_GRAVITY, widthPixels/8, heightPixels/7*2);
        }
        // Closing the popup any way runs the close button's handler once, which restores the
        // normal preset icon and hides the panel. Clearing mEnd_preset stops a second run, and the
        // next showPanel_Preset assigns it again.
        presetPanelWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(mEnd_preset!=null){
                    mEnd_preset.performClick();
                    mEnd_preset = null;
                }
            }
        });
    }

    private void showPanel_VideoLoading(boolean isShow){
        if(isShow){
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int heightPixels = dm.heightPixels;
            int widthPixels = dm.widthPixels;
            // Each show inflates a new full-screen overlay on top of the content view.
            mPanel_VideoLoading = getLayoutInflater().inflate(R.layout.video_loading, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            addContentView(mPanel_VideoLoading, layoutParams);
            // The lookup goes through the activity's whole view tree, which now contains the
            // overlay.
            txv_load = findViewById(R.id.txv_load);
            txv_load.setText(getString(R.string.make_video_loading_two));
        }
        else {
            // Hiding when no overlay is shown, or hiding twice, does nothing beyond clearing the
            // fields.
            if(mPanel_VideoLoading != null && mPanel_VideoLoading.getParent() != null)
                ((ViewGroup)mPanel_VideoLoading.getParent()).removeView(mPanel_VideoLoading);
            mPanel_VideoLoading = null;
            txv_load = null;
        }

    }


    /**
     * Builds the lab panel on first show without checking the mode. Later shows reveal it only in
     * B mode with JPEG B-mode encoding. Probe.setLabTest runs on every path except hiding a panel
     * that was never built.
     */
    private void showLabTest(boolean onOff) {
        if (onOff) {
            if (lytLabTest == null) {
                initLabTestView();
            } else {
                if (Probe.getMode() == Probe.EnumMode.MODE_B && DeviceConnActivity.uniqueProbe.getJpegEncodeBmode())
                    lytLabTest.setVisibility(View.VISIBLE);
            }
        } else {
            if (lytLabTest == null)
                return;

            // Stops a running test through the stop button so the flag, button colours and pending
            // refresh reset the same way as a manual stop.
            if (DeviceConnActivity.uniqueProbe.getLabStart())
                btnLabStop.performClick();

            if (lytLabTest != null)
                lytLabTest.setVisibility(View.GONE);
        }
        Probe.setLabTest(onOff);
    }

    /**
     * The panel is half the screen in each direction, offset by a quarter so it sits centred. For
     * example, 1080x1920 gives 540x960 at (270, 480).
     */
    private void initLabTestView() {
        int h, w;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        h = dm.heightPixels;
        w = dm.widthPixels;
        View parentView = getLayoutInflater().inflate(R.layout.lab_set, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w / 2, h / 2);
        parentView.setX(w / 4);
        parentView.setY(h / 4);
        addContentView(parentView, params);
        lytLabTest = findViewById(R.id.lytLabTest);
        txvLabSecond = findViewById(R.id.txvLabSecond);
        txvLabFPS = findViewById(R.id.txvLabFPS);
        txvLabErrTolFrame = findViewById(R.id.txvLabErrTolFrame);
        txvLabErrRate = findViewById(R.id.txvLabErrRate);
        txvLabAvgTime = findViewById(R.id.txvLabAvgTime);

        btnLabStart = findViewById(R.id.btnLabStart);
        btnLabStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.setLabStart(true);
                labStartStatus = true;
                btnLabStart.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                btnLabStop.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
                // Refreshes the lab statistics every two seconds while the test runs
                mLabTest = new Runnable() {
                    @Override
                    public void run() {
                        // Once stop clears this flag, a run already in progress does not
                        // reschedule itself.
                        if (labStartStatus) {
                            // Lab data is comma separated: fields 0 and 1 are integer frame
                            // counts, field 2 is elapsed seconds, and field 3 is shown as is.
                            // Parsing goes from field 2 down to field 0, so a bad number leaves
                            // the fields not yet parsed at zero.
                            String[] arr = DeviceConnActivity.uniqueProbe.getLabData().split(",");
                            float showVideoMStime = 0;
                            long longVideoMStime = 0;
                            int err_total = 0, err = 0;
                            try {
                                showVideoMStime = Float.parseFloat(arr[2]);
                                err_total = Integer.parseInt(arr[1]);
                                err = Integer.parseInt(arr[0]);
                            } catch (NumberFormatException e) {
                                err = 0;
                            }
                            // Seconds become milliseconds and are split into parts. For example,
                            // 3725.5 s is 3725500 ms, which shows as 1 h, 2 min, 5 s and 500 ms.
                            // Hours wrap at 24.
                            longVideoMStime = (long) ((showVideoMStime * 1000) / 1);
                            long millisecond = longVideoMStime % 1000;
                            long second = (longVideoMStime / 1000) % 60;
                            long minute = (longVideoMStime / 60000) % 60;
                            long hour = (longVideoMStime / 3600000) % 24;
                            txvLabSecond.setText("Second: " + hour + "\u6642" + minute + "\u5206" + second + "\u79d2" + millisecond + "\u6beb\u79d2");
                            txvLabFPS.setText("FPS: " + Probe.getFPS() + "Hz");
                            txvLabErrTolFrame.setText("Err/Tot(Frames): " + arr[1] + "/" + arr[0]);
                            txvLabErrRate.setText("Err Rate: " + percnet(err_total, err));
                            txvLabAvgTime.setText("Frame Avg.time: " + arr[3]);
                            // Re-posts itself every 2000 ms. The stop handler cancels the pending
                            // post with removeCallbacks.
                            mHandler.postDelayed(mLabTest, 2000);
                        }
                    }
                };
                // The first refresh runs at once instead of after the first 2 s delay.
                mHandler.post(mLabTest);
            }
        });

        btnLabStop = findViewById(R.id.btnLabStop);
        btnLabStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Probe.setLabStart(false);
                labStartStatus = false;
                btnLabStop.setTextColor(getResources().getColor(R.color.btn_lelstate_off));
                btnLabStart.setTextColor(getResources().getColor(R.color.btn_lelstate_on));
                if (mHandler != null)
                    mHandler.removeCallbacks(mLabTest);
            }
        });
    }


    /**
     * Hiding only swaps the icon. The cancel and confirm handlers remove the dialog and null
     * mFrmVideoMaking, so the next show builds it again.
     */
    private void showMakeVideo(boolean onOff) {
        if (onOff) {
            if (mFrmVideoMaking == null) {
                initMakeVideoView();
            } else {
                mFrmVideoMaking.setVisibility(View.VISIBLE);
            }
            imgVideoPortrait.setImageResource(R.drawable.icon_make_video_btn_press);
        } else {
            if (mFrmVideoMaking == null) {
                return;
            } else {
                imgVideoPortrait.setImageResource(R.drawable.icon_make_video_btn);
            }
        }
    }

    private void initMakeVideoView() {
        mTxvVideoTag.setVisibility(View.VISIBLE);
        // With attachToRoot true, inflate returns capturedArea itself, so the later removeView
        // calls on parentView detach the dialog from capturedArea.
        View parentView = getLayoutInflater().inflate(R.layout.video_frame, capturedArea, true);
        mFrmVideoMaking = parentView.findViewById(R.id.make_video_dialog);
        mFrmVideoMaking.getLayoutParams().width = capturedArea.getWidth() / 2;
        mFrmVideoMaking.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mFrmVideoMaking.requestLayout();

        // Duration is frames divided by frame rate, so 60 frames at "30" gives 2.0 s. The rate is
        // the current mode's, as the finished video takes it; before a first video it was unset.
        if (Probe.getMode() == Probe.EnumMode.MODE_PW || Probe.getMode() == Probe.EnumMode.MODE_C
                || Probe.getMode() == Probe.EnumMode.MODE_PD) {
            frameRate = String.valueOf(Math.round(Probe.getFrameRateCmode()));
        } else {
            frameRate = String.valueOf(Math.round(Probe.getFrameRateBmode()));
        }
        videoSeconds = videoFrames / Float.valueOf(frameRate);
        // English symbols keep '.' as the decimal separator, which Double.parseDouble below
        // requires.
        DecimalFormat decimalFormat = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

        thumbRect = seekBarLoops.getThumb().getBounds();
        // Lines the tag up with the thumb's left edge: the group's x, plus the left icon's width,
        // plus the thumb's left bound.
        tag_x = (int) (seekBarLoopsGroup.getX()) + (seekBarLoopsLeft.getWidth()) + thumbRect.left;

        mTxvVideoTag.setText(Double.parseDouble(decimalFormat.format(videoSeconds)) + " " + getString(R.string.make_video_unit));

        // Position the duration tag above the seek bar once it has been measured
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tag's measured height is only known after layout, hence the 50 ms delay. The
                // tag is raised a further half of the thumb's bottom bound.
                tag_y = (int) (seekBarLoopsGroup.getY()) - mTxvVideoTag.getMeasuredHeight() - (int) (thumbRect.bottom * 0.5f);
                mTxvVideoTag.setX(tag_x);
                mTxvVideoTag.setY(tag_y);
            }
        }, 50);

        mBtnVideoCancel = parentView.findViewById(R.id.video_cancel);
        mBtnVideoConfirm = parentView.findViewById(R.id.video_confirm);

        mBtnVideoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only PW and M modes hide the loop seek bar on cancel.
                if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
                    seekBarLoopsGroup.setVisibility(View.GONE);
                } else if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                    seekBarLoopsGroup.setVisibility(View.GONE);
                }
                showMakeVideo(false);
                ((ViewGroup) parentView).removeView(mFrmVideoMaking);
                mFrmVideoMaking = null;
                mTxvVideoTag.setVisibility(View.GONE);
            }
        });

        mBtnVideoConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A millisecond timestamp for the export folder is made only when raw cine export
                // is on.
                if (exportCineRawOn) {
                    Date c = Calendar.getInstance().getTime();
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
                    createFolderTime = df.format(c);
                }
                mTxvVideoTag.setVisibility(View.GONE);
                DualFreezeUIStatus(false, -1);
                showMakeVideo(false);
                ((ViewGroup) parentView).removeView(mFrmVideoMaking);
                mFrmVideoMaking = null;
                fixedScreenOrientation();
                // If the buffer holds no more than minFrames, playback starts at frame 0.
                // Otherwise it starts videoFrames before the end: a buffer of 200 with 60 frames
                // starts at 140.
                if (DeviceConnActivity.uniqueProbe.getCineBufferSize() <= minFrames) {
                    videoIndex = 0;
                } else {
                    videoIndex = DeviceConnActivity.uniqueProbe.getCineBufferSize() - videoFrames;
                }
                // Counters are reset before the loading panel shows and updatesb starts.
                count = 0;
                frameNum = 0;
                showPanel_VideoLoading(true);
                clearAnnotateAndMeasure(AppConstant.ClearType.Other);
                handler.postDelayed(updatesb, 50);
            }
        });


    }


    /**
     * Built lazily, and the preset is applied only on that first build. Landscape uses two thirds
     * of the width, centred, with no bottom margin. Portrait matches the info panel's width and
     * sits above it. For example, 1200 px in landscape gives width 800 and left 200.
     */
    private void showOBSummaryTable(boolean onOff) {
        if (onOff) {
            if (lytOBSummaryTable == null) {
                initOBSummaryTable();
                initOBSetting(preset_partid);
            }
            lytOBSummaryTable.setVisibility(View.VISIBLE);
            int left, bottom, width;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = capturedArea.getWidth() * 2 / 3;
                bottom = 0;
                left = (capturedArea.getWidth() - width) / 2;
            } else {
                width = lytInfoPortrait.getWidth();
                bottom = lytInfoPortrait.getHeight();
                left = (capturedArea.getWidth() - width) / 2;
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lytOBSummaryTableContent.getLayoutParams();

            layoutParams.width = width;
            layoutParams.bottomMargin = bottom;
            layoutParams.leftMargin = left;
            lytOBSummaryTableContent.setLayoutParams(layoutParams);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn_press);
        } else {
            if (lytOBSummaryTable == null)
                return;
            lytOBSummaryTable.setVisibility(View.GONE);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
        }
    }

    /*
     * This file is an excerpt of a larger class. It holds the fields for the obstetric
     * summary table and the code that builds and wires that table's views. The members
     * below are declared in other parts of the class and are used by this code:
     *   private TextView txvOBRADVal
     *   private TextView txvOBTCDAge
     *   private TextView txvOBTCDEDD
     *   private TextView txvOBTCDVal
     *   private TextView txvOBTLAge
     *   private TextView txvOBTLEDD
     *   private TextView txvOBTLVal
     *   private TextView txvOBULAge
     *   private TextView txvOBULEDD
     *   private TextView txvOBULVal
     *   private TextView txvOBWeight
     *   private boolean OBTableOn
     *   private void showOBSummaryTable(boolean z)
     */

    
    


    

    /**
     * Inflates the obstetric summary layout into capturedArea and binds every row and cell field
     * of the table. capturedArea must already be assigned. With a null root, inflate ignores
     * attachToRoot and the table would never be added to the screen. All table fields stay null
     * until this runs, so it must finish before anything writes to or shows the table.
     */
    private void initOBSummaryTable(){
        LayoutInflater inflater = getLayoutInflater();
        // With a non-null root and attachToRoot true, inflate returns the root itself, so
        // objectView is capturedArea and not the table's own root. Every lookup below therefore
        // searches all of capturedArea, and the ids used here must not appear anywhere else in
        // that tree. If this ran a second time, a second copy of the table would be added, and
        // findViewById would keep returning the first matching view.
        View objectView = inflater.inflate(R.layout.ob_summary, capturedArea, true);

        // A missing ob_summary_table id would throw here when setOnClickListener is called. For
        // the other ids, a missing view only leaves its field null, and the failure shows up later
        // wherever that field is first used.
        lytOBSummaryTable = (LinearLayout) objectView.findViewById(R.id.ob_summary_table);
        // Tapping anywhere on the table dismisses it. showOBSummaryTable(false) runs while
        // OBTableOn still holds its old value, and the flag is cleared only afterwards. Code
        // inside that call that reads the flag sees the table as still on.
        lytOBSummaryTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOBSummaryTable(false);
                OBTableOn = false;
            }
        });
        // The table starts hidden. GONE rather than INVISIBLE, so it takes no layout space inside
        // capturedArea until it is shown.
        lytOBSummaryTable.setVisibility(View.GONE);

        lytOBSummaryTableContent = (LinearLayout) objectView.findViewById(R.id.ob_summary_table_content);
        
        // Each cast assumes the layout declares that id with a compatible view type. A mismatch
        // throws ClassCastException while the table is being built.
        lytOBCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_crl);
        lytOBGSAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_gs);
        lytOBACAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ac);
        lytOBHCAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_hc);
        lytOBBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_bpd);
        lytOBFLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_fl);

        lytOBWeight = (LinearLayout) objectView.findViewById(R.id.ob_summary_weight);

        lytOBLMP = (LinearLayout) objectView.findViewById(R.id.ob_summary_lmp);
        lytOBDOC = (LinearLayout) objectView.findViewById(R.id.ob_summary_doc);
        lytOBEDD = (LinearLayout) objectView.findViewById(R.id.ob_summary_edd);
        lytOBGA = (LinearLayout) objectView.findViewById(R.id.ob_summary_ga);

        txvOBCRLVal = (TextView) objectView.findViewById(R.id.ob_crl_val);
        txvOBGSVal = (TextView) objectView.findViewById(R.id.ob_gs_val);
        txvOBACVal = (TextView) objectView.findViewById(R.id.ob_ac_val);
        txvOBHCVal = (TextView) objectView.findViewById(R.id.ob_hc_val);
        txvOBBPDVal = (TextView) objectView.findViewById(R.id.ob_bpd_val);
        txvOBFLVal = (TextView) objectView.findViewById(R.id.ob_fl_val);

        txvOBCRLAge = (TextView) objectView.findViewById(R.id.ob_crl_age);
        txvOBGSAge = (TextView) objectView.findViewById(R.id.ob_gs_age);
        txvOBACAge = (TextView) objectView.findViewById(R.id.ob_ac_age);
        txvOBHCAge = (TextView) objectView.findViewById(R.id.ob_hc_age);
        txvOBBPDAge = (TextView) objectView.findViewById(R.id.ob_bpd_age);
        txvOBFLAge = (TextView) objectView.findViewById(R.id.ob_fl_age);

        txvOBCRLEDD = (TextView) objectView.findViewById(R.id.ob_crl_edd);
        txvOBGSEDD = (TextView) objectView.findViewById(R.id.ob_gs_edd);
        txvOBACEDD = (TextView) objectView.findViewById(R.id.ob_ac_edd);
        txvOBHCEDD = (TextView) objectView.findViewById(R.id.ob_hc_edd);
        txvOBBPDEDD = (TextView) objectView.findViewById(R.id.ob_bpd_edd);
        txvOBFLEDD = (TextView) objectView.findViewById(R.id.ob_fl_edd);

        txvOBWeight = (TextView) objectView.findViewById(R.id.ob_weight);

        // This field is bound to ob_summary_age and not to a _val id. It follows a different id
        // pattern from the neighbouring LMP, EDD, DOC and GA value cells.
        txvOBGAAUA = (TextView) objectView.findViewById(R.id.ob_summary_age);
        txvOBLMPVal = (TextView) objectView.findViewById(R.id.ob_lmp_val);
        txvOBEDDVal = (TextView) objectView.findViewById(R.id.ob_edd_val);
        txvOBDOCVal = (TextView) objectView.findViewById(R.id.ob_doc_val);
        txvOBGAVal = (TextView) objectView.findViewById(R.id.ob_ga_val);
        
        // Container for the section that holds the LMP, DOC, EDD and GA rows bound above. It
        // allows that section to be toggled as one unit.
        lytOBSummaryTableInput = (LinearLayout) objectView.findViewById(R.id.ob_summary_input);

        // Species-specific rows follow the same pattern: one row layout, then Val, Age and EDD
        // cells bound in the same order in the three blocks after it.
        lytOBCanineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_crl);
        lytOBCanineGSAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_gs);
        lytOBCanineHDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_hd);
        lytOBCanineBDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_canine_bd);
        lytOBFelineHDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_feline_hd);
        lytOBFelineBDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_feline_bd);
        lytOBBovineBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_bovine_bpd);
        lytOBBovineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_bovine_crl);
        lytOBOvineBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ovine_bpd);
        lytOBOvineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ovine_crl);
        lytOBPorcineBPDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_porcine_bpd);
        lytOBPorcineCRLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_porcine_crl);
        lytOBEquineCDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_equine_cd);
        lytOBEquineEODAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_equine_eod);

        txvOBCanineCRLVal = (TextView) objectView.findViewById(R.id.ob_canine_crl_val);
        txvOBCanineGSVal = (TextView) objectView.findViewById(R.id.ob_canine_gs_val);
        txvOBCanineHDVal = (TextView) objectView.findViewById(R.id.ob_canine_hd_val);
        txvOBCanineBDVal = (TextView) objectView.findViewById(R.id.ob_canine_bd_val);
        txvOBFelineHDVal = (TextView) objectView.findViewById(R.id.ob_feline_hd_val);
        txvOBFelineBDVal = (TextView) objectView.findViewById(R.id.ob_feline_bd_val);
        txvOBBovineBPDVal = (TextView) objectView.findViewById(R.id.ob_bovine_bpd_val);
        txvOBBovineCRLVal = (TextView) objectView.findViewById(R.id.ob_bovine_crl_val);
        txvOBOvineBPDVal = (TextView) objectView.findViewById(R.id.ob_ovine_bpd_val);
        txvOBOvineCRLVal = (TextView) objectView.findViewById(R.id.ob_ovine_crl_val);
        txvOBPorcineBPDVal = (TextView) objectView.findViewById(R.id.ob_porcine_bpd_val);
        txvOBPorcineCRLVal = (TextView) objectView.findViewById(R.id.ob_porcine_crl_val);
        txvOBEquineCDVal = (TextView) objectView.findViewById(R.id.ob_equine_cd_val);
        txvOBEquineEODVal = (TextView) objectView.findViewById(R.id.ob_equine_eod_val);

        txvOBCanineCRLAge = (TextView) objectView.findViewById(R.id.ob_canine_crl_age);
        txvOBCanineGSAge = (TextView) objectView.findViewById(R.id.ob_canine_gs_age);
        txvOBCanineHDAge = (TextView) objectView.findViewById(R.id.ob_canine_hd_age);
        txvOBCanineBDAge = (TextView) objectView.findViewById(R.id.ob_canine_bd_age);
        txvOBFelineHDAge = (TextView) objectView.findViewById(R.id.ob_feline_hd_age);
        txvOBFelineBDAge = (TextView) objectView.findViewById(R.id.ob_feline_bd_age);
        txvOBBovineBPDAge = (TextView) objectView.findViewById(R.id.ob_bovine_bpd_age);
        txvOBBovineCRLAge = (TextView) objectView.findViewById(R.id.ob_bovine_crl_age);
        txvOBOvineBPDAge = (TextView) objectView.findViewById(R.id.ob_ovine_bpd_age);
        txvOBOvineCRLAge = (TextView) objectView.findViewById(R.id.ob_ovine_crl_age);
        txvOBPorcineBPDAge = (TextView) objectView.findViewById(R.id.ob_porcine_bpd_age);
        txvOBPorcineCRLAge = (TextView) objectView.findViewById(R.id.ob_porcine_crl_age);
        txvOBEquineCDAge = (TextView) objectView.findViewById(R.id.ob_equine_cd_age);
        txvOBEquineEODAge = (TextView) objectView.findViewById(R.id.ob_equine_eod_age);

        txvOBCanineCRLEDD = (TextView) objectView.findViewById(R.id.ob_canine_crl_edd);
        txvOBCanineGSEDD = (TextView) objectView.findViewById(R.id.ob_canine_gs_edd);
        txvOBCanineHDEDD = (TextView) objectView.findViewById(R.id.ob_canine_hd_edd);
        txvOBCanineBDEDD = (TextView) objectView.findViewById(R.id.ob_canine_bd_edd);
        txvOBFelineHDEDD = (TextView) objectView.findViewById(R.id.ob_feline_hd_edd);
        txvOBFelineBDEDD = (TextView) objectView.findViewById(R.id.ob_feline_bd_edd);
        txvOBBovineBPDEDD = (TextView) objectView.findViewById(R.id.ob_bovine_bpd_edd);
        txvOBBovineCRLEDD = (TextView) objectView.findViewById(R.id.ob_bovine_crl_edd);
        txvOBOvineBPDEDD = (TextView) objectView.findViewById(R.id.ob_ovine_bpd_edd);
        txvOBOvineCRLEDD = (TextView) objectView.findViewById(R.id.ob_ovine_crl_edd);
        txvOBPorcineBPDEDD = (TextView) objectView.findViewById(R.id.ob_porcine_bpd_edd);
        txvOBPorcineCRLEDD = (TextView) objectView.findViewById(R.id.ob_porcine_crl_edd);
        txvOBEquineCDEDD = (TextView) objectView.findViewById(R.id.ob_equine_cd_edd);
        txvOBEquineEODEDD = (TextView) objectView.findViewById(R.id.ob_equine_eod_edd);

        // Container for the TCD, TL, FIB, HL, RAD and UL rows bound next. It allows that section
        // to be toggled as one unit.
        lytOBSummaryTableOthers = (LinearLayout) objectView.findViewById(R.id.ob_summary_others);

        lytOBTCDAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_tcd);
        lytOBTLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_tl);
        lytOBFIBAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_fib);
        lytOBHLAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_hl);
        lytOBRADAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_rad);
        lytOBULAge = (LinearLayout) objectView.findViewById(R.id.ob_summary_ul);

        txvOBTCDVal = (TextView) objectView.findViewById(R.id.ob_tcd_val);
        txvOBTLVal = (TextView) objectView.findViewById(R.id.ob_tl_val);
        txvOBFIBVal = (TextView) objectView.findViewById(R.id.ob_fib_val);
        txvOBHLVal = (TextView) objectView.findViewById(R.id.ob_hl_val);
        txvOBRADVal = (TextView) objectView.findViewById(R.id.ob_rad_val);
        txvOBULVal = (TextView) objectView.findViewById(R.id.ob_ul_val);

        txvOBTCDAge = (TextView) objectView.findViewById(R.id.ob_tcd_age);
        txvOBTLAge = (TextView) objectView.findViewById(R.id.ob_tl_age);
        txvOBFIBAge = (TextView) objectView.findViewById(R.id.ob_fib_age);
        txvOBHLAge = (TextView) objectView.findViewById(R.id.ob_hl_age);
        txvOBRADAge = (TextView) objectView.findViewById(R.id.ob_rad_age);
        txvOBULAge = (TextView) objectView.findViewById(R.id.ob_ul_age);

        txvOBTCDEDD = (TextView) objectView.findViewById(R.id.ob_tcd_edd);
        txvOBTLEDD = (TextView) objectView.findViewById(R.id.ob_tl_edd);
        txvOBFIBEDD = (TextView) objectView.findViewById(R.id.ob_fib_edd);
        txvOBHLEDD = (TextView) objectView.findViewById(R.id.ob_hl_edd);
        txvOBRADEDD = (TextView) objectView.findViewById(R.id.ob_rad_edd);
        txvOBULEDD = (TextView) objectView.findViewById(R.id.ob_ul_edd);
    }
    

    /**
     * The activity is the single listener for probe scan, info and USB events, the image views'
     * callbacks, the measure popup, the TGC seek bar and the body-mark rotation, so all of these
     * arrive on this one instance.
     */


    //OB table---end---


    /**
     * Resets the OB summary table for the OB mode that Probe.mUIFeature reports. Every age row is
     * hidden first, then only the current mode's rows are shown again. If no mode matches, every
     * row stays hidden and no values or lists are reset.
     */
    private void initOBSetting(int Exam){
        //init table part
        lytOBSummaryTableInput.setVisibility(View.GONE);
        lytOBSummaryTableOthers.setVisibility(View.GONE);
        lytOBCRLAge.setVisibility(View.GONE);
        lytOBGSAge.setVisibility(View.GONE);
        lytOBACAge.setVisibility(View.GONE);
        lytOBHCAge.setVisibility(View.GONE);
        lytOBBPDAge.setVisibility(View.GONE);
        lytOBFLAge.setVisibility(View.GONE);
        lytOBCanineCRLAge.setVisibility(View.GONE);
        lytOBCanineGSAge.setVisibility(View.GONE);
        lytOBCanineHDAge.setVisibility(View.GONE);
        lytOBCanineBDAge.setVisibility(View.GONE);
        lytOBFelineHDAge.setVisibility(View.GONE);
        lytOBFelineBDAge.setVisibility(View.GONE);
        lytOBBovineBPDAge.setVisibility(View.GONE);
        lytOBBovineCRLAge.setVisibility(View.GONE);
        lytOBOvineBPDAge.setVisibility(View.GONE);
        lytOBOvineCRLAge.setVisibility(View.GONE);
        lytOBPorcineBPDAge.setVisibility(View.GONE);
        lytOBPorcineCRLAge.setVisibility(View.GONE);
        lytOBEquineCDAge.setVisibility(View.GONE);
        lytOBEquineEODAge.setVisibility(View.GONE);
        lytOBTCDAge.setVisibility(View.GONE);
        lytOBTLAge.setVisibility(View.GONE);
        lytOBFIBAge.setVisibility(View.GONE);
        lytOBHLAge.setVisibility(View.GONE);
        lytOBRADAge.setVisibility(View.GONE);
        lytOBULAge.setVisibility(View.GONE);


        // The checks run in order and the first match wins, so only one mode's rows become
        // visible.
        if(Probe.mUIFeature.isOBEarly()){

            lytOBSummaryTableInput.setVisibility(View.VISIBLE);

            //set crl/gs table visible
            lytOBCRLAge.setVisibility(View.VISIBLE);
            lytOBGSAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value initialize
            txvOBCRLAge.setText("---");
            txvOBGSAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBCRLVal.setText("---");
            txvOBGSVal.setText("---");
            txvOBCRLEDD.setText("---");
            txvOBGSEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");

            //set edd date initialize
            txvOBLMPVal.setText(getString(R.string.ob_date_from));
            txvOBDOCVal.setText(getString(R.string.ob_date_from));
            txvOBEDDVal.setText(getString(R.string.ob_date_from));
            txvOBGAVal.setText("---");

        }else if(Probe.mUIFeature.isOBMidLate()){

            lytOBSummaryTableInput.setVisibility(View.VISIBLE);
            lytOBSummaryTableOthers.setVisibility(View.VISIBLE);

            // Mid-late shows four main rows here plus the six extra rows below, but its age list
            // holds only four slots.
            lytOBACAge.setVisibility(View.VISIBLE);
            lytOBHCAge.setVisibility(View.VISIBLE);
            lytOBBPDAge.setVisibility(View.VISIBLE);
            lytOBFLAge.setVisibility(View.VISIBLE);

            //set serial number/weight visible
            lytOBWeight.setVisibility(View.VISIBLE);

            lytOBTCDAge.setVisibility(View.VISIBLE);
            lytOBTLAge.setVisibility(View.VISIBLE);
            lytOBFIBAge.setVisibility(View.VISIBLE);
            lytOBHLAge.setVisibility(View.VISIBLE);
            lytOBRADAge.setVisibility(View.VISIBLE);
            lytOBULAge.setVisibility(View.VISIBLE);

            //set each value initialize
            txvOBACAge.setText("---");
            txvOBHCAge.setText("---");
            txvOBFLAge.setText("---");
            txvOBBPDAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBACVal.setText("---");
            txvOBHCVal.setText("---");
            txvOBFLVal.setText("---");
            txvOBBPDVal.setText("---");
            txvOBWeight.setText("---");
            txvOBACEDD.setText("---");
            txvOBHCEDD.setText("---");
            txvOBFLEDD.setText("---");
            txvOBBPDEDD.setText("---");


            txvOBTCDAge.setText("---");
            txvOBTLAge.setText("---");
            txvOBFIBAge.setText("---");
            txvOBHLAge.setText("---");
            txvOBRADAge.setText("---");
            txvOBULAge.setText("---");

            txvOBTCDVal.setText("---");
            txvOBTLVal.setText("---");
            txvOBFIBVal.setText("---");
            txvOBHLVal.setText("---");
            txvOBRADVal.setText("---");
            txvOBULVal.setText("---");
            txvOBTCDEDD.setText("---");
            txvOBTLEDD.setText("---");
            txvOBFIBEDD.setText("---");
            txvOBHLEDD.setText("---");
            txvOBRADEDD.setText("---");
            txvOBULEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");


            //set array OBValue initialize
            OBValueArrayList.clear();
            OBValueArrayList.add(-1D);
            OBValueArrayList.add(-1D);
            OBValueArrayList.add(-1D);
            OBValueArrayList.add(-1D);


            //set edd date initialize
            txvOBLMPVal.setText(getString(R.string.ob_date_from));
            txvOBDOCVal.setText(getString(R.string.ob_date_from));
            txvOBEDDVal.setText(getString(R.string.ob_date_from));
            txvOBGAVal.setText("---");

            // These are static fields, so zeroing them here clears the values shared by every
            // OBQ1ToQ4View. The numeric distances reset to 0 and their display strings to "0.0".
            OBQ1ToQ4View.distanceQ1 = 0;
            OBQ1ToQ4View.distanceQ2 = 0;
            OBQ1ToQ4View.distanceQ3 = 0;
            OBQ1ToQ4View.distanceQ4 = 0;
            OBQ1ToQ4View.distanceValueQ1 = "0.0";
            OBQ1ToQ4View.distanceValueQ2 = "0.0";
            OBQ1ToQ4View.distanceValueQ3 = "0.0";
            OBQ1ToQ4View.distanceValueQ4 = "0.0";

        }else if(Probe.mUIFeature.isOBCanine()){

            //set canine crl/gs/hd/bd visible
            lytOBCanineCRLAge.setVisibility(View.VISIBLE);
            lytOBCanineGSAge.setVisibility(View.VISIBLE);
            lytOBCanineHDAge.setVisibility(View.VISIBLE);
            lytOBCanineBDAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBCanineCRLAge.setText("---");
            txvOBCanineGSAge.setText("---");
            txvOBCanineHDAge.setText("---");
            txvOBCanineBDAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBCanineCRLVal.setText("---");
            txvOBCanineGSVal.setText("---");
            txvOBCanineHDVal.setText("---");
            txvOBCanineBDVal.setText("---");

            txvOBCanineCRLEDD.setText("---");
            txvOBCanineGSEDD.setText("---");
            txvOBCanineHDEDD.setText("---");
            txvOBCanineBDEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");
            ageArrayList.add("---");


        }else if(Probe.mUIFeature.isOBFeline()){

            //set feline hd/bd table visible
            lytOBFelineHDAge.setVisibility(View.VISIBLE);
            lytOBFelineBDAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBFelineHDAge.setText("---");
            txvOBFelineBDAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBFelineHDVal.setText("---");
            txvOBFelineBDVal.setText("---");

            txvOBFelineHDEDD.setText("---");
            txvOBFelineBDEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");

        }else if(Probe.mUIFeature.isOBBovine()){

            //set bovine bpd/crl table visible
            lytOBBovineBPDAge.setVisibility(View.VISIBLE);
            lytOBBovineCRLAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBBovineBPDAge.setText("---");
            txvOBBovineCRLAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBBovineBPDVal.setText("---");
            txvOBBovineCRLVal.setText("---");

            txvOBBovineBPDEDD.setText("---");
            txvOBBovineCRLEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");


        }else if(Probe.mUIFeature.isOBOvine()){

            //set ovine bpd/crl table visible
            lytOBOvineBPDAge.setVisibility(View.VISIBLE);
            lytOBOvineCRLAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBOvineBPDAge.setText("---");
            txvOBOvineCRLAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBOvineBPDVal.setText("---");
            txvOBOvineCRLVal.setText("---");

            txvOBOvineBPDEDD.setText("---");
            txvOBOvineCRLEDD.setText("---");


            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");


        }else if(Probe.mUIFeature.isOBPorcine()){

            //set porcine bpd/crl table visible
            lytOBPorcineBPDAge.setVisibility(View.VISIBLE);
            lytOBPorcineCRLAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBPorcineBPDAge.setText("---");
            txvOBPorcineCRLAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBPorcineBPDVal.setText("---");
            txvOBPorcineCRLVal.setText("---");

            txvOBPorcineBPDEDD.setText("---");
            txvOBPorcineCRLEDD.setText("---");


            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");


        }else if(Probe.mUIFeature.isOBEquine()){

            //set equine table visible
            lytOBEquineCDAge.setVisibility(View.VISIBLE);
            lytOBEquineEODAge.setVisibility(View.VISIBLE);

            //set serial number/weight invisible
            lytOBWeight.setVisibility(View.INVISIBLE);

            //set each value into initialization
            txvOBEquineCDAge.setText("---");
            txvOBEquineEODAge.setText("---");
            txvOBGAAUA.setText("---");

            txvOBEquineCDVal.setText("---");
            txvOBEquineEODVal.setText("---");

            txvOBEquineCDEDD.setText("---");
            txvOBEquineEODEDD.setText("---");

            //set age array list initialize
            ageArrayList.clear();
            ageArrayList.add("---");
            ageArrayList.add("---");


        }

    }


    /**
     * Shows or hides the LMP/EDD date dialog and switches the calendar icon to match.
     */
    private void showOBInputDialog(boolean isShown){

        if(isShown){

            // lytOBInput is cleared whenever the dialog closes through confirm or cancel. Each
            // opening therefore inflates a fresh panel, with LMP preselected and the date fields
            // empty.
            if (lytOBInput == null) {
                initOBInputDialog();
            }

            // A new AlertDialog is built on every show. Because it is not cancelable, back or an
            // outside tap cannot close it. Only confirm and cancel can, and those keep the icon
            // and lytOBInput in step.
            OBInputAlert = new AlertDialog.Builder(this)
                    .setView(mOBCalendarPanel)
                    .setCancelable(false)
                    .create();
            OBInputAlert.show();
            // The transparent window background leaves only the inflated panel's own drawing
            // visible, without the default dialog frame.
            OBInputAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            // The pressed icon marks the dialog as open. The hide branch restores the normal icon.
            imgCalendarPortrait.setImageResource(R.drawable.icon_lmp_edd_btn_press);

        }else{

            // Hiding does nothing once lytOBInput is null. Callers must therefore call this before
            // clearing lytOBInput, or the dialog would stay on screen.
            if(lytOBInput != null){
                if(OBInputAlert != null && OBInputAlert.isShowing()){
                    OBInputAlert.dismiss();
                    imgCalendarPortrait.setImageResource(R.drawable.icon_lmp_edd_btn);
                }
            }
        }
    }


    /**
     * Inflates the date panel, wires the LMP/EDD choice, and sets up the confirm and cancel
     * buttons. It runs again for every opening because lytOBInput is cleared on close.
     */
    private void initOBInputDialog(){

        mOBCalendarPanel = getLayoutInflater().inflate(R.layout.ob_input, null);
        lytOBInput = mOBCalendarPanel.findViewById(R.id.ob_input_dialog);

        //radio group
        radioGroupOB = mOBCalendarPanel.findViewById(R.id.radioGroupOB);
        radioGroupBtnLMP = mOBCalendarPanel.findViewById(R.id.radioGroupBtnLMP);
        radioGroupBtnEDD = mOBCalendarPanel.findViewById(R.id.radioGroupBtnEDD);

        // LMP is the default choice. choiceOBId mirrors the checked button, and the confirm
        // handler reads that field instead of querying the group.
        radioGroupOB.check(radioGroupBtnLMP.getId());
        choiceOBId = radioGroupBtnLMP.getId();
        // The selected option uses grey_100 and the other uses grey_200. At start only LMP is
        // recoloured, so EDD keeps its layout colour until the first change.
        radioGroupBtnLMP.setTextColor(getResources().getColor(R.color.grey_100));


        radioGroupOB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Checked IDs other than the two buttons leave choiceOBId and both colours
                // unchanged.
                if(checkedId == radioGroupBtnLMP.getId()){
                    choiceOBId = radioGroupBtnLMP.getId();
                    radioGroupBtnLMP.setTextColor(getResources().getColor(R.color.grey_100));
                    radioGroupBtnEDD.setTextColor(getResources().getColor(R.color.grey_200));
                }else if(checkedId == radioGroupBtnEDD.getId()){
                    choiceOBId = radioGroupBtnEDD.getId();
                    radioGroupBtnLMP.setTextColor(getResources().getColor(R.color.grey_200));
                    radioGroupBtnEDD.setTextColor(getResources().getColor(R.color.grey_100));
                }
            }
        });

        edtOBMonth = mOBCalendarPanel.findViewById(R.id.edtOBMonth);
        edtOBDay = mOBCalendarPanel.findViewById(R.id.edtOBDay);
        edtOBYear = mOBCalendarPanel.findViewById(R.id.edtOBYear);


        btnOBConfirm = mOBCalendarPanel.findViewById(R.id.ob_input_confirm);
        btnOBConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String month = edtOBMonth.getText().toString();
                String day = edtOBDay.getText().toString();
                String year = edtOBYear.getText().toString();

                // The raw field texts are joined with "/" and no padding or trimming. Empty fields
                // therefore give "//", and isLegitimate must reject that and any other malformed
                // form.
                String LMPorEDDdate = month + "/" + day + "/" + year;

                // If validation fails, the dialog stays open with the entered text, and no OB
                // state changes.
                if(isLegitimate(LMPorEDDdate, choiceOBId)){
                    if(choiceOBId == radioGroupBtnLMP.getId()){
                        // The date is stored first, then the summary table is shown, and only
                        // after that is OBTableOn raised.
                        setOBLMPEDD(radioGroupBtnLMP.getId(), LMPorEDDdate);
                        showOBSummaryTable(true);
                        OBTableOn = true;
                    }else if(choiceOBId == radioGroupBtnEDD.getId()){
                        setOBLMPEDD(radioGroupBtnEDD.getId(), LMPorEDDdate);
                        showOBSummaryTable(true);
                        OBTableOn = true;
                    }else{
                        // When neither option matches, a toast appears, but the dialog is still
                        // closed below.
                        showToast(getString(R.string.ob_input_no_choice));
                    }

                    // The dialog is dismissed before lytOBInput is cleared, because the hide path
                    // skips dismissal once it is null.
                    showOBInputDialog(false);
                    ((ViewGroup)mOBCalendarPanel).removeView(lytOBInput);
                    lytOBInput = null;
                }
            }
        });

        btnOBCancel = mOBCalendarPanel.findViewById(R.id.ob_input_cancel);
        btnOBCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without storing anything. It uses the same
                // dismiss-then-clear order as confirm, so the next opening starts from a fresh
                // panel.
                showOBInputDialog(false);
                ((ViewGroup)mOBCalendarPanel).removeView(lytOBInput);
                lytOBInput = null;
            }

        });

    }


    /**
     * Activity that takes probe, image-view, body-mark, zoom, TGC and gesture callbacks. This part
     * manages the ventricle results drawer and the height/weight/HR entry panel, both inflated on
     * first use.
     */

    @Override
    public void MVentricleValue(MVentricleMeasure.Entity entity) {
        // Results that arrive before the drawer exists are dropped, because its text views are
        // still null.
        if (lytVentricleDrawer == null) return;
        // Locale.ENGLISH keeps '.' as the decimal mark whatever the device locale. 12.345 shows as
        // "12.35".
        txvVentricleLVIDd.setText(getString(R.string.ventricle_lvidd) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVIDdLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleLVIDs.setText(getString(R.string.ventricle_lvids) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVIDsLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleLVPWd.setText(getString(R.string.ventricle_lvpwd) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVPWdLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleIVSd.setText(getString(R.string.ventricle_ivsd) + " " + String.format(Locale.ENGLISH, "%.2f", entity.IVSdLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleLVPWs.setText(getString(R.string.ventricle_lvpws) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVPWsLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleIVSs.setText(getString(R.string.ventricle_ivss) + " " + String.format(Locale.ENGLISH, "%.2f", entity.IVSsLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleEDV.setText(getString(R.string.ventricle_edv) + " " + String.format(Locale.ENGLISH, "%.2f", entity.EDV) + " " + getString(R.string.ventricle_capacity_unit));
        txvVentricleESV.setText(getString(R.string.ventricle_esv) + " " + String.format(Locale.ENGLISH, "%.2f", entity.ESV) + " " + getString(R.string.ventricle_capacity_unit));
        txvVentricleEDVIndex.setText(getString(R.string.ventricle_edv_index) + " " + String.format(Locale.ENGLISH, "%.2f", entity.EDVIndex));
        txvVentricleESVIndex.setText(getString(R.string.ventricle_esv_index) + " " + String.format(Locale.ENGLISH, "%.2f", entity.ESVIndex));
        txvVentricleSV.setText(getString(R.string.ventricle_sv) + " " + String.format(Locale.ENGLISH, "%.2f", entity.SV) + " " + getString(R.string.ventricle_capacity_unit));
        txvVentricleCO.setText(getString(R.string.ventricle_co) + " " + String.format(Locale.ENGLISH, "%.2f", entity.CO) + " " + getString(R.string.ventricle_co_unit));
        // EF and FS are rounded to whole percents. 64.6 shows as "65 %".
        txvVentricleEF.setText(getString(R.string.ventricle_ef) + " " + String.format(Locale.ENGLISH, "%.0f", entity.EF) + " %");
        txvVentricleFS.setText(getString(R.string.ventricle_fs) + " " + String.format(Locale.ENGLISH, "%.0f", entity.FS) + " %");
    }

    @Override
    public void MVentricleToast(String string) {
        showToast(string);
    }

    /**
     * Shows or hides the results drawer. On show it creates the drawer if needed, then applies the
     * systolic-row setting and orientation on every call.
     */
    private void showMVentricleDialog(boolean b) {
        if (b) {
            if (lytVentricleDrawer == null) {
                initMVentricleDialog();
            } else {
                lytVentricleDrawer.setVisibility(View.VISIBLE);
            }

            // The preference controls whether the systolic LVPWs and IVSs rows are shown. It
            // defaults to hidden.
            if (prefs.getBoolean("SETTINGS_VENTRICLE_MEASURE", false)) {
                txvVentricleLVPWs.setVisibility(View.VISIBLE);
                txvVentricleIVSs.setVisibility(View.VISIBLE);
            } else {
                txvVentricleLVPWs.setVisibility(View.GONE);
                txvVentricleIVSs.setVisibility(View.GONE);
            }

            imgMeasureInfoPortrait.setVisibility(View.VISIBLE);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn_press);
            // This cast relies on the drawer being a child of frmViewImage, a FrameLayout.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) lytVentricleDrawer.getLayoutParams();

            // Landscape docks the drawer at the end with the side tab. Portrait docks it at the
            // start with the portrait tab.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lytVentricleTapPortrait.setVisibility(View.GONE);
                lytVentricleTap.setVisibility(View.VISIBLE);
                param.gravity = Gravity.END;
                lytVentricleDrawer.setLayoutParams(param);
            } else {
                lytVentricleTapPortrait.setVisibility(View.VISIBLE);
                lytVentricleTap.setVisibility(View.GONE);
                param.gravity = Gravity.START;
                lytVentricleDrawer.setLayoutParams(param);
            }
        } else {
            // Hiding before the drawer was ever inflated does nothing.
            if (lytVentricleDrawer != null) {
                if (lytVentricleDrawer != null) lytVentricleDrawer.setVisibility(View.GONE);
                imgMeasureInfoPortrait.setVisibility(View.GONE);
                imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
            }
        }
    }

    /**
     * Slides the results drawer in, or slides it out until only the tab is visible.
     */
    private void slideMVentricleDialog(boolean b) {
        // Widths are read before any inflation below, so a drawer created in this call counts as 0
        // wide. Before layout, getWidth also returns 0.
        float mWidth = lytVentricleDrawer != null ? lytVentricleDrawer.getWidth() : 0f;
        float tapWidth = lytVentricleTap != null ? lytVentricleTap.getWidth() : 0f;
        float mainWidth = frmViewImage.getWidth();

        if (b) {
            if (lytVentricleDrawer == null) {
                initMVentricleDialog();
                // Start fully off the right side so the spring slides the drawer in.
                lytVentricleDrawer.setTranslationX(mainWidth);
                // The SpringForce final position replaces the 0f passed to SpringAnimation. X
                // settles at mainWidth - mWidth, with the drawer's right edge on the frame's right
                // edge. With 1080 and 400, X = 680.
                SpringForce springForce = new SpringForce(mainWidth - mWidth)
                        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(100f);
                new SpringAnimation(lytVentricleDrawer, DynamicAnimation.X, 0f).setSpring(springForce).start();
            } else {
                // An already inflated drawer is only slid back in while the probe is in M mode.
                if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_M) {
                    lytVentricleDrawer.setVisibility(View.VISIBLE);
                    // Reset alpha in case it was left faded, so the drawer reappears fully opaque.
                    lytVentricleDrawer.setAlpha(1.0f);
                    lytVentricleDrawer.setTranslationX(mainWidth);
                    SpringForce springForce = new SpringForce(mainWidth - mWidth)
                            .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(100f);
                    new SpringAnimation(lytVentricleDrawer, DynamicAnimation.X, 0f).setSpring(springForce).start();
                }
            }
        } else {
            if (lytVentricleDrawer != null) {
                if (lytVentricleDrawer != null) {
                    // Closing leaves only the tab showing at the right edge. With mainWidth 1080
                    // and tapWidth 60, X settles at 1020.
                    SpringForce springForce = new SpringForce(mainWidth - tapWidth)
                            .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(100f);
                    new SpringAnimation(lytVentricleDrawer, DynamicAnimation.X, 0f).setSpring(springForce).start();
                }
            }
        }
    }

    /**
     * Inflates the results drawer into frmViewImage and wires its tabs and edit icons. It must run
     * only once per drawer, because each call inflates another copy.
     */
    private void initMVentricleDialog() {
        // With attachToRoot true, inflate returns the parent (frmViewImage), not the layout's
        // root, so every lookup below searches the whole container.
        mMVentriclePanel = getLayoutInflater().inflate(R.layout.ventricle_drawer, frmViewImage, true);
        lytVentricleDrawer = mMVentriclePanel.findViewById(R.id.ventricle_drawer);
        imgVentricleTapIcon = mMVentriclePanel.findViewById(R.id.ventricle_drawer_tap_icon);

        lytVentricleTap = mMVentriclePanel.findViewById(R.id.ventricle_drawer_tap);
        lytVentricleTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                // Tapping either tab hides the drawer and resets the info icon to its unpressed
                // image, but leaves the icon visible.
                VentricleTableOn = false;
                if (lytVentricleDrawer != null) {
                    lytVentricleDrawer.setVisibility(View.GONE);
                    imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
                }
            }
        });

        lytVentricleTapPortrait = mMVentriclePanel.findViewById(R.id.ventricle_drawer_tap_portrait);
        lytVentricleTapPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                VentricleTableOn = false;
                if (lytVentricleDrawer != null) {
                    lytVentricleDrawer.setVisibility(View.GONE);
                    imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
                }
            }
        });

        txvVentricleLVIDd = mMVentriclePanel.findViewById(R.id.ventricle_lvidd);
        txvVentricleLVIDs = mMVentriclePanel.findViewById(R.id.ventricle_lvids);
        txvVentricleLVPWd = mMVentriclePanel.findViewById(R.id.ventricle_lvpwd);
        txvVentricleIVSd = mMVentriclePanel.findViewById(R.id.ventricle_ivsd);
        txvVentricleLVPWs = mMVentriclePanel.findViewById(R.id.ventricle_lvpws);
        txvVentricleIVSs = mMVentriclePanel.findViewById(R.id.ventricle_ivss);
        txvVentricleEDV = mMVentriclePanel.findViewById(R.id.ventricle_edv);
        txvVentricleESV = mMVentriclePanel.findViewById(R.id.ventricle_esv);
        txvVentricleEDVIndex = mMVentriclePanel.findViewById(R.id.ventricle_edv_idx);
        txvVentricleESVIndex = mMVentriclePanel.findViewById(R.id.ventricle_esv_idx);
        txvVentricleSV = mMVentriclePanel.findViewById(R.id.ventricle_sv);
        txvVentricleCO = mMVentriclePanel.findViewById(R.id.ventricle_co);
        txvVentricleEF = mMVentriclePanel.findViewById(R.id.ventricle_ef);
        txvVentricleFS = mMVentriclePanel.findViewById(R.id.ventricle_fs);

        txvVentricleHeight = mMVentriclePanel.findViewById(R.id.ventricle_height);
        txvVentricleWeight = mMVentriclePanel.findViewById(R.id.ventricle_weight);
        txvVentricleHR = mMVentriclePanel.findViewById(R.id.ventricle_hr);

        imgVentricleHeight = mMVentriclePanel.findViewById(R.id.ventricle_height_edit);
        imgVentricleHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Height, weight and HR icons all open the same entry panel in M-ventricle mode.
                showMVentricleEditDialog(true, true);
            }
        });

        imgVentricleWeight = mMVentriclePanel.findViewById(R.id.ventricle_weight_edit);
        imgVentricleWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMVentricleEditDialog(true, true);
            }
        });

        imgVentricleHR = mMVentriclePanel.findViewById(R.id.ventricle_hr_edit);
        imgVentricleHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMVentricleEditDialog(true, true);
            }
        });
    }

    /**
     * isMVentricle only matters when the panel is inflated. An existing panel is just made visible
     * again.
     */
    private void showMVentricleEditDialog(boolean b, boolean isMVentricle) {
        if (b) {
            if (frmVentricleDrawerEdit == null) {
                initMVentricleEditDialog(isMVentricle);
            } else {
                frmVentricleDrawerEdit.setVisibility(View.VISIBLE);
            }
        } else {
            if (frmVentricleDrawerEdit != null) {
                if (frmVentricleDrawerEdit != null) frmVentricleDrawerEdit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the entry panel. isMVentricle decides whether confirmed values go to the M-mode
     * ventricle measure or to the cardiac BSA labels.
     */
    private void initMVentricleEditDialog(boolean isMVentricle) {
        // Returns activityBmode, not the inflated root, so the removeView calls below detach
        // frmVentricleDrawerEdit from activityBmode.
        mMVentricleEditPanel = getLayoutInflater().inflate(R.layout.ventricle_edit, activityBmode, true);
        frmVentricleDrawerEdit = mMVentricleEditPanel.findViewById(R.id.ventricle_drawer_edit);

        lytVentricleDrawerWindow = mMVentricleEditPanel.findViewById(R.id.ventricle_drawer_window);
        edtVentricleHeight = mMVentricleEditPanel.findViewById(R.id.edtVentricleHeight);
        edtVentricleHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Keep at most one digit after the decimal point
            @Override
            public void afterTextChanged(Editable edit) {
                String mText = edit.toString();
                if (mText.contains(".")) {
                    if (mText.length() - 1 - mText.indexOf(".") > 1) {
                        // Example: "172.456" becomes "172.4". Deleting here fires afterTextChanged
                        // again, but the second pass finds one decimal and stops. Only the first
                        // '.' is considered.
                        edit.delete(mText.indexOf(".") + 2, edit.length());
                    }
                }
            }
        });
        edtVentricleWeight = mMVentricleEditPanel.findViewById(R.id.edtVentricleWeight);
        edtVentricleWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Keep at most one digit after the decimal point
            @Override
            public void afterTextChanged(Editable edit) {
                String mText = edit.toString();
                if (mText.contains(".")) {
                    if (mText.length() - 1 - mText.indexOf(".") > 1) {
                        edit.delete(mText.indexOf(".") + 2, edit.length());
                    }
                }
            }
        });
        edtVentricleHR = mMVentricleEditPanel.findViewById(R.id.edtVentricleHR);
        txvVentricleConfirm = mMVentricleEditPanel.findViewById(R.id.edtVentricleConfirm);
        txvVentricleConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty field. Blank or malformed input passes
                // this check and is caught by the NumberFormatException handler.
                if (!edtVentricleHeight.getText().toString().matches("")
                        && !edtVentricleWeight.getText().toString().matches("")
                        && !edtVentricleHR.getText().toString().matches("")
                ) {
                    if (isMVentricle) {
                        txvVentricleHeight.setText(
                                getString(R.string.ventricle_height)
                                        + " " + edtVentricleHeight.getText() + getString(R.string.ventricle_height_unit));
                        txvVentricleWeight.setText(
                                getString(R.string.ventricle_weight)
                                        + " " + edtVentricleWeight.getText() + getString(R.string.ventricle_weight_unit));
                        txvVentricleHR.setText(
                                getString(R.string.ventricle_hr)
                                        + " " + edtVentricleHR.getText() + getString(R.string.cardiac_hr_unit));
                        try {
                            imgMMode.setMVentricleMeasure(
                                    Float.parseFloat(edtVentricleHeight.getText().toString()),
                                    Float.parseFloat(edtVentricleWeight.getText().toString()),
                                    Float.parseFloat(edtVentricleHR.getText().toString()));
                            // Hide, then detach and forget the panel, only after all three values
                            // parsed. On failure the panel stays open for correction.
                            showMVentricleEditDialog(false, true);
                            ((ViewGroup) (mMVentricleEditPanel)).removeView(frmVentricleDrawerEdit);
                            // Clearing the reference makes the next open inflate again, so its
                            // listeners capture the isMVentricle of that call.
                            frmVentricleDrawerEdit = null;
                        } catch (NumberFormatException e) {
                            // The toast echoes the three raw inputs as height/weight/HR.
                            showToast(getString(R.string.bsa_input_not_exit) + edtVentricleHeight.getText().toString() + "/" + edtVentricleWeight.getText().toString() + "/" + edtVentricleHR.getText().toString());
                        }
                    } else {
                        txvCardiacHeightVal.setText(edtVentricleHeight.getText() + " " + getString(R.string.cardiac_height_unit));
                        txvCardiacWeightVal.setText(edtVentricleWeight.getText() + " " + getString(R.string.cardiac_weight_unit));
                        txvCardiacHRVal.setText(edtVentricleHR.getText() + " " + getString(R.string.cardiac_hr_unit));
                        try {
                            mImageView.setCardiacBSA(
                                    Float.parseFloat(edtVentricleHeight.getText().toString()),
                                    Float.parseFloat(edtVentricleWeight.getText().toString()),
                                    Float.parseFloat(edtVentricleHR.getText().toString()));
                            showMVentricleEditDialog(false, false);
                            ((ViewGroup) (mMVentricleEditPanel)).removeView(frmVentricleDrawerEdit);
                            frmVentricleDrawerEdit = null;
                        } catch (NumberFormatException e) {
                            showToast(getString(R.string.bsa_input_not_exit) + edtVentricleHeight.getText().toString() + "/" + edtVentricleWeight.getText().toString() + "/" + edtVentricleHR.getText().toString());
                        }
                    }

                } else {
                    showToast(getString(R.string.ob_input_empty));
                }
            }
        });

        // Swallow clicks on the window so they don't reach the dismissing background
        lytVentricleDrawerWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
            }
        });
        // Tapping the dimmed background dismisses the panel without applying input. It always
        // passes true, whatever mode the panel was opened in.
        frmVentricleDrawerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                showMVentricleEditDialog(false, true);
                ((ViewGroup) (mMVentricleEditPanel)).removeView(frmVentricleDrawerEdit);
                frmVentricleDrawerEdit = null;
            }
        });
    }


    /**
     * Rejects the input if any of the year, month or day fields is empty. The date string is
     * parsed strictly as MM/dd/yyyy, so an out-of-range day or month throws and is rejected. Only
     * the LMP choice rejects a date after now; other choices accept future dates.
     */
    private boolean isLegitimate(String date, int checkedId) {
        if (edtOBYear.getText().toString().isEmpty() ||
                edtOBMonth.getText().toString().isEmpty() ||
                edtOBDay.getText().toString().isEmpty()) {
            showToast(getString(R.string.ob_input_empty));
            return false;
        }

        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        try {
            sdf.setLenient(false);
            Date selectDate = sdf.parse(date);
            if ((checkedId == radioGroupBtnLMP.getId()) && selectDate.after(todayDate)) {
                showToast(getString(R.string.ob_input_not_exit) + date);
                return false;
            }else {
                return true;
            }

        } catch (Exception e) {
            showToast(getString(R.string.ob_input_not_exit) + date);
            return false;
        }
    }

    /**
     * The table is created lazily on its first show, with every value reset. Landscape centres it
     * at two thirds of the captured area, e.g. width 900 gives a table of 600 with a left margin
     * of 150. Portrait matches the info strip's width and raises the table by the strip's height
     * so the strip stays visible. Sizes come from getWidth/getHeight, which are 0 before the views
     * are laid out.
     */
    private void showCardiacSummaryTable(boolean isShow) {
        if (isShow) {
            if (lytCardiacSummaryTable == null) {
                initCardiacSummaryTable();
                initCardiacSetting(true);
            }
            lytCardiacSummaryTable.setVisibility(View.VISIBLE);
            int margin = 0;
            int tableWidth;
            int bottomMargin = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tableWidth = capturedArea.getWidth()*2/3;
                margin = (capturedArea.getWidth() - tableWidth)/2;
            } else {
                tableWidth = lytInfoPortrait.getWidth();
                bottomMargin = lytInfoPortrait.getHeight();
                margin = (capturedArea.getWidth() - tableWidth)/2;
            }
            // update width, bottom margin, determine layout
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) lytCardiacSummaryTableContent.getLayoutParams();
            param.width = tableWidth;
            param.bottomMargin = bottomMargin;
            param.leftMargin = margin;
            lytCardiacSummaryTableContent.setLayoutParams(param);

            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn_press);
        } else if (lytCardiacSummaryTable != null && lytCardiacSummaryTable != null) {
            lytCardiacSummaryTable.setVisibility(View.GONE);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
        }
    }

    private void initCardiacSummaryTable() {
        // With attachToRoot true the inflater returns capturedArea itself, so lookups below search
        // the whole captured area.
        mCardiacPanel = this.getLayoutInflater().inflate(R.layout.cardiac_summary, capturedArea, true);
        mCardiacPanel.measure(0, 0);

        lytCardiacSummaryTable = mCardiacPanel.findViewById(R.id.cardiac_summary_table);
        lytCardiacSummaryTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the table brings back the seek bars that were hidden while it was shown,
                // then clears the manual flag so automatic display can count it as closed.
                if (hideOtherUI_seekBarLoopsGroup == true)
                    seekBarLoopsGroup.setVisibility(View.VISIBLE);
                if (hideOtherUI_seekBarDualScreenR == true)
                    seekBarDualScreenR.setVisibility(View.VISIBLE);
                if (hideOtherUI_seekBarDualScreenL == true)
                    seekBarDualScreenL.setVisibility(View.VISIBLE);

                showCardiacSummaryTable(false);
                CardiacTableOn = false;
            }
        });
        lytCardiacSummaryTable.setVisibility(View.GONE);
        lytCardiacSummaryTableContent = mCardiacPanel.findViewById(R.id.cardiac_summary_table_content);
        lytCardiacSummaryTitle = mCardiacPanel.findViewById(R.id.cardiac_summary_title);
        txvCardiacHeightVal = mCardiacPanel.findViewById(R.id.cardiac_height);
        txvCardiacWeightVal = mCardiacPanel.findViewById(R.id.cardiac_weight);
        txvCardiacHRVal = mCardiacPanel.findViewById(R.id.cardiac_hr);
        txvCardiacLengthEDVal = mCardiacPanel.findViewById(R.id.cardiac_length_ed);
        txvCardiacLengthESVal = mCardiacPanel.findViewById(R.id.cardiac_length_es);
        txvCardiacSVVal = mCardiacPanel.findViewById(R.id.cardiac_sv);
        txvCardiacCOVal = mCardiacPanel.findViewById(R.id.cardiac_co);
        txvCardiacAreaEDVal = mCardiacPanel.findViewById(R.id.cardiac_area_ed);
        txvCardiacAreaESVal = mCardiacPanel.findViewById(R.id.cardiac_area_es);
        txvCardiacSIVal = mCardiacPanel.findViewById(R.id.cardiac_si);
        txvCardiacEFVal = mCardiacPanel.findViewById(R.id.cardiac_ef);
        txvCardiacVolumeEDVal = mCardiacPanel.findViewById(R.id.cardiac_volume_ed);
        txvCardiacVolumeESVal = mCardiacPanel.findViewById(R.id.cardiac_volume_es);
        txvCardiacCIVal = mCardiacPanel.findViewById(R.id.cardiac_ci);
        lytCardiacEdit = mCardiacPanel.findViewById(R.id.cardiac_edit);
        lytCardiacEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMVentricleEditDialog(true, false);
            }
        });

    }

    /**
     * initAll also clears height, weight and HR. Either way autoCardiacTableOn is set again, so
     * the next complete set of ED/ES lengths and areas reopens the table.
     */
    private void initCardiacSetting(boolean initAll) {
        if (initAll) {
            txvCardiacHeightVal.setText("---");
            txvCardiacWeightVal.setText("---");
            txvCardiacHRVal.setText("---");
        }
        autoCardiacTableOn = true;
        txvCardiacLengthEDVal.setText("---");
        txvCardiacLengthESVal.setText("---");
        txvCardiacAreaEDVal.setText("---");
        txvCardiacAreaESVal.setText("---");
        txvCardiacVolumeEDVal.setText("---");
        txvCardiacVolumeESVal.setText("---");
        txvCardiacSVVal.setText("---");
        txvCardiacCOVal.setText("---");
        txvCardiacSIVal.setText("---");
        txvCardiacEFVal.setText("---");
        txvCardiacCIVal.setText("---");

        // The image views' own cardiac values are reset together with the table so both stay in
        // step.
        mImageView.initCardiacEntityVal(initAll);
        usBladderImage1.initCardiacEntityVal(initAll);
    }

    @Override
    public void CardiacValue() {
        // Nothing to fill until the table has been created on its first show.
        if (lytCardiacSummaryTable != null) {
            // ED values use measure color 0, ES values use measure color 1
            txvCardiacLengthEDVal.setText(setTableValueColor(CardiacValue(CardiacEntity.EDLength),
                                            " " + getString(R.string.cardiac_distance_unit),
                                            MeasureColorManager.getInstance().getColorInt(0)));
            txvCardiacLengthESVal.setText(setTableValueColor(CardiacValue(CardiacEntity.ESLength),
                                            " " + getString(R.string.cardiac_distance_unit),
                                            MeasureColorManager.getInstance().getColorInt(1)));
            txvCardiacAreaEDVal.setText(setTableValueColor(CardiacValue(CardiacEntity.EDArea),
                                            " " + getString(R.string.cardiac_area_unit),
                                            MeasureColorManager.getInstance().getColorInt(0)));
            txvCardiacAreaESVal.setText(setTableValueColor(CardiacValue(CardiacEntity.ESArea),
                                            " " + getString(R.string.cardiac_area_unit),
                                            MeasureColorManager.getInstance().getColorInt(1)));
            txvCardiacVolumeEDVal.setText(setTableValueColor(CardiacValue(CardiacEntity.EDVolume),
                    " " + getString(R.string.cardiac_volume_unit),
                    MeasureColorManager.getInstance().getColorInt(0)));
            txvCardiacVolumeESVal.setText(setTableValueColor(CardiacValue(CardiacEntity.ESVolume),
                    " " + getString(R.string.cardiac_volume_unit),
                    MeasureColorManager.getInstance().getColorInt(1)));
            txvCardiacSVVal.setText(CardiacValue(CardiacEntity.SV) + " " + getString(R.string.cardiac_volume_unit));
            txvCardiacCOVal.setText(CardiacValue(CardiacEntity.CO) + " " + getString(R.string.cardiac_co_unit));
            txvCardiacSIVal.setText(CardiacValue(CardiacEntity.SI) + " " + getString(R.string.cardiac_si_unit));
            txvCardiacEFVal.setText(CardiacValueInteger(CardiacEntity.EF) + " " + getString(R.string.cardiac_ef_unit));
            txvCardiacCIVal.setText(CardiacValue(CardiacEntity.CI) + " " + getString(R.string.cardiac_ci_unit));
            // One-shot flag, cleared before the AI EF values are applied so they are applied only
            // once.
            if (displayAIEFTable) {
                displayAIEFTable = false;
                applyAI_EFD_EFS_CardiacTable();
            }
            // The table opens automatically only once per reset. It needs all four ED/ES lengths
            // and areas, and it does not open if the user already opened it by hand. It opens
            // through the info button's own click so the icon and state change with it.
            if (autoCardiacTableOn) {
                if (!CardiacValue(CardiacEntity.EDLength).equals("---") &&
                        !CardiacValue(CardiacEntity.ESLength).equals("---") &&
                        !CardiacValue(CardiacEntity.EDArea).equals("---") &&
                        !CardiacValue(CardiacEntity.ESArea).equals("---") ) {
                    autoCardiacTableOn = false;
                    if (!CardiacTableOn) {
                        imgMeasureInfoPortrait.performClick();
                    }
                }
            }
        }
    }

    @Override
    public void UpdateIVCValue() {
        usBladderImage1.setDisplayIVCValue();
    }

    /**
     * Zero, infinite and NaN show as "---", the same placeholder that CardiacValue() checks to
     * decide whether a measurement exists. Otherwise the value has two decimals with an English
     * locale, so the separator is always '.', e.g. 3.456 -> "3.46".
     */
    private String CardiacValue(double val) {
        if (val == 0 || Double.isInfinite(val) || Double.isNaN(val)) {
            return "---";
        } else {
            return String.format(Locale.ENGLISH, "%.2f", val);
        }
    }

    /**
     * EF is shown as a whole number, e.g. 57.5 -> "58". Zero, infinite and NaN give "---".
     */
    private String CardiacValueInteger(double val) {
        if (val == 0 || Double.isInfinite(val) || Double.isNaN(val)) {
            return "---";
        } else {
            return String.format(Locale.ENGLISH, "%.0f", val);
        }
    }

    @Override
    public void closeMVentricleDialog() {
        showMVentricleDialog(false);
    }

    @Override
    public void displayLVOTEditDialog() {
        showLVOTEditDialog(true);
    }

    /**
     * Hiding only changes visibility. The close handlers also remove and null the frame, which
     * sends the next show back through initialization.
     */
    private void showLVOTEditDialog(boolean isShow) {
        if (isShow) {
            if (frmLVOTEditDialog == null) {
                initLVOTEditDialog();
            } else {
                frmLVOTEditDialog.setVisibility(View.VISIBLE);
            }
        } else if (frmLVOTEditDialog != null && frmLVOTEditDialog != null) {
            frmLVOTEditDialog.setVisibility(View.GONE);
        }
    }

    private void initLVOTEditDialog() {
        // The dialog is attached to activityBmode, and the returned view is activityBmode itself.
        mLVOTEditPanel = this.getLayoutInflater().inflate(R.layout.lvot_diam_edit, activityBmode, true);
        frmLVOTEditDialog = mLVOTEditPanel.findViewById(R.id.frmLVOTEditDialog);
        lytLVOTEditDialog = mLVOTEditPanel.findViewById(R.id.lytLVOTEditDialog);
        edtLVOTDiam = mLVOTEditPanel.findViewById(R.id.edtLVOTDiam);
        edtLVOTDiam.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep at most two decimal places
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // For example "12.345" becomes "12.34". The delete runs this watcher again, but
                // then the condition is false, so it stops.
                if (posDot >= 0) {
                    if (temp.length() - posDot - 1 > 2) {
                        s.delete(posDot + 3, s.length());
                    }
                }

            }
        });
        txvLVOTEditCancel = mLVOTEditPanel.findViewById(R.id.txvLVOTEditCancel);
        txvLVOTEditCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every close path removes the dialog view and clears the field. The next show
                // then inflates a fresh dialog with an empty input, instead of only making the old
                // one visible.
                showLVOTEditDialog(false);
                ((ViewGroup)mLVOTEditPanel).removeView(frmLVOTEditDialog);
                frmLVOTEditDialog = null;
            }
        });
        txvLVOTEditConfirm = mLVOTEditPanel.findViewById(R.id.txvLVOTEditConfirm);
        txvLVOTEditConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty diameter is refused with a toast and the dialog stays open.
                if (edtLVOTDiam.getText().toString().matches("")) {
                    showToast(getString(R.string.ob_input_empty));
                } else {
                    imgPWMode.setPWMeasureLVOTDiam(Double.parseDouble(edtLVOTDiam.getText().toString()));
                    showLVOTEditDialog(false);
                    ((ViewGroup)mLVOTEditPanel).removeView(frmLVOTEditDialog);
                    frmLVOTEditDialog = null;
                }
            }
        });
        // consume clicks inside the dialog so they do not close it
        lytLVOTEditDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // A tap on the backdrop outside the inner layout closes the dialog without applying the
        // value.
        frmLVOTEditDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLVOTEditDialog(false);
                ((ViewGroup)mLVOTEditPanel).removeView(frmLVOTEditDialog);
                frmLVOTEditDialog = null;
            }
        });
    }

    /**
     * Same lifecycle as the LVOT dialog. A choice removes and nulls the frame, so every show after
     * a choice inflates again.
     */
    private void showHipJointDialog(boolean isShow) {
        if (isShow) {
            if (frmHipJoint == null) {
                initHipJointDialog();
            } else {
                frmHipJoint.setVisibility(View.VISIBLE);
            }
        } else if (frmHipJoint != null && frmHipJoint != null) {
            frmHipJoint.setVisibility(View.GONE);
        }
    }

    private void initHipJointDialog() {
        mHipJointPanel = this.getLayoutInflater().inflate(R.layout.hip_joint_direction, activityBmode, true);
        frmHipJoint = mHipJointPanel.findViewById(R.id.frmHipJointWindow);
        txvHipJointLeft = mHipJointPanel.findViewById(R.id.txvHipJointLeft);
        txvHipJointRight = mHipJointPanel.findViewById(R.id.txvHipJointRight);

        txvHipJointLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHipJointDialog(false);
                ((ViewGroup)mHipJointPanel).removeView(frmHipJoint);
                frmHipJoint = null;
                // Each choice advances to the next hip joint, starting it with direction 0 (left).
                // Past the last index it stays on the last one and only sets its direction. For
                // example, with hipJointMaxNum 2 and current index 1, the next index is 2, which
                // is not below 2, so index 1 gets direction 0.
                hipJointIndex = mImageView.getHipJointIndex() + 1;
                if (hipJointIndex < mImageView.hipJointMaxNum) {
                    mImageView.setHipJointIndex(hipJointIndex);
                    mImageView.startHipJoint(0);
                } else {
                    hipJointIndex = mImageView.hipJointMaxNum - 1;
                    mImageView.setHipJointDirection(hipJointIndex, 0);
                }
            }
        });
        txvHipJointRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHipJointDialog(false);
                ((ViewGroup)mHipJointPanel).removeView(frmHipJoint);
                frmHipJoint = null;
                // Same as the left choice, with direction 1 (right).
                hipJointIndex = mImageView.getHipJointIndex() + 1;
                if (hipJointIndex < mImageView.hipJointMaxNum) {
                    mImageView.setHipJointIndex(hipJointIndex);
                    mImageView.startHipJoint(1);
                } else {
                    hipJointIndex = mImageView.hipJointMaxNum - 1;
                    mImageView.setHipJointDirection(hipJointIndex, 1);
                }
            }
        });
    }

    /**
     * The screen that drives the probe. It reacts to scan, info and USB events from Probe and to
     * gesture, zoom and TGC callbacks from its views.
     */

    /**
     * Fills the LMP, EDD, DOC and GA fields from one "MM/dd/yyyy" date. The id selects which radio
     * button the date belongs to. Any other id leaves all fields untouched. On a ParseException
     * only the stack trace is printed and no field changes.
     */
    private void setOBLMPEDD(int id, String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        try {
            Date currentDate = new Date();
            Date dDate = dateFormat.parse(dateStr);
            if (id == radioGroupBtnLMP.getId()) {
                txvOBLMPVal.setText(dateFormat.format(dDate));
                Calendar dDateCal = Calendar.getInstance();
                dDateCal.setTime(dDate);
                // EDD is LMP + 280 days. For example, 01/01/2024 gives 10/07/2024.
                dDateCal.add(Calendar.DAY_OF_MONTH,280);
                txvOBEDDVal.setText(dateFormat.format(dDateCal.getTime()));
                dDateCal = Calendar.getInstance();
                dDateCal.setTime(dDate);
                // DOC is LMP + 14 days.
                dDateCal.add(Calendar.DAY_OF_MONTH,14);
                txvOBDOCVal.setText(dateFormat.format(dDateCal.getTime()));
                Calendar cal=Calendar.getInstance();
                cal.setTime(dDate);
                long oldTime=cal.getTimeInMillis();
                cal.setTime(currentDate);
                long newTime=cal.getTimeInMillis();
                // 1000*60*60*24*7 = 604,800,000, which still fits in an int, so the product does
                // not overflow before it is widened to float.
                float millisPerWeek=1000*60*60*24*7;
                // If the current date is before the start date, weeks is negative and floor makes
                // w negative as well.
                double weeks = (newTime - oldTime) / millisPerWeek;
                int w = (int) Math.floor(weeks);
                // The days are the fractional week times 7, rounded up. For example, 10.5 weeks
                // gives w = 10 and d = ceil(3.5) = 4, shown as "10W 4D".
                int d = (int) Math.ceil((weeks - Math.floor(weeks))*7);
                // A fraction above 6/7 rounds up to 7 days. For example, 6.9 weeks would read "6W
                // 7D", so it is carried into the next week and shows as "7W 0D".
                if(d==7){
                    w++;
                    d=0;
                }
                txvOBGAVal.setText(w+"W"+" "+d+"D");
            } else if (id == radioGroupBtnEDD.getId()) {
                txvOBEDDVal.setText(dateFormat.format(dDate));
                Calendar dDateCal = Calendar.getInstance();
                dDateCal.setTime(dDate);
                dDateCal.add(Calendar.DAY_OF_MONTH,-280);
                txvOBLMPVal.setText(dateFormat.format(dDateCal.getTime()));
                Calendar docCal = Calendar.getInstance();
                docCal.setTime(dDate);
                // EDD - 266 days equals LMP + 14 days, so DOC matches what the LMP branch produces
                // for the same pregnancy.
                docCal.add(Calendar.DAY_OF_MONTH,-266);
                txvOBDOCVal.setText(dateFormat.format(docCal.getTime()));
                Calendar calNew=Calendar.getInstance();
                // Gestational age is counted from the LMP derived above, not from the entered EDD.
                long oldTime=dDateCal.getTimeInMillis();
                calNew.setTime(currentDate);
                long newTime=calNew.getTimeInMillis();
                float millisPerWeek=1000*60*60*24*7;
                double weeks = (newTime - oldTime) / millisPerWeek;
                int w = (int) Math.floor(weeks);
                int d = (int) Math.ceil((weeks - Math.floor(weeks))*7);
                if(d==7){
                    w++;
                    d=0;
                }
                txvOBGAVal.setText(w+"W"+" "+d+"D");
            }
        }catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows or hides the disconnect dialog. reConnectType selects its text and buttons. With 0, 2
     * and 3, Keep freezes the image and Back leaves the screen. With 1, Keep means "no" and Back
     * means "yes". With 4 there is only an OK button.
     */
    private void showDisconnectDialog(boolean isShow) {
        if(isShow){
            if(lytDisconnectDlg == null){
                initDisconnectDialog();
            }

            // Type 4 hides this button, so it is made visible again on every show.
            btnDisconnectBack.setVisibility(View.VISIBLE);
            if(reConnectType == 0 ||
                    reConnectType == 2 ||
                    reConnectType == 3) {

                if(reConnectType == 0){
                    txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title));
                    txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note));
                } else if(reConnectType == 2){
                    txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title2));
                    txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note2));
                }else {
                    txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title3));
                    txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note3));
                }
                btnDisconnectKeep.setText(getString(R.string.disconnect_dlg_keep_freeze));
                btnDisconnectBack.setText(getString(R.string.disconnect_dlg_back));
                // The current preset, part and mode are stored in Probe's static restore fields
                // before the reconnect status is set to 1.
                Probe.restorePreset = true;
                Probe.restoreDefpart = mDefpart_idx;
                Probe.restoreDBPartID = preset_partid;
                Probe.restorePresetAllow = preset_allow;
                Probe.restoreSSID = Probe.retrySSID;
                Log.d(getString(R.string.log_tag), "showDisconnectDialog: restoreSSID: " + Probe.restoreSSID);
                Log.d(getString(R.string.log_tag), "showDisconnectDialog: preset_partid: " + preset_partid);
                Probe restoreProbe = DeviceConnActivity.uniqueProbe;
                Probe.restoreMode = Probe.getMode();
                Log.d(getString(R.string.log_tag), "showDisconnectDialog: getBMirror2: " + DeviceConnActivity.uniqueProbe.getBMirror2());
                Probe systemProbe = DeviceConnActivity.uniqueProbe;
                Probe.LelSetParam(0, CommonId.ParamId.SYS_APP_STATUS_RECONNECT.getValue(), 1.f);
            } else if(reConnectType == 1) {
                txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title1));
                txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note1));
                btnDisconnectKeep.setText(getString(R.string.scu_no));
                btnDisconnectBack.setText(getString(R.string.scu_yes));
            } else if(reConnectType == 4){
                btnDisconnectBack.setVisibility(View.GONE);
                txvDisconnectTitle.setText(getString(R.string.disconnect_dlg_title4));
                txvDisconnectNote.setText(getString(R.string.disconnect_dlg_note4));
                btnDisconnectKeep.setText(getString(R.string.alert_ok));
            }
            // A new AlertDialog is built on every show. It cannot be cancelled, so it closes only
            // through its own buttons.
            disconnectPanelAlert = new AlertDialog.Builder(this).setView(mDisconnectPanel).setCancelable(false).create();
            disconnectPanelAlert.show();
            // getWindow is called after show, when the dialog window exists.
            disconnectPanelAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Types 2 and 3 come from a channel change. A running scan is stopped, the pending
            // freeze runnable is dropped, and the UI is switched to the stopped state.
            if((reConnectType == 2 ||
                    reConnectType == 3) && scanOnUI){
                releaseScreenOn();
                DeviceConnActivity.uniqueProbe.stopScan();
                if(mHandler != null){
                    mHandler.removeCallbacks(runnableFreezeProbe);
                }
                if(btnLabStop != null){
                    btnLabStop.performClick();
                }
                scanOnUI = false;
                if(mImageView != null){
                    mImageView.scanOn = false;
                    onScanStopped_UI();
                }
            }

        } else {
            // Hiding only dismisses a dialog that is currently showing. Calling it with nothing
            // shown is a no-op.
            if(disconnectPanelAlert != null && disconnectPanelAlert.isShowing()){
                disconnectPanelAlert.dismiss();
            }
        }
    }

    private void initDisconnectDialog() {
        mDisconnectPanel = getLayoutInflater().inflate(R.layout.dialog_disconnection, null);
        lytDisconnectDlg = mDisconnectPanel.findViewById(R.id.disconnect_dialog);
        txvDisconnectTitle = mDisconnectPanel.findViewById(R.id.disconnect_title);
        lytDisconnectBtn = mDisconnectPanel.findViewById(R.id.disconnect_btn);
        txvDisconnectNote = mDisconnectPanel.findViewById(R.id.disconnect_note);
        imgDisconnectIcon = mDisconnectPanel.findViewById(R.id.disconnect_icon);

        btnDisconnectKeep = mDisconnectPanel.findViewById(R.id.disconnect_keep);
        btnDisconnectKeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEndExam = false;
                showDisconnectDialog(false);
                ((ViewGroup)(mDisconnectPanel)).removeView(lytDisconnectDlg);
                lytDisconnectDlg = null;

                // Keep means "no" for type 1. The scan toggle is pressed only if the probe is not
                // live and no connection error was recorded.
                if(reConnectType == 1 &&
                        !DeviceConnActivity.uniqueProbe.isLive() && !getConnectionError){
                    mToggleScan.performClick();
                }
            }
        });

        btnDisconnectBack = mDisconnectPanel.findViewById(R.id.disconnect_back);
        btnDisconnectBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(reConnectType == 0 ||
                        reConnectType == 2 ||
                        reConnectType == 3){
                    onBackPressed();

                } else if(reConnectType == 1){

                    // While the probe is live, the Back click does nothing and the dialog stays
                    // open.
                    if(!DeviceConnActivity.uniqueProbe.isLive()){
                        showDisconnectDialog(false);
                        ((ViewGroup)(mDisconnectPanel)).removeView(lytDisconnectDlg);
                        lytDisconnectDlg = null;
                        clickedMenuChangeChannel = true;

                        int wifiGen = LelJNI.LelGetWiFiGeneration();

                        //set channel order on 24g
                        if(wifiGen < 2){
                            // The order is rebuilt only when the SSID differs from the retry SSID
                            // or a forced channel status is set.
                            if(!Probe.lastSSID.equals(Probe.retrySSID) ||
                                    Probe.forceChannelStatus != 0){
                                Log.d("LesonoDEBUG", "defineWiFiChannelOrder2 24g -1");
                                Probe.currChannelIndex = 0;
                                Probe.nextChannelIndex = 0;
                                Probe.defineWiFiChannelOrder2(-1);
                            }
                        }

                        //set channel order on 5g
                        else if(wifiGen == 2){
                            if(!Probe.lastSSID.equals(Probe.retrySSID) ||
                                    Probe.force5GChannelStatus != 0){
                                Log.d("LesonoDEBUG", "defineWiFiChannelOrder2 5g -1");
                                Probe.currChannelIndex = 0;
                                Probe.nextChannelIndex = 0;
                                Probe.defineWiFiChannelOrder2(-1);
                            }
                        }

                        // After 2 s, the channel is changed only if neither a reconnection nor a
                        // channel switch is in progress. The outcome re-shows this dialog as type
                        // 2 on success or type 3 on failure.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!switchReconnection && !switchChangeChannel) {
                                    switchChangeChannel = true;
                                    boolean setChannelDone = setWiFiChannel();
                                    if(setChannelDone) {
                                        reConnectType = 2;
                                    } else {
                                        reConnectType = 3;
                                    }
                                    getConnectionError = true;
                                    if(!isEndExam){
                                        isEndExam = true;
                                    }
                                    showDisconnectDialog(true);
                                }else{
                                    showToast(getString(R.string.disconnect_cannot_change_channel));
                                    reConnectType = 0;
                                }
                            }
                        }, 2000);
                    }
                }
            }
        });
    }

    /**
     * Hiding sets the panel to GONE and keeps it. The close and set buttons remove it instead, so
     * the next show re-inflates it and reloads the current settings.
     */
    private void showThermalThrottleDialog(boolean isShow) {
        if(isShow){
            if(rlyThermalThrottle == null) {
                initThermalThrottleDialog();
            } else {
                rlyThermalThrottle.setVisibility(View.VISIBLE);
            }

        } else {
            if(rlyThermalThrottle != null) {
                if ( rlyThermalThrottle != null) {
                    rlyThermalThrottle.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initThermalThrottleDialog() {
        // With attachToRoot set to true, inflate returns the root, so mThermalThrottlePanel is
        // capturedArea itself. The removeView calls below detach only rlyThermalThrottle from it.
        mThermalThrottlePanel = getLayoutInflater().inflate(R.layout.dialog_thermal_throttle, capturedArea, true);

        rlyThermalThrottle = mThermalThrottlePanel.findViewById(R.id.rlyThermalThrottle);

        edtBModeThermalThrottle = mThermalThrottlePanel.findViewById(R.id.edtBModeThermalThrottle);
        Probe systemProbe = DeviceConnActivity.uniqueProbe;
        // Index 0 holds the B-mode setting and index 1 the C-mode setting. Only the first string
        // of each array is shown.
        edtBModeThermalThrottle.setText(Probe.LelGetStrArray(CommonId.ParamId.STR_THERMAL_THROTTLE_SETTING.getValue(), 0)[0]);

        edtCModeThermalThrottle = mThermalThrottlePanel.findViewById(R.id.edtCModeThermalThrottle);
        systemProbe = DeviceConnActivity.uniqueProbe;
        edtCModeThermalThrottle.setText(Probe.LelGetStrArray(CommonId.ParamId.STR_THERMAL_THROTTLE_SETTING.getValue(), 1)[0]);

        imgEndThermalThrottle = mThermalThrottlePanel.findViewById(R.id.imgEndThermalThrottle);
        imgEndThermalThrottle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThermalThrottleDialog(false);
                ((ViewGroup) (mThermalThrottlePanel)).removeView(rlyThermalThrottle);
                rlyThermalThrottle = null;
            }
        });

        btnSetThermalThrottle = mThermalThrottlePanel.findViewById(R.id.btnSetThermalThrottle);
        btnSetThermalThrottle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String BModeSetting = edtBModeThermalThrottle.getText().toString();
                String CModeSetting = edtCModeThermalThrottle.getText().toString();
                Probe systemProbe = DeviceConnActivity.uniqueProbe;
                // The second argument uses the same indices as above: 0 for B mode, 1 for C mode.
                Probe.setThermalThrottle(BModeSetting, 0);
                systemProbe = DeviceConnActivity.uniqueProbe;
                Probe.setThermalThrottle(CModeSetting, 1);
                showThermalThrottleDialog(false);
                ((ViewGroup) (mThermalThrottlePanel)).removeView(rlyThermalThrottle);
                rlyThermalThrottle = null;
            }
        });
    }


    /**
     * Showing re-inflates the panel when none is attached. Hiding removes it from the layout
     * entirely.
     */
    private void showAppGuidanceDialog(boolean isShow) {
        if(isShow){
            if(frmAppGuidance == null) {
                initAppGuidanceDialog();
            } else {
                frmAppGuidance.setVisibility(View.VISIBLE);
            }
        } else {
            if(frmAppGuidance != null) {
                if (frmAppGuidance != null) {
                    Log.d("Lesono","appGuidanceView remove");
                    ((ViewGroup) (appGuidanceView)).removeView(frmAppGuidance);
                    frmAppGuidance = null;
                }
            }
        }
    }

    private void initAppGuidanceDialog() {
        // appGuidanceView is activityBmode itself, because inflate attaches to it and returns the
        // root.
        appGuidanceView = getLayoutInflater().inflate(R.layout.app_guidance, activityBmode, true);
        frmAppGuidance = appGuidanceView.findViewById(R.id.frmAppGuidance);
        imgAppGuidance = appGuidanceView.findViewById(R.id.imgAppGuidance);
        imgAppGuidancePopupItem = appGuidanceView.findViewById(R.id.imgAppGuidancePopupItem);
        txvAppGuidance = appGuidanceView.findViewById(R.id.txvAppGuidance);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The large guidance images are decoded at 1/4 width and height, which is 1/16 of the
        // pixels. The popup item images are decoded at full size.
        options.inSampleSize = 4;
        txvAppGuidanceNext = appGuidanceView.findViewById(R.id.txvAppGuidanceNext);
        txvAppGuidanceNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIdx++;
                displayAppGuidancePage(options);
            }
        });

        txvAppGuidancePrev = appGuidanceView.findViewById(R.id.txvAppGuidancePrev);
        txvAppGuidancePrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIdx--;
                displayAppGuidancePage(options);
            }
        });
    }

    /**
     * Only pages 1 to 3 exist. Any other pageIdx, such as 0 after Prev or 4 after Close, removes
     * the guidance panel and shows the tutorial alert.
     */
    private void displayAppGuidancePage(BitmapFactory.Options options) {
        if(pageIdx == 1){
            imgAppGuidance.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_1, options));
            imgAppGuidancePopupItem.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_popup_item_1));
            txvAppGuidance.setText(getString(R.string.app_guidance_page1));
            txvAppGuidancePrev.setVisibility(View.GONE);
            txvAppGuidanceNext.setText(getString(R.string.app_guidance_next));
        }else if(pageIdx == 2){
            imgAppGuidance.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_2, options));
            imgAppGuidancePopupItem.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_popup_item_2));
            txvAppGuidance.setText(getString(R.string.app_guidance_page2));
            txvAppGuidancePrev.setVisibility(View.VISIBLE);
            txvAppGuidanceNext.setText(getString(R.string.app_guidance_next));
        }else if(pageIdx == 3){
            imgAppGuidance.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_3, options));
            imgAppGuidancePopupItem.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_guidance_popup_item_3));
            txvAppGuidance.setText(getString(R.string.app_guidance_page3));
            txvAppGuidancePrev.setVisibility(View.VISIBLE);
            txvAppGuidanceNext.setText(getString(R.string.app_guidance_close));
        }else{
            showAppGuidanceDialog(false);
            SysAlert = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.app_guidance_tutorial))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,null).create();
            SysAlert.show();
        }
    }

    private void showToast(String text){
        CommonUtils.showToast(this, text, Toast.LENGTH_SHORT);
    }

    /**
     * All dialog work is posted to the UI thread. A hide request that arrives while no dialog
     * exists creates one and returns without showing it. A hide dismisses and nulls the dialog, so
     * the next show builds a new one.
     */
    private void setProgressDlgVisibility(final boolean isShow) {

        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {

                          if (progressDialog == null) {
                                progressDialog = new Dialog(MainActivity2.this, R.style.CustomProgressDialog);
                                progressDialog.setContentView(R.layout.progress_dialog);
                                progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                                progressDialog.setCancelable(false);
                                if(!isShow){
                                    return;
                                }
                            }
                          
                            if (!isShow) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            } else {
                                if (switchReconnection) {
                                    progressDialog.setCancelable(false);
                                } else {
                                    progressDialog.setCancelable(false);
                                }
                                // show is skipped while the activity is finishing.
                                if (!isFinishing()) {
                                    progressDialog.show();
                                }
                            }
                        
                    }
                });
            }
        }.start();
    }


    /**
     * Dialog state is only touched inside runOnUiThread, so callers on any thread may use this;
     * the extra thread only posts the work.
     */
    private void setProgressDlgVisibilityMsg(final boolean enable, final String msg) {
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialogMsg == null) {
                            progressDialogMsg = new Dialog(MainActivity2.this, R.style.CustomProgressDialog);
                            progressDialogMsg.setContentView(R.layout.progress_dialog);
                            progressDialogMsg.getWindow().getAttributes().gravity = Gravity.CENTER;
                            progressDialogMsg.setCancelable(false);
                            if (!enable) return;
                        }
                        TextView txvLoading = (TextView) progressDialogMsg.findViewById(R.id.txvLoading);
                        txvLoading.setText(msg);
                        if (!enable) {
                            txvLoading.setVisibility(View.GONE);
                            progressDialogMsg.dismiss();
                            // Clearing the field makes the next enable build a fresh dialog and
                            // makes later dismiss calls no-ops.
                            progressDialogMsg = null;
                        } else {
                            progressDialogMsg.setCancelable(false);
                            txvLoading.setVisibility(View.VISIBLE);
                            // Showing a dialog while the activity is finishing can fail because
                            // its window is going away.
                            if (!isFinishing()) progressDialogMsg.show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Unlike setProgressDlgVisibilityMsg this runs on the caller's thread, so call it from the UI
     * thread.
     */
    private void dismissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissProgressDlgMsg() {
        if (progressDialogMsg != null) {
            progressDialogMsg.dismiss();
            progressDialogMsg = null;
        }
    }

    /**
     * The wrap bound is the probe's available-channel count for the current band, not
     * wifi_channels.size(); index 0 of wifi_channels is used first.
     */
    private boolean setWiFiChannel() {
        boolean setSucced = false;
        int probe_available_channel_count = 0;
        if (LelJNI.LelGetWiFiGeneration() == 2){
            // Channel numbers above 14 are taken as 5 GHz, so the 5 GHz list length is read.
            if (Probe.LelGetWiFiChannel() > 14){
                probe_available_channel_count = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_5G_AVAILABLE_CHANNEL.getValue()).length;
            }else {
                probe_available_channel_count = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue()).length;
            }
        } else {
            probe_available_channel_count = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue()).length;
        }

        // + If there is 0 channel, then not to change WiFi channel !!
        if (Probe.wifi_channels.size() > 0) {
            // move on to the next channel index
            Probe.currChannelIndex = Probe.nextChannelIndex;

            // currChannelIndex must be updated first because calculateWiFiChannel reads it.
            int setChannel = calculateWiFiChannel(Probe.wifi_channels);

            // set the new wifi channel
            if (DeviceConnActivity.uniqueProbe.LelSetWiFiChannel(setChannel)) {
                setSucced = true;
                // next only advances on success, so a failed set retries the same channel next
                // time.
                Probe.nextChannelIndex++;
                // With 11 channels, next 10 sets entry 10, then next becomes 11 and both indices
                // reset to 0.
                if (Probe.nextChannelIndex >= probe_available_channel_count) {
                    // wrap around to the first channel
                    Probe.currChannelIndex = 0;
                    Probe.nextChannelIndex = 0;
                }
            }

            Log.d(getString(R.string.log_tag) + " setWiFiChannel result", setSucced + "," +
                    "currChannelIndex:" + Probe.currChannelIndex + "," +
                    "nextChannelIndex:" + Probe.nextChannelIndex + "," +
                    "setChannel:" + setChannel);
        }
        return setSucced;
    }

    private boolean setWiFiChannelUpperLimit() {
        boolean setSucced = false;
        if (Probe.wifi_channels.size() > 0) {
            setSucced = true;
        }

        Log.d(getString(R.string.log_tag) + " setWiFiChannelUpperLimit result", setSucced + "," +
                "arr:" + Probe.wifi_channels);

        return setSucced;
    }

    /**
     * Precondition: currChannelIndex is within wifi_channels.
     */
    private int calculateWiFiChannel(ArrayList<Integer> wifi_channels) {
        int wifiChannelset = wifi_channels.get(Probe.currChannelIndex);
        Log.d(getString(R.string.log_tag) + " set new wifiChannel", Integer.toHexString(wifiChannelset));

        return wifiChannelset;
    }

    /**
     * Picks the entry of Probe.channels closest to the current channel; on ties the first stays,
     * since the test is strict. The list must not be empty, as remove(0) would throw.
     */
    private void removeNearestWiFiChannel() {
        int wifiChannel = Probe.LelGetWiFiChannel();
        Log.d(getString(R.string.log_tag) + " get curr wifiChannel 0:", Integer.toHexString(wifiChannel));

        int diffMax = 100;
        int removeIndex = 0;
        for (int i = 0; i < Probe.channels.size(); i++) {
            if (Math.abs(wifiChannel - Probe.channels.get(i)) < diffMax) {
                diffMax = Math.abs(wifiChannel - Probe.channels.get(i));
                removeIndex = i;
            }
        }
        // removeIndex is an int, so this removes by position, not by value.
        Probe.channels.remove(removeIndex);

        Log.d(getString(R.string.log_tag) + " removeNearestWiFiChannel", "arr:" + Probe.channels);
    }

    /**
     * Expects wifi_channels empty and the current channel in 1..11, otherwise indexOf gives -1 and
     * remove throws. The result is 11 entries with the current channel at index 10. Example:
     * current 3 gives [11,6,1,2,4,5,7,8,9,10,3].
     */
    private void defineWiFiChannelOrder() {
        int wifiChannelCurr = Probe.LelGetWiFiChannel();

        ArrayList<Integer> channelsWeight1 = new ArrayList<Integer>();
        channelsWeight1.add(1);
        channelsWeight1.add(6);
        channelsWeight1.add(11);
        ArrayList<Integer> channelsWeight2 = new ArrayList<Integer>();
        channelsWeight2.add(2);
        channelsWeight2.add(3);
        channelsWeight2.add(4);
        channelsWeight2.add(5);
        channelsWeight2.add(7);
        channelsWeight2.add(8);
        channelsWeight2.add(9);
        channelsWeight2.add(10);

        Log.d(getString(R.string.log_tag) + " get curr wifiChannel defineWiFiChannelOrder:", Integer.toHexString(wifiChannelCurr));
        int Index = 0;
        int diffMax = 0;
        // if the current channel is not 1, 6, 11
        if (wifiChannelCurr != 1 && wifiChannelCurr != 6 && wifiChannelCurr != 11) {
            // remove channel from arr
            channelsWeight2.remove(channelsWeight2.indexOf(wifiChannelCurr));
            // add 1, 6, 11 first, farthest from the current channel first
            for (int i = 0; i < 3; i++) {
                Index = 0;
                diffMax = 0;
                for (int j = 0; j < channelsWeight1.size(); j++) {
                    if (Math.abs(wifiChannelCurr - channelsWeight1.get(j)) > diffMax) {
                        diffMax = Math.abs(wifiChannelCurr - channelsWeight1.get(j));
                        Index = j;
                    }
                }
                Probe.wifi_channels.add(i, channelsWeight1.get(Index));
                channelsWeight1.remove(Index);
            }
            // then add rest channels
            for (int k = 0; k < channelsWeight2.size(); k++) {
                Probe.wifi_channels.add(k + 3, channelsWeight2.get(k));
            }
        } else { // if the current channel is 1, 6, 11
            // remove channel from arr
            channelsWeight1.remove(channelsWeight1.indexOf(wifiChannelCurr));
            // add the other two of 1, 6, 11 first, farthest from the current channel first
            for (int i = 0; i < 2; i++) {
                Index = 0;
                diffMax = 0;
                for (int j = 0; j < channelsWeight1.size(); j++) {
                    // ">=" lets a tie pick the later entry: current 6 is 5 from both 1 and 11, so
                    // 11 comes first, giving [11,1,2,3,4,5,7,8,9,10,6].
                    if (Math.abs(wifiChannelCurr - channelsWeight1.get(j)) >= diffMax) {
                        diffMax = Math.abs(wifiChannelCurr - channelsWeight1.get(j));
                        Index = j;
                    }
                }
                Probe.wifi_channels.add(i, channelsWeight1.get(Index));
                channelsWeight1.remove(Index);
            }
            // then add rest channels
            for (int k = 0; k < channelsWeight2.size(); k++) {
                Probe.wifi_channels.add(k + 2, channelsWeight2.get(k));
            }
        }

        // the current channel goes last
        Probe.wifi_channels.add(10, wifiChannelCurr);

        Log.d(getString(R.string.log_tag) + " defineWiFiChannelOrder", "arr:" + Probe.wifi_channels);
    }

    /**
     * Hex without a prefix, e.g. 26 becomes "1a".
     */
    private String getWiFiVersion() {
        int wifiVersion = LelJNI.LelGetWiFiVersion();

        return Integer.toHexString(wifiVersion);
    }

    /**
     * This excerpt of the activity holds the dump-table dialog. It builds the dialog's
     * checkboxes and text fields, wires the select-all toggle, and sends the hex values
     * entered for each checked row to the probe.
     */


    /**
     * Builds and shows the dump-table dialog. Each row pairs a checkbox with a hex text field.
     * Save sends every checked, non-empty row to DeviceConnActivity.uniqueProbe on a background
     * thread. Cancel sends nothing.
     */
    private void showDumpTable () {
        // The view is inflated with no parent because the dialog attaches it itself through
        // setView.
        View view = LayoutInflater.from(MainActivity2.this).inflate(R.layout.dump_table, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity2.this);
        builder.setTitle("Dump Table Data");
        builder.setView(view);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The sends run off the UI thread. The widgets are read when the thread runs, not
                // when Save is clicked, through fields that the next call to showDumpTable
                // reassigns.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Each block uses the same rule: a row is sent only if its checkbox is
                        // checked and its text field is not empty. Any checked, non-empty subset
                        // is sent in this fixed order.
                        if (cbR_Table.isChecked()) {
                            // An empty field skips its row even when the box is checked.
                            // Whitespace counts toward the length and then fails the parse.
                            if (0 != edtR_Table.length()) {
                                // The text is read as base-16, so "1A" gives 26 and "-1" gives -1.
                                // A "0x" prefix, spaces or non-hex letters throw
                                // NumberFormatException. Nothing in this thread catches it, so the
                                // run stops and none of the rows below it are sent.
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtR_Table.getText()),16);
                                // Every row sends under the same id, RD_TABLE_LOG, with the
                                // current mode, so the probe tells rows apart only by arrival
                                // order. That order is the order of these if blocks, so reordering
                                // them changes what the probe receives. The mode is read again for
                                // each send, so a mode change while this thread runs affects only
                                // the later rows.
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }
                        // This block sends under the same id as the one above, with no marker that
                        // tells the two rows apart.
                        if (cbR_Table_Odd.isChecked()) {
                            if (0 != edtR_Table_Odd.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtR_Table_Odd.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }
                        if (cbTx_pattern.isChecked()) {
                            if (0 != edtTx_pattern.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_pattern.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }
                        if (cbTx_Apodiztion.isChecked()) {
                            if (0 != edtTx_Apodiztion.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Apodiztion.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }

                        if(cbTGC_Table_B.isChecked()) {
                            if(0 != edtTGC_Table_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTGC_Table_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTGC_Table_C.isChecked()) {
                            if(0 != edtTGC_Table_C.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTGC_Table_C.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbLog_Table.isChecked()) {
                            if(0 != edtLog_Table.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtLog_Table.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbLog_Table_P.isChecked()) {
                            if(0 != edtLog_Table_P.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtLog_Table_P.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbSPI_Flash_WD.isChecked()) {
                            if(0 != edtSPI_Flash_WD.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtSPI_Flash_WD.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }

                        if(cbTx_Event_Apo.isChecked()) {
                            if(0 != edtTx_Event_Apo.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Event_Apo.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Patt_32_B.isChecked()) {
                            if(0 != edtTx_Patt_32_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Patt_32_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Patt_32_C.isChecked()) {
                            if(0 != edtTx_Patt_32_C.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Patt_32_C.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbProbe_Geom.isChecked()) {
                            if(0 != edtProbe_Geom.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtProbe_Geom.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }

                        if(cbApo_Profile.isChecked()) {
                            if(0 != edtApo_Profile.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtApo_Profile.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbIQ_Gain_B.isChecked()) {
                            if(0 != edtIQ_Gain_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtIQ_Gain_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbPoly_Reg_WallF.isChecked()) {
                            if(0 != edtPoly_Reg_WallF.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtPoly_Reg_WallF.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbGain_Ctrl_B.isChecked()) {
                            if(0 != edtGain_Ctrl_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtGain_Ctrl_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbGain_Ctrl_Mag.isChecked()) {
                            if(0 != edtGain_Ctrl_Mag.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtGain_Ctrl_Mag.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbFIR_63_TAP.isChecked()) {
                            if(0 != edtFIR_63_TAP.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtFIR_63_TAP.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTz_Table.isChecked()) {
                            if(0 != edtTz_Table.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTz_Table.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Linear.isChecked()) {
                            if(0 != edtTx_Tb_Linear.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Linear.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_MC.isChecked()) {
                            if(0 != edtTx_Tb_MC.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_MC.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Conv50.isChecked()) {
                            if(0 != edtTx_Tb_Conv50.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Conv50.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Conv60.isChecked()) {
                            if(0 != edtTx_Tb_Conv60.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Conv60.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Tx.isChecked()) {
                            if(0 != edtTx_Tb_Tx.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Tx.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Rx.isChecked()) {
                            if(0 != edtTx_Tb_Rx.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Rx.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                    }
                };
                t.start();
                // This does not wait for the thread. The dialog is gone before any value reaches
                // the probe, and no result or error is reported back.
                dialog.dismiss();
            }
        });
        // Cancel only closes the dialog. The checkbox and text state is discarded with the views,
        // because the next call inflates fresh ones.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog. Only Save, Cancel or back close it, so a
        // half-filled table is not lost to a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        // This view is passed to setCustomTitle below and is the title that shows, with the dark
        // background and centred text.
        TextView textView = new TextView(this);
        textView.setText("Dump Table Data");
        textView.setPadding(10, 20, 10, 20);// in pixels (left, top, right, bottom)
        textView.setGravity(Gravity.CENTER);
        // The single-argument setTextSize takes scaled pixels, so the title follows the user's
        // font size setting.
        textView.setTextSize(18);
        // The colour is ARGB: FF is full opacity, followed by a dark grey.
        textView.setBackgroundColor(0xFF303030);

        // Set the newly created TextView as a custom title
        dialog.setCustomTitle(textView);

        // These lookups run after create but before show. The Save thread reads the fields only
        // after a click, so they are always assigned by then.
        cbSelect_All = view.findViewById(R.id.cbSelect_All);
        cbR_Table = view.findViewById(R.id.cbR_Table);
        cbR_Table_Odd = view.findViewById(R.id.cbR_Table_Odd);
        cbTx_pattern = view.findViewById(R.id.cbTx_pattern);
        cbTx_Apodiztion = view.findViewById(R.id.cbTx_Apodiztion);
        cbTGC_Table_B = view.findViewById(R.id.cbTGC_Table_B);
        cbTGC_Table_C = view.findViewById(R.id.cbTGC_Table_C);
        cbLog_Table = view.findViewById(R.id.cbLog_Table);
        cbLog_Table_P = view.findViewById(R.id.cbLog_Table_P);
        cbSPI_Flash_WD = view.findViewById(R.id.cbSPI_Flash_WD);
        cbTx_Event_Apo = view.findViewById(R.id.cbTx_Event_Apo);
        cbTx_Patt_32_B = view.findViewById(R.id.cbTx_Patt_32_B);
        cbTx_Patt_32_C = view.findViewById(R.id.cbTx_Patt_32_C);
        cbProbe_Geom = view.findViewById(R.id.cbProbe_Geom);
        cbApo_Profile = view.findViewById(R.id.cbApo_Profile);
        cbIQ_Gain_B = view.findViewById(R.id.cbIQ_Gain_B);
        cbPoly_Reg_WallF = view.findViewById(R.id.cbPoly_Reg_WallF);
        cbGain_Ctrl_B = view.findViewById(R.id.cbGain_Ctrl_B);
        cbGain_Ctrl_Mag = view.findViewById(R.id.cbGain_Ctrl_Mag);
        cbFIR_63_TAP = view.findViewById(R.id.cbFIR_63_TAP);
        cbTz_Table = view.findViewById(R.id.cbTz_Table);
        cbTx_Tb_Linear = view.findViewById(R.id.cbTx_Tb_Linear);
        cbTx_Tb_MC = view.findViewById(R.id.cbTx_Tb_MC);
        cbTx_Tb_Conv50 = view.findViewById(R.id.cbTx_Tb_Conv50);
        cbTx_Tb_Conv60 = view.findViewById(R.id.cbTx_Tb_Conv60);
        cbTx_Tb_Tx = view.findViewById(R.id.cbTx_Tb_Tx);
        cbTx_Tb_Rx = view.findViewById(R.id.cbTx_Tb_Rx);
        // Text field ids follow the checkbox ids with "edt" in place of "cb". A new row needs both
        // a field pair here and a block in Save.
        edtR_Table = view.findViewById(R.id.edtR_Table);
        edtR_Table_Odd = view.findViewById(R.id.edtR_Table_Odd);
        edtTx_pattern = view.findViewById(R.id.edtTx_pattern);
        edtTx_Apodiztion = view.findViewById(R.id.edtTx_Apodiztion);
        edtTGC_Table_B = view.findViewById(R.id.edtTGC_Table_B);
        edtTGC_Table_C = view.findViewById(R.id.edtTGC_Table_C);
        edtLog_Table = view.findViewById(R.id.edtLog_Table);
        edtLog_Table_P = view.findViewById(R.id.edtLog_Table_P);
        edtSPI_Flash_WD = view.findViewById(R.id.edtSPI_Flash_WD);
        edtTx_Event_Apo = view.findViewById(R.id.edtTx_Event_Apo);
        edtTx_Patt_32_B = view.findViewById(R.id.edtTx_Patt_32_B);
        edtTx_Patt_32_C = view.findViewById(R.id.edtTx_Patt_32_C);
        edtProbe_Geom = view.findViewById(R.id.edtProbe_Geom);
        edtApo_Profile = view.findViewById(R.id.edtApo_Profile);
        edtIQ_Gain_B = view.findViewById(R.id.edtIQ_Gain_B);
        edtPoly_Reg_WallF = view.findViewById(R.id.edtPoly_Reg_WallF);
        edtGain_Ctrl_B = view.findViewById(R.id.edtGain_Ctrl_B);
        edtGain_Ctrl_Mag = view.findViewById(R.id.edtGain_Ctrl_Mag);
        edtFIR_63_TAP = view.findViewById(R.id.edtFIR_63_TAP);
        edtTz_Table = view.findViewById(R.id.edtTz_Table);
        edtTx_Tb_Linear = view.findViewById(R.id.edtTx_Tb_Linear);
        edtTx_Tb_MC = view.findViewById(R.id.edtTx_Tb_MC);
        edtTx_Tb_Conv50 = view.findViewById(R.id.edtTx_Tb_Conv50);
        edtTx_Tb_Conv60 = view.findViewById(R.id.edtTx_Tb_Conv60);
        edtTx_Tb_Tx = view.findViewById(R.id.edtTx_Tb_Tx);
        edtTx_Tb_Rx = view.findViewById(R.id.edtTx_Tb_Rx);
        // The select-all listener is set after show. Whatever state cbSelect_All starts in is not
        // copied to the rows; only later toggles are.
        dialog.show();

        // Select-all fans out only one way. Checking or unchecking a single row never updates
        // cbSelect_All, so it can show checked while some rows are not.
        cbSelect_All.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking select-all clears every row, including rows the user checked one by
                // one before.
                if(!isChecked) {
                    cbR_Table.setChecked(false);
                    cbR_Table_Odd.setChecked(false);
                    cbTx_pattern.setChecked(false);
                    cbTx_Apodiztion.setChecked(false);
                    cbTGC_Table_B.setChecked(false);
                    cbTGC_Table_C.setChecked(false);
                    cbLog_Table.setChecked(false);
                    cbLog_Table_P.setChecked(false);
                    cbSPI_Flash_WD.setChecked(false);
                    cbTx_Event_Apo.setChecked(false);
                    cbTx_Patt_32_B.setChecked(false);
                    cbTx_Patt_32_C.setChecked(false);
                    cbProbe_Geom.setChecked(false);
                    cbApo_Profile.setChecked(false);
                    cbIQ_Gain_B.setChecked(false);
                    cbPoly_Reg_WallF.setChecked(false);
                    cbGain_Ctrl_B.setChecked(false);
                    cbGain_Ctrl_Mag.setChecked(false);
                    cbFIR_63_TAP.setChecked(false);
                    cbTz_Table.setChecked(false);
                    cbTx_Tb_Linear.setChecked(false);
                    cbTx_Tb_MC.setChecked(false);
                    cbTx_Tb_Conv50.setChecked(false);
                    cbTx_Tb_Conv60.setChecked(false);
                    cbTx_Tb_Tx.setChecked(false);
                    cbTx_Tb_Rx.setChecked(false);
                } else {
                    // The list must cover the same 26 rows as the false branch and the Save
                    // thread. A row left out here would not follow select-all.
                    cbR_Table.setChecked(true);
                    cbR_Table_Odd.setChecked(true);
                    cbTx_pattern.setChecked(true);
                    cbTx_Apodiztion.setChecked(true);
                    cbTGC_Table_B.setChecked(true);
                    cbTGC_Table_C.setChecked(true);
                    cbLog_Table.setChecked(true);
                    cbLog_Table_P.setChecked(true);
                    cbSPI_Flash_WD.setChecked(true);
                    cbTx_Event_Apo.setChecked(true);
                    cbTx_Patt_32_B.setChecked(true);
                    cbTx_Patt_32_C.setChecked(true);
                    cbProbe_Geom.setChecked(true);
                    cbApo_Profile.setChecked(true);
                    cbIQ_Gain_B.setChecked(true);
                    cbPoly_Reg_WallF.setChecked(true);
                    cbGain_Ctrl_B.setChecked(true);
                    cbGain_Ctrl_Mag.setChecked(true);
                    cbFIR_63_TAP.setChecked(true);
                    cbTz_Table.setChecked(true);
                    cbTx_Tb_Linear.setChecked(true);
                    cbTx_Tb_MC.setChecked(true);
                    cbTx_Tb_Conv50.setChecked(true);
                    cbTx_Tb_Conv60.setChecked(true);
                    cbTx_Tb_Tx.setChecked(true);
                    cbTx_Tb_Rx.setChecked(true);
                }
            }
        });
    }


    /**
     * Starts or stops a burn-in run. A start saves the freeze timer, disables it and begins two
     * repeating loops. A stop restores the timer, closes the run with its end tags and cancels
     * both loops. Each start should be matched by one stop.
     */
    private void BurningTest(boolean isStart) {
        if (isStart) {
            float fr = Probe.getFrameRateBmode();
            int scanNum = DeviceConnActivity.uniqueProbe.getScanlinesBmode();
            // This must be read before setFreezeTimer(0) below, so that a stop can restore it. A
            // second start without a stop would save the 0 instead.
            FT =  DeviceConnActivity.uniqueProbe.getFreezeTimer();

            // Gauge value indexes: 1 SOC, 2 voltage, 3 current, 4 capacity, 5 temperature, 6 power
            mBurningTime = new Runnable() {
                @Override
                public void run() {
                    txvBurningTime.setText("Time(ms): " + Burning.burningDurationInfo());
                    txvBurningVbat.setText("vbat: " + LelJNI.LelGetBurninigVbat() +
                            ", gSOC: " + LelJNI.LelGetBurninigGaugeValue(1) +
                            ", gVol: " + LelJNI.LelGetBurninigGaugeValue(2) +
                            ", gCur: " + LelJNI.LelGetBurninigGaugeValue(3) +
                            ", gPower: " + LelJNI.LelGetBurninigGaugeValue(6)+" W"+
                            ", gTemp: " + LelJNI.LelGetBurninigGaugeValue(5));
                    // The runnable reposts itself, so the on-screen readout refreshes every second
                    // until the stop branch removes it.
                    mHandler.postDelayed(mBurningTime, 1 * 1000);
                }
            };

            mBurningTest = new Runnable() {
                @Override
                public void run() {
                    // One comma-separated record per call. Column order is fixed by this
                    // concatenation, so new fields should be appended at the end to keep earlier
                    // columns in place.
                    Burning.burningRecord(Probe.retrySSID + "," +
                            Probe.getFPS() + "," +
                            DeviceConnActivity.uniqueProbe.getScanlinesBmode() + "," +
                            Burning.startBurningTime + "," +
                            Integer.toHexString(LelJNI.LelGetFpgaRev()) + "," +
                            Temperature + "," +
                            BatteryLevel  + "," +
                            LelJNI.LelGetBurninigVbat() + "," +
                            LelJNI.LelGetBurninigGaugeValue(1) + "," +
                            LelJNI.LelGetBurninigGaugeValue(2) + "," +
                            LelJNI.LelGetBurninigGaugeValue(3) + "," +
                            LelJNI.LelGetBurninigGaugeValue(4) + "," +
                            LelJNI.LelGetBurninigGaugeValue(5)+ "," +
                            LelJNI.LelGetBurninigGaugeValue(6)+ "," +
                            UI_frmaeRate + "," +
                            DeviceConnActivity.uniqueProbe.checkBatteryCurrentLevel()
                    );
                    // Reposts itself, giving one record every 10 s while the run is active.
                    mHandler.postDelayed(mBurningTest, 10 * 1000);
                }
            };

            txvBurningTime.setVisibility(View.VISIBLE);
            txvBurningVbat.setVisibility(View.VISIBLE);
            // Setting the timer to 0 applies for the whole run. The stop branch puts back the
            // value saved in FT.
            DeviceConnActivity.uniqueProbe.setFreezeTimer(0);
            Burning.startBurningTest(Probe.retrySSID + "_" + String.valueOf(fr) + "_" + String.valueOf(scanNum));
            mHandler.postDelayed(mBurningTime, 1 * 1000);
            // The first readout comes after 1 s and the first record after 10 s, not immediately.
            mHandler.postDelayed(mBurningTest, 10 * 1000);
        }else{
            DeviceConnActivity.uniqueProbe.setFreezeTimer(FT);
            txvBurningTime.setVisibility(View.GONE);
            txvBurningVbat.setVisibility(View.GONE);
            if(LowBattery) {
                tag = tag+"---Low Battery End---";
            }
            if(OverHeat){
                tag = tag+"---Over Heat End---";
            }

            Log.d("Burning", "tag:"+tag);
            Burning.finBurningTest(tag);
            // Reset so the next run's end markers do not carry over from this one.
            tag = "";
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(mBurningTest);
                mHandler.removeCallbacksAndMessages(mBurningTime);
                // Once the pending posts are removed, neither loop can repost itself, so both
                // stop.
                mHandler.removeCallbacks(mBurningTest);
                mHandler.removeCallbacks(mBurningTime);
            }
        }
    }


    /**
     * Appends one multi-frame capture to the current patient's record. Each field is first saved
     * to preferences and then read back through the matching getNew* call, so every save must come
     * before its get.
     */
    private void saveMultiFrameImagesPathToDB(String concatImagesPaths, String Date, String Time,
                                              String concatPS, String concatImageRows, String concatImageColumns,
                                              String concatSSID, String concatFrameTime, String concatSeries, String concatPWInfo) {
        // Get patient id and patient info. based on it
        PatientInfo dbDataSource = new PatientInfo(getApplicationContext());
        long patientId = CurrentPatientInfo.getPatientId();
        PatientModel patientModel = dbDataSource.getPatientInfo(patientId);

        // Change image path "string" to actual image paths
        List<String> imagePathsList = new ArrayList<>(Arrays.asList(concatImagesPaths.split(";")));

        // Setup new PatientInfo data
        PrefrenceData preferenceData = PrefrenceData.getInstance();
        preferenceData.saveImage(concatImagesPaths);
        patientModel.addImage(preferenceData.getNewImage());

        preferenceData.saveDate(Date);
        preferenceData.saveTime(Time);
        String newTime = preferenceData.getNewTime();
        String newDate = preferenceData.getNewDate();
        patientModel.addImageTime(newTime);
        patientModel.addImageDate(newDate);

        Utils.savePixelSpacing(concatPS);
        String newConcatPS = preferenceData.getNewPixelSpacing();
        patientModel.addPixelSpacing(newConcatPS);

        Utils.saveRowAndColumn(concatImageRows, concatImageColumns);
        String newImageRows = preferenceData.getNewRowsNum();
        String newImageColumns = preferenceData.getNewColumnsNum();
        patientModel.addRowsNum(newImageRows);
        patientModel.addColumnsNum(newImageColumns);

        Utils.saveSSID(concatSSID);
        Utils.saveFrameTime(concatFrameTime);
        String newConcatSSID = preferenceData.getNewSSID();
        String newConcatFrameTime = preferenceData.getNewFrameTime();
        patientModel.addSSID(newConcatSSID);
        patientModel.addFrameTime(newConcatFrameTime);

        Utils.saveSeries(concatSeries);
        String newSeries = preferenceData.getNewSeries();
        patientModel.addSeries(newSeries);

        // One "N" per image, separated by ";"
        String DoReload = "";
        // Builds one "N" per image, e.g. 3 paths give "N;N;N". This keeps the report and re-edit
        // fields aligned entry-by-entry with the image list.
        for (int i = 0; i < imagePathsList.size(); i++) {
            if (i == imagePathsList.size() - 1)
                DoReload += "N";
            else
                DoReload += "N" + ";";
        }
        //Clear the Report data
        Utils.saveReportData(DoReload, DoReload, DoReload, DoReload, DoReload, DoReload, DoReload);
        // All seven report fields were saved with the same "N" string, so each gets one cleared
        // entry per new image.
        String newreportMeasureData = preferenceData.getNewMeasureData();
        String newreportEllipseData = preferenceData.getNewEllipseData();
        String newreportPolygonData = preferenceData.getNewPolygonData();
        String newreportBladderLeftData = preferenceData.getNewBladderLeftData();
        String newreportBladderRightData = preferenceData.getNewBladderRightData();
        String newreportBladderVolumeData = preferenceData.getNewBladderVolumeData();
        String newreportMVerticalMeasureData = preferenceData.getNewMVerticalMeasureData();
        patientModel.addMeasureData(newreportMeasureData);
        patientModel.addEllipseData(newreportEllipseData);
        patientModel.addPolygonData(newreportPolygonData);
        patientModel.addBladderLeftData(newreportBladderLeftData);
        patientModel.addBladderRightData(newreportBladderRightData);
        patientModel.addBladderVolumeData(newreportBladderVolumeData);
        patientModel.addMVerticalMeasureData(newreportMVerticalMeasureData);

        //Clear the ReEdit data
        preferenceData.saveReviewReEditImage(DoReload);
        String newReviewReEditImage = preferenceData.getNewReviewReEditImage();
        patientModel.addReviewReEditImage(newReviewReEditImage);
        preferenceData.saveReviewReEditInfo(DoReload);
        String newReviewReEditInfo = preferenceData.getNewReviewReEditInfo();
        patientModel.addReviewReEditInfo(newReviewReEditInfo);

        // PW Info.
        preferenceData.savePWInfo(concatPWInfo);
        String newPWInfo = preferenceData.getNewPWInfo();
        patientModel.addPWInfo(newPWInfo);

        // Update patient info. data
        PatientInfo.updatePatientInfo(patientId, patientModel);
    }

    /**
     * Runs only while the shared-preference flag is set. The flag is cleared first, so the start
     * date and time are written once per exam.
     */
    private void createExamStartDateTime() {
        PatientInfo dbDataSource = new PatientInfo(getApplicationContext());
        if (dbDataSource.getSharedPrefCreateExamStartDateTime()) {
            // Set the shared pref. flag as false
            PatientInfo.setSharedPrefCreateExamStartDateTime(false);

            // Get patient id and patient info. based on it
            long patientId = CurrentPatientInfo.getPatientId();
            PatientModel patientModel = dbDataSource.getPatientInfo(patientId);

            // Create "formatter" for converting current time to current exam start date and time
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            // HH gives a 24-hour clock. Locale.ENGLISH keeps the output the same whatever the
            // device locale is.
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

            // Generate exam start time
            long initCurrentStartTime = System.currentTimeMillis();
            patientModel.set_startTime(initCurrentStartTime);

            // Generate exam start date
            Date date = new Date(initCurrentStartTime);
            String initCurrentStartDate = dateFormatter.format(date);
            patientModel.set_date(initCurrentStartDate);

            // Generate exam start time
            String initCurrentStartTime2 = timeFormatter.format(date);
            patientModel.set_time(initCurrentStartTime2);

            // Update patient info. data
            dbDataSource.updatePatientInfo(patientId, patientModel);
        }
    }


    /**
     * True only when normalDualScreen_Step is 1 or 2.
     */
    public boolean isBBmode() {
        return normalDualScreen_Step == 2 || normalDualScreen_Step == 1;
    }

    /**
     * The last live frame, which the Flutter path's AI overlay reads as currBitmapBuffer.
     */
    public Bitmap getCurrBitmapBuffer() {
        return CurrBitmapBuffer;
    }


    private void showSubMenuOfLeftMeasureBtn(final View v){
        // Set at once, before the 100 ms delay, so the popup counts as expanded even before it is
        // built.
        measurePopupWindowExpanded = true;
        // Any video-making in progress is cancelled through the cancel button's own click handling
        // before measuring starts.
        if(mFrmVideoMaking != null){
            mBtnVideoCancel.performClick();
        }
        // Captured before the delay, so onDismiss can tell whether the screen rotated while the
        // popup was open.
        final int orientation = getResources().getConfiguration().orientation;
        mImageView.setEnterPWMode(checkEnterPWmode);
        // Fullscreen is dropped only for the popup; fullscreenOn itself stays unchanged, so
        // onDismiss can restore it.
        if (fullscreenOn) {
            Utils.setFullScreen(MainActivity2.this, !fullscreenOn);
        }
        // The anchor location and view sizes are read inside this run, 100 ms after the fullscreen
        // change was requested, not at call time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupwindowMeasure = new PopupwindowMeasure();
                int[] location = new int [2];
                v.getLocationInWindow(location);
                // In landscape the offset is the side menu's width; in portrait it is 0.
                int measureLocationY = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? lytMenu.getWidth() : 0;
                int npwheight;
                // In portrait the popup is limited by the portrait menu's top edge (its Y);
                // landscape passes 0.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    npwheight = 0;
                }else{
                    npwheight = (int) lytMenuPortrait.getY();
                }
                popupwindowMeasure.init(MainActivity2.this,location, MainActivity2.this,measureLocationY,v.getHeight(),npwheight,capturedArea.getWidth());
                popupwindowMeasure.setOnDismissListener(new PopupWindow.OnDismissListener(){
                    @Override
                    public void onDismiss() {
                        if (fullscreenOn) {
                            Utils.setFullScreen(MainActivity2.this, true);
                        }
                        imgMeasurePortrait.setImageResource(R.drawable.icon_measure_btn);
                        // After a rotation the expanded flag is deliberately left true; only a
                        // dismissal in the same orientation clears it.
                        if(orientation == getResources().getConfiguration().orientation){
                            measurePopupWindowExpanded = false;
                        }
                    }
                });
                // Pick the measurement tab for the current mode and preset
                if(Probe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode) {
                    // With auto measure on, the popup still opens, but with -1 instead of the PW
                    // tab, after a toast.
                    if(!autoMeasure) {
                        popupwindowMeasure.startPopUpWindow(3, "");
                    }else{
                        showToast(getString(R.string.auto_measure_lock));
                        popupwindowMeasure.startPopUpWindow(-1,"");
                    }
                }else if(Probe.getMode() == Probe.EnumMode.MODE_M){
                    popupwindowMeasure.startPopUpWindow(4,"");
                }else if(bladderStatus == 2){
                    // Bladder passes true here and split screen passes false; this must come
                    // before startPopUpWindow.
                    popupwindowMeasure.setScreenSplitORBladderDistance(MainActivity2.this,true);
                    popupwindowMeasure.startPopUpWindow(5,"");
                }else if(isBBmode()){
                    // In BB mode the tab depends on which half is being measured: 21 for the left,
                    // 22 for the right.
                    if(mMeasureScreenIsLeft) {
                        popupwindowMeasure.startPopUpWindow(21, "");
                    }else{
                        popupwindowMeasure.startPopUpWindow(22, "");
                    }
                }else if (Probe.mUIFeature.isSplitScreen()) {
                    popupwindowMeasure.setScreenSplitORBladderDistance(MainActivity2.this, false);
                    popupwindowMeasure.startPopUpWindow(7, "");
                }else if(Probe.mUIFeature.isMSK()){
                    // isGeneral chooses the general tab 2 over the preset's own tab. In both cases
                    // the preset label is passed as the second argument.
                    if (isGeneral) {
                        popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                    } else
                        popupwindowMeasure.startPopUpWindow(10, txvXPreset.getText().toString());
                    // Called after startPopUpWindow, with the same isGeneral flag that picked the
                    // tab.
                    popupwindowMeasure.setTabBackground(isGeneral);
                } else if(Probe.mUIFeature.isOBMidLate()){
                    // OB presets get their own tab only in B or C mode. In any other mode they
                    // fall back to tab 2 with an empty label.
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(8, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBEarly()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(9, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBCanine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(19, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBFeline()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(20, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBBovine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(24, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBOvine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(25, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBPorcine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(26, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isOBEquine()){
                    if ((Probe.getMode() == Probe.EnumMode.MODE_B) || (Probe.getMode() == Probe.EnumMode.MODE_C)) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(27, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    }else{
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                }else if (Probe.mUIFeature.isCardiac()) {
                    // Unlike the OB presets, Cardiac and Carotid get their own tab only in B mode.
                    // C mode falls back to tab 2.
                    if (Probe.getMode() == Probe.EnumMode.MODE_B) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(11, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    } else {
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                }else if (Probe.mUIFeature.isCarotid()) {
                    if (Probe.getMode() == Probe.EnumMode.MODE_B) {
                        if (isGeneral) {
                            popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                        } else
                            popupwindowMeasure.startPopUpWindow(12, txvXPreset.getText().toString());
                        popupwindowMeasure.setTabBackground(isGeneral);
                    } else {
                        popupwindowMeasure.startPopUpWindow(2, "");
                    }
                } else if(Probe.mUIFeature.isPelvisGYN()) {
                    if (isGeneral) {
                        popupwindowMeasure.startPopUpWindow(2, txvXPreset.getText().toString());
                    } else
                        popupwindowMeasure.startPopUpWindow(23, txvXPreset.getText().toString());
                    popupwindowMeasure.setTabBackground(isGeneral);
                } else {
                    // Fallback for any other preset: tab 2 with an empty label.
                    popupwindowMeasure.startPopUpWindow(2, "");
                }
            }
        }, 100);
    }

	/**
	 * Main scanning screen: switches between single and dual layouts, sets freeze-state controls,
	 * shows the record video dialog and restores imported body marks.
	 */


	/**
	 * Posts to the UI thread, so it may be called from any thread. Turning it on enters step 0
	 * (single view with the dual button), not the dual layout itself.
	 */
	private void setNormalDualScreen(final boolean on){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(on)
					normalDualScreenStep(0);
				// Turned off: reset the step and hide the dual button
				else{
					normalDualScreen_Step = 0;
					imgBtnDual_B.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Step 0 is single full screen, 1 is dual screen, 2 is dual screen with the right cine seek
	 * bar. Any other value only logs an error, but normalDualScreen_Step still keeps that value.
	 */
	private void normalDualScreenStep(int step){
		normalDualScreen_Step = step;
		switch (normalDualScreen_Step)
		{
			// Normal full screen
			case 0:{
				dualStatus = false;

				// The dual button is offered only while the image is not mirrored up-down.
				if (!mirrorUpDownStatus) { imgBtnDual_B.setVisibility(View.VISIBLE); }
				imgBtnDual_B.setImageResource(R.drawable.ic_icon_dual);
				restoreScreenOrientation(false);
				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgScreenShot.setVisibility(View.VISIBLE);
				imgScreenShotPortrait.setVisibility(View.VISIBLE);
				imgScreenRecord.setVisibility(View.VISIBLE);
				imgScreenRecordPortrait.setVisibility(View.VISIBLE);
				seekBarDualScreenR.setVisibility(View.GONE);
				// The loop seek bar takes the right bar's position, so the chosen frame carries
				// over when leaving dual screen.
				seekBarLoops.setProgress(seekBarDualScreenR.getProgress());
				imgRightExport.setVisibility(View.GONE);
				imgRightImportUpdate.setVisibility(View.GONE);

				mMMode.setVisibility(View.VISIBLE);
				mPWMode.setVisibility(View.VISIBLE);
				mPDMode.setVisibility(View.VISIBLE);

				// PW and PD buttons are hidden when the probe's feature flags turn them off.
				if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PW.getValue()]){
					mPWMode.setVisibility(View.GONE);
				}
				if(!Probe.featureEnable[CommonId.FeatureId.Feature_MODE_PD.getValue()]){
					mPDMode.setVisibility(View.GONE);
				}
				imgLeftImport.setVisibility(View.GONE);

				mMeasureScreenIsLeft = false;

				txvMeasure.setVisibility(View.VISIBLE);
				txvMeasureSpace.setVisibility(View.VISIBLE);
				txvMeasure_L.setVisibility(View.GONE);
				txvMeasure_LSpace.setVisibility(View.GONE);
				txvMeasure_R.setVisibility(View.GONE);
				txvMeasure_RSpace.setVisibility(View.GONE);

				txvVideo.setVisibility(View.VISIBLE);
				txvVideoSpace.setVisibility(View.VISIBLE);

				frmBladderImage1.setVisibility(View.GONE);

				imgHideDual.setVisibility(View.GONE);

				// When the probe is not live, capture, BP and depth controls are hidden and the
				// loop seek bar is shown instead.
				if(!DeviceConnActivity.uniqueProbe.isLive()){
					mBtnBP.setVisibility(View.GONE);
					imgSetBPPortrait.setVisibility(View.GONE);
					mDepthseekbar.setVisibility(View.GONE);
					imgScreenShot.setVisibility(View.GONE);
					imgScreenShotPortrait.setVisibility(View.GONE);
					imgScreenRecord.setVisibility(View.GONE);
					imgScreenRecordPortrait.setVisibility(View.GONE);
					seekBarLoopsGroup.setVisibility(View.VISIBLE);
				}


				lytMainView.setOrientation(LinearLayout.VERTICAL);

				if (prefs.getBoolean("SETTINGS_NEEDLE_ENHANCEMENT", false) && Probe.mUIFeature.isNeedleEnhanceUse())
					mBtnB_NeedleEnhance.setVisibility(View.VISIBLE);
				else
					mBtnB_NeedleEnhance.setVisibility(View.GONE);

				// AI measure is offered only in B mode and only when at least one AI measure
				// feature is enabled.
				if (Probe.getMode() == Probe.EnumMode.MODE_B && (Probe.mUIFeature.isFatMeasureAI() || Probe.mUIFeature.isIMTMeasureAI()|| Probe.mUIFeature.isEFMeasureAI() || Probe.mUIFeature.isIVCMeasureAI())) {
					displayAIMeasure();
				}
				break;
			}
			// Normal dual screen
			case 1:{
				dualStatus = true;

				imgBtnDual_B.setImageResource(R.drawable.ic_icon_single);
				// previousOrientation is set along with the landscape request so the two stay in
				// step.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				previousOrientation = Configuration.ORIENTATION_LANDSCAPE;

				mBtnBP.setVisibility(View.VISIBLE);
				imgSetBPPortrait.setVisibility(View.VISIBLE);
				imgScreenShot.setVisibility(View.VISIBLE);
				imgScreenShotPortrait.setVisibility(View.VISIBLE);
				imgScreenRecord.setVisibility(View.VISIBLE);
				imgScreenRecordPortrait.setVisibility(View.VISIBLE);
				seekBarDualScreenR.setVisibility(View.GONE);
				imgRightExport.setVisibility(View.GONE);
				imgRightImportUpdate.setVisibility(View.VISIBLE);

				imgBladderCancel1.setVisibility(View.GONE);

				mBtnB_NeedleEnhance.setVisibility(View.GONE);

				mMMode.setVisibility(View.GONE);
				mPWMode.setVisibility(View.GONE);
				mPDMode.setVisibility(View.GONE);

				imgHideDual.setVisibility(View.VISIBLE);
				imgLeftImport.setVisibility(View.VISIBLE);

				seekBarLoopsGroup.setVisibility(View.GONE);

				if (!isHideDual) { frmBladderImage1.setVisibility(View.VISIBLE); }
				imgBtnDual_B.setImageResource(R.drawable.ic_icon_single);
				lytMainView.setOrientation(LinearLayout.HORIZONTAL);
				if(!DeviceConnActivity.uniqueProbe.isLive()){
					mBtnBP.setVisibility(View.GONE);
					imgSetBPPortrait.setVisibility(View.GONE);
					imgScreenShot.setVisibility(View.GONE);
					imgScreenShotPortrait.setVisibility(View.GONE);
					imgScreenRecord.setVisibility(View.GONE);
					imgScreenRecordPortrait.setVisibility(View.GONE);
					seekBarDualScreenR.setVisibility(View.VISIBLE);
					imgRightExport.setVisibility(View.VISIBLE);
					imgRightImportUpdate.setVisibility(View.VISIBLE);

					txvMeasure.setVisibility(View.GONE);
					txvMeasureSpace.setVisibility(View.GONE);
					txvMeasure_L.setVisibility(View.VISIBLE);
					txvMeasure_LSpace.setVisibility(View.VISIBLE);
					txvMeasure_R.setVisibility(View.VISIBLE);
					txvMeasure_RSpace.setVisibility(View.VISIBLE);

					txvVideo.setVisibility(View.GONE);
					txvVideoSpace.setVisibility(View.GONE);
					// An open video-making panel is cancelled through its own cancel button before
					// the split measure labels take over.
					if (mFrmVideoMaking != null) {
						mBtnVideoCancel.performClick();
					}
					// The seek bar max is the last cine frame index: a 100-frame buffer gives
					// progress 0 to 99. Step 1 starts the right bar at the left bar's frame; step
					// 2 starts it at the last frame.
					int maxProgress = DeviceConnActivity.uniqueProbe.getCineBufferSize() - 1;
					seekBarDualScreenR.setMax(maxProgress);
					seekBarDualScreenR.setProgress(seekBarLoops.getProgress());
				}

				// AI measure controls stay visible only while EF or IVC AI is active.
				if (!AI_EF_status && !AI_IVC_status) {
					txvAIMeasure.setVisibility(View.GONE);
					txvAIMeasure_Space.setVisibility(View.GONE);
					imgAIMeasurePortrait.setVisibility(View.GONE);
				}

				// Unlike step 0, only the fat AI measure is shown again in dual screen.
				if (Probe.getMode() == Probe.EnumMode.MODE_B && Probe.mUIFeature.isFatMeasureAI() ) {
					displayAIMeasure();
				}
				break;
			}
			// Dual screen with the right-side cine seek bar
			case 2: {
				dualStatus = true;

				imgBtnDual_B.setImageResource(R.drawable.ic_icon_single);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				previousOrientation = Configuration.ORIENTATION_LANDSCAPE;

				mBtnBP.setVisibility(View.GONE);
				imgSetBPPortrait.setVisibility(View.GONE);
				imgScreenShot.setVisibility(View.GONE);
				imgScreenShotPortrait.setVisibility(View.GONE);
				imgScreenRecord.setVisibility(View.GONE);
				imgScreenRecordPortrait.setVisibility(View.GONE);
				seekBarDualScreenR.setVisibility(View.VISIBLE);
				imgRightExport.setVisibility(View.VISIBLE);
				imgRightImportUpdate.setVisibility(View.VISIBLE);

				imgBladderCancel1.setVisibility(View.GONE);

				mMMode.setVisibility(View.GONE);
				mPWMode.setVisibility(View.GONE);
				mPDMode.setVisibility(View.GONE);

				int maxProgress = DeviceConnActivity.uniqueProbe.getCineBufferSize() - 1;
				seekBarDualScreenR.setMax(maxProgress);
				seekBarDualScreenR.setProgress(maxProgress);

				txvAIMeasure.setVisibility(View.GONE);
				txvAIMeasure_Space.setVisibility(View.GONE);
				imgAIMeasurePortrait.setVisibility(View.GONE);
				break;
			}
			default:
			{
				Log.e(getString(R.string.log_tag), "normalDualScreenStep index error.");
			}
		}

	}
	/**
	 * With freeze set, the OB calendar and measure info controls follow the group that
	 * previousMode falls in, and the dual button is always hidden. With freeze cleared, both
	 * summary tables close, those controls hide, and the dual button may come back.
	 */
	private void DualFreezeUIStatus(boolean freeze, int previousMode){
		if (freeze){
			if (previousMode == AppConstant.OB_AC
				|| previousMode == AppConstant.OB_BPD
				|| previousMode == AppConstant.OB_CRL
				|| previousMode == AppConstant.OB_FL
				|| previousMode == AppConstant.OB_GS
				|| previousMode == AppConstant.OB_HC
				|| previousMode == AppConstant.OB_TCD
				|| previousMode == AppConstant.OB_TL
				|| previousMode == AppConstant.OB_FIB
				|| previousMode == AppConstant.OB_HL
				|| previousMode == AppConstant.OB_RAD
				|| previousMode == AppConstant.OB_UL) {
				txvOBCalendar.setVisibility(View.VISIBLE);
				imgCalendarPortrait.setVisibility(View.VISIBLE);
				imgMeasureInfoPortrait.setVisibility(View.VISIBLE);
			}
			else if (previousMode == AppConstant.EDArea
						|| previousMode == AppConstant.EDLength
						|| previousMode == AppConstant.ESArea
						|| previousMode == AppConstant.ESLength
						|| previousMode == AppConstant.OB_CANINE_GS
						|| previousMode == AppConstant.OB_CANINE_CRL
						|| previousMode == AppConstant.OB_CANINE_HD
						|| previousMode == AppConstant.OB_CANINE_BD
						|| previousMode == AppConstant.OB_CANINE_HD_BD
						|| previousMode == AppConstant.OB_FELINE_HD
						|| previousMode == AppConstant.OB_FELINE_BD
						|| previousMode == AppConstant.OB_BOVINE_BPD
						|| previousMode == AppConstant.OB_BOVINE_CRL
						|| previousMode == AppConstant.OB_OVINE_BPD
						|| previousMode == AppConstant.OB_OVINE_CRL
						|| previousMode == AppConstant.OB_PORCINE_BPD
						|| previousMode == AppConstant.OB_PORCINE_CRL
						|| previousMode == AppConstant.OB_EQUINE_CD
						|| previousMode == AppConstant.OB_EQUINE_EOD) {
				imgMeasureInfoPortrait.setVisibility(View.VISIBLE);
			}
			else if (previousMode == AppConstant.OB_Q1
					|| previousMode == AppConstant.OB_Q2
					|| previousMode == AppConstant.OB_Q3
					|| previousMode == AppConstant.OB_Q4) {
				txvOBCalendar.setVisibility(View.GONE);
				imgCalendarPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
				if (lytOBSummaryTable != null) {
					lytOBSummaryTable.setVisibility(View.GONE);
					OBTableOn = false;
				}
			}
			else if (previousMode == AppConstant.OB_IOD
					|| previousMode == AppConstant.OB_OOD
					|| previousMode == AppConstant.OB_CM
					|| previousMode == AppConstant.OB_LVD
					|| previousMode == AppConstant.OB_NF
					|| previousMode == AppConstant.OB_AF_SDP
					|| previousMode == AppConstant.OB_CxL
					|| previousMode == AppConstant.OB_NT
					|| previousMode == AppConstant.OB_IT) {

				// For this group the controls are cleared only when OBFetalAgeOthers is 0.
				if (mImageView.OBFetalAgeOthers == 0) {
					txvOBCalendar.setVisibility(View.GONE);
					imgCalendarPortrait.setVisibility(View.GONE);
					imgMeasureInfoPortrait.setVisibility(View.GONE);
					imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
					if (lytOBSummaryTable != null) {
						lytOBSummaryTable.setVisibility(View.GONE);
						OBTableOn = false;
					}

				}
			}
			imgBtnDual_B.setVisibility(View.GONE);
		}
		// When freeze window is closed (when cine on)
		else {
			if (lytOBSummaryTable != null) {
				lytOBSummaryTable.setVisibility(View.GONE);
				OBTableOn = false;
			}
			if (lytCardiacSummaryTable != null) {
				lytCardiacSummaryTable.setVisibility(View.GONE);
				CardiacTableOn = false;
			}
			txvOBCalendar.setVisibility(View.GONE);
			imgCalendarPortrait.setVisibility(View.GONE);
			imgMeasureInfoPortrait.setVisibility(View.GONE);
			imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
			// Same condition as Restore_Dual_Button in EquivalentClearAll; change both together.
			if (mIsNormalDualScreen && !isBBmode() && !mirrorUpDownStatus && enableNeedleEnhancement < 1) {
				if (Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_C) {
					imgBtnDual_B.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	@Override
	public void EquivalentClearAll(AppConstant.EquivalentClearAllId id) {
		switch (id){
			case Default:
				// previousMode is not read when freeze is false, so -1 is only a filler.
				DualFreezeUIStatus(false, -1);
				break;

			case Restore_Dual_Button:
				if (mIsNormalDualScreen && !isBBmode() && !mirrorUpDownStatus && enableNeedleEnhancement < 1) {
					if (Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_C) {
						imgBtnDual_B.setVisibility(View.VISIBLE);
					}
				}
				break;

			case Close_Table:
				if (lytOBSummaryTable != null) {
					lytOBSummaryTable.setVisibility(View.GONE);
					OBTableOn = false;
				}
				if (lytCardiacSummaryTable != null) {
					lytCardiacSummaryTable.setVisibility(View.GONE);
					CardiacTableOn = false;
				}
				txvOBCalendar.setVisibility(View.GONE);
				imgCalendarPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setVisibility(View.GONE);
				imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
				break;
		}
	}
    /**
     * A new dialog is built on every open; the panel itself is set up once, on first use. It
     * cannot be cancelled, so only the panel's own controls close it.
     */
    private void showRecordVideoModeDialog(boolean open){

    	if (open) {
			if (lytRecordVideoModeDlg == null) {
				initRecordVideoModeDialog();
			}
			recordVideoPanelAlert = new AlertDialog.Builder(this).setView(mRecordVideoModePanel).setCancelable(false).create();
			recordVideoPanelAlert.show();
			// The dialog background is made transparent so only the panel's own drawing shows.
			recordVideoPanelAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		else {
			// Closing when the dialog was never built or is already hidden does nothing.
			if (lytRecordVideoModeDlg != null && recordVideoPanelAlert != null && recordVideoPanelAlert.isShowing()) {
				recordVideoPanelAlert.dismiss();
			}
		}
    }

	private void redrawImportImgElement(ArrayList<String> redrawStrings) {
		int i ;
		for (i=0;i<redrawStrings.size();i++){
			// Each entry is ';'-separated with its kind in the first field; only "BodyMark"
			// entries are acted on, others are skipped.
			String[] arrStrings = redrawStrings.get(i).split(";");
			switch (arrStrings[0]){
				case "BodyMark": {
					importBodyMark(arrStrings);
				}
			}
		}
	}
	private void importBodyMark(String[] arrStrings) {
		// A body mark entry must have exactly ten fields: kind, icon name, degree, start x/y, end
		// x/y, circle center x/y and radius. Any other count is ignored and leaves the current
		// state untouched.
		if (arrStrings.length != 10) return;
		// "N" or an empty icon name means no body mark
		keepBodyMarkStatus = !arrStrings[1].equals("N") && !arrStrings[1].isEmpty();
		if (keepBodyMarkStatus == true){
			bodyMarkIcon = arrStrings[1];
			AssetManager am = getAssets();
			try {
				// The icon name is a file under the BodyMark_Icon assets folder; a missing file
				// ends in the IOException branch with nothing drawn.
				InputStream is = am.open("BodyMark_Icon/"+arrStrings[1]);
				Bitmap drawable = BitmapFactory.decodeStream(is);
				is.close();
				// Both body mark views are set up lazily on the first import.
				if (mBodyMarkWrapperView == null){
					initBodyMarkWrapperView();
					mBodyMarkWrapperView.initCallback(this);
					mBodyMarkWrapperView.mBodyMarkView.initPoint(mBodyMarkWrapperView.getHeight());
				}
				if (mBodymarkDiaplayView == null ){
					mBodymarkDiaplayView = findViewById(R.id.layout_display_bodymarkview);
					mBodymarkDiaplayView.mBodyMarkView.initPoint(mBodymarkDiaplayView.getHeight());
				}
				clearBodyMark = false;
				// Visibility and clickBodyMark change only when the display view was hidden:
				// clickBodyMark becomes false while live, true otherwise.
				if ( mBodymarkDiaplayView.getVisibility() == View.GONE ) {
					mBodymarkDiaplayView.setVisibility(View.VISIBLE);
					clickBody.setVisibility(View.VISIBLE);
					if (DeviceConnActivity.uniqueProbe.isLive()){
						clickBodyMark = false;
					}else{
						clickBodyMark = true;
					}
				}
				mBodyMarkWrapperView.setImageBitmap(drawable);
				mBodymarkDiaplayView.setImageBitmap(drawable);


				// Fields 2 to 9 must be numeric; a NumberFormatException is not handled by this
				// method, and views already updated keep their new image.
				bodyMarkDegree = Integer.parseInt(arrStrings[2]);
				mBodymarkDiaplayView.mBodyMarkView.setDegress(bodyMarkDegree);
				// Stored coordinates are in wrapper view units and are scaled for the display
				// view. With display dp 100 and wrapper dp 200 the ratio is 0.5, so a start x of
				// 80 is drawn at 40. The float cast keeps this from being integer division.
				float displayBodyMarkRatio = (float) mBodymarkDiaplayView.dp / BodyMarkWrapperView.dp;
				bodyMarkStart_x = Float.parseFloat(arrStrings[3]);
				bodyMarkStart_y = Float.parseFloat(arrStrings[4]);
				bodyMarkEnd_x = Float.parseFloat(arrStrings[5]);
				bodyMarkEnd_y = Float.parseFloat(arrStrings[6]);
				mBodymarkDiaplayView.mBodyMarkView.setStartPoint(bodyMarkStart_x * displayBodyMarkRatio, bodyMarkStart_y * displayBodyMarkRatio);
				mBodymarkDiaplayView.mBodyMarkView.setEndPoint(bodyMarkEnd_x * displayBodyMarkRatio, bodyMarkEnd_y * displayBodyMarkRatio);
				bodyMarkCir_x = Float.parseFloat(arrStrings[7]);
				bodyMarkCir_y = Float.parseFloat(arrStrings[8]);
				bodyMarkR = Float.parseFloat(arrStrings[9]);
				mBodymarkDiaplayView.mBodyMarkView.setCircleCenter(bodyMarkCir_x * displayBodyMarkRatio, bodyMarkCir_y * displayBodyMarkRatio);
				mBodymarkDiaplayView.mBodyMarkView.setCircleRadius(bodyMarkR * displayBodyMarkRatio);

				// The wrapper view gets the unscaled values.
				mBodyMarkWrapperView.mBodyMarkView.setDegress(bodyMarkDegree);
				mBodyMarkWrapperView.mBodyMarkView.setStartPoint(bodyMarkStart_x, bodyMarkStart_y);
				mBodyMarkWrapperView.mBodyMarkView.setEndPoint(bodyMarkEnd_x, bodyMarkEnd_y);
				mBodyMarkWrapperView.mBodyMarkView.setCircleCenter(bodyMarkCir_x, bodyMarkCir_y);
				mBodyMarkWrapperView.mBodyMarkView.setCircleRadius(bodyMarkR);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("debug", "IO错误");
			}
		}else {
			clearBodyMark(true);
		}
	}
	/**
	 * Starts with the single measure labels. The stored dual screen setting is applied 500 ms
	 * later through mHandler.
	 */
	private void initNormalDualScreen() {

		mIsNormalDualScreen = Probe.mUIFeature.isNormalDualScreen();
		txvMeasure.setVisibility(View.VISIBLE);
		txvMeasureSpace.setVisibility(View.VISIBLE);
		txvMeasure_L.setVisibility(View.GONE);
		txvMeasure_LSpace.setVisibility(View.GONE);
		txvMeasure_R.setVisibility(View.GONE);
		txvMeasure_RSpace.setVisibility(View.GONE);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setNormalDualScreen(mIsNormalDualScreen);
			}
		}, 500);

	}


    /**
     * initial the screen-record pop-up window dialog
     */
    private void initRecordVideoModeDialog() {
        mRecordVideoModePanel = getLayoutInflater().inflate(R.layout.dialog_record_video_type, null);
        lytRecordVideoModeDlg = (LinearLayout) mRecordVideoModePanel.findViewById(R.id.record_video_mode_dialog);
        txvRecordVideoModeTitle = (TextView) mRecordVideoModePanel.findViewById(R.id.record_video_mode_title);
        btnRecordDCM = (Button) mRecordVideoModePanel.findViewById(R.id.btn_record_DCM);
        btnRecordDCM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching from MP4 to DICOM releases the media projection held by the recorder.
                // Choosing DICOM again, or choosing for the first time, keeps it.
                if (lastScreenRecordSelected != 0 && lastScreenRecordSelected != 1) {
                    if (recordUtils != null) {
                        recordUtils.releaseMediaProjection();
                    }
                }


                mImageView.startBoundaryMarker();
                usBladderImage1.startBoundaryMarker();

                lastScreenRecordSelected = 1;
                showRecordVideoModeDialog(false);
                ((ViewGroup) mRecordVideoModePanel).removeView(lytRecordVideoModeDlg);
                lytRecordVideoModeDlg = null;

                // Multi-frame Capture setting level for DICOM
                if (!PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec").isEmpty())
                    nDICOMRecordSettingCurrLevel = Integer.parseInt(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_sec"));
                // Multi-frame image size for DICOM: the frame save and the export scale to it
                PrefrenceData.getInstance().saveMultiFrameSettingFeature(String.valueOf(nDICOMRecordImageSize), "multiframe_record_size");

                Probe uniqueProbe = DeviceConnActivity.uniqueProbe;
                // Doppler and colour modes use the colour frame rate, all other modes the B-mode
                // rate. For example, a 5 second level at 20 fps gives a limit of 100 frames. A
                // fractional rate is truncated by the int cast.
                if (Probe.getMode() == Probe.EnumMode.MODE_PW || Probe.getMode() == Probe.EnumMode.MODE_C || Probe.getMode() == Probe.EnumMode.MODE_PD) {
                    multiFrameTotalRecordMaxNum = nDICOMRecordSettingCurrLevel * (int) Probe.getFrameRateCmode();
                } else {
                    multiFrameTotalRecordMaxNum = nDICOMRecordSettingCurrLevel * (int) Probe.getFrameRateBmode();
                }

                // The frame counter must restart at 0 for every new capture.
                multiFrameCurrRecordNum = 0;

                runImgScreenRecord4MultiFrame(v);
            }
        });

        btnRecordMP4 = (Button) mRecordVideoModePanel.findViewById(R.id.btn_record_MP4);
        btnRecordMP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching from DICOM to MP4 releases the projection. Repeating MP4 reuses it.
                if (lastScreenRecordSelected != 0 && lastScreenRecordSelected != 2) {
                    if (recordUtils != null) {
                        recordUtils.releaseMediaProjection();
                    }
                }
                lastScreenRecordSelected = 2;

                showRecordVideoModeDialog(false);
                ((ViewGroup) mRecordVideoModePanel).removeView(lytRecordVideoModeDlg);
                lytRecordVideoModeDlg = null;

                runImgScreenRecordFunc(v);


            }
        });

        btnRecordCancel = (Button) mRecordVideoModePanel.findViewById(R.id.btn_record_Cancel);
        btnRecordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setBtnRecordCancel();

            }

        });
    }

    /**
     * The tag mirrors the drawable so the button's current icon can be read back.
     */
    private void setBtnRecordCancel() {
        imgScreenRecordPortrait.setImageResource(R.drawable.icon_make_video_btn);
        imgScreenRecordPortrait.setTag(R.drawable.icon_make_video_btn);

        showRecordVideoModeDialog(false);
        ((ViewGroup) mRecordVideoModePanel).removeView(lytRecordVideoModeDlg);
        lytRecordVideoModeDlg = null;
    }


    private void runImgScreenRecordFunc(View view) {
        // Count down for 3 seconds before recording.
        imgScreenRecord.setClickable(false);
        imgScreenRecordPortrait.setClickable(false);

        initRecordUtils(view);
        // The output size must be set before recording starts.
        recordUtils.setWidthAndHeight(1920, 1080);
        videoCntDown = 11;
        countDown = 3;

        setProgressDlgVisibility(true);

        // If the recorder is already running, this call stops it instead of starting a new
        // countdown.
        if (!recordUtils.isRecording) {
            isRecording = true;
            fixedScreenOrientation();                       // lock the screen orientation
            txvScreenRecordCntDown.setVisibility(View.VISIBLE);
            txvScreenRecordCntDown.setText(" ");

            countDownRecording = new Runnable() {
                @Override
                public void run() {
                    // With countDown at 3, the runs at 200, 900 and 1600 ms show 3, 2 and 1. The
                    // run at 2300 ms hides the text. The decrement then leaves -1, so no more runs
                    // are posted.
                    if (countDown == 0) {
                        mHandler.removeCallbacks(countDownRecording);
                        txvScreenRecordCntDown.setVisibility(View.GONE);
                    } else if (countDown > 0) {
                        txvScreenRecordCntDown.setText(countDown + "");
                        mHandler.postDelayed(countDownRecording, 700); //0.7second
                    }
                    countDown--;
                }
            };


            mHandler.postDelayed(countDownRecording, 200);

            // The animation runnable starts at the same time as the first countdown tick.
            mHandler.postDelayed(mVideoAnimate, 200);
        } else {
            isRecording = false;
            mHandler.postDelayed(mVideoAnimate, 200);
        }
    }

    private void runImgScreenRecord4MultiFrame(View view) {
        // Count down for 3 seconds before recording.
        imgScreenRecord.setClickable(false);
        imgScreenRecordPortrait.setClickable(false);

        initRecordUtils(view);
        videoCntDown = 11;
        countDown = 3;

        setProgressDlgVisibility(true);

        // The flag toggles, so a second call while capturing stops the multi-frame recording.
        if (!isMultiFrameRecording) {
            isMultiFrameRecording = true;
            fixedScreenOrientation();                      // lock the screen orientation
            txvScreenRecordCntDown.setVisibility(View.VISIBLE);
            txvScreenRecordCntDown.setText(" ");

            countDownRecording = new Runnable() {
                @Override
                public void run() {
                    // Same timing as the MP4 countdown: 3, 2 and 1 shown 700 ms apart, then
                    // hidden.
                    if (countDown == 0) {
                        mHandler.removeCallbacks(countDownRecording);
                        txvScreenRecordCntDown.setVisibility(View.GONE);
                    } else if (countDown > 0) {
                        txvScreenRecordCntDown.setText(countDown + "");
                        mHandler.postDelayed(countDownRecording, 700); //0.7second
                    }
                    countDown--;
                }
            };

            mHandler.postDelayed(countDownRecording, 200);

            mHandler.postDelayed(mVideoAnimate, 200);
        } else {
            isMultiFrameRecording = false;
            mHandler.postDelayed(mVideoAnimate, 200);
        }
    }


    /**
     * This builds the screen recorder on first use and wires its results into the patient record
     * and the multi-frame data.
     */
    private void initRecordUtils(final View v) {
        new PatientInfo(getApplicationContext());
        // The patient model is read once, when the recorder is first built, and the capture
        // callback below keeps using that same model for every multi-frame image while the
        // recorder exists.
        final PatientModel assumeModel = PatientInfo.getPatientInfo(CurrentPatientInfo.getPatientId());
        // The recorder and its callbacks are created only once, so later calls with another view
        // reuse the first view and patient model captured here.
        if (recordUtils == null) {
            recordUtils = new ScreenRecordUtils(this, new ScreenRecordUtils.RequestScreenRecordUtilCallback() {
                @Override
                public void requestPermissions(String[] permissions, int requestCode, Intent mediaProjectionIntent, ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback) {
                    MainActivity2.this.mediaProjectionIntent = mediaProjectionIntent;
                    MainActivity2.this.mediaProjectionCallback = mediaProjectionCallback;
                }

                @Override
                public void requestMediaProjection(Intent mediaProjectionIntent, ScreenRecordUtils.RequestMediaProjectionCallback mediaProjectionCallback) {
                    MainActivity2.this.mediaProjectionIntent = mediaProjectionIntent;
                    MainActivity2.this.mediaProjectionCallback = mediaProjectionCallback;
                    MainActivity2.this.requestMediaProjection(mediaProjectionIntent,mediaProjectionCallback);
                }

                @Override
                public boolean shouldShowRequestPermissionRationale(String permission) {
                    // A rationale is never shown.
                    return false;
                }

                @Override
                public void screenCaptureStatusChanged(final boolean isRecording, final String path,final boolean isInterrupted) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("LesonoDEBUG", "DCM Record screenCaptureStatusChanged");
                            Log.d("2025xxxx", "End0 = "+cMultiFrameData.getItem(0));
                            Log.d("2025xxxx", "End1 = "+cMultiFrameData.getItem(1));
                            Log.d("2025xxxx", "End2 = "+cMultiFrameData.getItem(2));
                            Log.d("2025xxxx", "End3 = "+cMultiFrameData.getItem(3));
                            Log.d("2025xxxx", "End4 = "+cMultiFrameData.getItem(4));
                            Log.d("2025xxxx", "End5 = "+cMultiFrameData.getItem(5));
                            Log.d("2025xxxx", "End6 = "+cMultiFrameData.getItem(6));
                            Log.d("2025xxxx", "End7 = "+cMultiFrameData.getItem(7));
                            Log.d("2025xxxx", "End8 = "+cMultiFrameData.getItem(8));
                            Log.d("2025xxxx", "End9 = "+cMultiFrameData.getItem(9));

                            // All ten slots go to the database together, and the data is cleared
                            // before the next capture starts so that it begins empty.
                            saveMultiFrameImagesPathToDB(cMultiFrameData.getItem(0), cMultiFrameData.getItem(1), cMultiFrameData.getItem(2), cMultiFrameData.getItem(3), cMultiFrameData.getItem(4), cMultiFrameData.getItem(5), cMultiFrameData.getItem(6), cMultiFrameData.getItem(7),cMultiFrameData.getItem(8), cMultiFrameData.getItem(9));
                            cMultiFrameData.Clear();
                            // A capture that ends normally while multi-frame recording is still on
                            // clicks the record button again to start the next one.
                            if(!isInterrupted && isMultiFrameRecording){ // Auto prepare to capture next Multi-Frame
                                imgScreenRecord.performClick();
                            }
                            showToast(getString(R.string.image_saved));
                        }
                    });
                }

                @Override
                public void screenRecordStatusChanged(boolean isRecording, String path) {
                    setProgressDlgVisibility(false);
                    File result = null;
                    // A finished recording with a file adds one value to every per-image field of
                    // the current patient. The fields it has no data for get "N", "0_0" spacing or
                    // an empty report. The model is then written back once at the end.
                    if (!isRecording && path != null) {
                        result = new File(path);
                        new PatientInfo(v.getContext());
                        long assumeID = CurrentPatientInfo.getPatientId();
                        PatientModel assumeModel = PatientInfo.getPatientInfo(assumeID);
                        PrefrenceData.getInstance().saveImage(path);
                        String newImage = PrefrenceData.getInstance().getNewImage();
                        assumeModel.addImage(newImage);

                        long imageTimeDate = System.currentTimeMillis();
                        Utils.saveImageTimeDate(imageTimeDate);
                        String newTime = PrefrenceData.getInstance().getNewTime();
                        String newDate = PrefrenceData.getInstance().getNewDate();
                        assumeModel.addImageTime(newTime);
                        assumeModel.addImageDate(newDate);

                        Utils.saveReportData("N","N","N","N","N","N","N");
                        String newMeasureData = PrefrenceData.getInstance().getNewMeasureData();
                        String newEllipseData = PrefrenceData.getInstance().getNewEllipseData();
                        String newPolygonData = PrefrenceData.getInstance().getNewPolygonData();
                        String newBladderLeftData = PrefrenceData.getInstance().getNewBladderLeftData();
                        String newBladderRightData = PrefrenceData.getInstance().getNewBladderRightData();
                        String newBladderVolumeData = PrefrenceData.getInstance().getNewBladderVolumeData();
                        String newMVerticalMeasureData = PrefrenceData.getInstance().getNewMVerticalMeasureData();
                        assumeModel.addMeasureData(newMeasureData);
                        assumeModel.addEllipseData(newEllipseData);
                        assumeModel.addPolygonData(newPolygonData);
                        assumeModel.addBladderLeftData(newBladderLeftData);
                        assumeModel.addBladderRightData(newBladderRightData);
                        assumeModel.addBladderVolumeData(newBladderVolumeData);
                        assumeModel.addMVerticalMeasureData(newMVerticalMeasureData);

                        Utils.savePixelSpacing("0_0");
                        String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();
                        assumeModel.addPixelSpacing(newPixelSpacing);

                        Utils.saveRowAndColumn("N","N");
                        String newRowsNum = PrefrenceData.getInstance().getNewRowsNum();
                        String newColumnsNum = PrefrenceData.getInstance().getNewColumnsNum();
                        assumeModel.addRowsNum(newRowsNum);
                        assumeModel.addColumnsNum(newColumnsNum);

                        Utils.saveSSID("N");
                        Utils.saveFrameTime("N");
                        String newSSID = PrefrenceData.getInstance().getNewSSID();
                        String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
                        assumeModel.addSSID(newSSID);
                        assumeModel.addFrameTime(newFrameTime);

                        Utils.saveSeries("N");
                        String newSeries = PrefrenceData.getInstance().getNewSeries();
                        assumeModel.addSeries(newSeries);

                        PrefrenceData.getInstance().savePWInfo("N");
                        String newPWInfo = PrefrenceData.getInstance().getNewPWInfo();
                        assumeModel.addPWInfo(newPWInfo);

                        PrefrenceData.getInstance().saveReviewReEditImage("N");
                        String newReviewReEditImage = PrefrenceData.getInstance().getNewReviewReEditImage();
                        assumeModel.addReviewReEditImage(newReviewReEditImage);

                        PrefrenceData.getInstance().saveReviewReEditInfo("N");
                        String newReviewReEditInfo = PrefrenceData.getInstance().getNewReviewReEditInfo();
                        assumeModel.addReviewReEditInfo(newReviewReEditInfo);

                        PatientInfo.updatePatientInfo(assumeID, assumeModel);
                    } else if (!isRecording && path == null) {
                        if (mHandler != null)mHandler.removeCallbacks(runnableFreezeRecorder);
                        MainActivity2.this.isRecording = false;
                        if (fullscreenOn) imgFull.performClick();
                    } else if (isRecording && path != null) {
                        // The delay comes from the stored setting index (0 when unset) into the
                        // probe's list of durations, in seconds.
                        recordStart = SystemClock.uptimeMillis();
                        Probe.screenRecordStatus = prefs.getInt("LEL_SYS_SETTING_SCREEN_RECORD", 0);
                        mHandler.postDelayed(runnableFreezeRecorder, Probe.sysSettingScreenRecordList[Probe.screenRecordStatus] * 1000);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The icons follow the activity's own recording flag, not the callback
                            // argument. The icon and the tag always name the same drawable.
                            imgScreenRecord.setImageResource(MainActivity2.this.isRecording ? R.drawable.record_stop : R.drawable.record_normal);
                            imgScreenRecordPortrait.setImageResource(MainActivity2.this.isRecording ? R.drawable.icon_stop_making_video_icon_btn : R.drawable.icon_make_video_btn);
                            imgScreenRecordPortrait.setTag(!MainActivity2.this.isRecording ? R.drawable.icon_make_video_btn : R.drawable.icon_stop_making_video_icon_btn);
                        }
                    });

                }

                @Override
                public void recordStop() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.record_stop));
                        }
                    });
                }

                @Override
                public void boundaryMarkerStop() {
                    MainActivity2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both views stop their boundary markers, whether or not the dual view
                            // is shown.
                            mImageView.stopBoundaryMarker();
                            usBladderImage1.stopBoundaryMarker();
                        }
                    });
                }

                @Override
                public void screenCaptureBitmap(Bitmap bitmap, Point videoMargin) {
                    // The capture callback scales and saves one multi-frame image. It then fills
                    // the frame data with the matching date, time, spacing, device, timing, series
                    // and PW values.
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    final int config = getResources().getConfiguration().orientation;
                    int sw = 0, rw = 0;
                    int sh = 0, rh = 0;

                    if (config == Configuration.ORIENTATION_LANDSCAPE) {
                        rw = relativeInfo.getWidth();
                        // In landscape the vertical margin counts on both edges and the horizontal
                        // one on a single edge. Portrait swaps the two.
                        sh = videoMargin.y * 2;
                        sw = videoMargin.x;
                    } else {
                        rh = lytMenuPortrait.getHeight();
                        sh = videoMargin.y;
                        sw = videoMargin.x * 2;
                    }

                    // The size setting is stored as text. A non-numeric value makes
                    // Integer.valueOf throw.
                    int multiFrameSize = Integer.valueOf(PrefrenceData.getInstance().getMultiFrameSettingFeature("multiframe_record_size"));

                    int scaledWidth = 0, scaledHeight = 0;
                    float ratio = 0f;
                    Bitmap bitmaptoSave = null;
                    if (w > h) { // LandScape
                        // The longer side is scaled to the configured size and the aspect ratio is
                        // kept. With a size of 800, a 1920x1080 frame becomes 800x450.
                        ratio = (multiFrameSize / (float) w);
                        scaledWidth = (int) (w * ratio);
                        scaledHeight = (int) (h * ratio);
                        bitmaptoSave = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    }else { // Portrait
                        ratio = (multiFrameSize / (float) h);
                        scaledWidth = (int) (w * ratio);
                        scaledHeight = (int) (h * ratio);
                        bitmaptoSave = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    }

                    Utils.saveMultiFrameImageWithInfo(assumeModel, cMultiFrameData, bitmaptoSave,MainActivity2.this, 0, 0, w, h);
                    String newImage = PrefrenceData.getInstance().getNewImage();
                    // The scaled copy is recycled only after it has been saved and the new image
                    // name has been read. It must not be touched afterwards.
                    bitmaptoSave.recycle();

                    long imageTimeDate = System.currentTimeMillis();
                    // Each Utils/PrefrenceData save is read straight back with the matching getNew
                    // call, so the save must come before its read.
                    Utils.saveImageTimeDate(imageTimeDate);
                    String newTime = PrefrenceData.getInstance().getNewTime();
                    String newDate = PrefrenceData.getInstance().getNewDate();
                    // Slots filled by this callback: 1 date, 2 time, 3 pixel spacing, 6 SSID, 7
                    // frame time, 8 series, 9 PW info. Slots 0, 4 and 5 are not set here.
                    cMultiFrameData.addItem(1, newDate);
                    cMultiFrameData.addItem(2, newTime);

                    // The saved image above uses the full bitmap size. Only the pixel spacing uses
                    // the image area left after the margins and the panels are taken off.
                    // Landscape example: 1920x1080 with a 320 px info panel and videoMargin (0,
                    // 20) leaves 1600x1040. Dual view then halves this to 800x1040.
                    if (config == Configuration.ORIENTATION_LANDSCAPE) {
                        w = w - rw - sw;
                        h = h - sh;
                    } else {
                        w = w - sw;
                        h = h - rh - sh;
                    }

                    if(frmBladderImage1.getVisibility() == View.VISIBLE) w = (int) (w * 0.5f); // Dual view: the image takes half of the width
                    if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_M || DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW) h = (int) (h * 0.5f); // M and PW modes: the image takes half of the height

                    String strPixelSpacing = DeviceConnActivity.uniqueProbe.LelGetDicomPixelSpacing(DeviceConnActivity.uniqueProbe.getDepth(), DeviceConnActivity.uniqueProbe.getImageWidthPx(),DeviceConnActivity.uniqueProbe.getImageHeightPx(), w, h);
                    String[] strPixelSpacingPieces = strPixelSpacing.split("_");

                    // To maintain Scaling Ratio
                    String pixelSpacingTwoPix = ((Float.parseFloat(strPixelSpacingPieces[0]))/Utils.ratioForMultiFrameDICOMRecordImageSize) + "_" + ((Float.parseFloat(strPixelSpacingPieces[1]))/Utils.ratioForMultiFrameDICOMRecordImageSize);
                    Utils.savePixelSpacing(pixelSpacingTwoPix);

                    String newPixelSpacing = PrefrenceData.getInstance().getNewPixelSpacing();
                    cMultiFrameData.addItem(3, newPixelSpacing);

                    String deviceID="";
                    if (DeviceConnActivity.usbMode) deviceID = "12345678";
                    else {
                        // Quotes are stripped before splitting on "-". A retry SSID of "AB-CD-EF"
                        // gives "EF". With fewer than three pieces, the second piece of the
                        // connected SSID is used.
                        if (Probe.retrySSID.replaceAll("\"","").split("-").length < 3) deviceID = WifiControl.getConnectedSSID().replaceAll("\"","").split("-")[1];
                        else deviceID = Probe.retrySSID.replaceAll("\"","").split("-")[2]; // Replace double-quote and get device ID (String)
                    }
                    // The probe type is written in lower-case hex, so type 26 with ID "EF" is
                    // stored as "1a.EF".
                    Utils.saveSSID(String.format("%x",DeviceConnActivity.uniqueProbe.getRealProbeType()) + "." + deviceID);

                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    // This is the frame interval in milliseconds, not a rate. 20 fps gives
                    // "50.00". Locale.ENGLISH keeps the decimal point as "." whatever the device
                    // locale.
                    String fps = df.format(1/fSetFPS4MultiFrame*1000);
                    Utils.saveFrameTime(fps);
                    String newSSID = PrefrenceData.getInstance().getNewSSID();
                    String newFrameTime = PrefrenceData.getInstance().getNewFrameTime();
                    cMultiFrameData.addItem(6, newSSID);
                    cMultiFrameData.addItem(7, newFrameTime);

                    // Series codes: B=1, BM=2, M=3, PW=4, frozen image=5. Any other mode stays 0.
                    int neweries = 0;
                    switch (DeviceConnActivity.uniqueProbe.getMode()) {
                        case MODE_B:
                            neweries = 1;
                            break;
                        case MODE_BM:
                            neweries = 2;
                            break;
                        case MODE_M:
                            neweries = 3;
                            break;
                        case MODE_PW:
                            neweries = 4;
                            break;
                        case MODE_FREEZE_IMAGE:
                            neweries = 5;
                            break;
                    }

                    Utils.saveSeries(neweries + "");
                    String newSeries = PrefrenceData.getInstance().getNewSeries();
                    cMultiFrameData.addItem(8, newSeries);

                    Utils.savePWInfo(DeviceConnActivity.uniqueProbe.getMode(), newImage, getPWInfo());
                    String newPWInfo = PrefrenceData.getInstance().getNewPWInfo();
                    cMultiFrameData.addItem(9, newPWInfo);
                }
            });
        }
    }


    //================


    /**
     * The mirror up/down button shows only in plain B mode with a positive Probe.r, outside
     * bladder measuring and outside dual view. Any other state hides it with GONE, so it takes no
     * layout space.
     */
    private void setMirrorUpDownVisible() {
        if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_B && Probe.r > 0 && !Probe.mUIFeature.isBladderMeasure() && !dualStatus) {
            mBtnB_mirror_up_down.setVisibility(View.VISIBLE);
        } else {
            mBtnB_mirror_up_down.setVisibility(View.GONE);
        }
    }

    /**
     * Only the OB presets and cardiac get a summary table; any other preset leaves both tables
     * untouched. showTableLayout is passed on to the OB setup only, and cardiac always gets true.
     */
    private void resetMeasureTable(int showTableLayout) {
        if (Probe.mUIFeature.isOBMidLate() || Probe.mUIFeature.isOBEarly() || Probe.mUIFeature.isOBCanine() || Probe.mUIFeature.isOBFeline() || Probe.mUIFeature.isOBLivestock()) {
            // Each table is built once, on first use, and reused after that. Only the settings are
            // reapplied on later calls.
            if (lytOBSummaryTable == null) {
                initOBSummaryTable();
            }
            initOBSetting(showTableLayout);
        } else if (Probe.mUIFeature.isCardiac()) {
            if (lytCardiacSummaryTable == null) {
                initCardiacSummaryTable();
            }
            initCardiacSetting(true);
        }
    }

    /**
     * Sends the saved JPEG through a chooser, with the patient fields as extras. If the file at
     * shareFilePath does not exist, nothing is sent and no chooser opens. shareFilePath must not
     * be null, since new File(null) throws.
     */
    private void txvShareFile() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        File imageFile = new File(shareFilePath);
        Log.d("LesonoDEBUG", "shareLauncher imageFile.exists:" + imageFile.getAbsolutePath());
        Uri imageUri = null;
        if (imageFile.exists())
            imageUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", imageFile);
        if (imageUri != null) {
            // The receiving app gets a content URI, not a file path, and cannot read it without
            // this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra("patientID", shareMRN);
            intent.putExtra("patientName", shareName);
            intent.putExtra("patientGender", shareGender);
            intent.putExtra("patientBirthday", shareBirthday);
            // Set before the chooser is started, so it is already true while the other app is in
            // front.
            shareActivityDisplay = true;
            startActivity(Intent.createChooser(intent, "Share to..."));
        }
    }

    /**
     * Warns when the probe rejected the channel forced in system settings, and lists the channels
     * it accepts. A force status of 0 means no channel was forced, so there is nothing to check.
     * WiFi generations above 2 match neither branch, so no dialog appears for them.
     */
    private void checkSystemSetChannelResult() {
        float[] float24GArray = null;
        float[] float5GArray = null;
        float[] floatsAllArray = null;
        boolean bAlert = false;
        int[] checkArray = null;

        if (LelJNI.LelGetWiFiGeneration() < 2) {
            if (Probe.forceChannelStatus == 0) {
                return;
            }
            Log.d("LesonoDEBUG", "24G LelGetWiFiChannel" + DeviceConnActivity.uniqueProbe.LelGetWiFiChannel() + ",Probe.sysSettingChannelList[Probe.forceChannelStatus]:" + Probe.sysSettingChannelList[Probe.forceChannelStatus]);
            // The probe reports a rejected channel as a value of 1 or more. Below 1, bAlert stays
            // false and no dialog is shown.
            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_INVALID_WIFI_CHANNEL.getValue()) >= 1) {
                float24GArray = DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue());
                // The float channel numbers are cut to int for display, e.g. {1.0, 6.0, 11.0}
                // becomes [1, 6, 11].
                checkArray = new int[float24GArray.length];
                for (int i = 0; i < float24GArray.length; i++) {
                    checkArray[i] = (int) float24GArray[i];
                }
                bAlert = true;
                Log.d("LesonoDEBUG", "24G LelGetWiFiChannel float24GArray.length " + float24GArray.length);
            }
        } else if (LelJNI.LelGetWiFiGeneration() == 2) {
            if (Probe.force5GChannelStatus == 0) {
                return;
            }
            Log.d("LesonoDEBUG", "5G LelGetWiFiChannel" + DeviceConnActivity.uniqueProbe.LelGetWiFiChannel() + ",Probe.sysSetting5GChannelList[Probe.force5GChannelStatus]:" + Probe.sysSetting5GChannelList[Probe.force5GChannelStatus]);
            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_INVALID_WIFI_CHANNEL.getValue()) >= 1) {
                float24GArray = DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue());
                float5GArray = DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_5G_AVAILABLE_CHANNEL.getValue());
                // 2.4G channels come first, then 5G, in one list. For example, {1, 6, 11} and {36,
                // 40} give "[1, 6, 11, 36, 40]" in the message.
                floatsAllArray = new float[float24GArray.length + float5GArray.length];
                System.arraycopy(float24GArray, 0, floatsAllArray, 0, float24GArray.length);
                System.arraycopy(float5GArray, 0, floatsAllArray, float24GArray.length, float5GArray.length);
                checkArray = new int[floatsAllArray.length];
                for (int i = 0; i < floatsAllArray.length; i++) {
                    checkArray[i] = (int) floatsAllArray[i];
                }
                bAlert = true;
                Log.d("LesonoDEBUG", "5G LelGetWiFiChannel float24GArray.length " + float24GArray.length);
                Log.d("LesonoDEBUG", "5G LelGetWiFiChannel float5GArray.length " + float5GArray.length);
            }
        }
        if (bAlert) {
            // The dialog cannot be dismissed by back or an outside touch. Only OK closes it, and
            // OK has no listener, so nothing else happens when it is pressed.
            SysAlert = new AlertDialog.Builder(MainActivity2.this)
                    .setMessage(
                            getString(R.string.sys_setting_set_channel_failed) + Arrays.toString(checkArray))
                    .setCancelable(false).setPositiveButton(android.R.string.ok, null).create();
            SysAlert.show();
        }
    }

    @Override
    public void gestureHorizontalScroll(float newParamF, int newParamInt) {
        dlgHGestureAdjustParam.setVisibility(View.VISIBLE);
        newGestureParamIdx = newParamInt;
        if (AppConstant.gestureHParameterType == AppConstant.GestureHParameterType.ColorGain) {
            newGestureParamInt = DeviceConnActivity.uniqueProbe.getAllColorSensitivity()[newParamInt];
            DeviceConnActivity.uniqueProbe.setColorSensitivity(newGestureParamInt);
            // The overlay shows the index 1-based, so index 0 appears as "1".
            dlgHGestureAdjustParam.setText("" + (newParamInt + 1));
        } else {
            // The cast truncates toward zero, so 34.9 sets gain 34.
            newGestureParamInt = (int) newParamF;
            DeviceConnActivity.uniqueProbe.setGain(newGestureParamInt);
            // Every display below reads getGain() back after setGain, so it shows what the probe
            // holds, not the raw request. Once PW mode has been entered, gain is shown as the
            // plain number, without scaling or unit.
            if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode) {
                txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain());
                txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain());
                dlgHGestureAdjustParam.setText("" + DeviceConnActivity.uniqueProbe.getGain());

            } else if (Probe.sysGainRange0_100) {
                // With the 0-100 range enabled, the displayed value is twice the probe gain, e.g.
                // 35 shows as "70".
                txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
                txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
                dlgHGestureAdjustParam.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            } else {
                txvXGain.setText(DeviceConnActivity.uniqueProbe.getGain() + " dB");
                txvGainPortrait.setText(DeviceConnActivity.uniqueProbe.getGain() + " dB");
                dlgHGestureAdjustParam.setText(DeviceConnActivity.uniqueProbe.getGain()+" dB");
            }
        }
    }

    /**
     * Builds the list of tag objects that describes the current frame, its settings and its
     * overlays for dual view. Entries that take an index (AllDepth, AllColorPrf) add one object
     * per array element, with the element index as a string.
     */
    private ArrayList<JSONObject> getDualParametersJsonArrayList() {
        ArrayList<JSONObject> sendJsonArrayList = new ArrayList<>();
        {
            JSONObject jsonObjectProbeType = null;
            jsonObjectProbeType = JsonData.getTagValue("ProbeType", DeviceConnActivity.uniqueProbe.getProbeType() + "");
            sendJsonArrayList.add(jsonObjectProbeType);

            JSONObject jsonObjectDepth = null;
            jsonObjectDepth = JsonData.getTagValue("Depth", DeviceConnActivity.uniqueProbe.getDepth() + "");
            sendJsonArrayList.add(jsonObjectDepth);

            {
                for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllDepth().length; i++) {
                    JSONObject jsonObjectAllDepth = JsonData.getTagIndexValue("AllDepth", i + "", DeviceConnActivity.uniqueProbe.getAllDepth()[i] + "");
                    sendJsonArrayList.add(jsonObjectAllDepth);
                }
            }

            JSONObject jsonObjectImageWidthPx = null;
            jsonObjectImageWidthPx = JsonData.getTagValue("WidthPx", DeviceConnActivity.uniqueProbe.getImageWidthPx() + "");
            sendJsonArrayList.add(jsonObjectImageWidthPx);

            JSONObject jsonObjectImageHeightPx = null;
            jsonObjectImageHeightPx = JsonData.getTagValue("HeightPx", DeviceConnActivity.uniqueProbe.getImageHeightPx() + "");
            sendJsonArrayList.add(jsonObjectImageHeightPx);

            JSONObject jsonObjectColorPrf = null;
            jsonObjectColorPrf = JsonData.getTagValue("ColorPrf", DeviceConnActivity.uniqueProbe.getColorPrf(Probe.EnumMode.MODE_C.getValue()) + "");
            sendJsonArrayList.add(jsonObjectColorPrf);

            for (int i = 0; i < DeviceConnActivity.uniqueProbe.getAllColorPrf().length; i++) {
                JSONObject jsonObjectAllColorPrf = JsonData.getTagIndexValue("AllColorPrf", i + "", DeviceConnActivity.uniqueProbe.getAllColorPrf()[i] + "");
                sendJsonArrayList.add(jsonObjectAllColorPrf);
            }

            JSONObject jsonObjectOriginXPx = null;
            jsonObjectOriginXPx = JsonData.getTagValue("OriginXPx", DeviceConnActivity.uniqueProbe.getOriginXPx() + "");
            sendJsonArrayList.add(jsonObjectOriginXPx);

            JSONObject jsonObjectOriginYPx = null;
            jsonObjectOriginYPx = JsonData.getTagValue("OriginYPx", DeviceConnActivity.uniqueProbe.getOriginYPx() + "");
            sendJsonArrayList.add(jsonObjectOriginYPx);

            JSONObject jsonObjectRPx = null;
            jsonObjectRPx = JsonData.getTagValue("RPx", DeviceConnActivity.uniqueProbe.getRPx() + "");
            sendJsonArrayList.add(jsonObjectRPx);

            JSONObject jsonObjectTheta = null;
            jsonObjectTheta = JsonData.getTagValue("Theta", DeviceConnActivity.uniqueProbe.getTheta() + "");
            sendJsonArrayList.add(jsonObjectTheta);

            JSONObject jsonObjectMode = null;
            jsonObjectMode = JsonData.getTagValue("Mode", DeviceConnActivity.uniqueProbe.getMode().getValue() + "");
            sendJsonArrayList.add(jsonObjectMode);

            JSONObject jsonObjectSpeed = null;
            jsonObjectSpeed = JsonData.getTagValue("Speed", DeviceConnActivity.uniqueProbe.getColorMaxFlowSpeedWithAngle() + "");
            sendJsonArrayList.add(jsonObjectSpeed);

            JSONObject jsonObjectFocus = null;
            jsonObjectFocus = JsonData.getTagValue("Focus", DeviceConnActivity.uniqueProbe.getFocusBmode() + "");
            sendJsonArrayList.add(jsonObjectFocus);

            JSONObject jsonObjectRatioPx = null;
            jsonObjectRatioPx = JsonData.getTagValue("RatioPx", DeviceConnActivity.uniqueProbe.getRatioPx() + "");
            sendJsonArrayList.add(jsonObjectRatioPx);

            JSONObject jsonObjectDepthPercentageFocus = null;
            jsonObjectDepthPercentageFocus = JsonData.getTagValue("DepthPercentageFocus", DeviceConnActivity.uniqueProbe.getDepthPercentageFocus() + "");
            sendJsonArrayList.add(jsonObjectDepthPercentageFocus);

            JSONObject jsonObjectPWReverse = null;
            jsonObjectPWReverse = JsonData.getTagValue("PWReverse", DeviceConnActivity.uniqueProbe.getPWReverse() + "");
            sendJsonArrayList.add(jsonObjectPWReverse);

            JSONObject jsonObjectBaselinePWmode = null;
            jsonObjectBaselinePWmode = JsonData.getTagValue("BaselinePWmode", DeviceConnActivity.uniqueProbe.getBaselinePWmode() + "");
            sendJsonArrayList.add(jsonObjectBaselinePWmode);

            JSONObject jsonObjectMirror = null;
            jsonObjectMirror = JsonData.getTagValue("Mirror", DeviceConnActivity.uniqueProbe.getBMirror2() + "");
            sendJsonArrayList.add(jsonObjectMirror);

            // Only the color map of the current mode is exported.
            sendJsonArrayList.add(mImageView.getExportJsonColorMap(DeviceConnActivity.uniqueProbe.getMode().getValue()));

            // A BodyMark entry is always present. When the body mark is hidden, an "N" icon with
            // all geometry at zero takes its place.
            if (mBodymarkDiaplayView != null && mBodymarkDiaplayView.getVisibility() == View.VISIBLE) {
                JSONObject jsonObjectBodyMark = null;
                jsonObjectBodyMark = JsonData.getBodyMark("BodyMark", bodyMarkIcon, bodyMarkDegree, bodyMarkStart_x, bodyMarkStart_y, bodyMarkEnd_x, bodyMarkEnd_y, bodyMarkCir_x, bodyMarkCir_y, bodyMarkR);
                sendJsonArrayList.add(jsonObjectBodyMark);
            } else {
                JSONObject jsonObjectBodyMark = null;
                jsonObjectBodyMark = JsonData.getBodyMark("BodyMark", "N", 0, 0, 0, 0, 0, 0, 0, 0);
                sendJsonArrayList.add(jsonObjectBodyMark);
            }


            sendJsonArrayList.addAll(mImageView.getAllExportJsonAnnotate());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonMeasure());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonEllipse());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonArrow());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonMark());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonAngle());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonPolygon());
            sendJsonArrayList.addAll(mImageView.getAllExportJsonAdjPolygon());

            JSONObject jsonObjectProbeR = null;
            jsonObjectProbeR = JsonData.getTagValue("ProbeR", DeviceConnActivity.uniqueProbe.r + "");
            sendJsonArrayList.add(jsonObjectProbeR);

            //Part
            JSONObject jsonObjectPartidx = null;
            // Exported as "-1" when no default part has been chosen.
            jsonObjectPartidx = JsonData.getTagValue("DefpartIdx", mDefpart_idx + "");
            sendJsonArrayList.add(jsonObjectPartidx);

            //RealProbeType
            JSONObject jsonObjectRealProbeType = null;
            jsonObjectRealProbeType = JsonData.getTagValue("RealProbeType", DeviceConnActivity.uniqueProbe.getRealProbeType() + "");
            sendJsonArrayList.add(jsonObjectRealProbeType);

            //preset_partid
            JSONObject jsonObjectPresetPartId = null;
            jsonObjectPresetPartId = JsonData.getTagValue("PresetPartId", preset_partid + "");
            sendJsonArrayList.add(jsonObjectPresetPartId);

            //bbmode: true or false
            JSONObject jsonObjectIsBBMode = null;
            jsonObjectIsBBMode = JsonData.getTagValue("IsBBMode", isBBmode() + "");
            sendJsonArrayList.add(jsonObjectIsBBMode);

            JSONObject jsonObjectColorBarSpeed = null;
            jsonObjectColorBarSpeed = JsonData.getTagValue("ColorBarSpeed", mImageView.getColorBarSpeed() + "");
            sendJsonArrayList.add(jsonObjectColorBarSpeed);

            // Each device flag is read as on when its value is 1 or more. It is exported as the
            // string "true" or "false", not as a JSON boolean.
            if(DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_C.getValue(), CommonId.ParamId.SYS_COLOR_POLARITY.getValue())>=1) {
                sendJsonArrayList.add(JsonData.getTagValue("ColorPolarity", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("ColorPolarity", "false"));
            }

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ENHANCE.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("NeedleEnhance", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("NeedleEnhance", "false"));
            }

            sendJsonArrayList.add(JsonData.getTagValue("NeedleAngle", "" + DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_NEEDLE_ANGLE.getValue())));
            // The vertex array is written in Arrays.toString form, e.g. "[12.0, 40.5]".
            sendJsonArrayList.add(JsonData.getTagValue("NeedleAreaVertex",""+Arrays.toString(DeviceConnActivity.uniqueProbe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_NEEDLE_ENHANCE_VERTEX_LOCATION.getValue()))));

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("MultiFocus", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("MultiFocus", "false"));
            }

            sendJsonArrayList.add(JsonData.getTagValue("MultiFocusPoint", "" + DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_MULTI_FOCUS_POINT.getValue())));

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_UPSIDE_DOWN.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("MirrorUpDown", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("MirrorUpDown", "false"));
            }
            sendJsonArrayList.add(JsonData.getTagValue("Gain", "" + DeviceConnActivity.uniqueProbe.getGain()));
            sendJsonArrayList.add(JsonData.getTagValue("ColorAngle", "" + DeviceConnActivity.uniqueProbe.getColorAngle()));
            sendJsonArrayList.add(JsonData.getTagValue("ColorAngleTan", "" + DeviceConnActivity.uniqueProbe.getColorAngleTan()));

            if (DeviceConnActivity.uniqueProbe.LelGetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_ELASTOGRAPHY_ENABLE.getValue()) >= 1) {
                sendJsonArrayList.add(JsonData.getTagValue("Elastography", "true"));
            } else {
                sendJsonArrayList.add(JsonData.getTagValue("Elastography", "false"));
            }
            sendJsonArrayList.add(mImageView.getExportJsonElastographyCompressColorMap());

            JSONObject jsonObjectROI = null;
            jsonObjectROI = mImageView.getExportJsonROI();
            // The ROI entry is left out entirely when there is no ROI, so readers must not expect
            // it to be present.
            if(jsonObjectROI != null) {
                sendJsonArrayList.add(jsonObjectROI);
            }
        }
        // These entries copy the on-screen label text as it is shown. They therefore carry display
        // formatting, such as the " dB" suffix or the doubled gain, rather than raw probe values.
        JSONObject jsonObjectDualInfo;
        jsonObjectDualInfo = JsonData.getTagValue("TransducerInfo", txvXdc.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("GainInfo", txvXGain.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("DRInfo", txvXDR.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("DepthInfo", txvXDepth.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("PresetInfo", txvXPreset.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("RxInfo", txvXRx.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("TiInfo", txvXTI.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("MiInfo", txvXMI.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("VoltageInfo", txvXVoltage.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("GrayMapInfo", txvXGrayMap.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("CompoundInfo", txvXCompound.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);
        jsonObjectDualInfo = JsonData.getTagValue("BeamformInfo", txvXBeamform.getText().toString());
        sendJsonArrayList.add(jsonObjectDualInfo);

        return sendJsonArrayList;
    }

    /**
     * Acts only when mode is already MODE_PW, and returns at once otherwise. Setting
     * checkEnterPWmode makes later gain gestures show the plain gain value.
     */
    private void PW_enter() {
        if (mode != Probe.EnumMode.MODE_PW)
            return;
        mode = Probe.EnumMode.MODE_PW;
        checkEnterPWmode = true;
        firstEnterPWmode = false;
        // The progress dialog is shown before the switch is queued. runnableSwitchMode then runs
        // 100 ms later on mHandler's thread, the thread that created the activity.
        setProgressDlgVisibility(true);
        mHandler.postDelayed(runnableSwitchMode, 100);
    }

    /**
     * Queues a switch to m the way PW_enter does: the progress dialog shows and runnableSwitchMode
     * runs 100 ms later.
     */
    private void switchMode(Probe.EnumMode m) {
        mode = m;
        setProgressDlgVisibility(true);
        mHandler.postDelayed(runnableSwitchMode, 100);
    }


    /**
     * Only previews the depth in the overlay and label. The probe depth is applied in
     * gestureVStop. gestureParamIdx must be a valid index into getAllDepth().
     */
    @Override
    public void gestureVerticalScroll(float distanceY, int gestureParamIdx) {
        if (bladderStatus == 1) { //disable depth control
            showToast(getString(R.string.depth_not_available));
            return;
        }

        dlgVGestureAdjustParam.setVisibility(View.VISIBLE);
        this.newGestureParamIdx = gestureParamIdx;
        newGestureParamFloat = DeviceConnActivity.uniqueProbe.getAllDepth()[gestureParamIdx];
        Log.d("LesonoDEBUG", "滑动 " + distanceY + ", uniqueProbe.getAllDepth().length " + DeviceConnActivity.uniqueProbe.getAllDepth().length + ",newGestureParamIdx " + gestureParamIdx);
        dlgVGestureAdjustParam.setText(getDepthDisplayValue(newGestureParamFloat) + " " + getString(R.string.cm));
        txvXDepth.setText(getDepthDisplayValue(newGestureParamFloat) + " " + getString(R.string.cm));
    }


    @Override
    public void gestureStart() {
        if (mPanel_seekbar.getVisibility() == View.VISIBLE)
            mPanel_seekbar.setVisibility(View.GONE);
    }


    /**
     * Sends newGestureParamInt to colour sensitivity or to gain, depending on the configured
     * horizontal gesture type.
     */
    @Override
    public void gestureHStop() {

        dlgHGestureAdjustParam.setVisibility(View.GONE);

        if (AppConstant.gestureHParameterType == AppConstant.GestureHParameterType.ColorGain) {
            DeviceConnActivity.uniqueProbe.setColorSensitivity(newGestureParamInt);
        } else {
            DeviceConnActivity.uniqueProbe.setGain(newGestureParamInt);
            if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_PW && checkEnterPWmode)
            {
                txvXGain.setText( "" + DeviceConnActivity.uniqueProbe.getGain());
                txvGainPortrait.setText( "" + DeviceConnActivity.uniqueProbe.getGain());
            }else{
            	// With the 0-100 range, the shown gain is doubled: a gain of 30 shows "60".
            	// Otherwise it shows "30 dB". In PW mode after entering PW, the raw value is
            	// shown.
            	if (Probe.sysGainRange0_100)
            	{
            	txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            	txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() * 2);
            	}else{
            		txvXGain.setText("" + DeviceConnActivity.uniqueProbe.getGain() + " dB");
                	txvGainPortrait.setText("" + DeviceConnActivity.uniqueProbe.getGain() + " dB");
            	}
            }
        }

    }


    /**
     * Applies the depth index held since the last vertical scroll, then resets it to 0. A stop
     * with no scroll before it therefore applies the first depth.
     */
    @Override
    public void gestureVStop() {
        // Matches the bladder check in gestureVerticalScroll, so depth stays unchanged while that
        // check blocks it.
        if (bladderStatus == 1) return;

        dlgVGestureAdjustParam.setVisibility(View.GONE);
        mDepthseekbar.setProgress(newGestureParamIdx);
        mImageView.action_set_newDepth(DeviceConnActivity.uniqueProbe.getAllDepth()[newGestureParamIdx]);
        updateLeftHandSideButtonsUI();
        // A depth change alters the image width when view extension is 1 or more.
        if (enableViewExtension >= 1) notifyImageWidthChanged = true;

        newGestureParamFloat = 0;
        newGestureParamIdx = 0;
    }


    /**
     * Returns the index of the entry nearest to target, not the value. Ties keep the earlier index
     * because the comparison is strict: target 3 in {2, 4} gives 0, and 4.2 in {2, 4, 6} gives 1.
     * A null element fails on unboxing.
     */
    public static int findClosestValue(float target, Float[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Array cannot be null or empty");
        }

        int closestIndex = 0; // 初始化最接近值的索引
        float closestDistance = Math.abs(target - values[0]); // 计算第一个值与目标值的差距

        // 遍历数组来找到最接近的值
        for (int i = 1; i < values.length; i++) {
            float currentDistance = Math.abs(target - values[i]); // 计算当前值与目标值的差距
            if (currentDistance < closestDistance) {
                closestDistance = currentDistance;
                closestIndex = i;
            }
        }

        return  closestIndex;
    }


    private void depthSeekBarVisible()
    {
        if (prefs.getBoolean("SETTINGS_DEPTH_ADJUSTMENT", false))
            mDepthseekbar.setVisibility(View.VISIBLE);
        else mDepthseekbar.setVisibility(View.GONE);
    }

    private void checkNETAvailability(String msg)
    {
        NetworkUtils.ping(prefs.getString(AppConstant.SETTINGS_VOICE_NET_CHECK_HOST, "google.com"), new NetworkUtils.PingCallback() {
            @Override
            public void onPingResult(String host, final boolean isSuccess) {
                // Toasts must be posted on the UI thread, and the ping callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess)
                        {
                            showToast(msg);
                        }
                        else
                            showToast("Warning: Please download English US model in Google Voice Typing Keyboard");
                    }
                });
            }
        }, 5);
    }


    private String getResPresetName(String presetName)
    {
        String extString = Probe.mUIFeature.getPresetNameResID(presetName);
        String retPresetName = "";
        // "N" means no resource name: the preset name is shown as-is. Otherwise getIdentifier
        // returns 0 for a missing string, and getString(0) throws.
        if (extString.equals("N"))
            retPresetName = presetName;
        else
            retPresetName = getString(this.getResources().getIdentifier(extString, "string", this.getPackageName()));
        return retPresetName;
    }

    private int getPortraitPresetIconID(String presetName)
    {
        String extString = Probe.mUIFeature.getPresetNameResID(presetName);
        int retPresetIcon = 0;
        // "N" presets use the customization icon. A missing drawable yields 0.
        if (extString.equals("N"))
            retPresetIcon = this.getResources().getIdentifier("preset_customization_btn", "drawable", this.getPackageName());
        else
            retPresetIcon = this.getResources().getIdentifier(extString + "_btn" , "drawable", this.getPackageName());
        return retPresetIcon;
    }


    private int getPortraitPresetIconPressID(String presetName)
    {
        String extString = Probe.mUIFeature.getPresetNameResID(presetName);
        int retPresetIcon = 0;
        // Same lookup as the icon, with the "_btn_press" suffix.
        if (extString.equals("N"))
            retPresetIcon = this.getResources().getIdentifier("preset_customization_btn_press", "drawable", this.getPackageName());
        else
            retPresetIcon = this.getResources().getIdentifier(extString + "_btn_press" , "drawable", this.getPackageName());
        return retPresetIcon;
    }


    /**
     * Runs only when the enlarge state changes. The state is recorded even when the waveform
     * preference is off, so turning the preference on later does nothing until enable flips.
     */
    private void handlerPWWaveformEnlarge(boolean enable)
    {
        if (enable == lastEnlargeState) return;
        lastEnlargeState = enable;
        if (prefs.getBoolean("SETTINGS_PW_WAVEFORM", false))
        {
            if (enable)
            {
                // Crops the right half. For an 800x300 buffer that is x 400..799, 400 wide. The
                // size always comes from PwBitmapBuffer, so it must be non-null and no larger than
                // exportBitmap when that is the source.
                PwBitmapBuffer_half = Bitmap.createBitmap(
                        (PwBufferIndexNow>0)? PwBitmapBuffer : exportBitmap,
                        PwBitmapBuffer.getWidth() / 2, 0,
                        PwBitmapBuffer.getWidth() / 2, PwBitmapBuffer.getHeight()
                );

                SetPWImage( PwBitmapBuffer_half );
            }
            else
                SetPWImage( (PwBufferIndexNow>0)? PwBitmapBuffer : exportBitmap);
        }
    }

    /**
     * The popup is focusable, so it takes touches until dismissed. Its real size is known only
     * after layout, which is why non-More popups are placed again in the layout listener.
     */
    private void showPopupMainToolListPortrait(Point displayPt, int resPopListID,
                                               final AppConstant.PopupToolWindowPortrait type, final int popBottomLine)
    {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(resPopListID, null);
        popupWindowPortrait = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindowPortrait.setBackgroundDrawable(null);
        if (type != AppConstant.PopupToolWindowPortrait.More)
        {
            // Closes an open TGC panel through its own toggle, so that toggle's state stays in
            // step.
            if (tgcControlPortrait.getVisibility()==View.VISIBLE) btnTGCPortrait.performClick();
            popupWindowPortrait.showAtLocation(layout, Gravity.NO_GRAVITY, displayPt.x, displayPt.y);
            ltyCapturedAreaToolsPortrait.setVisibility(View.GONE);
            mDepthseekbar.setVisibility(View.GONE);

            layout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 在这里获取View的宽度和高度
                            int height = layout.getHeight();
                            int newPopupHeight = -1;

                            // the parameter list is limited to half of the captured area
                            if (type == AppConstant.PopupToolWindowPortrait.Parameter && height > capturedArea.getHeight()* 0.5f)
                            {
                                newPopupHeight = (int)(capturedArea.getHeight()* 0.5f);
                                height = newPopupHeight;
                            }

                            // 如果需要，可以在这里更新 PopupWindow 的尺寸
                            int width =  layout.getWidth();
                            // Centres the popup on displayPt.x shifted by half of popBottomLine,
                            // clamped at the left edge. For x 500, width 300 and popBottomLine
                            // 100, this gives 400. The bottom edge sits at displayPt.y.
                            int x = (int) (displayPt.x - width * 0.5f + popBottomLine * 0.5f);
                            if (x < 0) x = 0;
                            int y = (int) (displayPt.y - height * 1.0f);
                            // A width of -1 keeps the current width. A height of -1 keeps the
                            // current height unless it was capped.
                            popupWindowPortrait.update(x, y, -1, newPopupHeight);

                            // 移除监听器，避免重复调用
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );
        }else popupWindowPortrait.showAtLocation(layout, Gravity.NO_GRAVITY, displayPt.x + popBottomLine, displayPt.y);

        popupWindowPortrait.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (fullscreenOn) Utils.setFullScreen(MainActivity2.this, true);
                imgMorePortrait.setImageResource(R.drawable.icon_more_btn);

                imgParasTuningPortrait.setImageResource(R.drawable.icon_parameter_tuning_btn);
                imgAnnotatePortrait.setImageResource(R.drawable.icon_annotate_btn);
                // The tools and depth bar come back only in portrait and never in M or PW mode.
                // The depth bar also needs the probe to be live.
                if (mode != Probe.EnumMode.MODE_M && mode != Probe.EnumMode.MODE_PW)
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        ltyCapturedAreaToolsPortrait.setVisibility(View.VISIBLE);
                        if (DeviceConnActivity.uniqueProbe.isLive())
                            depthSeekBarVisible();
                    }
                if (mode == Probe.EnumMode.MODE_B)
                {
                    imgModePortrait.setImageResource(R.drawable.icon_b_mode_btn);
                }else if (mode == Probe.EnumMode.MODE_C)
                {
                    imgModePortrait.setImageResource((enableTD)? R.drawable.icon_tvi_mode_btn: R.drawable.icon_cf_mode_btn);
                }
                else if (mode == Probe.EnumMode.MODE_M)
                    imgModePortrait.setImageResource(R.drawable.icon_m_mode_btn);
                else if (mode == Probe.EnumMode.MODE_PD)
                    imgModePortrait.setImageResource((enableTD)? R.drawable.icon_tei_mode_btn: R.drawable.icon_pd_mode_btn);
                else if (mode == Probe.EnumMode.MODE_PW)
                    imgModePortrait.setImageResource((enableTD)? R.drawable.icon_tvd_mode_btn: R.drawable.icon_pw_mode_btn);

                // Cleared so other code can tell that no portrait popup is open.
                popupWindowPortrait = null;
                // The annotate flag resets only if the orientation still matches the one it was
                // opened in.
                if (annotateOrientation == getResources().getConfiguration().orientation) annotatePopupWindowExpanded = false;
            }
        });
        // Content is filled in after the popup is shown. The global layout listener above
        // repositions it once this content is laid out.
        loadPopupWindowPortraitLayout(layout, type);
    }


    /**
     * Main ultrasound screen. One set of click listeners drives both the landscape controls and their
     * portrait popup copies, so the same action runs whichever orientation is used.
     */


    /**
     * Binds the controls of the given portrait popup page to their listeners and
     * mirrors the state of the matching landscape controls.
     */
    private void loadPopupWindowPortraitLayout(View contentView, AppConstant.PopupToolWindowPortrait popupToolWindowPortrait) {
        // Switching on a null page value throws NullPointerException. Each findViewById result is
        // used at once, so contentView must be inflated from the layout for the given page, or a
        // missing id throws. No case exists for other values, so an unhandled page binds nothing.
        switch (popupToolWindowPortrait) {
            case Annotate:
                // Upper annotate always goes to the main image, whatever the current mode.
                tvUpPortrait = contentView.findViewById(R.id.tvUpPortrait);
                tvUpPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mImageView.addAnnotate();
                        // The popup may be null when this fires, so dismiss is guarded rather than
                        // assumed.
                        if (null != popupWindowPortrait) popupWindowPortrait.dismiss();
                    }
                });

                tvDownPortrait = contentView.findViewById(R.id.tvDownPortrait);
                tvDownPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lower-pane annotation targets the M or PW image, chosen by the current
                        // mode. In any other mode nothing is added, but the popup is still
                        // dismissed.
                        if (Probe.getMode() == Probe.EnumMode.MODE_M)
                            imgMMode.addAnnotate();
                        else if (Probe.getMode() == Probe.EnumMode.MODE_PW)
                            imgPWMode.addAnnotate();
                        if (null != popupWindowPortrait) popupWindowPortrait.dismiss();
                    }
                });
                break;
            case Mode:
                mBModePortrait = contentView.findViewById(R.id.bModePortrait);
                mBModePortrait.setOnClickListener(bModeClickListener);
                // The mode page copies visibility from the landscape mode buttons. C, PD and PW
                // also copy their label, because that text carries state; B copies only
                // visibility.
                mBModePortrait.setVisibility(mBMode.getVisibility());

                mCModePortrait = contentView.findViewById(R.id.cModePortrait);
                mCModePortrait.setOnClickListener(cModeClickListener);
                mCModePortrait.setVisibility(mCMode.getVisibility());
                // The C mode label is copied because the landscape button's text can vary; the
                // copy is a one-time snapshot.
                mCModePortrait.setText(mCMode.getText().toString());

                mMModePortrait = contentView.findViewById(R.id.mModePortrait);
                mMModePortrait.setOnClickListener(mModeClickListener);
                mMModePortrait.setVisibility(mMMode.getVisibility());

                mPDModePortrait = contentView.findViewById(R.id.pdModePortrait);
                mPDModePortrait.setOnClickListener(pdModeClickListener);
                mPDModePortrait.setVisibility(mPDMode.getVisibility());
                mPDModePortrait.setText(mPDMode.getText().toString());

                mPWModePortrait = contentView.findViewById(R.id.pwModePortrait);
                mPWModePortrait.setOnClickListener(pwModeClickListener);
                mPWModePortrait.setVisibility(mPWMode.getVisibility());
                mPWModePortrait.setText(mPWMode.getText().toString());

                // Runs only after all five portrait mode views have been assigned for this popup.
                setPortraitPopupModeTextStatus();
                break;
            case Parameter:
                // Toggle-style entries copy visibility, clickability, text and text color, because
                // their on/off state is shown through label and color. Value entries further down
                // copy visibility only.
                mBtnB_NeedleEnhance_Portrait = contentView.findViewById(R.id.bNeedleEnhancePortrait);
                mBtnB_NeedleEnhance_Portrait.setOnClickListener(bNeedleEnhanceClickListener);
                mBtnB_NeedleEnhance_Portrait.setVisibility(mBtnB_NeedleEnhance.getVisibility());
                // setOnClickListener also makes a view clickable, so clickable is copied after the
                // listener is attached. Swapping these two lines would leave a disabled landscape
                // toggle's portrait twin clickable again.
                mBtnB_NeedleEnhance_Portrait.setClickable(mBtnB_NeedleEnhance.isClickable());
                mBtnB_NeedleEnhance_Portrait.setText(mBtnB_NeedleEnhance.getText().toString());
                mBtnB_NeedleEnhance_Portrait.setTextColor(mBtnB_NeedleEnhance.getCurrentTextColor());

                mBtnB_NeedleAngle_Portrait = contentView.findViewById(R.id.bNeedleAnglePortrait);
                mBtnB_NeedleAngle_Portrait.setOnClickListener(bNeedleAngleClickListener);
                mBtnB_NeedleAngle_Portrait.setVisibility(mBtnB_NeedleAngle.getVisibility());

                mBtnB_NeedleGain_Portrait = contentView.findViewById(R.id.bNeedleGainPortrait);
                mBtnB_NeedleGain_Portrait.setOnClickListener(bNeedleGainClickListener);
                mBtnB_NeedleGain_Portrait.setVisibility(mBtnB_NeedleGain.getVisibility());

                mBtnB_MultiFocus_Portrait = contentView.findViewById(R.id.bMultiFocusPortrait);
                mBtnB_MultiFocus_Portrait.setOnClickListener(bMultiFocusClickListener);
                mBtnB_MultiFocus_Portrait.setVisibility(mBtnB_MultiFocus.getVisibility());
                mBtnB_MultiFocus_Portrait.setClickable(mBtnB_MultiFocus.isClickable());
                // Multi-focus is a toggle, so its portrait twin needs the same label and color to
                // show on or off correctly.
                mBtnB_MultiFocus_Portrait.setText(mBtnB_MultiFocus.getText().toString());
                mBtnB_MultiFocus_Portrait.setTextColor(mBtnB_MultiFocus.getCurrentTextColor());

                mBtnB_MultiFocusDepthRatio_Portrait = contentView.findViewById(R.id.bMultiFocusDepthRatioPortrait);
                mBtnB_MultiFocusDepthRatio_Portrait.setOnClickListener(bMultiFocusDepthRatioClickListener);
                mBtnB_MultiFocusDepthRatio_Portrait.setVisibility(mBtnB_MultiFocusDepthRatio.getVisibility());

                mBtnB_harmonicFocus_Portrait = contentView.findViewById(R.id.bTHIPortrait);
                mBtnB_harmonicFocus_Portrait.setOnClickListener(bTHIClickListener);
                mBtnB_harmonicFocus_Portrait.setVisibility(mBtnB_harmonicFocus.getVisibility());
                mBtnB_harmonicFocus_Portrait.setClickable(mBtnB_harmonicFocus.isClickable());
                mBtnB_harmonicFocus_Portrait.setText(mBtnB_harmonicFocus.getText().toString());
                mBtnB_harmonicFocus_Portrait.setTextColor(mBtnB_harmonicFocus.getCurrentTextColor());

                mBtnB_TD_Portrait = contentView.findViewById(R.id.bTDPortrait);
                mBtnB_TD_Portrait.setOnClickListener(bTDClickListener);
                mBtnB_TD_Portrait.setVisibility(mBtnB_TD.getVisibility());
                mBtnB_TD_Portrait.setClickable(mBtnB_TD.isClickable());
                mBtnB_TD_Portrait.setText(mBtnB_TD.getText().toString());
                mBtnB_TD_Portrait.setTextColor(mBtnB_TD.getCurrentTextColor());

                mBtnB_Elastography_Portrait = contentView.findViewById(R.id.bElastographyPortrait);
                mBtnB_Elastography_Portrait.setOnClickListener(bElastographyClickListener);
                mBtnB_Elastography_Portrait.setVisibility(mBtnB_Elastography.getVisibility());
                mBtnB_Elastography_Portrait.setClickable(mBtnB_Elastography.isClickable());
                mBtnB_Elastography_Portrait.setText(mBtnB_Elastography.getText().toString());
                mBtnB_Elastography_Portrait.setTextColor(mBtnB_Elastography.getCurrentTextColor());

                mBtnB_ElastographySensitivity_Portrait = contentView.findViewById(R.id.bElastographySensitivityPortrait);
                mBtnB_ElastographySensitivity_Portrait.setOnClickListener(bElastographySensitivityClickListener);
                mBtnB_ElastographySensitivity_Portrait.setVisibility(mBtnB_ElastographySensitivity.getVisibility());
                mBtnB_ElastographySensitivity_Portrait.setClickable(mBtnB_ElastographySensitivity.isClickable());
                mBtnB_ElastographySensitivity_Portrait.setText(mBtnB_ElastographySensitivity.getText().toString());
                mBtnB_ElastographySensitivity_Portrait.setTextColor(mBtnB_ElastographySensitivity.getCurrentTextColor());

                mBtnB_ElastographyOpacity_Portrait = contentView.findViewById(R.id.bElastographyOpacityPortrait);
                mBtnB_ElastographyOpacity_Portrait.setOnClickListener(bElastographyOpacityClickListener);
                mBtnB_ElastographyOpacity_Portrait.setVisibility(mBtnB_ElastographyOpacity.getVisibility());
                mBtnB_ElastographyOpacity_Portrait.setClickable(mBtnB_ElastographyOpacity.isClickable());
                mBtnB_ElastographyOpacity_Portrait.setText(mBtnB_ElastographyOpacity.getText().toString());
                mBtnB_ElastographyOpacity_Portrait.setTextColor(mBtnB_ElastographyOpacity.getCurrentTextColor());

                mBtnB_ElastographyInverse_Portrait = contentView.findViewById(R.id.bElastographyInversePortrait);
                mBtnB_ElastographyInverse_Portrait.setOnClickListener(bElastographyInverseClickListener);
                mBtnB_ElastographyInverse_Portrait.setVisibility(mBtnB_ElastographyInverse.getVisibility());
                mBtnB_ElastographyInverse_Portrait.setClickable(mBtnB_ElastographyInverse.isClickable());
                mBtnB_ElastographyInverse_Portrait.setText(mBtnB_ElastographyInverse.getText().toString());
                mBtnB_ElastographyInverse_Portrait.setTextColor(mBtnB_ElastographyInverse.getCurrentTextColor());

                mBtnB_SpCompounding_Portrait = contentView.findViewById(R.id.bSpCompoundingPortrait);
                mBtnB_SpCompounding_Portrait.setOnClickListener(bSpCompoundingClickListener);
                mBtnB_SpCompounding_Portrait.setVisibility(mBtnB_SpCompounding.getVisibility());
                mBtnB_SpCompounding_Portrait.setClickable(mBtnB_SpCompounding.isClickable());
                mBtnB_SpCompounding_Portrait.setText(mBtnB_SpCompounding.getText().toString());
                mBtnB_SpCompounding_Portrait.setTextColor(mBtnB_SpCompounding.getCurrentTextColor());

                mBtnB_ViewExtension_Portrait = contentView.findViewById(R.id.bViewExtensionPortrait);
                mBtnB_ViewExtension_Portrait.setOnClickListener(bViewExtensionClickListener);
                mBtnB_ViewExtension_Portrait.setVisibility(mBtnB_ViewExtension.getVisibility());
                mBtnB_ViewExtension_Portrait.setClickable(mBtnB_ViewExtension.isClickable());
                mBtnB_ViewExtension_Portrait.setText(mBtnB_ViewExtension.getText().toString());
                mBtnB_ViewExtension_Portrait.setTextColor(mBtnB_ViewExtension.getCurrentTextColor());

                mBtnB_freq_Portrait = contentView.findViewById(R.id.bFreqPortrait);
                mBtnB_freq_Portrait.setOnClickListener(bFreqClickListener);
                mBtnB_freq_Portrait.setVisibility(mBtnB_freq.getVisibility());

                mBtnB_gain_Portrait = contentView.findViewById(R.id.bGainPortrait);
                mBtnB_gain_Portrait.setOnClickListener(bGainClickListener);
                mBtnB_gain_Portrait.setVisibility(mBtnB_gain.getVisibility());
                // Gain copies its label but not its color, unlike the toggle entries.
                mBtnB_gain_Portrait.setText(mBtnB_gain.getText().toString());

                mBtnM_prf_Portrait = contentView.findViewById(R.id.mPRFPortrait);
                mBtnM_prf_Portrait.setOnClickListener(mPRFClickListener);
                mBtnM_prf_Portrait.setVisibility(mBtnM_prf.getVisibility());

                mBtnB_enhancement_Portrait = contentView.findViewById(R.id.bEnhancementPortrait);
                mBtnB_enhancement_Portrait.setOnClickListener(bEnhancementClickListener);
                mBtnB_enhancement_Portrait.setVisibility(mBtnB_enhancement.getVisibility());

                mBtnB_frame_rate_Portrait = contentView.findViewById(R.id.bFPSPortrait);
                mBtnB_frame_rate_Portrait.setOnClickListener(bFPSClickListener);
                mBtnB_frame_rate_Portrait.setVisibility(mBtnB_frame_rate.getVisibility());

                mBtnB_dynamic_range_Portrait = contentView.findViewById(R.id.bDynamicRangePortrait);
                mBtnB_dynamic_range_Portrait.setOnClickListener(bDynamicRangeClickListener);
                mBtnB_dynamic_range_Portrait.setVisibility(mBtnB_dynamic_range.getVisibility());

                mBtnB_gray_map_Portrait = contentView.findViewById(R.id.bGrayMapPortrait);
                mBtnB_gray_map_Portrait.setOnClickListener(bGrayMapClickListener);
                // No landscape gray-map button is mirrored here; visibility comes straight from
                // the probe mode and shows only in B or M.
                mBtnB_gray_map_Portrait.setVisibility((Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_M) ? View.VISIBLE : View.GONE);

                mBtnB_freeze_timer_Portrait = contentView.findViewById(R.id.bFreezeTimerPortrait);
                mBtnB_freeze_timer_Portrait.setOnClickListener(bFreezeTimerClickListener);
                // The B freeze timer is shown only in B or M mode.
                mBtnB_freeze_timer_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B
                        || Probe.getMode() == Probe.EnumMode.MODE_M ? View.VISIBLE : View.GONE);

                mBtnB_mirror_Portrait = contentView.findViewById(R.id.bMirrorLRPortrait);
                mBtnB_mirror_Portrait.setOnClickListener(bMirrorLRClickListener);
                // Left-right mirror is offered only in B mode, independent of the landscape
                // controls.
                mBtnB_mirror_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B ? View.VISIBLE : View.GONE);

                mBtnB_mirror_up_down_Portrait = contentView.findViewById(R.id.bMirrorUDPortrait);
                mBtnB_mirror_up_down_Portrait.setOnClickListener(bMirrorUDClickListener);
                // Up-down mirror needs B mode and Probe.r above zero. At r == 0.0F it stays hidden
                // even in B mode.
                mBtnB_mirror_up_down_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B && Probe.r > 0.0F ? View.VISIBLE : View.GONE);

                mBtnB_VoltageLevel_Portrait = contentView.findViewById(R.id.bVoltagePortrait);
                mBtnB_VoltageLevel_Portrait.setOnClickListener(bVoltageClickListener);
                // The voltage entry shows only in B mode, on a micro-convex probe, with THI off.
                // The rule is evaluated once when the page loads, so toggling THI while the popup
                // is open does not update it.
                mBtnB_VoltageLevel_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B && Probe.mUIFeature.isMicroConvex() && !isTHIOn
                        ? View.VISIBLE : View.GONE);

                mBtnPW_angle_Portrait = contentView.findViewById(R.id.pwAnglePortrait);
                mBtnPW_angle_Portrait.setOnClickListener(pwAngleClickListener);
                mBtnPW_angle_Portrait.setVisibility(mBtnPW_angle.getVisibility());

                mBtnPW_baseline_Portrait = contentView.findViewById(R.id.pwBaselinePortrait);
                mBtnPW_baseline_Portrait.setOnClickListener(pwBaselineClickListener);
                mBtnPW_baseline_Portrait.setVisibility(mBtnPW_baseline.getVisibility());

                mBtnPW_sweep_speed_Portrait = contentView.findViewById(R.id.pwSweepSpeedPortrait);
                mBtnPW_sweep_speed_Portrait.setOnClickListener(pwSweepSpeedClickListener);
                mBtnPW_sweep_speed_Portrait.setVisibility(mBtnPW_sweep_speed.getVisibility());

                mBtnPW_reverse_Portrait = contentView.findViewById(R.id.pwReversePortrait);
                mBtnPW_reverse_Portrait.setOnClickListener(pwReverseClickListener);
                mBtnPW_reverse_Portrait.setVisibility(mBtnPW_reverse.getVisibility());

                mBtnC_colorPrf_Portrait = contentView.findViewById(R.id.cPRFPortrait);
                mBtnC_colorPrf_Portrait.setOnClickListener(cPRFClickListener);
                mBtnC_colorPrf_Portrait.setVisibility(mBtnC_colorPrf.getVisibility());

                mBtnC_colorSensitivity_Portrait = contentView.findViewById(R.id.cGainPortrait);
                mBtnC_colorSensitivity_Portrait.setOnClickListener(cGainClickListener);
                mBtnC_colorSensitivity_Portrait.setVisibility(mBtnC_colorSensitivity.getVisibility());

                mBtnC_colorAngle_Portrait = contentView.findViewById(R.id.cSteeringAnglePortrait);
                mBtnC_colorAngle_Portrait.setOnClickListener(cSteeringAngleClickListener);
                mBtnC_colorAngle_Portrait.setVisibility(mBtnC_colorAngle.getVisibility());

                mBtnC_colorInvert_Portrait = contentView.findViewById(R.id.cInvertPortrait);
                mBtnC_colorInvert_Portrait.setOnClickListener(cInvertClickListener);
                mBtnC_colorInvert_Portrait.setVisibility(mBtnC_colorInvert.getVisibility());
                // Invert is the one color entry mirrored with text and color, since its label and
                // color show its state.
                mBtnC_colorInvert_Portrait.setText(mBtnC_colorInvert.getText().toString());
                mBtnC_colorInvert_Portrait.setTextColor(mBtnC_colorInvert.getCurrentTextColor());

                mBtnC_WallFilter_Portrait = contentView.findViewById(R.id.cWallFilterPortrait);
                mBtnC_WallFilter_Portrait.setOnClickListener(cWallFilterClickListener);
                mBtnC_WallFilter_Portrait.setVisibility(mBtnC_WallFilter.getVisibility());

                mBtnC_persistence_Portrait = contentView.findViewById(R.id.cPersistencePortrait);
                mBtnC_persistence_Portrait.setOnClickListener(cPersistenceClickListener);
                // Color persistence is shown in B or M mode, the same rule as the B freeze timer.
                mBtnC_persistence_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_M ? View.VISIBLE : View.GONE);

                mBtnC_freeze_timer_Portrait = contentView.findViewById(R.id.cFreezeTimerPortrait);
                mBtnC_freeze_timer_Portrait.setOnClickListener(cFreezeTimerClickListener);
                // This is the exact complement of the B freeze-timer rule, so in any mode only one
                // of the two freeze-timer entries is visible.
                mBtnC_freeze_timer_Portrait.setVisibility(Probe.getMode() == Probe.EnumMode.MODE_B || Probe.getMode() == Probe.EnumMode.MODE_M ? View.GONE : View.VISIBLE);

                mBtnC_noise_Portrait = contentView.findViewById(R.id.cThresholdPortrait);
                mBtnC_noise_Portrait.setOnClickListener(cThresholdClickListener);
                mBtnC_noise_Portrait.setVisibility(mBtnC_noise.getVisibility());

                mBtnPW_gate_Portrait = contentView.findViewById(R.id.pwGatePortrait);
                mBtnPW_gate_Portrait.setOnClickListener(pwGateClickListener);
                mBtnPW_gate_Portrait.setVisibility(mBtnPW_gate.getVisibility());

                mBtnPW_prf_Portrait = contentView.findViewById(R.id.pwPRFPortrait);
                mBtnPW_prf_Portrait.setOnClickListener(pwPRFClickListener);
                mBtnPW_prf_Portrait.setVisibility(mBtnPW_prf.getVisibility());

                mBtnPW_gain_Portrait = contentView.findViewById(R.id.pwGainPortrait);
                mBtnPW_gain_Portrait.setOnClickListener(pwGainClickListener);
                mBtnPW_gain_Portrait.setVisibility(mBtnPW_gain.getVisibility());

                mBtnPW_freq_Portrait = contentView.findViewById(R.id.pwFreqPortrait);
                mBtnPW_freq_Portrait.setOnClickListener(pwFreqClickListener);
                mBtnPW_freq_Portrait.setVisibility(mBtnPW_freq.getVisibility());

                mBtnPW_WallFilter_Portrait = contentView.findViewById(R.id.pwWallFilterPortrait);
                mBtnPW_WallFilter_Portrait.setOnClickListener(pwWallFilterClickListener);
                mBtnPW_WallFilter_Portrait.setVisibility(mBtnPW_WallFilter.getVisibility());

                mBtnPW_autoMeasure_Portrait = contentView.findViewById(R.id.pwAutoMeasurePortrait);
                mBtnPW_autoMeasure_Portrait.setOnClickListener(pwAutoMeasureClickListener);
                mBtnPW_autoMeasure_Portrait.setVisibility(mBtnPW_autoMeasure.getVisibility());
                // Auto-measure and auto-envelope are toggles, so label and color are copied along
                // with visibility.
                mBtnPW_autoMeasure_Portrait.setText(mBtnPW_autoMeasure.getText().toString());
                mBtnPW_autoMeasure_Portrait.setTextColor(mBtnPW_autoMeasure.getCurrentTextColor());

                mBtnPW_autoEnvelope_Portrait = contentView.findViewById(R.id.pwAutoEnvelopePortrait);
                mBtnPW_autoEnvelope_Portrait.setOnClickListener(pwAutoEnvelopeClickListener);
                mBtnPW_autoEnvelope_Portrait.setVisibility(mBtnPW_autoEnvelope.getVisibility());
                mBtnPW_autoEnvelope_Portrait.setText(mBtnPW_autoEnvelope.getText().toString());
                mBtnPW_autoEnvelope_Portrait.setTextColor(mBtnPW_autoEnvelope.getCurrentTextColor());

                mBtnC_PersistCoef_Portrait = contentView.findViewById(R.id.cPersistCoefPortrait);
                mBtnC_PersistCoef_Portrait.setOnClickListener(cPersistCoefClickListener);
                // Persist-coef and kernel-size visibility come from the landscape buttons prefixed
                // eng, not from the probe mode.
                mBtnC_PersistCoef_Portrait.setVisibility(engBtnC_PersistCoef.getVisibility());

                mBtnC_Kernel2Size_Portrait = contentView.findViewById(R.id.cKernel2SizePortrait);
                mBtnC_Kernel2Size_Portrait.setOnClickListener(cKernel2SizeClickListener);
                mBtnC_Kernel2Size_Portrait.setVisibility(engBtnC_Kernel2Size.getVisibility());

                break;
            case More:
                imgDualBPortrait = contentView.findViewById(R.id.imgDualBPortrait);
                imgDualBPortrait.setOnClickListener(imgDualBClickListener);
                // Only dual-B mirrors landscape visibility. Center line and full screen keep
                // whatever visibility the layout gives them.
                imgDualBPortrait.setVisibility(imgBtnDual_B.getVisibility());

                imgCenterLinePortrait = contentView.findViewById(R.id.imgCenterLinePortrait);
                imgCenterLinePortrait.setOnClickListener(imgCenterLineClickListener);

                imgFullPortrait = contentView.findViewById(R.id.imgFullPortrait);
                imgFullPortrait.setOnClickListener(imgFullClickListener);
                break;

        }
    }

    /**
     * onConfigurationChanged runs only for changes the activity handles itself. For those, the
     * activity is not recreated, so the views must be re-laid out here by hand.
     */


    /**
     * Exactly one mode button gets the focus background. In M, PD and PW modes some other buttons
     * get the "off" text color. B mode never gets the "off" color, and in B mode every button uses
     * the "on" color. For any other mode, the buttons keep their previous look.
     */
    private void setPortraitPopupModeTextStatus() {
        // 按鈕 focus、on、off : R.drawable.popup_mode_focus_bg 和 R.drawable.popup_mode_release_bg
        // 按鈕 Flow
        // 1. Bmode 初始樣式: focus
        // 2. 點選 mode 後 : 點選者 focus，未點選者 release
        // 3. 因 PD 或 PW mode 結束而切到 B mode : B mode focus，M mode release
        if (mode == Probe.EnumMode.MODE_B) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
        }
        else if (mode == Probe.EnumMode.MODE_C) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
        }
        else if (mode == Probe.EnumMode.MODE_M) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
        }
        else if (mode == Probe.EnumMode.MODE_PD) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
        }
        else if (mode == Probe.EnumMode.MODE_PW) {
            mBModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mBModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mCModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mCModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
            mMModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mMModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPDModePortrait.setBackgroundResource(R.drawable.popup_mode_release_bg);
            mPDModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_off));
            mPWModePortrait.setBackgroundResource(R.drawable.popup_mode_focus_bg);
            mPWModePortrait.setTextColor(ContextCompat.getColor(this, R.color.btn_lelstate_on));
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    // 螢幕 orientation 轉換時，系統呼叫此callback function。
    // 利用prevConfig含有舊的 config 資訊，再利用 newConfig 用 diff() 找到有差異的內容項目。
    // 注意：orientation 的值 PORTRAIT = 1，LANDSCAPE = 2，並非0與1
        super.onConfigurationChanged(newConfig);

        // Only these views are looked up again here. lytInfo, btnTGC, mIQGainSeekBar,
        // tgcControlPortrait and mImageView are read below without a lookup, so they must already
        // be set before the first configuration change.
        this.relativeInfo = findViewById(R.id.relative_info);
        this.lytMenu = findViewById(R.id.lytMenu);
        this.lytMenuPortrait = findViewById(R.id.lytMenuPortrait);
        this.frmCapturedAreaTools = findViewById(R.id.frmCapturedAreaTools);
        this.frmCapturedAreaPortrait = findViewById(R.id.frmCapturedAreaPortrait);
        this.ltyCapturedAreaToolsPortrait = findViewById(R.id.ltyCapturedAreaToolsPortrait);

        // 橫向時顯示 relativeInfo，直向時 Gone
        this.relativeInfo.setVisibility((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)?View.VISIBLE:View.GONE);

        // fullscreenOn狀態下不改變menu的顯示狀態
        if(!(fullscreenOn))
            this.lytMenu.setVisibility((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)?View.VISIBLE:View.GONE);
        // Unlike lytMenu, the capture tools follow the orientation even when fullscreen is on.
        this.frmCapturedAreaTools.setVisibility((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)?View.VISIBLE:View.GONE);

        this.lytMenuPortrait.setVisibility((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)? View.VISIBLE:View.GONE);
        this.frmCapturedAreaPortrait.setVisibility((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)? View.VISIBLE:View.GONE);

        // 直向且非M、PW模式、TGC control未顯示時才顯示直向擷取區工具列
        this.ltyCapturedAreaToolsPortrait.setVisibility((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !(
                        this.mode == Probe.EnumMode.MODE_M ||
                        this.mode == Probe.EnumMode.MODE_PW ||
                        this.tgcControlPortrait.getVisibility()== View.VISIBLE)
        )? View.VISIBLE:View.GONE);

        //直向模式下3點選單的彈跳視窗在功能按鍵上
        if(popupWindowPortrait != null)popupWindowPortrait.dismiss();

        //popupwindowMeasure：測量數值選單會關閉。
        if(popupwindowMeasure!=null)
            popupwindowMeasure.dismiss();

        //更新imageview的方向樣式
        if(this.mImageView != null)
            this.mImageView.setOrientationUIStatus(getResources().getConfiguration().orientation);

        // IQ Gain Seekbar背景：直向用直向背景色，橫向用黑色
        this.mIQGainSeekBar.setColorBackground((newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)?
                        ContextCompat.getColor(this, R.color.tgc_multi_seekbars_bg_portrait):
                        Color.BLACK);

        // 橫向、tgc control 未顯示且掃描中時才顯示 TGC 按鈕
        this.btnTGC.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && tgcControl.getVisibility() != View.VISIBLE && mImageView.scanOn ?View.VISIBLE: View.GONE);

        // 橫向時TGC control在右側(END)，直向時在左側(START)
        this.mContainerRightTGC =findViewById(R.id.right_area_tgc);
        // These two lookups come after tgcControlPortrait and tgcControl have already been read
        // above. Those reads use the values left from earlier setup.
        this.tgcControl =findViewById(R.id.tgc_control);
        this.tgcControlPortrait =findViewById(R.id.tgc_control_portrait);
        // Each branch adds one parent-edge rule and removes the other. If both stayed, the TGC
        // container would be aligned to both edges at once.
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)this.mContainerRightTGC.getLayoutParams();
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE );
            rlParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            rlParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        }
        // The rules were changed on the existing params object. Setting it again makes the
        // container pick up the new alignment.
        this.mContainerRightTGC.setLayoutParams(rlParams);


        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //病患資訊顯示時隱藏TGC control
            if(this.lytInfo.getVisibility() == View.VISIBLE){
                // Landscape only toggles tgcControl. tgcControlPortrait keeps whatever visibility
                // it had.
                this.mContainerRightTGC.setVisibility(View.GONE);tgcControl.setVisibility(View.GONE);
            } else {
                this.mContainerRightTGC.setVisibility(View.VISIBLE);tgcControl.setVisibility(View.VISIBLE);
            }

            txvPatientId.setMaxWidth(dpToPx(360));
            txvEndExam.setMaxWidth(dpToPx(300));
            // The autosize setters exist only from API 26. Below that, landscape just uses the
            // fixed size set next.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                txvEndExam.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                txvPatientId.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
            // Autosize was switched off first on API 26 and up. While autosize is active, a fixed
            // size set here would not take effect. The value is in sp.
            txvEndExam.setTextSize(18);
            txvPatientId.setTextSize(18);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //病患資訊顯示時隱藏TGC control
            if(this.lytInfo.getVisibility() == View.VISIBLE){
                // Portrait only toggles tgcControlPortrait. tgcControl keeps whatever visibility
                // it had.
                this.mContainerRightTGC.setVisibility(View.GONE);tgcControlPortrait.setVisibility(View.GONE);
            } else {
                this.mContainerRightTGC.setVisibility(View.VISIBLE);tgcControlPortrait.setVisibility(View.VISIBLE);
            }

            // Tablets keep the landscape widths in portrait. Phones get narrower caps, 120 and 100
            // dp, so the header text wraps less.
            if (AppHelper.isPad(this)) {
                txvPatientId.setMaxWidth(dpToPx(360));
                txvEndExam.setMaxWidth(dpToPx(300));
            } else {
                txvPatientId.setMaxWidth(dpToPx(120));
                txvEndExam.setMaxWidth(dpToPx(100));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Preset sizes run from 18 down to 3 dp. Autosize uses the largest one that fits
                // the max width set above.
                int[] sizes = {18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3};
                txvEndExam.setAutoSizeTextTypeUniformWithPresetSizes(sizes,TypedValue.COMPLEX_UNIT_DIP);
                txvPatientId.setAutoSizeTextTypeUniformWithPresetSizes(sizes,TypedValue.COMPLEX_UNIT_DIP);
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        if (this.mPanel_VideoLoading != null) {
            if (this.mPanel_VideoLoading.getParent() != null) {
                // Assumes the loading panel's parent is a FrameLayout. Setting FrameLayout params
                // is meaningful only in that case.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mPanel_VideoLoading.setLayoutParams(params);
            }
        }

        if (lytVentricleDrawer != null) {
            // This cast requires the drawer's parent to be a FrameLayout.
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) lytVentricleDrawer.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lytVentricleTapPortrait.setVisibility(View.GONE);
                lytVentricleTap.setVisibility(View.VISIBLE);
                // Landscape docks the drawer at the end edge, portrait at the start edge, with the
                // matching tab shown.
                params.gravity = Gravity.END;
                lytVentricleDrawer.setLayoutParams(params);
            } else {
                lytVentricleTapPortrait.setVisibility(View.VISIBLE);
                lytVentricleTap.setVisibility(View.GONE);
                params.gravity = Gravity.START;
                lytVentricleDrawer.setLayoutParams(params);
            }
        }

        /*重設擷取區域大小*/
        resetCapturedAreaSize();

        /*重設M、PW尺規*/
        resetMorPWRuler();

        //PW模式下重設影像緩衝並重新設定掃描速度
        if(this.mode== Probe.EnumMode.MODE_PW && DeviceConnActivity.uniqueProbe.isLive()) {
            // This reads the current sweep speed and writes the same value straight back. Nothing
            // is changed, but the parameter is re-applied for the new orientation.
            final float sweep_speed =
                    DeviceConnActivity.uniqueProbe.GetParam(Probe.EnumMode.MODE_PW,CommonId.ParamId.PARAM_PW_SWEEP_SPEED);
            DeviceConnActivity.uniqueProbe.SetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED, sweep_speed);

            // post() runs after this callback returns, so the PW buffer is rebuilt after the new
            // layout has been queued. The sweep speed captured before the reset is then written
            // again on top of the new buffer.
            this.imgPWMode.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity2.this.setPWImageBuffer();
                    DeviceConnActivity.uniqueProbe.SetParam(Probe.EnumMode.MODE_PW, CommonId.ParamId.PARAM_PW_SWEEP_SPEED, sweep_speed);
                }
            });
        }

        //凍結狀態下清除標註與測量
        if(!(mImageView.scanOn)) {
            // While frozen, annotations and measurements are cleared and the ventricle edit dialog
            // is closed. They are not carried across the layout change.
            clearAnnotateAndMeasure(AppConstant.ClearType.Freeze2Live);
            showMVentricleEditDialog(false, false);

            // The loops seek bar is shown again only when the flag says it had been hidden for
            // other UI.
            if(hideOtherUI_seekBarLoopsGroup)
                this.seekBarLoopsGroup.setVisibility(View.VISIBLE);
        }

        // diff is a bit mask of ActivityInfo.CONFIG_* flags. Each branch below only logs which
        // kind of change happened.
        int diff = newConfig.diff(this.prevConfig);
        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_ORIENTATION");
            //螢幕方向變化
        }
        if ((diff & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_KEYBOARD_HIDDEN");
            //鍵盤開關
        }
        if ((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_SCREEN_SIZE");
            //螢幕尺寸
        }
        if ((diff & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_SCREEN_LAYOUT");
            //螢幕 layout 變化
        }
        if ((diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_SMALLEST_SCREEN_SIZE");
            //螢幕最小尺寸變化
        }
        if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_DENSITY");
            //螢幕密度變化
        }
        if ((diff & ActivityInfo.CONFIG_LOCALE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_LOCALE");
            //系統語系變化
        }
        if ((diff & ActivityInfo.CONFIG_FONT_SCALE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_FONT_SCALE");
            //字體大小變化
        }
        if ((diff & ActivityInfo.CONFIG_UI_MODE) != 0) {
            TraceInfo4Debug.printCurrentActivityChangeConfig("CONFIG_UI_MODE");
            //UI 變化，如：夜間模式
        }

        // Store a copy rather than the passed object, so the next call's diff() compares against
        // this configuration even if newConfig is changed later.
        this.prevConfig = new Configuration(newConfig);
        // The media projection is released on every configuration change delivered here, whatever
        // kind it is.
        if(recordUtils != null){
            recordUtils.releaseMediaProjection();
        }
    }

    /**
     * Places the video tag above the seek bar thumb once the next layout pass has given the thumb
     * its bounds. Example: group x 100, left icon width 40, thumb left 60 gives tag_x 200. Group y
     * 500, tag height 30, thumb bottom 40 gives tag_y 500 - 30 - 20 = 450.
     */
    private void updateVideoTagLocation(@NonNull SeekBar view) {

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws, so nothing is scheduled
        // in that case.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    thumbRect = view.getThumb().getBounds();
                    tag_x = ((int) seekBarLoopsGroup.getX() + (int) seekBarLoopsLeft.getWidth() + thumbRect.left);
                    // Lifts the tag by its own height plus half of the thumb's bottom edge, so it
                    // sits above the thumb.
                    tag_y = ((int) seekBarLoopsGroup.getY() - mTxvVideoTag.getMeasuredHeight() - (int) (thumbRect.bottom * 0.5f));
                    mTxvVideoTag.setX(tag_x);
                    mTxvVideoTag.setY(tag_y);
                    // Remove through a fresh getViewTreeObserver() call, not the captured vto,
                    // which may no longer be alive after layout. Removing makes this a one-shot
                    // update per call.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }


    //當螢幕旋轉時，校正SeekBar、CapturedArea與彈出視窗的位置
    private void resetCapturedAreaSize() {
        ViewTreeObserver observer = capturedArea.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            //set "Video Loops" position
                            int seekBarLoopsWidth;
                            boolean isPortrait;
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                // The loop bar takes 2/3 of the area's width in landscape and 3/5
                                // in portrait, e.g. an area 1200 px wide gives 800 px or 720 px.
                                seekBarLoopsWidth = capturedArea.getWidth() * 2 / 3;
                                isPortrait = false;
                            } else {
                                seekBarLoopsWidth = capturedArea.getWidth() * 3 / 5;
                                isPortrait = true;
                            }
                            ViewGroup.LayoutParams curParams = seekBarLoopsGroup.getLayoutParams();
                            curParams.width = seekBarLoopsWidth;
                            seekBarLoopsGroup.setLayoutParams(curParams);
                            imgPWMode.setPWAutoMeasureMarginBottom(isPortrait);

                            //set CapturedArea's wand/H
                            if (!mImageView.scanOn) {
                                mImageView.setCanvasWandHForSizeChange(capturedArea.getWidth());
                                imgMMode.setMCanvasWandHForSizeChange(isPortrait);
                                imgPWMode.setPWCanvasWandHForSizeChange(isPortrait);
                            }

                            if (!fullscreenOn) {
                                // Only one popup is reopened, checked in the order annotate,
                                // measure, AI measure. The click goes to the button of the new
                                // orientation: the text button in landscape, the image button in
                                // portrait.
                                if (annotatePopupWindowExpanded) {
                                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                            txvAnnotate : imgAnnotatePortrait).performClick();
                                } else if (measurePopupWindowExpanded) {
                                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                            txvMeasure : imgMeasurePortrait).performClick();
                                } else if (measureAIPopupWindowExpanded) {
                                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                            txvAIMeasure : imgAIMeasurePortrait).performClick();
                                }
                            }
                            // Removed after its first run, so each resetCapturedAreaSize call acts
                            // on one layout pass only; otherwise every later layout would run this
                            // again and click the popup buttons once more.
                            capturedArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            if (mFrmVideoMaking != null) {
                                updateVideoTagLocation(seekBarLoops);
                            }

                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int dmHeight = dm.heightPixels;
                            int dmWidth = dm.widthPixels;

                            if (presetPanelWindow != null && presetPanelWindow.isShowing()) {
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    // Integer division places the panel: a 2000x1200 landscape
                                    // display gives x=500, y=240, 1000 wide and 720 high. A
                                    // 1080x2160 portrait display gives updateY=308, so x=135,
                                    // y=616, and dmWidth / 4 * 3 = 810 wide, 924 high.
                                    int updateX = dmWidth / 4;
                                    int updateY = dmHeight / 5;
                                    presetPanelWindow.update(updateX, updateY, dmWidth / 2, updateY * 3, true);
                                } else {
                                    int updateX = dmWidth / 8;
                                    int updateY = dmHeight / 7;
                                    presetPanelWindow.update(updateX, updateY * 2, dmWidth / 4 * 3, updateY * 3, true);
                                }

                            }
                        }
                    }
            );
        }
    }

    /**
     * Runs only while scanning is off, and the PW layer wins over the M layer. Bitmaps are built
     * inside a layout listener so the ruler views already have their final width and height.
     */
    private void resetMorPWRuler() {
        if (!mImageView.scanOn) {
            if (imgPWModeLyr.getVisibility() == View.VISIBLE) {
                ViewTreeObserver observer = imgPWModeRuler1.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Bitmap imgPW_lb = mImageView.getPwRulerImg_L(imgPWModeRuler1.getWidth(), imgPWModeRuler1.getHeight());
                                    Bitmap imgPW_rb = mImageView.getPwRulerImg_R(imgPWModeRuler2.getWidth(), imgPWModeRuler2.getHeight());
                                    // Rulers and baseline change only when the right bitmap exists
                                    // and iPeakChange is false.
                                    if (imgPW_rb != null && !iPeakChange) {
                                        imgPWModeRuler1.setImageBitmap(imgPW_lb);
                                        imgPWModeRuler2.setImageBitmap(imgPW_rb);

                                        // The cast to float keeps baseline / 100 from truncating
                                        // to 0. With a height of 400 and a baseline of 25 this
                                        // gives 300, and 100 when reversed.
                                        float rulerDiff = (imgPWMode.getHeight()) * (1 - (float) DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100);
                                        if (DeviceConnActivity.uniqueProbe.getPWReverse())//勿更改
                                            rulerDiff = (imgPWMode.getHeight()) * ((float) DeviceConnActivity.uniqueProbe.getBaselinePWmode() / 100);
                                        imgPWMode.setPWBsaeline((int) rulerDiff);
                                    }
                                    imgMModeRuler1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                    );

                }
            } else if (imgMModeLyr.getVisibility() == View.VISIBLE) {
                ViewTreeObserver observer = imgMModeRuler1.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Bitmap imgM_lb = mImageView.getMRulerImg_L(imgMModeRuler1.getWidth(), imgMModeRuler1.getHeight());
                                    Bitmap imgM_rb = mImageView.getMRulerImg_R(imgMModeRuler2.getWidth(), imgMModeRuler2.getHeight());

                                    // Only the left bitmap is checked before both are applied.
                                    if (imgM_lb != null) {
                                        imgMModeRuler1.setImageBitmap(imgM_lb);
                                        imgMModeRuler2.setImageBitmap(imgM_rb);
                                    }
                                    imgMModeRuler1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                    );
                }
            }
        }
    }

    // lock the screen to its current orientation and remember it
    private void fixedScreenOrientation() {
        // Locks the current orientation and remembers it. Any other orientation value leaves both
        // the request and previousOrientation as they were.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            previousOrientation = Configuration.ORIENTATION_PORTRAIT;
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * With the portrait setting on (it defaults to true), no B or C engineering page open and
     * dualStatus off, rotation follows restorePrevious. In every other case the screen is forced
     * to landscape.
     */
    private void restoreScreenOrientation(boolean restorePrevious) {
        if (prefs.getBoolean("SETTINGS_PORTRAIT_MODE_DEFAULT_ON", true) && !b_eng_open && !c_eng_open && !dualStatus) {
            if (restorePrevious) {
                // Reapplies the remembered lock; with none remembered the orientation is left
                // free.
                if (previousOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (previousOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                return;
            }
            // While the video panel exists or any recording runs, the lock is kept.
            if (mPanel_VideoLoading == null && !isRecording && !isMultiFrameRecording) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Marks that no lock is remembered, so a later restore falls through to
                // UNSPECIFIED.
                previousOrientation = Configuration.ORIENTATION_UNDEFINED;
            }
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        previousOrientation = Configuration.ORIENTATION_LANDSCAPE;
    }

    private int dpToPx(int dp) {
        // Truncates toward zero, e.g. 10 dp at density 2.75 gives 27 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onUsbDeviceAttached() {
    }

    @Override
    public void onUsbDeviceGranted(int value) {
    }

    /**
     * In USB mode, or when the SSID has fewer than three dash-separated parts, pType is printed as
     * upper-case hex, e.g. 171 gives "AB". Otherwise the second SSID part is used, e.g. A-b1-C
     * gives "B1". Quotes are stripped before splitting.
     */
    private String getRealProbeTypeHex(int pType) {
        if (DeviceConnActivity.usbMode)
            return Integer.toHexString(pType).toUpperCase();
        else if (Probe.retrySSID.replaceAll("\"", "").split("-").length < 3)
            return Integer.toHexString(pType).toUpperCase();
        else return Probe.retrySSID.replaceAll("\"", "").split("-")[1].toUpperCase();
    }

    private void updatePanelUI() {
    }

    @Override
    public void onImageBufferOverflow() {
    }

    @Override
    public void onNewMmodeReady(byte[] data) {
    }

    @Override
    public void onScanlineMmodeSet(Integer scanlineMmodeIndex) {
    }

    @Override
    public void onTgcTableBmodeSet(Integer ForVerdor_Watch_Table) {
    }

    @Override
    public void onColorNoiseSet(Float ColorNoise) {
    }

    @Override
    public void onColorSensitivitySet(Float ColorSensitivity) {
    }

    private boolean useNOTGeneralWiFiSSID() {//true代表使用特殊probe type（非一般probe type）
        if (DeviceConnActivity.usbMode)
            return true;
        // The double negation reduces to "fewer than three dash-separated parts".
        return !(!(Probe.retrySSID.replace("\"", "").split("-").length < 3)); //true代表使用特殊probe type
    }

    @Override
    public void onScanStopped() {
    }

    /**
     * itemsData and itemsDataPath are read by the same index and must have matching lengths. The
     * item count comes from itemsData alone.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<Bitmap> itemsData;
        private List<String> itemsDataPath;

        public MyAdapter(List<Bitmap> itemsData, List<String> itemsDataPath) {
            this.itemsData = itemsData;
            this.itemsDataPath = itemsDataPath;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 将 项 布局 转 换 成 View 对象 .
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_body_mark, parent, false);
            // 将创建 的 View 实例 传 入 RecyclerView.ViewHolder 实例 .
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final Bitmap icon = itemsData.get(position);
            final String iconPath = itemsDataPath.get(position);
            holder.imageview.setImageBitmap(icon);
            // 要设置的监听器对象
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wrapper view must be initialized and given its callback before its
                    // bitmap and points are set.
                    bodyMarkIcon = iconPath;

                    if (mBodyMarkWrapperView == null) {
                        initBodyMarkWrapperView();
                        mBodyMarkWrapperView.initCallback(MainActivity2.this);
                    }
                    mBodymarkDiaplayView = findViewById(R.id.layout_display_bodymarkview);

                    // Marks a body mark as chosen and to be kept.
                    clearBodyMark = false;
                    keepBodyMarkStatus = true;

                    displayBodyMarkFrame();

                    mBodyMarkWrapperView.setImageBitmap(icon);
                    mBodymarkDiaplayView.setImageBitmap(icon);
                    // The dialog closes only after both views have received the icon.
                    dialogBodyMark.cancel();

                    // initPoint must come first, because the start, end and circle values copied
                    // below are read from the wrapper view's state once it has run.
                    mBodyMarkWrapperView.mBodyMarkView.
                            initPoint(mBodyMarkWrapperView.convertDpToPx(MainActivity2.this, BodyMarkWrapperView.dp));
                    mBodymarkDiaplayView.mBodyMarkView.
                            initPoint(mBodymarkDiaplayView.convertDpToPx(MainActivity2.this, mBodymarkDiaplayView.dp));

                    PointF start = mBodyMarkWrapperView.mBodyMarkView.getStartPoint();
                    PointF end = mBodyMarkWrapperView.mBodyMarkView.getEndPoint();

                    // These copies hold the initial geometry; later moves in the view do not
                    // update them here.
                    bodyMarkStart_x = start.x;
                    bodyMarkStart_y = start.y;
                    bodyMarkEnd_x = end.x;
                    bodyMarkEnd_y = end.y;

                    PointF cir = mBodyMarkWrapperView.mBodyMarkView.getCircleCenter();
                    bodyMarkR = mBodyMarkWrapperView.mBodyMarkView.getCircleRadius();

                    bodyMarkCir_x = cir.x;
                    bodyMarkCir_y = cir.y;

                }
            });
        }

        @Override
        public int getItemCount() {
            return itemsData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageview;

            public MyViewHolder(View itemView) {
                super(itemView);
                imageview = itemView.findViewById(R.id.item_dialog_bodymark_iv);
            }
        }

    }
}
