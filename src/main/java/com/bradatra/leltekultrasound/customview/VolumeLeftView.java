/*
 * Draws an adjustable straight-line caliper over a zoomable image and reports its length in
 * centimetres. The two endpoints and a midpoint handle are stored in image coordinates and turned
 * into screen coordinates on every draw or touch, using the zoom (indices 0 and 4) and offset
 * (indices 2 and 5) of the caller's scaling matrix. The caller must call init first, then
 * startVolumeLeft or startImportVolumeLeft to place the line, then feed onDraw, onTouchEvent and
 * onLongPress. A long press on the midpoint arms a delete icon on one endpoint, and the next touch
 * on that endpoint sets the flag read by getDoDelet.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;

import java.util.ArrayList;
import java.util.Locale;

public class VolumeLeftView {
    Paint textDraw;
    private float textDistanceY;
    private DisplayMetrics displayMetrics;
    private Paint paint;
    private Context _context;
    private int canvasWidth;
    private int canvasHeight;
    Paint endPoints;
    /**
     * point1 and point2 are the same Point objects held by the two PlusIcons, so moving an icon
     * through setX or setY moves the line's endpoints directly.
     */
    Point point1;
    Point point2;
    private Point pointMid;
    private AddIconOnEnd midBall;
    private Point pointDelete;
    private DeleteIcons deleteBall;
    private Canvas canvas;
    private String distanceTextNum;
    private int deleteBallID;
    /**
     * True while the delete icon is shown after a long press on the midpoint; the next ACTION_DOWN
     * that reaches the armed endpoint clears it.
     */
    private boolean canDelet = false;
    /**
     * Set once the armed endpoint is touched; nothing in this class clears it again, so a caller
     * polling getDoDelet sees it stay true.
     */
    private boolean doDelet = false;
    /**
     * Index 0 holds point1 and index 1 holds point2, and each icon's id equals its index, which
     * lets balID and deleteBallID be used directly with get().
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private float mScrollX;
    private float mScrollY;
    /**
     * A 17dp shift, in screen pixels, applied to the dragged endpoint so it sits up and to the
     * left of the finger.
     */
    private int mOffsetX;
    private int mOffsetY;
    private float mMotionDownX, mMotionDownY;

    /**
     * Id of the endpoint grabbed at ACTION_DOWN, or -1 when none was hit.
     */
    private int balID = 0;
    private TouchMode touchMode = TouchMode.NONE;

    enum TouchMode {
        NONE, MOVE, DRAG
    }

    private double distance;
    private int color;
    private double radCircle;

    public void init(Context context) {
        _context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.WHITE);
        textDraw.setTextSize(40);
        displayMetrics = context.getResources().getDisplayMetrics();

        //Init Line
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);

        endPoints = new Paint();

        point1 = new Point();
        point2 = new Point();
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point2));

        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);

        mOffsetX = dip2px(_context, 17f);
        mOffsetY = dip2px(_context, 17f);

    }

    /**
     * Puts the line in image coordinates by inverting screen = image*zoom + offset. Example: width
     * 900, height 600, zoom 1, offset 0, and no centre point gives point1 (300,200), point2
     * (400,200) and midpoint (350,200).
     */
    public void startVolumeLeft(int width, int height, float[] scalingMatrix) {

        float offsetX = scalingMatrix[2];
        float zoomX = scalingMatrix[0];
        float offsetY = scalingMatrix[5];
        float zoomY = scalingMatrix[4];
        canvasWidth = width;
        canvasHeight = height;

        int xStart = width / 3;
        int yStart = height / 3;
        // The returned point is used as a screen position: the offset is subtracted and the result
        // divided by zoom, with endpoints 50 screen pixels either side of it.
        Point p = UsImageView.getInitialCenter(width, height, scalingMatrix);
        if (p != null) {
            int centerX = p.x;
            int centerY = p.y;
            point1.x = (int)((centerX - 50 - offsetX) / zoomX);
            point1.y = (int)((centerY - offsetY) / zoomY);
            point2.x = (int)((centerX + 50 - offsetX) / zoomX);
            point2.y = point1.y;
        } else {
            point1.x = (int)((xStart - offsetX) / zoomX);
            point1.y = (int)((yStart - offsetY) / zoomY);
            point2.x = (int)((xStart + 100 - offsetX) / zoomX);
            point2.y = point1.y;
        }
        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }

    /**
     * Restores a saved line whose endpoint values are already in image coordinates, so no matrix
     * is applied.
     */
    public void startImportVolumeLeft(int width, int height, int x1, int y1, int x2, int y2) {
        canvasWidth = width;
        canvasHeight = height;
        point1.x = x1;
        point1.y = y1;
        point2.x = x2;
        point2.y = y2;

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }

    /**
     * Converts each stored point to screen space, draws the label, the line and the handle bitmaps
     * centred on their points, and stores the length for getReportDistance.
     */
    public void onDraw(Canvas canvas, float[] scalingMatrix, double cmScale) {

        float offsetX = scalingMatrix[2];
        float zoomX = scalingMatrix[0];
        float offsetY = scalingMatrix[5];
        float zoomY = scalingMatrix[4];
        float point1X = point1.x*zoomX + offsetX;
        float point1Y = point1.y*zoomY + offsetY;
        float point2X = point2.x*zoomX + offsetX;
        float point2Y = point2.y*zoomY + offsetY;
        // The length is taken in screen pixels after zoom and then scaled by cmScale. Example:
        // endpoints 100 image pixels apart at zoom 2 give 200 screen pixels, and with cmScale 0.01
        // that is 2.00.
        distance = Math.sqrt(Math.pow((point2X - point1X), 2) + Math.pow((point2Y - point1Y), 2)) * cmScale;
        String distanceStr = String.format(Locale.ENGLISH, "%.2f", distance);
        // The label is "L", then the caller's number, the localized word, and the two-decimal
        // length with "cm", drawn at the shared measurement x offset and the y set through
        // setTextDistanceY.
        canvas.drawText("L" + distanceTextNum + _context.getString(R.string.distance) + " " + distanceStr + "cm",
                UiHelper.getMeasureXOffset(), textDistanceY, textDraw);

        canvas.drawLine(point1X, point1Y, point2X, point2Y, paint);

        float statX;
        float statY;
        for (PlusIcons ball : plusIcons) {
            statX = ball.getX()*zoomX + offsetX;
            statY = ball.getY()*zoomY + offsetY;
            // Both endpoint bitmaps are centred using the first icon's width on both axes, and
            // integer division drops any odd pixel.
            statX = statX - plusIcons.get(0).getWidthOfBall() / 2;
            statY = statY - plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(ball.getBitmap(), statX, statY, endPoints);
        }
        statX = pointMid.x*zoomX + offsetX;
        statY = pointMid.y*zoomY + offsetY;
        statX = statX - midBall.getWidthOfBall() / 2;
        statY = statY - midBall.getWidthOfBall() / 2;
        canvas.drawBitmap(midBall.getBitmap(), statX, statY, endPoints);

        // The delete icon follows the armed endpoint: its shared pointDelete is overwritten with
        // that endpoint's image position before it is converted and drawn.
        if (canDelet) {

            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY());

            statX = pointDelete.x*zoomX + offsetX;
            statY = pointDelete.y*zoomY + offsetY;
            statX = statX - deleteBall.getWidthOfBall() / 2;
            statY = statY - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), statX, statY, endPoints);
        }
    }

    /**
     * Hit tests at ACTION_DOWN and then moves the line or one endpoint on ACTION_MOVE. A hit is
     * any touch within twice the bitmap width of a handle's screen position.
     */
    public boolean onTouchEvent(MotionEvent e, float[] scalingMatrix) {
        float offsetX = scalingMatrix[2];
        float zoomX = scalingMatrix[0];
        float offsetY = scalingMatrix[5];
        float zoomY = scalingMatrix[4];
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                for (PlusIcons ball : plusIcons) {
                    float afterZoomBallX = ball.getX()*zoomX + offsetX;
                    float afterZoomBallY = ball.getY()*zoomY + offsetY;
                    double dis = Math.sqrt(Math.pow((afterZoomBallX - x), 2) + Math.pow((afterZoomBallY - y), 2));
                    //注意 要判斷dismisstool touch的
                    if (canDelet) {
                        // Only the armed endpoint settles the delete state. A hit latches doDelet
                        // and swaps the icon image, while a miss reloads the endpoint bitmaps for
                        // the current colour. Either way the delete icon stops showing.
                        if (ball.getID() == deleteBallID) {
                            if (dis < ball.getWidthOfBall() * 2) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelet = true;
                                canDelet = false;
                            } else {
                                setPlusIconsRes(color);
                                canDelet = false;
                            }
                        }
                    }
                    if (dis < ball.getWidthOfBall() * 2) {
                        balID = ball.getID();
                        touchMode = TouchMode.DRAG;

                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = ball.getX();
                        mScrollY = ball.getY();
                        // Leaves only the loop, so the midpoint test below still runs and turns an
                        // endpoint grab into a whole-line move when the touch is also close to the
                        // midpoint.
                        break;
                    } else {
                        continue;
                    }
                }

                float afterZoomBallX = pointMid.x*zoomX + offsetX;
                float afterZoomBallY = pointMid.y*zoomY + offsetY;
                double dis = Math.sqrt(Math.pow((afterZoomBallX - x), 2) + Math.pow((afterZoomBallY - y), 2));
                if (dis < midBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;

                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    int disX = x - (int) mMotionDownX;
                    int disY = y - (int) mMotionDownY;
                    // The target is measured from the midpoint recorded at ACTION_DOWN, and
                    // startDis is the step still needed from the current midpoint, so each event
                    // applies only the remaining shift.
                    float destinationX = mScrollX + disX/zoomX;
                    float destinationY = mScrollY + disY/zoomY;
                    float startDisX = destinationX - pointMid.x;
                    float startDisY = destinationY - pointMid.y;

                    for (PlusIcons ball : plusIcons) {
                        // Shrinks the shift so every endpoint stays inside the visible canvas in
                        // image units. Example: offset 100, zoom 2 and width 1000 give bounds -50
                        // to 450.
                        if (ball.getX() + startDisX < (0-offsetX)/zoomX) {
                            startDisX = (0-offsetX)/zoomX - ball.getX();
                        } else if (ball.getX() + startDisX > (canvasWidth - offsetX)/zoomX) {
                            startDisX = (canvasWidth-offsetX)/zoomX - ball.getX();
                        }

                        if (ball.getY() + startDisY < (0-offsetY)/zoomY) {
                            startDisY = (0-offsetY)/zoomY - ball.getY();
                        } else if (ball.getY() + startDisY > (canvasHeight - offsetY)/zoomY) {
                            startDisY = (canvasHeight-offsetY)/zoomY - ball.getY();
                        }
                    }

                    // Both endpoints get the same truncated shift, which keeps the line's length
                    // and angle unchanged.
                    for (PlusIcons ball1 : plusIcons) {
                        ball1.setX(ball1.getX() + (int) (startDisX));
                        ball1.setY(ball1.getY() + (int) (startDisY));
                    }
                    // The midpoint is recomputed from the moved endpoints rather than set to the
                    // target, so integer truncation cannot make it drift from the line.
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                } else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        int disX = x - (int) mMotionDownX;
                        int disY = y - (int) mMotionDownY;
                        // The grabbed endpoint follows the finger's movement divided by zoom,
                        // minus the 17dp offset converted to image units.
                        float destinationX = mScrollX + disX/zoomX  - mOffsetX/zoomX;
                        float destinationY = mScrollY + disY/zoomY  - mOffsetY/zoomY;

                        // Unlike MOVE, this clamp works in screen pixels, keeping the single
                        // endpoint between 0 and the canvas width and height.
                        if (destinationX*zoomX + offsetX < 0) {
                            destinationX = (0-offsetX)/zoomX;
                        } else if (destinationX*zoomX + offsetX > canvasWidth) {
                            destinationX = (canvasWidth-offsetX)/zoomX;
                        }
                        if (destinationY*zoomY + offsetY < 0) {
                            destinationY = (0-offsetY)/zoomY;
                        } else if (destinationY*zoomY + offsetY > canvasHeight) {
                            destinationY = (canvasHeight-offsetY)/zoomY;
                        }

                        plusIcons.get(balID).setX((int) destinationX);
                        plusIcons.get(balID).setY((int) destinationY);
                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;

                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // The event counts as consumed only if ACTION_DOWN hit a handle. ACTION_UP keeps the mode,
        // so it is consumed after a grab too.
        return (touchMode != TouchMode.NONE);
    }

    /**
     * Always reports the press as handled, but arms deletion only when the press is within twice
     * the midpoint bitmap's width. Each arming decodes a fresh delete icon.
     */
    public boolean onLongPress(MotionEvent e, float[] scalingMatrix) {
        float offsetX = scalingMatrix[2];
        float zoomX = scalingMatrix[0];
        float offsetY = scalingMatrix[5];
        float zoomY = scalingMatrix[4];
        float X = e.getX();
        float Y = e.getY();
        float afterZoomBallX = pointMid.x*zoomX + offsetX;
        float afterZoomBallY = pointMid.y*zoomY + offsetY;
        radCircle = Math.sqrt(Math.pow((afterZoomBallX - X), 2) + Math.pow((afterZoomBallY - Y), 2));
        if (radCircle < midBall.getWidthOfBall() * 2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            // The delete icon goes on the endpoint with the smaller y, which is the higher one on
            // screen. When both y values are equal it goes on point2.
            if(plusIcons.get(0).getY()<plusIcons.get(1).getY()){
                deleteBallID = 0;
            }else{
                deleteBallID = 1;
            }
            this.canDelet = true;
        }
        return true;
    }

    /**
     * Applies the colour to the line and label and stores it so the endpoint bitmaps can be
     * restored in the same colour after a cancelled delete.
     */
    public void setVolumeLeftColor(int color) {
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);
        setPlusIconsRes(color);
    }

    public boolean getDoDelet() {
        return this.doDelet;
    }

    public void setTextDistanceY(float t) {
        this.textDistanceY = t;
    }

    public void setDistanceTextNum(String s) {
        this.distanceTextNum = s;
    }

    /**
     * Holds the delete icon image and writes its position into the shared pointDelete.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;

        private DeleteIcons(Context context, int drawableRes, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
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
         * Decodes the bitmap again from resources on every call.
         */
        public void setDeleteBitmap(int drawableRes) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableRes);
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) {
            this.point.x = x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            this.point.y = y;
        }
    }

    /**
     * Holds an endpoint bitmap and a Point shared with the outer view, plus an id in the range 0
     * to 1.
     */
    private static class PlusIcons {
        Bitmap bitmap;
        int id;
        Context mContext;
        Point point;
        /**
         * Static, so shared by every view instance. It wraps back to 0 once it passes 1, and
         * because init creates the icons in pairs, each pair gets ids 0 and 1.
         */
        static int count = 0;

        private PlusIcons(Context context, int drawableRes, Point point) {
            if (count > 1) count = 0;
            id = count;
            count += 1;
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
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

        public void setBitmap(int drawableRes) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableRes);
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) {
            this.point.x = x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            this.point.y = y;
        }

        private int getID() {
            return id;
        }
    }

    /**
     * Returns the length from the most recent onDraw, formatted the same way as the label, or 0.00
     * if nothing has been drawn yet.
     */
    public String getReportDistance() {
        return String.format(Locale.ENGLISH, "%.2f", distance);
    }

    /**
     * Rounds dp times density to the nearest pixel. Example: 17dp at density 2.625 gives 44.625 +
     * 0.5, which truncates to 45.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Picks the endpoint bitmap that matches the colour. Colours that match none of the four
     * listed ones get the default image.
     */
    private void setPlusIconsRes(int color) {
        if (color == Color.YELLOW) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
        } else if (color == Color.GREEN) {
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
}
