package io.selrator.core

/** An analytics event handed to the host's delegate. */
data class SelraTorAnalyticsEvent(val name: String, val properties: Map<String, Any?>)
