/*
 * Turns background settings (typed BackgroundColor/GradientConfig models or a raw JSON gradient
 * object) into Compose brushes, solid colors or a background Modifier. Every gradient path parses
 * stop strings through ColorHelper.parseColor, may first pass them through lookupSemanticColor
 * with the supplied ThemeColors, and gives any stop without a position an even spacing by index.
 * Radial and sweep types go to the built-in Compose brushes, and every other type becomes a
 * CssLinearGradientBrush, which sizes its gradient line from the drawn area each time a shader is
 * created. backgroundFromColorValue chains the helpers in a fixed order: gradient brush, then
 * first gradient color, then solid color, then the unchanged modifier.
 */
package io.selrator.compose.ui

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import io.selrator.core.SelraTorLogger
import io.selrator.core.models.BackgroundColor
import io.selrator.core.models.GradientConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * GradientHelper - Converts SelraTor background configs to Compose Brush
 *
 * Usage:
 * - Call [createGradientBrush] with gradient config
 * - Brush can be used with Modifier.background() or drawBehind
 * - For Canvas, use with DrawScope.drawRect()
 */
object GradientHelper {

    /**
     * Create a Brush from a GradientConfig
     * @param gradient The gradient configuration
     * @param themeColors Optional theme colors for resolving semantic color names like "$primary"
     * @return Brush that can be used with Modifier.background() or drawBehind, or null if no stop color is valid
     */
    fun createGradientBrush(gradient: GradientConfig, themeColors: ThemeColors? = null): Brush? {
        SelraTorLogger.d("GradientHelper", "Creating gradient brush: type=${gradient.type}, angle=${gradient.angle}, stops=${gradient.stops.size}")

        // Try to parse all gradient stop colors
        val colorStops = gradient.stops.mapNotNull { stop ->
            val colorToUse = stop.resolvedColor ?: stop.color
            // Resolve theme color name if present
            val resolvedColor = if (themeColors != null) {
                // When lookupSemanticColor gives null, the raw string is kept, so a literal color
                // string still reaches the parser.
                lookupSemanticColor(colorToUse, themeColors) ?: colorToUse
            } else {
                colorToUse
            }
            val parsedColor = ColorHelper.parseColor(resolvedColor)
            SelraTorLogger.d("GradientHelper", "  Stop: resolvedColor=${stop.resolvedColor}, color=${stop.color}, position=${stop.position}, parsed=${parsedColor}")
            // Stops that fail to parse are dropped, so they neither count toward the stop total nor
            // take a slot in the even spacing below; a transparent stop is kept, so a fade to it
            // stays a gradient.
            if (parsedColor != null) {
                // Normalize position from 0-100 to 0-1 if needed
                val normalizedPosition = stop.position?.let { pos ->
                    if (pos > 1f) pos / 100f else pos
                }
                // A position above 1 is read as a percentage, so 50 becomes 0.5, while 0.5 and
                // exactly 1 are kept as fractions; a missing position stays null and is filled in
                // per gradient type.
                parsedColor to normalizedPosition
            } else {
                SelraTorLogger.w("GradientHelper", "  Failed to parse gradient stop color: $colorToUse")
                null
            }
        }

        // No valid colors: nothing to draw
        if (colorStops.isEmpty()) {
            SelraTorLogger.w("GradientHelper", "Gradient has NO valid colors, returning null")
            // Returning null lets backgroundFromColorValue try getFirstGradientColor and then the
            // solid color.
            return null
        }

        // A single surviving stop still gets a two-color linear gradient with the same color at
        // both ends, which paints as a flat fill while keeping the Brush return type.
        if (colorStops.size == 1) {
            // Only one valid color - create a solid brush
            SelraTorLogger.w("GradientHelper", "Gradient has only 1 valid color, creating solid brush")
            val singleColor = colorStops.first().first
            return Brush.linearGradient(
                colors = listOf(singleColor, singleColor)
            )
        }

        SelraTorLogger.d("GradientHelper", "Creating ${gradient.type} gradient with ${colorStops.size} colors")

        // Types are matched as exact lowercase strings; any value other than radial and the three
        // sweep names draws as linear.
        return when (gradient.type) {
            "radial" -> {
                // Normalize stop positions for radial gradient
                val normalizedStops = colorStops.mapIndexed { index, (color, position) ->
                    val pos = position ?: (index.toFloat() / (colorStops.size - 1))
                    // With no position, stop i of n sits at i/(n-1), so three unpositioned stops
                    // land at 0, 0.5 and 1; n is at least 2 here, so the division never hits zero.
                    pos to color
                }
                // Pass as vararg pairs
                Brush.radialGradient(*normalizedStops.toTypedArray())
            }
            "conic", "sweep", "angular" -> {
                // Normalize stop positions for sweep gradient
                val normalizedStops = colorStops.mapIndexed { index, (color, position) ->
                    val pos = position ?: (index.toFloat() / (colorStops.size - 1))
                    // Same index-based spacing as the radial case, but the colors turn around the
                    // center instead of spreading outward.
                    pos to color
                }
                // Pass as vararg pairs
                Brush.sweepGradient(*normalizedStops.toTypedArray())
            }
            else -> {
                // Kotlin's % keeps the sign, so -90 stays -90 and 450 becomes 90; the sin and cos
                // in the brush treat -90 and 270 alike.
                val cssAngle = gradient.angle % 360f

                // Spread stops without a position evenly
                val rawStops = colorStops.mapIndexed { index, (color, position) ->
                    val pos = position ?: (index.toFloat() / (colorStops.size - 1))
                    pos to color
                }
                // The brush holds only the angle and stops; the gradient geometry is computed
                // later in createShader once the drawn size is known.
                CssLinearGradientBrush(cssAngle, rawStops)
            }
        }
    }

