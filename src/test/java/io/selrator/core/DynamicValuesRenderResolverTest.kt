/*
 * Resolves _isDynamic wrappers inside a paywall config JSON string. Each wrapper becomes its
 * variable's value, or its default when that value is null, as with missing here. A wrapper whose
 * _isDynamic is false stays unchanged, and the output is compared as compact JSON.
 */
package io.selrator.core

import org.junit.Assert.assertEquals
import org.junit.Test

class DynamicValuesRenderResolverTest {
    @Test
    fun replacesWrappersWithValueOrDefault() {
        val json = """{"id":"p","components":[{"properties":{
            "text":{"_isDynamic":true,"variable":"product.priceString","default":"$9.99"},
            "size":{"_isDynamic":true,"variable":"missing","default":{"value":70,"unit":"%"}},
            "plain":{"_isDynamic":false,"default":1}}}]}"""
        val out = DynamicValuesRenderResolver.resolveConfigJson(json, mapOf("product.priceString" to "$4.99", "missing" to null))
        assertEquals(
            """{"id":"p","components":[{"properties":{"text":"$4.99","size":{"value":70,"unit":"%"},"plain":{"_isDynamic":false,"default":1}}}]}""",
            out,
        )
    }
}
