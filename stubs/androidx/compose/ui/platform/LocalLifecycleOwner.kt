package androidx.compose.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.lifecycle.LifecycleOwner

/**
 * Stand-in for Android's androidx.compose.ui.platform.LocalLifecycleOwner, which is the lifecycle
 * library's androidx.lifecycle.compose.LocalLifecycleOwner (desktop Compose has only that one); the
 * stand-in setContent provides the activity.
 */
val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner
