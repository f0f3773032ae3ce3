/*
 * Drives OAuthManager under Robolectric through its two sign-in paths and records every
 * OAuthResult it reports. Google sign-in is simulated by a launcher that starts nothing and
 * instead feeds a canned result code and Intent through GoogleSignInContract into
 * handleGoogleSignInResult. Apple sign-in is followed by reading the Intent the manager started on
 * the activity, then replaying a redirect Uri into handleAppleRedirect. The manager is configured
 * once per test instance with a Google web client id and an Apple service id and redirect URL.
 */
package io.selrator.core.oauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuthManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = OAuthManager(activity).apply {
        configure(
            OAuthConfig(
                google = GoogleOAuthConfig("web-client", null, null),
                apple = AppleOAuthConfig("svc.id", "https://example.test/apple"),
            )
        )
    }
    /**
     * Callbacks append here in the order they fire, so the assertions check both the outcomes and
     * their order.
     */
    private val results = mutableListOf<OAuthResult>()

    /** Plays the Google sign-in activity: answers each launch with [resultCode] and [answer]. */
    private fun launcher(resultCode: Int, answer: Intent?) = object : ActivityResultLauncher<Intent>() {
        override fun launch(input: Intent) {
            // The manager must put the configured web client id on the launch Intent.
            assertEquals("web-client", input.getStringExtra(OAuthManager.EXTRA_CLIENT_ID))
            manager.handleGoogleSignInResult(GoogleSignInContract().parseResult(resultCode, answer))
        }
    }

    @Test
    fun googleResultIntentIsParsedAndCancelFails() {
        val answer = Intent()
            .putExtra(OAuthManager.EXTRA_ID_TOKEN, "tok")
            .putExtra(OAuthManager.EXTRA_USER_ID, "u1")
            .putExtra(OAuthManager.EXTRA_EMAIL, "u1@example.test")
        manager.signIn(OAuthProvider.GOOGLE, launcher(Activity.RESULT_OK, answer)) { results += it }
        // A cancel with no data must still report an unsuccessful result rather than be dropped,
        // which is why two results are expected.
        manager.signIn(OAuthProvider.GOOGLE, launcher(Activity.RESULT_CANCELED, null)) { results += it }

        assertEquals(
            listOf(
                OAuthResult(OAuthProvider.GOOGLE, true, "u1", "u1@example.test", null, "tok"),
                OAuthResult(OAuthProvider.GOOGLE, false),
            ),
            results,
        )
    }

    private fun appleSignIn(): Uri {
        manager.signIn(OAuthProvider.APPLE, null) { results += it }
        // The authorize URL is the data of the Intent the manager started; nextStartedActivity
        // takes it off the shadow's queue, so each call sees the newest start.
        return shadowOf(activity).nextStartedActivity.data!!
    }

    @Test
    fun appleRedirectWithIdTokenSucceeds() {
        val authorize = appleSignIn()
        assertEquals("svc.id", authorize.getQueryParameter("client_id"))
        // The token's middle segment is unpadded base64url JSON, as in a JWT, between placeholder
        // first and last segments; the expected success shows sub and email are read from this
        // segment.
        val claims = Base64.encodeToString("""{"sub":"apple-1","email":"a@example.test"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        manager.handleAppleRedirect(
            Uri.parse("https://example.test/apple").buildUpon()
                .appendQueryParameter("state", authorize.getQueryParameter("state"))
                .appendQueryParameter("id_token", "h.$claims.s")
                .appendQueryParameter("user", """{"name":{"firstName":"Ann","lastName":"Lee"}}""")
                .build()
        )
        assertEquals(listOf(OAuthResult(OAuthProvider.APPLE, true, "apple-1", "a@example.test", "Ann Lee", "h.$claims.s")), results)
    }

    @Test
    fun appleRedirectWithWrongStateOrErrorFails() {
        appleSignIn()
        // The state does not match the one issued, so this must fail even though an id token is
        // present.
        manager.handleAppleRedirect(Uri.parse("https://example.test/apple?state=other&id_token=h.e30.s"))
        val state = appleSignIn().getQueryParameter("state")
        // Here the state matches but an error parameter is present, which must still fail.
        manager.handleAppleRedirect(Uri.parse("https://example.test/apple?state=$state&error=user_cancelled_authorize&id_token=h.e30.s"))

        // Both bad redirects must report a result, and each must be unsuccessful.
        assertEquals(2, results.size)
        results.forEach { assertFalse(it.success) }
    }
}
