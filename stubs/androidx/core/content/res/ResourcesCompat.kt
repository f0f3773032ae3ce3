package androidx.core.content.res

import android.content.res.Resources
import android.graphics.drawable.Drawable

/** Stand-in for androidx.core's ResourcesCompat: the platform call on API 21 and later. */
object ResourcesCompat {
    fun getDrawable(res: Resources, id: Int, theme: Resources.Theme?): Drawable? = res.getDrawable(id, theme)
}
