/*
 * Diagnostic run before the typed parse: which keys of the config JSON have no field in the typed
 * models (PaywallConfiguration at the top, PaywallComponent for every node of the tree), so the
 * parse will drop them. Gson @SerializedName names and alternates count as fields.
 */
package io.selrator.core.decode

import com.google.gson.annotations.SerializedName
import io.selrator.core.SelraTorLogger
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import java.lang.reflect.Modifier
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object NormalizedToTyped {

    private const val TAG = "NormalizedToTyped"

    /** Logs keys the typed parse would drop, or that the JSON is not an object; never throws on bad JSON. */
    fun validateAndLog(configJson: String) {
        val root = try {
            Json.parseToJsonElement(configJson)
        } catch (e: SerializationException) {
            SelraTorLogger.e(TAG, "Config JSON does not parse: ${e.message}")
            return
        }
        if (root !is JsonObject) {
            SelraTorLogger.e(TAG, "Config JSON is not an object")
            return
        }
        report("paywall", root.keys, PaywallConfiguration::class.java)
        val componentKeys = mutableSetOf<String>()
        collectComponentKeys(root["components"], componentKeys)
        report("component", componentKeys, PaywallComponent::class.java)
    }

    private fun collectComponentKeys(components: JsonElement?, into: MutableSet<String>) {
        (components as? JsonArray)?.forEach { component ->
            if (component is JsonObject) {
                into += component.keys
                collectComponentKeys(component["children"], into)
            }
        }
    }

    private fun report(what: String, keys: Set<String>, type: Class<*>) {
        val fields = type.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }.flatMap { field ->
            val name = field.getAnnotation(SerializedName::class.java)
            listOf(field.name) + listOfNotNull(name?.value) + name?.alternate.orEmpty()
        }.toSet()
        val dropped = keys - fields
        if (dropped.isEmpty()) SelraTorLogger.d(TAG, "All ${keys.size} $what keys map to typed fields")
        else SelraTorLogger.w(TAG, "$what keys with no typed field (dropped by the parse): ${dropped.sorted()}")
    }
}
