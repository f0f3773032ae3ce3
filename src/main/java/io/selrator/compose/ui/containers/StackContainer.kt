/*
 * Renders a paywall container as a column, row, layered, grid or wrap layout. The layout comes
 * from the component itself, or is inferred by ContainerHelpers when no direction is set.
 * StackContainer checks visibility, builds the outer modifier and passes it to one private
 * renderer for each layout. Row and column renderers filter, sort and optionally reverse the
 * children, then wrap each one so that flex, fill, fixed size and alignSelf become weights, sizes
 * and alignments. A ScrollContext read from LocalScrollContext records which axes are bounded, and
 * renderers widen it for fixed-size containers, fixed-size children and scrolling, so fill
 * modifiers only go where there is a finite size. Stagger animation gives each child its index and
 * the container's animation config.
 */
package io.selrator.compose.ui.containers

import android.util.Log
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.LocalScrollContext
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.ProvideChildIndex
import io.selrator.compose.ui.ProvideScrollContext
import io.selrator.compose.ui.ProvideStaggerAnimation
import io.selrator.compose.ui.ScrollContext
import io.selrator.compose.ui.UnitValueResolver
import io.selrator.compose.ui.applyPaywallAnimation
import io.selrator.compose.ui.nestedScrollContext
import io.selrator.compose.ui.parseAnimationConfig
import io.selrator.compose.ui.rememberViewportDimensions
import io.selrator.core.VariableResolver
import io.selrator.core.models.Layout
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.UnitValue

/**
 * Layout container for row, column, layered, wrap, and grid stacks.
 */
@Composable
fun StackContainer(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null,
    baseModifier: Modifier = Modifier,
    additionalModifier: Modifier = Modifier
) {
    // A layout with a direction or a type (grid, wrap, …) is used as it is. Otherwise one is
    // inferred from the component, so every later step works with a resolved layout.
    val layout = if (component.layout.direction != null || component.layout.type != null) {
        component.layout
    } else {
        ContainerHelpers.inferContainerLayoutForType(component)
    }

    // The inferred layout is copied into the component only when inference happened. This lets
    // helpers that read component.layout, such as the canonical-property pass, see the same layout
    // the renderer uses.
    val effectiveComponent = if (component.layout.direction == null && component.layout.type == null) {
        component.copy(layout = layout)
    } else {
        component
    }

    Log.d("StackContainer", "Rendering ${effectiveComponent.id}: type=${layout.type}, direction=${layout.direction}, gap=${layout.gap}, children=${effectiveComponent.children?.size ?: 0}")

    // A hidden container returns before any modifier is built, so none of its children are
    // composed.
    if (!PropertyResolver.resolveVisible(effectiveComponent)) {
        Log.d("StackContainer", "Container ${effectiveComponent.id} hidden via visibility check")
        return
    }

    // Parse and apply animation config from the component properties
    val animConfig = parseAnimationConfig(effectiveComponent.properties)
    // Animation is chained ahead of the canonical size, placement and fill, so it moves and fades
    // the fill too. The parent's additional modifiers come after both, so they apply within the
    // size and placement those earlier modifiers set.
    val animatedModifier = if (animConfig != null) {
        baseModifier.applyPaywallAnimation(animConfig)
    } else {
        baseModifier
    }

    // Apply canonical layout properties, then the additional modifiers from the parent
    val canonicalModifier = LayoutEngine.applyCanonicalProperties(
        modifier = animatedModifier,
        component = effectiveComponent
    )

    val finalModifier = canonicalModifier.then(additionalModifier)
    // The effective type picks the renderer. The layout object is passed alongside the effective
    // component, so renderers read layout fields directly rather than from component.layout.
    val effectiveType = ContainerHelpers.getEffectiveType(layout)

    Log.d("StackContainer", "effectiveType=$effectiveType for ${effectiveComponent.id}")

    // Each renderer gets the same final modifier, so size, animation and parent modifiers always
    // sit on the outermost layout node of the chosen renderer.
    when (effectiveType) {
        "column" -> RenderColumn(finalModifier, layout, effectiveComponent, configuration, onAction, variableResolver)
        "row" -> RenderRow(finalModifier, layout, effectiveComponent, configuration, onAction, variableResolver)
        "layered" -> RenderLayered(finalModifier, layout, effectiveComponent, configuration, onAction, variableResolver)
        "grid" -> RenderGrid(finalModifier, layout, effectiveComponent, configuration, onAction, variableResolver)
        "wrap" -> RenderWrap(finalModifier, layout, effectiveComponent, configuration, onAction, variableResolver)
        else -> {
            // Any unrecognised type string still renders, as a column, so the children appear
            // stacked vertically rather than being dropped.
            Log.w("StackContainer", "Unknown effective type: $effectiveType for ${effectiveComponent.id}, using column")
            RenderColumn(finalModifier, layout, effectiveComponent, configuration, onAction, variableResolver)
        }
    }
}

