package com.garmeto.gabp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.Bookmark
import com.garmeto.gabp.player.PlayerEngine

// Row for the bookmark at index i of the bookmark list.
@Composable
internal fun LazyItemScope.NowPlayingBookmarkItem(i: Int, bookmarks: List<Bookmark>, pl: PlayerEngine, book: Book, bmDraft: MutableState<BookmarkDraft?>) {
    // i must be a valid index into bookmarks; both actions capture this bm, so each row targets
    // its own bookmark.
    val bm = bookmarks[i]; BookmarkRow(bm, SeekToBookmarkAction(pl, bm), EditBookmarkAction(book, bm, bmDraft))
}
