package com.garmeto.gabp.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * On-device cache of the user, the library and each book's detail (user.json, library.json and
 * one book-*.json per book under the app's files dir, kept per server).
 *
 * Also an offline write queue: listening progress and bookmark add/update/delete ops are kept in
 * a per-server queue.json and sent in order by flush(), which also runs when the default network
 * becomes available. Cache reads get the pending ops applied on top.
 */
class Offline(private val ctx: Context, val api: Api) {
    /**
     * Queue state is only read and changed from this Main.immediate scope or its callers.
     * SupervisorJob keeps one failed file write from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A single thread runs file writes in launch order, so the last write of a file wins.
     */
    private val io = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val root = File(ctx.filesDir, "offline")
    private fun dir(server: String = api.server) = File(root, Integer.toHexString(server.hashCode()))

    private fun <T> write(name: String, ser: KSerializer<T>, v: T) {
        val d = dir(); val text = api.json.encodeToString(ser, v)
        // The text is encoded before launching, so later changes don't leak into the write.
        // Writing to .tmp and then renaming means a reader never sees a half-written file.
        scope.launch(io) { d.mkdirs(); val tmp = File(d, "$name.tmp"); tmp.writeText(text); tmp.renameTo(File(d, name)) }
    }
    private suspend fun <T> read(name: String, ser: KSerializer<T>): T? {
        val f = File(dir(), name)
        // A missing, unreadable or undecodable file reads as null, the same as no cache.
        return withContext(io) { try { if (f.exists()) api.json.decodeFromString(ser, f.readText()) else null } catch (e: Exception) { null } }
    }
    /** Cache filename for one book's detail — stable across restarts (deterministic). */
    private fun bookFile(id: String) = "book-" + id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60) + "-" + Integer.toHexString(id.hashCode()) + ".json"

    fun signedIn(u: User) {
        val prev = cachedUserId
        // Compared against the id stored for this server only, so switching servers alone never
        // clears a queue.
        if (prev != null && prev != u.id) { queue().clear(); persistQueue() }   // account switch: drop the previous user's queue
        cachedUserId = u.id
        write("user.json", User.serializer(), u)
    }
    fun saveLibrary(l: Library) = write("library.json", Library.serializer(), l)
    /** Cache one book's detail (progress, bookmarks, chapters) for offline and instant re-open. */
    fun saveBook(b: BookResponse) = write(bookFile(b.book.id), BookResponse.serializer(), b)
    suspend fun user(): User? = read("user.json", User.serializer())
    suspend fun library(): Library? = (read("library.json", Library.serializer()))?.let { applyPending(it) }
    suspend fun book(id: String): BookResponse? = (read(bookFile(id), BookResponse.serializer()))?.let { applyPending(it) }
    /**
     * The directory is resolved now, so the delete hits the current server even if api.server
     * changes before it runs.
     */
    fun clear() { val d = dir(); queue().clear(); cachedUserId = null; scope.launch(io) { d.deleteRecursively() } }

    // ---- offline write queue (scoped per server) ----

    private val qSer = ListSerializer(PendingOp.serializer())
    private var q: MutableList<PendingOp> = mutableListOf()
    private var qServer: String? = null
    private var inFlight: PendingOp? = null
    private var flushing = false
    private fun queue(): MutableList<PendingOp> {
        val s = api.server
        // Loads lazily and synchronously on the first access after the server changes. A corrupt
        // or missing queue.json starts an empty queue.
        if (s != qServer) { qServer = s; q = (try { File(dir(s), "queue.json").let { if (it.exists()) api.json.decodeFromString(qSer, it.readText()).toMutableList() else null } } catch (e: Exception) { null }) ?: mutableListOf() }
        return q
    }
    val pendingCount: Int get() = queue().size
    /**
     * toList() snapshots the queue, so the write doesn't race later edits.
     */
    private fun persistQueue() { val d = dir(); val text = api.json.encodeToString(qSer, queue().toList()); scope.launch(io) { d.mkdirs(); val tmp = File(d, "queue.json.tmp"); tmp.writeText(text); tmp.renameTo(File(d, "queue.json")) } }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
    /**
     * True for a JSON boolean or any nonzero number (1 → true, 0 → false). Missing or
     * non-primitive values are false.
     */
    private fun JsonObject.flag(k: String): Boolean { val p = this[k] as? JsonPrimitive ?: return false; return p.booleanOrNull ?: (p.doubleOrNull?.let { it != 0.0 }) ?: false }

    /** Fired after a queued bookmark add reaches the server, with the book id, the client-local id
     *  and the bookmark the server returned. */
    var onBookmarkAdded: ((bookId: String, tmpId: String, bookmark: Bookmark) -> Unit)? = null

    /** Enqueue listening progress. Folds into the last queued progress op for the same book (other
     *  than the one in flight) so a long offline session stores one op, not one per tick — unless the
     *  summed `listened` would exceed 3600 s. */
    fun enqueueProgress(body: JsonObject) {
        val id = body.str("id") ?: return
        // The op being sent is skipped. Folding into it would lose the new delta when it's removed
        // after success.
        val i = queue().indexOfLast { it.kind == "progress" && it.body.str("id") == id && it !== inFlight }
        val prev = if (i >= 0) queue()[i].body else null
        val cumDelta = (prev?.num("listened") ?: 0.0) + (body.num("listened") ?: 0.0)
        // Example: 3000 s queued + 700 s new = 3700 > 3600, so a separate op is appended.
        if (prev != null && cumDelta <= 3600.0) {
            val m = prev.toMutableMap(); m.putAll(body)
            m["listened"] = JsonPrimitive(cumDelta)   // sum of both ops' deltas
            // Needed because putAll lets a later op's finished=0 overwrite an earlier finished=1.
            if (prev.flag("finished") || body.flag("finished")) m["finished"] = JsonPrimitive(1)   // finished stays set once either op had it
            // Chapter maps merge per key, and the newer op's entry wins.
            val ch = (prev["ch"] as? JsonObject ?: emptyMap()) + (body["ch"] as? JsonObject ?: emptyMap())
            if (ch.isNotEmpty()) m["ch"] = JsonObject(ch)
            queue()[i] = PendingOp("progress", JsonObject(m))
        } else queue().add(PendingOp("progress", body))
        persistQueue(); flush()
    }
    /** Enqueue a bookmark op; returns the client-local id for an add (the server assigns the real one on flush). */
    fun enqueueBookmark(kind: String, body: Map<String, JsonElement>): String? {
        val b = body.toMutableMap(); val tmp = if (kind == "bm_add") ("local-" + UUID.randomUUID()).also { b["tmp"] = JsonPrimitive(it) } else null
        queue().add(PendingOp(kind, JsonObject(b))); persistQueue(); return tmp
    }

    /** Send queued ops in order. Transient failure (no network) stops and retries later; a permanent failure is dropped. */
    fun flush() {
        // Only one send loop runs at a time, so the same head op is never sent twice at once.
        if (flushing) return; flushing = true
        scope.launch {
            try {
                while (true) {
                    val op = queue().firstOrNull() ?: break
                    inFlight = op
                    val ok = try { send(op); true }
                    catch (e: ApiException) { if (e.status == 0 || e.status == 401 || e.status >= 500) false else true }
                    catch (e: Exception) { true }
                    if (!ok) break
                    // Removed by identity because ops may have been replaced in the meantime. If
                    // the queue was cleared during the send, nothing is removed.
                    val i = queue().indexOfFirst { it === op }; if (i >= 0) queue().removeAt(i)
                    persistQueue()
                }
            } finally { inFlight = null; flushing = false }
        }
    }
    private suspend fun send(op: PendingOp) {
        // An op without an id sends nothing and is then dropped as sent.
        val b = op.body; val id = b.str("id") ?: return
        when (op.kind) {
            "progress" -> { val r = api.post("progress", b); val p = (r["progress"] as? JsonObject)?.let { api.json.decodeFromJsonElement(Progress.serializer(), it) } ?: return
                val ch = (b["ch"] as? JsonObject ?: emptyMap()).mapValues { (_, v) -> (v as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull } ?: emptyList() }
                onProgress?.invoke(id, p, ch) }
            "bm_add" -> { val bm = api.bookmarkAdd(id, b.num("t") ?: 0.0, b.str("title") ?: "", b.str("note") ?: ""); val tmp = b.str("tmp") ?: return; for (j in queue().indices) { val o = queue()[j]; if (o.body.str("bm") == tmp) queue()[j] = o.copy(body = JsonObject(o.body.toMutableMap().also { it["bm"] = JsonPrimitive(bm.id) })) }; onBookmarkAdded?.invoke(id, tmp, bm) }
            "bm_delete" -> api.bookmarkDelete(id, b.str("bm") ?: "")
            "bm_update" -> api.bookmarkUpdate(id, b.str("bm") ?: "", b.num("t") ?: 0.0, b.str("title") ?: "", b.str("note") ?: "")
        }
    }

    /** Fired for each sent progress op the server answers with progress (bookId, server progress,
     *  chapter progress from the op). */
    var onProgress: ((String, Progress, Map<String, List<Double>>) -> Unit)? = null

    /** Merge queued progress on top of a cached library. */
    fun applyPending(l: Library): Library {
        var prog = l.progress; val now = System.currentTimeMillis() / 1000.0
        for (op in queue()) {
            if (op.kind != "progress") continue
            val id = op.body.str("id") ?: continue
            val cur = prog[id] ?: Progress(0.0, 0.0, false, now)
            // A missing or non-positive dur keeps the cached duration.
            prog = prog + (id to cur.copy(pos = op.body.num("pos") ?: cur.pos, dur = op.body.num("dur")?.takeIf { it > 0 } ?: cur.dur,
                finished = cur.finished || op.body.flag("finished"), updated = maxOf(cur.updated, now)))
        }
        return l.copy(progress = prog)
    }
    /** Merge queued ops for this book into its cached detail payload, so pending edits show the
     *  right position/bookmarks/read-state before the server confirms them. */
    fun applyPending(r: BookResponse): BookResponse {
        var out = r; val id = out.book.id
        for (op in queue()) {
            val b = op.body; if (b.str("id") != id) continue
            when (op.kind) {
                "bm_add" -> { val tmp = b.str("tmp") ?: continue
                    // Skipped if the local id is already present, so reapplying doesn't duplicate.
                    // A blank title shows as "Bookmark".
                    if (out.bookmarks.none { it.id == tmp }) out = out.copy(bookmarks = (out.bookmarks + Bookmark(tmp, b.num("t") ?: 0.0, b.str("title")?.takeIf { it.isNotBlank() } ?: "Bookmark", b.str("note"))).sortedBy { it.t }) }
                "bm_delete" -> out = out.copy(bookmarks = out.bookmarks.filter { it.id != b.str("bm") })
                "bm_update" -> out = out.copy(bookmarks = out.bookmarks.map { if (it.id == b.str("bm")) it.copy(t = b.num("t") ?: it.t, title = b.str("title")?.takeIf { t -> t.isNotBlank() } ?: "Bookmark", note = b.str("note")) else it }.sortedBy { it.t })
                "progress" -> { val cur = out.progress ?: Progress()
                    val ch = (b["ch"] as? JsonObject ?: emptyMap()).mapValues { (_, v) -> (v as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull } ?: emptyList() }
                    out = out.copy(progress = cur.copy(pos = b.num("pos") ?: cur.pos, finished = cur.finished || b.flag("finished")), chprog = out.chprog + ch) }
            }
        }
        return out
    }

    /**
     * Stored per server, so each server remembers its own last user.
     */
    private var cachedUserId: String?
        get() = ctx.getSharedPreferences("offline", Context.MODE_PRIVATE).getString("user|${api.server}", null)
        set(v) { ctx.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putString("user|${api.server}", v).apply() }

    init {
        // Network monitor: when the default network becomes available, flush the write queue and
        // run the registered online callbacks.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val main = Handler(Looper.getMainLooper())
        if (cm != null) {
            // If registration fails, the queue is flushed only by explicit flush() calls and
            // enqueueProgress.
            try {
                cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // onAvailable runs off the main thread. Posting keeps flush and queue
                        // access on the main thread.
                        main.post {
                            flush()
                            // Iterates a copy so a callback may add or remove listeners.
                            for (f in onOnline.toList()) f()
                        }
                    }
                })
            } catch (e: Exception) {
            }
        }
    }

    /** Callbacks run on the main thread when a network becomes available. */
    val onOnline = mutableListOf<() -> Unit>()
}
