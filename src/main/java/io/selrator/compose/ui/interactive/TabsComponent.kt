/*
 * Renders a paywall component as a set of tabs: a header row of tab buttons above the body of the
 * selected child. The child components become tabs, and the selected index is kept in
 * PaywallStateManager under element-scoped keys. The component reads that index back as a flow, so
 * any writer of the key changes the visible tab. On each composition, the properties are parsed
 * into a TabHeaderStyle and a list of TabData. These are handed down through TabHeaderRow to
 * TabItem, TabIcon and TabLabel. Taps go back up through onTabSelect, which updates three state
 * keys and then reports tab_changed:N through onAction.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.selrator.compose.icons.IconMapper
import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.ThemeColors
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.UnitValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "TabsComponent"

/**
 * Interactive tabs component that allows switching between multiple sections.
 *
 * - Animated transitions between tabs (AnimatedContent + fade)
 * - State management via PaywallStateManager (element:{id}.currentTab pattern)
 * - Canonical layout via LayoutEngine.applyCanonicalProperties
 * - Style variants: underline, boxed, and a default pill style
 * - Tab alignment: stretch, start, center, end
 * - Tab sizing: equal, fixed, auto
 * - Header icon positioning: left, top, right, only
 * - Overflow behavior: scroll, wrap
 * - Tab disabled state
 * - Resolved tab list background
 *
 * Usage example:
 * ```kotlin
 * TabsComponent(
 *     component = tabsComponent,
 *     configuration = config,
 *     onAction = { elementId, action -> handleAction(action) }
 * )
 * ```
 */
