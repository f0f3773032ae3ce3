/*
 * Turns a paywall component's loosely typed data into typed styling values for Compose rendering.
 * Most resolvers walk a fixed priority chain and return the first non-null hit, so earlier sources
 * always mask later ones. The chain runs from the component's own border or shadow object, to the
 * same object under appearance, to flat appearance fields, and finally to raw JSON in the
 * properties map. Raw JSON goes through shared extractors that unwrap dynamic wrappers and accept
 * numbers, numeric strings, {value, unit} objects and stringified UnitValue text. Fill helpers
 * turn color, opacity and gradient objects into Color or Brush values. The object holds no mutable
 * state.
 */
package io.selrator.compose.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily

import io.selrator.compose.SelraTorFontManager
import io.selrator.core.models.Appearance
import io.selrator.core.models.GradientConfig
import io.selrator.core.models.GradientStop
import io.selrator.core.models.Padding
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.Shadow
import io.selrator.core.models.ShadowWithUnits
import io.selrator.core.models.Transform
import io.selrator.core.models.UnitValue

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Utility object that centralizes all property resolution logic.
 * These functions handle:
 * - Extraction of JSON to typed values
 * - Dynamic value unwrapping (_isDynamic wrapper)
 * - Nested structure support (component.border?.width)
 * - Flat property fallback (component.properties["borderWidth"])
 * - UnitValue parsing for responsive units
 * - Position and layout property resolution
 */
object PropertyResolver {

    /** Resolved appearance values (background color, gradient, corner radius). */
    data class AppearanceResult(
        val backgroundColor: Color,
        val hasGradient: Boolean,
        val gradientConfig: GradientConfig?,
        val cornerRadius: Float?,
    )

    // ══════════════════════════════════════════════════════
    // BORDER
    // ══════════════════════════════════════════════════════

    /** Resolve border width - supports border.width, appearance.borderWidth, properties["borderWidth"] */
    fun resolveBorderWidth(component: PaywallComponent): Float? {
        // Priority: border object > appearance > properties
        component.border?.width?.let { return it }
        /**
         * A border object on the component itself wins even when appearance or properties also
         * carry a width; e.g. border.width 2 with properties borderWidth 5 returns 2.
         */
        component.appearance.border?.width?.let { return it }
        component.appearance.borderWidth?.let { return it }
        /**
         * The flat property goes through extractFloat, so 3, "3", a dynamic wrapper whose default
         * is 3, or {"value": 3, "unit": "px"} all give 3.
         */
        return extractFloat(component.properties["borderWidth"])
    }

    /** Resolve border color - supports border.color, appearance.borderColor, properties["borderColor"] */
    fun resolveBorderColor(component: PaywallComponent): String? {
        // Uses effectiveColor of each border object; resolveBorderColorWithResolved below walks a
        // longer chain that separates resolved and raw colors.
        component.border?.effectiveColor?.let { return it }
        component.appearance.border?.effectiveColor?.let { return it }
        // The resolved legacy color is checked before the raw legacy color, so a resolved value
        // always masks borderColor when both exist.
        component.appearance.borderColorResolved?.let { return it }
        component.appearance.borderColor?.let { return it }
        return extractString(component.properties["borderColor"])
    }

    /** Resolve border style - supports border.style, appearance.borderStyle, properties["borderStyle"] */
    fun resolveBorderStyle(component: PaywallComponent): String {
        // Style strings pass through unchecked, in the same border, appearance border, flat field,
        // properties order used for width.
        component.border?.style?.let { return it }
        component.appearance.border?.style?.let { return it }
        component.appearance.borderStyle?.let { return it }
        // Style is never null: with no source set the result is "solid".
        return extractString(component.properties["borderStyle"]) ?: "solid"
    }

    /** Resolve corner radius in dp - supports border.radius, appearance, properties["cornerRadius"] */
    fun resolveCornerRadius(component: PaywallComponent): Float? {
        // Check border.radius.uniform first (new structure), then appearance (legacy)
        component.border?.radius?.uniform?.let { return it }
        component.appearance.border?.radius?.uniform?.let { return it }
        // Reached only when neither border object has a uniform radius, so per-corner radii alone
        // do not stop the fall-through; resolveCornerRadiusForCorner reads those.
        component.appearance.effectiveCornerRadius?.let { return it }
        // A string such as "12px" yields null here, since extractFloat only accepts plain numbers
        // and value= text; resolveCornerRadiusUnitValue parses unit strings.
        return extractFloat(component.properties["cornerRadius"])
    }

    // ══════════════════════════════════════════════════════
    // SHADOW
    // ══════════════════════════════════════════════════════

    /** Resolve shadow - supports component.shadow, appearance.shadow, properties */
    fun resolveShadow(component: PaywallComponent): Shadow? {
        // A typed shadow object is returned as is; flat shadow properties are ignored whenever
        // either typed shadow exists.
        component.shadow?.let { return it }
        component.appearance.shadow?.let { return it }

        // Only x, y and blur decide whether a flat shadow exists; a lone shadowSpread or
        // shadowColor produces no shadow here.
        val propsX = extractFloat(component.properties["shadowX"])
        val propsY = extractFloat(component.properties["shadowY"])
        val propsBlur = extractFloat(component.properties["shadowBlur"])

        if (propsX != null || propsY != null || propsBlur != null) {
            // Missing parts take defaults: with only shadowBlur 12 the result is x 0, y 4, blur
            // 12, spread 0 and the default color string.
            return Shadow(
                x = propsX ?: 0f,
                y = propsY ?: 4f,
                blur = propsBlur ?: 8f,
                spread = extractFloat(component.properties["shadowSpread"]) ?: 0f,
                effectiveColor = extractString(component.properties["shadowColor"]) ?: "#00000040",
            )
        }
        // Null means no shadow from any of the three sources.
        return null
    }

    // ══════════════════════════════════════════════════════
    // TRANSFORM & OPACITY
    // ══════════════════════════════════════════════════════

    /** Resolve transform - supports properties["rotation"], properties["scale"], etc. */
    fun resolveTransform(component: PaywallComponent): Transform? {
        // All six transform inputs are read from flat properties only; no typed transform object
        // is consulted.
        val rotation = extractFloat(component.properties["rotation"])
        val scale = extractFloat(component.properties["scale"])
        val translateX = extractFloat(component.properties["translateX"])
        val translateY = extractFloat(component.properties["translateY"])
        val rotateX = extractFloat(component.properties["rotateX"])
        val rotateY = extractFloat(component.properties["rotateY"])

        // Returns null unless at least one input is present, so a component with no transform keys
        // gets no Transform at all.
        if (rotation != null || scale != null || translateX != null || translateY != null || rotateX != null || rotateY != null) {
            // Normalize scale: if >10 treat as percentage (200 = 2x), otherwise as multiplier
            val normalizedScale = if (scale != null && scale > 10f) scale / 100f else scale
            // The normalized scale fills two consecutive argument positions and the last two
            // arguments are always null. Worked scale: 200 becomes 2.0, 1.5 stays 1.5, and exactly
            // 10 stays 10 because the test is strictly greater than 10.
            return Transform(
                rotation,
                rotateX,
                rotateY,
                normalizedScale,
                normalizedScale,
                translateX,
                translateY,
                null,
                null,
            )
        }

        return null
    }

    /** Resolve opacity - supports properties["opacity"] or component.appearance.opacity */
    fun resolveOpacity(component: PaywallComponent): Float? {
        // The flat property masks the appearance value whenever both are set.
        val propsOpacity = extractFloat(component.properties["opacity"])
        // Worked: 80 becomes 0.8, 0.6 stays 0.6, and exactly 1 stays 1 since only values above 1
        // are divided.
        if (propsOpacity != null) {
            // CRITICAL: Normalize opacity - if it's > 1, assume 0-100 range and divide by 100
            return if (propsOpacity > 1.0f) propsOpacity / 100f else propsOpacity
        }
        // This fallback is returned without any scaling; whatever range effectiveOpacity carries
        // passes through.
        return component.appearance.effectiveOpacity
    }

