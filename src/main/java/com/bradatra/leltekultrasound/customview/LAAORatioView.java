/*
 * Lets the user place and measure three vertical caliper lines labelled LA, AO and AV over a
 * zoomable image, and prints each length plus the LA to AO ratio. The host must call init first,
 * then startMeasure or setCanvasWandH with the canvas size and a transform array, and then forward
 * onDraw, onTouchEvent and onLongPress with that same array. Each line is a pair of PlusIcons
 * endpoints plus a midpoint handle, all kept in image coordinates and mapped to screen as value
 * times m[0] plus m[2] for x and value times m[4] plus m[5] for y. Touching a midpoint moves the
 * whole pair and touching an endpoint drags just that end. A long press on a midpoint shows a
 * delete marker, and the host reads its confirmation through getDoDelet. The halfCanvasHeight flag
 * selects a compact layout with vertical-only dragging, smaller text and labels along the bottom
 * edge.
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

import java.util.ArrayList;
import java.util.Locale;

/**
 * A plain helper object, not a View subclass: a host view owns the canvas and passes every draw
 * and touch event in.
 */
public class LAAORatioView {
    /**
     * Set by onLongPress when a midpoint handle is long-pressed. While true, onDraw shows the
     * delete marker, and the next touch-down either confirms it by setting doDelet or dismisses
     * it.
     */
    private boolean canDelet = false;
    /**
     * Becomes true once the user taps the delete marker. Only startMeasure clears it, and the host
     * reads it through getDoDelet.
     */
    private boolean doDelet = false;
    private DisplayMetrics displayMetrics;
    private Context _context;
    private TouchMode touchMode = TouchMode.NONE;
    private Paint paint, mTextPaint1, mTextPaint2, mTextPaint3, paintFlow;
    private Path mPath;
    /**
     * Each list holds the two endpoints of one line, with ids 0 and 1. Those ids double as list
     * indexes in onTouchEvent and in the drag-boundary helpers.
     */
    private ArrayList<PlusIcons> plusIconsLA = new ArrayList<>();
    private ArrayList<PlusIcons> plusIconsAO = new ArrayList<>();
    private ArrayList<PlusIcons> plusIconsAV = new ArrayList<>();

    /**
     * Midpoint handles for each line. They are drawn only in the compact layout, but onTouchEvent
     * and onLongPress hit-test their Points in both layouts.
     */
    private AddIconOnEnd lineLAMidBall;
    private AddIconOnEnd lineAOMidBall;
    private AddIconOnEnd lineAVMidBall;
    private DeleteIcons deleteBall;

    /**
     * Index into the touched line's endpoint list, or -1 when the touch-down hit no endpoint.
     */
    private int balID = 0;
    /**
     * Line the current gesture acts on: 1 for LA, 2 for AO, 3 for AV, and -1 for none.
     */
    private int lineID = 0;
    /**
     * Screen-pixel gap subtracted from a dragged endpoint so it lands above the finger; init sets
     * it from dp.
     */
    private int mOffsetX, mOffsetY;
    /**
     * Image-space position of the grabbed item at touch-down; each move adds the finger's travel,
     * divided by the scale, to this value.
     */
    private float mScrollX;
    private float mScrollY;
    /**
     * Raw screen coordinates of the touch-down, used to measure finger travel during a move.
     */
    private float mMotionDownX;
    private float mMotionDownY;
    /**
     * Endpoint index, within the long-pressed line, that the delete marker sits above.
     */
    private int deleteBallID = 0;

    /**
     * Line whose dashed guide onDraw paints: 0 for none, 1 for LA, 2 for AO, 3 for AV. Touch-down
     * sets it and touch-up clears it.
     */
    private int showDash = 0;

    private int canvasWidth, canvasHeight;
    /**
     * Space kept free at the bottom for the compact labels: 80 px when a status bar is shown,
     * otherwise 0.
     */
    private int marginBottom;
    /**
     * color1 drives the AO and ratio labels, color2 drives AV and color3 drives LA;
     * setMeasureColor assigns them.
     */
    private int color1, color2, color3;
    /**
     * Line (1 LA, 2 AO, 3 AV) whose endpoint carries the delete marker; any other value is treated
     * as AV when drawing.
     */
    private int deleteLineID;

    /**
     * Baseline of the first label in the full layout; the next three labels sit 50, 100 and 150 px
     * below it.
     */
    private float textDistanceY;

    /**
     * Full-height ends of each line in image space; startMeasure places them at the top and bottom
     * of the canvas.
     */
    Point lineLAStart, lineLAEnd, lineAOStart,
            lineAOEnd, lineAVStart, lineAVEnd;
    /**
     * These Point objects are shared by reference with the PlusIcons built in init. Moving an icon
     * therefore moves its Point, and the midpoints are recomputed from these Points after each
     * drag.
     */
    Point lineLAMidStart, lineLAMidEnd, lineAOMidStart,
            lineAOMidEnd, lineAVMidStart, lineAVMidEnd;

    private Point pointDelete;
    /**
     * Midpoint Points that the handles are built around; startMeasure and the drag code keep them
     * at the mean of each line's two ends.
     */
    private Point lineLAMid, lineAOMid, lineAVMid;

    private Canvas canvas;
    Paint endPoints;
    private double radCircle;
    private double LA_distance, AO_distance, AV_distance;
    String textStr1 = "LA";
    String textStr2 = "AO";
    String textStr3 = "AV";

    float textHeight1, textHeight2, leftX1, leftX2, textWidth1, textWidth2, centerY1, centerY2;
    /**
     * Extra hit margin in pixels added to the left of a label by isInsideTheTag.
     */
    int spaceWidth = 60;
    /**
     * Chooses the compact layout; set once in init.
     */
    boolean halfCanvasHeight = false;

