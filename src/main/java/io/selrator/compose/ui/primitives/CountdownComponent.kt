/*
 * Renders a paywall countdown timer from a component's JSON properties. It resolves a target
 * instant from `endTime` (a signed relative offset, an ISO instant or a local date-time) or from
 * `duration`, then ticks once per second against the wall clock. Each tick publishes the remaining
 * time to `PaywallStateManager`, and the expiry action fires once when the timer reaches zero. The
 * shared state is held in `remember` (`remainingMs`, `isExpired`, `hasFiredExpired`) and drives
 * three effects and the layout. If any child carries a days/hours/minutes/seconds role, the hybrid
 * layout clones those children with injected values and renders them through `ComponentView`.
 * Otherwise the boxed, text or digital variant is drawn from the private unit, separator and label
 * helpers.
 */
package io.selrator.compose.ui.primitives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.selrator.compose.ui.ColorHelper
import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.FillValue
import io.selrator.core.models.Padding
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.SizeValue
import io.selrator.core.models.TapAction
import io.selrator.core.utils.GsonFactory
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Log tag for the render message and the `expiredAction` parse-failure log.
 */
private const val TAG = "CountdownComponent"

/**
 * CountdownComponent - View-only component for countdown timers.
 *
 * Supports three variants: boxed, text, and digital.
 */
