/*
 * Turns JSON animation properties into AnimationConfig values and applies them to Compose
 * modifiers, either as a one-shot enter transition or as an endless loop. parseAnimationConfig
 * reads the top-level animation keys and the nested "animation" object, and uses
 * parseStaggerConfig for the stagger block. The applyPaywallAnimation overloads look up the named
 * preset in AnimationPresets and animate opacity, scale, offset and rotation between its first and
 * last keyframes. For stagger, ProvideStaggerAnimation and ProvideChildIndex publish a container's
 * config and a child's index as composition locals, and applyPaywallAnimationWithStagger adds
 * index × delayBetween to the base delay.
 */
package io.selrator.compose.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.IntOffset
import io.selrator.core.SelraTorLogger
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.roundToInt

/**
 * CompositionLocal for stagger animation context.
 * Provides access to the container's stagger config.
 */
val LocalStaggerAnimationContext = compositionLocalOf<StaggerAnimationContext> { StaggerAnimationContext(null) }

/**
 * CompositionLocal for child index within a container.
 * Used to calculate stagger delay for each child.
 */
val LocalChildIndex = compositionLocalOf<Int> { 0 }

/**
 * Parse stagger configuration from JSON animation object.
 * Format: { stagger: { enabled: 'true', delayBetween: 100 } }
 */
fun parseStaggerConfig(animationObj: JsonObject?): StaggerConfig? {
    // A null animation object means no stagger block was configured.
    if (animationObj == null) return null

    // A missing "stagger" key, or one that is not a JSON object, also yields null.
    val staggerObj = animationObj["stagger"] as? JsonObject ?: return null

    // Handle string "true" or boolean true
    val enabledStr = (staggerObj["enabled"] as? JsonPrimitive)?.contentOrNull
    // contentOrNull gives the text "true" for both a JSON boolean and the string "true".
    // toBooleanStrictOrNull accepts only exact lowercase "true" or "false", so values such as
    // "TRUE" or "1" fall back to false.
    val enabled = enabledStr?.toBooleanStrictOrNull() ?: false

    // Falls back to 100 ms when the key is missing or is not an integer. For example, 100.5 gives
    // null from intOrNull, so the delay becomes 100.
    val delayBetween = (staggerObj["delayBetween"] as? JsonPrimitive)?.intOrNull ?: 100

    // Disabled stagger returns null, so every StaggerConfig built here has enabled = true.
    if (!enabled) return null

    SelraTorLogger.d("AnimationModifiers", "parseStaggerConfig: enabled=$enabled, delayBetween=$delayBetween")

    return StaggerConfig(enabled = true, delayBetween = delayBetween)
}

/**
 * Parse animation config from JSON properties map.
 * Returns null if no animation is configured or mode is "none".
 */
