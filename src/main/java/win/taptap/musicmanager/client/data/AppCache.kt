/*
 * Persists the session, a versioned cache state and a playback snapshot as JSON text through an
 * AppStorage, each under its own fixed file name. Every load turns a failed read or undecodable
 * JSON into null or an empty CachedState. Writes and deletes swallow storage exceptions, so
 * callers never see IO errors from this class.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.json.Json

/**
 * 端末のキャッシュ類を [AppStorage] 経由で保持するストア。
 *
 *  - セッション
 *  - ムード振り分けキャッシュ
 *  - 再生復元スナップショット
 *
 * 壊れたJSON/IO例外は黙って初期値相当（null/空）に落とす: キャッシュ破損で起動失敗させない。
 */
class AppCache(private val storage: AppStorage) {
    /**
     * Unknown keys are ignored so stored JSON with extra fields still decodes, and
     * explicitNulls=false leaves null properties out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    fun loadSession(): SessionState? =
        read(SESSION_FILE)?.let { runCatching { json.decodeFromString<SessionState>(it) }.getOrNull() }

    /** null を渡すとセッションを消す */
    fun saveSession(session: SessionState?) {
        if (session == null) delete(SESSION_FILE) else write(SESSION_FILE, json.encodeToString(session))
    }

    fun load(): CachedState {
        val c = read(CACHE_FILE)?.let { runCatching { json.decodeFromString<CachedState>(it) }.getOrNull() }
            ?: return CachedState()
        // A stored state with any other version, for example 1, is replaced by a fresh CachedState
        // instead of being migrated.
        return if (c.version == 2) c else CachedState()   // version 2 以外は破棄して初期状態に
    }

    fun save(state: CachedState) = write(CACHE_FILE, json.encodeToString(state))

    fun loadPlayback(): PlaybackSnapshot? =
        read(PLAYBACK_FILE)?.let { runCatching { json.decodeFromString<PlaybackSnapshot>(it) }.getOrNull() }

    /**
     * 再生状態を保存。現在曲もキューも無ければ消す。
     */
    fun savePlayback(snapshot: PlaybackSnapshot?) {
        if (snapshot == null || (snapshot.current == null && snapshot.queue.isEmpty())) {
            delete(PLAYBACK_FILE)
        } else {
            write(PLAYBACK_FILE, json.encodeToString(snapshot))
        }
    }

    /**
     * The session file is left in place here; only saveSession(null) removes it.
     */
    fun clear() {
        delete(CACHE_FILE)
        delete(PLAYBACK_FILE)
    }

    private fun read(name: String): String? = runCatching { storage.read(name) }.getOrNull()
    private fun write(name: String, text: String) { runCatching { storage.write(name, text) } }
    private fun delete(name: String) { runCatching { storage.delete(name) } }

    private companion object {
        const val SESSION_FILE = "session.json"
        const val CACHE_FILE = "mood-cache.json"
        const val PLAYBACK_FILE = "playback.json"
    }
}
