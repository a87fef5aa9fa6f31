// Stands in for the Flutter engine's io.flutter.embedding.engine.systemchannels.LifecycleChannel.
package io.flutter.embedding.engine.systemchannels;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Tells the Dart side, on channel "flutter/lifecycle" as a UTF-8 string, the app state that follows
 * from whether the app is resumed and a window focused: paused, inactive (resumed, unfocused) or
 * resumed. A state is sent only when it changes.
 */
public class LifecycleChannel {
    public static final String CHANNEL = "flutter/lifecycle";

    private final BinaryMessenger messenger;
    private boolean appResumed;
    private boolean windowFocused;
    private String lastState;

    public LifecycleChannel(@NonNull BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void appIsResumed() {
        appResumed = true;
        sendState();
    }

    public void appIsPaused() {
        appResumed = false;
        sendState();
    }

    public void aWindowIsFocused() {
        windowFocused = true;
        sendState();
    }

    public void noWindowsAreFocused() {
        windowFocused = false;
        sendState();
    }

    private void sendState() {
        String state = !appResumed ? "AppLifecycleState.paused"
                : windowFocused ? "AppLifecycleState.resumed" : "AppLifecycleState.inactive";
        if (state.equals(lastState)) {
            return;
        }
        lastState = state;
        byte[] bytes = state.getBytes(StandardCharsets.UTF_8);
        ByteBuffer message = ByteBuffer.allocateDirect(bytes.length);
        message.put(bytes);
        message.flip();
        messenger.send(CHANNEL, message, null);
    }
}
