/*
 * Lets the user draw, edit and delete a polygon area measurement over an image, and renders the
 * polygon with its area. Vertices are kept in image coordinates and mapped to screen pixels
 * through the caller's float array: screen x = point.x·y[0]+y[2] and screen y = point.y·y[4]+y[5].
 * init must run first, then startPolygon or an import method. After that the host forwards
 * gestures to onSingleTapConfirmedInit/onSingleTapConfirmed, onTouchEvent and onLongPress, and
 * calls onDraw each frame. Every vertex change goes through setPolygonPoints, which rebuilds the
 * per-segment sample lists that drawing, area and hit testing share.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/**
 * Drawing runs in phases. Before startPoint is set, only the cursor moves. While isfinish is
 * false, each touch-down appends a vertex that then follows the cursor. Once finished, taps toggle
 * edit mode and a long press inside arms deletion.
 */
public class AdjPolygonView {
    /**
     * onTouchEvent sets one mode per event and reports the event as handled whenever the mode ends
     * up other than NONE.
     */
    enum TouchMode {
        NONE,
        MOVE,
        DRAG,
        ACTION_UP,
        ACTION_DOWN
    }
    /**
     * Notified from onDraw for types 28 and 30 with the shape type and scaled area, on every frame
     * in which the area is computed.
     */
    public interface PolygonCallback {
        void PolygonChange(int type, float area);
    }
    private PolygonCallback mPolygonCallback;
    DisplayMetrics displayMetrics;
    /**
     * Screen position of the delete icon; getArea also reuses these to record the smallest sample
     * x and y, which onDraw then offsets.
     */
    private float deleteX,deleteY;
    private PointF deletePoint;
    /**
     * Shoelace area in squared screen pixels; reportarea is this times m² from onDraw.
     */
    private float area;

    private float reportarea;

    private float textAreaY;
    //多邊形宣告
    private ArrayList<PointF> polygonPoints;

    private int canvasWidth, canvasHeight;

    /**
     * Null until the first confirmed tap. It is then the same object as the cursor, and it stays
     * put because moves replace measureMousePoint with new objects.
     */
    private PointF startPoint;
    /**
     * Virtual cursor in image coordinates; it moves by finger deltas instead of jumping to the
     * finger.
     */
    private PointF measureMousePoint;
    /**
     * Last finger position in screen pixels, updated on every move so deltas are incremental.
     */
    private PointF touchDownPoint;
    //context
    private Context _context;
    //arraylist存所有連線點
    private ArrayList<ArrayList<PointF>> allDrawPoint;
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Set by a long press inside the polygon; keeps the delete icon shown until a touch-down lands
     * away from it.
     */
    private boolean isDel = false;
    /**
     * Read by the host through getDoDelet; set when the delete icon is pressed or when drawing
     * ends with two or fewer vertices.
     */
    private boolean doDelet = false;
    private boolean onDrawing = false;
    Paint paint;
    Paint tipText;
    Paint areaText;
    Paint drawText;
    private int color;
    private Paint measurePaint;
    //自訂圖案定義
    private Bitmap mouseIcon=null;
    private Bitmap PointIcon=null;
    private Bitmap whitePointIcon=null;
    private Bitmap deletePointIcon=null;
    private Bitmap orangeSquareIcon=null;
    private boolean isfinish = false;
    private float acScale = 0.2f;
    /**
     * Set by init: 28 and 30 give Bézier segments plus the callback, 48 and 49 give a polynomial
     * fit with no area text, and other values give straight edges.
     */
    private int type = 0;
    private boolean hideValue = false;
    //無鈕關閉編輯功能
    private int editPointID = -1;
    private boolean isEdit = false;
    /**
     * Whether edit mode was already on when the current tap began; only then can a tap select a
     * vertex.
     */
    private boolean isAlreadyEditPoint = false;

    /**
     * Two cubic control points per vertex: [0] leaves vertex k toward k+1, and [1] arrives at
     * vertex k+1 from k.
     */
    private ArrayList<ArrayList<PointF>> bezierPoint;

    //二項式係數表
    int[][] comArr = new int[10][10];

    // for curvefitting ==================================

    private ArrayList<PointF> polygonPointAvg;  //轉換成畫面座標的點
    private ArrayList<PointF> polygonPointCurFit;   //曲線跟點的取樣集合
    /**
     * Segment indices drawn as a straight line; setPolygonPoints leaves their sample lists with
     * only the start vertex.
     */
    private ArrayList<Integer> nonCurved;
    private DashPathEffect dashPathEffect;
    // ==================================

    public AdjPolygonView(){
        nonCurved = new ArrayList<>();
        polygonPointAvg = new ArrayList<>();
        polygonPointCurFit = new ArrayList<>();
        bezierPoint = new ArrayList<>();
        allDrawPoint = new ArrayList<>();
    }

    /**
     * Must run before any method that touches the paints or icons, since it creates them.
     */
    public void init(Context context, int shape){
        _context = context;
        type = shape;
        dashPathEffect = new DashPathEffect(new float[]{10,80},0);
        drawText = new Paint();
        drawText.setColor(Color.GREEN);
        drawText.setTextSize(40);
        displayMetrics = _context.getResources().getDisplayMetrics();
        deleteX = 0;
        deleteY = 0;
        deletePoint = new PointF(deleteX,deleteY);
        area = 0;
        reportarea = 0;
        isfinish = false;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.YELLOW);

        tipText = new Paint();
        tipText.setAntiAlias(true);
        tipText.setColor(Color.GREEN);
        tipText.setTextSize(24);

        areaText = new Paint();
        areaText.setColor(Color.WHITE);
        areaText.setTextSize(40);

