// Stands in for the Flutter engine's io.flutter.plugin.platform.PlatformView.
package io.flutter.plugin.platform;

import android.view.View;

import androidx.annotation.Nullable;

/** A host view shown inside the Flutter UI. */
public interface PlatformView {
    @Nullable
    View getView();

    void dispose();
}
