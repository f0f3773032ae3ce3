/*
 * Renders a paywall's product children as a selectable group of cards, laid out as an equal-width
 * row or a vertical column. All three public entry points delegate to ProductsComponentInternal
 * and differ only in the direction flag. The selected index is held in local Compose state. It is
 * seeded from and published to PaywallStateManager under the component's state-management keys,
 * and each tap also reports a select_package action through onAction. Boolean package states can
 * hide cards, and gradient backgrounds switch to overlapping stacked cards with the selected card
 * drawn on top.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

/**
 * The direction test is an exact, case-sensitive string match, so a null or any other value
 * renders vertically.
 */
@Composable
fun ProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Horizontal layout when the products container asks for it, vertical otherwise
    ProductsComponentInternal(
        component, configuration, modifier, onAction, variableResolver,
        isHorizontal = component.direction == "horizontal"
    )
}

/**
 * Always renders a column and ignores component.direction.
 */
@Composable
fun VerticalProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    ProductsComponentInternal(component, configuration, modifier, onAction, variableResolver, isHorizontal = false)
}

/**
 * Horizontal products component — renders product cards in a row with equal widths.
 */
@Composable
fun HorizontalProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Always renders a row and ignores component.direction.
    ProductsComponentInternal(component, configuration, modifier, onAction, variableResolver, isHorizontal = true)
}

/**
 * Shared body for both directions. It filters the products, syncs the selection with
 * PaywallStateManager, builds each card through the local ProductCard, then stacks the cards in a
 * Row or Column.
 */
