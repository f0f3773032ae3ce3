/*
 * Renders a list of selectable product cards inside a lazy list. productsLazyRowContent adds one
 * ProductCard per child to the caller's LazyListScope and works out each card's selection from one
 * shared MutableIntState, or marks every card selected in hybrid mode. ProductCard resolves
 * styling from the child's properties and its selectedAppearance, falling back to theme colors or
 * fixed defaults. It splits badge and radio overlays out of the children, injects an isSelected
 * property, and renders everything through ComponentView. Tapping a card writes its index into the
 * shared state and then reports stateKey and the index through onAction.
 */
package io.selrator.compose.ui.interactive

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import io.selrator.compose.ui.ColorHelper
import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.ThemeColors
import io.selrator.compose.ui.UnitValueResolver
import io.selrator.compose.ui.rememberViewportDimensions
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.SizeValue
import io.selrator.core.models.UnitValue
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Draws one product card as three layers in a Box: a background layer sized to the card, a padded
 * row holding an optional radio and the product content, and an optional badge lifted above the
 * top edge. Unselected styling comes from the child's own properties. Selected styling comes from
 * selectedAppearance, and each value falls back separately.
 */
@Composable
private fun ProductCard(
    themeColors: ThemeColors,
    child: PaywallComponent,
    isSelected: Boolean,
    index: Int,
    isHorizontal: Boolean,
    isHybridMode: Boolean,
    stateKey: String,
    onAction: (String, String) -> Unit,
    parentComponent: PaywallComponent,
    selectedIndexState: MutableIntState,
    showBadge: Boolean,
    badgeProductIndex: Int,
    showRadio: Boolean,
    configuration: PaywallConfiguration,
    variableResolver: VariableResolver?
) {
    // Resolve styling based on selection state
    val childSelectedAppearance = child.selectedAppearance

    val cardBackgroundStr = PropertyResolver.resolveBackgroundColor(child)
    // A color string that fails to parse falls back to themeColors.card, the same as a missing
    // string.
    val cardBackground = cardBackgroundStr?.let { ColorHelper.parseColor(it) ?: themeColors.card }
        ?: themeColors.card  // Default card background
    // The 12 default radius is shared by the shadow, clip and border shapes, so all three follow
    // the same outline.
    val cardCornerRadius = PropertyResolver.resolveCornerRadius(child) ?: 12f
    val cardBorderColorStr = PropertyResolver.resolveBorderColor(child)
    val cardBorderColor = cardBorderColorStr?.let { ColorHelper.parseColor(it) ?: themeColors.border }
        ?: themeColors.border  // Default border color
    // With the default width of 0, unselected cards get no border because of the borderWidth > 0
    // check below.
    val cardBorderWidth = PropertyResolver.resolveBorderWidth(child) ?: 0f

    // The fallback is the primary color at 10% alpha, used when selectedAppearance gives no fill.
    val selectedBackground = PropertyResolver.resolveAppearanceFillColor(
        childSelectedAppearance,
        themeColors.primary.copy(alpha = 0.1f)  // Light tinted primary
    )
    SelraTorLogger.d("ProductsComponent", "  selectedBackground=$selectedBackground")
    // borderColorResolved is preferred over the raw borderColor. With no selectedAppearance at
    // all, both are null and the primary color is used.
    val selectedBorderColorStr = childSelectedAppearance?.borderColorResolved ?: childSelectedAppearance?.borderColor
    val selectedBorderColor = selectedBorderColorStr?.let { ColorHelper.parseColor(it) ?: themeColors.primary }
        ?: themeColors.primary  // Primary color when selected
    // Selected cards default to a 2-unit border, so selection still shows when the unselected
    // border width is 0.
    val selectedBorderWidth = childSelectedAppearance?.borderWidth ?: 2f

    // Background, border color and border width each switch independently on isSelected.
    val bgColor = if (isSelected) selectedBackground else cardBackground
    val borderColor = if (isSelected) selectedBorderColor else cardBorderColor
    val borderWidth = if (isSelected) selectedBorderWidth else cardBorderWidth

    val cardShadow = PropertyResolver.resolveShadowWithPreset(child)
    // Without a selected shadow, the card's normal shadow is kept, so selecting a card never
    // removes its shadow.
    val selectedShadow = childSelectedAppearance?.shadow ?: cardShadow
    val shadowToApply = if (isSelected) selectedShadow else cardShadow

    // A shadow with no blur, offset or spread draws nothing
    val shadowModifier: Modifier = shadowToApply?.let { shadow ->
        if (!(shadow.blur > 0f) && shadow.x == 0f && shadow.y == 0f && !(shadow.spread > 0f)) {
            Modifier
        } else {
            // Modifier.shadow takes only an elevation, so blur becomes the elevation in dp and x,
            // y and spread are not used. For example, blur 0 with y 4 still passes the check above
            // and gets 1.dp through coerceAtLeast.
            val elevation = shadow.blur.dp.coerceAtLeast(1.dp)
            // The ambient color uses half the spot color's alpha. An unparseable color falls back
            // to black at 0.25, giving an ambient alpha of 0.125.
            val shadowColor = ColorHelper.parseColor(shadow.color) ?: Color.Black.copy(alpha = 0.25f)
            Modifier.shadow(
                elevation = elevation,
                shape = RoundedCornerShape(cardCornerRadius.dp),
                ambientColor = shadowColor.copy(alpha = shadowColor.alpha * 0.5f),
                spotColor = shadowColor
            )
        }
    } ?: Modifier

    Log.d("ProductsComponent",
        "ProductCard[$index] styling resolved: bgColor=$bgColor, isSelected=$isSelected, " +
        "cardBackground=$cardBackground, selectedBackground=$selectedBackground, " +
        "cornerRadius=$cardCornerRadius, borderWidth=$borderWidth, borderColor=$borderColor, hasShadow=${shadowToApply != null}")

    val resolvedPadding = PropertyResolver.resolvePadding(child)
    // Without resolved padding, the card uses 9 on the top and bottom and 12 on the left and
    // right.
    val paddingTop = resolvedPadding?.top ?: 9f
    val paddingBottom = resolvedPadding?.bottom ?: 9f
    val paddingLeft = resolvedPadding?.left ?: 12f
    val paddingRight = resolvedPadding?.right ?: 12f

    Log.d("ProductsComponent",
        "ProductCard[$index] resolved padding: top=$paddingTop, bottom=$paddingBottom, " +
        "left=$paddingLeft, right=$paddingRight")

    // Extract badge and radio indicator children from the original child before processing
    val (badgeComponent, _, radioIndicatorFromChild, mainContentChildren) = extractOverlays(child.children)

    // Width from child.size is only used for horizontal scrolling cards
    val width = if (isHorizontal) {
        child.size?.width
    } else {
        null
    }

    // Main child without overlays for ComponentView rendering
    val childWithoutOverlays = child.copy(children = mainContentChildren)

    // This runs on the child with the badge and radio already removed, so those overlays are drawn
    // only by their own slots below and not again inside the content.
    val sanitizedChild = sanitizeProductChild(childWithoutOverlays)
    // Apply selection state overrides to main child component
    val modifiedChild = applySelectionState(sanitizedChild, isSelected, isHybridMode)

    // Add isSelected property to child properties so interactive components can check it
    val modifiedProperties = modifiedChild.properties.toMutableMap()
    // This is set after applySelectionState, so the key always matches this card's isSelected and
    // replaces any "isSelected" value coming from configuration.
    modifiedProperties["isSelected"] = JsonPrimitive(isSelected)
    val finalChild = modifiedChild.copy(properties = modifiedProperties)

    // Product name for accessibility: 'title' first, then 'name', then a default
    val productName = child.properties["title"]?.jsonPrimitive?.content
        ?: child.properties["name"]?.jsonPrimitive?.content
        ?: "Product ${index + 1}"

    // Convert JSON SizeValue width to Dp, resolving %, vh and vw against the viewport
    val viewport = rememberViewportDimensions()

    // For vertical layouts, use fillMaxWidth; for horizontal, use fixed width
    val cardWidthModifier = if (!isHorizontal) {
        // Vertical lists stretch cards to the available width and ignore size.width.
        Modifier.fillMaxWidth()
    } else {
        val cardWidth: Dp = when (width) {
            // A horizontal card with no width in its size defaults to 160dp.
            null -> 160.dp
            is SizeValue.Number -> {
                // A number without a unit is treated as px and used directly as dp, so 140 becomes
                // 140.dp.
                val unit = width.unit ?: "px"
                // Percent, vh and vw values go to UnitValueResolver together with the viewport
                // width, width and height. All other units fall through to plain dp.
                when (unit) {
                    "%", "vh", "vw" -> UnitValueResolver.resolve(
                        UnitValue(width.value, unit),
                        viewport.widthDp,
                        viewport.widthDp,
                        viewport.heightDp
                    )
                    else -> width.value.dp
                }
            }
            is SizeValue.Text -> if (width.value == "fill") Dp.Unspecified else Dp.Unspecified
        }
        // Every text width, "fill" included, resolves to Dp.Unspecified here, which adds no width
        // modifier and lets the content size the card.
        if (cardWidth != Dp.Unspecified) Modifier.width(cardWidth) else Modifier
    }
    // Card height is never constrained, so it follows the content.
    val cardHeightModifier: Modifier = Modifier

    // The outer Box takes its size from the content Row. The background Box uses matchParentSize,
    // so it fills that size without changing it.
    Box(
        modifier = Modifier
            .then(cardWidthModifier)
            .then(cardHeightModifier)
            .semantics {
                // Accessibility services get the product name and the selected state.
                contentDescription = productName
                selected = isSelected
            }
            .clickable {
                // The shared state is written before onAction, so every item reading it recomposes
                // with the new selection. onAction receives stateKey and the index as a string,
                // for example "2" for the third card.
                selectedIndexState.intValue = index
                onAction(stateKey, index.toString())
            }
    ) {
        // Card background, border and shadow drawn behind the content
        Box(
            modifier = Modifier
                .matchParentSize()
                .then(shadowModifier)
                .clip(RoundedCornerShape(cardCornerRadius.dp))
                .background(bgColor)
                .then(
                    // Only apply border if borderWidth > 0
                    if (borderWidth > 0f) {
                        // The border is added after the background with the same rounded shape. In
                        // this chain the shadow modifier comes before clip, so the shadow is drawn
                        // outside the clipped area.
                        Modifier.border(
                            width = borderWidth.dp,
                            color = borderColor,
                            shape = RoundedCornerShape(cardCornerRadius.dp)
                        )
                    } else {
                        Modifier
                    }
                )
        )

        // Main content with padding
        Row(
            modifier = Modifier.padding(
                start = paddingLeft.dp,
                top = paddingTop.dp,
                end = paddingRight.dp,
                bottom = paddingBottom.dp
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Radio indicator inside the Row
            if (!isHorizontal && showRadio) {
                // A radio supplied in the child's configuration takes precedence over the built-in
                // RadioIndicator. Either radio appears only in vertical lists when showRadio is
                // true.
                if (radioIndicatorFromChild != null) {
                    // Use component from JSON config with selection state applied
                    val modifiedRadio = applySelectionState(radioIndicatorFromChild, isSelected, true)

                    // The 12dp end padding keeps the radio apart from the product content.
                    Box(
                        modifier = Modifier.padding(end = 12.dp)
                    ) {
                        ComponentView.RenderComponent(
                            component = modifiedRadio,
                            configuration = configuration,
                            onAction = onAction,
                            variableResolver = variableResolver
                        )
                    }
                } else {
                    // Use themeColors for selected state, border color for unselected
                    RadioIndicator(
                        isSelected = isSelected,
                        selectedColor = themeColors.primary,
                        unselectedColor = themeColors.border,
                        checkColor = themeColors.primaryForeground
                    )
                }
            }

            // weight(1f) gives the content whatever width remains in the row after the radio.
            Box(modifier = Modifier.weight(1f)) {
                ComponentView.RenderComponent(
                    component = finalChild,
                    configuration = configuration,
                    onAction = onAction,
                    variableResolver = variableResolver
                )
            }
        }

        // Badge positioning:
        // - Horizontal scroll: horizontally centered on top
        // - Vertical scroll: right-aligned at top
        if (badgeComponent != null && showBadge && index == badgeProductIndex) {
            // A badge is drawn only when an extracted badge exists, showBadge is true and this
            // index equals badgeProductIndex. For example, badgeProductIndex 1 badges only the
            // second card.
            val badgeAlignment = if (isHorizontal) {
                Alignment.TopCenter
            } else {
                Alignment.TopEnd
            }

            Box(
                modifier = Modifier
                    .align(badgeAlignment)
                    .offset {
                        // Lift the badge above the card's top edge
                        if (isHorizontal) {
                            // Offsets are converted to pixels inside the lambda. The badge moves
                            // 12dp up in both layouts, and vertical lists also shift it 8dp left,
                            // away from the corner.
                            IntOffset(0, -12.dp.roundToPx())
                        } else {
                            IntOffset(-8.dp.roundToPx(), -12.dp.roundToPx())
                        }
                    }
                    .zIndex(10f)  // Higher zIndex to appear on top
            ) {
                // The badge is last in the Box and has zIndex 10, so it draws over the background
                // and content layers.
                ComponentView.RenderComponent(
                    component = badgeComponent,
                    configuration = configuration,
                    onAction = onAction,
                    variableResolver = variableResolver
                )
            }
        }
    }
}

/**
 * Adds the cards to a LazyListScope supplied by the caller. This function is not composable itself
 * and is meant to be called from a lazy list's content lambda. itemsIndexed is used without keys,
 * so each item's identity follows its position.
 */
private fun productsLazyRowContent(
    children: List<PaywallComponent>,
    configuration: PaywallConfiguration,
    component: PaywallComponent,
    selectedIndexState: MutableIntState,
    isHorizontal: Boolean,
    isHybridMode: Boolean,
    showRadio: Boolean,
    showBadge: Boolean,
    badgeProductIndex: Int,
    themeColors: ThemeColors,
    onAction: (String, String) -> Unit,
    stateKey: String,
    variableResolver: VariableResolver?,
    lazyRowScope: LazyListScope
) {

    // Each item reads intValue itself, so changing the selected index recomposes the items. For
    // example, with three cards and intValue 0 only card 0 is selected, while hybrid mode selects
    // all three.
    lazyRowScope.itemsIndexed(children) { index, child ->
        val isSelected = selectedIndexState.intValue == index || isHybridMode

        // Every card receives the same selectedIndexState, so a tap on any card updates the single
        // value that all items compare against.
        ProductCard(
            themeColors = themeColors,
            child = child,
            isSelected = isSelected,
            index = index,
            isHorizontal = isHorizontal,
            isHybridMode = isHybridMode,
            stateKey = stateKey,
            onAction = onAction,
            parentComponent = component,
            selectedIndexState = selectedIndexState,
            showBadge = showBadge,
            badgeProductIndex = badgeProductIndex,
            showRadio = showRadio,
            configuration = configuration,
            variableResolver = variableResolver
        )
    }
}
