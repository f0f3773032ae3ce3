/*
 * Gson type token for deserializing a map from string keys to TrialEligibility values.
 */
package io.selrator.compose.ui

import com.google.gson.reflect.TypeToken
import io.selrator.core.models.TrialEligibility

class PaywallActivityOnCreateTypeTrialEligibility internal constructor() : TypeToken<Map<String, TrialEligibility>>()
