/*
 * Serializable record of one recommended track, holding its id, title, artist and state, with
 * optional metadata, linked song, download and error.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without defaults must be present, or decoding fails.
 */
@Serializable
data class Recommendation(
    val videoId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int? = null,
    val thumbnail: String? = null,
    val state: String,
    val song: Song? = null,
    val download: Download? = null,
    val error: String? = null,
    val firstSeen: String = "",
    val lastSeen: String = ""
)
