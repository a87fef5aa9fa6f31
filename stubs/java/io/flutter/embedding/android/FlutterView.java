// Stands in for the Flutter engine's io.flutter.embedding.android.FlutterView. There is no Dart UI
// to render: the view shows only the platform views the Dart side embeds.
package io.flutter.embedding.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

/** The screen area of an engine's UI; usable from a layout XML. */
public class FlutterView extends FrameLayout {
    @Nullable
    private FlutterEngine flutterEngine;

    public FlutterView(@NonNull Context context) {
        this(context, null);
    }

    public FlutterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the engine's UI here; an engine attached before is detached first. */
    public void attachToFlutterEngine(@NonNull FlutterEngine engine) {
        if (flutterEngine == engine) {
            return;
        }
        detachFromFlutterEngine();
        flutterEngine = engine;
        engine.getPlatformViewsController().attachToView(this);
    }

    /** Does nothing when no engine is attached. */
    public void detachFromFlutterEngine() {
        if (flutterEngine == null) {
            return;
        }
        flutterEngine.getPlatformViewsController().detachFromView();
        flutterEngine = null;
    }
}
