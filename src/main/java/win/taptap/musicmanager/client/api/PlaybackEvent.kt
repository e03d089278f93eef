package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * One playback event. Timestamps are not sent here; 'positionSeconds' is optional.
 */
@Serializable
data class PlaybackEvent(
    val songId: String,
    val type: String,
    val positionSeconds: Int? = null,
)
