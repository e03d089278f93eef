/*
 * STAND-IN for a sound card, which no machine here has. A javax.sound MixerProvider (registered in
 * META-INF/services) whose one mixer hands out SourceDataLines that take PCM at real-time pace and
 * drop it, so DesktopAudioPlayer plays, pauses and ends as it would on real speakers.
 */
package win.taptap.musicmanager.stubs

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

class SilentMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(SilentMixer.INFO)
    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == null || info == SilentMixer.INFO) SilentMixer else throw IllegalArgumentException("Unknown mixer $info")
}

private object SilentMixer : Mixer {
    val INFO = object : Mixer.Info("Silent output", "stand-in", "Drops PCM at real-time pace", "1.0") {}
    private val lineInfo = DataLine.Info(SourceDataLine::class.java, null as AudioFormat?)

    override fun getMixerInfo() = INFO
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(lineInfo)
    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = if (isLineSupported(info)) arrayOf(lineInfo) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    override fun isLineSupported(info: Line.Info) = SourceDataLine::class.java.isAssignableFrom(info.lineClass)
    override fun getLine(info: Line.Info): Line =
        if (isLineSupported(info)) SilentLine() else throw IllegalArgumentException("Only SourceDataLine is offered")
    override fun getMaxLines(info: Line.Info) = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    /**
     * Always empty, even while lines from getLine are open, where a real mixer lists its open
     * source lines.
     */
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("No synchronization")
    override fun unsynchronize(lines: Array<out Line>?) = Unit
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() = Unit
    override fun close() = Unit
    /**
     * Always true, where a real mixer reports false until open() and after close().
     */
    override fun isOpen() = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit
}

/**
 * Counts the frames written and blocks each write until the clock has caught up with them, which is
 * what a real line does once its buffer is full. stop() halts the clock; flush() drops what is due.
 */
private class SilentLine : SourceDataLine {
    private val lock = Object()
    private var format: AudioFormat = AudioFormat(44_100f, 16, 2, true, false)
    private var open = false
    private var running = false
    private var framesWritten = 0L
    // Frames that count as played before the clock last started, and when it started.
    private var framesPlayed = 0L
    private var startedAt = 0L
    // Bumped by stop() and flush(), which release a blocked write().
    private var breaks = 0

    private fun bytesPerSecond() = format.frameRate * format.frameSize

    private fun playedNow(): Long = synchronized(lock) {
        if (!running) return framesPlayed
        val elapsed = (System.nanoTime() - startedAt) / 1e9
        minOf(framesWritten, framesPlayed + (elapsed * format.frameRate).toLong())
    }

    /**
     * Ignores the requested buffer size; the buffer is always a quarter second, where a real line
     * sizes it from the request as far as it can.
     */
    override fun open(format: AudioFormat, bufferSize: Int) = open(format)
    override fun open(format: AudioFormat) = synchronized(lock) { this.format = format; open = true }
    override fun open() = open(format)
    override fun close() = synchronized(lock) { open = false; running = false; lock.notifyAll() }
    override fun isOpen() = open

    /**
     * A length that is not whole frames is not rejected, where a real line throws
     * IllegalArgumentException; the leftover bytes go uncounted.
     */
    override fun write(b: ByteArray, off: Int, len: Int): Int {
        val generation = synchronized(lock) { framesWritten += len / format.frameSize; breaks }
        // Hold the writer while more than a quarter second is waiting to be "played"; like a real
        // line, close, stop and flush let it go at once.
        while (true) {
            synchronized(lock) {
                if (!open || breaks != generation) return len
                val ahead = framesWritten - playedNow()
                if (running && ahead <= format.frameRate / 4) return len
                lock.wait(if (running) maxOf(1L, ((ahead - format.frameRate / 4) / format.frameRate * 1000).toLong()) else 50L)
            }
        }
    }

    override fun drain() {
        while (synchronized(lock) { open && running && playedNow() < framesWritten }) Thread.sleep(10)
    }

    override fun flush() = synchronized(lock) { framesPlayed = playedNow(); framesWritten = framesPlayed; startedAt = System.nanoTime(); breaks++; lock.notifyAll() }
    override fun start() = synchronized(lock) { if (!running) { startedAt = System.nanoTime(); running = true; lock.notifyAll() } }
    override fun stop() = synchronized(lock) { framesPlayed = playedNow(); running = false; breaks++; lock.notifyAll() }
    override fun isRunning() = running
    override fun isActive() = running && playedNow() < framesWritten
    override fun getFormat() = format
    override fun getBufferSize() = (bytesPerSecond() / 4).toInt()
    override fun available() = maxOf(0, getBufferSize() - ((framesWritten - playedNow()) * format.frameSize).toInt())
    override fun getFramePosition() = playedNow().toInt()
    override fun getLongFramePosition() = playedNow()
    override fun getMicrosecondPosition() = (playedNow() / format.frameRate * 1_000_000).toLong()
    override fun getLevel() = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = DataLine.Info(SourceDataLine::class.java, format)
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    /**
     * Listeners get no OPEN, CLOSE, START or STOP events, unlike on a real line.
     */
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit
}
