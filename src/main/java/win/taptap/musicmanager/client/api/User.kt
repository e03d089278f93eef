/*
 * Serializable record pairing a user's name with an admin flag.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable data class User(val name: String, val admin: Boolean)
