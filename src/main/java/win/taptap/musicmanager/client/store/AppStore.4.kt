package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.SearchResult

class AppStore(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val _state: MutableStateFlow<AppState>,
) {
    private var searchJob: Job? = null

    fun refreshSelectedMood() {
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        scope.launch {
            runCatching { api.mood(moodId) }
                .onSuccess {
                    // Ignore the result if another mood was selected meanwhile
                    if (_state.value.selectedMood?.mood?.id == moodId) applyMoodDetail(it)
                }
        }
    }

    fun openSearch(targetMoodId: String? = null) {
        _state.update {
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
        // Re-run the current query so the results reflect the newly chosen mood.
        if (_state.value.searchQuery.isNotBlank()) search(_state.value.searchQuery)
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        search(query)
    }

    fun search(query: String) {
        // Cancel the pending search first so a blank query also stops any debounced request still
        // in flight.
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), searchBusy = false) }
            return
        }
        searchJob = scope.launch {
            // Debounce so that only the last query typed is sent
            delay(300)
            _state.update { it.copy(searchBusy = true) }
            try {
                val results = api.search(query, 10, _state.value.searchTargetMoodId)
                _state.update { it.copy(searchResults = results) }
            } catch (t: CancellationException) {
                // Rethrow cancellation so a superseded search stops here and does not clear the
                // results or report an error for the newer query.
                throw t
            } catch (t: Throwable) {
                _state.update { it.copy(searchResults = emptyList()) }
                message(t)
            } finally {
                // Runs on success, failure and cancellation, so searchBusy never stays true after
                // a cancelled job.
                _state.update { it.copy(searchBusy = false) }
            }
        }
    }

    fun addSearchResult(result: SearchResult) {
        // Read the target now, so a later change of mood does not redirect this add.
        val target = _state.value.searchTargetMoodId
        if (target == null) {
            // Bumping messageId lets the same text show again when it is repeated.
            _state.update { it.copy(errorMessage = "Choose a mood first", messageIsError = true, messageId = it.messageId + 1L) }
            return
        }
        scope.launch {
            addSearchResultJob(result, target)
        }
    }

}
