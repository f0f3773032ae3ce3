/*
 * Picks a horizontal or vertical layout for a paywall products component from its type string.
 * Both layouts forward every argument unchanged to ProductsComponentInternal and differ only in
 * the horizontal flag they set, so a new layout option belongs in that shared call.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

private const val TAG = "ProductsComponent"

/**
 * The entry point for products components when the caller does not already know the orientation.
 */
@Composable
fun ProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Lowercasing and turning hyphens into underscores makes "Horizontal-Products" and
    // "horizontal_products" both match the first branch.
    when (component.type.lowercase().replace("-", "_")) {
        "horizontal_products" -> {
            HorizontalProductsComponent(
                component = component,
                configuration = configuration,
                modifier = modifier,
                onAction = onAction,
                variableResolver = variableResolver
            )
        }
        else -> {
            // Any other type, including an empty or misspelled one, falls back to the vertical
            // layout rather than failing.
            VerticalProductsComponent(
                component = component,
                configuration = configuration,
                modifier = modifier,
                onAction = onAction,
                variableResolver = variableResolver
            )
        }
    }
}

/**
 * Vertical products component
 */
@Composable
fun VerticalProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Passing horizontal = false is the only difference from HorizontalProductsComponent.
    ProductsComponentInternal(
        component = component,
        configuration = configuration,
        horizontal = false,
        modifier = modifier,
        onAction = onAction,
        variableResolver = variableResolver
    )
}

/**
 * Horizontal products component
 */
@Composable
fun HorizontalProductsComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Passing horizontal = true here is what the type check in ProductsComponent selects for
    // "horizontal_products".
    ProductsComponentInternal(
        component = component,
        configuration = configuration,
        horizontal = true,
        modifier = modifier,
        onAction = onAction,
        variableResolver = variableResolver
    )
}
