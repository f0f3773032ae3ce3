/*
 * Activity-result contract for Google sign-in. The input is the sign-in Intent built by
 * OAuthManager and is started as is. The output is the result Intent when the sign-in activity
 * answered RESULT_OK, and null otherwise (cancelled or failed), which OAuthManager reports as a
 * failed sign-in.
 */
package io.selrator.core.oauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class GoogleSignInContract : ActivityResultContract<Intent, Intent?>() {
    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): Intent? =
        intent.takeIf { resultCode == Activity.RESULT_OK }
}
