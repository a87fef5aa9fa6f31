/*
 * Shows one ultrasound frame through a single Matrix and layers on it what the user measures or
 * places, then turns those overlays into lengths, areas, ages, volumes, reports and export
 * records. Touches enter through handleTouch, which gives each event to the scale and gesture
 * detectors first. On a down it then picks one receiver in a fixed order: annotations, tools from
 * the top down, the ROI box, the M/PW line, and last a live-parameter drag or a pan. The TouchMode
 * field keeps that choice for the rest of the gesture. onDraw refits and applies the matrix, draws
 * the rulers and overlays from one snapshot of it, and ends by comparing derived values with the
 * last reported ones, so CommonCallback hears only of changes. Cardiac and IVC results are written
 * into static fields of CardiacEntity and IVCEntity, so two instances read and write the same
 * values.
 */
package com.bradatra.leltekultrasound;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.constants.CardiacEntity;
import com.bradatra.leltekultrasound.constants.IVCEntity;
import com.bradatra.leltekultrasound.customview.AdjPolygonView;
import com.bradatra.leltekultrasound.customview.AngleView;
import com.bradatra.leltekultrasound.customview.AnnotateView;
import com.bradatra.leltekultrasound.customview.ArrowView;
import com.bradatra.leltekultrasound.customview.CCAStenosisView;
import com.bradatra.leltekultrasound.customview.EllipseRotateView;
import com.bradatra.leltekultrasound.customview.FOLView;
import com.bradatra.leltekultrasound.customview.HipJointView;
import com.bradatra.leltekultrasound.customview.LAAORatioView;
import com.bradatra.leltekultrasound.customview.MeasureView;
import com.bradatra.leltekultrasound.customview.OBACHCRotateView;
import com.bradatra.leltekultrasound.customview.OBCRLGSView;
import com.bradatra.leltekultrasound.customview.OBCanineHDBDView;
import com.bradatra.leltekultrasound.customview.OBCanineView;
import com.bradatra.leltekultrasound.customview.OBDistanceView;
import com.bradatra.leltekultrasound.customview.OBFLBPDView;
import com.bradatra.leltekultrasound.customview.OBFelineView;
import com.bradatra.leltekultrasound.customview.OBLivestockView;
import com.bradatra.leltekultrasound.customview.OBQ1ToQ4View;
import com.bradatra.leltekultrasound.customview.PolygonView;
import com.bradatra.leltekultrasound.customview.StarView;
import com.bradatra.leltekultrasound.customview.VolumeLeftView;
import com.bradatra.leltekultrasound.customview.VolumeRightView;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.leltekultrasound.helper.PresentOrPastValueHelper;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.viewer.model.Probe;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The B/C/PD image of the scan, split and review screens. The frame is shown through the image
 * matrix (ScaleType.MATRIX), which also carries the user's zoom and pan, so every overlay and
 * UnAiMaskView follow it. On top of the frame it owns the measurement tools of customview/,
 * annotations, the centre line, the ROI box, the M/PW line, the depth ruler and the probe mark.
 *
 * Tools keep their points in image (bitmap) coordinates and are drawn through the matrix. Lengths
 * are worked out in screen pixels and turned into cm with getCmPerPx(): depth over the image
 * height in pixels, divided by the vertical scale. The depth and the image size come from the
 * PresentOrPastValueHelper for this view's image type: the probe for a live image (type ""), the
 * saved values for a split or re-edited one.
 *
 * Each tool kind keeps a slot index. Callers read get*Index() + 1, set it and call start*(); the
 * new tool takes that slot (or replaces the tool already there). stop*() removes every tool of the
 * kind. A long press arms a tool's delete icon; touching it removes the tool, and the kind's index
 * and labels close up. Tools report through CommonCallback when the values they feed change.
 */
