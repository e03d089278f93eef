package win.taptap.musicmanager.client.store

import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.User

/** Consolidated UI state. */
data class AppState(
    val booting: Boolean = true,
    val authenticated: Boolean = false,
    val offline: Boolean = false,
    val user: User? = null,
    val serverUrl: String = "",
    val screen: Screen = Screen.Moods,
    val moods: List<Mood> = emptyList(),
    val selectedMood: MoodDetail? = null,
    val preview: List<Song> = emptyList(),
    val session: Session? = null,
    val queue: List<Song> = emptyList(),
    val current: Song? = null,
    val history: List<Song> = emptyList(),
    val playing: Boolean = false,
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    /** Seconds left on an active sleep timer; null = no timer running. */
    val sleepTimerRemainingSeconds: Long? = null,
    val downloads: Set<String> = emptySet(),
    val downloading: Set<String> = emptySet(),
    /** Cache of songs we've seen. */
    val knownSongs: Map<String, Song> = emptyMap(),
    val searchQuery: String = "",
    val searchResults: List<SearchResult> = emptyList(),
    val searchTargetMoodId: String? = null,
    val searching: Boolean = false,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val discovering: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
    val messageId: Long = 0,
)
