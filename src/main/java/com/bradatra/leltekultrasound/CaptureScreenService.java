package com.bradatra.leltekultrasound;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradatra.utils.Log;

/**
 * Holds the screen-capture permission from Android 10 on, where a MediaProjection may only be
 * taken and used while a foreground service of type mediaProjection runs.
 * <p>
 * MainActivity2 starts it with the capture request's result ("code", "data"). It goes to the
 * foreground, takes the projection into mMediaProjection and tells the screen through a local
 * ACTION_CaptureScreenService broadcast, on which ScreenRecordUtils picks the projection up
 * (RequestMediaProjectionCallback.resultQ). Stopping the service stops the projection.
 */
public class CaptureScreenService extends Service {
    public static final String ACTION_CaptureScreenService = "com.bradatra.leltekultrasound.action.CaptureScreenService";
    public static MediaProjection mMediaProjection;

    private static final String CHANNEL_ID = "CaptureScreenService";
    private static final int NOTIFICATION_ID = 1025;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();

        int resultCode = intent.getIntExtra("code", Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra("data");
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (data == null || manager == null) {
            Log.e("CaptureScreenService", "no screen capture result");
            stopSelf();
            return START_NOT_STICKY;
        }
        mMediaProjection = manager.getMediaProjection(resultCode, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CaptureScreenService));
        return START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        stopForeground(true);
        super.onDestroy();
    }
}