    /**
     * Must run before any other method, because it creates every Point, Paint and icon they
     * dereference. The endpoint Points are created first and then handed to the PlusIcons, so both
     * refer to the same objects. Running init again builds fresh objects and clears the lists, so
     * each list once more holds exactly two icons.
     */
    public void init(Context mContext, boolean b) {
        this._context = mContext;
        halfCanvasHeight = b;
        displayMetrics = mContext.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        // Dash pattern of 5 px on, 20 px off, with a phase of 10, for the guide line drawn while a
        // line is being touched.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));
        mTextPaint1 = new Paint();
        mTextPaint1.setTextSize(40);
        mTextPaint1.setAntiAlias(true);
        mTextPaint1.setColor(Color.GREEN);
        mTextPaint2 = new Paint();
        mTextPaint2.setTextSize(40);
        mTextPaint2.setAntiAlias(true);
        mTextPaint2.setColor(Color.YELLOW);
        mTextPaint3 = new Paint();
        mTextPaint3.setTextSize(40);
        mTextPaint3.setAntiAlias(true);
        mTextPaint3.setColor(Color.MAGENTA);
        // The compact layout shrinks all three label paints from 40 to 25.
        if (b) {
            mTextPaint1.setTextSize(25);
            mTextPaint2.setTextSize(25);
            mTextPaint3.setTextSize(25);
        }
        paintFlow = new Paint();
        paintFlow.setStyle(Paint.Style.STROKE);
        paintFlow.setStrokeJoin(Paint.Join.ROUND);
        paintFlow.setAntiAlias(true);
        paintFlow.setColor(Color.GREEN);
        paintFlow.setStrokeWidth(2f);
        paintFlow.setPathEffect(new DashPathEffect(new float[]{5, 10}, 10));
        mPath = new Path();
        endPoints = new Paint();

        lineLAStart = new Point();
        lineLAMidStart = new Point();
        lineLAMidEnd = new Point();
        lineLAEnd = new Point();
        lineAOStart = new Point();
        lineAOMidStart = new Point();
        lineAOMidEnd = new Point();
        lineAOEnd = new Point();
        lineAVStart = new Point();
        lineAVMidStart = new Point();
        lineAVMidEnd = new Point();
        lineAVEnd = new Point();

        // Icons must be added in pairs. The static counter in PlusIcons hands out id 0 and then id
        // 1, and that id is later used as the index into this list.
        plusIconsLA.clear();
        plusIconsLA.add(new PlusIcons(mContext, R.drawable.ic_add_raster_magenta, lineLAMidStart));
        plusIconsLA.add(new PlusIcons(mContext, R.drawable.ic_add_raster_magenta, lineLAMidEnd));
        plusIconsAO.clear();
        plusIconsAO.add(new PlusIcons(mContext, R.drawable.ic_add_raster_green, lineAOMidStart));
        plusIconsAO.add(new PlusIcons(mContext, R.drawable.ic_add_raster_green, lineAOMidEnd));
        plusIconsAV.clear();
        plusIconsAV.add(new PlusIcons(mContext, R.drawable.ic_add_raster_yellow, lineAVMidStart));
        plusIconsAV.add(new PlusIcons(mContext, R.drawable.ic_add_raster_yellow, lineAVMidEnd));

        lineLAMid = new Point();
        lineLAMidBall = new AddIconOnEnd(mContext, R.drawable.ic_ecllipse_end_magenta, lineLAMid, 0);
        lineAOMid = new Point();
        lineAOMidBall = new AddIconOnEnd(mContext, R.drawable.ic_ecllipse_end_green, lineAOMid, 1);
        lineAVMid = new Point();
        lineAVMidBall = new AddIconOnEnd(mContext, R.drawable.ic_ecllipse_end_yellow, lineAVMid, 2);

        // The compact layout lifts dragged endpoints farther from the finger. For example, at
        // density 2.0, 35 dp gives 70 px, against 34 px for 17 dp.
        if (b) {
            mOffsetY = dip2px(_context, 35f);
            mOffsetX = dip2px(_context, 35f);
        } else {
            mOffsetX = dip2px(_context, 17f);
            mOffsetY = dip2px(_context, 17f);
        }
    }

    /**
     * Resets all three lines to default spots for the given canvas and clears any guide line or
     * confirmed delete. Screen positions become image positions by subtracting the offset and
     * dividing by the multiplier, the inverse of the mapping onDraw uses. LA sits 100 px right of
     * the horizontal centre, AO 100 px left of it, and AV on it. For a 900 px tall canvas under an
     * identity transform, the AV and AO ends start at 165 and 675 and the LA ends at 225 and 375.
     */
    public void startMeasure(int canvasWidth, int canvasHeight, float[] m, boolean isShowStatusBar) {
        // Despite the names, scaleX (m[2]) is the x offset, scaleY (m[0]) the x multiplier, posX
        // (m[5]) the y offset and posY (m[4]) the y multiplier. Every method in the class reads
        // the array this same way.
        float scaleX = m[2], scaleY = m[0];
        float posX = m[5], posY = m[4];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.marginBottom = isShowStatusBar ? 80 : 0;

        // Integer division, so an odd width or a height that is not a multiple of 3 loses its
        // remainder before positioning.
        int x = canvasWidth / 2, y = canvasHeight / 3;
        //AV
        lineAVStart.x = (int) ((x - scaleX) / scaleY);
        lineAVStart.y = 0;
        lineAVMidStart.x = (int) ((x - scaleX) / scaleY);
        lineAVMidStart.y = (int) ((1.1 * y / 2 - posX) / posY);
        lineAVMidEnd.x = (int) ((x - scaleX) / scaleY);
        lineAVMidEnd.y = (int) ((4.5 * y / 2 - posX) / posY);
        lineAVEnd.x = (int) ((x - scaleX) / scaleY);
        lineAVEnd.y = (int) ((canvasHeight - posX) / posY);
        lineAVMid.x = lineAVMidStart.x;
        // The midpoint is the integer mean of the two ends; for example, 165 and 675 give 420.
        lineAVMid.y = (lineAVMidStart.y + lineAVMidEnd.y) / 2;
        //LA
        lineLAStart.x = (int) ((x + 100 - scaleX) / scaleY);
        lineLAStart.y = 0;
        lineLAMidStart.x = (int) ((x + 100 - scaleX) / scaleY);
        lineLAMidStart.y = (int) ((1.5 * y / 2 - posX) / posY);
        lineLAMidEnd.x = (int) ((x + 100 - scaleX) / scaleY);
        lineLAMidEnd.y = (int) ((2.5 * y / 2 - posX) / posY);
        lineLAEnd.x = (int) ((x + 100 - scaleX) / scaleY);
        lineLAEnd.y = (int) ((canvasHeight - posX) / posY);
        lineLAMid.x = lineLAMidStart.x;
        lineLAMid.y = (lineLAMidStart.y + lineLAMidEnd.y) / 2;
        //AO
        lineAOStart.x = (int) ((x - 100 - scaleX) / scaleY);
        lineAOStart.y = 0;
        lineAOMidStart.x = (int) ((x - 100 - scaleX) / scaleY);
        lineAOMidStart.y = (int) ((1.1 * y / 2 - posX) / posY);
        lineAOMidEnd.x = (int) ((x - 100 - scaleX) / scaleY);
        lineAOMidEnd.y = (int) ((4.5 * y / 2 - posX) / posY);
        lineAOEnd.x = (int) ((x - 100 - scaleX) / scaleY);
        lineAOEnd.y = (int) ((canvasHeight - posX) / posY);
        lineAOMid.x = lineAOMidStart.x;
        lineAOMid.y = (lineAOMidStart.y + lineAOMidEnd.y) / 2;

        // A new layout starts with no confirmed delete and no highlighted line.
        doDelet = false;
        showDash = 0;
    }

