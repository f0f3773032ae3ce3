/*
 * Reads the device facts that paywall variables and theming use: locale, OS version, screen size
 * in dp, the host app's version name and whether the system is in dark mode. Every call reads the
 * current configuration, so a change of locale or night mode shows up on the next call.
 */
package io.selrator.managers

import android.content.Context
import android.content.res.Configuration
import android.os.Build

class DeviceManager(private val context: Context) {

    fun getDeviceInfo(): DeviceInfo {
        val configuration = context.resources.configuration
        return DeviceInfo(
            platform = "android",
            osVersion = Build.VERSION.RELEASE,
            locale = configuration.locales[0].toLanguageTag(),
            screenWidth = configuration.screenWidthDp,
            screenHeight = configuration.screenHeightDp,
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            themeMode = if (isDarkMode()) "dark" else "light",
        )
    }

    /** True when the system UI is in night mode. */
    fun isDarkMode(): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
