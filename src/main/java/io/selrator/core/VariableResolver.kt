/*
 * Template variables for a paywall, and their substitution. A resolver holds one flat map of
 * dotted names to values, built (last source wins) from the config's own `variables`, device
 * info, the offering's packages with the selected one as `product.*`, and the host's runtime
 * params. Nested maps among config variables and params are flattened to dotted names, so
 * {"offer": {"expiresAt": "…"}} is `offer.expiresAt`.
 */
package io.selrator.core

import androidx.compose.ui.graphics.Color
import io.selrator.core.models.AppStoreIntegration
import io.selrator.core.models.IntroEligibilityOverride
import io.selrator.core.models.Offering
import io.selrator.core.models.OfferingPackage
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.PeriodUnit
import io.selrator.core.models.SubscriptionPeriod
import io.selrator.core.models.TrialEligibility
import io.selrator.managers.DeviceInfo
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves `${name}` placeholders against [variables].
 *
 * Variable names:
 * - the config's `variables` and the runtime params, under their own (flattened) names;
 * - `device.platform`, `device.osVersion`, `device.locale`, `device.screenWidth`,
 *   `device.screenHeight`, `device.appVersion`, `device.themeMode` ("light"/"dark");
 * - `customer.activeProductIds` (comma-separated) and `customer.hasActiveSubscription`;
 * - with an offering: `offering.id`, `packages.count`, `product.index` (the selected index), and
 *   for the selected package `product.<key>` and for each package `packages.<i>.<key>`, where key
 *   is one of `id` (store product id), `packageId`, `packageType`, `name`, `description`,
 *   `price` (number), `priceString`, `period` ("1 month"), `periodUnit` ("month"),
 *   `pricePerWeek`, `pricePerMonth`, `pricePerYear` (formatted like priceString),
 *   `savingsPercent` (against the dearest package per month), `hasTrial`, `trialPeriod`,
 *   `trialDays`, `isTrialEligible`, `introPrice` (text), `introPriceAmount`, `introPeriod`.
 *
 * A placeholder whose variable is missing or null resolves to an empty string.
 */
class VariableResolver(variables: Map<String, Any?>?) {

    /** Every variable by dotted name. */
    val variables: Map<String, Any?> = flatten(variables.orEmpty())

    /** [template] with each `${name}` replaced by its variable's text ("" when missing). */
    fun resolve(template: String): String {
        if (!template.contains("\${")) return template
        return PLACEHOLDER.replace(template) { format(variables[it.groupValues[1].trim()]) }
    }

    /**
     * A copy of [component] whose name and string values inside properties and selected
     * properties are resolved, with its children resolved the same way. The id is kept, since
     * state keys and test tags use it.
     */
    fun resolveComponent(component: PaywallComponent): PaywallComponent = component.copy(
        name = component.name?.let(::resolve),
        properties = component.properties.mapValues { resolveJson(it.value) },
        selectedProperties = component.selectedProperties?.mapValues { resolveJson(it.value) },
        children = component.children?.map(::resolveComponent),
    )

    /**
     * The colour a `var:<name>` reference names (the variable holds "#RGB", "#RRGGBB" or
     * "#RRGGBBAA"); a reference without the prefix is read as such a colour itself. Null when
     * the variable is missing or is not a colour.
     */
    fun resolveColor(ref: String): Color? {
        val text = if (ref.startsWith("var:")) variables[ref.removePrefix("var:").trim()]?.toString() else ref
        val hex = text?.trim()?.takeIf { it.startsWith("#") }?.substring(1) ?: return null
        val rgba = when (hex.length) {
            3 -> hex.map { "$it$it" }.joinToString("") + "ff"
            6 -> hex + "ff"
            8 -> hex
            else -> return null
        }.toLongOrNull(16) ?: return null
        return Color(
            red = (rgba shr 24 and 0xff).toInt(),
            green = (rgba shr 16 and 0xff).toInt(),
            blue = (rgba shr 8 and 0xff).toInt(),
            alpha = (rgba and 0xff).toInt(),
        )
    }

    private fun resolveJson(element: JsonElement): JsonElement = when (element) {
        is JsonPrimitive -> if (element.isString && element.content.contains("\${")) JsonPrimitive(resolve(element.content)) else element
        is JsonObject -> JsonObject(element.mapValues { resolveJson(it.value) })
        is JsonArray -> JsonArray(element.map(::resolveJson))
    }

