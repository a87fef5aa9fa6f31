package com.bradatra.leltekultrasound.flutter.unai

/**
 * What an AI model's result holds: a mask image or detected objects.
 */
enum class ResultAiType {
    MASK,
    DETECTION,
    UNKNOWN_TYPE
}
