/*
 * Shows the scan layout and asks Flutter to switch to the "ultrosound" route; binding to the
 * shared engine and lifecycle reporting come from BaseFlutterActivity.
 */
package com.bradatra.leltekultrasound.flutter.activities

import android.os.Bundle

import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper

import io.flutter.embedding.android.FlutterView

class DwMainActivity : BaseFlutterActivity() {

    private var flutterView: FlutterView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_symetec_scan_ce)
        AppHelper.callFlutterRoute("ultrosound")
    }


    override fun onDestroy() {
        super.onDestroy()
        flutterView?.detachFromFlutterEngine()
    }
}