    /**
     * Create a brush from a SelraTor ColorValue object
     * Returns null unless it is a gradient that can be built
     * @param bgColorObj The background color configuration
     * @param themeColors Optional theme colors for resolving semantic color names
     */
    fun createBrushFromBackgroundColor(bgColorObj: BackgroundColor?, themeColors: ThemeColors? = null): Brush? {
        if (bgColorObj == null) return null

        // A non-gradient type, or a gradient type with no gradient object, yields null, leaving
        // the caller to use getSolidColor.
        return when (bgColorObj.type) {
            "gradient" -> bgColorObj.gradient?.let { createGradientBrush(it, themeColors) }
            else -> null
        }
    }

    /**
     * Get solid color from ColorValue
     */
    fun getSolidColor(bgColorObj: BackgroundColor?): Color? {
        if (bgColorObj == null) return null

        // First try resolvedColor
        bgColorObj.resolvedColor?.let { color ->
            SelraTorLogger.d("GradientHelper", "getSolidColor using resolvedColor: $color")
            // An unparseable resolvedColor falls through to the color field instead of ending the
            // lookup.
            ColorHelper.parseColor(color)?.let { return it }
        }

        // Fallback to color field
        bgColorObj.color?.let { color ->
            SelraTorLogger.d("GradientHelper", "getSolidColor using color: $color")
            // The parse result is returned directly, so an unparseable color field gives null;
            // unlike the gradient paths, transparent is not filtered and no theme lookup is
            // applied.
            return ColorHelper.parseColor(color)
        }

        return null
    }

    /**
     * Get the first color from a gradient as a fallback
     */
    fun getFirstGradientColor(gradient: GradientConfig?): Color? {
        if (gradient == null) return null

        // Try to get the first valid color from the stops
        for (stop in gradient.stops) {
            // Try resolvedColor first
            stop.resolvedColor?.let { colorStr ->
                ColorHelper.parseColor(colorStr)?.let { color ->
                    if (color != Color.Transparent) {
                        // Stops are scanned in list order and, within each, resolvedColor before
                        // color; the first non-transparent parse wins, and theme colors are not
                        // consulted.
                        return color
                    }
                }
            }
            // Fallback to color
            stop.color?.let { colorStr ->
                ColorHelper.parseColor(colorStr)?.let { color ->
                    if (color != Color.Transparent) {
                        return color
                    }
                }
            }
        }

        // Reached when the list is empty or no stop string parses to a visible color.
        return null
    }

