/*
 * The component tree of a paywall and the layout values its nodes carry. Gson fills these classes
 * through their no-arg constructors (every parameter has a default), so a field missing from the
 * JSON keeps its Kotlin default.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.json.JsonElement

/**
 * One node of the paywall tree. [properties] holds the type-specific keys as raw JSON values;
 * the typed fields hold the shared layout, size and styling.
 */
data class PaywallComponent(
    val id: String = "",
    val type: String = "",
    val name: String? = null,
    val properties: Map<String, JsonElement> = emptyMap(),
    val children: List<PaywallComponent>? = null,
    val layout: Layout = Layout(),
    val size: Size = Size(),
    val appearance: Appearance = Appearance(),
    val selectedAppearance: Appearance? = null,
    val selectedProperties: Map<String, JsonElement>? = null,
    val selectedLayout: Layout? = null,
    val selectedSize: Size? = null,
    val tapBehavior: TapBehavior? = null,
    val visible: Boolean = true,
    val componentLevel: Any? = null,
    val border: BorderConfig? = null,
    val shadow: Shadow? = null,
    val transform: Transform? = null,
    val position: Position? = null,
    val absolutePosition: AbsolutePosition? = null,
    val zIndex: Int? = null,
    val role: String? = null,
    val visibility: Visibility? = null,
    val typography: Typography? = null,
)

/** Container layout: direction, gaps, alignment, padding and margin. */
data class Layout(
    val padding: Padding? = null,
    val margin: Padding? = null,
    val direction: String? = null,
    val type: String? = null,
    val gap: UnitValue? = null,
    val rowGap: UnitValue? = null,
    val columnGap: UnitValue? = null,
    val wrapGap: UnitValue? = null,
    val alignment: String? = null,
    val horizontalAlignment: String? = null,
    val verticalAlignment: String? = null,
    val distribution: String? = null,
    val reverseOrder: Boolean? = null,
    val scroll: String? = null,
    val columns: Int? = null,
    val overflow: String? = null,
    val width: LayoutType? = null,
    val height: LayoutType? = null,
)

/** How a child sizes along one axis of its layout; the JSON spells it in lower case. */
enum class LayoutType {
    @SerializedName(value = "fill", alternate = ["FILL"]) FILL,
    @SerializedName(value = "fit", alternate = ["FIT"]) FIT,
}

/** Edge insets in dp; a null edge is unset. */
data class Padding(
    val top: Float? = null,
    val right: Float? = null,
    val bottom: Float? = null,
    val left: Float? = null,
)

/** Width and height of a component. Without a size both axes fit their content. */
data class Size(
    val width: SizeValue = SizeValue.Text("fit"),
    val height: SizeValue = SizeValue.Text("fit"),
)

/**
 * One axis of a [Size]: a keyword such as "fill", "fit", "hug" or "auto", or a number with its
 * unit ("px", "%", "vw", "vh"). The JSON form is read by GsonFactory's adapter.
 */
sealed class SizeValue {
    data class Text(val value: String) : SizeValue()
    data class Number(val value: Float, val unit: String) : SizeValue()
}

/** A number with its unit, e.g. 70 and "%". */
data class UnitValue(val value: Float = 0f, val unit: String = "px")

/** Offsets from the parent's edges, each a number with its own unit (px when unset). */
data class Position(
    val top: Float? = null,
    val topUnit: String? = null,
    val right: Float? = null,
    val rightUnit: String? = null,
    val bottom: Float? = null,
    val bottomUnit: String? = null,
    val left: Float? = null,
    val leftUnit: String? = null,
) {
    val hasPosition: Boolean
        get() = top != null || right != null || bottom != null || left != null

    fun topUnitValue(): UnitValue? = top?.let { UnitValue(it, topUnit ?: "px") }
    fun rightUnitValue(): UnitValue? = right?.let { UnitValue(it, rightUnit ?: "px") }
    fun bottomUnitValue(): UnitValue? = bottom?.let { UnitValue(it, bottomUnit ?: "px") }
    fun leftUnitValue(): UnitValue? = left?.let { UnitValue(it, leftUnit ?: "px") }
}

/** An x/y offset inside a layered container. */
data class AbsolutePosition(
    val x: Float = 0f,
    val xUnit: String = "px",
    val y: Float = 0f,
    val yUnit: String = "px",
)

data class Visibility(val hidden: Boolean? = null)

/** Text styling given on the component instead of in its properties. */
data class Typography(
    val fontFamily: String? = null,
    val fontWeight: Any? = null,
    val textAlign: String? = null,
    val fontStyle: String? = null,
    val textDecoration: String? = null,
    val textTransform: String? = null,
)

/** Rotation (degrees), scale, translation (dp) and the anchor (0..1) they turn around. */
data class Transform(
    val rotation: Float? = null,
    val rotationX: Float? = null,
    val rotationY: Float? = null,
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val translateX: Float? = null,
    val translateY: Float? = null,
    val anchorX: Float? = null,
    val anchorY: Float? = null,
) {
    /** True when any rotation, scale or translation is set; an anchor alone moves nothing. */
    val hasTransform: Boolean
        get() = rotation != null || rotationX != null || rotationY != null ||
            scaleX != null || scaleY != null || translateX != null || translateY != null
}
