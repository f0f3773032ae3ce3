/*
 * Feeds a flow of selected-package indexes into a Compose MutableIntState so that UI reading the
 * state follows the latest emission.
 */
package io.selrator.compose.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

// Copies each emitted selected-package index into the live state;
// anything that isn't a number resets it to 0.
internal class LiveSelectedIndexCollector(
    private val liveSelectedIndex: MutableIntState,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The value is truncated toward zero, so an emitted 2.7 becomes 2.
        liveSelectedIndex.intValue = (value as? Number)?.toInt() ?: 0
    }
}
