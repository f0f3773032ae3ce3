package androidx.core.view

import android.view.Window

/** Stand-in for androidx.core's WindowCompat: the platform call on API 30 and later. */
object WindowCompat {
    @Suppress("DEPRECATION")
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}
