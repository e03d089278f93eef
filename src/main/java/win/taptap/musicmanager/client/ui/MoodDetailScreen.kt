package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/** Editor for an existing mood. */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun MoodDetailScreen(
    appState: AppState,
    store: AppStore,
    detail: MoodDetail,
) {
    val mood: Mood = detail.mood
    // EdgeHaptic is rebuilt only when the services change. ScrollState follows listState in the
    // same way.
    val haptic = remember(appState.services) { EdgeHaptic(appState.services) }
    val listState = rememberLazyListState()
    val scroll = remember(listState) { ScrollState(listState, haptic) }
    // These states are remembered without keys, so they are seeded from `mood` once and keep the
    // user's edits across recompositions; a new `detail` for the same screen instance does not
    // reset them.
    val name = remember { mutableStateOf(mood.name) }
    val description = remember { mutableStateOf(mood.description) }
    // Joined with ", " so that the split on "," and trim at save give back the same list, e.g.
    // ["rock","pop"] -> "rock, pop" -> ["rock","pop"].
    val genres = remember { mutableStateOf(mood.genres.joinToString(", ")) }
    val query = remember { mutableStateOf(mood.query) }
    val collectionPercent = remember { mutableStateOf(mood.collectionPercent.toFloat()) }
    val recommendations = remember { mutableStateOf(mood.recommendations.toFloat()) }
    val hours = remember { mutableStateOf(mood.refreshHours.toString()) }
    Column(
        Modifier.fillMaxSize()
            .trackScroll(listState, haptic)
            .iosEdgeSwipeBack(appState.depth, listState) { appState.navigate(Navigation.manager) }
            .background(MaterialTheme.colorScheme.background),
    ) {
        TopAppBar(
            title = { Text("Edit mood") },
            subtitle = { Text(scroll.sub) },
            onBack = { appState.navigate(Navigation.manager) },
            backIcon = ClientImages.backArrow,
            elevated = scroll.elevated,
        )
        StatusLine(appState)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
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
        }
    }
    NavigationChrome(appState, store, scroll, haptic)
}
