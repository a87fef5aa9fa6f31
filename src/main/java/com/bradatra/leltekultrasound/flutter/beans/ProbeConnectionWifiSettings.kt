/*
 * Serializable with kotlinx.serialization, keyed by property names; holds three Int probe Wi-Fi
 * connection settings.
 */
package com.bradatra.leltekultrasound.flutter.beans

import kotlinx.serialization.Serializable

@Serializable
data class ProbeConnectionWifiSettings(
    val autoSetGoodChannel: Int,
    val switchTo5GHz: Int,
    val enable5GHzSwitchPrompt: Int
)
