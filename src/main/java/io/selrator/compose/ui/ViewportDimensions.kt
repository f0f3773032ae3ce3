package io.selrator.compose.ui

/**
 * Viewport dimensions data class
 */
data class ViewportDimensions(
    val widthDp: Float,
    val heightDp: Float,
    val density: Float
)
