/*
 * Contract for building a FlutterEngine from a Context, with a platform view factory registered on
 * the engine.
 */
package com.symetec.logger.dy

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformViewFactory

interface FlutterEngineManager {
    fun initFlutter(c: Context, factory: PlatformViewFactory): FlutterEngine
}
