/*
 * The app store the SDK sells through (Google Play Billing on a device). SelraTor talks only to
 * this interface; the store stand-in in stubs/ is the implementation used here.
 */
package io.selrator.core.billing

import android.app.Activity

/** A completed purchase of [productId]; [orderId] is the store's order number. */
data class StorePurchase(val productId: String, val orderId: String?)

interface BillingStore {
    /** Runs the store's purchase flow for [productId]; fails when no purchase completes. */
    suspend fun purchase(activity: Activity, productId: String): Result<StorePurchase>

    /**
     * Replaces the [currentProductId] subscription with [newProductId]. A [deferred] change (a
     * downgrade) takes effect at the next renewal.
     */
    suspend fun changeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String?,
        deferred: Boolean,
    ): Result<StorePurchase>

    /** The user's active purchases as the store knows them. */
    suspend fun queryPurchases(): Result<List<StorePurchase>>

    /** Whether the store still offers [productId]'s free trial or introductory price to this user. */
    suspend fun isIntroOfferAvailable(productId: String): Boolean
}