    /**
     * Paints the active guide line, the six endpoint icons and the length labels. In the compact
     * layout it also paints the three midpoint handles, and it adds the delete marker when one is
     * pending. VUSVmmXpixel is the per-unit length factor supplied by the caller; each result is
     * printed with two decimals and a cm suffix.
     */
    public void onDraw(Canvas canvas, float[] m, double VUSVmmXpixel) {
        float scaleX = m[2], scaleY = m[0];
        float posX = m[5], posY = m[4];
        float endPointXA, endPointYA;
        int lineLAStartX = lineLAStart.x;
        int lineLAStartY = lineLAStart.y;
        float lineLAMidStartX = lineLAMidStart.x * scaleY + scaleX;
        float lineLAMidStartY = lineLAMidStart.y * posY + posX;
        float lineLAMidEndX = lineLAMidEnd.x * scaleY + scaleX;
        float lineLAMidEndY = lineLAMidEnd.y * posY + posX;
        int lineLAEndX = lineLAEnd.x;
        int lineLAEndY = lineLAEnd.y;
        int lineAOStartX = lineAOStart.x;
        int lineAOStartY = lineAOStart.y;
        float lineAOMidStartX = lineAOMidStart.x * scaleY + scaleX;
        float lineAOMidStartY = lineAOMidStart.y * posY + posX;
        float lineAOMidEndX = lineAOMidEnd.x * scaleY + scaleX;
        float lineAOMidEndY = lineAOMidEnd.y * posY + posX;
        int lineAOEndX = lineAOEnd.x;
        int lineAOEndY = lineAOEnd.y;
        int lineAVStartX = lineAVStart.x;
        int lineAVStartY = lineAVStart.y;
        float lineAVMidStartX = lineAVMidStart.x * scaleY + scaleX;
        float lineAVMidStartY = lineAVMidStart.y * posY + posX;
        float lineAVMidEndX = lineAVMidEnd.x * scaleY + scaleX;
        float lineAVMidEndY = lineAVMidEnd.y * posY + posX;
        int lineAVEndX = lineAVEnd.x;
        int lineAVEndY = lineAVEnd.y;

        // Only the line named by showDash gets a dashed connector, coloured to match its label: LA
        // uses color3, AO color1 and AV color2.
        if (showDash == 1) {
            mPath.reset();
            mPath.moveTo(lineLAMidStartX, lineLAMidStartY);
            mPath.lineTo(lineLAMidEndX, lineLAMidEndY);
            paint.setColor(color3);
            canvas.drawPath(mPath, paint);
        } else if (showDash == 2) {
            mPath.reset();
            mPath.moveTo(lineAOMidStartX, lineAOMidStartY);
            mPath.lineTo(lineAOMidEndX, lineAOMidEndY);
            paint.setColor(color1);
            canvas.drawPath(mPath, paint);
        } else if (showDash == 3) {
            mPath.reset();
            mPath.moveTo(lineAVMidStartX, lineAVMidStartY);
            mPath.lineTo(lineAVMidEndX, lineAVMidEndY);
            paint.setColor(color2);
            canvas.drawPath(mPath, paint);
        }

        // Each bitmap is centred on its endpoint by shifting both axes by half the first icon's
        // width, which assumes square icons of equal size.
        for (PlusIcons plusIcons : plusIconsLA) {
            endPointXA = plusIcons.getX() * scaleY + scaleX;
            endPointYA = plusIcons.getY() * posY + posX;
            float endPointXAX = endPointXA - plusIconsLA.get(0).getWidthOfBall() / 2;
            float endPointXAY = endPointYA - plusIconsLA.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(plusIcons.getBitmap(), endPointXAX, endPointXAY, endPoints);
        }
        for (PlusIcons plusIcons : plusIconsAO) {
            endPointXA = plusIcons.getX() * scaleY + scaleX;
            endPointYA = plusIcons.getY() * posY + posX;
            float endPointXAX = endPointXA - plusIconsAO.get(0).getWidthOfBall() / 2;
            float endPointXAY = endPointYA - plusIconsAO.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(plusIcons.getBitmap(), endPointXAX, endPointXAY, endPoints);
        }
        for (PlusIcons plusIcons : plusIconsAV) {
            endPointXA = plusIcons.getX() * scaleY + scaleX;
            endPointYA = plusIcons.getY() * posY + posX;
            float endPointXAX = endPointXA - plusIconsAV.get(0).getWidthOfBall() / 2;
            float endPointXAY = endPointYA - plusIconsAV.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(plusIcons.getBitmap(), endPointXAX, endPointXAY, endPoints);
        }
        // The compact layout measures only the vertical gap between the ends in image units and
        // converts it through calStrokeHeightLength; any horizontal offset between the ends is
        // ignored.
        if (halfCanvasHeight) {
            AV_distance = calStrokeHeightLength(lineAVMidEnd.y - lineAVMidStart.y, VUSVmmXpixel);
            String strAV_distance = String.format(Locale.ENGLISH, "%.2f", AV_distance) + "cm";
            LA_distance = calStrokeHeightLength(lineLAMidEnd.y - lineLAMidStart.y, VUSVmmXpixel);
            String strLA_distance = String.format(Locale.ENGLISH, "%.2f", LA_distance) + "cm";
            AO_distance = calStrokeHeightLength(lineAOMidEnd.y - lineAOMidStart.y, VUSVmmXpixel);
            String strAO_distance = String.format(Locale.ENGLISH, "%.2f", AO_distance) + "cm";
            // If AO_distance is 0, the division gives Infinity, or NaN when LA_distance is also 0,
            // and that text is printed as is.
            String strLA_AO_distance = String.format(Locale.ENGLISH, "%.2f", LA_distance / AO_distance);
            // The four labels split the width into quarters, each 50 px in from its quarter's
            // start and 20 px above the bottom margin. drawStrokeText outlines each one in black.
            drawStrokeText(canvas, _context.getString(R.string.cardiac_ao_diam) + " " + strAO_distance,
                    canvasWidth * 0 + 50, canvasHeight - 20 - marginBottom, mTextPaint1, color1);
            drawStrokeText(canvas, _context.getString(R.string.cardiac_av_diam) + " " + strAV_distance,
                    canvasWidth * 0.25f + 50, canvasHeight - 20 - marginBottom, mTextPaint2, color2);
            drawStrokeText(canvas, _context.getString(R.string.cardiac_la_diam) + " " + strLA_distance,
                    canvasWidth * 0.5f + 50, canvasHeight - 20 - marginBottom, mTextPaint3, color3);
            drawStrokeText(canvas, _context.getString(R.string.cardiac_la_ao_val) + " " + strLA_AO_distance,
                    canvasWidth * 0.75f + 50, canvasHeight - 20 - marginBottom, mTextPaint1, color1);

            //Ellipse point
            float lineLAMidStartx = lineLAMid.x * scaleY + scaleX;
            // Midpoint handles are drawn only in this layout, centred the same way as the
            // endpoints.
            float lineLAMidStarty = lineLAMid.y * posY + posX;
            float endEllipsePointXAX = lineLAMidStartx - lineLAMidBall.getWidthOfBall() / 2;
            float endEllipsePointXAY = lineLAMidStarty - lineLAMidBall.getWidthOfBall() / 2;
            canvas.drawBitmap(lineLAMidBall.getBitmap(), endEllipsePointXAX, endEllipsePointXAY, endPoints);

            float lineAOMidStartx = lineAOMid.x * scaleY + scaleX;
            float lineAOMidStarty = lineAOMid.y * posY + posX;
            float endEllipsePointXBX = lineAOMidStartx - lineAOMidBall.getWidthOfBall() / 2;
            float endEllipsePointXBY = lineAOMidStarty - lineAOMidBall.getWidthOfBall() / 2;
            canvas.drawBitmap(lineAOMidBall.getBitmap(), endEllipsePointXBX, endEllipsePointXBY, endPoints);

            float lineAVMidStartx = lineAVMid.x * scaleY + scaleX;
            float lineAVMidStarty = lineAVMid.y * posY + posX;
            float endEllipsePointXCX = lineAVMidStartx - lineAVMidBall.getWidthOfBall() / 2;
            float endEllipsePointXCY = lineAVMidStarty - lineAVMidBall.getWidthOfBall() / 2;
            canvas.drawBitmap(lineAVMidBall.getBitmap(), endEllipsePointXCX, endEllipsePointXCY, endPoints);

        } else {
            // The full layout measures straight-line distance in screen pixels between the mapped
            // ends, so zooming changes the value for the same image points. For example, ends at
            // (100,200) and (130,240) give 50 px times the factor.
            AV_distance = Math.sqrt(Math.pow((lineAVMidEndX - lineAVMidStartX), 2) + Math.pow((lineAVMidEndY - lineAVMidStartY), 2)) * VUSVmmXpixel;
            String strAV_distance = String.format(Locale.ENGLISH, "%.2f", AV_distance) + "cm";
            LA_distance = Math.sqrt(Math.pow((lineLAMidEndX - lineLAMidStartX), 2) + Math.pow((lineLAMidEndY - lineLAMidStartY), 2)) * VUSVmmXpixel;
            String strLA_distance = String.format(Locale.ENGLISH, "%.2f", LA_distance) + "cm";
            AO_distance = Math.sqrt(Math.pow((lineAOMidEndX - lineAOMidStartX), 2) + Math.pow((lineAOMidEndY - lineAOMidStartY), 2)) * VUSVmmXpixel;
            String strAO_distance = String.format(Locale.ENGLISH, "%.2f", AO_distance) + "cm";
            String strLA_AO_distance = String.format(Locale.ENGLISH, "%.2f", LA_distance / AO_distance);
            // Labels stack in a column that starts 455 px left of the right edge, with the first
            // baseline at textDistanceY.
            canvas.drawText(_context.getString(R.string.cardiac_ao_diam) + " " + strAO_distance, canvasWidth - 455
                    , textDistanceY, mTextPaint1);
            canvas.drawText(_context.getString(R.string.cardiac_av_diam) + " " + strAV_distance, canvasWidth - 455
                    , textDistanceY + 50, mTextPaint2);
            canvas.drawText(_context.getString(R.string.cardiac_la_diam) + " " + strLA_distance, canvasWidth - 455
                    , textDistanceY + 100, mTextPaint3);
            canvas.drawText(_context.getString(R.string.cardiac_la_ao_val) + " " + strLA_AO_distance, canvasWidth - 455
                    , textDistanceY + 150, mTextPaint1);
        }//end of else halfCanvasHeight

        // The marker is placed again on every frame, 10 image units above the chosen endpoint, so
        // it follows that endpoint while it moves. setX and setY write through to pointDelete, the
        // Point the marker was built with, which is then mapped to screen.
        if (canDelet) {
            if (deleteLineID == 1) {
                deleteBall.setX(plusIconsLA.get(deleteBallID).getX());
                deleteBall.setY(plusIconsLA.get(deleteBallID).getY() - 10);
            } else if (deleteLineID == 2) {
                deleteBall.setX(plusIconsAO.get(deleteBallID).getX());
                deleteBall.setY(plusIconsAO.get(deleteBallID).getY() - 10);
            } else {
                // Any deleteLineID other than 1 or 2 is treated as AV.
                deleteBall.setX(plusIconsAV.get(deleteBallID).getX());
                deleteBall.setY(plusIconsAV.get(deleteBallID).getY() - 10);
            }
            float deletePointX = pointDelete.x * scaleY + scaleX;
            float deletePointY = pointDelete.y * posY + posX;
            float deletePointXX = deletePointX - deleteBall.getWidthOfBall() / 2;
            float deletePointXY = deletePointY - deleteBall.getWidthOfBall() / 2;
            canvas.drawBitmap(deleteBall.getBitmap(), deletePointXX, deletePointXY, endPoints);
        }
    }

