package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.User

/**
 * The signed-in session kept on disk, so the next start can skip the login.
 */
@Serializable
data class SessionState(
    val serverUrl: String,
    val token: String,
    val user: User? = null,
)
