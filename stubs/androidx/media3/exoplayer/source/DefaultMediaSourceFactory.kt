package androidx.media3.exoplayer.source

import androidx.media3.datasource.cache.CacheDataSource

/** Stand-in for media3's DefaultMediaSourceFactory: the stand-in ExoPlayer reads no media through it. */
@Suppress("UNUSED_PARAMETER")
class DefaultMediaSourceFactory(dataSourceFactory: CacheDataSource.Factory)
