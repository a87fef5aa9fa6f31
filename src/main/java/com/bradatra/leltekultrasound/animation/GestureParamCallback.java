package com.bradatra.leltekultrasound.animation;

/**
 * Receives the parameter gestures made on a live image. A horizontal drag adjusts gain (or colour
 * sensitivity), a vertical drag steps through the probe's depth list. Every drag starts with
 * gestureStart and ends with the stop of the direction it was locked to.
 */
public interface GestureParamCallback {
    void gestureStart();

    /**
     * newParamF is the new gain value, newParamInt the new index into the colour sensitivity list.
     */
    void gestureHorizontalScroll(float newParamF, int newParamInt);

    void gestureHStop();

    /**
     * gestureParamIdx is an index into the probe's depth list.
     */
    void gestureVerticalScroll(float distanceY, int gestureParamIdx);

    void gestureVStop();
}
