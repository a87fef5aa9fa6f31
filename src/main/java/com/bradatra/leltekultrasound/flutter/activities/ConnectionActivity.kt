/*
 * Hosts the Flutter connection screen and, unless it was opened with the From_MainActivity2 flag,
 * runs USB probe discovery. It enumerates devices and asks for permission; on grant or detach it
 * updates Probe's static USB state and the handle in ConnectingProbeBs, then sends Flutter a
 * response on the main thread. The FlutterView is attached in onStart, after the base class has
 * bound the activity to the engine, and detached in onStop and onDestroy. Every resume after the
 * first stops scanning and terminates probes on a worker thread, with a loading call to Flutter
 * before and after. The shared USB connection is closed only when the activity is finishing.
 */
package com.bradatra.leltekultrasound.flutter.activities

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler

import com.symetec.us.dtos.UsRespondedArgsDto
import com.symetec.us.modules.ILogger
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.businesses.ConnectingProbeBs
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.helpers.CoroutineDispatcherHelper
import com.bradatra.leltekultrasound.helper.UsbHelper
import com.bradatra.viewer.model.Probe

import io.flutter.embedding.android.FlutterView

class ConnectionActivity : BaseFlutterActivity(), Probe.UsbListener {
    /**
     * Set at the end of onCreate, so the first onResume skips the probe reset and every later
     * resume performs it.
     */
    private var firstCreated = false
    private var mHandler: Handler? = null

    /**
     * When true, no UsbHelper is created, so USB permission requests, unregistering and closing
     * the connection are all skipped.
     */
    private var fromMainActivity2 = false
    private var mFlutterView: FlutterView? = null
    private var usbHelper: UsbHelper? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ApplicationInitializer.isAppRestarted = false
        mHandler = ApplicationInitializer.getInstance().mainHandler

        setContentView(R.layout.activity_flutter_conn)
        mFlutterView = findViewById(R.id.flutter_id)

        val bundle = intent.extras
        fromMainActivity2 = bundle?.getBoolean("From_MainActivity2", false) ?: false

        if (!fromMainActivity2) {
            // Usb初始化
            usbHelper = UsbHelper(this, this)
            requestUsbPermission()
        }
        firstCreated = true
    }

    fun requestUsbPermission(){
        AppHelper.runOnMainThread {
            // A missing helper counts as zero devices; permission is requested only when at least
            // one device is found.
            val devcount = usbHelper?.enumDev() ?: 0
            if (devcount > 0) {
                usbHelper?.requestPermission()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mFlutterView!!.detachFromFlutterEngine()
        if (!fromMainActivity2){
            usbHelper?.unregister(this)
            // Activity 真正結束時才關閉 USB 連線
            if (isFinishing) {
                // A recreate that is not finishing keeps the static connection open; only a
                // finishing activity closes it and clears the reference.
                if (UsbHelper.connection != null) {
                    try {
                        UsbHelper.connection.close()
                    } catch (e: Exception) {
                    }
                    UsbHelper.connection = null
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppHelper.forceScreenLandscape(this)
        if (fromMainActivity2) return
        if (firstCreated) {
            //不重新初始化usb
            firstCreated = false
            return
        }
        AppHelper.callFlutterForLoading(2)
        CoroutineDispatcherHelper.runOnThread {
            // The short pause separates stopping the scan from terminating probes, and the second
            // loading call is sent only after both have run.
            Probe.stopScan()
            Thread.sleep(50)
            Probe.terminateAll()
            AppHelper.callFlutterForLoading(3)
        }
    }

    override fun onStart() {
        super.onStart()
        // The engine comes from the base class's cache lookup; without one the view stays
        // detached.
        if (flutterEngine != null)
            mFlutterView?.attachToFlutterEngine(flutterEngine!!)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppHelper.forceScreenLandscape(this)
    }


    override fun onStop() {
        super.onStop()
        mFlutterView!!.detachFromFlutterEngine()
        AppHelper.forceScreenLandscape(this)
    }

    override fun onUsbDeviceAttached() {
        usbHelper?.requestPermission()
    }

    override fun onUsbDeviceDetached() {
        // Clears USB mode and resets the stored handle to 0 before the response is sent to Flutter
        // on the main thread.
        Probe.USBMode = false
        ConnectingProbeBs.usbDeviceHandle = 0
        AppHelper.runOnMainThread {
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, 2, "", false))
        }
    }

    /**
     * Called when Usb permission is granted
     *
     * @param fd — file descriptor used to access usb device
     */
    override fun onUsbDeviceGranted(fd: Int) {
        ILogger.i("------------------ onUsbDeviceGranted " + fd)
        Probe.USBMode = true
        Probe.rSSID = getString(R.string.ssid_usb_name) // 設定rSSID
        // The granted file descriptor is kept in ConnectingProbeBs, and Flutter is then sent a
        // response on the main thread.
        ConnectingProbeBs.usbDeviceHandle = fd
        AppHelper.runOnMainThread {
            AppHelper.callFlutter(UsRespondedArgsDto(100001L, 11, "", false))
        }
    }
}