    /**
     * Returns true while a gesture owns the touch. It returns false after touch-up and after a
     * touch-down that hit nothing.
     */
    public boolean onTouchEvent(MotionEvent event, float[] m) {
        float scaleX = m[2], scaleY = m[0];
        float posX = m[5], posY = m[4];
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Masking strips the pointer index so that multi-touch variants still match the plain
        // action constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down starts with no selection; the hit tests below fill it in.
                touchMode = TouchMode.NONE;
                balID = -1;
                lineID = -1;

                // The midpoint hit test uses a radius of twice the handle bitmap's width. The
                // three checks run in order, so where handles overlap the last match wins, with AV
                // ahead of AO and AO ahead of LA.
                float LAEllipse = lineLAMid.x * scaleY + scaleX;
                float LAEllipsey = lineLAMid.y * posY + posX;
                double LAEllipseDistance = Math.sqrt(Math.pow(LAEllipse - x, 2) + Math.pow(LAEllipsey - y, 2));
                if (LAEllipseDistance < lineLAMidBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;
                    lineID = 1;
                    showDash = 1;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineLAMid.x;
                    mScrollY = lineLAMid.y;
                }
                float AOEllipse = lineAOMid.x * scaleY + scaleX;
                float AOEllipsey = lineAOMid.y * posY + posX;
                double AOEllipseDistance = Math.sqrt(Math.pow(AOEllipse - x, 2) + Math.pow(AOEllipsey - y, 2));
                if (AOEllipseDistance < lineAOMidBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;
                    lineID = 2;
                    showDash = 2;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineAOMid.x;
                    mScrollY = lineAOMid.y;
                }
                float AVEllipse = lineAVMid.x * scaleY + scaleX;
                float AVEllipsey = lineAVMid.y * posY + posX;
                double AVEllipseDistance = Math.sqrt(Math.pow(AVEllipse - x, 2) + Math.pow(AVEllipsey - y, 2));
                if (AVEllipseDistance < lineAVMidBall.getWidthOfBall() * 2) {
                    touchMode = TouchMode.MOVE;
                    lineID = 3;
                    showDash = 3;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineAVMid.x;
                    mScrollY = lineAVMid.y;
                }

                // Endpoint checks come after the midpoint checks and override any midpoint hit,
                // switching the mode to DRAG. Within a list the loop stops at the first hit, but a
                // hit in a later list still replaces one in an earlier list.
                for (PlusIcons plusIcons : plusIconsLA) {
                    float ballAX = plusIcons.getX() * scaleY + scaleX;
                    float ballAY = plusIcons.getY() * posY + posX;
                    double distanceA = Math.sqrt(Math.pow(ballAX - x, 2) + Math.pow(ballAY - y, 2));
                    // A pending delete marker is resolved here. A tap on its endpoint confirms the
                    // delete by swapping the marker image and setting doDelet, while a tap
                    // anywhere else just hides the marker.
                    if (canDelet && plusIcons.getID() == deleteBallID && deleteLineID == 1) {
                        if (distanceA < plusIcons.getWidthOfBall() * 2) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        } else {
                            canDelet = false;
                        }
                    }
                    if (distanceA < plusIcons.getWidthOfBall() * 2) {
                        balID = plusIcons.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = plusIcons.getX();
                        mScrollY = plusIcons.getY();
                        showDash = 1;
                        lineID = 1;
                        break;
                    }
                }//end of for LA


