/*
 * Composes a single clear button into a ConstraintLayoutScope for SymetecUsMainBottomPopup, then
 * snapshots the scope's constraints after each composition. The first snapshot seeds the start and
 * end states, and later snapshots go through the channel for animation. Each pass writes the
 * shared content tracker, records the composition source if it is not yet known, and resets the
 * scope before creating refs, so the refs match only this pass.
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
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.bradatra.leltekultrasound.R
import kotlinx.coroutines.channels.Channel

@Composable
internal fun BottomDrawerConstraintContent(
    contentTracker: MutableState<Unit>,
    compositionSource: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    channel: Channel<RawConstraintSet>,
    start: MutableState<RawConstraintSet?>,
    end: MutableState<RawConstraintSet?>,
    popup: SymetecUsMainBottomPopup
) {

    contentTracker.value = Unit

    // Content is recorded only while the source is still Unknown, so a source set earlier is never
    // overwritten.
    if (compositionSource.value == CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }

    // This clears refs and constraints from the previous composition before createRefs runs again.
    // Without it, the refs from the last pass would remain in the scope.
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


    // First composition stores the constraint set; later ones send it for animation
    SideEffect(remember(scope, channel) {
        {
            val localValue = scope.containerObject
            // The scope is reset and refilled on every recomposition, so the container is cloned
            // to keep the stored or sent set from changing later.
            val localCopy = RawConstraintSet(localValue.clone())
            if (start.value != null && end.value != null) {
                // trySend does not suspend. If the channel cannot accept the set, it is dropped,
                // because the result is ignored.
                channel.trySend(localCopy)
            } else {
                start.value = localCopy
                // Start and end hold the same instance until a later composition sends a new set.
                end.value = start.value
            }
        }
    })
}
