package win.taptap.musicmanager.client

import io.ktor.client.engine.cio.CIO
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.configuredHttpClient
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.stubs.MusicManagerServer

/**
 * The server stand-in on a free port, a data folder of its own (DesktopStorage falls back to
 * user.home while XDG_DATA_HOME is blank, as the pom sets it for the tests), and stores built the
 * way App() builds them, on one thread as the window's composition would run them.
 */
class Harness(private val downloadMillis: Long = 300) : AutoCloseable {
    var server = MusicManagerServer(downloadMillis = downloadMillis)
        private set
    val home: File = Files.createTempDirectory("audiomanager-test").toFile()
    val dataDir get() = File(home, ".local/share/AudioManager")
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    val url get() = "http://localhost:${server.port}"
    private val stores = mutableListOf<AppStore>()

    init {
        System.setProperty("user.home", home.path)
    }

    /** A store as the program starts it: bootstrap runs from its constructor. */
    fun newStore(): AppStore = AppStore(scope).also { stores += it }

    val store: AppStore by lazy { newStore() }

    /** Runs [block] on the stores' thread, as a click would run on the window's thread. */
    fun <T> on(block: () -> T): T = runBlocking(dispatcher) { block() }

    fun await(store: AppStore = this.store, millis: Long = 15_000, condition: (AppState) -> Boolean): AppState =
        runBlocking { withTimeout(millis) { store.state.first(condition) } }

    fun signIn(store: AppStore = this.store): AppState {
        on { store.login(url, "demo", "demo") }
        return await(store) { it.authenticated && it.moods.isNotEmpty() && !it.loading }
    }

    fun mood(name: String, store: AppStore = this.store): Mood = store.state.value.moods.first { it.name == name }

    /** Opens [name] and waits until its detail is on screen. */
    fun open(name: String, store: AppStore = this.store): AppState {
        val id = mood(name, store).id
        on { store.openMood(id) }
        return await(store) { it.selectedMood?.mood?.id == id && !it.loading }
    }

    /** Waits until [condition] holds, refreshing the open mood as its screen does meanwhile. */
    fun refreshUntil(condition: (AppState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition(store.state.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out refreshing the mood" }
            Thread.sleep(300)
            on { store.refreshSelectedMood() }
        }
    }

    /** A change made on the server by another device signed in to the same account. */
    fun otherDevice(block: suspend ApiClient.() -> Unit) = runBlocking {
        ApiClient(configuredHttpClient(CIO.create())).run {
            login(url, "demo", "demo", "other device", "desktop")
            block()
            close()
        }
    }

    fun stopServer() = server.stop()

    /** A new server on the same port: same address, no sessions or tokens from before. */
    fun restartServer() {
        val port = server.port
        server.stop()
        server = MusicManagerServer(port = port, downloadMillis = downloadMillis)
    }

    override fun close() {
        stores.forEach { runCatching { on { it.release() } } }
        scope.cancel()
        server.stop()
        dispatcher.close()
        home.deleteRecursively()
    }
}
