/*
 * Draws and edits a distance measurement on a zoomable image. Two endpoint handles and a middle
 * handle are kept in image coordinates. On every draw and touch they are mapped to screen pixels
 * using the translation and scale from the caller's matrix values. init builds the paints and
 * handles and picks an age formula, and startMeasure places a vertical line. onDraw then measures
 * the screen-space length times measureValue and prints it, plus a fetal age and a calculateEDD
 * date for types that have a formula. onTouchEvent moves the whole line or drags one endpoint
 * within the canvas, while onLongPress on the middle arms a delete icon whose later tap sets the
 * flag read by getDoDelete.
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
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.manager.MeasurementManagerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * lineStart and lineEnd are the same Point objects held by the two PlusIcons, so moving an icon
 * moves the line end directly, and lineMid must be recomputed after each change.
 */
public class OBDistanceView extends MeasurementManagerView {

    private Context _context;

    /**
     * Screen size in pixels, set by startMeasure or setCanvasWandH; touch handling clamps handles
     * to it, so zero values pin every handle to the left or top screen edge.
     */
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Last length computed by onDraw: the screen-pixel distance between the endpoints times the
     * caller's measureValue.
     */
    private double distance;
    private double radCircle;
    private DisplayMetrics displayMetrics;

    /* for delete points */
    private boolean canDelete = false;
    private boolean doDelete = false;
    private DeleteIcons deleteBall;
    private Point pointDelete;

    private AddIconOnEnd lineMidBall;

    private Canvas canvas;
    private android.graphics.Paint paint;
    android.graphics.Paint endPoints;

    Point lineStart;
    private Point lineMid;
    Point lineEnd;

    private android.graphics.Paint mTextPaint1;
    private android.graphics.Paint labelPaint;

    /**
     * Holds exactly two icons after init, index 0 over lineStart and index 1 over lineEnd; balID
     * and deleteBallID index this list, which relies on each icon's ID equaling its position.
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();

    /**
     * Screen position of the press that started a move or drag.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * Image-space position of the grabbed handle at that press; new positions are this plus the
     * finger's screen travel divided by the scale.
     */
    private float mScrollX, mScrollY;

    /**
     * List index of the endpoint being dragged, or -1 when the press hit none.
     */
    private int balID = 0;
    /**
     * Stays 0 in the shown code, so the delete icon is placed at, and triggered from, the start
     * point.
     */
    private int deleteBallID = 0;
    /**
     * 1 while a handle is held, which makes onDraw draw the dashed line between the endpoints.
     */
    private int showDash = 0;
    private int mOffsetX;
    private int mOffsetY;

    enum TouchMode { NONE, MOVE, DRAG }
    private TouchMode touchMode = TouchMode.NONE;

    private String distanceValue;
    public String getDistanceValue() {
        return distanceValue;
    }
    private int distanceTextIdx;
    private int color1;
    private android.graphics.Paint paintFlow;
    private Path mPath;

    /**
     * 2 when the type shows a fetal age besides the distance, 1 otherwise; each initChart call
     * resets it.
     */
    private int measureValueCnt = 1;
    @Override
    public int getMeasureValueCnt() {
        return measureValueCnt;
    }

    private String OBTypeName = "";
    /**
     * Age in weeks is mGABase + distance * mGAMultiplier; both keep their previous values when
     * initChart gets a type it does not list.
     */
    private double mGAMultiplier = 1;
    private double mGABase = 0;
    private boolean displayGA = false;
    int spaceWidth = 60;
    /**
     * Age in weeks from the last calculateAge call.
     */
    private double age;
    public String getAge() {
        // Reports "---" until an age has been computed, otherwise the raw weeks value such as
        // 14.9, not the weeks-and-days text.
        if (ageValue.equals("---")) {
            return "---";
        } else {
            return ""+age;
        }
    }
    /**
     * Date text in MM/dd/yyyy from the last age computation, or "---" before any.
     */
    public String getEDDAge() {
        return eddValue;
    }

    private String ageValue = "---";
    private String eddValue = "---";

    public String getFetalAge() {
        return ageValue;
    }

