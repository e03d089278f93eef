package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.isSuccess

class ApiClient(
    private val http: HttpClient,
) {

    private companion object

    suspend fun removeSong(moodId: String, songId: String) {
        requestNoContent { http.delete(url("/moods/$moodId/songs/$songId")) { auth() } }
    }

    suspend fun recommendations(moodId: String): List<Recommendation> {
        val response = http.get(url("/moods/$moodId/recommendations")) { auth() }
        // Any non-2xx status throws before the body is read, so callers never get an empty list
        // that stands for a failed request.
        if (!response.status.isSuccess()) throw error(response)
        return response.body<RecommendationsResponse>().recommendations
    }

    suspend fun refreshRecommendations(moodId: String): MoodDetail {
        val response = http.post(url("/moods/$moodId/recommendations/refresh")) {
            auth()
            // Allow up to two minutes for the refresh request.
            timeout {
                // Both limits are raised, not just the total: requestTimeoutMillis bounds the
                // whole call, while socketTimeoutMillis bounds silence between packets, so a slow
                // refresh that sends nothing until it finishes needs both.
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
        // videoId is placed in the path as given, without encoding.
        val response = http.post(url("/moods/$moodId/recommendations/$videoId/add")) { auth() }
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

}
