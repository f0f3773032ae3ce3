/*
 * Routes one configured paywall component to the Compose code that draws it. RenderComponent first
 * folds any selection state, from the component's own isSelected property or from
 * PaywallStateManager, into a copy of the component. It then resolves template variables and picks
 * a path by normalized type: dedicated containers, StackContainer for child-owning types and for
 * unknown types with children, self-styled types, or primitives that get canonical layout,
 * animation and styling modifiers. resolveTapModifier turns tap behavior into a clickable modifier
 * that plays an optional transition and then sends each action, encoded by encodeActionString, to
 * onAction with the component id.
 */
package io.selrator.compose.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import io.selrator.compose.ui.containers.ButtonContainer
import io.selrator.compose.ui.containers.FixedContainer
import io.selrator.compose.ui.containers.StackContainer
import io.selrator.compose.ui.interactive.CarouselComponent
import io.selrator.compose.ui.interactive.CheckboxComponent
import io.selrator.compose.ui.interactive.DelayedXComponent
import io.selrator.compose.ui.interactive.HapticFeedbackComponent
import io.selrator.compose.ui.interactive.ProductsComponent
import io.selrator.compose.ui.interactive.SegmentedPickerComponent
import io.selrator.compose.ui.interactive.TabsComponent
import io.selrator.compose.ui.interactive.ToggleComponent
import io.selrator.compose.ui.primitives.CountdownComponent
import io.selrator.compose.ui.primitives.DividerComponent
import io.selrator.compose.ui.primitives.IconComponent
import io.selrator.compose.ui.primitives.ImageComponent
import io.selrator.compose.ui.primitives.LottieComponent
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.compose.ui.primitives.SpacerComponent
import io.selrator.compose.ui.primitives.TextComponent
import io.selrator.compose.ui.primitives.VideoComponent
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.TapAction
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Main component router that dispatches to the correct Compose primitive
 * based on the component type from configuration.
 */
object ComponentView {

    /** Component types that manage their own children and should NOT be wrapped with applyCanonicalProperties */
    private val STACK_MANAGED_TYPES = setOf(
        "stack", "scroll", "background", "button",
        "gradient_mesh", "badge", "package", "navbar_layout",
        "feature_list", "comparison_table", "social_proof", "footer", "review",
        "sticker", "sticker_hybrid", "sticker_composite", "testimonial", "faq",
        "share_code", "share_buttons", "accolade_cps", "simple_navbar"
    )

    /** Component types that handle their visual styling internally and skip applyComponentModifiers */
    private val SELF_MANAGED_TYPES = setOf(
        "toggle", "checkbox", "tabs", "carousel", "slides",
        "delayed_x", "countdown", "countdown_timer", "divider",
        "video", "segmented_picker", "vertical_products", "horizontal_products"
    )

    /** Self-managed types that get no tap modifier */
    private val NO_TAP_SELF_MANAGED = setOf("video", "divider")

    /** All known primitive/managed types (for unknown type fallback) */
    internal val KNOWN_TYPES = STACK_MANAGED_TYPES + setOf(
        "text", "image", "webp", "icon", "countdown", "countdown_timer",
        "lottie", "video", "shape", "divider", "spacer",
        "fixed_header", "fixed_footer",
        "toggle", "checkbox", "tabs", "carousel", "slides",
        "vertical_products", "horizontal_products", "delayed_x",
        "haptic_feedback", "segmented_picker"
    )

