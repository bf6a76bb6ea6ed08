/*
 * Keys each book by its id, so equal ids give equal keys.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Book

private object BookRowStripKeySelector : (Book) -> Any? {
    override fun invoke(it: Book): Any? = it.id
}
