/*
 * Lazily builds one shared disk cache for video in the app cache directory, bounded by
 * least-recently-used eviction. It also hands out data-source factories that read through that
 * cache and fetch misses over HTTP. The cache is created on the first dataSourceFactory call and
 * lives until release.
 */
package io.selrator.compose

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Process-wide [SimpleCache] for video, handing out [CacheDataSource]
 * factories backed by it.
 */
@OptIn(UnstableApi::class)
object SelraTorVideoCache {

    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes before the least recently used entries are evicted.
     */
    private const val MAX_BYTES: Long = 256L * 1024L * 1024L

    @Volatile
    private var simpleCache: SimpleCache? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the cache exists, and the
     * second check inside the lock stops two threads from opening two caches on one directory.
     */
    private fun cache(context: Context): SimpleCache {
        simpleCache?.let { return it }
        return synchronized(this) {
            simpleCache ?: run {
                val dir = File(context.applicationContext.cacheDir, "selrator_video")
                val instance = SimpleCache(
                    dir,
                    LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    StandaloneDatabaseProvider(context.applicationContext),
                )
                simpleCache = instance
                instance
            }
        }
    }

    /**
     * Each call builds a new factory around the shared cache; FLAG_IGNORE_CACHE_ON_ERROR makes
     * reads bypass the cache when it errors.
     */
    fun dataSourceFactory(context: Context): CacheDataSource.Factory {
        val upstream = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Releases and drops the cache. */
    fun release() {
        // Uses the same lock as cache creation so release cannot race a new instance; a later
        // dataSourceFactory call builds a fresh cache.
        synchronized(this) {
            simpleCache?.release()
            simpleCache = null
        }
    }
}
