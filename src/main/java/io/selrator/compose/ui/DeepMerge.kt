/*
 * Merges two string-keyed maps into a new map, recursing only where both sides hold maps.
 */
package io.selrator.compose.ui

/**
 * Recursive map merge. [right] wins on leaf conflicts. Nested maps merge recursively;
 * all other values (lists, scalars, nulls) replace wholesale from [right].
 */
@Suppress("UNCHECKED_CAST")
fun deepMergeMaps(left: Map<String, Any?>, right: Map<String, Any?>): Map<String, Any?> {
    // Each shortcut returns a copy of the non-empty side.
    if (right.isEmpty()) return left.toMap()
    if (left.isEmpty()) return right.toMap()
    val result = left.toMutableMap()
    for ((key, rValue) in right) {
        val lValue = result[key]
        if (lValue is Map<*, *> && rValue is Map<*, *>) {
            // For example, left {a:{x:1,y:2}} and right {a:{y:3}} merge to {a:{x:1,y:3}}.
            result[key] = deepMergeMaps(lValue as Map<String, Any?>, rValue as Map<String, Any?>)
        } else {
            result[key] = rValue
        }
    }
    return result
}
