package androidx.media3.common.util

/** Stand-in for media3's UnstableApi marker; the stand-in media3 API carries no opt-in requirement. */
annotation class UnstableApi
