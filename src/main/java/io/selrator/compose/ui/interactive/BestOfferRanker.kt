/*
 * Scores every package on four signals (intro eligibility, free-trial days, intro-period days and
 * intro price) after dropping any signal whose display mode is NEVER. It then sorts the scores so
 * that each signal counts only when all earlier ones tie. Eligibility comes first from the
 * override, then from always-shown offers the package declares, then from the host's per-product
 * map. The top score's original index is returned unless that score carries no signal at all.
 */
package io.selrator.compose.ui.interactive

import io.selrator.core.models.AppStoreIntegration
import io.selrator.core.models.IntroEligibilityOverride
import io.selrator.core.models.OfferDisplayMode
import io.selrator.core.models.PackageInfo
import io.selrator.core.models.SubscriptionPeriod

// Best-offer selection for the package list.
//
// Returns the index of the recommended package. Returns 0 (first package) in every early-
// exit case: empty list, disabled feature, forced ineligibility, or no ranking signal at all.
// Stateless, so it is safe to call on every render.

internal object BestOfferRanker {

    /**
     * Packages are looked up in the eligibility map by productId, or by identifier when productId
     * is null.
     */
    fun selectBestOfferIndex(
        packages: List<PackageInfo>,
        appStoreIntegration: AppStoreIntegration?,
        // productId → intro-offer eligibility. A missing entry falls back to the package's
        // own trial/intro data.
        eligibility: Map<String, Boolean> = emptyMap(),
        eligibilityOverride: IntroEligibilityOverride = IntroEligibilityOverride.AUTOMATIC
    ): Int {
        if (packages.isEmpty()) return 0
        // Ranking only runs when "auto-select the best offer" is explicitly turned on.
        if (appStoreIntegration?.autoSelectBestOffer != true) return 0
        // Forced ineligibility leaves nothing to rank on: keep the first package.
        if (eligibilityOverride == IntroEligibilityOverride.ALWAYS_INELIGIBLE) return 0

        val trialMode = appStoreIntegration.showFreeTrial
        val introMode = appStoreIntegration.showIntroPrice

        data class Scored(
            val index: Int,
            val eligible: Int,    // 1 = eligible, 0 = not
            val trialDays: Int,
            val introDays: Int,
            val introPrice: Double,
        )

        val scored = packages.mapIndexed { i, pkg ->
            val productId = pkg.productId ?: pkg.identifier
            /**
             * When parsing gives null, the period counts as zero days.
             */
            val rawTrialDays = SubscriptionPeriod.fromIso8601(pkg.freeTrialPeriod)?.totalDays ?: 0
            val rawIntroDays = SubscriptionPeriod.fromIso8601(pkg.introPeriod)?.totalDays ?: 0
            /**
             * Infinity makes a package with no intro price lose every price comparison, while a
             * price of 0.0 is finite and counts as a signal.
             */
            val rawIntroPrice = pkg.introPriceRaw ?: Double.POSITIVE_INFINITY
            // An offer whose display mode is "never" is not shown on the card, so its
            // ranking signals are dropped.
            val trialDays = if (trialMode == OfferDisplayMode.NEVER) 0 else rawTrialDays
            val introDays = if (introMode == OfferDisplayMode.NEVER) 0 else rawIntroDays
            val introPrice = if (introMode == OfferDisplayMode.NEVER) Double.POSITIVE_INFINITY else rawIntroPrice
            val isEligible = when (eligibilityOverride) {
                IntroEligibilityOverride.ALWAYS_ELIGIBLE -> true
                IntroEligibilityOverride.ALWAYS_INELIGIBLE -> false
                IntroEligibilityOverride.AUTOMATIC -> {
                    // An offer shown "always" that the package declares counts as eligible
                    // without asking the host.
                    when {
                        trialMode == OfferDisplayMode.ALWAYS && rawTrialDays > 0 -> true
                        introMode == OfferDisplayMode.ALWAYS && rawIntroDays > 0 -> true
                        else -> {
                            // Otherwise the host's entry wins; without one, any visible
                            // offer or a trial package counts as eligible.
                            val offerExists = trialDays > 0 || introDays > 0 || pkg.isTrial
                            // For example, a package with a 7-day trial under a non-ALWAYS mode is
                            // eligible unless the map holds false for its productId.
                            eligibility[productId] ?: offerExists
                        }
                    }
                }
            }
            /**
             * Eligibility is stored as 1 or 0 so that it can lead the descending sort.
             */
            Scored(
                index = i,
                eligible = if (isEligible) 1 else 0,
                trialDays = trialDays,
                introDays = introDays,
                introPrice = introPrice,
            )
        }

        // Example: if A is eligible with 7 trial days, B is eligible with 14 and C is ineligible
        // with 30, then B wins, because C loses on eligibility before trial length is compared.
        // With equal trials and intro periods, an intro price of 0.99 beats 1.99.
        val sorted = scored.sortedWith(
            compareByDescending<Scored> { it.eligible }
                .thenByDescending { it.trialDays }
                .thenByDescending { it.introDays }
                // Lowest intro price wins; no intro price sorts last via POSITIVE_INFINITY.
                .thenBy { it.introPrice }
                // Stable final tie-break: earlier in the rendered list wins.
                .thenBy { it.index }
        )

        val top = sorted.firstOrNull() ?: return 0
        // Degenerate guard — every package has zero signal in every dimension. No real
        // ranking happened. Stay at index 0.
        val isDegenerate =
            top.eligible == 0
                && top.trialDays == 0
                && top.introDays == 0
                && !top.introPrice.isFinite()
        // Because the keys are compared in order, a top entry with no signal means every package
        // has none, so no package is preferred.
        if (isDegenerate) return 0

        // The index is the package's position in the input list, not in the sorted one.
        return top.index
    }
}
