package com.bradatra.leltekultrasound.flutter.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/**
 * Mode button of the scan screen (B, M, PW, PD, C, elastography). MainActivityAssistant makes a
 * mode that the current one rules out non-clickable; the button then shows itself dimmed.
 */
class DwMaterialButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : MaterialButton(context, attrs) {

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        alpha = if (clickable) 1f else DIMMED_ALPHA
    }

    private companion object {
        const val DIMMED_ALPHA = 0.4f
    }
}
