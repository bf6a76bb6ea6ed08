/*
 * Returns the key computed for the book at a given list index.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Book

private class BookRowStripKeyAt(
    private val key: (Book) -> Any?,
    private val items: List<Book>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
