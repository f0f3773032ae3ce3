package io.selrator.compose.ui.interactive

import io.selrator.core.models.PaywallComponent

/** Result of extracting badge, checkmark, and radioIndicator overlay components from card children. */
internal data class OverlayExtraction(
    val badge: PaywallComponent?,
    val checkmark: PaywallComponent?,
    val radioIndicator: PaywallComponent?,
    val remainingChildren: List<PaywallComponent>,
)
