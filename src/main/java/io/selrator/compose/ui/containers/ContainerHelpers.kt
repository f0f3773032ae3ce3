/*
 * Turns the loosely typed JSON properties of a paywall component into Compose layout values: a
 * container Layout, alignments, arrangements, flex-style child values and modifiers. The object
 * keeps no state, and each function reads the component's properties map, size, layout or
 * visibility fields afresh on every call. The direction helpers pick row, column or layered. The
 * alignment and arrangement helpers map strings to Compose constants, and getLayeredAlignment
 * folds the two axes into one Box alignment. The child helpers supply weight, order, fill flags,
 * fixed sizes and flex basis, and the Dp variants are composable because they read the viewport
 * dimensions.
 */
package io.selrator.compose.ui.containers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.UnitValueResolver
import io.selrator.compose.ui.rememberViewportDimensions
import io.selrator.core.models.Layout
import io.selrator.core.models.LayoutType
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.SizeValue
import io.selrator.core.models.UnitValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helper utilities for container components
 */
object ContainerHelpers {

    /**
     * Infer container layout from component properties
     *
     * Checks component properties for an explicit direction/layout override, otherwise infers
     * from the component type:
     * - button, badge, sticker, sticker_hybrid, sticker_composite → layered (direction: "layered")
     * - toggle, checkbox, segmented_picker → horizontal (direction: "horizontal")
     * - everything else → vertical (direction: "vertical")
     *
     * @param component The paywall component to infer layout for
     * @return Layout configuration for the container
     */
    fun inferContainerLayoutForType(component: PaywallComponent): Layout {
        // Every lookup below uses a safe cast to JsonPrimitive, so a key holding an object or
        // array reads as null instead of throwing.
        val props = component.properties

        // Get direction from properties or layout fallback
        val directionProp = (props["direction"] as? JsonPrimitive)?.content
        val layoutProp = (props["layout"] as? JsonPrimitive)?.content

        // 1. Check explicit direction property
        val direction = when {
            // Direction and layout are checked together for each value, so the order of these
            // branches decides conflicts. For example, with direction "vertical" and layout
            // "horizontal", this first branch matches and the result is horizontal.
            directionProp == "horizontal" || layoutProp == "horizontal" -> "horizontal"
            directionProp == "vertical" || layoutProp == "vertical" -> "vertical"
            directionProp == "layered" || layoutProp == "layered" -> "layered"
            else -> {
                // 2. Fall back to type-based defaults
                // Normalize component type to lowercase for comparison
                val type = component.type.lowercase()
                // Reached when neither key names a known direction, including unknown values such
                // as "diagonal". Both spellings of segmented picker are listed because the type is
                // only lowercased, not otherwise normalised.
                when {
                    // Layered containers (z-stack behavior)
                    type in listOf("button", "badge", "sticker", "sticker_hybrid", "sticker_composite") -> "layered"

                    // Horizontal containers
                    type in listOf("toggle", "checkbox", "segmented_picker", "segmented-picker") -> "horizontal"

                    // Vertical containers (default)
                    else -> "vertical"
                }
            }
        }

        // Extract gap from properties (can be number or unit-based object)
        val gapElement = props["gap"] ?: props["spacing"]
        // The gap key wins over spacing by presence, not by validity. With gap "abc" and spacing
        // 12, gapElement is the string, toFloatOrNull gives null and spacing is never read, so the
        // 8px default below applies. A bare number becomes px, and an object needs a numeric value
        // while its unit defaults to px.
        val gap = when (gapElement) {
            is JsonPrimitive -> gapElement.content.toFloatOrNull()?.let { UnitValue(it, "px") }
            is JsonObject -> {
                val value = (gapElement["value"] as? JsonPrimitive)?.content?.toFloatOrNull()
                val unit = (gapElement["unit"] as? JsonPrimitive)?.content ?: "px"
                value?.let { UnitValue(it, unit) }
            }
            else -> null
        }

        // Extract alignment properties
        val hAlign = (props["horizontalAlignment"] as? JsonPrimitive)?.content
        // These strings are copied as they are; turning them into Compose values is the job of the
        // alignment and arrangement helpers further down.
        val vAlign = (props["verticalAlignment"] as? JsonPrimitive)?.content
        val alignment = (props["alignment"] as? JsonPrimitive)?.content
        val distribution = (props["distribution"] as? JsonPrimitive)?.content

        // Infer the actual layout type from the direction
        val type = when (direction) {
            "horizontal" -> "row"
            "layered" -> "layered"
            else -> "column"
        }

        // Logs at debug level on every call, with the component id, so the chosen type, direction
        // and gap can be traced.
        android.util.Log.d("ContainerHelpers", "inferContainerLayoutForType ${component.id}: type=$type, direction=$direction, gap=$gap")

        // copy keeps every other field of the component's own Layout and overwrites only the
        // listed ones. A missing gap becomes 8px here, whereas parseGapFallback returns null.
        // Example: type "checkbox" with no direction keys and gap 4 gives type row, direction
        // horizontal and gap 4px.
        return component.layout.copy(
            type = type,
            direction = direction,
            gap = gap ?: UnitValue(8f, "px"),
            horizontalAlignment = hAlign,
            verticalAlignment = vAlign,
            distribution = distribution
        )
    }