@Composable
fun TabsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (elementId: String, action: String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Properties come straight from the component; every lookup below falls back to a default when
    // a key is absent.
    val properties = component.properties
    // A component with null children yields zero tabs; the header is then empty and the body Box
    // shows nothing.
    val children = component.children ?: emptyList()

    // Find tab children by role pattern (tab-0, tab-1, etc.) and sort by index
    val tabChildren = children
        .mapNotNull { child ->
            val roleMatch = child.role?.let { role ->
                Regex("^tab-(\\d+)$").matchEntire(role)?.let { match ->
                    val index = match.groupValues[1].toIntOrNull() ?: 0
                    // Tabs are sorted by the numeric index, not the role string, so tab-10 comes
                    // after tab-2. Digits too large for an Int parse to null and count as index 0.
                    Pair(child, index)
                }
            }
            // Children whose role is null or not of the form tab-N are dropped here, so when any
            // child matches, non-tab children are not shown as tabs.
            roleMatch
        }
        .sortedBy { it.second }
        .map { it.first }

    // Fallback: if no tab-N roles found, use children in order
    val effectiveTabChildren = if (tabChildren.isNotEmpty()) tabChildren else children
    // All index bounds below are taken from this count of the effective list, not from the raw
    // children.
    val tabCount = effectiveTabChildren.size

    // Extract properties
    val defaultTab = PrimitiveHelpers.jsonInt(properties, "defaultTab", 0)
    // When false, or when there are no tabs, the body switches without the fade.
    val animated = PrimitiveHelpers.jsonBool(properties, "animated", true)
    // Duration in milliseconds, passed to tween for both the fade-in and the fade-out.
    val animationDuration = PrimitiveHelpers.jsonInt(properties, "animationDuration", 200)
    // Only "underline" and "boxed" are matched downstream; "pills" and any other value get the
    // default rounded-background style.
    val variant = PrimitiveHelpers.jsonString(properties, "variant", "pills")
    // Read only by the non-wrapping Row; "stretch" forces even spacing there whatever the sizing.
    val tabAlignment = PrimitiveHelpers.jsonString(properties, "tabAlignment", "stretch")
    // Used as "equal" (weight 1), "fixed" (fixedTabWidth) or anything else (content width).
    val tabSizing = PrimitiveHelpers.jsonString(properties, "tabSizing", "equal")
    // A bare number or an object with a value field is accepted; any unit is ignored, and the
    // number is later used as dp.
    val fixedTabWidth = extractUnitValue(properties["fixedTabWidth"], 100f)
    // Only "wrap" switches to a FlowRow; "scroll" adds horizontal scrolling, and any other value
    // gives a plain Row.
    val overflowBehavior = PrimitiveHelpers.jsonString(properties, "overflowBehavior", "scroll")
    // Values "top" and "only" have their own layouts; "left", "right" and anything else share a
    // Row, where an unknown value shows the label alone.
    val tabIconPosition = PrimitiveHelpers.jsonString(properties, "tabIconPosition", "left")

    // Get current tab from state manager using element-scoped property
    val stateKey = "element:${component.id}.currentTab"
    // The flow is remembered per key, so recomposition reuses it and a change of component id
    // fetches a new one.
    val stateFlow = remember(stateKey) { PaywallStateManager.getStateFlow(stateKey) }
    // Collecting the flow recomposes this function whenever any writer updates the current-tab
    // key.
    val currentTabState by stateFlow.collectAsState()
    // A stored value that is missing or not a Number falls back to defaultTab, so 2.0 becomes 2,
    // while a string such as "2" is ignored.
    val currentTab = (currentTabState as? Number)?.toInt() ?: defaultTab
    // The clamp keeps the index inside the tab list. With 3 tabs, a stored 5 becomes 2 and -1
    // becomes 0. With no tabs, the range is 0..0.
    val safeCurrentTab = currentTab.coerceIn(0, maxOf(0, tabCount - 1))

    // Initialize state with defaultTab if not already set
    LaunchedEffect(Unit) {
        // Runs once when the composable enters composition. It writes only when no value exists,
        // so a selection already stored is kept.
        if (PaywallStateManager.getState<Any?>(stateKey) == null) {
            // defaultTab is stored as read, without the clamp; the displayed index is still
            // clamped above.
            PaywallStateManager.updateState(stateKey, defaultTab)
            // Also set currentIndex and activeTabId
            PaywallStateManager.updateState("element:${component.id}.currentIndex", defaultTab)
            // getOrNull skips activeTabId when defaultTab is outside the list, such as 4 with 3
            // tabs.
            val activeTab = effectiveTabChildren.getOrNull(defaultTab)
            if (activeTab != null) {
                PaywallStateManager.updateState("element:${component.id}.activeTabId", activeTab.id)
            }
        }
    }

    // The theme colors supply every fallback color used by extractTabHeaderStyle.
    val themeColors = LocalThemeColors.current

    // Extract tab header style from properties
    val headerStyle = extractTabHeaderStyle(properties, themeColors)

    // Extract tab data from children
    val tabs = extractTabDataFromChildren(effectiveTabChildren)

    // Resolve contentGap: layout.gap -> contentGap -> 12px
    val contentGapValue = component.layout.gap
        ?: PropertyResolver.extractUnitValue(properties["contentGap"])
        ?: UnitValue(12f, "px")
    // Only the numeric value is used; the unit is not consulted, so both 12px and 12 of any other
    // unit give 12.dp.
    val contentGapDp = contentGapValue.value.dp

    // Apply canonical layout properties via LayoutEngine
    val finalModifier = LayoutEngine.applyCanonicalProperties(modifier, component)

    // Column: tab header + content area
    Column(
        modifier = finalModifier,
        verticalArrangement = Arrangement.spacedBy(contentGapDp)
    ) {
        // Tab header row
        TabHeaderRow(
            tabs = tabs,
            currentTab = safeCurrentTab,
            headerStyle = headerStyle,
            variant = variant,
            tabAlignment = tabAlignment,
            tabSizing = tabSizing,
            fixedTabWidth = fixedTabWidth.dp,
            overflowBehavior = overflowBehavior,
            iconPosition = tabIconPosition,
            onTabSelect = { newIndex ->
                // Update state in PaywallStateManager (all three property keys)
                PaywallStateManager.updateState(stateKey, newIndex)
                PaywallStateManager.updateState("element:${component.id}.currentIndex", newIndex)
                val activeTab = effectiveTabChildren.getOrNull(newIndex)
                if (activeTab != null) {
                    // For example, selecting index 2 of component abc sets currentTab and
                    // currentIndex to 2 and activeTabId to the third tab's id. Only after these
                    // writes is "tab_changed:2" sent.
                    PaywallStateManager.updateState("element:${component.id}.activeTabId", activeTab.id)
                }

                // Trigger tab_changed action
                onAction(component.id, "tab_changed:$newIndex")
            }
        )

        // Tab content area with animation
        if (animated && tabCount > 0) {
            // Both the fade-in and the fade-out use animationDuration; the content lambda receives
            // each state separately, so the outgoing tab keeps rendering its own child while it
            // fades.
            AnimatedContent(
                targetState = safeCurrentTab,
                transitionSpec = {
                    fadeIn(animationSpec = tween(animationDuration)) togetherWith
                            fadeOut(animationSpec = tween(animationDuration))
                },
                label = "tab_content"
            ) { tabIndex ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // tabIndex comes from AnimatedContent rather than safeCurrentTab, so the
                    // exiting copy shows the old tab, not the new one.
                    val tabContent = effectiveTabChildren.getOrNull(tabIndex)
                    if (tabContent != null) {
                        // Each tab child is rendered through the shared component renderer with
                        // the same action callback, so actions inside a tab reach the same
                        // onAction as tab_changed.
                        ComponentView.RenderComponent(
                            component = tabContent,
                            configuration = configuration,
                            onAction = onAction,
                            variableResolver = variableResolver
                        )
                    }
                }
            }
        } else {
            // Non-animated fallback
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The clamped index is always within range when tabs exist; with zero tabs
                // getOrNull returns null and the Box stays empty.
                val tabContent = effectiveTabChildren.getOrNull(safeCurrentTab)
                if (tabContent != null) {
                    ComponentView.RenderComponent(
                        component = tabContent,
                        configuration = configuration,
                        onAction = onAction,
                        variableResolver = variableResolver
                    )
                }
            }
        }
    }
}

