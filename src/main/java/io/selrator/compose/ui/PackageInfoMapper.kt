/*
 * Converts an Offering's packages into the PackageInfo list that the paywall renderer reads, and
 * puts them into a PaywallConfiguration that has none. Each field prefers the store product and
 * falls back to the backend product. Trial and intro-price fields come only from the store
 * product, so hasFreeTrial is false whenever the store product or its trial period is missing.
 */
package io.selrator.compose.ui

import io.selrator.core.models.Offering
import io.selrator.core.models.PackageInfo
import io.selrator.core.models.PaywallConfiguration

/**
 * Shared mapper for converting offerings to package info.
 */
public object PackageInfoMapper {
    
    /**
     * Maps an offering to a list of PackageInfo.
     * 
     * @param offering The offering to map
     * @return List of PackageInfo with all available details
     */
    public fun mapOfferingToPackageInfos(offering: Offering): List<PackageInfo> {
        // The output keeps the offering's package order; displayOrder is copied, not used to sort.
        return offering.packages.map { pkg ->
            val intro = pkg.storeProduct?.introductoryPrice
            // With neither product giving a title, the title falls back to the package identifier.
            // A store subscription period with value 1 and unit MONTH becomes "1 month".
            PackageInfo(
                identifier = pkg.identifier,
                packageType = pkg.packageType.name.lowercase(),
                displayOrder = pkg.displayOrder,
                productId = pkg.storeProduct?.productId ?: pkg.backendProduct?.productIdentifier,
                title = pkg.storeProduct?.title ?: pkg.backendProduct?.displayName ?: pkg.identifier,
                price = pkg.storeProduct?.price ?: pkg.backendProduct?.priceUsd,
                priceString = pkg.storeProduct?.priceString ?: pkg.backendProduct?.priceUsd?.let { "\$${"%.2f".format(java.util.Locale.US, it)}" },
                period = pkg.storeProduct?.subscriptionPeriod?.let { "${it.value} ${it.unit.name.lowercase()}" } ?: pkg.backendProduct?.subscriptionPeriod,
                description = pkg.storeProduct?.description ?: pkg.backendProduct?.description,
                freeTrialPeriod = pkg.storeProduct?.freeTrialPeriod?.toIso8601(),
                introPricePeriod = intro?.period?.toIso8601(),
                introPriceAmount = intro?.price,
                introPriceString = intro?.priceString,
                hasFreeTrial = pkg.storeProduct?.freeTrialPeriod != null
            )
        }
    }
    
    /**
     * Helper to inject packages into a configuration.
     * 
     * @param configuration The configuration to inject into
     * @param offering The offering containing packages
     * @return Configuration with packages injected (if not already present)
     */
    public fun ensurePackagesInjected(
        configuration: PaywallConfiguration,
        offering: Offering?
    ): PaywallConfiguration {
        // Nothing to inject without offering packages
        if (offering == null || offering.packages.isEmpty()) {
            return configuration
        }
        
        // Check if packages already exist
        if (configuration.packages?.isNotEmpty() == true) {
            // Non-empty packages already on the configuration always win; a null or empty list is
            // treated as missing and replaced.
            return configuration
        }
        
        // Inject converted packages
        val rendererPackages = mapOfferingToPackageInfos(offering)
        // copy returns a new configuration that differs only in packages; the caller's
        // configuration object is left unchanged.
        return configuration.copy(packages = rendererPackages)
    }
}
