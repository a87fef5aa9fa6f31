package com.bradatra.leltekultrasound.flutter.methods.impl

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.preference.PreferenceManager

import com.symetec.us.dtos.UsMethodDto
import com.symetec.us.dtos.UsRespondedArgsDto
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.DeviceConnActivity as DwDeviceConnActivity
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.methods.BaseHostMethodCaller
import com.bradatra.viewer.model.Probe

class SystemMethodCaller : BaseHostMethodCaller() {
    /**
     * Determines whether the given UsMethodDto object is of a certain type.
     *
     * This function checks whether the provided UsMethodDto object is not null
     * and whether its className property is equal to the string "ultrasound.system".
     *
     * @param usMethodDto an instance of UsMethodDto to be checked, which may be null.
     * @return true if the provided UsMethodDto object is not null and its className is "ultrasound.system",
     *         false otherwise.
     */
    override fun isHit(usMethodDto: UsMethodDto?): Boolean {
        return "ultrasound.system" == usMethodDto?.className
    }

    /**
     * Handles the method call and provides a response based on the method name.
     *
     * @param usMethodDto An instance of UsMethodDto containing the method name and arguments.
     * @return A UsRespondedArgsDto instance containing the response data or null.
     */
    override fun onCalled(usMethodDto: UsMethodDto?): UsRespondedArgsDto? {
        if ("exit()" == usMethodDto?.name) {
            val res = UsRespondedArgsDto()
            val probe = ProbeInfo.uniqueProbe
            val activity = ApplicationInitializer.getInstance().activity

            if (probe != null) {
                // Native resources are released only when a probe was set up.
                Probe.ResetTableLoad()
                Probe.LelReleaseJniRes()
            }

            // Bluetooth is switched only when an adapter exists, the app initialised Bluetooth and
            // turning it off is allowed.
            if (Probe.mBluetoothAdapter != null && DwDeviceConnActivity.isStaticAllowTurnOffBluetooth() && Probe.initBlueTooth)
                DwDeviceConnActivity.switchBlueTooth(true)

            // Blocks the calling thread for 1 s; shutdown is posted to the main thread, so this
            // method still returns res.
            Thread.sleep(1000)
            AppHelper.runOnMainThread {
                activity?.finish()
                System.exit(0)
                // Reached only if System.exit returns, which it is never expected to do.
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            }

            return res
        } else if ("finish()" == usMethodDto?.name) {
            val res = UsRespondedArgsDto()
            val activity = ApplicationInitializer.getInstance().activity
            activity?.finish()
            if (activity != null) {
                res.code = 1
            }

            return res
        } else if ("getLang()" == usMethodDto?.name) {
            val pref =
                PreferenceManager.getDefaultSharedPreferences(ApplicationInitializer.getInstance())
            val lang = pref.getString("SETTINGS_LANGUAGE", "")
            val dto = UsRespondedArgsDto()
            // code is 1 only for a stored non-empty language; en_US is used only when getString
            // returns null, and an unset key returns the default instead.
            if (!(lang == null || lang.length <= 0)) {
                dto.code = 1
            }
            dto.args = lang ?: "en_US"

            return dto
        } else if ("hasCamera()" == usMethodDto?.name) {
            var result = false
            val dto = UsRespondedArgsDto()
            val context = ApplicationInitializer.getInstance()
            result = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

            // The feature flag is confirmed by listing camera ids; any exception from
            // CameraManager counts as no camera.
            if (result) {
                result = try {
                    val cameraManager =
                        context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                    val cameras = cameraManager?.cameraIdList
                    cameras != null && cameras.size > 0
                } catch (e: java.lang.Exception) {
                    false
                }
            }
            dto.code = if (result) 1 else 0

            return dto
        }

        return null
    }
}
