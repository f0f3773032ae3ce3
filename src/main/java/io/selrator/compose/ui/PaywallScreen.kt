/*
 * Renders a configurable paywall screen in Compose and turns its raw configuration maps into
 * colours, layout settings and a tree of rendered components. PaywallScreen first re-resolves
 * Dynamic Values for the product index held under "products.selectedIndex" in PaywallStateManager,
 * then injects offering packages, builds theme colours and applies SelraTorThemeStore overrides,
 * and reads screenLayout for alignment, gap, padding and safe-area handling. Components are split
 * into fixed headers, fixed footers and a scrolling middle, and each scrolling one is sent to a
 * renderer by its normalized type. Every component action goes through one handleAction lambda,
 * which handles purchase, dismiss and OAuth itself and passes everything else to ActionRouter.
 * When logging is on, a shared DebugStats state collects skipped and unknown components for the
 * DebugOverlay.
 */
package io.selrator.compose.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.emoji2.bundled.BundledEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import io.selrator.compose.oauth.rememberPaywallOAuthHandler
import io.selrator.compose.ui.containers.FixedContainer
import io.selrator.core.SelraTor
import io.selrator.core.DynamicValuesRenderResolver
import io.selrator.core.InterfaceStyle
import io.selrator.core.ValueUtils
import io.selrator.core.VariableResolver
import io.selrator.core.models.FillValue
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.TrialEligibility
import io.selrator.core.oauth.OAuthResult
import io.selrator.core.theme.SelraTorThemeStore
import io.selrator.core.utils.ConfigValidator
import io.selrator.core.utils.GsonFactory
import io.selrator.generated.ActionRouter
import io.selrator.managers.DeviceManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Global RTL locale registry - only used as fallback if dir is not set in config
 */
val rtlLocales = setOf(
    "ar", "he", "fa", "ur", "ps", "sd", "yi", "ku", "ckb", "dv", "ug"
)

/**
 * Only the language subtag counts, split on either '-' or '_' and lowercased, so "AR-eg" and
 * "ur_PK" match but a region alone never does. An empty locale gives "" and returns false.
 */
fun isRtlLocale(locale: String): Boolean {
    val language = locale.split('-', '_').firstOrNull()?.lowercase() ?: ""
    return language in rtlLocales
}

/**
 * Parse a theme color with CSS variable guard.
 * Skips strings containing `var(--` or `hsl(var` which cannot be parsed by ColorHelper.
 */
private fun parseThemeColor(colors: Map<String, Any>?, key: String): Color? {
    // Any non-null value is stringified before parsing. A null map, a missing key or an explicit
    // null all return null, which lets callers move to the next source in their elvis chain.
    val raw = colors?.get(key)?.toString() ?: return null
    // Returning null here instead of parsing lets the caller fall back to the next colour source
    // rather than receive a wrong colour.
    if (raw.contains("var(--") || raw.contains("hsl(var")) {
        Log.w("PaywallScreen", "Skipping unparseable CSS variable for $key: $raw")
        return null
    }
    return ColorHelper.parseColor(raw)
}

/**
 * Build ThemeColors from config with a fallback chain.
 */
