/*
 * Checks that both window styles resolve under Robolectric: the translucent one sets
 * windowIsTranslucent and the opaque one does not.
 */
package io.selrator.compose

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeResourcesTest {
    /**
     * Applies the style to a fresh theme and reads windowIsTranslucent, defaulting to false when
     * the style leaves it unset, then recycles the typed array.
     */
    private fun isTranslucent(style: Int): Boolean {
        val theme = RuntimeEnvironment.getApplication().resources.newTheme()
        theme.applyStyle(style, true)
        val a = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        return a.getBoolean(0, false).also { a.recycle() }
    }

    @Test
    fun windowThemesResolve() {
        assertTrue(isTranslucent(R.style.SelraTor_Translucent))
        assertFalse(isTranslucent(R.style.SelraTor_Opaque))
    }
}
