package com.bradatra.leltekultrasound.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field laid over the image while an annotation is typed. The owner moves it to the
 * annotation through its layout margins. Closing the keyboard with the back key ends the edit:
 * the callback set by initializeCallback is told, so the owner can commit the text and hide the
 * field just as it does for the DONE action.
 */
public class MovableEditText extends AppCompatEditText {

    public interface EditExitCallback {
        void onEditExit(View view);
    }

    private EditExitCallback editExitCallback;

    public MovableEditText(Context context) {
        super(context);
    }

    public MovableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initializeCallback(EditExitCallback callback) {
        this.editExitCallback = callback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back counts, so one press ends the edit once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (editExitCallback != null) {
                editExitCallback.onEditExit(this);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
