/*
 * Serializable reply carrying a single count, stored in 'accepted', of playback events reported as
 * accepted.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackEventsResponse(val accepted: Int)
