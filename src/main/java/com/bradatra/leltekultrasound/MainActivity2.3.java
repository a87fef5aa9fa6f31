package com.bradatra.leltekultrasound;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.view.View;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;
import java.util.List;

/**
 * Implements every probe, view, seek bar and gesture callback interface itself, so this one
 * activity instance can be passed wherever any of these listener types is expected; changing one
 * of those interface signatures requires a matching change here.
 */
public class MainActivity2 extends BaseActivity implements
		PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener,
		MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback,
		BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback,
		MultiSeekBar.TGCCallback, GestureParamCallback {

    // ===== 初始化/状态标志 =====
    private boolean clickedMenuChangeChannel;
	private boolean IsTrueMmode;
    public boolean scanOnUI;
	private boolean switchChangeChannel;
	private boolean allowChangeWiFiChannel;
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
	private boolean keepBodyMarkStatus;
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

    // ===== 电量相关 =====
    private boolean mbUpdateBatterylevel;

    // ===== AI 相关状态 =====
    private boolean AI_status;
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
	/**
	 * Package-private, so other classes in this package can access it directly.
	 */
	boolean ASRAvailable;
	private boolean lastEnlargeState;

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

    // ===== 心脏表格 =====
    private boolean CardiacTableOn;
	private boolean autoCardiacTableOn;
	private boolean displayAIEFTable;

    // ===== 其他临时变量 =====
    int MI_TI_Mode;
	boolean unitMM;
	int optionNum;
	boolean hideOtherUI_seekBarLoopsGroup;
	boolean hideOtherUI_seekBarDualScreenR;
	boolean hideOtherUI_seekBarDualScreenL;
    int pageIdx, FT;
	String tag;
	float newGestureParamFloat;

}