    /**
     * Modifier extension to preserve background colors from ColorValue objects
     * For gradients: tries to build gradient, falls back to first color
     * Otherwise (or if no gradient color is usable): uses the solid color
     * If nothing is usable: preserves modifier unchanged
     * @param bgColorObj The background color configuration
     * @param themeColors Optional theme colors for resolving semantic color names
     */
    fun Modifier.backgroundFromColorValue(bgColorObj: BackgroundColor?, themeColors: ThemeColors? = null): Modifier {
        if (bgColorObj == null) return this

        // A gradient type whose brush and fallback color both fail drops through to the
        // solid-color lookup below, so a solid color on the same object can still paint.
        if (bgColorObj.type == "gradient") {
            // Try to create gradient brush first
            bgColorObj.gradient?.let { gradient ->
                GradientHelper.createGradientBrush(gradient, themeColors)?.let { brush ->
                    return this.background(brush)
                }
                // Gradient creation failed - use first color from gradient as fallback
                GradientHelper.getFirstGradientColor(gradient)?.let { fallbackColor ->
                    SelraTorLogger.d("GradientHelper", "Gradient creation failed, using fallback color: $fallbackColor")
                    // Reached only when createGradientBrush found no usable stop; the raw stop
                    // strings are parsed again here without theme lookup.
                    return this.background(fallbackColor)
                }
            }
        }

        // Try to get solid color
        GradientHelper.getSolidColor(bgColorObj)?.let { color ->
            return this.background(color)
        }

        // If we couldn't determine the color, preserve the modifier as-is
        return this
    }

    // ============================================
    // JSON Gradient Parsing (for raw JsonObject)
    // ============================================

