package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.CachedState

class AppStore(private val cache: AppCache, private val api: ApiClient) {
    /**
     * Main.immediate keeps state updates on the UI thread, and SupervisorJob stops one failed
     * launch from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private var dataGeneration = 0
    private var moodRequestGeneration = 0

    private suspend fun refreshAllNow(silent: Boolean) {
        if (!silent) _state.update { it.copy(loading = true) }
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
            if (me != null) cache.loadSession()?.let { cache.saveSession(it.copy(user = me)) }
            val moods = api.moods()
            val cached = cache.load().let { current ->
                if (current.serverUrl == _state.value.serverUrl && (current.userName.isEmpty() || current.userName == (currentUser?.name ?: ""))) {
                    current
                } else {
                    CachedState()
                }
            }
            // Cached details for moods the server no longer lists are dropped before saving.
            val cachedDetails = cached.moodDetails.filter { detail -> moods.any { it.id == detail.mood.id } }
            // A newer load has started meanwhile; drop these results.
            if (generation != dataGeneration) return
            // A failed cache write is ignored so the fresh server data still reaches the state.
            runCatching { cache.save(CachedState(serverUrl = _state.value.serverUrl, userName = currentUser?.name.orEmpty(), moods = moods, moodDetails = cachedDetails)) }
            _state.update { it.copy(loading = false, offline = false, user = currentUser, moods = moods, knownSongs = it.knownSongs + songMap(cachedDetails, null)) }
        }.onFailure { throwable ->
            if (throwable is ApiException && throwable.status == 401) { logout(); return }
            _state.update { it.copy(loading = false, offline = true, message = "Offline mode: ${friendlyMessage(throwable)}", messageIsError = true, messageId = it.messageId + 1) }
            scheduleReconnect()
        }
    }

    /**
     * Bumping the generation makes any mood request still in flight discard its result.
     */
    fun openMoods() { moodRequestGeneration++; _state.update { it.copy(screen = Screen.Moods) } }

    fun openMood(id: String) {
        scope.launch {
            moodRequestGeneration++
            val requestGeneration = moodRequestGeneration
            _state.update { it.copy(screen = Screen.MoodDetail, moodDetail = null, moodSongs = emptyList(), loading = true) }
            runCatching {
                val detail = api.mood(id)
                // A failed preview leaves the song list empty instead of failing the whole mood.
                val previewSongs = runCatching { api.preview(id, 20) }.getOrDefault(emptyList())
                // The screen may have changed or another mood opened while the requests were in
                // flight; only the newest request may write state.
                if (requestGeneration != moodRequestGeneration) return@launch
                cacheDetail(detail)
                _state.update { it.copy(moodDetail = detail, moodSongs = previewSongs, loading = false, knownSongs = it.knownSongs + songMap(detail)) }
                mergeSongs(previewSongs)
            }.onFailure { throwable ->
                if (requestGeneration != moodRequestGeneration) return@launch
                val cached = cache.load().moodDetails.firstOrNull { it.mood.id == id }
                // Falls back to the cached detail; the message is an error only when nothing
                // cached exists.
                _state.update { it.copy(moodDetail = cached, moodSongs = emptyList(), loading = false, knownSongs = it.knownSongs + cached?.let { detail -> songMap(detail) }.orEmpty(), message = if (cached != null) "Showing cached mood" else friendlyMessage(throwable), messageIsError = cached == null, messageId = it.messageId + 1) }
            }
        }
    }
}
