/*
 * Builds a remembered OAuth handler for paywall views: an OAuthManager tied to the current
 * context, configured from the provider configs whenever they change, and a Google sign-in
 * launcher whose result intent goes straight back to the manager. The handler is rebuilt only when
 * the manager or launcher changes. The latest onResult is read through updated state, so a new
 * lambda on recomposition reaches the same handler.
 */
package io.selrator.compose.oauth

import android.content.Intent
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import io.selrator.core.models.OAuthProviderConfigs
import io.selrator.core.oauth.AppleOAuthConfig
import io.selrator.core.oauth.FacebookOAuthConfig
import io.selrator.core.oauth.GoogleOAuthConfig
import io.selrator.core.oauth.GoogleSignInContract
import io.selrator.core.oauth.OAuthConfig
import io.selrator.core.oauth.OAuthManager
import io.selrator.core.oauth.OAuthResult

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
            val oauthManager_config = configs.toOAuthConfig()
            oauthManager.configure(oauthManager_config)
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

    // Keep onResult up-to-date without triggering re-creation of the handler
    val onResultState = rememberUpdatedState(onResult)

    // Not keyed on onResult; the wrapper reads onResultState at call time, so a changed callback
    // doesn't replace the handler.
    return remember(oauthManager, googleSignInLauncher) {
        PaywallOAuthHandler(
            oauthManager = oauthManager,
            googleSignInLauncher = googleSignInLauncher,
            onResult = { result ->
                onResultState.value.invoke(result)
            },
        )
    }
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
