/*
 * Records the device screen to an MP4 file through a single shared recorder object. startRecording
 * checks that projection data was stored with setProjectionData or setCode and then starts
 * ScreenRecordService. Recording itself begins only when onMediaProjectionObtained receives a
 * MediaProjection. That call prepares a MediaRecorder, mirrors the display onto the recorder's
 * surface and starts a three-minute auto-stop timer. stopRecording releases everything, reports
 * the result path to the listener and stops the service, and it is safe to call in any state.
 */
package com.bradatra.leltekultrasound.flutter.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import com.bradatra.leltekultrasound.flutter.services.ScreenRecordService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ScreenRecorderHelper {

    // --- 狀態回調 ---
    interface Listener {
        /**
         * filePath is the in-progress file when a recording starts, or the finished file after a
         * clean stop; error is non-null only for failures.
         */
        fun onStatusChanged(isRecording: Boolean, filePath: String?, error: String?)
    }

    var listener: Listener? = null

    // --- 投影授權資訊 ---
    // 789 表示尚未設定投影資料
    private var code: Int = 789
    private var data: Intent = Intent()
    /**
     * Null means setupMediaRecorder generates a timestamped file under filesDir/video.
     */
    private var outputPath: String? = null
    /**
     * Set only by a stop without errors, and cleared when the next startRecording passes its
     * isRecording check.
     */
    private var lastRecordedPath: String? = null

    /** 設定 MediaProjection 授權資料與輸出路徑 */
    fun setProjectionData(code: Int, data: Intent, path: String? = null) {
        this.code = code
        this.data = data
        this.outputPath = path
    }

    fun setOutPath(path: String) {
        outputPath = path
    }

    /**
     * Prefers the last finished file, then the file being recorded, then the requested path.
     */
    fun getOutPath(): String? = lastRecordedPath ?: currentFilePath ?: outputPath

    fun setCode(code: Int) {
        this.code = code
    }

    fun setData(data: Intent) {
        this.data = data
    }

    @JvmStatic
    fun getProjectionCode(): Int  = code

    @JvmStatic
    fun getProjectionIntent(): Intent  = data

    // --- 實際錄影元件 ---
    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var currentFilePath: String? = null

    // --- Timer ---
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var autoStopJob: Job? = null

    // --- 錄影狀態 ---
    var isRecording = false
        private set

    /** 開始投影流程 */
    fun startRecording(context: Context) {
        if (isRecording) return
        // 正式開始前清空上次路徑
        lastRecordedPath = null
        if (code == 789) {
            listener?.onStatusChanged(false, null, "Projection data not set (code is default)")
            return
        }
        // No recording starts here; the recorder is built only when onMediaProjectionObtained is
        // called.
        val svc = Intent(context, ScreenRecordService::class.java)
        // From API 26 on, a background start of this service must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(svc)
        } else {
            context.startService(svc)
        }
    }

    /** 取得 MediaProjection 後開始錄影，並在 3 分鐘後自動停止 */
    @JvmStatic
    fun onMediaProjectionObtained(context: Context, mp: MediaProjection) {
        // Stored before setup so that stopRecording can stop the projection even when setup fails.
        mediaProjection = mp
        scope.launch {
            if (setupMediaRecorder(context, outputPath /* 可為 null */)) {
                setupVirtualDisplay(context)
                try {
                    // isRecording becomes true only after start() succeeds, so a failed start
                    // never counts as recording.
                    mediaRecorder?.start()
                    isRecording = true
                    // Cancels any earlier timer so that only one auto-stop can be pending.
                    autoStopJob?.cancel()
                    autoStopJob = scope.launch {
                        // 180,000 ms is 3 minutes.
                        delay(180_000)
                        if (isRecording) stopRecording(context)
                    }

                    listener?.onStatusChanged(true, currentFilePath, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onStatusChanged(false, null, "MediaRecorder start failed: ${e.message}")
                    // Releases the recorder, display and projection and stops the service. Because
                    // isRecording is still false, the listener then gets a second callback with no
                    // error.
                    stopRecording(context)
                }
            } else {
                listener?.onStatusChanged(false, null, "Failed to setup MediaRecorder")
                stopRecording(context)
            }
        }
    }

    /** 無法取得 MediaProjection 時回報錯誤 */
    @JvmStatic
    fun onMediaProjectionFailed(error: String?) {
        listener?.onStatusChanged(false, null, "MediaProjection failed: $error")
    }

    @SuppressLint("MissingPermission", "NewApi")
    private fun setupMediaRecorder(context: Context, path: String?): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(metrics)
        // Example: a real size of 1081x2400 gives 1080x2400 for the encoder.
        var w = metrics.widthPixels
        var h = metrics.heightPixels
        // 編碼器需要偶數尺寸
        if (w % 2 != 0) w -= 1
        if (h % 2 != 0) h -= 1

        // An explicit path wins. Otherwise the name is, for example,
        // screen_record_1700000000000.mp4, and the folder is created on first use.
        currentFilePath = path ?: File(
            File(context.filesDir, "video").apply { if (!exists()) mkdirs() },
            "screen_record_${System.currentTimeMillis()}.mp4"
        ).absolutePath

        mediaRecorder = MediaRecorder()
        return try {
            mediaRecorder?.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder?.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            // 5 * 1024 * 1024 = 5,242,880 bits per second.
            mediaRecorder?.setVideoEncodingBitRate(5* 1024 * 1024)
            mediaRecorder?.setVideoFrameRate(30)
            mediaRecorder?.setVideoSize(w, h)
            mediaRecorder?.setOutputFile(currentFilePath)
            // prepare() must succeed before the recorder's surface exists, which is why
            // setupVirtualDisplay runs only after this returns true.
            mediaRecorder?.prepare()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun setupVirtualDisplay(context: Context) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(metrics)
        // These are the raw sizes, without the even-number rounding used for the recorder.
        val w = metrics.widthPixels
        val h = metrics.heightPixels
        val d = metrics.densityDpi

        // Android 14 and later require a registered callback before createVirtualDisplay. onStop
        // stops the recorder when the projection is ended by the system or the user.
        mediaProjection?.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                super.onStop()
                if (isRecording) stopRecording(context)
            }
        }, Handler(Looper.getMainLooper()))

        // The virtual display draws the mirrored screen onto the recorder's input surface; the two
        // null arguments are the display callback and its handler.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenRecord", w, h, d,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mediaRecorder?.surface, null, null
        )
    }
    /**
     * Every step is null-guarded and stop() errors are reported only while recording, so this can
     * run when nothing is recording.
     */
    fun stopRecording(context: Context) {
        // Cancels the timer first so that a pending auto-stop cannot run a second stop.
        autoStopJob?.cancel(); autoStopJob = null

        // 安全地停止 MediaRecorder，即使它沒有在錄製
        var stopError: String? = null
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            // 僅在錄影中時回報停止異常
            if (isRecording) stopError = "MediaRecorder stop failed: ${e.message}"
        }
        // Runs even when stop() throws, so the recorder is always reset and freed.
        mediaRecorder?.reset()
        mediaRecorder?.release()
        mediaRecorder = null

        virtualDisplay?.release(); virtualDisplay = null
        mediaProjection?.stop(); mediaProjection = null

        // Cleared before the callback, so a listener reading isRecording sees false.
        isRecording = false
        // A stop error discards the path, so the listener receives null for a possibly broken
        // file.
        lastRecordedPath = if (stopError == null) currentFilePath else null
        listener?.onStatusChanged(false, lastRecordedPath, stopError)
        // Cleared only after the callback, so getOutPath then falls back to lastRecordedPath.
        currentFilePath = null

        context.stopService(Intent(context, ScreenRecordService::class.java))
    }
}
