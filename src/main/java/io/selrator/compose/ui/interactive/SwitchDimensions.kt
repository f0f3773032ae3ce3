package io.selrator.compose.ui.interactive

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dimension tuple for switch track and thumb. */
internal data class SwitchDimensions(
    val width: Dp,
    val height: Dp,
    val thumbSize: Dp,
    val thumbPadding: Dp = 2.dp,
)
