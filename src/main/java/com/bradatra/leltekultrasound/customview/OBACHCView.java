/*
 * Places an ellipse with four draggable corner handles over a zoomable, pannable image, then turns
 * its size into a perimeter in cm and a gestational age read from a lookup table. init builds the
 * paints, the four handle icons and the table for the chosen type, and startOBACHC sets the
 * starting rectangle. onDraw then maps the stored image-space points to screen space on every
 * frame, draws the oval, labels and handles, and records the oval's screen bounds. onTouchEvent
 * and onLongPress test presses against those bounds to choose between moving the whole shape,
 * dragging one corner, or arming a corner for deletion, so the inside test matches nothing until
 * onDraw has run. Every method that takes matrixValues reads scale from indices 0 and 4 and offset
 * from indices 2 and 5.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * This class does not extend View; it draws only on the Canvas passed to onDraw and sees only the
 * events its caller forwards.
 */
public class OBACHCView {
    /**
     * NONE means no gesture, MOVE shifts all four handles together, and DRAG moves the single
     * handle named by balID.
     */
    enum TouchMode {
        NONE, MOVE, DRAG
    }

    //--------------------------------
    // Class variables
    //--------------------------------
    private Context _context;
    private int canvasWidth, canvasHeight;
    /**
     * Measurement thresholds for the chosen type, in ascending order; entry i pairs with entry i
     * of ACGAArrayList in calculateAge.
     */
    private ArrayList<Float> ACArrayList = new ArrayList<Float>();
    /**
     * Gestational ages in weeks, from 12 to 40 in half-week steps, 57 entries to match the 57 of
     * each measurement table.
     */
    private ArrayList<Float> ACGAArrayList = new ArrayList<Float>();
    private ArrayList<Float> ACFAArrayList = new ArrayList<Float>();
    Paint perimeterText;
    /**
     * Diagonal pair of the last drag: 1 when ball 0 or 2 was grabbed, 2 for ball 1 or 3; onDraw
     * takes the oval's corners from that pair.
     */
    int groupId = 2;
    /**
     * Index into addIconOnEnds of the grabbed handle, or -1 after a press that hit none.
     */
    private int balID = 0;
    /**
     * Finger position and the grabbed point's image coordinates at ACTION_DOWN; ACTION_MOVE adds
     * the finger delta, divided by zoom, to these start values.
     */
    private float mMotionDownX, mMotionDownY;
    private float mScrollX, mScrollY;
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Delete flow: onLongPress arms a handle by setting canDelet, and a later press on that handle
     * sets doDelet, which is exposed through getDoDelet and setDoDelet.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;
    /**
     * Set when the age label needs recomputing; onDraw consumes it once, so calculateAge runs
     * after a gesture ends or a new measure starts, not on every frame.
     */
    private boolean calAge = false;
    private int deleteBallID;
    /**
     * Last interpolated age in weeks; left unchanged when calculateAge returns "---".
     */
    private double age;

    private String ageValue = "---";
    private String OBTypeName = "";
    //--------------------------------
    // Drawing instances
    //--------------------------------
    DisplayMetrics displayMetrics;
    Paint drawText, paint;

    //--------------------------------
    // Draw ellipse OB AC / HC
    //--------------------------------
    Point point1;
    Point point2;
    Point point3;
    Point point4;

    private double perimeter;
    private String perimeterTextNum;
    private String perimeterValue;
    private float textPerimeterY;
    /**
     * Screen-space bounds of the last drawn oval that isInside tests against; they stay 0 until
     * the first onDraw.
     */
    private float ovalLeft, ovalTop, ovalRight, ovalBottom;

    //--------------------------------

    /**
     * ArrayList of bal bitmaps.
     */
    private ArrayList<AddIconOnEnd> addIconOnEnds;

    /**
     * Represents a point as an (x,y) coordinate pair.
     * The coordinate pair of ball begin moving.
     */
    Point startMovePoint;


    /**
     * Initialize begin setup and collect data for AC or HC.
     */

    public void init(Context context, int type) {
        // Must run before any other call, because it creates the paints, points and handles that
        // every other method dereferences.
        _context = context;

        perimeterText = new Paint();
        perimeterText.setColor(Color.GREEN);
        perimeterText.setTextSize(40);
        // A dash of 10 px drawn and a gap of 80 px, applied to the oval outline below.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{10, 80}, 0);

        displayMetrics = context.getResources().getDisplayMetrics();
        drawText = new Paint();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);
        paint.setPathEffect(dashPathEffect);