    /** Resolve visibility - falls back to component.visible */
    fun resolveVisible(component: PaywallComponent): Boolean {
        // A visible flag in properties overrides component.visible in both directions, so false
        // there hides a component marked visible.
        return extractBoolean(component.properties["visible"]) ?: component.visible
    }

    /** Resolve blur effect */
    fun resolveBlur(component: PaywallComponent): Float? {
        // No typed fallback exists for blur; it is null unless the properties map holds a readable
        // number.
        return extractFloat(component.properties["blur"])
    }

    /** Resolve blend mode */
    fun resolveBlendMode(component: PaywallComponent): String? {
        // Returned as the raw string; no mapping to a Compose blend mode happens here.
        return extractString(component.properties["blendMode"])
    }

    /** Resolve overflow - supports properties["overflow"] or layout.overflow */
    fun resolveOverflow(component: PaywallComponent): String? {
        // The properties entry masks layout.overflow when present.
        return extractString(component.properties["overflow"]) ?: component.layout.overflow
    }

    // ══════════════════════════════════════════════════════
    // BACKGROUND COLOR
    // ══════════════════════════════════════════════════════

    /** Resolve background color with priority: fill > backgroundColorObj > backgroundColor */
    fun resolveBackgroundColor(component: PaywallComponent): String? {
        val fill = component.appearance.fill
        val bgColorObj = component.appearance.backgroundColorObj

        // Each branch tests one field and returns it, so a transparent value in an earlier field
        // still wins over an opaque value in a later one.
        return when {
            // Priority 1: fill.resolvedColor (semantic resolved)
            fill?.resolvedColor != null -> fill.resolvedColor
            // Priority 2: fill.color (fallback if no resolved)
            fill?.color != null -> fill.color
            // Priority 3: backgroundColorObj (for compatibility)
            bgColorObj?.resolvedColor != null -> bgColorObj.resolvedColor
            bgColorObj?.color != null -> bgColorObj.color
            // Priority 4: flat string (fallback)
            else -> component.appearance.backgroundColor
        }
    }

    /** Check if component has explicit non-transparent background */
    fun hasExplicitBackground(component: PaywallComponent): Boolean {
        val fill = component.appearance.fill
        val bgColorObj = component.appearance.backgroundColorObj

        // Matching is done on the lowercased string against exactly these three spellings; any
        // other text counts as a real background.
        val transparentValues = setOf("transparent", "rgba(0, 0, 0, 0)", "rgba(0,0,0,0)")

        // Check fill object
        val fillResolved = fill?.resolvedColor
        val fillColor = fill?.color
        // Every source is inspected in turn, so an opaque color in a later source makes the result
        // true even when an earlier source is transparent.
        if (fillResolved != null && fillResolved.lowercase() !in transparentValues) return true
        if (fillColor != null && fillColor.lowercase() !in transparentValues) return true
        // A gradient fill counts only when its gradient object is present; type "gradient" with a
        // null gradient does not.
        if (fill?.type == "gradient" && fill.gradient != null) return true

        // Check backgroundColorObj (for compatibility)
        val bgResolved = bgColorObj?.resolvedColor
        val bgColor = bgColorObj?.color
        if (bgResolved != null && bgResolved.lowercase() !in transparentValues) return true
        if (bgColorObj?.type == "gradient" && bgColorObj.gradient != null) return true
        if (bgColor != null && bgColor.lowercase() !in transparentValues) return true

        // Fallback to flat string
        val flatBg = component.appearance.backgroundColor
        if (flatBg != null && flatBg.lowercase() !in transparentValues) return true

        // False only when every source is absent or one of the transparent spellings.
        return false
    }

    /** Check if component has a declared background (even if transparent) */
    fun hasDeclaredButUnresolvedBackground(component: PaywallComponent): Boolean {
        return false
    }

    /** Check if component has gradient background */
    fun hasGradientBackground(component: PaywallComponent): Boolean {
        // Reads the appearance model only; a gradient stored in a properties fill is seen by
        // isFillPropertyGradient instead.
        return component.appearance.hasGradient
    }

    /** Get gradient config for rendering */
    fun getGradientConfig(component: PaywallComponent): GradientConfig? {
        // Read directly from the appearance model, so a gradient defined only in a properties fill
        // is not returned here.
        return component.appearance.gradientConfig
    }

    // ══════════════════════════════════════════════════════
    // FILL PROPERTY COLOR (properties["backgroundFill"] as JsonObject)
    // ══════════════════════════════════════════════════════

    /**
     * Resolves a Color from a fill property in the component's properties map.
     *
     * Handles two formats:
     * - New format: `properties[fillKey]` = `{color: "#hex", opacity: 0-100, resolvedColor: "#hex"}`
     * - Legacy format: `properties[fillKey]` = `"#hex"` plain string
     *
     * Resolution priority:
     * 1. fillKey JSON object -> resolvedColor -> color -> parsed color
     * 2. fillKey plain string -> parsed color
     * 3. legacyColorKey -> parsed color
     * 4. themeDefault
     *
     * @param properties The component's properties map
     * @param fillKey The property key for the fill object (e.g., "backgroundFill")
     * @param legacyPropertyName Optional fallback key for legacy color props (e.g., "iconColor")
     * @param defaultColor Default Color to use if nothing resolves
     * @return Resolved Color
     */
    fun resolveFillPropertyColor(
        properties: Map<String, JsonElement>,
        fillKey: String,
        legacyPropertyName: String? = null,
        defaultColor: Color,
        themeColors: ThemeColors? = null,
    ): Color {
        // The fill entry itself is not unwrapped; the string reads inside it go through
        // extractString and so are.
        val fillElem = properties[fillKey]
        if (fillElem != null) {
            when (fillElem) {
                is JsonObject -> {
                    // Each candidate string is first offered to the theme lookup; when the lookup
                    // gives null the original text is parsed. A resolvedColor that fails to parse
                    // falls through to color rather than ending the search.
                    extractString(fillElem["resolvedColor"])?.let {
                        val raw = if (themeColors != null) lookupSemanticColor(it, themeColors) ?: it else it
                        ColorHelper.parseColor(raw)?.let { c -> return c }
                    }
                    extractString(fillElem["color"])?.let {
                        val raw = if (themeColors != null) lookupSemanticColor(it, themeColors) ?: it else it
                        ColorHelper.parseColor(raw)?.let { c -> return c }
                    }
                }
                is JsonPrimitive -> {
                    // A plain string fill is the legacy form; JsonNull is also a JsonPrimitive but
                    // has no content, so it skips on to the legacy key.
                    fillElem.contentOrNull?.let {
                        val raw = if (themeColors != null) lookupSemanticColor(it, themeColors) ?: it else it
                        ColorHelper.parseColor(raw)?.let { c -> return c }
                    }
                }
                else -> {}
            }
        }

        // Legacy fallback
        if (legacyPropertyName != null) {
            // The legacy key is read only after the fill key yields no parseable color, including
            // when the fill key is absent.
            extractString(properties[legacyPropertyName])?.let {
                val raw = if (themeColors != null) lookupSemanticColor(it, themeColors) ?: it else it
                ColorHelper.parseColor(raw)?.let { c -> return c }
            }
        }

        // Never null: callers always get a Color.
        return defaultColor
    }

