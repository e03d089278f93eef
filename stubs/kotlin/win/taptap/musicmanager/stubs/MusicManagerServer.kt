/*
 * STAND-IN for the music-manager server, which cannot be had here. A small working HTTP server
 * (the JDK's com.sun.net.httpserver) that serves the /api/v1 endpoints the client calls, from the
 * client's own @Serializable api classes. Everything is kept in memory: one user (name and password
 * from settings), moods, songs, listening sessions, and a catalogue of videos that search finds.
 * An added video or a recommendation "downloads" for a few seconds before it becomes a song; audio
 * is a generated tone per song, served as WAV; covers and thumbnails are solid PNG tiles.
 *
 * Settings (environment): STUB_PORT (8080), STUB_USER (demo), STUB_PASSWORD (demo),
 * STUB_DOWNLOAD_SECONDS (3).
 */
package win.taptap.musicmanager.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import win.taptap.musicmanager.client.api.AddSongRequest
import win.taptap.musicmanager.client.api.AddSongResponse
import win.taptap.musicmanager.client.api.ApiError
import win.taptap.musicmanager.client.api.ApiErrorBody
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.Download
import win.taptap.musicmanager.client.api.LoginRequest
import win.taptap.musicmanager.client.api.LoginResponse
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.MoodSong
import win.taptap.musicmanager.client.api.MoodsResponse
import win.taptap.musicmanager.client.api.NextTracksRequest
import win.taptap.musicmanager.client.api.PlaybackEvent
import win.taptap.musicmanager.client.api.PlaybackEventsRequest
import win.taptap.musicmanager.client.api.PlaybackEventsResponse
import win.taptap.musicmanager.client.api.Recommendation
import win.taptap.musicmanager.client.api.RecommendationDecision
import win.taptap.musicmanager.client.api.SearchResponse
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.StartSessionRequest
import win.taptap.musicmanager.client.api.TracksResponse
import win.taptap.musicmanager.client.api.UpdateMoodRequest
import win.taptap.musicmanager.client.api.User

fun main() {
    fun setting(name: String, default: String) = System.getenv(name)?.takeIf { it.isNotBlank() } ?: default
    val server = MusicManagerServer(
        port = setting("STUB_PORT", "8080").toInt(),
        userName = setting("STUB_USER", "demo"),
        password = setting("STUB_PASSWORD", "demo"),
        downloadMillis = (setting("STUB_DOWNLOAD_SECONDS", "3").toDouble() * 1000).toLong(),
    )
    println("Music-manager stand-in on http://localhost:${server.port} (user ${server.userName})")
    Thread.currentThread().join()
}

