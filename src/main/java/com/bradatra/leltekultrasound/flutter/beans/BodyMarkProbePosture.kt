/*
 * Immutable posture of a probe: start and end points, center, radius and degree.
 */
package com.bradatra.leltekultrasound.flutter.beans

import android.graphics.PointF

data class BodyMarkProbePosture(
    val start: PointF,
    val end: PointF,
    val center: PointF,
    val radius: Float,
    val degree: Int
)
