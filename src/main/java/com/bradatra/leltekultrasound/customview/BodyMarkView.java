/*
 * Draws a movable body mark over an image: a line a quarter of the view's height long, with a
 * small circle at its lower end, turned by degress around the line's middle. The points are
 * created lazily by onMeasure or initPoint, whichever runs first. Every touch recentres the line
 * on the finger, reports the new points to the callback and redraws.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class BodyMarkView extends AppCompatImageView {
    /**
     * mCircleCenter is kept and reported, but onDraw draws the circle at mPointSignEnd instead.
     */
    private PointF mPointSignStart;
    private PointF mPointSignEnd;
    private PointF mCircleCenter;
    private float radius = 8;

    /**
     * The last argument receives the circle radius.
     */
    public interface PointXYCallback {
        void onPointXYChanged(float circleStartX, float circleStartY, float circleEndX, float circleEndY, float triangleX, float triangleY, float distance);
    }

    private Paint mPaintSign;

    private int degress = 0;

    public BodyMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BodyMarkView(Context context) {
        this(context, null);
    }

    public BodyMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private PointXYCallback pointXYCallback;

    /**
     * Sets the stroke to 2.5 dp and the radius to 5 dp, replacing the field's initial 8.
     */
    private void init() {
        mPaintSign = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSign.setStyle(Paint.Style.STROKE);
        mPaintSign.setColor(Color.parseColor("#00FFFF"));

        mPaintSign.setStrokeWidth(dpToPx(2.5f));
        radius = dpToPx(5f);
    }

    public void initCallBack(PointXYCallback pointXYCallback){
        this.pointXYCallback = pointXYCallback;
    }

    public void setPaintSignWidth(int width){
        mPaintSign.setStrokeWidth(width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the first measure creates the points, so later size changes leave a moved mark
        // where it is. The first line runs down from the top, 8 dp in from the left.
        if (mPointSignStart == null) {
            float x = dpToPx(8f);
            mPointSignStart = new PointF(x, 0);
            mPointSignEnd = new PointF(x, getMeasuredHeight() / 4F);

            mCircleCenter = new PointF(x, x + getMeasuredHeight() / 4F);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                mPointSignStart.x = x;
                mPointSignStart.y = y - getMeasuredHeight()/4/2F;
                mPointSignEnd.x = x;
                mPointSignEnd.y = y + (getMeasuredHeight()/4/2F);
                mCircleCenter.x = x;
                // The circle centre sits 8 dp below the lower end.
                mCircleCenter.y = y + dpToPx(8f)+ (getMeasuredHeight()/4/2F);

                if(pointXYCallback != null){
                    pointXYCallback.onPointXYChanged(mPointSignStart.x, mPointSignStart.y, mPointSignEnd.x, mPointSignEnd.y, mCircleCenter.x, mCircleCenter.y, radius);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Rotation in degrees, applied only when drawing.
     */
    public void setDegress(int degress){
        this.degress = degress;
        invalidate();
    }

    public int getDegress() {
        return degress;
    }

    /**
     * The pivot is the line's midpoint. Save and restore keep the turn off anything drawn
     * afterwards, and the image drawn by super is not rotated.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PointF startPoint = getStartPoint();
        PointF endPoint = getEndPoint();

        float cx = startPoint.x + (endPoint.x - startPoint.x) / 2F;
        float cy = startPoint.y + (endPoint.y - startPoint.y) / 2F;

        canvas.save();
        canvas.rotate(degress, cx, cy);
        canvas.drawLine(mPointSignStart.x, mPointSignStart.y, mPointSignEnd.x, mPointSignEnd.y, mPaintSign);
        canvas.drawCircle(mPointSignEnd.x, mPointSignEnd.y, radius, mPaintSign);
        canvas.restore();
    }

    /**
     * Returns whichever point has the smaller x, or the start on a tie; the object returned is
     * live.
     */
    public PointF getStartPoint() {
        if (mPointSignStart.x > mPointSignEnd.x) {
            return mPointSignEnd;
        }
        return mPointSignStart;
    }

    public PointF getEndPoint() {
        if (mPointSignStart.x > mPointSignEnd.x) {
            return mPointSignStart;
        }
        return mPointSignEnd;
    }

    public PointF getCircleCenter() {
        return mCircleCenter;
    }

    public float getCircleRadius(){
        return radius;
    }

    /**
     * Needs the points to exist already, from onMeasure or initPoint.
     */
    public void setStartPoint(float x, float y) {
        mPointSignStart.x = x;
        mPointSignStart.y = y;
        invalidate();
    }

    public void setEndPoint(float x, float y) {
        mPointSignEnd.x = x;
        mPointSignEnd.y = y;
        invalidate();
    }

    public void setCircleCenter(float x, float y) {
        mCircleCenter.x = x;
        mCircleCenter.y = y;
        invalidate();
    }

    public void setCircleRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * Same setup as onMeasure, but with a height given by the caller so the points exist before
     * layout; it does nothing once they exist.
     */
    public void initPoint(int height) {
        if (mPointSignStart == null) {
            float x = dpToPx(8f);
            mPointSignStart = new PointF(x, 0);
            mPointSignEnd = new PointF(x, height / 4F);

            mCircleCenter = new PointF(x, x + height / 4F);
        }
    }

    private void log(String s) {
    }
}
