package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

/**
 * A reader bookmark: a position [t] within a book with a title and an optional note.
 */
@Serializable
data class Bookmark(
    val id: String = "",
    val t: Double = 0.0,
    val title: String = "Bookmark",
    val note: String? = null,
    val created: Double = 0.0,
)
