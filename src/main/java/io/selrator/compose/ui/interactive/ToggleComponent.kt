/*
 * Renders a paywall toggle from a component's JSON properties and keeps its checked value in
 * PaywallStateManager under a per-element key, so the switch and anything else reading that key
 * share one value. ToggleComponent reads the options, resolves colors and brushes with theme
 * fallbacks, and seeds the stored value once. It then lays out either a background shape, a
 * content row and the switch, or just a centered switch. SwitchControl draws the track, optional
 * labels, an optional icon and an animated thumb. A tap passes the inverted value back up, where
 * it is stored and reported to onAction as "on" or "off".
 */
package io.selrator.compose.ui.interactive

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.selrator.compose.icons.IconMapper
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.LocalThemeColors
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.ThemeColors
import io.selrator.compose.ui.containers.ContainerHelpers
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration

private const val TAG = "ToggleComponent"

/**
 * Toggle/Switch component
 */
@Composable
fun ToggleComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    // Theme colors supply the fallback for every color resolved below. They are also passed to
    // SwitchControl, which uses them for icon tints.
    val themeColors = LocalThemeColors.current
    // Used twice: as the value shown while the stored entry is missing or not a Boolean, and as
    // the value seeded into the store.
    val defaultValue = PrimitiveHelpers.jsonBool(component.properties, "defaultValue", false)
    // Compared case-insensitively further down: "sm"/"small" and "lg"/"large" are recognized, and
    // any other string falls back to the medium geometry.
    val size = PrimitiveHelpers.jsonString(component.properties, "size", "md")
    val disabled = PrimitiveHelpers.jsonBool(component.properties, "disabled", false)

    // Unlike size, the variant is matched exactly, so "Outline" falls through to the default look.
    val variant = PrimitiveHelpers.jsonString(component.properties, "variant", "default")
    val showLabels = PrimitiveHelpers.jsonBool(component.properties, "showLabels", false)
    // These default to empty strings, not null, so SwitchControl's null checks always pass here; a
    // missing label is drawn as empty text when showLabels is true.
    val onLabel = PrimitiveHelpers.jsonString(component.properties, "onLabel", "")
    val offLabel = PrimitiveHelpers.jsonString(component.properties, "offLabel", "")
    val iconName = PrimitiveHelpers.jsonString(component.properties, "icon", "")
    // "left" and "right" are placed only in the content-row layout below; "thumb" and "track" are
    // placed inside SwitchControl. Any other value shows no icon.
    val iconPosition = PrimitiveHelpers.jsonString(component.properties, "iconPosition", "thumb")

    // Each resolver takes a fill key, a color key and a theme fallback; these brushes paint the
    // track in its on and off states.
    val trackOnBrush = PropertyResolver.resolveFillPropertyBrush(
        component.properties,
        "trackOnFill",
        "trackOnColor",
        SolidColor(themeColors.primary),
        themeColors
    )
    val trackOffBrush = PropertyResolver.resolveFillPropertyBrush(
        component.properties,
        "trackOffFill",
        "trackOffColor",
        SolidColor(themeColors.muted),
        themeColors
    )
    val thumbOnColor = PropertyResolver.resolveFillPropertyColor(
        component.properties,
        "thumbFill",
        "thumbColor",
        themeColors.primaryForeground,
        themeColors
    )
    val thumbOffColor = PropertyResolver.resolveFillPropertyColor(
        component.properties,
        "thumbOffFill",
        "thumbOffColor",
        themeColors.background,
        themeColors
    )
    // Resolved from the same keys as trackOffBrush but as a single Color, because the OFF label's
    // text needs a Color rather than a Brush.
    val trackOffColor = PropertyResolver.resolveFillPropertyColor(
        component.properties,
        "trackOffFill",
        "trackOffColor",
        themeColors.muted,
        themeColors
    )

    // The key is built only from the component id, so two toggles with the same id read and write
    // the same stored value.
    val stateKey = "element:${component.id}.isChecked"
    // Collect the shared checked state for this element
    val stateFlow = remember(stateKey) { PaywallStateManager.getStateFlow(stateKey) }
    // collectAsState recomposes this function on every emission, so any write to the key elsewhere
    // moves the switch.
    val stateValue = stateFlow.collectAsState().value
    // A null or non-Boolean stored value falls back to defaultValue. For example, with nothing
    // stored and defaultValue true, the first frame already shows the switch as on before the seed
    // below lands.
    val state = stateValue as? Boolean ?: defaultValue

    // Keyed on Unit, so this runs once each time the toggle enters composition. The null check
    // keeps an existing user choice when the toggle leaves and re-enters.
    LaunchedEffect(Unit) {
        if (PaywallStateManager.getState<Any?>(stateKey) == null) {
            // Seed the default only when no value is stored yet
            PaywallStateManager.updateState(stateKey, defaultValue)
        }
    }

    // Determine content layout: Shape (background) -> Stack (children) -> Switch
    val shapeComponent = component.children?.firstOrNull {
        // The type is matched case-insensitively, and a shape counts as the background only if it
        // fills both width and height. Only the first match is used.
        it.type.lowercase() == "shape" &&
                ContainerHelpers.shouldFillWidth(it) &&
                ContainerHelpers.shouldFillHeight(it)
    }
    // Only the first stack is rendered; other children besides the chosen shape are ignored.
    val stackComponent = component.children?.firstOrNull { it.type.lowercase() == "stack" }

    val hasContent = stackComponent != null

    // A background shape alone does not select this layout; without a stack, the shape is not
    // drawn at all.
    if (hasContent) {
        // Apply container properties to the root Box
        val containerModifier = LayoutEngine.applyCanonicalProperties(modifier, component)
            // Apply alpha/opacity separately
            .alpha(if (disabled) 0.5f else 1f)

        // The shape is emitted before the row, so the row and switch draw on top of it.
        Box(
            modifier = containerModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // 1. Background Shape
            if (shapeComponent != null) {
                // matchParentSize makes the shape take the Box's size, which is set by the row, so
                // the shape never enlarges the toggle.
                io.selrator.compose.ui.ComponentView.RenderComponent(
                    component = shapeComponent,
                    configuration = configuration,
                    onAction = onAction,
                    variableResolver = variableResolver,
                    baseModifier = Modifier.matchParentSize()
                )
            }

            // 2. Content Stack (e.g., "Enable Notifications" text)
            if (stackComponent != null) {
                // Filling the width lets SpaceBetween push the switch to the far right edge. Only
                // the stack's padding and transform are taken, not its size.
                val contentModifier = Modifier
                    .fillMaxWidth()
                    // Apply only the padding from the stack layout, not its size
                    .then(LayoutEngine.applyPaddingWithComponent(Modifier, stackComponent.layout, stackComponent))
                // Apply the stack's transform properties
                val finalContentModifier = contentModifier
                    .then(LayoutEngine.applyTransformMerged(Modifier, stackComponent.transform, stackComponent.properties))

                // Child order is left icon, weighted text row, right icon, then the switch.
                Row(
                    modifier = finalContentModifier,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Icon (Left)
                    if (iconName.isNotEmpty() && iconPosition == "left") {
                        // If the name maps to no icon, the Icon is skipped but the 8.dp spacer is
                        // still emitted.
                        val materialIcon = IconMapper.getMaterialIcon(iconName)
                        val enabledIconColor = themeColors.primary
                        val disabledIconColor = themeColors.mutedForeground
                        val finalIconColor = if (!disabled) enabledIconColor else disabledIconColor

                        if (materialIcon != null) {
                            // Icon sizes: sm/small gives 16.dp, lg/large gives 24.dp, anything
                            // else gives 20.dp. The same table is used for the right icon.
                            Icon(
                                imageVector = materialIcon,
                                contentDescription = iconName,
                                modifier = Modifier.size(
                                    when (size.lowercase()) {
                                        "sm", "small" -> 16.dp
                                        "lg", "large" -> 24.dp
                                        else -> 20.dp
                                    }
                                ),
                                tint = finalIconColor
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                    }

                    // Render stack children (text)
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Children keep their default modifiers; weight(1f) on this row gives it
                        // whatever width the icons and switch leave.
                        stackComponent.children?.forEach { child ->
                            io.selrator.compose.ui.ComponentView.RenderComponent(
                                component = child,
                                configuration = configuration,
                                onAction = onAction,
                                variableResolver = variableResolver
                                // Default modifier
                            )
                        }
                    }

                    // Icon (Right)
                    if (iconName.isNotEmpty() && iconPosition == "right") {
                        // Primary color when enabled, mutedForeground when disabled
                        val materialIcon = IconMapper.getMaterialIcon(iconName)
                        val enabledIconColor = themeColors.primary
                        val disabledIconColor = themeColors.mutedForeground
                        val finalIconColor = if (!disabled) enabledIconColor else disabledIconColor

                        // Mirrors the left icon: the spacer is added even when the icon lookup
                        // returns null.
                        Spacer(modifier = Modifier.width(8.dp))
                        if (materialIcon != null) {
                            Icon(
                                imageVector = materialIcon,
                                contentDescription = iconName,
                                modifier = Modifier.size(
                                    when (size.lowercase()) {
                                        "sm", "small" -> 16.dp
                                        "lg", "large" -> 24.dp
                                        else -> 20.dp
                                    }
                                ),
                                tint = finalIconColor
                            )
                        }
                    }

                    // Switch (always on the right if content exists)
                    SwitchControl(
                        isOn = state,
                        onCheckedChange = { newValue ->
                            if (disabled) return@SwitchControl
                            PaywallStateManager.updateState(stateKey, newValue)
                            onAction(component.id, if (newValue) "on" else "off")
                        },
                        size = size,
                        variant = variant,
                        disabled = disabled,
                        trackOnBrush = trackOnBrush,
                        trackOffBrush = trackOffBrush,
                        thumbOnColor = thumbOnColor,
                        thumbOffColor = thumbOffColor,
                        showLabels = showLabels,
                        onLabel = onLabel,
                        offLabel = offLabel,
                        trackOffColor = trackOffColor,
                        iconName = iconName,
                        iconPosition = iconPosition,
                        themeColors = themeColors
                    )
                }
            }
        }
    } else {
        // No content stack - render only the switch, centered
        // Apply container properties
        val finalModifier = LayoutEngine.applyCanonicalProperties(modifier, component)
            // Apply alpha/opacity separately
            .alpha(if (disabled) 0.5f else 1f)

        // Without a content row, the switch is centered in whatever space the canonical container
        // properties give it.
        Box(
            modifier = finalModifier,
            contentAlignment = Alignment.Center
        ) {
            // The state is written before onAction runs, so an action handler that reads the key
            // sees the new value.
            SwitchControl(
                isOn = state,
                onCheckedChange = { newValue ->
                    if (disabled) return@SwitchControl
                    PaywallStateManager.updateState(stateKey, newValue)
                    onAction(component.id, if (newValue) "on" else "off")
                },
                size = size,
                variant = variant,
                disabled = disabled,
                trackOnBrush = trackOnBrush,
                trackOffBrush = trackOffBrush,
                thumbOnColor = thumbOnColor,
                thumbOffColor = thumbOffColor,
                showLabels = showLabels,
                onLabel = onLabel,
                offLabel = offLabel,
                trackOffColor = trackOffColor,
                iconName = iconName,
                iconPosition = iconPosition,
                themeColors = themeColors
            )
        }
    }
}

