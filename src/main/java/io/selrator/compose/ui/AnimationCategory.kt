/*
 * Lists the animation categories: enter, exit, loop, attention, interaction.
 */
package io.selrator.compose.ui

/**
 * Animation category.
 */
public enum class AnimationCategory {
    ENTER,
    EXIT,
    LOOP,
    ATTENTION,
    INTERACTION,
}
