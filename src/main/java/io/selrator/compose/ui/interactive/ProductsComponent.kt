/*
 * Picks a horizontal or vertical layout for a paywall products component from its type string.
 * Both layouts forward every argument unchanged to ProductsComponentInternal and differ only in
 * the horizontal flag they set, so a new layout option belongs in that shared call.
 */
package io.selrator.compose.ui.interactive

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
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
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.ThemeColors
import io.selrator.compose.ui.UnitValueResolver
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.compose.ui.rememberViewportDimensions
import io.selrator.core.ProductSelectionBridge
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.Appearance
import io.selrator.core.models.PackageInfo
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.Size
import io.selrator.core.models.SizeValue
import io.selrator.core.models.UnitValue
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "ProductsComponent"

/**
 * The entry point for products components when the caller does not already know the orientation.
 */
@Composable
fun ProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Lowercasing and turning hyphens into underscores makes "Horizontal-Products" and
    // "horizontal_products" both match the first branch.
    when (component.type.lowercase().replace("-", "_")) {
        "horizontal_products" -> {
            HorizontalProductsComponent(
                component = component,
                configuration = configuration,
                modifier = modifier,
                onAction = onAction,
                variableResolver = variableResolver
            )
        }
        else -> {
            // Any other type, including an empty or misspelled one, falls back to the vertical
            // layout rather than failing.
            VerticalProductsComponent(
                component = component,
                configuration = configuration,
                modifier = modifier,
                onAction = onAction,
                variableResolver = variableResolver
            )
        }
    }
}

/**
 * Vertical products component
 */
@Composable
fun VerticalProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Passing horizontal = false is the only difference from HorizontalProductsComponent.
    ProductsComponentInternal(
        component = component,
        configuration = configuration,
        isHorizontal = false,
        modifier = modifier,
        onAction = onAction,
        variableResolver = variableResolver
    )
}

/**
 * Horizontal products component
 */
@Composable
fun HorizontalProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Passing horizontal = true here is what the type check in ProductsComponent selects for
    // "horizontal_products".
    ProductsComponentInternal(
        component = component,
        configuration = configuration,
        isHorizontal = true,
        modifier = modifier,
        onAction = onAction,
        variableResolver = variableResolver
    )
}

/*
 * Draws a circular radio-style selection indicator as a stateless private composable. The caller
 * passes the selected flag and colors, and each recomposition picks either a filled circle with a
 * check mark or an empty ring.
 */
// Round selector: filled with a check mark when selected, outlined otherwise.
@Composable
private fun RadioIndicator(
    isSelected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    checkColor: Color,
    size: Dp = 22.dp
) {
    // The 12dp end padding comes before size, so the indicator always takes size plus 12dp of
    // width; with the 22dp default that is 34dp.
    Box(
        modifier = Modifier
            .padding(end = 12.dp)
            .size(size),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            // The shadow has clip = false and comes before clip(CircleShape), so the 1dp shadow is
            // not cut off and only the fill is clipped to the circle.
            Box(
                modifier = Modifier
                    .size(size)
                    .shadow(1.dp, CircleShape, clip = false)
                    .clip(CircleShape)
                    .background(selectedColor),
                contentAlignment = Alignment.Center
            ) {
                // The canvas stays 14dp whatever size is, and contentAlignment centers it in the
                // circle.
                Canvas(Modifier.size(14.dp)) {
                    // Check mark; this.size is the canvas size, not the indicator's Dp size
                    val stroke = 2.25f
                    // The stroke width is in pixels, not dp, so the stroke looks thinner on denser
                    // screens.
                    drawLine(
                        checkColor,
                        start = androidx.compose.ui.geometry.Offset(this.size.width * 0.18f, this.size.height * 0.55f),
                        end = androidx.compose.ui.geometry.Offset(this.size.width * 0.42f, this.size.height * 0.78f),
                        strokeWidth = stroke,
                        cap = androidx.compose.ui.graphics.StrokeCap.Round
                    )
                    // This stroke starts at the end point of the first one, so together they form
                    // one joined check mark.
                    drawLine(
                        checkColor,
                        start = androidx.compose.ui.geometry.Offset(this.size.width * 0.42f, this.size.height * 0.78f),
                        end = androidx.compose.ui.geometry.Offset(this.size.width * 0.85f, this.size.height * 0.25f),
                        strokeWidth = stroke,
                        cap = androidx.compose.ui.graphics.StrokeCap.Round
                    )
                }
            }
        } else {
            // The unselected state is only a 2dp ring with no fill, so the parent background shows
            // through.
            Box(
                modifier = Modifier
                    .size(size)
                    .border(2.dp, unselectedColor, CircleShape)
            )
        }
    }
}

