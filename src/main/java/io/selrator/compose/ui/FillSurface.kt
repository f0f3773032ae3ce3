/*
 * Paints paywall component and screen backgrounds in Compose from a fill description, choosing
 * among image, gradient and solid-color rendering. FillSurface reads the component's appearance,
 * takes the fill type, gradient and image each from `fill` first and `backgroundColorObj` second,
 * works out a corner shape and a combined opacity, then hands off to RenderImageFill,
 * RenderGradientFill or a solid Box that wraps the caller's content. ScreenBackground does the
 * same for a whole screen with a fallback color, using FillValue objects that parseThemeFill can
 * build from an untyped map. needsFillSurface repeats FillSurface's type lookup so callers can
 * tell whether an image URL or gradient stops exist. Color strings are first looked up with
 * lookupSemanticColor against the theme colors, then parsed with ColorHelper.
 */
package io.selrator.compose.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.rememberAsyncImagePainter

import io.selrator.core.models.BackgroundColor
import io.selrator.core.models.FillValue
import io.selrator.core.models.GradientConfig
import io.selrator.core.models.GradientStop
import io.selrator.core.models.ImageFillConfig
import io.selrator.core.models.PaywallComponent

@Composable
fun FillSurface(
    component: PaywallComponent,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Read once per composition and passed down, so the private renderers and resolveSolidColor
    // get the theme colors as parameters instead of reading the local themselves.
    val themeColors = LocalThemeColors.current

    val fill = component.appearance?.fill
    val bgColorObj = component.appearance?.backgroundColorObj

    // ── Resolve fill type and config ─────────────────────────────────────────
    val fillType = fill?.type ?: bgColorObj?.type
    // Each field falls back on its own: a fill of type "gradient" with no gradient of its own
    // still renders the background color object's gradient.
    val gradient = fill?.gradient ?: bgColorObj?.gradient
    val image    = fill?.image ?: bgColorObj?.image

    val appearance = component.appearance
    // A missing radius becomes 0, and any radius of 0 or below gives square corners.
    val cornerRadius = PropertyResolver.resolveCornerRadius(component) ?: 0f

    val shapeType = appearance?.shape
    val roundedShape = if (cornerRadius > 0f) RoundedCornerShape(cornerRadius.dp) else RoundedCornerShape(0.dp)
    // Circle and ellipse shapes clip the solid fill to a circle
    val clipShape: Shape = if (shapeType == "circle" || shapeType == "ellipse") CircleShape else roundedShape

    // ── fillOpacity + componentOpacity ───────────────────────────────────────
    val fillOpacity = fill?.opacity?.let { (it / 100f) } ?: 1f
    // Fill opacity is read as a percentage and effectiveOpacity as a fraction, so a fill opacity
    // of 50 with a component opacity of 0.8 gives 0.5 × 0.8 = 0.4.
    val componentOpacity = appearance?.effectiveOpacity ?: 1f

    // Any other type, including null, takes the solid-color path. Only that path uses clipShape,
    // so circle and ellipse shapes have no effect on image and gradient fills.
    when (fillType) {
        "image" -> {
            RenderImageFill(image, modifier, roundedShape, fillOpacity * componentOpacity, content)
        }
        "gradient" -> {
            RenderGradientFill(gradient, modifier, roundedShape, fillOpacity * componentOpacity, themeColors, content)
        }
        else -> {
            // Solid color fill
            val solidColor = resolveSolidColor(fill, bgColorObj, themeColors)
            // When no color resolves or it is transparent, neither clip nor background is added,
            // so the content is not clipped either.
            val fillModifier = if (solidColor != null && solidColor != Color.Transparent) {
                modifier.clip(clipShape).background(solidColor)
            } else {
                modifier
            }
            // The alpha is added only when the product is under 1. It fades the whole Box, content
            // included, not just the fill.
            val alphaModifier = if (fillOpacity * componentOpacity < 1f) fillModifier.alpha(fillOpacity * componentOpacity) else fillModifier
            Box(modifier = alphaModifier) { content() }
        }
    }
}

