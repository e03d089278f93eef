/*
 * Serializable request body for creating a mood; only the name is required, every other field has
 * a default.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization omits fields still equal to their defaults when encoding, unless
 * encodeDefaults is enabled.
 */
@Serializable
data class CreateMoodRequest(
    val name: String,
    val description: String? = null,
    val query: String? = null,
    val genres: List<String> = emptyList(),
    val collectionPercent: Int = 50,
    val recommendationCount: Int = 10,
    val refreshHours: Int = 24,
)
