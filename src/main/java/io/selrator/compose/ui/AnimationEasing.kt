/*
 * Maps easing names to Compose Easing curves. fromString parses a name and toEasing picks one of
 * the built-in curves.
 */
package io.selrator.compose.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing

/**
 * Easing function for animations.
 */
public enum class AnimationEasing {
    LINEAR,
    EASE,
    EASE_IN,
    EASE_OUT,
    EASE_IN_OUT,
    SPRING,
    ;

    public fun toEasing(): Easing =
        when (this) {
            LINEAR -> LinearEasing
            // EASE, EASE_IN_OUT and SPRING all return FastOutSlowInEasing, so they animate
            // identically.
            EASE -> FastOutSlowInEasing
            EASE_IN -> FastOutLinearInEasing
            EASE_OUT -> LinearOutSlowInEasing
            EASE_IN_OUT -> FastOutSlowInEasing
            SPRING -> FastOutSlowInEasing
        }

    public companion object {
        /**
         * Case-insensitive: "EASE-IN" gives EASE_IN. Null or an unknown name such as "bounce"
         * falls back to EASE_OUT.
         */
        public fun fromString(value: String?): AnimationEasing =
            when (value?.lowercase()) {
                "linear" -> LINEAR
                "ease" -> EASE
                "ease-in" -> EASE_IN
                "ease-out" -> EASE_OUT
                "ease-in-out" -> EASE_IN_OUT
                "spring" -> SPRING
                else -> EASE_OUT
            }
    }
}
