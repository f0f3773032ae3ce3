package androidx.compose.ui.res

import android.content.Context
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for Android Compose's painterResource(Int): paints the Android drawable [id], drawn into
 * a bitmap at its intrinsic size; a drawable without an intrinsic size paints as a plain grey square.
 */
@Composable
fun painterResource(id: Int): Painter {
    val context = LocalContext.current
    return remember(context, id) { drawablePainter(context, id) }
}

private fun drawablePainter(context: Context, id: Int): Painter {
    val drawable = context.getDrawable(id)
    val width = drawable?.intrinsicWidth ?: 0
    val height = drawable?.intrinsicHeight ?: 0
    if (drawable == null || width <= 0 || height <= 0) return ColorPainter(Color.Gray)

    val androidBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, width, height)
    drawable.draw(Canvas(androidBitmap))
    val pixels = IntArray(width * height)
    androidBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

    // Android's ARGB ints, stored little-endian, are Skia's BGRA bytes.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val skiaBitmap = Bitmap()
    skiaBitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skiaBitmap.installPixels(bytes.array())
    return BitmapPainter(skiaBitmap.asComposeImageBitmap())
}
