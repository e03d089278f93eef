/*
 * Full-width settings list button that calls store.logout() when tapped.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import win.taptap.musicmanager.client.store.AppStore

@Composable
internal fun LazyItemScope.SettingsLogoutItem(
    store: AppStore,
) {
    // remember keyed on store keeps one onClick lambda until a different store is passed.
    Button( onClick = remember(store) { { store.logout() } }, modifier =
    Modifier.fillMaxWidth(), content =
    { Text("Log out") }, )
}
