/*
 * Provider settings handed to OAuthManager.configure, mapped from the paywall's oauthProviders.
 * A null provider entry leaves that provider unconfigured, and so unavailable.
 */
package io.selrator.core.oauth

data class OAuthConfig(
    val google: GoogleOAuthConfig? = null,
    val facebook: FacebookOAuthConfig? = null,
    val apple: AppleOAuthConfig? = null,
)

/** Google sign-in asks for an ID token for [webClientId], the server (web) client. */
data class GoogleOAuthConfig(
    val webClientId: String?,
    val androidClientId: String?,
    val iosClientId: String?,
)

data class FacebookOAuthConfig(
    val appId: String?,
    val clientToken: String?,
)

/** Apple sign-in runs in the browser: [serviceId] is its client_id, [redirectUri] the return address. */
data class AppleOAuthConfig(
    val serviceId: String?,
    val redirectUri: String?,
)
