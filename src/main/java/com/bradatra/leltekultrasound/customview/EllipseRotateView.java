/*
 * Draws and edits an ellipse measurement over a zoomable image. It keeps four handle points on two
 * perpendicular axes, plus a centre, in image coordinates, and maps them to the screen on each
 * call using the translate and scale entries of the passed matrix array. init must run first;
 * startEllipse or startImportEllipse then places the points. onDraw traces the outline, computes
 * area and perimeter from the two half-axes, and paints the text and handle icons. onTouchEvent
 * either drags one handle, which turns and resizes the shape around the opposite handle, or moves
 * the whole shape when the touch starts inside it. onLongPress marks the topmost handle for
 * deletion, and the next touch confirms that through getDoDelet.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.viewer.model.Probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class EllipseRotateView {
    /**
     * Context kept from init for looking up the area and perimeter labels in onDraw.
     */
    private Context _context;
    /**
     * Passed only to drawBitmap for the handle icons; it is never configured.
     */
    Paint drawText;
    /**
     * paint strokes the dashed outline and areaText draws the two measurement lines; both take the
     * colour from setEllipseColor.
     */
    Paint paint, areaText;
    Path path1;
    Path path2;
    Path path3;
    Path path4;

    private float ovalLeft, ovalTop, ovalRight, ovalBottom;
    /**
     * Screen size in pixels; MOVE and DRAG clamp handle positions to 0..width and 0..height on
     * screen.
     */
    private int canvasWidth, canvasHeight;
    private float textAreaY;
    private float perimeterY = 0;
    /**
     * Handle positions and centre in image coordinates, so they stay on the same part of the image
     * when the view pans or zooms; point1 and point3 end one axis, point2 and point4 the other.
     */
    Point point1, point2, point3, point4, pointMid;
    int groupId = 2;
    /**
     * Index of the handle being dragged, or -1 when the current touch did not start on one.
     */
    private int balID = 0;
    private int color;

    private String areaTextNum;

    /**
     * Last values computed by onDraw, in the units given by its conversion ratio; both are zero
     * until the first draw.
     */
    private double area;
    private double perimeter;

    /**
     * Handles whose IDs 0 to 3 equal their list positions; onTouchEvent and onLongPress use an ID
     * directly as a list index.
     */
    private ArrayList<AddIconOnEnd> addIconOnEnds;

    /**
     * Position of the grabbed handle, or of point1 for a whole-shape move, in image coordinates at
     * ACTION_DOWN.
     */
    private float mScrollX, mScrollY;
    /**
     * Finger position on screen at ACTION_DOWN; each ACTION_MOVE measures its offset from here,
     * not from the previous event.
     */
    private float mMotionDownX, mMotionDownY;
    Point startMovePoint;
    /**
     * NONE when the touch hit nothing, MOVE to translate the whole shape, DRAG to move one handle.
     */
    private TouchMode touchMode = TouchMode.NONE;

    enum TouchMode {
        NONE, MOVE, DRAG
    }

    /**
     * Armed by a long press on handle deleteBallID; doDelet is then set when the next touch lands
     * on that handle.
     */
    private boolean canDelet = false;
    private int deleteBallID;
    private boolean doDelet = false;
    DisplayMetrics displayMetrics;

    /**
     * Half-lengths in image units of the axis through handles 0 and 2 and of the axis through
     * handles 1 and 3; dragging one axis keeps the other's half-length.
     */
    private double emajor;
    private double eminor;

    /**
     * Must run before any other method, since it builds the paints, the five points and the
     * handles. M mode uses smaller text (30) and a tighter line gap (35) than other modes (40 and
     * 50).
     */
    public void init(Context context, Probe.EnumMode mode) {
        _context = context;
        areaText = new Paint();
        areaText.setColor(Color.WHITE);
        if (mode == Probe.EnumMode.MODE_M){
            areaText.setTextSize(30);
            perimeterY = 35;
        }else {
            areaText.setTextSize(40);
            perimeterY = 50;
        }
        // Dashes 10 px long with 80 px gaps.
        PathEffect effect = new DashPathEffect(new float[]{10f, 80f}, 0);
        displayMetrics = context.getResources().getDisplayMetrics();
        drawText = new Paint();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);
        paint.setPathEffect(effect);
        point1 = new Point();
        point2 = new Point();
        point3 = new Point();
        point4 = new Point();
        pointMid = new Point();
        path1 = new Path();
        path2 = new Path();
        path3 = new Path();
        path4 = new Path();
        addIconOnEnds = new ArrayList<>();
        // Each handle gets one of the points and an ID equal to its index, pairing handle 0 with
        // point1 through handle 3 with point4.
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point1, 0));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point2, 1));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point3, 2));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point4, 3));
    }

    /**
     * Places a default shape in screen pixels: point1 and point3 lie 100 apart vertically, and
     * point2 and point4 lie 100 either side of the middle. Every point is then mapped into image
     * coordinates by undoing the translation and scale.
     */
    public void startEllipse(int screenWidth, int screenHeight, float[] matrixValue) {
        final float mTransX = matrixValue[Matrix.MTRANS_X];
        final float mScaleX = matrixValue[Matrix.MSCALE_X];
        final float mTransY = matrixValue[Matrix.MTRANS_Y];
        final float mScaleY = matrixValue[Matrix.MSCALE_Y];
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        // Integer division happens before widening, so a 1000 px wide screen gives 333, not
        // 333.33; this anchor is used only when getInitialCenter returns null.
        float x = screenWidth/3;
        float y = screenHeight/3;

        Point center = UsImageView.getInitialCenter(screenWidth, screenHeight, matrixValue);
        if(center!=null){
            x = center.x;
            // The top handle goes 50 px above the returned centre, so the shape's own middle lands
            // on that centre.
            y = center.y-50;
        }

        // Example with scale 2, no translation, x 300 and y 200: point1 (150,100), point3
        // (150,150), pointMid (150,125), point2 (200,125), point4 (100,125); emajor becomes 25 and
        // eminor 50.
        point1.x = (int) ((x - mTransX) / mScaleX);
        point1.y = (int) ((y - mTransY) / mScaleY);
        point3.x = (int) ((x - mTransX) / mScaleX);
        point3.y = (int) ((y + 100 - mTransY) / mScaleY);
        pointMid.x = (int) ((x - mTransX) / mScaleX);
        pointMid.y = (int) ((y + 50 - mTransY) / mScaleY);
        point2.x = (int) ((x + 100 - mTransX) / mScaleX);
        point2.y = (int) ((y + 50 - mTransY) / mScaleY);
        point4.x = (int) ((x - 100 - mTransX) / mScaleX);
        point4.y = (int) ((y + 50 - mTransY) / mScaleY);

        emajor = calDist(point1.x, point1.y, point3.x, point3.y) * 0.5;
        eminor = calDist(point2.x, point2.y, point4.x, point4.y) * 0.5;
    }

    /**
     * Restores a shape from points already in image coordinates, taken as given. Only the two
     * half-lengths are derived, as half the 1–3 and 2–4 distances; the centre is stored as passed,
     * not recomputed.
     */
    public void startImportEllipse(int screenWidth, int screenHeight, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int xmid, int ymid) {
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        point1.x = x1;
        point1.y = y1;
        point2.x = x2;
        point2.y = y2;
        point3.x = x3;
        point3.y = y3;
        point4.x = x4;
        point4.y = y4;
        pointMid.x = xmid;
        pointMid.y = ymid;

        emajor = calDist(point1.x, point1.y, point3.x, point3.y) * 0.5;
        eminor = calDist(point2.x, point2.y, point4.x, point4.y) * 0.5;
    }

    void drawOval(Canvas canvas, float x1, float y1, float x2, float y2,Paint paint) {
        ovalLeft = Math.min(x1, x2);
        ovalTop = Math.min(y1, y2);
        ovalRight = Math.max(x1, x2);
        ovalBottom = Math.max(y1, y2);
    }

    /**
     * Strokes the outline through the four handles in order 1, 2, 3, 4 and back to 1. Each quarter
     * is a quadratic curve whose control point is start + end − centre, the far corner of the
     * parallelogram spanned by the two half-axes. Example: centre (0,0), start (0,−50) and end
     * (100,0) give control point (100,−50), the bounding-box corner of that quarter.
     */
    void drawPath(Canvas canvas, float sx, float sy, float ex, float ey,
                  float sx1, float sy1, float ex1, float ey1,
                  float cx, float cy, Paint paint) {
        path1.reset();
        path1.moveTo(sx, sy);
        path1.quadTo(sx + ex - cx, sy + ey - cy, ex, ey);
        canvas.drawPath(path1, paint);
        path1.moveTo(ex, ey);
        path1.quadTo(ex + sx1 - cx, ey + sy1 - cy, sx1, sy1);
        canvas.drawPath(path1, paint);
        path1.moveTo(sx1, sy1);
        path1.quadTo(sx1 + ex1 - cx, sy1 + ey1 - cy, ex1, ey1);
        canvas.drawPath(path1, paint);
        path1.moveTo(ex1, ey1);
        path1.quadTo(ex1 + sx - cx, ey1 + sy - cy, sx, sy);
        canvas.drawPath(path1, paint);
    }


    /**
     * Maps each point to the screen with value × scale + translation and draws the outline. It
     * then recomputes area and perimeter. Because the half-axes are measured in screen pixels
     * after zoom, conversionRatio must turn a screen pixel into centimetres, the unit the labels
     * print.
     */
    public void onDraw(Canvas canvas, float[] matrixValue, double conversionRatio) {
        final float mTransX = matrixValue[Matrix.MTRANS_X];
        final float mScaleX = matrixValue[Matrix.MSCALE_X];
        final float mTransY = matrixValue[Matrix.MTRANS_Y];
        final float mScaleY = matrixValue[Matrix.MSCALE_Y];

        // 螢幕上的控制點座標
        float screencx1 = (point1.x * mScaleX + mTransX);
        float screency1 = (point1.y * mScaleY + mTransY);
        float screencx2 = (point2.x * mScaleX + mTransX);
        float screency2 = (point2.y * mScaleY + mTransY);
        float screencx3 = (point3.x * mScaleX + mTransX);
        float screency3 = (point3.y * mScaleY + mTransY);
        float screencx4 = (point4.x * mScaleX + mTransX);
        float screency4 = (point4.y * mScaleY + mTransY);
        float screenCenterX = (pointMid.x * mScaleX + mTransX);
        float screenCenterY = (pointMid.y * mScaleY + mTransY);
        drawPath(canvas, screencx1, screency1, screencx2, screency2, screencx3,
                screency3, screencx4, screency4, screenCenterX, screenCenterY, paint);


        // axisa runs from the centre to point1 and axisb from the centre to point2, one half of
        // each axis.
        double axisa = Math.sqrt(Math.pow(screenCenterX - screencx1, 2) + Math.pow(screenCenterY - screency1, 2)) * conversionRatio;
        double axisb = Math.sqrt(Math.pow(screenCenterX - screencx2, 2) + Math.pow(screenCenterY - screency2, 2)) * conversionRatio;
        // Example: half-axes 3 and 2 give π·3·2 ≈ 18.85.
        area = Math.abs(Math.PI * axisa * axisb);
        canvas.drawText(_context.getString(R.string.area)+" " + String.format(Locale.ENGLISH, "%.2f", area) + "cm\u00B2", UiHelper.getMeasureXOffset(), textAreaY, areaText);
        double min = Math.min(axisa, axisb);
        double max = Math.max(axisa, axisb);
        // Estimate 2π·min + 4·(max − min). It is exact for a circle, where min = max gives 2πr,
        // and for a flat line, where min 0 gives 4·max. For half-axes 3 and 2 it gives 4π + 4 ≈
        // 16.57.
        perimeter = Math.abs(2 * Math.PI * min + 4 * (max - min));
        canvas.drawText(_context.getString(R.string.perimeter)+" " + String.format(Locale.ENGLISH, "%.2f", perimeter) + "cm", UiHelper.getMeasureXOffset(), textAreaY + perimeterY, areaText);

        // ellipse controle point image
        for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
            float x = addIconOnEnd.getX() * mScaleX + mTransX;
            float y = addIconOnEnd.getY() * mScaleY + mTransY;
            // Shifts the bitmap up and left by half the ball width so the icon's centre sits on
            // the handle.
            x = x - (addIconOnEnd.getWidthOfBall() / 2);
            y = y - (addIconOnEnd.getWidthOfBall() / 2);
            canvas.drawBitmap(addIconOnEnd.getBitmap(), x, y, drawText);
        }
    }

    /**
     * Acts only on ACTION_DOWN and ACTION_MOVE; other actions leave the mode set by the last down.
     * Returns true while a MOVE or DRAG is active, so the caller can tell that the ellipse took
     * the gesture.
     */
    public boolean onTouchEvent(MotionEvent me, float[] matrixValue) {
        int action = me.getAction();
        int x = (int) me.getX();
        int y = (int) me.getY();
        final float mTransX = matrixValue[Matrix.MTRANS_X];
        final float mScaleX = matrixValue[Matrix.MSCALE_X];
        final float mTransY = matrixValue[Matrix.MTRANS_Y];
        final float mScaleY = matrixValue[Matrix.MSCALE_Y];
        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no mode and no handle, so a touch that hits nothing returns
            // false.
            touchMode = TouchMode.NONE;
            balID = -1;
            startMovePoint = new Point(x, y);
            for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
                // The hit test runs in screen pixels, so the grab radius does not change with
                // zoom.
                float controlPointX = (float) ((addIconOnEnd.getX()) * mScaleX + mTransX);
                float controlPointY = (float) ((addIconOnEnd.getY()) * mScaleY + mTransY);
                // get distance between touch point and axe point
                double distPointBetWeenTouch = Math.sqrt((controlPointX - x) * (controlPointX - x) + (controlPointY - y) * (controlPointY - y));
                // delete circle Icon check
                if (canDelet && addIconOnEnd.getID() == deleteBallID) {
                    // After a long press, a touch on the marked handle sets doDelet, which the
                    // owner reads through getDoDelet. A touch anywhere else restores the normal
                    // icon. Either way the mark is disarmed, also when an earlier handle is hit
                    // first and the loop breaks before this check runs.
                    if (distPointBetWeenTouch < addIconOnEnd.getWidthOfBall() * 2) {
                        addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.delete_icon_2);
                        doDelet = true;
                        canDelet = false;
                    }
                    else {
                        addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                        canDelet = false;
                    }
                }
                // A handle counts as hit within twice the ball width; handles are tested in order
                // 0 to 3 and the first hit wins.
                if (distPointBetWeenTouch < addIconOnEnd.getWidthOfBall() * 2) {
                    touchMode = TouchMode.DRAG;
                    balID = addIconOnEnd.getID();
                    // 2 for handles on the 1–3 axis, 1 for handles on the 0–2 axis.
                    groupId = balID == 1 || balID == 3 ? 2 : 1;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = addIconOnEnd.getX();
                    mScrollY = addIconOnEnd.getY();
                    if (canDelet) {
                        addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                        canDelet = false;
                    }
                    // Without this break, a later pass through the inside test could switch the
                    // mode from DRAG to MOVE.
                    break;
                }
                // A touch inside the ellipse with no handle hit so far moves the whole shape,
                // anchored on point1; a later handle in the loop can still turn this into a DRAG.
                if (isInside(x, y, matrixValue)) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = (float) (point1.x);
                    mScrollY = (float) (point1.y);
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (touchMode == TouchMode.MOVE) {
                // Target for point1: the finger offset since ACTION_DOWN, converted to image units
                // and added to point1's position at that time.
                float moveX = (float) ((float) (x - mMotionDownX) / mScaleX + mScrollX);
                float moveY = (float) ((float) (y - mMotionDownY) / mScaleY + mScrollY);
                // The step is measured from point1's current position, so it is the distance left
                // to the target, not the finger's movement since the last event.
                float xMoveAmount = moveX - point1.x;
                float yMoveAmount = moveY - point1.y;
                for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
                    // The step is narrowed for each handle in turn. Example: scale 2 and
                    // translation 100 give a left edge of −50 in image units; a handle at −40 with
                    // a step of −20 would reach −60, so the step shrinks to −10.
                    if (addIconOnEnd.getX() + xMoveAmount < (-mTransX) / mScaleX) { // out of charArea on left
                        xMoveAmount = (-mTransX) / mScaleX - addIconOnEnd.getX();
                    } else if (addIconOnEnd.getX() + xMoveAmount > (canvasWidth - mTransX) / mScaleX) { // out of charArea on right
                        xMoveAmount = (canvasWidth - mTransX) / mScaleX - addIconOnEnd.getX();
                    }
                    if (addIconOnEnd.getY() + yMoveAmount < (-mTransY) / mScaleY) { // out of charArea on top
                        yMoveAmount = (-mTransY) / mScaleY - addIconOnEnd.getY();
                    } else if (addIconOnEnd.getY() + yMoveAmount > (canvasHeight - mTransY) / mScaleY) { // out of charArea on bottom
                        yMoveAmount = (canvasHeight - mTransY) / mScaleY - addIconOnEnd.getY();
                    }
                }
                for (AddIconOnEnd addIconOnEnd : addIconOnEnds) {
                    // The step is cast to int here, so a fraction of an image pixel is dropped
                    // toward zero.
                    addIconOnEnd.setX(addIconOnEnd.getX() + (int) xMoveAmount);
                    addIconOnEnd.setY(addIconOnEnd.getY() + (int) yMoveAmount);
                }
                // Keeps the centre at the midpoint of handles 0 and 2 after the move.
                pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));
            } else if (touchMode == TouchMode.DRAG && balID > -1) {
                double OutlierShift;
                double AxisDegree;
                // Uses the same target formula as MOVE, for the grabbed handle, then clamps it so
                // its screen position stays within the canvas bounds.
                float moveX = (float) ((float) (x - mMotionDownX) / mScaleX + mScrollX);
                float moveY = (float) ((float) (y - mMotionDownY) / mScaleY + mScrollY);
                if (moveX * mScaleX + mTransX < 0)
                    moveX = (-mTransX) / mScaleX;
                else if (moveX * mScaleX + mTransX > canvasWidth)
                    moveX = (canvasWidth - mTransX) / mScaleX;
                if (moveY * mScaleY + mTransY < 0)
                    moveY = (-mTransY) / mScaleY;
                else if (moveY * mScaleY + mTransY > canvasHeight)
                    moveY = (canvasHeight - mTransY) / mScaleY;

                addIconOnEnds.get(balID).setX((int) moveX);
                addIconOnEnds.get(balID).setY((int) moveY);
                // Handle 2 is not touched here, so dragging handle 0 stretches and turns the 0–2
                // axis around handle 2.
                if (balID == 0) {
                    // Distance from the centre left by the previous event to the new handle
                    // position.
                    OutlierShift = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(0).getX(), addIconOnEnds.get(0).getY());
                    // Within 15 image units of that centre, the handle is put at the mirror of
                    // handle 2 through the centre instead of being allowed to reach it.
                    if (OutlierShift < 15) {
                        addIconOnEnds.get(balID).setX(2 * pointMid.x - addIconOnEnds.get(2).getX());
                        addIconOnEnds.get(balID).setY(2 * pointMid.y - addIconOnEnds.get(2).getY());
                    }

                    pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                    pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));

                    emajor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(0).getX(), addIconOnEnds.get(0).getY());
                    // Axis angle in radians from handle 0 toward handle 2.
                    AxisDegree = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());

                    // Rebuilds handles 1 and 3 at distance eminor from the new centre, a quarter
                    // turn either side of the axis, so the other half-length is kept. Example:
                    // handles 0 at (100,50) and 2 at (100,150) give centre (100,100), emajor 50
                    // and angle π/2; with eminor 100, handle 1 goes to (0,100) and handle 3 to
                    // (200,100).
                    addIconOnEnds.get(1).setX((int) (eminor * Math.cos(AxisDegree + Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(1).setY((int) (eminor * Math.sin(AxisDegree + Math.PI / 2) + pointMid.y));
                    addIconOnEnds.get(3).setX((int) (eminor * Math.cos(AxisDegree - Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(3).setY((int) (eminor * Math.sin(AxisDegree - Math.PI / 2) + pointMid.y));

                } else if (balID == 1) {
                    // Same as the handle 0 case on the other axis: handle 3 is the fixed end,
                    // eminor is updated, and handles 0 and 2 are placed at distance emajor a
                    // quarter turn either side of the 1–3 direction.
                    OutlierShift = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(1).getX(), addIconOnEnds.get(1).getY());
                    if (OutlierShift < 15) {
                        addIconOnEnds.get(balID).setX(2 * pointMid.x - addIconOnEnds.get(3).getX());
                        addIconOnEnds.get(balID).setY(2 * pointMid.y - addIconOnEnds.get(3).getY());
                    }

                    pointMid.x = (int) (0.5 * (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                    pointMid.y = (int) (0.5 * (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));

                    eminor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(1).getX(), addIconOnEnds.get(1).getY());
                    AxisDegree = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());

                    addIconOnEnds.get(2).setX((int) (emajor * Math.cos(AxisDegree + Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(2).setY((int) (emajor * Math.sin(AxisDegree + Math.PI / 2) + pointMid.y));
                    addIconOnEnds.get(0).setX((int) (emajor * Math.cos(AxisDegree - Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(0).setY((int) (emajor * Math.sin(AxisDegree - Math.PI / 2) + pointMid.y));

                } else if (balID == 2) {
                    // Handle 0 is the fixed end here. The angle is still taken from 0 toward 2, so
                    // handles 1 and 3 stay on the same sides as in the handle 0 case.
                    OutlierShift = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(2).getX(), addIconOnEnds.get(2).getY());
                    if (OutlierShift < 15) {
                        addIconOnEnds.get(balID).setX(2 * pointMid.x - addIconOnEnds.get(0).getX());
                        addIconOnEnds.get(balID).setY(2 * pointMid.y - addIconOnEnds.get(0).getY());
                    }

                    pointMid.x = (int) (0.5 * (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                    pointMid.y = (int) (0.5 * (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));

                    emajor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(2).getX(), addIconOnEnds.get(2).getY());
                    AxisDegree = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());

                    addIconOnEnds.get(1).setX((int) (eminor * Math.cos(AxisDegree + Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(1).setY((int) (eminor * Math.sin(AxisDegree + Math.PI / 2) + pointMid.y));
                    addIconOnEnds.get(3).setX((int) (eminor * Math.cos(AxisDegree - Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(3).setY((int) (eminor * Math.sin(AxisDegree - Math.PI / 2) + pointMid.y));

                } else if (balID == 3) {

                    // Mirrors the handle 1 case with handle 1 as the fixed end; the angle is still
                    // measured from 1 toward 3.
                    OutlierShift = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(3).getX(), addIconOnEnds.get(3).getY());
                    if (OutlierShift < 15) {
                        addIconOnEnds.get(balID).setX(2 * pointMid.x - addIconOnEnds.get(1).getX());
                        addIconOnEnds.get(balID).setY(2 * pointMid.y - addIconOnEnds.get(1).getY());
                    }

                    pointMid.x = (int) (0.5 * (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                    pointMid.y = (int) (0.5 * (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));

                    eminor = calDist(pointMid.x, pointMid.y, addIconOnEnds.get(3).getX(), addIconOnEnds.get(3).getY());
                    AxisDegree = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());

                    addIconOnEnds.get(2).setX((int) (emajor * Math.cos(AxisDegree + Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(2).setY((int) (emajor * Math.sin(AxisDegree + Math.PI / 2) + pointMid.y));
                    addIconOnEnds.get(0).setX((int) (emajor * Math.cos(AxisDegree - Math.PI / 2) + pointMid.x));
                    addIconOnEnds.get(0).setY((int) (emajor * Math.sin(AxisDegree - Math.PI / 2) + pointMid.y));

                }
            }
        }
        return touchMode != TouchMode.NONE;
    }

    /**
     * Straight-line distance between two points, in whatever units they are given.
     */
    private double calDist(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * When the press lands inside the ellipse, marks the handle with the smallest y (topmost on
     * screen when scale is positive), shows the delete icon on it and arms canDelet. On equal y
     * the lowest index wins. Returns whether the press was inside.
     */
    public boolean onLongPress(MotionEvent me, float[] matrixValue) {
        if (isInside(me.getX(), me.getY(), matrixValue)) {
            float[] sortArrayY = new float[]{addIconOnEnds.get(0).getY(), addIconOnEnds.get(1).getY(), addIconOnEnds.get(2).getY(), addIconOnEnds.get(3).getY()};
            Arrays.sort(sortArrayY);
            for (int i = 0; i < 4; i++) {
                // The smallest sorted y always equals some handle's y, so one handle is always
                // marked.
                if (addIconOnEnds.get(i).getY() == sortArrayY[0]) {
                    addIconOnEnds.get(i).setBitmap(R.drawable.delete_icon);
                    deleteBallID = i;
                    break;
                }
            }
            canDelet = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests against a circle around the centre whose radius is the shorter of the two
     * half-lengths, not against the ellipse itself. Example: emajor 25 and eminor 50 give radius
     * 25, so a point 30 units from the centre along the longer axis counts as outside.
     */
    private boolean isInside(float x, float y, float[] matrixValue) {
        // 取得螢幕矩陣值
        final float mTransX = matrixValue[Matrix.MTRANS_X];
        final float mScaleX = matrixValue[Matrix.MSCALE_X];
        final float mTransY = matrixValue[Matrix.MTRANS_Y];
        final float mScaleY = matrixValue[Matrix.MSCALE_Y];
        // x,y轉換成實際圖片上的位置與距離
        double imageX = (x - mTransX) / mScaleX;
        double imageY = (y - mTransY) / mScaleY;
        double radix = Math.sqrt((pointMid.x - imageX) * (pointMid.x - imageX) + (pointMid.y - imageY) * (pointMid.y - imageY));
        if (eminor >= emajor && radix <= emajor) {
            return true;
        } else if (eminor <= emajor && radix <= eminor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the white set in init for both the outline and the text; getEllipseColor returns 0
     * until this is called.
     */
    public void setEllipseColor(int color) {
        this.color = color;
        paint.setColor(color);
        areaText.setColor(color);
    }

    /**
     * Screen y of the area line; the perimeter line is drawn perimeterY below it.
     */
    public void setTextY(float textY) {
        this.textAreaY = textY;
    }

    /**
     * Lets the owner clear the flag once it has acted on a confirmed delete.
     */
    public void setDoDelet(boolean bool) {
        this.doDelet = bool;
    }

    public boolean getDoDelet() {
        return this.doDelet;
    }

    public void setAreaTextNum(String areaTextNum) {
        this.areaTextNum = areaTextNum;
    }

    /**
     * Formats the area from the latest onDraw with two decimals and a dot separator, whatever the
     * device locale; it gives "0.00" before the first draw.
     */
    public String getReportArea() {
        double roundArea = area;
        return String.format(Locale.ENGLISH, "%.2f", roundArea);
    }

    /**
     * Returns the same latest area as a float, unrounded.
     */
    public float getArea() {
        return (float) area;
    }

    /**
     * Returns the live Point object, so a caller that changes it changes the shape.
     */
    public Point getEllipsePoint1() {
        return point1;
    }

    public Point getEllipsePoint2() {
        return point2;
    }

    public Point getEllipsePoint3() {
        return point3;
    }

    public Point getEllipsePoint4() {
        return point4;
    }

    public Point getEllipsePointMid() {
        return pointMid;
    }

    public int getEllipseColor() {
        return color;
    }

    /**
     * Sets the screen bounds that MOVE and DRAG clamp handle positions to.
     */
    public void setCanvasWandH(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }
}
