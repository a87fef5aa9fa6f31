// Stands in for the Flutter engine's io.flutter.embedding.engine.FlutterEngineCache.
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** Process-wide engines by id, so that activities can reuse an engine started earlier. */
public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    private final Map<String, FlutterEngine> engines = new HashMap<>();

    @NonNull
    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    /** A null engine removes the id. */
    public synchronized void put(@NonNull String engineId, @Nullable FlutterEngine engine) {
        if (engine == null) {
            engines.remove(engineId);
        } else {
            engines.put(engineId, engine);
        }
    }

    @Nullable
    public synchronized FlutterEngine get(@NonNull String engineId) {
        return engines.get(engineId);
    }
}
