/*
 * Exercises the purchase button against two stores swapped into the process-wide SelraTor.store:
 * the unpaid one, which cancels with an error, and PaidStore, which completes every call. Each
 * test presents or shows a paywall, taps through SceneDriver.tap and waits for the activity to
 * finish. It then reads the result code and extras, or the intent the activity started. The @After
 * hook puts the unpaid store back, so a PaidStore never carries over into later tests.
 */
package io.selrator.compose

import android.app.Activity
import android.content.Intent
import io.selrator.compose.ui.PaywallActivity
import io.selrator.core.PresentationHandler
import io.selrator.core.SelraTor
import io.selrator.core.billing.BillingStore
import io.selrator.core.billing.StorePurchase
import io.selrator.standin.UnpaidPlayStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A store where every purchase and plan change completes and the user owns [owned]; only tests install it. */
internal class PaidStore(private val owned: List<String> = emptyList()) : BillingStore {
    /**
     * Each purchase succeeds at once with a fixed order id and echoes the requested product.
     */
    override suspend fun purchase(activity: Activity, productId: String) = Result.success(StorePurchase(productId, "order-1"))
    /**
     * Plan changes succeed with the new product, whatever currentProductId and deferred are.
     */
    override suspend fun changeSubscription(activity: Activity, newProductId: String, currentProductId: String?, deferred: Boolean) =
        Result.success(StorePurchase(newProductId, "order-2"))
    /**
     * Reports one purchase per id in owned, so the default empty list means the user owns nothing.
     */
    override suspend fun queryPurchases() = Result.success(owned.map { StorePurchase(it, "order-0") })
    override suspend fun isIntroOfferAvailable(productId: String) = true
}

/** Taps the node showing [text], lets the tap transition run, then runs the main looper. */
internal fun SceneDriver.tap(text: String) {
    click(nodeWithText(text))
    advance(300)
}

/** Buying from the paywall screen: the purchase button, the store's answer and what the host gets back. */
@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest {

    @After
    fun unpaid() {
        SelraTor.store = UnpaidPlayStore()
    }

    @Test
    fun purchaseButtonBuysTheSelectedPackageAndReportsTheOutcome() = PaywallHost().use { app ->
        app.present("default")
        val unpaid = app.launchStarted()
        unpaid.tap("Premium Annual")
        unpaid.tap("Continue")
        val first = app.paywall!!.get()
        PaywallHost.waitFor { first.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).resultCode)
        val canceled = shadowOf(first).resultIntent
        assertEquals("premium_annual", canceled.getStringExtra(PaywallActivity.EXTRA_PRODUCT_ID))
        assertEquals("Purchase not completed: store unavailable", canceled.getStringExtra("purchase_error"))
        // The first activity goes through pause, stop and destroy before the store is swapped and
        // the paywall is presented again.
        app.paywall!!.pause().stop().destroy()

        SelraTor.store = PaidStore()
        app.present("default")
        // No package is tapped this time, so the result carries the default selection,
        // premium_monthly.
        app.launchStarted().tap("Continue")
        val second = app.paywall!!.get()
        PaywallHost.waitFor { second.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
        assertEquals("premium_monthly", shadowOf(second).resultIntent.getStringExtra(PaywallActivity.EXTRA_PRODUCT_ID))
    }

    @Test
    fun unresolvableProductToastsAndPostPurchaseActionRunsInsteadOfAResult() = PaywallHost().use { app ->
        val dismissed = mutableListOf<String>()
        val scene = app.show(
            """{"id": "buy", "postPurchaseAction": {"type": "open_url", "url": "https://example.test/welcome"},
               "components": [
                 {"id": "comp-buy", "type": "button", "properties": {"label": "Buy"}, "tapBehavior": {"actions": [{"type": "purchase"}]}},
                 {"id": "lifetime", "type": "button", "properties": {"label": "Buy lifetime"},
                  "tapBehavior": {"actions": [{"type": "purchase", "productIdentifier": "premium_lifetime"}]}}]}"""
        )
        val activity = app.paywall!!.get()
        // Records the argument of each dismiss call so the post-purchase path can be checked
        // below.
        SelraTor.setCurrentPresentationHandler(PresentationHandler(onDismiss = { dismissed += it }))
        // The store is read at purchase time, so swapping it after the paywall is already on
        // screen still takes effect.
        SelraTor.store = PaidStore()

        // No offering, no config packages and no selection: nothing to buy.
        scene.tap("Buy")
        assertEquals("Unable to identify product for purchase", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // An explicit productIdentifier in the action supplies the product that the first button
        // could not resolve.
        scene.tap("Buy lifetime")
        PaywallHost.waitFor { activity.isFinishing }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.test/welcome", opened.dataString)
        // The post-purchase action dismisses once with an empty string and sets no result intent,
        // so the purchase shows up only through customerInfo.
        assertEquals(listOf(""), dismissed)
        assertNull(shadowOf(activity).resultIntent)
        assertTrue("premium_lifetime" in SelraTor.customerInfo.value!!.activeProductIds)
    }
}
