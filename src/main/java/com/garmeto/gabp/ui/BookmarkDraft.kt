/*
 * Value type holding a book id, a nullable Bookmark, a Double t and a title.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Bookmark

data class BookmarkDraft(val bookId: String, val bm: Bookmark?, val t: Double, val title: String)
