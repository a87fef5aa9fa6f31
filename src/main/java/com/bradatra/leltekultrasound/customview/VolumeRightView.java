/*
 * Draws and edits a two-point distance measurement over an image that is panned and zoomed by a
 * matrix, with a label showing its length. Both endpoints are kept in image coordinates in point1
 * and point2. The two PlusIcons hold these same Point objects, so moving an icon moves the stored
 * endpoint, and pointMid is recomputed as their midpoint after each change. The caller runs init
 * first, then startVolumeRight or startImportVolumeRight, and passes the same matrix values to
 * onDraw, onTouchEvent and onLongPress, which map image to screen as image * scale + translation.
 * Dragging an endpoint moves it alone, dragging near the midpoint moves the whole line, and a long
 * press near the midpoint marks one endpoint for deletion, which the next touch on it confirms
 * through getDoDelet.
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

public class VolumeRightView {
    // Context
    private Context _context;
    /**
     * Length computed by the latest onDraw as screen-pixel length times mmPerPixelX;
     * getReportDistance formats it, and it is 0.0 until the first draw.
     */
    private double distance;
    // canvas
    private Canvas canvas;
    private Paint paint;
    Paint textDraw;
    Paint endPoints;
    // screen width and height
    private int canvasWidth, canvasHeight;
    private int color;
    /**
     * Endpoints in image coordinates; the same objects are wrapped by plusIcons, so writes through
     * either side are shared.
     */
    Point point1, point2;
    /**
     * Handle offset of 17 dp, converted to pixels in init and applied while dragging an endpoint.
     */
    private int mOffsetX, mOffsetY;
    private AddIconOnEnd midBall;
    /**
     * Midpoint of point1 and point2 using integer division; every path that moves an endpoint
     * recomputes it.
     */
    private Point pointMid;
    /**
     * Image-space position of the grabbed handle at ACTION_DOWN; moves are computed relative to
     * it.
     */
    private float mScrollX, mScrollY;
    /**
     * Screen coordinates of the ACTION_DOWN that started the current MOVE or DRAG.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * canDelet is set by onLongPress while the delete icon is shown; doDelet is set when the next
     * touch lands on that icon and is read by the caller through getDoDelet.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private DeleteIcons deleteBall;
    private Point pointDelete;
    /**
     * Index into plusIcons of the endpoint that shows the delete icon.
     */
    private int deleteBallID;
    /**
     * Index of the endpoint being dragged, or -1 after an ACTION_DOWN that hit no endpoint.
     */
    private int balID = 0;
    private double radCircle;
    /**
     * NONE means the touch is not on a handle, MOVE translates both endpoints, and DRAG moves
     * endpoint balID alone.
     */
    private TouchMode touchMode = TouchMode.NONE;
    enum TouchMode {
        NONE, MOVE, DRAG
    }
    private float textDistanceY;
    private String distanceTextNum;
    private DisplayMetrics displayMetrics;

    /**
     * Must run before any other method, because it allocates the paints and the Point objects that
     * the icons wrap.
     */
    public void init(Context context) {
        _context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.WHITE);
        textDraw.setTextSize(40f);
        displayMetrics = _context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);

        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        // The two icons get ids 0 and 1 from PlusIcons.count, matching their list positions, which
        // onTouchEvent relies on when it indexes plusIcons by id.
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point2));
        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);
        mOffsetX = dip2px(_context, 17);
        mOffsetY = dip2px(_context, 17);
    }

    public void startVolumeRight(int w, int h, float[] matrixValues) {
        // Android Matrix layout: indices 0 and 4 hold the x and y scale, and 2 and 5 hold the x
        // and y translation.
        float transX = matrixValues[2];
        float scaleX = matrixValues[0];
        float transY = matrixValues[5];
        float scaleY = matrixValues[4];

        canvasWidth = w;
        canvasHeight = h;

        int mulH = canvasHeight / 3;
        int mulW = canvasWidth / 3;

        Point point = UsImageView.getInitialCenter(canvasWidth, canvasHeight, matrixValues);
        if (point != null) {
            int midX = point.x;
            int midY = point.y;

            point1.x = (int) ((midX - 50 - transX) / scaleX);
            point1.y = (int) ((midY - transY) / scaleY);

            point2.x = (int) ((midX + 50 - transX) / scaleX);
            point2.y = (int) ((midY - transY) / scaleY);
        }
        else {
            point1.x = (int) ((mulW - transX) / scaleX);
            point1.y = (int) ((mulH - transY) / scaleY);

            point2.x = (int) ((mulW + 100 - transX) / scaleX);
            point2.y = (int) ((mulH - transY) / scaleY);
        }

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }
    /**
     * Restores a measurement from saved image coordinates without any matrix conversion.
     */
    public void startImportVolumeRight(int w, int h,
                                       int pointX1, int pointY1,
                                       int pointX2, int pointY2) {
        canvasWidth = w;
        canvasHeight = h;
        point1.x = pointX1;
        point1.y = pointY1;

        point2.x = pointX2;
        point2.y = pointY2;

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;
    }
    /**
     * The canvas size sets the bounds for clamping in onTouchEvent.
     */
    public void setCanvasWandH(int w, int h){
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * Maps the points to screen space, computes the length and prints the label at
     * UiHelper.getMeasureXOffset() and textDistanceY. It then draws the line, both endpoint icons,
     * the midpoint icon and, while canDelet holds, the delete icon. Call setTextDistanceY and
     * setDistanceTextNum first, because a null label number is concatenated as the text "null".
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double mmPerPixelX, int appState) {
        float transX = matrixValues[2];
        float scaleX = matrixValues[0];
        float transY = matrixValues[5];
        float scaleY = matrixValues[4];

        float pX1 = (float) point1.x * scaleX + transX;
        float pY1 = (float) point1.y * scaleY + transY;
        float pX2 = (float) point2.x * scaleX + transX;
        float pY2 = (float) point2.y * scaleY + transY;
        float pXMid = (float) pointMid.x * scaleX + transX;
        float pYMid = (float) pointMid.y * scaleY + transY;


        // Euclidean length of the screen-space segment times mmPerPixelX. Example: endpoints 30
        // and 40 pixels apart in x and y give 50, and with mmPerPixelX 0.02 the label reads 1.00.
        distance = Math.sqrt(Math.pow(pX2 - pX1, 2) + Math.pow( pY2 - pY1, 2))*mmPerPixelX;
        String tmp_txt = String.format(Locale.ENGLISH, "%.2f", distance);

        // in these app states the label has no "R" prefix
        if(appState == 4984 ||
                appState == 4884 ||
                appState == 5084 ||
                appState == 5184 ||
                appState == 5384){
            canvas.drawText(distanceTextNum + _context.getString(R.string.distance) +
                    " " + tmp_txt + "cm",
                    UiHelper.getMeasureXOffset(), textDistanceY, textDraw);
        }else{
            tmp_txt = "R" + distanceTextNum + _context.getString(R.string.distance) +
                    " " + tmp_txt + "cm";
            canvas.drawText(tmp_txt, UiHelper.getMeasureXOffset(), textDistanceY, textDraw);
        }

        canvas.drawLine(pX1, pY1, pX2, pY2, paint);

        // Bitmaps are drawn from their top-left corner, so each is shifted by half the first
        // icon's width to centre it on its point.
        for(PlusIcons add : plusIcons) {
            float tmpX = (float) add.getX() * scaleX + transX;
            float tmpY = (float) add.getY() * scaleY + transY;
            tmpX = tmpX - plusIcons.get(0).getWidthOfBall() / 2;
            tmpY = tmpY - plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(add.getBitmap(), tmpX, tmpY, endPoints);
        }

        pXMid = pXMid - midBall.getWidthOfBall() / 2;
        pYMid = pYMid - midBall.getWidthOfBall() / 2;
        canvas.drawBitmap(midBall.getBitmap(), pXMid, pYMid, endPoints);

        // The delete icon's point is moved onto the chosen endpoint first, because pointDelete is
        // the Point that the DeleteIcons wraps; the icon is then drawn centred there.
        if (canDelet) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY());
            float dTmpX = (float) pointDelete.x * scaleX + transX;
            float dTmpY = (float) pointDelete.y * scaleY + transY;
            dTmpX = dTmpX - deleteBall.getWidthOfBall() / 2;
            dTmpY = dTmpY - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), dTmpX, dTmpY, endPoints);
        }
    }

    /**
     * Returns true when the gesture that began at the last ACTION_DOWN grabbed a handle. touchMode
     * is reset only on the next ACTION_DOWN, so ACTION_UP returns the same result.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {
        float transX = matrixValues[2];
        float scaleX = matrixValues[0];
        float transY = matrixValues[5];
        float scaleY = matrixValues[4];

        int mx = (int) event.getX();
        int my = (int) event.getY();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;


        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                // Hit testing uses the screen distance from each endpoint centre, within one icon
                // width.
                touchMode = TouchMode.NONE;
                balID = -1;
                for (PlusIcons add : plusIcons) {
                    float pX = (float) add.getX() * scaleX + transX;
                    float pY = (float) add.getY() * scaleY + transY;
                    double dis = Math.sqrt(Math.pow(pX - (float) mx, 2) + Math.pow(pY - (float) my, 2));
                    // A pending delete is resolved on the target endpoint: a touch within 1.5 icon
                    // widths confirms it and sets doDelet, and any other touch restores the
                    // coloured icons. If endpoint 0 is hit while endpoint 1 is the target, the
                    // break below comes first and this check is never reached; canDelet is cleared
                    // after the loop either way.
                    if (canDelet && add.getID() == deleteBallID) {
                        if (dis < (float) (add.getWidthOfBall() * 1.5)) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        } else {
                            plusIcons.get(deleteBallID).setBitmap(R.drawable.ic_add_raster);
                            setPlusIconsRes(color);
                            canDelet = false;
                        }
                    }
                    if (dis < add.getWidthOfBall()) {
                        balID = add.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = (float) mx;
                        mMotionDownY = (float) my;
                        mScrollX = (float) add.getX();
                        mScrollY = (float) add.getY();
                        // Stops at the first endpoint hit, so endpoint 0 wins when both overlap
                        // the touch.
                        break;
                    }
                }
                canDelet = false;

                float pXMid = (float) pointMid.x * scaleX + transX;
                float pYMid = (float) pointMid.y * scaleY + transY;
                // The midpoint test runs after the endpoint loop, so a touch within two midpoint
                // icon widths switches to MOVE even if it also hit an endpoint.
                if (Math.sqrt(Math.pow(pXMid - (float) mx, 2) + Math.pow(pYMid - (float) my, 2)) < (float) (midBall.getWidthOfBall() * 2)) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = (float) mx;
                    mMotionDownY = (float) my;
                    mScrollX = (float) pointMid.x;
                    mScrollY = (float) pointMid.y;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {
                    // Desired midpoint in image coordinates; its offset from pointMid is the
                    // translation applied to both endpoints.
                    float tmpX = mScrollX + ((float) mx - mMotionDownX) / scaleX;
                    float tmpY = mScrollY + ((float) my - mMotionDownY) / scaleY;
                    float tempDX = tmpX - pointMid.x;
                    float tempDY = tmpY - pointMid.y;

                    // Each endpoint shrinks the translation so it stays inside the visible canvas
                    // mapped back to image space. Example: transX -200 and scaleX 2 put the left
                    // bound at 100, so an endpoint at x 110 with tempDX -30 has its step cut to
                    // -10.
                    for (PlusIcons add : plusIcons) {
                        if ((add.getX() + tempDX) < (0 - transX) / scaleX) {
                            tempDX = (0 - transX) / scaleX - add.getX();
                        } else if ((add.getX() + tempDX) > (canvasWidth - transX) / scaleX) {
                            tempDX = (canvasWidth - transX) / scaleX - add.getX();
                        }
                        if ((add.getY() + tempDY) < (0 - transY) / scaleY) {
                            tempDY = (0 - transY) / scaleY - add.getY();
                        } else if ((add.getY() + tempDY) > (canvasHeight - transY) / scaleY) {
                            tempDY = (canvasHeight - transY) / scaleY - add.getY();
                        }
                    }

                    // The translation is truncated to whole image units before it is added.
                    for (PlusIcons add : plusIcons) {
                        add.setX(add.getX() + (int) tempDX);
                        add.setY(add.getY() + (int) tempDY);
                    }
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                } else if (touchMode == TouchMode.DRAG && balID > -1) {
                    float posX;
                    float posY;
                    // The endpoint follows the finger from its grabbed position, shifted up and
                    // left by the 17 dp offset converted to image units.
                    posX = mScrollX + ((float) mx - mMotionDownX) / scaleX - mOffsetX / scaleX;
                    posY = mScrollY + ((float) my - mMotionDownY) / scaleY - mOffsetY / scaleY;

                    // The candidate is clamped on each axis to the canvas edges, with the limits
                    // converted back to image coordinates.
                    float posXInWindow = posX * scaleX + transX;
                    float posYInWindow = posY * scaleY + transY;

                    if (posXInWindow < 0) {
                        posX = (0 - transX) / scaleX;
                    } else if (posXInWindow > canvasWidth) {
                        posX = (canvasWidth - transX) / scaleX;
                    }

                    if (posYInWindow < 0) {
                        posY = (0 - transY) / scaleY;
                    } else if (posYInWindow > canvasHeight) {
                        posY = (canvasHeight - transY) / scaleY;
                    }

                    // balID is the icon id, used here as the list index.
                    plusIcons.get(balID).setX((int) posX);
                    plusIcons.get(balID).setY((int) posY);
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        return touchMode != TouchMode.NONE;
    }

    /**
     * A press within two midpoint icon widths of the midpoint creates a new delete icon and marks
     * the endpoint with the smaller y for deletion, or endpoint 1 on a tie. The event is consumed
     * either way.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {
        float transX = matrixValues[2];
        float scaleX = matrixValues[0];
        float transY = matrixValues[5];
        float scaleY = matrixValues[4];

        float eventX = event.getX();
        float eventY = event.getY();

        float pXMid = (float) pointMid.x * scaleX + transX;
        float pYMid = (float) pointMid.y * scaleY + transY;
        radCircle = Math.sqrt(Math.pow(pXMid - eventX, 2) + Math.pow(pYMid - eventY, 2));

        if (radCircle < (midBall.getWidthOfBall() * 2)) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            if (plusIcons.get(0).getY() < plusIcons.get(1).getY()) {
                deleteBallID = 0;
            } else {
                deleteBallID = 1;
            }
            canDelet = true;
        }
        return true;
    }

    /**
     * Applies the colour to the line and label, and swaps the endpoint bitmaps to the matching
     * drawable.
     */
    public void setVolumeRightColor(int nColor) {
        color = nColor;
        this.paint.setColor(nColor);
        this.textDraw.setColor(nColor);
        setPlusIconsRes(color);
    }

    /**
     * True after a touch confirmed the delete icon in onTouchEvent.
     */
    public boolean getDoDelet() {
        return doDelet;
    }

    public void setTextDistanceY(float textDistanceY) {
        this.textDistanceY = textDistanceY;
    }

    public void setDistanceTextNum(String distanceNum){
        this.distanceTextNum = distanceNum;
    }
    /**
     * Formats the length from the last onDraw to two decimals with English formatting, whatever
     * the device locale.
     */
    public String getReportDistance(){
        return String.format(Locale.ENGLISH, "%.2f", distance);
    }

    /**
     * Returns the live endpoint held by the icon, so changing it moves the measurement.
     */
    public Point getVolumeRightPoint1() {
        return point1;
    }
    public Point getVolumeRightPoint2() {
        return point2;
    }
    public int getVolumeRightColor() {
        return color;
    }

    /**
     * Rounds dp to pixels by adding 0.5 before truncation. At density 2.625, 17 dp gives 45.125,
     * stored as 45.
     */
    private int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Picks the endpoint drawable by exact colour match, with #FFB33D selecting the orange one;
     * any other colour falls back to the default icon. Each call decodes new bitmaps.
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

    /**
     * Wraps one endpoint: the bitmap drawn for it and the shared Point it moves.
     */
    private static class PlusIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;
        int id;
        /**
         * Shared by all instances: ids run 0, then 1, and reset to 0 on the third construction, so
         * each pair built in init gets 0 and 1.
         */
        static int count = 0;

        private PlusIcons(Context context, int drawableResId, Point point) {
            if (count > 1) {
                count = 0;
            }
            this.id = count++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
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

        public void setBitmap(int drawableResId) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableResId);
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
     * Delete marker whose Point is pointDelete, so setX and setY change where onDraw draws it.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;

        private DeleteIcons(Context context, int drawableResId, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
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
         * Swapped to the confirmed-delete drawable when the delete icon is touched.
         */
        public void setDeleteBitmap(int drawableResId) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableResId);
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
