/*
 * Gathers every visual setting for tab headers into one immutable value: fills and text colors for
 * the active, inactive and disabled states, plus typography, corner radii, padding, gap, border
 * and indicator colors.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp

/**
 * Font size, line height and letter spacing are plain Floats with no unit, while spacing and radii
 * are Dp; text transform is a free String.
 */
internal data class TabHeaderStyle(
    val activeBgBrush: Brush, val inactiveBgBrush: Brush,
    val activeTextColor: Color, val inactiveTextColor: Color,
    val disabledTextColor: Color, val disabledFillBrush: Brush,
    val tabListBgBrush: Brush,
    val fontSize: Float, val fontWeight: FontWeight, val fontFamily: FontFamily,
    val lineHeight: Float, val letterSpacing: Float,
    val textTransform: String, val textDecoration: TextDecoration,
    val borderRadius: Dp, val listBorderRadius: Dp,
    val paddingTop: Dp, val paddingRight: Dp, val paddingBottom: Dp, val paddingLeft: Dp,
    val gap: Dp, val borderColor: Color, val indicatorColor: Color,
)
