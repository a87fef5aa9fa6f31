// Stands in for the Flutter engine's io.flutter.plugin.platform.PlatformViewRegistry.
package io.flutter.plugin.platform;

import androidx.annotation.NonNull;

/** Platform view factories by view type. */
public interface PlatformViewRegistry {
    /** Returns false, keeping the first factory, when the view type is already registered. */
    boolean registerViewFactory(@NonNull String viewTypeId, @NonNull PlatformViewFactory factory);
}
