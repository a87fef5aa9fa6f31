/*
 * Pairs an Int drawable value with a file name, and equality compares both.
 */
package com.bradatra.leltekultrasound.flutter.beans

data class DrawbleInfo(
    val drawable: Int,
    val fileName: String
)
