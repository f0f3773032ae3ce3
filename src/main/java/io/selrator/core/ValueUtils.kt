/*
 * Pure helpers over loosely typed values (Gson maps, paywall state): number extraction, deep
 * equality, and the comparison operators of tap-action conditions.
 */
package io.selrator.core

object ValueUtils {

    /**
     * A Float from a number, a numeric string (an optional "px" suffix is dropped) or a map with a
     * numeric "value" entry such as {"value": 16, "unit": "px"}; null for anything else.
     */
    fun extractFloat(value: Any?): Float? = when (value) {
        is Number -> value.toFloat()
        is String -> value.trim().removeSuffix("px").trim().toFloatOrNull()
        is Map<*, *> -> extractFloat(value["value"])
        else -> null
    }

    /**
     * Structural equality: numbers compare by value across types (1 equals 1.0), maps by keys and
     * deeply equal values, lists element by element; anything else uses ==.
     */
    fun isDeepEqual(a: Any?, b: Any?): Boolean = when {
        a === b -> true
        a == null || b == null -> false
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        a is Map<*, *> && b is Map<*, *> ->
            a.size == b.size && a.all { (key, value) -> b.containsKey(key) && isDeepEqual(value, b[key]) }
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { isDeepEqual(a[it], b[it]) }
        else -> a == b
    }

    /**
     * Evaluates `currentValue <operator> operand` for an action condition. Operators (case
     * insensitive):
     * - `equals`/`==`, `not_equals`/`!=`: loose equality — deep equality, or the same number
     *   ("1" equals 1.0), or the same text (true equals "true");
     * - `greater_than`/`>`, `greater_than_or_equal`/`>=`, `less_than`/`<`, `less_than_or_equal`/`<=`:
     *   numeric (numbers or numeric strings); false when either side is not numeric;
     * - `contains`, `not_contains`: substring of a string, element of a list, or key of a map;
     * - `exists`, `not_exists`: the value is set (non-null) or not; the operand is ignored;
     * - `is_true`, `is_false`: the value is truthy (true, "true", a non-zero number) or not.
     *
     * An unknown operator evaluates to false.
     */
    fun evaluateConditionOperator(operator: String, currentValue: Any?, operand: Any?): Boolean {
        return when (operator.trim().lowercase()) {
            "equals", "==" -> looseEquals(currentValue, operand)
            "not_equals", "!=" -> !looseEquals(currentValue, operand)
            "greater_than", ">" -> compare(currentValue, operand) { it > 0 }
            "greater_than_or_equal", ">=" -> compare(currentValue, operand) { it >= 0 }
            "less_than", "<" -> compare(currentValue, operand) { it < 0 }
            "less_than_or_equal", "<=" -> compare(currentValue, operand) { it <= 0 }
            "contains" -> contains(currentValue, operand)
            "not_contains" -> !contains(currentValue, operand)
            "exists" -> currentValue != null
            "not_exists" -> currentValue == null
            "is_true" -> isTruthy(currentValue)
            "is_false" -> !isTruthy(currentValue)
            else -> false
        }
    }

    private fun asDouble(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

    private fun looseEquals(a: Any?, b: Any?): Boolean {
        if (isDeepEqual(a, b)) return true
        if (a == null || b == null) return false
        val x = asDouble(a)
        val y = asDouble(b)
        if (x != null && y != null) return x == y
        return a !is Map<*, *> && a !is List<*> && a.toString() == b.toString()
    }

    private inline fun compare(a: Any?, b: Any?, test: (Int) -> Boolean): Boolean {
        val x = asDouble(a) ?: return false
        val y = asDouble(b) ?: return false
        return test(x.compareTo(y))
    }

    private fun contains(container: Any?, item: Any?): Boolean = when (container) {
        is String -> item != null && container.contains(item.toString())
        is Collection<*> -> container.any { looseEquals(it, item) }
        is Map<*, *> -> container.keys.any { looseEquals(it, item) }
        else -> false
    }

    private fun isTruthy(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true)
        is Number -> value.toDouble() != 0.0
        else -> false
    }
}