    /**
     * Resolves a color from a fill property, returning null if not set or not parseable.
     * Use this when absent means "don't draw".
     */
    fun resolveFillPropertyColorOrNull(
        properties: Map<String, JsonElement>,
        fillKey: String,
        themeColors: ThemeColors? = null,
    ): Color? {
        // An absent fill key gives null so the caller can skip drawing.
        val fillElem = properties[fillKey] ?: return null

        when (fillElem) {
            is JsonObject -> {
                // Only one string is chosen: if resolvedColor exists but fails to parse, the
                // result is null without trying color. E.g. {resolvedColor: "bad", color: "#fff"}
                // gives null.
                val colorStr = extractString(fillElem["resolvedColor"])
                    ?: extractString(fillElem["color"])
                colorStr?.let {
                    val raw = if (themeColors != null) lookupSemanticColor(it, themeColors) ?: it else it
                    return ColorHelper.parseColor(raw)
                }
            }
            is JsonPrimitive -> {
                fillElem.contentOrNull?.let {
                    val raw = if (themeColors != null) lookupSemanticColor(it, themeColors) ?: it else it
                    return ColorHelper.parseColor(raw)
                }
            }
            else -> {}
        }
        // Reached for arrays, JsonNull and objects with neither color key.
        return null
    }

    // ══════════════════════════════════════════════════════
    // FILL PROPERTY BRUSH (with gradient support)
    // ══════════════════════════════════════════════════════

    /**
     * Resolves a Brush from a fill property, supporting gradients.
     * Checks fill.type == "gradient" and builds a gradient brush.
     * Falls back to solid SolidColor from the fill's color.
     * Returns null if no fill property exists.
     */
    fun resolveFillPropertyBrush(
        properties: Map<String, JsonElement>,
        fillKey: String,
        themeColors: ThemeColors? = null,
    ): Brush? {
        // Null when the fill key is absent; a plain string fill still yields a solid brush through
        // the fallback below.
        val fillElem = properties[fillKey] ?: return null

        // Check if it's a JsonObject with type == "gradient"
        if (fillElem is JsonObject) {
            // Only object fills can be gradients; the type is read through extractString, so a
            // dynamic wrapper around it is unwrapped.
            val type = extractString(fillElem["type"])
            if (type == "gradient") {
                // Parse gradient config and build a real Brush
                val gradientConfig = extractFillPropertyGradient(properties, fillKey)
                // A gradient fill whose gradient object is missing or has no usable stop falls
                // through to the solid path, which uses the fill's resolvedColor or color if any.
                if (gradientConfig != null) {
                    return GradientHelper.createGradientBrush(gradientConfig, themeColors)
                }
            }
        }

        // Solid fallback
        val color = resolveFillPropertyColorOrNull(properties, fillKey, themeColors)
        // Wraps the parsed color in a SolidColor; the fill's opacity field is not applied here and
        // is read separately by resolveFillPropertyOpacity.
        return color?.let { SolidColor(it) }
    }

    /**
     * Resolves a Brush from a fill property with legacy fallback and theme default.
     */
    fun resolveFillPropertyBrush(
        properties: Map<String, JsonElement>,
        fillKey: String,
        legacyPropertyName: String? = null,
        defaultBrush: Brush,
        themeColors: ThemeColors? = null,
    ): Brush {
        // This three-argument call resolves to the nullable overload above, so a gradient or solid
        // fill under fillKey wins.
        resolveFillPropertyBrush(properties, fillKey, themeColors)?.let { return it }

        if (legacyPropertyName != null) {
            // The legacy key gets the same brush handling, so a plain color string there becomes a
            // SolidColor and a gradient object there becomes a gradient brush.
            resolveFillPropertyBrush(properties, legacyPropertyName, themeColors)?.let { return it }
        }

        // Returned only when neither key gives a brush.
        return defaultBrush
    }

    /**
     * Checks if a fill property holds a gradient.
     */
    fun isFillPropertyGradient(
        properties: Map<String, JsonElement>,
        fillKey: String,
    ): Boolean {
        // A plain string or missing entry is never a gradient.
        val fillElem = properties[fillKey] as? JsonObject ?: return false
        val type = extractString(fillElem["type"])
        // Decided on type alone, so a gradient fill without a valid gradient object still reports
        // true while extractFillPropertyGradient returns null for it.
        return type == "gradient"
    }

    /**
     * Extracts a GradientConfig from a fill property.
     * Looks for: properties[fillKey].gradient (nested inside fill object)
     */
    fun extractFillPropertyGradient(
        properties: Map<String, JsonElement>,
        fillKey: String,
    ): GradientConfig? {
        // Try: properties.backgroundFill.gradient (gradient nested inside fill object)
        val fillObj = properties[fillKey] as? JsonObject
        if (fillObj != null) {
            val type = extractString(fillObj["type"])
            // Both the fill object and its nested gradient object must exist and the fill type
            // must be exactly "gradient"; otherwise the result is null.
            if (type == "gradient") {
                (fillObj["gradient"] as? JsonObject)?.let { gradientObj ->
                    return parseGradientConfigFromJson(gradientObj)
                }
            }
        }
        return null
    }

    /**
     * Extracts a gradient as raw Map for cross-platform serialization.
     * Returns: {type: "linear", angle: 135, stops: [{color: "#hex", position: 0.0}]}
     */
    fun extractFillPropertyGradientAsMap(
        properties: Map<String, JsonElement>,
        fillKey: String,
    ): Map<String, Any>? {
        // Builds plain maps and lists instead of GradientConfig, so the result holds only strings,
        // Floats and nested collections.
        val fillObj = properties[fillKey] as? JsonObject ?: return null
        val type = extractString(fillObj["type"])
        if (type != "gradient") return null

        // The gradient must be nested inside the fill object; a non-object gradient entry returns
        // null.
        val gradientObj = fillObj["gradient"] as? JsonObject ?: return null
        // Type defaults to "linear" and angle to 0 when missing or non-numeric.
        val gradientType = extractString(gradientObj["type"]) ?: "linear"
        val angle = extractFloat(gradientObj["angle"]) ?: 0f

        // A missing or non-array stops entry ends with null rather than an empty gradient.
        val stopsArray = gradientObj["stops"] as? JsonArray ?: return null
        val stops = stopsArray.mapNotNull { stopElem ->
            val stopObj = stopElem as? JsonObject ?: return@mapNotNull null
            // A stop here needs either resolvedColor or color, and resolvedColor is preferred;
            // stops that are not objects or lack both are dropped, and the rest keep their order.
            val color = extractString(stopObj["resolvedColor"]) ?: extractString(stopObj["color"]) ?: return@mapNotNull null
            // A stop without a numeric position is placed at 0.
            val position = extractFloat(stopObj["position"]) ?: 0f
            mapOf("color" to color, "position" to position)
        }

        // Null when every stop was dropped, e.g. stops [1, {"position": 0.5}] leave nothing.
        if (stops.isEmpty()) return null

        return mapOf(
            "type" to gradientType,
            "angle" to angle,
            "stops" to stops,
        )
    }

    /**
     * Parses a gradient JSON object into GradientConfig model.
     * Format: {type: "linear", angle: 135, stops: [{color: "#hex", position: 0.0}]}
     */
    private fun parseGradientConfigFromJson(gradientObj: JsonObject): GradientConfig? {
        // Same defaults as the map form: "linear" and angle 0.
        val type = extractString(gradientObj["type"]) ?: "linear"
        val angle = extractFloat(gradientObj["angle"]) ?: 0f

        val stopsArray = gradientObj["stops"] as? JsonArray ?: return null
        val stops = stopsArray.mapNotNull { stopElem ->
            val stopObj = stopElem as? JsonObject ?: return@mapNotNull null
            // Unlike the map form, a stop here must have color; a stop carrying only resolvedColor
            // is dropped.
            val color = extractString(stopObj["color"]) ?: return@mapNotNull null
            val position = extractFloat(stopObj["position"]) ?: 0f
            val resolvedColor = extractString(stopObj["resolvedColor"])
            // effectiveColor prefers resolvedColor and falls back to color, while resolvedColor
            // keeps its own, possibly null, value. Positions are neither sorted nor clamped.
            GradientStop(
                effectiveColor = resolvedColor ?: color,
                position = position,
                resolvedColor = resolvedColor,
            )
        }

        // Null for an empty stop list, so resolveFillPropertyBrush falls back to a solid fill.
        if (stops.isEmpty()) return null

        return GradientConfig(
            type = type,
            angle = angle,
            stops = stops,
        )
    }

