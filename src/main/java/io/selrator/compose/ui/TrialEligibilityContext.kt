package io.selrator.compose.ui

import androidx.compose.runtime.compositionLocalOf
import io.selrator.core.models.TrialEligibility

/**
 * CompositionLocal for providing trial eligibility map throughout the app.
 */
val LocalTrialEligibility = compositionLocalOf<Map<String, TrialEligibility>?> { null }
