package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/** The mood's name with its play and delete actions. */
@Composable
fun MoodHeader(mood: Mood, store: AppStore) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(mood.name, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        Button(onClick = { store.playMood(mood.id) }) {
            Icon(Icons.Default.PlayArrow, contentDescription = null)
            Text("Play")
        }
        TextButton(onClick = { store.deleteMood(mood.id) }) {
            Icon(Icons.Default.Delete, contentDescription = null)
            Text("Delete")
        }
    }
}

@Composable
fun MoodDetailInfo(detail: MoodDetail) {
    val mood = detail.mood
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        mood.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Text(
            buildString {
                append("${mood.songCount} songs \u00b7 ${mood.collectionPercent}% collection")
                if (mood.genres.isNotEmpty()) append(" \u00b7 ${mood.genres.joinToString(", ")}")
                mood.query?.let { append(" \u00b7 filter: $it") }
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        mood.lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun SongsEmptyState() = EmptyState("No songs yet", "Add songs from search, or add recommendations below.")

/** Below the mood's songs: the way to add more. */
@Composable
fun MoodSongsHeader(store: AppStore, mood: Mood) {
    OutlinedButton(onClick = { store.openSearch(mood.id) }) {
        Icon(Icons.Default.Add, contentDescription = null)
        Text("Add songs")
    }
}

@Composable
fun PreviewHeader() = SectionTitle("Up next when you play this mood")

/** The recommendations' heading, with the refresh that discovers new ones. */
@Composable
fun MoodEditor(state: AppState, store: AppStore, mood: Mood) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            SectionTitle("Recommendations")
            Text(
                "${mood.recommendationReady} ready \u00b7 ${mood.recommendationDownloading} downloading \u00b7 ${mood.recommendationFailed} failed",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (state.discovering) CircularProgressIndicator(Modifier.size(20.dp))
        TextButton(onClick = { store.refreshRecommendations() }, enabled = !state.discovering) {
            Icon(Icons.Default.Refresh, contentDescription = null)
            Text("Refresh")
        }
    }
}

@Composable
fun NoRecommendationsNote() = Note("Recommendations are off for this mood (0 active).")

@Composable
fun WaitingForRecommendations(state: AppState) =
    Note(if (state.discovering) "Looking for recommendations\u2026" else "No recommendations yet: refresh to look for some.")

@Composable
fun EditSectionHeader() = SectionTitle("Edit mood")

@Composable
fun MoodFooter() = Spacer(Modifier.height(24.dp))

@Composable
private fun SectionTitle(text: String) =
    Text(text, Modifier.fillMaxWidth().padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)

@Composable
private fun Note(text: String) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
