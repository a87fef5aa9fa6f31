// Small replacement for XPopup (com.lxj.xpopup), which no Maven registry serves.
package com.lxj.xpopup.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * A popup laid over the whole activity window on a dimmed background. Subclasses place a container
 * in it (initPopupContent) and fill the container with their layout (getImplLayoutId) or with their
 * own views (addInnerContent). The content is built on the first show(); onCreate() runs once after
 * that, when the content's views can be found.
 */
public abstract class BasePopupView extends FrameLayout {
    private static final int SHADOW_COLOR = 0x7F000000;

    public PopupInfo popupInfo;
    private boolean created;
    private volatile boolean showing;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(SHADOW_COLOR);
    }

    /** The layout that fills the popup's container; 0 for none. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Adds the popup's container, the view that counts as the inside of the popup, to this view. */
    protected abstract void initPopupContent();

    /** Runs once, after the content is built on the first show(). */
    protected void onCreate() {
    }

    /** The popup's container; a tap outside it counts as outside the popup. */
    protected View getPopupContentView() {
        return getChildAt(0);
    }

    /**
     * Lays the popup over its activity's window and tells the callback. Its content is built here on
     * the first call, so its views can be found as soon as this returns. Showing one already shown
     * does nothing.
     */
    public BasePopupView show() {
        if (showing) {
            return this;
        }
        Activity activity = findActivity(getContext());
        if (activity == null) {
            throw new IllegalStateException("A popup needs an Activity context");
        }
        if (popupInfo == null) {
            popupInfo = new PopupInfo();
        }
        if (!created) {
            initPopupContent();
        }
        showing = true;
        runOnMainThread(() -> {
            if (!showing || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (!created) {
                created = true;
                onCreate();
            }
            if (popupInfo.xPopupCallback != null) {
                popupInfo.xPopupCallback.onShow(this);
            }
        });
        return this;
    }

    /** Removes the popup from the window and tells the callback; a popup not shown is left alone. */
    public void dismiss() {
        runOnMainThread(() -> {
            if (!showing) {
                return;
            }
            showing = false;
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (popupInfo != null && popupInfo.xPopupCallback != null) {
                popupInfo.xPopupCallback.onDismiss(this);
            }
        });
    }

    /** Closes the soft keyboard if the popup opened it, then dismisses. */
    public void smartDismiss() {
        runOnMainThread(() -> {
            InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
            if (imm != null && getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            dismiss();
        });
    }

    /** True from show() until dismiss(). */
    public boolean isShow() {
        return showing;
    }

    /** Takes every touch, so nothing under the popup reacts; a tap outside the container may dismiss. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && popupInfo != null && popupInfo.dismissOnTouchOutside) {
            View content = getPopupContentView();
            if (content == null || event.getX() < content.getLeft() || event.getX() > content.getRight()
                    || event.getY() < content.getTop() || event.getY() > content.getBottom()) {
                dismiss();
            }
        }
        return true;
    }

    private static void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
