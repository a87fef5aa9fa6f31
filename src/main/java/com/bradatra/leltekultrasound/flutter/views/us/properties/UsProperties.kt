/*
 * Holds mutable exam, fullscreen, model-path and preset state for the ultrasound view.
 * UsUsbListener resets isEndExam on detach.
 */
package com.bradatra.leltekultrasound.flutter.views.us.properties

import android.content.Intent

/**
 * Every parameter has a default, so it builds with no arguments; preset_allow gets a fresh
 * five-true array per instance.
 */
class UsProperties (
        var fullscreenOn: Boolean = false,
        var isAnnotateEmpty: Boolean=false,
        var resultCodeQ: Int = -1,
        var mIntentQ: Intent? = null,
        var modelPath_MSK: String = "",
        var modelPath_BCI: String = "",
        var modelPath_IVC: String = "",
        var isEndExam: Boolean = false,
        var isPresetFirstLoaded: Boolean = false,
        var mDefpart_idx: Int = -1,
        var preset_partid: Int = 0,
        var preset_allow: BooleanArray = booleanArrayOf(true,true,true,true,true),
        var defaultPresetName: String = "",
        var defaultPresetSetID: Int = 0,
        var currPresetGroupID: Int = 0,
        var CurrentPresetId: Int = 0
);
