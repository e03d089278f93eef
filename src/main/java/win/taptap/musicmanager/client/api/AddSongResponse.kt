/*
 * Decoded reply to an add-song request; added and downloading default to false when absent.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class AddSongResponse(
    val detail: MoodDetail,
    val added: Boolean = false,
    val downloading: Boolean = false,
)
