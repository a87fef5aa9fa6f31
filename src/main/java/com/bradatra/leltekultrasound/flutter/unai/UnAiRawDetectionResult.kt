package com.bradatra.leltekultrasound.flutter.unai

import kotlinx.serialization.Serializable

/**
 * AI 偵測原始結果
 */
@Serializable
data class UnAiRawDetectionResult(
    val detections: List<UnAiDetection>? = null,
    val num_detections: Int? = null,
    val quality: Int? = null,
    val success: Boolean? = null
)
