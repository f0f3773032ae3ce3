/*
 * Builds a new linear gradient shader each time the brush is given a size, by turning a CSS angle
 * into a start and end offset placed symmetrically around the box center. An angle of 0 points up
 * and 90 points right.
 */
package io.selrator.compose.ui

import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.cos
import kotlin.math.sin

/**
 * CSS `linear-gradient(<angle>, <color> <pos>%, ...)` brush. The gradient line runs
 * through the box center in the angle direction; `projLen` is half the projection of
 * the box onto that direction, so the gradient spans the whole box at any angle.
 */
internal class CssLinearGradientBrush(
    private val angle: Float,
    private val stops: List<Pair<Float, Color>>,
) : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val rad = Math.toRadians(angle.toDouble())
        val dirX = sin(rad).toFloat()
        // dirY is negated because screen y grows downward.
        val dirY = -cos(rad).toFloat()
        val w = size.width
        val h = size.height
        // For a 100x50 box at 90 degrees, dirX is 1, dirY is about 0 and projLen is 50, giving
        // start (0,25) and end (100,25). At 0 degrees, projLen is 25 and the gradient runs from
        // (50,50) up to (50,0).
        val projLen = (Math.abs(w * dirX) + Math.abs(h * dirY)) / 2f
        val start = Offset(cx - dirX * projLen, cy - dirY * projLen)
        val end = Offset(cx + dirX * projLen, cy + dirY * projLen)
        val colors = stops.map { it.second }
        val positions = stops.map { it.first }
        return LinearGradientShader(start, end, colors, positions)
    }
}
