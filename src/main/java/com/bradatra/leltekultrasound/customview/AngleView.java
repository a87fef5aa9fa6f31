/*
 * Keeps an on-screen angle measurement made of a peak point and two arm ends, stored in image
 * coordinates, and draws and edits it on a canvas. Each call passes the image transform as a float
 * array: scale is read from entries 0 and 4 and translation from entries 2 and 5. Screen position
 * is value * scale + trans, and the reverse is (screen - trans) / scale. After init, startAngle or
 * startImportAngle must run to create the points; touch-down then picks a point or the whole
 * triangle, moves drag it within the visible area, and onDraw recomputes the whole-degree angle
 * and draws lines, handles, arc and label. A long press on the peak puts a delete icon on one arm
 * end, and the next touch-down on that end raises the flag read through getDoDelete.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;

import java.util.ArrayList;
import java.util.List;

public class AngleView {
    /**
     * Holds the three points in image coordinates and the codes stored in mDragPoint; the codes
     * are instance fields, so they are read through mTriangle, which exists only after init.
     */
    class Triangle {
        PointF mPointPeak;// 尖端點
        PointF mEndPointLeft;// 左端點

        public int DRAG_NONE = -1; // 沒按到
        public int DRAG_LEFT = 0;  // 左端點
        public int DRAG_PEAK = 1;  // 尖端點
        public int DRAG_RIGHT = 2; // 右端點
        public int DRAG_TRIANGLE = 3; // 點到三角形裡
        PointF mEndPointRight;// 右端點
    }

    private Context mContext;
    private Paint mPaintLine; // 線
    private Paint mPaintBall; // 點
    private Paint mPaintText; // 角度
    private Paint mPaintDotLine; // 虛線
    private boolean mDrawDotLine; // 是否要畫虛線

    private float mLastX;  // 上一次觸摸的 x
    private float mLastY;  // 上一次觸摸的 y

    /**
     * Handle radius in screen pixels; the hit tests use this plus 20, so a touch within 30 pixels
     * of a point's screen position grabs it.
     */
    private int mRadius = 10; // 點的半徑
    /**
     * Whole degrees from 0 to 180, recomputed on each move and each draw from the screen
     * positions.
     */
    private int mAngle;       // 角度
    /**
     * Holds one of the Triangle drag codes; -1 equals DRAG_NONE, so nothing is dragged before the
     * first touch.
     */
    private int mDragPoint = -1;    // 哪一個點被點了

    /**
     * Screen-pixel amount subtracted from the y of a dragged single point, divided by scale to
     * reach image units; init sets it to zero.
     */
    private int mOffsetY; // 誤差值

    private int canvasWidth; // 螢幕的寬
    private int canvasHeight; // 螢幕的長
    private int mTextOffsetX;  // 角度文字的位置
    private float textAngleY; // 角度數值的高度
    private int color; // 角度的顏色
    private String angleTextNum; // 要畫的角度是第幾
    /**
     * Image-space positions of the screen's right and bottom edges, used as the upper clamp
     * bounds; the drag methods recompute them from the canvas size and skip clamping while either
     * is not positive.
     */
    private float imgWidth = -1; // 端點的限制範圍
    private float imgHeight = -1; // 端點的限制範圍

    private Paint endPoints;  // 畫刪除圖示
    /**
     * Set by a long press on the peak and cleared by the next touch-down, so the delete icon shows
     * only between those two events.
     */
    private boolean canDelete = false; // 可不可以砍角度
    /**
     * Raised when a touch-down lands on the arm end that carries the icon; it stays raised until
     * setDoDelete changes it.
     */
    private boolean doDelete = false; // 有沒有砍角度
    /**
     * 1 puts the delete icon on the left end, 0 on the right.
     */
    private int deleteBallID;
    /**
     * Image-space position of the delete icon; deleteBall holds this same object, so moving the
     * icon through deleteBall updates it.
     */
    private PointF pointDelete;
    private DeleteIcons deleteBall;

    private int mStrokeWidth = 1;

    /**
     * Reference direction along +x that drawArc uses to measure each arm's direction from the
     * horizontal.
     */
    private PointF mPointHorizontal = new PointF(100, 0); // 水平向量
    private PointF mPointOrigin = new PointF(0, 0); // 圓心座標

    /**
     * Reused on each draw to avoid allocation; filled in screen pixels relative to the peak.
     */
    private PointF mPointLeftNew = new PointF(0,0);  // 以尖端點為圓心, 左端點變成新的向量
    private PointF mPointRightNew = new PointF(0,0); // 以尖端點為圓心, 右端點變成新的向量
    private Path mPath = new Path();
    private Triangle mTriangle;

    public AngleView() {
    }

    /**
     * Must run before any other method, because it creates mTriangle and the paints; stroke widths
     * are converted from dp so lines keep the same physical thickness across densities.
     */
    public void init(Context context) {
        mContext = context;
        mTriangle = new Triangle();

        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setTextAlign(Paint.Align.CENTER);
        mPaintLine.setColor(Color.GREEN);  // 預設為綠色
        mPaintLine.setTextSize(18);
        mPaintLine.setStrokeWidth(dip2px(mContext, mStrokeWidth)); // 設定線的寬度

        mPaintBall = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBall.setColor(Color.RED);
        mPaintBall.setTextSize(18);

        mPaintDotLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintDotLine.setColor(Color.YELLOW);  // 預設為黃色
        // Dashes and gaps of 15 pixels each, for the chord drawn between the arm ends while the
        // whole triangle is dragged.
        mPaintDotLine .setPathEffect(new   DashPathEffect(new   float[] {15,   15},   0));
        mPaintDotLine.setStrokeWidth(dip2px(mContext, mStrokeWidth)); // 設定線的寬度

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG); // 畫角度的筆
        mPaintText.setTextSize(40);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setColor(Color.GREEN);  // 預設為綠色

        endPoints = new Paint();

        mOffsetY = 0;
    }

    // 初始化
    public void startAngle(int screenX, int screenY, float[] u, boolean hasMenu) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        // The triangle spans a third of the screen width and a sixth of its height; on a 1200 by
        // 1800 screen the default center is (600, 750), giving a peak at (600, 600) and arm ends
        // at (400, 900) and (800, 900) in screen pixels, which are then mapped to image units.
        float sizeWidth = screenX / (3f);
        float sizeHeight = screenY / (6f);
        float halfWidth = sizeWidth / 2.0f;
        float halfHeight = sizeHeight / 2.0f;
        float centerX = screenX / 2.0f;
        float centerY = (screenY / 3f + screenY / 2f) / 2f;
        // A non-null center replaces the default and goes through the same screen-to-image
        // conversion.
        android.graphics.Point initialCenter = UsImageView.getInitialCenter(screenX, screenY, u);
        if (initialCenter != null) {
            centerX = initialCenter.x;
            centerY = initialCenter.y;
        }

        //尖端點
        PointF peakPoint = new PointF((centerX - transX) / scaleX, (centerY - halfHeight - transY) / scaleY);
        //左端點
        PointF leftPoint = new PointF((centerX - halfWidth - transX) / scaleX, (centerY + halfHeight - transY) / scaleY);
        //右端點
        PointF rightPoint = new PointF((centerX + halfWidth - transX) / scaleX, (centerY + halfHeight - transY) / scaleY);

        // Later drags change these PointF objects in place rather than replacing them.
        mTriangle.mPointPeak = peakPoint;
        mTriangle.mEndPointLeft = leftPoint;
        mTriangle.mEndPointRight = rightPoint;

        // The screen's right and bottom edges in image units; with scale 2 and translation 100 on
        // a 1200-wide screen, imgWidth is (1200 - 100) / 2 = 550.
        imgWidth = (screenX - transX) / scaleX;
        imgHeight = (screenY - transY) / scaleY;

        canvasWidth = screenX;
        canvasHeight = screenY;

        setTextOffsetX(hasMenu);
    }

    // 匯入舊有的角度
    public void startImportAngle(int screenX, int screenY, float[] u, float a, float b, float c, float d, float e, float f) {
        // Unlike startAngle, the six values are taken as image coordinates as they stand, in the
        // order peak, left end, right end, which matches the getters below; the label offset is
        // fixed at the with-menu value of 270.
        canvasWidth = screenX;
        canvasHeight = screenY;

        // 三端點的位置
        PointF peakPoint = new PointF(a, b);
        PointF leftPoint = new PointF(c, d);
        PointF rightPoint = new PointF(e, f);

        mTriangle.mPointPeak = peakPoint;
        mTriangle.mEndPointLeft = leftPoint;
        mTriangle.mEndPointRight = rightPoint;

        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        imgWidth = (screenX - transX) / scaleX;
        imgHeight = (screenY - transY) / scaleY;

        mTextOffsetX = 270;
    }

    /**
     * 判断触摸点是否在点上
     */
    public boolean onTouchEvent(MotionEvent event, float[] u) {
        float x = event.getX();
        float y = event.getY();

        // Down chooses a target through canDrag, move applies the motion to that target and
        // refreshes the angle, and up clears the target and the dashed line; other actions leave
        // the state as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               if (canDrag(x, y, u)) {
                   mLastX = x;
                   mLastY = y;

                   // 點到哪要有虛線
                   if (mDragPoint == mTriangle.DRAG_TRIANGLE) {
                       mDrawDotLine = true;
                   }
               }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPoint == mTriangle.DRAG_LEFT) { // 拖動左端點
                    dragLeftPoint(x, y, u);
                    mAngle = calculateAngle(u);
                } else if (mDragPoint == mTriangle.DRAG_PEAK) { // 拖動尖端點
                    dragPeakPoint(x, y, u);
                    mAngle = calculateAngle(u);
                } else if (mDragPoint == mTriangle.DRAG_RIGHT) { // 拖動右端點
                    dragRightPoint(x, y, u);
                    mAngle = calculateAngle(u);
                } else if (mDragPoint == mTriangle.DRAG_TRIANGLE) { // 拖動三角形
                    // The whole triangle moves by the screen delta since the previous event, which
                    // is why mLastX and mLastY are stored after every move.
                    dragTriangle(x - mLastX, y - mLastY, u);
                    mAngle = calculateAngle(u);
                }

                mLastX = x;
                mLastY = y;

                break;
            case MotionEvent.ACTION_UP: // 沒拖動任何東西
                mDrawDotLine = false;
                mDragPoint = mTriangle.DRAG_NONE;
               break;
        }

        // After up this is always false; after down it tells the caller whether the touch hit the
        // angle.
        return mDragPoint != mTriangle.DRAG_NONE;
    }

    /**
     * Measures on screen positions rather than image coordinates, so with unequal x and y scales
     * the number matches the angle as drawn.
     */
    private int calculateAngle(float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        PointF peakPoint = new PointF(mTriangle.mPointPeak.x * scaleX + transX, mTriangle.mPointPeak.y * scaleY + transY);
        PointF leftPoint = new PointF(mTriangle.mEndPointLeft.x * scaleX + transX, mTriangle.mEndPointLeft.y * scaleY + transY);
        PointF rightPoint = new PointF(mTriangle.mEndPointRight.x * scaleX + transX, mTriangle.mEndPointRight.y * scaleY + transY);

        return calculateAngleWithVector(peakPoint, leftPoint, rightPoint);
    }

    // 拖動左端點
    private void dragLeftPoint(float x, float y, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        // Bounds are refreshed from the current transform, because zoom or pan may have changed
        // since the last event.
        imgWidth = (canvasWidth - transX) / scaleX;
        imgHeight = (canvasHeight - transY) / scaleY;

        // Converts the touch from screen to image units; a touch at x 300 with scale 2 and
        // translation 100 becomes 100.
        mTriangle.mEndPointLeft.x = (x - transX) / scaleX;
        mTriangle.mEndPointLeft.y = (y - transY) / scaleY - mOffsetY / scaleY;

        // 如果點出圖的邊界, 要幫他弄回圖的邊界
        if (imgWidth > 0 && imgHeight > 0) {
            // Clamps between the image-space positions of the screen's left or top edge and its
            // right or bottom edge, so the handle stays on screen and can be grabbed again.
            mTriangle.mEndPointLeft.x = Math.max((0 - transX) / scaleX,
                    Math.min(mTriangle.mEndPointLeft.x, imgWidth));
            mTriangle.mEndPointLeft.y = Math.max((0 - transY) / scaleY,
                    Math.min(mTriangle.mEndPointLeft.y, imgHeight));
        }
    }

    // 拖動尖端點
    private void dragPeakPoint(float x, float y, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        imgWidth = (canvasWidth - transX) / scaleX;
        imgHeight = (canvasHeight - transY) / scaleY;

        // Same conversion and clamping as dragLeftPoint, applied to the peak.
        mTriangle.mPointPeak.x = (x - transX) / scaleX;
        mTriangle.mPointPeak.y = (y - transY) / scaleY - mOffsetY / scaleY;

        // 如果點出圖的邊界, 要幫他弄回圖的邊界
        if (imgWidth > 0 && imgHeight > 0) {
            mTriangle.mPointPeak.x = Math.max((0 - transX) / scaleX,
                    Math.min(mTriangle.mPointPeak.x, imgWidth));
            mTriangle.mPointPeak.y = Math.max((0 - transY) / scaleY,
                    Math.min(mTriangle.mPointPeak.y, imgHeight));
        }
    }

    // 拖動右端點
    private void dragRightPoint(float x, float y, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        imgWidth = (canvasWidth - transX) / scaleX;
        imgHeight = (canvasHeight - transY) / scaleY;

        // Same conversion and clamping as dragLeftPoint, applied to the right end.
        mTriangle.mEndPointRight.x = (x - transX) / scaleX;
        mTriangle.mEndPointRight.y = (y - transY) / scaleY - mOffsetY / scaleY;

        // 如果點出圖的邊界, 要幫他弄回圖的邊界
        if (imgWidth > 0 && imgHeight > 0) {
            mTriangle.mEndPointRight.x = Math.max((0 - transX) / scaleX,
                    Math.min(mTriangle.mEndPointRight.x, imgWidth));
            mTriangle.mEndPointRight.y = Math.max((0 - transY) / scaleY,
                    Math.min(mTriangle.mEndPointRight.y, imgHeight));
        }
    }

    // 拖動三角形
    private void dragTriangle(float x, float y, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        imgWidth = (canvasWidth - transX) / scaleX;
        imgHeight = (canvasHeight - transY) / scaleY;

        // The arguments are screen deltas, so only division by scale is needed; translation
        // cancels out in a difference.
        mTriangle.mEndPointRight.x += (x / scaleX);
        mTriangle.mEndPointRight.y += (y / scaleY);

        mTriangle.mEndPointLeft.x += (x / scaleX);
        mTriangle.mEndPointLeft.y += (y / scaleY);

        mTriangle.mPointPeak.x += (x / scaleX);
        mTriangle.mPointPeak.y += (y / scaleY);

        // 如果點出圖的邊界, 要幫他弄回圖的邊界
        if (imgWidth > 0 && imgHeight > 0) {
            mTriangle.mEndPointRight.x = Math.max((0 - transX) / scaleX,
                    Math.min(mTriangle.mEndPointRight.x, imgWidth));
            mTriangle.mEndPointRight.y = Math.max((0 - transY) / scaleY,
                    Math.min(mTriangle.mEndPointRight.y, imgHeight));

            mTriangle.mEndPointLeft.x = Math.max((0 - transX) / scaleX,
                    Math.min(mTriangle.mEndPointLeft.x, imgWidth));
            mTriangle.mEndPointLeft.y = Math.max((0 - transY) / scaleY,
                    Math.min(mTriangle.mEndPointLeft.y, imgHeight));

            mTriangle.mPointPeak.x = Math.max((0 - transX) / scaleX,
                    Math.min(mTriangle.mPointPeak.x, imgWidth));
            mTriangle.mPointPeak.y = Math.max((0 - transY) / scaleY,
                    Math.min(mTriangle.mPointPeak.y, imgHeight));
        }
    }

    // 判斷可不可以拖動
    private boolean canDrag(float x, float y, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];
        // 端點轉換到螢幕座標後, 計算與觸摸點 (x, y) 的距離
        //左端點
        double leftLength = Math.abs(Math.sqrt(
                Math.pow(x - (mTriangle.mEndPointLeft.x * scaleX + transX), 2) +
                        Math.pow(y - (mTriangle.mEndPointLeft.y * scaleY + transY), 2)
        ));
        //右端點
        double rightLength = Math.abs(Math.sqrt(
                Math.pow(x - (mTriangle.mEndPointRight.x * scaleX + transX), 2) +
                        Math.pow(y - (mTriangle.mEndPointRight.y * scaleY + transY), 2)
        ));
        //尖端點
        double peakLength = Math.abs(Math.sqrt(
                Math.pow(x - (mTriangle.mPointPeak.x * scaleX + transX), 2) +
                        Math.pow(y - (mTriangle.mPointPeak.y * scaleY + transY), 2)
        ));

        // Screen-space corners for the test of whether the touch is inside the triangle.
        List<PointF> pointList = new ArrayList<PointF>();

        PointF point_left = new PointF(mTriangle.mEndPointLeft.x * scaleX + transX, mTriangle.mEndPointLeft.y * scaleY + transY);
        PointF point_right = new PointF(mTriangle.mEndPointRight.x * scaleX + transX, mTriangle.mEndPointRight.y * scaleY + transY);
        PointF point_peak = new PointF(mTriangle.mPointPeak.x * scaleX + transX, mTriangle.mPointPeak.y * scaleY + transY);

        pointList.add(point_left);
        pointList.add(point_right);
        pointList.add(point_peak);

        // A touch-down within the grab radius of the end that carries the delete icon swaps in the
        // second icon and raises doDelete; the touch still goes on to the hit tests below, so it
        // can also start a drag.
        if (canDelete) {
            if(deleteBallID == 1 & leftLength <= mRadius + 20) {
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            }
            else if(deleteBallID == 0 & rightLength <= mRadius + 20) {
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            }
        }

        // Any touch-down ends the delete offer, whether or not it hit the icon.
        canDelete = false;

        // 判斷觸摸點在哪個範圍
        if (leftLength <= mRadius + 20) {
            mDragPoint = mTriangle.DRAG_LEFT;
            return true;
        } else if (peakLength <= mRadius + 20) {
            mDragPoint = mTriangle.DRAG_PEAK;
            return true;
        } else if (rightLength <= mRadius + 20) {
            mDragPoint = mTriangle.DRAG_RIGHT;
            return true;
        } else if (isPointInPolygon(new PointF(x, y), pointList)) {
            mDragPoint = mTriangle.DRAG_TRIANGLE;
            mDrawDotLine = true;

            return true;
        } else {
            mDragPoint = mTriangle.DRAG_NONE;
            return false;
        }
    }

    /**
     * 画角
     */
    public void onDraw(Canvas canvas, float[] u, double roatation) {
        // The angle is recomputed here too, so the label stays correct after a transform change
        // that came without any touch moves.
        mAngle = calculateAngle(u);

        drawPath(canvas, u);
        drawBall(canvas, u);
        drawArc(canvas, u);
        drawDeleteAngle(canvas, u);

        // Only a hit inside the triangle sets this flag, and touch-up clears it.
        if (mDrawDotLine) {
            drawDotLine(canvas, u);
        }

        //顯示角度的字 例如:Angle 0°
        canvas.drawText(mContext.getString(R.string.angle) + " " + mAngle + "°", canvasWidth - mTextOffsetX, textAngleY, mPaintText);
    }

    // 画角的2条线
    private void drawPath(Canvas canvas, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        // Reset clears the previous frame from the reused path; the open path runs left end, peak,
        // right end, with no side between the two ends.
        mPath.reset();

        mPath.moveTo(mTriangle.mEndPointLeft.x * scaleX + transX, mTriangle.mEndPointLeft.y * scaleY + transY);
        mPath.lineTo(mTriangle.mPointPeak.x * scaleX + transX, mTriangle.mPointPeak.y * scaleY + transY);
        mPath.lineTo(mTriangle.mEndPointRight.x * scaleX + transX, mTriangle.mEndPointRight.y * scaleY + transY);

        canvas.drawPath(mPath, mPaintLine);
    }

    // 画点
    private void drawBall(Canvas canvas, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        // Color and style are set on each call because this paint is shared; handles are outlines
        // of mRadius screen pixels and do not grow with zoom.
        mPaintBall.setColor(Color.WHITE);
        mPaintBall.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(mTriangle.mEndPointLeft.x * scaleX + transX, mTriangle.mEndPointLeft.y * scaleY + transY, mRadius, mPaintBall);
        canvas.drawCircle(mTriangle.mPointPeak.x * scaleX + transX, mTriangle.mPointPeak.y * scaleY + transY, mRadius, mPaintBall);
        canvas.drawCircle(mTriangle.mEndPointRight.x * scaleX + transX, mTriangle.mEndPointRight.y * scaleY + transY, mRadius, mPaintBall);
    }


    private void drawPeakBall(Canvas canvas, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];
    }

    private void drawAngleText(Canvas canvas, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        mPaintBall.setColor(Color.RED);
        canvas.drawText(mAngle + "°", 100, 100, mPaintBall);
    }


    private PointF vectorFrom2Point(PointF start, PointF end ){
        PointF ret = new PointF() ;
        ret.x = end.x - start.x ;
        ret.y = end.y - start.y ;
        return ret ;
    }

    private double getVectorLength(double x, double y){
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    private double dotProduct(PointF vector1 ,PointF vector2){
        return vector1.x * vector2.x + vector1.y * vector2.y ;
    }

    /**
     * Returns the unsigned angle at center from the dot product, truncated to whole degrees from 0
     * to 180; with arms (-200, 300) and (200, 300), cos is 50000 / 130000, about 0.385, and the
     * result is 67. A zero-length arm makes the cosine NaN, and casting NaN to int gives 0.
     */
    private int calculateAngleWithVector(PointF center, PointF end1, PointF end2){

        //得到新座標上的 2 個向量
        PointF vector1 = vectorFrom2Point(center, end1);
        PointF vector2 = vectorFrom2Point(center, end2);
        //分別計算兩個向量的長度
        double length1 = getVectorLength(vector1.x, vector1.y);
        double length2 = getVectorLength(vector2.x, vector2.y);
        //計算兩個向量的點積和夾角的餘弦
        double dot = dotProduct(vector1,vector2);
        double cos1 = dot / (length1 * length2);
        //得到兩點相對圓心的弧度
        double radian = Math.acos(cos1);
        double angle = 180 * radian / Math.PI;
        return (int) angle;
    }

    // 画弧
    private void drawArc(Canvas canvas ,float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        canvas.save();
        canvas.translate(mTriangle.mPointPeak.x * scaleX + transX, mTriangle.mPointPeak.y * scaleY + transY); // 把圓心座標轉到 0,0 之後比較好計算

        /** 尖端點到左端點的向量  **/
        mPointLeftNew.x = ((mTriangle.mEndPointLeft.x * scaleX + transX) - (mTriangle.mPointPeak.x * scaleX + transX));
        mPointLeftNew.y = ((mTriangle.mEndPointLeft.y * scaleY + transY) - (mTriangle.mPointPeak.y * scaleY + transY));

        // 尖端點到右端點的向量
        mPointRightNew.x = ((mTriangle.mEndPointRight.x * scaleX + transX) - (mTriangle.mPointPeak.x * scaleX + transX));
        mPointRightNew.y = ((mTriangle.mEndPointRight.y * scaleY + transY) - (mTriangle.mPointPeak.y * scaleY + transY));

        /** 開始畫弧 **/
        PointF mPointHorizontalNew = new PointF(mPointHorizontal.x, 0 );
        int angle1 = calculateAngleWithVector(mPointOrigin, mPointHorizontalNew, mPointLeftNew);
        int angle2 = calculateAngleWithVector(mPointOrigin, mPointHorizontalNew, mPointRightNew);

        // The sweep starts on the left arm, and its sign is chosen below so the arc turns toward
        // the right arm through the inside of the angle.
        int angle = mAngle;

        if (mPointRightNew.y <= 0) {  // 右手點在尖端點上面
            if(mPointLeftNew.y <= 0) { // --------- ( 右手點上, 左手點上
                angle1 = -angle1;
                // Both arms above: the right arm at -angle2 lies further counterclockwise when
                // angle2 is larger, so the sweep must be negative.
                if(Math.abs(angle1) < Math.abs(angle2)) {
                    angle = -angle;
                }
            } else {                 // --------- ( 右手點上, 左手點下
                // Left arm at +angle1 and right arm at -angle2: turning back through 0 covers
                // angle1 + angle2, and that is the inside only when the sum is at most 180.
                if(Math.abs(angle1) + Math.abs(angle2) <= 180) {
                    angle = -angle;
                }
            }
        } else {                        // 右手點在尖端點下面
            if(mPointLeftNew.y <= 0) { // --------- ( 右手點下, 左手點上
                angle1 = -angle1;
                // Left arm at -angle1 and right arm at +angle2: turning forward covers their sum,
                // so a sum over 180 means the inside lies the other way.
                if(Math.abs(angle1) + Math.abs(angle2) > 180) {
                    angle = -angle;
                }
            } else {                 // --------- ( 右手點下, 左手點下
                // With the default triangle both arms are below, giving angle1 123 and angle2 56,
                // so the sweep becomes -67 and runs from 123 back to 56 degrees.
                if(angle1 >= angle2) {
                    angle = -angle;
                }
            }
        }

        // The arc has a radius of 50 screen pixels around the peak at any zoom; restore undoes the
        // translation before later drawing.
        canvas.drawArc(-50, -50, 50, 50, angle1,angle, false, mPaintLine);
        canvas.restore();
    }

    // 画虚线
    private void drawDotLine(Canvas canvas, float[] u) {
        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        // A dashed chord between the two arm ends, which closes the triangle on screen during a
        // whole drag.
        canvas.drawLine(mTriangle.mEndPointLeft.x * scaleX + transX, mTriangle.mEndPointLeft.y * scaleY + transY,
                mTriangle.mEndPointRight.x * scaleX + transX, mTriangle.mEndPointRight.y * scaleY + transY,
                mPaintDotLine);
    }

    // 画arc的度数
    private void drawArcAngle(Canvas canvas, int angle) {
        canvas.save();
        canvas.rotate(angle);
        Paint.FontMetrics fm = mPaintText.getFontMetrics();
        canvas.drawText(mAngle + "°", 40, (fm.bottom - fm.top)/2 - fm.bottom, mPaintText);
        canvas.restore();
    }

    private void drawDeleteAngle(Canvas canvas, float[] u){
        if (!canDelete) return;

        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        // Writes the chosen end's image coordinates into the icon's point, which is pointDelete
        // itself, so the lines below read the new position.
        if(deleteBallID == 1) {
            deleteBall.setX(mTriangle.mEndPointLeft.x);
            deleteBall.setY(mTriangle.mEndPointLeft.y);
        } else {
            deleteBall.setX(mTriangle.mEndPointRight.x);
            deleteBall.setY(mTriangle.mEndPointRight.y);
        }

        // 刪除圖示的位置轉換到螢幕座標
        float x = pointDelete.x * scaleX + transX;
        float y = pointDelete.y * scaleY + transY;

        // Centers the bitmap on the end; its width is used for both axes.
        x -= deleteBall.getWidthOfBall() / 2;
        y -= deleteBall.getWidthOfBall() / 2;
        canvas.drawBitmap(deleteBall.getBitmap(), x, y, endPoints);
    }
    
    /**
     * Distance in pixels from the right edge to the label's x: 270 when a menu is present, 455
     * otherwise.
     */
    public void setTextOffsetX(boolean hasMenu) {
        if(hasMenu) {
            mTextOffsetX = 270;
        } else {
            mTextOffsetX = 455;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel; 1 dp at density 1.5 gives 2.0,
     * which becomes 2.
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Even-odd ray casting: counts the edges crossed by a horizontal ray from p toward +x, and an
     * odd count means p is inside.
     */
    private static boolean isPointInPolygon(PointF p, List<PointF> ptPoints) {
        int nCross = 0;
        for (int i = 0, j = ptPoints.size() - 1; i < ptPoints.size(); j = i++) {
            // Only edges whose ends lie on opposite sides of p.y count, which also keeps the
            // divisor below nonzero.
            if ((ptPoints.get(i).y >= p.y) != (ptPoints.get(j).y >= p.y)) {
                // dX is the edge's x at height p.y; a crossing on or to the right of p is counted.
                double dX = (ptPoints.get(j).x - ptPoints.get(i).x) * (p.y - ptPoints.get(i).y)
                        / (ptPoints.get(j).y - ptPoints.get(i).y) + ptPoints.get(i).x;
                if (p.x <= dX) nCross++;
            }
        }

        return (boolean) (nCross % 2 == 1);
    }

    /**
     * Recolors the arms, the arc and the label; the handle and dashed-line paints keep their own
     * colors.
     */
    public void setAngleColor(int color) {
        this.color = color;
        mPaintText.setColor(color);
        mPaintLine.setColor(color);
    }

    public void setTextY(float y){
        this.textAngleY = y;
    }

    public void setAngleTextNum(String angleTextNum) {
        this.angleTextNum = angleTextNum;
    }

    /**
     * Only this setter and canDrag change the flag, and canDrag only raises it, so it stays raised
     * until set false here.
     */
    public void setDoDelete(boolean delete) {
        doDelete = delete;
    }

    public boolean getDoDelete() {
        return doDelete;
    }

    /**
     * Only a long press within the grab radius of the peak offers deletion; the icon goes on the
     * left end when its image y is strictly smaller than the right end's, otherwise on the right
     * end, and the method returns true in every case.
     */
    public boolean onLongPress(MotionEvent event, float[] u) {
        float x = event.getX();
        float y = event.getY();

        float scaleX = u[0];
        float scaleY = u[4];
        float transX = u[2];
        float transY = u[5];

        double peakLength = Math.abs(Math.sqrt(Math.pow(x - (mTriangle.mPointPeak.x * scaleX + transX), 2) +
                Math.pow(y - (mTriangle.mPointPeak.y * scaleY + transY), 2)));

        if (peakLength <= mRadius + 20) {
            pointDelete = new PointF();
            // The new PointF is shared with the icon, so drawDeleteAngle's setX and setY also move
            // pointDelete.
            deleteBall = new DeleteIcons(mContext, R.drawable.delete_icon, pointDelete);
            canDelete = true;
            if(mTriangle.mEndPointLeft.y < mTriangle.mEndPointRight.y) {
                deleteBallID = 1;
            } else {
                deleteBallID = 0;
            }
        }

        return true;
    }

    /**
     * Holds a decoded bitmap and the point it was given, without copying that point;
     * setDeleteBitmap decodes a fresh bitmap from resources on each call.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        PointF point;

        private DeleteIcons(Context context, int resID, PointF point) {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), resID);
            this.mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }
        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setDeleteBitmap(int id) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
        }

        private float getX() {
            return point.x;
        }

        private void setX(float x) {
            point.x = x;
        }

        private float getY() {
            return point.y;
        }

        private void setY(float y) {
            point.y = y;
        }
    }

    /**
     * Returns the stored point itself, so a caller that changes it moves the peak; the two arm
     * getters below behave the same way.
     */
    public PointF getAnglePeak(){
        return mTriangle.mPointPeak;
    }

    public PointF getAngleLeft(){
        return mTriangle.mEndPointLeft;
    }
    public PointF getAngleRight(){
        return mTriangle.mEndPointRight;
    }

    public int getAngleColor(){return color;}

    public int getReportAngle(){return mAngle;}

    /**
     * Sizes used for the label position and the drag bounds; the drag methods recompute their
     * bounds from these on every move.
     */
    public void setCanvasWandH(int w, int h){
        canvasWidth = w;
        canvasHeight = h;
    }

}
