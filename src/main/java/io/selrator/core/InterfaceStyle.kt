package io.selrator.core

/** The host's choice of light or dark paywalls; [SYSTEM] follows the device and the config. */
enum class InterfaceStyle { LIGHT, DARK, SYSTEM }
