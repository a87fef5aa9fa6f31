/*
 * A constraint lambda that centres an element vertically and pins its end to the parent's end.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

internal object CenterVerticallyEndToParent : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.centerVerticallyTo(constrainScope.parent)
        // The 20 dp margin insets the element from the parent's edge.
        constrainScope.end.linkTo(constrainScope.parent.end, 20.dp)
    }
}