/**
 * Render a row child with flex/fill semantics.
 *
 * Priority order:
 * 1. Explicit flex weight
 * 2. Fill intent (fill width)
 * 3. Flex basis
 * 4. Fixed width
 */
@Composable
private fun RowScope.RenderRowChild(
    child: PaywallComponent,
    isStretchAlignment: Boolean,
    configuration: PaywallConfiguration,
    onButtonPress: (String, String) -> Unit,
    variableResolver: VariableResolver?,
    parentHasFixedHeight: Boolean = false
) {
    // All sizing inputs are read up front, but the main-axis when below uses only the first one
    // that applies. A child with both a flex weight and a fixed width gets the weight, and its
    // fixed width is not applied to the row's main axis.
    val flexWeight = ContainerHelpers.getFlexWeight(child)
    val flexBasisDp = ContainerHelpers.getFlexBasisDp(child, isRow = true)
    val shouldFill = ContainerHelpers.shouldFillWidth(child)
    val fixedWidthDp = ContainerHelpers.getFixedWidthDp(child)
    val alignSelf = ContainerHelpers.getAlignSelf(child)
    // The ancestor's bounded-height flag is combined with the row's own fixed or fill height. This
    // gates fillMaxHeight, so a child only fills height when the row has a finite height to fill.
    val scrollContext = LocalScrollContext.current
    val canFillHeight = scrollContext.isHeightBounded || parentHasFixedHeight
    val childFixedHeightDp = ContainerHelpers.getFixedHeightDp(child)
    // A child with its own fixed height never stretches. Otherwise it stretches when alignSelf is
    // "stretch", or when alignSelf is not start/center/end and either the child asks to fill
    // height or the row stretches. Example: alignSelf null, row verticalAlignment "stretch", no
    // fixed height gives true.
    val shouldStretch = childFixedHeightDp == null && (
        alignSelf == "stretch" ||
        (alignSelf !in listOf("start", "center", "end") && (ContainerHelpers.shouldFillHeight(child) || isStretchAlignment))
    )

    // Apply width sizing before explicit alignment.
    val rowModifier = when {
        // Weight shares the row's leftover width, and fill-width intent becomes weight 1. So two
        // fill children with no explicit weights split the leftover width equally, while a child
        // with weight 2 next to a fill child takes two thirds. Both need a bounded width to share
        // out, so in a horizontal scroll the child falls through to the rules below.
        flexWeight != null && scrollContext.isWidthBounded -> Modifier.weight(flexWeight)
        shouldFill && scrollContext.isWidthBounded -> Modifier.weight(1f)
        // Flex basis and fixed width both become an exact width. A child with neither keeps its
        // content width.
        flexBasisDp != null -> Modifier.width(flexBasisDp)
        // After the width choice, alignSelf overrides the row's cross-axis alignment for this
        // child. start/top map to Top, end/bottom to Bottom, center to CenterVertically. "stretch"
        // and the default case add fillMaxHeight only when the row has a fixed or fill height. Min
        // size, z-index and visibility are then appended in that order.
        fixedWidthDp != null -> Modifier.width(fixedWidthDp)
        else -> Modifier
    }.let { mod ->
        when (alignSelf) {
            "stretch" -> if (canFillHeight && parentHasFixedHeight) mod.fillMaxHeight() else mod
            "start" -> mod.align(Alignment.Top)
            "end" -> mod.align(Alignment.Bottom)
            "center" -> mod.align(Alignment.CenterVertically)
            "bottom" -> mod.align(Alignment.Bottom)
            "top" -> mod.align(Alignment.Top)
            else -> if (shouldStretch && canFillHeight && parentHasFixedHeight) mod.fillMaxHeight() else mod
        }
    }.let { LayoutEngine.applyMinSizeWithViewport(it, child.properties) }
        .let { ContainerHelpers.applyZIndex(it, child) }
        .let { ContainerHelpers.applyVisibility(it, child) }

    // A child with its own fixed height or width bounds that axis for its content even when no
    // ancestor does. The new context ORs the child's bounds into the inherited ones and keeps both
    // scroll flags. With no fixed size, null means no new provider and the inherited context stays
    // in effect.
    val childHasFixedHeight = ContainerHelpers.getFixedHeightDp(child) != null
    val childHasFixedWidth = ContainerHelpers.getFixedWidthDp(child) != null
    val contentScrollContext = if (childHasFixedHeight || childHasFixedWidth) {
        ScrollContext(
            isHeightBounded = scrollContext.isHeightBounded || childHasFixedHeight,
            isWidthBounded = scrollContext.isWidthBounded || childHasFixedWidth,
            isInVerticalScroll = scrollContext.isInVerticalScroll,
            isInHorizontalScroll = scrollContext.isInHorizontalScroll
        )
    } else null

    // The Box is the Row's direct child, so the weight and align modifiers, which belong to
    // RowScope, take effect on it. The child is rendered inside with no extra modifier.
    Box(modifier = rowModifier) {
        if (contentScrollContext != null) {
            ProvideScrollContext(contentScrollContext) {
                ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver)
            }
        } else {
            ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver)
        }
    }
}

