/*
 * Draws one queue row as a composable item lambda: a cover thumbnail beside a title column. The
 * store and song are fixed when the object is built, so each instance always draws the same song.
 * The playing check reads the store's state value during composition, not at construction.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.store.AppStore

/**
 * Row content for one song of the queue list; only the playing song carries the "Now playing" label.
 * The LazyItemScope receiver is required by the item lambda type but not used.
 */
internal class QueueItemContent(
    private val store: AppStore,
    private val song: Song,
) : @Composable (@Suppress("UNUSED_PARAMETER") LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The cover slot is sized at 40 dp, so every row reserves the same space for the
            // image.
            Cover(store, song.id, Modifier.size(40.dp), 96)
            // weight(1f) gives the column all width left after the cover and the 12 dp spacing, so
            // a long title is cut with an ellipsis on one line instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = song.title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Ids are compared, not Song objects. When nothing is playing, current is null,
                // the comparison is false and the label is hidden. If the playing song's id
                // appears more than once in the queue, each of those rows shows the label.
                if (song.id == store.state.value.current?.id) Text(
                    text = "Now playing",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
