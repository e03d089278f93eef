package win.taptap.musicmanager.client.store

import kotlin.collections.associate

import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.PlaybackSnapshot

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
 * Null messages fall back to a generic text so the UI always has something to show.
 */
private fun Throwable.friendlyMessage(): String = when (this) {
    is ApiException -> message
    else -> message ?: "Something went wrong"
}

private fun MoodDetail.songMap(): Map<String, Song> =
    songs.associate { it.song.id to it.song }

/**
 * Later puts win, so playback copies of a song replace mood copies; history overrides queue and
 * current.
 */
private fun List<MoodDetail>.songMap(playback: PlaybackSnapshot?): Map<String, Song> =
    buildMap {
        this@songMap.forEach { putAll(it.songMap()) }
        playback?.current?.let { put(it.id, it) }
        playback?.queue?.forEach { put(it.id, it) }
        playback?.history?.forEach { put(it.id, it) }
    }
