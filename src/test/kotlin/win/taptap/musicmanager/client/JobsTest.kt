package win.taptap.musicmanager.client

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.store.Screen
import win.taptap.musicmanager.client.ui.MoveDownInQueue
import win.taptap.musicmanager.client.ui.MoveUpInQueue
import win.taptap.musicmanager.client.ui.QueueItemContent
import win.taptap.musicmanager.client.ui.RemoveFromQueue

/** One test for each job of the window, through the store as App() joins it, against the stand-in. */
class JobsTest {
    private fun Harness.startFocus() {
        open("Focus")
        on { store.playMood(mood("Focus").id) }
        await { it.playing && it.positionSeconds > 0.5 }
    }

    private fun Harness.eventTypes(songId: String) =
        server.events(store.state.value.session!!.id).filter { it.songId == songId }.map { it.type }

    @Test
    fun `sign in shows the moods and saves the session`(): Unit = Harness().use { h ->
        val state = h.signIn()
        assertEquals("demo", state.user?.name)
        assertEquals(listOf("Focus"), state.moods.map { it.name })
        assertTrue(File(h.dataDir, "session.json").readText().contains(h.url))
    }

    @Test
    fun `a new start signs in with the saved session and refreshes`(): Unit = Harness().use { h ->
        h.signIn()
        h.otherDevice { createMood(CreateMoodRequest("Late")) }
        val next = h.newStore()
        // The saved moods show at once, and the silent refresh brings the server's.
        assertEquals(listOf("Focus"), h.await(next) { it.authenticated }.moods.map { it.name })
        val state = h.await(next) { s -> s.moods.any { it.name == "Late" } }
        assertEquals("demo", state.user?.name)
        assertEquals(h.url, state.serverUrl)
    }

    @Test
    fun `the moods screen refreshes the list and leads to every screen`(): Unit = Harness().use { h ->
        h.signIn()
        h.otherDevice { createMood(CreateMoodRequest("Late")) }
        h.on { h.store.refreshAll() }
        h.await { s -> s.moods.any { it.name == "Late" } }
        for ((go, screen) in listOf({ h.store.openSearch() } to Screen.Search, { h.store.openDownloads() } to Screen.Downloads,
            { h.store.openSettings() } to Screen.Settings, { h.store.openMoods() } to Screen.Moods)) {
            h.on(go)
            assertEquals(screen, h.store.state.value.screen)
        }
    }

    @Test
    fun `create a mood`(): Unit = Harness().use { h ->
        h.signIn()
        h.on { h.store.createMood("Evening", " ", listOf("jazz"), "", 70, 0, 12) }
        val mood = h.await { it.selectedMood?.mood?.name == "Evening" }.selectedMood!!.mood
        assertEquals(Screen.MoodDetail, h.store.state.value.screen)
        assertEquals(listOf("jazz"), mood.genres)
        assertNull(mood.description)
        assertEquals(70, mood.collectionPercent)
        assertTrue(h.store.state.value.moods.any { it.id == mood.id })
    }

    @Test
    fun `the mood screen shows, saves, removes a song and deletes the mood`(): Unit = Harness().use { h ->
        h.signIn()
        val opened = h.open("Focus")
        val detail = opened.selectedMood!!
        assertEquals(3, detail.songs.size)
        assertTrue(opened.preview.isNotEmpty())

        h.on { h.store.saveMood(detail, "Deep focus", null, listOf("ambient", "piano"), "rain", 30, 5, 6) }
        val saved = h.await { it.selectedMood?.mood?.name == "Deep focus" }.selectedMood!!.mood
        assertEquals(listOf("rain", "30", "5", "6"), listOf(saved.query, "${saved.collectionPercent}", "${saved.recommendationCount}", "${saved.refreshHours}"))
        assertEquals("Deep focus", h.store.state.value.moods.single().name)

        h.on { h.store.removeSong(detail.mood.id, detail.songs.first().song.id) }
        h.await { it.selectedMood!!.songs.size == 2 && it.message == "Removed from mood" }

        h.on { h.store.deleteMood(detail.mood.id) }
        h.await { it.moods.isEmpty() && it.screen == Screen.Moods && it.selectedMood == null }
    }

