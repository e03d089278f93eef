/*
 * Serializable wrapper for search results; a missing list decodes as an empty one.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val results: List<SearchResult> = emptyList(),
)