fun parseAnimationConfig(properties: Map<String, JsonElement>): AnimationConfig? {
    // contentOrNull returns null for a JSON null or a non-primitive, so mode can be null even when
    // the key is present.
    val mode = (properties["animationMode"] as? JsonPrimitive)?.contentOrNull
    val preset = (properties["animationPreset"] as? JsonPrimitive)?.contentOrNull

    SelraTorLogger.d("AnimationModifiers", "parseAnimationConfig: mode=$mode, preset=$preset, keys=${properties.keys}")

    // An explicit "none" returns before any stagger parsing is done.
    if (mode == "none") return null

    // Parse stagger config (works for both simple and advanced modes)
    val animationObj = properties["animation"] as? JsonObject
    // Parsed once here so the stagger block is shared by the simple and the advanced result.
    val stagger = parseStaggerConfig(animationObj)

    // Handle simple mode (preset-based)
    if (mode == "simple" || mode == null) {
        // If preset is set but no mode explicit, treat as simple
        if (preset != null) {
            // Reached when the mode is "simple" or absent and a preset name exists. Duration and
            // delay stay null when they are not integers, so the preset defaults apply later.
            SelraTorLogger.d("AnimationModifiers", "parseAnimationConfig: creating simple config for preset=$preset")
            return AnimationConfig(
                mode = "simple",
                preset = preset,
                duration = (properties["animationDuration"] as? JsonPrimitive)?.intOrNull,
                delay = (properties["animationDelay"] as? JsonPrimitive)?.intOrNull,
                easing = (properties["animationEasing"] as? JsonPrimitive)?.contentOrNull,
                stagger = stagger
            )
        }
        // Simple mode without a preset gives no config, even if a stagger block is present.
        // Stagger alone never produces an animation.
        return null
    }

    // Handle advanced mode
    if (mode == "advanced") {
        // Repeats the lookup done for stagger. If "animation" is missing, advanced mode yields
        // null.
        val animationObj = properties["animation"] as? JsonObject ?: return null

        // Parse enter animation
        val enterObj = animationObj["enter"] as? JsonObject
        // An enter block takes priority, so a loop block in the same object is ignored. iterations
        // stays null here, which leaves the preset default in effect.
        if (enterObj != null) {
            return AnimationConfig(
                mode = "advanced",
                preset = (enterObj["type"] as? JsonPrimitive)?.contentOrNull,
                duration = (enterObj["duration"] as? JsonPrimitive)?.intOrNull,
                delay = (enterObj["delay"] as? JsonPrimitive)?.intOrNull,
                easing = (enterObj["easing"] as? JsonPrimitive)?.contentOrNull,
                stagger = stagger
            )
        }

        // Parse loop animation
        val loopObj = animationObj["loop"] as? JsonObject
        if (loopObj != null) {
            // iterations = -1 makes applyPaywallAnimation take its infinite path. The loop "type"
            // fills both preset and type, so the same name selects the preset.
            return AnimationConfig(
                mode = "advanced",
                preset = (loopObj["type"] as? JsonPrimitive)?.contentOrNull,
                loopType = (loopObj["type"] as? JsonPrimitive)?.contentOrNull,
                duration = (loopObj["duration"] as? JsonPrimitive)?.intOrNull,
                easing = (loopObj["easing"] as? JsonPrimitive)?.contentOrNull,
                iterations = -1, // Infinite for loops
                stagger = stagger
            )
        }

        // Advanced mode with neither an enter nor a loop block yields null.
        return null
    }

    // Any other mode string, for example "custom", yields null.
    return null
}

/**
 * Apply paywall animation to a composable modifier.
 * Animates opacity, scale, translation, and rotation based on the preset.
 *
 * @param preset Animation preset name
 * @param duration Animation duration in milliseconds (uses preset default if null)
 * @param delay Animation start delay in milliseconds (uses preset default if null)
 * @param easing Easing function (uses preset default if null)
 * @param iterations Number of iterations (-1 for infinite loop)
 */
