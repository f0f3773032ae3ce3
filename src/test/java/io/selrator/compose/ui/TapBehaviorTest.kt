/*
 * Drives tapBehavior JSON through a PaywallHost screen and checks its effects in rendered pixels,
 * on the Robolectric vibrator shadow and in the shared element state keys. The two private helpers
 * build JSON fragments: select gives a set_selected action with extra fields spliced in raw, and
 * tap wraps a behavior body so it can be appended to a component object. Each test clicks, then
 * moves the clock with advance or later before reading state, because delayed actions and fades
 * only land once time passes.
 */
package io.selrator.compose.ui

import android.os.Vibrator
import io.selrator.compose.PaywallHost
import io.selrator.compose.ui.ComponentsTest.Companion.at
import io.selrator.compose.ui.ComponentsTest.Companion.later
import io.selrator.compose.ui.ComponentsTest.Companion.screen
import io.selrator.compose.ui.ComponentsTest.Companion.shape
import io.selrator.compose.ui.ComponentsTest.Companion.state
import io.selrator.compose.ui.ComponentsTest.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A component's tapBehavior: transition, haptics, conditions, delays, chains, parallel mode and set_selected styling. */
@RunWith(RobolectricTestRunner::class)
class TapBehaviorTest {
    /**
     * Returns one set_selected action object; more must begin with a comma because it is pasted
     * just before the closing brace, so select("p", ",\"delay\":300") yields an action that waits
     * 300 ms.
     */
    private fun select(target: String, more: String = "") =
        """{"type":"set_selected","targetComponentId":"$target"$more}"""

    /**
     * The fragment starts with a comma so it can follow the previous field, such as the properties
     * object of pad. The caller supplies the component's closing brace.
     */
    private fun tap(behavior: String) = ""","tapBehavior":{$behavior}"""

    @Test
    fun transitionHapticAndConditionRunOnTap() {
        PaywallHost().use { app ->
            val s = app.show(screen(
                """{"id":"tog","type":"toggle"}""",
                """{"id":"pad","type":"icon","properties":{"iconName":"star","iconSize":48,"color":"#FF0000"}${tap(""""transition":"fade","transitionDuration":400,
                    "hapticFeedback":true,"hapticType":"heavy","actions":[${select("a")},
                    ${select("b", ""","condition":{"field":"element:tog.isChecked","operator":"is_true"}""")}]""")}}""",
            ))
            val pad = s.nodeWithTag("selrator-paywall-pad")
            // Takes the ARGB int from at, shifts it right 8 bits and masks it to get the green
            // byte. The star is #FF0000, so green stays 0 while the star is opaque and rises only
            // when it is blended toward the white background.
            val green = { (s.at(pad.boundsInRoot) shr 8) and 0xFF }
            assertEquals(0, green())
            s.click(pad)
            // 150 ms into the 400 ms fade the star is still partly transparent.
            s.advance(150)
            // Half-way through the fade the red star is drawn translucent over the white screen.
            assertTrue(green() > 0x40)
            // After 550 ms in total the fade has ended and the star is opaque red again.
            s.advance(400)
            assertEquals(0, green())
            val vibrator = app.paywall!!.get().getSystemService(Vibrator::class.java)
            // A heavy haptic type is recorded on the shadow vibrator as a 35 ms vibration.
            assertEquals(35L, shadowOf(vibrator).milliseconds)
            assertEquals(true, state("element:a.isSelected"))
            // The action for b has an is_true condition on element:tog.isChecked. The toggle is
            // still untouched, so that action is skipped and its key is never written, which reads
            // as null rather than false.
            assertNull(state("element:b.isSelected"))

            // Tapping the toggle publishes isChecked true, so the same condition passes on the
            // next tap of pad.
            s.click(s.nodeWithTag("selrator-paywall-tog"))
            s.click(pad)
            assertEquals(true, state("element:b.isSelected"))
        }
    }

    @Test
    fun delaysChainsAndParallelActions() {
        PaywallHost().use { app ->
            val s = app.show(screen(
                shape("seq", 40, 40, more = tap(""""actions":[${select("p", ""","delay":300,"onComplete":[${select("q")}]""")}]""")),
                shape("par", 40, 40, more = tap(""""executionMode":"parallel","actions":[${select("r", ""","delay":300""")},${select("t", ""","delay":300""")}]""")),
            ))
            s.click(s.nodeWithTag("selrator-paywall-seq"))
            // The action for p waits 300 ms, so after 200 ms nothing has been selected yet. At 300
            // ms its onComplete chain selects q straight after p.
            s.later(200)
            assertNull(state("element:p.isSelected"))
            s.later(100)
            assertEquals(true to true, state("element:p.isSelected") to state("element:q.isSelected"))

            s.click(s.nodeWithTag("selrator-paywall-par"))
            // In parallel mode both 300 ms delays start together, so a single 300 ms wait is
            // enough to set both r and t.
            s.later(300)
            assertEquals(true to true, state("element:r.isSelected") to state("element:t.isSelected"))
        }
    }

    @Test
    fun setSelectedAppliesTheTargetsSelectedStyling() {
        PaywallHost().use { app ->
            val s = app.show(screen(
                text("card", "Plain", ""","selectedProperties":{"text":"Chosen","color":"#FF0000"}"""),
                """{"id":"pick","type":"button","properties":{"label":"Pick"}${tap(""""actions":[${select("card", ""","selectionAction":"toggle"""")}]""")}}""",
            ))
            // With selectionAction toggle, each tap flips the selected state of card. While card
            // is selected, its selectedProperties replace the text Plain with Chosen, and the
            // second tap brings Plain back.
            s.click(s.nodeWithText("Pick"))
            s.advance(300)
            assertTrue("Chosen" in s.texts() && "Plain" !in s.texts())
            s.click(s.nodeWithText("Pick"))
            s.advance(300)
            assertTrue("Plain" in s.texts())
        }
    }
}
