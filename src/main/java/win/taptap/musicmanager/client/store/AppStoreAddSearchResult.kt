/*
 * Adds a search hit to a mood by song id, or by video id when there is none. It applies the
 * returned detail and, if the server is still downloading, waits for the song count to grow before
 * posting a status message.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.flow.update

import win.taptap.musicmanager.client.api.SearchResult

internal suspend fun AppStore.addSearchResultJob(result: SearchResult, target: String) {
    runCatching {
        val response = if (result.songId != null) {
            api.addSong(moodId = target, songId = result.songId)
        } else {
            api.addSong(moodId = target, videoId = result.videoId)
        }
        applyMoodDetail(response.detail)
        val moodName = response.detail.mood.name
        // Waits for one more song than the returned count, e.g. 4 songs means polling until 5.
        if (response.downloading) pollUntilSongCount(response.detail.mood.id, response.detail.mood.songCount + 1)
        _state.update {
            val msg = when {
                response.added -> "Added to $moodName"
                response.downloading -> "Downloading for $moodName"
                else -> "Already in $moodName"
            }
            it.copy(message = msg, messageIsError = false, messageId = it.messageId + 1)
        }
    }.onFailure(::message)
}
