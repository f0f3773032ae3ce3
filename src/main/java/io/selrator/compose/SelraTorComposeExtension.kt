package io.selrator.compose

import io.selrator.core.SelraTor

/**
 * Exposes the Compose-specific surface on a [SelraTor] client.
 */
val SelraTor.compose: SelraTorCompose
    get() = SelraTorCompose(this)