/**
 * Row: horizontal arrangement with vertical alignment.
 *
 * When scroll is "horizontal" or "both", the row scrolls horizontally and its
 * children are given a nested horizontal scroll context.
 */
@Composable
private fun RenderRow(
    modifier: Modifier,
    layout: Layout,
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    onButtonPress: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // BoxWithConstraints exposes the incoming constraints. The Row below uses minWidth from them,
    // so it is never narrower than the minimum its parent demands.
    BoxWithConstraints(modifier = modifier) {
        // The row's cross-axis alignment comes from verticalAlignment, then the generic alignment,
        // and is "center" when neither is set.
        val vAlignment = ContainerHelpers.getVerticalAlignment(layout.verticalAlignment ?: layout.alignment ?: "center")
        // Gap precedence is columnGap, then gap, then the value parsed from the component, then
        // 0dp. Only the UnitValue's number is used, as dp: a columnGap of 12 with unit "px"
        // becomes 12.dp.
        val gapDp = (layout.columnGap ?: layout.gap ?: ContainerHelpers.parseGapFallback(component))?.value?.dp ?: 0.dp
        // The main-axis arrangement prefers distribution over horizontalAlignment and carries the
        // gap, so spacing and distribution come from one Arrangement.
        val hArrangement = ContainerHelpers.getHorizontalArrangement(layout.distribution ?: layout.horizontalAlignment, gapDp)

        // Hidden children are dropped before sorting, so stagger indices count only visible
        // children. Children are sorted by order and then reversed if requested. Example: orders
        // [2,1,3] become [1,2,3], and with reverseOrder [3,2,1].
        val sortedChildren = (component.children ?: emptyList())
            .filter { PropertyResolver.resolveVisible(it) }
            .let { ContainerHelpers.sortChildrenByOrder(it) }
            .let { if (layout.reverseOrder == true) it.reversed() else it }

        // This flag is passed to every child so that children without an explicit alignSelf can
        // stretch when the row asks for it.
        val isStretchAlignment = layout.verticalAlignment == "stretch" || layout.alignment == "stretch"
        // Both "horizontal" and "both" make the row scroll horizontally. Here "both" adds no
        // vertical scroll.
        val isScrollableRow = layout.scroll == "horizontal" || layout.scroll == "both"
        // The row counts as height-bounded for its children when it has a fixed height or
        // fill-height intent. RenderRowChild uses this before adding fillMaxHeight.
        val parentHasFixedHeight = ContainerHelpers.getFixedHeightDp(component) != null || ContainerHelpers.shouldFillHeight(component)

        // The scroll state is remembered at this point in the composition, so the scroll position
        // survives recomposition of the row.
        val scrollModifier = if (isScrollableRow) {
            Modifier.horizontalScroll(rememberScrollState())
        } else Modifier
        // Overflow handling is chained after the optional scroll modifier and is applied to the
        // inner Row, not to the outer BoxWithConstraints.
        val overflowModifier = ContainerHelpers.applyOverflow(scrollModifier, PropertyResolver.resolveOverflow(component))
        // Only the container's own animation config decides stagger. When stagger is enabled, each
        // child receives its index and that config through the providers below.
        val parentAnimConfig = parseAnimationConfig(component.properties)
        val hasAnyStagger = parentAnimConfig?.stagger?.enabled == true

        // The Row is built as a lambda so it can be composed inside a nested scroll context or
        // directly, without writing it twice.
        val rowContent = @Composable {
            Row(
                modifier = overflowModifier.widthIn(min = minWidth),
                verticalAlignment = vAlignment,
                horizontalArrangement = hArrangement
            ) {
                sortedChildren.forEachIndexed { index, child ->
                    if (hasAnyStagger) {
                        ProvideChildIndex(index) {
                            ProvideStaggerAnimation(parentAnimConfig) {
                                RenderRowChild(
                                    child = child,
                                    isStretchAlignment = isStretchAlignment,
                                    configuration = configuration,
                                    onButtonPress = onButtonPress,
                                    variableResolver = variableResolver,
                                    parentHasFixedHeight = parentHasFixedHeight
                                )
                            }
                        }
                    } else {
                        RenderRowChild(
                            child = child,
                            isStretchAlignment = isStretchAlignment,
                            configuration = configuration,
                            onButtonPress = onButtonPress,
                            variableResolver = variableResolver,
                            parentHasFixedHeight = parentHasFixedHeight
                        )
                    }
                }
            }
        }

        if (isScrollableRow) {
            // Children of a scrolling row are composed under a horizontal nested scroll context,
            // where the width is unbounded. The column renderer passes true for its vertical
            // scroll.
            ProvideScrollContext(nestedScrollContext(isHorizontalScroll = true)) { rowContent() }
        } else {
            rowContent()
        }
    }
}

/**
 * Render a column child with flex/fill semantics.
 *
 * Priority order:
 * 1. Explicit flex weight (only when the height is bounded)
 * 2. Fill intent (fill height, only when the height is bounded)
 * 3. Flex basis
 * 4. Fixed height
 */
