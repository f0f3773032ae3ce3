package coil.request

import android.content.Context
import coil3.PlatformContext
import coil3.request.crossfade

/**
 * Stand-in for Coil 2's coil.request.ImageRequest (Google-hosted Android AAR): the builder members
 * the code calls, building a request of Coil 3, the JVM Coil on Maven Central that does the loading.
 */
class ImageRequest private constructor(internal val request: coil3.request.ImageRequest) {

    /** The Android [context] is not needed: Coil 3 on the JVM has one platform context. */
    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        private val builder = coil3.request.ImageRequest.Builder(PlatformContext.INSTANCE)

        fun data(data: Any?) = apply { builder.data(data) }

        fun crossfade(enable: Boolean) = apply { builder.crossfade(enable) }

        fun memoryCachePolicy(policy: CachePolicy) = apply { builder.memoryCachePolicy(policy) }

        fun diskCachePolicy(policy: CachePolicy) = apply { builder.diskCachePolicy(policy) }

        fun build() = ImageRequest(builder.build())
    }
}

/** Coil 2's coil.request.CachePolicy is Coil 3's (same entries). */
typealias CachePolicy = coil3.request.CachePolicy

/** The Coil 3 model for a model given to the coil.* API: a wrapped request is unwrapped. */
internal fun Any?.toCoil3Model(): Any? = if (this is ImageRequest) request else this
