package io.selrator.core

import io.selrator.core.billing.BillingStore
import io.selrator.core.models.Offering
import io.selrator.core.models.TrialEligibility

/** Asks the store which of an offering's products still offer their trial or intro price. */
class TrialEligibilityManager internal constructor(private val store: () -> BillingStore) {

    /**
     * Eligibility keyed by store product id, for every package with a store product. A product
     * without a free trial or introductory price is never eligible.
     */
    suspend fun checkTrialEligibility(offering: Offering): Result<Map<String, TrialEligibility>> = runCatching {
        offering.packages.mapNotNull { it.storeProduct }.associate { product ->
            val hasOffer = product.freeTrialPeriod != null || product.introductoryPrice != null
            product.productId to TrialEligibility(isEligible = hasOffer && store().isIntroOfferAvailable(product.productId))
        }
    }
}