@Composable
private fun ColumnScope.RenderColumnChild(
    child: PaywallComponent,
    isStretchAlignment: Boolean,
    configuration: PaywallConfiguration,
    onButtonPress: (String, String) -> Unit,
    variableResolver: VariableResolver?,
    parentHasFixedHeight: Boolean = false,
    parentHasFixedWidth: Boolean = false
) {
    // As in rows, every sizing input is read first and the first matching main-axis rule wins.
    val flexWeight = ContainerHelpers.getFlexWeight(child)
    val flexBasisDp = ContainerHelpers.getFlexBasisDp(child, isRow = false)
    val fixedHeightDp = ContainerHelpers.getFixedHeightDp(child)
    val alignSelf = ContainerHelpers.getAlignSelf(child)
    val scrollContext = LocalScrollContext.current
    // Height counts as bounded when an ancestor bounds it or the column itself has a fixed or fill
    // height. Weight and fill apply only then, because both need a finite height to share out.
    val isHeightBounded = scrollContext.isHeightBounded || parentHasFixedHeight
    // Width fill depends on the ancestor context alone. fillMaxWidth below also requires the
    // column's own fixed or fill width.
    val canFillWidth = scrollContext.isWidthBounded
    val shouldFill = ContainerHelpers.shouldFillHeight(child) && isHeightBounded
    val childFixedWidthDp = ContainerHelpers.getFixedWidthDp(child)
    // Same rule as rows, on the other axis: a child with a fixed width never stretches. "leading"
    // and "trailing" fall outside the start/center/end list, but they are handled by their own
    // branches below.
    val shouldStretch = childFixedWidthDp == null && (
        alignSelf == "stretch" ||
        (alignSelf !in listOf("start", "center", "end") && (ContainerHelpers.shouldFillWidth(child) || isStretchAlignment))
    )

    // First match wins: weight when height is bounded, fill as weight 1 when bounded, flex basis
    // height, then fixed height. Example: a child that fills height and has a fixed height of 40,
    // in an unbounded column, gets height(40). alignSelf then maps start/leading, end/trailing and
    // center to horizontal alignments, and stretch adds fillMaxWidth only under both width
    // conditions.
    val childModifier = when {
        flexWeight != null && isHeightBounded -> Modifier.weight(flexWeight)
        shouldFill && isHeightBounded -> Modifier.weight(1f)
        flexBasisDp != null -> Modifier.height(flexBasisDp)
        fixedHeightDp != null -> {
            // Text children don't get an explicit height
            if (child.type?.lowercase() == "text") {
                // A text child keeps its natural height here. Its fixed height still marks its
                // content as height-bounded in the scroll context below.
                Modifier
            } else {
                Modifier.height(fixedHeightDp)
            }
        }
        else -> Modifier
    }.let { mod ->
        when (alignSelf) {
            "stretch" -> if (canFillWidth && parentHasFixedWidth) mod.fillMaxWidth() else mod
            "start" -> mod.align(Alignment.Start)
            "end" -> mod.align(Alignment.End)
            "center" -> mod.align(Alignment.CenterHorizontally)
            "leading" -> mod.align(Alignment.Start)
            "trailing" -> mod.align(Alignment.End)
            else -> if (shouldStretch && canFillWidth && parentHasFixedWidth) mod.fillMaxWidth() else mod
        }
    }.let { LayoutEngine.applyMinSizeWithViewport(it, child.properties) }
        .let { ContainerHelpers.applyZIndex(it, child) }
        .let { ContainerHelpers.applyVisibility(it, child) }

    // Same as for rows: a fixed size on either axis gives the child's content a bounded context on
    // that axis, and the inherited scroll flags are kept.
    val childHasFixedHeight = ContainerHelpers.getFixedHeightDp(child) != null
    val childHasFixedWidth = ContainerHelpers.getFixedWidthDp(child) != null
    val contentScrollContext = if (childHasFixedHeight || childHasFixedWidth) {
        ScrollContext(
            isHeightBounded = scrollContext.isHeightBounded || childHasFixedHeight,
            isWidthBounded = scrollContext.isWidthBounded || childHasFixedWidth,
            isInVerticalScroll = scrollContext.isInVerticalScroll,
            isInHorizontalScroll = scrollContext.isInHorizontalScroll
        )
    } else null

    // The Box is the Column's direct child, so the weight and align modifiers, which belong to
    // ColumnScope, take effect on it.
    Box(modifier = childModifier) {
        if (contentScrollContext != null) {
            ProvideScrollContext(contentScrollContext) {
                ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver)
            }
        } else {
            ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver)
        }
    }
}

/**
 * Column: vertical arrangement with horizontal alignment.
 *
 * When scroll is "vertical" or "both", the column scrolls vertically and its
 * children are given a nested vertical scroll context.
 */
