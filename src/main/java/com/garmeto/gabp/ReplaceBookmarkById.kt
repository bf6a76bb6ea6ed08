/*
 * Replaces every entry whose id matches with the held bookmark, keeping its position, while other
 * entries pass through.
 */
package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark

internal class ReplaceBookmarkById(private val id: String, private val bm: Bookmark) : (List<Bookmark>) -> List<Bookmark> {
    override fun invoke(list: List<Bookmark>): List<Bookmark> {
        return list.map { if (it.id == id) bm else it }
    }
}