fun buildThemeColorsWithFallback(theme: Map<String, Any>?, isDarkMode: Boolean): ThemeColors {
    // These mode defaults are the last fallback for every token, and they are the whole result
    // when theming is disabled.
    val defaults = ThemeColors.fromMode(isDarkMode)

    // When themingMode is "disabled", use defaults only
    if (theme?.get("themingMode") == "disabled") {
        // Only the exact string "disabled" matches. Any other value, or a missing key, continues
        // to the configured colours.
        return defaults
    }

    // Try mode-specific resolved colors first, then fall back
    val resolvedColors = when {
        // If the mode-specific entry is missing or is not a map, the cast gives null and the
        // generic "resolvedColors" map is used. If both are absent, resolvedColors is null and
        // each token below falls straight to its default.
        isDarkMode -> (theme?.get("darkResolvedColors") as? Map<String, Any>)
        else -> (theme?.get("lightResolvedColors") as? Map<String, Any>)
    } ?: (theme?.get("resolvedColors") as? Map<String, Any>)

    // Pick the source key that was actually used
    val colorSourceKey = when {
        // This only picks the label for the log line below and has no effect on which colours are
        // used.
        isDarkMode -> if (theme?.containsKey("darkResolvedColors") == true) "darkResolvedColors" else "resolvedColors"
        else -> if (theme?.containsKey("lightResolvedColors") == true) "lightResolvedColors" else "resolvedColors"
    }
    Log.d("PaywallScreen", "Theme mode: ${if (isDarkMode) "DARK" else "LIGHT"}, source=$colorSourceKey, keys=${resolvedColors?.keys?.size ?: 0}")

    // Color fallback chain: resolvedColors > top-level theme > defaults
    val background = parseThemeColor(resolvedColors, "background")
        ?: parseThemeColor(theme, "background")
        ?: parseThemeColor(theme, "backgroundColor")
        ?: defaults.background
    // Only background and foreground also look at top-level theme keys, including the legacy
    // backgroundColor and textColor names. For example, a theme holding only "textColor" still
    // sets foreground, while every other token needs the resolved map. Resolved-map keys here are
    // kebab-case, such as "primary-foreground".
    val foreground = parseThemeColor(resolvedColors, "foreground")
        ?: parseThemeColor(theme, "foreground")
        ?: parseThemeColor(theme, "textColor")
        ?: defaults.foreground

    // If no resolved colors found, use mode-specific defaults
    val themeColors = ThemeColors(
        background = background,
        foreground = foreground,
        primary = parseThemeColor(resolvedColors, "primary") ?: defaults.primary,
        primaryForeground = parseThemeColor(resolvedColors, "primary-foreground") ?: defaults.primaryForeground,
        secondary = parseThemeColor(resolvedColors, "secondary") ?: defaults.secondary,
        secondaryForeground = parseThemeColor(resolvedColors, "secondary-foreground") ?: defaults.secondaryForeground,
        card = parseThemeColor(resolvedColors, "card") ?: defaults.card,
        cardForeground = parseThemeColor(resolvedColors, "card-foreground") ?: defaults.cardForeground,
        muted = parseThemeColor(resolvedColors, "muted") ?: defaults.muted,
        mutedForeground = parseThemeColor(resolvedColors, "muted-foreground") ?: defaults.mutedForeground,
        border = parseThemeColor(resolvedColors, "border") ?: defaults.border,
        accent = parseThemeColor(resolvedColors, "accent") ?: defaults.accent,
        accentForeground = parseThemeColor(resolvedColors, "accent-foreground") ?: defaults.accentForeground,
        destructive = parseThemeColor(resolvedColors, "destructive") ?: defaults.destructive,
        destructiveForeground = parseThemeColor(resolvedColors, "destructive-foreground") ?: defaults.destructiveForeground,
        warning = parseThemeColor(resolvedColors, "warning") ?: defaults.warning,
        warningForeground = parseThemeColor(resolvedColors, "warning-foreground") ?: defaults.warningForeground,
        success = parseThemeColor(resolvedColors, "success") ?: defaults.success,
        successForeground = parseThemeColor(resolvedColors, "success-foreground") ?: defaults.successForeground,
        popover = parseThemeColor(resolvedColors, "popover") ?: defaults.popover,
        popoverForeground = parseThemeColor(resolvedColors, "popover-foreground") ?: defaults.popoverForeground,
        input = parseThemeColor(resolvedColors, "input") ?: defaults.input,
        ring = parseThemeColor(resolvedColors, "ring") ?: defaults.ring,
        info = parseThemeColor(resolvedColors, "info") ?: defaults.info,
        infoForeground = parseThemeColor(resolvedColors, "info-foreground") ?: defaults.infoForeground,
        isDark = isDarkMode,
    )

    Log.d("PaywallScreen", "ThemeColors built: bg=${themeColors.background}, fg=${themeColors.foreground} (defaults=${if (isDarkMode) "DARK" else "LIGHT"})")
    return themeColors
}

/**
 * Resolve backgroundFill from theme config based on interface mode.
 * Checks mode-specific sub-theme first, then falls back to top-level.
 * Returns null when themingMode is "disabled" or no backgroundFill configured.
 */
fun resolveThemeBackgroundFill(theme: Map<String, Any>?, isDarkMode: Boolean): FillValue? {
    if (theme == null) return null
    if (theme["themingMode"] == "disabled") return null

    // Check mode-specific sub-theme
    val modeFill = if (isDarkMode) {
        (theme["darkTheme"] as? Map<String, Any>)?.get("backgroundFill")
    } else {
        (theme["lightTheme"] as? Map<String, Any>)?.get("backgroundFill")
    }

    // Fall back to top-level
    val rawFill = modeFill ?: theme["backgroundFill"]
    // A mode sub-theme that exists but has no backgroundFill still falls through to the top-level
    // value. For example, dark mode with darkTheme = {} uses theme["backgroundFill"]. How the raw
    // value is interpreted is left to parseThemeFill.
    return parseThemeFill(rawFill)
}

/**
 * Apply per-key theme overrides from SelraTorThemeStore onto a base ThemeColors.
 * Keys match the camelCase fields of ThemeColors.
 */