    @Test
    fun `recommendations refresh, add, reject, retry, and an early add lands later`(): Unit = Harness(downloadMillis = 1_500).use { h ->
        h.signIn()
        h.on { h.store.createMood("Rainy", null, emptyList(), "Rain", 50, 3, 24) }
        h.await { it.selectedMood?.mood?.name == "Rainy" }
        h.on { h.store.refreshRecommendations() }
        h.await { it.selectedMood!!.recommendations.size == 3 && it.message == "3 recommendations" }
        h.refreshUntil { it.selectedMood!!.recommendations.all { r -> r.state == "ready" } }
        val (first, second) = h.store.state.value.selectedMood!!.recommendations
        h.on { h.store.addRecommendation(first.videoId) }
        h.await { it.selectedMood!!.songs.map { s -> s.song.videoId } == listOf(first.videoId) && it.message == "Added to Rainy" }
        h.on { h.store.rejectRecommendation(second.videoId) }
        h.await { it.selectedMood!!.recommendations.none { r -> r.videoId == second.videoId } && it.message == "Not interested" }

        // The first download of "Glass Garden" (v08) fails; retry starts it again, and an add
        // while it runs lands when it finishes.
        h.on { h.store.createMood("Glass", null, emptyList(), "Glass Garden", 50, 1, 24) }
        h.await { it.selectedMood?.mood?.name == "Glass" }
        h.on { h.store.refreshRecommendations() }
        h.await { it.selectedMood!!.recommendations.isNotEmpty() }
        h.refreshUntil { it.selectedMood!!.recommendations.single().state == "failed" }
        h.on { h.store.retryRecommendation("v08") }
        h.await { it.message == "Retrying download" && it.selectedMood!!.recommendations.single().state == "downloading" }
        h.on { h.store.addRecommendation("v08") }
        h.await { it.message == "Will be added when the download finishes" }
        h.await(millis = 20_000) { it.selectedMood!!.songs.map { s -> s.song.videoId } == listOf("v08") }
    }

    @Test
    fun `search adds a result and a URL to the target mood`(): Unit = Harness().use { h ->
        h.signIn()
        val focus = h.mood("Focus")
        h.on { h.store.openSearch(focus.id) }
        h.on { h.store.setSearchQuery("rain") }
        val results = h.await { it.searchResults.size == 3 && !it.searching }.searchResults
        assertEquals(Screen.Search, h.store.state.value.screen)
        h.on { h.store.addSearchResult(results.first()) }
        h.await { it.message == "Downloading for Focus" }
        h.await(millis = 20_000) { s -> s.moods.single().songCount == 4 }
        h.on { h.store.addByUrl(" https://videos.example/watch?v=v20 ") }
        h.await(millis = 20_000) { s -> s.moods.single().songCount == 5 && s.searchQuery.isEmpty() }
    }

    @Test
    fun `playing a mood streams, reports, refills the queue and moves on when a song ends`(): Unit = Harness().use { h ->
        h.signIn()
        h.startFocus()
        val first = h.store.state.value.current!!
        h.await { it.queue.size >= 3 }
        h.on { h.store.seekTo(first.duration - 1.5) }
        h.await { it.history.lastOrNull()?.id == first.id && it.playing }
        h.await { h.eventTypes(first.id) == listOf("started", "completed") }
    }

    @Test
    fun `the player bar pauses, resumes, skips, goes back, restarts and seeks`(): Unit = Harness().use { h ->
        h.signIn()
        h.startFocus()
        val first = h.store.state.value.current!!
        h.on { h.store.togglePlayPause() }
        val paused = h.await { !it.playing }.positionSeconds
        Thread.sleep(800)
        assertTrue(h.store.state.value.positionSeconds - paused < 0.3)
        h.on { h.store.togglePlayPause() }
        h.await { it.playing && it.positionSeconds > paused + 0.5 }

        h.on { h.store.skip() }
        val second = h.await { it.current?.id != first.id }.current!!
        h.await { "skipped" in h.eventTypes(first.id) }
        // Within two seconds, previous goes back to the song before.
        h.on { h.store.previous() }
        h.await { it.current?.id == first.id && it.queue.firstOrNull()?.id == second.id }
        // Past two seconds, it starts the same song again.
        h.await { it.positionSeconds > 2.5 }
        h.on { h.store.previous() }
        h.await { it.current?.id == first.id && it.positionSeconds < 1.5 }

        h.on { h.store.seekTo(10.0) }
        h.await { it.positionSeconds >= 10.0 }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the queue dialog moves and removes songs, and ignores moves past its ends`(): Unit = Harness().use { h ->
        h.signIn()
        h.startFocus()
        val queue = h.await { it.queue.size >= 3 }.queue
        h.on { MoveDownInQueue(h.store, 0).invoke() }
        assertEquals(listOf(queue[1], queue[0]) + queue.drop(2), h.store.state.value.queue)
        h.on { MoveUpInQueue(h.store, 0).invoke(); MoveDownInQueue(h.store, queue.lastIndex).invoke() }
        assertEquals(listOf(queue[1], queue[0]) + queue.drop(2), h.store.state.value.queue)
        h.on { RemoveFromQueue(h.store, 1).invoke() }
        assertEquals(listOf(queue[1]) + queue.drop(2), h.store.state.value.queue)
        // Of the playing song's row and a queued song's row, only the first says "Now playing".
        val current = h.store.state.value.current!!
        val queued = h.store.state.value.queue.first { it.id != current.id }
        runComposeUiTest {
            setContent { LazyColumn { items(listOf(current, queued)) { QueueItemContent(h.store, it).invoke(this) } } }
            onAllNodesWithText("Now playing").assertCountEquals(1)
        }
    }

    @Test
    fun `the sleep timer counts down and pauses playback, or is cancelled`(): Unit = Harness().use { h ->
        h.signIn()
        h.startFocus()
        h.on { h.store.setSleepTimer(5) }
        assertEquals(300L, h.store.state.value.sleepTimerRemainingSeconds)
        h.on { h.store.setSleepTimer(null) }
        assertNull(h.store.state.value.sleepTimerRemainingSeconds)

        h.on { h.store.setSleepTimer(1) }
        h.await { (it.sleepTimerRemainingSeconds ?: 60) < 59 }
        val state = h.await(millis = 75_000) { !it.playing && it.sleepTimerRemainingSeconds == null }
        assertEquals("Sleep timer: playback paused", state.message)
        Thread.sleep(800)
        assertTrue(h.store.state.value.positionSeconds - state.positionSeconds < 0.3)
    }

    @Test
    fun `the playing song goes to a picked mood or to the session's mood`(): Unit = Harness().use { h ->
        h.signIn()
        h.on { h.store.createMood("Evening", null, emptyList(), null, 50, 0, 24) }
        h.await { it.selectedMood?.mood?.name == "Evening" }
        h.startFocus()
        h.on { h.store.addCurrentToMood(h.mood("Evening").id) }
        h.await { s -> s.message == "Added to Evening" && s.moods.first { it.name == "Evening" }.songCount == 1 }
        h.on { h.store.addCurrentToMood(null) }
        h.await { it.message == "Added to Focus" }
    }

