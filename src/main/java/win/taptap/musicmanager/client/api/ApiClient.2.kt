package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * HTTP client for the music-manager API. Every request is authenticated.
 */
class ApiClient(private val http: HttpClient) {

    private companion object

    suspend fun moods(): List<Mood> {
        val response = http.get(url("/moods")) { auth() }
        // A non-2xx status is thrown before reading the body, so a failed response never gets
        // deserialized as a mood list.
        if (!response.status.isSuccess()) throw error(response)
        return response.body<MoodsResponse>().moods
    }

    suspend fun mood(id: String): MoodDetail {
        val response = http.get(url("/moods/$id")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun createMood(request: CreateMoodRequest): MoodDetail {
        // The JSON content type must be set before setBody so the client serializes the request as
        // JSON rather than failing to find a body converter.
        val response = http.post(url("/moods")) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }
}
