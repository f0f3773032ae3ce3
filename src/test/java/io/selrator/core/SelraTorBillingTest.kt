/*
 * Exercises SelraTor's purchase, restore, upgrade, trial-eligibility and manage-subscriptions
 * paths. SelraTor.store is shared state. The failure cases rely on the UnpaidPlayStore that
 * unpaid() installs after every test, where purchases and subscription changes fail with a store
 * unavailable message. A test that wants the success path swaps in PaidStore partway through. Each
 * test instance builds one activity, passes it to the calls that need one, and destroys it
 * afterwards.
 */
package io.selrator.core

import android.app.Activity
import android.content.Intent
import io.selrator.core.billing.BillingStore
import io.selrator.core.billing.StorePurchase
import io.selrator.core.models.Offering
import io.selrator.core.models.OfferingPackage
import io.selrator.core.models.PeriodUnit
import io.selrator.core.models.SelraTorResult
import io.selrator.core.models.StoreProduct
import io.selrator.core.models.SubscriptionPeriod
import io.selrator.standin.UnpaidPlayStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Purchases, restore and subscription changes through the store: the unpaid stand-in, or a paid test store. */
@RunWith(RobolectricTestRunner::class)
class SelraTorBillingTest {

    /** A store where every purchase and change completes; only this test installs it. */
    private class PaidStore : BillingStore {
        /**
         * Returns the requested product with a fixed order id. The SDK then lists that product as
         * active in customerInfo.
         */
        override suspend fun purchase(activity: Activity, productId: String) = Result.success(StorePurchase(productId, "order-1"))
        override suspend fun changeSubscription(activity: Activity, newProductId: String, currentProductId: String?, deferred: Boolean) =
            Result.success(StorePurchase(newProductId, "order-2"))
        /**
         * Reports no existing purchases, so querying this store finds nothing to restore.
         */
        override suspend fun queryPurchases() = Result.success(emptyList<StorePurchase>())
        override suspend fun isIntroOfferAvailable(productId: String) = false
    }

    /**
     * setup() takes the activity through create, start and resume, so it can start intents and
     * host purchase flows.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    @After
    fun unpaid() {
        // Reinstalling the unpaid store keeps a PaidStore set in one test from leaking into the
        // next.
        SelraTor.store = UnpaidPlayStore()
        controller.pause().stop().destroy()
    }

    @Test
    fun purchasesFailUnpaidAndCompleteWithAPaidStore() = runBlocking {
        val unpaid = SelraTor.purchaseProduct(activity, "premium_monthly")
        // With the unpaid store the call returns SelraTorResult.Error and does not throw; the
        // message names the unavailable store.
        assertEquals("Purchase not completed: store unavailable", (unpaid as SelraTorResult.Error).error.message)

        SelraTor.store = PaidStore()
        assertTrue(SelraTor.purchaseProduct(activity, "premium_monthly") is SelraTorResult.Success)
        assertTrue("premium_monthly" in SelraTor.customerInfo.value!!.activeProductIds)
    }

    @Test
    fun restoreFindsNothingAndEmptiesCustomerInfo() = runBlocking {
        // With no store purchases, restore yields Restored with an empty item list and leaves
        // customerInfo with no active products.
        val result = SelraTor.restorePurchases()
        assertEquals(emptyList<RestoreResult.Restored.Item>(), (result as RestoreResult.Restored).items)
        assertEquals(emptySet<String>(), SelraTor.customerInfo.value?.activeProductIds)
    }

    @Test
    fun upgradeEmitsFailedUnpaidAndCompletedWhenPaid() = runBlocking {
        val events = mutableListOf<SelraTorEventBus.Event>()
        // Both subscriptions exist before either upgrade, so the order of the collected events
        // shows that the failed event comes from the unpaid call and the completed event from the
        // paid one.
        val ids = listOf("upgrade_subscription_failed", "upgrade_subscription_completed")
            .map { SelraTorEventBus.subscribe(it) { e -> events += e } }
        SelraTor.upgradeSubscription(activity, newProductId = "premium_annual", currentProductId = "premium_monthly")
        SelraTor.store = PaidStore()
        SelraTor.upgradeSubscription(activity, newProductId = "premium_annual", currentProductId = "premium_monthly")
        ids.forEach(SelraTorEventBus::unsubscribe)

        assertEquals(listOf("upgrade_subscription_failed", "upgrade_subscription_completed"), events.map { it.type })
        assertEquals("Subscription change not completed: store unavailable", events[0].properties["error"])
        assertEquals("premium_annual", events[1].properties["new_product_id"])
        // After the completed upgrade, the replaced monthly product is no longer listed as active.
        assertEquals(false, "premium_monthly" in SelraTor.customerInfo.value!!.activeProductIds)
    }

    @Test
    fun onlyProductsWithATrialOrIntroOfferAreEligible() = runBlocking {
        // Only trial has a free trial period (7 days); plain has none, so only trial comes back
        // eligible.
        val offering = Offering(
            identifier = "o",
            packages = listOf(
                OfferingPackage(storeProduct = StoreProduct(productId = "trial", freeTrialPeriod = SubscriptionPeriod(7, PeriodUnit.DAY))),
                OfferingPackage(storeProduct = StoreProduct(productId = "plain")),
            ),
        )
        val eligibility = SelraTor.trialEligibilityManager.checkTrialEligibility(offering).getOrThrow()
        assertEquals(mapOf("trial" to true, "plain" to false), eligibility.mapValues { it.value.isEligible })
    }

    @Test
    fun manageSubscriptionsOpensThePlayStorePage() {
        SelraTor.showManageSubscriptions(activity)
        // The activity shadow records the started intent: a view intent for the Play Store
        // subscriptions page that carries the app's package name.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/account/subscriptions?package=${activity.packageName}", intent.dataString)
    }
}
