package coil.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.request.toCoil3Model
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

/*
 * Stand-ins for Coil 2's coil-compose (Google-hosted Android AAR): the composables the code calls,
 * handing on to Coil 3's coil3.compose (JVM Coil on Maven Central), which loads off the main thread,
 * caches and draws the decoded image. A model may be a coil.request.ImageRequest or plain data.
 */

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) = coil3.compose.AsyncImage(
    model = model.toCoil3Model(),
    contentDescription = contentDescription,
    modifier = modifier,
    contentScale = contentScale,
)

@Composable
fun SubcomposeAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center,
    error: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit)? = null,
) = coil3.compose.SubcomposeAsyncImage(
    model = model.toCoil3Model(),
    contentDescription = contentDescription,
    modifier = modifier,
    contentScale = contentScale,
    alignment = alignment,
    error = error,
)

@Composable
fun rememberAsyncImagePainter(model: Any?): AsyncImagePainter =
    coil3.compose.rememberAsyncImagePainter(model.toCoil3Model())
