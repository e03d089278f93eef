/*
 * Serializable mood bundled with its songs and recommendations; either list decodes as empty when
 * absent.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class MoodDetail(
    val mood: Mood,
    val songs: List<MoodSong> = emptyList(),
    val recommendations: List<Recommendation> = emptyList(),
)
