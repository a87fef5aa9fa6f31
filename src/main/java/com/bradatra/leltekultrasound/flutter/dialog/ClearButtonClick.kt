package com.bradatra.leltekultrasound.flutter.dialog

/**
 * Clear button action: hands the clear on to the popup's content.
 */
internal class ClearButtonClick(private val popup: SymetecUsMainBottomPopup) : () -> Unit {
    override fun invoke() {
        popup.composeView.onClear()
    }
}