/**
 * Custom Switch Control implementation
 */
@Composable
private fun SwitchControl(
    isOn: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    size: String,
    variant: String = "default", // default, outline, minimal
    disabled: Boolean,
    trackOnBrush: Brush,
    trackOffBrush: Brush,
    thumbOnColor: Color,
    thumbOffColor: Color,
    showLabels: Boolean = false,
    onLabel: String? = null,
    offLabel: String? = null,
    trackOffColor: Color = Color.Gray,
    iconName: String = "",
    iconPosition: String = "thumb",
    themeColors: ThemeColors? = null
) {
    // Dimensions based on size
    val dimensions = remember(size) {
        // Recomputed only when size changes. The thumb's x offset is width − thumbSize −
        // thumbPadding when on and thumbPadding when off; for md that is 44 − 20 − 2 = 22.dp
        // versus 2.dp, animated over 200 ms. Height 24 with a 20 thumb leaves 2.dp above and below
        // under CenterStart alignment.
        when (size.lowercase()) {
            "sm", "small" -> SwitchDimensions(width = 36.dp, height = 20.dp, thumbSize = 16.dp)
            "lg", "large" -> SwitchDimensions(width = 52.dp, height = 28.dp, thumbSize = 24.dp)
            else -> SwitchDimensions(width = 44.dp, height = 24.dp, thumbSize = 20.dp) // md
        }
    }

    // Animate thumb position
    val thumbOffset by animateDpAsState(
        targetValue = if (isOn) {
            // On state: Thumb at the end (width - thumbSize - padding)
            dimensions.width - dimensions.thumbSize - dimensions.thumbPadding
        } else {
            // Off state: Thumb at the start (padding)
            dimensions.thumbPadding
        },
        animationSpec = tween(durationMillis = 200),
        label = "thumbOffset"
    )

    // Own interaction source; together with indication = null it disables the click ripple
    val interactionSource = remember { MutableInteractionSource() }

    // Calculate track colors/brushes based on variant
    val trackBackground = when (variant) {
        "outline" -> if (isOn) trackOnBrush else SolidColor(Color.Transparent)
        "minimal" -> if (isOn) trackOnBrush else trackOffBrush
        else -> if (isOn) trackOnBrush else trackOffBrush // default
    }

    // The 50 is a percentage of the shorter side, so the track ends are fully rounded.
    val trackShape = RoundedCornerShape(50)

    // Resolve Icon
    val iconVector = remember(iconName) {
        // Null when the name is empty or unmapped, which suppresses both the track icon and the
        // thumb icon.
        if (iconName.isNotEmpty()) IconMapper.getMaterialIcon(iconName) else null
    }

    // The background is chosen by variant: "outline" is transparent when off, while "minimal" and
    // the default use the on and off brushes. The track is clipped so the background and border
    // follow the rounded shape.
    val trackModifier = Modifier
        .size(width = dimensions.width, height = dimensions.height)
        .clip(trackShape)
        .background(trackBackground, trackShape)
        .then(
            // Outline variant needs a border
            if (variant == "outline") {
                // The 2.dp border uses the same on/off brush as the fill, so only the off state of
                // "outline" differs visibly: it is a ring with an empty center.
                Modifier.border(
                    width = 2.dp,
                    brush = if (isOn) trackOnBrush else trackOffBrush,
                    shape = trackShape
                )
            } else Modifier
        )
        .alpha(if (disabled) 0.5f else 1f)

    // With enabled = !disabled, taps are ignored entirely when disabled. indication = null removes
    // the ripple.
    Box(
        modifier = trackModifier.clickable(
            interactionSource = interactionSource,
            indication = null, // Disable default ripple
            enabled = !disabled
        ) {
            // This only requests the inverse of the displayed value; the switch moves only once
            // the caller stores it and isOn comes back changed.
            onCheckedChange(!isOn)
        },
        contentAlignment = Alignment.CenterStart
    ) {
        // Labels (e.g. "ON" / "OFF" or "YES" / "NO")
        if (showLabels) {
            // Labels are layered across the whole track and emitted before the thumb, so the thumb
            // covers whichever side it sits on.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The ON text sits at the start edge, which is free while the thumb is at the
                // right. It is hidden with alpha 0 rather than removed, so the layout does not
                // shift. Font size is 40% of the thumb: 8.sp for md, 6.4.sp for sm, 9.6.sp for lg.
                if (onLabel != null) {
                    Text(
                        text = onLabel,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 6.dp),
                        color = thumbOnColor.copy(alpha = if (isOn) 1f else 0f), // Visible only when on
                        fontSize = (dimensions.thumbSize.value * 0.4f).sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The OFF text sits at the end edge, which is free while the thumb is at the left.
                // It is shown only when off, in the thumb's off color over the off track, or in
                // trackOffColor on the outline variant's empty track.
                if (offLabel != null) {
                    Text(
                        text = offLabel,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 6.dp),
                        color = (if (variant == "outline") trackOffColor else thumbOffColor).copy(alpha = if (isOn) 0f else 1f), // Visible only when off
                        fontSize = (dimensions.thumbSize.value * 0.4f).sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // Icon in Track (Optional) - only if position is track
        if (iconVector != null && iconPosition == "track") {
            // Placed at the opposite end of the thumb:
            // On (thumb at right): icon near the left edge
            // Off (thumb at left): icon near the right edge
            val iconColor =
                if (isOn) themeColors?.primaryForeground ?: Color.White else themeColors?.mutedForeground
                    ?: Color.Gray
            // The icon is 60% of the thumb size, so 12.dp for md.
            val trackIconSize = dimensions.thumbSize * 0.6f

            // The icon is centered where the thumb would sit on the opposite side. For md: on
            // gives 2 + (20 − 12)/2 = 6.dp; off gives 44 − 20 − 2 + 4 = 26.dp, which puts its
            // center at 32.dp, the on-position thumb center.
            val trackIconOffset by animateDpAsState(
                targetValue = if (isOn) {
                    // Icon at Left when On
                    dimensions.thumbPadding + ((dimensions.thumbSize - trackIconSize) / 2)
                } else {
                    // Icon at Right when Off
                    dimensions.width - dimensions.thumbSize - dimensions.thumbPadding + ((dimensions.thumbSize - trackIconSize) / 2)
                },
                animationSpec = tween(durationMillis = 200),
                label = "trackIconOffset"
            )

            // Emitted before the thumb, so the thumb draws over the icon if they meet
            // mid-animation.
            Icon(
                imageVector = iconVector,
                contentDescription = iconName,
                modifier = Modifier
                    .offset(x = trackIconOffset) // Horizontal offset only; the parent centers vertically
                    .size(trackIconSize),
                tint = iconColor
            )
        }

        // Thumb
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .size(dimensions.thumbSize)
                .shadow(elevation = 1.dp, shape = CircleShape, clip = false) // Subtle shadow
                .clip(CircleShape)
                .background(if (isOn) thumbOnColor else thumbOffColor),
            contentAlignment = Alignment.Center
        ) {
            // Icon in Thumb
            if (iconVector != null && iconPosition == "thumb") {
                // The Blue and Gray fallbacks apply only when themeColors is null; ToggleComponent
                // always passes its theme.
                val iconColor =
                    if (isOn) themeColors?.primary ?: Color.Blue else themeColors?.mutedForeground ?: Color.Gray
                // Sized at 60% of the thumb and centered by the thumb Box, so it rides along with
                // the thumb's offset animation.
                Icon(
                    imageVector = iconVector,
                    contentDescription = iconName,
                    modifier = Modifier.size(dimensions.thumbSize * 0.6f),
                    tint = iconColor
                )
            }
        }
    }
}

/**
 * Helper to store switch dimensions
 */
private data class SwitchDimensions(
    val width: Dp,
    val height: Dp,
    val thumbSize: Dp,
    val thumbPadding: Dp = 2.dp
)
