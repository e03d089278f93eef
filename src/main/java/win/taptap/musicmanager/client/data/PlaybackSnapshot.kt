package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song

/**
 * What was playing, what was queued and where playback stood, restored at the next start.
 */
@Serializable
data class PlaybackSnapshot(
    val session: Session? = null,
    val queue: List<Song> = emptyList(),
    val current: Song? = null,
    val history: List<Song> = emptyList(),
    val positionSeconds: Double = 0.0,
)
