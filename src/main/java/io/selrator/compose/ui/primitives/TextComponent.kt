/*
 * Turns a paywall component's loosely typed JSON properties into a styled Compose Text.
 * TextComponent reads and resolves the text, applies any case transform, then builds a TextStyle.
 * Most style values are looked up first in the properties, then in the component's typography, and
 * finally fall back to a fixed default. Font size is resolved first because line height and letter
 * spacing are both computed from it. Color comes from a gradient brush, a solid fill, the
 * appearance, or the theme foreground. The private helpers below each read one of these fallback
 * sources or parse one nested JSON shape.
 */
package io.selrator.compose.ui.primitives

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import io.selrator.compose.ui.ColorHelper
import io.selrator.compose.ui.GradientHelper
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.UnitValueResolver
import io.selrator.compose.ui.rememberViewportDimensions
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Renders a Text primitive component.
 * Uses responsive unit values for fontSize and lineHeight (relative to viewport/display width).
 * Supports dynamic theme colors through CompositionLocal.
 */
@Composable
fun TextComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Every property lookup below reads this map; typography and appearance are only consulted as
    // fallbacks.
    val properties = component.properties

    // Extract text content
    val rawText = run {
        // Accepts a plain primitive, an object holding "value", or any other element in its JSON
        // text form with surrounding quotes stripped; a missing key yields empty text.
        val element = properties["text"]
        when (element) {
            is JsonPrimitive -> element.content
            is JsonObject -> element["value"]?.jsonPrimitive?.content ?: ""
            null -> ""
            else -> element.toString().let { str ->
                if (str.startsWith("\"") && str.endsWith("\"")) str.drop(1).dropLast(1) else str
            }
        }
    }

    // Resolve variables with the explicit resolver, else with the configuration variables
    val resolver = variableResolver ?: VariableResolver(configuration.variables)
    // A resolver passed in by the caller wins; otherwise a new one is built from
    // configuration.variables on each composition.
    val text = resolver.resolve(rawText)

    // Apply text transform (check properties first, then typography)
    val textTransform = PrimitiveHelpers.jsonString(properties, "textTransform", "").ifEmpty { null }
        ?: getTypographyString(component, "textTransform")
    // "capitalize" splits on single spaces, so double spaces produce empty pieces that are kept
    // as-is, and only each piece's first character changes: "mcDonald pay" becomes "McDonald Pay".
    // Unknown values leave the text untouched.
    val transformedText = when (textTransform) {
        "uppercase" -> text.uppercase()
        "lowercase" -> text.lowercase()
        "capitalize" -> text.split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
        else -> text
    }

    // Resolve fontSize using unit value system (responsive to viewport/display width)
    val screenDimensions = rememberViewportDimensions()

    // A parsed unit value is resolved with the viewport width as its parent size and a 16 base
    // font size. Without one, the raw numeric "fontSize" is used, defaulting to 16; either way the
    // Float becomes sp only when the style is built.
    val fontSizeUnitValue = PropertyResolver.resolveFontSizeUnitValue(component)
    val fontSize = if (fontSizeUnitValue != null) {
        UnitValueResolver.resolveToFloat(
            unitValue = fontSizeUnitValue,
            parentDimensionDp = screenDimensions.widthDp,
            viewportWidthDp = screenDimensions.widthDp,
            viewportHeightDp = screenDimensions.heightDp,
            baseFontSizeDp = 16f
        )
    } else {
        PrimitiveHelpers.jsonFloat(properties, "fontSize", 16f)
    }

    // Resolve lineHeight - detect multiplier vs unit value
    // Multiplier pattern: lineHeight: { value: 1.2, unit: "px" } or lineHeight: 1.2
    val lineHeightUnitValue = PropertyResolver.resolveLineHeightUnitValue(component)
    // Check raw properties for multiplier pattern (value < 10 with px unit is a multiplier)
    val rawLineHeight = properties["lineHeight"]
    // This only applies when no unit value was parsed. A non-string number below 10 counts as a
    // multiplier, and so does an object whose value is below 10 with unit "px" (a missing unit
    // counts as px). For example, 1.5 and {value: 1.5} are multipliers, while {value: 24, unit:
    // "px"} and the string "1.2" are not.
    val isLineHeightMultiplier = lineHeightUnitValue == null && rawLineHeight != null && when (rawLineHeight) {
        is JsonPrimitive -> rawLineHeight.floatOrNull?.let { it < 10f && !rawLineHeight.isString } ?: false
        is JsonObject -> {
            val v = rawLineHeight["value"]?.jsonPrimitive?.floatOrNull
            val u = rawLineHeight["unit"]?.jsonPrimitive?.content ?: "px"
            v != null && v < 10f && u == "px"
        }
        else -> false
    }
    // A unit value is resolved against fontSize as its parent and, for em, as its base. A multiplier is scaled by fontSize,
    // so 1.5 with a font size of 16 gives 24sp. Anything else defaults to 1.2 times fontSize, so a
    // size of 20 gives 24sp.
    val lineHeight = when {
        lineHeightUnitValue != null -> {
            UnitValueResolver.resolveToFloat(
                unitValue = lineHeightUnitValue,
                parentDimensionDp = fontSize,
                viewportWidthDp = screenDimensions.widthDp,
                viewportHeightDp = screenDimensions.heightDp,
                // em is relative to this text's font size, rem to the 16 base
                baseFontSizeDp = if (lineHeightUnitValue.unit.lowercase() == "em") fontSize else 16f
            ).sp
        }
        isLineHeightMultiplier -> {
            val multiplierValue = when (rawLineHeight) {
                is JsonPrimitive -> rawLineHeight.floatOrNull ?: 1.2f
                is JsonObject -> rawLineHeight["value"]?.jsonPrimitive?.floatOrNull ?: 1.2f
                else -> 1.2f
            }
            (multiplierValue * fontSize).sp
        }
        else -> (fontSize * 1.2f).sp
    }

    // Resolve letterSpacing - responsive to fontSize (em-like relative to font size)
    val letterSpacingUnitValue = PropertyResolver.resolveLetterSpacingUnitValue(component)
    // Stays null when absent, which later becomes TextUnit.Unspecified so the font's own spacing
    // applies; fontSize is passed as both parent and base size.
    val letterSpacing = letterSpacingUnitValue?.let {
        UnitValueResolver.resolveToFloat(
            unitValue = it,
            parentDimensionDp = fontSize,
            viewportWidthDp = screenDimensions.widthDp,
            viewportHeightDp = screenDimensions.heightDp,
            baseFontSizeDp = fontSize
        ).sp
    }

    // Max lines
    val maxLines = PropertyResolver.extractInt(properties["maxLines"])

    // Get theme colors for fallback
    val themeColors = LocalThemeColors.current

    // Check for gradient fill on textColor/color property
    val textColorElement = properties["color"] ?: properties["textColor"]
    // "color" shadows "textColor" when both exist. The brush is recomputed only when that JSON
    // element changes.
    val gradientBrush = remember(textColorElement) { resolveTextGradientBrush(textColorElement) }

    // Resolve color (with theme fallback)
    val textColor = run {
        // If we have a gradient brush, use Unspecified color (gradient takes precedence)
        if (gradientBrush != null) return@run Color.Unspecified

        // Try custom color first - check both "color" and "textColor" properties, then appearance
        val customColor = PropertyResolver.resolveFillPropertyColorOrNull(properties, "color")
            ?: PropertyResolver.resolveFillPropertyColorOrNull(properties, "textColor")
            ?: resolveAppearanceFillColor(component)
        // Lookup order is the "color" fill, the "textColor" fill, the appearance color, then the
        // theme foreground. With a gradient the color is Unspecified because the brush paints the
        // text instead.
        customColor ?: themeColors.foreground
    }

    // Resolve font weight (check properties first, then typography)
    val fontWeightStr = PrimitiveHelpers.jsonString(properties, "fontWeight", "").ifEmpty { null }
        ?: getTypographyString(component, "fontWeight")
        ?: "400"
    // Both numeric and named weights are accepted, but matching is case-sensitive: "Bold" or
    // "SemiBold" fall through to Normal, as does any unlisted value.
    val fontWeight = when (fontWeightStr) {
        "100", "thin" -> FontWeight.Thin
        "200", "extraLight" -> FontWeight.ExtraLight
        "300", "light" -> FontWeight.Light
        "400", "normal", "regular" -> FontWeight.Normal
        "500", "medium" -> FontWeight.Medium
        "600", "semiBold", "semibold" -> FontWeight.SemiBold
        "700", "bold" -> FontWeight.Bold
        "800", "extraBold" -> FontWeight.ExtraBold
        "900", "black" -> FontWeight.Black
        else -> FontWeight.Normal
    }

    // Resolve font style (check properties first, then typography)
    val fontStyleStr = PrimitiveHelpers.jsonString(properties, "fontStyle", "").ifEmpty { null }
        ?: getTypographyString(component, "fontStyle")
        ?: "normal"
    // Only the exact string "italic" gives italics; "oblique" or "Italic" render normal.
    val textFontStyle = when (fontStyleStr) {
        "italic" -> FontStyle.Italic
        else -> FontStyle.Normal
    }

    // Extract text decoration (check properties first, then typography)
    val textDecorationStr = PrimitiveHelpers.jsonString(properties, "textDecoration", "").ifEmpty { null }
        ?: getTypographyString(component, "textDecoration")
        ?: "none"
    // "underline line-through" combines both decorations, but the reverse order "line-through
    // underline" matches nothing and yields None.
    val textDecoration = when (textDecorationStr) {
        "underline" -> TextDecoration.Underline
        "line-through", "lineThrough", "strikethrough" -> TextDecoration.LineThrough
        "underline line-through" -> TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
        else -> TextDecoration.None
    }

    // Resolve text align (check properties first, then typography)
    val textAlignStr = PrimitiveHelpers.jsonString(properties, "textAlign", "").ifEmpty { null }
        ?: getTypographyString(component, "textAlign")
        ?: "left"
    // "left", "start" and unknown values map to Start, and "right" maps to End; both follow the
    // layout direction, so they mirror in right-to-left locales.
    val textAlign = when (textAlignStr) {
        "center" -> TextAlign.Center
        "right", "end" -> TextAlign.End
        "justify" -> TextAlign.Justify
        else -> TextAlign.Start
    }

    // Resolve font family (check properties first, then typography)
    val fontFamilyStr = PrimitiveHelpers.jsonString(properties, "fontFamily", "").ifEmpty { null }
        ?: getTypographyString(component, "fontFamily")
        ?: ""
    // The resolver chooses among the system, custom and uploaded family names, and the chosen name
    // is then turned into a FontFamily.
    val fontFamilyName = PropertyResolver.resolveFontFamilyName(
        fontFamily = fontFamilyStr,
        customFontFamily = PrimitiveHelpers.jsonString(properties, "customFontFamily", ""),
        uploadedFontFamily = PrimitiveHelpers.jsonString(properties, "uploadedFontFamily", "")
    )
    val fontFamily = PropertyResolver.resolveFontFamilyFromString(fontFamilyName)

    // Extract text shadow
    val textShadow = extractTextShadow(properties)

    // Build style - use brush for gradient text, color otherwise
    val textStyle = if (gradientBrush != null) {
        // The two branches differ only in brush versus color, so any other style change must be
        // made in both. Centered line-height alignment with no trimming, plus includeFontPadding
        // off, keeps the rendered line box equal to the computed lineHeight.
        TextStyle(
            brush = gradientBrush,
            fontSize = fontSize.sp,
            fontWeight = fontWeight,
            fontStyle = textFontStyle,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing ?: TextUnit.Unspecified,
            textDecoration = textDecoration,
            textAlign = textAlign,
            lineHeight = lineHeight,
            shadow = textShadow,
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None
            ),
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    } else {
        TextStyle(
            color = textColor,
            fontSize = fontSize.sp,
            fontWeight = fontWeight,
            fontStyle = textFontStyle,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing ?: TextUnit.Unspecified,
            textDecoration = textDecoration,
            textAlign = textAlign,
            lineHeight = lineHeight,
            shadow = textShadow,
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None
            ),
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    }

    // With maxLines set, overflowing text is cut off with an ellipsis; otherwise the text wraps
    // without limit.
    if (maxLines != null) {
        Text(
            text = transformedText,
            modifier = modifier,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            style = textStyle
        )
    } else {
        Text(
            text = transformedText,
            modifier = modifier,
            style = textStyle
        )
    }
}

