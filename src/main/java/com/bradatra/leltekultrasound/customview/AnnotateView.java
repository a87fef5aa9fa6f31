/*
 * Keeps text annotations over a pannable, zoomable image and handles their drawing, dragging,
 * editing and deletion. Each annotation's position is stored in image coordinates and converted
 * with the translate and scale entries of the caller's matrix: screen = translate + base × scale,
 * and back again by (screen − translate) / scale. Taps and new annotations send a local broadcast
 * that asks an outside editor for text, which comes back through setAnnotate. A long press arms a
 * delete icon that onDraw places and that the next touch-down either hits, removing the
 * annotation, or dismisses. init must run first, because it creates textPaint and stores the
 * context that the broadcasts use.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradatra.leltekultrasound.R;

import java.util.ArrayList;

public class AnnotateView {

    public static final String ACTION_SHOW_EDIT       = "com.bradatra.intent.action.SHOW_EDIT";
    public static final String ACTION_SHOW_POPMENU = "com.bradatra.intent.action.SHOW_POPMENU";
    private Context mContext = null;
    private Paint paint = new Paint();
    private String text = "Annotate";
    private float canvasWidth;
    private float canvasHeight;
    public  Paint textPaint;
    public  Paint endPaint;

    /**
     * All annotations in insertion order; their indexes are the ones sent in broadcasts and passed
     * back to setAnnotate and removeAnnotate.
     */
    private ArrayList<MovableEditText> annotateEditText = new ArrayList<>();

    /**
     * Index of the annotation being dragged, or -1 when no touch-down landed on one.
     */
    private int mIndex = -1;

    /**
     * Touch-down position in image coordinates, subtracted on each move so the annotation keeps
     * its offset from the finger.
     */
    private float mMotionDownX, mMotionDownY;

    /**
     * Annotation position at touch-down, in image coordinates.
     */
    private float mBaseX, mBaseY;

    private int deleteID;
    /**
     * Top-left of the delete icon in screen pixels as last drawn by onDraw; the touch-down hit
     * test measures from this point.
     */
    private float deleteX;
    private float deleteY;
    private Point deletePoint = new Point();
    private AddIconOnEnd annotateDelete;
    private boolean canDelete = false;
    private int rectTextHeight;

    public AnnotateView()
    {

    }

    /**
     * Text is drawn at a fixed size of 45 that the matrix scale does not change, so widths and
     * heights measured with textPaint are in screen pixels.
     */
    public void init(Context context)
    {
        mContext = context;

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(45);
        textPaint.setColor(Color.WHITE);

        endPaint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

        annotateEditText.clear();
    }

    /**
     * Places the new annotation one third of the way across and down the visible canvas, converted
     * to image coordinates, then opens the editor for it at once.
     */
    public void addAnnotate(int canvasWidth, int canvasHeight, float[] matrixvalues, String from)
    {
        float currentCenterX = matrixvalues[Matrix.MTRANS_X];
        float currentScaleX = matrixvalues[Matrix.MSCALE_X];
        float currentCenterY = matrixvalues[Matrix.MTRANS_Y];
        float currentScaleY = matrixvalues[Matrix.MSCALE_Y];
        this.canvasHeight = canvasHeight;
        this.canvasWidth = canvasWidth;

        // Example: canvas width 900, translate 60 and scale 2 give baseX = (300 − 60) / 2 = 120.
        MovableEditText can = new MovableEditText((int) ((canvasWidth / 3 - currentCenterX) / currentScaleX), (int) ((canvasHeight / 3 - currentCenterY) / currentScaleY));
        annotateEditText.add(can);
        enableEdit((annotateEditText.size() - 1), matrixvalues, from);
    }

    /**
     * Positions are taken as image coordinates already, and no editor broadcast is sent.
     */
    public void addImportAnnotate(int canvasWidth, int canvasHeight, float x, float y, String s)
    {
        this.canvasHeight = canvasHeight;
        this.canvasWidth = canvasWidth;

        MovableEditText can = new MovableEditText(x, y);
        can.text = s;
        annotateEditText.add(can);
    }

    public void setCanvasWandH(int canvasWidth, int canvasHeight)
    {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public void clearAnnotate()
    {
        annotateEditText.clear();
        canDelete = false;
    }

    /**
     * Each text is drawn with its baseline at the projected position, so the glyphs rise above
     * that point.
     */
    public void onDraw(Canvas canvas, float[] matrixvalues)
    {
        float currentCenterX = matrixvalues[Matrix.MTRANS_X];
        float currentScaleX = matrixvalues[Matrix.MSCALE_X];
        float currentCenterY = matrixvalues[Matrix.MTRANS_Y];
        float currentScaleY = matrixvalues[Matrix.MSCALE_Y];

        for (MovableEditText e : annotateEditText)
        {
            float currentBaseX = currentCenterX + e.baseX * currentScaleX;
            float currentBaseY = currentCenterY + e.baseY * currentScaleY;
            canvas.drawText(e.text, currentBaseX, currentBaseY, textPaint);
        }

        if(canDelete)
        {
            // The icon is moved one ball width left of and 1.5 text heights above the projected
            // delete point; text height is taken from the first annotation, and it depends only on
            // the shared textPaint.
            deleteX = currentCenterX + deletePoint.x * currentScaleX - annotateDelete.getWidthOfBall();
            deleteY = currentCenterY + deletePoint.y * currentScaleY - annotateEditText.get(0).getTextHeight() * 1.5f;
            canvas.drawBitmap(annotateDelete.getBitmap(), deleteX, deleteY, endPaint);
        }
    }

    /**
     * Returns true while a touch-down has picked an annotation, so the caller can leave the move
     * to this class instead of panning.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrixvalues)
    {
        float currentCenterX = matrixvalues[Matrix.MTRANS_X];
        float currentScaleX = matrixvalues[Matrix.MSCALE_X];
        float currentCenterY = matrixvalues[Matrix.MTRANS_Y];
        float currentScaleY = matrixvalues[Matrix.MSCALE_Y];

        float moveX = event.getX();
        float moveY = event.getY();
        float currentMoveX = (moveX - currentCenterX) / currentScaleX;
        float currentMoveY = (moveY - currentCenterY) / currentScaleY;


        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mIndex = -1;

                for (int i = 0; i < annotateEditText.size(); i++) {
                    MovableEditText e = annotateEditText.get(i);

                    // The delete icon is hit when the touch lies within 1.5 ball widths of its
                    // top-left corner; any other touch-down dismisses it.
                    if (canDelete && i == deleteID) {
                        double d = Math.sqrt(Math.pow((double) (deleteX - moveX), 2) + Math.pow((double) (deleteY - moveY), 2));
                        if (d < (annotateDelete.getWidthOfBall() * 1.5)) {
                            removeAnnotate(deleteID);
                            canDelete = false;
                            break;
                        }
                        else
                            canDelete = false;
                    }

                    // Only the first annotation whose padded box holds the touch is picked.
                    if (e.isInside(moveX, moveY, currentCenterX, currentScaleX, currentCenterY, currentScaleY))
                    {
                        mIndex = i;
                        mMotionDownX = currentMoveX;
                        mMotionDownY = currentMoveY;
                        mBaseX = e.baseX;
                        mBaseY = e.baseY;
                        break;
                    }

                }
                // The icon never outlives a touch-down, whether or not it was hit.
                canDelete = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIndex > -1)
                {
                    MovableEditText e = annotateEditText.get(mIndex);
                    // Keeps the offset between finger and annotation from touch-down: with the
                    // down point at 50, the base at 40 and the finger now at 70, the base becomes
                    // 60.
                    e.baseX = currentMoveX + mBaseX - mMotionDownX;
                    e.baseY = currentMoveY + mBaseY - mMotionDownY;

                    // The clamps keep the drawn text 10 pixels inside the canvas: left edge, text
                    // top (ascent is negative), right edge of the text width and descent, each
                    // converted to image units.
                    float minX = ((10 - currentCenterX) / currentScaleX);
                    float minY = ((10 - currentCenterY - textPaint.ascent()) / currentScaleY);
                    float maxX = ((canvasWidth - 10 - e.getTextWidth() - currentCenterX) / currentScaleX);
                    float maxY = ((canvasHeight - 10 - textPaint.descent() - currentCenterY) / currentScaleY);
                    e.baseX = Math.max(e.baseX, minX);
                    e.baseY = Math.max(e.baseY, minY);
                    // The maximum is applied last, so when the text is wider than the space left
                    // the right-hand limit wins.
                    e.baseX = Math.min(e.baseX, maxX);
                    e.baseY = Math.min(e.baseY, maxY);
                }
                break;
        }

        if(mIndex != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the editor the index, the screen point at the top of the font box and the current
     * text, then blanks the text so it is not drawn under the editor while it is open.
     */
    private void enableEdit(int i, float[] matrixvalues, String from)
    {
        float currentCenterX = matrixvalues[Matrix.MTRANS_X];
        float currentScaleX = matrixvalues[Matrix.MSCALE_X];
        float currentCenterY = matrixvalues[Matrix.MTRANS_Y];
        float currentScaleY = matrixvalues[Matrix.MSCALE_Y];

        MovableEditText e = annotateEditText.get(i);
        Intent intent = new Intent(ACTION_SHOW_EDIT);

        float currentBaseX = currentCenterX + e.baseX * currentScaleX;
        float currentBaseY = currentCenterY + e.baseY * currentScaleY + textPaint.getFontMetrics().top;

        // The two source names shift the editor point by a whole canvas height or width; any other
        // value leaves it as is.
        if(from.equals("DOWN_IMG"))
        {
            currentBaseY += canvasHeight;
        }
        else if(from.equals("RIGHT_IMG"))
        {
            currentBaseX += canvasWidth;
        }

        intent.putExtra("index", i);
        intent.putExtra("x", (int)currentBaseX);
        intent.putExtra("y", (int)currentBaseY);
        intent.putExtra("text", e.text);//原本text會被帶進來，所以要清空，下面setAnnotate有此用法
        intent.putExtra("type", from);
        e.text = "";
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Opens the editor for the first annotation under the tap and reports whether one was hit.
     */
    public boolean onSingleTapConfirmed(MotionEvent event, float[] matrixvalues, String from)
    {
        float currentCenterX = matrixvalues[Matrix.MTRANS_X];
        float currentScaleX = matrixvalues[Matrix.MSCALE_X];
        float currentCenterY = matrixvalues[Matrix.MTRANS_Y];
        float currentScaleY = matrixvalues[Matrix.MSCALE_Y];

        float moveX = event.getX();
        float moveY = event.getY();

        mIndex = -1;

        //點中了哪個這邊直接強行跳出來
        for (int i = 0; i < annotateEditText.size(); i++)
        {
            MovableEditText e = annotateEditText.get(i);
            if (e.isInside(moveX, moveY, currentCenterX, currentScaleX, currentCenterY, currentScaleY))
            {
                enableEdit(i, matrixvalues, from);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the projected baseline point of annotation i with ACTION_SHOW_POPMENU; unlike
     * enableEdit there is no font or source offset.
     */
    private void showPopMenu(int i, float[] matrixvalues)
    {
        float currentCenterX = matrixvalues[Matrix.MTRANS_X];
        float currentScaleX = matrixvalues[Matrix.MSCALE_X];
        float currentCenterY = matrixvalues[Matrix.MTRANS_Y];
        float currentScaleY = matrixvalues[Matrix.MSCALE_Y];

        MovableEditText e = annotateEditText.get(i);
        Intent intent = new Intent(ACTION_SHOW_POPMENU);

        float currentBaseX = currentCenterX + e.baseX * currentScaleX;
        float currentBaseY = currentCenterY + e.baseY * currentScaleY;

        intent.putExtra("index", i);
        intent.putExtra("x", (int)currentBaseX);
        intent.putExtra("y", (int)currentBaseY);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Arms the delete icon on the first annotation under the press; returns true even when nothing
     * was hit.
     */
    public boolean onLongPress(MotionEvent event, float[] matrixvalues)
    {
        float currentCenterX = matrixvalues[Matrix.MTRANS_X];
        float currentScaleX = matrixvalues[Matrix.MSCALE_X];
        float currentCenterY = matrixvalues[Matrix.MTRANS_Y];
        float currentScaleY = matrixvalues[Matrix.MSCALE_Y];

        float moveX = event.getX();
        float moveY = event.getY();

        mIndex = -1;

        //點中了哪個這邊直接強行跳出來
        for (int i = 0; i < annotateEditText.size(); i++)
        {
            MovableEditText e = annotateEditText.get(i);
            if (e.isInside(moveX, moveY, currentCenterX, currentScaleX, currentCenterY, currentScaleY))
            {
                deleteAnnotate(i, currentCenterX, currentScaleX, currentCenterY, currentScaleY);
                break;
            }
        }

        return true;
    }

    /**
     * Text from the editor comes back here; an empty string removes the annotation, and indexes
     * past the end are ignored.
     */
    public void setAnnotate(int i, String text)
    {

        if (i < annotateEditText.size())
        {
            if (text.equals(""))
            {
                removeAnnotate(i);
                return;
            }
            MovableEditText e = annotateEditText.get(i);
            e.text = text;
        }
    }

    /**
     * Removing shifts the indexes of all later annotations down by one.
     */
    public void removeAnnotate(int i)
    {
        annotateEditText.remove(i);
        canDelete = false;
    }

    /**
     * rectText here still holds the hit box that isInside set during the search that found this
     * annotation.
     */
    public void deleteAnnotate(int i, float currentCenterX, float currentScaleX, float currentCenterY, float currentScaleY)
    {
        deleteID = i;
        annotateDelete = new AddIconOnEnd(mContext, R.drawable.delete_icon, deletePoint, 0);
        rectTextHeight = annotateEditText.get(deleteID).rectText.height();
        // The icon's anchor is held at least 40 screen pixels from the top and left edges,
        // truncated to whole image units.
        deletePoint.x = (int)(Math.max(annotateEditText.get(deleteID).baseX, (40 - currentCenterX) / currentScaleX));
        deletePoint.y = (int)(Math.max(annotateEditText.get(deleteID).baseY, (40 - currentCenterY) / currentScaleY));
        canDelete = true;
    }

    public ArrayList<MovableEditText> getAnnotateEditText()
    {
        return this.annotateEditText;
    }

    public class MovableEditText
    {
        /**
         * These defaults are replaced by the constructor's arguments.
         */
        public float baseX = 100;
        public float baseY = 50;
        public String text = "";
        /**
         * Reused by isInside for the measured bounds and then for the padded hit box, so after a
         * call it holds screen pixels.
         */
        Rect rectText = new Rect();
        private MovableEditText(float x, float y)
        {
            baseX = x;
            baseY = y;
        }

        /**
         * Builds a hit box 30 pixels wider than the drawn text on every side, from the font's top
         * to bottom around the projected baseline.
         */
        private boolean isInside(float moveX, float moveY, float currentCenterX, float currentScaleX, float currentCenterY, float currentScaleY)
        {
            // Only the width of these bounds is used; the box is rebuilt below.
            textPaint.getTextBounds(text, 0, text.length(), rectText);

            Paint.FontMetrics  fm = textPaint.getFontMetrics();

            // Example: baseline at screen (100, 200), fm.top −40, fm.bottom 10 and a text 80 wide
            // give the box 70..210 across and 130..240 down.
            int top = (int) (currentCenterY + baseY * currentScaleY + fm.top - 30);
            int bottom = (int) (currentCenterY + baseY * currentScaleY + fm.bottom + 30);
            rectText.set((int) (currentCenterX + baseX * currentScaleX - 30), top,
                    (int) (currentCenterX + baseX * currentScaleX + rectText.width() + 30), bottom);

            if (rectText.contains((int) moveX, (int) moveY))
                return true;
            else
                return false;
        }

        private float getDeltaBottomY()
        {
            return textPaint.getFontMetrics().descent;
        }

        /**
         * Ascent is negative, so this gives the full line height from ascent to descent.
         */
        private float getTextHeight()
        {
            Paint.FontMetrics  fm = textPaint.getFontMetrics();
            return fm.descent - fm.ascent;
        }

        private float getTextWidth()
        {
            return getTextRealWidth(textPaint, text);
        }

        /**
         * Adds each character's width rounded up, so the result can be a little wider than the
         * drawn text: 10.2 and 10.7 add up to 22. A null or empty string gives 0.
         */
        private float getTextRealWidth(Paint p, String s)
        {
            float totalWidth = 0;
            if (s != null && s.length() > 0)
            {
                int stringLength = s.length();
                float[] widths = new float[stringLength];
                p.getTextWidths(s, widths);
                for (int j = 0; j < stringLength; j++)
                {
                    totalWidth += (int)Math.ceil(widths[j]);
                }
            }
            return totalWidth;
        }


    }
}
