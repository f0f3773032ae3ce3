/*
 * Renders a fixed_header or fixed_footer component: a full-width block that stays put while the
 * paywall's middle scrolls. It takes the component's canonical layout and appearance, keeps clear
 * of the system bar on its own edge (top for a header, bottom for a footer) and draws its children
 * in order through ComponentView.RenderComponent.
 */
package io.selrator.compose.ui.containers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.LayoutEngine
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

@Composable
fun FixedContainer(
    component: PaywallComponent,
    config: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver?,
    isHeader: Boolean
) {
    val edge = if (isHeader) WindowInsetsSides.Top else WindowInsetsSides.Bottom
    Column(
        modifier = LayoutEngine.applyCanonicalProperties(modifier.fillMaxWidth(), component)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(edge))
    ) {
        component.children.orEmpty().forEach { child ->
            ComponentView.RenderComponent(child, config, onAction, variableResolver)
        }
    }
}
