// Stands in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor. No Dart code
// runs here: the executor is the messenger both sides share. The host registers handlers and sends
// through it as it would to Flutter, and whatever plays the Dart side (a test, the start command)
// calls the same send/setMessageHandler for the Dart half of each channel.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Routes a message sent on a channel name to the handler registered for that name. Handlers on a
 * background task queue run on that queue's own thread, one message at a time; other handlers and
 * every reply callback run on the main looper.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
    private boolean isApplicationRunning;

    /** Marks the Dart program as started; a second start is ignored, as the engine runs one program. */
    public void executeDartEntrypoint(@NonNull DartEntrypoint dartEntrypoint) {
        if (isApplicationRunning) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.i(TAG, "Executing Dart entrypoint: " + dartEntrypoint.dartEntrypointFunctionName);
        isApplicationRunning = true;
    }

    @Override
    @NonNull
    public TaskQueue makeBackgroundTaskQueue() {
        return new BackgroundTaskQueue();
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler,
                                  @Nullable TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
            return;
        }
        if (taskQueue != null && !(taskQueue instanceof BackgroundTaskQueue)) {
            throw new IllegalArgumentException("Unrecognized TaskQueue, use makeBackgroundTaskQueue.");
        }
        handlers.put(channel, new Registration(handler, (BackgroundTaskQueue) taskQueue));
    }

    /**
     * Hands the message to the channel's handler. The callback gets the handler's reply, or null
     * when no handler is registered or the handler threw before replying.
     */
    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        Registration registration = handlers.get(channel);
        if (registration == null) {
            Log.d(TAG, "No handler registered on channel " + channel);
            deliver(callback, null);
            return;
        }
        ByteBuffer incoming = message == null ? null : message.duplicate();
        Runnable task = () -> {
            AtomicBoolean replied = new AtomicBoolean();
            try {
                registration.handler.onMessage(incoming, reply -> {
                    if (replied.getAndSet(true)) {
                        throw new IllegalStateException("Reply already submitted");
                    }
                    deliver(callback, reply == null ? null : reply.duplicate());
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "Uncaught exception in message handler on channel " + channel, e);
                if (!replied.getAndSet(true)) {
                    deliver(callback, null);
                }
            }
        };
        if (registration.taskQueue != null) {
            registration.taskQueue.executor.execute(task);
        } else {
            mainHandler.post(task);
        }
    }

    private void deliver(@Nullable BinaryReply callback, @Nullable ByteBuffer reply) {
        if (callback != null) {
            mainHandler.post(() -> callback.reply(reply));
        }
    }

    private static final class Registration {
        final BinaryMessageHandler handler;
        final BackgroundTaskQueue taskQueue;

        Registration(BinaryMessageHandler handler, BackgroundTaskQueue taskQueue) {
            this.handler = handler;
            this.taskQueue = taskQueue;
        }
    }

    /** One worker thread per queue, so its messages are handled in the order they were sent. */
    private static final class BackgroundTaskQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flutter-background-task-queue");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Names the Dart program to run: its bundle and its entry function. */
    public static class DartEntrypoint {
        @NonNull
        public final String pathToBundle;
        @NonNull
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(@NonNull String pathToBundle, @NonNull String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        /** The app's own bundle and its main(). */
        @NonNull
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }
}
