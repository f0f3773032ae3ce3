/*
 * Starts the scale pulse and the alpha flash as sibling coroutines so they play together, each
 * lasting 2 × half ms.
 */
package io.selrator.compose.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Runs the scale and alpha animations concurrently.
internal class PlayTapTransition(
    private val scale: Animatable<Float, AnimationVector1D>,
    private val half: Int,
    private val alpha: Animatable<Float, AnimationVector1D>
) {
    /**
     * coroutineScope suspends until both children finish; if one fails, the other is cancelled and
     * the error propagates. The returned Job is the alpha launch, already complete.
     */
    public suspend fun run(): Job =
        coroutineScope {
            launch { PlayTapTransitionScale(scale, half).play() }
            launch { PlayTapTransitionAlpha(alpha, half).play() }
        }
}
