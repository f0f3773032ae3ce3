/*
 * Bundles a named, categorized keyframe sequence with its default duration, delay, easing and
 * iteration count.
 */
package io.selrator.compose.ui

data class AnimationPresetConfig(
    val name: String,
    val category: AnimationCategory,
    val keyframes: List<AnimationKeyframe>,
    val defaultDuration: Int,
    val defaultDelay: Int,
    val defaultEasing: AnimationEasing,
    val defaultIterations: Int,
)
