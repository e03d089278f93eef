/*
 * Renders the settings card for offline downloads: a heading, a summary line with the number of
 * entries in state.downloads and the formatted result of store.storageBytes(), and buttons that
 * call store.openDownloads() and, when a download exists, store.clearDownloads(). It only reads
 * state and sends every change through the store, so the card updates only when recomposed with a
 * new AppState.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
internal fun LazyItemScope.SettingsDownloadsItem(
    state: AppState,
    store: AppStore,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // maxLines is Int.MAX_VALUE and softWrap is on, so the heading wraps with no line
            // limit.
            Text(
                text = "Offline",
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = androidx.compose.ui.graphics.Color.Unspecified,
                lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
                overflow = androidx.compose.ui.text.style.TextOverflow.Clip,
                softWrap = true,
                maxLines = 2147483647,
            )
            // The count comes from the passed state, but the byte total is queried from the store
            // during composition. The two can disagree until this item recomposes.
            Text(
                text = "${state.downloads.size.toString()} downloaded · ${formatBytes(
                store.storageBytes()
            )}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
                overflow = androidx.compose.ui.text.style.TextOverflow.Clip,
                softWrap = true,
                maxLines = 2147483647,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // remember keyed on store keeps the same onClick lambda across recompositions. A
                // new lambda is built only when a different store is passed.
                OutlinedButton( onClick = remember(
                store) { { store.openDownloads() } }, content = { Text("Open downloads") },)
                // With zero downloads the summary reads "0 downloaded" and only the Open button is
                // shown.
                if (!state.downloads.isEmpty()) {
                    OutlinedButton( onClick = remember(
                    store) { { store.clearDownloads() } },
                    content = { Text("Clear downloads") },) } } }
    }
}
