/*
 * Builds a VariableResolver with the annual package selected and checks how placeholders resolve
 * from product, package, device, config variables and call parameters. It also checks color
 * lookups through var: and placeholders inside component trees.
 */
package io.selrator.core

import androidx.compose.ui.graphics.Color
import io.selrator.core.models.BackendProduct
import io.selrator.core.models.Offering
import io.selrator.core.models.OfferingPackage
import io.selrator.core.models.PackageType
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.PeriodUnit
import io.selrator.core.models.StoreProduct
import io.selrator.core.models.SubscriptionPeriod
import io.selrator.core.models.TrialEligibility
import io.selrator.managers.DeviceInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class VariableResolverTest {
    /**
     * Monthly has a store product with a 7-day trial. Annual has only a backend product priced at
     * 59.99 USD for 1 year.
     */
    private val offering = Offering(
        "default",
        listOf(
            OfferingPackage(
                "monthly", PackageType.MONTHLY, 0,
                StoreProduct("pro_m", price = 9.99, priceString = "$9.99", subscriptionPeriod = SubscriptionPeriod(1, PeriodUnit.MONTH),
                    freeTrialPeriod = SubscriptionPeriod(7, PeriodUnit.DAY)),
            ),
            OfferingPackage("annual", PackageType.ANNUAL, 1, backendProduct = BackendProduct("pro_y", priceUsd = 59.99, subscriptionPeriod = "1 year")),
        ),
    )
    /**
     * Config variables include a nested offer map and a product.priceString entry, and the
     * product's own value takes precedence over that entry in the output.
     */
    private val config = PaywallConfiguration(
        id = "p",
        variables = mapOf("offer" to mapOf("expiresAt" to "+1h"), "product.priceString" to "sample", "brand" to "#FF000080"),
    )

    @Test
    fun substitutesProductDeviceConfigAndParams() {
        // Index 1 selects annual. Eligibility marks pro_m as not trial eligible.
        val resolver = VariableResolver.withOffering(
            config, offering, 1, mapOf("pro_m" to TrialEligibility(false)), DeviceInfo(themeMode = "dark"), null, mapOf("name" to "Ann", "n" to 3.0),
        )
        // 59.99 / 12 gives $5.00 a month. Monthly costs 9.99 × 12 = 119.88 a year, so annual saves
        // about 50%. Spaces inside the braces are ignored, and an unknown name resolves to an
        // empty string.
        assertEquals(
            "Ann: $59.99 per 1 year ($5.00/mo, save 50%) until +1h [] dark 3",
            resolver.resolve("\${name}: \${product.priceString} per \${product.period} (\${product.pricePerMonth}/mo, save \${product.savingsPercent}%) until \${ offer.expiresAt } [\${missing}] \${device.themeMode} \${n}"),
        )
        // packages.0 refers to monthly no matter which package is selected.
        assertEquals(
            "7 day trial, eligible: false, 2 packages",
            resolver.resolve("\${packages.0.trialPeriod} trial, eligible: \${packages.0.isTrialEligible}, \${packages.count} packages"),
        )
        // #RRGGBBAA form: an alpha of 80 hex is 128.
        assertEquals(Color(255, 0, 0, 128), resolver.resolveColor("var:brand"))

        val child = PaywallComponent(id = "t", type = "text", properties = mapOf("text" to JsonPrimitive("\${product.name}")))
        val card = PaywallComponent(id = "c", type = "stack", properties = mapOf("tags" to JsonArray(listOf(JsonPrimitive("\${product.id}")))), children = listOf(child))
        // Placeholders resolve inside nested arrays and in children too. With no store product,
        // product.name comes out as the package identifier annual.
        val resolved = resolver.resolveComponent(card)
        assertEquals(JsonArray(listOf(JsonPrimitive("pro_y"))), resolved.properties["tags"])
        assertEquals(JsonPrimitive("annual"), resolved.children!![0].properties["text"])
    }
}
