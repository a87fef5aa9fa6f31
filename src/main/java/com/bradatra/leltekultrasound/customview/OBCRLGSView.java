/*
 * Draws and edits a two-point length measurement over a zoomable image, and turns the length into
 * an age and a due date by interpolating in a lookup table chosen at init. The end points are
 * stored in image coordinates. Every method takes the view's matrix values (scale at indices 0 and
 * 4, translation at 2 and 5) and maps to screen pixels as image * scale + translation, or back
 * with the inverse. init must run first and startOBCRLGS then places the points. onTouchEvent and
 * onLongPress change shared points and flags that the next onDraw reads. The age is recomputed in
 * onDraw only when calAge is set, which happens on placement and at the end of each gesture.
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
 * Not an Android View itself: a host forwards draw, touch and long-press calls and supplies the
 * canvas size and the current image matrix values.
 */
public class OBCRLGSView {
    private Context _context;
    private DisplayMetrics displayMetrics;
    private int canvasWidth, canvasHeight;
    private float textDistanceY;
    Paint textDraw, endPoints;
    private Paint paint;
    private int mOffsetX, mOffsetY;
    private Path mPath;
    /**
     * distance is the length computed by the last onDraw; age is the interpolated table value in
     * weeks, updated only when the length falls inside the table.
     */
    private double distance, age;
    private String distanceValue, distanceTextNum, distanceTextIdx;
    private Canvas canvas;
    private int color;
    /**
     * canDelet means the delete icon is armed and drawn; doDelet is set once a tap lands on the
     * armed end point and is read through getDoDelet.
     */
    private boolean canDelet = false, doDelet = false;
    /**
     * two end points
     */
    Point point1, point2;
    /**
     * pointMid is kept as the average of point1 and point2 and is recomputed after every move;
     * pointDelete is created by onLongPress and positioned by onDraw.
     */
    private Point pointMid, pointDelete;
    /**
     * Holds two icons whose Points are point1 and point2 themselves, so moving an icon moves the
     * end point; init creates them in order, giving ids 0 and 1 that match their list index.
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private AddIconOnEnd midBall;
    private DeleteIcons deleteBall;
    /**
     * balID is the list index of the end point being dragged, or -1 when the down event hit none.
     */
    private int balID = 0, deleteBallID;

    /**
     * Image-space start position of the dragged item and screen position of the finger, both taken
     * on ACTION_DOWN, so each ACTION_MOVE is computed from the gesture start rather than
     * accumulated.
     */
    private float mScrollX;
    private float mScrollY;
    private float mMotionDownX;
    private float mMotionDownY;
    private double radCircle;

    /**
     * NONE is idle, MOVE translates both ends together through the midpoint, and DRAG makes one
     * end point follow the finger.
     */
    enum TouchMode {
        NONE, MOVE, DRAG
    }
    private TouchMode touchMode = TouchMode.NONE;

    /**
     * Three parallel tables filled by initChart: an ascending measurement column and two week
     * columns at the same indexes; calculateAge reads the first two.
     */
    private ArrayList<Float> CRLGSArrayList = new ArrayList<>();
    private ArrayList<Float> CRLGSGAArrayList = new ArrayList<>();
    private ArrayList<Float> CRLGSFAArrayList = new ArrayList<>();

    /**
     * calAge asks the next non-dragging onDraw to recompute ageValue once; ageValue and eddValue
     * stay "---" until a length inside the table is measured.
     */
    private boolean calAge = false;
    private String ageValue = "---";
    private String eddValue = "---";
    private String OBTypeName = "";

    /**
     * Must run before any other call: it creates the paints, both end points with their icons and
     * the midpoint, then loads the table for type.
     */
    public void init(Context context, int type)
    {
        _context = context;

        textDraw = new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40f);

