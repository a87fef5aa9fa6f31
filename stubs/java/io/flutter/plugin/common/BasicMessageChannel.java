// Stands in for the Flutter engine's io.flutter.plugin.common.BasicMessageChannel; only the
// members the project calls.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A named channel on a BinaryMessenger whose messages and replies go through a codec.
 */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;
    private final BinaryMessenger.TaskQueue taskQueue;

    public BasicMessageChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    /** With a task queue, the handler set below runs on that queue instead of the main thread. */
    public BasicMessageChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MessageCodec<T> codec,
                               @Nullable BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    /** The callback gets the decoded reply, or null when nothing on the other side handled it. */
    public void send(@Nullable T message, @Nullable Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message),
                callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
    }

    /** A null handler unregisters the channel. */
    public void setMessageHandler(@Nullable MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name,
                (message, reply) -> handler.onMessage(codec.decodeMessage(message),
                        answer -> reply.reply(codec.encodeMessage(answer))),
                taskQueue);
    }

    public interface MessageHandler<T> {
        void onMessage(@Nullable T message, @NonNull Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(@Nullable T reply);
    }
}
