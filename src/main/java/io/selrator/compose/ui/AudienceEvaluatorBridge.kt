/*
 * Holds one shared String predicate; @Volatile makes each replacement visible across threads.
 */
package io.selrator.compose.ui

/**
 * Process-wide holder for the current audience evaluator.
 */
object AudienceEvaluatorBridge {
    @Volatile
    var current: ((String) -> Boolean)? = null
}
