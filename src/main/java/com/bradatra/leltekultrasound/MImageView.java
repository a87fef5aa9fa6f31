/*
 * Overlays ultrasound measurement tools on the displayed image and routes each touch to the tool
 * that claims it. These include PW Doppler and M-mode calipers, scale and peak-velocity markers,
 * distance lines, marks, ellipses, annotations and auto-measure readouts. Each tool has an on-flag
 * set by its start method and cleared by its stop method. onDraw paints every enabled tool with
 * the current image matrix and a cm-per-pixel scale derived from the probe depth. The touch
 * listener picks a tool on ACTION_DOWN by testing the enabled tools in a fixed order and stores it
 * in mode, so ACTION_MOVE and ACTION_UP reach only that tool. Unclaimed drags either adjust a
 * parameter through GestureParamCallback during live scanning or scroll the frozen PW buffer
 * through CommonCallback. init(Context, Probe) must run before any touch or draw, because it
 * builds the gesture detector, the paint and the listener.
 */
package com.bradatra.leltekultrasound;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.AnnotateView;
import com.bradatra.leltekultrasound.customview.EllipseView;
import com.bradatra.leltekultrasound.customview.LAAORatioView;
import com.bradatra.leltekultrasound.customview.MDistanceView;
import com.bradatra.leltekultrasound.customview.MVentricleMeasure;
import com.bradatra.leltekultrasound.customview.MeasureView;
import com.bradatra.leltekultrasound.customview.PWMeasureView;
import com.bradatra.leltekultrasound.customview.PWScaleValueView;
import com.bradatra.leltekultrasound.customview.PWVMaxView;
import com.bradatra.leltekultrasound.customview.StarView;
import com.bradatra.leltekultrasound.manager.MeasureColorManager;
import com.bradatra.leltekultrasound.pw_auto_measure.PwMeasureStatistics;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the ventricle and LVOT callbacks so the embedded measurement objects can report back
 * to this view, which forwards the reports to CommonCallback.
 */