    /**
     * Render a component based on its type.
     *
     * @param component The component model from configuration
     * @param configuration Full paywall configuration for product data, etc.
     * @param onAction Callback when an action is triggered (actionString)
     */
    @Composable
    fun RenderComponent(
        component: PaywallComponent,
        configuration: PaywallConfiguration,
        onAction: (String, String) -> Unit,
        variableResolver: VariableResolver? = null,
        baseModifier: Modifier = Modifier
    ) {
        // Subscribe to dynamic selection state from set_selected actions.
        // When a tab or other component fires "set_selected", it writes to
        // "element:<targetId>.isSelected" in PaywallStateManager. We read it
        // here and merge it into the component so the correct selectedAppearance
        // override is used on the first composition.
        val dynamicSelectionState by PaywallStateManager
            .getStateFlow("element:${component.id}.isSelected")
            .collectAsState()

        // Skip invisible components
        if (!PropertyResolver.resolveVisible(component)) {
            // The selection StateFlow above is collected before this check, so the subscription
            // exists even while the component is hidden and a later state change recomposes it.
            SelraTorLogger.d("ComponentView", "Skipping invisible component: ${component.id}")
            return
        }

        // Merge dynamic selection state into the component's properties.
        // This runs before applyCanonicalProperties so selectedAppearance is
        // available immediately.
        val merged = mergeSelectedState(component, dynamicSelectionState)

        // Resolve template variables
        val effective = variableResolver?.resolveComponent(merged) ?: merged

        // Shadows the parameter so every branch below receives the tagged modifier; the tag uses
        // the id after variable resolution, not the raw component id.
        val baseModifier = baseModifier.testTag("selrator-paywall-${effective.id}")

        // Normalizes spelling so that, for example, "Fixed-Header" and "fixed_header" reach the
        // same branch; all set lookups below compare against this lowercase underscore form.
        val normalizedType = effective.type.lowercase().replace("-", "_")
        SelraTorLogger.d("ComponentView", "Rendering: id=${effective.id}, type=$normalizedType, level=${effective.componentLevel}")

        // Container components that manage their own children
        if (normalizedType == "button") {
            // "button" also appears in STACK_MANAGED_TYPES, but this earlier branch means buttons
            // always go to ButtonContainer and never reach the stack path.
            ButtonContainer(effective, configuration, onAction, variableResolver, baseModifier)
            return
        }
        if (normalizedType == "fixed_header" || normalizedType == "fixed_footer") {
            // The boolean tells FixedContainer which edge it pins to: true for fixed_header, false
            // for fixed_footer.
            FixedContainer(effective, configuration, baseModifier, onAction, variableResolver, normalizedType == "fixed_header")
            return
        }
        if (normalizedType == "haptic_feedback") {
            // Haptic feedback gets only the tagged base modifier: no tap modifier, no canonical
            // properties and no fill surface.
            HapticFeedbackComponent(effective, baseModifier)
            return
        }

        // Stack-managed types are rendered directly by StackContainer,
        // without applyComponentModifiers; only the tap modifier is passed along.
        if (normalizedType in STACK_MANAGED_TYPES) {
            // Stack-managed types receive the tap modifier as a separate argument instead of
            // having it chained here, so StackContainer decides where in its own modifier chain
            // the click and tap animation go.
            val tapModifier = resolveTapModifier(effective, onAction)
            StackContainer(effective, configuration, onAction, variableResolver, baseModifier, tapModifier)
            return
        }

        // ────────────────────────────────────────────────────────────
        // Unknown type fallback: if type is unrecognized but has children,
        // treat it as a container and use StackContainer to render children.
        // ────────────────────────────────────────────────────────────
        if (normalizedType !in KNOWN_TYPES && !effective.children.isNullOrEmpty()) {
            // Reached only when the type matches no known set and children exist; an unknown type
            // with no children falls through to the primitive path, where routeComponent logs a
            // warning and draws nothing.
            SelraTorLogger.w(
                "ComponentView",
                "Unknown container type: $normalizedType, using StackContainer fallback"
            )
            val tapModifier = resolveTapModifier(effective, onAction)
            // Same call as the stack-managed branch, so unknown containers get identical child
            // layout and tap handling.
            StackContainer(effective, configuration, onAction, variableResolver, baseModifier, tapModifier)
            return
        }

        // ────────────────────────────────────────────────────────────
        // Self-managed types: skip applyComponentModifiers since these
        // components handle their own styling.
        // ────────────────────────────────────────────────────────────
        if (normalizedType in SELF_MANAGED_TYPES) {
            // Video and divider get no tap modifier.
            val selfModifier = baseModifier.let { mod ->
                if (normalizedType in NO_TAP_SELF_MANAGED) mod
                else mod.then(resolveTapModifier(effective, onAction))
            }

            // Apply fill surface if needed
            if (needsFillSurface(effective)) {
                // The tagged, tap-enabled modifier goes to the FillSurface wrapper and the inner
                // component gets a bare Modifier, so the click and test tag are attached once, on
                // the outermost node.
                FillSurface(component = effective, modifier = selfModifier) {
                    routeComponent(effective, normalizedType, Modifier, configuration, onAction, variableResolver)
                }
            } else {
                // Without a fill surface, the self-managed component gets the tagged modifier
                // directly, with the tap modifier only if the type is not video or divider.
                routeComponent(effective, normalizedType, selfModifier, configuration, onAction, variableResolver)
            }
            return
        }

        // Primitive components get tap behavior, animation config, and visual styling
        val tapModifier = resolveTapModifier(effective, onAction)
        // The tap modifier is chained ahead of the animation and canonical properties, so the
        // click area and tap transform wrap the already styled and sized node, fill included.
        val componentModifier = applyComponentModifiers(effective, baseModifier.then(tapModifier))

        // Apply FillSurface wrapper if needed
        if (needsFillSurface(effective)) {
            SelraTorLogger.d("ComponentView", "Using FillSurface wrapper for ${effective.id} (type=$normalizedType)")
            // As in the self-managed branch, the styled modifier belongs to the wrapper and the
            // inner primitive draws with a bare Modifier so styling is not applied twice.
            FillSurface(component = effective, modifier = componentModifier) {
                routeComponent(effective, normalizedType, Modifier, configuration, onAction, variableResolver)
            }
        } else {
            // routeComponent maps the type to a concrete composable; unknown types only log a
            // warning there.
            routeComponent(effective, normalizedType, componentModifier, configuration, onAction, variableResolver)
        }
    }

