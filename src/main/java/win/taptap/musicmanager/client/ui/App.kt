package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import win.taptap.musicmanager.client.PlatformBackHandler
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.Screen

/**
 * The whole program: the store lives as long as the window's composition and is released with it.
 * Until signed in only the login shows; after that the screen the store names, the player bar and
 * the store's messages.
 */
@Composable
fun App() {
    // Main.immediate keeps state updates on the UI thread, and SupervisorJob stops one failed
    // launch from cancelling the rest.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    val store = remember { AppStore(scope) }
    DisposableEffect(store) { onDispose { store.release(); scope.cancel() } }
    val state by store.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The login form shows its own message; only messages after sign-in become snackbars.
    LaunchedEffect(state.messageId) {
        if (!store.state.value.authenticated) return@LaunchedEffect
        val text = store.state.value.message ?: return@LaunchedEffect
        snackbar.showSnackbar(text, withDismissAction = true)
        store.clearMessage()
    }
    AudioManagerTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            if (!state.authenticated) {
                LoginScreen(state, store)
                return@Surface
            }
            PlatformBackHandler(enabled = state.screen != Screen.Moods) { store.openMoods() }
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    if (state.screen != Screen.Moods) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { store.openMoods() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to moods")
                            }
                            Text(if (state.screen == Screen.MoodDetail) "Mood" else state.screen.name, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        when (state.screen) {
                            Screen.Moods -> MoodsScreen(state, store)
                            Screen.MoodDetail -> MoodDetailScreen(state, store)
                            Screen.Search -> SearchScreen(state, store)
                            Screen.Downloads -> DownloadsScreen(state, store)
                            Screen.Settings -> SettingsScreen(state, store)
                        }
                    }
                    PlayerBar(state, store)
                }
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter)) { data ->
                    Snackbar(
                        data,
                        containerColor = if (state.messageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.inverseSurface,
                        contentColor = if (state.messageIsError) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.inverseOnSurface,
                    )
                }
            }
        }
    }
}
