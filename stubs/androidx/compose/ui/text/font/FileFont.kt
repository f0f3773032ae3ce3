/*
 * Stand-in for Android Compose's Font(file, weight, style) in androidx.compose.ui.text.font,
 * which desktop Compose lacks: hands on to desktop Compose's FileFont, which loads the same file.
 */
package androidx.compose.ui.text.font

import androidx.compose.ui.text.platform.FileFont
import java.io.File

fun Font(file: File, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    FileFont(file, weight, style)
