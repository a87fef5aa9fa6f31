/*
 * Draws a bitmap marker on a canvas, lets the user drag it, and after a long press lets a tap
 * choose deletion. The position pointMid is kept in unscaled image coordinates. Each drawing and
 * touch method reads a transform array as scale X at 0, translate X at 2, scale Y at 4 and
 * translate Y at 5, which is the Matrix.getValues order, and maps with screen = image * scale +
 * translate. Call init before setBitmap or any placement, and setBitmap before drawing or touch
 * handling.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;

public class StarView {


    private int canvasHeight, canvasWidth;
    /**
     * canDelet means the delete icon is showing and waiting for the next tap, and doDelet records
     * that such a tap landed near the marker.
     */
    private boolean canDelet = false;
    private boolean doDelet = false;
    private Point pointMid, pointDelete;
    private Bitmap bitmap;
    private Context _context;
    private String iconName;
    private int resId;
    public StarView() {
    }

    public void init(Context context) {
        _context = context;
        pointMid = new Point();
    }

    public void setBitmap(int _resId, String _iconName){
        resId = _resId;
        iconName = _iconName;
        bitmap = BitmapFactory
                .decodeResource(_context.getResources(), _resId);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 3, bitmap.getHeight() / 3, false);
    }

    /**
     * Puts the marker where one third of the canvas size falls on screen, converted back to image
     * coordinates. A 900 x 600 canvas with scale 2 and translate (100, 50) gives ((300 - 100) / 2,
     * (200 - 50) / 2) = (100, 75).
     */
    public void startMark(int canvasWidth, int canvasHeight, float[] coorigin) {
        float screenMoveX = coorigin[2];
        float screenScaleX = coorigin[0];
        float screenMoveY = coorigin[5];
        float screenScaleY = coorigin[4];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        int width = this.canvasWidth / 3;
        int height = this.canvasHeight / 3;

        pointMid.x = (int) ((width - screenMoveX) / screenScaleX);
        pointMid.y = (int) ((height - screenMoveY) / screenScaleY);
    }
    public void startImportArrow(int canvasWidth, int canvasHeight, int arrowX, int arrowY){
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        pointMid.x = arrowX;
        pointMid.y = arrowY;
    }

    public void onDraw(Canvas canvas, float[] coorigin) {
        float screenMoveX = coorigin[2];
        float screenScaleX = coorigin[0];
        float screenMoveY = coorigin[5];
        float screenScaleY = coorigin[4];
        // Decodes from resId on every draw, so the size always comes from the source and the
        // current scale. The width is divided by 3 as an integer before scaling, so a 91-pixel
        // source at scale 1.5 gives 30 * 1.5 = 45.
        Bitmap temp = BitmapFactory
                .decodeResource(_context.getResources(), resId);
        bitmap = Bitmap.createScaledBitmap(temp, (int) (temp.getWidth() / 3 * screenScaleX), (int) (temp.getHeight() / 3 * screenScaleY), false);

        // pointMid is the bitmap's top-left corner, not its centre.
        float startScaleX = pointMid.x * screenScaleX + screenMoveX;
        float startScaleY = pointMid.y * screenScaleY + screenMoveY;

        canvas.drawBitmap(bitmap, (float) startScaleX,
                (float) startScaleY, null);

        if (canDelet) {
            // deleteBall holds the same Point object as pointDelete, so these writes move
            // pointDelete onto the marker. The icon is then centred there, using its width for
            // both offsets.
            deleteBall.setX(pointMid.x);
            deleteBall.setY(pointMid.y);

            float deletIconScaleX = pointDelete.x * screenScaleX + screenMoveX;
            float deletIconScaleY = pointDelete.y * screenScaleY + screenMoveY;
            float deletIconX = deletIconScaleX - deleteBall.getWidthOfBall() / 2;
            float deletIconY = deletIconScaleY - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(),(float)deletIconX,(float)deletIconY,null);
        }
    }


    enum TouchMode {
        NONE, MOVE, DRAG
    }

    private TouchMode touchMode = TouchMode.NONE;

    /**
     * These hold the touch position and the marker position at ACTION_DOWN, so later moves become
     * an offset from that start.
     */
    private float mMotionDownX;
    private float mMotionDownY;
    private float mScrollX;
    private float mScrollY;


    public boolean onTouchEvent(MotionEvent event, float[] coorigin) {
        float screenMoveX = coorigin[2];
        float screenScaleX = coorigin[0];
        float screenMoveY = coorigin[5];
        float screenScaleY = coorigin[4];
        int eX = (int) event.getX();
        int eY = (int) event.getY();
        double radius;
        // Only down and move are handled, so touchMode keeps its value until the next ACTION_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                float pinPointScaleX = pointMid.x * screenScaleX + screenMoveX;
                float pinPointScaleY = pointMid.y * screenScaleY + screenMoveY;
                // Distance in screen pixels from the touch to the marker's top-left corner,
                // compared against the bitmap's last drawn width.
                radius = Math.sqrt(Math.pow(pinPointScaleX - eX, 2.0) + Math.pow(pinPointScaleY - eY, 2.0));

                // This tap settles a pending delete either way: within 1.5 widths it swaps the
                // icon and sets doDelet, and otherwise it only cancels.
                if (canDelet) {
                    if (radius < bitmap.getWidth() * 1.5) {
                        deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                        this.doDelet = true;
                        canDelet = false;
                    }else{
                        canDelet = false;
                    }
                }
                // Within one width selects DRAG and within two selects MOVE. Anything farther
                // leaves NONE, so the event is not consumed.
                if (radius < bitmap.getWidth()) {
                    touchMode = TouchMode.DRAG;
                    mMotionDownX = eX;
                    mMotionDownY = eY;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                } else {
                    pinPointScaleX = pointMid.x * screenScaleX + screenMoveX;
                    pinPointScaleY = pointMid.y * screenScaleY + screenMoveY;

                    double tempRadius = Math.sqrt(Math.pow(pinPointScaleX - eX, 2.0) + Math.pow(pinPointScaleY - eY, 2.0));
                    if (tempRadius < bitmap.getWidth() * 2) {
                        touchMode = TouchMode.MOVE;
                        mMotionDownX = eX;
                        mMotionDownY = eY;
                        mScrollX = pointMid.x;
                        mScrollY = pointMid.y;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.DRAG) {
                    // Dividing the screen delta by the scale gives image units, so at scale 2 a
                    // 40-pixel drag moves the marker 20 units.
                    pointMid.x = (int) (mScrollX + (eX - mMotionDownX)
                            / screenScaleX);
                    pointMid.y = (int) (mScrollY + (eY - mMotionDownY)
                            / screenScaleY);
                } else if (touchMode == TouchMode.MOVE) {
                    pointMid.x = (int) (mScrollX + (eX - mMotionDownX)
                            / screenScaleX);
                    pointMid.y = (int) (mScrollY + (eY - mMotionDownY)
                            / screenScaleY);
                }

                break;

        }
        if (touchMode == TouchMode.NONE){
            return false;
        }else {
            return true;
        }
    }

    private double radius;
    private DeleteIcons deleteBall;
    /**
     * Arms deletion when the press is within two bitmap widths of the marker, creating a fresh
     * delete icon tied to a new pointDelete. It returns true whether or not anything was armed.
     */
    public boolean onLongPress(MotionEvent event, float[] coorigin) {
        float screenMoveX = coorigin[2];
        float screenScaleX = coorigin[0];
        float screenMoveY = coorigin[5];
        float screenScaleY = coorigin[4];

        float x = event.getX();
        float y = event.getY();

        float pinPointScaleX = pointMid.x * screenScaleX + screenMoveX;
        float pinPointScaleY = pointMid.y * screenScaleY + screenMoveY;
        // 按下的點與中心點距離

        radius = Math.sqrt(Math.pow(pinPointScaleX - x, 2.0) + Math.pow(pinPointScaleY - y, 2.0));
        // 判斷按下的時候是否在圖片附近，是的話(可編輯)
        if (radius < bitmap.getWidth() * 2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context,R.drawable.delete_icon,pointDelete);
            canDelet = true;
        }
        return true;
    }
    /**
     * doDelet is only ever set to true in this code, never cleared.
     */
    public boolean getDoDelet() {
        return doDelet;
    }

    /**
     * Setting X or Y writes into the Point passed in, so the owner's Point changes too.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;

        private DeleteIcons(Context mContext,int reID, Point point) {
            this.bitmap = BitmapFactory
                    .decodeResource(mContext.getResources(), reID);
            this.mContext = mContext;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }
        public void setDeleteBitmap(int reID) {
           bitmap = BitmapFactory
                   .decodeResource(mContext.getResources(), reID);
        }
        private int getX() {
            return this.point.x;
        }

        private void setX(int x) {
            this.point.x = x;
        }

        private int getY() {
            return this.point.y;
        }

        private void setY(int y) {
            this.point.y = y;
        }
    }

    public int getResId() {
        return this.resId;
    }
    public String getIconName() {
        return this.iconName;
    }
    /**
     * Returns the pointMid object itself, so changes made by the caller move the marker.
     */
    public Point getMarkPoint() {
        return this.pointMid;
    }
    public void setCanvasWandH(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }
}