private fun applyThemeOverride(base: ThemeColors, overrides: Map<String, String>): ThemeColors {
    // The fallback is kept when the key is absent, when parsing returns null, or when parsing
    // throws. One bad override value therefore never breaks the other tokens.
    fun pick(key: String, fallback: Color): Color {
        val hex = overrides[key] ?: return fallback
        return try {
            ColorHelper.parseColor(hex) ?: fallback
        } catch (_: Throwable) {
            fallback
        }
    }
    // Override keys are camelCase field names such as "primaryForeground", unlike the kebab-case
    // keys read from resolved colour maps. Keys that match no field are ignored.
    return base.copy(
        background = pick("background", base.background),
        foreground = pick("foreground", base.foreground),
        primary = pick("primary", base.primary),
        primaryForeground = pick("primaryForeground", base.primaryForeground),
        secondary = pick("secondary", base.secondary),
        secondaryForeground = pick("secondaryForeground", base.secondaryForeground),
        card = pick("card", base.card),
        cardForeground = pick("cardForeground", base.cardForeground),
        muted = pick("muted", base.muted),
        mutedForeground = pick("mutedForeground", base.mutedForeground),
        border = pick("border", base.border),
        accent = pick("accent", base.accent),
        accentForeground = pick("accentForeground", base.accentForeground),
        destructive = pick("destructive", base.destructive),
        destructiveForeground = pick("destructiveForeground", base.destructiveForeground),
        warning = pick("warning", base.warning),
        warningForeground = pick("warningForeground", base.warningForeground),
        success = pick("success", base.success),
        successForeground = pick("successForeground", base.successForeground),
        popover = pick("popover", base.popover),
        popoverForeground = pick("popoverForeground", base.popoverForeground),
        input = pick("input", base.input),
        ring = pick("ring", base.ring),
        info = pick("info", base.info),
        infoForeground = pick("infoForeground", base.infoForeground),
    )
}

/**
 * Resolve the per-package Dynamic Values config for the currently-selected tab.
 * Index 0 is the default (already baked into [resolvedAtDefaultSelection]); later tabs are
 * re-resolved against their own package's DV data via [VariableResolver.withOffering].
 */
private fun resolveConfigForSelection(
    context: Context,
    resolvedAtDefaultSelection: PaywallConfiguration,
    baseConfigJson: String?,
    selectedIndex: Int,
    offering: Offering?,
    trialEligibility: Map<String, TrialEligibility>?,
    params: Map<String, Any?>,
    enableLogging: Boolean,
): PaywallConfiguration {
    // Index 0 skips all work because the caller's configuration was already resolved for the
    // default package.
    if (selectedIndex == 0) return resolvedAtDefaultSelection
    if (baseConfigJson == null) return resolvedAtDefaultSelection
    // A plain substring check: a JSON with no "_isDynamic" marker anywhere has nothing to
    // re-resolve, so the resolver and Gson parse are skipped.
    if (!baseConfigJson.contains("_isDynamic")) return resolvedAtDefaultSelection

    return try {
        // A new DeviceManager is created on each call, and device info is read fresh for every
        // selection change.
        val deviceInfo = DeviceManager(context).getDeviceInfo()
        val resolver =
            if (offering != null && offering.packages.isNotEmpty()) {
                // The resolver is built from the already-resolved config for its metadata, but the
                // variables it produces are applied to the unresolved baseConfigJson below. This
                // is why baseConfigJson must be the pre-resolution JSON.
                VariableResolver.withOffering(
                    baseConfig = resolvedAtDefaultSelection,
                    offering = offering, selectedProductIndex = selectedIndex, trialEligibility = trialEligibility,
                    deviceInfo = deviceInfo, appStoreIntegration = resolvedAtDefaultSelection.appStoreIntegration,
                    params = params,
                )
            } else {
                // With no offering or an empty package list, only device info and params feed the
                // variables, so the selected index has no effect on prices.
                VariableResolver.withDeviceInfo(resolvedAtDefaultSelection, deviceInfo, params = params)
            }
        val resolvedJson = DynamicValuesRenderResolver.resolveConfigJson(baseConfigJson, resolver.variables)
        // A null parse result falls back to the default config on the next line. Any exception
        // from resolving or parsing is caught below, so a bad selection never replaces what is
        // already on screen.
        val reResolved = GsonFactory.create().fromJson(resolvedJson, PaywallConfiguration::class.java)
        if (enableLogging) Log.d("PaywallScreen", "Dynamic Values re-resolved for selectedIndex=$selectedIndex")
        reResolved ?: resolvedAtDefaultSelection
    } catch (e: Exception) {
        Log.w("PaywallScreen", "Selection DV re-resolve failed; keeping current config: ${e.message}")
        resolvedAtDefaultSelection
    }
}

/**
 * Main paywall screen composable.
 *
 * OAuth results from fixed elements are logged and passed on to [onOAuthResult].
 */
