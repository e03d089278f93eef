/*
 * Nests an ApiError under an error field when serialized or decoded.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: ApiError)
