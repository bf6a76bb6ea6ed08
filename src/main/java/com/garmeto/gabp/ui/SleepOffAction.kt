package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState
import com.garmeto.gabp.player.PlayerEngine

// Closes the sleep menu and cancels the running sleep timer.
internal class SleepOffAction(private val pl: PlayerEngine, private val sleepMenu: MutableState<Boolean>) : () -> Unit {
    /**
     * DropdownMenuItem does not dismiss its menu, so the expanded state is cleared here.
     */
    override fun invoke() { sleepMenu.value = false; pl.clearSleep(); pl.message = "Sleep timer off." }
}
