/*
 * A click handler that forwards to composeView.rightIconClick when the captured enabled flag is
 * true; a null handler does nothing.
 */
package com.bradatra.leltekultrasound.flutter.dialog

internal class RightIconClick(
    private val enabled: Boolean,
    private val popup: SymetecUsMainBottomPopup
) : () -> Unit {
    override fun invoke() {
        if (enabled) {
            popup.composeView.rightIconClick?.invoke()
        }
    }
}