    companion object {
        private val PLACEHOLDER = Regex("""\$\{([^}]*)\}""")
        private val AMOUNT = Regex("""\d[\d.,]*\d|\d""")
        private val PERIOD_TEXT = Regex("""(\d+)\s*(day|week|month|year)s?""", RegexOption.IGNORE_CASE)

        /**
         * Variables from [baseConfig]'s variables, [deviceInfo], every package of [offering] with
         * the one at [selectedProductIndex] (the first when out of range) as `product.*`, trial
         * eligibility from [trialEligibility] (by product id) under [appStoreIntegration]'s
         * override, and [params].
         */
        fun withOffering(
            baseConfig: PaywallConfiguration,
            offering: Offering,
            selectedProductIndex: Int,
            trialEligibility: Map<String, TrialEligibility>?,
            deviceInfo: DeviceInfo,
            appStoreIntegration: AppStoreIntegration?,
            params: Map<String, Any?> = emptyMap(),
        ): VariableResolver {
            val monthlyPrices = offering.packages.map(::pricePerMonth)
            val dearest = monthlyPrices.filterNotNull().maxOrNull()
            val packages = offering.packages.mapIndexed { i, pkg ->
                packageVariables(pkg, monthlyPrices[i], dearest, trialEligibility, appStoreIntegration)
            }
            val index = if (selectedProductIndex in packages.indices) selectedProductIndex else 0
            val offeringVars = LinkedHashMap<String, Any?>()
            offeringVars["offering.id"] = offering.identifier
            offeringVars["packages.count"] = packages.size
            packages.forEachIndexed { i, vars -> vars.forEach { (key, value) -> offeringVars["packages.$i.$key"] = value } }
            packages.getOrNull(index)?.let { selected ->
                offeringVars["product.index"] = index
                selected.forEach { (key, value) -> offeringVars["product.$key"] = value }
            }
            return VariableResolver(
                flatten(baseConfig.variables.orEmpty()) + deviceVariables(deviceInfo) + customerVariables() + offeringVars + flatten(params)
            )
        }

        /** Variables from [baseConfig]'s variables, [deviceInfo] and [params]; no product values. */
        fun withDeviceInfo(
            baseConfig: PaywallConfiguration,
            deviceInfo: DeviceInfo,
            params: Map<String, Any?> = emptyMap(),
        ): VariableResolver = VariableResolver(
            flatten(baseConfig.variables.orEmpty()) + deviceVariables(deviceInfo) + customerVariables() + flatten(params)
        )

        private fun flatten(source: Map<String, Any?>, prefix: String = ""): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            for ((key, value) in source) {
                if (value is Map<*, *>) {
                    out.putAll(flatten(value.mapKeys { it.key.toString() }, "$prefix$key."))
                } else {
                    out["$prefix$key"] = value
                }
            }
            return out
        }

        // Whole numbers print without ".0" (Gson reads every JSON number as a Double).
        private fun format(value: Any?): String = when (value) {
            null -> ""
            is Number -> if ((value is Double || value is Float) && value.toDouble() % 1.0 == 0.0) value.toLong().toString() else value.toString()
            else -> value.toString()
        }

        private fun deviceVariables(info: DeviceInfo): Map<String, Any?> = mapOf(
            "device.platform" to info.platform,
            "device.osVersion" to info.osVersion,
            "device.locale" to info.locale,
            "device.screenWidth" to info.screenWidth,
            "device.screenHeight" to info.screenHeight,
            "device.appVersion" to info.appVersion,
            "device.themeMode" to info.themeMode,
        )

        // What SelraTor.customerInfo reports the user owns, so screens re-resolve when it changes.
        private fun customerVariables(): Map<String, Any?> {
            val owned = SelraTor.customerInfo.value?.activeProductIds.orEmpty()
            return mapOf("customer.activeProductIds" to owned.joinToString(","), "customer.hasActiveSubscription" to owned.isNotEmpty())
        }

        private fun price(pkg: OfferingPackage): Double? = pkg.storeProduct?.price ?: pkg.backendProduct?.priceUsd

