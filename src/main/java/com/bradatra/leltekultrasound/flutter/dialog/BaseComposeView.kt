/*
 * Abstract base for Compose content hosted in a popup: subclasses supply ContentLayout, while the
 * host reads the right-icon state, wires dismissCaller and rightIconClick, and calls the show,
 * dismiss and header hooks.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

abstract class BaseComposeView(protected val context: Context) {
    /**
     * Both values are Compose state, so composables that read them recompose when they change.
     */
    val rightIconResId = mutableStateOf<Int?>(null)
    val rightIconEnabled = mutableStateOf(true)
    var dismissCaller: (() -> Unit)? = null
    var rightIconClick: (() -> Unit)? = null

    @Composable
    abstract fun ContentLayout()

    open fun checkDialogFraction(): Float = 0.55f

    open fun onDialogShowed() {}
    open fun onDialogDismissed() {}
    open fun onClear() {}

    /**
     * The popup's header and side-menu buttons, by name. Only "clear" has an action here.
     */
    open fun onHeaderBtnClick(name: String) {
        if (name == "clear") onClear()
    }
}