    /**
     * Parse a gradient JsonObject directly into a Brush
     */
    fun parseJsonGradient(gradientObj: JsonObject, themeColors: ThemeColors? = null): Brush? {
        // Safely extract gradient type and angle
        val type = (gradientObj["type"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull ?: "linear"
        // Missing or non-numeric fields fall back to the linear type and a 180 degree angle; the
        // angle is passed on without the % 360 used in createGradientBrush.
        val angle = (gradientObj["angle"] as? kotlinx.serialization.json.JsonPrimitive)?.floatOrNull ?: 180f

        // Parse the stops array
        val stopsArray = gradientObj["stops"] as? JsonArray ?: return null

        // Non-object entries, stops with neither resolvedColor nor color, and colors that fail to
        // parse are skipped; unlike createGradientBrush, a transparent color is kept.
        val stops = stopsArray.mapNotNull { stopElement ->
            if (stopElement !is JsonObject) return@mapNotNull null

            // Get color - prefer resolvedColor over color
            val colorStr = (stopElement["resolvedColor"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
                ?: (stopElement["color"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
                ?: return@mapNotNull null

            // Resolve theme color if needed
            val resolvedColorStr = if (themeColors != null) {
                lookupSemanticColor(colorStr, themeColors) ?: colorStr
            } else {
                colorStr
            }

            // Parse the color
            val color = ColorHelper.parseColor(resolvedColorStr) ?: return@mapNotNull null

            // Parse position (handle both 0-1 and 0-100 scales)
            val position = (stopElement["position"] as? kotlinx.serialization.json.JsonPrimitive)?.floatOrNull
                ?: (stopElement["offset"] as? kotlinx.serialization.json.JsonPrimitive)?.floatOrNull
            // position is read first, then offset, and the same percentage rule applies, so an
            // offset of 25 becomes 0.25.
            val normalizedPosition = position?.let { pos -> if (pos > 1f) pos / 100f else pos }

            // The pair puts position first, the reverse of createGradientBrush, matching the (pos,
            // color) destructuring below.
            normalizedPosition to color
        }

        // Need at least 2 stops for a gradient
        if (stops.size < 2) return null

        // Fewer than two surviving stops already returned null, so a single valid stop gives no
        // brush here, whereas createGradientBrush paints it solid.
        return when (type) {
            "radial" -> {
                val stopsWithPositions = stops.mapIndexed { index, (pos, color) ->
                    val resolvedPos = pos ?: (index.toFloat() / (stops.size - 1))
                    // Missing positions get the index-based spacing i/(n-1), as in
                    // createGradientBrush.
                    resolvedPos to color
                }
                Brush.radialGradient(*stopsWithPositions.toTypedArray())
            }
            "sweep", "angular", "conic" -> {
                val stopsWithPositions = stops.mapIndexed { index, (pos, color) ->
                    val resolvedPos = pos ?: (index.toFloat() / (stops.size - 1))
                    resolvedPos to color
                }
                Brush.sweepGradient(*stopsWithPositions.toTypedArray())
            }
            else -> {
                val stopsWithPositions = stops.mapIndexed { index, (pos, color) ->
                    val resolvedPos = pos ?: (index.toFloat() / (stops.size - 1))
                    resolvedPos to color
                }
                CssLinearGradientBrush(angle, stopsWithPositions)
            }
        }
    }
}

/**
 * Unit vector, since sin² + cos² = 1, in screen coordinates where y grows downward.
 */
private data class GradientDirection(val x: Float, val y: Float)

/**
 * Angles follow the CSS convention of 0 degrees pointing up and turning clockwise: 0 gives (0,
 * -1), 90 gives (1, 0) and 180 gives (0, 1).
 */
private fun directionFromAngle(angleDegrees: Float): GradientDirection {
    val radians = angleDegrees * (PI.toFloat() / 180f)
    return GradientDirection(sin(radians), -cos(radians))
}

/**
 * Linear gradient whose line passes through the center of the drawn area at the given angle; as a
 * ShaderBrush it gets createShader called with each new size, so one brush fits any bounds.
 */
private class CssLinearGradientBrush(
    private val angleDegrees: Float,
    private val colorStops: List<Pair<Float, Color>>
) : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        // Length of the gradient line for a box at this angle, |w·sinθ| + |h·cosθ|: a 200×100 box
        // gives 200 at 90 degrees, 100 at 180 degrees and about 212 at 45 degrees.
        val length = abs(size.width * sin(angleDegrees * (PI.toFloat() / 180f))) +
            abs(size.height * cos(angleDegrees * (PI.toFloat() / 180f)))
        val positions = cssStopPositions()
        val direction = directionFromAngle(angleDegrees)
        val center = Offset(size.width / 2f, size.height / 2f)
        // The line runs toward the angle, half the length on either side of the center, with the
        // first stop at its start; for 200×100 at 180 degrees, center (100, 50) and length 100 give
        // from (100, 0) and to (100, 100). Decal tiling leaves the area beyond the endpoints
        // undrawn instead of repeating or stretching edge colors.
        return LinearGradientShader(
            from = center + Offset(direction.x, direction.y) * (-length / 2f),
            to = center + Offset(direction.x, direction.y) * (length / 2f),
            colors = colorStops.map { it.second },
            colorStops = positions,
            tileMode = TileMode.Decal
        )
    }

    /**
     * Returns one position per color, in the same order, as LinearGradientShader needs matching
     * list sizes: each stop at its own place along the line, clamped into 0..1.
     */
    private fun cssStopPositions(): List<Float> {
        val clamped = colorStops.map { it.first.coerceIn(0f, 1f) }
        // Each value is raised to at least every value before it, so 0.6, 0.4, 0.3 becomes 0.6,
        // 0.6, 0.6.
        return clamped.runningReduce { previous, value -> value.coerceAtLeast(previous) }
    }
}