/*
 * Describes one animation step at an offset; null properties stay unset.
 */
package io.selrator.compose.ui

data class AnimationKeyframe(
    val offset: Float,
    val opacity: Float? = null,
    val scale: Float? = null,
    val translateX: Float? = null,
    val translateY: Float? = null,
    val rotation: Float? = null,
)
