/*
 * Exposes the given Measurer2 as the design info provider in a node's semantics.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(private val measurer: Measurer2) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // The measurer itself is assigned, so design info queries are answered by the same
        // instance that measures the layout.
        receiver.designInfoProvider = measurer
    }
}
