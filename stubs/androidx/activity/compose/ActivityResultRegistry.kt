package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: a launcher that starts
 * the contract's Intent with the hosting ComponentActivity's startActivityForResult; the result
 * that comes back through its onActivityResult is parsed by the contract and passed to [onResult].
 * The latest contract and callback are used; the launcher is unregistered when it leaves composition.
 */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val requestCode = remember(activity) {
        activity.registerResultCallback { resultCode, data ->
            currentOnResult.value(currentContract.value.parseResult(resultCode, data))
        }
    }
    DisposableEffect(activity, requestCode) {
        onDispose { activity.unregisterResultCallback(requestCode) }
    }
    return remember(activity, requestCode) {
        object : ActivityResultLauncher<I>() {
            @Suppress("DEPRECATION")
            override fun launch(input: I) {
                activity.startActivityForResult(currentContract.value.createIntent(activity, input), requestCode)
            }
        }
    }
}
