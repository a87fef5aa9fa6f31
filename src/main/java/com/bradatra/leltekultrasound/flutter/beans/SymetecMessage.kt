/*
 * Serializable message with a type, tag and text; fields missing from the input default to -1 and
 * empty strings.
 */
package com.bradatra.leltekultrasound.flutter.beans

import kotlinx.serialization.Serializable

@Serializable
data class SymetecMessage(
    val type: Int = -1, val tag: String = "", val msg: String = ""
)
