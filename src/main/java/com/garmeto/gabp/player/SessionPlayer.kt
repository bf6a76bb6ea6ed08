package com.garmeto.gabp.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.roundToLong

/**
 * The player handed to the media session: forwards to ExoPlayer, but routes
 * playback, skip and seek commands through [PlayerEngine] and additionally
 * advertises the commands in [PlayerEngine.EXTRA_COMMANDS].
 */
class SessionPlayer(
    private val engine: PlayerEngine,
    exoPlayer: ExoPlayer,
) : ForwardingPlayer(exoPlayer) {
    // Playback starts through the engine rather than ExoPlayer directly.
    override fun play() = engine.play()

    // With headset skip enabled, next/previous seek by the skip amounts instead of changing chapter.
    override fun seekToNext() {
        // The setting defaults to off, so next/previous change chapter unless it is enabled.
        if (engine.flag("headsetSkip", false)) engine.seekBy(engine.skipFwd) else engine.nextChapter()
    }
    override fun seekToPrevious() {
        // skipBack is a positive amount and is negated here to seek backwards.
        if (engine.flag("headsetSkip", false)) engine.seekBy(-engine.skipBack) else engine.prevChapter()
    }

    // Media item skips are handled like next/previous.
    override fun seekToNextMediaItem() = seekToNext()
    /**
     * These call this class's overrides, so the headset-skip setting applies to them too.
     */
    override fun seekToPreviousMediaItem() = seekToPrevious()

    // Items the engine takes over from browsing don't reach ExoPlayer; all others are forwarded.
    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        // fromBrowse returns true when it has handled the items itself.
        if (!engine.fromBrowse(mediaItems)) super.setMediaItems(mediaItems)
    }
    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        if (!engine.fromBrowse(mediaItems)) super.setMediaItems(mediaItems, resetPosition)
    }
    override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) {
        if (!engine.fromBrowse(mediaItems)) super.setMediaItems(mediaItems, startIndex, startPositionMs)
    }
    /**
     * A single item is wrapped in a list so it goes through the same fromBrowse check.
     */
    override fun setMediaItem(mediaItem: MediaItem) { if (!engine.fromBrowse(listOf(mediaItem))) super.setMediaItem(mediaItem) }
    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        if (!engine.fromBrowse(listOf(mediaItem))) super.setMediaItem(mediaItem, resetPosition)
    }
    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        if (!engine.fromBrowse(listOf(mediaItem))) super.setMediaItem(mediaItem, startPositionMs)
    }
    /**
     * Appended items pass the same check as replaced ones.
     */
    override fun addMediaItems(mediaItems: MutableList<MediaItem>) { if (!engine.fromBrowse(mediaItems)) super.addMediaItems(mediaItems) }

    // ◀◀/▶▶ use the user's skip amounts.
    override fun seekBack() = engine.seekBy(-engine.skipBack)

    override fun seekForward() = engine.seekBy(engine.skipFwd)

    /**
     * The skip amounts are in seconds, and Media3 expects milliseconds, e.g. 2.5 s gives 2500 ms.
     */
    override fun getSeekBackIncrement() = (engine.skipBack * 1000).roundToLong()
    override fun getSeekForwardIncrement() = (engine.skipFwd * 1000).roundToLong()

    // The engine's extra commands are always available; everything else follows Exo's own answer.
    override fun isCommandAvailable(command: Int): Boolean =
        command in PlayerEngine.EXTRA_COMMANDS || super.isCommandAvailable(command)

    // Consistent with isCommandAvailable — controllers enumerate the set.
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .addAll(*PlayerEngine.EXTRA_COMMANDS)
            .build()
}
