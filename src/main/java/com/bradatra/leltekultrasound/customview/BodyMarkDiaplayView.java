/*
 * Wraps a BodyMarkView in a vertical, centred LinearLayout so it shows a square body-mark image,
 * the abdomen preset by default, with a mark stroke 2 dp wide. The image setter and getter pass
 * straight through to the inner view.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bradatra.leltekultrasound.R;
import com.lxj.xpopup.util.XPopupUtils;

public class BodyMarkDiaplayView extends LinearLayout {
    public BodyMarkView mBodyMarkView;

    /**
     * Side of the inner view in dp. It is read only when the constructor adds that view, so
     * changing it later does not resize it.
     */
    public int dp = 70;

    public BodyMarkDiaplayView(Context context) {
        this(context, null);
    }

    public BodyMarkDiaplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyMarkDiaplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        mBodyMarkView = new BodyMarkView(context);
        mBodyMarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBodyMarkView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.preset_abdomen));
        mBodyMarkView.setPaintSignWidth(XPopupUtils.dp2px(context, 2f));
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        addView(mBodyMarkView, convertDpToPx(context, dp), convertDpToPx(context, dp));
    }

    /**
     * Converts with the display density and truncates the result, e.g. 70 dp at density 3 is 210
     * pixels.
     */
    public  int convertDpToPx(Context context, float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    public void setImageBitmap(Bitmap bitmap) {
        mBodyMarkView.setImageBitmap(bitmap);
    }

    public Drawable getImageDrawable() {
        return mBodyMarkView.getDrawable();
    }

}
