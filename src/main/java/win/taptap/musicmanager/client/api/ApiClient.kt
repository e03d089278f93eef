/*
 * Wraps a Ktor HttpClient to call a music server's REST API under "<baseUrl>/api/v1". It covers
 * login, moods and their songs, recommendations, search, playback sessions, covers, images and
 * audio downloads. login or restore must run first, because they set the base URL and the token
 * that url(), auth() and the query-token URLs read on every later call; clear and logout drop the
 * token and both byte caches. Most calls check the status and throw an ApiException built by
 * error(), while reportEvents, closeSession, cover and image swallow failures. Cover and image
 * bytes are memoised in two in-memory maps, each emptied at once when it passes 200 entries.
 */
package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel

class ApiClient(private val http: HttpClient) {
    /**
     * Written only by login and restore, always through normalize, so it carries a scheme and no
     * trailing slash.
     */
    var baseUrl: String = ""
        private set
    /**
     * While null, auth() adds no Authorization header and the cover and stream URLs carry an empty
     * token parameter.
     */
    var token: String? = null
        private set

    /**
     * Keyed by "songId:size", for example "abc:320"; entries are never evicted one by one, only
     * cleared together.
     */
    private val coverCache: MutableMap<String, ByteArray> = LinkedHashMap()
    private val imageCache: MutableMap<String, ByteArray> = LinkedHashMap()

    suspend fun login(
        serverUrl: String,
        username: String,
        password: String,
        deviceName: String,
        platform: String,
    ): LoginResponse {
        // Set before the request so that later calls reuse the same normalized address even if
        // this login fails.
        baseUrl = normalize(serverUrl)
        // The status is checked in also before body(), so a rejected login throws the server's
        // error instead of failing to decode a LoginResponse.
        val response: LoginResponse = http.post("$baseUrl/api/v1/auth/login") {
            contentType(ContentType.Application.Json)
            // The username is trimmed but the password is sent exactly as typed.
            setBody(LoginRequest(username.trim(), password, deviceName, platform))
        }.also { result ->
            if (!result.status.isSuccess()) throw error(result)
        }.body()
        // Reached only after a successful response, so a failed login leaves any earlier token in
        // place.
        token = response.token
        return response
    }

    /**
     * Makes no network call; the token is stored as given and is checked only when a later request
     * uses it.
     */
    fun restore(serverUrl: String, existingToken: String) {
        baseUrl = normalize(serverUrl)
        token = existingToken
    }

    /**
     * baseUrl is kept, so a later login or restore can reuse it.
     */
    fun clear() {
        token = null
        coverCache.clear()
        imageCache.clear()
    }

    fun close() = http.close()

    suspend fun me(): User = http.get(url("/me")) { auth() }
        .also { result -> if (!result.status.isSuccess()) throw error(result) }
        .body()

    suspend fun logout() {
        // If the server rejects the logout, requestNoContent throws before clear() runs, so the
        // local token and caches survive.
        requestNoContent { http.post(url("/auth/logout")) { auth() } }
        clear()
    }

    private companion object {
        const val MAX_CACHED_IMAGES = 200
    }

