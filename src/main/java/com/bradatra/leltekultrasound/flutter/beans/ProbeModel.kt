/*
 * Serializable value holding a probe's ssid, model, remark and user id.
 */
package com.bradatra.leltekultrasound.flutter.beans

import kotlinx.serialization.Serializable

@Serializable
data class ProbeModel (
    val ssid: String,
    val model: String,
    val remark: String,
    val userId: Int,
)
