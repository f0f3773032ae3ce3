/*
 * Stand-ins for media3-datasource's cache (Google-hosted AAR): SimpleCache, which creates its folder
 * and holds it until release (one instance per folder, as the real cache insists), its LRU evictor,
 * and the CacheDataSource factory, which the stand-in player never opens. Nothing is cached.
 */
package androidx.media3.datasource.cache

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import java.io.File

@Suppress("UNUSED_PARAMETER")
class SimpleCache(
    cacheDir: File,
    evictor: LeastRecentlyUsedCacheEvictor,
    databaseProvider: StandaloneDatabaseProvider,
) {
    private val dir = cacheDir.absoluteFile

    init {
        synchronized(lockedDirs) {
            check(lockedDirs.add(dir)) { "Another SimpleCache instance uses the folder: $dir" }
        }
        dir.mkdirs()
    }

    fun release() {
        synchronized(lockedDirs) { lockedDirs.remove(dir) }
    }

    private companion object {
        val lockedDirs = HashSet<File>()
    }
}

@Suppress("UNUSED_PARAMETER")
class LeastRecentlyUsedCacheEvictor(maxBytes: Long)

object CacheDataSource {
    const val FLAG_IGNORE_CACHE_ON_ERROR = 2

    @Suppress("UNUSED_PARAMETER")
    class Factory {
        fun setCache(cache: SimpleCache) = this

        fun setUpstreamDataSourceFactory(upstreamFactory: DefaultHttpDataSource.Factory) = this

        fun setFlags(flags: Int) = this
    }
}