// -- Tab-specific data model --

/**
 * Tab header styling resolved from properties.
 */
private data class TabHeaderStyle(
    val activeBgBrush: Brush,
    val inactiveBgBrush: Brush,
    val activeTextColor: Color,
    val inactiveTextColor: Color,
    val disabledTextColor: Color,
    val disabledFillBrush: Brush,
    val tabListBgBrush: Brush,
    val fontSize: Float,
    val fontWeight: FontWeight,
    val fontFamily: FontFamily,
    val lineHeight: Float,
    val letterSpacing: Float,
    val textTransform: String,
    val textDecoration: TextDecoration,
    val borderRadius: Dp,
    val listBorderRadius: Dp,
    val paddingTop: Dp,
    val paddingRight: Dp,
    val paddingBottom: Dp,
    val paddingLeft: Dp,
    val gap: Dp,
    val borderColor: Color,
    val indicatorColor: Color
)

/**
 * Individual tab data extracted from children.
 */
private data class TabData(
    val label: String,
    val icon: String?,
    val disabled: Boolean
)

// -- Property extraction functions --

/**
 * Extract UnitValue from a JsonElement.
 * Handles both primitive (72) and object ({"value": 72, "unit": "px"}) formats.
 */
private fun extractUnitValue(element: JsonElement?, defaultValue: Float): Float {
    /**
     * Resolves a number from either a JSON primitive or an object with a value field, returning
     * defaultValue when neither gives a float.
     */
    if (element == null) return defaultValue
    try {
        // Numeric primitives such as 72 return here, and the string "72" returns from the next
        // line; for an object, the jsonPrimitive cast throws and control drops to the object
        // branch after logging.
        element.jsonPrimitive.floatOrNull?.let { return it }
        element.jsonPrimitive.contentOrNull?.toFloatOrNull()?.let { return it }
    } catch (e: Exception) {
        // This message is printed for every object-form value, since the primitive attempt always
        // fails first for objects.
        println("[SelraTor Compose] Failed to parse primitive unit value: ${e.message}")
    }
    try {
        // A primitive that isn't numeric, such as "auto", reaches here, fails the object cast,
        // logs, and ends with the default.
        val jsonObj = element.jsonObject
        val value = jsonObj["value"]
        // For {"value": 72, "unit": "px"} this returns 72f; the unit field is never read.
        value?.jsonPrimitive?.floatOrNull?.let { return it }
        value?.jsonPrimitive?.contentOrNull?.toFloatOrNull()?.let { return it }
    } catch (e: Exception) {
        println("[SelraTor Compose] Failed to parse object unit value: ${e.message}")
    }
    /**
     * Reached for non-numeric primitives, objects without a usable value, and any other element.
     */
    return defaultValue
}

