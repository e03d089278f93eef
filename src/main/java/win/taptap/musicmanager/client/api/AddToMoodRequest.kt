package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * A null moodId means the session's own mood.
 */
@Serializable
data class AddToMoodRequest(val songId: String, val moodId: String? = null)
