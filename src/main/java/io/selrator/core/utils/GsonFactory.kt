/*
 * The one Gson configuration that serializes and parses paywalls, offerings and the values handed
 * to the paywall activity. Both ends of a handoff must use it, so every (de)serialization of the
 * models goes through create().
 */
package io.selrator.core.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import io.selrator.core.models.SizeValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.math.BigDecimal

object GsonFactory {

    /**
     * A Gson for the model classes. Component properties (kotlinx [JsonElement] values) and
     * [SizeValue]s, which Gson can't build by reflection, get adapters, and typed scalar fields
     * read a dynamic value wrapper as its default.
     */
    fun create(): Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(JsonElement::class.java, KotlinxJsonAdapter)
        .registerTypeHierarchyAdapter(SizeValue::class.java, SizeValueAdapter)
        .registerTypeAdapterFactory(DynamicDefaultAdapterFactory)
        .create()
}

/**
 * A `{"_isDynamic": true, "variable": …, "default": …}` wrapper may stand anywhere in a config,
 * typed scalar fields (strings, numbers, booleans, enums) included. There it reads as its default
 * (null without one); PaywallActivity resolves the wrapper from the raw JSON before rendering.
 */
private object DynamicDefaultAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val raw = type.rawType
        if (!(raw.isPrimitive || raw.isEnum || raw == String::class.java || raw == java.lang.Boolean::class.java ||
                Number::class.java.isAssignableFrom(raw))) return null
        val delegate = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            override fun write(writer: JsonWriter, value: T?) = delegate.write(writer, value)

            override fun read(reader: JsonReader): T? {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) return delegate.read(reader)
                val tree = JsonParser.parseReader(reader).asJsonObject
                val dynamic = tree.get("_isDynamic")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                return delegate.fromJsonTree(if (dynamic) tree.get("default") ?: com.google.gson.JsonNull.INSTANCE else tree)
            }
        }
    }
}

/** Copies kotlinx JSON trees token by token, keeping number literals and nulls. */
private object KotlinxJsonAdapter : TypeAdapter<JsonElement>() {
    override fun write(writer: JsonWriter, value: JsonElement?) {
        when (value) {
            null, JsonNull -> {
                // A null inside a properties tree is data, so it is written even inside an object.
                val serializeNulls = writer.serializeNulls
                writer.serializeNulls = true
                writer.nullValue()
                writer.serializeNulls = serializeNulls
            }
            is JsonObject -> {
                writer.beginObject()
                value.forEach { (key, element) -> write(writer.name(key), element) }
                writer.endObject()
            }
            is JsonArray -> {
                writer.beginArray()
                value.forEach { write(writer, it) }
                writer.endArray()
            }
            is JsonPrimitive -> when {
                value.isString -> writer.value(value.content)
                value.booleanOrNull != null -> writer.value(value.booleanOrNull)
                else -> writer.value(BigDecimal(value.content))
            }
        }
    }

    override fun read(reader: JsonReader): JsonElement = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val members = LinkedHashMap<String, JsonElement>()
            reader.beginObject()
            while (reader.hasNext()) members[reader.nextName()] = read(reader)
            reader.endObject()
            JsonObject(members)
        }
        JsonToken.BEGIN_ARRAY -> {
            val items = ArrayList<JsonElement>()
            reader.beginArray()
            while (reader.hasNext()) items.add(read(reader))
            reader.endArray()
            JsonArray(items)
        }
        JsonToken.STRING -> JsonPrimitive(reader.nextString())
        // Parsed as a literal so that "24" stays "24" rather than turning into "24.0".
        JsonToken.NUMBER -> Json.parseToJsonElement(reader.nextString())
        JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
        else -> {
            reader.nextNull()
            JsonNull
        }
    }
}

/**
 * Reads a size axis from `{"type": "fill"|"fit"|"fixed"|…, "value": 24, "unit": "px"}`, a plain
 * keyword ("fill") or a plain number (px). A numeric value makes a [SizeValue.Number], whatever
 * the type; otherwise the type is the keyword.
 */
private object SizeValueAdapter : TypeAdapter<SizeValue>() {
    override fun write(writer: JsonWriter, value: SizeValue?) {
        when (value) {
            null -> writer.nullValue()
            is SizeValue.Text -> writer.beginObject().name("type").value(value.value).endObject()
            is SizeValue.Number -> writer.beginObject()
                .name("type").value("fixed")
                .name("value").value(value.value)
                .name("unit").value(value.unit)
                .endObject()
        }
    }

    override fun read(reader: JsonReader): SizeValue? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        JsonToken.NUMBER -> SizeValue.Number(reader.nextDouble().toFloat(), "px")
        JsonToken.BEGIN_OBJECT -> {
            var type: String? = null
            var text: String? = null
            var number: Float? = null
            var unit: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "type" -> type = reader.stringOrNull()
                    "value" -> {
                        text = reader.stringOrNull()
                        number = text?.toFloatOrNull()
                    }
                    "unit" -> unit = reader.stringOrNull()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            number?.let { SizeValue.Number(it, unit ?: "px") } ?: SizeValue.Text(type ?: text ?: "fit")
        }
        else -> SizeValue.Text(reader.nextString())
    }

    private fun JsonReader.stringOrNull(): String? =
        if (peek() == JsonToken.NULL) nextNull().let { null } else nextString()
}
