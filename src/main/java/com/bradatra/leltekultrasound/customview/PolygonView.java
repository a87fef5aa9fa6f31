/*
 * Provides a freehand polygon area tool drawn over a pan-and-zoom image. Points are stored in
 * image coordinates, which are view pixels with the matrix translation removed and divided by its
 * scale, and onDraw maps them back with the same matrix entries. A first single tap places the
 * start point, drags then append the dragged cursor to the outline, and a second single tap closes
 * it. Area is the shoelace area in view pixels times the square of onDraw's dpi argument. Call
 * init first, then startPolygon or startImportPolygon, before any touch or draw call.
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
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.UsImageView;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.utils.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

public class PolygonView {

    private Context _context = null;

    /**
     * onTouchEvent returns true while this is anything but NONE, which tells the caller the
     * gesture was used.
     */
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * View-pixel anchor for the delete icon, set by getArea to the smallest x and smallest y of
     * the drawn vertices, so it is the top-left corner of their bounding box.
     */
    private float deleteX,deleteY;
    /**
     * Image-coordinate copy of deleteX/deleteY, taken by onLongPress so the icon stays on the
     * shape when the matrix changes.
     */
    private PointF deletePoint;
    Paint areaText, paint, tipText, measurePaint, drawText;

    private boolean isfinish = false; //判斷多邊形是否封閉
    private boolean canDelet = false;

    /**
     * startPoint and measureMousePoint are in image coordinates; touchDownPoint holds the
     * view-pixel position of the last touch, so each move only adds the distance since the
     * previous event.
     */
    private PointF startPoint, measureMousePoint, touchDownPoint, endPoint;
    private Bitmap greenPointIcon;
    private Bitmap bluePointIcon;
    private Bitmap yellowPointIcon;
    private Bitmap whitePointIcon;
    private Bitmap deletePointIcon;
    /**
     * area is in squared view pixels; reportarea is area multiplied by dpi squared in onDraw.
     */
    private float reportarea;
    private float area;
    private double touchDownTime = 0;
    private String areaTextNum;
    private DashPathEffect dashPathEffect;
    DisplayMetrics displayMetrics;

    /**
     * The outline in image coordinates, in drawing order; it is the live list handed out by
     * getPolygonPoints.
     */
    private ArrayList<PointF> polygonPoints;
    /**
     * Scale applied to the pointer bitmap in setIcon; 0.2 draws it at one fifth of its decoded
     * size.
     */
    private float acScale = 0.2f;
    private int color;
    /**
     * Baseline y in view pixels for the area text.
     */
    private float textAreaY;

    private boolean doDelet = false;
    private boolean onDrawing = false;

    private Bitmap mouseIcon = null;
    private Bitmap mousePressIcon = null;
    private int type = 0;
    private boolean hideValue = false;

    private int canvasWidth, canvasHeight;

    private boolean isPressMouse = false;
    private ArrayList<PointF> polygonPointAvg = new ArrayList<>();  //記錄測量點的畫面座標
    private ArrayList<PointF> polygonPointCurFit = new ArrayList<>(); //記錄擬合曲線後的點

    public void initPolygonDataCallback(PolygonCallback callback) {
        mPolygonCallback = callback;
    }
    private PolygonCallback mPolygonCallback;
    public interface PolygonCallback {
        void PolygonChange(int type, float value);
    }

    public void init(Context context, int type) {
        _context = context;
        this.type = type;
        // Dash of 10 px on and 80 px off, shared by paint and measurePaint until
        // setDashPathEffectStyle replaces it.
        dashPathEffect = new DashPathEffect(new float[]{10, 80}, 0);
        drawText = new Paint();
        drawText.setColor(Color.GREEN);
        drawText.setTextSize(40);
        displayMetrics = context.getResources().getDisplayMetrics();
        deleteX   = 0;
        deleteY   = 0;
        deletePoint = new PointF(deleteX, deleteY);
        touchDownTime = 0;
        area      = 0;
        reportarea   = 0;

        //繪製path用的paint
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND); // set the join to round you want
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2f); // set the paint stroke width
        paint.setPathEffect(dashPathEffect);

        tipText = new Paint();
        tipText.setAntiAlias(true);
        tipText.setColor(Color.GREEN);
        tipText.setTextSize(24);
        isfinish = false;

        areaText = new Paint();
        areaText.setColor(Color.WHITE);
        areaText.setTextSize(40);
        isfinish = false;

        measurePaint = new Paint();
        measurePaint.setStrokeWidth(2f);
        measurePaint.setAntiAlias(true);
        measurePaint.setStyle(Paint.Style.STROKE);
        measurePaint.setTextSize(40);
        measurePaint.setColor(Color.YELLOW);
        measurePaint.setPathEffect(dashPathEffect);

        // Needs _context, set above, to decode the drawables.
        setIcon();
    }

    public void setAreaTextNum(String areatext){
        areaTextNum = areatext;
    }

    public void setTextY(float y){
        textAreaY = y;
    }

    /**
     * Resets the tool for a new polygon and puts the cursor at the canvas centre, or at
     * UsImageView.getInitialCenter when that returns a point. The centre is turned into image
     * coordinates: with centre x 500, translation 100 and scale 2, the cursor x is (500-100)/2 =
     * 200.
     */
    public void startPolygon(int canvasW, int canvasH, float[] imageMatrix){
        float scrollXD = imageMatrix[Matrix.MTRANS_X];
        float scrollYD = imageMatrix[Matrix.MTRANS_Y];
        float scaleXD  = imageMatrix[Matrix.MSCALE_X];
        float scaleYD  = imageMatrix[Matrix.MSCALE_Y];
        //傳入Canvas的寬高
        canvasWidth   = canvasW;
        canvasHeight  = canvasH;
        //初始位置（繪圖位置）
        int cenX      = canvasW / 2;
        int cenY      = canvasH / 2;
        //如果有指定的初始中心
        Point center  = UsImageView.getInitialCenter(canvasW, canvasH, imageMatrix);
        if (center != null) {
            //更新初始位置（繪圖位置）
            cenX      = center.x; cenY = center.y;
        }
        // polygonPoints
        if (polygonPoints == null) {
            polygonPoints = new ArrayList<PointF>();
        } else {
            polygonPoints.clear();
        }
        // reset the start point
        startPoint = null;
        isfinish   = false;
        canDelet   = false;
        doDelet    = false;
        float x   = (cenX - scrollXD) / scaleXD;
        float y   = (cenY - scrollYD) / scaleYD;
        measureMousePoint = new PointF(x, y);
        // Kept in view pixels, because onTouchEvent measures drags against it in view pixels.
        touchDownPoint    = new PointF((float) cenX, (float) cenY);
    }

    /**
     * Restores a closed polygon from parallel x and y lists, which are taken as image coordinates;
     * y needs at least as many entries as x. The shape is marked finished, so drags no longer
     * change it.
     */
    public void startImportPolygon(int canvasW, int canvasH, ArrayList<Float> x, ArrayList<Float> y, float startX, float startY, float mX, float mY){
        //傳入Canvas的寬高
        canvasWidth   = canvasW;
        canvasHeight  = canvasH;
        //初始位置（繪圖位置）
        int cenX      = canvasW / 2;
        int cenY      = canvasH / 2;
        // polygonPoints
        if (polygonPoints == null) {
            polygonPoints = new ArrayList<PointF>();
        } else {
            polygonPoints.clear();
        }
        for(int i = 0; i < x.size(); i++){
            PointF point = new PointF(x.get(i), y.get(i));
            polygonPoints.add(point);
        }
        isfinish = true;
        startPoint = new PointF(startX,startY);
        measureMousePoint = new PointF(mX, mY);
        touchDownPoint    = new PointF((float) cenX, (float) cenY);
    }

    /**
     * Each bitmap group is decoded only while it is still null, so repeated init calls reuse the
     * same bitmaps.
     */
    private void setIcon() {
        if (deletePointIcon == null) {
            Bitmap icon = BitmapFactory.decodeResource(_context.getResources(), R.drawable.delete_icon);
            Matrix matrix = new Matrix();
            matrix.postScale(1f, 1f);
            deletePointIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
        }
        if (greenPointIcon == null) {
            Bitmap icon     = BitmapFactory.decodeResource(_context.getResources(), R.drawable.measure_point);
            Matrix matrixMsC     = new Matrix();
            // The point icon is scaled to 20%; the green, magenta and yellow copies are tinted
            // from that scaled white one.
            matrixMsC.postScale(0.2f, 0.2f);
            whitePointIcon       = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrixMsC, true);
            greenPointIcon       = tintBitmap(whitePointIcon,Color.GREEN);
            bluePointIcon        = tintBitmap(whitePointIcon,Color.MAGENTA);
            yellowPointIcon      = tintBitmap(whitePointIcon,Color.YELLOW);
        }
        if (mouseIcon == null) {
            Bitmap icon   = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix = new Matrix();
            matrix.postScale(acScale, acScale);
            mouseIcon     = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
            mousePressIcon     = tintBitmap(mouseIcon, Color.YELLOW);
        }
    }

    /**
     * Only the outline paints and the area text take this colour; tip text keeps its green.
     */
    public void setPolygonColor(int C){
        color = C;
        paint.setColor(C);
        areaText.setColor(C);
        measurePaint.setColor(C);
    }

    /**
     * First tap: the current cursor becomes the start vertex and the first element of the list.
     * Second tap: the polygon is closed. Any later tap is not handled and returns false. The
     * matrix values are read but not needed here.
     */
    public boolean onSingleTapConfirmed(MotionEvent event, float[] matrix) {
        float scrollXD = matrix[Matrix.MTRANS_X];
        float scrollYD = matrix[Matrix.MTRANS_Y];
        float scaleXD  = matrix[Matrix.MSCALE_X];
        float scaleYD  = matrix[Matrix.MSCALE_Y];
        if (startPoint == null) {
            // startPoint shares the cursor object; this stays separate because ACTION_MOVE
            // replaces measureMousePoint with a new PointF and never mutates it.
            startPoint   = measureMousePoint;
            polygonPoints.add(startPoint);

            return true;
        }
        else {
            if (!isfinish) {
                isfinish  = true;
                onDrawing = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Turns drags into cursor motion and outline points while the polygon is open. Once it is
     * closed, touches are ignored except a down near the delete icon after a long press.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrix) {
        int evtAction = event.getAction();
        float scrollXD = matrix[Matrix.MTRANS_X], scrollYD = matrix[Matrix.MTRANS_Y];
        float scaleXD  = matrix[Matrix.MSCALE_X], scaleYD  = matrix[Matrix.MSCALE_Y];
        switch (evtAction) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.ACTION_DOWN;
                touchDownTime = System.currentTimeMillis();
                isPressMouse  = true;
                //當下的點，也就是繪圖位置（畫面中心位置）
                touchDownPoint = new PointF(event.getX(), event.getY());

                // A finished polygon takes no drawing input, so the mode goes back to NONE and the
                // event is not handled unless the delete check below applies.
                if(isfinish){
                    touchMode   = TouchMode.NONE;
                    onDrawing   = false;
                }
                // After a long press shows the icon, a down within 50 view pixels of it sets
                // doDelet for the caller to read through getDoDelet; a down anywhere else hides
                // the icon.
                if(canDelet){
                    if(isNearPoint(new PointF(deleteX,deleteY), touchDownPoint)){
                        touchMode = TouchMode.ACTION_DOWN;
                        doDelet   = true;
                    }
                    else
                        canDelet = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(isfinish){
                    touchMode = TouchMode.NONE;
                } else {
                    // The finger's view-pixel motion divided by the zoom gives image units, so the
                    // cursor follows the finger at any zoom.
                    float disX = (event.getX() - touchDownPoint.x) / scaleXD;
                    float disY = (event.getY() - touchDownPoint.y) / scaleYD;

                    //顯示點的位置（回傳位置）
                    float x  = Math.min(Math.max(measureMousePoint.x + disX,  (5 - scrollXD) / scaleXD), (canvasWidth - 5 - scrollXD) / scaleXD);
                    float y  = Math.min(Math.max(measureMousePoint.y + disY,  (5 - scrollYD) / scaleYD), (canvasHeight - 5 - scrollYD) / scaleYD);

                    measureMousePoint = new PointF(x, y);
                    if (startPoint != null) {
                        //移除與新點距離小於0.5的舊點
                        polygonPoints.removeIf( p -> Math.pow(p.x - measureMousePoint.x, 2) + Math.pow(p.y - measureMousePoint.y, 2) < 0.5 * 0.5);
                        polygonPoints.add(new PointF(measureMousePoint.x, measureMousePoint.y));

                    }

                    // The reference point moves with each event, so the next move adds only the
                    // new displacement.
                    touchDownPoint.x = event.getX();
                    touchDownPoint.y = event.getY();
                }

                break;

            case MotionEvent.ACTION_UP:
                touchMode    = TouchMode.ACTION_UP;
                isPressMouse = false;
                break;
        }

        return (touchMode != TouchMode.NONE);
    }

    /**
     * Distance test in view pixels with a fixed 50 px radius, used for the delete icon and for
     * vertex hits in isInPolygon.
     */
    boolean isNearPoint(PointF p1, PointF p2){
        float X = Math.abs(p1.x - p2.x);
        float Y = Math.abs(p1.y - p2.y);
        if (Math.sqrt(X*X+Y*Y) < 50) {
            return true;
        } else return false;
    }

    /**
     * A long press that hits the shape or a vertex shows the delete icon. It uses the
     * deleteX/deleteY values from the most recent getArea call, so it depends on onDraw having
     * computed the area at least once.
     */
    public boolean onLongPress(MotionEvent e, float[] matrix) {
        float x = e.getX(); float y = e.getY();
        if (startPoint == null) {
            return false;
        }
        float scrollXD = matrix[Matrix.MTRANS_X];
        float scrollYD = matrix[Matrix.MTRANS_Y];
        float scaleXD  = matrix[Matrix.MSCALE_X];
        float scaleYD  = matrix[Matrix.MSCALE_Y];

        onDrawing  = false;
        if (isInPolygon(x, y, scrollXD, scaleXD, scrollYD, scaleYD)) {
            deletePoint.x = (deleteX - scrollXD) / scaleXD;
            deletePoint.y = (deleteY - scrollYD) / scaleYD;
            canDelet = true;
            return true;

        }
        return false;
    }

    /**
     * Draws the outline, the area text, the tip text and the icons. All positions go from image to
     * view space with the matrix scale and translation, and dpi scales the area value.
     */
    public void onDraw(Canvas canvas, float[] matrix, double dpi) {
        float scrollXD = matrix[Matrix.MTRANS_X], scrollYD = matrix[Matrix.MTRANS_Y];
        float scaleXD  = matrix[Matrix.MSCALE_X], scaleYD  = matrix[Matrix.MSCALE_Y];

        if (!polygonPoints.isEmpty()) {
            Path line = new Path();
            line.reset();
            // These coordinates need startPoint to be set whenever the list is not empty, which
            // both start paths and the first tap ensure.
            float startXView = startPoint.x * scaleXD + scrollXD;
            float lastX      = startPoint.x * scaleXD + scrollXD;
            float startYView = startPoint.y * scaleYD + scrollYD;
            float lastY      = startPoint.y * scaleYD + scrollYD;
            line.moveTo(startXView, startYView);

            float xView;
            float yView;
            switch (type){
                // For types 48 and 49 the traced points are replaced by a polynomial fit of y
                // against x, drawn as an open curve from the start point.
                case 48:
                case 49:
                    //擬合曲線的圖形
                    polygonPointAvg.clear();
                    polygonPointCurFit.clear();
                    for(int i = 0; i < polygonPoints.size(); ++i){
                        xView = polygonPoints.get(i).x * scaleXD + scrollXD;
                        yView = polygonPoints.get(i).y * scaleYD + scrollYD;
                        PointF avgPoint = new PointF();
                        avgPoint.x = xView;
                        avgPoint.y = yView;
                        polygonPointAvg.add(avgPoint);
                    }
                    CalculateCurveFittingPoint(polygonPointAvg.size());
                    for(int i = 0; i < polygonPointCurFit.size(); ++i){
                        PointF p = polygonPointCurFit.get(i);
                        line.lineTo(p.x, p.y);
                    }

                    canvas.drawPath(line, measurePaint);
                    break;
                default:
                    // The traced points are joined in order; the closing edge back to the start is
                    // drawn on its own below so that it can use a different paint.
                    for (int i = 0; i < polygonPoints.size(); ++i) {
                        xView   = polygonPoints.get(i).x * scaleXD + scrollXD;
                        lastX   = xView;
                        yView   = polygonPoints.get(i).y * scaleYD + scrollYD;
                        lastY   = yView;
                        line.lineTo(xView, yView);
                    }
                    canvas.drawPath(line, measurePaint);
                    line     = new Path();
                    line.reset();
                    line.moveTo(lastX, lastY);
                    line.lineTo(startXView, startYView);
                    // While the polygon is open, the closing edge uses paint; once it is closed it
                    // uses measurePaint like the rest of the outline.
                    if(!isfinish){
                        canvas.drawPath(line, paint);
                    }else{
                        canvas.drawPath(line, measurePaint);
                    }
            }

            // The area is also shown while drawing once more than 20 points are traced, so the
            // value updates live on longer paths.
            if (isfinish || polygonPoints.size() > 20) {
                area   = getArea(scrollXD, scaleXD, scrollYD, scaleYD);
                // Converts squared view pixels with the square of dpi: an area of 10000 px² with
                // dpi 0.001 gives 10000 × 0.000001 = 0.01.
                reportarea = area * (float)(dpi * dpi);
                // Types 28 and 30 place the text 455 px left of the right edge unless hideValue is
                // set, and report every recomputed value through the callback. Types 48 and 49
                // show no area; every other type uses the shared measure offset.
                if(type == 28 || type == 30) {
                    if (!hideValue) {
                        canvas.drawText(_context.getString(R.string.area) + " "
                                        + String.format(Locale.ENGLISH, "%.2f", reportarea) + "cm\u00B2",
                                canvasWidth - 455, textAreaY, areaText);
                    }
                    if (mPolygonCallback != null) {
                        mPolygonCallback.PolygonChange(type, reportarea);
                    }
                }else if(type != 48 && type != 49){
                    canvas.drawText(_context.getString(R.string.area) + " " + String.format(Locale.ENGLISH, "%.2f", reportarea) + "cm\u00B2", UiHelper.getMeasureXOffset(), textAreaY, areaText);
                }
            }

        }
        // The hint follows the cursor, 10 px right and 10 px up. It reads area_tip before the
        // first tap, area_move while two or fewer points exist, and area_end after that.
        if(startPoint == null){
            canvas.drawText(_context.getString(R.string.area_tip), measureMousePoint.x * scaleXD + scrollXD + 10, measureMousePoint.y * scaleYD + scrollYD - 10, tipText);
        }else if (!isfinish) {
            if(polygonPoints.size() <=2) {
                canvas.drawText(_context.getString(R.string.area_move), measureMousePoint.x * scaleXD + scrollXD + 10, measureMousePoint.y * scaleYD + scrollYD - 10, tipText);
            }else{
                canvas.drawText(_context.getString(R.string.area_end), measureMousePoint.x * scaleXD + scrollXD + 10, measureMousePoint.y * scaleYD + scrollYD - 10, tipText);
            }
        }
        if(canDelet){
            drawIcon(canvas, deletePointIcon, deletePoint, scaleXD, scaleYD, scrollXD, scrollYD);
        }
        // drawIcon skips a null point, so before the first tap only the cursor is drawn.
        if(!isfinish) {
            //起始點
            drawIcon(canvas, whitePointIcon, startPoint, scaleXD, scaleYD, scrollXD, scrollYD);
            //移動點
            drawIcon(canvas, mouseIcon, measureMousePoint, scaleXD, scaleYD, scrollXD, scrollYD);
        }
    }

    /**
     * Shoelace formula on view-space vertices, closing the last point back to the first. For the
     * square (0,0),(10,0),(10,10),(0,10) the terms are 0, 50, 50 and 0, so the area is 100. The
     * absolute value makes the result the same for either winding direction.
     */
    private float getArea(float scrollXD, float scaleXD, float scrollYD, float scaleYD) {
        float areaSum = 0, xView, yView;
        // With fewer than two points the area is 0 and the delete anchor is left as it was.
        if (polygonPoints.size() < 2) {
            return 0;
        }
        xView = polygonPoints.get(0).x * scaleXD + scrollXD;
        float xView_pre = xView;
        yView = polygonPoints.get(0).y * scaleYD + scrollYD;
        float yView_pre = yView;
        deleteX = xView_pre;
        deleteY = yView_pre;
        for (int i = 1; i < polygonPoints.size(); ++i) {
            xView     = polygonPoints.get(i).x * scaleXD + scrollXD;
            yView     = polygonPoints.get(i).y * scaleYD + scrollYD;
            areaSum  += (xView_pre * yView - yView_pre * xView) / 2;
            // The running minimum of x and of y places the delete icon at the top-left of the
            // shape.
            deleteX   = Math.min(xView, deleteX);
            deleteY   = Math.min(yView, deleteY);
            xView_pre = xView;
            yView_pre = yView;
        }

        xView = polygonPoints.get(0).x * scaleXD + scrollXD;
        yView = polygonPoints.get(0).y * scaleYD + scrollYD;
        areaSum += (xView_pre * yView - yView_pre * xView) / 2;
        return Math.abs(areaSum);
    }

    /**
     * Counts the point as inside if it is within 50 px of any vertex. Otherwise it adds up the
     * signed angles between the vectors from the point to consecutive vertices. Inside, the total
     * is near ±2π, and outside it is near 0. The code treats totals of at least 0.2π as inside.
     */
    private boolean isInPolygon(float x, float y, float scrollXD, float scaleXD, float scrollYD, float scaleYD) {
        float xView, yView, xView_start, yView_start, xView_pre, yView_pre;
        double sumArc = 0;

        for (int i = 0; i < polygonPoints.size(); ++i) {
            PointF absPt = new PointF(polygonPoints.get(i).x, polygonPoints.get(i).y);
            PointF relPt = absToRel(absPt, scrollXD, scaleXD, scrollYD, scaleYD);
            if (isNearPoint(relPt, new PointF(x, y))) {
                return true;
            }
        }

        xView_start = polygonPoints.get(0).x * scaleXD + scrollXD;
        yView_start = polygonPoints.get(0).y * scaleYD + scrollYD;
        xView_start -= x;
        yView_start -= y;
        xView_pre   = xView_start;
        yView_pre   = yView_start;

        for (int i = 1; i < polygonPoints.size(); ++i) {
            xView = polygonPoints.get(i).x * scaleXD + scrollXD;
            yView = polygonPoints.get(i).y * scaleYD + scrollYD;

            xView -= x;
            yView -= y;
            // A zero vector means the touch lies on a vertex, and a zero cross product means the
            // touch is in line with an edge's two vertices; either case counts as inside before
            // the angle is needed.
            if (xView_pre == 0 && yView_pre == 0) return true;
            if (xView == 0 && yView == 0) return true;
            float crossProduct = xView_pre * yView - yView_pre * xView;
            if (crossProduct == 0) return true;
            // norm is +1 or −1 and gives the turn direction; acos gives only its size. The cosine
            // is clamped to [−1, 1] because float rounding could push it just past the range where
            // acos is defined.
            float norm = crossProduct / Math.abs(crossProduct);
            float dotProduct = xView_pre * xView + yView_pre * yView;
            double crossMag = Math.sqrt(xView_pre * xView_pre + yView_pre * yView_pre) * Math.sqrt(xView * xView + yView * yView);
            double arc = Math.acos(Math.min(Math.max(dotProduct / crossMag, -1.0), 1.0));

            sumArc += norm * arc;
            xView_pre = xView;
            yView_pre = yView;
        }

        // The closing edge from the last vertex back to the first is handled like the edges in the
        // loop.
        xView = polygonPoints.get(0).x * scaleXD + scrollXD - x;
        yView = polygonPoints.get(0).y * scaleYD + scrollYD - y;
        if (xView_pre == 0 && yView_pre == 0) return true;
        if (xView == 0 && yView == 0) return true;
        float crossProduct = xView_pre * yView - yView_pre * xView;
        if (crossProduct == 0) return true;
        float norm = crossProduct / Math.abs(crossProduct);
        float dotProduct = xView_pre * xView + yView_pre * yView;
        double crossMag = Math.sqrt(xView_pre * xView_pre + yView_pre * yView_pre) * Math.sqrt(xView * xView + yView * yView);
        double arc = Math.acos(Math.min(Math.max((dotProduct / crossMag), -1.0), 1.0));

        sumArc += norm * arc;
        Log.v("arc:",""+sumArc);
        if(Math.abs(sumArc) < 2*Math.PI*0.1){
            return false;
        }else
            return true;
    }

    /**
     * Inverse of absToRel: view pixels to image coordinates.
     */
    private PointF relToAbs(PointF input, float scrollXD, float scaleXD, float scrollYD, float scaleYD) {
        float absX = (input.x - scrollXD) / scaleXD;
        float absY = (input.y - scrollYD) / scaleYD;
        return new PointF(absX, absY);
    }

    /**
     * Image coordinates to view pixels, the same mapping onDraw applies inline.
     */
    private PointF absToRel(PointF input, float scrollXD, float scaleXD, float scrollYD, float scaleYD) {
        float relX = input.x * scaleXD + scrollXD;
        float relY = input.y * scaleYD + scrollYD;
        return new PointF(relX, relY);
    }

    public boolean isOnDrawing() {
        return onDrawing;
    }

    /**
     * Two decimals with an English locale, so the decimal separator is always a dot.
     */
    public String getReportArea() {
        return String.format(Locale.ENGLISH, "%.2f", reportarea);
    }

    public float getArea() {
        return area;
    }

    public boolean getFinish() {
        return isfinish;
    }

    /**
     * SRC_IN keeps the source's alpha and replaces its colour, so the icon's shape is kept in a
     * flat tint. The result is a new bitmap of the same size and config, and null input returns
     * null.
     */
    public static Bitmap tintBitmap(Bitmap src, int color) {
        if (src == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return bitmap;
    }

    public boolean getDoDelet() {
        return doDelet;
    }

    /**
     * Centres the bitmap on the point by moving it back by half its width and half its height in
     * view pixels.
     */
    void drawIcon(Canvas canvas, Bitmap icon, PointF vec, float scaleXD, float scaleYD, float scrollXD, float scrollYD){
        if (vec != null) {
            float cx    = vec.x * scaleXD + scrollXD;
            float cy    = vec.y * scaleYD + scrollYD;
            canvas.drawBitmap(icon, (cx - icon.getWidth()/2f), (cy - icon.getHeight()/2f), measurePaint);
        }
    }

    /**
     * Rounds dp times density to the nearest pixel; at density 1.5, 3 dp gives 4.5 + 0.5, which
     * truncates to 5.
     */
    private int dip2px(Context context, float dpValue) {
        float  scale   = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    public ArrayList<PointF> getPolygonPoints() {
        return polygonPoints;
    }

    public PointF getPolygonStartPoint() {
        return startPoint;
    }

    public PointF getPolygonMeasureMousePoint(){
        return measureMousePoint;
    }

    public int getPolygonColor() {
        return color;
    }

    public void setCanvasWandH(int w, int h) {
        canvasWidth  = w;
        canvasHeight = h;
    }

    public void setHideValue(boolean hide_value){
        hideValue = hide_value;
    }

    /**
     * {10, 0} draws 10 px dashes with no gaps, so lines look solid; {10, 80} restores the dash set
     * in init. Both outline paints are updated.
     */
    public void setDashPathEffectStyle(boolean setSolid){
        if (setSolid){
            dashPathEffect = new DashPathEffect(new float[]{10, 0}, 0);
        } else {
            dashPathEffect = new DashPathEffect(new float[]{10, 80}, 0);
        }
        paint.setPathEffect(dashPathEffect);
        measurePaint.setPathEffect(dashPathEffect);
    }

    enum TouchMode {
        NONE, MOVE, DRAG, ACTION_UP, ACTION_DOWN
    }

    /**
     * 擬合曲線
     * @param N 資料的個數
     */
    public void CalculateCurveFittingPoint(int N){
        // addAll copies references, so writing x and y through polygonPointCurFit below also
        // changes the same PointF objects in polygonPointAvg.
        polygonPointCurFit.addAll(polygonPointAvg);
        // 樣本數據
        double[] x = new double[N];
        double[] y = new double[N];
        // 預測數據
        double[] predictedX = new double[N];
        double[] predictedY = new double[N];

        //資料（原始點）
        for(int i = 0; i < N; ++i){
            x[i] = polygonPointAvg.get(i).x;
            y[i] = polygonPointAvg.get(i).y;
        }

        // 計算多項式擬合的係數
        WeightedObservedPoints obsPoints = new WeightedObservedPoints();
        for (int i = 0; i < N; i++) {
            obsPoints.add(x[i], y[i]);
        }


        // Least-squares fit of a degree-10 polynomial; the returned array holds 11 coefficients,
        // from the constant term up to x¹⁰.
        PolynomialCurveFitter fitter = PolynomialCurveFitter.create(10);
        double[] parameters = fitter.fit(obsPoints.toList());

        // 將多項式方程式應用於預測數據
        for (int i = 0; i < N; i++) {
            predictedX[i] = x[i];
            predictedY[i] = calculatePolynomial(parameters, x[i]);
            polygonPointCurFit.get(i).x = (float) predictedX[i];
            polygonPointCurFit.get(i).y = (float) predictedY[i];
        }
    }


    /**
     * Evaluates the sum of coefficients[i]·xⁱ with the constant term first, as the fitter returns
     * them; coefficients {1, 2} at x = 3 give 1 + 2·3 = 7.
     */
    private double calculatePolynomial(double[] coefficients, double x) {
        double sum = 0;
        for (int i = 0; i < coefficients.length; i++) {
            sum += coefficients[i] * Math.pow(x, i);
        }
        return sum;
    }

}
