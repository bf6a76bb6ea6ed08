/*
 * Opens the book screen for the captured book's id when invoked as a no-argument callback.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.Screen
import com.garmeto.gabp.data.Book

internal class BookRowOpenAction(
    private val vm: AppViewModel,
    private val book: Book,
) : () -> Unit {
    override fun invoke(): Unit = vm.open(Screen.Book(book.id))
}
