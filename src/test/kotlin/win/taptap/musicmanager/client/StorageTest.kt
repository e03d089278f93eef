package win.taptap.musicmanager.client

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writeFully
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.CachedState
import win.taptap.musicmanager.client.data.PlaybackSnapshot

/** The cache's checks and DesktopStorage's files. */
class StorageTest {
    private val home = Files.createTempDirectory("audiomanager-storage").toFile().also { System.setProperty("user.home", it.path) }
    private val storage = DesktopStorage()
    private val dir = File(home, ".local/share/AudioManager")
    private val cache = AppCache(storage)

    @AfterTest
    fun cleanUp() {
        home.deleteRecursively()
    }

    @Test
    fun `the cache drops other versions and reads corrupt files as nothing`() {
        val mood = Mood("m1", "Focus", createdAt = "t", changedAt = "t")
        cache.save(CachedState(moods = listOf(mood)))
        assertEquals(listOf(mood), cache.load().moods)
        cache.save(CachedState(version = 1, moods = listOf(mood)))
        assertEquals(CachedState(), cache.load())

        storage.write("session.json", "{not json")
        storage.write("playback.json", "[]")
        storage.write("mood-cache.json", "")
        assertNull(cache.loadSession())
        assertNull(cache.loadPlayback())
        assertEquals(CachedState(), cache.load())

        cache.savePlayback(PlaybackSnapshot(positionSeconds = 12.0))
        assertFalse(File(dir, "playback.json").exists())
    }

    @Test
    fun `writes are whole files, and a failed or empty stream leaves nothing behind`() = runBlocking {
        storage.write("mood-cache.json", "{}")
        assertEquals(listOf("downloads", "mood-cache.json"), dir.list()!!.sorted())

        // The transfer breaks after some bytes have been written to the .part file.
        val broken = ByteChannel(autoFlush = true)
        launch {
            broken.writeFully(ByteArray(1000))
            delay(200)
            broken.cancel(IOException("connection reset"))
        }
        assertFailsWith<IOException> { storage.saveDownloadStream("a b", broken) }
        assertFailsWith<IllegalStateException> { storage.saveDownloadStream("a b", ByteReadChannel(ByteArray(0))) }
        assertTrue(File(dir, "downloads").list()!!.isEmpty())

        val path = storage.saveDownloadStream("a b", ByteReadChannel(ByteArray(2048) { 1 }))
        assertEquals(File(dir, "downloads/a_b.mp3").absolutePath, path)
        assertEquals(mapOf("a_b" to 2048L), storage.listDownloads())
        assertEquals(path, storage.downloadPath("a b"))
    }
}
