// Small replacement for XPopup (com.lxj.xpopup), which no Maven registry serves.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/** A popup across the full width of the window, at its bottom, as tall as its content. */
public class BottomPopupView extends BasePopupView {
    protected FrameLayout bottomPopupContainer;

    public BottomPopupView(Context context) {
        super(context);
    }

    @Override
    protected void initPopupContent() {
        bottomPopupContainer = new FrameLayout(getContext());
        addView(bottomPopupContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addInnerContent();
    }

    /** Inflates getImplLayoutId() into the container; subclasses may add their own views instead. */
    protected void addInnerContent() {
        if (getImplLayoutId() != 0) {
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), bottomPopupContainer, true);
        }
    }
}
