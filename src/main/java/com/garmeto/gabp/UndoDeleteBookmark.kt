/*
 * Re-adds the held bookmark through model.addBookmark with its time, title and note, and a null
 * note becomes empty.
 */
package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark

internal class UndoDeleteBookmark(
    private val model: AppViewModel,
    private val id: String,
    private val bm: Bookmark,
) : () -> Unit {
    override fun invoke() {
        model.addBookmark(id, bm.t, bm.title, bm.note ?: "")
    }
}
