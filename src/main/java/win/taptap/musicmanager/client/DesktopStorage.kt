/*
 * Stores the app's data as plain files. Small named text stores sit in a per-user data directory,
 * and songs and artwork sit in its `downloads` folder as `.mp3` and `.jpg` files named after the
 * cleaned song id. Writes first go to a `.part` file beside the target and then replace the
 * target. Folders are created again before writes in case they were removed after construction.
 */
package win.taptap.musicmanager.client

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import win.taptap.musicmanager.client.data.AppStorage

/**
 * JVM/desktop [AppStorage] — small text files under a per-user dir, downloaded songs
 * and artwork under `downloads/`. A failed stream deletes its `.part` file.
 */
class DesktopStorage : AppStorage {
    /**
     * Uses XDG_DATA_HOME when it is set and not blank, and otherwise the home folder plus
     * `/.local/share`. For example, home `/home/a` gives `/home/a/.local/share/AudioManager`.
     */
    private val root: File = run {
        val xdg = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
            ?: (System.getProperty("user.home") + "/.local/share")
        File(xdg, "AudioManager").apply { mkdirs() }
    }

    private val downloads: File = File(root, "downloads").apply { mkdirs() }

    /**
     * Returns null when the name does not exist or is a directory.
     */
    override fun read(name: String): String? = File(root, name).takeIf { it.isFile }?.readText()

    override fun write(name: String, text: String) {
        root.mkdirs()
        atomicWrite(File(root, name)) { it.writeText(text) }
    }

    override fun delete(name: String) {
        File(root, name).delete()
    }

    override fun saveDownload(songId: String, bytes: ByteArray): String? {
        downloads.mkdirs()
        val target = File(downloads, "${safeName(songId)}.mp3")
        // Replaces any earlier download for the same id, and an empty array still writes an empty
        // file.
        atomicWrite(target) { it.writeBytes(bytes) }
        return target.absolutePath
    }

    override suspend fun saveDownloadStream(
        songId: String,
        source: ByteReadChannel,
    ): String? {
        downloads.mkdirs()
        val target = File(downloads, "${safeName(songId)}.mp3")
        val temp = File(downloads, "${safeName(songId)}.mp3.part")
        try {
            temp.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // A negative count means the channel is closed and all data has been read,
                    // while zero writes nothing and the loop goes on.
                    val n = source.readAvailable(buf, 0, buf.size)
                    if (n < 0) break
                    if (n > 0) out.write(buf, 0, n)
                }
                out.flush()
            }
            // An empty stream throws here, so the catch deletes the `.part` file and any earlier
            // `.mp3` stays as it was.
            if (temp.length() == 0L) error("empty download")
            // If the rename fails, for example because the target already exists on some systems,
            // the file is copied over the target instead.
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
        } catch (t: Throwable) {
            temp.delete()
            throw t
        }
        return target.absolutePath
    }

    override fun downloadPath(songId: String): String? =
        File(downloads, "${safeName(songId)}.mp3").takeIf { it.isFile }?.absolutePath

    override fun saveArtwork(songId: String, bytes: ByteArray): String? {
        // Empty artwork is refused and returns null, and nothing is written.
        if (bytes.isEmpty()) return null
        downloads.mkdirs()
        val target = File(downloads, "${safeName(songId)}.jpg")
        atomicWrite(target) { it.writeBytes(bytes) }
        return target.absolutePath
    }

    override fun artworkBytes(songId: String): ByteArray? =
        File(downloads, "${safeName(songId)}.jpg").takeIf { it.isFile }?.readBytes()

    /**
     * Keys are cleaned file names, not the original ids, so an id `a/b` is listed as `a_b`.
     * Leftover `.part` files are left out.
     */
    override fun listDownloads(): Map<String, Long> =
        downloads.listFiles()?.filter { it.isFile && it.extension == "mp3" }
            ?.associate { it.nameWithoutExtension to it.length() }
            ?: emptyMap()

    override fun deleteDownload(songId: String) {
        File(downloads, "${safeName(songId)}.mp3").delete()
        File(downloads, "${safeName(songId)}.jpg").delete()
    }

    /**
     * Adds up every top-level entry, including `.jpg` and `.part` files, and does not look into
     * subfolders.
     */
    override fun storageUsedBytes(): Long = downloads.listFiles()?.sumOf { it.length() } ?: 0L

    // Temp file + rename so readers never see a half-written store. renameTo is atomic
    // on the same filesystem; the copy fallback covers the cases where it fails.
    private fun atomicWrite(target: File, write: (File) -> Unit) {
        val temp = File(target.parentFile, target.name + ".part")
        try {
            write(temp)
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
        } catch (t: Throwable) {
            temp.delete()
            throw t
        }
    }

    /**
     * Any character other than a letter, digit, `-` or `_` becomes `_`, so `ab:1/2` becomes
     * `ab_1_2`, and different ids can end up with the same name.
     */
    private fun safeName(songId: String): String =
        songId.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
}