public class MImageView extends AppCompatImageView implements
        MVentricleMeasure.MVentricleCallback,
        PWMeasureView.LVOTEditCallback
{
    /**
     * Sent through LocalBroadcastManager instead of normal touch handling while keyboardOn is
     * true.
     */
    public final static String ACTION_TOUCH = "com.bradatra.intent.action.TOUCH_M";
    /**
     * The same tag is passed to the annotate view both when an annotation is added and on a
     * confirmed single tap.
     */
    private final String DOWN_IMG = "DOWN_IMG";

    /**
     * Pixel distance from the down point that a drag must exceed before it is locked as horizontal
     * or vertical; for example a move from x=100 to x=151 exceeds it and locks horizontal.
     */
    private static final int MIN_GESTURE_DISTANCE = 50;

    /**
     * While true, every touch event is swallowed after broadcasting ACTION_TOUCH, so no tool,
     * gesture detector or parameter drag sees it.
     */
    public boolean keyboardOn = false;

    private Context mContext = null;
    private Probe probe;
    private IPeakCallback iPeakCallback;
    private CommonCallback commonCallback;

    /**
     * Created at field initialisation and replaced by a fresh instance on each
     * startMVentricleMeasure.
     */
    public MVentricleMeasure mVentricleMeasureView = new MVentricleMeasure();
    /**
     * Never replaced, so one object serves the plain, PI, RPE, VTI and E/A PW tools, and its
     * measurements persist until removeAllMeasuer.
     */
    public PWMeasureView pwMeasureView = new PWMeasureView();
    public PWScaleValueView pwScaleValueView = new PWScaleValueView();
    /**
     * Holds at most two scale markers; with two present the view draws the range between them.
     */
    public ArrayList<PWScaleValueView> pwScaleValueViewArrayList = new ArrayList<>();
    private PWVMaxView pwVMaxView;

    private MeasureView measureView = new MeasureView();
    private StarView markView = new StarView();
    private EllipseView ellipseView = new EllipseView();
    private AnnotateView annotateView = new AnnotateView();
    private MDistanceView mDistanceView;
    /**
     * Kept parallel to mDistanceViewArrayList by index.
     */
    private ArrayList<MDistanceView> mDistanceViewArrayList = new ArrayList<>();
    /**
     * Palette parallel to the distance list. Deleting view i moves color i to the end, so the
     * surviving views keep matching colors and the freed color is handed out last. For example,
     * colors [c0,c1,c2,c3] with views A,B,C: deleting B gives [c0,c2,c3,c1], A still owns c0, C
     * owns c2, and the next new view gets c3.
     */
    private ArrayList<Integer> colors_mDistance =new ArrayList<>();
    private LAAORatioView cardiacLAAORatioView;

    /**
     * Label x positions for up to four distance lines, filled as quarters of the width by
     * startMDistance and reassigned by position after a deletion.
     */
    public float textDistanceX[] = new float[4];
    private boolean pwMeasureOn = false;
    private boolean pwMeasureRPEOn = false;
    private boolean pwMeasurePIOn = false;
    private boolean pwMeasureVTIOn = false;
    private boolean pwMeasureEARatioOn = false;
    private boolean mVentricleMeasureOn = false;

    private boolean pwScaleValueOn = false;
    public int pwScaleValueMaxNum = 2;
    /**
     * -1 means no marker. startPWScaleValue uses it as the list slot of the marker it adds, so it
     * must equal the list size at that call.
     */
    public int pwScaleValueIndex = -1;//自動增加

    private boolean measureOn = false;
    private boolean markOn = false;
    private boolean ellipseOn = false;
    private boolean annotateOn = false;
    private boolean mDistanceOn = false;
    public int mDistanceMaxNum = 4;
    /**
     * Must equal the current list size, and be below 4, when startMDistance runs. It indexes
     * textDistanceX and colors_mDistance, which hold four entries, and it is set from outside
     * through setMDistanceIndex.
     */
    private int mDistanceIndex = -1;
    private boolean cardiacLAAORatioOn = false;
    private boolean pwVMaxOn = false;

    /**
     * Baseline row in view pixels, drawn as a full-width white line in PW mode.
     */
    private int iPeakLineY = 0;

    /**
     * Records which tool owns the current gesture. It is set on ACTION_DOWN, consulted on MOVE and
     * UP, and reset to NONE at the end of UP.
     */
    enum TouchMode {
        NONE, DRAG, MEASURE, MARK, ANNOTATE, ELLIPSE, PWMEASURE, PWSCALEVALUE
        , PW, PWMeasureSTHR, PWMeasureRPE, PWMeasurePI, PWMeasureVTI
        , MVentricleMeasure, PWMeasureEARatio, Gesture_Adjust_Param
        , MDistance, CardiacLAAORatio
        , PWVMax
    }
    private TouchMode mode = TouchMode.NONE;

    /**
     * Fed every event before the manual switch, so long presses and confirmed taps are detected
     * even when a tool consumes the event.
     */
    GestureDetector mGestureDetector;

    /**
     * Once a drag is classified as horizontal or vertical, the flag stays set until ACTION_UP, so
     * the direction cannot change mid-gesture.
     */
    private boolean isHorizontalScroll = false;
    private boolean isVerticalScroll = false;
    /**
     * Parameter value captured at ACTION_DOWN, taken from probe.getGain(), that a horizontal drag
     * starts from.
     */
    private float gestureHParameterValue = 0f;
    private GestureParamCallback gestureParamCallback;
    /**
     * Running value during a horizontal drag, clamped to the range [minParameterValue,
     * maxParameterValue].
     */
    float newParameterValue = 0f;
    float maxParameterValue = 100f;
    float minParameterValue = 0f;
    /**
     * last is the previous move point used for per-step deltas; start is the down point used for
     * direction classification.
     */
    PointF last = new PointF();
    PointF start = new PointF();

    private float r;

    /**
     * Shared by the baseline line and all stroke text. drawStrokeText leaves its style and color
     * changed, which is why drawPWPaint sets the color back to white before drawing.
     */
    private Paint pwPaint;
    private Canvas canvasPW;
    private Bitmap pwBmp;
    private float peakLineValue;


    /**
     * x at ACTION_DOWN and the latest x. Their difference scrolls the frozen PW buffer.
     */
    private int pwBufferShift_Xstart = 0;
    private int pwBufferShift_Xmove = 0;
    /**
     * Passed to pwMeasureView when startPWMeasure runs outside PW mode.
     */
    private boolean IsTrueMmode = false;

    /**
     * Hex color strings parsed with Color.parseColor at each use; indexes 0 to 3 are read.
     */
    private String[] colorMaps = MeasureColorManager.getInstance().getColorMapHexArray();

    /**
     * Unlike the attribute constructor, this one does not call init(Context); init(Context, Probe)
     * is still required for touch handling and drawing.
     */
    public MImageView(Context context) {
        super(context);
    }

    public MImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only makes the view clickable; it creates no detector, paint or listener, so touches are not
     * handled until init(Context, Probe).
     */
    public void init(Context context) {
        super.setClickable(true);
    }

    /**
     * Assigns mContext before the initX calls, because those calls pass the context to the tool
     * objects.
     */
    public void init(Context context, Probe probe) {
        super.setClickable(true);

        this.probe = probe;
        this.mContext = context;

        mGestureDetector = new GestureDetector(context, new GestureListener());
        // Only the third argument is kept by setParams.
        setParams(Probe.getOriginXPx(), Probe.getOriginYPx(), Probe.getRPx());

        // Gives the field-created tool objects their context and palette colors; pwMeasureView
        // also registers this view as its LVOT callback.
        initPWMeasure();
        initAnnotate();
        initMeasure();
        initMark();
        initEllipse();

        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(Color.WHITE);
        pwPaint.setTextSize(20);

        //colors
        colors_mDistance.add(Color.parseColor(colorMaps[0]));
        // Seeds the four distance colors in palette order; stopMDistance rebuilds the same order.
        colors_mDistance.add(Color.parseColor(colorMaps[1]));
        colors_mDistance.add(Color.parseColor(colorMaps[2]));
        colors_mDistance.add(Color.parseColor(colorMaps[3]));

        // Always returns true, so this view consumes every event it receives.
        this.setOnTouchListener((v, event) -> {
            if (keyboardOn) {
                Intent intent = new Intent(ACTION_TOUCH);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent); // Broadcast send
                return true;
            }

            // The detector needs the full event stream, including events a tool later consumes, to
            // time long presses and taps.
            mGestureDetector.onTouchEvent(event);

            PointF point = new PointF(event.getX(), event.getY());

            // Android Matrix.getValues puts the x scale at 0, the x translation at 2, the y scale
            // at 4 and the y translation at 5. The array is passed to the tools so they can map
            // screen points onto the image.
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            float transX = matrix[2];
            float scaleX = (float) matrix[0];
            float transY = matrix[5];
            float scaleY = (float) matrix[4];

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Runs on every down before any tool is tested, setting the PW duplex location
                    // parameter in B-mode to 1.0.
                    Probe.LelSetParam(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.PARAM_PW_DUPLEX_LOCATION.getValue(), 1.0f);

                    // Tools are tested in a fixed priority, and the first enabled tool that
                    // reports a hit takes the gesture. Returning early skips recording the drag
                    // start and entering parameter-adjust mode.
                    if (annotateOn && annotateView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.ANNOTATE;
                        return true;
                    }
                    // With one marker, a hit that leaves it deletable adds a second marker
                    // (pwScaleValueIndex goes from 0 to 1, then startPWScaleValue) and flags both
                    // markers as deletable.
                    if (pwScaleValueOn){
                        if (pwScaleValueViewArrayList.size() == 1) {
                            if (pwScaleValueViewArrayList.get(0).onTouchEvent(event, matrix
                                    , probe.getPWReverse(), probe.getBaselinePWmode()
                                    , Probe.getColorMaxFlowSpeedWithAngle())) {
                                if (pwScaleValueViewArrayList.get(0).geCanDelet()){
                                    pwScaleValueIndex++;
                                    startPWScaleValue();
                                    pwScaleValueViewArrayList.get(1).seCanDelet(true);
                                    pwScaleValueViewArrayList.get(0).seCanDelet(true);
                                }
                                mode = TouchMode.PWSCALEVALUE;
                                return true;
                            }
                        } else if (pwScaleValueViewArrayList.size() == 2) {
                            if (pwScaleValueViewArrayList.get(0).onTouchEvent(event, matrix
                                    , probe.getPWReverse(), probe.getBaselinePWmode()
                                    , Probe.getColorMaxFlowSpeedWithAngle())) {
                                if (pwScaleValueViewArrayList.get(0).getDoDelet()) {
                                    pwScaleValueViewArrayList.get(1).seCanDelet(false);
                                    pwScaleValueViewArrayList.get(0).seCanDelet(false);
                                    pwScaleValueIndex = 0;
                                    pwScaleValueViewArrayList.remove(0);
                                    invalidate();
                                    mode = TouchMode.NONE;
                                }
                                mode = TouchMode.PWSCALEVALUE;
                                return true;
                            } else if (pwScaleValueViewArrayList.get(1).onTouchEvent(event, matrix
                                    , probe.getPWReverse(), probe.getBaselinePWmode()
                                    , Probe.getColorMaxFlowSpeedWithAngle())) {
                                if (pwScaleValueViewArrayList.get(1).getDoDelet()) {
                                    pwScaleValueViewArrayList.get(0).seCanDelet(false);
                                    pwScaleValueViewArrayList.get(1).seCanDelet(false);
                                    pwScaleValueIndex = 0;
                                    pwScaleValueViewArrayList.remove(1);
                                    invalidate();
                                    mode = TouchMode.NONE;
                                }
                                mode = TouchMode.PWSCALEVALUE;
                                return true;
                            }
                        }
                    }
                    // VMax, like the scale markers, needs the reverse flag, the baseline and the
                    // maximum flow speed to turn the touch point into a velocity.
                    if (pwVMaxOn && pwVMaxView.onTouchEvent(event, matrix
                            , probe.getPWReverse()
                            , probe.getBaselinePWmode()
                            , Probe.getColorMaxFlowSpeedWithAngle())) {
                        mode = TouchMode.PWVMax;
                        return true;
                    }
                    if (mVentricleMeasureOn && mVentricleMeasureView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.MVentricleMeasure;
                        return true;
                    }
                    // A delete request from the PW measure turns off both the PW measure and the
                    // scale markers through setVisible(false) and leaves mode unchanged.
                    if (pwMeasureOn && pwMeasureView.onTouchEvent(event, matrix)) {
                        if (pwMeasureView.getDoDelete()){
                            setVisible(false);
                        } else{
                            mode = TouchMode.PWMEASURE;
                        }
                        return true;
                    }
                    // These four checks hit-test the same pwMeasureView; the on-flag only decides
                    // which mode label the gesture gets.
                    if (pwMeasurePIOn && pwMeasureView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.PWMeasurePI;
                        return true;
                    }
                    if (pwMeasureRPEOn && pwMeasureView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.PWMeasureRPE;
                        return true;
                    }
                    if (pwMeasureVTIOn && pwMeasureView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.PWMeasureVTI;
                        return true;
                    }
                    if (pwMeasureEARatioOn && pwMeasureView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.PWMeasureEARatio;
                        return true;
                    }

                    if (measureOn && measureView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.MEASURE;
                        return true;
                    }
                    if (markOn && markView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.MARK;
                        return true;
                    }
                    if (ellipseOn && ellipseView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.ELLIPSE;
                        return true;
                    }
                    // Searches from last to first, so the most recently added line wins. Lines are
                    // drawn in ascending order, so that line is the one on top. After a deletion
                    // the survivors are renumbered 1..n and given label x by their new position:
                    // deleting B from [A,B,C] leaves C with index 2 and textDistanceX[1].
                    if (mDistanceOn){
                        for(int i=mDistanceViewArrayList.size()-1;i>=0;i--){
                            if (mDistanceViewArrayList.get(i).onTouchEvent(event, matrix)) {
                                if (mDistanceViewArrayList.get(i).getDoDelet()){
                                    mDistanceViewArrayList.remove(i);
                                    int tempColor = colors_mDistance.get(i);
                                    colors_mDistance.remove(i);
                                    colors_mDistance.add(tempColor);
                                    mDistanceIndex = mDistanceIndex -1;
                                    // When the last line goes, stopMDistance clears the flag and
                                    // restores the palette, and the renumbering loop then runs
                                    // zero times.
                                    if (mDistanceViewArrayList.size() == 0)
                                        stopMDistance();
                                    for(int idx=0;idx<mDistanceViewArrayList.size();idx++) {
                                        mDistanceViewArrayList.get(idx).setDistanceIdx(idx + 1);
                                        mDistanceViewArrayList.get(idx).setTextDistanceX(textDistanceX[idx]);
                                    }
                                } else{
                                    mode = TouchMode.MDistance;
                                }
                                return true;
                            }
                        }
                    }
                    // A delete request ends the whole LA/AO tool; otherwise the gesture is kept
                    // for MOVE and UP.
                    if (cardiacLAAORatioOn && cardiacLAAORatioView.onTouchEvent(event, matrix)) {
                        //@ 此二級選單可分別刪減(回傳boolean)
                        if(cardiacLAAORatioView.getDoDelet())
                            stopCardiacLAAORatio();
                        else
                            mode = TouchMode.CardiacLAAORatio;
                        return true;
                    }

                    // Reached only when no tool claimed the down, and the frozen-PW buffer scroll
                    // is measured from this point.
                    pwBufferShift_Xstart = (int) event.getX();//獲得在image點擊的點

                    last.set(point); // save the current touch point
                    start.set(last);

                    // During live scanning with a gesture callback, the drag adjusts a parameter
                    // starting from the current gain. Otherwise mode stays NONE, which enables
                    // buffer scrolling on MOVE and UP.
                    if (probe.isLive()) {
                        if (gestureParamCallback != null) {
                            mode = TouchMode.Gesture_Adjust_Param;
                            gestureHParameterValue = probe.getGain();
                            gestureParamCallback.gestureStart();
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Only the tool that owns the gesture sees the release, except the plain PW
                    // measure, which gets every UP while it is enabled.
                    if (mode == TouchMode.MVentricleMeasure) {
                        if (mVentricleMeasureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (pwMeasureOn && pwMeasureView.onTouchEvent(event, matrix)) {
                        mode = TouchMode.PWMEASURE;
                    }
                    if (mode == TouchMode.PWMeasurePI)
                        pwMeasureView.onTouchEvent(event, matrix);
                    if (mode == TouchMode.PWMeasureRPE)
                        pwMeasureView.onTouchEvent(event, matrix);
                    if (mode == TouchMode.PWMeasureVTI)
                        pwMeasureView.onTouchEvent(event, matrix);
                    if (mode == TouchMode.PWMeasureEARatio)
                        pwMeasureView.onTouchEvent(event, matrix);

                    // Same last-to-first order as on down, so the release reaches the same line
                    // that took the press.
                    if (mode == TouchMode.MDistance){
                        for(int i=mDistanceViewArrayList.size()-1;i>=0;i--){
                            if (mDistanceViewArrayList.get(i).onTouchEvent(event, matrix)){
                                invalidate();
                                return true;
                            }
                        }
                    }
                    if (mode == TouchMode.CardiacLAAORatio) {
                        if (cardiacLAAORatioView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }


                    // Only when frozen, in PW mode and with no tool gesture, the screen drag is
                    // converted to bitmap pixels. Example: a down at 300 and an up at 200 with a
                    // 1000 px bitmap in a 500 px view gives (300-200)*1000/500 = 200, so dragging
                    // left gives a positive index shift. pwBmp and commonCallback must already be
                    // set.
                    pwBufferShift_Xmove = (int) event.getX();//獲得在image點擊的點
                    if (!probe.isLive() && Probe.getMode() == Probe.EnumMode.MODE_PW && TouchMode.NONE == mode) {
                        float newBufferIndex[] = {(pwBufferShift_Xstart - pwBufferShift_Xmove) * pwBmp.getWidth() * 1.f / getMeasuredWidth()};
                        commonCallback.UIStatusChanged(Probe.UIStatusCallBack.Pw_NewBufferIndex_touchUp.getValue(), newBufferIndex);
                    }

                    // gestureHStop fires only if the drag was locked horizontal. Both flags and
                    // mode then reset for every UP that reaches this point.
                    if (isHorizontalScroll) {
                        gestureParamCallback.gestureHStop();
                    }
                    isHorizontalScroll = false;
                    isVerticalScroll = false;
                    mode = TouchMode.NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves go only to the tool recorded in mode; a tool that declines the move
                    // falls through to the later checks and the final redraw.
                    if (mode == TouchMode.ANNOTATE) {
                        if (annotateView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.PWSCALEVALUE) {
                        for (int i = 0; i < pwScaleValueViewArrayList.size(); i++) {
                            PWScaleValueView pwScaleValueViewTemp = pwScaleValueViewArrayList.get(i);
                            if (pwScaleValueViewTemp.onTouchEvent(event, matrix
                                    , probe.getPWReverse(), probe.getBaselinePWmode()
                                    , Probe.getColorMaxFlowSpeedWithAngle())) {
                                invalidate();
                                return true;
                            }
                        }
                    }
                    if (mode == TouchMode.PWVMax) {
                        if (pwVMaxView.onTouchEvent(event, matrix
                                , probe.getPWReverse()
                                , probe.getBaselinePWmode()
                                , Probe.getColorMaxFlowSpeedWithAngle())) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.MVentricleMeasure) {
                        if (mVentricleMeasureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.PWMEASURE) {
                        if (pwMeasureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.PWMeasurePI) {
                        if (pwMeasureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.PWMeasureRPE) {
                        if (pwMeasureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.PWMeasureVTI) {
                        if (pwMeasureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.PWMeasureEARatio) {
                        if (pwMeasureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.MEASURE) {
                        if (measureView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.MARK) {
                        if (markView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.ELLIPSE) {
                        if (ellipseView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }
                    if (mode == TouchMode.MDistance){
                        for(int i=mDistanceViewArrayList.size()-1;i>=0;i--){
                            if (mDistanceViewArrayList.get(i).onTouchEvent(event, matrix)){
                                invalidate();
                                return true;
                            }
                        }
                    }

                    if (mode == TouchMode.CardiacLAAORatio) {
                        if (cardiacLAAORatioView.onTouchEvent(event, matrix)) {
                            invalidate();
                            return true;
                        }
                    }

                    // dx is measured from the previous move, not from the down point.
                    // Classification uses the total offset from start, and the horizontal test
                    // runs first.
                    if (mode == TouchMode.Gesture_Adjust_Param) {
                        float dx = point.x - last.x; // calculate distance in x direction

                        float dy = point.y - last.y;

                        if (!isHorizontalScroll && !isVerticalScroll) {
                            if (Math.abs(start.x - point.x) > MIN_GESTURE_DISTANCE) {
                                isHorizontalScroll = true;
                                newParameterValue = gestureHParameterValue;
                                // The upper bound is 50 in M mode and 100 otherwise; the lower
                                // bound stays 0.
                                if (Probe.getMode() == Probe.EnumMode.MODE_M) {
                                    maxParameterValue = 50;
                                } else {
                                    maxParameterValue = 100;
                                }
                            } else if (Math.abs(start.y - point.y) > MIN_GESTURE_DISTANCE) {
                                isVerticalScroll = true;
                            }
                        }

                        if (isHorizontalScroll) {
                            // Each pixel of horizontal drag changes the value by 0.06. Starting
                            // from 40, a further 100 px to the right gives 46, and any result is
                            // clamped to the bounds. Movement before the lock only counts through
                            // the step in which the lock happens.
                            newParameterValue += dx * 0.06f;
                            if (newParameterValue > maxParameterValue) {
                                newParameterValue = maxParameterValue;
                            }
                            if (newParameterValue < minParameterValue) {
                                newParameterValue = minParameterValue;
                            }
                            gestureParamCallback.gestureHorizontalScroll(newParameterValue, 0);
                        }

                        last.set(point.x, point.y);
                    }
                    // Maps the touch height to a velocity with zero at mid-height: with height
                    // 400, y=100 gives (200-100)/200 = 0.5 of the maximum flow speed, and y=300
                    // gives -0.5. getHeight()/2 is integer division.
                    peakLineValue = (getHeight() / 2 - event.getY()) / (getHeight() / 2) * Probe.getColorMaxFlowSpeedWithAngle();
                    pwBufferShift_Xmove = (int) event.getX();//獲得在image點擊的點
                    // Same conversion as on ACTION_UP, but reported as a move. It is always
                    // measured from the down x, so each report is the total shift so far rather
                    // than a step.
                    if (!probe.isLive() && Probe.getMode() == Probe.EnumMode.MODE_PW && TouchMode.NONE == mode) {
                        float newBufferIndex[] = {(pwBufferShift_Xstart - pwBufferShift_Xmove) * pwBmp.getWidth() * 1.f / getMeasuredWidth()};
                        commonCallback.UIStatusChanged(Probe.UIStatusCallBack.Pw_NewBufferIndex_touchMove.getValue(), newBufferIndex);
                    }
                    break;
                default:
                    break;
            }

            // Events no tool returned early for still trigger a redraw.
            invalidate();
            return true;
        });
    }

    /**
     * With probe cleared, onDraw returns right after drawing the base image.
     */
    public void destroy() {
        probe = null;
        mContext = null;
    }

    /**
     * Order sets stacking: later layers are painted on top, so the auto-measure text and the
     * distance lines cover the earlier tools.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (probe == null) {
            return;
        }

        drawPWMeasure(canvas);
        drawPWScaleValue(canvas);
        drawPWVMax(canvas);
        drawAnnotate(canvas);
        drawPWPaint(canvas);
        drawPWMeasureTool(canvas);
        drawMeasure(canvas);
        drawMark(canvas);
        drawEllipse(canvas);

        drawVentricleMeasureView(canvas);

        drawMDistance(canvas);
        drawCardiacLAAORatio(canvas);
        drawPWAutoMeasure(canvas);
    }

    public void SetTrueMmode(boolean IsTrueMmode){
        this.IsTrueMmode = IsTrueMmode;
    }

    /**
     * TouchMode is package-private, so only classes in this package can choose a mode here.
     */
    public void setTouchMode(TouchMode mode){this.mode = mode;}

    public void initCallback(IPeakCallback callback) {
        this.iPeakCallback = callback;
    }

    /**
     * Must be set before a frozen PW drag, because the buffer-scroll path calls it without a null
     * check.
     */
    public void initCallback2(CommonCallback callback) {
        this.commonCallback = callback;
    }

    /**
     * While this is null, a down never enters parameter-adjust mode.
     */
    public void initGestureParamCallback(GestureParamCallback callback) {
        this.gestureParamCallback = callback;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();

            if (measureOn) {
                return true;
            }
            if (markOn) {
                return true;
            }
            if (ellipseOn) {
                return true;
            }
            if (annotateOn) {
                float matrix[] = new float[9];
                getImageMatrix().getValues(matrix);
                annotateView.onSingleTapConfirmed(e, matrix, DOWN_IMG);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);

            if (annotateOn) {
                annotateView.onLongPress(event, matrix);
                invalidate();
            }
            if (pwMeasureOn) {
                pwMeasureView.onLongPress(event, matrix);
                invalidate();
            }
            if (mDistanceOn) {
                for (int i=0;i<mDistanceViewArrayList.size();i++) {
                    mDistanceViewArrayList.get(i).onLongPress(event, matrix);
                    invalidate();
                }
            }
            if (cardiacLAAORatioOn) {
                cardiacLAAORatioView.onLongPress(event, matrix);
                invalidate();
            }
        }
    }

    private void initMeasure() {
    }

    public void setPWPaintCanvas(Canvas canvasPW) {
        this.canvasPW = canvasPW;
    }

    /**
     * Its width scales screen drags into buffer pixels in the scroll computation.
     */
    public void setPWBitmap(Bitmap bmp) {
        this.pwBmp = bmp;
    }


    /**
     * y is in view pixels.
     */
    public void setPWBsaeline(int y) {
        this.iPeakLineY = y;
    }

    public void drawPWPaint(Canvas canvas) {
        if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
            pwPaint.setColor(Color.WHITE);
            canvas.drawLine(0, iPeakLineY, canvas.getWidth(), iPeakLineY, pwPaint);
        }

    }

    //region pwScaleValue
    public void setPwScaleValueIndex(int pwScaleValueIndex){
        // Callers set this to the list size before startPWScaleValue, because that method uses it
        // as the slot of the marker it adds.
        this.pwScaleValueIndex = pwScaleValueIndex;
    }

    public int getPwScaleValueIndex(){
        return this.pwScaleValueIndex;
    }

    /**
     * An index above 1 clamps to 1 and adds nothing, so at most two markers exist.
     */
    public void startPWScaleValue() {
        if (pwScaleValueIndex > 1) {//終點不為零(可同時間存在兩個)
            pwScaleValueIndex = 1;
            return;
        }
        pwScaleValueView = new PWScaleValueView();
        pwScaleValueViewArrayList.add(pwScaleValueView);
        // get(pwScaleValueIndex) addresses the marker just added only when the index equals the
        // list size minus one.
        pwScaleValueViewArrayList.get(pwScaleValueIndex).init(mContext);
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        // Converts the baseline percentage into a velocity offset from mid-height. With height
        // 400, baseline 25 and max speed 100: 400*0.75 = 300, minus 200 gives 100 px; globalSpeed
        // 200 gives 2 px per unit, so the result is 50. Reversed, 400*0.25 = 100, minus 200 gives
        // -100, negated to 100, also 50. A baseline of 50 gives 0.
        float baseLineY = getHeight() * (1f - probe.getBaselinePWmode() / 100f);//without reverse
        if (probe.getPWReverse()) {
            baseLineY = getHeight() * (probe.getBaselinePWmode() / 100f);
        }
        baseLineY = baseLineY - getHeight() / 2f;//element 0
        float globalSpeed = Probe.getColorMaxFlowSpeedWithAngle() * 2;
        float interceptLineSpeedProportion = getHeight() / globalSpeed;
        baseLineY = probe.getPWReverse() ? -baseLineY : baseLineY;
        baseLineY = baseLineY / interceptLineSpeedProportion;
        pwScaleValueViewArrayList.get(pwScaleValueIndex).startPWScaleValue(getWidth(), getHeight(), matrix, baseLineY);
        // Every marker gets the first palette color.
        pwScaleValueViewArrayList.get(pwScaleValueIndex).setMeasureColor(Color.parseColor(colorMaps[0]));
        invalidate();
    }

    public void stopPWScaleValue() {
        pwScaleValueOn = false;
        pwScaleValueViewArrayList.clear();
        pwScaleValueIndex = -1;
        invalidate();
    }

    /**
     * Stops all PW tools and the scale markers, then erases the stored PW measurements, which
     * stopPWMeasure alone keeps.
     */
    public void clearMeasure() {
        stopPWMeasure();
        stopPWScaleValue();
        pwMeasureView.removeAllMeasuer();
        mode = TouchMode.NONE;
    }

    /**
     * Turns the PW measure and the scale markers on or off together without touching their stored
     * data.
     */
    public void setVisible(boolean limited){
        pwScaleValueOn = limited;
        pwMeasureOn = limited;
        invalidate();
    }

    private void drawPWScaleValue(Canvas canvas) {
        if (pwScaleValueOn) {
            // getCmPerPx returns 0 only when pixels per cm is infinite, for example when the depth
            // is 0 and the height is nonzero, and drawing is skipped in that case.
            double scale = getCmPerPx(canvas);//one pixel = the length of pxCm
            if (scale == 0) return;
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            for (int i = 0; i < pwScaleValueViewArrayList.size(); i++) {
                pwScaleValueViewArrayList.get(i).onDraw(canvas, matrix, scale);
            }

            if (pwScaleValueViewArrayList.size() == 2) {
                // Range is the absolute difference of the two marker values: markers at 30 and -20
                // show Range 50.00. It is drawn 250 px from the right edge and 20 px above the
                // bottom.
                float range = Math.abs(pwScaleValueViewArrayList.get(0).getScaleValue()-pwScaleValueViewArrayList.get(1).getScaleValue());

                String message = "Range: " + String.format(Locale.ENGLISH, "%.2f", range ) + " cm/s";
                drawStrokeText(canvas, message
                        , getWidth() - 250, getHeight() - 20, pwPaint, Color.parseColor(colorMaps[0]));
            }
        }
    }
    //endregion

    //region PWVMax
    public void startPWVMax(boolean IsTrace) {
        // Ignored while VMax is on. Otherwise a fresh VMax view replaces the old one and gets the
        // same baseline-to-velocity offset that startPWScaleValue computes, plus the trace option.
        if (pwVMaxOn) {
            return;
        }
        pwVMaxView = new PWVMaxView();
        pwVMaxView.init(mContext);
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        float baseLineY = getHeight() * (1f - probe.getBaselinePWmode() / 100f);//without reverse
        if (probe.getPWReverse()) {
            baseLineY = getHeight() * (probe.getBaselinePWmode() / 100f);
        }
        baseLineY = baseLineY - getHeight() / 2f;//element 0
        // 全高speed
        float globalSpeed = Probe.getColorMaxFlowSpeedWithAngle() * 2;
        float interceptLineSpeedProportion = getHeight() / globalSpeed;
        baseLineY = probe.getPWReverse() ? -baseLineY : baseLineY;
        baseLineY = baseLineY / interceptLineSpeedProportion;
        pwVMaxView.startPWVMax(getWidth(), getHeight(), matrix, baseLineY, IsTrace);
        pwVMaxView.setMeasureColor(Color.parseColor(colorMaps[0]));
        pwVMaxOn = true;
        invalidate();
    }

    private void drawPWVMax(Canvas canvas) {
        if (pwVMaxOn) {
            // Uses the same zero-scale guard as the other scaled tools, so VMax disappears
            // whenever the depth gives no valid scale.
            double scale = getCmPerPx(canvas);//one pixel = the length of pxCm
            if (scale == 0) return;
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            pwVMaxView.onDraw(canvas, matrix, scale);
        }
    }
    //endregion

    private void initMVentricleMeasure() {
        // Run on each new ventricle object, so every instance gets the first two palette colors
        // and reports back to this view.
        mVentricleMeasureView.init(mContext,
                Color.parseColor(colorMaps[0]),
                Color.parseColor(colorMaps[1]));
        mVentricleMeasureView.initMVentricleDataCallback(this);
    }

    /**
     * A second start while running is ignored. Otherwise the previous ventricle object and its
     * state are discarded.
     */
    public void startMVentricleMeasure(boolean isEightPointMode) {//fullball
        if (mVentricleMeasureOn) {
            return;
        }

        mVentricleMeasureView = new MVentricleMeasure();
        initMVentricleMeasure();

        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        mVentricleMeasureView.setDisplayFullBalls(isEightPointMode);
        mVentricleMeasureView.startMeasure(getWidth(), getHeight(), matrix);
        mVentricleMeasureOn = true;

        invalidate();
    }

    /**
     * Only hides the tool; its object is kept until the next start replaces it.
     */
    public void stopMVentricleMeasure() {
        mVentricleMeasureOn = false;
        invalidate();
    }

    private void drawVentricleMeasureView(Canvas canvas) {
        if (mVentricleMeasureOn) {
            double scale = getCmPerPx(canvas);
            if (scale == 0) return;
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            mVentricleMeasureView.onDraw(canvas, matrix, scale);
        }
    }

    /**
     * Values sent while the ventricle tool is off are dropped rather than stored for later.
     */
    public void setMVentricleMeasure(float lva, float lvi, float lvp) {//資料輸入
        if (!mVentricleMeasureOn) return;

        mVentricleMeasureView.setInputValue(lva, lvi, lvp);
        invalidate();
    }

    /**
     * Runs once from init, and pwMeasureView is never replaced afterwards.
     */
    private void initPWMeasure() {
        pwMeasureView.init(
                mContext,
                Color.parseColor(colorMaps[0]),
                Color.parseColor(colorMaps[1]),
                Color.parseColor(colorMaps[2])
        );

        pwMeasureView.initLVOTEditCallback(this);
    }

    /**
     * In PW mode it passes the PRF, the maximum speed and the frame rate, doubled when IsFps is
     * set (100 becomes 200). In the other modes it passes the true-M flag, the B-mode frame rate
     * and the M-mode PRF instead. The current mode is always set before startMeasure.
     */
    public void startPWMeasure(boolean IsFps, boolean IsLastLine) {
        if (pwMeasureOn) {
            return;
        }
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        if (Probe.getMode() == Probe.EnumMode.MODE_PW) {
            pwMeasureView.SetCFmodePRF(Probe.getColorPrf(Probe.EnumMode.MODE_PW.getValue()));

            pwMeasureView.SetPWMaxSpeed(Probe.LelGetPWMaxSpeed());
            pwMeasureView.SetPWFPS(IsFps ? probe.LelGetPWFPS() * 2 : probe.LelGetPWFPS());
        } else {//Mode

            //IsTrueMmode == true (切成時間)
            pwMeasureView.SetTrueMmode(IsTrueMmode);
            //IsTrueMmode == false (時間直播)
            pwMeasureView.SetBmodeFrameRate(Probe.getFrameRateBmode());//Mmode 更新參數表使用
            pwMeasureView.SetMmodePRF(Probe.getColorPrf(Probe.EnumMode.MODE_M.getValue()));//Mmode 顯示使用 (Bmode剛結束的Mmode也算當前模式)
        }
        pwMeasureView.SetMode(Probe.getMode());
        pwMeasureView.startMeasure(getWidth(), getHeight(), matrix, IsLastLine);
        pwMeasureOn = true;
        invalidate();
    }



    /**
     * Clears every PW-related flag, including the scale markers and VMax. The marker list and the
     * PW measurements stay stored.
     */
    public void stopPWMeasure() {
        pwMeasureOn = false;
        pwScaleValueOn = false;
        pwMeasureRPEOn = false;
        pwMeasurePIOn = false;
        pwMeasureVTIOn = false;
        pwMeasureEARatioOn = false;
        pwVMaxOn = false;
        invalidate();
    }

    /**
     * Unlike startPWScaleValue, the baseline stays in view pixels: height 400 with baseline 25
     * gives 300, or 100 when reversed, and the reverse flag is sent along. The velocity scale is
     * given as globalSpeed (twice the max flow speed) and pixels per velocity unit.
     */
    public void startPWMeasureRPE(boolean IsOneCycle) {
        if (pwMeasureRPEOn) {
            return;
        }
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        float baseLineY = getHeight() * (1f - probe.getBaselinePWmode() / 100f);//without reverse
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()) {
            baseLineY = getHeight() * (probe.getBaselinePWmode() / 100f);
            pwMeasureView.setReverse(true);
        }
        // 全高speed
        float globalSpeed = Probe.getColorMaxFlowSpeedWithAngle() * 2;
        float interceptLineSpeedProportion = getHeight() / globalSpeed;
        pwMeasureView.setBaselineY(baseLineY);
        pwMeasureView.setGlobalSpeed(globalSpeed);
        pwMeasureView.setPixelSpeedProportion(interceptLineSpeedProportion);
        pwMeasureRPEOn = true;
        pwMeasureView.SetMode(Probe.getMode());
        pwMeasureView.startPWMeasureRPE(getWidth(), getHeight(), matrix, IsOneCycle);
        invalidate();
    }

    /**
     * Accepted only while the PI tool is on.
     */
    public void setDiameter(float diam) {
        if (!pwMeasurePIOn)
            return;
        pwMeasureView.setDiameter(diam);
        invalidate();
    }

    /**
     * Uses the same baseline and scale setup as RPE, starts PI, then resets the diameter to 1.0,
     * so a diameter set earlier is lost on each start.
     */
    public void startPWMeasurePI(boolean IsOneCycle) {
        if (pwMeasurePIOn) {
            return;
        }
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        float baseLineY = getHeight() * (1f - probe.getBaselinePWmode() / 100f);//without reverse
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()) {
            baseLineY = getHeight() * (probe.getBaselinePWmode() / 100f);
            pwMeasureView.setReverse(true);
        }

        float width70mm = getHeight();
        float globalSpeed = Probe.getColorMaxFlowSpeedWithAngle() * 2;
        float interceptLineSpeedProportion = getHeight() / globalSpeed;
        //global option 決定上下正負方向
        boolean reverse = probe.getPWReverse();
        pwMeasureView.setBaselineY(baseLineY);//設定兩方向的起始點
        pwMeasureView.setGlobalSpeed(globalSpeed);
        pwMeasureView.setPixelSpeedProportion(interceptLineSpeedProportion);
        pwMeasureView.SetMode(Probe.getMode());
        pwMeasureView.startPWMeasurePI(getWidth(), getHeight(), matrix, IsOneCycle);
        pwMeasureView.setDiameter(1.0f);

        pwMeasurePIOn = true;
        invalidate();
    }

    /**
     * The line count coefficient is 0.5 when end is set and 1 otherwise.
     */
    public void startPWMeasureVTI(boolean end, boolean IsLastLine) {
        if (pwMeasureVTIOn) {
            return;
        }
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);

        pwMeasureView.SetVTIPWLineCountCoef(end ? 0.5f : 1);
        //global option 決定上下正負方向
        float baseLineY = getHeight() * (1f - probe.getBaselinePWmode() / 100f);//without reverse
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()) {
            baseLineY = getHeight() * (probe.getBaselinePWmode() / 100f);
            pwMeasureView.setReverse(true);
        }
        float globalSpeed = Probe.getColorMaxFlowSpeedWithAngle() * 2;
        float interceptLineSpeedProportion = getHeight() / globalSpeed;
        pwMeasureView.setBaselineY(baseLineY);
        pwMeasureView.setGlobalSpeed(globalSpeed);
        pwMeasureView.setPixelSpeedProportion(interceptLineSpeedProportion);
        pwMeasureView.SetMode(Probe.getMode());
        pwMeasureView.startPWMeasureVTI(getWidth(), getHeight(), matrix, IsLastLine);
        pwMeasureVTIOn = true;
        invalidate();
    }

    /**
     * Sets the frame rate the same way as startPWMeasure, doubled when IsFps is set, then the
     * baseline and pixel-per-velocity setup.
     */
    public void startPWMeasureEARatio(boolean IsFps, boolean IsLastLine) {
        if (pwMeasureEARatioOn) {
            return;
        }
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        pwMeasureView.SetPWFPS(IsFps ? probe.LelGetPWFPS() * 2 : probe.LelGetPWFPS());

        float baseLineY = getHeight() * (1f - probe.getBaselinePWmode() / 100f);//without reverse
        pwMeasureView.setReverse(false);
        if (probe.getPWReverse()) {
            baseLineY = getHeight() * (probe.getBaselinePWmode() / 100f);
            pwMeasureView.setReverse(true);
        }

        float globalSpeed = Probe.getColorMaxFlowSpeedWithAngle() * 2;
        float interceptLineSpeedProportion = getHeight() / globalSpeed;
        //global option 決定上下正負方向
        pwMeasureView.setBaselineY(baseLineY);
        pwMeasureView.setPixelSpeedProportion(interceptLineSpeedProportion);
        pwMeasureView.SetMode(Probe.getMode());
        pwMeasureView.startPWMeasureEARatio(getWidth(), getHeight(), matrix, IsLastLine);
        pwMeasureEARatioOn = true;
        invalidate();
    }

    /**
     * Also passes the probe image height in pixels.
     */
    private void drawPWMeasure(Canvas canvas) {
        if (pwMeasureOn) {
            double scale = getCmPerPx(canvas);
            if (scale == 0) return;
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            pwMeasureView.onDraw(canvas, matrix, scale, Probe.getImageHeightPx());
        }
    }

    /**
     * Only one sub-tool is drawn per frame, in the priority PI, RPE, VTI, E/A, so two enabled
     * sub-tools never overlay each other.
     */
    private void drawPWMeasureTool(Canvas canvas) {
        double scale = getCmPerPx(canvas);
        if (scale == 0) return;
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        if (pwMeasurePIOn) {
            pwMeasureView.onDrawMeasurePI(canvas, matrix, scale);
            return;
        }
        if (pwMeasureRPEOn) {
            pwMeasureView.onDrawMeasureRPE(canvas, matrix, scale);
            return;
        }
        if (pwMeasureVTIOn) {
            pwMeasureView.onDrawMeasureVTI(canvas, matrix, scale);
            return;
        }
        if (pwMeasureEARatioOn) {
            pwMeasureView.onDrawMeasureEARatio(canvas, matrix, scale);
        }
    }

    /**
     * A second start while running is ignored; the measure object is reused, not recreated.
     */
    public void startMeasure() {
        if (measureOn) {
            return;
        }

        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        measureView.startMeasure(getWidth(), getHeight(), matrix);
        measureOn = true;
        invalidate();
    }

    public void stopMeasure() {
        measureOn = false;
        invalidate();
    }

    /**
     * Skipped while the scale is 0, the same as the other scaled tools.
     */
    private void drawMeasure(Canvas canvas) {
        if (measureOn) {
            double scale = getCmPerPx(canvas);
            if (scale == 0) {
                return;
            }
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            measureView.onDraw(canvas, matrix, scale);
        }
    }

    private void initMark() {
        markView.init(mContext);
    }

    public void startMark() {
        if (markOn) {
            return;
        }

        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        markView.startMark(getWidth(), getHeight(), matrix);
        markOn = true;
        invalidate();
    }

    public void stopMark() {
        markOn = false;
        invalidate();
    }

    /**
     * Unlike the scaled tools, marks are drawn without a cm scale, so they still show when the
     * depth gives no valid scale.
     */
    private void drawMark(Canvas canvas) {
        if (!markOn) {
            return;
        }
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        markView.onDraw(canvas, matrix);
    }

    private void initEllipse() {
        ellipseView.init(mContext);
    }

    public void startEllipse() {
        if (ellipseOn) {
            return;
        }

        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        ellipseView.startEllipse(getWidth(), getHeight(), matrix);
        ellipseOn = true;
        invalidate();
    }

    public void stopEllipse() {
        ellipseOn = false;
        invalidate();
    }

    private void drawEllipse(Canvas canvas) {
        if (ellipseOn) {
            double scale = getCmPerPx(canvas);
            if (scale == 0) {
                return;
            }
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            ellipseView.onDraw(canvas, matrix, scale);
        }
    }

    private void initAnnotate() {
        annotateView.init(mContext);
    }

    /**
     * There is no on-guard, so each call adds another annotation and turns annotation handling on.
     */
    public void addAnnotate() {
        annotateOn = true;
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        annotateView.addAnnotate(getWidth(), getHeight(), matrix, DOWN_IMG);
    }

    /**
     * Turns annotation off and empties its content.
     */
    public void clearAnnotate() {
        annotateOn = false;
        annotateView.clearAnnotate();
        invalidate();
    }

    public void setAnnotate(int code, String value) {
        annotateView.setAnnotate(code, value);
        invalidate();
    }

    public void removeAnnotate(int code) {
        annotateView.removeAnnotate(code);
        invalidate();
    }

    private void drawAnnotate(Canvas canvas) {
        if (!annotateOn) {
            return;
        }
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);

        // The text size is forced to 50 before every draw.
        annotateView.textPaint.setTextSize((float) (50));
        annotateView.onDraw(canvas, matrix);
    }

    /**
     * There is no on-guard, so each call appends one line at slot mDistanceIndex. Labels sit at
     * quarters of the width: an 800 px view gives 0, 200, 400 and 600. The line gets palette entry
     * mDistanceIndex and the 1-based number mDistanceIndex+1.
     */
    public void startMDistance(boolean IsLastLine) {
        textDistanceX[0] = 0;
        textDistanceX[1] = getWidth() * 0.25f ;
        textDistanceX[2] = getWidth() * 0.5f ;
        textDistanceX[3] = getWidth() * 0.75f ;

        mDistanceView = new MDistanceView();
        mDistanceViewArrayList.add(mDistanceView);
        mDistanceViewArrayList.get(mDistanceIndex).init(mContext);
        mDistanceViewArrayList.get(mDistanceIndex).setDistanceIdx(mDistanceIndex+1);
        mDistanceViewArrayList.get(mDistanceIndex).setTextDistanceX(textDistanceX[mDistanceIndex]);

        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        mDistanceViewArrayList.get(mDistanceIndex).startMDistance(getWidth(), getHeight(), matrix, IsLastLine);
        //Set Color
        mDistanceViewArrayList.get(mDistanceIndex).setMeasureColor(colors_mDistance.get(mDistanceIndex));

        mDistanceOn = true;
        invalidate();
    }

    /**
     * Drawn in list order, so later lines paint over earlier ones.
     */
    private void drawMDistance(Canvas canvas) {
        if (mDistanceOn) {
            double scale = getCmPerPx(canvas);
            if (scale == 0) {
                return;
            }
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            for (int i=0;i<mDistanceViewArrayList.size();i++){
                mDistanceViewArrayList.get(i).onDraw(canvas, matrix, scale, Probe.getImageHeightPx());
            }

        }
    }

    /**
     * Also restores the palette to its original order, undoing the rotations made by deletions.
     */
    public void stopMDistance() {
        mDistanceOn = false;
        mDistanceViewArrayList.clear();
        colors_mDistance.clear();
        //colors
        colors_mDistance.add(Color.parseColor(colorMaps[0]));
        colors_mDistance.add(Color.parseColor(colorMaps[1]));
        colors_mDistance.add(Color.parseColor(colorMaps[2]));
        colors_mDistance.add(Color.parseColor(colorMaps[3]));

        invalidate();
    }

    public void setMDistanceIndex(int mDistanceIndex){
        this.mDistanceIndex = mDistanceIndex;
    }

    public int getMDistanceIndex(){
        return this.mDistanceIndex;
    }


    /**
     * A start while the tool is on is ignored. Otherwise a new LA/AO view is created with three
     * palette colors, replacing any earlier one.
     */
    public void startCardiacLAAORatio(boolean IsOneCycle) {
        if (cardiacLAAORatioOn) {
            return;
        }
        cardiacLAAORatioView = new LAAORatioView();
        cardiacLAAORatioView.init(mContext, true);

        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        cardiacLAAORatioView.startMeasure(getWidth(), getHeight(), matrix, IsOneCycle);

        cardiacLAAORatioView.setMeasureColor(
                Color.parseColor(colorMaps[0]),
                Color.parseColor(colorMaps[1]),
                Color.parseColor(colorMaps[2]));
        cardiacLAAORatioOn = true;
        invalidate();
    }

    private void drawCardiacLAAORatio(Canvas canvas) {
        if (cardiacLAAORatioOn) {
            double scale = getCmPerPx(canvas);
            if (scale == 0) {
                return;
            }
            float matrix[] = new float[9];
            getImageMatrix().getValues(matrix);
            cardiacLAAORatioView.onDraw(canvas, matrix, scale);
        }
    }

    /**
     * Only hides the tool; the view stays until the next start replaces it.
     */
    public void stopCardiacLAAORatio() {
        cardiacLAAORatioOn = false;
        invalidate();
    }

    //Global stop M-mode Measure
    public void stopMMeasure(boolean isKeepDistance) {
        // Clears only the plain PW flag, keeping its stored data, and optionally keeps the
        // distance lines. The ventricle and LA/AO tools are always hidden.
        pwMeasureOn = false;
        if (!isKeepDistance)
            stopMDistance();
        stopMVentricleMeasure();
        stopCardiacLAAORatio();
    }

    @Override
    public void clickLVOTEdit() {
        // Reached when the PW measure reports an LVOT edit request; nothing happens without a
        // CommonCallback.
        if (commonCallback != null)
            commonCallback.displayLVOTEditDialog();
    }

    @Override
    public void MVentricleChange(MVentricleMeasure.Entity entity) {
        // Ventricle results are forwarded only while the probe is in M mode.
        if (commonCallback != null)
            if (Probe.getMode() == Probe.EnumMode.MODE_M)
                commonCallback.MVentricleValue(entity);
    }
    @Override
    public void MVentricleMessage(String message) {
        // As with the values, ventricle messages are dropped outside M mode.
        if (commonCallback != null)
            if (Probe.getMode() == Probe.EnumMode.MODE_M)
                commonCallback.MVentricleToast(message);
    }

    public void setPWMeasureLVOTDiam(double diam) {
        // Accepted only while the VTI tool is on.
        if(!pwMeasureVTIOn) return;
        pwMeasureView.setLVOTDiam(diam);
        invalidate();
    }

    //region pw auto measure
    private PwMeasureStatistics pwMeasureData;

    /**
     * The volume flag adds a fourth column of readouts but draws nothing unless the auto-measure
     * flag is also on.
     */
    private boolean pwAutoMeasureOn = false;
    private boolean pwAutoMeasureVolumeOn = false;

    /**
     * 80 lifts every auto-measure row by 80 px; 0 leaves the rows at their default height.
     */
    private int marginBottom = 0;

    /**
     * A second start is ignored, so the margin chosen at the first start stays until
     * setPWAutoMeasureMarginBottom changes it.
     */
    public void startPWAutoMeasure(boolean hasMargin) {
        if (pwAutoMeasureOn) {
            return;
        }

        pwAutoMeasureOn = true;
        marginBottom = hasMargin ? 80 : 0;
        invalidate();
    }

    public void startPWAutoMeasureVolume() {
        if (pwAutoMeasureVolumeOn) {
            return;
        }

        pwAutoMeasureVolumeOn = true;
        invalidate();
    }

    /**
     * Also clears the volume flag, so a later start shows only the basic columns.
     */
    public void stopPWAutoMeasure() {
        pwAutoMeasureOn = false;
        pwAutoMeasureVolumeOn = false;
        invalidate();
    }

    public void stopPWAutoMeasureVolume() {
        pwAutoMeasureVolumeOn = false;
        invalidate();
    }

    /**
     * A null value makes the readout draw nothing.
     */
    public void setPWAutoMeasureData(PwMeasureStatistics data) {
        pwMeasureData = data;
        invalidate();
    }

    public void setPWAutoMeasureMarginBottom(boolean hasMargin) {
        marginBottom = hasMargin ? 80 : 0;
        invalidate();
    }

    private void drawPWAutoMeasure(Canvas canvas) {
        if (!pwAutoMeasureOn) return;

        if (pwMeasureData == null) return;

        // The columns start at x=20, 30 plus 25% of the width, and 30 plus 50% of the width. Rows
        // sit 80, 60, 40 and 20 px above the bottom, plus the margin. With height 600 and margin
        // 80, HR is drawn at y=440.
        drawStrokeText(canvas, "HR: " + String.format(Locale.ENGLISH, "%d bpm", pwMeasureData.getHR())
                , 20, getHeight() - 80 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "VTI: " + String.format(Locale.ENGLISH, "%.2f cm", pwMeasureData.getVTI())
                , 20, getHeight() - 60 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "TAV Max: " + String.format(Locale.ENGLISH, "%.2f cm/s", pwMeasureData.getTAVMax())
                , 20, getHeight() - 40 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));


        drawStrokeText(canvas, "PSV: " + String.format(Locale.ENGLISH, "%.2f cm/s", pwMeasureData.getPSV())
                , 30 + getWidth() * .25f, getHeight() - 80 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "EDV: " + String.format(Locale.ENGLISH, "%.2f cm/s", pwMeasureData.getEDV())
                , 30 + getWidth() * .25f, getHeight() - 60 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "ACCL: " + String.format(Locale.ENGLISH, "%d cm/s" + (char) (178), pwMeasureData.getACCL())
                , 30 + getWidth() * .25f, getHeight() - 40 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "ACCT: " + String.format(Locale.ENGLISH, "%.2f s", pwMeasureData.getACCT())
                , 30 + getWidth() * .25f, getHeight() - 20 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "PI: " + String.format(Locale.ENGLISH, "%.2f", pwMeasureData.getPI())
                , 30 + getWidth() * .5f, getHeight() - 80 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "RI: " + String.format(Locale.ENGLISH, "%.2f", pwMeasureData.getRI())
                , 30 + getWidth() * .5f, getHeight() - 60 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "SD: " + String.format(Locale.ENGLISH, "%.2f", pwMeasureData.getSD())
                , 30 + getWidth() * .5f, getHeight() - 40 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        drawStrokeText(canvas, "S/B: " + String.format(Locale.ENGLISH, "%.2f", pwMeasureData.getSB())
                , 30 + getWidth() * .5f, getHeight() - 20 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

        // The volume column starts 50 px left of three quarters of the width and is drawn only
        // while volume is on.
        if (pwAutoMeasureVolumeOn) {
            drawStrokeText(canvas, "VFM: " + String.format(Locale.ENGLISH, "%.2f ml/min", pwMeasureData.getF_VFM())
                    , -50 + getWidth() * .75f, getHeight() - 80 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

            drawStrokeText(canvas, "VFM Max: " + String.format(Locale.ENGLISH, "%.2f ml/min", pwMeasureData.getF_VFCMax())
                    , -50 + getWidth() * .75f, getHeight() - 60 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));

            drawStrokeText(canvas, "Diam: " + String.format(Locale.ENGLISH, "%.2f mm", pwMeasureData.getF_VFD())
                    , -50 + getWidth() * .75f, getHeight() - 40 - marginBottom, pwPaint, Color.parseColor(colorMaps[0]));
        }

        invalidate();
    }
    //endregion

    public void setParams(float x, float y, float r) {
        // Only the third argument is stored; x and y are ignored.
        this.r = r;
    }

    private double getPxPerCm(Canvas canvas) {
        float matrix[] = new float[9];
        getImageMatrix().getValues(matrix);
        float scaleY = (float) matrix[4];
        // Pixels per cm is the image height in pixels times the matrix y scale, divided by the
        // depth. With 500 px, scale 1.2 and depth 15 this is 40, so getCmPerPx gives 0.025.
        double value = ((float) Probe.getImageHeightPx() * scaleY) / Probe.getDepth();
        return value;
    }

    private double getCmPerPx(Canvas canvas) {
        return 1 / getPxPerCm(canvas);
    }

    public String getReportMVerticalMeasure(){
        // Reports vertical M lengths only while the PW measure is on. Two lengths are joined with
        // "_", and one length gives a single entry. "N" is returned when the tool is off or
        // neither vertical line exists.
        if (pwMeasureOn) {
            if (pwMeasureView.GetFirstVerticalMmode() && pwMeasureView.GetSecondVerticalMmode()) {
                return "M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance() +"cm"+
                        "_M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance2()+"cm";
            }
            else if (pwMeasureView.GetFirstVerticalMmode() && !pwMeasureView.GetSecondVerticalMmode()){
                return "M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance()+"cm";
            }
            else if (!pwMeasureView.GetFirstVerticalMmode() && pwMeasureView.GetSecondVerticalMmode()){
                return "M Measure Length " + pwMeasureView.getReportMVerticalMeasureDistance2()+"cm";
            }
        }
        //預留B-mode
        return "N";
    }

    private void drawStrokeText(Canvas canvas, String text
            , float x, float y, Paint paint, int lineColor) {
        // Draws a 3.5 px black outline and then the colored fill at the same spot so the text
        // stays readable on any image. The paint is left in FILL style with lineColor.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3.0f);
        paint.setColor(lineColor);
        canvas.drawText(text, x, y, paint);
    }

    //All Tools layers connection = setXXXCanvasWandHForSizeChange
    public void setPWCanvasWandHForSizeChange(boolean IsFullScreen){
        // For PW layouts, the annotations and every scale marker always get the new size. VMax is
        // resized only while on, and the shared PW measure whenever any PW sub-tool is on.
        annotateView.setCanvasWandH(getWidth(), getHeight());
        for (int idx=0;idx<pwScaleValueViewArrayList.size();idx++) {
            pwScaleValueViewArrayList.get(idx).setCanvasWandH(getWidth(), getHeight());
        }
        if (pwVMaxOn) {
            pwVMaxView.setCanvasWandH(getWidth(), getHeight(), IsFullScreen);
        }
        if (pwMeasureOn || pwMeasureRPEOn || pwMeasurePIOn || pwMeasureVTIOn || pwMeasureEARatioOn) {
            pwMeasureView.setCanvasWandH(getWidth(),getHeight(), IsFullScreen);
        }
        invalidate();
    }

    public void setMCanvasWandHForSizeChange(boolean IsFullScreen){
        // For M layouts, the annotations and every distance line always get the new size. The
        // ventricle tool, the PW measure and LA/AO are resized only while their flag is on.
        annotateView.setCanvasWandH(getWidth(), getHeight());
        if (mVentricleMeasureOn)
            mVentricleMeasureView.setCanvasWandH(getWidth(),getHeight());
        if (pwMeasureOn)
            pwMeasureView.setCanvasWandH(getWidth(),getHeight(),IsFullScreen);
        for (int idx=0;idx<mDistanceViewArrayList.size();idx++) {
            mDistanceViewArrayList.get(idx).setCanvasWandH(getWidth(), getHeight(), IsFullScreen);
        }
        if (cardiacLAAORatioOn) {
            cardiacLAAORatioView.setCanvasWandH(getWidth(),getHeight(), IsFullScreen);
        }
        invalidate();
    }

    /**
     * Stored by initCallback.
     */
    public interface IPeakCallback {
        void onIPeakLineYChanged(int y);
    }

    public interface CommonCallback {
        /**
         * The buffer-scroll path passes a Probe.UIStatusCallBack id and a one-element array
         * holding the index shift in bitmap pixels.
         */
        void UIStatusChanged(int caseName, float para[]);

        void MVentricleValue(MVentricleMeasure.Entity input);
        void MVentricleToast(String toast);
        void closeMVentricleDialog();
        void displayLVOTEditDialog();

    }
}
