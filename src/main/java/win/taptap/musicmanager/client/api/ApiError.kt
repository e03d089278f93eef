/*
 * Serializable pair of an error code and message, decodable by kotlinx.serialization.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val code: String, val message: String)
