package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient

/*
 * Recommendation actions for the currently selected mood: refreshing, adding,
 * rejecting and retrying recommendations.
 */
class AppStore(
    private val scope: CoroutineScope,
    private val api: ApiClient,
) {
    private val _state = MutableStateFlow(AppState())

    fun refreshRecommendations() {
        // With no mood selected there is nothing to refresh, so the call does nothing.
        val moodId = _state.value.selectedMood?.mood?.id ?: return
        // Refresh, add and reject share this flag, so a new action is ignored while one is still
        // running.
        if (_state.value.discovering) {
            return
        }
        scope.launch {
            // Discovering replaces the general loading state while recommendations are being
            // fetched.
            _state.update { it.copy(loading = false, discovering = true) }
            try {
                val detail = api.refreshRecommendations(moodId)
                applyMoodDetail(detail)
                // Only the count of recommendations returned by this refresh is reported, and zero
                // gets its own message.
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
                // Both flags are cleared before the error message, so a failure never leaves the
                // store stuck in discovering.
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
                if (result.recommendation.song == null) {
                    // A null song means the download is still pending. This waits until the mood's
                    // song count rises by one, e.g. from 12 to 13, and discovering stays true
                    // until then.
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
        // Retry neither checks nor sets discovering, so it can run while another recommendation
        // action is in progress.
        val moodId = _state.value.selectedMood?.mood?.id ?: return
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
}