    // ══════════════════════════════════════════════════════
    // FONT RESOLUTION
    // ══════════════════════════════════════════════════════

    /** Font property group keys for a set of related properties (e.g. base text vs. tab labels). */
    data class FontPropertyGroup(
        val family: String,
        val custom: String,
        val uploaded: String,
    )

    /** Standard font property group for base text (fontFamily, customFontFamily, uploadedFontFamily). */
    val BASE_FONT_GROUP = FontPropertyGroup("fontFamily", "customFontFamily", "uploadedFontFamily")

    /** Font property group for tab label text. */
    val TAB_FONT_GROUP = FontPropertyGroup("tabFontFamily", "tabCustomFontFamily", "tabUploadedFontFamily")

    /**
     * Resolve font weight from properties.
     * @param weight The fontWeight value as string (e.g., "400", "bold")
     * @return The appropriate FontWeight
     */
    fun resolveFontWeight(weight: String?): androidx.compose.ui.text.font.FontWeight {
        /**
         * Matching is exact and case sensitive: "bold" and "700" give Bold, but "Bold" or "bolder"
         * fall to the else branch and give Normal.
         */
        return when (weight) {
            "normal", "400" -> androidx.compose.ui.text.font.FontWeight.Normal
            "500" -> androidx.compose.ui.text.font.FontWeight.Medium
            "600" -> androidx.compose.ui.text.font.FontWeight.SemiBold
            "bold", "700" -> androidx.compose.ui.text.font.FontWeight.Bold
            "800" -> androidx.compose.ui.text.font.FontWeight.ExtraBold
            "900" -> androidx.compose.ui.text.font.FontWeight.Black
            "100" -> androidx.compose.ui.text.font.FontWeight.Thin
            "200" -> androidx.compose.ui.text.font.FontWeight.ExtraLight
            "300" -> androidx.compose.ui.text.font.FontWeight.Light
            else -> androidx.compose.ui.text.font.FontWeight.Normal
        }
    }

    /**
     * Resolve font weight from Int value.
     */
    fun resolveFontWeight(weight: Int?): androidx.compose.ui.text.font.FontWeight {
        // Only exact hundreds map; 450, 0 or null give Normal, with no rounding to the nearest
        // weight.
        return when (weight) {
            100 -> androidx.compose.ui.text.font.FontWeight.Thin
            200 -> androidx.compose.ui.text.font.FontWeight.ExtraLight
            300 -> androidx.compose.ui.text.font.FontWeight.Light
            400 -> androidx.compose.ui.text.font.FontWeight.Normal
            500 -> androidx.compose.ui.text.font.FontWeight.Medium
            600 -> androidx.compose.ui.text.font.FontWeight.SemiBold
            700 -> androidx.compose.ui.text.font.FontWeight.Bold
            800 -> androidx.compose.ui.text.font.FontWeight.ExtraBold
            900 -> androidx.compose.ui.text.font.FontWeight.Black
            else -> androidx.compose.ui.text.font.FontWeight.Normal
        }
    }

    /** Resolve font family name from typed strings. Handles sentinel values (__custom__, __uploaded__). */
    fun resolveFontFamilyName(fontFamily: String?, customFontFamily: String?, uploadedFontFamily: String?): String? {
        // Null or empty input returns null so callers choose their own default.
        if (fontFamily.isNullOrEmpty()) return null
        return when {
            // Example: fontFamily "__custom__" with customFontFamily "Lato" gives "Lato"; an empty
            // custom name gives null rather than an empty string.
            fontFamily == "__custom__" -> customFontFamily?.ifEmpty { null }
            fontFamily == "__uploaded__" -> uploadedFontFamily?.ifEmpty { null }
            // Any other name starting with two underscores is taken as an unknown sentinel and
            // yields null.
            fontFamily.startsWith("__") -> null
            else -> fontFamily
        }
    }

    /** Resolve font family name from a properties map using the given property group. */
    fun resolveFontFamily(
        properties: Map<String, JsonElement>,
        group: FontPropertyGroup = BASE_FONT_GROUP,
    ): FontFamily {
        // Each of the three keys is read with extractString, so dynamic wrappers are unwrapped.
        val resolved = resolveFontFamilyName(
            extractString(properties[group.family]),
            extractString(properties[group.custom]),
            extractString(properties[group.uploaded]),
        )
        // Unresolved names become "system-ui", which resolveFontFamilyFromString maps to
        // FontFamily.Default unless the font manager has a family registered under that name.
        return resolveFontFamilyFromString(resolved ?: "system-ui")
    }

    /**
     * Resolve font family from string (supports system fonts and common names)
     */
    fun resolveFontFamilyFromString(fontFamily: String?): FontFamily {
        if (fontFamily == null) return FontFamily.Default
        // Sentinels reaching this point also give the default family, before any registered-font
        // lookup.
        if (fontFamily.startsWith("__")) return FontFamily.Default

        // Check registered fonts first
        SelraTorFontManager.fontFamilyFor(fontFamily)?.let { return it }

        // Registered fonts were looked up with the name as given; this table compares lowercase,
        // so "Georgia" and "georgia" both give Serif.
        return when (fontFamily.lowercase()) {
            // System fonts
            "system-ui", "system default", "" -> FontFamily.Default
            "serif", "georgia", "merriweather", "playfair display" -> FontFamily.Serif
            "sans-serif" -> FontFamily.SansSerif
            "monospace", "jetbrains mono", "source code pro", "fira code" -> FontFamily.Monospace
            "cursive" -> FontFamily.Cursive

            // Common Google Fonts → fallback to system equivalents
            "inter", "roboto", "open sans", "lato", "montserrat" -> FontFamily.SansSerif

            else -> {
                // Substring fallback: "Ubuntu Mono" gives Monospace, "Noto Serif" gives Serif,
                // "Noto Sans Serif" stays Default because it contains "sans", and any other name
                // gives Default.
                if (fontFamily.contains("mono", ignoreCase = true)) FontFamily.Monospace
                else if (fontFamily.contains("serif", ignoreCase = true) && !fontFamily.contains("sans", ignoreCase = true)) FontFamily.Serif
                else FontFamily.Default
            }
        }
    }

    // ══════════════════════════════════════════════════════
    // ADDITIONAL HELPER METHODS
    // ══════════════════════════════════════════════════════

    /** Resolve background color from Appearance with fallback */
    fun resolveAppearanceFillColor(appearance: Appearance?, fallback: Color): Color {
        // A null appearance returns the fallback at once.
        if (appearance == null) return fallback
        // Each source is parsed in turn, so an unparseable fill.resolvedColor moves on to
        // fill.color and then effectiveBackgroundColor rather than failing.
        appearance.fill?.let { fill ->
            fill.resolvedColor?.let { color ->
                ColorHelper.parseColor(color)?.let { return it }
            }
            fill.color?.let { color ->
                ColorHelper.parseColor(color)?.let { return it }
            }
        }
        appearance.effectiveBackgroundColor?.let { bgColor ->
            ColorHelper.parseColor(bgColor)?.let { return it }
        }
        return fallback
    }

    /** Resolve float value from Appearance properties */
    fun extractAppearanceFloat(appearance: Appearance?, key: String, fallback: Float): Float {
        if (appearance == null) return fallback
        // Only three keys are known; any other key returns the fallback. Opacity comes back as
        // stored, without the above-1 scaling that resolveOpacity applies.
        return when (key) {
            "opacity" -> appearance.opacity ?: fallback
            "cornerRadius" -> appearance.effectiveCornerRadius ?: fallback
            "borderWidth" -> appearance.borderWidth ?: fallback
            else -> fallback
        }
    }

