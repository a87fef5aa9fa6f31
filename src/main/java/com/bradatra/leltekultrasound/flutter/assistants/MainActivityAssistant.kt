/*
 * Looks up the imaging-mode buttons and indicator views in an activity's layout once, then updates
 * their clickability and visibility when the ultrasound mode changes. The constructor calls
 * findViewById on every view, so the activity's content view must already be set when this is
 * built. onSwitchMode posts its work to the main thread. There it reads probe feature flags from
 * Probe.mUIFeature and state from the main activity, which is held weakly in mainRef. It then
 * records the new mode.
 */
package com.bradatra.leltekultrasound.flutter.assistants

import android.app.Activity
import android.content.Context
import android.view.View
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.UsImageView
import com.bradatra.leltekultrasound.MainActivity2 as DwMainActivity2
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper
import com.bradatra.leltekultrasound.flutter.views.DwMaterialButton
import com.bradatra.viewer.model.Probe
import com.bradatra.viewer.model.Probe.EnumMode
import java.lang.ref.WeakReference

class MainActivityAssistant constructor(
    a: Activity,
) {
    val bElastography: DwMaterialButton
    val mModeBtn: DwMaterialButton
    val pwModeBtn: DwMaterialButton
    val pdModeBtn: DwMaterialButton
    val cModeBtn: DwMaterialButton
    val cFreq: View
    val usBladderImage1: UsImageView
    val txvAIMeasure: View
    var mode: EnumMode = EnumMode.MODE_B
    val c: Context = ApplicationInitializer.getContext()
    /**
     * Stays null when the current activity is not MainActivity2 at construction time. In that case
     * isBBmode and c_eng_open count as false and the AI wrapper is not told about mode switches.
     */
    var mainRef: WeakReference<DwMainActivity2>? = null

    init {
        bElastography = a.findViewById(R.id.bElastography)
        mModeBtn = a.findViewById(R.id.mMode)
        pwModeBtn = a.findViewById(R.id.pw)
        pdModeBtn = a.findViewById(R.id.pd)
        cModeBtn = a.findViewById(R.id.cMode)
        cFreq = a.findViewById(R.id.cFreq)
        usBladderImage1 = a.findViewById(R.id.image_view_bladder1)
        txvAIMeasure = a.findViewById(R.id.txvAIMeasure)

        // Keep a weak reference to the current activity if it is the main activity.
        val mainActivity = ApplicationInitializer.getInstance().activity as? DwMainActivity2
        if (mainActivity != null) {
            mainRef = WeakReference(mainActivity)
        }
    }

    private fun getMyStr(id: Int): String = c.getString(id)

    fun isUsBladderImage1Attached(): Boolean {
        // The image counts as attached only if the view is also VISIBLE.
        if (usBladderImage1.visibility != View.VISIBLE || !UiHelper.checkImageAttached(usBladderImage1)) {
            return false
        }
        return true
    }

    // When switching mode change UI state
    fun onSwitchMode(m: EnumMode) {
        AppHelper.runOnMainThread {
            bElastography.visibility = View.GONE
            val act = mainRef?.get()
            // If any one of bladder measurement, split screen or the activity's isBBmode is on, B
            // mode does not make the M, PW and PD buttons clickable again.
            val slipScreen = (Probe.mUIFeature.isBladderMeasure)
                    || (Probe.mUIFeature.isSplitScreen)
                    || (act?.isBBmode == true)
            // Each branch sets only the buttons it names, and the others keep their earlier
            // clickability. For example, switching to MODE_C leaves cModeBtn and pdModeBtn
            // unchanged.
            if (m == EnumMode.MODE_B) {
                if ((Probe.mUIFeature.isLinear)) {
                    bElastography.visibility = View.VISIBLE
                }
                if (!slipScreen) {
                    mModeBtn!!.isClickable = true
                    pwModeBtn!!.isClickable = true
                    pdModeBtn!!.isClickable = true
                }
                // In B mode, C is clickable exactly when bladder measurement is off.
                cModeBtn!!.isClickable = !(Probe.mUIFeature.isBladderMeasure)
            } else if (m == EnumMode.MODE_C) {
                mModeBtn!!.isClickable = false
                if (!slipScreen) {
                    pwModeBtn!!.isClickable = true
                }
            } else if (m == EnumMode.MODE_PD) {
                pwModeBtn!!.isClickable = false
                mModeBtn!!.isClickable = false
            } else if (m == EnumMode.MODE_PW) {
                mModeBtn!!.isClickable = false
                pdModeBtn!!.isClickable = false
            } else if (m == EnumMode.MODE_M) {
                pwModeBtn!!.isClickable = false
                pdModeBtn.isClickable = false
                cModeBtn!!.isClickable = false
            }
            // Hidden first so that cFreq shows only in C or PD mode, and only when a live main
            // activity has c_eng_open set to true.
            cFreq!!.visibility = View.GONE
            if (((m == EnumMode.MODE_C) || (m == EnumMode.MODE_PD)) && act?.c_eng_open == true) {
                cFreq.visibility = View.VISIBLE
            }

            act?.mUnAiWrapper?.onModeSwitch( m)
            // This is set inside the posted block, so mode changes only after the main thread runs
            // it.
            mode = m
        }
    }

    fun switchShowState(slipScreen: Boolean) {
    }
}
