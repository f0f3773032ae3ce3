/*
 * Draws a row of equal-width tappable segments and keeps the chosen index in sync with shared
 * paywall state. Segments come either from configured packages, each filled into a child template,
 * or from the component's visible children. The selected index lives in local Compose state and is
 * mirrored under a per-component key in PaywallStateManager, which outside writers can change.
 * Each change republishes per-segment isSelected flags and the selected product id, and product
 * ids are registered in ProductSelectionBridge. Before rendering, every segment goes through
 * mutateTypography so its text follows the picker's label color, size and weight for its selection
 * state.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.ProductSelectionBridge
import io.selrator.core.VariableResolver
import io.selrator.core.models.PackageInfo
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Renders a segmented-picker component: a row of equally weighted segments, one of which
 * is selected.
 *
 * When `bindToPackages` is true each segment is built from a configured package, using the
 * child at the same index (or the first child) as a template; otherwise the visible
 * children are rendered as segments. The selected index is mirrored in
 * [PaywallStateManager] under `element:<id>.selectedIndex`.
 *
 * @param component The segmented-picker element.
 * @param configuration Paywall configuration supplying the packages to bind.
 * @param modifier Optional modifier.
 * @param onAction Called with the picker id and `"select_package:<index>,<childId>"` on tap.
 * @param variableResolver Optional variable resolver passed to the rendered children.
 */
