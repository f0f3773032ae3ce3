/*
 * Renders a product picker: it resolves which configured packages the cards stand for, pairs them
 * by position with the component's children, and shows the cards in a LazyRow or a Column. The
 * selected index lives in a local int state. That state is seeded from best-offer auto-selection
 * or a default and kept in step with PaywallStateManager under a key scoped to this component. On
 * every change the selection is pushed out as a global index, per-child isSelected flags and the
 * selected product id. A second effect registers every child's product id with
 * ProductSelectionBridge, whatever the selection is. Both layouts hand the same state holder and
 * state key to the card renderers.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.ProductSelectionBridge
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.SizeValue
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Lays out the product cards: binds packages to children, keeps the selected index in
// state, runs the side effects that sync that state, and chooses a row or a column.
@Composable
private fun ProductsComponentInternal(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    isHorizontal: Boolean,
    modifier: Modifier = Modifier,
    onAction: (String, String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    val props = component.properties
    val allChildren = component.children ?: emptyList()
    // Packages are looked up only when this flag is set; when it is unset the children are used as
    // authored.
    val bindToPackages = PrimitiveHelpers.jsonBool(props, "bindToPackages", false)
    val packageIdentifiers = PrimitiveHelpers.extractStringArray(props, "packageIdentifiers")
    val packages = if (bindToPackages) {
        if (packageIdentifiers.isNotEmpty()) {
            // Each identifier takes the first package whose identifier or productId equals it, and
            // unmatched identifiers are dropped. For example, ["a","x","b"] with no "x" package
            // gives two packages, so "b" pairs with the second child.
            packageIdentifiers.mapNotNull { identifier ->
                configuration.packages?.firstOrNull {
                    it.identifier == identifier || it.productId == identifier
                }
            }
        } else {
            // With binding on but no identifiers listed, every configured package is used in
            // configuration order, and a null package list counts as empty.
            configuration.packages ?: emptyList()
        }
    } else {
        emptyList()
    }

    // ── Child Filtering & Mapping ────────────────────────────────────────
    val rawChildren = if (bindToPackages && packages.isNotEmpty()) {
        // The bound path runs only when at least one package resolved; an empty result falls
        // through to the unbound path below.
        BindingDiagnostics.logSuccess(
            componentId = component.id,
            pkgCount = packages.size,
            childCount = allChildren.size,
            identifiers = packageIdentifiers
        )
        // Children are truncated to the package count and paired by position. For example, 3
        // packages and 5 children keep only the first 3 children. Visibility is not filtered on
        // this path.
        allChildren.take(packages.size).mapIndexed { i, child ->
            val pkg = packages.getOrNull(i)
            if (pkg != null) injectPackageData(child, pkg) else child
        }
    } else {
        // Failure is logged only when binding was requested, not when binding is simply off.
        if (bindToPackages) {
            BindingDiagnostics.logFailure(
                componentId = component.id,
                totalPkgCount = configuration.packages?.size ?: 0,
                identifiers = packageIdentifiers,
                childCount = allChildren.size
            )
        }
        // Hidden children are removed, so every index used for selection counts visible children
        // only.
        allChildren.filter { it.visible }
    }
    
    // Memoize children list so it is only replaced when rawChildren changes
    val children = remember(rawChildren) {
        // Remember keys are compared by equality, so an equal list rebuilt on recomposition keeps
        // the earlier instance.
        rawChildren
    }

    // Theme colors from the composition
    val themeColors = io.selrator.compose.ui.LocalThemeColors.current

    // Layout gaps from layout
    val layout = component.layout
    // An explicit "gap" property takes precedence over any layout gap.
    val gap = if (props.containsKey("gap")) {
        PrimitiveHelpers.jsonFloat(props, "gap", 12f)
    } else {
        // A row uses columnGap and a column uses rowGap, each falling back to gap, then the
        // container fallback, then 12. For example, a column with rowGap null and gap 8 spaces
        // cards by 8dp.
        val gapVal = if (isHorizontal) layout.columnGap ?: layout.gap else layout.rowGap ?: layout.gap
        gapVal?.value ?: io.selrator.compose.ui.containers.ContainerHelpers.parseGapFallback(component)?.value ?: 12f
    }

    // Properties from JSON
    val defaultSelectedIndex = PrimitiveHelpers.jsonFloat(props, "defaultSelectedIndex", 0f).toInt()
    val enableSnapScrolling = PrimitiveHelpers.jsonBool(props, "enableSnapScrolling", true)
    val scrollToSelected = PrimitiveHelpers.jsonBool(props, "scrollToSelected", true)
    val showRadio = PrimitiveHelpers.jsonBool(props, "showRadio", true)
    val showBadge = PrimitiveHelpers.jsonBool(props, "showBadge", true)
    // Numeric properties are read as floats and truncated by toInt, so 1.9 becomes 1.
    val badgeProductIndex = PrimitiveHelpers.jsonFloat(props, "badgeProductIndex", 0f).toInt()

    // Detect hybrid mode from the children
    val isHybridMode = remember(children) {
        // Recomputed only when the children list changes.
        hasHybridChildren(children)
    }

    // State management
    // Each products component only manages its own state: element:{id}.selectedIndex
    val stateKey = "element:${component.id}.selectedIndex"
    
    // Bind to trial eligibility and configuration for auto-selection
    val trialEligibility = io.selrator.compose.ui.LocalTrialEligibility.current
    val eligibilityOverride = io.selrator.compose.ui.LocalEligibilityOverride.current
    val appStoreIntegration = configuration.appStoreIntegration
    
    // Compute best offer index for auto-selection
    val autoSelectedIndex = remember(packages, appStoreIntegration, trialEligibility, eligibilityOverride) {
        // Auto-selection is considered only for bound packages, whose positions match the
        // children's positions.
        if (bindToPackages && packages.isNotEmpty()) {
            // Convert trialEligibility map to Map<String, Boolean> for BestOfferRanker
            val eligibilityMap = trialEligibility?.mapValues { it.value.isEligible } ?: emptyMap()
            // The ranking is always computed when bound, but its result is used only when
            // autoSelectBestOffer is true. A missing eligibility map is passed as empty.
            val bestOfferIndex = BestOfferRanker.selectBestOfferIndex(packages, configuration.appStoreIntegration, eligibilityMap, eligibilityOverride)
            if (configuration.appStoreIntegration?.autoSelectBestOffer == true) {
                return@remember bestOfferIndex
            }
        }
        -1 // Use default selectedIndex if auto-selection not enabled
    }
    
    // -1 marks "no auto-selection"; for example, auto 2 gives 2, and auto -1 with default 1 gives
    // 1.
    val initialSelectedIndex = if (autoSelectedIndex >= 0) autoSelectedIndex else defaultSelectedIndex
    // Unkeyed remember seeds the state once, at first composition; later selection changes reach
    // it through the state manager or the cards.
    val selectedIndex = remember { mutableIntStateOf(initialSelectedIndex) }

    // Scroll state for snap scrolling
    val listState = rememberLazyListState()

    // Subscribe to the shared selection state
    LaunchedEffect(component.id) {
        // Subscribe to state changes
        PaywallStateManager.subscribe(stateKey) { value ->
            val newIndex = (value as? Number)?.toInt() ?: 0
            // Any stored value that is not a Number, including null, becomes index 0.
            selectedIndex.value = newIndex
        }
        
        // Get current state value
        val currentState = PaywallStateManager.getState(stateKey) as Number?
        val currentIndex = currentState?.toInt() ?: initialSelectedIndex
        // A value already stored under this key takes precedence over the computed initial index.
        selectedIndex.value = currentIndex
        
        // Initialize state if not set
        if (PaywallStateManager.getState(stateKey) == null) {
            // The initial index is written only when the key is absent, so an existing selection
            // is never overwritten here.
            PaywallStateManager.setState(stateKey, initialSelectedIndex)
        }
    }

    // Sync the selection to the state manager and scroll to the selected item
    androidx.compose.runtime.LaunchedEffect(selectedIndex.value, children, packages) {
        // Sync selected state to StateManager
        PaywallStateManager.setState("products.selectedIndex", selectedIndex.value)
        // Update all children selection states
        children.forEachIndexed { index, child ->
            val isSelected = index == selectedIndex.value
            // Each child gets its own flag. Exactly one flag is true when the index is in range,
            // and all are false otherwise.
            PaywallStateManager.setState("element:${child.id}.isSelected", isSelected)
        }
        
        // Scroll to selected item in horizontal mode
        if (isHorizontal && scrollToSelected && children.isNotEmpty() && selectedIndex.value in children.indices) {
            // Scrolling happens only for rows with scrollToSelected on and an in-range index. The
            // effect suspends here until the animation ends.
            listState.animateScrollToItem(selectedIndex.value)
        }
        
        // Update ProductSelectionBridge with the selected product ID
        if (selectedIndex.value in children.indices) {
            val selectedChild = children.getOrNull(selectedIndex.value)
            // The package is looked up at the same index as the child, which holds because the
            // bound children were paired by position.
            val selectedPackage = if (bindToPackages && packages.isNotEmpty()) {
                packages.getOrNull(selectedIndex.value)
            } else {
                null
            }
            // Get product ID from package if available, otherwise from child properties
            val productId = if (selectedPackage != null) {
                // productId is preferred, with the package identifier as the fallback.
                selectedPackage.productId ?: selectedPackage.identifier
            } else {
                // Unbound children supply their id through a "product-id" property read as string
                // content.
                selectedChild?.properties?.get("product-id")?.jsonPrimitive?.contentOrNull
            }
            // Nothing is published unless both a product id and a child exist, so an unresolvable
            // selection leaves the previous values in place.
            if (productId != null && selectedChild != null) {
                // Register with ProductSelectionBridge
                io.selrator.compose.ui.PaywallStateManager.setState("selected_product_id", productId)
                io.selrator.core.ProductSelectionBridge.registerProductId(selectedChild.id, productId)
            }
        }
    }
    
    // Register the product IDs of all children with ProductSelectionBridge
    androidx.compose.runtime.LaunchedEffect(children, packages) {
        // Keyed only on children and packages, so this registration does not rerun when the
        // selection changes.
        children.forEachIndexed { index, child ->
            val pkg = if (bindToPackages && packages.isNotEmpty()) {
                packages.getOrNull(index)
            } else null
            val productId = if (pkg != null) {
                // Uses the same id precedence as the selection effect, so both effects register
                // the same id for a child.
                pkg.productId ?: pkg.identifier
            } else {
                child.properties["product-id"]?.jsonPrimitive?.contentOrNull
            }
            if (productId != null) {
                ProductSelectionBridge.registerProductId(child.id, productId)
            }
        }
    }

    // Fling behavior for snap scrolling (only matters in horizontal mode)
    val flingBehavior = if (enableSnapScrolling) {
        // The fling behavior is passed only to the LazyRow, so in column mode this choice has no
        // effect.
        rememberSnapFlingBehavior(lazyListState = listState)
    } else {
        androidx.compose.foundation.gestures.ScrollableDefaults.flingBehavior()
    }

    // Apply canonical layout properties to container
    val finalModifier = io.selrator.compose.ui.LayoutEngine.applyCanonicalProperties(
        modifier = modifier,
        element = component
    )

    // Width counts as auto when it is "auto", "fit" or "hug"
    val width = component.size.width
    // The match is case-insensitive, so "Fit" counts as auto; numeric widths never do.
    val widthIsAuto = width is SizeValue.Text && width.value.lowercase() in setOf("auto", "fit", "hug")

    // The orientation is fixed by the caller, which chooses between lazy, scrollable items and an
    // eager stack.
    if (isHorizontal) {
        // Horizontal scrolling layout
        LazyRow(
            modifier = finalModifier,
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(gap.dp),
            verticalAlignment = Alignment.Top,
            flingBehavior = flingBehavior
        ) {
            // The LazyRow receiver is passed as scope so the helper can add items to it.
            productRowItems(
                children = children,
                selectedIndex = selectedIndex,
                themeColors = themeColors,
                isHorizontal = isHorizontal,
                isHybridMode = isHybridMode,
                stateKey = stateKey,
                onAction = onAction,
                component = component,
                showBadge = showBadge,
                badgeProductIndex = badgeProductIndex,
                showRadio = showRadio,
                configuration = configuration,
                variableResolver = variableResolver,
                scope = this
            )
        }
    } else {
        // Vertical stacked layout - fill the width when the width is auto
        val columnModifier = if (widthIsAuto) finalModifier.fillMaxWidth() else finalModifier
        
        // Cards are centered horizontally and spaced by the same gap the row would use.
        Column(
            modifier = columnModifier,
            verticalArrangement = Arrangement.spacedBy(gap.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A Column composes every child at once, unlike LazyRow, which composes only the items
            // in view.
            children.forEachIndexed { index, child ->
                val isSelected = index == selectedIndex.value
                // isSelected is derived by reading the state value, so every card recomposes when
                // the selection changes.
                ProductCard(
                    themeColors = themeColors,
                    isHorizontal = isHorizontal,
                    isHybridMode = isHybridMode,
                    stateKey = stateKey,
                    onAction = onAction,
                    component = component,
                    selectedIndex = selectedIndex,
                    showBadge = showBadge,
                    badgeProductIndex = badgeProductIndex,
                    showRadio = showRadio,
                    configuration = configuration,
                    variableResolver = variableResolver,
                    child = child,
                    index = index,
                    isSelected = isSelected
                )
            }
        }
    }
}
