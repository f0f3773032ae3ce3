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
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import io.selrator.core.models.OAuthProviderConfigs
import io.selrator.core.oauth.AppleOAuthConfig
import io.selrator.core.oauth.FacebookOAuthConfig
import io.selrator.core.oauth.GoogleOAuthConfig
import io.selrator.core.oauth.GoogleSignInContract
import io.selrator.core.oauth.OAuthConfig
import io.selrator.standin.FacebookLoginContract
import io.selrator.standin.FacebookLoginResult

/**
 * Helper class that handles OAuth sign-in within paywall context.
 *
 * Routes OAuth button callbacks to the [OAuthManager], using the given
 * ActivityResultLaunchers for Google sign-in and Facebook Login.
 */
class PaywallOAuthHandler(
    private val oauthManager: OAuthManager,
    private val googleSignInLauncher: ActivityResultLauncher<Intent>,
    private val facebookLoginLauncher: ActivityResultLauncher<String?>,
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
            // The Google and Facebook branches pass the launchers held by this handler; the Apple
            // branch passes null.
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
                    facebookLoginLauncher = facebookLoginLauncher,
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

/*
 * Builds a remembered OAuth handler for paywall views: an OAuthManager tied to the current
 * context, configured from the provider configs whenever they change, a Google sign-in
 * launcher whose result intent goes straight back to the manager, and a Facebook Login launcher
 * whose answer goes to the handler's handleFacebook* calls. The handler is rebuilt only when
 * the manager or a launcher changes. The latest onResult is read through updated state, so a new
 * lambda on recomposition reaches the same handler. While it is composed, each new Intent the
 * activity receives (the Apple redirect, its data the redirect URI) goes to handleAppleRedirect.
 */
/**
 * Composable helper to set up OAuth for paywall views.
 *
 * Usage:
 * ```kotlin
 * val oauthHandler = rememberPaywallOAuthHandler(
 *     oauthConfig = config,
 *     onResult = { result -> /* handle result */ }
 * )
 * ```
 */
@Composable
public fun rememberPaywallOAuthHandler(
    oauthConfig: OAuthProviderConfigs?,
    onResult: (OAuthResult) -> Unit,
): PaywallOAuthHandler {
    val context = LocalContext.current
    // Keyed on the context, so a new context yields a new manager and, through the key below, a
    // new handler.
    val oauthManager = remember(context) { OAuthManager(context) }

    // Configure OAuth when config changes
    LaunchedEffect(oauthConfig) {
        // With a null config, configure is never called.
        oauthConfig?.let { configs ->
            oauthManager.configure(configs.toOAuthConfig())
            // Logs only whether each provider is present, never its IDs or tokens.
            Log.d("PaywallOAuthHandler", "OAuth configured: google=${configs.google != null}, facebook=${configs.facebook != null}, apple=${configs.apple != null}")
        }
    }

    // Register for Google Sign-In result
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = GoogleSignInContract(),
    ) { intent ->
        oauthManager.handleGoogleSignInResult(intent)
    }

    // Register for Facebook Login's answer, handed to the handler built below
    lateinit var handler: PaywallOAuthHandler
    val facebookLoginLauncher = rememberLauncherForActivityResult(
        contract = FacebookLoginContract(),
    ) { answer ->
        when (answer) {
            is FacebookLoginResult.Success ->
                handler.handleFacebookResult(answer.userId, answer.accessToken, answer.email, answer.name)
            FacebookLoginResult.Cancel -> handler.handleFacebookCancel()
            is FacebookLoginResult.Error -> handler.handleFacebookError(answer.error)
        }
    }

    // Keep onResult up-to-date without triggering re-creation of the handler
    val onResultState = rememberUpdatedState(onResult)

    // Not keyed on onResult; the wrapper reads onResultState at call time, so a changed callback
    // doesn't replace the handler.
    handler = remember(oauthManager, googleSignInLauncher, facebookLoginLauncher) {
        PaywallOAuthHandler(
            oauthManager = oauthManager,
            googleSignInLauncher = googleSignInLauncher,
            facebookLoginLauncher = facebookLoginLauncher,
            onResult = { result ->
                onResultState.value.invoke(result)
            },
        )
    }

    // The Apple redirect reaches the open activity as a new Intent whose data is the redirect URI
    DisposableEffect(context, handler) {
        val activity = context as? ComponentActivity
        val listener = Consumer<Intent> { handler.handleAppleRedirect(it.data) }
        activity?.addOnNewIntentListener(listener)
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }
    return handler
}

/**
 * Maps the provider configs to the OAuth manager's configuration.
 */
private fun OAuthProviderConfigs.toOAuthConfig(): OAuthConfig =
    OAuthConfig(
        google = google?.let {
            // Each provider is mapped only when present; an absent provider stays null in the
            // resulting OAuthConfig.
            GoogleOAuthConfig(
                webClientId = it.webClientId,
                androidClientId = it.androidClientId,
                iosClientId = it.iosClientId,
            )
        },
        facebook = facebook?.let {
            FacebookOAuthConfig(
                appId = it.appId,
                clientToken = it.clientToken,
            )
        },
        apple = apple?.let {
            AppleOAuthConfig(
                serviceId = it.serviceId,
                redirectUri = it.redirectUri,
            )
        },
    )