        displayMetrics = context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);  //繪製空心
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);  //抗鋸齒
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        // Dashes of 5 px on and 20 px off, so the guide line drawn during gestures is dotted.
        paint.setPathEffect(new DashPathEffect(new float[]{5,20}, 10));
        distance = 0f;
        mPath = new Path();

        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        // The icons wrap point1 and point2 directly, so icon setX/setY writes through to these
        // fields.
        plusIcons.add(new PlusIcons(context,R.drawable.ic_add_raster_green, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point2));

        pointMid = new Point();
        midBall = new AddIconOnEnd(context,R.drawable.ic_ecllipse_end, pointMid,0);

        // 17 dp in pixels; DRAG subtracts this so the dragged end sits up and left of the finger.
        mOffsetX = dip2px(_context,17);
        mOffsetY = dip2px(_context,17);

        initChart(type);
    }

    /**
     * Places the ends at one third of the canvas in screen space; e.g. canvas 900x600, scale 2,
     * translation 100: point1.x = (300 - 100) / 2 = 100 and point2.x = (400 - 100) / 2 = 150, so
     * the ends are 50 image units but 100 screen pixels apart.
     */
    public void startOBCRLGS(int canvasWidth, int canvasHeight,float[] matrix)
    {
        float _x = matrix[2];
        float _scaleX = matrix[0];
        float _y  = matrix [5];
        float _scaleY = matrix [4];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        int bigX = canvasWidth/3;
        int bigY = canvasHeight/3;
        point1.x = (int) ((bigX - _x) / _scaleX);
        point1.y = (int) ((bigY - _y) / _scaleY);
        point2.x = (int) ((bigX + 100 - _x) / _scaleX);
        point2.y = point1.y;

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        // Forces an age calculation on the next onDraw.
        calAge = true;
    }

    public void onDraw(Canvas canvas , float[] matrix, double zoomScale_mmOnePixel)
    {
        float _x = matrix[2];
        float _scaleX = matrix[0];
        float _y  = matrix [5];
        float _scaleY = matrix [4];

        float x1 = plusIcons.get(0).getX() * _scaleX + _x;
        float y1 = plusIcons.get(0).getY() * _scaleY + _y;
        float x2 = plusIcons.get(1).getX() * _scaleX + _x;
        float y2 = plusIcons.get(1).getY() * _scaleY + _y;
        // The length is taken between screen positions and multiplied by zoomScale_mmOnePixel to
        // convert from pixels; the text shows it to one decimal with a "cm" suffix.
        distance = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)) * zoomScale_mmOnePixel;
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);
        canvas.drawText(OBTypeName + " " + distanceValue + "cm", UiHelper.getMeasureXOffset(), 90, textDraw);
        // While an end is being dragged the age is shown as "---" instead of being recomputed on
        // every frame.
        if(touchMode == TouchMode.DRAG)
        {
            canvas.drawText(_context.getString(R.string.ob_fetal_age)+" ---", UiHelper.getMeasureXOffset(), 140, textDraw);
        }
        else
        {
            // Clearing the flag first makes calculateAge run once per gesture or placement rather
            // than every frame.
            if(calAge){
                calAge = false;

                ageValue = calculateAge(distance);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age)+" " +ageValue, UiHelper.getMeasureXOffset(), 140, textDraw);
        }
        // The dashed connecting line is drawn only while a gesture is active.
        if(touchMode == TouchMode.MOVE || touchMode == TouchMode.DRAG)
        {
            mPath.reset();
            mPath.moveTo(x1, y1);
            mPath.lineTo(x2, y2);
            canvas.drawPath(mPath, paint);
        }

        float x, y;

        //***DRAW LINE_ENDS
        for (PlusIcons ball : plusIcons) {
            // Subtracting half the icon width centres the bitmap on the point; both icons are
            // always given the same bitmap, so the first icon's width serves for each.
            x = ball.getX() * _scaleX + _x - plusIcons.get(0).getWidthOfBall() / 2;
            y = ball.getY() * _scaleY + _y - plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(ball.getBitmap(), x, y, endPoints);
        }

        //***MID_BALL position (not drawn)
        int rad = 0;
        // Although no image is drawn for it, pointMid stays a touch target: onTouchEvent starts
        // MOVE and onLongPress arms deletion when the finger lands near it.
        int midX = pointMid.x;
        int midY = pointMid.y;
        x = midX + rad;
        y = midY;
        midX = pointMid.x - midBall.getWidthOfBall()/2;
        midY = pointMid.y - midBall.getWidthOfBall()/2;

        //***DRAW DELET_BALL
        if(canDelet)
        {
            // deleteBall wraps pointDelete, so these calls put the delete icon 10 image units
            // above the end point chosen in onLongPress; the canDelet guard ensures both objects
            // were created.
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY()-10);

            x = pointDelete.x * _scaleX + _x - deleteBall.getWidthOfBall()/2;
            y = pointDelete.y * _scaleY + _y - deleteBall.getWidthOfBall()/2;

            canvas.drawBitmap(deleteBall.getBitmap(), x, y, endPoints);
        }
    }

    /**
     * Returns true while MOVE or DRAG is in progress and for ACTION_UP; ACTION_CANCEL and idle
     * events return false.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrix) {
        float _x = matrix[2];
        float _scaleX = matrix[0];
        float _y  = matrix [5];
        float _scaleY = matrix [4];

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Each ball is hit-tested in screen pixels with a radius of twice its icon width; the
            // first hit selects DRAG and ends the loop.
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                for (PlusIcons ball : plusIcons) {
                    double radius = Math.sqrt(Math.pow(ball.getX() * _scaleX + _x - x, 2) + Math.pow(ball.getY() * _scaleY + _y - y, 2));
                    // This tap resolves an armed delete: a hit on the end point chosen in
                    // onLongPress confirms deletion and swaps the icon bitmap, and any other tap
                    // disarms it.
                    if(canDelet){
                        if(ball.getID() == deleteBallID){
                            if (radius < (ball.getWidthOfBall()*2)) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelet = true;
                                canDelet = false;
                            }
                            else {
                                canDelet = false;
                            }
                        }
                    }

                    if (radius < (ball.getWidthOfBall()*2)) {
                        balID = ball.getID();
                        touchMode = TouchMode.DRAG;

                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = ball.getX();
                        mScrollY = ball.getY();

                        break;
                    }
                }
                // Cleared again because the loop can break before it reaches the armed end point.
                canDelet = false;
                // The midpoint is tested last, so a tap near it starts MOVE even when an end point
                // was also hit.
                double radius = Math.sqrt(Math.pow(pointMid.x * _scaleX + _x - x, 2) + Math.pow(pointMid.y * _scaleY + _y - y, 2));
                if (radius < (midBall.getWidthOfBall()*2)) {
                    touchMode = TouchMode.MOVE;

                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    // Target midpoint is the midpoint at touch-down plus finger travel in image
                    // units; the offset is how far both ends must shift from where they are now.
                    float scrollX = mScrollX + (x - mMotionDownX)/ _scaleX;
                    float scrollY = mScrollY + (y - mMotionDownY)/ _scaleY;

                    float offsetX = scrollX - pointMid.x;
                    float offsetY = scrollY - pointMid.y;

                    // keep both end points inside the canvas
                    for (PlusIcons ball : plusIcons) {
                        // Visible bounds in image units run from (0 - tx) / scale to (canvas - tx)
                        // / scale; e.g. scale 2, tx 100 and width 1000 give -50 to 450, so a ball
                        // at x 440 with offset 20 is held to offset 10. Each ball can shrink the
                        // offset, and the second ball is checked after the first.
                        if (offsetX + (ball.getX()) < (0 -_x) / _scaleX) {
                            offsetX = (0 -_x) / _scaleX - ball.getX();
                        } else if (offsetX + (ball.getX()) > (canvasWidth - _x) / _scaleX) {
                            offsetX = (canvasWidth - _x) / _scaleX - ball.getX();
                        }
                        if (offsetY + (ball.getY()) < (0 -_y) / _scaleY) {
                            offsetY = (0 -_y) / _scaleY - ball.getY();
                        } else if (offsetY + (ball.getY()) > (canvasHeight - _y) / _scaleY) {
                            offsetY = (canvasHeight - _y) / _scaleY - ball.getY();
                        }
                    }

                    for (PlusIcons ball : plusIcons) {
                        // Offsets are truncated to int and the same offset is added to both ends,
                        // so the segment keeps its length.
                        int ballX = ball.getX() + (int) offsetX;
                        int ballY = ball.getY() + (int) offsetY;
                        ball.setX(ballX);
                        ball.setY(ballY);
                    }

                    // point1 and point2 were moved through the icons, so the midpoint is rebuilt
                    // from them.
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                }
                else if(touchMode == TouchMode.DRAG)
                {
                    if(balID > -1)
                    {
                        // New end position is the position at touch-down plus finger travel in
                        // image units, minus the 17 dp offset; e.g. at density 2.625 the offset is
                        // 45 px, which at scale 1.5 moves the point 30 image units left and up.
                        float scrollX = mScrollX + (x - mMotionDownX)/ _scaleX - mOffsetX/ _scaleX;
                        float scrollY = mScrollY + (y - mMotionDownY)/ _scaleY - mOffsetY/ _scaleY;
                        // Clamped against the canvas edges in screen space, then converted back to
                        // image units.
                        if(scrollX * _scaleX + _x < 0)
                        {
                            scrollX = (0 -_x) / _scaleX;
                        }
                        else if(scrollX * _scaleX + _x > canvasWidth)
                        {
                            scrollX = (canvasWidth - _x) / _scaleX;
                        }

                        if(scrollY * _scaleY + _y < 0)
                        {
                            scrollY = (0 -_y) / _scaleY;
                        }
                        else if(scrollY * _scaleY + _y > canvasHeight)
                        {
                            scrollY = (canvasHeight - _y) / _scaleY;
                        }
                        // The int cast truncates toward zero.
                        plusIcons.get(balID).setX((int)scrollX);
                        plusIcons.get(balID).setY((int)scrollY);

                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    }
                }

                break;

            // Ending a gesture requests a fresh age calculation on the next onDraw.
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                calAge = true;
                return true;
            // Unlike ACTION_UP, cancel falls through to the final return, which gives false
            // because touchMode is now NONE.
            case MotionEvent.ACTION_CANCEL:
                touchMode = TouchMode.NONE;
                calAge = true;
                break;
        }
        return touchMode != TouchMode.NONE;
    }

    /**
     * Arms deletion when the press lands within twice the end-icon width of the midpoint, measured
     * in screen pixels; it always returns true.
     */
    public boolean onLongPress(MotionEvent event, float[] matrix)
    {
        float _x = matrix[2];
        float _scaleX = matrix[0];
        float _y  = matrix [5];
        float _scaleY = matrix [4];

        float x = event.getX();
        float y = event.getY();

        float x2 = pointMid.x * _scaleX + _x;
        float y2 = pointMid.y * _scaleY + _y;
        double _dst = Math.sqrt(Math.pow(x2 - x, 2) + Math.pow(y2 - y, 2));

        radCircle = Math.sqrt(Math.pow(x2 - x, 2) + Math.pow(y2 - y, 2));

        if (_dst < (plusIcons.get(0).getWidthOfBall()*2)) {
            // Every arming press makes a new delete icon and a new Point.
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context,R.drawable.delete_icon, pointDelete);
            canDelet = true;
            // Picks the end with the smaller y, which is higher on screen; equal y picks the
            // second end.
            if(point1.y < point2.y)
                deleteBallID = 0;
            else
                deleteBallID = 1;
        }
        return true;
    }

    /**
     * Recolours the dashed line, the text and both end icons together.
     */
    public void setMeasureColor(int color)
    {
        paint.setColor(color);
        textDraw.setColor(color);
        setPlusIconsRes(color);
    }

    /**
     * Maps a colour by exact int match to a tinted icon resource; any other colour falls back to
     * ic_add_raster. Both icons always get the same bitmap.
     */
    private void setPlusIconsRes(int color)
    {
        if(color == Color.YELLOW) {
            for(int i=0; i<plusIcons.size(); i++)
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
        }
        else if(color == Color.GREEN || color == Color.parseColor("#84fc5d")) {
            for(int i=0; i<plusIcons.size(); i++)
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
        }
        else if(color == Color.MAGENTA) {
            for(int i=0; i<plusIcons.size(); i++)
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
        }
        else if(color == Color.parseColor("#FFB33D")) {
            for(int i=0; i<plusIcons.size(); i++)
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_orange);
        }
        else {
            for(int i=0; i<plusIcons.size(); i++)
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
        }
    }
    /**
     * The value from the last onDraw, zero before the first draw.
     */
    public float getDistance()
    {
        return (float) distance;
    }
    public boolean getDoDelet()
    {
        return doDelet;
    }
    public void setTextDistanceY(float _textDistanceY)
    {
        textDistanceY = _textDistanceY;
    }
    public void setDistanceTextNum(String str)
    {
        distanceTextNum = str;
    }
    public void setDistanceTextIdx(String str)
    {
        distanceTextIdx = str;
    }

    /**
     * Null until onDraw has run once.
     */
    public String getDistanceValue()
    {
        return distanceValue;
    }

    public String getFetalAge() {return ageValue;}
    /**
     * Returns the numeric weeks behind ageValue, or "---" when the last length was outside the
     * table, which hides an age left from an earlier in-range length.
     */
    public String getAge() {
        if(ageValue.equals("---")){
            return "---";
        }
        return String.valueOf(age);
    }
    /**
     * The same guard applies to the due-date string.
     */
    public String getEDDAge() {return ageValue.equals("---") ? "---" : eddValue;}

    // type 24: CRL chart, type 25: GS chart
    private void initChart(int type){
        CRLGSArrayList.clear();
        CRLGSFAArrayList.clear();
        CRLGSGAArrayList.clear();

        if(type == 24) {
            OBTypeName = _context.getString(R.string.ob_crl);

            CRLGSArrayList.add(0.222017f);
            CRLGSArrayList.add(0.323257f);
            CRLGSArrayList.add(0.458221f);
            CRLGSArrayList.add(0.633076f);
            CRLGSArrayList.add(0.853455f);
            CRLGSArrayList.add(1.12393f);
            CRLGSArrayList.add(1.44749f);
            CRLGSArrayList.add(1.82517f);
            CRLGSArrayList.add(2.25575f);
            CRLGSArrayList.add(2.73569f);
            CRLGSArrayList.add(3.25926f);
            CRLGSArrayList.add(3.81889f);
            CRLGSArrayList.add(4.40564f);
            CRLGSArrayList.add(5.00986f);
            CRLGSArrayList.add(5.62178f);
            CRLGSArrayList.add(6.23223f);
            CRLGSArrayList.add(6.83319f);
            CRLGSArrayList.add(7.41828f);
            CRLGSArrayList.add(7.98308f);
            CRLGSArrayList.add(8.5254f);
            CRLGSArrayList.add(9.04534f);
            CRLGSArrayList.add(9.54531f);
            CRLGSArrayList.add(10.03f);
            CRLGSArrayList.add(10.5061f);
            CRLGSArrayList.add(10.9826f);
            CRLGSArrayList.add(11.4704f);
            CRLGSArrayList.add(11.9826f);
            CRLGSArrayList.add(12.5346f);
            CRLGSArrayList.add(13.1446f);
            CRLGSArrayList.add(13.8342f);

            // Week column for type 24, in half-week steps.
            CRLGSGAArrayList.add(5f);
            CRLGSGAArrayList.add(5.5f);
            CRLGSGAArrayList.add(6f);
            CRLGSGAArrayList.add(6.5f);
            CRLGSGAArrayList.add(7f);

            CRLGSGAArrayList.add(7.5f);
            CRLGSGAArrayList.add(8f);
            CRLGSGAArrayList.add(8.5f);
            CRLGSGAArrayList.add(9f);
            CRLGSGAArrayList.add(9.5f);

            CRLGSGAArrayList.add(10f);
            CRLGSGAArrayList.add(10.5f);
            CRLGSGAArrayList.add(11f);
            CRLGSGAArrayList.add(11.5f);
            CRLGSGAArrayList.add(12f);

            CRLGSGAArrayList.add(12.5f);
            CRLGSGAArrayList.add(13f);
            CRLGSGAArrayList.add(13.5f);
            CRLGSGAArrayList.add(14f);
            CRLGSGAArrayList.add(14.5f);

            CRLGSGAArrayList.add(15f);
            CRLGSGAArrayList.add(15.5f);
            CRLGSGAArrayList.add(16f);
            CRLGSGAArrayList.add(16.5f);
            CRLGSGAArrayList.add(17f);

            CRLGSGAArrayList.add(17.5f);
            CRLGSGAArrayList.add(18f);
            CRLGSGAArrayList.add(18.5f);
            CRLGSGAArrayList.add(19f);
            CRLGSGAArrayList.add(19.5f);

            CRLGSFAArrayList.add(3f);
            CRLGSFAArrayList.add(3.5f);
            CRLGSFAArrayList.add(4f);
            CRLGSFAArrayList.add(4.5f);
            CRLGSFAArrayList.add(5f);

            CRLGSFAArrayList.add(5.5f);
            CRLGSFAArrayList.add(6f);
            CRLGSFAArrayList.add(6.5f);
            CRLGSFAArrayList.add(7f);
            CRLGSFAArrayList.add(7.5f);

            CRLGSFAArrayList.add(8f);
            CRLGSFAArrayList.add(8.5f);
            CRLGSFAArrayList.add(9f);
            CRLGSFAArrayList.add(9.5f);
            CRLGSFAArrayList.add(10f);

            CRLGSFAArrayList.add(10.5f);
            CRLGSFAArrayList.add(11f);
            CRLGSFAArrayList.add(11.5f);
            CRLGSFAArrayList.add(12f);
            CRLGSFAArrayList.add(12.5f);

            CRLGSFAArrayList.add(13f);
            CRLGSFAArrayList.add(13.5f);
            CRLGSFAArrayList.add(14f);
            CRLGSFAArrayList.add(14.5f);
            CRLGSFAArrayList.add(15f);

            CRLGSFAArrayList.add(15.5f);
            CRLGSFAArrayList.add(16f);
            CRLGSFAArrayList.add(16.5f);
            CRLGSFAArrayList.add(17f);
            CRLGSFAArrayList.add(17.5f);
        }
        else if(type == 25)
        {
            OBTypeName = _context.getString(R.string.ob_gs);

            CRLGSArrayList.add(0.2f);
            CRLGSArrayList.add(0.3f);
            CRLGSArrayList.add(0.4f);
            CRLGSArrayList.add(0.5f);
            CRLGSArrayList.add(0.6f);
            CRLGSArrayList.add(0.7f);
            CRLGSArrayList.add(0.8f);
            CRLGSArrayList.add(0.9f);
            CRLGSArrayList.add(1.0f);
            CRLGSArrayList.add(1.1f);
            CRLGSArrayList.add(1.2f);
            CRLGSArrayList.add(1.3f);
            CRLGSArrayList.add(1.4f);
            CRLGSArrayList.add(1.5f);
            CRLGSArrayList.add(1.6f);
            CRLGSArrayList.add(1.7f);
            CRLGSArrayList.add(1.8f);
            CRLGSArrayList.add(1.9f);
            CRLGSArrayList.add(2f);
            CRLGSArrayList.add(2.1f);
            CRLGSArrayList.add(2.2f);
            CRLGSArrayList.add(2.3f);
            CRLGSArrayList.add(2.4f);
            CRLGSArrayList.add(2.5f);
            CRLGSArrayList.add(2.6f);
            CRLGSArrayList.add(2.7f);
            CRLGSArrayList.add(2.8f);
            CRLGSArrayList.add(2.9f);
            CRLGSArrayList.add(3f);

            CRLGSGAArrayList.add(34.9f);
            CRLGSGAArrayList.add(35.8f);
            CRLGSGAArrayList.add(36.6f);
            CRLGSGAArrayList.add(37.5f);
            CRLGSGAArrayList.add(38.4f);
            CRLGSGAArrayList.add(39.3f);
            CRLGSGAArrayList.add(40.2f);
            CRLGSGAArrayList.add(41.1f);
            CRLGSGAArrayList.add(41.9f);
            CRLGSGAArrayList.add(42.8f);
            CRLGSGAArrayList.add(43.7f);
            CRLGSGAArrayList.add(44.6f);
            CRLGSGAArrayList.add(45.5f);
            CRLGSGAArrayList.add(46.3f);
            CRLGSGAArrayList.add(47.2f);
            CRLGSGAArrayList.add(48.1f);
            CRLGSGAArrayList.add(49f);
            CRLGSGAArrayList.add(49.9f);
            CRLGSGAArrayList.add(50.8f);
            CRLGSGAArrayList.add(51.6f);
            CRLGSGAArrayList.add(52.5f);
            CRLGSGAArrayList.add(53.4f);
            CRLGSGAArrayList.add(54.3f);
            CRLGSGAArrayList.add(55.2f);
            CRLGSGAArrayList.add(56f);
            CRLGSGAArrayList.add(56.9f);
            CRLGSGAArrayList.add(57.8f);
            CRLGSGAArrayList.add(58.7f);
            CRLGSGAArrayList.add(59.6f);

            // days to weeks
            for(int i=0; i<CRLGSGAArrayList.size(); i++){
                float value = CRLGSGAArrayList.get(i);
                value = value / 7.0f;
                CRLGSGAArrayList.set(i,value);
            }

            // This column is also given in days and is converted to weeks by the loop below in the
            // same way.
            CRLGSFAArrayList.add(20.9f);
            CRLGSFAArrayList.add(21.8f);
            CRLGSFAArrayList.add(22.6f);
            CRLGSFAArrayList.add(23.5f);
            CRLGSFAArrayList.add(24.4f);
            CRLGSFAArrayList.add(25.3f);
            CRLGSFAArrayList.add(26.2f);
            CRLGSFAArrayList.add(27.1f);
            CRLGSFAArrayList.add(27.9f);
            CRLGSFAArrayList.add(28.8f);
            CRLGSFAArrayList.add(29.7f);
            CRLGSFAArrayList.add(30.6f);
            CRLGSFAArrayList.add(31.5f);
            CRLGSFAArrayList.add(32.3f);
            CRLGSFAArrayList.add(33.2f);
            CRLGSFAArrayList.add(34.1f);
            CRLGSFAArrayList.add(35f);
            CRLGSFAArrayList.add(35.9f);
            CRLGSFAArrayList.add(36.8f);
            CRLGSFAArrayList.add(37.6f);
            CRLGSFAArrayList.add(38.5f);
            CRLGSFAArrayList.add(39.4f);
            CRLGSFAArrayList.add(40.3f);
            CRLGSFAArrayList.add(41.2f);
            CRLGSFAArrayList.add(42f);
            CRLGSFAArrayList.add(42.9f);
            CRLGSFAArrayList.add(43.8f);
            CRLGSFAArrayList.add(44.7f);
            CRLGSFAArrayList.add(45.6f);

            for(int i=0; i<CRLGSFAArrayList.size(); i++){
                float value = CRLGSFAArrayList.get(i);
                value = value / 7.0f;
                CRLGSFAArrayList.set(i,value);
            }
        }
    }

    /**
     * Interpolates a week value, stores it in age, sets eddValue from it and returns it as
     * "<weeks>W <days>D".
     */
    private String calculateAge(double distance){

        // Lengths outside the table return "---" and leave age and eddValue unchanged.
        if(distance < CRLGSArrayList.get(0)){
            return "---";
        }
        if(distance > CRLGSArrayList.get(CRLGSArrayList.size()-1)){
            return "---";
        }

        // linear interpolation in the chart
        for(int i=0; i<CRLGSArrayList.size(); i++){
            // Equality is tested first, so a length equal to the first entry is handled at i = 0;
            // the < branch can then only fire at i >= 1, because the range check ensured distance
            // is at least the first entry, so i - 1 is valid.
            if(distance == CRLGSArrayList.get(i)){
                age = CRLGSGAArrayList.get(i);
                break;
            }
            if(distance < CRLGSArrayList.get(i)){
                float data1 = CRLGSArrayList.get(i-1);
                float data2 = CRLGSGAArrayList.get(i-1);
                float range1 = CRLGSArrayList.get(i);
                float range2 = CRLGSGAArrayList.get(i);
                age = data2;
                // E.g. type 24 with length 1.0 lies between 0.853455 (7 weeks) and 1.12393 (7.5
                // weeks): 7 + 0.146545 * (0.5 / 0.270475) gives about 7.271.
                age += (distance-data1) * ((range2 - data2)/(range1-data1));
                break;
            }
        }

        // Whole weeks plus days rounded up: 7.271 gives 0.271 * 7 = 1.9, so 2 days and "7W 2D";
        // 8.9 gives 6.3, rounded up to 7, which rolls over to 9W 0D.
        int week = (int) Math.floor(age);
        double decimal = age - Math.floor(
                age);
        int day = (int) Math.ceil(decimal*7);
        if(day == 7){
            week += 1;
            day = 0;
        }
        eddValue = calculateEDD(week * 7 + day);
        return week + "W " + day + "D";
    }

    /**
     * Adds 280 minus the given day count to today's date and formats it as MM/dd/yyyy in English;
     * e.g. 51 days adds 229 days.
     */
    private String calculateEDD(int day){
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        int time = 7*40 - day;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, time);
        return df.format(c.getTime());
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; e.g. 17 dp at density 2.625 is
     * 44.625, which becomes 45.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Updates the bounds that onTouchEvent clamps against.
     */
    public void setCanvasWandH(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * End-point handle whose Point is shared with the outer class. The static counter, shared
     * across every outer instance, gives consecutive icons ids 0 and 1 and wraps once two have
     * been made.
     */
    private static class PlusIcons {
        static int count = 0;
        int id;
        Context mContext;
        Point point;
        Bitmap bitmap;

        private PlusIcons(Context context, int resId, Point point) {
            if(count > 1) count = 0;
            this.id = count++;

            // Shrunk to 40% with filtering; its width also sets the outer class's touch radius,
            // which is twice the width.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

            Matrix matrix = new Matrix();
            matrix.postScale(0.4f, 0.4f);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            this.mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }
        private int getHeightOfBall() {
            return bitmap.getHeight();
        }
        private Bitmap getBitmap() { return bitmap; }
        /**
         * Repeats the constructor's 40% scaling, so recoloured icons keep the same size and hit
         * radius.
         */
        public void setBitmap(int resId)
        {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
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
            return this.id;
        }
    }

    /**
     * Delete handle drawn at its shared Point; unlike PlusIcons, its bitmap is used at full size.
     */
    private static class DeleteIcons {
        Context mContext;
        Point point;
        Bitmap bitmap;

        private DeleteIcons(Context context, int resId, Point point)
        {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            this.mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() { return bitmap; }

        /**
         * Swaps to another resource when a tap confirms deletion.
         */
        public void setDeleteBitmap(int resId)
        {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) { point.x = x; }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            point.y = y;
        }
    }
}
