/*
 * Checks PaywallActivity showing configurations handed to it through PaywallActivity.start, all
 * rendered by PaywallHost.show: dynamic values, package injection, routing to the web renderer,
 * modal and full-screen styles, and ways of closing. Each test builds a config from small JSON
 * builders, renders it, and checks texts, node bounds or sampled pixels, using the alpha byte of a
 * pixel to tell scrim from content. Tests that show several paywalls in a loop destroy each one
 * before the next.
 */
package io.selrator.compose

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.selrator.compose.ui.PackageInfoMapper
import io.selrator.compose.ui.PaywallActivity
import io.selrator.compose.ui.PaywallStartHandoff
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.utils.GsonFactory
import io.selrator.webview.WebViewPaywallActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** PaywallActivity hosting a held configuration: resolution, routing, presentation styles, closing. */
@RunWith(RobolectricTestRunner::class)
class PaywallActivityHostingTest {

    /**
     * [display] goes inside mobileDisplay and [extra] at the top level, so both have to start with
     * a comma.
     */
    private fun config(style: String = "full_screen", extra: String = "", components: String = text("body", "Hello"), display: String = "") =
        """{"id":"t","name":"Held","mobileDisplay":{"displayStyle":"$style"$display}$extra,"components":[$components]}"""

    private fun text(id: String, value: String) = """{"id":"$id","type":"text","properties":{"text":"$value"}}"""

    private fun PaywallHost.activity(): PaywallActivity = paywall!!.get()

    /**
     * Reads windowIsTranslucent from the activity's theme; the typed array is recycled after the
     * read.
     */
    private fun PaywallHost.translucent(): Boolean {
        val a = activity().theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        return a.getBoolean(0, false).also { a.recycle() }
    }

    /**
     * Walks the paywall down to destroyed so that it stops answering events.
     */
    private fun PaywallHost.destroy() = paywall!!.pause().stop().destroy()

    /**
     * Selecting a plan changes both the card-bound texts and the price variable.
     */
    @Test
    fun dynamicValuesAndInjectedPackagesFollowTheSelection() {
        // No "packages" in the config: the cards bind to the offering's packages.
        val card = { id: String ->
            """{"id":"$id","type":"stack","children":[{"id":"${id}_t","type":"text","role":"product-title","properties":{"text":"x"}},
               {"id":"${id}_p","type":"text","role":"product-period","properties":{"text":"x"}}]}"""
        }
        // Before any selection the price resolves from the first package, which is $4.99 with the
        // default offering.
        val json = config(components = """
            {"id":"price","type":"text","properties":{"text":{"_isDynamic":true,"variable":"product.priceString","default":"?"}}},
            {"id":"plans","type":"vertical_products","properties":{"bindToPackages":true},"children":[${card("a")},${card("b")}]}""")
        PaywallHost().use { app ->
            val scene = app.show(json, app.offering())
            val texts = scene.texts()
            assertTrue(texts.containsAll(listOf("Premium Monthly", "/1 month", "Premium Annual", "$4.99")))
            assertFalse("$39.99" in texts)

            scene.click(scene.nodeWithText("Premium Annual"))
            // Gives the selection change 300 ms of frames before the texts are read again.
            scene.advance(300)
            assertTrue("$39.99" in scene.texts())
            assertFalse("$4.99" in scene.texts())
        }
    }

    /**
     * A dynamic value inside the color field resolves from the config's variables and falls back
     * to its default when the path is missing.
     */
    @Test
    fun dynamicValueInATypedFieldRendersTheVariableElseTheDefault() {
        val box = { id: String, variable: String ->
            """{"id":"$id","type":"stack","size":{"width":{"type":"fill"},"height":{"type":"fixed","value":100,"unit":"px"}},
               "appearance":{"fill":{"type":"color","color":{"_isDynamic":true,"variable":"$variable","default":"#0000FF"}}},
               "children":[${text("${id}_t", id)}]}"""
        }
        val json = config(extra = ""","variables":{"brand":{"color":"#00FF00"}}""", components = "${box("set", "brand.color")},${box("unset", "brand.none")}")
        PaywallHost().use { app ->
            val scene = app.show(json)
            // Samples 4 px above the bottom centre of each 100 px box, which lies inside the fill.
            val colorAt = { id: String -> scene.nodeWithTag("selrator-paywall-$id").boundsInRoot.bottomCenter.let { scene.pixel(it.x.toInt(), it.y.toInt() - 4) } }
            assertEquals(0xFF00FF00.toInt(), colorAt("set"))
            // brand.none has no value, so the default blue is drawn.
            assertEquals(0xFF0000FF.toInt(), colorAt("unset"))
        }
    }

