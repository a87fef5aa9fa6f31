// Stands in for the Flutter engine's io.flutter.embedding.engine.plugins.activity.ActivityControlSurface.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;

/** Which activity the engine currently serves. */
public interface ActivityControlSurface {
    /** A different component already attached is told to detach first. */
    void attachToActivity(@NonNull ExclusiveAppComponent<Activity> exclusiveActivity, @NonNull Lifecycle lifecycle);

    void detachFromActivity();
}