    /**
     * Must run before any other call, since it creates the paints, the endpoint Points and their
     * icons. The icons draw their IDs from a static counter, so they get IDs 0 and 1 only while
     * icons are always constructed in pairs.
     */
    public void init(Context context, int typeIdx, String OBTypeName) {
        _context = context;
        this.OBTypeName = OBTypeName;
        displayMetrics = _context.getResources().getDisplayMetrics();

        paint = new android.graphics.Paint();
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        paint.setAntiAlias(true);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        // Dashes of 5 px with 20 px gaps at phase 10; the paint starts white and takes color1 only
        // after its first use in onDraw.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));

        // text paint
        mTextPaint1 = new android.graphics.Paint();
        mTextPaint1.setTextSize(40);
        mTextPaint1.setAntiAlias(true);
        mTextPaint1.setColor(Color.GREEN);

        labelPaint = new android.graphics.Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(30);
        labelPaint.setColor(0xff00ff00);

        labelPaint.setStyle(android.graphics.Paint.Style.STROKE);
        labelPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        labelPaint.setStrokeWidth(2);

        paintFlow = new Paint();
        paintFlow.setStyle(android.graphics.Paint.Style.STROKE);
        paintFlow.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        paintFlow.setAntiAlias(true);

        paintFlow.setColor(Color.GREEN);
        paintFlow.setStrokeWidth(2);
        paintFlow.setPathEffect(new DashPathEffect(new float[]{5, 10}, 10));

        mPath = new Path();

        // ball
        endPoints = new Paint();
        lineStart = new Point();

        lineEnd = new Point();

        // Clearing keeps a repeated init from leaving more than the two icons that the index-based
        // code expects.
        plusIcons.clear();
        plusIcons.add(new PlusIcons(_context, R.drawable.ic_add_raster_green, lineStart));
        plusIcons.add(new PlusIcons(_context, R.drawable.ic_add_raster_green, lineEnd));

        lineMid = new Point();
        // onDraw does not draw this icon; its bitmap width sets the touch radius for grabbing the
        // middle of the line.
        lineMidBall = new AddIconOnEnd(_context, R.drawable.ic_ecllipse_end_green, lineMid, 0);

        // 17 dp converted to pixels: how far the dragged endpoint sits up and to the left of the
        // finger.
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);

