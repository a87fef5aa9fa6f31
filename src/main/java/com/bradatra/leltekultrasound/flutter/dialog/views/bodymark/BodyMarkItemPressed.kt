/*
 * Callback through which a pressed body mark grid tile reports its item.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views.bodymark

interface BodyMarkItemPressed {
    fun onItemPressed(item: BordMarkGridItem)
}
