/*
 * A constraint lambda that centres an element both vertically and horizontally on its parent; the
 * header uses it for the back button.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.constraintlayout.compose.ConstrainScope

internal object CenterInParent : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.centerVerticallyTo(constrainScope.parent)
        constrainScope.centerHorizontallyTo(constrainScope.parent)
    }
}
