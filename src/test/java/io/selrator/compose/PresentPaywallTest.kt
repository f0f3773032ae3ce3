/*
 * Drives presentation end to end under Robolectric. app.present asks the SDK for a paywall by
 * identifier, launchStarted builds the activity the SDK started, and the scene driver reads texts
 * and sends clicks. A bus subscription made per test instance records each paywall_presented
 * event, so events.single() shows exactly one presentation per success, and an empty list shows
 * none on refusal. Purchase outcomes are read from the finishing activity's result intent. The
 * last steps check that destroying the activity clears the handler and selection state held in SDK
 * singletons.
 */
package io.selrator.compose

import android.app.Activity
import android.view.KeyEvent
import io.selrator.compose.ui.PaywallActivity
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.core.PresentationHandler
import io.selrator.core.ProductSelectionBridge
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import io.selrator.core.models.PaywallConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Opening a paywall through SelraTor.compose and PaywallActivity.start, as a host app does. */
@RunWith(RobolectricTestRunner::class)
class PresentPaywallTest {

    /**
     * Filled by the bus callback; JUnit builds a new instance for each test, so each test starts
     * with an empty list.
     */
    private val events = mutableListOf<SelraTorEventBus.Event>()
    private val subscription = SelraTorEventBus.subscribe("paywall_presented") { events += it }

    /**
     * The bus outlives the test instance, so without this each test's handler would keep appending
     * to lists from earlier instances.
     */
    @After
    fun unsubscribe() = SelraTorEventBus.unsubscribe(subscription)

    @Test
    fun presentsAPublishedPaywallAndRefusesAnUnknownOne() {
        PaywallHost().use { app ->
            assertEquals(false to null, app.present("missing"))
            assertNull(shadowOf(app.host).nextStartedActivity)
            assertTrue(events.isEmpty())

            val (ok, offering) = app.present("default")
            assertTrue(ok)
            assertEquals("default", offering?.identifier)
            val props = events.single().properties
            assertEquals("default", props["paywall_id"])
            assertEquals("default", props["offering_id"])
            // Two packages, matching the Monthly and Annual rows checked on screen below.
            assertEquals(2, props["package_count"])
            assertEquals(true, props["has_trial_eligibility"])

            val scene = app.launchStarted()
            assertTrue(scene.texts().containsAll(listOf("Go Premium", "Premium Monthly", "$4.99", "Premium Annual", "$39.99", "Continue")))

            // DPAD centre buys the selected product; the store stand-in takes no payment.
            scene.click(scene.nodeWithText("Premium Annual"))
            val activity = app.paywall!!.get()
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
            // The purchase completes asynchronously, so poll until the activity finishes before
            // reading its result.
            PaywallHost.waitFor { activity.isFinishing }
            // A failed purchase still finishes with RESULT_CANCELED, and the result reports both
            // the chosen product and the store's error text.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
            assertEquals("premium_annual", shadowOf(activity).resultIntent.getStringExtra(PaywallActivity.EXTRA_PRODUCT_ID))
            assertEquals("Purchase not completed: store unavailable", shadowOf(activity).resultIntent.getStringExtra("purchase_error"))

            // Destroying the paywall drops the presentation handler and the selection stores.
            SelraTor.setCurrentPresentationHandler(PresentationHandler())
            app.paywall!!.pause().stop().destroy()
            assertNull(SelraTor.getCurrentPresentationHandler())
            assertNull(PaywallStateManager.getState<Any?>("selected_product_id"))
            assertNull(ProductSelectionBridge.resolveProductId("plan_annual"))
        }
    }

    @Test
    fun presentsADraftThatClosesFromItsCloseAction() {
        PaywallHost().use { app ->
            assertTrue(app.present("default", draft = true).first)
            assertEquals(true, events.single().properties["draft"])
            assertEquals(true, events.single().properties["has_offering"])

            val scene = app.launchStarted()
            assertTrue("Draft preview" in scene.texts())
            assertFalse("Go Premium" in scene.texts())
            scene.click(scene.nodeWithText("Close"))
            // Close finishes the activity synchronously, so no wait is needed here, unlike the
            // purchase path.
            assertTrue(app.paywall!!.get().isFinishing)
        }
    }

    @Test
    fun startShowsAToastWhenTheConfigurationCannotBeHandedOver() {
        PaywallHost().use { app ->
            // Without rendererJson the typed configuration is serialized, and Gson refuses NaN.
            val config = PaywallConfiguration(id = "t", name = "Held", components = emptyList(), variables = mapOf("ratio" to Double.NaN))
            PaywallActivity.start(app.host, config)
            // The serialization failure reaches the user as a toast instead of an exception, and
            // no intent is started.
            assertNull(shadowOf(app.host).nextStartedActivity)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open paywall: NaN"))
        }
    }
}
