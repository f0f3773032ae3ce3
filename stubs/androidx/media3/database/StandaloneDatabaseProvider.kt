package androidx.media3.database

import android.content.Context

/** Stand-in for media3's StandaloneDatabaseProvider: the stand-in SimpleCache keeps no index database. */
@Suppress("UNUSED_PARAMETER")
class StandaloneDatabaseProvider(context: Context)
