/*
 * Kotlinx-serializable record; every field has a default, so decoding succeeds when any key is
 * absent.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

@Serializable
data class Progress(
    val pos: Double = 0.0,
    val dur: Double = 0.0,
    val finished: Boolean = false,
    val started: Double = 0.0,
    val updated: Double = 0.0
)