/*
 * Fills paywall components with a package's display text and formats the prices, billing periods
 * and package-type labels that text uses. injectPackageData walks a component tree recursively,
 * picks each node's text from its role, and writes it into the node's "text" property, calling the
 * formatting helpers for prices and periods. parseIsoDuration feeds formatProductPeriodOrIso,
 * which in turn falls back to the fixed label table in formatProductPeriod. extractOverlays
 * separately splits a child list into role-tagged overlay children and the rest.
 */
/**
 * Pulls the badge, checkmark and radio-indicator children (matched by role) out of
 * `children`; the remaining children are returned separately.
 */
private fun extractOverlays(children: List<PaywallComponent>): OverlayExtraction {
    // An empty list yields no overlays and an empty body.
    if (children.isEmpty()) return OverlayExtraction(null, null, null, emptyList())
    // Only the first child carrying each role is taken; the role may come from the field or from
    // the "role" entry in properties.
    val badge = children.firstOrNull {
        it.role == "badge" || it.properties["role"]?.jsonPrimitive?.contentOrNull == "badge"
    }
    val checkmark = children.firstOrNull {
        it.role == "checkmark" || it.properties["role"]?.jsonPrimitive?.contentOrNull == "checkmark"
    }
    val radioIndicator = children.firstOrNull {
        it.role == "radio-indicator" || it.properties["role"]?.jsonPrimitive?.contentOrNull == "radio-indicator"
    }
    // The body keeps the remaining children in their original order, compared by equality against
    // the three picked overlays.
    val body = children.filter { it != badge && it != checkmark && it != radioIndicator }
    return OverlayExtraction(badge, checkmark, radioIndicator, body)
}

// ----------------------------------------------------------------------------
// Period formatting helpers
// ----------------------------------------------------------------------------

/**
 * Parse an ISO 8601 duration string (e.g. "P1W", "P1M", "P3M", "P6M", "P1Y") and return its
 * count and unit, e.g. (1, "month"), (1, "year"), (3, "month").
 *
 * Returns null if the string is not a valid ISO duration.
 */
fun parseIsoDuration(duration: String): Pair<Int, String>? {
    try {
        // Trimming and uppercasing lets lowercase input such as "p1m" match the pattern.
        val clean = duration.trim().uppercase()
        if (!clean.startsWith("P")) return null
        // Every part is optional, so a bare "P" matches with all groups null and ends in the else
        // branch as null.
        val pattern = Pattern.compile(
            """^P(?:(\d+)Y)?(?:(\d+)M)?(?:(\d+)W)?(?:(\d+)D)?$"""
        )
        val matcher = pattern.matcher(clean)
        if (matcher.matches()) {
            val years = matcher.group(1)
            val months = matcher.group(2)
            val weeks = matcher.group(3)
            val days = matcher.group(4)
            // Only one unit is returned, checked from largest to smallest, so "P1Y6M" gives (1,
            // "year") and the months are dropped.
            return when {
                years != null -> Pair(years.toInt(), "year")
                months != null -> Pair(months.toInt(), "month")
                weeks != null -> Pair(weeks.toInt(), "week")
                days != null -> Pair(days.toInt(), "day")
                else -> null
            }
        }
    } catch (e: Exception) {
        // A digit run too large for Int makes toInt throw; it is logged here and the function
        // returns null.
        Log.e(TAG, "Failed to parse ISO duration: $duration", e)
    }
    return null
}

/**
 * Format a period value that may be an ISO 8601 duration or a short label into a human-readable
 * string. Handles both cases:
 *   - ISO duration: "P1W" → "/week", "P1M" → "/month", "P3M" → "/3 months"
 *   - Short label:  "p1w" → "/week", "month" → "/month"
 *
 * For ISO durations, this produces full interval text (e.g. "3 months") rather than single-char
 * abbreviations (e.g. "3M").
 */
fun formatProductPeriodOrIso(period: String): String {
    // Values not starting with P, such as "month", go straight to the label table.
    if (!period.startsWith("P", ignoreCase = true)) {
        return formatProductPeriod(period)
    }
    val parsed = parseIsoDuration(period)
    if (parsed != null) {
        val (value, unit) = parsed
        // "P3M" parses to (3, "month") and becomes "/3 months"; "P1W" becomes "/week".
        return if (value == 1) "/$unit" else "/$value ${unit}s"
    }
    // A P-string the pattern rejects, such as "P1H", still gets the table lookup and otherwise
    // comes out as "/P1H".
    return formatProductPeriod(period)
}

