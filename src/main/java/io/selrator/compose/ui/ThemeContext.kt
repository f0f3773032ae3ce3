package io.selrator.compose.ui

import androidx.compose.runtime.compositionLocalOf

/**
 * CompositionLocal for providing theme colors throughout the app.
 */
val LocalThemeColors = compositionLocalOf { ThemeColors.light() }