    /**
     * Parse gap value with fallback to properties
     * Checks multiple locations in order:
     * 1. component.properties.gap
     * 2. component.properties.spacing
     * 3. component.properties.containerLayout.gap
     *
     * @param component The paywall component
     * @return UnitValue for gap, or null if no gap specified
     */
    fun parseGapFallback(component: PaywallComponent): UnitValue? {
        // Try direct gap property first
        val gapElement = component.properties["gap"] ?: component.properties["spacing"]

        // The gap or spacing entry is tried first. If it exists but cannot be parsed, such as a
        // non-numeric string or an object without a numeric value, control falls through to
        // containerLayout.gap instead of stopping. Example: gap "abc" with containerLayout {gap:
        // 12} yields 12px.
        if (gapElement != null) {
            // The object form needs a primitive value that parses as a float, and the unit is
            // optional with px as default. So {value: 2, unit: "rem"} gives 2 rem, while {value:
            // "x"} gives nothing and moves on.
            if (gapElement is JsonObject) {
                val valueElement = gapElement["value"]
                val unitElement = gapElement["unit"]

                if (valueElement is JsonPrimitive) {
                    val value = valueElement.content.toFloatOrNull()
                    val unit = (unitElement as? JsonPrimitive)?.content ?: "px"
                    if (value != null) {
                        return UnitValue(value, unit)
                    }
                }
            }
            // A bare number, whether a JSON number or a numeric string such as "12", is always
            // treated as px.
            if (gapElement is JsonPrimitive) {
                // If it's just a number, treat as pixels
                val value = gapElement.content.toFloatOrNull()
                if (value != null) {
                    return UnitValue(value, "px")
                }
            }
        }

        // Try containerLayout.gap
        val containerLayoutElement = component.properties["containerLayout"]
        // The same parsing rules as the direct entry apply one level down. A containerLayout that
        // is not an object is skipped entirely.
        if (containerLayoutElement is JsonObject) {
            val gapInContainer = containerLayoutElement["gap"]

            if (gapInContainer is JsonObject) {
                val valueElement = gapInContainer["value"]
                val unitElement = gapInContainer["unit"]

                if (valueElement is JsonPrimitive) {
                    val value = valueElement.content.toFloatOrNull()
                    val unit = (unitElement as? JsonPrimitive)?.content ?: "px"
                    if (value != null) {
                        return UnitValue(value, unit)
                    }
                }
            }
            if (gapInContainer is JsonPrimitive) {
                val value = gapInContainer.content.toFloatOrNull()
                if (value != null) {
                    return UnitValue(value, "px")
                }
            }
        }

        // Null only when none of the three locations holds a parseable number, which leaves the
        // choice of default to the caller.
        return null
    }

    /**
     * Determine effective type from layout properties
     *
     * Priority order:
     * 1. layout.direction (explicit direction wins)
     * 2. layout.type fallback
     * 3. Default to "column"
     *
     * @param layout The layout configuration
     * @return Effective type: "row", "column", "grid", "wrap", or "layered"
     */
    fun getEffectiveType(layout: Layout): String {
        // 1. Direction takes precedence; unknown values fall back to layout.type
        when (layout.direction) {
            "horizontal" -> return "row"
            "vertical" -> return "column"
            "layered" -> return "layered"
        }

        // 2. Fall back to layout.type
        layout.type?.let { type ->
            return when (type) {
                "row" -> "row"
                "grid" -> "grid"
                "wrap" -> "wrap"
                "layered", "absolute" -> "layered"
                else -> "column"
            }
        }

        // 3. Default
        return "column"
    }

