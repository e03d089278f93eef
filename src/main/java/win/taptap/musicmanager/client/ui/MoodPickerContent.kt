/*
 * Renders a picker of moods as a titled column: a fixed "Add to mood" header, a scrolling list
 * with one MoodPickerItem per mood, and a Cancel button. Taps on a mood go to onSelect and Cancel
 * goes to onDismiss; neither callback triggers the other here.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.Mood

@Composable
fun MoodPickerContent(
    moods: List<Mood>,
    onSelect: (Mood) -> Unit,
    currentMoodId: String,
    onDismiss: () -> Unit,
) {
    Column {
        Text(
            "Add to mood",
            Modifier.padding(20.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        HorizontalDivider()
        LazyColumn(Modifier.fillMaxWidth()) {
            // Each row is keyed by mood id, so ids must be unique within the list. currentMoodId
            // is passed unchanged to every row.
            items(moods, key = { it.id }) { mood ->
                MoodPickerItem(mood, onSelect, currentMoodId)
            }
            // With an empty list, one item with no content is added, so only the header, dividers
            // and Cancel are visible.
            if (moods.isEmpty()) item {}
        }
        HorizontalDivider()
        // Alignment.End pushes Cancel to the right edge.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End).padding(8.dp)) {
            Text("Cancel")
        }
    }

}
