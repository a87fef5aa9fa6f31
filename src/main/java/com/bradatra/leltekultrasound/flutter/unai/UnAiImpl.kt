/*
 * Wraps the UnModuleFactory SDK so callers can validate a license, load one analysis model and run
 * inference on bitmaps. loadModel looks for the highest-versioned matching ".un" asset under
 * "unai/" and builds a module from it. infer then sends each image to that module's routine for
 * the loaded type. It converts the raw output into an UnAiResult with a translucent mask, decoded
 * detections or localized thickness text. mainModule and currentType are shared state: loadModel
 * sets them, destroyModel and destroy clear them, and infer returns null until a load has
 * succeeded.
 */
package com.bradatra.leltekultrasound.flutter.unai

import android.graphics.Bitmap
import com.symetec.us.modules.ILogger
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.utils.CommonUtils
import com.ralvavik.unsdk.UnModule
import com.ralvavik.unsdk.UnModuleFactory
import kotlinx.serialization.json.Json

class UnAiImpl : UnAi {

    /**
     * Cleared at the start of every loadModel, so a failed load never leaves the previous model in
     * use.
     */
    private var mainModule: UnModule? = null
    private var currentType: UnAiType = UnAiType.UNKNOWN
    /**
     * Supplier registered through setScaleFunc; consulted only when infer gets no explicit scale.
     */
    private var mScaleFunc: (() -> Float)? = null

    private fun currentScale(): Float {
        // The debug flag forces the fixed fallback scale even when a supplier is registered.
        if (UnAiManager.shared.imgDebug) return 0.026f
        return mScaleFunc?.invoke() ?: 0.026f
    }

    private companion object {
        const val TAG = "UnAiImpl"
        private val json = Json { ignoreUnknownKeys = true }
    }

    override fun initialize(licenseString: String, ultraUn: String): Boolean {
        // An empty serial fails before the factory is touched at all.
        if (ultraUn.isEmpty()) return false
        setUltrasoundSn(ultraUn)
        UnModuleFactory.init(licenseString.toByteArray())
        // The result depends solely on the factory's own license check after init.
        val isValid = UnModuleFactory.isLicenseValid()
        if (!isValid){
            ILogger.w("UnAiImpl UnModuleFactory: Failed to initialize with: $ultraUn")
        }
        return isValid
    }

    override fun setUltrasoundSn(sn: String) { UnModuleFactory.setUltrasoundSn(sn) }

    override fun getPadId(): String = UnModuleFactory.getPadId()

    override fun getSign(): String = UnModuleFactory.getSign()

    override fun loadModel(aiType: UnAiType): Boolean {
        // currentType changes even if the load fails; infer still returns null then, because
        // mainModule stays null.
        currentType = aiType
        mainModule = null
        if (aiType.fileName.isEmpty()) return false
        try {
            // Assets from the dynamic feature context are preferred, falling back to the
            // application context.
            val context = ApplicationInitializer.getDynamicFeatureContext()?.assets ?: ApplicationInitializer.getContext().assets

            // A null listing is treated as no files, which ends in the "No model file found"
            // branch.
            val assetsList = context.list("unai") ?: emptyArray()
            val prefix = aiType.fileName
            var validFiles = assetsList.filter { it.startsWith(prefix) && it.endsWith(".un") }

            // Compare dot-separated version strings, ignoring a leading "V"
            val bestFile = validFiles.maxWithOrNull { f1, f2 ->
                var v1 = f1.substringAfter(prefix).substringBeforeLast(".un")
                var v2 = f2.substringAfter(prefix).substringBeforeLast(".un")

                if (v1.startsWith("V")) v1 = v1.substring(1)
                if (v2.startsWith("V")) v2 = v2.substring(1)

                // Example: "V1.10" against "V1.9" splits into [1,10] and [1,9], so V1.10 wins;
                // "1.2" and "1.2.0" compare equal.
                val parts1 = v1.split(".")
                val parts2 = v2.split(".")
                val maxLength = maxOf(parts1.size, parts2.size)

                for (i in 0 until maxLength) {
                    // Missing or non-numeric parts count as 0.
                    val num1 = parts1.getOrNull(i)?.toIntOrNull() ?: 0
                    val num2 = parts2.getOrNull(i)?.toIntOrNull() ?: 0
                    if (num1 != num2) return@maxWithOrNull num1.compareTo(num2)
                }
                0
            }

            if (bestFile == null) {
                ILogger.e("UnAiImpl No model file found for ${aiType.fileName} in unai/")
                return false
            }

            val assetFullPath = "unai/$bestFile"
            ILogger.i("UnAiImpl Loading model: $assetFullPath")

            // build may yield null, and the return value below reports that as failure.
            mainModule = UnModuleFactory.build(context, assetFullPath)
        } catch (e: Exception) {
            // Any exception while listing or building yields false with mainModule still null.
            ILogger.e(e, "UnAiImpl Failed to load model for ${aiType.fileName}")
            return false
        }
        return mainModule != null
    }

    /**
     * Each raw value is mapped through UnAiType.fromRawValue; a null list becomes empty.
     */
    override fun getValidModules(): List<UnAiType> = UnModuleFactory.getValidModelList()?.toList()?.map{it -> UnAiType.fromRawValue(it)} ?: emptyList()

