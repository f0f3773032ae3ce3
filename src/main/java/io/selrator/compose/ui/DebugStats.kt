package io.selrator.compose.ui

/** Component counters of a rendered paywall config, for debugging. */
data class DebugStats(
    val selectedConfig: String = "unknown",
    val totalComponents: Int = 0,
    val renderedComponents: Int = 0,
    val skippedComponents: List<String> = emptyList(),
    val unknownComponents: List<String> = emptyList(),
) {
    fun addSkipped(id: String) = copy(skippedComponents = skippedComponents + id)

    fun addUnknown(type: String) = copy(unknownComponents = unknownComponents + type)
}
