package io.selrator.compose.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import io.selrator.core.models.IntroEligibilityOverride

/**
 * CompositionLocal carrying the resolved intro-eligibility override for the current
 * paywall tree. Defaults to AUTOMATIC.
 */
val LocalEligibilityOverride: ProvidableCompositionLocal<IntroEligibilityOverride> =
    compositionLocalOf { IntroEligibilityOverride.AUTOMATIC }
