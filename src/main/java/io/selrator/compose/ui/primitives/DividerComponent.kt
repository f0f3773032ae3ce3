/*
 * Draws a paywall divider as a colored Box, where thickness sets the cross-axis size and the
 * component's size map sets the length. DividerComponent reads orientation and thickness from the
 * component properties, chains margin, length, thickness and background modifiers in that order,
 * and then branches on orientation. resolveDividerColor picks the color through a three-step
 * fallback that ends at the theme's border color.
 */
package io.selrator.compose.ui.primitives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.selrator.compose.ui.ColorHelper
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PropertyResolver
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.SizeValue
import io.selrator.core.models.PaywallConfiguration

/**
 * Renders a thin horizontal or vertical divider line.
 *
 * Uses [PropertyResolver] to extract divider properties.
 */
@Composable
fun DividerComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (action: String, packageType: String) -> Unit,
    variableResolver: VariableResolver? = null,
) {
    // Only the exact string "vertical" selects the vertical branch, so any other or missing value
    // draws a horizontal line.
    val orientation = PropertyResolver.extractString(component.properties?.get("dividerOrientation")) ?: "horizontal"
    // Thickness defaults to 1 dp, and a dividerThickness of 2 gives a 2 dp line.
    val thickness = PropertyResolver.extractFloat(component.properties?.get("dividerThickness"))?.toDouble() ?: 1.0
    val dividerColor = resolveDividerColor(component)

    SelraTorLogger.d("DividerComponent", "orientation=$orientation, thickness=$thickness")

    // Margin is chained before the length, thickness and background modifiers, so those later
    // modifiers size and paint the area it leaves.
    var dividerModifier = modifier
    // 1. Apply margin
    dividerModifier = LayoutEngine.applyMarginWithViewport(dividerModifier, component.layout)
    // 2. Apply size (Fixed → explicit, otherwise fillMax)
    // A numbered axis is "fixed" with its value; a keyword axis ("fill", "fit") has no value.
    val heightValue = (component.size.height as? SizeValue.Number)?.value?.toDouble()
    val widthValue = (component.size.width as? SizeValue.Number)?.value?.toDouble()
    val heightSize = if (heightValue != null) "fixed" else (component.size.height as? SizeValue.Text)?.value
    val widthSize = if (widthValue != null) "fixed" else (component.size.width as? SizeValue.Text)?.value

    if (orientation == "vertical") {
        dividerModifier = when {
            // A "fixed" type without a numeric value falls through to fill, so height {type:
            // fixed, value: 24} gives a 24 dp tall line, while a bare "fixed" stretches.
            heightSize == "fixed" && heightValue != null -> dividerModifier.height(heightValue.toFloat().dp)
            heightSize == "fill" -> dividerModifier.fillMaxHeight()
            else -> dividerModifier.fillMaxHeight()
        }
        // For a vertical divider the thickness becomes the width.
        Box(
            modifier = dividerModifier
                .width(thickness.toFloat().dp)
                .background(dividerColor),
        )
    } else {
        dividerModifier = when {
            widthSize == "fixed" && widthValue != null -> dividerModifier.width(widthValue.toFloat().dp)
            widthSize == "fill" -> dividerModifier.fillMaxWidth()
            else -> dividerModifier.fillMaxWidth()
        }
        // For example, width {type: fixed, value: 120} with thickness 1 gives a 120 by 1 dp line.
        Box(
            modifier = dividerModifier
                .height(thickness.toFloat().dp)
                .background(dividerColor),
        )
    }
}

/**
 * This function is marked composable because the last fallback reads LocalThemeColors.current.
 */
@Composable
private fun resolveDividerColor(component: PaywallComponent): Color {
    // 1. Component's dividerColor property
    val propColor = PropertyResolver.extractString(component.properties?.get("dividerColor"))
    // A dividerColor that parses to null does not stop the search, and the fallback moves on to
    // the appearance border color.
    val color = propColor?.let { ColorHelper.parseColor(it) }
    if (color != null) return color

    // 2. Component's appearance.borderColor
    val appearanceColor = component.appearance?.borderColor?.let { ColorHelper.parseColor(it) }
    if (appearanceColor != null) return appearanceColor

    // 3. Theme fallback
    return LocalThemeColors.current.border
}
