/*
 * An AppCompatSpinner that tells an OnSpinnerEventsListener when its popup opens and closes, each
 * time with a caller-given name. Opening is reported from performClick. Closing is reported when
 * the window gets focus back while the open flag is set, or when performClosedEvent is called
 * directly. setSelection also calls the item-selected listener directly with the new position,
 * using its own copy of that listener.
 */
package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

/**
 * @brief: Spinner that reports popup open/close events and notifies the selection listener on every setSelection call
 */
public class CustomSpinner extends androidx.appcompat.widget.AppCompatSpinner {
    public CustomSpinner(@NonNull Context context) {
        super(context);
    }

    public CustomSpinner(@NonNull Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, @Nullable Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, popupTheme);
    }

    public interface OnSpinnerEventsListener {
        void onPopupWindowOpened(Spinner spinner, String itemName);
        void onPopupWindowClosed(Spinner spinner, String itemName);
    }

    private OnSpinnerEventsListener mListener;

    private int lastPosition = -1;

    private boolean mOpenInitiated = false;

    private String itemName = "";

    /**
     * Sets the open flag and notifies the listener before super opens the popup.
     */
    @Override
    public boolean performClick() {
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onPopupWindowOpened(this,itemName);
        }
        return super.performClick();
    }

    /**
     * Regaining focus after an open counts as a close. Without the open flag, ordinary focus
     * changes would also report closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent();
        }
    }

    /**
     * The name is sent back in both open and close callbacks, so one listener can tell several
     * spinners apart.
     */
    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener, String name) {
        mListener = onSpinnerEventsListener;
        itemName = name;

    }

    /**
     * Clears the open flag first, so a later focus change does not report the same close again.
     */
    public void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onPopupWindowClosed(this,itemName);
        }
    }

    /**
     * After super updates the selection, the stored listener is called right away with the
     * position and its id. It is called on every setSelection call, and only when a listener has
     * been set.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (listener != null) {
            listener.onItemSelected(CustomSpinner.this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }

    /**
     * The same listener passed to super. It is kept here so setSelection can call it directly.
     */
    private OnItemSelectedListener listener;

    @Override
    public void setOnItemSelectedListener(@Nullable OnItemSelectedListener listener) {
        this.listener = listener;
        super.setOnItemSelectedListener(listener);
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    public String getItemName() {
        return itemName;
    }
}
