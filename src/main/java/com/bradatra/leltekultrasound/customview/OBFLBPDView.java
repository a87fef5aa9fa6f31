/*
 * Keeps a two-ended length caliper drawn over a zoomable image, measures its on-screen length, and
 * turns that length into a fetal age and due date by linear interpolation in one of two built-in
 * tables. The two ends and the midpoint are kept in image coordinates. Every public method takes a
 * float array whose entries 0 and 4 are scales and 2 and 5 are offsets, and maps a point to the
 * screen as point*scale+offset. The host calls init, then startOBFLBPD, then feeds onDraw,
 * onTouchEvent and onLongPress with the current array. Releasing a touch makes the next onDraw
 * recompute age and due date once, and a long press near the midpoint arms a delete marker that
 * the next tap confirms or dismisses.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Not an Android View itself: it has no size or transform of its own and draws only onto the
 * Canvas handed to onDraw, so the caller must pass the same transform array to every method for
 * drawing and touches to line up.
 */
public class OBFLBPDView {

    private Context _context;
    private DisplayMetrics displayMetrics;

    /**
     * Delete marker shown after a long press; it is created in onLongPress, so it stays null until
     * then and onDraw touches it only while canDelet is set.
     */
    private DeleteIcons deleteBall;
    /**
     * canDelet means the marker is showing and waiting for a tap; doDelet turns true once a tap on
     * the marked end confirms it, and nothing in this class sets it back.
     */
    private boolean canDelet=false,doDelet= false;
    /**
     * Index into plusIcons of the end the delete marker sits on, 0 or 1.
     */
    private int deleteBallID;
    /**
     * The same Point object deleteBall holds, so moving the marker in onDraw moves this point,
     * which is then mapped and drawn.
     */
    private Point pointDelete;
    private double radCircle;

    /**
     * The two end handles; each holds point1 or point2 by reference, so setting a handle's X or Y
     * moves the caliper end itself. List index and handle id are both 0 and 1, which onTouchEvent
     * relies on when it calls get(balID).
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    /**
     * Id of the end handle hit by the last ACTION_DOWN, or -1 when none was hit.
     */
    private int balID = 0;
    /**
     * Midpoint handle; its bitmap width sets the hit radius for starting a MOVE.
     */
    private AddIconOnEnd midBall;

    /**
     * NONE means no gesture, MOVE means the whole caliper follows the finger, and DRAG means a
     * single end follows the finger.
     */
    enum TouchMode {
        NONE, MOVE, DRAG
    }
    private TouchMode touchMode = TouchMode.NONE;

    /**
     * Raw screen position at ACTION_DOWN; each ACTION_MOVE measures the finger's travel from here
     * rather than from the previous event, so rounding does not build up.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * Image-space position of the grabbed point (an end or the midpoint) at ACTION_DOWN; the
     * scaled finger travel is added to it.
     */
    private float mScrollX, mScrollY;

    /**
     * Pixel offset subtracted from a dragged end so it sits up and to the left of the fingertip;
     * set from 17 dp in init.
     */
    private int mOffsetX, mOffsetY;
    private Path mPath;
    Paint textDraw;
    private Paint paint;
    /**
     * Screen length of the caliper times the ratio passed to onDraw; shown with a cm suffix and
     * fed to calculateAge.
     */
    private double distance;

    Point point1; //first end point
    Point point2; //second end point
    Paint endPoints;
    /**
     * Recomputed from the ends after every move, so it stays their integer average.
     */
    private Point pointMid; //mid point between the end points

    private int color;
    private float textDistanceY;
    private String distanceTextIdx;
    private String distanceTextNum;

    /**
     * Parallel tables filled by initChart: the length at index i pairs with the age at the same
     * index in the GA list, and lengths must rise strictly for calculateAge's search and
     * interpolation.
     */
    private ArrayList<Float> FLBPDArrayList=new ArrayList<>();
    private ArrayList<Float> FLBPDGAArrayList=new ArrayList<>();
    private ArrayList<Float> FLBPDFAArrayList=new ArrayList<>();

    /**
     * Screen size used to keep both ends inside the view; set by startOBFLBPD or setCanvasWandH.
     */
    private int canvasWidth, canvasHeight;

    /**
     * When true, the next onDraw outside DRAG recomputes age and due date and clears this flag, so
     * the table lookup runs once per release rather than on every frame.
     */
    private boolean calAge = false;
    /**
     * "---" marks a length outside the table range; getAge and getEDDAge test ageValue for it.
     */
    private String distanceValue, ageValue = "---", eddValue = "---";
    /**
     * Interpolated age in fractional weeks, such as 12.805; it is only updated when the length
     * lies inside the table range.
     */
    private double age;
    private Canvas canvas;

    private String OBTypeName = "";

    /**
     * Must run before any other method: it creates the paints, the end and mid handles bound to
     * point1, point2 and pointMid, and the lookup tables for OBtype.
     */
    public void init(Context context, int OBtype) {
        _context = context;

        textDraw = new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40f);

