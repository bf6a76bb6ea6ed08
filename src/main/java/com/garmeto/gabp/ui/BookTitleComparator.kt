package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Book

import kotlin.comparisons.compareValues

/**
 * Every compared element must be a Book, or the cast throws ClassCastException.
 */
class BookTitleComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((a as Book).title, (b as Book).title)
}
