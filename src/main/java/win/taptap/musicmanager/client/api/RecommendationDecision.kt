package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Reply to adding or rejecting a recommendation: the mood as it now stands and the recommendation
 * the decision was about.
 */
@Serializable
data class RecommendationDecision(
    val detail: MoodDetail,
    val recommendation: Recommendation,
)
