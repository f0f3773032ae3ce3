/*
 * Picks the tap transition duration and hands it, the transition name and the four shared
 * Animatables to ComponentView.playTapTransition.
 */
package io.selrator.compose.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.selrator.core.models.TapBehavior

internal class ResolveTapModifierTransition(
    private val scale: Animatable<Float, AnimationVector1D>,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val rotation: Animatable<Float, AnimationVector1D>,
    private val transition: String,
    private val tapBehavior: TapBehavior
) {
    public suspend fun run() {
        // Falls back to 200 when the tap behavior sets no transitionDuration; any set value,
        // including 0, is used as given.
        val duration = tapBehavior.transitionDuration ?: 200

        // run suspends until this call returns.
        ComponentView.playTapTransition(
            scale,
            alpha,
            offsetX,
            rotation,
            transition,
            duration,
        )
    }
}
