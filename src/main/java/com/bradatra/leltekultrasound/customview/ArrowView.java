/*
 * Keeps one measuring arrow over a zoomed and panned image. Its two ends are stored in image
 * coordinates and mapped to screen pixels on every call through the caller's matrix values: index
 * 0 and 4 are the x and y scale, and 2 and 5 the x and y translation. init must run first, then
 * startArrow or startImportArrow places the ends. onDraw paints the line, an arrowhead at point1
 * and the end icons; onTouchEvent and onLongPress reshape the arrow. The two PlusIcons hold the
 * very Point objects point1 and point2, so moving an icon moves the arrow end it sits on. A long
 * press near the midpoint shows a delete icon over one end, and a later tap on that end sets the
 * flag read by getDoDelet.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;

import java.util.ArrayList;
import java.util.Locale;

    public class ArrowView{
        Paint textDraw;
        private float textDistanceY;
        private final double arrowRadian = 1.0471975511965976; //=60 degree
        /**
         * Length in screen pixels of each arrowhead stroke. It is not divided by the matrix scale,
         * so the head keeps its size at every zoom.
         */
        private final float arrowSize = 50;
        /**
         * Arrow ends in image coordinates, and point1 carries the arrowhead. These objects are
         * shared with the two PlusIcons, so they are changed in place and only assigned in init.
         */
        Point point1, point2;
        private Path mPath;
        /**
         * Screen-pixel ends of the two arrowhead strokes, rewritten on every draw.
         */
        Point pointTri_1, pointTri_2;
        Paint endPoints;
        private Paint paint;
        private int color;
        private int canvasWidth, canvasHeight;
        /**
         * Screen-pixel shift of 17 dp each way, taken off an end handle while it is dragged.
         */
        private int mOffsetX, mOffsetY;
        private Context _context;
        /**
         * Index into plusIcons of the end being dragged, or -1 when none is.
         */
        private int balID;
        private Canvas canvas;
        private String distanceTextNum;
        private double distance;
        private DisplayMetrics displayMetrics;
        private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
        private AddIconOnEnd midBall;
        /**
         * Midpoint of the two ends in image coordinates. It is the grab target both for moving the
         * whole arrow and for the long press, and each path that moves an end recomputes it.
         */
        private Point pointMid;
        private DeleteIcons deleteBall;
        private Point pointDelete;
        /**
         * canDelet means the delete icon is shown and waits for the next tap. doDelet records that
         * this tap landed on it and is never cleared in this class.
         */
        private boolean canDelet = false, doDelet = false;
        /**
         * Index into plusIcons of the end the delete icon sits on.
         */
        private int deleteBallID;
        /**
         * Finger position in screen pixels at ACTION_DOWN; drag and move steps measure the
         * finger's travel from here.
         */
        private float mMotionDownX, mMotionDownY;
        private TouchMode touchMode = TouchMode.NONE;
        private double radCircle;
        /**
         * Image-space position of the grabbed end or midpoint at ACTION_DOWN. Each move step adds
         * the full travel since DOWN to it, so the int truncation of one step does not build up
         * over later steps.
         */
        private float mScrollX, mScrollY;

        public ArrowView() {
        }

        /**
         * Builds the paints and points and must run before any other method. The two end icons
         * take point1 and point2 by reference, and the PlusIcons id counter gives them ids 0 and
         * 1, which match their list positions. The drag offset is turned into pixels, e.g. 17 dp
         * at density 2.0 gives 34.
         */
        public void init(Context context) {
            _context = context;
            textDraw = new Paint();
            textDraw.setColor(Color.WHITE);
            textDraw.setTextSize(40);
            displayMetrics = context.getResources().getDisplayMetrics();
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            paint.setAntiAlias(true);
            endPoints = new Paint();

            point1 = new Point();
            point2 = new Point();
            pointTri_1 = new Point();
            pointTri_2 = new Point();
            mPath = new Path();
            plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster2, point1));
            plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster2, point2));
            pointMid = new Point();
            midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);
            mOffsetX = dip2px(_context, 17);
            mOffsetY = dip2px(_context, 17);
        }

        /**
         * Places a new level arrow 100 screen pixels long. It is centred on the point
         * UsImageView.getInitialCenter returns; when that is null, it starts at a third of the
         * canvas width and height and runs to the right. Screen points become image points by
         * (screen - translation) / scale, so with tx 100, sx 2 and a centre x of 500 the ends get
         * x 175 and 225.
         */
        public void startArrow(int width, int height, float[] floatMat) {
            float tx = floatMat[2];
            float sx = floatMat[0];
            float ty = floatMat[5];
            float sy = floatMat[4];
            canvasWidth = width;
            canvasHeight = height;
            int centerX = width/3;
            int centerY = height/3;
            Point defaultPoint = UsImageView.getInitialCenter(width, height, floatMat);
            if(defaultPoint != null){
                centerX = defaultPoint.x;
                centerY = defaultPoint.y;
                point1.x = (int) ((centerX - 50 - tx) / sx);
                point1.y = (int) ((centerY - ty) / sy);
                point2.x = (int) ((centerX + 50 - tx) / sx);
                point2.y = (int) ((centerY - ty) / sy);
            }else{
                point1.x = (int) ((centerX - tx) / sx);
                point1.y = (int) ((centerY - ty) / sy);
                point2.x = (int) ((centerX + 100 - tx) / sx);
                point2.y = (int) ((centerY - ty) / sy);
            }
            // Integer halving, so ends at x 175 and 226 give a midpoint x of 200.
            pointMid.x = (point1.x + point2.x) / 2;
            pointMid.y = (point1.y + point2.y) / 2;
        }

        /**
         * Restores saved ends already in image coordinates with no matrix step; the canvas size
         * stored here bounds later drags.
         */
        public void startImportArrow(int canvasWidth, int canvasHeight, int point1x, int point1y, int point2x, int point2y) {
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            this.point1.x = point1x;
            this.point1.y = point1y;
            this.point2.x = point2x;
            this.point2.y = point2y;
            pointMid.x = (point1.x + point2.x) / 2;
            pointMid.y = (point1.y + point2.y) / 2;
        }

        /**
         * Draws the arrow for the current matrix. As a side effect it updates distance, which
         * getReportDistance formats, so the reported value follows the latest draw.
         */
        public void onDraw(Canvas canvas, float[] floatMat, double cmPerPx) {
            float tx = floatMat[2];
            float sx = floatMat[0];
            float ty = floatMat[5];
            float sy = floatMat[4];
            float point1x = point1.x * sx + tx;
            float point1y = point1.y * sy + ty;
            float point2x = point2.x * sx + tx;
            float point2y = point2.y * sy + ty;
            // Length is measured between the screen-space ends, so it is in the unit cmPerPx turns
            // one screen pixel into.
            distance = Math.hypot(point2x - point1x, point2y - point1y) * cmPerPx;
            mPath.reset();
            mPath.moveTo(point1x, point1y);
            mPath.lineTo(point2x, point2y);
            canvas.drawPath(mPath, paint);

            // Angle of the line from the vertical. atan cannot tell which way the line runs, so
            // the branch below flips signs to keep both strokes pointing back toward point2. For a
            // level line the float quotient is infinite and atan gives plus or minus pi/2.
            double radius = Math.atan((double) (point1x - point2x)/(point1y - point2y));
            // Worked case: point1 (0,0) above point2 (0,100) gives angle 0. The strokes then end
            // at (-25,43) and (25,43), each 50 pixels long and 30 degrees either side of the line.
            if(point1y < point2y){
                pointTri_1.x = (int) (point1x - arrowSize * Math.cos(radius + arrowRadian));
                pointTri_1.y = (int) (point1y + arrowSize * Math.sin(radius + arrowRadian));
                pointTri_2.x = (int) (point1x + arrowSize * Math.cos(radius - arrowRadian));
                pointTri_2.y = (int) (point1y - arrowSize * Math.sin(radius - arrowRadian));
            }else{
                pointTri_1.x = (int) (point1x + arrowSize * Math.cos(radius + arrowRadian));
                pointTri_1.y = (int) (point1y - arrowSize * Math.sin(radius + arrowRadian));
                pointTri_2.x = (int) (point1x - arrowSize * Math.cos(radius - arrowRadian));
                pointTri_2.y = (int) (point1y + arrowSize * Math.sin(radius - arrowRadian));
            }
            canvas.drawLine(point1x, point1y, pointTri_1.x, pointTri_1.y, paint);
            canvas.drawLine(point1x, point1y, pointTri_2.x, pointTri_2.y, paint);

            // Each end bitmap is centred on its end, using the first icon's width for both.
            for(PlusIcons icons : plusIcons){
                float posX = icons.getX() * sx + tx;
                float posY = icons.getY() * sy + ty;
                float imageLeftX = posX - plusIcons.get(0).getWidthOfBall() / 2;
                float imageTopY = posY - plusIcons.get(0).getWidthOfBall() / 2;
                canvas.drawBitmap(icons.getBitmap(), imageLeftX, imageTopY, endPoints);
            }

            int ballMidX = pointMid.x;
            int ballMidY = pointMid.y;
            int ballWidth = midBall.getWidthOfBall() / 2;
            int ballHeight = midBall.getWidthOfBall() / 2;

            // While delete mode is armed the delete icon follows its end. Setting deleteBall's
            // position writes pointDelete, the same Point, which is then mapped to screen and
            // centred.
            if(canDelet){
                deleteBall.setX(plusIcons.get(deleteBallID).getX());
                deleteBall.setY(plusIcons.get(deleteBallID).getY());
                float posX = pointDelete.x * sx + tx;
                float posY = pointDelete.y * sy + ty;
                float imageLeftX = posX - deleteBall.getWidthOfBall() / 2;
                float imageTopY = posY - deleteBall.getWidthOfBall() / 2;
                canvas.drawBitmap(deleteBall.getBitmap(), imageLeftX, imageTopY, endPoints);
            }

        }
        /**
         * Handles one touch event in screen pixels. It returns true once a DOWN has started a drag
         * or move, and keeps returning true until the next DOWN, so the caller can tell the arrow
         * took the gesture.
         */
        public boolean onTouchEvent(MotionEvent e, float[] floatMat) {
            float tx = floatMat[2];
            float sx = floatMat[0];
            float ty = floatMat[5];
            float sy = floatMat[4];
            int tapX = (int) e.getX();
            int tapY = (int) e.getY();
            switch (e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = TouchMode.NONE;
                    balID = -1;
                    // Hit test of each end by screen distance against its bitmap width. An armed
                    // delete icon is resolved here with a wider reach of 1.5 widths; a tap
                    // elsewhere puts the plus bitmap back on that end.
                    for (PlusIcons icons : plusIcons) {
                        float posX = icons.getX() * sx + tx;
                        float posY = icons.getY() * sy + ty;
                        double radius = Math.sqrt(Math.pow((double)(posX - tapX), 2) + Math.pow((double)(posY - tapY), 2));
                        if(canDelet && (icons.getID() == deleteBallID)){
                            if(radius < icons.getWidthOfBall() * 1.5){
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                canDelet = false;
                                doDelet = true;
                            }else{
                                plusIcons.get(deleteBallID).setBitmap(R.drawable.ic_add_raster2);
                                canDelet = false;
                            }
                        }
                        if (radius < icons.getWidthOfBall()) {
                            balID = icons.getID();
                            touchMode = TouchMode.DRAG;
                            mMotionDownX = tapX;
                            mMotionDownY = tapY;
                            mScrollX = icons.getX();
                            mScrollY = icons.getY();
                            // This break leaves only the for loop, so the midpoint test below
                            // still runs and can turn a drag into a move.
                            break;
                        }
                    }
                    // Delete mode lasts one tap, whatever that tap hit.
                    canDelet = false;

                    float midPosX = pointMid.x * sx + tx;
                    float midPosY = pointMid.y * sy + ty;
                    double radiusMid = Math.sqrt(Math.pow((double)(midPosX - tapX), 2) + Math.pow((double)(midPosY - tapY), 2));
                    // The reach here is twice the midpoint bitmap width, and because this test
                    // runs last it wins over an end hit.
                    if (radiusMid < (double) midBall.getWidthOfBall() * 2) {
                        touchMode = TouchMode.MOVE;
                        mMotionDownX = tapX;
                        mMotionDownY = tapY;
                        mScrollX = pointMid.x;
                        mScrollY = pointMid.y;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == TouchMode.MOVE) {
                        // Target midpoint from the finger's travel since DOWN, turned into image
                        // units by dividing by the scale. The offset is how far the ends must
                        // shift from where they are now.
                        float offsetMidX = mScrollX + (tapX - mMotionDownX)/sx;
                        float offsetMidY = mScrollY + (tapY - mMotionDownY)/sy;
                        float offsetX = offsetMidX - pointMid.x;
                        float offsetY = offsetMidY - pointMid.y;

                        // Shrinks the shift so no end leaves the canvas. (0 - tx)/sx and
                        // (canvasWidth - tx)/sx are the image x values at the screen's left and
                        // right edges; e.g. tx -200 and sx 2 put the left edge at image x 100.
                        for(int i=0; i < plusIcons.size(); i++){
                            if(plusIcons.get(i).getX() + offsetX < (0 - tx)/sx){
                                offsetX = (0 - tx)/sx - plusIcons.get(i).getX();
                            }else if(plusIcons.get(i).getX() + offsetX > (canvasWidth - tx)/sx){
                                offsetX = (canvasWidth - tx)/sx - plusIcons.get(i).getX();
                            }
                            if(plusIcons.get(i).getY() + offsetY < (0 - ty)/sy){
                                offsetY = (0 - ty)/sy - plusIcons.get(i).getY();
                            }else if(plusIcons.get(i).getY() + offsetY > (canvasHeight - ty)/sy){
                                offsetY = (canvasHeight - ty)/sy - plusIcons.get(i).getY();
                            }
                        }

                        // Both ends shift by the same truncated amount, and since the icons share
                        // point1 and point2, the arrow moves with them.
                        for(PlusIcons icons : plusIcons){
                            icons.setX(icons.getX() + (int) offsetX);
                            icons.setY(icons.getY() + (int) offsetY);
                        }
                        pointMid.x = (point1.x + point2.x) / 2;
                        pointMid.y = (point1.y + point2.y) / 2;
                    } else if (touchMode == TouchMode.DRAG) {
                        if (balID > -1) {
                            // Grabbed position plus finger travel, less the 17 dp offset, in image
                            // units. It is then mapped to screen and held at the canvas edges.
                            float offsetX = mScrollX + (tapX - mMotionDownX)/sx - mOffsetX / sx;
                            float offsetY = mScrollY + (tapY - mMotionDownY)/sy - mOffsetY / sy;
                            float posX = offsetX * sx + tx;
                            float posY = offsetY * sy + ty;

                            if(posX < 0){
                                offsetX = (0 - tx)/sx;
                            }else if(posX > canvasWidth){
                                offsetX = (canvasWidth - tx)/sx;
                            }
                            if(posY < 0){
                                offsetY = (0 - ty)/sy;
                            }else if(posY > canvasHeight){
                                offsetY = (canvasHeight - ty)/sy;
                            }

                            plusIcons.get(balID).setX((int) offsetX);
                            plusIcons.get(balID).setY((int) offsetY);
                            pointMid.x = (point1.x + point2.x) / 2;
                            pointMid.y = (point1.y + point2.y) / 2;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }
            return touchMode != TouchMode.NONE;
        }


        /**
         * A long press within twice the midpoint bitmap width of the midpoint arms delete mode;
         * the method always returns true. The delete icon goes on the end with the smaller y,
         * which is end 1 when both are level. onDraw then shows it, and the next DOWN in
         * onTouchEvent resolves it.
         */
        public boolean onLongPress(MotionEvent e, float[] floatMat) {
            float tx = floatMat[2];
            float sx = floatMat[0];
            float ty = floatMat[5];
            float sy = floatMat[4];
            float tapX = e.getX();
            float tapY = e.getY();
            float posX = pointMid.x * sx + tx;
            float posY = pointMid.y * sy + ty;
            radCircle = Math.sqrt(Math.pow((posX - tapX), 2) + Math.pow((posY - tapY), 2));


            if (radCircle < (double) midBall.getWidthOfBall() * 2) {
                pointDelete = new Point();
                deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
                if(plusIcons.get(0).getY() < plusIcons.get(1).getY()){
                    deleteBallID = 0;
                }else{
                    deleteBallID = 1;
                }
                canDelet = true;
            }
            return true;
        }

        /**
         * End handle whose Point is the arrow end it was given, so setX and setY move that end
         * directly. The static count is shared by all ArrowView objects and is reset once it
         * passes 1. Each pair built in init therefore gets ids 0 and 1, the indexes the outer
         * class uses to find them in plusIcons.
         */
        private static class PlusIcons {
            static int count;
            Bitmap bitmap;
            Context mContext;
            Point point;
            int id;

            private PlusIcons(Context context, int resId, Point point) {
                if(count > 1){
                    count = 0;
                }
                this.id = count++;
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                this.mContext = context;
                this.point = point;
            }

            /**
             * Bitmap width, used both for centring and as the tap reach.
             */
            private int getWidthOfBall() {
                return bitmap.getWidth();
            }

            private int getHeightOfBall() {
                return bitmap.getHeight();
            }

            private Bitmap getBitmap() {
                return bitmap;
            }

            /**
             * Swaps in another drawable, decoded anew on each call.
             */
            public void setBitmap(int resId){
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            }

            private int getX(){
                return point.x;
            }

            private void setX(int x){
                point.x = x;
            }

            private int getY(){
                return point.y;
            }

            private void setY(int y){
                point.y = y;
            }

            private int getID(){
                return id;
            }
        }

        /**
         * Delete marker drawn over one end; as with PlusIcons, its position is the Point passed
         * in, which ArrowView keeps as pointDelete.
         */
        private static class DeleteIcons {
            Bitmap bitmap;
            Context mContext;
            Point point;

            private DeleteIcons(Context context, int resId, Point point) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                this.mContext = context;
                this.point = point;
            }

            private int getWidthOfBall() {
                return bitmap.getWidth();
            }


            private Bitmap getBitmap() {
                return bitmap;
            }

            public void setDeleteBitmap(int resId){
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            }

            private int getX(){
                return point.x;
            }

            private void setX(int x){
                point.x = x;
            }

            private int getY(){
                return point.y;
            }

            private void setY(int y){
                point.y = y;
            }
        }

        /**
         * Keeps the colour for getArrowColor and applies it to both the line paint and the text
         * paint.
         */
        public void setArrowColor(int color) {
            this.color = color;
            paint.setColor(color);
            textDraw.setColor(color);
        }

        public boolean getDoDelet(){
            return doDelet;
        }

        public void setTextDistanceY(float y) {
            this.textDistanceY = y;
        }

        public void setDistanceTextNum(String dNum) {
            this.distanceTextNum = dNum;
        }

        /**
         * Three decimals with an English locale, so the separator is a point on any device; e.g.
         * 2.34567 becomes 2.346.
         */
        public String getReportDistance(){
            String val = String.format(Locale.ENGLISH, "%.3f", distance);
            return val;
        }

        /**
         * Rounds to the nearest pixel by adding 0.5 before the cast, e.g. 17 dp at density 2.625
         * is 44.625 and gives 45.
         */
        private int dip2px(Context context, float dpValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        }

        /**
         * Returns the live image-space Point, not a copy. Changes made through it move the arrow
         * but do not update pointMid.
         */
        public Point getArrowPoint1(){
            return point1;
        }

        public Point getArrowPoint2(){
            return point2;
        }

        public int getArrowColor(){
            return color;
        }

        /**
         * NONE means nothing is grabbed, MOVE means the whole arrow follows the finger from the
         * midpoint, and DRAG means one end follows it.
         */
        enum TouchMode {
            NONE, MOVE, DRAG;
        }

        /**
         * Canvas size in screen pixels that drags and moves are held within.
         */
        public void setCanvasWandH(int width, int height){
            canvasWidth = width;
            canvasHeight = height;
        }
    }
