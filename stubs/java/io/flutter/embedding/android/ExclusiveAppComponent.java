// Stands in for the Flutter engine's io.flutter.embedding.android.ExclusiveAppComponent.
package io.flutter.embedding.android;

import androidx.annotation.NonNull;

/** The one component (an activity) an engine serves at a time. */
public interface ExclusiveAppComponent<T> {
    /** Called when another component takes the engine over. */
    void detachFromFlutterEngine();

    @NonNull
    T getAppComponent();
}
