/*
 * Reads typed values out of a component's JSON property map; each getter looks up a key and
 * returns the caller's default when the key is missing or its value does not parse. The float and
 * int getters also accept an object that wraps the number under "value", and string-array
 * extraction turns any error into an empty list.
 */
package io.selrator.compose.ui.primitives

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Shared JSON utility functions for primitive components. */
object PrimitiveHelpers {

    fun jsonString(properties: Map<String, JsonElement>, key: String, default: String = ""): String {
        // A JSON null is a primitive whose content is the text "null", so it returns that text
        // rather than the default; an object or array under the key makes jsonPrimitive throw.
        return properties[key]?.jsonPrimitive?.content ?: default
    }

    fun jsonBool(properties: Map<String, JsonElement>, key: String, default: Boolean = false): Boolean {
        val element = properties[key] ?: return default
        return when (element) {
            is JsonPrimitive -> {
                // Exact "true" and "false" are matched first, then a case-insensitive check, so
                // "TRUE" gives true while "yes" or "1" gives false rather than the default.
                if (element.content == "true") true
                else if (element.content == "false") false
                else element.content.equals("true", ignoreCase = true)
            }
            else -> default
        }
    }

    fun jsonFloat(properties: Map<String, JsonElement>, key: String, default: Float = 0f): Float {
        val element = properties[key] ?: return default
        return when (element) {
            is JsonPrimitive -> element.content.toFloatOrNull() ?: default
            is JsonObject -> {
                // Some properties are wrapped like { "value": 12, "type": "..." }
                val inner = element["value"]?.jsonPrimitive
                // For example, {"value": 12, "type": "..."} gives 12f; a missing "value" gives the
                // default, and a non-primitive "value" throws.
                inner?.content?.toFloatOrNull() ?: default
            }
            else -> default
        }
    }

    fun jsonInt(properties: Map<String, JsonElement>, key: String, default: Int = 0): Int {
        val element = properties[key] ?: return default
        return when (element) {
            is JsonPrimitive -> element.content.toIntOrNull() ?: default
            is JsonObject -> {
                val inner = element["value"]?.jsonPrimitive
                // The same wrapping is accepted as for floats, but "12.5" fails toIntOrNull and
                // gives the default.
                inner?.content?.toIntOrNull() ?: default
            }
            else -> default
        }
    }

    /**
     * Only a lowercase first character changes, so "hello" becomes "Hello"; as a member extension
     * it is usable only within this object's scope.
     */
    fun String.capitalize(): String =
        replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

    /**
     * Extracts a list of strings from a property holding a JSON array.
     * Anything else, or an array with non-primitive items, yields an empty list.
     */
    fun extractStringArray(properties: Map<String, JsonElement>, key: String): List<String> {
        val element = properties[key] ?: return emptyList()
        return try {
            if (element is JsonArray) {
                // contentOrNull drops JSON null items, while a nested object or array item makes
                // jsonPrimitive throw, and the catch then empties the whole result.
                element.mapNotNull { it.jsonPrimitive.contentOrNull }
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
