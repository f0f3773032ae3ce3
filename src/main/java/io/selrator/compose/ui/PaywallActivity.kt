/*
 * Hosts a paywall and chooses between two renderers. The companion start method serializes the
 * configuration, offering, trial eligibility and runtime params into an in-memory handoff and puts
 * only its key in the Intent. onCreate takes that payload back, picks the window theme, parses and
 * resolves the configuration, then either forwards merged JSON to WebViewPaywallActivity or
 * renders PaywallScreen in Compose inside a wrapper for the display style. Purchases, OAuth
 * results and controller keys come back through handlePurchase, handleOAuth and dispatchKeyEvent,
 * which report with setResult before finish. Event-bus subscriptions and the shared selection
 * stores PaywallStateManager and ProductSelectionBridge are cleared when a native session starts
 * and again in onDestroy.
 */
package io.selrator.compose.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import io.selrator.compose.R
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import io.selrator.core.DynamicValuesRenderResolver
import io.selrator.core.ProductSelectionBridge
import io.selrator.core.PostPurchaseActionExecutor
import io.selrator.core.VariableResolver
import io.selrator.core.decode.NormalizedToTyped
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.TrialEligibility
import io.selrator.core.oauth.OAuthResult
import io.selrator.core.utils.GsonFactory
import io.selrator.core.utils.MobileDisplayHelper
import io.selrator.managers.DeviceManager
import io.selrator.webview.WebViewPaywallActivity
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * PaywallActivity - Full-screen activity hosting a SelraTor paywall.
 *
 * Routes to the native Compose renderer or the WebView renderer depending on the
 * configured render strategy.
 */
class PaywallActivity : ComponentActivity() {

    /**
     * Assigned in onCreate and replaced twice on the native path: once by the parse of the
     * resolved dynamic values and once by package injection. finish checks isInitialized before
     * reading it, because onCreate can call finish before the first assignment.
     */
    private lateinit var paywallConfig: PaywallConfiguration

    // Raw config JSON for PostPurchaseActionExecutor and the renderer
    private var rawConfigJson: String? = null

    // The start payload taken in onCreate, handed back under the same key when the state is saved
    // so that an activity recreated in this process (after a rotation) can take it again.
    private var startPayload: PaywallStartHandoff.Payload? = null

    // Subscription change event bus IDs for cleanup
    private var subChangeSubscriptionIds: List<String> = emptyList()

    /**
     * Stays null when the payload carried no offeringJson. The resolver choice, the WebView
     * package merge and purchase resolution all branch on whether it exists and has packages.
     */
    private var offering: Offering? = null
    /**
     * Null when start was given no trial eligibility. Otherwise it is passed unchanged to
     * VariableResolver.withOffering and to every PaywallScreen call.
     */
    private var trialEligibility: Map<String, TrialEligibility>? = null
    /**
     * start skips serializing an empty map, so empty params and absent params both leave this as
     * the empty default.
     */
    private var runtimeParams: Map<String, Any> = emptyMap()
    /**
     * Read from the Intent in onCreate with a false default. Together with showParityDebugOverlay
     * it also turns on the debug overlay and the logging flag handed to the WebView activity.
     */
    private var enableLogging: Boolean = false
    private var showParityDebugOverlay: Boolean = false

    // OAuth result callback for route-specific handling
    private var oauthResultCallback: ((OAuthResult) -> Unit)? = null

