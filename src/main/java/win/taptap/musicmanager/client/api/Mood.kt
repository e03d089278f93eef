/*
 * Holds one mood as a serializable value; kotlinx.serialization fills any omitted field from its
 * default, so only id, name, createdAt and changedAt must be supplied.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Both percentages default to 50, summing to 100, but no range or sum is enforced; timestamps stay
 * unparsed strings.
 */
@Serializable
data class Mood(
    val id: String,
    val name: String,
    val description: String? = null,
    val query: String? = null,
    val genres: List<String> = emptyList(),
    val collectionPercent: Int = 50,
    val recommendationPercent: Int = 50,
    val recommendationCount: Int = 10,
    val refreshHours: Int = 24,
    val lastDiscoveryAt: String? = null,
    val createdAt: String,
    val changedAt: String,
    val lastError: String? = null,
    val songCount: Int = 0,
    val recommendationReady: Int = 0,
    val recommendationDownloading: Int = 0,
    val recommendationFailed: Int = 0,
)
