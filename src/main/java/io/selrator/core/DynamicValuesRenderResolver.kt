/*
 * Render-time Dynamic Values: a config JSON may hold, anywhere, wrapper objects of the form
 *   {"_isDynamic": true, "variable": "product.priceString", "default": "$9.99"}
 * resolveConfigJson replaces each wrapper with the named variable's value, or with its "default"
 * when the variable is absent or null (JSON null when there is no default either). The JSON is
 * parsed and rewritten as a tree, never edited as text.
 */
package io.selrator.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

object DynamicValuesRenderResolver {

    // The wrapper key that names the variable, e.g. "product.price" (see VariableResolver).
    private const val VARIABLE_KEY = "variable"

    /**
     * Returns [configJson] with every `_isDynamic` wrapper replaced from [variables] (keys as in
     * [VariableResolver.variables]). Throws on malformed JSON; callers keep the unresolved config.
     */
    fun resolveConfigJson(configJson: String, variables: Map<String, Any?>): String =
        rewrite(Json.parseToJsonElement(configJson), variables).toString()

    private fun rewrite(element: JsonElement, variables: Map<String, Any?>): JsonElement = when (element) {
        is JsonObject ->
            if ((element["_isDynamic"] as? JsonPrimitive)?.booleanOrNull == true) {
                val name = (element[VARIABLE_KEY] as? JsonPrimitive)?.contentOrNull
                val value = name?.let { variables[it] }
                if (value != null) toJson(value) else element["default"] ?: JsonNull
            } else {
                JsonObject(element.mapValues { rewrite(it.value, variables) })
            }
        is JsonArray -> JsonArray(element.map { rewrite(it, variables) })
        else -> element
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
