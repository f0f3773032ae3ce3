/*
 * Holds one paywall component with its normalized type, configuration, action callback and
 * variable resolver, and when invoked as composable content of a Box it hands all of them straight
 * to ComponentView.routeComponent.
 */
package io.selrator.compose.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.ui.Modifier
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

// Content of the fill surface: routes the effective component to its renderer.
internal class RenderComponent10(
    private val effective: PaywallComponent,
    private val normalizedType: String,
    private val configuration: PaywallConfiguration,
    private val onAction: (String, String) -> Unit,
    private val variableResolver: VariableResolver
) {
    /**
     * ComposableTarget ties this composable to the UI applier, so it can only be called from
     * UI-node composition.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    operator fun invoke(
        scope: BoxScope
    ) {
      // Passes the bare Modifier companion, so the routed renderer gets no added layout modifiers
      // from this wrapper.
      ComponentView.routeComponent(
        effective,
        normalizedType,
        Modifier,
        configuration,
        onAction,
        variableResolver,
      )
    }
}