    // MARK: - Tap Behavior

    /**
     * Resolve the component's tap behavior as a clickable Modifier
     * that also carries the tap transition animation.
     */
    @Composable
    internal fun resolveTapModifier(
        component: PaywallComponent,
        onAction: (String, String) -> Unit
    ): Modifier {
        // With no tap behavior, the component gets neither a click handler nor the graphicsLayer
        // transform.
        val tapBehavior = component.tapBehavior ?: return Modifier

        val actions = tapBehavior.actions
        if (actions.isNullOrEmpty()) return Modifier

        // Check for single action of type "none" — this is the "no action" pattern
        if (actions.first().type == "none" && actions.size == 1) return Modifier

        // A disabled component still gets the graphicsLayer transform below, but clickable is
        // switched off so taps neither animate nor fire actions.
        val disabled = PrimitiveHelpers.jsonBool(component.properties, "disabled", false)

        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()

        // Animation state for tap behavior transitions
        val scaleAnim = remember { Animatable(1f) }
        // Each transform has its own Animatable at its neutral value (scale 1, alpha 1, offset 0,
        // rotation 0), so any transition ends with the component looking as it did before.
        val alphaAnim = remember { Animatable(1f) }
        val offsetXAnim = remember { Animatable(0f) }
        val rotationAnim = remember { Animatable(0f) }

        SelraTorLogger.d("ComponentView", "TapBehavior: ${component.id} -> ${actions.size} actions, " +
            "mode=${tapBehavior.executionMode ?: "sequential"}, " +
            "transition=${tapBehavior.transition}, duration=${tapBehavior.transitionDuration}")

        // Transform modifier driven by the tap animations (always applied)
        val scaleModifier = Modifier.graphicsLayer(
            scaleX = scaleAnim.value,
            scaleY = scaleAnim.value,
            alpha = alphaAnim.value,
            translationX = offsetXAnim.value,
            rotationZ = rotationAnim.value
        )

        // The handler lambda is rebuilt whenever any key changes, such as a new actions list,
        // callback or component, so a tap never runs stale actions.
        val handleTap = remember(
            coroutineScope, tapBehavior, scaleAnim, alphaAnim, offsetXAnim, rotationAnim,
            context, actions, onAction, component
        ) {
            {
                // Work runs in a coroutine because the transition suspends; the click callback
                // itself returns at once.
                coroutineScope.launch {
                    // The transition and haptics start first; actions then run sequentially or in
                    // parallel, honouring each action's condition, delay and onComplete chain.
                    runTapActions(tapBehavior, context, actions, onAction, component, scaleAnim, alphaAnim, offsetXAnim, rotationAnim)
                }
                // The lambda must return Unit to match clickable's onClick type, so the Job from
                // launch is discarded.
                Unit
            }
        }

        // graphicsLayer comes before clickable, so the animated scale, alpha, offset and rotation
        // also move the touch target's drawn content.
        return scaleModifier.clickable(enabled = !disabled, onClick = handleTap)
    }

