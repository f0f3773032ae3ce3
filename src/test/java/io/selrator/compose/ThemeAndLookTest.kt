/*
 * Renders small JSON paywalls through PaywallHost.show and checks what is actually drawn, using
 * pixel colours sampled from the frame and node bounds found by test tag. The cases cover resolved
 * theme colours and turning them off, and dark mode from the device, from dark customization and
 * from SelraTor.setInterfaceStyle. They also cover SelraTorThemeStore overrides, gradient
 * backgrounds, right-to-left layout and the logging panel. Style and override are process-wide, so
 * @After resets both. Changing them recolours screens already shown, without showing them again.
 */
package io.selrator.compose

import androidx.compose.ui.graphics.toArgb
import io.selrator.compose.ui.PaywallActivity
import io.selrator.compose.ui.ThemeColors
import io.selrator.core.InterfaceStyle
import io.selrator.core.SelraTor
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.theme.SelraTorThemeStore
import io.selrator.core.utils.GsonFactory
import org.jetbrains.skia.Bitmap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Theme colours, dark mode, run-time overrides, screen background and direction, as rendered. */
@RunWith(RobolectricTestRunner::class)
class ThemeAndLookTest {

    /**
     * A style or override left set here would recolour the screens of every later test.
     */
    @After
    fun clear() {
        SelraTor.setInterfaceStyle(null)
        SelraTorThemeStore.setOverride(null)
    }

    /**
     * The theme object is [theme], and [extra] adds further top-level fields. The second text
     * holds a literal device.themeMode placeholder, written through ${'$'} so that Kotlin does not
     * interpolate it.
     */
    private fun paywall(theme: String, extra: String = "") = """{"id":"look","name":"Look","theme":$theme$extra,
        "components":[{"id":"hello","type":"text","properties":{"text":"Hello","fontSize":48,"fontWeight":"bold"}},
        {"id":"mode","type":"text","properties":{"text":"mode ${'$'}{device.themeMode}"}}]}"""

    /** Colour of a pixel near the bottom of the screen, away from any component. */
    private fun SceneDriver.bottom(): Int = frame().let { pixel(it.width / 2, it.height - 4) }

    private fun SceneDriver.top(): Int = pixel(2, 2)

    /**
     * Collects every distinct colour inside the component's bounds, so callers can ask whether the
     * text colour appears among anti-aliased and background pixels.
     */
    private fun SceneDriver.textColors(id: String): Set<Int> {
        val bitmap = Bitmap.makeFromImage(frame())
        val r = nodeWithTag("selrator-paywall-$id").boundsInRoot
        return (r.left.toInt() until r.right.toInt()).flatMap { x ->
            (r.top.toInt() until r.bottom.toInt()).map { y -> bitmap.getColor(x, y) }
        }.toSet()
    }

    /**
     * Narrows a literal such as 0xFFFAF0E6, which Kotlin types as Long, to the signed Int form
     * that pixels are compared in.
     */
    private fun argb(hex: Long) = hex.toInt()

    @Test
    fun resolvedColorsPaintBackgroundAndTextUnlessThemingIsDisabled() = PaywallHost().use { app ->
        val theme = """{"resolvedColors":{"background":"#FAF0E6","foreground":"#8B0000"}}"""
        val screen = app.show(paywall(theme))
        assertEquals(argb(0xFFFAF0E6), screen.bottom())
        assertTrue(argb(0xFF8B0000) in screen.textColors("hello"))

        // Inserting themingMode ahead of resolvedColors keeps the colours in the JSON, so only the
        // disabled mode can explain the default look.
        val plain = app.show(paywall(theme.replace("{\"resolved", "{\"themingMode\":\"disabled\",\"resolved")))
        val defaults = ThemeColors.fromMode(false)
        assertEquals(defaults.background.toArgb(), plain.bottom())
        assertTrue(defaults.foreground.toArgb() in plain.textColors("hello"))
    }

    @Test
    @Config(qualifiers = "night")
    fun deviceDarkModeNeedsDarkCustomizationAndAnExplicitStyleWins() = PaywallHost(File("src/test/resources/look")).use { app ->
        val colors = """"lightResolvedColors":{"background":"#FAF0E6"},"darkResolvedColors":{"background":"#101828"}"""
        val dark = argb(0xFF101828)
        val light = argb(0xFFFAF0E6)

        // A theme:// image takes its -dark variant (only that one is served here).
        val themed = app.show("""{"id":"pic","name":"Pic","theme":{$colors,"hasDarkModeCustomization":true},"components":[
            {"id":"dot","type":"image","properties":{"imageUrl":"theme:///assets/dot"},"size":{"width":{"type":"fixed","value":40,"unit":"px"},"height":{"type":"fixed","value":40,"unit":"px"}}}]}""")
        val dot = themed.nodeWithTag("selrator-paywall-dot").boundsInRoot
        // The image loads asynchronously, so poll until the centre pixel shows the served dark
        // variant.
        PaywallHost.waitFor { themed.pixel(dot.center.x.toInt(), dot.center.y.toInt()) == argb(0xFF3B82F6) }

        val customized = app.show(paywall("""{$colors,"hasDarkModeCustomization":true}"""))
        // On a night device with hasDarkModeCustomization, the background is dark and
        // device.themeMode reads dark. An explicit LIGHT style then flips the same screen without
        // showing it again.
        assertEquals(dark, customized.bottom())
        assertTrue("mode dark" in customized.texts())
        SelraTor.setInterfaceStyle(InterfaceStyle.LIGHT)
        assertEquals(light, customized.bottom())
        assertTrue("mode light" in customized.texts())

        SelraTor.setInterfaceStyle(null)
        val plain = app.show(paywall("{$colors}"))
        // Without dark customization, a night device still gets the light colours; only an
        // explicit DARK style switches them.
        assertEquals(light, plain.bottom())
        assertTrue("mode light" in plain.texts())
        SelraTor.setInterfaceStyle(InterfaceStyle.DARK)
        assertEquals(dark, plain.bottom())
    }

