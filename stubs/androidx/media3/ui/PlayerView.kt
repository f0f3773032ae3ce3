/*
 * Stand-ins for media3-ui (Google-hosted AAR): PlayerView, a FrameLayout that holds its player and
 * display settings (it draws no video), and AspectRatioFrameLayout's resize-mode constants.
 */
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var useController = true
    var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    // Buffering indicator, shutter and kept content only change what is drawn, and nothing is.
    @Suppress("UNUSED_PARAMETER")
    fun setShowBuffering(showBuffering: Int) {}

    @Suppress("UNUSED_PARAMETER")
    fun setShutterBackgroundColor(color: Int) {}

    @Suppress("UNUSED_PARAMETER")
    fun setKeepContentOnPlayerReset(keepContentOnPlayerReset: Boolean) {}

    companion object {
        const val SHOW_BUFFERING_WHEN_PLAYING = 1
    }
}

object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
    const val RESIZE_MODE_FILL = 3
    const val RESIZE_MODE_ZOOM = 4
}
