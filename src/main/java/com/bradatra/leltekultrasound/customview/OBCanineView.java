/*
 * Draws and edits a two-point obstetric distance measurement for canine scans over an image shown
 * through a pan/zoom matrix, and turns the length into a gestational age and a due date. Both end
 * points and their midpoint are kept in image coordinates, and every drawing and touch method
 * converts them to screen coordinates with the matrix translate and scale values passed in as
 * mValue, where screen = scale * point + translate. init must run first, then startOBCanine or
 * startImportOBCanine places the points. After that, onTouchEvent and onLongPress update the
 * points, touch mode and delete flags that the next onDraw renders. The age is recomputed in
 * onDraw only when calAge is set, which both placement and lifting the finger do.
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
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.leltekultrasound.manager.MeasurementManagerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class OBCanineView extends MeasurementManagerView {

    /**
     * NONE means the last press hit no handle, MOVE means the midpoint was grabbed and both ends
     * translate together, and DRAG means a single end point follows the finger; onTouchEvent
     * returns false only in NONE.
     */
    enum TouchMode{
        NONE,
        MOVE,
        DRAG,
    }

    Paint endPoints;
    private Context _context;
    private Canvas canvas;
    private Paint labelPaint;
    private String distanceTextNum;
    private String distanceTextIdx;
    private int color;
    private String distanceValue;

    private int canvasWidth;
    private int canvasHeight;

    private int mOffsetx;
    private int mOffsety;

    private float mScrollX;
    private float mScrollY;
    private float mMotionDownX;
    private float mMotionDownY;
    /**
     * Created by a long press near the midpoint; it wraps pointDelete, so its setX and setY move
     * the point at which the delete mark is drawn.
     */
    private DeleteIcons deleteBall;
    private Point pointDelete;
    private Point pointMid;
    /**
     * Index into plusIcons of the end point that carries the delete mark; onLongPress picks the
     * point with the smaller y.
     */
    private int deleteBallID;
    private boolean canDelete = false;     //CAN DELETE DOT
    private boolean doDelete = false;   //DOT IS DELETED

    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Set when the points are placed or a touch ends; onDraw clears it so calculateAge runs once
     * per change rather than on every frame.
     */
    private boolean calAge = false;

    // Distance between the two end points, computed from the X/Y scale and offset of the view matrix
    private double distance;
    private String ageValue = "---";
    private String eddValue = "---";       //for EDD
    private String OBTypeName = "";
    private double age;
    private int OBType;
    /**
     * Linear coefficients chosen by initChart, giving age in days = mGAMultiplier * distance +
     * mGABase; an unknown type keeps 1 and 0, so the age equals the distance.
     */
    private int mGAMultiplier = 1;
    private int mGABase = 0;

    private double radCircle;
    Point point1;
    Point point2;

    private DisplayMetrics displayMetrics;

    Paint textDraw;
    private Paint paint;
    private Path mPath;

    private int measureValueCnt = 2;

    public void init(Context context, int OBType) {
        _context = context;
        this.OBType = OBType;
        textDraw = new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40);

        displayMetrics = context.getResources().getDisplayMetrics();

        //---set up the paint for use with the Canvas---
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);

        //---dashed line effect---
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(25);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeWidth(2);

        distance = 0;
        mPath = new Path();
        endPoints = new Paint();

        point1 = new Point();
        point2 = new Point();
        // The icons are built around point1 and point2 in that order, so index 0 is the first end
        // point and index 1 the second; onDraw and onLongPress rely on this order.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point2));
        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid,0);

        // Screen-pixel offset applied while dragging an end point, converted from 17 dp by dip2px.
        mOffsetx = dip2px(_context,17);
        mOffsety = dip2px(_context,17);

        initChart(OBType);
    }

    /**
     * Places a fresh measurement: the first point at one third of the canvas width and height in
     * screen space and the second 100 screen pixels to its right, each converted back to image
     * coordinates by inverting screen = scale * p + translate. Example: a 900 x 600 canvas with
     * translate 0 and scale 1.5 gives point1 (200, 133) and point2 (266, 133).
     */
    public void startOBCanine(int viewW, int viewH, float[] mValue) {
        float offsetX = mValue[Matrix.MTRANS_X];
        float autoScaleX = mValue[Matrix.MSCALE_X];
        float offsetY = mValue[Matrix.MTRANS_Y];
        float autoScaleY = mValue[Matrix.MSCALE_Y];

        canvasWidth = viewW;
        canvasHeight = viewH;
        point1.x = (int) ((canvasWidth / 3 - offsetX) / autoScaleX);
        point1.y = (int) ((canvasHeight / 3 - offsetY) / autoScaleY);
        point2.x = (int) ((canvasWidth / 3 + 100 - offsetX) / autoScaleX);
        point2.y = (int) ((canvasHeight / 3 - offsetY) / autoScaleY);

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        calAge = true;
    }

    /**
     * Restores a saved measurement whose points are already in image coordinates, so no matrix is
     * applied; the midpoint is derived and the age is flagged for recalculation.
     */
    public void startImportOBCanine(int viewW, int viewH, int point1X, int point1Y, int point2X, int point2Y) {
        canvasWidth = viewW;
        canvasHeight = viewH;
        point1.x = point1X;
        point1.y = point1Y;
        point2.x = point2X;
        point2.y = point2Y;

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        calAge = true;
    }

    /**
     * Renders the distance label, the fetal age line when not frozen, the dashed connecting line
     * while a handle is held, both end icons with their type labels and, when armed, the delete
     * mark. distance and distanceValue are refreshed on every call, so getDistance and
     * getDistanceValue reflect the last drawn frame.
     */
    public void onDraw(Canvas canvas, float[] mValue, double mPixelsPerCM, boolean isFrozen) {
        float offsetX = mValue[Matrix.MTRANS_X];
        float autoScaleX = mValue[Matrix.MSCALE_X];
        float offsetY = mValue[Matrix.MTRANS_Y];
        float autoScaleY = mValue[Matrix.MSCALE_Y];

        float pt1x = autoScaleX * point1.x + offsetX;
        float pt1y = autoScaleY * point1.y + offsetY;
        float pt2x = autoScaleX * point2.x + offsetX;
        float pt2y = autoScaleY * point2.y + offsetY;

        // Example: ends 30 and 40 screen pixels apart in x and y give a 50 pixel length; with
        // mPixelsPerCM at 0.02 the distance is 1.0 and the label reads 1.0cm.
        distance = Math.sqrt(Math.pow(pt2x - pt1x, 2) + Math.pow(pt2y - pt1y, 2)) * mPixelsPerCM;
        distanceValue = String.format(Locale.ENGLISH, "%.1f",distance);

        canvas.drawText(OBTypeName + " " + distanceValue + "cm", UiHelper.getMeasureXOffset(), textDistanceY, textDraw);

        //ageAndEDDCalculate
        if(!isFrozen){
            // While an end point is dragged, the age shows as --- instead of being recomputed for
            // every intermediate length; once the finger lifts, calAge triggers one fresh
            // calculation.
            if(touchMode == TouchMode.DRAG) {
                canvas.drawText(_context.getString(R.string.ob_fetal_age)  + " ---", UiHelper.getMeasureXOffset(), textDistanceY + 50, textDraw);
            }else{
                if (calAge) {
                    calAge = false;
                    //ageValue is set and calculated according to the ultrasound measurement size(distance)
                    ageValue = calculateAge(distance);
                }
                canvas.drawText(_context.getString(R.string.ob_fetal_age)  + " " + ageValue, UiHelper.getMeasureXOffset(), textDistanceY + 50, textDraw);
            }
        }

        // The dashed line appears only while a handle is held; otherwise only the icons and labels
        // mark the measurement.
        if ((touchMode == TouchMode.MOVE) || (touchMode == TouchMode.DRAG)) {
            mPath.reset();
            mPath.moveTo(pt1x, pt1y);
            mPath.lineTo(pt2x, pt2y);
            canvas.drawPath(mPath, paint);
        }

        float left;
        float top;
        for (PlusIcons circlePoint : plusIcons) {
            float iconX = autoScaleX * circlePoint.getX() + offsetX;
            float iconY = autoScaleY * circlePoint.getY() + offsetY;

            // Both icons are centred on their points using the width of the first icon's bitmap.
            left = (iconX - (plusIcons.get(0).getWidthOfBall() / 2));
            top = (iconY - (plusIcons.get(0).getWidthOfBall() / 2));

            canvas.drawBitmap(circlePoint.getBitmap(), left, top, endPoints);
        }

        float midX = pointMid.x;
        float midY = pointMid.y;
        float x = midBall.getWidthOfBall() / 2;
        float y = midBall.getWidthOfBall() / 2;

        // label both end points with the OB type name
        canvas.drawText(OBTypeName, pt1x, pt1y - plusIcons.get(0).getWidthOfBall() / 2.0f, labelPaint);
        canvas.drawText(OBTypeName, pt2x, pt2y - plusIcons.get(1).getWidthOfBall() / 2.0f, labelPaint);

        // when the measurement is selected for deletion, draw the delete mark at the chosen dot
        if (canDelete == true) {
            // Moves pointDelete, which deleteBall wraps, to 10 image units above the chosen end
            // point before it is converted to screen space.
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);

            float xPos = (autoScaleX * pointDelete.x + offsetX);
            float yPos = (autoScaleY * pointDelete.y + offsetY);
            left = (xPos - (deleteBall.getWidthOfBall() / 2));
            top = (yPos - (deleteBall.getWidthOfBall() / 2));
            canvas.drawBitmap(deleteBall.getBitmap(), left, top, endPoints);
        }
    }

    /**
     * End-point handles in point1, point2 order; balID and deleteBallID are used as indexes into
     * this list.
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private AddIconOnEnd midBall;
    /**
     * Index of the end point grabbed on the last ACTION_DOWN, or -1 when the press missed both.
     */
    private int balID = 0;

    /**
     * Hit-tests handles in screen pixels but stores the results in image coordinates; the return
     * value is true only while touchMode is MOVE or DRAG.
     */
    public boolean onTouchEvent(MotionEvent event, float[] mValue) {

        float offsetX = mValue[Matrix.MTRANS_X];
        float autoScaleX = mValue[Matrix.MSCALE_X];
        float offsetY = mValue[Matrix.MTRANS_Y];
        float autoScaleY = mValue[Matrix.MSCALE_Y];

        int maskedAction = event.getAction();
        int pt;

        pt = (int) event.getX();
        int py = (int) event.getY();

        // Masking strips the pointer index, so secondary-finger events map to their base actions;
        // ACTION_POINTER_UP is ignored.
        switch (maskedAction & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                touchMode = TouchMode.NONE;
                float pt1x, pt1y;
                double l1;
                balID = -1;

                // A handle counts as hit within twice its bitmap width of the touch; the loop
                // stops at the first hit, so where both ends overlap the first end point wins.
                for (PlusIcons circlePoints : plusIcons) {
                    pt1x = (autoScaleX * circlePoints.getX() + offsetX);
                    pt1y = (autoScaleY * circlePoints.getY() + offsetY);

                    double lineDistance = Math.sqrt((Math.pow((float) (pt1x - pt), 2) + Math.pow((float) (pt1y - py), 2)));
                    // When the loop reaches the icon whose ID is deleteBallID, a press within the
                    // hit radius confirms deletion through doDelete and swaps in the second delete
                    // bitmap, and any other press disarms the mark.
                    if (canDelete == true) {
                        if (circlePoints.getID() == deleteBallID) {
                            if (lineDistance < (circlePoints.getWidthOfBall() * 2)) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelete = true;
                                canDelete = false;
                            } else {
                                canDelete = false;
                            }
                        }
                    }
                    if (lineDistance < (circlePoints.getWidthOfBall() * 2)) {
                        balID = circlePoints.getID();
                        touchMode = TouchMode.DRAG;
                        // The down position and the handle's image position are stored so each
                        // ACTION_MOVE computes an absolute target from the total finger travel,
                        // which keeps rounding from piling up across events.
                        mMotionDownX = pt;
                        mMotionDownY = py;

                        mScrollX = circlePoints.getX();
                        mScrollY = circlePoints.getY();
                        break;
                    }
                }

                // The midpoint is tested after the end points, so a press near both switches to
                // MOVE and translates the whole line rather than one end.
                pt1x = (float) (autoScaleX * pointMid.x + offsetX);
                pt1y = (float) (autoScaleY * pointMid.y + offsetY);
                l1 = Math.sqrt(Math.pow(pt1x - pt, 2) + Math.pow(pt1y - py, 2));
                if (l1 < (midBall.getWidthOfBall() * 2)) {
                    touchMode = TouchMode.MOVE;

                    mMotionDownX = pt;
                    mMotionDownY = py;

                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // make sure the viewer is not left in drag mode after the touch leaves the screen
                touchMode = TouchMode.NONE;
                // Requests one age calculation on the next onDraw for the final position.
                calAge = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {

                    // Example: scale 2, midpoint grabbed at image x 100 with the finger down at
                    // screen x 250; at screen x 270 the target is 100 + 20 / 2 = 110, and xChange
                    // is that target minus the current midpoint.
                    float x1 = mScrollX + ((pt - mMotionDownX) / autoScaleX);
                    float y1 = mScrollY + ((py - mMotionDownY) / autoScaleY);

                    float xChange = x1 - pointMid.x;
                    float yChange = y1 - pointMid.y;

                    // limit the move so that both end points stay inside the canvas
                    for (PlusIcons pluspoint : plusIcons) {
                        // The bounds are the canvas edges in image coordinates, (0 - translate) /
                        // scale and (size - translate) / scale; the shift is shortened so an icon
                        // that would cross an edge lands exactly on it.
                        if ((pluspoint.getX() + xChange) < ((0 - offsetX) / autoScaleX)) {
                            xChange = ((0 - offsetX) / autoScaleX) - (pluspoint.getX());
                        } else if ((pluspoint.getX() + xChange) > ((canvasWidth - offsetX) / autoScaleX)) {
                            xChange = ((canvasWidth - offsetX) / autoScaleX) - ((pluspoint.getX()));
                        }
                        if ((pluspoint.getY() + yChange) < ((0 - offsetY) / autoScaleY)) {
                            yChange = ((0 - offsetY) / autoScaleY) - ((pluspoint.getY()));
                        } else if ((pluspoint.getY() + yChange) > ((canvasHeight - offsetY) / autoScaleY)) {
                            yChange = ((canvasHeight - offsetY) / autoScaleY) - ((pluspoint.getY()));
                        }
                    }

                    for (PlusIcons pluspoint : plusIcons) {
                        // The shift is truncated toward zero before it is applied, so a move of
                        // less than one image unit does nothing and both ends always shift by the
                        // same whole amount.
                        pluspoint.setX((int) (pluspoint.getX() + (int) xChange));
                        pluspoint.setY((int) (pluspoint.getY() + (int) yChange));
                    }
                    // calculate the middle point after plus icons move
                    pointMid.x = (point1.x + point2.x) / 2;
                    // Rederived from point1 and point2, the points the icons were built around, so
                    // the MOVE handle stays between the ends.
                    pointMid.y = (point1.y + point2.y) / 2;

                } else if (touchMode == TouchMode.DRAG) {
                    int mid = balID;
                    if (mid > -1) {

                        // The dot lands mOffsetx, mOffsety screen pixels up and left of the grab
                        // point plus finger travel, so it jumps by that amount on the first move.
                        float x1 = (mScrollX + ((pt - mMotionDownX) / autoScaleX)) - mOffsetx / autoScaleX;
                        float y1 = (mScrollY + ((py - mMotionDownY) / autoScaleY)) - mOffsety / autoScaleY;

                        // Clamping here works in screen space: a target left of or above the view,
                        // or past canvasWidth or canvasHeight, is pinned to that edge converted
                        // back to image units.
                        if ((x1 * autoScaleX + offsetX) < 0) {
                            x1 = ((0 - offsetX) / autoScaleX);
                        } else if ((x1 * autoScaleX + offsetX) > canvasWidth) {
                            x1 = ((canvasWidth - offsetX) / autoScaleX);
                        }
                        if ((y1 * autoScaleY + offsetY) < 0) {
                            y1 = ((0 - offsetY) / autoScaleY);
                        } else if ((y1 * autoScaleY + offsetY) > canvasHeight) {
                            y1 = ((canvasHeight - offsetY) / autoScaleY);
                        }

                        // mid and balID hold the same value, so both setters update the same end
                        // point.
                        plusIcons.get(mid).setX((int) x1);
                        plusIcons.get(balID).setY((int) y1);
                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;

                    }
                }
                break;
        }

        if (touchMode == TouchMode.NONE)
            return false;
        else
            return true;
    }

    /**
     * Arms deletion when the press lands within twice the first end icon's width of the midpoint,
     * decoding a new delete mark each time. The mark goes on point1 when its y is smaller,
     * otherwise on point2. Returns true whether or not the press hit.
     */
    public boolean onLongPress(MotionEvent event, float[] mValue) {
        float pt1x, pt1y;
        float offsetX = mValue[Matrix.MTRANS_X];
        float autoScaleX = mValue[Matrix.MSCALE_X];
        float offsetY = mValue[Matrix.MTRANS_Y];
        float autoScaleY = mValue[Matrix.MSCALE_Y];

        float radiusDistance;
        float pt;
        float py;

        pt = event.getX();
        py = event.getY();

        pt1x = (float) (autoScaleX * pointMid.x + offsetX);    //mid point x
        pt1y = (float) (autoScaleY * pointMid.y + offsetY);    //mid point y

        radiusDistance = (float) Math.sqrt(Math.pow(pt1x - pt, 2) + Math.pow(pt1y - py, 2));
        radCircle = Math.sqrt((Math.pow((float) (pt1x - pt), 2) + Math.pow((float) (pt1y - py), 2)));

        if (radiusDistance < (plusIcons.get(0).getWidthOfBall() * 2)) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelete = true;
            if (point1.y < point2.y) {
                deleteBallID = 0;
            } else {
                deleteBallID = 1;
            }
        }
        return true;

    }

    /**
     * Applies one colour to the line, text and label paints and swaps the end icons to a matching
     * bitmap.
     */
    public void setMeasureColor(int color) {
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);
        labelPaint.setColor(color);
        setPlusIconsRes(color);
    }

    /**
     * Only yellow, green (including #84fc5d), magenta and #FFB33D have tinted icons; any other
     * colour falls back to the ic_add_raster bitmap.
     */
    private void setPlusIconsRes(int color) {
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
     * Value from the last onDraw, so it stays zero until the first draw after init.
     */
    public float getDistance() {
        return (float) distance;
    }

    public boolean getDoDelete() {
        return doDelete;
    }
    public void setDistanceTextNum(String distanceText)
    {
        distanceTextNum = distanceText;
    }
    public void setDistanceTextIdx(String distanceText)
    {
        distanceTextIdx = distanceText;
    }
    public String getDistanceValue() {
        return distanceValue;
    }
    public String getFetalAge() {
        return ageValue;
    }
    /**
     * Returns the unformatted day count behind the age, or --- while ageValue is still the
     * placeholder; age is set only by calculateAge.
     */
    public String getAge() //getAge, not getFetalAge
    {
        if(ageValue.equals("---"))
        {
            return "---";
        } else {
            return "" + age;
        }
    }
    /**
     * Updated together with ageValue by calculateAge, and stays --- until the first calculation.
     */
    public String getEDDAge()
    {
        return eddValue;
    }

    /**
     * Types 57 to 60 select the ob_gs, ob_crl, ob_hd and ob_bd labels with their coefficients; any
     * other type leaves an empty name and the 1 and 0 defaults.
     */
    private void initChart(int type) {
        switch (type) {
            case 57:
                OBTypeName = _context.getString(R.string.ob_gs);
                mGAMultiplier = 6;
                mGABase = 20;
                break;
            case 58:
                OBTypeName = _context.getString(R.string.ob_crl);
                mGAMultiplier = 3;
                mGABase = 27;
                break;
            case 59:
                OBTypeName = _context.getString(R.string.ob_hd);
                mGAMultiplier = 15;
                mGABase = 20;
                break;
            case 60:
                OBTypeName = _context.getString(R.string.ob_bd);
                mGAMultiplier = 7;
                mGABase = 29;
                break;
            default:
                break;
        }
    }

    /**
     * Example: CRL (multiplier 3, base 27) with a 2.0 distance gives 33 days, shown as 4W 5D, and
     * calculateEDD(33) is called. The unrounded value stays in age for getAge.
     */
    private String calculateAge(double distance) {
        age = mGAMultiplier * distance + mGABase;
        int tAge = (int) Math.round(age);

        int week = tAge / 7;
        int day =  tAge % 7;
        eddValue = calculateEDD(tAge); //EDD CALCULATION
        return week + "W " + day + "D";
    }

    /**
     * Adds 63 minus the age in days to today's date and formats the result as MM/dd/yyyy; an age
     * above 63 gives a negative difference and so a past date. Example: age 33 gives today plus 30
     * days.
     */
    private String calculateEDD(int age)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        int dayDifference = 63 - age; //difference between 63 days and current age
        calendar.add(Calendar.DATE, dayDifference); //add the difference in days
        Date date = calendar.getTime();
        String updatedDate = simpleDateFormat.format(date);
        return updatedDate;
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 17 dp at density
     * 2.625 is 44.625, plus 0.5 gives 45.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A bitmap paired with a Point it holds by reference, so setX and setY move the caller's
     * point; setDeleteBitmap decodes the new image with the stored context.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;

        private DeleteIcons(Context context, int resDrawableId, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resDrawableId);
            this.mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setDeleteBitmap(int resId) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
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
     * Sets the bounds used by the clamping in onTouchEvent; they stay until this or a start method
     * replaces them.
     */
    public void setCanvasWandH(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    /**
     * Returns the live field rather than a copy, so a caller changing it moves the measurement.
     */
    public Point getMeasurePoint1(){
        return point1;
    }
    public Point getMeasurePoint2(){
        return point2;
    }
    public int getMeasureColor(){
        return color;
    }

    @Override
    public int getMeasureValueCnt() {
        return measureValueCnt;
    }

    /**
     * Names the record by OBType, and any type other than 57 to 60 exports an empty title. The
     * export carries both points in image coordinates, the last drawn distance, the colour, the
     * unit cm and the formatted fetal age.
     */
    @Override
    public JSONObject toExportJson(){
        String measureTitle ="" ;
        switch (this.OBType){
            case 57:
                measureTitle = "Distance_OB_CANINE_GS";
                break;
            case 58:
                measureTitle = "Distance_OB_CANINE_CRL";
                break;
            case 59:
                measureTitle = "Distance_OB_CANINE_HD";
                break;
            case 60:
                measureTitle = "Distance_OB_CANINE_BD";
                break;
        }

        return JsonData.getDistanceWithOBGA(measureTitle,getMeasurePoint1().x,getMeasurePoint1().y,
                getMeasurePoint2().x,getMeasurePoint2().y,getDistance(),getMeasureColor(),"cm",getFetalAge() );
    }

}
