/*
 * Renders bookmark rows inside a lazy list item, once for the book screen and once for the
 * now-playing list. The book-screen section sorts the response's bookmarks by t and gives each row
 * a play action and an edit action built from the shared bmDraft state. The now-playing variant
 * draws a single bookmark chosen by index, with seek and edit actions.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.BookResponse
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.Bookmark
import com.garmeto.gabp.player.PlayerEngine

/** The Bookmarks section of the book screen, ordered by bookmark position. */
@Composable
internal fun LazyItemScope.BookmarksSection(
    response: BookResponse,
    bmDraft: MutableState<BookmarkDraft?>,
    id: String,
    vm: AppViewModel,
) {
    SectionTitle("Bookmarks")
    // sortedBy is stable, so bookmarks with equal t keep their response order. The edit action is
    // remembered per bmDraft, id and bm, but the click action is rebuilt on every recomposition.
    response.bookmarks.sortedBy { it.t }.forEach { bm ->
        BookmarkRow(
            bm = bm,
            onClick = bookmarkPlayAction(vm, id, bm),
            onEdit = remember(bmDraft, id, bm) { bookmarkDraftAction(id, bm, bmDraft) },
        )
    }
}

// Row for the bookmark at index i of the bookmark list.
@Composable
internal fun LazyItemScope.NowPlayingBookmarkItem(i: Int, bookmarks: List<Bookmark>, pl: PlayerEngine, book: Book, bmDraft: MutableState<BookmarkDraft?>) {
    // The caller must pass i in 0 until bookmarks.size, or the indexing throws.
    val bm = bookmarks[i]; BookmarkRow(bm, SeekToBookmarkAction(pl, bm), EditBookmarkAction(book, bm, bmDraft))
}
