package io.selrator.compose.ui.primitives

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Resolved icon ready for rendering in Compose.
 */
sealed class ResolvedIcon {
    /** Drawable resource ID */
    data class Drawable(val resId: Int, val name: String) : ResolvedIcon()
    /** Material Design ImageVector icon */
    data class Material(val imageVector: ImageVector, val name: String) : ResolvedIcon()
    /** Emoji character */
    data class Emoji(val char: String) : ResolvedIcon()
}
