/*
 * Draws and edits an ellipse-like circumference measurement over a zoomable, pannable image, then
 * turns it into a chart-based age and a date. Four handles are held in image coordinates around a
 * centre point, and each call converts them to screen coordinates with the scale and translation
 * read from the caller's matrix values. The host must call init first, then startOBACHC with the
 * canvas size. After that it forwards onDraw, onTouchEvent and onLongPress with the same matrix
 * values. Touch handling moves the handles and keeps pointMid, emajor and eminor consistent.
 * onDraw recomputes the perimeter and, when the calAge flag is set, refreshes the age and date
 * text.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Handle ids 0 and 2 lie on one axis and 1 and 3 on the other, and both axes cross at pointMid.
 * emajor is half the 0–2 axis and eminor half the 1–3 axis; the names do not mean emajor is the
 * larger one.
 */
public class OBACHCRotateView {
    DisplayMetrics displayMetrics;

    Paint paint, perimeterText, drawText;
    Path path1, path2, path3, path4;
    /**
     * NONE means the gesture is ignored, MOVE translates all four handles together, and DRAG
     * reshapes the figure through one handle.
     */
    enum TouchMode{NONE, MOVE, DRAG};
    private TouchMode touchMode;

    /**
     * Screen position of the ACTION_DOWN that started the current gesture. Each move event is
     * measured from here, not from the previous event.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * Image-space position of the grabbed handle, or of point1 for a whole-figure move, captured
     * at ACTION_DOWN.
     */
    private float mScrollX, mScrollY;

    private String perimeterTextNum, perimeterValue;
    private float textPerimeterY;

    Point point1, point2, point3, point4, pointMid, startMovePoint;
    private float ovalLeft, ovalTop, ovalRight, ovalBottom;

    /**
     * Index in this list equals the handle's id (0..3), and the touch code relies on this through
     * get(balID) and get(deleteBallID).
     */
    private ArrayList<AddIconOnEnd> addIconOnEnds;
    /**
     * Handle picked by onLongPress to carry the delete icon. It is only meaningful while canDelet
     * is true.
     */
    private int deleteBallID;

    /**
     * emajor and eminor are half-axis lengths in image units. perimeter is the last value shown by
     * onDraw, and age is the last interpolated chart value in weeks.
     */
    private double perimeter, emajor, eminor, age;
    /**
     * Perimeter column of the chart selected in initChart, in ascending order and index-aligned
     * with ACGAArrayList; calculateAge reads these two together.
     */
    private ArrayList<Float> ACArrayList = new ArrayList<Float>();
    private ArrayList<Float> ACGAArrayList = new ArrayList<Float>();
    private ArrayList<Float> ACFAArrayList = new ArrayList<Float>();
    private int canvasWidth, canvasHeight;
    private Context _context;

    private int color;

    int groupId = 2;

    private int balID = 0;

    /**
     * canDelet is armed by a long press and consumed by the next ACTION_DOWN. doDelet reports to
     * the caller that the marked handle was tapped. calAge asks the next onDraw to recompute the
     * age once.
     */
    private boolean canDelet, doDelet, calAge;

    /**
     * "---" doubles as the out-of-range marker, and getAge tests for it by string equality.
     */
    private String ageValue ="---";
    private String eddValue ="---";

    private String OBTypeName = "";

    public OBACHCRotateView() {

        touchMode = TouchMode.NONE;
        canDelet = false;
        doDelet = false;
        calAge = false;

    }

    /**
     * Must run before any other call, because it creates the paints, points, handle list and chart
     * that every later method dereferences. OBACHCType selects the chart: 20 and 21 are the only
     * values that fill the perimeter column.
     */
    public void init(Context c, int OBACHCType){
        _context = c;

        perimeterText = new Paint();
        perimeterText.setColor(Color.GREEN);
        perimeterText.setTextSize(40);
        // Dashed outline pattern of 10 pixels drawn and 80 skipped, starting at phase 0.
        DashPathEffect dashPath = new DashPathEffect(new float[]{10,80}, (float)0);

        displayMetrics = _context.getResources().getDisplayMetrics();
        drawText = new Paint();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);//不填充
        paint.setStrokeJoin(Paint.Join.ROUND);//线段连接处样式
        paint.setStrokeWidth(2);//线条宽度
        paint.setPathEffect(dashPath);

        point1 = new Point();
        point2 = new Point();
        point3 = new Point();
        point4 = new Point();
        pointMid = new Point();

        path1 = new Path();
        path2 = new Path();
        path3 = new Path();
        path4 = new Path();

