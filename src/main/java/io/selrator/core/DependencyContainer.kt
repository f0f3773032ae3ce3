package io.selrator.core

import io.selrator.core.survey.SurveyManager
import io.selrator.core.survey.SurveyPresenter

/** What [SelraTor.configure] builds: the config and the services that need it. */
class DependencyContainer internal constructor(
    private val config: SelraTorConfig,
    val apiClient: ApiClient,
    val surveyManager: SurveyManager,
    val surveyPresenter: SurveyPresenter,
) {
    fun getConfig(): SelraTorConfig = config
}
