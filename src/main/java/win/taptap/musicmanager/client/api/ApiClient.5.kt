package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.isSuccess

class ApiClient(
    private val http: HttpClient,
) {
    private companion object

    suspend fun rejectRecommendation(moodId: String, videoId: String): RecommendationDecision {
        val response = http.post(url("/moods/$moodId/recommendations/$videoId/reject")) { auth() }
        // A non-2xx status throws before the body is read, so callers never get a decision
        // deserialized from an error payload.
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    /**
     * Retry returns the whole MoodDetail, unlike reject, which returns only the decision.
     */
    suspend fun retryRecommendation(moodId: String, videoId: String): MoodDetail {
        val response = http.post(url("/moods/$moodId/recommendations/$videoId/retry")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    suspend fun preview(moodId: String, limit: Int = 20): List<Song> {
        val response = http.get(url("/moods/$moodId/preview?limit=$limit")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        // The server wraps the list in a TracksResponse, so only its songs are returned; limit
        // defaults to 20 and is passed unchecked in the query.
        return response.body<TracksResponse>().songs
    }

}