    @Test
    fun modeBackgroundFillPaintsUntilABackgroundOverrideRecoloursLive() = PaywallHost().use { app ->
        val fill = """{"type":"gradient","gradient":{"type":"linear","angle":180,
            "stops":[{"color":"#FF0000","position":0},{"color":"#0000FF","position":100}]}}"""
        val screen = app.show(paywall("""{"background":"#FFFFFF","lightTheme":{"backgroundFill":$fill}}"""))
        // A 180° line runs down from the first stop: red at the top, blue at the bottom (no white).
        val ends = listOf(screen.top(), screen.bottom()).map {
            // Keeps the top four bits of each RGB channel: ((c and 0xFFFFFF) shr 4) and 0x0F0F0F.
            // For example, 0xFFF80804 becomes 0x0F0000 and counts as red despite slight blending.
            when (it and 0xFFFFFF shr 4 and 0x0F0F0F) { 0x0F0000 -> "red"; 0x00000F -> "blue"; else -> "%08x".format(it) }
        }
        assertEquals(listOf("red", "blue"), ends)

        // The override recolours the screen already shown: the background turns green at both ends
        // in place of the gradient.
        SelraTorThemeStore.setOverride(mapOf("background" to "#00FF00", "foreground" to "#0000FF"))
        assertEquals(argb(0xFF00FF00), screen.top())
        assertEquals(argb(0xFF00FF00), screen.bottom())
        assertTrue(argb(0xFF0000FF) in screen.textColors("hello"))
    }

    @Test
    fun rtlDirectionOrArabicLocaleMovesStartAlignedTextRight() = PaywallHost().use { app ->
        for ((theme, extra) in listOf("""{"direction":"rtl"}""" to "", "{}" to ",\"baseLocale\":\"ar-EG\"")) {
            val screen = app.show(paywall(theme, extra))
            val width = screen.frame().width
            val text = screen.nodeWithTag("selrator-paywall-hello").boundsInRoot
            // Start-aligned text must sit in the right half and end within 20 px of the right
            // edge.
            assertTrue("text at $text in $width", text.left > width / 2f && text.right > width - 20)
        }
        val ltr = app.show(paywall("{}", ",\"baseLocale\":\"en-US\"")).nodeWithTag("selrator-paywall-hello").boundsInRoot
        assertTrue("text at $ltr", ltr.left < 20)
    }

    @Test
    fun loggingShowsADebugPanelThatExpandsToCounts() = PaywallHost().use { app ->
        val json = """{"id":"dbg","name":"Dbg","components":[{"id":"a","type":"text","properties":{"text":"A"}},
            {"id":"b","type":"text","properties":{"text":"B"}},{"id":"bar","type":"progress_indicator"},{"id":"odd","type":"mystery"},
            {"id":"foot","type":"fixed_footer","children":[{"id":"c","type":"text","properties":{"text":"C"}}]}]}"""
        // Parses the JSON into the typed configuration and also keeps the raw text in
        // rendererJson.
        val config = GsonFactory.create().fromJson(json, PaywallConfiguration::class.java).copy(rendererJson = json)
        PaywallActivity.start(app.host, config, enableLogging = true)
        val screen = app.launchStarted()
        assertFalse("Rendered:" in screen.texts())

        screen.click(screen.nodeWithText("🔍 Debug Info"))
        val texts = screen.texts()
        // Every top-level component counts in the total; of the scrolling ones, a progress
        // indicator is skipped and a type the renderer doesn't know is unknown.
        assertEquals("5", texts[texts.indexOf("Total Components:") + 1])
        // Of the scrolling components a, b, bar and odd, bar is skipped and odd is unknown, which
        // leaves 2 rendered. The footer counts toward the total of 5 but is not among these.
        assertEquals("2", texts[texts.indexOf("Rendered:") + 1])
        assertEquals("bar", texts[texts.indexOf("Skipped:") + 1])
        assertEquals("mystery", texts[texts.indexOf("Unknown:") + 1])
    }
}
