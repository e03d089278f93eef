package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.playback.AudioPlayer

class AppStore(
    private val scope: CoroutineScope,
) {
    private val api = ApiClient()
    private val storage = AppStorage()
    private val player = AudioPlayer()
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    private var trackStartOffset = 0.0
    private var dataGeneration = 0

    /**
     * Without seeking support the only way to restart is to start the song again, so playing is
     * forced true on that path.
     */
    private fun restartCurrent(song: Song) {
        trackStartOffset = 0.0
        if (player.canSeek) {
            runCatching { player.seekTo(0.0) }.onFailure { message(it) }
            _state.update { it.copy(positionSeconds = 0.0) }
        } else {
            _state.update { it.copy(playing = true, positionSeconds = 0.0) }
            startSong(song)
        }
    }

    fun previous() {
        val s = _state.value
        val current = s.current ?: return
        val played = (s.positionSeconds - trackStartOffset).coerceAtLeast(0.0)
        // Past two seconds into the track, previous restarts the song rather than stepping back;
        // the offset is subtracted so only time actually played counts.
        if (played > 2.0) {
            restartCurrent(current)
            return
        }
        val target = s.history.lastOrNull()
        if (target == null) {
            restartCurrent(current)
            return
        }
        // The current song goes back to the front of the queue and the last history entry is
        // popped, so a later next returns to where the user was.
        _state.update { st ->
            st.copy(
                queue = listOf(current) + st.queue,
                current = target,
                history = st.history.dropLast(1),
                playing = true,
                positionSeconds = 0.0,
                durationSeconds = target.duration,
            )
        }
        persistPlayback()
        startSong(target)
        report("started", target.id, 0)
    }

    fun seekTo(seconds: Double) {
        if (!player.canSeek) return
        // Negative positions are clamped to zero; state and persisted playback only change if the
        // player seek succeeds.
        val target = seconds.coerceAtLeast(0.0)
        runCatching {
            player.seekTo(target)
            _state.update { it.copy(positionSeconds = target) }
            persistPlayback()
        }.onFailure { message(it) }
    }

    fun addCurrentToMood(targetMoodId: String?) {
        val s = _state.value
        val current = s.current ?: return
        val session = s.session
        scope.launch {
            runCatching {
                val newToken = api.addSongToMood(session?.token, targetMoodId, current)
                // The token returned by the server replaces the session both on disk and in state
                // before the refresh runs.
                storage.saveSession(newToken)
                _state.update { it.copy(session = Session(newToken)) }
                refresh()
            }.onFailure { message(it) }
        }
    }

    fun toggleDownload(song: Song) {
        val isDownloaded = song.id in _state.value.downloads
        if (isDownloaded) {
            storage.deleteDownload(song.id)
            _state.update { it.copy(downloads = storage.listDownloads().keys, messageId = it.messageId + 1, message = "Download removed", messageIsError = false) }
            return
        }
        // The generation captured here is compared after the download finishes; if dataGeneration
        // changed meanwhile, the fresh file is deleted instead of being listed.
        val generation = dataGeneration
        scope.launch {
            _state.update { st -> st.copy(downloading = st.downloading + song.id) }
            var lastError: Throwable? = null
            // Up to three attempts; any failure while downloading or finishing up triggers a retry.
            for (attempt in 0 until 3) {
                try {
                    val path = api.downloadTo(song.id) { data -> storage.saveDownload(song, data) }
                    if (path != null) {
                        // Cover fetch and save are best-effort: a missing or failed cover never
                        // fails the download or triggers a retry.
                        val fetchedCover = runCatching { api.cover(song.id, 320) }.getOrNull()
                        if (fetchedCover != null && fetchedCover.isNotEmpty()) {
                            runCatching { storage.saveArtwork(song.id, fetchedCover) }
                        }
                    }
                    if (generation != dataGeneration) {
                        storage.deleteDownload(song.id)
                        return@launch
                    }
                    // A null path means the platform cannot store downloads; retrying would not
                    // help, so this ends at once with an error message.
                    if (path == null) {
                        _state.update { st ->
                            st.copy(
                                downloading = st.downloading - song.id,
                                messageId = st.messageId + 1,
                                message = "Downloads are not available on this platform",
                                messageIsError = true,
                            )
                        }
                        return@launch
                    }
                    _state.update { st ->
                        st.copy(
                            downloads = storage.listDownloads().keys,
                            downloading = st.downloading - song.id,
                            messageId = st.messageId + 1,
                            message = "Downloaded ${song.title}",
                            messageIsError = false,
                        )
                    }
                    return@launch
                } catch (t: Throwable) {
                    lastError = t
                    // Waits 1 s after the first failure and 2 s after the second; no wait follows
                    // the third, which falls through to the final error.
                    if (attempt < 2) {
                        delay(1000L * (attempt + 1))
                    }
                }
            }
            // Downloads are re-read from storage because a failed attempt may still have left a
            // file behind.
            _state.update { st -> st.copy(downloads = storage.listDownloads().keys, downloading = st.downloading - song.id) }
            // lastError is only null if no attempt ran, so the fallback exception covers that
            // case.
            message(lastError ?: IllegalStateException("Download failed"))
        }
    }

    fun clearDownloads() {
        storage.listDownloads().keys.forEach { storage.deleteDownload(it) }
        _state.update { it.copy(downloads = emptySet(), messageId = it.messageId + 1, message = "Downloads cleared", messageIsError = false) }
    }

    suspend fun cover(songId: String) = api.cover(songId, 320)

    suspend fun image(url: String?) = url?.let { api.image(it) }

    fun storageBytes(): Long = storage.storageUsedBytes()

    fun canSeek(): Boolean = player.canSeek

    fun clearMessage() = _state.update { it.copy(message = null) }

}
