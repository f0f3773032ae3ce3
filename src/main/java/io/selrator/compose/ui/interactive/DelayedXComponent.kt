/*
 * Shows a close button that stays hidden behind an optional countdown for a configured number of
 * seconds, then appears and reports a "close" action when tapped. Settings are read from the
 * component's property map on each composition, and a remembered state holds the current phase.
 * One effect steps that phase down once per second, and another copies each phase into
 * PaywallStateManager under keys scoped to the component id. AnimatedContent redraws the button
 * area on every phase change, using an enter transition picked by resolveEnterTransition and a
 * short fade out.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import kotlinx.coroutines.delay

private const val TAG = "DelayedXComponent"

@Composable
fun DelayedXComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (componentId: String, action: String) -> Unit,
    variableResolver: VariableResolver? = null,
) {
    val themeColors = LocalThemeColors.current

    SelraTorLogger.d(TAG, "Rendering delayed-x: ${component.id}")

    // "delay" wins over "delaySeconds" when both are present, and either defaults to 3; toInt
    // truncates, so 2.7 becomes a 2-second countdown.
    val delaySeconds = if (component.properties.containsKey("delay")) {
        PrimitiveHelpers.jsonFloat(component.properties, "delay", 3f).toInt()
    } else {
        PrimitiveHelpers.jsonFloat(component.properties, "delaySeconds", 3f).toInt()
    }
    val showCountdown = PrimitiveHelpers.jsonBool(component.properties, "showCountdown", false)
    val countdownStyle = PrimitiveHelpers.jsonString(component.properties, "countdownStyle", "circular")
    val animationType = PrimitiveHelpers.jsonString(component.properties, "animationType", "scale")
    val disabled = PrimitiveHelpers.jsonBool(component.properties, "disabled", false)
    val buttonSize = PrimitiveHelpers.jsonFloat(component.properties, "buttonSize", 32f)
    val iconSize = PrimitiveHelpers.jsonFloat(component.properties, "iconSize", 16f)
    // With no backgroundColor the circle is half-transparent black; the countdown text falls back
    // to the icon colour at 60% alpha, which in turn falls back to the theme background colour.
    val bgColor = PropertyResolver.resolveFillPropertyColorOrNull(component.properties, "backgroundColor")
        ?: Color.Black.copy(alpha = 0.5f)
    val icColor = PropertyResolver.resolveFillPropertyColorOrNull(component.properties, "iconColor")
        ?: themeColors.background
    val cdTextColor = PropertyResolver.resolveFillPropertyColorOrNull(component.properties, "countdownTextColor")
        ?: icColor.copy(alpha = 0.6f)

    // Without remember keys the initial phase is computed only on first composition, so a later
    // change to the delay does not reset it; a delay of 0 or less starts at Hidden.
    val currentState = remember {
        mutableStateOf<DelayedXState>(
            if (delaySeconds > 0) DelayedXState.Countdown(delaySeconds) else DelayedXState.Hidden
        )
    }

    // Publish the current state to the shared paywall state.
    LaunchedEffect(currentState.value) {
        // The effect restarts on every new phase value; Hidden updates only isVisible, so
        // remainingTime keeps whatever was last written.
        when (val s = currentState.value) {
            is DelayedXState.Countdown -> {
                PaywallStateManager.setState("element:${component.id}.remainingTime", s.seconds)
                PaywallStateManager.setState("element:${component.id}.isVisible", false)
            }
            is DelayedXState.Visible -> {
                PaywallStateManager.setState("element:${component.id}.remainingTime", 0)
                PaywallStateManager.setState("element:${component.id}.isVisible", true)
            }
            is DelayedXState.Hidden -> {
                PaywallStateManager.setState("element:${component.id}.isVisible", false)
            }
        }
    }

    // Count down once per second, then reveal the close button.
    LaunchedEffect(component.id) {
        // When disabled, the phase stays at its initial value and the button is never revealed,
        // though the publishing effect above still runs once for that value.
        if (disabled) return@LaunchedEffect
        var remaining = delaySeconds
        // Traced for a delay of 3: Countdown(3), wait, Countdown(2), wait, Countdown(1), wait,
        // then Visible, so about three seconds in all; for a delay of 0 the loop is skipped and
        // Hidden turns into Visible at once. Keying on component.id keeps recompositions from
        // restarting the count, while a new id starts again from delaySeconds.
        while (remaining > 0) {
            currentState.value = DelayedXState.Countdown(remaining)
            delay(1000)
            remaining--
        }
        currentState.value = DelayedXState.Visible
    }

    // This return comes after both effects are registered, so a disabled component still publishes
    // its state but draws nothing.
    if (disabled) return

    val containerModifier = LayoutEngine.applyCanonicalProperties(modifier, component, true)

    Box(modifier = containerModifier, contentAlignment = Alignment.Center) {
        // transitionSpec runs on every phase change, so each countdown tick also plays the enter
        // transition, not only the final reveal; clip = false keeps content that is still scaling
        // or sliding from being cut off at the container's bounds.
        AnimatedContent(
            targetState = currentState.value,
            transitionSpec = {
                val enter = resolveEnterTransition(animationType)
                val exit = fadeOut(tween(150, 0, FastOutSlowInEasing))
                enter togetherWith exit using SizeTransform(clip = false)
            },
            label = "DelayedXTransition",
        ) { state ->
            when (state) {
                is DelayedXState.Countdown -> {
                    // Style "text" shows plain text such as "3s"; every other value except "none",
                    // including the default "circular", draws the bare number inside a circle of
                    // buttonSize.
                    if (showCountdown && countdownStyle != "none") {
                        if (countdownStyle == "text") {
                            Text(
                                text = "${state.seconds}s",
                                modifier = Modifier.graphicsLayer { alpha = 0.6f },
                                color = cdTextColor,
                                fontSize = 12.sp,
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(buttonSize.dp)
                                    .clip(CircleShape)
                                    .background(bgColor)
                                    .graphicsLayer { alpha = 0.6f },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = state.seconds.toString(),
                                    color = icColor,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    } else {
                        // A spacer the size of the button reserves the same space, so the layout
                        // does not shift when the button appears.
                        Spacer(Modifier.size(buttonSize.dp))
                    }
                }
                is DelayedXState.Visible -> {
                    // Only the Visible phase is clickable; it sends (component.id, "close") to
                    // onAction and leaves the actual closing to the caller.
                    Box(
                        modifier = Modifier
                            .size(buttonSize.dp)
                            .clip(CircleShape)
                            .background(bgColor)
                            .clickable { onAction(component.id, "close") },
                        contentAlignment = Alignment.Center,
                    ) {
                        Canvas(Modifier.size(iconSize.dp)) {
                            // Stroke and inset scale with the canvas: for a canvas 100 px wide the
                            // stroke is 12 px and the inset 15 px, so the diagonals run from
                            // (15,15) to (85,85) and from (85,15) to (15,85), forming an X with
                            // rounded ends.
                            val strokeWidth = size.width * 0.12f
                            val padding = size.width * 0.15f
                            drawLine(
                                color = icColor,
                                start = androidx.compose.ui.geometry.Offset(padding, padding),
                                end = androidx.compose.ui.geometry.Offset(size.width - padding, size.height - padding),
                                strokeWidth = strokeWidth,
                                cap = StrokeCap.Round,
                            )
                            drawLine(
                                color = icColor,
                                start = androidx.compose.ui.geometry.Offset(size.width - padding, padding),
                                end = androidx.compose.ui.geometry.Offset(padding, size.height - padding),
                                strokeWidth = strokeWidth,
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                }
                is DelayedXState.Hidden -> {
                    Spacer(Modifier.size(buttonSize.dp))
                }
            }
        }
    }
}

/**
 * Maps the animationType property to an enter transition, and any unknown value falls back to the
 * same scale animation as "scale".
 */
