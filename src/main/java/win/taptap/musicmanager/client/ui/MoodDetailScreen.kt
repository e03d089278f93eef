package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.MoodSong
import win.taptap.musicmanager.client.api.Recommendation
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun MoodDetailScreen(state: AppState, store: AppStore) {
    val detail = state.selectedMood
    // The spinner shows only when no detail exists yet. A reload while a detail is on screen keeps
    // the current content visible.
    if (state.loading && detail == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
        return
    }
    if (detail == null) {
        EmptyState("Mood not available", "It may have been deleted, or the server is offline.")
        return
    }
    val mood = detail.mood

    // Each editor field is keyed on mood.id, so opening another mood resets the drafts. A refresh
    // of the same mood keeps unsaved edits even when the server values change.
    var name by remember(mood.id) { mutableStateOf(mood.name) }
    var description by remember(mood.id) { mutableStateOf(mood.description ?: "") }
    var genres by remember(mood.id) { mutableStateOf(mood.genres.joinToString(", ")) }
    var query by remember(mood.id) { mutableStateOf(mood.query ?: "") }
    var collectionPercent by remember(mood.id) { mutableStateOf(mood.collectionPercent.toFloat()) }
    var recommendations by remember(mood.id) { mutableStateOf(mood.recommendationCount.toFloat()) }
    var hours by remember(mood.id) { mutableStateOf(mood.refreshHours.toString()) }

    // While any recommendation track is still downloading, refresh
    // periodically so it turns into "Ready to add" without the user
    // having to reopen the mood, and keep going while the first batch is
    // still missing so it appears as soon as it lands.
    val inFlight = mood.recommendationDownloading +
        detail.recommendations.count { it.download?.state == "queued" || it.download?.state == "downloading" }
    // True when the mood expects recommendations (count above 0) but none have arrived yet. A
    // count of 0 never waits, which matches the NoRecommendationsNote branch below.
    val waitingForFirstBatch = mood.recommendationCount > 0 && detail.recommendations.isEmpty()
    // Keyed on inFlight and waitingForFirstBatch, so each refresh that changes either count
    // cancels this loop and starts a new one with polls back at 0. The five-minute cap therefore
    // runs from the last change, not from opening the screen.
    LaunchedEffect(mood.id, inFlight, waitingForFirstBatch) {
        var polls = 0
        // ~5 minutes max.
        while ((inFlight > 0 || waitingForFirstBatch) && polls < 60) {
            kotlinx.coroutines.delay(5_000)
            store.refreshSelectedMood()
            polls++
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { MoodHeader(mood, store) }
        item { MoodDetailInfo(detail) }

        if (detail.songs.isEmpty()) {
            item { SongsEmptyState() }
        } else {
            // Keyed by song id so rows keep their state when the list reorders. Duplicate song ids
            // in one mood would make LazyColumn throw.
            items(detail.songs, key = { it.song.id }) { ms ->
                MoodSongRow(ms, store, mood.id, ms.song.id in state.downloads)
            }
        }

        item { MoodSongsHeader(store, mood) }

        // Preview
        if (state.preview.isNotEmpty()) {
            item { PreviewHeader() }
            // The "preview-" prefix keeps these keys apart from the song-id keys above, since the
            // same song can appear in both lists.
            items(state.preview, key = { "preview-${it.id}" }) { song ->
                SongRow(store, song, { store.playSong(song) }) {}
            }
        }

        item { MoodEditor(state, store, mood) }

        if (mood.recommendationCount == 0) {
            item { NoRecommendationsNote() }
        } else if (detail.recommendations.isEmpty()) {
            item { WaitingForRecommendations(state) }
        } else {
            // The "rec-" prefix keeps recommendation keys apart from the other keys in this
            // LazyColumn.
            items(detail.recommendations, key = { "rec-${it.videoId}" }) { rec ->
                RecommendationRow(rec, state.loading, store)
            }
        }

        item { EditSectionHeader() }

        // Mood settings
        item {
            MoodFieldsEditor(
                name, description, genres, query, hours, state, store, detail,
                collectionPercent, recommendations, mood
            )
        }

        // Footer
        item { MoodFooter() }
    }
}

@Composable
private fun MoodSongRow(entry: MoodSong, store: AppStore, moodId: String, downloaded: Boolean) {
    val song = entry.song
    SongRow(store, song, { store.playSong(song) }) {
        // The icon reflects membership in state.downloaded, so it flips only after the store
        // updates that set.
        IconButton(onClick = { store.toggleDownload(song) }) {
            Icon(
                if (downloaded) Icons.Default.Done else Icons.Default.Add,
                contentDescription = if (downloaded) "Downloaded" else "Download",
            )
        }
        IconButton(onClick = { store.removeSong(moodId, song.id) }) {
            Icon(Icons.Default.Delete, contentDescription = "Remove")
        }
    }
}

@Composable
private fun RecommendationRow(recommendation: Recommendation, busy: Boolean, store: AppStore) {
    // A failure at either level, the recommendation itself or its download, counts as failed and
    // swaps Add for Retry.
    val failed = recommendation.state == "failed" || recommendation.download?.state == "failed"
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A recommendation already linked to a local song uses the local cover (96 px source for a
        // 48 dp slot). Otherwise it falls back to the remote thumbnail.
        if (recommendation.song != null) {
            Cover(store, recommendation.song.id, Modifier.size(48.dp), 96)
        } else {
            RemoteImage(store, recommendation.thumbnail, Modifier.size(48.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                recommendation.title,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                buildString {
                    append(recommendation.artist)
                    recommendation.duration?.let { append(" \u00b7 ").append(formatDuration(it)) }
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Any state other than failed or "ready", including null or unknown values, shows as
            // downloading.
            Text(
                if (failed) "Download failed"
                else if (recommendation.state == "ready") "Ready to add" else "Downloading\u2026",
                style = MaterialTheme.typography.labelSmall,
                color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
            // The error text appears only for failures. An error set on a non-failed
            // recommendation stays hidden.
            if (failed && recommendation.error != null) {
                Text(
                    recommendation.error,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (failed) {
            // All three actions are disabled while the store reports loading, which stops repeated
            // taps from sending duplicate requests.
            IconButton(onClick = { store.retryRecommendation(recommendation.videoId) }, enabled = !busy) {
                Icon(Icons.Default.Refresh, contentDescription = "Retry")
            }
        } else {
            IconButton(onClick = { store.addRecommendation(recommendation.videoId) }, enabled = !busy) {
                Icon(Icons.Default.Add, contentDescription = "Add")
            }
        }
        IconButton(onClick = { store.rejectRecommendation(recommendation.videoId) }, enabled = !busy) {
            Icon(Icons.Default.Close, contentDescription = "Reject")
        }
    }
}

/** Editor for an existing mood. */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun MoodFieldsEditor(
    name: String,
    description: String,
    genres: String,
    query: String,
    hours: String,
    appState: AppState,
    store: AppStore,
    detail: MoodDetail,
    collectionPercent: Float,
    recommendations: Float,
    mood: Mood,
) {
    // These states are remembered without keys, so they are seeded from the screen's drafts once
    // and keep the user's edits across recompositions; a new `detail` for the same screen instance
    // does not reset them.
    val name = remember { mutableStateOf(name) }
    val description = remember { mutableStateOf(description) }
    // Joined with ", " so that the split on "," and trim at save give back the same list, e.g.
    // ["rock","pop"] -> "rock, pop" -> ["rock","pop"].
    val genres = remember { mutableStateOf(genres) }
    val query = remember { mutableStateOf(query) }
    val collectionPercent = remember { mutableStateOf(collectionPercent) }
    val recommendations = remember { mutableStateOf(recommendations) }
    val hours = remember { mutableStateOf(hours) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = name.value, onValueChange = { name.value = it }, label = { Text("Name") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = description.value, onValueChange = { description.value = it },
            label = { Text("Description (optional)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = genres.value, onValueChange = { genres.value = it },
            label = { Text("Genres (comma separated, optional)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = query.value, onValueChange = { query.value = it },
            label = { Text("Genius Charts filter (optional)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Both percentages come from the same rounded value, so they always add up
            // to 100.
            Text("Collection share: ${collectionPercent.value.roundToInt()}% · ${100 - collectionPercent.value.roundToInt()}% recommendations", style = MaterialTheme.typography.bodySmall)
            // With 9 steps over 0..100, the slider stops at multiples of 10 (11
            // positions).
            Slider(
                value = collectionPercent.value, onValueChange = { collectionPercent.value = it },
                valueRange = 0f..100f, steps = 9,
            )
            Text("Each queue slot rolls this share; when one pool runs out the other fills in.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Active recommendations: ${recommendations.value.roundToInt()}", style = MaterialTheme.typography.bodySmall)
            // With 29 steps over 0..30, every stop is a whole number, so roundToInt
            // only removes float noise.
            Slider(
                value = recommendations.value, onValueChange = { recommendations.value = it },
                valueRange = 0f..30f, steps = 29,
            )
            Text("Downloaded picks that count as active slots (0 turns discovery off).", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        OutlinedTextField(
            value = hours.value, onValueChange = { hours.value = it }, label = { Text("Refresh (hours)") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // Empty or non-numeric hours fall back to the stored refresh interval instead
        // of blocking the save. Genre input "rock, , pop" saves as ["rock","pop"], and
        // an empty field saves as an empty list. A blank description or filter is sent
        // as null rather than "".
        FilledTonalButton(
            onClick = {
                store.saveMood(
                    detail, name.value.trim(), description.value.trim().ifEmpty { null },
                    genres.value.split(",").map { it.trim() }.filter(String::isNotEmpty),
                    query.value.trim().ifEmpty { null },
                    collectionPercent.value.roundToInt(),
                    recommendations.value.roundToInt(),
                    hours.value.toIntOrNull() ?: mood.refreshHours,
                )
            },
            enabled = !appState.saving && name.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { if (appState.saving) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Save mood, fill & activate") }
    }
}
