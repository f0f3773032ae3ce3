package io.selrator.compose

import android.app.Activity
import io.selrator.compose.ui.PaywallActivity
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.utils.GsonFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * A host that never calls SelraTor.configure opens a held paywall. The SDK keeps its configuration
 * for the life of the process, so this class asks for its own Robolectric sandbox (a fresh class
 * loader, like a fresh app process): the extra instrumented package exists nowhere and only sets
 * this sandbox apart from the one the configured tests share.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.selrator.compose.unconfigured"])
class UnconfiguredPurchaseTest {

    @Test
    fun purchaseWithoutConfigureReturnsTheProductWithoutBuying() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val gson = GsonFactory.create()
        val json = File("samples/paywalls/default.json").readText()
        val config = gson.fromJson(json, PaywallConfiguration::class.java).copy(rendererJson = json)
        val offering = gson.fromJson(File("samples/offerings/default.json").readText(), Offering::class.java)
        PaywallActivity.start(host, config, offering)
        val controller = Robolectric.buildActivity(PaywallActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val scene = SceneDriver(controller.get().composeScene!!).also { it.advance(300) }

        scene.tap("Premium Annual")
        scene.tap("Continue")

        val activity = controller.get()
        assertEquals(true, activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("premium_annual", result.getStringExtra(PaywallActivity.EXTRA_PRODUCT_ID))
        assertFalse(result.hasExtra("purchase_error"))
        controller.pause().stop().destroy()
    }
}