    /**
     * Play a tap transition animation.
     */
    internal suspend fun playTapTransition(
        scaleAnim: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
        alphaAnim: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
        offsetXAnim: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
        rotationAnim: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
        transition: String,
        durationMs: Int
    ) {
        // Integer division, e.g. 300 ms gives 150 ms halves and 75 ms quarters; a duration under 4
        // ms yields zero-length tween steps.
        val halfDuration = durationMs / 2
        val quarterDuration = durationMs / 4

        // Unrecognized transition names match no branch, so nothing animates and the actions still
        // fire right after.
        when (transition) {
            "grow" -> {
                // Two half-duration steps, out to 105% and back, fill the full duration.
                scaleAnim.animateTo(1.05f, tween(halfDuration))
                scaleAnim.animateTo(1.0f, tween(halfDuration))
            }
            "shrink" -> {
                scaleAnim.animateTo(0.95f, tween(halfDuration))
                scaleAnim.animateTo(1.0f, tween(halfDuration))
            }
            "fade" -> {
                alphaAnim.animateTo(0.5f, tween(halfDuration))
                alphaAnim.animateTo(1.0f, tween(halfDuration))
            }
            "pulse" -> {
                // Scale and alpha pulse at the same time.
                coroutineScope {
                    launch {
                        scaleAnim.animateTo(0.95f, tween(halfDuration))
                        scaleAnim.animateTo(1.0f, tween(halfDuration))
                    }
                    launch {
                        alphaAnim.animateTo(0.7f, tween(halfDuration))
                        alphaAnim.animateTo(1.0f, tween(halfDuration))
                    }
                }
            }
            "bounce" -> {
                // The press takes a quarter of the duration, e.g. 75 ms for 300 ms; the return
                // uses an underdamped spring whose length does not depend on durationMs.
                scaleAnim.animateTo(0.9f, tween(halfDuration / 2))
                scaleAnim.animateTo(1.0f, androidx.compose.animation.core.spring(dampingRatio = 0.3f))
            }
            "slide" -> {
                // Three quarter-duration steps (right 5 px, left 5 px, back to 0) take three
                // quarters of the duration, e.g. 225 ms of 300 ms.
                offsetXAnim.animateTo(5f, tween(quarterDuration))
                offsetXAnim.animateTo(-5f, tween(quarterDuration))
                offsetXAnim.animateTo(0f, tween(quarterDuration))
            }
            "rotate" -> {
                // Wobbles 3 degrees each way over three quarter-duration steps, ending upright at
                // 0 degrees.
                rotationAnim.animateTo(3f, tween(quarterDuration))
                rotationAnim.animateTo(-3f, tween(quarterDuration))
                rotationAnim.animateTo(0f, tween(quarterDuration))
            }
        }
    }

