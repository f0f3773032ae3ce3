/*
 * Fills paywall components with a package's display text and formats the prices, billing periods
 * and package-type labels that text uses. injectPackageData walks a component tree recursively,
 * picks each node's text from its role, and writes it into the node's "text" property, calling the
 * formatting helpers for prices and periods. parseIsoDuration feeds formatProductPeriodOrIso,
 * which in turn falls back to the fixed label table in formatProductPeriod. extractOverlays
 * separately splits a child list into role-tagged overlay children and the rest.
 */
package io.selrator.compose.ui.interactive

import android.util.Log
import io.selrator.core.models.PackageInfo
import io.selrator.core.models.PaywallComponent
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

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
        Log.e("ProductsComponent", "Failed to parse ISO duration: $duration", e)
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
        Log.w("ProductsComponent", "Currency formatter failed; using fallback price: ${e.message}")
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
