package io.selrator.compose.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The shared state store the components publish to: listeners and flows across clears, typed reads. */
class PaywallStateManagerTest {
    @Test
    fun listenersAndFlowsFollowTheStoreAcrossClears() {
        val seen = mutableListOf<Any?>()
        // A one-shot listener unsubscribes from inside its callback.
        var once: () -> Unit = {}
        once = PaywallStateManager.subscribe("one") { seen += "once:$it"; once() }
        PaywallStateManager.subscribe("one") { seen += "always:$it" }
        PaywallStateManager.setState("one", 1)
        PaywallStateManager.setState("one", 2)
        assertEquals(listOf("once:1", "always:1", "always:2"), seen)

        // An older listener leaving after a clear keeps the newer one subscribed.
        val old = PaywallStateManager.subscribe("key") {}
        PaywallStateManager.clearAll()
        PaywallStateManager.subscribe("key") { seen += "new:$it" }
        old()
        PaywallStateManager.setState("key", 3)
        assertEquals("new:3", seen.last())

        // A flow taken before a clear sees the reset and the values set after it.
        val flow = PaywallStateManager.getStateFlow("element:c.value")
        PaywallStateManager.setState("element:c.value", 4)
        PaywallStateManager.clearComponent("c")
        assertNull(flow.value)
        PaywallStateManager.setState("element:c.value", 5)
        assertEquals(5, flow.value)
        PaywallStateManager.clearAll()
        PaywallStateManager.setState("element:c.value", 6)
        assertEquals(6, flow.value)
    }

    @Test
    fun aValueOfAnotherTypeReadsAsNull() {
        PaywallStateManager.setState("products.selectedIndex", "annual")
        assertNull(PaywallStateManager.getState<Number>("products.selectedIndex")?.toInt())
        assertEquals("annual", PaywallStateManager.getState<String>("products.selectedIndex"))
    }
}
