package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

/** A marked start-time within a book. [title] is optional and may be blank. */
@Serializable
data class Chapter(val t: Double, val title: String = "")