    suspend fun moods(): List<Mood> {
        val response = http.get(url("/moods")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body<MoodsResponse>().moods
    }

    suspend fun mood(id: String): MoodDetail {
        val response = http.get(url("/moods/$id")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun createMood(request: CreateMoodRequest): MoodDetail {
        val response = http.post(url("/moods")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    /** Actualizar un mood */
    suspend fun updateMood(id: String, request: UpdateMoodRequest): MoodDetail =
        parse(http.patch(url("/moods/$id")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(request)
        })

    /** Eliminar mood */
    suspend fun deleteMood(id: String) { requestNoContent { http.delete(url("/moods/$id")) { auth() } } }

    /** Añadir canción a un mood */
    suspend fun addSong(
        moodId: String,
        songId: String? = null,
        videoId: String? = null,
        url: String? = null
    ): AddSongResponse =
        parse(http.post(url("/moods/$moodId/songs")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(AddSongRequest(songId, videoId, url))
        })

    suspend fun removeSong(moodId: String, songId: String) {
        requestNoContent { http.delete(url("/moods/$moodId/songs/$songId")) { auth() } }
    }

    suspend fun recommendations(moodId: String): List<Recommendation> {
        val response = http.get(url("/moods/$moodId/recommendations")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body<RecommendationsResponse>().recommendations
    }

    suspend fun refreshRecommendations(moodId: String): MoodDetail {
        val response = http.post(url("/moods/$moodId/recommendations/refresh")) {
            auth()
            // Allow up to two minutes for the refresh request.
            timeout {
                requestTimeoutMillis = 120_000
                socketTimeoutMillis = 120_000
            }
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun addRecommendation(
        moodId: String,
        videoId: String,
    ): RecommendationDecision {
        val response = http.post(url("/moods/$moodId/recommendations/$videoId/add")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun rejectRecommendation(moodId: String, videoId: String): RecommendationDecision {
        val response = http.post(url("/moods/$moodId/recommendations/$videoId/reject")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun retryRecommendation(moodId: String, videoId: String): MoodDetail {
        val response = http.post(url("/moods/$moodId/recommendations/$videoId/retry")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun preview(moodId: String, limit: Int = 20): List<Song> {
        val response = http.get(url("/moods/$moodId/preview?limit=$limit")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body<TracksResponse>().songs
    }

    suspend fun search(query: String, limit: Int = 10, moodId: String? = null): List<SearchResult> {
        // moodId is URL-encoded and left out when null; query "a b" with limit 10 and moodId "m1"
        // gives "/search?q=a%20b&limit=10&moodId=m1".
        val mood = moodId?.let { "&moodId=${it.encodeURLParameter()}" } ?: ""
        val response = http.get(url("/search?q=${query.encodeURLParameter()}&limit=$limit$mood")) {
            auth()
            // Searches may take long on the server side.
            timeout {
                requestTimeoutMillis = 60000L
                socketTimeoutMillis = 60000L
            }
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body<SearchResponse>().results
    }

    suspend fun startSession(moodId: String, limit: Int = 12): Session {
        val response = http.post(url("/moods/$moodId/sessions")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(StartSessionRequest(limit))
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body<Session>()
    }

    suspend fun nextTracks(sessionId: String, limit: Int = 12): List<Song> {
        val response = http.post(url("/sessions/$sessionId/next")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(NextTracksRequest(limit))
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body<TracksResponse>().songs
    }

    // --- sesion ---

    /** Envia un lote de eventos TapCheck en una llamada. Best-effort: si falla, no
     * propaga. */
    suspend fun reportEvents(sessionId: String, events: List<PlaybackEvent>) {
        // An empty batch sends no request.
        if (events.isEmpty()) return
        // Any exception is swallowed and the response status is never checked, so the caller gets
        // no sign of failure.
        runCatching {
            http.post(url("/sessions/$sessionId/events")) {
                auth()
                contentType(ContentType.Application.Json)
                setBody(PlaybackEventsRequest(events))
            }
        }
    }

    /**
     * Envia la cancion (y el [moodId] opcional) al endpoint add-to-mood de la sesion.
     * Si la respuesta no es exitosa lanza el error construido a partir de ella.
     */
    suspend fun addToMood(sessionId: String, songId: String, moodId: String? = null): AddToMoodResponse {
        val response = http.post(url("/sessions/$sessionId/add-to-mood")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(AddToMoodRequest(songId, moodId))
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    /** Cierra la sesion (best-effort). */
    suspend fun closeSession(id: String) {
        // requestNoContent throws on a non-2xx status, and runCatching swallows that together with
        // network errors.
        runCatching { requestNoContent { http.delete(url("/sessions/$id")) { auth() } } }
    }

    suspend fun devices(): List<Device> {
        val response = http.get(url("/auth/devices")) {
            auth()
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun cover(songId: String, size: Int = 320): ByteArray? {
        val key = "$songId:$size"
        // Only non-null results are stored, so a failed or empty fetch is retried on the next call
        // rather than remembered.
        if (key in coverCache) return coverCache[key]
        val result = runCatching {
            // The token goes in the query instead of a header, the same form coverUrl builds.
            val requestUrl = "$baseUrl/api/v1/songs/$songId/cover?size=$size&token=${(token ?: "").encodeURLParameter()}"
            val response = http.get(requestUrl)
            // A non-2xx status yields null instead of an exception.
            if (!response.status.isSuccess()) return@runCatching null
            // An empty body also becomes null, so it is neither cached nor returned as bytes.
            response.bodyAsBytes().takeIf { it.isNotEmpty() }
        }.getOrNull()
        // The cache is emptied once it grows past 200 entries, even when the request failed
        if (coverCache.size > 200) coverCache.clear()
        // The size check runs before insertion, so a map can hold 201 entries; at 201 it is
        // cleared and this entry alone remains.
        if (result != null) coverCache[key] = result
        return result
    }

    suspend fun image(url: String): ByteArray? {
        // The full URL is the cache key, and the request is sent without auth(), so the URL must
        // be reachable on its own.
        if (url in imageCache) return imageCache[url]
        val result = runCatching {
            val response = http.get(url)
            if (!response.status.isSuccess()) return@runCatching null
            response.bodyAsBytes().takeIf { it.isNotEmpty() }
        }.getOrNull()
        if (imageCache.size > 200) imageCache.clear()
        if (result != null) imageCache[url] = result
        return result
    }

    suspend fun download(songId: String): ByteArray {
        val response = downloadResponse(songId)
        // Reads the whole audio file into memory; downloadTo avoids this by handing the caller a
        // channel.
        val bytes = response.bodyAsBytes()
        // A 2xx response with no bytes is still an error; the exception carries that success
        // status and the code "empty_download".
        if (bytes.isEmpty()) {
            throw ApiException(response.status.value, "empty_download", "The server returned an empty audio file")
        }
        return bytes
    }


    /**
     * Stream a song's audio and hand the byte channel to [sink]. Returns whatever [sink] returns,
     * null included (storage that keeps no downloads).
     * The HTTP body is read as a channel and never materialised in memory.
     */
    suspend fun downloadTo(songId: String, sink: suspend (ByteReadChannel) -> String?): String? {
        val response = downloadResponse(songId)
        // The sink reads the channel, and its return value, null included, is passed back
        // unchanged.
        return sink(response.bodyAsChannel())
    }

    /**
     * Open a stream response with `download=true` (not materialised). On a non-2xx code the
     * server's error is thrown as an [ApiException].
     */
    private suspend fun downloadResponse(songId: String): HttpResponse {
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                url("$baseUrl/api/v1/songs/$songId/stream")
                auth()
                // Appended after url() has set the address, so the parameter is added to the
                // parsed URL rather than written into the string.
                url.parameters.append("download", "true")
                // Long overall limit for large files, but a stalled socket still fails after a minute.
                timeout { requestTimeoutMillis = 6L * 60 * 60_000; socketTimeoutMillis = 60_000L }
                method = HttpMethod.Get
            },
            http,
        ).execute()
        if (response.status.isSuccess()) return response
        throw error(response)
    }

    /** Stream URL with the auth token in the query. */
    fun streamUrl(songId: String): String =
        "$baseUrl/api/v1/songs/$songId/stream?token=${(token ?: "").encodeURLParameter()}"

    /** Cover art URL with the auth token in the query (like [streamUrl]). */
    fun coverUrl(songId: String, size: Int = 320): String =
        "$baseUrl/api/v1/songs/$songId/cover?size=$size&token=${(token ?: "").encodeURLParameter()}"

    // --- helpers ----------------------------------------------------------------------------

    private suspend inline fun <reified T> get(path: String): T =
        http.get(url(path)) { auth() }.let { parse(it) }

    /**
     * Shared by updateMood and addSong: the body is decoded as T on any 2xx status, and error() is
     * thrown otherwise.
     */
    private suspend inline fun <reified T> parse(response: HttpResponse): T =
        if (response.status.isSuccess()) response.body() else throw error(response)

    /**
     * Any 2xx status, 204 included, passes and the body is ignored; every other status throws
     * error().
     */
    private suspend fun requestNoContent(block: suspend () -> HttpResponse) {
        val response = block()
        if (response.status != HttpStatusCode.NoContent && !response.status.isSuccess()) throw error(response)
    }

    /**
     * When the body does not decode as ApiErrorBody, both fields fall back to the status; a 502
     * with an HTML page gives code "http_502" and message "Request failed (502)".
     */
    private suspend fun error(response: HttpResponse): ApiException {
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        return ApiException(response.status.value, body?.error?.code ?: "http_${response.status.value}",
            body?.error?.message ?: "Request failed (${response.status.value})")
    }

    private fun HttpRequestBuilder.auth() {
        // Sends a bearer header only when a token is set; a null token sends the request without
        // one.
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    private fun url(path: String) = "$baseUrl/api/v1$path"

    private fun normalize(serverUrl: String): String {
        // trimEnd removes every trailing slash, so " music.local:8080// " becomes
        // "music.local:8080" before the scheme check.
        var u = serverUrl.trim().trimEnd('/')
        // A blank address falls back to a local default.
        if (u.isEmpty()) u = "http://localhost:8080"
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u
    }
}
