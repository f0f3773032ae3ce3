/*
 * Renders a paywall checkbox whose checked value lives in PaywallStateManager under the key
 * "element:<id>.isChecked" rather than in local Compose state. CheckboxComponent reads styling
 * properties with defaults, resolves brushes and colors, collects the state flow and seeds it once
 * with defaultValue. If the component has a stack child, the control is laid out in a Row beside
 * that stack's rendered label, with an optional full-size shape child painted behind both. Without
 * a stack child, only the control is drawn, centered. CheckboxControl draws the box and reports a
 * toggle upward, where the new value is stored and onAction is called.
 */
package io.selrator.compose.ui.interactive

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.selrator.compose.ui.ColorHelper
import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.containers.ContainerHelpers
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

/**
 * Renders a `checkbox` component
 *
 * Supports:
 * - Layered structure (Shape + Stack children)
 * - Size properties (sm/md/lg, small/medium/large)
 * - Label position (left/right)
 * - Styling (backgrounds, colors, borders)
 * - Variants (default/filled/outlined)
 * - Check icons (check/circle/cross)
 * - Selected/unselected backgrounds
 */
@Composable
fun CheckboxComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // The theme colors supply every fallback below: primary for the checked fill, border for the
    // unchecked outline and primaryForeground for the check mark.
    val colors = LocalThemeColors.current

    // Debug: Log component details
    Log.d("SelraTor:Checkbox", "Rendering: id=${component.id.take(12)}")
    Log.d("SelraTor:Checkbox", "  children count: ${component.children?.size ?: 0}")

    // Each child's type is what the lookups below use to pick the background shape and the content
    // stack.
    component.children?.forEachIndexed { index, child ->
        Log.d("SelraTor:Checkbox", "  Child[$index]: id=${child.id.take(12)}, type=${child.type}, role=${child.role}")
    }

    // Read properties
    val defaultChecked = PrimitiveHelpers.jsonBool(component.properties, "defaultValue", false)
    // Only the exact value "left" puts the label first; any other labelPosition, including a
    // misspelled one, gives the checkbox-then-label layout.
    val labelPosition = PrimitiveHelpers.jsonString(component.properties, "labelPosition", "right")
    // Size accepts both short and long names: "sm" or "small" gives 18dp, "lg" or "large" gives
    // 28dp, and anything else, including "md", gives 22dp.
    val size = PrimitiveHelpers.jsonString(component.properties, "size", "md")
    val variant = PrimitiveHelpers.jsonString(component.properties, "variant", "default")
    val checkIcon = PrimitiveHelpers.jsonString(component.properties, "checkIcon", "check")
    val disabled = PrimitiveHelpers.jsonBool(component.properties, "disabled", false)

    // Size
    val checkboxSize = when (size) {
        "small", "sm" -> 18.dp
        "large", "lg" -> 28.dp
        else -> 22.dp
    }

    // Colors
    val checkedBgBrush = PropertyResolver.resolveFillPropertyBrush(
        properties = component.properties,
        fillKey = "checkedBackgroundFill",
        legacyPropertyName = null,
        defaultBrush = SolidColor(colors.primary),
        themeColors = colors
    )

    // The unchecked fill defaults to transparent, so an unchecked box shows only its border.
    val uncheckedBgBrush = PropertyResolver.resolveFillPropertyBrush(
        properties = component.properties,
        fillKey = "uncheckedFill",
        legacyPropertyName = null,
        defaultBrush = SolidColor(Color.Transparent),
        themeColors = colors
    )

    // The theme border color is used both when the key is absent and when ColorHelper.parseColor
    // returns null for the stored value.
    val uncheckedBorderColor = component.properties["uncheckedColor"]?.let {
        ColorHelper.parseColor(PropertyResolver.extractString(it) ?: "") ?: colors.border
    } ?: colors.border

    val checkColor = component.properties["checkColor"]?.let {
        ColorHelper.parseColor(PropertyResolver.extractString(it) ?: "") ?: colors.primaryForeground
    } ?: colors.primaryForeground

    // State management
    val stateKey = "element:${component.id}.isChecked"
    // Keying remember on stateKey reuses one flow across recompositions and fetches a new one only
    // when the component id changes.
    val stateFlow = remember(stateKey) { PaywallStateManager.getStateFlow(stateKey) }
    // The stored value is read as Any?, so a non-Boolean value under this key makes isChecked fall
    // back to defaultChecked on the next line.
    val stateValue by stateFlow.collectAsState<Any?>()

    // Use state manager value, or fall back to default
    val isChecked = stateValue as? Boolean ?: defaultChecked

    // Initialize state
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, and the null check keeps any
        // value already stored under the key instead of resetting it to the default.
        if (PaywallStateManager.getState<Any?>(stateKey) == null) {
            // Before this write lands, isChecked already equals defaultChecked through the
            // fallback, so the first frame and the seeded state agree.
            PaywallStateManager.updateState(stateKey, defaultChecked)
        }
    }

    // Find structured children
    val backgroundShape = component.children?.firstOrNull { child ->
        child.type.lowercase() == "shape" &&
        ContainerHelpers.shouldFillWidth(child) &&
        ContainerHelpers.shouldFillHeight(child)
    }

    // The first stack child, matched case-insensitively, becomes the label content, and its
    // presence alone selects the layered layout; the background must be a "shape" child that fills
    // both width and height.
    val contentContainer = component.children?.firstOrNull { child ->
        child.type.lowercase() == "stack"
    }

    // Debug: Log matched children
    Log.d("SelraTor:Checkbox", "  backgroundShape: ${backgroundShape?.id?.take(12)}")
    Log.d("SelraTor:Checkbox", "  contentContainer: ${contentContainer?.id?.take(12)}, children=${contentContainer?.children?.size}")

    // Apply modifiers
    val containerModifier = LayoutEngine.applyCanonicalProperties(modifier, component)

    // Checkbox control composable
    val checkboxControl: @Composable () -> Unit = {
        val onCheckedChange = remember(disabled, stateKey, onAction, component) {
            { newValue: Boolean ->
                if (!disabled) {
                    // The control never holds its own state: this write makes the flow emit,
                    // isChecked is recomputed and the control redraws. The disabled check repeats
                    // the clickable guard inside CheckboxControl.
                    PaywallStateManager.updateState(stateKey, newValue)
                    // onAction receives the component id and "checked" or "unchecked", matching
                    // the value just stored.
                    onAction(component.id, if (newValue) "checked" else "unchecked")
                }
            }
        }

        CheckboxControl(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            checkboxSize = checkboxSize,
            variant = variant,
            checkIcon = checkIcon,
            checkedBgBrush = checkedBgBrush,
            uncheckedBgBrush = uncheckedBgBrush,
            uncheckedBorderColor = uncheckedBorderColor,
            checkColor = checkColor,
            disabled = disabled
        )
    }

    // Layered structure or simple checkbox
    if (contentContainer != null) {
        Log.d("SelraTor:Checkbox", "  Using MODERN layered structure")

        // Modern: Layered structure
        Box(modifier = containerModifier) {
            // Background shape
            backgroundShape?.let { bg ->
                ComponentView.RenderComponent(
                    component = bg,
                    configuration = configuration,
                    baseModifier = Modifier.matchParentSize(),
                    onAction = onAction,
                    variableResolver = variableResolver
                )
            }

            // Content with checkbox
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = if (labelPosition == "left") Arrangement.SpaceBetween else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Checkbox + Label or Label + Checkbox
                if (labelPosition != "left") {
                    // In the default order each side of the control gets 12dp of space, then the
                    // label follows; Arrangement.Start packs the items from the leading edge.
                    Spacer(modifier = Modifier.width(12.dp))
                    checkboxControl()
                    Spacer(modifier = Modifier.width(12.dp))
                }

                // Content (label)
                Box(
                    modifier = if (labelPosition == "left") Modifier.weight(1f) else Modifier
                ) {
                    // When the label is on the left, weight(1f) lets its box take the remaining
                    // width, so SpaceBetween leaves the checkbox at the trailing edge.
                    ComponentView.RenderComponent(
                        component = contentContainer,
                        configuration = configuration,
                        onAction = onAction,
                        variableResolver = variableResolver
                    )
                }

                // These spacers mirror the default branch, so the control keeps 12dp on both sides
                // in either order.
                if (labelPosition == "left") {
                    Spacer(modifier = Modifier.width(12.dp))
                    checkboxControl()
                    Spacer(modifier = Modifier.width(12.dp))
                }
            }
        }
    } else {
        // Simple: Just checkbox
        Box(
            modifier = containerModifier,
            contentAlignment = Alignment.Center
        ) {
            // On this path any shape child is ignored and no label is rendered.
            checkboxControl()
        }
    }
}

