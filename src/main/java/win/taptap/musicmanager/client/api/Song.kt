/*
 * Serializable track record; defaults fill missing audio fields, and subtitle is derived from the
 * other fields.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class Song(
    val id: String,
    val videoId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Double,
    val bitRate: Int = 0,
    val size: Long = 0,
    val suffix: String = "mp3",
    val thumbnail: String? = null,
) {
    /**
     * A blank or null album falls back to the artist.
     */
    val subtitle: String
        get() = album?.takeIf { it.isNotBlank() } ?: artist
}
