/*
 * Serializable login body that sends the credentials along with the client's device name and
 * platform.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val deviceName: String,
    val platform: String
)