    /** Resolve color from Appearance properties */
    fun extractAppearanceColor(appearance: Appearance?, key: String, fallback: Color): Color {
        if (appearance == null) return fallback
        // Only "borderColor" is mapped; other keys and unparseable colors give the fallback.
        val colorString = when (key) {
            "borderColor" -> appearance.borderColor
            else -> null
        }
        colorString?.let {
            ColorHelper.parseColor(it)?.let { color -> return color }
        }
        return fallback
    }

    /** Check if appearance has gradient */
    fun isAppearanceGradient(appearance: Appearance?): Boolean {
        // A null appearance counts as no gradient.
        return appearance?.hasGradient ?: false
    }

    /** Get gradient config from appearance */
    fun getAppearanceGradient(appearance: Appearance?): GradientConfig? {
        return appearance?.gradientConfig
    }

    // ══════════════════════════════════════════════════════
    // FILL PROPERTY OPACITY (properties["backgroundFill"].opacity)
    // ══════════════════════════════════════════════════════

    /**
     * Resolves opacity from a fill property in the component's properties map.
     *
     * The new fill format stores opacity as 0-100 (percentage).
     * Values > 1 are treated as 0-100 and divided by 100.
     *
     * @param properties The component's properties map
     * @param fillKey The property key for the fill object (e.g., "backgroundFill")
     * @return Opacity as 0-1 range, defaults to 1.0 if not set or invalid
     */
    fun resolveFillPropertyOpacity(
        properties: Map<String, JsonElement>,
        fillKey: String,
    ): Float {
        // A missing entry or a plain string fill gives full opacity. Worked: {opacity: 80} gives
        // 0.8, {opacity: 0.5} stays 0.5, and an object without a numeric opacity gives 1.0.
        val fillObj = properties[fillKey] as? JsonObject ?: return 1.0f

        // Priority 1: fill.opacity (stored as 0-100)
        extractFloat(fillObj["opacity"])?.let { opacity ->
            return if (opacity > 1f) opacity / 100f else opacity
        }

        // Default: full opacity
        return 1.0f
    }

    // ══════════════════════════════════════════════════════
    // BORDER COLOR & SHADOW PRESETS
    // ══════════════════════════════════════════════════════

    /** Resolve border color with resolved color priority */
    fun resolveBorderColorWithResolved(component: PaywallComponent): String? {
        // Border object - prefer resolved
        component.border?.resolvedColor?.let { return it }
        // Within each border object the resolved color comes before the raw color, which is how
        // this chain differs from resolveBorderColor's effectiveColor chain.
        component.border?.color?.let { return it }
        // Appearance border - prefer resolved
        component.appearance.border?.resolvedColor?.let { return it }
        component.appearance.border?.color?.let { return it }
        // Legacy appearance - prefer resolved
        component.appearance.borderColorResolved?.let { return it }
        component.appearance.borderColor?.let { return it }
        // Properties
        extractString(component.properties["borderColorResolved"])?.let { return it }
        // The properties map is read resolved first, then raw; any earlier typed source masks
        // both.
        extractString(component.properties["borderColor"])?.let { return it }
        return null
    }

    /** Resolve shadow from preset */
    fun resolveShadowPreset(preset: String?): Shadow? {
        // Names are lowercased first, so "MD" and "md" match. Unknown names and "none" both give
        // null, and resolveShadowWithPreset treats null as no preset, so it then falls back to the
        // full shadow chain.
        return when (preset?.lowercase()) {
            "sm" -> Shadow(x = 0f, y = 1f, blur = 2f, spread = 0f, effectiveColor = "#0000001A")
            "md" -> Shadow(x = 0f, y = 4f, blur = 6f, spread = -1f, effectiveColor = "#0000001A")
            "lg" -> Shadow(x = 0f, y = 10f, blur = 15f, spread = -3f, effectiveColor = "#0000001A")
            "xl" -> Shadow(x = 0f, y = 20f, blur = 25f, spread = -5f, effectiveColor = "#00000040")
            "2xl" -> Shadow(x = 0f, y = 25f, blur = 50f, spread = -12f, effectiveColor = "#00000040")
            "inner" -> Shadow(x = 0f, y = 2f, blur = 4f, spread = 0f, effectiveColor = "#0000000F", inset = true)
            "none", "" -> null
            else -> null
        }
    }

    /** Resolve shadow from properties["shadowPreset"] (e.g. "md"),
     *  falling back to full shadow resolution. */
    fun resolveShadowWithPreset(component: PaywallComponent): Shadow? {
        // First check shadow preset from properties
        extractString(component.properties["shadowPreset"])?.let { preset ->
            resolveShadowPreset(preset)?.let { return it }
        }
        // Fall back to full shadow resolution
        return resolveShadow(component)
    }

    // ══════════════════════════════════════════════════════
    // UNIT VALUE RESOLVERS (for responsive units)
    // ══════════════════════════════════════════════════════

    /**
     * Extract a Float value from a JsonElement that may be:
     * 1. A plain JSON number: 70
     * 2. A JSON string containing just a number: "70.0"
     * 3. A JSON string containing toString() of UnitValue object: "UnitValue(value=70.0, unit=%)"
     * 4. A JSON object with "value" key: {"value": 70.0, "unit": "%"}
     */
    fun extractFloat(rawElement: JsonElement?): Float? {
        // Dynamic wrappers are unwrapped first, so {"_isDynamic": true, "default": 70} reads as 70
        // and a wrapper without a default gives null.
        val element = unwrapDynamic(rawElement) ?: return null

        when {
            // JsonNull is a JsonPrimitive with no content, so it ends here with null.
            element is JsonPrimitive -> {
                // Direct number or numeric string
                element.floatOrNull?.let { return it }

                // Try parsing as string containing a number
                element.contentOrNull?.let { str ->
                    str.toFloatOrNull()?.let { return it }
                    // Try parsing UnitValue toString() format: "UnitValue(value=70.0, unit=%)"
                    if (str.contains("value=")) {
                        // Only digits and an optional decimal part after "value=" are captured:
                        // "UnitValue(value=70.0, unit=%)" gives 70.0.
                        val match = Regex("value=(\\d+\\.?\\d*)").find(str)
                        match?.groupValues?.get(1)?.let { return it.toFloatOrNull() }
                    }
                }
            }
            // For objects only a numeric value entry counts and the unit is ignored, so {"value":
            // 50, "unit": "%"} gives plain 50.
            element is JsonObject -> {
                // Try {"value": 70.0, "unit": "%"} format
                (element["value"] as? JsonPrimitive)?.floatOrNull?.let { return it }
            }
            else -> {
                // For any other type, check toString() for UnitValue pattern
                val str = element.toString()
                // Only arrays reach this branch, since primitives and objects are handled above;
                // their JSON text is scanned for the same value= pattern.
                if (str.contains("value=")) {
                    val match = Regex("value=(\\d+\\.?\\d*)").find(str)
                    match?.groupValues?.get(1)?.let { return it.toFloatOrNull() }
                }
            }
        }
        return null
    }

    /** Unwrap a dynamic value ({"_isDynamic": true, "default": ...}) to its default. */
    fun unwrapDynamic(element: JsonElement?): JsonElement? {
        // Non-objects, including null, pass through unchanged.
        val obj = element as? JsonObject ?: return element
        // Anything other than a true flag, including a missing one, leaves the object as is, so
        // ordinary {value, unit} objects pass through.
        val isDynamic = (obj["_isDynamic"] as? JsonPrimitive)?.booleanOrNull ?: false
        if (!isDynamic) return element
        // Returns the default entry itself, which is null when the key is missing; a wrapper
        // nested inside it is not unwrapped again.
        return obj["default"]
    }

    /**
     * Unwraps a dynamic value, then returns a primitive's text: a string gives its content, a
     * number 12 gives "12", JsonNull gives null, and objects or arrays give null.
     */
    fun extractString(rawElement: JsonElement?): String? {
        val resolved = unwrapDynamic(rawElement) ?: return null
        return (resolved as? JsonPrimitive)?.contentOrNull
    }

