/*
 * Checks how ActionRouter.routeString turns an action string, a name optionally followed by ":"
 * and an argument with "|"-separated extras, into at most one call on an action handler. A
 * Recorder overrides the handler callbacks to log one compact line per call. A table pairs each
 * input with the single line it must produce, and a list of inputs must produce none.
 * ProductSelectionBridge supplies the product id registered for a component and is cleared after
 * each test.
 */
package io.selrator.generated

import io.selrator.core.ProductSelectionBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActionRouterTest {
    /**
     * Each override logs only the arguments the table checks, so other arguments can vary without
     * failing the test.
     */
    private class Recorder : DefaultActionHandler() {
        val calls = mutableListOf<String>()
        override fun onPurchase(productIdentifier: String?, packageId: String?, offeringId: String?, metadata: Map<String, Any?>?) { calls += "purchase($productIdentifier)" }
        override fun onRestore() { calls += "restore" }
        override fun onClose() { calls += "close" }
        override fun onOpenUrl(url: String, external: Boolean?) { calls += "openUrl($url)" }
        override fun onOpenTerms() { calls += "terms" }
        override fun onOpenPrivacy() { calls += "privacy" }
        override fun onDeeplink(url: String) { calls += "deeplink($url)" }
        override fun onShowPaywall(paywallId: String) { calls += "paywall($paywallId)" }
        override fun onShowSurvey(surveyId: String) { calls += "survey($surveyId)" }
        override fun onShare(title: String?, text: String?, url: String?) { calls += "share($title,$text)" }
        override fun onCopyToClipboard(text: String) { calls += "copy($text)" }
        override fun onCustomEvent(eventId: String, metadata: Map<String, Any?>?) { calls += "custom($eventId)" }
        override fun onTrack(eventName: String, properties: Map<String, Any?>?) { calls += "track($eventName)" }
        override fun onJourneyNext(stepIndex: Int?) { calls += "next($stepIndex)" }
        override fun onJourneyPrevious(stepIndex: Int?) { calls += "previous($stepIndex)" }
        override fun onManageSubscription() { calls += "manage" }
        override fun onRequestRefund(productIdentifier: String?) { calls += "refund($productIdentifier)" }
        override fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) { calls += "upgrade($newProductIdentifier)" }
        override fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) { calls += "downgrade($newProductIdentifier)" }
        override fun onSetSelected(targetComponentId: String, selectionAction: String?) { calls += "select($targetComponentId,$selectionAction)" }
        override fun onExecuteAction(paywallId: String?, componentId: String, actionType: String, idempotencyKey: String?, metadata: Map<String, Any?>?) {
            calls += "execute($componentId,$actionType,$idempotencyKey)"
        }
    }

    @After
    fun clear() = ProductSelectionBridge.clearAll()

    @Test
    fun routesEveryActionForm() {
        // Product-based execute actions on "card" resolve to this id; for example request_refund
        // becomes refund(pro_annual).
        ProductSelectionBridge.registerProductId("card", "pro_annual")
        // In set_selected the part after "|" is the selection action, and native_share takes the
        // text first and the title second. privacy ignores its URL, and track sends the component
        // id as the event name. Only the generic execute_action case receives the key after "|".
        val table = listOf(
            "set_selected:tab2|toggle" to "select(tab2,toggle)",
            "set_selected:tab2" to "select(tab2,null)",
            "custom:promo_seen" to "custom(promo_seen)",
            "journey_next:3" to "next(3)",
            "journey_previous" to "previous(null)",
            "show_paywall:winback" to "paywall(winback)",
            "show_survey:s1" to "survey(s1)",
            "open_url:https://a.example/x?y=1" to "openUrl(https://a.example/x?y=1)",
            "privacy:https://ignored.example" to "privacy",
            "terms" to "terms",
            "deeplink:app://home" to "deeplink(app://home)",
            "copy_to_clipboard:CODE10" to "copy(CODE10)",
            "native_share:Hi|Share" to "share(Share,Hi)",
            "native_share:Hi" to "share(null,Hi)",
            "execute_action:restore|k1" to "restore",
            "execute_action:close|k2" to "close",
            "execute_action:manage_subscription|k3" to "manage",
            "execute_action:request_refund|k4" to "refund(pro_annual)",
            "execute_action:upgrade_subscription|k5" to "upgrade(pro_annual)",
            "execute_action:downgrade_subscription|k6" to "downgrade(pro_annual)",
            "execute_action:purchase|k7" to "purchase(pro_annual)",
            "execute_action:track|k8" to "track(card)",
            "execute_action:claim_offer|k9" to "execute(card,claim_offer,k9)",
        )
        for ((action, expected) in table) {
            // A fresh Recorder per row makes each input prove it produces exactly one call.
            val recorder = Recorder()
            ActionRouter.routeString(action, "card", recorder)
            // The action string is the assertion message, so a failure names the row.
            assertEquals(action, listOf(expected), recorder.calls)
        }
        // None of these produce a handler call: forms the router does not pass to the handler,
        // plus "custom" and "show_paywall" without their argument.
        val ignored = listOf("tap", "checked", "off", "tab_changed:1", "select_package:1,p2", "2", "expired",
            "select_product:pro", "update_variable:plan=pro", "fire_confetti:hero", "custom", "show_paywall")
        val recorder = Recorder()
        ignored.forEach { ActionRouter.routeString(it, "comp-1", recorder) }
        // With no product registered for "comp-1", refund is still called, with a null product id.
        ActionRouter.routeString("execute_action:request_refund|k", "comp-1", recorder)
        // One shared recorder shows that none of the ignored strings logged anything.
        assertEquals(listOf("refund(null)"), recorder.calls)
    }
}
