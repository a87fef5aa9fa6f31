/*
 * Immutable value pairing a probe's FPGA version string with a Boolean flag.
 */
package com.bradatra.leltekultrasound.flutter.beans

data class LelProbeInfo(
    val fpgaVersion: String,
    val enableWifiChanged: Boolean
)
