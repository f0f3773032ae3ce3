/*
 * Holds the full set of named color roles the Compose UI reads, and the two fixed palettes that
 * fill them. Every color role is a required constructor parameter, so a palette cannot be built
 * with a role missing. The isDark flag is the only field with a default. The companion factories
 * build a new instance on each call. fromMode is the single switch between the two palettes. Both
 * palettes use identical values for primary, secondary, accent, destructive, warning, success,
 * ring, info and their foreground pairs. Only background, foreground, card, muted, border, popover
 * and input differ between light and dark.
 */
package io.selrator.compose.ui

import androidx.compose.ui.graphics.Color

/**
 * Theme colors for dark/light mode support.
 *
 * Provides semantic color tokens that adapt to the current theme.
 */
data class ThemeColors(
    val isDark: Boolean = false,

    // Background colors
    val background: Color,
    val foreground: Color,

    // Primary colors
    val primary: Color,
    val primaryForeground: Color,

    // Secondary colors
    val secondary: Color,
    val secondaryForeground: Color,

    // Surface colors
    val card: Color,
    val cardForeground: Color,

    // Muted colors
    val muted: Color,
    val mutedForeground: Color,

    // Border
    val border: Color,

    // Accent colors
    val accent: Color,
    val accentForeground: Color,

    // Destructive colors
    val destructive: Color,
    val destructiveForeground: Color,

    // Semantic colors
    val warning: Color,
    val warningForeground: Color,
    val success: Color,
    val successForeground: Color,

    // Popover colors
    val popover: Color,
    val popoverForeground: Color,

    // Input colors
    val input: Color,

    // Ring
    val ring: Color,

    // Info colors
    val info: Color,
    val infoForeground: Color,
) {
    /**
     * dark() passes isDark = true explicitly, while light() leaves it at its default of false.
     * That keeps the flag consistent for palettes made through these factories. For example,
     * fromMode(true) returns dark() with isDark true, and fromMode(false) returns light() with
     * isDark false. The flag is never derived from the color values themselves. A caller that
     * constructs ThemeColors directly must set isDark, or it reads false whatever colors are
     * passed. Adding a new color role means supplying it in both dark() and light(), or neither
     * will compile.
     */
    companion object {
        /**
         * Dark mode theme colors.
         */
        fun dark() = ThemeColors(
            isDark = true,
            background = Color(0xFF141421),
            foreground = Color(0xFFFAFAFA),
            primary = Color(0xFF3B82F6),
            primaryForeground = Color(0xFFFFFFFF),
            secondary = Color(0xFF22C55E),
            secondaryForeground = Color(0xFFFFFFFF),
            card = Color(0xFF1E1E35),
            cardForeground = Color(0xFFFAFAFA),
            muted = Color(0xFF2A2A45),
            mutedForeground = Color(0xFF8B8BA3),
            border = Color(0xFF2A2A45),
            accent = Color(0xFF8B5CF6),
            accentForeground = Color(0xFFFFFFFF),
            destructive = Color(0xFFEF4444),
            destructiveForeground = Color(0xFFFFFFFF),
            warning = Color(0xFFF59E0B),
            warningForeground = Color(0xFFFFFFFF),
            success = Color(0xFF22C55E),
            successForeground = Color(0xFFFFFFFF),
            popover = Color(0xFF1E1E35),
            popoverForeground = Color(0xFFFAFAFA),
            input = Color(0xFF2A2A45),
            ring = Color(0xFF3B82F6),
            info = Color(0xFF3B82F6),
            infoForeground = Color(0xFFFFFFFF),
        )

        /**
         * Light mode theme colors.
         */
        fun light() = ThemeColors(
            background = Color(0xFFFFFFFF),
            foreground = Color(0xFF1F2937),
            primary = Color(0xFF3B82F6),
            primaryForeground = Color(0xFFFFFFFF),
            secondary = Color(0xFF22C55E),
            secondaryForeground = Color(0xFFFFFFFF),
            card = Color(0xFFFFFFFF),
            cardForeground = Color(0xFF1F2937),
            muted = Color(0xFFF3F4F6),
            mutedForeground = Color(0xFF6B7280),
            border = Color(0xFFE5E7EB),
            accent = Color(0xFF8B5CF6),
            accentForeground = Color(0xFFFFFFFF),
            destructive = Color(0xFFEF4444),
            destructiveForeground = Color(0xFFFFFFFF),
            warning = Color(0xFFF59E0B),
            warningForeground = Color(0xFFFFFFFF),
            success = Color(0xFF22C55E),
            successForeground = Color(0xFFFFFFFF),
            popover = Color(0xFFFFFFFF),
            popoverForeground = Color(0xFF1F2937),
            input = Color(0xFFE5E7EB),
            ring = Color(0xFF3B82F6),
            info = Color(0xFF3B82F6),
            infoForeground = Color(0xFFFFFFFF),
        )

        /**
         * Get theme colors based on dark mode flag.
         */
        fun fromMode(isDark: Boolean): ThemeColors =
            if (isDark) dark() else light()
    }
}
