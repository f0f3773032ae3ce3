/*
 * Checks tap actions that hand off to other apps or system services, reading the result from the
 * intents the paywall activity started, the clipboard and the latest alert dialog. Each component
 * is a text node with a single tap action, and it is reached through the test tag
 * "selrator-paywall-" plus its id.
 */
package io.selrator.compose

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import io.selrator.core.SelraTor
import io.selrator.core.survey.SurveyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Tap actions that leave the paywall: links, legal pages, deep links, share, copy and surveys. */
@RunWith(RobolectricTestRunner::class)
class LinkActionsTest {

    /**
     * The text equals the id, so each node can be found by its tag or by its text.
     */
    private fun tap(id: String, action: String) =
        """{"id":"$id","type":"text","properties":{"text":"$id"},"tapBehavior":{"actions":[$action]}}"""

    /**
     * The terms action carries its own url, yet the expected URI is legalUrls.termsOfService, so a
     * terms tap ignores its url; privacy likewise resolves from legalUrls.
     */
    @Test
    fun linksLegalPagesShareAndCopy() = PaywallHost().use { app ->
        val screen = app.show("""{"id":"links","name":"Links",
            "legalUrls":{"termsOfService":"https://example.com/terms","privacyPolicy":"https://example.com/privacy"},
            "components":[
              ${tap("web", """{"type":"open_url","url":"https://example.com/pro?x=1"}""")},
              ${tap("terms", """{"type":"terms","url":"https://ignored.example"}""")},
              ${tap("privacy", """{"type":"privacy"}""")},
              ${tap("deep", """{"type":"deeplink","url":"myapp://home/offer"}""")},
              ${tap("share", """{"type":"native_share","shareMessage":"Try Pro","shareTitle":"Tell a friend"}""")},
              ${tap("copy", """{"type":"copy_to_clipboard","clipboardText":"SAVE20"}""")}]}""")
        val activity = app.paywall!!.get()
        // Pops the next started intent, so each call sees only what its own tap started; a tap
        // that starts nothing fails with its id.
        fun started(id: String): Intent {
            screen.click(screen.nodeWithTag("selrator-paywall-$id"))
            return shadowOf(activity).nextStartedActivity ?: error("$id started nothing")
        }
        for ((id, uri) in listOf("web" to "https://example.com/pro?x=1", "terms" to "https://example.com/terms",
            "privacy" to "https://example.com/privacy", "deep" to "myapp://home/offer")) {
            val intent = started(id)
            assertEquals(id, Intent.ACTION_VIEW, intent.action)
            assertEquals(id, uri, intent.dataString)
            // Every view intent must carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue(id, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }

        val chooser = started("share")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share wraps an ACTION_SEND intent in a chooser; the message goes on the inner intent and
        // the title on the chooser.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Try Pro", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Tell a friend", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))

        screen.click(screen.nodeWithTag("selrator-paywall-copy"))
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip is labelled "Copied" whatever the text is.
        assertEquals("Copied", clip.description.label)
        assertEquals("SAVE20", clip.getItemAt(0).text)
    }

    /**
     * A show_survey action inside a stack makes its survey load when the screen mounts, before any
     * tap, and the tap then shows it as a dialog.
     */
    @Test
    fun aBoundSurveyIsPrefetchedOnMountAndShownOnTap() = PaywallHost().use { app ->
        val screen = app.show("""{"id":"leave","name":"Leave","components":[{"id":"box","type":"stack",
            "children":[${tap("no-thanks", """{"type":"show_survey","surveyId":"exit"}""")}]}]}""")
        // Reads SurveyManager's private cache by reflection, so the wait below can only succeed
        // through a prefetch, since nothing has been tapped yet.
        val cache = SurveyManager::class.java.getDeclaredField("cache").apply { isAccessible = true }
        PaywallHost.waitFor { "exit" in cache.get(SelraTor.getSurveyManager()) as Map<*, *> }

        screen.click(screen.nodeWithTag("selrator-paywall-no-thanks"))
        PaywallHost.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals("Before you go", dialog.title)
        // The message numbers the questions and bullets the options.
        for (line in listOf("1. What kept you from subscribing?", "• Too expensive", "2. Anything else we should know?")) {
            assertTrue(line, dialog.message.contains(line))
        }
    }
}
