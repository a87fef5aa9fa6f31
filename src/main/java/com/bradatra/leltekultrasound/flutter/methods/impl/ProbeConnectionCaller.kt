package com.bradatra.leltekultrasound.flutter.methods.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.symetec.us.dtos.UsMethodDto
import com.symetec.us.dtos.UsRespondedArgsDto
import com.symetec.us.modules.ILogger
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.flutter.activities.ConnectionActivity
import com.bradatra.leltekultrasound.flutter.beans.ProbeConnectionWifiSettings
import com.bradatra.leltekultrasound.flutter.beans.ProbeModel
import com.bradatra.leltekultrasound.flutter.businesses.ConnectingProbeBs
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.methods.BaseHostMethodCaller
import com.bradatra.leltekultrasound.model.CurrentPatientInfo
import com.bradatra.leltekultrasound.model.PatientInfo
import com.bradatra.utils.CommonId
import com.bradatra.viewer.model.Probe

import kotlinx.serialization.json.Json

class ProbeConnectionCaller : BaseHostMethodCaller() {
    private val cpb: ConnectingProbeBs = ConnectingProbeBs()
    var ssid: String? = null
    /**
     * Written from the network callback and read after the wait in connectProbe; reset to false
     * before each bind attempt.
     */
    var bindNetwork = false
    /**
     * Monitor that wakes connectProbe once the Wi-Fi callback has run, whether binding succeeded
     * or not.
     */
    private val lock:Any = Object()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Checks if the provided UsMethodDto object's class name matches "ultrasound.ProbeConnection".
     *
     * @param usMethodDto an instance of UsMethodDto which might be null.
     * @return true if usMethodDto is not null and its class name matches "ultrasound.ProbeConnection", false otherwise.
     */
    override fun isHit(usMethodDto: UsMethodDto?): Boolean {
        return "ultrasound.ProbeConnection" == usMethodDto?.className
    }

