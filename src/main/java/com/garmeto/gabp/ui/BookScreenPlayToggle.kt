/*
 * Pauses the engine if playback was running when this callback was built, and otherwise asks the
 * view model to play the given id.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.player.PlayerEngine

internal class BookScreenPlayToggle(
    private val isPlaying: Boolean,
    private val pl: PlayerEngine,
    private val vm: AppViewModel,
    private val id: String,
) : () -> Unit {
    /**
     * isPlaying is fixed at construction, so the branch follows the state captured then.
     */
    override fun invoke(): Unit = if (isPlaying) {
        pl.pause()
    } else {
        vm.play(id)
    }
}
