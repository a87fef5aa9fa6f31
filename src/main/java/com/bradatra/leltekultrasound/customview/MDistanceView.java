/*
 * Draws and edits one straight-line distance measurement on an image that may be panned and
 * zoomed, with two endpoint icons, a middle handle and an optional delete icon. Points are kept in
 * image coordinates and every public call takes the view's matrix values, mapping with screen =
 * scale * image + trans and back with (screen - trans) / scale. The two PlusIcons wrap the same
 * Point objects as lineMidStart and lineMidEnd, so dragging an icon moves the endpoints that
 * onDraw measures. init must run before startMDistance, which places the points; setCanvasWandH
 * and setDistanceIdx size and place the label; onDraw then repaints each frame while onTouchEvent
 * and onLongPress change the shared state.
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

public class MDistanceView {

    private Path mPath;
    /**
     * Only lineMidStart and lineMidEnd enter the distance; onDraw reads lineStart and lineEnd
     * without applying the matrix.
     */
    Point lineStart, lineMidStart, lineMidEnd, lineEnd;
    private Point pointDelete;
    private Point lineMid;

    /**
     * One-based slot for this measurement's label; each slot moves the label a quarter of the
     * canvas width to the right.
     */
    private int distanceIdx;
    private int canvasWidth, canvasHeight;
    private int marginBottom;
    private Canvas canvas;
    /**
     * Index into plusIcons of the icon grabbed on touch down, or -1 when none was hit.
     */
    private int balID = 0;
    private int deleteBallID;

    enum TouchMode {NONE, MOVE, DRAG}

    private TouchMode touchMode = TouchMode.NONE;
    private int color;
    /**
     * Vertical lift in screen pixels applied while dragging an endpoint, set from 35 dip in init.
     */
    private int mOffsetY;
    private Context _context;
    private Paint paint, textDraw;
    private boolean canDelet = false, doDelet = false;
    private double distance, radCircle;
    /**
     * 1 only between a touch down on a handle and the following ACTION_UP; it controls whether the
     * dashed line is drawn.
     */
    private int showDash = 0;
    private DeleteIcons deleteBall;
    private AddIconOnEnd lineMidBall;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<MDistanceView.PlusIcons>();

    private float textDistanceX;

    private float mMotionDownX, mMotionDownY, mScrollX, mScrollY;

    private DisplayMetrics displayMetrics;

    Paint endPoints;

    /**
     * Draws the text twice at the same spot, first as a 3.5 px black outline and then filled in
     * the measure colour, so the fill sits on top and stays readable on light or dark pixels; the
     * paint is left in FILL style with the measure colour.
     */
    private void drawStrokeText(Canvas canvas, String strText, float x, float y, Paint p) {
        p.setStyle(Paint.Style.STROKE);//描边种类
        p.setStrokeWidth(3.5f);
        p.setColor(android.graphics.Color.BLACK);
        canvas.drawText(strText, x, y, p);

        p.setStyle(Paint.Style.FILL);//描边种类
        p.setStrokeWidth(3.0f);
        p.setColor(color);
        canvas.drawText(strText, x, y, p);
    }

    public void init(Context context) {

        _context = context;

        displayMetrics = _context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);//設置空心的
        paint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want           // 筆刷風格 JOIN滑順
        paint.setAntiAlias(true);                              // 筆刷去鋸齒
        paint.setColor(Color.WHITE);                         // 筆刷顏色
        paint.setStrokeWidth(2f);                               // 線寬
        // Dash pattern of 5 px on and 20 px off, started 10 px into the pattern.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10)); //（虛線，實線順序）

        textDraw = new Paint();
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(25);
        textDraw.setColor(Color.WHITE);

        mPath = new Path();
        endPoints = new Paint();


        lineStart = new Point();
        lineMidStart = new Point();
        lineMidEnd = new Point();
        lineEnd = new Point();

        // Clearing first keeps the list at exactly two icons if init runs again; index 0 wraps
        // lineMidStart and index 1 wraps lineMidEnd, matching the ids PlusIcons hands out, which
        // the code uses as list indexes.
        plusIcons.clear();
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, lineMidStart));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, lineMidEnd));


        lineMid = new Point();

        lineMidBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_green, lineMid, 0);


        distance = 0;

        mOffsetY = dip2px(_context,35);
    }

    /**
     * Places a fresh vertical measurement at the horizontal centre of the view by turning screen
     * positions into image coordinates. For example, with a 900 px tall canvas and an identity
     * matrix, draY is 300, so the endpoints sit at y 165 and 675 and the handle at 420.
     */
    public void startMDistance(int canvasWidth, int canvasHeight, float[] drawMatrix, boolean isHideDistanceText) {

        float transBallX = drawMatrix[Matrix.MTRANS_X],
                scaleBallX = drawMatrix[Matrix.MSCALE_X],
                transBallY = drawMatrix[Matrix.MTRANS_Y],
                scaleBallY = drawMatrix[Matrix.MSCALE_Y];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        // The distance label is drawn 80 px higher when the flag is set.
        this.marginBottom = isHideDistanceText? 80: 0;
        int defaultX = canvasWidth/2;
        int draY = canvasHeight / 3;

        lineStart.x = (int) ((defaultX - transBallX) / scaleBallX);
        lineStart.y = 0;

        lineMidStart.x = lineStart.x;
        lineMidStart.y = (int) ((draY * 0.55 - transBallY) / scaleBallY);

        lineMidEnd.x = lineMidStart.x;
        lineMidEnd.y = (int) ((draY * 2.25 - transBallY) / scaleBallY);

        lineEnd.x = lineMidStart.x;
        lineEnd.y = (int) ((canvasHeight - transBallY) / scaleBallY);

        lineMid.x = (int) lineMidStart.x;
        lineMid.y = (int) ((lineMidStart.y + lineMidEnd.y) / 2);
    }

    public void onDraw(Canvas canvas, float[] drawMatrix, double imageRatio, int inD) {

        float transBallX = drawMatrix[Matrix.MTRANS_X],
                scaleBallX = drawMatrix[Matrix.MSCALE_X],
                transBallY = drawMatrix[Matrix.MTRANS_Y],
                scaleBallY = drawMatrix[Matrix.MSCALE_Y];

        int lineStartVD, lineStartVR, lineEndVD, lineEndVR;
        float lineMidStartVD, lineMidStartVR, lineMidEndVD, lineMidEndVR;

        lineStartVD = lineStart.x;
        lineStartVR = lineStart.y;

        lineMidStartVD = scaleBallX * lineMidStart.x + transBallX;
        lineMidStartVR = scaleBallY * lineMidStart.y + transBallY;

        lineMidEndVD = scaleBallX * lineMidEnd.x + transBallX;
        lineMidEndVR = scaleBallY * lineMidEnd.y + transBallY;

        lineEndVD = lineEnd.x;
        lineEndVR = lineEnd.y;

        // Euclidean length between the endpoints in image units, scaled by inD per canvas height
        // and then by imageRatio. Endpoints 300 units apart with inD 15, canvasHeight 600 and
        // imageRatio 1 give 300 * 0.025 = 7.50, shown as 7.50cm.
        distance = (Math.sqrt(Math.pow((lineMidStart.x - lineMidEnd.x), 2) + Math.pow((lineMidStart.y - lineMidEnd.y), 2)) * (inD / (double) canvasHeight)) * imageRatio;

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
        String disPlay = String.format(Locale.ENGLISH, "%.2f", distance) + "cm";

        // With a 1000 px canvas and distanceIdx 2 the label starts at x = 20 + 250 = 270.
        drawStrokeText(canvas, _context.getString(R.string.distance)  + " " + disPlay, (20 + (canvasWidth * 0.25f * (distanceIdx - 1))), canvasHeight - 20 - marginBottom, textDraw);//distance

        if (showDash == 1) {
            mPath.reset();
            mPath.moveTo(lineMidStartVD, lineMidStartVR);
            mPath.lineTo(lineMidEndVD, lineMidEndVR);
            canvas.drawPath(mPath, paint);
        }

        float lineMidVD, lineMidVR;

        lineMidVD = scaleBallX * lineMid.x + transBallX;
        lineMidVR = scaleBallY * lineMid.y + transBallY;

        // Both offsets use the bitmap width, so the handle is centred on its point assuming a
        // square icon.
        float scaledLineMidBallX = lineMidBall.getWidthOfBall() / 2,
                scaledLineMidBallY = lineMidBall.getWidthOfBall() / 2;

        float mLineMidRealX = lineMidVD - scaledLineMidBallX,
                mLineMidRealY = lineMidVR - scaledLineMidBallY;

        canvas.drawBitmap(lineMidBall.getBitmap(), mLineMidRealX, mLineMidRealY, endPoints);

        float scaledSpotBallX, scaledSpotBallY;
        float mSpotRealX, mSpotRealY;

        for (PlusIcons pb : plusIcons) {
            float X, Y;

            X = scaleBallX * pb.getX() + transBallX;
            Y = scaleBallY * pb.getY() + transBallY;


            // The half width always comes from the first icon, so both endpoint icons are centred
            // as if they shared its size.
            scaledSpotBallX = plusIcons.get(0).getWidthOfBall() / 2;
            scaledSpotBallY = plusIcons.get(0).getWidthOfBall() / 2;

            mSpotRealX = X - scaledSpotBallX;
            mSpotRealY = Y - scaledSpotBallY;


            canvas.drawBitmap(pb.getBitmap(), mSpotRealX, mSpotRealY, endPoints);
        }

        // In delete mode the delete icon's point is moved 10 image units above the icon chosen by
        // deleteBallID; DeleteIcons holds the same Point as pointDelete, so the mapping below
        // reads the updated position.
        if (canDelet) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);

            float dX, dY;
            dX = scaleBallX * pointDelete.x + transBallX;
            dY = scaleBallY * pointDelete.y + transBallY;


            float mDelRealX = dX - deleteBall.getWidthOfBall() / 2,
                    mDelRealY = dY - deleteBall.getWidthOfBall() / 2;

            canvas.drawBitmap(deleteBall.getBitmap(), mDelRealX, mDelRealY, endPoints);

        }
    }

    /**
     * Returns true while a MOVE or DRAG gesture is active, so the caller can tell whether the
     * touch was consumed; ACTION_UP always ends the gesture and returns false.
     */
    public boolean onTouchEvent(MotionEvent motionEvent, float[] drawMatrix) {

        float transBallX = drawMatrix[Matrix.MTRANS_X],
                scaleBallX = drawMatrix[Matrix.MSCALE_X],
                transBallY = drawMatrix[Matrix.MTRANS_Y],
                scaleBallY = drawMatrix[Matrix.MSCALE_Y];

        float toucnX, toucnY;
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                // A touch counts as a hit within twice the icon's bitmap width of its centre; the
                // loop stops at the first hit, so icon 0 wins where both are in range.
                for (PlusIcons pb : plusIcons) {
                    float X, Y;
                    double r;
                    X = scaleBallX * pb.getX() + transBallX;
                    Y = scaleBallY * pb.getY() + transBallY;
                    r = Math.sqrt(Math.pow((X - x), 2) + Math.pow((Y - y), 2));

                    // An armed delete is resolved by this touch: tapping near the marked icon
                    // confirms it through doDelet, and tapping anywhere else disarms it.
                    if (canDelet == true) {
                        if (pb.getID() == deleteBallID) {
                            if (r < pb.getWidthOfBall() * 2) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelet = true;
                                canDelet = false;
                            } else {
                                canDelet = false;
                            }
                        }
                    }


                    if (r < pb.getWidthOfBall() * 2) {
                        balID = pb.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;

                        // The icon's image position at touch down is stored so later moves add the
                        // finger's travel to it rather than accumulating rounding from each event.
                        mScrollX = pb.getX();
                        mScrollY = pb.getY();

                        showDash = 1;
                        break;
                    }
                }

                float X, Y;
                double r;
                X = scaleBallX * lineMid.x + transBallX;
                Y = scaleBallY * lineMid.y + transBallY;
                r = Math.sqrt(Math.pow(X - x, 2) + Math.pow(Y - y, 2));

                // The handle is checked after the endpoint icons, so a touch near both switches
                // the gesture to MOVE.
                if (r < lineMidBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;

                    showDash = 1;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineMid.x;
                    mScrollY = lineMid.y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    // New handle position in image units minus its current position gives the
                    // offset to apply for this event.
                    toucnX = mScrollX + (x - mMotionDownX) / scaleBallX;
                    toucnY = mScrollY + (y - mMotionDownY) / scaleBallY;

                    toucnX = toucnX - lineMid.x;
                    toucnY = toucnY - lineMid.y;

                    // clamp the offset so every icon stays inside the canvas
                    for (PlusIcons pb : plusIcons) {
                        // Bounds are the view edges turned into image coordinates; the offset is
                        // shrunk so no icon crosses them. With transBallX -100, scale 2 and an
                        // icon at x 60, the left bound is 50 and an offset of -20 becomes -10.
                        if (pb.getX() + toucnX < (0 - transBallX) / scaleBallX) {
                            toucnX = ((0 - transBallX) / scaleBallX) - pb.getX();
                        } else if (pb.getX() + toucnX > (canvasWidth - transBallX) / scaleBallX) {
                            toucnX = ((canvasWidth - transBallX) / scaleBallX) - pb.getX();
                        }

                        if (pb.getY() + toucnY < (0 - transBallY) / scaleBallY) {
                            toucnY = ((0 - transBallY) / scaleBallY) - pb.getY();
                        } else if (pb.getY() + toucnY > (canvasHeight - transBallY) / scaleBallY) {
                            toucnY = ((canvasHeight - transBallY) / scaleBallY) - pb.getY();
                        }
                    }

                    lineMidBall.setX((int) (lineMidBall.getX() + toucnX));
                    lineMidBall.setY((int) (lineMidBall.getY() + toucnY));
                    // Each endpoint takes the handle's x, keeping the line vertical, and shifts
                    // its y by the clamped offset.
                    for (PlusIcons pb : plusIcons) {
                        pb.setX(lineMidBall.getX());
                        pb.setY(pb.getY() + (int) toucnY);
                    }
                } else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        // The result is relative to the icon's position at touch down, so the icon
                        // sits mOffsetY screen pixels above where the finger alone would put it.
                        float dragPoint = mScrollY + (y - mMotionDownY) / scaleBallY - mOffsetY / scaleBallY;
                        dragPoint = dragBoundary(balID, dragPoint, scaleBallY, transBallY);
                        plusIcons.get(balID).setY((int) dragPoint);

                        // After an endpoint moves, the handle point is reset to the midpoint of
                        // the two endpoints.
                        lineMid.x = (int) ((lineMidStart.x + lineMidEnd.x) / 2);
                        lineMid.y = (int) ((lineMidStart.y + lineMidEnd.y) / 2);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                showDash = 0;
                touchMode = TouchMode.NONE;
                break;
        }

        return touchMode != TouchMode.NONE;
    }

    /**
     * Clamps an endpoint's y, given in image units, so icon 0 stays between the top of the view
     * and icon 1, and icon 1 stays between icon 0 and the view height; the test runs in screen
     * pixels. With scale 2, trans 50 and icon 1 at 200, icon 0 may reach screen y 450, so a value
     * of 250 (screen 550) becomes 200. The result is truncated to a whole number.
     */
    private int dragBoundary(int dragIdx, float value, float scaleY, float transY) {
        float up = 0, down = 0;

        if (dragIdx == 0) {
            up = 0;//0
            down = plusIcons.get(1).getY() * scaleY + transY;//1
        } else if (dragIdx == 1) {
            up = plusIcons.get(0).getY() * scaleY + transY;//0
            down = canvasHeight;//view height
        }

        float yPosition = value * scaleY + transY;

        if (yPosition < up) {
            value = (up - transY) / scaleY;
        }else if(yPosition > down) {
            value = (down - transY) / scaleY;
        }

        return (int) value;
    }

    /**
     * A long press within twice the endpoint icon width of the handle arms delete mode for icon 0
     * and creates the delete icon; the method returns true whether or not it hit.
     */
    public boolean onLongPress(MotionEvent motionEvent, float[] drawMatrix) {
        float transBallX = drawMatrix[Matrix.MTRANS_X],
                scaleBallX = drawMatrix[Matrix.MSCALE_X],
                transBallY = drawMatrix[Matrix.MTRANS_Y],
                scaleBallY = drawMatrix[Matrix.MSCALE_Y];

        float motionX = motionEvent.getX(), motionY = motionEvent.getY();

        float midVX, midVY;
        double d;

        midVX = scaleBallX * lineMid.x + transBallX;
        midVY = scaleBallY * lineMid.y + transBallY;

        d = Math.sqrt(Math.pow(midVX - motionX, 2) + Math.pow(midVY - motionY, 2));
        radCircle = Math.sqrt(Math.pow(midVX - motionX, 2) + Math.pow(midVY - motionY, 2));

        if (d < plusIcons.get(0).getWidthOfBall() * 2) {

            pointDelete = new Point();

            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);

            canDelet = true;
            deleteBallID = 0;
        }


        return true;
    }

    /**
     * Paint, label and icon bitmaps are all switched together so line, text and handles share one
     * colour.
     */
    public void setMeasureColor(int color) {
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);

        setPlusIconsRes(color);
    }

    public float getDistance() {
        return (float) distance;
    }

    public void setTextDistanceX(float x) {
        this.textDistanceX = x;
    }

    public boolean getDoDelet() {
        return doDelet;
    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 35 dip at density 2.0 gives 70.5, truncated to 70.
     */
    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private void setPlusIconsRes(int color){
        if(color == Color.YELLOW) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }

            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_yellow);
        }else if(color == Color.GREEN || color == Color.parseColor("#84fc5d")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }

            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_green);
        }else if(color == Color.MAGENTA) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }

            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_magenta);
        }else if(color == Color.parseColor("#FFB33D")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_orange);
            }

            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_orange);
        }else{
            // For any other colour only the endpoint icons change; the handle keeps its current
            // bitmap.
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
        }
    }

    /**
     * Updates the size used for the distance scale, label position and drag limits without moving
     * the points.
     */
    public void setCanvasWandH(int width, int height, boolean isHideDistanceText){
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.marginBottom= isHideDistanceText? 80: 0;
    }

    public void setDistanceIdx(int idx){
        this.distanceIdx = idx;
    }


    /**
     * Endpoint icon wrapping a Point shared with the outer view, so setX and setY move that point
     * directly.
     */
    private static class PlusIcons {
        private Context mContext;
        private Bitmap bitmap;
        private int id;
        private Point point;

        /**
         * Static, so the counter is shared by every instance in the process; ids cycle 0, 1, 0, 1,
         * and an icon's id equals its list index only when icons are created in pairs, as init
         * does.
         */
        static int count;
        final int LINE_POINT_MAX_COUNT = 1;

        private PlusIcons(Context context, int iconWhat, Point point) {
            if (count > LINE_POINT_MAX_COUNT) {
                count = 0;
            }
            id = count++;

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decodes at half width and height, which also halves the hit radius derived from
            // getWidthOfBall.
            opt.inSampleSize = 2;

            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    iconWhat, opt);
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

        public void setBitmap(int resID){
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resID, opt);
        }

        private int getX() {
            return point.x;
        }


        private void setX(int inX) {
            point.x = inX;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int inY) {
            point.y = inY;
        }

        private int getID() {
            return this.id;
        }
    }

    /**
     * Delete marker drawn at a Point it shares with the outer view; the bitmap is decoded at full
     * size, unlike the endpoint icons.
     */
    private static class DeleteIcons {
        private Context mContext;
        private Bitmap bitmap;
        private Point point;

        private DeleteIcons(Context context, int iconWhat, Point point) {

            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    iconWhat);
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
         * Swaps in another bitmap when a delete is confirmed; the position is unchanged.
         */
        public void setDeleteBitmap(int resID){
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resID);
        }

        private int getX() {
            return point.x;
        }


        private void setX(int inX) {
            point.x = inX;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int inY) {
            point.y = inY;
        }

    }
}
