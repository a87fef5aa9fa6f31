// Stands in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine; only the members the
// project calls. No Dart code runs: the Dart side is played through getDartExecutor() (see
// DartExecutor) and getPlatformViewsController().
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final PlatformViewsController platformViewsController;
    private final Connections connections;

    public FlutterEngine(@NonNull Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        platformViewsController = new PlatformViewsController(appContext);
        connections = new Connections(new FlutterPlugin.FlutterPluginBinding(appContext, dartExecutor));
    }

    /** The messenger shared by the host and the Dart side. */
    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    @NonNull
    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    @NonNull
    public ActivityControlSurface getActivityControlSurface() {
        return connections;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return connections;
    }

    /** The engine's plugins and the activity it is attached to. */
    private static final class Connections implements PluginRegistry, ActivityControlSurface {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        @Nullable
        private ExclusiveAppComponent<Activity> exclusiveActivity;

        Connections(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(@NonNull FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) {
                Log.w(TAG, "Plugin " + plugin.getClass().getName() + " is already attached to this engine.");
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            // A plugin added while an activity is attached is not told of that activity here,
            // unlike the Flutter engine.
            plugin.onAttachedToEngine(binding);
        }

        @Override
        public void attachToActivity(@NonNull ExclusiveAppComponent<Activity> exclusiveActivity, @NonNull Lifecycle lifecycle) {
            if (this.exclusiveActivity != null && this.exclusiveActivity != exclusiveActivity) {
                this.exclusiveActivity.detachFromFlutterEngine();
            }
            // This stub only records the activity; the Flutter engine also calls
            // onAttachedToActivity on each ActivityAware plugin here, and onDetachedFromActivity
            // on them in detachFromActivity.
            this.exclusiveActivity = exclusiveActivity;
            Log.d(TAG, "Attached to activity " + exclusiveActivity.getAppComponent());
        }

        @Override
        public void detachFromActivity() {
            exclusiveActivity = null;
        }
    }
}
