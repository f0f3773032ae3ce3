/*
 * Turns font faces described by a family name, a direct URL or a CSS URL, a weight and a style
 * into Compose font families, doing all network and disk work on one background thread. warm marks
 * each family in warmed so later calls skip it. The worker then resolves a TTF URL, downloads it
 * into a hash-named cache file and stores a one-font FontFamily in registered under the lowercase
 * family name, where fontFamilyFor finds it. initialize must run first, because until then warm
 * returns at once. Any failure unmarks the family so a later warm retries it.
 */
package io.selrator.compose

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import io.selrator.core.SelraTorLogger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Downloads font files in the background and registers them as Compose
 * [FontFamily]s, looked up by lowercase family name via [fontFamilyFor].
 */
object SelraTorFontManager {

    data class Face(
        val family: String,
        val url: String?,
        val googleFontUrl: String?,
        val weight: Int,
        val style: String,
    )

    private const val TAG = "SelraTorFontManager"

    /**
     * With a single worker thread, downloads run one at a time in submission order, and because
     * the thread is a daemon it does not keep the process alive.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "selrator-fonts").apply { isDaemon = true }
    }

    /**
     * Compose snapshot-state map keyed by lowercase family name; the worker thread writes it and
     * callers of fontFamilyFor read it.
     */
    private val registered = mutableStateMapOf<String, FontFamily>()
    /**
     * Families already queued or registered; when add returns false, warm treats the family as a
     * duplicate and skips it.
     */
    private val warmed: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    @Volatile
    private var appContext: Context? = null

    /** Initialize with an Application context. */
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    fun fontFamilyFor(family: String?): FontFamily? {
        if (family.isNullOrEmpty()) return null
        return registered[family.lowercase()]
    }

    fun warm(faces: List<Face>) {
        val ctx = appContext ?: return
        // Only the first face per lowercase family is queued: given Inter and then inter, the
        // second add returns false. Other weights or styles of a family already marked are dropped
        // too.
        val pending = faces.filter { warmed.add(it.family.lowercase()) }
        if (pending.isEmpty()) return

        val cacheDir = File(ctx.cacheDir, "selrator_fonts").also { it.mkdirs() }
        for (face in pending) {
            ioExecutor.execute {
                try {
                    // A direct url is preferred over the CSS URL; if neither yields a URL, the
                    // family is unmarked and the task ends.
                    val resolvedUrl: String = face.url
                        ?: face.googleFontUrl?.let { resolveGoogleTtf(it) }
                        ?: run {
                            warmed.remove(face.family.lowercase())
                            return@execute
                        }

                    val file = downloadToFile(resolvedUrl, cacheDir) ?: run {
                        warmed.remove(face.family.lowercase())
                        return@execute
                    }

                    // Weight is clamped to 1..1000, the range FontWeight accepts, so 0 becomes 1
                    // and 1200 becomes 1000; any style other than italic, in any letter case,
                    // becomes normal.
                    val font = Font(
                        file = file,
                        weight = FontWeight(face.weight.coerceIn(1, 1000)),
                        style = if (face.style.equals("italic", ignoreCase = true)) FontStyle.Italic
                                else FontStyle.Normal,
                    )
                    val family = FontFamily(font)
                    registered[face.family.lowercase()] = family
                    SelraTorLogger.d(TAG, "Registered ${face.family} (${file.length()} bytes)")
                } catch (e: Exception) {
                    warmed.remove(face.family.lowercase())
                    SelraTorLogger.w(TAG, "Failed to register font ${face.family}: ${e.message}")
                }
            }
        }
    }

    /**
     * Legacy user agent sent when fetching the font CSS, whose TTF source
     * URL is then picked out.
     */
    private const val TTF_USER_AGENT = "Mozilla/4.0"

    private fun resolveGoogleTtf(cssUrl: String): String? {
        val conn = (URL(cssUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", TTF_USER_AGENT)
        }
        try {
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // Takes the first url(...) holding an https link that ends in .ttf; the lazy
            // quantifier stops the match at the first closing parenthesis.
            val match = Regex("url\\((https://[^)]+?\\.ttf)\\)").find(text) ?: return null
            return match.groupValues[1]
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadToFile(url: String, dir: File): File? {
        // The first 24 hex characters of the URL's SHA-256 plus up to four characters after its
        // last dot, so a given URL always maps to the same file; a URL with no dot gets ttf.
        val name = sha256(url).take(24) + "." + url.substringAfterLast('.', "ttf").take(4)
        val dest = File(dir, name)
        // A non-empty existing file is reused with no network call, even after reset.
        if (dest.exists() && dest.length() > 0) return dest

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            requestMethod = "GET"
        }
        try {
            if (conn.responseCode != 200) return null
            // Writing to a .tmp file and renaming it keeps a partial download from passing the
            // reuse check above.
            val tmp = File(dir, "$name.tmp")
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { output -> input.copyTo(output) }
            }
            if (tmp.renameTo(dest)) return dest
            tmp.delete()
            return null
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Forgets all registered and warmed fonts. */
    fun reset() {
        // Clearing warmed lets the next warm queue the same families again.
        registered.clear()
        warmed.clear()
    }
}
