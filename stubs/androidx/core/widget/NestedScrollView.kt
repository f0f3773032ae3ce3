package androidx.core.widget

import android.content.Context
import android.widget.FrameLayout

/** Stand-in for androidx.core's NestedScrollView (a FrameLayout); the code only checks for the type. */
open class NestedScrollView(context: Context) : FrameLayout(context)
