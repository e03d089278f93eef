/*
 * Callback that asks the store to move the queue entry at its captured index to index - 1.
 */
package win.taptap.musicmanager.client.ui

import win.taptap.musicmanager.client.store.AppStore

internal class MoveUpInQueue(
    private val store: AppStore,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        store.moveInQueue(index, index - 1)
    }
}
