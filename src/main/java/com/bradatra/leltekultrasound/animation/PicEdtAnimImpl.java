package com.bradatra.leltekultrasound.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Animations of the picture-editing screens (ReportSelectImgActivity): the edit bar with its
 * detail, delete and check-all buttons, the tick of a picked picture, and the enlarged photo frame.
 */
public class PicEdtAnimImpl implements IAnimationDecorate {
    private static final long DURATION = 200;
    private static final long BUTTON_DELAY = 80;

    private final Context mContext;
    private final View mBar;
    private final View mDetail;
    private final View mDelete;
    private final View mCheckAll;

    public PicEdtAnimImpl(Context context, View bar, View detail, View delete, View checkAll) {
        mContext = context;
        mBar = bar;
        mDetail = detail;
        mDelete = delete;
        mCheckAll = checkAll;
    }

    /**
     * Picking pictures for a report deletes nothing, so the delete button is left out. The bar
     * slides up from the bottom edge once laid out, then its buttons fade in one after another.
     */
    @Override
    public void animateReport() {
        mDelete.setVisibility(View.GONE);
        mBar.setAlpha(0f);
        mDetail.setAlpha(0f);
        mCheckAll.setAlpha(0f);
        mBar.post(() -> {
            mBar.setTranslationY(mBar.getHeight());
            mBar.setAlpha(1f);
            mBar.animate().translationY(0f).setDuration(DURATION).start();
            mDetail.animate().alpha(1f).setStartDelay(DURATION).setDuration(DURATION).start();
            mCheckAll.animate().alpha(1f).setStartDelay(DURATION + BUTTON_DELAY).setDuration(DURATION).start();
        });
    }

    /**
     * The tick shrinks; at its smallest callback swaps the image, then it springs back.
     */
    public void animateSelect(final View select, final ICallbackAnimation callback) {
        select.animate()
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(DURATION / 2)
                .withEndAction(() -> {
                    callback.end();
                    select.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setInterpolator(new OvershootInterpolator())
                            .setDuration(DURATION)
                            .start();
                })
                .start();
    }

    /**
     * Background fades to 0.6 alpha. The cover and the frame grow from half size and half alpha to
     * full.
     */
    public void animatePhotoFrameEnter(View background, View cover, View photoFrame) {
        background.setAlpha(0f);
        background.animate().alpha(0.6f).setDuration(DURATION).start();

        cover.setAlpha(0.5f);
        cover.setScaleX(0.5f);
        cover.setScaleY(0.5f);
        cover.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION).start();

        photoFrame.setAlpha(0.5f);
        photoFrame.setScaleX(0.5f);
        photoFrame.setScaleY(0.5f);
        photoFrame.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION).start();
    }

    /**
     * The reverse of animatePhotoFrameEnter, all fading out; callback runs when the frame is gone.
     */
    public void animatePhotoFrameExit(final View background, final View cover, final View photoFrame, final ICallbackAnimation callback) {
        background.animate().alpha(0f).setDuration(DURATION).start();
        cover.animate().scaleX(0.5f).scaleY(0.5f).alpha(0f).setDuration(DURATION).start();
        photoFrame.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0f)
                .setDuration(DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        callback.end();
                        // The animator keeps its listener for later animations of the view, so it
                        // is cleared before the next enter.
                        photoFrame.animate().setListener(null);
                    }
                })
                .start();
    }
}