@Composable
private fun RenderImageFill(
    image: ImageFillConfig?,
    modifier: Modifier,
    cornerShape: RoundedCornerShape,
    componentOpacity: Float,
    content: @Composable BoxScope.() -> Unit
) {
    // A null image or null URL gives null here, and that case and an empty result both take the
    // plain clipped Box below.
    val url = image?.url?.let { MediaUtils.resolveRelativeUrl(it) }
    if (url.isNullOrEmpty()) {
        // No image URL — just clip and show content
        Box(modifier = modifier.clip(cornerShape)) { content() }
        return
    }

    // A null fit maps to Crop and a null position maps to Center.
    val contentScale = imageContentScaleFor(image?.fit)
    val alignment = imageAlignmentFor(image?.position)

    android.util.Log.d("FillSurface", "Image fill: url=$url, fit=${image?.fit}->${contentScale}, pos=${image?.position}->${alignment}")

    // Component-level opacity
    val opacityModifier = if (componentOpacity < 1f) Modifier.alpha(componentOpacity) else Modifier

    // The clip comes before the alpha, so the rounded shape bounds both the image and the overlay,
    // and the opacity fades the content as well. The content sizes the Box (filling it where the
    // incoming modifier sets a size) and the image matches it, drawn first with the content
    // stacked on top.
    Box(
        modifier = modifier.clip(cornerShape).then(opacityModifier),
        propagateMinConstraints = true
    ) {
        // Image background
        val painter = rememberAsyncImagePainter(url)
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = contentScale,
            alignment = alignment
        )

        // Content overlay
        Box { content() }
    }
}

@Composable
private fun RenderGradientFill(
    gradient: GradientConfig?,
    modifier: Modifier,
    cornerShape: RoundedCornerShape,
    componentOpacity: Float,
    themeColors: ThemeColors? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // This early exit applies the corner clip but no opacity.
    if (gradient == null || gradient.stops.isEmpty()) {
        Box(modifier = modifier.clip(cornerShape)) { content() }
        return
    }

    // A null brush sends rendering to the solid fallback below, and the debug log is written only
    // when a brush exists.
    val brush = GradientHelper.createGradientBrush(gradient, themeColors)
    if (brush != null) {
        android.util.Log.d("FillSurface", "Gradient fill: type=${gradient.type}, angle=${gradient.angle}, stops=${gradient.stops.size}")
    }
    if (brush == null) {
        // Fallback: use first parseable stop color as solid background
        val fallback = gradient.stops.firstNotNullOfOrNull {
            // A stop's resolvedColor wins over its raw color. Stops whose string is null or fails
            // to parse are skipped, so if the first stop fails and the second parses, the second
            // stop's color is used.
            val resolved = it.resolvedColor ?: it.color
            resolved?.let { c ->
                val resolvedColor = if (themeColors != null) {
                    lookupSemanticColor(c, themeColors) ?: c
                } else c
                ColorHelper.parseColor(resolvedColor)
            }
        }
        // The clip is kept even when no stop yields a color, so the content is still bounded by
        // the corner shape.
        val fallbackModifier = if (fallback != null) modifier.clip(cornerShape).background(fallback) else modifier.clip(cornerShape)
        val alphaModifier = if (componentOpacity < 1f) fallbackModifier.alpha(componentOpacity) else fallbackModifier
        Box(modifier = alphaModifier) { content() }
        return
    }

    // Component-level opacity
    val opacityModifier = if (componentOpacity < 1f) Modifier.alpha(componentOpacity) else Modifier

    // Same layering as the image fill, with the brush Box in place of the image.
    Box(
        modifier = modifier.clip(cornerShape).then(opacityModifier),
        propagateMinConstraints = true
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(brush)
        )
        Box { content() }
    }
}

/**
 * Maps an image fit value to a Compose ContentScale.
 */
