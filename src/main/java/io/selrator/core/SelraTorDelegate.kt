package io.selrator.core

/** Host hooks for SDK events; set on [SelraTor.delegate]. Both hooks do nothing by default. */
interface SelraTorDelegate {
    /** A paywall asked to start a refund for [productIdentifier]; the store has no client refund API. */
    fun onRequestRefundStarted(productIdentifier: String?) {}

    fun onAnalyticsEvent(event: SelraTorAnalyticsEvent) {}
}

/** Callbacks for the paywall being shown, set with [SelraTor.setCurrentPresentationHandler]. */
class PresentationHandler(
    /** Called with the paywall id when the paywall asks to be dismissed. */
    val onDismiss: ((String) -> Unit)? = null,
)

/** What the store reports the user owns; [activeProductIds] are product ids with an active purchase. */
data class CustomerInfo(val activeProductIds: Set<String> = emptySet())
