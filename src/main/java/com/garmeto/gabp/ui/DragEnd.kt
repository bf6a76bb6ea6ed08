package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState
import com.garmeto.gabp.player.PlayerEngine

// Seeks to the dragged position, if any, and clears the drag state.
internal class DragEnd(private val drag: MutableState<Float?>, private val pl: PlayerEngine) : () -> Unit {
    override fun invoke() {
        // Null means no drag took place, so nothing seeks; the state resets either way.
        val f = drag.value; if (f != null) pl.seekTo(f.toDouble()); drag.value = null
    }
}
