/*
 * Dispatches a tap. It waits the action's optional delay and reports the action through onAction
 * with the component id and an encoded string. It then walks onComplete in order, and each chained
 * step waits its own delay before it is reported.
 */
package io.selrator.compose.ui

import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.TapAction
import kotlinx.coroutines.delay

// Fires the tap action, then each chained onComplete action whose condition holds.
internal class ResolveTapModifierActions(
    private val action: TapAction,
    private val onAction: (String, String) -> Unit,
    private val component: PaywallComponent,
    private val actionType: String
) {
    public suspend fun run() {
        // Delays are milliseconds taken in sequence: a main delay of 100 and a chained delay of 50
        // report at 100 and 150 ms.
        action.delay?.let {
            delay(it.toLong())
        }
        onAction(component.id, ComponentView.encodeActionString(action, actionType))
        // With no onComplete list, only the main action is reported.
        val onComplete = action.onComplete ?: return
        for (chainedAction in onComplete) {
            // Chained entries with no type or type none are skipped, as are those whose condition
            // evaluates false; no condition means the entry runs.
            val chainedType = chainedAction.type ?: continue

            if (chainedType == "none") continue
            val chainedCond = chainedAction.condition
            if (chainedCond != null && !ComponentView.evaluateCondition(chainedCond)) continue
            chainedAction.delay?.let {
                delay(it.toLong())
            }
            onAction(component.id, ComponentView.encodeActionString(chainedAction, chainedType))
        }
    }
}
