/*
 * A click handler that asks the popup to dismiss itself through smartDismiss.
 */
package com.bradatra.leltekultrasound.flutter.dialog

internal class DismissOnClick(private val popup: SymetecUsMainBottomPopup) : () -> Unit {
    override fun invoke() {
        popup.smartDismiss()
    }
}
