package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ApiClient(private val http: HttpClient) {

    /** Actualizar un mood */
    suspend fun updateMood(id: String, request: UpdateMoodRequest): MoodDetail =
        parse(http.patch(url("/moods/$id")) {
            auth()
            // The JSON content type tells the client's serializer how to encode the request object
            // passed to setBody.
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
            // Here url(...) calls the path helper, not the nullable url parameter, because a
            // String? cannot be invoked.
            auth()
            contentType(ContentType.Application.Json)
            // The three ids are sent as given, nulls included.
            setBody(AddSongRequest(songId, videoId, url))
        })
}