        point1 = new Point();
        point2 = new Point();
        point3 = new Point();
        point4 = new Point();

        addIconOnEnds = new ArrayList<>();

        // Each handle's ID matches its list position, which onTouchEvent and onLongPress rely on
        // when they call get with an ID.
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point1, 0));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point2, 1));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point3, 2));
        addIconOnEnds.add(new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, point4, 3));

        // initChart reads _context for the label, so it has to come after _context is set.
        initChart(type);
    }


    /**
     * Start an OB AC or HC ellipse measure.
     */

    public void startOBACHC(int canvasWidth, int canvasHeight, float[] matrixValues) {
        // An image point p appears on screen at p * zoom + offset, so screen positions are turned
        // back into image space with (s - offset) / zoom.
        float offsetX = matrixValues[2];
        float zoomX = matrixValues[0];
        float offsetY = matrixValues[5];
        float zoomY = matrixValues[4];
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        // Places a 200 by 100 screen-pixel rectangle whose top-left sits a third of the way into
        // the canvas, stored in image coordinates. Example: canvas 900x600, offset 0 and zoom 1
        // give point1 (300,200), point2 (500,200), point3 (500,300) and point4 (300,300).
        // canvasWidth / 3 is integer division and happens before the float maths.
        point1.x = (int) ((canvasWidth / 3 - offsetX) / zoomX);
        point1.y = (int) ((canvasHeight / 3 - offsetY) / zoomY);
        point2.x = (int) ((canvasWidth / 3 + 200 - offsetX) / zoomX);
        point2.y = point1.y;
        point3.x = point2.x;
        point3.y = (int) ((canvasHeight / 3 + 100 - offsetY) / zoomY);
        point4.x = point1.x;
        point4.y = point3.y;
        // Makes the next onDraw compute an age for the new shape.
        calAge = true;
    }

    /**
     * Turns two opposite corners given in any order into left, top, right and bottom, and keeps
     * them in the fields that isInside reads later.
     */
    void drawOval(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        ovalLeft = Math.min(x1, x2);
        ovalTop = Math.min(y1, y2);
        ovalRight = Math.max(x1, x2);
        ovalBottom = Math.max(y1, y2);
        canvas.drawOval(ovalLeft, ovalTop, ovalRight, ovalBottom, paint);
    }

    /**
     * Draw ellipse OB AC / HC measure line.
     */

    public void onDraw(Canvas canvas, float[] matrixValues, double zoom) {
        float offsetX = matrixValues[2];
        float zoomX = matrixValues[0];
        float offsetY = matrixValues[5];
        float zoomY = matrixValues[4];

        // Maps each stored corner to screen space with the current matrix.
        float x1 = point1.x * zoomX + offsetX;
        float y1 = point1.y * zoomY + offsetY;
        float x2 = point2.x * zoomX + offsetX;
        float y2 = point2.y * zoomY + offsetY;
        float x3 = point3.x * zoomX + offsetX;
        float y3 = point3.y * zoomY + offsetY;
        float x4 = point4.x * zoomX + offsetX;
        float y4 = point4.y * zoomY + offsetY;
        // Draws from the diagonal pair the last drag kept as its source; groupId starts at 2, so
        // before any drag point2 and point4 are used.
        if (groupId == 1) {
            drawOval(canvas, x1, y1, x3, y3, paint);
        } else {
            drawOval(canvas, x2, y2, x4, y4, paint);
        }

        // Semi-axes in screen pixels times zoom. The perimeter is the circle on the shorter
        // semi-axis c plus 4 times the difference to the longer one. For a = 3 and b = 2 that is
        // 2π·2 + 4·1 ≈ 16.57, shown as "16.6". A circle (a = b) yields 2πa exactly, and b = 0
        // yields 4a.
        double a = (Math.abs(x3 - x1) / 2) * zoom;
        double b = (Math.abs(y4 - y2) / 2) * zoom;
        double c = Math.min(a, b);
        perimeter = Math.abs(Math.PI * 2 * c + (Math.max(a, b) - c) * 4);
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
        perimeterValue = String.format(Locale.ENGLISH, "%.1f", perimeter);
        canvas.drawText(OBTypeName + " " + perimeterValue + "cm", UiHelper.getMeasureXOffset(), 90, perimeterText);
        // While a handle is dragged, the age shows "---" instead of being recomputed on each
        // frame.
        if (touchMode == TouchMode.DRAG)
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " ---", UiHelper.getMeasureXOffset(), 140, perimeterText);
        else {
            if (calAge) {
                calAge = false;
                ageValue = calculateAge(perimeter);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue, UiHelper.getMeasureXOffset(), 140, perimeterText);
        }
        // Handles are drawn last so they sit over the oval; each is centred on its point by
        // subtracting half its width.
        for (AddIconOnEnd AIOE : addIconOnEnds) {
            float x = AIOE.getX() * zoomX + offsetX;
            float y = AIOE.getY() * zoomY + offsetY;
            float left = x - (AIOE.getWidthOfBall() / 2);
            float top = y - (AIOE.getWidthOfBall() / 2);
            canvas.drawBitmap(AIOE.getBitmap(), left, top, drawText);
        }
    }


    /**
     * Drag ellipse for correct measurement.
     */

    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {

        int action = event.getAction();
        int X = (int) event.getX();
        int Y = (int) event.getY();

        float offsetX = matrixValues[2];
        float zoomX = matrixValues[0];
        float offsetY = matrixValues[5];
        float zoomY = matrixValues[4];

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each press starts from no gesture, and balID -1 keeps ACTION_MOVE from touching
                // any handle unless the loop below finds a hit.
                touchMode = TouchMode.NONE;
                balID = -1;
                startMovePoint = new Point(X, Y);
                for (AddIconOnEnd AIOE : addIconOnEnds) {

                    float pointXOnScreen = AIOE.getX() * zoomX + offsetX;
                    float pointYOnScreen = AIOE.getY() * zoomY + offsetY;
                    // The hit radius is twice the handle's width, measured in screen pixels
                    // between the finger and the handle's mapped centre.
                    double distance = Math.sqrt((pointXOnScreen - X) * (pointXOnScreen - X) + (pointYOnScreen - Y) * (pointYOnScreen - Y));
                    // Second press after a long press: touching the armed handle confirms by
                    // switching its icon and setting doDelet, and a press anywhere else disarms it
                    // and restores the normal icon.
                    if (canDelet && AIOE.getID() == deleteBallID) {
                        if (distance < (AIOE.getWidthOfBall() * 2)) {
                            addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        } else {
                            addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);

                            canDelet = false;
                        }
                    }
                    // The first handle in range wins and ends the loop, so list order 0 to 3
                    // breaks ties.
                    if (distance < (AIOE.getWidthOfBall() * 2)) {
                        touchMode = TouchMode.DRAG;
                        balID = AIOE.getID();
                        // A hit on another ball ends the loop before the armed ball is checked,
                        // so cancel the arming here.
                        if (canDelet) {
                            addIconOnEnds.get(deleteBallID).setBitmap(R.drawable.ic_ecllipse_end);
                            canDelet = false;
                        }
                        // Balls 1 and 3 form one diagonal and balls 0 and 2 the other; the grabbed
                        // ball's pair becomes the fixed source when ACTION_MOVE rebuilds the
                        // rectangle.
                        if (balID == 1 || balID == 3) {
                            groupId = 2;
                        } else {
                            groupId = 1;
                        }
                        mMotionDownX = X;
                        mMotionDownY = Y;
                        mScrollX = AIOE.getX();
                        mScrollY = AIOE.getY();
                        break;
                    } else {
                        // A press inside the oval's box that hits no handle starts moving the
                        // whole shape, anchored at point1; a handle hit later in the same loop
                        // still overrides this with DRAG.
                        if (isInside(X, Y)) {
                            touchMode = TouchMode.MOVE;
                            mMotionDownX = X;
                            mMotionDownY = Y;
                            mScrollX = point1.x;
                            mScrollY = point1.y;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                // Lifting or cancelling schedules a fresh age for the next onDraw, and true is
                // returned even when no gesture was active.
                calAge = true;
                return true;

            case MotionEvent.ACTION_MOVE:

                if (touchMode == TouchMode.MOVE) {
                    // tX and tY are where point1 would be once the finger's screen delta is turned
                    // into image units; moveX and moveY are the step from point1's current
                    // position to there.
                    float tX = mScrollX + (X - mMotionDownX) / zoomX;
                    float tY = mScrollY + (Y - mMotionDownY) / zoomY;

                    float moveX = tX - point1.x;
                    float moveY = tY - point1.y;
                    // Shrinks the step so no handle leaves the visible canvas, whose edges map to
                    // (0 - offset) / zoom and (canvas size - offset) / zoom in image space.
                    // Example: with zoom 2 and offset 0, a handle at x = 10 and moveX = -15 gives
                    // 10 - 15 < 0, so moveX becomes -10.
                    for (AddIconOnEnd AIOE : addIconOnEnds) {
                        if (AIOE.getX() + moveX < (0 - offsetX) / zoomX) {
                            moveX = (float) ((0 - offsetX) / zoomX - AIOE.getX());
                        } else if (AIOE.getX() + moveX > (canvasWidth - offsetX) / zoomX) {
                            moveX = (float) ((canvasWidth - offsetX) / zoomX - AIOE.getX());
                        }
                        if (AIOE.getY() + moveY < (0 - offsetY) / zoomY) {
                            moveY = (float) ((0 - offsetY) / zoomY - AIOE.getY());
                        } else if (AIOE.getY() + moveY > (canvasHeight - offsetY) / zoomY) {
                            moveY = (float) ((canvasHeight - offsetY) / zoomY - AIOE.getY());
                        }
                    }

                    // The step is cut to whole image units, like every stored coordinate, and
                    // added to all four handles so the shape keeps its size.
                    for (AddIconOnEnd AIOE : addIconOnEnds) {
                        AIOE.setX(AIOE.getX() + (int) moveX);
                        AIOE.setY(AIOE.getY() + (int) moveY);
                    }
                } else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        float tX = mScrollX + (X - mMotionDownX) / zoomX;
                        float tY = mScrollY + (Y - mMotionDownY) / zoomY;

                        // Clamps the dragged handle to the visible canvas edges, converted to
                        // image coordinates.
                        if (tX * zoomX + offsetX < 0) {
                            tX = (float) ((0 - offsetX) / zoomX);
                        } else {
                            if (tX * zoomX + offsetX > canvasWidth) {
                                tX = (float) ((canvasWidth - offsetX) / zoomX);
                            }
                        }
                        if (tY * zoomY + offsetY < 0) {
                            tY = (float) ((0 - offsetY) / zoomY);
                        } else {
                            if (tY * zoomY + offsetY > canvasHeight) {
                                tY = (float) ((canvasHeight - offsetY) / zoomY);
                            }
                        }
                        addIconOnEnds.get(balID).setX((int) tX);
                        addIconOnEnds.get(balID).setY((int) tY);

                        // Places the other two handles at the remaining corners of the
                        // axis-aligned rectangle spanned by the grabbed diagonal pair. Example:
                        // with ball 0 at (10,20) and ball 2 dragged to (50,80), ball 1 goes to
                        // (10,80) and ball 3 to (50,20).
                        if (groupId == 1) {//ball number 1 3
                            addIconOnEnds.get(1).setX(addIconOnEnds.get(0).getX());
                            addIconOnEnds.get(1).setY(addIconOnEnds.get(2).getY());
                            addIconOnEnds.get(3).setX(addIconOnEnds.get(2).getX());
                            addIconOnEnds.get(3).setY(addIconOnEnds.get(0).getY());
                        } else {//ball number 0 2
                            addIconOnEnds.get(0).setX(addIconOnEnds.get(1).getX());
                            addIconOnEnds.get(0).setY(addIconOnEnds.get(3).getY());
                            addIconOnEnds.get(2).setX(addIconOnEnds.get(3).getX());
                            addIconOnEnds.get(2).setY(addIconOnEnds.get(1).getY());
                        }
                    }
                }
                break;
        }

        // True while a gesture is active, which tells the caller the touch was consumed.
        return touchMode != TouchMode.NONE;


    }

    /**
     * Only a long press inside the oval's box arms deletion. It picks the handle with the smallest
     * x and, of the two sharing that x, the smaller y. It swaps that handle's icon and sets
     * canDelet so the next ACTION_DOWN can confirm or cancel.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {
        float x = event.getX();
        float y = event.getY();
        if (isInside(x, y)) {
            float X[] = {addIconOnEnds.get(0).getX(), addIconOnEnds.get(1).getX(), addIconOnEnds.get(2).getX(), addIconOnEnds.get(3).getX()};
            Arrays.sort(X);
            int[] twoBallId = new int[2];
            int j = 0;
            // Collects the IDs of the handles on the leftmost x and expects exactly two of them,
            // as the rectangle rebuild in onTouchEvent lays them out.
            for (int i = 0; i < 4; i++) {
                if (addIconOnEnds.get(i).getX() == X[0]) {
                    twoBallId[j] = addIconOnEnds.get(i).getID();
                    j++;
                }
            }
            float Y[] = {addIconOnEnds.get(twoBallId[0]).getY(), addIconOnEnds.get(twoBallId[1]).getY()};
            Arrays.sort(Y);//升序
            // When the two y values are equal, the first of the pair is chosen.
            if (addIconOnEnds.get(twoBallId[0]).getY() == Y[0]) {
                addIconOnEnds.get(twoBallId[0]).setBitmap(R.drawable.delete_icon);
                deleteBallID = twoBallId[0];
            } else {
                addIconOnEnds.get(twoBallId[1]).setBitmap(R.drawable.delete_icon);
                deleteBallID = twoBallId[1];
            }
            canDelet = true;
            return true;
        } else
            return false;

    }

    /**
     * Whether a screen point lies inside the ellipse's bounding box.
     */

    private boolean isInside(float x, float y) {
        // Because the comparisons are strict, points on the edge, and every point of a zero-size
        // box, count as outside.
        if ((x > ovalLeft && x < ovalRight) && (y > ovalTop && y < ovalBottom)) {
            return true;
        } else
            return false;

    }

    /**
     * Recolours both the oval outline and the labels.
     */
    public void setOBACColor(int color) {
        paint.setColor(color);
        perimeterText.setColor(color);
    }

    public void setTextY(float Y) {
        textPerimeterY = Y;
    }

    public void setDoDelet(boolean delet) {
        doDelet = delet;

    }

    /**
     * True once an armed handle has been tapped; it stays true until setDoDelet clears it.
     */
    public boolean getDoDelet() {
        return doDelet;
    }

    public void setPerimeterTextNum(String textNum) {
        perimeterTextNum = textNum;
    }

    /**
     * Formatted perimeter from the most recent onDraw, or null before the first draw.
     */
    public String getPerimeterValue() {
        return perimeterValue;
    }

    public String getFetalAge() {
        return ageValue;
    }

    /**
     * Returns the raw interpolated week value as text, such as 12.305..., or "---" while the shown
     * age is out of range or not yet computed.
     */
    public String getAge() {
        if (ageValue.equals("---"))
            return "---";
        else
            return age + "";
    }

    /**
     * Type 20 loads the ob_ac table and type 21 the ob_hc table; any other value leaves
     * ACArrayList empty, and the first get(0) in calculateAge then throws
     * IndexOutOfBoundsException. Clearing first lets a second call refill the lists without
     * duplicate entries.
     */
    private void initChart(int type) {

        ACArrayList.clear();
        ACFAArrayList.clear();
        ACGAArrayList.clear();
        switch (type) {
            case 20:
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
                ACArrayList.add(34.72370f);
                ACArrayList.add(35.13200f);
                break;
            case 21:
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
                ACArrayList.add(34.43670f);
                ACArrayList.add(34.61280f);
                break;
        }
        // Age axis shared by both types, matched to the measurement table by index.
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
     * Finds the measure in the ascending ACArrayList and linearly interpolates the age between
     * neighbouring entries. Example with type 20: 5.0 lies between 4.58288 (12 weeks) and 5.26562
     * (12.5 weeks), giving 12 + 0.41712 × 0.5 / 0.68274 ≈ 12.305.
     */
    private String calculateAge(double measure) {
        // A value outside the table range gives "---" and leaves age at its previous value.
        if (measure < ACArrayList.get(0))
            return "---";
        else if (measure > ACArrayList.get(ACArrayList.size() - 1)) {
            return "---";
        }

        for (int i = 0; i < ACArrayList.size(); i++) {

            // An exact hit at i = 0 takes this branch, so i - 1 below is never -1 for input in
            // range.
            if (measure == ACArrayList.get(i)) {
                age = ACGAArrayList.get(i);
                break;
            } else if (measure < ACArrayList.get(i)) {
                age = ACGAArrayList.get(i - 1) + (measure - ACArrayList.get(i - 1)) * ((ACGAArrayList.get(i) - ACGAArrayList.get(i - 1)) / (ACArrayList.get(i) - ACArrayList.get(i - 1)));
                break;
            }
        }
        // Whole weeks plus the fraction as days, rounded up: 12.305 gives 0.305 × 7 ≈ 2.14, so 3
        // days and "12W 3D". A fraction above 6/7 rounds up to 7 days, which rolls over to the
        // next week with 0 days.
        int pt = (int) Math.floor(age);
        int d = (int) Math.ceil((age - Math.floor(age)) * 7);
        if (d == 7) {
            d = 0;
            pt++;
        }
        return pt + "W " + d + "D";
    }
}