@Composable
private fun RenderColumn(
    modifier: Modifier,
    layout: Layout,
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    onButtonPress: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // The Column below uses minHeight from these constraints, so it is never shorter than the
    // minimum its parent demands.
    BoxWithConstraints(modifier = modifier) {
        // The default alignment here is "stretch", unlike the row's "center". isStretchAlignment
        // below is true only when "stretch" is set explicitly, so the default alone does not feed
        // the children's shouldStretch.
        val hAlignment = ContainerHelpers.getHorizontalAlignment(layout.horizontalAlignment ?: layout.alignment ?: "stretch")
        // Gap precedence is rowGap, then gap, then the parsed fallback, then 0dp. The number is
        // used directly as dp.
        val gapDp = (layout.rowGap ?: layout.gap ?: ContainerHelpers.parseGapFallback(component))?.value?.dp ?: 0.dp
        // The main-axis arrangement prefers distribution over verticalAlignment and carries the
        // gap.
        val vArrangement = ContainerHelpers.getVerticalArrangement(layout.distribution ?: layout.verticalAlignment, gapDp)

        // Same pipeline as rows: drop hidden children, sort by order, then reverse if reverseOrder
        // is set.
        val sortedChildren = (component.children ?: emptyList())
            .filter { PropertyResolver.resolveVisible(it) }
            .let { ContainerHelpers.sortChildrenByOrder(it) }
            .let { if (layout.reverseOrder == true) it.reversed() else it }

        val isStretchAlignment = layout.horizontalAlignment == "stretch" || layout.alignment == "stretch"
        // Both "vertical" and "both" make the column scroll vertically. Here "both" adds no
        // horizontal scroll.
        val isScrollableColumn = layout.scroll == "vertical" || layout.scroll == "both"
        // Fixed size or fill intent on each axis marks the column as bounded on that axis for its
        // children's weight, fill and stretch decisions.
        val parentHasFixedHeight = ContainerHelpers.getFixedHeightDp(component) != null || ContainerHelpers.shouldFillHeight(component)
        val parentHasFixedWidth = ContainerHelpers.getFixedWidthDp(component) != null || ContainerHelpers.shouldFillWidth(component)

        val scrollModifier = if (isScrollableColumn) {
            Modifier.verticalScroll(rememberScrollState())
        } else Modifier
        val overflowModifier = ContainerHelpers.applyOverflow(scrollModifier, PropertyResolver.resolveOverflow(component))
        val parentAnimConfig = parseAnimationConfig(component.properties)
        val hasAnyStagger = parentAnimConfig?.stagger?.enabled == true

        // The Column is built as a lambda so it can be composed inside a nested vertical scroll
        // context or directly.
        val columnContent = @Composable {
            Column(
                modifier = overflowModifier.heightIn(min = minHeight),
                verticalArrangement = vArrangement,
                horizontalAlignment = hAlignment
            ) {
                sortedChildren.forEachIndexed { index, child ->
                    if (hasAnyStagger) {
                        ProvideChildIndex(index) {
                            ProvideStaggerAnimation(parentAnimConfig) {
                                RenderColumnChild(
                                    child = child,
                                    isStretchAlignment = isStretchAlignment,
                                    configuration = configuration,
                                    onButtonPress = onButtonPress,
                                    variableResolver = variableResolver,
                                    parentHasFixedHeight = parentHasFixedHeight,
                                    parentHasFixedWidth = parentHasFixedWidth
                                )
                            }
                        }
                    } else {
                        RenderColumnChild(
                            child = child,
                            isStretchAlignment = isStretchAlignment,
                            configuration = configuration,
                            onButtonPress = onButtonPress,
                            variableResolver = variableResolver,
                            parentHasFixedHeight = parentHasFixedHeight,
                            parentHasFixedWidth = parentHasFixedWidth
                        )
                    }
                }
            }
        }

        if (isScrollableColumn) {
            // nestedScrollContext(true) is the vertical counterpart of the row renderer's horizontal one.
            ProvideScrollContext(nestedScrollContext(true)) { columnContent() }
        } else {
            columnContent()
        }
    }
}

/**
 * Render a grid structure with proper row distribution
 * Distributes children into rows based on columns count, then renders each row with equal-width columns
 */
