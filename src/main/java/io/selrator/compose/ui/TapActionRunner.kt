/*
 * Turns a tap on a paywall component into action strings reported through onAction, first starting
 * any transition animation and haptic feedback. The animation and, in parallel mode, each action
 * run as child coroutines launched in the receiver scope, so this function can return before they
 * finish. In parallel mode each action that passes its filters is handed to runTapAction. In any
 * other mode, including a null mode, the actions are awaited in list order, and each one's
 * onComplete list runs before the next action starts. Only one level of onComplete is followed
 * here.
 */
package io.selrator.compose.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.TapAction
import io.selrator.core.models.TapBehavior
import io.selrator.managers.HapticManager
import io.selrator.managers.HapticType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Executes every action attached to a tapped component.
 *
 * Plays the optional transition animation and haptic feedback, then runs the actions:
 *   * in `parallel` execution mode every action is launched concurrently, still
 *     honouring its `condition`;
 *   * otherwise they run in order, each awaiting its optional `delay`, with its
 *     `onComplete` actions chained after it.
 * Actions without a type or of type `none` are skipped.
 */
internal suspend fun CoroutineScope.runTapActions(
    tapBehavior: TapBehavior,
    context: Context,
    actions: List<TapAction>,
    onAction: (String, String) -> Unit,
    component: PaywallComponent,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    offsetX: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
) {
    // Run the transition animation concurrently so it does not block the actions below.
    val transitionName = tapBehavior.transition
    // A transition of "none" is treated the same as no transition at all.
    if (transitionName != null && transitionName != "none") {
        launch { animateTapTransition(scale, alpha, offsetX, rotation, transitionName, tapBehavior) }
    }

    // Trigger haptic feedback.
    if (tapBehavior.hapticFeedback == true) {
        // A null or unlisted hapticType, such as "soft", falls back to MEDIUM.
        val type = when (tapBehavior.hapticType) {
            "light" -> HapticType.LIGHT
            "heavy" -> HapticType.HEAVY
            "success" -> HapticType.SUCCESS
            "warning" -> HapticType.WARNING
            "error" -> HapticType.ERROR
            else -> HapticType.MEDIUM
        }
        HapticManager(context).trigger(type)
    }

    // Execute actions. Parallel mode launches every action concurrently; otherwise they
    // run in order awaiting each `delay`, followed by their `onComplete` chain.
    if (tapBehavior.executionMode == "parallel") {
        actions.forEach { action ->
            val actionType = action.type ?: return@forEach
            if (actionType == "none") return@forEach
            val condition = action.condition
            if (condition != null && !ComponentView.evaluateCondition(condition)) return@forEach
            launch { runTapAction(action, onAction, component, actionType) }
        }
    } else {
        for (action in actions) {
            val actionType = action.type ?: continue
            if (actionType == "none") continue
            val condition = action.condition
            if (condition != null && !ComponentView.evaluateCondition(condition)) continue
            // The delays add up because each one suspends this loop. With delays of 200 and 300,
            // the first action fires after about 200 ms and the second after about 500 ms.
            action.delay?.let { delay(it.toLong()) }
            onAction(component.id, ComponentView.encodeActionString(action, actionType))
            // Each onComplete entry gets the same type, none and condition filters as its parent,
            // and its delay also holds back every later action.
            action.onComplete?.forEach { completeAction ->
                val completeType = completeAction.type ?: return@forEach
                if (completeType == "none") return@forEach
                val completeCondition = completeAction.condition
                if (completeCondition != null && !ComponentView.evaluateCondition(completeCondition)) return@forEach
                completeAction.delay?.let { delay(it.toLong()) }
                onAction(component.id, ComponentView.encodeActionString(completeAction, completeType))
            }
        }
    }
}

/** Plays the tap transition through [ResolveTapModifierTransition]. */
private suspend fun animateTapTransition(
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    offsetX: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    transition: String,
    tapBehavior: TapBehavior,
) = ResolveTapModifierTransition(scale, alpha, offsetX, rotation, transition, tapBehavior).run()

/** Sends one action and its onComplete chain through [ResolveTapModifierActions]. */
private suspend fun runTapAction(
    action: TapAction,
    onAction: (String, String) -> Unit,
    component: PaywallComponent,
    actionType: String,
) = ResolveTapModifierActions(action, onAction, component, actionType).run()
