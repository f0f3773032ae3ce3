/*
 * Passes paywall start payloads between two points in the same process by storing each one under a
 * random UUID string. Since `take` deletes the entry it returns, each key can be claimed once, and
 * a second `take` returns null until the payload is put back under that key. The map is
 * synchronized, so `put` and `take` may run on different threads.
 */
package io.selrator.compose.ui

import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Per-process handoff cache for paywall start payloads.
 *
 * A caller writes a [Payload] here with [put] and gets back a freshly-minted
 * handoff key; the receiver later fetches the [Payload] with [take].
 *
 * The cache is bounded (least-recently-used eviction beyond 8 entries).
 * Entries are removed on [take]; an unclaimed entry stays until evicted.
 */
object PaywallStartHandoff {

    /**
     * The parts of a paywall's state handed over to the receiver, each as a JSON string.
     */
    data class Payload(
        val configJson: String,
        val offeringJson: String?,
        val trialEligibilityJson: String?,
        val paramsJson: String? = null,
    )

    /**
     * Eight payloads can wait unclaimed. A ninth `put` drops the least recently used one, so
     * `take` on that older key then returns null.
     */
    private const val MAX_ENTRIES = 8

    /**
     * Access-ordered map bounded to [MAX_ENTRIES]; `removeEldestEntry` is
     * consulted by the LinkedHashMap machinery after each `put`.
     */
    private val pending: MutableMap<String, Payload> = Collections.synchronizedMap(
        object : LinkedHashMap<String, Payload>(MAX_ENTRIES, 0.75f, true) {
            // Runs after each insert, so size briefly reaches 9. Returning true then removes
            // exactly one eldest entry.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Payload>): Boolean =
                size > MAX_ENTRIES
        },
    )

    /** Cache [payload] and return the key it can be fetched under: [key], or a freshly-minted one. */
    fun put(payload: Payload, key: String = UUID.randomUUID().toString()): String {
        pending[key] = payload
        return key
    }

    /** Fetch + remove the [Payload] for [key]. Returns null if no such entry was cached. */
    fun take(key: String): Payload? = pending.remove(key)
}