@Composable
private fun RenderGrid(
    modifier: Modifier,
    layout: Layout,
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    onButtonPress: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // The default is 2 columns. The value must be positive, because chunked below throws for a
    // size of zero or less.
    val columns = layout.columns ?: 2
    // Hidden children are removed. Unlike rows and columns, there is no order sort or reverse
    // here, so cells follow list order.
    val children = (component.children ?: emptyList())
        .filter { PropertyResolver.resolveVisible(it) }

    // Gap between rows and between columns
    val gapDp = (layout.gap ?: ContainerHelpers.parseGapFallback(component) ?: UnitValue(8f, "px")).value.dp

    // One gap value spaces both rows and columns: gap, then the parsed fallback, then the number 8
    // used as dp.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(gapDp)
    ) {
        // Distribute children into rows
        val rows = children.chunked(columns)

        // chunked splits the children into rows of `columns` items. Example: 5 children in 3
        // columns give rows of 3 and 2.
        rows.forEach { rowChildren ->
            // Render each row as a Row with equal-width columns
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gapDp)
            ) {
                // Each cell has weight 1, so the cell width is the row width minus the gaps,
                // divided evenly. Example: 3 columns give (W − 2·gap) / 3.
                rowChildren.forEach { child ->
                    // Each column takes equal weight
                    Box(modifier = Modifier.weight(1f)) {
                        ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver)
                    }
                }

                // Add empty spacers if this row has fewer children than columns
                repeat(columns - rowChildren.size) {
                    // Spacers pad a short last row with empty weighted cells. Example: 2 children
                    // in 3 columns get 1 spacer, so those cells keep the same width as cells in
                    // full rows instead of widening.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Render wrap layout (flex-wrap) using FlowRow
 * Wraps items to new lines when they run out of horizontal space
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RenderWrap(
    modifier: Modifier,
    layout: Layout,
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    onButtonPress: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Parse gaps - columnGap for horizontal, wrapGap/rowGap for vertical (falling back to the horizontal gap)
    val horizontalGapDp = (layout.columnGap ?: layout.gap ?: ContainerHelpers.parseGapFallback(component)
        ?: UnitValue(8f, "px")).value.dp
    // The vertical gap prefers wrapGap, then rowGap, then gap. If none is set it uses the
    // horizontal gap, which itself falls back to the parsed gap and then 8. Example: only
    // columnGap 10 set gives 10 between lines as well.
    val verticalGapDp = (layout.wrapGap ?: layout.rowGap ?: layout.gap)?.value?.dp ?: horizontalGapDp

    // Sort children by order
    val sortedChildren = (component.children ?: emptyList())
        .filter { PropertyResolver.resolveVisible(it) }
        .let { ContainerHelpers.sortChildrenByOrder(it) }

    // Check for stagger animation config
    val parentAnimConfig = parseAnimationConfig(component.properties)
    // When stagger is enabled each child gets its index in sorted order. reverseOrder is not
    // applied in this layout.
    val hasAnyStagger = parentAnimConfig?.stagger?.enabled == true

    // FlowRow places children left to right and starts a new line when the next child does not
    // fit. The two spacedBy arrangements set spacing within a line and between lines.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(horizontalGapDp),
        verticalArrangement = Arrangement.spacedBy(verticalGapDp)
    ) {
        // Children are rendered with no sizing wrapper or modifier, so each keeps the size
        // RenderComponent gives it.
        sortedChildren.forEachIndexed { index, child ->
            if (hasAnyStagger) {
                ProvideChildIndex(index) {
                    ProvideStaggerAnimation(parentAnimConfig) {
                        ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver)
                    }
                }
            } else {
                ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver)
            }
        }
    }
}

/**
 * Layered: z-axis stacking using Box.
 * Children overlap each other based on zIndex.
 *
 * SCROLL AWARENESS:
 * - If the layered container has fixed dimensions, it provides height-bounded or
 *   width-bounded context to its children
 * - Children can use fillMaxHeight/fillMaxWidth when they're in a bounded context
 */
