/*
 * Takes an ultrasound probe from setup, through connection and the native layer's progress
 * callbacks, to the scan screen, and reports each step to Flutter as a response with id 100001.
 * initFlutterProbe must run first: it registers this object as the Probe system listener and
 * starts the state monitor. After that, Probe drives the flow. onInitialized starts the Wi-Fi or
 * USB connect, onInitializing reports progress and calls readyToScan at 100, and each error
 * callback stops the monitor, resets the probe on a worker thread and sends a status code. Channel
 * and gauge settings are read from default shared preferences and written into Probe's static
 * fields before each connect.
 */
package com.bradatra.leltekultrasound.flutter.businesses

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import com.symetec.logger.Logger
import com.symetec.us.dtos.UsRespondedArgsDto
import com.symetec.us.modules.ILogger
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.LelJNI
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.UIFeature
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.DeviceConnActivity as DwDeviceConnActivity
import com.bradatra.leltekultrasound.MainActivity2 as DwMainActivity2
import com.bradatra.leltekultrasound.flutter.beans.SymetecMessage
import com.bradatra.leltekultrasound.flutter.businesses.listeners.StateMonitoringListener
import com.bradatra.leltekultrasound.flutter.businesses.listeners.UpdateFPGAListener
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.helpers.CoroutineDispatcherHelper
import com.bradatra.utils.CommonId
import com.bradatra.viewer.WifiControl
import com.bradatra.viewer.model.Probe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Receives Probe callbacks only after initFlutterProbe has registered it with setSystemListener.
 * Until then, none of the overrides below run.
 */
class ConnectingProbeBs: Probe.SystemListener {
    /**
     * When true, both connect methods pass 40 as the 5 GHz channel argument to ConnectProbe, in
     * place of the channel chosen from preferences.
     */
    var switchTo5GHz: Boolean = false
    /**
     * Passed unchanged as the last ConnectProbe argument in both Wi-Fi and USB modes.
     */
    var enable5GHzSwitchPrompt: Boolean = false

    private val TAG = "ConnectingProbeBs"

    private val updateFPGA = UpdateFPGAListener()
    private val FPGA_UPGRADE_RETRY_MAX: Int = 3

    private var cancelWifiConnect = false
    /**
     * Read by onInitialized and passed to connectProbeWiFi when Probe.USBMode is false, so setSsid
     * must be called before the probe finishes its first initialization.
     */
    private var ssid = ""
    private var skipFPGAUpdate = false
    /**
     * Started in initFlutterProbe and notified on each progress callback. It is quit by
     * readyToScan and by every error path, so a second connection attempt needs initFlutterProbe
     * again to restart it.
     */
    private val stateMonitoringListener = StateMonitoringListener()
    private var mWifiManager: WifiManager? = null
    /**
     * Holds the last reported progress value, with null stored as 0. Both counters go back to 0 in
     * readyToScan.
     */
    private var percentageInitialized: Int = 0
    private var percentageUi: Int = 0

    fun setSkipFPGAUpdate(skip: Boolean) {
        skipFPGAUpdate = skip
    }

    fun setSsid(mySsid: String) {
        this.ssid = mySsid
    }

    fun cancelConnection() {
        cancelWifiConnect = true
    }

    /**
     * AppHelper.initProbe runs before ProbeInfo.uniqueProbe is read. If that probe is still null,
     * the FPGA policy, the monitor and the listener registration are all skipped, and no callbacks
     * reach this class.
     */
    fun initFlutterProbe(context: Context) {
        Logger.d("$TAG: initFlutterProbe")

        AppHelper.initProbe(context)
        val uniqueProbe = ProbeInfo.uniqueProbe
        Probe.InitJniRef()

        if (uniqueProbe != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            Probe.sysFPGAUpdate = preferences.getBoolean("LEL_SYS_SETTING_FPGA_UPDATE", true)
            // An FPGA upgrade stays allowed only when the preference is true (it defaults to true)
            // and the probe's JNI reference is not null. Otherwise upgrades are turned off before
            // connecting.
            if (Probe.sysFPGAUpdate && !uniqueProbe.IsJniNull()) {
                Probe.setDoNotFPGAUpgrade(false)
            } else {
                Probe.setDoNotFPGAUpgrade(true)
            }

            stateMonitoringListener.startMonitoring()
            Probe.setSystemListener(this)
        }
    }

