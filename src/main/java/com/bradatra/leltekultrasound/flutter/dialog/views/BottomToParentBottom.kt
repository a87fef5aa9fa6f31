package com.bradatra.leltekultrasound.flutter.dialog.views

import androidx.constraintlayout.compose.ConstrainScope

/** A function that establishes constraints between the bottom of the scope and the bottom of its parent. */
internal object BottomToParentBottom : (ConstrainScope) -> Unit {
    /**
     * Holds no state, so one shared instance serves every tab.
     */
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(parent.bottom)
        }
    }
}
