/*
 * Holds a fixed catalogue of named animation presets and looks them up by key. Each entry pairs a
 * kebab-case key with an AnimationPresetConfig. The config lists keyframes at fractional offsets
 * that set opacity, translation, scale or rotation targets, along with a category, duration,
 * delay, easing and loop count. Callers pass a key to get and receive the config or null. Nothing
 * here plays an animation or changes after setup; the map is only read.
 */
package io.selrator.compose.ui

/**
 * As a Kotlin object it is a singleton: presets is built once, on first access, and every caller
 * shares that same map instance.
 */
object AnimationPresets {

    /**
     * Read-only table whose iteration order follows insertion order, as mapOf keeps it; if a key
     * were repeated, the later pair would silently replace the earlier one. In every entry the
     * offsets rise from 0f to 1f, and delay is always 0. Loop is -1 for exactly the LOOP-category
     * entries and 1 for all others. A keyframe that omits a property falls back to
     * AnimationKeyframe's default parameter. For example, shake moves only from offset 0 to 0.5
     * (400 of its 800 duration units, a swing every 80) and then holds translateX 0 for the rest
     * of each cycle.
     */
    val presets: Map<String, AnimationPresetConfig> = mapOf(
        // Enter animations
        "fade-in" to AnimationPresetConfig(
            name = "Fade In",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f),
                AnimationKeyframe(offset = 1f, opacity = 1f)
            ),
            duration = 300,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "fade-in-up" to AnimationPresetConfig(
            name = "Fade In Up",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, translateY = 20f),
                AnimationKeyframe(offset = 1f, opacity = 1f, translateY = 0f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "fade-in-down" to AnimationPresetConfig(
            name = "Fade In Down",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, translateY = -20f),
                AnimationKeyframe(offset = 1f, opacity = 1f, translateY = 0f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "slide-in-left" to AnimationPresetConfig(
            name = "Slide In Left",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, translateX = -100f),
                AnimationKeyframe(offset = 1f, opacity = 1f, translateX = 0f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "slide-in-right" to AnimationPresetConfig(
            name = "Slide In Right",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, translateX = 100f),
                AnimationKeyframe(offset = 1f, opacity = 1f, translateX = 0f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "slide-up" to AnimationPresetConfig(
            name = "Slide Up",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, translateY = 50f),
                AnimationKeyframe(offset = 1f, opacity = 1f, translateY = 0f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "slide-down" to AnimationPresetConfig(
            name = "Slide Down",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, translateY = -50f),
                AnimationKeyframe(offset = 1f, opacity = 1f, translateY = 0f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "scale-in" to AnimationPresetConfig(
            name = "Scale In",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, scale = 0.8f),
                AnimationKeyframe(offset = 1f, opacity = 1f, scale = 1f)
            ),
            duration = 300,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "bounce-in" to AnimationPresetConfig(
            name = "Bounce In",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, scale = 0.3f),
                AnimationKeyframe(offset = 0.5f, scale = 1.05f),
                AnimationKeyframe(offset = 0.7f, scale = 0.9f),
                AnimationKeyframe(offset = 1f, opacity = 1f, scale = 1f)
            ),
            duration = 500,
            delay = 0,
            easing = AnimationEasing.SPRING,
            loop = 1
        ),

        "flip" to AnimationPresetConfig(
            name = "Flip",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, scale = 0.8f, rotation = 90f),
                AnimationKeyframe(offset = 1f, opacity = 1f, scale = 1f, rotation = 0f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "blur-in" to AnimationPresetConfig(
            name = "Blur In",
            category = AnimationCategory.ENTER,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 0f, scale = 1.1f),
                AnimationKeyframe(offset = 1f, opacity = 1f, scale = 1f)
            ),
            duration = 400,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        // Exit animations
        "fade-out" to AnimationPresetConfig(
            name = "Fade Out",
            category = AnimationCategory.EXIT,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 1f),
                AnimationKeyframe(offset = 1f, opacity = 0f)
            ),
            duration = 300,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "scale-out" to AnimationPresetConfig(
            name = "Scale Out",
            category = AnimationCategory.EXIT,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 1f, scale = 1f),
                AnimationKeyframe(offset = 1f, opacity = 0f, scale = 0.8f)
            ),
            duration = 300,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        // Loop/continuous animations
        "pulse" to AnimationPresetConfig(
            name = "Pulse",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, scale = 1f),
                AnimationKeyframe(offset = 0.5f, scale = 1.05f),
                AnimationKeyframe(offset = 1f, scale = 1f)
            ),
            duration = 1000,
            delay = 0,
            easing = AnimationEasing.EASE_IN_OUT,
            loop = -1
        ),

        "float" to AnimationPresetConfig(
            name = "Float",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, translateY = 0f),
                AnimationKeyframe(offset = 0.5f, translateY = -10f),
                AnimationKeyframe(offset = 1f, translateY = 0f)
            ),
            duration = 2000,
            delay = 0,
            easing = AnimationEasing.EASE_IN_OUT,
            loop = -1
        ),

        "wiggle" to AnimationPresetConfig(
            name = "Wiggle",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, rotation = 0f),
                AnimationKeyframe(offset = 0.25f, rotation = -3f),
                AnimationKeyframe(offset = 0.5f, rotation = 0f),
                AnimationKeyframe(offset = 0.75f, rotation = 3f),
                AnimationKeyframe(offset = 1f, rotation = 0f)
            ),
            duration = 500,
            delay = 0,
            easing = AnimationEasing.EASE_IN_OUT,
            loop = -1
        ),

        "breathe" to AnimationPresetConfig(
            name = "Breathe",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 1f, scale = 1f),
                AnimationKeyframe(offset = 0.5f, opacity = 0.8f, scale = 1.03f),
                AnimationKeyframe(offset = 1f, opacity = 1f, scale = 1f)
            ),
            duration = 3000,
            delay = 0,
            easing = AnimationEasing.EASE_IN_OUT,
            loop = -1
        ),

        "shake" to AnimationPresetConfig(
            name = "Shake",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, translateX = 0f),
                AnimationKeyframe(offset = 0.1f, translateX = -5f),
                AnimationKeyframe(offset = 0.2f, translateX = 5f),
                AnimationKeyframe(offset = 0.3f, translateX = -5f),
                AnimationKeyframe(offset = 0.4f, translateX = 5f),
                AnimationKeyframe(offset = 0.5f, translateX = 0f),
                AnimationKeyframe(offset = 1f, translateX = 0f)
            ),
            duration = 800,
            delay = 0,
            easing = AnimationEasing.EASE_IN_OUT,
            loop = -1
        ),

        "glow" to AnimationPresetConfig(
            name = "Glow",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 1f),
                AnimationKeyframe(offset = 0.5f, opacity = 0.6f),
                AnimationKeyframe(offset = 1f, opacity = 1f)
            ),
            duration = 1500,
            delay = 0,
            easing = AnimationEasing.EASE_IN_OUT,
            loop = -1
        ),

        "rotate" to AnimationPresetConfig(
            name = "Rotate",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, rotation = 0f),
                AnimationKeyframe(offset = 1f, rotation = 360f)
            ),
            duration = 2000,
            delay = 0,
            easing = AnimationEasing.LINEAR,
            loop = -1
        ),

        // Attention-grabbing
        "flash" to AnimationPresetConfig(
            name = "Flash",
            category = AnimationCategory.ATTENTION,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, opacity = 1f),
                AnimationKeyframe(offset = 0.25f, opacity = 0f),
                AnimationKeyframe(offset = 0.5f, opacity = 1f),
                AnimationKeyframe(offset = 0.75f, opacity = 0f),
                AnimationKeyframe(offset = 1f, opacity = 1f)
            ),
            duration = 800,
            delay = 0,
            easing = AnimationEasing.EASE_IN_OUT,
            loop = 1
        ),

        // Interaction
        "shrink" to AnimationPresetConfig(
            name = "Shrink",
            category = AnimationCategory.INTERACTION,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, scale = 1f),
                AnimationKeyframe(offset = 1f, scale = 0.95f)
            ),
            duration = 100,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "grow" to AnimationPresetConfig(
            name = "Grow",
            category = AnimationCategory.INTERACTION,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, scale = 1f),
                AnimationKeyframe(offset = 1f, scale = 1.05f)
            ),
            duration = 200,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "bounce" to AnimationPresetConfig(
            name = "Bounce",
            category = AnimationCategory.INTERACTION,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, translateY = 0f),
                AnimationKeyframe(offset = 0.3f, translateY = -15f),
                AnimationKeyframe(offset = 0.5f, translateY = 0f),
                AnimationKeyframe(offset = 0.7f, translateY = -7f),
                AnimationKeyframe(offset = 1f, translateY = 0f)
            ),
            duration = 600,
            delay = 0,
            easing = AnimationEasing.EASE_OUT,
            loop = 1
        ),

        "spin" to AnimationPresetConfig(
            name = "Spin",
            category = AnimationCategory.LOOP,
            keyframes = listOf(
                AnimationKeyframe(offset = 0f, rotation = 0f),
                AnimationKeyframe(offset = 1f, rotation = 360f)
            ),
            duration = 1000,
            delay = 0,
            easing = AnimationEasing.LINEAR,
            loop = -1
        )
    )

    /**
     * Exact, case-sensitive map lookup that returns null for any unknown key. For example,
     * get("fade-in") yields the 300-duration fade config, while get("Fade In") returns null
     * because display names are not keys. Rotate and spin share identical keyframes and differ
     * only in duration (2000 vs 1000), so choose a key by speed as well as by motion.
     */
    fun get(name: String): AnimationPresetConfig? = presets[name]
}
