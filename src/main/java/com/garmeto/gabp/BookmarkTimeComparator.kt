/*
 * Orders bookmarks by their t value, smallest first, through compareValues.
 */
package com.garmeto.gabp

import com.garmeto.gabp.data.Bookmark

class BookmarkTimeComparator : Comparator<Bookmark> {
    override fun compare(a: Bookmark, b: Bookmark): Int = compareValues(a.t, b.t)
}