@Composable
fun PaywallScreen(
    configuration: PaywallConfiguration,
    offering: Offering? = null,
    trialEligibility: Map<String, TrialEligibility>? = null,
    onDismiss: () -> Unit,
    onPurchase: (String) -> Unit,
    onOAuthResult: ((OAuthResult) -> Unit)? = null,
    enableLogging: Boolean = false,
    // When true, skip rendering the built-in top dismiss bar.
    hideTopBar: Boolean = false,
    // Raw JSON of the configuration BEFORE Dynamic Values are resolved. Dynamic Values resolve
    // from `offering`, so without this only the default (tab 0) product's variables reach the UI
    // and every other tab shows the default price/trial. When provided, the paywall re-resolves on
    // each tab selection: tab 0 uses [configuration] as-is, later tabs build a per-package resolver.
    baseConfigJson: String? = null,
    // Extra template variables passed to the per-selection Dynamic Values resolvers.
    params: Map<String, Any?> = emptyMap(),
) {
    // Captured here and used by the selection re-resolve, the DeviceManager, the action handler
    // and the diagnostic file write.
    val context = LocalContext.current
    // Currently selected product index; index 0 is the default selection.
    var liveSelectedIndex by remember { mutableIntStateOf(0) }
    // Observed so Dynamic Values re-resolve when customer info changes.
    val customerInfo by SelraTor.customerInfo.collectAsState()
    // Reading the state here makes every remember block keyed on selectedIndex recompute when the
    // collector below writes a new index.
    val selectedIndex = liveSelectedIndex

    // Selection-aware Dynamic Values: re-resolve the config for the selected tab so every Dynamic
    // Values variable (price, trial, savings, per-tier prices/intervals, …) reflects the selected
    // package. Tab 0 always uses the initially-resolved configuration unchanged.
    val selectionResolvedConfig = remember(configuration, baseConfigJson, selectedIndex, offering, trialEligibility, customerInfo) {
        // The inputs to this remember are configuration, baseConfigJson, selectedIndex, offering,
        // trialEligibility and customerInfo, so the config is rebuilt whenever the user switches
        // product or customer info is emitted again.
        resolveConfigForSelection(context, configuration, baseConfigJson, selectedIndex, offering, trialEligibility, params, enableLogging)
    }

    // Inject the offering's packages into the configuration
    val config = remember(selectionResolvedConfig, offering) {
        // Package injection runs on the selection-resolved config, so injected package data sits
        // on top of the re-resolved variables.
        PackageInfoMapper.ensurePackagesInjected(selectionResolvedConfig, offering)
    }

    // Clear state when paywall mounts
    remember {
        // Runs once, during the screen's first composition, and clears shared paywall state left
        // from an earlier paywall before the components below read it and before the index
        // collector starts reading it.
        PaywallStateManager.clearAll()
    }

    // Collect selectedIndex from PaywallStateManager for per-package Dynamic Values resolution
    LaunchedEffect(Unit) {
        // A value that is not an Int, including null after clearAll, is treated as the default
        // index 0.
        PaywallStateManager.getStateFlow(PaywallStateManager.SELECTED_INDEX_KEY).collect { value ->
            liveSelectedIndex = value as? Int ?: 0
        }
    }

    // Log debug diagnostics when enabled
    DisposableEffect(enableLogging) {
        if (enableLogging) {
            Log.d("PaywallScreen", "Rendering diagnostics enabled")
        }
        onDispose {}
    }

    // Initialize EmojiCompat so emoji in Text/Button render properly
    LaunchedEffect(Unit) {
        // Initialization is process-wide and happens only once; later paywalls see isConfigured()
        // as true and skip it.
        if (!EmojiCompat.isConfigured()) {
            EmojiCompat.init(BundledEmojiCompatConfig(context))
        }
    }

    // Automatic theming - respects device theme and config themingMode
    val theme = config.theme
    // A missing themingMode counts as "full", so only an explicit "disabled" turns theming off.
    val themingMode = theme?.get("themingMode")?.toString() ?: "full"
    val isThemingDisabled = themingMode == "disabled"
    val deviceManager = remember(context) { DeviceManager(context) }

    // Dark mode gating: only honor device dark mode if config has dark colors.
    // When an interface style override is set, it overrides this gating.
    val hasDarkModeCustomization = theme?.get("hasDarkModeCustomization") as? Boolean ?: false
    // Read again on every recomposition, while deviceManager itself is remembered per context.
    val deviceIsDark = deviceManager.isDarkMode()
    val interfaceStyle by SelraTor.interfaceStyleFlow.collectAsState()
    // An explicit interface style always wins. Otherwise the device's dark mode is honoured only
    // when the config says it has dark customization, so a dark device with
    // hasDarkModeCustomization absent or false renders in light mode.
    val isDarkMode = when (interfaceStyle) {
        InterfaceStyle.DARK -> true
        InterfaceStyle.LIGHT -> false
        else -> deviceIsDark && hasDarkModeCustomization
    }

    // Debug: Log configuration loading with mode-specific color resolution
    val themeInitialized = remember(config, isDarkMode) {
        // This block only logs. It runs once per config and mode pair, and its true result only
        // appears in the summary log line below.
        Log.d("PaywallScreen", "=== Paywall Configuration Loading ===")
        Log.d("PaywallScreen", "Name: ${config.name}")
        Log.d("PaywallScreen", "ID: ${config.id}")
        Log.d("PaywallScreen", "Components: ${config.components?.size ?: 0}")
        Log.d("PaywallScreen", "Theming Mode: $themingMode (disabled=$isThemingDisabled)")
        Log.d("PaywallScreen", "Device Mode: ${if (isDarkMode) "DARK" else "LIGHT"}")
        Log.d("PaywallScreen", "Theme keys: ${theme?.keys?.joinToString()}")

        if (theme != null) {
            @Suppress("UNCHECKED_CAST")
            Log.d("PaywallScreen", "Setting theme with ${theme.size} keys")

            // Log resolved colors for verification
            val lightColors = theme["lightResolvedColors"] as? Map<String, Any>
            val darkColors = theme["darkResolvedColors"] as? Map<String, Any>

            Log.d("PaywallScreen", "Mode-specific colors: light=${theme.containsKey("lightResolvedColors")}, dark=${theme.containsKey("darkResolvedColors")}")

            if (enableLogging) {
                val activeColors = if (isDarkMode) {
                    // This mirrors the selection in buildThemeColorsWithFallback, so the logged
                    // colours are the ones that will actually be used.
                    darkColors ?: (theme["resolvedColors"] as? Map<String, Any>)
                } else {
                    lightColors ?: (theme["resolvedColors"] as? Map<String, Any>)
                }

                if (activeColors != null) {
                    Log.d("PaywallScreen", "Selected resolved colors (${activeColors.size} total):")
                    listOf("foreground", "background", "primary", "muted-foreground", "card").forEach { key ->
                        activeColors[key]?.let { value ->
                            Log.d("PaywallScreen", "  $key = $value")
                        }
                    }
                }
            }
        } else {
            Log.w("PaywallScreen", "No theme provided - using default colors")
        }
        true
    }

    // Validate configuration and log component tree
    LaunchedEffect(config) {
        // Validation only logs errors and warnings; an invalid config is still rendered.
        val validationResult = ConfigValidator.validate(config)
        if (!validationResult.isValid) {
            Log.e("PaywallScreen", "Configuration validation failed with ${validationResult.errors.size} errors")
        }
        if (validationResult.warnings.isNotEmpty()) {
            Log.w("PaywallScreen", "${validationResult.warnings.size} validation warnings found")
        }

        // The component tree is dumped when logging is on or when there are warnings, so warnings
        // always come with context.
        if (enableLogging || validationResult.warnings.isNotEmpty()) {
            Log.d("PaywallScreen", "Component tree:")
            config.components?.let { ConfigValidator.logComponentTree(it) }
        }

        // Prefetch bound surveys so they render instantly.
        val surveyIds = extractSurveyIdsFromComponents(config.components)
        if (surveyIds.isNotEmpty()) {
            Log.d("PaywallScreen", "Prefetching ${surveyIds.size} survey(s): $surveyIds")
            // Failure to get the survey manager is logged and skips prefetching; it never blocks
            // rendering.
            val surveyManager = try {
                SelraTor.getSurveyManager()
            } catch (e: Exception) {
                Log.w("PaywallScreen", "Survey manager unavailable for prefetch: ${e.message}")
                null
            }
            if (surveyManager != null) {
                for (surveyId in surveyIds) {
                    // Each survey is prefetched in its own child coroutine on IO, so one slow
                    // fetch does not delay the others. These children belong to this effect's
                    // scope and are cancelled when config changes or the screen leaves
                    // composition.
                    launch(Dispatchers.IO) { surveyManager.prefetchSurvey(surveyId) }
                }
            }
        }
    }

    Log.d("PaywallScreen", "Paywall: ${config.name}, Components: ${config.components?.size ?: 0}, ThemeInitialized: $themeInitialized")

    // Log each component being rendered with detailed information
    config.components?.forEachIndexed { index, component ->
        Log.d("PaywallScreen", "  Component $index: id=${component.id}, type=${component.type}, visible=${component.visible}, level=${component.componentLevel}")
    }

    // Debug stats state
    val debugStats = remember {
        // Created once for the life of this composable, so totalComponents reflects the config
        // seen at first composition. Renderers get this same state object only when logging is on.
        mutableStateOf(DebugStats(
            selectedConfig = "phone_portrait",
            totalComponents = config.components?.size ?: 0
        ))
    }

    // Build theme colors with fallback chain and mode selection
    val baseThemeColors = remember(config, isDarkMode) {
        buildThemeColorsWithFallback(config.theme, isDarkMode)
    }

    // Apply runtime per-key overrides from SelraTorThemeStore
    val themeOverride by SelraTorThemeStore.override.collectAsState()
    val finalThemeColors = remember(baseThemeColors, themeOverride) {
        // A null or empty override map returns the base colours unchanged; otherwise only the keys
        // present replace base values.
        if (themeOverride.isNullOrEmpty()) baseThemeColors else applyThemeOverride(baseThemeColors, themeOverride!!)
    }

    // Get screen background color from theme colors
    val screenBgColor = finalThemeColors.background
    Log.d("PaywallScreen", "Screen background from themeColors: $screenBgColor")

    // Resolve screen-level backgroundFill (skip when per-key override is active)
    val screenBgFill = remember(config, isDarkMode, themeOverride) {
        // A background override in the store disables the configured background fill, so the
        // overridden solid colour is what shows.
        if (themeOverride?.containsKey("background") == true) {
            null // override active — let solid color from themeColors win
        } else {
            resolveThemeBackgroundFill(config.theme, isDarkMode)
        }
    }
    Log.d("PaywallScreen", "Screen background fill: type=${screenBgFill?.type}, image=${screenBgFill?.image?.url}")

    // Extract screenLayout from theme (check top-level and sub-themes)
    // Theme structure: { screenLayout: {...}, darkTheme: { screenLayout: {...} }, lightTheme: { screenLayout: {...} } }
    val screenLayout = theme?.get("screenLayout") as? Map<String, Any> ?:
                       (theme?.get("darkTheme") as? Map<String, Any>)?.get("screenLayout") as? Map<String, Any> ?:
                       (theme?.get("lightTheme") as? Map<String, Any>)?.get("screenLayout") as? Map<String, Any>

    // Default to "stretch" for full width
    val alignment = screenLayout?.get("alignment") as? String ?: "stretch"

    // Read safeAreaInsets from mobileDisplay, falling back to screenLayout
    val mobileDisplay = config.mobileDisplay
    // When mobileDisplay is present its flag is final and screenLayout is not consulted. Without
    // either, insets default to on.
    val safeAreaInsets = when {
        mobileDisplay != null -> mobileDisplay.safeAreaInsets
        else -> screenLayout?.get("safeAreaInsets") as? Boolean ?: true
    }

    // Defaults: 16dp for gap and vertical padding, 0dp for horizontal padding
    val gap = ValueUtils.extractFloat(screenLayout?.get("gap")) ?: 16f
    val padding = screenLayout?.get("padding") as? Map<String, Any>
    val paddingTop = ValueUtils.extractFloat(padding?.get("top")) ?: 16f
    val paddingBottom = ValueUtils.extractFloat(padding?.get("bottom")) ?: 16f
    val paddingLeft = ValueUtils.extractFloat(padding?.get("left")) ?: 0f
    val paddingRight = ValueUtils.extractFloat(padding?.get("right")) ?: 0f

    // Safe area insets - respect configuration
    val contentSafeArea = if (safeAreaInsets) {
        // safeDrawing covers system bars, display cutouts and the IME, so content stays clear of
        // all of them when insets are on.
        WindowInsets.safeDrawing.asPaddingValues()
    } else {
        // If safeAreaInsets is false, don't apply any insets at all
        PaddingValues(0.dp)
    }

    // Write the applied safe-area insets to a diagnostic file
    val diagTop = contentSafeArea.calculateTopPadding()
    val diagBottom = contentSafeArea.calculateBottomPadding()
    // Keyed on the computed top and bottom insets, so the file is overwritten each time they
    // change, for example on rotation or when the keyboard opens. Write failures are logged and
    // otherwise ignored.
    LaunchedEffect(diagTop, diagBottom) {
        try {
            val file = File(context.filesDir, "android_safe_area_diag.txt")
            file.writeText("respectSafeArea: $safeAreaInsets | topDp: $diagTop, bottomDp: $diagBottom")
        } catch (e: Exception) {
            Log.e("PaywallScreen", "failed to write diag file", e)
        }
    }

    // Map alignment with "stretch" support
    val horizontalAlignment = when(alignment) {
        "stretch" -> Alignment.Start  // For stretch, align to start but fill width
        "center" -> Alignment.CenterHorizontally
        "end" -> Alignment.End
        "start" -> Alignment.Start
        else -> Alignment.Start
    }

    Log.d("PaywallScreen", "Theme background: $screenBgColor")
    Log.d("PaywallScreen", "Screen layout: alignment=$alignment, gap=$gap, padding=[$paddingTop,$paddingRight,$paddingBottom,$paddingLeft], safeAreaInsets=$safeAreaInsets")

    // An explicit "rtl" or "ltr" wins. Any other direction value falls back to the locale check,
    // so no direction with baseLocale "he" gives Rtl. A null baseLocale becomes "", which gives
    // Ltr.
    val layoutDirection = remember(config) {
        // Check explicit dir field first, then fall back to locale detection
        val dirFromTheme = config.theme?.get("direction")?.toString()
        when {
            dirFromTheme == "rtl" -> LayoutDirection.Rtl
            dirFromTheme == "ltr" -> LayoutDirection.Ltr
            else -> {
                val locale = config.baseLocale ?: ""
                if (isRtlLocale(locale)) LayoutDirection.Rtl else LayoutDirection.Ltr
            }
        }
    }

    Log.d("PaywallScreen", "Layout direction: $layoutDirection")
    Log.d("PaywallScreen", "ThemeColors: fg=${finalThemeColors.foreground}, bg=${finalThemeColors.background}, border=${finalThemeColors.border}")

    // Separate fixed and scrollable components for proper layout structure
    val fixedHeaders = remember(config.components) {
        // Types are normalized first, so "Fixed-Header" and "fixed_header" both land here. The
        // three lists are recomputed only when the component list changes.
        config.components?.filter { normalizeType(it.type) == "fixed_header" } ?: emptyList()
    }
    val fixedFooters = remember(config.components) {
        config.components?.filter { normalizeType(it.type) == "fixed_footer" } ?: emptyList()
    }
    val scrollableComponents = remember(config.components) {
        // Everything that is not a fixed header or footer keeps its original order in the
        // scrolling column.
        config.components?.filter { normalizeType(it.type) !in listOf("fixed_header", "fixed_footer") } ?: emptyList()
    }

    Log.d("PaywallScreen", "Fixed headers: ${fixedHeaders.size}, Fixed footers: ${fixedFooters.size}, Scrollable: ${scrollableComponents.size}")

    // Create variable resolver with product context for Dynamic Values
    val deviceInfo = remember(deviceManager, isDarkMode) {
        // The device's theme mode is replaced with the effective mode chosen above, so variables
        // see "dark" only when the paywall really renders dark.
        deviceManager.getDeviceInfo().copy(themeMode = if (isDarkMode) "dark" else "light")
    }
    // This resolver is built from the selection-resolved config and is rebuilt on every index
    // change. Renderers therefore get variables for the selected package, while the config already
    // contains its re-resolved values.
    val variableResolver = remember(config, offering, trialEligibility, deviceInfo, selectedIndex, customerInfo) {
        if (offering != null && offering.packages.isNotEmpty()) {
            Log.d("PaywallScreen", "Creating product-aware variable resolver with ${offering.packages.size} packages")
            VariableResolver.withOffering(
                baseConfig = config,
                offering = offering,
                selectedProductIndex = selectedIndex,
                trialEligibility = trialEligibility,
                deviceInfo = deviceInfo,
                appStoreIntegration = config.appStoreIntegration,
            )
        } else {
            VariableResolver.withDeviceInfo(config, deviceInfo)
        }
    }

    // OAuth handler for fixed element OAuth triggers (only if oauthProviders configured)
    val oauthProviders = config.oauthProviders
    // The handler exists only when at least one provider is configured. With no handler, oauth_
    // actions are logged and ignored by handleAction.
    val oauthHandler = if (oauthProviders != null && oauthProviders.hasAnyProvider()) {
        rememberPaywallOAuthHandler(oauthProviders) { result ->
            Log.d("PaywallScreen", "Fixed element OAuth result: provider=${result.provider}, success=${result.success}")
            onOAuthResult?.invoke(result)
        }
    } else {
        null // OAuth not configured
    }

    // Action handler for actions routed through ActionRouter
    val actionHandler = remember(context, config, onPurchase, onDismiss, oauthHandler) {
        // This handler receives actions forwarded by ActionRouter and holds the same purchase and
        // dismiss callbacks as handleAction.
        PaywallActionHandler(
            context = context,
            configuration = config,
            onPurchaseCallback = onPurchase,
            onDismissCallback = onDismiss,
            oauthHandler = oauthHandler
        )
    }

    // Branches are checked in order, so any action starting with "purchase" is handled here and
    // never reaches ActionRouter.
    val handleAction: (String, String) -> Unit = remember(onPurchase, onDismiss, oauthHandler, actionHandler) {
        { componentId, action ->
            Log.d("PaywallScreen", "Action: $componentId -> $action")

            when {
                action.startsWith("purchase") -> {
                    // Only the text after the first colon is kept: "purchase:pro_monthly" gives
                    // "pro_monthly" and "purchase:a:b" gives "a:b". A bare "purchase" buys using
                    // the component id as the product id.
                    val productId = if (action.contains(":")) {
                        action.substringAfter(":")
                    } else {
                        componentId
                    }
                    onPurchase(productId)
                }
                // Only the exact strings "close" and "dismiss" match here; other strings that
                // contain them go to the router.
                action == "close" || action == "dismiss" -> onDismiss()
                action.startsWith("oauth_") -> {
                    // OAuth button clicked (e.g., oauth_apple, oauth_google)
                    val provider = action.removePrefix("oauth_")
                    if (oauthHandler != null) {
                        oauthHandler.signIn(provider)
                        Log.d("PaywallScreen", "OAuth sign-in with $provider")
                    } else {
                        Log.w("PaywallScreen", "OAuth action '$action' but no OAuth providers configured")
                    }
                }
                else -> {
                    // All other action types go to ActionRouter
                    ActionRouter.routeString(action, componentId, actionHandler)
                }
            }
        }
    }

    val appStoreIntegration = config.appStoreIntegration
    // Audience matcher from the bridge, captured per app store integration
    val matchAudience = remember(appStoreIntegration) { AudienceEvaluatorBridge.current }
    val resolvedEligibilityOverride = remember(appStoreIntegration, matchAudience) {
        EligibilityOverrideResolver.resolve(appStoreIntegration, matchAudience)
    }

    // Apply layout direction and theme colors to entire paywall (parent view)
    CompositionLocalProvider(
        LocalLayoutDirection provides layoutDirection,
        LocalThemeColors provides finalThemeColors,
        LocalTrialEligibility provides trialEligibility,
        LocalEligibilityOverride provides resolvedEligibilityOverride,
    ) {
        // Debug overlay container
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Screen background (fill or solid theme color)
            ScreenBackground(screenBgFill, screenBgColor)

            // The parent view - taking full screen
            // Column structure: Fixed Header -> TopBar -> Scrollable Content -> Fixed Footer
            // Padding is now applied inside the Column via scrollableColumnModifier
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
            // Fixed headers at top
            fixedHeaders.forEach { headerComponent ->
                FixedContainer(
                    component = headerComponent,
                    config = config,
                    variableResolver = variableResolver,
                    onAction = handleAction,
                    isHeader = true
                )
            }

            // Top bar (hidden when a fixed header exists or hideTopBar is set)
            val hasFixedHeader = fixedHeaders.isNotEmpty()
            // A fixed header replaces the built-in top bar, so no dismiss bar is drawn above a
            // custom header.
            if (!hasFixedHeader && !hideTopBar) {
                PaywallTopBar(
                    title = config.name ?: "",
                    onDismiss = onDismiss
                )
            }

            // Scrollable content area with parent's padding and gap
            // Vertical layout with vertical scrolling
            // Set scroll context so inner components know they're inside a vertically scrolling list
            ProvideScrollContext(ScrollContext.VERTICAL_SCROLL) {
                // Every scrolling component goes through ComponentView.RenderComponent.
                PaywallScrollColumn(
                    contentSafeArea, paddingLeft, paddingRight, paddingTop, paddingBottom, gap,
                    horizontalAlignment, scrollableComponents, config, handleAction, variableResolver,
                    enableLogging, debugStats
                )
            }  // End ProvideScrollContext

            // Fixed footers at bottom
            fixedFooters.forEach { footerComponent ->
                FixedContainer(
                    component = footerComponent,
                    config = config,
                    variableResolver = variableResolver,
                    onAction = handleAction,
                    isHeader = false
                )
            }
            }  // End Column (parent view)
        }  // End Box content area

            // Debug Overlay - show diagnostics when enabled (separate Box for z-axis positioning)
        if (enableLogging) {
            // This overlay is shown only when enableLogging is on and is anchored to the bottom
            // edge at full width, above the paywall content.
            Box(modifier = Modifier.fillMaxSize()) {
                DebugOverlay(
                    debugStats = debugStats.value,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .zIndex(200f)  // Show debug info above content
                )
            }
        }
    }  // End CompositionLocalProvider
}

