/*
 * Renders a button as a stack container with a tap handler. ButtonContainer first derives an
 * action string through extractButtonAction. For a childless button, it then builds a text child
 * from the first non-empty label property. It attaches a default TapBehavior wrapping that action
 * when the component has none. The resulting component goes through
 * ComponentView.resolveTapModifier and is drawn by StackContainer, at half alpha when disabled.
 */
package io.selrator.compose.ui.containers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import io.selrator.compose.ui.ColorHelper
import io.selrator.compose.ui.ComponentView
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.TapAction
import io.selrator.core.models.TapBehavior

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

private const val TAG = "ButtonContainer"

/**
 * Button container - child container with tap action support
 *
 * Used for components like Button that act as containers but need
 * interactive behavior for tap actions like navigation, select, share, etc.
 *
 * Action priority:
 * 1. Unified tapBehavior with action type from tapBehavior.actions[0] (includes deeplink, native_share, etc.)
 * 2. Fallback to legacy buttonAction property if no tapBehavior
 *
 * For buttons with a single text label, synthesizes a child text component
 * from the `label`/`text`/`buttonText` property so the text renders like
 * any other text child.
 */
@Composable
fun ButtonContainer(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    onAction: (action: String, productId: String) -> Unit,
    variableResolver: VariableResolver? = null,
    baseModifier: Modifier = Modifier
) {
    // Extract action from tapBehavior (unified format)
    val action = extractButtonAction(component, variableResolver)
    // A missing "disabled" key counts as enabled; the flag only dims the button here, and the tap
    // modifier is still applied.
    val isDisabled = PrimitiveHelpers.jsonBool(component.properties, "disabled", false)
    val colors = LocalThemeColors.current

    SelraTorLogger.d(TAG, "Button ${component.id}: action=$action, disabled=$isDisabled, children=${component.children?.size ?: 0}")

    // Synthesize a child text component for buttons with a label but no children
    val effectiveComponent = if (component.children.isNullOrEmpty()) {
        // Takes the first non-empty of label, text and buttonText; for example, an empty label
        // with text "Buy" yields "Buy".
        val label = PrimitiveHelpers.jsonString(component.properties, "label", "")
            .ifEmpty { PrimitiveHelpers.jsonString(component.properties, "text", "") }
            .ifEmpty { PrimitiveHelpers.jsonString(component.properties, "buttonText", "") }

        // A childless button with no label keeps its original component and renders an empty
        // stack.
        if (label.isNotEmpty()) {
            // Copy text-related properties from parent to the synthesized text child
            val textProperties = mutableMapOf<String, JsonElement>()
            textProperties["text"] = JsonPrimitive(label)

            // Copy text styling properties from parent
            for (key in listOf("color", "textColor", "fontFamily", "fontSize", "fontWeight", "fontStyle", "letterSpacing", "lineHeight", "textTransform", "textAlign")) {
                // Only keys present on the button are copied, so the text child inherits explicit
                // styling and otherwise uses its own defaults.
                component.properties[key]?.let { textProperties[key] = it }
            }

            // Default text color to the semantic pair of the resolved background:
            // primary foreground when the button has a fill, border color (or foreground) when transparent.
            if (!textProperties.containsKey("color") && !textProperties.containsKey("textColor")) {
                // Only reached when neither color nor textColor was set on the button, so an
                // explicit color always wins over this default.
                val resolvedBg = PropertyResolver.resolveBackgroundColor(component)
                // The button counts as unfilled when the resolver returns null or the literal
                // "transparent" or "clear", compared case-insensitively.
                val isTransparentBg = resolvedBg == null ||
                    resolvedBg.equals("transparent", ignoreCase = true) ||
                    resolvedBg.equals("clear", ignoreCase = true)
                val defaultTextColor = if (isTransparentBg) {
                    // On an unfilled button the text takes the border color, or the theme
                    // foreground when there is no border color; an outlined button with a red
                    // border gets red text.
                    PropertyResolver.resolveBorderColorWithResolved(component)
                        ?: ColorHelper.toHexString(colors.foreground)
                } else {
                    ColorHelper.toHexString(colors.primaryForeground)
                }
                textProperties["color"] = JsonPrimitive(defaultTextColor)
            }

            // The id is the button id plus "_text", so it is the same on every recomposition and
            // distinct from the parent's id.
            val textChild = PaywallComponent(
                id = "${component.id}_text",
                type = "text",
                name = "synthesized_button_text",
                properties = textProperties
            )

            // copy leaves the caller's component untouched; only the local copy gains the child.
            component.copy(children = listOf(textChild))
        } else {
            component
        }
    } else {
        component
    }

    // Synthesize tapBehavior from button action if not already set
    val buttonComponent = if (effectiveComponent.tapBehavior == null) {
        // The synthesized behavior holds one action whose type is the whole extracted string, for
        // example "open_url:" followed by the URL, with a 200 ms shrink animation.
        effectiveComponent.copy(
            tapBehavior = TapBehavior(
                actions = listOf(TapAction(type = action)),
                initialState = true,
                animation = "shrink",
                animationDuration = 200,
                cycleMode = "sequential"
            )
        )
    } else {
        // When tapBehavior already exists it is kept as configured, and the extracted action
        // string is used only in the log line.
        effectiveComponent
    }

    // Resolve tap behavior modifier using the centralized resolver
    val tapModifier = ComponentView.resolveTapModifier(buttonComponent, onAction)

    // Apply disabled alpha, then layer the tap modifier on top
    val buttonModifier = baseModifier
        .alpha(if (isDisabled) 0.5f else 1f)
        .then(tapModifier)

    // Render children using StackContainer
    StackContainer(
        component = buttonComponent,
        configuration = configuration,
        onAction = onAction,
        variableResolver = variableResolver,
        baseModifier = buttonModifier
    )
}

