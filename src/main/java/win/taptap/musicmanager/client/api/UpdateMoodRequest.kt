/*
 * A serializable request body for changing a mood, where every field is optional and defaults to
 * null or false.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * The description and query fields each have a separate Boolean clear flag alongside their
 * nullable value.
 */
@Serializable
data class UpdateMoodRequest(
    val name: String? = null,
    val description: String? = null,
    val clearDescription: Boolean = false,
    val query: String? = null,
    val clearQuery: Boolean = false,
    val genres: List<String>? = null,
    val collectionPercent: Int? = null,
    val recommendationCount: Int? = null,
    val refreshHours: Int? = null
)
