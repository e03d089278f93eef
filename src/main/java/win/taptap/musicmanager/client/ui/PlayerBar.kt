/*
 * Renders the bottom playback bar for the current song: a full-width seek slider with queue and
 * sleep-timer buttons, then a row with the cover, title, artist and time text, mood buttons and
 * transport controls. Everything it displays is read from the AppState passed in, and every action
 * is sent to AppStore through calls such as seekTo, skip, previous and addCurrentToMood.
 * Remembered boolean flags decide whether the queue dialog, the sleep menu and the mood picker are
 * shown. While the slider is dragged, a local fraction overrides the playback position; on release
 * it is turned into seconds and sent to the store.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun PlayerBar(state: AppState, store: AppStore) {
    // With no current song the bar renders nothing, so none of its menus or dialogs can be opened.
    val song = state.current ?: return
    // When true, the MoodPickerDialog below is shown; both of its callbacks set it back to false.
    var picker by remember { mutableStateOf(false) }
    var sleepMenu by remember { mutableStateOf(false) }
    var queueOpen by remember { mutableStateOf(false) }
    // Scrub preview fraction while the slider thumb is dragged. Keyed on
    // song.id so a stale in-flight drag can't survive a track change.
    var dragSeconds by remember(song.id) { mutableStateOf<Float?>(null) }
    // Null means no sleep timer is running; the same value drives the armed icon and the sleep
    // suffix in the time text.
    val sleepRemaining = state.sleepTimerRemainingSeconds

    Surface(
        tonalElevation = 8.dp,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.navigationBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // ── Progress slider (whole track width) ─────────────────────
            // Drag-to-seek commits on release.
            val progress = if (state.durationSeconds > 0) {
                (state.positionSeconds / state.durationSeconds).toFloat().coerceIn(0f, 1f)
            } else 0f
            // The drag value takes priority over live progress, so the thumb follows the finger
            // instead of jumping back as playback advances. For example, position 30 and duration
            // 120 give a progress of 0.25. A zero duration gives 0, which avoids dividing by zero.
            val fraction = dragSeconds ?: progress
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The slider is disabled when the store reports it cannot seek or the duration is
                // unknown. The release handler always clears the drag value, so the thumb goes
                // back to live progress even when no seek is sent.
                Slider(
                    value = fraction,
                    onValueChange = { dragSeconds = it },
                    onValueChangeFinished = {
                        dragSeconds?.let { d ->
                            if (state.durationSeconds > 0) {
                                // Converts the fraction back to seconds; for example, releasing at
                                // 0.5 on a 200-second track calls seekTo(100.0). Duration is
                                // checked again here because it may have changed during the drag.
                                store.seekTo(d * state.durationSeconds)
                            }
                        }
                        dragSeconds = null
                    },
                    enabled = store.canSeek() && state.durationSeconds > 0,
                    modifier = Modifier.weight(1f),
                )
                // Queue view.
                IconButton(onClick = { queueOpen = true }) {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Open queue")
                }
                // Sleep timer menu.
                Box {
                    IconButton(onClick = { sleepMenu = true }) {
                        // The icon shows its armed form whenever a remaining time is present.
                        SleepIcon(armed = sleepRemaining != null)
                    }
                    DropdownMenu(expanded = sleepMenu, onDismissRequest = { sleepMenu = false }) {
                        // The trailing lambda closes the menu once an item has been handled.
                        SleepMenuItems(sleepRemaining, store) { sleepMenu = false }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Album cover.
                Cover(store, song.id, Modifier.size(48.dp), 160)
                // The weight gives this column whatever width the fixed-size buttons leave, and
                // the ellipsis cuts long titles and artists to one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(song.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        song.artist,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        buildString {
                            // toInt truncates, so 65.9 seconds is shown as 65.
                            append(formatDuration(state.positionSeconds.toInt()))
                            append(" / ")
                            append(formatDuration(state.durationSeconds.toInt()))
                            // The sleep countdown is appended only while a timer is armed.
                            if (sleepRemaining != null) {
                                append("  ·  sleep ")
                                append(formatDuration(sleepRemaining.toInt()))
                            }
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Passes null as the mood id, while the picker path below passes the id of the
                // mood the user chose.
                IconButton(onClick = { store.addCurrentToMood(null) }) {
                    Icon(Icons.Default.Favorite, contentDescription = "Add to current mood")
                }
                IconButton(onClick = { picker = true }) {
                    Icon(Icons.Default.PlaylistAdd, contentDescription = "Add to mood…")
                }
                IconButton(onClick = { store.previous() }) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "Previous")
                }
                IconButton(onClick = { store.skip() }) {
                    Icon(Icons.Default.SkipNext, contentDescription = "Next")
                }
                IconButton(onClick = { store.togglePlayPause() }) {
                    PlayPauseIcon(state)
                }
            }
        }
    }

    // The queue dialog opens only after its button sets the flag, and closing it clears the flag.
    if (queueOpen) {
        QueueDialog(state, store) { queueOpen = false }
    }

    if (picker) {
        // The session's mood id is passed as null when there is no session. Dismissing only closes
        // the picker, while choosing a mood also closes it and adds the current song to that mood.
        MoodPickerDialog(
            state.moods,
            state.session?.moodId,
            { picker = false },
            { picker = false; store.addCurrentToMood(it.id) },
        )
    }
}

/// Play-order view of the current session.
@Composable
private fun QueueDialog(state: AppState, store: AppStore, onDismiss: () -> Unit) {
    // Dismissing the dialog through the platform (back or a tap outside) calls onDismiss, which
    // clears the caller's open flag.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            modifier = Modifier.fillMaxWidth().heightIn(max = 600.dp),
        ) {
            // Height is capped at 600dp by the surface above, and onDismiss is passed on to the
            // list as well.
            QueueList(state, store, onDismiss)
        }
    }
}
