/*
 * Renders a paywall icon from its JSON properties. IconComponent reads the icon name, which is a
 * bare string or an object with an Android override, along with the size and colour, and
 * substitutes variables into both names. It then passes the two names to resolveIcon. resolveIcon
 * tries each name first as a drawable resource, then through IconMapper, then through a reflective
 * Material icon lookup, and finally falls back to a text glyph. The ResolvedIcon variant it
 * returns decides which of three render branches runs, and the result is remembered per pair of
 * resolved names.
 */
package io.selrator.compose.ui.primitives

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import io.selrator.compose.icons.IconMapper
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.UnitValueResolver
import io.selrator.compose.ui.rememberViewportDimensions
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.UnitValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolved icon representation
 */
sealed class ResolvedIcon {
    /**
     * resId is returned only after getIdentifier found it and the drawable loaded once against the
     * current theme.
     */
    data class Drawable(val resId: Int, val name: String) : ResolvedIcon()
    data class Material(val imageVector: ImageVector, val name: String) : ResolvedIcon()
    /**
     * Emoji holds a plain text glyph drawn with Text instead of Icon, so its size comes from a
     * font size, not from a size modifier.
     */
    data class Emoji(val char: String) : ResolvedIcon()
}

/**
 * Resolves an icon name to the best available icon representation.
 * Priority: 1. iconNameAndroid drawable resource, 2. iconNameAndroid Material icon,
 *           3. iconName drawable resource, 4. iconName Material icon, 5. Emoji fallback
 */
fun resolveIcon(
    androidOverride: String,
    baseIconName: String,
    context: Context
): ResolvedIcon {
    // 1. Try iconNameAndroid as drawable resource
    if (androidOverride.isNotEmpty()) {
        // getIdentifier looks only in the app's own package and returns 0 when no drawable has
        // that exact name.
        val resId = context.resources.getIdentifier(androidOverride, "drawable", context.packageName)
        if (resId != 0) {
            try {
                // Loading the drawable proves the resource actually inflates with the current
                // theme. A null result or an exception falls through to the Material lookups
                // instead of failing.
                val drawable = ResourcesCompat.getDrawable(context.resources, resId, context.theme)
                if (drawable != null) {
                    return ResolvedIcon.Drawable(resId, androidOverride)
                }
            } catch (e: Exception) {
                // Fall through
            }
        }
        // 2. Try iconNameAndroid as Material icon
        IconMapper.getMaterialIcon(androidOverride)?.let {
            // The unresolved override name is kept and later used as the content description.
            return ResolvedIcon.Material(it, androidOverride)
        }
        // Fallback: try dynamic material icon lookup
        findMaterialIconByName(androidOverride)?.let {
            // Reached only when IconMapper has no entry, so the fixed mapping always takes
            // precedence over the reflective search.
            return ResolvedIcon.Material(it, androidOverride)
        }
    }

    // 3. Try iconName as drawable resource
    if (baseIconName.isNotEmpty()) {
        // Reached when the override is empty or every override lookup failed. For example, an
        // override "ic_custom" with no drawable or Material match falls through to base name
        // "Star", which is tried the same three ways.
        val resId = context.resources.getIdentifier(baseIconName, "drawable", context.packageName)
        if (resId != 0) {
            try {
                val drawable = ResourcesCompat.getDrawable(context.resources, resId, context.theme)
                if (drawable != null) {
                    return ResolvedIcon.Drawable(resId, baseIconName)
                }
            } catch (e: Exception) {
                // Fall through
            }
        }
        // 4. Try iconName as Material icon
        IconMapper.getMaterialIcon(baseIconName)?.let {
            return ResolvedIcon.Material(it, baseIconName)
        }
        // Fallback: try dynamic material icon lookup
        findMaterialIconByName(baseIconName)?.let {
            return ResolvedIcon.Material(it, baseIconName)
        }
    }

    // 5. Emoji fallback
    return ResolvedIcon.Emoji(getIconEmoji(baseIconName.ifEmpty { "Circle" }))
}

/**
 * Icon Component - Pure render-only component
 *
 * Renders an icon with optional color.
 * Falls back to a text character if icon not found.
 */