@Composable
public fun SegmentedPickerComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (componentId: String, action: String) -> Unit,
    variableResolver: VariableResolver? = null,
) {
    val props = component.properties
    val rawChildren = component.children.orEmpty()

    // Package binding is opt-in via `bindToPackages` (default false).
    // `packageIdentifiers` (optional array of identifier or product id strings)
    // filters which packages bind to segments and sets the segment order. When
    // empty/missing, all configured packages bind in config order.
    val bindToPackages = PrimitiveHelpers.jsonBool(props, "bindToPackages", false)
    val packageIdentifiers = PrimitiveHelpers.extractStringArray(props, "packageIdentifiers")
    val orderedPackages: List<PackageInfo> = if (!bindToPackages) {
        emptyList()
    } else if (packageIdentifiers.isNotEmpty()) {
        // Each id matches a package by identifier or product id, taking the first hit. Ids that
        // match nothing are dropped, so ["annual","x","monthly"] with no "x" package yields two
        // segments in that order. A repeated id yields a repeated segment.
        packageIdentifiers.mapNotNull { id ->
            configuration.packages?.firstOrNull { it.identifier == id || it.productId == id }
        }
    } else {
        // A null package list gives no packages, which later makes the picker fall back to its
        // visible children.
        configuration.packages ?: emptyList()
    }
    // When bindToPackages is on, use the ordered package list as the slot source.
    // Otherwise filter the visible children directly.
    val segmentLabelVariable = PrimitiveHelpers.jsonString(props, "segmentLabelVariable", "")
    // Package binding only takes effect when at least one package resolved. Otherwise the segments
    // are the visible raw children, so bindToPackages with zero matches behaves as unbound.
    val children: List<PaywallComponent> = if (bindToPackages && orderedPackages.isNotEmpty()) {
        val relevantTemplates = rawChildren.take(orderedPackages.size)
        orderedPackages.mapIndexed { i, pkg ->
            val template = relevantTemplates.getOrNull(i) ?: rawChildren.firstOrNull()
            if (template == null) {
                // With no children at all, a bare text segment is made. Its text is the package
                // display name or, failing that, its identifier, and its id is segment_ plus the
                // identifier.
                PaywallComponent(
                    id = "segment_${pkg.identifier}",
                    type = "text",
                    properties = mapOf(
                        "text" to JsonPrimitive(pkg.displayName ?: pkg.identifier),
                    ),
                )
            } else {
                // Only the values period, price and packageType produce a label override; any
                // other segmentLabelVariable, including the empty default, passes null. For price,
                // a preformatted priceString is preferred over formatting the numeric price.
                val labelOverride = when (segmentLabelVariable) {
                    "period" -> pkg.period?.let { formatProductPeriod(it) }
                    "price" -> pkg.priceString ?: pkg.price?.let { formatProductPrice(it) }
                    "packageType" -> getPackageTypeLabel(pkg.packageType)
                    else -> null
                }
                injectPackageData(template, pkg, labelOverride)
            }
        }
    } else {
        // Hidden children are removed before indexing, so segment indices count visible children
        // only.
        rawChildren.filter { it.visible }
    }

    val colors = LocalThemeColors.current

    // Read all properties first
    val gap = PrimitiveHelpers.jsonFloat(props, "gap", 2f)
    val borderRadius = PrimitiveHelpers.jsonFloat(props, "borderRadius", 8f)
    val segmentCornerRadius = PrimitiveHelpers.jsonFloat(props, "segmentCornerRadius", 6f)
    val segmentBorderWidth = PrimitiveHelpers.jsonFloat(props, "segmentBorderWidth", 0f)
    val selectedBorderWidth = PrimitiveHelpers.jsonFloat(props, "selectedBorderWidth", 0f)
    val labelFontSize = PrimitiveHelpers.jsonFloat(props, "labelFontSize", 14f)
    // Font weight is read as a float and truncated, so 600.7 becomes 600.
    val labelFontWeight = PrimitiveHelpers.jsonFloat(props, "labelFontWeight", 600f).toInt()
    val labelColor = PropertyResolver.resolveFillPropertyColor(props, "labelColor", null, colors.foreground)
    val selectedLabelColor = PropertyResolver.resolveFillPropertyColor(props, "selectedLabelColor", null, colors.primaryForeground)
    val segmentBorderColor = PropertyResolver.resolveFillPropertyColorOrNull(props, "segmentBorderColor") ?: Color.Transparent
    val selectedBorderColor = PropertyResolver.resolveFillPropertyColorOrNull(props, "selectedBorderColor") ?: Color.Transparent
    // This key is shared with any other reader or writer of this picker's selection in
    // PaywallStateManager.
    val selectedStateKey = "element:${component.id}.selectedIndex"
    val defaultIndex = PrimitiveHelpers.jsonFloat(props, "defaultSelectedIndex", 0f).toInt()
    // remember has no key, so a later change to defaultSelectedIndex does not reset a selection
    // already held.
    var selectedIndex by remember { mutableIntStateOf(defaultIndex) }

    // Listen for external state changes
    LaunchedEffect(component.id) {
        // Keyed on the component id, so this runs once per picker. A subscribed value that is not
        // a Number resets the selection to 0 rather than to the default.
        PaywallStateManager.subscribe(selectedStateKey) { newValue ->
            selectedIndex = (newValue as? Number)?.toInt() ?: 0
        }
        // A stored value wins over the default, so a picker recreated with the same id restores
        // its earlier index.
        val current = PaywallStateManager.getState<Any?>(selectedStateKey) as Number?
        selectedIndex = current?.toInt() ?: defaultIndex

        // Initialize state if not set
        if (PaywallStateManager.getState<Any?>(selectedStateKey) == null) {
            // Writing the default only when nothing is stored avoids overwriting a selection that
            // was made elsewhere first.
            PaywallStateManager.setState(selectedStateKey, defaultIndex)
        }
    }

    // Publish per-child selection state and the selected product ID whenever the selection changes
    LaunchedEffect(selectedIndex, children, orderedPackages) {
        // An index outside the segments, such as a default of 5 with three segments, publishes
        // nothing here, and no segment renders as selected.
        if (selectedIndex !in children.indices) return@LaunchedEffect

        val selectedChild = children.getOrNull(selectedIndex)

        // Publish selection state for each child
        children.forEachIndexed { index, child ->
            PaywallStateManager.setState(
                "element:${child.id}.isSelected",
                index == selectedIndex,
            )
        }

        // Publish the selected product ID under a well-known key.
        // Prefer the ordered package (already aligned with segment indices).
        val selectedPkg = if (bindToPackages && orderedPackages.isNotEmpty()) {
            // Packages and segments share indices only in the bound branch, which is why the
            // package is looked up by the selected index only there.
            orderedPackages.getOrNull(selectedIndex)
        } else null
        // Product id precedence is the package's productId, then its identifier, then a product-id
        // property on the selected child. If none exists, no product id is published.
        val pid = selectedPkg?.productId ?: selectedPkg?.identifier
            ?: selectedChild?.properties?.get("product-id")?.jsonPrimitive?.contentOrNull
        if (pid != null && selectedChild != null) {
            PaywallStateManager.setState(
                "selected_product_id",
                pid,
            )
            // The bridge maps the segment's id to the chosen product id, the same pairing the next
            // effect records for every segment.
            ProductSelectionBridge.registerProductId(
                selectedChild.id,
                pid,
            )
        }
    }

    // Register product IDs for every segment on mount and when children change.
    LaunchedEffect(children, orderedPackages) {
        // Runs independently of selection, so every segment's product id is registered before it
        // is tapped. It uses the same precedence as the selection effect.
        children.forEachIndexed { index, child ->
            val pkg = if (bindToPackages && orderedPackages.isNotEmpty()) {
                orderedPackages.getOrNull(index)
            } else null
            val pid = pkg?.productId ?: pkg?.identifier
                ?: child.properties["product-id"]?.jsonPrimitive?.contentOrNull
            if (pid != null) {
                ProductSelectionBridge.registerProductId(child.id, pid)
            }
        }
    }

    // Container padding from properties, defaulting to 4dp on each side.
    val pTop = props["paddingTop"]?.let { PropertyResolver.extractFloat(it) } ?: 4f
    val pBottom = props["paddingBottom"]?.let { PropertyResolver.extractFloat(it) } ?: 4f
    val pLeft = props["paddingLeft"]?.let { PropertyResolver.extractFloat(it) } ?: 4f
    val pRight = props["paddingRight"]?.let { PropertyResolver.extractFloat(it) } ?: 4f

    // Container background from properties, border from appearance.
    val containerBgColor = PropertyResolver.resolveFillPropertyColorOrNull(props, "containerBackground") ?: colors.muted
    // Border color and width come from the component's appearance, not its properties; a width of
    // 0 draws no border.
    val containerBorderColor = PropertyResolver.extractAppearanceColor(component.appearance, "borderColor", Color.Transparent)
    val containerBorderWidth = PropertyResolver.extractAppearanceFloat(component.appearance, "borderWidth", 0f)

    // Segment padding, defaulting to 8dp vertical and 16dp horizontal.
    val sTop = props["segmentPaddingTop"]?.let { PropertyResolver.extractFloat(it) } ?: 8f
    val sBottom = props["segmentPaddingBottom"]?.let { PropertyResolver.extractFloat(it) } ?: 8f
    val sLeft = props["segmentPaddingLeft"]?.let { PropertyResolver.extractFloat(it) } ?: 16f
    val sRight = props["segmentPaddingRight"]?.let { PropertyResolver.extractFloat(it) } ?: 16f

    // Modifier order matters. Clipping before background rounds the fill, the border follows the
    // same rounded shape, and padding last insets the segments inside both.
    val containerModifier = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(borderRadius.dp))
        .background(containerBgColor)
        .then(
            if (containerBorderWidth > 0f) Modifier.border(
                containerBorderWidth.dp, containerBorderColor,
                RoundedCornerShape(borderRadius.dp),
            ) else Modifier
        )
        .padding(
            start = pLeft.dp, top = pTop.dp,
            end = pRight.dp, bottom = pBottom.dp,
        )

    // spacedBy puts gap dp only between segments, not at the row's edges.
    Row(
        modifier = containerModifier,
        horizontalArrangement = Arrangement.spacedBy(gap.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
            children.forEachIndexed { index, child ->
                val isSelected = index == selectedIndex

                // Segment visual styling — resolved per-segment from raw props
                val segBgColor: Color = if (isSelected) {
                    // Fill colors are resolved again for each segment. Selected falls back to the
                    // theme primary, and unselected falls back to transparent.
                    PropertyResolver.resolveFillPropertyColorOrNull(props, "selectedFill") ?: colors.primary
                } else {
                    PropertyResolver.resolveFillPropertyColorOrNull(props, "unselectedFill") ?: Color.Transparent
                }
                val segBorderColor = if (isSelected) selectedBorderColor else segmentBorderColor
                val segBorderWidth = if (isSelected) selectedBorderWidth else segmentBorderWidth

                // Mutate child typography so color, size, and weight follow the picker's props
                val resolvedColor = if (isSelected) selectedLabelColor else labelColor
                // Keyed on every input of mutateTypography, so the styled copy is rebuilt only
                // when the child, its selection or a label style changes.
                val styledChild = remember(child, isSelected, resolvedColor, labelFontSize, labelFontWeight) {
                    mutateTypography(child, resolvedColor, labelFontSize, labelFontWeight)
                }

                // weight(1f) gives every segment an equal share of the row width left after
                // padding and gaps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(segmentCornerRadius.dp))
                        .background(segBgColor)
                        .then(
                            if (segBorderWidth > 0f) Modifier.border(
                                segBorderWidth.dp, segBorderColor,
                                RoundedCornerShape(segmentCornerRadius.dp)
                            ) else Modifier
                        )
                        .clickable {
                            // The local index updates first for an immediate redraw, then the
                            // shared key is written so other observers follow. Then onAction
                            // reports the tap with the segment index and child id, e.g.
                            // select_package:1,seg_b.
                            selectedIndex = index
                            PaywallStateManager.setState(selectedStateKey, index)
                            onAction(component.id, "select_package:$index,${child.id}")
                        }
                        .padding(
                            start = sLeft.dp,
                            top = sTop.dp,
                            end = sRight.dp,
                            bottom = sBottom.dp,
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The picker's own onAction and resolver are passed down, so actions from
                    // inside a segment reach the same handler.
                    ComponentView.RenderComponent(
                        component = styledChild,
                        configuration = configuration,
                        onAction = onAction,
                        variableResolver = variableResolver,
                    )
                }
            }
        }
}

