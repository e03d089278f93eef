package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.PlaybackSnapshot
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val api = ApiClient()
    private val player = AudioPlayer()
    private val cache = AppCache()
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private var pollJob: Job? = null
    private var sleepJob: Job? = null
    private var reconnectJob: Job? = null
    private var playbackStarted = false

    private fun cacheDetail(detail: MoodDetail) {
        runCatching {
            val saved = cache.load()
            // Replaces any cached detail for the same mood, so each mood id appears at most once;
            // a cache failure is ignored.
            cache.save(saved.copy(moodDetails = saved.moodDetails.filterNot { it.mood.id == detail.mood.id } + detail))
        }
    }

    private fun cacheDetailRemoval(moodId: String) {
        runCatching {
            val saved = cache.load()
            cache.save(saved.copy(moodDetails = saved.moodDetails.filterNot { it.mood.id == moodId }))
        }
    }

    private fun applyMoodDetail(detail: MoodDetail) {
        cacheDetail(detail)
        _state.update { s ->
            s.copy(
                moods = s.moods.map { if (it.id == detail.mood.id) detail.mood else it },
                selectedMood = if (s.selectedMood?.mood?.id == detail.mood.id) detail else s.selectedMood,
                knownSongs = s.knownSongs + songMap(detail),
            )
        }
    }

    private fun mergeSongs(songs: Collection<Song>) {
        // Skips the state update entirely when there is nothing to merge.
        if (songs.isEmpty()) return
        // Later songs with the same id overwrite earlier ones in the map.
        _state.update { s -> s.copy(knownSongs = s.knownSongs + songs.associateBy { it.id }) }
    }

    private fun stopPlayback() {
        pollJob?.cancel()
        sleepJob?.cancel(); sleepJob = null
        reconnectJob?.cancel()
        playbackStarted = false
        // Clears the player's timer as well as the job, so no pending sleep fires after stopping.
        player.scheduleSleepTimer(null)
        player.stop()
        _state.update { it.copy(session = null, queue = emptyList(), current = null, history = emptyList(),
            playing = false, sleepRemainingSeconds = null) }
        // Clears the saved snapshot so a stopped session is not restored.
        cache.savePlayback(null)
    }

    private fun pollUntilSongCount(moodId: String, expectedAtLeast: Int) {
        scope.launch {
            repeat(60) {
                delay(4_000)
                // A failed fetch ends polling at once rather than retrying; at most 60 checks four
                // seconds apart, about four minutes.
                val detail = runCatching { api.mood(moodId) }.getOrNull() ?: return@launch
                applyMoodDetail(detail)
                // Stops as soon as the mood holds at least the expected number of songs.
                if (detail.songs.size >= expectedAtLeast) return@launch
            }
        }
    }

    private fun persistPlayback() {
        val s = _state.value
        runCatching { cache.savePlayback(PlaybackSnapshot(s.session, s.queue, s.current, s.history, s.positionSeconds)) }
    }

    // Retries a silent refresh while offline, doubling the wait up to five minutes.
    private fun scheduleReconnect() {
        // An active reconnect loop is kept, so repeated offline failures never start a second one.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var delayMs = 15_000L
            // Loops only while offline; each refreshAllNow(true) may clear the flag and end it.
            // Waits run 15s, 30s, 60s, 120s, 240s, then stay at 300s.
            while (isActive && _state.value.offline) {
                delay(delayMs)
                refreshAllNow(true)
                if (_state.value.offline) delayMs = minOf(delayMs * 2, 300_000L)
            }
        }
    }

    private fun pushHistory(history: List<Song>, song: Song?): List<Song> =
        if (song == null) history else (history + song).takeLast(50)
    private fun message(t: Throwable) = _state.update { it.copy(
        message = t.friendlyMessage(), messageIsError = true,
        messageId = it.messageId + 1) }
}
