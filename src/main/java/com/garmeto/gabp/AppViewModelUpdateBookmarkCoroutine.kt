package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun AppViewModel.updateBookmarkCoroutine(
    bm: String,
    id: String,
    t: Double,
    title: String,
    note: String,
    done: () -> Unit,
) {
    try {
        // Local bookmarks (bm id "local-…") are not sent to the server; the edit is
        // queued and applied to the cache.
        val local = bm.startsWith("local-")
        // Network errors give null and fall through to queueing; other exceptions reach handle()
        // before the cache changes.
        var n: Bookmark? = if (local) null else try { api.bookmarkUpdate(id, bm, t, title, note) } catch (e: Exception) { if (isNet(e)) null else throw e }
        if (n == null) {
            queued("bm_update", bmBody(id, t, title, note) + ("bm" to JsonPrimitive(bm)), net = !local || offline)
            // A blank title is cached as "Bookmark"; created is taken from the old entry.
            n = Bookmark(bm, t, title.ifBlank { "Bookmark" }, note)
        }
        putBookmarks(id, UpdateBookmarkById(bm, n))
        done()
    } catch (e: Exception) { handle(e) }
}
