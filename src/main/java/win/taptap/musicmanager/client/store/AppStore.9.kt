package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.PlaybackEvent
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val storage: AppStorage,
    private val player: AudioPlayer
) {
    private val _state = MutableStateFlow(AppState(
        persistPlayback = storage.getBoolean("persistPlayback", true),
        biometricLock = storage.getBoolean("biometricLock", false)
    ))
    val state: StateFlow<AppState> = _state

    private var pollJob: Job? = null
    private var refreshJob: Job? = null
    private var sleepJob: Job? = null
    private var searchJob: Job? = null
    private var reconnectJob: Job? = null
    private var playbackStarted = false
    private var advancing = false
    private var fetching = false
    private var finishing = false
    private var pollTicks = 0
    fun dismissOffline() {
        _state.update { it.copy(offline = false) }
    }

    fun release() {
        // Persists before the jobs and player are torn down.
        persistPlayback()
        pollJob?.cancel()
        refreshJob?.cancel()
        sleepJob?.cancel()
        reconnectJob?.cancel()
        searchJob?.cancel()
        player.release()
        api.close()
    }
    private fun playNext() {
        if (advancing) return
        val s = _state.value
        if (s.queue.isEmpty()) {
            // With no queue and no session there is nothing to fetch, so playback just stops.
            val session = s.session ?: return run {
                _state.update { it.copy(isPlaying = false) }
            }
            advancing = true
            val sessionId = session.id
            scope.launch {
                try {
                    val more = api.nextTracks(sessionId, count = 12)
                    mergeSongs(more)
                    // Tracks are appended only if the session is unchanged, so a late response
                    // cannot fill another session's queue.
                    if (_state.value.session?.id == sessionId) _state.update { it.copy(queue = it.queue + more) }
                } catch (t: Throwable) {
                    message(t)
                } finally {
                    // Cleared before the recursive playNext below, which would otherwise return at
                    // the advancing guard.
                    advancing = false
                }
                // A session switch during the fetch abandons this chain, so results for an old
                // session never start playback.
                if (_state.value.session?.id != sessionId) return@launch
                if (_state.value.queue.isNotEmpty()) playNext() else _state.update {
                    it.copy(isPlaying = false)
                }
            }
            return
        }
        val song = s.queue.first()
        _state.update {
            it.copy(
                queue = it.queue.drop(1),
                history = pushHistory(it.history, it.current),
                current = song,
                isPlaying = true,
                positionSeconds = 0.0,
                durationSeconds = song.duration
            )
        }
        persistPlayback()
        startSong(song)
        reportEvent("started", song.id, 0)
        // Refills early while fewer than 3 tracks remain, so the next advance rarely waits on the
        // network.
        if (_state.value.queue.size < 3) prefetch()
    }
    private fun prefetch() {
        val session = _state.value.session ?: return
        // Only one prefetch runs at a time; the flag is cleared in finally, so a failure does not
        // block later prefetches.
        if (fetching) return
        fetching = true
        val sessionId = session.id
        scope.launch {
            try {
                val more = api.nextTracks(sessionId, count = 12)
                mergeSongs(more)
                if (_state.value.session?.id == sessionId) _state.update { it.copy(queue = it.queue + more) }
            } catch (e: Throwable) {
                // A failed prefetch is ignored; playNext fetches again when the queue runs out.
            } finally {
                fetching = false
            }
        }
    }

    private var trackStartOffset = 0.0
    private fun startSong(song: Song, startAtSeconds: Double = 0.0) {
        val local = storage.downloadPath(song.id)
        // Reset per track so the next track's end is detected and reported again.
        finishing = false
        pollTicks = 0
        trackStartOffset = startAtSeconds
        try {
            // A downloaded copy takes priority over streaming.
            val source = local ?: api.streamUrl(song.id)
            player.play(
                source, song,
                isLocalFile = local != null,
                coverUrl = api.coverUrl(song.id),
                artwork = storage.artworkBytes(song.id)
            )
            // Seeking happens only for a positive start and a seekable player; otherwise the track
            // starts at 0.
            if (startAtSeconds > 0.0 && player.canSeek) {
                player.seekTo(startAtSeconds)
            }
        } catch (t: Throwable) {
            _state.update {
                it.copy(
                    message = "Playback failed: ${t.message ?: "unknown error"}",
                    messageIsError = true,
                    messageId = it.messageId + 1
                )
            }
            // On failure, polling is not started and playbackStarted is left unchanged.
            return
        }
        playbackStarted = true
        startPolling()
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive && _state.value.current != null) {
                delay(400)
                val s = _state.value
                val position = player.positionSeconds()
                // A non-positive player duration is treated as unknown, and the song's stored
                // duration is kept.
                val duration = player.durationSeconds().takeIf { d -> d > 0.0 } ?: s.durationSeconds
                _state.update {
                    it.copy(
                        isPlaying = player.isPlaying,
                        positionSeconds = position.coerceAtLeast(0.0),
                        durationSeconds = duration
                    )
                }
                pollTicks++
                if (pollTicks >= 12) {
                    pollTicks = 0
                    persistPlayback()
                }
                // Polling stops once the track has finished or nothing was playing.
                if (player.isFinished) {
                    // Guards against reporting completion and advancing twice for the same
                    // finished track.
                    if (!finishing) {
                        finishing = true
                        // s was captured before this tick's update, so this is the previous tick's
                        // position.
                        reportEvent("completed", s.current?.id, s.positionSeconds.toInt())
                        playNext()
                    }
                    break
                }
                // Uses the same snapshot, so the loop ends within one tick of current becoming
                // null.
                if (s.current == null) break
            }
        }
    }

    private fun reportEvent(type: String, songId: String?, positionSeconds: Int) {
        // Without a session or a song id, nothing is reported.
        val session = _state.value.session ?: return
        val id = songId ?: return
        scope.launch {
            api.reportEvents(session.id, listOf(PlaybackEvent(songId = id, eventType = type, positionSeconds = positionSeconds)))
        }
    }
}
