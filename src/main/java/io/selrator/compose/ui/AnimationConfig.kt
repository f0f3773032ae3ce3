package io.selrator.compose.ui

/**
 * Animation configuration.
 */
public data class AnimationConfig(
    val mode: String? = null,
    val preset: String? = null,
    val duration: Int? = null,
    val delay: Int? = null,
    val easing: String? = null,
    val iterations: Int? = null,
    val loopType: String? = null,
    val stagger: StaggerConfig? = null,
)
