package io.selrator.core.theme

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Run-time theme colour overrides set by the host. Keys are the camelCase theme token names
 * ("background", "primaryForeground", …), values colour strings ("#1E88E5"); open paywalls
 * recolour live. Null or empty means no override.
 */
object SelraTorThemeStore {
    private val overrideFlow = MutableStateFlow<Map<String, String>?>(null)

    val override: StateFlow<Map<String, String>?> = overrideFlow.asStateFlow()

    /** Replaces the whole override map; null clears it. */
    fun setOverride(colors: Map<String, String>?) {
        overrideFlow.value = colors
    }
}
