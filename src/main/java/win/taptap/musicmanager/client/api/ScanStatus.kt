/*
 * Serializable scan state: a running flag, a count, and an error that stays null unless set.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ScanStatus(
    val scanning: Boolean,
    val count: Long,
    val error: String? = null,
)