@Composable
fun Modifier.applyPaywallAnimation(
    preset: String?,
    duration: Int? = null,
    delay: Int? = null,
    easing: AnimationEasing? = null,
    iterations: Int? = null
): Modifier {
    // Without a preset name the modifier is returned unchanged.
    if (preset == null) return this

    // An unknown preset name also leaves the modifier unchanged.
    val animationPreset = AnimationPresets.get(preset) ?: return this

    // Explicit arguments override the preset defaults one by one. An iterations value of -1
    // selects looping, and any other value selects the one-shot transition.
    val actualDuration = duration ?: animationPreset.duration
    val actualDelay = delay ?: animationPreset.delay
    val actualEasing = easing ?: animationPreset.easing
    val actualIterations = iterations ?: animationPreset.loop
    val isInfinite = actualIterations == -1

    // Get first and last keyframes
    val initialKeyframe = animationPreset.keyframes.firstOrNull() ?: return this
    // An empty keyframe list returns early. With a single keyframe, first and last are the same
    // frame, so nothing moves.
    val finalKeyframe = animationPreset.keyframes.lastOrNull() ?: return this

    // Track animation state
    var hasStarted by remember { mutableStateOf(false) }

    // Animate opacity
    val opacity by animateFloatAsState(
        targetValue = if (hasStarted) finalKeyframe.opacity ?: 1f else initialKeyframe.opacity ?: 1f,
        animationSpec = tween(
            durationMillis = actualDuration,
            easing = actualEasing.toEasing()
        ),
        label = "opacity"
    )

    // Animate scale
    val scale by animateFloatAsState(
        targetValue = if (hasStarted) finalKeyframe.scale ?: 1f else initialKeyframe.scale ?: 1f,
        animationSpec = if (actualEasing == AnimationEasing.SPRING) {
            // The spring spec ignores actualDuration; its length comes from the damping and
            // stiffness values.
            spring(dampingRatio = 0.6f, stiffness = 1500f)
        } else {
            tween(durationMillis = actualDuration, easing = actualEasing.toEasing())
        },
        label = "scale"
    )

    // Animate translation
    val translateX by animateFloatAsState(
        targetValue = if (hasStarted) finalKeyframe.translateX ?: 0f else initialKeyframe.translateX ?: 0f,
        animationSpec = tween(
            durationMillis = actualDuration,
            easing = actualEasing.toEasing()
        ),
        label = "translateX"
    )

    val translateY by animateFloatAsState(
        targetValue = if (hasStarted) finalKeyframe.translateY ?: 0f else initialKeyframe.translateY ?: 0f,
        animationSpec = tween(
            durationMillis = actualDuration,
            easing = actualEasing.toEasing()
        ),
        label = "translateY"
    )

    // Animate rotation
    val rotation by animateFloatAsState(
        targetValue = if (hasStarted) finalKeyframe.rotation ?: 0f else initialKeyframe.rotation ?: 0f,
        animationSpec = tween(
            durationMillis = actualDuration,
            easing = actualEasing.toEasing()
        ),
        label = "rotation"
    )

    // Infinite transition for looping animations
    val infiniteTransition = rememberInfiniteTransition(label = "loopTransition")

    // A loop is animated only for properties that some keyframe defines. Otherwise a remembered
    // constant holds the neutral value, so the modifier chain below can always read .value.
    val loopScale = if (isInfinite && animationPreset.keyframes.any { it.scale != null }) {
        infiniteTransition.animateFloat(
            initialValue = initialKeyframe.scale ?: 1f,
            targetValue = finalKeyframe.scale ?: 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(actualDuration, easing = actualEasing.toEasing()),
                repeatMode = RepeatMode.Reverse
            ),
            label = "loopScale"
        )
    } else {
        // Neutral scale of 1 leaves the size unchanged.
        remember { mutableFloatStateOf(1f) }
    }

    // Swings toward the middle keyframe in half the duration and then reverses. For example, with
    // 3 keyframes size/2 is 1, and with 2 keyframes it is also 1, which is the last keyframe.
    val loopTranslateY = if (isInfinite && animationPreset.keyframes.any { it.translateY != null }) {
        infiniteTransition.animateFloat(
            initialValue = initialKeyframe.translateY ?: 0f,
            targetValue = animationPreset.keyframes.getOrNull(animationPreset.keyframes.size / 2)?.translateY ?: 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(actualDuration / 2, easing = actualEasing.toEasing()),
                repeatMode = RepeatMode.Reverse
            ),
            label = "loopTranslateY"
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }

    // Prefers keyframe 1's translateX and falls back to the middle keyframe. It runs in a quarter
    // of the duration, so a 1000 ms preset swings every 250 ms.
    val loopTranslateX = if (isInfinite && animationPreset.keyframes.any { it.translateX != null }) {
        infiniteTransition.animateFloat(
            initialValue = initialKeyframe.translateX ?: 0f,
            targetValue = animationPreset.keyframes.getOrNull(1)?.translateX
                ?: animationPreset.keyframes.getOrNull(animationPreset.keyframes.size / 2)?.translateX ?: 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(actualDuration / 4, easing = actualEasing.toEasing()),
                repeatMode = RepeatMode.Reverse
            ),
            label = "loopTranslateX"
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }

    // Restart mode jumps back to the initial value after each cycle. When the last keyframe has no
    // rotate, the target is 360, so a 0 to 360 turn repeats seamlessly.
    val loopRotation = if (isInfinite && animationPreset.keyframes.any { it.rotation != null }) {
        infiniteTransition.animateFloat(
            initialValue = initialKeyframe.rotation ?: 0f,
            targetValue = finalKeyframe.rotation ?: 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(actualDuration, easing = actualEasing.toEasing()),
                repeatMode = RepeatMode.Restart
            ),
            label = "loopRotation"
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }

    // Targets the middle keyframe's opacity, then the last keyframe's, then 1. It reverses every
    // half duration.
    val loopOpacity = if (isInfinite && animationPreset.keyframes.any { it.opacity != null }) {
        infiniteTransition.animateFloat(
            initialValue = initialKeyframe.opacity ?: 1f,
            targetValue = animationPreset.keyframes.getOrNull(animationPreset.keyframes.size / 2)?.opacity
                ?: finalKeyframe.opacity ?: 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(actualDuration / 2, easing = actualEasing.toEasing()),
                repeatMode = RepeatMode.Reverse
            ),
            label = "loopOpacity"
        )
    } else {
        remember { mutableFloatStateOf(1f) }
    }

    // Trigger animation after delay
    LaunchedEffect(Unit) {
        // With the Unit key this effect runs once while the modifier stays in composition. A later
        // change to the delay does not restart it. A delay of 0 continues at once.
        delay(actualDelay.toLong())
        // Flipping this switches every animateFloatAsState target from the first keyframe to the
        // last, which starts the one-shot transition.
        hasStarted = true
    }

    // Apply animations; the offset goes before alpha's clipping layer, so a slide is not cut to
    // the component's own box.
    return if (isInfinite) {
        // The loop values do not read hasStarted, so loops run from the first frame regardless of
        // actualDelay.
        this
            .offset { IntOffset(loopTranslateX.value.roundToInt(), loopTranslateY.value.roundToInt()) }
            .alpha(loopOpacity.value)
            .scale(loopScale.value)
            .rotate(loopRotation.value)
    } else {
        // One-shot path; before the delay ends each value sits at its first-keyframe value.
        this
            .offset { IntOffset(translateX.roundToInt(), translateY.roundToInt()) }
            .alpha(opacity)
            .scale(scale)
            .rotate(rotation)
    }
}

