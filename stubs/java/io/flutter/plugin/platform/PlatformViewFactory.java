// Stands in for the Flutter engine's io.flutter.plugin.platform.PlatformViewFactory.
package io.flutter.plugin.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MessageCodec;

/** Makes the platform views of one view type; the codec decodes the creation arguments. */
public abstract class PlatformViewFactory {
    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(@Nullable MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    @NonNull
    public abstract PlatformView create(@Nullable Context context, int viewId, @Nullable Object args);

    @Nullable
    public final MessageCodec<Object> getCreateArgsCodec() {
        return createArgsCodec;
    }
}