/**
 * Debug Overlay Component
 * Shows diagnostic information when enableLogging = true
 */
@Composable
fun DebugOverlay(
    debugStats: DebugStats,
    modifier: Modifier = Modifier
) {
    // Starts collapsed, so only the header row shows until it is tapped.
    var isExpanded by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .background(Color(0xCC000000))
            .padding(12.dp)
    ) {
        // Tap to expand/collapse
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { isExpanded = !isExpanded },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText(
                text = "🔍 Debug Info",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            BasicText(
                text = if (isExpanded) "▼" else "▲",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 12.sp
                )
            )
        }

        // The expanded view shows the counts and lists held in DebugStats when this composable
        // runs.
        if (isExpanded) {
            Spacer(modifier = Modifier.height(8.dp))

            DebugRow("Config", debugStats.selectedConfig)
            DebugRow("Total Components", debugStats.totalComponents.toString())
            DebugRow("Rendered", debugStats.renderedComponents.toString())

            if (debugStats.unknownComponents.isNotEmpty()) {
                DebugRow(
                    label = "Unknown",
                    value = debugStats.unknownComponents.distinct().joinToString(", "),
                    color = Color(0xFFFF6B6B) // Red
                )
            }

            if (debugStats.skippedComponents.isNotEmpty()) {
                DebugRow(
                    label = "Skipped",
                    value = debugStats.skippedComponents.distinct().joinToString(", "),
                    color = Color(0xFFFFD93D) // Yellow
                )
            }
        }
    }
}