/**
 * Extract spacing (padding/margin) from a JsonElement.
 * Delegates to PropertyResolver.
 */
private fun extractSpacingValue(
    element: JsonElement?,
    defaultTop: Float = 10f,
    defaultRight: Float = 16f,
    defaultBottom: Float = 10f,
    defaultLeft: Float = 16f
): PropertyResolver.SpacingResult {
    // Parameters follow CSS order (top, right, bottom, left), with defaults of 10 vertical and 16
    // horizontal.
    return PropertyResolver.resolveSpacingFromJson(element, defaultTop, defaultRight, defaultBottom, defaultLeft)
}

/**
 * Resolve FontFamily for tab labels from properties.
 * Delegates to PropertyResolver.
 */
private fun resolveTabFontFamily(properties: Map<String, JsonElement>): FontFamily {
    // TAB_FONT_GROUP selects the tab-label group of font properties for the resolver.
    return PropertyResolver.resolveFontFamily(properties, PropertyResolver.TAB_FONT_GROUP)
}

/**
 * Extract tab header style from properties, falling back to theme colors and defaults.
 */
private fun extractTabHeaderStyle(
    properties: Map<String, JsonElement>,
    themeColors: ThemeColors
): TabHeaderStyle {
    // Resolve background brushes with legacy fallback
    val activeBgBrush = PropertyResolver.resolveFillPropertyBrush(
        properties, "activeTabFill",
        legacyPropertyName = "activeTabColor",
        defaultBrush = SolidColor(themeColors.card),
        themeColors = themeColors
    )
    // Each fill is resolved from the newer *Fill key first, then the legacy *Color key, then the
    // default shown.
    val inactiveBgBrush = PropertyResolver.resolveFillPropertyBrush(
        properties, "inactiveTabFill",
        legacyPropertyName = "inactiveTabColor",
        defaultBrush = SolidColor(Color.Transparent),
        themeColors = themeColors
    )

    // Resolve text colors with legacy fallback
    val activeTextColor = PropertyResolver.resolveFillPropertyColor(
        properties, "activeTextFill",
        legacyPropertyName = "activeTextColor",
        defaultColor = themeColors.foreground,
        themeColors = themeColors
    )
    // The default inactive text color is the theme's muted foreground, set apart from the
    // foreground used for the active tab.
    val inactiveTextColor = PropertyResolver.resolveFillPropertyColor(
        properties, "inactiveTextFill",
        legacyPropertyName = "inactiveTextColor",
        defaultColor = themeColors.mutedForeground,
        themeColors = themeColors
    )

    // Resolve tab list background (tabListFill -> tabListBackgroundColor -> muted)
    val tabListBgBrush = PropertyResolver.resolveFillPropertyBrush(
        properties, "tabListFill",
        legacyPropertyName = "tabListBackgroundColor",
        defaultBrush = SolidColor(themeColors.muted),
        themeColors = themeColors
    )

    // Resolve disabled text color (disabledTextFill -> disabledTextColor -> mutedForeground at 50%)
    val disabledTextColor = PropertyResolver.resolveFillPropertyColor(
        properties, "disabledTextFill",
        legacyPropertyName = "disabledTextColor",
        defaultColor = themeColors.mutedForeground.copy(alpha = 0.5f),
        themeColors = themeColors
    )

    // Resolve disabled fill (disabledTabFill -> transparent, no legacy fallback)
    val disabledFillBrush = PropertyResolver.resolveFillPropertyBrush(
        properties, "disabledTabFill",
        legacyPropertyName = null,
        defaultBrush = SolidColor(Color.Transparent),
        themeColors = themeColors
    )

    // Resolve border color (tabBorderFill -> tabBorderColor -> border)
    val borderColor = PropertyResolver.resolveFillPropertyColor(
        properties, "tabBorderFill",
        legacyPropertyName = "tabBorderColor",
        defaultColor = themeColors.border,
        themeColors = themeColors
    )

    // Resolve indicator color (tabIndicatorFill -> tabIndicatorColor -> primary)
    val indicatorColor = PropertyResolver.resolveFillPropertyColor(
        properties, "tabIndicatorFill",
        legacyPropertyName = "tabIndicatorColor",
        defaultColor = themeColors.primary,
        themeColors = themeColors
    )

    // Font weight: named values ("normal", "medium", "semibold", "bold")
    // or numeric strings ("400", "500", "600", "700")
    val fontWeightStr = PrimitiveHelpers.jsonString(properties, "tabFontWeight", "600")
    // Both names and numeric strings are accepted; unlisted values such as "800" or "light" fall
    // back to SemiBold, the same as the default "600".
    val fontWeight = when (fontWeightStr) {
        "normal", "400" -> FontWeight.Normal
        "medium", "500" -> FontWeight.Medium
        "semibold", "600" -> FontWeight.SemiBold
        "bold", "700" -> FontWeight.Bold
        else -> FontWeight.SemiBold // default
    }

    // Font family — delegates to PropertyResolver
    val fontFamily = resolveTabFontFamily(properties)

    // Text decoration ("none", "underline", "line-through")
    val textDecorationStr = PrimitiveHelpers.jsonString(properties, "tabTextDecoration", "none")
    // Any value other than the two listed, including misspellings, renders without decoration.
    val textDecoration = when (textDecorationStr) {
        "underline" -> TextDecoration.Underline
        "line-through" -> TextDecoration.LineThrough
        else -> TextDecoration.None
    }

    // Padding, with default 10 vertical / 16 horizontal
    val defaultPaddingH = 16f
    // Arguments are passed in top, right, bottom, left order, so vertical, horizontal, vertical,
    // horizontal gives 10/16/10/16.
    val defaultPaddingV = 10f
    // tabPadding is resolved as a spacing value, so one entry may set all four sides at once.
    val resolvedPadding = extractSpacingValue(
        properties["tabPadding"],
        defaultPaddingV, defaultPaddingH, defaultPaddingV, defaultPaddingH
    )

    // Font size
    val fontSize = extractUnitValue(properties["tabFontSize"], 14f)

    // Line height ratio
    val lineHeight = extractUnitValue(properties["tabLineHeight"], 1.5f)

    // Letter spacing
    val letterSpacing = extractUnitValue(properties["tabLetterSpacing"], 0f)

    // Text transform
    val textTransform = PrimitiveHelpers.jsonString(properties, "tabTextTransform", "none")

    // Border radius (default 8)
    val borderRadius = extractUnitValue(properties["tabBorderRadius"], 8f).dp

    // List border radius (default 10)
    val listBorderRadius = extractUnitValue(properties["tabListBorderRadius"], 10f).dp

    // Gap between tabs (default 4)
    val tabGap = extractUnitValue(properties["tabGap"], 4f).dp

    // Every field is filled, so later code never sees a missing style value; the padding floats
    // are converted to dp here.
    return TabHeaderStyle(
        activeBgBrush = activeBgBrush,
        inactiveBgBrush = inactiveBgBrush,
        activeTextColor = activeTextColor,
        inactiveTextColor = inactiveTextColor,
        disabledTextColor = disabledTextColor,
        disabledFillBrush = disabledFillBrush,
        tabListBgBrush = tabListBgBrush,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        lineHeight = lineHeight,
        letterSpacing = letterSpacing,
        textTransform = textTransform,
        textDecoration = textDecoration,
        borderRadius = borderRadius,
        listBorderRadius = listBorderRadius,
        paddingTop = resolvedPadding.top.dp,
        paddingRight = resolvedPadding.right.dp,
        paddingBottom = resolvedPadding.bottom.dp,
        paddingLeft = resolvedPadding.left.dp,
        gap = tabGap,
        borderColor = borderColor,
        indicatorColor = indicatorColor
    )
}

