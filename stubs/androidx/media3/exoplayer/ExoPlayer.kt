package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Stand-in for media3's ExoPlayer (Google-hosted AAR; a device player, not rebuilt here). It keeps
 * the state callers set and read and tells its listeners of changes; no media is read, decoded or
 * played. prepare() with a media item goes to BUFFERING, then to READY on the next turn of the
 * looper of the thread that built the player; without one it goes to ENDED. The player is playing
 * while it is READY and playWhenReady is set.
 */
class ExoPlayer private constructor(looper: Looper) : Player {

    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = this

        fun setMediaSourceFactory(mediaSourceFactory: DefaultMediaSourceFactory) = this

        fun build() = ExoPlayer(Looper.myLooper() ?: Looper.getMainLooper())
    }

    private val handler = Handler(looper)
    private val listeners = mutableListOf<Player.Listener>()
    private var mediaItem: MediaItem? = null

    var playbackState = Player.STATE_IDLE
        private set

    var playWhenReady = false
        set(value) {
            val wasPlaying = isPlaying
            field = value
            notifyIsPlaying(wasPlaying)
        }

    var repeatMode = Player.REPEAT_MODE_OFF

    var volume = 1f

    val isPlaying: Boolean
        get() = playbackState == Player.STATE_READY && playWhenReady

    /** There is no audio output, so attributes and audio focus change nothing. */
    @Suppress("UNUSED_PARAMETER")
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {}

    fun setMediaItem(mediaItem: MediaItem) {
        this.mediaItem = mediaItem
    }

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun prepare() {
        if (playbackState != Player.STATE_IDLE) return
        if (mediaItem == null) {
            changeState(Player.STATE_ENDED)
            return
        }
        changeState(Player.STATE_BUFFERING)
        handler.post { if (playbackState == Player.STATE_BUFFERING) changeState(Player.STATE_READY) }
    }

    fun play() {
        playWhenReady = true
    }

    fun pause() {
        playWhenReady = false
    }

    /** Drops the listeners and pending events; the player is IDLE and must not be used again. */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        playbackState = Player.STATE_IDLE
    }

    private fun changeState(state: Int) {
        val wasPlaying = isPlaying
        playbackState = state
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
        notifyIsPlaying(wasPlaying)
    }

    private fun notifyIsPlaying(wasPlaying: Boolean) {
        val playing = isPlaying
        if (playing != wasPlaying) listeners.toList().forEach { it.onIsPlayingChanged(playing) }
    }
}