    /**
     * Unwraps like extractString; only primitives that read as booleans give a value, anything
     * else gives null.
     */
    fun extractBoolean(rawElement: JsonElement?): Boolean? {
        val resolved = unwrapDynamic(rawElement) ?: return null
        return (resolved as? JsonPrimitive)?.booleanOrNull
    }

    /**
     * Extract an Int value from a JsonElement that may be:
     * 1. A plain JSON number: 20
     * 2. A JSON string containing just a number: "20"
     * 3. A JSON string containing toString() of UnitValue object: "UnitValue(value=20, unit=px)"
     */
    fun extractInt(element: JsonElement?): Int? {
        // Reads the element as given, with no dynamic unwrapping; a wrapper object has no value
        // key and so yields null.
        if (element == null) return null

        // Only whole-number text parses directly: "20" gives 20, while "20.5" or a JSON number
        // 20.0 gives null unless the value= pattern matches below.
        when (element) {
            is JsonPrimitive -> {
                // Try direct int first
                element.contentOrNull?.toIntOrNull()?.let { return it }

                element.contentOrNull?.let { str ->
                    // Try parsing UnitValue toString() format: "UnitValue(value=20, unit=px)"
                    if (str.contains("value=")) {
                        // Captures only the digits right after value=, so "UnitValue(value=20.5,
                        // unit=px)" gives 20 with the fraction dropped.
                        val match = Regex("value=(\\d+)").find(str)
                        match?.groupValues?.get(1)?.let { return it.toIntOrNull() }
                    }
                }
            }
            is JsonObject -> {
                // Try {"value": 20, "unit": "px"} format
                (element["value"] as? JsonPrimitive)?.let { primitive ->
                    primitive.contentOrNull?.toIntOrNull()?.let { return it }
                }
            }
            else -> {
                // For any other type, check toString() for UnitValue pattern
                val str = element.toString()
                // Only arrays land here; their JSON text is searched for value=.
                if (str.contains("value=")) {
                    val match = Regex("value=(\\d+)").find(str)
                    match?.groupValues?.get(1)?.let { return it.toIntOrNull() }
                }
            }
        }
        return null
    }

    /** Resolve UnitValue from JsonElement (supports stringified unit values)
     *  Values come in several formats:
     *  - Plain number: 70
     *  - {"value": 70.0, "unit": "%"} object format
     *  - Plain string: "auto"
     *  - UnitValue toString(): "UnitValue(value=70.0, unit=%)"
     *  - Numeric string: "20"
     *  - Numeric string with unit: "20px" or "50%"
     */
    fun extractUnitValue(element: JsonElement?): UnitValue? {
        // No dynamic unwrapping happens here; resolveFontSizeUnitValue follows up with
        // extractFloat, which does unwrap. A Kotlin null falls to the last branch, where its text
        // "null" matches nothing, so the result is null.
        when (element) {
            is JsonPrimitive -> {
                // JsonNull is a non-string primitive whose floatOrNull is null, so it returns null
                // from the non-string side.
                if (element.isString) {
                    // Trimmed so " 20px " parses like "20px".
                    val str = element.content.trim()
                    // Try parsing UnitValue toString() format: "UnitValue(value=70.0, unit=%)"
                    if (str.contains("value=") && str.contains("unit=")) {
                        // The unit must be % or word characters, otherwise px is used:
                        // "UnitValue(value=80.0, unit=vh)" gives 80 vh.
                        val valueMatch = Regex("value=(-?\\d+\\.?\\d*)").find(str)
                        val unitMatch = Regex("unit=(%|\\w+)").find(str)
                        val value = valueMatch?.groupValues?.get(1)?.toFloatOrNull()
                        val unit = unitMatch?.groupValues?.get(1) ?: "px"
                        // A missing or unparseable value gives null even when a unit was found.
                        return if (value != null) UnitValue(value, unit) else null
                    }
                    // Try parsing "value=70.0" partial format
                    if (str.contains("value=")) {
                        // Text with value= but no unit= is taken as px, e.g. "value=12.5" gives
                        // 12.5 px.
                        val valueMatch = Regex("value=(-?\\d+\\.?\\d*)").find(str)
                        valueMatch?.groupValues?.get(1)?.toFloatOrNull()?.let {
                            return UnitValue(it, "px")
                        }
                    }
                    // Try plain numeric string like "20" or "20.5"
                    return parseStringToUnitValue(str)
                } else {
                    // Direct numeric value (not a string)
                    return element.floatOrNull?.let { UnitValue(it, "px") }
                }
            }
            is JsonObject -> {
                // The object form needs a numeric value entry and the unit defaults to px, e.g.
                // {"value": 50, "unit": "%"} gives 50 %.
                val value = element["value"]?.jsonPrimitive?.floatOrNull ?: return null
                val unit = element["unit"]?.jsonPrimitive?.content ?: "px"
                return UnitValue(value, unit)
            }
            else -> {
                // For any other element, check toString() for UnitValue pattern
                val str = element.toString()
                // Only arrays reach here; the same stringified pattern is searched in their JSON
                // text.
                if (str.contains("value=") && str.contains("unit=")) {
                    val valueMatch = Regex("value=(\\d+\\.?\\d*)").find(str)
                    val unitMatch = Regex("unit=(\\w+)").find(str)
                    val value = valueMatch?.groupValues?.get(1)?.toFloatOrNull()
                    val unit = unitMatch?.groupValues?.get(1) ?: "px"
                    return if (value != null) UnitValue(value, unit) else null
                }
            }
        }
        return null
    }

    /** Parse a plain string value to UnitValue.
     *  Handles: "20" -> 20px, "50%" -> 50%; anything else (e.g. "auto") -> null */
    private fun parseStringToUnitValue(content: String): UnitValue? {
        // Try "number + unit" pattern: "20px", "50%", "80vh", "2rem"
        val match = Regex("^(-?\\d+\\.?\\d*)(px|%|vw|vh|rem|em|dp|sp)?$").matchEntire(content)
        // The whole string must match: "-4.5em" gives -4.5 em and "20" gives 20 px, while "20 px",
        // "20pt" or "auto" give null.
        if (match != null) {
            val value = match.groupValues[1].toFloatOrNull() ?: return null
            // An absent unit group is the empty string, which becomes px.
            val unit = match.groupValues[2].ifEmpty { "px" }
            return UnitValue(value, unit)
        }
        return null
    }

    /** Resolve corner radius as UnitValue.
     *  Checks: border.radius.uniform -> appearance.border.radius.uniform -> appearance.effectiveCornerRadius
     *  -> properties["cornerRadius"] -> properties["borderRadius"]
     */
    fun resolveCornerRadiusUnitValue(component: PaywallComponent): UnitValue? {
        // 1. Check border.radius.uniform
        component.border?.radius?.uniform?.let { return UnitValue(it, "px") }
        // 2. Check appearance.border.radius.uniform
        component.appearance.border?.radius?.uniform?.let { return UnitValue(it, "px") }
        // 3. Check appearance.effectiveCornerRadius (legacy)
        component.appearance.effectiveCornerRadius?.let { return UnitValue(it, "px") }
        // 4. Check properties["cornerRadius"]
        extractUnitValue(component.properties["cornerRadius"])?.let { return it }
        // 5. Check properties["borderRadius"] (legacy flat format)
        return extractUnitValue(component.properties["borderRadius"])
    }

