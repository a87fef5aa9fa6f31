/*
 * Owners place the caliper with startMeasure or startImportMeasure, then pass the same matrix
 * values array to onDraw, onTouchEvent and onLongPress, so all three see the ends in the same
 * screen positions. The length is recomputed only inside onDraw, so getDistance lags until the
 * next draw after a move. The end points handed out by the getters are the live objects, so
 * changing them moves the caliper. A deletion is signalled through the doDelete flag, which the
 * owner reads with getDoDelet after a touch.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.constants.AppConstant;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;

import java.util.Locale;

/**
 * Two-point distance caliper. The end points are kept in image coordinates and mapped to the
 * screen as image * scale + translate, with the matrix values in Matrix.getValues() order. The
 * length is taken between the mapped points and multiplied by the cm-per-screen-pixel factor the
 * owner passes to onDraw. The ends are drawn as crosses, so the view also works without init.
 */
public class MeasureView {
    /**
     * Screen-pixel radius within which a touch grabs an end, the middle or the delete mark; twice
     * it (80 px) is also how far the delete mark sits above the first end.
     */
    private static final float HIT_RADIUS = 40;
    /**
     * Half the arm length of each end cross; it also sets the label offset and the size of the
     * delete mark.
     */
    private static final float CROSS_HALF = 14;

    /**
     * NONE means no gesture is held, DRAG moves the single end chosen by dragEnd, and MOVE shifts
     * both ends together.
     */
    enum TouchMode {NONE, DRAG, MOVE}

    private Context mContext;
    private final Point point1 = new Point();
    private final Point point2 = new Point();
    /**
     * Bounds for finger positions in ACTION_MOVE; they stay 0 until a start method or
     * setCanvasWandH runs, and until then every move clamps to screen point (0,0).
     */
    private int canvasWidth, canvasHeight;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.GREEN;
    private int lineStyle = AppConstant.SysDistanceLine.Dotted_Line.getValue();
    private boolean unitMM = false;
    /**
     * Prefix drawn beside the first cross and glued to the front of the caption without a space.
     */
    private String distanceTextNum = "";
    private String measureName = null;
    /**
     * Screen-pixel baseline of the caption line.
     */
    private float textDistanceY = 50;
    /**
     * Length in cm, overwritten on every onDraw.
     */
    private double distance = 0;

    private TouchMode touchMode = TouchMode.NONE;
    /**
     * 1 or 2, naming which end a DRAG moves; it is ignored in other modes.
     */
    private int dragEnd = 0;
    /**
     * Finger and end positions captured at ACTION_DOWN; each move is applied from these, so int
     * truncation is not compounded over many move events.
     */
    private float mMotionDownX, mMotionDownY;
    private final Point downPoint1 = new Point();
    private final Point downPoint2 = new Point();

    /**
     * canDelete shows the delete mark and is cleared by the next DOWN; doDelete is set when that
     * DOWN lands on the mark and is reset only by the start methods.
     */
    private boolean canDelete = false;
    private boolean doDelete = false;

