/*
 * Connects paywall OAuth buttons and platform callbacks to OAuthManager. signIn turns the provider
 * string from the paywall config into an OAuthProvider, logs and returns when the string is not
 * recognized, and otherwise calls the manager with the onResult callback given at construction.
 * The Apple redirect and the Facebook success, cancel and error callbacks are passed straight to
 * the manager, except that a null Apple URI is dropped. isProviderAvailable treats unrecognized
 * strings as unavailable.
 */
package io.selrator.compose.oauth

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import io.selrator.core.oauth.OAuthManager
import io.selrator.core.oauth.OAuthProvider
import io.selrator.core.oauth.OAuthResult

/**
 * Helper class that handles OAuth sign-in within paywall context.
 *
 * Routes OAuth button callbacks to the [OAuthManager], using the given
 * ActivityResultLauncher for Google sign-in.
 */
class PaywallOAuthHandler(
    private val oauthManager: OAuthManager,
    private val googleSignInLauncher: ActivityResultLauncher<Intent>,
    private val onResult: (OAuthResult) -> Unit
) {
    companion object {
        private const val TAG = "PaywallOAuthHandler"
    }

    /**
     * Initiates sign-in with the specified OAuth provider.
     *
     * @param provider The provider string from paywall config
     */
    fun signIn(provider: String) {
        val oauthProvider = OAuthProvider.fromString(provider)
        // A null result means the string matched no provider; onResult is not called here, so the
        // caller receives nothing for this case.
        if (oauthProvider == null) {
            Log.e(TAG, "Unknown OAuth provider: $provider")
            return
        }

        Log.d(TAG, "Initiating sign-in with provider: $provider")

        when (oauthProvider) {
            // Only the Google branch passes the launcher held by this handler; the Apple and
            // Facebook branches pass null for it.
            OAuthProvider.GOOGLE -> {
                oauthManager.signIn(
                    provider = OAuthProvider.GOOGLE,
                    googleSignInLauncher = googleSignInLauncher,
                    onResult = onResult
                )
            }
            OAuthProvider.APPLE -> {
                oauthManager.signIn(
                    provider = OAuthProvider.APPLE,
                    googleSignInLauncher = null,
                    onResult = onResult
                )
            }
            OAuthProvider.FACEBOOK -> {
                oauthManager.signIn(
                    provider = OAuthProvider.FACEBOOK,
                    googleSignInLauncher = null,
                    onResult = onResult
                )
            }
        }
    }

    /**
     * Handles an Apple Sign-In OAuth redirect.
     *
     * @param uri The redirect URI containing OAuth response
     */
    fun handleAppleRedirect(uri: Uri?) {
        // A null URI returns without calling the manager.
        uri ?: return
        oauthManager.handleAppleRedirect(uri)
    }

    /**
     * Handles a Facebook Login successful response.
     *
     * @param userId The Facebook user ID
     * @param accessToken The Facebook access token
     * @param email The user's email (optional)
     * @param name The user's display name (optional)
     */
    fun handleFacebookResult(
        userId: String?,
        accessToken: String?,
        email: String?,
        name: String?
    ) {
        // All four values are passed on as received, nulls included, with no checks in this class.
        oauthManager.handleFacebookResult(userId, accessToken, email, name)
    }

    /**
     * Handles a Facebook Login cancellation.
     */
    fun handleFacebookCancel() {
        oauthManager.handleFacebookCancel()
    }

    /**
     * Handles a Facebook Login error.
     */
    fun handleFacebookError(error: Throwable) {
        oauthManager.handleFacebookError(error)
    }

    /**
     * Checks if a specific OAuth provider is available.
     *
     * @param provider The provider string from paywall config
     * @return true if the provider is known and the manager reports it available
     */
    fun isProviderAvailable(provider: String): Boolean {
        // Unknown provider strings return false without asking the manager.
        val oauthProvider = OAuthProvider.fromString(provider) ?: return false
        return oauthManager.isProviderAvailable(oauthProvider)
    }
}
