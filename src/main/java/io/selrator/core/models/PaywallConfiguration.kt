/*
 * A paywall as the renderer receives it: its component tree, theme and display settings, and the
 * packages it offers.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName

/**
 * A paywall. [rendererJson], when set, is the raw JSON the paywall came from and is handed to the
 * renderer in place of this object serialized again.
 */
data class PaywallConfiguration(
    val id: String = "",
    val identifier: String? = null,
    val name: String? = null,
    val components: List<PaywallComponent> = emptyList(),
    val theme: Map<String, Any>? = null,
    val baseLocale: String? = null,
    val mobileDisplay: MobileDisplay? = null,
    val packages: List<PackageInfo>? = null,
    @field:SerializedName(value = "appStoreIntegration", alternate = ["app_store_integration"])
    val appStoreIntegration: AppStoreIntegration? = null,
    val oauthProviders: OAuthProviderConfigs? = null,
    @field:SerializedName(value = "wallNatWebConfig", alternate = ["wall_nat_web_config"])
    val wallNatWebConfig: WallNatWebConfig? = null,
    val rendererJson: String? = null,
    val legalUrls: LegalUrls? = null,
    val variables: Map<String, Any?>? = null,
)

/**
 * A package as the renderer shows it, flattened from an offering's package. Prices and periods
 * come from the store product when there is one; periods are ISO-8601 ("P7D", "P1M").
 */
data class PackageInfo(
    val identifier: String = "",
    val packageType: String? = null,
    val displayOrder: Int? = null,
    val productId: String? = null,
    val title: String? = null,
    val price: Double? = null,
    val priceString: String? = null,
    val period: String? = null,
    val description: String? = null,
    val freeTrialPeriod: String? = null,
    val introPricePeriod: String? = null,
    val introPriceAmount: Double? = null,
    val introPriceString: String? = null,
    val hasFreeTrial: Boolean = false,
) {
    val displayName: String?
        get() = title

    val introPrice: String?
        get() = introPriceString

    val introPeriod: String?
        get() = introPricePeriod

    val introPriceRaw: Double?
        get() = introPriceAmount

    val isTrial: Boolean
        get() = hasFreeTrial
}

/** Store-offer settings: best-offer auto-selection and when trials and intro prices show. */
data class AppStoreIntegration(
    val autoSelectBestOffer: Boolean? = null,
    val showFreeTrial: OfferDisplayMode? = null,
    val showIntroPrice: OfferDisplayMode? = null,
    val introEligibilityOverride: IntroEligibilityOverride = IntroEligibilityOverride.AUTOMATIC,
    val audienceEligibilityRules: List<AudienceEligibilityRule>? = null,
)

/** Gives the users of one audience a fixed intro eligibility. */
data class AudienceEligibilityRule(
    @field:SerializedName(value = "audienceId", alternate = ["audience_id"])
    val audienceId: String = "",
    val override: IntroEligibilityOverride = IntroEligibilityOverride.AUTOMATIC,
)

enum class IntroEligibilityOverride { AUTOMATIC, ALWAYS_ELIGIBLE, ALWAYS_INELIGIBLE }

enum class OfferDisplayMode { NEVER, ALWAYS }

/** The sign-in providers a paywall offers. */
data class OAuthProviderConfigs(
    val google: GoogleProviderConfig? = null,
    val facebook: FacebookProviderConfig? = null,
    val apple: AppleProviderConfig? = null,
) {
    fun hasAnyProvider(): Boolean = google != null || facebook != null || apple != null
}

data class GoogleProviderConfig(
    val webClientId: String? = null,
    val androidClientId: String? = null,
    val iosClientId: String? = null,
)

data class FacebookProviderConfig(
    val appId: String? = null,
    val clientToken: String? = null,
)

data class AppleProviderConfig(
    val serviceId: String? = null,
    val redirectUri: String? = null,
)

/** How the paywall renders: "native" (the default), "webview", "auto" or "intelligent". */
data class WallNatWebConfig(val renderStrategy: String? = null)

/**
 * How the paywall screen is presented: "full_screen" (the default), "sheet", "overlay_popup",
 * "side_drawer", "no_transition" or "push_navigation". The content parameters size a modal style's
 * content (fractions of the screen, corners in dp); unset, the style's own values apply.
 */
data class MobileDisplay(
    val displayStyle: String? = null,
    val safeAreaInsets: Boolean = true,
    @field:SerializedName(value = "scrimDismissable", alternate = ["scrim_dismissable"])
    val scrimDismissable: Boolean? = null,
    @field:SerializedName(value = "maxHeightPercent", alternate = ["max_height_percent"])
    val maxHeightPercent: Float? = null,
    @field:SerializedName(value = "maxWidthPercent", alternate = ["max_width_percent"])
    val maxWidthPercent: Float? = null,
    @field:SerializedName(value = "cornerRadiusDp", alternate = ["corner_radius_dp"])
    val cornerRadiusDp: Float? = null,
)

data class LegalUrls(
    val termsOfService: String? = null,
    val privacyPolicy: String? = null,
)
