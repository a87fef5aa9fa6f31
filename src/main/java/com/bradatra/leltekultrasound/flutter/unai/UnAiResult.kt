package com.bradatra.leltekultrasound.flutter.unai

import android.graphics.Bitmap

/**
 * AI 結果類別
 */
class UnAiResult(
    val type: ResultAiType,
    val aiType: UnAiType,
    var mask: Bitmap? = null,
    var detections: List<UnAiDetection> = emptyList(),
    var inputWidth: Int = 0,
    var inputHeight: Int = 0,
    var originalStr: String? = null,
    var segInfo: String? = null,
    var scale: Float = 0.026f
)
