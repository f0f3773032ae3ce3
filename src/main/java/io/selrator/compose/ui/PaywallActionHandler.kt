/*
 * Turns paywall UI actions into Android intents, SDK calls, shared selection state and log lines
 * by overriding each hook of DefaultActionHandler. Purchase and close go straight to the host's
 * callbacks, while terms and privacy read URLs from the optional configuration and route them
 * through onOpenUrl. Work that runs in coroutines (restore, plan changes and server actions) uses
 * the Activity's lifecycleScope when the context is a LifecycleOwner Activity, and a fresh
 * MainScope otherwise. Upgrade and downgrade share one timestamp field, so a call to either blocks
 * both for the debounce window.
 */
package io.selrator.compose.ui

import android.content.ClipData
import android.util.Log
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.selrator.core.models.PaywallConfiguration
import io.selrator.generated.DefaultActionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Handles actions for the paywall UI.
 *
 * @param context Android context for navigation and intents.
 * @param oauthHandler Optional OAuth handler object.
 */
class PaywallActionHandler(
    private val context: Context,
    /** The paywall configuration for accessing legal URLs. */
    val configuration: PaywallConfiguration? = null,
    /** Callback fired with the product id when onPurchase() is called. */
    private val onPurchaseCallback: (productId: String) -> Unit,
    private val onDismissCallback: () -> Unit,
    private val oauthHandler: Any? = null
) : DefaultActionHandler() {

    /**
     * The id is the first non-null identifier. A null productIdentifier with packageId "monthly"
     * gives "monthly", and both null gives an empty string. offeringId and metadata are not passed
     * to the callback.
     */
    override fun onPurchase(productIdentifier: String?, packageId: String?, offeringId: String?, metadata: Map<String, Any?>?) {
        // Use productIdentifier or packageId (whichever is available)
        val id = productIdentifier ?: packageId ?: ""
        onPurchaseCallback(id)
    }

    override fun onRestore() {
        // Restore purchases through the SDK and log whether the
        // store returned restored products or an error. Closing the paywall
        // is left to the host (NOT forced).
        Log.d("PaywallActionHandler", "Restore purchases requested")
        val activity = context as? android.app.Activity
        // A lifecycleScope coroutine is cancelled when the Activity is destroyed. The MainScope
        // fallback is created per call, and nothing in this class cancels it.
        val scope: CoroutineScope = (activity as? LifecycleOwner)?.lifecycleScope ?: MainScope()
        scope.launch {
            try {
                // The result only decides which log line is written. Nothing here closes the
                // paywall or calls back to the host, whatever the store returns.
                when (val result = io.selrator.core.SelraTor.restorePurchases()) {
                    is io.selrator.core.RestoreResult.Restored ->
                        Log.d("PaywallActionHandler", "Restored ${result.items.size} items: ${result.items.map { it.productId }}")
                    is io.selrator.core.RestoreResult.Failed ->
                        Log.w("PaywallActionHandler", "Restore failed: ${result.error}")
                }
            } catch (e: Exception) {
                // Exceptions from the restore call stop here as a warning and are not rethrown out
                // of the coroutine.
                Log.w("PaywallActionHandler", "Restore threw: ${e.message}")
            }
        }
    }

    override fun onClose() {
        onDismissCallback()
    }

    override fun onOpenUrl(url: String, external: Boolean?) {
        Log.d("PaywallActionHandler", "Opening URL: $url")
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK is required when startActivity is called from a non-Activity Context
                // such as the application context, so the same call works for either kind.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Parse or launch failures, such as no installed app handling the URI, are logged here
            // and never reach the caller.
            Log.e("PaywallActionHandler", "Failed to open URL: $url", e)
        }
    }

    override fun onOpenTerms() {
        // Use legalUrls from configuration
        val termsUrl = configuration?.legalUrls?.termsOfService
        // Only null is checked, so an empty or blank terms URL still goes to onOpenUrl, where a
        // failed launch is logged.
        if (termsUrl != null) {
            io.selrator.core.SelraTorLogger.d("PaywallActionHandler", "Opening terms URL from legalUrls: $termsUrl")
            onOpenUrl(termsUrl, null)
        } else {
            io.selrator.core.SelraTorLogger.w("PaywallActionHandler", "No terms URL configured in legalUrls")
        }
    }

    override fun onOpenPrivacy() {
        // Use legalUrls from configuration
        val privacyUrl = configuration?.legalUrls?.privacyPolicy
        // As with terms, a missing configuration, legalUrls or privacy entry only logs a warning
        // and opens nothing.
        if (privacyUrl != null) {
            io.selrator.core.SelraTorLogger.d("PaywallActionHandler", "Opening privacy URL from legalUrls: $privacyUrl")
            onOpenUrl(privacyUrl, null)
        } else {
            io.selrator.core.SelraTorLogger.w("PaywallActionHandler", "No privacy URL configured in legalUrls")
        }
    }


    override fun onDeeplink(url: String) {
        Log.d("PaywallActionHandler", "Deeplink: $url")
        try {
            // Deeplinks take the same ACTION_VIEW route as onOpenUrl, so they resolve to whichever
            // installed app declares the URI, this one included.
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("PaywallActionHandler", "Failed to handle deeplink: $url", e)
        }
    }

    override fun onShowPaywall(paywallId: String) {
        Log.d("PaywallActionHandler", "Show paywall: $paywallId")
    }

    override fun onShowSurvey(surveyId: String) {
        // Present the survey via SelraTor's SurveyPresenter; this
        // needs an Activity context.
        Log.d("PaywallActionHandler", "Show survey: $surveyId")
        try {
            val presenter = io.selrator.core.SelraTor.getSurveyPresenter()
            if (presenter == null) {
                Log.e("PaywallActionHandler", "SurveyPresenter not available — is SDK configured?")
                return
            }
            // A non-Activity context returns here without a log line, unlike the null-presenter
            // case above.
            val activity = context as? android.app.Activity ?: return
            presenter.present(surveyId, activity)
        } catch (e: Exception) {
            Log.e("PaywallActionHandler", "Failed to present survey", e)
        }
    }

    override fun onShare(title: String?, text: String?, url: String?) {
        Log.d("PaywallActionHandler", "Share: title=$title, text=$text, url=$url")
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // Combine text and url into a single extra
            val shareText = buildString {
                if (!text.isNullOrBlank()) {
                    append(text)
                }
                if (!url.isNullOrBlank()) {
                    if (isNotEmpty()) {
                        append("\n\n")
                    }
                    append(url)
                }
            }
            putExtra(Intent.EXTRA_TEXT, shareText)
            if (!title.isNullOrBlank()) {
                putExtra(Intent.EXTRA_TITLE, title)
            }
        }
        // The title may be null here. NEW_TASK lets a non-Activity context launch the chooser, and
        // this startActivity has no catch around it.
        val chooser = Intent.createChooser(shareIntent, title)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    override fun onCopyToClipboard(text: String) {
        Log.d("PaywallActionHandler", "Copy to clipboard: $text")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Copied" is the clip's label, not its content. setPrimaryClip replaces whatever the
        // clipboard held before.
        val clip = ClipData.newPlainText("Copied", text)
        clipboard.setPrimaryClip(clip)
    }

    override fun onCustomEvent(eventId: String, metadata: Map<String, Any?>?) {
        Log.d("PaywallActionHandler", "Custom event: $eventId, metadata=$metadata")
    }

    override fun onTrack(eventName: String, properties: Map<String, Any?>?) {
        Log.d("PaywallActionHandler", "Track: $eventName, properties=$properties")
    }

    override fun onJourneyNext(stepIndex: Int?) {
        Log.d("PaywallActionHandler", "Journey next: stepIndex=$stepIndex")
    }

    override fun onJourneyPrevious(stepIndex: Int?) {
        Log.d("PaywallActionHandler", "Journey previous: stepIndex=$stepIndex")
    }

    // ----- Subscription-management action overrides -----
    //
    // Every tap is logged. Upgrade and
    // downgrade share one debounce window.

    /** Debounce window (ms) for calls to `upgradeSubscription` / `downgradeSubscription`. */
    private val SUB_CHANGE_DEBOUNCE_MS = 2000L
    @Volatile
    private var lastSubChangeAtMs: Long = 0L

    /**
     * Without an Activity context the tap is only logged. The SDK's manage screen needs an
     * Activity to launch from.
     */
    override fun onManageSubscription() {
        Log.d("PaywallActionHandler", "manage_subscription tap")
        val activity = context as? android.app.Activity
        if (activity == null) {
            Log.w("PaywallActionHandler", "manage_subscription requires Activity context — got ${context.javaClass.simpleName}")
            return
        }
        // Launch the SelraTor-default manage-subscription UI.
        io.selrator.core.SelraTor.showManageSubscriptions(activity)
    }

    /**
     * The refund tap is reported three ways: a delegate hook, an event-bus event and an analytics
     * event. Each carries the product id, or an empty string when it is null, and no store call is
     * made.
     */
    override fun onRequestRefund(productIdentifier: String?) {
        // Fire the optional delegate hook — Play has no client refund API.
        io.selrator.core.SelraTor.delegate?.onRequestRefundStarted(productIdentifier)
        io.selrator.core.SelraTorEventBus.emit(
            "request_refund_started",
            mapOf("product_id" to (productIdentifier ?: ""))
        )
        io.selrator.core.SelraTor.delegate?.onAnalyticsEvent(
            io.selrator.core.SelraTorAnalyticsEvent(
                name = "request_refund_started",
                properties = mapOf("product_id" to (productIdentifier ?: ""))
            )
        )
        Log.w(
            "PaywallActionHandler",
            "request_refund tap (productId='$productIdentifier') — Play has no client refund API; " +
                "issue from Play Console or deep-link to https://support.google.com/googleplay/answer/2479637"
        )
    }

    override fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {
        Log.d("PaywallActionHandler", "upgrade_subscription tap new='$newProductIdentifier' current='$currentProductIdentifier'")
        val now = android.os.SystemClock.elapsedRealtime()
        // Example: an upgrade accepted at 10000 ms, then a downgrade at 11500 ms, differ by 1500,
        // which is under 2000, so the downgrade is logged and dropped. At 12000 ms the gap equals
        // 2000 and the call is accepted.
        if ((now - lastSubChangeAtMs) < SUB_CHANGE_DEBOUNCE_MS) {
            Log.w(
                "PaywallActionHandler",
                "Rate-limited upgrade_subscription — ${now - lastSubChangeAtMs}ms since last " +
                    "accepted call (min ${SUB_CHANGE_DEBOUNCE_MS}ms)"
            )
            return
        }
        // The timestamp is stored before the Activity check, so a call rejected for a non-Activity
        // context still starts a new two-second window.
        lastSubChangeAtMs = now
        val activity = context as? android.app.Activity
        if (activity == null) {
            Log.w("PaywallActionHandler", "upgrade_subscription requires Activity context — got ${context.javaClass.simpleName}")
            return
        }
        val scope = (activity as? LifecycleOwner)?.lifecycleScope ?: MainScope()
        // The SDK call runs inside the coroutine, and its result is only logged. No callback tells
        // the host whether the plan changed.
        scope.launch {
            val result = io.selrator.core.SelraTor.upgradeSubscription(
                activity = activity,
                newProductId = newProductIdentifier,
                currentProductId = currentProductIdentifier
            )
            Log.d("PaywallActionHandler", "upgrade_subscription result=$result")
        }
    }

    /**
     * Mirrors the upgrade path and shares its timestamp, so an upgrade within the last two seconds
     * blocks this downgrade too.
     */
    override fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {
        Log.d("PaywallActionHandler", "downgrade_subscription tap new='$newProductIdentifier' current='$currentProductIdentifier'")
        val now = android.os.SystemClock.elapsedRealtime()
        if ((now - lastSubChangeAtMs) < SUB_CHANGE_DEBOUNCE_MS) {
            Log.w(
                "PaywallActionHandler",
                "Rate-limited downgrade_subscription — ${now - lastSubChangeAtMs}ms since last " +
                    "accepted call (min ${SUB_CHANGE_DEBOUNCE_MS}ms)"
            )
            return
        }
        lastSubChangeAtMs = now
        val activity = context as? android.app.Activity
        if (activity == null) {
            Log.w("PaywallActionHandler", "downgrade_subscription requires Activity context — got ${context.javaClass.simpleName}")
            return
        }
        val scope = (activity as? LifecycleOwner)?.lifecycleScope ?: MainScope()
        scope.launch {
            val result = io.selrator.core.SelraTor.downgradeSubscription(
                activity = activity,
                newProductId = newProductIdentifier,
                currentProductId = currentProductIdentifier
            )
            Log.d("PaywallActionHandler", "downgrade_subscription result=$result")
        }
    }

    override fun onSetSelected(targetComponentId: String, selectionAction: String?) {
        Log.d("PaywallActionHandler", "Set selected: target=$targetComponentId, action=$selectionAction")

        // Example: target "plan_annual" gives "element:plan_annual.isSelected", the key read and
        // written in PaywallStateManager.
        val stateKey = "element:$targetComponentId.isSelected"

        // "toggle" inverts the stored value, and a missing value reads as false, so the first
        // toggle selects. "deselect" stores false, while "select", null and any other string store
        // true.
        val newState = when (selectionAction) {
            "toggle" -> {
                // Toggle: read current value and invert
                val currentValue = PaywallStateManager.getState<Any?>(stateKey) as Boolean? ?: false
                !currentValue
            }
            "deselect" -> false
            else -> true // "select" or null default to select
        }

        // Set the state, then read it back for verification
        Log.d("PaywallActionHandler", "Setting state: $stateKey = $newState")
        PaywallStateManager.setState(stateKey, newState)
        // The readback only feeds the log line below and does not change what was stored.
        val verifyValue = PaywallStateManager.getState<Any?>(stateKey)
        Log.d("PaywallActionHandler", "Readback verify: $stateKey = $verifyValue (type=${verifyValue?.javaClass?.simpleName})")
    }

    override fun onExecuteAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>?
    ) {
        Log.d("PaywallActionHandler", "Executing server action: paywallId=$paywallId, componentId=$componentId, actionType=$actionType, idempotencyKey=$idempotencyKey")

        // Launch coroutine in the activity's lifecycle scope, or MainScope otherwise
        val container = io.selrator.core.SelraTor.getDependencyContainer()
        // The container is checked before any coroutine starts, so an uninitialised SDK stops the
        // action at once with a warning.
        if (container == null) {
            Log.w("PaywallActionHandler", "Failed to execute server action: SelraTor not initialized")
            return
        }
        val activity = context as? android.app.Activity
        val scope: CoroutineScope = (activity as? LifecycleOwner)?.lifecycleScope ?: MainScope()
        scope.launch {
            // Use paywallId from parameter, fall back to configuration?.id
            val effectivePaywallId = paywallId ?: configuration?.id ?: ""
            // Success and failure of the server call are only logged, and neither outcome is
            // reported to the host or changes paywall state.
            container.apiClient.executeAction(
                paywallId = effectivePaywallId.takeIf { it.isNotEmpty() },
                componentId = componentId,
                actionType = actionType,
                idempotencyKey = idempotencyKey,
                metadata = metadata
            ).onSuccess { result ->
                Log.d("PaywallActionHandler", "Successfully executed action $actionType: $result")
            }.onFailure { error ->
                Log.e("PaywallActionHandler", "Failed to execute action $actionType", error)
            }
        }
    }
}
