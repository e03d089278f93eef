/*
 * Wraps a song with origin and addedAt strings, both required when decoding.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class MoodSong(
    val song: Song,
    val origin: String,
    val addedAt: String,
)
