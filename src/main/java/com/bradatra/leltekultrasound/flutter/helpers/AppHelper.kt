/*
 * Static helpers callable from Java and Kotlin for switching threads, setting up the shared probe,
 * sending typed messages to Flutter, converting dp and pixels, and adjusting windows and
 * orientation. Each Flutter call builds a UsRespondedArgsDto tagged with a numeric type code and
 * hands it to UsSymetecMethodService.callFlutterMethod. Most helpers read the
 * ApplicationInitializer singleton, so that must exist first. initProbe has to run before code
 * that uses ProbeInfo.uniqueProbe or Probe's static channel settings.
 */
package com.bradatra.leltekultrasound.flutter.helpers

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Looper
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.TextView
import com.symetec.us.dtos.UsRespondedArgsDto
import com.symetec.us.services.UsSymetecMethodService
import com.google.android.material.button.MaterialButton
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.DeviceConnActivity
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.DeviceConnActivity as DwDeviceConnActivity
import com.bradatra.utils.CommonId
import com.bradatra.viewer.model.Probe
import kotlin.math.roundToInt

class AppHelper {
    companion object {

        /**
         *    切換執行緒到主執行緒
         * */
        @JvmStatic
        fun runOnMainThread(r: () -> Unit) {
            // Runs inline when already on the main looper, keeping order with the caller;
            // otherwise it is queued on the main handler and this returns at once.
            if (Looper.getMainLooper().isCurrentThread) r()
            else ApplicationInitializer.getInstance().mainHandler.post(r)
        }

        /**
         * Creates the shared Probe once, and later calls return early while ProbeInfo.uniqueProbe
         * is set. It then loads Probe's static channel settings from default shared preferences
         * (defaults 0, 0 and true) and passes the work directory and build flavor through
         * Probe.LelSetStr.
         */
        @JvmStatic
        fun initProbe(c: Context) {
            if (ProbeInfo.uniqueProbe != null) return
            val probe = Probe(c)
            ProbeInfo.uniqueProbe = probe
            // DwDeviceConnActivity is an import alias of DeviceConnActivity, so this line and the
            // next set the same field.
            DwDeviceConnActivity.uniqueProbe = probe
            DeviceConnActivity.uniqueProbe = probe

            val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance())
            Probe.activityPrefs = prefs
            Probe.forceChannelStatus = prefs.getInt("LEL_SYS_SETTING_CHANNEL", 0)
            Probe.force5GChannelStatus = prefs.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0)
            Probe.autoSetGoodChannelMaster = prefs.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true)
            // If getExternalFilesDir returns null, toString() yields the text null.
            Probe.LelSetStr(CommonId.ParamId.STR_WORK_DIR.value, c.getExternalFilesDir(null).toString(), 0)
            Probe.LelSetStr(CommonId.ParamId.STR_BUILD_FLAVOR.value, "SYMETEC", 0)
        }

        /**
         * Dialog and loading messages share one type code and differ only in the message text; the
         * Wi-Fi helpers use a second code.
         */
        @JvmStatic
        fun callFlutterForDialog(msg: String, action: Int = 0) =
            callFlutter(UsRespondedArgsDto(9999999998L, action, msg, false))

        @JvmStatic
        fun callFlutterForLoading(action: Int = 0) =
            callFlutter(UsRespondedArgsDto(9999999998L, action, "", false))

        @JvmStatic
        fun callFlutterForWiFi(action: Int = 0) =
            callFlutter(UsRespondedArgsDto(9999999997L, action))

        @JvmStatic
        fun callFlutterForWiFiWithArg(action: Int = 0, args: String = "") =
            callFlutter(UsRespondedArgsDto(9999999997L, action, args, false))

        @JvmStatic
        fun callFlutter(rd: UsRespondedArgsDto) {
            UsSymetecMethodService.instance.callFlutterMethod(rd)
        }

        /**
         * Route requests set only routerPath and a third type code, leaving every other DTO field
         * at its default.
         */
        @JvmStatic
        fun callFlutterRoute(path: String) {
            val dto = UsRespondedArgsDto()
            dto.routerPath = path
            dto.type = 9999999999L
            callFlutter(dto)
        }

        /**
         * Returns pixels. If the status_bar_height identifier isn't found, getIdentifier gives 0
         * and getDimension throws.
         */
        fun getStatusBarHeightDimension(): Float {
            return Resources.getSystem().getDimension(
                Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
            )
        }

        /**
         * Adding 0.5 before truncating rounds positive values to the nearest integer: 10 dp at
         * density 2.75 gives 27.5 + 0.5 = 28.
         */
        @JvmStatic
        fun dp2px(dpValue: Float) = (dpValue * ApplicationInitializer.getInstance().resources.displayMetrics.density + 0.5f).toInt()

        /**
         * Same rounding in reverse: 28 px at density 2.75 gives 10.18 + 0.5, which truncates to
         * 10.
         */
        @JvmStatic
        fun px2dp(pxValue: Float) = (pxValue / ApplicationInitializer.getInstance().resources.displayMetrics.density + 0.5f).toInt()

        /**
         * Converts to pixels first, then scales by the ratio and rounds; pxHeightRatio does the
         * same with hRatio. For example, 10 dp at density 2 with a ratio of 1.5 gives 20 × 1.5 =
         * 30.
         */
        @JvmStatic
        fun pxWidthRatio(dp: Int) = (dp2px(dp.toFloat()) * ProbeInfo.wRatio).roundToInt()

        @JvmStatic
        fun pxHeightRatio(dp: Int) = (dp2px(dp.toFloat()) * ProbeInfo.hRatio).roundToInt()

        /**
         * 强制横屏显示
         */
        @JvmStatic
        fun forceScreenLandscape(activity: Activity?) {
            // Falls back to the app's current activity, and does nothing if both are null.
            // Orientation is requested only when the activity isn't already landscape.
            val act = activity ?: ApplicationInitializer.getInstance().activity
            if (act?.resources?.configuration?.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }

        /**
         * 更新view的字體尺寸
         */
        @JvmStatic
        fun updateTextSizes(parent: View, newTextSize: Float, iconSize: Int = 0) {
            // Walks ViewGroups recursively and sets text sizes in pixels. The recursive call
            // leaves out iconSize, so an icon is resized only when parent itself is a
            // MaterialButton.
            if (parent is ViewGroup) {
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    updateTextSizes(child, newTextSize)
                }
            } else if (parent is MaterialButton) {
                // MaterialButton is a TextView, so it must be matched before the TextView branch
                // for its icon size to apply.
                parent.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
                if (iconSize > 0) parent.iconSize = iconSize
            } else if (parent is TextView) {
                parent.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
            }
        }

        @JvmStatic
        fun hideSystemBars(a: Activity) {
            // On API 30 and above, bars are hidden through WindowInsetsController and a swipe
            // shows them briefly. Older versions use systemUiVisibility flags, where the LAYOUT_
            // flags keep content laid out as if the bars were hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                a.window?.apply {
                    insetsController?.apply {
                        hide(WindowInsets.Type.statusBars())
                        hide(WindowInsets.Type.navigationBars())
                        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                a.window?.decorView?.systemUiVisibility = (
                          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
            }
        }

        /**
         * 判斷Android設備是phone還是pad
         */
        @JvmStatic
        fun isPad(context: Context): Boolean {
            // Smallest width doesn't change with orientation, so a device counts as a pad at 600
            // dp or more in either orientation.
            return context.resources.configuration.smallestScreenWidthDp >= 600
        }

        @JvmStatic
        fun isPad(config: Configuration): Boolean {
            return config.smallestScreenWidthDp >= 600
        }

        @JvmStatic
        fun isPad(): Boolean {
            // Returns false when the application or its configuration is unavailable.
            return ApplicationInitializer.getInstance()?.resources?.configuration?.smallestScreenWidthDp?.let { it >= 600 } ?: false
        }
    }
}