    /**
     * Encode action as typed string.
     */
    internal fun encodeActionString(action: TapAction, actionType: String): String {
        // Produces "type:payload" strings, with "|" before a second part; payloads are appended as
        // they are, without escaping. For example, purchase with productIdentifier "pro_yearly"
        // gives "purchase:pro_yearly", and set_selected with target "tab2" and selectionAction
        // "toggle" gives "set_selected:tab2|toggle".
        return when (actionType) {
            "set_selected" -> {
                val targetId = action.targetComponentId ?: ""
                val selAction = action.selectionAction
                SelraTorLogger.d("ComponentView", "set_selected encode: targetId='$targetId', selAction='$selAction', fullAction={type=${action.type}, id=${action.id}}")
                // With an empty target, only the bare "set_selected" is returned, so no
                // element:<id>.isSelected key can be addressed from it.
                if (targetId.isNotEmpty()) {
                    if (!selAction.isNullOrEmpty()) "set_selected:$targetId|$selAction" else "set_selected:$targetId"
                } else {
                    SelraTorLogger.e("ComponentView", "set_selected action has EMPTY targetComponentId! This means Gson did not parse the field from exported JSON.")
                    actionType
                }
            }
            "purchase" -> {
                val productId = action.productIdentifier ?: ""
                // With no product id, the bare "purchase" is still sent.
                if (productId.isNotEmpty()) "purchase:$productId" else "purchase"
            }
            "select_product" -> {
                val productId = action.productIdentifier ?: ""
                if (productId.isNotEmpty()) "select_product:$productId" else actionType
            }
            "custom" -> {
                val eventId = action.customEventId ?: ""
                if (eventId.isNotEmpty()) "custom:$eventId" else actionType
            }
            "journey_next", "funnel_next" -> {
                val stepIndex = action.stepIndex
                // The funnel_* spellings are encoded under the journey_* names, so receivers only
                // need to handle journey_next and journey_previous.
                if (stepIndex != null) "journey_next:$stepIndex" else "journey_next"
            }
            "journey_previous", "funnel_previous" -> {
                val stepIndex = action.stepIndex
                if (stepIndex != null) "journey_previous:$stepIndex" else "journey_previous"
            }
            "show_paywall" -> {
                val paywallId = action.paywallId ?: ""
                if (paywallId.isNotEmpty()) "show_paywall:$paywallId" else actionType
            }
            "show_survey" -> {
                val surveyId = action.surveyId ?: ""
                if (surveyId.isNotEmpty()) "show_survey:$surveyId" else actionType
            }
            "open_url" -> {
                val url = action.url ?: ""
                if (url.isNotEmpty()) "open_url:$url" else actionType
            }
            "update_variable" -> {
                val variableName = action.variable ?: ""
                // The value is rendered with toString and may be empty, e.g. variable "plan" with
                // no value gives "update_variable:plan=".
                val value = action.actionValue?.toString() ?: ""
                // Without a variable name the bare type is sent and any value is dropped.
                if (variableName.isNotEmpty()) "update_variable:$variableName=$value" else actionType
            }
            "copy_to_clipboard" -> {
                // Unlike most branches, this always carries a colon, so empty clipboard text gives
                // "copy_to_clipboard:".
                val text = action.clipboardText ?: ""
                "copy_to_clipboard:$text"
            }
            "native_share" -> {
                val message = action.shareMessage ?: ""
                val title = action.shareTitle
                // The title is added only when non-null, so an empty title still yields a trailing
                // "|", e.g. "native_share:Hi|".
                if (title != null) "native_share:$message|$title" else "native_share:$message"
            }
            "fire_confetti" -> {
                val targetId = action.targetComponentId ?: ""
                if (targetId.isNotEmpty()) "fire_confetti:$targetId" else actionType
            }
            "privacy" -> {
                val url = action.url ?: ""
                // The fallback literal equals actionType, so this matches the other branches'
                // bare-type fallback.
                if (url.isNotEmpty()) "privacy:$url" else "privacy"
            }
            "terms" -> {
                val url = action.url ?: ""
                if (url.isNotEmpty()) "terms:$url" else "terms"
            }
            "deeplink" -> {
                val url = action.url ?: ""
                if (url.isNotEmpty()) "deeplink:$url" else actionType
            }
            // Sign-in actions go out bare so that PaywallScreen.handleAction's oauth_ branch sees them.
            "oauth_google", "oauth_apple", "oauth_facebook" -> actionType
            else -> {
                // For execute_action-wrapped events, ensure uniqueness with UUID
                val uuid = UUID.randomUUID().toString()
                "execute_action:$actionType|$uuid"
            }
        }
    }

