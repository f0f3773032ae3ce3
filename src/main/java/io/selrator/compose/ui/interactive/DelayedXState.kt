/*
 * The class is sealed and private, so a when over these three states can be exhaustive without an
 * else branch, within this file only.
 */
package io.selrator.compose.ui.interactive

// States of the delayed close button: hidden, visible, or counting down the
// remaining seconds.

private sealed class DelayedXState {
    data object Hidden : DelayedXState()
    data object Visible : DelayedXState()
    data class Countdown(val seconds: Int) : DelayedXState()
}
