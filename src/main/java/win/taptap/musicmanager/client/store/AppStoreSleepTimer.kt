/*
 * Counts a sleep timer down once per second, publishing the remaining seconds, and when it reaches
 * zero without being cancelled it pauses the player, stops position polling and saves the playback
 * snapshot. The counter is the LongRef that setSleepTimer creates.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun AppStore.runSleepTimer(remaining: kotlin.jvm.internal.Ref.LongRef) {
    while (currentCoroutineContext().isActive && remaining.element > 0L) {
        delay(1_000)
        remaining.element -= 1
        val seconds = remaining.element.coerceAtLeast(0L)
        // At zero the display shows null rather than 0.
        _state.update { it.copy(sleepTimerRemainingSeconds = seconds.takeIf { s -> s > 0 }) }
    }
    // A cancelled countdown returns here without pausing.
    if (!currentCoroutineContext().isActive) return
    val wasPlaying = _state.value.playing
    player.pause()
    pollJob?.cancel()
    persistPlayback()
    _state.update {
        it.copy(
            sleepTimerRemainingSeconds = null,
            playing = false,
            message = if (wasPlaying) "Sleep timer: playback paused" else null,
            messageId = if (wasPlaying) it.messageId + 1 else it.messageId,
        )
    }
}
