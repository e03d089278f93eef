package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * One search hit. songId is set when the video is already a song on the server, so it can be added
 * by id instead of being downloaded again.
 */
@Serializable
data class SearchResult(
    val videoId: String,
    val title: String,
    val artist: String,
    val duration: Int? = null,
    val thumbnail: String? = null,
    val songId: String? = null,
)
