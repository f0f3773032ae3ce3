/*
 * Checks that the Gson instance from GsonFactory writes and reads the paywall and offering models
 * without loss. A built configuration is serialized, parsed back and compared, and a hand-written
 * JSON shows which size forms and missing fields the parser accepts. The sample files on disk are
 * then parsed, probed and re-serialized. Every comparison goes through the models' equals,
 * including nested JsonElement properties.
 */
package io.selrator.core.models

import com.google.gson.reflect.TypeToken
import io.selrator.core.utils.GsonFactory
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class GsonRoundTripTest {

    private val gson = GsonFactory.create()

    @Test
    fun paywallSurvivesSerializeThenParse() {
        // The fill mixes a string, an integer and an array holding a string, a JSON null and a
        // fraction, so the round trip must keep nested kotlinx JsonElement values of each kind,
        // JsonNull inside an array included.
        val fill = buildJsonObject {
            put("type", "gradient")
            put("opacity", 80)
            putJsonArray("stops") { add("#FF0000"); add(JsonNull); add(0.5) }
        }
        val config = PaywallConfiguration(
            id = "pw",
            components = listOf(
                PaywallComponent(
                    id = "root", type = "stack",
                    properties = mapOf("backgroundFill" to fill, "gap" to JsonPrimitive(12)),
                    size = Size(SizeValue.Text("fill"), SizeValue.Number(48f, "%")),
                    tapBehavior = TapBehavior(actions = listOf(TapAction(type = "purchase")), animation = "shrink", animationDuration = 200),
                    children = listOf(PaywallComponent(id = "t", type = "text", properties = mapOf("text" to JsonPrimitive("Hi")))),
                )
            ),
        )
        // Writing and reading with the same instance means the comparison passes only if whatever
        // GsonFactory sets up reads back exactly what it wrote.
        val parsed = gson.fromJson(gson.toJson(config), PaywallConfiguration::class.java)
        assertEquals(config, parsed)
        // The value was given as animationDuration, and the test expects transitionDuration to
        // report that same 200 after parsing.
        assertEquals(200, parsed.components[0].tapBehavior?.transitionDuration)
    }

    @Test
    fun plainSizeFormsAndOmittedFieldsParse() {
        // A bare string width and a bare number height are accepted: the number 24 is expected as
        // SizeValue.Number with unit "px", unlike the explicit "%" built above.
        val component = gson.fromJson("""{"id":"a","size":{"width":"fill","height":24}}""", PaywallComponent::class.java)
        assertEquals(Size(SizeValue.Text("fill"), SizeValue.Number(24f, "px")), component.size)
        // Fields absent from the JSON must come out equal to the constructor defaults, so the
        // result equals a component built with only id and size.
        assertEquals(PaywallComponent(id = "a", size = component.size), component)
    }

    @Test
    fun samplesParse() {
        // A relative File path resolves against the working directory the tests run in.
        val paywall = gson.fromJson(File("samples/paywalls/default.json").readText(), PaywallConfiguration::class.java)
        // The !! and first fail with an exception rather than an assertion if the sample's
        // structure changes.
        val products = paywall.components[0].children!!.first { it.type == "vertical_products" }
        assertEquals(listOf("product-title", "product-price"), products.children!![0].children!!.map { it.role })

        val offering = gson.fromJson(File("samples/offerings/default.json").readText(), Offering::class.java)
        assertEquals(2, offering.packages.size)
        // The trial period is parsed into a type whose toIso8601 must give back the ISO 8601
        // string for seven days.
        assertEquals("P7D", offering.packages[0].storeProduct?.freeTrialPeriod?.toIso8601())
        assertEquals(offering, gson.fromJson(gson.toJson(offering), Offering::class.java))

        val eligibility = mapOf("premium_monthly" to TrialEligibility(true))
        // The anonymous TypeToken subclass captures the generic Map<String, TrialEligibility>
        // type, which a Class object cannot express; without it Gson would not rebuild the values
        // as TrialEligibility.
        val type = object : TypeToken<Map<String, TrialEligibility>>() {}.type
        assertEquals(eligibility, gson.fromJson<Map<String, TrialEligibility>>(gson.toJson(eligibility), type))
    }
}