        // The backend's period is display text such as "1 month" (an ISO-8601 "P1M" is read too).
        private fun period(pkg: OfferingPackage): SubscriptionPeriod? {
            pkg.storeProduct?.subscriptionPeriod?.let { return it }
            val text = pkg.backendProduct?.subscriptionPeriod ?: return null
            SubscriptionPeriod.fromIso8601(text)?.let { return it }
            val match = PERIOD_TEXT.matchEntire(text.trim()) ?: return null
            return SubscriptionPeriod(match.groupValues[1].toInt(), PeriodUnit.valueOf(match.groupValues[2].uppercase()))
        }

        private fun months(period: SubscriptionPeriod): Double = period.value * when (period.unit) {
            PeriodUnit.DAY -> 12.0 / 365
            PeriodUnit.WEEK -> 12.0 / 52
            PeriodUnit.MONTH -> 1.0
            PeriodUnit.YEAR -> 12.0
        }

        private fun pricePerMonth(pkg: OfferingPackage): Double? {
            val months = period(pkg)?.let(::months)?.takeIf { it > 0 } ?: return null
            return price(pkg)?.div(months)
        }

        // "1 month", as PackageInfoMapper writes periods.
        private fun periodText(period: SubscriptionPeriod) = "${period.value} ${period.unit.name.lowercase()}"

        /** [amount] written in [priceString]'s currency layout: ("€9,99", 4.5) gives "€4,50". */
        private fun formatLike(priceString: String?, amount: Double): String {
            val text = String.format(Locale.US, "%.2f", amount)
            val match = priceString?.let { AMOUNT.find(it) } ?: return "$$text"
            val decimalComma = match.value.length > 3 && match.value[match.value.length - 3] == ','
            return priceString.replaceRange(match.range, if (decimalComma) text.replace('.', ',') else text)
        }

        private fun packageVariables(
            pkg: OfferingPackage,
            perMonth: Double?,
            dearestPerMonth: Double?,
            eligibility: Map<String, TrialEligibility>?,
            appStoreIntegration: AppStoreIntegration?,
        ): Map<String, Any?> {
            val store = pkg.storeProduct
            val backend = pkg.backendProduct
            val productId = store?.productId?.takeIf { it.isNotEmpty() } ?: backend?.productIdentifier ?: pkg.identifier
            val price = price(pkg)
            val priceString = store?.priceString ?: backend?.displayPriceString ?: price?.let { formatLike(null, it) }
            val trial = store?.freeTrialPeriod
            val intro = store?.introductoryPrice
            val isTrialEligible = when (appStoreIntegration?.introEligibilityOverride ?: IntroEligibilityOverride.AUTOMATIC) {
                IntroEligibilityOverride.ALWAYS_ELIGIBLE -> true
                IntroEligibilityOverride.ALWAYS_INELIGIBLE -> false
                // Without an entry for the product, an offer the package carries counts as eligible.
                IntroEligibilityOverride.AUTOMATIC -> eligibility?.get(productId)?.isEligible ?: (trial != null || intro != null)
            }
            return mapOf(
                "id" to productId,
                "packageId" to pkg.identifier,
                "packageType" to pkg.packageType.name.lowercase(),
                "name" to (store?.title ?: backend?.displayName ?: pkg.identifier),
                "description" to (store?.description ?: backend?.description),
                "price" to price,
                "priceString" to priceString,
                "period" to (store?.subscriptionPeriod?.let(::periodText) ?: backend?.subscriptionPeriod),
                "periodUnit" to period(pkg)?.unit?.name?.lowercase(),
                "pricePerWeek" to perMonth?.let { formatLike(priceString, it * 12 / 52) },
                "pricePerMonth" to perMonth?.let { formatLike(priceString, it) },
                "pricePerYear" to perMonth?.let { formatLike(priceString, it * 12) },
                "savingsPercent" to if (perMonth != null && dearestPerMonth != null && dearestPerMonth > 0) {
                    ((1 - perMonth / dearestPerMonth) * 100).roundToInt()
                } else null,
                "hasTrial" to (trial != null),
                "trialPeriod" to trial?.let(::periodText),
                "trialDays" to trial?.totalDays,
                "isTrialEligible" to isTrialEligible,
                "introPrice" to (intro?.priceString ?: intro?.price?.let { formatLike(priceString, it) }),
                "introPriceAmount" to intro?.price,
                "introPeriod" to intro?.period?.let(::periodText),
            )
        }
    }
}