@Composable
fun CountdownComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null,
) {
    // Runs on every recomposition, and `remainingMs` changes each second, so this logs about once
    // per second while the timer runs.
    SelraTorLogger.d(TAG, "Rendering countdown: ${component.id}")

    val themeColors = LocalThemeColors.current

    // End time — resolve template variables (e.g. ${offer.expiresAt})
    val rawEndTimeStr = component.properties["endTime"]?.jsonPrimitive?.content ?: ""
    // Variables are resolved before the target time is parsed, so a template that resolves to a
    // value such as "+1h" is treated as a relative offset; with no resolver the raw string is used
    // as is.
    val endTimeStr = variableResolver?.resolve(rawEndTimeStr) ?: rawEndTimeStr
    // Used only when `endTime` is empty after trimming; a missing or non-integer value becomes 0,
    // which leads to the five-minute fallback.
    val durationSeconds = component.properties["duration"]?.jsonPrimitive?.longOrNull ?: 0L
    // Only "boxed" and "text" are matched below; any other string, including a misspelling,
    // renders the digital variant.
    val variant = component.properties["variant"]?.jsonPrimitive?.content ?: "boxed"

    // Configuration
    val showDays = PrimitiveHelpers.jsonBool(component.properties, "showDays", true)
    val showHours = PrimitiveHelpers.jsonBool(component.properties, "showHours", true)
    val showMinutes = PrimitiveHelpers.jsonBool(component.properties, "showMinutes", true)
    val showSeconds = PrimitiveHelpers.jsonBool(component.properties, "showSeconds", true)
    val showLabels = PrimitiveHelpers.jsonBool(component.properties, "showLabels", true)
    val separator = component.properties["separator"]?.jsonPrimitive?.content ?: ":"
    // `getLabelForUnit` recognises only "full" and "none"; any other value is handled as the short
    // style.
    val labelStyle = component.properties["labelStyle"]?.jsonPrimitive?.content ?: "short" // short, full, none

    val valueFontSize =
        PropertyResolver.extractFloat(component.properties["valueFontSize"]) ?: 32f

    // Resolve valueColor from FillProperty
    val resolvedValueColor = PropertyResolver.resolveFillPropertyColorOrNull(
        component.properties,
        "valueColor",
        themeColors
    )
    // The fill opacity multiplies the colour's own alpha, e.g. alpha 1.0 with opacity 0.5 gives
    // 0.5; if no colour resolves, `valueColor` stays null and falls back to the theme foreground
    // further down.
    val valuePropertyOpacity = PropertyResolver.resolveFillPropertyOpacity(component.properties, "valueColor")
    val valueColor = resolvedValueColor?.copy(alpha = resolvedValueColor.alpha * valuePropertyOpacity)

    // Without an explicit size the label scales with the value, e.g. the default 32 gives 11.2.
    val labelFontSize =
        PropertyResolver.extractFloat(component.properties["labelFontSize"])
            ?: (valueFontSize * 0.35f) // Scaling relative to value

    // Resolve labelColor from FillProperty
    val resolvedLabelColor = PropertyResolver.resolveFillPropertyColorOrNull(
        component.properties,
        "labelColor",
        themeColors
    )
    // Same alpha multiplication as the value colour, but an unresolved label colour falls back to
    // gray rather than to a theme colour.
    val labelPropertyOpacity = PropertyResolver.resolveFillPropertyOpacity(component.properties, "labelColor")
    val labelColor = resolvedLabelColor?.copy(alpha = resolvedLabelColor.alpha * labelPropertyOpacity)
        ?: Color.Gray

    // Resolve unitBoxFill from FillProperty
    val resolvedUnitBoxFillBrush = PropertyResolver.resolveFillPropertyBrush(
        component.properties,
        "unitBoxFill",
        themeColors
    ) ?: SolidColor(themeColors.muted)
    // Without a `unitBoxFill` property the box uses the theme's muted colour.
    val unitBoxFillOpacity = PropertyResolver.resolveFillPropertyOpacity(component.properties, "unitBoxFill")
    // Opacity is applied only to solid colors (by modifying alpha)
    val unitBoxFill: Brush = if (unitBoxFillOpacity < 1f && resolvedUnitBoxFillBrush is SolidColor) {
        // Only a solid colour can take the opacity, e.g. alpha 0.8 with opacity 0.5 gives 0.4;
        // gradient brushes pass through unchanged and ignore the opacity.
        SolidColor(resolvedUnitBoxFillBrush.value.copy(alpha = resolvedUnitBoxFillBrush.value.alpha * unitBoxFillOpacity))
    } else {
        resolvedUnitBoxFillBrush
    }

    // Corner radius in dp for boxed units, defaulting to 12; the hybrid layout also injects it
    // into children that have no corner radius.
    val unitBoxBorderRadius =
        PropertyResolver.extractFloat(component.properties["unitBoxBorderRadius"]) ?: 12f
    // Inner padding of each boxed unit, with 12 and 16 as fallbacks; hybrid children that lack
    // their own layout padding receive this value too.
    val unitBoxPaddingResult = PropertyResolver.resolveSpacingFromJson(
        component.properties["unitBoxPadding"],
        12f,
        16f,
        12f,
        16f
    )

    // Left null when unset, in which case the separator takes the text colour at 60 percent of its
    // alpha.
    val separatorColor = PropertyResolver.resolveFillPropertyColorOrNull(
        component.properties,
        "separatorColor",
        themeColors
    )

    // Shown only by the digital variant once expired; the boxed, text and hybrid layouts show
    // zeros instead.
    val expiredText = component.properties["expiredText"]?.jsonPrimitive?.content ?: "00:00:00"
    val expiredActionElement = component.properties["expiredAction"]
    // Keyed on the JSON element, so Gson parses it only when the element changes, not on every
    // tick; a parse failure is logged and yields null, which makes expiry report a plain "expired"
    // action.
    val expiredAction = remember(expiredActionElement) {
        expiredActionElement?.let {
            try {
                GsonFactory.create().fromJson(it.toString(), TapAction::class.java)
            } catch (e: Exception) {
                SelraTorLogger.e(TAG, "Failed to parse expiredAction: ${e.message}", e)
                null
            }
        }
    }

    // Value font styles
    val valueFontWeightStr =
        component.properties["valueFontWeight"]?.jsonPrimitive?.contentOrNull ?: "bold"
    // The weight string defaults to "bold"; the raw string is also kept for injection into hybrid
    // children.
    val valueFontWeight = PropertyResolver.resolveFontWeight(valueFontWeightStr)

    // Resolve font family: explicit fontFamily, otherwise monospace
    val fontFamily = if (component.properties["fontFamily"] != null) {
        // Without an explicit `fontFamily` the digits use monospace, so each digit has the same
        // width and the text does not shift as the values change.
        PropertyResolver.resolveFontFamily(component.properties)
    } else {
        PropertyResolver.resolveFontFamilyFromString("monospace")
    }

    // Spacing in dp between units, defaulting to 8; the text variant doubles it.
    val gap = PrimitiveHelpers.jsonFloat(component.properties, "gap", 8f)

    // Keyed on the resolved string and the duration, so the target is computed once and does not
    // slide forward on recomposition; relative offsets and the fallbacks count from the moment of
    // that first computation.
    val targetTimeMs = remember(endTimeStr, durationSeconds) {
        val s = endTimeStr.trim()
        if (s.startsWith("+") || s.startsWith("-")) {
            // Relative time parsing (e.g., "+24h", "-1d")
            val regex = Regex("([+-]?\\d+)([smhdwMy])")
            var durationMs = 0L
            var matched = false
            regex.findAll(s).forEach { match ->
                matched = true
                // A digit run too long for a Long parses to null and contributes 0.
                val value = match.groupValues[1].toLongOrNull() ?: 0L
                val unit = match.groupValues[2]
                val unitMs = when (unit) {
                    "s" -> 1000L
                    "m" -> 60_000L
                    "h" -> 3_600_000L
                    "d" -> 86_400_000L
                    "w" -> 604_800_000L
                    "M" -> 2_592_000_000L
                    "y" -> 31_536_000_000L
                    else -> 1000L
                }
                durationMs += value * unitMs
            }
            if (matched) {
                // The offset is added to the current clock, so a negative total such as "-1d"
                // produces an already-expired timer.
                System.currentTimeMillis() + durationMs
            } else {
                // A signed string with no valid token, e.g. "+abc", falls back to five minutes
                // from now.
                System.currentTimeMillis() + 5 * 60_000L
            }
        } else if (s.isNotEmpty()) {
            // Absolute ISO timestamp parsing
            try {
                // `Instant.parse` needs a trailing Z or offset; a timestamp without one throws and
                // goes to the local date-time parse below.
                Instant.parse(s).toEpochMilli()
            } catch (e: Exception) {
                try {
                    // A timestamp without an offset is read in the device's default time zone, so
                    // the same string ends at different instants in different zones.
                    LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                } catch (e2: Exception) {
                    // Any string that neither parser accepts also counts down five minutes from
                    // now.
                    System.currentTimeMillis() + 5 * 60_000L
                }
            }
        } else {
            // Use duration fallback
            if (durationSeconds > 0) {
                // A duration is given in seconds, e.g. 90 gives now + 90,000 ms.
                System.currentTimeMillis() + durationSeconds * 1000
            } else {
                System.currentTimeMillis() + 5 * 60_000L
            }
        }
    }

    // Clamped at zero so a past target never yields negative components; the initial value is
    // computed once at first composition.
    var remainingMs by remember { mutableStateOf(max(0, targetTimeMs - System.currentTimeMillis())) }
    // Starts true when the target has already passed, so the expiry effect below fires on the
    // first frame.
    var isExpired by remember { mutableStateOf(remainingMs <= 0) }
    // Guards the expiry action so it fires at most once while this composable stays in the
    // composition.
    var hasFiredExpired by remember { mutableStateOf(false) }

    // Countdown timer logic and state reporting
    val totalSeconds = remainingMs / 1000
    // Worked example: 93,784,000 ms gives 93,784 seconds, which splits into 1 day, 2 hours (7,384
    // / 3,600), 3 minutes (184 / 60) and 4 seconds.
    val days = totalSeconds / (24 * 3600)
    val hours = (totalSeconds % (24 * 3600)) / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60

    // Keyed on `remainingMs` and `isExpired`, so all keys under "element:<id>." are republished
    // every tick and once more when the timer expires.
    LaunchedEffect(remainingMs, isExpired) {
        PaywallStateManager.updateState("element:${component.id}.remainingMs", remainingMs)
        PaywallStateManager.updateState("element:${component.id}.isExpired", isExpired)
        PaywallStateManager.updateState("element:${component.id}.days", days)
        PaywallStateManager.updateState("element:${component.id}.hours", hours)
        PaywallStateManager.updateState("element:${component.id}.minutes", minutes)
        PaywallStateManager.updateState("element:${component.id}.seconds", seconds)
        PaywallStateManager.updateState("element:${component.id}.totalSeconds", totalSeconds)
        
        // The days field is added only while days are above zero, e.g. "01:02:03:04" versus
        // "02:03:04".
        val formattedTime = if (days > 0) {
            String.format("%02d:%02d:%02d:%02d", days, hours, minutes, seconds)
        } else {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        }
        PaywallStateManager.updateState("element:${component.id}.formattedTime", formattedTime)
    }

    // Restarts whenever `isExpired` changes and acts only on the transition to true; a configured
    // action other than "none" is encoded via `ComponentView.encodeActionString`, otherwise the
    // plain string "expired" goes to `onAction` with the component id.
    LaunchedEffect(isExpired) {
        if (isExpired && !hasFiredExpired) {
            hasFiredExpired = true
            val actionType = expiredAction?.type
            if (expiredAction != null && actionType != null && actionType != "none") {
                val actionStr = ComponentView.encodeActionString(expiredAction, actionType)
                onAction(component.id, actionStr)
            } else {
                onAction(component.id, "expired")
            }
        }
    }

    // Each tick recomputes the remainder from the wall clock instead of subtracting 1,000, so late
    // delays do not accumulate drift. The loop ends at zero and sets `isExpired`, which triggers
    // the expiry effect. It is cancelled when the composable leaves the composition or the target
    // changes.
    LaunchedEffect(targetTimeMs) {
        // A new target starts the count again, even after an earlier target expired.
        remainingMs = max(0, targetTimeMs - System.currentTimeMillis())
        isExpired = remainingMs <= 0
        while (remainingMs > 0) {
            delay(1000)
            remainingMs = max(0, targetTimeMs - System.currentTimeMillis())
            if (remainingMs <= 0) {
                isExpired = true
            }
        }
    }

    // Colors — use resolved value color, fall back to theme foreground
    val effectiveTextColor = valueColor ?: themeColors.foreground
    // Separator defaults to a softer version of the text color
    val effectiveSeparatorColor = separatorColor ?: effectiveTextColor.copy(alpha = effectiveTextColor.alpha * 0.6f)

    // Apply canonical properties
    var containerModifier = LayoutEngine.applyCanonicalProperties(modifier, component, isPrimitive = false)

    // Explicit handling for width: fill (stretch to parent)
    // Only a text width equal to "fill" (case-insensitive) stretches the container; other width
    // values are left to `applyCanonicalProperties`.
    when (val w = component.size?.width) {
        is SizeValue.Text -> {
            if (w.value.lowercase(Locale.ROOT) == "fill") {
                containerModifier = containerModifier.fillMaxWidth()
            }
        }
        else -> {}
    }

    // Check if any children have explicit roles assigned (e.g. "days", "hours").
    // If so, use per-child targeting. Otherwise, fall back to hardcoded logic.
    val roleNames = setOf("days", "hours", "minutes", "seconds")
    // A role comes from the typed field or else from the "role" property; children whose role is
    // not a time unit are left out. Having any matching child switches to the hybrid layout
    // whatever the variant.
    val hybridChildren = component.children?.filter { child ->
        val role = child.role ?: child.properties["role"]?.jsonPrimitive?.contentOrNull
        role in roleNames
    } ?: emptyList()

    // Dynamic hybrid flow: use children with roles as visual tokens.
    // If no children have roles, fall back to hardcoded behavior.
    if (hybridChildren.isNotEmpty()) {
        // The hybrid path receives no `show*` flags or `expiredText`; which units appear depends
        // only on which role children exist and are visible.
        HybridCountdownLayout(
            component = component,
            children = hybridChildren,
            days = days,
            hours = hours,
            minutes = minutes,
            seconds = seconds,
            showLabels = showLabels,
            labelStyle = labelStyle,
            separator = separator,
            effectiveSeparatorColor = effectiveSeparatorColor,
            valueFontSize = valueFontSize,
            fontWeight = valueFontWeight,
            valueFontWeightStr = valueFontWeightStr,
            valueColorElement = component.properties["valueColor"],
            labelFontSize = labelFontSize,
            labelColorElement = component.properties["labelColor"],
            unitBoxFill = unitBoxFill,
            unitBoxBorderRadius = unitBoxBorderRadius,
            unitBoxPaddingResult = unitBoxPaddingResult,
            gap = gap,
            configuration = configuration,
            onAction = onAction,
            variableResolver = variableResolver,
            modifier = containerModifier
        )
    } else if (variant == "boxed") {
        // Flexbox-like layout
        Row(
            modifier = containerModifier,
            horizontalArrangement = Arrangement.spacedBy(gap.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The days box appears only while at least one whole day remains, so it drops out once
            // under 24 hours.
            if (showDays && days > 0) {
                timeUnit(
                    unitBoxBorderRadius = unitBoxBorderRadius,
                    unitBoxFill = unitBoxFill,
                    unitBoxPaddingResult = unitBoxPaddingResult,
                    showLabels = showLabels,
                    labelFontSize = labelFontSize,
                    labelColor = labelColor,
                    valueFontSize = valueFontSize,
                    effectiveTextColor = effectiveTextColor,
                    valueFontWeight = valueFontWeight,
                    fontFamily = fontFamily,
                    value = days,
                    label = getLabelForUnit(labelStyle, "days"),
                    show = true
                )
                // Separator after days
                timeSeparator(valueFontSize, separator, effectiveSeparatorColor, valueFontWeight)
            }
            // All boxed units share one weight in the row, so the visible units split the width
            // equally.
            if (showHours) {
                timeUnit(
                    unitBoxBorderRadius = unitBoxBorderRadius,
                    unitBoxFill = unitBoxFill,
                    unitBoxPaddingResult = unitBoxPaddingResult,
                    showLabels = showLabels,
                    labelFontSize = labelFontSize,
                    labelColor = labelColor,
                    valueFontSize = valueFontSize,
                    effectiveTextColor = effectiveTextColor,
                    valueFontWeight = valueFontWeight,
                    fontFamily = fontFamily,
                    value = hours,
                    label = getLabelForUnit(labelStyle, "hours"),
                    show = true
                )
                // Separator after the hours box, added only if a minutes or seconds box follows.
                if (showMinutes || showSeconds) {
                    timeSeparator(valueFontSize, separator, effectiveSeparatorColor, valueFontWeight)
                }
            }
            if (showMinutes) {
                timeUnit(
                    unitBoxBorderRadius = unitBoxBorderRadius,
                    unitBoxFill = unitBoxFill,
                    unitBoxPaddingResult = unitBoxPaddingResult,
                    showLabels = showLabels,
                    labelFontSize = labelFontSize,
                    labelColor = labelColor,
                    valueFontSize = valueFontSize,
                    effectiveTextColor = effectiveTextColor,
                    valueFontWeight = valueFontWeight,
                    fontFamily = fontFamily,
                    value = minutes,
                    label = getLabelForUnit(labelStyle, "minutes"),
                    show = true
                )
                // The minutes separator is drawn only if a seconds box follows, so the row never
                // ends with a trailing separator.
                if (showSeconds) {
                    timeSeparator(valueFontSize, separator, effectiveSeparatorColor, valueFontWeight)
                }
            }
            if (showSeconds) {
                timeUnit(
                    unitBoxBorderRadius = unitBoxBorderRadius,
                    unitBoxFill = unitBoxFill,
                    unitBoxPaddingResult = unitBoxPaddingResult,
                    showLabels = showLabels,
                    labelFontSize = labelFontSize,
                    labelColor = labelColor,
                    valueFontSize = valueFontSize,
                    effectiveTextColor = effectiveTextColor,
                    valueFontWeight = valueFontWeight,
                    fontFamily = fontFamily,
                    value = seconds,
                    label = getLabelForUnit(labelStyle, "seconds"),
                    show = true
                )
            }
        }
    } else if (variant == "text") {
        // The text variant spaces its units at twice the gap, e.g. 8 becomes 16 dp.
        Row(
            modifier = containerModifier,
            horizontalArrangement = Arrangement.spacedBy((gap * 2).dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Days are passed with show false while zero days remain, so the row starts at hours.
            timeText(
                valueFontSize  = valueFontSize, 
                effectiveTextColor  = effectiveTextColor,
                 valueFontWeight = valueFontWeight,  
                 fontFamily = fontFamily,
                 labelFontSize = labelFontSize,
                 labelColor = labelColor,
                 labelStyle = labelStyle,
                 value = days, 
                 unit = "days",
                 show = showDays && days > 0
            )
            
            // Hours, minutes and seconds are each controlled only by their own flag; a hidden unit
            // draws nothing, so the doubled gap separates only the units shown.
            timeText(
                valueFontSize  = valueFontSize, 
                effectiveTextColor  = effectiveTextColor,
                 valueFontWeight = valueFontWeight,  
                 fontFamily = fontFamily,
                 labelFontSize = labelFontSize,
                 labelColor = labelColor,
                 labelStyle = labelStyle,
                 value = hours, 
                 unit = "hours",
                 show = showHours
            )
            
            timeText(
                valueFontSize  = valueFontSize, 
                effectiveTextColor  = effectiveTextColor,
                 valueFontWeight = valueFontWeight,  
                 fontFamily = fontFamily,
                 labelFontSize = labelFontSize,
                 labelColor = labelColor,
                 labelStyle = labelStyle,
                 value = minutes, 
                 unit = "minutes",
                 show = showMinutes
            )
            
            timeText(
                valueFontSize  = valueFontSize, 
                effectiveTextColor  = effectiveTextColor,
                 valueFontWeight = valueFontWeight,  
                 fontFamily = fontFamily,
                 labelFontSize = labelFontSize,
                 labelColor = labelColor,
                 labelStyle = labelStyle,
                 value = seconds, 
                 unit = "seconds",
                 show = showSeconds
            )
        }
    } else {
        // digital variant or default
        val displayText = String.format("%02d${separator}%02d${separator}%02d", days * 24 + hours, minutes, seconds)
        
        // Days are not shown on their own; whole days count into the hours, so 1 day and 2 hours
        // shows 26.
        Box(
            modifier = containerModifier,
            contentAlignment = Alignment.Center
        ) {
            // Once expired, the configured `expiredText` replaces the zeroed digits.
            BasicText(
                text = if (isExpired) expiredText else displayText,
                style = TextStyle(
                    color = effectiveTextColor,
                    fontSize = valueFontSize.sp,
                    fontWeight = valueFontWeight,
                    fontFamily = fontFamily
                )
            )
        }
    }
}

/**
 * Hybrid Countdown Layout.
 * Renders each time unit (days/hours/min/sec) as a weighted cell in a row,
 * with separator text between rendered cells.
 * Child roles (days/hours/minutes/seconds) are matched to time values and
 * injected into cloned children so reused subtree positions show fresh data.
 */
@Composable
private fun HybridCountdownLayout(
    component: PaywallComponent,
    children: List<PaywallComponent>,
    days: Long,
    hours: Long,
    minutes: Long,
    seconds: Long,
    showLabels: Boolean,
    labelStyle: String,
    separator: String,
    effectiveSeparatorColor: Color,
    valueFontSize: Float,
    fontWeight: FontWeight?,
    valueFontWeightStr: String,
    valueColorElement: kotlinx.serialization.json.JsonElement?,
    labelFontSize: Float,
    labelColorElement: kotlinx.serialization.json.JsonElement?,
    unitBoxFill: Brush,
    unitBoxBorderRadius: Float,
    unitBoxPaddingResult: PropertyResolver.SpacingResult,
    gap: Float,
    configuration: PaywallConfiguration,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver?,
    modifier: Modifier
) {
    // Map role names to time values and child components.
    // Children are matched by their "role" property ("days", "hours", "minutes", "seconds").
    val roleValueMap = mapOf(
        "days" to days,
        "hours" to hours,
        "minutes" to minutes,
        "seconds" to seconds
    )
    // Keyed by role; when two children share a role, the later one wins. Unmatched children have
    // already been filtered out, so the empty-string key does not occur here.
    val childByRole = children.associateBy { child ->
        child.role ?: child.properties["role"]?.jsonPrimitive?.contentOrNull ?: ""
    }

    // The row uses the same gap and centring as the boxed variant.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(gap.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Units always render from days down to seconds, whatever order the children appear in.
        val orderedRoles = listOf("days", "hours", "minutes", "seconds")
        var renderedCount = 0
        for (role in orderedRoles) {
            val child = childByRole[role] ?: continue
            // Hidden children are skipped before the counter increments, so they add no separator.
            if (!child.visible) continue

            val value = roleValueMap[role] ?: 0L
            val labelText = getLabelForUnit(labelStyle, role)
            val clonedChild = cloneChildWithInjectedValues(
                child = child,
                value = value,
                label = labelText,
                valueFontSize = valueFontSize,
                valueFontWeightStr = valueFontWeightStr,
                valueColorElement = valueColorElement,
                labelFontSize = labelFontSize,
                labelColorElement = labelColorElement,
                showLabels = showLabels,
                unitBoxFill = unitBoxFill,
                unitBoxBorderRadius = unitBoxBorderRadius,
                unitBoxPaddingResult = unitBoxPaddingResult,
            )
            // Separators go only between rendered cells, never before the first one.
            if (renderedCount > 0) {
                timeSeparator(valueFontSize, separator, effectiveSeparatorColor, fontWeight)
            }
            // Equal weights split the row evenly; the zero minimum width and clipping keep wide
            // content inside its own cell instead of pushing siblings.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = 0.dp)
                    .clip(RectangleShape),
                contentAlignment = Alignment.TopStart
            ) {
                // The clone goes through the general renderer with the same action callback and
                // resolver, so any actions it carries still reach `onAction`.
                ComponentView.RenderComponent(clonedChild, configuration, onAction, variableResolver)
            }
            renderedCount++
        }
    }
}

