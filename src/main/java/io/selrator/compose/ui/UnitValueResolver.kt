/*
 * Turns a UnitValue (a number plus a unit string) into a Compose Dp or a plain dp Float. Absolute
 * units pass the number straight through. Percentage and viewport units scale a dimension supplied
 * by the caller, and rem/em scale the base font size. Unit matching ignores case, and any
 * unrecognised unit falls back to the raw number as dp. requiresViewport and isRelativeUnit let
 * callers check which extra dimensions a unit needs before resolving it.
 */
package io.selrator.compose.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.selrator.core.models.UnitValue

/**
 * Resolver for UnitValue to Dp conversions
 * Supports all standard CSS-like units: dp, sp, px, %, rem, em, vw, vh
 */
object UnitValueResolver {

    /**
     * Convert UnitValue to Dp
     *
     * @param unitValue The unit value to convert
     * @param parentDimensionDp Parent dimension for percentage calculations (width or height)
     * @param viewportWidthDp Viewport width for vw unit calculations
     * @param viewportHeightDp Viewport height for vh unit calculations
     * @param baseFontSizeDp Base font size for rem/em unit calculations (default 16)
     * @return Dp value
     */
    fun resolve(
        unitValue: UnitValue,
        parentDimensionDp: Float = 0f,
        viewportWidthDp: Float,
        viewportHeightDp: Float,
        baseFontSizeDp: Float = 16f
    ): Dp {
        // Because the unit is lowercased first, "VW" and "vw" take the same branch; the value is
        // never clamped, so negative or over-100 percentages pass straight through.
        return when (unitValue.unit.lowercase()) {
            "dp" -> unitValue.value.dp
            "sp" -> unitValue.value.dp // sp is treated as dp
            "px" -> unitValue.value.dp // px is treated as dp
            "%" -> {
                // Example: 50% of a 300 dp parent gives 300 × 0.5 = 150 dp; with the default
                // parentDimensionDp of 0, every percentage resolves to 0 dp.
                val resolvedValue = parentDimensionDp * (unitValue.value / 100f)
                resolvedValue.dp
            }
            "vw" -> {
                // Example: 10vw on a 400 dp wide viewport gives 40 dp.
                val resolvedValue = viewportWidthDp * (unitValue.value / 100f)
                resolvedValue.dp
            }
            "vh" -> {
                val resolvedValue = viewportHeightDp * (unitValue.value / 100f)
                resolvedValue.dp
            }
            "rem" -> {
                // rem is relative to the base font size
                val resolvedValue = baseFontSizeDp * unitValue.value
                // Example: 1.5rem with the default base of 16 gives 24 dp.
                resolvedValue.dp
            }
            "em" -> {
                // em is relative to current font size, taken as baseFontSizeDp
                val resolvedValue = baseFontSizeDp * unitValue.value
                resolvedValue.dp
            }
            else -> {
                // Default to dp for unknown units
                unitValue.value.dp
            }
        }
    }

    /**
     * Convert UnitValue to a plain float dp value
     */
    fun resolveToFloat(
        unitValue: UnitValue,
        parentDimensionDp: Float = 0f,
        viewportWidthDp: Float,
        viewportHeightDp: Float,
        baseFontSizeDp: Float = 16f
    ): Float {
        // Uses the same branch table as resolve, so both functions return the same number for the
        // same inputs; a change to one must be mirrored in the other.
        return when (unitValue.unit.lowercase()) {
            "dp", "px" -> unitValue.value
            "sp" -> unitValue.value
            "%" -> {
                parentDimensionDp * (unitValue.value / 100f)
            }
            "vw" -> {
                viewportWidthDp * (unitValue.value / 100f)
            }
            "vh" -> {
                viewportHeightDp * (unitValue.value / 100f)
            }
            "rem" -> {
                baseFontSizeDp * unitValue.value
            }
            "em" -> {
                baseFontSizeDp * unitValue.value
            }
            else -> {
                unitValue.value
            }
        }
    }

    /**
     * Check if unit requires viewport dimensions
     */
    fun requiresViewport(unit: String): Boolean {
        // Case-insensitive; true for exactly the units whose branches scale a caller-supplied
        // parent or viewport dimension.
        return unit.lowercase() in listOf("vw", "vh", "%")
    }

    /**
     * Check if unit is relative (to parent, viewport or font size)
     */
    fun isRelativeUnit(unit: String): Boolean {
        // Also counts rem and em, whose results depend on baseFontSizeDp rather than on the value
        // alone.
        return unit.lowercase() in listOf("%", "vw", "vh", "rem", "em")
    }
}
