package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Book

/** Book-list item key: the book's id. */
private object BookIdKey : (Book) -> Any? {
    /**
     * Lazy list keys must be unique, so book ids must not repeat.
     */
    override fun invoke(b: Book): Any? = b.id
}
