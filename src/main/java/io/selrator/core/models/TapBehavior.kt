/*
 * What a tap on a component does: the actions it sends, the transition it plays and the haptic
 * it triggers.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName

/**
 * A component's tap behavior. The JSON names the transition, its duration and the execution mode
 * `transition`, `transitionDuration` and `executionMode`; a behavior built in code may give
 * them as [animation], [animationDuration] and [cycleMode] instead, which the readers fall back to.
 */
data class TapBehavior(
    val actions: List<TapAction>? = null,
    @field:SerializedName("transition") private val transitionName: String? = null,
    @field:SerializedName("transitionDuration") private val transitionDurationMs: Int? = null,
    val hapticFeedback: Boolean? = null,
    val hapticType: String? = null,
    @field:SerializedName("executionMode") private val actionExecutionMode: String? = null,
    val initialState: Boolean? = null,
    val animation: String? = null,
    val animationDuration: Int? = null,
    val cycleMode: String? = null,
) {
    /** "grow", "shrink", "fade", "pulse", "bounce", "slide", "rotate" or "none". */
    val transition: String?
        get() = transitionName ?: animation

    /** Transition length in milliseconds. */
    val transitionDuration: Int?
        get() = transitionDurationMs ?: animationDuration

    /** "parallel" or "sequential". */
    val executionMode: String?
        get() = actionExecutionMode ?: cycleMode
}

/** One action of a tap; [type] selects which of the other fields apply. */
data class TapAction(
    val type: String = "none",
    val id: Any? = null,
    val targetComponentId: String? = null,
    val selectionAction: String? = null,
    val productIdentifier: String? = null,
    val customEventId: String? = null,
    val stepIndex: Int? = null,
    val paywallId: String? = null,
    val surveyId: String? = null,
    val url: String? = null,
    val variable: String? = null,
    val actionValue: Any? = null,
    val clipboardText: String? = null,
    val shareMessage: String? = null,
    val shareTitle: String? = null,
    val delay: Int? = null,
    val condition: ActionCondition? = null,
    val onComplete: List<TapAction>? = null,
)

/** Runs an action only when the paywall state at [field] compares true to [value]. */
data class ActionCondition(
    val field: String? = null,
    val operator: String? = null,
    val value: Any? = null,
)