fun imageContentScaleFor(fit: String?): ContentScale = when (fit?.lowercase()) {
    "stretch" -> ContentScale.FillBounds
    "fit"     -> ContentScale.Fit
    "fill"    -> ContentScale.Crop
    "none"    -> ContentScale.None
    "tile"    -> ContentScale.None
    "cover"   -> ContentScale.Crop
    "contain" -> ContentScale.Fit
    else      -> ContentScale.Crop
}

/**
 * Matching ignores case and accepts hyphenated and joined forms. Null and unknown values fall back
 * to Center. Left and right map to Start and End alignments, which follow layout direction, so
 * under right-to-left layout "left" lands on the right.
 */
fun imageAlignmentFor(position: String?): Alignment = when (position?.lowercase()) {
    "top"    -> Alignment.TopCenter
    "bottom" -> Alignment.BottomCenter
    "left"   -> Alignment.CenterStart
    "right"  -> Alignment.CenterEnd
    "top-left", "topleft" -> Alignment.TopStart
    "top-right", "topright" -> Alignment.TopEnd
    "bottom-left", "bottomleft" -> Alignment.BottomStart
    "bottom-right", "bottomright" -> Alignment.BottomEnd
    "center" -> Alignment.Center
    else -> Alignment.Center
}

/**
 * Returns true if this component needs FillSurface wrapping, i.e. it has an
 * image fill with a URL or a gradient fill with stops.
 */
fun needsFillSurface(component: PaywallComponent): Boolean {
    val fill = component.appearance?.fill
    val bgColorObj = component.appearance?.backgroundColorObj
    // The type comes from the fill first, but the URL and stop checks below accept a match from
    // either source.
    val type = fill?.type ?: bgColorObj?.type
    return when (type) {
        "image" -> !fill?.image?.url.isNullOrEmpty() || !bgColorObj?.image?.url.isNullOrEmpty()
        "gradient" -> !fill?.gradient?.stops.isNullOrEmpty() || !bgColorObj?.gradient?.stops.isNullOrEmpty()
        else -> false
    }
}

/**
 * Parses a raw theme fill map into a FillValue, or returns null if it is not a map.
 */
fun parseThemeFill(raw: Any?): FillValue? {
    // Any non-map input returns null. Keys that are missing or of the wrong type fall back to the
    // defaults below instead of failing.
    val map = raw as? Map<*, *> ?: return null

    // A nested image map always gives a config with defaults of empty URL, "cover" and "center";
    // an opacity that is not a number stays null.
    val image = (map["image"] as? Map<*, *>)?.let { img ->
        ImageFillConfig(
            img["url"] as? String ?: "",
            img["fit"] as? String ?: "cover",
            img["position"] as? String ?: "center",
            (img["opacity"] as? Number)?.toFloat()
        )
    }

    val gradient = (map["gradient"] as? Map<*, *>)?.let { grad ->
        val stops = (grad["stops"] as? List<*>)?.mapNotNull { s ->
            val stop = s as? Map<*, *> ?: return@mapNotNull null
            // The raw color wins over resolvedColor, and a stop with neither is dropped.
            // resolvedColor is still stored separately as the third argument.
            val color = stop["color"] as? String
                ?: stop["resolvedColor"] as? String
                ?: return@mapNotNull null
            // Accepts "position" or "offset" as the key; a stop with neither keeps a null
            // position.
            val position = (stop["position"] as? Number)?.toFloat()
                ?: (stop["offset"] as? Number)?.toFloat()
            GradientStop(color, position, stop["resolvedColor"] as? String)
        } ?: emptyList()
        // A missing or non-list "stops" gives an empty list, which FillSurface treats as no
        // gradient.
        GradientConfig(
            grad["type"] as? String ?: "linear",
            (grad["angle"] as? Number)?.toFloat() ?: 0f,
            stops
        )
    }

    // Numbers of any kind become Float, so an integer opacity of 50 is stored as 50f, unscaled.
    return FillValue(
        map["type"] as? String ?: "color",
        map["color"] as? String,
        map["resolvedColor"] as? String,
        (map["opacity"] as? Number)?.toFloat(),
        gradient,
        image
    )
}

