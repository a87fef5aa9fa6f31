/*
 * Draws a draggable horizontal line whose position sets a velocity value, labels it, and prints
 * two readouts along the bottom: the value itself and a figure derived from it. Positions are
 * stored in image coordinates and mapped through the translate and scale entries of the matrix
 * array on every draw and touch. init creates the points and paints and must come before
 * startPWVMax, which places the line at mid-height. onTouchEvent then moves the line and
 * recomputes scaleValue, which onDraw reads.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;

import java.util.Locale;

public class PWVMaxView {
	
	private Context _context;
    private int color;
	private int canvasWidth;
    private float scaleValue;
    private int canvasHeight;
    /**
     * Extra lift in screen pixels for the bottom readouts: 80 in full-screen mode, otherwise 0;
     * set by startPWVMax and setCanvasWandH.
     */
    private int marginBottom;
    enum TouchMode {
        NONE, MOVE
    }
    private DisplayMetrics displayMetrics;
	private Paint pwPaint;

    Paint textDraw;
    Paint endPoints;
    Point point1;
    Point point2;
	private float mMotionDownX,mMotionDownY;
	private float mScrollX,mScrollY;

    private TouchMode touchMode = TouchMode.NONE;
    private float textDistanceY, iPeakLineY;
    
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
    }

	/**
	 * Maps the screen's left edge, right edge and mid-height back to image coordinates with image
	 * = (screen - translate) / scale, so PWLinescaleY starts at canvasHeight/2, up to integer
	 * rounding.
	 */
	public void startPWVMax(int canvasWidth, int canvasHeight, float[] matrixValues, float _scaleValue, boolean fullScreen) {
        scaleValue= _scaleValue;
		this.canvasWidth=canvasWidth;
		this.canvasHeight=canvasHeight;
		this.marginBottom = (fullScreen ? 80 : 0);
		float originTransX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float originTransY = matrixValues[Matrix.MTRANS_Y];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        point1.x = (int)((0-originTransX)/scaleX);
        point1.y = (int)((canvasHeight/2-originTransY)/scaleY);
        point2.x = (int)((canvasWidth-originTransX)/scaleX);
        point2.y = (int)((canvasHeight/2-originTransY)/scaleY);
        PWLinescaleY = point1.y * scaleY + originTransY;
	}
	
	/**
	 * The line and its label use matrix-mapped coordinates, but the two readouts use plain screen
	 * pixels, 20 px above the bottom plus marginBottom; the second readout starts a quarter of the
	 * width further right. BMPDistanceV is not read.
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
        float textY = Math.max(canvasPoint1Y, 18*scaleY + originTransY);
        
        canvas.drawLine(canvasPoint1X, canvasPoint1Y, canvasPoint2X, canvasPoint2Y, textDraw);
        
        this.drawStrokeText(canvas, String.format(Locale.ENGLISH, "%.2f", scaleValue),
        		textX, textY, pwPaint);
        this.drawStrokeText(canvas, _context.getString(R.string.pw_vmax) + ": " + String.format(Locale.ENGLISH, "%.2f", scaleValue) +
        		" " + _context.getString(R.string.unit_cm_per_s), 50, canvasHeight - 20 - this.marginBottom, pwPaint);
        // The second figure is (scaleValue / 100)^2 * 4; for example, a value of 200 gives 2
        // squared times 4 = 16.00.
        this.drawStrokeText(canvas, _context.getString(R.string.pw_vmax_max_pg) + ": " + String.format(Locale.ENGLISH, "%.2f", Math.pow(scaleValue / 100f, 2.0) * 4.0) + " " +
        		_context.getString(R.string.unit_mmhg), 50 + canvasWidth * 0.25f, canvasHeight - 20 - this.marginBottom, pwPaint);
    }

    /**
     * Always returns true, so every event passed in is consumed even when it does not start a
     * drag. touchMode stays MOVE after the finger lifts, until the next ACTION_DOWN.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues, boolean flipHorizontal, int dynamicRangeFactor, float thyroidRatio) {
        /** Flip value when image is flip **/
        float originTransX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float originTransY = matrixValues[Matrix.MTRANS_Y];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float x = (int) event.getX();
        float y = (int) event.getY();
        int switchCase = event.getAction() & MotionEvent.ACTION_MASK;
        switch (switchCase) {
            case MotionEvent.ACTION_DOWN: {
                touchMode= TouchMode.NONE;
                // The grab zone is a fixed 80 screen pixels above or below the line, whatever the
                // zoom.
                if (Math.abs(point1.y * scaleY + originTransY - y) < 80.0) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownY = y;
                    mScrollY = point1.y;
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
                    // Screen displacement divided by scaleY gives image units, and the result is
                    // clamped to 0..canvasHeight. Example: line at image y 175, press at 400 and
                    // move to 300 with scaleY 2 give 175 - 50 = 125.
                    float mScrollToY = mScrollY + (y - mMotionDownY) / scaleY;
                    if (mScrollToY < 0) {
                        mScrollToY = mScrollY - mScrollY;
                    } else if (mScrollToY > canvasHeight) {
                        mScrollToY = canvasHeight;
                    }
                    point1.y = (int) mScrollToY;
                    point2.y = (int) mScrollToY;
                    // The baseline is dynamicRangeFactor percent of the height when flipped, and
                    // the rest otherwise; the signed distance is divided by
                    // canvasHeight/(2*thyroidRatio). Example: height 800, factor 20, flipped, line
                    // at screen y 100 and ratio 1 give baseline 160, distance 60 and value -60/400
                    // = -0.15.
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
        return true;
    }
    private void setIPeakLineY(float _iPeakLineY) {
        this.iPeakLineY = _iPeakLineY;
    }
    
    /**
     * Reapplies the drag formula to the stored screen y, for when flip, range or ratio change
     * while the line stays put.
     */
    public void setScaleValue(boolean flipHorizontal, int dynamicRangeFactor, float thyroidRatio){
    	
    	float targetScaleValueY = canvasHeight * (dynamicRangeFactor/100f);
		if(!flipHorizontal){
			targetScaleValueY = canvasHeight * (1-(dynamicRangeFactor/100f));
		}
		float CurLinescaleY = targetScaleValueY - PWLinescaleY;
        scaleValue = (flipHorizontal ? -CurLinescaleY : CurLinescaleY) / (canvasHeight/(thyroidRatio*2));
    }

    public float getScaleValue() {
        return scaleValue;
    }

    /**
     * Outline first, then fill, at the same position; the paint is left filled in the measure
     * color.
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
	 * Updates the size and bottom margin only; the line keeps its image position.
	 */
	public void setCanvasWandH(int canvasWidth, int canvasHeight, boolean fullScreen) {
		this.canvasWidth=canvasWidth;
		this.canvasHeight=canvasHeight;
		this.marginBottom=(fullScreen ? 80 : 0);
		
	}
	/**
	 * Colors the line and the text. The fill color read by drawStrokeText is 0 until this runs.
	 */
	public void setMeasureColor(int Color){
		this.color = Color;
		pwPaint.setColor(color);
		textDraw.setColor(color);
	}
}
