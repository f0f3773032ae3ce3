/*
 * Gson type token describing a map from string keys to values of any type.
 */
package io.selrator.compose.ui

import com.google.gson.reflect.TypeToken

class PaywallActivityOnCreateTypeMap internal constructor() : TypeToken<Map<String, Any?>>()
