/*
 * Shows a dialog grid of square tiles, one per entry in state.gridItems, each drawing that entry's
 * bitmap tinted with the primary colour. ContentLayout picks paddings and a column count from the
 * screen width and whether the device is a pad, then lays out the tiles with 16dp gaps. Tapping a
 * tile first reports the item to pressedCallback, then invokes dismissCaller from BaseComposeView.
 * onClear passes the clear event on to the optional onCleared lambda.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views.bodymark

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.dialog.BaseComposeView
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.lxj.xpopup.util.XPopupUtils

class BodyMarkView(
    context: Context,
    val state: BodyMarkViewState,
    val pressedCallback: BodyMarkItemPressed? = null,
    val onCleared: (() -> Unit)? = null
): BaseComposeView(context) {
    /**
     * Resolves a colour resource through this view's context into a Compose Color, so tile
     * backgrounds and tints come from the app's resource values.
     */
    fun getColor(colorRes: Int): Color {
        return Color(ContextCompat.getColor(context, colorRes))
    }

    /**
     * Draws one square, rounded tile; the padding insets the image so the background colour shows
     * as a frame around it.
     */
    @Composable
    fun GridItemCard(item: BordMarkGridItem, padding: Dp) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(getColor(R.color.symetec_main_title_background))
                .clickable {
                    // The callback sees the item before the dismiss call runs; each step is
                    // skipped when its value is null.
                    pressedCallback?.onItemPressed(item)
                    dismissCaller?.invoke()
                }
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // A null bitmap leaves an empty tile that can still be tapped.
            item.bitmap?.let { bitIt ->
                Image(
                    bitmap = bitIt.asImageBitmap(),
                    contentDescription = "",
                    modifier = Modifier.fillMaxSize()
                        .background(color = getColor(R.color.transparent)),
                    contentScale = ContentScale.Crop,
                    colorFilter = ColorFilter.tint(getColor(R.color.symetec_primary))
                )
            }
        }
    }

    @Composable
    public override fun ContentLayout() {
        // Divided by display density below to get the width in dp.
        val screenWidthDp = XPopupUtils.getScreenWidth(context)
        val isPad = AppHelper.isPad(context)
        // 动态参数适配
        val horizontalPadding = if (isPad) {
            120.dp  // Pad 上更大的外边距
        } else {
            20.dp
        }

        val verticalPadding = if (isPad) {
            30.dp  // Pad 上更大的垂直内边距
        } else {
            16.dp
        }

        // 标签卡内边距
        val labelCardPadding = if (isPad) {
            34.dp  // Pad 上更大的卡内边距
        } else {
            16.dp
        }

        // 标签卡固定宽度（dp）
        val labelCardWidth = if (isPad) {
            // Used only to choose the column count; fixed cells share the row width equally, so
            // drawn tiles can be wider than this.
            120f  // 固定宽度，适应 Pad 屏幕
        } else {
            80f
        }

        // Screen width in dp minus the left and right grid padding, e.g. 360 - 2 * 20 = 320 on a
        // phone.
        val dialogWidthDp = if (isPad) {
            (screenWidthDp / context.resources.displayMetrics.density - (horizontalPadding.value * 2))
        } else {
            (screenWidthDp / context.resources.displayMetrics.density - (horizontalPadding.value * 2))
        }


        // Must match the 16.dp arrangement spacing of the grid, or the computed columns won't fit
        // the real layout.
        val spacing = 16f  // 卡间距（dp）

        // 计算可排列的列数
        val availableWidth = dialogWidthDp + spacing  // 加上最后一个卡后多出的间距
        val cellWidthWithSpacing = labelCardWidth + spacing
        // n cards need n * width + (n - 1) * spacing, so adding one spacing to both sides gives
        // floor((W + s) / (w + s)). Example: (320 + 16) / (80 + 16) = 3.5, so 3 columns; for a
        // 1040dp pad width, 1056 / 136 gives 7.
        var columnCount = (availableWidth / cellWidthWithSpacing).toInt()

        // A very narrow screen can give 0, and a fixed grid needs at least one column.
        if (columnCount < 1) columnCount = 1

        LazyVerticalGrid(
            columns = GridCells.Fixed(columnCount),
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = horizontalPadding,
                    top = verticalPadding,
                    end = horizontalPadding,
                    bottom = verticalPadding
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // One tile per entry, in list order, each given the device-dependent card padding.
            items(state.gridItems.size) {
                GridItemCard(state.gridItems[it], labelCardPadding)
            }
        }
    }


    /**
     * Pads get 0.65 and other devices 0.7; this check calls AppHelper.isPad() without a context,
     * unlike ContentLayout.
     */
    override fun checkDialogFraction(): Float {
        return if (AppHelper.isPad()) {
            0.65f
        } else {
            0.7f
        }
    }

    /**
     * Forwards the clear event to onCleared when one was supplied.
     */
    override fun onClear() {
        onCleared?.invoke()
    }
}