    /**
     * Injected packages follow the offering order and copy period and trial from it; a config that
     * already has packages comes back unchanged.
     */
    @Test
    fun ownPackagesWinOverTheOfferingAndInjectedOnesCarryTrialAndPeriod() {
        val gson = GsonFactory.create()
        val offering = gson.fromJson(File("samples/offerings/default.json").readText(), Offering::class.java)
        val bare = gson.fromJson(config(), PaywallConfiguration::class.java)
        val injected = PackageInfoMapper.ensurePackagesInjected(bare, offering).packages!!
        assertEquals(listOf("premium_monthly", "premium_annual"), injected.map { it.productId })
        assertEquals("1 month", injected[0].period)
        // Only the monthly package has a trial, P7D.
        assertEquals("P7D", injected[0].freeTrialPeriod)
        assertEquals(listOf(true, false), injected.map { it.hasFreeTrial })
        val own = bare.copy(packages = injected.take(1))
        assertEquals(own, PackageInfoMapper.ensurePackagesInjected(own, offering))
    }

    /**
     * renderStrategy "webview" makes PaywallActivity finish at once and forward the config, with
     * the offering's packages merged in, to WebViewPaywallActivity; "auto" renders natively.
     */
    @Test
    fun webviewStrategyHandsOffWithMergedPackagesAndAutoStaysNative() {
        PaywallHost().use { app ->
            val webJson = config(extra = ""","wallNatWebConfig":{"renderStrategy":"webview"}""")
            val webConfig = GsonFactory.create().fromJson(webJson, PaywallConfiguration::class.java).copy(rendererJson = webJson)
            PaywallActivity.start(app.host, webConfig, app.offering())
            // Builds the paywall from the intent the host was asked to start, as a real launch
            // would.
            val controller = Robolectric.buildActivity(PaywallActivity::class.java, shadowOf(app.host).nextStartedActivity).setup()
            assertTrue(controller.get().isFinishing)
            val started = shadowOf(controller.get()).nextStartedActivity
            assertEquals(WebViewPaywallActivity::class.java.name, started.component?.className)
            // The handoff key is taken back out of PaywallStartHandoff, and the merged config is
            // read as JSON.
            val handed = JSONObject(PaywallStartHandoff.take(started.getStringExtra("paywall_handoff_key")!!)!!.configJson)
            val annual = handed.getJSONArray("packages").getJSONObject(1)
            assertEquals("premium_annual", annual.getString("productId"))
            assertEquals("$39.99", annual.getString("priceString"))
            // The merged package also carries a product object with a per-period display price.
            assertEquals("$39.99/year", annual.getJSONObject("product").getString("display_price_string"))
            controller.pause().stop().destroy()

            val scene = app.show(config(extra = ""","wallNatWebConfig":{"renderStrategy":"auto"}"""))
            assertTrue("Hello" in scene.texts())
            assertFalse(app.activity().isFinishing)
        }
    }

    /**
     * Each modal style needs a translucent theme, a scrim with the given alpha and opaque content;
     * a tap on the content keeps the paywall open and a tap on the scrim finishes it.
     */
    @Test
    fun modalStylesAreTranslucentDrawAScrimAndCloseOnAScrimTap() {
        // style to (a point on the scrim, the scrim's alpha, a point on the content)
        val styles = mapOf(
            "sheet" to Triple(Offset(160f, 20f), 0x80, Offset(160f, 460f)),
            "overlay_popup" to Triple(Offset(10f, 235f), 0x80, Offset(160f, 390f)),
            "side_drawer" to Triple(Offset(310f, 235f), 0x66, Offset(150f, 460f)),
        )
        PaywallHost().use { app ->
            for ((style, points) in styles) {
                val (scrim, alpha, content) = points
                val scene = app.show(config(style))
                assertTrue(style, app.translucent())
                val pixel = scene.pixel(scrim.x.toInt(), scrim.y.toInt())
                // The alpha is the top byte of the ARGB pixel.
                assertEquals(style, alpha, pixel ushr 24)
                assertEquals(style, 0xFF, scene.pixel(content.x.toInt(), content.y.toInt()) ushr 24)
                scene.clickAt(content)
                assertFalse(style, app.activity().isFinishing)
                scene.clickAt(scrim)
                assertTrue(style, app.activity().isFinishing)
                // Destroyed before the next style so that only one paywall is alive.
                app.destroy()
            }
        }
    }

