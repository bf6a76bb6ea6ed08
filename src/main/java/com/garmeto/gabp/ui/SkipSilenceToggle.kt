/*
 * Flips skip-silence by passing the inverse of the player's current setting.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.player.PlayerEngine

internal class SkipSilenceToggle(private val pl: PlayerEngine) : () -> Unit {
    override fun invoke() { pl.toggleSkipSilence(!pl.skipSilence) }
}
