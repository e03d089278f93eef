/*
 * Supplies the desktop versions of the platform hooks: a CIO HTTP engine, a localhost default
 * server, file-based storage, an audio player and Skia image decoding.
 */
package win.taptap.musicmanager.client

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import org.jetbrains.skia.Image
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.playback.AudioPlayer

// The desktop platform declarations.
val platformName: String = "desktop"

fun platformEngine(): HttpClientEngine = CIO.create()

fun defaultServerUrl(): String = "http://localhost:8080"

fun platformStorage(): AppStorage = DesktopStorage()

fun createAudioPlayer(): AudioPlayer = DesktopAudioPlayer()

/**
 * Any decode failure, such as bytes that are not a supported image, returns null instead of
 * throwing.
 */
fun decodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
