/*
 * Plays a tap pulse on a shared scale Animatable, growing to 1.1 and settling back to 1.0.
 */
package io.selrator.compose.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Pulses the scale up and back, each half taking `half` milliseconds.
internal class PlayTapTransitionScale(
    private val scale: Animatable<Float, AnimationVector1D>,
    private val half: Int
) {
    public suspend fun play() {
        scale.animateTo(1.1f, tween(half))
        // Starts only after the first animateTo finishes, so half = 100 gives 200 ms in total.
        scale.animateTo(1.0f, tween(half))
    }
}