    /**
     * Evaluate an action condition.
     */
    internal fun evaluateCondition(condition: io.selrator.core.models.ActionCondition): Boolean {
        val field = condition.field ?: return true
        val operator = condition.operator ?: return true
        val operand = condition.value

        val currentValue = PaywallStateManager.getState<Any?>(field)

        return io.selrator.core.ValueUtils.evaluateConditionOperator(operator, currentValue, operand)
    }

    // MARK: - Canonical Properties

    /**
     * Apply canonical properties and the component's animation (with stagger context).
     * Does NOT apply tap behavior — that is handled by [resolveTapModifier]
     * and chained separately.
     */
    @Composable
    private fun applyComponentModifiers(
        component: PaywallComponent,
        baseModifier: Modifier = Modifier
    ): Modifier {
        // The animation modifiers go on first and canonical layout and appearance after them, so
        // the animation wraps the already sized and styled node, fill included.
        var modifier = baseModifier

        // Animation with stagger context
        val staggerContext = LocalStaggerAnimationContext.current
        val childIndex = LocalChildIndex.current

        // A parent's stagger settings take precedence: when active, this component's own animation
        // properties are not read at all, and childIndex sets its place in the stagger sequence.
        if (staggerContext.enabled && staggerContext.config != null) {
            modifier = modifier.applyPaywallAnimationWithStagger(
                staggerContext.config,
                childIndex
            )
        } else {
            // With no stagger context, the component's own animation applies only if its
            // properties parse into a config; otherwise the modifier is returned unchanged.
            val animConfig = parseAnimationConfig(component.properties)
            if (animConfig != null) {
                modifier = modifier.applyPaywallAnimation(animConfig)
            }
        }

        return LayoutEngine.applyCanonicalProperties(modifier, component)
    }

    // MARK: - Component Routing

    @Composable
    private fun routeComponent(
        component: PaywallComponent,
        normalizedType: String,
        modifier: Modifier,
        configuration: PaywallConfiguration,
        onAction: (String, String) -> Unit,
        variableResolver: VariableResolver?
    ) {
        // Types that reach here with no branch, which are unknown types without children, only
        // log a warning and draw nothing.
        when (normalizedType) {
            "text" -> TextComponent(component, configuration, modifier, onAction, variableResolver)
            "image", "webp" -> ImageComponent(component, configuration, modifier, onAction, variableResolver)
            "icon" -> IconComponent(component, configuration, modifier, onAction, variableResolver)
            "lottie" -> LottieComponent(component, modifier)
            "video" -> VideoComponent(component, configuration, modifier, onAction, variableResolver)
            "shape" -> Box(modifier = modifier)
            "spacer" -> SpacerComponent(component, modifier)
            "divider" -> DividerComponent(component, configuration, modifier, onAction, variableResolver)
            "toggle" -> ToggleComponent(component, configuration, modifier, onAction, variableResolver)
            "checkbox" -> CheckboxComponent(component, configuration, modifier, onAction, variableResolver)
            "delayed_x" -> DelayedXComponent(component, configuration, modifier, onAction, variableResolver)
            "countdown", "countdown_timer" -> CountdownComponent(component, configuration, modifier, onAction, variableResolver)
            "vertical_products", "horizontal_products" -> ProductsComponent(component, configuration, modifier, onAction, variableResolver)
            "segmented_picker" -> SegmentedPickerComponent(component, configuration, modifier, onAction, variableResolver)
            "slides", "carousel" -> CarouselComponent(component, configuration, modifier, onAction, variableResolver)
            "tabs" -> TabsComponent(component, configuration, modifier, onAction, variableResolver)
            else -> SelraTorLogger.w("ComponentView", "Unknown primitive type: $normalizedType for component ${component.id}")
        }
    }