    /**
     * Get horizontal alignment for row/column
     *
     * @param alignment Alignment string: "start", "center", "end", "stretch", "leading", "trailing", or null
     * @return Compose Alignment.Horizontal
     */
    fun getHorizontalAlignment(alignment: String?): Alignment.Horizontal {
        // stretch, null and unknown values all return the same Start as "start", so stretching is
        // never expressed through this alignment; shouldFillWidth is the separate check for
        // filling. leading and trailing are accepted as synonyms of start and end.
        return when (alignment) {
            "start", "leading" -> Alignment.Start
            "center" -> Alignment.CenterHorizontally
            "end", "trailing" -> Alignment.End
            "stretch" -> Alignment.Start // Stretch in Compose means fill width, not alignment
            else -> Alignment.Start // Default to leading for Row
        }
    }

    /**
     * Get vertical alignment for row/column
     *
     * @param alignment Alignment string: "top", "center", "bottom", "start", "end", "stretch", or null
     * @return Compose Alignment.Vertical
     */
    fun getVerticalAlignment(alignment: String?): Alignment.Vertical {
        // Mirrors getHorizontalAlignment on the vertical axis. start and end double as top and
        // bottom, and stretch, null and unknown values all give Top.
        return when (alignment) {
            "top", "start" -> Alignment.Top
            "center" -> Alignment.CenterVertically
            "bottom", "end" -> Alignment.Bottom
            "stretch" -> Alignment.Top // Stretch in Compose means fill height, not alignment
            else -> Alignment.Top // Default to top for Column
        }
    }

    /**
     * Get horizontal arrangement (spacing/distribution) for row
     *
     * @param distribution Distribution string
     * @param gap Gap spacing in Dp
     * @return Compose Arrangement.Horizontal
     */
    fun getHorizontalArrangement(distribution: String?, gap: Dp): Arrangement.Horizontal {
        // The three space-* modes spread children over the free space and ignore gap entirely.
        // Every other value uses spacedBy, which keeps exactly gap between neighbours and places
        // the packed group by the given alignment. Example: gap 8.dp with "center" puts children
        // 8dp apart, centred as a block; null behaves like "start".
        return when (distribution) {
            "space-between" -> Arrangement.SpaceBetween
            "space-around" -> Arrangement.SpaceAround
            "space-evenly" -> Arrangement.SpaceEvenly
            "start" -> Arrangement.spacedBy(gap, Alignment.Start)
            "end" -> Arrangement.spacedBy(gap, Alignment.End)
            "center" -> Arrangement.spacedBy(gap, Alignment.CenterHorizontally)
            else -> Arrangement.spacedBy(gap, Alignment.Start) // Default
        }
    }

    /**
     * Get vertical arrangement (spacing/distribution) for column
     *
     * @param distribution Distribution string
     * @param gap Gap spacing in Dp
     * @return Compose Arrangement.Vertical
     */
    fun getVerticalArrangement(distribution: String?, gap: Dp): Arrangement.Vertical {
        // Vertical counterpart of getHorizontalArrangement, with start, end and center mapped to
        // Top, Bottom and CenterVertically; gap follows the same rules.
        return when (distribution) {
            "space-between" -> Arrangement.SpaceBetween
            "space-around" -> Arrangement.SpaceAround
            "space-evenly" -> Arrangement.SpaceEvenly
            "start" -> Arrangement.spacedBy(gap, Alignment.Top)
            "end" -> Arrangement.spacedBy(gap, Alignment.Bottom)
            "center" -> Arrangement.spacedBy(gap, Alignment.CenterVertically)
            else -> Arrangement.spacedBy(gap, Alignment.Top) // Default
        }
    }

