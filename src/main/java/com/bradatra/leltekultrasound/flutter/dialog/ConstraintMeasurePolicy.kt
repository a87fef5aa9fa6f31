/*
 * Measures and places the constraint layout's children by delegating both steps to Measurer2 with
 * an inline-DSL constraint set. Reading the content tracker and the remeasure flag inside measure
 * subscribes this pass to both states. As a result, a content recomposition or a RemeasureToggle
 * call invalidates the measurement.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

internal class ConstraintMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // performMeasure fills this map, and performLayout reads the same map during placement, so
        // both calls must receive the same instance.
        val placeables = mutableMapOf<Measurable, Placeable>()

        // Read so that content changes trigger a remeasure
        contentTracker.value

        // The size returned here becomes the layout's own width and height. Placement is deferred
        // to the layout block.
        val size: IntSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeables,
            optimizationLevel
        )

        // Read so that remeasure requests are observed
        remeasureRequesterState.value

        return layout(size.width, size.height) {
            with(measurer) {
                // Placement reuses the measurables and placeables from this measure pass.
                performLayout(measurables, placeables)
            }
        }
    }
}
