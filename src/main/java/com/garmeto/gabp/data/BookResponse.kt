/*
 * Serializable book payload; only book is required, and progress, bookmarks and chprog fall back
 * to null or empty when absent from input.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

@Serializable
data class BookResponse(
    val book: Book,
    val progress: Progress? = null,
    val bookmarks: List<Bookmark> = emptyList(),
    val chprog: Map<String, List<Double>> = emptyMap()
)
