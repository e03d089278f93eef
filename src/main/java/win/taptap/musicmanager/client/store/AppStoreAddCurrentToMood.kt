/*
 * Adds a song to a mood taken from an explicit id or else the session's mood. It then replaces
 * that mood in the state list, posts a confirmation and refreshes the mood's detail.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.flow.update

import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song

internal suspend fun AppStore.addCurrentToMood(targetMoodId: String?, session: Session?, song: Song) {
    runCatching {
        // An explicit id beats the session's mood. With neither, an error is posted and the
        // non-local return exits the whole function, so the API is never called.
        val target = targetMoodId ?: session?.moodId ?: run {
            _state.update { it.copy(message = "Start a mood before adding tracks", messageIsError = true, messageId = it.messageId + 1) }
            return
        }
        val response = api.addSong(moodId = target, songId = song.id)
        val moodId = response.detail.mood.id
        _state.update { state ->
            val moods = state.moods.map { if (it.id == moodId) response.detail.mood else it }
            state.copy(moods = moods, message = "Added to ${response.detail.mood.name}", messageIsError = false, messageId = state.messageId + 1)
        }
        // Reload the full mood detail; a failure here is ignored.
        runCatching { api.mood(moodId) }.getOrNull()?.let(::applyMoodDetail)
    }.onFailure(::message)
}
