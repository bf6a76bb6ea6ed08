/*
 * Maps a list index to the content type of the book at that position.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Book

private class BookRowStripContentTypeAt(
    private val contentType: (Book) -> Any?,
    private val items: List<Book>,
) : (Int) -> Any? {
    /**
     * An index outside the captured list throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