    override fun infer(image: Bitmap, scale: Float?): UnAiResult? {
        val module = mainModule ?: return null
        // An explicit scale always wins over the supplier and fallback.
        val resolvedScale = scale ?: currentScale()
        // Only these five types have inference routines; any other type, or a null SDK result,
        // makes infer return null.
        val result = when (currentType) {
            UnAiType.SKIN_SEG -> module.inferSkinSeg(image, resolvedScale)
            UnAiType.BELLY_FAT -> module.inferBellyFat(image, resolvedScale)
            UnAiType.THYROID -> module.inferThyroid(image, resolvedScale)
            UnAiType.CAROTID_ARTERY -> module.inferCarotidArtery(image, resolvedScale)
            UnAiType.GALACTOPHORE -> module.inferGalactophore(image, resolvedScale)
            else -> null
        } ?: return null

        val width = image.width
        val height = image.height
        val uiResult = UnAiResult(type = currentType.type, aiType = currentType , inputWidth = width, inputHeight = height, scale = resolvedScale)

        if (uiResult.type == ResultAiType.MASK) {
            // The "rendered" mask is preferred; "mask" is used only when it is absent.
            val maskBitmap = result.masks["rendered"] ?: result.masks["mask"]
            uiResult.mask = applyAlpha(maskBitmap, alpha = 0.2f)
        } else if (uiResult.type == ResultAiType.DETECTION) {
            result.params?.let { jsonStr ->
                if (jsonStr.isNotEmpty()) {
                    try {
                        // Unknown JSON keys are ignored; on a decode error detections keep their
                        // default and the error is logged.
                        val rawResult = json.decodeFromString<UnAiRawDetectionResult>(jsonStr)
                        uiResult.detections = rawResult.detections ?: emptyList()
                    } catch (e: Exception) {
                        ILogger.e(e, "UnAiImpl UnAiImpl: Failed to decode detection JSON: $jsonStr")
                    }
                }
            }
        }
        // The raw params string is kept for every result type, even when decoding failed.
        uiResult.originalStr = result.params

        // Parse segmentation info for skin seg and belly fat
        result.params?.let { jsonStr ->
            if (jsonStr.isNotEmpty()) {
                try {
                    // The params are parsed a second time here, independently of the detection
                    // decoding above.
                    val jsonObj = org.json.JSONObject(jsonStr)
                    val infoParts = mutableListOf<String>()

                    if (currentType == UnAiType.SKIN_SEG) {
                        if (jsonObj.has("layer_mean_thickness")) {
                            val array = jsonObj.getJSONArray("layer_mean_thickness")
                            // Fewer than three thickness entries add no text; indices 0, 1 and 2
                            // map to epidermis, dermis and subcutaneous.
                            if (array.length() >= 3) {
                                val context = ApplicationInitializer.getContext()
                                // Uses the language-aware lookup in CommonUtils when mContextLang
                                // is set, otherwise the application context.
                                val getStringSafe = { resId: Int -> if(CommonUtils.mContextLang != null) CommonUtils.getStringCU(resId) else context.getString(resId) }
                                // String.format uses the default locale, so 1.234 prints as "1.23"
                                // or "1,23" depending on it.
                                infoParts.add("${getStringSafe(R.string.unai_epidermis_thickness)}: ${String.format("%.2f", array.getDouble(0))} mm")
                                infoParts.add("${getStringSafe(R.string.unai_dermis_thickness)}: ${String.format("%.2f", array.getDouble(1))} mm")
                                infoParts.add("${getStringSafe(R.string.unai_subcutaneous_thickness)}: ${String.format("%.2f", array.getDouble(2))} mm")
                            }
                        }
                    } else if (currentType == UnAiType.BELLY_FAT) {
                        // Each belly-fat value is optional; when both are present, subcutaneous
                        // comes first.
                        if (jsonObj.has("subcutaneous_thickness")) {
                            val subThickness = jsonObj.getDouble("subcutaneous_thickness")
                            val context = ApplicationInitializer.getContext()
                            val getStringSafe = { resId: Int -> if(CommonUtils.mContextLang != null) CommonUtils.getStringCU(resId) else context.getString(resId) }
                            infoParts.add("${getStringSafe(R.string.unai_subcutaneous_thickness)}: ${String.format("%.2f", subThickness)} mm")
                        }
                        if (jsonObj.has("dermis_thickness")) {
                            val dermisThickness = jsonObj.getDouble("dermis_thickness")
                            val context = ApplicationInitializer.getContext()
                            val getStringSafe = { resId: Int -> if(CommonUtils.mContextLang != null) CommonUtils.getStringCU(resId) else context.getString(resId) }
                            infoParts.add("${getStringSafe(R.string.unai_dermis_thickness)}: ${String.format("%.2f", dermisThickness)} mm")
                        }
                    }

                    // segInfo is set only when at least one line was built; any JSON error above
                    // skips it silently.
                    if (infoParts.isNotEmpty()) {
                        uiResult.segInfo = infoParts.joinToString("\n")
                    }
                } catch (e: Exception) {
                    // Silently ignore parsing errors
                }
            }
        }
        return uiResult
    }

    /**
     * Leaves the factory's license and serial untouched; only the loaded module and type are
     * reset.
     */
    override fun destroyModel() {
        mainModule = null
        currentType = UnAiType.UNKNOWN
    }

    /**
     * Performs the same reset as destroyModel.
     */
    override fun destroy() {
        mainModule = null
        currentType = UnAiType.UNKNOWN
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap of the same size, scaling its alpha; alpha 0.2
     * gives paint alpha 51.
     */
    private fun applyAlpha(bitmap: Bitmap?, alpha: Float): Bitmap? {
        if (bitmap == null) return null
        val transparentBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(transparentBitmap)
        val paint = android.graphics.Paint()
        paint.alpha = (alpha * 255).toInt()
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return transparentBitmap
    }
    /**
     * Replaces any earlier supplier; ignored while imgDebug is on.
     */
    override fun setScaleFunc(scaleFunc: () -> Float) {
        mScaleFunc = scaleFunc
    }
}