// ============================================================================
//  Data Injection
// ============================================================================

fun injectPackageData(
    component: PaywallComponent,
    packageInfo: PackageInfo,
    segmentLabelText: String? = null
): PaywallComponent {
    // The role field wins over a "role" entry in properties.
    val role = component.role
        ?: component.properties["role"]?.jsonPrimitive?.contentOrNull
    // Text-typed components are treated like segment labels as well.
    val isSegmentLabel = role == "segment-label" ||
        component.type == "text"
    // The segment label replaces the text only when one is passed; otherwise the role picks a
    // package field, and unknown roles give null.
    val resolvedText = when {
        segmentLabelText != null && isSegmentLabel -> segmentLabelText
        else -> when (role) {
            "product-title", "title" -> packageInfo.displayName
                ?: getPackageTypeLabel(packageInfo.packageType)
            "product-description", "description" -> packageInfo.description
            "product-price", "price" ->
                packageInfo.priceString
                    ?: (packageInfo.price?.let { formatProductPrice(it) })
            "product-intro-price", "intro-price" -> packageInfo.introPrice
            "product-period", "period" ->
                packageInfo.period?.let { formatProductPeriod(it) }
            "product-intro-period", "intro-period" ->
                packageInfo.introPeriod?.let { formatProductPeriodOrIso(it) }
            "free-trial", "product-free-trial" ->
                packageInfo.freeTrialPeriod?.let { formatProductPeriodOrIso(it) }
            "product-id" -> packageInfo.productId ?: packageInfo.identifier
            "discount-percent", "product-discount-percent" -> run {
                // Worked case: price 9.99 and intro 4.99 give 5 / 9.99 × 100 = 50.05, truncated to
                // "50%"; a result of 0 or below gives null.
                val regular = packageInfo.price
                val intro = packageInfo.introPriceRaw
                if (regular != null && intro != null && regular > 0 && intro >= 0) {
                    val pct = (((regular - intro) / regular) * 100).toInt()
                    if (pct > 0) "$pct%" else null
                } else null
            }
            else -> null
        }
    }

    // With no resolved text the existing properties, including any prior "text", are kept
    // unchanged.
    val updatedProperties = if (resolvedText != null) {
        component.properties.toMutableMap().apply {
            this["text"] = JsonPrimitive(resolvedText)
        }
    } else {
        component.properties
    }

    // The same package and segment label flow into every descendant.
    val updatedChildren = component.children?.map {
        injectPackageData(it, packageInfo, segmentLabelText)
    }

    // Because map always builds a new list, the original instance is returned only when there are
    // no children and no text was resolved.
    return if (updatedProperties === component.properties && updatedChildren === component.children) {
        component
    } else {
        component.copy(
            properties = updatedProperties,
            children = updatedChildren
        )
    }
}

// ============================================================================
//  Formatting
// ============================================================================

fun formatProductPrice(price: Double): String {
    return try {
        // The currency symbol and grouping follow the device's default locale.
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        format.format(price)
    } catch (e: Exception) {
        // Currency formatter failed; fall back to a plain dollar-formatted price.
        Log.w(TAG, "Currency formatter failed; using fallback price: ${e.message}")
        "$" + String.format("%.2f", price)
    }
}

/**
 * Looks up the lowercased period; "lifetime" maps to an empty suffix, and unknown values keep
 * their original case, so "Daily" gives "/Daily".
 */
fun formatProductPeriod(period: String): String {
    val periodLabels = mapOf(
        "p1w" to "/week",
        "p1m" to "/month",
        "p3m" to "/3 months",
        "p6m" to "/6 months",
        "p1y" to "/year",
        "weekly" to "/week",
        "monthly" to "/month",
        "quarterly" to "/3 months",
        "annual" to "/year",
        "yearly" to "/year",
        "year" to "/year",
        "month" to "/month",
        "week" to "/week",
        "lifetime" to ""
    )

    val key = period.lowercase()
    return periodLabels[key] ?: "/$period"
}

fun getPackageTypeLabel(packageType: String?): String {
    // A missing type gets the generic label "Package".
    if (packageType == null) return "Package"

    val typeLabels = mapOf(
        "\$rc_annual" to "Annual",
        "\$rc_monthly" to "Monthly",
        "\$rc_weekly" to "Weekly",
        "\$rc_lifetime" to "Lifetime",
        "\$rc_six_month" to "6 Month",
        "\$rc_three_month" to "3 Month",
        "annual" to "Annual",
        "monthly" to "Monthly",
        "weekly" to "Weekly",
        "lifetime" to "Lifetime"
    )

    // The lookup is case-sensitive; an unmatched type only has its first character uppercased, so
    // "custom" becomes "Custom".
    return typeLabels[packageType] ?: packageType.replaceFirstChar { it.uppercase() }
}

