/*
 * Shows a two-point distance measurement over a zoomable image, then estimates an age and a due
 * date from that distance. Points are kept in image coordinates. Every entry point takes the
 * view's matrix values and converts points to screen space as image × scale + translate. init sets
 * up paints, icons and the per-type formula. startOBFeline or startImportOBFeline places the
 * endpoints, then onDraw and onTouchEvent run for each frame and gesture. A long press on the
 * midpoint shows a delete icon, and a later tap on that icon raises the flag read by getDoDelete.
 * calAge is a one-shot flag: setting it makes the next onDraw recompute the age from the current
 * distance.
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
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class OBFelineView extends MeasurementManagerView {
    private Context _context;

    private Paint paint;
    private Paint labelPaint;
    private Path mPath;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private AddIconOnEnd midBall;
    Paint endPoints;
    private Point pointMid;
    /**
     * Index of the endpoint being dragged; ACTION_DOWN resets it to -1 when no endpoint is hit, so
     * ACTION_MOVE leaves the points alone.
     */
    private int balID = 0;
    Point point1, point2;
    enum   TouchMode {NONE, MOVE, DRAG}  //模式 初始 移動 拖拉
    private TouchMode  touchMode = TouchMode.NONE;
    private int mOffsetX;
    private int mOffsetY;
    private float mMotionDownX;
    private float mMotionDownY;
    private float mScrollX;
    private float mScrollY;

    private Point  pointDelete;
    private DeleteIcons deleteBall;
    private boolean canDelete = false;
    private double radCircle ;
    private boolean doDelete = false;
    private DisplayMetrics displayMetrics;
    private Canvas canvas;

    Paint textDraw;

    private double distance = 0;
    private String distanceValue;
    private String distanceTextNum;
    private String distanceTextIdx;

    private int color;
    private boolean calAge = false;
    private String ageValue = "---";
    private String eddValue = "---";
    private double age;
    private int canvasWidth, canvasHeight;
    private int deleteBallID;
    private int OBType;
    private String OBTypeName = "";
    /**
     * Default linear age formula (distance × 1 + 0), kept when initChart does not recognise the
     * type.
     */
    private int mGAMultiplier = 1, mGABase = 0;
    // 紀錄數值的狀態
    private int measureValueCnt = 2;

    /**
     * Must run before any other method, since it creates every Paint, the two endpoint icons and
     * the midpoint icon. The type passed here picks the label and formula in initChart and the
     * tool name in toExportJson.
     */
    public void init(Context context, int OBType) {
        this._context = context;
        this.OBType = OBType;

        textDraw = new Paint();
        textDraw.setColor(Color.GREEN);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40.0f);

        displayMetrics = context.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);               //抗鋸齒
        paint.setColor(Color.GREEN);           //設置線條的顏色
        paint.setStrokeWidth(2);
        // Dashed stroke: 5 px drawn, 20 px gap, starting at phase 10; used only for the connecting
        // line.
        paint.setPathEffect(new DashPathEffect(new float[]{5,20},10));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);               //抗鋸齒
        labelPaint.setTextSize(25);
        labelPaint.setColor(Color.GREEN);           //設置文字的顏色
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeWidth(2);
        distance = 0;
        mPath = new Path();
        endPoints = new Paint();
        point1 = new Point();
        point2 = new Point();
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, point2));

        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid, 0);
        // The drag offset is 17 dp in pixels, for example 34 at density 2.0.
        mOffsetX = dip2px(_context,17);
        mOffsetY = dip2px(_context,17);

        initChart(OBType);
    }

    /**
     * Places a default 100 px horizontal segment one third of the way into the visible canvas.
     * Screen positions are mapped back through the matrix. Example: sw=900, sh=600, scale 1, no
     * translation gives point1 (300,200), point2 (400,200) and midpoint (350,200). With scale 2
     * and transX 100, point1.x becomes (300−100)/2 = 100.
     */
    public void startOBFeline(int sw, int sh, float[] matrixValues) {
        float TransX = matrixValues[Matrix.MTRANS_X];
        float ScaleX = matrixValues[Matrix.MSCALE_X];
        float TransY = matrixValues[Matrix.MTRANS_Y];
        float ScaleY = matrixValues[Matrix.MSCALE_Y];
        canvasWidth = sw;
        canvasHeight = sh;
        int x = 0, y = 0;
        x = (sw / 3);
        y = (sh / 3);


        point1.x = (int) (((float)(x) - TransX) / ScaleX);
        point1.y = (int) (((float)(y) - TransY) / ScaleY);
        point2.x = (int) (((float)(x + 100) - TransX) / ScaleX);
        point2.y = (int) (((float)(y) - TransY) / ScaleY);

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        // Makes the first onDraw compute the age for the new segment.
        calAge = true;
    }

    /**
     * Restores saved endpoints, which are taken as image coordinates with no matrix mapping. The
     * midpoint and age are then derived exactly as for a fresh start.
     */
    public void startImportOBFeline(int width, int height, int p1x, int p1y, int p2x, int p2y) {
        canvasWidth = width;
        canvasHeight = height;

        point1.x = p1x;
        point1.y = p1y;
        point2.x = p2x;
        point2.y = p2y;

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        calAge = true;
    }

    /**
     * Distance is the on-screen pixel length of the segment times radio and is labelled cm. It
     * therefore depends on both the zoom in matrixValues and radio, and it is recomputed and
     * stored on every frame for getDistance and getDistanceValue.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double radio) {
        //draw text
        float TransX = matrixValues[Matrix.MTRANS_X];
        float ScaleX = matrixValues[Matrix.MSCALE_X];
        float TransY = matrixValues[Matrix.MTRANS_Y];
        float ScaleY = matrixValues[Matrix.MSCALE_Y];
        float x1 = point1.x * ScaleX + TransX;
        float y1 = point1.y * ScaleY + TransY;
        float x2 = point2.x * ScaleX + TransX;
        float y2 = point2.y * ScaleY + TransY;

        distance = Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2)) * radio;
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);
        canvas.drawText(OBTypeName + " " + distanceValue + "cm", UiHelper.getMeasureXOffset(), textDistanceY, textDraw);
        // While an endpoint is being dragged the age shows "---" and is not recomputed. It is
        // refreshed once after ACTION_UP or ACTION_CANCEL sets calAge.
        if (touchMode == TouchMode.DRAG) {
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " ---", UiHelper.getMeasureXOffset(), textDistanceY + 50, textDraw);
        }
        else {
            if (calAge == true) {
                calAge = false;
                ageValue = calculateAge(distance);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue, UiHelper.getMeasureXOffset(), textDistanceY + 50, textDraw);
        }

        //draw 線
        if (touchMode == TouchMode.MOVE || touchMode == TouchMode.DRAG) {
            mPath.reset();
            mPath.moveTo(x1, y1);
            mPath.lineTo(x2, y2);
            canvas.drawPath(mPath, paint);
        }

        //draw 端點十字
        for (PlusIcons icons : plusIcons) {
            float x, y;
            x = icons.getX() * ScaleX + TransX;
            y = icons.getY() * ScaleY + TransY;

            // Every icon is centred using the first icon's width, which assumes both bitmaps share
            // one size.
            float left = x - plusIcons.get(0).getWidthOfBall() / 2;
            float top = y - plusIcons.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(icons.getBitmap(), left, top, endPoints);
        }
        //midBall
        int mx = pointMid.x;
        int my = pointMid.y;
        int mWidth = midBall.getWidthOfBall() / 2;
        int mHeight = midBall.getWidthOfBall() / 2;

        //畫text
        canvas.drawText(OBTypeName, x1, y1 - plusIcons.get(0).getWidthOfBall() / 2.0f, labelPaint);
        canvas.drawText(OBTypeName, x2, y2 - plusIcons.get(1).getWidthOfBall() / 2.0f, labelPaint);

        // The delete icon follows the chosen endpoint, placed 10 image units above it. setX and
        // setY write into pointDelete, the Point that DeleteIcons holds, which is then mapped to
        // screen and drawn centred.
        if (canDelete == true) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);
            float x = pointDelete.x * ScaleX + TransX;
            float y = pointDelete.y * ScaleY + TransY;
            float left = x - deleteBall.getWidthOfBall() / 2;
            float top = y - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), left, top, endPoints);
        }
    }

    /**
     * Returns true when a touch hits an endpoint or the midpoint, and always on ACTION_UP or
     * ACTION_CANCEL; otherwise false. Movement is measured from the down position stored in
     * mMotionDown and mScroll, not from the previous event, so rounding does not accumulate.
     */
    public boolean onTouchEvent(MotionEvent ev, float[] matrixValues) {
        boolean isOn = false;
        float TransX = matrixValues[Matrix.MTRANS_X];
        float ScaleX = matrixValues[Matrix.MSCALE_X];
        float TransY = matrixValues[Matrix.MTRANS_Y];
        float ScaleY = matrixValues[Matrix.MSCALE_Y];
        float balX, balY;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                double mRadCircle = 0;
                balID = -1;
                //判斷點是否在端點範圍
                for (PlusIcons icons : plusIcons) {
                    balX = ((icons.getX()) * ScaleX + TransX);
                    balY = ((icons.getY()) * ScaleY + TransY);
                    mRadCircle = Math.sqrt(Math.pow((balX - x), 2) + Math.pow(balY - y, 2));
                    // While the delete icon is showing, any tap clears it. A tap within range of
                    // the endpoint that carries it also sets doDelete and swaps in the second
                    // delete bitmap.
                    if (canDelete == true && icons.getID() == deleteBallID) {
                        if (mRadCircle < icons.getWidthOfBall() * 2) { //選取點範圍
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelete = true;
                            canDelete = false;
                        }
                        else {
                            canDelete = false;
                        }
                    }

                    if (mRadCircle < icons.getWidthOfBall() * 2) { //選取點範圍
                        balID = icons.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = icons.getX();
                        mScrollY = icons.getY();
                        break;
                    }
                }
                //判斷midball
                balX = pointMid.x * ScaleX + TransX;
                balY = pointMid.y * ScaleY + TransY;
                mRadCircle = Math.sqrt(Math.pow((balX - x), 2) + Math.pow(balY - y, 2));

                if (mRadCircle < midBall.getWidthOfBall() * 2) { //選取點範圍
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.MOVE) { //代表是移動全部
                    // New midpoint equals the start midpoint plus the finger delta divided by
                    // scale, which converts screen pixels to image units.
                    float edX = mScrollX + (x - mMotionDownX) / ScaleX;
                    float edY = mScrollY + (y - mMotionDownY) / ScaleY;
                    float changeX = edX - pointMid.x;
                    float changeY = edY - pointMid.y;

                    //限制端點在畫布範圍內
                    for (PlusIcons icons : plusIcons) {
                        if (icons.getX() + changeX < (0.0f - TransX) / ScaleX) {
                            changeX = (0.0f - TransX) / ScaleX - icons.getX();

                        } else if (icons.getX() + changeX > (canvasWidth - TransX) / ScaleX) {
                            changeX = (canvasWidth - TransX) / ScaleX - icons.getX();

                        }
                        if (icons.getY() + changeY < (0.0f - TransY) / ScaleY) {
                            changeY = (0.0f - TransY) / ScaleY - icons.getY();
                        } else if (icons.getY() + changeY > (canvasHeight - TransY) / ScaleY) {
                            changeY = (canvasHeight - TransY) / ScaleY - icons.getY();
                        }
                    }

                    for (PlusIcons icons : plusIcons) {
                        // The int casts truncate, so very small finger motions at high zoom may
                        // not move the points at all.
                        icons.setX(icons.getX() + (int) changeX);
                        icons.setY(icons.getY() + (int) changeY);
                    }

                    // The midpoint is rebuilt from point1 and point2 rather than shifted, so it
                    // always sits at their integer average.
                    pointMid.x = (point1.x + point2.x) /2;
                    pointMid.y = (point1.y + point2.y) /2;
                }

                else if (touchMode == TouchMode.DRAG) {
                    if (balID > -1) {
                        // Subtracting the 17 dp offset, converted to image units, places the
                        // dragged endpoint up and to the left of where the finger's delta alone
                        // would put it. The point therefore jumps by that amount on the first move
                        // event.
                        float edX = mScrollX + (x - mMotionDownX) / ScaleX - mOffsetX / ScaleX;
                        float edY = mScrollY + (y - mMotionDownY) / ScaleY - mOffsetY / ScaleY;

                        // Clamps the endpoint to the visible canvas, tested in screen space and
                        // then converted back to image coordinates.
                        if (edX * ScaleX + TransX < 0.0f)
                            edX = (0.0f - TransX) / ScaleX;
                        else if (edX * ScaleX + TransX > canvasWidth)
                            edX = (canvasWidth - TransX) / ScaleX;
                        if (edY * ScaleY + TransY < 0.0f)
                            edY = (0.0f - TransY) / ScaleY;
                        else if (edY * ScaleY + TransY > canvasHeight)
                            edY = (canvasHeight - TransY) / ScaleY;


                        plusIcons.get(balID).setX((int) edX);
                        plusIcons.get(balID).setY((int) edY);

                        pointMid.x = (point1.x + point2.x) /2;
                        pointMid.y = (point1.y + point2.y) /2;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                // Finishing any gesture asks the next onDraw to recompute the age from the final
                // distance.
                calAge = true;
                return true;
        }
        isOn = (touchMode != TouchMode.NONE);
        return isOn;
    }

    /**
     * Shows the delete icon only when the long press lands within twice the first endpoint icon's
     * width of the midpoint. The icon is attached to the endpoint with the smaller y, which is the
     * upper one on screen when scale is positive, or to point2 when the two y values are equal.
     * Always returns true.
     */
    public boolean onLongPress(MotionEvent ev, float[] matrixValues) {
        float TransX = matrixValues[Matrix.MTRANS_X];
        float ScaleX = matrixValues[Matrix.MSCALE_X];
        float TransY = matrixValues[Matrix.MTRANS_Y];
        float ScaleY = matrixValues[Matrix.MSCALE_Y];
        double iconRadCircle;
        float balX, balY;
        float x = ev.getX();
        float y = ev.getY();

        balX = pointMid.x * ScaleX + TransX;
        balY = pointMid.y * ScaleY + TransY;
        iconRadCircle = Math.sqrt(Math.pow((balX - x), 2) + Math.pow(balY - y, 2));
        radCircle = Math.sqrt(Math.pow((balX - x), 2) + Math.pow(balY - y, 2));

        if (iconRadCircle < plusIcons.get(0).getWidthOfBall() * 2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelete = true;
            if (point1.y < point2.y)
                deleteBallID = 0;
            else
                deleteBallID = 1;
        }

        return true;
    }

    public void setMeasureColor(int color) {
        this.color = color;
        paint.setColor(color);
        textDraw.setColor(color);
        labelPaint.setColor(color);
        setPlusIconsRes(color);
    }

    //切換icon的顏色
    private void setPlusIconsRes(int color) {
        if (color == Color.YELLOW) {
            // #FFFF00
            for (int i = 0; i < plusIcons.size(); ++i) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
        } else if (color == Color.GREEN || color == Color.parseColor("#84fc5d")) {
            // #00FF00
            for (int i = 0; i < plusIcons.size(); ++i) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
        } else if (color == Color.MAGENTA) {
            // #FF00FF
            for (int i = 0; i < plusIcons.size(); ++i) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
        } else if (color == Color.parseColor("#FFB33D")) {
            // #FFB33D
            for (int i = 0; i < plusIcons.size(); ++i) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster_orange);
            }
        } else {
            for (int i = 0; i < plusIcons.size(); ++i) {
                plusIcons.get(i).setBitmap(R.drawable.ic_add_raster);
            }
        }
    }

    public float getDistance() {
        return (float) distance;
    }

    //是否可以刪除
    public boolean getDoDelete() {
        return doDelete;
    }

    public void setDistanceTextNum (String distanceTextNum) {
        this.distanceTextNum = distanceTextNum;
    }

    public void setDistanceTextIdx (String distanceTextIdx) {
        this.distanceTextIdx = distanceTextIdx;
    }

    public String getDistanceValue() {
        return distanceValue;
    }

    public String getFetalAge() {
        return ageValue;
    }

    /**
     * Returns the unrounded day count from the last calculation as text, or "---" before any age
     * has been computed.
     */
    public String getAge() {
        if (ageValue.equals("---"))
            return "---";
        else
            return age + "";
    }

    public String getEDDAge() {
        return eddValue;
    }

    /**
     * Types 62 and 63 set the label and the formula age = distance × multiplier + base. Any other
     * type keeps an empty label and the default formula.
     */
    private void initChart(int OBType) {
        switch (OBType) {
            case 62:
                OBTypeName = _context.getString(R.string.ob_hd);
                mGAMultiplier = 25;
                mGABase = 3;
                break;
            case 63:
                OBTypeName = _context.getString(R.string.ob_bd);
                mGAMultiplier = 11;
                mGABase = 21;
                break;
        }
    }

    /**
     * Rounds the day count and splits it into weeks and days. It also refreshes eddValue as a side
     * effect. Example for type 62 with distance 2.0: 2.0×25+3 = 53 days, shown as "7W 4D".
     */
    private String calculateAge(double objectDistance) {
        age = objectDistance * mGAMultiplier + mGABase ;
        int ageInt = (int) Math.round(age);
        int weeks = ageInt / 7;
        int days = ageInt % 7;

        eddValue = calculateEDD(ageInt);

        return weeks + "W" + " " + days + "D";
    }

    /**
     * Due date is today plus (65 − age) days, formatted as month/day/year. Example: age 53 gives
     * 12 days from now, and an age above 65 gives a date in the past.
     */
    private String calculateEDD(int ageInt) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        int daysTOEDD = 65 - ageInt;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysTOEDD);
        return sdf.format(calendar.getTime());
    }

    private int dip2px(Context context, float dpValue) {

        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values.
        return(int) (dpValue * scale + 0.5f);

    }

    /**
     * Holds the delete marker's bitmap and the Point it is drawn at. The Point is the caller's own
     * object, so setX and setY move pointDelete in the outer view.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Context mContext;
        Point point;

        private DeleteIcons(Context mContext, int decodeSource, Point mPoint) {

            bitmap = BitmapFactory.decodeResource(mContext.getResources(), decodeSource);
            this.mContext = mContext;
            point = mPoint;
        }

        private int getWidthOfBall() {

            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Decodes a new bitmap from resources on each call, replacing the current one.
         */
        public void setDeleteBitmap(int decodeSource) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), decodeSource);
        }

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
     * Updates the canvas size used for clamping in onTouchEvent, for example after the view is
     * resized.
     */
    public void  setCanvasWandH(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public Point getMeasurePoint1() {
        return point1;
    }

    public Point getMeasurePoint2() {
        return point2;
    }

    public int getMeasureColor(){
        return color;
    }

    // 取得所量測的數值狀態
    @Override
    public int getMeasureValueCnt(){
        return measureValueCnt;
    }

    /**
     * Exports the endpoints in image coordinates, the last drawn distance, the colour and the age
     * text. Types other than 62 and 63 export an empty tool name.
     */
    @Override
    public JSONObject toExportJson(){
        JSONObject json = null;

        String tool = "";
        switch (OBType){
            case 62:
                tool = "Distance_OB_FELINE_HD";
                break;

            case 63:
                tool = "Distance_OB_FELINE_BD";
                break;
        }

        json = JsonData.getDistanceWithOBGA(tool, getMeasurePoint1().x, getMeasurePoint1().y, getMeasurePoint2().x, getMeasurePoint2().y,
                getDistance(), getMeasureColor(), "cm", getFetalAge());

        return json;
    }
}
