/*
 * Holds one book's metadata as an immutable record for kotlinx.serialization; only id and title
 * lack defaults.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from decoded input; nParts defaults to 1 and the lists to null.
 */
@Serializable
data class Book(
    val id: String,
    val title: String,
    val cid: String = "",
    val size: Long = 0,
    val added: Long = 0,
    val dur: Double = 0.0,
    val author: String? = null,
    val narrator: String? = null,
    val year: String? = null,
    val tagTitle: String? = null,
    val cover: Boolean = false,
    val chapterCount: Int = 0,
    val nParts: Int = 1,
    val partDurs: List<Double>? = null,
    val chapters: List<Chapter>? = null,
    val parts: List<Part>? = null,
    val desc: String? = null,
    val album: String? = null,
    val format: String? = null,
)
