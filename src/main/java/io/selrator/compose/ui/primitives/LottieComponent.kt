/*
 * Renders a paywall component as a Lottie animation loaded from a URL in its JSON properties, or
 * as a themed placeholder when no URL is set. All properties are read first. A blank URL then
 * takes the placeholder branch and returns early. Otherwise the composition is fetched from the
 * URL and its progress is animated according to the autoplay, speed and loop settings.
 */
package io.selrator.compose.ui.primitives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PropertyResolver
import io.selrator.core.models.PaywallComponent
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// ── Media Primitives ────────────────────────────────────────────────────────────

@Composable
internal fun LottieComponent(component: PaywallComponent, modifier: Modifier) {
    // "url" wins over "source"; "source" is consulted only when "url" is absent or JSON null.
    val url = component.properties["url"]?.jsonPrimitive?.contentOrNull
        ?: component.properties["source"]?.jsonPrimitive?.contentOrNull
    val objectFit = component.properties["objectFit"]?.jsonPrimitive?.contentOrNull ?: "contain"

    // Matching ignores case, so "Cover" gives Crop; "contain" and any unknown value fall back to
    // Fit.
    val contentScale = when (objectFit.lowercase()) {
        "cover" -> ContentScale.Crop
        "fill" -> ContentScale.FillBounds
        else -> ContentScale.Fit
    }

    // Speed defaults to 1 when the property is missing or extractFloat yields null.
    val speed = PropertyResolver.extractFloat(component.properties["speed"]) ?: 1f
    // Both flags default to true, so an animation with no settings autoplays and loops.
    val loop = PrimitiveHelpers.jsonBool(component.properties, "loop", true)
    val autoplay = PrimitiveHelpers.jsonBool(component.properties, "autoplay", true)

    // A whitespace-only URL also counts as missing and shows the placeholder.
    if (url.isNullOrBlank()) {
        // Placeholder shown when no animation source is configured
        val themeColors = LocalThemeColors.current
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(themeColors.muted),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                BasicText(
                    text = "\u2728",
                    style = TextStyle(fontSize = 48.sp),
                )
                BasicText(
                    text = "No Lottie animation",
                    style = TextStyle(
                        color = themeColors.mutedForeground,
                        fontSize = 14.sp,
                    ),
                )
            }
        }
        // The early return keeps the Lottie loading calls out of the placeholder path.
        return
    }

    val composition by rememberLottieComposition(
        LottieCompositionSpec.Url(url),
    )
    // Looping uses Int.MAX_VALUE iterations, which Lottie treats as repeating forever. With
    // autoplay false, progress stays at the start frame.
    val progress by animateLottieCompositionAsState(
        composition = composition,
        isPlaying = autoplay,
        speed = speed,
        iterations = if (loop) Int.MAX_VALUE else 1,
    )

    // The composition is null until the URL finishes loading, so nothing is drawn before then.
    LottieAnimation(
        composition = composition,
        progress = { progress },
        modifier = modifier,
        contentScale = contentScale,
    )
}
