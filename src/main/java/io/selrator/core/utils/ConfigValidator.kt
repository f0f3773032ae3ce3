package io.selrator.core.utils

import io.selrator.core.SelraTorLogger
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

/** Outcome of [ConfigValidator.validate]; [isValid] means no errors (warnings allowed). */
data class ValidationResult(val isValid: Boolean, val errors: List<String>, val warnings: List<String>)

/**
 * Diagnostics for a parsed paywall. Nothing here blocks rendering: findings are logged and
 * returned.
 */
object ConfigValidator {

    private const val TAG = "ConfigValidator"

    /**
     * Errors: a component without an id or a type. Warnings: no components at all, or an id used
     * by more than one component (selection state and test tags are keyed by id).
     */
    fun validate(config: PaywallConfiguration): ValidationResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        fun walk(components: List<PaywallComponent>, path: String) {
            components.forEachIndexed { i, component ->
                val at = "$path[$i]"
                if (component.id.isBlank()) errors += "Component $at (${component.type}) has no id"
                else if (!seen.add(component.id)) warnings += "Component id '${component.id}' is used more than once ($at)"
                if (component.type.isBlank()) errors += "Component $at ('${component.id}') has no type"
                component.children?.let { walk(it, "$at.children") }
            }
        }
        walk(config.components, "components")
        if (config.components.isEmpty()) warnings += "Paywall '${config.id}' has no components"
        errors.forEach { SelraTorLogger.e(TAG, it) }
        warnings.forEach { SelraTorLogger.w(TAG, it) }
        return ValidationResult(errors.isEmpty(), errors, warnings)
    }

    /** Logs one line per component, indented by depth: type, id, and whether it is hidden. */
    fun logComponentTree(components: List<PaywallComponent>) {
        fun log(list: List<PaywallComponent>, depth: Int) {
            for (component in list) {
                val hidden = if (component.visible) "" else " (hidden)"
                SelraTorLogger.d(TAG, "${"  ".repeat(depth)}- ${component.type} #${component.id}$hidden")
                component.children?.let { log(it, depth + 1) }
            }
        }
        log(components, 0)
    }
}
