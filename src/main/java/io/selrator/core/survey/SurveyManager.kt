package io.selrator.core.survey

import io.selrator.core.ApiClient
import io.selrator.core.SelraTorLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * A survey as the backend serves it: GET {base}/surveys/{id}, e.g.
 * {"id":"exit","title":"Why are you leaving?","questions":[{"id":"q1","text":"…","type":"single_choice","options":["…"]}]}.
 * [SurveyQuestion.type] is "single_choice", "multiple_choice" or "text" (no options).
 */
data class Survey(
    val id: String = "",
    val title: String = "",
    val questions: List<SurveyQuestion> = emptyList(),
)

data class SurveyQuestion(
    val id: String = "",
    val text: String = "",
    val type: String = "single_choice",
    val options: List<String> = emptyList(),
)

/** Fetches surveys from the backend and keeps each one in memory once fetched. */
class SurveyManager internal constructor(private val api: ApiClient) {

    private val cache = ConcurrentHashMap<String, Survey>()

    /** Loads [surveyId] into the cache so it presents without a network wait; failures are only logged. */
    suspend fun prefetchSurvey(surveyId: String) {
        fetchSurvey(surveyId).onFailure { SelraTorLogger.w(TAG, "Survey $surveyId not prefetched: ${it.message}") }
    }

    /** The cached survey, or the backend's, which is then cached. */
    suspend fun fetchSurvey(id: String): Result<Survey> =
        cache[id]?.let { Result.success(it) } ?: api.getSurvey(id).onSuccess { cache[id] = it }

    private companion object {
        const val TAG = "SelraTorSurvey"
    }
}
