/*
 * Pairs an optional animation config with a flag that is off by default.
 */
package io.selrator.compose.ui

data class StaggerAnimationContext(
    val config: AnimationConfig?,
    val enabled: Boolean = false
)