/*
 * Produces rewritten copies of paywall component trees for use in product cards and never edits
 * the input in place. Every helper builds a new component with `copy` and recurses through
 * `children` where it needs to. The stripping helpers remove transform, background, shadow and
 * padding keys from property maps. `applySelectionState` walks a card's tree and toggles which
 * icons are visible according to whether the card is selected. It uses explicit roles in hybrid
 * mode and falls back to icon names otherwise, while the role detectors report whether any role is
 * declared anywhere in a tree.
 */
/**
 * Strip any transform/translate properties from all descendant components.
 */
private fun stripDescendantTransforms(comp: PaywallComponent): PaywallComponent {
  // Works on copied maps, so the caller's component keeps its transforms, and recursion clears the
  // same three keys at every depth.
  val sanitizedProperties = comp.properties.toMutableMap().apply {
    remove("translateX"); remove("translateY"); remove("transform")
  }
  // A null `selectedProperties` stays null rather than becoming an empty map.
  val sanitizedSelectedProperties = comp.selectedProperties?.toMutableMap()?.apply {
    remove("translateX"); remove("translateY"); remove("transform")
  }
  val sanitizedChildren = comp.children?.map { stripDescendantTransforms(it) }
  return comp.copy(
    properties = sanitizedProperties,
    selectedProperties = sanitizedSelectedProperties,
    children = sanitizedChildren
  )
}

/**
 * Sanitize a child component for use inside product cards.
 *
 * Strips background/shadow, transform and padding properties, keeps only the
 * opacity and shape of the appearance, strips the layout margin, and forces the
 * child width to "fill" with a "fit" height.
 */
private fun sanitizeProductChild(child: PaywallComponent): PaywallComponent {
  // The map is copied first, so the original child still holds these keys afterwards.
  val cleanedProps = child.properties.toMutableMap().apply {
    // Background/shadow
    remove("backgroundFill"); remove("cardBackgroundFill")
    remove("shadowPreset"); remove("cardShadowPreset")
    // Transform - children should not translate independently
    remove("translateX"); remove("translateY"); remove("transform")
    // Padding
    remove("padding"); remove("paddingTop"); remove("paddingRight")
    remove("paddingBottom"); remove("paddingLeft")
  }
  return child.copy(
    properties = cleanedProps,
    // Keep only opacity and shape from the appearance.
    appearance = Appearance(
      opacity = child.appearance.opacity,
      shape = child.appearance.shape
    ),
    // Strip margin but preserve the rest of the layout.
    layout = child.layout.copy(margin = null),
    // Force children to fill the card width
    size = Size(SizeValue.Text("fill"), SizeValue.Text("fit")),
    children = child.children
  )
}

private fun applySelectionState(
  component: PaywallComponent,
  isSelected: Boolean,
  isHybridMode: Boolean
): PaywallComponent {
  // The typed `role` field wins, and the string stored under the "role" property is used only when
  // that field is null.
  val role = component.role
    ?: component.properties["role"]?.jsonPrimitive?.contentOrNull

  if (isHybridMode) {
    // The icons swap with the selection: when isSelected is false, the "selected-icon" child gets
    // visible=false and the "unselected-icon" child gets visible=true. Any other child is
    // processed recursively.
    if (role == "radio-indicator" && component.type == "stack") {
      return component.copy(children = component.children?.map { child ->
        val childRole = child.role
          ?: child.properties["role"]?.jsonPrimitive?.contentOrNull
        when (childRole) {
          "selected-icon" -> withVisible(child, isSelected)
          "unselected-icon" -> withVisible(child, !isSelected)
          else -> applySelectionState(child, isSelected, isHybridMode)
        }
      })
    }
    // Returns at once, so the children of a checkmark are not visited.
    if (role == "checkmark") {
      return withVisible(component, isSelected)
    }
  }

  // Components with no matching hybrid role, and all components outside hybrid mode, fall through
  // to name-based detection.
  val children = component.children
  // Handle stacks that contain both selected and unselected radio icons
  if (component.type == "stack" && !children.isNullOrEmpty()) {
    val hasUnselectedIcon = children.any { child ->
      child.type == "icon" && isUnselectedRadioIconName(getComponentIconName(child))
    }
    val hasSelectedIcon = children.any { child ->
      child.type == "icon" && isSelectedRadioIconName(getComponentIconName(child))
    }
    // Both kinds must be present, so a stack holding only a "Check" icon is not toggled here and
    // is only recursed into by the generic branch below.
    if (hasUnselectedIcon && hasSelectedIcon) {
      return component.copy(children = children.map { child ->
        val iconName = getComponentIconName(child)
        when {
          child.type == "icon" && isSelectedRadioIconName(iconName) ->
            withVisible(child, isSelected)
          child.type == "icon" && isUnselectedRadioIconName(iconName) ->
            withVisible(child, !isSelected)
          else -> applySelectionState(child, isSelected, isHybridMode)
        }
      })
    }
  }

  if (!children.isNullOrEmpty()) {
    return component.copy(children = children.map { child ->
      applySelectionState(child, isSelected, isHybridMode)
    })
  }

  // Leaves, and stacks with empty children, come back unchanged.
  return component
}