        // Handles are created in id order 0..3 from point1..point4, so list index, id and point
        // number line up.
        addIconOnEnds = new ArrayList<AddIconOnEnd>();
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point1, 0));
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point2, 1));
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point3, 2));
        addIconOnEnds.add(new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end, point4, 3));

        // Loads the chart last because it needs _context for the measurement name.
        initChart(OBACHCType);

    }

    /**
     * Places the initial figure near the upper-left third of the canvas and arms an age
     * calculation. Each screen offset is mapped back to image space as (screen - trans) / scale.
     */
    public void startOBACHC(int canvasW, int canvasH, float[] matrixValues) {
        float transX = matrixValues[Matrix.MTRANS_X];
        float scalX = matrixValues[Matrix.MSCALE_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float scalY = matrixValues[Matrix.MSCALE_Y];

        canvasWidth = canvasW;
        canvasHeight = canvasH;

        // Example: a 900x1200 canvas with scale 1 and translation 0 gives point1 (300,400), point3
        // (300,500), pointMid (300,450), point2 (400,450) and point4 (200,450).
        int centX = canvasWidth / 3;
        int centY = canvasHeight / 3;

        point1.x = (int)((centX - transX) / scalX);
        point1.y = (int)((centY - transY) / scalY);

        point3.x = point1.x;
        point3.y = (int)((centY+100 - transY) / scalY);

        pointMid.x = point1.x;
        pointMid.y = (int)((centY+50 - transY) / scalY);

        point2.x = (int)((centX+100 - transX) / scalX);
        point2.y = pointMid.y;

        point4.x = (int)((centX-100 - transX) / scalX);
        point4.y = pointMid.y;

        // With the example numbers, emajor = 100 * 0.5 = 50 and eminor = 200 * 0.5 = 100. Later
        // drags keep one of these fixed while the other axis is reshaped.
        emajor = calDist((float)point1.x, (float)point1.y, (float)point3.x, (float)point3.y) * 0.5 ;
        eminor = calDist((float)point2.x, (float)point2.y, (float)point4.x, (float)point4.y) * 0.5 ;

        // Makes the next onDraw compute and cache the age for the starting figure.
        calAge = true;
    }

    /**
     * Only stores the bounding box of two corner points in the oval fields; the canvas and paint
     * arguments are not used here.
     */
    void drawOval(Canvas canvas, float pntX1, float pntY1, float pntX3, float pntY3, Paint paint){

        ovalLeft = Math.min(pntX1, pntX3);
        ovalTop = Math.min(pntY1, pntY3);
        ovalRight = Math.max(pntX1, pntX3);
        ovalBottom = Math.max(pntY1, pntY3);
    }

    /**
     * Draws the outline as four quadratic curves, one from each handle to the next around the
     * figure.
     */
    void drawPath(Canvas canvas, float pntX1, float pntY1, float pntX2, float pntY2,
                  float pntX3, float pntY3, float pntX4, float pntY4, float midX, float midY, Paint paint){
        path1.reset();
        path1.moveTo(pntX1, pntY1);
        // The control point p1 + p2 - mid is the corner of the parallelogram on p1, mid and p2
        // that lies opposite mid, so each curve bows outward. Example: mid (0,0), p1 (0,-50) and
        // p2 (100,0) give control (100,-50).
        path1.quadTo(pntX1+pntX2-midX, pntY1+pntY2-midY, pntX2, pntY2);
        canvas.drawPath(path1, paint);

        path1.moveTo(pntX2, pntY2);
        path1.quadTo(pntX2+pntX3-midX, pntY2+pntY3-midY, pntX3, pntY3);
        canvas.drawPath(path1, paint);

        path1.moveTo(pntX3, pntY3);
        path1.quadTo(pntX3+pntX4-midX, pntY3+pntY4-midY, pntX4, pntY4);
        canvas.drawPath(path1, paint);

        path1.moveTo(pntX4, pntY4);
        path1.quadTo(pntX4+pntX1-midX, pntY4+pntY1-midY, pntX1, pntY1);
        canvas.drawPath(path1, paint);
    }

    /**
     * Runs on every frame: it converts the points to screen space, draws the outline, recomputes
     * the perimeter, prints the value and age, and draws the handle bitmaps.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double microMeterVal) {
        // Indices 2, 0, 5 and 4 are MTRANS_X, MSCALE_X, MTRANS_Y and MSCALE_Y of an
        // android.graphics.Matrix value array; x and y are scaled independently.
        float transX = matrixValues[2];
        float scalX = matrixValues[0];
        float transY = matrixValues[5];
        float scalY = matrixValues[4];

        // Screen = image * scale + trans, the inverse of the mapping used in startOBACHC and the
        // touch code.
        float tmpX1 = (float)point1.x * scalX + transX;
        float tmpY1 = (float)point1.y * scalY + transY;

        float tmpX2 = (float)point2.x * scalX + transX;
        float tmpY2 = (float)point2.y * scalY + transY;

        float tmpX3 = (float)point3.x * scalX + transX;
        float tmpY3 = (float)point3.y * scalY + transY;

        float tmpX4 = (float)point4.x * scalX + transX;
        float tmpY4 = (float)point4.y * scalY + transY;

        float midX = (float)pointMid.x * scalX + transX;
        float midY = (float)pointMid.y * scalY + transY;

        drawPath(canvas, tmpX1, tmpY1, tmpX2, tmpY2, tmpX3, tmpY3, tmpX4, tmpY4, midX, midY, paint);

        // The two semi-axes are taken from pointMid to point1 and to point2 in screen pixels, then
        // multiplied by microMeterVal. The printed value therefore follows the caller's
        // pixel-to-length factor at the current zoom.
        double tmp1 = Math.sqrt((Math.pow(midX - tmpX1, 2) + Math.pow(midY - tmpY1, 2))) * microMeterVal;
        double tmp2 = Math.sqrt((Math.pow(midX - tmpX2, 2) + Math.pow(midY - tmpY2, 2))) * microMeterVal;

        double a = Math.min(tmp1, tmp2);
        double b = Math.max(tmp1, tmp2);

        // 2πa + 4(b - a) reduces to 2πa for a circle and grows linearly with elongation. Example:
        // a = 3 and b = 4 give 18.85 + 4 = 22.85, shown as "22.8".
        perimeter = Math.abs(2*Math.PI*a + (b - a)*4);
        perimeterValue = String.format(Locale.ENGLISH,"%.1f", perimeter);

        canvas.drawText(OBTypeName+" "+ perimeterValue +"cm", UiHelper.getMeasureXOffset(), 90, perimeterText);

        // While a handle is being dragged the age is shown as "---" and not recomputed, so the
        // chart lookup runs only after the gesture ends.
        if(touchMode == OBACHCRotateView.TouchMode.DRAG){
            canvas.drawText(_context.getString(R.string.ob_fetal_age)+" ---", UiHelper.getMeasureXOffset(), 140, perimeterText);
        } else {
            // The flag is cleared before the calculation, so one recomputation happens per
            // ACTION_UP or startOBACHC, not once per frame.
            if (calAge) {
                calAge = false;
                ageValue = calculateAge(perimeter);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age)+" "+ ageValue, UiHelper.getMeasureXOffset(), 140, perimeterText);
        }

        //draw balls
        for (AddIconOnEnd p : addIconOnEnds) {
            // Each handle bitmap is centred on its screen position by shifting it left and up by
            // half of getWidthOfBall.
            float x = (float) p.getX() * scalX + transX;
            float y = (float) p.getY() * scalY + transY;
            float left = x-(float) (p.getWidthOfBall() / 2);
            float top = y-(float) (p.getWidthOfBall() / 2);
            canvas.drawBitmap(p.getBitmap(), left,  top, drawText);
        }

    }

    /**
     * Returns true while a gesture owns the touch, and always returns true on ACTION_UP.
     * Coordinates from the event are screen pixels and are compared after the handles are mapped
     * to screen space.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();

        float transX = matrixValues[2];
        float scalX = matrixValues[0];
        float transY = matrixValues[5];
        float scalY = matrixValues[4];

        switch(action) {
            // Each new press starts unclaimed with no grabbed handle. The loop below decides
            // between DRAG, MOVE or nothing.
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;

                startMovePoint = new Point(x,y);

                // Hit radius is twice the handle width in screen pixels. The loop stops at the
                // first handle hit, so later handles are not examined.
                for (AddIconOnEnd p : addIconOnEnds) {
                    float tmp2X = (float)p.getX() * scalX + transX;
                    float tmp2Y = (float)p.getY() * scalY + transY;

                    double d = Math.sqrt((tmp2X-x) * (tmp2X-x) + (tmp2Y-y) * (tmp2Y-y));

                    // A pending delete mark from onLongPress is resolved by this press. A hit on
                    // the marked handle switches its icon and sets doDelet, and a miss restores
                    // the normal icon. Either way canDelet is cleared.
                    if(canDelet){
                        if (p.getID() == deleteBallID) {
                            if (d < (2 * p.getWidthOfBall())) {
                                addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.delete_icon_2);
                                doDelet = true;
                                canDelet = false;
                            } else {
                                addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                                canDelet = false;
                            }
                        }
                    }

                    // A handle hit wins over an earlier MOVE decision from the inside test,
                    // because DRAG overwrites touchMode and ends the loop.
                    if (d < (2 * p.getWidthOfBall())){

                        touchMode = TouchMode.DRAG;
                        balID = p.getID();

                        if(balID == 1 || balID == 3){
                            groupId = 2;
                        } else {
                            groupId = 1;
                        }

                        // The press position and the handle's image position at press time are the
                        // anchors for every later ACTION_MOVE of this drag.
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = (float) p.getX();
                        mScrollY = (float) p.getY();

                        if(canDelet){
                            addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                            canDelet = false;
                        }

                        break;
                    } else {
                        // A press inside the figure but away from the handles anchors a
                        // whole-figure move on point1.
                        if(isInside(x, y, matrixValues)){

                            touchMode = TouchMode.MOVE;
                            mMotionDownX = x;
                            mMotionDownY = y;
                            mScrollX = point1.x;
                            mScrollY = point1.y;
                        }
                    }
                }
                break;
            // Ending any gesture re-arms the age calculation, so the next onDraw shows the age for
            // the final shape.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;

                calAge = true;

                return true;
            case MotionEvent.ACTION_MOVE:

                // Whole-figure move. The target position of point1 is anchor + screen delta /
                // scale, and subtracting the current point1 turns it into the step since the last
                // event. Example: scale 2, press at x 100 with point1.x 50, and x now 140 give a
                // target of 70 and a step of 20.
                if(touchMode == TouchMode.MOVE) {
                    float perimeterX = mScrollX + (x - mMotionDownX) / scalX;
                    float perimeterY = mScrollY + (y - mMotionDownY) / scalY;

                    perimeterX = perimeterX - point1.x;  //moving value
                    perimeterY = perimeterY - point1.y;

                    // Shrinks the step so that no handle leaves the visible canvas, whose bounds
                    // in image space are (0 - trans) / scale and (canvasWidth - trans) / scale.
                    for (AddIconOnEnd tmp : addIconOnEnds) {
                        if ((tmp.getX() + perimeterX) < ((0 - transX) / scalX))
                            perimeterX = ((float) 0 - transX) / scalX - (float)tmp.getX();
                        else if ((tmp.getX() + perimeterX) > ((canvasWidth - transX) / scalX))
                            perimeterX = ((float) canvasWidth - transX) / scalX - (float)tmp.getX();

                        if ((tmp.getY() + perimeterY) < ((0 - transY) / scalY))
                            perimeterY = ((float) 0 - transY) / scalY - (float)tmp.getY();
                        else if ((tmp.getY() + perimeterY) > ((canvasHeight - transY) / scalY))
                            perimeterY = ((float) canvasHeight - transY) / scalY - (float)tmp.getY();

                    }

                    // The step is truncated to whole units before it is applied, so all handles
                    // move by the same integer amount.
                    for (AddIconOnEnd p : addIconOnEnds) {
                        p.setX(p.getX() + (int) perimeterX);
                        p.setY(p.getY() + (int) perimeterY);
                    }

                    // pointMid is kept as the midpoint of handles 0 and 2 after the shift.
                    pointMid.x = (int)(0.5 * (float) (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                    pointMid.y = (int)(0.5 * (float) (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));

                } else if (touchMode == TouchMode.DRAG && balID>-1) {

                    // Single-handle drag. The new image position is found from the anchors the
                    // same way as a move, then clamped so its screen position stays within
                    // 0..canvasWidth and 0..canvasHeight.
                    float scrollX = mScrollX + (x - mMotionDownX) / scalX;
                    float scrollY = mScrollY + (y - mMotionDownY) / scalY;

                    float tmpx = scrollX * scalX + transX;
                    if (tmpx < 0) {
                        scrollX = ((float) 0 - transX) / scalX;
                    } else if (tmpx > (canvasWidth)) {
                        scrollX = ((float) canvasWidth - transX) / scalX;
                    }

                    float tmpy = scrollY * scalY + transY;
                    if (tmpy < 0) {
                        scrollY = ((float) 0 - transY) / scalY;
                    } else if (tmpy > (canvasHeight)) {
                        scrollY = ((float) canvasHeight - transY) / scalY;
                    }

                    // The dragged handle is placed first. The branch for its id then rebuilds the
                    // other handles so both axes stay perpendicular and share one midpoint.
                    addIconOnEnds.get(balID).setX((int) scrollX);
                    addIconOnEnds.get(balID).setY((int) scrollY);

                    if(balID==0) {
                        // If the handle comes within 15 image units of the centre, it is put at
                        // the mirror image of handle 2 through pointMid instead. This stops the
                        // axis from collapsing to zero length.
                        if(calDist((float)pointMid.x, (float)pointMid.y, (float)addIconOnEnds.get(0).getX(), (float)addIconOnEnds.get(0).getY()) < 15) {
                            addIconOnEnds.get(balID).setX((int)(2 * (float) pointMid.x - (float) addIconOnEnds.get(2).getX()));
                            addIconOnEnds.get(balID).setY((int)(2 * (float) pointMid.y - (float) addIconOnEnds.get(2).getY()));
                        }

                        // Handle 2 stays fixed, so the new centre is the midpoint of 0 and 2 and
                        // emajor becomes half their distance.
                        pointMid.x = (int)(0.5 * (float) (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                        pointMid.y = (int)(0.5 * (float) (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));

                        emajor = calDist((float)pointMid.x, (float)pointMid.y, (float) addIconOnEnds.get(0).getX(), (float) addIconOnEnds.get(0).getY());
                        // Direction of the 0-to-2 axis. Handles 1 and 3 are placed eminor away
                        // from the centre at +90 and -90 degrees from it. Example: handle 0 at
                        // (0,0) and handle 2 at (0,100) give centre (0,50), angle π/2, handle 1 at
                        // (-eminor,50) and handle 3 at (eminor,50).
                        double angle = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());
                        double op_x = pointMid.x + eminor * Math.cos(angle+Math.PI/2);
                        double op_y = pointMid.y + eminor * Math.sin(angle+Math.PI/2);
                        addIconOnEnds.get(1).setX((int)op_x);
                        addIconOnEnds.get(1).setY((int)op_y);
                        op_x = pointMid.x + eminor * Math.cos(angle-Math.PI/2);
                        op_y = pointMid.y + eminor * Math.sin(angle-Math.PI/2);
                        addIconOnEnds.get(3).setX((int)op_x);
                        addIconOnEnds.get(3).setY((int)op_y);

                    } else if(balID==1) {
                        // Same rebuild with the axes swapped. Handle 3 stays fixed, eminor is
                        // recomputed, and handles 2 and 0 are placed emajor away at +90 and -90
                        // degrees from the 1-to-3 direction.
                        if(calDist((float)pointMid.x, (float)pointMid.y, (float)addIconOnEnds.get(1).getX(), (float)addIconOnEnds.get(1).getY()) < 15) {
                            addIconOnEnds.get(balID).setX((int)(2 * (float) pointMid.x - (float) addIconOnEnds.get(3).getX()));
                            addIconOnEnds.get(balID).setY((int)(2 * (float) pointMid.y - (float) addIconOnEnds.get(3).getY()));
                        }

                        pointMid.x = (int)(0.5 * (float) (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                        pointMid.y = (int)(0.5 * (float) (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));

                        eminor = calDist((float)pointMid.x, (float)pointMid.y, (float) addIconOnEnds.get(1).getX(), (float) addIconOnEnds.get(1).getY());
                        double angle = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());
                        double op_x = pointMid.x + emajor * Math.cos(angle+Math.PI/2);
                        double op_y = pointMid.y + emajor * Math.sin(angle+Math.PI/2);
                        addIconOnEnds.get(2).setX((int)op_x);
                        addIconOnEnds.get(2).setY((int)op_y);
                        op_x = pointMid.x + emajor * Math.cos(angle-Math.PI/2);
                        op_y = pointMid.y + emajor * Math.sin(angle-Math.PI/2);
                        addIconOnEnds.get(0).setX((int)op_x);
                        addIconOnEnds.get(0).setY((int)op_y);

                    } else if(balID==2) {
                        // Mirror of the handle-0 case with handle 0 held fixed. The angle is still
                        // measured from 0 to 2, so handles 1 and 3 keep the same sides as when
                        // handle 0 is dragged.
                        if(calDist((float)pointMid.x, (float)pointMid.y, (float)addIconOnEnds.get(2).getX(), (float)addIconOnEnds.get(2).getY()) < 15) {
                            addIconOnEnds.get(balID).setX((int)(2 * (float) pointMid.x - (float) addIconOnEnds.get(0).getX()));
                            addIconOnEnds.get(balID).setY((int)(2 * (float) pointMid.y - (float) addIconOnEnds.get(0).getY()));
                        }

                        pointMid.x = (int)(0.5 * (float) (addIconOnEnds.get(0).getX() + addIconOnEnds.get(2).getX()));
                        pointMid.y = (int)(0.5 * (float) (addIconOnEnds.get(0).getY() + addIconOnEnds.get(2).getY()));

                        emajor = calDist((float)pointMid.x, (float)pointMid.y, (float) addIconOnEnds.get(2).getX(), (float) addIconOnEnds.get(2).getY());
                        double angle = Math.atan2(addIconOnEnds.get(2).getY() - addIconOnEnds.get(0).getY(), addIconOnEnds.get(2).getX() - addIconOnEnds.get(0).getX());
                        double op_x = pointMid.x + eminor * Math.cos(angle+Math.PI/2);
                        double op_y = pointMid.y + eminor * Math.sin(angle+Math.PI/2);
                        addIconOnEnds.get(1).setX((int)op_x);
                        addIconOnEnds.get(1).setY((int)op_y);
                        op_x = pointMid.x + eminor * Math.cos(angle-Math.PI/2);
                        op_y = pointMid.y + eminor * Math.sin(angle-Math.PI/2);
                        addIconOnEnds.get(3).setX((int)op_x);
                        addIconOnEnds.get(3).setY((int)op_y);

                    } else if(balID==3) {
                        // Mirror of the handle-1 case with handle 1 held fixed. The angle is still
                        // measured from 1 to 3, so handles 2 and 0 keep the same sides as when
                        // handle 1 is dragged.
                        if(calDist((float)pointMid.x, (float)pointMid.y, (float)addIconOnEnds.get(3).getX(), (float)addIconOnEnds.get(3).getY()) < 15) {
                            addIconOnEnds.get(balID).setX((int)(2 * (float) pointMid.x - (float) addIconOnEnds.get(1).getX()));
                            addIconOnEnds.get(balID).setY((int)(2 * (float) pointMid.y - (float) addIconOnEnds.get(1).getY()));
                        }

                        pointMid.x = (int)(0.5 * (float) (addIconOnEnds.get(1).getX() + addIconOnEnds.get(3).getX()));
                        pointMid.y = (int)(0.5 * (float) (addIconOnEnds.get(1).getY() + addIconOnEnds.get(3).getY()));

                        eminor = calDist((float)pointMid.x, (float)pointMid.y, (float) addIconOnEnds.get(3).getX(), (float) addIconOnEnds.get(3).getY());
                        double angle = Math.atan2(addIconOnEnds.get(3).getY() - addIconOnEnds.get(1).getY(), addIconOnEnds.get(3).getX() - addIconOnEnds.get(1).getX());
                        double op_x = pointMid.x + emajor * Math.cos(angle+Math.PI/2);
                        double op_y = pointMid.y + emajor * Math.sin(angle+Math.PI/2);
                        addIconOnEnds.get(2).setX((int)op_x);
                        addIconOnEnds.get(2).setY((int)op_y);
                        op_x = pointMid.x + emajor * Math.cos(angle-Math.PI/2);
                        op_y = pointMid.y + emajor * Math.sin(angle-Math.PI/2);
                        addIconOnEnds.get(0).setX((int)op_x);
                        addIconOnEnds.get(0).setY((int)op_y);
                    }
                }
                break;

            default:
                break;
        }

        // MOVE and DRAG keep the event stream; NONE lets the caller handle the touch instead.
        if(touchMode != TouchMode.NONE)
            return true;
        else
            return false;

    }

    /**
     * Euclidean distance; the same helper serves image-space axis lengths and the 15-unit snap
     * test.
     */
    private double calDist(float x0, float y0, float x1, float y1) {
        return Math.sqrt((Math.pow(x1 -x0, 2) + Math.pow(y1 -y0, 2)));
    }

    /**
     * A long press inside the figure marks one handle for deletion and arms canDelet, which the
     * next ACTION_DOWN consumes.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {
        float x = event.getX();
        float y = event.getY();

        if(isInside(x, y, matrixValues)){

            // Collects the y of each handle so the one with the smallest y can be found.
            float yDown = addIconOnEnds.get(0).getY();
            float yUp = addIconOnEnds.get(1).getY();
            float yLeft = addIconOnEnds.get(2).getY();
            float yRight = addIconOnEnds.get(3).getY();

            float [] deletSort = {yDown, yUp, yLeft, yRight};
            Arrays.sort(deletSort);

            // The first handle whose y equals the minimum is marked, so with equal heights the
            // lower id wins.
            for (int i = 0; i < 4; i++){
                if(addIconOnEnds.get(i).getY() == deletSort[0]) {
                    addIconOnEnds.get(i).setBitmap(R.drawable.delete_icon);
                    deleteBallID = i;
                    break;
                }
            }

            canDelet = true;
            return true;
        }
        return false;
    }

    /**
     * Hit test for the figure body. The point is mapped back to image space and compared with
     * pointMid using the smaller of emajor and eminor as radius, so the test area is a circle
     * inside the figure, not the full ellipse.
     */
    private boolean isInside(float xRaw, float yRaw, float[] matrixValues) {

        float transX = matrixValues[2];
        float scalX = matrixValues[0];
        float transY = matrixValues[5];
        float scalY = matrixValues[4];

        double x = (xRaw - transX) / scalX;
        double y = (yRaw - transY) / scalY;
        double d = Math.sqrt((pointMid.x -x)*(pointMid.x -x) + (pointMid.y -y)*(pointMid.y -y));

        // Example: with emajor 50 and eminor 100 from startOBACHC, only presses within 50 image
        // units of the centre count as inside.
        if ( eminor >= emajor) {
            if( d <= emajor ) return true;
        } else {
            if( d <= eminor ) return true;
        }
        return false;

    }

    /**
     * Recolours both the dashed outline and the measurement text; handle bitmaps are unaffected.
     */
    public void setMeasureColor(int setColor){
        paint.setColor(setColor);
        perimeterText.setColor(setColor);
    }

    public void setTextY(float y){
        textPerimeterY = y;
    }

    /**
     * Lets the caller clear the delete signal after acting on it; nothing in this class resets
     * doDelet to false.
     */
    public void setDoDelet(boolean b){
        doDelet = b;
    }
    public boolean getDoDelet(){
        return doDelet;
    }

    public void setPerimeterTextNum(String s){
        perimeterTextNum = s;
    }

    public String getPerimeterValue(){
        return perimeterValue;
    }

    public String getFetalAge(){ return ageValue; }

    /**
     * Gives the raw interpolated weeks as text, or "---" when the last lookup was out of range.
     * age itself keeps its previous value in that case.
     */
    public String getAge(){
        return ageValue.equals("---") ? "---" : age+"";
    }

    public String getEDDAge(){ return ageValue.equals("---") ? "---" : eddValue; }

    /**
     * Fills three index-aligned columns. For types other than 20 and 21 the perimeter column stays
     * empty, and the first calculateAge call would then fail on get(0).
     */
    private void initChart(int OBACHCType){
        ACArrayList.clear();
        ACFAArrayList.clear();
        ACGAArrayList.clear();

        // Type 20 loads 57 ascending perimeter entries under the ob_ac name.
        if(OBACHCType == 20) {
            OBTypeName = _context.getString(R.string.ob_ac);
            ACArrayList.add(4.58288f);
            ACArrayList.add(5.26562f);
            ACArrayList.add(5.94338f);
            ACArrayList.add(6.61615f);
            ACArrayList.add(7.28392f);
            ACArrayList.add(7.94670f);
            ACArrayList.add(8.60450f);
            ACArrayList.add(9.25731f);
            ACArrayList.add(9.90512f);
            ACArrayList.add(10.54790f);
            ACArrayList.add(11.18580f);
            ACArrayList.add(11.81860f);
            ACArrayList.add(12.44650f);
            ACArrayList.add(13.06930f);
            ACArrayList.add(13.68720f);
            ACArrayList.add(14.30010f);
            ACArrayList.add(14.90800f);
            ACArrayList.add(15.51090f);
            ACArrayList.add(16.10880f);
            ACArrayList.add(16.70170f);
            ACArrayList.add(17.28970f);
            ACArrayList.add(17.87260f);
            ACArrayList.add(18.45060f);
            ACArrayList.add(19.02350f);
            ACArrayList.add(19.59150f);
            ACArrayList.add(20.15450f);
            ACArrayList.add(20.71250f);
            ACArrayList.add(21.26550f);
            ACArrayList.add(21.81350f);
            ACArrayList.add(22.35650f);
            ACArrayList.add(22.89460f);
            ACArrayList.add(23.42760f);
            ACArrayList.add(23.95570f);
            ACArrayList.add(24.47870f);
            ACArrayList.add(24.99680f);
            ACArrayList.add(25.50990f);
            ACArrayList.add(26.01800f);
            ACArrayList.add(26.52110f);
            ACArrayList.add(27.01920f);
            ACArrayList.add(27.51230f);
            ACArrayList.add(28.00050f);
            ACArrayList.add(28.48360f);
            ACArrayList.add(28.96180f);
            ACArrayList.add(29.43490f);
            ACArrayList.add(29.90310f);
            ACArrayList.add(30.36630f);
            ACArrayList.add(30.82450f);
            ACArrayList.add(31.27770f);
            ACArrayList.add(31.72590f);
            ACArrayList.add(32.16910f);
            ACArrayList.add(32.60740f);
            ACArrayList.add(33.04060f);
            ACArrayList.add(33.46890f);
            ACArrayList.add(33.89210f);
            ACArrayList.add(34.31040f);
            ACArrayList.add(34.7237f);
            ACArrayList.add(35.1320f);
        }
        else if(OBACHCType == 21) {
            // Type 21 loads 57 ascending perimeter entries under the ob_hc name.
            OBTypeName = _context.getString(R.string.ob_hc);
            ACArrayList.add(6.79971f);
            ACArrayList.add(7.52234f);
            ACArrayList.add(8.24020f);
            ACArrayList.add(8.95310f);
            ACArrayList.add(9.66083f);
            ACArrayList.add(10.36320f);
            ACArrayList.add(11.06010f);
            ACArrayList.add(11.75120f);
            ACArrayList.add(12.43630f);
            ACArrayList.add(13.11540f);
            ACArrayList.add(13.78820f);
            ACArrayList.add(14.45440f);
            ACArrayList.add(15.11400f);
            ACArrayList.add(15.76670f);
            ACArrayList.add(16.41230f);
            ACArrayList.add(17.05070f);
            ACArrayList.add(17.68160f);
            ACArrayList.add(18.30490f);
            ACArrayList.add(18.92030f);
            ACArrayList.add(19.52770f);
            ACArrayList.add(20.12690f);
            ACArrayList.add(20.71770f);
            ACArrayList.add(21.29980f);
            ACArrayList.add(21.87320f);
            ACArrayList.add(22.43760f);
            ACArrayList.add(22.99290f);
            ACArrayList.add(23.53880f);
            ACArrayList.add(24.07510f);
            ACArrayList.add(24.60160f);
            ACArrayList.add(25.11830f);
            ACArrayList.add(25.62480f);
            ACArrayList.add(26.12100f);
            ACArrayList.add(26.60660f);
            ACArrayList.add(27.08160f);
            ACArrayList.add(27.54570f);
            ACArrayList.add(27.99870f);
            ACArrayList.add(28.44040f);
            ACArrayList.add(28.87070f);
            ACArrayList.add(29.28930f);
            ACArrayList.add(29.69600f);
            ACArrayList.add(30.09070f);
            ACArrayList.add(30.47320f);
            ACArrayList.add(30.84330f);
            ACArrayList.add(31.20070f);
            ACArrayList.add(31.54530f);
            ACArrayList.add(31.87700f);
            ACArrayList.add(32.19550f);
            ACArrayList.add(32.50050f);
            ACArrayList.add(32.79210f);
            ACArrayList.add(33.06980f);
            ACArrayList.add(33.33360f);
            ACArrayList.add(33.58330f);
            ACArrayList.add(33.81860f);
            ACArrayList.add(34.03940f);
            ACArrayList.add(34.24550f);
            ACArrayList.add(34.4367f);
            ACArrayList.add(34.6128f);
        }

        // 57 ages from 12 to 40 in half-week steps. Entry i pairs with perimeter entry i, so both
        // columns must keep the same length and order.
        ACGAArrayList.add(12f);
        ACGAArrayList.add(12.5f);
        ACGAArrayList.add(13f);
        ACGAArrayList.add(13.5f);
        ACGAArrayList.add(14f);
        ACGAArrayList.add(14.5f);
        ACGAArrayList.add(15f);
        ACGAArrayList.add(15.5f);
        ACGAArrayList.add(16f);
        ACGAArrayList.add(16.5f);
        ACGAArrayList.add(17f);
        ACGAArrayList.add(17.5f);
        ACGAArrayList.add(18f);
        ACGAArrayList.add(18.5f);
        ACGAArrayList.add(19f);
        ACGAArrayList.add(19.5f);
        ACGAArrayList.add(20f);
        ACGAArrayList.add(20.5f);
        ACGAArrayList.add(21f);
        ACGAArrayList.add(21.5f);
        ACGAArrayList.add(22f);
        ACGAArrayList.add(22.5f);
        ACGAArrayList.add(23f);
        ACGAArrayList.add(23.5f);
        ACGAArrayList.add(24f);
        ACGAArrayList.add(24.5f);
        ACGAArrayList.add(25f);
        ACGAArrayList.add(25.5f);
        ACGAArrayList.add(26f);
        ACGAArrayList.add(26.5f);
        ACGAArrayList.add(27f);
        ACGAArrayList.add(27.5f);
        ACGAArrayList.add(28f);
        ACGAArrayList.add(28.5f);
        ACGAArrayList.add(29f);
        ACGAArrayList.add(29.5f);
        ACGAArrayList.add(30f);
        ACGAArrayList.add(30.5f);
        ACGAArrayList.add(31f);
        ACGAArrayList.add(31.5f);
        ACGAArrayList.add(32f);
        ACGAArrayList.add(32.5f);
        ACGAArrayList.add(33f);
        ACGAArrayList.add(33.5f);
        ACGAArrayList.add(34f);
        ACGAArrayList.add(34.5f);
        ACGAArrayList.add(35f);
        ACGAArrayList.add(35.5f);
        ACGAArrayList.add(36f);
        ACGAArrayList.add(36.5f);
        ACGAArrayList.add(37f);
        ACGAArrayList.add(37.5f);
        ACGAArrayList.add(38f);
        ACGAArrayList.add(38.5f);
        ACGAArrayList.add(39f);
        ACGAArrayList.add(39.5f);
        ACGAArrayList.add(40f);

        // A further 57-entry column from 10 to 38 in half steps, using the same indexing as the
        // other two.
        ACFAArrayList.add(10f);
        ACFAArrayList.add(10.5f);
        ACFAArrayList.add(11f);
        ACFAArrayList.add(11.5f);
        ACFAArrayList.add(12f);
        ACFAArrayList.add(12.5f);
        ACFAArrayList.add(13f);
        ACFAArrayList.add(13.5f);
        ACFAArrayList.add(14f);
        ACFAArrayList.add(14.5f);
        ACFAArrayList.add(15f);
        ACFAArrayList.add(15.5f);
        ACFAArrayList.add(16f);
        ACFAArrayList.add(16.5f);
        ACFAArrayList.add(17f);
        ACFAArrayList.add(17.5f);
        ACFAArrayList.add(18f);
        ACFAArrayList.add(18.5f);
        ACFAArrayList.add(19f);
        ACFAArrayList.add(19.5f);
        ACFAArrayList.add(20f);
        ACFAArrayList.add(20.5f);
        ACFAArrayList.add(21f);
        ACFAArrayList.add(21.5f);
        ACFAArrayList.add(22f);
        ACFAArrayList.add(22.5f);
        ACFAArrayList.add(23f);
        ACFAArrayList.add(23.5f);
        ACFAArrayList.add(24f);
        ACFAArrayList.add(24.5f);
        ACFAArrayList.add(25f);
        ACFAArrayList.add(25.5f);
        ACFAArrayList.add(26f);
        ACFAArrayList.add(26.5f);
        ACFAArrayList.add(27f);
        ACFAArrayList.add(27.5f);
        ACFAArrayList.add(28f);
        ACFAArrayList.add(28.5f);
        ACFAArrayList.add(29f);
        ACFAArrayList.add(29.5f);
        ACFAArrayList.add(30f);
        ACFAArrayList.add(30.5f);
        ACFAArrayList.add(31f);
        ACFAArrayList.add(31.5f);
        ACFAArrayList.add(32f);
        ACFAArrayList.add(32.5f);
        ACFAArrayList.add(33f);
        ACFAArrayList.add(33.5f);
        ACFAArrayList.add(34f);
        ACFAArrayList.add(34.5f);
        ACFAArrayList.add(35f);
        ACFAArrayList.add(35.5f);
        ACFAArrayList.add(36f);
        ACFAArrayList.add(36.5f);
        ACFAArrayList.add(37f);
        ACFAArrayList.add(37.5f);
        ACFAArrayList.add(38f);
    }

    /**
     * Maps a perimeter to weeks and days by piecewise-linear interpolation between neighbouring
     * chart rows. As a side effect it sets age and eddValue. Values outside the first and last
     * perimeter entries return "---" and leave both untouched.
     */
    private String calculateAge(double perimeter){
        // linear interpolation of the gestational age (weeks) from the chart
        if (perimeter < ACArrayList.get(0))
            return "---";
        else if (perimeter > ACArrayList.get(ACArrayList.size() - 1))
            return "---";
        // Index 0 cannot reach the interpolation branch, because the range check already
        // guarantees perimeter >= the first entry, so i - 1 is never negative there.
        for (int i = 0; i < ACArrayList.size(); i++) {
            if (perimeter == ACArrayList.get(i)) {
                age = ACGAArrayList.get(i);
                break;
            }
            else if (perimeter < ACArrayList.get(i)){
                // Example with type 20: perimeter 5.0 lies between 4.58288 (12) and 5.26562
                // (12.5). The slope is 0.5 / 0.68274 ≈ 0.7323, so age ≈ 12 + 0.41712 * 0.7323 ≈
                // 12.305.
                float temp = ((float) ACGAArrayList.get(i)- (float) ACGAArrayList.get(i-1)) /
                        ((float) ACArrayList.get(i)- (float) ACArrayList.get(i-1));
                age = ACGAArrayList.get(i-1) + (perimeter - (float) ACArrayList.get(i-1))*temp;
                break;
            }
        }
        // The fraction of a week is rounded up to whole days. Example: 12.305 gives 0.305 * 7 =
        // 2.14, so the result is 12 weeks 3 days.
        int w = (int)Math.floor(age);
        int d = (int)Math.ceil((age-Math.floor(age))*7);
        // A fraction above 6/7 rounds up to 7 days, which is carried into the next week. Example:
        // 12.9 becomes 13W 0D.
        if (d==7){
            w+=1;
            d = 0;
        }

        // Total days, 87 in the example, decide the date offset below.
        eddValue = calculateEDD(w*7+d);

        return w+"W "+d+"D";
    }

    /**
     * Returns today's device date plus the days remaining to 280 (40 weeks), formatted
     * month/day/year in English. Example: gaDay 87 adds 193 days.
     */
    private String calculateEDD(int gaDay){
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 40*7-gaDay);  // number of days to add
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Updates the bounds used to clamp moves and drags. Call it when the canvas size changes after
     * startOBACHC, or the old size keeps limiting the handles.
     */
    public void setCanvasWandH(int w, int h){
        canvasWidth = w;
        canvasHeight = h;
    }

}
