/*
 * A constraint lambda that links only the start edge to the parent's start, leaving vertical
 * placement unconstrained.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainStartToParent : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.start.linkTo(constrainScope.parent.start)
    }
}
