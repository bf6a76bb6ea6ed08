package com.garmeto.gabp

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garmeto.gabp.data.Api
import com.garmeto.gabp.data.ApiException
import com.garmeto.gabp.data.BookResponse
import com.garmeto.gabp.data.Bookmark
import com.garmeto.gabp.data.Downloads
import com.garmeto.gabp.data.Library
import com.garmeto.gabp.data.Offline
import com.garmeto.gabp.data.SessionPayload
import com.garmeto.gabp.data.User
import com.garmeto.gabp.player.PlayerEngine
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Single app-wide state holder: navigation, session, library, per-book details
 * and the offline flag.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    val api: Api = (app as GabpApp).api
    val player: PlayerEngine = (app as GabpApp).player
    val store: Offline = (app as GabpApp).offline
    val downloads: Downloads = (app as GabpApp).downloads

    /** True when the current screen is served from the offline mirror. */
    var offline by mutableStateOf(false)
        private set

    // ── Navigation ──────────────────────────────────────────────────────────
    var stack by mutableStateOf<List<Screen>>(listOf(Screen.Loading))
        private set
    val screen: Screen get() = stack.last()

    // ── Auth / shared ───────────────────────────────────────────────────────
    var user by mutableStateOf<User?>(null)
        private set
    var lib by mutableStateOf<Library?>(null)
        private set
    /** Per-book details cache (chapters, bookmarks). */
    val details = mutableStateMapOf<String, BookResponse>()

    var refreshing by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var formError by mutableStateOf<String?>(null)
    // Each post bumps messagePosts, the snackbar's key, so the same text posted again shows again.
    var message: String? = null
        set(v) { field = v; if (v != null) messagePosts++ }
    var messagePosts by mutableIntStateOf(0)
        private set

    // One-shot toast with an action (e.g. bookmark undo).
    var messageAction: Pair<String, () -> Unit>? = null

    init {
        // Persist position locally as the player ticks.
        player.onSaved = { id, p, ch ->
            lib = lib?.let { l -> l.copy(progress = l.progress + (id to p)) }
            details[id]?.let { d ->
                // Merge rather than overwrite so earlier chapter progress is kept;
                // chapters within 0.5 of a newly reported one are replaced.
                val merged = d.chprog
                    .filterKeys { k -> val kn = k.toDoubleOrNull()
                        // Example: old keys "1", "2.4" and "3" with a new key "2": "2.4" is
                        // dropped (0.4 apart), "1" and "3" stay. Old keys that aren't numbers are
                        // always kept; a new key that isn't a number counts as -9.0.
                        kn == null || ch.keys.none { nk -> Math.abs((nk.toDoubleOrNull() ?: -9.0) - kn) < 0.5 } } + ch
                details[id] = d.copy(progress = p, chprog = merged)
            }
        }
        // A queued bookmark got its real id: re-key it in the in-memory and on-disk mirror. Only the
        // id changes: the server's reply to the add predates edits queued after it.
        store.onBookmarkAdded = { id, tmp, bm -> putBookmarks(id) { l -> l.map { if (it.id == tmp) it.copy(id = bm.id) else it } } }
        // Connectivity returned: sync queued changes and revive the session.
        val onOnline = {
            // Only a signed-in session that is currently offline reconnects.
            if (offline && user != null) reconnect()
        }
        store.onOnline.add(onOnline)
        // A cleared view model stops listening.
        addCloseable { store.onOnline.remove(onOnline) }
        downloads.reload()
        start()
    }

    /** Sets [lib] and hands the same library to the player. */
    private fun putLib(l: Library?) {
        lib = l
        player.lib = l
    }

    /**
     * Status 0 is what this class treats as "server unreachable", as opposed to an HTTP error.
     */
    internal fun isNet(e: Exception) = e is ApiException && e.status == 0

    /**
     * Auto-reconnect when the network returns while offline: re-validate the
     * session, refetch the library (syncing the queue), and leave offline.
     * A 401 means signed out; any other failure stays offline and waits for the
     * next connectivity event.
     */
    private fun reconnect() {
        viewModelScope.launch {
            // This local `lib` shadows the property until putLib below assigns it.
            val lib = try {
                val u = api.session().user
                // handle signs out only while `user` is still set, so the session is cleared here.
                if (u == null) { handle(ApiException("Signed out.", 401)); return@launch }
                user = u
                store.signedIn(u)
                fetchLibrary()
            } catch (_: Exception) {
                return@launch  // still unreachable — stay offline, wait for next event
            }
            // Failures from here on are swallowed, so `offline` may already be false when one
            // happens.
            try {
                putLib(lib)
                offline = false
                store.flush()
                (screen as? Screen.Book)?.let { loadBook(it.id) }
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    // ── Library fetch → mirror + re-apply queue ─────────────────────────────
    private suspend fun fetchLibrary(): Library {
        val fresh = api.library()
        store.saveLibrary(fresh)
        // The mirror is saved before applyPending runs, so queued changes are layered onto each
        // fresh fetch.
        return store.applyPending(fresh)
    }

    // ── Boot ────────────────────────────────────────────────────────────────
    fun start() {
        stack = listOf(Screen.Loading)
        viewModelScope.launch {
            try {
                route(api.session())
            } catch (e: Exception) {
                // Couldn't reach the server. A mirror alone is unusable offline (you
                // couldn't log in) — only serve it when there's a signed-in user too.
                val saved = if (isNet(e)) store.user() else null
                val mirror = if (saved != null) store.library() else null
                if (saved != null && mirror != null) {
                    user = saved
                    player.settings = saved.settings
                    putLib(mirror)
                    offline = true
                    // Settings and library are handed to the player first so a restored session
                    // has both.
                    player.restoreIfIdle()
                    stack = listOf(Screen.Home)
                } else {
                    stack = listOf(Screen.Failed(e.message ?: "Something went wrong."))
                }
            }
        }
    }

    private suspend fun route(s: SessionPayload) {
        user = s.user
        formError = null
        val u = s.user
        // Signed-out and must-change users stop here, with no library fetch and no queue flush.
        if (u == null) { stack = listOf(Screen.Login); return }
        if (u.mustChange) { stack = listOf(Screen.SetPassword); return }
        player.settings = u.settings
        store.signedIn(u)
        putLib(fetchLibrary())
        offline = false
        // The queue is flushed only after the fetched library (with pending changes applied) is in
        // place.
        store.flush()
        // Cached details may be stale after a full fetch; books reload on next open.
        details.clear()
        player.restoreIfIdle()
        stack = listOf(Screen.Home)
    }

    /** Reports an API failure: sign-out on 401, offline on network errors. */
    internal fun handle(e: Exception) {
        // A 401 with no user set falls through to the generic message branch.
        if (e is ApiException && e.status == 401 && user != null) {
            user = null
            player.stop()
            putLib(null)
            stack = listOf(Screen.Login)
            message = "You were signed out. Please sign in again."
        } else if (isNet(e)) {
            offline = true
            message = "You're offline. Downloaded books still play."
        } else {
            message = e.message ?: "Something went wrong."
        }
    }

    fun refresh() {
        // viewModelScope runs on Main.immediate, so `refreshing` is set before a second tap can
        // pass this check.
        if (refreshing) return
        viewModelScope.launch {
            refreshing = true
            try {
                putLib(fetchLibrary())
                offline = false
                store.flush()
                details.clear()
                (screen as? Screen.Book)?.let { loadBook(it.id) }
            } catch (e: Exception) { handle(e) } finally { refreshing = false }
        }
    }

    // ── Login ───────────────────────────────────────────────────────────────
    fun login(server: String, username: String, password: String) {
        if (busy) return
        viewModelScope.launch {
            busy = true; formError = null
            try {
                // Re-pointing at a different server ends any playback against the old one.
                if (server != api.server) player.stop()
                // The new server is kept even if the login below fails.
                api.server = server
                val s = api.login(username.trim(), password)
                route(s)
            } catch (e: Exception) { formError = e.message ?: "Sign-in failed." }
            finally { busy = false }
        }
    }

    fun setPassword(new: String, confirm: String) {
        if (busy) return
        // A mismatch is reported without touching `busy` or the network.
        if (new != confirm) { formError = "The passwords do not match."; return }
        viewModelScope.launch {
            busy = true; formError = null
            try { api.setPassword(new); route(api.session()); message = "Password set." }
            catch (e: Exception) { formError = e.message ?: "Could not set the password." }
            finally { busy = false }
        }
    }

    fun logout() {
        viewModelScope.launch {
            player.stop()
            // A failed server logout is ignored so local sign-out always completes, offline too.
            try { api.logout() } catch (_: Exception) {}
            store.clear()
            user = null; putLib(null); details.clear()
            offline = false; formError = null
            stack = listOf(Screen.Login)
        }
    }

    // ── Navigation helpers ──────────────────────────────────────────────────
    fun open(s: Screen) { stack = stack + s }
    fun openCollection(cid: String) {
        val c = lib?.collections?.firstOrNull { it.id == cid } ?: return
        // A collection holding one book skips the list and opens that book.
        open(if (c.books.size == 1) Screen.Book(c.books[0], true) else Screen.Collection(cid))
    }
    fun back(): Boolean {
        // The root screen is never popped; false tells the caller nothing was removed.
        if (stack.size <= 1) return false
        stack = stack.dropLast(1); return true
    }

    // ── Book detail (chapters → bookmark markers) ───────────────────────────
    fun loadBook(id: String) {
        viewModelScope.launch {
            try {
                val d = api.book(id)
                store.saveBook(d)
                details[id] = store.applyPending(d)
            } catch (e: Exception) {
                if (isNet(e)) {
                    val mirror = store.book(id)
                    // With no mirror for this book the network error is reported as usual.
                    if (mirror != null) { details[id] = mirror; offline = true } else handle(e)
                } else handle(e)
            }
        }
    }

    // ── Bookmarks ───────────────────────────────────────────────────────────
    /** Replace a book's bookmark list + cache offline + update the shelf count. */
    internal fun putBookmarks(id: String, f: (List<Bookmark>) -> List<Bookmark>) {
        val d = details[id] ?: return
        val list = f(d.bookmarks).sortedBy { it.t }
        details[id] = d.copy(bookmarks = list)
        // Non-null: it was set on the previous line.
        store.saveBook(details[id]!!)
        lib = lib?.let { l -> l.copy(bmCounts = l.bmCounts + (id to list.size)) }
        // Keep the player queue's snapshot in step with the count.
        player.lib = lib
    }

    /** Make sure [id]'s details (with bookmarks) are loaded before mutating. */
    private suspend fun ensureDetails(id: String) {
        if (details[id] == null) {
            // On a network error with no mirror this rethrows and details stay unset.
            details[id] = try { api.book(id).also { store.saveBook(it) }.let { store.applyPending(it) } }
            catch (e: Exception) { if (isNet(e)) store.book(id) ?: throw e else throw e }
        }
    }

    /** Queue a bookmark change for later sync, showing the offline toast. */
    internal fun queued(kind: String, body: Map<String, JsonElement>, net: Boolean): String? {
        val tmp = store.enqueueBookmark(kind, body)
        if (net) { offline = true; message = "Saved offline — will sync when you're back online." }
        else store.flush()
        return tmp
    }

    internal fun bmBody(bookId: String, t: Double, title: String, note: String): Map<String, JsonElement> =
        mapOf("id" to JsonPrimitive(bookId), "t" to JsonPrimitive(t),
              "title" to JsonPrimitive(title), "note" to JsonPrimitive(note))

    fun addBookmark(id: String, t: Double, title: String, note: String, done: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                ensureDetails(id)
                val bm = try { api.bookmarkAdd(id, t, title, note).also { message = "Bookmark saved." } }
                catch (e: Exception) {
                    if (!isNet(e)) throw e
                    val tmp = queued("bm_add", bmBody(id, t, title, note), true)!!
                    // The temporary id is re-keyed by onBookmarkAdded once the queue syncs.
                    // Created time is in seconds, e.g. 12_345 ms → 12.345.
                    Bookmark(tmp, t, title.ifBlank { "Bookmark" }, note, System.currentTimeMillis() / 1000.0)
                }
                putBookmarks(id) { list -> (list + bm).sortedBy { it.t } }
                done()
            } catch (e: Exception) { handle(e) }
        }
    }

    fun updateBookmark(id: String, bm: String, t: Double, title: String, note: String, done: () -> Unit = {}) {
        viewModelScope.launch { updateBookmarkCoroutine(bm, id, t, title, note, done) }
    }

    fun deleteBookmark(id: String, bm: Bookmark) {
        viewModelScope.launch { deleteBookmarkCoroutine(bm, id) }
    }

    // ── Player ──────────────────────────────────────────────────────────────
    fun play(id: String, startAt: Double? = null) { player.playBook(id, startAt) }
}