    /**
     * Get alignment for layered modes (Box)
     *
     * Combines horizontal and vertical alignments into a single Alignment
     *
     * @param horizontal Horizontal alignment
     * @param vertical Vertical alignment
     * @return Compose Alignment for use with contentAlignment in Box
     */
    fun getLayeredAlignment(
        horizontal: Alignment.Horizontal,
        vertical: Alignment.Vertical
    ): Alignment {
        // Matches by equality against the standard Compose constants and covers all nine pairs
        // that getHorizontalAlignment and getVerticalAlignment can return, so their output never
        // reaches the fallback. Example: "end" and "bottom" give End and Bottom, hence BottomEnd.
        // Any other alignment object, such as a custom bias, ends in Center.
        return when {
            horizontal == Alignment.CenterHorizontally && vertical == Alignment.CenterVertically -> Alignment.Center
            horizontal == Alignment.Start && vertical == Alignment.Top -> Alignment.TopStart
            horizontal == Alignment.CenterHorizontally && vertical == Alignment.Top -> Alignment.TopCenter
            horizontal == Alignment.End && vertical == Alignment.Top -> Alignment.TopEnd
            horizontal == Alignment.Start && vertical == Alignment.CenterVertically -> Alignment.CenterStart
            horizontal == Alignment.End && vertical == Alignment.CenterVertically -> Alignment.CenterEnd
            horizontal == Alignment.Start && vertical == Alignment.Bottom -> Alignment.BottomStart
            horizontal == Alignment.CenterHorizontally && vertical == Alignment.Bottom -> Alignment.BottomCenter
            horizontal == Alignment.End && vertical == Alignment.Bottom -> Alignment.BottomEnd
            else -> Alignment.Center // Default fallback
        }
    }

    // ========== CSS Flexbox Child Properties ==========

    /**
     * Get flex-grow weight for a child component
     *
     * Matches CSS: flex-grow property
     *
     * @param component The child component
     * @return Weight value if flex-grow is set, null otherwise
     */
    fun getFlexWeight(component: PaywallComponent): Float? {
        // flex is tried before flexGrow, and either one must parse as a float greater than zero,
        // so 0, negatives and non-numeric values are passed over. Example: flex 0 with flexGrow 2
        // returns 2, and both absent returns null, meaning no weight.
        val props = component.properties

        // Try "flex" property (shorthand for flex-grow)
        val flex = (props["flex"] as? JsonPrimitive)?.content?.toFloatOrNull()
        if (flex != null && flex > 0) return flex

        // Try "flexGrow" property
        val flexGrow = (props["flexGrow"] as? JsonPrimitive)?.content?.toFloatOrNull()
        if (flexGrow != null && flexGrow > 0) return flexGrow

        return null
    }

    /**
     * Get flex-shrink value for a child component
     *
     * Matches CSS: flex-shrink property
     *
     * @param component The child component
     * @return Shrink factor (default: 1)
     */
    fun getFlexShrink(component: PaywallComponent): Float {
        val props = component.properties
        // A missing or non-numeric flexShrink gives 1, the CSS default. Zero and negative values
        // are returned unchanged.
        val flexShrink = (props["flexShrink"] as? JsonPrimitive)?.content?.toFloatOrNull()
        return flexShrink ?: 1f
    }

    /**
     * Get order property for children (used for sorting)
     *
     * Matches CSS: order property
     *
     * @param component The child component
     * @return Order value (default: 0)
     */
    fun getFlexOrder(component: PaywallComponent): Int {
        val props = component.properties
        // The value must parse as an integer, so "1.5" or a number serialised as "1.0" falls back
        // to 0. Negative orders are kept, which sorts such children before the default ones.
        val order = (props["order"] as? JsonPrimitive)?.content?.toIntOrNull()
        return order ?: 0
    }

    /**
     * Sort children by order property
     *
     * Matches CSS: order property sorting behavior
     *
     * @param children List of child components
     * @return Sorted list of children
     */
    fun sortChildrenByOrder(children: List<PaywallComponent>): List<PaywallComponent> {
        // sortedBy returns a new list and is stable, so children with equal order, including the
        // common default of 0, keep their original relative order as CSS requires. Example: orders
        // [0, -1, 0] put the second child first, then the first and third in their original
        // sequence.
        return children.sortedBy { getFlexOrder(it) }
    }

    /**
     * Get align-self for individual child (overrides parent's alignment)
     *
     * Matches CSS: align-self property
     *
     * @param component The child component
     * @return AlignSelf value or null if not set
     */
    fun getAlignSelf(component: PaywallComponent): String? {
        val props = component.properties
        // The raw string is returned without checking it against any known value; interpreting it
        // is left to the caller.
        return (props["alignSelf"] as? JsonPrimitive)?.content
    }

    /**
     * Check if child should fill available height
     *
     * Considers both size.height = "fill" and layout.height = FILL
     *
     * @param child The child component
     * @return true if child should fill vertical space
     */
    fun shouldFillHeight(child: PaywallComponent): Boolean {
        // Check size.height first (explicit size override)
        val sizeFill = (child.size?.height as? SizeValue.Text)?.value?.lowercase() == "fill"
        // size.height wins when it is the text "fill" in any letter case, such as "FILL" or
        // "Fill". A numeric size or any other text falls through to the layout check, so a numeric
        // height with layout.height FILL still returns true.
        if (sizeFill) return true

        // Check layout.height as fallback
        val layoutFill = child.layout?.height == LayoutType.FILL
        // A null layout or null height compares unequal to FILL, giving false.
        return layoutFill
    }