        initChart(typeIdx);
    }

    /*
     * Selects the gestational-age formula (age = multiplier * distance + base) for the measurement type.
     */
    private void initChart(int typeIdx) {
        // Starts with no age display and one value, so only the listed types turn the age on.
        displayGA = false;
        measureValueCnt = 1;
        switch (typeIdx) {
            // Example for 65: a 2.0 cm line gives 4.9 + 2.0 * 5 = 14.9 weeks.
            case 65:
                mGAMultiplier = 5;
                mGABase = 4.9;
                displayGA = true;
                measureValueCnt = 2;
                break;
            case 71:
                mGAMultiplier = 2.5;
                mGABase = 9.0;
                displayGA = true;
                measureValueCnt = 2;
                break;
            case 70:
                mGAMultiplier = 2.7;
                mGABase = 8.6;
                displayGA = true;
                measureValueCnt = 2;
                break;
            case 69:
                mGAMultiplier = 2.7;
                mGABase = 8.7;
                displayGA = true;
                measureValueCnt = 2;
                break;
            case 73:
                mGAMultiplier = 2.6;
                mGABase = 9.2;
                displayGA = true;
                measureValueCnt = 2;
                break;
            case 72:
                mGAMultiplier = 2.6;
                mGABase = 9.0;
                displayGA = true;
                measureValueCnt = 2;
                break;
            default:
                break;
        }
    }

    /*
     * Places the initial measurement line when the measure mode starts.
     */
    public void startMeasure(int width, int height, float[] matrixValues) {
        // The matrix maps image to screen as screen = image * scale + translation; this method
        // inverts that to store image coordinates.
        float translationX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float translationY = matrixValues[Matrix.MTRANS_Y];
        float scaleY = matrixValues[Matrix.MSCALE_Y];

        canvasWidth = width;
        canvasHeight = height;

        int w = width / 2;
        int h = height / 3;
        // With an initial center the line is vertical, running from 90 screen px above that center
        // to 90 px below it.
        Point center = UsImageView.getInitialCenter(width, height, matrixValues);
        if (center != null) {
            lineStart.x = (int) ((center.x - translationX) / scaleX);
            lineStart.y = (int) ((center.y - 90 - translationY) / scaleY);
            lineEnd.x = (int) ((center.x - translationX) / scaleX);
            lineEnd.y = (int) ((center.y + 90 - translationY) / scaleY);
        } else {
            lineStart.x = (int) ((w - 200 - translationX) / scaleX);
            lineStart.y = (int) ((h * 0.65 - translationY) / scaleY);
            lineEnd.x = (int) ((w - 200 - translationX) / scaleX);
            lineEnd.y = (int) ((h * 1.25 - translationY) / scaleY);
        }
        // Both ends share an x here, so the start's x is also the midpoint's x.
        lineMid.x = lineStart.x;
        lineMid.y = (lineStart.y + lineEnd.y) / 2;

        doDelete = false;

        showDash = 0;

        // Makes the next onDraw compute the age for this new line.
        calAge = true;
    }

    /**
     * Must follow init and startMeasure, because it reads lineStart and lineEnd and, while the
     * delete icon is armed, pointDelete.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double measureValue) {

        float translationX, scaleX, translationY, scaleY;

        float px1, py1, px2, py2;
        translationX = matrixValues[Matrix.MTRANS_X];
        scaleX = matrixValues[Matrix.MSCALE_X];
        translationY = matrixValues[Matrix.MTRANS_Y];
        scaleY = matrixValues[Matrix.MSCALE_Y];

        // Endpoints in screen pixels under the current zoom and pan.
        px1 = lineStart.x * scaleX + translationX;
        py1 = lineStart.y * scaleY + translationY;
        px2 = lineEnd.x * scaleX + translationX;
        py2 = lineEnd.y * scaleY + translationY;

        float px, py, x, y;
        // draw dash line
        if (showDash == 1) {
            mPath.reset();
            mPath.moveTo(px1, py1);
            mPath.lineTo(px2, py2);
            canvas.drawPath(mPath, paint);
            // The color is applied after drawing, so a color change reaches the dashed line only
            // from the next frame on.
            paint.setColor(color1);
        }

        // draw add-on balls
        for (PlusIcons e : plusIcons) {
            px = e.getX() * scaleX + translationX;
            py = e.getY() * scaleY + translationY;
            // Every icon is centered by the first icon's width; the shown code always gives both
            // icons the same drawable.
            x = px - plusIcons.get(0).getWidthOfBall() / 2;
            y = py - plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(e.getBitmap(), x, y, endPoints);
        }

        // draw text
        distance = Math.sqrt(Math.pow(px2 - px1, 2D) + Math.pow(py2 - py1, 2D)) * measureValue;

        // Locale.ENGLISH keeps a dot as the decimal separator; the value is rounded to one
        // decimal, so 3.04 becomes "3.0".
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);
        String printValue = distanceValue + "cm";

        canvas.drawText(OBTypeName + " " + printValue, UiHelper.getMeasureXOffset(), textDistanceY, mTextPaint1);

        if (displayGA) {
            // While an endpoint is dragged the age shows "---"; it is recomputed after release
            // because ACTION_UP sets calAge.
            if (touchMode == TouchMode.DRAG) {
                canvas.drawText(_context.getString(R.string.ob_fetal_age) + " ---", UiHelper.getMeasureXOffset(), textDistanceY+50, mTextPaint1);
            } else {
                // calAge makes the age and date computation run once per placement or release
                // rather than on every frame.
                if (calAge) {
                    calAge = false;
                    ageValue = calculateAge(distance);
                }

                canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue, UiHelper.getMeasureXOffset(), textDistanceY+50, mTextPaint1);
            }
        }

        // draw name
        canvas.drawText(OBTypeName, px1, py1 - plusIcons.get(0).getWidthOfBall() / 2.0F, labelPaint);
        canvas.drawText(OBTypeName, px2, py2 - plusIcons.get(1).getWidthOfBall() / 2.0F, labelPaint);

        // draw delete icon
        if (canDelete) {

            // Moves pointDelete, which deleteBall shares, to the start point raised 10 image
            // units, then draws it centered there.
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);

            px = pointDelete.x * scaleX + translationX;
            py = pointDelete.y * scaleY + translationY;
            x = px - deleteBall.getWidthOfBall() / 2;
            y = py - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), x, y, endPoints);
        }
    }

    private boolean calAge = false;
    /**
     * Rounds the age in weeks to whole days; for example, type 71 with 4.0 cm gives 9.0 + 10.0 =
     * 19.0 weeks, 133 days, "19W 0D". It also refreshes eddValue as a side effect.
     */
    private String calculateAge(double measureValue) {
        double multiplier = mGABase + measureValue * mGAMultiplier;
        age = multiplier;
        int days = (int) Math.round(multiplier * 7);
        int weeks = days / 7;
        int dayReminder = days % 7;
        eddValue = calculateEDD(days);

        return weeks + "W " + dayReminder + "D";
    }

    /**
     * Adds 280 - days to the current date in the default time zone; 104 days gives today plus 176
     * days, and ages over 280 days give past dates.
     */
    private String calculateEDD(int days) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.DATE, 280 - days);
        String rdd = sdf.format(c1.getTime());

        return rdd;
    }

    /*  Three Touch Actions:
     *  1. NONE: nothing of the measurement is touched
     *  2. DRAG: drag the plus icons or end point
     *  3. MOVE: drag measure annotation
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {

        float translationX, scaleX, translationY, scaleY;
        float px, py;
        translationX = matrixValues[Matrix.MTRANS_X];
        scaleX = matrixValues[Matrix.MSCALE_X];
        translationY = matrixValues[Matrix.MTRANS_Y];
        scaleY = matrixValues[Matrix.MSCALE_Y];

        int x = (int) event.getX();
        int y = (int) event.getY();
        // The mask drops the pointer index bits, so multi-pointer actions not listed here change
        // nothing.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                double radius;

                // for move measurement
                px = lineMid.x * scaleX + translationX;
                py = lineMid.y * scaleY + translationY;
                radius = Math.sqrt(Math.pow(px - x, 2D) + Math.pow(py - y, 2D));
                // A hit is any press closer than twice the icon's pixel width to the handle
                // center.
                if (radius < (lineMidBall.getWidthOfBall() * 2)) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineMid.x;
                    mScrollY = lineMid.y;
                    showDash = 1;
                }
                // for drag points
                for (PlusIcons i : plusIcons) {
                    px = i.getX() * scaleX + translationX;
                    py = i.getY() * scaleY + translationY;
                    radius = Math.sqrt(Math.pow(px - x, 2D) + Math.pow(py - y, 2D));
                    // While the delete icon is armed, a press near the start point sets doDelete
                    // and swaps in the pressed icon, and any other press disarms it; the same
                    // press still goes on to the drag check below.
                    if (canDelete && (i.getID() == deleteBallID)) {
                        if (radius < (i.getWidthOfBall() * 2)) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelete = true;
                            canDelete = false;
                        } else {
                            canDelete = false;
                        }
                    }
                    if (radius < (i.getWidthOfBall() * 2)) {
                        balID = i.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = i.getX();
                        mScrollY = i.getY();
                        showDash = 1;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    // Target midpoint; dx and dy are measured from the current midpoint, so each
                    // event applies only the movement since the previous one.
                    float newX = mScrollX + (x - mMotionDownX) / scaleX;
                    float newY = mScrollY + (y - mMotionDownY) / scaleY;

                    float dx = newX - lineMid.x;
                    float dy = newY - lineMid.y;

                    // Shrinks dx and dy so that neither endpoint leaves the screen, whose edges in
                    // image space are (0 - translation) / scale and (size - translation) / scale.
                    for (PlusIcons i : plusIcons) {
                        if ((i.getX() + dx) < (float) (0 - translationX) / scaleX) {
                            dx = (float) (0 - translationX) / scaleX - i.getX();
                        } else if ((i.getX() + dx) > (float) (canvasWidth - translationX) / scaleX) {
                            dx = (float) (canvasWidth - translationX) / scaleX - i.getX();
                        }
                        if ((i.getY() + dy) < (float) (0 - translationY) / scaleY) {
                            dy = (float) (0 - translationY) / scaleY - i.getY();
                        } else if ((i.getY() + dy) > (float) (canvasHeight - translationY) / scaleY) {
                            dy = (float) (canvasHeight - translationY) / scaleY - i.getY();
                        }
                    }

                    for (PlusIcons i : plusIcons) {
                        // Both points shift by the same truncated amount, so the line length does
                        // not change.
                        i.setX(i.getX() + (int) dx);
                        i.setY(i.getY() + (int) dy);
                    }

                    // The midpoint follows the ends, using integer division.
                    lineMid.x = (lineStart.x + lineEnd.x) / 2;
                    lineMid.y = (lineStart.y + lineEnd.y) / 2;
                } else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        // The dragged point is held mOffsetX/mOffsetY up and to the left of the
                        // finger. The offset is in screen pixels, converted to image coordinates.
                        float newX = mScrollX + (x - mMotionDownX) / scaleX - mOffsetX / scaleX;
                        float newY = mScrollY + (y - mMotionDownY) / scaleY - mOffsetY / scaleY;
                        // Clamping is done in screen space; for example, with translationX 50 and
                        // scaleX 2, a point left of the screen is set to image x = -25.
                        if ((newX * scaleX + translationX) < 0) {
                            newX = (float) (0 - translationX) / scaleX;
                        } else if ((newX * scaleX + translationX) > canvasWidth) {
                            newX = (float) (canvasWidth - translationX) / scaleX;
                        }
                        if ((newY * scaleY + translationY) < 0) {
                            newY = (float) (0 - translationY) / scaleY;
                        } else if ((newY * scaleY + translationY) > canvasHeight) {
                            newY = (float) (canvasHeight - translationY) / scaleY;
                        }

                        // balID is used as a list index, which holds because IDs equal positions.
                        plusIcons.get(balID).setX((int) newX);
                        plusIcons.get(balID).setY((int) newY);

                        lineMid.x = (lineStart.x + lineEnd.x) / 2;
                        lineMid.y = (lineStart.y + lineEnd.y) / 2;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release or cancel ends the gesture, hides the dashed line and requests a fresh
                // age on the next draw.
                showDash = 0;
                touchMode = TouchMode.NONE;
                calAge = true;
                break;
        }
        return touchMode != TouchMode.NONE;
    }

    /* for long press: shows the delete icon when the middle point is pressed */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {

        // The hit test uses the first endpoint icon's width rather than the middle icon's, with
        // the same twice-width radius as a press.
        float ballRadius = plusIcons.get(0).getWidthOfBall();

        float translationX, scaleX, translationY, scaleY;
        float px, py;
        translationX = matrixValues[Matrix.MTRANS_X];
        scaleX = matrixValues[Matrix.MSCALE_X];
        translationY = matrixValues[Matrix.MTRANS_Y];
        scaleY = matrixValues[Matrix.MSCALE_Y];

        float x = event.getX();
        float y = event.getY();

        double radius;

        // for move measurement
        px = lineMid.x * scaleX + translationX;
        py = lineMid.y * scaleY + translationY;
        radius = Math.sqrt(Math.pow(px - x, 2D) + Math.pow(py - y, 2D));
        if (radius < (ballRadius * 2)) {
            // Each long press that hits the middle creates a new Point and delete icon; onDraw
            // then positions them.
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelete = true;
        }
        // Returns true whether or not the middle was hit.
        return true;
    }

    /**
     * Text, labels and icons change now, while the dashed line paint picks up color1 on its next
     * draw.
     */
    public void setMeasureColor(int color) {
        color1 = color;
        mTextPaint1.setColor(color);
        labelPaint.setColor(color1);
        paintFlow.setColor(color1);
        setPlusIconsRes(plusIcons, lineMidBall, color1);
    }

    public void setDistanceTextIdx(int idx) {
        distanceTextIdx = idx;
    }

    /*
     * set image resource of add icons by using current color
     * */
    private void setPlusIconsRes(ArrayList<PlusIcons> plusIcons, AddIconOnEnd lineMidBall, int color) {
        // Only exact ARGB matches choose a colored set; any other color falls back to the default
        // drawables.
        if (color == Color.YELLOW) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_yellow);
        } else if (color == Color.GREEN || color == Color.parseColor("#84fc5d")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_green);
        } else if (color == Color.MAGENTA) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_magenta);
        } else if (color == Color.parseColor("#FFB33D")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_orange);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_orange);
        } else { // default plus icon
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end);
        }
    }

    /**
     * Stays true after the delete icon is tapped until startMeasure runs again.
     */
    public boolean getDoDelete() {
        return doDelete;
    }


    /*  ================  PlusIcons  ================  */
    private static class PlusIcons{
        /**
         * Because count resets once it exceeds this, IDs cycle 0, 1, 0, 1: the first icon takes 0
         * and leaves count at 1, the second takes 1 and leaves 2, and the next construction resets
         * to 0.
         */
        final int LINE_POINT_MAX_COUNT = 1;
        /**
         * Static, so every OBDistanceView instance in the process shares it.
         */
        static int count;

        Bitmap bitmap;
        Context mContext;
        Point point;
        int id;

        private PlusIcons(Context context, int resID, Point point) {
            if (count > LINE_POINT_MAX_COUNT) {
                count = 0;
            }
            id = count;
            count++;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 2 decodes at about half width and height, which also halves the hit
            // radius derived from the width.
            opts.inSampleSize = 2;
            bitmap=BitmapFactory.decodeResource(context.getResources(), resID,opts);
            mContext = context;
            // Keeps the caller's Point, so setX and setY move lineStart or lineEnd.
            this.point = point;
        }

        /**
         * Pixel width of the decoded bitmap; callers use it both to center the icon and, doubled,
         * as the touch radius.
         */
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
         * This decodes with the constructor's inSampleSize of 2, so after a color change icons
         * keep their size and hit radius.
         */
        public void setBitmap(int resourceId) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId, opts);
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

    /*
    *  == Delete Icon ==
    */
    private static class DeleteIcons {

        Bitmap bitmap;
        Context mContext;
        /**
         * Holds pointDelete, which onDraw moves before each draw.
         */
        Point point;

        private DeleteIcons(Context context, int resID, Point point) {
            // Decoded at full size, unlike the endpoint icons.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resID);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setDeleteBitmap(int resourceId) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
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
     * Adding 0.5 before truncation rounds positive values to the nearest pixel; for example, 17 dp
     * at density 2.625 gives 44.625 + 0.5, truncated to 45.
     */
    private int dip2px(Context ctx, float dpValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private float getTextWidth(String text, android.graphics.Paint paint) {
        return paint.measureText(text);
    }

    /**
     * Ascent is negative, so descent - ascent is the full line height; the result depends only on
     * the paint's font metrics, not on the text.
     */
    private float getTextHeight(String text, android.graphics.Paint paint) {

        Paint.FontMetrics fm = paint.getFontMetrics();
        return  fm.descent - fm.ascent;
    }

    /**
     * The box reaches spaceWidth px left of tagX and tagHeight above and below tagY; every bound
     * is strict, so a point on an edge counts as outside.
     */
    private boolean isInsideTheTag(int x, int y, float tagX, float tagY, float tagWidth, float tagHeight) {
        if (    (x > (tagX-spaceWidth)) && (x < (tagX+tagWidth))
                &&
                (y < (tagY+tagHeight)) && (y > (tagY-tagHeight))) {
            return true;
        }
        return false;
    }

    /**
     * Scales a width by 512 over the canvas height and by the zoom; height 1024, w 10 and scaleX 2
     * give 10. A zero canvasHeight gives infinity, because the division is done in double.
     */
    private double calStrokeHeightLength(double w, double scaleX) {
        double scale = 512D / canvasHeight;
        double h = w * scale * scaleX;
        return h;
    }

    /**
     * Draws a 3.5 px black outline first and the colored fill over it, leaving the caller's paint
     * set to FILL, width 3 and the given color.
     */
    private void drawStrokeText(Canvas canvas, String text, float x, float y, Paint paint, int color) {
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);

        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setStrokeWidth(3f);
        paint.setColor(color);
        //text
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Updates the bounds used for clamping without moving the existing handles.
     */
    public void setCanvasWandH(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }
}
