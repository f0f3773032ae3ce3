/*
 * Visual styling of a component: fill, background, borders, corner radius, opacity and shadow.
 * Colors are strings: a hex or CSS color, or a theme token; a `resolvedColor` next to a `color`
 * is that token already resolved, and the `effective` members prefer it.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName

/** Styling of a component. The computed members merge the newer fields with the legacy ones. */
data class Appearance(
    val fill: FillValue? = null,
    val backgroundColor: String? = null,
    val backgroundColorObj: BackgroundColor? = null,
    val borderRadius: Float? = null,
    val cornerRadius: Float? = null,
    val borderColor: String? = null,
    val borderColorResolved: String? = null,
    val borderWidth: Float? = null,
    val borderStyle: String? = null,
    val opacity: Float? = null,
    val shadow: Shadow? = null,
    val border: BorderConfig? = null,
    val shape: String? = null,
    @Deprecated("Per-side borders; use border") val borderTop: BorderSide? = null,
    @Deprecated("Per-side borders; use border") val borderBottom: BorderSide? = null,
    @Deprecated("Per-side borders; use border") val borderLeft: BorderSide? = null,
    @Deprecated("Per-side borders; use border") val borderRight: BorderSide? = null,
) {
    val effectiveCornerRadius: Float?
        get() = cornerRadius ?: borderRadius

    /** Opacity as 0..1; a value above 1 is read as a percentage. */
    val effectiveOpacity: Float?
        get() = opacity?.let { if (it > 1f) it / 100f else it }

    /** The legacy background: the color object (resolved first), then the flat string. */
    val effectiveBackgroundColor: String?
        get() = backgroundColorObj?.resolvedColor ?: backgroundColorObj?.color ?: backgroundColor

    /** The gradient of a gradient-typed fill, else of a gradient-typed background color object. */
    val gradientConfig: GradientConfig?
        get() = fill?.gradient?.takeIf { fill.type == "gradient" }
            ?: backgroundColorObj?.gradient?.takeIf { backgroundColorObj.type == "gradient" }

    val hasGradient: Boolean
        get() = gradientConfig != null
}

/** A fill: type "color", "gradient" or "image". [opacity] is a percentage (0-100). */
data class FillValue(
    val type: String = "color",
    val color: String? = null,
    val resolvedColor: String? = null,
    val opacity: Float? = null,
    val gradient: GradientConfig? = null,
    val image: ImageFillConfig? = null,
) {
    val effectiveColor: String?
        get() = resolvedColor ?: color

    /** [opacity] as 0..1, fully opaque when unset. */
    val effectiveOpacity: Float
        get() = (opacity ?: 100f) / 100f

    /** The color to paint when the fill itself can't be drawn: its own, else the first stop's. */
    fun extractBaseColor(): String? =
        effectiveColor ?: gradient?.stops?.firstOrNull()?.let { it.resolvedColor ?: it.color }
}

/** Legacy background color object, with the same shape as a fill. */
data class BackgroundColor(
    val type: String? = null,
    val color: String? = null,
    val resolvedColor: String? = null,
    val gradient: GradientConfig? = null,
    val image: ImageFillConfig? = null,
)

/** Gradient of type "linear", "radial" or "conic"; [angle] in degrees. */
data class GradientConfig(
    val type: String = "linear",
    val angle: Float = 0f,
    val stops: List<GradientStop> = emptyList(),
)

/**
 * A gradient stop. The JSON key of [effectiveColor] is "color"; [position] is 0..1 or a
 * percentage.
 */
data class GradientStop(
    @field:SerializedName("color") val effectiveColor: String = "",
    val position: Float? = null,
    val resolvedColor: String? = null,
) {
    val color: String
        get() = effectiveColor
}

data class ImageFillConfig(
    val url: String = "",
    val fit: String? = null,
    val position: String? = null,
    val opacity: Float? = null,
)

/** A whole-component border. */
data class BorderConfig(
    val width: Float? = null,
    val color: String? = null,
    val resolvedColor: String? = null,
    val style: String? = null,
    val radius: BorderRadius? = null,
) {
    val effectiveColor: String?
        get() = resolvedColor ?: color
}

/** Corner radii in dp: one for all corners, or per corner. */
data class BorderRadius(
    val uniform: Float? = null,
    val topLeft: Float? = null,
    val topRight: Float? = null,
    val bottomLeft: Float? = null,
    val bottomRight: Float? = null,
)

/** One side of a per-side border; [width] in dp. */
data class BorderSide(
    val width: Float = 0f,
    val color: String? = null,
    val style: String? = null,
)

/** A drop shadow in dp. The JSON key of [effectiveColor] is "color". */
data class Shadow(
    val x: Float = 0f,
    val y: Float = 0f,
    val blur: Float = 0f,
    val spread: Float = 0f,
    @field:SerializedName("color") val effectiveColor: String = "#00000040",
    val inset: Boolean = false,
) {
    val color: String
        get() = effectiveColor
}

/** A shadow whose offsets, blur and spread carry units. */
data class ShadowWithUnits(
    val x: UnitValue,
    val y: UnitValue,
    val blur: UnitValue,
    val spread: UnitValue,
    val effectiveColor: String,
) {
    val color: String
        get() = effectiveColor
}
