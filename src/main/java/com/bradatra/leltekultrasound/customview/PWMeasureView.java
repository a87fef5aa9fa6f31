/*
 * Draws and edits Doppler measurement overlays on a Canvas that the caller passes in. These are
 * heart-rate calipers with optional M-mode vertical distance lines, and RI, PI, VTI and E/A
 * point-and-trace measurements. A start method picks the measurement type and resets its points;
 * the host then calls the matching draw method each frame and passes touches to onTouchEvent and
 * onLongPress. Points are stored in image coordinates and mapped to the screen as p * zoom + d,
 * using scale x, translation x, scale y and translation y from imageParm slots 0, 2, 4 and 5. VTI
 * tracing is also sent to LelJNI, and the VTI shown is read back from it.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plain class, not an Android View, that keeps all overlay state in fields. init must run before
 * any start method, and a start method before its draw method, because those calls create the
 * Paints, Points and icons that later calls dereference.
 */
public class PWMeasureView {

    /**
     * Set by onLongPress on a vertical line's middle ball. While set, onDraw shows the delete icon
     * above that line's top handle, and the next touch down either removes the line or withdraws
     * the offer.
     */
    private boolean canDeleteFirst = false;
    private boolean canDeleteSecond = false;
    /**
     * Chooses the line the delete icon is drawn over in onDraw: 0 puts it above handle 2, 1 above
     * handle 4, and -1 means onLongPress has not hit a line.
     */
    private int deleteLineID = -1;

    /**
     * Invoked on ACTION_UP when the touch started on the LVOT edit icon and the VTI trace had a
     * start, traced points and an end.
     */
    public interface LVOTEditCallback {
        void clickLVOTEdit();
    }

    /**
     * Set by the start methods and used by onTouchEvent to choose how moves and taps are handled;
     * HR is the caliper mode that startMeasure sets.
     */
    public enum PWMeasureViewType {
        HR,
        RI,
        PI,
        VTI,
        EA_RATIO
    }

    /**
     * Holds six handles in the order init adds them. Indexes 0 and 1 wrap point1 and point2, 2 and
     * 3 wrap point1_v and point2_v, and 4 and 5 wrap point1_v2 and point2_v2. Code elsewhere calls
     * plusIcons.get with a handle ID, so list index and ID must match.
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();

    /**
     * ID, and so list index, of the handle grabbed on touch down. A value of -1 means no caliper
     * handle was hit, and a DRAG move then changes nothing.
     */
    private int balID = 0;

    /**
     * Draggable handle image bound to a Point held by reference. setX and setY write into that
     * Point, so moving a handle moves point1, point2 or a vertical line end directly.
     */
    private static class PlusIcons {
        /**
         * Shared by all instances, so IDs follow construction order across the whole class rather
         * than per list.
         */
        static int count = 0;