        measurePaint = new Paint();
        measurePaint.setStyle(Paint.Style.STROKE);
        measurePaint.setStrokeWidth(10);
        measurePaint.setAntiAlias(true);
        measurePaint.setTextSize(40);
        measurePaint.setColor(Color.YELLOW);
        // Fills Pascal's triangle so comArr[i][j] is C(i,j), e.g. comArr[4][2] =
        // comArr[3][2]+comArr[3][1] = 3+3 = 6; rows stop at 9.
        for (int i = 0; i < 10; i++) {
            comArr[i][0] = 1;
            comArr[i][i] = 1;
        }
        for (int i = 2; i < 10; i++) {
            for (int j = 1; j < i; j++) {
                comArr[i][j] = comArr[i-1][j] + comArr[i-1][j-1];
            }
        }
        setIcon();
    }

    public void setTextY(float y){
        textAreaY = y;
    }

    public void setAreaTextNum(String n){
    }

    /**
     * Resets to an empty polygon in the not-started phase, with the cursor at the point
     * UsImageView suggests, or at the canvas centre when that returns null.
     */
    public void startPolygon(int w, int h, float[] y){
        canvasWidth = w;
        canvasHeight = h;
        int mouseX = canvasWidth / 2, mouseY = canvasHeight / 2;
        Point center = UsImageView.getInitialCenter(w, h, y);
        if (center != null) {
            mouseX = center.x;
            mouseY = center.y;
        }
        if (polygonPoints == null) {
            polygonPoints = new ArrayList<>();
        }
        polygonPoints.clear();
        bezierPoint.clear();
        allDrawPoint.clear();
        startPoint = null;
        // Inverts the screen mapping to store the cursor in image units: with y[0]=2, y[2]=100 and
        // mouseX=500, x = (500−100)/2 = 200.
        measureMousePoint = new PointF((mouseX-y[2])/y[0], (mouseY-y[5])/ y[4]);
        touchDownPoint = new PointF(mouseX, mouseY);
    }

    /**
     * Rebuilds a finished polygon from parallel lists, appending then setting each vertex so its
     * segment samples exist before the next one. ys is indexed by xs's positions, so both lists
     * need the same length.
     */
    public void startImportPolygon(int w, int h, ArrayList<Float> xs, ArrayList<Float> ys, float startX, float startY, float pointX, float pointY){
        canvasWidth = w;
        canvasHeight = h;
        int mouseX = canvasWidth/2, mouseY = canvasHeight /2;
        if(polygonPoints==null){
            polygonPoints = new ArrayList<>();
        }
        polygonPoints.clear();
        bezierPoint.clear();
        allDrawPoint.clear();

        for(int i=0; i<xs.size(); i++){
            addPolygonPoints(new PointF(xs.get(i), ys.get(i)));
            setPolygonPoints(polygonPoints.size()-1, polygonPoints.get(polygonPoints.size()-1));
        }

        isfinish = true;
        startPoint = new PointF(startX, startY);
        measureMousePoint = new PointF(pointX, pointY);
        touchDownPoint = new PointF(mouseX, mouseY);
    }

    /**
     * Reduces a dense contour to a finished polygon with a few editable vertices. It also writes
     * into edalatLastPoint (the first reordered contour point) and lastMidPoint (the midpoint of
     * the straight segment) as output parameters. An empty xs returns with the polygon cleared and
     * nothing added.
     */
    public void startImportCardiacEFPolygon(int w, int h, ArrayList<Float> xs, ArrayList<Float> ys, float startX, float startY, float pointX, float pointY, PointF edalatLastPoint, PointF lastMidPoint){
        canvasWidth = w;
        canvasHeight = h;
        int mouseX = canvasWidth/2, mouseY = canvasHeight /2;
        ArrayList<PointF> total = new ArrayList<>();

        //edalat points -> total CE points
        if(polygonPoints==null){
            polygonPoints = new ArrayList<>();
        }
        polygonPoints.clear();
        if(xs.isEmpty()){
            return;
        }
        // Each point is kept, and when the next point (wrapping to the first) is 5 or more units
        // away, evenly spaced points are inserted between them.
        for(int i=0; i<xs.size(); i++){
            total.add(new PointF(xs.get(i), ys.get(i)));

            if(!(isNearPoint(new PointF(xs.get(Math.floorMod(i+1,xs.size())), ys.get(Math.floorMod(i+1,xs.size()))), new PointF(xs.get(i), ys.get(i)), 5))){
                // E.g. a gap of 23 gives iter = 23/5 = 4, and points are added at 1/4, 2/4 and 3/4
                // of the way.
                int iter = (int)Math.sqrt(Math.pow(xs.get(i)-xs.get(Math.floorMod(i+1,xs.size())),2) +  Math.pow(ys.get(i)-ys.get(Math.floorMod(i+1,xs.size())),2)) / 5;
                for(int j=1; j<iter; j++){
                    float x_add, y_add;
                    x_add = (float) ((xs.get(i) * (float)(iter-j)/(float)iter) + (xs.get(Math.floorMod(i+1,xs.size()))*(float)j/(float)iter));
                    y_add = (float) ((ys.get(i) * (float)(iter-j)/(float)iter) + (ys.get(Math.floorMod(i+1,xs.size()))*(float)j/(float)iter));
                    total.add(new PointF(x_add, y_add));
                }
            }
        }

        //find total point by horizontal, vertical, diagonal
        int up=0, mid_up=0, mid_down=0;
        // Finds three extremes: up has the smallest y, mid_up the largest y−x, and mid_down the
        // largest y+x; ties keep the earliest index.
        for(int i=0; i<total.size(); i++){
            if(-total.get(i).y > -total.get(up).y){
                up = i;
            }
            if( (total.get(i).y-total.get(i).x) >  (total.get(mid_up).y-total.get(mid_up).x) ){
                mid_up = i;
            }
            if( (total.get(i).y+total.get(i).x) >  (total.get(mid_down).y+total.get(mid_down).x) ){
                mid_down = i;
            }
        }

        // Rotates one step at a time until up sits at index 0, shifting mid_up and mid_down with
        // it modulo the size.
        for (; total.size() > 0 && up !=0; ) {     //reorder_total_point
            total.add(total.get(0));
            total.remove(0);
            up--;
            up = Math.floorMod(up, total.size());
            mid_up--;
            mid_up = Math.floorMod(mid_up, total.size());
            mid_down--;
            mid_down = Math.floorMod(mid_down, total.size());
        }

        //reorder_total_point
        if(mid_down < mid_up){
            total.add(total.get(0));
            total.remove(0);
            Collections.reverse(total); //反轉向量
            mid_up = Math.floorMod((total.size()-mid_up), total.size());
            mid_down = Math.floorMod((total.size()-mid_down), total.size());
        }


        // Vertices are sampled from the contour: up to six from up toward the first extreme, both
        // extremes themselves, none between them, and up to five after the second.
        if(up==0 && mid_up < total.size() && mid_down < total.size()){
            //圖形調整為水平方向


            edalatLastPoint.x = total.get(0).x;
            edalatLastPoint.y = total.get(0).y;
            float deltaMid_y_up = total.get(mid_up).y-total.get(up).y;    //(y2-y1)
            float deltaMid_y_down = total.get(up).y-total.get(mid_down).y;    //(y3-y1)
            int index_downleft = 1;
            int index_upright = 0;

            int mid_point = 0; //紀錄中間過%

            for(int i=0; i<total.size(); i++){
                PointF temp_point = new PointF(total.get(i).x, total.get(i).y);
                // At the second extreme, the vertex just before it (the first extreme) is marked
                // nonCurved, so the segment joining them is straight; its midpoint goes to
                // lastMidPoint.
                if(i==mid_up || i==mid_down) {
                    if(++mid_point  == 2 ){
                        nonCurved.add(polygonPoints.size()-1);
                        lastMidPoint.x = (polygonPoints.get(polygonPoints.size()-1).x + temp_point.x)/2;
                        lastMidPoint.y = (polygonPoints.get(polygonPoints.size()-1).y + temp_point.y)/2;
                    }
                    addPolygonPoints(temp_point);
                    setPolygonPoints(polygonPoints.size() - 1, polygonPoints.get(polygonPoints.size() - 1));
                    continue;
                }


                if(mid_point==0){
                    // Picks a point each time y passes the next of six levels spaced a sixth of
                    // the height below up, less 0.1 of a step. With up.y 100 and mid_up.y 160 the
                    // levels are 99, 109, 119 and so on, so picks spread by height, not by index.
                    if((total.get(i).y >= total.get(up).y+(deltaMid_y_up/6)*(index_upright-0.1)) && (index_upright < 6)){

                        addPolygonPoints(temp_point);
                        setPolygonPoints(polygonPoints.size()-1, polygonPoints.get(polygonPoints.size()-1));
                        index_upright++;
                    }
                }else if(mid_point==2){
                    // deltaMid_y_down is up.y minus mid_down.y, normally negative, so levels climb
                    // back from mid_down. With mid_down.y 200 and up.y 80 the step is −20, so the
                    // first pick needs y ≤ 178 and the next y ≤ 158.
                    if((total.get(i).y <= total.get(mid_down).y+(deltaMid_y_down/6)*(index_downleft+0.1)) && (index_downleft < 6)){
                        addPolygonPoints(temp_point);
                        setPolygonPoints(polygonPoints.size()-1, polygonPoints.get(polygonPoints.size()-1));
                        index_downleft++;

                    }
                }
            }
        }else{
            //系統偵錯圖形
            Log.w("startImportAIPolygon", "ERROR");
            return;
        }

        isfinish = true;
        startPoint = new PointF(startX, startY);
        measureMousePoint = new PointF(pointX, pointY);
        touchDownPoint = new PointF(mouseX, mouseY);
    }

    //自訂icon設定
    private void setIcon(){
        // Each bitmap is decoded and scaled only while still null, so calling init again keeps
        // existing icons. The white copy is taken before setPolygonColor ever tints PointIcon, so
        // it stays white.
        if(deletePointIcon==null){ //刪除圖
            Bitmap pic = BitmapFactory.decodeResource(_context.getResources(), R.drawable.delete_icon);
            Matrix matrix11 = new Matrix();
            matrix11.postScale(1.0f, 1.0f);
            deletePointIcon = Bitmap.createBitmap(pic,0,0,pic.getWidth(),pic.getHeight(),matrix11,true);
        }
        if(whitePointIcon==null){
            Bitmap pic2 = BitmapFactory.decodeResource(_context.getResources(), R.drawable.measure_point);
            Matrix matrix2 = new Matrix();
            matrix2.postScale(0.1f, 0.1f);
            PointIcon = Bitmap.createBitmap(pic2,0,0,pic2.getWidth(),pic2.getHeight(),matrix2,true);
            whitePointIcon = tintBitmap(PointIcon, Color.WHITE);
        }
        if(orangeSquareIcon==null){
            Bitmap pic2 = BitmapFactory.decodeResource(_context.getResources(), R.drawable.measure_square);
            Matrix matrix2 = new Matrix();
            matrix2.postScale(0.1f, 0.1f);
            orangeSquareIcon = Bitmap.createBitmap(pic2,0,0,pic2.getWidth(),pic2.getHeight(),matrix2,true);
            orangeSquareIcon = tintBitmap(orangeSquareIcon, Color.parseColor("#FFB33D"));
        }
        if(mouseIcon==null){
            Bitmap pic3 = BitmapFactory.decodeResource(_context.getResources(), R.drawable.pw_measure_pointer);
            Matrix matrix3 = new Matrix();
            matrix3.postScale(acScale, acScale);
            mouseIcon = Bitmap.createBitmap(pic3,0,0,pic3.getWidth(),pic3.getHeight(),matrix3,true);
        }
    }

    /**
     * Relies on init having created the paints. Only PointIcon is retinted; the white drawing dots
     * and the orange selection square keep their colours.
     */
    public void setPolygonColor(int c){
        color = c;
        paint.setColor(c);
        areaText.setColor(c);
        measurePaint.setColor(c);
        PointIcon = tintBitmap(PointIcon, c);
    }

    /**
     * Call before onSingleTapConfirmed. It stores whether edit mode was on, which decides whether
     * the coming tap may pick a vertex, and clears the selection.
     */
    public void onSingleTapConfirmedInit(){
        editPointID = -1;
        isAlreadyEditPoint = isEdit;
        isEdit = false;
    }

    //單擊
    public boolean onSingleTapConfirmed(MotionEvent e, float[] y){
        // The first tap fixes the start point at the cursor, and the next tap while drawing ends
        // the polygon. Later taps turn edit mode on when they hit the outline or interior and, if
        // it was already on, select a vertex. Returns true when the tap was used.
        float x0=y[2], kx=y[0], y0=y[5], ky=y[4];
        //先點第一個點，才能開始打點模式
        if(startPoint==null){
            startPoint = measureMousePoint;
            addPolygonPoints(startPoint);
            setPolygonPoints(polygonPoints.size()-1, polygonPoints.get(polygonPoints.size()-1));
            return true;
        }
        if(isfinish == false){
            if(polygonPoints.size()<=2){
                // Two or fewer vertices enclose no area, so doDelet is raised for the host to
                // read.
                doDelet = true;
            }else {
                PointF lastPoint = absToRel(polygonPoints.get(polygonPoints.size() - 1), x0, kx, y0, ky);
                PointF preLastPoint = absToRel(polygonPoints.get(polygonPoints.size() - 2), x0, kx, y0, ky);
                // This tap's own touch-down appended a vertex at the cursor; if that vertex is
                // within 5 px of the previous one, it is dropped and the new last vertex is set
                // again to rebuild the closing segment.
                if (isNearPoint(lastPoint, preLastPoint, 5)) {
                    removePolygonPoints(polygonPoints.size() - 1);
                    setPolygonPoints(polygonPoints.size() - 1, polygonPoints.get(polygonPoints.size() - 1));
                }
            }
            isfinish = true;
            onDrawing = false;
            return true;
        }
        editPointID = -1;
        isEdit = isInPolygon(e.getX(), e.getY(),x0, kx, y0, ky);
        if(isAlreadyEditPoint){
            // The limit shrinks to each closer hit, so the final pick is the closest vertex under
            // 30 screen pixels.
            double shortPointDist = 30;
            for(int curId=0; curId<polygonPoints.size(); curId++) {
                if(pointDist(new PointF(e.getX(), e.getY()), absToRel(polygonPoints.get(curId), x0, kx, y0, ky)) < shortPointDist){
                     shortPointDist = pointDist(new PointF(e.getX(), e.getY()), absToRel(polygonPoints.get(curId), x0, kx, y0, ky));
                     editPointID = curId;
                }
            }
            if(editPointID != -1){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the event changed the polygon, selection or deletion state.
     */
    public boolean onTouchEvent(MotionEvent e, float[] y){
        int action = e.getAction();
        float x0=y[2], kx=y[0], y0=y[5], ky=y[4];
        switch (action){
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                touchDownPoint = new PointF(e.getX(), e.getY());
                // While drawing, each touch-down after the start point appends a vertex at the
                // cursor; the following moves drag that newest vertex.
                if(!isfinish){
                    //如果已有起始點，則開始畫(新增虛線的點)
                    if(startPoint!=null) {
                        addPolygonPoints(measureMousePoint);
                        setPolygonPoints(polygonPoints.size()-1, polygonPoints.get(polygonPoints.size()-1));
                    }
                    touchMode = TouchMode.ACTION_DOWN;
                }
                if(isAlreadyEditPoint && editPointID != -1){
                    touchMode = TouchMode.ACTION_DOWN;
                }
                // In edit mode with nothing selected yet, a touch-down within 30 px of a vertex
                // selects it directly.
                if(isEdit && editPointID==-1){
                    double shortPointDist = 30;
                    for(int curId=0; curId<polygonPoints.size(); curId++) {
                        if(pointDist(new PointF(e.getX(), e.getY()), absToRel(polygonPoints.get(curId), x0, kx, y0, ky)) < shortPointDist){
                            shortPointDist = pointDist(new PointF(e.getX(), e.getY()), absToRel(polygonPoints.get(curId), x0, kx, y0, ky));
                            editPointID = curId;
                        }
                    }
                    if(editPointID != -1){
                        touchMode = TouchMode.ACTION_DOWN;
                    }
                }
                // A touch-down within 50 px of the delete icon confirms deletion; any other touch
                // hides the icon.
                if(isDel){
                    if(isNearPoint(new PointF(deleteX, deleteY), touchDownPoint, 50)){
                        touchMode = TouchMode.ACTION_DOWN;
                        doDelet = true;
                        break;
                    }else{
                        isDel = false;
                    }
                }
                // After drawing, a touch that selected no vertex leaves edit mode.
                if(isfinish && editPointID==-1){
                    isEdit = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchMode = TouchMode.NONE;
                // Finger motion is divided by the scale so the cursor covers the same screen
                // distance the finger did.
                float dx = (e.getX() - touchDownPoint.x)/kx;
                float dy = (e.getY() - touchDownPoint.y)/ky;

                //黃色虛線
                float gx = measureMousePoint.x + dx, gy = measureMousePoint.y+ dy;
                // Keeps the cursor 5 px inside the canvas: with width 1000, x0 100 and kx 2 the
                // range is −47.5 to 447.5, i.e. screen 5 to 995.
                gx = Math.min(Math.max(gx, (5-x0)/kx),(canvasWidth-5)/kx-x0/kx);
                gy = Math.min(Math.max(gy, (5-y0)/ky), (canvasHeight-5)/ky-y0/ky);
                measureMousePoint = new PointF(gx, gy);

                if(editPointID != -1){
                    // edit current point
                    PointF point = polygonPoints.get(editPointID);

                    // The selected vertex is moved in place with the same delta and clamp;
                    // setPolygonPoints then rebuilds the segments around it.
                    point.x = Math.min(Math.max((point.x + dx), (5-x0)/kx), (canvasWidth-5)/kx-x0/kx);
                    point.y = Math.min(Math.max((point.y + dy), (5-y0)/ky), (canvasHeight-5)/ky-y0/ky);
                    setPolygonPoints(editPointID, point);
                    touchMode = TouchMode.MOVE;
                }
                if(startPoint!=null && !isfinish){
                    setPolygonPoints(polygonPoints.size()-1, measureMousePoint);
                }
                // Moving the reference makes the next delta relative to this event.
                touchDownPoint.x = e.getX();
                touchDownPoint.y = e.getY();
                break;
            // Lifting ends any drag and clears both the selection and the remembered edit state.
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                editPointID = -1;
                isAlreadyEditPoint = false;
                break;
        }
        return touchMode != TouchMode.NONE;
    }

    /**
     * Strict Euclidean test: a distance exactly equal to dis is not near.
     */
    boolean isNearPoint(PointF point1, PointF point2, int dis){
        //pt1 和 pt2 是否靠得夠近
        return (Math.sqrt((Math.abs(point1.x-point2.x)*Math.abs(point1.x-point2.x)) + (Math.abs(point1.y-point2.y)*Math.abs(point1.y-point2.y))) < dis);
    }

    //長按
    public boolean onLongPress(MotionEvent e, float[] y){
        // On a started polygon, a press on or inside it arms deletion and leaves edit mode.
        // Returns false before a start point exists or when the press misses.
        float x = e.getX(), _y = e.getY();

        float x0=y[2], kx=y[0], y0=y[5], ky=y[4];
        if(startPoint==null){
            return false;
        }
        onDrawing = false;
        if(isInPolygon(x, _y, x0, kx, y0, ky)){
            isDel = true;
            isEdit = false;
            return true;
        }
        return false;
    }

    /**
     * m converts pixels to the reported unit: reportarea = area·m², so 10000 px² with m = 0.01
     * gives 1.00. With vertices present, startPoint is expected to be set.
     */
    public void onDraw(Canvas canvas, float[] y, double m){
        float x0=y[2], kx=y[0], y0=y[5], ky=y[4];
        if(!polygonPoints.isEmpty()){
            Path path = new Path();
            path.reset();
            float firstX = polygonPoints.get(0).x*kx + x0;
            float firstY = polygonPoints.get(0).y*ky + y0;

            path.moveTo(firstX, firstY);
            float sx = (startPoint).x;
            float sy = (startPoint).y;

            int x11 = polygonPoints.size();

            //type==八字
            if(type == 48 || type == 49){
                // Copies vertices into screen space and replaces each y with a degree-10
                // polynomial fit over x. The path runs through the fitted points and is left open.
                polygonPointAvg.clear();
                polygonPointCurFit.clear();
                for (int i=0; i<polygonPoints.size(); i++){
                    PointF polygonPoint = polygonPoints.get(i);
                    float polygonPointX = polygonPoint.x*kx + x0;
                    float polygonPointY = polygonPoint.y*ky + y0;
                    PointF point = new PointF();
                    point.x = polygonPointX;
                    point.y = polygonPointY;
                    polygonPointAvg.add(point);
                }
                CalculateCurveFittingPoint(polygonPointAvg.size());

                for(int i=0; i<polygonPointCurFit.size(); i++){
                    PointF polygonPoint1 = polygonPointCurFit.get(i);
                    path.lineTo(polygonPoint1.x, polygonPoint1.y);
                }
                canvas.drawPath(path, paint);

            }else {
                // Each vertex is followed by its segment samples once three vertices exist. For
                // non-Bézier types the only sample is the vertex itself, so edges stay straight.
                for (int k = 0; k < polygonPoints.size(); k++) {
                    path.lineTo(polygonPoints.get(k).x *kx + x0, polygonPoints.get(k).y *ky +y0);
                    if (polygonPoints.size() >= 3) {
                        for (int cur = 0; cur < allDrawPoint.get(k).size(); cur++) {
                            path.lineTo(allDrawPoint.get(k).get(cur).x *kx + x0, allDrawPoint.get(k).get(cur).y *ky + y0);
                        }
                    }
                }
                //line fur whole polygon finish 點出發
                path.lineTo(firstX, firstY);
                canvas.drawPath(path, paint);
            }
            // Area is recomputed every frame once the polygon is finished or has three vertices,
            // so types 28/30 call the callback on every redraw.
            if(isfinish || polygonPoints.size()>2) {
                area = getArea(x0, kx, y0, ky);
                reportarea =( area) * (float)(m * m);
                if(type == 28 || type == 30){
                    if(hideValue == false){
                        canvas.drawText(_context.getString(R.string.area)+" "+String.format(Locale.ENGLISH, "%.2f", reportarea) + "cm\u00B2", canvasWidth - 91 * 5, textAreaY, areaText);
                    }
                    if(mPolygonCallback != null) {
                        mPolygonCallback.PolygonChange(type, reportarea);
                    }
                }else if(type == 48 || type == 49){
                }else {
                    canvas.drawText(_context.getString(R.string.area)+" "+String.format(Locale.ENGLISH, "%.2f", reportarea) + "cm\u00B2", UiHelper.getMeasureXOffset(), textAreaY, areaText);
                }
            }
        }
        if(startPoint==null) {
            canvas.drawText(_context.getString(R.string.area_tip),
                    (measureMousePoint.x)*kx + x0 + 10, (measureMousePoint.y)*ky + y0 - 10, tipText);
        }else if(!isfinish){
            if(polygonPoints.size()<=2) {
                canvas.drawText(_context.getString(R.string.area_move),
                        (measureMousePoint.x)*kx + x0 + 10, (measureMousePoint.y)*ky + y0 - 10, tipText);
            }else{
                canvas.drawText(_context.getString(R.string.area_end),
                        (measureMousePoint.x)*kx + x0 + 10, (measureMousePoint.y)*ky + y0 - 10, tipText);
            }
        }
        if(isDel){
            // With one or two vertices the delete icon sits on the first vertex. Otherwise it goes
            // 30 px up-left of the smallest sample x and y that getArea stored earlier this frame,
            // and never closer than 20 px to the top or left edge.
            if(polygonPoints.size()==2||polygonPoints.size()==1){
                deleteX = (polygonPoints.get(0).x*kx + x0);
                deleteY = (polygonPoints.get(0).y*ky + y0);
            }else{
                deleteX = (deleteX-30);
                deleteY = (deleteY-30);
            }
            deleteX = Math.max(20, deleteX);
            deleteY = Math.max(20, deleteY);
            // Converted back to image units because drawIcon maps points forward again.
            deletePoint.x = (deleteX-x0)/kx;
            deletePoint.y = (deleteY-y0)/ky;

            drawIcon(canvas, deletePointIcon, deletePoint, kx, ky, x0, y0);
        }
        // While drawing: white dots on vertices plus the cursor icon. In edit mode: tinted vertex
        // icons, with the selected vertex drawn as the orange square.
        if(!isfinish){
            for(int i=0; i<polygonPoints.size(); i++){
                drawIcon(canvas, whitePointIcon, polygonPoints.get(i), kx, ky, x0, y0);
            }
            drawIcon(canvas, mouseIcon, measureMousePoint, kx, ky, x0, y0);
        }
        if(isEdit){
            for(int i=0; i<polygonPoints.size(); i++){
                if(i == editPointID){
                    continue;
                }
                drawIcon(canvas, PointIcon, polygonPoints.get(i), kx, ky, x0, y0);
            }
            if(editPointID!=-1){
                drawIcon(canvas, orangeSquareIcon, polygonPoints.get(editPointID), kx, ky, x0, y0);
            }
        }
    }

    /**
     * Applies the shoelace formula over every segment sample in screen pixels. It starts from the
     * last sample so the final edge closes the loop, and abs ignores winding direction. E.g.
     * (0,0),(10,0),(10,10),(0,10) sums 0+0+50+50 = 100. It also leaves the smallest sample x and y
     * in deleteX and deleteY.
     */
    private float getArea(float x0, float kx, float y0, float ky){
        if(polygonPoints.size()<=2){
            return 0;
        }
        float xx=0,yy=0;
        float tmpx = allDrawPoint.get(allDrawPoint.size()-1).get(allDrawPoint.get(allDrawPoint.size()-1).size()-1).x*kx+x0;
        float tmpy = allDrawPoint.get(allDrawPoint.size()-1).get(allDrawPoint.get(allDrawPoint.size()-1).size()-1).y*ky+y0;
        float tt = 0;
        deleteX=tmpx;
        deleteY=tmpy;
        for(int i=0; i<allDrawPoint.size(); i++){
            for(int j=0; j<allDrawPoint.get(i).size(); j++){
                xx = allDrawPoint.get(i).get(j).x*kx + x0;
                yy = allDrawPoint.get(i).get(j).y*ky + y0;
                float temp = (tmpx*yy - tmpy*xx)/2;
                tt = tt+temp;
                tmpx = xx;
                tmpy = yy;
                deleteX=Math.min(xx, deleteX);
                deleteY=Math.min(yy, deleteY);
            }
        }
        return (float)Math.abs(tt);
    }

    /**
     * Tests whether c lies within dis of segment p1–p2, and the first two checks compare object
     * identity, not coordinates. If the angle at either end exceeds 90°, c projects outside the
     * segment and the result is false. Otherwise the perpendicular distance |p1c|·sin(angle) is
     * compared; for p1=(0,0), p2=(10,0) and c=(5,3) it is 3.
     */
    private boolean isNearLineSeg(PointF c, PointF p1, PointF p2, int dis){
        if(c==p1 || c==p2){
            //是一個頂點
            return true;
        }
        if(p1==p2){
            //直線不存在
            return false;
        }
        PointF p1c = new PointF(c.x-p1.x, c.y-p1.y);
        PointF p1p2 = new PointF(p2.x-p1.x, p2.y-p1.y);
        PointF p2c = new PointF(c.x-p2.x, c.y-p2.y);
        PointF p2p1 = new PointF(p1.x-p2.x, p1.y-p2.y);
        double dotp1 = p1c.x*p1p2.x + p1c.y*p1p2.y;
        double dotp2 = p2c.x*p2p1.x + p2c.y*p2p1.y;
        double cosp1 = dotp1/(Math.sqrt(p1c.x*p1c.x+p1c.y*p1c.y)*Math.sqrt(p1p2.x*p1p2.x+p1p2.y*p1p2.y));
        double cosp2 = dotp2/(Math.sqrt(p2c.x*p2c.x+p2c.y*p2c.y)*Math.sqrt(p2p1.x*p2p1.x+p2p1.y*p2p1.y));
        double rad1 = Math.acos(cosp1);
        double rad2 = Math.acos(cosp2);
        // Either angle being obtuse means the foot of the perpendicular falls beyond an endpoint.
        if(rad1 > Math.PI/2 || rad2 > Math.PI/2){
            //沒有交點
            return false;
        }else{
            double l1 = Math.sqrt(p1c.x*p1c.x+p1c.y*p1c.y) * Math.sin(rad1);
            if((l1<dis)){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Hit test in screen pixels with a 50 px tolerance: first near any sample, then near any edge
     * between consecutive samples, including the step to the next vertex's first sample, then
     * inside by winding angle. An empty sample list counts as a hit.
     */
    private boolean isInPolygon(float x, float y, float x0, float kx, float y0, float ky) {
        //是否點在多邊形的點上
        for(int j=0; j<allDrawPoint.size(); j++){
            for(int k=0; k<allDrawPoint.get(j).size(); k++){
                if(isNearPoint(absToRel(allDrawPoint.get(j).get(k), x0, kx, y0, ky), new PointF(x,y), 50)){
                    return true;
                }
            }
        }

        //是否點在多邊形的線段上
        for(int j=0; j<allDrawPoint.size(); j++){
            for(int k=0; k<allDrawPoint.get(j).size()-1; k++){
                if(isNearLineSeg(new PointF(x,y), absToRel(allDrawPoint.get(j).get(k), x0, kx, y0, ky), absToRel(allDrawPoint.get(j).get(k+1), x0, kx, y0, ky), 50)){
                    return true;
                }
            }
            if(allDrawPoint.get(j).isEmpty()){
                return true;
            }else if(isNearLineSeg(new PointF(x,y), absToRel(allDrawPoint.get(j).get(allDrawPoint.get(j).size()-1), x0, kx, y0, ky), absToRel(allDrawPoint.get((j+1)%allDrawPoint.size()).get(0), x0, kx, y0, ky), 50)){
                return true;
            }
        }

        //在多邊形內部
        float xx0=0,yy0=0;
        // Sums the signed angle turned between vectors from the touch to consecutive samples,
        // starting from the last sample. An enclosed point totals about ±2π and an outside one
        // about 0. Landing on a sample, or collinear with two consecutive samples, counts as a
        // hit.
        float tmpx = allDrawPoint.get(allDrawPoint.size()-1).get(allDrawPoint.get(allDrawPoint.size()-1).size()-1).x *kx+x0 - x;
        float tmpy = allDrawPoint.get(allDrawPoint.size()-1).get(allDrawPoint.get(allDrawPoint.size()-1).size()-1).y *ky+y0 - y;
        double tt = 0;
        for(int j=0; j<allDrawPoint.size(); j++) {
            for (int k = 0; k < allDrawPoint.get(j).size(); k++) {
                xx0 = allDrawPoint.get(j).get(k).x *kx+ x0 - x;
                yy0 = allDrawPoint.get(j).get(k).y *ky+ y0 - y;
                if( (tmpx==0&&tmpy==0) || (xx0==0&&yy0==0)){
                    return true;
                }else{
                    float cross =  tmpx*yy0 - tmpy*xx0;
                    if(cross==0){
                        return true;
                    }else {
                        float sign = cross/Math.abs(cross);
                        float dot = tmpx * xx0 + tmpy * yy0;
                        double dist = Math.sqrt(tmpx * tmpx + tmpy * tmpy) * Math.sqrt(xx0 * xx0 + yy0 * yy0);
                        // Clamped because rounding can push the cosine slightly outside [−1, 1],
                        // where acos gives NaN.
                        double val = Math.max(Math.min(dot/dist, 1.0), -1.0);
                        double temp = sign * Math.acos(val);
                        tt = tt + temp;
                        tmpx = xx0;
                        tmpy = yy0;
                    }
                }
            }
        }
        Log.v("arc:", tt+"");
        //環繞角度總和接近 0 表示點在外部
        if(Math.abs(tt)< 0.6283185307179586){
            return false;
        }
        return true;
    }

    private double pointDist(PointF pt1, PointF pt2){
        return Math.sqrt(Math.pow(pt1.x-pt2.x,2) + Math.pow(pt1.y-pt2.y,2));
    }

    /**
     * Stores vertex n and refreshes the samples that depend on it. For types 28/30 with three or
     * more vertices, it recomputes controls for vertices n−1, n and n+1, then resamples segments
     * n−2 through n+1, which are all that use those controls. Indices wrap. Other types store the
     * vertex as its segment's only sample.
     */
    private void setPolygonPoints(int n, PointF p){
        polygonPoints.set(n, p);
        if(type == 28 || type == 30){
            if(polygonPoints.size()>=3){
                //update current bezier curve point
                for (int k_off = -1; k_off <= 1; k_off++) {
                    int a = Math.floorMod(n - 1 + k_off, polygonPoints.size());
                    int b = Math.floorMod(n + k_off, polygonPoints.size());
                    int c = Math.floorMod(n + 1 + k_off, polygonPoints.size());
                    // For vertex b between a and c, bezierPoint[a][1] is the control arriving at b
                    // and bezierPoint[b][0] the one leaving it; both lie on a line through b
                    // parallel to the a–c chord.
                    bezierPoint.get(a).set(1, updateBezier(polygonPoints.get(c), polygonPoints.get(b), polygonPoints.get(a)));
                    bezierPoint.get(b).set(0, updateBezier(polygonPoints.get(a), polygonPoints.get(b), polygonPoints.get(c)));
                }
                //redraw all aux line for bezier
                for (int k_off = -2; k_off <= 1; k_off++) {
                    int k = Math.floorMod(n + k_off, polygonPoints.size());
                    int p2 = Math.floorMod(n + 1 + k_off, polygonPoints.size());
                    // Segment k's control polygon is vertex k, its two controls, then vertex k+1.
                    ArrayList<PointF> verts = new ArrayList<>(bezierPoint.get(k));
                    verts.add(0, polygonPoints.get(k));
                    verts.add(polygonPoints.get(p2));
                    // bezierCurve returns only interior points, and the straight case keeps none,
                    // so vertex k is put back at the front in both cases.
                    if (nonCurved.contains(k)) {
                        allDrawPoint.get(k).clear();
                    } else {
                        allDrawPoint.set(k, bezierCurve(verts, 20));
                    }
                    allDrawPoint.get(k).add(0, polygonPoints.get(k));
                }
            }
        }else{
            allDrawPoint.get(n).clear();
            allDrawPoint.get(n).add(p);
        }
    }

    /**
     * Appends to all three parallel lists so indices stay aligned. The zero controls and empty
     * sample list are placeholders, so callers set the new index right after.
     */
    private void addPolygonPoints(PointF p){
        polygonPoints.add(p);
        bezierPoint.add(new ArrayList<>(Arrays.asList(new PointF(0,0), new PointF(0, 0))));
        allDrawPoint.add(new ArrayList<PointF>());
    }

    /**
     * Removes index n from all three lists; neighbouring segments keep their old samples until
     * setPolygonPoints runs on an adjacent index.
     */
    private void removePolygonPoints(int n){
        polygonPoints.remove(n);
        bezierPoint.remove(n);
        allDrawPoint.remove(n);
    }

    /**
     * Offsets vertex c against the direction q→p by t = 0.4 × (projection of q→c on q→p)/|q→p|²,
     * returning c − t·(p−q). With a=(0,0), b=(5,5), c=(10,0), updateBezier(a,b,c) gives t=0.2 and
     * (7,5) toward c, while updateBezier(c,b,a) gives (3,5) toward a.
     */
    private PointF updateBezier(PointF p, PointF c, PointF q){
        PointF pc = new PointF(p.x-q.x, p.y-q.y);
        PointF qc = new PointF(c.x-q.x, c.y-q.y);
        float t = (pc.x*qc.x+pc.y*qc.y)/(pc.x*pc.x+pc.y*pc.y)*0.4f;
        return new PointF(c.x+(-t)*pc.x, c.y+(-t)*pc.y);
    }

    /**
     * Evaluates the degree n = p.size()−1 Bézier in Bernstein form, ΣC(n,j)(1−u)^(n−j)u^j·p_j, at
     * u = i/step for i = 1…step−1. Endpoints are excluded, so step 20 yields 19 points; comArr
     * limits p to 10 points.
     */
    private ArrayList<PointF> bezierCurve(ArrayList<PointF> p, int step){
        int n = p.size()-1;
        ArrayList<PointF> result = new ArrayList<>();
        for(int i=1; i<step; i++){
            PointF point = new PointF(0, 0);
            double u = 1.0 * i / step;
            for(int j=0; j<=n; j++){
                point.x += comArr[n][j]*p.get(j).x * Math.pow(1-u, n-j) * Math.pow(u, j);
                point.y += comArr[n][j]*p.get(j).y * Math.pow(1-u, n-j) * Math.pow(u, j);
            }
            result.add(point);
        }
        return result;
    }


    /**
     * Screen pixels to image coordinates, the inverse of absToRel.
     */
    private PointF relToAbs(PointF a, float x0, float kx, float y0, float ky){
        return new PointF((a.x-x0)/kx, (a.y-y0)/ky);
    }


    /**
     * Image coordinates to screen pixels, the same mapping onDraw applies inline.
     */
    private PointF absToRel(PointF a, float x0, float kx, float y0, float ky){
        return new PointF(a.x*kx+x0, a.y*ky+y0);
    }

    public boolean isOnDrawing(){
        return onDrawing;
    }

    /**
     * Two decimals in English formatting so the separator is a dot on any device locale; reflects
     * the latest onDraw.
     */
    public String getReportArea(){
        return String.format(Locale.ENGLISH,"%.2f", reportarea);
    }
    public float getArea(){ return area;}

    public boolean getFinish(){
        return isfinish;
    }

    /**
     * SRC_IN keeps only the source alpha and fills it with tintColor, so the icon shape survives
     * in one colour. Returns a new bitmap of the same size and config, or null for null input.
     */
    public static Bitmap tintBitmap(Bitmap inputBitmap, int tintColor) {
        if (inputBitmap == null) {
            return null;
        }
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), inputBitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inputBitmap, 0, 0, paint);
        return outputBitmap;
    }

    public boolean getDoDelet(){
        return doDelet;
    }

    /**
     * Centres the bitmap on the point's screen position; a null point draws nothing.
     */
    void drawIcon(Canvas canvas, Bitmap icon, PointF measurePoint, float kx, float ky, float x0, float y0){
        if(measurePoint!=null){
            float midPointX = measurePoint.x*kx + x0;
            float midPointY = measurePoint.y*ky + y0;
            canvas.drawBitmap(icon, midPointX-icon.getWidth()/2f, midPointY-icon.getHeight()/2f, null);
        }
    }

    public void initPolygonDataCallback(PolygonCallback c) {
        this.mPolygonCallback = c;
    }

    /**
     * Converts dp to pixels rounded half up: 10 dp at density 2.75 gives 27.5+0.5, truncated to
     * 28.
     */
    private int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5F);
    }


    /**
     * Returns the list itself, so the caller sees later edits.
     */
    public ArrayList<PointF> getPolygonPoints(){
        return polygonPoints;
    }

    public PointF getPolygonStartPoint(){
        return startPoint;
    }

    public PointF getPolygonMeasureMousePoint(){
        return measureMousePoint;
    }

    public int getPolygonColor(){
        return color;
    }

    /**
     * Bounds used by the cursor clamp in onTouchEvent and by the area text position.
     */
    public void setCanvasWandH(int w, int h){
        canvasWidth = w;
        canvasHeight = h;
    }

    public void setHideValue(boolean hide){
        hideValue = hide;
    }
    public void setDashPathEffectStyle(boolean isSolid){
        if(isSolid){
            dashPathEffect = new DashPathEffect(new float[]{10,0},0);
        }else {
            dashPathEffect = new DashPathEffect(new float[]{10, 80}, 0);
        }
    }
    /**
     * Expects polygonPointCurFit empty and polygonPointAvg holding num screen points, since onDraw
     * clears both first. The added entries are the same objects as in polygonPointAvg, so fitted
     * values change those copies, never polygonPoints.
     */
    public void CalculateCurveFittingPoint(int num){
        polygonPointCurFit.addAll(polygonPointAvg);

        double[] x = new double[num];
        double[] y = new double[num];
        double[] x_fit = new double[num];
        double[] y_fit = new double[num];

        for (int i = 0; i < num; i++) {
            x[i] = polygonPointAvg.get(i).x;
            y[i] = polygonPointAvg.get(i).y;
        }

        // 创建一个加权观测点对象
        WeightedObservedPoints points = new WeightedObservedPoints();
        // Unit-weight least-squares fit of y as a degree-10 polynomial in x, so each x gets
        // exactly one fitted y.
        for (int i = 0; i < num; i++) {
            points.add(x[i], y[i]);
        }
        // 创建拟合器对象
        PolynomialCurveFitter fitter = PolynomialCurveFitter.create(10);

        // 使用拟合器进行拟合
        double[] coefficients = fitter.fit(points.toList());

        // 计算拟合结果
        for (int i = 0; i < num; i++) {
            // x is kept and y replaced, so points keep their horizontal position and move only
            // vertically.
            x_fit[i] = x[i];
            y_fit[i] = calculatePolynomial(coefficients, x_fit[i]);
            polygonPointCurFit.get(i).x = (float) x_fit[i];
            polygonPointCurFit.get(i).y = (float) y_fit[i];
        }
    }
    /**
     * coefficients[i] multiplies x^i, lowest degree first, as the fitter returns them: {1,2,3} at
     * x=2 gives 1+4+12 = 17.
     */
    private  double calculatePolynomial(double[] coefficients, double x) {
        double result = 0.0;
        for (int i = 0; i < coefficients.length; i++) {
            result += coefficients[i] * Math.pow(x, i);
        }
        return result;
    }
}
