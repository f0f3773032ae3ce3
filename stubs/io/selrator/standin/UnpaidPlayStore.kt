/*
 * Stand-in for Google Play Billing (the Play store can't be had here). It is a store that takes
 * no payment: no purchase or subscription change completes, the user owns nothing, and every
 * trial or intro offer is still available. Only test code replaces it (SelraTor.store).
 */
package io.selrator.standin

import android.app.Activity
import io.selrator.core.billing.BillingStore
import io.selrator.core.billing.StorePurchase
import java.io.IOException

class UnpaidPlayStore : BillingStore {
    override suspend fun purchase(activity: Activity, productId: String): Result<StorePurchase> =
        Result.failure(IOException("Purchase not completed: store unavailable"))

    override suspend fun changeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String?,
        deferred: Boolean,
    ): Result<StorePurchase> = Result.failure(IOException("Subscription change not completed: store unavailable"))

    override suspend fun queryPurchases(): Result<List<StorePurchase>> = Result.success(emptyList())

    override suspend fun isIntroOfferAvailable(productId: String): Boolean = true
}