/**
 * Extract a string value from the component's typography.
 */
private fun getTypographyString(component: PaywallComponent, key: String): String? {
    // A missing typography or an unmapped key returns null, so the caller falls through to its own
    // default.
    val typography = component.typography ?: return null
    return when (key) {
        "fontFamily" -> typography.fontFamily
        "fontWeight" -> typography.fontWeight?.toString()
        "textAlign" -> typography.textAlign
        "fontStyle" -> typography.fontStyle
        "textDecoration" -> typography.textDecoration
        "textTransform" -> typography.textTransform
        else -> null
    }
}

/**
 * Resolves a color from the component's appearance: fill (resolved or plain color), then background color.
 * Fallback for components that store text color in appearance instead of properties.
 */
private fun resolveAppearanceFillColor(component: PaywallComponent): Color? {
    // Precedence is fill.resolvedColor, then fill.color, then backgroundColor; the first non-null
    // string is parsed by ColorHelper.
    val appearance = component.appearance ?: return null
    val colorValue = appearance.fill?.resolvedColor ?: appearance.fill?.color ?: appearance.backgroundColor
    return colorValue?.let { ColorHelper.parseColor(it) }
}

/**
 * Check if the text color/color property has a gradient fill.
 * Returns a Brush if gradient exists, null otherwise.
 */
