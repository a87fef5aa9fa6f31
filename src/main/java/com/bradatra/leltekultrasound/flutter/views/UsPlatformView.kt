/*
 * A Flutter PlatformView that inflates the scan layout from the application instance on the first
 * getView call, and returns that same view on later calls.
 */
package com.bradatra.leltekultrasound.flutter.views

import android.view.LayoutInflater
import android.view.View
import com.bradatra.leltekultrasound.ApplicationInitializer
import com.bradatra.leltekultrasound.R
import io.flutter.plugin.platform.PlatformView

class UsPlatformView : PlatformView {
    private var view: View? = null

    override fun getView(): View {
        if (view != null) return view as View
        val inflater: LayoutInflater = LayoutInflater.from(ApplicationInitializer.getInstance())
        view = inflater.inflate(R.layout.activity_symetec_scan_ce, null)
        return view as View
    }

    override fun dispose() {
        // After dispose, the next getView inflates a fresh view.
        view = null
    }
}
