package io.selrator.core

/**
 * The host's SDK settings, handed to [SelraTor.configure].
 *
 * @param apiBaseUrl the backend's API base, e.g. "https://host/v1"; media paths are served from
 *   the same host without "/v1".
 * @param environment [Environment.DEVELOPMENT] makes paywall media load from the local
 *   development host (see MediaUtils).
 * @param enableLogging turns on the SDK's diagnostic output.
 */
class SelraTorConfig(
    val apiBaseUrl: String? = null,
    val environment: Environment = Environment.PRODUCTION,
    val enableLogging: Boolean = false,
) {
    enum class Environment { DEVELOPMENT, PRODUCTION }
}
