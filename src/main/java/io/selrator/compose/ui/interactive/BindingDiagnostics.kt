/*
 * Logs binding outcomes to logcat, at info level for successes and at warning level for failures.
 * Each call builds a string key, and only the first insertion of that key into a shared concurrent
 * set lets the message through. Any later call with the same key returns silently until reset
 * clears the set.
 */
package io.selrator.compose.ui.interactive

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

// Diagnostics for binding offering packages to components. Logging each outcome with
// per-component context makes "binding produced 0 cards" vs "binding rendered N" obvious
// in logcat.
//
// Logs are deduped on (outcome, component, counts, filter) so repeated recompositions
// don't flood logcat. Reset via `BindingDiagnostics.reset()`.

object BindingDiagnostics {
    private const val TAG = "BindingDiagnostics"

    /**
     * Thread-safe set of keys already logged; it grows with each distinct key until reset is
     * called.
     */
    private val emitted: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    /**
     * Record a successful binding, once per distinct component, counts and filter.
     */
    fun logSuccess(
        componentId: String,
        boundCount: Int,
        authoredCount: Int,
        filter: List<String>,
    ) {
        // The key keeps an empty filter as an empty segment, while the message shows it as <all>.
        val key = "ok|$componentId|$boundCount|$authoredCount|${filter.joinToString(",")}"
        // add returns false for a key that is already present, so the log line is skipped.
        if (!emitted.add(key)) return
        val filterStr = if (filter.isEmpty()) "<all>" else filter.joinToString(",")
        Log.i(
            TAG,
            "ok component=$componentId bound=$boundCount authored=$authoredCount filter=$filterStr",
        )
    }

    /**
     * Record a failed binding with its most likely cause: no packages at all, a filter that
     * matched none of the offering's packages, or an empty result despite packages.
     */
    fun logFailure(
        componentId: String,
        offeringPackageCount: Int,
        filter: List<String>,
        authoredCount: Int,
    ) {
        // Both counts are part of the key, so a change in either one logs again.
        val key = "fail|$componentId|$offeringPackageCount|${filter.joinToString(",")}|$authoredCount"
        if (!emitted.add(key)) return
        // Cases are checked in order, so zero packages is reported even when a filter is set.
        val reason = when {
            offeringPackageCount == 0 ->
                "no packages reached renderer (configuration.packages empty — host did not pass an offering)"
            filter.isNotEmpty() ->
                "filter $filter matched none of the $offeringPackageCount offering packages (check identifiers / productIds)"
            else ->
                "binding produced 0 packages despite offering having $offeringPackageCount"
        }
        Log.w(
            TAG,
            "FAIL component=$componentId — $reason. Falling back to $authoredCount authored placeholder card(s); they will display static text instead of bound package data.",
        )
    }

    /** Clears the dedup set so the next calls log again. */
    fun reset() {
        emitted.clear()
    }
}
