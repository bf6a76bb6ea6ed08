package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.Bookmark

// Opens a draft for editing an existing bookmark.
internal class EditBookmarkAction(private val book: Book, private val bm: Bookmark, private val bmDraft: MutableState<BookmarkDraft?>) : () -> Unit {
    /**
     * Draft keeps bm itself and starts from its saved time and title.
     */
    override fun invoke() { bmDraft.value = BookmarkDraft(book.id, bm, bm.t, bm.title) }
}
