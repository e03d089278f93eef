package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

class ApiClient {
    private val http = HttpClient()
    private var baseUrl: String = ""
    private var token: String? = null
    private val coverCache = mutableMapOf<String, ByteArray>()
    private val imageCache = mutableMapOf<String, ByteArray>()

    private companion object

    suspend fun devices(): List<Device> {
        val response = http.get(url("/auth/devices")) {
            auth()
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun cover(songId: String, size: Int = 320): ByteArray? {
        val key = "$songId:$size"
        // Presence is checked with the key rather than a null lookup; only non-null results are
        // stored, so a hit always returns bytes and failures are retried.
        if (key in coverCache) return coverCache[key]
        val result = runCatching {
            // The token goes in the query string, encoded, instead of a header; with no token an
            // empty value is sent.
            val requestUrl = "$baseUrl/api/v1/songs/$songId/cover?size=$size&token=${(token ?: "").encodeURLParameter()}"
            val response = http.get(requestUrl)
            if (!response.status.isSuccess()) return@runCatching null
            // An empty body is treated like a failure, so it returns null and is never cached.
            response.bodyAsBytes().takeIf { it.isNotEmpty() }
        }.getOrNull()
        // The cache is emptied once it grows past 200 entries, even when the request failed
        if (coverCache.size > 200) coverCache.clear()
        if (result != null) coverCache[key] = result
        return result
    }

    suspend fun image(url: String): ByteArray? {
        // Cached by the full URL, so the same image at two URLs is fetched twice.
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
        val bytes = response.bodyAsBytes()
        // A successful but empty response is raised as an error rather than returned.
        if (bytes.isEmpty()) {
            throw ApiException(response.status.value, "empty_download", "The server returned an empty audio file")
        }
        return bytes
    }
}
