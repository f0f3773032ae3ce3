/*
 * Draws a circular radio-style selection indicator as a stateless private composable. The caller
 * passes the selected flag and colors, and each recomposition picks either a filled circle with a
 * check mark or an empty ring.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Round selector: filled with a check mark when selected, outlined otherwise.
@Composable
private fun RadioIndicator(
    isSelected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    checkColor: Color,
    size: Dp = 22.dp
) {
    // The 12dp end padding comes before size, so the indicator always takes size plus 12dp of
    // width; with the 22dp default that is 34dp.
    Box(
        modifier = Modifier
            .padding(end = 12.dp)
            .size(size),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            // The shadow has clip = false and comes before clip(CircleShape), so the 1dp shadow is
            // not cut off and only the fill is clipped to the circle.
            Box(
                modifier = Modifier
                    .size(size)
                    .shadow(1.dp, CircleShape, clip = false)
                    .clip(CircleShape)
                    .background(selectedColor),
                contentAlignment = Alignment.Center
            ) {
                // The canvas stays 14dp whatever size is, and contentAlignment centers it in the
                // circle.
                Canvas(Modifier.size(14.dp)) {
                    // Check mark; this.size is the canvas size, not the indicator's Dp size
                    val stroke = 2.25f
                    // The stroke width is in pixels, not dp, so the stroke looks thinner on denser
                    // screens.
                    drawLine(
                        checkColor,
                        start = androidx.compose.ui.geometry.Offset(this.size.width * 0.18f, this.size.height * 0.55f),
                        end = androidx.compose.ui.geometry.Offset(this.size.width * 0.42f, this.size.height * 0.78f),
                        strokeWidth = stroke,
                        cap = androidx.compose.ui.graphics.StrokeCap.Round
                    )
                    // This stroke starts at the end point of the first one, so together they form
                    // one joined check mark.
                    drawLine(
                        checkColor,
                        start = androidx.compose.ui.geometry.Offset(this.size.width * 0.42f, this.size.height * 0.78f),
                        end = androidx.compose.ui.geometry.Offset(this.size.width * 0.85f, this.size.height * 0.25f),
                        strokeWidth = stroke,
                        cap = androidx.compose.ui.graphics.StrokeCap.Round
                    )
                }
            }
        } else {
            // The unselected state is only a 2dp ring with no fill, so the parent background shows
            // through.
            Box(
                modifier = Modifier
                    .size(size)
                    .border(2.dp, unselectedColor, CircleShape)
            )
        }
    }
}
