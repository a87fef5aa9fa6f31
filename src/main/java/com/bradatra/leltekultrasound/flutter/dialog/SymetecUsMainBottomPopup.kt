/*
 * Shows a full-width bottom popup, built with XPopup, with a coloured header bar of exit, freeze
 * and clear buttons above a body drawn by a BaseComposeView. showDialog is the entry point. It
 * sets the view's dismiss hook, tells the view the dialog is showing, then builds and shows the
 * popup and keeps it in the static _dialog, so the companion dismiss can close it. The dismiss
 * callback notifies the view and the caller, then clears _dialog. addInnerContent hosts
 * BottomDrawerLayout in a ComposeView, which sizes the panel from the view's fraction and places
 * the header, an optional side column of buttons and the view's body.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.core.content.ContextCompat
import com.bradatra.leltekultrasound.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView

/**
 * The constructor flags decide which buttons are drawn. clearBtn also picks the body layout: with
 * it, the body sits beside a button column; without it, the body fills the space under the header.
 * Through the companion, freezeBtn is always passed as true and title is never null.
 */
class SymetecUsMainBottomPopup(
    context: Context,
    val composeView: BaseComposeView,
    val title: String = "",
    val freezeBtn: Boolean = true,
    val clearBtn: Boolean = true
) : BottomPopupView(context) {

    /**
     * Resolved once from the context when the popup is built, then reused as the container colour
     * of every button and for the spacer.
     */
    internal val transparent = getColor(R.color.transparent)

    /**
     * Turns a colour resource id into a Compose Color by reading the packed ARGB int through
     * ContextCompat with this popup's context.
     */
    fun getColor(v: Int) = Color(ContextCompat.getColor(context, v))

    internal fun getStr(resId: Int) = context.getString(resId)

    /**
     * Puts the Compose content into the popup. A ComposeView hosting BottomDrawerLayout is added
     * to the container that the bottom popup base class provides, so all visible content comes
     * from Compose.
     */
    override fun addInnerContent() {
        val innerContentView = ComposeView(context).apply {
            setContent {
                BottomDrawerLayout()
            }
        }
        bottomPopupContainer.addView(innerContentView)
    }

    /**
     * Draws a 60dp bar with the title on the left, followed by square 50dp icon buttons. Each
     * button's start is linked to the end of the element before it, with a 30dp gap.
     */
    @Composable
    fun BottomDrawerHeader() {
        ConstraintLayout(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(getColor(R.color.symetec_main_title_background))
        ) {
            val (lblTitle, btnExit, btnFreeze, btnClear) = createRefs()
            val chainSeparation = 30.dp
            // SpreadInside pushes the first and last linked items to the edges and shares the
            // spare width between them, while the explicit start links set the minimum gaps.
            createHorizontalChain(
                lblTitle,
                btnExit,
                btnFreeze,
                btnClear,
                chainStyle = ChainStyle.SpreadInside
            )

            // preferredWrapContent lets the title take its natural width but shrink when space
            // runs short, and the single line then ends in an ellipsis instead of pushing the
            // buttons off the bar.
            Text(
                text = title,
                style = TextStyle(fontSize = 26.sp, color = getColor(R.color.white)),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .wrapContentWidth(Alignment.Start)
                    .constrainAs(lblTitle) {
                        start.linkTo(parent.start)
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        end.linkTo(parent.end)
                        width = Dimension.preferredWrapContent
                    }
            )

            // Exit closes this popup directly. It does not go through composeView, so the view
            // hears of the close only through the dismiss callback set in showDialog.
            Button(
                onClick = { dismiss() },
                contentPadding = PaddingValues(0.dp),
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = transparent,
                    contentColor = getColor(R.color.white)
                ),
                modifier = Modifier
                    .width(50.dp)
                    .height(50.dp)
                    .constrainAs(btnExit) {
                        start.linkTo(lblTitle.end, margin = chainSeparation)
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                    }
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.symetec_ic_exit),
                    tint = getColor(R.color.white),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp)
                )
            }

            if (freezeBtn) {
                // Freeze and clear clicks are not handled here. They are passed to composeView as
                // the string keys "freeze" and "clear", so those strings must match what the view
                // checks for.
                Button(
                    onClick = { composeView.onHeaderBtnClick("freeze") },
                    contentPadding = PaddingValues(0.dp),
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = transparent,
                        contentColor = getColor(R.color.white)
                    ),
                    modifier = Modifier
                        .width(50.dp)
                        .height(50.dp)
                        .constrainAs(btnFreeze) {
                            start.linkTo(btnExit.end, margin = chainSeparation)
                            top.linkTo(parent.top)
                            bottom.linkTo(parent.bottom)
                        }
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.selector_symetec_header_freeze),
                        tint = getColor(R.color.white),
                        contentDescription = null
                    )
                }
            }

            if (clearBtn) {
                Button(
                    onClick = { composeView.onHeaderBtnClick("clear") },
                    contentPadding = PaddingValues(0.dp),
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = transparent,
                        contentColor = getColor(R.color.white)
                    ),
                    modifier = Modifier
                        .width(50.dp)
                        .height(50.dp)
                        .constrainAs(btnClear) {
                            start.linkTo(btnFreeze.end, margin = chainSeparation)
                            top.linkTo(parent.top)
                            bottom.linkTo(parent.bottom)
                        }
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.selector_symetec_header_clear),
                        tint = getColor(R.color.white),
                        contentDescription = null
                    )
                }
            }
        }
    }

    /**
     * Builds the whole panel. The height comes from composeView.checkDialogFraction(), and then
     * either the body sits straight under the header, or a 120dp button column and a 2dp gap come
     * before it.
     */
    @Composable
    fun BottomDrawerLayout() {
        // The top padding of the system bars, in dp, is taken away from the screen height to get
        // the space the panel may fill.
        val statusHeight = WindowInsets.systemBars.asPaddingValues().calculateTopPadding()
        val config = LocalConfiguration.current
        // For example, a screenHeightDp of 800 with a 24dp top inset gives 776dp.
        val notchHeight = config.screenHeightDp.dp - statusHeight

        // A near-full fraction takes the whole screen height below the system bars
        val backgroundModifier = if (composeView.checkDialogFraction() > 0.99) {
            Modifier
                .background(color = getColor(R.color.symetec_main_background),)
                .fillMaxWidth()
                .height(notchHeight)
        } else {
            // Below the threshold, the fraction is a share of the maximum height allowed by the
            // parent. For example, 0.6 gives 60 percent of it.
            Modifier
                .background(color =getColor(R.color.symetec_main_background),)
                .fillMaxWidth()
                .fillMaxHeight(composeView.checkDialogFraction())
        }
        Column(modifier = backgroundModifier) {
            BottomDrawerHeader()
            // With no clear button, the body takes all the width under the header. Otherwise it is
            // laid out in a Row after the side column, and the exit, freeze and clear buttons then
            // show in both the header and the column.
            if (!clearBtn) {
                composeView.ContentLayout()
            } else {
                Row {
                    // A fixed-width strip that stacks 60dp buttons from the top. Each one is
                    // centred horizontally by linking both its start and end to the parent.
                    ConstraintLayout(
                        modifier = Modifier
                            .background(getColor(R.color.symetec_main_menu_background))
                            .width(120.dp)
                            .fillMaxHeight()
                    ) {
                        val (lblTitle, btnExit, btnFreeze, btnClear) = createRefs()
                        val chainSeparation = 10.dp
                        createVerticalChain(
                            lblTitle,
                            btnExit,
                            btnFreeze,
                            btnClear,
                            chainStyle = ChainStyle.SpreadInside
                        )

                        Button(
                            onClick = { dismiss() },
                            contentPadding = PaddingValues(0.dp),
                            shape = RectangleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = transparent,
                                contentColor = getColor(R.color.white)
                            ),
                            modifier = Modifier
                                .size(60.dp)
                                .constrainAs(btnExit) {
                                    // The first button sits 10dp from the top, and each later one
                                    // sits 10dp below the one before. That puts exit at 10dp,
                                    // freeze at 80dp and clear at 150dp.
                                    start.linkTo(parent.start)
                                    top.linkTo(parent.top, margin = 10.dp)
                                    end.linkTo(parent.end)
                                }
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.symetec_ic_exit),
                                tint = getColor(R.color.white),
                                contentDescription = null,
                                modifier = Modifier.size(45.dp)
                            )
                        }

                        if (freezeBtn) {
                            Button(
                                onClick = { composeView.onHeaderBtnClick("freeze") },
                                contentPadding = PaddingValues(0.dp),
                                shape = RectangleShape,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = transparent,
                                    contentColor = getColor(R.color.white)
                                ),
                                modifier = Modifier
                                    .size(60.dp)
                                    .constrainAs(btnFreeze) {
                                        start.linkTo(parent.start)
                                        top.linkTo(btnExit.bottom, margin = 10.dp)
                                        end.linkTo(parent.end)
                                    }
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.selector_symetec_header_freeze),
                                    tint = getColor(R.color.white),
                                    contentDescription = null,
                                    modifier = Modifier.size(45.dp)
                                )
                            }
                        }

                        if (clearBtn) {
                            Button(
                                onClick = { composeView.onHeaderBtnClick("clear") },
                                contentPadding = PaddingValues(0.dp),
                                shape = RectangleShape,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = transparent,
                                    contentColor = getColor(R.color.white)
                                ),
                                modifier = Modifier
                                    .size(60.dp)
                                    .constrainAs(btnClear) {
                                        start.linkTo(parent.start)
                                        top.linkTo(btnFreeze.bottom, margin = 10.dp)
                                        end.linkTo(parent.end)
                                    }
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.selector_symetec_header_clear),
                                    tint = getColor(R.color.white),
                                    contentDescription = null,
                                    modifier = Modifier.size(45.dp)
                                )
                            }
                        }
                    }

                    // A transparent 2dp gap, so the body does not touch the column's background.
                    Spacer(
                        modifier = Modifier
                            .fillMaxHeight()
                            .width(2.dp)
                            .background(transparent)
                    )

                    // The body is drawn last in the Row, so it gets whatever width is left after
                    // the 120dp column and the gap.
                    composeView.ContentLayout()
                }
            }
        }
    }

    companion object {
        /**
         * Holds the one popup opened by showDialog, or null once its dismiss callback has run. A
         * second showDialog replaces the reference, so dismiss and dismissCaller then act only on
         * the newest popup.
         */
        var _dialog: BasePopupView? = null

        /**
         * Does nothing when no popup is tracked. Otherwise it asks the tracked popup to dismiss,
         * and its callback then clears _dialog.
         */
        fun dismiss() {
            _dialog?.smartDismiss()
        }

        fun showDialog(
            context: Context,
            composeView: BaseComposeView,
            title: String?,
            dismissCallback: ((popupView: BasePopupView) -> Unit)?
        ) {
            // The clear button is on by default, so this overload always gives the layout with the
            // side column.
            showDialog(context, composeView, title, dismissCallback, true)
        }
        fun showDialog(
            context: Context,
            composeView: BaseComposeView,
            title: String?,
            dismissCallback: ((popupView: BasePopupView) -> Unit)?,
            clearBtn: Boolean
        ) {
            // The callback runs three steps in a set order: the view is told first, then the
            // caller's callback gets the popup view, and last _dialog is cleared. This lets both
            // hooks run while the popup is still tracked.
            val dialogCallback = SymetecSimpleCallback().apply {
                this.dismissCallback = { v ->
                    composeView.onDialogDismissed()
                    dismissCallback?.invoke(v)
                    _dialog = null
                }
            }
            // The lambda reads _dialog when it is called, not when it is set, so the view can
            // close whichever popup is tracked at that moment.
            composeView.dismissCaller = { _dialog?.smartDismiss() }

            // The view is told the dialog is showing before the popup is built and shown, and
            // before _dialog is assigned.
            composeView.onDialogShowed()
            // Dragging is turned off, so the panel can only be closed in code or with the exit
            // buttons. The result of show() is stored as the tracked popup.
            _dialog = XPopup.Builder(context)
                .isViewMode(true)
                .enableDrag(false)
                .autoDismiss(false)
                .setPopupCallback(dialogCallback)
                .asCustom(
                    SymetecUsMainBottomPopup(
                        context,
                        composeView,
                        title = title ?: "",
                        freezeBtn = true,
                        clearBtn = clearBtn
                    )
                )
                .show()
        }
    }
}
