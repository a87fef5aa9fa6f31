/*
 * Shows a square body-mark image above a horizontal SeekBar and relays what both report to one
 * listener. Each progress change from the SeekBar, 0 to 360, rotates the BodyMarkView through
 * setDegress and is then passed on as onDegressChanged. Position reports from the BodyMarkView go
 * out as onPositionChanged. Until initCallback is called, both kinds of event still update the
 * view but reach no listener.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.bradatra.leltekultrasound.R;

/**
 * @brief   default value 140 dp
 */
public class BodyMarkWrapperView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, BodyMarkView.PointXYCallback {

    /**
     * The image's width and height in dp. The value is static and is read only in init, so
     * changing it affects views built afterwards, not ones that already exist.
     */
    public static int dp = 140;
    /**
     * Null until initCallback is called; both relay methods check for null before using it.
     */
    private DegressCallback degressCallback;
    public BodyMarkView mBodyMarkView;
    private ImageView mImageViewCancel;

    public SeekBar mSeekBar;

    public BodyMarkWrapperView(Context context) {
        this(context, null);
    }

    public BodyMarkWrapperView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyMarkWrapperView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds the children in display order: the image first, then the SeekBar. The abdomen preset
     * bitmap is the starting image, and setImageBitmap can replace it later.
     */
    private void init(Context context) {
        // Custom view init
        mBodyMarkView = new BodyMarkView(context);
        // Registers this wrapper as the BodyMarkView's point listener, so onPointXYChanged
        // receives its position updates.
        mBodyMarkView.initCallBack(this);
        mBodyMarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.preset_abdomen);

        mBodyMarkView.setImageBitmap(b);

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setThumbTintList(context.getColorStateList(R.color.symetec_primary));
        mSeekBar.setProgressBackgroundTintList(context.getColorStateList(R.color.symetec_commo_white_color));
        mSeekBar.setBackgroundTintList(context.getColorStateList(R.color.symetec_simply_label_text));

        // Progress runs from 0 to 360 and is passed unchanged to setDegress and onDegressChanged.
        mSeekBar.setMax(360);


        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);

        // The image gets a fixed square size in pixels. For example, 140 dp at density 3.0 gives
        // 420 px on each side, while the SeekBar spans the full width.
        addView(mBodyMarkView, convertDpToPx(context, dp), convertDpToPx(context, dp));
        addView(mSeekBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void initCallback(DegressCallback degressCallback) {
        this.degressCallback = degressCallback;
    }

    /**
     * Converts dp to pixels with the display metrics and truncates the result to an int.
     */
    public int convertDpToPx(Context ctx, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public void setImageBitmap(Bitmap b) {
        mBodyMarkView.setImageBitmap(b);
    }

    @Override
    public void onPointXYChanged(float x, float y, float z, float distance, float actualX, float actualY, float maxDistance) {
        if (degressCallback != null) {
            degressCallback.onPositionChanged(x, y, z, distance, actualX, actualY, maxDistance);
        }
    }

    public interface DegressCallback {
        void onDegressChanged(int degress);

        void onPositionChanged(float x, float y, float z, float distance, float actualX, float actualY, float maxDistance);
    }

    /**
     * Runs for both user and programmatic progress changes, because fromUser is ignored. The view
     * rotates even when no callback is set.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mBodyMarkView.setDegress(progress);
        if (degressCallback != null) {
            degressCallback.onDegressChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
