/*
 * Points SelraTor at a BackendStandIn started on the samples folder before each test and closes it
 * afterwards. The tests then check fetches by id, idempotent action replays, the paywall_resources
 * event and the survey dialog. Suspend calls run inside runBlocking. The survey test instead polls
 * the main looper, because its work finishes on that looper.
 */
package io.selrator.core

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import io.selrator.standin.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The SDK's backend calls against the stand-in serving samples/. */
@RunWith(RobolectricTestRunner::class)
class SelraTorBackendTest {

    /**
     * The server starts when the test instance is built. JUnit builds one instance per test
     * method, so each test gets its own server, which stop closes.
     */
    private val backend = BackendStandIn(File("samples")).start()

    @Before
    fun configure() {
        // apiBaseUrl is taken from the running server, so every SDK call in these tests reaches
        // it.
        SelraTor.configure(RuntimeEnvironment.getApplication(), SelraTorConfig(apiBaseUrl = backend.baseUrl))
    }

    @After
    fun stop() = backend.close()

    @Test
    fun fetchesTheFolderDataAndFailsUnknownIds() = runBlocking {
        // The sample data has one offering, default, with two packages. It is tied to the default
        // paywall and is also the current offering.
        assertEquals("default", SelraTor.fetchPaywall("default").getOrThrow().id)
        val offering = SelraTor.offeringManager.fetchOffering("default").getOrThrow()
        assertEquals(2, offering.packages.size)
        assertEquals("default", offering.paywall?.id)
        assertEquals("default", SelraTor.offeringManager.findOfferingForPaywall("default")?.identifier)
        assertEquals("default", SelraTor.offeringManager.getCurrentOffering().getOrThrow().identifier)

        // Unknown ids come back as failed Results or as null, and no exception is thrown.
        assertTrue(SelraTor.fetchPaywall("missing").isFailure)
        assertTrue(SelraTor.offeringManager.fetchOffering("missing").isFailure)
        assertNull(SelraTor.offeringManager.findOfferingForPaywall("missing"))
    }

    @Test
    fun aRepeatedIdempotencyKeyReplaysTheFirstResponse() = runBlocking {
        val api = SelraTor.getDependencyContainer()!!.apiClient
        // The first call with key-1 executes and reports replayed false. The second call reuses
        // the key with a null payload and gets the stored response back, flagged replayed true and
        // still carrying actionType claim.
        val first = api.executeAction("default", "cta", "claim", "key-1", mapOf("n" to 1)).getOrThrow()
        val again = api.executeAction("default", "cta", "claim", "key-1", null).getOrThrow()
        assertEquals(false, first["replayed"])
        assertEquals(true, again["replayed"])
        assertEquals("claim", again["actionType"])
    }

    @Test
    fun aFetchedPaywallAnnouncesItsImagesWithAbsoluteUrls() = runBlocking {
        var event: SelraTorEventBus.Event? = null
        // The subscription is removed right after the fetch, so only events raised during that
        // fetch are captured. The image path is returned prefixed with the server origin, which is
        // baseUrl without its /v1 suffix.
        val id = SelraTorEventBus.subscribe("paywall_resources") { event = it }
        SelraTor.fetchPaywall("default")
        SelraTorEventBus.unsubscribe(id)
        assertEquals("default", event?.properties?.get("identifier"))
        assertEquals(listOf(backend.baseUrl.removeSuffix("/v1") + "/assets/logo.png"), event?.properties?.get("images"))
    }

    @Test
    fun theSurveyPresenterShowsTheFetchedSurvey() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        SelraTor.getSurveyPresenter()!!.present("exit", controller.get())
        // The fetch runs on IO and resumes on the main looper.
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds, idling the main looper every 20 ms so the resumed coroutine
        // can show the dialog. If no dialog appears, the cast below fails.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Before you go", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("1. What kept you from subscribing?"))
        controller.pause().stop().destroy()
    }
}
