/*
 * Returns a new list with the held bookmark appended last, leaving the input list untouched.
 */
package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark

internal class AppendBookmark(private val bm: Bookmark) : (List<Bookmark>) -> List<Bookmark> {
    override fun invoke(list: List<Bookmark>): List<Bookmark> {
        return list + bm
    }
}
