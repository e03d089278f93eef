package win.taptap.musicmanager.client.ui

import win.taptap.musicmanager.client.api.Song

internal class QueueItemContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    // All queue rows share the default content type.
    override fun invoke(p1: Int): Any? {
        // The lookup still throws for an out-of-range index, matching the key lookup.
        @Suppress("UNUSED_VARIABLE")
        val item = items[p1]
        return null
    }
}