    /**
     * Check if child should fill available width
     *
     * Considers both size.width = "fill" and layout.width = FILL
     *
     * @param child The child component
     * @return true if child should fill horizontal space
     */
    fun shouldFillWidth(child: PaywallComponent): Boolean {
        // Check size.width first (explicit size override)
        val sizeFill = (child.size?.width as? SizeValue.Text)?.value?.lowercase() == "fill"
        // Same rule as shouldFillHeight on the width axis: case-insensitive "fill" text in
        // size.width, otherwise layout.width equal to FILL.
        if (sizeFill) return true

        // Check layout.width as fallback
        val layoutFill = child.layout?.width == LayoutType.FILL
        return layoutFill
    }

    /**
     * Get fixed width from component size
     *
     * Returns the numeric width if specified
     *
     * @param child The child component
     * @return Fixed width value, or null
     */
    fun getFixedWidth(child: PaywallComponent): Float? {
        // Only a numeric SizeValue counts, and text such as "fill" or "auto" gives null. The
        // number is returned raw with its unit ignored; getFixedWidthDp is the unit-aware form.
        return when (val width = child.size?.width) {
            is SizeValue.Number -> width.value
            else -> null
        }
    }

    /**
     * Get fixed height from component size
     *
     * Returns the numeric height if specified
     *
     * @param child The child component
     * @return Fixed height value, or null
     */
    fun getFixedHeight(child: PaywallComponent): Float? {
        // Numeric height only, with the unit ignored, as in getFixedWidth.
        return when (val height = child.size?.height) {
            is SizeValue.Number -> height.value
            else -> null
        }
    }

    /**
     * Get fixed width as Dp value from component size
     *
     * Resolves the size's unit against the viewport dimensions
     *
     * @param child The child component
     * @return Dp value, or null if not specified
     */
    @Composable
    fun getFixedWidthDp(child: PaywallComponent): Dp? {
        // Reading the viewport dimensions is what makes this function composable, so it can only
        // be called during composition.
        val viewport = rememberViewportDimensions()

        return when (val width = child.size?.width) {
            is SizeValue.Number -> {
                val unitValue = UnitValue(
                    value = width.value,
                    unit = width.unit
                )
                // The viewport width is passed as the parent dimension, so parent-relative units
                // resolve against the viewport width. The viewport width and height are also
                // passed as the last two arguments.
                UnitValueResolver.resolve(
                    unitValue,
                    viewport.widthDp,   // Parent dimension
                    viewport.widthDp,
                    viewport.heightDp
                )
            }
            else -> null
        }
    }

    /**
     * Get fixed height as Dp value from component size
     *
     * Resolves the size's unit against the viewport dimensions
     *
     * @param child The child component
     * @return Dp value, or null if not specified
     */
    @Composable
    fun getFixedHeightDp(child: PaywallComponent): Dp? {
        val viewport = rememberViewportDimensions()

        return when (val height = child.size?.height) {
            is SizeValue.Number -> {
                val unitValue = UnitValue(
                    value = height.value,
                    unit = height.unit
                )
                // Height version: the viewport height is passed as the parent dimension, followed
                // by the same viewport width and height.
                UnitValueResolver.resolve(
                    unitValue,
                    viewport.heightDp,  // Parent dimension
                    viewport.widthDp,
                    viewport.heightDp
                )
            }
            else -> null
        }
    }

