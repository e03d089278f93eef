package win.taptap.musicmanager.client

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.playback.AudioPlayer

class DesktopAudioPlayer : AudioPlayer {
    // Plays audio by decoding it to PCM and writing it to a SourceDataLine on a worker thread.
    private var input: InputStream? = null
    private var stream: AudioInputStream? = null
    private var line: SourceDataLine? = null
    private var worker: Thread? = null
    private val lock = Object()
    private var currentSource: String? = null
    private var currentSong: Song? = null
    private var currentLocal: Boolean = false
    private var currentArtwork: String? = null

    @Volatile private var paused = false
    // Set when playback is stopped on request, as opposed to reaching the end of the stream.
    @Volatile private var stopped = false
    @Volatile private var finished = false
    @Volatile private var framesRead = 0L
    @Volatile private var baseSeconds = 0.0
    private var frameSize: Int = 4
    private var frameRate: Float = 44100f
    private var duration = 0.0

    override fun play(source: String, song: Song, local: Boolean, artworkUri: String?, artworkBytes: ByteArray?) {
        currentSource = source
        currentSong = song
        currentLocal = local
        currentArtwork = artworkUri
        start(source, song, local, 0.0)
    }

    private fun start(source: String, song: Song, local: Boolean, startAtSeconds: Double) {
        // stop() sets stopped to true, so the flags must be reset after it; otherwise the new
        // worker would exit at once.
        stop()
        finished = false
        paused = false
        stopped = false
        framesRead = 0
        baseSeconds = startAtSeconds.coerceAtLeast(0.0)
        duration = song.duration

        // For remote streams the server is asked to start at the requested offset via ?timeOffset.
        val requestSource = if (!local && startAtSeconds > 0.0) withTimeOffset(source, startAtSeconds) else source
        val raw = if (local) FileInputStream(File(requestSource))
        else URI(requestSource).toURL().openConnection().apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }.getInputStream()
        val buffered = BufferedInputStream(raw, 128 * 1024)
        input = buffered

        val encoded = AudioSystem.getAudioInputStream(buffered)
        // Convert to signed PCM so the SourceDataLine can open the format.
        val audio = decodeToPcm(encoded)
        stream = audio
        // A non-positive frame size or rate means the format leaves it unspecified; the defaults
        // match 16-bit stereo at 44100 Hz.
        frameSize = if (audio.format.frameSize > 0) audio.format.frameSize else 4
        frameRate = audio.format.frameRate.takeIf { it > 0f } ?: 44100f

        // Local files are skipped to the full offset; remote streams already start at the whole
        // second, so only the fractional remainder is skipped.
        val skipSeconds = if (local) startAtSeconds else startAtSeconds - Math.floor(startAtSeconds)
        if (skipSeconds > 0) skipPcm(audio, skipSeconds)

        val info = DataLine.Info(SourceDataLine::class.java, audio.format)
        val dataLine = AudioSystem.getLine(info) as SourceDataLine
        dataLine.open(audio.format)
        dataLine.start()
        line = dataLine

