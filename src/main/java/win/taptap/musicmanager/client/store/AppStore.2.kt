package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.createAudioPlayer
import win.taptap.musicmanager.client.platformEngine
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.platformStorage
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.configuredHttpClient
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.data.SessionState
import win.taptap.musicmanager.client.playback.AudioPlayer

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
     * Holds every field the UI reads. Each change is made with update or whole-value replacement,
     * so observers of state always see a complete AppState.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    internal var pollJob: Job? = null
    private var refreshJob: Job? = null
    private var sleepJob: Job? = null
    private var searchJob: Job? = null
    private var reconnectJob: Job? = null
    private var playbackStarted = false
    private var advancing = false
    private var fetching = false
    private var finishing = false
    private var pollTicks = 0
    private var trackStartOffset = 0.0
    private var dataGeneration = 0
    private var moodRequestGeneration = 0
    private var loggingOut = false

    init {
        bootstrap()
    }

    // ---- bootstrap ----

    fun bootstrap() {
        scope.launch {
            val stored = cache.loadSession()
            val cachedVal = cache.load()
            val snap = cache.loadPlayback()
            // Show cached data and the last playback snapshot before any network call.
            _state.update {
                it.copy(
                    offlineMode = false,
                    downloads = storage.listDownloads().keys,
                    moods = cachedVal.moods,
                    moodDetail = cachedVal.moodDetails.firstOrNull(),
                    songsById = songMap(cachedVal.moodDetails, snap),
                    session = snap?.session,
                    queue = snap?.queue.orEmpty(),
                    current = snap?.current,
                    history = snap?.history.orEmpty(),
                    playbackPosition = snap?.positionSeconds ?: 0.0,
                    playbackDuration = snap?.current?.duration ?: 0.0,
                )
            }
            // Without a stored session, the cached view stays as it is and no network call is
            // made.
            if (stored == null) return@launch
            api.restore(stored.serverUrl, stored.token)
            _state.update {
                it.copy(loggedIn = true, user = stored.user, serverUrl = stored.serverUrl)
            }
            // A silent refresh happens at startup, so a failure there does not interrupt the
            // cached view with an error.
            refreshAll(silent = true)
        }
    }

    // ---- auth ----

    fun login(serverUrl: String, username: String, password: String) {
        scope.launch {
            _state.update { it.copy(busy = true) }
            try {
                val platform = platformName
                val result = api.login(serverUrl, username, password, deviceName = "$platform device", platform = platform)
                // Bumping the generation before the new session is used lets work tagged with the
                // previous generation recognise its results as stale.
                dataGeneration++
                runCatching { cache.saveSession(SessionState(api.baseUrl, result.token, result.user)) }
                loggingOut = false
                _state.update {
                    it.copy(loggedIn = true, user = result.user, serverUrl = api.baseUrl,
                        busy = false, message = null)
                }
                refreshAll()
            } catch (t: Throwable) {
                _state.update {
                    it.copy(busy = false, message = friendlyMessage(t), messageIsError = true,
                        messageId = it.messageId + 1)
                }
            }
        }
    }

    fun logout() {
        // The generation is bumped and loggingOut is set before the coroutine launches. Anything
        // already running sees the logout at once, without waiting for the launch to be scheduled.
        dataGeneration++
        loggingOut = true
        scope.launch {
            // The search and refresh jobs are cancelled before credentials are cleared, so they
            // cannot write the old account's data back into state after the reset.
            searchJob?.cancel(); refreshJob?.cancel()
            stopPlayback()
            // A failed server-side logout must not block the local sign-out, so its error is
            // ignored and the client state is cleared anyway.
            runCatching { api.logout() }
            api.clear()
            cache.saveSession(null)
            cache.clear()
            // The state is replaced wholesale rather than copied, which drops every
            // account-specific field. Only serverUrl and the on-device download list carry over,
            // so the login form stays prefilled.
            _state.value = AppState(
                offlineMode = false,
                serverUrl = _state.value.serverUrl,
                downloads = storage.listDownloads().keys,
            )
        }
    }

    fun refreshAll(silent: Boolean = false) {
        // Only one refresh runs at a time. A new call cancels the one in flight, so an older
        // response cannot land after a newer one.
        refreshJob?.cancel()
        refreshJob = scope.launch { refreshAllNow(silent) }
    }
}
