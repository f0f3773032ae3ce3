/*
 * Stand-ins for media3-common (Google-hosted AAR): Player with its listener and constants, and the
 * value types the code passes to or gets from the stand-in ExoPlayer (AudioAttributes, C,
 * MediaItem, PlaybackException, VideoSize). Called members only.
 */
package androidx.media3.common

import android.net.Uri

/** A media player; the stand-in ExoPlayer is the only one. */
interface Player {
    /** Player events; every callback defaults to doing nothing. */
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}

        fun onIsPlayingChanged(isPlaying: Boolean) {}

        fun onVideoSizeChanged(videoSize: VideoSize) {}

        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
    }
}

object C {
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
}

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    class Builder {
        private var usage = 0
        private var contentType = 0

        fun setUsage(usage: Int) = apply { this.usage = usage }

        fun setContentType(contentType: Int) = apply { this.contentType = contentType }

        fun build() = AudioAttributes(usage, contentType)
    }
}

class MediaItem private constructor(internal val uri: Uri) {
    companion object {
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

class VideoSize(val width: Int, val height: Int)