/**
 * Apply paywall animation using an AnimationConfig object.
 * This is a convenience overload that extracts fields from the config.
 *
 * @param config AnimationConfig object with animation settings
 * @return Modified composable with animation applied, or unchanged if config is null/none
 */
@Composable
fun Modifier.applyPaywallAnimation(config: AnimationConfig?): Modifier {
    SelraTorLogger.d("AnimationModifiers", "applyPaywallAnimation: config=$config")
    // A null config or the "none" mode leaves the modifier unchanged before any preset lookup.
    if (config == null || config.mode == "none") return this

    // The easing string is converted to AnimationEasing here, and a null result from that
    // conversion lets the preset's easing apply.
    return applyPaywallAnimation(
        preset = config.preset,
        duration = config.duration,
        delay = config.delay,
        easing = AnimationEasing.fromString(config.easing),
        iterations = config.iterations
    )
}

/**
 * Apply paywall animation with stagger delay for a container child.
 * Calculates the delay based on the child's index and the container's stagger config.
 *
 * @param config AnimationConfig object with animation settings (includes stagger config)
 * @param childIndex The index of this child within its container (0-based)
 * @return Modified composable with animation applied
 */
@Composable
fun Modifier.applyPaywallAnimationWithStagger(
    config: AnimationConfig?,
    childIndex: Int
): Modifier {
    // Same early return as the single-config overload.
    if (config == null || config.mode == "none") return this

    // Calculate stagger delay
    val staggerDelay = if (config.stagger?.enabled == true) {
        // For example, childIndex 3 with delayBetween 100 gives 300 ms. Child 0 never gets a
        // stagger delay.
        childIndex * (config.stagger.delayBetween)
    } else {
        0
    }

    // Combine base delay with stagger delay; without an explicit delay the preset's default
    // delay is the base, as in the plain overload.
    val baseDelay = config.delay ?: config.preset?.let { AnimationPresets.get(it)?.delay } ?: 0
    // A base of 200 plus 300 gives 500.
    val totalDelay = baseDelay + staggerDelay

    SelraTorLogger.d("AnimationModifiers", "applyPaywallAnimationWithStagger: childIndex=$childIndex, baseDelay=$baseDelay, staggerDelay=$staggerDelay, totalDelay=$totalDelay")

    return applyPaywallAnimation(
        preset = config.preset,
        duration = config.duration,
        delay = totalDelay,
        easing = AnimationEasing.fromString(config.easing),
        iterations = config.iterations
    )
}

/**
 * Provider composable that establishes stagger animation context for children.
 * Wrap container content with this to enable stagger animations.
 *
 * @param config The container's animation config
 * @param content The container content
 */
@Composable
fun ProvideStaggerAnimation(
    config: AnimationConfig?,
    content: @Composable () -> Unit
) {
    // The flag is true only when a stagger block was parsed, which also means it is enabled.
    val isStaggerEnabled = config?.stagger?.enabled == true
    val context = StaggerAnimationContext(config = config, enabled = isStaggerEnabled)

    // Children composed inside see this context. Outside any provider, they get the default
    // context built with a null config.
    CompositionLocalProvider(LocalStaggerAnimationContext provides context) {
        content()
    }
}

/**
 * Provider composable that sets the child index for stagger delay calculation.
 *
 * @param index The index of this child within its parent container
 * @param content The child element content
 */
@Composable
fun ProvideChildIndex(
    index: Int,
    content: @Composable () -> Unit
) {
    // Outside this provider, LocalChildIndex reads 0, which gives no stagger delay.
    CompositionLocalProvider(LocalChildIndex provides index) {
        content()
    }
}
