/*
 * Holds stagger settings, off by default, with delayBetween defaulting to 100.
 */
package io.selrator.compose.ui

data class StaggerConfig(
    val enabled: Boolean = false,
    val delayBetween: Int = 100
)
