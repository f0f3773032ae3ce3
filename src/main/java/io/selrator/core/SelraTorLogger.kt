package io.selrator.core

import android.util.Log

/**
 * The SDK's logger. Every call goes straight to [android.util.Log] under the caller's tag.
 */
object SelraTorLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
