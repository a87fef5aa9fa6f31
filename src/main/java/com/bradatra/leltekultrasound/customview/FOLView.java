/*
 * Draws two straight calliper lines, D1 and D2, over a zoomable image, lets the user edit them by
 * touch, and reports their lengths, their mean and a volume computed from the three. Endpoint
 * positions are kept in model coordinates in four Point objects. Each endpoint is wrapped by a
 * PlusIcons that holds that same Point, so moving an icon moves the line. init must run first, and
 * then startMeasure places the lines. After that, onTouchEvent and onLongPress change the points
 * and flags that onDraw reads, and every method maps points to the screen with the scale and
 * translation entries of the supplied matrix values. A long press near a line's middle arms a
 * delete icon, and a later tap on the armed endpoint sets the flag that getDoDelete returns.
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
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.manager.MeasurementManagerView;

import java.util.ArrayList;
import java.util.Locale;

public class FOLView extends MeasurementManagerView {
    private Paint paint, mTextPaint1, endPoints,labelPaint,paintFlow;//用來畫線
    private Path mPath; //畫線的路徑
    private int mOffsetX, mOffsetY;
    /**
     * showDash picks which line onDraw strokes dashed: 1 for D1, 2 for D2, 0 for neither.
     * deleteLineID uses the same 1/2 numbering, and deleteBallID indexes that line's icon list.
     */
    private int color1,balID, lineID, deleteLineID, deleteBallID ,distanceTextIdx,showDash; // balID:現在點到的點ID , lineID:現在點到的線ID, deleteLineID:要刪除哪條線
    private double D1_distance,D2_distance,Med_distance ;
    private double radCircle;
    /**
     * Extra margin added only on the left side of the hit box in isInsideTheTag.
     */
    int spaceWidth = 60;
    float textWidth1, textHeight1, centerY1, leftX1;
    float textWidth2, textHeight2, centerY2, leftX2;
    private boolean canDelete = false;
    private boolean doDelete = false;
    /**
     * Matches the four text rows onDraw writes: D1, D2, the mean and the volume.
     */
    private final int measureValueCnt = 4;

    public FOLView() {
    }
    enum TouchMode {
        NONE,
        MOVE,
        DRAG
    }
    /**
     * Stays NONE until ACTION_DOWN lands on a handle. MOVE shifts a whole line from its middle
     * handle, and DRAG moves a single endpoint.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private float mMotionDownX, mMotionDownY, mScrollX, mScrollY; //分別為 點下當下X軸、點下當下Y軸、點下時顯示圖X軸距離、點下時顯示圖y軸距離

    /**
     * Line endpoints in model (unscaled) coordinates. The PlusIcons built in init hold these same
     * objects, so their setters move the lines directly.
     */
    Point lineD1Start,lineD1End,lineD2Start,lineD2End;
    private Point pointDelete;
    /**
     * Each icon's index in its list equals its id (0 start, 1 end), which is why balID and
     * deleteBallID can be used as list indices.
     */
    private ArrayList<PlusIcons> plusIconsD1 = new ArrayList<>();
    private ArrayList<PlusIcons> plusIconsD2 = new ArrayList<>();
    private Point lineD1Mid ;//線中間點
    private AddIconOnEnd lineD1MidBall;//按住管子用的
    private Point lineD2Mid ;//線中間點
    private AddIconOnEnd lineD2MidBall;//按住管子用的

    private DeleteIcons deleteBall;//刪除用的

    private Context _context;
    private DisplayMetrics displayMetrics;
    /**
     * Last known canvas size in screen pixels. It is used as the right and bottom bound when
     * clamping moves and drags.
     */
    private int canvasWidth,canvasHeight;
    private Canvas canvas;

    /**
     * Must run before any other method, because it creates the paints, the four endpoint Points
     * with their icons, and the two middle handles that the other methods use directly.
     */
    public void init(Context context) {
        _context = context;
        displayMetrics = _context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        // Draws 5 px dashes with 20 px gaps. This paint strokes only the line currently being
        // touched, and onDraw recolours it from color1.
        paint.setPathEffect(new DashPathEffect(new float[]{5, (float) (2 * 10)}, 10));

        mTextPaint1 = new Paint();
        mTextPaint1.setTextSize(40);
        mTextPaint1.setAntiAlias(true);
        mTextPaint1.setColor(Color.GREEN);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(30);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeWidth(2);

        paintFlow = new Paint();
        paintFlow.setStyle(Paint.Style.STROKE);
        paintFlow.setStrokeJoin(Paint.Join.ROUND);
        paintFlow.setAntiAlias(true);
        paintFlow.setColor(Color.GREEN);
        paintFlow.setStrokeWidth(2);
        paintFlow.setPathEffect(new DashPathEffect(new float[]{5, 10}, 10));

        mPath = new Path();
        endPoints = new Paint();

        lineD1Start = new Point();
        lineD1End = new Point();
        lineD2Start = new Point();
        lineD2End = new Point();

        // Clearing first keeps each list at exactly two entries if init runs again. In this
        // construction order, the PlusIcons counter hands out ids 0 and 1 within each list.
        plusIconsD1.clear();
        plusIconsD1.add(new PlusIcons(context,R.drawable.ic_add_raster_green , lineD1Start));
        plusIconsD1.add(new PlusIcons(context,R.drawable.ic_add_raster_green , lineD1End));

        plusIconsD2.clear();
        plusIconsD2.add(new PlusIcons(context,R.drawable.ic_add_raster_green ,lineD2Start));
        plusIconsD2.add(new PlusIcons(context,R.drawable.ic_add_raster_green ,lineD2End));

        lineD1Mid = new Point();
        lineD1MidBall = new AddIconOnEnd(context,R.drawable.ic_ecllipse_end_green,lineD1Mid,0);
        lineD2Mid = new Point();
        lineD2MidBall = new AddIconOnEnd(context,R.drawable.ic_ecllipse_end_green,lineD2Mid,1);

        // Converts 17 dp to pixels; for example, 17 × 2.0 + 0.5 truncates to 34 px on a density-2
        // screen.
        mOffsetX = dip2px(_context, 17);
        // The drag offset is set here in pixels and is converted to model units during DRAG.
        mOffsetY = dip2px(_context, 17);
    }

    /**
     * Places both lines as vertical segments set by screen fractions. D1 sits 200 px left of the
     * canvas centre and spans 0.65 to 1.25 thirds of the height. D2 sits at the centre and spans
     * 0.65 to 1.15 thirds. Each screen value is converted by subtracting the array's translation
     * entry and dividing by its scale entry.
     */
    public void startMeasure(int canvasMeasuredWidth, int canvasMeasuredHeight,float[] inverseMatrix) {
        float scaleX = inverseMatrix[0];
        float transX =  inverseMatrix[2];
        float scaleY = inverseMatrix[4];
        float transY = inverseMatrix[5];
        canvasWidth = canvasMeasuredWidth;
        canvasHeight = canvasMeasuredHeight;
        // With a height of 900, the integer third is 300, so D1 spans screen y 195 to 375 and D2
        // spans 195 to 345. With scale 1 and translation 0, these are also the model values.
        lineD1Start.x = (int) ((canvasMeasuredWidth / 2 - 200 - transX) / scaleX );
        lineD1Start.y =(int) ((0.65 * (canvasMeasuredHeight / 3) - transY) / scaleY );

        lineD1End.x = lineD1Start.x;
        lineD1End.y = (int) ((1.25 * (canvasMeasuredHeight / 3) - transY) / scaleY );

        lineD1Mid.x = lineD1Start.x;
        // Middle handles start halfway along each line, and integer division truncates odd sums.
        lineD1Mid.y = (lineD1Start.y + lineD1End.y ) / 2;


        lineD2Start.x = (int) ((canvasMeasuredWidth / 2 - transX) / scaleX);
        lineD2Start.y = lineD1Start.y;

        lineD2End.x = lineD2Start.x;
        lineD2End.y = (int) ((1.15 * (canvasMeasuredHeight / 3) - transY) / scaleY );

        lineD2Mid.x = lineD2Start.x;
        lineD2Mid.y = (lineD2Start.y + lineD2End.y ) / 2;


        // Clears any pending delete and the dashed highlight so a fresh measurement starts idle.
        doDelete = false;
        showDash = 0;
    }

    /**
     * Maps every model point to the screen as scale × value + translation. It then draws the
     * touched line, the endpoint icons, the four result rows, the D1/D2 labels and, when armed,
     * the delete icon. The mm argument converts a screen-pixel length into the displayed unit.
     */
    public void onDraw(Canvas canvas, float[] showMatrixValues, double mm) {
        float scaleX = showMatrixValues[0];
        float transX =  showMatrixValues[2];
        float scaleY = showMatrixValues[4];
        float transY = showMatrixValues[5];
        float drawD1_Sx = lineD1Start.x * scaleX + transX;
        float drawD1_Sy = lineD1Start.y * scaleY + transY;
        float drawD1_Ex = lineD1End.x * scaleX + transX;
        float drawD1_Ey = lineD1End.y * scaleY + transY;

        float drawD2_Sx = lineD2Start.x * scaleX + transX;
        float drawD2_Sy = lineD2Start.y * scaleY + transY;
        float drawD2_Ex = lineD2End.x * scaleX + transX;
        float drawD2_Ey = lineD2End.y * scaleY + transY;

        // Only the line being touched is stroked, and both branches set paint to color1.
        if (showDash == 1 ) {
            mPath.reset();
            mPath.moveTo(drawD1_Sx, drawD1_Sy);
            mPath.lineTo(drawD1_Ex, drawD1_Ey);
            canvas.drawPath(mPath, paint);

            paint.setColor(color1);
        }
        if (showDash == 2 ) {
            mPath.reset();
            mPath.moveTo(drawD2_Sx, drawD2_Sy);
            mPath.lineTo(drawD2_Ex, drawD2_Ey);
            paint.setColor(color1);
            canvas.drawPath(mPath, paint);
        }

        // Each icon is centred on its point by subtracting half the first icon's bitmap width on
        // both axes. The offset is therefore exact only while all icons share one size.
        for (PlusIcons icons : plusIconsD1) {
            //畫原點小圓
            float originX = icons.getX() * scaleX + transX;
            float originY = icons.getY() * scaleY + transY;
            float drawX = originX - plusIconsD1.get(0).getWidthOfBall() / 2;
            float drawY = originY - plusIconsD1.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(icons.getBitmap(), drawX, drawY, endPoints);//要畫的檔案放置位置
        }

        for (PlusIcons icons : plusIconsD2) {
            //畫原點小圓
            float originX = icons.getX() * scaleX + transX;
            float originY = icons.getY() * scaleY + transY;
            float drawX = originX - plusIconsD2.get(0).getWidthOfBall() / 2;
            float drawY = originY - plusIconsD2.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(icons.getBitmap(), drawX, drawY, endPoints);//要畫的檔案放置位置
        }

        // Lengths are measured in screen coordinates as pixel length × mm × 10; for example, a 200
        // px line with mm = 0.01 reads 20.0mm.
        D1_distance = Math.sqrt(Math.pow((drawD1_Ex - drawD1_Sx), 2) + Math.pow((drawD1_Ey - drawD1_Sy), 2)) * mm * 10;
        String route_distance = String.format(Locale.ENGLISH, "%.1f", D1_distance) + "mm";
        D2_distance = Math.sqrt(Math.pow((drawD2_Ex - drawD2_Sx), 2) + Math.pow((drawD2_Ey - drawD2_Sy), 2)) * mm * 10;
        String route_distance2 = String.format(Locale.ENGLISH, "%.1f", D2_distance) + "mm";
        // The mean of the two lengths; for example, D1 at 40.0mm and D2 at 20.0mm give 30.0mm.
        double medDistance = (D1_distance + D2_distance) / 2;
        String route_distanceMed = String.format(Locale.ENGLISH, "%.1f", medDistance) + "mm";
        // Dividing by 10 turns the mm values into cm, so the result is in cm³. With the example
        // above, 4 × 0.523 × 2 × 3 = 12.552, shown as 12.552cm³.
        double L = D1_distance/10;
        double W = D2_distance/10;
        double Y = medDistance/10;
        double Vol = L * 0.523 *W * Y;
        String Vol_value = String.format(Locale.ENGLISH, "%.3f", Vol) + "cm\u00B3";
        //FOL Measurement
        canvas.drawText(_context.getString(R.string.fol_d1) + " "+ route_distance, UiHelper.getMeasureXOffset(), textDistanceY, mTextPaint1);
        // The rows are 50 px apart, four in all, matching measureValueCnt.
        canvas.drawText(_context.getString(R.string.fol_d2) + " "+ route_distance2, UiHelper.getMeasureXOffset(), textDistanceY + 50, mTextPaint1);
        canvas.drawText(_context.getString(R.string.fol_med) + " "+ route_distanceMed, UiHelper.getMeasureXOffset(), textDistanceY + 100, mTextPaint1);
        canvas.drawText(_context.getString(R.string.fol_vol) + " "+ Vol_value, UiHelper.getMeasureXOffset(), textDistanceY + 150, mTextPaint1);
        // Each label sits at its endpoint, raised by half the icon width so it clears the icon.
        canvas.drawText("D1", drawD1_Sx, drawD1_Sy - plusIconsD1.get(0).getWidthOfBall() / 2.0f, labelPaint);
        canvas.drawText("D1", drawD1_Ex, drawD1_Ey - plusIconsD1.get(1).getWidthOfBall() / 2.0f,  labelPaint);
        canvas.drawText("D2", drawD2_Sx, drawD2_Sy - plusIconsD2.get(0).getWidthOfBall() / 2.0f, labelPaint);
        canvas.drawText("D2", drawD2_Ex, drawD2_Ey - plusIconsD2.get(1).getWidthOfBall() / 2.0f,  labelPaint);
        // deleteBall was built around pointDelete in onLongPress, so its setters move pointDelete.
        // The icon is placed 10 model units above the chosen endpoint of the armed line and then
        // centred like the endpoint icons.
        if (canDelete) {
            if (deleteLineID == 1) {
                deleteBall.setX(plusIconsD1.get(deleteBallID).getX());
                deleteBall.setY(plusIconsD1.get(deleteBallID).getY() - 10);
            } else if (deleteLineID == 2) {
                deleteBall.setX(plusIconsD2.get(deleteBallID).getX());
                deleteBall.setY(plusIconsD2.get(deleteBallID).getY() - 10);
            }
            float originX = pointDelete.x * scaleX + transX;
            float originY = pointDelete.y * scaleY + transY;
            float drawX = originX - deleteBall.getWidthOfBall() / 2;
            float drawY = originY - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), drawX, drawY, endPoints);//要畫的檔案放置位置
        }
    }

    /**
     * Returns true while a MOVE or DRAG is in progress, and false otherwise, including after
     * ACTION_UP or after a touch-down that misses every handle.
     */
    public boolean onTouchEvent(MotionEvent event,float[] showMatrixValues) {
        float scaleX = showMatrixValues[0];
        float transX =  showMatrixValues[2];
        float scaleY = showMatrixValues[4];
        float transY = showMatrixValues[5];
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean needReTouchRcd = true;

        // Masking removes the pointer index, so multi-touch actions match their base constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Hit tests run in screen pixels with a radius of twice the icon width. Later tests
            // overwrite earlier ones, so a D2 handle wins over a D1 handle, and any endpoint wins
            // over a middle handle, when several are in range.
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                lineID = -1;

                float drawMidDX = (lineD1Mid.x *scaleX + transX);
                float drawMidDY = (lineD1Mid.y *scaleY + transY);
                double midDD = Math.sqrt(Math.pow((drawMidDX-x),2) + Math.pow((drawMidDY-y),2)) ;
                if(midDD  < (lineD1MidBall.getWidthOfBall() * 2)){
                    touchMode =TouchMode.MOVE;
                    lineID = 1;
                    showDash = 1;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    // Records the middle's model position at touch-down; ACTION_MOVE adds the
                    // finger travel since mMotionDownX/Y to it.
                    mScrollX = lineD1Mid.x;
                    mScrollY = lineD1Mid.y;
                }
                drawMidDX = (lineD2Mid.x *scaleX + transX);
                drawMidDY = (lineD2Mid.y *scaleY + transY);
                double midDD2 = Math.sqrt(Math.pow((drawMidDX-x),2) + Math.pow((drawMidDY-y),2)) ;
                if(midDD2  < (lineD2MidBall.getWidthOfBall() * 2)){
                    touchMode =TouchMode.MOVE;
                    lineID = 2;
                    showDash = 2;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineD2Mid.x;
                    mScrollY = lineD2Mid.y;
                }

                for (PlusIcons xy : plusIconsD1) {
                    float drawXY_x = (xy.getX() *scaleX + transX);
                    float drawXY_y = (xy.getY() *scaleY + transY);
                    double d = Math.sqrt(Math.pow((drawXY_x-x),2) + Math.pow((drawXY_y-y),2)) ;
                    // When a delete is armed on this line, a touch on the armed endpoint confirms
                    // it by swapping the icon and setting doDelete, and a touch farther away
                    // disarms it. The loop stops at its first hit, so an earlier hit in the list
                    // skips this check.
                    if(canDelete && xy.getID() == deleteBallID && deleteLineID == 1){
                        if(d < (xy.getWidthOfBall() * 2)) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelete = true;
                            canDelete = false;
                        }else {
                            canDelete = false;
                        }
                    }

                    // The same touch also starts a DRAG of the icon hit. The break keeps the first
                    // hit in list order, and balID becomes the list index used by ACTION_MOVE.
                    if (d < (xy.getWidthOfBall() * 2)) {
                        balID = xy.getID();//幾號圓
                        touchMode =TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = xy.getX();//目前點距中心輔助線距離X
                        mScrollY = xy.getY();//目前點距中心輔助線距離Y
                        showDash = 1;
                        lineID = 1;//第幾條線
                        break;
                    }
                }
                for (PlusIcons xy : plusIconsD2) {
                    float drawXY_x = (xy.getX() *scaleX + transX);
                    float drawXY_y = (xy.getY() *scaleY + transY);
                    double d = Math.sqrt(Math.pow((drawXY_x-x),2) + Math.pow((drawXY_y-y),2)) ;
                    // Applies the same confirm-or-disarm rule as for D1, here for a delete armed
                    // on D2.
                    if(canDelete && xy.getID() == deleteBallID && deleteLineID == 2){
                        if(d < (xy.getWidthOfBall() * 2)) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelete = true;
                            canDelete = false;
                        }else {
                            canDelete = false;
                        }
                    }

                    if (d < (xy.getWidthOfBall() * 2)) {
                        balID = xy.getID();//幾號圓
                        touchMode =TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = xy.getX();//目前點距中心輔助線距離X
                        mScrollY = xy.getY();//目前點距中心輔助線距離Y
                        showDash = 2;
                        lineID = 2;
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting the finger ends any move or drag and removes the dashed highlight;
                // doDelete and canDelete are left as they are.
                showDash = 0;
                touchMode = TouchMode.NONE;
                break;

            // Lifting a secondary finger changes nothing.
            case MotionEvent.ACTION_POINTER_UP:

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) {// 滾動
                    if (lineID == 1) {// 移動整條線
                        float movedDistanceX = x - mMotionDownX;//移動的距離(不是座標)
                        float movedDistanceY = y - mMotionDownY;
                        // The shift is measured against the current middle rather than the
                        // previous event, so the line follows the finger's total travel since
                        // touch-down. For example, a middle at x 100 on touch-down, 40 px of
                        // travel at scale 2 and a current middle of 110 give a shift of 100 + 20 −
                        // 110 = 10.
                        float changedRealDX = (mScrollX + (movedDistanceX / scaleX)) - lineD1Mid.x;//全局螢幕距離
                        float changedRealDY =(mScrollY + (movedDistanceY / scaleY)) - lineD1Mid.y;
                        // Shrinks the shift so no endpoint leaves the visible model range from
                        // −trans/scale to (canvas size − trans)/scale. For example, scale 2,
                        // transX 100 and width 1100 give −50 to 500, so an endpoint at 480 with a
                        // shift of 40 gets a shift of 20.
                        for (PlusIcons xy : plusIconsD1) {//軸點移動
                            if (xy.getX() + (changedRealDX) < ((-1 * transX)/scaleX)) {//頭超過螢幕座 ,控在0
                                changedRealDX = ((-1 * transX)/scaleX) - (xy.getX());
                            } else if (xy.getX() + (changedRealDX) > ((canvasWidth - transX)/scaleX)) {//尾超過螢幕右 ,控在螢幕
                                changedRealDX = ((canvasWidth - transX)/scaleX) - (xy.getX());
                            }
                            if (xy.getY() + (changedRealDY) < ((-1 * transY)/scaleY)) {
                                changedRealDY = ((-1 * transY)/scaleY) - (xy.getY());
                            } else if (xy.getY() + (changedRealDY) > ((canvasHeight - transY)/scaleY)) {
                                changedRealDY = ((canvasHeight - transY)/scaleY) - (xy.getY());
                            }

                        }
                        for (PlusIcons xy : plusIconsD1) {//軸點移動
                            // The shift is truncated to int when applied. The middle is then
                            // recomputed from the moved endpoints instead of being set to the
                            // target.
                            xy.setX(xy.getX() + (int) (changedRealDX));//改變的距離就是 移動的距離 +目前距離,改變後的值-之前的值 = 移動的距離
                            xy.setY(xy.getY() + (int) (changedRealDY));
                        }
                        lineD1Mid.x = (lineD1Start.x + lineD1End.x) / 2;
                        lineD1Mid.y = (lineD1Start.y + lineD1End.y) / 2;
                    } else if (lineID == 2) {// 移動整條線
                        float movedDistanceX = x - mMotionDownX;//移動的距離(不是座標)
                        float movedDistanceY = y - mMotionDownY;
                        float changedRealDX = (mScrollX + (movedDistanceX / scaleX)) - lineD2Mid.x;//全局螢幕距離
                        float changedRealDY =(mScrollY + (movedDistanceY / scaleY)) - lineD2Mid.y;

                        for (PlusIcons xy : plusIconsD2) {//軸點移動
                            if (xy.getX() + (changedRealDX) < ((-1 * transX)/scaleX)) {//頭超過螢幕座 ,控在0
                                changedRealDX = ((-1 * transX)/scaleX) - (xy.getX());
                            } else if (xy.getX() + (changedRealDX) > ((canvasWidth - transX)/scaleX)) {//尾超過螢幕右 ,控在螢幕
                                changedRealDX = ((canvasWidth - transX)/scaleX) - (xy.getX());
                            }
                            if (xy.getY() + (changedRealDY) < ((-1 * transY)/scaleY)) {
                                changedRealDY = ((-1 * transY)/scaleY) - (xy.getY());
                            } else if (xy.getY() + (changedRealDY) > ((canvasHeight - transY)/scaleY)) {
                                changedRealDY = ((canvasHeight - transY)/scaleY) - (xy.getY());
                            }

                        }
                        for (PlusIcons xy : plusIconsD2) {//軸點移動
                            xy.setX(xy.getX() + (int) (changedRealDX));//改變的距離就是 移動的距離 +目前距離,改變後的值-之前的值 = 移動的距離
                            xy.setY(xy.getY() + (int) (changedRealDY));
                        }
                        lineD2Mid.x = (lineD2Start.x + lineD2End.x) / 2;
                        lineD2Mid.y = (lineD2Start.y + lineD2End.y) / 2;
                    }

                } else if (touchMode == TouchMode.DRAG) { // 拖曳端點
                    if (balID > -1) {
                        // The new model position is the endpoint's start plus the finger travel in
                        // model units, minus the pixel offset in model units. The point therefore
                        // sits up and left of the finger and jumps by that offset on the first
                        // move. For example, a start of 100, 20 px of travel, scale 2 and a 34 px
                        // offset give 100 + 10 − 17 = 93.
                        float movedDistanceX = (((x - mMotionDownX) / scaleX + mScrollX)) - mOffsetX / scaleX;//移動的距離(不是座標)
                        float movedDistanceY = (((y - mMotionDownY) / scaleY + mScrollY)) - mOffsetY / scaleY;
                        // Clamping is done in screen space: a point that would fall off the canvas
                        // is pinned to the model value of that canvas edge.
                        float newx = movedDistanceX * scaleX + transX;
                        float newy = movedDistanceY * scaleY + transY;
                        if (newx < 0) {
                            movedDistanceX = 0 - transX / scaleX;
                        }
                        else if(newx > canvasWidth) {
                            movedDistanceX = (canvasWidth - transX) / scaleX;
                        }
                        if (newy < 0) {
                            movedDistanceY = 0 - transY / scaleY;
                        }
                        else if(newy > canvasHeight){
                            movedDistanceY = (canvasHeight - transY) / scaleY;
                        }
                        // balID indexes the list of the line chosen at touch-down. The middle is
                        // recomputed so a later MOVE grabs the current centre.
                        if (lineID == 1) {
                            plusIconsD1.get(balID).setX((int) movedDistanceX);
                            plusIconsD1.get(balID).setY((int) movedDistanceY);
                            lineD1Mid.x = (lineD1Start.x + lineD1End.x) / 2;
                            lineD1Mid.y = (lineD1Start.y + lineD1End.y) / 2;
                        } else if (lineID == 2) {
                            plusIconsD2.get(balID).setX((int) movedDistanceX);
                            plusIconsD2.get(balID).setY((int) movedDistanceY);
                            lineD2Mid.x = (lineD2Start.x + lineD2End.x) / 2;
                            lineD2Mid.y = (lineD2Start.y + lineD2End.y) / 2;
                        }
                    }
                }
        }
        if(touchMode == TouchMode.NONE){
            needReTouchRcd = false;
        }else{
            needReTouchRcd = true;
        }
        return needReTouchRcd;
    }

    /**
     * Arms deletion for the line whose middle lies within twice an endpoint icon's width of the
     * press. D1 is checked first, so it wins when both are in range. A new delete point and icon
     * are created on each arming, and the press is always reported as handled.
     */
    public boolean onLongPress(MotionEvent e, float[] showMatrixValues) {
        float scaleX = showMatrixValues[0];
        float transX =  showMatrixValues[2];
        float scaleY = showMatrixValues[4];
        float transY = showMatrixValues[5];
        float x = e.getX();
        float y = e.getY();
        float drawMidDX_D1 = (lineD1Mid.x * scaleX + transX);
        float drawMidDY_D1 = (lineD1Mid.y * scaleY + transY);
        float drawMidDX_D2 = (lineD2Mid.x * scaleX + transX);
        float drawMidDY_D2 = (lineD2Mid.y * scaleY + transY);

        double midDD_D1 = Math.sqrt(Math.pow((drawMidDX_D1 - x), 2) + Math.pow((drawMidDY_D1 - y), 2));
        double midDD_D2 = Math.sqrt(Math.pow((drawMidDX_D2 - x), 2) + Math.pow((drawMidDY_D2 - y), 2));
        if (midDD_D1 < (plusIconsD1.get(0).getWidthOfBall() * 2)) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            deleteLineID = 1;
            canDelete = true;
        }
        else if (midDD_D2 < (plusIconsD2.get(0).getWidthOfBall() * 2)) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            deleteLineID = 2;
            canDelete = true;
        }
        return true;
    }

    /**
     * Stores the colour for the dashed line, applies it to the text and label paints, then swaps
     * both lines' icons to matching drawables.
     */
    public void setMeasureColor(int color) {
        color1 = color;
        mTextPaint1.setColor(color1);
        labelPaint.setColor(color1);
        paintFlow.setColor(color1);
        setPlusIconsRes(plusIconsD2, lineD2MidBall, color1);
        setPlusIconsRes(plusIconsD1, lineD1MidBall, color1);
    }

    public void setDistanceTextIdx(int idx) {
        distanceTextIdx = idx;
    }

    /**
     * Picks one drawable set by exact colour match: yellow, green or #84fc5d, magenta, #FFB33D, or
     * otherwise the default set. Both endpoint icons and the middle handle change together.
     */
    private void setPlusIconsRes(ArrayList<PlusIcons> plusIcons, AddIconOnEnd lineMidBall,int color) {
        if (color == Color.YELLOW) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_yellow);
        } else if (color == Color.GREEN || color == Color.parseColor("#84fc5d")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_green);
        } else if (color == Color.MAGENTA) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_magenta);
        } else if (color == Color.parseColor("#FFB33D")) {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_orange);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end_orange);
        } else {
            for (int i = 0; i < plusIcons.size(); i++) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
            lineMidBall.setBitmap(R.drawable.ic_ecllipse_end);
        }
    }

    /**
     * Set on ACTION_DOWN when the armed delete icon is tapped, and cleared by startMeasure.
     */
    public boolean getDoDelete() {
        return doDelete;
    }

    /**
     * An endpoint icon that holds a line's Point by reference, plus a bitmap and an id. Its
     * coordinate getters and setters read and write that shared Point.
     */
    private static class PlusIcons {
        /**
         * Shared by all instances. Ids run 0, 1 and then wrap, because a count above
         * LINE_POINT_MAX_COUNT resets to 0 before the next id is taken, so the four constructions
         * in init give 0, 1, 0, 1.
         */
        static int count = 0;
        Bitmap bitmap;
        int id;
        Context mContext;
        final int LINE_POINT_MAX_COUNT = 1;

        private PlusIcons(Context c, int resID, Point p) {
            if(count > LINE_POINT_MAX_COUNT){count = 0;}
            id = count++;//計算個數
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes the bitmap at half width and height, which sets the hit
            // radius and centring offset used elsewhere.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(c.getResources(), resID, options);
            mContext = c;
            point = p;
        }

        private int getWidthOfBall(){
            return bitmap.getWidth();
        }

        private int getHeightOfBall(){
            return bitmap.getHeight();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(int resID){
            // This decodes with the constructor's inSampleSize, so the icon width, and every hit
            // radius and centring offset based on it, stays the same after a colour change.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resID, options);
        }

        private Point point;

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
     * A delete marker decoded at full resource size, unlike PlusIcons. Like them, it writes
     * through to the Point it was given.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;

        private DeleteIcons(Context c, int resID, Point p) {
            bitmap = BitmapFactory.decodeResource(c.getResources(), resID);
            mContext = c;
            point = p;
        }

        private int getWidthOfBall(){
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Also decodes at full size, so the width used for centring changes if the two drawables
         * differ in size.
         */
        public void setDeleteBitmap(int resID){
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resID);
        }

        private Point point;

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

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 17 dp at density
     * 2.625 is 44.625 + 0.5, giving 45.
     */
    private int dip2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }

    /**
     * Ascent is negative, so descent − ascent is the full line height; the text passed in does not
     * affect the result.
     */
    private float getTextHeight(String text, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    //點到的區域
    private boolean isInsideTheTag(int x, int y, float x1, float y1, float w, float h) {
        // The box runs from spaceWidth left of x1 to x1 + w, and from h above y1 to h below it,
        // with every bound exclusive.
        if (x > (x1 - spaceWidth) && x < (x1 + w) && y < (y1 + h) && y > (y1 - h)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getMeasureValueCnt() {
        return measureValueCnt;
    }

    /**
     * Scales the value by 512 / canvasHeight and then by mm; for example, canvasHeight 1024 and mm
     * 0.2 turn 10 into 10 × 0.5 × 0.2 = 1.0. A canvasHeight of 0 makes the double division
     * infinite.
     */
    private double calStrokeHeightLength(double threeDcm, double mm) {
        return threeDcm * (512.0 / canvasHeight) * mm;
    }

    //paint.setStrokeWidth  描邊粗細
    //paint.setStyle  描邊還是填色
    //paint.setColor(); 字體顏色
    private void drawStrokeText(Canvas canvas, String strText, float x, float y, Paint paint, int color) {
        // Draws the text twice, first as a 3.5 px black outline and then as a fill in the given
        // colour. The passed paint is left in FILL style with that colour and a stroke width of 3.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f);
        paint.setColor(Color.BLACK);
        canvas.drawText(strText, x, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3f);
        paint.setColor(color);
        canvas.drawText(strText, x, y, paint);
    }

    /**
     * Updates only the clamping bounds; points already placed keep their model positions.
     */
    public void setCanvasWandH(int canvasMeasuredWidth, int canvasMeasuredHeight) {
        canvasWidth = canvasMeasuredWidth;
        canvasHeight = canvasMeasuredHeight;
    }
}
