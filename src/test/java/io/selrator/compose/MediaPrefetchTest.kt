/*
 * Presents the "fonts" paywall from the look data folder and waits until prefetching has put its
 * image into Coil's memory cache and registered the "Clock" font, before the screen is launched.
 * The launched screen then proves the font is in use, because the same digits come out at a
 * different width than in the default face. MediaPrefetcher holds global state, so reset() clears
 * it after the test.
 */
package io.selrator.compose

import coil3.PlatformContext
import coil3.SingletonImageLoader
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** paywall_resources after a fetch: the image is warmed into Coil and the font face registered. */
@RunWith(RobolectricTestRunner::class)
class MediaPrefetchTest {

    @After
    fun reset() = MediaPrefetcher.reset()

    @Test
    fun aFetchedPaywallWarmsItsImageAndFontBeforeItShows() = PaywallHost(File("src/test/resources/look")).use { app ->
        assertTrue(app.present("fonts").first)
        // The asset URL is the backend base URL without its "/v1" suffix.
        val image = app.backend.baseUrl.removeSuffix("/v1") + "/assets/dot.png"
        val memory = SingletonImageLoader.get(PlatformContext.INSTANCE).memoryCache!!
        PaywallHost.waitFor { SelraTorFontManager.fontFamilyFor("Clock") != null && memory.keys.any { it.key == image } }
        val fonts = File(RuntimeEnvironment.getApplication().cacheDir, "selrator_fonts").listFiles().orEmpty()
        // The cached font file has to match the served file in length.
        assertTrue(fonts.any { it.name.endsWith(".ttf") && it.length() == File("src/test/resources/look/assets/clock.ttf").length() })

        // The same digits are drawn in the downloaded face and in the default one.
        val screen = app.launchStarted()
        val custom = screen.nodeWithTag("selrator-paywall-custom").boundsInRoot
        val plain = screen.nodeWithTag("selrator-paywall-plain").boundsInRoot
        // The widths differ only if the custom face was applied to that node.
        assertNotEquals(plain.width, custom.width)
    }
}
