/*
 * Stand-in for Airbnb's lottie-compose (an Android-only AAR; a renderer, not rebuilt here): the calls
 * the code makes. The composition JSON is loaded from its URL (http, https or file) off the main
 * thread and its size, frame rate and frames are read; progress is animated with the frame clock
 * as asked (playing, speed, iterations). Instead of the animation, a plain grey rectangle of the
 * composition's size is drawn, with a darker band along its bottom as wide as the progress.
 */
package com.airbnb.lottie.compose

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.airbnb.lottie.LottieComposition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URL
import kotlin.math.abs

/** Where a composition comes from. */
sealed interface LottieCompositionSpec {
    @JvmInline
    value class Url(val url: String) : LottieCompositionSpec
}

/** The composition, null until it has loaded, and null for good when loading fails. */
@Composable
fun rememberLottieComposition(spec: LottieCompositionSpec): State<LottieComposition?> {
    val result = remember(spec) { mutableStateOf<LottieComposition?>(null) }
    LaunchedEffect(spec) {
        result.value = try {
            withContext(Dispatchers.IO) { parseComposition(load(spec)) }
        } catch (e: Exception) {
            Log.w("LottieCompose", "Unable to load composition $spec", e)
            null
        }
    }
    return result
}

/**
 * Progress (0..1) through the composition: from the start (the end for a negative [speed]) while
 * [isPlaying], for [iterations] play-throughs (Int.MAX_VALUE repeats for ever), then it rests at
 * the end. While not playing it stays where it is.
 */
@Composable
fun animateLottieCompositionAsState(
    composition: LottieComposition?,
    isPlaying: Boolean = true,
    speed: Float = 1f,
    iterations: Int = 1,
): State<Float> {
    val progress = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(composition, isPlaying, speed, iterations) {
        if (composition == null || !isPlaying) return@LaunchedEffect
        val start = withFrameNanos { it }
        while (true) {
            val played = withFrameNanos { (it - start) / 1_000_000f * abs(speed) / composition.duration }
            if (played >= iterations) {
                progress.floatValue = if (speed < 0) 0f else 1f
                break
            }
            val fraction = played % 1f
            progress.floatValue = if (speed < 0) 1f - fraction else fraction
        }
    }
    return progress
}

/** Draws the placeholder at [progress], sized and scaled like the animation; nothing while null. */
@Composable
fun LottieAnimation(
    composition: LottieComposition?,
    progress: () -> Float,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    if (composition == null) {
        Box(modifier)
        return
    }
    val density = LocalDensity.current.density
    val painter = remember(composition, density, progress) {
        PlaceholderPainter(Size(composition.width * density, composition.height * density), progress)
    }
    Image(painter = painter, contentDescription = null, modifier = modifier, contentScale = contentScale)
}

private class PlaceholderPainter(override val intrinsicSize: Size, private val progress: () -> Float) : Painter() {
    override fun DrawScope.onDraw() {
        drawRect(Color.LightGray)
        val band = size.height / 10f
        drawRect(Color.Gray, Offset(0f, size.height - band), Size(size.width * progress(), band))
    }
}

private fun load(spec: LottieCompositionSpec): String = when (spec) {
    is LottieCompositionSpec.Url -> URL(spec.url).readText()
}

private fun parseComposition(json: String): LottieComposition {
    val root = Json.parseToJsonElement(json).jsonObject
    fun number(key: String) = root.getValue(key).jsonPrimitive
    return LottieComposition(
        width = number("w").int,
        height = number("h").int,
        frameRate = number("fr").float,
        startFrame = number("ip").float,
        endFrame = number("op").float,
    )
}
