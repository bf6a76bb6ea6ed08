package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun AppViewModel.deleteBookmarkCoroutine(bm: Bookmark, id: String) {
    try {
        // Local bookmarks (id "local-…") are not deleted on the server; the delete is
        // queued instead and the bookmark is dropped from the cache.
        val local = bm.id.startsWith("local-")
        // Only network failures fall back to queueing; any other exception goes to handle(), and
        // the cache keeps the bookmark.
        val sent = !local && try { api.bookmarkDelete(id, bm.id); true } catch (e: Exception) { if (isNet(e)) false else throw e }
        if (sent) {
            // Offer an Undo that re-adds the bookmark via the normal add path.
            messageAction = "Undo" to UndoDeleteBookmark(this, id, bm)
            message = "Bookmark deleted."
        } else queued("bm_delete", mapOf("id" to JsonPrimitive(id), "bm" to JsonPrimitive(bm.id)), !local || offline)
        putBookmarks(id, RemoveBookmarkById(bm))
    } catch (e: Exception) { handle(e) }
}
