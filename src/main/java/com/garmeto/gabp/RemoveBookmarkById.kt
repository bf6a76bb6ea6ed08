/*
 * Drops every bookmark that shares the held bookmark's id, and the remaining entries keep their
 * order.
 */
package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark

internal class RemoveBookmarkById(private val bm: Bookmark) : (List<Bookmark>) -> List<Bookmark> {
    override fun invoke(list: List<Bookmark>): List<Bookmark> {
        return list.filter { it.id != bm.id }
    }
}
