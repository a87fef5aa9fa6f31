/*
 * Draws three adjustable measurement lines (baseline, bone-top and cartilage) over a zoomable
 * image, and lets the user drag whole lines or single endpoints by touch. It keeps the signed and
 * acute angles between them up to date, reporting the baseline/bone-top angle as α and the
 * baseline/cartilage angle as β. All line geometry is stored in content coordinates; every draw
 * and hit test maps a point to the screen as x*scaleX+transX and y*scaleY+transY, using the matrix
 * values the caller passes in. The host must call init(context) and then startHipJoint(...) before
 * onDraw or onTouchEvent, since those read the context, paints and line positions they set up. A
 * down event picks a target and stores it in mTouchType; later move events apply scaled deltas to
 * that target and recompute intersections and angles. A long press arms a delete icon, and a
 * following tap on the icon raises a flag the host reads through getDoDelete.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;

import java.util.Locale;

public class HipJointView {

    /**
     * Tolerances and radii for touch and drawing; the touch values are compared against
     * screen-pixel distances, so they do not grow or shrink with zoom.
     */
    private static class ConfigHipJoint {
        /**
         * Largest perpendicular screen distance, in pixels, at which a down event still picks a
         * line body in isOnTheLine.
         */
        private static int TOUCH_LINE_WIDTH = 50;

        /**
         * Hit tests measure from the raw touch point to a track point already mapped to the
         * screen, so 50 means 50 screen pixels at every zoom level.
         */
        private static int TOUCH_TRACKBALL_RADIUS = 50;     // 相對UI大小
        /**
         * Radius of the outlined ring drawn around each track point; the centre is mapped to the
         * screen but the radius is not scaled.
         */
        private static int TRACKBALL_RADIUS = 20;

        /**
         * Radii of the dots marking where the baseline crosses the other two lines, drawn only
         * when the segments really cross.
         */
        private static float lineIntersectionAlphaRadius = 5f;
        private static float lineIntersectionBetaRadius = 5f;
    }

    /**
     * What the current gesture manipulates: NONE ignores moves, MOVE_* translate a whole line, and
     * DRAG_* shift one endpoint of one line.
     */
    public enum TOUCHTYPE{
        NONE,
        MOVE_BASELINE,
        MOVE_BONETOPLINE,
        MOVE_CARTILAGELINE,
        DRAG_BASELINE_STARTPOINT,
        DRAG_BASELINE_ENDPOINT,
        DRAG_BONETOPLINE_STARTPOINT,
        DRAG_BONETOPLINE_ENDPOINT,
        DRAG_CARTILAGELINE_STARTPOINT,
        DRAG_CARTILAGELINE_ENDPOINT
    }

    /**
     * Position of the delete icon in content coordinates; the same object is handed to
     * DeleteIcons, so that class's setX/setY write straight into it.
     */
    private PointF pointDelete;
    /**
     * Created anew on each long press that hits a track point, and null before the first one;
     * drawDeleteBall only touches it while canDelete is set.
     */
    private DeleteIcons deleteBall;
    /**
     * 0 puts the delete icon on the baseline start track point and 1 on the baseline end track
     * point; actionDown checks the same point to detect a tap on the icon.
     */
    private int deleteBallID;
    /**
     * Bitmap plus anchor point for the delete icon; the point is shared with the outer pointDelete
     * rather than owned.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        PointF point;
        /**
         * Decodes the bitmap at once and keeps the context so setDeleteBitmap can decode a
         * replacement later.
         */
        private DeleteIcons(Context context, int resourceId, PointF point) {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            mContext = context;
            this.point = point;
        }

        /**
         * Bitmap width in pixels; drawDeleteBall uses it for both the horizontal and vertical
         * centring offsets.
         */
        private int getWidthOfBall() {
            return bitmap.getWidth();
        }
        private Bitmap getBitmap(){
            return bitmap;
        }
        /**
         * Swaps the bitmap, which actionDown does when the armed icon is tapped.
         */
        public void setDeleteBitmap(int resourceId){
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
        }

        private float getX() {
            return this.point.x;
        }

        /**
         * Writes into the shared PointF, which moves pointDelete as well.
         */
        private void setX(float x) {
            this.point.x = x;
        }

        private float getY() {
            return this.point.y;
        }

        private void setY(float y) {
            this.point.y =y;
        }
    }

    /**
     * Last colour passed to setHipJointColor; the same value is applied to the angle text paint.
     */
    private int color;
    /**
     * Armed by onLongPress when a track point is hit, drawn by drawDeleteBall, and cleared on
     * every following down event.
     */
    private boolean canDelete = false;
    /**
     * Set when the user taps the armed delete icon; the host reads and resets it through
     * getDoDelete and setDoDelete.
     */
    private boolean doDelete = false;
    /**
     * Used by onDraw to place the angle text 580 pixels left of the right edge.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * onDraw treats 0 as left and every other value as right.
     */
    private int direction = 0;      //direction=0(left) or 1(right)
    /**
     * Radius in screen pixels of the filled dot drawn at each track point and of the circles in
     * drawDirection.
     */
    private int smallCircleLength = 5;

    /**
     * One measurement line in content coordinates. The track points hold the same positions as the
     * endpoints: the init methods copy them, and every move or drag changes an endpoint and its
     * track point by the same delta.
     */
    private static class Line {
        private int strokeWidth;
        /**
         * Both endpoints start at (300,300), a zero-length line, until one of the init methods
         * places them.
         */
        private PointF startPoint = new PointF(300f,300f);
        private PointF endPoint = new PointF(300f,300f);

        // TODO：trackpoint 有點多餘  可重複利用startpoint, endpoint
        private PointF startTrackPoint = new PointF();
        private PointF endTrackPoint = new PointF();

        /**
         * Overwritten by the init methods: white for the baseline, red for bone top and green for
         * cartilage; the horizontal line keeps white.
         */
        private int color = Color.WHITE;

        private void setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }
    }

    /**
     * Snapshot of the four scale and translation entries of a 3x3 Android matrix value array.
     */
    private static class MatrixValue {
        private float scaleX;
        private float scaleY;
        private float transX;
        private float transY;
    }

    /**
     * Scratch points refilled on every frame by the angle-drawing methods, so the cached α/β
     * intersections are never overwritten while drawing.
     */
    private PointF mPointIntersectBonetop = new PointF();
    private PointF mPointIntersectCartilage = new PointF();
    /**
     * Shared by all three lines; each draw method sets stroke width and colour just before
     * drawing, so the order of draw calls does not leak settings from one line to another.
     */
    private Paint mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for the intersection dots and the track balls; drawTrackBall switches its style between
     * STROKE and FILL on every frame.
     */
    private Paint mPaintLineIntersection = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintAngle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintAngleText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Plain paint used only to blit the delete icon bitmap.
     */
    private Paint endPoints;

    /**
     * Three user-editable lines; the baseline is the shared arm of both measured angles.
     */
    private Line mLineBase = new Line();
    private Line mLineBoneTop = new Line();
    private Line mLineCartilage = new Line();
    /**
     * Placed at the baseline's starting height across the full canvas width and never moved
     * afterwards; only its zero slope is used, as the reference for how far to rotate the canvas.
     */
    private Line mHorizontalLine = new Line();

    /**
     * Cached crossing points, updated in actionMove and in startHipJoint; drawLineIntersection
     * draws them.
     */
    private PointF mLineIntersectionAlpha = new PointF(); // 基準線與骨頂線交點
    private PointF mLineIntersectionBeta = new PointF();  // 基準線與軟骨線交點

    /**
     * Acute angles in degrees between the baseline and the bone-top line (α) and the cartilage
     * line (β), shown with one decimal place in onDraw.
     */
    private float mAlpha;
    private float mBeta;
    private MatrixValue mMatrixValue = new MatrixValue();
    /**
     * Half-size, in screen pixels, of the square that bounds the angle arcs drawn at each
     * crossing.
     */
    private final int rectHalfwidth = 20;

    /**
     * Raw screen coordinates of the previous event; each move uses them to compute its delta and
     * then overwrites them.
     */
    private float lastX;
    private float lastY;

    /**
     * Down position in screen coordinates, compared against mapped track points and lines in
     * actionDown.
     */
    private PointF mTouchPoint = new PointF();
    /**
     * Chosen on down and held until the next down; actionMove branches on it.
     */
    private TOUCHTYPE mTouchType = TOUCHTYPE.NONE;

    private Context mContext;
    /**
     * Content-unit offset added to the initial y of the baseline, the line endpoints and the
     * horizontal reference; being static, it is shared by every instance.
     */
    public static float initY = 150f;
    public static float angle = 30f;

    public HipJointView() {
    }

    /**
     * Must run before startHipJoint, because initPaint reads mContext and onDraw uses it to look
     * up strings.
     */
    public void init(Context context){
        mContext = context;

        // All four lines use the same stroke width taken from the dimension resource, already
        // converted to pixels.
        mLineBase.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mLineBoneTop.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mLineCartilage.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mHorizontalLine.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        mPaintAngleText.setColor(Color.GREEN);
        mPaintAngleText.setTextSize(40f);
        // Created here rather than at the field, so drawDeleteBall depends on init having run.
        endPoints = new Paint();
    }

    /**
     * Places the default lines for the given canvas size and current zoom, then works out the
     * initial crossings and angles. Calling it again resets every line to its default position.
     */
    public void startHipJoint(int canvasWidth, int canvasHeight, float[] matrixValues) {
        refreshMatrixValues(matrixValues);
        initBaseline(mLineBase, canvasWidth, canvasHeight, matrixValues);
        initBoneTopLine(mLineBoneTop, canvasWidth, canvasHeight, matrixValues);
        initCartilageLine(mLineCartilage, canvasWidth, canvasHeight, matrixValues);
        initHorizontalLine(mHorizontalLine, canvasWidth, canvasHeight, matrixValues);

        // The intersections must follow the line setup, because they read the freshly placed
        // endpoints.
        lineSegmentIntersection(mLineIntersectionAlpha, mLineBase, mLineBoneTop);
        lineSegmentIntersection(mLineIntersectionBeta, mLineBase, mLineCartilage);

        initPaint(mContext,mPaintLine, mPaintLineIntersection, mPaintAngle, mPaintText);
        // With a 1000x1000 canvas at scale 1 and no translation, the baseline is horizontal at
        // y=650 and the bone top runs from (400,800) to (800,450), slope -0.875, so α =
        // atan(0.875) ≈ 41.2°; the cartilage runs from (800,800) to (200,450), slope ≈ 0.583, so β
        // ≈ 30.3°.
        mAlpha = acuteAngleFor2lines(mLineBase,mLineBoneTop);
        mBeta = acuteAngleFor2lines(mLineBase,mLineCartilage);

        // Stored last; onDraw uses the width to place the angle text.
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /**
     * Returns true when this overlay handles the event, so the caller can skip its own pan or zoom
     * handling. Move deltas are converted from screen to content units by dividing by the scale.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues){

        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float x = event.getX();
        float y = event.getY();

        boolean haveConsume;
        // Any other action, including cancel, falls through and returns false without changing
        // mTouchType.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchPoint.x = event.getX();
                mTouchPoint.y = event.getY();
                lastX = event.getX();
                lastY = event.getY();
                // lastX/lastY are reset before the hit test so the first move measures from this
                // down point, not from an earlier gesture.
                haveConsume = actionDown(matrixValues);
                if (haveConsume) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // At scaleX 2, a 10-pixel finger move shifts the content by 5 units, which maps
                // back to 10 screen pixels, so the grabbed item follows the finger exactly.
                haveConsume = actionMove((x - lastX)/scaleX,(y - lastY)/scaleY);
                lastX = x;
                lastY = y;
                return haveConsume;
            case MotionEvent.ACTION_UP:
                // actionUp always returns false, so up events always end with false here.
                if(actionUp())  return true;
                break;
        }
        return false;
    }

    /**
     * Decides what the new gesture will move. It first checks whether an armed delete icon was
     * tapped, then clears the arming, then hit-tests targets in priority order: baseline
     * endpoints, bone-top endpoints, cartilage endpoints, and finally the three line bodies. The
     * first match wins, so an endpoint beats a line it lies on.
     */
    private boolean actionDown(float[] matrixValues) {

        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        // Screen-pixel distances from the touch to the mapped baseline start and end track points,
        // which are the only places the delete icon can sit.
        double distance1 = Math.abs(Math.sqrt(Math.pow(mTouchPoint.x - (mLineBase.startTrackPoint.x * scaleX + transX), 2)
                + Math.pow(mTouchPoint.y - (mLineBase.startTrackPoint.y * scaleY + transY), 2)));
        double distance2 = Math.abs(Math.sqrt(Math.pow(mTouchPoint.x - (mLineBase.endTrackPoint.x * scaleX + transX), 2)
                + Math.pow(mTouchPoint.y - (mLineBase.endTrackPoint.y * scaleY + transY), 2)));

        // The icon only counts as tapped when the touch is within the touch radius of the track
        // point matching deleteBallID.
        if (canDelete){ // 曾經按過刪除
            if(deleteBallID == 0 & distance1 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS){
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            }else if(deleteBallID == 1 & distance2 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS){
                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                doDelete = true;
            }
        }
        canDelete = false;  // 恢復  點其他地方產生連動bug

        // Endpoints are tested before line bodies because each endpoint also lies on its own line
        // and would otherwise always be taken as a whole-line move.
        if (isInCircle(mTouchPoint, mLineBase.startTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, matrixValues)){
            mTouchType = TOUCHTYPE.DRAG_BASELINE_STARTPOINT;
        }else if (isInCircle(mTouchPoint, mLineBase.endTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, matrixValues)){
            mTouchType = TOUCHTYPE.DRAG_BASELINE_ENDPOINT;
        }else if (isInCircle(mTouchPoint, mLineBoneTop.startTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, matrixValues)){
            mTouchType = TOUCHTYPE.DRAG_BONETOPLINE_STARTPOINT;
        }else if (isInCircle(mTouchPoint, mLineBoneTop.endTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, matrixValues)){
            mTouchType = TOUCHTYPE.DRAG_BONETOPLINE_ENDPOINT;
        }else if (isInCircle(mTouchPoint, mLineCartilage.startTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, matrixValues)){
            mTouchType = TOUCHTYPE.DRAG_CARTILAGELINE_STARTPOINT;
        }else if (isInCircle(mTouchPoint, mLineCartilage.endTrackPoint, ConfigHipJoint.TOUCH_TRACKBALL_RADIUS, matrixValues)){
            mTouchType = TOUCHTYPE.DRAG_CARTILAGELINE_ENDPOINT;
        }else if (isOnTheLine(mTouchPoint, mLineBase, ConfigHipJoint.TOUCH_LINE_WIDTH, matrixValues)){
            mTouchType = TOUCHTYPE.MOVE_BASELINE;
        }else if (isOnTheLine(mTouchPoint, mLineBoneTop, ConfigHipJoint.TOUCH_LINE_WIDTH, matrixValues)){
            mTouchType = TOUCHTYPE.MOVE_BONETOPLINE;
        }else if (isOnTheLine(mTouchPoint, mLineCartilage, ConfigHipJoint.TOUCH_LINE_WIDTH, matrixValues)){
            mTouchType = TOUCHTYPE.MOVE_CARTILAGELINE;
        }else{
            mTouchType = TOUCHTYPE.NONE;
            return false;
        }
        return true;
    }

    /**
     * Applies a content-space delta to the current target. Translating a line keeps its slope, so
     * the MOVE branches only refresh intersections, while the DRAG branches also recompute α and
     * β. Returns false only for NONE.
     */
    private boolean actionMove(float deltaX,float deltaY){
        // All three lines move together, so the figure keeps its shape and both angles stay the
        // same; only the crossing points shift.
        if (mTouchType == TOUCHTYPE.MOVE_BASELINE) {
            moveLine(mLineBase, deltaX, deltaY);
            moveLine(mLineBoneTop, deltaX, deltaY);
            moveLine(mLineCartilage, deltaX, deltaY);

            // 與其他線重新計算交點
            lineSegmentIntersection(mLineIntersectionAlpha, mLineBase, mLineBoneTop);
            lineSegmentIntersection(mLineIntersectionBeta, mLineBase, mLineCartilage);

        } else if (mTouchType == TOUCHTYPE.MOVE_BONETOPLINE) {
            moveLine(mLineBoneTop, deltaX, deltaY);
            lineSegmentIntersection(mLineIntersectionAlpha, mLineBase, mLineBoneTop);

        } else if (mTouchType == TOUCHTYPE.MOVE_CARTILAGELINE) {
            moveLine(mLineCartilage, deltaX, deltaY);
            lineSegmentIntersection(mLineIntersectionBeta, mLineBase, mLineCartilage);

        }else if(mTouchType == TOUCHTYPE.DRAG_BASELINE_STARTPOINT){
            movePoint(mLineBase.startPoint, deltaX, deltaY);
            movePoint(mLineBase.startTrackPoint, deltaX, deltaY);

            lineSegmentIntersection(mLineIntersectionAlpha, mLineBase, mLineBoneTop);
            lineSegmentIntersection(mLineIntersectionBeta, mLineBase, mLineCartilage);

            mAlpha = acuteAngleFor2lines(mLineBase,mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase,mLineCartilage);

        }else if (mTouchType == TOUCHTYPE.DRAG_BASELINE_ENDPOINT){
            movePoint(mLineBase.endPoint, deltaX, deltaY);
            movePoint(mLineBase.endTrackPoint, deltaX, deltaY);

            lineSegmentIntersection(mLineIntersectionAlpha, mLineBase, mLineBoneTop);
            lineSegmentIntersection(mLineIntersectionBeta, mLineBase, mLineCartilage);

            mAlpha = acuteAngleFor2lines(mLineBase,mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase,mLineCartilage);

        }else if (mTouchType == TOUCHTYPE.DRAG_BONETOPLINE_STARTPOINT){
            movePoint(mLineBoneTop.startPoint, deltaX, deltaY);
            movePoint(mLineBoneTop.startTrackPoint, deltaX, deltaY);

            lineSegmentIntersection(mLineIntersectionAlpha, mLineBase, mLineBoneTop);

            mAlpha = acuteAngleFor2lines(mLineBase,mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase,mLineCartilage);

        }else if(mTouchType == TOUCHTYPE.DRAG_BONETOPLINE_ENDPOINT){
            movePoint(mLineBoneTop.endPoint, deltaX, deltaY);
            movePoint(mLineBoneTop.endTrackPoint, deltaX, deltaY);

            lineSegmentIntersection(mLineIntersectionAlpha, mLineBase, mLineBoneTop);

            mAlpha = acuteAngleFor2lines(mLineBase,mLineBoneTop);
            mBeta = acuteAngleFor2lines(mLineBase,mLineCartilage);

        }else if (mTouchType == TOUCHTYPE.DRAG_CARTILAGELINE_STARTPOINT){
            movePoint(mLineCartilage.startPoint, deltaX, deltaY);
            movePoint(mLineCartilage.startTrackPoint, deltaX, deltaY);

            lineSegmentIntersection(mLineIntersectionBeta, mLineBase, mLineCartilage);
            mBeta = acuteAngleFor2lines(mLineBase,mLineCartilage);

            mAlpha = acuteAngleFor2lines(mLineBase,mLineBoneTop);
        }else if (mTouchType == TOUCHTYPE.DRAG_CARTILAGELINE_ENDPOINT){
            movePoint(mLineCartilage.endPoint, deltaX, deltaY);
            movePoint(mLineCartilage.endTrackPoint, deltaX, deltaY);

            lineSegmentIntersection(mLineIntersectionBeta, mLineBase, mLineCartilage);
            mBeta = acuteAngleFor2lines(mLineBase,mLineCartilage);

            mAlpha = acuteAngleFor2lines(mLineBase,mLineBoneTop);

        }else {
            return false;
        }
        return true;
    }

    /**
     * Always returns false, so lifting a finger never consumes the event.
     */
    private boolean actionUp(){
        return false;
    }

    /**
     * Draws the whole overlay in screen space from the current matrix values. The baseline is
     * drawn after the arcs and track balls so it sits on top of them, and the delete icon is drawn
     * last so nothing covers it. The angle parameter is not read.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double angle) {
        refreshMatrixValues(matrixValues);
        drawBoneTopLine(canvas, matrixValues);
        drawCartilageLine(canvas, matrixValues);
        drawLineIntersection(canvas, matrixValues);
        drawTrackBall(canvas, matrixValues);
        drawAngleBaselineBoneTop(canvas, matrixValues);
        drawAngleBaselineCartilage(canvas, matrixValues);
        drawBaseline(canvas, matrixValues);
        drawDeleteBall(canvas, matrixValues);
        // Locale.ENGLISH keeps the decimal separator a dot on every device locale; the text's y
        // position comes from setTextY.
        if(direction == 0){
            canvas.drawText(mContext.getString(R.string.hip_joint_left) + ",α=" + String.format(Locale.ENGLISH, "%.1f", mAlpha) + "°,β="
                    + String.format(Locale.ENGLISH, "%.1f", mBeta) + "°", canvasWidth - 580, textAngleY, mPaintAngleText);
        }else{
            canvas.drawText(mContext.getString(R.string.hip_joint_right) + ",α=" + String.format(Locale.ENGLISH, "%.1f", mAlpha) + "°,β="
                    + String.format(Locale.ENGLISH, "%.1f", mBeta) + "°", canvasWidth - 580, textAngleY, mPaintAngleText);
        }
    }

    /**
     * Maps both endpoints to the screen and strokes the segment with the baseline's width and
     * colour.
     */
    private void drawBaseline(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        mPaintLine.setStrokeWidth(mLineBase.strokeWidth);
        mPaintLine.setColor(mLineBase.color);
        PointF lineStart = mLineBase.startPoint;
        PointF lineEnd = mLineBase.endPoint;
        canvas.drawLine(lineStart.x * scaleX + transX, lineStart.y * scaleY + transY,
                lineEnd.x * scaleX + transX, lineEnd.y * scaleY + transY, mPaintLine);
    }

    /**
     * Marks one endpoint of each line with a small dot in the current line paint.
     */
    private void drawDirection(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        canvas.drawCircle(mLineBase.endPoint.x * scaleX + transX, mLineBase.endPoint.y * scaleY + transY, smallCircleLength, mPaintLine);
        canvas.drawCircle(mLineBoneTop.startPoint.x * scaleX + transX, mLineBoneTop.startPoint.y * scaleY + transY, smallCircleLength, mPaintLine);
        canvas.drawCircle(mLineCartilage.endPoint.x * scaleX + transX, mLineCartilage.endPoint.y * scaleY + transY, smallCircleLength, mPaintLine);
    }

    /**
     * Same mapping as drawBaseline, using the bone-top line's width and red colour.
     */
    private void drawBoneTopLine(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        mPaintLine.setStrokeWidth(mLineBoneTop.strokeWidth);
        mPaintLine.setColor(mLineBoneTop.color);
        PointF lineStart = mLineBoneTop.startPoint;
        PointF lineEnd = mLineBoneTop.endPoint;
        canvas.drawLine(lineStart.x * scaleX + transX, lineStart.y * scaleY + transY,
                lineEnd.x * scaleX + transX, lineEnd.y * scaleY + transY, mPaintLine);
    }

    /**
     * Same mapping as drawBaseline, using the cartilage line's width and green colour.
     */
    private void drawCartilageLine(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        mPaintLine.setStrokeWidth(mLineCartilage.strokeWidth);
        mPaintLine.setColor(mLineCartilage.color);
        PointF lineStart = mLineCartilage.startPoint;
        PointF lineEnd = mLineCartilage.endPoint;
        canvas.drawLine(lineStart.x * scaleX + transX, lineStart.y * scaleY + transY,
                lineEnd.x * scaleX + transX, lineEnd.y * scaleY + transY, mPaintLine);
    }

    /**
     * Dots are drawn at the cached crossing points, and only when both segments contain them,
     * because the cached points are crossings of the infinite lines.
     */
    private void drawLineIntersection(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        //baseline 與 bonetop line 交點，畫圓點
        if (isLineSegmentIntersect(mLineBase, mLineBoneTop)) {
            canvas.drawCircle(mLineIntersectionAlpha.x * scaleX + transX, mLineIntersectionAlpha.y * scaleY + transY,
                    ConfigHipJoint.lineIntersectionAlphaRadius, mPaintLineIntersection);
        }
        //baseline 與 cartilage line 交點，畫圓點
        if (isLineSegmentIntersect(mLineBase, mLineCartilage)) {
            canvas.drawCircle(mLineIntersectionBeta.x * scaleX + transX, mLineIntersectionBeta.y * scaleY + transY,
                    ConfigHipJoint.lineIntersectionBetaRadius, mPaintLineIntersection);
        }
    }

    /**
     * Draws an outlined ring of TRACKBALL_RADIUS and a filled dot of smallCircleLength at each of
     * the six track points. The paint's style is switched in between, and it is left as FILL for
     * later users such as drawLineIntersection on the next frame.
     */
    private void drawTrackBall(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        // Ring thickness follows the baseline stroke width and is set every frame because the
        // paint is shared.
        mPaintLineIntersection.setStyle(Paint.Style.STROKE);
        mPaintLineIntersection.setStrokeWidth(mLineBase.strokeWidth);
        // Base line start point
        canvas.drawCircle(mLineBase.startTrackPoint.x * scaleX + transX,
                mLineBase.startTrackPoint.y * scaleY + transY, ConfigHipJoint.TRACKBALL_RADIUS, mPaintLineIntersection);
        // Base line end point
        canvas.drawCircle(mLineBase.endTrackPoint.x * scaleX + transX,
                mLineBase.endTrackPoint.y * scaleY + transY, ConfigHipJoint.TRACKBALL_RADIUS, mPaintLineIntersection);
        // Bone top line start point
        canvas.drawCircle(mLineBoneTop.startTrackPoint.x * scaleX + transX,
                mLineBoneTop.startTrackPoint.y * scaleY + transY, ConfigHipJoint.TRACKBALL_RADIUS, mPaintLineIntersection);
        // Bone top line end point
        canvas.drawCircle(mLineBoneTop.endTrackPoint.x * scaleX + transX,
                mLineBoneTop.endTrackPoint.y * scaleY + transY, ConfigHipJoint.TRACKBALL_RADIUS, mPaintLineIntersection);
        // Cartilage line start point
        canvas.drawCircle(mLineCartilage.startTrackPoint.x * scaleX + transX,
                mLineCartilage.startTrackPoint.y * scaleY + transY, ConfigHipJoint.TRACKBALL_RADIUS, mPaintLineIntersection);
        // Cartilage line end point
        canvas.drawCircle(mLineCartilage.endTrackPoint.x * scaleX + transX,
                mLineCartilage.endTrackPoint.y * scaleY + transY, ConfigHipJoint.TRACKBALL_RADIUS, mPaintLineIntersection);

        mPaintLineIntersection.setStyle(Paint.Style.FILL);

        // Base line start point
        canvas.drawCircle(mLineBase.startTrackPoint.x * scaleX + transX,
                mLineBase.startTrackPoint.y * scaleY + transY, smallCircleLength, mPaintLineIntersection);
        // Base line end point
        canvas.drawCircle(mLineBase.endTrackPoint.x * scaleX + transX,
                mLineBase.endTrackPoint.y * scaleY + transY, smallCircleLength, mPaintLineIntersection);
        // Bone top line start point
        canvas.drawCircle(mLineBoneTop.startTrackPoint.x * scaleX + transX,
                mLineBoneTop.startTrackPoint.y * scaleY + transY, smallCircleLength, mPaintLineIntersection);
        // Bone top line end point
        canvas.drawCircle(mLineBoneTop.endTrackPoint.x * scaleX + transX,
                mLineBoneTop.endTrackPoint.y * scaleY + transY, smallCircleLength, mPaintLineIntersection);
        // Cartilage line start point
        canvas.drawCircle(mLineCartilage.startTrackPoint.x * scaleX + transX,
                mLineCartilage.startTrackPoint.y * scaleY + transY, smallCircleLength, mPaintLineIntersection);
        // Cartilage line end point
        canvas.drawCircle(mLineCartilage.endTrackPoint.x * scaleX + transX,
                mLineCartilage.endTrackPoint.y * scaleY + transY, smallCircleLength, mPaintLineIntersection);
    }

    /**
     * Draws the α arcs and label at the baseline/bone-top crossing. The canvas is moved to the
     * crossing and rotated so the baseline lies along local x; the sign of the signed angle then
     * decides which pair of opposite sectors gets the arcs and on which side the label goes.
     */
    private void drawAngleBaselineBoneTop(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        // Nothing is drawn when the segments do not actually cross, even though α is still shown
        // in the text.
        if (isLineSegmentIntersect(mLineBase, mLineBoneTop)) {
            lineSegmentIntersection(mPointIntersectBonetop, mLineBase, mLineBoneTop);
            canvas.save();
            //平移坐標系至交點
            canvas.translate(mPointIntersectBonetop.x * scaleX + transX, mPointIntersectBonetop.y * scaleY + transY);
            // Against the zero-slope reference this equals -atan(baseline slope); for slope 0.1 it
            // is about -5.7°, and rotating by +5.7° (clockwise on Android) lines local x up with
            // the baseline.
            float baseLineHorizontalAngle = angleFor2linesWithSymbol(mLineBase, mHorizontalLine);
            // 旋轉到基準線為水平線
            canvas.rotate(-baseLineHorizontalAngle);
            // Signed angle in (-90°, 90°); the default figure gives about -41.2°, because the
            // bone-top line rises to the right while y grows downward.
            float boneTopAngleWithBase = angleFor2linesWithSymbol(mLineBase, mLineBoneTop);
            mPaintText.setColor(Color.RED);
            // For a negative angle, sweeping -angle from the start at angle covers the sector
            // between the line and local x, and the +180 arc covers the opposite sector.
            if (boneTopAngleWithBase <= 0) {
                    mPaintAngle.setColor(Color.RED);
                    //基準線與骨頭線交點繪製弧
                    canvas.drawArc(-rectHalfwidth,
                            -rectHalfwidth,
                            rectHalfwidth,
                            rectHalfwidth,
                            boneTopAngleWithBase,
                            -boneTopAngleWithBase,
                            false, mPaintAngle);
                    //骨頭線方向繪製圓弧
                    canvas.drawArc(-rectHalfwidth,
                            -rectHalfwidth,
                            rectHalfwidth,
                            rectHalfwidth,
                            boneTopAngleWithBase + 180,
                            -boneTopAngleWithBase,
                            false, mPaintAngle);
                    //塞在圓弧中間
                    canvas.save();
                    // The inner save and restore undo the label rotations, so the outer restore
                    // returns the canvas to the state before the crossing translate.
                    canvas.rotate(boneTopAngleWithBase / 2f);
                    //文字繪製位置旋轉
                    mPaintText.setColor(Color.RED);
                    // Moves 50 pixels out along the arc's bisector so the label clears the
                    // 20-pixel arc.
                    canvas.translate(50f, 0);
                    // The net rotation is now -base + angle/2 - angle/2 + base = 0, so the label
                    // is drawn upright on screen.
                    canvas.rotate(- boneTopAngleWithBase / 2f + baseLineHorizontalAngle);
                    drawTextWithCenterPoint(canvas, 0, 0, "α", mPaintText);
                    canvas.restore();
            }else {
                    // For a positive angle, the arcs swap start angles so the sweep still spans
                    // the sector between the line and the baseline.
                    mPaintAngle.setColor(Color.RED);
                    //基準線與骨頭線交點繪製弧
                    canvas.drawArc(-rectHalfwidth,
                            -rectHalfwidth,
                            rectHalfwidth,
                            rectHalfwidth,
                            boneTopAngleWithBase + 180,
                            -boneTopAngleWithBase,
                            false, mPaintAngle);
                    //骨頭線方向繪製圓弧
                    canvas.drawArc(-rectHalfwidth,
                            -rectHalfwidth,
                            rectHalfwidth,
                            rectHalfwidth,
                            boneTopAngleWithBase,
                            -boneTopAngleWithBase,
                            false, mPaintAngle);
                    //塞在圓弧中間
                    canvas.rotate(boneTopAngleWithBase / 2f);
                    //文字繪製位置旋轉
                    mPaintText.setColor(Color.RED);
                    // Moving -50 puts the label on the opposite bisector, on the left of the
                    // crossing.
                    canvas.translate(-50f, 0);
                    canvas.rotate(-boneTopAngleWithBase / 2f + baseLineHorizontalAngle);
                    drawTextWithCenterPoint(canvas, 0, 0, "α", mPaintText);
                }
            // Balances the save made at the crossing translate.
            canvas.restore();
        }
    }

    /**
     * Draws the β arcs and label at the baseline/cartilage crossing in the same rotated frame as
     * the α version, but in green and with the label sides chosen the other way round.
     */
    private void drawAngleBaselineCartilage(Canvas canvas, float[] matrixValues) {
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        // The crossing is recomputed into a scratch point, so the cached mLineIntersectionBeta is
        // not changed while drawing.
        if (isLineSegmentIntersect(mLineBase, mLineCartilage)) {
            //基準線與軟骨線交點
            lineSegmentIntersection(mPointIntersectCartilage, mLineBase, mLineCartilage);
            canvas.save();
            //移到交點座標
            canvas.translate(mPointIntersectCartilage.x * scaleX + transX, mPointIntersectCartilage.y * scaleY + transY);
            //基準線與水平軸夾角
            float baseLineHorizontalAngle = angleFor2linesWithSymbol(mLineBase, mHorizontalLine);
            //讓基準與水平軸重合(交點 解決)
            canvas.rotate(-baseLineHorizontalAngle);
            //基準線與軟骨線角度
            float boneCartilageLineWithBaseLine = angleFor2linesWithSymbol(mLineBase, mLineCartilage);
            //設定繪製時顏色
            mPaintAngle.setColor(Color.GREEN);
            // Both paints are set on every frame, because the α drawing leaves them red.
            mPaintText.setColor(Color.GREEN);
            /*基準線與軟骨線交點繪製弧*/
            if (boneCartilageLineWithBaseLine <= 0) {
                canvas.drawArc(-rectHalfwidth,
                        -rectHalfwidth,
                        rectHalfwidth,
                        rectHalfwidth,
                        boneCartilageLineWithBaseLine + 180,
                        -boneCartilageLineWithBaseLine,
                        false, mPaintAngle);
                canvas.drawArc(-rectHalfwidth,
                        -rectHalfwidth,
                        rectHalfwidth,
                        rectHalfwidth,
                        boneCartilageLineWithBaseLine,
                        -boneCartilageLineWithBaseLine,
                        false, mPaintAngle);
                //塞在圓弧中間
                canvas.rotate(180 + boneCartilageLineWithBaseLine / 2f);
                //文字繪製位置旋轉
                canvas.translate(50f, 0);
                // Net rotation is -base + 180 + β/2 + 180 - β/2 + base = 360°, so the label ends
                // up upright after being placed on the side rotated by 180°.
                canvas.rotate(180 - boneCartilageLineWithBaseLine / 2f + baseLineHorizontalAngle);
                drawTextWithCenterPoint(canvas, 0, 0, "β", mPaintText);
            } else {
                // For a positive angle, sweeping -angle from angle covers the sector between local
                // x and the line, and the +180 arc covers the opposite sector.
                canvas.drawArc(-rectHalfwidth,
                        -rectHalfwidth,
                        rectHalfwidth,
                        rectHalfwidth,
                        boneCartilageLineWithBaseLine,
                        -boneCartilageLineWithBaseLine,
                        false, mPaintAngle);
                canvas.drawArc(-rectHalfwidth,
                        -rectHalfwidth,
                        rectHalfwidth,
                        rectHalfwidth,
                        boneCartilageLineWithBaseLine + 180,
                        -boneCartilageLineWithBaseLine,
                        false, mPaintAngle);
                //rotate
                canvas.rotate(boneCartilageLineWithBaseLine / 2f);
                //adjust the position above the base line
                canvas.translate(50f, 0);
                // The total rotation returns to zero, so the β label is drawn upright.
                canvas.rotate( - boneCartilageLineWithBaseLine / 2f + baseLineHorizontalAngle);
                drawTextWithCenterPoint(canvas, 0, 0, "β", mPaintText);
            }
            // 圖畫完了也要讓旋轉結束
            canvas.restore();
        }
    }

    /**
     * Draws text with the vertical middle of its font box at center_y.
     */
    private void drawTextWithCenterPoint(Canvas canvas, int center_x, int center_y, String text, Paint paint) {
        float textWidth = paint.measureText(text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The baseline is set to center_y + (bottom - top)/2 - bottom; with top = -20 and bottom =
        // 5 it is center_y + 7.5, and the box then spans from center_y - 12.5 to center_y + 12.5,
        // centred on center_y.
        canvas.drawText(text, center_x - textWidth/2, center_y + (fm.bottom - fm.top)/2 - fm.bottom, paint);
    }

    /**
     * Copies the four scale and translation entries into mMatrixValue.
     */
    private void refreshMatrixValues(float[] matrixValues){
        refreshMatrixValues(mMatrixValue, matrixValues);
    }

    /**
     * Places a horizontal baseline from 1/5 to 4/5 of the canvas width at half the canvas height,
     * converting screen positions to content with (screen - trans)/scale and then adding initY in
     * content units.
     */
    private static void initBaseline(Line baseline, int width, int height, float[] matrixValues){
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        PointF baselineStart = baseline.startPoint;
        PointF baselineEnd = baseline.endPoint;
        // For width 1000, scale 2 and transX 100, the start x is (200 - 100)/2 = 50 in content
        // units.
        baselineStart.x = (width / 5f - transX)/scaleX;
        baselineStart.y = (height / 2f - transY)/scaleY + initY;
        baselineEnd.x = (width / 5f * 4 - transX)/scaleX;
        baselineEnd.y = (height / 2f - transY)/scaleY + initY;

        // Track points start equal to the endpoints; later moves keep them equal.
        baseline.startTrackPoint.x = baselineStart.x;
        baseline.startTrackPoint.y = baselineStart.y;
        baseline.endTrackPoint.x = baselineEnd.x;
        baseline.endTrackPoint.y = baselineEnd.y;

        baseline.color = Color.WHITE;
    }

    /**
     * Places the bone-top line from 2/5 width at 7/10 height (raised by 50 content units) to 4/5
     * width at 3/10 height, so it rises to the right across the baseline.
     */
    private static void initBoneTopLine(Line boneTopLine, int width, int height, float[] matrixValues){
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        PointF boneTopLineStart = boneTopLine.startPoint;
        PointF boneTopLineEnd = boneTopLine.endPoint;
        boneTopLineStart.x = (width / 5f * 2 - transX)/scaleX;
        // The -50 is applied in content units after the screen-to-content conversion, so on screen
        // it shrinks or grows with zoom.
        boneTopLineStart.y = (height / 2f + height / 5f - transY)/scaleY + initY - 50f;
        boneTopLineEnd.x = (width / 5f * 4 - transX)/scaleX;
        boneTopLineEnd.y = (height / 2f - height / 5f - transY)/scaleY + initY;

        boneTopLine.startTrackPoint.x = boneTopLineStart.x;
        boneTopLine.startTrackPoint.y = boneTopLineStart.y;
        boneTopLine.endTrackPoint.x = boneTopLineEnd.x;
        boneTopLine.endTrackPoint.y = boneTopLineEnd.y;

        boneTopLine.color = Color.RED;
    }

    /**
     * Places the cartilage line from 4/5 width at 7/10 height to 1/5 width at 3/10 height, rising
     * to the left, so it crosses the baseline in the opposite direction to the bone-top line.
     */
    private static void initCartilageLine(Line cartilageLine, int width, int height, float[] matrixValues){
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        PointF cartilageLineStart = cartilageLine.startPoint;
        PointF cartilageLineEnd = cartilageLine.endPoint;
        cartilageLineStart.x = (width - width / 5f - transX)/scaleX;
        cartilageLineStart.y = (height / 2f + height / 5f - transY)/scaleY + initY - 50f;
        cartilageLineEnd.x = (width / 5f - transX)/scaleX;
        cartilageLineEnd.y = (height / 2f - height / 5f - transY)/scaleY + initY;

        cartilageLine.startTrackPoint.x = cartilageLineStart.x;
        cartilageLine.startTrackPoint.y = cartilageLineStart.y;
        cartilageLine.endTrackPoint.x = cartilageLineEnd.x;
        cartilageLine.endTrackPoint.y = cartilageLineEnd.y;

        cartilageLine.color = Color.GREEN;
    }

    /**
     * Spans the full canvas width at the baseline's height; it gets no colour or track points,
     * because it is only used for its slope.
     */
    private static void initHorizontalLine(Line horizontalLine, int width, int height, float[] matrixValues){
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        PointF horizontalLineStart = horizontalLine.startPoint;
        PointF horizontalLineEnd = horizontalLine.endPoint;
        horizontalLineStart.x = (0f - transX)/scaleX;
        horizontalLineStart.y = (height / 2f - transY)/scaleY + initY;
        horizontalLineEnd.x = (width - transX)/scaleX;
        horizontalLineEnd.y = (height / 2f - transY)/scaleY + initY;
    }

    /**
     * Sets the styles and colours that stay fixed; per-line colours and widths on paintLine are
     * applied at draw time instead.
     */
    private static void initPaint(Context context, Paint paintLine, Paint paintLineIntersection, Paint paintAngle, Paint paintText) {
        paintLine.setStyle(Paint.Style.STROKE);
        paintLineIntersection.setColor(Color.WHITE);
        paintAngle.setColor(Color.YELLOW);
        paintAngle.setStyle(Paint.Style.STROKE);
        paintAngle.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width));
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTextSize(22f);
    }

    //return unit:px
    private static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 3dp gives 4.5
        // + 0.5 = 5.0, which becomes 5.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 點到直線的距離 (螢幕座標)
     */
    public static float dotTolineDistance(PointF dot, Line topLine, float[] matrix) {
        // Works in screen space: the line's endpoints are mapped to the screen and the touch point
        // is expected in screen pixels already.
        float mScaleX = matrix[Matrix.MSCALE_X];
        float mScaleY = matrix[Matrix.MSCALE_Y];
        float mTransX = matrix[Matrix.MTRANS_X];
        float mTransY = matrix[Matrix.MTRANS_Y];

        PointF lineStart = topLine.startPoint;
        PointF lineEnd = topLine.endPoint;
        // Slope in screen pixels; a vertical segment divides by zero, the result is not finite,
        // and the later <= test fails, so such a line is never picked by its body.
        float slop = ((lineStart.y * mScaleY + mTransY) - (lineEnd.y * mScaleY + mTransY)) / ((lineStart.x * mScaleX + mTransX) - (lineEnd.x * mScaleX + mTransX));
        // Intercept b of y = slop*x + b, taken from the mapped start point.
        float constB = (lineStart.y * mScaleY + mTransY) - slop * (lineStart.x * mScaleX + mTransX);
        //Ax+By+C=0
        double distance = Math.abs(slop * dot.x + -1 * dot.y + constB) / Math.sqrt(slop * slop + 1);
        // Distance |m*x - y + b| / sqrt(m² + 1) from the point to the line in the form m*x - y + b
        // = 0.
        return (float) distance;
    }

    /**
     * True when the screen point lies within width pixels of the infinite line through the mapped
     * endpoints; only that perpendicular distance decides the result.
     */
    public static boolean isOnTheLine(PointF dot, Line topLine, float width, float[] matrix) {
        float mScaleX = matrix[Matrix.MSCALE_X];
        float mScaleY = matrix[Matrix.MSCALE_Y];
        float mTransX = matrix[Matrix.MTRANS_X];
        float mTransY = matrix[Matrix.MTRANS_Y];
        if (dotTolineDistance(dot, topLine, matrix) <= width) {
            float maxX = Math.max(topLine.startPoint.x * mScaleX + mTransX, topLine.endPoint.x * mScaleX + mTransX);
            float maxY = Math.max(topLine.startPoint.y * mScaleY + mTransY, topLine.endPoint.y * mScaleY + mTransY);
            float miniX = Math.min(topLine.startPoint.x * mScaleX + mTransX, topLine.endPoint.x * mScaleX + mTransX);
            float miniY = Math.min(topLine.startPoint.y * mScaleY + mTransY, topLine.endPoint.y * mScaleY + mTransY);
            return true;
        }
        return false;
    }

    /**
     * Screen distance between dot1, already in screen pixels, and dot2, given in content
     * coordinates and mapped here; the argument order matters.
     */
    public static float pointToPointDistance(PointF dot1, PointF dot2, float[] matrix) {
        float mScaleX = matrix[Matrix.MSCALE_X];
        float mScaleY = matrix[Matrix.MSCALE_Y];
        float mTransX = matrix[Matrix.MTRANS_X];
        float mTransY = matrix[Matrix.MTRANS_Y];
        return (float) Math.sqrt(Math.abs((dot1.x - (dot2.x * mScaleX + mTransX)) * (dot1.x - (dot2.x * mScaleX + mTransX)))
                + Math.abs((dot1.y - (dot2.y * mScaleY + mTransY)) * (dot1.y - (dot2.y * mScaleY + mTransY))));
    }

    /**
     * The circle centre is given in content coordinates and the radius in screen pixels.
     */
    public static boolean isInCircle(PointF touchPoint, PointF circleCenter, float radius, float[] matrix) {
        // 比較觸控點與圓心的距離 <= 圓半徑
        if (pointToPointDistance(touchPoint, circleCenter, matrix) <= radius) {
            return true;
        }
        return false;
    }

    /**
     * Acute angle in degrees, in [0°, 90°], from the tangent formula |(mB - mA)/(1 + mA*mB)|,
     * using slopes in content coordinates; for slopes 0 and -1 this is atan(1) = 45°.
     */
    public static float acuteAngleFor2lines(Line a, Line b) {
        float slopA = (a.startPoint.y - a.endPoint.y) / (a.startPoint.x - a.endPoint.x);
        float slopB = (b.startPoint.y - b.endPoint.y) / (b.startPoint.x - b.endPoint.x);
        // For perpendicular lines the denominator is 0, the quotient becomes infinite, and atan
        // returns 90°.
        double angle = Math.toDegrees(Math.atan(Math.abs((slopB - slopA)/(1 + slopA * slopB))));
        return (float) angle;
    }

    /**
     * Signed version of the same formula, in (-90°, 90°); the sign tells the drawing code which
     * way to rotate and which sectors to arc.
     */
    public static float angleFor2linesWithSymbol(Line a, Line b) {
        float slopA = (a.startPoint.y - a.endPoint.y) / (a.startPoint.x - a.endPoint.x);
        float slopB = (b.startPoint.y - b.endPoint.y) / (b.startPoint.x - b.endPoint.x);
        // With b horizontal (slope 0) the result is atan(-mA), the negated inclination of line a.
        double angle = Math.toDegrees(Math.atan((slopB - slopA)/(1 + slopA * slopB)));
        return (float) angle;
    }

    /**
     * Moves both endpoints and both track points together, keeping them equal; the slope does not
     * change.
     */
    public static void moveLine(Line line, float deltaX, float deltaY) {
        line.startPoint.x += deltaX;
        line.startPoint.y += deltaY;
        line.endPoint.x += deltaX;
        line.endPoint.y += deltaY;

        line.startTrackPoint.x += deltaX;
        line.startTrackPoint.y += deltaY;
        line.endTrackPoint.x += deltaX;
        line.endTrackPoint.y += deltaY;
    }

    /**
     * Shifts a single point in place; callers must move an endpoint and its track point together.
     */
    public static void movePoint(PointF dot, float deltaX, float deltaY) {
        dot.x += deltaX;
        dot.y += deltaY;
    }

    /**
     * Copies the four scale and translation entries of a 3x3 Android matrix value array.
     */
    public static void refreshMatrixValues(MatrixValue matrixValue, float[] matrixValues) {
        matrixValue.scaleX = matrixValues[Matrix.MSCALE_X];
        matrixValue.scaleY = matrixValues[Matrix.MSCALE_Y];
        matrixValue.transX = matrixValues[Matrix.MTRANS_X];
        matrixValue.transY = matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * 計算2線交點(不是線段交點)
     */
    public static PointF lineSegmentIntersection(PointF pointIntersect, Line line1, Line line2){

        // Crossing of the two infinite lines y = slopeA*x + bA and y = slopeB*x + bB; the segments
        // need not actually cross.
        float slopeA = (line1.endPoint.y - line1.startPoint.y)*1f / (line1.endPoint.x - line1.startPoint.x);
        float slopeB = (line2.endPoint.y - line2.startPoint.y)*1f / (line2.endPoint.x - line2.startPoint.x);

        float bA = line1.startPoint.y - (line1.startPoint.x * slopeA);
        float bB = line2.startPoint.y - (line2.startPoint.x * slopeB);

        // x = (bA - bB)/(slopeB - slopeA). For y = 0 and the line through (0,10) and (10,0) (slope
        // -1, b 10), x = -(10 - 0)/(-1 - 0) = 10 and y = 0. Parallel lines divide by zero and give
        // a non-finite point.
        float xIntersect =  -1 * (bB - bA) / (slopeB - slopeA);
        float yIntersect = (slopeA * xIntersect) + bA;

        // A null target gets a fresh point, which isLineSegmentIntersect relies on; otherwise the
        // caller's point is filled in and returned.
        if(pointIntersect == null) pointIntersect = new PointF();
        pointIntersect.set(xIntersect, yIntersect);

        return pointIntersect;

    }

    // 兩條線相交
    public static boolean isLineSegmentIntersect(Line line1, Line line2){
        // Tests real segment crossing: the infinite-line crossing must lie inside both segments'
        // bounding boxes.
        PointF pointIntersect = lineSegmentIntersection(null, line1, line2);

        // A non-finite crossing from parallel or coincident lines fails at least one comparison,
        // so the result is false.
        return isPointInRectOfLine(pointIntersect, line1)
                && isPointInRectOfLine(pointIntersect, line2);
    }

    /**
     * Slope as dy/dx, returning 0 when both endpoints share y; that also covers a zero-length
     * segment, which would otherwise give 0/0.
     */
    public static float lineSlop(Line line) {
        if(line.startPoint.y == line.endPoint.y) {
            return 0;
        } else {
            return (line.endPoint.y - line.startPoint.y) / (line.endPoint.x - line.startPoint.x);
        }
    }

    /**
     * Inclusive bounding-box test; for a horizontal line the y range is a single value, so the
     * point's y must match exactly.
     */
    public static boolean isPointInRectOfLine(PointF point, Line line){
        float line_startPoint_x = line.startPoint.x;
        float line_startPoint_y = line.startPoint.y;
        float line_endPoint_x = line.endPoint.x;
        float line_endPoint_y = line.endPoint.y;

        float line_max_x = Math.max(line_startPoint_x, line_endPoint_x);
        float line_min_x = Math.min(line_startPoint_x, line_endPoint_x);
        float line_max_y = Math.max(line_startPoint_y, line_endPoint_y);
        float line_min_y = Math.min(line_startPoint_y, line_endPoint_y);

        return point.x >= line_min_x && point.x <= line_max_x && point.y >= line_min_y && point.y <= line_max_y;
    }
    /**
     * Baseline y, in screen pixels, of the α/β text drawn by onDraw.
     */
    private float textAngleY;

    public void setTextY(float Y) {
        textAngleY = Y;
    }

    public void setDirection(int i) {
        direction = i;
    }

    public void setDoDelete(boolean delete) {
        doDelete = delete;
    }

    public boolean getDoDelete() {
        return doDelete;
    }

    /**
     * Arms the delete icon when the press lands within the touch radius of any of the six track
     * points, using the same screen-distance mapping as actionDown. It always returns true,
     * whether or not a track point was hit.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {
        float currentX = event.getX();
        float currentY = event.getY();

        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        // Screen-pixel distances from the press to each mapped track point: baseline start and
        // end, bone-top start and end, cartilage start and end.
        double distance1 = Math.abs(Math.sqrt(Math.pow(currentX - (mLineBase.startTrackPoint.x * scaleX + transX), 2)
                + Math.pow(currentY - (mLineBase.startTrackPoint.y * scaleY + transY), 2)));
        double distance2 = Math.abs(Math.sqrt(Math.pow(currentX - (mLineBase.endTrackPoint.x * scaleX + transX), 2)
                + Math.pow(currentY - (mLineBase.endTrackPoint.y * scaleY + transY), 2)));
        double distance3 = Math.abs(Math.sqrt(Math.pow(currentX - (mLineBoneTop.startTrackPoint.x * scaleX + transX), 2)
                + Math.pow(currentY - (mLineBoneTop.startTrackPoint.y * scaleY + transY), 2)));
        double distance4 = Math.abs(Math.sqrt(Math.pow(currentX - (mLineBoneTop.endTrackPoint.x * scaleX + transX), 2)
                + Math.pow(currentY - (mLineBoneTop.endTrackPoint.y * scaleY + transY), 2)));
        double distance5 = Math.abs(Math.sqrt(Math.pow(currentX - (mLineCartilage.startTrackPoint.x * scaleX + transX), 2)
                + Math.pow(currentY - (mLineCartilage.startTrackPoint.y * scaleY + transY), 2)));
        double distance6 = Math.abs(Math.sqrt(Math.pow(currentX - (mLineCartilage.endTrackPoint.x * scaleX + transX), 2)
                + Math.pow(currentY - (mLineCartilage.endTrackPoint.y * scaleY + transY), 2)));
        if (distance1 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS || distance2 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                || distance3 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS || distance4 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS
                || distance5 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS || distance6 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS) {
            // A fresh point and icon are made on each hit; the icon shares the point, so
            // drawDeleteBall can move it through setX and setY.
            pointDelete = new PointF();
            deleteBall = new DeleteIcons(mContext, R.drawable.delete_icon, pointDelete);
            canDelete = true;
            // Defaults to 0 whenever any of the six trackballs is hit; only a hit on the baseline
            // end switches it to 1.
            deleteBallID = 0;
            if (distance2 <= ConfigHipJoint.TOUCH_TRACKBALL_RADIUS) {
                deleteBallID = 1;
            }
        }
        return true;
    }

    /**
     * 繪製刪除圖示 DeleteBall
     */
    private void drawDeleteBall(Canvas canvas, float[] matrixValues) {
        // Returns early when not armed, which also keeps the null deleteBall from being used
        // before the first long press.
        if (!canDelete) return;
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        // The icon follows the chosen baseline track point on every frame, so it stays attached
        // while the line moves.
        if(deleteBallID == 0){
            deleteBall.setX(mLineBase.startTrackPoint.x);
            deleteBall.setY(mLineBase.startTrackPoint.y);
        }else{
            deleteBall.setX(mLineBase.endTrackPoint.x);
            deleteBall.setY(mLineBase.endTrackPoint.y);
        }
        // setX and setY wrote into pointDelete, so this reads the just-updated content position
        // and maps it to the screen.
        float centerPointX = this.pointDelete.x * scaleX + transX;
        float centerPointY = this.pointDelete.y * scaleY + transY;
        // Subtracting half the width centres the bitmap on the point; the division is integer
        // division, so a 65-pixel bitmap shifts by 32.
        float leftPopupDrawableX = centerPointX - (deleteBall.getWidthOfBall() / 2);
        float topPopupDrawableY = centerPointY - (deleteBall.getWidthOfBall() / 2);

        canvas.drawBitmap(this.deleteBall.getBitmap(), leftPopupDrawableX, topPopupDrawableY, endPoints);
    }

    /**
     * Updates the stored size without moving any line; onDraw uses the width for the text
     * position.
     */
    public void setCanvasWandH(int canvasWidth, int canvasHeight){
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /**
     * Applies the colour to the angle text only; the lines, arcs and labels keep their own
     * colours.
     */
    public void setHipJointColor(int color){
        this.color = color;
        mPaintAngleText.setColor(this.color);
    }
}
