/*
 * Swaps each entry whose id equals bm for n, but keeps the old entry's created value.
 */
package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark

internal class UpdateBookmarkById(
    private val bm: String,
    private val n: Bookmark,
) : (List<Bookmark>) -> List<Bookmark> {
    override fun invoke(list: List<Bookmark>): List<Bookmark> {
        return list.map { if (it.id == bm) n.copy(created = it.created) else it }
    }
}
