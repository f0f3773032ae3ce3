/*
 * Checks ValueUtils condition operators, deep equality and float extraction on mixed-type inputs.
 */
package io.selrator.core

import io.selrator.core.ValueUtils.evaluateConditionOperator as eval
import org.junit.Assert.assertEquals
import org.junit.Test

class ValueUtilsTest {
    @Test
    fun conditionOperators() {
        // Each case is the operator, the left value, the right value and the expected result.
        // Comparisons coerce across types: 1 equals 1.0, "1" equals 1.0, true equals "true", and 3
        // > "2" holds. A non-numeric side such as "x" makes greater_than false. contains checks
        // substrings, list elements (2 matches 2.0) and map keys. exists is true for 0, is_true
        // accepts "TRUE", and matches gives false here.
        val cases = listOf(
            Triple("equals", 1, 1.0) to true,
            Triple("==", "1", 1.0) to true,
            Triple("equals", true, "true") to true,
            Triple("not_equals", "a", "b") to true,
            Triple("!=", null, null) to false,
            Triple(">", 3, "2") to true,
            Triple("greater_than", "x", 2) to false,
            Triple("<=", 2.0, 2) to true,
            Triple("less_than", 5, 2) to false,
            Triple("contains", "premium plan", "plan") to true,
            Triple("contains", listOf("a", 2.0), 2) to true,
            Triple("not_contains", mapOf("k" to 1), "k") to false,
            Triple("exists", 0, null) to true,
            Triple("not_exists", null, null) to true,
            Triple("is_true", "TRUE", null) to true,
            Triple("is_false", 1, null) to false,
            Triple("matches", "a", "a") to false,
        )
        for ((case, expected) in cases) {
            assertEquals("$case", expected, eval(case.first, case.second, case.third))
        }
    }

    @Test
    fun deepEqualityAndFloatExtraction() {
        // Numbers compare by value at any nesting depth, while list order matters.
        assertEquals(true, ValueUtils.isDeepEqual(mapOf("a" to listOf(1, mapOf("b" to 2))), mapOf("a" to listOf(1.0, mapOf("b" to 2.0)))))
        assertEquals(false, ValueUtils.isDeepEqual(listOf(1, 2), listOf(2, 1)))
        // extractFloat trims whitespace and a px suffix, reads a map's value field, and returns
        // null for a boolean.
        assertEquals(listOf(16f, 12.5f, 8f, null), listOf(16.0, " 12.5px", mapOf("value" to 8), true).map { ValueUtils.extractFloat(it) })
    }
}
