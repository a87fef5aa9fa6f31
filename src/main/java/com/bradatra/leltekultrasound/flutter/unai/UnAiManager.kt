/*
 * Singleton that maps a preset name to a model type, keeps at most one model loaded in unAi and
 * runs inference off the main thread. infer first loads or switches the model, copies the image
 * and marks itself busy. It then runs unAi.infer on a background coroutine and, on the main
 * thread, applies the result to the mask and text views, dismisses the loading dialog, calls the
 * callback and clears the busy flag. A call made while busy, or with no usable model, gets null
 * through the callback at once.
 */
package com.bradatra.leltekultrasound.flutter.unai

import android.graphics.Bitmap
import android.util.Log
import android.widget.TextView
import com.symetec.us.modules.ILogger
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.flutter.dialog.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnAiManager private constructor() {

    companion object {
        const val TAG = "UnAiManager"

        @JvmStatic
        val shared = UnAiManager()
    }

    val unAi: UnAi = UnAiImpl()
    /**
     * SupervisorJob keeps one failed inference from cancelling the scope for later launches.
     */
    private val aiScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    var currentType: UnAiType = UnAiType.UNKNOWN
        private set
    val infoDebug = false
    val imgDebug = false
    /**
     * Set on the calling thread and cleared on the main thread; overlapping calls are rejected,
     * not queued.
     */
    private var isBusy = false

    // Limits how many non-empty results are logged per loaded model
    private var printCount = 0

    fun isUnAiSupport(presetName: String): Boolean {
        val type = getType(presetName)
        if (type == UnAiType.UNKNOWN) return false
        return unAi.validModules.contains(type)
    }

    fun loadModel(presetName: String) {
        val targetType = getType(presetName)
        if (targetType == UnAiType.UNKNOWN) {
            Log.w(TAG, "UnAiManager: Unknown preset name '$presetName'")
            return
        }
        if (!unAi.validModules.contains(targetType)) {
            Log.w(TAG, "UnAiManager: Model for $presetName (${targetType.nameStr}) is not licensed or available.")
            return
        }
        // The model is reloaded only when the type changes. The old one is destroyed first, and a
        // failed load leaves currentType UNKNOWN so infer returns null.
        if (targetType != currentType) {
            printCount = 0
            unAi.destroyModel()
            if (unAi.loadModel(targetType)) {
                currentType = targetType
                Log.i(TAG, "UnAiManager: Successfully loaded model for $presetName")
            } else {
                currentType = UnAiType.UNKNOWN
                Log.e(TAG, "UnAiManager: Failed to load model for $presetName")
            }
        }
    }

    fun infer(
        image: Bitmap,
        presetName: String,
        maskView: UnAiMaskView,
        segTextView: TextView? = null,
        scale: Float = 0.026f,
        showLoading: Boolean = false,
        function: (((UnAiResult?) -> Void?)?) = null
    ) {
        if (isBusy) {
            function?.invoke(null)
            return
        }
        loadModel(presetName)
        if (currentType == UnAiType.UNKNOWN) {
            function?.invoke(null)
            return
        }
        // The copy gives the coroutine its own pixels; ARGB_8888 is used when the source reports
        // no config.
        val bitmap = image.copy(image.config ?: Bitmap.Config.ARGB_8888, false)
        if (bitmap == null) {
            function?.invoke(null)
            return
        }

        if (showLoading) {
            val activity = ApplicationInitializer.getInstance().activity
            if (activity != null) {
                LoadingDialog.showDialog(activity, null)
            }
        }

        isBusy = true

        aiScope.launch {
            val result = unAi.infer(bitmap, scale)
            if (infoDebug) {
                // With infoDebug on, only the first two results that hold detections or a mask are
                // logged per loaded model.
                if (printCount < 2) {
                    if (result != null) {
                        val hasData = result.detections.isNotEmpty() || result.mask != null
                        if (hasData) {
                            printCount++
                            ILogger.d("unai: %s", result.originalStr ?: "")
                        }
                    }
                }
            }
            // View updates run on the main thread; isBusy is cleared last, after the callback.
            withContext(Dispatchers.Main) {
                maskView.setResult(result)
                segTextView?.text = result?.segInfo ?: ""
                if (showLoading) {
                    LoadingDialog.dismissMe()
                }
                function?.invoke(result)
                isBusy = false
            }
        }
    }

    /**
     * Only the first string of the preset's list chooses the type; a missing or empty list gives
     * UNKNOWN.
     */
    private fun getType(presetName: String): UnAiType {
        val strs = ProbeInfo.unAiPresets[presetName]
        return if (strs != null && strs.isNotEmpty()) {
            UnAiType.fromName(strs[0])
        } else {
            UnAiType.UNKNOWN
        }
    }

    /**
     * Frees only the loaded model; destroy below calls unAi.destroy instead.
     */
    fun releaseModel() {
        unAi.destroyModel()
        currentType = UnAiType.UNKNOWN
    }

    fun destroy() {
        unAi.destroy()
        currentType = UnAiType.UNKNOWN
    }
}
