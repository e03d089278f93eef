/*
 * Opens one Compose window titled AudioManager that shows App, and closing that window ends the
 * whole application.
 */
package win.taptap.musicmanager.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import win.taptap.musicmanager.client.ui.App

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "AudioManager",
    ) {
        App()
    }
}

// No-op on desktop.
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
}
