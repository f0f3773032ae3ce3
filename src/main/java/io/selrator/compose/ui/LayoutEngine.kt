/*
 * Turns a paywall component's layout, appearance, size and effect data into a chain of Compose
 * modifiers. applyCanonicalProperties is the entry point: it calls the other appliers in a fixed
 * order and appends each result. Since an earlier modifier wraps every later one, margin ends up
 * outside the background, and the clip comes before the fill it shapes. Values come either from
 * typed models (Layout, Appearance, Size, Transform) or from a raw JSON properties map, where most
 * readers try a top-level key before a nested object. Unit-bearing values become dp through
 * UnitValueResolver, fed with viewport dimensions read during composition, so the functions doing
 * that are composable. The object keeps no state and each function returns a new modifier.
 */
package io.selrator.compose.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.selrator.core.SelraTorLogger
import io.selrator.core.models.Appearance
import io.selrator.core.models.Layout
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.Shadow
import io.selrator.core.models.ShadowWithUnits
import io.selrator.core.models.Size
import io.selrator.core.models.SizeValue
import io.selrator.core.models.Transform
import io.selrator.core.models.UnitValue
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Engine for applying layout properties to Compose modifiers.
 *
 * Supports:
 * - Layout: margin, padding, size
 * - Appearance: fill, opacity, corner radius, shadow, border
 * - Multi-unit viewport resolution (px, %, vw, vh)
 */
object LayoutEngine {

    // ===========================================
    // MARK: - Layout Properties
    // ===========================================

