/*
 * Composable preview that builds a body-mark state with 30 generated grid items, wraps it in a
 * BodyMarkView and renders it inside the bottom popup's drawer layout.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import com.bradatra.leltekultrasound.flutter.dialog.views.bodymark.BodyMarkView
import com.bradatra.leltekultrasound.flutter.dialog.views.bodymark.BodyMarkViewState

class PreviewDialog {
    @Composable
    fun PreviewSymetecUsMainBottomPopup() {
        val context = LocalContext.current
        val bodyMarkViewState = BodyMarkViewState()
        bodyMarkViewState.generateGridItems(30)
        SymetecUsMainBottomPopup(
            context,
            BodyMarkView(
                context,
                state = bodyMarkViewState
            )
        ).BottomDrawerLayout()
    }
}
