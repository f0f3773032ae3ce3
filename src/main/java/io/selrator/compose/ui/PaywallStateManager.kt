/*
 * Keeps paywall values in one process-wide map keyed by strings. Each change goes out to a per-key
 * StateFlow and to plain callback lists. `setState` is the only write path and skips deeply equal
 * values, so listeners see only real changes. The init block hands this store to
 * ProductSelectionBridge, so the selection index lives here too.
 */
package io.selrator.compose.ui

import io.selrator.core.ProductSelectionBridge
import io.selrator.core.ValueUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global state manager for paywall state accessible by string keys.
 *
 * Components subscribe to their bound state key to display current values.
 */
object PaywallStateManager {

    @PublishedApi internal val stateMap = ConcurrentHashMap<String, Any?>()
    private val stateFlows = ConcurrentHashMap<String, MutableStateFlow<Any?>>()
    private val subscriptions = ConcurrentHashMap<String, MutableList<(Any?) -> Unit>>()

    init {
        // The bridge works in integers. A missing value reads as null, but a null or non-numeric
        // value reaches bridge subscribers as 0.
        ProductSelectionBridge.registerExternalStateManager(
            { key -> getState<Number>(key)?.toInt() },
            { key, index -> setState(key, index) },
            { key, callback -> subscribe(key) { value -> callback((value as? Number)?.toInt() ?: 0) } }
        )
    }

    /** Set state at a key. Notifies all subscribers of that key unless the value is deeply equal. */
    fun setState(key: String, value: Any?) {
        val old = stateMap[key]
        if (ValueUtils.isDeepEqual(old, value)) return

        stateMap[key] = value
        stateFlows[key]?.value = value
        // A copy is walked, so a callback may unsubscribe (or subscribe) while it runs.
        subscriptions[key]?.toList()?.forEach { it(value) }
    }

    /** Update state at a key. Alias for setState. */
    fun updateState(key: String, value: Any?) = setState(key, value)

    /** Get state at a key. Returns default if not set, and null if the value is not a [T]. */
    inline fun <reified T> getState(key: String, default: T? = null): T? {
        // A stored null also falls back to `default`, because the elvis operator cannot tell a
        // missing key from a null value.
        val value = stateMap[key] ?: default
        return value as? T
    }

    /** Get a StateFlow for a key. Creates one if it doesn't exist. */
    fun getStateFlow(key: String): StateFlow<Any?> {
        return stateFlows.getOrPut(key) {
            // A new flow starts from the current stored value, so late collectors see the latest
            // state instead of null.
            MutableStateFlow(stateMap[key])
        }.asStateFlow()
    }

    /** Subscribe to state changes at a key. Returns an unsubscribe function. */
    fun subscribe(key: String, callback: (Any?) -> Unit): () -> Unit {
        val list = subscriptions.getOrPut(key) { mutableListOf() }
        list.add(callback)

        // Unsubscribing removes this exact lambda instance. Once the list empties, the key is
        // dropped (only while it still maps to this list) and the next `subscribe` starts a fresh
        // list.
        return {
            list.remove(callback)
            if (list.isEmpty()) {
                subscriptions.remove(key, list)
            }
        }
    }

    /** Clear all state. */
    fun clearAll() {
        // Pushes null into live flows and keeps them, so current collectors see the reset and the
        // values set after it.
        stateFlows.values.forEach { it.value = null }
        stateMap.clear()
        subscriptions.clear()
    }

    /** Clear state for a specific component (keys starting with "element:<componentId>."). */
    fun clearComponent(componentId: String) {
        // The trailing dot keeps components with longer ids apart. For id "abc",
        // "element:abc.title" matches but "element:abcd.title" does not.
        val prefix = "element:$componentId."
        val keysToRemove = stateMap.keys.filter { it.startsWith(prefix) }
        keysToRemove.forEach { key ->
            stateMap.remove(key)
            stateFlows[key]?.value = null
            subscriptions.remove(key)
        }
    }

    /** Get a snapshot of all current state. */
    fun getAllState(): Map<String, Any?> = stateMap.toMap()

    // -- Path Constants --

    const val SELECTED_INDEX_KEY: String = "products.selectedIndex"
}
