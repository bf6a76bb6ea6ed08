/*
 * Holds the library state, with books, progress and counts in maps keyed by id.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

/**
 * Every field has an empty default, so decoding still succeeds when a field is absent.
 */
@Serializable
data class Library(
    val collections: List<Collection> = emptyList(),
    val books: Map<String, Book> = emptyMap(),
    val progress: Map<String, Progress> = emptyMap(),
    val bmCounts: Map<String, Int> = emptyMap()
)
