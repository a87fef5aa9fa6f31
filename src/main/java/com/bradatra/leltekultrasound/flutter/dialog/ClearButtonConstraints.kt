package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

/**
 * Puts the clear button at the parent's end, centred vertically, 20 dp in from the end edge like
 * the header's right icon.
 */
internal object ClearButtonConstraints : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.centerVerticallyTo(constrainScope.parent)
        constrainScope.end.linkTo(constrainScope.parent.end, 20.dp)
    }
}
