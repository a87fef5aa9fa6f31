/*
 * Pulses a view by shrinking it to 80% and back on both axes, using two ObjectAnimators. Both
 * animators are kept in fields so that clearScaleAnimations can cancel them later.
 */
package com.bradatra.leltekultrasound.flutter.animations

import android.animation.ObjectAnimator
import android.view.View

class ScaleAnimation {

    var mScaleXAnimator: ObjectAnimator? = null
    var mScaleYAnimator: ObjectAnimator? = null

    fun clearScaleAnimations() {
        mScaleXAnimator?.cancel()
        mScaleYAnimator?.cancel()
    }

    /**
     * Uses a 230 ms duration and a repeat count of -1, which equals ObjectAnimator.INFINITE, so
     * the pulse runs until it is cancelled.
     */
    fun startRepeatedScaleAnimation(targetView: View) {
        startRepeatedScaleAnimation(
            targetView,
            230L,
            -1
        )
    }

    fun startRepeatedScaleAnimation(
        targetView: View,
        duration: Long = 300L,
        repeatCount: Int = ObjectAnimator.INFINITE,
    ) {
        // Scale repeated animation
        val xAnimator = ObjectAnimator.ofFloat(targetView, "scaleX", 1.0f, 0.8f)
        val yAnimator = ObjectAnimator.ofFloat(targetView, "scaleY", 1.0f, 0.8f)
        xAnimator.apply {
            setDuration(duration)
            // With REVERSE, every second repeat plays from 0.8f back to 1.0f, so with the 300 ms
            // default one full shrink-and-grow cycle takes 600 ms.
            repeatMode = ObjectAnimator.REVERSE
            this.repeatCount = repeatCount
        }
        yAnimator.apply {
            setDuration(duration)
            repeatMode = ObjectAnimator.REVERSE
            this.repeatCount = repeatCount
        }
        mScaleXAnimator = xAnimator
        mScaleYAnimator = yAnimator
        xAnimator.start()
        yAnimator.start()
    }
}
