package io.selrator.compose.ui.interactive

/** Data for one tab: its label, optional icon and disabled state. */
internal data class TabData(val label: String, val icon: String?, val disabled: Boolean)