public class UsImageView extends AppCompatImageView implements
        PolygonView.PolygonCallback,
        AdjPolygonView.PolygonCallback
{
    /**
     * Action of the local broadcast sent on a touch-down while keyboardOn is set; receivers must
     * register for exactly this string.
     */
    public final static String ACTION_TOUCH = "com.bradatra.intent.action.TOUCH";
    /**
     * Tags returned by annotateType for the annotation editor: which image of a pair, or the
     * single upper image, the label belongs to.
     */
    private final String UP_IMG = "UP_IMG";
    private final String LEFT_IMG = "LEFT_IMG";
    private final String RIGHT_IMG = "RIGHT_IMG";

    /**
     * Screen pixels the finger must travel from the down point before a live drag locks to
     * horizontal or vertical; smaller moves change nothing.
     */
    private static final int MIN_GESTURE_DISTANCE = 50;
    /**
     * Pixels of vertical drag per step through the probe's depth list. From index 3, a drag of 130
     * px down gives 3 + (int) 2.17 = 5, clamped to the list.
     */
    private static final int DEPTH_GESTURE_STEP = 60;
    /**
     * Pixels of horizontal drag per step through the colour sensitivity list. The int cast
     * truncates toward zero, so -50 px gives (int) -1.25 = -1, one step down.
     */
    private static final int COLOR_GAIN_GESTURE_STEP = 40;
    /**
     * Upper bound of saveScale in onScale; the lower bound is 1, the fitted image.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Baseline of the first tool label in px. Each further label line sits LABEL_LINE (50) px
     * lower, and portrait starts one line lower.
     */
    private static final float LABEL_TOP = 60;
    private static final float LABEL_LINE = 50;

    // Kinds of tools. Tool ids of the measure menu are used where one exists (AppConstant).
    private static final int KIND_MEASURE_V = 10;
    /**
     * The PW auto-measure caliper carries the menu's PWDiam id as its kind, which is the value
     * reportEquivalentClearAll and isNonReEditPresetMeasure compare.
     */
    private static final int KIND_PW_DIAM = AppConstant.PWDiam;

    //region public state read and written by the screens
    public boolean keyboardOn = false;
    /**
     * True while the view shows live frames. It follows the probe on every new frame and is
     * cleared by the screen when scanning stops.
     */
    public boolean scanOn = false;
    /**
     * Flipped by toggleCenterLine and read by drawCenterLine on each draw.
     */
    public boolean centerLineOn = false;
    /**
     * Used only when no annoteType is set and this is not the left bladder view: true tags
     * annotations RIGHT_IMG, false UP_IMG.
     */
    public boolean isDualStatus = false;
    /**
     * Zoom factor over the fitted image. Setting it to 1 makes the next draw fit the image again.
     */
    public float saveScale = 1f;
    /**
     * Width of the menu and info panels that share the capture while an image is saved. Labels are
     * kept clear of the part they cover.
     */
    public int menuWidth = 0;
    /**
     * 2 while two images share the saved capture side by side, 1 otherwise.
     */
    public int canvasWidthScale = 1;
    /**
     * Preset of the image. Some presets label the right bladder planes without their side letter.
     */
    public int presetId = 0;
    /**
     * Number of OB measurements on screen that give no fetal age (IOD, OOD, CM, LVD, NF, AF, CxL,
     * NT, IT).
     */
    public int OBFetalAgeOthers = 0;
    /**
     * Set when the depth ticks are rebuilt or the up/down mirroring changes; the matching
     * getMRulerImg_* redraws its bitmap once and clears its own flag.
     */
    public boolean resetMRulerL = true;
    public boolean resetMRulerR = true;

    /**
     * Icon resources of the marks; entry i pairs with markImageName[i]. startMark refuses a slot
     * at or past the array's end, so the mark count is bounded by its length.
     */
    public int[] markImage = {
            R.drawable.measurement_star_yellow,
            R.drawable.measurement_star_green,
            R.drawable.measurement_star_purple,
            R.drawable.measurement_star_white,
            R.drawable.measurement_star_gray};
    /**
     * Saved with a mark instead of its resource id, which differs between builds.
     */
    private final String[] markImageName = {
            "measurement_star_yellow",
            "measurement_star_green",
            "measurement_star_purple",
            "measurement_star_white",
            "measurement_star_gray"};

    public int measureMaxNum = 4;
    public int ellipseMaxNum = 4;
    public int arrowMaxNum = 4;
    public int angleMaxNum = 4;
    public int polygonMaxNum = 4;
    public int adjPolygonMaxNum = 4;
    /**
     * A bladder volume takes three planes: two on the right (transverse) image and one on the left.
     */
    public int volumeLeftMaxNum = 1;
    /**
     * reportValueChanges sends the right-side product only when volumeRightList holds exactly this
     * many planes; the same holds for volumeLeftMaxNum on the left.
     */
    public int volumeRightMaxNum = 2;
    public int hipJointMaxNum = 2;
    /**
     * Residual lumen and original diameter.
     */
    public int CCAStenosisMaxNum = 2;
    public int CanineHDBDMaxNum = 2;
    public int FOLMaxNum = 4;

    /**
     * Both overlays are created with the view. They draw and take touches only while roiOn or
     * lineOn is set, but keep their placement while hidden.
     */
    public RoiView roiView = new RoiView();
    public MLineView mLineView = new MLineView();
    //endregion

    private Context mContext = null;
    /**
     * Null until init. The live gestures, the scanOn update in setImageBitmap and
     * startParamGesture all need it.
     */
    private Probe probe;
    /**
     * Key passed to every helper getter and setter. "" selects the live probe values; anything
     * else selects saved values.
     */
    private String usImgType = "";
    /**
     * When null, helper() falls back to the static Probe.presentOrPastValueHelper.
     */
    private PresentOrPastValueHelper presentOrPastValueHelper;
    /**
     * Each callback is optional and null-checked before every call.
     */
    private ZoomCallback zoomCallback;
    private CommonCallback commonCallback;
    private GestureParamCallback gestureParamCallback;

    /**
     * Hex colour strings from MeasureColorManager. color() picks from them by slot, wrapping
     * around, and entry 0 also colours the probe mark and the summary lines.
     */
    private String[] colorMaps;

    //region zoom and pan
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array filled by currentMatrix, which returns a clone so callers can keep the values
     * across later matrix changes.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Scale of the fitted image from the last fitMatrix call; setUsImageMatrix divides by it to
     * recover saveScale.
     */
    private float fitScale = 1f;
    /**
     * Drawable and view sizes for which fitMatrix last ran; setting fitDrawableW to -1 makes
     * fitIfNeeded see a size change and refit.
     */
    private int fitDrawableW, fitDrawableH, fitViewW, fitViewH;
    /**
     * Previous pointer position: the pan and the gain drag add the move since the last event, not
     * since the down.
     */
    private final PointF last = new PointF();
    private final PointF start = new PointF();
    //endregion

    enum TouchMode {
        /**
         * Chosen on ACTION_DOWN, or by the scale detector and the pointer cases. Decides which
         * receiver gets MOVE and UP; NONE ignores the rest of the gesture.
         */
        NONE, TOOL, ANNOTATE, ROI, MLINE, DRAG, ZOOM, Gesture_Adjust_Param
    }
    private TouchMode mode = TouchMode.NONE;
    /**
     * The tool that claimed the down; set only together with mode TOOL and cleared on UP or
     * CANCEL.
     */
    private Tool<?> touchTool = null;

    //region live parameter gesture
    private boolean isHorizontalScroll = false;
    /**
     * At most one of the two scroll flags is set per drag, once the move passes
     * MIN_GESTURE_DISTANCE; endParamGesture clears both.
     */
    private boolean isVerticalScroll = false;
    /**
     * Gain during a horizontal drag, starting at probe.getGain() and clamped on each move.
     */
    private float gestureHParameterValue = 0f;
    /**
     * Position in the colour sensitivity list of the probe's current value at the down, or 0 when
     * it is not in the list.
     */
    private int gestureHStartIdx = 0;
    /**
     * Depth index at the down, the entry of probe.getAllDepth() closest to the shown depth.
     */
    private int gestureVStartIdx = 0;
    /**
     * Last depth index sent to gestureVerticalScroll; a new report goes out only when the index
     * changes.
     */
    private int newGestureIdx = 0;
    /**
     * Set by setDepthSide_Touch; when true, a vertical drag locks only if the down was inside
     * isOnDepthSide's band.
     */
    private boolean depthSideTouch = false;
    /**
     * False until the first vertical report of a drag, so the lock itself produces one report even
     * when the index has not moved.
     */
    private boolean verticalReported = false;
    //endregion

    private int orientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Applied to each new MeasureView in newMeasureTool; setMeasureLineStyle also restyles the
     * distances already on screen.
     */
    private int measureLineStyle = AppConstant.SysDistanceLine.Do_Not_show.getValue();
    /**
     * Pixels kept clear at the image edge for the depth bar; drawDepthRuler and isOnDepthSide use
     * it.
     */
    private int depthRulerWidth = 0;
    /**
     * Stored by setEnterPWMode, which also derives mLineView.showGate from it.
     */
    private boolean enterPWMode = false;
    /**
     * Passed to new angles and to setTextOffsetX of imported ones; setAngleViewTextX changes it
     * for all angles.
     */
    private boolean angleHasMenu = true;
    /**
     * When set, annotateType returns it as is instead of deriving the tag.
     */
    private String annoteType = null;
    /**
     * Left-right mirroring: moves the depth ruler and the probe mark to the other edge and moves
     * isOnDepthSide's band to the left.
     */
    private boolean mirrorStatus = false;
    /**
     * Up/down mirroring: the depth grows from the bottom in drawDepthRuler and
     * drawDepthRulerBitmap, and the probe mark moves to the bottom.
     */
    private boolean mirrorUpDownStatus = false;
    /**
     * Toggled by startBoundaryMarker and stopBoundaryMarker; onDraw frames the view in blue while
     * it is set.
     */
    private boolean boundaryMarkerOn = false;
    /**
     * Depth of an imported or split image, set by action_set_newDepth_daul. 0 means: ask the
     * helper.
     */
    private float importDepth = 0;
    /**
     * Whole centimetres from 0 to floor(depth). A depth of 7.5 cm gives eight ticks, 0 to 7.
     */
    private float[] depthTicks = new float[0];

    /**
     * overlayPaint is shared by several draws. Those that change its colour, style or width set
     * what they need first, and the style and width changes are undone afterwards.
     */
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Holds the text labels. It gets the first look at every down and single tap, before any tool.
     */
    private final AnnotateView annotateView = new AnnotateView();

    //region tools
    private final ArrayList<Tool<?>> zOrder = new ArrayList<>();
    /**
     * Each tool is held in zOrder, in creation order, and also in its kind's list. The index in
     * the kind list is the slot, and index + 1 is the number on its label.
     */
    private final ArrayList<Tool<MeasureView>> measureList = new ArrayList<>();
    private final ArrayList<Tool<EllipseRotateView>> ellipseList = new ArrayList<>();
    /**
     * At most as many marks as markImage has icons, since startMark refuses a slot past the array.
     */
    private final ArrayList<Tool<StarView>> markList = new ArrayList<>();
    private final ArrayList<Tool<ArrowView>> arrowList = new ArrayList<>();
    private final ArrayList<Tool<AngleView>> angleList = new ArrayList<>();
    private final ArrayList<Tool<PolygonView>> polygonList = new ArrayList<>();
    private final ArrayList<Tool<AdjPolygonView>> adjPolygonList = new ArrayList<>();
    private final ArrayList<Tool<VolumeLeftView>> volumeLeftList = new ArrayList<>();
    private final ArrayList<Tool<VolumeRightView>> volumeRightList = new ArrayList<>();
    private final ArrayList<Tool<HipJointView>> hipJointList = new ArrayList<>();
    private final ArrayList<Tool<CCAStenosisView>> CCAStenosisList = new ArrayList<>();
    private final ArrayList<Tool<FOLView>> FOLList = new ArrayList<>();
    private final ArrayList<Tool<OBCanineHDBDView>> canineHDBDList = new ArrayList<>();
    /**
     * One tool per OB id, in the order they were started.
     */
    private final ArrayList<Tool<?>> obList = new ArrayList<>();
    /**
     * Cardiac tools by id (28 ED area, 29 ED length, 30 ES area, 31 ES length, 44 LVOT, 45 LA/AO),
     * IVC diameters (53 expiration, 54 inspiration) and IMT lines (48, 49).
     */
    private final ArrayList<Tool<?>> cardiacList = new ArrayList<>();
    /**
     * Holds at most one tool per IVC id; startImportIVCMeasure replaces an existing one.
     */
    private final ArrayList<Tool<?>> ivcList = new ArrayList<>();
    /**
     * Holds at most one line per IMT id; getIMTThickness needs both ids present.
     */
    private final ArrayList<Tool<AdjPolygonView>> imtList = new ArrayList<>();
    /**
     * Kept outside every kind list, so numberInKind labels it 1 and removeTool clears this field
     * instead of an index.
     */
    private Tool<MeasureView> measureVTool = null;
    /**
     * Like measureVTool, a single caliper kept in a field; startMeasurePWDiam does nothing while
     * one exists.
     */
    private Tool<MeasureView> pwDiamTool = null;

    /**
     * -1 means no slot yet: placeTool appends for a negative index. removeTool and the imports set
     * these; callers read them and add 1 for the next slot.
     */
    private int measureIndex = -1, ellipseIndex = -1, markIndex = -1, arrowIndex = -1, angleIndex = -1,
            polygonIndex = -1, adjPolygonIndex = -1, volumeLeftIndex = -1, volumeRightIndex = -1,
            hipJointIndex = -1, CCAStenosisIndex = -1, FOLIndex = -1, obCanineHDBDIndex = -1;
    //endregion

    //region values fed to the callbacks
    private double lastBladderL = Double.NaN, lastBladderR = Double.NaN;
    /**
     * NaN never equals a number, so resetting a last* field to NaN makes the next
     * reportValueChanges report the value again.
     */
    private boolean bladderVolumeOn = false;
    /**
     * Text the screen sets through setBladderVol; drawn as is, and parsed only to decide whether
     * getReportBladderVol has anything to report.
     */
    private String bladderVol = "0.00";
    private double lastDiameter = Double.NaN, lastPWDiam = Double.NaN;
    /**
     * Stored by setCardiacBSA and zeroed by initCardiacEntityVal(true); the calculations use
     * sCardiacHR and CardiacEntity.BSA.
     */
    private double cardiacHeight = 0, cardiacWeight = 0, cardiacHR = 0;
    /**
     * Weighted sum of the cardiac inputs at the last report; updateCardiacEntity reports a change
     * only when the new sum differs.
     */
    private double lastCardiacSignature = Double.NaN;
    /**
     * Chooses which index the IVC summary shows: DI when true, CI when false.
     */
    private boolean ivcVentilated = false;
    /**
     * Set by setDisplayIVCValue and cleared by stopIVC; the IVC summary lines appear only while it
     * is set.
     */
    private boolean ivcDisplayOn = false;
    /**
     * While true the IVC summary is hidden even if ivcDisplayOn is set.
     */
    private boolean ivcTracking = false;
    /**
     * Dmax + 3·Dmin at the last IVC report; see updateIVCEntity.
     */
    private double lastIVC = Double.NaN;
    //endregion

    /**
     * Image the start methods measure against when placing a new tool; see getInitialCenter.
     */
    private static int sInitialImageW = 0, sInitialImageH = 0;

    /**
     * Each constructor passes its arguments to the platform view and then runs setup, so every
     * inflation path ends in the same state.
     */
    public UsImageView(Context context) {
        super(context);
        setup(context);
    }

    public UsImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public UsImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * Matrix display, gesture detectors, paints and the touch listener. The probe, the image type
     * and the helper come later through init.
     */
    private void setup(Context context) {
        mContext = context;
        // Clickable so performClick in onSingleTapConfirmed reaches the screen's click listener.
        super.setClickable(true);
        // MATRIX scale type makes the platform draw the bitmap through the matrix object, which
        // every later change re-applies with setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        // The colour manager is initialised before its map is read, so colorMaps has entries by
        // the time color() and onDraw use it.
        MeasureColorManager.getInstance().init(context);
        colorMaps = MeasureColorManager.getInstance().getColorMapHexArray();

        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setStrokeWidth(2);
        overlayPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(2);
        dashPaint.setColor(Color.YELLOW);
        // Dashes 10 px long with 10 px gaps for the centre line.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        // init runs this again with the screen's context.
        annotateView.init(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        // handleTouch always returns true, so the view consumes every event of every gesture it
        // receives.
        this.setOnTouchListener((v, event) -> handleTouch(event));
    }

    /**
     * usImgType "" is the live image; "SCREEN_SPLIT", "SCREEN_SPLIT_VOLUME", "BLADDER" and
     * "REVIEW_EDIT" read the saved parameters the helper holds.
     */
    public void init(Context context, Probe probe, String usImgType, PresentOrPastValueHelper presentOrPastValueHelper) {
        this.mContext = context;
        this.probe = probe;
        // A null type becomes "", so isLiveImage and the helper calls never see null.
        this.usImgType = usImgType == null ? "" : usImgType;
        this.presentOrPastValueHelper = presentOrPastValueHelper;
        annotateView.init(context);
        // Clears the imported depth and rebuilds the ticks for the new helper and type.
        resetInitLocalParasFromProbe();
    }

    public void initCallback(ZoomCallback callback) {
        this.zoomCallback = callback;
    }

    public void initCommonCallback(CommonCallback callback) {
        this.commonCallback = callback;
    }

    public void initGestureParamCallback(GestureParamCallback callback) {
        this.gestureParamCallback = callback;
    }

    public void setPresentOrPastValueHelper(PresentOrPastValueHelper presentOrPastValueHelper) {
        // Draws again because depth, image size and the rulers are all read from the helper at
        // draw time.
        this.presentOrPastValueHelper = presentOrPastValueHelper;
        invalidate();
    }

    public void setUsImgType(String usImgType) {
        this.usImgType = usImgType == null ? "" : usImgType;
        // The imported depth belonged to the old type, so the helper's depth is used again until a
        // new one is set.
        importDepth = 0;
        resetDepthArray();
        invalidate();
    }

    public String getUsImgType() {
        return usImgType;
    }

    private PresentOrPastValueHelper helper() {
        // The view's own helper wins; without it the static one on Probe is used, which may also
        // be null.
        return presentOrPastValueHelper != null ? presentOrPastValueHelper : Probe.presentOrPastValueHelper;
    }

    private boolean isLiveImage() {
        // Only the empty type counts as live; every saved or split type is not.
        return usImgType.equals("");
    }

    /**
     * Reloads what the view derives from the probe: the depth ticks and the fit of the image.
     */
    public void resetInitLocalParasFromProbe() {
        // Drops any imported depth so the probe's depth shows again.
        importDepth = 0;
        resetDepthArray();
        // An unzoomed view marks its fit as stale, so the next fitIfNeeded refits. A zoomed view
        // keeps its matrix here.
        if (saveScale <= 1f) {
            saveScale = 1f;
            fitDrawableW = -1;
        }
        invalidate();
    }

    public void reDraw() {
        invalidate();
    }

    //region zoom and pan
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A live frame means the probe scans; a cine or imported frame means it does not.
        if (isLiveImage() && probe != null) {
            // Only a live-type view follows the probe's scanning state; other image types leave
            // scanOn as the screen set it.
            scanOn = probe.isLive();
        }
        // Fits before applying, so a new image size is never drawn through a matrix made for the
        // old one.
        fitIfNeeded();
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Refits for the new view size, then hands every tool and the annotations the new canvas
        // size so their own bounds follow.
        super.onSizeChanged(w, h, oldw, oldh);
        fitIfNeeded();
        setImageMatrix(matrix);
        for (Tool<?> tool : zOrder) {
            tool.canvasSize(w, h);
        }
        annotateView.setCanvasWandH(w, h);
    }

    /**
     * Refits the image when it is not zoomed (saveScale 1) and the image or view size changed, or
     * when the zoom keeps a matrix made for another image size.
     */
    private void fitIfNeeded() {
        Drawable d = getDrawable();
        // Nothing to fit before layout or without a frame; the matrix stays as it is.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // A drawable with no intrinsic size, such as a colour, cannot be fitted.
        if (dw <= 0 || dh <= 0) return;
        // True when the bitmap or the view differs in size from the last fitMatrix call, or when
        // fitDrawableW was set to -1.
        boolean sizeChanged = dw != fitDrawableW || dh != fitDrawableH || getWidth() != fitViewW || getHeight() != fitViewH;
        if (saveScale <= 1f) {
            float[] v = new float[9];
            matrix.getValues(v);
            // The fit scale for the current sizes. A 1000×800 view and a 500×500 image give min(2,
            // 1.6) = 1.6.
            float fit = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
            // An unzoomed matrix whose x scale drifted more than 0.0001 from the fit, for instance
            // one restored from another image, is also refitted.
            if (sizeChanged || Math.abs(v[Matrix.MSCALE_X] - fit) > 1e-4f) {
                fitMatrix(dw, dh);
            }
        } else if (sizeChanged) {
            // The zoom belongs to the old size, so it starts over.
            fitMatrix(dw, dh);
        }
    }

    /**
     * The whole image, centred, at the largest scale that fits the view.
     */
    private void fitMatrix(int dw, int dh) {
        int vw = getWidth(), vh = getHeight();
        // Largest uniform scale keeping both sides inside. A 1000×800 view and a 400×400 image
        // give min(2.5, 2) = 2.
        fitScale = Math.min((float) vw / dw, (float) vh / dh);
        matrix.setScale(fitScale, fitScale);
        // Centres the scaled image. In the example above the image is 800 px wide, so it shifts
        // (1000 − 800) / 2 = 100 px right and 0 down.
        matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
        // A fresh fit always means no zoom, and the stored sizes let fitIfNeeded skip refitting
        // until something changes.
        saveScale = 1f;
        fitDrawableW = dw;
        fitDrawableH = dh;
        fitViewW = vw;
        fitViewH = vh;
    }

    /**
     * Fits the image without telling the screen, e.g. before a capture.
     */
    public void fitImage() {
        Drawable d = getDrawable();
        // saveScale is reset even when there is nothing to fit yet, so the first fit after layout
        // is unzoomed.
        saveScale = 1f;
        // Without a laid-out view or a sized drawable, the old matrix is applied unchanged.
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            fitMatrix(d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Drops the zoom and pan and tells the screen the zoom is done.
     */
    public void fitScreen() {
        fitImage();
        // Unlike fitImage, this tells the screen the zoom ended, for instance after a double tap.
        if (zoomCallback != null) zoomCallback.onZoomDone();
    }

    public Matrix getUsImageMatrix() {
        // A copy, so the caller cannot change this view's matrix behind it.
        return new Matrix(matrix);
    }

    /**
     * Restores a matrix from getUsImageMatrix; its scale over the fitted scale becomes saveScale.
     */
    public void setUsImageMatrix(Matrix m) {
        if (m == null) return;
        matrix.set(m);
        float[] v = new float[9];
        matrix.getValues(v);
        // Recovers the zoom from the stored scale. A matrix scale of 3.2 with fitScale 1.6 gives
        // saveScale 2. The result is meaningful only when fitScale belongs to the image the matrix
        // was made for.
        saveScale = fitScale > 0 ? v[Matrix.MSCALE_X] / fitScale : 1f;
        // Rounding noise near 1 is snapped to exactly 1, so checks such as saveScale > 1f treat it
        // as unzoomed.
        if (Math.abs(saveScale - 1f) < 1e-4f) saveScale = 1f;
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Keeps the zoomed image covering the view: an edge of an image larger than the view may not
     * come inside it, and an image smaller than the view stays centred on that axis.
     */
    private void fixTrans() {
        Drawable d = getDrawable();
        if (d == null) return;
        // The bitmap's bounds are mapped through the matrix to screen space before the edges are
        // compared.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        int vw = getWidth(), vh = getHeight();
        // A mapped image no wider than the view is centred. A wider one is pulled back when an
        // edge came inside: width 1600 in a 1000 px view with left at 100 gets dx = −100.
        if (r.width() <= vw) dx = (vw - r.width()) / 2f - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < vw) dx = vw - r.right;
        // Same rule on the vertical axis. An image 1200 px tall with bottom at 700 in an 800 px
        // view gets dy = 100.
        if (r.height() <= vh) dy = (vh - r.height()) / 2f - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < vh) dy = vh - r.bottom;
        matrix.postTranslate(dx, dy);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A tool being dragged keeps the gesture.
            if (mode == TouchMode.TOOL || mode == TouchMode.ANNOTATE || mode == TouchMode.ROI || mode == TouchMode.MLINE) {
                // Returning false makes the detector ignore this scale gesture, so a tool, label,
                // ROI or line being dragged keeps both fingers.
                return false;
            }
            // Zoom mode makes the MOVE case of handleTouch do nothing, so the matrix changes only
            // through onScale.
            mode = TouchMode.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the last onScale call, so saveScale accumulates
            // by multiplication.
            float factor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= factor;
            // Clamped factors land exactly on the bounds. From 3.5 with factor 1.5, saveScale
            // would be 5.25, so it becomes 4 and the factor 4 / 3.5 ≈ 1.143.
            if (saveScale > MAX_SCALE) {
                saveScale = MAX_SCALE;
                factor = MAX_SCALE / origScale;
            } else if (saveScale < 1f) {
                saveScale = 1f;
                factor = 1f / origScale;
            }
            // Scales about the fingers' focus point, then fixTrans pulls any edge that came inside
            // the view back out.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTrans();
            setImageMatrix(matrix);
            invalidate();
            return true;
        }
    }

    /**
     * Where a new tool is placed: the centre of the part of the image that is on screen, so a
     * tool never starts outside a zoomed or narrow image. The start methods of UsImageView publish
     * their image size for this call only; anyone else gets null and uses its own default.
     */
    public static Point getInitialCenter(int canvasWidth, int canvasHeight, float[] matrixValues) {
        // The static size is set only between publishInitialImage and clearInitialImage, so calls
        // made outside a start method get null.
        if (sInitialImageW <= 0 || sInitialImageH <= 0 || matrixValues == null) return null;
        // Screen rectangle of the image from the matrix values, then clipped to the canvas.
        float left = matrixValues[Matrix.MTRANS_X];
        float top = matrixValues[Matrix.MTRANS_Y];
        float right = left + sInitialImageW * matrixValues[Matrix.MSCALE_X];
        float bottom = top + sInitialImageH * matrixValues[Matrix.MSCALE_Y];
        // With an 800×600 image at scale 2 shifted by (−400, −100) on a 1000×800 canvas, the image
        // spans −400..1200 by −100..1100 and clips to 0..1000 by 0..800, giving the centre (500,
        // 400).
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(canvasWidth, right);
        bottom = Math.min(canvasHeight, bottom);
        // An image wholly off the canvas has no visible part, so there is no centre.
        if (right <= left || bottom <= top) return null;
        return new Point((int) ((left + right) / 2), (int) ((top + bottom) / 2));
    }

    /**
     * Static, so it holds for any UsImageView; start methods set it right before the view's start
     * call and clear it right after.
     */
    private void publishInitialImage() {
        Drawable d = getDrawable();
        sInitialImageW = d != null ? d.getIntrinsicWidth() : 0;
        sInitialImageH = d != null ? d.getIntrinsicHeight() : 0;
    }

    private void clearInitialImage() {
        sInitialImageW = 0;
        sInitialImageH = 0;
    }

    private float[] currentMatrix() {
        // Refits first, so lengths and placements use the matrix that the next draw will show.
        fitIfNeeded();
        matrix.getValues(matrixValues);
        // Returns a copy, since the scratch array is refilled on every call.
        return matrixValues.clone();
    }
    //endregion

    //region scale of the image
    /**
     * Depth in cm of the image on screen.
     */
    private float getDepthCm() {
        // An imported or split image with its own depth ignores the helper.
        if (!isLiveImage() && importDepth > 0) return importDepth;
        PresentOrPastValueHelper h = helper();
        // Without any helper, the imported depth is the only source; it stays 0 when none was set.
        if (h == null) return importDepth;
        Float depth = h.getDepthValue(usImgType);
        // A missing value counts as 0, which turns off the ruler, lengths and ticks.
        return depth == null ? 0 : depth;
    }

    /**
     * Height in pixels of the frame the depth spans: the helper's image height, or the bitmap's
     * when the helper has none.
     */
    private int getImageHeightPx() {
        PresentOrPastValueHelper h = helper();
        // The helper's stored height wins, since the depth spans the frame the probe produced.
        int height = h != null ? h.getImageHeightPxValue(usImgType) : 0;
        // Otherwise the bitmap's own height is used, when a drawable exists.
        if (height <= 0 && getDrawable() != null) height = getDrawable().getIntrinsicHeight();
        return height;
    }

    /**
     * cm per image pixel; 0 when the depth or the image height is unknown.
     */
    private double getCmPerImagePx() {
        float depth = getDepthCm();
        int height = getImageHeightPx();
        // Either value missing gives 0, so lengths come out as 0 rather than infinite.
        if (depth <= 0 || height <= 0) return 0;
        // A depth of 12 cm over a 600 px image gives 0.02 cm per image pixel.
        return depth / height;
    }

    /**
     * cm per screen pixel at the current zoom. Tools multiply their on-screen lengths by it.
     */
    private double getCmPerPx() {
        float[] m = currentMatrix();
        // A zero vertical scale gives 0 instead of dividing by zero.
        if (m[Matrix.MSCALE_Y] == 0) return 0;
        // Zooming divides the image scale in. At 0.02 cm per image pixel and a matrix scale of 2,
        // one screen pixel is 0.01 cm.
        return getCmPerImagePx() / m[Matrix.MSCALE_Y];
    }
    //endregion

    //region drawing
    @Override
    protected void onDraw(Canvas canvas) {
        // Refit and apply before super.onDraw, so the bitmap and every overlay use the same matrix
        // in this frame.
        fitIfNeeded();
        setImageMatrix(matrix);
        super.onDraw(canvas);

        // One snapshot of the matrix is shared by every overlay drawn in this frame.
        float[] m = currentMatrix();
        double cmPerPx = getCmPerPx();

        // Rulers, probe mark, ROI and M/PW line go under the tools, so the tools stay on top.
        drawCenterLine(canvas, m);
        drawDepthRuler(canvas, m);
        drawHorizontalRuler(canvas, m, cmPerPx);
        drawProbeMark(canvas, m);
        if (roiView.roiOn) roiView.onDraw(canvas, m);
        if (mLineView.lineOn) mLineView.onDraw(canvas, m);

        // Later tools are drawn over earlier ones, as the touch order expects.
        for (Tool<?> tool : new ArrayList<>(zOrder)) {
            // The loop walks a copy of zOrder, so a change to the list during a draw does not
            // disturb this iteration.
            tool.draw(canvas, m, cmPerPx);
        }
        // Labels are drawn over every tool.
        annotateView.onDraw(canvas, m);

        // The combined results are drawn after the tools, over them in the bottom-left corner.
        drawSummaries(canvas);
        if (boundaryMarkerOn) {
            overlayPaint.setColor(Color.BLUE);
            overlayPaint.setStrokeWidth(6);
            // A 6 px blue frame inset 3 px, so the whole stroke stays inside the view. The width
            // goes back to 2 for the next overlay.
            canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, overlayPaint);
            overlayPaint.setStrokeWidth(2);
        }

        // Runs at the end of every draw, so callbacks fire at most once per frame and only for
        // values that differ from the last report.
        reportValueChanges();
    }

    private RectF imageRect(float[] m) {
        Drawable d = getDrawable();
        // Without a drawable there is no image rectangle, and every overlay that needs one skips
        // itself.
        if (d == null) return null;
        // Screen rectangle of the whole bitmap under the matrix; parts of it may be off screen
        // while zoomed.
        return new RectF(m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y],
                m[Matrix.MTRANS_X] + d.getIntrinsicWidth() * m[Matrix.MSCALE_X],
                m[Matrix.MTRANS_Y] + d.getIntrinsicHeight() * m[Matrix.MSCALE_Y]);
    }

    /**
     * Dashed vertical line through the middle of the image.
     */
    private void drawCenterLine(Canvas canvas, float[] m) {
        if (!centerLineOn) return;
        RectF r = imageRect(m);
        if (r == null) return;
        // The line is clipped to the view's height, since a zoomed image may extend past it.
        canvas.drawLine(r.centerX(), Math.max(0, r.top), r.centerX(), Math.min(getHeight(), r.bottom), dashPaint);
    }

    /**
     * One tick per cm down the side of the image, longer every 5 cm, numbered from the skin line.
     * With up/down mirroring the depth grows from the bottom.
     */
    private void drawDepthRuler(Canvas canvas, float[] m) {
        RectF r = imageRect(m);
        // Nothing to draw before resetDepthArray has built ticks for a known depth.
        if (r == null || depthTicks.length == 0) return;
        float depth = getDepthCm();
        if (depth <= 0) return;
        // Without mirroring the ruler sits on the image's right edge, but no closer to the view's
        // edge than depthRulerWidth. Mirrored, it sits on the left.
        float x = mirrorStatus ? Math.max(r.left, depthRulerWidth) : Math.min(r.right, getWidth() - depthRulerWidth);
        // Ticks point into the image: left from a right-edge ruler, right from a left-edge one.
        float dir = mirrorStatus ? 1 : -1;
        overlayPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24);
        for (float cm : depthTicks) {
            // Each tick is placed by its share of the depth. At a 10 cm depth, the 5 cm tick sits
            // halfway down the image.
            float frac = cm / depth;
            float y = mirrorUpDownStatus ? r.bottom - frac * r.height() : r.top + frac * r.height();
            // Every fifth centimetre gets a 20 px tick and a number; the others get 10 px ticks.
            boolean major = Math.round(cm) % 5 == 0;
            float len = major ? 20 : 10;
            canvas.drawLine(x, y, x + dir * len, y, overlayPaint);
            // The 0 cm tick at the skin line carries no number.
            if (major && cm > 0) {
                String label = String.format(Locale.ENGLISH, "%d", Math.round(cm));
                // The number goes outside the tick, right-aligned before a right-edge ruler and 4
                // px past the tick of a mirrored one.
                float tx = mirrorStatus ? x + len + 4 : x - len - 4 - textPaint.measureText(label);
                canvas.drawText(label, tx, y + 8, textPaint);
            }
        }
        // Restores the size the summaries and other text assume.
        textPaint.setTextSize(40);
    }

    /**
     * Horizontal cm scale under the image, when the user setting asks for it.
     */
    private void drawHorizontalRuler(Canvas canvas, float[] m, double cmPerPx) {
        // Off when the user setting is off or the scale is unknown, since ticks need a real
        // cm-per-pixel value.
        if (!Probe.userSettingHorizontalRuler || cmPerPx <= 0) return;
        RectF r = imageRect(m);
        if (r == null) return;
        // Screen pixels per centimetre: 0.01 cm/px gives a tick every 100 px.
        float pxPerCm = (float) (1 / cmPerPx);
        // 10 px above the lower image edge, or above the view's bottom when the image extends past
        // it.
        float y = Math.min(r.bottom, getHeight()) - 10;
        overlayPaint.setColor(Color.WHITE);
        canvas.drawLine(Math.max(0, r.left), y, Math.min(getWidth(), r.right), y, overlayPaint);
        // Ticks start at the image centre and step outwards; each also gets a twin mirrored about
        // the centre, so the scale is symmetric.
        for (float x = r.centerX(); x <= Math.min(getWidth(), r.right); x += pxPerCm) {
            canvas.drawLine(x, y, x, y - 10, overlayPaint);
            float mx = 2 * r.centerX() - x;
            canvas.drawLine(mx, y, mx, y - 10, overlayPaint);
        }
    }

    /**
     * The orientation mark at the probe's marked side: top left, top right when mirrored, at the
     * bottom when the image is upside down.
     */
    private void drawProbeMark(Canvas canvas, float[] m) {
        RectF r = imageRect(m);
        if (r == null) return;
        // 30 px in from the visible corner of the image on the probe's marked side.
        float x = mirrorStatus ? Math.min(getWidth(), r.right) - 30 : Math.max(0, r.left) + 30;
        float y = mirrorUpDownStatus ? Math.min(getHeight(), r.bottom) - 30 : Math.max(0, r.top) + 30;
        overlayPaint.setStyle(Paint.Style.FILL);
        // Filled in the first colour of the measure colour map, and the style is set back to
        // STROKE afterwards.
        overlayPaint.setColor(Color.parseColor(colorMaps[0]));
        canvas.drawCircle(x, y, 10, overlayPaint);
        overlayPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Results that combine several tools: AFI, CCA stenosis, IMT, IVC and the bladder volume. They
     * sit at the bottom left, above each other.
     */
    private void drawSummaries(Canvas canvas) {
        ArrayList<String> lines = new ArrayList<>();

        // AFI sums the quadrant distances present; Q1 at 3.0 cm and Q2 at 2.5 cm show 5.5 cm.
        double afi = 0;
        int quadrants = 0;
        for (Tool<?> tool : obList) {
            if (tool.view instanceof OBQ1ToQ4View) {
                afi += ((OBQ1ToQ4View) tool.view).getDistance();
                quadrants++;
            }
        }
        if (quadrants > 0) {
            // The AFI line appears as soon as one quadrant exists.
            lines.add(mContext.getString(R.string.ob_afi) + " " + String.format(Locale.ENGLISH, "%.1f", afi) + "cm");
        }

        // Needs both slots: slot 0 is the residual lumen, slot 1 the original diameter.
        if (CCAStenosisList.size() == 2) {
            float residual = CCAStenosisList.get(0).view.getDistance();
            float original = CCAStenosisList.get(1).view.getDistance();
            if (original > 0) {
                // Stenosis in percent: residual 0.3 cm over original 0.6 cm gives (1 − 0.5) × 100
                // = 50.0%.
                lines.add("Stenosis " + String.format(Locale.ENGLISH, "%.1f", (1 - residual / original) * 100) + "%");
            }
        }

        double imt = getIMTThickness();
        if (imt > 0) {
            // IMT thickness comes in cm and is shown in mm: 0.065 cm becomes 0.65 mm.
            lines.add("IMT " + String.format(Locale.ENGLISH, "%.2f", imt * 10) + "mm");
        }

        // The IVC lines read the shared IVCEntity values, not this image's tools; ivcText shows
        // --- for a missing value.
        if (ivcDisplayOn && !ivcTracking) {
            lines.add(mContext.getString(R.string.ivc_measure_dmax) + " " + ivcText(IVCEntity.Dmax) + "cm");
            lines.add(mContext.getString(R.string.ivc_measure_dmin) + " " + ivcText(IVCEntity.Dmin) + "cm");
            // Either DI or CI is shown, never both; IVCV is always added.
            if (ivcVentilated) {
                lines.add(mContext.getString(R.string.ivc_measure_di) + " " + ivcText(IVCEntity.DI) + "%");
            } else {
                lines.add(mContext.getString(R.string.ivc_measure_ci) + " " + ivcText(IVCEntity.CI) + "%");
            }
            lines.add(mContext.getString(R.string.ivc_measure_ivcv) + " " + ivcText(IVCEntity.IVCV) + "%");
        }

        // The volume line needs the display switched on and at least one left-plane tool on this
        // image.
        if (bladderVolumeOn && volumeLeftList.size() > 0) {
            lines.add(mContext.getString(R.string.bladder_vol) + " " + bladderVol + "cm\u00B3");
        }

        textPaint.setTextSize(40);
        // Summary text uses the first colour of the map.
        textPaint.setColor(Color.parseColor(colorMaps[0]));
        float y = getHeight() - 20;
        // Lines are drawn from the last up, so the first entry ends highest. With three lines the
        // baselines are h−120, h−70 and h−20.
        for (int i = lines.size() - 1; i >= 0; i--) {
            // Shifted right past the part of the capture the menu covers.
            canvas.drawText(lines.get(i), UiHelper.getMeasureXOffset() + menuLeftInset(), y, textPaint);
            y -= LABEL_LINE;
        }
        textPaint.setColor(Color.WHITE);
    }

    private String ivcText(double value) {
        // Zero, negative, NaN and infinite values all show as ---.
        if (value <= 0 || Double.isNaN(value) || Double.isInfinite(value)) return "---";
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    /**
     * Part of the view covered by the menu while an image is captured.
     */
    private float menuLeftInset() {
        // Half of the menu width per shared image. A 400 px menu with two images side by side
        // gives 400 / 2 / 2 = 100 px.
        return canvasWidthScale > 0 ? (float) menuWidth / canvasWidthScale / 2f : 0;
    }

    /**
     * Tells the screen about values that changed since the last draw: bladder plane lengths,
     * diameters for PW, cardiac volumes and IVC diameters.
     */
    private void reportValueChanges() {
        // Without a listener nothing is compared, and the last* fields keep their old values.
        if (commonCallback == null) return;

        // The right side reports only once all its planes exist. Its value is the product of the
        // plane lengths: 3.0 and 4.0 cm give 12.0.
        if (volumeRightList.size() == volumeRightMaxNum) {
            double r = 1;
            // A length that does not parse counts as 0, so the product becomes 0.
            for (Tool<VolumeRightView> tool : volumeRightList) r *= parseValue(tool.view.getReportDistance());
            // Only a changed product is sent, so an unchanged frame produces no call.
            if (r != lastBladderR) {
                lastBladderR = r;
                commonCallback.onGetBladderVolR(r);
            }
        }
        // The left side works the same way with volumeLeftMaxNum planes; with one plane the value
        // is that plane's length.
        if (volumeLeftList.size() == volumeLeftMaxNum) {
            double l = 1;
            for (Tool<VolumeLeftView> tool : volumeLeftList) l *= parseValue(tool.view.getReportDistance());
            if (l != lastBladderL) {
                lastBladderL = l;
                commonCallback.onGetBladderVolL(l);
            }
        }
        // The PI caliper's distance is compared as the view reports it, and the screen is told to
        // read getDiameter again.
        if (measureVTool != null && measureVTool.view.getDistance() != lastDiameter) {
            lastDiameter = measureVTool.view.getDistance();
            commonCallback.diameterChanged();
        }
        // Same for the PW auto-measure caliper; the screen reads getAutoMeasureDiameter.
        if (pwDiamTool != null && pwDiamTool.view.getDistance() != lastPWDiam) {
            lastPWDiam = pwDiamTool.view.getDistance();
            commonCallback.PWAutoMeasureDiameterChanged();
        }
        // The && keeps updateCardiacEntity, which writes CardiacEntity, from running when this
        // image has no cardiac tool.
        if (!cardiacList.isEmpty() && updateCardiacEntity()) {
            commonCallback.CardiacValue();
        }
        // Likewise, the IVC values are recomputed only when this image holds an IVC tool.
        if (!ivcList.isEmpty() && updateIVCEntity()) {
            commonCallback.UpdateIVCValue();
        }
    }

    /**
     * Report texts that are null or not numbers, such as ---, become 0.
     */
    private static double parseValue(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
    //endregion

    //region tools and touch
    /**
     * One measurement object of customview/ with the calls the view makes on it. The customview
     * classes name these calls differently, so each kind supplies its own.
     */
    private abstract static class Tool<V> {
        /**
         * Menu id or KIND_ constant; the kind switches, findIn, findOB and the clear-all check all
         * compare it.
         */
        final int kind;
        /**
         * The customview object that stores the points and draws; Tool only forwards to it.
         */
        final V view;
        /**
         * Text lines the tool draws in the label column.
         */
        int lines = 1;
        /**
         * A paused tool stays on screen but takes no touches.
         */
        boolean paused = false;
        /**
         * Imported by a preset or the AI: saved images holding one cannot be re-edited.
         */
        boolean preset = false;
        /**
         * Saved number an imported tool shows instead of its slot number; null for none.
         */
        String savedNum = null;

        /**
         * Tools start with one label line, not paused and not preset; the factories adjust lines
         * where needed.
         */
        Tool(int kind, V view) {
            this.kind = kind;
            this.view = view;
        }

        /**
         * Returns true when the tool claims the event; on ACTION_DOWN that makes it the gesture's
         * touchTool.
         */
        abstract boolean touch(MotionEvent e, float[] m);

        /**
         * m is the matrix snapshot of the frame, cmPerPx the screen scale for lengths.
         */
        abstract void draw(Canvas canvas, float[] m, double cmPerPx);

        /**
         * Kinds without a long-press action keep false, so the press arms nothing.
         */
        boolean longPress(MotionEvent e, float[] m) {
            return false;
        }

        /**
         * Only the polygon tools use taps; the rest return false and pass the tap on.
         */
        boolean singleTap(MotionEvent e, float[] m) {
            return false;
        }

        /**
         * True while the tool is still being drawn and takes every touch (an open polygon).
         */
        boolean capturing() {
            // A tool that is still capturing gets every down in findToolForDown, wherever it
            // lands.
            return false;
        }

        /**
         * True once the tool's delete icon was touched; removeTool then takes it out.
         */
        boolean deleted() {
            return false;
        }

        /**
         * Kinds that need no canvas size keep this empty default.
         */
        void canvasSize(int w, int h) {
        }

        /**
         * number is the tool's place in its kind, from 1; y the baseline of its first label line.
         */
        void label(int number, float y) {
        }
    }

    private boolean handleTouch(MotionEvent event) {
        // While the keyboard is up, touches only announce themselves so the screen can close the
        // annotation editor. Nothing else reacts.
        if (keyboardOn) {
            // Only the down of a gesture broadcasts, so one touch sends one broadcast.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mContext != null) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_TOUCH));
            }
            return true;
        }

        // Both detectors see every event before the switch. A ZOOM that onScaleBegin sets during a
        // MOVE makes the switch's MOVE case do nothing.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Refits if needed and takes one snapshot for this event, in the coordinates the tools
        // were drawn with.
        float[] m = currentMatrix();
        PointF point = new PointF(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with no receiver; the checks below pick one, in priority
                // order.
                mode = TouchMode.NONE;
                touchTool = null;
                // A label under the finger wins over every tool.
                if (annotateView.onTouchEvent(event, m)) {
                    mode = TouchMode.ANNOTATE;
                    break;
                }
                // Tools come next, from the top down; see findToolForDown.
                Tool<?> hit = findToolForDown(event, m);
                if (hit != null) {
                    if (hit.deleted()) {
                        // A down on a delete icon removes the tool. The mode stays NONE, so the
                        // rest of this gesture does nothing.
                        removeTool(hit);
                    } else {
                        touchTool = hit;
                        mode = TouchMode.TOOL;
                    }
                    break;
                }
                // The ROI box and then the M/PW line are tried only while shown, and only when no
                // tool or label took the down.
                if (roiView.roiOn && roiView.onTouchEvent(event, m)) {
                    mode = TouchMode.ROI;
                    break;
                }
                if (mLineView.lineOn && mLineView.onTouchEvent(event, m)) {
                    mode = TouchMode.MLINE;
                    break;
                }
                // Both are reset on every unclaimed down: start for the lock distance, last for
                // per-move deltas.
                last.set(point);
                start.set(point);
                // A live image turns drags into gain and depth; a frozen one pans when zoomed.
                if (isLiveImage() && probe != null && probe.isLive() && gestureParamCallback != null) {
                    // A live, scanning image with a gesture listener turns the drag into gain,
                    // colour sensitivity or depth.
                    mode = TouchMode.Gesture_Adjust_Param;
                    startParamGesture(event);
                } else if (saveScale > 1f) {
                    // A frozen image pans only when zoomed; unzoomed it leaves the mode NONE.
                    mode = TouchMode.DRAG;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends a parameter drag, sending stop for a locked direction, and
                // makes the gesture a zoom. A gesture owned by a tool, label, ROI or line is left
                // alone.
                if (mode == TouchMode.DRAG || mode == TouchMode.Gesture_Adjust_Param || mode == TouchMode.NONE) {
                    endParamGesture();
                    mode = TouchMode.ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                switch (mode) {
                    case ANNOTATE:
                        annotateView.onTouchEvent(event, m);
                        break;
                    case TOOL:
                        // mode TOOL is set only together with touchTool, so touchTool is not null
                        // here.
                        touchTool.touch(event, m);
                        break;
                    case ROI:
                        roiView.onTouchEvent(event, m);
                        break;
                    case MLINE:
                        mLineView.onTouchEvent(event, m);
                        break;
                    case DRAG:
                        // Pans by the move since the last event, then fixTrans keeps the image
                        // covering the view.
                        matrix.postTranslate(point.x - last.x, point.y - last.y);
                        fixTrans();
                        setImageMatrix(matrix);
                        last.set(point);
                        break;
                    case Gesture_Adjust_Param:
                        moveParamGesture(point);
                        break;
                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == TouchMode.TOOL && touchTool != null) {
                    // The tool gets the release so it can finish its drag.
                    touchTool.touch(event, m);
                    // Releasing a tool may change an age or a length that the summary and the
                    // labels show.
                    layoutLabels();
                } else if (mode == TouchMode.ROI) {
                    roiView.onTouchEvent(event, m);
                } else if (mode == TouchMode.MLINE) {
                    mLineView.onTouchEvent(event, m);
                } else if (mode == TouchMode.Gesture_Adjust_Param) {
                    // Sends gestureHStop or gestureVStop for a locked direction.
                    endParamGesture();
                } else if (mode == TouchMode.ZOOM && zoomCallback != null) {
                    // The screen hears that the zoom ended only after the last finger leaves.
                    zoomCallback.onZoomDone();
                }
                // Whatever the mode was, the next gesture starts fresh.
                mode = TouchMode.NONE;
                touchTool = null;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mode == TouchMode.ZOOM) {
                    if (zoomCallback != null) zoomCallback.onZoomDone();
                    // The finger left on the screen goes on panning.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    // The pan base moves to the finger still down, so the next MOVE does not jump
                    // by the distance between the two fingers.
                    last.set(event.getX(remaining), event.getY(remaining));
                    // After a pinch back to the fit, the remaining finger does nothing.
                    mode = saveScale > 1f ? TouchMode.DRAG : TouchMode.NONE;
                }
                break;
            default:
                break;
        }
        // Every event redraws, which also runs reportValueChanges.
        invalidate();
        return true;
    }

    /**
     * A tool still being drawn takes every touch. Otherwise the newest tool under the finger wins,
     * since it is drawn on top.
     */
    private Tool<?> findToolForDown(MotionEvent event, float[] m) {
        // First pass: an open polygon or other capturing tool takes the down wherever it lands,
        // and gets it through touch.
        for (int i = zOrder.size() - 1; i >= 0; i--) {
            Tool<?> tool = zOrder.get(i);
            if (!tool.paused && tool.capturing()) {
                tool.touch(event, m);
                return tool;
            }
        }
        for (int i = zOrder.size() - 1; i >= 0; i--) {
            Tool<?> tool = zOrder.get(i);
            if (tool.paused) continue;
            // Second pass, from the top down: each tool's touch receives the down until one claims
            // it, so tools under the claiming one never see it. A tool whose delete icon was hit
            // is returned even without a claim.
            if (tool.touch(event, m) || tool.deleted()) {
                return tool;
            }
        }
        return null;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps are tested in the current image coordinates, like downs.
            float[] m = currentMatrix();
            boolean used = false;
            // An open polygon takes the tap first: the first tap fixes its start, the next closes it.
            for (int i = zOrder.size() - 1; i >= 0 && !used; i--) {
                // From the top down, the first tool that uses the tap stops the search.
                Tool<?> tool = zOrder.get(i);
                if (!tool.paused && tool.singleTap(e, m)) {
                    used = true;
                    // A tap on a delete icon removes the tool at once.
                    if (tool.deleted()) removeTool(tool);
                }
            }
            if (!used) {
                // Unused taps go to the labels, with this image's tag for the editor broadcast.
                used = annotateView.onSingleTapConfirmed(e, m, annotateType());
            }
            if (!used) {
                // A tap nothing used reaches the view's click listener.
                performClick();
            }
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Every tool decides from the point whether the press is on it and arms its delete
            // icon.
            float[] m = currentMatrix();
            // Labels and every active tool each get the long press, over a copy of zOrder, so
            // several tools under the finger can arm their icons together.
            annotateView.onLongPress(e, m);
            for (Tool<?> tool : new ArrayList<>(zOrder)) {
                // Paused tools ignore long presses, like touches.
                if (!tool.paused) tool.longPress(e, m);
            }
            invalidate();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap on a zoomed image goes back to the whole image.
            if (saveScale > 1f) {
                // Returns to the fit and tells the screen the zoom ended.
                fitScreen();
                return true;
            }
            // An unzoomed double tap is not consumed.
            return false;
        }
    }

    /**
     * Puts a new tool at slot index of its kind, replacing the tool already in that slot.
     */
    private <V> Tool<V> placeTool(ArrayList<Tool<V>> list, int index, Tool<V> tool) {
        // A negative slot appends. A slot at or past the list's end also appends, so slot 5 in a
        // list of two becomes slot 2.
        if (index < 0) index = list.size();
        if (index < list.size()) {
            // Replacing keeps the old tool's place in zOrder, so the new one is drawn and labelled
            // where the old one was.
            Tool<V> old = list.set(index, tool);
            int z = zOrder.indexOf(old);
            zOrder.set(z, tool);
        } else {
            list.add(tool);
            zOrder.add(tool);
        }
        // The new tool gets the current canvas size before it is first drawn.
        tool.canvasSize(getWidth(), getHeight());
        // Renumbers and restacks every label, since the new tool may add label lines.
        layoutLabels();
        invalidate();
        return tool;
    }

    /**
     * Removes one tool after its delete icon was touched. Its kind's index closes up, and the
     * results that depended on it are withdrawn.
     */
    private void removeTool(Tool<?> tool) {
        // Gone from drawing and hit tests first; the branches below remove it from its kind.
        zOrder.remove(tool);
        // List.remove returns true only for the list that held the tool, so the chain stops at its
        // kind. The index becomes the last slot: with three distances, deleting one leaves two and
        // measureIndex 1, so the next start with measureIndex + 1 appends a third.
        if (measureList.remove(tool)) measureIndex = measureList.size() - 1;
        else if (ellipseList.remove(tool)) ellipseIndex = ellipseList.size() - 1;
        else if (markList.remove(tool)) markIndex = markList.size() - 1;
        else if (arrowList.remove(tool)) arrowIndex = arrowList.size() - 1;
        else if (angleList.remove(tool)) angleIndex = angleList.size() - 1;
        else if (polygonList.remove(tool)) polygonIndex = polygonList.size() - 1;
        else if (adjPolygonList.remove(tool)) adjPolygonIndex = adjPolygonList.size() - 1;
        else if (hipJointList.remove(tool)) hipJointIndex = hipJointList.size() - 1;
        else if (CCAStenosisList.remove(tool)) CCAStenosisIndex = CCAStenosisList.size() - 1;
        else if (FOLList.remove(tool)) FOLIndex = FOLList.size() - 1;
        else if (canineHDBDList.remove(tool)) obCanineHDBDIndex = canineHDBDList.size() - 1;
        else if (volumeLeftList.remove(tool) || volumeRightList.remove(tool)) {
            // Left and right planes share one volume, so both indexes are set again and both sides
            // will report afresh.
            volumeLeftIndex = volumeLeftList.size() - 1;
            volumeRightIndex = volumeRightList.size() - 1;
            lastBladderL = lastBladderR = Double.NaN;
            // Without all three planes there is no volume.
            if (commonCallback != null) commonCallback.onCanShowBladderVol(false);
        } else if (obList.remove(tool)) {
            // The OB count of measurements without a fetal age never goes below 0.
            if (isOBOthers(tool.kind) && OBFetalAgeOthers > 0) OBFetalAgeOthers--;
        } else if (cardiacList.remove(tool)) {
            // Zeroes the removed tool's CardiacEntity entry and recomputes the derived values; the
            // NaN below makes the next draw report.
            clearCardiacValue(tool.kind);
            lastCardiacSignature = Double.NaN;
        } else if (ivcList.remove(tool)) {
            // Zeroes Dmax or Dmin and the indexes derived from them.
            clearIVCValue(tool.kind);
        } else if (imtList.remove(tool)) {
            // nothing derived besides the IMT summary
        } else if (tool == measureVTool) {
            // The single calipers are cleared by identity, since they sit in no list.
            measureVTool = null;
        } else if (tool == pwDiamTool) {
            pwDiamTool = null;
        }
        // Labels of the kind close up, so the others renumber 1, 2, and so on.
        layoutLabels();
        invalidate();
        // Runs after the tool is gone, so the emptiness checks see the lists without it.
        reportEquivalentClearAll(tool);
    }

    /**
     * Deleting the last tool by hand is the same as the screen's Clear: the summary tables go once
     * no OB or cardiac tool is left, the measuring state and the dual button once nothing is left.
     */
    private void reportEquivalentClearAll(Tool<?> removed) {
        // Without a listener there is nobody to tell.
        if (commonCallback == null) return;
        int k = removed.kind;
        // Inclusive id ranges of AppConstant; an OB id outside all four ranges does not close the
        // table when its tool is deleted.
        boolean obTool = (k >= AppConstant.OB_AC && k <= AppConstant.OB_GS) || (k >= AppConstant.OB_Q1 && k <= AppConstant.OB_Q4)
                || (k >= AppConstant.OB_CANINE_GS && k <= AppConstant.OB_FELINE_BD) || (k >= AppConstant.OB_TCD && k <= AppConstant.OB_EQUINE_EOD);
        // ED/ES area and length form one range; LVOT and LA/AO are matched singly.
        boolean cardiacTool = (k >= AppConstant.EDArea && k <= AppConstant.ESLength) || k == AppConstant.LVOT || k == AppConstant.LAAORatio;
        boolean tableTool = obTool || cardiacTool;
        // The table closes only when the removed tool fed it and no OB, canine HD/BD or cardiac
        // tool is left.
        if (tableTool && obList.isEmpty() && canineHDBDList.isEmpty() && cardiacList.isEmpty()) {
            commonCallback.EquivalentClearAll(AppConstant.EquivalentClearAllId.Close_Table);
        }
        // With no tool left at all, the screen gets both the default clear and the restore of the
        // dual button.
        if (zOrder.isEmpty()) {
            commonCallback.EquivalentClearAll(AppConstant.EquivalentClearAllId.Default);
            commonCallback.EquivalentClearAll(AppConstant.EquivalentClearAllId.Restore_Dual_Button);
        }
    }

    private void removeAll(ArrayList<? extends Tool<?>> list) {
        // The list's tools leave zOrder first, then the list is emptied; the other kinds' labels
        // move up.
        zOrder.removeAll(list);
        list.clear();
        layoutLabels();
        invalidate();
    }

    /**
     * Numbers each tool within its kind and stacks the labels down the left column in the order
     * the tools were made.
     */
    private void layoutLabels() {
        // Baselines stack down the label column in zOrder order. A distance (1 line), an ellipse
        // (2 lines) and a mark (0 lines) get 60, 110 and 210.
        float y = LABEL_TOP;
        // In portrait the column starts one line lower.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) y += LABEL_LINE;
        for (Tool<?> tool : zOrder) {
            tool.label(numberInKind(tool), y);
            y += tool.lines * LABEL_LINE;
        }
    }

    private int numberInKind(Tool<?> tool) {
        for (ArrayList<? extends Tool<?>> list : kindLists()) {
            // The first list holding the tool gives its 1-based place.
            int i = list.indexOf(tool);
            if (i >= 0) return i + 1;
        }
        // Tools in no list, the PI and PW calipers, are labelled 1.
        return 1;
    }

    private ArrayList<ArrayList<? extends Tool<?>>> kindLists() {
        // A new kind list must be added here as well, or its tools are all labelled 1.
        ArrayList<ArrayList<? extends Tool<?>>> lists = new ArrayList<>();
        lists.add(measureList);
        lists.add(ellipseList);
        lists.add(markList);
        lists.add(arrowList);
        lists.add(angleList);
        lists.add(polygonList);
        lists.add(adjPolygonList);
        lists.add(volumeLeftList);
        lists.add(volumeRightList);
        lists.add(hipJointList);
        lists.add(CCAStenosisList);
        lists.add(FOLList);
        lists.add(canineHDBDList);
        lists.add(obList);
        lists.add(cardiacList);
        lists.add(ivcList);
        lists.add(imtList);
        return lists;
    }

    private int color(int index) {
        // A negative slot takes the first colour, and larger slots wrap around. With n colours,
        // slot n + 2 takes colour 2.
        return Color.parseColor(colorMaps[Math.max(0, index) % colorMaps.length]);
    }

    /**
     * The tag AnnotateView puts on its edit broadcast, which tells the screen where the editor
     * goes: on the left or right image of a pair, or on the single image.
     */
    private String annotateType() {
        // A tag set by the screen overrides the derived one.
        if (annoteType != null) return annoteType;
        // The left bladder view is found by its layout id, whatever the dual state.
        if (getId() == R.id.image_view_bladder1) return LEFT_IMG;
        return isDualStatus ? RIGHT_IMG : UP_IMG;
    }
    //endregion

    //region tool factories
    private Tool<MeasureView> newMeasureTool(int kind, int colorIndex, String name) {
        // Each new distance gets its slot's colour and the current line style; imports override
        // the colour afterwards.
        MeasureView view = new MeasureView();
        view.init(mContext);
        view.setMeasureColor(color(colorIndex));
        view.setLineStyle(measureLineStyle);
        // Named distances, such as cardiac lengths, show the name instead of the default text.
        if (name != null) view.setMeasureName(name);
        // The anonymous Tool only forwards each call to the MeasureView method that does it, since
        // the customview classes name those methods differently.
        return new Tool<MeasureView>(kind, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            // The delete flag is read on every hit test and tap.
            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                // Number and baseline are set together, so a label moves and renumbers in one
                // layout pass.
                view.setDistanceTextNum(String.valueOf(number));
                view.setTextDistanceY(y);
            }
        };
    }

    private Tool<EllipseRotateView> newEllipseTool(int colorIndex) {
        EllipseRotateView view = new EllipseRotateView();
        // The ellipse view is always started in B mode.
        view.init(mContext, Probe.EnumMode.MODE_B);
        view.setEllipseColor(color(colorIndex));
        Tool<EllipseRotateView> tool = new Tool<EllipseRotateView>(AppConstant.ELLIPSE, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                view.setAreaTextNum(String.valueOf(number));
                view.setTextY(y);
            }
        };
        // An ellipse label takes two lines in the column.
        tool.lines = 2;
        return tool;
    }

    private Tool<StarView> newMarkTool(int index) {
        StarView view = new StarView();
        view.init(mContext);
        // Slot numbers past the icon list clamp to the last icon, and negative ones to the first.
        int i = Math.max(0, Math.min(index, markImage.length - 1));
        // The name goes with the icon, so exports carry the name rather than the resource id.
        view.setBitmap(markImage[i], markImageName[i]);
        Tool<StarView> tool = new Tool<StarView>(AppConstant.MARK, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            // A mark has no length, so the scale is not passed on.
            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }
        };
        // Marks take no room in the label column.
        tool.lines = 0;
        return tool;
    }

    private Tool<ArrowView> newArrowTool(int colorIndex) {
        ArrowView view = new ArrowView();
        view.init(mContext);
        view.setArrowColor(color(colorIndex));
        Tool<ArrowView> tool = new Tool<ArrowView>(AppConstant.ARROW, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                view.setDistanceTextNum(String.valueOf(number));
                view.setTextDistanceY(y);
            }
        };
        // Arrows set a number and baseline but take no room, so the next label sits on the same
        // line.
        tool.lines = 0;
        return tool;
    }

    private Tool<AngleView> newAngleTool(int colorIndex) {
        AngleView view = new AngleView();
        view.init(mContext);
        view.setAngleColor(color(colorIndex));
        return new Tool<AngleView>(AppConstant.AngleMeasure, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            // AngleView spells its delete getter differently; the hip joint and several OB views
            // use this spelling too.
            @Override
            boolean deleted() { return view.getDoDelete(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                // The angle's number; its x position is set apart by setTextOffsetX.
                view.setAngleTextNum(String.valueOf(number));
                view.setTextY(y);
            }
        };
    }

    private Tool<PolygonView> newPolygonTool(int kind, int colorIndex) {
        PolygonView view = new PolygonView();
        view.init(mContext, kind);
        view.setPolygonColor(color(colorIndex));
        // Area changes come back through PolygonChange on this view.
        view.initPolygonDataCallback(this);
        return new Tool<PolygonView>(kind, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            // Polygons are built from taps: the first fixes the start point and later taps add or
            // close.
            @Override
            boolean singleTap(MotionEvent e, float[] m) { return view.onSingleTapConfirmed(e, m); }

            // Until the outline is closed, the polygon takes every down.
            @Override
            boolean capturing() { return !view.getFinish(); }

            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                view.setAreaTextNum(String.valueOf(number));
                view.setTextY(y);
            }
        };
    }

    /**
     * kind 56 is the user's adjustable polygon, 28/30 the cardiac areas and 48/49 the IMT lines.
     */
    private Tool<AdjPolygonView> newAdjPolygonTool(int kind, int colorIndex) {
        AdjPolygonView view = new AdjPolygonView();
        // The kind is passed on, so cardiac and IMT outlines can behave differently from user
        // polygons.
        view.init(mContext, kind);
        view.setPolygonColor(color(colorIndex));
        view.initPolygonDataCallback(this);
        Tool<AdjPolygonView> tool = new Tool<AdjPolygonView>(kind, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean singleTap(MotionEvent e, float[] m) { return view.onSingleTapConfirmed(e, m); }

            @Override
            boolean capturing() { return !view.getFinish(); }

            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                view.setAreaTextNum(String.valueOf(number));
                view.setTextY(y);
            }
        };
        // IMT lines take no label room; their result is the IMT summary line.
        if (kind == AppConstant.IMTLineOne || kind == AppConstant.IMTLineTwo) tool.lines = 0;
        return tool;
    }

    private Tool<VolumeLeftView> newVolumeLeftTool(int colorIndex) {
        VolumeLeftView view = new VolumeLeftView();
        view.init(mContext);
        view.setVolumeLeftColor(color(colorIndex));
        return new Tool<VolumeLeftView>(AppConstant.VolumeL, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void label(int number, float y) {
                // A saved plane keeps the number it was saved with instead of its slot number.
                view.setDistanceTextNum(savedNum != null ? savedNum : String.valueOf(number));
                view.setTextDistanceY(y);
            }
        };
    }

    private Tool<VolumeRightView> newVolumeRightTool(int colorIndex) {
        VolumeRightView view = new VolumeRightView();
        view.init(mContext);
        view.setVolumeRightColor(color(colorIndex));
        return new Tool<VolumeRightView>(AppConstant.VolumeR, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            // The preset id lets the view drop the side letter for some presets.
            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx, presetId); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelet(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                // Same saved-number rule as the left planes.
                view.setDistanceTextNum(savedNum != null ? savedNum : String.valueOf(number));
                view.setTextDistanceY(y);
            }
        };
    }
    //endregion

    //region distance, ellipse, mark, arrow, angle, polygon
    public int getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(int measureIndex) {
        this.measureIndex = measureIndex;
    }

    public void startMeasure() {
        // The colour comes from the slot the caller set.
        Tool<MeasureView> tool = newMeasureTool(AppConstant.DISTANCE, measureIndex, null);
        // The image size is published only for the duration of the start call, so getInitialCenter
        // can place the new tool on the visible part.
        publishInitialImage();
        // The view places its points from the canvas size and the current matrix.
        tool.view.startMeasure(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        // Placed last, so the tool joins zOrder already positioned.
        placeTool(measureList, measureIndex, tool);
    }

    public void stopMeasure() {
        removeAll(measureList);
    }

    /**
     * A distance from a saved image (preset false) or from the AI (preset true, named by the
     * screen, in mm when unitMM). The points are image coordinates; distance is the saved length in
     * cm, reported until the first draw measures it again (-1: unknown).
     */
    public void startImportMeasure(int index, int x1, int y1, int x2, int y2, float distance, int drawColor,
                                   boolean preset, boolean unitMM, String name) {
        // An empty name is treated like no name.
        Tool<MeasureView> tool = newMeasureTool(AppConstant.DISTANCE, index, name == null || name.isEmpty() ? null : name);
        tool.view.setMeasureColor(drawColor);
        tool.view.setUnitMM(unitMM);
        tool.view.startImportMeasure(getWidth(), getHeight(), x1, y1, x2, y2);
        // -1 leaves the distance to the view; any other value shows the saved length until the
        // view measures again.
        if (distance >= 0) tool.view.setDistance(distance);
        tool.preset = preset;
        // The caller's slot becomes the current one, so the next read + 1 follows the imported
        // tools.
        measureIndex = index;
        placeTool(measureList, index, tool);
    }

    public int getEllipseIndex() {
        return ellipseIndex;
    }

    public void setEllipseIndex(int ellipseIndex) {
        this.ellipseIndex = ellipseIndex;
    }

    public void startEllipse() {
        Tool<EllipseRotateView> tool = newEllipseTool(ellipseIndex);
        publishInitialImage();
        // Same publish, start, clear order as startMeasure.
        tool.view.startEllipse(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        placeTool(ellipseList, ellipseIndex, tool);
    }

    public void stopEllipse() {
        removeAll(ellipseList);
    }

    /**
     * The area is recomputed from the points on the next draw.
     */
    public void startImportEllipse(int index, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
                                   int xMid, int yMid, float area, int drawColor) {
        Tool<EllipseRotateView> tool = newEllipseTool(index);
        tool.view.setEllipseColor(drawColor);
        // The four axis ends and the centre are passed in image coordinates.
        tool.view.startImportEllipse(getWidth(), getHeight(), x1, y1, x2, y2, x3, y3, x4, y4, xMid, yMid);
        ellipseIndex = index;
        placeTool(ellipseList, index, tool);
    }

    public int getMarkIndex() {
        return markIndex;
    }

    public void setMarkIndex(int markIndex) {
        this.markIndex = markIndex;
    }

    public void startMark() {
        // Slots at or past the icon list are refused, so no mark repeats an icon through clamping.
        if (markIndex >= markImage.length) return;
        Tool<StarView> tool = newMarkTool(markIndex);
        tool.view.startMark(getWidth(), getHeight(), currentMatrix());
        placeTool(markList, markIndex, tool);
    }

    public void stopMark() {
        removeAll(markList);
    }

    /**
     * resId is the mark's saved icon name; a plain number is taken as the mark index.
     */
    public void startImportMark(int index, int x, int y, String resId) {
        // A known icon name maps to its index: "measurement_star_green" gives 1.
        int image = Arrays.asList(markImageName).indexOf(resId);
        if (image < 0) {
            try {
                // Otherwise a number is taken as the icon index. Text that is not a number falls
                // back to the slot.
                image = Integer.parseInt(resId);
            } catch (NumberFormatException e) {
                image = index;
            }
            // Out-of-range indexes clamp to the slot, itself kept within the icon list.
            if (image < 0 || image >= markImage.length) image = Math.max(0, Math.min(index, markImage.length - 1));
        }
        Tool<StarView> tool = newMarkTool(image);
        // Positions the mark at the saved image point; StarView names this call startImportArrow.
        tool.view.startImportArrow(getWidth(), getHeight(), x, y);
        // The mark slot follows the import, as for the other kinds.
        markIndex = index;
        placeTool(markList, index, tool);
    }

    public int getArrowIndex() {
        return arrowIndex;
    }

    public void setArrowIndex(int arrowIndex) {
        this.arrowIndex = arrowIndex;
    }

    public void startArrow() {
        Tool<ArrowView> tool = newArrowTool(arrowIndex);
        publishInitialImage();
        tool.view.startArrow(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        placeTool(arrowList, arrowIndex, tool);
    }

    public void stopArrow() {
        removeAll(arrowList);
    }

    public void startImportArrow(int index, int x1, int y1, int x2, int y2, int drawColor) {
        Tool<ArrowView> tool = newArrowTool(index);
        tool.view.setArrowColor(drawColor);
        tool.view.startImportArrow(getWidth(), getHeight(), x1, y1, x2, y2);
        arrowIndex = index;
        placeTool(arrowList, index, tool);
    }

    public int getAngleIndex() {
        return angleIndex;
    }

    public void setAngleIndex(int angleIndex) {
        this.angleIndex = angleIndex;
    }

    public void startAngle() {
        Tool<AngleView> tool = newAngleTool(angleIndex);
        publishInitialImage();
        // The angle is told whether the menu covers the right edge, so its value text starts clear
        // of it.
        tool.view.startAngle(getWidth(), getHeight(), currentMatrix(), angleHasMenu);
        clearInitialImage();
        placeTool(angleList, angleIndex, tool);
    }

    public void stopAngle() {
        removeAll(angleList);
    }

    /**
     * The angle itself is measured again from the three points.
     */
    public void startImportAngle(int index, float peakX, float peakY, float leftX, float leftY,
                                 float rightX, float rightY, int angle, int drawColor) {
        Tool<AngleView> tool = newAngleTool(index);
        tool.view.setAngleColor(drawColor);
        // The angle view also gets the current matrix, unlike most imports.
        tool.view.startImportAngle(getWidth(), getHeight(), currentMatrix(), peakX, peakY, leftX, leftY, rightX, rightY);
        // The text offset follows the menu state at import time.
        tool.view.setTextOffsetX(angleHasMenu);
        angleIndex = index;
        placeTool(angleList, index, tool);
    }

    /**
     * Angle values sit at the right edge, further in when the menu covers it.
     */
    public void setAngleViewTextX(boolean hasMenu) {
        angleHasMenu = hasMenu;
        // Existing angles move their text too, not only new ones.
        for (Tool<AngleView> tool : angleList) {
            tool.view.setTextOffsetX(hasMenu);
        }
        invalidate();
    }

    public int getPolygonIndex() {
        return polygonIndex;
    }

    public void setPolygonIndex(int polygonIndex) {
        this.polygonIndex = polygonIndex;
    }

    public void startPolygon() {
        Tool<PolygonView> tool = newPolygonTool(AppConstant.Polygon, polygonIndex);
        publishInitialImage();
        // Same publish, start, clear order as startMeasure.
        tool.view.startPolygon(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        placeTool(polygonList, polygonIndex, tool);
    }

    public void stopPolygon() {
        removeAll(polygonList);
    }

    public void startImportPolygon(int index, ArrayList<Float> xs, ArrayList<Float> ys, float startX, float startY,
                                   float mouseX, float mouseY, float area, int drawColor) {
        Tool<PolygonView> tool = newPolygonTool(AppConstant.Polygon, index);
        tool.view.setPolygonColor(drawColor);
        tool.view.startImportPolygon(getWidth(), getHeight(), xs, ys, startX, startY, mouseX, mouseY);
        polygonIndex = index;
        placeTool(polygonList, index, tool);
    }

    public int getAdjPolygonIndex() {
        return adjPolygonIndex;
    }

    public void setAdjPolygonIndex(int adjPolygonIndex) {
        this.adjPolygonIndex = adjPolygonIndex;
    }

    public void startAdjPolygon() {
        Tool<AdjPolygonView> tool = newAdjPolygonTool(AppConstant.AdjPolygon, adjPolygonIndex);
        publishInitialImage();
        // The adjustable polygon uses the same start call name as the plain polygon.
        tool.view.startPolygon(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        placeTool(adjPolygonList, adjPolygonIndex, tool);
    }

    public void stopAdjPolygon() {
        removeAll(adjPolygonList);
    }

    public void startImportAdjPolygon(int index, ArrayList<Float> xs, ArrayList<Float> ys, float startX, float startY,
                                      float mouseX, float mouseY, float area, int drawColor) {
        Tool<AdjPolygonView> tool = newAdjPolygonTool(AppConstant.AdjPolygon, index);
        tool.view.setPolygonColor(drawColor);
        // Saved points, start point and last pointer point come back as they were exported.
        tool.view.startImportPolygon(getWidth(), getHeight(), xs, ys, startX, startY, mouseX, mouseY);
        adjPolygonIndex = index;
        placeTool(adjPolygonList, index, tool);
    }

    /**
     * Line style of new distances: AppConstant.SysDistanceLine value.
     */
    public void setMeasureLineStyle(int style) {
        measureLineStyle = style;
        // The distances already on screen are restyled as well.
        for (Tool<MeasureView> tool : measureList) tool.view.setLineStyle(style);
        invalidate();
    }
    //endregion

    //region bladder volume
    public int getVolumeLeftIndex() {
        return volumeLeftIndex;
    }

    public void setVolumeLeftIndex(int volumeLeftIndex) {
        this.volumeLeftIndex = volumeLeftIndex;
    }

    public void startVolumeLeft() {
        Tool<VolumeLeftView> tool = newVolumeLeftTool(volumeLeftIndex);
        publishInitialImage();
        // Same publish, start, clear order as startMeasure.
        tool.view.startVolumeLeft(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        // The next draw reports the left side again once all its planes exist.
        lastBladderL = Double.NaN;
        placeTool(volumeLeftList, volumeLeftIndex, tool);
    }

    public void stopVolumeLeft() {
        // The left value is reset, so a replacement plane is reported even if its length happens
        // to match.
        removeAll(volumeLeftList);
        lastBladderL = Double.NaN;
    }

    /**
     * textNum is the plane's saved number (null: the slot number); preset marks an AI plane.
     */
    public void startImportVolumeLeft(int index, int x1, int y1, int x2, int y2, String textNum, int drawColor, boolean preset) {
        Tool<VolumeLeftView> tool = newVolumeLeftTool(index);
        // The saved colour replaces the slot colour.
        tool.view.setVolumeLeftColor(drawColor);
        tool.view.startImportVolumeLeft(getWidth(), getHeight(), x1, y1, x2, y2);
        tool.preset = preset;
        volumeLeftIndex = index;
        // Set before placeTool, whose layout pass then uses the saved number.
        tool.savedNum = textNum;
        lastBladderL = Double.NaN;
        placeTool(volumeLeftList, index, tool);
        // The saved number is written again after placing.
        if (textNum != null) tool.view.setDistanceTextNum(textNum);
    }

    public int getVolumeRightIndex() {
        return volumeRightIndex;
    }

    public void setVolumeRightIndex(int volumeRightIndex) {
        this.volumeRightIndex = volumeRightIndex;
    }

    public void startVolumeRight() {
        // Right planes take the colour after their slot: slot 0 gets colour 1.
        Tool<VolumeRightView> tool = newVolumeRightTool(volumeRightIndex + 1);
        publishInitialImage();
        tool.view.startVolumeRight(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        // The next draw reports the right side again once all its planes exist.
        lastBladderR = Double.NaN;
        placeTool(volumeRightList, volumeRightIndex, tool);
    }

    public void stopVolumeRight() {
        removeAll(volumeRightList);
        lastBladderR = Double.NaN;
    }

    public void startImportVolumeRight(int index, int x1, int y1, int x2, int y2, String textNum, int drawColor, boolean preset) {
        // Same colour shift as startVolumeRight.
        Tool<VolumeRightView> tool = newVolumeRightTool(index + 1);
        tool.view.setVolumeRightColor(drawColor);
        tool.view.startImportVolumeRight(getWidth(), getHeight(), x1, y1, x2, y2);
        tool.preset = preset;
        volumeRightIndex = index;
        tool.savedNum = textNum;
        // Forces a new right-side report for the imported plane.
        lastBladderR = Double.NaN;
        placeTool(volumeRightList, index, tool);
        if (textNum != null) tool.view.setDistanceTextNum(textNum);
    }

    /**
     * Shows or hides the bladder volume set by setBladderVol. Turning it on sends the plane
     * lengths again.
     */
    public void toggleBladderVolume(boolean on) {
        bladderVolumeOn = on;
        // Both sides are reset, so turning the display on sends both products again on the next
        // draw.
        lastBladderL = lastBladderR = Double.NaN;
        invalidate();
    }

    /**
     * The volume worked out by the screen from the lengths of all three planes, in cm³.
     */
    public void setBladderVol(String vol) {
        // Stored as given; nothing here recomputes it.
        bladderVol = vol;
        invalidate();
    }
    //endregion

    //region hip joint, CCA stenosis, FOL
    public int getHipJointIndex() {
        return hipJointIndex;
    }

    public void setHipJointIndex(int hipJointIndex) {
        this.hipJointIndex = hipJointIndex;
    }

    /**
     * direction 0 is the left hip, 1 the right one.
     */
    public void startHipJoint(int direction) {
        HipJointView view = new HipJointView();
        view.init(mContext);
        // Colour by the current slot.
        view.setHipJointColor(color(hipJointIndex));
        // Direction is set before start, so the view can lay out its lines for that side.
        view.setDirection(direction);
        view.startHipJoint(getWidth(), getHeight(), currentMatrix());
        Tool<HipJointView> tool = new Tool<HipJointView>(AppConstant.HipJoint, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelete(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            // The hip joint gets only a baseline, no number.
            @Override
            void label(int number, float y) { view.setTextY(y); }
        };
        // Goes into the current slot like the other kinds.
        placeTool(hipJointList, hipJointIndex, tool);
    }

    public void stopHipJoint() {
        removeAll(hipJointList);
    }

    public void setHipJointDirection(int index, int direction) {
        // Slots outside the list are ignored.
        if (index >= 0 && index < hipJointList.size()) {
            hipJointList.get(index).view.setDirection(direction);
            invalidate();
        }
    }

    public int getCCAStenosisIndex() {
        return CCAStenosisIndex;
    }

    public void setCCAStenosisIndex(int CCAStenosisIndex) {
        this.CCAStenosisIndex = CCAStenosisIndex;
    }

    /**
     * Slot 0 is the residual lumen, slot 1 the original diameter, placed lower on the image. The
     * stenosis follows in the summary once both exist.
     */
    public void startCCAStenosis() {
        CCAStenosisView view = new CCAStenosisView();
        view.init(mContext);
        // Colour by slot, as for the other kinds.
        view.setMeasureColor(color(CCAStenosisIndex));
        // Its text starts at the same x as the other measure labels.
        view.setTextDistanceX(UiHelper.getMeasureXOffset());
        // The slot is passed, so the view can place the residual and the original at different
        // heights.
        view.startCCAStenosis(getWidth(), getHeight(), currentMatrix(), CCAStenosisIndex);
        Tool<CCAStenosisView> tool = new Tool<CCAStenosisView>(AppConstant.CCAStenosis, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelete(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                view.setDistanceTextNum(String.valueOf(number));
                // The same number is written as the label number and as the index text.
                view.setDistanceTextIdx(String.valueOf(number));
                view.setTextDistanceY(y);
            }
        };
        placeTool(CCAStenosisList, CCAStenosisIndex, tool);
    }

    public void stopCCAStenosis() {
        removeAll(CCAStenosisList);
    }

    public int getFOLIndex() {
        return FOLIndex;
    }

    public void setFOLIndex(int FOLIndex) {
        this.FOLIndex = FOLIndex;
    }

    public void startFOL() {
        FOLView view = new FOLView();
        view.init(mContext);
        // Colour by slot.
        view.setMeasureColor(color(FOLIndex));
        // FOLView starts with a call named like the distance's.
        view.startMeasure(getWidth(), getHeight(), currentMatrix());
        Tool<FOLView> tool = new Tool<FOLView>(AppConstant.FOL, view) {
            @Override
            boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

            @Override
            void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

            @Override
            boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

            @Override
            boolean deleted() { return view.getDoDelete(); }

            @Override
            void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

            @Override
            void label(int number, float y) {
                // FOL takes its number as an int, unlike most views.
                view.setDistanceTextIdx(number);
                view.setTextDistanceY(y);
            }
        };
        // Takes as many label lines as the view reports values.
        tool.lines = view.getMeasureValueCnt();
        placeTool(FOLList, FOLIndex, tool);
    }

    public void stopFOL() {
        removeAll(FOLList);
    }
    //endregion

    //region OB
    private static boolean isOBOthers(int id) {
        // Ids counted in OBFetalAgeOthers: IOD, OOD, CM and the inclusive range from LVD to IT.
        return id == AppConstant.OB_IOD || id == AppConstant.OB_OOD || id == AppConstant.OB_CM
                || (id >= AppConstant.OB_LVD && id <= AppConstant.OB_IT);
    }

    private int obNameRes(int id) {
        // Name of the OB length for its label.
        switch (id) {
            case AppConstant.OB_TCD: return R.string.ob_tcd;
            case AppConstant.OB_IOD: return R.string.ob_iod;
            case AppConstant.OB_OOD: return R.string.ob_ood;
            case AppConstant.OB_CM: return R.string.ob_cm;
            case AppConstant.OB_TL: return R.string.ob_tl;
            case AppConstant.OB_FIB: return R.string.ob_fib;
            case AppConstant.OB_HL: return R.string.ob_hl;
            case AppConstant.OB_RAD: return R.string.ob_rad;
            case AppConstant.OB_UL: return R.string.ob_ul;
            case AppConstant.OB_LVD: return R.string.ob_lvd;
            case AppConstant.OB_NF: return R.string.ob_nf;
            case AppConstant.OB_AF_SDP: return R.string.ob_af_sdp;
            case AppConstant.OB_CxL: return R.string.ob_cxl;
            case AppConstant.OB_NT: return R.string.ob_nt;
            // Any id not listed gets the IT name.
            default: return R.string.ob_it;
        }
    }

    private Tool<?> findOB(int id) {
        for (Tool<?> tool : obList) {
            // First match; startOB keeps at most one tool per OB id.
            if (tool.kind == id) return tool;
        }
        return null;
    }

    /**
     * The measurement view of one OB id: AC/HC, FL/BPD, CRL/GS, the AFI quadrants, the canine,
     * feline and livestock measurements and the other fetal lengths.
     */
    private Tool<?> newOBTool(int id) {
        // Most OB tools use the first colour; quadrants and the combined canine tool choose their
        // own.
        int c = color(0);
        float[] m = currentMatrix();
        int w = getWidth(), h = getHeight();
        // Each branch builds the view for its id group and wraps it in a forwarding Tool, like the
        // other factories.
        if (id == AppConstant.OB_AC || id == AppConstant.OB_HC) {
            OBACHCRotateView view = new OBACHCRotateView();
            view.init(mContext, id);
            view.setMeasureColor(c);
            view.startOBACHC(w, h, m);
            return new Tool<OBACHCRotateView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) { view.onDraw(canvas, mv, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelet(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) { view.setTextY(y); }
            };
        } else if (id == AppConstant.OB_FL || id == AppConstant.OB_BPD) {
            OBFLBPDView view = new OBFLBPDView();
            view.init(mContext, id);
            view.setMeasureColor(c);
            view.startOBFLBPD(w, h, m);
            return new Tool<OBFLBPDView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) { view.onDraw(canvas, mv, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelet(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) { view.setTextDistanceY(y); }
            };
        } else if (id == AppConstant.OB_CRL || id == AppConstant.OB_GS) {
            OBCRLGSView view = new OBCRLGSView();
            view.init(mContext, id);
            view.setMeasureColor(c);
            view.startOBCRLGS(w, h, m);
            return new Tool<OBCRLGSView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) { view.onDraw(canvas, mv, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelet(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) { view.setTextDistanceY(y); }
            };
        } else if (id >= AppConstant.OB_Q1 && id <= AppConstant.OB_Q4) {
            OBQ1ToQ4View view = new OBQ1ToQ4View();
            view.init(mContext, id);
            // Each AFI quadrant gets its own colour: Q3 takes colour 2.
            view.setMeasureColor(color(id - AppConstant.OB_Q1));
            view.startOBQ1ToQ4(w, h, m);
            return new Tool<OBQ1ToQ4View>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) { view.onDraw(canvas, mv, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelet(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) {
                    view.setDistanceTextNum(String.valueOf(number));
                    // Index text Q1 to Q4 from the id's offset within the quadrant range.
                    view.setDistanceTextIdx("Q" + (id - AppConstant.OB_Q1 + 1));
                    view.setTextDistanceY(y);
                }
            };
        } else if (id >= AppConstant.OB_CANINE_GS && id <= AppConstant.OB_CANINE_BD) {
            OBCanineView view = new OBCanineView();
            view.init(mContext, id);
            view.setMeasureColor(c);
            view.startOBCanine(w, h, m);
            Tool<OBCanineView> tool = new Tool<OBCanineView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) {
                    // Measures are made on the frozen frame: the age follows them there too.
                    view.onDraw(canvas, mv, cmPerPx, false);
                }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelete(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) { view.setTextDistanceY(y); }
            };
            // Label room follows the number of values the view shows.
            tool.lines = view.getMeasureValueCnt();
            return tool;
        } else if (id == AppConstant.OB_FELINE_HD || id == AppConstant.OB_FELINE_BD) {
            OBFelineView view = new OBFelineView();
            view.init(mContext, id);
            view.setMeasureColor(c);
            view.startOBFeline(w, h, m);
            Tool<OBFelineView> tool = new Tool<OBFelineView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) { view.onDraw(canvas, mv, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelete(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) { view.setTextDistanceY(y); }
            };
            tool.lines = view.getMeasureValueCnt();
            return tool;
        } else if (id >= AppConstant.OB_TCD && id <= AppConstant.OB_IT) {
            OBDistanceView view = new OBDistanceView();
            // The label name comes from obNameRes.
            view.init(mContext, id, mContext.getString(obNameRes(id)));
            view.setMeasureColor(c);
            // Publishes the image size so getInitialCenter can place the caliper on the visible
            // image.
            publishInitialImage();
            view.startMeasure(w, h, m);
            clearInitialImage();
            Tool<OBDistanceView> tool = new Tool<OBDistanceView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) { view.onDraw(canvas, mv, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelete(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) {
                    view.setDistanceTextIdx(number);
                    view.setTextDistanceY(y);
                }
            };
            tool.lines = view.getMeasureValueCnt();
            return tool;
        } else if (id >= AppConstant.OB_BOVINE_BPD && id <= AppConstant.OB_EQUINE_EOD) {
            OBLivestockView view = new OBLivestockView();
            view.init(mContext, id);
            view.setMeasureColor(c);
            view.startOBLivestock(w, h, m);
            Tool<OBLivestockView> tool = new Tool<OBLivestockView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] mv) { return view.onTouchEvent(e, mv); }

                @Override
                void draw(Canvas canvas, float[] mv, double cmPerPx) { view.onDraw(canvas, mv, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] mv) { return view.onLongPress(e, mv); }

                @Override
                boolean deleted() { return view.getDoDelete(); }

                @Override
                void canvasSize(int cw, int ch) { view.setCanvasWandH(cw, ch); }

                @Override
                void label(int number, float y) {
                    view.setDistanceTextIdx(number);
                    view.setTextDistanceY(y);
                }
            };
            tool.lines = view.getMeasureValueCnt();
            return tool;
        }
        // An id in no group gives null, and startOB then adds nothing.
        return null;
    }

    public int getOBCanineHDBDIndex() {
        return obCanineHDBDIndex;
    }

    public void setOBCanineHDBDIndex(int obCanineHDBDIndex) {
        this.obCanineHDBDIndex = obCanineHDBDIndex;
    }

    /**
     * Starts the OB measurement of id, or lets a paused one be edited again. 61 (canine HD and BD
     * together) goes into the slot given by setOBCanineHDBDIndex.
     */
    public void startOB(int id) {
        // The combined canine head and body measurement goes into its own list with a slot, not
        // into obList.
        if (id == AppConstant.OB_CANINE_HD_BD) {
            OBCanineHDBDView view = new OBCanineHDBDView();
            view.init(mContext, id);
            // Two colours per slot: slot 1 gets colours 2 and 3.
            view.setMeasureColor(color(2 * Math.max(0, obCanineHDBDIndex)), color(2 * Math.max(0, obCanineHDBDIndex) + 1));
            view.startOBCanineHDBD(getWidth(), getHeight(), currentMatrix());
            Tool<OBCanineHDBDView> tool = new Tool<OBCanineHDBDView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

                @Override
                void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

                @Override
                boolean deleted() { return view.getDoDelete(); }

                @Override
                void canvasSize(int w, int h) { view.setCanvasWandH(w, h); }

                @Override
                void label(int number, float y) { view.setTextDistanceY(y); }
            };
            tool.lines = view.getMeasureValueCnt();
            // Replaces whatever sits in that slot.
            placeTool(canineHDBDList, obCanineHDBDIndex, tool);
            return;
        }
        Tool<?> existing = findOB(id);
        if (existing != null) {
            // A paused tool takes touches again.
            existing.paused = false;
            // Moved to the end of obList, so latestOBAge treats it as the most recent; zOrder and
            // drawing order stay unchanged.
            obList.remove(existing);
            obList.add(existing);
            invalidate();
            return;
        }
        // A new OB tool is appended directly: there is one per id, so no slot is involved.
        Tool<?> tool = newOBTool(id);
        if (tool == null) return;
        obList.add(tool);
        zOrder.add(tool);
        // Counted here and uncounted by stopOB and removeTool.
        if (isOBOthers(id)) OBFetalAgeOthers++;
        layoutLabels();
        invalidate();
    }

    public void stopOB(int id) {
        if (id == AppConstant.OB_CANINE_HD_BD) {
            // Stopping the combined canine measurement clears every slot of it.
            removeAll(canineHDBDList);
            return;
        }
        Tool<?> tool = findOB(id);
        if (tool == null) return;
        obList.remove(tool);
        zOrder.remove(tool);
        // The count never goes below 0.
        if (isOBOthers(id) && OBFetalAgeOthers > 0) OBFetalAgeOthers--;
        layoutLabels();
        invalidate();
    }

    /**
     * Keeps the measurement and its value on screen but stops it taking touches, so another AFI
     * quadrant can be measured.
     */
    public void pauseOB(int id) {
        Tool<?> tool = findOB(id);
        if (tool != null) {
            // Drawn as before but skipped by touches, taps and long presses.
            tool.paused = true;
            invalidate();
        }
    }

    private static String[] emptyAge(int size) {
        String[] age = new String[size];
        // --- in every entry, the same text ivcText uses for a missing value.
        Arrays.fill(age, "---");
        return age;
    }

    /**
     * [0] OB id, [1] age text, [2] age number, [3] value in cm, [4] EDD.
     */
    private String[] obAge(Tool<?> tool) {
        Object v = tool.view;
        String value, age, ageNum, edd;
        // The instanceof chain picks the getters of the view class; a view outside the chain gives
        // all ---.
        if (v instanceof OBACHCRotateView) {
            OBACHCRotateView o = (OBACHCRotateView) v;
            value = o.getPerimeterValue(); age = o.getFetalAge(); ageNum = o.getAge(); edd = o.getEDDAge();
        } else if (v instanceof OBFLBPDView) {
            OBFLBPDView o = (OBFLBPDView) v;
            value = o.getDistanceValue(); age = o.getFetalAge(); ageNum = o.getAge(); edd = o.getEDDAge();
        } else if (v instanceof OBCRLGSView) {
            OBCRLGSView o = (OBCRLGSView) v;
            value = o.getDistanceValue(); age = o.getFetalAge(); ageNum = o.getAge(); edd = o.getEDDAge();
        } else if (v instanceof OBCanineView) {
            OBCanineView o = (OBCanineView) v;
            value = o.getDistanceValue(); age = o.getFetalAge(); ageNum = o.getAge(); edd = o.getEDDAge();
        } else if (v instanceof OBFelineView) {
            OBFelineView o = (OBFelineView) v;
            value = o.getDistanceValue(); age = o.getFetalAge(); ageNum = o.getAge(); edd = o.getEDDAge();
        } else if (v instanceof OBDistanceView) {
            OBDistanceView o = (OBDistanceView) v;
            value = o.getDistanceValue(); age = o.getFetalAge(); ageNum = o.getAge(); edd = o.getEDDAge();
        } else if (v instanceof OBLivestockView) {
            OBLivestockView o = (OBLivestockView) v;
            value = o.getDistanceValue(); age = o.getFetalAge(); ageNum = o.getAge(); edd = o.getEDDAge();
        } else {
            return emptyAge(5);
        }
        // Nothing is drawn yet, so there is no value to give.
        if (value == null) return emptyAge(5);
        return new String[]{String.valueOf(tool.kind), age, ageNum, value, edd};
    }

    /**
     * The age of the most recently started OB measurement among ids from..to.
     */
    private String[] latestOBAge(int from, int to) {
        // Walks from the newest tool, so the most recently started or resumed id in the range
        // wins.
        for (int i = obList.size() - 1; i >= 0; i--) {
            Tool<?> tool = obList.get(i);
            // Inclusive bounds over AppConstant ids.
            if (tool.kind >= from && tool.kind <= to) return obAge(tool);
        }
        return emptyAge(5);
    }

    private String[] obAgeOf(int id) {
        Tool<?> tool = findOB(id);
        return tool != null ? obAge(tool) : emptyAge(5);
    }

    public String[] getFetalAge() {
        return latestOBAge(AppConstant.OB_AC, AppConstant.OB_BPD);
    }

    public String[] getEarlyFetalAge() {
        return latestOBAge(AppConstant.OB_CRL, AppConstant.OB_GS);
    }

    /**
     * For the combined HD/BD measurement (61) the array has ten entries: the age with HD in 1-4 and
     * with BD in 6-9.
     */
    public String[] getCanineFetalAge() {
        // Only the newest combined tool is read, and only once both of its distances exist;
        // otherwise the single canine measures are used.
        if (!canineHDBDList.isEmpty()) {
            OBCanineHDBDView v = canineHDBDList.get(canineHDBDList.size() - 1).view;
            if (v.getDistanceD1Value() != null && v.getDistanceD2Value() != null) {
                String id = String.valueOf(AppConstant.OB_CANINE_HD_BD);
                // Both halves repeat the same id, age and EDD; only the distance differs.
                return new String[]{id, v.getFetalAge(), v.getAge(), v.getDistanceD1Value(), v.getEDDAge(),
                        id, v.getFetalAge(), v.getAge(), v.getDistanceD2Value(), v.getEDDAge()};
            }
        }
        // Falls back to the newest single canine measurement in its id range.
        return latestOBAge(AppConstant.OB_CANINE_GS, AppConstant.OB_CANINE_BD);
    }

    public String[] getFelineFetalAge() {
        return latestOBAge(AppConstant.OB_FELINE_HD, AppConstant.OB_FELINE_BD);
    }

    public String[] getLivestockFetalAge() {
        return latestOBAge(AppConstant.OB_BOVINE_BPD, AppConstant.OB_EQUINE_EOD);
    }

    public String[] getTCDFetalAge() {
        return obAgeOf(AppConstant.OB_TCD);
    }

    public String[] getTLFetalAge() {
        return obAgeOf(AppConstant.OB_TL);
    }

    public String[] getFIBFetalAge() {
        return obAgeOf(AppConstant.OB_FIB);
    }

    public String[] getHLFetalAge() {
        return obAgeOf(AppConstant.OB_HL);
    }

    public String[] getRADFetalAge() {
        return obAgeOf(AppConstant.OB_RAD);
    }

    public String[] getULFetalAge() {
        return obAgeOf(AppConstant.OB_UL);
    }
    //endregion

    //region cardiac, IVC, IMT and the PW diameters
    /**
     * Heart rate for the cardiac output, shared by the two images of a dual screen like
     * CardiacEntity.
     */
    private static double sCardiacHR = 0;

    private Tool<?> findIn(ArrayList<? extends Tool<?>> list, int kind) {
        // First tool of that kind; the cardiac, IVC and IMT starts keep at most one per kind.
        for (Tool<?> tool : list) {
            if (tool.kind == kind) return tool;
        }
        return null;
    }

    /**
     * A length in cm between two image points, independent of the zoom.
     */
    private double lengthCm(Point a, Point b) {
        // Works from image points, so the zoom does not matter. Points (0, 0) and (300, 400) at
        // 0.02 cm per image pixel give 500 × 0.02 = 10 cm.
        return Math.hypot(b.x - a.x, b.y - a.y) * getCmPerImagePx();
    }

    private double lengthCm(MeasureView view) {
        // Assumes the caliper's two points are in image coordinates.
        return lengthCm(view.getMeasurePoint1(), view.getMeasurePoint2());
    }

    private int cardiacColorIndex(int id) {
        // ES areas and lengths use colour 1, LVOT colour 2, the rest colour 0.
        if (id == AppConstant.ESArea || id == AppConstant.ESLength) return 1;
        if (id == AppConstant.LVOT) return 2;
        return 0;
    }

    private String cardiacName(int id) {
        switch (id) {
            // Any id besides the two lengths is named LVOT.
            case AppConstant.EDLength: return "ED L";
            case AppConstant.ESLength: return "ES L";
            default: return "LVOT";
        }
    }

    /**
     * 28 ED area and 30 ES area (curved outlines), 29 ED length and 31 ES length, 44 LVOT, 45 LA/AO
     * ratio. Starting an id again replaces its measurement.
     */
    public void startCardiac(int id) {
        // Starting an id again drops its old tool first, so the list keeps one tool per id.
        Tool<?> old = findIn(cardiacList, id);
        if (old != null) {
            cardiacList.remove(old);
            zOrder.remove(old);
        }
        Tool<?> tool;
        if (id == AppConstant.EDArea || id == AppConstant.ESArea) {
            // ED and ES areas are adjustable polygons carrying the cardiac id, so PolygonChange
            // can tell them apart.
            Tool<AdjPolygonView> polygon = newAdjPolygonTool(id, cardiacColorIndex(id));
            publishInitialImage();
            polygon.view.startPolygon(getWidth(), getHeight(), currentMatrix());
            clearInitialImage();
            tool = polygon;
        } else if (id == AppConstant.LAAORatio) {
            LAAORatioView view = new LAAORatioView();
            // The LA/AO view is initialised and started with false and takes three colours for its
            // parts.
            view.init(mContext, false);
            view.startMeasure(getWidth(), getHeight(), currentMatrix(), false);
            view.setMeasureColor(color(0), color(1), color(2));
            tool = new Tool<LAAORatioView>(id, view) {
                @Override
                boolean touch(MotionEvent e, float[] m) { return view.onTouchEvent(e, m); }

                @Override
                void draw(Canvas canvas, float[] m, double cmPerPx) { view.onDraw(canvas, m, cmPerPx); }

                @Override
                boolean longPress(MotionEvent e, float[] m) { return view.onLongPress(e, m); }

                @Override
                boolean deleted() { return view.getDoDelet(); }

                @Override
                void canvasSize(int w, int h) { view.setCanvasWandH(w, h, false); }

                @Override
                void label(int number, float y) { view.setTextDistanceY(y); }
            };
            // LA/AO takes no room in the label column.
            tool.lines = 0;
        } else {
            // Lengths and LVOT are named distances.
            Tool<MeasureView> measure = newMeasureTool(id, cardiacColorIndex(id), cardiacName(id));
            publishInitialImage();
            measure.view.startMeasure(getWidth(), getHeight(), currentMatrix());
            clearInitialImage();
            tool = measure;
        }
        // Set here because the cardiac tools bypass placeTool.
        tool.canvasSize(getWidth(), getHeight());
        cardiacList.add(tool);
        zOrder.add(tool);
        // Forces a cardiac report on the next draw.
        lastCardiacSignature = Double.NaN;
        layoutLabels();
        invalidate();
    }

    public void stopCardiac(int id) {
        Tool<?> tool = findIn(cardiacList, id);
        if (tool == null) return;
        cardiacList.remove(tool);
        zOrder.remove(tool);
        // Zeroes the id's entity value and recomputes the derived results.
        clearCardiacValue(id);
        layoutLabels();
        invalidate();
        // Reported at once rather than on the next draw.
        if (commonCallback != null) commonCallback.CardiacValue();
    }

    /**
     * The AI's cardiac outline (28 diastole, 30 systole). outTop receives the apex and outBaseMid
     * the middle of the base, from which the screen places the linked length.
     */
    public void startImportCardiacPolygon(int id, int index, ArrayList<Float> xs, ArrayList<Float> ys, float startX, float startY,
                                          float mouseX, float mouseY, float area, int drawColor, boolean preset, boolean hideValue,
                                          PointF outTop, PointF outBaseMid) {
        // One outline per id; a new import replaces the old one.
        Tool<?> old = findIn(cardiacList, id);
        if (old != null) {
            cardiacList.remove(old);
            zOrder.remove(old);
        }
        Tool<AdjPolygonView> tool = newAdjPolygonTool(id, cardiacColorIndex(id));
        tool.view.setPolygonColor(drawColor);
        // outTop and outBaseMid are filled by the view from the outline.
        tool.view.startImportCardiacEFPolygon(getWidth(), getHeight(), xs, ys, startX, startY, mouseX, mouseY, outTop, outBaseMid);
        // The AI's areas go to the cardiac table, so the outline may carry no value of its own.
        tool.view.setHideValue(hideValue);
        // A preset outline makes isNonReEditPresetMeasure report true.
        tool.preset = preset;
        // Set here because this path bypasses placeTool.
        tool.canvasSize(getWidth(), getHeight());
        cardiacList.add(tool);
        zOrder.add(tool);
        // Forces a cardiac report on the next draw.
        lastCardiacSignature = Double.NaN;
        layoutLabels();
        invalidate();
    }

    /**
     * The AI's cardiac length (29 diastole, 31 systole), in image coordinates.
     */
    public void startImportCardiacMeasure(int id, int index, int x1, int y1, int x2, int y2, float distance, int drawColor,
                                          boolean preset, boolean unitMM) {
        // One length per id; a new import replaces the old one.
        Tool<?> old = findIn(cardiacList, id);
        if (old != null) {
            cardiacList.remove(old);
            zOrder.remove(old);
        }
        Tool<MeasureView> tool = newMeasureTool(id, cardiacColorIndex(id), cardiacName(id));
        tool.view.setMeasureColor(drawColor);
        tool.view.setUnitMM(unitMM);
        // Points are image coordinates, as exported.
        tool.view.startImportMeasure(getWidth(), getHeight(), x1, y1, x2, y2);
        // -1 leaves the length to the view.
        if (distance >= 0) tool.view.setDistance(distance);
        tool.preset = preset;
        cardiacList.add(tool);
        zOrder.add(tool);
        // Forces a cardiac report on the next draw.
        lastCardiacSignature = Double.NaN;
        layoutLabels();
        invalidate();
    }

    /**
     * Zeroes the cardiac results; initAll also forgets height, weight and heart rate.
     */
    public void initCardiacEntityVal(boolean initAll) {
        // These are static, so the other image of a dual screen sees the zeros too.
        CardiacEntity.EDLength = CardiacEntity.ESLength = 0;
        CardiacEntity.EDArea = CardiacEntity.ESArea = 0;
        CardiacEntity.EDVolume = CardiacEntity.ESVolume = 0;
        CardiacEntity.EF = CardiacEntity.SV = CardiacEntity.CO = CardiacEntity.SI = CardiacEntity.CI = 0;
        if (initAll) {
            CardiacEntity.BSA = 0;
            // initAll also drops the shared heart rate, so CO and CI stay 0 until setCardiacBSA
            // runs again.
            sCardiacHR = 0;
            cardiacHeight = cardiacWeight = cardiacHR = 0;
        }
        // Forces the next draw to report the cleared values.
        lastCardiacSignature = Double.NaN;
        invalidate();
    }

    /**
     * Height in cm, weight in kg and heart rate in bpm for BSA (Mosteller), cardiac output and the
     * indexes.
     */
    public void setCardiacBSA(float height, float weight, float HR) {
        // Stored here; the calculations use the static copies.
        cardiacHeight = height;
        cardiacWeight = weight;
        cardiacHR = HR;
        sCardiacHR = HR;
        // Mosteller: 170 cm and 70 kg give √(11900 / 3600) ≈ 1.82 m².
        CardiacEntity.BSA = Math.sqrt(height * weight / 3600.0);
        // Recomputes CO, SI and CI with the new heart rate and BSA.
        updateCardiacEntity();
        // Forces the next draw to report as well.
        lastCardiacSignature = Double.NaN;
        invalidate();
        // The screen is told at once, not only on the next draw.
        if (commonCallback != null) commonCallback.CardiacValue();
    }

    @Override
    public void PolygonChange(int type, float value) {
        // Only the ED and ES areas are recorded; other polygon kinds change nothing here.
        if (type == AppConstant.EDArea) CardiacEntity.EDArea = value;
        else if (type == AppConstant.ESArea) CardiacEntity.ESArea = value;
    }

    private void clearCardiacValue(int id) {
        switch (id) {
            // Only the four area and length entries are cleared; LVOT and LA/AO have no entry
            // here.
            case AppConstant.EDArea: CardiacEntity.EDArea = 0; break;
            case AppConstant.EDLength: CardiacEntity.EDLength = 0; break;
            case AppConstant.ESArea: CardiacEntity.ESArea = 0; break;
            case AppConstant.ESLength: CardiacEntity.ESLength = 0; break;
            default: break;
        }
        // Derived volumes, SV, EF and the rest follow the cleared value.
        updateCardiacEntity();
    }

    /**
     * Volumes by the single-plane area-length method, V = 8A²/(3πL) in ml; then SV, EF, CO and the
     * indexes. Lengths come from this image's tools; the other image of a dual screen fills its
     * own. Returns true when a result changed.
     */
    private boolean updateCardiacEntity() {
        Tool<?> ed = findIn(cardiacList, AppConstant.EDLength);
        Tool<?> es = findIn(cardiacList, AppConstant.ESLength);
        // Lengths are taken only from tools on this image; a missing tool leaves the entity's
        // value, which may come from the other image.
        if (ed != null) CardiacEntity.EDLength = lengthCm((MeasureView) ed.view);
        if (es != null) CardiacEntity.ESLength = lengthCm((MeasureView) es.view);
        // Single-plane area-length volume: an area of 30 cm² and a length of 8 cm give 8·900 /
        // (3π·8) ≈ 95.5 ml.
        CardiacEntity.EDVolume = areaLengthVolume(CardiacEntity.EDArea, CardiacEntity.EDLength);
        CardiacEntity.ESVolume = areaLengthVolume(CardiacEntity.ESArea, CardiacEntity.ESLength);
        // Both volumes are needed. With ES at 20 cm² and 7 cm (≈ 48.5 ml), SV ≈ 47.0 ml and EF ≈
        // 49.2%.
        if (CardiacEntity.EDVolume > 0 && CardiacEntity.ESVolume > 0) {
            CardiacEntity.SV = CardiacEntity.EDVolume - CardiacEntity.ESVolume;
            CardiacEntity.EF = CardiacEntity.SV / CardiacEntity.EDVolume * 100;
        } else {
            CardiacEntity.SV = 0;
            CardiacEntity.EF = 0;
        }
        // CO in l/min: SV 47 ml at 70 bpm gives 3.29.
        CardiacEntity.CO = CardiacEntity.SV * sCardiacHR / 1000.0;
        // The indexes stay 0 until a BSA is set.
        CardiacEntity.SI = CardiacEntity.BSA > 0 ? CardiacEntity.SV / CardiacEntity.BSA : 0;
        CardiacEntity.CI = CardiacEntity.BSA > 0 ? CardiacEntity.CO / CardiacEntity.BSA : 0;
        // Weighted sum standing for the set of inputs; any difference from the last sum counts as
        // a change.
        double signature = CardiacEntity.EDLength + 3 * CardiacEntity.ESLength + 7 * CardiacEntity.EDArea
                + 11 * CardiacEntity.ESArea + 13 * CardiacEntity.CO + 17 * CardiacEntity.BSA;
        // An unchanged sum makes reportValueChanges skip the callback.
        if (signature == lastCardiacSignature) return false;
        lastCardiacSignature = signature;
        return true;
    }

    private static double areaLengthVolume(double area, double length) {
        // A missing area or length gives volume 0, which then zeroes SV and EF.
        if (area <= 0 || length <= 0) return 0;
        return 8 * area * area / (3 * Math.PI * length);
    }

    /**
     * The AI's IVC diameter: 53 at expiration (Dmax), 54 at inspiration (Dmin).
     */
    public void startImportIVCMeasure(int id, int index, int x1, int y1, int x2, int y2, float distance, int drawColor,
                                      boolean preset, boolean unitMM) {
        // One tool per IVC id; a new import replaces the old one.
        Tool<?> old = findIn(ivcList, id);
        if (old != null) {
            ivcList.remove(old);
            zOrder.remove(old);
        }
        // The expiration id is labelled Dmax; every other id is labelled Dmin.
        String name = mContext.getString(id == AppConstant.IVCdAI ? R.string.ivc_measure_dmax : R.string.ivc_measure_dmin);
        // Dmax uses colour 0, Dmin colour 1, before the saved colour replaces it.
        Tool<MeasureView> tool = newMeasureTool(id, id == AppConstant.IVCdAI ? 0 : 1, name);
        tool.view.setMeasureColor(drawColor);
        tool.view.setUnitMM(unitMM);
        tool.view.startImportMeasure(getWidth(), getHeight(), x1, y1, x2, y2);
        if (distance >= 0) tool.view.setDistance(distance);
        tool.preset = preset;
        ivcList.add(tool);
        zOrder.add(tool);
        // Forces an IVC report on the next draw.
        lastIVC = Double.NaN;
        layoutLabels();
        invalidate();
    }

    public void stopIVC() {
        // The shared values are zeroed while the tools are still in the list, then removed.
        for (Tool<?> tool : ivcList) {
            clearIVCValue(tool.kind);
        }
        removeAll(ivcList);
        // Also hides the summary lines.
        ivcDisplayOn = false;
    }

    private void clearIVCValue(int kind) {
        // Only the two diameters are zeroed; the indexes follow in computeIVCIndexes.
        if (kind == AppConstant.IVCdAI) IVCEntity.Dmax = 0;
        else if (kind == AppConstant.IVCsAI) IVCEntity.Dmin = 0;
        computeIVCIndexes();
        // The next draw reports the change.
        lastIVC = Double.NaN;
    }

    /**
     * Collapsibility CI = (Dmax - Dmin) / Dmax, distensibility DI = (Dmax - Dmin) / Dmin and
     * variability IVCV = (Dmax - Dmin) / mean, in %. -1 (not detected) or 0 leaves them 0.
     */
    private static void computeIVCIndexes() {
        // Dmax 2.0 cm and Dmin 1.0 cm give CI 50%, DI 100% and IVCV 1 / 1.5 ≈ 66.7%.
        double max = IVCEntity.Dmax, min = IVCEntity.Dmin;
        if (max > 0 && min > 0) {
            IVCEntity.CI = (max - min) / max * 100;
            IVCEntity.DI = (max - min) / min * 100;
            IVCEntity.IVCV = (max - min) / ((max + min) / 2) * 100;
        } else {
            // With a diameter missing, all three indexes show as --- through ivcText.
            IVCEntity.CI = IVCEntity.DI = IVCEntity.IVCV = 0;
        }
    }

    private boolean updateIVCEntity() {
        Tool<?> dmax = findIn(ivcList, AppConstant.IVCdAI);
        Tool<?> dmin = findIn(ivcList, AppConstant.IVCsAI);
        // Tools on this image overwrite their diameter; a missing tool leaves the value, which may
        // come from the other image.
        if (dmax != null) IVCEntity.Dmax = lengthCm((MeasureView) dmax.view);
        if (dmin != null) IVCEntity.Dmin = lengthCm((MeasureView) dmin.view);
        computeIVCIndexes();
        // Weighted sum of the two diameters; a changed sum means a report.
        double signature = IVCEntity.Dmax + 3 * IVCEntity.Dmin;
        if (signature == lastIVC) return false;
        lastIVC = signature;
        return true;
    }

    /**
     * Shows the IVC diameters and indexes on this image, worked out from both images' values.
     */
    public void setDisplayIVCValue() {
        // Recomputes from the current shared diameters before showing them.
        computeIVCIndexes();
        ivcDisplayOn = true;
        invalidate();
    }

    /**
     * A ventilated patient shows the distensibility index instead of the collapsibility one.
     */
    public void isIVCVentilated(boolean ventilated) {
        ivcVentilated = ventilated;
        invalidate();
    }

    /**
     * While the cine bar is dragged the IVC values belong to no frame and are hidden.
     */
    public void startTrackingIVCIndexSeekbar(boolean tracking) {
        // Hides or shows the IVC summary on the next draw.
        ivcTracking = tracking;
        invalidate();
    }

    /**
     * The AI's IMT boundaries: 48 the lumen-intima line, 49 the media-adventitia line.
     */
    public void startImportIMTLinePolygon(int id, int index, ArrayList<Float> xs, ArrayList<Float> ys, float startX, float startY,
                                          float mouseX, float mouseY, float area, int drawColor, boolean preset, boolean hideValue) {
        // One line per IMT id; a new import replaces the old one.
        Tool<?> old = findIn(imtList, id);
        if (old != null) {
            imtList.remove(old);
            zOrder.remove(old);
        }
        Tool<AdjPolygonView> tool = newAdjPolygonTool(id, index);
        tool.view.setPolygonColor(drawColor);
        tool.view.startImportPolygon(getWidth(), getHeight(), xs, ys, startX, startY, mouseX, mouseY);
        // The lines may hide their own value, since the IMT summary shows the result.
        tool.view.setHideValue(hideValue);
        tool.preset = preset;
        // Set here because this path bypasses placeTool.
        tool.canvasSize(getWidth(), getHeight());
        imtList.add(tool);
        zOrder.add(tool);
        invalidate();
    }

    public void stopIMTLine() {
        removeAll(imtList);
    }

    /**
     * Mean vertical gap between the two IMT lines over the width they share, in cm; 0 without
     * both lines.
     */
    private double getIMTThickness() {
        // Both boundaries are needed; with either missing the result is 0 and no summary line is
        // drawn.
        Tool<?> one = findIn(imtList, AppConstant.IMTLineOne);
        Tool<?> two = findIn(imtList, AppConstant.IMTLineTwo);
        if (one == null || two == null) return 0;
        // Sorted copies, so interpolateY can walk each line from left to right.
        ArrayList<PointF> a = sortedByX(((AdjPolygonView) one.view).getPolygonPoints());
        ArrayList<PointF> b = sortedByX(((AdjPolygonView) two.view).getPolygonPoints());
        // A line needs at least two points to interpolate.
        if (a.size() < 2 || b.size() < 2) return 0;
        // Only the x range both lines cover is used; lines that do not overlap give 0.
        float from = Math.max(a.get(0).x, b.get(0).x);
        float to = Math.min(a.get(a.size() - 1).x, b.get(b.size() - 1).x);
        if (to <= from) return 0;
        // 51 evenly spaced samples including both ends. An overlap from x 100 to 200 is sampled
        // every 2 px.
        int samples = 50;
        double sum = 0;
        for (int i = 0; i <= samples; i++) {
            float x = from + (to - from) * i / samples;
            // The absolute gap does not depend on which line lies above.
            sum += Math.abs(interpolateY(b, x) - interpolateY(a, x));
        }
        // Mean gap in image pixels times cm per image pixel: 6.5 px × 0.01 = 0.065 cm.
        return sum / (samples + 1) * getCmPerImagePx();
    }

    private static ArrayList<PointF> sortedByX(ArrayList<PointF> points) {
        // A null point list gives an empty copy, so the size check above returns 0.
        ArrayList<PointF> sorted = points == null ? new ArrayList<>() : new ArrayList<>(points);
        sorted.sort((p, q) -> Float.compare(p.x, q.x));
        return sorted;
    }

    private static float interpolateY(ArrayList<PointF> line, float x) {
        // Finds the first segment ending at or past x. Between (100, 50) and (120, 60), x = 110
        // gives y = 55.
        for (int i = 1; i < line.size(); i++) {
            PointF p = line.get(i - 1), q = line.get(i);
            if (x <= q.x) {
                // A vertical segment would divide by zero, so its end y is used.
                if (q.x == p.x) return q.y;
                return p.y + (q.y - p.y) * (x - p.x) / (q.x - p.x);
            }
        }
        // Past the last point the last y holds.
        return line.get(line.size() - 1).y;
    }

    /**
     * Caliper across the vessel for the PW PI measurement.
     */
    public void startMeasureV() {
        // Only one PI caliper at a time; a second start is ignored.
        if (measureVTool != null) return;
        measureVTool = newMeasureTool(KIND_MEASURE_V, 0, "Diam");
        // Same publish, start, clear order as the other starts.
        publishInitialImage();
        measureVTool.view.startMeasure(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        measureVTool.canvasSize(getWidth(), getHeight());
        // Joins zOrder without a kind list; its label number is 1.
        zOrder.add(measureVTool);
        // The next draw reports the new caliper's diameter.
        lastDiameter = Double.NaN;
        layoutLabels();
        invalidate();
    }

    public void stopMeasureV() {
        if (measureVTool == null) return;
        zOrder.remove(measureVTool);
        measureVTool = null;
        layoutLabels();
        invalidate();
    }

    /**
     * Vessel diameter in cm from the PI caliper; 0 without it.
     */
    public float getDiameter() {
        // Measured from image points, so the zoom does not change it.
        return measureVTool != null ? (float) lengthCm(measureVTool.view) : 0;
    }

    /**
     * Caliper across the vessel for the PW volume flow of the auto measure.
     */
    public void startMeasurePWDiam() {
        // Only one auto-measure caliper at a time; a second start is ignored.
        if (pwDiamTool != null) return;
        pwDiamTool = newMeasureTool(KIND_PW_DIAM, 1, "Diam");
        publishInitialImage();
        pwDiamTool.view.startMeasure(getWidth(), getHeight(), currentMatrix());
        clearInitialImage();
        pwDiamTool.canvasSize(getWidth(), getHeight());
        zOrder.add(pwDiamTool);
        // The next draw reports the new caliper's diameter.
        lastPWDiam = Double.NaN;
        layoutLabels();
        invalidate();
    }

    public void stopMeasurePWDiam() {
        if (pwDiamTool == null) return;
        zOrder.remove(pwDiamTool);
        pwDiamTool = null;
        layoutLabels();
        invalidate();
    }

    /**
     * Vessel diameter in mm from the auto-measure caliper; 0 without it.
     */
    public float getAutoMeasureDiameter() {
        // cm × 10 gives mm: 0.45 cm becomes 4.5 mm.
        return pwDiamTool != null ? (float) (lengthCm(pwDiamTool.view) * 10) : 0;
    }

    /**
     * True when a tool is on screen that a saved image cannot bring back for editing: anything
     * but distances, ellipses, arrows, marks, angles, polygons and annotations, or a distance the
     * AI placed.
     */
    public boolean isNonReEditPresetMeasure() {
        for (Tool<?> tool : zOrder) {
            // Kinds outside the listed cases, including cardiac, OB and IVC tools, make the image
            // non-re-editable.
            switch (tool.kind) {
                case AppConstant.DISTANCE:
                    // A distance blocks re-editing only when it came from a preset or the AI.
                    if (tool.preset) return true;
                    break;
                case AppConstant.ELLIPSE:
                case AppConstant.ARROW:
                case AppConstant.MARK:
                case AppConstant.AngleMeasure:
                case AppConstant.Polygon:
                case AppConstant.AdjPolygon:
                    break;
                default:
                    return true;
            }
        }
        return false;
    }

    public void startBoundaryMarker() {
        boundaryMarkerOn = true;
        invalidate();
    }

    public void stopBoundaryMarker() {
        boundaryMarkerOn = false;
        invalidate();
    }
    //endregion

    //region annotations
    /**
     * Adds a label a third of the way across and down the visible image and opens its editor
     * through AnnotateView's SHOW_EDIT broadcast.
     */
    public void addAnnotate() {
        // The label is placed from the canvas size and matrix and tagged for the editor broadcast.
        annotateView.addAnnotate(getWidth(), getHeight(), currentMatrix(), annotateType());
        invalidate();
    }

    /**
     * A saved label at image coordinates x, y.
     */
    public void addImportAnnotate(float x, float y, String text) {
        // Image coordinates, as exported by getAllExportAnnotate.
        annotateView.addImportAnnotate(getWidth(), getHeight(), x, y, text);
        invalidate();
    }

    /**
     * The tag of this image in the annotation editor's broadcasts ("UP_IMG", "LEFT_IMG", ...).
     */
    public void setAnnoteType(String type) {
        annoteType = type;
    }

    public void setAnnotate(int index, String text) {
        annotateView.setAnnotate(index, text);
        invalidate();
    }

    public void removeAnnotate(int index) {
        // Indexes outside the label list are ignored, though the view still redraws.
        if (index >= 0 && index < annotateView.getAnnotateEditText().size()) {
            annotateView.removeAnnotate(index);
        }
        invalidate();
    }

    public void clearAnnotate() {
        annotateView.clearAnnotate();
        invalidate();
    }
    //endregion

    //region centre line, mirror, depth, orientation
    public void toggleCenterLine() {
        centerLineOn = !centerLineOn;
        invalidate();
    }

    public void setMirrorStatus(boolean mirror) {
        mirrorStatus = mirror;
        invalidate();
    }

    public boolean getMirrorStatus() {
        return mirrorStatus;
    }

    public void setMirrorUpDownStatus(boolean upDown) {
        // Both M rulers are rebuilt, since their direction flips.
        mirrorUpDownStatus = upDown;
        resetMRulerL = true;
        resetMRulerR = true;
        invalidate();
    }

    public boolean getMirrorUpDownStatus() {
        return mirrorUpDownStatus;
    }

    /**
     * Applies a new depth: the probe takes it for the live image. The image is fitted again, since
     * its size follows the depth, and the ROI is kept inside it.
     */
    public void action_set_newDepth(float depth) {
        PresentOrPastValueHelper h = helper();
        // The helper stores the depth under this image's type; for the live type that reaches the
        // probe.
        if (h != null) h.setDepthValue(usImgType, depth);
        // A saved image also keeps the depth locally, so getDepthCm uses it.
        if (!isLiveImage()) importDepth = depth;
        // The image size follows the depth, so the zoom is dropped and the stale fit forces a
        // refit on the next draw.
        saveScale = 1f;
        fitDrawableW = -1;
        // Ticks for the new depth.
        resetDepthArray();
        // A shown colour box is clamped to the new image and sent again.
        if (roiView.roiOn) updateRoi();
        invalidate();
    }

    /**
     * Depth of an image opened from a file (split screen or re-edit); the probe is not touched.
     */
    public void action_set_newDepth_daul(float depth) {
        // Only the local depth changes; the helper is not written.
        importDepth = depth;
        resetDepthArray();
        invalidate();
    }

    /**
     * Rebuilds the depth ruler: one tick per whole cm of the current depth.
     */
    public void resetDepthArray() {
        float depth = getDepthCm();
        // A depth of 4.6 cm gives ticks 0 to 4; no depth gives no ticks, and the ruler is skipped.
        int count = depth > 0 ? (int) Math.floor(depth) + 1 : 0;
        depthTicks = new float[count];
        for (int i = 0; i < count; i++) depthTicks[i] = i;
        // The M rulers depend on the depth too, so they are rebuilt on next request.
        resetMRulerL = true;
        resetMRulerR = true;
        invalidate();
    }

    /**
     * Depth ruler is drawn clear of the depth bar laid over the image edge.
     */
    public void setDepthRulerWidth(int width) {
        // Negative widths become 0.
        depthRulerWidth = Math.max(0, width);
        invalidate();
    }

    /**
     * true: the vertical depth gesture only starts on the depth-ruler edge of the image.
     */
    public void setDepthSide_Touch(boolean sideOnly) {
        depthSideTouch = sideOnly;
    }

    public void setOrientationUIStatus(int orientation) {
        // Labels restack, since portrait starts the column one line lower.
        this.orientation = orientation;
        layoutLabels();
        invalidate();
    }

    /**
     * Hands the new canvas size to every tool after the capture area changed size.
     */
    public void setCanvasWandHForSizeChange(int capturedAreaWidth) {
        // Before layout the view width is 0, so the capture width stands in for it.
        int w = getWidth() > 0 ? getWidth() : capturedAreaWidth;
        int h = getHeight();
        for (Tool<?> tool : zOrder) {
            tool.canvasSize(w, h);
        }
        annotateView.setCanvasWandH(w, h);
        // The view size may have changed, so the image is refitted when needed.
        fitIfNeeded();
        layoutLabels();
        invalidate();
    }

    /**
     * Whether the PW screen is entered, so the M line carries the PW gate.
     */
    public void setEnterPWMode(boolean enterPWMode) {
        this.enterPWMode = enterPWMode;
        // The gate also shows whenever the probe is in PW mode, even if the screen was not
        // entered.
        mLineView.showGate = enterPWMode || Probe.getMode() == Probe.EnumMode.MODE_PW;
        invalidate();
    }

    public float getColorBarSpeed() {
        PresentOrPastValueHelper h = helper();
        // -1 when there is no helper to ask.
        return h != null ? h.getColorBarSpeedValue(usImgType) : -1f;
    }
    //endregion

    //region live parameter gestures
    private void startParamGesture(MotionEvent event) {
        isHorizontalScroll = false;
        isVerticalScroll = false;
        verticalReported = false;
        // Starts from the probe's current gain, so the drag adjusts relative to it.
        gestureHParameterValue = probe.getGain();
        Integer[] sensitivities = probe.getAllColorSensitivity();
        gestureHStartIdx = 0;
        if (sensitivities != null) {
            for (int i = 0; i < sensitivities.length; i++) {
                // The last matching entry wins; no match leaves index 0.
                if (sensitivities[i] == probe.getColorSensitivity()) gestureHStartIdx = i;
            }
        }
        // The drag steps from the depth entry closest to the shown depth.
        gestureVStartIdx = closestDepthIndex();
        newGestureIdx = gestureVStartIdx;
        // The listener hears of the gesture before any scroll call.
        gestureParamCallback.gestureStart();
    }

    private int closestDepthIndex() {
        Float[] depths = probe.getAllDepth();
        // Without a depth list the start index is 0.
        if (depths == null || depths.length == 0) return 0;
        float depth = getDepthCm();
        int best = 0;
        for (int i = 1; i < depths.length; i++) {
            // Closest entry to the shown depth: depths 2, 4, 6, 8 and a depth of 5.2 give index 2
            // (6 is 0.8 away, 4 is 1.2); ties keep the earlier entry.
            if (Math.abs(depths[i] - depth) < Math.abs(depths[best] - depth)) best = i;
        }
        return best;
    }

    /**
     * The drag locks to horizontal (gain, or colour sensitivity) or vertical (depth) once it is
     * MIN_GESTURE_DISTANCE px from the down point. Gain moves 0.06 per px; the others step one
     * entry per DEPTH_GESTURE_STEP or COLOR_GAIN_GESTURE_STEP px.
     */
    private void moveParamGesture(PointF point) {
        // Movement since the last event, used by the gain drag.
        float dx = point.x - last.x;
        if (!isHorizontalScroll && !isVerticalScroll) {
            // Horizontal is checked first, so when both axes pass the distance on the same move,
            // the drag becomes horizontal.
            if (Math.abs(start.x - point.x) > MIN_GESTURE_DISTANCE) {
                isHorizontalScroll = true;
            } else if (Math.abs(start.y - point.y) > MIN_GESTURE_DISTANCE
                    && (!depthSideTouch || isOnDepthSide(start.x))) {
                // Locks vertical only when side-only depth drags are off or the down was inside
                // the ruler band.
                isVerticalScroll = true;
            }
        }
        if (isHorizontalScroll) {
            if (AppConstant.gestureHParameterType == AppConstant.GestureHParameterType.ColorGain) {
                Integer[] sensitivities = probe.getAllColorSensitivity();
                int count = sensitivities == null ? 1 : sensitivities.length;
                // Sensitivity steps from the total offset since the down, not per move: +90 px
                // from index 2 gives 2 + 2 = 4.
                int idx = gestureHStartIdx + (int) ((point.x - start.x) / COLOR_GAIN_GESTURE_STEP);
                idx = Math.max(0, Math.min(count - 1, idx));
                // The index goes in both arguments.
                gestureParamCallback.gestureHorizontalScroll(idx, idx);
            } else {
                // Gain is capped at 50 in M mode and 100 otherwise.
                float max = Probe.getMode() == Probe.EnumMode.MODE_M ? 50 : 100;
                // Gain moves by 0.06 per px: 25 px right adds 1.5.
                gestureHParameterValue = Math.max(0, Math.min(max, gestureHParameterValue + dx * 0.06f));
                gestureParamCallback.gestureHorizontalScroll(gestureHParameterValue, 0);
            }
        } else if (isVerticalScroll) {
            Float[] depths = probe.getAllDepth();
            int count = depths == null ? 1 : depths.length;
            // Dragging down goes deeper.
            int idx = gestureVStartIdx + (int) ((point.y - start.y) / DEPTH_GESTURE_STEP);
            // Steps from the total offset, clamped to the list. From index 1, 200 px down gives 1
            // + 3 = 4, or the last entry if the list is shorter.
            idx = Math.max(0, Math.min(count - 1, idx));
            // The first report comes as soon as the drag locks, so the stop never applies a
            // depth the screen was not shown.
            if (idx != newGestureIdx || !verticalReported) {
                // The offset and the new index go to the listener together.
                verticalReported = true;
                newGestureIdx = idx;
                gestureParamCallback.gestureVerticalScroll(point.y - start.y, idx);
            }
        }
        // The next move's dx is measured from here.
        last.set(point);
    }

    private boolean isOnDepthSide(float x) {
        // The band is at least 100 px wide: on a 1080 px view with a narrower ruler, x must exceed
        // 980.
        float band = Math.max(depthRulerWidth, 100);
        return mirrorStatus ? x < band : x > getWidth() - band;
    }

    private void endParamGesture() {
        // Without a listener nothing was started, so nothing is stopped.
        if (gestureParamCallback == null) return;
        // Only a direction that locked gets its stop.
        if (isHorizontalScroll) gestureParamCallback.gestureHStop();
        if (isVerticalScroll) gestureParamCallback.gestureVStop();
        isHorizontalScroll = false;
        isVerticalScroll = false;
    }
    //endregion

    //region reports and exports
    private String joinReport(ArrayList<String> entries) {
        // "N" marks an empty report.
        if (entries.isEmpty()) return "N";
        StringBuilder sb = new StringBuilder();
        for (String entry : entries) {
            // Entries are joined with "_" between them, none before the first.
            if (sb.length() > 0) sb.append("_");
            sb.append(entry);
        }
        return sb.toString();
    }

    /**
     * Report entries of the distances, " Distance1 2.00cm", joined by "_"; "N" when none.
     */
    public String getReportMeasure() {
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < measureList.size(); i++) {
            // Length from image points; the label is the distance text followed by its 1-based
            // place.
            entries.add(" " + mContext.getString(R.string.distance) + (i + 1) + " "
                    + String.format(Locale.ENGLISH, "%.2f", lengthCm(measureList.get(i).view)) + "cm");
        }
        return joinReport(entries);
    }

    public String getReportEllipse() {
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < ellipseList.size(); i++) {
            // The area text comes from the view as is.
            entries.add(" " + mContext.getString(R.string.area) + (i + 1) + " " + ellipseList.get(i).view.getReportArea() + "cm\u00B2");
        }
        return joinReport(entries);
    }

    public String getReportPolygon() {
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < polygonList.size(); i++) {
            entries.add(" " + mContext.getString(R.string.polygon) + (i + 1) + " " + polygonList.get(i).view.getReportArea() + "cm\u00B2");
        }
        for (int i = 0; i < adjPolygonList.size(); i++) {
            // Adjustable polygons are numbered after the plain ones: two plain polygons and one
            // adjustable one give Polygon1 to Polygon3.
            entries.add(" " + mContext.getString(R.string.polygon) + (polygonList.size() + i + 1) + " "
                    + adjPolygonList.get(i).view.getReportArea() + "cm\u00B2");
        }
        return joinReport(entries);
    }

    public String getReportVolumeLeft() {
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < volumeLeftList.size(); i++) {
            // Left planes are prefixed L with their place, right ones R.
            entries.add(" L" + (i + 1) + mContext.getString(R.string.distance) + " " + volumeLeftList.get(i).view.getReportDistance() + "cm");
        }
        return joinReport(entries);
    }

    public String getReportVolumeRight() {
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < volumeRightList.size(); i++) {
            entries.add(" R" + (i + 1) + mContext.getString(R.string.distance) + " " + volumeRightList.get(i).view.getReportDistance() + "cm");
        }
        return joinReport(entries);
    }

    public String getReportBladderVol() {
        // "N" when the display is off or the volume text is 0, negative or not a number.
        if (!bladderVolumeOn || parseValue(bladderVol) <= 0) return "N";
        return " " + mContext.getString(R.string.bladder_vol) + " " + bladderVol + "cm\u00B3";
    }

    public ArrayList<JSONObject> getAllExportJsonAnnotate() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (AnnotateView.MovableEditText e : annotateView.getAnnotateEditText()) {
            // Empty or blank labels are skipped.
            if (e.text != null && e.text.trim().length() > 0) {
                list.add(JsonData.getAnnotate("Ann", e.baseX, e.baseY, e.text));
            }
        }
        return list;
    }

    /**
     * The user's distances as "Distance" entries (image coordinates and length in cm), then the
     * OB measurements that export themselves.
     */
    public ArrayList<JSONObject> getAllExportJsonMeasure() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Tool<MeasureView> tool : measureList) {
            MeasureView v = tool.view;
            // Points in image coordinates, with the length computed from them.
            list.add(JsonData.getDistance("Distance", v.getMeasurePoint1().x, v.getMeasurePoint1().y,
                    v.getMeasurePoint2().x, v.getMeasurePoint2().y, (float) lengthCm(v), v.getMeasureColor()));
        }
        // OB tools first, then the combined canine tools; only the four view classes below export,
        // the rest are skipped.
        ArrayList<Tool<?>> obTools = new ArrayList<>(obList);
        obTools.addAll(canineHDBDList);
        for (Tool<?> tool : obTools) {
            JSONObject json = null;
            if (tool.view instanceof OBCanineView) json = ((OBCanineView) tool.view).toExportJson();
            else if (tool.view instanceof OBFelineView) json = ((OBFelineView) tool.view).toExportJson();
            else if (tool.view instanceof OBLivestockView) json = ((OBLivestockView) tool.view).toExportJson();
            else if (tool.view instanceof OBCanineHDBDView) json = ((OBCanineHDBDView) tool.view).toExportJson();
            if (json != null) list.add(json);
        }
        return list;
    }

    public ArrayList<JSONObject> getAllExportJsonEllipse() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Tool<EllipseRotateView> tool : ellipseList) {
            EllipseRotateView v = tool.view;
            list.add(JsonData.getEllipse("Ellipse", v.getEllipsePoint1().x, v.getEllipsePoint1().y,
                    v.getEllipsePoint2().x, v.getEllipsePoint2().y, v.getEllipsePoint3().x, v.getEllipsePoint3().y,
                    v.getEllipsePoint4().x, v.getEllipsePoint4().y, v.getEllipsePointMid().x, v.getEllipsePointMid().y,
                    v.getArea(), v.getEllipseColor()));
        }
        return list;
    }

    public ArrayList<JSONObject> getAllExportJsonArrow() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Tool<ArrowView> tool : arrowList) {
            ArrowView v = tool.view;
            list.add(JsonData.getArrow("Arrow", v.getArrowPoint1().x, v.getArrowPoint1().y,
                    v.getArrowPoint2().x, v.getArrowPoint2().y, v.getArrowColor()));
        }
        return list;
    }

    public ArrayList<JSONObject> getAllExportJsonMark() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Tool<StarView> tool : markList) {
            StarView v = tool.view;
            // The icon name, not the resource id, goes into the export.
            list.add(JsonData.getMark("Mark", v.getMarkPoint().x, v.getMarkPoint().y, v.getIconName()));
        }
        return list;
    }

    public ArrayList<JSONObject> getAllExportJsonAngle() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Tool<AngleView> tool : angleList) {
            AngleView v = tool.view;
            // The angle as the view reports it, with the three points.
            list.add(JsonData.getAngle("Angle", v.getAnglePeak().x, v.getAnglePeak().y, v.getAngleLeft().x, v.getAngleLeft().y,
                    v.getAngleRight().x, v.getAngleRight().y, v.getReportAngle(), v.getAngleColor()));
        }
        return list;
    }

    private static String joinCoordinates(ArrayList<PointF> points, boolean x) {
        StringBuilder sb = new StringBuilder();
        // A null point list exports as an empty string.
        if (points == null) return "";
        for (PointF p : points) {
            if (sb.length() > 0) sb.append(",");
            // One axis per string, comma-separated: points (1, 2) and (3, 4) give "1.0,3.0" and
            // "2.0,4.0".
            sb.append(x ? p.x : p.y);
        }
        return sb.toString();
    }

    /**
     * Only finished outlines are saved; the points are image coordinates, the area is in cm².
     */
    public ArrayList<JSONObject> getAllExportJsonPolygon() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Tool<PolygonView> tool : polygonList) {
            PolygonView v = tool.view;
            // Outlines still being drawn are left out.
            if (!v.getFinish() || v.getPolygonStartPoint() == null) continue;
            list.add(JsonData.getPolygon("Polygon", joinCoordinates(v.getPolygonPoints(), true), joinCoordinates(v.getPolygonPoints(), false),
                    v.getPolygonStartPoint().x, v.getPolygonStartPoint().y,
                    v.getPolygonMeasureMousePoint().x, v.getPolygonMeasureMousePoint().y,
                    (float) parseValue(v.getReportArea()), v.getPolygonColor()));
        }
        return list;
    }

    public ArrayList<JSONObject> getAllExportJsonAdjPolygon() {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Tool<AdjPolygonView> tool : adjPolygonList) {
            AdjPolygonView v = tool.view;
            if (!v.getFinish() || v.getPolygonStartPoint() == null) continue;
            list.add(JsonData.getPolygon("AdjPolygon", joinCoordinates(v.getPolygonPoints(), true), joinCoordinates(v.getPolygonPoints(), false),
                    v.getPolygonStartPoint().x, v.getPolygonStartPoint().y,
                    v.getPolygonMeasureMousePoint().x, v.getPolygonMeasureMousePoint().y,
                    (float) parseValue(v.getReportArea()), v.getPolygonColor()));
        }
        return list;
    }

    /**
     * The colour map of the image's mode: B (also for M and PW), C or PD.
     */
    public JSONObject getExportJsonColorMap(int modeValue) {
        PresentOrPastValueHelper h = helper();
        // M and PW images fall through to the B map. Without a helper, Arrays.toString gives
        // "null".
        if (modeValue == Probe.EnumMode.MODE_C.getValue()) {
            return JsonData.getTagValue("ColorMapC", Arrays.toString(h != null ? h.getColorMapCValue(usImgType) : null));
        } else if (modeValue == Probe.EnumMode.MODE_PD.getValue()) {
            return JsonData.getTagValue("ColorMapPD", Arrays.toString(h != null ? h.getColorMapPDValue(usImgType) : null));
        }
        return JsonData.getTagValue("ColorMapB", Arrays.toString(h != null ? h.getColorMapBValue(usImgType) : null));
    }

    public JSONObject getExportJsonElastographyCompressColorMap() {
        PresentOrPastValueHelper h = helper();
        // Same rule as the other colour maps when no helper exists.
        return JsonData.getTagValue("ColorMapElastographyCompress",
                Arrays.toString(h != null ? h.getColorMapElastographyCompressValue(usImgType) : null));
    }

    /**
     * The colour box with its corners and polar extent, or null when no box is shown.
     */
    public JSONObject getExportJsonROI() {
        // A hidden box exports nothing.
        if (!roiView.roiOn) return null;
        // Corners, sector angles and radii as stored, plus the current depth.
        return JsonData.getROI("ROI", roiView.ballX[0], roiView.ballY[0], roiView.ballX[1], roiView.ballY[1],
                roiView.ballX[2], roiView.ballY[2], roiView.ballX[3], roiView.ballY[3],
                roiView.diffTheta, roiView.startTheta, getDepthCm(), roiView.startR, roiView.endR);
    }

    /**
     * The right bladder planes in the text form of a split-screen export:
     * "VolR_x1_y1_x2_y2_number_color;".
     */
    public ArrayList<String> getAllExportVolumeRight() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < volumeRightList.size(); i++) {
            VolumeRightView v = volumeRightList.get(i).view;
            // Coordinates as the view holds them, then the 1-based plane number and the colour
            // int, ending with ";".
            list.add("VolR_" + v.getVolumeRightPoint1().x + "_" + v.getVolumeRightPoint1().y + "_"
                    + v.getVolumeRightPoint2().x + "_" + v.getVolumeRightPoint2().y + "_" + (i + 1) + "_" + v.getVolumeRightColor() + ";");
        }
        return list;
    }

    /**
     * Labels in the text form of a split-screen export: "Ann_x_y_text;". Text holding "_" or ";"
     * would break that form, so those characters become spaces.
     */
    public ArrayList<String> getAllExportAnnotate() {
        ArrayList<String> list = new ArrayList<>();
        for (AnnotateView.MovableEditText e : annotateView.getAnnotateEditText()) {
            if (e.text == null || e.text.trim().length() == 0) continue;
            // Underscores and semicolons in the text become spaces, so the form splits correctly.
            list.add("Ann_" + e.baseX + "_" + e.baseY + "_" + e.text.replace('_', ' ').replace(';', ' ') + ";");
        }
        return list;
    }
    //endregion

    //region M and PW rulers
    private Bitmap mRulerL, mRulerR, pwRulerL, pwRulerR;
    /**
     * Inputs of each PW ruler bitmap at its last build; a different key rebuilds it.
     */
    private String pwRulerKeyL = "", pwRulerKeyR = "";

    /**
     * Depth scale beside the M-mode strip, whose height spans the image depth. Kept until the
     * size changes or resetMRulerL is set (new depth, up/down mirroring).
     */
    public Bitmap getMRulerImg_L(int width, int height) {
        // A zero or negative size gives no bitmap.
        if (width <= 0 || height <= 0) return null;
        // Rebuilt when asked to, when missing or when the requested size differs; otherwise the
        // same bitmap is returned.
        if (resetMRulerL || mRulerL == null || mRulerL.getWidth() != width || mRulerL.getHeight() != height) {
            mRulerL = drawDepthRulerBitmap(width, height, true);
            resetMRulerL = false;
        }
        return mRulerL;
    }

    public Bitmap getMRulerImg_R(int width, int height) {
        if (width <= 0 || height <= 0) return null;
        if (resetMRulerR || mRulerR == null || mRulerR.getWidth() != width || mRulerR.getHeight() != height) {
            mRulerR = drawDepthRulerBitmap(width, height, false);
            resetMRulerR = false;
        }
        return mRulerR;
    }

    /**
     * Ticks at the edge facing the strip: every cm, longer and numbered every 5 cm (every cm when
     * the depth is under 5 cm).
     */
    private Bitmap drawDepthRulerBitmap(int width, int height, boolean left) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float depth = getDepthCm();
        // Without a depth the bitmap stays transparent.
        if (depth <= 0) return bitmap;
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.WHITE);
        line.setStrokeWidth(2);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        // Text size is half the width, kept between 12 and 24: a 30 px ruler uses 15.
        text.setTextSize(Math.max(12, Math.min(24, width / 2f)));
        // Under 5 cm every centimetre is numbered; from 5 cm every fifth one.
        int labelEvery = depth < 5 ? 1 : 5;
        for (int cm = 0; cm <= (int) depth; cm++) {
            // Spreads the depth over the bitmap: at 10 cm and a height of 501, 5 cm sits at y =
            // 250.
            float y = cm / depth * (height - 1);
            // Up/down mirroring flips the scale.
            if (mirrorUpDownStatus) y = height - 1 - y;
            boolean major = cm % labelEvery == 0;
            // Major ticks take half the width, minor ones a quarter.
            float len = major ? width * 0.5f : width * 0.25f;
            // The left ruler's ticks touch its right edge, next to the strip; the right ruler's
            // touch its left edge.
            float x0 = left ? width - len : 0;
            canvas.drawLine(x0, y, x0 + len, y, line);
            if (major && cm > 0) {
                String label = String.valueOf(cm);
                float tx = left ? 0 : width - text.measureText(label);
                // The baseline is kept inside the bitmap, so the top and bottom numbers are not
                // cut off.
                canvas.drawText(label, tx, Math.min(height - 2, Math.max(text.getTextSize(), y + text.getTextSize() / 2)), text);
            }
        }
        return bitmap;
    }

    /**
     * Velocity scale beside the PW spectrum: the full height spans twice the maximum speed, zero
     * sits on the baseline, and the signs follow the PW reverse setting. Rebuilt when the size,
     * speed, baseline or reverse changes.
     */
    public Bitmap getPwRulerImg_L(int width, int height) {
        // The key is built from the current speed, baseline and reverse, so any of them changing
        // rebuilds the bitmap.
        String key = pwRulerKey(width, height);
        if (width <= 0 || height <= 0) return null;
        // Reused until the key changes.
        if (pwRulerL == null || !key.equals(pwRulerKeyL)) {
            pwRulerL = drawSpeedRulerBitmap(width, height, true);
            pwRulerKeyL = key;
        }
        return pwRulerL;
    }

    public Bitmap getPwRulerImg_R(int width, int height) {
        String key = pwRulerKey(width, height);
        if (width <= 0 || height <= 0) return null;
        if (pwRulerR == null || !key.equals(pwRulerKeyR)) {
            pwRulerR = drawSpeedRulerBitmap(width, height, false);
            pwRulerKeyR = key;
        }
        return pwRulerR;
    }

    private float pwMaxSpeed() {
        PresentOrPastValueHelper h = helper();
        // 0 without a helper, which leaves the ruler empty.
        return h != null ? h.getColorMaxFlowSpeedWithAngleValue(usImgType) : 0;
    }

    private String pwRulerKey(int width, int height) {
        PresentOrPastValueHelper h = helper();
        // The baseline defaults to 50 when there is no helper.
        int baseline = h != null ? h.getBaselinePWmodeValue(usImgType) : 50;
        boolean reverse = h != null && h.getPWReverseValue(usImgType);
        // E.g. "60x400/80.0/50/false".
        return width + "x" + height + "/" + pwMaxSpeed() + "/" + baseline + "/" + reverse;
    }

    private Bitmap drawSpeedRulerBitmap(int width, int height, boolean left) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float maxSpeed = pwMaxSpeed();
        // Zero, negative, NaN or infinite speeds leave the bitmap empty.
        if (maxSpeed <= 0 || Float.isInfinite(maxSpeed) || Float.isNaN(maxSpeed)) return bitmap;
        PresentOrPastValueHelper h = helper();
        int baseline = h != null ? h.getBaselinePWmodeValue(usImgType) : 50;
        boolean reverse = h != null && h.getPWReverseValue(usImgType);
        // Baseline percent from the bottom, or from the top when reversed. Baseline 30 on a 400 px
        // ruler gives y = 280, or 120 reversed.
        float baseY = reverse ? height * (baseline / 100f) : height * (1f - baseline / 100f);
        // The height covers twice the maximum: 400 px for 80 gives 2.5 px per unit.
        float pxPerSpeed = height / (2 * maxSpeed);
        float step = niceStep(maxSpeed);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.WHITE);
        line.setStrokeWidth(2);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(Math.max(12, Math.min(22, width / 3f)));
        // Half-step ticks over twice the range each way; ticks falling outside the bitmap are
        // skipped.
        for (float speed = -2 * maxSpeed; speed <= 2 * maxSpeed; speed += step / 2) {
            // Reverse swaps which side of the baseline the positive speeds go.
            float y = baseY - (reverse ? -speed : speed) * pxPerSpeed;
            if (y < 0 || y > height) continue;
            // A tick within a quarter step of a whole step is major and numbered.
            boolean major = Math.abs(Math.round(speed / step) * step - speed) < step / 4;
            float len = major ? width * 0.4f : width * 0.2f;
            float x0 = left ? width - len : 0;
            canvas.drawLine(x0, y, x0 + len, y, line);
            if (major) {
                // Numbers are rounded to whole values.
                String label = String.format(Locale.ENGLISH, "%d", Math.round(speed));
                float tx = left ? 0 : width - text.measureText(label);
                canvas.drawText(label, tx, Math.min(height - 2, Math.max(text.getTextSize(), y + text.getTextSize() / 2)), text);
            }
        }
        return bitmap;
    }

    /**
     * 1, 2 or 5 times a power of ten, giving about four labels per direction.
     */
    private static float niceStep(float maxSpeed) {
        // Aims at four steps across the maximum. 80 gives raw 20, power 10, unit 2, so the step is
        // 20.
        double raw = maxSpeed / 4.0;
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double unit = raw / power;
        // Units round to 1, 2, 5 or 10: a maximum of 30 gives raw 7.5, unit 7.5, so the step is
        // 10.
        double nice = unit < 1.5 ? 1 : unit < 3.5 ? 2 : unit < 7.5 ? 5 : 10;
        return (float) (nice * power);
    }
    //endregion

    //region ROI and M/PW line
    /**
     * Places a new colour box in the middle of the image, a third of its size.
     */
    public void startRoi() {
        // Places the box without showing it; roiOn is left as it was.
        roiView.initDefault();
        invalidate();
    }

    /**
     * Shows the colour box, making one first when none was placed.
     */
    public void openRoi() {
        // A box placed earlier, or imported, is kept.
        if (!roiView.placed) roiView.initDefault();
        roiView.roiOn = true;
        // The probe gets the box each time it is shown.
        roiView.sendToProbe();
        invalidate();
    }

    public void stopRoi() {
        // Hiding keeps the placement for the next openRoi.
        roiView.roiOn = false;
        invalidate();
    }

    /**
     * After a depth or steering change: keeps the box inside the image and sends it again.
     */
    public void updateRoi() {
        // An unplaced box is left alone.
        if (!roiView.placed) return;
        roiView.clampToImage();
        roiView.sendToProbe();
        invalidate();
    }

    /**
     * A saved colour box: corners in image pixels, the sector angles in radians and radii in
     * pixels for a convex image.
     */
    public void startImportROI(float ball0X, float ball0Y, float ball1X, float ball1Y, float ball2X, float ball2Y,
                               float ball3X, float ball3Y, float diffTheta, float startTheta, float depth,
                               float startR, float endR) {
        // The box is restored and shown but not sent to the probe.
        roiView.ballX = new float[]{ball0X, ball1X, ball2X, ball3X};
        roiView.ballY = new float[]{ball0Y, ball1Y, ball2Y, ball3Y};
        roiView.diffTheta = diffTheta;
        roiView.startTheta = startTheta;
        roiView.startR = startR;
        roiView.endR = endR;
        roiView.placed = true;
        roiView.roiOn = true;
        invalidate();
    }

    /**
     * Shows the M line (M mode) or the PW line with its gate (PW mode) and hands its position to
     * the probe.
     */
    public void startMLine(Probe.EnumMode scanMode) {
        mLineView.mode = scanMode;
        mLineView.showGate = scanMode == Probe.EnumMode.MODE_PW;
        if (!mLineView.placed) mLineView.initDefault();
        mLineView.lineOn = true;
        mLineView.sendToProbe();
        invalidate();
    }

    public void stopMLine() {
        mLineView.lineOn = false;
        invalidate();
    }

    /**
     * After a steering change in PW mode: the gate's depth ratio is sent again.
     */
    public void updateMLineGateRatio() {
        if (!mLineView.lineOn) return;
        mLineView.sendToProbe();
        invalidate();
    }

    private float originXPx() {
        PresentOrPastValueHelper h = helper();
        // 0 without a helper.
        return h != null ? h.getOriginXPxValue(usImgType) : 0;
    }

    private float originYPx() {
        PresentOrPastValueHelper h = helper();
        return h != null ? h.getOriginYPxValue(usImgType) : 0;
    }

    /**
     * Radius in image pixels of the convex probe's face; 0 for a linear image.
     */
    private float rPx() {
        PresentOrPastValueHelper h = helper();
        // Also decides convex against linear in RoiView and MLineView.
        return h != null ? h.getRPxValue(usImgType) : 0;
    }

    /**
     * The colour (C/PD) box. A linear image has a rectangle with corners 0 top-left, 1 top-right,
     * 2 bottom-right, 3 bottom-left. A convex image has an annular sector around the probe's
     * origin: corners on the inner radius (0, 1) and the outer one (2, 3), angles from the vertical
     * in radians. Everything is in image pixels. Dragging inside moves the box, dragging a corner
     * resizes it.
     */
    public class RoiView {
        /**
         * Shown only while roiOn; placed says the corners and angles hold a real box.
         */
        boolean roiOn = false;
        boolean placed = false;
        /**
         * Corners in image pixels. For a convex box they are derived from the angles and radii by
         * cornersFromPolar.
         */
        float[] ballX = new float[4];
        float[] ballY = new float[4];
        /**
         * Convex only: start angle and width from the vertical in radians, inner and outer radius
         * in image pixels.
         */
        float startTheta, diffTheta, startR, endR;
        /**
         * -1 when the down hit no corner.
         */
        private int dragBall = -1;
        private boolean moving = false;
        private float downX, downY;
        /**
         * The box at the down; moves apply the offset since the down to these, not to the current
         * values.
         */
        private float[] downBallX, downBallY;
        private float downStartTheta, downDiffTheta, downStartR, downEndR;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RoiView() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.WHITE);
        }

        private boolean convex() {
            // A face radius above 0 means a convex image.
            return rPx() > 0;
        }

        void initDefault() {
            Drawable d = getDrawable();
            // Before a frame exists the view size stands in for the image size.
            int w = d != null ? d.getIntrinsicWidth() : getWidth();
            int h = d != null ? d.getIntrinsicHeight() : getHeight();
            if (w <= 0 || h <= 0) return;
            if (convex()) {
                float ox = originXPx(), oy = originYPx(), r = rPx();
                PresentOrPastValueHelper helper = helper();
                // The sector's full angle from the helper; π/3 without one.
                float theta = helper != null ? helper.getThetaValue(usImgType) : (float) (Math.PI / 3);
                // The box is a third of the sector, centred on the vertical: a sector of 1.2 rad
                // gives a width of 0.4 and a start of −0.2.
                diffTheta = theta / 3;
                startTheta = -diffTheta / 2;
                // Image pixels below the origin, the deepest radius in the image.
                float depthPx = h - oy;
                // The middle third of the radial span: a face radius of 50 and a depth of 650 px
                // give 250 to 450.
                startR = r + (depthPx - r) / 3;
                endR = r + 2 * (depthPx - r) / 3;
                cornersFromPolar(ox, oy);
            } else {
                // The middle third on each axis: a 600×900 image gives the box (200, 300) to (400,
                // 600).
                setRect(w / 3f, h / 3f, 2 * w / 3f, 2 * h / 3f);
            }
            placed = true;
        }

        private void setRect(float left, float top, float right, float bottom) {
            // Corners in the order 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
            ballX = new float[]{left, right, right, left};
            ballY = new float[]{top, top, bottom, bottom};
        }

        private void cornersFromPolar(float ox, float oy) {
            // Corners 0 and 1 on the inner radius, 2 and 3 on the outer one; 0 and 3 at the start
            // angle, 1 and 2 at the end angle.
            float[] thetas = {startTheta, startTheta + diffTheta, startTheta + diffTheta, startTheta};
            float[] radii = {startR, startR, endR, endR};
            for (int i = 0; i < 4; i++) {
                // Angles from the vertical: x uses sin and y cos, so 0 points straight down from
                // the origin and positive angles go right.
                ballX[i] = ox + radii[i] * (float) Math.sin(thetas[i]);
                ballY[i] = oy + radii[i] * (float) Math.cos(thetas[i]);
            }
        }

        public float getRoiCenterX() {
            // Convex centre at the middle radius and the middle angle.
            if (convex()) return originXPx() + getRoiMidR() * (float) Math.sin(startTheta + diffTheta / 2);
            // Linear centre halfway between opposite corners 0 and 2.
            return (ballX[0] + ballX[2]) / 2;
        }

        public float getRoiCenterY() {
            if (convex()) return originYPx() + getRoiMidR() * (float) Math.cos(startTheta + diffTheta / 2);
            return (ballY[0] + ballY[2]) / 2;
        }

        public float getBallX(int i) {
            return ballX[i];
        }

        public float getBallY(int i) {
            return ballY[i];
        }

        public float getRoiMidR() {
            return (startR + endR) / 2;
        }

        void clampToImage() {
            Drawable d = getDrawable();
            if (d == null) return;
            float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            if (convex()) {
                // The outer radius stays within the image depth below the origin.
                float maxR = h - originYPx();
                endR = Math.min(endR, maxR);
                // The inner radius stays at least the face radius and at least 1 px inside the
                // outer one.
                startR = Math.max(rPx(), Math.min(startR, endR - 1));
                cornersFromPolar(originXPx(), originYPx());
            } else {
                // Linear: the rectangle is normalised and cut to the image, then rebuilt in corner
                // order.
                float left = Math.max(0, Math.min(ballX[0], ballX[2]));
                float right = Math.min(w, Math.max(ballX[0], ballX[2]));
                float top = Math.max(0, Math.min(ballY[0], ballY[2]));
                float bottom = Math.min(h, Math.max(ballY[0], ballY[2]));
                setRect(left, top, right, bottom);
            }
        }

        /**
         * Only the live image drives the probe; the helper ignores other image types.
         */
        void sendToProbe() {
            PresentOrPastValueHelper h = helper();
            if (h == null || !placed) return;
            if (convex()) {
                // Convex: radii and the start and end angle.
                h.setConvexRoiData(usImgType, startR, endR, startTheta, startTheta + diffTheta);
            } else {
                // Linear: the top-left and bottom-right corners plus the colour steering angle.
                h.setLinearRoiData(usImgType, ballX[0], ballY[0], ballX[2], ballY[2], Probe.getColorAngleTan());
            }
        }

        void onDraw(Canvas canvas, float[] m) {
            if (!placed) return;
            // Image pixels are mapped to the screen with the scale and translation only.
            float sx = m[Matrix.MSCALE_X], sy = m[Matrix.MSCALE_Y], tx = m[Matrix.MTRANS_X], ty = m[Matrix.MTRANS_Y];
            if (convex()) {
                // The origin in screen coordinates; the arcs are drawn around it.
                float ox = originXPx() * sx + tx, oy = originYPx() * sy + ty;
                // Angles here are from the vertical, Android's arcs from the x axis.
                float sweepStart = (float) Math.toDegrees(Math.PI / 2 - (startTheta + diffTheta));
                // Android measures arcs clockwise from the x axis. A start of −0.2 and a width of
                // 0.4 give a start of 78.5° and a sweep of 22.9°, centred on 90°, straight down.
                float sweep = (float) Math.toDegrees(diffTheta);
                // The arc's bounds scale the radius by sx and sy separately, so it follows a
                // non-uniform matrix.
                canvas.drawArc(ox - startR * sx, oy - startR * sy, ox + startR * sx, oy + startR * sy, sweepStart, sweep, false, paint);
                canvas.drawArc(ox - endR * sx, oy - endR * sy, ox + endR * sx, oy + endR * sy, sweepStart, sweep, false, paint);
                // The two straight sides join corners 0–3 and 1–2.
                canvas.drawLine(ballX[0] * sx + tx, ballY[0] * sy + ty, ballX[3] * sx + tx, ballY[3] * sy + ty, paint);
                canvas.drawLine(ballX[1] * sx + tx, ballY[1] * sy + ty, ballX[2] * sx + tx, ballY[2] * sy + ty, paint);
            } else {
                Path path = new Path();
                path.moveTo(ballX[0] * sx + tx, ballY[0] * sy + ty);
                // Linear boxes are drawn as the closed four-corner outline.
                for (int i = 1; i < 4; i++) path.lineTo(ballX[i] * sx + tx, ballY[i] * sy + ty);
                path.close();
                canvas.drawPath(path, paint);
            }
        }

        boolean onTouchEvent(MotionEvent event, float[] m) {
            float sx = m[Matrix.MSCALE_X], sy = m[Matrix.MSCALE_Y], tx = m[Matrix.MTRANS_X], ty = m[Matrix.MTRANS_Y];
            // The touch in image pixels, where the box is stored.
            float ix = (event.getX() - tx) / sx, iy = (event.getY() - ty) / sy;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragBall = -1;
                    moving = false;
                    for (int i = 0; i < 4; i++) {
                        // A corner within 40 screen px, measured after scaling back, is dragged;
                        // the first match wins.
                        if (Math.hypot((ballX[i] - ix) * sx, (ballY[i] - iy) * sy) < 40) {
                            dragBall = i;
                            break;
                        }
                    }
                    // A down inside the box but off any corner moves the whole box.
                    if (dragBall < 0 && contains(ix, iy)) moving = true;
                    downX = ix;
                    downY = iy;
                    // The box at the down is kept; each move works from it.
                    downBallX = ballX.clone();
                    downBallY = ballY.clone();
                    downStartTheta = startTheta;
                    downDiffTheta = diffTheta;
                    downStartR = startR;
                    downEndR = endR;
                    // Claims the gesture only when a corner or the inside was hit.
                    return dragBall >= 0 || moving;
                case MotionEvent.ACTION_MOVE:
                    // Convex boxes change by angle and radius, linear ones by the offset.
                    if (convex()) movePolar(ix, iy);
                    else moveRect(ix - downX, iy - downY);
                    // Returns true on every move.
                    return true;
                case MotionEvent.ACTION_UP:
                    // On release the box is cut to the image and sent to the probe.
                    clampToImage();
                    sendToProbe();
                    return dragBall >= 0 || moving;
            }
            // Other actions are not claimed.
            return false;
        }

        private boolean contains(float ix, float iy) {
            if (convex()) {
                float dx = ix - originXPx(), dy = iy - originYPx();
                // Angle measured from the vertical, as in cornersFromPolar; inside means within
                // both radii and both angles.
                double r = Math.hypot(dx, dy), theta = Math.atan2(dx, dy);
                return r >= startR && r <= endR && theta >= startTheta && theta <= startTheta + diffTheta;
            }
            // Linear: inside the rectangle spanned by corners 0 and 2.
            return ix >= Math.min(ballX[0], ballX[2]) && ix <= Math.max(ballX[0], ballX[2])
                    && iy >= Math.min(ballY[0], ballY[2]) && iy <= Math.max(ballY[0], ballY[2]);
        }

        private void moveRect(float dx, float dy) {
            // Starts from the box at the down.
            float left = downBallX[0], top = downBallY[0], right = downBallX[2], bottom = downBallY[2];
            if (moving) {
                setRect(left + dx, top + dy, right + dx, bottom + dy);
            } else if (dragBall >= 0) {
                // The dragged corner moves, the opposite one stays.
                float x = downBallX[dragBall] + dx, y = downBallY[dragBall] + dy;
                // The dragged corner sets its own side on each axis: corner 0 sets left and top,
                // corner 2 right and bottom.
                if (dragBall == 0 || dragBall == 3) left = x; else right = x;
                if (dragBall == 0 || dragBall == 1) top = y; else bottom = y;
                // min and max normalise the box, so dragging a corner past the opposite one flips
                // it instead of inverting it.
                setRect(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
            }
        }

        private void movePolar(float ix, float iy) {
            float ox = originXPx(), oy = originYPx();
            // Angle and radius of the down point and of the finger around the origin; the moves
            // apply the differences.
            double downTheta = Math.atan2(downX - ox, downY - oy), theta = Math.atan2(ix - ox, iy - oy);
            double downR = Math.hypot(downX - ox, downY - oy), r = Math.hypot(ix - ox, iy - oy);
            float dTheta = (float) (theta - downTheta), dR = (float) (r - downR);
            if (moving) {
                // The whole box turns by the angle difference and shifts by the radius difference.
                startTheta = downStartTheta + dTheta;
                startR = downStartR + dR;
                endR = downEndR + dR;
            } else if (dragBall == 0 || dragBall == 1) {
                // Inner corners move the inner radius, kept at least 1 px inside the outer one.
                startR = Math.min(downStartR + dR, endR - 1);
            } else if (dragBall >= 0) {
                // Outer corners move the outer radius, kept at least 1 px beyond the inner one.
                endR = Math.max(downEndR + dR, startR + 1);
            }
            if (dragBall == 0 || dragBall == 3) {
                float end = downStartTheta + downDiffTheta;
                // Corners 0 and 3 move the start angle while the end stays fixed; the box keeps at
                // least 0.01 rad.
                startTheta = Math.min(downStartTheta + dTheta, end - 0.01f);
                diffTheta = end - startTheta;
            } else if (dragBall == 1 || dragBall == 2) {
                // Corners 1 and 2 move the end angle: the width is the width at the down plus the
                // angle difference, at least 0.01 rad.
                diffTheta = Math.max(0.01f, (downStartTheta + downDiffTheta) - downStartTheta + dTheta);
            }
            // The corners are rebuilt from the new angles and radii.
            cornersFromPolar(ox, oy);
        }
    }

    /**
     * The M line, or the PW line with its gate. In image pixels: a vertical line at x (linear) or
     * a ray from the probe's origin at an angle (convex), the gate at a depth along it. Dragging
     * the line moves it sideways; dragging the gate moves it along the line. The position goes to
     * the probe as ratios of the image width and depth.
     */
    public class MLineView {
        boolean lineOn = false;
        boolean placed = false;
        boolean showGate = false;
        /**
         * M mode or PW; decides what sendToProbe sets and whether the ROI bounds apply.
         */
        Probe.EnumMode mode = Probe.EnumMode.MODE_M;
        /**
         * Linear images use lineX and gateY, convex ones lineTheta and gateR, all in image pixels
         * or radians.
         */
        private float lineX, lineTheta, gateY, gateR;
        /**
         * NaN until setROIBoundary runs; the bounds then apply in PW mode only.
         */
        private float boundLeft = Float.NaN, boundRight, boundTop, boundBottom;
        /**
         * Set on the down by what was hit, and cleared on the up.
         */
        private boolean dragGate = false, dragLine = false;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MLineView() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.GREEN);
            // Dashes 12 px long with 8 px gaps.
            paint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
        }

        private boolean convex() {
            return rPx() > 0;
        }

        void initDefault() {
            Drawable d = getDrawable();
            float w = d != null ? d.getIntrinsicWidth() : getWidth();
            float h = d != null ? d.getIntrinsicHeight() : getHeight();
            if (w <= 0 || h <= 0) return;
            // The line starts in the middle of the image and straight down for a convex image.
            lineX = w / 2;
            gateY = h / 2;
            lineTheta = 0;
            // The convex gate starts halfway down the depth below the origin.
            gateR = (h - originYPx()) / 2;
            placed = true;
        }

        public void setFirstMiddleX(float x) {
            lineX = x;
            // A convex line angle from x and the gate's height below the origin; a gate at or
            // above the origin is taken as 1 px below it.
            if (convex()) lineTheta = (float) Math.atan2(x - originXPx(), Math.max(1, gateY - originYPx()));
            placed = true;
        }

        public void setFirstMiddleY(float y) {
            gateY = y;
            // A convex gate takes the radius of the point (lineX, y) from the origin.
            if (convex()) gateR = (float) Math.hypot(lineX - originXPx(), y - originYPx());
            placed = true;
        }

        public void setFirstMiddleR(float r) {
            gateR = r;
            placed = true;
        }

        /**
         * The PW line stays within the colour box.
         */
        public void setROIBoundary(float left, float right, float top, float bottom) {
            // Image pixels; setting them enables the PW clamps.
            boundLeft = left;
            boundRight = right;
            boundTop = top;
            boundBottom = bottom;
        }

        void sendToProbe() {
            // Only the live image drives the probe.
            if (!isLiveImage() || !placed) return;
            Drawable d = getDrawable();
            if (d == null) return;
            float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            float ratio;
            if (convex()) {
                PresentOrPastValueHelper helper = helper();
                float theta = helper != null ? helper.getThetaValue(usImgType) : 0;
                // The convex ratio is the angle's place across the sector: a sector of 1.2 with
                // the line at −0.3 gives (−0.3 + 0.6) / 1.2 = 0.25.
                ratio = theta > 0 ? (lineTheta + theta / 2) / theta : 0.5f;
            } else {
                // The linear ratio is x over the image width: 300 of 1200 gives 0.25.
                ratio = w > 0 ? lineX / w : 0.5f;
            }
            if (mode == Probe.EnumMode.MODE_PW) {
                // PW sets both the scan line and the gate depth.
                Probe.setScanLinePWmode(ratio);
                // The gate depth in cm from the face, or from the top for a linear image: gateY
                // 250 px at 0.02 cm per px gives 5 cm.
                float depthCm = (float) ((convex() ? gateR - rPx() : gateY) * getCmPerImagePx());
                Probe.setDepthPWmode(depthCm);
            } else {
                // M mode sets only the scan line.
                Probe.setScanlineMmode(ratio);
            }
        }

        private PointF lineStart() {
            // A convex line starts on the probe face.
            if (convex()) return new PointF(originXPx() + rPx() * (float) Math.sin(lineTheta), originYPx() + rPx() * (float) Math.cos(lineTheta));
            // A linear line runs from the top, or from the ROI's top edge in PW mode once bounds
            // are set.
            return new PointF(lineX, Float.isNaN(boundLeft) || mode != Probe.EnumMode.MODE_PW ? 0 : boundTop);
        }

        private PointF lineEnd() {
            Drawable d = getDrawable();
            float h = d != null ? d.getIntrinsicHeight() : getHeight();
            if (convex()) {
                // A convex line ends at the image depth below the origin.
                float r = h - originYPx();
                return new PointF(originXPx() + r * (float) Math.sin(lineTheta), originYPx() + r * (float) Math.cos(lineTheta));
            }
            return new PointF(lineX, Float.isNaN(boundLeft) || mode != Probe.EnumMode.MODE_PW ? h : boundBottom);
        }

        private PointF gatePoint() {
            if (convex()) return new PointF(originXPx() + gateR * (float) Math.sin(lineTheta), originYPx() + gateR * (float) Math.cos(lineTheta));
            return new PointF(lineX, gateY);
        }

        void onDraw(Canvas canvas, float[] m) {
            if (!placed) return;
            float sx = m[Matrix.MSCALE_X], sy = m[Matrix.MSCALE_Y], tx = m[Matrix.MTRANS_X], ty = m[Matrix.MTRANS_Y];
            PointF a = lineStart(), b = lineEnd();
            // The line is mapped to the screen with the same scale and translation as the image.
            canvas.drawLine(a.x * sx + tx, a.y * sy + ty, b.x * sx + tx, b.y * sy + ty, paint);
            if (showGate) {
                PointF g = gatePoint();
                float gx = g.x * sx + tx, gy = g.y * sy + ty;
                // The gate is two 40 px bars 16 px apart in screen pixels, so its size does not
                // follow the zoom.
                canvas.drawLine(gx - 20, gy - 8, gx + 20, gy - 8, overlayPaint);
                canvas.drawLine(gx - 20, gy + 8, gx + 20, gy + 8, overlayPaint);
            }
        }

        boolean onTouchEvent(MotionEvent event, float[] m) {
            float sx = m[Matrix.MSCALE_X], sy = m[Matrix.MSCALE_Y], tx = m[Matrix.MTRANS_X], ty = m[Matrix.MTRANS_Y];
            float ix = (event.getX() - tx) / sx, iy = (event.getY() - ty) / sy;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    PointF g = gatePoint();
                    // The gate within 40 screen px is tested first; when both are near, the gate
                    // wins.
                    dragGate = showGate && Math.hypot((g.x - ix) * sx, (g.y - iy) * sy) < 40;
                    // The distance to the line is scaled to screen pixels by sx.
                    dragLine = !dragGate && distanceToLine(ix, iy) * sx < 40;
                    return dragGate || dragLine;
                case MotionEvent.ACTION_MOVE:
                    if (convex()) {
                        float ox = originXPx(), oy = originYPx();
                        // The finger's angle sets the line, with a finger at or above the origin
                        // taken as 1 px below it.
                        if (dragLine) lineTheta = (float) Math.atan2(ix - ox, Math.max(1, iy - oy));
                        // The gate radius stays at least the face radius.
                        if (dragGate) gateR = Math.max(rPx(), (float) Math.hypot(ix - ox, iy - oy));
                    } else {
                        // Linear drags clamp to the image, or to the ROI bounds in PW mode.
                        if (dragLine) lineX = clampX(ix);
                        if (dragGate) gateY = clampY(iy);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // The probe is updated once on release, not on each move.
                    boolean held = dragGate || dragLine;
                    if (held) sendToProbe();
                    dragGate = dragLine = false;
                    return held;
            }
            return false;
        }

        private float clampX(float x) {
            Drawable d = getDrawable();
            float min = 0, max = d != null ? d.getIntrinsicWidth() : getWidth();
            // The ROI limits apply only in PW mode once bounds exist.
            if (!Float.isNaN(boundLeft) && mode == Probe.EnumMode.MODE_PW) {
                min = boundLeft;
                max = boundRight;
            }
            return Math.max(min, Math.min(max, x));
        }

        private float clampY(float y) {
            Drawable d = getDrawable();
            float min = 0, max = d != null ? d.getIntrinsicHeight() : getHeight();
            if (!Float.isNaN(boundLeft) && mode == Probe.EnumMode.MODE_PW) {
                min = boundTop;
                max = boundBottom;
            }
            return Math.max(min, Math.min(max, y));
        }

        private double distanceToLine(float ix, float iy) {
            PointF a = lineStart(), b = lineEnd();
            double len = Math.hypot(b.x - a.x, b.y - a.y);
            // A line of zero length measures the distance to its start point.
            if (len == 0) return Math.hypot(ix - a.x, iy - a.y);
            // Distance from a point to a line through a and b: the line from (100, 0) to (100,
            // 500) and the point (130, 200) give |0 − (−30)·500| / 500 = 30.
            return Math.abs((b.x - a.x) * (a.y - iy) - (a.x - ix) * (b.y - a.y)) / len;
        }
    }
    //endregion

    public interface ZoomCallback {
        /**
         * Called when the last finger leaves after a zoom, when a zoom drops to one finger, and
         * from fitScreen.
         */
        void onZoomDone();
    }

    public interface CommonCallback {
        /**
         * Called after a draw when the cardiac sum changed, and directly from stopCardiac and
         * setCardiacBSA.
         */
        void CardiacValue();

        /**
         * Called after a draw when the IVC sum changed on an image holding IVC tools.
         */
        void UpdateIVCValue();

        /**
         * Called with false when a bladder plane is removed by its delete icon.
         */
        void onCanShowBladderVol(boolean canShow);

        /**
         * The product of the left plane lengths in cm, sent once all left planes exist.
         */
        void onGetBladderVolL(double distance);

        /**
         * The product of the right plane lengths in cm, sent once all right planes exist.
         */
        void onGetBladderVolR(double distance);

        /**
         * The PI caliper's distance changed; the new value comes from getDiameter.
         */
        void diameterChanged();

        /**
         * The auto-measure caliper's distance changed; the new value comes from
         * getAutoMeasureDiameter.
         */
        void PWAutoMeasureDiameterChanged();

        /**
         * Sent when deleting tools by hand leaves the state the screen's Clear would leave.
         */
        void EquivalentClearAll(AppConstant.EquivalentClearAllId id);
    }
}
