/*
 * Opens the bookmark draft in two ways: copying an existing bookmark's time and title for editing,
 * or starting a new draft at the player's position.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState

import com.garmeto.gabp.data.Bookmark
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.player.PlayerEngine

/** Bookmark popup "edit" action. */
internal fun bookmarkDraftAction(
    id: String,
    bm: Bookmark,
    bmDraft: MutableState<BookmarkDraft?>,
): () -> Unit = {

    bmDraft.value = BookmarkDraft(id, bm, bm.t, bm.title)
}

// Opens a new bookmark draft at the current playback position.
internal class BookmarkDraftAction(private val vm: AppViewModel, private val book: Book, private val pl: PlayerEngine, private val bmDraft: MutableState<BookmarkDraft?>) : () -> Unit {
    /**
     * pl.pos is read when invoked, not when constructed.
     */
    override fun invoke() { bmDraft.value = newBookmarkDraft(vm, book.id, pl.pos) }
}
