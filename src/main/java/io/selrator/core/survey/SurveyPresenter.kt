package io.selrator.core.survey

import android.app.Activity
import android.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.selrator.core.SelraTorLogger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Shows a survey over an activity. */
interface SurveyPresenter {
    fun present(surveyId: String, activity: Activity)
}

/** Shows the survey's title and questions in a plain dialog, fetching it first when not cached. */
internal class DialogSurveyPresenter(private val manager: SurveyManager) : SurveyPresenter {

    override fun present(surveyId: String, activity: Activity) {
        val scope = (activity as? LifecycleOwner)?.lifecycleScope ?: MainScope()
        scope.launch {
            manager.fetchSurvey(surveyId)
                .onSuccess { survey ->
                    if (activity.isFinishing) return@onSuccess
                    AlertDialog.Builder(activity)
                        .setTitle(survey.title)
                        .setMessage(message(survey))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
                .onFailure { SelraTorLogger.w("SelraTorSurvey", "Survey $surveyId not shown: ${it.message}") }
        }
    }

    /** Numbered questions, each followed by its options. */
    private fun message(survey: Survey): String = survey.questions.withIndex().joinToString("\n\n") { (i, q) ->
        (listOf("${i + 1}. ${q.text}") + q.options.map { "  • $it" }).joinToString("\n")
    }
}
