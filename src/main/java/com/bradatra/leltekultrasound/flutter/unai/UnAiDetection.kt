/*
 * Holds one serializable detection with class index, confidence, and optional track id, boxes and
 * vertices.
 */
package com.bradatra.leltekultrasound.flutter.unai

import kotlinx.serialization.Serializable

@Serializable
data class UnAiDetection(
    val cls: Int,
    val conf: Double,
    val track_id: Int? = null,
    val bbox: UnAiBBox? = null,
    val obb: UnAiOBB? = null,
    val vertices: List<List<Double>>? = null
) {
    /**
     * Returns the same label for every cls value.
     */
    val className : String
        get() = "Object"
}
