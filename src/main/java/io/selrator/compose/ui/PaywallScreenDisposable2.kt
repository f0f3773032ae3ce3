/*
 * A DisposableEffect result that calls PaywallStateManager.clearAll on disposal, which wipes all
 * stored paywall state.
 */
package io.selrator.compose.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears all paywall state when the paywall leaves the composition.
class ClearPaywallStateDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
        PaywallStateManager.clearAll()
    }
}