    @Test
    fun `downloads are kept, play without the server, and are removed and cleared`(): Unit = Harness().use { h ->
        h.signIn()
        val (a, b) = h.open("Focus").selectedMood!!.songs.map { it.song }
        h.on { h.store.toggleDownload(a) }
        h.await { a.id in it.downloads && it.message == "Downloaded ${a.title}" }
        h.on { h.store.toggleDownload(b) }
        h.await { b.id in it.downloads && it.downloading.isEmpty() }
        assertTrue(File(h.dataDir, "downloads/${a.id}.jpg").isFile)
        assertTrue(h.store.storageBytes() > a.duration * 22_050)

        h.stopServer()
        h.on { h.store.playSong(a) }
        h.await { it.current?.id == a.id && it.playing && it.positionSeconds > 0.5 }

        h.on { h.store.toggleDownload(a) }
        assertEquals(setOf(b.id), h.store.state.value.downloads)
        h.on { h.store.clearDownloads() }
        assertTrue(h.store.state.value.downloads.isEmpty())
        assertEquals(0L, h.store.storageBytes())
    }

    @Test
    fun `log out clears the session and keeps the server for the form`(): Unit = Harness().use { h ->
        h.signIn()
        h.open("Focus")
        h.on { h.store.logout() }
        val state = h.await { !it.authenticated }
        assertEquals(h.url, state.serverUrl)
        assertTrue(state.moods.isEmpty())
        assertFalse(File(h.dataDir, "session.json").exists())
        assertFalse(File(h.dataDir, "mood-cache.json").exists())
    }

    @Test
    fun `playback is restored at the next start and resumes where it stood`(): Unit = Harness().use { h ->
        h.signIn()
        h.startFocus()
        h.await { it.positionSeconds > 1.5 }
        h.on { h.store.togglePlayPause() }
        val before = h.await { !it.playing }
        h.on { h.store.release() }

        val next = h.newStore()
        val restored = h.await(next) { it.current != null && it.authenticated }
        assertEquals(before.current, restored.current)
        assertEquals(before.queue, restored.queue)
        assertEquals(before.positionSeconds, restored.positionSeconds, 0.5)
        h.on { next.togglePlayPause() }
        h.await(next) { it.playing && it.positionSeconds > before.positionSeconds + 0.3 }
    }

    @Test
    fun `what the store reports reaches the user until cleared`(): Unit = Harness().use { h ->
        h.signIn()
        val id = h.store.state.value.messageId
        h.on { h.store.createMood(" ", null, emptyList(), null, 50, 0, 24) }
        val state = h.await { it.messageId > id }
        assertEquals("A mood needs a name", state.message)
        assertTrue(state.messageIsError)
        h.on { h.store.clearMessage() }
        assertNull(h.store.state.value.message)
    }
}
