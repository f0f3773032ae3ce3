/*
 * Connects the resolver to composition. rememberViewportDimensions reads the current
 * configuration's screen size in dp and the density. UnitValue.toDp passes that width and height
 * to UnitValueResolver.resolve. Both must run inside a composable.
 */
package io.selrator.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import io.selrator.core.models.UnitValue

/**
 * Read viewport dimensions and density from composition
 */
@Composable
fun rememberViewportDimensions(): ViewportDimensions {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current

    return ViewportDimensions(
        widthDp = configuration.screenWidthDp.toFloat(),
        heightDp = configuration.screenHeightDp.toFloat(),
        density = density.density
    )
}

/**
 * Extension to easily convert UnitValue to Dp with automatic viewport detection
 */
@Composable
fun UnitValue.toDp(parentDimensionDp: Float = 0f): Dp {
    // Read on every call from composition locals, so vw and vh follow configuration changes such
    // as rotation; rem and em use the resolver's default base size.
    val viewport = rememberViewportDimensions()
    return UnitValueResolver.resolve(
        unitValue = this,
        parentDimensionDp = parentDimensionDp,
        viewportWidthDp = viewport.widthDp,
        viewportHeightDp = viewport.heightDp
    )
}
