/*
 * Each start command first posts an ongoing notification, then asks MediaProjectionManager for a
 * projection using the result code and intent that ScreenRecorderHelper kept. The outcome is
 * reported back to that helper, and on any failure the service stops itself. All recording state
 * stays in ScreenRecorderHelper; the service only holds the foreground status that taking a
 * projection needs.
 */
package com.bradatra.leltekultrasound.flutter.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.helpers.ScreenRecorderHelper

/**
 * Foreground service of the Flutter screen's recording. A MediaProjection may only be taken while
 * such a service runs, so ScreenRecorderHelper.startRecording starts it; it takes the projection
 * from the capture result stored in ScreenRecorderHelper and hands it back to
 * onMediaProjectionObtained, which records. ScreenRecorderHelper.stopRecording stops it.
 */
class ScreenRecordService : Service() {

    /**
     * It cannot be bound and is driven only by start and stop calls.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This has to come before getMediaProjection, which on newer Android releases fails unless
        // a media-projection foreground service is already running.
        startForegroundNotification()
        try {
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = manager.getMediaProjection(
                ScreenRecorderHelper.getProjectionCode(),
                ScreenRecorderHelper.getProjectionIntent()
            )
            // A null projection is reported as a refused capture permission, and the service then
            // ends.
            if (projection != null) {
                ScreenRecorderHelper.onMediaProjectionObtained(this, projection)
            } else {
                ScreenRecorderHelper.onMediaProjectionFailed("capture permission not granted")
                stopSelf()
            }
        } catch (e: Exception) {
            // Failures such as a SecurityException are passed on with their message, which may be
            // null.
            ScreenRecorderHelper.onMediaProjectionFailed(e.message)
            stopSelf()
        }
        // The system does not recreate the service after killing it; a new recording has to start
        // it again.
        return START_NOT_STICKY
    }

    private fun startForegroundNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, and recreating an existing channel has no
        // effect, so doing this on each start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        // From API 29 the media-projection foreground type must be declared here; older releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        // Passing true also removes the notification; this boolean form is deprecated from API 33.
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "ScreenRecordService"
        /**
         * A fixed ID, so repeated starts replace the same notification rather than adding new
         * ones.
         */
        const val NOTIFICATION_ID = 1026
    }
}