    /**
     * Takes the second dash-separated field of the SSID, with quotes removed and upper-cased, as
     * the default firmware ID. For example, "\"ABC-x1y2-Z\"" splits into three parts and gives
     * "X1Y2". An SSID that is null or has fewer than three parts leaves the ID untouched.
     */
    private fun setLelDefaultIDBeforeConnect(ssid: String?) {
        if (ssid != null && ssid.replace("\"", "").split("-").size >= 3) {
            val defaultFirmwareID = ssid.replace("\"", "").split("-")[1].uppercase(
                Locale.ENGLISH)
            ProbeInfo.uniqueProbe?.setDefaultIDBeforeConnect(defaultFirmwareID)
        }
    }

    /**
     * Preferences are read again on every call, so changed channel or gauge settings apply to the
     * next connect without restarting.
     */
    fun connectProbeWiFi(ssid: String) {
        Logger.d("$TAG: connectProbeWiFi: $ssid")
        val context = ApplicationInitializer.getContext()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        Probe.force5GChannelStatus = preferences.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0)
        Probe.forceChannelStatus = preferences.getInt("LEL_SYS_SETTING_CHANNEL", 0)
        Probe.autoSetGoodChannel = preferences.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true)

        // With auto channel on and the stored index at 0, the result is -1 if
        // autoSetGoodChannelMaster is set and 0 otherwise. Any other case indexes
        // sysSetting5GChannelList: for example, auto off and index 2 picks the list's third entry.
        // An index outside the list throws.
        val _5GChannel =
            if (Probe.autoSetGoodChannel && Probe.force5GChannelStatus == 0)
                if (Probe.autoSetGoodChannelMaster)
                    -1
                else
                    0
            else
                Probe.sysSetting5GChannelList[Probe.force5GChannelStatus]

        // Shadows the property of the same name. This Int is what ConnectProbe receives as the 5
        // GHz channel.
        val switchTo5GHz: Int =
            if (this.switchTo5GHz)
                40
            else
                _5GChannel

        val _2GChannel =
            if (Probe.autoSetGoodChannel && Probe.forceChannelStatus == 0)
                if (Probe.autoSetGoodChannelMaster)
                    -1
                else
                    0
            else
                Probe.sysSettingChannelList[Probe.forceChannelStatus]

        // Passed to ConnectProbe as the reconnect flag: -1 on HUAWEI or HONOR devices (brand
        // matched ignoring case) and 0 on all others.
        val needToDoFPGAReconnect =
            if (Build.BRAND.equals("HUAWEI", true) || Build.BRAND.equals("HONOR", true))
                -1
            else
                0

        Probe.sysDisableGauge = preferences.getBoolean("LEL_SYS_SETTING_DISABLE_GAUGE", false)
        // Mirrors the preference into parameter SYS_DISABLE_GAUGE_SOC at index 0 as 1.0 or 0.0
        // before connecting.
        if (Probe.sysDisableGauge) {
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.value, 1.toFloat())
        } else {
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.value, 0.toFloat())
        }

        // Share the system WifiManager with WifiControl if it has none yet
        if (WifiControl.wifiManager == null) {
            mWifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            WifiControl.wifiManager = mWifiManager
        }

        // Must run before ConnectProbe so the native layer already has the default ID when the
        // connection starts.
        setLelDefaultIDBeforeConnect(ssid)
        // Wi-Fi mode passes 0 as the descriptor and type byte 1. connectProbeUsb passes the real
        // descriptor and type byte 2.
        Probe.ConnectProbe(
            0,
            1.toByte(),
            false,
            0,
            _2GChannel,
            switchTo5GHz,
            ssid,
            needToDoFPGAReconnect,
            enable5GHzSwitchPrompt
        )
    }

    /**
     * The fdd argument is not read. The descriptor always comes from the companion's
     * usbDeviceHandle.
     */
    fun connectProbeUsb(fdd: Int) {
        val originalFd = usbDeviceHandle
        Logger.d("$TAG: connectProbeUsb originalFd: $originalFd")

        // Duplicate the file descriptor for this connection attempt
        var freshFd = -1
        // fromFd wraps a duplicate of the original handle, and dup makes a second one. The wrapper
        // is closed in finally, and detachFd hands over a raw descriptor that no
        // ParcelFileDescriptor will close. Any exception leaves freshFd at -1.
        try {
            if (originalFd > 0) {
                val pfd = ParcelFileDescriptor.fromFd(originalFd)
                val dupPfd = try { pfd.dup() } finally { pfd.close() }
                freshFd = dupPfd.detachFd()
                Logger.d("$TAG: connectProbeUsb: successfully duplicated fresh fd $freshFd from original $originalFd")
            }
        } catch (e: Exception) {
            Logger.e("$TAG: connectProbeUsb: failed to duplicate fd: ${e.message}")
        }

        // Falls back to the original handle when duplication failed or was skipped. For example,
        // fresh -1 and original 57 gives 57, while both at or below 0 gives an invalid value.
        val actualFd = if (freshFd > 0) freshFd else originalFd
        Logger.d("$TAG: connectProbeUsb using fd: $actualFd")

        // Reports through onInitializationError, which quits monitoring, resets the probe and
        // sends code 2, then returns before any settings are written.
        if (actualFd <= 0) {
            Logger.e("$TAG: connectProbeUsb failed: invalid fd ($actualFd)")
            onInitializationError()
            return
        }

        val context = ApplicationInitializer.getContext()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        Probe.force5GChannelStatus = preferences.getInt("LEL_SYS_SETTING_5G_CHANNEL", 0)
        Probe.forceChannelStatus = preferences.getInt("LEL_SYS_SETTING_CHANNEL", 0)
        Probe.autoSetGoodChannel = preferences.getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true)

        val _5GChannel =
            if (Probe.autoSetGoodChannel && Probe.force5GChannelStatus == 0)
                if (Probe.autoSetGoodChannelMaster)
                    -1
                else
                    0
            else
                Probe.sysSetting5GChannelList[Probe.force5GChannelStatus]
        val switchTo5GHz: Int =
            if (this.switchTo5GHz)
                40
            else
                _5GChannel

        val _2GChannel =
            if (Probe.autoSetGoodChannel && Probe.forceChannelStatus == 0)
                if (Probe.autoSetGoodChannelMaster)
                    -1
                else
                    0
            else
                Probe.sysSettingChannelList[Probe.forceChannelStatus]

        Probe.sysDisableGauge = preferences.getBoolean("LEL_SYS_SETTING_DISABLE_GAUGE", false)
        if (Probe.sysDisableGauge) {
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.value, 1.toFloat())
        } else {
            Probe.LelSetParam(0, CommonId.ParamId.SYS_DISABLE_GAUGE_SOC.value, 0.toFloat())
        }

        // Use the connected SSID if any, otherwise "USB"
        var ssid = WifiControl.getConnectedSSID()?.trim() ?: ""
        if (ssid.isEmpty())
            ssid = "USB"

        // Pass the duplicated file descriptor when available
        Probe.ConnectProbe(
            actualFd,
            2.toByte(),
            false,
            0,
            _2GChannel,
            switchTo5GHz,
            ssid,
            0,
            enable5GHzSwitchPrompt
        )
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun updateUltraSnForUnAi() {
        val sn = LelJNI.LelGetFPGAID()!!
        val sha256Id = LelJNI.LelGetSHA256ID()!!
        val snValue = sn.hexToLong()
        val sha256IdLow = sha256Id.hexToLong()
        val ultraSN = String.format("%x%x", snValue, sha256IdLow)
        AppHelper.callFlutterForWiFiWithArg(
            2,
            ultraSN
        )
    }

    /**
     * Runs when progress reaches 100. It turns off FPGA upgrades and restores
     * autoSetGoodChannelMaster from the preference, which onInitializedFpgaUpdate may have forced
     * to false.
     */
    private fun readyToScan() {
        stateMonitoringListener.quitMonitoring()

        Logger.d("$TAG: progressLoop: 100")
        Probe.setDoNotFPGAUpgrade(true)
        Probe.loopFPGAUpdateOn = false
        Probe.autoSetGoodChannelMaster = PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getContext()).getBoolean("LEL_SYS_SETTING_AUTO_GOOD_CHANNEL", true)
        percentageUi = 0
        percentageInitialized = 0
        Probe.DetachSysThread2()
        Probe.resetPresetIdx()

        // In USB mode the probe identity is also reported to Flutter with code 3 before the ready
        // signal.
        if (Probe.USBMode) {
            val isDualProbe =
                (Probe.LelGetParam(0, CommonId.ParamId.SYS_IS_DUAL_PROBE.value) >= 1.0f)
            val probeValue: String = if (isDualProbe) {
                val probe1 = LelJNI.LelGetParamInt(0, CommonId.ParamId.SYS_DUAL_PROBE_ID1.value)
                val probe2 = LelJNI.LelGetParamInt(0, CommonId.ParamId.SYS_DUAL_PROBE_ID2.value)
                // Reads the hex digits as a decimal number: 0x8012 becomes 8012. An ID whose hex
                // form holds a letter fails toIntOrNull and becomes 0.
                val probeIdentity1 = Integer.toHexString(probe1).toIntOrNull() ?: 0
                val probeIdentity2 = Integer.toHexString(probe2).toIntOrNull() ?: 0
                var returnValue = 0
                // Combines the two identities as id1 + id2 × 10000, dropping 8000 from the second
                // when it is 8000 or more. For example, 1234 and 8005 give 1234 + 5 × 10000 =
                // 51234, while 1234 and 5 give 51234 as well.
                if (Probe.mUIFeature?.isVeterinaryUse == true || probeIdentity1 >= 8000 || probeIdentity2 >= 8000) {
                    val pPI2 =
                        if (probeIdentity2 >= 8000) probeIdentity2 - 8000 else probeIdentity2
                    returnValue = probeIdentity1 + pPI2 * 10000
                } else {
                    returnValue = probeIdentity1 + probeIdentity2 * 10000
                }
                returnValue.toString()
            } else {
                val probeMode =
                    Probe.EnumMode.MODE_B.value
                var returnValue = 0
                returnValue = LelJNI.LelGetParamInt(
                    probeMode,
                    CommonId.ParamId.SYS_PROBE_DEFAULT_SETTING_ID.value
                )
                val probeIdentity = Integer.toHexString(returnValue).toIntOrNull() ?: 0
                probeIdentity.toString()
            }
            ILogger.i(
                "Probe.USBMode, isDualProbe: %b, probeValue: %s",
                isDualProbe,
                probeValue
            )
            // An identity of 0 or an empty value is not sent. The 50 ms sleep blocks the thread
            // that delivered the callback.
            if (probeValue.isNotEmpty() && probeValue != "0") {
                AppHelper.callFlutterForWiFiWithArg(
                    3,
                    probeValue
                )
                Thread.sleep(50)
            }
        }

        updateUltraSnForUnAi()
        // After 300 ms on the main handler, Flutter gets code 10 and the scan activity starts.
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the application
        // Context, not on an Activity.
        ApplicationInitializer.getInstance().mainHandler.postDelayed({
            AppHelper.runOnMainThread {
                AppHelper.callFlutter(UsRespondedArgsDto(100001L, 10, "", false))

                with(ApplicationInitializer.getContext()) {
                    val intent = Intent(this, DwMainActivity2::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    }
                    startActivity(intent)
                }
            }
        }, 300L)
    }

    /**
     * Each call counts as a sign of life for the state monitor before the value is handled.
     */
    override fun onInitializing(percentage: Int?) {
        Logger.d("$TAG: onInitializing: $percentage")
        stateMonitoringListener.notifyStateCount()
        this.percentageInitialized = percentage ?: 0

        // At 5 percent, the UI feature set is rebuilt from the real probe type. Preset options are
        // then closed on the connect activity's probe and the audio buffer is set.
        if (percentage == 5) {
            Probe.mUIFeature = null
            val realProbeType = Probe.getRealProbeType()
            Probe.mUIFeature = UIFeature(realProbeType)
            DwDeviceConnActivity.uniqueProbe.Exit_preSetOptions()
            Probe.setAudioBuffer()
        }

        // -1 takes the error path and 100 finishes the connection. Every other value, with null
        // sent as "0", is forwarded to Flutter as progress code 0.
        when (percentage) {
            -1 -> {
                Logger.e("$TAG: progressLoop: Error (-1)")
                stateMonitoringListener.quitMonitoring()
                CoroutineDispatcherHelper.runOnThread {
                    resetProbe()
                    AppHelper.callFlutter(UsRespondedArgsDto(100001L, 2, "Initialization Error", false))
                }
            }
            100 -> {
                readyToScan()
            }
            else -> AppHelper.callFlutter(
                UsRespondedArgsDto(
                    100001L,
                    0,
                    (percentage ?: 0).toString(),
                    false
                )
            )
        }
    }

    /**
     * The connect runs off the callback thread. The branch follows Probe.USBMode at that moment,
     * not the mode used in any earlier attempt.
     */
    override fun onInitialized() {
        Logger.d("$TAG: onInitialized")

        stateMonitoringListener.notifyStateCount()

        CoroutineDispatcherHelper.runOnThread {
            when (Probe.USBMode) {
                true -> connectProbeUsb(usbDeviceHandle)
                false -> connectProbeWiFi(this.ssid)
            }
        }
    }

    /**
     * Failures report code 2 with the text "Initialization Error" only after resetProbe has
     * released the native resources.
     */
    override fun onInitializationError() {
        Logger.e("$TAG: onInitializationError")
        stateMonitoringListener.quitMonitoring()

        CoroutineDispatcherHelper.runOnThread {
            resetProbe()
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, 2, "Initialization Error", false))
        }
    }

    /**
     * A battery below 20 aborts the update with "Low Voltage" and a dialog. A null probe counts as
     * 0 and aborts the same way.
     */
    override fun onInitializedFpgaUpdate() {
        stateMonitoringListener.notifyStateCount()
        Logger.d("$TAG: onInitializedFpgaUpdate")
        val context = ApplicationInitializer.getContext()

        val uniqueProbe = ProbeInfo.uniqueProbe
        val battery: Int = uniqueProbe?.checkBatteryCurrentLevel() ?: 0

        if (battery < 20) {
            Logger.w("$TAG: Battery Low for FPGA update")
            stateMonitoringListener.quitMonitoring()
            CoroutineDispatcherHelper.runOnThread {
                resetProbe()
                AppHelper.callFlutter(UsRespondedArgsDto(100001L, 2, "Low Voltage", false))
                val strBatteryLevelToolow = context.getString(R.string.status_battery_level_toolow)
                AppHelper.callFlutterForDialog(strBatteryLevelToolow)
            }

            return
        }

        // Stays false through the upgrade. readyToScan later restores it from the preference.
        Probe.autoSetGoodChannelMaster = false

        Probe.rUpdateStart_Time = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(Date())
        updateFPGA.startUpgrade(uniqueProbe, stateMonitoringListener)
    }

    /**
     * Sends code 22 rather than the general error code 2, so Flutter can tell an FPGA trigger
     * failure apart from other errors.
     */
    override fun onInitializedFpgaUpdateError() {
        Logger.e("$TAG: onInitializedFpgaUpdateError")
        stateMonitoringListener.quitMonitoring()

        CoroutineDispatcherHelper.runOnThread {
            resetProbe()
            AppHelper.callFlutter(
                UsRespondedArgsDto(
                    100001L,
                    22,
                    "FPGA SPI Triggered Unsuccessfully",
                    false
                )
            )
        }
    }

    override fun onInitializingLowVoltageError() {
        Logger.e("$TAG: onInitializingLowVoltageError")
        stateMonitoringListener.quitMonitoring()

        CoroutineDispatcherHelper.runOnThread {
            resetProbe()
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, 2, "Low Voltage", false))

            val context = ApplicationInitializer.getContext()
            val strBatteryLevelToolow = context.getString(R.string.status_battery_level_toolow)
            AppHelper.callFlutterForDialog(strBatteryLevelToolow)
        }
    }

    override fun onInitializingHiTemperatureError() {
        Logger.e("$TAG: onInitializingHiTemperatureError")
        stateMonitoringListener.quitMonitoring()

        CoroutineDispatcherHelper.runOnThread {
            resetProbe()
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, 2, "High Temperature", false))

            val context = ApplicationInitializer.getContext()
            val strHot = context.getString(R.string.status_probe_over_heat)
            AppHelper.callFlutterForDialog(strHot)
        }
    }

    /**
     * The message is parsed as a float, then truncated: "300.0" gives 300. Null gives 0, and text
     * that is not a number throws before any work reaches the worker thread.
     */
    override fun onSystemError(message: String?) {
        Logger.e("$TAG: onSystemError: $message")
        stateMonitoringListener.quitMonitoring()

        val mMessage = message?.toFloat()?.toInt() ?: 0

        CoroutineDispatcherHelper.runOnThread {
            val context = ApplicationInitializer.getContext()
            var missionMessage = ""

            when (mMessage) {
                // Code 300 disconnects Wi-Fi and waits 5 s on the worker thread before building
                // the JSON message.
                300 -> {
                    WifiControl.wifiDisconnect(context)
                    try {
                        Thread.sleep(5000)
                    } catch (e: InterruptedException) {
                        Logger.e(TAG + ": onSystemError: sleep interrupted", e)
                    }
                    missionMessage = "%s %s".format(
                        context.getString(R.string.good_channel_load),
                        context.getString(R.string.good_channel_load2)
                    )
                    missionMessage = Json.encodeToString(
                        SymetecMessage.serializer(),
                        SymetecMessage(mMessage, msg = missionMessage)
                    )
                }
                350 -> {
                    WifiControl.wifiDisconnect(context)
                    missionMessage = "%s %s".format(
                        context.getString(R.string.good_channel_change),
                        context.getString(R.string.good_channel_change2)
                    )
                    missionMessage = Json.encodeToString(
                        SymetecMessage.serializer(),
                        SymetecMessage(mMessage, msg = missionMessage)
                    )
                }
                // Code 380 only builds its message here. The disconnect below still runs for it,
                // as for every code.
                380 -> {
                    missionMessage = context.getString(R.string.recommend_change_5G_msg)
                    missionMessage = Json.encodeToString(
                        SymetecMessage.serializer(),
                        SymetecMessage(mMessage, msg = missionMessage)
                    )
                }
            }

            // Codes other than 300, 350 and 380 leave the message empty. The probe is then reset,
            // Wi-Fi is disconnected and Flutter gets code 3 after short pauses.
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                Logger.e(TAG + ": onSystemError: sleep interrupted", e)
            }
            resetProbe()
            WifiControl.wifiDisconnect(context)
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                Logger.e(TAG + ": onSystemError: sleep interrupted", e)
            }
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, 3, missionMessage, false))
        }
    }

    companion object {
        @JvmField
        var usbDeviceHandle = 0
        @JvmStatic
        fun resetProbe() {
            // Does nothing when no probe exists. Otherwise, the table load is reset before the JNI
            // resources are released.
            if (ProbeInfo.uniqueProbe != null) {
                Probe.ResetTableLoad()
                Probe.LelReleaseJniRes()
            }
        }
    }
}
