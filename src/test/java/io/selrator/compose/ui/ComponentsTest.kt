package io.selrator.compose.ui

import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.geometry.Rect
import io.selrator.compose.PaywallHost
import io.selrator.compose.SceneDriver
import io.selrator.core.models.UnitValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Each component type of the renderer drawn through ComponentView inside a PaywallActivity. */
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    @Test
    fun containersLayOutTheirChildren() {
        PaywallHost().use { app ->
            val s = app.show(screen(
                stack("row", """"direction":"horizontal"""", text("r1", "R1"), text("r2", "R2")),
                stack("col", """"direction":"vertical"""", text("c1", "C1"), text("c2", "C2")),
                stack("layered", """"direction":"layered"""", shape("l1", 60, 60), shape("l2", 20, 20)),
                stack("grid", """"type":"grid","columns":2""", text("g1", "G1"), text("g2", "G2"), text("g3", "G3")),
                stack("wrap", """"type":"wrap"""", shape("w1", 120, 20), shape("w2", 120, 20), shape("w3", 120, 20)),
                """{"id":"mystery","type":"mystery_box","children":[${text("inside", "Inside")}]}""",
                """{"id":"empty","type":"mystery_leaf"}""",
                stack("srow", """"direction":"horizontal","scroll":"horizontal"""", text("fixed", "Fixed"),
                    """{"id":"grow","type":"text","properties":{"text":"Grow","fontSize":16,"flex":1}}"""),
            ))
            val b = { id: String -> s.nodeWithTag("selrator-paywall-$id").boundsInRoot }
            assertTrue(b("r2").left >= b("r1").right && b("r2").top == b("r1").top)
            assertTrue(b("c2").top >= b("c1").bottom && b("c2").left == b("c1").left)
            assertEquals(b("l1").center, b("l2").center)
            assertTrue("grid: ${b("g1")} ${b("g2")} ${b("g3")}", b("g2").left > b("g1").right && b("g2").top == b("g1").top)
            assertTrue(b("g3").top > b("g1").bottom && b("g3").left == b("g1").left)
            assertTrue("wrap: ${b("w1")} ${b("w2")} ${b("w3")}", b("w2").top == b("w1").top && b("w3").top > b("w1").bottom)
            // An unknown type with children is drawn as a stack; without children it draws nothing.
            assertTrue(b("inside").top >= b("mystery").top && "Inside" in s.texts())
            assertTrue(runCatching { s.nodeWithTag("selrator-paywall-empty") }.isFailure)
            // In a horizontally scrolling row a flex child has no width to share and keeps its own.
            assertTrue("grow: ${b("grow")}", b("grow").width > 20f && b("grow").left >= b("fixed").right)
        }
    }

    @Test
    fun primitivesDrawThemselves() {
        PaywallHost().use { app ->
            val s = app.show(screen(
                text("greet", $$"${greeting}, ${device.platform}: ${product.priceString}"),
                """{"id":"btn","type":"button","properties":{"label":"Press"},"appearance":{"fill":{"type":"color","color":"#FF0000"}}${size(120, 40)}}""",
                """{"id":"img","type":"image","properties":{"imageUrl":"/assets/logo.png"}${size(64, 64)}}""",
                """{"id":"ico","type":"icon","properties":{"iconName":"star","iconSize":24,"color":"#00FF00"}}""",
                stack("strip", """"direction":"horizontal"""", shape("shp", 30, 30),
                    """{"id":"vdiv","type":"divider","properties":{"dividerOrientation":"vertical"}${size(1, 40)}}""",
                    text("caps", "hello big world", ""","typography":{"textTransform":"capitalize"}""")),
                """{"id":"gap","type":"spacer"${size(50, 24)}}""",
                """{"id":"div","type":"divider","properties":{"dividerThickness":4,"dividerColor":"#0000FF"}${size(120, 4)}}""",
                """{"id":"vid","type":"video","properties":{"url":"/assets/clip.mp4","autoplay":false}${size(80, 45)}}""",
                """{"id":"buzz","type":"haptic_feedback","properties":{"hapticStyle":"heavy"}}""",
                """{"id":"anim","type":"lottie"}""",
                variables = """{"greeting":"Hello"}""",
            ), app.offering())
            val b = { id: String -> s.nodeWithTag("selrator-paywall-$id").boundsInRoot }
            assertTrue(s.texts().containsAll(listOf("Hello, android: $4.99", "Press", "No Lottie animation", "Hello Big World")))
            assertEquals(0xFFFF0000.toInt(), s.at(b("btn"), 4f))
            PaywallHost.waitFor { s.at(b("img")) == 0xFF3B82F6.toInt() }
            assertEquals(0xFF00FF00.toInt(), s.at(b("ico")))
            assertEquals(0xFFFF00FF.toInt(), s.at(b("shp")))
            assertEquals(24f, b("gap").height)
            assertEquals(120f to 4f, b("div").width to b("div").height)
            assertEquals(40f, b("vdiv").height)
            assertEquals(0xFF0000FF.toInt(), s.at(b("div")))
            assertEquals(80f to 45f, b("vid").width to b("vid").height)
            val vibrator = app.paywall!!.get().getSystemService(Vibrator::class.java)
            assertEquals(35L, shadowOf(vibrator).milliseconds)

            val more = app.show(screen(
                """{"id":"wimg","type":"webp","properties":{"imageUrl":"/assets/logo.png"}${size(32, 32)}}""",
                """{"id":"timer","type":"countdown_timer","properties":{"endTime":"+2d","variant":"digital"}}""",
                """{"id":"tall","type":"text","properties":{"text":"One\nTwo","fontSize":20,"lineHeight":{"value":2,"unit":"em"}}}""",
                """{"id":"bank","type":"icon","properties":{"iconName":"AccountBalance","iconSize":24}}""",
                shape("neg", 30, 30, more = ""","layout":{"margin":{"left":-40,"right":-40}}"""),
            ))
            val m = { id: String -> more.nodeWithTag("selrator-paywall-$id").boundsInRoot }
            PaywallHost.waitFor { more.at(m("wimg")) == 0xFF3B82F6.toInt() }
            // A digital timer counts whole days into its hours.
            assertTrue(more.texts().toString(), more.texts().any { it.matches(Regex("4[78]:[0-5]\\d:[0-5]\\d")) })
            // 2em of a 20 px font gives 40 px lines.
            assertEquals(80f, m("tall").height, 1f)
            // A Material icon name in PascalCase draws the icon, not the fallback glyph.
            assertTrue("●" !in more.texts())
            assertEquals(0f, m("neg").width)
        }
    }

    @Test
    fun fillsTakeTheComponentsGradientOpacityAnimationAndTapEffects() {
        PaywallHost().use { app ->
            val gradient = ""","appearance":{"fill":{"type":"gradient","gradient":{"type":"linear","angle":90,
                "stops":[{"color":"#FF0000","position":0},{"color":"#0000FF","position":100}]}}}"""
            val s = app.show(screen(
                """{"id":"grad","type":"shape"$gradient${size(200, 20)}}""",
                text("shaded", "Shaded", gradient),
                """{"id":"dark","type":"stack","appearance":{"fill":{"type":"color","color":"#000000"}},"children":[
                    ${shape("half", 40, 40, "#FFFFFF", ""","properties":{"opacity":0.5}""")}]}""",
                shape("slide", 100, 40, "#0000FF", ""","properties":{"animationPreset":"slide-in-left","animationDuration":4000},
                    "layout":{"margin":{"left":100}}"""),
                shape("press", 200, 40, more = ""","tapBehavior":{"transition":"shrink","transitionDuration":1000,"actions":[{"type":"noop"}]}"""),
                """{"id":"fade","type":"shape"${gradient.replace("#0000FF", "transparent")}${size(200, 20)}}""",
                """{"id":"blurred","type":"shape","properties":{"blur":6},"appearance":{"fill":{"type":"color","color":"#FF0000"},
                    "border":{"width":8,"color":"#000000"}}${size(80, 40)}}""",
            ))
            val b = { id: String -> s.nodeWithTag("selrator-paywall-$id").boundsInRoot }
            // A 90° line runs left to right from the first stop: red on the left, blue on the right.
            val redOverBlue = { c: Int -> (c shr 16 and 0xFF) - (c and 0xFF) }
            assertTrue(redOverBlue(s.at(b("grad"), 2f)) > 0xC0)
            assertTrue(redOverBlue(s.pixel(b("grad").right.toInt() - 2, b("grad").top.toInt() + 2)) < -0xC0)
            // A content-sized text keeps its size inside its gradient fill.
            assertTrue(b("shaded").width > 20f && redOverBlue(s.at(b("shaded"), 2f)) > 0xC0)
            // A fade to transparent shows the white page at its end.
            assertTrue(s.pixel(b("fade").right.toInt() - 2, b("fade").center.y.toInt()) and 0xFF > 0xE0)
            // Blur takes in the fill and border: the fill's red reaches the black border's middle.
            assertTrue(redOverBlue(s.pixel(b("blurred").left.toInt() + 4, b("blurred").center.y.toInt())) > 0x10)
            // Opacity fades the white fill itself over the black parent.
            assertEquals(0xFF808080.toInt(), s.at(b("half")))
            // Part-way through the slide-in (100 px from the left) the fill stands left of its own
            // place, and ends there.
            val slide = b("slide")
            val beside = { s.pixel(slide.right.toInt() - 105, slide.center.y.toInt()) }
            assertTrue(beside() != WHITE)
            s.advance(4000)
            assertEquals(WHITE, beside())
            assertEquals(0xFF0000FF.toInt(), s.pixel(slide.right.toInt() - 20, slide.center.y.toInt()))
            // A shrink tap draws the fill away from its sides, then restores it.
            val press = b("press")
            val side = { s.pixel(press.left.toInt() + 2, press.center.y.toInt()) }
            s.click(s.nodeWithTag("selrator-paywall-press"))
            s.advance(500)
            assertEquals(WHITE, side())
            s.advance(600)
            assertTrue(side() != WHITE)
        }
    }

    @Test
    fun stringifiedUnitValuesKeepPercentAndSign() {
        val parse = { text: String -> PropertyResolver.extractUnitValue(kotlinx.serialization.json.JsonPrimitive(text)) }
        assertEquals(UnitValue(70f, "%"), parse("UnitValue(value=70.0, unit=%)"))
        assertEquals(UnitValue(-2f, "px"), parse("UnitValue(value=-2.0, unit=px)"))
        assertEquals(UnitValue(-1.5f, "px"), parse("value=-1.5"))
    }

    /** Small config builders and scene helpers shared by the component tests. */
    companion object {
        private const val WHITE = 0xFFFFFFFF.toInt()

        /** A paywall of top-level [components], with optional config [variables]. */
        fun screen(vararg components: String, variables: String = "null") =
            """{"id":"t","name":"T","variables":$variables,"components":[${components.joinToString(",")}]}"""

        fun size(w: Int, h: Int) =
            ""","size":{"width":{"type":"fixed","value":$w,"unit":"px"},"height":{"type":"fixed","value":$h,"unit":"px"}}"""

        fun text(id: String, text: String, more: String = "") =
            """{"id":"$id","type":"text","properties":{"text":"$text","fontSize":16}$more}"""

        fun shape(id: String, w: Int, h: Int, color: String = "#FF00FF", more: String = "") =
            """{"id":"$id","type":"shape","appearance":{"fill":{"type":"color","color":"$color"}}${size(w, h)}$more}"""

        fun stack(id: String, layout: String, vararg children: String) =
            """{"id":"$id","type":"stack","layout":{$layout,"gap":{"value":8,"unit":"px"}},"children":[${children.joinToString(",")}]}"""

        /** The colour at [inset] px inside [r]'s top-left corner, or at its centre when no inset is given. */
        fun SceneDriver.at(r: Rect, inset: Float? = null): Int =
            if (inset == null) pixel(r.center.x.toInt(), r.center.y.toInt()) else pixel((r.left + inset).toInt(), (r.top + inset).toInt())

        fun state(key: String): Any? = PaywallStateManager.getState<Any?>(key)

        /** Lets [ms] pass on the main looper's clock (coroutine delays), then renders a frame. */
        fun SceneDriver.later(ms: Long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            frame()
        }
    }
}