private fun resolveTextGradientBrush(element: JsonElement?): Brush? {
    // Returns null unless the element is an object whose type is "gradient" and which holds a
    // "gradient" object, so solid-color fill objects take the color path instead.
    val propObj = element as? JsonObject ?: return null
    val type = propObj["type"]?.jsonPrimitive?.contentOrNull ?: return null
    if (type != "gradient") return null
    val gradientObj = propObj["gradient"] as? JsonObject ?: return null
    return GradientHelper.parseJsonGradient(gradientObj)
}

/**
 * A top-level "textShadow" takes priority over advancedStyling.textShadow. An array uses only its
 * first entry, and an empty array means no shadow.
 */
private fun extractTextShadow(properties: Map<String, JsonElement?>): androidx.compose.ui.graphics.Shadow? {
    // Check textShadow at properties level first, then advancedStyling.textShadow
    val shadowElement: JsonElement = properties["textShadow"]
        ?: properties["advancedStyling"]?.jsonObject?.get("textShadow")
        ?: return null
    val shadowObj = when (shadowElement) {
        is JsonArray -> if (shadowElement.isEmpty()) return null else shadowElement[0].jsonObject
        is JsonObject -> shadowElement
        else -> return null
    }
    // Missing offsets and blur radius default to 0, so a color-only shadow sits directly under the
    // text.
    val offsetX = extractShadowOffsetValue(shadowObj["offsetX"]) ?: 0f
    val offsetY = extractShadowOffsetValue(shadowObj["offsetY"]) ?: 0f
    val blurRadius = extractShadowOffsetValue(shadowObj["blurRadius"]) ?: 0f
    // Without a color string no shadow is produced at all, even if offsets are given.
    val colorStr = shadowObj["color"]?.jsonPrimitive?.contentOrNull
        ?: return null
    val color = ColorHelper.parseColor(colorStr)
    // A fully transparent shadow is dropped rather than drawn, and a color that fails to parse
    // (null) falls back to black.
    if (color == Color.Transparent) return null
    return androidx.compose.ui.graphics.Shadow(
        color = color ?: Color.Black,
        offset = androidx.compose.ui.geometry.Offset(offsetX, offsetY),
        blurRadius = blurRadius
    )
}

/**
 * Accepts a number, a string with a "px" or "dp" suffix ("2px" and "2 dp" both give 2f), or an
 * object with "value". Other units such as "1em" fail to parse and return null, so the caller uses
 * 0.
 */
private fun extractShadowOffsetValue(element: JsonElement?): Float? {
    if (element == null) return null
    return when (element) {
        is JsonPrimitive -> {
            if (element.isString) {
                element.content.replace("px", "").replace("dp", "").trim().toFloatOrNull()
            } else {
                element.floatOrNull
            }
        }
        is JsonObject -> element["value"]?.jsonPrimitive?.floatOrNull
        else -> null
    }
}
