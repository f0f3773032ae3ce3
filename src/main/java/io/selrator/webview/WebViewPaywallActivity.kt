/*
 * Shows a paywall with the web renderer instead of Compose. PaywallActivity hands over the
 * config JSON, with the offering's packages already merged in, through PaywallStartHandoff, so
 * only a key travels in the Intent. The page template from assets gets the JSON in a JSON script
 * block and is loaded into a WebView with JavaScript on. With logging on, the page's console
 * messages go to logcat.
 */
package io.selrator.webview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import io.selrator.compose.ui.PaywallStartHandoff
import io.selrator.core.SelraTorLogger

class WebViewPaywallActivity : Activity() {

    companion object {
        private const val TAG = "WebViewPaywallActivity"
        private const val EXTRA_HANDOFF_KEY = "paywall_handoff_key"
        private const val EXTRA_ENABLE_LOGGING = "enable_logging"
        private const val PAGE_DIR = "selrator/"
        private const val PAGE_ASSET = "${PAGE_DIR}paywall.html"
        /** Stands in the template's JSON script block for the config. */
        private const val CONFIG_PLACEHOLDER = "__PAYWALL_CONFIG__"

        fun startWithJson(activity: Activity, configJson: String, enableLogging: Boolean) {
            val key = PaywallStartHandoff.put(
                PaywallStartHandoff.Payload(configJson = configJson, offeringJson = null, trialEligibilityJson = null)
            )
            activity.startActivity(
                Intent(activity, WebViewPaywallActivity::class.java)
                    .putExtra(EXTRA_HANDOFF_KEY, key)
                    .putExtra(EXTRA_ENABLE_LOGGING, enableLogging)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handoff entry is gone after a process restart; there is nothing to show then.
        val configJson = intent.getStringExtra(EXTRA_HANDOFF_KEY)?.let { PaywallStartHandoff.take(it) }?.configJson
        if (configJson == null) {
            SelraTorLogger.e(TAG, "No paywall config handed over")
            finish()
            return
        }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        if (intent.getBooleanExtra(EXTRA_ENABLE_LOGGING, false)) {
            webView.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    SelraTorLogger.d(TAG, "${message.message()} (${message.sourceId()}:${message.lineNumber()})")
                    return true
                }
            }
        }
        val template = assets.open(PAGE_ASSET).bufferedReader().use { it.readText() }
        // "</script>" inside the JSON would end the block early. Outside strings JSON has no "<",
        // and inside a string \u003c is the same character.
        val page = template.replace(CONFIG_PLACEHOLDER, configJson.replace("<", "\\u003c"))
        webView.loadDataWithBaseURL("file:///android_asset/$PAGE_DIR", page, "text/html", "UTF-8", null)
        setContentView(webView)
    }
}
