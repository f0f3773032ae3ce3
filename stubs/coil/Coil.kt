package coil

import android.content.Context
import coil.request.ImageRequest
import coil3.PlatformContext
import coil3.SingletonImageLoader

/**
 * Stand-in for Coil 2's coil.Coil singleton (Google-hosted Android AAR): hands out the process-wide
 * Coil 3 image loader (JVM Coil on Maven Central, with its memory and disk caches).
 */
object Coil {
    @Suppress("UNUSED_PARAMETER")
    fun imageLoader(context: Context): ImageLoader =
        ImageLoader(SingletonImageLoader.get(PlatformContext.INSTANCE))
}

/** Stand-in for Coil 2's coil.ImageLoader: enqueues requests on the Coil 3 loader. */
class ImageLoader internal constructor(private val loader: coil3.ImageLoader) {
    /** Loads [request] in the background; the result lands in the loader's caches. */
    fun enqueue(request: ImageRequest) {
        loader.enqueue(request.request)
    }
}