@Composable
private fun ProductsComponentInternal(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver?,
    isHorizontal: Boolean
) {
    // Only children whose type is "product" become cards. With none, nothing is drawn and the
    // early return comes before any state is remembered.
    val products = component.components.filter { it.type == "product" }
    if (products.isEmpty()) return
    // uses names the shared key the selection is read from, and registers names the key it is
    // written to; either may be null.
    val uses = component.stateManagement?.usesState
    val registers = component.stateManagement?.registersState
    // Key under which the selected index is published on selection
    val stateKey = registers ?: component.id
    // Read selected index from shared state — fall back to 0 if not yet registered
    val sharedIndex = if (uses != null) {
        (PaywallStateManager.getState(uses) as? Int)
    } else null
    // The initializer runs only on first composition, and a non-Int shared value casts to null and
    // falls back to 0. Later shared values arrive through the effect below.
    var selectedIndex by remember { mutableIntStateOf(sharedIndex ?: 0) }
    // Sync local display state when PaywallStateManager value changes externally
    LaunchedEffect(uses, sharedIndex) {
        // The comparison avoids writing a value equal to the current one, so the sync does not
        // cause a needless state change.
        if (sharedIndex != null && sharedIndex != selectedIndex) {
            selectedIndex = sharedIndex
        }
    }
    // Register the current selection
    LaunchedEffect(registers, selectedIndex) {
        // This also runs on first composition, so a registered key holds an index as soon as the
        // component appears, not only after a tap.
        if (registers != null) {
            PaywallStateManager.setState(registers, selectedIndex)
        }
    }
    // Filter out hidden cards when uses_state is active
    val buttonHidden = component.badge?.fallbackText == "withhidden"
    // selectedIndex indexes this filtered list, not products. With A, B, C and B hidden, C is
    // shown at index 1.
    val visibleProducts = if (uses != null && !buttonHidden) {
        products.filter { product ->
            val pkgState = product.stateManagement?.packageState
            if (pkgState != null) {
                // Only an explicit false under "package_state_<identifier>" hides a card. A
                // missing or non-Boolean value keeps it visible.
                val key = "package_state_${pkgState.identifier}"
                val value = PaywallStateManager.getState(key) as? Boolean
                value != false  // default to showing if no state yet
            } else true
        }
    } else products
    // The check covers all products, hidden ones included. A gradient background counts only with
    // at least two stops, so a one-stop gradient leaves the plain spaced layout.
    val hasGradient = products.any { p -> p.background?.type == "gradient" && p.background?.gradient?.stops?.size?.let { it >= 2 } == true }
    // Top padding gives room above the first card in the overlapping gradient layout.
    val stackPadding = if (hasGradient) 14.dp else 0.dp

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun ProductCard(
        child: PaywallComponent,
        index: Int,
        modifier: Modifier
    ) {
        val isSelected = index == selectedIndex
        val template = configuration.templateType
        val textCompo = child.components.find { it.type == "text" }
        val productName = child.text ?: ""
        val stack = resolveStackStyles(child, variableResolver)
        // Templates whose type starts with "S" get a smaller corner cap.
        val s = template.startsWith("S")

        // A missing radius defaults to 18dp and is capped at 22dp or 30dp. For example, a 40dp
        // radius becomes 30dp, or 22dp on an "S" template.
        val shape = RoundedCornerShape((stack.cornerRadius ?: 18.dp).value.coerceAtMost(if (s) 22f else 30f).dp)

        // Card density
        val cardDensity = LocalDensity.current
        val isGradientBg = child.background?.type == "gradient"
        val bgGradient = child.background?.gradient
        // Elevation steps: gradient and selected 16dp, gradient only 8dp, plain and selected 4dp,
        // plain and unselected none.
        val gradientElevation = if (isGradientBg && isSelected) 16.dp else if (isGradientBg) 8.dp else if (isSelected) 4.dp else 0.dp

        // Content schemes
        val contentColorScheme = resolveSelectedScheme(isSelected, template)

        // A solid color is taken only for a gradient background that has a "var:" stop and a
        // resolver. It is the first such stop's resolved color, which is also passed to the text
        // as its color scheme.
        val cardBgColor = if (isGradientBg && bgGradient?.stops?.any { it.color.startsWith("var:") } == true && variableResolver != null) {
            bgGradient.stops.firstOrNull { it.color.startsWith("var:") }?.let { variableResolver.resolveColor(it.color) }
        } else null
        // A gradient-typed background with no gradient data falls back to white fading to 90%
        // white.
        val cardBgBrush = if (isGradientBg) {
            if (bgGradient != null) toBrush(bgGradient, alpha = 1f, variableResolver)
            else Brush.verticalGradient(listOf(Color.White, Color.White.copy(alpha = 0.9f)))
        } else null
        val borderBrush = if (!isGradientBg) cardBgBrush else null

        // An unselected card gets a transparent border color, so the when below draws no color
        // border for it.
        val borderColorVal = if (isSelected) contentColorScheme.primary else Color.Transparent
        val baseBorderWidth = if (isSelected) 2.dp else 1.dp
        // A stack borderWidth overrides both defaults, 2dp when selected and 1dp otherwise.
        val borderWidthVal = (stack.borderWidth ?: baseBorderWidth)

        val rowPadding = (stack.padding ?: 12.dp).value
        // Gradient-colored text makes the unselected radio ring white instead of gray.
        val isGradientText = textCompo?.textStyle?.color?.startsWith("gradient:") == true
        // Shadow comes before clip so the shadow is not cut off, and clip comes before background
        // so the fill follows the rounded shape. A tap sets the local index, writes it under
        // registers or else the component id, then sends "select_package:<index>,<child id>", for
        // example "select_package:1,p2".
        val contentModifier = Modifier
            .fillMaxWidth()
            .applyStackStylesExceptBorder(stack, cardDensity)
            .shadow(elevation = gradientElevation, shape = shape)
            .clip(shape)
            .then(
                if (isGradientBg && cardBgBrush != null) Modifier.background(cardBgBrush)
                else cardBgColor?.let { Modifier.background(it) } ?: Modifier
            )
            .then(
                when {
                    borderBrush != null -> Modifier.border(borderWidthVal, borderBrush, shape)
                    borderColorVal != Color.Transparent -> Modifier.border(borderWidthVal, borderColorVal, shape)
                    else -> Modifier
                }
            )
            .semantics {
                // Each card is announced as a radio button whose description appends its selected
                // or not-selected status to the product name.
                role = Role.RadioButton
                selected = isSelected
                contentDescription = "$productName, ${if (isSelected) "selected" else "not selected"}"
            }
            .combinedClickable(
                onClick = {
                    selectedIndex = index
                    PaywallStateManager.setState(stateKey, index)
                    onAction(component.id, "select_package:$index,${child.id}")
                }
            )

        // The outer Box lets the badge overlay the card content.
        Box(modifier = modifier) {
            if (isHorizontal) {
                // Horizontal layout — vertical centered Column that fills the weighted width
                Column(
                    modifier = contentModifier,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    textCompo?.let {
                        // Selected cards force bold text and pass the selected or unselected
                        // scheme as the override.
                        TextComponent(it, Modifier, cardBgColor?.let { bg -> PaywallColorScheme(null, bg) }, variableResolver, override = contentColorScheme, forceBold = isSelected)
                    }
                }
            } else {
                // The padding is derived from one value. A 12dp stack padding gives 14dp
                // horizontal and 10dp vertical.
                Row(
                    modifier = contentModifier.padding(horizontal = (rowPadding + 2).dp, vertical = (rowPadding - 2).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted text box takes all width left over after the radio indicator.
                    Box(modifier = Modifier.weight(1f)) {
                        textCompo?.let { TextComponent(it, Modifier, cardBgColor?.let { bg -> PaywallColorScheme(null, bg) }, variableResolver, override = contentColorScheme, forceBold = isSelected) }
                    }
                    // The selected indicator is drawn 2dp larger, 22dp against 20dp.
                    RadioIndicator(
                        isSelected = isSelected,
                        selectedColor = contentColorScheme.primary,
                        unselectedColor = if (isGradientText) Color.White else resolveFixedUnselectedGray(contentColorScheme),
                        checkColor = contentColorScheme.background,
                        size = if (isSelected) 22.dp else 20.dp,
                    )
                }
            }
            // Badge sits above the card: centered on top for horizontal cards, top-end otherwise
            val badgeText = child.badge?.fallbackText
            if (badgeText != null) {
                BasicText(
                    text = badgeText,
                    modifier = Modifier
                        .align(if (isHorizontal) Alignment.TopCenter else Alignment.TopEnd)
                        .offset {
                            // Negative offsets push the badge partly above the card edge: 14dp up
                            // when centered, or 12dp in from the end and 10dp up.
                            if (isHorizontal) IntOffset(0, (-14).dp.roundToPx())
                            else IntOffset((-12).dp.roundToPx(), (-10).dp.roundToPx())
                        }
                        .background(contentColorScheme.primary, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    style = TextStyle(color = contentColorScheme.background, fontSize = 11.sp)
                )
            }
        }
    }

    // Horizontal cards share the width equally through weight(1f).
    if (isHorizontal) {
        Row(
            modifier = modifier.padding(top = stackPadding),
            horizontalArrangement = Arrangement.spacedBy(if (hasGradient) (-44).dp else 10.dp)
        ) {
            visibleProducts.forEachIndexed { index, product ->
                ProductCard(
                    child = product,
                    index = index,
                    modifier = Modifier.weight(1f).zIndex(if (index == selectedIndex) 1f else 0f)
                )
            }
        }
    } else {
        // Fixed-height layout for gradient stacking; wrap content otherwise
        val wrapModifier = if (hasGradient) modifier else modifier.then(Modifier.wrapContentHeight())
        // With gradients, the vertical cards overlap by 58dp, and the selected one is raised by
        // zIndex.
        Column(
            modifier = wrapModifier.padding(top = stackPadding),
            verticalArrangement = Arrangement.spacedBy(if (hasGradient) (-58).dp else 8.dp)
        ) {
            visibleProducts.forEachIndexed { index, product ->
                ProductCard(
                    child = product,
                    index = index,
                    modifier = Modifier.fillMaxWidth().zIndex(if (index == selectedIndex) 1f else 0f)
                )
            }
        }
    }
}

/**
 * Draws a white circle with a 1dp ring and, when selected, a filled inner disc carrying a check
 * mark.
 */
@Composable
private fun RadioIndicator(
    isSelected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    checkColor: Color,
    size: Dp = 22.dp
) {
    Box(
        modifier = Modifier
            .size(size)
            .background(Color.White, CircleShape)
            .border(1.dp, if (isSelected) selectedColor else unselectedColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            // The inner disc and check area shrink with the outer size. A 22dp indicator gives a
            // 15dp disc and a 10dp check canvas.
            Box(
                modifier = Modifier
                    .size(size - 7.dp)
                    .background(selectedColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.size(size - 12.dp)) {
                    val checkStroke = 2.dp.toPx()
                    // The check's three points are fractions of the canvas size, so the mark
                    // scales with whatever size is passed in.
                    val path = Path().apply {
                        moveTo(this@Canvas.size.width * 0.18f, this@Canvas.size.height * 0.52f)
                        lineTo(this@Canvas.size.width * 0.38f, this@Canvas.size.height * 0.72f)
                        lineTo(this@Canvas.size.width * 0.82f, this@Canvas.size.height * 0.28f)
                    }
                    drawPath(
                        path = path,
                        color = checkColor,
                        style = Stroke(width = checkStroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                }
            }
        }
    }
}
