/*
 * Draws and edits a two-point caliper measurement over a zoomable image, for one of four quadrant
 * measurements chosen at init. Endpoints are stored in image coordinates and mapped to the screen
 * through the scale (indices 0 and 4) and translation (indices 2 and 5) entries of an Android
 * Matrix value array, which every drawing and touch method receives. init must run first, then
 * startOBQ1ToQ4 places the points. onTouchEvent and onLongPress move the points or arm deletion,
 * and onDraw turns their screen distance times resolution into a centimetre value. Each instance
 * publishes its value into static fields, so every quadrant's labels show all four values and
 * their sum.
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
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;

import java.util.ArrayList;
import java.util.Locale;

public class OBQ1ToQ4View {
    /***************variable**********************/
    private Context _context;
    /*******All point**********/
    private AddIconOnEnd midPoint;
    /**
     * Null until onLongPress hits the midpoint; onDraw touches it only while canDelet is set.
     */
    private DeleteIcons deleteIcon;
    private Point pointMid, pointDelete;
    /*******parameters**********/
    private int canvasWidth, canvasHeight, color;
    private Canvas canvas;
    private float mMotionDownX, mMotionDownY, mScrollX, mScrollY, textDistanceY;
    private Path mPath;
    private String distanceValue, distanceTextNum, distanceTextIdx;
    private double radCircle, distance, age;
    /**
     * Screen-pixel offset of 17 dp, subtracted while dragging an endpoint so the icon sits up and
     * left of the finger instead of under it.
     */
    private int mOffsetX, mOffsetY;
    /**
     * canDelet means a long press armed the delete icon and onDraw shows it; the next touch-down
     * clears it. doDelet means that touch-down landed on the armed endpoint; callers read it
     * through getDoDelet.
     */
    private boolean canDelet = false, doDelet = false;
    /**
     * Holds the two icons built in init. Each wraps point1 or point2 by reference, so moving an
     * icon moves that Point, and an icon's id is also its index here.
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    /**
     * balID is the index of the endpoint being dragged, or -1 when the touch-down hit none.
     * deleteBallID is the endpoint that a confirming touch targets.
     */
    private int balID = 0, deleteBallID;
    private TouchMode touchMode = TouchMode.NONE;
    private ArrayList<Float> FLBPDArrayList = new ArrayList<>(), FLBPDGAArrayList = new ArrayList<>(), FLBPDFAArrayList = new ArrayList<>();
    private DisplayMetrics displayMetrics;

    private Paint paint, labelPaint;

    /**
     * NONE means no icon was hit, DRAG moves one endpoint, and MOVE shifts both endpoints together
     * by the midpoint.
     */
    enum TouchMode {NONE, MOVE, DRAG}

    private boolean calAge = false;
    private String ageValue = "---", eddValue = "---";
    private String OBTypeName = "";
    /**
     * Static, so shared by all instances: each quadrant instance writes only its own entry in
     * onDraw and reads the other three for its labels. They start at "0.0" so the parse in onDraw
     * succeeds before every quadrant has drawn.
     */
    public static String distanceValueQ1 = "0.0", distanceValueQ2 = "0.0", distanceValueQ3 = "0.0", distanceValueQ4 = "0.0";
    /**
     * distanceQT is the sum of the four one-decimal strings, not of the unrounded doubles.
     */
    public static double distanceQ1, distanceQ2, distanceQ3, distanceQ4, distanceQT;
    Point point1, point2;

    Paint endPoints, textDraw;

    /**
     * Must run before any other method: it builds the paints, both endpoint icons and the midpoint
     * icon, converts the 17 dp drag offset to pixels, and maps OBType to the quadrant name through
     * initChart.
     */
    public void init(Context context, int OBType) {
        _context = context;


        //for 測量數值
        textDraw = new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40);

        displayMetrics = context.getResources().getDisplayMetrics();


        //for 標記文字
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(25);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeWidth(2);

        //for the dashed line between the points
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        // Draws 5 px dashes with 20 px gaps, with the pattern starting 10 px in.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));


        //for Distance
        distance = 0.0;
        mPath = new Path();

        //for.標記的點點 & 測量的點點
        endPoints = new Paint();
        /**********init point 1~2**********/
        point1 = new Point();
        point2 = new Point();
        // The two icons take point1 and point2 themselves, so later setX/setY calls on an icon
        // change these fields, which onDraw and the midpoint code read. Ids come from a static
        // counter that alternates 0,1, so a pair built here gets 0 and 1.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point2));
        pointMid = new Point();



        midPoint = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);

        // For example, on a density-2 display dip2px gives (int)(17*2+0.5) = 34 px.
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);

        initChart(OBType);
    }

    /**
     * Places both endpoints in image coordinates by inverting the matrix: screen = image*scale +
     * translation, so image = (screen - translation)/scale. Must run after init, since it writes
     * into point1 and point2.
     */
    public void startOBQ1ToQ4(int width, int height, float[] matrixValues) {
        float plusIconOffSetX = matrixValues[2], matrixValueX = matrixValues[0];
        float plusIconOffSetY = matrixValues[5], matrixValueY = matrixValues[4];

        canvasWidth = width;
        canvasHeight = height;

        // canvasWidth / 3 is integer division. Example: width 900, height 600, scale 1 and
        // translation 0 give point1 (300,200), point2 (400,200) 100 screen px to the right, and
        // midpoint (350,200).
        point1.x = (int) ((canvasWidth / 3 - plusIconOffSetX) / matrixValueX);
        point1.y = (int) ((canvasHeight / 3 - plusIconOffSetY) / matrixValueY);
        point2.x = (int) ((canvasWidth / 3 + 100 - plusIconOffSetX) / matrixValueX);
        point2.y = (int) ((canvasHeight / 3 - plusIconOffSetY) / matrixValueY);
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        calAge = true;
    }

    /**
     * Redraws on each call. It computes the screen-space distance, publishes it to this quadrant's
     * static slot and draws the four value labels. It also draws the dashed line while a touch is
     * active, the quadrant tag above each endpoint, the endpoint icons and, if armed, the delete
     * icon.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double resolution) {
        float plusIconOffSetX = matrixValues[2], matrixValueX = matrixValues[0];
        float plusIconOffSetY = matrixValues[5], matrixValueY = matrixValues[4];

        float real_p1X = point1.x * matrixValueX + plusIconOffSetX, real_p1Y = point1.y * matrixValueY + plusIconOffSetY;
        float real_p2X = point2.x * matrixValueX + plusIconOffSetX, real_p2Y = point2.y * matrixValueY + plusIconOffSetY;

        // Length is measured in screen pixels after zoom, then multiplied by resolution. Example:
        // endpoints at (100,100) and (130,140) are 50 px apart; with resolution 0.02 that is 1.0,
        // formatted as "1.0".
        distance = (Math.sqrt(Math.pow((real_p2X - real_p1X), 2) + Math.pow((real_p2Y - real_p1Y), 2))) * resolution;
        // Locale.ENGLISH keeps a dot as the decimal separator so that Float.parseFloat below can
        // read these strings.
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);

        // Each branch writes this quadrant's value and draws all four labels at fixed rows 140,
        // 190, 240 and 290 px, Q1 at the top. Only the written slot is fresh; the others show what
        // other instances last stored.
        if (OBTypeName.equals(_context.getString(R.string.ob_q1))) {
            distanceValueQ1 = distanceValue;
            distanceQ1 = distance;
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm",
                    canvasWidth - 280, 140, textDraw);
            distanceTextIdx = "Q1";
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm",
                    canvasWidth - 280, 190, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm",
                    canvasWidth - 280, 240, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm",
                    canvasWidth - 280, 290, textDraw);
        } else if (OBTypeName.equals(_context.getString(R.string.ob_q2))) {
            distanceValueQ2 = distanceValue;
            distanceQ2 = distance;
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm",
                    canvasWidth - 280, 190, textDraw);
            distanceTextIdx = "Q2";
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm",
                    canvasWidth - 280, 140, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm",
                    canvasWidth - 280, 240, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm",
                    canvasWidth - 280, 290, textDraw);
        } else if (OBTypeName.equals(_context.getString(R.string.ob_q3))) {
            distanceValueQ3 = distanceValue;
            distanceQ3 = distance;
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm",
                    canvasWidth - 280, 240, textDraw);
            distanceTextIdx = "Q3";
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm",
                    canvasWidth - 280, 140, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm",
                    canvasWidth - 280, 190, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm",
                    canvasWidth - 280, 290, textDraw);
        } else if (OBTypeName.equals(_context.getString(R.string.ob_q4))) {
            distanceValueQ4 = distanceValue;
            distanceQ4 = distance;
            // The Q4 branch places its labels 300 px left of the right edge instead of 280, so
            // they sit 20 px further left.
            canvas.drawText(_context.getString(R.string.ob_q4) + " " + distanceValueQ4 + "cm",
                    canvasWidth - 300, 290, textDraw);
            distanceTextIdx = "Q4";
            canvas.drawText(_context.getString(R.string.ob_q1) + " " + distanceValueQ1 + "cm",
                    canvasWidth - 300, 140, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q2) + " " + distanceValueQ2 + "cm",
                    canvasWidth - 300, 190, textDraw);
            canvas.drawText(_context.getString(R.string.ob_q3) + " " + distanceValueQ3 + "cm",
                    canvasWidth - 300, 240, textDraw);
        }
        // Example: "3.2", "4.1", "0.0" and "0.0" sum to about 7.3 in float arithmetic.
        distanceQT = Float.parseFloat(distanceValueQ1) + Float.parseFloat(distanceValueQ2) + Float.parseFloat(distanceValueQ3)
                + Float.parseFloat(distanceValueQ4);

        // The connecting dashed line shows only while an icon is held; ACTION_DOWN sets that state
        // and ACTION_UP or ACTION_CANCEL clears it.
        if (touchMode == TouchMode.MOVE || touchMode == TouchMode.DRAG) {
            mPath.reset();
            mPath.moveTo(real_p1X, real_p1Y);
            mPath.lineTo(real_p2X, real_p2Y);
            canvas.drawPath(mPath, paint);
        }

        // Each tag is drawn half an icon width above its endpoint's screen position, with its left
        // edge at the endpoint's x.
        canvas.drawText(distanceTextIdx, real_p1X,
                (real_p1Y - plusIcons.get(0).getWidthOfBall() / 2), labelPaint);    //第一點標記

        canvas.drawText(distanceTextIdx, real_p2X,
                (real_p2Y - plusIcons.get(1).getWidthOfBall() / 2), labelPaint);    //第二點標記

        // Each icon bitmap is centred on its mapped point using icon 0's width; both icons are
        // always loaded from the same drawable, so their widths agree.
        for (PlusIcons PI : plusIcons) {
            float canvasX = PI.getX() * matrixValueX + plusIconOffSetX, canvasY = PI.getY() * matrixValueY + plusIconOffSetY;
            canvas.drawBitmap(PI.getBitmap(),
                    canvasX - plusIcons.get(0).getWidthOfBall() / 2,
                    canvasY - plusIcons.get(0).getWidthOfBall() / 2, endPoints);
        }

        int centerX = pointMid.x, centerY = pointMid.y;
        int left = centerX - midPoint.getWidthOfBall() / 2,
                top = centerY - midPoint.getWidthOfBall() / 2;

        if (canDelet) {
            // These setters write pointDelete, which deleteIcon wraps, placing the delete icon at
            // the armed endpoint but 10 image units higher before it is mapped to the screen.
            deleteIcon.setX(plusIcons.get(deleteBallID).getX());
            deleteIcon.setY(plusIcons.get(deleteBallID).getY() - 10);
            float deleteCanvasX = pointDelete.x * matrixValueX + plusIconOffSetX, deleteCanvasY = pointDelete.y * matrixValueY + plusIconOffSetY;
            float leftDelete = deleteCanvasX - deleteIcon.getWidthOfBall() / 2;
            float topDelete = deleteCanvasY - deleteIcon.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteIcon.getBitmap(), leftDelete, topDelete, endPoints);
        }
    }

    /********when touch lines ,circle or useless space****/
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {
        // The return value tells the caller whether this overlay consumed the event: true while an
        // icon is held, and always true on release.
        float plusIconOffSetX = matrixValues[2], matrixValueX = matrixValues[0];
        float plusIconOffSetY = matrixValues[5], matrixValueY = matrixValues[4];

        int eventX = (int) event.getX(), eventY = (int) event.getY();
        // Masking drops the pointer index, so multi-touch events reduce to their base action.
        int actionType = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionType) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                // Each icon is first mapped through the matrix; the hit radius is twice the icon
                // width in screen pixels.
                for (PlusIcons plusIcon : plusIcons) {
                    float plusIconX = plusIcon.getX() * matrixValueX + plusIconOffSetX,
                            plusIconY = plusIcon.getY() * matrixValueY + plusIconOffSetY;
                    double pointDistance = Math.sqrt(Math.pow(plusIconX - eventX, 2) + Math.pow(plusIconY - eventY, 2));
                    // A touch-down after a long press either confirms deletion, if it lands on the
                    // armed endpoint, or cancels the arming; either way canDelet ends false.
                    if (canDelet) {
                        if (plusIcon.getID() == deleteBallID) {
                            if (pointDistance < plusIcon.getWidthOfBall() * 2) {
                                deleteIcon.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelet = true;
                                canDelet = false;
                            } else canDelet = false;
                        }
                    }
                    if (pointDistance < plusIcon.getWidthOfBall() * 2) {
                        balID = plusIcon.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = eventX;
                        mMotionDownY = eventY;
                        mScrollX = plusIcon.getX();
                        mScrollY = plusIcon.getY();
                        // The first hit wins, so when both endpoints are within reach, point1
                        // (index 0) is taken.
                        break;
                    }
                }
                // Also clears the arming when the loop broke before reaching the armed endpoint.
                canDelet = false;
                //****************************************MidPoint****************************************//
                float pointMidX = pointMid.x * matrixValueX + plusIconOffSetX,
                        pointMidY = pointMid.y * matrixValueY + plusIconOffSetY;
                double pointMidDistance = Math.sqrt(Math.pow(pointMidX - eventX, 2) + Math.pow(pointMidY - eventY, 2));
                // Checked after the endpoints, so a touch near the midpoint switches to MOVE even
                // if an endpoint was hit. balID may still hold that endpoint's index, but the DRAG
                // branch is not reached.
                if (pointMidDistance < midPoint.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = eventX;
                    mMotionDownY = eventY;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release drops back to NONE, which hides the dashed line on the next draw.
                touchMode = TouchMode.NONE;
                calAge = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The visible screen rectangle, 0..canvasWidth by 0..canvasHeight, is converted
                // back to image coordinates and used as bounds for both endpoints.
                float canvasMinX = (0 - plusIconOffSetX) / matrixValueX, canvasMaxX = (canvasWidth - plusIconOffSetX) / matrixValueX;
                float canvasMinY = (0 - plusIconOffSetY) / matrixValueY, canvasMaxY = (canvasHeight - plusIconOffSetY) / matrixValueY;
                if (touchMode == TouchMode.MOVE) {
                    float dx = mScrollX + (eventX - mMotionDownX) / matrixValueX;
                    float dy = mScrollY + (eventY - mMotionDownY) / matrixValueY;
                    // dx and dy give the midpoint's target, measured from the touch-down position.
                    // The difference from the current midpoint is the shift to apply for this
                    // event, so repeated moves do not accumulate.
                    float disFromOriginX = dx - pointMid.x, disFromOriginY = dy - pointMid.y;
                    for (PlusIcons plusIcon : plusIcons) {
                        // Each endpoint may shrink the shift to stay inside the bounds, so the
                        // pair stops as a whole at an edge and keeps its length. Example: with
                        // bounds 0..500, endpoints at x 480 and 380 and a shift of +40, 520
                        // exceeds 500, so the shift becomes 20 and both move by 20.
                        if (plusIcon.getX() + disFromOriginX < canvasMinX) disFromOriginX = canvasMinX - plusIcon.getX();
                        else if (plusIcon.getX() + disFromOriginX > canvasMaxX) disFromOriginX = canvasMaxX - plusIcon.getX();
                        if (plusIcon.getY() + disFromOriginY < canvasMinY) disFromOriginY = canvasMinY - plusIcon.getY();
                        else if (plusIcon.getY() + disFromOriginY > canvasMaxY) disFromOriginY = canvasMaxY - plusIcon.getY();
                    }
                    // The shift is truncated to int because Point stores ints. Small finger motion
                    // at high zoom moves nothing until the total offset from touch-down reaches a
                    // whole unit.
                    for (PlusIcons plusIcon : plusIcons) {
                        plusIcon.setX(plusIcon.getX() + (int) disFromOriginX);
                        plusIcon.setY(plusIcon.getY() + (int) disFromOriginY);
                    }
                    // The midpoint is recomputed from the endpoints rather than shifted, so it
                    // stays exactly between them after clamping and truncation.
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;

                } else if (touchMode == TouchMode.DRAG) {
                    // Example for the offset below: at scale 2 with 34 px of offset, a finger
                    // moved 40 px right gives newX = start + 20 - 17 = start + 3.
                    if (balID > -1) {
                        // The ball is kept mOffsetX/mOffsetY screen pixels up and left of the pure
                        // finger offset. This is measured from the touch-down position, so it does
                        // not build up across moves.
                        float newX = mScrollX + (eventX - mMotionDownX) / matrixValueX - mOffsetX / matrixValueX,
                                newY = mScrollY + (eventY - mMotionDownY) / matrixValueY - mOffsetY / matrixValueY;
                        // Bounds are tested in screen space; a point past an edge snaps to that
                        // edge in image coordinates.
                        if (newX * matrixValueX + plusIconOffSetX < 0)  newX = canvasMinX;
                        else if (newX * matrixValueX + plusIconOffSetX > canvasWidth)  newX = canvasMaxX;
                        if (newY * matrixValueY + plusIconOffSetY < 0) newY = canvasMinY;
                        else if (newY * matrixValueY + plusIconOffSetY > canvasHeight) newY = canvasMaxY;
                        // balID doubles as the list index because the ids match positions in
                        // plusIcons; writing the icon writes point1 or point2.
                        plusIcons.get(balID).setX((int) newX);
                        plusIcons.get(balID).setY((int) newY);
                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    }
                }
                break;
        }
        // For ACTION_DOWN and ACTION_MOVE this reports whether an icon is held, so touches
        // elsewhere fall through to the caller.
        return touchMode != TouchMode.NONE;
    }

    /**
     * A long press within twice icon 0's width of the midpoint arms deletion: a fresh delete icon
     * wraps a new pointDelete, which onDraw positions on each call. Always returns true, hit or
     * not.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {
        float plusIconOffSetX = matrixValues[2], matrixValueX = matrixValues[0];
        float plusIconOffSetY = matrixValues[5], matrixValueY = matrixValues[4];

        float eventX = event.getX(), eventY = event.getY();
        float midX = pointMid.x * matrixValueX + plusIconOffSetX,
                midY = pointMid.y * matrixValueY + plusIconOffSetY;
        double pointDist = Math.sqrt(Math.pow(midX - eventX, 2) + Math.pow(midY - eventY, 2));
        radCircle = Math.sqrt(Math.pow(midX - eventX, 2) + Math.pow(midY - eventY, 2));
        if (pointDist < plusIcons.get(0).getWidthOfBall() * 2) {
            pointDelete = new Point();
            deleteIcon = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelet = true;
            // Picks the endpoint with the smaller image y, or point2 (index 1) when the y values
            // are equal. With a positive vertical scale, that is the upper endpoint on screen.
            if (point1.y < point2.y) deleteBallID = 0;
            else deleteBallID = 1;
        }
        return true;
    }

    /**
     * Applies one colour to the dashed line, the value text and the tags, and swaps the endpoint
     * icons to the matching tinted drawable.
     */
    public void setMeasureColor(int color) {
        paint.setColor(color);
        textDraw.setColor(color);
        labelPaint.setColor(color);
        setPlusIconsRes(color);
    }

    private void setPlusIconsRes(int color) {
        // Colours are compared exactly as ARGB ints, so any colour not listed falls to the default
        // drawable; two greens share the green icon.
        if (color == Color.YELLOW) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
        } else if (color == Color.GREEN || color == Color.parseColor("#84fc5d")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
        } else if (color == Color.MAGENTA) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
        } else if (color == Color.parseColor("#FFB33D")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_orange);
            }
        } else {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
        }
    }

    /**
     * Returns the value computed by the last onDraw, or 0.0 before the first draw.
     */
    public float getDistance() {
        return (float) distance;
    }

    public boolean getDoDelet() {
        return doDelet;
    }

    public void setTextDistanceY(float y) {
        textDistanceY = y;
    }

    public void setDistanceTextNum(String distanceTextNum) {
        this.distanceTextNum = distanceTextNum;
    }

    public void setDistanceTextIdx(String distanceTextIdx) {
        this.distanceTextIdx = distanceTextIdx;
    }

    public String getDistanceValue() {
        return distanceValue;
    }

    public String getFetalAge() {
        return ageValue;
    }

    public String getAge() {
        // Returns "---" while ageValue holds the placeholder, otherwise age in Java's default
        // double text.
        if (ageValue.equals("---")) return "---";
        else return age + "";
    }

    public String getEDDAge() {
        return eddValue;
    }

    /**
     * Type codes 34 to 37 select Q1 to Q4. Any other code leaves OBTypeName empty, and then no
     * quadrant branch in onDraw matches.
     */
    private void initChart(int type) {
        FLBPDArrayList.clear();
        FLBPDArrayList.add(0.0f);

        FLBPDFAArrayList.clear();
        FLBPDGAArrayList.clear();
        switch (type) {
            case 34:
                OBTypeName = _context.getString(R.string.ob_q1);
                break;
            case 35:
                OBTypeName = _context.getString(R.string.ob_q2);
                break;
            case 36:
                OBTypeName = _context.getString(R.string.ob_q3);
                break;
            case 37:
                OBTypeName = _context.getString(R.string.ob_q4);
                break;
        }
    }

    /**
     * An endpoint icon: a bitmap scaled to 40% plus a Point shared with the owner, whose
     * coordinates the icon reads and writes.
     */
    private static class PlusIcons {
        int id;
        static int count;
        Bitmap bitmap;
        Context mContext;
        Point point;

        private PlusIcons(Context gettingData, int bitID, Point setting) {
            // count is static and shared by all instances, so ids cycle 0,1,0,1. Example: the
            // third icon ever built sees count 2, resets it to 0 and gets id 0.
            if (count > 1) count = 0;
            id = count++;
            bitmap = BitmapFactory.decodeResource(gettingData.getResources(), bitID);

            Matrix matrix = new Matrix();
            // Scales by 0.4 on both axes, with filtering to smooth the resample. getWidthOfBall
            // reports this scaled width, which is used for the hit radius and for centring.
            matrix.postScale(0.4f, 0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            mContext = gettingData;
            point = setting;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private int getHeightOfBall() {
            return bitmap.getHeight();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Reloads and rescales like the constructor, so the size stays at 40% after a colour
         * change.
         */
        public void setBitmap(int bitID) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), bitID);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f, 0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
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
     * The delete icon: unlike PlusIcons it uses its bitmap at full size, and it writes through to
     * pointDelete.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;

        private DeleteIcons(Context gettingData, int bitID, Point setting) {
            bitmap = BitmapFactory.decodeResource(gettingData.getResources(), bitID);
            mContext = gettingData;
            point = setting;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Replaces the bitmap when deletion is confirmed; this one is also left unscaled.
         */
        public void setDeleteBitmap(int bitID) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), bitID);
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

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 17 dp at density
     * 1.5 gives 25.5 + 0.5 = 26 px.
     */
    private int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Updates the size used for label placement and for the drag bounds in onTouchEvent without
     * moving the endpoints.
     */
    public void setCanvasWandH(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }
}
