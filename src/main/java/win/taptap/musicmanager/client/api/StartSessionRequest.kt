/*
 * Serializable holder of one integer limit, required since it has no default.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class StartSessionRequest(val limit: Int)
