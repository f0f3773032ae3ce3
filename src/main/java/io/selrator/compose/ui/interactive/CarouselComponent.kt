/*
 * Renders a paywall carousel: it reads behaviour and styling from the component's properties,
 * shows each child slide on its own page of a HorizontalPager through PaywallRenderer, and can
 * draw page indicators above or below the pager. With looping on, the pager gets Int.MAX_VALUE
 * virtual pages, and every virtual page number is turned back into a real slide index by taking it
 * modulo the slide count. Two coroutines run beside the layout: one publishes the real index to
 * PaywallStateManager on each page change, and one advances the pager on a timer when auto-scroll
 * is on.
 */
package io.selrator.compose.ui.interactive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.selrator.compose.ui.LayoutEngine
import io.selrator.compose.ui.PaywallStateManager
import io.selrator.compose.ui.PropertyResolver
import io.selrator.compose.ui.primitives.PrimitiveHelpers
import io.selrator.core.SelraTorLogger
import io.selrator.core.VariableResolver
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.SizeValue
import kotlinx.coroutines.delay

/**
 * Carousel – swipeable pager with indicator modes and optional auto-scroll.
 * Uses HorizontalPager from Compose Foundation for gesture handling.
 */

private const val TAG = "CarouselComponent"

/**
 * Draws nothing when the component has no children; otherwise its height depends on whether the
 * parent bounds it.
 */
@Composable
fun CarouselComponent(
    component: PaywallComponent,
    configuration: PaywallConfiguration,
    modifier: Modifier = Modifier,
    onAction: (actionType: String, actionValue: String) -> Unit,
    variableResolver: VariableResolver? = null
) {
    val props = component.properties
    val slides = component.children ?: emptyList()
    // This return must come before any use of slides.size: the modulo steps would divide by zero,
    // and coerceIn(0, -1) would throw because its maximum is below its minimum.
    if (slides.isEmpty()) return

    SelraTorLogger.d(TAG, "Rendering carousel: ${component.id}, slides=${slides.size}")

    val autoScroll = PrimitiveHelpers.jsonBool(props, "autoScrollEnabled", false)
    // The interval is read as a float and truncated to whole milliseconds, so 2500.9 becomes 2500;
    // it defaults to 3000 when the property is absent.
    val scrollIntervalMs =
        (PropertyResolver.extractFloat(props["autoScrollInterval"]) ?: 3000.0f).toLong()
    val scrollDirection =
        PrimitiveHelpers.jsonString(props, "autoScrollDirection", "forward")
    val showIndicators = PrimitiveHelpers.jsonBool(props, "showPagination", true)
    val indicatorMode = PrimitiveHelpers.jsonString(props, "indicatorStyle", "dots")
    val indicatorPosition = PrimitiveHelpers.jsonString(props, "indicatorPosition", "bottom")
    val loopEnabled = PrimitiveHelpers.jsonBool(props, "loop", true)
    // Out-of-range values are clamped, so 7 with three slides becomes 2 and -1 becomes 0.
    val defaultIndex =
        (PropertyResolver.extractInt(props["defaultIndex"]) ?: 0).coerceIn(0, slides.size - 1)
    val activeColor = PropertyResolver.resolveFillPropertyColorOrNull(props, "paginationColor")
        ?: Color.Black
    val inactiveColor =
        PropertyResolver.resolveFillPropertyColorOrNull(props, "paginationInactiveColor")
            ?: Color.LightGray

    val initialPage = if (loopEnabled) {
        // Start in the middle of the virtual range at the correct slide
        val midpoint = Int.MAX_VALUE / 2
        // Subtracting the remainder lands on a multiple of the slide count, so the start page
        // modulo the count equals defaultIndex. With four slides, midpoint 1073741823 has
        // remainder 3, giving 1073741820; adding defaultIndex 2 gives 1073741822, and 1073741822 %
        // 4 = 2.
        midpoint - (midpoint % slides.size) + defaultIndex
    } else {
        defaultIndex
    }
    // When loop is enabled, use a large virtual page count so the user
    // can swipe forward/backward infinitely without hitting a wall.
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { if (loopEnabled) Int.MAX_VALUE else slides.size }
    )

    // Report current page to state manager (process-wide key)
    // Keyed on currentPage, so it runs again after every settled page change. It writes the same
    // real index under both the currentIndex and selectedIndex keys.
    LaunchedEffect(pagerState.currentPage) {
        val actualIndex = if (loopEnabled) pagerState.currentPage % slides.size else pagerState.currentPage
        PaywallStateManager.setState("element:${component.id}.currentIndex", actualIndex)
        // Also mirror the index on the selectedIndex key
        PaywallStateManager.setState("element:${component.id}.selectedIndex", actualIndex)
    }

    // Auto-scroll
    LaunchedEffect(autoScroll) {
        // Keyed only on autoScroll, so the running loop keeps the interval, direction and loop
        // setting it captured at launch. One slide has nowhere to move, so no loop starts.
        if (!autoScroll || slides.size <= 1) return@LaunchedEffect
        // The loop ends only when the coroutine is cancelled, which happens when autoScroll
        // changes or the carousel leaves composition; cancellation interrupts delay.
        while (true) {
            delay(scrollIntervalMs)
            // Any value other than "reverse" scrolls forward.
            val direction = if (scrollDirection == "reverse") -1 else 1
            val next = pagerState.currentPage + direction
            if (loopEnabled) {
                pagerState.animateScrollToPage(next)
            } else {
                // Without looping, the target is clamped, so auto-scroll stops at the last slide
                // going forward, or at slide 0 in reverse, and keeps targeting that page.
                pagerState.animateScrollToPage(next.coerceIn(0, slides.size - 1))
            }
        }
    }

    // Outer modifier with the component's canonical layout properties.
    val outerBase = LayoutEngine.applyCanonicalProperties(modifier, component)

    // BoxWithConstraints is used here only to learn whether the parent bounds the height, which
    // decides how the pager is sized below.
    BoxWithConstraints(modifier = outerBase) {
        // Whether the parent provides a bounded height.
        val hasBoundedHeight = constraints.hasBoundedHeight

        Column(modifier = Modifier.fillMaxSize()) {

            if (showIndicators && indicatorPosition == "top") {
                // The pager position is reduced modulo the slide count so the indicator shows the
                // real slide, not the virtual page.
                val realIdx = if (loopEnabled) pagerState.currentPage % slides.size else pagerState.currentPage
                CarouselIndicators(
                    currentPage = realIdx,
                    pageCount = slides.size,
                    style = indicatorMode,
                    activeColor = activeColor,
                    inactiveColor = inactiveColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
            }

            // weight(1f) gives the pager whatever height remains after any indicator row. An
            // unbounded parent cannot supply that space, so a fixed height is used instead.
            val pagerModifier = if (hasBoundedHeight) {
                // Parent gives bounded height – fill available space.
                Modifier.fillMaxWidth().weight(1f)
            } else {
                // Unbounded height.
                // Try to use explicit height from component.size, otherwise
                // fall back to a reasonable default so the Pager does not
                // try to measure itself with infinite height.
                val explicitHeight = (component.size?.height as? SizeValue.Number)?.value
                // Only a numeric SizeValue counts here; any other kind of height falls through to
                // the 250 dp default.
                if (explicitHeight != null) {
                    Modifier.fillMaxWidth().height(explicitHeight.dp)
                } else {
                    Modifier.fillMaxWidth().height(250.dp)
                }
            }

            HorizontalPager(
                state = pagerState,
                modifier = pagerModifier,
            ) { virtualPage ->
                // When looping, map the virtual Int.MAX_VALUE page to the
                // real slide index via modulo.  Otherwise use the page directly.
                val realPage = if (loopEnabled) virtualPage % slides.size else virtualPage
                // Each page renders exactly one slide, wrapped in a single-element list for
                // PaywallRenderer, with the carousel's configuration, action callback and
                // resolver.
                io.selrator.compose.ui.ComponentView.RenderComponent(
                    component = slides[realPage],
                    configuration = configuration,
                    onAction = onAction,
                    variableResolver = variableResolver
                )
            }

            if (showIndicators && indicatorPosition == "bottom") {
                // Same real-index mapping as the top indicator, so both positions show the same
                // slide.
                val realIdx = if (loopEnabled) pagerState.currentPage % slides.size else pagerState.currentPage
                CarouselIndicators(
                    currentPage = realIdx,
                    pageCount = slides.size,
                    style = indicatorMode,
                    activeColor = activeColor,
                    inactiveColor = inactiveColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                )
            }
        }
    }
}