    /**
     * mobileDisplay caps the content size, sets corner radius and can keep a scrim tap from
     * closing the paywall, accepting camelCase and snake_case names alike.
     */
    @Test
    fun mobileDisplaySetsContentSizeCornersAndScrimDismissal() {
        PaywallHost().use { app ->
            // A half-height sheet that a scrim tap leaves open (camelCase names).
            var scene = app.show(config("sheet", display = ""","scrimDismissable":false,"maxHeightPercent":0.5"""))
            // Half height puts the edge between y 225, still scrim, and y 245, already content.
            assertEquals(listOf(0x80, 0xFF), listOf(225, 245).map { scene.pixel(160, it) ushr 24 })
            scene.clickAt(Offset(160f, 20f))
            assertFalse(app.activity().isFinishing)
            // A half-width popup with square corners (snake_case names).
            scene = app.show(config("overlay_popup", display = ""","max_width_percent":0.5,"corner_radius_dp":0"""))
            // Half width: x 75 and 245 fall on the scrim, x 85 and 235 on the content.
            assertEquals(listOf(0x80, 0xFF, 0xFF, 0x80), listOf(75, 85, 235, 245).map { scene.pixel(it, 300) ushr 24 })
            // A zero radius leaves this point near the corner opaque.
            assertEquals(0xFF, scene.pixel(81, 72) ushr 24)
        }
    }

    /**
     * A recreated full-screen paywall shows again, stays opaque and closes through the top bar's
     * Close button.
     */
    @Test
    fun fullScreenIsOpaqueAndClosesFromTheTopBar() {
        PaywallHost().use { app ->
            app.show(config())
            // A rotation recreates the activity from the same Intent; it shows the paywall again.
            app.paywall!!.recreate()
            // The recreated activity has a new scene; a few frames let it draw.
            val scene = SceneDriver(app.activity().composeScene!!).also { d -> repeat(5) { d.frame() } }
            assertFalse(app.activity().isFinishing)
            assertFalse(app.translucent())
            assertEquals(0xFF, scene.pixel(310, 460) ushr 24)
            assertTrue("Held" in scene.texts())
            // The Close button is found by its content description.
            val close = scene.allNodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Close") }
            scene.click(close)
            assertTrue(app.activity().isFinishing)
        }
    }

    /**
     * Back and gamepad B each finish the paywall with RESULT_CANCELED; the full down-then-up pair
     * is sent for each key.
     */
    @Test
    fun backKeysFinish() {
        PaywallHost().use { app ->
            for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B)) {
                app.show(config())
                app.activity().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
                app.activity().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
                assertTrue("key $key", app.activity().isFinishing)
                assertEquals(Activity.RESULT_CANCELED, shadowOf(app.activity()).resultCode)
                app.destroy()
            }
        }
    }

    /**
     * Fixed header and footer components take the place of the top bar, so neither the title
     * "Held" nor a Close button is shown.
     */
    @Test
    fun fixedHeaderAndFooterReplaceTheTopBar() {
        val json = config(components = """
            {"id":"hdr","type":"fixed_header","children":[${text("h", "Header")}]},
            ${text("body", "Hello")},
            {"id":"ftr","type":"fixed_footer","children":[${text("f", "Footer")}]}""")
        PaywallHost().use { app ->
            val scene = app.show(json)
            val texts = scene.texts()
            assertFalse("Held" in texts)
            assertTrue(scene.allNodes().none { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Close") })
            val header = scene.nodeWithText("Header").boundsInRoot
            val body = scene.nodeWithText("Hello").boundsInRoot
            val footer = scene.nodeWithText("Footer").boundsInRoot
            assertTrue(header.bottom <= body.top)
            // The footer sits at the bottom, 470 px, to within 1 px.
            assertEquals(470f, footer.bottom, 1f)
        }
    }
}
