/*
 * Produces rewritten copies of paywall component trees for use in product cards and never edits
 * the input in place. Every helper builds a new component with `copy` and recurses through
 * `children` where it needs to. The stripping helpers remove transform, background, shadow and
 * padding keys from property maps. `applySelectionState` walks a card's tree and toggles which
 * icons are visible according to whether the card is selected. It uses explicit roles in hybrid
 * mode and falls back to icon names otherwise, while the role detectors report whether any role is
 * declared anywhere in a tree.
 */
package io.selrator.compose.ui.interactive

import io.selrator.core.models.Appearance
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.Size
import io.selrator.core.models.SizeValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Strip any transform/translate properties from all descendant components.
 */
private fun stripDescendantTransforms(comp: PaywallComponent): PaywallComponent {
  // Works on copied maps, so the caller's component keeps its transforms, and recursion clears the
  // same three keys at every depth.
  val sanitizedProperties = comp.properties.toMutableMap().apply {
    remove("translateX"); remove("translateY"); remove("transform")
  }
  // A null `selectedProperties` stays null rather than becoming an empty map.
  val sanitizedSelectedProperties = comp.selectedProperties?.toMutableMap()?.apply {
    remove("translateX"); remove("translateY"); remove("transform")
  }
  val sanitizedChildren = comp.children?.map { stripDescendantTransforms(it) }
  return comp.copy(
    properties = sanitizedProperties,
    selectedProperties = sanitizedSelectedProperties,
    children = sanitizedChildren
  )
}

/**
 * Sanitize a child component for use inside product cards.
 *
 * Strips background/shadow, transform and padding properties, keeps only the
 * opacity and shape of the appearance, strips the layout margin, and forces the
 * child width to "fill" with a "fit" height.
 */
private fun sanitizeProductChild(child: PaywallComponent): PaywallComponent {
  // The map is copied first, so the original child still holds these keys afterwards.
  val cleanedProps = child.properties.toMutableMap().apply {
    // Background/shadow
    remove("backgroundFill"); remove("cardBackgroundFill")
    remove("shadowPreset"); remove("cardShadowPreset")
    // Transform - children should not translate independently
    remove("translateX"); remove("translateY"); remove("transform")
    // Padding
    remove("padding"); remove("paddingTop"); remove("paddingRight")
    remove("paddingBottom"); remove("paddingLeft")
  }
  return child.copy(
    properties = cleanedProps,
    // Keep only opacity and shape from the appearance.
    appearance = Appearance(
      opacity = child.appearance.opacity,
      shape = child.appearance.shape
    ),
    // Strip margin but preserve the rest of the layout.
    layout = child.layout.copy(margin = null),
    // Force children to fill the card width
    size = Size(SizeValue.Text("fill"), SizeValue.Text("fit")),
    children = child.children
  )
}

private fun applySelectionState(
  component: PaywallComponent,
  isSelected: Boolean,
  isHybridMode: Boolean
): PaywallComponent {
  // The typed `role` field wins, and the string stored under the "role" property is used only when
  // that field is null.
  val role = component.role
    ?: (component.properties["role"] as? JsonElement)?.jsonPrimitive?.contentOrNull

  if (isHybridMode) {
    // The icons swap with the selection: when isSelected is false, the "selected-icon" child gets
    // visible=false and the "unselected-icon" child gets visible=true. Any other child is
    // processed recursively.
    if (role == "radio-indicator" && component.type == "stack") {
      return component.copy(children = component.children?.map { child ->
        val childRole = child.role
          ?: (child.properties["role"] as? JsonElement)?.jsonPrimitive?.contentOrNull
        when (childRole) {
          "selected-icon" -> withVisible(child, isSelected)
          "unselected-icon" -> withVisible(child, !isSelected)
          else -> applySelectionState(child, isSelected, isHybridMode)
        }
      })
    }
    // Returns at once, so the children of a checkmark are not visited.
    if (role == "checkmark") {
      return withVisible(component, isSelected)
    }
  }

  // Components with no matching hybrid role, and all components outside hybrid mode, fall through
  // to name-based detection.
  val children = component.children
  // Handle stacks that contain both selected and unselected radio icons
  if (component.type == "stack" && !children.isNullOrEmpty()) {
    val hasUnselectedIcon = children.any { child ->
      child.type == "icon" && isUnselectedRadioIconName(getComponentIconName(child))
    }
    val hasSelectedIcon = children.any { child ->
      child.type == "icon" && isSelectedRadioIconName(getComponentIconName(child))
    }
    // Both kinds must be present, so a stack holding only a "Check" icon is not toggled here and
    // is only recursed into by the generic branch below.
    if (hasUnselectedIcon && hasSelectedIcon) {
      return component.copy(children = children.map { child ->
        val iconName = getComponentIconName(child)
        when {
          child.type == "icon" && isSelectedRadioIconName(iconName) ->
            withVisible(child, isSelected)
          child.type == "icon" && isUnselectedRadioIconName(iconName) ->
            withVisible(child, !isSelected)
          else -> applySelectionState(child, isSelected, isHybridMode)
        }
      })
    }
  }

  if (!children.isNullOrEmpty()) {
    return component.copy(children = children.map { child ->
      applySelectionState(child, isSelected, isHybridMode)
    })
  }

  // Leaves, and stacks with empty children, come back unchanged.
  return component
}

private fun withVisible(component: PaywallComponent, v: Boolean): PaywallComponent {
  // Writes both the property entry and the typed `visible` field, so a reader of either one sees
  // the same state.
  val newProps = HashMap(component.properties)
  newProps["visible"] = kotlinx.serialization.json.JsonPrimitive(v)
  return component.copy(properties = newProps, visible = v)
}

/**
 * Extracts the iconName value from the component's properties, unwrapping the
 * JsonPrimitive. Raw `JsonElement.toString()` would include JSON quotes
 * (`"CheckCircleIcon"`), so comparisons against plain names would never match.
 * Use `contentOrNull` to get the plain string value.
 */
private fun getComponentIconName(c: PaywallComponent): String? {
  // A missing or non-JSON iconName yields null, and null matches neither name set.
  val raw = c.properties["iconName"] as? JsonElement ?: return null
  return raw.jsonPrimitive.contentOrNull
}

private fun isSelectedRadioIconName(name: String?): Boolean {
  // Matching is exact and case-sensitive, so "checkcircle" counts as neither selected nor
  // unselected.
  return name in setOf("CheckCircle", "CheckCircle2", "CheckCircleIcon", "Check")
}

private fun isUnselectedRadioIconName(name: String?): Boolean {
  return name in setOf("Circle", "CircleOutline", "CircleIcon")
}

private fun hasHybridChildren(children: List<PaywallComponent>): Boolean {
  // Returns true when any child carries a role, either directly or somewhere deeper in its
  // subtree.
  return children.any { child ->
    val role = child.role
      ?: (child.properties["role"] as? JsonElement)?.jsonPrimitive?.contentOrNull
    role != null || hasChildWithRole(child)
  }
}

private fun hasChildWithRole(component: PaywallComponent): Boolean {
  // A null or empty children list gives false, which also ends the recursion at the leaves.
  return component.children?.any { child ->
    child.role != null
      || (child.properties["role"] as? JsonElement)?.jsonPrimitive?.contentOrNull != null
      || hasChildWithRole(child)
  } ?: false
}
