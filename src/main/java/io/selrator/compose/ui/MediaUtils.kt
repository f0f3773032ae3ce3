/*
 * Helpers that translate web-style media settings into Android equivalents. resolveRelativeUrl
 * turns site-relative or assets/ paths into absolute URLs. It picks either a local development
 * host or the configured API base by checking Build fields and the SelraTor configuration. The two
 * object-fit mappers turn the same CSS keywords into a Compose ContentScale for images and a
 * Media3 resize mode for video. Both default to cover-like cropping.
 */
package io.selrator.compose.ui

import android.os.Build
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig

/**
 * Media utilities.
 */
internal object MediaUtils {
    
    /**
     * Resolves relative URLs to absolute using the SelraTor API base.
     * Returns URL as-is unless it starts with "/" or "assets/".
     * 
     * Detects emulator environment and development mode to use local backend.
     */
    fun resolveRelativeUrl(url: String): String {
        // Only paths starting with "/" or "assets/" are resolved
        if (!url.startsWith("/") && !url.startsWith("assets/")) {
            // Absolute URLs and any other string without those prefixes pass through unchanged.
            // For example, "assets/logo.png" goes on and becomes "/assets/logo.png" below.
            return url
        }
        
        // Ensure the path starts with /
        val path = if (url.startsWith("/")) url else "/$url"
        
        // Detect if running on Android emulator or development environment
        val isEmulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic")
                || Build.DEVICE.startsWith("generic")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk_gphone")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator")
        
        // Check environment - if development, use local URL
        val deps = SelraTor.getDependencyContainer()
        val config = deps?.getConfig()
        // If the dependency container or its config is absent, isDevelopment is false and
        // apiBaseUrl is null, so a physical device falls back to the built-in default base.
        val isDevelopment = config?.environment == SelraTorConfig.Environment.DEVELOPMENT
        
        // Get base URL from config or use environment-appropriate default
        val baseURL = if (isEmulator || isDevelopment) {
            // On emulator or dev, use 10.0.2.2 for host localhost
            "http://10.0.2.2:8080"
        } else {
            // Production default
            val apiBaseUrl = config?.apiBaseUrl
            (apiBaseUrl ?: "https://api.paywall-sdk.example/v1").removeSuffix("/v1").removeSuffix("/")
        }
        
        // Either half of the emulator-or-development check is enough: a development config picks
        // the local host even on a physical device, and an emulator does so even in production. In
        // the other branch, "/v1" is stripped before a single trailing slash, so a base ending in
        // "/api/v1" plus "/assets/logo.png" yields a URL ending in "/api/assets/logo.png".
        return "$baseURL$path"
    }
    
    /**
     * Maps CSS object-fit values to Compose ContentScale.
     * 
     * @param objectFit CSS object-fit value: "cover", "contain", "fill", "none", "scale-down"
     * @return Compose ContentScale
     */
    fun mapObjectFitToContentScale(objectFit: String): androidx.compose.ui.layout.ContentScale {
        // Matching ignores case. "fit" is accepted as an alias of contain, and any unknown value,
        // including an empty string, crops like cover.
        return when (objectFit.lowercase()) {
            "fit" -> androidx.compose.ui.layout.ContentScale.Fit
            "cover" -> androidx.compose.ui.layout.ContentScale.Crop
            "contain" -> androidx.compose.ui.layout.ContentScale.Fit
            "fill" -> androidx.compose.ui.layout.ContentScale.FillBounds
            "none" -> androidx.compose.ui.layout.ContentScale.None
            "scale-down" -> androidx.compose.ui.layout.ContentScale.Inside
            else -> androidx.compose.ui.layout.ContentScale.Crop // Default to cover
        }
    }
    
    /**
     * Maps CSS object-fit values to Media3 PlayerView ResizeMode.
     * 
     * @param objectFit CSS object-fit value: "cover", "contain", "fill", "none"
     * @return Media3 ResizeMode constant
     */
    fun mapObjectFitToResizeMode(objectFit: String): Int {
        // Unlike the ContentScale mapping, "scale-down" has no case here and lands in the zoom
        // default, while "none" fits.
        return when (objectFit.lowercase()) {
            "fit", "contain" -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
            "cover" -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "fill" -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
            "none" -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT // "none" falls back to fit
            else -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM // Default to cover
        }
    }
}
