/*
 * Holds an oriented box: centre, width, height and rotation r in radians.
 */
package com.bradatra.leltekultrasound.flutter.unai

import kotlinx.serialization.Serializable

@Serializable
data class UnAiOBB(
    val h: Double,
    val r: Double,
    val w: Double,
    val x_center: Double,
    val y_center: Double,
)
