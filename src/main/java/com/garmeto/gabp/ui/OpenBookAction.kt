package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.Screen
import com.garmeto.gabp.data.Book

/** Per-row "open this book" action. */
private fun openBookAction(vm: AppViewModel, book: Book): () -> Unit =
    { vm.open(Screen.Book(book.id)) }
