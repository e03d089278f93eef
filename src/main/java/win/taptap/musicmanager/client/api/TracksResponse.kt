/*
 * Holds the list of songs decoded from a tracks response.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * A missing songs field decodes as an empty list.
 */
@Serializable
data class TracksResponse(
    val songs: List<Song> = emptyList(),
)
