/*
 * Keeps the ellipse in image units and converts it on every call through the matrix values m,
 * using screen = image × MSCALE + MTRANS on each axis. startEllipse places it and records the
 * canvas size, onDraw maps it to the screen and refreshes the figures, and onTouchEvent edits the
 * centre and half-axes during a drag. All three calls expect the same image-to-screen matrix.
 * startEllipse has to run before any touch because the canvas size bounds dragging.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;

import java.util.Locale;

/**
 * Axis-aligned ellipse for the M and PW images: a centre and two half-axes, kept in image
 * coordinates. The handle on the right end sets the horizontal half-axis, the one on the bottom
 * end the vertical one, and the centre moves the whole ellipse. Area and perimeter are worked out
 * in onDraw from the screen half-axes times the cm-per-screen-pixel factor. Handles are drawn
 * with paint, so the view also works without init.
 */
public class EllipseView {
    /**
     * Reach in screen pixels within which a finger grabs a handle or the centre, the same at any
     * zoom.
     */
    private static final float HIT_RADIUS = 40;
    /**
     * Handle radius in screen pixels, and also the smallest a half-axis may get, so the end
     * handles never sit on the centre handle.
     */
    private static final float HANDLE_RADIUS = 10;

    enum TouchMode {NONE, MOVE, DRAG_X, DRAG_Y}

    private Context mContext;
    private final PointF center = new PointF();
    private float halfX, halfY;
    private int canvasWidth, canvasHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double area, perimeter;

    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Where the gesture started, so each move is measured from here rather than from the previous
     * event and no error adds up.
     */
    private float downX, downY;
    private final PointF downCenter = new PointF();
    private float downHalfX, downHalfY;

    public EllipseView() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * The new ellipse is 200 x 100 screen pixels, centred on the canvas.
     */
    public void startEllipse(int width, int height, float[] m) {
        canvasWidth = width;
        canvasHeight = height;
        // Example: width 800, height 600, scale 2 and translation 0 put the centre at image (200,
        // 150) with half-axes 50 and 25.
        center.set((width / 2f - m[Matrix.MTRANS_X]) / m[Matrix.MSCALE_X], (height / 2f - m[Matrix.MTRANS_Y]) / m[Matrix.MSCALE_Y]);
        halfX = 100 / m[Matrix.MSCALE_X];
        halfY = 50 / m[Matrix.MSCALE_Y];
    }

    public void onDraw(Canvas canvas, float[] m, double cmPerPixel) {
        float cx = center.x * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        float cy = center.y * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        float rx = halfX * m[Matrix.MSCALE_X];
        float ry = halfY * m[Matrix.MSCALE_Y];
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
        canvas.drawCircle(cx, cy, HANDLE_RADIUS, handlePaint);
        canvas.drawCircle(cx + rx, cy, HANDLE_RADIUS, handlePaint);
        canvas.drawCircle(cx, cy + ry, HANDLE_RADIUS, handlePaint);

        // cmPerPixel is per screen pixel, so the screen half-axes are scaled. Example: rx 100, ry
        // 50 and cmPerPixel 0.01 give a 1 and b 0.5, an area of about 1.57 cm² and a perimeter of
        // about 4.84 cm.
        double a = rx * cmPerPixel, b = ry * cmPerPixel;
        area = Math.PI * a * b;
        // Ramanujan's approximation of the ellipse perimeter.
        perimeter = Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
        String areaLabel = mContext != null ? mContext.getString(R.string.area) : "Area";
        String perimeterLabel = mContext != null ? mContext.getString(R.string.perimeter) : "Perimeter";
        // Locale.ENGLISH keeps a decimal point whatever the device locale.
        canvas.drawText(areaLabel + " " + String.format(Locale.ENGLISH, "%.2f", area) + "cm\u00B2", UiHelper.getMeasureXOffset(), 40, textPaint);
        canvas.drawText(perimeterLabel + " " + String.format(Locale.ENGLISH, "%.2f", perimeter) + "cm", UiHelper.getMeasureXOffset(), 75, textPaint);
    }

    public boolean onTouchEvent(MotionEvent event, float[] m) {
        float sx = m[Matrix.MSCALE_X], sy = m[Matrix.MSCALE_Y];
        float cx = center.x * sx + m[Matrix.MTRANS_X];
        float cy = center.y * sy + m[Matrix.MTRANS_Y];
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.NONE;
                // The right handle is tested first, then the bottom handle, then the centre, so on
                // a small ellipse whose handles overlap the first match wins.
                if (Math.hypot(x - (cx + halfX * sx), y - cy) < HIT_RADIUS) {
                    touchMode = TouchMode.DRAG_X;
                } else if (Math.hypot(x - cx, y - (cy + halfY * sy)) < HIT_RADIUS) {
                    touchMode = TouchMode.DRAG_Y;
                } else if (Math.hypot(x - cx, y - cy) < HIT_RADIUS) {
                    touchMode = TouchMode.MOVE;
                }
                downX = x;
                downY = y;
                downCenter.set(center);
                downHalfX = halfX;
                downHalfY = halfY;
                // True tells the caller the ellipse took the gesture; on false the later moves are
                // ignored.
                return touchMode != TouchMode.NONE;
            case MotionEvent.ACTION_MOVE:
                // The finger is held inside the canvas and then divided by the scale to get image
                // units; before startEllipse the canvas size is 0, so every position clamps to 0.
                float dx = (Math.max(0, Math.min(canvasWidth, x)) - downX) / sx;
                float dy = (Math.max(0, Math.min(canvasHeight, y)) - downY) / sy;
                switch (touchMode) {
                    case MOVE:
                        center.set(downCenter.x + dx, downCenter.y + dy);
                        return true;
                    case DRAG_X:
                        // A half-axis never drops below one handle radius.
                        halfX = Math.max(HANDLE_RADIUS / sx, downHalfX + dx);
                        return true;
                    case DRAG_Y:
                        halfY = Math.max(HANDLE_RADIUS / sy, downHalfY + dy);
                        return true;
                    default:
                        return false;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reports whether this gesture belonged to the ellipse, then clears the mode for
                // the next one.
                boolean held = touchMode != TouchMode.NONE;
                touchMode = TouchMode.NONE;
                return held;
        }
        return false;
    }
}
