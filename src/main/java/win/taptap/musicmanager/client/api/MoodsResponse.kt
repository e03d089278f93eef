/*
 * Holds a list of decoded moods; a payload without a moods field decodes to an empty list.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable data class MoodsResponse(val moods: List<Mood> = emptyList())
