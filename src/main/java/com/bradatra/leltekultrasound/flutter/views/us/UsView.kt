/*
 * A FrameLayout that inflates the scan layout into itself. On each touch-down it sends a done
 * action to the current activity's focused EditText when the touch lands outside that field. All
 * three shorter constructors delegate to the four-argument one, passing null attributes and zero
 * style values.
 */
package com.bradatra.leltekultrasound.flutter.views.us

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R

class UsView : FrameLayout {
    var c: Context

    private var rootView: View

    constructor(c: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(c, attrs, defStyleAttr, defStyleRes) {
        this.c = c
        // Inflates with the application instance's context, not c, then attaches the layout to
        // this view.
        val inflater: LayoutInflater = LayoutInflater.from(ApplicationInitializer.getInstance())
        rootView = inflater.inflate(R.layout.activity_symetec_scan_ce, this)
    }

    constructor(context: Context):this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int):this(context, attrs, defStyleAttr, 0)

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A null event, or no current activity, skips the EditText check.
        ev ?: return super.dispatchTouchEvent(ev)

        val activity = ApplicationInitializer.getInstance().activity

        activity ?: return super.dispatchTouchEvent(ev)

        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = activity.currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Both values are in screen coordinates: the global visible rect and rawX/rawY.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    // 触摸位置在EditText区域之外，关闭键盘
                    v.onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
            }
        }

        // The event is always passed on to the children, so the tap that dismisses the keyboard
        // still reaches its target.
        return super.dispatchTouchEvent(ev)
    }


}
