package io.selrator.core

/** Outcome of restoring purchases. */
sealed class RestoreResult {
    /** The store returned these purchases (possibly none). */
    data class Restored(val items: List<Item>) : RestoreResult() {
        data class Item(val productId: String)
    }

    data class Failed(val error: Throwable) : RestoreResult()
}
