/*
 * Runs a single survey fetch for a fixed id from a coroutine and catches any Exception it throws
 * so that the caller keeps running.
 */
package io.selrator.compose.ui

import io.selrator.core.survey.SurveyManager

/** Prefetches a survey; failures are only logged. */
internal class SurveyPrefetch(
    private val surveyManager: SurveyManager,
    private val id: String,
) {
    suspend fun run() {
        try {
            surveyManager.fetchSurvey(id)
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            Log.w("PaywallScreen", "[BD-SURVEY] Prefetch failed for $id: ${e.message}")
        }
    }
}
