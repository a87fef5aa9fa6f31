// Stands in for io.flutter.plugins.GeneratedPluginRegistrant, which Flutter's tooling generates from
// the app's plugin list; this app's one plugin is UsdaweiPlugin.
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.symetec.us.UsdaweiPlugin());
    }
}
