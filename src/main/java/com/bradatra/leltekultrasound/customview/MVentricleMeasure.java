/*
 * Runs an interactive two-line measurement on a canvas: draggable marker icons are placed in image
 * coordinates, drawn in screen coordinates through the scale and translate of a matrix, and turned
 * into lengths and derived values. Call init first, because it allocates the Points and the first
 * icon. Then call startMeasure to place the starting points. After that, onDraw and onTouchEvent
 * are called repeatedly. Tapping the enter icon advances a step counter in enterToNext, which adds
 * the next icon and moves the active one. Every onDraw recomputes the public entity and reports
 * it, and step changes send a message string through the optional callback.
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
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;

import java.util.ArrayList;

public class MVentricleMeasure {

    /**
     * Result holder rewritten on every onDraw by calAndCallback; it also keeps the height, weight
     * and HR given to setInputValue, which the index and CO formulas read.
     */
    public Entity entity = new Entity();
    private DisplayMetrics displayMetrics;
    private Paint paint;
    private Paint paintFlow;
    private Canvas canvas;
    private int canvasWidth, canvasHeight;
    /**
     * Screen coordinates of the finger at ACTION_DOWN; moves are measured from here.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * Image coordinates of the active icon at ACTION_DOWN, the base that each move adds the
     * finger's travel to.
     */
    private float mScrollX, mScrollY;
    /**
     * Pixel offsets (25 dp each) subtracted during a drag, so on the first move the icon jumps
     * that far up and left of its start.
     */
    private int mOffsetX, mOffsetY;
    Paint endPoints;
    /**
     * These Points are shared by reference with the PlusIcons built on them, so dragging an icon
     * writes straight into them and calAndCallback reads the dragged positions from here.
     */
    Point lineLVIDdStart, lineLVIDdMidStart, lineLVIDdMidEnd, lineLVIDdEnd, lineLVIDsStart, lineLVIDsMidStart, lineLVIDsMidEnd, lineLVIDsEnd;
    private ArrayList<PlusIcons> plusIconsLVIDd = new ArrayList<>();
    private ArrayList<PlusIcons> plusIconsLVIDs = new ArrayList<>();
    /**
     * lineID 1 selects the LVIDd icon list and 2 the LVIDs list; balID indexes the active icon in
     * that list, and -1 (with lineID 0) means the sequence is finished, so no icon can be dragged
     * and no enter icon is drawn.
     */
    private int balID = -1, lineID = 0, color1, color2;
    private Context _context;

    enum TouchMode {NONE, MOVE, DRAG}

    /**
     * DRAG is set only when ACTION_DOWN lands near the active icon, and it is cleared on the next
     * down or on up.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private Bitmap enterBitmap;
    /**
     * Screen position of the enter icon as last drawn; the ACTION_DOWN hit test uses these values,
     * so it depends on a prior onDraw.
     */
    private float enterBitmapTop, enterBitmapLeft;
    /**
     * Extra touch margin, in pixels, added only to the left of the enter icon's hit box.
     */
    int spaceWidth = 60; // 點擊enter和箭頭冰珠狀態時的空間
    /**
     * Step counter advanced once per enter tap; enterToNext switches on its new value.
     */
    private int dragBallID = 0;
    /**
     * When true the second line gets four icons like the first; when false it gets two, and the
     * sequence ends two steps earlier.
     */
    private boolean displayFullBalls = false;// 顯示完整的冰珠


    /**
     * Resets to step 0 with a fresh first LVIDd icon bound to lineLVIDdStart, so it can restart a
     * measurement, but it doesn't clear plusIconsLVIDs and leaves every Point at (0,0).
     */
    public void init(Context context, int color1, int color2) {
        _context = context;
        displayMetrics = context.getResources().getDisplayMetrics();

        this.color1 = color1;
        this.color2 = color2;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true); // set anti alias so it smooths
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));


        paintFlow = new Paint();
        paintFlow.setStyle(Paint.Style.STROKE);
        paintFlow.setStrokeJoin(Paint.Join.ROUND);
        paintFlow.setAntiAlias(true);
        paintFlow.setColor(Color.GREEN);
        paintFlow.setStrokeWidth(2);
        paintFlow.setPathEffect(new DashPathEffect(new float[]{5, 10}, 10));

        // ball
        endPoints = new Paint();
        lineLVIDdStart = new Point();
        lineLVIDdMidStart = new Point();
        lineLVIDdMidEnd = new Point();
        lineLVIDdEnd = new Point();

        lineLVIDsStart = new Point();
        lineLVIDsMidStart = new Point();
        lineLVIDsMidEnd = new Point();
        lineLVIDsEnd = new Point();

        plusIconsLVIDd.clear();
        // A limit of 3 lets the icon id counter cycle through 0..3.
        plusIconsLVIDd.add(new PlusIcons(context, getPlusIconsRes(color1), lineLVIDdStart, 3));

        plusIconsLVIDs.clear();

        BitmapFactory.Options inputImage = new BitmapFactory.Options();
        // Decodes the enter icon at 1/8 of its width and height.
        inputImage.inSampleSize = 8;
        enterBitmap = BitmapFactory.decodeResource(context.getResources(), getEnterIconsRes(color1), inputImage);

        // For example, density 2.0 gives 25 × 2.0 + 0.5 = 50 px.
        mOffsetY = dip2px(_context, 25);
        mOffsetX = dip2px(_context, 25);
        // Makes the first LVIDd icon active, so the first ACTION_DOWN tests against it.
        balID = 0;
        lineID = 1;
        dragBallID = 0;

    }


    /**
     * Inverts screen = image × scale + translate so the first icon appears centered horizontally
     * and 20% down the canvas. Example: width 1000, translateX 100, scaleX 2 gives x = (-100 +
     * 500) / 2 = 200, which draws back at 200 × 2 + 100 = 500.
     */
    public void startMeasure(int canvasWidth, int canvasHeight, float[] matrix) {
        final float LineTranslateX = matrix[Matrix.MTRANS_X];
        final float LineScaleX = matrix[Matrix.MSCALE_X];
        final float LineTranslateY = matrix[Matrix.MTRANS_Y];
        final float LineScaleY = matrix[Matrix.MSCALE_Y];

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        // LVIDd
        lineLVIDdStart.x = (int) ((-LineTranslateX + canvasWidth / 2) / LineScaleX);
        // canvasHeight * 0.2 is a double, so the division runs in double before truncation to int.
        lineLVIDdStart.y = (int) ((-LineTranslateY + canvasHeight * 0.2) / LineScaleY);

        // LVIDs
        if (displayFullBalls) {
            lineLVIDsStart.x = (int) ((canvasWidth / 2 + 100 - LineTranslateX) / LineScaleX);
            lineLVIDsStart.y = (int) ((-LineTranslateY + canvasHeight * 0.2) / LineScaleY);
        } else {
            lineLVIDsMidStart.x = (int) ((canvasWidth / 2 + 100 - LineTranslateX) / LineScaleX);
            lineLVIDsMidStart.y = (int) ((-LineTranslateY + canvasHeight * 0.2) / LineScaleY);
        }
    }


    /**
     * Draws every icon of both lists, then the enter icon beside the active one, then recomputes
     * and reports all values; the values are recomputed on each call.
     */
    public void onDraw(Canvas canvas, float[] matrix, double cmLength_of_512_pixel) {
        final float LineTranslateX = matrix[Matrix.MTRANS_X];
        final float LineScaleX = matrix[Matrix.MSCALE_X];
        final float LineTranslateY = matrix[Matrix.MTRANS_Y];
        final float LineScaleY = matrix[Matrix.MSCALE_Y];

        int startX = lineLVIDdStart.x;
        int startY = lineLVIDdStart.y;
        int midAX = lineLVIDdMidStart.x;
        int midAY = lineLVIDdMidStart.y;
        int midBX = lineLVIDdMidEnd.x;
        int midBY = lineLVIDdMidEnd.y;
        int endX = lineLVIDdEnd.x;
        int endy = lineLVIDdEnd.y;

        int sstartX = lineLVIDsStart.x;
        int sstartY = lineLVIDsStart.y;
        int smidAX = lineLVIDsMidStart.x;
        int smidAY = lineLVIDsMidStart.y;
        int smidBX = lineLVIDsMidEnd.x;
        int smidBY = lineLVIDsMidEnd.y;
        int sendX = lineLVIDsEnd.x;
        int sendY = lineLVIDsEnd.y;


        // Each icon is mapped from image to screen coordinates and then shifted by half the first
        // icon's width on both axes, so the bitmap's center sits on the point.
        for (PlusIcons plusIcon : plusIconsLVIDd) { // LVIDd
            float points[] = new float[2];
            points[0] = plusIcon.getX() * LineScaleX + LineTranslateX;
            points[1] = plusIcon.getY() * LineScaleY + LineTranslateY;
            final float bitmapX = points[0] - plusIconsLVIDd.get(0).getWidthOfBall() / 2;
            final float bitmapY = points[1] - plusIconsLVIDd.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(plusIcon.getBitmap(), bitmapX, bitmapY, endPoints);
        }

        // This list is empty until step 4, so the get(0) inside is reached only once it has an
        // icon.
        for (PlusIcons plusIcon : plusIconsLVIDs) { // LVIDs
            float points[] = new float[2];
            points[0] = plusIcon.getX() * LineScaleX + LineTranslateX;
            points[1] = plusIcon.getY() * LineScaleY + LineTranslateY;
            final float bitmapX = points[0] - plusIconsLVIDs.get(0).getWidthOfBall() / 2;
            final float bitmapY = points[1] - plusIconsLVIDs.get(0).getWidthOfBall() / 2;
            canvas.drawBitmap(plusIcon.getBitmap(), bitmapX, bitmapY, endPoints);
        }

        // The enter icon is hidden while dragging and after the sequence ends.
        if (touchMode != TouchMode.DRAG && balID > -1) {

            if (lineID == 1) {
                // Centers the enter icon vertically on the active icon, then clamps it so it stays
                // wholly inside the canvas height.
                enterBitmapTop = plusIconsLVIDd.get(balID).getY() * LineScaleY + LineTranslateY - 0.5f * enterBitmap.getHeight();
                if (enterBitmapTop < 0)
                    enterBitmapTop = 0;
                else if (enterBitmapTop + enterBitmap.getHeight() > canvasHeight)
                    enterBitmapTop = canvasHeight - enterBitmap.getHeight();

                // Places the enter icon one icon-width right of the active icon. If that overflows
                // the right edge it flips to the left side. Example: canvasWidth 1000, ball at x
                // 950, enter width 40: 950 + 40 = 990, and 990 + 40 > 1000, so left = 950 − ball
                // width − 80.
                enterBitmapLeft = plusIconsLVIDd.get(balID).getX() * LineScaleX + LineTranslateX + enterBitmap.getWidth();
                if (enterBitmapLeft + enterBitmap.getWidth() > canvasWidth)
                    enterBitmapLeft = plusIconsLVIDd.get(balID).getX() * LineScaleX + LineTranslateX - plusIconsLVIDd.get(balID).getWidthOfBall() - enterBitmap.getWidth() * 2;

                canvas.drawBitmap(enterBitmap, enterBitmapLeft, enterBitmapTop, endPoints);
            } else if (lineID == 2) {
                enterBitmapTop = plusIconsLVIDs.get(balID).getY() * LineScaleY + LineTranslateY - 0.5f * enterBitmap.getHeight();
                if (enterBitmapTop < 0)
                    enterBitmapTop = 0;
                else if (enterBitmapTop + enterBitmap.getHeight() > canvasHeight)
                    enterBitmapTop = canvasHeight - enterBitmap.getHeight();

                enterBitmapLeft = plusIconsLVIDs.get(balID).getX() * LineScaleX + LineTranslateX + enterBitmap.getWidth();
                if (enterBitmapLeft + enterBitmap.getWidth() > canvasWidth)
                    enterBitmapLeft = plusIconsLVIDs.get(balID).getX() * LineScaleX + LineTranslateX - plusIconsLVIDs.get(balID).getWidthOfBall() - enterBitmap.getWidth() * 2;

                canvas.drawBitmap(enterBitmap, enterBitmapLeft, enterBitmapTop, endPoints);
            }
        }

        // Recomputed and reported on every frame, not only when a point moves.
        calAndCallback(cmLength_of_512_pixel);
    }


    /**
     * Returns true only while a drag is active, so a tap on the enter icon still returns false.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrix) {
        final float LineTranslateX = matrix[Matrix.MTRANS_X];
        final float LineScaleX = matrix[Matrix.MSCALE_X];
        final float LineTranslateY = matrix[Matrix.MTRANS_Y];
        final float LineScaleY = matrix[Matrix.MSCALE_Y];

        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                // Only the active icon can be grabbed; earlier icons of the same line stay fixed.
                // With lineID 0 both branches are skipped.
                if (lineID == 1) {
                    float ballX = plusIconsLVIDd.get(balID).getX() * LineScaleX + LineTranslateX;
                    float ballY = plusIconsLVIDd.get(balID).getY() * LineScaleY + LineTranslateY;
                    double dist = Math.sqrt(Math.pow((ballX - x), 2) + Math.pow((ballY - y), 2));
                    // Grab radius is twice the icon's bitmap width, measured in screen pixels from
                    // its center.
                    if (dist < plusIconsLVIDd.get(balID).getWidthOfBall() * 2) {
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = plusIconsLVIDd.get(balID).getX();
                        mScrollY = plusIconsLVIDd.get(balID).getY();

                        // Leaving the switch here means a grab near the icon never also counts as
                        // an enter tap.
                        break;
                    }
                } else if (lineID == 2) {
                    float ballX = plusIconsLVIDs.get(balID).getX() * LineScaleX + LineTranslateX;
                    float ballY = plusIconsLVIDs.get(balID).getY() * LineScaleY + LineTranslateY;
                    double dist = Math.sqrt(Math.pow((ballX - x), 2) + Math.pow((ballY - y), 2));

                    if (dist < plusIconsLVIDs.get(balID).getWidthOfBall() * 2) {
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mScrollX = plusIconsLVIDs.get(balID).getX();
                        mScrollY = plusIconsLVIDs.get(balID).getY();
                        break;
                    }
                }

                // The y passed is the icon's vertical center, so the hit box spans half an icon
                // height above the icon to half an icon height below it, and spaceWidth pixels
                // further left.
                if (isInsideTheButton(x, y, enterBitmapLeft, enterBitmapTop + 0.5f * enterBitmap.getHeight(), enterBitmap.getWidth(), enterBitmap.getHeight())) {
                    // Still reachable after the sequence ends, at the last drawn enter position;
                    // counts of 7 and 8 without full balls, and any count above 8, match no case
                    // and change nothing.
                    enterToNext(_context);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.DRAG && balID > -1) {
                    // The first icon of a line moves freely in both axes; each later icon moves
                    // only vertically.
                    if (balID == 0) {
                        // Start position plus the finger's travel converted to image units, minus
                        // the fixed offset, converted the same way.
                        float xx = mScrollX + (x - mMotionDownX) / LineScaleX - mOffsetX / LineScaleX;
                        float yy = mScrollY + (y - mMotionDownY) / LineScaleY - mOffsetY / LineScaleY;

                        float finalX = xx;
                        // Clamping is done in screen space and converted back. Example: translateX
                        // 100, scaleX 2, xx = −80 gives screen −60 < 0, so finalX = (0 − 100) / 2
                        // = −50, which maps to screen 0.
                        float finalTmpX = xx * LineScaleX + LineTranslateX; // 在畫面上的實際X
                        if (finalTmpX < 0) { // 在畫面上的實際X，換算成點座標System的限制X0
                            finalX = (0 - LineTranslateX) / LineScaleX;
                        } else if (finalTmpX > canvasWidth) {// 在畫面上的實際X，換算成點座標System的限制X1
                            finalX = (canvasWidth - LineTranslateX) / LineScaleX;
                        }

                        float finalY = yy;
                        float finalTmpY = yy * LineScaleY + LineTranslateY; // 在畫面上的實際Y
                        if (finalTmpY < 0) { // 在畫面上的實際Y，換算成點座標System的限制Y0
                            finalY = (0 - LineTranslateY) / LineScaleY;
                        } else if (finalTmpY > canvasHeight) {// 在畫面上的實際Y，換算成點座標System的限制Y1
                            finalY = (canvasHeight - LineTranslateY) / LineScaleY;
                        }

                        if (lineID == 1) {
                            plusIconsLVIDd.get(balID).setX((int) finalX);
                            plusIconsLVIDd.get(balID).setY((int) finalY);
                        } else if (lineID == 2) {
                            plusIconsLVIDs.get(balID).setX((int) finalX);
                            plusIconsLVIDs.get(balID).setY((int) finalY);
                        }

                    } else {
                        if (lineID == 1) {
                            // Later icons keep below the previous icon; the offset and scale are
                            // applied as for the first icon.
                            int finalY = dragLVIDdBoundary(balID, mScrollY + (y - mMotionDownY) / LineScaleY - mOffsetY / LineScaleY, LineScaleY, LineTranslateY);
                            // Snaps x to the line's first icon, so all icons of a line share one
                            // vertical.
                            plusIconsLVIDd.get(balID).setX(plusIconsLVIDd.get(0).getX());
                            plusIconsLVIDd.get(balID).setY(finalY);
                        } else if (lineID == 2) {
                            int finalY = dragLVIDsBoundary(balID, mScrollY + (y - mMotionDownY) / LineScaleY - mOffsetY / LineScaleY, LineScaleY, LineTranslateY);
                            plusIconsLVIDs.get(balID).setX(plusIconsLVIDs.get(0).getX());
                            plusIconsLVIDs.get(balID).setY(finalY);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                break;
        }

        // Tells the caller whether the gesture belongs to this measurement.
        if (touchMode != TouchMode.NONE)
            return true;
        else
            return false;
    }


    /**
     * Clamps an image y so that, on screen, icon n stays between icon n−1 and the canvas bottom;
     * icon 0 is held only within 0..canvasHeight. It reads the previous icon's current y, so it
     * needs that icon to exist, and it returns the clamped y truncated to int in image
     * coordinates.
     */
    private int dragLVIDsBoundary(int ballID, float balls_y, float LineScaleY, float LineTranslateY) {
        float limitUP = 0;
        float limitDOWN = 0;
        switch (ballID) {
            case 0:
                limitUP = 0;
                limitDOWN = canvasHeight;
                break;
            case 1:
                limitUP = plusIconsLVIDs.get(0).getY() * LineScaleY + LineTranslateY;
                limitDOWN = canvasHeight;
                break;
            case 2:
                limitUP = plusIconsLVIDs.get(1).getY() * LineScaleY + LineTranslateY;
                limitDOWN = canvasHeight;
                break;
            case 3:
                limitUP = plusIconsLVIDs.get(2).getY() * LineScaleY + LineTranslateY;
                limitDOWN = canvasHeight;
                break;
        }
        float tmp_ball_y = balls_y * LineScaleY + LineTranslateY; // 在畫面上的實際Y座標
        if (tmp_ball_y < limitUP) {  // 在畫面上的實際Y座標 {ballID -1} 號
            balls_y = (limitUP - LineTranslateY) / LineScaleY;
        } else if (tmp_ball_y > limitDOWN) {
            balls_y = (limitDOWN - LineTranslateY) / LineScaleY;
        }
        return (int) balls_y;

    }

    /**
     * Same clamp as dragLVIDsBoundary, applied to the LVIDd icon list.
     */
    private int dragLVIDdBoundary(int ballID, float balls_y, float LineScaleY, float LineTranslateY) {
        float limitUP = 0;
        float limitDOWN = 0;
        switch (ballID) {
            case 0:
                limitUP = 0;
                limitDOWN = canvasHeight;
                break;
            case 1:
                limitUP = plusIconsLVIDd.get(0).getY() * LineScaleY + LineTranslateY;
                limitDOWN = canvasHeight;
                break;
            case 2:
                limitUP = plusIconsLVIDd.get(1).getY() * LineScaleY + LineTranslateY;
                limitDOWN = canvasHeight;
                break;
            case 3:
                limitUP = plusIconsLVIDd.get(2).getY() * LineScaleY + LineTranslateY;
                limitDOWN = canvasHeight;
                break;
        }
        float tmp_ball_y = balls_y * LineScaleY + LineTranslateY; // 在畫面上的實際Y座標
        if (tmp_ball_y < limitUP) {  // 在畫面上的實際Y座標 {ballID -1} 號
            balls_y = (limitUP - LineTranslateY) / LineScaleY;
        } else if (tmp_ball_y > limitDOWN) {
            balls_y = (limitDOWN - LineTranslateY) / LineScaleY;
        }
        return (int) balls_y;

    }


    /**
     * Advances the sequence one step per enter tap. Steps 1–3 add the remaining three LVIDd icons.
     * Step 4 starts the LVIDs line. Later steps add LVIDs icons or finish, depending on
     * displayFullBalls. Each step sets balID and lineID, so the next drag and the enter placement
     * follow the new icon.
     */
    private void enterToNext(Context context) {
        dragBallID++;
        switch (dragBallID) {
            case 1: // to b
                balID = 1;
                lineID = 1;

                // The Point is bound before its coordinates are set; because the icon holds the
                // same object, the assignments below still position it.
                plusIconsLVIDd.add(new PlusIcons(context, getPlusIconsRes(color1), lineLVIDdMidStart, 3));
                lineLVIDdMidStart.x = plusIconsLVIDd.get(0).getX();
                // Places the new icon three icon widths below the previous one, e.g. previous y
                // 200 and width 30 give 290.
                lineLVIDdMidStart.y = plusIconsLVIDd.get(balID - 1).getY() + plusIconsLVIDd.get(0).getWidthOfBall() * 3;
                if (mVentricleCallback != null) {
                    mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_ivsd_msg));
                }
                break;

            case 2: // to c
                balID = 2;
                lineID = 1;

                plusIconsLVIDd.add(new PlusIcons(context, getPlusIconsRes(color1), lineLVIDdMidEnd, 3));
                lineLVIDdMidEnd.x = plusIconsLVIDd.get(0).getX();
                lineLVIDdMidEnd.y = plusIconsLVIDd.get(balID - 1).getY() + plusIconsLVIDd.get(0).getWidthOfBall() * 3;
                if (mVentricleCallback != null) {
                    mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_lvidd_msg));
                }
                break;

            case 3: // to d
                balID = 3;
                lineID = 1;

                plusIconsLVIDd.add(new PlusIcons(context, getPlusIconsRes(color1), lineLVIDdEnd, 3));
                lineLVIDdEnd.x = plusIconsLVIDd.get(0).getX();
                lineLVIDdEnd.y = plusIconsLVIDd.get(balID - 1).getY() + plusIconsLVIDd.get(0).getWidthOfBall() * 3;
                if (mVentricleCallback != null) {
                    mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_lvpwd_msg));
                }
                break;

            case 4: // to e
                balID = 0;
                lineID = 2;

                // Swaps the enter icon to the second color for the second line, again decoded at
                // 1/8 size.
                BitmapFactory.Options inputImage = new BitmapFactory.Options();
                inputImage.inSampleSize = 8;
                enterBitmap = BitmapFactory.decodeResource(context.getResources(), getEnterIconsRes(color2), inputImage);

                if (displayFullBalls) {
                    plusIconsLVIDs.add(new PlusIcons(context, getPlusIconsRes(color2), lineLVIDsStart, 3));
                } else {
                    // A limit of 1 makes the shared id counter cycle through only 0 and 1 for
                    // these icons.
                    plusIconsLVIDs.add(new PlusIcons(context, getPlusIconsRes(color2), lineLVIDsMidStart, 1));
                }

                break;

            case 5: // to f
                balID = 1;
                lineID = 2;

                if (displayFullBalls) {
                    plusIconsLVIDs.add(new PlusIcons(context, getPlusIconsRes(color2), lineLVIDsMidStart, 3));
                    lineLVIDsMidStart.x = plusIconsLVIDs.get(0).getX();
                    lineLVIDsMidStart.y = plusIconsLVIDs.get(balID - 1).getY() + plusIconsLVIDs.get(0).getWidthOfBall() * 3;
                    if (mVentricleCallback != null) {
                        mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_ivss_msg));
                    }
                } else {
                    plusIconsLVIDs.add(new PlusIcons(context, getPlusIconsRes(color2), lineLVIDsMidEnd, 1));
                    lineLVIDsMidEnd.x = plusIconsLVIDs.get(0).getX();
                    lineLVIDsMidEnd.y = plusIconsLVIDs.get(balID - 1).getY() + plusIconsLVIDs.get(0).getWidthOfBall() * 3;
                    if (mVentricleCallback != null) {
                        mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_lvids_msg));
                    }
                }
                break;

            case 6: // to g
                if (displayFullBalls) {
                    balID = 2;
                    lineID = 2;

                    plusIconsLVIDs.add(new PlusIcons(context, getPlusIconsRes(color2), lineLVIDsMidEnd, 3));
                    lineLVIDsMidEnd.x = plusIconsLVIDs.get(0).getX();
                    lineLVIDsMidEnd.y = plusIconsLVIDs.get(balID - 1).getY() + plusIconsLVIDs.get(0).getWidthOfBall() * 3;
                    if (mVentricleCallback != null) {
                        mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_lvids_msg));
                    }

                } else {
                    // Ends the two-icon variant: no icon is active and the enter icon disappears.
                    balID = -1;
                    lineID = 0;
                    if (mVentricleCallback != null) {
                        mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_measure_fin));
                    }
                }
                break;

            case 7: // to h
                if (displayFullBalls) {
                    balID = 3;
                    lineID = 2;

                    plusIconsLVIDs.add(new PlusIcons(context, getPlusIconsRes(color2), lineLVIDsEnd, 3));
                    lineLVIDsEnd.x = plusIconsLVIDs.get(0).getX();
                    lineLVIDsEnd.y = plusIconsLVIDs.get(balID - 1).getY() + plusIconsLVIDs.get(0).getWidthOfBall() * 3;
                    if (mVentricleCallback != null) {
                        mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_lvpws_msg));
                    }
                }
                break;

            case 8: // fullScreen to end
                if (displayFullBalls) {
                    balID = -1;
                    lineID = 0;
                    if (mVentricleCallback != null) {
                        mVentricleCallback.MVentricleMessage(_context.getString(R.string.ventricle_measure_fin));
                    }
                }
                break;
        }
    }

    /**
     * Affects only icons and enter bitmaps decoded after the call; existing bitmaps keep their
     * color.
     */
    public void setMeasureColor(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
    }

    /**
     * Matches the exact color int; any value not listed gets the default icon. Two green values
     * share the green icon.
     */
    private int getPlusIconsRes(int colorInt) {
        if (colorInt == Color.YELLOW) {
            return R.drawable.ic_add_raster_yellow;

        } else if (colorInt == Color.GREEN || colorInt == Color.parseColor("#84fc5d")) {
            return R.drawable.ic_add_raster_green;

        } else if (colorInt == Color.MAGENTA) {
            return R.drawable.ic_add_raster_magenta;

        } else if (colorInt == Color.parseColor("#FFB33D")) {
            return R.drawable.ic_add_raster_orange;

        } else {
            return R.drawable.ic_add_raster;
        }
    }

    /**
     * There is no magenta branch, so magenta and any unlisted color get the green enter icon.
     */
    private int getEnterIconsRes(int colorInt) {
        if (colorInt == Color.YELLOW) {
            return R.drawable.icon_enter_yellow;

        } else if (colorInt == Color.GREEN || colorInt == Color.parseColor("#84fc5d")) {
            return R.drawable.icon_enter_green;

        } else if (colorInt == Color.parseColor("#FFB33D")) {
            return R.drawable.icon_enter_ffb33d;

        } else {
            return R.drawable.icon_enter_green;
        }
    }


    /**
     * Marker icon that reads and writes through a Point it shares with the outer class.
     */
    private static class PlusIcons {

        /**
         * Class-wide counter shared by every icon in both lists and kept across init calls. It
         * resets to 0 only when it exceeds the limit passed by the icon being built.
         */
        static int count = 0;
        int id, LINE_POINT_MAX_COUNT;
        Bitmap bitmap;
        Point point;
        Context mContext;

        private PlusIcons(Context context, int resID, Point point, int limitMax) {
            LINE_POINT_MAX_COUNT = limitMax;
            if (count > LINE_POINT_MAX_COUNT) {
                count = 0;
            }
            this.id = count++;

            BitmapFactory.Options inputImage = new BitmapFactory.Options();
            // Decodes the marker at half its width and height, which sets the size used for
            // centering, hit testing and spacing.
            inputImage.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resID, inputImage);
            mContext = context;

            // Keeps the caller's Point itself, so setX and setY change the outer fields.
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

        public void setBitmap(int resID) {
            // Decodes without a sample size, so the new bitmap is not halved like the one from the
            // constructor.
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resID);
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
     * Optional listener: MVentricleChange fires on every onDraw, and MVentricleMessage fires on
     * step changes.
     */
    private MVentricleCallback mVentricleCallback;
    public interface MVentricleCallback {
        void MVentricleChange(Entity entity);
        void MVentricleMessage(String s);
    }

    public void initMVentricleDataCallback(MVentricleCallback MVentricleCallback) {
        mVentricleCallback = MVentricleCallback;
    }


    /**
     * Non-static inner class, so each instance is tied to its MVentricleMeasure.
     */
    public class Entity {
        public double IVSdLengthMM, LVIDdLengthMM, LVPWdLengthMM, IVSsLengthMM, LVIDsLengthMM, LVPWsLengthMM,
                FS;
        public float EDV, ESV, EDVIndex, ESVIndex, SI, SV,
                CO, EF, MVCF, CI, height, weight, HR;
    }

    /**
     * Wall and cavity lengths are the y gaps between consecutive Points of each line, in image
     * units, converted to millimetres. The volume formulas convert millimetres to centimetres by
     * dividing by 10. Example: LVIDd 50 mm and LVIDs 35 mm give EDV = 125 × 7 / 7.4 ≈ 118.2, ESV =
     * 42.875 × 7 / 5.9 ≈ 50.9, SV ≈ 67.4, EF ≈ 57 and FS = 30.
     */
    private void calAndCallback(double cmLength_of_512_pixel) {

        // 計算長度
        entity.IVSdLengthMM = calStrokeHeightLength(lineLVIDdMidStart.y - lineLVIDdStart.y, cmLength_of_512_pixel);
        entity.LVIDdLengthMM = calStrokeHeightLength(lineLVIDdMidEnd.y - lineLVIDdMidStart.y, cmLength_of_512_pixel);
        entity.LVPWdLengthMM = calStrokeHeightLength(lineLVIDdEnd.y - lineLVIDdMidEnd.y, cmLength_of_512_pixel);
        entity.IVSsLengthMM = calStrokeHeightLength(lineLVIDsMidStart.y - lineLVIDsStart.y, cmLength_of_512_pixel);
        entity.LVIDsLengthMM = calStrokeHeightLength(lineLVIDsMidEnd.y - lineLVIDsMidStart.y, cmLength_of_512_pixel);
        entity.LVPWsLengthMM = calStrokeHeightLength(lineLVIDsEnd.y - lineLVIDsMidEnd.y, cmLength_of_512_pixel);

        // Calculate EDV ESV
        entity.EDV = (float) (Math.pow(entity.LVIDdLengthMM/10, 3) * 7 / (entity.LVIDdLengthMM/10 + 2.4));
        entity.ESV = (float) (Math.pow(entity.LVIDsLengthMM/10, 3) * 7 / (entity.LVIDsLengthMM/10 + 2.4));

        // Calculate EDV Index(EDVI) & ESV Index
        entity.EDVIndex = (float) (entity.EDV / Math.pow(entity.weight * entity.height / 3600, 0.5));
        entity.ESVIndex = (float) (entity.ESV / Math.pow(entity.weight * entity.height / 3600, 0.5));

        // Calculate SV  CO EF FS
        entity.SV = entity.EDV - entity.ESV;
        // Example: SV 67.4 with HR 70 gives 67.4 × 70 / 1000 ≈ 4.72.
        entity.CO = entity.SV * entity.HR / 1000;
        // EF and FS become NaN or infinite when the diastolic values are 0, for example before the
        // LVIDd icons are spread apart.
        entity.EF = entity.SV / entity.EDV * 100;
        entity.FS = (entity.LVIDdLengthMM/10 - entity.LVIDsLengthMM/10) / (entity.LVIDdLengthMM/10) * 100;

        if (mVentricleCallback != null)
            mVentricleCallback.MVentricleChange(entity);
    }


    // Calculate mm length
    private double calStrokeHeightLength(float strokeHeightLengthPixel, double cm_of_512pixel) {
        double strokeHeightLength;
        strokeHeightLength = strokeHeightLengthPixel * ((512 - 0) / (double) (canvasHeight - 0)) * cm_of_512pixel * 10;
        if (strokeHeightLength < 0)
            strokeHeightLength = 0;
        return strokeHeightLength;
    }

    public void setInputValue(float height, float weight, float HR) {
        entity.height = height;
        entity.weight = weight;
        entity.HR = HR;
    }


    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 25 dp at density 1.5
        // gives 37.5 + 0.5, which truncates to 38.
        return (int) (dpValue * scale + 0.5f);
    }

    private boolean isInsideTheButton(int x, int y, float buttonTopx, float buttonTopy, float buttonwidth, float buttonheight) {
        // Uses strict comparisons, so a touch exactly on an edge misses.
        return x > (buttonTopx - spaceWidth) && x < buttonTopx + buttonwidth && y < buttonTopy + buttonheight && y > buttonTopy - buttonheight;
    }

    /**
     * @param displayFullBalls display full ball or not
     */
    public void setDisplayFullBalls(boolean displayFullBalls) {
        // Must be set before startMeasure and before step 4, since both choose Points and icon
        // counts from it.
        this.displayFullBalls = displayFullBalls;
    }

    /**
     * Changes the size used for clamping, enter placement and the length scale without moving any
     * point.
     */
    public void setCanvasWandH(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }
}
