/*
 * Serializable value holding t; dur and title may be omitted, taking defaults.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

@Serializable
data class Part(
    val t: Double,
    val dur: Double = 0.0,
    val title: String = "",
)
