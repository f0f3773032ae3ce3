/*
 * In-process publish/subscribe keyed by event type. A subscription gets a random id that
 * unsubscribe takes back. emit calls the handlers of its type in subscription order, on the
 * emitting thread; handlers run outside the lock, so they may subscribe or unsubscribe themselves.
 */
package io.selrator.core

import java.util.UUID

/**
 * Process-wide event bus for SDK and paywall events such as `paywall_presented` or
 * `upgrade_subscription_completed`.
 */
object SelraTorEventBus {

    /** One published event: its [type] and the properties given to [emit]. */
    class Event(val type: String, val properties: Map<String, Any?>)

    private class Subscription(val type: String, val handler: (Event) -> Unit)

    // Insertion order keeps handlers in subscription order; guarded by synchronized(subscriptions).
    private val subscriptions = LinkedHashMap<String, Subscription>()

    /** Calls every handler subscribed to [type], on the calling thread. */
    fun emit(type: String, properties: Map<String, Any?>) {
        val event = Event(type, properties)
        val handlers = synchronized(subscriptions) { subscriptions.values.filter { it.type == type } }
        handlers.forEach { it.handler(event) }
    }

    /** Registers [handler] for events of [type] and returns the id that [unsubscribe] takes. */
    fun subscribe(type: String, handler: (Event) -> Unit): String {
        val id = UUID.randomUUID().toString()
        synchronized(subscriptions) { subscriptions[id] = Subscription(type, handler) }
        return id
    }

    /** Removes the subscription with this id; an unknown id does nothing. */
    fun unsubscribe(id: String) {
        synchronized(subscriptions) { subscriptions.remove(id) }
    }
}