private fun withVisible(component: PaywallComponent, v: Boolean): PaywallComponent {
  // Writes both the property entry and the typed `visible` field, so a reader of either one sees
  // the same state.
  val newProps = HashMap(component.properties)
  newProps["visible"] = JsonPrimitive(v)
  return component.copy(properties = newProps, visible = v)
}

/**
 * Extracts the iconName value from the component's properties, unwrapping the
 * JsonPrimitive. Raw `JsonElement.toString()` would include JSON quotes
 * (`"CheckCircleIcon"`), so comparisons against plain names would never match.
 * Use `contentOrNull` to get the plain string value.
 */
private fun getComponentIconName(c: PaywallComponent): String? {
  // A missing or non-JSON iconName yields null, and null matches neither name set.
  val raw = c.properties["iconName"] ?: return null
  return raw.jsonPrimitive.contentOrNull
}

private fun isSelectedRadioIconName(name: String?): Boolean {
  // Matching is exact and case-sensitive, so "checkcircle" counts as neither selected nor
  // unselected.
  return name in setOf("CheckCircle", "CheckCircle2", "CheckCircleIcon", "Check")
}

private fun isUnselectedRadioIconName(name: String?): Boolean {
  return name in setOf("Circle", "CircleOutline", "CircleIcon")
}

private fun hasHybridChildren(children: List<PaywallComponent>): Boolean {
  // Returns true when any child carries a role, either directly or somewhere deeper in its
  // subtree.
  return children.any { child ->
    val role = child.role
      ?: child.properties["role"]?.jsonPrimitive?.contentOrNull
    role != null || hasChildWithRole(child)
  }
}

private fun hasChildWithRole(component: PaywallComponent): Boolean {
  // A null or empty children list gives false, which also ends the recursion at the leaves.
  return component.children?.any { child ->
    child.role != null
      || child.properties["role"]?.jsonPrimitive?.contentOrNull != null
      || hasChildWithRole(child)
  } ?: false
}

/*
 * Renders a product picker: it resolves which configured packages the cards stand for, pairs them
 * by position with the component's children, and shows the cards in a LazyRow or a Column. The
 * selected index lives in a local int state. That state is seeded from best-offer auto-selection
 * or a default and kept in step with PaywallStateManager under a key scoped to this component. On
 * every change the selection is pushed out as a global index, per-child isSelected flags and the
 * selected product id. A second effect registers every child's product id with
 * ProductSelectionBridge, whatever the selection is. Both layouts hand the same state holder and
 * state key to the card renderers.
 */
