/*
 * Bundles a named, categorized keyframe sequence with its default duration, delay, easing and
 * iteration count.
 */
package io.selrator.compose.ui

data class AnimationPresetConfig(
    val name: String,
    val category: AnimationCategory,
    val keyframes: List<AnimationKeyframe>,
    val duration: Int,
    val delay: Int,
    val easing: AnimationEasing,
    val loop: Int,
)
