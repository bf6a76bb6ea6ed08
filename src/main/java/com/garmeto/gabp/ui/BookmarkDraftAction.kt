package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState

import com.garmeto.gabp.data.Bookmark

/** Bookmark popup "edit" action. */
internal fun bookmarkDraftAction(
    id: String,
    bm: Bookmark,
    bmDraft: MutableState<BookmarkDraft?>,
): () -> Unit = {

    bmDraft.value = BookmarkDraft(id, bm, bm.t, bm.title)
}
