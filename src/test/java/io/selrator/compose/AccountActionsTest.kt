package io.selrator.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import io.selrator.compose.ui.PaywallActivity
import io.selrator.core.PresentationHandler
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorDelegate
import io.selrator.core.SelraTorEventBus
import io.selrator.core.oauth.OAuthManager
import io.selrator.standin.FacebookLoginContract
import io.selrator.standin.UnpaidPlayStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Restore, subscription management, refunds, server actions and sign-in, tapped on the paywall screen. */
@RunWith(RobolectricTestRunner::class)
class AccountActionsTest {

    /**
     * The tests tap these buttons by [label], so each label has to stay unique on the screen; the
     * tap behaviour holds exactly one action of type [action].
     */
    private fun button(id: String, label: String, action: String) =
        """{"id": "$id", "type": "button", "properties": {"label": "$label"}, "tapBehavior": {"actions": [{"type": "$action"}]}}"""

    /** Plan cards that switch to their product, account buttons and sign-in; [extra] adds top-level keys. */
    private fun account(extra: String = "") = """{"id": "account", $extra
        "oauthProviders": {"google": {"webClientId": "web-client"}, "facebook": {"appId": "fb-app"},
          "apple": {"serviceId": "svc.id", "redirectUri": "https://example.test/apple"}},
        "components": [
          {"id": "plans", "type": "vertical_products", "children": [
            {"id": "monthly", "type": "text", "properties": {"text": "Monthly", "product-id": "premium_monthly"},
             "tapBehavior": {"actions": [{"type": "downgrade_subscription"}]}},
            {"id": "annual", "type": "text", "properties": {"text": "Annual", "product-id": "premium_annual"},
             "tapBehavior": {"actions": [{"type": "upgrade_subscription"}]}}]},
          ${button("restore", "Restore", "restore")},
          ${button("manage", "Manage", "manage_subscription")},
          ${button("refund", "Refund", "request_refund")},
          ${button("claim", "Claim", "claim_offer")},
          ${button("google", "Sign in with Google", "oauth_google")},
          ${button("apple", "Sign in with Apple", "oauth_apple")},
          ${button("facebook", "Sign in with Facebook", "oauth_facebook")}]}"""

    /** The oauth_* extras of the result the paywall set. */
    private fun oauthExtras(activity: Activity) = shadowOf(activity).resultIntent.extras!!.let { extras ->
        listOf(
            PaywallActivity.EXTRA_OAUTH_PROVIDER, PaywallActivity.EXTRA_OAUTH_USER_ID, PaywallActivity.EXTRA_OAUTH_EMAIL,
            PaywallActivity.EXTRA_OAUTH_NAME, PaywallActivity.EXTRA_OAUTH_ID_TOKEN,
        ).map { extras.getString(it) }
    }

    /** Moves the clock the plan-change debounce reads (it starts near zero here) past its two-second window. */
    private fun twoSecondsPass() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Runs after every test because SelraTor keeps the store and delegate as process-wide state
     * that the next test would otherwise inherit.
     */
    @After
    fun reset() {
        SelraTor.store = UnpaidPlayStore()
        SelraTor.delegate = null
    }

    /**
     * Runs restore, manage, a plan change, a refund and an unknown server action on one paywall,
     * then checks that none of them finished it.
     */
    @Test
    fun accountActionsRunAndThePaywallStaysOpen() = PaywallHost().use { app ->
        val refunds = mutableListOf<String?>()
        // Collects each refund start, so the later assertion proves the callback fired exactly
        // once.
        SelraTor.delegate = object : SelraTorDelegate {
            override fun onRequestRefundStarted(productIdentifier: String?) { refunds += productIdentifier }
        }
        val events = mutableListOf<SelraTorEventBus.Event>()
        // The subscription is keyed by the event name; it is removed right after the refund tap so
        // that later taps cannot add events to the list.
        val sub = SelraTorEventBus.subscribe("request_refund_started") { events += it }
        // Restore should find exactly this owned product, which the wait below compares against
        // the active product ids.
        SelraTor.store = PaidStore(owned = listOf("premium_family"))
        val scene = app.show(account())
        val activity = app.paywall!!.get()

        scene.tap("Restore")
        // Restore completes asynchronously, so the test polls customerInfo instead of asserting
        // straight after the tap.
        PaywallHost.waitFor { SelraTor.customerInfo.value?.activeProductIds == setOf("premium_family") }

        scene.tap("Manage")
        val manage = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, manage.action)
        // The subscriptions page URL carries the host app's package name, here Robolectric's
        // application package.
        assertEquals("https://play.google.com/store/account/subscriptions?package=${activity.packageName}", manage.dataString)

