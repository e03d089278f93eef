/*
 * Serializable wrapper that sends a batch of playback events together under one 'events' field.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackEventsRequest(val events: List<PlaybackEvent>)
