package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel

class ApiClient(
    private val http: HttpClient,
    initialServerUrl: String,
    initialToken: String?,
) {
    private var baseUrl: String = normalize(initialServerUrl)
    private var token: String? = initialToken

    /**
     * Stream a song's audio and hand the byte channel to [sink]. Returns whatever [sink] returns.
     * The HTTP body is read as a channel and never materialised in memory.
     */
    suspend fun downloadTo(songId: String, sink: suspend (ByteReadChannel) -> String): String {
        val response = downloadResponse(songId)
        // The channel is tied to the open response, so [sink] must finish reading before it
        // returns.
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
                url.parameters.append("download", "true")
                // Long overall limit for large files, but a stalled socket still fails after a minute.
                timeout { requestTimeoutMillis = 6L * 60 * 60_000; socketTimeoutMillis = 60_000L }
                method = HttpMethod.Get
            },
            http,
        ).execute()
        // A successful response is returned still open so the caller can stream its body.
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

    private suspend inline fun <reified T> parse(response: HttpResponse): T =
        if (response.status.isSuccess()) response.body() else throw error(response)

    private suspend fun requestNoContent(block: suspend () -> HttpResponse) {
        val response = block()
        // A 204 passes even though isSuccess already covers it; any other non-2xx status throws.
        if (response.status != HttpStatusCode.NoContent && !response.status.isSuccess()) throw error(response)
    }

    private suspend fun error(response: HttpResponse): ApiException {
        // A body that isn't an ApiErrorBody (HTML, empty, malformed) gives null, not a second
        // exception.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // Without a server error body, the code becomes "http_<status>", e.g. "http_502".
        return ApiException(response.status.value, body?.error?.code ?: "http_${response.status.value}",
            body?.error?.message ?: "Request failed (${response.status.value})")
    }

    private fun HttpRequestBuilder.auth() {
        // With no token, the request goes out unauthenticated rather than failing here.
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    private fun url(path: String) = "$baseUrl/api/v1$path"

    private companion object

    private fun normalize(serverUrl: String): String {
        var u = serverUrl.trim().trimEnd('/')
        // A blank address falls back to a local default.
        if (u.isEmpty()) u = "http://localhost:8080"
        // Only the scheme is checked, so an address without one is assumed to be plain HTTP.
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u
    }
}