// Lays out the product cards: binds packages to children, keeps the selected index in
// state, runs the side effects that sync that state, and chooses a row or a column.
@Composable
private fun ProductsComponentInternal(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    isHorizontal: Boolean,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    val props = component.properties
    val allChildren = component.children ?: emptyList()
    // Packages are looked up only when this flag is set; when it is unset the children are used as
    // authored.
    val bindToPackages = PrimitiveHelpers.jsonBool(props, "bindToPackages", false)
    val packageIdentifiers = PrimitiveHelpers.extractStringArray(props, "packageIdentifiers")
    val packages = if (bindToPackages) {
        if (packageIdentifiers.isNotEmpty()) {
            // Each identifier takes the first package whose identifier or productId equals it, and
            // unmatched identifiers are dropped. For example, ["a","x","b"] with no "x" package
            // gives two packages, so "b" pairs with the second child.
            packageIdentifiers.mapNotNull { identifier ->
                configuration.packages?.firstOrNull {
                    it.identifier == identifier || it.productId == identifier
                }
            }
        } else {
            // With binding on but no identifiers listed, every configured package is used in
            // configuration order, and a null package list counts as empty.
            configuration.packages ?: emptyList()
        }
    } else {
        emptyList()
    }

    // ── Child Filtering & Mapping ────────────────────────────────────────
    val rawChildren = if (bindToPackages && packages.isNotEmpty()) {
        // The bound path runs only when at least one package resolved; an empty result falls
        // through to the unbound path below.
        BindingDiagnostics.logSuccess(
            componentId = component.id,
            boundCount = packages.size,
            authoredCount = allChildren.size,
            filter = packageIdentifiers
        )
        // Children are truncated to the package count and paired by position. For example, 3
        // packages and 5 children keep only the first 3 children. Visibility is not filtered on
        // this path.
        allChildren.take(packages.size).mapIndexed { i, child ->
            val pkg = packages.getOrNull(i)
            if (pkg != null) injectPackageData(child, pkg) else child
        }
    } else {
        // Failure is logged only when binding was requested, not when binding is simply off.
        if (bindToPackages) {
            BindingDiagnostics.logFailure(
                componentId = component.id,
                offeringPackageCount = configuration.packages?.size ?: 0,
                filter = packageIdentifiers,
                authoredCount = allChildren.size
            )
        }
        // Hidden children are removed, so every index used for selection counts visible children
        // only.
        allChildren.filter { it.visible }
    }
    
    // Memoize children list so it is only replaced when rawChildren changes
    val children = remember(rawChildren) {
        // Remember keys are compared by equality, so an equal list rebuilt on recomposition keeps
        // the earlier instance.
        rawChildren
    }

    // Theme colors from the composition
    val themeColors = io.selrator.compose.ui.LocalThemeColors.current

    // Layout gaps from layout
    val layout = component.layout
    // An explicit "gap" property takes precedence over any layout gap.
    val gap = if (props.containsKey("gap")) {
        PrimitiveHelpers.jsonFloat(props, "gap", 12f)
    } else {
        // A row uses columnGap and a column uses rowGap, each falling back to gap, then the
        // container fallback, then 12. For example, a column with rowGap null and gap 8 spaces
        // cards by 8dp.
        val gapVal = if (isHorizontal) layout.columnGap ?: layout.gap else layout.rowGap ?: layout.gap
        gapVal?.value ?: io.selrator.compose.ui.containers.ContainerHelpers.parseGapFallback(component)?.value ?: 12f
    }

    // Properties from JSON
    val defaultSelectedIndex = PrimitiveHelpers.jsonFloat(props, "defaultSelectedIndex", 0f).toInt()
    val enableSnapScrolling = PrimitiveHelpers.jsonBool(props, "enableSnapScrolling", true)
    val scrollToSelected = PrimitiveHelpers.jsonBool(props, "scrollToSelected", true)
    val showRadio = PrimitiveHelpers.jsonBool(props, "showRadio", true)
    val showBadge = PrimitiveHelpers.jsonBool(props, "showBadge", true)
    // Numeric properties are read as floats and truncated by toInt, so 1.9 becomes 1.
    val badgeProductIndex = PrimitiveHelpers.jsonFloat(props, "badgeProductIndex", 0f).toInt()

    // Detect hybrid mode from the children
    val isHybridMode = remember(children) {
        // Recomputed only when the children list changes.
        hasHybridChildren(children)
    }

    // State management
    // Each products component only manages its own state: element:{id}.selectedIndex
    val stateKey = "element:${component.id}.selectedIndex"
    
    // Bind to trial eligibility and configuration for auto-selection
    val trialEligibility = io.selrator.compose.ui.LocalTrialEligibility.current
    val eligibilityOverride = io.selrator.compose.ui.LocalEligibilityOverride.current
    val appStoreIntegration = configuration.appStoreIntegration
    
    // Compute best offer index for auto-selection
    val autoSelectedIndex = remember(packages, appStoreIntegration, trialEligibility, eligibilityOverride) {
        // Auto-selection is considered only for bound packages, whose positions match the
        // children's positions.
        if (bindToPackages && packages.isNotEmpty()) {
            // Convert trialEligibility map to Map<String, Boolean> for BestOfferRanker
            val eligibilityMap = trialEligibility?.mapValues { it.value.isEligible } ?: emptyMap()
            // The ranking is always computed when bound, but its result is used only when
            // autoSelectBestOffer is true. A missing eligibility map is passed as empty.
            val bestOfferIndex = BestOfferRanker.selectBestOfferIndex(packages, configuration.appStoreIntegration, eligibilityMap, eligibilityOverride)
            if (configuration.appStoreIntegration?.autoSelectBestOffer == true) {
                return@remember bestOfferIndex
            }
        }
        -1 // Use default selectedIndex if auto-selection not enabled
    }
    
    // -1 marks "no auto-selection"; for example, auto 2 gives 2, and auto -1 with default 1 gives
    // 1.
    val initialSelectedIndex = if (autoSelectedIndex >= 0) autoSelectedIndex else defaultSelectedIndex
    // Unkeyed remember seeds the state once, at first composition; later selection changes reach
    // it through the state manager or the cards.
    val selectedIndex = remember { mutableIntStateOf(initialSelectedIndex) }

    // Scroll state for snap scrolling
    val listState = rememberLazyListState()

    // Subscribe to the shared selection state
    LaunchedEffect(component.id) {
        // Subscribe to state changes
        PaywallStateManager.subscribe(stateKey) { value ->
            val newIndex = (value as? Number)?.toInt() ?: 0
            // Any stored value that is not a Number, including null, becomes index 0.
            selectedIndex.value = newIndex
        }
        
        // Get current state value
        val currentState = PaywallStateManager.getState<Any?>(stateKey) as Number?
        val currentIndex = currentState?.toInt() ?: initialSelectedIndex
        // A value already stored under this key takes precedence over the computed initial index.
        selectedIndex.value = currentIndex
        
        // Initialize state if not set
        if (PaywallStateManager.getState<Any?>(stateKey) == null) {
            // The initial index is written only when the key is absent, so an existing selection
            // is never overwritten here.
            PaywallStateManager.setState(stateKey, initialSelectedIndex)
        }
    }

    // Sync the selection to the state manager and scroll to the selected item
    LaunchedEffect(selectedIndex.value, children, packages) {
        // Sync selected state to StateManager, under this component's key and the global one; the
        // global one holds the bound package's position in the configuration's packages
        PaywallStateManager.setState(stateKey, selectedIndex.value)
        PaywallStateManager.setState(PaywallStateManager.SELECTED_INDEX_KEY, packages.getOrNull(selectedIndex.value)?.let { configuration.packages?.indexOf(it) } ?: selectedIndex.value)
        // Update all children selection states
        children.forEachIndexed { index, child ->
            val isSelected = index == selectedIndex.value
            // Each child gets its own flag. Exactly one flag is true when the index is in range,
            // and all are false otherwise.
            PaywallStateManager.setState("element:${child.id}.isSelected", isSelected)
        }
        
        // Scroll to selected item in horizontal mode
        if (isHorizontal && scrollToSelected && children.isNotEmpty() && selectedIndex.value in children.indices) {
            // Scrolling happens only for rows with scrollToSelected on and an in-range index. The
            // effect suspends here until the animation ends.
            listState.animateScrollToItem(selectedIndex.value)
        }
        
        // Update ProductSelectionBridge with the selected product ID
        if (selectedIndex.value in children.indices) {
            val selectedChild = children.getOrNull(selectedIndex.value)
            // The package is looked up at the same index as the child, which holds because the
            // bound children were paired by position.
            val selectedPackage = if (bindToPackages && packages.isNotEmpty()) {
                packages.getOrNull(selectedIndex.value)
            } else {
                null
            }
            // Get product ID from package if available, otherwise from child properties
            val productId = if (selectedPackage != null) {
                // productId is preferred, with the package identifier as the fallback.
                selectedPackage.productId ?: selectedPackage.identifier
            } else {
                // Unbound children supply their id through a "product-id" property read as string
                // content.
                selectedChild?.properties?.get("product-id")?.jsonPrimitive?.contentOrNull
            }
            // Nothing is published unless both a product id and a child exist, so an unresolvable
            // selection leaves the previous values in place.
            if (productId != null && selectedChild != null) {
                // Register with ProductSelectionBridge
                PaywallStateManager.setState("selected_product_id", productId)
                ProductSelectionBridge.registerProductId(selectedChild.id, productId)
            }
        }
    }
    
    // Register the product IDs of all children with ProductSelectionBridge
    LaunchedEffect(children, packages) {
        // Keyed only on children and packages, so this registration does not rerun when the
        // selection changes.
        children.forEachIndexed { index, child ->
            val pkg = if (bindToPackages && packages.isNotEmpty()) {
                packages.getOrNull(index)
            } else null
            val productId = if (pkg != null) {
                // Uses the same id precedence as the selection effect, so both effects register
                // the same id for a child.
                pkg.productId ?: pkg.identifier
            } else {
                child.properties["product-id"]?.jsonPrimitive?.contentOrNull
            }
            if (productId != null) {
                ProductSelectionBridge.registerProductId(child.id, productId)
            }
        }
    }

    // Fling behavior for snap scrolling (only matters in horizontal mode)
    val flingBehavior = if (enableSnapScrolling) {
        // The fling behavior is passed only to the LazyRow, so in column mode this choice has no
        // effect.
        rememberSnapFlingBehavior(lazyListState = listState)
    } else {
        androidx.compose.foundation.gestures.ScrollableDefaults.flingBehavior()
    }

    // Apply canonical layout properties to container
    val finalModifier = io.selrator.compose.ui.LayoutEngine.applyCanonicalProperties(
        modifier = modifier,
        component = component
    )

    // Width counts as auto when it is "auto", "fit" or "hug"
    val width = component.size.width
    // The match is case-insensitive, so "Fit" counts as auto; numeric widths never do.
    val widthIsAuto = width is SizeValue.Text && width.value.lowercase() in setOf("auto", "fit", "hug")

    // The orientation is fixed by the caller, which chooses between lazy, scrollable items and an
    // eager stack.
    if (isHorizontal) {
        // Horizontal scrolling layout
        LazyRow(
            modifier = finalModifier,
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(gap.dp),
            verticalAlignment = Alignment.Top,
            flingBehavior = flingBehavior
        ) {
            // The LazyRow receiver is passed as scope so the helper can add items to it.
            productsLazyRowContent(
                children = children,
                selectedIndexState = selectedIndex,
                themeColors = themeColors,
                isHorizontal = isHorizontal,
                isHybridMode = isHybridMode,
                stateKey = stateKey,
                onAction = onAction,
                component = component,
                showBadge = showBadge,
                badgeProductIndex = badgeProductIndex,
                showRadio = showRadio,
                configuration = configuration,
                variableResolver = variableResolver,
                lazyRowScope = this
            )
        }
    } else {
        // Vertical stacked layout - fill the width when the width is auto
        val columnModifier = if (widthIsAuto) finalModifier.fillMaxWidth() else finalModifier
        
        // Cards are centered horizontally and spaced by the same gap the row would use.
        Column(
            modifier = columnModifier,
            verticalArrangement = Arrangement.spacedBy(gap.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A Column composes every child at once, unlike LazyRow, which composes only the items
            // in view.
            children.forEachIndexed { index, child ->
                val isSelected = index == selectedIndex.value
                // isSelected is derived by reading the state value, so every card recomposes when
                // the selection changes.
                ProductCard(
                    themeColors = themeColors,
                    isHorizontal = isHorizontal,
                    isHybridMode = isHybridMode,
                    stateKey = stateKey,
                    onAction = onAction,
                    parentComponent = component,
                    selectedIndexState = selectedIndex,
                    showBadge = showBadge,
                    badgeProductIndex = badgeProductIndex,
                    showRadio = showRadio,
                    configuration = configuration,
                    variableResolver = variableResolver,
                    child = child,
                    index = index,
                    isSelected = isSelected
                )
            }
        }
    }
}

/*
 * Renders a list of selectable product cards inside a lazy list. productsLazyRowContent adds one
 * ProductCard per child to the caller's LazyListScope and works out each card's selection from one
 * shared MutableIntState, or marks every card selected in hybrid mode. ProductCard resolves
 * styling from the child's properties and its selectedAppearance, falling back to theme colors or
 * fixed defaults. It splits badge and radio overlays out of the children, injects an isSelected
 * property, and renders everything through ComponentView. Tapping a card writes its index into the
 * shared state and then reports stateKey and the index through onAction.
 */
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
    SelraTorLogger.d(TAG, "  selectedBackground=$selectedBackground")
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

    Log.d(TAG,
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

    Log.d(TAG,
        "ProductCard[$index] resolved padding: top=$paddingTop, bottom=$paddingBottom, " +
        "left=$paddingLeft, right=$paddingRight")

    // Extract badge and radio indicator children from the original child before processing
    val (badgeComponent, _, radioIndicatorFromChild, mainContentChildren) = extractOverlays(child.children.orEmpty())

    // Width from child.size is only used for horizontal scrolling cards
    val width = if (isHorizontal) {
        child.size.width.takeUnless { it == SizeValue.Text("fit") }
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
            // A horizontal card with no width in its size (the model's "fit") defaults to 160dp.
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

/** Result of extracting badge, checkmark, and radioIndicator overlay components from card children. */
internal data class OverlayExtraction(
    val badge: PaywallComponent?,
    val checkmark: PaywallComponent?,
    val radioIndicator: PaywallComponent?,
    val remainingChildren: List<PaywallComponent>,
)
