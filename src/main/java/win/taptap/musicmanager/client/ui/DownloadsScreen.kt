package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/** The songs kept on this machine; a click plays one, the bin removes its file. */
@Composable
fun DownloadsScreen(state: AppState, store: AppStore) {
    val songs = state.downloads.mapNotNull { state.knownSongs[it] }.sortedBy { it.title }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (songs.isEmpty()) item { EmptyState("No downloads", "Download songs from a mood to play them offline.") }
        items(songs, key = { it.id }) { song ->
            SongRow(store, song, { store.playSong(song) }) {
                IconButton(onClick = { store.toggleDownload(song) }) { Icon(Icons.Default.Delete, contentDescription = "Remove download") }
            }
        }
    }
}
