// Stands in for the Flutter engine's io.flutter.embedding.engine.plugins.PluginRegistry.
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

/** The plugins of one engine. */
public interface PluginRegistry {
    /** Attaches the plugin to the engine; a second plugin of the same class is ignored. */
    void add(@NonNull FlutterPlugin plugin);
}
