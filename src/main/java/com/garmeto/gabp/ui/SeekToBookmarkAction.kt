/*
 * Jumps to the bookmark's time, starting playback only when the player is paused.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.data.Bookmark
import com.garmeto.gabp.player.PlayerEngine

internal class SeekToBookmarkAction(private val pl: PlayerEngine, private val bm: Bookmark) : () -> Unit {
    override fun invoke() { pl.seekTo(bm.t); if (!pl.playing) pl.play() }
}
