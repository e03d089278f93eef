/*
 * Serializable request with a required track limit and song IDs to exclude, which default to
 * empty.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable data class NextTracksRequest(val limit: Int, val excludeSongIds: List<String> = emptyList())
