/*
 * Builds a FlutterEngine, starts its default Dart entrypoint, stores it in FlutterEngineCache,
 * registers the given factory for the native view type, and registers the generated plugins before
 * returning the engine.
 */
package com.symetec.dynamicfeature

import android.content.Context
import com.symetec.logger.dy.FlutterEngineManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugins.GeneratedPluginRegistrant

class FlutterEngineManagerImpl : FlutterEngineManager {
    /**
     * Both strings must stay equal to the constants in the flutter package, which hold the same
     * text.
     */
    private val FlutterEngineID = "engine_id_symetec"
    private val FlutterNativeViewSymetecUs = "view_da_wei_us"

    override fun initFlutter(c: Context, factory: PlatformViewFactory): FlutterEngine {
        val engine = FlutterEngine(c)
        // The entrypoint starts before caching, so the cached engine is already running Dart.
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())

        FlutterEngineCache
            .getInstance()
            .put(FlutterEngineID, engine)

        engine.platformViewsController.registry.registerViewFactory(FlutterNativeViewSymetecUs, factory)
        GeneratedPluginRegistrant.registerWith(engine)
        return engine
    }
}
