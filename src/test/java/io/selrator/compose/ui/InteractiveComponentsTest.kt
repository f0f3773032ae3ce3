package io.selrator.compose.ui

import io.selrator.compose.PaywallHost
import io.selrator.compose.ui.ComponentsTest.Companion.later
import io.selrator.compose.ui.ComponentsTest.Companion.screen
import io.selrator.compose.ui.ComponentsTest.Companion.size
import io.selrator.compose.ui.ComponentsTest.Companion.state
import io.selrator.compose.ui.ComponentsTest.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Interactive components: what a tap or the clock changes on screen and in the shared state keys. */
@RunWith(RobolectricTestRunner::class)
class InteractiveComponentsTest {
    @Test
    fun toggleCheckboxTabsAndCarousel() {
        PaywallHost().use { app ->
            val s = app.show(screen(
                """{"id":"tog","type":"toggle","properties":{"defaultValue":false,"showLabels":true,"onLabel":"ON","offLabel":"OFF","size":"lg"}}""",
                """{"id":"chk","type":"checkbox","properties":{"defaultValue":true,"checkIcon":"circle","checkColor":"#FFFF00"}}""",
                """{"id":"tabs","type":"tabs","children":[${text("t0", "Body one", ""","role":"tab-0","name":"First"""")},
                    ${text("t1", "Body two", ""","role":"tab-1","name":"Second"""")}]}""",
                """{"id":"car","type":"carousel","properties":{"autoScrollEnabled":true,"autoScrollInterval":500,"loop":false}
                    ${size(200, 60)},"children":[${text("k0", "Slide one")},${text("k1", "Slide two")}]}""",
            ))
            val tog = s.nodeWithTag("selrator-paywall-tog")
            assertEquals(false, state("element:tog.isChecked"))
            // The OFF label stands out from the off track it sits on.
            val off = s.nodeWithText("OFF").boundsInRoot
            val bitmap = org.jetbrains.skia.Bitmap.makeFromImage(s.frame())
            assertTrue((off.center.x.toInt() until off.right.toInt()).map { bitmap.getColor(it, off.center.y.toInt()) }.toSet().size > 1)
            s.click(tog)
            assertEquals(true, state("element:tog.isChecked"))
            // The second tap flips back only if the switch shows the stored value.
            s.click(tog)
            assertEquals(false, state("element:tog.isChecked"))
            val mark = s.nodeWithText("●").boundsInRoot.center
            assertEquals(0xFFFFFF00.toInt(), s.pixel(mark.x.toInt(), mark.y.toInt()))
            s.click(s.nodeWithTag("selrator-paywall-chk"))
            assertEquals(false, state("element:chk.isChecked"))

            assertTrue("Body one" in s.texts())
            s.click(s.nodeWithText("Second"))
            s.advance(400)
            assertEquals(1, state("element:tabs.currentTab"))
            assertEquals("t1", state("element:tabs.activeTabId"))
            assertTrue("Body two" in s.texts() && "Body one" !in s.texts())

            assertTrue("Slide one" in s.texts() && state("element:car.currentIndex") == 0)
            s.later(500)
            s.advance(800)
            assertEquals(1, state("element:car.currentIndex"))
        }
    }

    @Test
    fun pickersPublishTheSelectedProduct() {
        PaywallHost().use { app ->
            val card = { id: String -> """{"id":"$id","type":"stack","children":[{"id":"${id}_t","type":"text","role":"product-title","properties":{"text":""}}]}""" }
            val s = app.show(screen(
                """{"id":"vp","type":"vertical_products","properties":{"bindToPackages":true},"children":[${card("vm")},${card("va")}]}""",
                """{"id":"hp","type":"horizontal_products","properties":{"bindToPackages":true,"packageIdentifiers":["annual","monthly"]},"children":[${card("ha")},${card("hm")}]}""",
                text("chosen", $$"Chosen: ${product.name}"),
                """{"id":"seg","type":"segmented_picker","properties":{"bindToPackages":true,"segmentLabelVariable":"price"},
                    "children":[${text("s0", "")},${text("s1", "")}]}""",
                """{"id":"kind","type":"segmented_picker","properties":{"bindToPackages":true,"segmentLabelVariable":"packageType"},
                    "children":[${text("k0", "")},${text("k1", "")}]}""",
            ), app.offering())
            val b = { id: String -> s.nodeWithTag("selrator-paywall-$id").boundsInRoot }
            assertTrue(b("va").top >= b("vm").bottom)
            // Cards without a width are 160 wide (12 apart), with their title on one line.
            assertEquals(172f, b("hm").left - b("ha").left)
            assertEquals(b("va_t").height, b("ha_t").height)
            assertEquals(2, s.texts().count { it == "Premium Annual" })
            assertTrue(s.texts().containsAll(listOf("Monthly", "Annual")))

            s.click(s.nodeWithTag("selrator-paywall-hm"))
            s.advance(300)
            assertEquals(0, state("products.selectedIndex"))
            assertEquals("premium_monthly", state("selected_product_id"))
            assertTrue("Chosen: Premium Monthly" in s.texts())
            assertEquals(true to false, state("element:hm.isSelected") to state("element:ha.isSelected"))

            s.click(s.nodeWithText("$39.99"))
            assertEquals(1, state("element:seg.selectedIndex"))
            assertEquals("premium_annual", state("selected_product_id"))
            assertEquals(true, state("element:s1.isSelected"))
        }
    }

    @Test
    fun countdownExpiresAndDelayedCloseAppears() {
        PaywallHost().use { app ->
            val s = app.show(screen(
                """{"id":"cd","type":"countdown","properties":{"duration":1,"variant":"digital","expiredText":"Offer ended",
                    "expiredAction":{"type":"set_selected","targetComponentId":"after"}}}""",
                """{"id":"x","type":"delayed_x","properties":{"delay":1}}""",
            ))
            assertEquals(false, state("element:cd.isExpired"))
            assertTrue((state("element:cd.remainingMs") as Long) in 1..1000)
            assertEquals(false, state("element:x.isVisible"))
            PaywallHost.waitFor { s.later(100); state("element:cd.isExpired") == true }
            assertEquals(0L, state("element:cd.remainingMs"))
            assertEquals(true, state("element:after.isSelected"))
            assertTrue("Offer ended" in s.texts())

            assertEquals(true, state("element:x.isVisible"))
            s.advance(400)
            s.click(s.nodeWithTag("selrator-paywall-x"))
            assertTrue(app.paywall!!.get().isFinishing)
        }
    }
}