    /** Resolve corner radius for a specific corner as UnitValue.
     *  Supports uniform and per-corner formats.
     */
    fun resolveCornerRadiusForCorner(component: PaywallComponent, corner: String): UnitValue? {
        // 1. Check border.radius
        component.border?.radius?.let { radius ->
            radius.uniform?.let { return UnitValue(it, "px") }
            // A uniform radius on the border object wins over any per-corner value; otherwise the
            // requested corner is read, and an unrecognized corner name moves on to the next
            // source.
            when (corner) {
                "topLeft" -> radius.topLeft
                "topRight" -> radius.topRight
                "bottomLeft" -> radius.bottomLeft
                "bottomRight" -> radius.bottomRight
                else -> null
            }?.let { return UnitValue(it, "px") }
        }
        // 2. Check appearance.border.radius
        component.appearance.border?.radius?.let { radius ->
            radius.uniform?.let { return UnitValue(it, "px") }
            // Same lookup on the appearance border, reached only when the component border has
            // neither a uniform value nor the requested corner.
            when (corner) {
                "topLeft" -> radius.topLeft
                "topRight" -> radius.topRight
                "bottomLeft" -> radius.bottomLeft
                "bottomRight" -> radius.bottomRight
                else -> null
            }?.let { return UnitValue(it, "px") }
        }
        // 3. Check appearance.effectiveCornerRadius
        component.appearance.effectiveCornerRadius?.let { return UnitValue(it, "px") }
        // 4. Check properties["cornerRadius"] and [borderRadius]
        for (propName in listOf("cornerRadius", "borderRadius")) {
            // Missing entries and JsonNull skip to the next key, so borderRadius is tried when
            // cornerRadius is absent.
            val propElem = component.properties[propName] ?: continue
            if (propElem is kotlinx.serialization.json.JsonNull) continue
            // Object format: {"uniform": N, "unit": "px"}, {"value": N, "unit": "px"} or per-corner values
            if (propElem is JsonObject) {
                // Inside an object a uniform entry, then a value entry, applies to every corner
                // with the object's unit, e.g. {"uniform": 12, "unit": "%"} gives 12 % for any
                // corner.
                val uniform = extractFloat(propElem["uniform"]) ?: extractFloat(propElem["value"])
                if (uniform != null) return UnitValue(uniform, extractString(propElem["unit"]) ?: "px")
                // Per-corner within properties
                val cornerValue = extractFloat(propElem[corner]) ?: continue
                // Per-corner units sit in sibling keys: for corner "topLeft", {"topLeft": 8,
                // "topLeftUnit": "%"} gives 8 %. An object with neither uniform, value nor this
                // corner moves on to the next key.
                val cornerUnit = extractString(propElem[corner + "Unit"]) ?: "px"
                return UnitValue(cornerValue, cornerUnit)
            }
            // Plain number or string format
            extractUnitValue(propElem)?.let { return it }
        }
        return null
    }

    /** Resolve border width as UnitValue.
     *  Checks: border.width -> appearance.border.width -> properties["borderWidth"] -> appearance.borderWidth
     */
    fun resolveBorderWidthUnitValue(component: PaywallComponent): UnitValue? {
        // Border object
        component.border?.width?.let { return if (it > 0) UnitValue(it, "px") else null }
        // Appearance border
        component.appearance.border?.width?.let { return if (it > 0) UnitValue(it, "px") else null }
        // Properties fallback (may be UnitValue object or raw Float)
        // The first source that is present decides alone: a width of 0 or less gives null without
        // checking later sources, so border.width 0 hides properties borderWidth 2. Here the
        // properties map is read before appearance.borderWidth.
        extractUnitValue(component.properties["borderWidth"])?.let { return if (it.value > 0) it else null }
        // Appearance raw value
        component.appearance.borderWidth?.let { return if (it > 0) UnitValue(it, "px") else null }
        return null
    }

    /** Font size presets mapping */
    val FONT_SIZE_PRESETS = mapOf(
        "caption" to 12f,
        "body" to 16f,
        "subheadline" to 18f,
        "headline" to 24f,
        "title" to 32f,
        "display" to 48f,
    )

    /** Resolve font size as UnitValue.
     *  Checks: fontSizePreset (if != custom) -> properties["fontSize"] (UnitValue/Float) -> Float value
     */
    fun resolveFontSizeUnitValue(component: PaywallComponent): UnitValue? {
        // Check preset first (if not "custom")
        val preset = extractString(component.properties["fontSizePreset"])
        // An unknown preset name such as "huge" raises no error; it falls through to the fontSize
        // property.
        if (preset != null && preset != "custom") {
            // Presets always come back in px, e.g. "headline" gives 24 px.
            FONT_SIZE_PRESETS[preset]?.let { return UnitValue(it, "px") }
        }
        // Full UnitValue object {value, unit} or raw Float
        extractUnitValue(component.properties["fontSize"])?.let { return it }
        // Try as raw Float
        extractFloat(component.properties["fontSize"])?.let { return UnitValue(it, "px") }
        // Reached when fontSize is absent or unreadable by both extractors; the extractFloat step
        // covers dynamic wrappers, which extractUnitValue reads as plain objects without a value.
        return null
    }

    /** Resolve line height as UnitValue from a {value, unit} object.
     *  Returns null when missing, invalid, or a px value below 10.
     */
    fun resolveLineHeightUnitValue(component: PaywallComponent): UnitValue? {
        // Only the object form is accepted; a plain number or string line height returns null.
        val elem = component.properties["lineHeight"] ?: return null
        if (elem is JsonObject) {
            val value = elem["value"]?.jsonPrimitive?.floatOrNull ?: return null
            // The unit defaults to px, and the below-10 check applies only to px, so {value: 1.5,
            // unit: "em"} is kept while {value: 8} is dropped.
            val unit = elem["unit"]?.jsonPrimitive?.content ?: "px"
            // Small px values are not treated as a line height
            if (value < 10f && unit == "px") return null
            return UnitValue(value, unit)
        }
        return null
    }

    /** Resolve letter spacing as UnitValue from properties */
    fun resolveLetterSpacingUnitValue(component: PaywallComponent): UnitValue? {
        // Same formats as extractUnitValue; text such as "-0.5px" parses with its sign, and a bare
        // JSON number becomes px.
        return extractUnitValue(component.properties["letterSpacing"])
    }

    // ══════════════════════════════════════════════════
    // SHADOW RESOLVERS
    // ══════════════════════════════════════════════════

    /** Resolve shadow with unit support from multiple sources.
     *  Checks: component.shadow -> appearance.shadow -> properties shadowX/Y/Blur/Spread
     *  Values may be plain numbers (converted to px UnitValue) or UnitValue objects {value, unit}.
     */
    fun resolveShadowWithUnits(component: PaywallComponent): ShadowWithUnits? {
        // 1. Check component.shadow (already parsed as Shadow)
        component.shadow?.let { shadow ->
            return ShadowWithUnits(
                x = extractUnitValue(component.properties["shadowX"]) ?: UnitValue(shadow.x, "px"),
                y = extractUnitValue(component.properties["shadowY"]) ?: UnitValue(shadow.y, "px"),
                blur = extractUnitValue(component.properties["shadowBlur"]) ?: UnitValue(shadow.blur, "px"),
                spread = extractUnitValue(component.properties["shadowSpread"]) ?: UnitValue(shadow.spread, "px"),
                effectiveColor = shadow.effectiveColor,
            )
        }

        // 2. Check appearance.shadow
        component.appearance.shadow?.let { shadow ->
            return ShadowWithUnits(
                x = UnitValue(shadow.x, "px"),
                y = UnitValue(shadow.y, "px"),
                blur = UnitValue(shadow.blur, "px"),
                spread = UnitValue(shadow.spread, "px"),
                effectiveColor = shadow.effectiveColor,
            )
        }

        // 3. Check flat properties (shadowX, shadowY, shadowBlur, shadowSpread)
        val propsShadowX = extractUnitValue(component.properties["shadowX"])
        // Reached only when neither typed shadow exists. The appearance.shadow branch above
        // ignores flat properties, while the component.shadow branch lets each flat part override.
        // Unlike resolveShadow, a lone shadowSpread is enough to create a shadow here.
        val propsShadowY = extractUnitValue(component.properties["shadowY"])
        val propsShadowBlur = extractUnitValue(component.properties["shadowBlur"])
        val propsShadowSpread = extractUnitValue(component.properties["shadowSpread"])

        // Only create shadow if at least one property is set
        if (propsShadowX != null || propsShadowY != null || propsShadowBlur != null || propsShadowSpread != null) {
            // Defaults match resolveShadow: x 0, y 4, blur 8, spread 0 px and the same default
            // color string; e.g. only shadowY "12px" gives y 12 px with the rest defaulted.
            return ShadowWithUnits(
                x = propsShadowX ?: UnitValue(0f, "px"),
                y = propsShadowY ?: UnitValue(4f, "px"),
                blur = propsShadowBlur ?: UnitValue(8f, "px"),
                spread = propsShadowSpread ?: UnitValue(0f, "px"),
                effectiveColor = extractString(component.properties["shadowColor"]) ?: "#00000040",
            )
        }

        return null
    }

