package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class AddToMoodResponse(val detail: MoodDetail, val added: Boolean = false)
