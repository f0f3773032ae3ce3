/*
 * Presents paywall screens from any Activity. It resolves an offering and a paywall on a
 * background coroutine, then emits a "paywall_presented" event and starts PaywallActivity on the
 * main thread. presentPaywall uses a supplied offering if given, otherwise it tries fetchOffering
 * and then findOfferingForPaywall. It fetches the paywall directly when the offering has no
 * paywall or one that does not match the identifier, and checks trial eligibility only when an
 * offering exists. presentPaywallDraft fetches a draft paywall and attaches whatever offering
 * findOfferingForPaywall or getCurrentOffering yields. Every callback runs on the main dispatcher.
 */
package io.selrator.compose

import android.app.Activity
import io.selrator.compose.ui.PaywallActivity
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import io.selrator.core.models.Offering
import io.selrator.core.models.TrialEligibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelraTorCompose(private val sdk: SelraTor) {
    
    /**
     * Network calls run on IO, and SupervisorJob keeps one failed launch from cancelling the scope
     * for later presentations.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    fun presentPaywall(
        activity: Activity,
        identifier: String = "default",
        offering: Offering? = null,
        checkTrialEligibility: Boolean = true,
        params: Map<String, Any> = emptyMap(),
        enableLogging: Boolean = false,
        callback: ((success: Boolean, offering: Offering?) -> Unit)? = null
    ) {
        // The call returns at once, and the outcome reaches the caller only through the callback.
        scope.launch {
            try {
                // Resolve the offering; when fetchOffering fails, fall back to findOfferingForPaywall.
                val resolvedOffering: Offering? = if (offering != null) {
                    offering
                } else {
                    val offeringResult = SelraTor.offeringManager.fetchOffering(identifier)
                    if (offeringResult.isSuccess) {
                        offeringResult.getOrThrow()
                    } else {
                        if (SelraTor.config?.enableLogging == true) {
                            println("[SelraTor Compose] fetchOffering('$identifier') failed, trying findOfferingForPaywall")
                        }
                        val resolved = SelraTor.offeringManager.findOfferingForPaywall(identifier)
                        if (resolved != null) {
                            resolved
                        } else {
                            val error = offeringResult.exceptionOrNull()
                            if (SelraTor.config?.enableLogging == true) {
                                println("[SelraTor Compose] Failed to resolve offering for '$identifier': ${error?.message}, will fall back to direct paywall fetch")
                            }
                            null
                        }
                    }
                }

                // If the offering's linked paywall doesn't match the requested identifier,
                // or no offering paywall is available, fetch the requested paywall directly.
                val offeringPaywall = resolvedOffering?.paywall
                // If "summer" is requested, the offering paywall is kept when the offering
                // identifier is "summer", or when the paywall's identifier or id is "summer". An
                // offering "default" whose paywall is "winter" fails all three checks, so
                // fetchPaywall("summer") is called.
                val identifierMatches = resolvedOffering?.identifier == identifier ||
                    offeringPaywall?.identifier == identifier ||
                    offeringPaywall?.id == identifier
                val paywall = if (offeringPaywall != null && identifierMatches) {
                    offeringPaywall
                } else {
                    if (SelraTor.config?.enableLogging == true) {
                        val reason = if (offeringPaywall == null) "no attached paywall" else "offering paywall '${offeringPaywall.identifier}' != requested"
                        println("[SelraTor Compose] Fetching requested paywall directly ($reason): fetchPaywall($identifier)")
                    }
                    val fallbackResult = SelraTor.fetchPaywall(identifier)
                    // On this failure the callback still gets the resolved offering, which may be
                    // null, and return@launch skips both the event and the activity start.
                    if (fallbackResult.isFailure) {
                        if (SelraTor.config?.enableLogging == true) {
                            println("[SelraTor Compose] Fallback fetchPaywall also failed: ${fallbackResult.exceptionOrNull()?.message}")
                        }
                        withContext(Dispatchers.Main) {
                            callback?.invoke(false, resolvedOffering)
                        }
                        return@launch
                    }
                    // isFailure was ruled out above, so getOrThrow returns the fetched paywall
                    // here.
                    fallbackResult.getOrThrow()
                }

                // This stays null when the check is disabled, no offering was resolved, or the
                // check fails, and has_trial_eligibility in the event reflects that.
                var trialEligibility: Map<String, TrialEligibility>? = null
                
                if (checkTrialEligibility && resolvedOffering != null) {
                    SelraTor.trialEligibilityManager.checkTrialEligibility(resolvedOffering).fold(
                        onSuccess = { eligibility ->
                            trialEligibility = eligibility
                        },
                        onFailure = { _ ->
                            // Continue without eligibility
                        }
                    )
                }
                
                // Emit event before starting activity
                withContext(Dispatchers.Main) {
                    // The event is emitted before the activity starts, so listeners see it first.
                    // package_count falls back to 0 when there is no offering.
                    SelraTorEventBus.emit("paywall_presented", mapOf(
                        "paywall_id" to paywall.id,
                        "offering_id" to resolvedOffering?.identifier,
                        "package_count" to (resolvedOffering?.packages?.size ?: 0),
                        "has_trial_eligibility" to (trialEligibility != null),
                        "timestamp" to System.currentTimeMillis()
                    ))
                    
                    // The enableLogging argument goes only to the activity. This class's own
                    // println calls follow SelraTor.config instead.
                    PaywallActivity.start(
                        activity = activity,
                        configuration = paywall,
                        offering = resolvedOffering,
                        trialEligibility = trialEligibility,
                        params = params,
                        enableLogging = enableLogging
                    )
                    
                    // A true result means the start call returned, not that the paywall was
                    // displayed or anything was bought.
                    callback?.invoke(true, resolvedOffering)
                }
                
            } catch (e: Exception) {
                // Any exception from offering resolution, paywall fetch, eligibility or the
                // main-thread block ends up here. It reports failure with a null offering, even if
                // one had already been resolved.
                if (SelraTor.config?.enableLogging == true) {
                    println("[SelraTor Compose] Error presenting paywall: ${e.message}")
                }
                
                withContext(Dispatchers.Main) {
                    callback?.invoke(false, null)
                }
            }
        }
    }
    
    // DEPRECATED: This method is redundant since presentPaywall already fetches offerings with live price
    @Deprecated("Use presentPaywall() which now automatically fetches offerings with live prices", ReplaceWith("presentPaywall(activity, offeringIdentifier, null, checkTrialEligibility, enableLogging, callback)"))
    fun presentPaywallWithOffering(
        activity: Activity,
        offeringIdentifier: String = "default",
        checkTrialEligibility: Boolean = true,
        enableLogging: Boolean = false,
        callback: ((success: Boolean, offering: Offering?) -> Unit)? = null
    ) {
        // Simply delegate to presentPaywall which now handles offering fetching automatically
        presentPaywall(
            activity = activity,
            identifier = offeringIdentifier,
            offering = null,
            checkTrialEligibility = checkTrialEligibility,
            params = emptyMap(),
            enableLogging = enableLogging,
            callback = callback
        )
    }
    
    /**
     * Shows an unpublished draft fetched by fetchPaywallDraft. No trial eligibility or extra
     * params are passed, and the callback reports only success or failure.
     */
    fun presentPaywallDraft(
        activity: Activity,
        identifier: String,
        enableLogging: Boolean = false,
        callback: ((success: Boolean) -> Unit)? = null
    ) {
        scope.launch {
            // Result.fold is inline, so its lambdas can call the suspending withContext inside
            // this coroutine.
            SelraTor.fetchPaywallDraft(identifier).fold(
                onSuccess = { paywall ->
                    // Find the offering for this specific paywall identifier
                    val offering = try {
                        // Only a thrown exception leads to the getCurrentOffering fallback. A null
                        // result is kept, so the draft may start with no offering.
                        SelraTor.offeringManager.findOfferingForPaywall(identifier).also { o ->
                            if (o != null) {
                                println("[SelraTor Compose] Draft: resolved offering '${o.identifier}' with ${o.packages.size} packages")
                            } else {
                                println("[SelraTor Compose] Draft: findOfferingForPaywall returned null for '$identifier'")
                            }
                        }
                    } catch (e: Exception) {
                        println("[SelraTor Compose] Draft: findOfferingForPaywall threw: ${e.message}")
                        try {
                            // getOrNull turns a failed result into null, and the inner catch turns
                            // a thrown exception into null too.
                            SelraTor.offeringManager.getCurrentOffering().getOrNull()
                        } catch (fallbackError: Exception) {
                            println("[SelraTor Compose] Draft: getCurrentOffering fallback threw: ${fallbackError.message}")
                            null
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // Emit event before starting activity
                        SelraTorEventBus.emit("paywall_presented", mapOf(
                            "paywall_id" to identifier,
                            "has_offering" to (offering != null),
                            "draft" to true,
                            "timestamp" to System.currentTimeMillis()
                        ))

                        // The draft activity gets no trial eligibility or additional params, only
                        // the paywall, the offering and the logging flag.
                        PaywallActivity.start(
                            activity = activity,
                            configuration = paywall,
                            offering = offering,
                            enableLogging = enableLogging
                        )

                        // Success is reported after the start call, whether or not an offering was
                        // found.
                        callback?.invoke(true)
                    }
                },
                onFailure = { error ->
                    if (SelraTor.config?.enableLogging == true) {
                        // This message depends on SelraTor.config, unlike the draft messages in
                        // onSuccess, which always print.
                        println("[SelraTor Compose] Failed to fetch draft paywall: ${error.message}")
                    }
                    
                    withContext(Dispatchers.Main) {
                        // A failed draft fetch starts nothing and emits no event, and only false
                        // reaches the caller.
                        callback?.invoke(false)
                    }
                }
            )
        }
    }
}