/**
 * Extract tab data from children.
 * Each tab child has label, icon and disabled properties.
 */
private fun extractTabDataFromChildren(children: List<PaywallComponent>): List<TabData> {
    // The position in the list, not the tab-N number, drives the default label, so the first tab
    // is "Tab 1".
    return children.mapIndexed { index, component ->
        val labelProp = component.properties["label"]?.jsonPrimitive?.contentOrNull
        // The label is chosen in this order: the label property, then the component name, then
        // "Tab N" with a 1-based N.
        val label = labelProp
            ?: component.name
            ?: "Tab ${index + 1}"

        // An icon name that IconMapper cannot resolve is kept here but draws nothing later.
        val icon = component.properties["icon"]?.jsonPrimitive?.contentOrNull
        val disabledProp = component.properties["disabled"]
        // A missing or non-boolean disabled value makes the tab enabled.
        val disabled = disabledProp?.jsonPrimitive?.booleanOrNull ?: false

        // One TabData per child in the same order, so TabData index i always matches
        // effectiveTabChildren index i.
        TabData(
            label = label,
            icon = icon,
            disabled = disabled
        )
    }
}

/**
 * Apply text transform to a string.
 * Supports 4 values: none, uppercase, lowercase, capitalize.
 */
private fun applyTextTransform(text: String, transform: String): String {
    // Any transform other than the three listed, including "none", returns the text unchanged.
    return when (transform) {
        "uppercase" -> text.uppercase()
        "lowercase" -> text.lowercase()
        "capitalize" -> text.split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }
        else -> text
    }
}

