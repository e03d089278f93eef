/*
 * Supplies the app's Material 3 theme, which is always the dark colour scheme below plus the
 * default type scale.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are overridden; every other colour role keeps the darkColorScheme default.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF8BA4FF),
    onPrimary = Color(0xFF0B1020),
    primaryContainer = Color(0xFF27345C),
    onPrimaryContainer = Color(0xFFDCE4FF),
    secondary = Color(0xFF5ED6AA),
    onSecondary = Color(0xFF042018),
    secondaryContainer = Color(0xFF17402F),
    onSecondaryContainer = Color(0xFFB8F3DA),
    tertiary = Color(0xFFF3B45E),
    background = Color(0xFF0D1117),
    onBackground = Color(0xFFE6EDF3),
    surface = Color(0xFF151B24),
    onSurface = Color(0xFFE6EDF3),
    surfaceVariant = Color(0xFF202936),
    onSurfaceVariant = Color(0xFFA7B4C5),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF2A0805),
    outline = Color(0xFF34404F),
)

@Composable
fun AudioManagerTheme(content: @Composable () -> Unit) {
    // There is no light scheme and no system-setting check, so wrapped content always uses
    // DarkScheme.
    MaterialTheme(
        colorScheme = DarkScheme,
        typography = Typography(),
        content = content
    )
}
