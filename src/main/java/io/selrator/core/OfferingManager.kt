package io.selrator.core

import io.selrator.core.models.Offering

/** Offerings from the backend; every call fails while the SDK is not configured. */
class OfferingManager internal constructor(private val api: () -> ApiClient?) {

    suspend fun fetchOffering(identifier: String): Result<Offering> =
        client().mapCatching { it.getOffering(identifier).getOrThrow() }

    /** The offering whose paywall is [identifier], or null when the backend has none (404). */
    suspend fun findOfferingForPaywall(identifier: String): Offering? =
        client().getOrThrow().getOfferingForPaywall(identifier).getOrElse { error ->
            if (error is HttpStatusException && error.code == 404) null else throw error
        }

    suspend fun getCurrentOffering(): Result<Offering> =
        client().mapCatching { it.getCurrentOffering().getOrThrow() }

    private fun client(): Result<ApiClient> =
        api()?.let { Result.success(it) } ?: Result.failure(IllegalStateException(SelraTor.NOT_CONFIGURED))
}
