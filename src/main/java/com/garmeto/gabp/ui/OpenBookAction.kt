/*
 * Builds click handlers that open a book's screen by passing Screen.Book with the book's id to
 * vm.open.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.Screen
import com.garmeto.gabp.data.Book

/** Per-row "open this book" action. */
private fun openBookAction(vm: AppViewModel, book: Book): () -> Unit =
    { vm.open(Screen.Book(book.id)) }

internal class OpenBookAction(private val vm: AppViewModel, private val book: Book) : () -> Unit {
    override fun invoke() { vm.open(Screen.Book(book.id)) }
}
