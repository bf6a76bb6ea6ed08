/*
 * Serializable collection record in which only id and name are required and every other field has
 * a default, books an empty list.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

@Serializable
data class Collection(
    val id: String,
    val name: String,
    val description: String? = null,
    val path: String? = null,
    val image: Boolean = false,
    val books: List<String> = emptyList()
)
