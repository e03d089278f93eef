/*
 * Sends an edited mood to the server with state marked as saving. On success it applies the
 * updated detail and posts "Saved"; on failure it clears saving and posts the error's friendly
 * text.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.flow.update

import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.UpdateMoodRequest

internal suspend fun AppStore.saveMoodSuspend(
    detail: MoodDetail,
    name: String,
    description: String?,
    query: String?,
    genres: List<String>,
    collectionPercent: Int,
    recommendationCount: Int,
    refreshHours: Int,
) {
    // Set before the request so saving stays true while it runs; both outcome branches reset it.
    _state.update { it.copy(saving = true) }
    runCatching {
        // A null or blank description or query is sent as an empty string with its clear flag set,
        // e.g. "  " gives clearDescription = true.
        val updated = api.updateMood(
            id = detail.mood.id,
            request = UpdateMoodRequest(
                name = name,
                description = description.orEmpty(),
                clearDescription = description.isNullOrBlank(),
                query = query.orEmpty(),
                clearQuery = query.isNullOrBlank(),
                genres = genres,
                collectionPercent = collectionPercent,
                recommendationCount = recommendationCount,
                refreshHours = refreshHours,
            ),
        )
        applyMoodDetail(updated)
        _state.update { it.copy(saving = false, message = "Saved", messageIsError = false, messageId = it.messageId + 1) }
    }.onFailure { error ->
        _state.update { it.copy(saving = false, message = error.friendlyMessage(), messageIsError = true, messageId = it.messageId + 1) }
    }
}
