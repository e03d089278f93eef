/*
 * Callback that asks the store to remove the queue entry at the index it captured when built.
 */
package win.taptap.musicmanager.client.ui

import win.taptap.musicmanager.client.store.AppStore

internal class RemoveFromQueue(
    private val store: AppStore,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        store.removeFromQueue(index)
    }
}
