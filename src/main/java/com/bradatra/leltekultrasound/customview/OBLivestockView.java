/*
 * Draws and edits one livestock obstetric distance measurement on a zoomable ultrasound image,
 * then turns its length into a fetal age and an expected delivery date. The two end points are
 * stored in image coordinates. Every entry point receives the current image matrix and converts
 * those points to screen space with point * scale + translation, or converts a touch back with the
 * inverse. A start method must place the line before onDraw runs. Touch handling changes the end
 * points and the midpoint, and sets calAge so that the next onDraw recomputes the age. A long
 * press near the midpoint shows a delete icon, and a tap on it raises the doDelete flag.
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

/**
 * Holds one measurement. init must be called first because it creates the paints, points and icons
 * that every other method uses.
 */
public class OBLivestockView extends MeasurementManagerView {
    private Context _context;
    /**
     * Selects the species and measurement formula in initChart, and the export header in
     * toExportJson. Only the values 80 to 87 are recognised.
     */
    private int OBType;
    // drawing stuff
    private Paint paint, paintFlow, mTextPaint1, labelPaint;
    private Path mPath;
    Paint endPoints;
    /**
     * End points of the measured line in image (unscaled) coordinates. init passes these same
     * Point objects to the two plus icons.
     */
    Point lineStart, lineEnd;
    private Point pointDelete;
    /**
     * Midpoint in image coordinates. It is the grab handle for moving the whole line and the hit
     * target for a long press, and it is rebuilt from lineStart and lineEnd after each edit.
     */
    private Point lineMid;
    private AddIconOnEnd lineMidBall;
    private DeleteIcons deleteBall;
    /**
     * canDelete is true while the delete icon is shown after a long press. doDelete is set once
     * that icon is tapped and is read through getDoDelete.
     */
    private boolean canDelete = false, doDelete = false;
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    /**
     * balID is the index of the end being dragged, or -1 for none. showDash is 1 while a touch is
     * active, which makes onDraw stroke the dashed line.
     */
    private int balID = 0, measureColor, deleteBallID = 0, showDash = 0, distanceTextIdx;
    /**
     * Image-space position of the grabbed point at ACTION_DOWN. Move events add the finger's
     * travel to this, so rounding does not build up across events.
     */
    private float mScrollX, mScrollY;
    private float mMotionDownX, mMotionDownY;
    private int mOffsetX, mOffsetY;
    int spaceWidth = 60;
    private String distanceValue;
    private int canvasWidth, canvasHeight;
    private Canvas canvas;

    private double distance;
    private int measureValueCnt = 2;
    private String OBTypeName = "";
    /**
     * Fetal age in days is mGAMultiplier * distanceCm + mGABase. The defaults, multiplier 1 and
     * base 0, stay in place when OBType matches no case in initChart.
     */
    private double mGAMultiplier = 1;
    private double mGABase = 0;
    private boolean displayGA = true;
    private double age;
    /**
     * Set by the start methods and by finger up or cancel so that the next onDraw recomputes the
     * age once and caches it in ageValue.
     */
    private boolean calAge = false;
    private String ageValue = "---";
    private String eddValue = "---";
    /**
     * Gestation length in days. calculateEDD counts the remaining days from this value.
     */
    private int pregnancyDays = 280;
    private DisplayMetrics displayMetrics;
    private double radCircle;

    private TouchMode touchMode = TouchMode.NONE;

    enum TouchMode {
        NONE,
        MOVE,
        DRAG,
    }