                for (PlusIcons plusIcons : plusIconsAO) {
                    float ballBX = plusIcons.getX() * scaleY + scaleX;
                    float ballBY = plusIcons.getY() * posY + posX;
                    double distanceB = Math.sqrt(Math.pow(ballBX - x, 2) + Math.pow(ballBY - y, 2));
                    if (canDelet && plusIcons.getID() == deleteBallID && deleteLineID == 2) {
                        if (distanceB < plusIcons.getWidthOfBall() * 2) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        } else {
                            canDelet = false;
                        }
                    }
                    if (distanceB < plusIcons.getWidthOfBall() * 2) {
                        balID = plusIcons.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = plusIcons.getX();
                        mScrollY = plusIcons.getY();
                        showDash = 2;
                        lineID = 2;
                        break;
                    }
                }//end of for AO

                for (PlusIcons plusIcons : plusIconsAV) {
                    float ballCX = plusIcons.getX() * scaleY + scaleX;
                    float ballCY = plusIcons.getY() * posY + posX;
                    double distanceC = Math.sqrt(Math.pow(ballCX - x, 2) + Math.pow(ballCY - y, 2));
                    if (canDelet && plusIcons.getID() == deleteBallID && deleteLineID == 3) {
                        if (distanceC < plusIcons.getWidthOfBall() * 2) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet = true;
                            canDelet = false;
                        } else {
                            canDelet = false;
                        }
                    }
                    if (distanceC < plusIcons.getWidthOfBall() * 2) {
                        balID = plusIcons.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = plusIcons.getX();
                        mScrollY = plusIcons.getY();
                        showDash = 3;
                        lineID = 3;
                        break;
                    }
                }//end of for AV

                break;
            case MotionEvent.ACTION_UP:
                // Touch-up clears the guide and the mode; balID and lineID keep their values but
                // are ignored until the next touch-down.
                showDash = 0;
                touchMode = TouchMode.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves the whole line. The target midpoint is its touch-down position plus the
                // finger travel divided by the multiplier, and the step is the gap from the
                // current midpoint. With an x multiplier of 2, a 40 px finger move from a midpoint
                // stored at 100 gives a target of 120; if the midpoint is now at 110, the step is
                // 10.
                if (touchMode == TouchMode.MOVE) {
                    if (lineID == 1) {
                        float LAEllipsePosX = mScrollX + (x - mMotionDownX) / scaleY;
                        float LAEllipsePosY = mScrollY + (y - mMotionDownY) / posY;
                        float LAEllipseDragX = LAEllipsePosX - lineLAMid.x;
                        float LAEllipseDragY = LAEllipsePosY - lineLAMid.y;
                        // Limits the step against each endpoint in turn so that endpoint would not
                        // cross a canvas edge, with the edges mapped back to image space.
                        for (PlusIcons plusIcons : plusIconsLA) {
                            if (plusIcons.getX() + LAEllipseDragX < (0 - scaleX) / scaleY) {
                                LAEllipseDragX = (0 - scaleX) / scaleY - plusIcons.getX();
                            } else if (plusIcons.getX() + LAEllipseDragX > (canvasWidth - scaleX) / scaleY) {
                                LAEllipseDragX = (canvasWidth - scaleX) / scaleY - plusIcons.getX();
                            }
                            if (plusIcons.getY() + LAEllipseDragY < (0 - posX) / posY) {
                                LAEllipseDragY = (0 - posX) / posY - plusIcons.getY();
                            } else if (plusIcons.getY() + LAEllipseDragY > (canvasHeight - posX) / posY) {
                                LAEllipseDragY = (canvasHeight - posX) / posY - plusIcons.getY();
                            }
                        }
                        // The compact layout keeps the line vertical: both ends take the handle's
                        // x and shift only in y.
                        if (halfCanvasHeight) {
                            lineLAMidBall.setX((int) (lineLAMidBall.getX() + LAEllipseDragX));
                            lineLAMidBall.setY((int) (lineLAMidBall.getY() + LAEllipseDragY));
                            for (PlusIcons plusIcon : plusIconsLA) {
                                plusIcon.setX(lineLAMidBall.getX());
                                plusIcon.setY(plusIcon.getY() + (int) LAEllipseDragY);
                            }
                        } else {
                            // The full layout shifts both ends by the truncated step, then
                            // rebuilds the midpoint from the shared endpoint Points.
                            for (PlusIcons plusIcon : plusIconsLA) {
                                plusIcon.setX(plusIcon.getX() + (int) LAEllipseDragX);
                                plusIcon.setY(plusIcon.getY() + (int) LAEllipseDragY);
                            }
                            lineLAMid.x = (lineLAMidStart.x + lineLAMidEnd.x) / 2;
                            lineLAMid.y = (lineLAMidStart.y + lineLAMidEnd.y) / 2;
                        }
                    } else if (lineID == 2) {
                        // Same translation and edge limiting as the LA branch, applied to the AO
                        // pair.
                        float AOEllipsePosX = mScrollX + (x - mMotionDownX) / scaleY;
                        float AOEllipsePosY = mScrollY + (y - mMotionDownY) / posY;
                        float AOEllipseDragX = AOEllipsePosX - lineAOMid.x;
                        float AOEllipseDragY = AOEllipsePosY - lineAOMid.y;
                        for (PlusIcons plusIcons : plusIconsAO) {
                            if (plusIcons.getX() + AOEllipseDragX < (0 - scaleX) / scaleY) {
                                AOEllipseDragX = (0 - scaleX) / scaleY - plusIcons.getX();
                            } else if (plusIcons.getX() + AOEllipseDragX > (canvasWidth - scaleX) / scaleY) {
                                AOEllipseDragX = (canvasWidth - scaleX) / scaleY - plusIcons.getX();
                            }
                            if (plusIcons.getY() + AOEllipseDragY < (0 - posX) / posY) {
                                AOEllipseDragY = (0 - posX) / posY - plusIcons.getY();
                            } else if (plusIcons.getY() + AOEllipseDragY > (canvasHeight - posX) / posY) {
                                AOEllipseDragY = (canvasHeight - posX) / posY - plusIcons.getY();
                            }
                        }
                        if (halfCanvasHeight) {
                            lineAOMidBall.setX((int) (lineAOMidBall.getX() + AOEllipseDragX));
                            lineAOMidBall.setY((int) (lineAOMidBall.getY() + AOEllipseDragY));
                            for (PlusIcons plusIcon : plusIconsAO) {
                                plusIcon.setX(lineAOMidBall.getX());
                                plusIcon.setY(plusIcon.getY() + (int) AOEllipseDragY);
                            }
                        } else {
                            for (PlusIcons plusIcon : plusIconsAO) {
                                plusIcon.setX(plusIcon.getX() + (int) AOEllipseDragX);
                                plusIcon.setY(plusIcon.getY() + (int) AOEllipseDragY);
                            }
                            lineAOMid.x = (lineAOMidStart.x + lineAOMidEnd.x) / 2;
                            lineAOMid.y = (lineAOMidStart.y + lineAOMidEnd.y) / 2;
                        }
                    } else if (lineID == 3) {
                        // Same translation and edge limiting as the LA branch, applied to the AV
                        // pair.
                        float AVEllipsePosX = mScrollX + (x - mMotionDownX) / scaleY;
                        float AVEllipsePosY = mScrollY + (y - mMotionDownY) / posY;
                        float AVEllipseDragX = AVEllipsePosX - lineAVMid.x;
                        float AVEllipseDragY = AVEllipsePosY - lineAVMid.y;
                        for (PlusIcons plusIcons : plusIconsAV) {
                            if (plusIcons.getX() + AVEllipseDragX < (0 - scaleX) / scaleY) {
                                AVEllipseDragX = (0 - scaleX) / scaleY - plusIcons.getX();
                            } else if (plusIcons.getX() + AVEllipseDragX > (canvasWidth - scaleX) / scaleY) {
                                AVEllipseDragX = (canvasWidth - scaleX) / scaleY - plusIcons.getX();
                            }
                            if (plusIcons.getY() + AVEllipseDragY < (0 - posX) / posY) {
                                AVEllipseDragY = (0 - posX) / posY - plusIcons.getY();
                            } else if (plusIcons.getY() + AVEllipseDragY > (canvasHeight - posX) / posY) {
                                AVEllipseDragY = (canvasHeight - posX) / posY - plusIcons.getY();
                            }
                        }
                        if (halfCanvasHeight) {
                            lineAVMidBall.setX((int) (lineAVMidBall.getX() + AVEllipseDragX));
                            lineAVMidBall.setY((int) (lineAVMidBall.getY() + AVEllipseDragY));
                            for (PlusIcons plusIcon : plusIconsAV) {
                                plusIcon.setX(lineAVMidBall.getX());
                                plusIcon.setY(plusIcon.getY() + (int) AVEllipseDragY);
                            }
                        } else {
                            for (PlusIcons plusIcon : plusIconsAV) {
                                plusIcon.setX(plusIcon.getX() + (int) AVEllipseDragX);
                                plusIcon.setY(plusIcon.getY() + (int) AVEllipseDragY);
                            }
                            lineAVMid.x = (lineAVMidStart.x + lineAVMidEnd.x) / 2;
                            lineAVMid.y = (lineAVMidStart.y + lineAVMidEnd.y) / 2;
                        }
                    }
                } else if (touchMode == TouchMode.DRAG && balID > -1) {
                    // An endpoint drag happens only when the touch-down landed on an endpoint,
                    // which set balID to 0 or 1.
                    if (halfCanvasHeight) {
                        // A compact drag moves only y. Subtracting mOffsetY screen pixels,
                        // converted to image units, keeps the endpoint above the finger, and the
                        // boundary helper then keeps it on its own side of its partner.
                        float ballPosY = mScrollY + (y - mMotionDownY) / posY;
                        float ballDragY = ballPosY - mOffsetY / posY;
                        if (lineID == 1) {
                            // The y multiplier and y offset are passed to parameters that the
                            // helper names scaleY and posY.
                            ballDragY = dragLABoundary(balID, ballDragY, posY, posX);
                            plusIconsLA.get(balID).setY((int) (ballDragY));
                            lineLAMid.x = (lineLAMidStart.x + lineLAMidEnd.x) / 2;
                            lineLAMid.y = (lineLAMidStart.y + lineLAMidEnd.y) / 2;
                        } else if (lineID == 2) {
                            ballDragY = dragAOBoundary(balID, ballDragY, posY, posX);
                            plusIconsAO.get(balID).setY((int) (ballDragY));
                            lineAOMid.x = (lineAOMidStart.x + lineAOMidEnd.x) / 2;
                            lineAOMid.y = (lineAOMidStart.y + lineAOMidEnd.y) / 2;
                        } else if (lineID == 3) {
                            ballDragY = dragAVBoundary(balID, ballDragY, posY, posX);
                            plusIconsAV.get(balID).setY((int) (ballDragY));
                            lineAVMid.x = (lineAVMidStart.x + lineAVMidEnd.x) / 2;
                            lineAVMid.y = (lineAVMidStart.y + lineAVMidEnd.y) / 2;
                        }
                    } else {
                        // A full-layout drag moves both axes and only clamps to the canvas edges,
                        // so the two ends of a line can pass each other.
                        float ballPosX = mScrollX + (x - mMotionDownX) / scaleY;
                        float ballPosY = mScrollY + (y - mMotionDownY) / posY;
                        float ballDragX = ballPosX - mOffsetX / scaleY;
                        float ballDragY = ballPosY - mOffsetY / posY;
                        // Clamping happens in screen space. With x multiplier 2, offset -50 and
                        // width 1000, a stored x of 600 maps to 1150, so it is pulled back to
                        // (1000 + 50) / 2 = 525.
                        if (ballDragX * scaleY + scaleX < 0) {
                            ballDragX = (0 - scaleX) / scaleY;
                        } else if (ballDragX * scaleY + scaleX > canvasWidth) {
                            ballDragX = (canvasWidth - scaleX) / scaleY;
                        }
                        if (ballDragY * posY + posX < 0) {
                            ballDragY = (0 - posX) / posY;
                        } else if (ballDragY * posY + posX > canvasHeight) {
                            ballDragY = (canvasHeight - posX) / posY;
                        }
                        if (lineID == 1) {
                            plusIconsLA.get(balID).setX((int) (ballDragX));
                            plusIconsLA.get(balID).setY((int) (ballDragY));
                            lineLAMid.x = (lineLAMidStart.x + lineLAMidEnd.x) / 2;
                            lineLAMid.y = (lineLAMidStart.y + lineLAMidEnd.y) / 2;
                        } else if (lineID == 2) {
                            plusIconsAO.get(balID).setX((int) (ballDragX));
                            plusIconsAO.get(balID).setY((int) (ballDragY));
                            lineAOMid.x = (lineAOMidStart.x + lineAOMidEnd.x) / 2;
                            lineAOMid.y = (lineAOMidStart.y + lineAOMidEnd.y) / 2;
                        } else if (lineID == 3) {
                            plusIconsAV.get(balID).setX((int) (ballDragX));
                            plusIconsAV.get(balID).setY((int) (ballDragY));
                            lineAVMid.x = (lineAVMidStart.x + lineAVMidEnd.x) / 2;
                            lineAVMid.y = (lineAVMidStart.y + lineAVMidEnd.y) / 2;
                        }
                    }
                }
                break;
        }
        return touchMode != TouchMode.NONE;
    }

    /**
     * Clamps an AV endpoint's image-space y so that endpoint 0 stays between the top edge and
     * endpoint 1, and endpoint 1 stays between endpoint 0 and the bottom edge; the comparison is
     * done in screen space. With multiplier 2 and offset 10, an endpoint 1 at 100 sets a limit of
     * 210. Dragging endpoint 0 to 150 (screen 310) then returns (210 - 10) / 2 = 100. The result
     * is truncated to int.
     */
    private int dragAVBoundary(int balID, float ballDragY, float scaleY, float posY) {
        float maxPointY = 0, smallPointY = 0, onePlusBallDragY;
        switch (balID) {
            case 0:
                maxPointY = plusIconsAV.get(1).getY() * scaleY + posY;
                break;
            case 1:
                smallPointY = plusIconsAV.get(0).getY() * scaleY + posY;
                maxPointY = canvasHeight;
                break;
        }
        onePlusBallDragY = ballDragY * scaleY + posY;
        if (onePlusBallDragY < smallPointY) {
            ballDragY = (smallPointY - posY) / scaleY;
        } else if (onePlusBallDragY > maxPointY) {
            ballDragY = (maxPointY - posY) / scaleY;
        }

        return (int) ballDragY;
    }

    /**
     * Same ordering clamp as dragAVBoundary, applied to the AO pair.
     */
    private int dragAOBoundary(int balID, float ballDragY, float scaleY, float posY) {
        float maxPointY = 0, smallPointY = 0, onePlusBallDragY;
        switch (balID) {
            case 0:
                maxPointY = plusIconsAO.get(1).getY() * scaleY + posY;
                break;
            case 1:
                smallPointY = plusIconsAO.get(0).getY() * scaleY + posY;
                maxPointY = canvasHeight;
                break;
        }
        onePlusBallDragY = ballDragY * scaleY + posY;
        if (onePlusBallDragY < smallPointY) {
            ballDragY = (smallPointY - posY) / scaleY;
        } else if (onePlusBallDragY > maxPointY) {
            ballDragY = (maxPointY - posY) / scaleY;
        }

        return (int) ballDragY;
    }

    /**
     * Same ordering clamp as dragAVBoundary, applied to the LA pair.
     */
    private int dragLABoundary(int balID, float ballDragY, float scaleY, float posY) {
        float maxPointY = 0, smallPointY = 0, onePlusBallDragY;
        switch (balID) {
            case 0:
                maxPointY = plusIconsLA.get(1).getY() * scaleY + posY;
                break;
            case 1:
                smallPointY = plusIconsLA.get(0).getY() * scaleY + posY;
                maxPointY = canvasHeight;
                break;
        }
        onePlusBallDragY = ballDragY * scaleY + posY;
        if (onePlusBallDragY < smallPointY) {
            ballDragY = (smallPointY - posY) / scaleY;
        } else if (onePlusBallDragY > maxPointY) {
            ballDragY = (maxPointY - posY) / scaleY;
        }

        return (int) ballDragY;
    }


    /**
     * Draws text centred on a point and stores its left edge in leftX1 when num is 1, otherwise in
     * leftX2. The baseline places the font's top-to-bottom box midway on centerY. For example,
     * with top -40 and bottom 10, a centerY of 100 gives a baseline of 115, so the box spans 75 to
     * 125.
     */
    private void drawTextWithCenterPoint(Canvas canvas, float centerX, float centerY, String text, Paint
            textPaint, int num) {
        float textWidth = textPaint.measureText(text);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = centerY + (fm.bottom - fm.top) / 2 - fm.bottom;
        float startX = centerX - textWidth / 2;
        canvas.drawText(text, startX, baseline, textPaint);
        if (num == 1) {
            leftX1 = startX;
        } else {
            leftX2 = startX;
        }
    }

    /**
     * Arms the delete marker for the first line, checked in the order LA, AO, AV, whose midpoint
     * lies within twice the width of that line's first endpoint icon of the press. Each hit builds
     * a new Point and DeleteIcons, and onDraw then positions them. Returns true whether or not
     * anything was hit.
     */
    public boolean onLongPress(MotionEvent event, float[] m) {
        float scaleX = m[2], scaleY = m[0];
        float posX = m[5], posY = m[4];
        float x = event.getX();
        float y = event.getY();
        float LAEllipse = lineLAMid.x * scaleY + scaleX;
        float LAEllipsey = lineLAMid.y * posY + posX;
        float AOEllipse = lineAOMid.x * scaleY + scaleX;
        float AOEllipsey = lineAOMid.y * posY + posX;
        float AVEllipse = lineAVMid.x * scaleY + scaleX;
        float AVEllipsey = lineAVMid.y * posY + posX;
        double LAEllipseDistance = Math.sqrt(Math.pow(LAEllipse - x, 2) + Math.pow(LAEllipsey - y, 2));
        double AOEllipseDistance = Math.sqrt(Math.pow(AOEllipse - x, 2) + Math.pow(AOEllipsey - y, 2));
        double AVEllipseDistance = Math.sqrt(Math.pow(AVEllipse - x, 2) + Math.pow(AVEllipsey - y, 2));

        if (LAEllipseDistance < plusIconsLA.get(0).getWidthOfBall() * 2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            deleteLineID = 1;
            canDelet = true;
        } else if (AOEllipseDistance < plusIconsAO.get(0).getWidthOfBall() * 2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            deleteLineID = 2;
            canDelet = true;
        } else if (AVEllipseDistance < plusIconsAV.get(0).getWidthOfBall() * 2) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            deleteLineID = 3;
            canDelet = true;
        }
        return true;
    }

    /**
     * Recolours labels and icon bitmaps: color1 goes to AO, color2 to AV and color3 to LA,
     * matching the label paints that onDraw uses. It must follow init, because it uses the paints
     * and lists that init creates.
     */
    public void setMeasureColor(int color1, int color2, int color3) {
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        mTextPaint1.setColor(this.color1);
        mTextPaint2.setColor(this.color2);
        mTextPaint3.setColor(this.color3);
        paintFlow.setColor(this.color1);
        setPlusIconsRes(plusIconsAO, lineAOMidBall, this.color1);
        setPlusIconsRes(plusIconsAV, lineAVMidBall, this.color2);
        setPlusIconsRes(plusIconsLA, lineLAMidBall, this.color3);
    }

    /**
     * Picks bitmaps by exact ARGB match against a few known colours, and falls back to the default
     * drawables for anything else. Each match decodes fresh bitmaps for both endpoints and the
     * midpoint handle.
     */
    private void setPlusIconsRes(ArrayList<PlusIcons> plusIcons, AddIconOnEnd lineMidBall, int color) {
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
     * Polled by the host after touches; it is true once the user has confirmed the delete marker.
     */
    public boolean getDoDelet() {
        return doDelet;
    }

    /**
     * Converts dp to pixels, adding 0.5 so that the int cast rounds to nearest. For example, 17 dp
     * at density 1.5 is 25.5, and adding 0.5 gives 26.
     */
    private int dip2px(Context context, float f) {
        return (int) (f * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    private float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }

    /**
     * Height from ascent to descent, without extra leading.
     */
    private float getTextHeight(String text, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    /**
     * Label hit test. x must lie between spaceWidth px left of the text and the text's right end,
     * and y within one text height of centerY, so the box is twice the text height tall.
     */
    private boolean isInsideTheTag(int x, int y, float leftX, float centerY, float textWidth, float textHeight) {
        if (x > (leftX - spaceWidth) && x < (leftX + textWidth)) {
            return y < (centerY + textHeight) && y > (centerY - textHeight);
        }
        return false;
    }

    /**
     * Sets the baseline of the first label in the full layout; the other labels are offset from
     * it.
     */
    public void setTextDistanceY(float y) {
        textDistanceY = y;
    }

    /**
     * Converts a vertical extent to a length by rescaling it to a 512-unit height and then
     * applying the caller's factor. For example, a canvasHeight of 1024 and a gap of 200 give 100,
     * which is then multiplied by VUSVmmXpixel.
     */
    private double calStrokeHeightLength(double y, double VUSVmmXpixel) {
        double imageHeightMm = y * (512d / canvasHeight);
        return imageHeightMm * VUSVmmXpixel;
    }

    /**
     * Draws the text twice at the same spot: first a 3.5 px black outline, then a fill in the
     * given colour. The passed Paint is left in FILL style with that colour.
     */
    private void drawStrokeText(Canvas canvas, String text, float x, float y, Paint paint, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);
        // then draw the inner text in the given color
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Updates the canvas size and bottom margin without moving any line, unlike startMeasure.
     */
    public void setCanvasWandH(int width, int height, boolean b) {
        canvasWidth = width;
        canvasHeight = height;
        marginBottom = b ? 80 : 0;
    }

    /**
     * NONE means no gesture, MOVE means the whole line follows a midpoint handle, and DRAG means
     * one endpoint follows the finger.
     */
    enum TouchMode {
        NONE,
        MOVE,
        DRAG
    }

    /**
     * Endpoint icon whose position is the caller's Point itself, so setX and setY move that Point
     * for every holder.
     */
    private static class PlusIcons {
        final int LINE_POINT_MAX_COUNT = 1;
        /**
         * Shared by all instances, so ids cycle 0, 1, 0, 1 in creation order. Trace: a count of 0
         * gives id 0, a count of 1 gives id 1, and a count of 2 exceeds the maximum of 1 and
         * resets, giving id 0 again.
         */
        static int count;

        Bitmap bitmap;
        Point point;
        int id;
        Context mContext;

        private PlusIcons(Context context, int drawable, Point point) {
            if (count > LINE_POINT_MAX_COUNT) {
                count = 0;
            }
            id = count++;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 2 decodes at half width and half height, so the hit radii and
            // centring, which use the width, follow the smaller bitmap.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawable, options);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private int getHeightOfBall() {
            return bitmap.getHeight();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(int drawable) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawable, options);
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

        private int getID() {
            return id;
        }
    }

    /**
     * Delete marker. Unlike PlusIcons it is decoded at full size, and it is positioned through the
     * shared Point it was built with.
     */
    private static class DeleteIcons {
        Bitmap bitmap;
        Point point;
        Context mContext;

        private DeleteIcons(Context context, int drawable, Point point) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
            mContext = context;
            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Swaps in the confirmation image once the user taps the marker; the position is
         * unchanged.
         */
        public void setDeleteBitmap(int drawable) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawable);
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

}
