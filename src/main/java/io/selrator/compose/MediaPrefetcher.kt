/*
 * Warms the images and fonts named in "paywall_resources" events so they are already cached when a
 * paywall shows. initialize stores the application context and flags, initializes the font manager
 * and subscribes to the event bus once. For each event, image URLs go to warmImages, which drops
 * URLs seen earlier in the session, caps the batch and enqueues Coil requests that cache in memory
 * and on disk. Font entries are parsed into Face objects and passed to SelraTorFontManager. reset
 * unsubscribes and clears the context and the warmed set, so initialize must be called again
 * before events are handled.
 */
package io.selrator.compose

import android.content.Context
import android.util.Log
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import io.selrator.core.SelraTorEventBus
import io.selrator.core.SelraTorLogger
import java.util.Collections

/**
 * On PAYWALL_RESOURCES, warm image URLs through Coil's ImageLoader
 * (memory + disk cache) before the user sees the paywall.
 *
 * Call [initialize] once at app startup with an Application context.
 */
object MediaPrefetcher {

    private const val TAG = "SelraTorMediaPrefetch"
    /**
     * Upper bound on URLs enqueued per event, counted after dropping URLs already in the warmed
     * set.
     */
    private const val MAX_WARM_PER_PAYWALL = 12

    @Volatile private var appContext: Context? = null
    @Volatile private var subscriptionId: String? = null
    @Volatile private var loggingEnabled = false
    /** Checked in warmImages and before font warming in the event handler. */
    @Volatile private var preloadEnabled = true

    /** URLs we've already warmed (lives across paywalls within a session). */
    private val warmed: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Initialize with an application context. Repeated calls update the
     * settings; the event subscription is made only once until [reset].
     *
     * @param enableLogging Whether to log prefetch activity
     * @param preloadAssets Whether to pre-fetch paywall images and fonts
     */
    @JvmStatic
    fun initialize(context: Context, enableLogging: Boolean = false, preloadAssets: Boolean = true) {
        appContext = context.applicationContext
        loggingEnabled = enableLogging
        preloadEnabled = preloadAssets

        // Initialize font manager
        SelraTorFontManager.initialize(context)

        if (!preloadAssets) {
            log("Asset preload disabled by cacheConfig.preloadAssets")
        }

        // Repeat calls stop here after refreshing the context and flags, so one handler stays
        // registered and no event is warmed twice.
        if (subscriptionId != null) return

        subscriptionId = SelraTorEventBus.subscribe("paywall_resources") { event ->
            val images = event.properties["images"] as? List<String> ?: emptyList()
            val identifier = event.properties["identifier"] as? String ?: "<unknown>"
            warmImages(identifier, images)

            // Warm fonts from payload when available
            val fontsRaw = event.properties["fonts"] as? List<*>
            // An entry is kept only with a non-empty family and at least one non-empty url or
            // googleFontUrl; empty strings become null, weight defaults to 400 and style to
            // "normal". For example, {family: "Inter", url: ""} with no googleFontUrl is dropped.
            val fonts = fontsRaw?.mapNotNull { item ->
                val map = item as Map<*, *>
                val family = map["family"] as? String ?: return@mapNotNull null
                val url = map["url"] as? String
                val googleFontUrl = map["googleFontUrl"] as? String
                if (family.isEmpty() || (url.isNullOrEmpty() && googleFontUrl.isNullOrEmpty())) null
                else SelraTorFontManager.Face(
                    family = family,
                    url = url?.takeIf { it.isNotEmpty() },
                    googleFontUrl = googleFontUrl?.takeIf { it.isNotEmpty() },
                    weight = (map["weight"] as? Number)?.toInt() ?: 400,
                    style = (map["style"] as? String) ?: "normal"
                )
            } ?: emptyList()
            if (preloadEnabled && fonts.isNotEmpty()) {
                SelraTorFontManager.warm(fonts)
            }
        }

        log("Subscribed to PAYWALL_RESOURCES — image + font warm active")
    }

    /**
     * Tear down the subscription, release caches, and clear state.
     *
     * Note: the underlying Coil disk cache is **not** cleared.
     */
    @JvmStatic
    fun reset() {
        subscriptionId?.let { SelraTorEventBus.unsubscribe(it) }
        // Clearing the id lets the next initialize subscribe again.
        subscriptionId = null
        warmed.clear()
        appContext = null
        SelraTorVideoCache.release()
        SelraTorFontManager.reset()
    }

    private fun warmImages(identifier: String, urls: List<String>) {
        if (!preloadEnabled) return

        // Read once into a local so a concurrent reset cannot null it between the check and its
        // use.
        val context = appContext
        if (context == null) {
            Log.w(TAG, "PAYWALL_RESOURCES for $identifier but no context — call initialize() first")
            return
        }

        // Dedupe + cap; only the URLs within the cap count as warmed, so the rest can be warmed
        // by a later event.
        val toWarm = urls.filterNot { it in warmed }.take(MAX_WARM_PER_PAYWALL).filter { warmed.add(it) }
        if (toWarm.isEmpty()) {
            log("$identifier: all ${urls.size} image(s) already warmed")
            return
        }

        val imageLoader = Coil.imageLoader(context)
        for (url in toWarm) {
            val request = ImageRequest.Builder(context)
                .data(url)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            // enqueue runs the load asynchronously and the result is not kept; the only effect is
            // filling Coil's caches.
            imageLoader.enqueue(request)
        }
        // The skipped count is urls.size minus toWarm.size; 15 new URLs give 12 warmed and "3
        // skipped".
        log("$identifier: warming ${toWarm.size} image(s)" +
                (if (urls.size > toWarm.size) " (${urls.size - toWarm.size} skipped: cached or over cap)" else ""))
    }

    private fun log(message: String) {
        if (loggingEnabled) SelraTorLogger.d(TAG, message)
    }
}