@Composable
fun IconComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (actionType: String, value: String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // properties maps string keys to JSON elements, so each read below must handle an object, a
    // primitive or a missing key.
    val properties = component.properties
    val themeColors = LocalThemeColors.current

    // Get icon name and Android override name from properties
    val iconPropertyValue = properties["iconName"]
    // Empty string, not null, means no override, and later steps test it with isNotEmpty.
    var androidOverride = ""
    var baseIconName = "Circle" // Default

    // Any other shape, such as an array or a missing key, keeps "Circle" with no override. A JSON
    // null is a primitive whose contentOrNull is null, so it also becomes "Circle".
    when (iconPropertyValue) {
        is JsonObject -> {
            // Object format: { "iconName": "Star", "iconNameAndroid": "ic_star_custom" }
            baseIconName = iconPropertyValue["iconName"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { it != "null" } ?: "Circle"
            // The literal text "null" is treated the same as an absent value.
            androidOverride = iconPropertyValue["iconNameAndroid"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { it != "null" } ?: ""
        }
        is JsonPrimitive -> {
            // String format: just the icon name
            baseIconName = iconPropertyValue.contentOrNull?.takeIf { it != "null" } ?: "Circle"
        }
        else -> {}
    }

    // Also check for explicit iconNameAndroid property
    if (androidOverride.isEmpty()) {
        // The top-level iconNameAndroid is read only when the object form gave no override, so a
        // nested override wins over a top-level one.
        val rawAndroidOverride = (properties["iconNameAndroid"] as? JsonPrimitive)
            ?.contentOrNull
            ?.takeIf { it != "null" } ?: ""
        if (rawAndroidOverride.isNotEmpty()) {
            androidOverride = rawAndroidOverride
        }
    }

    // Get viewport dimensions for unit conversion
    val viewport = rememberViewportDimensions()

    // Get icon size from properties (can be UnitValue object, plain number, or missing)
    // Convert UnitValue to Dp using the viewport dimensions
    val iconSize: Dp = when (val sizeValue = properties["iconSize"]) {
        is JsonObject -> {
            // Try to parse as UnitValue { value: number, unit: string }
            val value = sizeValue["value"]?.jsonPrimitive?.floatOrNull ?: 32f
            // A missing unit defaults to px and a missing or non-numeric value to 32.
            // containerSizePx is passed as 0, so the size is not measured against any parent
            // container.
            val unit = sizeValue["unit"]?.jsonPrimitive?.content ?: "px"
            UnitValueResolver.resolve(
                UnitValue(value, unit),
                parentDimensionDp = 0f,
                viewportWidthDp = viewport.widthDp,
                viewportHeightDp = viewport.heightDp
            )
        }
        is JsonPrimitive -> sizeValue.floatOrNull?.dp ?: 32.dp
        // A missing key, a non-numeric primitive or any other shape all give 32 dp.
        null -> 32.dp
        else -> 32.dp
    }

    // Get icon color from properties or theme
    // Try "color" first, then "iconColor" as fallback, then use theme foreground
    val iconColor = PropertyResolver.resolveFillPropertyColorOrNull(properties, "color")
        ?: PropertyResolver.resolveFillPropertyColorOrNull(properties, "iconColor")
        ?: themeColors.foreground

    // Resolve variables, creating a resolver from the configuration if none was given
    val effectiveResolver = variableResolver ?: remember(configuration.variables) {
        // Built only when no resolver was passed in. It is remembered against
        // configuration.variables, so it is rebuilt only when those change.
        VariableResolver(configuration.variables)
    }
    // The override may become empty after substitution, which makes resolveIcon skip its first two
    // stages.
    val resolvedAndroidOverride = if (androidOverride.isNotEmpty()) {
        effectiveResolver.resolve(androidOverride)
    } else ""
    // If substitution yields an empty string, "Circle" is used, so resolveIcon always receives a
    // non-empty base name.
    val resolvedBaseIconName = if (baseIconName.isNotEmpty()) {
        effectiveResolver.resolve(baseIconName).takeIf { it.isNotEmpty() } ?: "Circle"
    } else "Circle"

    // Resolve the icon: drawable > material > emoji
    val context = LocalContext.current
    // The resource and reflection lookups rerun only when one of the two resolved names changes,
    // not on every recomposition.
    val resolvedIcon = remember(resolvedAndroidOverride, resolvedBaseIconName) {
        resolveIcon(
            androidOverride = resolvedAndroidOverride,
            baseIconName = resolvedBaseIconName,
            context = context
        )
    }

    // Render the resolved icon
    when (resolvedIcon) {
        is ResolvedIcon.Drawable -> {
            // tint paints the drawable in iconColor, replacing the drawable's own colours.
            Icon(
                painter = painterResource(resolvedIcon.resId),
                contentDescription = resolvedIcon.name,
                modifier = modifier.size(iconSize),
                tint = iconColor
            )
        }
        is ResolvedIcon.Material -> {
            Icon(
                imageVector = resolvedIcon.imageVector,
                contentDescription = resolvedIcon.name,
                modifier = modifier.size(iconSize),
                tint = iconColor
            )
        }
        is ResolvedIcon.Emoji -> {
            // The caller's modifier is applied without the size. The glyph is scaled to 80% of the
            // icon size, so 32 dp gives 25.6 sp.
            Text(
                text = resolvedIcon.char,
                modifier = modifier,
                color = iconColor,
                fontSize = (iconSize.value * 0.8f).sp
            )
        }
    }
}

/**
 * Get emoji character for icon name (fallback)
 */
private fun getIconEmoji(iconName: String): String = when (
    iconName.lowercase()
        .replace("-", "_")
        .replace(" ", "_")
) {
    // Check/Close variants
    "check", "checkmark" -> "✓"
    "close", "x" -> "✕"

    // Star variants
    "star" -> "★"
    "star_outline" -> "☆"
    "star_filled" -> "★"

    // Circle variants
    "circle" -> "●"
    "circle_outline" -> "○"

    // Other common icons
    "plus" -> "+"
    "minus" -> "−"

    else -> "●"
}

/**
 * Try to find a Material icon by name using reflection.
 * This allows supporting any Material icon without maintaining a full mapping.
 *
 * @param name The icon name (e.g., "refresh", "add_circle", "shopping_cart")
 * @return The ImageVector if found, null otherwise
 */
private fun findMaterialIconByName(name: String): ImageVector? {
    // Names are split on underscores, hyphens and spaces, and each word's first letter is
    // capitalised, so "shopping-cart", "shopping_cart" and "ShoppingCart" all become
    // "ShoppingCart".
    if (name.isEmpty()) return null

    // Convert snake_case to PascalCase (e.g., "add_circle" -> "AddCircle")
    val pascalCaseName = name.split("_", "-", " ")
        .joinToString("") { word ->
            if (word.isEmpty()) "" else word.substring(0, 1).uppercase() + word.substring(1)
        }

    // Try Outlined icons first
    val stylePackages = listOf(
        "androidx.compose.material.icons.Icons\$Outlined" to "androidx.compose.material.icons.outlined.${pascalCaseName}Kt",
        "androidx.compose.material.icons.Icons\$Filled" to "androidx.compose.material.icons.filled.${pascalCaseName}Kt",
        "androidx.compose.material.icons.Icons\$Rounded" to "androidx.compose.material.icons.rounded.${pascalCaseName}Kt",
        "androidx.compose.material.icons.Icons\$Sharp" to "androidx.compose.material.icons.sharp.${pascalCaseName}Kt",
        "androidx.compose.material.icons.Icons\$AutoMirrored\$Outlined" to "androidx.compose.material.icons.automirrored.outlined.${pascalCaseName}Kt",
        "androidx.compose.material.icons.Icons\$AutoMirrored\$Filled" to "androidx.compose.material.icons.automirrored.filled.${pascalCaseName}Kt"
    )

    // Styles are tried in list order. A missing class, field or getter throws, and the exception
    // moves the search on to the next style.
    for ((iconsClassName, extensionFileClassName) in stylePackages) {
        try {
            // Get the receiver class (e.g., Icons.Outlined, Icons.Filled)
            val iconsClass = Class.forName(iconsClassName)
            // Icons.Outlined and the other style receivers are Kotlin objects, and their static
            // INSTANCE field holds the singleton that the extension getter needs as its argument.
            val receiverInstance = iconsClass.getDeclaredField("INSTANCE").get(null)

            // Get the extension file facade class and find the getter method
            val extensionFileClass = Class.forName(extensionFileClassName)
            // On the JVM, a top-level extension property such as Icons.Outlined.Refresh is exposed
            // as a static getRefresh method on the file's Kt class, with the receiver as its only
            // parameter.
            val getterMethodName = "get$pascalCaseName"

            // Find the getter (e.g., getRefresh(Icons.Outlined))
            val getterMethod = extensionFileClass.getDeclaredMethod(getterMethodName, iconsClass)

            // Invoke to get the ImageVector; the first style that resolves decides the result
            val result = getterMethod.invoke(null, receiverInstance)
            // The safe cast turns any result that is not an ImageVector into null. That null is
            // returned straight away, without trying the remaining styles.
            return result as? ImageVector
        } catch (e: Exception) {
            // Try next style package
        }
    }

    // Reached only when every style threw.
    return null
}