    /**
     * Holds the Intent extra keys and result codes shared by start, onCreate and the setResult
     * calls, so the launching side and this activity use the same strings.
     */
    companion object {
        private const val TAG = "PaywallActivity"
        /**
         * Only this key travels in the Intent. The JSON payloads stay in PaywallStartHandoff,
         * which keeps large strings out of the extras Bundle.
         */
        private const val EXTRA_HANDOFF_KEY = "paywall_handoff_key"
        private const val EXTRA_ENABLE_LOGGING = "enable_logging"
        private const val EXTRA_SHOW_PARITY_DEBUG = "show_parity_debug"
        /**
         * Put on the result Intent after a successful purchase, after a failed one, when the SDK
         * is not configured, and by the DPAD-select shortcut.
         */
        const val EXTRA_PRODUCT_ID = "product_id"

        // OAuth result extras
        const val EXTRA_OAUTH_PROVIDER = "oauth_provider"
        /**
         * These four extras and EXTRA_OAUTH_PROVIDER are filled from OAuthResult in handleOAuth,
         * and only when result.success is true.
         */
        const val EXTRA_OAUTH_USER_ID = "oauth_user_id"
        const val EXTRA_OAUTH_EMAIL = "oauth_email"
        const val EXTRA_OAUTH_NAME = "oauth_name"
        const val EXTRA_OAUTH_ID_TOKEN = "oauth_id_token"

        // OAuth result codes
        const val RESULT_OAUTH_SUCCESS = 9001

        /**
         * Opens the paywall with no offering, no trial eligibility and empty params. Purchase
         * resolution can then only fall back to the configuration's own packages, and the native
         * resolver uses device info only.
         */
        fun start(activity: Activity, configuration: PaywallConfiguration, enableLogging: Boolean = false, showParityDebugOverlay: Boolean = false) {
            start(activity, configuration, null, null, emptyMap<String, Any>(), enableLogging, showParityDebugOverlay)
        }

        /**
         * Never lets an exception escape. Any failure while serializing, storing the handoff or
         * calling startActivity is logged and shown as a long Toast, and no activity is opened.
         */
        fun start(
            activity: Activity,
            configuration: PaywallConfiguration,
            offering: Offering?,
            trialEligibility: Map<String, TrialEligibility>? = null,
            params: Map<String, Any> = emptyMap(),
            enableLogging: Boolean = false,
            showParityDebugOverlay: Boolean = false
        ) {
            try {
                // The same GsonFactory configuration serializes the fallback config and every
                // payload part. onCreate parses them back with GsonFactory.create() as well, so
                // both sides must keep matching settings.
                val gson = GsonFactory.create()

                // Use the raw renderer JSON when available, otherwise serialize the typed configuration
                val configJson = configuration.rendererJson ?: run {
                    if (enableLogging) {
                        android.util.Log.w(TAG, "No rendererJson - falling back to Gson serialization (may lose layout fields)")
                    }
                    // Reached only when rendererJson is null. The string produced here becomes the
                    // config that onCreate uses for the theme, routing and rendering.
                    gson.toJson(configuration)
                }

                // These checks are plain substring searches. They report the key anywhere in the
                // JSON, including nested components, and the horizontal check matches only when
                // there is no whitespace around the colon.
                if (enableLogging) {
                    android.util.Log.d(TAG, "Serialized config JSON length: ${configJson.length}")
                    android.util.Log.d(TAG, "hasRendererJson: ${configuration.rendererJson != null}")
                    android.util.Log.d(TAG, "containsLayoutDirection: ${configJson.contains("\"direction\"")}")
                    android.util.Log.d(TAG, "containsHorizontal: ${configJson.contains("\"direction\":\"horizontal\"")}")
                    android.util.Log.d(TAG, "renderStrategy: ${configuration.wallNatWebConfig?.renderStrategy}")
                    android.util.Log.d(TAG, "OAuth providers configured: ${configuration.oauthProviders?.hasAnyProvider() ?: false}")
                    android.util.Log.d(TAG, "Offering: ${offering?.identifier ?: "none"}")
                }

                // Put the heavy payloads in the in-memory handoff and pass only a key through Intent extras.
                val handoffKey = PaywallStartHandoff.put(
                    PaywallStartHandoff.Payload(
                        configJson = configJson,
                        offeringJson = offering?.let { gson.toJson(it) },
                        trialEligibilityJson = trialEligibility?.let { gson.toJson(it) },
                        paramsJson = params.takeIf { it.isNotEmpty() }?.let { gson.toJson(it) }
                    )
                )

                // The Intent carries the key and two booleans. onCreate reads both flags with
                // false defaults, so an Intent built without them turns logging and the overlay
                // off.
                val intent = Intent(activity, PaywallActivity::class.java).apply {
                    putExtra(EXTRA_HANDOFF_KEY, handoffKey)
                    putExtra(EXTRA_ENABLE_LOGGING, enableLogging)
                    putExtra(EXTRA_SHOW_PARITY_DEBUG, showParityDebugOverlay)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                // The exception message is also put into the user-facing Toast text, so a Gson or
                // handoff error message is shown on screen.
                android.util.Log.e(TAG, "Failed to start PaywallActivity", e)
                e.printStackTrace()
                Toast.makeText(activity, "Failed to open paywall: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs setup in a fixed order: theme from the payload, super.onCreate, edge-to-edge window,
     * then event-bus subscriptions, parsing, dynamic-value resolution, package injection and
     * routing. Any exception after the window setup is logged, shown as a Toast and followed by
     * finish.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The heavy payloads (config / offering / trial / params) are never read from the Intent,
        // only the short handoff key is. The payload is taken from the in-process
        // [PaywallStartHandoff] registry.
        //
        // The window theme is chosen BEFORE super.onCreate() from the payload's displayStyle:
        // SelraTor_Translucent when the style needs it, SelraTor_Opaque otherwise.
        val handoffKey = intent.getStringExtra(EXTRA_HANDOFF_KEY)
        // When the extra is absent, take is not called and the payload is null. The payload is
        // kept in this local, and every later step of onCreate reads the same object instead of
        // going back to the handoff.
        val payload: PaywallStartHandoff.Payload? = handoffKey?.let { PaywallStartHandoff.take(it) }
        startPayload = payload
        val configJsonForTheme = payload?.configJson
        // The display style is read from the raw JSON string, which may be null, because
        // paywallConfig is not parsed until much later.
        val displayStyleForTheme = MobileDisplayHelper.extractDisplayStyle(configJsonForTheme)

        // setTheme has to run before super.onCreate so the window is created with the chosen
        // translucency. That is why the payload is fetched before anything else in this method.
        if (MobileDisplayHelper.needsTranslucentTheme(displayStyleForTheme)) {
            setTheme(R.style.SelraTor_Translucent)
        } else {
            setTheme(R.style.SelraTor_Opaque)
        }

        // Everything above this call works only on the Intent and the payload. Nothing here may
        // touch views or the window.
        super.onCreate(savedInstanceState)

        // Set up the window to be edge-to-edge with transparent system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Transparent bars combined with decorFitsSystemWindows false let the content draw behind
        // the status and navigation bars. The modal wrappers in renderNative fill that area with
        // their scrim.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // The navigation bar color is set only from API 27 (O_MR1) onward. Older versions keep the
        // theme's navigation bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
        }

        try {
            // Get paywall configuration from the in-memory handoff (Intent extras only carry a key)
            val configJson = configJsonForTheme
            // This finish runs before paywallConfig is assigned, which is why finish guards its
            // transition code with isInitialized.
            if (configJson == null) {
                android.util.Log.e(TAG, "No paywall config provided in intent")
                finish()
                return
            }

            // Get logging and debug overlay flags from intent
            enableLogging = intent.getBooleanExtra(EXTRA_ENABLE_LOGGING, false)
            showParityDebugOverlay = intent.getBooleanExtra(EXTRA_SHOW_PARITY_DEBUG, false)

            // Diagnostic: Verify zero-normalization path
            if (enableLogging) {
                android.util.Log.d(TAG, "Received config JSON length: ${configJson.length}")
                android.util.Log.d(TAG, "containsLayoutDirection: ${configJson.contains("\"direction\"")}")
                android.util.Log.d(TAG, "containsHorizontal: ${configJson.contains("\"direction\":\"horizontal\"")}")
            }

            // Store raw config JSON for PostPurchaseActionExecutor and event bus subscriptions
            rawConfigJson = configJson

            // Subscribe to subscription change events — show Toast + execute postPurchaseAction.
            val subChangeHandler: (SelraTorEventBus.Event) -> Unit = { event ->
                runOnUiThread {
                    // A missing or non-string new_product_id becomes an empty string. On an
                    // upgrade the Toast then ends right after "to".
                    val newProductId = event.properties["new_product_id"] as? String ?: ""
                    if (enableLogging) android.util.Log.i(TAG, "${event.type} → firing PostPurchaseActionExecutor + Toast (newProductId='$newProductId')")
                    // runOnUiThread puts the Toast and the executor on the main thread whatever
                    // thread publishes the event. Both completion events share this handler: any
                    // type other than upgrade_subscription_completed gets the downgrade message.
                    Toast.makeText(
                        this@PaywallActivity,
                        if (event.type == "upgrade_subscription_completed") "Subscription upgraded to $newProductId" else "Downgrade scheduled — applies at next renewal",
                        Toast.LENGTH_SHORT
                    ).show()
                    // start never sets this extra, so the id is an empty string unless the
                    // launching Intent carried one.
                    val effectivePaywallId = intent.getStringExtra("paywall_id") ?: ""
                    // Reads rawConfigJson at event time and passes null as the third argument, a
                    // dismissal callback and this activity's lifecycleScope. handlePurchase makes
                    // the same call after a direct purchase succeeds.
                    PostPurchaseActionExecutor.execute(
                        rawConfigJson,
                        this@PaywallActivity,
                        null,
                        { SelraTor.getCurrentPresentationHandler()?.onDismiss?.invoke(effectivePaywallId) },
                        lifecycleScope
                    )
                }
            }
            // Failure events only show a Toast. Unlike completions, they run no post-purchase
            // action and do not dismiss the paywall.
            val subChangeErrorHandler: (SelraTorEventBus.Event) -> Unit = { event ->
                runOnUiThread {
                    // The suffix is added only for a non-empty error string. For example, error
                    // "timeout" gives "Subscription change failed: timeout", and no error gives
                    // "Subscription change failed".
                    val error = event.properties["error"] as? String ?: ""
                    Toast.makeText(
                        this@PaywallActivity,
                        "Subscription change failed${if (error.isNotEmpty()) ": $error" else ""}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // The four IDs returned by subscribe are kept so onDestroy can release each one.
            // Subscribing happens before parsing, so a parse failure below still leaves these
            // registered until onDestroy runs after finish.
            subChangeSubscriptionIds = listOf(
                SelraTorEventBus.subscribe("upgrade_subscription_completed", subChangeHandler),
                SelraTorEventBus.subscribe("downgrade_subscription_completed", subChangeHandler),
                SelraTorEventBus.subscribe("upgrade_subscription_failed", subChangeErrorHandler),
                SelraTorEventBus.subscribe("downgrade_subscription_failed", subChangeErrorHandler)
            )

            // Parse paywall configuration
            val gson = GsonFactory.create()
            // Diagnostic: validate normalized configJson against typed PaywallConfiguration fields before parsing
            NormalizedToTyped.validateAndLog(configJson)
            // First parse, of the unresolved config. Routing reads wallNatWebConfig from it, and
            // VariableResolver takes it as input before placeholders are substituted.
            paywallConfig = gson.fromJson(configJson, PaywallConfiguration::class.java)

            // Deserialize offering if provided
            val offeringJson = payload?.offeringJson
            // With no offeringJson the offering stays null. That later selects
            // VariableResolver.withDeviceInfo and skips the WebView package merge.
            if (offeringJson != null) {
                offering = gson.fromJson(offeringJson, Offering::class.java)
                if (enableLogging) {
                    android.util.Log.d(TAG, "Offering loaded: ${offering?.identifier} with ${offering?.packages?.size ?: 0} packages")
                }
            }

            // Deserialize runtime params if provided
            val paramsJson = payload?.paramsJson
            if (paramsJson != null) {
                // If Gson returns null for the params JSON, the elvis keeps runtimeParams as an
                // empty map rather than null.
                runtimeParams = gson.fromJson(
                    paramsJson,
                    object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type
                ) ?: emptyMap()
                if (enableLogging) {
                    android.util.Log.d(TAG, "Runtime params loaded: ${runtimeParams.keys}")
                }
            }

            // Deserialize trial eligibility if provided
            val trialEligibilityJson = payload?.trialEligibilityJson
            if (trialEligibilityJson != null) {
                // Unlike params, a null parse result is stored as null here, and the renderer
                // receives it that way.
                trialEligibility = gson.fromJson(
                    trialEligibilityJson,
                    object : com.google.gson.reflect.TypeToken<Map<String, TrialEligibility>>() {}.type
                )
                if (enableLogging) {
                    android.util.Log.d(TAG, "Trial eligibility loaded for ${trialEligibility?.size ?: 0} products")
                }
            }

            // Determine render strategy:
            // - Primary: from parsed wallNatWebConfig
            // - Fallback: try parsing raw JSON for renderStrategy field
            // - Default: "native"
            val renderStrategy = paywallConfig.wallNatWebConfig?.renderStrategy ?: try {
                // Consulted only when the typed model has no renderStrategy. It accepts both the
                // camelCase and the snake_case object key, with camelCase taking priority.
                val rawJson = JSONObject(configJson)
                val wallNatConfig = rawJson.optJSONObject("wallNatWebConfig")
                    ?: rawJson.optJSONObject("wall_nat_web_config")
                // If the object exists but has no renderStrategy, the result is native, and with
                // no such object at all it is native too. optString turns a non-string value into
                // its string form, which then rarely equals "webview".
                wallNatConfig?.optString("renderStrategy", "native") ?: "native"
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Failed to parse renderStrategy from raw config; defaulting to native: ${e.message}")
                "native"
            }

            // Logged without the enableLogging check. The final flag reports whether the typed
            // value was null, not whether the raw JSON actually held a strategy.
            android.util.Log.d(TAG, "Resolved renderStrategy=$renderStrategy (model=${paywallConfig.wallNatWebConfig?.renderStrategy}, rawJson fallback used=${paywallConfig.wallNatWebConfig?.renderStrategy == null})")

            // Dynamic values are resolved only for native rendering. The WebView path sends the
            // unresolved configJson onward.
            if (renderStrategy != "webview") {
                try {
                    // Device info from DeviceManager feeds both resolver variants as a source of
                    // variables.
                    val deviceInfo = DeviceManager(this).getDeviceInfo()
                    // The offering-based resolver is used only when the offering has at least one
                    // package. The literal 0 is passed as its third argument.
                    val resolver = if (offering != null && (offering?.packages?.isNotEmpty() == true)) {
                        VariableResolver.withOffering(paywallConfig, offering!!, 0, trialEligibility, deviceInfo, paywallConfig.appStoreIntegration, runtimeParams)
                    } else {
                        VariableResolver.withDeviceInfo(paywallConfig, deviceInfo, runtimeParams)
                    }
                    // Placeholders are replaced in the raw JSON text and the result is parsed
                    // again, replacing the first parse. On any exception the first parse stays in
                    // paywallConfig and only a warning is logged.
                    val resolvedJson = DynamicValuesRenderResolver.resolveConfigJson(configJson, resolver.variables)
                    paywallConfig = gson.fromJson(resolvedJson, PaywallConfiguration::class.java)
                    if (enableLogging) {
                        android.util.Log.d(TAG, "Render-time Dynamic Values resolved (${resolver.variables.size} vars)")
                    }
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "Render-time Dynamic Values resolution failed; using unresolved config: ${e.message}")
                }
            }

            // Inject packages from offering when config has no packages of its own.
            // Only needed for native path.
            if (renderStrategy != "webview") {
                // The before and after counts only feed the log line below. ensurePackagesInjected
                // returns the configuration to use whether or not it added packages.
                val packagesBefore = paywallConfig.packages?.size ?: 0
                // Runs after dynamic-value resolution, so injected packages are not themselves
                // passed through the resolver.
                paywallConfig = PackageInfoMapper.ensurePackagesInjected(paywallConfig, offering)
                val packagesAfter = paywallConfig.packages?.size ?: 0

                if (enableLogging && packagesAfter != packagesBefore) {
                    android.util.Log.d(TAG, "Injected $packagesAfter packages from offering into configuration (native path)")
                }
            }

            // Apply display style configuration to customize modal presentation
            // IMPORTANT: This must be called AFTER paywallConfig is initialized
            MobileDisplayHelper.applyDisplayStyle(this, paywallConfig.mobileDisplay, enableLogging)

            // Runs after applyDisplayStyle, so the summary reflects the final paywallConfig that
            // renderNative will use.
            if (enableLogging) {
                android.util.Log.d(TAG, "=== PaywallActivity Routing ===")
                android.util.Log.d(TAG, "  Paywall: ${paywallConfig.name}")
                android.util.Log.d(TAG, "  Components: ${paywallConfig.components.size}")
                android.util.Log.d(TAG, "  renderStrategy: $renderStrategy")
                android.util.Log.d(TAG, "  displayStyle: ${paywallConfig.mobileDisplay?.displayStyle ?: "default"}")
                android.util.Log.d(TAG, "  showParityDebugOverlay: $showParityDebugOverlay")
                android.util.Log.d(TAG, "  OAuth providers: ${paywallConfig.oauthProviders?.hasAnyProvider() ?: false}")
                android.util.Log.d(TAG, "  Offering: ${offering?.identifier ?: "none"}")
                android.util.Log.d(TAG, "  Packages injected: ${paywallConfig.packages?.size ?: 0}")
            }

            // Diagnostic: log host-side offering content before rendering
            android.util.Log.d(TAG, "offering=${offering?.identifier ?: "null"}, offeringPackages=${offering?.packages?.size ?: 0}")
            // Logged on every run regardless of enableLogging, one line per package. The source is
            // Store when a store product exists, otherwise Backend or None.
            offering?.packages?.forEach { pkg ->
                val source = when {
                    pkg.storeProduct != null -> "Store"
                    pkg.backendProduct != null -> "Backend"
                    else -> "None"
                }
                android.util.Log.d(TAG, "  pkg=${pkg.identifier} source=$source name=${pkg.storeProduct?.title ?: pkg.backendProduct?.displayName ?: "?"}")
            }

            // Route by render strategy
            when (renderStrategy) {
                "webview" -> {
                    android.util.Log.d(TAG, "Routing to WebView renderer (ZERO NORMALIZATION)")
                    android.util.Log.d(TAG, "configJson has 'configurations': ${configJson.contains("\"configurations\"")}")
                    android.util.Log.d(TAG, "offering: ${offering?.identifier ?: "null"}, packages: ${offering?.packages?.size ?: 0}")

                    // Inject resolved offering packages into the config JSON's canonical "packages" field
                    // for the web renderer.
                    val finalConfigJson = if (offering != null && offering!!.packages.isNotEmpty()) {
                        // The merge runs only when an offering has packages. The built array
                        // replaces any packages key the config already had.
                        try {
                            // Parsed from configJson, the unresolved string. The dynamic-values
                            // output exists only on the native path.
                            val jsonObj = JSONObject(configJson)
                            val packagesArray = JSONArray()
                            offering!!.packages.forEach { pkg ->
                                val pkgJson = JSONObject()
                                // Each field prefers the store product, then the backend product,
                                // then a default. A package with neither gets its identifier as
                                // name and product id, price 0.0, and empty strings for price
                                // text, period and description.
                                val displayName = pkg.storeProduct?.title
                                    ?: pkg.backendProduct?.displayName
                                    ?: pkg.identifier
                                // The takeIf sits after both sources, so an empty store productId
                                // does not fall through to the backend id; it goes straight to
                                // pkg.identifier.
                                val productId = (pkg.storeProduct?.productId
                                    ?: pkg.backendProduct?.productIdentifier)
                                    ?.takeIf { it.isNotEmpty() }
                                    ?: pkg.identifier
                                // Numeric price: the store price, else the backend priceUsd, else
                                // 0.0. It is written as price_usd in both the package and its
                                // nested product.
                                val priceUsd = pkg.storeProduct?.price ?: pkg.backendProduct?.priceUsd ?: 0.0
                                // Backend-only prices get a leading dollar sign and two decimals.
                                // For example, 9.5 becomes $9.50, and without either price the
                                // string is empty.
                                val priceString = pkg.storeProduct?.priceString
                                    ?: pkg.backendProduct?.priceUsd?.let { "$${String.format(java.util.Locale.US, "%.2f", it)}" }
                                    ?: ""
                                // A store period is written as its value plus the lower-cased unit
                                // name. For example, value 1 with a unit named MONTH gives "1
                                // month". Otherwise the backend string is used as is.
                                val subscriptionPeriod = pkg.storeProduct?.subscriptionPeriod?.let { period ->
                                    "${period.value} ${period.unit.name.lowercase()}"
                                } ?: pkg.backendProduct?.subscriptionPeriod ?: ""
                                val description = pkg.storeProduct?.description ?: pkg.backendProduct?.description ?: ""

                                // Top-level fields
                                pkgJson.put("identifier", pkg.identifier)
                                // Most keys are written in both camelCase and snake_case so either
                                // spelling can be read. price holds the formatted string, the same
                                // as priceString, while price_usd holds the number.
                                pkgJson.put("packageType", pkg.packageType.name.lowercase())
                                pkgJson.put("package_type", pkg.packageType.name.lowercase())
                                pkgJson.put("displayOrder", pkg.displayOrder)
                                pkgJson.put("display_order", pkg.displayOrder)
                                pkgJson.put("productId", productId)
                                pkgJson.put("displayName", displayName)
                                pkgJson.put("display_name", displayName)
                                pkgJson.put("price", priceString)
                                pkgJson.put("price_usd", priceUsd)
                                pkgJson.put("priceString", priceString)
                                pkgJson.put("period", subscriptionPeriod)
                                pkgJson.put("subscription_period", subscriptionPeriod)
                                pkgJson.put("description", description)

                                // Nested product object
                                val productJson = JSONObject()
                                // The nested product repeats the same values under snake_case keys
                                // only, with product_identifier carrying the resolved productId.
                                productJson.put("product_identifier", productId)
                                productJson.put("display_name", displayName)
                                productJson.put("price_usd", priceUsd)
                                productJson.put("subscription_period", subscriptionPeriod)
                                productJson.put("description", description)
                                pkgJson.put("product", productJson)

                                // Carry the backend display price and product kind into the package
                                // and its nested product.
                                pkg.backendProduct?.displayPriceString?.takeIf { it.isNotBlank() }?.let {
                                    // Added to both objects only for a non-blank backend display
                                    // price. product_kind below goes on the package only, and only
                                    // when non-null.
                                    pkgJson.put("display_price_string", it)
                                    productJson.put("display_price_string", it)
                                }
                                pkg.backendProduct?.productKind?.let { pkgJson.put("product_kind", it) }

                                packagesArray.put(pkgJson)
                                if (enableLogging) {
                                    val source = when {
                                        pkg.storeProduct != null -> "Store"
                                        pkg.backendProduct != null -> "Backend"
                                        else -> "Default"
                                    }
                                    android.util.Log.d(TAG, "Package ${pkg.identifier}: source=$source, displayName=$displayName, price=$priceUsd")
                                }
                            }
                            // put overwrites an existing packages entry instead of appending to
                            // it.
                            jsonObj.put("packages", packagesArray)
                            android.util.Log.d(TAG, "Merged ${packagesArray.length()} packages into canonical JSON via raw JSON surgery")
                            jsonObj.toString()
                        } catch (e: Exception) {
                            // Any failure while parsing or building falls back to the unmodified
                            // configJson, so the route to the WebView still goes ahead.
                            android.util.Log.e(TAG, "Failed to merge packages into JSON, using raw configJson", e)
                            configJson
                        }
                    } else {
                        android.util.Log.d(TAG, "No offering packages to merge, using raw configJson")
                        configJson
                    }

                    // The flag is enableLogging OR the overlay flag, the same expression used for
                    // showDebugOverlay on the native path. finish then closes this activity so
                    // only the WebView activity remains, and the return keeps renderNative from
                    // running.
                    WebViewPaywallActivity.startWithJson(this@PaywallActivity, finalConfigJson, enableLogging || showParityDebugOverlay)
                    finish()
                    return
                }
                "auto", "intelligent" -> {
                    // These strategies should be resolved by the editor before export.
                    // If they arrive as raw values at runtime, warn and fall back to native rendering.
                    android.util.Log.w(TAG, "Received unresolved '$renderStrategy' renderStrategy - should be resolved by editor. Falling back to native.")
                    // auto and intelligent take exactly the same path as the else branch, apart
                    // from the warning.
                    renderNative()
                }
                else -> {
                    // Route to native renderer using pure Compose
                    android.util.Log.d(TAG, "Routing to Native Compose renderer")
                    renderNative()
                }
            }
        } catch (e: Exception) {
            // Failures from Gson parsing, JSON handling or renderNative all end here with a long
            // Toast and finish.
            android.util.Log.e(TAG, "Failed to initialize PaywallActivity", e)
            e.printStackTrace()
            Toast.makeText(this, "Failed to load paywall: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Render native paywall using Jetpack Compose.
     */
    private fun renderNative() {
        // Set up back press handler based on display style
        MobileDisplayHelper.setupBackPressHandler(
            activity = this,
            mobileDisplay = paywallConfig.mobileDisplay,
            enableLogging = enableLogging
        ) {
            // The back handler comes from MobileDisplayHelper and ends in finish, which also
            // applies the exit transition for the display style.
            finish()
        }

        // Clear any stale state from previous paywall sessions
        // This ensures fresh state for each paywall presentation
        PaywallStateManager.clearAll()
        // Both stores are shared state that resolveProductIdentifier reads. Clearing them before
        // setContent keeps a selection left from an earlier paywall from picking this one's
        // product.
        ProductSelectionBridge.clearAll()

        // Content layout params for sizing modal presentations
        val contentParams = MobileDisplayHelper.getContentLayoutParams(
            display = paywallConfig.mobileDisplay
        )

        // contentParams and paywallConfig are captured once here. A later change to paywallConfig
        // would not appear unless recomposition reads the property again.
        setContent {
            // Content wrapped based on display style for modal presentations
            val displayStyle = paywallConfig.mobileDisplay?.displayStyle ?: "full_screen"

            // Stable callbacks to prevent unnecessary recompositions
            val stableOnClose = remember { { finish() } }
            // remember keeps the same lambda instances across recompositions, so PaywallScreen
            // receives unchanged callback parameters and can skip work.
            val stableOnPurchase = remember { { productId: String -> handlePurchase(productId) } }
            val stableOnOAuth = remember { { result: OAuthResult -> handleOAuth(result) } }

            // Scrim (backdrop) dismiss behavior: if scrim_dismissable, tapping backdrop calls onClose
            val scrimModifier = if (contentParams.scrimDismissable) {
                // indication null removes the ripple from the backdrop. When scrimDismissable is
                // set, a tap anywhere outside the inner card closes the paywall.
                Modifier.clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) { stableOnClose() }
            } else {
                // Without scrimDismissable the backdrop is still drawn but ignores taps.
                Modifier
            }

            // Render with appropriate wrapper based on display style
            when (displayStyle) {
                "sheet" -> {
                    // Sheet style: bottom-aligned with rounded top corners, customizable height
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f))
                            .then(scrimModifier),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        // fillMaxHeight takes maxHeightPercent as a fraction of the available
                        // height. For example, 0.6f gives a sheet 60% tall, held at the bottom by
                        // the parent's BottomCenter alignment.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(contentParams.maxHeightPercent)
                                .clip(
                                    RoundedCornerShape(
                                        topStart = contentParams.cornerRadiusDp.dp,
                                        topEnd = contentParams.cornerRadiusDp.dp
                                    )
                                )
                                .background(Color.White)
                                .clickable(
                                    indication = null,
                                    interactionSource = remember { MutableInteractionSource() }
                                ) { /* Prevent click through to backdrop */ },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // All four branches pass identical arguments and only the wrapper
                            // differs, so a new PaywallScreen parameter has to be added in each
                            // branch.
                            PaywallScreen(
                                configuration = paywallConfig,
                                offering = offering,
                                trialEligibility = trialEligibility,
                                onDismiss = stableOnClose,
                                onPurchase = stableOnPurchase,
                                onOAuthResult = stableOnOAuth,
                                enableLogging = enableLogging || showParityDebugOverlay,
                                baseConfigJson = rawConfigJson,
                                params = runtimeParams
                            )
                        }
                    }
                }
                "overlay_popup" -> {
                    // Overlay popup: centered with max width/height and full rounded corners
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f))
                            .then(scrimModifier),
                        contentAlignment = Alignment.Center
                    ) {
                        // Width defaults to 80% when maxWidthPercent is null. Corners are rounded
                        // on all four sides, unlike the sheet's top-only corners.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(contentParams.maxWidthPercent ?: 0.8f)
                                .fillMaxHeight(contentParams.maxHeightPercent)
                                .clip(RoundedCornerShape(contentParams.cornerRadiusDp.dp))
                                .background(Color.White)
                                .clickable(
                                    indication = null,
                                    interactionSource = remember { MutableInteractionSource() }
                                ) { /* Prevent click through to backdrop */ },
                            contentAlignment = Alignment.TopStart
                        ) {
                            PaywallScreen(
                                configuration = paywallConfig,
                                offering = offering,
                                trialEligibility = trialEligibility,
                                onDismiss = stableOnClose,
                                onPurchase = stableOnPurchase,
                                onOAuthResult = stableOnOAuth,
                                enableLogging = enableLogging || showParityDebugOverlay,
                                baseConfigJson = rawConfigJson,
                                params = runtimeParams
                            )
                        }
                    }
                }
                "side_drawer" -> {
                    // Side drawer: anchored to the start side with rounded end corners
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.4f))
                            .then(scrimModifier),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // With no maxWidthPercent the drawer is a fixed 300dp wide. Only the end
                        // corners are rounded because the start edge is flush with the screen, and
                        // its scrim is lighter at 0.4 alpha.
                        Box(
                            modifier = Modifier
                                .then(
                                    if (contentParams.maxWidthPercent != null)
                                        Modifier.fillMaxWidth(contentParams.maxWidthPercent!!)
                                    else
                                        Modifier.width(300.dp)
                                )
                                .fillMaxHeight()
                                .clip(
                                    RoundedCornerShape(
                                        topEnd = contentParams.cornerRadiusDp.dp,
                                        bottomEnd = contentParams.cornerRadiusDp.dp
                                    )
                                )
                                .background(Color.White)
                                .clickable(
                                    indication = null,
                                    interactionSource = remember { MutableInteractionSource() }
                                ) { /* Prevent click through to backdrop */ },
                            contentAlignment = Alignment.TopStart
                        ) {
                            PaywallScreen(
                                configuration = paywallConfig,
                                offering = offering,
                                trialEligibility = trialEligibility,
                                onDismiss = stableOnClose,
                                onPurchase = stableOnPurchase,
                                onOAuthResult = stableOnOAuth,
                                enableLogging = enableLogging || showParityDebugOverlay,
                                baseConfigJson = rawConfigJson,
                                params = runtimeParams
                            )
                        }
                    }
                }
                else -> {
                    // Full screen or other presentations - no wrapper needed
                    PaywallScreen(
                        configuration = paywallConfig,
                        offering = offering,
                        trialEligibility = trialEligibility,
                        onDismiss = stableOnClose,
                        onPurchase = stableOnPurchase,
                        onOAuthResult = stableOnOAuth,
                        enableLogging = enableLogging || showParityDebugOverlay,
                        baseConfigJson = rawConfigJson,
                        params = runtimeParams
                    )
                }
            }
        }
    }

    /**
     * Resolve the actual product identifier from a component ID or package index.
     *
     * When a button triggers a purchase, it may pass:
     * - A component ID like "comp-1234567890"
     * - An empty string (default purchase action)
     * - A package identifier
     *
     * This method resolves the real product identifier using:
     * 1. ProductSelectionBridge
     * 2. selected_product_id state from PaywallStateManager
     * 3. Offering packages (selected index, else first)
     * 4. Config packages (selected index, else first)
     *
     * @param rawProductId The raw product_id from the button action value
     * @return A resolved product identifier, or null if no product can be determined
     */
    private fun resolveProductIdentifier(rawProductId: String): String? {
        // 1. Try ProductSelectionBridge
        val bridgeResolved = ProductSelectionBridge.resolveProductId(rawProductId)
        // The bridge mapping wins over any selection state. A raw id it can resolve returns at
        // once, without reading PaywallStateManager.
        if (bridgeResolved != null) {
            android.util.Log.d(TAG, "Resolved via registry: $rawProductId → $bridgeResolved")
            return bridgeResolved
        }

        // 2. Try selected_product_id state from PaywallStateManager
        val selectedId = PaywallStateManager.getState<Any?>("selected_product_id") as String?
        if (!selectedId.isNullOrEmpty()) {
            android.util.Log.d(TAG, "Resolved via PaywallStateManager selected_product_id: $rawProductId → $selectedId")
            return selectedId
        }

        // Selected index from PaywallStateManager (e.g. "plan-selection.selectedIndex"); the last match wins
        val resolveActiveSelectedIndex: () -> Int = {
            var activeIndex = 0
            PaywallStateManager.getAllState()?.forEach { (key, value) ->
                if (key.endsWith(".selectedIndex") && value is Number) {
                    // Only Number values count, truncated by toInt. With several matching keys,
                    // the one visited last in getAllState's iteration order is used; with none, or
                    // with null state, the index is 0.
                    activeIndex = value.toInt()
                }
            }
            activeIndex
        }

        // 3. Fall back to offering packages
        val pkgs = offering?.packages
        if (!pkgs.isNullOrEmpty()) {
            val selectedIndex = resolveActiveSelectedIndex()
            // An out-of-range index falls back to the first package. For example, index 3 with two
            // packages uses package 0.
            val selectedPkg = pkgs.getOrNull(selectedIndex) ?: pkgs.first()
            // Store id first, then backend id. If the chosen package has neither, resolution moves
            // on to the config packages rather than trying another offering package.
            val productId = selectedPkg.storeProduct?.productId
                ?: selectedPkg.backendProduct?.productIdentifier

            if (productId != null) {
                android.util.Log.d(TAG, "Resolved via offering index $selectedIndex: $rawProductId → $productId")
                return productId
            }
        }

        // 4. Fall back to config packages (from PaywallConfiguration)
        val configPkgs = paywallConfig.packages
        if (!configPkgs.isNullOrEmpty()) {
            val selectedIndex = resolveActiveSelectedIndex()
            // The same selected index is reused here as for the offering list.
            val selectedPkg = configPkgs.getOrNull(selectedIndex) ?: configPkgs.first()
            val productId = selectedPkg.productId
            // Unlike the offering branch, an empty config productId is rejected here as well as a
            // null one.
            if (!productId.isNullOrEmpty()) {
                android.util.Log.d(TAG, "Resolved via config packages index $selectedIndex: $rawProductId → $productId")
                return productId
            }
        }

        android.util.Log.e(TAG, "Failed to resolve product identifier for: $rawProductId")
        // A null result makes handlePurchase skip the purchase and show a Toast.
        return null
    }

    /**
     * Normalizes the id first. It then either returns the id as a plain result when SelraTor is not
     * configured, or runs the purchase and reports the outcome through setResult.
     */
    private fun handlePurchase(productId: String) {
        // Resolve actual product identifier - component IDs like "comp-1234567890" are not
        // valid store product identifiers and must be resolved from the offering/config.
        val actualProductId = if (productId.startsWith("comp-") || productId.isBlank()) {
            // Only blank ids and ids starting with comp- are resolved. Any other string, including
            // a package identifier, goes to the store unchanged.
            val resolved = resolveProductIdentifier(productId)
            if (resolved == null) {
                android.util.Log.e(TAG, "Cannot purchase: failed to resolve product identifier from '$productId'. No offering packages available.")
                Toast.makeText(this, "Unable to identify product for purchase", Toast.LENGTH_SHORT).show()
                return
            }
            android.util.Log.i(TAG, "Resolved component ID → product identifier: $productId → $resolved")
            resolved
        } else {
            productId
        }

        // Check if SelraTor SDK is configured for direct purchase
        if (!SelraTor.isConfigured) {
            android.util.Log.w(TAG, "SelraTor not configured — falling back to result-only purchase")
            val result = Intent().apply {
                putExtra(EXTRA_PRODUCT_ID, actualProductId)
            }
            // With the SDK unconfigured, RESULT_OK and the product id are returned with no
            // purchase made, leaving the transaction to whoever reads the result.
            setResult(Activity.RESULT_OK, result)
            finish()
            return
        }

        // Execute purchase through the SelraTor SDK
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed
            // before purchaseProduct returns.
            val purchaseResult = SelraTor.purchaseProduct(this@PaywallActivity, actualProductId)
            when (purchaseResult) {
                is io.selrator.core.models.SelraTorResult.Success -> {
                    // Execute postPurchaseAction if configured
                    PostPurchaseActionExecutor.execute(
                        rawConfigJson,
                        this@PaywallActivity,
                        null,
                        {
                            // Read inside the callback, so the id comes from this activity's
                            // Intent at dismissal time.
                            val effectivePaywallId = intent.getStringExtra("paywall_id") ?: ""
                            // Dispatch dismissal to the presentation handler
                            SelraTor.getCurrentPresentationHandler()?.onDismiss?.invoke(effectivePaywallId)
                        },
                        lifecycleScope
                    )

                    // resolve decides whether this activity closes itself. Only a null resolution
                    // sets RESULT_OK and finishes; otherwise no result is set here and the
                    // activity stays open.
                    val intentWithAction = PostPurchaseActionExecutor.resolve(rawConfigJson)
                    if (intentWithAction == null) {
                        // No post-purchase action — return product ID to caller
                        val result = Intent().apply {
                            putExtra(EXTRA_PRODUCT_ID, actualProductId)
                        }
                        setResult(Activity.RESULT_OK, result)
                        finish()
                    }
                }
                is io.selrator.core.models.SelraTorResult.Error -> {
                    android.util.Log.e(TAG, "Purchase failed: ${purchaseResult.error.message}")
                    // Post error result so caller can inspect failure reason
                    val errorResult = Intent().apply {
                        putExtra(EXTRA_PRODUCT_ID, actualProductId)
                        putExtra("purchase_error", purchaseResult.error.message)
                    }
                    // Failures return RESULT_CANCELED with the product id and the purchase_error
                    // message, and the paywall is always closed.
                    setResult(Activity.RESULT_CANCELED, errorResult)
                    finish()
                }
            }
        }
    }

    /**
     * Handle OAuth result and return it via Activity result.
     * This provides full control to the caller for route-specific handling.
     */
    private fun handleOAuth(result: OAuthResult) {
        android.util.Log.d(TAG, "OAuth result received: provider=${result.provider}, success=${result.success}")

        // Notify any registered callback
        oauthResultCallback?.invoke(result)

        // Only a successful result calls setResult. Failures reach the callback only and leave any
        // earlier result in place.
        if (result.success) {
            val resultIntent = Intent().apply {
                putExtra(EXTRA_OAUTH_PROVIDER, result.provider.name)
                putExtra(EXTRA_OAUTH_USER_ID, result.userId)
                putExtra(EXTRA_OAUTH_EMAIL, result.email)
                putExtra(EXTRA_OAUTH_NAME, result.name)
                putExtra(EXTRA_OAUTH_ID_TOKEN, result.idToken)
            }
            // The result code is the custom RESULT_OAUTH_SUCCESS, not RESULT_OK, so callers must
            // check for that code to read the OAuth extras.
            setResult(RESULT_OAUTH_SUCCESS, resultIntent)
        }
        // Note: We don't finish here - let the caller decide what to do next
    }

    /**
     * Handle key events for game controller support.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Try to find scrollable content
        val rootView = window.decorView.findViewById<View>(android.R.id.content)
        // The view tree is searched again on every key event, depth first from the content root.
        // The result may be null.
        val scrollView = findScrollableView(rootView)

        // DPAD select buys the selected product through handlePurchase, as a purchase tap does.
        val handled = MobileDisplayHelper.handleGameControllerKeyEvent(
            event = event,
            mobileDisplay = paywallConfig.mobileDisplay,
            enableLogging = enableLogging,
            scrollView = scrollView,
            onDpadSelect = {
                // Trigger purchase on DPAD center; a blank id resolves the current selection
                handlePurchase("")
            },
            onBackPressed = {
                finish()
            }
        )

        // Events the helper does not handle go to the default dispatch, which keeps normal
        // keyboard and back handling.
        return if (handled) true else super.dispatchKeyEvent(event)
    }

    /**
     * Find a scrollable view in the hierarchy.
     */
    private fun findScrollableView(root: View?): View? {
        // The search is pre-order and depth first: the first ScrollView or NestedScrollView found
        // is returned, so an outer scroller wins over any nested inside it.
        if (root == null) return null

        // Check if this view is scrollable
        if (root is ScrollView || root is NestedScrollView) {
            return root
        }

        // Recursively search children
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val child = findScrollableView(root.getChildAt(i))
                if (child != null) return child
            }
        }

        // Reached for leaf views that do not scroll and for groups with no scrollable descendant.
        return null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val handoffKey = intent.getStringExtra(EXTRA_HANDOFF_KEY) ?: return
        startPayload?.let { PaywallStartHandoff.put(it, handoffKey) }
    }

    /**
     * Releases everything this activity registered in global objects: the presentation handler,
     * the event-bus subscriptions and the selection stores, all before super.onDestroy.
     */
    override fun onDestroy() {
        // Clear current presentation handler to prevent stale callbacks
        SelraTor.clearCurrentPresentationHandler()
        // Unsubscribe from subscription change events
        for (subId in subChangeSubscriptionIds) {
            SelraTorEventBus.unsubscribe(subId)
        }
        // Resetting the list makes a second cleanup pass do nothing.
        subChangeSubscriptionIds = emptyList()
        // Clear stale state from this paywall session
        PaywallStateManager.clearAll()
        // Clearing here as well means another reader of these stores finds no selection from this
        // session, even before a new renderNative clears them.
        ProductSelectionBridge.clearAll()
        super.onDestroy()
    }

    override fun finish() {
        // super.finish runs first, and overridePendingTransition after it sets the exit animation
        // for this close.
        super.finish()

        // Apply exit animation based on display style
        if (::paywallConfig.isInitialized) {
            // Only three styles get a custom exit animation; others, including sheet and
            // full_screen, keep the theme default. no_transition passes 0 and 0, so no animation
            // plays.
            when (paywallConfig.mobileDisplay?.displayStyle) {
                "no_transition" -> overridePendingTransition(0, 0)
                "side_drawer" -> overridePendingTransition(0, android.R.anim.slide_out_right)
                "push_navigation" -> overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            }
        }
    }

    /**
     * Set callback for OAuth results.
     * This allows route-specific handling of OAuth callbacks.
     */
    fun setOAuthResultCallback(callback: (OAuthResult) -> Unit) {
        // Replaces any earlier callback. handleOAuth calls it for both successful and failed
        // results, before any setResult.
        this.oauthResultCallback = callback
    }
}