class MusicManagerServer(
    port: Int = 0,
    val userName: String = "demo",
    private val password: String = "demo",
    private val downloadMillis: Long = 3_000,
) {
    private class HttpError(val status: Int, val code: String, message: String) : Exception(message)
    private class Video(val videoId: String, val title: String, val artist: String, val duration: Int)
    private class MoodState(var mood: Mood) {
        val songs = mutableListOf<MoodSong>()
        val recommendations = mutableListOf<Recommendation>()
        val rejected = mutableSetOf<String>()
        // Recommendations the user added while they were still downloading.
        val pendingAdds = mutableSetOf<String>()
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private val tokens = mutableSetOf<String>()
    private val moods = linkedMapOf<String, MoodState>()
    private val songs = mutableMapOf<String, Song>()
    private val songByVideo = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Session>()
    private val events = mutableMapOf<String, MutableList<PlaybackEvent>>()
    // The first download of these videos fails, so that retry has something to do.
    private val failOnce = mutableSetOf("v08")
    private val catalogue: List<Video> = run {
        val titles = listOf("Morning Light", "Night Drive", "Slow River", "Paper Boats", "Neon Rain", "Quiet Hours", "Summer Static", "Glass Garden")
        val artists = listOf("Aurora Lines", "Blue Harbor", "Copper Fields")
        artists.flatMapIndexed { a, artist ->
            titles.mapIndexed { t, title ->
                val n = a * titles.size + t + 1
                Video("v%02d".format(n), title, artist, 20 + (n * 7) % 40)
            }
        }
    }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-downloads").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        createContext("/") { exchange -> handle(exchange) }
        start()
    }
    val port: Int get() = http.address.port

    init {
        // One mood to start with, holding three songs that are already on the server.
        val focus = createMood(CreateMoodRequest(name = "Focus", description = "Calm songs to work to", genres = listOf("ambient")))
        catalogue.take(3).forEach { addToMood(focus, songFor(it), "collection") }
    }

    fun stop() {
        http.stop(0)
        timer.shutdownNow()
    }

    /** The playback events a session has received, oldest first. */
    fun events(sessionId: String): List<PlaybackEvent> = synchronized(lock) { events[sessionId].orEmpty().toList() }

    // ---- routing -------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimEnd('/')
            val query = parseQuery(exchange.requestURI.rawQuery)
            if (path.startsWith("/thumbs/")) return sendPng(exchange, path.removePrefix("/thumbs/").removeSuffix(".png"), 120)
            if (!path.startsWith("/api/v1/")) throw HttpError(404, "not_found", "No such path")
            val parts = path.removePrefix("/api/v1/").split('/')
            val method = exchange.requestMethod
            if (parts == listOf("auth", "login") && method == "POST") return sendJson(exchange, 200, login(read(exchange)))
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: query["token"]
            synchronized(lock) { if (token !in tokens) throw HttpError(401, "unauthorized", "Your session has expired; sign in again") }
            route(exchange, method, parts, query, token!!)
        } catch (e: HttpError) {
            sendJson(exchange, e.status, ApiErrorBody(ApiError(e.code, e.message ?: "")))
        } catch (e: IllegalArgumentException) {
            // Bodies that do not decode, and bad numbers.
            sendJson(exchange, 400, ApiErrorBody(ApiError("bad_request", e.message ?: "Bad request")))
        } catch (e: java.io.IOException) {
            // The client went away mid-stream.
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, method: String, parts: List<String>, query: Map<String, String>, token: String) {
        fun mood() = moodState(parts[1])
        when {
            parts == listOf("me") -> sendJson(exchange, 200, User(userName, admin = false))
            parts == listOf("auth", "logout") && method == "POST" -> {
                synchronized(lock) { tokens.remove(token) }
                sendEmpty(exchange)
            }
            parts == listOf("moods") && method == "GET" ->
                sendJson(exchange, 200, MoodsResponse(synchronized(lock) { moods.values.map { it.mood } }))
            parts == listOf("moods") && method == "POST" -> {
                val request = read<CreateMoodRequest>(exchange)
                if (request.name.isBlank()) throw HttpError(400, "invalid_name", "A mood needs a name")
                sendJson(exchange, 201, synchronized(lock) { detail(createMood(request)) })
            }
            parts.size == 2 && parts[0] == "moods" -> when (method) {
                "GET" -> sendJson(exchange, 200, synchronized(lock) { detail(mood()) })
                "PATCH" -> sendJson(exchange, 200, updateMood(mood(), read(exchange)))
                "DELETE" -> {
                    synchronized(lock) { mood(); moods.remove(parts[1]) }
                    sendEmpty(exchange)
                }
                else -> throw HttpError(405, "method_not_allowed", "Method not allowed")
            }
            parts.size == 3 && parts[0] == "moods" && parts[2] == "songs" && method == "POST" ->
                sendJson(exchange, 200, addSong(mood(), read(exchange)))
            parts.size == 4 && parts[0] == "moods" && parts[2] == "songs" && method == "DELETE" -> {
                synchronized(lock) {
                    val state = mood()
                    if (!state.songs.removeIf { it.song.id == parts[3] }) throw HttpError(404, "not_found", "The song is not in this mood")
                    touch(state)
                }
                sendEmpty(exchange)
            }
            parts.size == 3 && parts[0] == "moods" && parts[2] == "preview" -> {
                val limit = query["limit"]?.toInt() ?: 20
                sendJson(exchange, 200, TracksResponse(synchronized(lock) { draw(mood(), limit, emptySet()) }))
            }
            parts.size == 4 && parts[0] == "moods" && parts[2] == "recommendations" && parts[3] == "refresh" && method == "POST" ->
                sendJson(exchange, 200, refreshRecommendations(mood()))
            parts.size == 5 && parts[0] == "moods" && parts[2] == "recommendations" && method == "POST" ->
                sendJson(exchange, 200, decide(mood(), parts[3], parts[4]))
            parts.size == 3 && parts[0] == "moods" && parts[2] == "sessions" && method == "POST" ->
                sendJson(exchange, 200, startSession(mood(), read<StartSessionRequest>(exchange).limit))
            parts.size == 3 && parts[0] == "sessions" && parts[2] == "next" && method == "POST" -> {
                val request = read<NextTracksRequest>(exchange)
                sendJson(exchange, 200, TracksResponse(synchronized(lock) {
                    val session = session(parts[1])
                    draw(moodState(session.moodId), request.limit, request.excludeSongIds.toSet())
                }))
            }
            parts.size == 3 && parts[0] == "sessions" && parts[2] == "events" && method == "POST" -> {
                val request = read<PlaybackEventsRequest>(exchange)
                synchronized(lock) { session(parts[1]); events.getOrPut(parts[1]) { mutableListOf() }.addAll(request.events) }
                sendJson(exchange, 200, PlaybackEventsResponse(request.events.size))
            }
            parts.size == 2 && parts[0] == "sessions" && method == "DELETE" -> {
                synchronized(lock) { sessions[parts[1]] = session(parts[1]).copy(closedAt = now()) }
                sendEmpty(exchange)
            }
            parts == listOf("search") -> sendJson(exchange, 200, search(query))
            parts.size == 3 && parts[0] == "songs" && parts[2] == "stream" ->
                sendWav(exchange, synchronized(lock) { song(parts[1]) }, query["timeOffset"]?.toInt() ?: 0, query["download"] == "true")
            parts.size == 3 && parts[0] == "songs" && parts[2] == "cover" -> {
                synchronized(lock) { song(parts[1]) }
                sendPng(exchange, parts[1], (query["size"]?.toInt() ?: 320).coerceIn(16, 512))
            }
            else -> throw HttpError(404, "not_found", "No such endpoint")
        }
    }

    // ---- the work ------------------------------------------------------------------------------

    private fun login(request: LoginRequest): LoginResponse {
        if (request.username != userName || request.password != password) {
            throw HttpError(401, "invalid_credentials", "Wrong username or password")
        }
        val token = UUID.randomUUID().toString()
        synchronized(lock) { tokens += token }
        return LoginResponse(token, Instant.now().plusSeconds(30L * 24 * 3600).toString(), User(userName, admin = false))
    }

    private fun createMood(request: CreateMoodRequest): MoodState = synchronized(lock) {
        val mood = Mood(
            id = UUID.randomUUID().toString(), name = request.name.trim(), description = request.description,
            query = request.query, genres = request.genres, collectionPercent = request.collectionPercent.coerceIn(0, 100),
            recommendationPercent = 100 - request.collectionPercent.coerceIn(0, 100),
            recommendationCount = request.recommendationCount, refreshHours = request.refreshHours,
            createdAt = now(), changedAt = now(),
        )
        MoodState(mood).also { moods[mood.id] = it }
    }

    private fun updateMood(state: MoodState, request: UpdateMoodRequest): MoodDetail = synchronized(lock) {
        if (request.name != null && request.name.isBlank()) throw HttpError(400, "invalid_name", "A mood needs a name")
        val old = state.mood
        val share = request.collectionPercent?.coerceIn(0, 100) ?: old.collectionPercent
        state.mood = old.copy(
            name = request.name?.trim() ?: old.name,
            description = if (request.clearDescription) null else request.description ?: old.description,
            query = if (request.clearQuery) null else request.query ?: old.query,
            genres = request.genres ?: old.genres,
            collectionPercent = share,
            recommendationPercent = 100 - share,
            recommendationCount = request.recommendationCount ?: old.recommendationCount,
            refreshHours = request.refreshHours ?: old.refreshHours,
        )
        touch(state)
        detail(state)
    }

    private fun addSong(state: MoodState, request: AddSongRequest): AddSongResponse = synchronized(lock) {
        val videoId = request.videoId ?: request.url?.let(::videoIdFromUrl)
        val song = when {
            request.songId != null -> song(request.songId)
            videoId != null -> songByVideo[videoId]?.let { songs[it] }
            else -> throw HttpError(400, "bad_request", "Give a songId, a videoId or a url")
        }
        if (song != null) {
            val added = state.songs.none { it.song.id == song.id }
            if (added) addToMood(state, song, "manual")
            return AddSongResponse(detail(state), added = added, downloading = false)
        }
        val video = catalogue.firstOrNull { it.videoId == videoId }
            ?: Video(videoId!!, "Video $videoId", "Unknown artist", 30)
        later { synchronized(lock) { if (moods[state.mood.id] === state) addToMood(state, songFor(video), "manual") } }
        AddSongResponse(detail(state), added = false, downloading = true)
    }

    private fun refreshRecommendations(state: MoodState): MoodDetail = synchronized(lock) {
        val taken = state.songs.map { it.song.videoId }.toSet() + state.recommendations.map { it.videoId } + state.rejected
        val filter = state.mood.query?.takeIf { it.isNotBlank() }
        val fresh = catalogue
            .filter { it.videoId !in taken }
            .filter { filter == null || "${it.title} ${it.artist}".contains(filter, ignoreCase = true) }
            .take((state.mood.recommendationCount - state.recommendations.size).coerceAtLeast(0))
        fresh.forEach { video ->
            val ready = songByVideo[video.videoId]?.let { songs[it] }
            state.recommendations += recommendation(video, if (ready != null) "ready" else "downloading", ready)
            if (ready == null) startDownload(state, video)
        }
        touch(state)
        detail(state)
    }

    private fun decide(state: MoodState, videoId: String, action: String): Any = synchronized(lock) {
        val recommendation = state.recommendations.firstOrNull { it.videoId == videoId }
            ?: throw HttpError(404, "not_found", "No such recommendation")
        when (action) {
            "add" -> {
                if (recommendation.state == "failed") throw HttpError(400, "download_failed", "The download failed; retry it first")
                val song = recommendation.song
                if (song != null) {
                    state.recommendations.remove(recommendation)
                    addToMood(state, song, "recommendation")
                } else {
                    state.pendingAdds += videoId
                }
                RecommendationDecision(detail(state), recommendation)
            }
            "reject" -> {
                state.recommendations.remove(recommendation)
                state.rejected += videoId
                touch(state)
                RecommendationDecision(detail(state), recommendation)
            }
            "retry" -> {
                if (recommendation.state != "failed") throw HttpError(400, "not_failed", "Only a failed download can be retried")
                val video = catalogue.first { it.videoId == videoId }
                replace(state, recommendation(video, "downloading", null))
                startDownload(state, video)
                detail(state)
            }
            else -> throw HttpError(404, "not_found", "No such action")
        }
    }

    private fun startDownload(state: MoodState, video: Video) = later {
        synchronized(lock) {
            if (state.recommendations.none { it.videoId == video.videoId }) return@later
            if (failOnce.remove(video.videoId)) {
                replace(state, recommendation(video, "failed", null).copy(error = "The video could not be downloaded"))
            } else {
                val song = songFor(video)
                if (state.pendingAdds.remove(video.videoId)) {
                    state.recommendations.removeIf { it.videoId == video.videoId }
                    addToMood(state, song, "recommendation")
                } else {
                    replace(state, recommendation(video, "ready", song))
                }
            }
            touch(state)
        }
    }

    private fun startSession(state: MoodState, limit: Int): Session = synchronized(lock) {
        val queue = draw(state, limit, emptySet())
        if (queue.isEmpty()) throw HttpError(400, "empty_mood", "This mood has no songs to play yet")
        Session(UUID.randomUUID().toString(), state.mood.id, state.mood.name, now(), queue = queue).also { sessions[it.id] = it }
    }

    /**
     * Up to [limit] songs: each slot rolls the mood's collection share between its own songs and its
     * ready recommendations; when one pool runs out the other fills in.
     */
    private fun draw(state: MoodState, limit: Int, exclude: Set<String>): List<Song> {
        val own = state.songs.map { it.song }.filter { it.id !in exclude }.shuffled().toMutableList()
        val picks = state.recommendations.mapNotNull { it.song }.filter { it.id !in exclude && own.none { o -> o.id == it.id } }
            .shuffled().toMutableList()
        return buildList {
            while (size < limit && (own.isNotEmpty() || picks.isNotEmpty())) {
                val fromOwn = own.isNotEmpty() && (picks.isEmpty() || (0 until 100).random() < state.mood.collectionPercent)
                add(if (fromOwn) own.removeAt(0) else picks.removeAt(0))
            }
        }
    }

    private fun search(query: Map<String, String>): SearchResponse = synchronized(lock) {
        val q = query["q"]?.trim().orEmpty()
        if (q.isEmpty()) throw HttpError(400, "empty_query", "Type something to search for")
        val inMood = query["moodId"]?.let { moods[it] }?.songs?.map { it.song.videoId }?.toSet().orEmpty()
        val results = catalogue
            .filter { "${it.title} ${it.artist}".contains(q, ignoreCase = true) && it.videoId !in inMood }
            .take(query["limit"]?.toInt() ?: 10)
            .map { SearchResult(it.videoId, it.title, it.artist, it.duration, thumbnail(it.videoId), songByVideo[it.videoId]) }
        SearchResponse(results)
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun moodState(id: String) = synchronized(lock) { moods[id] } ?: throw HttpError(404, "not_found", "No such mood")
    private fun session(id: String) = sessions[id] ?: throw HttpError(404, "not_found", "No such session")
    private fun song(id: String) = songs[id] ?: throw HttpError(404, "not_found", "No such song")

    private fun songFor(video: Video): Song = songByVideo[video.videoId]?.let { songs[it] } ?: Song(
        id = "s-" + video.videoId, videoId = video.videoId, title = video.title, artist = video.artist,
        duration = video.duration.toDouble(), bitRate = SAMPLE_RATE * 16 / 1000, size = 44L + video.duration * SAMPLE_RATE * 2L,
        suffix = "wav", thumbnail = thumbnail(video.videoId),
    ).also { songs[it.id] = it; songByVideo[video.videoId] = it.id }

    private fun addToMood(state: MoodState, song: Song, origin: String) {
        state.songs += MoodSong(song, origin, now())
        touch(state)
    }

    private fun recommendation(video: Video, state: String, song: Song?) = Recommendation(
        videoId = video.videoId, title = video.title, artist = video.artist, duration = video.duration,
        thumbnail = thumbnail(video.videoId), state = state, song = song,
        download = Download(if (state == "ready") "done" else state), firstSeen = now(), lastSeen = now(),
    )

    private fun replace(state: MoodState, recommendation: Recommendation) {
        val index = state.recommendations.indexOfFirst { it.videoId == recommendation.videoId }
        if (index >= 0) state.recommendations[index] = recommendation
    }

    /** Recounts the mood's songs and recommendations after a change. */
    private fun touch(state: MoodState) {
        val recs = state.recommendations
        state.mood = state.mood.copy(
            changedAt = now(), songCount = state.songs.size,
            recommendationReady = recs.count { it.state == "ready" },
            recommendationDownloading = recs.count { it.state == "downloading" },
            recommendationFailed = recs.count { it.state == "failed" },
        )
    }

    private fun detail(state: MoodState) = MoodDetail(state.mood, state.songs.toList(), state.recommendations.toList())

    private fun later(action: () -> Unit) {
        timer.schedule(action, downloadMillis, TimeUnit.MILLISECONDS)
    }

    private fun now() = Instant.now().toString()

    private fun thumbnail(videoId: String) = "http://localhost:$port/thumbs/$videoId.png"

    private fun videoIdFromUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) throw HttpError(400, "bad_url", "The URL is empty")
        return parseQuery(trimmed.substringAfter('?', ""))["v"] ?: trimmed.substringBefore('?').trimEnd('/').substringAfterLast('/')
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private inline fun <reified T> read(exchange: HttpExchange): T {
        val text = exchange.requestBody.readBytes().decodeToString()
        return json.decodeFromString(serializer<T>(), text)
    }

    @Suppress("UNCHECKED_CAST")
    private fun sendJson(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = json.encodeToString(serializer(body::class.java) as KSerializer<Any>, body).encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendEmpty(exchange: HttpExchange) = exchange.sendResponseHeaders(204, -1)

    /** A solid tile whose colour comes from the id, so different songs look different. */
    private fun sendPng(exchange: HttpExchange, id: String, size: Int) {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor(((id.hashCode() * -0x61c88647) ushr 16) / 65535f, 0.55f, 0.75f)
            fillRect(0, 0, size, size)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The song as 16-bit mono PCM WAV: a tone whose pitch comes from the id, cut at [offset] seconds. */
    private fun sendWav(exchange: HttpExchange, song: Song, offset: Int, download: Boolean) {
        val samples = ((song.duration - offset).coerceAtLeast(0.0) * SAMPLE_RATE).toLong()
        val dataBytes = samples * 2
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        if (download) exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"${song.id}.wav\"")
        exchange.sendResponseHeaders(200, 44 + dataBytes)
        val frequency = 220.0 + (song.id.hashCode() and 0xff) * 1.7
        exchange.responseBody.use { out ->
            out.write(wavHeader(dataBytes))
            val chunk = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples) {
                val t = (i + offset.toLong() * SAMPLE_RATE).toDouble() / SAMPLE_RATE
                chunk.putShort((sin(2 * PI * frequency * t) * 6000).toInt().toShort())
                if (!chunk.hasRemaining()) flush(chunk, out)
            }
            flush(chunk, out)
        }
    }

    private fun flush(chunk: ByteBuffer, out: OutputStream) {
        out.write(chunk.array(), 0, chunk.position())
        chunk.clear()
    }

    private fun wavHeader(dataBytes: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + dataBytes).toInt()); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(dataBytes.toInt())
    }.array()

    private companion object {
        const val SAMPLE_RATE = 22_050
    }
}
