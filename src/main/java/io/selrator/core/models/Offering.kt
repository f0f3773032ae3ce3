/*
 * An offering: the packages a paywall sells, each with the store's product and the backend's
 * product record, and the subscription periods those products carry.
 */
package io.selrator.core.models

/** A set of packages, optionally with the paywall that presents them. */
data class Offering(
    val identifier: String = "",
    val packages: List<OfferingPackage> = emptyList(),
    val paywall: PaywallConfiguration? = null,
)

data class OfferingPackage(
    val identifier: String = "",
    val packageType: PackageType = PackageType.CUSTOM,
    val displayOrder: Int = 0,
    val storeProduct: StoreProduct? = null,
    val backendProduct: BackendProduct? = null,
)

enum class PackageType { WEEKLY, MONTHLY, ANNUAL, LIFETIME, CUSTOM }

/** The product as the store reports it, in the user's currency. */
data class StoreProduct(
    val productId: String = "",
    val title: String? = null,
    val price: Double = 0.0,
    val priceString: String? = null,
    val description: String? = null,
    val subscriptionPeriod: SubscriptionPeriod? = null,
    val freeTrialPeriod: SubscriptionPeriod? = null,
    val introductoryPrice: IntroductoryPrice? = null,
)

data class IntroductoryPrice(
    val period: SubscriptionPeriod? = null,
    val price: Double? = null,
    val priceString: String? = null,
)

/** The product as the backend describes it; [subscriptionPeriod] is display text. */
data class BackendProduct(
    val productIdentifier: String? = null,
    val displayName: String? = null,
    val priceUsd: Double? = null,
    val subscriptionPeriod: String? = null,
    val description: String? = null,
    val displayPriceString: String? = null,
    val productKind: String? = null,
)

/** A period of [value] [unit]s, e.g. 7 DAY. */
data class SubscriptionPeriod(
    val value: Int = 1,
    val unit: PeriodUnit = PeriodUnit.MONTH,
) {
    /** ISO-8601 form, e.g. "P7D" or "P1M". */
    fun toIso8601(): String = "P$value${unit.name.first()}"

    /** Length in days, counting a month as 30 days and a year as 365. */
    val totalDays: Int
        get() = value * when (unit) {
            PeriodUnit.DAY -> 1
            PeriodUnit.WEEK -> 7
            PeriodUnit.MONTH -> 30
            PeriodUnit.YEAR -> 365
        }

    companion object {
        private val ISO = Regex("""P(\d+)([DWMY])""", RegexOption.IGNORE_CASE)

        /** Parses a single-unit ISO-8601 period such as "P7D"; null for anything else. */
        fun fromIso8601(iso: String?): SubscriptionPeriod? {
            val match = iso?.trim()?.let { ISO.matchEntire(it) } ?: return null
            val unit = when (match.groupValues[2].uppercase()) {
                "D" -> PeriodUnit.DAY
                "W" -> PeriodUnit.WEEK
                "M" -> PeriodUnit.MONTH
                else -> PeriodUnit.YEAR
            }
            return SubscriptionPeriod(match.groupValues[1].toInt(), unit)
        }
    }
}

enum class PeriodUnit { DAY, WEEK, MONTH, YEAR }

/** Whether the user can still get a product's trial or intro offer. */
data class TrialEligibility(val isEligible: Boolean = false)
