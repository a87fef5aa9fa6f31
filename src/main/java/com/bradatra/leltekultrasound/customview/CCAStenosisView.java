/*
 * Draws a measurement line with two endpoints over an image that can be zoomed and panned, and
 * labels it with its length in cm. Endpoint positions are stored in image coordinates and mapped
 * to screen space on every call as screen = image * scale + translation, using a matrix value
 * array. Call init first, then startCCAStenosis, then onDraw, onTouchEvent and onLongPress.
 * Touching near an endpoint drags it, and touching near the midpoint moves the whole line. A long
 * press near the midpoint shows a delete icon, and a touch on that icon confirms the delete.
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
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;

import java.util.ArrayList;
import java.util.Locale;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class CCAStenosisView {

    private int canvasWidth;
    private int canvasHeight;
    private DisplayMetrics displayMetrics;
    Paint textDraw;
    private float textDistanceY;
    private float textDistanceX;

    private String distanceValue;
    private String distanceTextIdx;
    private String distanceTextNum;
    private Context _context;

    private Canvas canvas;

    /**
     * NONE means no touch is active, DRAG means one endpoint is being moved, and MOVE means the
     * whole line is being moved.
     */
    enum TouchMode{
        NONE, MOVE, DRAG
    }
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * canDelet is true from a long press near the midpoint until the next ACTION_DOWN. doDelete
     * becomes true when that ACTION_DOWN lands on the shown delete icon, and callers read it
     * through getDoDelete.
     */
    private boolean canDelet = false;
    private boolean doDelete = false;
    private int color; // paint color
    private Paint paint;
    private double distance;
    private double radCircle;
    /**
     * The index in plusIcons of the endpoint being dragged, or -1 if none. It equals the icon's
     * id, and ids are 0 and 1 in list order.
     */
    private int balID = 0;
    /**
     * mScrollX and mScrollY hold the grabbed item's image-space position at ACTION_DOWN.
     * mMotionDownX and mMotionDownY hold the finger's screen position at that moment. ACTION_MOVE
     * adds the finger's scaled movement to the saved position.
     */
    private float mScrollX, mScrollY;
    private float mMotionDownX, mMotionDownY;
    /**
     * These same Point objects are given to the two PlusIcons, so an icon's setX or setY changes
     * point1 or point2 directly.
     */
    Point point1, point2;
    private int deleteBallID;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private Point pointMid;
    private AddIconOnEnd midBall;
    Paint endPoints;
    /**
     * 17 dp converted to screen pixels. Dragging places the endpoint this far up and to the left
     * of the finger.
     */
    private int mOffsetX, mOffsetY;

    private DeleteIcons deleteBall;
    private Point pointDelete;

    private Path mPath;

    public void init(Context context) {
        this._context = context;

        textDraw = new Paint();
        textDraw.setColor(Color.YELLOW);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40);
        displayMetrics = context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        // A dashed stroke: 5 px drawn, 20 px skipped, starting at phase 10.
        PathEffect dash = new DashPathEffect(new float[] {5,20}, 10);
        paint.setPathEffect(dash);
        distance = 0.f;
        mPath = new Path();
        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        // Icons are created in pairs with ids 0 and 1 in list order. onTouchEvent depends on this
        // when it calls plusIcons.get(balID).
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster, point2));
        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);
        mOffsetX = dip2px(this._context, 17);
        mOffsetY = dip2px(this._context, 17);

    }

    // values holds matrix values: scale at [0]/[4], translation at [2]/[5]
    public void startCCAStenosis(int cWidth, int cHeight, float[] values, int pageID){
        // Reads indices 0, 2, 4 and 5 as scaleX, translateX, scaleY and translateY, matching the
        // layout of Android's Matrix.getValues.
        float scaleX = values[0];
        float selectedX = values[2];
        float scaleY = values[4];
        float selectedY = values[5];
        this.canvasWidth = cWidth;
        this.canvasHeight = cHeight;
        int desixmid = cWidth/3;
        int desiymid = cHeight/3;

        int yy = cHeight/3;
        // Page 1 places the line at half the canvas height; any other page places it at one third.
        if (pageID == 1) {
            yy = cHeight/2;
        }
        // Converts screen positions to image coordinates. Example: width 900, scale 2, translation
        // 100 gives point1.x = (300-100)/2 = 100 and point2.x = (400-100)/2 = 150. The line
        // therefore always starts 100 screen px long, whatever the zoom.
        point1.x = (int) ((desixmid - selectedX)/scaleX);
        point1.y = (int) ((yy - selectedY)/scaleY);
        point2.x = (int)((desixmid + 100 - selectedX)/scaleX);
        point2.y = (int)((yy - selectedY)/scaleY);

        // Integer division truncates, so the midpoint can be up to one unit off the exact centre.
        // Every later update uses the same formula.
        pointMid.x = (point1.x + point2.x)/2;
        pointMid.y = (point1.y + point2.y)/2;

    }

    /**
     * radio converts screen pixels to centimetres. The length is recomputed on every draw, which
     * also updates the values returned by getDistance and getDistanceValue.
     */
    public void onDraw(Canvas canvas, float[] values, double radio) {
        float scaleX = values[0];
        float selectedX = values[2];
        float scaleY = values[4];
        float selectedY = values[5];

        float px1 = point1.x*scaleX + selectedX;
        float py1 = point1.y*scaleY + selectedY;
        float px2 = point2.x*scaleX + selectedX;
        float py2 = point2.y*scaleY + selectedY;

        // The length is measured in screen pixels after mapping. Example: endpoints 30 px apart
        // horizontally and 40 px vertically give 50 px, and a radio of 0.01 turns that into 0.50
        // cm.
        distance = Math.sqrt(pow(py1 - py2, 2.0) + pow(px1 - px2, 2.0)) * radio;
        distanceValue = String.format(Locale.ENGLISH, "%.2f", distance);
        canvas.drawText(this._context.getString(R.string.cca_stenosis_diam) + " " + distanceValue + "cm", textDistanceX, textDistanceY, textDraw);


        // The dashed connecting line is drawn only while a touch is active; otherwise only the
        // endpoint icons and the label appear.
        if(touchMode == TouchMode.MOVE || touchMode == TouchMode.DRAG){
            mPath.reset();

            mPath.moveTo(px1, py1);
            mPath.lineTo(px2, py2);
            canvas.drawPath(mPath, paint);
        }

        for(PlusIcons point: plusIcons) {
            // I have to substract the half point.getBitmapWidth(), otherwise the center pivot of the image is left or right, top or down depending on the movement
            float requestX = point.getX()*scaleX + selectedX;
            float requestY = point.getY()*scaleY + selectedY;
            // Subtracts half the width of icon 0 on both axes, so each icon is centred on its
            // mapped point.
            float moX1 = requestX - plusIcons.get(0).getWidthOfBall()/2;
            float moY1 = requestY - plusIcons.get(0).getWidthOfBall()/2;
            canvas.drawBitmap(point.getBitmap(), moX1, moY1, endPoints);
        }
        float mMidX, mMidY;
        mMidX = pointMid.x;
        mMidY = pointMid.y;
        float padding = 0;
        float paddingleft = midBall.getWidthOfBall()/2 + padding;
        float paddingtop = midBall.getWidthOfBall()/2 + padding;


        if(canDelet){
            // deleteBall holds pointDelete, so these setters move pointDelete to the chosen
            // endpoint, 10 image units higher. The icon is then centred on the mapped position.
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY()-10);

            float attachpoint = pointDelete.x*scaleX + selectedX;
            float attachpoint2 = pointDelete.y*scaleY + selectedY;

            float mattX = attachpoint - deleteBall.getWidthOfBall()/2;
            float mattY = attachpoint2 - deleteBall.getWidthOfBall()/2;

            canvas.drawBitmap(deleteBall.getBitmap(), mattX , mattY, endPoints);
        }
    }


    /**
     * Returns true while a drag or move is in progress. After ACTION_UP, or after a down that hits
     * nothing, it returns false.
     */
    public boolean onTouchEvent(MotionEvent event, float[] values){
        float scaleX = values[0];
        float selectedX = values[2];
        float scaleY = values[4];
        float selectedY = values[5];

        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                // Checks each endpoint against the finger's screen position. Each check also
                // handles the shown delete icon.
                for (PlusIcons point: plusIcons) {
                    float px = point.getX()*scaleX + selectedX;
                    float py = point.getY()*scaleY + selectedY;
                    double tmpDistance = sqrt(pow(px - x, 2.0) + pow(py - y, 2.0));
                    // Only the endpoint that carries the delete icon can confirm a delete, and it
                    // uses the same hit radius as dragging. A hit changes the icon and sets
                    // doDelete; a miss only hides the icon.
                    if(canDelet && point.getID() == deleteBallID){
                        if(tmpDistance < point.getWidthOfBall() * 2){
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelete = true;
                            canDelet = false;
                        }else {
                            canDelet = false;
                        }
                    }

                    // An endpoint counts as hit within twice its bitmap width. Because of the
                    // break, when both endpoints are in range the one earlier in the list, id 0,
                    // is grabbed.
                    if(tmpDistance < point.getWidthOfBall() * 2){
                        this.balID = point.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = point.getX();
                        mScrollY = point.getY();
                        break;
                    }
                }
                // Hides the delete icon after any down, whether or not the down hit it.
                canDelet = false;

                float px1 = pointMid.x*scaleX + selectedX;
                float py1 = pointMid.y*scaleY + selectedY;
                double midBallDistance = sqrt(pow(px1 - x, 2.0) + pow(py1 - y, 2.0));

                        // The midpoint is checked after the endpoints, so a touch within range of
                        // both starts MOVE and replaces a DRAG chosen above.
                        if(midBallDistance < midBall.getWidthOfBall() * 2){
                            touchMode = TouchMode.MOVE;
                            mMotionDownX = x;
                            mMotionDownY = y;
                            mScrollX = pointMid.x;
                            mScrollY = pointMid.y;
                        }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if(touchMode == TouchMode.MOVE){
                    // The delta is the midpoint's new target minus its current position, in image
                    // units. Example: scale 2 and a finger move of 40 px from a midpoint grabbed
                    // at x = 100 give a target of 120. With the midpoint now at 110, diffX is 10.
                    float diffX = mScrollX + (float)(x - mMotionDownX)/scaleX - pointMid.x;
                    float diffY = mScrollY + (float)(y - mMotionDownY)/scaleY - pointMid.y;

                    // Shrinks the delta so that neither endpoint leaves the visible canvas,
                    // expressed in image coordinates. Example: canvasWidth 1000, translation 10
                    // and scale 2 give a right edge of 495.
                    for (PlusIcons point: plusIcons) {

                        if (point.getX() + diffX < (0 -selectedX)/scaleX) {
                            diffX = (float) (0-selectedX)/scaleX - point.getX();
                        }else if(point.getX() + diffX > (float)(canvasWidth -selectedX)/scaleX){ // canvas X
                            diffX = (float)(canvasWidth -selectedX)/scaleX - point.getX();
                        }
                        if (point.getY() + diffY < (0 -selectedY)/scaleY) {
                            diffY = (float) (0-selectedY)/scaleY - point.getY();
                        }else if (point.getY() + diffY > (float)(canvasHeight -selectedY)/scaleY) { // canvas Y
                            diffY = (float)(canvasHeight -selectedY)/scaleY - point.getY();
                        }
                    }

                    // Adds the same truncated delta to both endpoints, so the line keeps its
                    // length and direction while it moves.
                    for (PlusIcons point: plusIcons) {
                        point.setX(point.getX() + (int) diffX);
                        point.setY(point.getY() + (int) diffY);
                    }
                    pointMid.x = (point1.x + point2.x)/2;
                    pointMid.y = (point1.y + point2.y)/2;
                }else if(touchMode == TouchMode.DRAG){
                    if(balID > -1){

                        // The dragged endpoint is placed mOffsetX and mOffsetY screen pixels up and
                        // left of the finger-following position.
                        float diffX1 = (float)(mScrollX + (float)(x - mMotionDownX)/scaleX - mOffsetX/scaleX);
                        // Example: at density 2, mOffsetX is 34 px. At scale 2 that becomes 17
                        // image units, so the endpoint stays 34 screen px up and left of the
                        // finger at any zoom.
                        float diffY2 = mScrollY + (float)(y - mMotionDownY)/scaleY - mOffsetY/scaleY;

                        // Clamping is done in screen space. A drag past an edge puts that
                        // coordinate exactly on the canvas border.
                        float requestX1 = diffX1*scaleX + selectedX;
                        float requestY1 = diffY2*scaleY + selectedY;

                        if(requestX1 < 0)
                        {
                            diffX1 = (float) (0-selectedX)/scaleX;
                        }else if (requestX1 > canvasWidth)
                        {
                            diffX1 = (float)(canvasWidth -selectedX)/scaleX;
                        }


                        if(requestY1 < 0)
                        {
                            diffY2 = (float) (0-selectedY)/scaleY;
                        }else if (requestY1 > canvasHeight)
                        {
                            diffY2 = (float)(canvasHeight -selectedY)/scaleY;
                        }
                        // Writes through the shared Point into point1 or point2. The midpoint is
                        // then recalculated so later midpoint hits use the new position.
                        plusIcons.get(balID).setX((int)diffX1);
                        plusIcons.get(balID).setY((int)diffY2);
                        pointMid.x = (point1.x + point2.x)/2;
                        pointMid.y = (point1.y + point2.y)/2;
                    }
                }
                break;
            // Pointer down and pointer up are ignored, so only the pointer that started the
            // gesture affects the line.
            case MotionEvent.ACTION_POINTER_UP:

                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                break;
        }
        return touchMode != TouchMode.NONE;
    }

    /**
     * The hit radius is twice the width of plus icon 0, measured from the midpoint. The method
     * returns true whether or not it hit.
     */
    public boolean onLongPress(MotionEvent e, float[] values){
        float scaleX = values[0];
        float selectedX = values[2];
        float scaleY = values[4];
        float selectedY = values[5];
        float x = e.getX();
        float y = e.getY();

        float px1 = pointMid.x*scaleX + selectedX;
        float py1 = pointMid.y*scaleY + selectedY;
        double delEllipse = sqrt(pow(px1 - x, 2.0) + pow(py1 - y, 2.0));
        radCircle = Math.sqrt(pow((px1 - x), 2.0) + pow((py1 - y), 2.0));

        if(delEllipse < plusIcons.get(0).getWidthOfBall() * 2){
            pointDelete = new Point();
            deleteBall = new DeleteIcons(this._context, R.drawable.delete_icon, pointDelete);
            canDelet = true;
            // The delete icon goes to the endpoint with the smaller y, which is the upper one on
            // screen when scaleY is positive. If the y values are equal, endpoint 1 gets it.
            if (point1.y < point2.y){
                deleteBallID = 0;
            } else{
                deleteBallID = 1;
            }
        }
        return true;
    }
    /**
     * Rounds to the nearest pixel. Example: 17 dp at density 2.625 gives 44.625 + 0.5, which
     * truncates to 45.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Sets the bounds used to clamp movement in onTouchEvent. startCCAStenosis sets the same
     * fields.
     */
    public void setCanvasWandH(int w, int h){
        this.canvasWidth = w;
        this.canvasHeight = h;
    }

    /**
     * Applies the colour to the dashed line, the label and the endpoint icons together.
     */
    public void setMeasureColor(int mColor){
        paint.setColor(mColor);
        textDraw.setColor(mColor);
        setPlusIconsRes(mColor);

    }

    /**
     * Compares exact ARGB ints, so a colour close to one of the listed values but not equal to it
     * gets the default icon.
     */
    private void setPlusIconsRes(int mColor) {
        if(mColor == Color.YELLOW ){
            for(int i=0; i<plusIcons.size(); i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }

        }else if(mColor == Color.GREEN || mColor == Color.parseColor("#84fc5d")){
            for(int i=0; i<plusIcons.size(); i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }

        }else if(mColor == Color.MAGENTA){
            for(int i=0; i<plusIcons.size(); i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }

        }else if(mColor == Color.parseColor("#FFB33D") ){
            for(int i=0; i<plusIcons.size(); i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_orange);
            }
        } else {
            for(int i=0; i<plusIcons.size(); i++){
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
        }
    }

    /**
     * Returns the centimetre length from the last onDraw. Before the first draw it returns 0.
     */
    public float getDistance() {
        return (float) distance;
    }
    public boolean getDoDelete(){
        return doDelete;
    }

    public void setTextDistanceY(float y) {
        this.textDistanceY = y;
    }
    public void setTextDistanceX(float x) {
        this.textDistanceX = x;
    }

    public void setDistanceTextNum(String a) {
        this.distanceTextNum = a;
    }
    public void setDistanceTextIdx(String a) {
        this.distanceTextIdx = a;
    }

    /**
     * Null until onDraw has run at least once.
     */
    public String getDistanceValue() {
        return distanceValue;
    }

    /**
     * One draggable endpoint. It wraps a bitmap scaled to 40% and a Point that it shares with the
     * outer view.
     */
    private static class PlusIcons {
        Bitmap bitmap;
        Point point;
        int id;
        Context mContext;
        /**
         * A static counter shared by all instances. Ids go 0, 1, and a third construction resets
         * the counter, so each pair created in init gets ids 0 and 1.
         */
        static int count = 0;

        private PlusIcons(Context context, int resId, Point point) {
            if (count > 1) {
                count = 0;
            }
            this.id = count++;

            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f,0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            this.mContext = context;
            this.point = point;
        }
        private int getWidthOfBall(){
            return bitmap.getWidth();
        }

        private int getHeightOfBall(){
            return bitmap.getHeight();
        }

        private Bitmap getBitmap(){
            return bitmap;
        }

        /**
         * Uses the same 40% scale as the constructor, so the hit radius based on width stays the
         * same after a colour change.
         */
        public void setBitmap(int resId){
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            Matrix matrix = new Matrix();
            matrix.postScale(0.4f,0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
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
     * The delete marker, drawn at its decoded size without scaling. setDeleteBitmap switches it to
     * the confirmed image.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Point point;
        Context mContext;

        private DeleteIcons(Context context, int resId, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            this.mContext = context;
            this.point = point;
        }
        private int getWidthOfBall(){
            return bitmap.getWidth();
        }

        private Bitmap getBitmap(){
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
}