// -- Tab header row composable --

/**
 * Tab header row with variants underline, boxed and a default pill style.
 * Supports alignment (stretch/start/center/end), sizing (equal/fixed/auto),
 * overflow behavior (scroll/wrap), and icon positioning.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TabHeaderRow(
    tabs: List<TabData>,
    currentTab: Int,
    headerStyle: TabHeaderStyle,
    variant: String,
    tabAlignment: String,
    tabSizing: String,
    fixedTabWidth: Dp,
    overflowBehavior: String,
    iconPosition: String,
    onTabSelect: (Int) -> Unit
) {
    // Container styling per variant
    val containerModifier = when (variant) {
        "underline" -> Modifier
            .fillMaxWidth()
            .drawBehind {
                // Bottom border line
                val strokeWidth = 1.dp.toPx()
                // The 1dp line is centered half a stroke above the bottom edge, so it stays within
                // the container's bounds.
                drawLine(
                    color = headerStyle.borderColor,
                    start = Offset(0f, size.height - strokeWidth / 2),
                    end = Offset(size.width, size.height - strokeWidth / 2),
                    strokeWidth = strokeWidth
                )
            }
        "boxed" -> Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(headerStyle.listBorderRadius))
            .background(headerStyle.tabListBgBrush)
            .border(1.dp, headerStyle.borderColor, RoundedCornerShape(headerStyle.listBorderRadius))
            .padding(4.dp)
        else -> Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(headerStyle.listBorderRadius))
            .background(headerStyle.tabListBgBrush)
            .padding(4.dp)
    }

    // Wrapping uses FlowRow, so tabAlignment is not read on this path and spacing is always
    // headerStyle.gap in both directions.
    if (overflowBehavior == "wrap") {
        // FlowRow for wrapping behavior
        FlowRow(
            modifier = containerModifier,
            horizontalArrangement = Arrangement.spacedBy(headerStyle.gap),
            verticalArrangement = Arrangement.spacedBy(headerStyle.gap)
        ) {
            // The same index is used for selection and for onTabSelect, matching the order of
            // effectiveTabChildren.
            tabs.forEachIndexed { index, tab ->
                val isSelected = currentTab == index
                // Only "fixed" sets a width when wrapping; "equal" and "auto" both leave tabs at
                // content width.
                val tabModifier = if (tabSizing == "fixed") {
                    Modifier.width(fixedTabWidth)
                } else {
                    Modifier
                }
                TabItem(
                    tab = tab,
                    isSelected = isSelected,
                    headerStyle = headerStyle,
                    variant = variant,
                    iconPosition = iconPosition,
                    modifier = tabModifier,
                    onClick = {
                        if (!tab.disabled) {
                            // Disabled tabs are also non-clickable in TabItem; this check keeps
                            // them from selecting even if onClick is invoked.
                            onTabSelect(index)
                        }
                    }
                )
            }
        }
    } else {
        // Row with scroll or default behavior
        val rowModifier = if (overflowBehavior == "scroll") {
            // Scrolling is added after the container's padding and background, so these stay fixed
            // while the tabs scroll inside them.
            containerModifier.then(Modifier.horizontalScroll(rememberScrollState()))
        } else {
            containerModifier
        }

        // The first match wins. With sizing "equal" or alignment "stretch", tabs are spread evenly
        // and headerStyle.gap is not used; otherwise tabs are packed at the given side, separated
        // by gap.
        val horizontalArrangement = when {
            tabSizing == "equal" || tabAlignment == "stretch" -> Arrangement.SpaceEvenly
            tabAlignment == "start" -> Arrangement.spacedBy(headerStyle.gap, Alignment.Start)
            // Any alignment other than start, end or stretch, including "center", packs the tabs
            // in the middle.
            tabAlignment == "end" -> Arrangement.spacedBy(headerStyle.gap, Alignment.End)
            else -> Arrangement.spacedBy(headerStyle.gap, Alignment.CenterHorizontally)
        }

        Row(
            modifier = rowModifier,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.Top
        ) {
            // Tabs are laid out in list order, and currentTab is compared by position, so index 0
            // is the leftmost tab.
            tabs.forEachIndexed { index, tab ->
                val isSelected = currentTab == index
                // With "equal", each tab takes an equal share of the row width, for example 3 tabs
                // get a third each.
                val tabModifier = when (tabSizing) {
                    "equal" -> Modifier.weight(1f)
                    "fixed" -> Modifier.width(fixedTabWidth)
                    else -> Modifier // "auto" -- content width
                }
                // The modifier chosen here is placed ahead of TabItem's own clip, background and
                // padding.
                TabItem(
                    tab = tab,
                    isSelected = isSelected,
                    headerStyle = headerStyle,
                    variant = variant,
                    iconPosition = iconPosition,
                    modifier = tabModifier,
                    onClick = {
                        if (!tab.disabled) {
                            onTabSelect(index)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Individual tab item in the header.
 * Renders an icon and/or label based on iconPosition,
 * with variant-specific styling.
 */