    /**
     * Calling init again clears plusIcons before adding new ones, so the list always holds exactly
     * two icons: index 0 at lineStart and index 1 at lineEnd. onTouchEvent relies on that order
     * when it uses balID as an index.
     */
    public void init(Context context, int OBType) {
        _context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
        this.OBType = OBType;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        // Dash pattern of 5 pixels on and 20 off, used for the line while it is being edited.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));

        mTextPaint1 = new Paint();
        mTextPaint1.setTextSize(40);
        mTextPaint1.setAntiAlias(true);
        mTextPaint1.setColor(Color.GREEN);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(25);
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
        lineStart = new Point();
        lineEnd = new Point();

        plusIcons.clear();
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, lineStart));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_green, lineEnd));

        lineMid = new Point();
        lineMidBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end_green, lineMid, 0);

        // Offsets of 17 dp converted to pixels. At density 2 this is (int)(34 + 0.5) = 34 px.
        // onTouchEvent uses them to draw the dragged end above and to the left of the fingertip.
        mOffsetX = dip2px(_context, 17f);
        mOffsetY = dip2px(_context, 17f);

        initChart(OBType);

    }

    /**
     * Sets the age formula, gestation length and label for each OBType. For example, case 81 with
     * a 5.0 cm measurement gives 2.4 * 5 + 26 = 38 days.
     */
    private void initChart(int OBType) {
        switch (OBType) {
            case 80: // bovine BPD
                mGAMultiplier = 16;
                mGABase = 24.1;
                pregnancyDays = 280;
                OBTypeName = _context.getString(R.string.ob_bpd);
                break;
            case 81: // bovine CRL
                mGAMultiplier = 2.4;
                mGABase = 26;
                pregnancyDays = 280;
                OBTypeName = _context.getString(R.string.ob_crl);
                break;
            case 82: // ovine BPD
                mGAMultiplier = 22;
                mGABase = 14.5;
                pregnancyDays = 150;
                OBTypeName = _context.getString(R.string.ob_bpd);
                break;
            case 83: // ovine CRL
                mGAMultiplier = 1.7;
                mGABase = 18.5;
                pregnancyDays = 150;
                OBTypeName = _context.getString(R.string.ob_crl);
                break;
            case 84: // porcine BPD
                mGAMultiplier = 21;
                mGABase = 15.3;
                pregnancyDays = 114;
                OBTypeName = _context.getString(R.string.ob_bpd);
                break;
            case 85: // porcine CRL
                mGAMultiplier = 1.8;
                mGABase = 17;
                pregnancyDays = 114;
                OBTypeName = _context.getString(R.string.ob_crl);
                break;
            case 86: // equine CD
                mGAMultiplier = 17;
                mGABase = 25;
                pregnancyDays = 340;
                OBTypeName = _context.getString(R.string.ob_cd);
                break;
            case 87: // equine EOD
                mGAMultiplier = 30;
                mGABase = 45.3;
                pregnancyDays = 340;
                OBTypeName = _context.getString(R.string.ob_eod);
                break;
        }
    }

    /**
     * Places a default vertical line in screen space, then converts it to image space with (screen
     * - translation) / scale. For w=1000, h=1200 and an identity matrix: start (300, 260), end
     * (300, 500), midpoint (300, 380). canvasHeight / 3 uses integer division.
     */
    public void startOBLivestock(int w, int h, float[] matrixValues) {

        float mTransTileX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];

        float mTransTileY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        canvasWidth = w;
        canvasHeight = h;

        int defaultMeasureLineLength = 200; // default measured line length in pixels
        lineStart.x = (int) ((canvasWidth / 2 - defaultMeasureLineLength - mTransTileX) / mScaleX);
        lineStart.y = (int) ((0.65 * (canvasHeight / 3) - mTransTileY) / mScaleY);

        lineEnd.x = lineStart.x;
        lineEnd.y = (int) ((1.25 * (canvasHeight / 3) - mTransTileY) / mScaleY);

        // Both ends share one x value here, so lineStart.x is already the midpoint's x.
        lineMid.x = lineStart.x;
        lineMid.y = (lineStart.y + lineEnd.y) / 2;

        doDelete = false;
        showDash = 0;

        calAge = true;
    }

    /**
     * Restores a saved measurement whose end points are already in image coordinates, so no matrix
     * conversion is applied. calAge makes the next draw recompute the age from the restored
     * length.
     */
    public void startImportOBLivestock(int w, int h, int lineStartx, int lineStarty, int lineEndx, int lineEndy) {

        canvasWidth = w;
        canvasHeight = h;

        lineStart.x = lineStartx;
        lineStart.y = lineStarty;
        lineEnd.x = lineEndx;
        lineEnd.y = lineEndy;
        lineMid.x = (lineStart.x + lineEnd.x) / 2;
        lineMid.y = (lineStart.y + lineEnd.y) / 2;

        doDelete = false;
        showDash = 0;

        calAge = true;
    }

    /**
     * Runs on every frame. It maps the stored points to the screen, draws the icons, labels and
     * text, and recomputes distance. It computes the age only when calAge is set, which keeps the
     * cached ageValue and eddValue stable between edits.
     */
    public void onDraw(Canvas canvas, float[] matrixValues, double calPixelTocmRunTime) {

        float mTransTileX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];

        float mTransTileY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        float lineStartX = lineStart.x * mScaleX + mTransTileX;
        float lineStartY = lineStart.y * mScaleY + mTransTileY;

        float lineEndX = lineEnd.x * mScaleX + mTransTileX;
        float lineEndY = lineEnd.y * mScaleY + mTransTileY;

        if (showDash == 1) {
            mPath.reset();
            mPath.moveTo(lineStartX, lineStartY);
            mPath.lineTo(lineEndX, lineEndY);
            canvas.drawPath(mPath, paint);
            paint.setColor(measureColor);
        }

        for (PlusIcons e : plusIcons) {
            float x = e.getX() * mScaleX + mTransTileX;
            float y = e.getY() * mScaleY + mTransTileY;

            // Each bitmap is centred on its point, using the first icon's width as the size for
            // both.
            x = x - (plusIcons.get(0).getWidthOfBall() / 2);
            y = y - (plusIcons.get(0).getWidthOfBall() / 2);
            canvas.drawBitmap(e.getBitmap(), x, y, endPoints);
        }
        // distance computed here
        double defaultDistance = Math.pow(lineEndX - lineStartX, 2) + Math.pow(lineEndY - lineStartY, 2);
        distance = Math.sqrt(defaultDistance);
        double calDistance = distance;
        distance = calDistance * calPixelTocmRunTime;
        distanceValue = String.format(Locale.ENGLISH, "%.1f", distance);
        String reportText = distanceValue + "cm";

        canvas.drawText(OBTypeName + " " + reportText,
                UiHelper.getMeasureXOffset(), textDistanceY,
                mTextPaint1);

        //calculate fetal age
        if (displayGA) {
            // While an end is being dragged the length keeps changing, so the age shows "---"
            // instead of a stale value. It is recomputed after ACTION_UP sets calAge.
            if (touchMode == TouchMode.DRAG) {
                canvas.drawText(_context.getString(R.string.ob_fetal_age) + " ---",
                        UiHelper.getMeasureXOffset(), textDistanceY + 50,
                        mTextPaint1);
            } else {
                // calAge is cleared before the calculation, so the age and delivery date are
                // computed once per edit and not on every redraw.
                if (calAge) {
                    calAge = false;
                    ageValue = calculateAge(distance);
                }

                canvas.drawText(_context.getString(R.string.ob_fetal_age) + " " + ageValue,
                        UiHelper.getMeasureXOffset(), textDistanceY + 50,
                        mTextPaint1);
            }
        }

        // The type label is drawn at each end, half an icon width above the end's screen point.
        canvas.drawText(OBTypeName,
                lineStartX, lineStartY - (plusIcons.get(0).getWidthOfBall() / 2.0f), labelPaint);
        canvas.drawText(OBTypeName,
                lineEndX, lineEndY - (plusIcons.get(1).getWidthOfBall() / 2.0f), labelPaint);

        // The delete icon follows the end whose ID is deleteBallID, 10 image units above it.
        // deleteBall shares pointDelete, so setting its X and Y also moves the point drawn below.
        if (canDelete) {
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY() - 10);

            float x = pointDelete.x * mScaleX + mTransTileX;
            float y = pointDelete.y * mScaleY + mTransTileY;

            x = x - (deleteBall.getWidthOfBall() / 2);
            y = y - (deleteBall.getWidthOfBall() / 2);
            canvas.drawBitmap(deleteBall.getBitmap(), x, y, endPoints);

        }

    }

    /**
     * The age in days is rounded before it is split into weeks and days. For example, bovine BPD
     * at 3.0 cm gives 16 * 3 + 24.1 = 72.1, which rounds to 72, shown as "10W 2D". This also
     * refreshes eddValue as a side effect.
     */
    private String calculateAge(double distance) {
        age = mGAMultiplier * distance + mGABase;
        int roundAge = (int) Math.round(age);
        int fetalWeek = roundAge / 7;
        int fetalDay = roundAge % 7;

        eddValue = calculateEDD(roundAge);

        return fetalWeek + "W " + fetalDay + "D";
    }

    /**
     * The delivery date is today plus pregnancyDays - age. If the estimated age is above the
     * gestation length, the negative count moves the date into the past. For example, 280 - 38
     * gives 242 days ahead.
     */
    private String calculateEDD(int roundAge) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

        int remainigDay = pregnancyDays - roundAge;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, remainigDay);
        return sdf.format(calendar.getTime());
    }


    /**
     * Hit tests compare the finger against screen-space positions, using a radius of twice the
     * icon width. It returns true while a MOVE or DRAG is in progress, so the caller can tell
     * whether this measurement took the gesture.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixValues) {

        float mTransTileX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];

        float mTransTileY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        int x = (int) event.getX();
        int y = (int) event.getY();
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                // The midpoint is tested first and may set MOVE. The end loop runs after it, so an
                // end within reach overrides that with DRAG.
                touchMode = TouchMode.NONE;
                balID = -1;
                float lineMidX = (lineMid.x * mScaleX + mTransTileX);
                float lineMidY = (lineMid.y * mScaleY + mTransTileY);
                double balDistance = Math.sqrt(Math.pow(lineMidX - x, 2) + Math.pow(lineMidY - y, 2));
                if (balDistance < (lineMidBall.getWidthOfBall() * 2)) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = x;
                    mMotionDownY = y;
                    mScrollX = lineMid.x;
                    mScrollY = lineMid.y;
                    showDash = 1;
                }
                //Check which ball is down
                for (PlusIcons b : plusIcons) {

                    float convertX = (b.getX() * mScaleX + mTransTileX);
                    float convertY = (b.getY() * mScaleY + mTransTileY);

                    balDistance = Math.sqrt(Math.pow(convertX - x, 2) + Math.pow(convertY - y, 2));
                    // Any touch after a long press closes the delete state. Only a touch on the
                    // icon whose ID matches deleteBallID sets doDelete, and it also swaps the
                    // delete bitmap.
                    if (canDelete && b.getID() == deleteBallID) {
                        if (balDistance < (b.getWidthOfBall() * 2)) {
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelete = true;
                            canDelete = false;
                        } else {
                            canDelete = false;
                        }
                    }

                    if (balDistance < (b.getWidthOfBall() * 2)) {
                        balID = b.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = b.getX();
                        mScrollY = b.getY();
                        showDash = 1;
                        // Stops at the first end that is hit, so lineStart wins when both ends
                        // overlap.
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == TouchMode.MOVE) {
                    // The finger's travel is divided by scale to convert it to image units. For
                    // example, moving 40 px at scale 2 moves the midpoint 20 units.
                    float newMidPointX = (float) (mScrollX + ((float) x - mMotionDownX) / mScaleX);
                    float newMidPointY = (float) (mScrollY + ((float) y - mMotionDownY) / mScaleY);
                    float deltaX = newMidPointX - lineMid.x;
                    float deltaY = newMidPointY - lineMid.y;
                    // deltaX and deltaY are reduced so that both ends stay inside the visible
                    // canvas. The line is then shifted as a whole and its length is kept.
                    for (PlusIcons b : plusIcons) {
                        if ((b.getX() + deltaX) < (0 - mTransTileX) / mScaleX) {
                            deltaX = (0 - mTransTileX) / mScaleX - b.getX();
                        } else if ((b.getX() + deltaX) > (canvasWidth - mTransTileX) / mScaleX) {
                            deltaX = (canvasWidth - mTransTileX) / mScaleX - b.getX();
                        }
                        if ((b.getY() + deltaY) < (0 - mTransTileY) / mScaleY) {
                            deltaY = (0 - mTransTileY) / mScaleY - b.getY();
                        } else if ((b.getY() + deltaY) > (canvasHeight - mTransTileY) / mScaleY) {
                            deltaY = (canvasHeight - mTransTileY) / mScaleY - b.getY();
                        }
                    }
                    //apply change.
                    for (PlusIcons mIA : plusIcons) {
                        mIA.setX(mIA.getX() + (int) deltaX);
                        mIA.setY(mIA.getY() + (int) deltaY);
                    }
                    // The midpoint is rebuilt from lineStart and lineEnd, the Points that init
                    // gave to the icons just moved.
                    lineMid.x = (lineStart.x + lineEnd.x) / 2;
                    lineMid.y = (lineStart.y + lineEnd.y) / 2;
                } else if (touchMode == TouchMode.DRAG) {
                    // Because the offset is subtracted on every move relative to the down
                    // position, the first move shifts the end by mOffsetX and mOffsetY even if the
                    // finger has not travelled.
                    if (balID > -1) {

                        // The dragged end follows the finger's motion in image units, then is
                        // offset by mOffsetX/mOffsetY screen pixels up and left. It is then clamped
                        // to the canvas in screen space.
                        float newCX = (float) (mScrollX + ((float) x - mMotionDownX) / mScaleX - mOffsetX / mScaleX);
                        if ((newCX * (mScaleX) + mTransTileX) < 0) {
                            newCX = (float) ((0 - mTransTileX) / mScaleX);
                        } else if ((newCX * (mScaleX) + mTransTileX) > canvasWidth) {
                            newCX = (float) ((canvasWidth - mTransTileX) / mScaleX);
                        }

                        float newCY = (float) (mScrollY + ((float) y - mMotionDownY) / mScaleY - mOffsetY / mScaleY);
                        if ((newCY * (mScaleY) + mTransTileY) < 0) {
                            newCY = (float) ((0 - mTransTileY) / mScaleY);
                        } else if ((newCY * (mScaleY) + mTransTileY) > canvasHeight) {
                            newCY = (float) ((canvasHeight - mTransTileY) / mScaleY);
                        }

                        // balID is used as a list index, so each icon's ID must equal its position
                        // in plusIcons.
                        plusIcons.get(balID).setX((int) newCX);
                        plusIcons.get(balID).setY((int) newCY);

                        lineMid.x = (lineStart.x + lineEnd.x) / 2;
                        lineMid.y = (lineStart.y + lineEnd.y) / 2;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                break;
            }
            // Ending the gesture hides the dashed line and sets calAge so the next draw shows the
            // age for the final length. Cancel does the same.
            case MotionEvent.ACTION_UP: {
                showDash = 0;
                touchMode = TouchMode.NONE;
                calAge = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                showDash = 0;
                touchMode = TouchMode.NONE;
                calAge = true;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }
        return !(touchMode == TouchMode.NONE);
    }

    /**
     * A long press within twice the first icon's width of the midpoint creates a new delete icon
     * and sets canDelete. It returns true whether or not the press hit.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixValues) {

        float mTransTileX = matrixValues[Matrix.MTRANS_X];
        float mScaleX = matrixValues[Matrix.MSCALE_X];

        float mTransTileY = matrixValues[Matrix.MTRANS_Y];
        float mScaleY = matrixValues[Matrix.MSCALE_Y];

        float x = event.getX();
        float y = event.getY();

        float lineMidX = (lineMid.x * mScaleX + mTransTileX);
        float lineMidY = (lineMid.y * mScaleY + mTransTileY);
        double balDistance = Math.sqrt(Math.pow(lineMidX - x, 2) +
                Math.pow(lineMidY - y, 2));
        if (balDistance < (plusIcons.get(0).getWidthOfBall() * 2)) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelete = true;
        }


        return true;
    }

    /**
     * Applies one colour to the text, label and flow paints, and swaps the icon bitmaps to the
     * matching colour set.
     */
    public void setMeasureColor(int color) {
        this.measureColor = color;
        mTextPaint1.setColor(measureColor);
        labelPaint.setColor(measureColor);

        paintFlow.setColor(measureColor);

        setPlusIconsRes(plusIcons, lineMidBall, measureColor);
    }

    public void setDistanceTextIdx(int idx) {
        this.distanceTextIdx = idx;
    }

    /**
     * Compares colorResID against fixed ARGB colours. Any colour not matched falls through to the
     * default bitmap set.
     */
    private void setPlusIconsRes(ArrayList<PlusIcons> temp1, AddIconOnEnd temp2, int colorResID) {
        if (colorResID == Color.YELLOW) {
            for (int i = 0; i < temp1.size(); i++) {
                temp1.get(i).setBitmap(R.drawable.ic_add_raster_yellow);
            }
            temp2.setBitmap(R.drawable.ic_ecllipse_end_yellow);
        } else if (colorResID == Color.GREEN || colorResID == Color.parseColor("#84fc5d")) {
            for (int i = 0; i < temp1.size(); i++) {
                temp1.get(i).setBitmap(R.drawable.ic_add_raster_green);
            }
            temp2.setBitmap(R.drawable.ic_ecllipse_end_green);
        } else if (colorResID == Color.MAGENTA) {
            for (int i = 0; i < temp1.size(); i++) {
                temp1.get(i).setBitmap(R.drawable.ic_add_raster_magenta);
            }
            temp2.setBitmap(R.drawable.ic_ecllipse_end_magenta);
        } else if (colorResID == Color.parseColor("#FFB33D")) {
            for (int i = 0; i < temp1.size(); i++) {
                temp1.get(i).setBitmap(R.drawable.ic_add_raster_orange);
            }
            temp2.setBitmap(R.drawable.ic_ecllipse_end_orange);
        } else {
            for (int i = 0; i < temp1.size(); i++) {
                temp1.get(i).setBitmap(R.drawable.ic_add_raster);
            }
            temp2.setBitmap(R.drawable.ic_ecllipse_end);
        }
    }

    public boolean getDoDelete() {
        return doDelete;
    }

    /**
     * Adding 0.5 before the int cast rounds a positive value to the nearest pixel. For example, 17
     * dp at density 3 gives 51.5, which becomes 51.
     */
    private int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private float getTextWidth(String textContent, Paint textPaint) {
        return textPaint.measureText(textContent);
    }

    private float getTextHeight(String textContent, Paint textPaint) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (float) (fm.descent - fm.ascent);
    }

    private boolean isInsideTheTag(int x, int y, float tagLeftX, float tagRightX, float w, float h) {
        return (x > (tagLeftX - spaceWidth) &&
                x < (tagLeftX + w) &&
                y < (tagRightX + h) &&
                y > (tagRightX - h));
    }

    @Override
    public int getMeasureValueCnt() {
        return measureValueCnt;
    }

    /**
     * Builds the export header from OBType and leaves it empty for any value not listed. The line
     * points are exported in image coordinates, along with the last drawn distance and the cached
     * age text.
     */
    @Override
    public JSONObject toExportJson() {
        String headerProgramName = "";
        switch (OBType) {
            case 80:
                headerProgramName = "Distance_OB_BOVINE_BPD";
                break;
            case 81:
                headerProgramName = "Distance_OB_BOVINE_CRL";
                break;
            case 82:
                headerProgramName = "Distance_OB_OVINE_BPD";
                break;
            case 83:
                headerProgramName = "Distance_OB_OVINE_CRL";
                break;
            case 84:
                headerProgramName = "Distance_OB_PORCINE_BPD";
                break;
            case 85:
                headerProgramName = "Distance_OB_PORCINE_CRL";
                break;
            case 86:
                headerProgramName = "Distance_OB_EQUINE_CD";
                break;
            case 87:
                headerProgramName = "Distance_OB_EQUINE_EOD";
                break;
        }
        return JsonData.getDistanceWithOBGA(
                headerProgramName,
                getMeasureLineStart().x,
                getMeasureLineStart().y,
                getMeasureLineEnd().x,
                getMeasureLineEnd().y,
                getDistance(),
                getMeasureColor(),
                "cm",
                getFetalAge());
    }

    public String getDistanceValue() {
        return distanceValue;
    }

    public String getFetalAge() {
        return ageValue;
    }

    /**
     * Returns the unrounded day count from the last calculation, or "---" if no age has been
     * computed yet.
     */
    public String getAge() {
        if (ageValue.equals("---")) {
            return "---";
        } else {
            return age + "";
        }
    }

    public String getEDDAge() {
        return eddValue;
    }

    private double calStrokeHeightLength(double lengthValue, double calPixelTocmRunTime) {
        return lengthValue * (512.0 / canvasHeight) * calPixelTocmRunTime;
    }

    /**
     * Draws the text twice at the same position: first as a 3.5 px black outline, then filled in
     * the given colour on top. This leaves the paint set to FILL style with that colour.
     */
    private void drawStrokeText(Canvas canvas, String strText, float x, float y, Paint textPaint, int color) {
        // draw text edge
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(3.5f);
        textPaint.setColor(Color.BLACK);
        canvas.drawText(strText, x, y, textPaint);
        // draw text
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(3);
        textPaint.setColor(color);
        canvas.drawText(strText, x, y, textPaint);
    }


    /**
     * Delete marker drawn near an end. Its Point is shared with the caller, so setX and setY move
     * the point the caller draws from.
     */
    private static class DeleteIcons {

        Bitmap bitmap;
        Point point;
        Context mContext;

        private DeleteIcons(Context context, int resourceBitmap, Point p) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceBitmap);
            mContext = context;
            point = p;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Decodes the new resource in place. getWidthOfBall then reports the new bitmap's width.
         */
        public void setDeleteBitmap(int resourceBitmap) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceBitmap);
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

    public void setCanvasWandH(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }


    public Point getMeasureLineStart() {
        return lineStart;
    }


    public Point getMeasureLineEnd() {
        return lineEnd;
    }

    public float getDistance() {
        return (float) distance;
    }

    public int getMeasureColor() {
        return measureColor;
    }


}
