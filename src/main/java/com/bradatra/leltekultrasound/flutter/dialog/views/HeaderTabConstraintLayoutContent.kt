/*
 * Draws one header tab in a ConstraintLayout scope: a centred white label stacked above a 2dp
 * divider pinned to the parent's bottom. The divider takes the primary colour only when idx equals
 * the view's selected index. Each run resets the scope, recreates its references and calls
 * onHelpersChanged when the scope's helpersHashCode changed.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.bradatra.leltekultrasound.R

@Suppress("FunctionNaming")
private class HeaderTabConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val idx: Int,
    private val view: MeasurementView,
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Writing the tracker on every run updates its state, so anything reading contentTracker
        // can see that this content was recomposed.
        contentTracker.value = Unit

        // The hash is read before reset so the check at the end can tell whether this pass changed
        // the scope's helpers.
        val helpersHashCode = scope.helpersHashCode
        scope.reset()

        val (headerBox, anchorLine) = scope.createRefs()

        val bottomToParentBottom = remember { BottomToParentBottom }
        HorizontalDivider(
            modifier =
                with(scope) {
                    Modifier
                        .fillMaxWidth()
                        .constrainAs(anchorLine, bottomToParentBottom)
                },
            thickness = 2.dp,
            color =
                if (idx == view.state.selectedIndex.intValue) {
                    view.getColor(R.color.symetec_primary)
                } else {
                    view.transparent
                },
        )

        // The divider is constrained first because the box's bottom links to its top; keying on
        // anchorLine rebuilds the block when that reference changes.
        val topToParentAndBottomToLine = remember(anchorLine) { TopToParentAndBottomToLine(anchorLine) }
        Box(
            modifier =
                with(scope) {
                    Modifier
                        .fillMaxWidth()
                        .constrainAs(headerBox, topToParentAndBottomToLine)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                color = view.getColor(R.color.symetec_commo_white_color),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }

        if (scope.helpersHashCode != helpersHashCode) {
            // SideEffect runs the callback only after the composition is applied, not during
            // composition.
            SideEffect(onHelpersChanged)
        }
    }
}
