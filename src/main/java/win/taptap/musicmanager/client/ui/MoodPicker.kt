package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import win.taptap.musicmanager.client.api.Mood

/** Picks the mood that the playing song goes to; the session's mood is marked. */
@Composable
fun MoodPickerDialog(moods: List<Mood>, currentMoodId: String?, onDismiss: () -> Unit, onSelect: (Mood) -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp),
        ) {
            MoodPickerContent(moods, onSelect, currentMoodId.orEmpty(), onDismiss)
        }
    }
}

@Composable
fun MoodPickerItem(mood: Mood, onSelect: (Mood) -> Unit, currentMoodId: String) {
    Row(
        Modifier.fillMaxWidth().clickable { onSelect(mood) }.padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(mood.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (mood.id == currentMoodId) {
            Text("Playing", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}
