package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * baseUrl and token are mutable, so every request reads their current values.
 */
class ApiClient internal constructor(
    private val http: HttpClient,
    private var baseUrl: String,
    private var token: String?,
) {
    private companion object

    // --- sesion ---

    /** Envia un lote de eventos TapCheck en una llamada. Best-effort: si falla, no
     * propaga. */
    suspend fun reportEvents(sessionId: String, events: List<PlaybackEvent>) {
        // An empty batch sends no request at all.
        if (events.isEmpty()) return
        // runCatching also swallows CancellationException, so cancelling the caller's coroutine
        // does not stop or surface here; batches are simply lost on any failure.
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
        // Checked before body() so an error payload is never parsed as AddToMoodResponse.
        if (!response.status.isSuccess()) throw error(response)
        return response.body()
    }

    /** Cierra la sesion (best-effort). */
    suspend fun closeSession(id: String) {
        // Failures, including a session already gone, are discarded; callers cannot tell whether
        // the close reached the server.
        runCatching { requestNoContent { http.delete(url("/sessions/$id")) { auth() } } }
    }

}
