package win.taptap.musicmanager.client.store

import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore(
    private val scope: CoroutineScope,
    internal val api: ApiClient,
    private val player: AudioPlayer,
    private val cache: AppCache,
    private val _state: MutableStateFlow<AppState>,
    val state: StateFlow<AppState>,
) {
    private var pollJob: Job? = null
    private var sleepJob: Job? = null
    private var playbackStarted = false

    // ---------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------

    fun playMood(moodId: String) {
        scope.launch {
            val snapshot = _state.value
            // The selected mood is reused only if it matches moodId; otherwise the cached mood
            // details are searched.
            val mood = snapshot.selectedMood
                ?.takeIf { it.mood.id == moodId }
                ?: cache.load().moodDetails.firstOrNull { it.mood.id == moodId }
            // A mood known to have no songs is rejected before any server call; an unknown mood
            // (null) still goes to the server.
            if (mood != null && mood.songs.isEmpty()) {
                _state.update {
                    it.copy(
                        message = "Add at least one song before playing this mood",
                        messageIsError = true,
                        messageId = it.messageId + 1,
                    )
                }
                return@launch
            }

            try {
                val session = api.startSession(moodId, 12)
                mergeSongs(session.queue)
                _state.update {
                    it.copy(
                        offline = false,
                        screen = Screen.MoodDetail,
                        session = session,
                        queue = session.queue,
                    )
                }
                playNext()
                persistPlayback()
            } catch (t: Throwable) {
                // Fall back to the downloaded songs of this mood.
                val offline = mood?.songs
                    ?.map { it.song }
                    ?.filter { it.id in snapshot.downloads }
                    .orEmpty()
                if (offline.isNotEmpty()) {
                    _state.update {
                        it.copy(
                            offline = true,
                            session = null,
                            queue = offline.shuffled(Random),
                            message = "Server unreachable, playing downloads",
                            messageIsError = true,
                            messageId = it.messageId + 1,
                        )
                    }
                    playNext()
                    // Keep trying for the server in the background.
                    scheduleReconnect()
                } else {
                    // With no server and no downloads, the error is reported and reconnection is
                    // still scheduled.
                    message(t)
                    scheduleReconnect()
                }
            }
        }
    }

    fun playSong(song: Song) {
        scope.launch {
            val current = _state.value
            // An active session is closed first, since a single song replaces both the session and
            // the queue.
            current.session?.let { api.closeSession(it.id) }
            mergeSongs(listOf(song))
            _state.update {
                it.copy(
                    session = null,
                    queue = emptyList(),
                    current = song,
                    history = pushHistory(it.history, it.current),
                    playing = true,
                    positionSeconds = 0.0,
                    durationSeconds = song.duration,
                )
            }
            persistPlayback()
            startSong(song)
        }
    }

    fun moveInQueue(fromIndex: Int, toIndex: Int) {
        _state.update { current ->
            if (fromIndex !in current.queue.indices || toIndex !in current.queue.indices || fromIndex == toIndex) {
                current
            } else {
                val moved = current.queue.toMutableList()
                // removeAt runs before add, so toIndex refers to the list after removal; e.g.
                // moving 0 to 2 in [a,b,c] gives [b,c,a].
                moved.add(toIndex, moved.removeAt(fromIndex))
                current.copy(queue = moved)
            }
        }
        persistPlayback()
    }

    /** Remove a single entry from the upcoming queue. */
    fun removeFromQueue(index: Int) {
        _state.update { current ->
            if (index !in current.queue.indices) current
            else current.copy(queue = current.queue.filterIndexed { i, _ -> i != index })
        }
        persistPlayback()
    }

    /** Start a sleep countdown, or cancel it with null or a non-positive value. */
    fun setSleepTimer(minutes: Int?) {
        // Any earlier countdown is cancelled first so two loops never decrement the same display.
        sleepJob?.cancel()
        sleepJob = null
        if (minutes == null || minutes <= 0) {
            player.scheduleSleepTimer(null)
            _state.update { it.copy(sleepTimerRemainingSeconds = null) }
            return
        }
        // The player gets the full duration in seconds; e.g. 15 minutes becomes 900.
        player.scheduleSleepTimer(minutes * 60L)
        var remaining = minutes * 60L
        _state.update { it.copy(sleepTimerRemainingSeconds = remaining) }
        // This loop only updates the displayed remaining time; stopping playback is left to the
        // player's timer.
        sleepJob = scope.launch {
            // Count the remaining time down once per second.
            while (remaining > 0) {
                delay(1_000)
                remaining--
                _state.update { it.copy(sleepTimerRemainingSeconds = remaining) }
            }
        }
    }

    fun togglePlayPause() {
        val app = _state.value
        val song = app.current ?: return

        if (app.playing) {
            player.pause()
            // Polling stops while paused so position updates do not continue.
            pollJob?.cancel()
            _state.update { it.copy(playing = false) }
            persistPlayback()
            return
        }

        // Resume in place only if this player already started a song and has not finished it;
        // otherwise the song is started again from a computed offset.
        if (playbackStarted && !player.isFinished()) {
            player.resume()
            _state.update { it.copy(playing = true) }
            startPolling()
        } else {
            val wasFinished = player.isFinished()
            val duration = app.durationSeconds.takeIf { it > 0 } ?: song.duration
            // Restart from zero when the player reports finished or the saved position is within
            // one second of the end; e.g. duration 200 and position 199.5 restarts at 0.0. A
            // negative position is clamped to 0.0.
            val startAt = if (wasFinished || (duration > 0 && app.positionSeconds >= duration - 1)) 0.0 else app.positionSeconds.coerceAtLeast(0.0)
            _state.update { it.copy(playing = true, positionSeconds = startAt, durationSeconds = duration) }
            startSong(song, startAt)
        }
    }

    fun skip() {
        val app = _state.value
        // The skip is reported with the position truncated to whole seconds before the next song
        // starts.
        app.current?.let { report(
            type = "skipped",
            songId = it.id,
            positionSeconds = app.positionSeconds.toInt()
        ) }
        playNext()
    }
}