/**
 * Checkbox control (the actual checkbox UI)
 */
@Composable
private fun CheckboxControl(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    checkboxSize: androidx.compose.ui.unit.Dp,
    variant: String,
    checkIcon: String,
    checkedBgBrush: Brush,
    uncheckedBgBrush: Brush,
    uncheckedBorderColor: Color,
    checkColor: Color,
    disabled: Boolean
) {
    // Only "filled" changes the shape, to a circle; "outlined" and any other variant give a square
    // with 4dp rounded corners.
    val shape = when (variant) {
        "filled" -> CircleShape
        "outlined" -> RoundedCornerShape(4.dp)
        else -> RoundedCornerShape(4.dp)
    }

    // The clip, background and border all use the same shape. When checked, the border uses the
    // checked fill brush, so the outline blends into the fill. Clicks pass the inverse of the
    // current value, and clickable is turned off entirely when disabled.
    Box(
        modifier = Modifier
            .size(checkboxSize)
            .clip(shape)
            .background(
                brush = if (checked) checkedBgBrush else uncheckedBgBrush,
                shape = shape
            )
            .border(
                width = 2.dp,
                brush = if (checked) checkedBgBrush else SolidColor(uncheckedBorderColor),
                shape = shape
            )
            .clickable(
                enabled = !disabled,
                onClick = { onCheckedChange(!checked) }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon is drawn only when checked. An unknown checkIcon value falls back to the check
        // mark.
        if (checked) {
            // Check icon
            val iconText = when (checkIcon) {
                "check" -> "✓"
                "circle" -> "●"
                "cross" -> "✕"
                else -> "✓"
            }

            // The glyph's size is 0.6 of the box's dp value, used as sp: 18dp gives 10.8sp, 22dp
            // gives 13.2sp and 28dp gives 16.8sp.
            BasicText(
                text = iconText,
                style = TextStyle(
                    color = checkColor,
                    fontSize = (checkboxSize.value * 0.6f).sp
                )
            )
        }
    }
}
