/*
 * The SDK's HTTP client for the paywall backend: paywalls, drafts, offerings, surveys and
 * server-side component actions, as JSON over HttpURLConnection. Every paywall it parses, on its
 * own or inside an offering, is announced with a "paywall_resources" event naming the images
 * and fonts it uses (relative paths resolved as the screens resolve them), so they can be warmed
 * before the paywall shows.
 */
package io.selrator.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import io.selrator.compose.ui.MediaUtils
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.survey.Survey
import io.selrator.core.utils.GsonFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A non-2xx answer from the backend. */
class HttpStatusException(val code: Int, message: String) : IOException(message)

/** Client for the REST API under [baseUrl], e.g. "http://127.0.0.1:8080/v1". */
class ApiClient(private val baseUrl: String) {

    private val gson = GsonFactory.create()

    suspend fun getPaywall(identifier: String): Result<PaywallConfiguration> =
        get("/paywalls/${segment(identifier)}").mapCatching { paywall(JsonParser.parseString(it), identifier) }

    suspend fun getPaywallDraft(identifier: String): Result<PaywallConfiguration> =
        get("/paywalls/${segment(identifier)}/draft").mapCatching { paywall(JsonParser.parseString(it), identifier) }

    suspend fun getOffering(identifier: String): Result<Offering> = offering("/offerings/${segment(identifier)}")

    suspend fun getOfferingForPaywall(identifier: String): Result<Offering> =
        offering("/paywalls/${segment(identifier)}/offering")

    suspend fun getCurrentOffering(): Result<Offering> = offering("/offerings/current")

    suspend fun getSurvey(id: String): Result<Survey> =
        get("/surveys/${segment(id)}").mapCatching { gson.fromJson(it, Survey::class.java) }

    /**
     * Runs a component's server-side action. The backend answers a repeated [idempotencyKey] with
     * the first call's response, marked "replayed".
     */
    suspend fun executeAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>?,
    ): Result<Map<String, Any?>> {
        val body = gson.toJson(
            mapOf(
                "paywallId" to paywallId,
                "componentId" to componentId,
                "actionType" to actionType,
                "idempotencyKey" to idempotencyKey,
                "metadata" to metadata,
            )
        )
        return request("POST", "/actions", body).mapCatching {
            gson.fromJson(it, object : TypeToken<Map<String, Any?>>() {}.type)
        }
    }

    private suspend fun offering(path: String): Result<Offering> = get(path).mapCatching { body ->
        val json = JsonParser.parseString(body).asJsonObject
        val offering = gson.fromJson(json, Offering::class.java)
        val attached = json.get("paywall")?.takeIf { it.isJsonObject }
        if (attached == null) offering else offering.copy(paywall = paywall(attached, null))
    }

    /**
     * Parses a paywall, keeping its JSON as rendererJson for the renderer, and emits
     * "paywall_resources" for it under [identifier] (or the paywall's own identifier).
     */
    private fun paywall(json: JsonElement, identifier: String?): PaywallConfiguration {
        val parsed = gson.fromJson(json, PaywallConfiguration::class.java)
        val images = LinkedHashSet<String>().also { collectImages(json, it) }
        val fonts = (json as? JsonObject)?.get("fonts")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it as? JsonObject }
            ?.map { font ->
                mapOf(
                    "family" to font.string("family"),
                    "url" to font.string("url")?.let(MediaUtils::resolveRelativeUrl),
                    "googleFontUrl" to font.string("googleFontUrl"),
                    "weight" to font.get("weight")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asNumber,
                    "style" to font.string("style"),
                )
            }.orEmpty()
        SelraTorEventBus.emit(
            "paywall_resources",
            mapOf(
                "identifier" to (identifier ?: parsed.identifier ?: parsed.id),
                "images" to images.map(MediaUtils::resolveRelativeUrl),
                "fonts" to fonts,
            )
        )
        return parsed.copy(rendererJson = parsed.rendererJson ?: json.toString())
    }

    /** Image components' imageUrl/src and every fill's image.url, anywhere in the tree. */
    private fun collectImages(element: JsonElement, into: MutableSet<String>) {
        if (element.isJsonArray) element.asJsonArray.forEach { collectImages(it, into) }
        if (!element.isJsonObject) return
        val obj = element.asJsonObject
        if (obj.string("type") == "image") {
            (obj.get("properties") as? JsonObject)?.let { props -> listOf("imageUrl", "src").mapNotNullTo(into) { props.string(it) } }
        }
        (obj.get("image") as? JsonObject)?.string("url")?.let(into::add)
        obj.entrySet().forEach { collectImages(it.value, into) }
    }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.takeIf { it.isNotEmpty() }

    private fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private suspend fun get(path: String): Result<String> = request("GET", path, null)

    /**
     * One request on the IO dispatcher (executeAction is called from the main thread). A non-2xx
     * status fails with the backend's "error" text.
     */
    private suspend fun request(method: String, path: String, body: String?): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(baseUrl.removeSuffix("/") + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (status !in 200..299) {
                    val error = runCatching { JsonParser.parseString(text).asJsonObject.string("error") }.getOrNull()
                    throw HttpStatusException(status, "$method $path failed ($status): ${error ?: text}")
                }
                text
            } finally {
                connection.disconnect()
            }
        }
    }
}
