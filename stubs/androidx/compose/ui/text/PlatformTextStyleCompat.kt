/*
 * Stand-in for Android Compose's PlatformTextStyle(includeFontPadding), which desktop Compose
 * lacks. Skia lays text out without Android's extra font padding, so either value gives the
 * default platform style.
 */
package androidx.compose.ui.text

@Suppress("UNUSED_PARAMETER")
fun PlatformTextStyle(includeFontPadding: Boolean): PlatformTextStyle = PlatformTextStyle(null, null)
