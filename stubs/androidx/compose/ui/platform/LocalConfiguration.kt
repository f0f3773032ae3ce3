package androidx.compose.ui.platform

import android.content.res.Configuration
import androidx.compose.runtime.compositionLocalOf

/** Stand-in for Android's LocalConfiguration (the activity's Configuration), provided by the stand-in setContent. */
val LocalConfiguration = compositionLocalOf<Configuration> {
    error("CompositionLocal LocalConfiguration not present")
}
