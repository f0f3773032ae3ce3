/*
 * Runs the paywall's post-purchase action, configured in the raw config JSON as a top-level
 * "postPurchaseAction" object:
 *   {"type": "dismiss"}
 *   {"type": "open_url", "url": "https://…"}      opens the URL (ACTION_VIEW)
 *   {"type": "deeplink", "url": "myapp://…"}      opens the deep link (ACTION_VIEW)
 *   {"type": "show_paywall", "paywallId": "…"}    presents that paywall (SelraTor.compose by default)
 * Every action ends by closing the paywall activity and calling onDismiss.
 */
package io.selrator.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import io.selrator.compose.compose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object PostPurchaseActionExecutor {

    private const val TAG = "PostPurchaseAction"

    /** A configured post-purchase action: [url] for open_url/deeplink, [paywallId] for show_paywall. */
    data class Action(val type: String, val url: String? = null, val paywallId: String? = null)

    /**
     * The action configured in [rawConfigJson], or null when there is none: no config, no
     * "postPurchaseAction" object, type "none", an unknown type, or a missing url / paywallId.
     */
    fun resolve(rawConfigJson: String?): Action? {
        if (rawConfigJson.isNullOrBlank()) return null
        val config = Json.parseToJsonElement(rawConfigJson) as? JsonObject ?: return null
        val action = config["postPurchaseAction"] as? JsonObject ?: return null
        fun field(name: String) = (action[name] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        return when (val type = field("type")) {
            null, "none" -> null
            "dismiss" -> Action(type)
            "open_url", "deeplink" -> field("url")?.let { Action(type, url = it) }
            "show_paywall" -> field("paywallId")?.let { Action(type, paywallId = it) }
            else -> {
                SelraTorLogger.w(TAG, "Unknown postPurchaseAction type '$type' — ignored")
                null
            }
        }
    }

    /**
     * Runs the configured action in [scope] (nothing when [resolve] gives null), then finishes
     * [activity] and calls [onDismiss]. For show_paywall, [presentPaywall] receives the paywall id
     * before this one closes; a null presenter presents it with SelraTor.compose.presentPaywall.
     */
    fun execute(
        rawConfigJson: String?,
        activity: Activity,
        presentPaywall: ((paywallId: String) -> Unit)?,
        onDismiss: () -> Unit,
        scope: CoroutineScope,
    ) {
        val action = resolve(rawConfigJson) ?: return
        scope.launch {
            when (action.type) {
                "open_url", "deeplink" -> try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.url)))
                } catch (e: ActivityNotFoundException) {
                    SelraTorLogger.e(TAG, "No app can open ${action.url}", e)
                }
                "show_paywall" ->
                    (presentPaywall ?: { id -> SelraTor.compose.presentPaywall(activity, id) })(action.paywallId!!)
            }
            activity.finish()
            onDismiss()
        }
    }
}
