/*
 * Draws a movable horizontal reference line across the canvas with a numeric label and a
 * plus/remove icon, and turns vertical drags of that line into a scale value. Positions are kept
 * in image coordinates and mapped to the screen with the translate and scale entries of the matrix
 * array passed to each call. init must run first because it creates the points, paints and icon.
 * startPWScaleValue then places the line at mid-height. After that, onDraw and onTouchEvent share
 * point1, point2, pointDelete, PWLinescaleY and the two delete flags.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;

import java.util.Locale;

public class PWScaleValueView {
	private Context _context;
	private int color;
	private int canvasWidth;
	private int canvasHeight;
	private float scaleValue;
    enum TouchMode {
        NONE, MOVE
    }
    private DisplayMetrics displayMetrics;
	private Paint pwPaint;

    Paint textDraw;
    Paint endPoints;
    Point point1;
    Point point2;
    private Canvas canvas;
    /**
     * Icon shown near the right end of the line; it holds the same Point object as pointDelete, so
     * writing either one moves both.
     */
    public DeleteIcons deleteBall;
    private Point pointDelete;

    /**
     * A first tap on the icon sets canDelet and switches the icon to remove; a second tap clears
     * it and sets doDelet, which nothing in this class clears again, so the owner reads getDoDelet
     * and resets it with seDoDelet.
     */
    private boolean canDelet = false, doDelet = false;

	private float mMotionDownX,mMotionDownY;
	private float mScrollX,mScrollY;

    private int deleteBallID;

    private double radCircle;
    private TouchMode touchMode = TouchMode.NONE;
    private float textDistanceY, iPeakLineY;
    private int balID=0;
    private String distanceTextNum;
    
    private AddIconOnEnd midBall;
    private Point pointMid;
    
    /**
     * Screen y of the line as of the last start or drag; setScaleValue reuses it without
     * re-mapping it through the current matrix.
     */
    float PWLinescaleY;
    
    public void init(Context context) {
        this._context=context;
        
        textDraw=new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setTextSize(25f);
        displayMetrics = context.getResources().getDisplayMetrics();
        pwPaint = new Paint();
        pwPaint.setStyle(Paint.Style.FILL);
        pwPaint.setStrokeWidth(0);
        pwPaint.setAntiAlias(true);
        pwPaint.setColor(Color.GREEN);
        pwPaint.setTextSize(20f);
        endPoints =new Paint();
        point1=new Point();
        point2=new Point();
        pointDelete=new Point();
        deleteBall=new DeleteIcons(_context,R.drawable.plus_icon,pointDelete);
    }

    /**
     * Holds the icon bitmap and a reference to the position Point; getWidthOfBall is used as the
     * icon size on both axes for layout and hit testing.
     */
    private static class DeleteIcons {
        Point point;
        Context mContext;
        Bitmap bitmap;

        private DeleteIcons(Context context,int ddimension,Point point) {
            this.bitmap= BitmapFactory.decodeResource(context.getResources(),ddimension);
            mContext=context;
            this.point=point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Decodes the resource anew on every call and replaces the held bitmap.
         */
        public void setDeleteBitmap(int dimension) {
            this.bitmap=BitmapFactory.decodeResource(mContext.getResources(),dimension);
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x) {
            point.x=x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y) {
            point.y=y;
        }
    }

	/**
	 * Inverts the matrix mapping, image = (screen - translate) / scale, so the line spans the
	 * visible width at mid-height. Example: width 1000, height 800, translate (100, 50) and scale
	 * 2 give point1 (-50, 175), point2 (450, 175), PWLinescaleY 400 and icon x 420. canvasHeight/2
	 * is integer division done before the float maths.
	 */
	public void startPWScaleValue(int canvasWidth, int canvasHeight, float[] matrixValues, float _scaleValue) {
        scaleValue= _scaleValue;
		this.canvasWidth=canvasWidth;
		this.canvasHeight=canvasHeight;
		float originTransX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float originTransY = matrixValues[Matrix.MTRANS_Y];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        point1.x = (int)((0-originTransX)/scaleX);
        point1.y = (int)((canvasHeight/2-originTransY)/scaleY);
        point2.x = (int)((canvasWidth-originTransX)/scaleX);
        point2.y = (int)((canvasHeight/2-originTransY)/scaleY);
        PWLinescaleY = point1.y * scaleY + originTransY;
		
        // The icon sits 60 screen pixels in from the right edge and one icon width above the line.
        pointDelete.x = (int)((canvasWidth - 60 - originTransX) / scaleX);
        pointDelete.y = (int)((canvasHeight / 2 -
        		deleteBall.getWidthOfBall() - originTransY) / scaleY);
	}
	
	/**
	 * Maps the stored points forward with image * scale + translate; BMPDistanceV is not read.
	 */
	public void onDraw(Canvas canvas, float[] matrixValues, double BMPDistanceV) {
        float originTransX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float originTransY = matrixValues[Matrix.MTRANS_Y];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float canvasPoint1X = point1.x * scaleX + originTransX;
        float canvasPoint1Y = point1.y * scaleY + originTransY;
        float canvasPoint2X = point2.x * scaleX + originTransX;
        float canvasPoint2Y = point2.y * scaleY + originTransY;
        float textX = 20*scaleX + originTransX;
        // The label follows the line's height but never goes above image row 18 mapped to the
        // screen, so it stays visible when the line is dragged to the top.
        float textY = Math.max(canvasPoint1Y, 18*scaleY + originTransY);
        
        canvas.drawLine(canvasPoint1X, canvasPoint1Y, canvasPoint2X, canvasPoint2Y, textDraw);
        
        this.drawStrokeText(canvas, String.format(Locale.ENGLISH, "%.2f", scaleValue),
        		textX, textY, pwPaint);


        // The icon is chosen on each frame: plus while deletion is not armed, remove once a first
        // tap has armed it.
        if (!canDelet) {
            deleteBall.setDeleteBitmap(R.drawable.plus_icon);
        } else {
            deleteBall.setDeleteBitmap(R.drawable.remove_icon);
        }

        // The icon's top is clamped so it is never drawn above image row 0 on screen.
        canvas.drawBitmap(deleteBall.getBitmap(),
                pointDelete.x * scaleX + originTransX,
                Math.max(pointDelete.y * scaleY + originTransY, 0 * scaleY + originTransY), endPoints);
    }

    /**
     * ACTION_DOWN decides whether a drag starts, ACTION_MOVE moves the line and recomputes
     * scaleValue, and the other actions do nothing. Returns true only while touchMode is MOVE.
     * touchMode is reset only at the next ACTION_DOWN, so it stays MOVE after the finger lifts.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues, boolean flipHorizontal, int dynamicRangeFactor, float thyroidRatio) {
        /** Flip value when image is flip **/
        float originTransX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float originTransY = matrixValues[Matrix.MTRANS_Y];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float x = (int) event.getX();
        float y = (int) event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchMode= TouchMode.NONE;
                // A press within two icon widths of the line, measured vertically in screen
                // pixels, starts a drag and records the press y and the line's image y.
                if (Math.abs(point1.y * scaleY + originTransY - y) < deleteBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownY = y;
                    mScrollY = point1.y;
                }
                float deleteBallLeftX = pointDelete.x * scaleX + originTransX - deleteBall.getWidthOfBall();
                float deleteBallTopY = pointDelete.y * scaleY + originTransY;
                float deleteBallBottomY = deleteBallTopY + deleteBall.getWidthOfBall() * 2;
                // The hit area's left edge is one icon width left of the icon's x, and it has no
                // right edge; vertically it covers two icon widths from the icon's top. A press
                // here can also start a drag if it is near the line.
                if (x >= deleteBallLeftX && y <= deleteBallBottomY && y >= deleteBallTopY) {
                    if (!canDelet) {
                        canDelet = true;
                    } else {
                        canDelet = false;
                        doDelet = true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (touchMode == TouchMode.MOVE) {
                    // The finger's screen displacement is divided by scaleY to get image units,
                    // then clamped to 0..canvasHeight; the below-zero branch evaluates to 0.
                    float mScrollToY = mScrollY + (y - mMotionDownY) / scaleY;
                    if (mScrollToY < 0) {
                        mScrollToY = mScrollY - mScrollY;
                    } else if (mScrollToY > canvasHeight) {
                        mScrollToY = canvasHeight;
                    }
                    point1.y = (int) mScrollToY;
                    point2.y = (int) mScrollToY;
                    // Simplifies to mScrollToY - iconWidth/scaleY, which keeps the icon one icon
                    // width above the line on screen.
                    pointDelete.y = (int) ((mScrollToY * scaleY + originTransY - deleteBall.getWidthOfBall() - originTransY) / scaleY);
                    // The baseline is dynamicRangeFactor percent of canvasHeight when flipped, and
                    // the remaining percent otherwise. The value is the line's screen distance
                    // from that baseline, negated when flipped, in units of
                    // canvasHeight/(2*thyroidRatio). Example: height 800, factor 50, not flipped,
                    // line at screen y 300 and ratio 2 give (400-300)/200 = 0.50.
                    float targetScaleValueY = canvasHeight * (dynamicRangeFactor/100f);
                    if(!flipHorizontal){
                    	targetScaleValueY = canvasHeight * (1-(dynamicRangeFactor/100f));
                    }
                    float CurLinescaleY = targetScaleValueY - (point1.y * scaleY + originTransY);
                    PWLinescaleY = point1.y * scaleY + originTransY;
                    scaleValue = (flipHorizontal ? -CurLinescaleY : CurLinescaleY) / (canvasHeight/(thyroidRatio*2));
                }
                break;
            }
        }
        if (touchMode != TouchMode.NONE) return true;
        return false;
    }
    
    private void setIPeakLineY(float _iPeakLineY) {
        this.iPeakLineY = _iPeakLineY;
    }
    
    /**
     * Recomputes scaleValue with the drag formula but from the stored PWLinescaleY, so a change of
     * flip, range or ratio updates the number without moving the line. With a positive height and
     * a thyroidRatio of 0, the divisor becomes infinite and the value 0.
     */
    public void setScaleValue(boolean flipHorizontal, int dynamicRangeFactor, float thyroidRatio){
    	
    	float targetScaleValueY = canvasHeight * (dynamicRangeFactor/100f);
		if(!flipHorizontal){
			targetScaleValueY = canvasHeight * (1-(dynamicRangeFactor/100f));
		}
		float CurLinescaleY = targetScaleValueY - PWLinescaleY;
        scaleValue = (flipHorizontal ? -CurLinescaleY : CurLinescaleY) / (canvasHeight/(thyroidRatio*2));
        
    }

    public boolean getDoDelet(){
    	return doDelet;
    }
    public boolean geCanDelet(){
    	return canDelet;
    }

    public void seCanDelet(boolean flag){
        this.canDelet=flag;
    }
    public void seDoDelet(boolean flag){
        this.doDelet=flag;
    }

    public float getScaleValue() {
        return scaleValue;
    }
    
    
    
    /**
     * Draws the text twice at the same spot, first as a 3.5 px black outline and then filled in
     * the measure color. The paint is left in fill style with that color.
     */
    private void drawStrokeText(Canvas canvas, String text, float x, float y, Paint paint) {
        // Frame
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);
        // Text
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

	/**
	 * Stores the size only; the line and icon positions are not recomputed until startPWScaleValue
	 * runs again.
	 */
	public void setCanvasWandH(int canvasWidth, int canvasHeight) {
		this.canvasWidth=canvasWidth;
		this.canvasHeight=canvasHeight;
		
	}
	/**
	 * Colors both the line paint and the label paint. drawStrokeText reads the stored color on
	 * each call, so until this runs the fill uses color 0.
	 */
	public void setMeasureColor(int Color){
		this.color = Color;
		pwPaint.setColor(color);
		textDraw.setColor(color);
	}
}
