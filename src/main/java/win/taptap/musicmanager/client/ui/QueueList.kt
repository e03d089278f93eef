package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/** The playing song, then the queue in play order, each queued song with its moves. */
@Composable
fun QueueList(state: AppState, store: AppStore, onDismiss: () -> Unit) {
    Column {
        Text("Queue", Modifier.padding(20.dp), style = MaterialTheme.typography.titleMedium)
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth()) {
            // Called directly: a class can't stand in for a composable lambda that the list invokes.
            state.current?.let { song -> item(key = "current") { QueueItemContent(store, song).invoke(this) } }
            items(
                count = state.queue.size,
                // The index keeps a song that is queued twice apart from its twin.
                key = QueueItemKey({ index, song -> "$index:${song.id}" }, state.queue),
                contentType = QueueItemContentType(state.queue),
            ) { index ->
                val song = state.queue[index]
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Cover(store, song.id, Modifier.size(40.dp), 96)
                    Column(Modifier.weight(1f)) {
                        Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                        Text(song.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = MoveUpInQueue(store, index)) { Icon(Icons.Default.ArrowUpward, contentDescription = "Move up") }
                    IconButton(onClick = MoveDownInQueue(store, index)) { Icon(Icons.Default.ArrowDownward, contentDescription = "Move down") }
                    IconButton(onClick = RemoveFromQueue(store, index)) { Icon(Icons.Default.Close, contentDescription = "Remove from queue") }
                }
            }
            if (state.queue.isEmpty()) item { EmptyState("Nothing queued", "A playing mood fills the queue as it goes.") }
        }
        HorizontalDivider()
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End).padding(8.dp)) { Text("Close") }
    }
}
