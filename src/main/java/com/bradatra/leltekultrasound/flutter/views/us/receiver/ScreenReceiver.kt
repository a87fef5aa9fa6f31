/*
 * Listens for the local screen-capture broadcast and, when it arrives, hands the stored media
 * projection result code and intent from properties to a registered callback. It registers itself
 * when constructed, and unregister must be called to stop delivery.
 */
package com.bradatra.leltekultrasound.flutter.views.us.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.CaptureScreenService
import com.bradatra.leltekultrasound.ScreenRecorder.ScreenRecordUtils
import com.bradatra.leltekultrasound.flutter.views.us.properties.UsProperties

class ScreenReceiver: BroadcastReceiver() {
    /**
     * Receives the projection result; when it is null, broadcasts are ignored.
     */
    private var mediaProjectionCallback: ScreenRecordUtils.RequestMediaProjectionCallback? = null
    /**
     * Must be initialised before a broadcast reaches a set callback, or reading it throws.
     */
    private lateinit var properties: UsProperties
    init {
        val filter = IntentFilter().apply {
            addAction(CaptureScreenService.ACTION_CaptureScreenService)
        }
        LocalBroadcastManager.getInstance((ApplicationInitializer.getContext())).registerReceiver(this, filter)
    }
    fun unregister(){
        LocalBroadcastManager.getInstance((ApplicationInitializer.getContext())).unregisterReceiver(this)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent == null) return
        if (intent.action == CaptureScreenService.ACTION_CaptureScreenService){
            // Passes resultCodeQ and mIntentQ exactly as they are stored.
            if (mediaProjectionCallback != null) mediaProjectionCallback!!.resultQ(properties.resultCodeQ, properties.mIntentQ)

        }
    }
}
