/*
 * Streams a song's bytes into platform storage under its id, returning the path storage reports.
 */
package win.taptap.musicmanager.client.store

import io.ktor.utils.io.ByteReadChannel

import win.taptap.musicmanager.client.api.Song

internal suspend fun AppStore.saveDownload(
    song: Song,
    channel: ByteReadChannel
): String? = storage.saveDownloadStream(song.id, channel)