@Composable
private fun TabItem(
    tab: TabData,
    isSelected: Boolean,
    headerStyle: TabHeaderStyle,
    variant: String,
    iconPosition: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Background: disabled overrides all other states
    val bgBrush = when {
        // The order of checks makes disabled win over selected, so a disabled current tab still
        // shows the disabled fill.
        tab.disabled -> headerStyle.disabledFillBrush
        isSelected -> headerStyle.activeBgBrush
        else -> headerStyle.inactiveBgBrush
    }

    // Text color: disabled overrides all other states
    val textColor = when {
        // With the default disabled color at 50% alpha and the 50% alpha layer below, disabled
        // text ends up at about a quarter of the muted foreground's opacity.
        tab.disabled -> headerStyle.disabledTextColor
        isSelected -> headerStyle.activeTextColor
        else -> headerStyle.inactiveTextColor
    }

    // The underline variant uses square corners, so no tab background is rounded; the other
    // variants use tabBorderRadius.
    val shape = when (variant) {
        "underline" -> RoundedCornerShape(0.dp)
        else -> RoundedCornerShape(headerStyle.borderRadius)
    }

    // Underline variant gets a bottom border indicator for active tab
    val indicatorModifier = if (variant == "underline" && isSelected) {
        // Only the selected tab in the underline variant draws a 2dp indicator, twice the
        // container's 1dp base line.
        Modifier.drawBehind {
            val strokeWidth = 2.dp.toPx()
            // The line is drawn half its width above the bottom edge, so the full stroke stays
            // inside the tab's bounds.
            drawLine(
                color = headerStyle.indicatorColor,
                start = Offset(0f, size.height - strokeWidth / 2),
                end = Offset(size.width, size.height - strokeWidth / 2),
                strokeWidth = strokeWidth
            )
        }
    } else {
        Modifier
    }

    // Disabled tabs render at 50% opacity
    val disabledAlpha = if (tab.disabled) 0.5f else 1f

    // Order matters. The clip comes before the background so the fill takes the rounded shape. The
    // alpha comes after the background, so the fade covers the indicator, the ripple and the
    // content. The padding comes last, so the click area and the indicator include it.
    val tabModifier = modifier
        .clip(shape)
        .background(bgBrush)
        .alpha(disabledAlpha)
        .then(indicatorModifier)
        .clickable(enabled = !tab.disabled, onClick = onClick)
        .padding(
            start = headerStyle.paddingLeft,
            top = headerStyle.paddingTop,
            end = headerStyle.paddingRight,
            bottom = headerStyle.paddingBottom
        )

    Box(
        modifier = tabModifier,
        contentAlignment = Alignment.Center
    ) {
        // Each branch decides whether the icon, the label or both are shown and where the icon
        // goes relative to the label.
        when (iconPosition) {
            "top" -> {
                // The top layout stacks the icon above the label with 4dp between them, both
                // centered horizontally.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (tab.icon != null) {
                        // The icon is drawn at the label's font size in dp, so a 14 font size
                        // gives a 14dp icon.
                        TabIcon(tab.icon, headerStyle.fontSize, textColor)
                    }
                    if (iconPosition != "only") {
                        TabLabel(tab.label, headerStyle, textColor, isSelected)
                    }
                }
            }
            "only" -> {
                // With "only", the label is shown just when no icon name is set; a name that
                // IconMapper doesn't know draws nothing and leaves only the padding.
                if (tab.icon != null) {
                    TabIcon(tab.icon, headerStyle.fontSize, textColor)
                } else {
                    TabLabel(tab.label, headerStyle, textColor, isSelected)
                }
            }
            else -> {
                // "left" and "right"
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left and right share one Row with 6dp spacing; the icon goes on the left or
                    // right of the label according to the position.
                    if (iconPosition == "left" && tab.icon != null) {
                        TabIcon(tab.icon, headerStyle.fontSize, textColor)
                    }
                    // The label always appears in this branch, so unknown positions still show
                    // text.
                    TabLabel(tab.label, headerStyle, textColor, isSelected)
                    if (iconPosition == "right" && tab.icon != null) {
                        TabIcon(tab.icon, headerStyle.fontSize, textColor)
                    }
                }
            }
        }
    }
}