    // ══════════════════════════════════════════════════════
    // POSITION & LAYOUT PROPERTIES
    // ══════════════════════════════════════════════════════

    /** Resolve position type from properties["positionType"] or properties["position"] */
    fun resolvePositionType(component: PaywallComponent): String? {
        // positionType wins over position when both are set.
        return extractString(component.properties["positionType"])
            ?: extractString(component.properties["position"])
    }

    /** Resolve position top as UnitValue from properties or nested position object */
    fun resolvePositionTop(component: PaywallComponent): UnitValue? {
        // First check flat properties
        extractUnitValue(component.properties["positionTop"])?.let { return it }
        // Then check nested position object
        return component.position?.topUnitValue()
    }

    /** Resolve position bottom as UnitValue from properties or nested position object */
    fun resolvePositionBottom(component: PaywallComponent): UnitValue? {
        // First check flat properties
        extractUnitValue(component.properties["positionBottom"])?.let { return it }
        // Then check nested position object
        return component.position?.bottomUnitValue()
    }

    /** Resolve position left as UnitValue from properties or nested position object */
    fun resolvePositionLeft(component: PaywallComponent): UnitValue? {
        // First check flat properties
        extractUnitValue(component.properties["positionLeft"])?.let { return it }
        // Then check nested position object
        return component.position?.leftUnitValue()
    }

    /** Resolve position right as UnitValue from properties or nested position object */
    fun resolvePositionRight(component: PaywallComponent): UnitValue? {
        // First check flat properties
        extractUnitValue(component.properties["positionRight"])?.let { return it }
        // Then check nested position object
        return component.position?.rightUnitValue()
    }

    /** Resolve z-index */
    fun resolveZIndex(component: PaywallComponent): Int? {
        // A fractional z-index is truncated toward zero, so 2.7 gives 2 and -1.5 gives -1; the
        // flat property masks component.zIndex.
        return extractFloat(component.properties["zIndex"])?.toInt()
            ?: component.zIndex
    }


    // ══════════════════════════════════════════════════════
    // SPACING RESOLUTION
    // ══════════════════════════════════════════════════════

    /** Result of spacing resolution with defaults */
    data class SpacingResult(
        val top: Float,
        val right: Float,
        val bottom: Float,
        val left: Float,
    )

    /**
     * Resolve spacing from JsonElement with proper defaults.
     *
     * Supports two formats:
     * 1. Object format: { top: float, right: float, bottom: float, left: float }
     * 2. Single value: applies to all sides
     *
     * @param element The JsonElement to resolve (may be null)
     * @param defaultTop Default value for top if not specified
     * @param defaultRight Default value for right if not specified
     * @param defaultBottom Default value for bottom if not specified
     * @param defaultLeft Default value for left if not specified
     */
    fun resolveSpacingFromJson(
        element: JsonElement?,
        defaultTop: Float,
        defaultRight: Float,
        defaultBottom: Float,
        defaultLeft: Float,
    ): SpacingResult {
        /**
         * Null input gives all four defaults unchanged.
         */
        if (element == null) {
            return SpacingResult(defaultTop, defaultRight, defaultBottom, defaultLeft)
        }

        return when (element) {
            is JsonObject -> {
                // Each side tries extractFloat first, then extractUnitValue: {"top": "12px"} fails
                // the first and gets 12 from the second with the unit dropped; a missing side
                // takes its own default.
                SpacingResult(
                    top = extractFloat(element["top"])
                        ?: extractUnitValue(element["top"])?.value
                        ?: defaultTop,
                    right = extractFloat(element["right"])
                        ?: extractUnitValue(element["right"])?.value
                        ?: defaultRight,
                    bottom = extractFloat(element["bottom"])
                        ?: extractUnitValue(element["bottom"])?.value
                        ?: defaultBottom,
                    left = extractFloat(element["left"])
                        ?: extractUnitValue(element["left"])?.value
                        ?: defaultLeft,
                )
            }
            is JsonPrimitive -> {
                // A single primitive sets all four sides; a non-numeric one such as "auto" puts
                // defaultTop on every side, not each side's own default.
                val value = element.floatOrNull ?: defaultTop
                SpacingResult(
                    top = value,
                    right = value,
                    bottom = value,
                    left = value,
                )
            }
            else -> SpacingResult(defaultTop, defaultRight, defaultBottom, defaultLeft)
        }
    }

    // ══════════════════════════════════════════════════════
    // PADDING RESOLUTION
    // ══════════════════════════════════════════════════════

    /**
     * Resolve padding with proper priority chain.
     *
     * Supports three input formats:
     * 1. component.layout.padding object: { top, right, bottom, left } - flat object directly
     * 2. properties.padding object: { top, right, bottom, left } - JsonObject with sides
     * 3. Individual properties: properties.paddingTop, paddingRight, etc. - UnitValue format
     *
     * Priority (first non-null wins):
     * 1. component.layout.padding object (has priority over all)
     * 2. properties.paddingTop/Right/Bottom/Left (individual UnitValue properties)
     * 3. properties.padding JsonObject { top, right, bottom, left }
     */
    fun resolvePadding(component: PaywallComponent): Padding? {
        // 1. Check layout.padding object first
        component.layout.padding?.let { paddingObj ->
            if (paddingObj.top != null || paddingObj.right != null || paddingObj.bottom != null || paddingObj.left != null) {
                // A layout padding object is used only when at least one side is set; an all-null
                // object is skipped here but still returned at the end if nothing else matches.
                return paddingObj
            }
        }

        // 2. Check individual properties.paddingTop/Right/Bottom/Left (UnitValue format)
        val topUnitValue = extractUnitValue(component.properties["paddingTop"])
        // The individual side properties keep only the number: "50%" gives 50 with the unit
        // dropped, and absent sides stay null rather than 0.
        val rightUnitValue = extractUnitValue(component.properties["paddingRight"])
        val bottomUnitValue = extractUnitValue(component.properties["paddingBottom"])
        val leftUnitValue = extractUnitValue(component.properties["paddingLeft"])

        if (topUnitValue != null || rightUnitValue != null || bottomUnitValue != null || leftUnitValue != null) {
            // Writes a debug log line every time this fallback is taken.
            android.util.Log.d("PropertyResolver", "resolvePadding: using properties fallback - top=$topUnitValue, right=$rightUnitValue, bottom=$bottomUnitValue, left=$leftUnitValue")
            return Padding(
                top = topUnitValue?.value,
                right = rightUnitValue?.value,
                bottom = bottomUnitValue?.value,
                left = leftUnitValue?.value,
            )
        }

        // 3. Check properties.padding JsonObject { top, right, bottom, left }
        val paddingProperty = component.properties["padding"]
        if (paddingProperty != null) {
            // The padding property gets zero for any side it lacks, and a plain number applies to
            // all four sides.
            val resolved = resolveSpacingFromJson(paddingProperty, 0f, 0f, 0f, 0f)
            return Padding(
                top = resolved.top,
                right = resolved.right,
                bottom = resolved.bottom,
                left = resolved.left,
            )
        }

        // Either null or a layout padding object whose every side is null.
        return component.layout.padding
    }
}
