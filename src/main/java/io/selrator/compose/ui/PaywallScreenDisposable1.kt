/*
 * A DisposableEffect result for effects that need no cleanup on disposal.
 */
package io.selrator.compose.ui

import androidx.compose.runtime.DisposableEffectResult

// Disposal that has nothing to release.
class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
    }
}
