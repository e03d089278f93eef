/*
 * Holds the client's whole UI state in one StateFlow and turns user intents into network calls,
 * cache writes and audio player commands, mostly launched on the supplied scope. Startup first
 * shows cached moods and the last playback snapshot, then restores the stored session and
 * refreshes from the server; a failed refresh marks the state offline and starts a backoff loop
 * that keeps retrying. Playback moves songs from the queue into current and pushes the previous
 * song onto a capped history, while a polling job mirrors the player position into state, saves a
 * snapshot periodically and advances when a track finishes. Generation counters let results from
 * requests that were overtaken by a login, logout or newer mood request be dropped, and boolean
 * flags keep track fetching and advancing from overlapping.
 */
package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException
import kotlin.collections.associate
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.createAudioPlayer
import win.taptap.musicmanager.client.platformEngine
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.platformStorage
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.PlaybackEvent
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.configuredHttpClient
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.data.CachedState
import win.taptap.musicmanager.client.data.PlaybackSnapshot
import win.taptap.musicmanager.client.data.SessionState
import win.taptap.musicmanager.client.playback.AudioPlayer

private const val RECONNECT_INITIAL_MS = 15_000L
private const val RECONNECT_MAX_MS = 300_000L
private const val DOWNLOAD_ATTEMPTS = 3
private const val PROGRESS_POLL_TICKS = 12
private const val MAX_HISTORY = 50
private const val SEARCH_DEBOUNCE_MS = 300L
private const val SEARCH_LIMIT = 10
private const val DOWNLOAD_POLL_MS = 4_000L
private const val DOWNLOAD_POLLS = 60

/**
 * ApiException text is shown as it is; any other throwable without a message gets the generic
 * fallback text.
 */
internal fun Throwable.friendlyMessage(): String = when (this) {
    is ApiException -> message
    else -> message ?: "Something went wrong"
}

/**
 * Keys each song of the mood by its id; if the same id appears twice, the later entry wins.
 */
private fun MoodDetail.songMap(): Map<String, Song> =
    songs.associate { it.song.id to it.song }

/**
 * Mood songs go in first and playback songs after, so a song present in both keeps the copy from
 * the snapshot; a null snapshot yields only mood songs.
 */
private fun List<MoodDetail>.songMap(playback: PlaybackSnapshot?): Map<String, Song> =
    buildMap {
        this@songMap.forEach { putAll(it.songMap()) }
        playback?.current?.let { put(it.id, it) }
        playback?.queue?.forEach { put(it.id, it) }
        playback?.history?.forEach { put(it.id, it) }
    }

/**
 * Single source of truth. UI observes [state] and calls intent functions.
 */
