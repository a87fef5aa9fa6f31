/*
 * Immutable value pairing a name with a duplicate-free set of integers, compared by both fields.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views

data class MeasureInfo(
    val items: Set<Int>,
    val name: String
)
