/*
 * Plays a tap flash on a shared alpha Animatable, dropping to 0.8 and rising back to 1.0.
 */
package io.selrator.compose.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Dims the alpha and restores it, each half taking `half` milliseconds.
internal class PlayTapTransitionAlpha(
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val half: Int
) {
    public suspend fun play() {
        alpha.animateTo(0.8f, tween(half))
        // Starts only after the first animateTo finishes, so half = 100 gives 200 ms in total.
        alpha.animateTo(1.0f, tween(half))
    }
}
