/*
 * Lays out the paywall's non-sticky components in one vertically scrolling column. The column
 * takes the remaining height of the enclosing Column through weight, which is why the function
 * needs a ColumnScope receiver. Both paddings come after verticalScroll, so they sit inside the
 * scrolled content and move with it. Safe-area insets are applied before the configured left,
 * right, top and bottom paddings. Components are spaced by gap and each one is passed to
 * ComponentView.RenderComponent with the same configuration, action handler and variable resolver.
 * When logging is on, each component is also counted in the shared debugStats: progress
 * indicators and navigation controls as skipped (they draw nothing here), a type ComponentView
 * does not know as unknown, and every other one as rendered.
 */
package io.selrator.compose.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

// Scroll container (single Column as Scrollable Container)
@Composable
internal fun ColumnScope.PaywallScrollColumn(
    safeAreaPadding: PaddingValues,
    paddingLeft: Float,
    paddingRight: Float,
    paddingTop: Float,
    paddingBottom: Float,
    gap: Float,
    horizontalAlignment: Alignment.Horizontal,
    scrollableComponents: List<PaywallComponent>,
    configuration: PaywallConfiguration,
    handleAction: (String, String) -> Unit,
    variableResolver: VariableResolver,
    enableLogging: Boolean,
    debugStats: MutableState<DebugStats>,
    ) {
        // Scrollable Container - respects safe areas
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(safeAreaPadding)
                .padding(
                    start = paddingLeft.dp,
                    end = paddingRight.dp,
                    top = paddingTop.dp,
                    bottom = paddingBottom.dp
                ),
            verticalArrangement = Arrangement.spacedBy(gap.dp),
            horizontalAlignment = horizontalAlignment,
        ) {
            // Render all scrollable (non-sticky) components, in order.
            scrollableComponents.forEach { component ->
                Log.d(
                    "PaywallScreen",
                    "About to render scrollable component: ${component.id} (${component.type})"
                )
                ComponentView.RenderComponent(component, configuration, handleAction, variableResolver)
                // The effect is keyed by component.id, so recompositions that keep the same id do
                // not run it again or inflate the count.
                if (enableLogging) {
                    // Count each component once per id.
                    LaunchedEffect(component.id) {
                        // The counter is read and then written back through copy. For example, if
                        // renderedComponents is 3, it becomes 4 and the other DebugStats fields
                        // are kept.
                        val type = component.type.lowercase().replace("-", "_")
                        debugStats.value = when (type) {
                            "progress_indicator", "back_tracker", "navigation_control" -> debugStats.value.addSkipped(component.id)
                            !in ComponentView.KNOWN_TYPES -> debugStats.value.addUnknown(component.type)
                            else -> debugStats.value.copy(
                                renderedComponents = debugStats.value.renderedComponents + 1
                            )
                        }
                    }
                }
                // This runs when RenderComponent returns during composition, not when the
                // component is drawn.
                Log.d("PaywallScreen", "Finished rendering scrollable component: ${component.id}")
            }
        }
}
