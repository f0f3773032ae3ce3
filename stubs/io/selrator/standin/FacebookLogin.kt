/*
 * Stand-in for Facebook Login (the Facebook SDK's LoginManager, its login contract and
 * FacebookCallback), a sign-in service that is not rebuilt here. The login goes out as an Intent
 * for result, as Google sign-in's does: the action ACTION_LOGIN with the app id in EXTRA_APP_ID.
 * Whoever plays Facebook (the host app, a test) answers RESULT_OK with the extras user_id,
 * access_token, email and name for a login, an error extra (its message) for a failed login, and
 * RESULT_CANCELED for a cancel.
 */
package io.selrator.standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** What Facebook Login answers, as FacebookCallback's onSuccess, onCancel and onError. */
sealed interface FacebookLoginResult {
    data class Success(val userId: String?, val accessToken: String?, val email: String?, val name: String?) : FacebookLoginResult
    data object Cancel : FacebookLoginResult
    data class Error(val error: Throwable) : FacebookLoginResult
}

class FacebookLoginContract : ActivityResultContract<String?, FacebookLoginResult>() {
    companion object {
        const val ACTION_LOGIN = "io.selrator.oauth.action.FACEBOOK_LOGIN"
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_NAME = "name"
        const val EXTRA_ERROR = "error"
    }

    override fun createIntent(context: Context, input: String?): Intent =
        Intent(ACTION_LOGIN).putExtra(EXTRA_APP_ID, input)

    override fun parseResult(resultCode: Int, intent: Intent?): FacebookLoginResult {
        intent?.getStringExtra(EXTRA_ERROR)?.let { return FacebookLoginResult.Error(RuntimeException(it)) }
        if (resultCode != Activity.RESULT_OK) return FacebookLoginResult.Cancel
        return FacebookLoginResult.Success(
            intent?.getStringExtra(EXTRA_USER_ID),
            intent?.getStringExtra(EXTRA_ACCESS_TOKEN),
            intent?.getStringExtra(EXTRA_EMAIL),
            intent?.getStringExtra(EXTRA_NAME),
        )
    }
}
