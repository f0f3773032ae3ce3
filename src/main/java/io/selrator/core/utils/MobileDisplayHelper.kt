/*
 * Presentation of the paywall activity per display style (mobileDisplay.displayStyle):
 * full_screen (the default), sheet, overlay_popup, side_drawer, no_transition and
 * push_navigation. The three modal styles draw their own scrim over the previous screen, so they
 * need a translucent window; the others are opaque.
 */
package io.selrator.core.utils

import android.app.Activity
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import io.selrator.core.SelraTorLogger
import io.selrator.core.models.MobileDisplay
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Sizing of the paywall content inside a modal wrapper: heights and widths are fractions of the
 * screen (a null width lets the wrapper choose), corners in dp.
 */
data class ContentLayoutParams(
    val scrimDismissable: Boolean,
    val maxHeightPercent: Float,
    val cornerRadiusDp: Float,
    val maxWidthPercent: Float?,
)

object MobileDisplayHelper {

    private const val TAG = "MobileDisplayHelper"
    private val TRANSLUCENT_STYLES = setOf("sheet", "overlay_popup", "side_drawer")

    /**
     * mobileDisplay.displayStyle read from the raw config JSON, before the config is parsed; null
     * when the JSON is absent, malformed or has no style.
     */
    fun extractDisplayStyle(configJson: String?): String? {
        if (configJson == null) return null
        val root = try {
            Json.parseToJsonElement(configJson) as? JsonObject
        } catch (e: SerializationException) {
            null
        }
        val display = root?.get("mobileDisplay") as? JsonObject ?: return null
        return (display["displayStyle"] as? JsonPrimitive)?.contentOrNull
    }

    /** True for the modal styles (sheet, overlay_popup, side_drawer), which show the screen below. */
    fun needsTranslucentTheme(displayStyle: String?): Boolean = displayStyle in TRANSLUCENT_STYLES

    /**
     * Sets the opening transition for the style: none for no_transition, a slide from the start
     * edge for side_drawer, a fade for sheet and overlay_popup; other styles keep the theme's.
     * Call from onCreate.
     */
    @Suppress("DEPRECATION")
    fun applyDisplayStyle(activity: Activity, mobileDisplay: MobileDisplay?, enableLogging: Boolean) {
        val style = mobileDisplay?.displayStyle ?: "full_screen"
        when (style) {
            "no_transition" -> activity.overridePendingTransition(0, 0)
            "side_drawer" -> activity.overridePendingTransition(android.R.anim.slide_in_left, 0)
            "sheet", "overlay_popup" -> activity.overridePendingTransition(android.R.anim.fade_in, 0)
        }
        if (enableLogging) SelraTorLogger.d(TAG, "Display style applied: $style")
    }

    /**
     * Routes the back gesture to [onBack] on API 33+ (through OnBackInvokedDispatcher, which the
     * system uses when the app opts in with android:enableOnBackInvokedCallback). Otherwise the
     * activity's own back handling applies, which finishes it.
     */
    fun setupBackPressHandler(
        activity: ComponentActivity,
        mobileDisplay: MobileDisplay?,
        enableLogging: Boolean,
        onBack: () -> Unit,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { onBack() }
        }
        if (enableLogging) SelraTorLogger.d(TAG, "Back handler set for ${mobileDisplay?.displayStyle ?: "full_screen"}")
    }

    /**
     * Wrapper sizing: the display's own content parameters, else the style's: a sheet 85% high
     * with 16dp top corners; a popup 70% high (width left to the wrapper) with 16dp corners; a
     * full-height drawer (width left to the wrapper) with 16dp end corners. A tap on the scrim
     * closes all three. Other styles fill the screen.
     */
    fun getContentLayoutParams(display: MobileDisplay?): ContentLayoutParams = when (display?.displayStyle) {
        "sheet" -> ContentLayoutParams(scrimDismissable = true, maxHeightPercent = 0.85f, cornerRadiusDp = 16f, maxWidthPercent = null)
        "overlay_popup" -> ContentLayoutParams(scrimDismissable = true, maxHeightPercent = 0.7f, cornerRadiusDp = 16f, maxWidthPercent = null)
        "side_drawer" -> ContentLayoutParams(scrimDismissable = true, maxHeightPercent = 1f, cornerRadiusDp = 16f, maxWidthPercent = null)
        else -> ContentLayoutParams(scrimDismissable = false, maxHeightPercent = 1f, cornerRadiusDp = 0f, maxWidthPercent = null)
    }.let {
        ContentLayoutParams(
            scrimDismissable = display?.scrimDismissable ?: it.scrimDismissable,
            maxHeightPercent = display?.maxHeightPercent ?: it.maxHeightPercent,
            cornerRadiusDp = display?.cornerRadiusDp ?: it.cornerRadiusDp,
            maxWidthPercent = display?.maxWidthPercent ?: it.maxWidthPercent,
        )
    }

    /**
     * Game controller keys: DPAD centre or A selects ([onDpadSelect]), B goes back
     * ([onBackPressed]), each once per press; DPAD up/down scroll [scrollView] by a third of its
     * height. Returns true when the key was consumed (down and up alike); false for other keys
     * and for up/down without a scroll view.
     */
    fun handleGameControllerKeyEvent(
        event: KeyEvent,
        mobileDisplay: MobileDisplay?,
        enableLogging: Boolean,
        scrollView: View?,
        onDpadSelect: () -> Unit,
        onBackPressed: () -> Unit,
    ): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val firstDown = down && event.repeatCount == 0
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> if (firstDown) onDpadSelect()
            KeyEvent.KEYCODE_BUTTON_B -> if (firstDown) onBackPressed()
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                val view = scrollView ?: return false
                if (down) {
                    val step = maxOf(view.height / 3, 1)
                    view.scrollBy(0, if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) -step else step)
                }
            }
            else -> return false
        }
        if (enableLogging && down) {
            SelraTorLogger.d(TAG, "Controller key ${KeyEvent.keyCodeToString(event.keyCode)} handled (${mobileDisplay?.displayStyle ?: "full_screen"})")
        }
        return true
    }
}