        // A plan change with no post-purchase action configured only tells the user.
        twoSecondsPass()
        // The Monthly card's action is downgrade_subscription; account() sets no
        // postPurchaseAction, so the toast is the only visible result.
        scene.tap("Monthly")
        PaywallHost.waitFor { ShadowToast.getTextOfLatestToast() == "Downgrade scheduled — applies at next renewal" }

        scene.tap("Refund")
        SelraTorEventBus.unsubscribe(sub)
        // No product is selected, so the delegate gets null while the event below carries
        // product_id as an empty string.
        assertEquals(listOf<String?>(null), refunds)
        assertEquals(listOf(mapOf("product_id" to "")), events.map { it.properties })

        // An action type the SDK doesn't know goes to the backend, which answers with what it recorded.
        scene.tap("Claim")
        val done = "Successfully executed action claim_offer: "
        // The handler logs the backend's answer; the test waits for that log line because the call
        // runs off the main thread.
        PaywallHost.waitFor { ShadowLog.getLogsForTag("PaywallActionHandler").any { it.msg.startsWith(done) } }
        val answer = ShadowLog.getLogsForTag("PaywallActionHandler").first { it.msg.startsWith(done) }.msg
        assertTrue("componentId=claim" in answer && "replayed=false" in answer)
        // The key is captured up to the next comma or closing brace of the logged map.
        val key = Regex("idempotencyKey=([^,}]+)").find(answer)!!.groupValues[1]
        val replay = runBlocking {
            // Sending the same idempotency key a second time must come back with replayed=true, so
            // the backend dedupes by key rather than running the action again.
            SelraTor.getDependencyContainer()!!.apiClient.executeAction("account", "claim", "claim_offer", key, null).getOrThrow()
        }
        assertEquals(true, replay["replayed"])

