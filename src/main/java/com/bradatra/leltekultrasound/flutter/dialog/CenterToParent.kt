/*
 * A constraint lambda that centres an element on its parent; the header uses it for the title.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.constraintlayout.compose.ConstrainScope

internal object CenterToParent : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.centerTo(constrainScope.parent)
    }
}
