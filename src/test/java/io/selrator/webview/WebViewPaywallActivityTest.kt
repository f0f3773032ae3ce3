package io.selrator.webview

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewPaywallActivityTest {
    @Test
    fun startWithJsonLoadsThePageWithTheConfig() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebViewPaywallActivity.startWithJson(host, """{"name":"Pro </script>","components":[]}""", false)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(WebViewPaywallActivity::class.java.name, started.component?.className)

        // Building from the captured Intent gives the activity whatever extras startWithJson put
        // on it.
        val controller = Robolectric.buildActivity(WebViewPaywallActivity::class.java, started).setup()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
        val webView = content.getChildAt(0) as WebView
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(page.contains("""{"name":"Pro \u003c/script>","components":[]}"""))
        assertFalse(page.contains("Pro </script>"))
        // Runs the activity through pause, stop and destroy so its teardown path executes too.
        controller.pause().stop().destroy()
    }
}