    /**
     * Applies margin from the Layout model (values taken as dp), plus optional
     * extra insets per edge.
     *
     * Non-negative margins use Modifier.padding; if any edge is negative, a custom
     * layout grows the measured size by the margins and offsets the content.
     */
    fun applyMarginWithViewport(
        modifier: Modifier,
        layout: Layout,
        extraLeft: Float = 0f, extraTop: Float = 0f,
        extraRight: Float = 0f, extraBottom: Float = 0f
    ): Modifier {
        // Each edge is the model margin plus the caller's extra inset. A missing margin object or
        // a missing edge counts as 0, so a top margin of 12 with extraTop -4 gives a top of 8.
        val margin = layout.margin
        val top = (margin?.top ?: 0f) + extraTop
        val right = (margin?.right ?: 0f) + extraRight
        val bottom = (margin?.bottom ?: 0f) + extraBottom
        val left = (margin?.left ?: 0f) + extraLeft

        // When all four edges come to exactly zero, the input modifier is returned as is and no
        // padding or layout node is added.
        if (top == 0f && right == 0f && bottom == 0f && left == 0f) return modifier

        // Fast path: pure positive padding. Use the standard Modifier.padding.
        if (top >= 0f && right >= 0f && bottom >= 0f && left >= 0f) {
            // Margin is expressed as outer padding. In applyCanonicalProperties this step runs
            // before any background or border, so the spacing stays outside the drawn surface.
            // Left and right map to start and end, so they swap in right-to-left layouts.
            return modifier.padding(
                start = left.dp,
                top = top.dp,
                end = right.dp,
                bottom = bottom.dp,
            )
        }

        // Negative-aware path: Modifier.padding doesn't accept negative values,
        // so shift and resize around the child's measured size instead.
        return modifier.then(Modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // The px conversion happens inside the layout block, where the current density is
            // available. Each edge is rounded to whole pixels on its own.
            val leftPx = left.dp.roundToPx()
            val rightPx = right.dp.roundToPx()
            val topPx = top.dp.roundToPx()
            val bottomPx = bottom.dp.roundToPx()
            // The outer size is the child size plus both margins, so negative margins shrink it,
            // down to zero. At density 2, a 200px-wide child with left -8dp and right 0 gives
            // leftPx -16 and outerW 184.
            val outerW = (placeable.width + leftPx + rightPx).coerceAtLeast(0)
            val outerH = (placeable.height + topPx + bottomPx).coerceAtLeast(0)
            layout(outerW, outerH) {
                // Placing at (leftPx, topPx) shifts the child by the left and top margins. With
                // the numbers above, the child spans x = -16 to 184 inside a 184px box. The child
                // is measured with the incoming constraints unchanged.
                placeable.place(leftPx, topPx)
            }
        })
    }

    /**
     * Applies padding from the Layout model, values taken as dp.
     */
    fun applyPaddingWithViewport(modifier: Modifier, layout: Layout): Modifier {
        // With no padding object nothing is added. Missing edges inside a present object become
        // 0dp, and left and right map to start and end.
        val padding = layout.padding ?: return modifier
        return modifier.padding(
            start = (padding.left ?: 0f).dp,
            top = (padding.top ?: 0f).dp,
            end = (padding.right ?: 0f).dp,
            bottom = (padding.bottom ?: 0f).dp
        )
    }

    /**
     * Applies padding resolved from the component's properties.
     */
    fun applyPaddingWithComponent(
        modifier: Modifier,
        layout: Layout,
        component: PaywallComponent
    ): Modifier {
        var result = modifier

        // Use PropertyResolver to get padding from component properties
        val layoutPadding = PropertyResolver.resolvePadding(component)

        // The padding comes from PropertyResolver.resolvePadding, not from the Layout argument. A
        // null result passes the modifier through, and null edges inside a resolved padding become
        // 0dp.
        if (layoutPadding != null) {
            result = result.padding(
                start = (layoutPadding.left ?: 0f).dp,
                top = (layoutPadding.top ?: 0f).dp,
                end = (layoutPadding.right ?: 0f).dp,
                bottom = (layoutPadding.bottom ?: 0f).dp
            )
        }

        return result
    }

    // ===========================================
    // MARK: - Multi-Unit Viewport Resolution
    // ===========================================

    /**
     * Applies appearance properties using multi-unit viewport resolution.
     * Handles fill (with opacity), corner radius (px/%/vw/vh), shadow, border.
     *
     * Does NOT apply fill or border if no explicit value exists.
     * When the fill is an image with a URL, only the clip is applied.
     *
     * @param applyThemeFallback - Not read by this function
     */
    @Composable
    fun applyAppearanceWithComponentMultiUnit(
        modifier: Modifier,
        component: PaywallComponent,
        applyThemeFallback: Boolean = true
    ): Modifier {
        var result = modifier
        val appearance = component.appearance
        // This composable call supplies the widthDp and heightDp used by every unit conversion
        // below, for both corner radius and border width, so the function must run in composition.
        val viewport = rememberViewportDimensions()

        // Calculate corner radius with full multi-unit support
        val cornerRadiusUnitValue = PropertyResolver.resolveCornerRadiusUnitValue(component)
        // The container arguments are filled with viewport sizes, so any container-relative unit
        // is measured against the viewport here, not against this component. With no configured
        // radius the result is 0dp, which turns off rounded clipping below.
        val cornerRadius = if (cornerRadiusUnitValue != null) {
            val resolved = UnitValueResolver.resolve(
                unitValue = cornerRadiusUnitValue,
                parentDimensionDp = viewport.widthDp,
                viewportWidthDp = viewport.widthDp,
                viewportHeightDp = viewport.heightDp
            )
            SelraTorLogger.d("LayoutEngine", "applyAppearanceWithComponentMultiUnit: cornerRadius=${cornerRadiusUnitValue.value}${cornerRadiusUnitValue.unit} -> $resolved")
            resolved
        } else {
            0.dp
        }

        // Check if background is explicitly set using PropertyResolver
        val hasExplicitBg = PropertyResolver.hasExplicitBackground(component)

        // Background type and gradient from fill, falling back to legacy backgroundColorObj
        val fill = appearance.fill
        val bgColorObj = appearance.backgroundColorObj
        // Type and gradient are taken from fill when it sets them, and otherwise fall back field
        // by field to the legacy backgroundColorObj. A fill without a gradient can therefore still
        // use a legacy gradient.
        val bgColorType = fill?.type ?: bgColorObj?.type
        val bgGradient = fill?.gradient ?: bgColorObj?.gradient

        SelraTorLogger.d("LayoutEngine", "applyAppearanceWithComponentMultiUnit: id=${component.id}, hasExplicitBg=$hasExplicitBg, fill.type=${fill?.type}, cornerRadius=$cornerRadius")

        // `appearance.shape` drives the clip/border shape.
        val shapeType = component.appearance?.shape

        // Apply clip if there is a visible surface or the shape is a circle/ellipse
        val clipShape = when (shapeType) {
            "circle", "ellipse" -> CircleShape
            else -> if (cornerRadius > 0.dp) RoundedCornerShape(cornerRadius) else null
        }
        // Apply shadow: unit-aware format first, then legacy preset. It goes before the clip and
        // background, so the shadow is drawn outside and beneath the fill.
        val shadowWithUnits = PropertyResolver.resolveShadowWithUnits(component)
        // The unit-aware shadow takes precedence, and the preset form is read only when it is
        // absent. Both get the resolved corner radius for their shadow shape.
        if (shadowWithUnits != null) {
            result = applyShadowWithUnits(result, shadowWithUnits, cornerRadius)
        } else {
            val shadow = PropertyResolver.resolveShadowWithPreset(component)
            if (shadow != null) {
                result = applyShadow(result, shadow, cornerRadius)
            }
        }

        // A clip is needed only when a surface is drawn (explicit background, image or gradient)
        // or the shape is round. clipShape is null for rectangles with a 0dp radius, so those
        // never clip even when needsClip is true. The clip is placed before the background in the
        // chain so the background is cut to the same shape.
        val needsClip = hasExplicitBg || fill?.type == "image" || fill?.type == "gradient" || bgColorObj?.type == "gradient" || shapeType == "circle" || shapeType == "ellipse"
        if (needsClip && clipShape != null) {
            result = result.clip(clipShape)
        }

        // Image fill with a URL: return with just the shadow and clip applied
        if (fill?.type == "image" && !fill.image?.url.isNullOrEmpty()) {
            // An image fill with a non-empty URL returns here with only the shadow and clip. This
            // skips the background and the border with its content inset that follow.
            return result
        }

        // Apply background: GRADIENT -> COLOR
        when {
            // Gradient background
            bgColorType == "gradient" && bgGradient != null -> {
                // A gradient beats a solid color whenever the resolved type is gradient and a
                // gradient object exists. A gradient type with no gradient object falls into the
                // solid-color branch.
                val brush = GradientHelper.createGradientBrush(bgGradient)
                if (brush != null) {
                    result = result.then(Modifier.background(brush))
                } else {
                    // Fallback to first color if gradient brush couldn't be created
                    val firstColor = GradientHelper.getFirstGradientColor(bgGradient)
                        ?: bgColorObj?.resolvedColor?.let { ColorHelper.parseColor(it) }
                    // If no brush can be built, the first gradient color is used, then the legacy
                    // resolved color. A null result, or one equal to Color.Transparent, draws no
                    // background at all.
                    if (firstColor != null && firstColor != Color.Transparent) {
                        result = result.then(Modifier.background(firstColor))
                    }
                }
            }
            else -> {
                // A fill with an effective color takes the solid path. Otherwise, including a fill
                // object with no color, the legacy per-property background color is tried.
                val fillEffectiveColor = fill?.effectiveColor
                if (fill != null && fillEffectiveColor != null) {
                    // Solid color background (via fill), with opacity support
                    val color = ColorHelper.parseColor(fillEffectiveColor)
                    if (color != null && color != Color.Transparent) {
                        // The fill opacity multiplies the color's own alpha. A color at alpha 0.8
                        // with a fill opacity of 0.5 is drawn at 0.4, and an opacity of 0 makes it
                        // invisible while the clip still applies.
                        result = result.then(Modifier.background(color.copy(alpha = color.alpha * fill.effectiveOpacity)))
                    }
                } else {
                    // Legacy fallback: individual properties when fill has no color
                    val bgColor = PropertyResolver.resolveBackgroundColor(component)
                    if (bgColor != null) {
                        val color = ColorHelper.parseColor(bgColor)
                        if (color != null && color != Color.Transparent) {
                            // Legacy background colors are drawn at their parsed alpha, with no
                            // fill opacity factor.
                            result = result.then(Modifier.background(color))
                        }
                    }
                }
            }
        }

        // Apply border if explicitly configured (width > 0 AND style != none AND color present)
        SelraTorLogger.d("LayoutEngine", "=== BORDER APPLICATION for ${component.id} ===")
        val borderWidthUnitValue = PropertyResolver.resolveBorderWidthUnitValue(component)
        // Border width uses the same viewport arguments as the corner radius. With no configured
        // width it is 0dp, which fails the check below and skips the border.
        val borderWidth = if (borderWidthUnitValue != null) {
            val resolved = UnitValueResolver.resolve(
                unitValue = borderWidthUnitValue,
                parentDimensionDp = viewport.widthDp,
                viewportWidthDp = viewport.widthDp,
                viewportHeightDp = viewport.heightDp
            )
            SelraTorLogger.d("LayoutEngine", "  borderWidthUnitValue: ${borderWidthUnitValue.value}${borderWidthUnitValue.unit} -> $resolved")
            resolved
        } else {
            SelraTorLogger.d("LayoutEngine", "  borderWidthUnitValue: NULL -> 0.dp")
            0.dp
        }

        val borderColor = PropertyResolver.resolveBorderColorWithResolved(component)
        val borderStyle = PropertyResolver.resolveBorderStyle(component)
        SelraTorLogger.d("LayoutEngine", "  borderColor=$borderColor, borderStyle=$borderStyle")

        // A border needs all three: a positive width, a style other than none, and a color string.
        // A null style passes this check and is drawn as solid.
        if (borderWidth > 0.dp && borderStyle != "none" && borderColor != null) {
            val parsedBorderColor = ColorHelper.parseColor(borderColor)
            SelraTorLogger.d("LayoutEngine", "  parsedBorderColor=$parsedBorderColor")

            // If the color does not parse, or equals Color.Transparent, the whole border is
            // skipped, including the content inset that normally follows it.
            if (parsedBorderColor != null && parsedBorderColor != Color.Transparent) {
                SelraTorLogger.d("LayoutEngine", "  -> APPLYING BORDER: ${borderWidth}dp ${borderStyle} ${borderColor}")

                // After the style-specific drawing, the content is inset by the border width on
                // every side so children start inside the stroke. For example, a 2dp border plus
                // 16dp layout padding in applyCanonicalProperties places content 18dp from the
                // edge.
                when (borderStyle) {
                    "dashed", "dotted" -> {
                        // Use drawWithContent for dashed/dotted borders
                        result = result.drawWithContent {
                            // drawContent runs first, so the dashed or dotted stroke is painted
                            // over the component's background and children.
                            drawContent()

                            val strokeWidthPx = borderWidth.toPx()
                            // Dash lengths scale with the stroke width. At 2px, dashed is 8px on
                            // and 4px off, and dotted is 2px on and 2px off.
                            val dashPattern = when (borderStyle) {
                                "dashed" -> floatArrayOf(strokeWidthPx * 4, strokeWidthPx * 2) // dash 4x stroke, gap 2x stroke
                                "dotted" -> floatArrayOf(strokeWidthPx, strokeWidthPx) // dot and gap equal to stroke
                                else -> null
                            }
                            val pathEffect = dashPattern?.let { PathEffect.dashPathEffect(it, 0f) }
                            val stroke = Stroke(width = strokeWidthPx, pathEffect = pathEffect)
                            // Dashed and dotted outlines always follow a rounded rectangle with
                            // the resolved radius. shapeType is not read on this path, and the
                            // radius is converted to px inside the draw scope.
                            val cornerRadiusPx = cornerRadius.toPx()

                            drawRoundRect(
                                color = parsedBorderColor,
                                cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                                style = stroke
                            )
                        }
                    }
                    "solid", "double", null -> {
                        // Standard solid border using modifier
                        val borderShape: Shape = when (shapeType) {
                            "circle", "ellipse" -> CircleShape
                            else -> if (cornerRadius > 0.dp) RoundedCornerShape(cornerRadius) else RoundedCornerShape(0.dp)
                        }
                        // Solid, double and a missing style share this path, and double is drawn
                        // as one solid stroke of the full width. The border shape mirrors the clip
                        // shape, except that square corners give a 0dp rounded shape instead of no
                        // shape.
                        result = result.border(
                            width = borderWidth,
                            color = parsedBorderColor,
                            shape = borderShape
                        )
                    }
                    else -> {
                        // Unknown style - default to solid
                        val borderShape: Shape = when (shapeType) {
                            "circle", "ellipse" -> CircleShape
                            else -> if (cornerRadius > 0.dp) RoundedCornerShape(cornerRadius) else RoundedCornerShape(0.dp)
                        }
                        // Any unrecognized style string is drawn exactly like solid, with the same
                        // shape selection.
                        result = result.border(
                            width = borderWidth,
                            color = parsedBorderColor,
                            shape = borderShape
                        )
                    }
                }

                // Add padding equal to border width so child content doesn't overlap the border
                result = result.padding(borderWidth)
            } else {
                SelraTorLogger.d("LayoutEngine", "  -> SKIP: parsedBorderColor is null or transparent")
            }
        } else {
            SelraTorLogger.d("LayoutEngine", "  -> SKIP: borderWidth=$borderWidth, borderStyle=$borderStyle, borderColor=$borderColor")
        }

        return result
    }

    /**
     * Applies shadow modifier from shadow configuration.
     */
    private fun applyShadow(
        modifier: Modifier,
        shadow: Shadow,
        cornerRadius: Dp
    ): Modifier {
        // A shadow with no positive blur, no offset and no positive spread changes nothing. Any
        // other shadow only feeds Compose elevation, so x, y and spread neither move nor grow the
        // shadow.
        if (shadow.blur <= 0 && shadow.x == 0f && shadow.y == 0f && shadow.spread <= 0) {
            return modifier
        }
        // Blur maps directly to elevation in dp, with a 1dp floor. A shadow with blur 0 and y 4
        // still gets a 1dp elevation.
        val elevation = shadow.blur.dp.coerceAtLeast(1.dp)
        // A color that does not parse falls back to black at 25% alpha. The ambient color uses
        // half the spot alpha, so a spot at 0.25 gives an ambient at 0.125.
        val shadowColor = ColorHelper.parseColor(shadow.color) ?: Color.Black.copy(alpha = 0.25f)
        return modifier.then(
            Modifier.shadow(
                elevation = elevation,
                shape = RoundedCornerShape(cornerRadius),
                ambientColor = shadowColor.copy(alpha = shadowColor.alpha * 0.5f),
                spotColor = shadowColor
            )
        )
    }

    /**
     * Applies shadow modifier from shadow configuration with multi-unit support.
     */
    @Composable
    fun applyShadowWithUnits(
        modifier: Modifier,
        shadow: ShadowWithUnits,
        cornerRadius: Dp
    ): Modifier {
        // Returns early when blur, x, y and spread are all zero or below. This exit happens before
        // the composable viewport read below.
        if (shadow.blur.value <= 0 && shadow.x.value <= 0 && shadow.y.value <= 0 && shadow.spread.value <= 0) {
            return modifier
        }
        val viewport = rememberViewportDimensions()
        // Only the blur is resolved through units and becomes the elevation. The x, y and spread
        // unit values never reach the shadow modifier.
        val blurDp = UnitValueResolver.resolve(shadow.blur, viewport.widthDp, viewport.widthDp, viewport.heightDp)
        val elevation = blurDp.coerceAtLeast(1.dp)
        val shadowColor = ColorHelper.parseColor(shadow.color) ?: Color.Black.copy(alpha = 0.25f)

        SelraTorLogger.d("LayoutEngine", "applyShadowWithUnits: blur=${shadow.blur.value}${shadow.blur.unit} -> $blurDp")

        return modifier.then(
            Modifier.shadow(
                elevation = elevation,
                shape = RoundedCornerShape(cornerRadius),
                ambientColor = shadowColor.copy(alpha = shadowColor.alpha * 0.5f),
                spotColor = shadowColor
            )
        )
    }

    /**
     * Helper: Resolves UnitValue to Dp using viewport dimensions.
     * Useful when components need to resolve a specific UnitValue.
     */
    @Composable
    fun resolveUnitValueToDp(unitValue: UnitValue?, defaultDp: Dp = 0.dp): Dp {
        // A null value returns the default without reading the viewport.
        if (unitValue == null) return defaultDp
        val viewport = rememberViewportDimensions()
        // The resolver arguments match those used for corner radius and border width in this
        // object, so a value resolved here agrees with theirs.
        return UnitValueResolver.resolve(
            unitValue = unitValue,
            parentDimensionDp = viewport.widthDp,
            viewportWidthDp = viewport.widthDp,
            viewportHeightDp = viewport.heightDp
        )
    }

    // ===========================================
    // MARK: - Border Sides (per-side borders)
    // ===========================================

    /**
     * Creates a PathEffect for the given border style.
     *
     * @param style The border style ("solid", "dashed", "dotted", "double", "none")
     * @param strokeWidth The stroke width in pixels
     * @return PathEffect for dashed/dotted, or null otherwise
     */
    private fun createBorderPathEffect(style: String?, strokeWidth: Float): PathEffect? {
        // The dash proportions match the whole-border drawing: dash 4x and gap 2x the stroke, or
        // dot and gap equal to it. A null result means a continuous line, which covers solid,
        // double, none and unknown styles.
        return when (style) {
            "dashed" -> PathEffect.dashPathEffect(floatArrayOf(strokeWidth * 4, strokeWidth * 2), 0f)
            "dotted" -> PathEffect.dashPathEffect(floatArrayOf(strokeWidth, strokeWidth), 0f)
            "none" -> null
            else -> null // solid and double are drawn as a plain line
        }
    }

    /**
     * Applies per-side borders (bottom, top, left, right).
     * Uses drawBehind to draw lines without affecting layout.
     */
    fun applyBorderSides(modifier: Modifier, appearance: Appearance): Modifier {
        // Each side adds its own drawBehind layer in the order bottom, top, left, right, so where
        // sides meet, later sides paint over earlier ones. Lines are drawn behind the content, and
        // the layout size does not change.
        var result = modifier

        // Draw border at the bottom
        @Suppress("DEPRECATION")
        appearance.borderBottom?.let { border ->
            val color = border.color
            // A side is drawn only with a positive width, a color string and a style other than
            // none. Unlike the whole-border pass, a parsed transparent color is not filtered out.
            if (border.width > 0 && color != null && border.style != "none") {
                val parsedColor = ColorHelper.parseColor(color)
                if (parsedColor != null) {
                    result = result.then(
                        Modifier.drawBehind {
                            // The width is a dp value converted to px inside the draw scope, so it
                            // follows the current density at draw time.
                            val strokeWidthPx = border.width.dp.toPx()
                            val pathEffect = createBorderPathEffect(border.style, strokeWidthPx)
                            // The line runs along y = size.height and is centered on that edge, so
                            // half of the stroke falls below the component's bounds.
                            drawLine(
                                color = parsedColor,
                                start = Offset(0f, size.height),
                                end = Offset(size.width, size.height),
                                strokeWidth = strokeWidthPx,
                                pathEffect = pathEffect
                            )
                        }
                    )
                }
            }
        }

        // Draw border at the top
        @Suppress("DEPRECATION")
        appearance.borderTop?.let { border ->
            val color = border.color
            if (border.width > 0 && color != null && border.style != "none") {
                val parsedColor = ColorHelper.parseColor(color)
                if (parsedColor != null) {
                    result = result.then(
                        Modifier.drawBehind {
                            val strokeWidthPx = border.width.dp.toPx()
                            val pathEffect = createBorderPathEffect(border.style, strokeWidthPx)
                            // The top line runs along y = 0, so half its stroke lies above the
                            // bounds.
                            drawLine(
                                color = parsedColor,
                                start = Offset(0f, 0f),
                                end = Offset(size.width, 0f),
                                strokeWidth = strokeWidthPx,
                                pathEffect = pathEffect
                            )
                        }
                    )
                }
            }
        }

        // Draw border at the left
        @Suppress("DEPRECATION")
        appearance.borderLeft?.let { border ->
            val color = border.color
            if (border.width > 0 && color != null && border.style != "none") {
                val parsedColor = ColorHelper.parseColor(color)
                if (parsedColor != null) {
                    result = result.then(
                        Modifier.drawBehind {
                            val strokeWidthPx = border.width.dp.toPx()
                            val pathEffect = createBorderPathEffect(border.style, strokeWidthPx)
                            // The left line runs down x = 0 for the full height.
                            drawLine(
                                color = parsedColor,
                                start = Offset(0f, 0f),
                                end = Offset(0f, size.height),
                                strokeWidth = strokeWidthPx,
                                pathEffect = pathEffect
                            )
                        }
                    )
                }
            }
        }

        // Draw border at the right
        @Suppress("DEPRECATION")
        appearance.borderRight?.let { border ->
            val color = border.color
            if (border.width > 0 && color != null && border.style != "none") {
                val parsedColor = ColorHelper.parseColor(color)
                if (parsedColor != null) {
                    result = result.then(
                        Modifier.drawBehind {
                            val strokeWidthPx = border.width.dp.toPx()
                            val pathEffect = createBorderPathEffect(border.style, strokeWidthPx)
                            // The right line runs down x = size.width for the full height.
                            drawLine(
                                color = parsedColor,
                                start = Offset(size.width, 0f),
                                end = Offset(size.width, size.height),
                                strokeWidth = strokeWidthPx,
                                pathEffect = pathEffect
                            )
                        }
                    )
                }
            }
        }

        return result
    }

    // ===========================================
    // MARK: - Effects
    // ===========================================

    /**
     * Applies blur effect to a modifier.
     * Note: Blur is only supported on Android 12+ (API 31+).
     * On older versions, returns the original modifier unchanged.
     */
    fun applyBlurEffect(modifier: Modifier, blurRadius: Float?): Modifier {
        // Null, zero and negative radii return the modifier unchanged on every API level.
        if (blurRadius == null || blurRadius <= 0f) return modifier
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The radius is taken as dp, so 6 becomes 6.dp. Modifier.blur blurs this element's own
            // rendered content, not what lies behind it; unbounded, so the blur (and any shadow
            // inside it) is not clipped to the element's bounds.
            modifier.blur(blurRadius.dp, BlurredEdgeTreatment.Unbounded)
        } else {
            // Blur modifier requires Android 12+ (API 31)
            SelraTorLogger.d("LayoutEngine", "Blur effect skipped - requires API 31+ (current: ${Build.VERSION.SDK_INT})")
            modifier
        }
    }

    /**
     * Extracts a Float blur value from either a raw primitive or an object
     * wrapper like `{"value": 10, "unit": "px"}`.
     */
    private fun extractBlurValue(element: kotlinx.serialization.json.JsonElement?): Float? {
        // Numeric text also counts, so "6" and 6 both give 6f. JSON null, non-numeric text, arrays
        // and objects without a numeric value give null, and any unit in the object form is
        // ignored.
        return when (element) {
            is kotlinx.serialization.json.JsonPrimitive -> element.contentOrNull?.toFloatOrNull()
            is kotlinx.serialization.json.JsonObject -> (element["value"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            else -> null
        }
    }

    /**
     * Applies blur from component properties if present.
     * Reads the "blur" property from the properties map, then "effects.blur".
     * Handles both raw primitive (`6`) and object-wrapped (`{"value": 10, "unit": "px"}`) formats.
     */
    fun applyBlurFromProperties(modifier: Modifier, properties: Map<String, kotlinx.serialization.json.JsonElement>): Modifier {
        val blurValue = extractBlurValue(properties["blur"])
        // A positive top-level blur wins. A top-level blur of 0 or a non-numeric one falls
        // through, so effects.blur can still apply.
        if (blurValue != null && blurValue > 0f) {
            SelraTorLogger.d("LayoutEngine", "applyBlurFromProperties: applying blur=$blurValue")
            return applyBlurEffect(modifier, blurValue)
        }
        // Fallback: check for effects.blur (nested format)
        val effectsObj = properties["effects"] as? kotlinx.serialization.json.JsonObject
        // effects must be a JSON object. Any other value type, or a missing key, gives null here.
        val effectsBlur = if (effectsObj != null) extractBlurValue(effectsObj["blur"]) else null
        if (effectsBlur != null && effectsBlur > 0f) {
            SelraTorLogger.d("LayoutEngine", "applyBlurFromProperties: applying effects.blur=$effectsBlur")
        }
        // effectsBlur may be null or non-positive here. applyBlurEffect returns the modifier
        // unchanged in that case, so this call is a no-op without a usable value.
        return applyBlurEffect(modifier, effectsBlur)
    }

    // ===========================================
    // MARK: - Padding
    // ===========================================

    /**
     * Gets padding values from the "spacing" property (default 8dp on all sides).
     */
    fun getPaddingFromProperties(properties: Map<String, Any?>): PaddingValues {
        // Only Number values count, so a string such as "12" or a missing key gives the 8dp
        // default. The single value is used on all four sides.
        val spacing = (properties["spacing"] as? Number)?.toFloat() ?: 8f
        return PaddingValues(all = spacing.dp)
    }

    // ===========================================
    // MARK: - Aspect Ratio
    // ===========================================

    /**
     * Applies aspect ratio from component properties.
     * Reads from properties["aspectRatio"] or properties["sizeConstraints"]["aspectRatio"].
     */
    fun applyAspectRatio(modifier: Modifier, properties: Map<String, kotlinx.serialization.json.JsonElement>): Modifier {
        // Check top-level "aspectRatio" property first
        val aspectRatio = (properties["aspectRatio"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: run {
                // Fallback: check sizeConstraints.aspectRatio
                val constraints = properties["sizeConstraints"] as? kotlinx.serialization.json.JsonObject
                (constraints?.get("aspectRatio") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            }
        // Non-positive or unparseable ratios are skipped, since Compose's aspectRatio requires a
        // positive value. The ratio is width over height, so 1.5 makes the width 1.5 times the
        // height.
        if (aspectRatio == null || aspectRatio <= 0f) return modifier
        SelraTorLogger.d("LayoutEngine", "applyAspectRatio: applying ratio=$aspectRatio")
        return modifier.aspectRatio(aspectRatio)
    }

    // ===========================================
    // MARK: - Transform
    // ===========================================

    /**
     * Applies transform properties: rotation, scale, translate, anchor.
     * Each value is read from the properties map first, then from properties["transform"].
     *
     * - rotation (Z axis), rotationX, rotationY in degrees
     * - scaleX, scaleY (values > 10 are divided by 100; uniform `scale` fallback)
     * - translateX, translateY (dp, converted to px for graphicsLayer)
     * - anchorX, anchorY (transform origin, default 0.5)
     * - skewX, skewY are only logged; Compose has no native skew transform
     */
    @Composable
    fun applyTransform(
        modifier: Modifier,
        properties: Map<String, kotlinx.serialization.json.JsonElement>
    ): Modifier {
        // The nested transform object supplies fallbacks. A top-level key of the same name always
        // overrides its nested counterpart.
        val transform = properties["transform"] as? kotlinx.serialization.json.JsonObject

        // Extract transform values (check BOTH properties and properties.transform)
        val rotation = (properties["rotation"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: (transform?.get("rotation") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()

        // 3D rotation axes (degrees)
        val rotationX = (properties["rotationX"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: (transform?.get("rotationX") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
        // The rotations are parsed from the primitive's text, so quoted numbers such as "45" work
        // as well as bare ones. Values are in degrees.
        val rotationY = (properties["rotationY"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: (transform?.get("rotationY") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()

        // Parse scale values with divide-by-100 fallback for values > 10
        // Fallback order: scaleX → scale → transform.scaleX → 1f
        val directScale = (properties["scale"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?.let { if (it > 10f) it / 100f else it }
        // Fallback order is scaleX, then the uniform scale, then transform.scaleX, then 1. Values
        // above 10 are read as percentages: 150 becomes 1.5 and 50 becomes 0.5, while 10 and 2 are
        // used as given.
        val scaleX: Float = (properties["scaleX"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?.let { if (it > 10f) it / 100f else it }
            ?: directScale
            ?: (transform?.get("scaleX") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()?.let { if (it > 10f) it / 100f else it }
            ?: 1f
        // scaleY follows the same chain on its own axis, so a uniform scale only fills an axis
        // with no specific value of its own.
        val scaleY: Float = (properties["scaleY"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?.let { if (it > 10f) it / 100f else it }
            ?: directScale
            ?: (transform?.get("scaleY") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()?.let { if (it > 10f) it / 100f else it }
            ?: 1f

        // Parse translate values
        val translateX = PropertyResolver.extractFloat(properties["translateX"])
            ?: (transform?.get("translateX") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: 0f
        // Translate values are dp. The top-level key goes through PropertyResolver.extractFloat,
        // while the nested key is parsed from the primitive's text.
        val translateY = PropertyResolver.extractFloat(properties["translateY"])
            ?: (transform?.get("translateY") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: 0f

        // Parse anchor points
        val anchorX = (properties["anchorX"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: (transform?.get("anchorX") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: 0.5f
        // Anchors are fractions of the element size and default to 0.5, the center. An anchor of
        // 0,0 pivots on the top-left corner.
        val anchorY = (properties["anchorY"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: (transform?.get("anchorY") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: 0.5f

        // Parse skew values (log-only; Compose has no native skew)
        val skewX = (properties["skewX"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: (transform?.get("skewX") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
        val skewY = (properties["skewY"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
            ?: (transform?.get("skewY") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()

        // Skew values are read only for this warning and never reach the layer.
        if (skewX != null || skewY != null) {
            SelraTorLogger.w(
                "LayoutEngine",
                "Skew transform not directly supported in Compose: skewX=$skewX, skewY=$skewY - requires custom Matrix transformation"
            )
        }

        // Rotation values count as a transform whenever present; scale/translate only when non-identity
        val hasTransform = rotation != null || rotationX != null || rotationY != null ||
                          scaleX != 1f || scaleY != 1f ||
                          translateX != 0f || translateY != 0f

        // A present rotation counts even at 0, whereas scale 1 and translate 0 are identity.
        // Anchors alone never create a layer, since they only matter when something rotates or
        // scales.
        if (!hasTransform) return modifier

        // graphicsLayer translates rendered pixels without touching measure/layout.
        // It works in physical pixels, so dp translate values are multiplied by density.
        val density = LocalDensity.current.density
        // Density is read here in composition because the graphicsLayer block is not a composable
        // scope. For example, translateX 10dp at density 2.75 gives 27.5px.
        val translationXPx = translateX * density
        val translationYPx = translateY * density

        SelraTorLogger.d(
            "LayoutEngine",
            "applyTransform: rotationZ=$rotation, rotationX=$rotationX, rotationY=$rotationY, " +
                "scale=($scaleX,$scaleY), translate=($translateX,$translateY) " +
                "-> px=($translationXPx,$translationYPx), anchor=($anchorX,$anchorY)"
        )

        // graphicsLayer changes only drawing. The element keeps its measured size and position for
        // layout, and siblings do not move.
        return modifier.graphicsLayer {
            // In-plane rotation around the Z axis
            rotationZ = rotation ?: 0f
            this.rotationX = rotationX ?: 0f
            this.rotationY = rotationY ?: 0f
            this.scaleX = scaleX
            this.scaleY = scaleY
            this.translationX = translationXPx
            this.translationY = translationYPx
            // Rotation and scale pivot around this origin. Translation is applied the same
            // regardless of it.
            transformOrigin = TransformOrigin(anchorX, anchorY)
        }
    }

    // ===========================================
    // MARK: - Blend Mode
    // ===========================================

    /**
     * Applies blend mode compositing to a Composable modifier.
     *
     * Reads the "blendMode" property (or "mixBlendMode") from the properties map. Supports
     * 16 CSS blend modes: normal, multiply, screen, overlay, darken, lighten, color-dodge,
     * color-burn, hard-light, soft-light, difference, exclusion, hue, saturation, color,
     * luminosity.
     *
     * Uses drawWithContent + saveLayer with a BlendMode paint.
     */
    fun applyBlendMode(
        modifier: Modifier,
        properties: Map<String, kotlinx.serialization.json.JsonElement>
    ): Modifier {
        // blendMode is preferred over mixBlendMode, and with neither key the modifier is returned
        // unchanged. A JSON null yields the text null, which matches no mode and is logged as
        // unsupported.
        val blendModeStr = (properties["blendMode"] as? kotlinx.serialization.json.JsonPrimitive)?.content
            ?: (properties["mixBlendMode"] as? kotlinx.serialization.json.JsonPrimitive)?.content
            ?: return modifier

        // Unrecognized names are logged and skipped. They do not fall back to normal.
        val composeBlendMode = mapCssBlendModeToCompose(blendModeStr)
        if (composeBlendMode == null) {
            SelraTorLogger.w("LayoutEngine", "Unsupported blend mode: $blendModeStr")
            return modifier
        }

        SelraTorLogger.d("LayoutEngine", "applyBlendMode: $blendModeStr -> $composeBlendMode")

        // The content is drawn into an offscreen layer the size of the element. When restore runs,
        // that layer is composited onto what is already drawn using the paint's blend mode.
        return modifier.drawWithContent {
            drawContext.canvas.saveLayer(
                bounds = Rect(
                    Offset.Zero,
                    size
                ),
                paint = Paint().apply {
                    this.blendMode = composeBlendMode
                }
            )
            drawContent()
            // restore pairs with the saveLayer above. Without it, the layer would stay active on
            // the canvas for whatever draws afterwards.
            drawContext.canvas.restore()
        }
    }

    /**
     * Maps a CSS blend mode string to a Compose BlendMode (case-insensitive, hyphens ignored).
     */
    private fun mapCssBlendModeToCompose(cssBlendMode: String): androidx.compose.ui.graphics.BlendMode? {
        // Lowercasing and removing hyphens lets "Color-Dodge", "color-dodge" and "colordodge" all
        // match. Other separators such as underscores or spaces are kept, so those forms match
        // nothing.
        return when (cssBlendMode.lowercase().replace("-", "")) {
            // Basic Porter-Duff mode (normal = source over)
            "normal" -> androidx.compose.ui.graphics.BlendMode.SrcOver

            // Core RGB blend modes
            "multiply" -> androidx.compose.ui.graphics.BlendMode.Multiply
            "screen" -> androidx.compose.ui.graphics.BlendMode.Screen
            "overlay" -> androidx.compose.ui.graphics.BlendMode.Overlay
            "difference" -> androidx.compose.ui.graphics.BlendMode.Difference
            "exclusion" -> androidx.compose.ui.graphics.BlendMode.Exclusion
            "hardlight" -> androidx.compose.ui.graphics.BlendMode.Hardlight
            "softlight" -> androidx.compose.ui.graphics.BlendMode.Softlight
            "darken" -> androidx.compose.ui.graphics.BlendMode.Darken
            "lighten" -> androidx.compose.ui.graphics.BlendMode.Lighten
            "colordodge" -> androidx.compose.ui.graphics.BlendMode.ColorDodge
            "colorburn" -> androidx.compose.ui.graphics.BlendMode.ColorBurn

            // HSL component blend modes
            "hue" -> androidx.compose.ui.graphics.BlendMode.Hue
            "saturation" -> androidx.compose.ui.graphics.BlendMode.Saturation
            "color" -> androidx.compose.ui.graphics.BlendMode.Color
            "luminosity" -> androidx.compose.ui.graphics.BlendMode.Luminosity

            else -> null
        }
    }

    // ===========================================
    // MARK: - Backdrop Blur
    // ===========================================

    /**
     * Reads the "backdropBlur" or "backdropFilter" property from the properties map.
     *
     * True backdrop-filter:blur() is not supported: this only LOGS A WARNING and returns
     * the modifier unchanged.
     */
    fun applyBackdropBlur(
        modifier: Modifier,
        properties: Map<String, kotlinx.serialization.json.JsonElement>
    ): Modifier {
        // backdropBlur is checked first, then backdropFilter. Both accept the same bare-number or
        // value-object forms as blur.
        val blurValue = extractBlurValue(properties["backdropBlur"])
            ?: extractBlurValue(properties["backdropFilter"])
        if (blurValue != null && blurValue > 0f) {
            SelraTorLogger.w(
                "LayoutEngine",
                "Backdrop blur ($blurValue) requested but not directly supported in Compose. " +
                "True backdrop-filter:blur() requires custom RenderEffect compositing on Android 12+. " +
                "Consider using a semi-transparent background as an approximation."
            )
        }
        // The modifier comes back unchanged whatever the value; the only effect is the warning.
        return modifier
    }

    // ===========================================
    // MARK: - Shadow from Properties
    // ===========================================

    /**
     * Reads shadow properties from the properties map and applies a Compose shadow modifier.
     *
     * Supported properties:
     * - shadowX, shadowY: Offset (only logged, since Compose shadow has no offset)
     * - shadowBlur: Blur radius → shadow elevation (default 4, at least 1dp)
     * - shadowSpread: Only logged (Compose shadow has no spread support)
     * - shadowColor: CSS color string → shadow ambientColor/spotColor
     * - shadowInner: true → Inner shadow not supported in Compose - logs warning
     */
    fun applyShadowFromProperties(
        modifier: Modifier,
        properties: Map<String, kotlinx.serialization.json.JsonElement>
    ): Modifier {
        val x = (properties["shadowX"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
        val y = (properties["shadowY"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
        val blur = (properties["shadowBlur"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
        val spread = (properties["shadowSpread"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
        val color = (properties["shadowColor"] as? kotlinx.serialization.json.JsonPrimitive)?.content
        // Only the exact text true or false parses. Other text, such as TRUE, and a missing key
        // both mean an outer shadow.
        val inner = (properties["shadowInner"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() ?: false

        // No shadow properties at all - early return
        if (x == null && y == null && blur == null && color == null) return modifier

        // Neither spread alone nor color alone produces a shadow. The first check needs x, y, blur
        // or color, and this one needs a non-zero x, y, blur or spread.
        val hasNonZeroGeometry = (x != null && x != 0f) || (y != null && y != 0f) ||
            ((blur ?: 0f) != 0f || (spread ?: 0f) != 0f)
        if (!hasNonZeroGeometry) return modifier

        // Inner shadows are not supported by Compose shadow modifier
        if (inner) {
            SelraTorLogger.w(
                "LayoutEngine",
                "Inner shadow (shadowInner=true) not directly supported in Compose. " +
                "Requires custom drawBehind implementation."
            )
            // Asking for an inner shadow draws no shadow at all, not even an outer one.
            return modifier
        }

        // A missing or unparseable color falls back to black at 25% alpha, and the ambient color
        // below gets half of that alpha.
        val shadowColorParsed = color?.let { ColorHelper.parseColor(it) } ?: Color.Black.copy(alpha = 0.25f)
        // Blur becomes elevation, with a 4dp default when missing and a 1dp floor. So x 2 with no
        // blur gives 4dp, and blur -3 gives 1dp.
        val elevationDp = (blur ?: 4f).dp.coerceAtLeast(1.dp)

        SelraTorLogger.d("LayoutEngine", "applyShadowFromProperties: x=$x, y=$y, blur=$blur, spread=$spread, color=$color, inner=$inner -> elevation=$elevationDp")

        // x/y offset is not applied; only logged
        if ((x != null && x != 0f) || (y != null && y != 0f)) {
            SelraTorLogger.d("LayoutEngine", "Shadow offset (x=$x, y=$y) approximated via elevation - exact offset requires custom drawBehind implementation")
        }
        // Spread is not applied - Compose shadow has no spread support
        if (spread != null && spread != 0f) {
            SelraTorLogger.d("LayoutEngine", "Shadow spread ($spread) not supported in Compose shadow modifier")
        }

        // No shape is passed, so the shadow uses the modifier's default rectangle shape regardless
        // of the component's corner radius.
        return modifier.shadow(
            elevation = elevationDp,
            ambientColor = shadowColorParsed.copy(alpha = shadowColorParsed.alpha * 0.5f),
            spotColor = shadowColorParsed
        )
    }

    // ===========================================
    // MARK: - Transform Model Support
    // ===========================================

    /**
     * Applies transform properties from the Transform model.
     * Supports rotation, rotationX, rotationY, scaleX, scaleY, translateX, translateY, anchorX, anchorY.
     */
    @Composable
    fun applyTransformFromModel(modifier: Modifier, transform: Transform?): Modifier {
        val t = transform
        // A null model, or one whose hasTransform is false, leaves the modifier unchanged.
        if (t == null || !t.hasTransform) return modifier
        val density = LocalDensity.current.density
        // Translations are dp converted with the composition density, the same way as in
        // applyTransform.
        val translationXPx = (t.translateX ?: 0f) * density
        val translationYPx = (t.translateY ?: 0f) * density
        return modifier.graphicsLayer {
            // Each rotation is set only when present, so an absent axis keeps the layer default of
            // 0.
            t.rotation?.let { rotationZ = it }
            t.rotationX?.let { rotationX = it }
            t.rotationY?.let { rotationY = it }
            // Scale values from the model are used as given. Unlike the properties path, values
            // above 10 are not divided by 100.
            scaleX = t.scaleX ?: 1f
            scaleY = t.scaleY ?: 1f
            translationX = translationXPx
            translationY = translationYPx
            // Missing anchors default to the center.
            transformOrigin = TransformOrigin(t.anchorX ?: 0.5f, t.anchorY ?: 0.5f)
        }
    }

    /**
     * Merged transform applicator - uses the Transform model when it has a transform,
     * otherwise falls back to the properties map via [applyTransform].
     */
    @Composable
    fun applyTransformMerged(
        modifier: Modifier,
        transform: Transform?,
        properties: Map<String, kotlinx.serialization.json.JsonElement>
    ): Modifier {
        // The model and the map are not merged field by field. Once the model reports a transform,
        // every transform key in the properties map is ignored.
        return if (transform != null && transform.hasTransform) {
            applyTransformFromModel(modifier, transform)
        } else {
            applyTransform(modifier, properties)
        }
    }

    // ===========================================
    // MARK: - Size Constraints
    // ===========================================

    /**
     * Applies width/height from Size model with multi-unit viewport support.
     * Supports "fill" for filling the parent and numeric values with units;
     * other text values leave the size to the content.
     *
     * Respects the parent scroll context:
     * - If the width axis is unbounded, skip fillMaxWidth and relative widths (%, vw)
     * - If the height axis is unbounded, skip fillMaxHeight and relative heights (%, vh)
     *
     * @param component - Optional component; explicit heights are skipped for text components
     */
    @Composable
    fun applySizeWithConstraints(
        modifier: Modifier,
        size: Size,
        component: PaywallComponent? = null
    ): Modifier {
        var result = modifier
        val viewport = rememberViewportDimensions()

        // Get scroll context to check if constraints are bounded on each axis
        val scrollContext = LocalScrollContext.current
        // When the parent scrolls along an axis, that axis has no finite bound. Fill and relative
        // units are then skipped on that axis, and the element takes its content size there.
        val canFillWidth = scrollContext.isWidthBounded
        val canFillHeight = scrollContext.isHeightBounded

        // Handle width
        when (val w = size.width) {
            is SizeValue.Text -> when (w.value.lowercase()) {
                "fill" -> if (canFillWidth) {
                    // Only "fill", in any letter case, sets a width. fit, hug, auto and unknown
                    // text leave the width to the content.
                    result = result.fillMaxWidth()
                } else {
                    SelraTorLogger.d("LayoutEngine", "applySizeWithConstraints: SKIPPING fillMaxWidth - width unbounded")
                }
                // "fit", "hug", "auto" and others - no constraint, use content size
            }
            is SizeValue.Number -> {
                // Handle % and vw units - these require bounded width
                val isRelativeUnit = w.unit.lowercase() in listOf("%", "vw")
                // Percent and vw widths are dropped when the width is unbounded. Other units still
                // go on to the resolver.
                if (isRelativeUnit && !canFillWidth) {
                    SelraTorLogger.d("LayoutEngine", "applySizeWithConstraints: SKIPPING relative width (${w.value}${w.unit}) — width axis unbounded")
                } else if ((w.value ?: 0f) > 0) {
                    // A null, zero or negative value sets no width. The > 0 check also rules out
                    // null before the !! below.
                    val resolvedDp = UnitValueResolver.resolve(
                        unitValue = UnitValue(w.value!!, w.unit),
                        parentDimensionDp = viewport.widthDp,
                        viewportWidthDp = viewport.widthDp,
                        viewportHeightDp = viewport.heightDp
                    )
                    // Modifier.width asks for this exact width, still limited by the parent's
                    // constraints.
                    result = result.width(resolvedDp)
                }
            }
        }

        // Handle height - explicit heights are not applied to text components
        when (val h = size.height) {
            is SizeValue.Text -> when (h.value.lowercase()) {
                "fill" -> if (canFillHeight) {
                    // fillMaxHeight is used only when the height axis is bounded. As with width,
                    // non-fill text leaves the height to the content.
                    result = result.fillMaxHeight()
                } else {
                    SelraTorLogger.d("LayoutEngine", "applySizeWithConstraints: SKIPPING fillMaxHeight - height unbounded")
                }
                // Other values - no fixed height
            }
            is SizeValue.Number -> {
                // For relative height units on unbounded axis, skip
                val isRelativeUnit = h.unit.lowercase() in listOf("%", "vh")
                // Percent and vh heights are dropped when the height is unbounded, as inside a
                // vertical scroll.
                if (isRelativeUnit && !canFillHeight) {
                    SelraTorLogger.d("LayoutEngine", "applySizeWithConstraints: SKIPPING relative height (${h.value}${h.unit}) — height axis unbounded")
                } else if ((h.value ?: 0f) > 0) {
                    // The container arguments stay the viewport width and height, the same as for
                    // widths.
                    val resolvedDp = UnitValueResolver.resolve(
                        unitValue = UnitValue(h.value!!, h.unit),
                        parentDimensionDp = viewport.heightDp, // height resolves against the viewport height
                        viewportWidthDp = viewport.widthDp,
                        viewportHeightDp = viewport.heightDp
                    )
                    // Skip explicit height for text components
                    val isTextComponent = component?.type?.lowercase() == "text"
                    // A text component keeps its content height even when given a numeric height.
                    // The value is resolved but not applied.
                    if (!isTextComponent) {
                        result = result.height(resolvedDp)
                    }
                }
            }
        }

        return result
    }

    /**
     * Checks if the height is "fill".
     */
    fun isFillHeight(size: Size): Boolean {
        // True only for a text size value equal to fill in any case. Numeric sizes and other text
        // give false.
        return (size.height as? SizeValue.Text)?.value?.lowercase() == "fill"
    }

    /**
     * Checks if the width is "fill".
     */
    fun isFillWidth(size: Size): Boolean {
        // Same test as isFillHeight, on the width.
        return (size.width as? SizeValue.Text)?.value?.lowercase() == "fill"
    }

    /**
     * Applies minSize/maxSize constraints from component properties with multi-unit viewport support.
     *
     * Reads minWidth, minHeight, maxWidth, maxHeight from the properties map.
     * Values can be specified as:
     * - Plain number, taken as px: UnitValue(value, "px")
     * - Object with value/unit: UnitValue(value, unit), unit defaulting to "px"
     */
    @Composable
    fun applyMinSizeWithViewport(
        modifier: Modifier,
        properties: Map<String, kotlinx.serialization.json.JsonElement>
    ): Modifier {
        /**
         * Parses a JSON element to extract a UnitValue.
         * Handles: numeric primitive (px) or object with value/unit; anything else gives null.
         */
        fun parseUnitValue(element: kotlinx.serialization.json.JsonElement?): UnitValue? {
            if (element == null) return null
            return when (element) {
                is kotlinx.serialization.json.JsonPrimitive -> {
                    // A numeric primitive is taken as px. Text such as 44px does not parse and
                    // gives null, as do booleans and JSON null.
                    val numVal = element.content.toFloatOrNull()
                    if (numVal != null) UnitValue(numVal, "px") else null
                }
                is kotlinx.serialization.json.JsonObject -> {
                    // Object format: { "value": 44, "unit": "px" }
                    val value = (element["value"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.toFloatOrNull()
                    // A missing unit defaults to px. A missing or non-numeric value drops the
                    // whole entry.
                    val unit = (element["unit"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: "px"
                    if (value != null) UnitValue(value, unit) else null
                }
                else -> null
            }
        }

        var result = modifier
        // The viewport is read once and shared by all four bounds.
        val viewport = rememberViewportDimensions()

        // Min width
        parseUnitValue(properties["minWidth"])?.let { minW ->
            if ((minW.value ?: 0f) > 0) {
                // Only positive values apply. Widths pass the viewport width as the first resolver
                // argument and heights the viewport height, matching applySizeWithConstraints.
                val resolvedDp = UnitValueResolver.resolve(minW, viewport.widthDp, viewport.widthDp, viewport.heightDp)
                result = result.widthIn(min = resolvedDp)
            }
        }

        // Min height
        parseUnitValue(properties["minHeight"])?.let { minH ->
            if ((minH.value ?: 0f) > 0) {
                val resolvedDp = UnitValueResolver.resolve(minH, viewport.heightDp, viewport.widthDp, viewport.heightDp)
                // heightIn with only min sets a lower bound; the maximum stays with the incoming
                // constraints.
                result = result.heightIn(min = resolvedDp)
            }
        }

        // Max width
        parseUnitValue(properties["maxWidth"])?.let { maxW ->
            if ((maxW.value ?: 0f) > 0) {
                val resolvedDp = UnitValueResolver.resolve(maxW, viewport.widthDp, viewport.widthDp, viewport.heightDp)
                // The maximum is a separate widthIn call placed after the minimum in the chain,
                // not combined into one call.
                result = result.widthIn(max = resolvedDp)
            }
        }

        // Max height
        parseUnitValue(properties["maxHeight"])?.let { maxH ->
            if ((maxH.value ?: 0f) > 0) {
                val resolvedDp = UnitValueResolver.resolve(maxH, viewport.heightDp, viewport.widthDp, viewport.heightDp)
                // Max height resolves against the viewport height, like min height.
                result = result.heightIn(max = resolvedDp)
            }
        }

        return result
    }

    // ===========================================
    // MARK: - Composite Modifier
    // ===========================================

    /**
     * Applies all canonical layout properties using self-sourced viewport dimensions.
     * Uses component properties for padding, margin, and corner radius (which support presets).
     *
     * Usage example:
     * ```
     * Box(
     *     modifier = LayoutEngine.applyCanonicalProperties(
     *         Modifier.fillMaxSize(),
     *         component = component
     *     ).then(additionalModifiers)
     * ) { ... }
     * ```
     *
     * @param isPrimitive - Passed on negated as applyThemeFallback to the appearance step
     */
    @Composable
    fun applyCanonicalProperties(
        modifier: Modifier,
        component: PaywallComponent,
        isPrimitive: Boolean = false
    ): Modifier {
        var result = modifier

        // Check visible property - if false, return 0-alpha modifier
        // IMPORTANT: Use PropertyResolver to check both layout.visible and properties.visible
        val shouldBeVisible = PropertyResolver.resolveVisible(component)
        // When invisible, a brand-new alpha(0) modifier is returned. The incoming modifier and
        // every later step are left out, so the element is laid out at its content size but draws
        // nothing.
        if (!shouldBeVisible) {
            // Component should be invisible - return modifier with 0 alpha
            return Modifier.alpha(0f)
        }

        // Margin (external spacing) from the Layout model
        result = applyMarginWithViewport(result, component.layout)

        // Size: shape type from `appearance.shape`, falling back to properties["shapeType"]
        // The margin has just been appended, so it sits outside size, background and border. Shape
        // type comes from appearance.shape, then the shapeType property, then rectangle.
        val primaryShapeType = component.appearance?.shape
            ?: component.properties["shapeType"]?.jsonPrimitive?.contentOrNull
            ?: "rectangle"
        // Only components of type shape with a line shape take the line sizing below. Any other
        // component, even one whose shapeType is line, uses the Size model.
        val isLineShape = component.type.lowercase() == "shape" && primaryShapeType == "line"

        if (isLineShape) {
            // Lines: orientation decides which axis gets the fixed thickness
            val orientation = component.properties["orientation"]?.jsonPrimitive?.contentOrNull ?: "horizontal"
            // Thickness defaults to 1dp, and any orientation other than horizontal is treated as
            // vertical. A horizontal line is thickness tall and fills the width, and a vertical
            // one is thickness wide and fills the height.
            val thickness = component.properties["thickness"]?.jsonPrimitive?.floatOrNull ?: 1f
            result = if (orientation == "horizontal") {
                result.height(thickness.dp).fillMaxWidth()
            } else {
                result.width(thickness.dp).fillMaxHeight()
            }
        } else {
            // Non-line components get their width and height from the Size model, following the
            // scroll bounds.
            result = applySizeWithConstraints(result, component.size, component)
        }

        // Circle shape: enforce aspect ratio 1:1 so circles stay round.
        // Skipped for text components.
        if (component.appearance?.shape == "circle" && component.type != "text") {
            // The 1:1 ratio comes after sizing, so a circle with a fixed 100dp width gets a 100dp
            // height. This check uses the exact lowercase type, while the text check in sizing
            // ignores case.
            result = result.aspectRatio(1f)
        }

        // Transform, opacity, blur and shadow go before the appearance: Compose draws a background
        // before the layers chained after it, so only layers placed ahead of it rotate, scale,
        // fade and blur the fill and draw their shadow beneath it.
        // Transform: rotation, scale, translate (model-first, then flat properties fallback)
        result = applyTransformMerged(result, component.transform, component.properties)

        // Opacity (from properties or appearance). Only an opacity below 1 adds an alpha
        // layer; 1 and null leave the chain unchanged.
        val opacity = PropertyResolver.resolveOpacity(component)
        if (opacity != null && opacity < 1f) {
            result = result.alpha(opacity)
        }

        // Blur from flat properties (blur property), ahead of the shadow and appearance so the
        // whole element, its fill and border included, is blurred.
        result = applyBlurFromProperties(result, component.properties)

        // Shadow from flat properties (shadowX, shadowY, shadowBlur, etc.)
        result = applyShadowFromProperties(result, component.properties)

        // Appearance (fill, corner radius, shadow, border)
        result = applyAppearanceWithComponentMultiUnit(result, component, !isPrimitive)
        // Per-side borders, applied after the whole-border pass
        result = applyBorderSides(result, component.appearance)

        // Padding — applied after the border
        // Layout padding was appended after the border and its inset, so it is measured from
        // inside the border.
        result = applyPaddingWithComponent(result, component.layout, component)

        // 8b. Backdrop blur (only logs a warning)
        result = applyBackdropBlur(result, component.properties)

        // 8b2. Blend mode (blendMode / mixBlendMode)
        result = applyBlendMode(result, component.properties)

        // 8c. Overflow "hidden": clip child content to the component bounds
        val overflowValue = PropertyResolver.resolveOverflow(component)
        // Only the exact value hidden clips the children to the component bounds.
        if (overflowValue == "hidden") {
            result = result.clipToBounds()
        }

        return result
    }
}
