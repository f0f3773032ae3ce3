package io.selrator.compose

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.selrator.compose.ui.PaywallActivity
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.TrialEligibility
import io.selrator.core.utils.GsonFactory
import kotlinx.coroutines.runBlocking
import io.selrator.standin.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Plays the host app in tests and the example: serves a data folder with the backend stand-in,
 * configures the SDK against it, presents a paywall from a plain host activity and launches the
 * PaywallActivity the host was asked to start.
 */
class PaywallHost(dataDir: File = File("samples")) : AutoCloseable {
    val backend = BackendStandIn(dataDir).start()
    val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var paywall: ActivityController<PaywallActivity>? = null
        private set

    init {
        SelraTor.configure(RuntimeEnvironment.getApplication(), SelraTorConfig(apiBaseUrl = backend.baseUrl))
    }

    /** Calls presentPaywall (or presentPaywallDraft) and waits for its callback. */
    fun present(identifier: String, draft: Boolean = false): Pair<Boolean, Offering?> {
        var outcome: Pair<Boolean, Offering?>? = null
        if (draft) SelraTor.compose.presentPaywallDraft(host, identifier) { outcome = it to null }
        else SelraTor.compose.presentPaywall(host, identifier) { ok, offering -> outcome = ok to offering }
        waitFor { outcome != null }
        return outcome!!
    }

    /** Launches the activity the host was asked to start, then renders its scene. */
    fun launchStarted(): SceneDriver {
        val intent: Intent = shadowOf(host).nextStartedActivity ?: error("the host started no activity")
        return launch(intent)
    }

    /** Opens a held configuration [json] through PaywallActivity.start and renders it. */
    fun show(
        json: String,
        offering: Offering? = null,
        trialEligibility: Map<String, TrialEligibility>? = null,
        params: Map<String, Any> = emptyMap(),
    ): SceneDriver {
        val config = GsonFactory.create().fromJson(json, PaywallConfiguration::class.java).copy(rendererJson = json)
        PaywallActivity.start(host, config, offering, trialEligibility, params)
        return launchStarted()
    }

    /** The data folder's "default" offering, fetched through the SDK. */
    fun offering(id: String = "default"): Offering = runBlocking { SelraTor.offeringManager.fetchOffering(id).getOrThrow() }

    fun launch(intent: Intent): SceneDriver {
        destroyPaywall()
        paywall = Robolectric.buildActivity(PaywallActivity::class.java, intent).setup()
        val scene = paywall!!.get().composeScene ?: error("PaywallActivity set no content")
        return SceneDriver(scene).also { d -> repeat(30) { d.frame(); Thread.sleep(20) } }
    }

    override fun close() {
        destroyPaywall()
        backend.close()
    }

    // A paywall left alive keeps its event-bus subscriptions, which would answer later tests' events.
    private fun destroyPaywall() {
        paywall?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
    }

    companion object {
        /** Runs the main looper until [done] holds (work on other threads posts back to it). */
        fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
