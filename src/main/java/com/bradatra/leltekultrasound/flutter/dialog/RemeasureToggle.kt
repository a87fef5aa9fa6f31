/*
 * A callable that forces the constraint layout to remeasure, by flipping the state
 * ConstraintMeasurePolicy reads and marking the constraint set dirty.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class RemeasureToggle(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        // Inverting the value guarantees a change on every call, so readers of the state observe
        // each request.
        remeasureRequesterState.value = !remeasureRequesterState.value
        // Flags the constraint set as dirty, so it is treated as changed on the next measure.
        constraintSet.knownDirty = true
    }
}
