package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Server-side download of a recommendation: "queued", "downloading", "done" or "failed".
 */
@Serializable
data class Download(val state: String)