// ── Typography mutation ──────────────────────────────────────────────────

/** Recursively applies the picker's font color, size, and weight to text and segment-label components. */
private fun mutateTypography(
    component: PaywallComponent,
    color: Color,
    fontSize: Float,
    fontWeight: Int,
): PaywallComponent {
    // A role field on the component takes precedence over a role entry in its properties.
    val role = component.role ?: component.properties["role"]?.jsonPrimitive?.contentOrNull
    // Text components and segment-label components get the style. Other types keep their props but
    // still have their children visited.
    val isText = role == "segment-label" || component.type == "text"

    val mutatedProps = if (isText) {
        val p = component.properties.toMutableMap()
        p["fontSize"] = JsonPrimitive(fontSize)
        p["fontWeight"] = JsonPrimitive(fontWeight)
        // Only the RGB bits are kept and alpha is dropped, so a color with ARGB 0x80FF0000 becomes
        // #FF0000.
        p["textColor"] = JsonPrimitive("#%06X".format(0xFFFFFF and color.toArgb()))
        p
    } else {
        component.properties
    }

    // Recurses through the whole subtree, so nested labels inside container templates are styled
    // too.
    val mutatedChildren = component.children?.map { child ->
        mutateTypography(child, color, fontSize, fontWeight)
    }

    // map always returns a new list, so the original object comes back only for a non-text
    // component whose children are null. Every other case yields a copy.
    return if (mutatedProps === component.properties && mutatedChildren === component.children) {
        component
    } else {
        component.copy(properties = mutatedProps, children = mutatedChildren)
    }
}
