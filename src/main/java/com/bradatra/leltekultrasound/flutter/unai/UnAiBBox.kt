package com.bradatra.leltekultrasound.flutter.unai

import kotlinx.serialization.Serializable

/**
 * Axis-aligned box in model input pixels: top-left (x1, y1), bottom-right (x2, y2).
 */
@Serializable
data class UnAiBBox(
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
)
