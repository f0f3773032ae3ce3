package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

/**
 * Stand-in for androidx.activity's ActivityResultContract: how an input becomes the Intent to
 * start, and how the activity's result becomes the output.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