/**
 * Looks up a vector by name and draws it as a decorative icon (no content description) at size dp,
 * tinted to match the label; a name IconMapper doesn't resolve draws nothing.
 */
@Composable
private fun TabIcon(iconName: String, size: Float, tint: Color) {
    IconMapper.getMaterialIcon(iconName)?.let { icon ->
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size.dp),
            tint = tint
        )
    }
}

/**
 * Draws the tab text with the header style. The configured weight applies only to the selected
 * tab, and others always use Medium. Line height is fontSize times the ratio, so 14 × 1.5 gives
 * 21.sp.
 */
@Composable
private fun TabLabel(
    label: String,
    headerStyle: TabHeaderStyle,
    textColor: Color,
    isSelected: Boolean
) {
    // The transform only changes the displayed text, so TabData.label is left as it is.
    val transformedLabel = applyTextTransform(label, headerStyle.textTransform)

    Text(
        text = transformedLabel,
        color = textColor,
        fontSize = headerStyle.fontSize.sp,
        fontWeight = if (isSelected) headerStyle.fontWeight else FontWeight.Medium,
        fontFamily = headerStyle.fontFamily,
        letterSpacing = headerStyle.letterSpacing.sp,
        textDecoration = headerStyle.textDecoration,
        lineHeight = (headerStyle.fontSize * headerStyle.lineHeight).sp
    )
}
