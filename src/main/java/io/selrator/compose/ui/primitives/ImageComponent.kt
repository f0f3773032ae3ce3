package io.selrator.compose.ui.primitives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.MediaUtils
import io.selrator.compose.ui.ThemeColors
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

import kotlinx.serialization.json.jsonPrimitive

@Composable
fun ImageComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null,
) {
    val theme = LocalThemeColors.current
    val context = LocalContext.current
    val props = component.properties

    // Resolve image URL
    val rawUrl = props["imageUrl"]?.jsonPrimitive?.content
        ?: props["src"]?.jsonPrimitive?.content
        ?: ""

    // Without a resolver, the raw string is used unchanged.
    val resolvedTemplate = variableResolver?.resolve(rawUrl) ?: rawUrl

    // theme:// sources pick the variant matching the current color scheme
    val imageUrl = if (resolvedTemplate.startsWith("theme://")) {
        val schemePart = resolvedTemplate.removePrefix("theme://")
        val suffix = if (theme.isDark) "-dark" else "-light"
        "$schemePart$suffix"
    } else {
        resolvedTemplate
    }

    val resolvedUrl = MediaUtils.resolveRelativeUrl(imageUrl)

    val objectFit = PrimitiveHelpers.jsonString(props, "objectFit", "cover")
    val contentScale = MediaUtils.mapObjectFitToContentScale(objectFit)
    val objectPosition = PrimitiveHelpers.jsonString(props, "objectPosition", "center")
    // Matching ignores case but not spacing or word choice, so values such as "center center" or
    // "top  left" fall back to Center. "center left" gives the same result as "left".
    val alignment = when (objectPosition.lowercase()) {
        "top" -> Alignment.TopCenter
        "bottom" -> Alignment.BottomCenter
        "left" -> Alignment.CenterStart
        "right" -> Alignment.CenterEnd
        "top left", "left top" -> Alignment.TopStart
        "top right", "right top" -> Alignment.TopEnd
        "bottom left", "left bottom" -> Alignment.BottomStart
        "bottom right", "right bottom" -> Alignment.BottomEnd
        "center left" -> Alignment.CenterStart
        "center right" -> Alignment.CenterEnd
        "top center" -> Alignment.TopCenter
        "bottom center" -> Alignment.BottomCenter
        else -> Alignment.Center
    }

    // altText takes precedence over alt, and the description is null when neither is present.
    val altText = props["altText"]?.jsonPrimitive?.content
        ?: props["alt"]?.jsonPrimitive?.content

    // The emptiness check runs on the value returned by resolveRelativeUrl, not on the raw
    // property.
    if (resolvedUrl.isNotEmpty()) {
        val imageRequest = ImageRequest.Builder(context)
            .data(resolvedUrl)
            .crossfade(true)
            .build()

        // The error slot sizes its placeholder with matchParentSize, so it covers the area given
        // to the image.
        SubcomposeAsyncImage(
            model = imageRequest,
            contentDescription = altText,
            modifier = modifier,
            contentScale = contentScale,
            alignment = alignment,
            error = {
                ImagePlaceholder(
                    modifier = Modifier.matchParentSize(),
                    themeColors = theme,
                    text = "Image unavailable",
                )
            },
        )
    } else {
        // Here the caller's modifier goes to the placeholder itself, which then adds full width
        // and a 100dp height.
        ImagePlaceholder(
            modifier = modifier,
            themeColors = theme,
            text = "No image",
        )
    }
}

@Composable
fun ImagePlaceholder(
    modifier: Modifier = Modifier,
    themeColors: ThemeColors,
    text: String,
) {
    // The caller's modifier comes first in the chain, so any size it sets constrains the fixed
    // width and height added after it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(100.dp)
            .background(themeColors.muted),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 12.sp,
            color = themeColors.mutedForeground,
        )
    }
}
