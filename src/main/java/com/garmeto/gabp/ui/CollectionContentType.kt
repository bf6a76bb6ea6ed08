/*
 * Maps a list index to the content type of the book at that index.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Book

class CollectionContentType(
    val contentType: (Book) -> Any?,
    val items: List<Book>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
