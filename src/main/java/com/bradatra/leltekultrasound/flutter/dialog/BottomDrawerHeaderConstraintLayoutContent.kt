/*
 * Composes the bottom popup's header inside a caller-owned ConstraintLayoutScope: a back button
 * pinned to the start, the title centred, and an optional right icon button at the end. Each
 * invoke writes the tracker, saves the helpers hash, resets the scope, creates refs, and finally
 * reports helper changes. The icon, its enabled flag and the right-click handler come from
 * popup.composeView.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.bradatra.leltekultrasound.R

internal class BottomDrawerHeaderConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val popup: SymetecUsMainBottomPopup,
) {

    @Composable
    operator fun invoke() {
        // Writing the tracker makes the measure policy recompose in the same pass as the content
        contentTracker.value = Unit
        // The hash is saved before the reset, so a different hash after the refs are recreated
        // shows that helpers were added or removed in this pass.
        val previousHelpersHashCode = scope.helpersHashCode
        // The reset clears the previous pass's refs and helpers, so the constraints below are
        // rebuilt from scratch.
        scope.reset()

        with(scope) {
            val (backRef, titleRef, rightIconRef) = createRefs()

            // A 120 dp full-height start box holds the back button, which is centred within it.
            ConstraintLayout(
                modifier = Modifier
                    .width(120.dp)
                    .fillMaxHeight()
                    .constrainAs(backRef, ConstrainStartToParent)
            ) {
                val backButtonRef = createRef()
                IconButton(
                    onClick = DismissOnClick(popup),
                    modifier = Modifier.constrainAs(backButtonRef, CenterInParent),
                    content = { BackArrowIcon(popup)() }
                )
            }

            Text(
                text = popup.title,
                modifier = Modifier.constrainAs(titleRef, CenterToParent),
                color = popup.getColor(R.color.symetec_commo_white_color),
                fontSize = 18.sp,
            )

            // Reading the state here recomposes the header when the icon changes; a null value
            // leaves the button out and rightIconRef unused.
            val icon = popup.composeView.rightIconResId.value
            if (icon != null) {
                // The flag is passed to IconButton and also captured by RightIconClick, so a click
                // is ignored unless the button was enabled at this composition.
                val enabled = popup.composeView.rightIconEnabled.value
                IconButton(
                    onClick = RightIconClick(enabled, popup),
                    modifier = Modifier
                        .background(
                            color = popup.transparent
                        )
                        .constrainAs(rightIconRef, CenterVerticallyEndToParent),
                    enabled = enabled,
                    content = { Icon(painter = painterResource(id = icon), contentDescription = "") }
                )
            }
        }

        // Helper changes must be reported outside of composition
        if (previousHelpersHashCode != scope.helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
    }
}
