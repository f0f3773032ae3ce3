/*
 * Plain helpers for interactive components that turn role strings into numbers and steps into
 * state labels, with no Compose dependency.
 */
package io.selrator.compose.ui.interactive

// =============================================================================
// Pure Kotlin Interactive Utilities
// =============================================================================

/**
 * Extract a number from a component's role string.
 * E.g., "productCard0" with prefix "productCard" returns 0.
 * Returns 0 if not found or invalid.
 */
fun extractNumberFromRole(role: String?, prefix: String): Int {
    if (role == null) return 0
    // removePrefix returns the role unchanged when the prefix is absent, so "card3" with prefix
    // "productCard" fails to parse and gives 0.
    val numberString = role.removePrefix(prefix)
    return numberString.toIntOrNull() ?: 0
}

/**
 * Determine the state of a step relative to the current step.
 */
fun getStepState(stepNumber: Int, currentStep: Int): String {
    return when {
        // With currentStep 2, step 1 is "completed", step 2 "active", step 3 "inactive".
        stepNumber < currentStep -> "completed"
        stepNumber == currentStep -> "active"
        else -> "inactive"
    }
}
