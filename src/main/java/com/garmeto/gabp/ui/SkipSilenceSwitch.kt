/*
 * Sets skip-silence to the value a switch reports, rather than flipping it.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.player.PlayerEngine

internal class SkipSilenceSwitch(private val pl: PlayerEngine) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { pl.toggleSkipSilence(it) }
}
