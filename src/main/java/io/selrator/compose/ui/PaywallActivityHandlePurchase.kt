/*
 * Runs a purchase from the paywall and reacts to its PurchaseResult. On success it sets RESULT_OK
 * with the product and order ids. The presentation handler stored on SelraTor then decides whether
 * the screen stays open or the work passes to PostPurchaseActionExecutor with the activity's
 * rawConfigJson and lifecycleScope. Restored, cancelled and pending outcomes only log. A failure
 * shows a toast, and any thrown exception is logged and toasted instead of propagating.
 */
package io.selrator.compose.ui

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import io.selrator.core.SelraTor
import io.selrator.core.PostPurchaseActionExecutor
import io.selrator.core.PostPurchaseBehavior
import io.selrator.core.PurchaseResult

/**
 * Must run inside a coroutine because it suspends in SelraTor.purchase; the activity itself is the
 * context for the purchase and for every toast.
 */
internal suspend fun PaywallActivity.runPurchase(resolvedProductId: String) {
    try {
        Log.d("PaywallActivity", "Initiating purchase via SelraTor.purchase($resolvedProductId)")
        
        val result = SelraTor.purchase(this, resolvedProductId)

        when (result) {
            is PurchaseResult.Purchased -> {
                Log.i("PaywallActivity", "✅ Purchase successful: ${result.productId}")
                val resultIntent = Intent().apply {
                    putExtra("product_id", result.productId)
                    putExtra("purchase_success", true)
                    putExtra("order_id", result.transactionId)
                }
                // The result is set before the behavior is checked, so the caller gets product_id,
                // purchase_success and order_id whether the paywall stays open or is dismissed.
                this@runPurchase.setResult(Activity.RESULT_OK, resultIntent)
                // Read post-purchase behavior from the handler stored on SelraTor object
                val behavior = SelraTor.getCurrentPresentationHandler()
                    ?.onPurchaseSuccess
                    ?.invoke(result.productId) // handler input purchased product id
                // If no handler or no onPurchaseSuccess is registered, behavior is null, which is
                // not KEEP_OPEN, so the post-purchase action still runs.
                if (behavior == PostPurchaseBehavior.KEEP_OPEN) {
                    Log.d("PaywallActivity", "Handler returned KEEP_OPEN — staying on paywall")
                    // Intentionally stay open — keeps putExtra data and result code from above
                } else {
                    // Keep RESULT_OK set above, then execute post-purchase action and dismiss
                    val pid = intent.getStringExtra("paywall_id") ?: ""
                    PostPurchaseActionExecutor.execute(
                        rawConfigJson,
                        this@runPurchase,
                        null,
                        {
                            // The handler is looked up again when this callback fires, not when it
                            // is handed to the executor.
                            SelraTor.getCurrentPresentationHandler()?.onDismiss?.invoke(pid)
                        },
                        this@runPurchase.lifecycleScope
                    )
                }
            }
            is PurchaseResult.Restored -> {
                Log.i("PaywallActivity", "Purchase restored: ${result.productId}")
            }
            is PurchaseResult.Cancelled -> {
                // Stay on paywall — do not dismiss
                Log.d("PaywallActivity", "Purchase cancelled by user — staying on paywall")
            }
            is PurchaseResult.Pending -> {
                Log.i("PaywallActivity", "Purchase pending approval")
                // Stay on paywall while pending
            }
            is PurchaseResult.Failed -> {
                Log.w("PaywallActivity", "Purchase failed: ${result.error.message}")
                Toast.makeText(this@runPurchase, "Purchase failed: ${result.error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Catches exceptions thrown anywhere in the try block, including from the success handler
        // or the executor, and none is rethrown to the caller.
        Log.e("PaywallActivity", "Purchase exception", e)
        Toast.makeText(this@runPurchase, "Purchase error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
