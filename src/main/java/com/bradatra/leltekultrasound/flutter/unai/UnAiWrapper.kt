/*
 * Connects the screen's un-smart buttons and mask view to image inference. The setters of
 * liveEnable and freezeEnable refresh the button labels on the main thread. The freeze button
 * either hides the mask or, when the app's current activity has a bitmap buffer, shows the mask
 * and runs infer on that bitmap. infer checks probe, preset, mode and UI-feature conditions before
 * it hands the image to UnAiManager along with the mask and text views. Preset and mode changes
 * decide whether the buttons are visible at all.
 */
package com.bradatra.leltekultrasound.flutter.unai

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.UsImageView
import com.bradatra.leltekultrasound.flutter.ProbeInfo
import com.bradatra.leltekultrasound.MainActivity2 as DwMainActivity2
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper.Companion.runOnMainThread
import com.bradatra.viewer.model.Probe

class UnAiWrapper(activity: Activity) {
    private val mUnAILiveBtn: Button = activity.findViewById(R.id.unaiLive)
    private val mUnAiFreezeBtn: View = activity.findViewById(R.id.uiAIMark)
    private val mUnAiFreezeTxt: TextView = activity.findViewById(R.id.dw_unai_txt)
    private val mUnAiMaskView: UnAiMaskView = activity.findViewById(R.id.unAiMaskView)
    private val mUnAiSegTextView: TextView = activity.findViewById(R.id.unAiSegText)
    private val mUsImageView: UsImageView = activity.findViewById(R.id.image_view)
    private var mPresetName = ""
    private var mainActivity:DwMainActivity2 ?= null
    /**
     * Each assignment also refreshes the labels, so reset() and the click handlers update the UI
     * through these setters.
     */
    private var liveEnable:Boolean = false
        set(value) {
            field=value
           refreshBtnsUI()
        }
    var freezeEnable : Boolean = false
        set(value) {
            field=value
            refreshBtnsUI()
        }
    init {
        mUnAiMaskView.attachUsImageView(mUsImageView)
        mUnAiMaskView.setSegInfoTextView(mUnAiSegTextView)
        mUnAILiveBtn.setOnClickListener {
            liveEnable=!liveEnable
            refreshBtnsUI()
        }
        mainActivity = activity as? DwMainActivity2
        mUnAiFreezeBtn.setOnClickListener {
            freezeEnable = !freezeEnable
            refreshBtnsUI()
            if (!freezeEnable) setMaskGone() else {
                // The bitmap comes from the application-wide current activity, not the
                // constructor's activity. If it is null, the mask keeps its current visibility and
                // no inference runs.
                var bitmap = (ApplicationInitializer.getInstance().activity as? DwMainActivity2)?.currBitmapBuffer
                if (bitmap !== null){
                    setMaskVisible()
                    infer(bitmap)
                }
            }
        }

    }
    private fun refreshBtnsUI() = runOnMainThread {
        mUnAILiveBtn.text=if (liveEnable) "Un Smart(ON)"else "Un Smart(OFF)"
        mUnAiFreezeTxt.text=if (freezeEnable) "Un Smart(ON)"else "Un Smart(OFF)"
    }

    fun reset(){
        liveEnable=false
        freezeEnable=false
        refreshBtnsUI()
    }
    fun onModeSwitch(m:Probe.EnumMode){
        if (m == Probe.EnumMode.MODE_B) resetMyUI()
        else{
            runOnMainThread {
                mUnAILiveBtn.visibility = View.GONE
                mUnAiFreezeBtn.visibility = View.GONE
            }
            setMaskGone()
        }
    }
    private fun resetMyUI(presetName:String?=null){
        var name = presetName ?: mPresetName
        // With no argument, the stored preset is checked again, so returning to B mode restores
        // visibility for the last preset.
        var visibility = if (UnAiManager.shared.isUnAiSupport(name)) View.VISIBLE else View.GONE
        mPresetName = name
        runOnMainThread {
            mUnAILiveBtn.visibility = visibility
            mUnAiFreezeBtn.visibility = visibility
        }
    }
    fun updateUIByPresetName(presetName:String){
        // Repeating the same preset returns early, so the live and freeze toggles keep their
        // state.
        if (mPresetName == presetName) return
        reset()
        resetMyUI(presetName)
    }
    private fun setMaskGone(){
        // Posting only when the mask is visible avoids queuing redundant main-thread work.
        if (mUnAiMaskView.visibility == View.VISIBLE) runOnMainThread { mUnAiMaskView.visibility=View.GONE }
    }
    private fun setMaskVisible(){
        if (mUnAiMaskView.visibility == View.VISIBLE) return
        runOnMainThread { mUnAiMaskView.visibility=View.VISIBLE }
    }
    private var previousImg : Bitmap? =null
    private var previousType = UnAiType.UNKNOWN
    /**
     * Caches the last decoded debug image. Asking again for the same type returns the cached
     * bitmap, and a type with no asset name clears the cache and returns null. The asset is read
     * from the dynamic feature context when there is one, otherwise from the application context.
     */
    private fun interceptImgForDebug(type : UnAiType) : Bitmap? {
        if (type == UnAiType.UNKNOWN) return null
        if (type == previousType) {
            previousImg?.let { return it }
        }
        var imgNmae = when(type) {
            UnAiType.SKIN_SEG -> "皮肤.jpg"
            UnAiType.GALACTOPHORE -> "乳腺.png"
            UnAiType.CAROTID_ARTERY -> "颈动脉.png"
            UnAiType.THYROID -> "甲状腺.jpg"
            UnAiType.BELLY_FAT -> "腹部减脂.png"
            else -> ""
        }
        previousType = type
        if (imgNmae.isEmpty()) return null.also { previousImg = null }
        var context = ApplicationInitializer.getDynamicFeatureContext()?:ApplicationInitializer.getContext()
        context.assets.open("unai/imgs/%s".format(imgNmae)).let {
            previousImg = BitmapFactory.decodeStream(it)
            it.close()
        }
        return previousImg
    }
    fun infer(image : Bitmap, showLoading:Boolean = false) {
        // Throws if no unique probe is set.
        val probe = ProbeInfo.uniqueProbe!!
        // Live frames need liveEnable and frozen frames need freezeEnable. An empty preset, a
        // nonzero mode value, BB mode, veterinary use or split screen each hide the mask and skip
        // inference.
        if (!liveEnable && probe.isLive) {
            setMaskGone()
            return
        } else if (!freezeEnable && probe.isLive.not()) {
            setMaskGone()
            return
        }else if (mPresetName.isEmpty()){
            setMaskGone()
            return
        }else if (Probe.getMode().value != 0){
            setMaskGone()
            return
        } else if (mainActivity?.isBBmode() == true || Probe.mUIFeature.isVeterinaryUse() || Probe.mUIFeature.isSplitScreen()) {
            setMaskGone()
            return
        }
        setMaskVisible()
        var img = image
        if(UnAiManager.shared.imgDebug){
            val intercept = interceptImgForDebug(UnAiManager.shared.currentType)
            intercept?.let { img = it }
        }
        // Depth times ten divided by the image height in pixels. For example, a depth of 8 with a
        // 400-pixel-tall image gives 80/400. The mask view and the manager receive the same value.
        val mmPerPixel = Probe.getDepth() * 10 / img.height
        mUnAiMaskView.mmPerPixel = mmPerPixel
        UnAiManager.shared.infer(img,
            mPresetName, mUnAiMaskView,mUnAiSegTextView, mmPerPixel,showLoading)
    }
}
