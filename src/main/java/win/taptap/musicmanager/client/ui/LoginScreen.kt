/*
 * Renders a centered sign-in card that collects a server address, username and password and passes
 * them to the store's login. The three field values live in local Compose state, while the loading
 * flag and the error message are read from AppState on every recomposition, so the card follows
 * store changes without owning them. Both the Sign in button and the keyboard Done action go
 * through submit, which drops blank credentials before calling store.login.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.taptap.musicmanager.client.defaultServerUrl
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun LoginScreen(state: AppState, store: AppStore) {
    // remember runs its block only on first composition, so the field is seeded from
    // state.serverUrl once and later changes to state.serverUrl do not overwrite what the user
    // typed; a blank or whitespace-only URL falls back to defaultServerUrl().
    var server by remember {
        val serverUrl = state.serverUrl
        mutableStateOf(if (serverUrl.isBlank()) defaultServerUrl() else serverUrl)
    }
    // The credentials start empty on every fresh composition and are never read back from
    // AppState.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // The radius is in pixels, so the gradient spreads over the same pixel distance whatever the
    // screen density.
    val bg = Brush.radialGradient(
        colors = listOf(Color(0xFF1B2540), MaterialTheme.colorScheme.background),
        radius = 1600f,
    )

    Box(
        modifier = androidx.compose.ui.Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card at 420dp on wide windows, while the 24dp padding keeps a margin
        // around it on narrow ones.
        Surface(
            modifier = androidx.compose.ui.Modifier.padding(24.dp).widthIn(max = 420.dp),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            Column(
                modifier = androidx.compose.ui.Modifier.padding(26.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(
                        text = "Audio",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
                    Text(
                        text = "Manager",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    text = "Mood-based streaming. Sign in to your server.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(modifier = androidx.compose.ui.Modifier.height(6.dp))

                // The server text is not validated here; whatever is typed, including a blank
                // value, is passed unchanged to login.
                OutlinedTextField(
                    value = server,
                    onValueChange = { server = it },
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    label = { Text("Server URL") },
                    placeholder = { Text("http://host:8443") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    label = { Text("Username") },
                    singleLine = true,
                )
                // PasswordVisualTransformation only masks what is drawn, and the state still holds
                // the plain text. The Done action calls submit directly, and submit checks only
                // for blank fields, so state.loading does not gate this path the way it gates the
                // button.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit(store, username, password, server) }),
                    singleLine = true,
                )

                // Only error messages are shown here; a message with messageIsError false is not
                // displayed on this screen.
                if (state.message != null && state.messageIsError) {
                    Text(
                        text = state.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // This is recomputed on each recomposition. For example, username "bob" with
                // password "  " gives isNotBlank false, so the button stays disabled until a
                // non-whitespace password is entered or while a login is loading.
                val enabled = !state.loading && username.isNotBlank() && password.isNotBlank()
                Button(
                    onClick = { submit(store, username, password, server) },
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    enabled = enabled,
                ) {
                    // The label follows state.loading, so it returns to "Sign in" once the store
                    // clears the flag.
                    Text(if (state.loading) "Signing in..." else "Sign in")
                }

                Text(
                    text = "Platform: $platformName",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Repeats the blank check so the keyboard path rejects empty credentials just as the disabled
 * button does. Note that the parameter order here, username first, differs from login, which takes
 * the server first.
 */
private fun submit(
    store: AppStore,
    username: String,
    password: String,
    server: String,
) {
    if (username.isBlank() || password.isBlank()) return
    store.login(server, username, password)
}
