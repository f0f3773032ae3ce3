/*
 * Turns a CSS-style semantic color reference into the matching color from the given ThemeColors,
 * written as an uppercase #RRGGBB string. lookupSemanticColor first normalizes the input through
 * extractSemanticToken. It then looks the token up in a fixed table of theme fields and formats
 * the result with colorToHexRgb. Any step that cannot resolve the input yields null.
 */
package io.selrator.compose.ui

import androidx.compose.ui.graphics.Color

/**
 * Map a semantic color token back to the theme's actual value, formatted
 * as `#RRGGBB`.
 *
 * Accepts a `var(--token)` / `hsl(var(--token))` / `rgb(var(--token))`
 * color, or a bare token name.
 *
 * @param raw the original `var(--x)` / `hsl(var(--x))` / `rgb(var(--x))`
 *   string. Leading/trailing whitespace and case are tolerated.
 * @param theme the active `ThemeColors`.
 * @return `#RRGGBB` if the token is recognized, null otherwise.
 */
public fun lookupSemanticColor(raw: String, theme: ThemeColors): String? {
    // The token is already trimmed and lowercased, so only the lowercase keys below can match it.
    val token = extractSemanticToken(raw) ?: return null
    val color: Color = when (token) {
        "success"            -> theme.success
        "destructive"        -> theme.destructive
        "accent"             -> theme.accent
        "border"             -> theme.border
        "background"         -> theme.background
        "primary-foreground" -> theme.primaryForeground
        "secondary"          -> theme.secondary
        "warning-foreground" -> theme.warningForeground
        "popover-foreground" -> theme.popoverForeground
        "popover"            -> theme.popover
        "info-foreground"    -> theme.infoForeground
        "primary"            -> theme.primary
        "card"               -> theme.card
        "info"               -> theme.info
        "ring"               -> theme.ring
        "input"              -> theme.input
        "muted"              -> theme.muted
        "card-foreground"    -> theme.cardForeground
        "muted-foreground"   -> theme.mutedForeground
        "warning"            -> theme.warning
        "accent-foreground"  -> theme.accentForeground
        "secondary-foreground" -> theme.secondaryForeground
        "destructive-foreground" -> theme.destructiveForeground
        "foreground"         -> theme.foreground
        "success-foreground" -> theme.successForeground
        else                 -> return null
    }
    // Alpha is dropped, so only the red, green and blue channels reach the string.
    return colorToHexRgb(color)
}

private fun extractSemanticToken(raw: String): String? {
    val trimmed = raw.trim()
    // Blank input returns null here instead of going on as an empty token.
    if (trimmed.isEmpty()) return null

    // hsl(var(--token)) / rgb(var(--token)) / rgba(var(--token))
    val outerWrap = Regex("^(?:hsl|rgb|rgba)\\(\\s*var\\(\\s*--([\\w-]+)\\s*\\)\\s*\\)$", RegexOption.IGNORE_CASE)
    outerWrap.matchEntire(trimmed)?.let { return it.groupValues[1].lowercase() }

    // bare var(--token)
    val bareVar = Regex("^var\\(\\s*--([\\w-]+)\\s*\\)$", RegexOption.IGNORE_CASE)
    bareVar.matchEntire(trimmed)?.let { return it.groupValues[1].lowercase() }

    // Anything not wrapped, such as "Ring", is treated as a bare token name and becomes "ring".
    // Unrecognized names are rejected later by the lookup table.
    return trimmed.lowercase()
}

private fun colorToHexRgb(c: Color): String {
    // Each channel is scaled and truncated, not rounded: a red of 0.5 gives 127.5, then 127,
    // printed as 7F.
    val r = (c.red * 255).toInt().and(0xFF)
    val g = (c.green * 255).toInt().and(0xFF)
    val b = (c.blue * 255).toInt().and(0xFF)
    return "#%02X%02X%02X".format(r, g, b)
}