@Composable
fun ScreenBackground(
    fill: FillValue?,
    fallbackColor: Color,
    modifier: Modifier = Modifier
) {
    val themeColors = LocalThemeColors.current

    // Returns null when the raw string is null or the result does not parse, letting callers fall
    // back to fallbackColor.
    fun resolveColor(raw: String?): Color? =
        raw?.let { lookupSemanticColor(it, themeColors) ?: it }?.let { ColorHelper.parseColor(it) }

    // A null fill takes the else branch and paints fallbackColor.
    when (fill?.type) {
        "image" -> {
            // The emptiness check runs before resolveRelativeUrl here, while RenderImageFill
            // checks the resolved result.
            val imageUrl = fill.image?.url?.takeIf { it.isNotEmpty() }?.let { MediaUtils.resolveRelativeUrl(it) }
            // The backdrop fills the whole area behind the image and shows wherever the image
            // leaves gaps or has not loaded.
            val backdrop = resolveColor(fill.effectiveColor) ?: fallbackColor
            Box(modifier = modifier.fillMaxSize().background(backdrop)) {
                if (imageUrl != null) {
                    // This opacity fades only the image, not the backdrop color.
                    val opacity = fill.effectiveOpacity
                    val imageModifier = Modifier.matchParentSize()
                        .then(if (opacity < 1f) Modifier.alpha(opacity) else Modifier)
                    val painter = rememberAsyncImagePainter(imageUrl)
                    val scale = imageContentScaleFor(fill.image?.fit)
                    val alignment = imageAlignmentFor(fill.image?.position)
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = imageModifier,
                        alignment = alignment,
                        contentScale = scale
                    )
                } else {
                    android.util.Log.w("ScreenBackground", "Image fill with empty url \u2014 painting backdrop only")
                }
            }
        }
        "gradient" -> {
            val brush = fill.gradient?.let { GradientHelper.createGradientBrush(it, themeColors) }
            val bgModifier = if (brush != null) {
                Modifier.background(brush)
            } else {
                // Without a brush, the fill's base color is used, then fallbackColor.
                Modifier.background(resolveColor(fill.extractBaseColor()) ?: fallbackColor)
            }
            Box(modifier = modifier.fillMaxSize().then(bgModifier))
        }
        else -> {
            val color = resolveColor(fill?.effectiveColor) ?: fallbackColor
            Box(modifier = modifier.fillMaxSize().background(color))
        }
    }
}

/**
 * Resolves the solid fill color: fill color first, then the background color's
 * resolved color, then its raw color. Semantic tokens are looked up in the theme colors.
 */
private fun resolveSolidColor(
    fill: FillValue?,
    bgColorObj: BackgroundColor?,
    themeColors: ThemeColors? = null
): Color? {
    // A color string that fails to parse falls through to the next source instead of ending with
    // null. With null theme colors, the strings are parsed with no semantic lookup.
    fill?.effectiveColor?.let { colorStr ->
        val resolved = if (themeColors != null) lookupSemanticColor(colorStr, themeColors) ?: colorStr else colorStr
        ColorHelper.parseColor(resolved)?.let { return it }
    }
    bgColorObj?.resolvedColor?.let { colorStr ->
        val resolved = if (themeColors != null) lookupSemanticColor(colorStr, themeColors) ?: colorStr else colorStr
        ColorHelper.parseColor(resolved)?.let { return it }
    }
    bgColorObj?.color?.let { colorStr ->
        val resolved = if (themeColors != null) lookupSemanticColor(colorStr, themeColors) ?: colorStr else colorStr
        ColorHelper.parseColor(resolved)?.let { return it }
    }
    return null
}
