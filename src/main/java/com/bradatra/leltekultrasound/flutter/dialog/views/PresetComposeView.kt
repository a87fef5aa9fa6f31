/*
 * Hosts an existing Android View inside a Compose dialog and reports the fraction passed in, 0.9
 * by default, as the dialog fraction.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView
import com.bradatra.leltekultrasound.flutter.dialog.BaseComposeView

@Suppress("ktlint")
class PresetComposeView(
    context: Context,
    val presetView: View,
    private val fraction: Float = 0.9f,
) : BaseComposeView(context) {
    @Suppress("ktlint")
    @Composable
    override fun ContentLayout() {
        // A View can have only one parent, so the factory detaches presetView from any current
        // ViewGroup before handing it to AndroidView.
        AndroidView(
            factory = {
                (presetView.parent as? ViewGroup)?.removeView(presetView)
                presetView
            },
        )
    }

    override fun checkDialogFraction(): Float = fraction
}