/**
 * Draws the indicator row for one of three styles; any other style leaves the centred Row empty.
 * currentPage is a real slide index in 0 until pageCount.
 */
@Composable
private fun CarouselIndicators(
    currentPage: Int,
    pageCount: Int,
    style: String,
    activeColor: Color,
    inactiveColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (style) {
            "numbers" -> {
                // The page is shown 1-based, so index 0 of 5 slides reads "1 / 5".
                Text(
                    text = "${currentPage + 1} / $pageCount",
                    color = activeColor
                )
            }
            "dots" -> {
                for (i in 0 until pageCount) {
                    val isActive = i == currentPage
                    // The active dot grows by 2 dp. Padding is applied before size, so dots sit 8
                    // dp apart whatever their size.
                    val dotSize = if (isActive) 10.dp else 8.dp
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .size(dotSize)
                            .clip(CircleShape)
                            .background(if (isActive) activeColor else inactiveColor)
                    )
                }
            }
            "lines" -> {
                for (i in 0 until pageCount) {
                    val isActive = i == currentPage
                    // The active bar is 24 dp wide and the others 16 dp, all 4 dp tall, with 4 dp
                    // between neighbouring bars.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 2.dp)
                            .height(4.dp)
                            .width(if (isActive) 24.dp else 16.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (isActive) activeColor else inactiveColor)
                    )
                }
            }
            // Any other style renders nothing
        }
    }
}
