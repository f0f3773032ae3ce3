/*
 * The SDK's entry point. A host calls configure once; the paywall screens then fetch paywalls and
 * offerings through it, buy and restore through the store, and read the observable customer
 * info and interface style. Billing goes through a BillingStore; the default one is the store
 * stand-in, which completes no purchase.
 */
package io.selrator.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.selrator.compose.MediaPrefetcher
import io.selrator.core.billing.BillingStore
import io.selrator.core.billing.StorePurchase
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.SelraTorResult
import io.selrator.core.survey.DialogSurveyPresenter
import io.selrator.core.survey.SurveyManager
import io.selrator.core.survey.SurveyPresenter
import io.selrator.standin.UnpaidPlayStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object SelraTor {

    internal const val NOT_CONFIGURED = "SelraTor is not configured: call SelraTor.configure first"

    /** The base used when the config names none; the same default media URLs use. */
    private const val DEFAULT_API_BASE_URL = "https://api.paywall-sdk.example/v1"

    @Volatile private var container: DependencyContainer? = null
    @Volatile private var presentationHandler: PresentationHandler? = null

    /** The store purchases go through. */
    @Volatile internal var store: BillingStore = UnpaidPlayStore()

    private val mutableCustomerInfo = MutableStateFlow<CustomerInfo?>(null)
    private val mutableInterfaceStyle = MutableStateFlow<InterfaceStyle?>(null)

    val isConfigured: Boolean get() = container != null

    val config: SelraTorConfig? get() = container?.getConfig()

    var delegate: SelraTorDelegate? = null

    val offeringManager = OfferingManager { container?.apiClient }

    val trialEligibilityManager = TrialEligibilityManager { store }

    /** What the store reports the user owns; null until a purchase or restore. */
    val customerInfo: StateFlow<CustomerInfo?> = mutableCustomerInfo.asStateFlow()

    /** The host's light/dark choice for paywalls; null follows the device and the config. */
    val interfaceStyleFlow: StateFlow<InterfaceStyle?> = mutableInterfaceStyle.asStateFlow()

    /** Sets up the SDK; a later call replaces the configuration. */
    fun configure(context: Context, config: SelraTorConfig) {
        val apiClient = ApiClient(config.apiBaseUrl ?: DEFAULT_API_BASE_URL)
        val surveyManager = SurveyManager(apiClient)
        container = DependencyContainer(config, apiClient, surveyManager, DialogSurveyPresenter(surveyManager))
        // Warms the images and fonts each fetched paywall announces on paywall_resources.
        MediaPrefetcher.initialize(context, config.enableLogging)
    }

    fun getDependencyContainer(): DependencyContainer? = container

    suspend fun fetchPaywall(identifier: String): Result<PaywallConfiguration> =
        container?.apiClient?.getPaywall(identifier) ?: Result.failure(IllegalStateException(NOT_CONFIGURED))

    /** An unpublished draft of the paywall. */
    suspend fun fetchPaywallDraft(identifier: String): Result<PaywallConfiguration> =
        container?.apiClient?.getPaywallDraft(identifier) ?: Result.failure(IllegalStateException(NOT_CONFIGURED))

    fun setInterfaceStyle(style: InterfaceStyle?) {
        mutableInterfaceStyle.value = style
    }

    fun setCurrentPresentationHandler(handler: PresentationHandler?) {
        presentationHandler = handler
    }

    fun getCurrentPresentationHandler(): PresentationHandler? = presentationHandler

    fun clearCurrentPresentationHandler() {
        presentationHandler = null
    }

    fun getSurveyManager(): SurveyManager? = container?.surveyManager

    fun getSurveyPresenter(): SurveyPresenter? = container?.surveyPresenter

    /** Buys [productId] through the store; on success the product becomes active in [customerInfo]. */
    suspend fun purchaseProduct(activity: Activity, productId: String): SelraTorResult<StorePurchase> =
        store.purchase(activity, productId).fold(
            onSuccess = { purchase ->
                updateActiveProducts { it + purchase.productId }
                SelraTorResult.Success(purchase)
            },
            onFailure = { SelraTorResult.Error(it) },
        )

    /** Asks the store for the user's purchases; [customerInfo] then holds exactly those. */
    suspend fun restorePurchases(): RestoreResult =
        store.queryPurchases().fold(
            onSuccess = { purchases ->
                mutableCustomerInfo.value = CustomerInfo(purchases.map { it.productId }.toSet())
                RestoreResult.Restored(purchases.map { RestoreResult.Restored.Item(it.productId) })
            },
            onFailure = { RestoreResult.Failed(it) },
        )

    /** Switches to [newProductId] at once and emits upgrade_subscription_completed or _failed. */
    suspend fun upgradeSubscription(activity: Activity, newProductId: String, currentProductId: String?): SelraTorResult<StorePurchase> =
        changeSubscription(activity, newProductId, currentProductId, "upgrade")

    /** Schedules [newProductId] for the next renewal and emits downgrade_subscription_completed or _failed. */
    suspend fun downgradeSubscription(activity: Activity, newProductId: String, currentProductId: String?): SelraTorResult<StorePurchase> =
        changeSubscription(activity, newProductId, currentProductId, "downgrade")

    /** Opens the Play Store's subscription management page for this app. */
    fun showManageSubscriptions(activity: Activity) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=${activity.packageName}")
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private suspend fun changeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String?,
        kind: String,
    ): SelraTorResult<StorePurchase> {
        val deferred = kind == "downgrade"
        return store.changeSubscription(activity, newProductId, currentProductId, deferred).fold(
            onSuccess = { purchase ->
                // A downgrade applies at the next renewal, so the current product stays active.
                if (!deferred) updateActiveProducts { it - setOfNotNull(currentProductId) + purchase.productId }
                SelraTorEventBus.emit("${kind}_subscription_completed", mapOf("new_product_id" to newProductId))
                SelraTorResult.Success(purchase)
            },
            onFailure = { error ->
                SelraTorEventBus.emit("${kind}_subscription_failed", mapOf("error" to (error.message ?: error.toString())))
                SelraTorResult.Error(error)
            },
        )
    }

    private fun updateActiveProducts(change: (Set<String>) -> Set<String>) {
        mutableCustomerInfo.update { CustomerInfo(change(it?.activeProductIds.orEmpty())) }
    }
}
