/*
 * Process-wide registry that maps the ids of product-bearing components (product cards, picker
 * segments) to the store product ids they stand for, so a purchase sent with a component id can be
 * turned into a real product id. The host's selection store (PaywallStateManager) registers
 * itself here as well, so the selection index has one home.
 */
package io.selrator.core

import java.util.concurrent.ConcurrentHashMap

object ProductSelectionBridge {

    private val productIds = ConcurrentHashMap<String, String>()

    // The host store's accessors for integer selection state, set by registerExternalStateManager.
    @Volatile private var selectionGetter: ((key: String) -> Int?)? = null
    @Volatile private var selectionSetter: ((key: String, index: Int) -> Unit)? = null
    @Volatile private var selectionSubscriber: ((key: String, callback: (Int) -> Unit) -> () -> Unit)? = null

    /** Records that component [componentId] stands for [productId]; a later call for the same id wins. */
    fun registerProductId(componentId: String, productId: String) {
        productIds[componentId] = productId
    }

    /**
     * The product id registered for [rawId], or null when [rawId] (a component id, a blank string
     * or a package identifier) has no registration; callers then fall back to selection state.
     */
    fun resolveProductId(rawId: String): String? = productIds[rawId]

    /** Forgets every registration, at the start and end of a paywall session. */
    fun clearAll() {
        productIds.clear()
    }

    /**
     * Hands the bridge the host's selection store: [getter] reads an index by key (null when
     * unset), [setter] writes one, and [subscriber] registers a change callback and returns its
     * unsubscribe function.
     */
    fun registerExternalStateManager(
        getter: (key: String) -> Int?,
        setter: (key: String, index: Int) -> Unit,
        subscriber: (key: String, callback: (Int) -> Unit) -> () -> Unit,
    ) {
        selectionGetter = getter
        selectionSetter = setter
        selectionSubscriber = subscriber
    }
}
