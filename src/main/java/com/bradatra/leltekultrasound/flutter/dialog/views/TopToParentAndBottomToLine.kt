package com.bradatra.leltekultrasound.flutter.dialog.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** Constrains the top to the parent's top and the bottom to the top of [line]. */
internal class TopToParentAndBottomToLine(private val line: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
            // Ending at the line's top keeps the header box above the divider rather than
            // overlapping it.
            bottom.linkTo(line.top)
        }
    }
}
