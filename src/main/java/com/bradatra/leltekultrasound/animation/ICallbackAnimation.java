package com.bradatra.leltekultrasound.animation;

/**
 * Called when an animation has ended.
 */
public interface ICallbackAnimation {
    void end();
}