    /**
     * Merge dynamic selection state into the component's properties and appearance.
     *
     * When a tab (or any component with a `set_selected` action) is tapped, it writes
     * the new selection state to PaywallStateManager under the key
     * "element:<targetId>.isSelected". We subscribe to that StateFlow in
     * RenderComponent and pass the value here.
     *
     * When the component is selected (statically or dynamically) we:
     * 1. Merge `selectedProperties` over the base properties.
     * 2. Apply `selectedAppearance` overrides.
     * 3. Apply layout/size overrides if present.
     */
    private fun mergeSelectedState(
        component: PaywallComponent,
        dynamicSelectionState: Any?
    ): PaywallComponent {
        // Only a JSON primitive whose content is exactly "true" counts as statically selected; a
        // missing key, a non-primitive or a string like "yes" gives false.
        val staticSelected = (component.properties["isSelected"] as? JsonPrimitive)
            ?.contentOrNull?.toBooleanStrictOrNull() ?: false
        // Strict equality with true, so only a Boolean true in the state store selects the
        // component; null, false or a string "true" leave it unselected.
        val dynamicSelected = dynamicSelectionState == true
        // Either source can select, but neither can deselect the other: a static isSelected=true
        // stays selected even if the dynamic state is false.
        val isSelected = staticSelected || dynamicSelected

        SelraTorLogger.d(
            "SelectionState",
            "Component ${component.id}: static=$staticSelected, dynamic=$dynamicSelected, " +
                "hasSelectedAppearance=${component.selectedAppearance != null}, " +
                "hasSelectedProperties=${component.selectedProperties != null}, " +
                "hasSelectedLayout=${component.selectedLayout != null}"
        )

        // Unselected components are returned as the same instance, with no copy made.
        if (!isSelected) return component

        // Component is selected — check if there are selected-state overrides to apply
        val hasSelectedOverrides = component.selectedAppearance != null ||
            component.selectedProperties != null ||
            component.selectedLayout != null ||
            component.selectedSize != null

        // selectedSize also counts as an override here, so a component with only a selected size
        // still goes on to the merge.
        if (!hasSelectedOverrides) {
            SelraTorLogger.w(
                "SelectionState",
                "Component ${component.id} IS selected but has NO selected overrides!"
            )
            return component
        }

        SelraTorLogger.d("SelectionState", "MERGING selected state for ${component.id}")

        // Merge appearance: base + selectedAppearance overrides
        val mergedAppearance = mergeAppearance(component.appearance, component.selectedAppearance)

        // Merge properties: base + selectedProperties overrides
        val mergedProperties = component.properties + (component.selectedProperties ?: emptyMap())

        // Merge layout: base + selectedLayout overrides
        val mergedLayout = mergeLayout(component.layout, component.selectedLayout)

        // Merge size: base + selectedSize overrides
        val mergedSize = mergeSize(component.size, component.selectedSize)

        // Each merge helper returns the other side when one side is null, so the elvis fallbacks
        // only apply when both base and override were null.
        return component.copy(
            layout = mergedLayout ?: component.layout,
            size = mergedSize ?: component.size,
            appearance = mergedAppearance ?: component.appearance,
            properties = mergedProperties
        )
    }

