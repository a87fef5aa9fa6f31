/*
 * Draws a column of horizontal sliders in one view and lets a drag set each slider's value. Each
 * row is tracked by three entries keyed by its index: the thumb's pixel x in progressArray, the
 * numeric value in textArray and its formatted label in textArrayString. onSizeChanged fixes the
 * row geometry and seeds centred thumbs, onTouchEvent maps a drag to a row and a value, and the
 * setProgress methods go the other way, from value to x. Thumb moves run through one reused
 * animator per row, whose listener writes interpolated x into progressArray and redraws. On drags
 * and release the registered callback receives the whole value map with the type string.
 */
package com.bradatra.leltekultrasound.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.bradatra.leltekultrasound.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class MultiSeekBar extends View {
    private static final String TAG = "MultiSeekBar";
    private static final String TAG_LIFECYCLE = "lifeCycle";
    private float textSize;
    private float max;
    private int height;
    private int colorBottom;
    private int colorTop;
    private int colorBack;
    private int colorText;
    private int titleColor;
    private float titleTextSize;
    private float textHeight;
    /**
     * Row index to the thumb's x in pixels, between floatMaxWidth / 2 and width - floatMaxWidth /
     * 2; onDraw skips any row without an entry.
     */
    private HashMap<Integer, Float> progressArray;
    private SparseArray<String> textArrayString;
    private ValueAnimator animator;
    private SparseArray<ValueAnimator> animatorArray;
    private int currentAnimatorIndex, secondProgressIndex;
    private SparseArray<ValueAnimator.AnimatorUpdateListener> listenerArray;
    private float textProgress, progress;
    private float min, lastX, lastY, secondProgressWidth;
    private String titleText;
    private Paint mPaintFirst, mPaintSecond, mPaintText, mPaintTitle;
    private float progressTotalWidth;
    private long lastTouchTime;
    /**
     * eventDealTime is the minimum gap in milliseconds between accepted move events on the same
     * row; animationTime is the length of each thumb animation.
     */
    private int eventDealTime, animationTime, lastEventIndex;
    private float strokeWidth;
    private int scale = 1;
    private int offset = 0;
    private boolean isAnimate, isTouchedSeekbar;

    private DecimalFormat df;
    private DecimalFormat decimalFormat;
    private String textString;

    private TGCCallback tgcCallback;

    /**
     * Only one callback is held, so a later call replaces the earlier one, and passing null stops
     * notifications.
     */
    public void initCallBack(TGCCallback callback){
        this.tgcCallback = callback;
    }

    public int getTGCNumber() {
        return this.seekbarNum;
    }

    /**
     * The map passed is the view's own textArray, so a receiver sees later changes to it unless it
     * copies the entries.
     */
    public interface TGCCallback {
        void updateTGCValue(HashMap<Integer, Float> tgcMap, String type);
    }

    private String pattern, seekBarType;
    /**
     * Row index to the slider's value in scaled units, the number that is formatted into its
     * label.
     */
    private HashMap<Integer, Float> textArray;
    private int seekbarNum;
    private int width;
    /**
     * Height of one of the 2 * seekbarNum + 1 equal horizontal bands the view is split into.
     */
    private float peaceHeight;
    /**
     * Measured width of the text "9.999"; half of it is kept as a margin on each side so a label
     * centred on the thumb has room.
     */
    private float floatMaxWidth;

    public MultiSeekBar(Context context) {
        this(context, null);
    }

    public MultiSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int orientationIndex = getResources().getConfiguration().orientation;
        String defaultType = "TGC";
        seekBarType = defaultType;
        String defaultPattern = "0.00";
        pattern = defaultPattern;
        textString = "";
        // Attributes are read by their index within R.styleable.MultiSeekBar
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiSeekBar);
        min = typedArray.getFloat(6, 0);
        max = typedArray.getFloat(5, 1f);
        progress = typedArray.getFloat(9, 0.5f);
        seekbarNum = typedArray.getInt(12, 8);
        isAnimate = typedArray.getBoolean(4, true);
        colorBottom = typedArray.getColor(1, Color.parseColor("#212121"));
        colorTop = typedArray.getColor(3, Color.parseColor("#34495e"));
        colorText = typedArray.getColor(2, Color.WHITE);
        // Without a colour attribute the background is black in landscape and a colour resource in
        // portrait, decided once at construction.
        colorBack = typedArray.getColor(0,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Color.BLACK : ContextCompat.getColor(context, R.color.tgc_multi_seekbars_bg_portrait));
        strokeWidth = typedArray.getDimension(10, 20);
        textSize = typedArray.getDimension(14, 24);
        titleText = typedArray.getString(15) == null ? defaultType : typedArray.getString(15);
        titleColor = typedArray.getColor(16, Color.WHITE);
        titleTextSize = typedArray.getDimension(17, 30);
        scale = typedArray.getInt(11, 1);
        offset = typedArray.getInt(7, 0);
        seekBarType = typedArray.getString(13) != null ?
                typedArray.getString(13) : defaultType;
        pattern = typedArray.getString(8) != null ? typedArray.getString(8) : defaultPattern;

        typedArray.recycle();
        init();
    }

    /**
     * Sets every row to the same value, skipping rows that already hold it. It acts only when
     * progressArray has entries, which onSizeChanged adds while progress still equals 0.5f.
     */
    public void setProgress(float value) {
        for (int i = 0; i < seekbarNum; i++) {
            boolean changed = (textArray == null || textArray.get(i) == null || textArray.get(i) != value);
            if (changed && !progressArray.isEmpty()) {
                Float lastProgress = progressArray.get(i);
                // Converts a value to x, the inverse of the touch mapping.
                // Example with the default range: 20 + ((0.5+0)/1/1)*260 = 150.
                progressArray.put(i, floatMaxWidth / 2 + ((value + offset) / (float) scale / Math.abs(max - min)) * progressTotalWidth);
                textArray.put(i, value);
                textArrayString.put(i, df.format(textArray.get(i)));
                animator = getAnimatorFromArray(i, lastProgress == null ? 0f : lastProgress, progressArray.get(i));
                animator.start();
                // Leaving the 0.5f default stops onSizeChanged from seeding the thumbs back to the
                // centre on a later size change.
                this.progress = 0.51f;
            }
        }
    }

    /**
     * Single-row version of setProgress(float); it returns early when the row already holds this
     * exact value, so repeated calls do not restart its animator.
     */
    public void setProgress(int index, float value) {
        if (textArray != null && textArray.get(index) != null && textArray.get(index) == value) {
            return;
        }
        if (!progressArray.isEmpty()) {
            // Read before the put below so the animation starts from where the thumb was.
            Float lastProgress = progressArray.get(index);
            progressArray.put(index, floatMaxWidth / 2 + ((value + offset) / (float) scale / Math.abs(max - min)) * progressTotalWidth);
            textArray.put(index, value);
            textArrayString.put(index, df.format(textArray.get(index)));
            animator = getAnimatorFromArray(index, lastProgress == null ? 0f : lastProgress, progressArray.get(index));
            animator.start();
            this.progress = 0.51f;
        }
    }

    public void setColorBackground(int colorBack) {
        this.colorBack = colorBack;
        this.setBackgroundColor(colorBack);
    }

    /**
     * The maps are created here, after the attributes are read, because their sizes come from
     * seekbarNum.
     */
    private void init() {
        setPaint();

        eventDealTime = 70;
        animationTime = 70;
        progressArray = new HashMap<>(seekbarNum);
        animatorArray = new SparseArray<>(seekbarNum);
        textArray = new HashMap<>(seekbarNum);
        textArrayString = new SparseArray<>(seekbarNum);
        listenerArray = new SparseArray<>(seekbarNum);
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
        df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));


        // Seeds each value from the default centre position. With progress 0.5, range 1, scale 1
        // and offset 0 the value is 0.5 * 1 * 1 - 0 = 0.5, shown as "0.50" with the default
        // pattern.
        if (this.progress == 0.5f) {
            for (int i = 0; i < seekbarNum; i++) {
                float new_progress_temp = this.progress * Math.abs(max - min);
                textArray.put(i, new_progress_temp * scale - offset);
                textArrayString.put(i, df.format(textArray.get(i)));
            }
        }
        setBackgroundColor(colorBack);

        Paint.FontMetrics fm = mPaintText.getFontMetrics();
        // Full line height of the label font, used in onDraw to place each label below its line.
        textHeight = fm.bottom - fm.top;

        decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

    }

    private void setPaint() {
        mPaintFirst = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSecond = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintTitle = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPaintFirst.setStyle(Paint.Style.STROKE);
        mPaintFirst.setStrokeWidth(strokeWidth);
        mPaintFirst.setStrokeCap(Paint.Cap.ROUND);
        mPaintFirst.setColor(colorTop);

        mPaintSecond.setStyle(Paint.Style.STROKE);
        mPaintSecond.setStrokeWidth(strokeWidth);
        mPaintSecond.setStrokeCap(Paint.Cap.ROUND);
        mPaintSecond.setColor(colorBottom);

        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(textSize);
        mPaintText.setColor(colorText);

        Rect bounds = new Rect();
        String book = "9.999";
        // Must run after setTextSize, since the bounds, and so floatMaxWidth, depend on the label
        // text size.
        mPaintText.getTextBounds(book, 0, book.length(), bounds);
        floatMaxWidth = bounds.right - bounds.left;

        mPaintTitle.setTextAlign(Paint.Align.LEFT);
        mPaintTitle.setTextSize(titleTextSize);
        mPaintTitle.setColor(titleColor);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.seekbarNum > 0) {

            // Row i's line lies at 1.5p + 2p * i for band height p, which is the centre of the
            // band from (2i+1)p to (2i+2)p that onTouchEvent tests. For example, p = 10 puts row 1
            // at y = 35.
            float startY = peaceHeight + peaceHeight / 2;
            // The unfilled part, from the thumb to the right end, is drawn first, so the filled
            // part drawn next lies on top where the round caps meet at the thumb.
            for (int i = 0; i < seekbarNum; i++) {
                if (progressArray.get(i) != null) {
                    canvas.drawLine(progressArray.get(i), startY * (i + 1) + peaceHeight / 2 * i, width - floatMaxWidth / 2, startY * (i + 1) + peaceHeight / 2 * i, mPaintSecond);
                }
            }

            for (int i = 0; i < seekbarNum; i++) {
                if (progressArray.get(i) != null) {
                    canvas.drawLine(floatMaxWidth / 2, startY * (i + 1) + peaceHeight / 2 * i, progressArray.get(i), startY * (i + 1) + peaceHeight / 2 * i, mPaintFirst);

                }
            }
            for (int i = 0; i < seekbarNum; i++) {
                if ((textArrayString.get(i) != null) && progressArray.get(i) != null) {
                    // A label formatted as "-0" is drawn as "0".
                    if (textArrayString.get(i).equals("-0")) {
                        textString = "0";
                    } else {
                        textString = textArrayString.get(i);
                    }
                    // The label is centred on the thumb's x because mPaintText aligns text to the
                    // centre.
                    canvas.drawText(textString, progressArray.get(i), startY * (i + 1) + peaceHeight / 2 * i + textHeight * 1.5f, mPaintText);
                }
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        lastX = event.getX();
        lastY = event.getY();
        // ACTION_DOWN isn't handled, so a tap alone does not move a thumb. Returning true still
        // lets the view receive the following move and up events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Clamping keeps x inside the track, so the value computed below stays between
                // -offset and |max - min| * scale - offset.
                if (lastX >= width - floatMaxWidth / 2) {
                    lastX = width - floatMaxWidth / 2;

                }
                if (lastX <= floatMaxWidth / 2) {
                    lastX = floatMaxWidth / 2;

                }

                isTouchedSeekbar = false;
                // Row i's touch band runs from (2i+1)p to (2i+2)p. A y in the gaps between bands,
                // or above the first band, leaves isTouchedSeekbar false, and the event is
                // consumed without change.
                for (int i = 0; i < seekbarNum; i++) {
                    if ((lastY >= (i * 2 + 1) * peaceHeight && lastY <= (i + 1) * 2 * peaceHeight)) {
                        currentAnimatorIndex = i;
                        secondProgressIndex = i;
                        isTouchedSeekbar = true;
                        progress = 0.51f;
                        break;
                    }
                }
                if (!isTouchedSeekbar) {
                    return true;
                }

                // Drops this move if it comes too soon after the last accepted one on the same
                // row.
                if (dealEvent(currentAnimatorIndex)) {
                    return true;
                }

                secondProgressWidth = lastX;
                // Inverse of the setProgress mapping. With floatMaxWidth 40, progressTotalWidth
                // 460, range 1 and x = 135, textProgress = (115 / 460) * 1 = 0.25, stored as 0.25
                // * scale - offset.
                textProgress = ((lastX - floatMaxWidth / 2) / progressTotalWidth) * Math.abs(max - min);
                textArray.put(secondProgressIndex, textProgress * scale - offset);
                textArrayString.put(secondProgressIndex, df.format(textArray.get(secondProgressIndex)));

                if (this.isAnimate) {
                    Float firstProgress = progressArray.get(secondProgressIndex);
                    firstProgress = firstProgress == null ? 0 : firstProgress;
                    animator = getAnimatorFromArray(currentAnimatorIndex, firstProgress, secondProgressWidth);
                    // The target x is stored before the animation starts; the listener then
                    // overwrites it with interpolated values until they end at the same x.
                    progressArray.put(secondProgressIndex, secondProgressWidth);
                    animator.start();
                } else {
                    progressArray.put(secondProgressIndex, secondProgressWidth);
                    invalidate();
                }
                // The callback fires on each accepted move and again on ACTION_UP, each time with
                // the whole map rather than only the changed row.
                if (tgcCallback != null) {
                    tgcCallback.updateTGCValue(textArray, seekBarType);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tgcCallback != null) {
                    tgcCallback.updateTGCValue(textArray, seekBarType);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        width = w;
        height = h;
        // Odd-numbered bands, counting from zero, hold the rows; the even ones are gaps, including
        // one band at the top and one at the bottom.
        peaceHeight = ((float) h) / (seekbarNum * 2 + 1);

        mPaintFirst.setStrokeWidth(strokeWidth);
        mPaintSecond.setStrokeWidth(strokeWidth);

        // For example, w = 500 and floatMaxWidth = 40 give progressTotalWidth 460 and a centre x
        // of 460 * 0.5 + 20 = 250.
        progressTotalWidth = w - floatMaxWidth;
        // Runs only while progress still equals the 0.5f default. Once setProgress or a drag sets
        // 0.51f, later size changes keep the existing x positions.
        if (this.progress == 0.5f) {
            for (int i = 0; i < seekbarNum; i++) {
                float new_progress_temp = progressTotalWidth * this.progress + floatMaxWidth / 2;
                progressArray.put(i, new_progress_temp);
            }
        }

    }

    /**
     * Returns true to drop an event. With eventDealTime 70, an event accepted at 1000 ms on row 2
     * blocks row 2 until 1070 ms, while a move on another row is accepted at once. lastTouchTime
     * is updated only on accepted events.
     */
    private boolean dealEvent(int animatorIndex) {
        if (animatorIndex == lastEventIndex) {
            long now = System.currentTimeMillis();
            if (now - lastTouchTime < eventDealTime) {
                return true;
            }
        }
        lastEventIndex = animatorIndex;
        lastTouchTime = System.currentTimeMillis();
        return false;
    }

    /**
     * One animator per row is created on first use and later retargeted with setFloatValues, so
     * each row has at most one animator.
     */
    private ValueAnimator getAnimatorFromArray(int animatorIndex, float progress, float width) {
        ValueAnimator animator;
        animator = animatorArray.get(animatorIndex);
        if (animator == null) {
            animator = ValueAnimator.ofFloat(progress, width);
            animator.setDuration(animationTime);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(getAnimatorUpdateListener(animatorIndex));
            animatorArray.put(animatorIndex, animator);
        } else {
            animator.setFloatValues(progress, width);
            animatorArray.put(animatorIndex, animator);
        }
        return animator;
    }

    /**
     * Listeners are cached per row as well, and each is added only once, when its row's animator
     * is created.
     */
    private ValueAnimator.AnimatorUpdateListener getAnimatorUpdateListener(int animatorIndex) {
        ValueAnimator.AnimatorUpdateListener listener;
        listener = listenerArray.get(animatorIndex);
        if (listener == null) {
            listener = new MyUpdateListener(animatorIndex);
            listenerArray.put(animatorIndex, listener);
        }
        return listener;
    }

    /**
     * Each listener is tied to one row index and writes only that row's x.
     */
    class MyUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private int animatorIndex;

        public MyUpdateListener(int index) {
            animatorIndex = index;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            progressArray.put(animatorIndex, value);
            invalidate();
        }
    }
}
