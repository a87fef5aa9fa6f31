/*
 * Shares one cached Flutter engine among activities by binding whichever activity is in front to
 * the engine's activity control surface and reporting its state to the engine's lifecycle channel.
 * onCreate looks up the engine and builds a private lifecycle registry, and onStart attaches this
 * activity with that registry. onResume and onPause report resumed/focused and paused/unfocused to
 * Flutter. onDestroy detaches only if no other component has taken the engine since.
 */
package com.bradatra.leltekultrasound.flutter.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

import com.bradatra.leltekultrasound.flutter.helpers.AppHelper

import io.flutter.embedding.android.ExclusiveAppComponent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

/**
 * 使用單一 Activity 作為 Flutter 容器初始化互動。
 */
@SuppressLint("Registered")
abstract class BaseFlutterActivity : AppCompatActivity() {
    /**
     * Null when the cache has no entry for this key; every engine call below is then skipped by
     * the safe calls.
     */
    protected var flutterEngine: FlutterEngine? = null

    /**
     * Built in onCreate before onStart hands it to the engine; its state moves through CREATED,
     * RESUMED, STARTED on pause and DESTROYED.
     */
    private lateinit var lifecycleRegistry: LifecycleRegistry

    /**
     * True while this activity is the one attached to the engine; cleared when another activity
     * takes the engine over.
     */
    private var engineAttached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED

        flutterEngine = FlutterEngineCache.getInstance().get("engine_id_symetec")
    }

    override fun onResume() {
        super.onResume()
        AppHelper.hideSystemBars(this)

        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        flutterEngine?.lifecycleChannel?.appIsResumed()
        flutterEngine?.lifecycleChannel?.aWindowIsFocused()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            AppHelper.hideSystemBars(this)
        }
    }

    override fun onPause() {
        super.onPause()

        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        flutterEngine?.lifecycleChannel?.appIsPaused()
        flutterEngine?.lifecycleChannel?.noWindowsAreFocused()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onStart() {
        super.onStart()
        flutterEngine?.activityControlSurface?.attachToActivity(object : ExclusiveAppComponent<Activity> {
            override fun getAppComponent(): Activity {
                return this@BaseFlutterActivity
            }

            // The engine calls this when another exclusive component attaches, so the later
            // onDestroy leaves that newer owner alone.
            override fun detachFromFlutterEngine() {
                engineAttached = false
            }
        }, lifecycleRegistry as Lifecycle)
        engineAttached = true
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        // Skipped when another activity already owns the engine, since detaching here would cut
        // that activity off.
        if (engineAttached) {
            flutterEngine?.activityControlSurface?.detachFromActivity()
        }
    }
}
