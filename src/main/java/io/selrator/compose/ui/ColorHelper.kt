/*
 * Parses the CSS color strings that paywall configurations carry into Compose colors, and writes
 * colors back as hex. Hex follows CSS order: #RGB, #RGBA, #RRGGBB and #RRGGBBAA, with alpha last.
 * rgb()/rgba() take 0-255 channels (or percentages) and an alpha of 0-1 or a percentage. A few
 * CSS color names are known. Anything else, including var(--token) references, gives null so the
 * caller can fall back to its next source.
 */
package io.selrator.compose.ui

import androidx.compose.ui.graphics.Color

object ColorHelper {

    private val namedColors = mapOf(
        "transparent" to Color.Transparent,
        "clear" to Color.Transparent,
        "black" to Color.Black,
        "white" to Color.White,
        "red" to Color(0xFFFF0000),
        "green" to Color(0xFF008000),
        "blue" to Color(0xFF0000FF),
        "yellow" to Color(0xFFFFFF00),
        "orange" to Color(0xFFFFA500),
        "purple" to Color(0xFF800080),
        "gray" to Color(0xFF808080),
        "grey" to Color(0xFF808080),
    )

    private val rgbPattern = Regex("^rgba?\\(([^)]*)\\)$", RegexOption.IGNORE_CASE)

    /** Parses a hex, rgb()/rgba() or named CSS color; null when the string is none of these. */
    fun parseColor(value: String): Color? {
        val text = value.trim()
        if (text.startsWith("#")) return parseHex(text.substring(1))
        rgbPattern.matchEntire(text)?.let { return parseRgb(it.groupValues[1]) }
        return namedColors[text.lowercase()]
    }

    /** Writes #RRGGBB for an opaque color and #RRGGBBAA otherwise. */
    fun toHexString(color: Color): String {
        val r = (color.red * 255).toInt()
        val g = (color.green * 255).toInt()
        val b = (color.blue * 255).toInt()
        val a = (color.alpha * 255).toInt()
        return if (a == 255) "#%02X%02X%02X".format(r, g, b) else "#%02X%02X%02X%02X".format(r, g, b, a)
    }

    private fun parseHex(hex: String): Color? {
        // Short forms repeat each digit: "f80" is "ff8800".
        val full = if (hex.length == 3 || hex.length == 4) hex.map { "$it$it" }.joinToString("") else hex
        if (full.length != 6 && full.length != 8) return null
        val v = full.toLongOrNull(16) ?: return null
        return if (full.length == 6) {
            Color(0xFF000000 or v)
        } else {
            Color(((v and 0xFF) shl 24) or (v shr 8))
        }
    }

    private fun parseRgb(args: String): Color? {
        // Both "r, g, b, a" and the space form "r g b / a" are accepted.
        val parts = args.split(',', '/', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size != 3 && parts.size != 4) return null
        val channels = parts.take(3).map { channel(it, 255f) ?: return null }
        val alpha = if (parts.size == 4) channel(parts[3], 1f) ?: return null else 1f
        return Color(channels[0] / 255f, channels[1] / 255f, channels[2] / 255f, alpha)
    }

    private fun channel(text: String, max: Float): Float? {
        val v = if (text.endsWith("%")) text.dropLast(1).toFloatOrNull()?.let { it / 100f * max } else text.toFloatOrNull()
        return v?.coerceIn(0f, max)
    }
}
