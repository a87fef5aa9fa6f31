/*
 * Process-wide mutable state shared as a singleton: version strings, the current probe and its
 * model, the operator id, preset lists and UI scale ratios.
 */
package com.bradatra.leltekultrasound.flutter

import android.os.Build
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.flutter.beans.ProbeModel
import com.bradatra.viewer.model.Probe
import com.lxj.xpopup.util.XPopupUtils
import kotlin.math.max
import kotlin.math.min

object ProbeInfo {
    /**
     * Evaluated once, when the object is first accessed.
     */
    var versionQ: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    var versionName = "1.0.0"
    var versionCode = 0
    var appVersionName = "1.0.0.0"
    var appversionCode = 0

    var uniqueProbe: Probe? = null
    var probeModel: ProbeModel? = null
    var wRatio: Float = 1f
    var hRatio: Float = 1f
    var operatorUserId = ""
    var unAiPresets: Map<String, List<String>> = mapOf()
    /**
     * Divides the longer screen side by 3200 and the shorter side by 2136, so the result is the
     * same in either orientation; for example, a 2560x1600 screen gives wRatio 0.8 and hRatio
     * about 0.749.
     */
    fun calUiRatio() {
        val app = ApplicationInitializer.getInstance()


        val screenHeight = XPopupUtils.getScreenHeight(app)
        val screenWidth = XPopupUtils.getScreenWidth(app)

        val maxWH = max(screenWidth, screenHeight)
        val minWH = min(screenWidth, screenHeight)

        wRatio = maxWH.toFloat() / 3200f
        hRatio = minWH.toFloat() / 2136f
    }
}
