package com.bradatra.leltekultrasound.customview;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The button of the FPGA update dialog, which also shows the update's progress: pressed once it
 * starts the update (setListener), then fills from the left as setPercentage reports, and ends
 * filled in the result colour with the result text (animateButtonEnd). After that the dialog
 * gives it a plain click handler (setOnClickListener) that closes the dialog.
 */
public class FPGAUpdateButton extends AppCompatButton {
    public static int mDefaultColorSuccess = Color.rgb(67, 160, 71);
    public static int mDefaultColorFail = Color.rgb(229, 57, 53);
    private static final int COLOR_PROGRESS = Color.rgb(30, 136, 229);
    private static final int COLOR_TRACK = Color.rgb(66, 66, 66);
    private static final long END_ANIMATION_MS = 300;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Fraction of the button filled, 0 to 1.
     */
    private float mPercentage = 0f;
    private boolean mStarted = false;

    public FPGAUpdateButton(Context context) {
        super(context);
        init();
    }

    public FPGAUpdateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FPGAUpdateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The button paints its own track and fill, so the theme background is dropped.
        setBackground(null);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        mTrackPaint.setColor(COLOR_TRACK);
        mFillPaint.setColor(COLOR_PROGRESS);
    }

    /**
     * Sets what the first press does: start the update. Later presses do nothing until another
     * handler is set, so the update is never triggered twice from one dialog.
     */
    public void setListener(final View.OnClickListener listener) {
        super.setOnClickListener(view -> {
            if (mStarted) {
                return;
            }
            mStarted = true;
            setPercentage(0f);
            listener.onClick(view);
        });
    }

    /**
     * @param percentage the update's progress, 0 to 1; shown as fill and as "NN%"
     */
    public void setPercentage(float percentage) {
        mPercentage = Math.max(0f, Math.min(1f, percentage));
        setText(Math.round(mPercentage * 100) + "%");
        invalidate();
    }

    /**
     * Shows the result: the fill turns to color and, unless keepProgress, grows to the whole
     * button; text replaces the percentage.
     */
    public void animateButtonEnd(String text, int color, boolean keepProgress) {
        final float fromPercentage = mPercentage;
        final float toPercentage = keepProgress ? mPercentage : 1f;
        final int fromColor = mFillPaint.getColor();
        final ArgbEvaluator argb = new ArgbEvaluator();
        setText(text);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(END_ANIMATION_MS);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            mFillPaint.setColor((int) argb.evaluate(f, fromColor, color));
            mPercentage = fromPercentage + (toPercentage - fromPercentage) * f;
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        mRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        if (mPercentage > 0f) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth() * mPercentage, getHeight());
            canvas.drawRoundRect(mRect, radius, radius, mFillPaint);
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}