@Composable
fun DebugRow(
    label: String,
    value: String,
    color: Color = Color.White
) {
    // The label and value sit at opposite ends of the row, with the value coloured by the caller
    // so warnings stand out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        BasicText(
            text = "$label:",
            style = TextStyle(
                color = Color(0xFFAAAAAA),
                fontSize = 12.sp
            )
        )
        BasicText(
            text = value,
            style = TextStyle(
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}

/**
 * Walks the full component tree and collects every bound survey_id from
 * `tapBehavior.actions[].surveyId` (includes onComplete chains).
 */
private fun extractSurveyIdsFromComponents(
    components: List<PaywallComponent>?,
): Set<String> {
    // A set, so the same survey bound on several components is prefetched once.
    val ids = mutableSetOf<String>()

    // Only one level of onComplete is inspected: a survey chained inside a chained action's own
    // onComplete is not collected. Child components, however, are walked to any depth.
    fun walk(comp: PaywallComponent) {
        comp.tapBehavior?.actions?.forEach { action ->
            if (action.type == "show_survey") {
                // Blank ids are skipped so an unconfigured show_survey action never triggers a
                // prefetch.
                action.surveyId?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
            }
            // Chained onComplete actions (e.g. another survey on complete)
            action.onComplete?.forEach { chained ->
                if (chained.type == "show_survey") {
                    chained.surveyId?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
                }
            }
        }
        // Recurse into child components
        comp.children?.forEach { walk(it) }
    }

    components?.forEach { walk(it) }
    return ids
}

/**
 * For example, "Fixed-Header" becomes "fixed_header". Only hyphens are replaced, so spaces and
 * other separators stay as they are.
 */
private fun normalizeType(type: String): String =
    type.lowercase().replace("-", "_")
