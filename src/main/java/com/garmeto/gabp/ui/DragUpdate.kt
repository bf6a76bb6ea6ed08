/*
 * Records the latest drag position for DragEnd to seek to later.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState

internal class DragUpdate(private val drag: MutableState<Float?>) : (Float) -> Unit {
    override fun invoke(it: Float) { drag.value = it }
}