/**
 * Extract the button action from component properties.
 * Checks tapBehavior.actions[0].type first (unified format), then falls back to buttonAction property.
 */
private fun extractButtonAction(component: PaywallComponent, variableResolver: VariableResolver?): String {
    // First check unified tapBehavior
    component.tapBehavior?.actions?.firstOrNull()?.let { firstAction ->
        val actionType = firstAction.type
        // Only the first action is inspected; a null type or "none" falls through to buttonAction
        // as if there were no tapBehavior.
        if (actionType != null && actionType != "none") {
            return when (actionType) {
                "native_share" -> {
                    // With a resolver, variables in the share message are substituted; without one
                    // the raw message is used, and a missing message becomes an empty string.
                    val msg = variableResolver?.resolve(firstAction.shareMessage ?: "") ?: firstAction.shareMessage ?: ""
                    // The title follows a pipe, so message "Hi" with title "Share" gives
                    // "native_share:Hi|Share".
                    if (firstAction.shareTitle != null) "native_share:$msg|${firstAction.shareTitle}"
                    else "native_share:$msg"
                }
                "open_url" -> {
                    val url = firstAction.url ?: ""
                    // An empty or missing URL returns the bare action type with no colon payload;
                    // deeplink below behaves the same way.
                    if (url.isNotEmpty()) "open_url:$url" else actionType
                }
                "copy_to_clipboard" -> {
                    // Unlike open_url, empty clipboard text still yields the prefixed form
                    // "copy_to_clipboard:".
                    val text = variableResolver?.resolve(firstAction.clipboardText ?: "") ?: firstAction.clipboardText ?: ""
                    "copy_to_clipboard:$text"
                }
                "deeplink" -> {
                    val deeplinkUrl = firstAction.url ?: ""
                    if (deeplinkUrl.isNotEmpty()) "deeplink:$deeplinkUrl" else actionType
                }
                else -> actionType
            }
        }
    }

    // Fallback to buttonAction property if no tapBehavior
    val buttonAction = PrimitiveHelpers.jsonString(component.properties, "buttonAction", "")
    // Returned verbatim without variable resolution; when this is empty too, the result is "tap".
    if (buttonAction.isNotEmpty()) return buttonAction

    // Default to 'tap' if no action specified
    return "tap"
}
