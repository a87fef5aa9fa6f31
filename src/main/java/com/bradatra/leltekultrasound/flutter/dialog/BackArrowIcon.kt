/*
 * Draws the header's back arrow as a fixed 40 by 36 dp icon on the popup's transparent background,
 * tinted with the popup's white colour resource.
 */
package com.bradatra.leltekultrasound.flutter.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradatra.leltekultrasound.R

internal class BackArrowIcon(private val popup: SymetecUsMainBottomPopup) {
    @Composable
    operator fun invoke() {
        // The background is applied before the size modifiers, so the transparent fill covers
        // exactly the 40 by 36 dp box.
        val m = Modifier
            .background(color = popup.transparent)
            .width(40.dp)
            .height(36.dp)
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "",
            modifier = m,
            tint = popup.getColor(R.color.symetec_commo_white_color)
        )
    }
}
