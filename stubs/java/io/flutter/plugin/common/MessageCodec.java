// Stands in for the Flutter engine's io.flutter.plugin.common.MessageCodec.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Turns a message into bytes and back. */
public interface MessageCodec<T> {
    @Nullable
    ByteBuffer encodeMessage(@Nullable T message);

    @Nullable
    T decodeMessage(@Nullable ByteBuffer message);
}
