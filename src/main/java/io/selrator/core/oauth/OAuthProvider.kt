/*
 * The sign-in providers a paywall can offer, and the result a sign-in ends with. fromString reads
 * the provider name from an action such as "oauth_google" (the part after the prefix), ignoring
 * case; any other name gives null.
 */
package io.selrator.core.oauth

enum class OAuthProvider {
    GOOGLE,
    APPLE,
    FACEBOOK;

    companion object {
        fun fromString(value: String): OAuthProvider? =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
    }
}

/**
 * Outcome of one sign-in. A failed or cancelled sign-in has [success] false and null fields.
 * For Facebook, [idToken] carries the access token the host's login returned.
 */
data class OAuthResult(
    val provider: OAuthProvider,
    val success: Boolean,
    val userId: String? = null,
    val email: String? = null,
    val name: String? = null,
    val idToken: String? = null,
)
