package androidx.media3.datasource

/** Stand-in for media3's DefaultHttpDataSource: its factory, which the stand-in player never opens. */
object DefaultHttpDataSource {
    class Factory {
        @Suppress("UNUSED_PARAMETER")
        fun setAllowCrossProtocolRedirects(allowCrossProtocolRedirects: Boolean) = this
    }
}