    /**
     * Merge selectedAppearance overrides onto the base appearance.
     * Non-null fields from selectedAppearance overwrite the base.
     */
    private fun mergeAppearance(
        base: io.selrator.core.models.Appearance?,
        override: io.selrator.core.models.Appearance?
    ): io.selrator.core.models.Appearance? {
        // With no override, the base instance is kept; with no base, the override is used whole,
        // including its null fields.
        if (override == null) return base
        if (base == null) return override
        // Field-by-field: any non-null override field replaces the base, and null override fields
        // keep the base value; fill is merged one level deeper.
        return base.copy(
            fill = mergeFill(base.fill, override.fill),
            backgroundColor = override.backgroundColor ?: base.backgroundColor,
            backgroundColorObj = override.backgroundColorObj ?: base.backgroundColorObj,
            borderRadius = override.borderRadius ?: base.borderRadius,
            cornerRadius = override.cornerRadius ?: base.cornerRadius,
            borderColor = override.borderColor ?: base.borderColor,
            borderWidth = override.borderWidth ?: base.borderWidth,
            borderStyle = override.borderStyle ?: base.borderStyle,
            opacity = override.opacity ?: base.opacity,
            shadow = override.shadow ?: base.shadow,
            borderTop = override.borderTop ?: base.borderTop,
            borderBottom = override.borderBottom ?: base.borderBottom,
            borderLeft = override.borderLeft ?: base.borderLeft,
            borderRight = override.borderRight ?: base.borderRight
        )
    }

    /**
     * Merge fill overrides onto the base fill.
     * An override of type "color" keeps the base fill type.
     */
    private fun mergeFill(
        base: io.selrator.core.models.FillValue?,
        override: io.selrator.core.models.FillValue?
    ): io.selrator.core.models.FillValue? {
        if (override == null) return base
        if (base == null) return override
        // An override of type "color" keeps the base type. For example, a base gradient fill with
        // override {type:"color", color:"red"} stays type gradient, takes color red and keeps the
        // base gradient; any other override type, such as "image", replaces the type.
        val overrideType = if (override.type != "color") override.type else base.type
        // The other fields follow the same non-null-override-wins rule as the appearance merge.
        return base.copy(
            type = overrideType,
            color = override.color ?: base.color,
            resolvedColor = override.resolvedColor ?: base.resolvedColor,
            opacity = override.opacity ?: base.opacity,
            gradient = override.gradient ?: base.gradient,
            image = override.image ?: base.image
        )
    }

    /**
     * Merge selectedLayout overrides onto the base layout.
     */
    private fun mergeLayout(
        base: io.selrator.core.models.Layout?,
        override: io.selrator.core.models.Layout?
    ): io.selrator.core.models.Layout? {
        if (override == null) return base
        if (base == null) return override
        // Padding and margin are merged per edge through mergePadding; the scalar layout fields
        // are replaced whole when the override sets them.
        return base.copy(
            padding = mergePadding(base.padding, override.padding),
            margin = mergePadding(base.margin, override.margin),
            direction = override.direction ?: base.direction,
            gap = override.gap ?: base.gap,
            rowGap = override.rowGap ?: base.rowGap,
            columnGap = override.columnGap ?: base.columnGap,
            alignment = override.alignment ?: base.alignment,
            horizontalAlignment = override.horizontalAlignment ?: base.horizontalAlignment,
            verticalAlignment = override.verticalAlignment ?: base.verticalAlignment,
            distribution = override.distribution ?: base.distribution
        )
    }

    /**
     * Merges per edge, so an override that sets only top (e.g. 12) keeps the base right, bottom
     * and left values; a null side returns the other side unchanged.
     */
    private fun mergePadding(
        base: io.selrator.core.models.Padding?,
        override: io.selrator.core.models.Padding?
    ): io.selrator.core.models.Padding? {
        if (override == null) return base
        if (base == null) return override
        return base.copy(
            top = override.top ?: base.top,
            right = override.right ?: base.right,
            bottom = override.bottom ?: base.bottom,
            left = override.left ?: base.left
        )
    }

    /**
     * Unlike the other merges, there is no per-field combining: a selected size, even a partly
     * filled one, replaces the base size entirely, so unset override fields do not fall back to
     * base values.
     */
    private fun mergeSize(
        base: io.selrator.core.models.Size?,
        override: io.selrator.core.models.Size?
    ): io.selrator.core.models.Size? {
        // A selected size replaces the base size entirely
        return override ?: base
    }
}
