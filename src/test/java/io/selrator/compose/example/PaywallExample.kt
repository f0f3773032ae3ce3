package io.selrator.compose.example

import android.app.Activity
import androidx.compose.ui.geometry.Offset
import io.selrator.compose.PaywallHost
import io.selrator.compose.SceneDriver
import io.selrator.core.SelraTorEventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The host app's part, run under Robolectric: serve a data folder, configure the SDK, present a
 * paywall, render it to PNG, perform taps and print what a user and the host would see.
 *
 *   mvn -q test -Dtest=PaywallExample -Dpaywall=default -Dtaps=Continue
 *
 * Properties: paywall.data (data folder, default samples), paywall (identifier, default
 * "default"), draft (true to present the draft), taps (comma-separated test tags or visible
 * texts, or x:y for a point of the screen), out (PNG folder, default target).
 */
@RunWith(RobolectricTestRunner::class)
class PaywallExample {
    @Test
    fun run() {
        val identifier = System.getProperty("paywall", "default")
        val out = File(System.getProperty("out", "target"))
        val events = listOf(
            "paywall_presented", "paywall_resources", "request_refund_started",
            "upgrade_subscription_completed", "upgrade_subscription_failed",
            "downgrade_subscription_completed", "downgrade_subscription_failed",
        ).map { type -> SelraTorEventBus.subscribe(type) { println("event: ${it.type} ${it.properties}") } }

        PaywallHost(File(System.getProperty("paywall.data", "samples"))).use { app ->
            val (ok, offering) = app.present(identifier, System.getProperty("draft") == "true")
            println("presentPaywall('$identifier') -> success=$ok offering=${offering?.identifier}")
            if (!ok) return
            val scene = app.launchStarted()
            report(app, scene, File(out, "paywall.png"))
            System.getProperty("taps", "").split(',').filter { it.isNotBlank() }.forEachIndexed { i, tap ->
                val point = tap.split(':').mapNotNull { it.toFloatOrNull() }
                println("tap: $tap")
                if (point.size == 2) scene.clickAt(Offset(point[0], point[1]))
                else scene.click(runCatching { scene.nodeWithTag(tap) }.getOrElse { scene.nodeWithText(tap) })
                scene.advance(500)
                PaywallHost.waitFor { true }
                report(app, scene, File(out, "paywall-tap-${i + 1}.png"))
            }
        }
        events.forEach(SelraTorEventBus::unsubscribe)
    }

    private fun report(app: PaywallHost, scene: SceneDriver, png: File) {
        val activity = app.paywall!!.get()
        if (!activity.isFinishing) {
            scene.savePng(png.path)
            println("screen (${png.path}): ${scene.texts()}")
        }
        ShadowToast.shownToastCount().let { n ->
            if (n > 0) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        ShadowToast.reset()
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
            println("started: ${it.action ?: it.component?.className} ${it.data ?: ""} ${it.extras?.keySet() ?: ""}")
        }
        if (activity.isFinishing) {
            val shadow = shadowOf(activity)
            val code = when (shadow.resultCode) { Activity.RESULT_OK -> "RESULT_OK"; Activity.RESULT_CANCELED -> "RESULT_CANCELED"; else -> "${shadow.resultCode}" }
            println("finished: result=$code extras=${shadow.resultIntent?.extras?.let { b -> b.keySet().associateWith { b.get(it) } }}")
        }
    }
}
