/*
 * One grid cell's bitmap and asset path; both null mark a placeholder cell.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views.bodymark

import android.graphics.Bitmap

data class BordMarkGridItem(val bitmap: Bitmap?, val path: String?)
