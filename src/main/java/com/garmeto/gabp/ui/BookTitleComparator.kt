/*
 * Sorts books purely by comparing their titles, with no tie-breaking on other fields.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Book

import kotlin.comparisons.compareValues

/**
 * Orders books by title.
 */
class BookTitleComparator : Comparator<Book> {
    override fun compare(
        a: Book,
        b: Book,
    ): Int = compareValues(a.title, b.title)
}
