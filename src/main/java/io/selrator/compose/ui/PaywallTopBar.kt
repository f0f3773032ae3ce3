/*
 * The built-in bar above a paywall that has no fixed header: the paywall's name at the start and
 * a close control at the end, both in the theme's foreground colour.
 */
package io.selrator.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The title and the dismiss callback come in as parameters, and onDismiss runs only when the close
 * icon is tapped; the bar paints no background of its own, so the parent's background shows
 * through it.
 */
@Composable
fun PaywallTopBar(title: String, onDismiss: () -> Unit) {
    val colors = LocalThemeColors.current
    // The top safe-drawing inset is applied outside the 16 and 8 dp padding, so the content clears
    // the status bar and any cutout first and then sits a further 8 dp down.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Because the title has weight 1, it is measured after the 24 dp icon and takes the rest
        // of the width, so a long title wraps instead of pushing the close icon off the row.
        BasicText(
            text = title,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = colors.foreground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        )
        // The tap area is only the 24 dp box, because clickable comes after size.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Close",
            tint = colors.foreground,
            modifier = Modifier.size(24.dp).clickable(onClick = onDismiss)
        )
    }
}
