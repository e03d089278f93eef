/*
 * Turns a (position, song) key function into an index-only key lookup over the given items.
 */
package win.taptap.musicmanager.client.ui

import win.taptap.musicmanager.client.api.Song

internal class QueueItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
