/*
 * Serializable probe Wi-Fi info with Int wifi24G and wifi5G; autoSetGoodChannel is Boolean here,
 * not Int.
 */
package com.bradatra.leltekultrasound.flutter.beans

import kotlinx.serialization.Serializable

@Serializable
data class ProbeLelWifiInfo(
    val wifi24G: Int,
    val wifi5G: Int,
    val autoSetGoodChannel: Boolean
)
