/*
 * Hides per-platform storage behind small named text entries used by AppCache, plus downloaded
 * song files and artwork keyed by song id. read, write, saveDownload and the artwork methods may
 * throw IOException, which AppCache catches around its own calls.
 */
package win.taptap.musicmanager.client.data

import io.ktor.utils.io.ByteReadChannel
import java.io.IOException

/**
 * キャッシュ/セッション用の極小KVストア。プラットフォームごとの保存方法の差異を隠す。
 *
 * あわせてダウンロード曲とアートワークの保存も担う。
 */
interface AppStorage {
    /** 無ければ null */
    @Throws(IOException::class)
    fun read(name: String): String?
    @Throws(IOException::class)
    fun write(name: String, text: String)
    fun delete(name: String)

    /**
     * ダウンロード曲を保存し、その実体を指す文字列を返す。失敗時は null。
     */
    @Throws(IOException::class)
    fun saveDownload(songId: String, bytes: ByteArray): String?
    /** 保存済みダウンロードの実体を指す文字列。無ければ null。 */
    fun downloadPath(songId: String): String?

    /**
     * [saveDownload]のストリーミング版: [source]を一括で配列に読み込まずに保存する。
     * 既定実装は非対応として null を返す。
     */
    suspend fun saveDownloadStream(songId: String, source: ByteReadChannel): String? = null

    /**
     * Artwork uses the same songId key as downloads, so one id addresses both.
     */
    @Throws(IOException::class)
    fun saveArtwork(songId: String, bytes: ByteArray): String?
    @Throws(IOException::class)
    fun artworkBytes(songId: String): ByteArray?
    /** ローカル保存済みのダウンロード一覧（songId がキー）。*/
    fun listDownloads(): Map<String, Long>
    fun deleteDownload(songId: String)
    /** ダウンロードファイルの使用容量（バイト）。 */
    fun storageUsedBytes(): Long
}
