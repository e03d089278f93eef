/*
 * Serializable session record; closedAt and queue default to null and an empty list when omitted.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val id: String,
    val moodId: String,
    val moodName: String,
    val startedAt: String,
    val closedAt: String? = null,
    val queue: List<Song> = emptyList(),
)
