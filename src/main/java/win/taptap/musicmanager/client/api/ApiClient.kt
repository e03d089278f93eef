package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient(private val http: HttpClient) {
    var baseUrl: String = ""
        private set
    var token: String? = null
        private set

    private val coverCache: MutableMap<String, ByteArray> = LinkedHashMap()
    private val imageCache: MutableMap<String, ByteArray> = LinkedHashMap()

    suspend fun login(
        serverUrl: String,
        username: String,
        password: String,
        deviceName: String,
        platform: String,
    ): LoginResponse {
        // Trailing slashes or similar are cleaned here so the "$baseUrl/api/v1/..." paths below
        // join with a single slash; login and restore both set it this way.
        baseUrl = normalize(serverUrl)
        // The status is checked before body() so a failed login throws error(result) rather than
        // trying to parse an error reply as LoginResponse.
        val response: LoginResponse = http.post("$baseUrl/api/v1/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(username.trim(), password, deviceName, platform))
        }.also { result ->
            if (!result.status.isSuccess()) throw error(result)
        }.body()
        // The token is stored only after a successful response; a failed login leaves any earlier
        // token in place.
        token = response.token
        return response
    }

    fun restore(serverUrl: String, existingToken: String) {
        baseUrl = normalize(serverUrl)
        token = existingToken
    }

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
        requestNoContent { http.post(url("/auth/logout")) { auth() } }
        // Local state is cleared only after the logout request returns; if it throws, the token
        // and caches stay.
        clear()
    }

    private companion object {
        const val MAX_CACHED_IMAGES = 200
    }
}
