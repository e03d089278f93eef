package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Request body for adding a song.
 */
@Serializable
data class AddSongRequest(
    val songId: String? = null,
    val videoId: String? = null,
    val url: String? = null,
)
