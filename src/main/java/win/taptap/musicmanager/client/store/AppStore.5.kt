package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.MoodDetail

class AppStore(
    internal val api: ApiClient,
    private val scope: CoroutineScope,
) {
    internal val _state = MutableStateFlow(AppState())

    fun addByUrl(url: String) {
        // Without a mood chosen as the search target there is nowhere to add the song, so the call
        // does nothing; a blank URL is dropped before any request is made.
        val target = _state.value.searchTargetMoodId ?: return
        if (url.isBlank()) return
        scope.launch {
            runCatching {
                // The URL is trimmed here, after the blank check, so surrounding whitespace never
                // reaches the server.
                val response = api.addSong(target, url = url.trim())
                applyMoodDetail(response.detail)
                if (response.downloading) {
                    // The song is still downloading; wait until the mood holds one more song.
                    pollUntilSongCount(response.detail.mood.id, response.detail.mood.songCount + 1)
                }
                // This update runs only after polling ends, so a downloading song clears the
                // search and shows its message only once the count has risen.
                _state.update {
                    it.copy(
                        isLoading = false,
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
        scope.launch {
            // isSaving is set before the request and cleared on both success and failure, so it
            // cannot stay stuck after an error.
            _state.update { it.copy(isSaving = true) }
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
                // The new mood is appended to the loaded list instead of reloading every mood from
                // the server.
                cacheDetail(detail)
                _state.update {
                    it.copy(
                        screen = Screen.MoodDetail,
                        moods = it.moods + detail.mood,
                        moodDetail = detail,
                        knownSongs = it.knownSongs + detail.songMap(),
                        isSaving = false,
                        message = "Mood created",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isSaving = false,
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
                api.deleteMood(id)
                // Local state changes only after the server delete returns; if it throws, the list
                // and detail stay as they were and only an error message appears.
                _state.update {
                    it.copy(
                        screen = Screen.Moods,
                        moods = it.moods.filterNot { mood -> mood.id == id },
                        moodDetail = null,
                        message = "Mood deleted",
                        messageIsError = false,
                        messageId = it.messageId + 1,
                    )
                }
                cacheDetailRemoval(id)
            }.onFailure { message(it) }
        }
    }

    fun removeSong(moodId: String, songId: String) {
        scope.launch {
            runCatching {
                api.removeSong(moodId, songId)
                // After removal the whole mood is fetched again rather than the song being dropped
                // locally, so counts come from the server.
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

}
