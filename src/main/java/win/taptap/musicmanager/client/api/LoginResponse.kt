/*
 * Serializable login reply with a token, its expiry kept as plain text, and a User.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val expiresAt: String,
    val user: User
)
