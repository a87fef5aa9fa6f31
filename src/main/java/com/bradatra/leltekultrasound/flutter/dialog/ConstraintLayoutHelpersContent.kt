/*
 * Composes the same clear button into a ConstraintLayoutScope and writes the shared content
 * tracker, as BottomDrawerConstraintContent does. Here, though, it compares the scope's helpers
 * hash code from before and after recomposing. The onHelpersChanged callback is scheduled only
 * when that hash differs.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.foundation.background
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.bradatra.leltekultrasound.R

@Composable
internal fun ConstraintLayoutHelpersContent(
    contentTracker: MutableState<Unit>,
    scope: ConstraintLayoutScope,
    onHelpersChanged: () -> Unit,
    popup: SymetecUsMainBottomPopup
) {
    contentTracker.value = Unit

    // The hash is captured before reset and before the content is rebuilt, so the value from the
    // previous composition is kept for the comparison below.
    val previousHelpersHashCode = scope.helpersHashCode
    scope.reset()

    val (mClearBt, unusedRef) = scope.createRefs()
    TextButton(
        modifier = with(scope) {
            Modifier.background(popup.transparent).constrainAs(
            mClearBt,
            remember { ClearButtonConstraints }) },
        onClick = remember(popup) { ClearButtonClick(popup) },
        content = {
            Text(
                text = popup.getStr(R.string.body_mark_clear),
                color = popup.getColor(R.color.symetec_commo_white_color),
                fontSize = 18.sp,
            )
        }
    )


    if (scope.helpersHashCode != previousHelpersHashCode) {
        // SideEffect runs the callback after this composition is applied, not during composition
        // itself.
        SideEffect(onHelpersChanged)
    }
}