        worker = thread(name = "audiomanager-player", isDaemon = true) {
            val buf = ByteArray(16 * 1024)
            try {
                while (!stopped) {
                    synchronized(lock) { while (paused && !stopped) lock.wait() }
                    if (stopped) break
                    val n = audio.read(buf)
                    if (n < 0) {
                        // finished is set only at end of stream, never on stop or error.
                        finished = true
                        break
                    }
                    dataLine.write(buf, 0, n)
                    framesRead += n
                }
                // Reached on normal end and after a stop request; drain lets queued audio finish
                // playing.
                dataLine.drain()
            } catch (_: Throwable) {
                // Stopped or closed mid-write.
            } finally {
                runCatching { dataLine.close() }
                runCatching { audio.close() }
                runCatching { buffered.close() }
            }
        }
    }

    private fun skipPcm(audio: AudioInputStream, seconds: Double) {
        // The offset is turned into PCM bytes, e.g. 1.5 s at 44100 Hz with 4-byte frames gives
        // 264600 bytes.
        var remaining = (seconds * frameRate * frameSize).toLong().coerceAtLeast(0L)
        val scratch = ByteArray(16 * 1024)
        while (remaining > 0 && !stopped) {
            // skip() may move fewer bytes than asked, or none, so the loop keeps going until the
            // count is used up.
            val skipped = runCatching { audio.skip(remaining) }.getOrDefault(0L)
            if (skipped > 0) {
                remaining -= skipped
            } else {
                // When skip() makes no progress, bytes are read and discarded instead; a read
                // failure or end of stream ends the skip early.
                val n = runCatching { audio.read(scratch, 0, minOf(scratch.size.toLong(), remaining).toInt()) }
                    .getOrDefault(-1)
                if (n <= 0) break
                remaining -= n
            }
        }
    }

    override fun pause() {
        paused = true // The worker blocks at its next loop iteration.
    }

    override fun resume() {
        synchronized(lock) {
            paused = false
            lock.notifyAll()
        }
    }

    override fun stop() {
        // stopped is set before the notify so a woken worker sees it and leaves its wait loop.
        stopped = true
        paused = false
        synchronized(lock) { lock.notifyAll() } // Wake the worker so it re-checks stopped.
        runCatching { line?.stop() } // Unblock a worker sitting inside write().
        runCatching { line?.flush() }
        worker?.interrupt()
        // The wait is bounded so a worker stuck in blocking I/O cannot hang the caller; closing
        // the streams afterwards makes such a read fail.
        runCatching { worker?.join(400) }
        runCatching { stream?.close() }
        runCatching { input?.close() }
        line = null
        stream = null
        input = null
        worker = null
    }

    /**
     * A paused or finished worker, or a worker that has died, counts as not playing.
     */
    override val isPlaying: Boolean get() = !paused && !finished && worker?.isAlive == true

    override val isFinished: Boolean get() = finished

    override fun positionSeconds(): Double {
        // framesRead counts PCM bytes for the current stream, so add baseSeconds
        // to get the absolute position.
        val seconds = baseSeconds + framesRead.toDouble() / frameSize.toDouble() / frameRate.toDouble()
        // With no known duration the upper bound is the position itself, so only negatives are
        // clamped.
        return seconds.coerceIn(0.0, if (duration > 0) duration else seconds)
    }

    override fun durationSeconds(): Double = duration

    override val canSeek: Boolean = true

    override fun seekTo(seconds: Double) {
        val source = currentSource ?: return
        val song = currentSong ?: return
        val wasPaused = paused
        // start() clears paused, so the paused state is saved here and put back after the restart.
        start(source, song, currentLocal, seconds.coerceAtLeast(0.0))
        if (wasPaused) pause()
    }

    override fun release() {
        stop()
    }

    private fun withTimeOffset(source: String, seconds: Double): String {
        // Any earlier timeOffset is removed first so repeated seeks never stack parameters.
        val clean = source.replace(Regex("[?&]timeOffset=\\d+"), "")
        val separator = if (clean.contains('?')) "&" else "?"
        // The offset is cut to whole seconds, e.g. 12.9 becomes 12; start() skips the fraction
        // locally.
        return clean + separator + "timeOffset=" + seconds.toInt()
    }
}

/**
 * Converts a stream to signed 16-bit PCM that [SourceDataLine] can open.
 * Input that is already signed PCM is returned unchanged.
 */
fun decodeToPcm(encoded: AudioInputStream): AudioInputStream {
    val target = encoded.format.toPcmFormat()
    if (encoded.format.encoding == AudioFormat.Encoding.PCM_SIGNED) return encoded
    return AudioSystem.getAudioInputStream(target, encoded)
}

fun javax.sound.sampled.AudioFormat.toPcmFormat(): javax.sound.sampled.AudioFormat {
    val rate = if (sampleRate > 0f) sampleRate else 44100f
    val channels = if (channels > 0) channels else 2
    return javax.sound.sampled.AudioFormat(
        javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED,
        rate,
        16,
        channels,
        channels * 2,
        rate,
        false,
    )
}
