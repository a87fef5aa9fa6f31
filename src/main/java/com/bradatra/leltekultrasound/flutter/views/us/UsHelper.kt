/*
 * Static helpers for the ultrasound views. They derive a probe type string from a number or from
 * the probe's SSID, convert dp to pixels, and build paths under the app's external files
 * directory. They also map database preset names to display and icon names through
 * Probe.mUIFeature.
 */
package com.bradatra.leltekultrasound.flutter.views.us

import android.app.Activity
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.flutter.activities.DwMainActivity
import com.bradatra.viewer.model.Probe
import okhttp3.internal.toHexString
import java.util.Locale

class UsHelper {
    companion object {
        /**
         * In USB mode, or when the quote-stripped SSID splits on "-" into fewer than 3 parts
         * (trailing empty parts dropped), this returns the uppercase hex of decimal, e.g. 171
         * gives "AB". Otherwise it returns the second part uppercased, e.g. "X-ab12-Y" gives
         * "AB12".
         */
        fun getRealProbeTypeHex(decimal: Int): String {
            if (Probe.USBMode) {
                return decimal.toHexString().uppercase(Locale.getDefault());
            }

            var mSSIDParts = Probe.retrySSID.replace("\"", "").split("-").dropLastWhile { it.isEmpty() }

            return if (mSSIDParts.size < 3) {
                decimal.toHexString().uppercase(Locale.getDefault());
            }
            else Probe.retrySSID.replace("\"", "").split("-").dropLastWhile { it.isEmpty() }[1].uppercase(Locale.getDefault());
        }

        /**
         * True exactly when getRealProbeTypeHex falls back to hex.
         */
        fun useNOTGeneralWiFiSSID() : Boolean {
            if (Probe.USBMode) {
                return true;
            }

            var mSSIDParts = Probe.retrySSID.replace("\"", "").split("-").dropLastWhile { it.isEmpty() }
            return (mSSIDParts.size < 3)
        }

        fun dpToPx(dp: Int): Int {
            val density = ApplicationInitializer.getInstance().resources.displayMetrics.density
            // Truncates toward zero, e.g. 3 dp at density 1.5 gives 4.5, which becomes 4.
            return (dp * density).toInt()
        }

        fun getModelPath(fileName: String): String {
            val externalFilesDir =ApplicationInitializer.getContext().getExternalFilesDir(null)
            // With no external files directory, the result becomes "/" followed by fileName.
            val rootDir = externalFilesDir?.absolutePath ?: ""
            return "$rootDir/$fileName"
        }

        fun isTargetActivity(a: Activity): Boolean {
            return a is DwMainActivity
        }

        fun getResPresetName(dbPresetName: String): String {
            val uiFeature = Probe.mUIFeature ?: return ""
            val preset = uiFeature.getPresetNameResID(dbPresetName)
            // "N" means the preset has no mapping, so the database name is returned unchanged. A
            // null mUIFeature already returned "".
            if ("N" == preset)
                return dbPresetName
            return preset!!
        }

        fun getPresetIconName(dbPresetName: String): String {
            val uiFeature = Probe.mUIFeature ?: return ""
            val preset = uiFeature.getPresetNameResID(dbPresetName)
            if ("N" == preset)
                // Unmapped presets share the customization icon. Mapped ones append "_btn" to the
                // mapped name.
                return "preset_customization_btn"
            return "${preset}_btn"
        }
    }
}