        /**
         * The id parameter here is a drawable resource id; the id field is filled from the static
         * counter instead.
         */
        private PlusIcons(Context mContext, int id, Point point) {
            // The reset happens on entry to the seventh construction. The first six icons get 0 to
            // 5, count waits at 6 between init calls, and the next init starts again at 0, as long
            // as each init adds exactly six icons.
            if (count > 5)
                count = 0;

            this.id = (count++);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            // Handles 2 to 5 are decoded with inSampleSize 2, so they come out at about half the
            // size of the caliper handles. onDraw centres them using icon 2's width for that
            // reason.
            if (this.id == 2 || this.id == 3 || this.id == 4 || this.id == 5)
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), id, options);
            else
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
            this.mContext = mContext;
            // Keeping the caller's Point rather than a copy is what lets setX and setY move the
            // shared point fields.
            this.point = point;
        }

        Bitmap bitmap;
        Context mContext;
        Point point;

        int id;

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private int getHeightOfBall() {
            return bitmap.getHeight();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) {
            point.x = x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            point.y = y;
        }

        private int getID() {
            return id;
        }
    }

    /**
     * Delete button shown after a long press. Like PlusIcons it keeps its Point by reference, so
     * onDraw positions it through setX and setY and then reads pointDelete to draw it.
     */
    private static class DeleteIcons {
        private DeleteIcons(Context mContext, int id, Point point) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
            this.mContext = mContext;
            this.point = point;
        }

        Bitmap bitmap;
        Context mContext;
        Point point;

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Swaps the image by decoding another resource; onTouchEvent calls it when a delete is
         * confirmed.
         */
        public void setDeleteBitmap(int id) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) {
            point.x = x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            point.y = y;
        }
    }

    private Context _context;
    private DisplayMetrics displayMetrics;
    private Paint pwPaint;
    private Paint paint;
    Paint textDraw;

    private Path mPath;

    /**
     * Image y of the zero-velocity line. Every velocity in this class is the vertical distance of
     * a point from it, divided by pixelSpeedProportion.
     */
    private float baselineY;
    private float globalSpeed;
    /**
     * Pixels per cm/s. It stays 0 until setPixelSpeedProportion runs, and the float divisions then
     * give Infinity or NaN instead of throwing.
     */
    private float pixelSpeedProportion;
    /**
     * Caliper interval in seconds, written by CalHeartRate; hearRate is derived from it as 60 / T.
     */
    private float T;
    private float hearRate;

    private int initY;
    /**
     * Width that a fraction of the canvas width is scaled to before it is divided by a rate.
     * CalHeartRate and the E/A deceleration time both use it.
     */
    private int bitmapBuffer_width;
    /**
     * Rate used for PW time conversions until SetPWFPS supplies a positive value.
     */
    private int m_strPWPara_FPS = 444;
    /**
     * Multiplier applied to the value read from LelJNI before it is shown as VTI.
     */
    private float m_vti_PwCountPerPixelinX_coef = 1;
    private float PRF = 3.57F;

    private Paint editPaint, fixPaint;
    private Paint editLinePaint, fixLinePaint;
    /**
     * Screen position of the finger at touch down. A move sets the grabbed item to (current -
     * down) / zoom + scroll, so the item follows the finger without jumping under it.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * Image position of the grabbed item at touch down, the base that the move offset is added to.
     */
    private float mScrollX, mScrollY;

    /**
     * Finger position at the previous event. It is reset on every ACTION_MOVE, so the measurement
     * cursor moves by the change since the last event, like a trackpad.
     */
    private PointF touchDownPoint;
    private PointF measurePSPoint, riMeasureEDPoint;
    private PointF piMeasureStartPoint, piMeasureDPoint;
    /**
     * Traced PI points from the start point to PS and from PS to D. Each list is kept in
     * increasing x because onTouchEvent drops points at or right of the cursor before appending.
     */
    private List<PointF> piMeasureFirstPoints, piMeasureSecondPoints;
    private PointF vtiMeasureStartPoint, vtiMeasureEndPoint;
    private PointF EARatioMeasureStartPoint, measureDTPoint, EARatioMeasureAPoint;
    /**
     * Traced VTI points under the same increasing-x rule; each appended point is also sent to
     * LelJNI.
     */
    private List<PointF> vtiMeasurePoints;
    /**
     * Virtual cursor in image coordinates that the finger drags; taps act at this point, not where
     * the finger lands. It is only ever replaced with a new PointF, never changed in place, so
     * storing the reference as a measurement point freezes that point.
     */
    private PointF measureMousePoint;

    private PWMeasureViewType measureType;

    /**
     * Canvas size set by every start method and by setCanvasWandH; used for clamping, for text
     * layout and as the denominator of the time conversions.
     */
    private int canvasHeight, canvasWidth;
    private int measure_v_minimum_dist;
    /**
     * color1 is used for fixed points and results, color2 for items being placed or selected, and
     * color3 for the second vertical line.
     */
    private int color1, color2, color3;
    /**
     * Half the canvas height. onTouchEvent uses it as the y of every caliper touch in place of the
     * finger's y.
     */
    private float canvasInitY;

    Paint endPoints;
    Paint MMiddlePoints;
    private Canvas canvas;

    /**
     * point1 and point2 are the caliper ends wrapped by handles 0 and 1. The top and bottom points
     * copy their x so the dashed caliper lines run from image y 0 down to the canvas bottom.
     */
    Point point1, point2, pointTop1, pointTop2, pointBottom1, pointBottom2;

    /**
     * Ends of the first M-mode vertical line, wrapped by handles 2 and 3.
     */
    Point point1_v, point2_v;

    Point point1_v_left, point1_v_right, point2_v_left, point2_v_right;

    /**
     * Ends of the second M-mode vertical line, wrapped by handles 4 and 5.
     */
    Point point1_v2, point2_v2;

    private Point pointMid;
    /**
     * Ball between the calipers; grabbing it moves both calipers together.
     */
    private AddIconOnEnd midBall;

    private Point pointMid_v;
    private AddIconOnEnd midBall_v;

    private Point pointMid_v2;
    private AddIconOnEnd midBall_v2;

    Paint paintDash;

    private Path mPath_v, mPath_v2;

    /**
     * Vessel diameter in cm (shown times 10 as mm). The PI results use it for the area and VFM
     * values.
     */
    private float diameter;

    /**
     * Last computed vertical-line lengths. They are updated only while onDraw runs in M mode with
     * that line on, and the report getters format them.
     */
    private double MVerticalMeasure = 0, MVerticalMeasure2 = 0;

    /**
     * 35 dp in pixels. A dragged vertical-line handle is held this far above the finger so the
     * finger does not cover it.
     */
    private int mOffsetY;

    private int dx_down = 0;
    /**
     * Counts caliper move events that grabbed nothing; GetImgDX returns this count.
     */
    private int dx_move = 0;
    private int dx_idx = 0;

    Paint timeText;

    /**
     * PW or M. It chooses which handles are drawn and hit-tested and which rate CalHeartRate
     * divides by.
     */
    private Probe.EnumMode mode = Probe.EnumMode.MODE_PW;

    private Bitmap mouseIcon = null;
    private Bitmap mousePressIcon = null;
    /**
     * True from touch down to touch up; the draw methods then show the pressed cursor copy.
     */
    private boolean isPressMouse = false;

    /**
     * Set on touch down over the LVOT edit icon and consumed on touch up, where it replaces normal
     * tap handling.
     */
    private boolean triggerLVOTEdit = false;
    private Bitmap greenPointIcon = null;
    private Bitmap bluePointIcon = null;
    private Bitmap yellowPointIcon = null;
    private Bitmap whitePointIcon = null;


    private Bitmap editIcon = null;

    /**
     * Stays -1 until setLVOTDiam runs. A negative value shows dashes for both LVOT Diam and SV.
     */
    private double LVOT_Diam = -1;
    private double SV = -1;
    private LVOTEditCallback mLVOTEditCallback;

    /**
     * RI selection flags. Once both points are placed, a tap near one toggles it; a selected point
     * follows the finger and is drawn in color2.
     */
    private boolean isSelectedPSPoint = false;
    private boolean isSelectedEDPoint = false;

    private Bitmap pointIcon = null;
    /**
     * E/A selection flags; they follow the same toggle rule as the RI flags once E, DT and A are
     * placed.
     */
    private boolean isSelectedEPoint = false;
    private boolean isSelectedDTPoint = false;
    private boolean isSelectedAPoint = false;
    /**
     * Millisecond timestamp of the last touch down. ACTION_UP uses it to tell a tap from a hold.
     */
    private double touchDownTime = 0;
    private float frameRateBmode;
    private float prfCFmode;
    private float prfMmode;
    /**
     * Chooses prfMmode over the B-mode frame rate when CalHeartRate runs in M mode.
     */
    private boolean IsTrueMmode = false;
    /**
     * Marks the vertical line the current gesture holds. Set on touch down, cleared on touch up,
     * and used to pick the colour and ends of the dashed guide.
     */
    private boolean isSecondVerticalLine = false;
    private boolean isFirstVerticalLine = false;
    /**
     * Whether each vertical line is shown and hit-tested. The host sets these, and a confirmed
     * delete clears one.
     */
    private boolean secondVerticalOn = false;
    private boolean firstVerticalOn = false;
    private Path mPathEDT;
    DeleteIcons deleteBall;
    /**
     * canDelete means a long press on the caliper middle ball offered deletion. Within this class,
     * doDelete is only reported by getDoDelete and cleared by startMeasure.
     */
    private boolean canDelete = false;
    private boolean doDelete = false;
    /**
     * Handle that anchors the caliper delete icon and whose touch confirms the delete. It stays 1
     * in this code, and onLongPress also takes its width for the hit radius.
     */
    private int deleteBallID = 1;
    Point pointDelete;


    /**
     * NONE means nothing is grabbed, MOVE a middle ball (the whole pair) and DRAG a single end
     * handle.
     */
    enum TouchMode {
        NONE, MOVE, DRAG
    }

    /**
     * touchMode tracks the calipers and touchMode_v the vertical lines; onTouchEvent returns true
     * while either is not NONE.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private TouchMode touchMode_v = TouchMode.NONE;

    /**
     * The result text is lifted 80 pixels when is5Class is set, and not at all otherwise.
     */
    private int marginBottom = 0;

    /**
     * Creates the paints, points and handles. Calling it again rebuilds the handle list. The
     * measurement paints are created only while null, so the line paints keep the colours of the
     * first call.
     */
    public void init(Context context, int color1, int color2, int color3) {
        _context = context;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;

        textDraw = new Paint();
        textDraw.setColor(color1);
        textDraw.setTextSize(25);

        displayMetrics = context.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3);

        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(Color.GREEN);
        pwPaint.setTextSize(20);

        endPoints = new Paint();
        MMiddlePoints = new Paint();

        point1 = new Point();
        point2 = new Point();
        pointTop1 = new Point();
        pointTop2 = new Point();
        pointBottom1 = new Point();
        pointBottom2 = new Point();

        point1_v = new Point();
        point2_v = new Point();

        point1_v_left = new Point();
        point1_v_right = new Point();
        point2_v_left = new Point();
        point2_v_right = new Point();

        point1_v2 = new Point();
        point2_v2 = new Point();

        paintDash = new Paint();
        paintDash.setStyle(Paint.Style.STROKE);
        paintDash.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paintDash.setAntiAlias(true);
        paintDash.setColor(Color.YELLOW);
        paintDash.setStrokeWidth(2);
        // Yellow guide dashes, 5 pixels on and 10 off.
        paintDash.setPathEffect(new DashPathEffect(new float[]{5, 10}, 10));    // set the dashes here
        mPathEDT = new Path();


        timeText = new Paint();
        timeText.setColor(Color.GREEN);
        timeText.setTextSize(25);

        // Clearing first keeps exactly six entries, matching the six IDs the static counter hands
        // out.
        plusIcons.clear();
        // These two become IDs 0 and 1 and hold the same Point objects as point1 and point2, so
        // moving a handle moves a caliper end.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_ecllipse_end, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_ecllipse_end, point2));

        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);

        mPath = new Path();

        diameter = 0;

        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point1_v));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point2_v));

        pointMid_v = new Point();
        midBall_v = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_yellow, pointMid_v, 1);

        mPath_v = new Path();

        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_magenta, point1_v2));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_magenta, point2_v2));

        pointMid_v2 = new Point();
        midBall_v2 = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_magenta, pointMid_v2, 2);

        mPath_v2 = new Path();

        // Computed once here; a density change after init is not reflected.
        mOffsetY = dip2px(_context, 35);

        if (measurePaint == null) {
            measurePaint = new Paint();
            measurePaint.setStrokeWidth(3);
            measurePaint.setAntiAlias(true);
            measurePaint.setStyle(Paint.Style.STROKE);
            measurePaint.setTextSize(20);
        }

        if (fixPaint == null) {
            fixPaint = new Paint();
            fixPaint.setStrokeWidth(0);
            fixPaint.setAntiAlias(true);
            fixPaint.setStyle(Paint.Style.FILL);
            fixPaint.setTextSize(20);
            fixPaint.setColor(color1);
        }

        if (editPaint == null) {
            editPaint = new Paint();
            editPaint.setStrokeWidth(0);
            editPaint.setAntiAlias(true);
            editPaint.setStyle(Paint.Style.FILL);
            editPaint.setTextSize(20);
            editPaint.setColor(color2);
        }

        if (fixLinePaint == null) {
            fixLinePaint = new Paint();
            fixLinePaint.setStrokeWidth(3);
            fixLinePaint.setAntiAlias(true);
            fixLinePaint.setStyle(Paint.Style.STROKE);
            fixLinePaint.setColor(color1);
        }

        if (editLinePaint == null) {
            editLinePaint = new Paint();
            editLinePaint.setStrokeWidth(3);
            editLinePaint.setAntiAlias(true);
            editLinePaint.setStyle(Paint.Style.STROKE);
            editLinePaint.setColor(color2);
        }
        isShowDashline = false;

        // Kept in a static field, so all instances share one native handle.
        jniTmp = LelJNI.getJniInstance();
    }

    private boolean isShowDashline;

    /**
     * Sets up heart-rate calipers by converting screen positions to image coordinates with (screen
     * - d) / zoom, resets both vertical lines and clears any pending delete. For example, a 900 by
     * 600 canvas with zoom 1 and no offset gives point1 (300, 300), point2 (400, 300) and pointMid
     * (350, 300).
     */
    public void startMeasure(int canvasWidth, int canvasHeight, float[] imageParm, boolean is5Class) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        marginBottom = is5Class ? 80 : 0;

        // The first caliper sits at one third of the width and the second 100 screen pixels to its
        // right.
        int canvasHalfWidth = (int) (canvasWidth / 3);
        float canvasHalfHeight = canvasHeight / 2;
        this.canvasInitY = canvasHalfHeight;

        measureType = PWMeasureViewType.HR;

        measure_v_minimum_dist = canvasHeight / 100;

        this.point1.x = (int) ((canvasHalfWidth - dx) / zoom_x);
        this.point1.y = (int) ((canvasHalfHeight - dy) / zoom_y);
        this.point2.x = (int) ((canvasHalfWidth + 100 - dx) / zoom_x);
        this.point2.y = (int) ((canvasHalfHeight - dy) / zoom_y);

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        pointBottom1.x = point1.x;
        pointTop1.x = point1.x;
        pointBottom2.x = point2.x;
        pointTop2.x = point2.x;
        // Top ends sit at image y 0 and bottom ends at the image y of the canvas bottom, so each
        // dashed caliper line spans that height.
        pointTop1.y = 0;
        pointTop2.y = 0;
        pointBottom1.y = (int) ((canvasHeight - dy) / zoom_y);
        pointBottom2.y = (int) ((canvasHeight - dy) / zoom_y);
        initY = (int) ((canvasHalfHeight - dy) / zoom_y);

        // Runs here so T and HR match the starting gap before the first draw.
        CalHeartRate();

        // Both vertical lines start on top of each other at one sixth of the width. They run from
        // 0.75 to 1.25 of a third of the height: 150 to 250 screen pixels on a 600-pixel canvas.
        int canvasHalfWidth_v = (int) (canvasWidth / 6);
        int canvasHalfHeight_v = (int) (canvasHeight / 3);

        this.point1_v.x = (int) ((canvasHalfWidth_v - dx) / zoom_x);
        this.point1_v.y = (int) ((canvasHalfHeight_v * 0.75 - dy) / zoom_y);
        this.point2_v.x = (int) ((canvasHalfWidth_v - dx) / zoom_x);
        this.point2_v.y = (int) ((canvasHalfHeight_v * 1.25 - dy) / zoom_y);

        pointMid_v.x = (point1_v.x);
        pointMid_v.y = (point1_v.y + point2_v.y) / 2;

        this.point1_v2.x = (int) ((canvasHalfWidth_v - dx) / zoom_x);
        this.point1_v2.y = (int) ((canvasHalfHeight_v * 0.75 - dy) / zoom_y);
        this.point2_v2.x = (int) ((canvasHalfWidth_v - dx) / zoom_x);
        this.point2_v2.y = (int) ((canvasHalfHeight_v * 1.25 - dy) / zoom_y);

        pointMid_v2.x = point1_v2.x;
        pointMid_v2.y = (point1_v2.y + point2_v2.y) / 2;
        // A delete pending from an earlier session must not carry over into the new calipers.
        doDelete = false;
        canDelete = false;
    }

    private Paint measurePaint;

    /**
     * Resets the RI state: PS and ED points, selections, the tap timer, the shared PI lists and
     * the cursor, which goes to image (80, 80). It also loads the marker and cursor icons if no PW
     * start method has yet.
     */
    public void startPWMeasureRPE(int canvasWidth, int canvasHeight, float[] imageParm, boolean is5Class) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        marginBottom = is5Class ? 80 : 0;

        int canvasHalfWidth = (int) (canvasWidth / 3);
        float canvasHalfHeight = canvasHeight / 2;
        this.canvasInitY = canvasHalfHeight;

        touchDownTime = 0;
        isSelectedPSPoint = false;
        isSelectedEDPoint = false;

        measureType = PWMeasureViewType.RI;
        if (piMeasureFirstPoints == null)
            piMeasureFirstPoints = new ArrayList<>();

        if (piMeasureSecondPoints == null)
            piMeasureSecondPoints = new ArrayList<>();

        piMeasureSecondPoints.clear();
        piMeasureFirstPoints.clear();

        piMeasureStartPoint = null;
        measurePSPoint = null;
        piMeasureDPoint = null;
        riMeasureEDPoint = null;

        measureMousePoint = new PointF(80, 80);

        // Built once and reused by every measurement type. The marker is scaled to 35 by 28
        // percent of the drawable and tinted into green (color1), blue and yellow (color2) copies.
        if (greenPointIcon == null) {
            Bitmap pointIconOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            matrix.postScale(0.35f, 0.28f);
            whitePointIcon = Bitmap.createBitmap(pointIconOriginal, 0, 0, pointIconOriginal.getWidth(), pointIconOriginal.getHeight(), matrix, true);

            greenPointIcon = tintBitmap(whitePointIcon, color1);
            bluePointIcon = tintBitmap(whitePointIcon, Color.BLUE);
            yellowPointIcon = tintBitmap(whitePointIcon, color2);
        }

        // Cursor scaled to 15 by 12 percent, plus a copy tinted in color2 for the pressed state.
        if (mouseIcon == null) {
            Bitmap cursorOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            mouseIcon = Bitmap.createBitmap(cursorOriginal, 0, 0, cursorOriginal.getWidth(), cursorOriginal.getHeight(), matrix, true);

            mousePressIcon = tintBitmap(mouseIcon, color2);
        }
    }

    /**
     * Resets the PI trace, both point lists and the PI points and places the cursor. Unlike the RI
     * start, it leaves touchDownTime and the RI selection flags as they were.
     */
    public void startPWMeasurePI(int canvasWidth, int canvasHeight, float[] imageParm, boolean is5Class) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        marginBottom = is5Class ? 80 : 0;

        int canvasHalfWidth = (int) (canvasWidth / 3);
        float canvasHalfHeight = canvasHeight / 2;
        this.canvasInitY = canvasHalfHeight;

        measureType = PWMeasureViewType.PI;
        if (piMeasureFirstPoints == null)
            piMeasureFirstPoints = new ArrayList<>();

        if (piMeasureSecondPoints == null)
            piMeasureSecondPoints = new ArrayList<>();

        piMeasureSecondPoints.clear();
        piMeasureFirstPoints.clear();

        piMeasureStartPoint = null;
        measurePSPoint = null;
        piMeasureDPoint = null;
        riMeasureEDPoint = null;

        measureMousePoint = new PointF(80, 80);

        if (greenPointIcon == null) {
            Bitmap pointIconOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            matrix.postScale(0.35f, 0.28f);
            whitePointIcon = Bitmap.createBitmap(pointIconOriginal, 0, 0, pointIconOriginal.getWidth(), pointIconOriginal.getHeight(), matrix, true);

            greenPointIcon = tintBitmap(whitePointIcon, color1);
            bluePointIcon = tintBitmap(whitePointIcon, Color.BLUE);
            yellowPointIcon = tintBitmap(whitePointIcon, color2);
        }

        if (mouseIcon == null) {
            Bitmap cursorOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            mouseIcon = Bitmap.createBitmap(cursorOriginal, 0, 0, cursorOriginal.getWidth(), cursorOriginal.getHeight(), matrix, true);
            mousePressIcon = tintBitmap(mouseIcon, color2);
        }
    }

    /**
     * Sends the canvas size to the native layer, clears the VTI trace and the native VTI value,
     * and loads the icons this mode needs, including the LVOT edit icon.
     */
    public void startPWMeasureVTI(int canvasWidth, int canvasHeight, float[] imageParm, boolean is5Class) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        marginBottom = is5Class ? 80 : 0;

        int canvasHalfWidth = (int) (canvasWidth / 3);
        float canvasHalfHeight = canvasHeight / 2;
        this.canvasInitY = canvasHalfHeight;

        // The canvas width and height go to LelJNI as two floats, the same pixel space that later
        // traced points are sent in.
        float[] paraFloatArray = new float[]{(float) canvasWidth, (float) canvasHeight};
        LelJNI.LelSetParamArray(Probe.EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_PW_MEASURE_VTI_ENV.getValue(), paraFloatArray);

        measureType = PWMeasureViewType.VTI;
        touchDownTime = 0;
        vtiMeasureStartPoint = null;
        vtiMeasureEndPoint = null;

        if (vtiMeasurePoints == null)
            vtiMeasurePoints = new ArrayList<>();

        vtiMeasurePoints.clear();
        // Zero resets the native VTI point value, which onDrawMeasureVTI reads back as the VTI.
        jniTmp.LelSetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), 0F);
        measureMousePoint = new PointF(80, 80);

        if (greenPointIcon == null) {
            Bitmap pointIconOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            matrix.postScale(0.35f, 0.28f);
            whitePointIcon = Bitmap.createBitmap(pointIconOriginal, 0, 0, pointIconOriginal.getWidth(), pointIconOriginal.getHeight(), matrix, true);

            greenPointIcon = tintBitmap(whitePointIcon, color1);
            bluePointIcon = tintBitmap(whitePointIcon, Color.BLUE);
            yellowPointIcon = tintBitmap(whitePointIcon, color2);
        }
        if (mouseIcon == null) {
            Bitmap cursorOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            mouseIcon = Bitmap.createBitmap(cursorOriginal, 0, 0, cursorOriginal.getWidth(), cursorOriginal.getHeight(), matrix, true);
            mousePressIcon = tintBitmap(mouseIcon, color2);
        }
        if (pointIcon == null) {
            Bitmap pointIconOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.measure_point);
            Matrix matrix = new Matrix();
            matrix.postScale(0.1f, 0.080000006f);
            pointIcon = Bitmap.createBitmap(pointIconOriginal, 0, 0, pointIconOriginal.getWidth(), pointIconOriginal.getHeight(), matrix, true);
            pointIcon = tintBitmap(pointIcon, color2);
        }
        // The edit icon's width scale comes from an integer resource divided by 100, and its
        // height scale is 0.8 of that. A resource value of 50 gives 0.5 by 0.4.
        if (editIcon == null) {
            Bitmap iconOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.icon_edit_green);
            Matrix matrix = new Matrix();
            float iconSizeRatio = _context.getResources().getInteger(R.integer.lvot_edit_icon) / 100f;
            matrix.postScale(iconSizeRatio,0.8f * iconSizeRatio);
            editIcon = Bitmap.createBitmap(iconOriginal, 0, 0, iconOriginal.getWidth(), iconOriginal.getHeight(), matrix, true);
        }
    }

    /**
     * Resets the E, DT and A points, their selections and the tap timer, places the cursor and
     * loads the shared icons on first use.
     */
    public void startPWMeasureEARatio(int canvasWidth, int canvasHeight, float[] imageParm, boolean is5Class) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        marginBottom = is5Class ? 80 : 0;

        int canvasHalfWidth = (int) (canvasWidth / 3);
        float canvasHalfHeight = canvasHeight / 2;
        this.canvasInitY = canvasHalfHeight;

        touchDownTime = 0;
        isSelectedEPoint = false;
        isSelectedDTPoint = false;
        isSelectedAPoint = false;

        measureType = PWMeasureViewType.EA_RATIO;

        EARatioMeasureStartPoint = null;
        measureDTPoint = null;
        EARatioMeasureAPoint = null;

        measureMousePoint = new PointF(80, 80);

        if (greenPointIcon == null) {
            Bitmap pointIconOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            matrix.postScale(0.35f, 0.28f);
            whitePointIcon = Bitmap.createBitmap(pointIconOriginal, 0, 0, pointIconOriginal.getWidth(), pointIconOriginal.getHeight(), matrix, true);

            greenPointIcon = tintBitmap(whitePointIcon, color1);
            bluePointIcon = tintBitmap(whitePointIcon, Color.parseColor("#0000FF"));
            yellowPointIcon = tintBitmap(whitePointIcon, color2);
        }

        if (mouseIcon == null) {
            Bitmap cursorOriginal = BitmapFactory.decodeResource(_context.getResources(), R.drawable.mouse_cursor);
            Matrix matrix = new Matrix();
            matrix.postScale(0.15f, 0.120000005f);
            mouseIcon = Bitmap.createBitmap(cursorOriginal, 0, 0, cursorOriginal.getWidth(), cursorOriginal.getHeight(), matrix, true);

            mousePressIcon = tintBitmap(mouseIcon, color2);
        }
    }

    /**
     * Draws nothing for a null point; bitmap must not be null, which the start methods ensure by
     * loading the icons.
     */
    void drawIcon(Canvas canvas, Bitmap bitmap, PointF p, float zoom_x, float zoom_y, float dx, float dy) {
        if (p != null) {
            float cx = p.x * zoom_x + dx;
            float cy = p.y * zoom_y + dy;
            // The cursor is drawn from its tip, point markers are centered
            boolean isCursor = bitmap.equals(mouseIcon) || bitmap.equals(mousePressIcon);
            canvas.drawBitmap(bitmap, cx - (isCursor ? 0 : bitmap.getWidth() / 2f), cy - (isCursor ? 0 : bitmap.getHeight() / 2f), measurePaint);
        }
    }

    /**
     * SRC_IN keeps the source alpha and replaces the colour of every visible pixel, so transparent
     * areas stay transparent. The result is a new bitmap and the input is left as it was.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        if (bitmap == null) return null;
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(tinted);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /**
     * Draws the two-part PI trace, its markers and labels, then a results area with PSV, D, PI,
     * TAV Max, VFM Max, diameter and area.
     */
    public void onDrawMeasurePI(Canvas canvas, float[] imageParm, double cmPerPixel) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];

        // The first segment runs start, traced points, PS. It uses the fixed colour once PS is
        // placed and the edit colour while tracing. The start point is set whenever this list has
        // points, because onTouchEvent appends only after start is placed and clears the list when
        // start is removed.
        if (!piMeasureFirstPoints.isEmpty()) {
            Path polyline = new Path();
            polyline.reset();

            polyline.moveTo(piMeasureStartPoint.x * zoom_x + dx, piMeasureStartPoint.y * zoom_y + dy);
            for (int i = 0; i < piMeasureFirstPoints.size(); i++) {
                PointF p = piMeasureFirstPoints.get(i);
                polyline.lineTo(p.x * zoom_x + dx, p.y * zoom_y + dy);
            }
            if (measurePSPoint != null) {
                polyline.lineTo(measurePSPoint.x * zoom_x + dx, measurePSPoint.y * zoom_y + dy);
                canvas.drawPath(polyline, fixLinePaint);
                polyline.reset();
            } else {
                canvas.drawPath(polyline, editLinePaint);
                polyline.reset();
            }

            // The second segment starts at PS. onTouchEvent fills this list only while PS is set
            // and clears it when PS is removed, which keeps the dereference valid.
            if (!piMeasureSecondPoints.isEmpty()) {
                polyline.moveTo(measurePSPoint.x * zoom_x + dx, measurePSPoint.y * zoom_y + dy);
                for (int i = 0; i < piMeasureSecondPoints.size(); i++) {
                    PointF p = piMeasureSecondPoints.get(i);
                    polyline.lineTo(p.x * zoom_x + dx, p.y * zoom_y + dy);
                }

                if (piMeasureDPoint != null) {
                    polyline.lineTo(piMeasureDPoint.x * zoom_x + dx, piMeasureDPoint.y * zoom_y + dy);
                    canvas.drawPath(polyline, fixLinePaint);
                } else {
                    canvas.drawPath(polyline, editLinePaint);
                }
            }
        }

        drawIcon(canvas, greenPointIcon, piMeasureStartPoint, zoom_x, zoom_y, dx, dy);
        drawIcon(canvas, greenPointIcon, measurePSPoint, zoom_x, zoom_y, dx, dy);
        drawIcon(canvas, greenPointIcon, piMeasureDPoint, zoom_x, zoom_y, dx, dy);

        Bitmap currentIcon = isPressMouse ? mousePressIcon : mouseIcon;
        drawIcon(canvas, currentIcon, measureMousePoint, zoom_x, zoom_y, dx, dy);

        measurePaint.setColor(Color.WHITE);
        measurePaint.setStyle(Paint.Style.FILL);

        // Before the start point is placed, its label rides on the cursor.
        if (piMeasureStartPoint == null)
            drawStrokeText(canvas, "EDV", (measureMousePoint.x + 3) * zoom_x + dx, (measureMousePoint.y - 5) * zoom_y + dy, editPaint, color2);
        else
            drawStrokeText(canvas, "EDV", (piMeasureStartPoint.x + 3) * zoom_x + dx, (piMeasureStartPoint.y - 5) * zoom_y + dy, fixPaint, color1);

        // The next point's label follows the cursor only once the cursor is more than 40 image
        // units from the last fixed point, so the two labels do not overlap.
        if (piMeasureStartPoint != null && measurePSPoint == null) {
            double distanceSquaredFromMouseToStartPoint = Math.sqrt(((measureMousePoint.x - piMeasureStartPoint.x) * (measureMousePoint.x - piMeasureStartPoint.x) + (measureMousePoint.y - piMeasureStartPoint.y) * (measureMousePoint.y - piMeasureStartPoint.y)));
            if (distanceSquaredFromMouseToStartPoint > 40) {
                drawStrokeText(canvas, "PSV", (measureMousePoint.x + 3) * zoom_x + dx, (measureMousePoint.y - 5) * zoom_y + dy, editPaint, color2);
            }
        } else if (measurePSPoint != null && piMeasureDPoint == null) {
            double distanceSquaredFromMouseToStartPoint = Math.sqrt(((measureMousePoint.x - measurePSPoint.x) * (measureMousePoint.x - measurePSPoint.x) + (measureMousePoint.y - measurePSPoint.y) * (measureMousePoint.y - measurePSPoint.y)));
            if (distanceSquaredFromMouseToStartPoint > 40) {
                drawStrokeText(canvas, "D", (measureMousePoint.x + 3) * zoom_x + dx, (measureMousePoint.y - 5) * zoom_y + dy, editPaint, color2);
            }
        }

        if (measurePSPoint != null) {
            drawStrokeText(canvas, "PSV", (measurePSPoint.x + 3) * zoom_x + dx, (measurePSPoint.y - 5) * zoom_y + dy, fixPaint, color1);
        }

        if (piMeasureDPoint != null) {
            drawStrokeText(canvas, "D", (piMeasureDPoint.x + 3) * zoom_x + dx, (piMeasureDPoint.y - 5) * zoom_y + dy, fixPaint, color1);
        }

        measurePaint.setColor(color2);
        measurePaint.setStyle(Paint.Style.STROKE);

        // Velocity is the y distance above the baseline (below it when reversed) divided by
        // pixelSpeedProportion: baseline 300, PS at y 200 and proportion 2 give 50 cm/s. Before PS
        // is placed, the last traced point gives a live value.
        Float vSystolic = null;
        if (measurePSPoint != null) {
            float relativeY = isReverse ? measurePSPoint.y - baselineY : baselineY - measurePSPoint.y;
            vSystolic = relativeY / (pixelSpeedProportion);
        } else if (piMeasureFirstPoints != null && !piMeasureFirstPoints.isEmpty()) {
            float endY = isReverse ? piMeasureFirstPoints.get(piMeasureFirstPoints.size() - 1).y : baselineY;
            float startY = isReverse ? baselineY : piMeasureFirstPoints.get(piMeasureFirstPoints.size() - 1).y;
            vSystolic = (endY - startY) / (pixelSpeedProportion);
        }

        Float vDiastolic = null;
        if (piMeasureDPoint != null) {
            float relativeY = isReverse ? piMeasureDPoint.y - baselineY : baselineY - piMeasureDPoint.y;
            vDiastolic = relativeY / (pixelSpeedProportion);
        } else if (piMeasureSecondPoints != null && !piMeasureSecondPoints.isEmpty()) {
            float endY = isReverse ? piMeasureSecondPoints.get(piMeasureSecondPoints.size() - 1).y : baselineY;
            float startY = isReverse ? baselineY : piMeasureSecondPoints.get(piMeasureSecondPoints.size() - 1).y;
            vDiastolic = (endY - startY) / (pixelSpeedProportion);
        }

        // TAV uses the mean y of every traced point plus start, PS and D. The count starts at 2
        // for start and PS, and D adds a third. With PSV 50, D 10 and TAV 20, PI is |40 / 20| =
        // 2.00.
        Float tavMax = null, PIIndex = null, vfmMax = null;
        if (!piMeasureFirstPoints.isEmpty() && !piMeasureSecondPoints.isEmpty() && vSystolic != null && vDiastolic != null) {
            float sumOfY = 0f;
            for (PointF point : piMeasureFirstPoints) {
                sumOfY += point.y;
            }
            for (PointF point : piMeasureSecondPoints) {
                sumOfY += point.y;
            }
            sumOfY += piMeasureStartPoint.y;
            sumOfY += measurePSPoint == null ? 0 : measurePSPoint.y;
            sumOfY += piMeasureDPoint == null ? 0 : piMeasureDPoint.y;
            int totalPointCount = piMeasureDPoint == null ? 2 : 3;
            totalPointCount += piMeasureFirstPoints.size() + piMeasureSecondPoints.size();

            float tavAvg = sumOfY / totalPointCount;
            tavMax = isReverse ? tavAvg - baselineY : baselineY - tavAvg;
            tavMax = tavMax / (pixelSpeedProportion);
            PIIndex = Math.abs((vSystolic - vDiastolic) / tavMax);

            // 15 * pi * d² equals pi * d² / 4 times 60, so area in cm² times cm/s times 60 s gives
            // ml/min. A 0.5 cm diameter with TAV 20 gives about 235.62.
            vfmMax = tavMax * diameter * diameter * (float) Math.PI * 15;
        }

        // Area from the diameter as pi * d² / 4. The diameter and area labels stay empty while the
        // diameter is 0.
        float areaDiamterMain = diameter * diameter * (float) Math.PI / 4;
        // Results sit in columns at fifths of the width plus 50, on rows 20 and 40 pixels above
        // the bottom margin.
        drawStrokeText(canvas, "PSV: " + (vSystolic == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", vSystolic)), 0 / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "D: " + (vDiastolic == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", vDiastolic)), canvasWidth / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "PI: " + (PIIndex == null ? "" : String.format(Locale.ENGLISH, "%.2f", PIIndex)), canvasWidth * 2 / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "TAV Max: " + (tavMax == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", tavMax)), canvasWidth * 3 / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "VFM Max: " + (vfmMax == null ? "" : String.format(Locale.ENGLISH, "%.2f ml/min", vfmMax)), canvasWidth * 3 / 5 + 50, canvasHeight - 40 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "Diam: " + (diameter != 0 ? String.format(Locale.ENGLISH, "%.2f mm", diameter * 10) : ""), canvasWidth * 2 / 5 + 50, canvasHeight - 40 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "Area: " + (areaDiamterMain != 0 ? String.format(Locale.ENGLISH, "%.2f cm²", areaDiamterMain) : ""), canvasWidth * 1 / 5 + 50, canvasHeight - 40 - marginBottom, pwPaint, color1);
    }

    private static LelJNI jniTmp;

    /**
     * Draws the VTI trace, its markers and labels, and the VTI, LVOT Diam and SV results with the
     * edit icon that opens LVOT editing.
     */
    public void onDrawMeasureVTI(Canvas canvas, float[] imageParm, double cmPerPixel) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];

        if (!vtiMeasurePoints.isEmpty()) {
            Path polyline = new Path();
            polyline.reset();

            polyline.moveTo(vtiMeasureStartPoint.x * zoom_x + dx, vtiMeasureStartPoint.y * zoom_y + dy);

            for (int i = 0; i < vtiMeasurePoints.size(); i++) {
                PointF p = vtiMeasurePoints.get(i);
                polyline.lineTo(p.x * zoom_x + dx, p.y * zoom_y + dy);
            }
            if (vtiMeasureEndPoint != null) {
                polyline.lineTo(vtiMeasureEndPoint.x * zoom_x + dx, vtiMeasureEndPoint.y * zoom_y + dy);
                canvas.drawPath(polyline, fixLinePaint);
            } else {
                canvas.drawPath(polyline, editLinePaint);
            }
        }

        measurePaint.setColor((Color.parseColor("#FC92AF")));

        drawIcon(canvas, greenPointIcon, vtiMeasureStartPoint, zoom_x, zoom_y, dx, dy);
        drawIcon(canvas, greenPointIcon, vtiMeasureEndPoint, zoom_x, zoom_y, dx, dy);
        Bitmap currentIcon = isPressMouse ? mousePressIcon : mouseIcon;
        drawIcon(canvas, currentIcon, measureMousePoint, zoom_x, zoom_y, dx, dy);
        measurePaint.setColor(Color.WHITE);
        measurePaint.setStyle(Paint.Style.FILL);


        if (vtiMeasureStartPoint == null)
            drawStrokeText(canvas, "EDV", (measureMousePoint.x + 3) * zoom_x + dx, (measureMousePoint.y - 5) * zoom_y + dy, editPaint, color2);
        else {
            drawStrokeText(canvas, "EDV", (vtiMeasureStartPoint.x + 3) * zoom_x + dx, (vtiMeasureStartPoint.y - 5) * zoom_y + dy, fixPaint, color1);
        }
        if (vtiMeasureEndPoint == null && vtiMeasureStartPoint != null) {
            double distanceSquaredFromMouseToStartPoint = Math.sqrt(((measureMousePoint.x - vtiMeasureStartPoint.x) * (measureMousePoint.x - vtiMeasureStartPoint.x) + (measureMousePoint.y - vtiMeasureStartPoint.y) * (measureMousePoint.y - vtiMeasureStartPoint.y)));
            if (distanceSquaredFromMouseToStartPoint > 40) {
                drawStrokeText(canvas, "EDV", (measureMousePoint.x + 3) * zoom_x + dx, (measureMousePoint.y - 5) * zoom_y + dy, editPaint, color2);
            }
        }
        if (vtiMeasureEndPoint != null) {
            drawStrokeText(canvas, "EDV", (vtiMeasureEndPoint.x + 3) * zoom_x + dx, (vtiMeasureEndPoint.y - 5) * zoom_y + dy, fixPaint, color1);
        }
        measurePaint.setColor(color2);
        measurePaint.setStyle(Paint.Style.STROKE);

        // Reads the value LelJNI built from the traced points and scales it by the coefficient;
        // the value drops to 0 whenever the trace is cleared.
        Float tVti = LelJNI.LelGetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue()) * (m_vti_PwCountPerPixelinX_coef);

        drawStrokeText(canvas, "VTI: " + ((tVti == null || vtiMeasurePoints.isEmpty()) ? "--- cm" : String.format(Locale.ENGLISH, "%.2f cm", tVti)), (canvasWidth * 0f) + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
        // The icon is placed just left of the LVOT text. onTouchEvent hit-tests its centre from
        // the same layout numbers, so both must change together.
        canvas.drawBitmap(editIcon, ((canvasWidth * 0.25f) + 50) - editIcon.getWidth() - 5, canvasHeight - editIcon.getHeight() - 20 - marginBottom, endPoints);


        drawStrokeText(canvas, "LVOT Diam: " + ((LVOT_Diam < 0) ? "--- cm" : String.format(Locale.ENGLISH, "%.2f cm", LVOT_Diam)), ((canvasWidth * 0.25f) + 50), canvasHeight - 20 - marginBottom, pwPaint, color1);

        // SV = pi * (D / 2)² * VTI: a 2.0 cm LVOT and 20 cm VTI give about 62.83 ml. It is
        // recomputed every frame but shown only when LVOT Diam is not negative and the trace has
        // points.
        if (tVti != null) {
            SV = Math.pow(LVOT_Diam / 2, 2) * Math.PI * tVti;
        }
        drawStrokeText(canvas, "SV: " + ((LVOT_Diam < 0 || vtiMeasurePoints.isEmpty()) ? "--- ml" : String.format(Locale.ENGLISH, "%.2f ml", SV)), ((canvasWidth * 0.5f) + 50), canvasHeight - 20 - marginBottom, pwPaint, color1);
    }

    /**
     * Draws the PS and ED markers, yellow while selected, their labels, and the PSV, EDV, S/D and
     * RI results.
     */
    public void onDrawMeasureRPE(Canvas canvas, float[] imageParm, double cmPerPixel) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];

        drawIcon(canvas, isSelectedPSPoint ? yellowPointIcon : greenPointIcon, measurePSPoint, zoom_x, zoom_y, dx, dy);
        drawIcon(canvas, isSelectedEDPoint ? yellowPointIcon : greenPointIcon, riMeasureEDPoint, zoom_x, zoom_y, dx, dy);
        Bitmap currentIcon = isPressMouse ? mousePressIcon : mouseIcon;
        drawIcon(canvas, currentIcon, measureMousePoint, zoom_x, zoom_y, dx, dy);
        measurePaint.setColor(Color.WHITE);
        measurePaint.setStyle(Paint.Style.FILL);

        if (measurePSPoint == null)
            drawStrokeText(canvas, "PSV", (measureMousePoint.x + 3) * zoom_x + dx, (measureMousePoint.y - 2) * zoom_y + dy, editPaint, color2);
        else {
            if (isSelectedPSPoint) {
                drawStrokeText(canvas, "PSV", (measurePSPoint.x + 3) * zoom_x + dx, (measurePSPoint.y - 5) * zoom_y + dy, editPaint, color2);
            } else {
                drawStrokeText(canvas, "PSV", (measurePSPoint.x + 3) * zoom_x + dx, (measurePSPoint.y - 5) * zoom_y + dy, fixPaint, color1);
            }
        }

        // Once PS is placed, the ED label rides on the cursor until ED itself is placed.
        if (measurePSPoint != null) {
            if (riMeasureEDPoint == null)
                drawStrokeText(canvas, "EDV", (measureMousePoint.x + 3) * zoom_x + dx, (measureMousePoint.y - 2) * zoom_y + dy, editPaint, color2);
            else {
                if (isSelectedEDPoint) {
                    drawStrokeText(canvas, "EDV", (riMeasureEDPoint.x + 3) * zoom_x + dx, (riMeasureEDPoint.y - 5) * zoom_y + dy, editPaint, color2);
                } else {
                    drawStrokeText(canvas, "EDV", (riMeasureEDPoint.x + 3) * zoom_x + dx, (riMeasureEDPoint.y - 5) * zoom_y + dy, fixPaint, color1);
                }
            }
        }

        measurePaint.setColor(color2);
        measurePaint.setStyle(Paint.Style.STROKE);


        Float vSystolic = null, vDiastolic = null;

        if (measurePSPoint != null) {
            float relativeY = isReverse ? measurePSPoint.y - baselineY : baselineY - measurePSPoint.y;
            vSystolic = relativeY / (pixelSpeedProportion);
        }
        if (riMeasureEDPoint != null) {
            float relativeY = isReverse ? riMeasureEDPoint.y - baselineY : baselineY - riMeasureEDPoint.y;
            vDiastolic = relativeY / (pixelSpeedProportion);
        }

        Float riIndex = null, SDRatio = null;

        // RI = |(S - D) / S| and S/D = |S / D|: S 60 and D 15 give 0.75 and 4.00. No results
        // appear until PS is placed, and a D of 0 gives an infinite S/D through float division.
        if (vSystolic != null) {
            if (vDiastolic != null) {
                riIndex = Math.abs((vSystolic - vDiastolic) / vSystolic);
                SDRatio = Math.abs(vSystolic / vDiastolic);
            }
            drawStrokeText(canvas, "PSV: " + (vSystolic == null ? "" : String.format(Locale.ENGLISH, "%.2fcm/s", vSystolic)), 0 / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
            drawStrokeText(canvas, "EDV: " + (vDiastolic == null ? "" : String.format(Locale.ENGLISH, "%.2fcm/s", vDiastolic)), canvasWidth / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
            drawStrokeText(canvas, "S/D: " + (SDRatio == null ? "" : String.format(Locale.ENGLISH, "%.2f", SDRatio)), canvasWidth * 2 / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
            drawStrokeText(canvas, "RI: " + (riIndex != null ? String.format(Locale.ENGLISH, "%.2f", riIndex) : ""), canvasWidth * 3 / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
        }
    }

    /**
     * Draws the E, DT and A markers and labels, the dashed E-to-DT guide, and the E, A, E/A, DT
     * and DT Slope results.
     */
    public void onDrawMeasureEARatio(Canvas canvas, float[] imageParm, double cmPerPixel) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];

        drawIcon(canvas, isSelectedEPoint ? yellowPointIcon : greenPointIcon, EARatioMeasureStartPoint, zoom_x, zoom_y, dx, dy);
        drawIcon(canvas, isSelectedDTPoint ? yellowPointIcon : greenPointIcon, measureDTPoint, zoom_x, zoom_y, dx, dy);
        drawIcon(canvas, isSelectedAPoint ? yellowPointIcon : greenPointIcon, EARatioMeasureAPoint, zoom_x, zoom_y, dx, dy);
        Bitmap currentIcon = isPressMouse ? mousePressIcon : mouseIcon;
        drawIcon(canvas, currentIcon, measureMousePoint, zoom_x, zoom_y, dx, dy);
        measurePaint.setColor(Color.WHITE);
        measurePaint.setStyle(Paint.Style.FILL);

        // The E label rides on the cursor until E is placed, then sits on E, in the edit colour
        // while E is selected.
        if (EARatioMeasureStartPoint == null) {
            float px = (measureMousePoint.x + 3) * zoom_x + dx;
            float py = (measureMousePoint.y - 5) * zoom_y + dy;
            measurePaint.setColor(color1);

            drawStrokeText(canvas, "E", px, py, editPaint, color2);
        } else if (isSelectedEPoint) {
            float px = (EARatioMeasureStartPoint.x + 3) * zoom_x + dx;
            float py = (EARatioMeasureStartPoint.y - 5) * zoom_y + dy;
            measurePaint.setColor(color1);
            drawStrokeText(canvas, "E", px, py, editPaint, color2);
        } else {
            float px = (EARatioMeasureStartPoint.x + 3) * zoom_x + dx;
            float py = (EARatioMeasureStartPoint.y - 5) * zoom_y + dy;
            measurePaint.setColor(color1);
            drawStrokeText(canvas, "E", px, py, fixPaint, color1);
        }

        // The DT label joins the cursor only once the cursor is more than 40 image units from E.
        if (EARatioMeasureStartPoint != null) {
            if (measureDTPoint == null) {
                double distanceSquaredFromMouseToStartPoint = Math.sqrt(((measureMousePoint.x - EARatioMeasureStartPoint.x) * (measureMousePoint.x - EARatioMeasureStartPoint.x) + (measureMousePoint.y - EARatioMeasureStartPoint.y) * (measureMousePoint.y - EARatioMeasureStartPoint.y)));
                if (distanceSquaredFromMouseToStartPoint > 40) {
                    float px = (measureMousePoint.x + 3) * zoom_x + dx;
                    float py = (measureMousePoint.y - 5) * zoom_y + dy;
                    measurePaint.setColor(color2);
                    drawStrokeText(canvas, "DT", px, py, editPaint, color2);
                }
            } else {
                if (isSelectedDTPoint) {
                    float px = (measureDTPoint.x + 3) * zoom_x + dx;
                    float py = (measureDTPoint.y - 5) * zoom_y + dy;
                    measurePaint.setColor(color2);
                    drawStrokeText(canvas, "DT", px, py, editPaint, color2);
                } else {
                    float px = (measureDTPoint.x + 3) * zoom_x + dx;
                    float py = (measureDTPoint.y - 5) * zoom_y + dy;
                    measurePaint.setColor(color2);
                    drawStrokeText(canvas, "DT", px, py, fixPaint, color1);
                }
            }
        }

        // The A label follows the same rule relative to DT.
        if (measureDTPoint != null) {
            if (EARatioMeasureAPoint == null) {
                double distanceSquaredFromMouseToStartPoint = Math.sqrt(((measureMousePoint.x - measureDTPoint.x) * (measureMousePoint.x - measureDTPoint.x) + (measureMousePoint.y - measureDTPoint.y) * (measureMousePoint.y - measureDTPoint.y)));
                if (distanceSquaredFromMouseToStartPoint > 40) {
                    float px = (measureMousePoint.x + 3) * zoom_x + dx;
                    float py = (measureMousePoint.y - 5) * zoom_y + dy;
                    measurePaint.setColor(color1);

                    drawStrokeText(canvas, "A", px, py, editPaint, color2);
                }
            } else {
                if (isSelectedAPoint) {
                    float px = (EARatioMeasureAPoint.x + 3) * zoom_x + dx;
                    float py = (EARatioMeasureAPoint.y - 5) * zoom_y + dy;
                    measurePaint.setColor(color1);
                    drawStrokeText(canvas, "A", px, py, editPaint, color2);
                } else {
                    float px = (EARatioMeasureAPoint.x + 3) * zoom_x + dx;
                    float py = (EARatioMeasureAPoint.y - 5) * zoom_y + dy;
                    measurePaint.setColor(color1);
                    drawStrokeText(canvas, "A", px, py, fixPaint, color1);
                }
            }
        }

        // The dash goes from E to the cursor while DT is being placed, then from E to DT. It is in
        // color2 while E or DT is selected and in color1 otherwise.
        if (EARatioMeasureStartPoint != null) {
            mPathEDT.reset();
            mPathEDT.moveTo(EARatioMeasureStartPoint.x * zoom_x + dx, EARatioMeasureStartPoint.y * zoom_y + dy);
            if (measureDTPoint == null) {
                mPathEDT.lineTo(measureMousePoint.x * zoom_x + dx, measureMousePoint.y * zoom_y + dy);
                paintDash.setColor(color2);
                canvas.drawPath(mPathEDT, paintDash);
            } else {
                if (isSelectedEPoint || isSelectedDTPoint) {
                    mPathEDT.lineTo(measureDTPoint.x * zoom_x + dx, measureDTPoint.y * zoom_y + dy);
                    paintDash.setColor(color2);
                    canvas.drawPath(mPathEDT, paintDash);
                } else {
                    mPathEDT.lineTo(measureDTPoint.x * zoom_x + dx, measureDTPoint.y * zoom_y + dy);
                    paintDash.setColor(color1);
                    canvas.drawPath(mPathEDT, paintDash);
                }
            }
        }


        measurePaint.setColor(color2);
        measurePaint.setStyle(Paint.Style.STROKE);

        Float vE = null;
        if (EARatioMeasureStartPoint != null) {
            float relativeY = isReverse ? EARatioMeasureStartPoint.y - baselineY : baselineY - EARatioMeasureStartPoint.y;
            vE = relativeY / (pixelSpeedProportion);
        }

        Float vA = null;
        if (EARatioMeasureAPoint != null) {
            float relativeY = isReverse ? EARatioMeasureAPoint.y - baselineY : baselineY - EARatioMeasureAPoint.y;
            vA = relativeY / (pixelSpeedProportion);
        }

        Float EARatio = null;
        if (vE != null && vA != null) {
            EARatio = vE / vA;
        }

        // DT seconds = horizontal E-to-DT distance / canvasWidth * bitmapBuffer_width / rate. A
        // distance of 90 on a 900-wide canvas with width 888 and rate 444 gives 0.2 s, shown as
        // 200.00 ms. A zero width or rate leaves it at 0.
        Float tDT = null;
        if (EARatioMeasureStartPoint != null && measureDTPoint != null) {
            float dt = Math.abs(measureDTPoint.x - EARatioMeasureStartPoint.x);
            float dt_ms = 0;
            if (canvasWidth > 0) {
                dt_ms = (dt / (float) canvasWidth) * bitmapBuffer_width;

                if (m_strPWPara_FPS > 0) {
                    dt_ms = dt_ms / (float) (m_strPWPara_FPS);
                } else {
                    dt_ms = 0;
                }
            }
            tDT = dt_ms;
        }
        // The slope is vE / tDT in cm/s²; a tDT of 0 makes the float division Infinity or NaN
        // rather than throwing.
        Float DTSlope = null;
        if (vE != null && tDT != null) {
            DTSlope = vE / tDT;
        }

        pwPaint.setColor(color1);
        drawStrokeText(canvas, "E Val: " + (vE == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", vE)), 0 / 5 + 50, canvasHeight - 40 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "A Val: " + (vA == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s", vA)), canvasWidth / 5 + 50, canvasHeight - 40 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "E/A Ratio: " + ((EARatio == null) ? "" : String.format(Locale.ENGLISH, "%.2f", EARatio)), canvasWidth * 2 / 5 + 50, canvasHeight - 40 - marginBottom, pwPaint, color1);

        drawStrokeText(canvas, "DT: " + (tDT == null ? "" : String.format(Locale.ENGLISH, "%.2f ms", tDT * 1000)), 0 / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
        drawStrokeText(canvas, "DT Slope: " + (DTSlope == null ? "" : String.format(Locale.ENGLISH, "%.2f cm/s²", DTSlope)), canvasWidth / 5 + 50, canvasHeight - 20 - marginBottom, pwPaint, color1);
    }

    /**
     * Draws a black 3.5-pixel outline and then fills over it in the given colour. The passed Paint
     * is left in FILL style with width 3 and that colour, so settings made on it beforehand do not
     * survive the call.
     */
    private void drawStrokeText(Canvas c, String text, float x, float y, Paint paint, int complexColor) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f);
        paint.setColor(Color.BLACK);
        c.drawText(text, x, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3f);
        paint.setColor(complexColor);
        c.drawText(text, x, y, paint);
    }

    /**
     * Draws the heart-rate calipers, their T and HR text and handles, and in M mode the vertical
     * distance lines, the guide dash and any delete icon.
     */
    public void onDraw(Canvas canvas, float[] imageParm, double m_fPhysicalDistancePerPixel, int physicalDistance) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];

        int x1 = point1.x;
        int y1 = point1.y;
        int x2 = point2.x;
        int y2 = point2.y;

        float x1_top = pointTop1.x * zoom_x + dx;
        float y1_top = pointTop1.y * zoom_y + dy;
        float x1_bottom = pointBottom1.x * zoom_x + dx;
        float y1_bottom = pointBottom1.y * zoom_y + dy;
        float x2_top = pointTop2.x * zoom_x + dx;
        float y2_top = pointTop2.y * zoom_y + dy;
        float x2_bottom = pointBottom2.x * zoom_x + dx;
        float y2_bottom = pointBottom2.y * zoom_y + dy;

        int PcenterX = point2.x - point1.x;
        int PcenterY = point2.y - point1.y;

        // Caliper lines are dashed 3 on, 3 off. The M-mode guide later reuses this paint and
        // resets its effect and width.
        DashPathEffect dashPath = new DashPathEffect(new float[]{3, 3}, (float) 0.0);
        paint.setPathEffect(dashPath);
        paint.setColor(color1);
        paint.setStrokeWidth(3);
        mPath.reset();

        mPath.moveTo(x1_top, y1_top);
        mPath.lineTo(x1_bottom, y1_bottom);
        canvas.drawPath(mPath, paint);
        mPath.reset();

        mPath.moveTo(x2_top, y2_top);
        mPath.lineTo(x2_bottom, y2_bottom);
        canvas.drawPath(mPath, paint);

        timeText.setColor(color1);
        // Shows the values from the last CalHeartRate run; this method does not recompute them.
        drawStrokeText(canvas, "T = " + String.format(Locale.ENGLISH, "%.2f", T) + " s", 50, canvasHeight - 20 - marginBottom, timeText, color1);
        drawStrokeText(canvas, "HR = " + String.format(Locale.ENGLISH, "%.0f", hearRate) + " bpm", canvasWidth / 2 + 50, canvasHeight - 20 - marginBottom, timeText, color1);

        for (PlusIcons iter : plusIcons) {
            float cx = iter.getX() * zoom_x + dx;
            float cy = iter.getY() * zoom_y + dy;
            // Handles 0 and 1 are centred with icon 0's width. Handles 2 to 5 are centred with
            // icon 2's width, only in M mode, because they are drawn only there. Both the x and
            // the y offset use the width.
            if (iter.getID() == 2 || iter.getID() == 3 || iter.getID() == 4 || iter.getID() == 5) {
                if (mode == Probe.EnumMode.MODE_M) {
                    cx = cx - plusIcons.get(2).getWidthOfBall() / 2;
                    cy = cy - plusIcons.get(2).getWidthOfBall() / 2;
                }
            } else {
                cx = cx - plusIcons.get(0).getWidthOfBall() / 2;
                cy = cy - plusIcons.get(0).getWidthOfBall() / 2;
            }

            // M mode draws handles 0 and 1 always and each vertical line's ends only while that
            // line is on; PW mode draws handles 0 and 1 only.
            if (mode == Probe.EnumMode.MODE_M) {

                if ((iter.getID() == 4 || iter.getID() == 5) && secondVerticalOn) {
                    canvas.drawBitmap(iter.getBitmap(), cx, cy, endPoints);
                }
                if ((iter.getID() == 2 || iter.getID() == 3) && firstVerticalOn) {
                    canvas.drawBitmap(iter.getBitmap(), cx, cy, endPoints);
                }
                if (iter.getID() == 0 || iter.getID() == 1) {
                    canvas.drawBitmap(iter.getBitmap(), cx, cy, endPoints);
                }
            } else {
                if (iter.getID() != 2 && iter.getID() != 3 && iter.getID() != 4 && iter.getID() != 5) {
                    canvas.drawBitmap(iter.getBitmap(), cx, cy, endPoints);
                }
            }

        }

        float cx_mid = pointMid.x * zoom_x + dx;
        float cy_mid = pointMid.y * zoom_y + dy;
        // Top edge of the most recently drawn middle ball
        float ballTop = cy_mid - midBall.getWidthOfBall() / 2;

        canvas.drawBitmap(midBall.getBitmap(), cx_mid - midBall.getWidthOfBall() / 2, ballTop, endPoints);

        if (mode == Probe.EnumMode.MODE_M) {
            // Y line measure
            if (firstVerticalOn) {
                double MV_squar = -1;
                MV_squar = (Math.pow((point1_v.x - point2_v.x), 2) + Math.pow((point1_v.y - point2_v.y), 2));
                // Length = Euclidean image distance * physicalDistance / canvasHeight *
                // m_fPhysicalDistancePerPixel. A length of 100 with 10, 500 and 1 gives 2.000 cm,
                // which stays in the field for the report getter.
                MVerticalMeasure = Math.sqrt(MV_squar) * ((double) physicalDistance / canvasHeight) * m_fPhysicalDistancePerPixel;
                String text = String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure);
                timeText.setColor(color2);

                drawStrokeText(canvas, _context.getString(R.string.distance) + " " + text + "cm", canvasWidth * 3 / 4 + 50, canvasHeight - 20 - marginBottom, timeText, Color.YELLOW);
                float cx_mid_v_yellow = pointMid_v.x * zoom_x + dx;
                float cy_mid_v_yellow = pointMid_v.y * zoom_y + dy;
                ballTop = cy_mid_v_yellow - midBall_v.getWidthOfBall() / 2;
                canvas.drawBitmap(midBall_v.getBitmap(), cx_mid_v_yellow - midBall_v.getWidthOfBall() / 2, ballTop, MMiddlePoints);
            }

            if (secondVerticalOn) {
                double MV2_squar = -1;
                MV2_squar = (Math.pow((point1_v2.x - point2_v2.x), 2) + Math.pow((point1_v2.y - point2_v2.y), 2));
                MVerticalMeasure2 = Math.sqrt(MV2_squar) * ((double) physicalDistance / canvasHeight) * m_fPhysicalDistancePerPixel;
                String text2 = String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure2);
                timeText.setColor(color3);
                drawStrokeText(canvas, _context.getString(R.string.distance) + " " + text2 + "cm", canvasWidth * 3 / 4 + 50, canvasHeight - 50 - marginBottom, timeText, color3);
                float cx_mid_v_M = pointMid_v2.x * zoom_x + dx;
                float cy_mid_v_M = pointMid_v2.y * zoom_y + dy;
                ballTop = cy_mid_v_M - midBall_v2.getWidthOfBall() / 2;

                canvas.drawBitmap(midBall_v2.getBitmap(), cx_mid_v_M - midBall_v2.getWidthOfBall() / 2, ballTop, MMiddlePoints);
            }
            // The guide for the held line is a 1-pixel dash, 5 on and 10 off, in that line's
            // colour.
            DashPathEffect dashPath2 = new DashPathEffect(new float[]{5, 10}, 10);
            paint.setPathEffect(dashPath2);
            paint.setStrokeWidth(1);

            // Defaults that the held line's ends overwrite. The path is drawn only while
            // isShowDashline is set, which touch down sets together with a held-line flag.
            float param1x = pointMid_v.x * zoom_x + dx;
            float param1y = ballTop - midBall_v.getWidthOfBall();
            float param2x = pointMid_v.x * zoom_x + dx;
            float param2y = point1_v.y * zoom_y + dy + midBall_v.getWidthOfBall();

            if (isSecondVerticalLine) {
                paint.setColor(color3);
                param1x = point1_v2.x * zoom_x + dx;
                param1y = point1_v2.y * zoom_y + dy;
                param2x = point2_v2.x * zoom_x + dx;
                param2y = point2_v2.y * zoom_y + dy;
            }
            if (isFirstVerticalLine) {
                paint.setColor(color2);
                param1x = point1_v.x * zoom_x + dx;
                param1y = point1_v.y * zoom_y + dy;
                param2x = point2_v.x * zoom_x + dx;
                param2y = point2_v.y * zoom_y + dy;
            }

            mPath.reset();
            mPath.moveTo(param1x, param1y);
            mPath.lineTo(param2x, param2y);
            if (isShowDashline) {
                canvas.drawPath(mPath, paint);
            }
            // The icon goes 10 image units above the top handle of the chosen line. setX and setY
            // write into pointDelete through deleteBall, which onLongPress creates when it sets
            // these flags.
            if (canDeleteFirst || canDeleteSecond) {

                if (deleteLineID == 0) {
                    deleteBall.setX(plusIcons.get(2).getX());
                    deleteBall.setY(plusIcons.get(2).getY() - 10);
                } else if (deleteLineID == 1) {
                    deleteBall.setX(plusIcons.get(4).getX());
                    deleteBall.setY(plusIcons.get(4).getY() - 10);
                }
                float cx_delete_v_M = pointDelete.x * zoom_x + dx;
                float cy_delete_v_M = pointDelete.y * zoom_y + dy;

                float cxProperty = cx_delete_v_M - deleteBall.getWidthOfBall() / 2;
                float cyProperty = cy_delete_v_M - deleteBall.getWidthOfBall() / 2;


                canvas.drawBitmap(deleteBall.getBitmap(), cxProperty, cyProperty, endPoints);
            }
        }

        // The caliper delete icon sits 10 image units above handle deleteBallID.
        if (canDelete) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);

            float cx_delete_v_M = pointDelete.x * zoom_x + dx;
            float cy_delete_v_M = pointDelete.y * zoom_y + dy;

            float cxProperty = cx_delete_v_M - deleteBall.getWidthOfBall() / 2;
            float cyProperty = cy_delete_v_M - deleteBall.getWidthOfBall() / 2;

            canvas.drawBitmap(deleteBall.getBitmap(), cxProperty, cyProperty, endPoints);

        }
    }

    /**
     * Uses a 50-unit radius, strictly less, measured in image coordinates because callers pass
     * stored points and the cursor.
     */
    boolean isNearPoint(PointF p, PointF q) {
        float dx = Math.abs(p.x - q.x);
        float dy = Math.abs(p.y - q.y);
        double distance = Math.sqrt(dx * dx + dy * dy);
        double threshold = 50D;
        return distance < threshold;
    }

    private boolean isReverse;

    /**
     * Moves calipers, vertical lines or the measurement cursor and places or selects points on
     * short taps. It returns true while a caliper or vertical-line touch mode is set; in PW mode
     * every touch down sets DRAG, so PW gestures always return true.
     */
    public boolean onTouchEvent(MotionEvent event, float[] imageParm) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];

        // Caliper touches use the finger's x but a fixed y. Because y is the same at down and
        // move, y_ in a caliper drag works out to mScrollY and the calipers move only sideways.
        int x = ((int) event.getX());
        int y = ((int) canvasInitY);
        // Real finger coordinates, used for the vertical lines and the LVOT edit icon.
        int xPos = ((int) event.getX());
        int yPos = ((int) event.getY());

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                touchMode = TouchMode.NONE;
                touchMode_v = TouchMode.NONE;
                touchDownTime = System.currentTimeMillis();
                isPressMouse = true;

                touchDownPoint = new PointF(event.getX(), event.getY());
                // Unlike touchDownPoint, this stays at the touch-down position so ACTION_UP can
                // measure the total movement of a tap.
                gestureStartPoint = new PointF(event.getX(), event.getY());

                // In PW mode touchMode becomes DRAG on every touch down. The vertical-line
                // branches of ACTION_MOVE, which need touchMode NONE, are therefore reached only
                // in M mode.
                if (mode == Probe.EnumMode.MODE_PW) {
                    if (measureType == PWMeasureViewType.VTI && vtiMeasureStartPoint != null && !vtiMeasurePoints.isEmpty() && vtiMeasureEndPoint != null) {

                        // Centre of the edit icon from the layout onDrawMeasureVTI uses; a touch
                        // within four icon widths of it counts.
                        float hitEditX = (canvasWidth * 0.25f + 50) - editIcon.getWidth() * 0.5f - 5;
                        float hitEditY = canvasHeight - editIcon.getHeight() * 0.5f - 20 - marginBottom;

                        double hitEditRadius = Math.sqrt(Math.pow(hitEditX - xPos, 2) + Math.pow(hitEditY - yPos, 2));
                        if (hitEditRadius < editIcon.getWidth()*4) {
                            triggerLVOTEdit = true;
                        }
                    }
                    touchMode = TouchMode.DRAG;
                }

                if (measureType == PWMeasureViewType.HR) {

                    // Stays -1 unless an end handle is hit, so a miss cannot drag handle 0 through
                    // a stale ID.
                    balID = -1;
                    if (mode == Probe.EnumMode.MODE_PW) {
                        for (PlusIcons iter : plusIcons) {
                            if (iter.getID() == 0 || iter.getID() == 1) {
                                float cx = iter.getX() * zoom_x + dx;
                                float cy = iter.getY() * zoom_y + dy;

                                double Up_radius = Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
                                // With a caliper delete pending, a touch within two widths of
                                // handle deleteBallID confirms it by swapping the image and
                                // setting doDelete. A touch elsewhere, seen when that handle is
                                // checked, withdraws the offer.
                                if (canDelete) {
                                    if (iter.getID() == deleteBallID) {
                                        float hitDeleteRadius = 2 * iter.getWidthOfBall();
                                        if (Up_radius < hitDeleteRadius) { // button ball point x y
                                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                            doDelete = true;
                                            canDelete = false;
                                        } else {
                                            canDelete = false;
                                        }
                                    }
                                }

                                // Hit radius is three icon widths in screen pixels, and the first
                                // handle hit wins because of the break.
                                float hitRadius = 3 * iter.getWidthOfBall();
                                if (Up_radius < hitRadius) { // button ball point x y
                                    balID = iter.getID();
                                    touchMode = TouchMode.DRAG;
                                    mMotionDownX = x;
                                    mMotionDownY = y;
                                    mScrollX = iter.getX();
                                    mScrollY = iter.getY();
                                    break;
                                }
                            }
                        }

                        // The middle ball is checked after the ends and switches to MOVE when it
                        // is in reach too, so it wins when both are.
                        float cx_mid = pointMid.x * zoom_x + dx;
                        float cy_mid = pointMid.y * zoom_y + dy;

                        double mid_radius = Math.sqrt(Math.pow(cx_mid - x, 2) + Math.pow(cy_mid - y, 2));
                        float hitRadius_mid = 2 * midBall.getWidthOfBall();
                        if (mid_radius < hitRadius_mid) { // midBall point x y
                            touchMode = TouchMode.MOVE;
                            mMotionDownX = x;
                            mMotionDownY = y;
                            mScrollX = pointMid.x;
                            mScrollY = pointMid.y;
                        }
                    }


                    // M mode runs the same caliper checks but leaves the switch as soon as a
                    // caliper item is grabbed, so vertical lines are considered only after a miss.
                    if (mode == Probe.EnumMode.MODE_M) {
                        for (PlusIcons iter : plusIcons) {
                            if (iter.getID() == 0 || iter.getID() == 1) {
                                float cx = iter.getX() * zoom_x + dx;
                                float cy = iter.getY() * zoom_y + dy;

                                double Up_radius = Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
                                if (canDelete) {
                                    if (iter.getID() == deleteBallID) {
                                        float hitDeleteRadius = 2 * iter.getWidthOfBall();
                                        if (Up_radius < hitDeleteRadius) { // button ball point x y
                                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                            doDelete = true;
                                            canDelete = false;
                                        } else {
                                            canDelete = false;
                                        }
                                    }
                                }

                                float hitRadius = 3 * iter.getWidthOfBall();
                                if (Up_radius < hitRadius) { // button ball point x y
                                    balID = iter.getID();
                                    touchMode = TouchMode.DRAG;
                                    mMotionDownX = x;
                                    mMotionDownY = y;
                                    mScrollX = iter.getX();
                                    mScrollY = iter.getY();
                                    break;
                                }
                            }
                        }

                        if (touchMode == TouchMode.DRAG) {
                            break;
                        }

                        float cx_mid = pointMid.x * zoom_x + dx;
                        float cy_mid = pointMid.y * zoom_y + dy;

                        double mid_radius = Math.sqrt(Math.pow(cx_mid - x, 2) + Math.pow(cy_mid - y, 2));
                        float hitRadius_mid = 2 * midBall.getWidthOfBall();
                        if (mid_radius < hitRadius_mid) { // midBall point x y
                            touchMode = TouchMode.MOVE;
                            mMotionDownX = x;
                            mMotionDownY = y;
                            mScrollX = pointMid.x;
                            mScrollY = pointMid.y;
                        }

                        if (touchMode == TouchMode.MOVE) {
                            break;
                        }

                        // First vertical line: a pending delete, its end handles, then its middle
                        // ball.
                        if (firstVerticalOn) {
                            float cx_mid_v = pointMid_v.x * zoom_x + dx;
                            float cy_mid_v = pointMid_v.y * zoom_y + dy;

                            for (PlusIcons iter_v : plusIcons) {
                                if (iter_v.getID() == 2 || iter_v.getID() == 3) {
                                    float cx = iter_v.getX() * zoom_x + dx;
                                    float cy = iter_v.getY() * zoom_y + dy;

                                    double Up_radius = Math.sqrt(Math.pow(cx - xPos, 2) + Math.pow(cy - yPos, 2));

                                    // With the first line's delete pending, a touch within three
                                    // widths of handle 2 turns the line off; any other touch
                                    // withdraws the offer.
                                    if (canDeleteFirst) {
                                        if (iter_v.getID() == 2) {
                                            float hitDeleteRadius = 3 * iter_v.getWidthOfBall();
                                            if (Up_radius < hitDeleteRadius) {
                                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                                canDeleteFirst = false;
                                                firstVerticalOn = false;
                                            } else {
                                                canDeleteFirst = false;
                                            }
                                        }
                                    }

                                    // Grabbing an end marks this line as held and turns on the
                                    // dashed guide.
                                    float hitRadius = 3 * iter_v.getWidthOfBall();
                                    if (Up_radius < hitRadius) { // button ball point x y
                                        isSecondVerticalLine = false;
                                        isFirstVerticalLine = true;
                                        isShowDashline = true;
                                        balID = iter_v.getID();
                                        touchMode_v = TouchMode.DRAG;
                                        mMotionDownX = xPos;
                                        mMotionDownY = yPos;
                                        mScrollX = iter_v.getX();
                                        mScrollY = iter_v.getY();
                                        break;
                                    }
                                }
                            }

                            double MidVertical_radius = Math.sqrt(Math.pow(cx_mid_v - xPos, 2) + Math.pow(cy_mid_v - yPos, 2));
                            float hitRadius_vMid = 3 * midBall_v.getWidthOfBall();
                            if (MidVertical_radius < hitRadius_vMid) { // midBall point x y
                                isSecondVerticalLine = false;
                                isFirstVerticalLine = true;
                                isShowDashline = true;
                                touchMode_v = TouchMode.MOVE;
                                mMotionDownX = xPos;
                                mMotionDownY = yPos;
                                mScrollX = pointMid_v.x;
                                mScrollY = pointMid_v.y;
                            }

                        } else {
                            isFirstVerticalLine = false;
                        }

                        // Checked after the first line, so when both are in reach the second
                        // line's flags and balID win.
                        if (secondVerticalOn) {
                            float cx_mid_v_S = pointMid_v2.x * zoom_x + dx;
                            float cy_mid_v_S = pointMid_v2.y * zoom_y + dy;

                            for (PlusIcons iter_v_2 : plusIcons) {
                                if (iter_v_2.getID() == 4 || iter_v_2.getID() == 5) {
                                    float cx = iter_v_2.getX() * zoom_x + dx;
                                    float cy = iter_v_2.getY() * zoom_y + dy;

                                    double Up_radius = Math.sqrt(Math.pow(cx - xPos, 2) + Math.pow(cy - yPos, 2));
                                    if (canDeleteSecond) {
                                        if (iter_v_2.getID() == 4) {
                                            float hitDeleteRadius = 3 * iter_v_2.getWidthOfBall();
                                            if (Up_radius < hitDeleteRadius) {
                                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                                canDeleteSecond = false;
                                                secondVerticalOn = false;
                                            } else {
                                                canDeleteSecond = false;
                                            }
                                        }
                                    }

                                    float hitRadius = 3 * iter_v_2.getWidthOfBall();
                                    if (Up_radius < hitRadius) { // button ball point x y
                                        isFirstVerticalLine = false;
                                        isSecondVerticalLine = true;
                                        isShowDashline = true;
                                        balID = iter_v_2.getID();
                                        touchMode_v = TouchMode.DRAG;
                                        mMotionDownX = xPos;
                                        mMotionDownY = yPos;
                                        mScrollX = iter_v_2.getX();
                                        mScrollY = iter_v_2.getY();
                                        break;
                                    }
                                }
                            }

                            double MidVertical_radius_2 = Math.sqrt(Math.pow(cx_mid_v_S - xPos, 2) + Math.pow(cy_mid_v_S - yPos, 2));
                            float hitRadius_vMid_S = 3 * midBall_v2.getWidthOfBall();
                            if (MidVertical_radius_2 < hitRadius_vMid_S) { // midBall point x y
                                isFirstVerticalLine = false;
                                isSecondVerticalLine = true;
                                isShowDashline = true;
                                touchMode_v = TouchMode.MOVE;
                                mMotionDownX = xPos;
                                mMotionDownY = yPos;
                                mScrollX = pointMid_v2.x;
                                mScrollY = pointMid_v2.y;
                            }
                        } else {
                            isSecondVerticalLine = false;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (measureType == PWMeasureViewType.HR) {
                    // Caliper pair move. The delta is taken from the current middle, so repeated
                    // events do not add up.
                    if (touchMode == TouchMode.MOVE) {  // dragMiddleLineMode
                        float x_ = ((x - mMotionDownX) / zoom_x) + mScrollX;
                        float y_ = ((y - mMotionDownY) / zoom_y) + mScrollY;

                        float dx_ = x_ - pointMid.x;
                        float dy_ = y_ - pointMid.y;

                        // The delta is clamped so both ends stay inside the visible range. With
                        // width 900, zoom 1, no offset and ends at 300 and 400, a push of 600
                        // becomes 500, leaving the ends at 800 and 900.
                        if (point1.x + dx_ < (0 - dx) / zoom_x) {
                            dx_ = ((0 - dx) / zoom_x) - point1.x;
                        } else if (point1.x + dx_ > (this.canvasWidth - dx) / zoom_x) {
                            dx_ = ((this.canvasWidth - dx) / zoom_x) - point1.x;
                        }

                        if (point2.x + dx_ < (0 - dx) / zoom_x) {
                            dx_ = ((0 - dx) / zoom_x) - point2.x;
                        } else if (point2.x + dx_ > (this.canvasWidth - dx) / zoom_x) {
                            dx_ = ((this.canvasWidth - dx) / zoom_x) - point2.x;
                        }

                        // Handles 0 and 1 write into point1 and point2, so this moves the caliper
                        // ends themselves.
                        for (PlusIcons iter : plusIcons) {
                            if (iter.getID() == 0 || iter.getID() == 1) {
                                iter.setX((int) (iter.getX() + dx_));
                                iter.setY((int) (iter.getY() + dy_));
                            }
                        }

                        // Middle ball and line x values are derived from the ends and must be
                        // refreshed after every change.
                        pointMid.x = ((point1.x + point2.x) / 2);
                        pointMid.y = ((point1.y + point2.y) / 2);

                        pointBottom1.x = point1.x;
                        pointTop1.x = point1.x;
                        pointBottom2.x = point2.x;
                        pointTop2.x = point2.x;
                    } else if (touchMode == TouchMode.DRAG) {
                        if (balID > -1) {
                            float x_ = ((x - mMotionDownX) / zoom_x) + mScrollX;
                            float y_ = ((y - mMotionDownY) / zoom_y) + mScrollY;

                            // Keeps the dragged end on screen in x.
                            float cx = (x_ * zoom_x + dx);
                            if (cx < 0) {
                                x_ = ((0 - dx) / zoom_x);
                            } else if (cx > this.canvasWidth) {
                                x_ = ((this.canvasWidth - dx) / zoom_x);
                            }

                            plusIcons.get(balID).setX((int) x_);

                            pointBottom1.x = point1.x;
                            pointTop1.x = point1.x;
                            pointBottom2.x = point2.x;
                            pointTop2.x = point2.x;

                            plusIcons.get(balID).setY((int) y_);
                            pointMid.x = ((point1.x + point2.x) / 2);
                            pointMid.y = ((point1.y + point2.y) / 2);
                        }

                    } else if (touchMode_v == TouchMode.MOVE) {  // dragMiddleLineMode
                        // Reached only when touchMode is NONE, meaning M mode with no caliper item
                        // grabbed.
                        float x_ = ((xPos - mMotionDownX) / zoom_x) + mScrollX;
                        float y_ = ((yPos - mMotionDownY) / zoom_y) + mScrollY;

                        if (isSecondVerticalLine) {
                            float dx_ = x_ - pointMid_v2.x;
                            float dy_ = y_ - pointMid_v2.y;

                            // Clamps the vertical shift so the line's ends stay in the visible
                            // range, and the horizontal shift so x stays within 0 and the canvas
                            // width.
                            if (point1_v2.y + dy_ < (0 * zoom_y - dy) / zoom_y) {
                                dy_ = (((0 * zoom_y) - dy) / zoom_y) - point1_v2.y;
                            } else if (point2_v2.y + dy_ > (this.canvasHeight - dy) / zoom_y) {
                                dy_ = ((this.canvasHeight - dy) / zoom_y) - point2_v2.y;
                            } else if (point2_v2.y + dy_ < 0) {
                                dy_ = -point2_v2.y;
                            } else if (point1_v2.y + dy_ > this.canvasHeight) {
                                dy_ = (this.canvasHeight - point1_v2.y);
                            }

                            if (point1_v2.x + dx_ < 0) {
                                dx_ = -point1_v2.x;
                            } else if (point1_v2.x + dx_ > this.canvasWidth) {
                                dx_ = (this.canvasWidth - point1_v2.x);
                            }

                            // Both ends take the middle ball's new x, so the line stays vertical
                            // while y shifts by the same amount.
                            midBall_v2.setX((int) (midBall_v2.getX() + dx_));
                            midBall_v2.setY((int) (midBall_v2.getY() + dy_));

                            point1_v2.x = midBall_v2.getX();
                            point2_v2.x = midBall_v2.getX();

                            point1_v2.y = (int) (point1_v2.y + dy_);
                            point2_v2.y = (int) (point2_v2.y + dy_);

                        }

                        if (isFirstVerticalLine) {
                            float dx_ = x_ - pointMid_v.x;
                            float dy_ = y_ - pointMid_v.y;

                            if (point1_v.y + dy_ < (0 - dy) / zoom_y) {
                                dy_ = ((0 - dy) / zoom_y) - point1_v.y;
                            } else if (point2_v.y + dy_ > (this.canvasHeight - dy) / zoom_y) {
                                dy_ = ((this.canvasHeight - dy) / zoom_y) - point2_v.y;
                            } else if (point2_v.y + dy_ < 0) {
                                dy_ = -point2_v.y;
                            } else if (point1_v.y + dy_ > this.canvasHeight) {
                                dy_ = (this.canvasHeight - point1_v.y);
                            }

                            if (point1_v.x + dx_ < 0) {
                                dx_ = -point1_v.x;
                            } else if (point1_v.x + dx_ > this.canvasWidth) {
                                dx_ = (this.canvasWidth - point1_v.x);
                            }

                            midBall_v.setX((int) (midBall_v.getX() + dx_));
                            midBall_v.setY((int) (midBall_v.getY() + dy_));

                            point1_v.x = midBall_v.getX();
                            point2_v.x = midBall_v.getX();

                            point1_v.y = (int) (point1_v.y + dy_);
                            point2_v.y = (int) (point2_v.y + dy_);
                        }

                    } else if (touchMode_v == TouchMode.DRAG) {
                        // A vertical-line end moves only in y and is held mOffsetY above the
                        // finger, converted into image units.
                        float y_ = ((yPos - mMotionDownY) / zoom_y) + mScrollY;
                        y_ = y_ - mOffsetY / zoom_y;

                        float cy = (y_ * zoom_y + dy);

                        if (cy < 0) {
                            y_ = ((0 - dy) / zoom_y);
                        } else if (cy > this.canvasHeight) {
                            y_ = ((this.canvasHeight - dy) / zoom_y);
                        }

                        // balID here is 2 to 5, the list index of the grabbed end.
                        plusIcons.get(balID).setY((int) y_);
                        if (isSecondVerticalLine) {
                            pointMid_v2.x = ((point1_v2.x + point2_v2.x) / 2);
                            pointMid_v2.y = ((point1_v2.y + point2_v2.y) / 2);
                        }
                        if (isFirstVerticalLine) {
                            pointMid_v.x = ((point1_v.x + point2_v.x) / 2);
                            pointMid_v.y = ((point1_v.y + point2_v.y) / 2);
                        }
                    } else {
                        // A move that grabbed nothing is only counted.
                        dx_move++;
                    }
                    // Recomputes T and HR after every caliper move event.
                    CalHeartRate();
                } else if (measureType == PWMeasureViewType.PI ||
                        measureType == PWMeasureViewType.RI ||
                        measureType == PWMeasureViewType.VTI ||
                        measureType == PWMeasureViewType.EA_RATIO) {
                    // Finger change since the previous event, in image units.
                    float dx_ = (event.getX() - touchDownPoint.x) / zoom_x;
                    float dy_ = (event.getY() - touchDownPoint.y) / zoom_y;

                    // The cursor is kept within 0 to width - 5 and 0 to height - 5 in image units.
                    float mouseX = Math.min(Math.max(measureMousePoint.x + dx_, 0), this.canvasWidth - 5);
                    float mouseY = Math.min(Math.max(measureMousePoint.y + dy_, 0), this.canvasHeight - 5);
                    measureMousePoint = new PointF(mouseX, mouseY);

                    // A selected RI point moves by the same delta as the cursor, kept within the
                    // canvas size.
                    if (measureType == PWMeasureViewType.RI) {
                        if (isSelectedPSPoint && measurePSPoint != null) {
                            float px = Math.min(Math.max(measurePSPoint.x + dx_, 0), this.canvasWidth);
                            float py = Math.min(Math.max(measurePSPoint.y + dy_, 0), this.canvasHeight);
                            measurePSPoint = new PointF(px, py);
                        }
                        if (isSelectedEDPoint && riMeasureEDPoint != null) {
                            float px = Math.min(Math.max(riMeasureEDPoint.x + dx_, 0), this.canvasWidth);
                            float py = Math.min(Math.max(riMeasureEDPoint.y + dy_, 0), this.canvasHeight);
                            riMeasureEDPoint = new PointF(px, py);
                        }
                    } else if (measureType == PWMeasureViewType.PI) {
                        // Tracing the first PI segment. Moving left of the start point erases the
                        // whole trace.
                        if (piMeasureStartPoint != null && measurePSPoint == null && piMeasureDPoint == null) {
                            float px = measureMousePoint.x;
                            if (px < piMeasureStartPoint.x) {
                                piMeasureFirstPoints.clear();
                                piMeasureSecondPoints.clear();
                            } else {
                                // Points at or right of the cursor column are dropped before
                                // appending. A trace at 100, 101, 102 with the cursor moved back
                                // to 101.4 loses 102 (greater) and 101 (same integer column),
                                // leaving 100 and 101.4.
                                piMeasureFirstPoints.removeIf(p -> p.x > px || (int) p.x == (int) px);
                                piMeasureFirstPoints.add(new PointF(px, measureMousePoint.y));
                            }

                        } else if (piMeasureStartPoint != null && measurePSPoint != null && piMeasureDPoint == null) {
                            float px = measureMousePoint.x;
                            if (px < measurePSPoint.x) {
                                piMeasureSecondPoints.clear();
                            } else {
                                piMeasureSecondPoints.removeIf(p -> p.x > px || (int) p.x == (int) px);
                                piMeasureSecondPoints.add(new PointF(px, measureMousePoint.y));
                            }
                        }
                    } else if (measureType == PWMeasureViewType.VTI) {
                        // VTI tracing follows the same rules as PI until the end point is placed.
                        if (vtiMeasureStartPoint != null && vtiMeasureEndPoint == null) {

                            float px = measureMousePoint.x;
                            if (px < vtiMeasureStartPoint.x) {
                                vtiMeasurePoints.clear();

                                // Moving left of the start point also resets the native value to
                                // 0.
                                jniTmp.LelSetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), 0F);
                            } else {
                                vtiMeasurePoints.removeIf(p -> p.x > px || (int) p.x == (int) px);

                                vtiMeasurePoints.add(new PointF(px, measureMousePoint.y));
                                float[] paraFloatArray = new float[]{px, measureMousePoint.y};
                                // Each appended point is also sent to LelJNI, which builds the VTI
                                // value read back while drawing.
                                LelJNI.LelSetParamArray(Probe.EnumMode.MODE_PW.getValue(), CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), paraFloatArray);

                            }
                        }
                    } else if (measureType == PWMeasureViewType.EA_RATIO) {
                        if (isSelectedEPoint && EARatioMeasureStartPoint != null) {
                            float px = Math.min(Math.max(EARatioMeasureStartPoint.x + dx_, 0), this.canvasWidth);
                            mouseY = Math.min(Math.max(EARatioMeasureStartPoint.y + dy_, 0), this.canvasHeight);
                            EARatioMeasureStartPoint = new PointF(px, mouseY);

                        }

                        // Before DT is placed, the cursor is held on the baseline and not left of
                        // E, so DT lands on the baseline.
                        if (EARatioMeasureStartPoint != null && measureDTPoint == null && EARatioMeasureAPoint == null) {
                            float px = Math.min(Math.max(measureMousePoint.x, EARatioMeasureStartPoint.x), this.canvasWidth - 5);
                            measureMousePoint = new PointF(px, baselineY);

                        } else {
                            // After DT is placed, the cursor moves freely in y but is kept right
                            // of DT while A is placed.
                            if (measureDTPoint != null && measureDTPoint != null && EARatioMeasureAPoint == null) {
                                float px = Math.min(Math.max(measureMousePoint.x, measureDTPoint.x), this.canvasWidth - 5);
                                measureMousePoint = new PointF(px, mouseY);
                            }
                        }

                        // A selected DT slides along the baseline and never left of E; the cursor
                        // follows it there.
                        if (isSelectedDTPoint && measureDTPoint != null) {
                            float px = Math.min(Math.max(measureDTPoint.x + dx_, EARatioMeasureStartPoint.x), this.canvasWidth);
                            measureDTPoint = new PointF(px, baselineY);
                            float mousex = Math.min(Math.max(measureMousePoint.x, EARatioMeasureStartPoint.x), this.canvasWidth - 5);
                            measureMousePoint = new PointF(mousex, baselineY);
                        }
                        // A selected A stays right of DT, and the cursor takes A's y.
                        if (isSelectedAPoint && EARatioMeasureAPoint != null) {
                            float px = Math.min(Math.max(EARatioMeasureAPoint.x + dx_, measureDTPoint.x), this.canvasWidth);
                            float py = Math.min(Math.max(EARatioMeasureAPoint.y + dy_, 0), this.canvasHeight);

                            EARatioMeasureAPoint = new PointF(px, py);

                            float mousex = Math.min(Math.max(measureMousePoint.x, measureDTPoint.x), this.canvasWidth - 5);
                            measureMousePoint = new PointF(mousex, py);
                        }
                    }

                    // Makes the next move's delta relative to this event.
                    touchDownPoint.x = event.getX();
                    touchDownPoint.y = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releases the pressed cursor, the guide and the held-line flags whatever the
                // gesture was.
                isPressMouse = false;
                isShowDashline = false;
                isSecondVerticalLine = false;
                isFirstVerticalLine = false;

                // A touch that started on the edit icon ends here and does not also place or
                // select a point.
                if (triggerLVOTEdit) {
                    triggerLVOTEdit = false;
                    if (vtiMeasureStartPoint != null && !vtiMeasurePoints.isEmpty() && vtiMeasureEndPoint != null && mLVOTEditCallback != null) {
                        mLVOTEditCallback.clickLVOTEdit();
                    }
                    break;
                }

                // Only a short tap that barely moved places or selects a point
                double pressMillis = System.currentTimeMillis() - touchDownTime;
                // A tap may last at most 350 ms and move at most 30 dp from the touch-down point.
                // At density 3 that is 90 pixels, and density 2 is assumed when there is no
                // context.
                PointF mpoint_temp = gestureStartPoint;
                if (mpoint_temp != null) {
                    final float moveX = event.getX() - mpoint_temp.x;
                    final float moveY = event.getY() - mpoint_temp.y;
                    final double dist = Math.sqrt(moveX * moveX + moveY * moveY);
                    final float density = (_context != null) ? _context.getResources().getDisplayMetrics().density : 2.0f;
                    final float moveThresholdPx = 30 * density;
                    if (pressMillis > 350 || dist > moveThresholdPx) {
                        break;
                    }
                } else {
                    break;
                }

                if (measureType == PWMeasureViewType.HR) {
                    // heart-rate handles are not placed by tapping
                } else if (measureType == PWMeasureViewType.PI) {
                    // Tap order for PI: removal near D, then PS, then start, then placement.
                    // Removing PS also drops D and the second trace but keeps the first trace, so
                    // tracing resumes from it.
                    PointF p = measureMousePoint;
                    if (piMeasureDPoint != null && !piMeasureSecondPoints.isEmpty() && isNearPoint(piMeasureDPoint, p)) {
                        piMeasureDPoint = null;
                        break;
                    }

                    if (measurePSPoint != null && !piMeasureFirstPoints.isEmpty() && isNearPoint(measurePSPoint, p)) {
                        measurePSPoint = null;
                        piMeasureDPoint = null;
                        piMeasureSecondPoints.clear();
                        break;
                    }

                    if (piMeasureStartPoint != null && isNearPoint(piMeasureStartPoint, p)) {
                        piMeasureStartPoint = null;
                        measurePSPoint = null;
                        piMeasureDPoint = null;
                        piMeasureFirstPoints.clear();
                        piMeasureSecondPoints.clear();
                        break;
                    }

                    // The first tap only places the start point.
                    if (piMeasureStartPoint == null) {
                        piMeasureStartPoint = p;
                        break;
                    }

                    // PS needs a non-empty first trace and D a non-empty second trace, so a tap
                    // before tracing does nothing.
                    if (measurePSPoint == null && !piMeasureFirstPoints.isEmpty()) {
                        measurePSPoint = p;
                    } else if (piMeasureDPoint == null && !piMeasureSecondPoints.isEmpty()) {
                        piMeasureDPoint = p;
                    }
                } else if (measureType == PWMeasureViewType.RI) {
                    // RI taps place PS, then ED; after that, a tap near a point toggles its
                    // selection and clears the other one.
                    PointF p = measureMousePoint;
                    if (measurePSPoint == null) {
                        measurePSPoint = p;
                    } else {
                        if (riMeasureEDPoint == null) {
                            riMeasureEDPoint = p;
                        } else {
                            if (isNearPoint(measurePSPoint, p)) {
                                isSelectedPSPoint = !isSelectedPSPoint;
                                isSelectedEDPoint = false;
                            } else if (isNearPoint(riMeasureEDPoint, p)) {
                                isSelectedEDPoint = !isSelectedEDPoint;
                                isSelectedPSPoint = false;
                            }
                        }
                    }
                } else if (measureType == PWMeasureViewType.EA_RATIO) {
                    // E/A taps place E, DT, then A; after that, a tap near a point toggles its
                    // selection and clears the others.
                    PointF p = measureMousePoint;
                    if (EARatioMeasureStartPoint == null) {
                        EARatioMeasureStartPoint = p;
                        // Snaps the cursor to the baseline right after E, ready to place DT on it.
                        measureMousePoint = new PointF(p.x, Math.min(baselineY, (this.canvasHeight - 5)));

                    } else {
                        if (measureDTPoint == null) {
                            measureDTPoint = p;
                        } else {
                            if (EARatioMeasureAPoint == null) {
                                EARatioMeasureAPoint = p;
                            } else {
                                if (isNearPoint(EARatioMeasureStartPoint, p)) {
                                    isSelectedEPoint = !isSelectedEPoint;
                                    isSelectedDTPoint = false;
                                    isSelectedAPoint = false;
                                } else if (isNearPoint(measureDTPoint, p)) {
                                    isSelectedDTPoint = !isSelectedDTPoint;
                                    isSelectedEPoint = false;
                                    isSelectedAPoint = false;
                                } else if (isNearPoint(EARatioMeasureAPoint, p)) {
                                    isSelectedAPoint = !isSelectedAPoint;
                                    isSelectedEPoint = false;
                                    isSelectedDTPoint = false;
                                }
                            }
                        }
                    }
                } else if (measureType == PWMeasureViewType.VTI) {
                    PointF p = measureMousePoint;
                    // A tap near the end removes only the end, so the next moves continue the
                    // trace. A tap near the start clears everything, including the native value.
                    if (vtiMeasureEndPoint != null && !vtiMeasurePoints.isEmpty() && isNearPoint(vtiMeasureEndPoint, p)) {
                        vtiMeasureEndPoint = null;
                    } else if (vtiMeasureStartPoint != null && isNearPoint(vtiMeasureStartPoint, p)) {

                        vtiMeasureEndPoint = null;
                        vtiMeasureStartPoint = null;
                        vtiMeasurePoints.clear();
                        jniTmp.LelSetParam(0, CommonId.ParamId.PARAM_PW_MEASURE_VTI_POINT.getValue(), 0F);
                    } else if (vtiMeasureStartPoint == null) {
                        vtiMeasureStartPoint = p;
                    } else if (vtiMeasureEndPoint == null && !vtiMeasurePoints.isEmpty()) {
                        vtiMeasureEndPoint = p;
                    }
                }

                break;
            default:
                break;
        }


        // In PW mode this is true for every gesture, because touch down always sets DRAG.
        return touchMode != TouchMode.NONE || touchMode_v != TouchMode.NONE;
    }

    public void setBaselineY(float baselineY) {
        this.baselineY = baselineY;
    }

    public void setGlobalSpeed(float globalSpeed) {
        this.globalSpeed = globalSpeed;
    }

    /**
     * Must be set to a non-zero value before velocities are drawn; each draw method divides by it.
     */
    public void setPixelSpeedProportion(float pixelSpeedProportion) {
        this.pixelSpeedProportion = pixelSpeedProportion;
    }

    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }

    /**
     * Clears the RI, PI and E/A points and the LVOT and SV values; the VTI trace and native value
     * are kept. The cursor becomes null, and the RI, PI, VTI and E/A draw methods read it for
     * labels, so a start method must run again before any of them.
     */
    public void removeAllMeasuer() {
        measurePSPoint = null;
        riMeasureEDPoint = null;

        if (piMeasureFirstPoints != null)
            piMeasureFirstPoints.clear();

        if (piMeasureSecondPoints != null)
            piMeasureSecondPoints.clear();

        piMeasureStartPoint = null;
        measurePSPoint = null;
        piMeasureDPoint = null;

        measureMousePoint = null;

        EARatioMeasureStartPoint = null;
        EARatioMeasureAPoint = null;
        measureDTPoint = null;

        LVOT_Diam = -1;
        SV = -1;
    }

    private PointF gestureStartPoint;

    /**
     * A long press on a middle ball offers deletion. If either vertical line is off, only the
     * caliper middle ball is checked; with both on, only the two vertical-line middle balls are.
     * It always returns true.
     */
    public boolean onLongPress(MotionEvent event, float[] imageParm) {
        float dx = imageParm[2];
        float zoom_x = imageParm[0];
        float dy = imageParm[5];
        float zoom_y = imageParm[4];
        float xPos = event.getX();
        float yPos = event.getY();

        if (!firstVerticalOn || !secondVerticalOn) {
            float cx_mid = pointMid.x * zoom_x + dx;
            float cy_mid = pointMid.y * zoom_y + dy;
            double mid_radius = Math.sqrt(Math.pow(cx_mid - xPos, 2) + Math.pow(cy_mid - yPos, 2));
            // The radius is twice the width of handle deleteBallID, in screen pixels.
            float hitRadius_mid = 2 * plusIcons.get(deleteBallID).getWidthOfBall();
            if (mid_radius < hitRadius_mid) { // midBall point x y
                // A new Point goes into pointDelete so onDraw can position and draw the icon
                // through it.
                pointDelete = new Point();
                deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
                canDelete = true;
            }
        } else {

            float cx_mid_v = pointMid_v.x * zoom_x + dx;
            float cy_mid_v = pointMid_v.y * zoom_y + dy;
            double mid_radius_v = Math.sqrt(Math.pow(cx_mid_v - xPos, 2) + Math.pow(cy_mid_v - yPos, 2));
            float hitRadius_mid_v = 2 * midBall_v.getWidthOfBall();
            if (mid_radius_v < hitRadius_mid_v) { // midBall point x y
                pointDelete = new Point();
                deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
                deleteLineID = 0;
                canDeleteFirst = true;
            }

            float cx_mid_v_M = pointMid_v2.x * zoom_x + dx;
            float cy_mid_v_M = pointMid_v2.y * zoom_y + dy;
            double mid_radius_v_M = Math.sqrt(Math.pow(cx_mid_v_M - xPos, 2) + Math.pow(cy_mid_v_M - yPos, 2));
            float hitRadius_mid_v_M = 2 * midBall_v2.getWidthOfBall();
            // When both middle balls are in reach, both flags are set and deleteLineID ends at 1,
            // so the icon appears over the second line.
            if (mid_radius_v_M < hitRadius_mid_v_M) { // midBall point x y
                pointDelete = new Point();
                deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
                deleteLineID = 1;
                canDeleteSecond = true;
            }
        }

        return true;
    }

    /**
     * Takes centimetres; the PI results show it times 10 as mm and use it in the area and VFM
     * formulas.
     */
    public void setDiameter(float diameter) {
        this.diameter = diameter;
    }

    public void addDiameter() {
    }

    public void SetBitmapBufferWidth(int bitmapBuffer_width) {
        this.bitmapBuffer_width = bitmapBuffer_width;
    }

    public void SetMode(Probe.EnumMode mode) {
        this.mode = mode;
    }

    public void SetBmodeFrameRate(float mode_b_frame_rate) {
        this.frameRateBmode = mode_b_frame_rate;
    }

    public void SetCFmodePRF(float CF_mode_PRF) {
        this.prfCFmode = CF_mode_PRF;
    }

    /**
     * Non-positive values are ignored, so the last positive rate, 444 at start, stays in use.
     */
    public void SetPWFPS(int pw_fps) {
        if (pw_fps > 0)
            m_strPWPara_FPS = pw_fps;
    }

    public void SetVTIPWLineCountCoef(float vti_CountPerPixelinX) {
        m_vti_PwCountPerPixelinX_coef = vti_CountPerPixelinX;
    }

    public void SetPWMaxSpeed(float pw_maxSpeed) {
    }

    /**
     * Returns the number of caliper move events that grabbed nothing, not a distance.
     */
    public int GetImgDX() {
        return dx_move;
    }

    public void SetMmodePRF(float mode_mPRF) {
        this.prfMmode = mode_mPRF;
    }

    public void SetTrueMmode(boolean isTrueMmode) {
        this.IsTrueMmode = isTrueMmode;
    }

    public void SetSecondVerticalMmode(boolean isSecondVerticalMmode) {
        this.secondVerticalOn = isSecondVerticalMmode;
    }

    public boolean GetSecondVerticalMmode() {
        return this.secondVerticalOn;
    }

    public void SetFirstVerticalMmode(boolean isFirstVerticalMmode) {
        this.firstVerticalOn = isFirstVerticalMmode;
    }

    public boolean GetFirstVerticalMmode() {
        return this.firstVerticalOn;
    }

    /**
     * T = gap / canvasWidth * bitmapBuffer_width / rate and HR = 60 / T. A 100-pixel gap on a 900
     * canvas with width 888 and rate 444 gives about 0.222 s and 270 bpm.
     */
    private void CalHeartRate() {
        float CenterX = Math.abs((float) (point2.x - point1.x));
        float dt_Ms = 0;
        if (canvasWidth > 0) {
            dt_Ms = (CenterX / canvasWidth) * bitmapBuffer_width;
        }
        // A null mode is treated as PW and stored back.
        if (mode == null)
            mode = Probe.EnumMode.MODE_PW;

        if (mode == Probe.EnumMode.MODE_PW) {
            if (m_strPWPara_FPS <= 0) {
                T = 0;
            } else {
                T = (dt_Ms / m_strPWPara_FPS);
            }

        } else {
            // M mode divides by the M-mode PRF when IsTrueMmode is set and by the B-mode frame
            // rate otherwise. A rate that is not positive gives T 0, and HR is then shown as 0.
            if (IsTrueMmode) {
                T = (!(prfMmode > 0)) ? 0 : (dt_Ms / prfMmode);
            } else {
                T = (!(frameRateBmode > 0)) ? 0 : (dt_Ms / frameRateBmode);
            }
        }
        hearRate = (T > 0) ? (1 / T) * 60 : 0;
    }


    /**
     * Formats the value from the last M-mode onDraw with the first line on; it is 0.000 before any
     * such draw.
     */
    public String getReportMVerticalMeasureDistance() {
        String text = String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure);
        return text;
    }

    public String getReportMVerticalMeasureDistance2() {
        String text = String.format(Locale.ENGLISH, "%.3f", MVerticalMeasure2);
        return text;
    }

    /**
     * Adds 0.5 before truncating, so 35 dp at density 2.75 is 96.25 + 0.5 = 96.75, stored as 96.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void initLVOTEditCallback(LVOTEditCallback callback) {
        mLVOTEditCallback = callback;
    }

    /**
     * Centimetres; a negative value hides LVOT Diam and SV.
     */
    public void setLVOTDiam(double LVOT_Diam) {
        this.LVOT_Diam = LVOT_Diam;
    }

    public boolean getDoDelete() {
        return doDelete;
    }

    /**
     * Updates the layout size and bottom margin without touching any measurement points.
     */
    public void setCanvasWandH(int width, int height, boolean is5Class) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        marginBottom = is5Class ? 80 : 0;
    }

}
