/*
 * ActionRouter parses each action string and calls one of these hooks with its payload; it passes
 * null for every metadata, properties and paywall-id argument.
 */
package io.selrator.generated

/**
 * The hooks [ActionRouter] calls, one per paywall action. Every hook does nothing here; a host
 * handler overrides the ones it supports.
 */
open class DefaultActionHandler {
    /**
     * The product registered for the component, else the component id itself; packageId and
     * offeringId arrive as null.
     */
    open fun onPurchase(productIdentifier: String?, packageId: String?, offeringId: String?, metadata: Map<String, Any?>?) {}
    open fun onRestore() {}
    open fun onClose() {}
    open fun onOpenUrl(url: String, external: Boolean?) {}
    open fun onOpenTerms() {}
    open fun onOpenPrivacy() {}
    open fun onDeeplink(url: String) {}
    open fun onShowPaywall(paywallId: String) {}
    open fun onShowSurvey(surveyId: String) {}
    /**
     * native_share:Hi|Share gives title Share and text Hi; without a pipe, title is null.
     */
    open fun onShare(title: String?, text: String?, url: String?) {}
    open fun onCopyToClipboard(text: String) {}
    open fun onCustomEvent(eventId: String, metadata: Map<String, Any?>?) {}
    open fun onTrack(eventName: String, properties: Map<String, Any?>?) {}
    /**
     * Null when the action has no number after the colon or it isn't an integer.
     */
    open fun onJourneyNext(stepIndex: Int?) {}
    open fun onJourneyPrevious(stepIndex: Int?) {}
    open fun onManageSubscription() {}
    open fun onRequestRefund(productIdentifier: String?) {}
    open fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {}
    open fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {}
    open fun onSetSelected(targetComponentId: String, selectionAction: String?) {}
    /**
     * idempotencyKey is the part after the last pipe.
     */
    open fun onExecuteAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>?,
    ) {}
}