    public MeasureView() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        // Dashes of 10 px drawn with 20 px gaps.
        linePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(3);
        textPaint.setTextSize(40);
        setMeasureColor(color);
    }

    public void init(Context context) {
        // Used only for the localised caption; without it the caption falls back to "Distance".
        mContext = context;
    }

    public void setMeasureColor(int color) {
        this.color = color;
        linePaint.setColor(color);
        crossPaint.setColor(color);
        textPaint.setColor(color);
    }

    public int getMeasureColor() {
        return color;
    }

    public void setDistanceTextNum(String num) {
        distanceTextNum = num;
    }

    /**
     * Label shown before the value; the distance caption when none is set.
     */
    public void setMeasureName(String name) {
        measureName = name;
    }

    public void setTextDistanceY(float y) {
        textDistanceY = y;
    }

    /**
     * AppConstant.SysDistanceLine value: a dotted line joins the ends, or only the ends show.
     */
    public void setLineStyle(int style) {
        lineStyle = style;
    }

    public void setUnitMM(boolean unitMM) {
        this.unitMM = unitMM;
    }

    /**
     * The new caliper is 200 screen pixels tall, centred on UsImageView.getInitialCenter or on the
     * middle of the canvas.
     */
    public void startMeasure(int width, int height, float[] m) {
        canvasWidth = width;
        canvasHeight = height;
        // The canvas middle is used when getInitialCenter returns null.
        int cx = width / 2, cy = height / 2;
        Point center = UsImageView.getInitialCenter(width, height, m);
        if (center != null) {
            cx = center.x;
            cy = center.y;
        }
        // Inverts the screen mapping and truncates to int. With scale 2, translate 100 and cy 500,
        // point1.y = (400 - 100) / 2 = 150 and point2.y = (600 - 100) / 2 = 250, which map back to
        // 400 and 600 on screen, 200 px apart.
        point1.set((int) ((cx - m[Matrix.MTRANS_X]) / m[Matrix.MSCALE_X]), (int) ((cy - 100 - m[Matrix.MTRANS_Y]) / m[Matrix.MSCALE_Y]));
        point2.set((int) ((cx - m[Matrix.MTRANS_X]) / m[Matrix.MSCALE_X]), (int) ((cy + 100 - m[Matrix.MTRANS_Y]) / m[Matrix.MSCALE_Y]));
        // A reused caliper starts without a pending delete.
        doDelete = false;
        canDelete = false;
    }

    /**
     * Imported points are image coordinates and are stored as given.
     */
    public void startImportMeasure(int width, int height, int x1, int y1, int x2, int y2) {
        canvasWidth = width;
        canvasHeight = height;
        point1.set(x1, y1);
        point2.set(x2, y2);
        doDelete = false;
        canDelete = false;
    }

    public void setCanvasWandH(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    public void onDraw(Canvas canvas, float[] m, double cmPerPixel) {
        float x1 = point1.x * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        float y1 = point1.y * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        float x2 = point2.x * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        float y2 = point2.y * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];

        // Any other style value draws only the two crosses.
        if (lineStyle == AppConstant.SysDistanceLine.Dotted_Line.getValue()) {
            canvas.drawLine(x1, y1, x2, y2, linePaint);
        }
        drawCross(canvas, x1, y1);
        drawCross(canvas, x2, y2);
        canvas.drawText(distanceTextNum, x1 + CROSS_HALF, y1 - CROSS_HALF, textPaint);

        // The length is taken in screen pixels, so cmPerPixel must belong to the same matrix m.
        // Ends 300 px apart at 0.01 cm per pixel give 3.00 cm, shown as 30.0 mm in mm mode.
        distance = Math.hypot(x2 - x1, y2 - y1) * cmPerPixel;
        // With prefix "1" the caption reads "1Distance 3.00cm", drawn at a fixed screen position
        // rather than next to the line.
        canvas.drawText(distanceTextNum + getName() + " " + getDistanceText(), UiHelper.getMeasureXOffset(), textDistanceY, textPaint);

        if (canDelete) {
            // The delete mark sits above the first end.
            float dx = x1, dy = y1 - 2 * HIT_RADIUS;
            // The shared cross paint is switched to a red fill, then to a white stroke, and its
            // colour is restored afterwards, so later crosses keep the measure colour and stroke
            // style.
            crossPaint.setStyle(Paint.Style.FILL);
            crossPaint.setColor(Color.RED);
            canvas.drawCircle(dx, dy, CROSS_HALF + 4, crossPaint);
            crossPaint.setStyle(Paint.Style.STROKE);
            crossPaint.setColor(Color.WHITE);
            canvas.drawLine(dx - CROSS_HALF / 2, dy - CROSS_HALF / 2, dx + CROSS_HALF / 2, dy + CROSS_HALF / 2, crossPaint);
            canvas.drawLine(dx - CROSS_HALF / 2, dy + CROSS_HALF / 2, dx + CROSS_HALF / 2, dy - CROSS_HALF / 2, crossPaint);
            crossPaint.setColor(color);
        }
    }

    private void drawCross(Canvas canvas, float x, float y) {
        canvas.drawLine(x - CROSS_HALF, y, x + CROSS_HALF, y, crossPaint);
        canvas.drawLine(x, y - CROSS_HALF, x, y + CROSS_HALF, crossPaint);
    }

    private String getName() {
        if (measureName != null) return measureName;
        return mContext != null ? mContext.getString(R.string.distance) : "Distance";
    }

    private String getDistanceText() {
        // One cm is 10 mm, and Locale.ENGLISH keeps a dot as the decimal mark. So 3.456 cm shows
        // as "34.6mm", or "3.46cm" in cm mode.
        if (unitMM) {
            return String.format(Locale.ENGLISH, "%.1f", distance * 10) + "mm";
        }
        return String.format(Locale.ENGLISH, "%.2f", distance) + "cm";
    }

    /**
     * DOWN on an end drags that end, DOWN near the middle of the line moves both. Returns true
     * while the caliper holds the gesture, or when the delete mark was hit.
     */
    public boolean onTouchEvent(MotionEvent event, float[] m) {
        // The ends are mapped to the screen exactly as onDraw does, so the hit tests match what is
        // drawn.
        float x = event.getX(), y = event.getY();
        float sx = m[Matrix.MSCALE_X], sy = m[Matrix.MSCALE_Y], tx = m[Matrix.MTRANS_X], ty = m[Matrix.MTRANS_Y];
        float x1 = point1.x * sx + tx, y1 = point1.y * sy + ty;
        float x2 = point2.x * sx + tx, y2 = point2.y * sy + ty;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                // Any DOWN hides the mark; only one within HIT_RADIUS of the mark's centre
                // deletes, and that DOWN is consumed without starting a drag.
                if (canDelete) {
                    canDelete = false;
                    if (Math.hypot(x - x1, y - (y1 - 2 * HIT_RADIUS)) < HIT_RADIUS) {
                        doDelete = true;
                        return true;
                    }
                }
                mMotionDownX = x;
                mMotionDownY = y;
                downPoint1.set(point1.x, point1.y);
                downPoint2.set(point2.x, point2.y);
                // The first end is tested first, so it wins when the ends overlap. The middle
                // counts only when neither end is hit.
                if (Math.hypot(x - x1, y - y1) < HIT_RADIUS) {
                    touchMode = TouchMode.DRAG;
                    dragEnd = 1;
                } else if (Math.hypot(x - x2, y - y2) < HIT_RADIUS) {
                    touchMode = TouchMode.DRAG;
                    dragEnd = 2;
                } else if (Math.hypot(x - (x1 + x2) / 2, y - (y1 + y2) / 2) < HIT_RADIUS) {
                    touchMode = TouchMode.MOVE;
                }
                return touchMode != TouchMode.NONE;
            case MotionEvent.ACTION_MOVE:
                // A gesture that began off the caliper is left to the caller.
                if (touchMode == TouchMode.NONE) return false;
                // Positions are kept inside the visible canvas.
                float cx = Math.max(0, Math.min(canvasWidth, x));
                float cy = Math.max(0, Math.min(canvasHeight, y));
                // The screen delta is divided by the scale to give an image delta, truncated
                // toward zero: a 51 px move at scale 2 gives 25.
                int dx = (int) ((cx - mMotionDownX) / sx);
                int dy = (int) ((cy - mMotionDownY) / sy);
                if (touchMode == TouchMode.DRAG) {
                    Point p = dragEnd == 1 ? point1 : point2;
                    Point start = dragEnd == 1 ? downPoint1 : downPoint2;
                    p.set(start.x + dx, start.y + dy);
                } else {
                    point1.set(downPoint1.x + dx, downPoint1.y + dy);
                    point2.set(downPoint2.x + dx, downPoint2.y + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Returns true if the gesture was held, so the owner also consumes its end.
                boolean held = touchMode != TouchMode.NONE;
                touchMode = TouchMode.NONE;
                return held;
        }
        // Other actions, such as extra pointers, are not consumed.
        return false;
    }

    /**
     * A long press on either end shows the delete mark; the next touch on it deletes.
     */
    public boolean onLongPress(MotionEvent event, float[] m) {
        float x = event.getX(), y = event.getY();
        float x1 = point1.x * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X], y1 = point1.y * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        float x2 = point2.x * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X], y2 = point2.y * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        // Only the ends arm deletion; the middle of the line does not.
        if (Math.hypot(x - x1, y - y1) < HIT_RADIUS || Math.hypot(x - x2, y - y2) < HIT_RADIUS) {
            canDelete = true;
            // Drops any drag in progress, so moves are ignored until the next DOWN.
            touchMode = TouchMode.NONE;
            return true;
        }
        return false;
    }

    /**
     * Stays true after a deletion until a start method resets it.
     */
    public boolean getDoDelet() {
        return doDelete;
    }

    /**
     * Length in cm from the last draw, or the value given to setDistance before the first draw.
     */
    public float getDistance() {
        return (float) distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Returns the live point, so edits by the caller move the caliper and change the next drawn
     * length.
     */
    public Point getMeasurePoint1() {
        return point1;
    }

    public Point getMeasurePoint2() {
        return point2;
    }
}
