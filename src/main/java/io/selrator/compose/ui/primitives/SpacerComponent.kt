/*
 * Renders a blank Spacer whose axis comes from the spacerOrientation property and whose size comes
 * from the component's untyped size map. It pulls each axis's type and value out of nested maps
 * and decides between fill and fixed using only the axis that matches the orientation. It then
 * chains a single size modifier onto the caller's modifier and logs that decision on every
 * composition.
 */
package io.selrator.compose.ui.primitives

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.selrator.compose.ui.PropertyResolver
import io.selrator.core.SelraTorLogger
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.SizeValue

/**
 * Spacer component with size control.
 *
 * Key behaviors:
 * - Reads `spacerOrientation` from properties for vertical/horizontal axis
 * - Reads `size.height` / `size.width` for concrete values (type, value)
 * - Uses `size.width.type` / `size.height.type` to detect "fill" mode
 * - Vertical fill: `fillMaxHeight()`, Horizontal fill: `fillMaxWidth()`
 * - Fixed vertical: `.height(N.dp).fillMaxWidth()`
 * - Fixed horizontal: `.width(N.dp).fillMaxHeight()`
 * - No properties: defaults to vertical, 16dp
 */
@Composable
fun SpacerComponent(
    component: PaywallComponent,
    modifier: Modifier = Modifier
) {
    val properties = component.properties
    // Any value other than "vertical", including a typo, takes the horizontal branches below.
    val orientation = PropertyResolver.extractString(properties?.get("spacerOrientation")) ?: "vertical"

    val size = component.size
    // A keyword axis ("fill", "fit") has a type and no value, so unless it fills the spacer falls
    // back to a fixed 16dp; a numbered axis has its value.
    val heightType = (size.height as? SizeValue.Text)?.value
    val widthType = (size.width as? SizeValue.Text)?.value
    val heightValue = (size.height as? SizeValue.Number)?.value?.toDouble()
    val widthValue = (size.width as? SizeValue.Number)?.value?.toDouble()

    // The cross axis is ignored: a horizontal spacer whose height type is "fill" still gets a
    // fixed width.
    val isFill = if (orientation == "vertical") heightType == "fill" else widthType == "fill"

    SelraTorLogger.d(
        "SpacerComponent",
        "orientation=$orientation, heightType=$heightType, widthType=$widthType, isFill=$isFill"
    )

    val spacerModifier: Modifier = when {
        // The fill cases are checked before the fixed ones, so a "fill" type ignores any value
        // that is also given.
        isFill && orientation == "vertical" ->
            modifier.fillMaxHeight()
        isFill ->
            modifier.fillMaxWidth()
        // A fixed spacer also fills its cross axis; for example, a vertical spacer with a height
        // value of 24 becomes 24dp tall and full width.
        orientation == "vertical" ->
            modifier.height((heightValue ?: 16.0).toFloat().dp).fillMaxWidth()
        else ->
            modifier.width((widthValue ?: 16.0).toFloat().dp).fillMaxHeight()
    }

    Spacer(modifier = spacerModifier)
}
