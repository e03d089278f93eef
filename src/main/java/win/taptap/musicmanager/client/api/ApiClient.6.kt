package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

// Suspending calls that search for songs, start a listening session and fetch the next
// tracks of a session. Non-success responses are turned into an ApiException and thrown.
class ApiClient(
    private val http: HttpClient,
    private val baseUrl: () -> String,
    private val token: () -> String?,
) {
    private companion object

    private val base: String get() = baseUrl().trimEnd('/')

    suspend fun search(query: String, limit: Int = 10, moodId: String? = null): List<SearchResult> {
        // An absent mood adds nothing to the query; a given one is URL-encoded like the query
        // text.
        val mood = moodId?.let { "&moodId=${it.encodeURLParameter()}" } ?: ""
        val response = http.get(url("/search?q=${query.encodeURLParameter()}&limit=$limit$mood")) {
            auth()
            // Searches may take long on the server side.
            timeout {
                // Both limits are raised together; a longer request timeout alone would still fail
                // on a slow read.
                requestTimeoutMillis = 60000L
                socketTimeoutMillis = 60000L
            }
        }
        // Checked before reading the body, so an error payload is never parsed as SearchResponse.
        if (!response.status.isSuccess()) throw error(response)
        return response.body<SearchResponse>().results
    }

    suspend fun startSession(moodId: String, limit: Int = 12): Session {
        // moodId goes into the path without encoding, unlike the search parameters.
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

}
