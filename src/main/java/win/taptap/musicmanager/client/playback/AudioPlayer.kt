package win.taptap.musicmanager.client.playback

import java.io.IOException
import java.net.URISyntaxException
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.UnsupportedAudioFileException
import win.taptap.musicmanager.client.api.Song

/** Audio playback abstraction. */
interface AudioPlayer {
    /**
     * Play [source], identified by [song].
     *
     * [local] tells the player whether [source] is a file already on this
     * device. [artworkUri] and [artworkBytes] optionally carry the song's
     * artwork.
     */
    @Throws(IOException::class, URISyntaxException::class, LineUnavailableException::class, UnsupportedAudioFileException::class)
    fun play(source: String, song: Song, local: Boolean, artworkUri: String? = null, artworkBytes: ByteArray? = null)
    /**
     * pause keeps the position so resume continues from it.
     */
    fun pause()
    fun resume()
    fun stop()
    val isPlaying: Boolean
    /** True once the current source has played to its end. */
    val isFinished: Boolean
    /**
     * Position and duration are in seconds as Doubles; positionSeconds should not exceed
     * durationSeconds.
     */
    fun positionSeconds(): Double
    fun durationSeconds(): Double
    /** Whether the current source can be seeked. */
    val canSeek: Boolean
    /**
     * seekTo can raise the same exceptions as play, because a seek may need to reopen the source;
     * callers must handle them just as for play.
     */
    @Throws(IOException::class, URISyntaxException::class, LineUnavailableException::class, UnsupportedAudioFileException::class)
    fun seekTo(seconds: Double)
    /**
     * After release the player should not be used again; stop only ends the current source.
     */
    fun release()
    /**
     * Asks the platform to run a sleep timer for [seconds] (null cancels it).
     * Returns whether the platform handled it; the default does nothing and
     * returns false.
     */
    fun scheduleSleepTimer(seconds: Long?): Boolean = false
}
