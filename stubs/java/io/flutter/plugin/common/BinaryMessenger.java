// Stands in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (the engine is not
// available outside a Flutter build); only the members the project calls.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Carries encoded messages between the host and the Dart side, one handler per channel name.
 */
public interface BinaryMessenger {

    /** A queue a handler may be registered on so that its messages are handled off the main thread. */
    interface TaskQueue {}

    /** Handles one incoming message and answers it through {@code reply}, exactly once. */
    interface BinaryMessageHandler {
        void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }

    /** Receives the encoded answer to a sent message; null when nothing handled it. */
    interface BinaryReply {
        void reply(@Nullable ByteBuffer reply);
    }

    @NonNull
    TaskQueue makeBackgroundTaskQueue();

    void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

    /** A null handler unregisters the channel. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler, @Nullable TaskQueue taskQueue);
}