/**
 * Clone a boxed-unit child and inject dynamic time-unit values into it.
 *
 * Grandchildren with role "value" or "label" receive the computed value or label text.
 */
private fun cloneChildWithInjectedValues(
    child: PaywallComponent,
    value: Long,
    label: String,
    valueFontSize: Float,
    valueFontWeightStr: String,
    valueColorElement: kotlinx.serialization.json.JsonElement?,
    labelFontSize: Float,
    labelColorElement: kotlinx.serialization.json.JsonElement?,
    showLabels: Boolean,
    unitBoxFill: Brush,
    unitBoxBorderRadius: Float,
    unitBoxPaddingResult: PropertyResolver.SpacingResult,
): PaywallComponent {
    // Only direct grandchildren are inspected; deeper descendants and grandchildren with other
    // roles are copied unchanged, and a child with no children stays null.
    val clonedChildren = child.children?.map { grandchild ->
        when (grandchild.role ?: grandchild.properties["role"]?.jsonPrimitive?.contentOrNull) {
            "value" -> {
                // Inject dynamic value — preserve user-specified font properties from template
                grandchild.copy(
                    properties = buildJsonObject {
                        // All template properties are copied first so that the entries put after
                        // them override them; "text" is always replaced.
                        grandchild.properties.forEach { (k, v) -> put(k, v) }
                        // Padded to two digits, e.g. 7 becomes "07"; values of 100 or more keep
                        // every digit.
                        put("text", String.format("%02d", value))
                        if (!grandchild.properties.containsKey("fontSize")) {
                            // Component-level styling is added only where the template leaves a
                            // key unset, so template settings win.
                            put("fontSize", valueFontSize)
                        }
                        if (!grandchild.properties.containsKey("fontWeight")) {
                            put("fontWeight", valueFontWeightStr)
                        }
                        // The raw JSON element is passed through, keeping the fill-property form
                        // the renderer resolves, instead of a resolved Color.
                        if (!grandchild.properties.containsKey("textColor") && valueColorElement != null) {
                            put("textColor", valueColorElement)
                        }
                    }
                )
            }
            "label" -> {
                // Inject label text — preserve user-specified font properties from template
                grandchild.copy(
                    visible = showLabels,
                    properties = buildJsonObject {
                        grandchild.properties.forEach { (k, v) -> put(k, v) }
                        // The label text comes from `getLabelForUnit`, so it is empty under the
                        // "none" style even while visible.
                        put("text", label)
                        if (!grandchild.properties.containsKey("fontSize")) {
                            put("fontSize", labelFontSize)
                        }
                        if (!grandchild.properties.containsKey("textColor") && labelColorElement != null) {
                            put("textColor", labelColorElement)
                        }
                    }
                )
            }
            else -> grandchild
        }
    }

    // Inject unitBoxFill, unitBoxBorderRadius, and unitBoxPadding ONLY if child lacks its own
    val unitBoxFillColor = (unitBoxFill as? SolidColor)?.value
    // Only a solid fill converts to hex; for a gradient this is null and no fill is injected.
    val unitBoxFillHex = unitBoxFillColor?.let { ColorHelper.toHexString(it) }
    // The appearance is kept as is only when the child has both a fill and a corner radius;
    // otherwise the missing piece is filled in from the component-level unit box settings.
    val clonedAppearance = if (child.appearance.fill != null && child.appearance.effectiveCornerRadius != null) {
        child.appearance
    } else {
        child.appearance.copy(
            fill = child.appearance.fill ?: unitBoxFillHex?.let { FillValue("color", it, it) },
            cornerRadius = child.appearance.effectiveCornerRadius ?: unitBoxBorderRadius
        )
    }
    // Padding is injected only when the child has none; any explicit padding, even zero, is kept.
    val clonedLayout = if (child.layout.padding == null) {
        child.layout.copy(
            padding = Padding(
                top = unitBoxPaddingResult.top,
                right = unitBoxPaddingResult.right,
                bottom = unitBoxPaddingResult.bottom,
                left = unitBoxPaddingResult.left
            )
        )
    } else {
        child.layout
    }

    // `copy` produces a new component for each render pass, so the next tick injects fresh values
    // into the same template.
    return child.copy(
        children = clonedChildren,
        appearance = clonedAppearance,
        layout = clonedLayout
    )
}

