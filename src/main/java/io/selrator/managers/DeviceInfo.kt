package io.selrator.managers

/** What the paywall knows about the device; [themeMode] is "light" or "dark". */
data class DeviceInfo(
    val platform: String = "android",
    val osVersion: String = "",
    val locale: String = "",
    val screenWidth: Int = 0,
    val screenHeight: Int = 0,
    val appVersion: String? = null,
    val themeMode: String = "light",
)
