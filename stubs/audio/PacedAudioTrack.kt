package com.garmeto.gabp.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Stand-in for the device's audio output under Robolectric, registered in robolectric.properties.
 * Robolectric's own AudioTrack reports every written frame as played at once; here the playback
 * head follows SystemClock while the track is playing, never passing the frames written, so a
 * book plays at the clock's pace. The app's player code is unchanged.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    lateinit var track: AudioTrack
    private var due = 0L
    private var last = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val now = SystemClock.elapsedRealtime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) due = minOf(written, due + (now - last) * track.sampleRate / 1000)
        last = now
        return due.toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        due = 0
    }
}
