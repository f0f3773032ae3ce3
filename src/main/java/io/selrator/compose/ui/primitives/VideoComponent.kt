/*
 * Renders a paywall video block by turning the component's JSON properties into an ExoPlayer that
 * plays one URL and is shown inside a Compose box. The URL and poster are first passed through the
 * optional variable resolver. The player is built once per URL and reads media through the shared
 * video cache. Its listener writes Compose state (readiness, error, aspect ratio, poster
 * visibility), and that state drives recomposition of the container, placeholder and overlay.
 * Effects keep mute, loop and autoplay in sync with later property values, pause and resume the
 * player with the host lifecycle, and release it when the composable leaves.
 */
package io.selrator.compose.ui.primitives

import android.net.Uri
import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.selrator.compose.SelraTorVideoCache
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.MediaUtils
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.SizeValue

/**
 * Tag for every log call made by this file.
 */
private const val TAG = "VideoComponent"

/**
 * Renders a video component using ExoPlayer (Media3).
 *
 * Supports:
 * - Autoplay (on by default)
 * - Loop and muted playback
 * - Optional poster/thumbnail image
 * - Native player controls (optional)
 * - Object fit modes via PlayerView resize mode
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (actionType: String, actionData: String) -> Unit,
    variableResolver: VariableResolver? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val props = component.properties

    // Resolve variables in video properties
    val rawUrl = PrimitiveHelpers.jsonString(props, "url", "").ifEmpty { PrimitiveHelpers.jsonString(props, "src", "") }.ifEmpty { null }
    // If there is no resolver, or it returns null, the unresolved string is used. A missing URL
    // stays null, so the "No video source" path is taken.
    val url = rawUrl?.let { variableResolver?.resolve(it) ?: it }
    val rawPoster = PrimitiveHelpers.jsonString(props, "poster", "").ifEmpty { null }
    val posterUrl = rawPoster?.let { variableResolver?.resolve(it) ?: it }
    val autoplay = PrimitiveHelpers.jsonBool(props, "autoplay", true)
    val loop = PrimitiveHelpers.jsonBool(props, "loop", true)
    val muted = PrimitiveHelpers.jsonBool(props, "muted", false)
    val showControls = PrimitiveHelpers.jsonBool(props, "controls", false)
    val objectFit = PrimitiveHelpers.jsonString(props, "objectFit", "cover")

    SelraTorLogger.d(TAG, "Rendering video: url=$url, autoplay=$autoplay, loop=$loop, muted=$muted, controls=$showControls, objectFit=$objectFit")

    // Layout modifiers
    var baseModifier = LayoutEngine.applyMarginWithViewport(modifier, component.layout)
    baseModifier = LayoutEngine.applySizeWithConstraints(baseModifier, component.size)

    // The video's own aspect ratio sizes the box only when height is neither a fixed number nor
    // the text "fill" (any case). For example, a missing height or "auto" makes the box fill the
    // width at the video's ratio.
    val isFixedHeight = component.size?.height is SizeValue.Number
    val isFillHeight =
        (component.size?.height as? SizeValue.Text)?.value?.lowercase() == "fill"
    val shouldUseVideoAspectRatio = !isFixedHeight && !isFillHeight

    // Default 16:9 aspect ratio (will be updated once video metadata is known)
    var videoAspectRatio by remember(url) { mutableStateOf(16f / 9f) }

    var isPlaying by remember { mutableStateOf(false) }
    // Read in onIsPlayingChanged, so the poster is only hidden once playback is actually ready.
    var isReady by remember { mutableStateOf(false) }
    // Read by the lifecycle observer and by rendering: once true, ON_RESUME no longer restarts the
    // player and the placeholder replaces the video.
    var hasError by remember(url) { mutableStateOf(false) }
    var errorMessage by remember(url) { mutableStateOf<String?>(null) }
    // The poster/play overlay is shown when a poster exists or autoplay is off.
    var showPoster by remember(url) { mutableStateOf(posterUrl != null || !autoplay) }

    // With a 1920x1080 video the ratio becomes 1.78, so a 360dp-wide box is about 202dp tall.
    // Before any metadata arrives the ratio is the 16:9 default.
    val containerModifier =
        when {
            shouldUseVideoAspectRatio ->
                baseModifier.fillMaxWidth().aspectRatio(videoAspectRatio).clipToBounds()
            else ->
                baseModifier.clipToBounds()
        }

    // Returning here happens before the player is remembered, so no ExoPlayer is created or
    // released for a missing source.
    if (url == null) {
        VideoPlaceholder(modifier = containerModifier, message = "No video source")
        return
    }

    // One ExoPlayer instance per URL, reading media through the shared video cache.
    val exoPlayer =
        remember(url) {
            val audioAttributes =
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build()

            // Media for this player is fetched through the data source factory from
            // SelraTorVideoCache, built on the application context.
            val mediaSourceFactory = DefaultMediaSourceFactory(SelraTorVideoCache.dataSourceFactory(context.applicationContext))

            // handleAudioFocus is on only when the video is not muted, so a muted video does not
            // take audio focus from other apps.
            ExoPlayer.Builder(context.applicationContext)
                .setAudioAttributes(audioAttributes, /* handleAudioFocus = */ !muted)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()
                .apply {
                    setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                    playWhenReady = autoplay
                    // REPEAT_MODE_ONE restarts the same item when it ends, so with loop on
                    // STATE_ENDED is not reached by normal playback.
                    repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    volume = if (muted) 0f else 1f
                    addListener(
                        object : Player.Listener {
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                // Buffering, idle and ended all clear readiness, so the poster
                                // will not be hidden during a rebuffer.
                                isReady = playbackState == Player.STATE_READY
                                if (playbackState == Player.STATE_READY && playWhenReady) {
                                    isPlaying = true
                                }
                                if (playbackState == Player.STATE_ENDED) {
                                    isPlaying = false
                                }
                            }

                            override fun onIsPlayingChanged(playing: Boolean) {
                                isPlaying = playing
                                if (playing && isReady) {
                                    showPoster = false
                                }
                            }

                            override fun onVideoSizeChanged(videoSize: VideoSize) {
                                // Zero sizes arrive before the first frame is known. Skipping them
                                // avoids dividing by zero. A 1080x1920 portrait clip gives 0.5625,
                                // which makes the box taller than it is wide.
                                if (videoSize.width > 0 && videoSize.height > 0) {
                                    videoAspectRatio = videoSize.width.toFloat() / videoSize.height
                                }
                            }

                            // Setting hasError makes the next recomposition show the error
                            // placeholder instead of the player view.
                            override fun onPlayerError(error: PlaybackException) {
                                SelraTorLogger.e(TAG, "Playback error: ${error.message}", error)
                                hasError = true
                                errorMessage = error.message ?: "Playback failed"
                            }
                        },
                    )
                    // Starts loading the media at once, so the first frame can be buffered even
                    // while the poster is still showing.
                    prepare()
                }
        }

    // Apply live changes
    LaunchedEffect(muted) {
        // Runs on first composition and each time muted changes. The first run repeats the setup
        // done in the builder, and later runs keep audio focus and volume matching the new value.
        val newAttrs =
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()
        exoPlayer.setAudioAttributes(newAttrs, /* handleAudioFocus = */ !muted)
        exoPlayer.volume = if (muted) 0f else 1f
    }
    // Switching loop off while looping lets the current play-through end normally.
    LaunchedEffect(loop) {
        exoPlayer.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }
    LaunchedEffect(autoplay) {
        // A change of autoplay is applied only while the player is idle and not finished, so
        // turning autoplay off never stops a video that is already playing.
        if (!exoPlayer.isPlaying && exoPlayer.playbackState != Player.STATE_ENDED) {
            exoPlayer.playWhenReady = autoplay
        }
    }

    // Pause/resume with the host lifecycle (so videos never play in the background)
    DisposableEffect(lifecycleOwner, exoPlayer) {
        // Keyed on the lifecycle owner and the player, so the observer is re-registered if either
        // changes.
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> exoPlayer.pause()
                    // A video started by a tap while autoplay is off is not resumed automatically
                    // after the app returns.
                    Lifecycle.Event.ON_RESUME -> if (autoplay && !hasError) exoPlayer.play()
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The player is released when this effect is disposed, which happens when the
            // composable leaves composition, the lifecycle owner changes or a new url brings a new
            // player.
            exoPlayer.release()
        }
    }

    // This check comes after the effects, so the lifecycle observer and player release stay
    // registered while the placeholder is shown. The placeholder reuses the container modifier,
    // which keeps its size.
    if (hasError) {
        VideoPlaceholder(modifier = containerModifier, message = errorMessage ?: "Video failed to load")
        return
    }

    val resizeMode = MediaUtils.mapObjectFitToResizeMode(objectFit)

    Box(modifier = containerModifier) {
        // Underlying video surface, always attached so the poster tap can start playback at once.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The factory runs once per view. The update block below reapplies the player,
                    // controller and resize mode on every recomposition.
                    player = exoPlayer
                    useController = showControls
                    this.resizeMode = resizeMode
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    // A transparent shutter lets the poster or the background show through before
                    // the first frame is drawn.
                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // Keeps the last frame on screen when the player is reset, instead of blanking
                    // the surface.
                    setKeepContentOnPlayerReset(true)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.player = exoPlayer
                view.useController = showControls
                view.resizeMode = resizeMode
            },
        )

        // Poster + tap affordance overlay (hides once playback actually begins)
        if (showPoster) {
            // The overlay covers the whole box, so a tap anywhere starts playback and hides the
            // poster right away, without waiting for the ready callback.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .clickable {
                            exoPlayer.playWhenReady = true
                            if (!exoPlayer.isPlaying) {
                                exoPlayer.play()
                            }
                            showPoster = false
                        },
                contentAlignment = Alignment.Center,
            ) {
                // With autoplay off and no poster, only the play button is drawn over the live
                // surface.
                if (posterUrl != null) {
                    AsyncImage(
                        model =
                            ImageRequest.Builder(context)
                                .data(posterUrl)
                                .crossfade(true)
                                .build(),
                        contentDescription = "Video poster",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = MediaUtils.mapObjectFitToContentScale(objectFit),
                    )
                }
                // A 56dp circle of half-transparent black keeps the white icon readable over any
                // poster or frame.
                Box(
                    modifier =
                        Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = "Play video",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Shared fallback for a missing source and for playback errors. It draws the message in the
 * theme's muted text colour over the theme background, using whatever size the caller's modifier
 * gives.
 */
@Composable
private fun VideoPlaceholder(modifier: Modifier, message: String) {
    val theme = LocalThemeColors.current
    Box(
        modifier = modifier.background(theme.background),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = message, color = theme.mutedForeground)
    }
}
