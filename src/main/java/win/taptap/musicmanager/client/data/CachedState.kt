/*
 * Serializable snapshot of server URL, user name, moods and mood details; every field has a
 * default, so an empty state needs no arguments.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail

@Serializable
data class CachedState(
    val version: Int = CACHE_VERSION,
    val serverUrl: String = "",
    val userName: String = "",
    val moods: List<Mood> = emptyList(),
    val moodDetails: List<MoodDetail> = emptyList(),
) {
    companion object {
        /**
         * Default for version, so an instance built without one records 2.
         */
        const val CACHE_VERSION = 2
    }
}
