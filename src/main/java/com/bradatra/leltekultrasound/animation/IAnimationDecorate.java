package com.bradatra.leltekultrasound.animation;

/**
 * Animations a picture-picking screen decorates itself with.
 */
public interface IAnimationDecorate {
    /**
     * Brings in the edit bar the way the report's picture picker shows it.
     */
    void animateReport();
}
