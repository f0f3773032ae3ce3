/*
 * Plays one haptic pulse when a paywall component first appears, and draws nothing. The style
 * comes from the component's "hapticStyle" property (default "medium"), is lowercased and mapped
 * to a HapticType before the effect fires.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.models.PaywallComponent
import io.selrator.managers.HapticManager
import io.selrator.managers.HapticType

// =============================================================================
// HapticFeedback Component
// =============================================================================

@Composable
fun HapticFeedbackComponent(
    component: PaywallComponent,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val hapticStyle = PrimitiveHelpers
        .jsonString(component.properties, "hapticStyle", "medium")
        .lowercase()
    // Unknown styles fall back to MEDIUM, so "Heavy" plays HEAVY but "strong" plays MEDIUM.
    val hapticType = when (hapticStyle) {
        "light" -> HapticType.LIGHT
        "heavy" -> HapticType.HEAVY
        "success" -> HapticType.SUCCESS
        "warning" -> HapticType.WARNING
        "error" -> HapticType.ERROR
        else -> HapticType.MEDIUM
    }

    // Keyed on component.id, so the pulse fires once per id rather than on every recomposition; a
    // changed style under the same id does not replay it.
    LaunchedEffect(component.id) {
        HapticManager(context).trigger(hapticType)
    }

    // Headless component: renders nothing visual
    Box(modifier = modifier.size(0.dp))
}
