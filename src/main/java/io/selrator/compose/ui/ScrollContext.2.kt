/*
 * Passes a ScrollContext down the composition tree through a composition local, which defaults to
 * BOUNDED when no ancestor provides one. Callers can read it, override it for a subtree, or derive
 * a child context that adds a scroll direction.
 */
package io.selrator.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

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