    /**
     * Get flex basis value from component properties
     *
     * Matches CSS: flex-basis property
     * Returns the initial size of the flex item before growing/shrinking
     *
     * @param component The child component
     * @param isRow Whether parent is a row (use width) or column (use height)
     * @return Dp value for flex basis, or null if auto/not specified
     */
    @Composable
    fun getFlexBasisDp(component: PaywallComponent, isRow: Boolean): Dp? {
        // Returns null before any viewport read when the flexBasis key is missing.
        val flexBasisElement = component.properties["flexBasis"] ?: return null
        val viewport = rememberViewportDimensions()

        // Parent dimension for percentage resolution
        val parentDimension = if (isRow) viewport.widthDp else viewport.heightDp

        // The parent dimension follows the main axis: width for a row and height for a column,
        // both taken from the viewport.
        return when (flexBasisElement) {
            is JsonPrimitive -> {
                val content = flexBasisElement.content
                // "auto" and blank strings mean no basis. A bare numeric string or number is
                // always px, so a unit can only come from the object form. Example: "120" resolves
                // as 120px, while "50%" fails toFloatOrNull and yields null.
                if (content == "auto" || content.isBlank()) {
                    null
                } else {
                    // Parse as pixel value if numeric
                    content.toFloatOrNull()?.let { pixels ->
                        val unitValue = UnitValue(value = pixels, unit = "px")
                        UnitValueResolver.resolve(unitValue, parentDimension, viewport.widthDp, viewport.heightDp)
                    }
                }
            }
            is JsonObject -> {
                // An object without a numeric value makes the whole function return null. The unit
                // defaults to px.
                val value = (flexBasisElement["value"] as? JsonPrimitive)?.content?.toFloatOrNull() ?: return null
                val unit = (flexBasisElement["unit"] as? JsonPrimitive)?.content ?: "px"
                val unitValue = UnitValue(value = value, unit = unit)
                UnitValueResolver.resolve(unitValue, parentDimension, viewport.widthDp, viewport.heightDp)
            }
            else -> null
        }
    }

    /**
     * Check if a component is hidden via visibility/visible properties
     *
     * Supports multiple properties:
     * - `component.visible` (top-level)
     * - `component.visibility.hidden` (nested)
     * - `component.properties["visibility"]` (string: "hidden"/"visible")
     * - `component.properties["visible"]` (boolean)
     *
     * @return true if the component should be hidden
     */
    fun isVisibilityHidden(component: PaywallComponent): Boolean {
        // Check properties["visible"] = false
        val visibleProp = (component.properties["visible"] as? JsonPrimitive)?.content
        // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so "False" or
        // "0" leave the component visible at this step. The four checks are ORed: any one of them
        // hides the component, and none of them can force it visible against another.
        if (visibleProp?.toBooleanStrictOrNull() == false) return true

        // Check top-level visible
        if (!component.visible) return true

        // Check visibility.hidden
        if (component.visibility?.hidden == true) return true

        // Check properties["visibility"] = "hidden"
        val visibilityProp = (component.properties["visibility"] as? JsonPrimitive)?.content
        // Only the exact lowercase string "hidden" counts; "visible" and any other value fall
        // through to false.
        if (visibilityProp == "hidden") return true

        return false
    }

    /**
     * Apply visibility to any modifier chain
     *
     * Uses `Modifier.alpha(0f)` to keep hidden content in the tree (matching CSS
     * `visibility: hidden` behavior). The hidden child still occupies space but is
     * invisible.
     */
    fun applyVisibility(modifier: Modifier, component: PaywallComponent): Modifier {
        // A visible component gets back the same modifier it passed in, so nothing is added to the
        // chain in the common case.
        return if (isVisibilityHidden(component)) modifier.alpha(0f) else modifier
    }

    /**
     * Apply overflow behavior to modifier
     *
     * Clips content when overflow is set to "hidden", "scroll", or "auto".
     *
     * @param modifier The base modifier chain
     * @param overflow The overflow mode string
     * @return Modifier with clipping applied for "hidden", "scroll" or "auto"
     */
    fun applyOverflow(modifier: Modifier, overflow: String?): Modifier {
        // "scroll" and "auto" only clip here, and this function adds no scroll modifier.
        // "visible", null and unknown values return the modifier unchanged, which lets content
        // draw outside the bounds.
        return when (overflow) {
            "hidden", "scroll", "auto" -> modifier.clipToBounds()
            "visible" -> modifier
            else -> modifier
        }
    }

    /**
     * Apply z-index as a rendering hint (draw order)
     */
    fun applyZIndex(modifier: Modifier, component: PaywallComponent): Modifier {
        // Only a non-null resolved z-index changes the chain. Modifier.zIndex orders drawing among
        // children of the same parent, with larger values on top, and does not affect measurement
        // or placement.
        val resolved = PropertyResolver.resolveZIndex(component)
        if (resolved != null) {
            android.util.Log.d("ContainerHelpers", "applyZIndex: applying z-index=$resolved for ${component.id}")
            // The resolved value is converted because Modifier.zIndex takes a Float.
            return modifier.zIndex(resolved.toFloat())
        }
        return modifier
    }

}