/**
 * Draws one boxed unit as a weighted column: a rounded, shadowed box holding the two-digit value,
 * with an optional uppercase label beneath it.
 */
@Composable
private fun RowScope.timeUnit(
    unitBoxBorderRadius: Float,
    unitBoxFill: Brush,
    unitBoxPaddingResult: PropertyResolver.SpacingResult,
    showLabels: Boolean,
    labelFontSize: Float,
    labelColor: Color,
    valueFontSize: Float,
    effectiveTextColor: Color,
    valueFontWeight: FontWeight?,
    fontFamily: FontFamily?,
    value: Long,
    label: String,
    show: Boolean
) {
    // Every caller passes true, so the unit is always drawn; the days unit is gated by the caller
    // instead.
    if (!show) return

    // The weight, zero minimum width and clip match the hybrid cells, keeping boxed units equal in
    // width.
    Column(
        modifier = Modifier
            .weight(1f)
            .defaultMinSize(minWidth = 0.dp)
            .clip(RectangleShape),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Unit box
        Box(
            modifier = Modifier
                .widthIn(min = 48.dp)
                .shadow(4.dp, RoundedCornerShape(unitBoxBorderRadius.dp))
                .clip(RoundedCornerShape(unitBoxBorderRadius.dp))
                .background(unitBoxFill)
                .padding(
                    start = unitBoxPaddingResult.left.dp,
                    end = unitBoxPaddingResult.right.dp,
                    top = unitBoxPaddingResult.top.dp,
                    bottom = unitBoxPaddingResult.bottom.dp
                ),
            contentAlignment = Alignment.Center
        ) {
            // Limited to one line with an ellipsis, so a large font in a narrow cell truncates
            // rather than wrapping.
            Text(
                text = String.format("%02d", value),
                color = effectiveTextColor,
                fontSize = valueFontSize.sp,
                fontWeight = valueFontWeight,
                fontFamily = fontFamily,
                lineHeight = (valueFontSize * 1.2f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Label (below box)
        if (showLabels && label.isNotEmpty()) {
            // An empty label, as produced by the "none" style, skips both the spacer and the text.
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = label.uppercase(),
                color = labelColor,
                fontSize = labelFontSize.sp,
                letterSpacing = 0.05.em,
                lineHeight = (labelFontSize * 1.2f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Separator text uses the value size and weight but not its font family.
 */
@Composable
private fun timeSeparator(
    valueFontSize: Float,
    separator: String,
    effectiveSeparatorColor: Color,
    valueFontWeight: FontWeight?
) {
    Text(
        text = separator,
        color = effectiveSeparatorColor,
        fontSize = valueFontSize.sp,
        fontWeight = valueFontWeight
    )
}

/**
 * Draws a unit as inline text: the unpadded number followed by its uppercase label, aligned to the
 * bottom.
 */
@Composable
private fun RowScope.timeText(
    valueFontSize: Float,
    effectiveTextColor: Color,
    valueFontWeight: FontWeight?,
    fontFamily: FontFamily?,
    labelFontSize: Float,
    labelColor: Color,
    labelStyle: String,
    value: Long,
    unit: String,
    show: Boolean
) {
    // When `show` is false the unit draws nothing and takes no space in the row.
    if (!show) return
    // Zero days are also skipped here, even if `show` is true.
    if (value <= 0L && unit == "days") return  // skip empty days

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Unlike the boxed units, the value is not zero-padded, e.g. 5 stays "5".
        Text(
            text = value.toString(),
            color = effectiveTextColor,
            fontSize = valueFontSize.sp,
            fontWeight = valueFontWeight,
            fontFamily = fontFamily,
            lineHeight = (valueFontSize * 1.2f).sp
        )
        // A leading space separates number and label, e.g. "5 HRS"; under the "none" style this
        // draws only the space.
        Text(
            text = (" " + getLabelForUnit(labelStyle, unit)).uppercase(),
            color = labelColor,
            fontSize = labelFontSize.sp,
            letterSpacing = 0.05.em,
            lineHeight = (labelFontSize * 1.2f).sp
        )
    }
}

/**
 * Helper to get label based on style
 */
private fun getLabelForUnit(labelStyle: String, unit: String): String {
    // Maps a unit name to display text: "full" gives whole words, "none" gives an empty string,
    // and any other style gives the short forms.
    if (labelStyle == "full") {
        return when (unit) {
            "days" -> "Days"
            "hours" -> "Hours"
            "minutes" -> "Minutes"
            "seconds" -> "Seconds"
            else -> unit
        }
    }
    // An empty result hides boxed labels and hybrid label text; with the short style an unknown
    // unit becomes its first letter uppercased.
    if (labelStyle == "none") return ""

    // short
    return when (unit) {
        "days" -> "Days"
        "hours" -> "Hrs"
        "minutes" -> "Min"
        "seconds" -> "Sec"
        else -> unit.take(1).uppercase()
    }
}
