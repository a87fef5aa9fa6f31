/*
 * Draws two caliper lines on a zoomable image, labelled HD and BD, and turns their lengths into a
 * canine fetal age and expected delivery date. Endpoints are stored in image coordinates and
 * mapped to the screen through the translate and scale entries of the matrix values that each
 * drawing and touch method receives. init must run first to build the paints, points and icons.
 * startOBCanineHDBD or startImportOBCanineHDBD then places the lines, onTouchEvent and onLongPress
 * move or mark them, and onDraw measures, recomputes the age when flagged and paints everything.
 * toExportJson reports the stored endpoints, lengths, colors and age.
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
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.JsonData;
import com.bradatra.leltekultrasound.manager.MeasurementManagerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OBCanineHDBDView extends MeasurementManagerView {

    private Paint paint ;
    private Paint mTextPaint1;
    private Paint mTextPaint2;
    private Paint labelPaint1;
    private Paint labelPaint2;
    private Context _context;
    private Canvas canvas;
    private DisplayMetrics displayMetrics;
    private Path mPath ;
    private Point pointDelete;
    private DeleteIcons deleteBall;
    private Paint paintFlow;
    /**
     * Endpoints of the HD (D1) and BD (D2) lines in image coordinates; every drawing and hit test
     * maps them to the screen as trans + value * scale.
     */
    Point lineD1Start, lineD1End, lineD2Start, lineD2End;
    /**
     * Midpoints that act as grab handles for moving a whole line; they are recomputed from the
     * endpoints after every change to them.
     */
    private Point lineD1Mid, lineD2Mid;
    Paint endPoints;
    /**
     * Set by onLongPress while a delete icon is showing; the next ACTION_DOWN clears it whatever
     * it hits.
     */
    private boolean canDelete = false;
    /**
     * Becomes true only when that next touch lands on the delete icon; callers read it through
     * getDoDelete.
     */
    private boolean doDelete = false;
    /**
     * 1 or 2, the line whose endpoint the delete icon sits above.
     */
    private int deleteLineID;
    private int canvasWidth, canvasHeight;
    private double D1_distance, D2_distance;
    private String D1_distance_val, D2_distance_val;
    private int color1, color2;
    private int OBType;
    /**
     * Extra margin added to the left side of the hit box in isInsideTheTag.
     */
    int spaceWidth = 60;
    private int mOffsetX, mOffsetY;
    /**
     * Screen position of the finger at ACTION_DOWN; a move adds the finger's later screen delta,
     * divided by scale, to the handle position saved below.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * Image position of the grabbed handle at ACTION_DOWN.
     */
    private float mScrollX, mScrollY;

    /**
     * MOVE shifts a whole line through its midpoint, DRAG moves a single endpoint, and NONE means
     * the last ACTION_DOWN hit nothing.
     */
    enum TouchMode {NONE, MOVE, DRAG}
    private double radCircle;
    private ArrayList<PlusIcons> plusIconsD1 = new ArrayList<>();
    private ArrayList<PlusIcons> plusIconsD2 = new ArrayList<>();
    /**
     * Both are -1 after an ACTION_DOWN that hit nothing.
     */
    private int balID = 0, lineID = 0; //line ID 1 for offset line1, 2 for offset line2
    private TouchMode touchMode = TouchMode.NONE;
    private AddIconOnEnd lineD1MidBall, lineD2MidBall;
    /**
     * Index of the icon in the chosen line's list that the delete icon is placed above.
     */
    private int deleteBallID = 0;
    /**
     * 0 draws no overlay, 1 draws a dashed overlay along HD, 2 draws one along BD.
     */
    private int showDash = 0;
    /**
     * Three, the same as the text rows onDraw writes (HD, BD and age).
     */
    private final int measureValueCnt = 3;
    /**
     * When true, the next onDraw outside DRAG mode recomputes the age once and clears the flag, so
     * the formula runs per gesture rather than per frame.
     */
    private boolean calAge = false;
    /**
     * Stays "---" until the first calculation; getAge compares against this exact text.
     */
    private String ageValue = "---";
    private String eddValue = "---";
    private String OBTypeName = "";

    public void init(Context context, int obType){
        _context = context;
        OBType = obType;
        displayMetrics =  context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        // Dash pattern of 5 px drawn and 20 px skipped, starting 10 px into the pattern.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));
        mTextPaint1 = new Paint();
        mTextPaint1.setTextSize(40);
        mTextPaint1.setAntiAlias(true);
        mTextPaint1.setColor(Color.GREEN);
        mTextPaint2 = new Paint();
        mTextPaint2.setTextSize(40);
        mTextPaint2.setAntiAlias(true);
        mTextPaint2.setColor(Color.YELLOW);

        labelPaint1 = new Paint();
        labelPaint1.setAntiAlias(true);
        labelPaint1.setTextSize(25);
        labelPaint1.setColor(Color.GREEN);
        labelPaint1.setStyle(Paint.Style.STROKE);
        labelPaint1.setStrokeJoin(Paint.Join.ROUND);
        labelPaint1.setStrokeWidth(2);
        labelPaint2 = new Paint();
        labelPaint2.setAntiAlias(true);
        labelPaint2.setTextSize(25);
        labelPaint2.setColor(Color.YELLOW);
        labelPaint2.setStyle(Paint.Style.STROKE);
        labelPaint2.setStrokeJoin(Paint.Join.ROUND);
        labelPaint2.setStrokeWidth(2);

        paintFlow= new Paint();
        paintFlow.setStyle(Paint.Style.STROKE);
        paintFlow.setStrokeJoin(Paint.Join.ROUND);
        paintFlow.setAntiAlias(true);
        paintFlow.setColor(Color.GREEN);
        paintFlow.setStrokeWidth(2);
        paintFlow.setPathEffect(new DashPathEffect(new float[]{5, 10}, 10));

        mPath =  new Path();
        endPoints = new Paint();
        lineD1Start = new Point(); //set default
        lineD1End = new Point();
        lineD2Start = new Point();
        lineD2End = new Point();

        // Clearing first means a repeated init still leaves exactly two icons per line, index 0 on
        // the start point and index 1 on the end point; the drag code indexes these lists by that
        // order.
        plusIconsD1.clear();
        plusIconsD1.add(new PlusIcons(context, R.drawable.ic_add_raster_green, lineD1Start));
        plusIconsD1.add(new PlusIcons(context, R.drawable.ic_add_raster_green, lineD1End));

        plusIconsD2.clear();
        plusIconsD2.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, lineD2Start));
        plusIconsD2.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, lineD2End));

        lineD1Mid = new Point();
        lineD1MidBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_green, lineD1Mid, 0);

        lineD2Mid = new Point();
        lineD2MidBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_yellow, lineD2Mid, 1);

        // The endpoint being dragged sits this far up and left of the finger, so the finger does
        // not cover it.
        mOffsetX = dip2px(_context,17);
        mOffsetY = dip2px(_context,17);
    }



    /**
     * Places both lines at default screen positions, converting each screen point back to image
     * space as (screen - trans) / scale so they appear in the same spot at any zoom.
     */
    public void startOBCanineHDBD(int w , int h, float[] matrixValues){

        int centerX = 0;
        int oneThirdH = 0;
        float  mtransx = matrixValues[Matrix.MTRANS_X];
        float  mtransy = matrixValues[Matrix.MTRANS_Y];
        float  mscalex = matrixValues[Matrix.MSCALE_X];
        float  mscaley = matrixValues[Matrix.MSCALE_Y];

        canvasWidth = w;
        canvasHeight = h;

        // Example with w=1080, h=1920 and identity matrix: centerX=540, oneThirdH=640, so HD runs
        // from (340,416) to (340,800) with mid (340,608), and BD runs from (540,416) to (540,736).
        centerX = w / 2;
        oneThirdH = h/3;

        //set default position(show canvas)

        lineD1Start.x =(int) ((centerX - 200 - mtransx)/mscalex);
        lineD1Start.y =(int) (((int)oneThirdH*0.65 - mtransy)/mscaley);
        lineD1End.x= (int) ((centerX - 200 - mtransx)/mscalex);
        lineD1End.y = (int) (((int)oneThirdH*1.25 - mtransy)/mscaley);
        // Both default lines are vertical, so the midpoint x is simply the start x.
        lineD1Mid.x = lineD1Start.x;
        lineD1Mid.y = (lineD1Start.y + lineD1End.y) / 2;

        lineD2Start.x = (int) ((centerX - mtransx)/mscalex);
        lineD2Start.y = lineD1Start.y; //align to the first line
        lineD2End.x = (int) ((centerX - mtransx)/mscalex);
        lineD2End.y = (int) (((int)oneThirdH*1.15 - mtransy)/mscaley);
        lineD2Mid.x = lineD2Start.x;
        lineD2Mid.y = (lineD2Start.y + lineD2End.y) / 2;

        // Hides any overlay and flags the age for computation on the next onDraw.
        doDelete = false;
        showDash = 0;
        calAge = true;
    }

    /**
     * Takes the four endpoints as image coordinates without converting them, and derives each
     * midpoint by integer averaging, for example start (100,200) and end (300,201) give mid
     * (200,200).
     */
    public void startImportOBCanineHDBD(int w , int h, int x1,int y1, int x2,int y2, int x3,int y3, int x4,int y4){

        canvasWidth = w;
        canvasHeight = h;

        lineD1Start.x = x1;
        lineD1Start.y = y1;
        lineD1End.x= x2;
        lineD1End.y = y2;
        lineD1Mid.x = (lineD1Start.x + lineD1End.x) / 2;
        lineD1Mid.y = (lineD1Start.y + lineD1End.y) / 2;

        lineD2Start.x = x3;
        lineD2Start.y = y3;
        lineD2End.x = x4;
        lineD2End.y = y4;
        lineD2Mid.x = (lineD2Start.x + lineD2End.x) / 2;
        lineD2Mid.y = (lineD2Start.y + lineD2End.y) / 2;

        doDelete = false;
        showDash = 0;
        calAge = true;
    }

    /**
     * Maps the endpoints to the screen, draws the overlay, the icons and the labels, then measures
     * both lines and writes their lengths and the age as text rows.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double unity){

        float  mtransx = matrixValues[Matrix.MTRANS_X];
        float  mtransy = matrixValues[Matrix.MTRANS_Y];
        float  mscalex = matrixValues[Matrix.MSCALE_X];
        float  mscaley = matrixValues[Matrix.MSCALE_Y];

        float d1_lineStart_x = mtransx + (lineD1Start.x*mscalex);
        float d1_lineStart_y = mtransy + (lineD1Start.y*mscaley);
        float d1_lineEnd_x = mtransx + (lineD1End.x*mscalex);
        float d1_lineEnd_y = mtransy + (lineD1End.y*mscaley);
        float d2_lineStart_x = mtransx + (lineD2Start.x*mscalex);
        float d2_lineStart_y = mtransy + (lineD2Start.y*mscaley);
        float d2_lineEnd_x = mtransx + (lineD2End.x*mscalex);
        float d2_lineEnd_y = mtransy + (lineD2End.y*mscaley);

        // The overlay traces the line being touched with the dashed paint, recolored to that
        // line's text color.
        if(showDash== 1){
            mPath.reset();
            mPath.moveTo(d1_lineStart_x  , d1_lineStart_y);
            mPath.lineTo(d1_lineEnd_x  , d1_lineEnd_y);
            paint.setColor(mTextPaint1.getColor());
            canvas.drawPath(mPath, paint);
        }else if(showDash== 2){
            mPath.reset();
            mPath.moveTo(d2_lineStart_x  , d2_lineStart_y);
            mPath.lineTo(d2_lineEnd_x  , d2_lineEnd_y);
            paint.setColor(mTextPaint2.getColor());
            canvas.drawPath(mPath, paint);
        }

        // Each icon bitmap is centered on its point, using the width of the first icon for both
        // offsets.
        for(PlusIcons pi : plusIconsD1){
            float x = (pi.getX()*mscalex) + mtransx;
            float y = (pi.getY()*mscaley) + mtransy;
            float left = x - (plusIconsD1.get(0).getWidthOfBall() / 2);
            float top = y - (plusIconsD1.get(0).getWidthOfBall() / 2);
            canvas.drawBitmap(pi.getBitmap(), left, top, endPoints);
        }

        for(PlusIcons pi : plusIconsD2){
            float x = (pi.getX()*mscalex) + mtransx;
            float y = (pi.getY()*mscaley) + mtransy;
            float left = x - (plusIconsD2.get(0).getWidthOfBall() / 2);
            float top = y - (plusIconsD2.get(0).getWidthOfBall() / 2);
            canvas.drawBitmap(pi.getBitmap(), left, top, endPoints);
        }

        // Length is measured between the screen-space endpoints and then multiplied by unity; for
        // example, a 200 px line with unity 0.01 gives 2.0 and the text "2.0".
        D1_distance = Math.sqrt(Math.pow(d1_lineEnd_x - d1_lineStart_x, 2) + Math.pow(d1_lineEnd_y - d1_lineStart_y, 2));
        D1_distance = D1_distance * unity;
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device language.
        D1_distance_val = String.format(Locale.ENGLISH, "%.1f", D1_distance);

        D2_distance = Math.sqrt(Math.pow(d2_lineEnd_x - d2_lineStart_x, 2) + Math.pow(d2_lineEnd_y - d2_lineStart_y, 2));
        D2_distance = D2_distance * unity;
        D2_distance_val = String.format(Locale.ENGLISH, "%.1f", D2_distance);


        canvas.drawText("HD " + D1_distance_val + "cm", UiHelper.getMeasureXOffset(),
                textDistanceY, mTextPaint1);

        canvas.drawText("BD " + D2_distance_val + "cm", UiHelper.getMeasureXOffset(),
                textDistanceY + 50, mTextPaint2);

        // While an endpoint is being dragged the age row shows "---"; otherwise the stored
        // ageValue is shown, refreshed only when calAge is set.
        if(touchMode == TouchMode.DRAG){
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + "---", UiHelper.getMeasureXOffset(),
                    textDistanceY + 100, mTextPaint1);
        }else{
            if(calAge){
                calAge = false;
                ageValue = calculateAge(D1_distance, D2_distance);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue, UiHelper.getMeasureXOffset(),
                    textDistanceY + 100, mTextPaint1);
        }


        String meas_str_1 = "HD";
        String meas_str_2 = "HD";
        String meas_str_3 = "BD";
        String meas_str_4 = "BD";

        // Each endpoint gets its line's label just above it, raised by half the icon width.
        canvas.drawText(meas_str_1, d1_lineStart_x ,
                d1_lineStart_y - (plusIconsD1.get(0).getWidthOfBall()/2.0f), labelPaint1);

        canvas.drawText(meas_str_2, d1_lineEnd_x ,
                d1_lineEnd_y - (plusIconsD1.get(1).getWidthOfBall()/2.0f), labelPaint1);

        canvas.drawText(meas_str_3, d2_lineStart_x ,
                d2_lineStart_y - (plusIconsD2.get(0).getWidthOfBall()/2.0f), labelPaint2);

        canvas.drawText(meas_str_4, d2_lineEnd_x ,
                d2_lineEnd_y - (plusIconsD2.get(1).getWidthOfBall()/2.0f), labelPaint2);

        // The delete icon is placed 10 image units above the selected endpoint; deleteBall was
        // built over pointDelete, so its setX and setY write into pointDelete, which is then
        // mapped to the screen.
        if(canDelete) {
            if(deleteLineID == 1){
                deleteBall.setX(plusIconsD1.get(deleteBallID).getX());
                deleteBall.setY(plusIconsD1.get(deleteBallID).getY() - 10);
            }else if(deleteLineID == 2){
                deleteBall.setX(plusIconsD2.get(deleteBallID).getX());
                deleteBall.setY(plusIconsD2.get(deleteBallID).getY() - 10);
            }

            float x = (pointDelete.x*mscalex) + mtransx;
            float y = (pointDelete.y*mscaley) + mtransy;
            float left = x - (deleteBall.getWidthOfBall() / 2);
            float top = y - (deleteBall.getWidthOfBall() / 2);
            canvas.drawBitmap(deleteBall.getBitmap(), left, top, endPoints);
        }
    }

    /**
     * Hit-tests and moves the handles in screen pixels, but stores positions in image coordinates;
     * returns true while a move or drag gesture is active.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {

        int curX = 0, curY = 0;
        int operator = 0;

        float  mtransx = matrixValues[Matrix.MTRANS_X];
        float  mtransy = matrixValues[Matrix.MTRANS_Y];
        float  mscalex = matrixValues[Matrix.MSCALE_X];
        float  mscaley = matrixValues[Matrix.MSCALE_Y];

        curX = (int) event.getX();
        curY = (int) event.getY();
        // Masking removes the pointer index so multi-touch actions compare equal to the plain
        // constants.
        operator = event.getAction() & MotionEvent.ACTION_MASK;

        switch (operator) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                balID = -1;
                lineID = -1;

                float d1_mid_x = mscalex * lineD1Mid.x + mtransx;
                float d1_mid_y = mscaley * lineD1Mid.y + mtransy;

                double d1 = Math.sqrt(Math.pow(d1_mid_x - curX, 2) + Math.pow(d1_mid_y - curY, 2));

                // A handle is hit within twice its bitmap width in screen pixels; for example, a
                // 40 px bitmap accepts touches within 80 px.
                if (d1 < (2 * (lineD1MidBall.getWidthOfBall()))) {
                    touchMode = TouchMode.MOVE;
                    lineID = 1;
                    showDash = 1;
                    mMotionDownX = curX;
                    mMotionDownY = curY;

                    mScrollX = lineD1Mid.x;
                    mScrollY = lineD1Mid.y;
                }

                float d2_mid_x = mscalex * lineD2Mid.x + mtransx;
                float d2_mid_y = mscaley * lineD2Mid.y + mtransy;

                double d2 = Math.sqrt(Math.pow(d2_mid_x - curX, 2) + Math.pow(d2_mid_y - curY, 2));

                // Checked after HD, so when both midpoints are in range BD wins.
                if (d2 < (2 * (lineD2MidBall.getWidthOfBall()))) {
                    touchMode = TouchMode.MOVE;
                    lineID = 2;
                    showDash = 2;
                    mMotionDownX = curX;
                    mMotionDownY = curY;
                    mScrollX = lineD2Mid.x;
                    mScrollY = lineD2Mid.y;
                }

                // Endpoint tests run after the midpoint tests and override them, and the break
                // stops at the first endpoint hit.
                for(PlusIcons p : plusIconsD1){

                    float x = mscalex * p.getX() + mtransx;
                    float y = mscaley * p.getY() + mtransy;
                    double one = Math.sqrt(Math.pow(x - curX, 2) + Math.pow(y - curY, 2));

                    // Any tap while the delete icon is showing clears canDelete; only a tap within
                    // range of the marked endpoint also sets doDelete and swaps the icon bitmap.
                    if (canDelete) {
                        if ((p.getID() == deleteBallID)&&(deleteLineID == 1)) {
                            if (one < (2 * p.getWidthOfBall())) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelete = true;
                                canDelete = false;
                            } else {
                                canDelete = false;
                            }
                        }
                    }


                    if (one < (2 * p.getWidthOfBall())) {
                        balID = p.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = curX;
                        mMotionDownY = curY;
                        mScrollX = p.getX();
                        mScrollY = p.getY();
                        showDash = 1;
                        lineID = 1;
                        break;
                    }
                }

                // BD endpoints are tested last, so they win over any HD hit from the same touch.
                for(PlusIcons p : plusIconsD2){

                    float x = mscalex * p.getX() + mtransx;
                    float y = mscaley * p.getY() + mtransy;
                    double two = Math.sqrt(Math.pow(x - curX, 2) + Math.pow(y - curY, 2));

                    if (canDelete) {
                        if ((p.getID() == deleteBallID)&&(deleteLineID == 2)) {
                            if (two < (2 * p.getWidthOfBall())) {
                                deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                                doDelete = true;
                                canDelete = false;
                            } else {
                                canDelete = false;
                            }
                        }
                    }

                    if (two < (2 * p.getWidthOfBall())) {
                        balID = p.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = curX;
                        mMotionDownY = curY;
                        mScrollX = p.getX();
                        mScrollY = p.getY();
                        showDash = 2;
                        lineID = 2;
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(touchMode == TouchMode.MOVE){
                    if(lineID == 1){
                        // Target midpoint is the saved midpoint plus the finger's screen delta
                        // divided by scale; mx and my are the translation still to apply.
                        float x = mScrollX + ((curX - mMotionDownX) / mscalex);
                        float y = mScrollY + ((curY - mMotionDownY) / mscaley);
                        float mx = (x - lineD1Mid.x);
                        float my = (y - lineD1Mid.y);
                        float tmp, tmy;
                        // Shrinks the translation so neither endpoint leaves the visible image
                        // area; with scale 2 and trans 100 that area spans x from -50 to
                        // (1080-100)/2=490, so an icon at 480 asked to move by 20 is limited to
                        // 10.
                        for(PlusIcons p : plusIconsD1){
                            tmp = p.getX() + mx;
                            tmy = p.getY() + my;
                            if(tmp < (0-mtransx)/mscalex)
                                mx = (0-mtransx)/mscalex - p.getX() ;
                            else if((p.getX() + mx) > (canvasWidth-mtransx)/mscalex)
                                mx = ((canvasWidth-mtransx)/mscalex) - p.getX() ;
                            if(tmy < (0-mtransy)/mscaley)
                                my = (0-mtransy)/mscaley - p.getY() ;
                            else if((p.getY() + my) > (canvasHeight-mtransy)/mscaley)
                                my = (canvasHeight-mtransy)/mscaley - p.getY() ;
                        }

                        // The same translation, truncated to whole units, is applied to both
                        // endpoints so the line keeps its length and angle.
                        for (PlusIcons p : plusIconsD1){
                            p.setX((int) mx + p.getX());
                            p.setY((int) my + p.getY());
                        }
                        // The icons were built over lineD1Start and lineD1End in init, and the
                        // midpoint is recomputed from those points.
                        lineD1Mid.x = (lineD1Start.x + lineD1End.x) / 2;
                        lineD1Mid.y = (lineD1Start.y + lineD1End.y) / 2;
                    }else if(lineID == 2){
                        float x = mScrollX + ((curX - mMotionDownX) / mscalex);
                        float y = mScrollY + ((curY - mMotionDownY) / mscaley);
                        float mx = (x - lineD2Mid.x);
                        float my = (y - lineD2Mid.y);
                        float tmp, tmy;
                        for(PlusIcons p : plusIconsD2){
                            tmp = p.getX() + mx;
                            tmy = p.getY() + my;
                            if(tmp < (0-mtransx)/mscalex)
                                mx = (0-mtransx)/mscalex - p.getX() ;
                            else if((p.getX() + mx) > (canvasWidth-mtransx)/mscalex)
                                mx = ((canvasWidth-mtransx)/mscalex) - p.getX() ;
                            if(tmy < (0-mtransy)/mscaley)
                                my = (0-mtransy)/mscaley - p.getY() ;
                            else if((p.getY() + my) > (canvasHeight-mtransy)/mscaley)
                                my = (canvasHeight-mtransy)/mscaley - p.getY() ;
                        }

                        for (PlusIcons p : plusIconsD2){
                            p.setX((int) mx + p.getX());
                            p.setY((int) my + p.getY());
                        }
                        lineD2Mid.x = (lineD2Start.x + lineD2End.x) / 2;
                        lineD2Mid.y = (lineD2Start.y + lineD2End.y) / 2;
                    }
                }else if(touchMode == TouchMode.DRAG){
                    if(balID > -1) {
                        // New endpoint position is the saved position plus the finger delta, less
                        // the fixed offset converted to image units by dividing by scale.
                        float x = (mScrollX + ((curX - mMotionDownX) / mscalex)) - mOffsetX / mscalex;
                        float y = (mScrollY + ((curY - mMotionDownY) / mscaley)) - mOffsetY / mscaley;

                        // Clamps the endpoint so its screen position stays within 0..canvasWidth
                        // and 0..canvasHeight.
                        if (mscalex * x + mtransx < 0) {
                            x = (0 - mtransx) / mscalex;
                        } else if (mscalex * x + mtransx > canvasWidth) {
                            x = ((canvasWidth - mtransx) / mscalex);
                        }

                        if (mscaley * y + mtransy < 0) {
                            y = (0 - mtransy) / mscaley;
                        } else if (mscaley * y + mtransy > canvasHeight) {
                            y = (canvasHeight - mtransy) / mscaley;
                        }

                        // balID, taken from the hit icon's getID, is used as an index into that
                        // line's list.
                        if (lineID == 1) {
                            plusIconsD1.get(balID).setX((int) x);
                            plusIconsD1.get(balID).setY((int) y);
                            lineD1Mid.x = (lineD1Start.x + lineD1End.x) / 2;
                            lineD1Mid.y = (lineD1Start.y + lineD1End.y) / 2;
                        } else if (lineID == 2) {
                            plusIconsD2.get(balID).setX((int) x);
                            plusIconsD2.get(balID).setY((int) y);
                            lineD2Mid.x = (lineD2Start.x + lineD2End.x) / 2;
                            lineD2Mid.y = (lineD2Start.y + lineD2End.y) / 2;
                        }
                    }
                }
                break;

            // Ending or cancelling a gesture hides the overlay and flags the age for recomputation
            // with the final lengths.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                showDash = 0;
                touchMode = TouchMode.NONE;
                calAge = true;
                break;
        }

        return touchMode != TouchMode.NONE;
    }

    /**
     * Shows a delete icon when the long press is near a line's midpoint, measuring the range from
     * the endpoint icon width; HD is checked first, so it wins when both are in range, and the
     * method returns true in every case.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {

        float x = 0 ,y = 0;
        float  mtransx = matrixValues[Matrix.MTRANS_X];
        float  mtransy = matrixValues[Matrix.MTRANS_Y];
        float  mscalex = matrixValues[Matrix.MSCALE_X];
        float  mscaley = matrixValues[Matrix.MSCALE_Y];

        x = event.getX();
        y = event.getY();

        float d1_mid_x = mscalex * lineD1Mid.x + mtransx;
        float d1_mid_y = mscaley * lineD1Mid.y + mtransy;

        float d2_mid_x = mscalex * lineD2Mid.x + mtransx;
        float d2_mid_y = mscaley * lineD2Mid.y + mtransy;

        double d1_delete = Math.sqrt(Math.pow(d1_mid_x - x, 2) + Math.pow(d1_mid_y - y, 2));
        double d2_delete = Math.sqrt(Math.pow(d2_mid_x - x, 2) + Math.pow(d2_mid_y - y, 2));

        if (d1_delete < (2 * (plusIconsD1.get(0).getWidthOfBall()))) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            deleteLineID = 1;
            canDelete = true;
        } else if (d2_delete < (2 * (plusIconsD2.get(0).getWidthOfBall()))) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            deleteLineID = 2;
            canDelete = true;
        }

        return true;
    }

    /**
     * Recolors every paint and swaps the handle bitmaps to match; the first color drives HD, the
     * overlay and the flow paint, and the second drives BD.
     */
    public void setMeasureColor(int c1, int c2){
        color1 = c1;
        color2 = c2;
        paint.setColor(c1);
        mTextPaint1.setColor(c1);
        mTextPaint2.setColor(c2);
        labelPaint1.setColor(c1);
        labelPaint2.setColor(c2);
        paintFlow.setColor(c1);
        setPlusIconsRes(plusIconsD1, lineD1MidBall, color1);
        setPlusIconsRes(plusIconsD2, lineD2MidBall, color2);
    }

    /**
     * Picks drawables matching known colors (yellow, green or #84fc5d, magenta, #FFB33D) and falls
     * back to the uncolored set for any other value.
     */
    private void setPlusIconsRes(ArrayList<PlusIcons> p, AddIconOnEnd a, int color){
        if(color == Color.YELLOW){
            for(PlusIcons pi : p)
                pi.setBitmap(R.drawable.ic_add_raster_yellow);
            a.setBitmap(R.drawable.ic_ecllipse_end_yellow);
        }else if(color == Color.GREEN || color == Color.parseColor("#84fc5d")){
            for(PlusIcons pi : p)
                pi.setBitmap(R.drawable.ic_add_raster_green);
            a.setBitmap(R.drawable.ic_ecllipse_end_green);
        }else if(color == Color.MAGENTA){
            for(PlusIcons pi : p)
                pi.setBitmap(R.drawable.ic_add_raster_magenta);
            a.setBitmap(R.drawable.ic_ecllipse_end_magenta);
        }else if(color == Color.parseColor("#FFB33D")){
            for(PlusIcons pi : p)
                pi.setBitmap(R.drawable.ic_add_raster_orange);
            a.setBitmap(R.drawable.ic_ecllipse_end_orange);
        }else{
            for(PlusIcons pi : p)
                pi.setBitmap(R.drawable.ic_add_raster);
            a.setBitmap(R.drawable.ic_ecllipse_end);
        }
    }

    public boolean getDoDelete(){return doDelete;}

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; 17 at density
     * 2.625 gives 44.625 + 0.5, which truncates to 45.
     */
    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private float getTextWidth(String s, Paint p) {
        return p.measureText(s);
    }

    /**
     * Height comes from the paint's font metrics alone, so it is the same for any string.
     */
    private float getTextHeight(String s, Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Hit box extended by spaceWidth to the left and by a full height above the top.
     */
    private boolean isInsideTheTag(int x, int y, float left, float top, float width, float height) {
        return x > left - spaceWidth && x < (left + width) && y < (top + height)
                && y > top - height;
    }

    /**
     * Holds a reference to the Point it was given, so setX and setY move that Point itself; onDraw
     * relies on this when it reads pointDelete.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Point point;
        Context mContext;

        private DeleteIcons(Context context, int res, Point point) {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), res);
            this.mContext = context;
            this.point = point;
        }

        private int getX() {
            return point.x;
        }

        private void setX(int x){
            point.x = x;
        }

        private int getY() {
            return point.y;
        }

        private void setY(int y){
            point.y = y;
        }

        private int getWidthOfBall() {

            return this.bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Used when a tap confirms deletion, to show the second delete image.
         */
        public void setDeleteBitmap(int res) {
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), res);
        }
    }

    /**
     * Sets the bounds used to clamp moves and drags.
     */
    public void setCanvasWandH(int w, int h){
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * Returns the field objects themselves, so a caller changing them moves the line.
     */
    public Point getMeasureLineD1Start(){return lineD1Start;}
    public Point getMeasureLineD1End(){return lineD1End;}
    /**
     * Lengths from the most recent onDraw, already scaled by unity; 0 before the first draw.
     */
    public float getDistanceD1(){return (float) D1_distance;}
    public Point getMeasureLineD2Start(){return lineD2Start;}
    public Point getMeasureLineD2End(){return lineD2End;}
    public float getDistanceD2(){return (float) D2_distance;}
    public int getMeasureD1Color() {return color1;}
    public int getMeasureD2Color() {return color2;}
    public String getDistanceD1Value(){return D1_distance_val;}
    public String getDistanceD2Value(){return D2_distance_val;}
    /**
     * Week-and-day text such as "7W 5D", or "---" before the first calculation.
     */
    public String getFetalAge(){return ageValue;}
    /**
     * Returns the raw day count as a double in text form, for example "54.0", or "---" before any
     * calculation.
     */
    public String getAge(){
        if(ageValue.equals("---"))
            return "---";
        else
            return "" + age;
    }
    /**
     * Date text in MM/dd/yyyy form, or "---" before the first calculation.
     */
    public String getEDDAge(){return eddValue;}
    @Override
    public int getMeasureValueCnt(){return measureValueCnt;}

    /**
     * Unrounded day count from the latest calculateAge call.
     */
    private double age;

    /**
     * Example: hd=3.0 and bd=2.0 give 18 + 6 + 30 = 54 days, which is 7 weeks and 5 days, so the
     * result is "7W 5D" and eddValue is set to nine days from today.
     */
    private String calculateAge(double hd, double bd){
        // canine age in days: HD * 6 + BD * 3 + 30
        age = hd * 6 + bd * 3 + 30;
        int days = (int) Math.round(age);
        int weeks = days/7;
        int remainingD = days - weeks * 7;

        eddValue = calculateEDD(days);
        return weeks + "W " + remainingD + "D";
    }

    /**
     * A day count above 63 makes daysLeft negative, and Calendar.add then moves the date into the
     * past; the result uses the current system date and time zone.
     */
    private String calculateEDD(int days){
        // expected date: today plus the days remaining until day 63
        int daysLeft = 63 - days;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.DAY_OF_MONTH, daysLeft);
        return sdf.format(calendar.getTime());
    }

    /**
     * Exports both lines with their image-space endpoints, scaled lengths and colors in "cm",
     * together with the fetal age text, under one combined HD_BD entry.
     */
    @Override
    public JSONObject toExportJson() {
        JSONArray distanceJsonArray = new JSONArray();
        distanceJsonArray.put(JsonData.getDistance("Distance_OB_CANINE_HD",
                getMeasureLineD1Start().x,
                getMeasureLineD1Start().y,
                getMeasureLineD1End().x,
                getMeasureLineD1End().y,
                getDistanceD1(),
                getMeasureD1Color(),
                "cm"
        ));
        distanceJsonArray.put(JsonData.getDistance("Distance_OB_CANINE_BD",
                getMeasureLineD2Start().x,
                getMeasureLineD2Start().y,
                getMeasureLineD2End().x,
                getMeasureLineD2End().y,
                getDistanceD2(),
                getMeasureD2Color(),
                "cm"
        ));
        return JsonData.getDoubleDistanceWithOBGA("Distance_OB_CANINE_HD_BD", distanceJsonArray, getFetalAge());
    }

}
