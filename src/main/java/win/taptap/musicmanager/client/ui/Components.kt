package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.decodeImage
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/**
 * A song's cover from the server. The store serves one size (320 px), which [size] names for the
 * slot; until it loads, or when there is none, a plain tile stands in.
 */
@Composable
fun Cover(store: AppStore, songId: String, modifier: Modifier = Modifier, size: Int = 320) {
    val image by produceState<ImageBitmap?>(null, songId, size) {
        value = store.cover(songId)?.let(::decodeImage)
    }
    Artwork(image, modifier)
}

/** An image the server hands out by URL, such as a recommendation's thumbnail. */
@Composable
fun RemoteImage(store: AppStore, url: String?, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, url) {
        value = store.image(url)?.let(::decodeImage)
    }
    Artwork(image, modifier)
}

@Composable
private fun Artwork(image: ImageBitmap?, modifier: Modifier) {
    val shaped = modifier.clip(RoundedCornerShape(6.dp))
    if (image != null) {
        Image(image, contentDescription = null, modifier = shaped, contentScale = ContentScale.Crop)
    } else {
        Box(shaped.background(MaterialTheme.colorScheme.primaryContainer))
    }
}

@Composable
fun EmptyState(title: String, subtitle: String) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One song with its cover; a click plays it, [trailing] holds the row's own actions. */
@Composable
fun SongRow(store: AppStore, song: Song, onClick: () -> Unit, trailing: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Cover(store, song.id, Modifier.size(44.dp), 96)
        Column(Modifier.weight(1f)) {
            Text(song.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${song.subtitle} \u00b7 ${formatDuration(song.duration.toInt())}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        trailing()
    }
}

/** Seconds as m:ss, e.g. 75 -> "1:15". */
fun formatDuration(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/** A byte count in B, KB, MB or GB (1024 steps), e.g. 1536 -> "1.5 KB". */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024L * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}

@Composable
fun SleepIcon(armed: Boolean) {
    Icon(
        Icons.Default.Bedtime,
        contentDescription = if (armed) "Sleep timer on" else "Sleep timer",
        tint = if (armed) MaterialTheme.colorScheme.tertiary else LocalContentColor.current,
    )
}

/** The sleep menu: a few lengths, and a cancel item while a timer runs. */
@Composable
fun SleepMenuItems(remaining: Long?, store: AppStore, onDone: () -> Unit) {
    listOf(15, 30, 60).forEach { minutes ->
        DropdownMenuItem(text = { Text("Sleep in $minutes minutes") }, onClick = { store.setSleepTimer(minutes); onDone() })
    }
    if (remaining != null) {
        DropdownMenuItem(text = { Text("Cancel sleep timer") }, onClick = { store.setSleepTimer(null); onDone() })
    }
}

@Composable
fun PlayPauseIcon(state: AppState) {
    Icon(
        if (state.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (state.playing) "Pause" else "Play",
    )
}
