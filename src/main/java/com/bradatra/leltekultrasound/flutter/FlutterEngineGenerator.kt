/*
 * Contract for anything able to supply a FlutterEngine on request.
 */
package com.bradatra.leltekultrasound.flutter

import io.flutter.embedding.engine.FlutterEngine

interface FlutterEngineGenerator {
    fun obtainFlutterEngine(): FlutterEngine
}