    /**
     * Binds the network to the current process if available.
     * This function initializes the ConnectivityManager and requests a network of type Wi-Fi.
     * If the network is available, it binds the process to the network.
     * If an exception occurs during the binding process, the error is logged.
     * Finally, it notifies all threads waiting on the lock.
     */
    private fun bindNetwork()
    {
        val connectivityManager =ApplicationInitializer.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val request = NetworkRequest.Builder()
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        connectivityManager!!.requestNetwork(request.build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(networkLocal: Network) {
                try
                {
                    // Routes this process's sockets over the Wi-Fi network, so probe traffic does
                    // not take another available network.
                    connectivityManager.bindProcessToNetwork(networkLocal)
                    bindNetwork = true
                }
                catch (e:Exception)
                {
                    ILogger.e(e, "ProbeConnectionCaller: bindProcessToNetwork bindNetwork failed")
                }
                // Notifies even after a failed bind, so a waiting connectProbe does not sit out
                // its full timeout.
                synchronized(lock) {
                    (lock as Object).notifyAll()
                }
            }
        }.also { networkCallback = it })
    }

    /**
     * Attempts to connect to a probe using the provided SSID.
     *
     * This function checks the current activity to ensure it's a ConnectionActivity,
     * verifies the SSID, and binds to a network. If successful, it proceeds with
     * the connection and initializes the probe. In case of failure, it returns
     * an error response.
     *
     * @param ssid The SSID of the network to connect to. Expected to match
     *             either the current SSID or "USB Connection" for USB mode.
     * @return UsRespondedArgsDto An object containing the response data
     *                            indicating success or failure of the connection.
     */
    private fun connectProbe(ssid: String): UsRespondedArgsDto? {
        val context = ApplicationInitializer.getContext()
        val activity = ApplicationInitializer.getInstance().activity
        // Failure reply with code 401, returned when the activity is not a ConnectionActivity or
        // the bind is not confirmed in time.
        val dto = UsRespondedArgsDto(401L, context.getString(R.string.conn_fail), false)

        if (activity is ConnectionActivity) {
            // An active USB session wins over any SSID passed in, and the Wi-Fi path is skipped
            // entirely.
            if ("USB Connection" == ssid || Probe.USBMode) {
                Probe.USBMode = true
                Probe.rSSID = "USB Connection"
                updatePatientId()
                cpb.initFlutterProbe(context)

                // Success yields a null response; only failures carry a DTO.
                return  null
            }
            bindNetwork = false
            bindNetwork()
            // Waits for the network callback (up to 3 s), unless it has already bound the process.
            synchronized (lock) {
                if (!bindNetwork) (lock as Object).wait(3000)
            }
            if (bindNetwork) {
                Probe.USBMode = false
                Probe.retrySSID = ssid
                Probe.rSSID = Probe.retrySSID
                // Moving to a different SSID drops the restored preset and sets
                // SYS_APP_STATUS_RECONNECT on the native side.
                if (Probe.restoreSSID != Probe.retrySSID)
                {
                    Probe.restorePreset = false
                    Probe.LelSetParam(0,
                        CommonId.ParamId.SYS_APP_STATUS_RECONNECT.value,
                        0.0f
                    )
                }
                updatePatientId()
                cpb.setSsid(ssid)
                cpb.initFlutterProbe(context)

                return  null
            }
        }

        return dto
    }

    /**
     * Establishes a connection with a probe via USB by updating
     * the patient ID and initializing the Flutter probe.
     *
     * @param fd The file descriptor for the USB connection.
     * @return UsRespondedArgsDto? A nullable UsRespondedArgsDto instance.
     */
    private fun connectProbeUsb(fd: Int): UsRespondedArgsDto? {
        val context = ApplicationInitializer.getContext()

        // Same USB setup as the USB branch of connectProbe, but without requiring a
        // ConnectionActivity.
        Probe.USBMode = true
        Probe.rSSID = "USB Connection"
        updatePatientId()

        cpb.initFlutterProbe(context)

        return null
    }

    /**
     * Updates the patient ID used in the scan title of the Probe based on the current patient's Medical Record Number (MRN).
     * This method retrieves the current patient's ID using CurrentPatientInfo.getPatientId(), then fetches the corresponding
     * patient information using PatientInfo.getPatientInfo(). If the patient information is successfully retrieved,
     * the patient's MRN is set as the scan title in the Probe.AlertScanTitle variable.
     *
     * This method is intended to keep the scan title up-to-date with the correct patient's information during the ultrasound scanning process.
     */
    private fun updatePatientId() {
        // Get current patient ID
        val currentPatientId = CurrentPatientInfo.getPatientId()

        // Get patient info using the current patient ID
        val patientInfo = PatientInfo.getPatientInfo(currentPatientId) ?: return

        // Set the new patient ID as the AlertScanTitle in the Probe
        Probe.AlertScanTitle = patientInfo.get_MRN(false)
    }

    /**
     * Responds to method calls related to probe connection and WiFi settings.
     *
     * @param usMethodDto Method data transfer object containing method information and arguments.
     * @return UsRespondedArgsDto? Instance representing the response to the method call.
     */
    override fun onCalled(usMethodDto: UsMethodDto?): UsRespondedArgsDto? {
        if ("updateProbeModel(String)" == usMethodDto?.name) {
            val arg = usMethodDto.args
            // A null args throws NullPointerException before ProbeInfo is touched.
            val probeModel = Json.decodeFromString<ProbeModel>(arg!!)
            ProbeInfo.probeModel = probeModel
            val dto = UsRespondedArgsDto()
            dto.code = 1

            return dto
        } else if ("connectProbe(String)" == usMethodDto?.name) {
            val arg = usMethodDto.args
            val probeModel = Json.decodeFromString<ProbeModel>(arg!!)
            // Stored before connecting, so the SSID is kept even if the connection fails.
            ssid = probeModel.ssid
            ProbeInfo.probeModel = probeModel

            return connectProbe(probeModel.ssid)
        } else if ("checkIfUsb()" == usMethodDto?.name) {
            val dto = UsRespondedArgsDto()
            dto.code = if (Probe.USBMode) 1 else 0

            return dto
        } else if ("requestUsbPermission()" == usMethodDto?.name) {
            ILogger.i("-------------------1")
            val current = ApplicationInitializer.getInstance().activity
            val dto = UsRespondedArgsDto()
            dto.code = 0

            if (current is ConnectionActivity) {
                current.requestUsbPermission()
                ILogger.i("-------------------2")
                dto.code = 1
            }

            return dto
        } else if ("connectProbeUsb(int)" == usMethodDto?.name) {
            val arg = usMethodDto.args
            // Missing or non-numeric args fall back to 0.
            val fd = arg?.toIntOrNull() ?: 0

            return connectProbeUsb(fd)
        } else if ("initProbe()" == usMethodDto?.name) {
            val context = ApplicationInitializer.getContext()
            AppHelper.initProbe(context)
            val res = UsRespondedArgsDto()

            // code is set to 1 only if a probe exists after initialisation.
            if (ProbeInfo.uniqueProbe != null) {
                res.code = 1
            }

            return res
        }
        else if ("setWifiChannel()" == usMethodDto?.name) {
            // Cleared first, so a request with autoSetGoodChannel of -1 turns auto selection off
            // rather than leaving it unchanged.
            Probe.autoSetGoodChannel = false
            val model = Json.Default.decodeFromString<ProbeConnectionWifiSettings>(usMethodDto.args)

            // Each field is tri-state: -1 or below skips it, 0 means false, above 0 means true.
            if(model.autoSetGoodChannel > -1)
                Probe.autoSetGoodChannel = model.autoSetGoodChannel > 0

            if (model.switchTo5GHz > -1)
                cpb.switchTo5GHz = model.switchTo5GHz > 0

            if (model.enable5GHzSwitchPrompt > -1)
                cpb.enable5GHzSwitchPrompt =
                    model.enable5GHzSwitchPrompt > 0

            val dto = UsRespondedArgsDto()
            dto.code = 1

            return dto
        }

        return null
    }
}
