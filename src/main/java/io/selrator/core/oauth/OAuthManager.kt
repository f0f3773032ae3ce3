/*
 * Runs sign-in with Google, Apple and Facebook for a paywall. No provider SDK is part of the
 * library; each provider is reached the way the platform allows:
 * - Google: a sign-in Intent (ACTION_GOOGLE_SIGN_IN, the web client id in EXTRA_CLIENT_ID) goes
 *   through the host's activity-result launcher. The answering activity returns an Intent whose
 *   extras carry the ID token, user id, email and name; no Intent or no token is a failure.
 * - Apple: the authorize page opens in the browser with a fresh state. The redirect URI the host
 *   receives comes back through handleAppleRedirect; it must carry the same state and an id_token,
 *   whose JWT payload gives the user id (sub) and email. Apple's "user" JSON, sent on the first
 *   sign-in only, adds the name.
 * - Facebook: Facebook Login starts with the app id through the facebookLoginLauncher (here the
 *   stand-in's FacebookLoginContract, an Intent for result); its answer comes back through
 *   handleFacebook*.
 * Each sign-in ends with one OAuthResult to the onResult given to signIn. An unconfigured
 * provider fails at once; a callback with no sign-in in progress is logged and dropped.
 */
package io.selrator.core.oauth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import io.selrator.core.SelraTorLogger
import java.util.UUID
import org.json.JSONObject

class OAuthManager(private val context: Context) {
    companion object {
        private const val TAG = "OAuthManager"
        const val ACTION_GOOGLE_SIGN_IN = "io.selrator.oauth.action.GOOGLE_SIGN_IN"
        /** Extra of the Google sign-in Intent: the web client id the ID token is issued for. */
        const val EXTRA_CLIENT_ID = "client_id"
        /** Extras of the Google result Intent. */
        const val EXTRA_ID_TOKEN = "id_token"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_NAME = "name"
        const val APPLE_AUTHORIZE_URL = "https://appleid.apple.com/auth/authorize"
    }

    private var config = OAuthConfig()

    /** onResult of the sign-in in progress, per provider; removed when it completes. */
    private val pending = mutableMapOf<OAuthProvider, (OAuthResult) -> Unit>()

    /** The state sent with the last Apple request; a redirect must bring it back. */
    private var appleState: String? = null

    fun configure(config: OAuthConfig) {
        this.config = config
    }

    fun isProviderAvailable(provider: OAuthProvider): Boolean = when (provider) {
        OAuthProvider.GOOGLE -> config.google?.webClientId != null
        OAuthProvider.APPLE -> config.apple?.let { it.serviceId != null && it.redirectUri != null } == true
        OAuthProvider.FACEBOOK -> config.facebook?.appId != null
    }

    fun signIn(
        provider: OAuthProvider,
        googleSignInLauncher: ActivityResultLauncher<Intent>?,
        facebookLoginLauncher: ActivityResultLauncher<String?>? = null,
        onResult: (OAuthResult) -> Unit,
    ) {
        pending[provider] = onResult
        if (!isProviderAvailable(provider)) return fail(provider, "not configured")
        when (provider) {
            OAuthProvider.GOOGLE -> {
                val launcher = googleSignInLauncher ?: return fail(provider, "no sign-in launcher")
                launcher.launch(
                    Intent(ACTION_GOOGLE_SIGN_IN).putExtra(EXTRA_CLIENT_ID, config.google?.webClientId)
                )
            }
            OAuthProvider.APPLE -> {
                val state = UUID.randomUUID().toString().also { appleState = it }
                val uri = Uri.parse(APPLE_AUTHORIZE_URL).buildUpon()
                    .appendQueryParameter("client_id", config.apple?.serviceId)
                    .appendQueryParameter("redirect_uri", config.apple?.redirectUri)
                    .appendQueryParameter("response_type", "code id_token")
                    // Apple requires form_post when name or email is asked for; the redirect
                    // endpoint hands the fields on to the app as query parameters.
                    .appendQueryParameter("response_mode", "form_post")
                    .appendQueryParameter("scope", "name email")
                    .appendQueryParameter("state", state)
                    .build()
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            OAuthProvider.FACEBOOK -> {
                val launcher = facebookLoginLauncher ?: return fail(provider, "no login launcher")
                launcher.launch(config.facebook?.appId)
            }
        }
    }

    fun handleGoogleSignInResult(data: Intent?) {
        val idToken = data?.getStringExtra(EXTRA_ID_TOKEN)
            ?: return fail(OAuthProvider.GOOGLE, if (data == null) "cancelled" else "no ID token")
        complete(
            OAuthResult(
                provider = OAuthProvider.GOOGLE,
                success = true,
                userId = data.getStringExtra(EXTRA_USER_ID),
                email = data.getStringExtra(EXTRA_EMAIL),
                name = data.getStringExtra(EXTRA_NAME),
                idToken = idToken,
            )
        )
    }

    fun handleAppleRedirect(uri: Uri) {
        val expectedState = appleState
        appleState = null
        uri.getQueryParameter("error")?.let { return fail(OAuthProvider.APPLE, it) }
        if (expectedState == null || uri.getQueryParameter("state") != expectedState) {
            return fail(OAuthProvider.APPLE, "state mismatch")
        }
        val idToken = uri.getQueryParameter("id_token") ?: return fail(OAuthProvider.APPLE, "no id_token")
        // The token's signature is for the backend to check; here only its claims are read.
        val claims = runCatching {
            JSONObject(String(Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING)))
        }.getOrNull() ?: return fail(OAuthProvider.APPLE, "malformed id_token")
        val user = uri.getQueryParameter("user")?.let { runCatching { JSONObject(it) }.getOrNull() }
        val name = user?.optJSONObject("name")?.let { n ->
            listOf(n.optString("firstName"), n.optString("lastName")).filter { it.isNotEmpty() }.joinToString(" ")
        }
        complete(
            OAuthResult(
                provider = OAuthProvider.APPLE,
                success = true,
                userId = claims.optString("sub").ifEmpty { null },
                email = user?.optString("email")?.ifEmpty { null } ?: claims.optString("email").ifEmpty { null },
                name = name?.ifEmpty { null },
                idToken = idToken,
            )
        )
    }

    fun handleFacebookResult(userId: String?, accessToken: String?, email: String?, name: String?) {
        if (userId == null || accessToken == null) return fail(OAuthProvider.FACEBOOK, "no user id or access token")
        complete(OAuthResult(OAuthProvider.FACEBOOK, true, userId, email, name, idToken = accessToken))
    }

    fun handleFacebookCancel() {
        fail(OAuthProvider.FACEBOOK, "cancelled")
    }

    fun handleFacebookError(error: Throwable) {
        fail(OAuthProvider.FACEBOOK, error.message ?: error.toString())
    }

    private fun fail(provider: OAuthProvider, reason: String) {
        SelraTorLogger.w(TAG, "$provider sign-in failed: $reason")
        complete(OAuthResult(provider, success = false))
    }

    private fun complete(result: OAuthResult) {
        val onResult = pending.remove(result.provider)
        if (onResult == null) {
            SelraTorLogger.w(TAG, "No ${result.provider} sign-in in progress")
            return
        }
        onResult(result)
    }
}