class AppStore(
    private val scope: CoroutineScope,
    internal val api: ApiClient = ApiClient(configuredHttpClient(platformEngine())),
    internal val storage: AppStorage = platformStorage(),
    internal val player: AudioPlayer = createAudioPlayer(),
    private val cache: AppCache = AppCache(storage),
) {
    /**
     * Internal rather than private so extension functions in other files, such as the sleep timer,
     * can update state directly.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Internal because the sleep timer cancels it when it pauses playback.
     */
    internal var pollJob: Job? = null
    private var refreshJob: Job? = null
    private var sleepJob: Job? = null
    private var searchJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Set only after startSong hands a source to the player without throwing; togglePlayPause uses
     * it to choose between resuming and starting the track again, and stopPlayback clears it.
     */
    private var playbackStarted = false
    /**
     * True while playNext is fetching more tracks for an empty queue, so a second call in that
     * window returns instead of starting another fetch.
     */
    private var advancing = false
    /**
     * Guards prefetch so at most one background next-tracks request runs at a time.
     */
    private var fetching = false
    /**
     * Makes the completion of a track reported once; startSong clears it for the next track.
     */
    private var finishing = false
    /**
     * Counts 400 ms polls; at 12, about every 4.8 seconds, the playback snapshot is saved.
     */
    private var pollTicks = 0
    /**
     * Position the current track was started from; previous subtracts it so a track resumed at 90
     * seconds still counts as just started.
     */
    private var trackStartOffset = 0.0
    /**
     * Bumped by login and logout; refreshes and downloads capture it at start and drop their
     * results if it changed meanwhile.
     */
    private var dataGeneration = 0
    /**
     * Bumped by openMoods and openMood so a mood response arriving after the user moved on is
     * discarded.
     */
    private var moodRequestGeneration = 0
    private var loggingOut = false

    init {
        // Constructing the store immediately starts loading cached data and the saved session.
        bootstrap()
    }

    // ---- bootstrap ----

    fun bootstrap() {
        scope.launch {
            // Session, cached moods and playback snapshot are read in this order before the state
            // is touched.
            val stored = cache.loadSession()
            val cachedVal = cache.load()
            val snap = cache.loadPlayback()
            // Show cached data and the last playback snapshot before any network call.
            _state.update {
                // knownSongs comes from cached mood details plus the snapshot songs, and
                // durationSeconds from the snapshot's current song so the player view can show
                // progress before anything plays.
                it.copy(
                    offline = false,
                    downloads = storage.listDownloads().keys,
                    moods = cachedVal.moods,
                    selectedMood = cachedVal.moodDetails.firstOrNull(),
                    knownSongs = cachedVal.moodDetails.songMap(snap),
                    session = snap?.session,
                    queue = snap?.queue.orEmpty(),
                    current = snap?.current,
                    history = snap?.history.orEmpty(),
                    positionSeconds = snap?.positionSeconds ?: 0.0,
                    durationSeconds = snap?.current?.duration ?: 0.0,
                )
            }
            // Without a stored session the store stays unauthenticated and shows only cached data.
            if (stored == null) return@launch
            // The client gets the stored URL and token before any request so the following refresh
            // is authenticated.
            api.restore(stored.serverUrl, stored.token)
            _state.update {
                it.copy(authenticated = true, user = stored.user, serverUrl = stored.serverUrl)
            }
            // Silent, so the loading flag is not raised over the cached data already on screen.
            refreshAll(silent = true)
        }
    }

    // ---- auth ----

    fun login(serverUrl: String, username: String, password: String) {
        scope.launch {
            _state.update { it.copy(loading = true) }
            try {
                val platform = platformName
                val result = api.login(serverUrl, username, password, deviceName = "$platform device", platform = platform)
                // Invalidates refreshes and downloads that were started under the previous
                // account.
                dataGeneration++
                runCatching { cache.saveSession(SessionState(api.baseUrl, result.token, result.user)) }
                loggingOut = false
                _state.update {
                    // The server URL is taken from api.baseUrl, the same value saved in the
                    // session, rather than the text the user typed.
                    it.copy(authenticated = true, user = result.user, serverUrl = api.baseUrl,
                        loading = false, message = null)
                }
                refreshAll()
            } catch (t: Throwable) {
                // Every failure clears loading and shows an error; messageId is incremented so the
                // UI can tell a repeated identical message is new.
                _state.update {
                    it.copy(loading = false, message = t.friendlyMessage(), messageIsError = true,
                        messageId = it.messageId + 1)
                }
            }
        }
    }

    fun logout() {
        // Bumped synchronously before the coroutine runs, so refreshes and downloads already in
        // flight see the change at their next check.
        dataGeneration++
        loggingOut = true
        scope.launch {
            // Search and refresh are cancelled before teardown so they cannot write state for the
            // old account afterwards.
            searchJob?.cancel(); refreshJob?.cancel()
            stopPlayback()
            // A failed server logout is ignored; local credentials and caches are cleared
            // regardless.
            runCatching { api.logout() }
            api.clear()
            cache.saveSession(null)
            cache.clear()
            // State is replaced outright, keeping only the server URL and the files still on disk,
            // since downloads are not deleted on logout.
            _state.value = AppState(
                offline = false,
                serverUrl = _state.value.serverUrl,
                downloads = storage.listDownloads().keys,
            )
        }
    }

    fun refreshAll(silent: Boolean = false) {
        // Cancelling the previous job keeps at most one refresh started through here running.
        refreshJob?.cancel()
        refreshJob = scope.launch { refreshAllNow(silent) }
    }

    /**
     * Suspends for the whole refresh; the reconnect loop calls it directly so each retry finishes
     * before the next wait begins.
     */
    private suspend fun refreshAllNow(silent: Boolean) {
        if (!silent) _state.update { it.copy(loading = true) }
        // Captured before any request so a login or logout during the requests can be detected
        // below.
        val generation = dataGeneration
        runCatching {
            // Only an expired session aborts the refresh; other account errors keep the known user.
            val me = try {
                api.me()
            } catch (throwable: ApiException) {
                if (throwable.status == 401) throw throwable
                null
            }
            val currentUser = me ?: _state.value.user
            // A fresh user record is written back into the stored session, keeping its URL and
            // token.
            if (me != null) cache.loadSession()?.let { cache.saveSession(it.copy(user = me)) }
            val moods = api.moods()
            // The cache is reused only for the same server and either no recorded user or the same
            // user name; for example a cache written for user "a" is replaced by an empty
            // CachedState when "b" is signed in, so another account's moods are not shown.
            val cached = cache.load().let { current ->
                if (current.serverUrl == _state.value.serverUrl && (current.userName.isEmpty() || current.userName == (currentUser?.name ?: ""))) {
                    current
                } else {
                    CachedState()
                }
            }
            // Drops cached details for moods the server no longer lists.
            val cachedDetails = cached.moodDetails.filter { detail -> moods.any { it.id == detail.mood.id } }
            // A newer load has started meanwhile; drop these results.
            if (generation != dataGeneration) return
            runCatching { cache.save(CachedState(serverUrl = _state.value.serverUrl, userName = currentUser?.name.orEmpty(), moods = moods, moodDetails = cachedDetails)) }
            // knownSongs is merged rather than replaced, so songs learned from playback or search
            // stay resolvable.
            _state.update { it.copy(loading = false, offline = false, user = currentUser, moods = moods, knownSongs = it.knownSongs + cachedDetails.songMap(null)) }
        }.onFailure { throwable ->
            if (throwable is ApiException && throwable.status == 401) { logout(); return }
            // Any other failure switches to offline mode with a message and starts the reconnect
            // loop.
            _state.update { it.copy(loading = false, offline = true, message = "Offline mode: ${throwable.friendlyMessage()}", messageIsError = true, messageId = it.messageId + 1) }
            scheduleReconnect()
        }
    }

    /**
     * Bumping the generation makes any openMood result still in flight be discarded.
     */
    fun openMoods() { moodRequestGeneration++; _state.update { it.copy(screen = Screen.Moods) } }

    fun openMood(id: String) {
        scope.launch {
            moodRequestGeneration++
            val requestGeneration = moodRequestGeneration
            // Selection and preview are cleared first so the detail screen shows loading rather
            // than the previous mood.
            _state.update { it.copy(screen = Screen.MoodDetail, selectedMood = null, preview = emptyList(), loading = true) }
            runCatching {
                val detail = api.mood(id)
                // Asks for 20 preview songs; a preview failure becomes an empty list, and only a
                // failure of the mood request falls back to the cache.
                val previewSongs = runCatching { api.preview(id, 20) }.getOrDefault(emptyList())
                // runCatching is inline, so this returns from the whole coroutine and nothing
                // stale is cached or shown.
                if (requestGeneration != moodRequestGeneration) return@launch
                cacheDetail(detail)
                _state.update { it.copy(selectedMood = detail, preview = previewSongs, loading = false, knownSongs = it.knownSongs + detail.songMap()) }
                // Preview songs are merged separately because they are not part of the detail's
                // song map.
                mergeSongs(previewSongs)
            }.onFailure { throwable ->
                if (requestGeneration != moodRequestGeneration) return@launch
                // Falls back to the cached copy of this mood; the message is informational when
                // one exists and an error when it does not.
                val cached = cache.load().moodDetails.firstOrNull { it.mood.id == id }
                _state.update { it.copy(selectedMood = cached, preview = emptyList(), loading = false, knownSongs = it.knownSongs + cached?.let { detail -> detail.songMap() }.orEmpty(), message = if (cached != null) "Showing cached mood" else throwable.friendlyMessage(), messageIsError = cached == null, messageId = it.messageId + 1) }
            }
        }
    }

    fun refreshSelectedMood() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        scope.launch {
            // Failures are ignored here, so the mood on screen stays as it was.
            runCatching { api.mood(moodId) }
                .onSuccess {
                    // Ignore the result if another mood was selected meanwhile
                    if (_state.value.selectedMood?.mood?.id == moodId) applyMoodDetail(it)
                }
        }
    }

    fun openSearch(targetMoodId: String? = null) {
        _state.update {
            // Picks the target mood: the explicit id, else the previous target if that mood still
            // exists, else the first mood, else null; for example after the previous target was
            // deleted the first mood in the list becomes the target.
            val target = targetMoodId
                ?: it.searchTargetMoodId?.takeIf { id -> it.moods.any { mood -> mood.id == id } }
                ?: it.moods.firstOrNull()?.id
            it.copy(screen = Screen.Search, searchQuery = "", searchResults = emptyList(), searchTargetMoodId = target)
        }
    }

    fun openDownloads() {
        _state.update { it.copy(screen = Screen.Downloads) }
    }

    fun openSettings() {
        _state.update { it.copy(screen = Screen.Settings) }
    }

    fun selectSearchMood(moodId: String) {
        _state.update { it.copy(searchTargetMoodId = moodId) }
        // The current query is run again so results reflect the newly chosen target mood.
        if (_state.value.searchQuery.isNotBlank()) search(_state.value.searchQuery)
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        search(query)
    }

    fun search(query: String) {
        // Cancelling first means a blank query also stops a pending search.
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), searching = false) }
            return
        }
        searchJob = scope.launch {
            // Debounce so that only the last query typed is sent
            delay(300)
            _state.update { it.copy(searching = true) }
            try {
                // Results are limited to 10 and scoped to the current target mood, which may be
                // null.
                val results = api.search(query, 10, _state.value.searchTargetMoodId)
                _state.update { it.copy(searchResults = results) }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                _state.update { it.copy(searchResults = emptyList()) }
                message(t)
            } finally {
                _state.update { it.copy(searching = false) }
            }
        }
    }

    fun addSearchResult(result: SearchResult) {
        val target = _state.value.searchTargetMoodId
        if (target == null) {
            _state.update { it.copy(message = "Choose a mood first", messageIsError = true, messageId = it.messageId + 1L) }
            return
        }
        scope.launch {
            // The target is captured before launching so a later mood change does not redirect
            // this add.
            addSearchResultJob(result, target)
        }
    }

    fun addByUrl(url: String) {
        // Without a target mood or with a blank URL the call does nothing and shows no message.
        val target = _state.value.searchTargetMoodId ?: return
        if (url.isBlank()) return
        scope.launch {
            runCatching {
                val response = api.addSong(target, url = url.trim())
                applyMoodDetail(response.detail)
                if (response.downloading) {
                    // The song is still downloading; wait until the mood holds one more song.
                    pollUntilSongCount(response.detail.mood.id, response.detail.mood.songCount + 1)
                }
                // Clears the search box and results once the add is accepted, whether or not the
                // download is still running.
                _state.update {
                    it.copy(
                        loading = false,
                        searchQuery = "",
                        searchResults = emptyList(),
                        message = if (response.downloading) "Downloading for ${response.detail.mood.name}" else "Added to ${response.detail.mood.name}",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure { message(it) }
        }
    }

    fun createMood(
        name: String,
        description: String?,
        genres: List<String>,
        query: String?,
        collectionPercent: Int,
        recommendationCount: Int,
        refreshHours: Int,
    ) {
        // The saving flag is cleared on both success and failure below.
        scope.launch {
            _state.update { it.copy(saving = true) }
            runCatching {
                val detail = api.createMood(
                    CreateMoodRequest(
                        name = name,
                        description = description?.ifBlank { null },
                        query = query?.ifBlank { null },
                        genres = genres,
                        collectionPercent = collectionPercent,
                        recommendationCount = recommendationCount,
                        refreshHours = refreshHours,
                    )
                )
                cacheDetail(detail)
                _state.update {
                    // The new mood is appended to the list and opened on its detail screen.
                    it.copy(
                        screen = Screen.MoodDetail,
                        moods = it.moods + detail.mood,
                        selectedMood = detail,
                        knownSongs = it.knownSongs + detail.songMap(),
                        saving = false,
                        message = "Mood created",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        saving = false,
                        message = error.friendlyMessage(),
                        messageIsError = true,
                        messageId = it.messageId + 1,
                    )
                }
            }
        }
    }

    fun saveMood(
        detail: MoodDetail,
        name: String,
        description: String?,
        genres: List<String>,
        query: String?,
        collectionPercent: Int,
        recommendationCount: Int,
        refreshHours: Int,
    ) {
        scope.launch {
            // Argument handling and state changes happen in saveMoodSuspend; this only launches
            // it.
            saveMoodSuspend(
                detail = detail,
                name = name,
                description = description,
                query = query,
                genres = genres,
                collectionPercent = collectionPercent,
                recommendationCount = recommendationCount,
                refreshHours = refreshHours,
            )
        }
    }

    fun deleteMood(id: String) {
        scope.launch {
            runCatching {
                // State and cache change only after the server confirms; on failure the mood stays
                // listed and an error is shown.
                api.deleteMood(id)
                _state.update {
                    it.copy(
                        screen = Screen.Moods,
                        moods = it.moods.filterNot { mood -> mood.id == id },
                        selectedMood = null,
                        message = "Mood deleted",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
                // The cached detail is removed after the state update; cache errors are ignored.
                cacheDetailRemoval(id)
            }.onFailure { message(it) }
        }
    }

    fun removeSong(moodId: String, songId: String) {
        scope.launch {
            runCatching {
                api.removeSong(moodId, songId)
                // The mood is fetched again after removal so the list, counts and cache all
                // reflect the server.
                val detail = api.mood(moodId)
                applyMoodDetail(detail)
                _state.update {
                    it.copy(
                        message = "Removed from mood",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure { message(it) }
        }
    }

    fun refreshRecommendations() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // discovering acts as a lock shared by refresh, add and reject; it is checked before
        // launching, so a second tap while one runs is ignored.
        if (_state.value.discovering) {
            return
        }
        scope.launch {
            _state.update { it.copy(loading = false, discovering = true) }
            try {
                val detail = api.refreshRecommendations(moodId)
                applyMoodDetail(detail)
                // For example 3 recommendations produce the message "3 recommendations", and 0
                // produces "No recommendations yet".
                val active = detail.recommendations.size
                _state.update {
                    it.copy(
                        discovering = false,
                        message = if (active > 0) "$active recommendations" else "No recommendations yet",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(loading = false, discovering = false) }
                message(error)
            }
        }
    }

    fun addRecommendation(videoId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        if (_state.value.discovering) {
            return
        }
        scope.launch {
            _state.update { it.copy(loading = false, discovering = true) }
            try {
                val result = api.addRecommendation(moodId, videoId)
                applyMoodDetail(result.detail)
                // A recommendation without a song has not finished downloading, so the mood is
                // polled until it gains one more song.
                if (result.recommendation.song == null) {
                    pollUntilSongCount(result.detail.mood.id, result.detail.mood.songCount + 1)
                }
                _state.update {
                    it.copy(
                        discovering = false,
                        message = if (result.recommendation.song != null) {
                            "Added to ${result.detail.mood.name}"
                        } else {
                            "Will be added when the download finishes"
                        },
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(loading = false, discovering = false) }
                message(error)
            }
        }
    }

    fun rejectRecommendation(videoId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        if (_state.value.discovering) {
            return
        }
        scope.launch {
            _state.update { it.copy(loading = false, discovering = true) }
            try {
                val result = api.rejectRecommendation(moodId, videoId)
                applyMoodDetail(result.detail)
                _state.update {
                    it.copy(
                        discovering = false,
                        message = "Not interested",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(loading = false, discovering = false) }
                message(error)
            }
        }
    }

    fun retryRecommendation(videoId: String) {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // Retrying neither checks nor sets discovering, so it can run alongside the other
        // recommendation calls.
        scope.launch {
            try {
                val detail = api.retryRecommendation(moodId, videoId)
                applyMoodDetail(detail)
                _state.update {
                    it.copy(message = "Retrying download", messageIsError = false, messageId = it.messageId + 1)
                }
            } catch (error: Throwable) {
                message(error)
            }
        }
    }

    // ---------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------

    fun playMood(moodId: String) {
        scope.launch {
            val snapshot = _state.value
            // The mood comes from the current selection or the cache; it serves both the empty
            // check and the offline fallback, and may be null for an unknown mood.
            val mood = snapshot.selectedMood
                ?.takeIf { it.mood.id == moodId }
                ?: cache.load().moodDetails.firstOrNull { it.mood.id == moodId }
            // Only a mood known to be empty is blocked; an unknown mood is still sent to the
            // server.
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
                // The session's first batch is requested with a limit of 12.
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
                // playNext moves the first queued song into current and starts it.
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
                    message(t)
                    scheduleReconnect()
                }
            }
        }
    }

    fun playSong(song: Song) {
        scope.launch {
            val current = _state.value
            // Any running session is closed first, so a single chosen song plays without a queue
            // or server events.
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
            // Saved before starting, so the snapshot names the new song even if the player fails
            // to start it.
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
                // Queue [A, B, C] moved from 0 to 2: removing A gives [B, C], inserting at 2 gives
                // [B, C, A].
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
        // Any running countdown is cancelled first, so only one timer is ever counting.
        sleepJob?.cancel()
        sleepJob = null
        if (minutes == null || minutes <= 0) {
            player.scheduleSleepTimer(null)
            _state.update { it.copy(sleepTimerRemainingSeconds = null) }
            return
        }
        // For 15 minutes both the player and the countdown receive 900 seconds.
        player.scheduleSleepTimer(minutes * 60L)
        // A mutable holder shared with runSleepTimer, which decrements it each second.
        val remaining = Ref.LongRef().apply { element = minutes * 60L }
        _state.update { it.copy(sleepTimerRemainingSeconds = remaining.element) }
        // The countdown updates the displayed remaining time and pauses playback when it runs out.
        sleepJob = scope.launch { runSleepTimer(remaining) }
    }

    fun togglePlayPause() {
        val app = _state.value
        val song = app.current ?: return

        // Pausing also stops polling and saves the position so it can be restored later.
        if (app.playing) {
            player.pause()
            pollJob?.cancel()
            _state.update { it.copy(playing = false) }
            persistPlayback()
            return
        }

        // The player still holds an unfinished track, so it simply resumes.
        if (playbackStarted && !player.isFinished) {
            player.resume()
            _state.update { it.copy(playing = true) }
            startPolling()
        } else {
            // Otherwise the track is started again, for example after a restored snapshot or a
            // finished track.
            val wasFinished = player.isFinished
            val duration = app.durationSeconds.takeIf { it > 0 } ?: song.duration
            // A snapshot at 95 of 200 seconds restarts at 95, while one at 199.5 of 200 counts as
            // finished and restarts at 0.
            val startAt = if (wasFinished || (duration > 0 && app.positionSeconds >= duration - 1)) 0.0 else app.positionSeconds.coerceAtLeast(0.0)
            _state.update { it.copy(playing = true, positionSeconds = startAt, durationSeconds = duration) }
            startSong(song, startAt)
        }
    }

    fun skip() {
        val app = _state.value
        // The skip is reported with the position truncated to whole seconds before advancing.
        app.current?.let { reportEvent(
            type = "skipped",
            songId = it.id,
            positionSeconds = app.positionSeconds.toInt()
        ) }
        playNext()
    }

    private fun restartCurrent(song: Song) {
        // Reset so that previous treats the restarted track as just begun.
        trackStartOffset = 0.0
        // Seeking to the start is used when the player supports it; otherwise the track is started
        // again from the stream or file.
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
        // Time actually heard since the track started; at position 100 after resuming from 99,
        // played is 1 second.
        val played = (s.positionSeconds - trackStartOffset).coerceAtLeast(0.0)
        // After more than 2 seconds, previous restarts the current track instead of going back.
        if (played > 2.0) {
            restartCurrent(current)
            return
        }
        val target = s.history.lastOrNull()
        if (target == null) {
            restartCurrent(current)
            return
        }
        // The current song goes to the front of the queue so the next advance returns to it, and
        // the last history entry is popped.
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
        reportEvent("started", target.id, 0)
    }

    fun seekTo(seconds: Double) {
        // A player that cannot seek makes this a no-op; negative targets are clamped to 0.
        if (!player.canSeek) return
        val target = seconds.coerceAtLeast(0.0)
        runCatching {
            player.seekTo(target)
            // State is updated only if the player seek did not throw.
            _state.update { it.copy(positionSeconds = target) }
            persistPlayback()
        }.onFailure { message(it) }
    }

    fun addCurrentToMood(targetMoodId: String?) {
        val s = _state.value
        // Song and session are captured now so a track change before the coroutine runs does not
        // change which song is added.
        val current = s.current ?: return
        val session = s.session
        scope.launch {
            addCurrentToMood(targetMoodId, session, current)
        }
    }

    fun toggleDownload(song: Song) {
        // The decision uses the state's downloads set, not storage.
        val isDownloaded = song.id in _state.value.downloads
        if (isDownloaded) {
            storage.deleteDownload(song.id)
            // Removal is synchronous, and the downloads set is reread from storage instead of
            // being edited by hand.
            _state.update { it.copy(downloads = storage.listDownloads().keys, messageId = it.messageId + 1, message = "Download removed", messageIsError = false) }
            return
        }
        // If a login or logout happens during the download, the finished file is deleted instead
        // of being shown.
        val generation = dataGeneration
        scope.launch {
            // The id stays in downloading until success, unsupported platform, or all attempts
            // fail.
            _state.update { st -> st.copy(downloading = st.downloading + song.id) }
            var lastError: Throwable? = null
            // Up to three attempts; any failure while downloading or finishing up triggers a retry.
            for (attempt in 0 until 3) {
                try {
                    // The response body is streamed into storage through saveDownload; a null path
                    // is treated as downloads being unavailable.
                    val path = api.downloadTo(song.id) { data -> saveDownload(song, data) }
                    if (path != null) {
                        // Artwork is fetched at size 320 and stored with the download; fetch or
                        // save failures are ignored and empty bytes are not stored.
                        val fetchedCover = runCatching { api.cover(song.id, 320) }.getOrNull()
                        if (fetchedCover != null && fetchedCover.isNotEmpty()) {
                            runCatching { storage.saveArtwork(song.id, fetchedCover) }
                        }
                    }
                    if (generation != dataGeneration) {
                        storage.deleteDownload(song.id)
                        return@launch
                    }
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
                    // Waits 1 s after the first failure and 2 s after the second; the third
                    // failure ends the loop with no wait.
                    if (attempt < 2) {
                        delay(1000L * (attempt + 1))
                    }
                }
            }
            // The downloads set is reread in case a partial file remains, and the last error is
            // shown.
            _state.update { st -> st.copy(downloads = storage.listDownloads().keys, downloading = st.downloading - song.id) }
            message(lastError ?: IllegalStateException("Download failed"))
        }
    }

    fun clearDownloads() {
        // Deletes every file storage lists, not only those in the state's downloads set.
        storage.listDownloads().keys.forEach { storage.deleteDownload(it) }
        _state.update { it.copy(downloads = emptySet(), messageId = it.messageId + 1, message = "Downloads cleared", messageIsError = false) }
    }

    /**
     * Uses the same 320 size as the artwork saved with downloads.
     */
    suspend fun cover(songId: String) = api.cover(songId, 320)

    /**
     * A null url returns null without a request.
     */
    suspend fun image(url: String?) = url?.let { api.image(it) }

    fun storageBytes(): Long = storage.storageUsedBytes()

    fun canSeek(): Boolean = player.canSeek

    /**
     * messageId is left unchanged, so clearing does not look like a new message.
     */
    fun clearMessage() = _state.update { it.copy(message = null) }

    fun dismissOffline() {
        _state.update { it.copy(offline = false) }
    }

    fun release() {
        // The snapshot is saved first, while the current position is still in state and the player
        // has not been released.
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
        // Returns while a fetch for an empty queue is already running.
        if (advancing) return
        val s = _state.value
        if (s.queue.isEmpty()) {
            // An empty queue without a session ends playback and only clears the playing flag.
            val session = s.session ?: return run {
                _state.update { it.copy(playing = false) }
            }
            advancing = true
            val sessionId = session.id
            scope.launch {
                try {
                    val more = api.nextTracks(sessionId, limit = 12)
                    mergeSongs(more)
                    // Fetched tracks are appended only if the same session is still active.
                    if (_state.value.session?.id == sessionId) _state.update { it.copy(queue = it.queue + more) }
                } catch (t: Throwable) {
                    message(t)
                } finally {
                    // Cleared before the recursive call below, which would otherwise return at the
                    // advancing check.
                    advancing = false
                }
                if (_state.value.session?.id != sessionId) return@launch
                // If the fetch yielded tracks, the next one starts; otherwise playback stops.
                if (_state.value.queue.isNotEmpty()) playNext() else _state.update {
                    it.copy(playing = false)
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
                playing = true,
                positionSeconds = 0.0,
                durationSeconds = song.duration
            )
        }
        persistPlayback()
        startSong(song)
        reportEvent("started", song.id, 0)
        // When fewer than 3 songs remain, more are fetched in the background; for example a queue
        // of 3 drops to 2 here and triggers a prefetch.
        if (_state.value.queue.size < 3) prefetch()
    }
    private fun prefetch() {
        // Needs a session and no prefetch already running.
        val session = _state.value.session ?: return
        if (fetching) return
        fetching = true
        val sessionId = session.id
        scope.launch {
            try {
                val more = api.nextTracks(sessionId, limit = 12)
                mergeSongs(more)
                if (_state.value.session?.id == sessionId) _state.update { it.copy(queue = it.queue + more) }
            } catch (e: Throwable) {
                // A failed prefetch is ignored; playNext fetches again when the queue runs out.
            } finally {
                fetching = false
            }
        }
    }

    private fun startSong(song: Song, startAtSeconds: Double = 0.0) {
        // A downloaded file is preferred over the stream URL.
        val local = storage.downloadPath(song.id)
        finishing = false
        pollTicks = 0
        // Resetting these lets the new track report completion and restarts the save interval from
        // zero.
        trackStartOffset = startAtSeconds
        try {
            val source = local ?: api.streamUrl(song.id)
            player.play(
                source, song,
                local = local != null,
                artworkUri = api.coverUrl(song.id),
                artworkBytes = storage.artworkBytes(song.id)
            )
            // A start position is applied only on seekable players; otherwise the track plays from
            // 0 despite the position set in state.
            if (startAtSeconds > 0.0 && player.canSeek) {
                player.seekTo(startAtSeconds)
            }
        } catch (t: Throwable) {
            // A failed start shows an error and returns before playbackStarted is set or polling
            // begins.
            _state.update {
                it.copy(
                    message = "Playback failed: ${t.message ?: "unknown error"}",
                    messageIsError = true,
                    messageId = it.messageId + 1
                )
            }
            return
        }
        playbackStarted = true
        startPolling()
    }

    private fun startPolling() {
        // The previous poll loop is cancelled so one loop mirrors the player at a time.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive && _state.value.current != null) {
                delay(400)
                val s = _state.value
                val position = player.positionSeconds()
                // The player's duration is used once it is positive; until then the song's stored
                // duration stays.
                val duration = player.durationSeconds().takeIf { d -> d > 0.0 } ?: s.durationSeconds
                _state.update {
                    it.copy(
                        playing = player.isPlaying,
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
                    // finishing makes completion report and advance once per track; the event uses
                    // s, read before this tick's update, so it carries the previous tick's
                    // position.
                    if (!finishing) {
                        finishing = true
                        reportEvent("completed", s.current?.id, s.positionSeconds.toInt())
                        playNext()
                    }
                    break
                }
                if (s.current == null) break
            }
        }
    }

    private fun reportEvent(type: String, songId: String?, positionSeconds: Int) {
        // Events are sent only within a server session and for a known song id.
        val session = _state.value.session ?: return
        val id = songId ?: return
        // Sent in its own coroutine so playback does not wait on the request.
        scope.launch {
            api.reportEvents(session.id, listOf(PlaybackEvent(songId = id, type = type, positionSeconds = positionSeconds)))
        }
    }

    private fun cacheDetail(detail: MoodDetail) {
        runCatching {
            val saved = cache.load()
            // Replaces any cached entry with the same mood id and appends the new one; failures
            // are ignored.
            cache.save(saved.copy(moodDetails = saved.moodDetails.filterNot { it.mood.id == detail.mood.id } + detail))
        }
    }

    private fun cacheDetailRemoval(moodId: String) {
        runCatching {
            val saved = cache.load()
            // Cache failures are ignored, so the state stays the source for the current run.
            cache.save(saved.copy(moodDetails = saved.moodDetails.filterNot { it.mood.id == moodId }))
        }
    }

    /**
     * Updates an existing mood in the list but never adds one, replaces the selection only when it
     * is the same mood, and merges its songs into knownSongs.
     */
    internal fun applyMoodDetail(detail: MoodDetail) {
        cacheDetail(detail)
        _state.update { s ->
            s.copy(
                moods = s.moods.map { if (it.id == detail.mood.id) detail.mood else it },
                selectedMood = if (s.selectedMood?.mood?.id == detail.mood.id) detail else s.selectedMood,
                knownSongs = s.knownSongs + detail.songMap(),
            )
        }
    }

    private fun mergeSongs(songs: Collection<Song>) {
        if (songs.isEmpty()) return
        // Incoming songs overwrite entries with the same id.
        _state.update { s -> s.copy(knownSongs = s.knownSongs + songs.associateBy { it.id }) }
    }

    private fun stopPlayback() {
        // Polling, sleep countdown and reconnect loop all stop before the player is stopped.
        pollJob?.cancel()
        sleepJob?.cancel(); sleepJob = null
        reconnectJob?.cancel()
        playbackStarted = false
        player.scheduleSleepTimer(null)
        player.stop()
        _state.update { it.copy(session = null, queue = emptyList(), current = null, history = emptyList(),
            playing = false, sleepTimerRemainingSeconds = null) }
        // The saved snapshot is cleared so the next start does not restore this playback.
        cache.savePlayback(null)
    }

    internal fun pollUntilSongCount(moodId: String, expectedAtLeast: Int) {
        scope.launch {
            // Polls at most 60 times, 4 seconds apart, about 240 seconds in all; the first failed
            // fetch ends polling.
            repeat(60) {
                delay(4_000)
                val detail = runCatching { api.mood(moodId) }.getOrNull() ?: return@launch
                applyMoodDetail(detail)
                // Stops once the mood holds the expected count of songs.
                if (detail.songs.size >= expectedAtLeast) return@launch
            }
        }
    }

    internal fun persistPlayback() {
        val s = _state.value
        // Called often during playback; save failures are ignored.
        runCatching { cache.savePlayback(PlaybackSnapshot(s.session, s.queue, s.current, s.history, s.positionSeconds)) }
    }

    // Retries a silent refresh while offline, doubling the wait up to five minutes.
    private fun scheduleReconnect() {
        // Only one reconnect loop runs at a time.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            // Waits 15, 30, 60, 120, 240 and then 300 seconds per retry; the loop ends when
            // offline is cleared, by a successful refresh or by dismissOffline.
            var delayMs = 15_000L
            while (isActive && _state.value.offline) {
                delay(delayMs)
                refreshAllNow(true)
                if (_state.value.offline) delayMs = minOf(delayMs * 2, 300_000L)
            }
        }
    }

    private fun pushHistory(history: List<Song>, song: Song?): List<Song> =
        if (song == null) history else (history + song).takeLast(50)
    /**
     * Shows the throwable as an error and increments messageId so repeated errors are noticed.
     */
    internal fun message(t: Throwable) = _state.update { it.copy(
        message = t.friendlyMessage(), messageIsError = true,
        messageId = it.messageId + 1) }
}