private fun resolveEnterTransition(animationType: String): EnterTransition {
    // This Float spec is shared by the fade parts; the slide gets its own tween because
    // slideInVertically animates an offset rather than a float.
    val spec = tween<Float>(200, 0, FastOutSlowInEasing)
    // "scale" grows from 80% size while fading in over 200 ms, "slide" drops in from half the
    // content's height above its place, and "none" is a zero-length fade that starts fully opaque,
    // so the content appears at once.
    return when (animationType) {
        "scale" -> scaleIn(tween(200, 0, FastOutSlowInEasing), 0.8f) + fadeIn(spec)
        "fade" -> fadeIn(spec)
        "slide" -> slideInVertically(tween(200, 0, FastOutSlowInEasing)) { -it / 2 } + fadeIn(spec)
        "none" -> fadeIn(tween(0), initialAlpha = 1f)
        else -> scaleIn(tween(200, 0, FastOutSlowInEasing), 0.8f) + fadeIn(spec)
    }
}

/*
 * The class is sealed and private, so a when over these three states can be exhaustive without an
 * else branch, within this file only.
 */
// States of the delayed close button: hidden, visible, or counting down the
// remaining seconds.

private sealed class DelayedXState {
    data object Hidden : DelayedXState()
    data object Visible : DelayedXState()
    data class Countdown(val seconds: Int) : DelayedXState()
}
