/*
 * The outcome of an SDK call that can fail, such as a purchase.
 */
package io.selrator.core.models

sealed class SelraTorResult<out T> {
    data class Success<out T>(val value: T) : SelraTorResult<T>()
    data class Error(val error: Throwable) : SelraTorResult<Nothing>()
}
