package win.taptap.musicmanager.client

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.Song

/** The rules and error paths the jobs rest on. */
class RulesTest {
    @Test
    fun `a wrong password shows the server's error and signs nobody in`(): Unit = Harness().use { h ->
        h.on { h.store.login(h.url, "demo", "wrong") }
        val state = h.await { it.message != null }
        assertEquals("Wrong username or password", state.message)
        assertTrue(state.messageIsError)
        assertFalse(state.authenticated || state.loading)
        assertFalse(File(h.dataDir, "session.json").exists())
    }

    @Test
    fun `a 401 during a refresh signs out`(): Unit = Harness().use { h ->
        h.signIn()
        h.restartServer()
        h.on { h.store.refreshAll() }
        h.await { !it.authenticated }
        assertFalse(File(h.dataDir, "session.json").exists())
    }

    @Test
    fun `with the server down a start shows the cached moods offline until dismissed`(): Unit = Harness().use { h ->
        h.signIn()
        h.open("Focus")
        h.on { h.store.release() }
        h.stopServer()
        val next = h.newStore()
        val state = h.await(next) { it.offline }
        assertTrue(state.authenticated)
        assertEquals(listOf("Focus"), state.moods.map { it.name })
        assertTrue(state.message!!.startsWith("Offline mode: "))
        h.on { next.dismissOffline() }
        assertFalse(next.state.value.offline)
    }

    @Test
    fun `with the server down a mood plays its downloaded songs`(): Unit = Harness().use { h ->
        h.signIn()
        val song = h.open("Focus").selectedMood!!.songs.first().song
        h.on { h.store.toggleDownload(song) }
        h.await { song.id in it.downloads }
        h.stopServer()
        h.on { h.store.playMood(h.mood("Focus").id) }
        val state = h.await { it.current?.id == song.id && it.playing && it.positionSeconds > 0.5 }
        assertTrue(state.offline)
        assertNull(state.session)
        assertEquals("Server unreachable, playing downloads", state.message)
    }

    @Test
    fun `adding needs a mood, playing needs a song, and the heart needs a session`(): Unit = Harness().use { h ->
        h.signIn()
        h.on { h.store.addSearchResult(SearchResult("v05", "Neon Rain", "Aurora Lines")) }
        assertEquals("Choose a mood first", h.store.state.value.message)

        h.on { h.store.createMood("Empty", null, emptyList(), null, 50, 0, 24) }
        val empty = h.await { it.selectedMood?.mood?.name == "Empty" }.selectedMood!!.mood
        h.on { h.store.playMood(empty.id) }
        h.await { it.message == "Add at least one song before playing this mood" }
        assertNull(h.store.state.value.current)

        val song = h.open("Focus").selectedMood!!.songs.first().song
        h.on { h.store.playSong(song) }
        h.await { it.playing }
        h.on { h.store.addCurrentToMood(null) }
        h.await { it.message == "Start a mood before adding tracks" && it.messageIsError }
    }

    @Test
    fun `a blank query clears the results and cancels the pending search`(): Unit = Harness().use { h ->
        h.signIn()
        h.on { h.store.openSearch() }
        h.on { h.store.setSearchQuery("rain") }
        h.await { it.searchResults.isNotEmpty() }
        h.on { h.store.setSearchQuery("night"); h.store.setSearchQuery("  ") }
        Thread.sleep(800)
        val state = h.store.state.value
        assertTrue(state.searchResults.isEmpty())
        assertFalse(state.searching)
    }

    @Test
    fun `a failed download is tried three times and then reported`(): Unit = Harness().use { h ->
        h.signIn()
        val gone = Song("gone", "v99", "Gone", "Nobody", duration = 30.0)
        val started = System.currentTimeMillis()
        h.on { h.store.toggleDownload(gone) }
        val state = h.await { it.message == "No such song" }
        assertTrue(System.currentTimeMillis() - started >= 3_000)
        assertTrue(state.downloading.isEmpty() && state.downloads.isEmpty())
        assertTrue(File(h.dataDir, "downloads").listFiles()!!.isEmpty())
    }
}
