/*
 * Handles USB probe callbacks through Probe.UsbListener, with attach and grant left empty. On
 * detach it clears the end-exam flag in the shared UsProperties, sets a static flag on
 * DeviceConnActivity, then navigates back.
 */
package com.bradatra.leltekultrasound.flutter.views.us.listeners

import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.DeviceConnActivity
import com.bradatra.leltekultrasound.flutter.activities.DwMainActivity
import com.bradatra.leltekultrasound.flutter.views.us.properties.UsProperties
import com.bradatra.viewer.model.Probe

class UsUsbListener(var usProperties: UsProperties) : Probe.UsbListener {
    override fun onUsbDeviceAttached() {
    }

    // Leaves the exam screen when the probe is unplugged
    override fun onUsbDeviceDetached() {
        usProperties.isEndExam = false
        DeviceConnActivity.usbMode_detached = true
        val activity = ApplicationInitializer.getInstance().activity
        // The back press happens only when the current activity is a DwMainActivity; any other
        // activity or null is skipped.
        if (activity is DwMainActivity) {
            activity.onBackPressed()
        }
    }

    override fun onUsbDeviceGranted(fd: Int) {}
}