        displayMetrics = context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2f);
        // Dashes of 5 px on and 20 px off, starting 10 px into the pattern; used for the
        // connecting line drawn while a gesture is active.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));

        distance = 0;

        mPath = new Path();

        endPoints = new Paint();

        point1 = new Point();

        point2 = new Point();
        // Both handles are created here, in this order, so they get ids 0 and 1 that match their
        // list positions.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point2));

        pointMid=new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);

        // 17 dp converted to pixels for the current screen density.
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);

        initChart(OBtype);
    }

    /**
     * Places the first end at one third of the view's width and height on screen and the second
     * end 100 screen pixels to its right, both converted back to image coordinates as (screen -
     * offset) / scale. For example, with a 900x1500 view, scale 2 and offset 0, point1 is (150,
     * 250) and point2 is (200, 250). It also records the view size for clamping and requests an
     * age calculation on the next draw.
     */
    public void startOBFLBPD(int viewWidth, int viewHeight, float[] f){
        float originCenterX=f[2], originCenterY=f[5];
        float scaleCenterX=f[0], scaleCenterY=f[4];

        canvasWidth=viewWidth; canvasHeight=viewHeight;

        int centerX, centerY;

        centerX=viewWidth/3;
        centerY=viewHeight/3;

        point1.x= (int) ((centerX-originCenterX)/scaleCenterX);

        point1.y= (int) ((centerY-originCenterY)/scaleCenterY);
        point2.x= (int) (((centerX+100)-originCenterX)/scaleCenterX);
        // Same row as point1, so the caliper starts out horizontal.
        point2.y= point1.y;
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        calAge = true;
    }

    /**
     * Draws the length and age text, the dashed line while a gesture is active, both end handles
     * and, when armed, the delete marker. The length is measured between the ends after mapping
     * them to the screen and is then multiplied by ratioZoomer, so it depends on both the zoom in
     * f and the caller's unit ratio.
     */
    public void onDraw(Canvas canvas, float[] f, double ratioZoomer){

        float originCenterX=f[2], originCenterY=f[5];
        float scaleCenterX=f[0], scaleCenterY=f[4];

        float point1x=point1.x*scaleCenterX+originCenterX;
        float point1y=point1.y*scaleCenterY+originCenterY;

        float point2x=point2.x*scaleCenterX+originCenterX;
        float point2y=point2.y*scaleCenterY+originCenterY;

        // Example: ends 100 screen pixels apart with ratioZoomer 0.02 give 2.0, shown as "2.0cm".
        distance= Math.sqrt(Math.pow(point2x-point1x, 2)+Math.pow(point2y-point1y, 2))*ratioZoomer;

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device language.
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);
        canvas.drawText(OBTypeName + " " + distanceValue + "cm", UiHelper.getMeasureXOffset(), 90, textDraw);

        // While an end is being dragged, the age shows "---" and is not recomputed; the
        // recalculation waits for release through calAge.
        if (touchMode == TouchMode.DRAG) {
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " ---", UiHelper.getMeasureXOffset(), 140, textDraw);
        } else {
            // The flag is cleared before calculating so the lookup runs once per release; ageValue
            // and eddValue then hold until the next one.
            if (calAge) {
                calAge = false;
                ageValue = calculateAge(distance);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue, UiHelper.getMeasureXOffset(), 140, textDraw);
        }

        // The line between the ends is drawn only during MOVE or DRAG; at rest only the handles
        // show.
        if(touchMode== TouchMode.MOVE || touchMode== TouchMode.DRAG){
            mPath.reset();
            mPath.moveTo(point1x, point1y);
            mPath.lineTo(point2x, point2y);
            canvas.drawPath(mPath, paint);
        }

        //plus ball for mark start and end
        for (PlusIcons ball : plusIcons) {
            float x = ball.getX() * scaleCenterX + originCenterX;
            float y = ball.getY() * scaleCenterY + originCenterY;
            // Each bitmap is centered on its point by stepping back half its width; the first
            // handle's width is used to center both handles.
            float ballx = x - plusIcons.get(0).getWidthOfBall() / 2;
            float bally = y - plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(ball.getBitmap(), ballx, bally, endPoints);
        }

        float x0 = pointMid.x;
        float y0 = pointMid.y;
        float x = x0 - midBall.getWidthOfBall() / 2;
        float y = y0 - midBall.getWidthOfBall() / 2;

        //for delete ball
        if(canDelet){
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY()-10);
            float x2 = pointDelete.x *scaleCenterX + originCenterX;
            float y2 = pointDelete.y *scaleCenterY + originCenterY;
            x2 = x2 - deleteBall.getWidthOfBall() / 2;
            y2 = y2 - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), x2, y2, endPoints);

        }

    }

    /**
     * Returns true while a gesture owns the touch stream, so the caller can skip its own handling.
     * An ACTION_DOWN away from every handle leaves NONE and returns false.
     */
    public boolean onTouchEvent(MotionEvent event, float[] f)
    {
        float originCenterX=f[2], originCenterY=f[5];
        float scaleCenterX=f[0], scaleCenterY=f[4];

        // Screen coordinates, truncated to whole pixels.
        int curX = (int) event.getX();
        int curY = (int) event.getY();
        float x, y;

        int eid = event.getAction();
        switch (eid & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts fresh; only a hit found below sets a mode.
                touchMode= TouchMode.NONE;

                balID = -1;
                // Hit test in screen space: a handle is hit when the touch lies within twice its
                // scaled bitmap width of the handle's center. The loop stops at the first hit, so
                // when both ends are under the finger the one with id 0 wins.
                for (PlusIcons ball : plusIcons){
                    x = ball.getX() * scaleCenterX + originCenterX;
                    y = ball.getY() *scaleCenterY + originCenterY;
                    double radInsidePlusBall = Math.sqrt(Math.pow(x - curX, 2) + Math.pow(y - curY, 2));
                    //if the delete ball existed
                    if (canDelet && ball.getID() == deleteBallID){
                        //touching the ball confirms the delete, touching elsewhere dismisses it
                        if (radInsidePlusBall < ball.getWidthOfBall() * 2) {
                            // Swaps the marker image for the confirmed one; the caller learns of
                            // the delete through getDoDelet.
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet=true;
                            canDelet = false;

                        } else {
                            canDelet = false;
                        }
                    }
                    if (radInsidePlusBall < ball.getWidthOfBall() * 2) {
                        balID = ball.getID();
                        touchMode= TouchMode.DRAG;
                        mMotionDownX = curX;
                        mMotionDownY = curY;
                        mScrollX = ball.getX();
                        mScrollY = ball.getY();
                        // Touching the other end also dismisses a pending delete.
                        if (canDelet && ball.getID() != deleteBallID) canDelet = false;
                        break;
                    }
                }

                // The midpoint is tested after the ends, so a touch that hits both switches to
                // MOVE and overwrites the anchor saved for DRAG.
                x = pointMid.x * scaleCenterX + originCenterX;
                y = pointMid.y * scaleCenterY + originCenterY;

                double radInsideMidBall = Math.sqrt(Math.pow(x - curX, 2) + Math.pow(y - curY, 2));
                if (radInsideMidBall < midBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = curX;
                    mMotionDownY = curY;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;

            // Ending or cancelling a gesture always consumes the event and asks the next onDraw to
            // recompute age and due date.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchMode= TouchMode.NONE;
                calAge = true;

                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves both ends by the same offset. The target midpoint is the saved anchor plus
                // the finger travel divided by scale, so a 40 px swipe at scale 2 moves it 20
                // image units.
                if (touchMode== TouchMode.MOVE) {

                    x = mScrollX + (curX - mMotionDownX)/scaleCenterX;
                    y = mScrollY + (curY - mMotionDownY)/scaleCenterY;
                    float offsetX = x - pointMid.x; //curent middle point have to move to x coordinate
                    float offsetY = y - pointMid.y;

                    // Shrinks the offset so no end leaves the visible canvas, whose edges map to
                    // image units as (edge - offset) / scale. Both axes are checked for each end
                    // in turn, so the offset ends up limited by whichever end is nearest an edge.
                    for (PlusIcons ball : plusIcons) {
                        float ballx = ball.getX()+offsetX;
                        if (ballx < (0 - originCenterX)/scaleCenterX){
                            offsetX = (float) ((0 - originCenterX)/scaleCenterX - ball.getX());
                        } else if (ballx > (canvasWidth - originCenterX)/scaleCenterX) {
                            offsetX = (float) ((canvasWidth - originCenterX)/scaleCenterX - ball.getX());
                        }
                        float bally = ball.getY()+offsetY;
                        if (bally < (0 - originCenterY)/scaleCenterY){
                            offsetY = (float) ((0 - originCenterY)/scaleCenterY - ball.getY());
                        } else if (bally > (canvasHeight - originCenterY)/scaleCenterY) {
                            offsetY = (float) ((canvasHeight - originCenterY)/scaleCenterY - ball.getY());
                        }
                    }

                    // Offsets are truncated to whole units because points hold integers; both ends
                    // get the same value, so the caliper keeps its length and angle.
                    for (PlusIcons ball : plusIcons) {
                        ball.setX(ball.getX() + (int) offsetX);
                        ball.setY(ball.getY() + (int) offsetY);
                    }
                    // Derived from the ends rather than from the target, so it stays their integer
                    // midpoint after clamping and truncation.
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;

                } else if (touchMode== TouchMode.DRAG) {

                    // balID is -1 only when no end was hit, which also leaves DRAG unset; the
                    // check guards the get call below.
                    if (balID > -1) {
                        // mOffsetX is divided by the scale too, so its on-screen shift stays the
                        // same at any zoom.
                        x = mScrollX + (curX - mMotionDownX)/scaleCenterX - mOffsetX/scaleCenterX;
                        y = mScrollY + (curY - mMotionDownY)/scaleCenterY - mOffsetY/scaleCenterY;
                        // Clamping happens in screen space: a point that would map left of 0 or
                        // right of canvasWidth is set to the image coordinate of that edge, and
                        // the same is done for y below.
                        float newx = x*scaleCenterX + originCenterX;
                        if (newx < 0) {
                            x = (0 - originCenterX)/scaleCenterX;
                        } else if (newx > canvasWidth) {
                            x = (canvasWidth - originCenterX)/scaleCenterX;
                        }
                        float newy = y*scaleCenterY + originCenterY;
                        if (newy < 0) {
                            y = (0 - originCenterY)/scaleCenterY;
                        } else if (newy > canvasHeight) {
                            y = (canvasHeight - originCenterY)/scaleCenterY;
                        }
                        // balID equals the list index, so this moves point1 or point2 through the
                        // shared Point.
                        plusIcons.get(balID).setX((int) x);
                        plusIcons.get(balID).setY((int) y);
                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    }
                }
                break;
        }
        if (touchMode== TouchMode.NONE) return false;
        else return true;
    }

    /**
     * Arms the delete marker when the long press lands, on screen, within twice the end handle's
     * width of the midpoint; elsewhere it leaves the state as it was. It returns true in both
     * cases.
     */
    public boolean onLongPress(MotionEvent event, float[] f){
        float originCenterX=f[2], originCenterY=f[5];
        float scaleCenterX=f[0], scaleCenterY=f[4];

        float curX = event.getX();
        float curY = event.getY();

        float x = pointMid.x * scaleCenterX + originCenterX;
        float y = pointMid.y *scaleCenterY + originCenterY;
        double rad = Math.sqrt(Math.pow(x - curX, 2) + Math.pow(y - curY, 2));
        radCircle = Math.sqrt(Math.pow(x - curX, 2) + Math.pow(y - curY, 2));
        if(rad< plusIcons.get(0).getWidthOfBall()*2){
            // A new marker and point are made on each arming; onDraw moves them onto the chosen
            // end.
            pointDelete= new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelet =true;
            // Picks the end with the smaller image y, which is the upper one on screen when the
            // vertical scale is positive; when both y values are equal the second end is chosen.
            if(point1.y <point2.y) deleteBallID=0;
            else deleteBallID=1;
        }
        return true;
    }

    /**
     * Applies one color to the dashed line, the text and the end handle images.
     */
    public void setMeasureColor (int measureColor) {
        paint.setColor(measureColor);
        textDraw.setColor(measureColor);
        setPlusIconsRes(measureColor);
    }

    /**
     * Maps exact color values to handle drawables, and any color not listed falls back to
     * ic_add_raster. Each call decodes and scales the bitmap again for both handles.
     */
    private void setPlusIconsRes (int measureColor) {
        if (measureColor == Color.YELLOW){
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
        } else if (measureColor == Color.GREEN || measureColor == Color.parseColor("#84fc5d")){
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
        } else if (measureColor == Color.MAGENTA){
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
        } else if (measureColor== Color.parseColor("#FFB33D")) {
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
     * Last length computed by onDraw, narrowed to float; it is 0 before the first draw.
     */
    public float getDistance(){
        float dist =  (float) distance;
        return dist;
    }

    /**
     * Turns true after a tap confirms the armed delete and stays true from then on.
     */
    public boolean getDoDelet(){
        return doDelet;
    }

    public void setTextDistanceY(float textDistanceY) {
        this.textDistanceY = textDistanceY;
    }
    public void setDistanceTextNum(String distanceTextNum) {
        this.distanceTextNum = distanceTextNum;
    }
    public void setDistanceTextIdx(String distanceTextIdx) {
        this.distanceTextIdx = distanceTextIdx;
    }

    /**
     * Formatted with one decimal in onDraw; null before the first draw.
     */
    public String getDistanceValue(){
        return distanceValue;
    }

    /**
     * Weeks and days such as "12W 6D", or "---" when the length is out of range or no calculation
     * has run yet.
     */
    public String getFetalAge(){
        return ageValue;
    }

    /**
     * Raw fractional weeks from the last in-range calculation, such as "12.805...", or "---" while
     * the shown age is "---".
     */
    public String getAge()
    {
        if (ageValue.equals("---")) return "---";
        return age + "";
    }

    /**
     * "---" whenever the shown age is "---", like getAge.
     */
    public String getEDDAge()
    {
        return ageValue.equals("---") ? "---" : eddValue;
    }

    /**
     * Fills the three parallel lists for type 22 (label ob_fl) or type 23 (label ob_bpd) and sets
     * the label shown before the length. Any other type leaves the lists and the label empty.
     * calculateAge reads the first list element, so init must be given one of these two types
     * before onDraw runs.
     */
    private void initChart(int t)
    {
        // Cleared first, so a second call replaces the tables rather than appending to them.
        FLBPDArrayList.clear();
        FLBPDFAArrayList.clear();
        FLBPDGAArrayList.clear();

        switch(t){
            // 57 lengths rising from 0.7244 to 7.73, each paired with an age from 12.0 to 40.0 in
            // steps of 0.5; the FA list holds each of those ages minus 2.
            case 22:{
                OBTypeName = _context.getString(R.string.ob_fl);
                FLBPDArrayList.add(0.7244f);
                FLBPDArrayList.add(0.89625f);
                FLBPDArrayList.add(1.06640f);
                FLBPDArrayList.add(1.23485f);
                FLBPDArrayList.add(1.40160f);
                FLBPDArrayList.add(1.56665f);
                FLBPDArrayList.add(1.73000f);
                FLBPDArrayList.add(1.89165f);
                FLBPDArrayList.add(2.05160f);
                FLBPDArrayList.add(2.20985f);
                FLBPDArrayList.add(2.36640f);
                FLBPDArrayList.add(2.52125f);
                FLBPDArrayList.add(2.67440f);
                FLBPDArrayList.add(2.82585f);
                FLBPDArrayList.add(2.97560f);
                FLBPDArrayList.add(3.12365f);
                FLBPDArrayList.add(3.27000f);
                FLBPDArrayList.add(3.41465f);
                FLBPDArrayList.add(3.55760f);
                FLBPDArrayList.add(3.69885f);
                FLBPDArrayList.add(3.83840f);
                FLBPDArrayList.add(3.97625f);
                FLBPDArrayList.add(4.11240f);
                FLBPDArrayList.add(4.24685f);
                FLBPDArrayList.add(4.37960f);
                FLBPDArrayList.add(4.51065f);
                FLBPDArrayList.add(4.64000f);
                FLBPDArrayList.add(4.76765f);
                FLBPDArrayList.add(4.89360f);
                FLBPDArrayList.add(5.01785f);
                FLBPDArrayList.add(5.14040f);
                FLBPDArrayList.add(5.26125f);
                FLBPDArrayList.add(5.38040f);
                FLBPDArrayList.add(5.49785f);
                FLBPDArrayList.add(5.61360f);
                FLBPDArrayList.add(5.72765f);
                FLBPDArrayList.add(5.84000f);
                FLBPDArrayList.add(5.95065f);
                FLBPDArrayList.add(6.05960f);
                FLBPDArrayList.add(6.16685f);
                FLBPDArrayList.add(6.27240f);
                FLBPDArrayList.add(6.37625f);
                FLBPDArrayList.add(6.47840f);
                FLBPDArrayList.add(6.57885f);
                FLBPDArrayList.add(6.67760f);
                FLBPDArrayList.add(6.77465f);
                FLBPDArrayList.add(6.87000f);
                FLBPDArrayList.add(6.96365f);
                FLBPDArrayList.add(7.05560f);
                FLBPDArrayList.add(7.14585f);
                FLBPDArrayList.add(7.23440f);
                FLBPDArrayList.add(7.32125f);
                FLBPDArrayList.add(7.40640f);
                FLBPDArrayList.add(7.48985f);
                FLBPDArrayList.add(7.57160f);
                FLBPDArrayList.add(7.65165f);
                FLBPDArrayList.add(7.73000f);

                FLBPDGAArrayList.add(12.0000f);
                FLBPDGAArrayList.add(12.5000f);
                FLBPDGAArrayList.add(13.0000f);
                FLBPDGAArrayList.add(13.5000f);
                FLBPDGAArrayList.add(14.0000f);
                FLBPDGAArrayList.add(14.5000f);
                FLBPDGAArrayList.add(15.0000f);
                FLBPDGAArrayList.add(15.5000f);
                FLBPDGAArrayList.add(16.0000f);
                FLBPDGAArrayList.add(16.5000f);
                FLBPDGAArrayList.add(17.0000f);
                FLBPDGAArrayList.add(17.5000f);
                FLBPDGAArrayList.add(18.0000f);
                FLBPDGAArrayList.add(18.5000f);
                FLBPDGAArrayList.add(19.0000f);
                FLBPDGAArrayList.add(19.5000f);
                FLBPDGAArrayList.add(20.0000f);
                FLBPDGAArrayList.add(20.5000f);
                FLBPDGAArrayList.add(21.0000f);
                FLBPDGAArrayList.add(21.5000f);
                FLBPDGAArrayList.add(22.0000f);
                FLBPDGAArrayList.add(22.5000f);
                FLBPDGAArrayList.add(23.0000f);
                FLBPDGAArrayList.add(23.5000f);
                FLBPDGAArrayList.add(24.0000f);
                FLBPDGAArrayList.add(24.5000f);
                FLBPDGAArrayList.add(25.0000f);
                FLBPDGAArrayList.add(25.5000f);
                FLBPDGAArrayList.add(26.0000f);
                FLBPDGAArrayList.add(26.5000f);
                FLBPDGAArrayList.add(27.0000f);
                FLBPDGAArrayList.add(27.5000f);
                FLBPDGAArrayList.add(28.0000f);
                FLBPDGAArrayList.add(28.5000f);
                FLBPDGAArrayList.add(29.0000f);
                FLBPDGAArrayList.add(29.5000f);
                FLBPDGAArrayList.add(30.0000f);
                FLBPDGAArrayList.add(30.5000f);
                FLBPDGAArrayList.add(31.0000f);
                FLBPDGAArrayList.add(31.5000f);
                FLBPDGAArrayList.add(32.0000f);
                FLBPDGAArrayList.add(32.5000f);
                FLBPDGAArrayList.add(33.0000f);
                FLBPDGAArrayList.add(33.5000f);
                FLBPDGAArrayList.add(34.0000f);
                FLBPDGAArrayList.add(34.5000f);
                FLBPDGAArrayList.add(35.0000f);
                FLBPDGAArrayList.add(35.5000f);
                FLBPDGAArrayList.add(36.0000f);
                FLBPDGAArrayList.add(36.5000f);
                FLBPDGAArrayList.add(37.0000f);
                FLBPDGAArrayList.add(37.5000f);
                FLBPDGAArrayList.add(38.0000f);
                FLBPDGAArrayList.add(38.5000f);
                FLBPDGAArrayList.add(39.0000f);
                FLBPDGAArrayList.add(39.5000f);
                FLBPDGAArrayList.add(40.0000f);

                FLBPDFAArrayList.add(10.0000f);
                FLBPDFAArrayList.add(10.5000f);
                FLBPDFAArrayList.add(11.0000f);
                FLBPDFAArrayList.add(11.5000f);
                FLBPDFAArrayList.add(12.0000f);
                FLBPDFAArrayList.add(12.5000f);
                FLBPDFAArrayList.add(13.0000f);
                FLBPDFAArrayList.add(13.5000f);
                FLBPDFAArrayList.add(14.0000f);
                FLBPDFAArrayList.add(14.5000f);
                FLBPDFAArrayList.add(15.0000f);
                FLBPDFAArrayList.add(15.5000f);
                FLBPDFAArrayList.add(16.0000f);
                FLBPDFAArrayList.add(16.5000f);
                FLBPDFAArrayList.add(17.0000f);
                FLBPDFAArrayList.add(17.5000f);
                FLBPDFAArrayList.add(18.0000f);
                FLBPDFAArrayList.add(18.5000f);
                FLBPDFAArrayList.add(19.0000f);
                FLBPDFAArrayList.add(19.5000f);
                FLBPDFAArrayList.add(20.0000f);
                FLBPDFAArrayList.add(20.5000f);
                FLBPDFAArrayList.add(21.0000f);
                FLBPDFAArrayList.add(21.5000f);
                FLBPDFAArrayList.add(22.0000f);
                FLBPDFAArrayList.add(22.5000f);
                FLBPDFAArrayList.add(23.0000f);
                FLBPDFAArrayList.add(23.5000f);
                FLBPDFAArrayList.add(24.0000f);
                FLBPDFAArrayList.add(24.5000f);
                FLBPDFAArrayList.add(25.0000f);
                FLBPDFAArrayList.add(25.5000f);
                FLBPDFAArrayList.add(26.0000f);
                FLBPDFAArrayList.add(26.5000f);
                FLBPDFAArrayList.add(27.0000f);
                FLBPDFAArrayList.add(27.5000f);
                FLBPDFAArrayList.add(28.0000f);
                FLBPDFAArrayList.add(28.5000f);
                FLBPDFAArrayList.add(29.0000f);
                FLBPDFAArrayList.add(29.5000f);
                FLBPDFAArrayList.add(30.0000f);
                FLBPDFAArrayList.add(30.5000f);
                FLBPDFAArrayList.add(31.0000f);
                FLBPDFAArrayList.add(31.5000f);
                FLBPDFAArrayList.add(32.0000f);
                FLBPDFAArrayList.add(32.5000f);
                FLBPDFAArrayList.add(33.0000f);
                FLBPDFAArrayList.add(33.5000f);
                FLBPDFAArrayList.add(34.0000f);
                FLBPDFAArrayList.add(34.5000f);
                FLBPDFAArrayList.add(35.0000f);
                FLBPDFAArrayList.add(35.5000f);
                FLBPDFAArrayList.add(36.0000f);
                FLBPDFAArrayList.add(36.5000f);
                FLBPDFAArrayList.add(37.0000f);
                FLBPDFAArrayList.add(37.5000f);
                FLBPDFAArrayList.add(38.0000f);
            } break;
            case 23:
            {
                // 62 lengths from 1.7 to 10.2, paired with ages from 12.5438 to 42.0935; the FA
                // list again holds each age minus 2.
                OBTypeName = _context.getString(R.string.ob_bpd);
                FLBPDArrayList.add(1.700f);
                FLBPDArrayList.add(1.900f);
                FLBPDArrayList.add(2.100f);
                FLBPDArrayList.add(2.300f);
                FLBPDArrayList.add(2.500f);
                FLBPDArrayList.add(2.700f);
                FLBPDArrayList.add(2.900f);
                FLBPDArrayList.add(3.100f);
                FLBPDArrayList.add(3.200f);
                FLBPDArrayList.add(3.400f);
                FLBPDArrayList.add(3.600f);
                FLBPDArrayList.add(3.800f);
                FLBPDArrayList.add(3.900f);
                FLBPDArrayList.add(4.100f);
                FLBPDArrayList.add(4.300f);
                FLBPDArrayList.add(4.500f);
                FLBPDArrayList.add(4.600f);
                FLBPDArrayList.add(4.800f);
                FLBPDArrayList.add(5.000f);
                FLBPDArrayList.add(5.100f);
                FLBPDArrayList.add(5.300f);
                FLBPDArrayList.add(5.500f);
                FLBPDArrayList.add(5.600f);
                FLBPDArrayList.add(5.800f);
                FLBPDArrayList.add(5.900f);
                FLBPDArrayList.add(6.100f);
                FLBPDArrayList.add(6.200f);
                FLBPDArrayList.add(6.400f);
                FLBPDArrayList.add(6.500f);
                FLBPDArrayList.add(6.700f);
                FLBPDArrayList.add(6.800f);
                FLBPDArrayList.add(6.900f);
                FLBPDArrayList.add(7.100f);
                FLBPDArrayList.add(7.200f);
                FLBPDArrayList.add(7.300f);
                FLBPDArrayList.add(7.500f);
                FLBPDArrayList.add(7.600f);
                FLBPDArrayList.add(7.700f);
                FLBPDArrayList.add(7.800f);
                FLBPDArrayList.add(7.900f);
                FLBPDArrayList.add(8.100f);
                FLBPDArrayList.add(8.200f);
                FLBPDArrayList.add(8.300f);
                FLBPDArrayList.add(8.400f);
                FLBPDArrayList.add(8.500f);
                FLBPDArrayList.add(8.600f);
                FLBPDArrayList.add(8.700f);
                FLBPDArrayList.add(8.800f);
                FLBPDArrayList.add(8.900f);
                FLBPDArrayList.add(9.000f);
                FLBPDArrayList.add(9.100f);
                FLBPDArrayList.add(9.200f);
                FLBPDArrayList.add(9.300f);
                FLBPDArrayList.add(9.400f);
                FLBPDArrayList.add(9.500f);
                FLBPDArrayList.add(9.600f);
                FLBPDArrayList.add(9.700f);
                FLBPDArrayList.add(9.800f);
                FLBPDArrayList.add(9.900f);
                FLBPDArrayList.add(10.000f);
                FLBPDArrayList.add(10.100f);
                FLBPDArrayList.add(10.200f);

                FLBPDGAArrayList.add(12.5438f);
                FLBPDGAArrayList.add(12.9608f);
                FLBPDGAArrayList.add(13.3913f);
                FLBPDGAArrayList.add(13.8352f);
                FLBPDGAArrayList.add(14.2925f);
                FLBPDGAArrayList.add(14.7632f);
                FLBPDGAArrayList.add(15.2473f);
                FLBPDGAArrayList.add(15.7448f);
                FLBPDGAArrayList.add(15.9986f);
                FLBPDGAArrayList.add(16.5163f);
                FLBPDGAArrayList.add(17.0473f);
                FLBPDGAArrayList.add(17.5917f);
                FLBPDGAArrayList.add(17.8690f);
                FLBPDGAArrayList.add(18.4336f);
                FLBPDGAArrayList.add(19.0115f);
                FLBPDGAArrayList.add(19.6029f);
                FLBPDGAArrayList.add(19.9036f);
                FLBPDGAArrayList.add(20.5151f);
                FLBPDGAArrayList.add(21.1400f);
                FLBPDGAArrayList.add(21.4575f);
                FLBPDGAArrayList.add(22.1025f);
                FLBPDGAArrayList.add(22.7609f);
                FLBPDGAArrayList.add(23.0951f);
                FLBPDGAArrayList.add(23.7737f);
                FLBPDGAArrayList.add(24.1180f);
                FLBPDGAArrayList.add(24.8166f);
                FLBPDGAArrayList.add(25.1709f);
                FLBPDGAArrayList.add(25.8897f);
                FLBPDGAArrayList.add(26.2541f);
                FLBPDGAArrayList.add(26.9930f);
                FLBPDGAArrayList.add(27.3674f);
                FLBPDGAArrayList.add(27.7452f);
                FLBPDGAArrayList.add(28.5109f);
                FLBPDGAArrayList.add(28.8988f);
                FLBPDGAArrayList.add(29.2900f);
                FLBPDGAArrayList.add(30.0825f);
                FLBPDGAArrayList.add(30.4838f);
                FLBPDGAArrayList.add(30.8884f);
                FLBPDGAArrayList.add(31.2964f);
                FLBPDGAArrayList.add(31.7077f);
                FLBPDGAArrayList.add(32.5404f);
                FLBPDGAArrayList.add(32.9618f);
                FLBPDGAArrayList.add(33.3866f);
                FLBPDGAArrayList.add(33.8147f);
                FLBPDGAArrayList.add(34.2461f);
                FLBPDGAArrayList.add(34.6809f);
                FLBPDGAArrayList.add(35.1190f);
                FLBPDGAArrayList.add(35.5605f);
                FLBPDGAArrayList.add(36.0054f);
                FLBPDGAArrayList.add(36.4536f);
                FLBPDGAArrayList.add(36.9052f);
                FLBPDGAArrayList.add(37.3601f);
                FLBPDGAArrayList.add(37.8183f);
                FLBPDGAArrayList.add(38.2799f);
                FLBPDGAArrayList.add(38.7449f);
                FLBPDGAArrayList.add(39.2132f);
                FLBPDGAArrayList.add(39.6849f);
                FLBPDGAArrayList.add(40.1599f);
                FLBPDGAArrayList.add(40.6383f);
                FLBPDGAArrayList.add(41.1200f);
                FLBPDGAArrayList.add(41.6051f);
                FLBPDGAArrayList.add(42.0935f);

                FLBPDFAArrayList.add(10.5438f);
                FLBPDFAArrayList.add(10.9608f);
                FLBPDFAArrayList.add(11.3913f);
                FLBPDFAArrayList.add(11.8352f);
                FLBPDFAArrayList.add(12.2925f);
                FLBPDFAArrayList.add(12.7632f);
                FLBPDFAArrayList.add(13.2473f);
                FLBPDFAArrayList.add(13.7448f);
                FLBPDFAArrayList.add(13.9986f);
                FLBPDFAArrayList.add(14.5163f);
                FLBPDFAArrayList.add(15.0473f);
                FLBPDFAArrayList.add(15.5917f);
                FLBPDFAArrayList.add(15.8690f);
                FLBPDFAArrayList.add(16.4336f);
                FLBPDFAArrayList.add(17.0115f);
                FLBPDFAArrayList.add(17.6029f);
                FLBPDFAArrayList.add(17.9036f);
                FLBPDFAArrayList.add(18.5151f);
                FLBPDFAArrayList.add(19.1400f);
                FLBPDFAArrayList.add(19.4575f);
                FLBPDFAArrayList.add(20.1025f);
                FLBPDFAArrayList.add(20.7609f);
                FLBPDFAArrayList.add(21.0951f);
                FLBPDFAArrayList.add(21.7737f);
                FLBPDFAArrayList.add(22.1180f);
                FLBPDFAArrayList.add(22.8166f);
                FLBPDFAArrayList.add(23.1709f);
                FLBPDFAArrayList.add(23.8897f);
                FLBPDFAArrayList.add(24.2541f);
                FLBPDFAArrayList.add(24.9930f);
                FLBPDFAArrayList.add(25.3674f);
                FLBPDFAArrayList.add(25.7452f);
                FLBPDFAArrayList.add(26.5109f);
                FLBPDFAArrayList.add(26.8988f);
                FLBPDFAArrayList.add(27.2900f);
                FLBPDFAArrayList.add(28.0825f);
                FLBPDFAArrayList.add(28.4838f);
                FLBPDFAArrayList.add(28.8884f);
                FLBPDFAArrayList.add(29.2964f);
                FLBPDFAArrayList.add(29.7077f);
                FLBPDFAArrayList.add(30.5404f);
                FLBPDFAArrayList.add(30.9618f);
                FLBPDFAArrayList.add(31.3866f);
                FLBPDFAArrayList.add(31.8147f);
                FLBPDFAArrayList.add(32.2461f);
                FLBPDFAArrayList.add(32.6809f);
                FLBPDFAArrayList.add(33.1190f);
                FLBPDFAArrayList.add(33.5605f);
                FLBPDFAArrayList.add(34.0054f);
                FLBPDFAArrayList.add(34.4536f);
                FLBPDFAArrayList.add(34.9052f);
                FLBPDFAArrayList.add(35.3601f);
                FLBPDFAArrayList.add(35.8183f);
                FLBPDFAArrayList.add(36.2799f);
                FLBPDFAArrayList.add(36.7449f);
                FLBPDFAArrayList.add(37.2132f);
                FLBPDFAArrayList.add(37.6849f);
                FLBPDFAArrayList.add(38.1599f);
                FLBPDFAArrayList.add(38.6383f);
                FLBPDFAArrayList.add(39.1200f);
                FLBPDFAArrayList.add(39.6051f);
                FLBPDFAArrayList.add(40.0935f);
            } break;
            default: break;
        }


    }

    /**
     * Converts a length to weeks and days by linear interpolation between the two table rows that
     * bracket it. A length below the first entry or above the last returns "---" and leaves age
     * and eddValue from the previous call unchanged. Example with the type 22 table and l0 = 1.0:
     * the first larger entry is 1.06640 at index 2, so age = 12.5 + (1.0 - 0.89625) * (13.0 -
     * 12.5) / (1.06640 - 0.89625) = 12.805, giving 12 weeks and ceil(0.805 * 7) = 6 days, "12W
     * 6D".
     */
    private String calculateAge(double l0)
    {
        int dayAge=0, weeksAge;
        double days=0;
        // These range checks also keep i at least 1 in the interpolation branch, since a length
        // equal to the first entry takes the equality branch at i = 0.
        if(l0<FLBPDArrayList.get(0)) return "---";
        if(l0>FLBPDArrayList.get(FLBPDArrayList.size()-1)) return "---";
        // Find the first cuve range start idx
        for(int i=0;i<FLBPDArrayList.size();i++)
            if(l0 == FLBPDArrayList.get(i)){
                // An exact match takes the tabulated age with no interpolation.
                age=(double) FLBPDGAArrayList.get(i);
                break;
            }else if(l0<FLBPDArrayList.get(i)){
                age=FLBPDGAArrayList.get(i-1)+(l0-FLBPDArrayList.get(i-1))*((FLBPDGAArrayList.get(i)-FLBPDGAArrayList.get(i-1))/(FLBPDArrayList.get(i)-FLBPDArrayList.get(i-1)));
                break;
            }

        // Days are rounded up, so any fraction of a day counts as a full day. A fraction above 6/7
        // rounds to 7, which is carried into the next week: age 20.9 gives 6.3, rounded up to 7,
        // and becomes "21W 0D".
        weeksAge=(int) Math.floor(age);
        days = age-Math.floor(age);
        dayAge = (int) Math.ceil(days*7);
        if (dayAge == 7)
        {
            weeksAge++;
            dayAge = 0;
        }

        // The due date uses the rounded weeks and days, not the raw fraction: "12W 6D" counts as
        // 90 days.
        eddValue = calculateEDD((int)(weeksAge * 7 + dayAge));

        return weeksAge + "W " + dayAge + "D";
    }

    /**
     * Returns today's date plus 280 minus age days, formatted as MM/dd/yyyy; for an age of 90 days
     * that is 190 days from now. An age above 280 days gives a date in the past.
     */
    private String calculateEDD(int age)
    {
        SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 280 - age);
        return formatter.format(calendar.getTime());
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 17 dp at density 2.625 is
     * 44.625 + 0.5, which truncates to 45.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Updates the bounds that onTouchEvent uses for clamping, for example after the view is
     * resized.
     */
    public void setCanvasWandH(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    /**
     * End handle whose position is a Point shared with the caliper, so moving a handle moves the
     * end it stands for.
     */
    private static class PlusIcons {
        /**
         * Shared by all instances. Ids go 0 then 1, and the counter restarts at 0 when a third
         * handle is created, so every init that adds two handles numbers them 0 and 1.
         */
        static int count;
        Context mContext;
        int id;
        Bitmap bitmap;
        Point point;
        private PlusIcons(Context context, int BitmapRes, Point point) {
            if (count > 1) {
                count = 0;
            }
            id = count++;
            // Decoded at full size, then scaled down to 40 percent with filtering; the scaled
            // width sets both the hit radius and the drawing offset.
            bitmap = BitmapFactory.decodeResource(context.getResources(), BitmapRes);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f, 0.4f);/*长和宽放大缩小的比例*/
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            mContext = context;
            this.point = point;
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
         * Replaces the image with the new drawable, scaled the same way, so size and hit radius
         * stay consistent across color changes.
         */
        public void setBitmap(int BitmapRes) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), BitmapRes);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f, 0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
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
     * Delete marker, drawn at full bitmap size without the 0.4 scale used for the handles; its
     * Point is the same object as pointDelete in the outer class.
     */
    private static class DeleteIcons {
        Context mContext;
        Bitmap bitmap;
        Point point;
        private DeleteIcons(Context context, int BitmapRes, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), BitmapRes);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }
        private Bitmap getBitmap() {
            return bitmap;
        }
        /**
         * Swaps in a new drawable at its natural size; used when a delete is confirmed.
         */
        public void setDeleteBitmap(int BitmapRes) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), BitmapRes);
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
}
