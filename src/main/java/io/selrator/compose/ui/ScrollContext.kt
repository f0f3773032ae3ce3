/*
 * Describes the layout constraints an element inherits: whether each axis is bounded, and whether
 * the element sits inside a scroll container on that axis. The default values match BOUNDED.
 * Because it is a data class, `copy` can change one flag and keep the rest.
 */
package io.selrator.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Context for scroll behavior within the paywall.
 */
data class ScrollContext(
    /** Whether the parent provides bounded height constraints. */
    val isHeightBounded: Boolean = true,

    /** Whether the parent provides bounded width constraints. */
    val isWidthBounded: Boolean = true,

    /** Whether this element is inside a vertical scroll container. */
    val isInVerticalScroll: Boolean = false,

    /** Whether this element is inside a horizontal scroll container. */
    val isInHorizontalScroll: Boolean = false,
) {
    /**
     * The presets follow one rule: an axis inside a scroll container is unbounded, and the other
     * axis stays bounded. For example, VERTICAL_SCROLL has unbounded height but bounded width,
     * while BOTH_SCROLL leaves neither axis bounded.
     */
    companion object {
        /** Default context: everything is bounded, not in scroll. */
        val BOUNDED = ScrollContext(
            isHeightBounded = true,
            isWidthBounded = true,
            isInVerticalScroll = false,
            isInHorizontalScroll = false,
        )

        /** Context inside a vertical scroll container. */
        val VERTICAL_SCROLL = ScrollContext(
            isHeightBounded = false,
            isWidthBounded = true,
            isInVerticalScroll = true,
            isInHorizontalScroll = false,
        )

        /** Context inside a horizontal scroll container. */
        val HORIZONTAL_SCROLL = ScrollContext(
            isHeightBounded = true,
            isWidthBounded = false,
            isInVerticalScroll = false,
            isInHorizontalScroll = true,
        )

        /** Context inside both vertical and horizontal scroll. */
        val BOTH_SCROLL = ScrollContext(
            isHeightBounded = false,
            isWidthBounded = false,
            isInVerticalScroll = true,
            isInHorizontalScroll = true,
        )
    }
}

/*
 * Passes a ScrollContext down the composition tree through a composition local, which defaults to
 * BOUNDED when no ancestor provides one. Callers can read it, override it for a subtree, or derive
 * a child context that adds a scroll direction.
 */
val LocalScrollContext: ProvidableCompositionLocal<ScrollContext> = compositionLocalOf { ScrollContext.BOUNDED }

@Composable
fun ProvideScrollContext(
    scrollContext: ScrollContext,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalScrollContext provides scrollContext) {
        content()
    }
}

@Composable
fun rememberScrollContext(): ScrollContext {
    return LocalScrollContext.current
}

@Composable
fun nestedScrollContext(
    isVerticalScroll: Boolean = false,
    isHorizontalScroll: Boolean = false,
): ScrollContext {
    val current = LocalScrollContext.current
    // A scroll in one direction drops that axis's bound and sets its in-scroll flag, while the
    // ancestor's flags are kept. For example, vertical scroll inside horizontal scroll sets both
    // in-scroll flags.
    return ScrollContext(
        current.isHeightBounded && !isVerticalScroll,
        current.isWidthBounded && !isHorizontalScroll,
        current.isInVerticalScroll || isVerticalScroll,
        current.isInHorizontalScroll || isHorizontalScroll,
    )
}
