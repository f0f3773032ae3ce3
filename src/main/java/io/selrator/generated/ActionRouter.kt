/*
 * Parses the action strings that paywall components send ("type:payload", with "|" before a
 * second part, no escaping) and calls the matching DefaultActionHandler hook:
 *   set_selected:<target>[|<select|deselect|toggle>]  onSetSelected
 *   custom:<eventId>                                  onCustomEvent
 *   journey_next[:<n>], journey_previous[:<n>]        onJourneyNext / onJourneyPrevious
 *   show_paywall:<id>, show_survey:<id>               onShowPaywall / onShowSurvey
 *   open_url:<url>, deeplink:<url>                    onOpenUrl / onDeeplink
 *   privacy[:<url>], terms[:<url>]                    onOpenPrivacy / onOpenTerms (URLs come from the config)
 *   copy_to_clipboard:<text>                          onCopyToClipboard
 *   native_share:<message>[|<title>]                  onShare
 *   execute_action:<type>|<key>                       restore, close/dismiss, manage_subscription,
 *       request_refund, upgrade_subscription, downgrade_subscription and purchase go to their hooks,
 *       track to onTrack under the component's id; any other type goes to onExecuteAction with the
 *       key as idempotency key.
 * A hook that needs a payload is called only with a non-empty one. Everything else — component
 * notices (tap, checked, on, tab_changed:N, select_package:i,id, expired, a bare index) and types
 * without a hook (select_product, update_variable, fire_confetti) — is logged and ignored.
 */
package io.selrator.generated

import io.selrator.core.ProductSelectionBridge
import io.selrator.core.SelraTorLogger

object ActionRouter {

    private const val TAG = "ActionRouter"

    /** Parses [action], sent by component [componentId], and calls the matching hook of [handler]. */
    fun routeString(action: String, componentId: String, handler: DefaultActionHandler) {
        val type = action.substringBefore(':')
        val payload = action.substringAfter(':', "").takeIf { it.isNotEmpty() }
        when {
            type == "journey_next" -> handler.onJourneyNext(payload?.toIntOrNull())
            type == "journey_previous" -> handler.onJourneyPrevious(payload?.toIntOrNull())
            type == "privacy" -> handler.onOpenPrivacy()
            type == "terms" -> handler.onOpenTerms()
            payload == null -> ignore(action, componentId)
            type == "set_selected" -> handler.onSetSelected(payload.beforePipe(), payload.afterPipe())
            type == "custom" -> handler.onCustomEvent(payload, null)
            type == "show_paywall" -> handler.onShowPaywall(payload)
            type == "show_survey" -> handler.onShowSurvey(payload)
            type == "open_url" -> handler.onOpenUrl(payload, null)
            type == "deeplink" -> handler.onDeeplink(payload)
            type == "copy_to_clipboard" -> handler.onCopyToClipboard(payload)
            type == "native_share" -> handler.onShare(payload.afterPipe(), payload.beforePipe(), null)
            type == "execute_action" -> routeExecuteAction(payload.beforePipe(), payload.afterPipe(), componentId, handler)
            else -> ignore(action, componentId)
        }
    }

    /**
     * Product hooks get the product registered for [componentId] with ProductSelectionBridge; a
     * purchase or plan change without one passes the component id on (for a purchase,
     * PaywallActivity resolves "comp-…" ids from the selection; a plan change uses it as given).
     */
    private fun routeExecuteAction(type: String, key: String?, componentId: String, handler: DefaultActionHandler) {
        val productId = ProductSelectionBridge.resolveProductId(componentId)
        when (type) {
            "restore" -> handler.onRestore()
            "close", "dismiss" -> handler.onClose()
            "manage_subscription" -> handler.onManageSubscription()
            "request_refund" -> handler.onRequestRefund(productId)
            "upgrade_subscription" -> handler.onUpgradeSubscription(null, productId ?: componentId)
            "downgrade_subscription" -> handler.onDowngradeSubscription(null, productId ?: componentId)
            "purchase" -> handler.onPurchase(productId ?: componentId, null, null, null)
            "track" -> handler.onTrack(componentId, null)
            else -> handler.onExecuteAction(null, componentId, type, key, null)
        }
    }

    // The second part is after the last "|", so a "|" inside the first part stays with it.
    private fun String.beforePipe() = if (contains('|')) substringBeforeLast('|') else this
    private fun String.afterPipe() = if (contains('|')) substringAfterLast('|') else null

    private fun ignore(action: String, componentId: String) {
        SelraTorLogger.d(TAG, "No handler for action '$action' from $componentId — ignored")
    }
}