@Composable
private fun RenderLayered(
    modifier: Modifier,
    layout: Layout,
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    onButtonPress: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Both axes default to "center", so children without offsets sit in the middle of the Box.
    val horizontalAlign = ContainerHelpers.getHorizontalAlignment(
        layout.horizontalAlignment ?: "center"
    )
    val verticalAlign = ContainerHelpers.getVerticalAlignment(
        layout.verticalAlignment ?: "center"
    )

    // Get scroll context from parent and check parent's dimensions
    val parentScrollContext = LocalScrollContext.current
    // Only explicit fixed sizes count here. Unlike rows and columns, fill intent on the layered
    // container does not bound its children.
    val parentHasFixedHeight = ContainerHelpers.getFixedHeightDp(component) != null
    val parentHasFixedWidth = ContainerHelpers.getFixedWidthDp(component) != null

    // Get parent's fixed dimensions for debugging
    val parentFixedHeight = ContainerHelpers.getFixedHeightDp(component)
    val parentFixedWidth = ContainerHelpers.getFixedWidthDp(component)

    Log.d("RenderLayered", "=== LAYERED DEBUG ===")
    Log.d("RenderLayered", "  Parent: ${component.id.take(12)}, type=${component.type}")
    Log.d("RenderLayered", "  FixedSize: width=$parentFixedWidth, height=$parentFixedHeight")
    Log.d("RenderLayered", "  ScrollContext: heightBounded=${parentScrollContext.isHeightBounded}, widthBounded=${parentScrollContext.isWidthBounded}")
    Log.d("RenderLayered", "  Children count: ${component.children?.size ?: 0}")

    // Provide height-bounded or width-bounded context if parent has fixed dimensions
    // This tells children they can use fillMaxHeight/fillMaxWidth
    val layeredScrollContext = if (parentHasFixedHeight || parentHasFixedWidth) {
        // Each axis is bounded if the ancestor or this container bounds it. Without a fixed size,
        // the parent's context passes through unchanged.
        ScrollContext(
            isHeightBounded = parentScrollContext.isHeightBounded || parentHasFixedHeight,
            isWidthBounded = parentScrollContext.isWidthBounded || parentHasFixedWidth,
            isInVerticalScroll = parentScrollContext.isInVerticalScroll,
            isInHorizontalScroll = parentScrollContext.isInHorizontalScroll
        )
    } else {
        parentScrollContext
    }

    Log.d("RenderLayered", "  LayeredScrollContext: heightBounded=${layeredScrollContext.isHeightBounded}, widthBounded=${layeredScrollContext.isWidthBounded}")

    // Resolve overflow for clipping child elements that extend beyond bounds
    val resolvedOverflow = PropertyResolver.resolveOverflow(component)
    // When any child has both width="100%" and height="100%", it acts as a
    // background that may extend beyond the parent container unless overflow
    // is clipped. Default to "hidden" when the parent has an explicit
    // background/border/cornerRadius and the resolved overflow is null or "hidden".
    val visibleChildren = (component.children ?: emptyList())
        .filter { PropertyResolver.resolveVisible(it) }
    // A child that fills both axes acts as a background layer for the overflow decision below.
    val hasBackgroundChild = visibleChildren.any { child ->
        ContainerHelpers.shouldFillWidth(child) && ContainerHelpers.shouldFillHeight(child)
    }
    // A null border width or corner radius counts as 0, so only a positive value or an explicit
    // background marks the parent as decorated.
    val parentHasBgOrBorder = PropertyResolver.hasExplicitBackground(component) ||
        (PropertyResolver.resolveBorderWidth(component) ?: 0f) > 0f ||
        (PropertyResolver.resolveCornerRadius(component) ?: 0f) > 0f
    // Clipping is forced only when all three hold: a background child, a decorated parent, and
    // overflow null or "hidden". Example: corner radius 12, a child filling both axes and no
    // overflow set gives "hidden". An explicit "visible" is kept.
    val effectiveOverflow = if (hasBackgroundChild && parentHasBgOrBorder
        && (resolvedOverflow == null || resolvedOverflow == "hidden")
    ) "hidden" else resolvedOverflow
    val layeredModifier = ContainerHelpers.applyOverflow(modifier, effectiveOverflow)

    // The combined alignment places every child. Offsets added below shift a child from this
    // aligned slot rather than from the top-left corner.
    Box(
        modifier = layeredModifier,
        contentAlignment = ContainerHelpers.getLayeredAlignment(horizontalAlign, verticalAlign)
    ) {
        // Get animation config for layered stagger support
        val parentAnimConfig = parseAnimationConfig(component.properties)
        val hasAnyStagger = parentAnimConfig?.stagger?.enabled == true

        ProvideScrollContext(layeredScrollContext) {
            // Children keep their list order here. Their index sets the default z-order and the
            // leading-shape background rule.
            visibleChildren.forEachIndexed { index, child ->
                val resolvedRole = child.role
                // Background: fills both axes and isn't a content type, or a leading shape/background
                val hasFillWidth = ContainerHelpers.shouldFillWidth(child)
                val hasFillHeight = ContainerHelpers.shouldFillHeight(child)
                // `&&` binds tighter than `||`. A child is a background if it fills both axes and
                // is not stack/text/button/image/icon, or if it is a shape or background at index
                // 0. Example: a shape at index 2 filling both axes is a background, while an image
                // filling both axes is not.
                val isBackground = hasFillWidth && hasFillHeight && child.type != "stack" && child.type != "text" && child.type != "button" && child.type != "image" && child.type != "icon" ||
                    (child.type == "shape" || child.type == "background") && index == 0
                // The z-index computed next uses the resolved value when present. Otherwise
                // backgrounds get 0 and other children get index + 1. Example: [background, text,
                // button] gives 0, 2, 3, so later children draw above earlier ones.
                Log.d("RenderLayered", "  Child[$index]: id=${child.id.take(12)}, type=${child.type}, resolvedRole=$resolvedRole, isBackground=$isBackground")

                // Get z-index from resolver
                // Default background/shape elements to 0 (behind), others to 1+ (in front)
                val zIndex = PropertyResolver.resolveZIndex(child)?.toFloat() ?: if (isBackground) 0f else (index + 1).toFloat()

                // Check if child has explicit position properties
                val childPosition = child.position
                val hasPosition = childPosition?.hasPosition ?: false

                // These bounded flags come from the layered context, so an ancestor's bound also
                // lets children fill.
                val parentWidthBounded = layeredScrollContext.isWidthBounded
                val parentHeightBounded = layeredScrollContext.isHeightBounded

                // Backgrounds that fill both axes match the parent's size
                val useMatchParentSize = hasFillWidth && hasFillHeight && isBackground

                // The size modifiers are mutually exclusive. matchParentSize sizes a full
                // background to the Box after the other children are measured, so the background
                // never enlarges the Box. Other fill children get fillMaxWidth or fillMaxHeight
                // only on a bounded axis. zIndex is appended last.
                var layeredChildModifier = Modifier
                    .then(
                        if (useMatchParentSize) {
                            Modifier.matchParentSize()
                        } else {
                            Modifier
                        }
                    )
                    .then(
                        // Other children with width="100%" fill to parent's bounded width
                        if (!useMatchParentSize && hasFillWidth && parentWidthBounded) {
                            Modifier.fillMaxWidth()
                        } else {
                            Modifier
                        }
                    )
                    .then(
                        // Other children with height="100%" fill to parent's bounded height
                        if (!useMatchParentSize && hasFillHeight && parentHeightBounded) {
                            Modifier.fillMaxHeight()
                        } else {
                            Modifier
                        }
                    )
                    .zIndex(zIndex)

                // Viewport width and height are the reference sizes for resolving position values
                // for this child.
                val viewportDimensions = rememberViewportDimensions()
                val positionType = PropertyResolver.resolvePositionType(child)
                val absPos = child.absolutePosition

                // Non-absolute positioning prefers absolutePosition over the position edges.
                // "absolute" and "fixed" read the resolved top/right/bottom/left instead. Every
                // path only adds an offset, so no child leaves the Box's layout.
                if (positionType != "absolute" && positionType != "fixed") {
                    if (absPos != null) {
                        // x resolves against the viewport width and y against the viewport height,
                        // and the result is used directly as the offset.
                        val xDp = UnitValueResolver.resolve(
                            UnitValue(absPos.x, absPos.xUnit),
                            viewportDimensions.widthDp, viewportDimensions.widthDp, viewportDimensions.heightDp
                        )
                        val yDp = UnitValueResolver.resolve(
                            UnitValue(absPos.y, absPos.yUnit),
                            viewportDimensions.heightDp, viewportDimensions.widthDp, viewportDimensions.heightDp
                        )
                        layeredChildModifier = layeredChildModifier.offset(xDp, yDp)
                    } else if (hasPosition && childPosition != null) {
                        // Each missing edge becomes 0dp, so a child with only a left value moves
                        // horizontally and nothing else.
                        val topDp = childPosition.topUnitValue()
                            ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                        val rightDp = childPosition.rightUnitValue()
                            ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                        val bottomDp = childPosition.bottomUnitValue()
                            ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                        val leftDp = childPosition.leftUnitValue()
                            ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                        // Calculate offset: left positive = move right, top positive = move down
                        // Right and bottom positive = move left/up (outward from parent's edge)
                        val offsetX = leftDp - rightDp
                        val offsetY = topDp - bottomDp
                        // Example: left 16, right 0 gives x +16. Top 10, bottom 30 gives y −20.
                        // Setting opposite edges offsets the child by their difference and never
                        // stretches it.
                        layeredChildModifier = layeredChildModifier.offset(offsetX, offsetY)
                    }
                } else {
                    // Use propagated top/right/bottom/left for absolute positioning
                    val propagatedTop = PropertyResolver.resolvePositionTop(child)
                    val propagatedRight = PropertyResolver.resolvePositionRight(child)
                    val propagatedBottom = PropertyResolver.resolvePositionBottom(child)
                    val propagatedLeft = PropertyResolver.resolvePositionLeft(child)

                    Log.d("RenderLayered", "  Position from properties: type=$positionType, top=$propagatedTop, right=$propagatedRight, bottom=$propagatedBottom, left=$propagatedLeft, zIndex=$zIndex")

                    val topDp = propagatedTop
                        ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                    val rightDp = propagatedRight
                        ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                    val bottomDp = propagatedBottom
                        ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                    val leftDp = propagatedLeft
                        ?.let { UnitValueResolver.resolve(it, 0f, viewportDimensions.widthDp, viewportDimensions.heightDp) } ?: 0.dp
                    // Same formula as position.top/left: top positive = move down, left positive = move right
                    // Right and bottom positive = move left/up (outward from parent's edge)
                    val offsetX = leftDp - rightDp
                    val offsetY = topDp - bottomDp
                    // Because this is an offset from the aligned slot, an absolute child with top
                    // 0 and left 0 in a center-aligned Box stays centered rather than moving to
                    // the corner.
                    layeredChildModifier = layeredChildModifier.offset(offsetX, offsetY)
                }

                // Unlike rows and columns, no wrapper Box is added. The position, z-index and fill
                // modifier goes straight to RenderComponent, in both the staggered and plain
                // paths.
                if (hasAnyStagger) {
                    ProvideChildIndex(index) {
                        ProvideStaggerAnimation(parentAnimConfig) {
                            ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver, layeredChildModifier)
                        }
                    }
                } else {
                    // The modifier carries position offsets, z-index and fill-size modifiers
                    ComponentView.RenderComponent(child, configuration, onButtonPress, variableResolver, layeredChildModifier)
                }
            }
        }
    }
}