        assertFalse(activity.isFinishing)
    }

    /**
     * A failed upgrade still starts the debounce window, a downgrade inside it is dropped, and an
     * upgrade after it succeeds, shows a toast, opens the post-purchase deep link and dismisses
     * the paywall.
     */
    @Test
    fun planChangesAreDebouncedAndRunThePostPurchaseAction() = PaywallHost().use { app ->
        val dismissed = mutableListOf<String>()
        // The extra key lands after "id" and before "components", so it has to end with a comma.
        val scene = app.show(account(""""postPurchaseAction": {"type": "deeplink", "url": "app://premium"},"""))
        val activity = app.paywall!!.get()
        // Set after the paywall is shown; it records the identifier passed to each dismissal.
        SelraTor.setCurrentPresentationHandler(PresentationHandler(onDismiss = { dismissed += it }))

        // The debounce clock starts near zero, so without this the first tap would already fall
        // inside the window.
        twoSecondsPass()
        scene.tap("Annual")
        PaywallHost.waitFor { ShadowToast.shownToastCount() == 1 }
        assertEquals("Subscription change failed: Subscription change not completed: store unavailable", ShadowToast.getTextOfLatestToast())

        // Within two seconds of the upgrade, a downgrade is dropped even though the store would take it.
        SelraTor.store = PaidStore()
        scene.tap("Monthly")
        // Still one toast: the Monthly tap came within two seconds of the Annual one and was
        // dropped, even though PaidStore would accept it.
        assertEquals(1, ShadowToast.shownToastCount())

        twoSecondsPass()
        scene.tap("Annual")
        PaywallHost.waitFor { activity.isFinishing }
        assertEquals("Subscription upgraded to premium_annual", ShadowToast.getTextOfLatestToast())
        assertEquals("app://premium", shadowOf(activity).nextStartedActivity.dataString)
        // One dismissal, with an empty identifier.
        assertEquals(listOf(""), dismissed)
    }

    /**
     * A cancelled Google sign-in sets no result; a successful one returns the account in oauth_*
     * extras while the paywall stays open.
     */
    @Test
    fun googleSignInResultIsReturnedAndThePaywallStaysOpen() = PaywallHost().use { app ->
        val scene = app.show(account())
        val activity = app.paywall!!.get()

        scene.tap("Sign in with Google")
        val cancelled = shadowOf(activity).nextStartedActivityForResult.intent
        // Cancelling with no data must leave the activity's result unset.
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity).resultIntent)

        scene.tap("Sign in with Google")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(OAuthManager.ACTION_GOOGLE_SIGN_IN, request.action)
        // The client id comes from oauthProviders.google.webClientId in account().
        assertEquals("web-client", request.getStringExtra(OAuthManager.EXTRA_CLIENT_ID))
        val answer = Intent().putExtra(OAuthManager.EXTRA_ID_TOKEN, "tok").putExtra(OAuthManager.EXTRA_USER_ID, "u1")
            .putExtra(OAuthManager.EXTRA_EMAIL, "u1@example.test").putExtra(OAuthManager.EXTRA_NAME, "Ann")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)

        assertEquals(PaywallActivity.RESULT_OAUTH_SUCCESS, shadowOf(activity).resultCode)
        // The order is provider, user id, email, name, id token; the provider arrives in upper
        // case.
        assertEquals(listOf("GOOGLE", "u1", "u1@example.test", "Ann", "tok"), oauthExtras(activity))
        assertFalse(activity.isFinishing)
    }

    /**
     * Apple answers through a redirect to the paywall and Facebook through an activity result; a
     * redirect whose state does not match and a cancelled Facebook login both leave the result
     * unset.
     */
    @Test
    fun appleRedirectAndFacebookAnswerAreReturnedAndFailuresSetNoResult() = PaywallHost().use { app ->
        val scene = app.show(account())
        val paywall = app.paywall!!
        val activity = paywall.get()
        // Delivers the redirect to the running paywall as a new Intent, on the same host and path
        // as the redirectUri in account().
        fun redirect(query: String) = paywall.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/apple?$query")))

        scene.tap("Sign in with Apple")
        // Consumes the browser intent of the first Apple attempt; its state is never used.
        shadowOf(activity).nextStartedActivity
        // The state does not match the one the paywall sent, so the redirect must be rejected.
        redirect("state=other&id_token=h.e30.s")
        scene.tap("Sign in with Facebook")
        val cancelled = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        // Checks both failures together: no result was set by either of them.
        assertNull(shadowOf(activity).resultIntent)

        scene.tap("Sign in with Apple")
        // The state the paywall put into the authorize URL, which the matching redirect has to
        // echo back.
        val state = shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("state")
        // The claims are encoded as unpadded, URL-safe Base64 and placed as the middle segment of
        // the id token.
        val claims = Base64.encodeToString("""{"sub":"apple-1","email":"a@example.test"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        redirect("state=$state&id_token=h.$claims.s")
        assertEquals(PaywallActivity.RESULT_OAUTH_SUCCESS, shadowOf(activity).resultCode)
        // Name is null because the claims have no name; the id token is returned whole.
        assertEquals(listOf("APPLE", "apple-1", "a@example.test", null, "h.$claims.s"), oauthExtras(activity))

        scene.tap("Sign in with Facebook")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FacebookLoginContract.ACTION_LOGIN, request.action)
        // The app id comes from oauthProviders.facebook.appId.
        assertEquals("fb-app", request.getStringExtra(FacebookLoginContract.EXTRA_APP_ID))
        val answer = Intent().putExtra(FacebookLoginContract.EXTRA_USER_ID, "fb-1").putExtra(FacebookLoginContract.EXTRA_ACCESS_TOKEN, "fb-tok")
            .putExtra(FacebookLoginContract.EXTRA_EMAIL, "f@example.test").putExtra(FacebookLoginContract.EXTRA_NAME, "Bo")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        assertEquals(PaywallActivity.RESULT_OAUTH_SUCCESS, shadowOf(activity).resultCode)
        // The access token fills the id-token slot of the extras.
        assertEquals(listOf("FACEBOOK", "fb-1", "f@example.test", "Bo", "fb-tok"), oauthExtras(activity))
    }
}
